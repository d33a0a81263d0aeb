/*
 * Parcelable pair of a result code and an optional Intent. writeToParcel writes the code, then a 0
 * or 1 presence marker, then the intent only when one is present, so any reader must follow the
 * same order. toString names -1 as RESULT_OK and 0 as RESULT_CANCELED, and prints other codes as
 * numbers.
 */
package activityresult;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import util.NullCheck;

public final class ActivityResult implements Parcelable {
    public static final Parcelable.Creator<ActivityResult> CREATOR = new androidx.fragment.app.b_2(8);
    public final Intent data;
    public final int resultCode;

    public ActivityResult(Intent data, int resultCode) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public final int describeContents() {
        return 0;
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder("ActivityResult{resultCode=");
        int resultCode = this.resultCode;
        // For example, resultCode 5 with a null intent prints as ActivityResult{resultCode=5,
        // data=null}.
        return builder.append(resultCode != -1 ? resultCode != 0 ? String.valueOf(resultCode) : "RESULT_CANCELED" : "RESULT_OK").append(", data=").append(this.data).append('}').toString();
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        NullCheck.checkNotNull("dest", parcel);
        parcel.writeInt(this.resultCode);
        Intent data = this.data;
        parcel.writeInt(data == null ? 0 : 1);
        if (data != null) {
            data.writeToParcel(parcel, flags);
        }
    }
}
