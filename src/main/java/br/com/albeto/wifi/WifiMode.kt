/*
 * Lists the two Wi-Fi modes; this enum gives them no behaviour.
 */
package br.com.albeto.wifi

enum class WifiMode {
    APP_ONLY,
    CONNECTED_NETWORK,
}
