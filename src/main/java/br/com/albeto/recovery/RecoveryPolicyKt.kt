@file:JvmName("RecoveryPolicyKt")

package br.com.albeto.recovery

/** Marks that no frame has been seen yet. */
const val NO_FRAME = Long.MAX_VALUE
