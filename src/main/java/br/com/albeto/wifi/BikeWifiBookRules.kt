package br.com.albeto.wifi

import com.albeto.dashprofiles.DashDescription

/**
 * A caderneta de Wi-Fis das motos e as regras para escolher qual moto conectar.
 *
 * Cada moto tem sua própria rede, guardada sob o id dela.
 */
object BikeWifiBookRules {

    const val KEY_ACTIVE_BIKE = "active_bike"
    const val KEY_PASSWORD_PREFIX = "password."
    const val KEY_SSID_PREFIX = "ssid."
    const val LEGACY_KEY_PASSWORD = "password"
    const val LEGACY_KEY_SSID = "ssid"

    /** Aviso de que a sessão usa a rede de uma moto que não é a selecionada no app. */
    @JvmStatic
    fun autoPickLine(ssid: String): String =
        "using the Wi-Fi of the associated bike ($ssid), which is not the bike selected in the app"

    /**
     * Lê a caderneta das chaves guardadas. A rede legada, sem moto, fica no slot vazio enquanto
     * não houver outra ali.
     */
    @JvmStatic
    fun decode(stored: Map<String, String?>): BikeWifiBook {
        // LinkedHashMap keeps the order of the stored map. bikeOfSsid and autoConnectBike take the
        // first match in that order.
        val byBike = LinkedHashMap<String, BikeWifiCredentials>()
        for ((key, value) in stored) {
            if (key.startsWith(KEY_SSID_PREFIX)) {
                val bikeId = key.removePrefix(KEY_SSID_PREFIX)
                val ssid = BikeWifiRules.cleanSsid(value) ?: continue
                // An empty stored password reads as null. A key of just "ssid." lands in the empty
                // slot, the same slot the legacy keys use.
                byBike[bikeId] = BikeWifiCredentials(ssid, password(stored[KEY_PASSWORD_PREFIX + bikeId]))
            }
        }
        val legacySsid = BikeWifiRules.cleanSsid(stored[LEGACY_KEY_SSID])
        // A per-bike entry for the empty slot wins over the legacy keys.
        if (legacySsid != null && !byBike.containsKey("")) {
            byBike[""] = BikeWifiCredentials(legacySsid, password(stored[LEGACY_KEY_PASSWORD]))
        }
        // Reapplying the stored active bike moves a leftover legacy network onto that bike on
        // every read. A blank or missing stored id leaves activeBikeId null.
        return withActive(BikeWifiBook(null, byBike), stored[KEY_ACTIVE_BIKE])
    }

    /** As chaves a guardar; senha vazia não é gravada. */
    @JvmStatic
    fun encode(book: BikeWifiBook): Map<String, String> {
        val stored = LinkedHashMap<String, String>()
        // With no active bike no key is written, so decode reads it back as null.
        book.activeBikeId?.let { stored[KEY_ACTIVE_BIKE] = it }
        for ((bikeId, credentials) in book.byBike) {
            stored[KEY_SSID_PREFIX + bikeId] = credentials.ssid
            val password = credentials.password
            // Empty passwords are skipped because decode turns them into null anyway, so a round
            // trip gives the same book. Legacy keys are never written; the empty slot is saved
            // under "ssid." instead.
            if (!password.isNullOrEmpty()) {
                stored[KEY_PASSWORD_PREFIX + bikeId] = password
            }
        }
        return stored
    }

    private fun password(raw: String?): String? = raw?.takeIf { it.isNotEmpty() }

    /**
     * Marca a moto ativa. A rede legada (slot vazio) passa para ela se ela ainda não tiver uma.
     * Id vazio não muda nada.
     */
    @JvmStatic
    fun withActive(book: BikeWifiBook, bikeId: String?): BikeWifiBook {
        val slot = slot(bikeId)
        // Null or blank ids trim to "", which is never made active.
        if (slot.isEmpty()) return book
        val legacy = book.byBike[""]
        // Example: {"": A} made active on "b1" gives {"b1": A}. {"": A, "b1": B} keeps A in "" and
        // B in "b1".
        val byBike = if (legacy != null && !book.byBike.containsKey(slot)) {
            book.byBike - "" + (slot to legacy)
        } else {
            book.byBike
        }
        // Returns the same instance when neither the active id nor the map changed.
        if (book.activeBikeId == slot && byBike === book.byBike) return book
        return BikeWifiBook(slot, byBike)
    }

