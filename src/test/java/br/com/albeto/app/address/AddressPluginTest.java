package br.com.albeto.app.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import br.com.albeto.navigation.PhotonResult;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import stubs.console.WebLayer;
import stubs.photon.PhotonServer;

/** Address.search through the web layer: the phone's Geocoder and the Photon stand-in, merged. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddressPluginTest.PhoneGeocoder.class)
public class AddressPluginTest {

    /** The phone's geocoder service: answers what the test puts in {@link #found}, or fails. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        static List<Address> found = new ArrayList<>();
        static String error;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            if (error != null) listener.onError(error);
            else listener.onGeocode(found.subList(0, Math.min(max, found.size())));
        }

        @Implementation
        protected void getFromLocationName(String name, int max, double s, double w, double n, double e,
                Geocoder.GeocodeListener listener) {
            getFromLocationName(name, max, listener);
        }
    }

    private PhotonServer photon;
    private WebLayer web;

    @Before
    public void setUp() {
        photon = new PhotonServer(new File("stubs/console/stubs/photon/places.tsv"), 0);
        PhotonResult.setBaseUrl(photon.getUrl());
        PhoneGeocoder.found = new ArrayList<>();
        PhoneGeocoder.error = null;
        web = WebLayer.start();
    }

    @After
    public void tearDown() {
        photon.stop();
    }

    private void online() {
        ConnectivityManager cm = (ConnectivityManager) web.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private void at(double lat, double lon) {
        shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) web.activity.getSystemService(Context.LOCATION_SERVICE))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static Address masp() {
        Address a = new Address(new Locale("pt", "BR"));
        a.setFeatureName("Museu de Arte de São Paulo");
        a.setThoroughfare("Avenida Paulista");
        a.setSubThoroughfare("1578");
        a.setSubLocality("Bela Vista");
        a.setLocality("São Paulo");
        a.setAdminArea("SP");
        a.setLatitude(-23.5613);
        a.setLongitude(-46.6560);
        return a;
    }

    private static List<String> titles(WebLayer.Answer answer) throws Exception {
        JSONArray items = answer.data.getJSONArray("items");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) out.add(items.getJSONObject(i).getString("title"));
        return out;
    }

    @Test
    public void searchMergesGeocoderAndPhoton() throws Exception {
        online();
        at(-23.56, -46.65);
        PhoneGeocoder.found.add(masp());
        WebLayer.Answer museums = web.call("Address", "search", "{\"text\":\"museu\",\"max\":5}");
        // Photon's MASP is the geocoder's place again (same title, same point): the geocoder's is kept.
        assertEquals(List.of("Museu de Arte de São Paulo", "Museu do Café"), titles(museums));
        JSONObject first = museums.data.getJSONArray("items").getJSONObject(0);
        assertEquals("Avenida Paulista, 1578, Bela Vista, São Paulo, SP", first.getString("detail"));
        assertEquals("place", first.getString("kind"));

        // The last fix biases Photon's ranking: from Curitiba its market comes first.
        PhoneGeocoder.found.clear();
        at(-25.44, -49.27);
        assertEquals(List.of("Mercado Municipal de Curitiba", "Mercado Municipal de São Paulo"),
            titles(web.call("Address", "search", "{\"text\":\"mercado municipal\",\"max\":5}")));
    }

    @Test
    public void shortTextOfflineAndFailingSources() throws Exception {
        // Under 3 characters the search answers an empty list without asking anyone.
        WebLayer.Answer empty = web.call("Address", "search", "{\"text\":\"  \"}");
        assertTrue(empty.resolved);
        assertEquals(0, empty.data.getJSONArray("items").length());
        assertEquals("no_network", web.call("Address", "search", "{\"text\":\"museu\"}").code);

        online();
        PhoneGeocoder.found.add(masp());
        PhotonResult.setBaseUrl(photon.getUrl() + "missing/"); // the server answers 404
        assertEquals(List.of("Museu de Arte de São Paulo"),
            titles(web.call("Address", "search", "{\"text\":\"museu\"}")));

        PhoneGeocoder.error = "Serviço indisponível";
        WebLayer.Answer failed = web.call("Address", "search", "{\"text\":\"museu\"}");
        assertFalse(failed.resolved);
        assertEquals("search_failed", failed.code);
    }
}
