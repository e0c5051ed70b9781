// The system's reading of an APK's signer, which Robolectric's package manager lacks (its archive parse
// fails as soon as signing certificates are asked for): the v1 signature (META-INF/*.SF and its block)
// checked with the JDK's own jar verification, every entry signed by the same certificates. A shadow of
// the app's package manager (getPackageArchiveInfo), and `signedby` in the console: the running app
// installed as if from an APK, with that APK's signer.
package stubs.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedApks extends ShadowApplicationPackageManager {
    /** The archive parsed as Robolectric does, its signer read here; an unsigned or altered APK fails to parse. */
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
        info.signingInfo = signingInfo(new File(path));
        return info.signingInfo == null ? null : info;
    }

    /** The running app, as if installed from APK: it keeps its package and gets the APK's signer. */
    public static void installAppFrom(Context context, File apk) {
        SigningInfo signer = signingInfo(apk);
        if (signer == null) throw new IllegalArgumentException("not a signed APK: " + apk);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signer;
    }

    /** The certificates that sign every entry, or null when one is unsigned, altered, or the file is no jar. */
    static SigningInfo signingInfo(File apk) {
        Set<Certificate> signers = null;
        try (JarFile jar = new JarFile(apk, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // The entry's digest is checked as it is read to the end; its signers are known after.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) { }
                }
                Set<Certificate> these = new LinkedHashSet<>();
                if (entry.getCodeSigners() != null) {
                    for (CodeSigner signer : entry.getCodeSigners()) these.add(signer.getSignerCertPath().getCertificates().get(0));
                }
                if (these.isEmpty() || (signers != null && !signers.equals(these))) return null;
                signers = these;
            }
            if (signers == null) return null;
            List<Signature> out = new ArrayList<>();
            for (Certificate cert : signers) out.add(new Signature(cert.getEncoded()));
            // Robolectric's SigningInfo keeps its signers in its shadow.
            SigningInfo info = new SigningInfo();
            shadowOf(info).setSignatures(out.toArray(new Signature[0]));
            return info;
        } catch (IOException | SecurityException | CertificateEncodingException notSigned) {
            return null;
        }
    }
}
