// The notification shade's part, for the console and the tests: the app's notifications, oldest post first
// (then by id), each with its actions; a tap on an action sends that action's PendingIntent, as
// the shade does.
package stubs.console;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Notifications {
    private Notifications() {}

    /** The notifications shown, oldest first. */
    public static List<StatusBarNotification> shown(Context context) {
        List<StatusBarNotification> shown = new ArrayList<>(Arrays.asList(
                context.getSystemService(NotificationManager.class).getActiveNotifications()));
        shown.sort(Comparator.comparingLong(StatusBarNotification::getPostTime).thenComparingInt(StatusBarNotification::getId));
        return shown;
    }

    /** One JSON line per notification: its number in the list, title, text and actions. */
    public static List<String> list(Context context) throws JSONException {
        List<String> lines = new ArrayList<>();
        for (StatusBarNotification posted : shown(context)) {
            Notification n = posted.getNotification();
            JSONArray actions = new JSONArray();
            for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) actions.put(action.title);
            lines.add(new JSONObject().put("notification", lines.size() + 1).put("id", posted.getId())
                    .put("title", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    .put("text", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    .put("actions", actions).toString());
        }
        if (lines.isEmpty()) lines.add("{\"notification\":0}");
        return lines;
    }

    /** Taps the action titled ACTION (any case) on notification NUMBER of the list. */
    public static void tap(Context context, int number, String action) throws PendingIntent.CanceledException {
        List<StatusBarNotification> shown = shown(context);
        if (number < 1 || number > shown.size()) throw new IllegalArgumentException("no notification " + number);
        Notification n = shown.get(number - 1).getNotification();
        for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
            if (action.equalsIgnoreCase(String.valueOf(a.title))) {
                a.actionIntent.send();
                return;
            }
        }
        throw new IllegalArgumentException("notification " + number + " has no action " + action);
    }
}
