// Stand-in for androidx.activity's ActivityResultContracts (an AAR): the two contracts the app
// launches, the system photo picker and an IntentSender started for a result.
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.PickVisualMediaRequest;

public final class ActivityResultContracts {
    private ActivityResultContracts() {}

    /** Picks one image or video; the result is its content Uri, or null when nothing was chosen. */
    public static class PickVisualMedia extends ActivityResultContract<PickVisualMediaRequest, Uri> {
        /** What the picker offers, as a MIME type. */
        public interface VisualMediaType {
            String mimeType();
        }

        public static final class ImageOnly implements VisualMediaType {
            public static final ImageOnly INSTANCE = new ImageOnly();

            private ImageOnly() {}

            @Override
            public String mimeType() {
                return "image/*";
            }
        }

        public static final class ImageAndVideo implements VisualMediaType {
            public static final ImageAndVideo INSTANCE = new ImageAndVideo();

            private ImageAndVideo() {}

            @Override
            public String mimeType() {
                return "*/*";
            }
        }

        @Override
        public Intent createIntent(Context context, PickVisualMediaRequest input) {
            // The system photo picker from API 33; the document picker before it.
            Intent intent = Build.VERSION.SDK_INT >= 33
                    ? new Intent(MediaStore.ACTION_PICK_IMAGES)
                    : new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
            return intent.setType(input.getMediaType().mimeType());
        }

        @Override
        public Uri parseResult(int resultCode, Intent intent) {
            if (resultCode != Activity.RESULT_OK || intent == null) return null;
            if (intent.getData() != null) return intent.getData();
            return intent.getClipData() != null && intent.getClipData().getItemCount() > 0
                    ? intent.getClipData().getItemAt(0).getUri() : null;
        }
    }

    /**
     * Starts an IntentSender for a result. The intent it makes is a request the activity's launcher
     * turns into {@code startIntentSenderForResult} (see ComponentActivity).
     */
    public static final class StartIntentSenderForResult extends ActivityResultContract<IntentSenderRequest, ActivityResult> {
        public static final String ACTION_INTENT_SENDER_REQUEST =
                "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST";
        public static final String EXTRA_INTENT_SENDER_REQUEST =
                "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST";
        public static final String EXTRA_FILL_IN = EXTRA_INTENT_SENDER_REQUEST + ".FILL_IN";
        public static final String EXTRA_FLAGS_MASK = EXTRA_INTENT_SENDER_REQUEST + ".FLAGS_MASK";
        public static final String EXTRA_FLAGS_VALUES = EXTRA_INTENT_SENDER_REQUEST + ".FLAGS_VALUES";

        @Override
        public Intent createIntent(Context context, IntentSenderRequest input) {
            return new Intent(ACTION_INTENT_SENDER_REQUEST)
                    .putExtra(EXTRA_INTENT_SENDER_REQUEST, input.getIntentSender())
                    .putExtra(EXTRA_FILL_IN, input.getFillInIntent())
                    .putExtra(EXTRA_FLAGS_MASK, input.getFlagsMask())
                    .putExtra(EXTRA_FLAGS_VALUES, input.getFlagsValues());
        }

        @Override
        public ActivityResult parseResult(int resultCode, Intent intent) {
            return new ActivityResult(resultCode, intent);
        }
    }
}
