/*
 * Result of the range check: yes, no, or can't tell.
 */
package com.albeto.apphost.wifi

enum class RangeAnswer { YES, NO, UNKNOWN }
