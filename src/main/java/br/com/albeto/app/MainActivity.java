package br.com.albeto.app;

import android.os.Bundle;

import br.com.albeto.app.address.AddressPlugin;
import br.com.albeto.app.permissions.PermissionsPlugin;
import br.com.albeto.app.system.SystemPlugin;

import com.getcapacitor.BridgeActivity;

/** The app's start: registers every plugin the web UI calls, then lets the bridge load them. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PermissionsPlugin.class);
        registerPlugin(SystemPlugin.class);
        // handlebar

        // address
        registerPlugin(AddressPlugin.class);

        // lights

        // riding

        // photo

        // projection

        super.onCreate(savedInstanceState);
    }
}
