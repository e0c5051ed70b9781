/*
 * The Wi-Fi switch states that watchWifiSwitch listeners receive.
 */
package com.albeto.apphost.wifi

enum class WifiSwitchState { ENABLED, DISABLED, ENABLING, DISABLING, UNKNOWN }
