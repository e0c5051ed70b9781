// The console's part for a screen the app opens (the camera screens, the SOS countdown): runs the last
// activity started under Robolectric, clicks its shown views by id name, and once it finishes hands its
// result back to the plugin that started it for a result, as the system would.
package stubs.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

final class Screens {
    private static Activity open;
    private static boolean forResult;

    private Screens() {}

    static void open(WebLayer web) throws ClassNotFoundException, JSONException {
        Intent intent = shadowOf(web.activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) intent = shadowOf(web.activity).getNextStartedActivity(); // dialogs
        if (intent == null) throw new IllegalStateException("no screen was started");
        ShadowActivity.IntentForResult waiting = shadowOf(web.activity).peekNextStartedActivityForResult();
        forResult = waiting != null && waiting.intent.filterEquals(intent);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        open = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println(new JSONObject().put("opened", type.getName()));
    }

    static void click(String idName) {
        if (open == null) throw new IllegalStateException("no screen is open");
        int id = open.getResources().getIdentifier(idName, "id", open.getPackageName());
        View view = id == 0 ? null : open.findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + idName);
        if (!view.isShown()) throw new IllegalStateException(idName + " is not shown");
        view.performClick();
    }

    /** Hands a finished screen's result to the plugin that started it. */
    static void handBack(WebLayer web) throws JSONException {
        if (open == null || !open.isFinishing()) return;
        int code = shadowOf(open).getResultCode();
        Intent data = shadowOf(open).getResultIntent();
        JSONObject line = new JSONObject().put("finished", open.getClass().getName()).put("resultCode", code);
        if (data != null && data.getExtras() != null) {
            for (String key : data.getExtras().keySet()) line.put(key, String.valueOf(data.getExtras().get(key)));
        }
        System.out.println(line);
        open = null;
        if (forResult) web.answerActivity(code, data);
    }
}
