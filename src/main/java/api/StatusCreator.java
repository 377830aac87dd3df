/*
 * Rebuilds a Status from a parcel: the header gives the end position, fields are read by id until
 * that position, and the end is checked before the Status is built from code, message and pending
 * intent.
 */
package api;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import parcel.ParcelReader;

public final class StatusCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        PendingIntent pendingIntent = null;
        String statusMessage = null;
        int statusCode = 0, versionCode = 0, start = ParcelReader.validateHeader(parcel);
        while (parcel.dataPosition() < start) {
            int value = parcel.readInt();
            // The low 16 bits of each field header are the field id; unknown ids are skipped, and
            // absent fields keep 0 or null.
            switch (0xffff & value) {
                case 1:
                    statusCode = ParcelReader.readInt(parcel, value);
                    break;
                case 2:
                    statusMessage = ParcelReader.readString(parcel, value);
                    break;
                case 3:
                    pendingIntent = ParcelReader.readParcelable(parcel, value, PendingIntent.CREATOR);
                    break;
                case 1000:
                    versionCode = ParcelReader.readInt(parcel, value);
                    break;
                default:
                    ParcelReader.skipField(parcel, value);
                    break;
            }
        }
        ParcelReader.checkEnd(parcel, start);
        return new Status(statusCode, statusMessage, pendingIntent);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed array so the parcel framework can hold Status values.
        return new Status[size];
    }
}
