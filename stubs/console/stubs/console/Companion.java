// The companion-device system's part that Robolectric leaves out, for the console and the tests. When the
// app asks the companion-device manager to associate, its chooser is offered (onAssociationPending with
// the chooser's IntentSender, which the app starts for a result); choosing a Bluetooth device that the
// request's filters list records the association and answers the chooser with the device in EXTRA_DEVICE.
// A device of one of the app's associations appearing or leaving is told to the app's
// CompanionDeviceService through its binder: the service is created and bound at the first appearance
// and unbound and destroyed when none is left.
package stubs.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.companion.AssociationInfo;
import android.companion.AssociationRequest;
import android.companion.BluetoothDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.companion.CompanionDeviceService;
import android.companion.DeviceFilter;
import android.companion.ICompanionDeviceService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.RemoteException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AssociationInfoBuilder;
import org.robolectric.shadows.ShadowCompanionDeviceManager;

public final class Companion {
    /** The system's chooser screen; the app starts its IntentSender for a result. */
    static final Intent CHOOSER = new Intent().setClassName("com.android.companiondevicemanager",
            "com.android.companiondevicemanager.CompanionDeviceActivity");

    private final Context context;
    private final Consumer<String> out;
    private CompanionDeviceManager.Callback offered;
    private AssociationRequest request;
    private int lastId;
    private final Set<String> present = new HashSet<>();
    private ServiceController<? extends Service> bound;
    private ICompanionDeviceService presence;

    public Companion(Context context, Consumer<String> out) {
        this.context = context.getApplicationContext();
        this.out = out;
    }

    private ShadowCompanionDeviceManager manager() {
        return shadowOf(context.getSystemService(CompanionDeviceManager.class));
    }

    /** Offers the chooser for an association the app asked for since the last call. */
    public void run() throws JSONException {
        CompanionDeviceManager.Callback callback = manager().getLastAssociationCallback();
        if (callback == null || callback == offered) return;
        offered = callback;
        request = manager().getLastAssociationRequest();
        JSONArray lists = new JSONArray();
        for (DeviceFilter<?> filter : request.getDeviceFilters()) lists.put(String.valueOf(filter));
        out.accept(new JSONObject().put("chooser", lists).put("singleDevice", request.isSingleDevice()).toString());
        callback.onAssociationPending(PendingIntent.getActivity(context, 0, CHOOSER, PendingIntent.FLAG_IMMUTABLE)
                .getIntentSender());
        shadowOf(Looper.getMainLooper()).idle(); // the app hands the chooser on from its main thread
    }

    /** The rider picks the Bluetooth device MAC (named NAME) in the open chooser. */
    public void choose(WebLayer web, String mac, String name) {
        Intent open = web.startedForResult();
        if (request == null || open == null || !CHOOSER.filterEquals(open)) throw new IllegalStateException("no chooser is open");
        BluetoothDevice device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        boolean listed = request.getDeviceFilters().isEmpty();
        for (DeviceFilter<?> filter : request.getDeviceFilters()) {
            listed |= filter instanceof BluetoothDeviceFilter && ((BluetoothDeviceFilter) filter).matches(device);
        }
        if (!listed) throw new IllegalArgumentException("the chooser does not list " + name + " " + mac);
        request = null;
        manager().addAssociation(AssociationInfoBuilder.newBuilder().setId(++lastId).setPackageName(context.getPackageName())
                .setDeviceMacAddress(mac).setDisplayName(name).setNotifyOnDeviceNearby(true).build());
        web.answerActivity(Activity.RESULT_OK, new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, device));
    }

    /** The device MAC comes into range (here) or leaves it; the app is told if it is one of its associations. */
    public void presence(String mac, boolean here) throws Exception {
        AssociationInfo association = null;
        for (AssociationInfo info : context.getSystemService(CompanionDeviceManager.class).getMyAssociations()) {
            if (info.getDeviceMacAddress() != null && mac.equalsIgnoreCase(info.getDeviceMacAddress().toString())) association = info;
        }
        boolean changed = association != null && (here ? present.add(mac.toUpperCase()) : present.remove(mac.toUpperCase()));
        out.accept(new JSONObject().put("bike", mac).put("present", here).put("appTold", changed).toString());
        if (!changed) return;
        if (bound == null) bind();
        if (here) presence.onDeviceAppeared(association);
        else presence.onDeviceDisappeared(association);
        shadowOf(Looper.getMainLooper()).idle();
        if (present.isEmpty()) {
            bound.unbind().destroy();
            bound = null;
        }
    }

    private void bind() throws ClassNotFoundException, RemoteException {
        Intent intent = new Intent(CompanionDeviceService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) throw new IllegalStateException("the app has no companion-device service");
        intent.setClassName(context, found.get(0).serviceInfo.name);
        bound = Robolectric.buildService(Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class), intent).create();
        presence = ICompanionDeviceService.Stub.asInterface(bound.get().onBind(intent));
    }
}
