// STAND-IN (console and tests): Robolectric's ConnectivityManager shadow, plus what the system does when
// a callback is registered: it hears at once of every network that already satisfies its request (a
// default-network callback, of the default network), onAvailable then onCapabilitiesChanged on its
// handler, as the phone's connectivity service does. Robolectric tells callbacks only of later changes
// (setNetworkCapabilities), so a network that came up first (the console's `online`) stayed unheard.
// Use it with @Config(shadows = PhoneConnectivityShadow.class).
package stubs.net;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import java.util.Map;
import java.util.Set;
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
