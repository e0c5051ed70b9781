/*
 * Enumerates the send states an SMS contact can hold.
 */
package br.com.albeto.safety

enum class SmsContactStatus { SENDING, RETRYING, SENT, FAILED }
