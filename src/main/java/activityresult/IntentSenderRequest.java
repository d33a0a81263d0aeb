/*
 * Parcelable request to launch an IntentSender, with an optional fill-in Intent plus a flag mask
 * and flag values. writeToParcel writes the sender, the fill-in intent, the mask and then the
 * values, in that order, and the parcel reader must read them back in the same order.
 */
package activityresult;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import util.NullCheck;

public final class IntentSenderRequest implements Parcelable {
    public static final Parcelable.Creator<IntentSenderRequest> CREATOR = new androidx.fragment.app.b_2(9);
    public final Intent fillInIntent;
    /**
     * flagsMask selects which intent flags to change and flagsValues gives their new settings, as
     * the platform's startIntentSender takes them.
     */
    public final int flagsMask;
    public final int flagsValues;
    public final IntentSender intentSender;

    public IntentSenderRequest(IntentSender intentSender, Intent intent, int flagsMask, int flagsValues) {
        this.intentSender = intentSender;
        this.fillInIntent = intent;
        this.flagsMask = flagsMask;
        this.flagsValues = flagsValues;
    }

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        NullCheck.checkNotNull("dest", parcel);
        parcel.writeParcelable(this.intentSender, flags);
        parcel.writeParcelable(this.fillInIntent, flags);
        parcel.writeInt(this.flagsMask);
        parcel.writeInt(this.flagsValues);
    }
}
