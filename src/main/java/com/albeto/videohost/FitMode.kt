package com.albeto.videohost

// How a canvas fits the viewport.
enum class FitMode { FILL, FIT, STRETCH }
