package br.com.albeto.app.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Window;

import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@CapacitorPlugin(name = "System")
public class SystemPlugin extends Plugin {

  private static final String TAG = "AlbeToUpdate";

  /** Largest update accepted, 200 MiB. */
  private static final long MAX_BYTES = 200L * 1024 * 1024;
  /**
   * Read and hash chunk size, in bytes.
   */
  private static final int BUFFER = 8192;
  private static final int MAX_REDIRECTS = 5;
  private static final String APK_NAME = "AlbeTo.apk";

  @PluginMethod
  public void bars(PluginCall call) {
    Activity activity = getActivity();
    String raw = call.getString("color");
    boolean dark = call.getBoolean("dark", false);
    if (activity == null || raw == null) {
      call.reject("cor ausente ou app sem tela", "invalid_parameter");
      return;
    }
    int color;
    try {
      color = Color.parseColor(raw.trim());
    } catch (IllegalArgumentException invalid) {
      // An unparseable color is rejected and the bars are left as they are.
      call.reject("cor inválida: " + raw, "invalid_parameter");
      return;
    }
    // Window and inset changes must run on the UI thread. The call resolves only after they are
    // applied.
    activity.runOnUiThread(() -> {
      Window window = activity.getWindow();
      window.getDecorView().setBackgroundColor(color);
      window.setStatusBarColor(color);
      window.setNavigationBarColor(color);
      // Dark bars get light icons, light bars get dark icons.
      WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
      controller.setAppearanceLightStatusBars(!dark);
      controller.setAppearanceLightNavigationBars(!dark);
      call.resolve();
    });
  }

  @PluginMethod
  public void downloadApk(PluginCall call) {
    String url = call.getString("url");
    // Only https URLs are downloaded.
    if (url == null || !url.startsWith("https://")) {
      call.reject("apk url must be https", "host_mismatch");
      return;
    }
    // Network access on the main thread throws, so the download runs on its own thread and
    // resolves the call from there.
    new Thread(() -> runDownload(call, url)).start();
  }

