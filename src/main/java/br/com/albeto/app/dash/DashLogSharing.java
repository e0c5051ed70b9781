/*
 * Turns the dash log into one text file and passes it on, either to a share chooser or to the
 * public Downloads collection. Both paths start with buildCopy, which clears the cache subfolder
 * and then asks DashLogFile to write a header built from logHeaderFields, followed by the
 * collected log, into one fixed-name file. A false from collect means there is no log, and both
 * paths then resolve {shared:false, reason:"no_log"} instead of failing. Every outcome goes back
 * through the PluginCall: it resolves on success or when there is no log, and it rejects with
 * share_failed or save_failed on any exception.
 */
package br.com.albeto.app.dash;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import br.com.albeto.handlebar.HandlebarPrefs;
import br.com.albeto.lean.LeanPrefs;
import br.com.albeto.projection.dash.ActiveDash;
import br.com.albeto.projection.dash.BikeIdentity;
import br.com.albeto.projection.dash.SeenBike;
import br.com.albeto.projection.profile.RailCard;
import br.com.albeto.projection.video.DashOverlay;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.albeto.dashprofiles.DashDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * "Enviar ao desenvolvedor" / "Salvar no celular": builds a copy of the dash log
 * (a header with the rig snapshot followed by the file-sink content) and either
 * shares it or saves it to the public Downloads folder.
 */
final class DashLogSharing {

    /**
     * Owning plugin; its getContext() supplies the cache and files folders, the content resolver
     * and the context that starts activities.
     */
    private final Plugin plugin;

