// The console: the web UI's part at a terminal (see WebLayer). Started by the README's start command;
// reads one line at a time from standard input and prints one JSON line per answer, per event and per
// line of the app's own log. The app runs, and its clock moves with the wall time, between lines too.
//
//   Plugin.method {json}      call a plugin method as the web layer does
//   grant | deny              answer the last permission dialog
//   result OK|CANCELED [URI] [{json}]  answer the last activity the app started for a result (its
//                             data URI, json: string extras)
//   started                   show the last activity a plugin started
//   shared                    the app a share went to: prints the text file the last share carries
//   open | click ID_NAME      run that activity (a camera screen, the SOS countdown) | click one of its
//                             shown views; its result goes back to the plugin when it finishes (Screens)
//   serve FILE                serve FILE from the update-server stand-in; prints its https URL
//   signedby FILE.apk         this app is installed as if from FILE.apk, with its signer (SignedApks)
//   wait MS                   let the app run for MS milliseconds before the next line
//   bluetooth on|off          switch the phone's Bluetooth
//   ledstrip NAME ADDRESS     an LED strip stand-in (stubs.ledstrip) starts advertising NAME
//   online                    the phone has mobile data: a validated internet network, the default one,
//                             beside the bike's Wi-Fi; the app's network callbacks hear of it (Phone)
//   photon [FILE]             start the Photon stand-in (places file) and point the app at it
//   location LAT LON          the phone is there: a GPS fix and its providers' last known location (Phone)
//   openmeteo [FILE]          start the Open-Meteo stand-in (readings file) and point the app at it
//   geocoder [FILE]           the phone's geocoder service answers from FILE (stubs.geocoder, addresses)
//   install PACKAGE [VERSION] an app is installed beside this one (e.g. Android Auto's package)
//   bikewifi                  the phone is on the bike's Wi-Fi (on loopback); a request the app makes
//                             for a named Wi-Fi (from the dash's QR) gets it, named as asked
//   headunit FILE [MS]        Android Auto's head-unit server stand-in streams FILE.h264, a unit per MS;
//                             it gives a navigation turn and prints the input the app sends it
//   dash [ID NAME]            the bike's dash stand-in starts on loopback (ID NAME: another bike's, in
//                             place of the one before); it dials back for each projection
//   sound FILE.wav            the phone plays FILE (16-bit PCM WAV) on repeat: what the music capture
//                             records, after its consent gives a media projection (Sound)
//   button KEY                the handlebar's Bluetooth remote presses KEY (NEXT, PREVIOUS, PLAY_PAUSE,
//                             HEADSETHOOK…): down and up to the app's active media session (Remote)
//   gps FILE                  the phone's GPS drives along FILE's rows (SECONDS LAT LON M/S BEARING), a fix
//                             each second of the app's clock (Gps)
//   motion FILE               the phone's accelerometer, gyroscope and gravity sensor read FILE's rows
//                             (SECONDS accel|gyro|gravity X Y Z), every 20 ms of the app's clock (Motion)
//   sms                       every SMS the app sent (SmsRadio)
//   contact NAME PHONE        a contact in the phone's contacts; prints its URI for `result OK URI` (Contacts)
//   kill SERVICE              the system stops a running service (e.g. RideService)
//   choose MAC NAME           pick the Bluetooth device MAC named NAME in the companion-device chooser
//                             the app opened (Companion)
//   bike appear|gone MAC      the device MAC comes into range or leaves; the app's companion-device
//                             service is told when it is one of the app's associations (Companion)
//   notification              list the app's notifications with their actions (Notifications)
//   tap N ACTION              tap ACTION on notification N of that list
package stubs.console;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import br.com.albeto.navigation.PhotonResult;
import br.com.albeto.weather.Weather;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import stubs.codec.PhoneCodecs;
import stubs.geocoder.PhoneGeocoder;
import stubs.ledstrip.LedStrip;
import stubs.net.PhoneConnectivityShadow;
import stubs.net.ResolvingNetworkShadow;
import stubs.openmeteo.OpenMeteoServer;
import stubs.photon.PhotonServer;
import stubs.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {
    Sound.ConsentShadow.class,
    Sound.PlainRecordShadow.class,
    SignedApks.class,
    Remote.SessionShadow.class,
    PhoneConnectivityShadow.class,
    ResolvingNetworkShadow.class,
    PhoneGeocoder.class,
    SmsRadio.class,
    PhoneCodecs.Codec.class,
    PhoneCodecs.Egl.class,
})
public class Console {
    private static final Services services = new Services();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = new AppLog();
        WebLayer web = WebLayer.start(System.out::println);
        System.out.println("{\"started\":\"" + web.activity.getClass().getName() + "\"}");
        Motion.install(web.activity);
        SmsRadio.install(web.activity);
        Companion companion = new Companion(web.activity, System.out::println);
        // Lines are read aside, so the app keeps running (and its clock moving) while nobody types.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        AtomicBoolean ended = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException e) {
                System.out.println("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
            }
            ended.set(true);
        }, "console-input");
        reader.setDaemon(true);
        reader.start();
        long busyUntil = 0;
        while (!(ended.get() && lines.isEmpty() && System.currentTimeMillis() >= busyUntil)) {
            try {
                String line = System.currentTimeMillis() >= busyUntil ? lines.poll() : null;
                if (line != null) {
                    line = line.trim();
                    if (line.startsWith("wait ")) busyUntil = System.currentTimeMillis() + Long.parseLong(line.substring(5).trim());
                    else if (!line.isEmpty() && !line.startsWith("#")) command(web, companion, line);
                }
                web.pump(20);
                services.run(web);
                companion.run();
            } catch (Exception e) {
                System.out.println(new JSONObject().put("error", String.valueOf(e)));
            }
            Screens.handBack(web);
        }
        web.pump(500);
    }

    /** The app's own logcat lines (its tags: AlbeTo…, [AREA]), info and above, one JSON line each. */
    private static final class AppLog extends PrintStream {
        private static final Pattern APP_LINE = Pattern.compile("[IWEA]/(AlbeTo\\w*|\\[\\w+]|CHECK_SN): .*");

        AppLog() {
            super(System.out, true);
        }

        @Override
        public void println(String line) {
            Matcher app = APP_LINE.matcher(line);
            if (app.find()) super.println("{\"log\":" + JSONObject.quote(app.group()) + "}");
        }
    }

    private static void command(WebLayer web, Companion companion, String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "grant":
            case "deny":
                web.answerPermissions(words[0].equals("grant"));
                return;
            case "open":
                Screens.open(web);
                return;
            case "click":
                Screens.click(rest);
                return;
            case "result": {
                String[] parts = rest.split("\\s+", 2);
                Intent data = new Intent();
                if (parts.length > 1 && !parts[1].startsWith("{")) {
                    String[] uri = parts[1].split("\\s+", 2);
                    data.setData(Uri.parse(uri[0]));
                    parts = uri.length > 1 ? new String[] {parts[0], uri[1]} : new String[] {parts[0]};
                }
                if (parts.length > 1) {
                    JSONObject extras = new JSONObject(parts[1]);
                    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        data.putExtra(key, extras.getString(key));
                    }
                }
                web.answerActivity(WebLayer.resultCode(parts[0]), data);
                return;
            }
            case "started": {
                Intent intent = web.startedActivity();
                // toUri leaves ACTION_VIEW out (it is the URI's default), so the action is shown beside it.
                System.out.println(new JSONObject().put("started", intent == null ? JSONObject.NULL : intent.toUri(0))
                        .put("action", intent == null ? null : intent.getAction()));
                return;
            }
            case "shared": {
                Intent share = web.startedActivity();
                if (share != null && Intent.ACTION_CHOOSER.equals(share.getAction())) share = share.getParcelableExtra(Intent.EXTRA_INTENT);
                Uri uri = share == null ? null : share.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri == null) throw new IllegalStateException("nothing was shared");
                try (InputStream text = web.activity.getContentResolver().openInputStream(uri)) {
                    for (String l : new String(text.readAllBytes(), StandardCharsets.UTF_8).split("\n")) System.out.println("[shared] " + l);
                }
                return;
            }
            case "serve": {
                UpdateServer server = UpdateServer.start(new File(rest), 0);
                server.trustInThisJvm();
                System.out.println(new JSONObject().put("serving", server.url()));
                return;
            }
            case "signedby":
                SignedApks.installAppFrom(web.activity, new File(rest));
                return;
            case "bluetooth": {
                boolean on = rest.equals("on");
                Context context = web.activity;
                Shadows.shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(on);
                context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                return;
            }
            case "ledstrip": {
                String[] parts = rest.split("\\s+");
                new LedStrip(parts[0], parts[1]).appear(web.activity);
                return;
            }
            case "install": {
                String[] parts = rest.split("\\s+");
                Phone.install(web.activity, parts[0], parts.length > 1 ? parts[1] : "1.0");
                return;
            }
            case "bikewifi":
                Phone.bikeWifiOnLoopback(web.activity);
                return;
            case "headunit": {
                String[] parts = rest.split("\\s+");
                int port = Phone.headUnit(parts[0], parts.length > 1 ? Long.parseLong(parts[1]) : 33);
                System.out.println(new JSONObject().put("headunit", port));
                return;
            }
            case "dash": {
                String[] parts = rest.split("\\s+");
                Phone.dash(parts.length > 1 ? parts[0] : null, parts.length > 1 ? parts[1] : null);
                return;
            }
            case "sound":
                Sound.play(new File(rest));
                return;
            case "button":
                Remote.press(web, rest);
                return;
            case "online":
                Phone.online(web.activity);
                return;
            case "photon": {
                PhotonServer server = new PhotonServer(new File(rest.isEmpty() ? "stubs/console/stubs/photon/places.tsv" : rest), 0);
                PhotonResult.setBaseUrl(server.getUrl());
                System.out.println(new JSONObject().put("photon", server.getUrl()));
                return;
            }
            case "choose": {
                String[] parts = rest.split("\\s+", 2);
                companion.choose(web, parts[0], parts.length > 1 ? parts[1] : "");
                return;
            }
            case "bike": {
                String[] parts = rest.split("\\s+");
                if (parts.length < 2 || !parts[0].matches("appear|gone")) throw new IllegalArgumentException("bike appear|gone MAC");
                companion.presence(parts[1], parts[0].equals("appear"));
                return;
            }
            case "notification":
                Notifications.list(web.activity).forEach(System.out::println);
                return;
            case "tap": {
                String[] parts = rest.split("\\s+", 2);
                Notifications.tap(web.activity, Integer.parseInt(parts[0]), parts.length > 1 ? parts[1] : "");
                return;
            }
            case "location": {
                String[] parts = rest.split("\\s+");
                Phone.location(web.activity, Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                return;
            }
            case "openmeteo": {
                OpenMeteoServer server = new OpenMeteoServer(new File(rest.isEmpty() ? "stubs/console/stubs/openmeteo/readings.tsv" : rest), 0,
                        System::currentTimeMillis);
                Weather.INSTANCE.setBaseUrl(server.getUrl());
                System.out.println(new JSONObject().put("openmeteo", server.getUrl()));
                return;
            }
            case "geocoder":
                PhoneGeocoder.use(rest.isEmpty() ? PhoneGeocoder.ADDRESSES : new File(rest));
                return;
            case "gps":
            case "motion": {
                String what = words[0];
                Runnable done = () -> System.out.println("{\"" + what + "\":\"done\"}");
                String rows = Files.readString(Path.of(rest));
                double seconds = what.equals("gps") ? Gps.play(web.activity, rows, done) : Motion.play(web.activity, rows, done);
                System.out.println(new JSONObject().put(what, rest).put("seconds", seconds));
                return;
            }
            case "sms":
                System.out.println(SmsRadio.sent());
                return;
            case "contact": {
                int space = rest.lastIndexOf(' ');
                if (space < 0) throw new IllegalArgumentException("contact NAME PHONE");
                Uri uri = Contacts.add(web.activity, rest.substring(0, space).trim(), rest.substring(space + 1));
                System.out.println("{\"contact\":\"" + uri + "\"}"); // as typed after `result OK`
                return;
            }
            case "kill":
                services.kill(rest);
                return;
            default:
                int dot = words[0].indexOf('.');
                if (dot < 0) throw new IllegalArgumentException("unknown command: " + words[0]);
                web.send(words[0].substring(0, dot), words[0].substring(dot + 1), rest);
        }
    }
}
