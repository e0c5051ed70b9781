package br.com.albeto.autoconnect

import android.companion.AssociationInfo
import android.companion.CompanionDeviceService
import android.os.Build
import br.com.albeto.projection.CrashLog

/**
 * [CompanionDeviceService] receiving the associated bike's presence callbacks and forwarding
 * them to [AutoConnect] with the source "CDM".
 *
 * The address comes from the deprecated string callbacks on API 31-32 and from the
 * association's MAC address on API 33+.
 */
class BikePresenceService : CompanionDeviceService() {
    override fun onCreate() {
        super.onCreate()
        // The system binds this service on its own, so crash logging is installed here as well.
        CrashLog.install(applicationContext)
    }

    /**
     * Address-string callbacks are used only on API 31-32; newer systems use the AssociationInfo
     * overloads.
     */
    @Deprecated("API 31-32")
    override fun onDeviceAppeared(address: String) {
        AutoConnect.bikeAppeared(this, address, "CDM")
    }

    @Deprecated("API 31-32")
    override fun onDeviceDisappeared(address: String) {
        AutoConnect.bikeGone(this, address, "CDM")
    }

    override fun onDeviceAppeared(associationInfo: AssociationInfo) {
        // The address may be null here; it is forwarded to AutoConnect as is.
        AutoConnect.bikeAppeared(this, associationInfo.address(), "CDM")
    }

    override fun onDeviceDisappeared(associationInfo: AssociationInfo) {
        AutoConnect.bikeGone(this, associationInfo.address(), "CDM")
    }

    private fun AssociationInfo.address(): String? =
        if (Build.VERSION.SDK_INT >= 33) deviceMacAddress?.toString() else null
}
