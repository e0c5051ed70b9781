package br.com.albeto.recovery

/** The video stream whose recovery is being tracked. */
enum class Side { AA, BIKE }
