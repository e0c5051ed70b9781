package br.com.albeto.app.phonecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.console.WebLayer;

/** The PhoneControl plugin's jobs through the web layer. */
@RunWith(RobolectricTestRunner.class)
public class PhoneControlPluginTest {

    @Test
    public void withoutAProjectionEveryInputIsRefused() {
        WebLayer web = WebLayer.start();
        JSObject status = web.call("PhoneControl", "status", "{}").data;
        assertFalse(status.optBoolean("projecting"));
        assertFalse(status.optBoolean("sessionReady"));
        assertEquals("no_session", web.call("PhoneControl", "key", "{\"key\":\"next\"}").code);
        assertEquals("invalid_parameter", web.call("PhoneControl", "key", "{\"key\":\"jump\"}").message);
        assertEquals("no_session", web.call("PhoneControl", "touch", "{\"action\":0,\"u\":0.5,\"v\":0.5}").code);
        assertEquals("invalid_parameter", web.call("PhoneControl", "touch", "{\"action\":0,\"u\":0.5}").message);
        assertEquals("no_session", web.call("PhoneControl", "picture", "{}").code);
    }

    @Test
    public void mapReturnAndPhoneTouchAreKept() {
        WebLayer web = WebLayer.start();
        assertTrue(web.call("PhoneControl", "mapReturn", "{}").data.optBoolean("enabled"));
        assertFalse(web.call("PhoneControl", "setMapReturn", "{\"enabled\":false}").data.optBoolean("enabled"));
        assertFalse(web.call("PhoneControl", "mapReturn", "{}").data.optBoolean("enabled"));
        assertFalse(web.call("PhoneControl", "phoneTouch", "{}").data.optBoolean("enabled"));
        assertTrue(web.call("PhoneControl", "setPhoneTouch", "{\"enabled\":true}").data.optBoolean("enabled"));
        assertTrue(web.call("PhoneControl", "phoneTouch", "{}").data.optBoolean("enabled"));
        assertEquals("invalid_parameter", web.call("PhoneControl", "setPhoneTouch", "{\"enabled\":\"yes\"}").message);
    }
}