  private void runDownload(PluginCall call, String startUrl) {
    // One fixed path, so a new download replaces the previous file.
    File target = apkFile();
    HttpURLConnection connection = null;
    try {
      URL url = new URL(startUrl);
      String startHost = url.getHost();
      int redirects = 0;

      while (true) {
        connection = (HttpURLConnection) url.openConnection();
        // Redirects are followed by hand below so every hop's protocol and host are checked.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
        int code = connection.getResponseCode();

        // Any 3xx counts as a redirect. One with no Location is rejected with the same message as
        // too many hops.
        if (code >= 300 && code < 400) {
          String location = connection.getHeaderField("Location");
          connection.disconnect();
          connection = null;
          // Pre-increment, so at most MAX_REDIRECTS hops are followed. The sixth is rejected.
          if (location == null || ++redirects > MAX_REDIRECTS) {
            call.reject("too many redirects", "download_failed");
            return;
          }
          // A relative Location is resolved against the current URL.
          url = new URL(url, location);
          // Every hop is compared with the starting host, not the previous one, so a chain cannot
          // drift away step by step.
          if (!"https".equals(url.getProtocol()) || !startHost.equalsIgnoreCase(url.getHost())) {
            call.reject("redirect left the host", "host_mismatch");
            return;
          }
          continue;
        }

        if (code != HttpURLConnection.HTTP_OK) {
          call.reject("http " + code, "download_failed");
          return;
        }

        // The final URL is checked again before anything is read.
        URL finalUrl = connection.getURL();
        if (!"https".equals(finalUrl.getProtocol()) || !startHost.equalsIgnoreCase(finalUrl.getHost())) {
          call.reject("host changed", "host_mismatch");
          return;
        }

        File dir = target.getParentFile();
        // The mkdirs result is ignored. A missing folder surfaces as a FileOutputStream exception
        // and goes to the catch.
        if (dir != null) dir.mkdirs();

        // One pass writes the file and hashes it.
        java.security.MessageDigest digest = ApkDigest.newSha256();
        long total = 0;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(target)) {
          byte[] buffer = new byte[BUFFER];
          int read;
          while ((read = in.read(buffer)) != -1) {
            total += read;
            // The limit is checked before writing, so the chunk that crosses 200 MiB is never
            // written. The partial file is deleted, and the return still closes both streams.
            if (total > MAX_BYTES) {
              deleteApk();
              call.reject("file too large", "download_failed");
              return;
            }
            digest.update(buffer, 0, read);
            out.write(buffer, 0, read);
          }
          out.flush();
        }

        // installApk must be given this same hex value back.
        String sha256 = ApkDigest.toHex(digest.digest());
        Log.i(TAG, "download finished, bytes=" + total);

        JSObject result = new JSObject();
        result.put("sha256", sha256);
        result.put("bytes", total);
        result.put("fromUrl", finalUrl.toString());
        call.resolve(result);
        return;
      }
    } catch (Exception e) {
      // Any failure removes the partial file, and the reject carries no exception detail.
      deleteApk();
      call.reject("download failed", "download_failed");
    } finally {
      // The redirect branch sets connection to null after disconnecting, so only the live
      // connection is closed here.
      if (connection != null) connection.disconnect();
    }
  }

  /** Opens the installer only for the cached file, after its hash and signer are checked again. */
  @PluginMethod
  public void installApk(PluginCall call) {
    String expected = call.getString("sha256");
    File target = apkFile();
    if (expected == null || !target.exists()) {
      call.reject("no downloaded update", "install_unavailable");
      return;
    }
    // Hashing and reading signatures can be slow, so they run off the main thread.
    new Thread(() -> runInstall(call, expected, target)).start();
  }

  private void runInstall(PluginCall call, String expected, File target) {
    try {
      // Hashed again from the bytes actually on disk.
      String onDisk = ApkDigest.sha256(target);
      // Case-insensitive, so upper or lower hex from the caller both match.
      if (!expected.equalsIgnoreCase(onDisk)) {
        // A failed check deletes the file, so a later install needs a new download.
        deleteApk();
        call.reject("hash changed on disk", "sha256_mismatch");
        return;
      }

      if (!signedByThisApp(target)) {
        deleteApk();
        call.reject("signed by a different key", "cert_mismatch");
        return;
      }

      Activity activity = getActivity();
      Context context = getContext();
      if (activity == null) {
        call.reject("no activity", "install_unavailable");
        return;
      }

      // The authority must equal the one declared for the FileProvider, or this throws and the
      // catch rejects.
      Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", target);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, "application/vnd.android.package-archive");
      // NEW_TASK because this starts from the context, and the read grant lets the installer
      // open the FileProvider URI.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

      activity.runOnUiThread(() -> {
        try {
          context.startActivity(intent);
          Log.i(TAG, "opened the installer for a proven update");
          // Resolves once the installer is opened, not once the update is installed.
          call.resolve();
        } catch (Exception e) {
          call.reject("installer unavailable", "install_unavailable");
        }
      });
    } catch (Exception e) {
      // A check that throws, such as hashing an unreadable file, is treated as a failure.
      call.reject("install failed", "install_unavailable");
    }
  }

  @PluginMethod
  public void discardApk(PluginCall call) {
    // Resolves even when deletion fails. That case is only logged.
    deleteApk();
    call.resolve();
  }

  private File apkFile() {
    // In the cache folder that the FileProvider serves to the installer.
    return new File(new File(getContext().getCacheDir(), "update"), APK_NAME);
  }

  private void deleteApk() {
    File f = apkFile();
    if (f.exists() && !f.delete()) {
      Log.w(TAG, "could not delete the cached update");
    }
  }

  // Signature identity check, before the installer is ever handed the file.
  //
  // The hash proves the file is the one expected; this also requires the downloaded archive
  // to be signed by the same certificates as the installed app. Both sides are reduced to
  // digests of their signers in the same form and compared.

  /** @return whether the downloaded file is signed by the same certificates as this
   *  installed app. Missing signers on either side count as a mismatch. */
  private boolean signedByThisApp(File apk) {
    PackageManager pm = getContext().getPackageManager();

    Signature[] candidate = archiveSigners(pm, apk.getAbsolutePath());
    Signature[] installed = installedSigners(pm, getContext().getPackageName());
    if (candidate == null || installed == null || candidate.length == 0 || installed.length == 0) {
      return false;
    }

    // Set equality, so both sides must have exactly the same signer certificates. Order and
    // duplicates do not matter.
    return signerDigests(candidate).equals(signerDigests(installed));
  }

  private static Signature[] archiveSigners(PackageManager pm, String path) {
    // Null when the file cannot be parsed as a package, which then counts as a mismatch.
    PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
    if (info == null || info.signingInfo == null) return null;
    return info.signingInfo.getApkContentsSigners();
  }

  private static Signature[] installedSigners(PackageManager pm, String packageName) {
    try {
      PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
      if (info.signingInfo == null) return null;
      return info.signingInfo.getApkContentsSigners();
    } catch (PackageManager.NameNotFoundException impossible) {
      // Our own package; treated as having no signers if it cannot be found.
      return null;
    }
  }

  /** A sorted set of signer digests, so the comparison does not depend on the order
   *  Android reports the signers in. */
  private static java.util.TreeSet<String> signerDigests(Signature[] signers) {
    java.util.TreeSet<String> out = new java.util.TreeSet<>();
    // One digest is reused. digest() resets it after each call, so each signer is hashed on its
    // own.
    java.security.MessageDigest md = ApkDigest.newSha256();
    for (Signature signer : signers) {
      out.add(ApkDigest.toHex(md.digest(signer.toByteArray())));
    }
    return out;
  }

}
