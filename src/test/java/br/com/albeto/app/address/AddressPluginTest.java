package br.com.albeto.app.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import br.com.albeto.navigation.PhotonResult;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.console.Phone;
import stubs.console.WebLayer;
import stubs.geocoder.PhoneGeocoder;
import stubs.photon.PhotonServer;

/** Address.search through the web layer: the phone's geocoder and the Photon stand-in, merged. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGeocoder.class)
public class AddressPluginTest {
    private PhotonServer photon;
    private WebLayer web;

    @Before
    public void setUp() {
        photon = new PhotonServer(new File("stubs/console/stubs/photon/places.tsv"), 0);
        PhotonResult.setBaseUrl(photon.getUrl());
        PhoneGeocoder.use(PhoneGeocoder.ADDRESSES);
        web = WebLayer.start();
    }

    @After
    public void tearDown() {
        photon.stop();
    }

    private void at(double lat, double lon) {
        shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Phone.location(web.activity, lat, lon);
    }

    private JSONArray search(String text) throws Exception {
        return web.call("Address", "search", "{\"text\":\"" + text + "\"}").data.getJSONArray("items");
    }

    private static List<String> titles(JSONArray items) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) out.add(items.getJSONObject(i).getString("title"));
        return out;
    }

    @Test
    public void searchMergesGeocoderAndPhotonAroundThePhone() throws Exception {
        Phone.online(web.activity);
        at(-23.56, -46.65);
        // São Paulo's market from the geocoder (its box around the phone), Curitiba's from Photon; Photon's
        // São Paulo market is the geocoder's place again (same title, same point), so the geocoder's is kept.
        JSONArray markets = search("mercado municipal");
        assertEquals(List.of("Mercado Municipal de São Paulo", "Mercado Municipal de Curitiba"), titles(markets));
        assertEquals("Rua da Cantareira, 306, Centro Histórico de São Paulo, São Paulo, SP", markets.getJSONObject(0).getString("detail"));
        assertEquals("Avenida Sete de Setembro, 1865, Rebouças, Curitiba, Paraná", markets.getJSONObject(1).getString("detail"));
        assertEquals("place", markets.getJSONObject(0).getString("kind"));

        at(-25.44, -49.27);
        assertEquals(List.of("Mercado Municipal de Curitiba", "Mercado Municipal de São Paulo"), titles(search("mercado municipal")));
        // Nothing in the box around the phone: the geocoder is asked again without it.
        assertEquals(List.of("Museu do Amanhã"), titles(search("museu do amanha")));
    }

    @Test
    public void shortTextOfflineAndFailingSources() throws Exception {
        // Under 3 characters the search answers an empty list without asking anyone.
        WebLayer.Answer empty = web.call("Address", "search", "{\"text\":\"  \"}");
        assertTrue(empty.resolved);
        assertEquals(0, empty.data.getJSONArray("items").length());
        assertEquals("no_network", web.call("Address", "search", "{\"text\":\"museu\"}").code);

        Phone.online(web.activity);
        PhotonResult.setBaseUrl(photon.getUrl() + "missing/"); // the server answers 404
        assertEquals(List.of("Museu de Arte de São Paulo"), titles(search("museu de arte")));

        PhoneGeocoder.use(new File("missing.tsv")); // the geocoder service fails too
        WebLayer.Answer failed = web.call("Address", "search", "{\"text\":\"museu\"}");
        assertFalse(failed.resolved);
        assertEquals("search_failed", failed.code);
    }
}
