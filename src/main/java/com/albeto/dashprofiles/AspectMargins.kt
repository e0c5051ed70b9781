package com.albeto.dashprofiles

/** Margins in pixels per axis. */
data class AspectMargins(val width: Int, val height: Int)
