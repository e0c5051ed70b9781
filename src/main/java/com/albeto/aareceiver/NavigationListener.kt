/*
 * Navigation event callbacks; each has an empty default body, so implementers override only the
 * ones they need.
 */
package com.albeto.aareceiver

interface NavigationListener {
    fun onNavigationFocusRequested(kind: Int) {}
    fun onGuidanceChanged(running: Boolean) {}
    fun onNextManeuver(maneuver: NextManeuver) {}
    fun onDistance(distance: ManeuverDistance) {}
    fun onNavigationFeed(started: Boolean) {}
}
