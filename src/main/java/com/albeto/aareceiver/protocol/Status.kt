/*
 * Named integer status codes for messages: success is zero and the two others are negative.
 */
package com.albeto.aareceiver.protocol

/** Message status values. */
internal object Status {
    const val SUCCESS = 0
    const val INTERNAL_ERROR = -7
    const val INVALID_SENSOR = -9
}