    /** A rede salva de uma moto; por padrão, da ativa. */
    @JvmStatic
    @JvmOverloads
    fun of(book: BikeWifiBook, bikeId: String? = book.activeBikeId): BikeWifiCredentials? =
        book.byBike[slot(bikeId)]

    /**
     * Grava na moto dada (sem id, na ativa) — nova ou já salva, dá tudo no mesmo.
     *
     * Tocar em uma moto que já tem rede salva SUBSTITUI a rede e a senha dela.
     */
    @JvmStatic
    fun save(book: BikeWifiBook, bikeId: String?, credentials: BikeWifiCredentials): BikeWifiBook =
        book.copy(byBike = book.byBike + (slot(bikeId ?: book.activeBikeId) to credentials))

    /** Esquece a rede salva da moto dada (sem id, da ativa). */
    @JvmStatic
    fun forget(book: BikeWifiBook, bikeId: String?): BikeWifiBook {
        // With no id and no active bike, this targets the empty legacy slot.
        val slot = slot(bikeId ?: book.activeBikeId)
        return if (book.byBike.containsKey(slot)) book.copy(byBike = book.byBike - slot) else book
    }

    /** A QUAL moto uma rede pertence — ou `null` se nenhuma moto a tiver salva. */
    @JvmStatic
    fun bikeOfSsid(book: BikeWifiBook, ssid: String?): String? {
        val cleaned = BikeWifiRules.cleanSsid(ssid) ?: return null
        // Matching ignores case. When several bikes share the SSID, the first in map order is
        // returned.
        return book.byBike.entries.firstOrNull { it.value.ssid.equals(cleaned, ignoreCase = true) }?.key
    }

    /**
     * Memoriza na moto dada (sem id, na ativa) a rede conectada agora, se for rede do painel e
     * diferente da salva.
     */
    @JvmStatic
    @JvmOverloads
    fun rememberConnected(
        book: BikeWifiBook,
        bikeId: String?,
        connected: String?,
        dash: DashDescription = BikeWifiRules.defaultDash
    ): BikeWifiBook {
        val slot = slot(bikeId ?: book.activeBikeId)
        val saved = book.byBike[slot]
        val updated = BikeWifiRules.withConnectedSsid(saved = saved, connected = connected, dash = dash)
        // Null means nothing is saved and the connected network is not a dash network. Equal means
        // the saved SSID already matches, so the book is kept as is.
        if (updated == null || updated == saved) return book
        // Uma rede que já pertence a outra moto da caderneta não é memorizada nesta.
        val bikeOfConnected = bikeOfSsid(book, updated.ssid)
        if (bikeOfConnected != null && bikeOfConnected != slot) return book
        return book.copy(byBike = book.byBike + (slot to updated))
    }

    /**
     * A moto cuja rede salva tem o nome Bluetooth dado. Entre várias, vence a que conecta sozinha
     * (`autoConnect`); senão, a primeira.
     */
    @JvmStatic
    fun autoConnectBike(book: BikeWifiBook, bluetoothName: String?): String? {
        val name = bluetoothName?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The saved SSID is compared with the Bluetooth name, ignoring case. Example: two bikes
        // saved as "Dash-1", only the second with a password, picks the second.
        val byThisBike = book.byBike.entries.filter { it.value.ssid.equals(name, ignoreCase = true) }
        return byThisBike.firstOrNull { it.value.autoConnect }?.key ?: byThisBike.firstOrNull()?.key
    }

    /** A moto da sessão: a escolhida pelo nome Bluetooth; senão, a ativa. */
    @JvmStatic
    fun forSession(book: BikeWifiBook, autoBluetoothName: String?): SessionBikeWifi {
        val selected = slot(book.activeBikeId)
        val picked = autoConnectBike(book, autoBluetoothName)
        val bikeId = picked ?: selected
        return SessionBikeWifi(
            bikeId = bikeId,
            credentials = book.byBike[bikeId],
            pickedByBluetoothName = picked != null && picked != selected
        )
    }

    /**
     * Every id goes through trim, so " b1 " and "b1" share a slot, and null becomes "".
     */
    private fun slot(bikeId: String?) = bikeId?.trim().orEmpty()
}
