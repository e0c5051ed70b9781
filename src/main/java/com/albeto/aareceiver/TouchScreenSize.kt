package com.albeto.aareceiver

/** The announced touch surface, in the pixels that touch coordinates are sent in. */
data class TouchScreenSize(val width: Int, val height: Int)
