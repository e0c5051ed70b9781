package br.com.albeto.safety

import kotlin.jvm.JvmStatic

/**
 * Pure derivation of the SOS send-status text, with no Android dependencies so it is
 * unit-testable directly. Turns a per-contact status list into human-readable lines.
 */
object SosSmsText {

    /**
     * One line per status that has contacts, listing their names; an empty list yields an
     * empty string.
     */
    @JvmStatic
    fun summary(contacts: List<Pair<String, SmsContactStatus>>): String {
        fun names(status: SmsContactStatus) = contacts.asSequence()
            .filter { it.second == status }
            .map { it.first }
            .joinToString(", ")
        // Lines always come in the order SENT, SENDING, RETRYING, FAILED, whatever the input
        // order. Within a line, names keep input order. For example, [(A, FAILED), (B, SENT), (C,
        // SENT)] gives "SMS enviado para: B, C\nFalhou para: A".
        return buildList {
            names(SmsContactStatus.SENT).takeIf { it.isNotEmpty() }?.let { add("SMS enviado para: $it") }
            names(SmsContactStatus.SENDING).takeIf { it.isNotEmpty() }?.let { add("Enviando SMS para: $it") }
            names(SmsContactStatus.RETRYING).takeIf { it.isNotEmpty() }?.let { add("Falhou para: $it — tentando de novo") }
            names(SmsContactStatus.FAILED).takeIf { it.isNotEmpty() }?.let { add("Falhou para: $it") }
        }.joinToString("\n")
    }

    /** True while any contact still has a send in progress or queued for retry. */
    @JvmStatic
    fun pending(contacts: List<Pair<String, SmsContactStatus>>): Boolean =
        contacts.any { it.second == SmsContactStatus.SENDING || it.second == SmsContactStatus.RETRYING }

    /** True once at least one contact has the SENT status. */
    @JvmStatic
    fun anySent(contacts: List<Pair<String, SmsContactStatus>>): Boolean =
        contacts.any { it.second == SmsContactStatus.SENT }
}
