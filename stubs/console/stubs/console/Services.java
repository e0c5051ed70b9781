// The system's part that Robolectric leaves out, for the console: a service the app starts is
// created and started (once, later starts reach the same instance), and one that is stopped, or
// stops itself, is destroyed; `kill NAME` destroys a running one, as the system does when it needs the
// memory.
package stubs.console;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public final class Services {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /** Destroys the running service whose class is NAME (simple or full name). */
    void kill(String name) {
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> service = it.next();
            if (service.getKey().equals(name) || service.getKey().endsWith("." + name)) {
                it.remove();
                service.getValue().destroy();
                return;
            }
        }
        throw new IllegalArgumentException("no service " + name + " is running");
    }

    public void run(WebLayer web) throws ClassNotFoundException {
        ShadowApplication app = Shadows.shadowOf(web.activity.getApplication());
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            ComponentName component = intent.getComponent();
            if (component == null) continue;
            ServiceController<? extends Service> service = running.get(component.getClassName());
            if (service == null) {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).create();
                running.put(component.getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent = app.getNextStoppedService(); intent != null; intent = app.getNextStoppedService()) {
            ServiceController<? extends Service> service = intent.getComponent() == null ? null
                    : running.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (Shadows.shadowOf(service.get()).isStoppedBySelf()) {
                it.remove();
                service.destroy();
            }
        }
    }
}
