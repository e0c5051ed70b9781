package br.com.albeto.app.permissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Lógica pura e síncrona das permissões do app: aliases, estados e o que
 * ainda falta pedir. Mapa alias → estado de runtime permission
 * ("granted"/"denied"/"prompt").
 */
public final class CorePermissions {

    private CorePermissions() {}

    public static final String LOCATION = "location";
    public static final String NEARBY_WIFI = "nearbyWifi";
    public static final String BLUETOOTH = "bluetooth";
    public static final String NOTIFICATIONS = "notifications";
    public static final String SMS = "sms";
    public static final String BACKGROUND_LOCATION = "backgroundLocation";

    /** Nomes que a UI vê e a ORDEM em que saem na lista. */
    public static final String[] ALIASES = {LOCATION, NEARBY_WIFI, BLUETOOTH, NOTIFICATIONS,
            SMS, BACKGROUND_LOCATION};

    /**
     * O que entra no pedido padrão. Background fica fora: só é pedido depois
     * da localização concedida.
     */
    public static final String[] BATCH = {LOCATION, NEARBY_WIFI, BLUETOOTH, NOTIFICATIONS,
            SMS};

    public static final String GRANTED = "granted";
    public static final String DENIED = "denied";
    public static final String PROMPT = "prompt";

    /**
     * Minimum SDK per alias: nearby Wi-Fi and notifications from 33, bluetooth from 31, background
     * location from 29. An unknown alias never applies, so state() reports it as granted.
     */
    public static boolean applies(String alias, int sdkInt) {
        if (NEARBY_WIFI.equals(alias) || NOTIFICATIONS.equals(alias))
            return sdkInt >= 33;
        if (BLUETOOTH.equals(alias))
            return sdkInt >= 31;
        if (BACKGROUND_LOCATION.equals(alias))
            return sdkInt >= 29;
        if (LOCATION.equals(alias) || SMS.equals(alias))
            return true;
        return false;
    }

    /** Estado que a UI vê: permissão que não se aplica ao SDK conta como concedida. */
    public static String state(String alias, int sdkInt, String runtimeState) {
        if (!applies(alias, sdkInt))
            return GRANTED;
        if (GRANTED.equals(runtimeState))
            return GRANTED;
        if (DENIED.equals(runtimeState))
            return DENIED;
        // Any other runtime value, null included, reads as prompt.
        return PROMPT;
    }

    /** Aliases pendentes na ordem de BATCH; pedido, conhecido e ainda não concedido. */
    public static String[] toRequest(Map<String, String> states, List<String> requested) {
        var pending = new ArrayList<String>();
        for (var alias : BATCH) {
            var state = states.get(alias);
            // An alias missing from the map or absent from the filter is skipped. Output follows
            // BATCH order, not the filter's order, and a duplicate in the filter adds nothing.
            if (requested.contains(alias) && state != null && !GRANTED.equals(state))
                pending.add(alias);
        }
        return pending.toArray(new String[0]);
    }

    public static String[] toRequest(Map<String, String> states) {
        // The default covers every BATCH alias, so background location is never part of it.
        return toRequest(states, Arrays.asList(BATCH));
    }

    /** Quando pedir background: localização concedida e background ainda não. */
    public static boolean canRequestBackground(Map<String, String> states, int sdkInt) {
        // A missing location entry blocks the request; a missing background entry counts as not
        // granted.
        return applies(BACKGROUND_LOCATION, sdkInt) && GRANTED.equals(states.get(LOCATION))
                && !GRANTED.equals(states.get(BACKGROUND_LOCATION));
    }
}
