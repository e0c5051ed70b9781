// STAND-IN (console and tests): Robolectric's ConnectivityManager shadow, plus what the system does when
// a callback is registered: it hears at once of every network that already satisfies its request (a
// default-network callback, of the default network), onAvailable then onCapabilitiesChanged on its
// handler, as the phone's connectivity service does. Robolectric tells callbacks only of later changes
// (setNetworkCapabilities), so a network that came up first (the console's `online`) stayed unheard.
// It also answers the app's request for a named Wi-Fi (a WifiNetworkSpecifier, from the dash's QR): when the
// phone is on the bike's Wi-Fi (the console's `bikewifi`, a Wi-Fi network on loopback), that network comes
// up named as asked (its WifiInfo carries the SSID), and the request's callback hears of it.
// Use it with @Config(shadows = PhoneConnectivityShadow.class).
package stubs.net;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(ConnectivityManager.class)
public class PhoneConnectivityShadow extends ShadowConnectivityManager {
    @Implementation
    @Override
    protected void registerNetworkCallback(NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler) {
        super.registerNetworkCallback(request, callback, handler);
        for (Network network : getAllNetworks()) {
            NetworkCapabilities caps = getNetworkCapabilities(network);
            if (caps != null && request.canBeSatisfiedBy(caps)) tell(callback, handler, network, caps);
        }
    }

    @Implementation
    @Override
    protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback, Handler handler) {
        super.registerDefaultNetworkCallback(callback, handler);
        Network network = getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : getNetworkCapabilities(network);
        if (caps != null) tell(callback, handler, network, caps);
    }

    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler, int timeoutMs) {
        super.requestNetwork(request, callback, handler, timeoutMs);
        if (!(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) return;
        WifiNetworkSpecifier named = (WifiNetworkSpecifier) request.getNetworkSpecifier();
        String ssid = named.ssidPatternMatcher.getPath();
        for (Network network : getAllNetworks()) {
            LinkProperties link = getLinkProperties(network);
            if (link == null || link.getLinkAddresses().stream().noneMatch(a -> a.getAddress().isLoopbackAddress())) continue;
            // Robolectric tells every callback whose request the new capabilities satisfy.
            setNetworkCapabilities(network, new NetworkCapabilities.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).setNetworkSpecifier(named)
                    .setTransportInfo(new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build()).build());
            System.out.println("{\"wifi\":" + JSONObject.quote("the app asked for " + ssid + ": the bike's Wi-Fi") + "}");
        }
    }

    /** Posts the news as Robolectric's own change notice does, marking the network as heard by this callback. */
    private static void tell(ConnectivityManager.NetworkCallback callback, Handler handler, Network network, NetworkCapabilities caps) {
        Map<ConnectivityManager.NetworkCallback, Object> registrations =
                ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        Object registration = registrations.get(callback);
        Set<Network> heard = ReflectionHelpers.getField(registration, "availableNetworks");
        NetworkCapabilities copy = new NetworkCapabilities(caps);
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> {
            if (registrations.get(callback) != registration || !heard.add(network)) return;
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, copy);
        });
    }
}
