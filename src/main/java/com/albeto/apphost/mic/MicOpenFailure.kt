/*
 * Ways an open attempt can fail, as carried by MicEvent.OpenFailed.
 */
package com.albeto.apphost.mic

public enum class MicOpenFailure { PERMISSION_MISSING, RECORDER_NOT_INITIALISED, START_FAILED }
