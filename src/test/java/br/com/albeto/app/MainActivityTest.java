/*
 * Starts the activity through the web layer on Robolectric and checks that it reaches RESUMED with
 * each listed plugin found on its bridge, and that an unknown plugin answers UNIMPLEMENTED.
 */
package br.com.albeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.lifecycle.Lifecycle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.console.WebLayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsResumedWithItsPluginsRegistered() {
        WebLayer web = WebLayer.start();
        assertEquals(Lifecycle.State.RESUMED, web.activity.getLifecycle().getCurrentState());
        for (String plugin : new String[] {"Address", "AutoConnect", "Dash", "Devices", "Handlebar", "MusicSync",
                "Permissions", "PhoneControl", "Photo", "Riding", "Safety", "System"}) {
            // The plugin name is the failure message.
            assertNotNull(plugin, web.activity.getBridge().getPlugin(plugin));
        }
        assertEquals("UNIMPLEMENTED", web.call("Nope", "status", "{}").code);
    }
}
