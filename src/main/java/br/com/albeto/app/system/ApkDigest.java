package br.com.albeto.app.system;

import br.com.albeto.projection.HexTextKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 of the downloaded update, in the lower-case hex that installApk is handed back. */
final class ApkDigest {

  private static final int BUFFER = 8192;

  private ApkDigest() {}

  /** Every Java platform must offer SHA-256, so its absence is not a checked case. */
  static MessageDigest newSha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  static String toHex(byte[] bytes) {
    return HexTextKt.hexText(bytes);
  }

  static String sha256(File file) throws IOException {
    MessageDigest digest = newSha256();
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[BUFFER];
      int read;
      while ((read = in.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
    }
    return toHex(digest.digest());
  }
}
