// The phone around the app, for the console and the tests: apps installed beside it, its position (fixes
// of its location providers), its mobile data and the bike's Wi-Fi (on loopback, as Robolectric's
// connectivity shadow gives networks), and the two peers of a projection started in this JVM: the
// Android Auto head-unit server stand-in and the bike's dash stand-in.
package stubs.console;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.SystemClock;
import br.com.albeto.projection.cleanlink.CleanLinkConnector;
import com.albeto.aareceiver.AndroidAutoReceiver;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import javax.net.SocketFactory;
import kotlin.Unit;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubs.dash.BikeDash;
import stubs.headunit.HeadUnitServer;

public final class Phone {
    private Phone() {}

    private static BikeDash dash;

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
        // The phone leaves every other network, but keeps its mobile data (online) beside the bike's Wi-Fi.
        for (Network other : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(other);
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) shadowOf(cm).removeNetwork(other);
        }
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(wifi,
                new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build());
        LinkProperties props = new LinkProperties();
        props.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 8));
        shadowOf(cm).setLinkProperties(wifi, props);
        shadowOf(wifi).setSocketFactory(SocketFactory.getDefault());
        CleanLinkConnector.Companion.setDashHost("127.0.0.1");
    }

    /**
     * The phone's mobile data: a validated internet network, the default one (the bike's Wi-Fi has no
     * internet), as a phone on the bike's Wi-Fi keeps its data. The app's network callbacks hear of it.
     */
    public static void online(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Robolectric adds the default network with its type as its id.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED).build());
    }

    /** The phone is at LAT LON: a GPS fix and the network provider's, each then its last known location. */
    public static void location(Context context, double lat, double lon) {
        feed(context, fix(LocationManager.GPS_PROVIDER, lat, lon, 5f));
        feed(context, fix(LocationManager.NETWORK_PROVIDER, lat, lon, 30f));
    }

    /** A fix of PROVIDER taken now, on the wall clock and the app's elapsed-realtime clock. */
    public static Location fix(String provider, double lat, double lon, float accuracyM) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracyM);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** The fix reaches the app's listeners of its provider and becomes that provider's last known location. */
    public static void feed(Context context, Location fix) {
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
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
