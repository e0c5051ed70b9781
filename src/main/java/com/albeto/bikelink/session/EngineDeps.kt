/*
 * Groups a frame source, signer, wall clock and identity store into one holder whose references
 * cannot be reassigned.
 */
package com.albeto.bikelink.session

import com.albeto.bikelink.identity.IdentityStore
import com.albeto.bikelink.platform.HuidSigner
import com.albeto.bikelink.platform.WallClock
import com.albeto.bikelink.video.FrameSource

class EngineDeps(
    val frameSource: FrameSource,
    val signer: HuidSigner,
    val wallClock: WallClock,
    val identityStore: IdentityStore,
)
