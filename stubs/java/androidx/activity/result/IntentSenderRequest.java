// Stand-in for androidx.activity's IntentSenderRequest (an AAR): an IntentSender to start for a
// result, with its fill-in intent and flags.
package androidx.activity.result;

import android.content.Intent;
import android.content.IntentSender;

/**
 * Not Parcelable here, unlike androidx.activity's IntentSenderRequest.
 */
public final class IntentSenderRequest {
    private final IntentSender intentSender;
    private final Intent fillInIntent;
    private final int flagsMask;
    private final int flagsValues;

    IntentSenderRequest(IntentSender intentSender, Intent fillInIntent, int flagsMask, int flagsValues) {
        this.intentSender = intentSender;
        this.fillInIntent = fillInIntent;
        this.flagsMask = flagsMask;
        this.flagsValues = flagsValues;
    }

    public IntentSender getIntentSender() {
        return intentSender;
    }

    public Intent getFillInIntent() {
        return fillInIntent;
    }

    public int getFlagsMask() {
        return flagsMask;
    }

    public int getFlagsValues() {
        return flagsValues;
    }

    public static final class Builder {
        private final IntentSender intentSender;
        private Intent fillInIntent;
        private int flagsMask;
        private int flagsValues;

        /**
         * Only the IntentSender constructor; androidx.activity's Builder also takes a
         * PendingIntent.
         */
        public Builder(IntentSender intentSender) {
            this.intentSender = intentSender;
        }

        public Builder setFillInIntent(Intent fillInIntent) {
            this.fillInIntent = fillInIntent;
            return this;
        }

        public Builder setFlags(int values, int mask) {
            this.flagsValues = values;
            this.flagsMask = mask;
            return this;
        }

        public IntentSenderRequest build() {
            return new IntentSenderRequest(intentSender, fillInIntent, flagsMask, flagsValues);
        }
    }
}
