package br.com.albeto.app;

import android.os.Bundle;

import br.com.albeto.app.address.AddressPlugin;
import br.com.albeto.app.autoconnect.AutoConnectPlugin;
import br.com.albeto.app.dash.DashPlugin;
import br.com.albeto.app.devices.DevicesPlugin;
import br.com.albeto.app.handlebar.HandlebarPlugin;
import br.com.albeto.app.music.MusicSyncPlugin;
import br.com.albeto.app.permissions.PermissionsPlugin;
import br.com.albeto.app.phonecontrol.PhoneControlPlugin;
import br.com.albeto.app.photo.PhotoPlugin;
import br.com.albeto.app.riding.RidingPlugin;
import br.com.albeto.app.safety.SafetyPlugin;
import br.com.albeto.app.system.SystemPlugin;
import br.com.albeto.projection.CrashLog;
import br.com.albeto.projection.HomeTestFlags;

import com.getcapacitor.BridgeActivity;

/** The app's start: registers every plugin the web UI calls, then lets the bridge load them. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PermissionsPlugin.class);
        registerPlugin(SystemPlugin.class);
        // handlebar
        registerPlugin(HandlebarPlugin.class);

        // address
        registerPlugin(AddressPlugin.class);

        // lights
        registerPlugin(DevicesPlugin.class);
        registerPlugin(MusicSyncPlugin.class);

        // riding
        registerPlugin(RidingPlugin.class);
        registerPlugin(SafetyPlugin.class);

        // photo
        registerPlugin(PhotoPlugin.class);

        // projection
        // Crash reports and the debug test flags (files/*.flag) are live from the app's start.
        CrashLog.install(this);
        HomeTestFlags.install(this);
        registerPlugin(DashPlugin.class);
        registerPlugin(AutoConnectPlugin.class);
        registerPlugin(PhoneControlPlugin.class);

        super.onCreate(savedInstanceState);
    }
}
