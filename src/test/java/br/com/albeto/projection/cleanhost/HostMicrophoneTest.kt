/*
 * Checks that HostMicrophone, opened with noise cancellation on and echo cancellation off,
 * attaches one NoiseSuppressor, enables it, and releases it on close. A Robolectric shadow
 * replaces AudioEffect's native calls: setup adds the effect to a shared list, release removes it,
 * and each shadow keeps its own enabled flag. So the list shows which effects are alive at each
 * step. RECORD_AUDIO is granted to the Robolectric application before open is called.
 */
package br.com.albeto.projection.cleanhost

import android.Manifest
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostMicrophoneTest.Effects::class])
class HostMicrophoneTest {

    /** The phone's audio effects: every effect set up and not yet released, with its enabled state. */
    @Implements(AudioEffect::class)
    class Effects {
        /**
         * Robolectric injects the AudioEffect this shadow belongs to; this is the object added to
         * and removed from live.
         */
        @RealObject lateinit var effect: AudioEffect
        /**
         * native_setEnabled writes this flag and native_getEnabled returns it, so
         * AudioEffect.enabled reads back what the code under test set. It starts false.
         */
        private var enabled = false

        @Implementation
        @Suppress("UNUSED_PARAMETER", "FunctionName")
        protected fun native_setup(
            self: Any?, type: String?, uuid: String?, priority: Int, session: Int, device: Int, address: String?,
            id: IntArray?, desc: Array<Any?>?, attribution: Parcel?, probe: Boolean,
        ): Int {
            // Registers the effect as alive; returning 0 reports a successful native setup, so the
            // effect's construction carries on.
            live += effect
            return 0
        }

        @Implementation
        @Suppress("FunctionName")
        protected fun native_setEnabled(enabled: Boolean): Int {
            this.enabled = enabled
            return 0
        }

        @Implementation
        @Suppress("FunctionName")
        protected fun native_getEnabled() = enabled

        @Implementation
        @Suppress("FunctionName")
        protected fun native_release() {
            // Because release removes the effect here, the test can see close empty the list.
            live -= effect
        }

        companion object {
            /**
             * Shared by every shadow in the JVM and never cleared in this class, so an effect a
             * test leaves unreleased stays listed.
             */
            val live = mutableListOf<AudioEffect>()
        }
    }

    @Test
    fun theHeadUnitsRequestedCancellationRunsOnTheRecorderUntilClose() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The three lambdas are fixed stubs: one does nothing and the other two return true
        // whatever they are given.
        val microphone = HostMicrophone(app, {}, { true }, { _, _, _, _ -> true })

        assertTrue(microphone.open(noiseCancellation = true, echoCancellation = false))
        // Exactly one live effect, and it is a NoiseSuppressor; echo cancellation was not
        // requested, so no other effect class may appear.
        assertEquals(listOf(NoiseSuppressor::class.java), Effects.live.map { it.javaClass })
        assertTrue(Effects.live.single().enabled)

        // close alone must release the suppressor; release is only called after the list has been
        // checked.
        microphone.close()
        assertEquals(emptyList<AudioEffect>(), Effects.live)
        microphone.release()
    }
}
