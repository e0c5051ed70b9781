/*
 * Three link kinds, each with a fixed capacity: control 2, both media kinds 1.
 */
package com.albeto.bikelink.session

enum class LinkKind(val capacity: Int) {
    CONTROL(2),
    MEDIA_CONTROL(1),
    MEDIA_DATA(1),
}
