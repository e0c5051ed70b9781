// The phone around the app, for the console and the tests: apps installed beside it, the bike's Wi-Fi (on
// loopback, as Robolectric's connectivity shadow gives networks; with WifiRequests the system also answers
// the app's request for a named Wi-Fi with it, named as asked), and the two peers of a projection
// started in this JVM: the Android Auto head-unit server stand-in and the bike's dash stand-in.
package stubs.console;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import br.com.albeto.projection.cleanlink.CleanLinkConnector;
import com.albeto.aareceiver.AndroidAutoReceiver;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.net.SocketFactory;
import kotlin.Unit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubs.dash.BikeDash;
import stubs.headunit.HeadUnitServer;

public final class Phone {
    private Phone() {}

    /** The bike's Wi-Fi once the phone is in its range, else null. */
    private static volatile Network bikeWifi;
    private static BikeDash dash;

    /** The system's side of a request for a named Wi-Fi network: the bike's, named as asked, when in range. */
    @Implements(ConnectivityManager.class)
    public static class WifiRequests extends ShadowConnectivityManager {
        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler, int timeoutMs) {
            super.requestNetwork(request, callback, handler, timeoutMs);
            Network bike = bikeWifi;
            if (bike == null || !(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) return;
            WifiNetworkSpecifier named = (WifiNetworkSpecifier) request.getNetworkSpecifier();
            String ssid = named.ssidPatternMatcher.getPath();
            // Every callback whose request this satisfies hears of it (onAvailable, onCapabilitiesChanged).
            setNetworkCapabilities(bike, new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(named).setTransportInfo(new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build())
                    .build());
            System.out.println("{\"wifi\":" + org.json.JSONObject.quote("the app asked for " + ssid + ": the bike's network") + "}");
        }

        /** Robolectric's reset between tests, and the bike's Wi-Fi out of range again. */
        @Resetter
        public static void reset() {
            ShadowConnectivityManager.reset();
            bikeWifi = null;
        }
    }

    public static void install(Context context, String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The bike's Wi-Fi as the only network, its address on loopback; the dash is looked for there. */
    public static void bikeWifiOnLoopback(Context context) throws UnknownHostException {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Robolectric's Network has no name lookup of its own; this one resolves through the JVM.
        Network wifi = new Network(4242) {
            @Override
            public InetAddress[] getAllByName(String host) throws UnknownHostException {
                return InetAddress.getAllByName(host);
            }
        };
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(wifi,
                new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build());
        LinkProperties props = new LinkProperties();
        props.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 8));
        shadowOf(cm).setLinkProperties(wifi, props);
        shadowOf(wifi).setSocketFactory(SocketFactory.getDefault());
        CleanLinkConnector.Companion.setDashHost("127.0.0.1");
        bikeWifi = wifi;
    }

    /** Android Auto's head-unit server streaming FILE (H.264 Annex-B) on a free port the app dials. */
    static int headUnit(String file, long frameIntervalMs) throws Exception {
        HeadUnitServer server = new HeadUnitServer(Files.readAllBytes(new File(file).toPath()), 0, frameIntervalMs, 2,
                line -> {
                    System.out.println("{\"headunit\":" + org.json.JSONObject.quote(line) + "}");
                    return Unit.INSTANCE;
                });
        AndroidAutoReceiver.Companion.setHeadUnitServerPort(server.getPort());
        return server.getPort();
    }

    /** The bike's dash, reporting [id] and [name] when given; it takes the place of the one before. */
    static synchronized void dash(String id, String name) {
        if (dash != null) dash.close();
        dash = (id == null ? new BikeDash() : BikeDash.named(id, name)).start();
    }
}
