/*
 * Each function returns a new instance, built with its no-argument constructor, of one of three
 * helper classes.
 */
package br.com.albeto.common

import br.com.albeto.accessory.LedWriteQueue
import br.com.albeto.lean.StillDetector
import br.com.albeto.safety.CrashLogic

object SwiftDefaults {
    fun crashLogic(): CrashLogic = CrashLogic()

    fun stillDetector(): StillDetector = StillDetector()

    fun ledWriteQueue(): LedWriteQueue = LedWriteQueue()
}
