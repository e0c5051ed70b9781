/*
 * Declares callbacks for sending messages, delivering encoded access units with a key-frame flag,
 * toggling show and listen, reporting state changes, logging and hanging up.
 */
package br.com.albeto.mirror

interface MirrorActions {
    fun send(message: MirrorMessage)
    fun deliver(accessUnit: ByteArray, keyFrame: Boolean)
    fun show(mirror: Boolean)
    fun listen(on: Boolean)
    fun changed(state: MirrorState, end: MirrorEnd, portrait: Boolean)
    fun log(line: String)
    fun hangUp()
}
