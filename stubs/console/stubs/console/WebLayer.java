// The web UI's part (the UI is not in this repository): starts the app under Robolectric, calls the
// plugins through the Capacitor bridge stand-in exactly as the web layer would, collects every
// answer and event, and plays the system where a plugin waits on it (permission dialogs, started
// activities). Used by the console and by the tests.
package stubs.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import br.com.albeto.app.MainActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public final class WebLayer {
    /** One call's answer; filled when the plugin resolves or rejects it. */
    public static final class Answer {
        public final String plugin;
        public final String method;
        public volatile boolean done;
        public boolean resolved;
        public JSObject data;
        public String message;
        public String code;

        Answer(String plugin, String method) {
            this.plugin = plugin;
            this.method = method;
        }

        public String toJson() {
            JSObject line = new JSObject().put("call", plugin + "." + method)
                    .put(resolved ? "resolve" : "reject", resolved ? (data == null ? JSONObject.NULL : data) : message);
            if (!resolved && code != null) line.put("code", code);
            return line.toString();
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final List<JSObject> events = new ArrayList<>();
    private final Consumer<String> out;
    private int answeredRequest = -1;
    private long wallMark;

    private WebLayer(Consumer<String> out) {
        this.out = out;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.getBridge().addEventListener((plugin, event, data) -> {
            JSObject line = new JSObject().put("plugin", plugin).put("event", event)
                    .put("data", data == null ? JSONObject.NULL : data);
            synchronized (events) {
                events.add(line);
            }
            out.accept(line.toString());
        });
        wallMark = System.nanoTime();
    }

    /** The app started and resumed, answers and events printed to out as they come. */
    public static WebLayer start(Consumer<String> out) {
        return new WebLayer(out);
    }

    public static WebLayer start() {
        return new WebLayer(line -> {});
    }

    /** Sends {@code plugin.method(json)} without waiting for its answer. */
    public Answer send(String plugin, String method, String json) {
        Answer answer = new Answer(plugin, method);
        JSObject data;
        try {
            data = new JSObject(json == null || json.isBlank() ? "{}" : json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + json, e);
        }
        activity.getBridge().callPluginMethod(plugin, method, data, new PluginCall.Results() {
            @Override
            public void resolve(PluginCall call, JSObject result) {
                answer.resolved = true;
                answer.data = result;
                finish(answer);
            }

            @Override
            public void reject(PluginCall call, String message, String code) {
                answer.message = message;
                answer.code = code;
                finish(answer);
            }
        });
        return answer;
    }

    private void finish(Answer answer) {
        answer.done = true;
        out.accept(answer.toJson());
    }

    /** Sends the call and waits (running the main looper) until it is answered. */
    public Answer call(String plugin, String method, String json) {
        return await(send(plugin, method, json), 15_000);
    }

    public Answer await(Answer answer, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!answer.done && System.currentTimeMillis() < end) {
            pump(10);
        }
        if (!answer.done) throw new IllegalStateException(answer.plugin + "." + answer.method + " was not answered");
        return answer;
    }

    /**
     * Runs what the main looper has due, lets background threads work for a moment, then moves the app's
     * clock (Robolectric's, which stands still by itself) by the wall time that passed since the last pump,
     * running the main looper's delayed work as it comes due; the app's other loopers hear the clock too.
     */
    public void pump(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long now = System.nanoTime();
        long passed = (now - wallMark) / 1_000_000;
        wallMark += passed * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
    }

    public List<JSObject> events(String name) {
        List<JSObject> found = new ArrayList<>();
        synchronized (events) {
            for (JSObject event : events) {
                if (name.equals(event.optString("event"))) found.add(event);
            }
        }
        return found;
    }

    // The system's part.

    /** Answers the last permission dialog: every permission it asked is granted or denied. */
    public void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request.requestCode == answeredRequest) throw new IllegalStateException("no permission was asked");
        answeredRequest = request.requestCode;
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The system's answer also ends the activity's current request, so the next one can open.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The last activity a plugin started, or null. */
    public Intent startedActivity() {
        return shadowOf(activity).peekNextStartedActivity();
    }

    /** The last activity the app started for a result, or null; permission dialogs (grant/deny) are passed over. */
    public Intent startedForResult() {
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            shadowOf(activity).getNextStartedActivityForResult();
            started = shadowOf(activity).peekNextStartedActivityForResult();
        }
        return started == null ? null : started.intent;
    }

    /** Answers the last activity the app started for a result. */
    public void answerActivity(int resultCode, Intent data) {
        Intent started = startedForResult();
        if (started == null) throw new IllegalStateException("no activity was started for a result");
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started, resultCode, data);
    }

    public static int resultCode(String name) {
        return "OK".equalsIgnoreCase(name) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }
}
