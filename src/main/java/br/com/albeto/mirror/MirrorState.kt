/*
 * Session states from OFF to ON, each with a text key.
 */
package br.com.albeto.mirror

enum class MirrorState(val key: String) {
    OFF("off"),
    READY("ready"),
    STARTING("starting"),
    ON("on"),
}
