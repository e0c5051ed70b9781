/*
 * Single-method callback for each LinkEvent; being a fun interface, it can be passed as a lambda.
 */
package com.albeto.bikelink.session

fun interface LinkListener {
    fun onEvent(event: LinkEvent)
}
