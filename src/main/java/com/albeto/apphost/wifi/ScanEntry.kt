/*
 * One scan sighting; RangeCheck counts an ageMs within 0..freshMs as fresh.
 */
package com.albeto.apphost.wifi

data class ScanEntry(val rawName: String?, val ageMs: Long)
