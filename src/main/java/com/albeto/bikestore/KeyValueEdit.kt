/*
 * Builds one edit by chaining puts and removals; DashMemory.forget chains three removals before
 * calling apply.
 */
package com.albeto.bikestore

interface KeyValueEdit {
    fun putString(key: String, value: String): KeyValueEdit
    fun putInt(key: String, value: Int): KeyValueEdit
    fun putBoolean(key: String, value: Boolean): KeyValueEdit
    fun remove(key: String): KeyValueEdit

    fun apply()
}
