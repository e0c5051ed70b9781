package br.com.albeto.app.dash;

import br.com.albeto.projection.HomeTestFlags;
import br.com.albeto.wifi.BikeWifiCredentials;

/** Reports a simulated dash Wi-Fi when nothing is stored and the given test flag exists. */
final class SimulatedDashWifi {
    static final String SSID = "SIMULATED-DASH";

    private SimulatedDashWifi() {}

    /**
     * Stored credentials always win. flags is only consulted when stored is null, and it must be
     * non-null then.
     */
    static BikeWifiCredentials reported(BikeWifiCredentials stored, HomeTestFlags flags, String flag) {
        return stored == null && flags.exists(flag)
            ? new BikeWifiCredentials(SSID, "simulated")
            : stored;
    }
}