    DashLogSharing(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Resolves {shared:true} as soon as the chooser has been started, so the result does not say
     * whether the rider picked a target or actually sent the file.
     */
    void share(PluginCall call) {
        try {
            Context ctx = plugin.getContext();
            File shared = buildCopy(ctx);
            if (shared == null) {
                JSObject result = new JSObject();
                result.put("shared", false);
                result.put("reason", "no_log");
                call.resolve(result);
                return;
            }
            // The authority is the package name plus ".fileprovider", so it has to match a
            // FileProvider whose path configuration covers the cache subfolder, or getUriForFile
            // throws and the call rejects share_failed.
            Uri uri = FileProvider.getUriForFile(
                    ctx,
                    ctx.getPackageName() + ".fileprovider",
                    shared
            );
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_SUBJECT, "Log do SK Rider para o desenvolvedor");
            // Attaching the URI as ClipData as well as EXTRA_STREAM lets the read-permission flag
            // apply to it when the chooser forwards the intent; the label is only a display name.
            send.setClipData(ClipData.newRawUri("sk-rider-painel.log", uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "Enviar log para o desenvolvedor");
            // The read grant is set on both the inner send intent and the chooser; NEW_TASK allows
            // the chooser to start from a context that is not an Activity.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(chooser);
            JSObject result = new JSObject();
            result.put("shared", true);
            call.resolve(result);
        } catch (Exception e) {
            // Any failure ends here, for example a FileProvider that is not configured or no
            // activity able to show the chooser, with the exception message appended.
            call.reject("Não foi possível compartilhar o log: " + e.getMessage(), "share_failed");
        }
    }

    /**
     * Write a fresh header + the current file-sink content into a throwaway copy,
     * after clearing old copies. Null when there is no log to collect.
     */
    private static File buildCopy(Context ctx) throws IOException {
        // The copy sits in a private cache subfolder under a fixed name, so each request writes
        // over the previous copy rather than adding a new file.
        File dir = new File(ctx.getCacheDir(), "dash-log");
        DashLogFile.deleteOld(dir);
        File shared = new File(dir, "sk-rider-painel.log");
        // The header fields are computed again on every call, so the snapshot describes the moment
        // of sending; collect reads from the app's files folder.
        if (!DashLogFile.collect(
                ctx.getFilesDir(),
                shared,
                DashLogFile.header(logHeaderFields(ctx))
        )) {
            return null;
        }
        return shared;
    }

    /**
     * Copy the same log to the public Downloads folder via MediaStore. Resolves
     * {shared: true} on success, {shared: false, reason: "no_log"} when there is
     * no log yet (mirror of share()).
     */
    void saveToDownloads(PluginCall call) {
        try {
            Context ctx = plugin.getContext();
            File shared = buildCopy(ctx);
            if (shared == null) {
                JSObject result = new JSObject();
                result.put("shared", false);
                result.put("reason", "no_log");
                call.resolve(result);
                return;
            }
            // Minute-level timestamp formatted with Locale.US so the digits are always ASCII, e.g.
            // 14:05 gives sk-rider-painel-yyyyMMdd-1405.log.
            String name = "sk-rider-painel-"
                    + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US)
                            .format(new Date())
                    + ".log";
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            // IS_PENDING=1 hides the new Downloads entry from other apps while bytes are still
            // being written; it is set back to 0 only after the copy finishes.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            ContentResolver resolver = ctx.getContentResolver();
            Uri uri = resolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    values
            );
            // insert returns null when the provider refuses the row; turning that into an
            // IOException sends it to the save_failed rejection.
            if (uri == null) throw new IOException("MediaStore insert failed");
            try (
                    OutputStream out = resolver.openOutputStream(uri);
                    FileInputStream in = new FileInputStream(shared)
            ) {
                // openOutputStream may return null; throwing inside the try means the catch below
                // still deletes the pending row.
                if (out == null) throw new IOException("no output stream");
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read reports end of file with -1.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException copyFailed) {
                resolver.delete(uri, null, null); // no half-written pending file
                throw copyFailed;
            }
            // values is reused, so clear() removes the display name and MIME type, and the update
            // that follows changes only IS_PENDING, which publishes the file.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            JSObject result = new JSObject();
            result.put("shared", true);
            call.resolve(result);
        } catch (Exception e) {
            // Covers failures from buildCopy, insert, the copy and the update; the message text
            // comes from the exception.
            call.reject("Não foi possível salvar o log: " + e.getMessage(), "save_failed");
        }
    }

    /**
     * Snapshot of the rig for the log header. Each group is guarded so one failing
     * getter only blanks its own field.
     */
    private static Map<String, String> logHeaderFields(Context ctx) {
        // LinkedHashMap keeps insertion order, so the header lists the fields in the order they
        // are put here.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("app", "2.0.0 (7, release)");
        // Platform values come straight from android.os.Build; they and the Android Auto line sit
        // outside the guarded groups, and a null version is written as "not installed".
        fields.put("android", Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
        fields.put("phone", Build.MANUFACTURER + " " + Build.MODEL);
        String auto = DashIntents.androidAutoVersion(ctx);
        fields.put("android auto", auto != null ? auto : "not installed");
        try {
            // current() covers a connected session. When it is null, the loop picks the seen bike
            // with the largest getLastSeen, e.g. bikes last seen at 100 and 250 give the 250 one.
            // origin records which path produced the value.
            SeenBike bike = BikeIdentity.current();
            String origin = "current session";
            if (bike == null) {
                // Between sessions: show which bike was used last rather than a blank.
                for (SeenBike seen : BikeIdentity.seenBikes(ctx)) {
                    // The bike == null test takes the first entry as the starting maximum; on a
                    // tie the earlier entry in seenBikes order stays.
                    if (bike == null || seen.getLastSeen() > bike.getLastSeen()) bike = seen;
                }
                origin = "last seen";
            }
            fields.put(
                    "dash",
                    bike == null
                            ? "never connected"
                            : bike.getHuName() + " " + bike.getWidth() + "x" + bike.getHeight() + " (" + origin + ")"
            );
        } catch (Exception ignored) {
            // Null is stored instead of leaving the key out, so the key keeps its place in the map
            // when the getter throws.
            fields.put("dash", null);
        }
        try {
            // A null anywhere along getSpec().getDescription(), or a getter that throws, lands in
            // the catch and blanks this field.
            DashDescription desc = ActiveDash.INSTANCE.getSpec().getDescription();
            fields.put("dash profile", desc.getId() + " / " + desc.getBrand());
        } catch (Exception ignored) {
            fields.put("dash profile", null);
        }
        try {
            // These three keys share one guard, and the catch sets only "dash layout": if a later
            // getter throws, the keys already written keep their values, and if isEnabled throws,
            // only "dash layout" is added.
            fields.put("lean on dash", String.valueOf(DashOverlay.isEnabled(ctx)));
            fields.put("dash layout", DashOverlay.layout(ctx).getId());
            fields.put(
                    "rail card",
                    RailCard.settingsLine(
                            DashOverlay.isRailCardEnabled(ctx),
                            DashOverlay.railCardItems(ctx)
                    )
            );
        } catch (Exception ignored) {
            fields.put("dash layout", null);
        }
        try {
            fields.put("lean source", LeanPrefs.source(ctx).getId());
        } catch (Exception ignored) {
            fields.put("lean source", null);
        }
        try {
            // If mode succeeds but blockAutoplay throws, the catch overwrites the mode already
            // stored with null, and no "autoplay guard" key is added.
            fields.put("handlebar mode", HandlebarPrefs.mode(ctx).getId());
            fields.put("autoplay guard", String.valueOf(HandlebarPrefs.blockAutoplay(ctx)));
        } catch (Exception ignored) {
            fields.put("handlebar mode", null);
        }
        // Z adds the numeric zone offset, e.g. -0300; the field is put last, so it reflects when
        // the header was put together.
        fields.put(
                "generated",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US)
                        .format(new Date())
        );
        return fields;
    }
}
