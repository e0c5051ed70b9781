/*
 * Exercises the "System" plugin through the web layer, with APK signatures shadowed. One test
 * checks that a colour string sets the status bar and that a bad or missing colour is refused. The
 * update tests serve a file over HTTPS, download it, and call installApk with a hash: a wrong
 * hash, a missing file or a signer that differs from the app's is refused, and the refusals
 * checked here delete the cached copy. When the signer matches, the installer is opened on a
 * content URI.
 */
package br.com.albeto.app.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.console.SignedApks;
import stubs.console.WebLayer;
import stubs.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignedApks.class)
public class SystemPluginTest {
    @Test
    public void barsColourTheWindowAndRejectAnUnparseableColour() {
        WebLayer web = WebLayer.start();
        assertTrue(web.call("System", "bars", "{\"color\":\"#102030\",\"dark\":true}").resolved);
        assertEquals(Color.parseColor("#102030"), web.activity.getWindow().getStatusBarColor());
        // A colour that cannot be parsed and a missing colour both give invalid_parameter.
        assertEquals("invalid_parameter", web.call("System", "bars", "{\"color\":\"blue-ish\"}").code);
        assertEquals("invalid_parameter", web.call("System", "bars", "{}").code);
    }

    @Test
    public void downloadsOverHttpsChecksTheHashAndSignerBeforeInstalling() throws Exception {
        File apk = File.createTempFile("app", ".apk");
        byte[] bytes = "not really an apk".getBytes("UTF-8");
        Files.write(apk.toPath(), bytes);
        try (UpdateServer server = UpdateServer.start(apk, 0)) {
            server.trustInThisJvm();
            WebLayer web = WebLayer.start();
            // The same server reached over plain http is refused as host_mismatch.
            assertEquals("host_mismatch", web.call("System", "downloadApk",
                    "{\"url\":\"" + server.url().replace("https:", "http:") + "\"}").code);
            assertEquals("download_failed", web.call("System", "downloadApk",
                    "{\"url\":\"" + server.url() + ".missing\"}").code);

            WebLayer.Answer download = web.call("System", "downloadApk", "{\"url\":\"" + server.url() + "\"}");
            String sha256 = download.data.getString("sha256");
            StringBuilder expected = new StringBuilder();
            // The expected hash is lower-case hex, two digits per byte, of the bytes actually
            // served.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) expected.append(String.format("%02x", b));
            assertEquals(expected.toString(), sha256);
            File cached = new File(web.activity.getCacheDir(), "update/AlbeTo.apk");
            assertTrue(cached.exists());

            assertEquals("sha256_mismatch", web.call("System", "installApk", "{\"sha256\":\"00\"}").code);
            // A hash mismatch deletes the cached file, so each later install step needs a fresh
            // download.
            assertFalse(cached.exists());
            // The hash is right, but the file was just deleted, so the install has nothing to
            // open.
            assertEquals("install_unavailable", web.call("System", "installApk", "{\"sha256\":\"" + sha256 + "\"}").code);

            // The bytes match, but a file that is no package signed by this app is refused and dropped.
            web.call("System", "downloadApk", "{\"url\":\"" + server.url() + "\"}");
            // The upper-cased hash still matches, so the refusal comes from the signer check,
            // which also drops the file.
            assertEquals("cert_mismatch", web.call("System", "installApk", "{\"sha256\":\"" + sha256.toUpperCase() + "\"}").code);
            assertFalse(cached.exists());

            web.call("System", "downloadApk", "{\"url\":\"" + server.url() + "\"}");
            assertTrue(web.call("System", "discardApk", "{}").resolved);
            assertFalse(cached.exists());
        }
    }

    @Test
    public void anUpdateSignedLikeTheAppOpensTheInstaller() throws Exception {
        File apk = new File(getClass().getResource("update-signed.apk").toURI());
        try (UpdateServer server = UpdateServer.start(apk, 0)) {
            server.trustInThisJvm();
            WebLayer web = WebLayer.start();
            // Gives the app the fixture's signer, so installApk's signer check matches and the
            // installer opens.
            SignedApks.installAppFrom(web.activity, apk);
            String sha256 = web.call("System", "downloadApk", "{\"url\":\"" + server.url() + "\"}").data.getString("sha256");
            assertTrue(web.call("System", "installApk", "{\"sha256\":\"" + sha256 + "\"}").resolved);
            Intent installer = web.startedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            // The installer gets a content URI from the app's file provider, not a file path.
            assertEquals("content://br.com.albeto.app.fileprovider/update/AlbeTo.apk", installer.getDataString());
            assertEquals("application/vnd.android.package-archive", installer.getType());
        }
    }
}
