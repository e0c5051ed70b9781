// The phone's SMS radio, for the console and the tests: Robolectric's SMS shadow plus what a phone's radio
// service does. It splits a text into parts (UCS-2: 67 characters each), keeps every message sent (the
// console's `sms` prints them) and, while the phone has signal, confirms each part's "sent" intent as
// the network takes it. The Console and the tests name it in @Config.
package stubs.console;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class SmsRadio extends ShadowSmsManager {
    /** Every message sent, in order: destination and whole text. */
    private static final List<String[]> SENT = Collections.synchronizedList(new ArrayList<>());
    /** Without signal, no send is ever confirmed. */
    public static volatile boolean signal = true;

    /** The phone can text (a SIM and the messaging feature, with signal), nothing sent yet. */
    public static void install(Context context) {
        SENT.clear();
        signal = true;
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
    }

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < text.length(); i += 67) parts.add(text.substring(i, Math.min(text.length(), i + 67)));
        return parts;
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String to, String center, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(to, center, parts, sentIntents, deliveryIntents);
        SENT.add(new String[] {to, String.join("", parts)});
        if (!signal || sentIntents == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (PendingIntent sent : sentIntents) {
                try {
                    sent.send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
                } catch (PendingIntent.CanceledException ignored) {
                    // the app dropped it: nobody to tell
                }
            }
        });
    }

    /** Every message sent so far, as {"sms":[{"to":…,"text":…},…]}. */
    public static JSONObject sent() throws JSONException {
        JSONArray all = new JSONArray();
        synchronized (SENT) {
            for (String[] sms : SENT) all.put(new JSONObject().put("to", sms[0]).put("text", sms[1]));
        }
        return new JSONObject().put("sms", all);
    }
}
