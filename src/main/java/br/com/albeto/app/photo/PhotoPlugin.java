package br.com.albeto.app.photo;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

// The moto photo. This runs the camera permission prompt itself and opens the app's
// own full-screen viewfinder (PhotoCaptureActivity), then hands the picture back as a
// JPEG data URL. Every failure is a reject with a code, so the caller decides how to
// carry on without the photo.
@CapacitorPlugin(
    name = "Photo",
    permissions = {@Permission(alias = "camera", strings = {"android.permission.CAMERA"})})
public class PhotoPlugin extends Plugin {

  private static final String TAG = "AlbeToPhoto";

  @PluginMethod
  public void take(PluginCall call) {
    // Without the grant, ask first and continue in afterCameraPermission.
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      // The call is kept until afterCameraPermission runs, which answers it either way.
      requestPermissionForAlias("camera", call, "afterCameraPermission");
      return;
    }
    openCamera(call);
  }

  @PermissionCallback
  private void afterCameraPermission(PluginCall call) {
    if (getPermissionState("camera") == PermissionState.GRANTED) {
      openCamera(call);
      return;
    }
    // Denied: reject so the caller can go on without the photo.
    call.reject("Permita a câmera para tirar a foto da moto", "camera_permission");
  }

  private void openCamera(PluginCall call) {
    try {
      startActivityForResult(
          call, new Intent(getContext(), PhotoCaptureActivity.class), "photoTaken");
    } catch (Exception e) {
      // The capture screen could not open; treat it like any other give-up.
      Log.w(TAG, "photo screen could not open", e);
      call.reject("Câmera indisponível", "camera_unavailable");
    }
  }

  @ActivityCallback
  private void photoTaken(PluginCall call, ActivityResult result) {
    if (call == null) {
      // Released before the photo came back. Nothing left to answer.
      return;
    }
    // A missing result counts as a cancel, so the code below only sees a non-null result.
    int code = result != null ? result.getResultCode() : Activity.RESULT_CANCELED;
    if (code == Activity.RESULT_CANCELED) {
      call.reject("Foto cancelada", "cancelled");
      return;
    }
    if (code != Activity.RESULT_OK) {
      String detail = null;
      Intent data = result.getData();
      if (data != null) {
        detail = data.getStringExtra("error");
      }
      call.reject("Não deu para tirar a foto", PhotoCaptureRules.failureCode(detail));
      return;
    }
    // Reading and base64-encoding the photo is real work; do it on the bridge's thread
    // rather than this one.
    getBridge().execute(() -> deliver(call));
  }

  private void deliver(PluginCall call) {
    File file = PhotoCaptureActivity.captureFile(getContext());
    try {
      byte[] bytes = Files.readAllBytes(file.toPath());
      // Checked before encoding, so the caller never gets a data URL with no picture behind it.
      if (bytes.length == 0) {
        // An empty file would encode to a bare data URL prefix. Treat it like any other
        // failed photo.
        throw new IOException("empty photo file");
      }
      JSObject ret = new JSObject();
      // NO_WRAP keeps the base64 on one line; line breaks would split the data URL.
      ret.put("dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));
      call.resolve(ret);
    } catch (Exception | OutOfMemoryError e) {
      // OutOfMemoryError is no Exception, and a large photo can run out of room here.
      // Either way the caller is told the photo did not come through.
      Log.w(TAG, "photo could not be read back", e);
      call.reject("Não deu para tirar a foto", "capture_failed");
    } finally {
      // The capture file is only a hand-off; never leave it behind.
      if (file.exists() && !file.delete()) {
        Log.w(TAG, "capture file not deleted");
      }
    }
  }
}
