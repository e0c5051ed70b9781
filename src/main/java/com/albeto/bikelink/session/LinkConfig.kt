package com.albeto.bikelink.session

import com.albeto.bikelink.control.ClockQueryStyle
import com.albeto.bikelink.control.PhoneProfile
import com.albeto.bikelink.identity.IdentityPolicy
import com.albeto.bikelink.model.DashModel

/**
 * Static configuration for one [LinkEngine] run.
 *
 * @property useDiscovery try discovery when probing [dashHost] fails; `false` skips it.
 * @property maxFrameBacklog how many frames may queue.
 * @property maxAccessUnitBytes largest accepted access unit, in bytes.
 */
data class LinkConfig(
    val phone: PhoneProfile,
    val dashHost: String = "192.168.0.1",
    val ports: LinkPorts = LinkPorts(),
    val identity: IdentityPolicy = IdentityPolicy(),
    val wantTouch: Boolean = false,
    val modelHint: DashModel? = null,
    val clockQueryStyle: ClockQueryStyle = ClockQueryStyle.EMPTY,
    val useDiscovery: Boolean = true,
    val maxFrameBacklog: Int = 30,
    val maxAccessUnitBytes: Int = 2 * 1024 * 1024,
    val timings: LinkTimings = LinkTimings(),
)
