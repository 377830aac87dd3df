package api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

import parcel.ParcelReader;

/**
 * Creates {@link Scope} instances from a parcel.
 */
public final class ScopeCreator implements Parcelable.Creator {

    /**
     * @param parcel the parcel to read from
     * @return scope based on the version code and scope uri.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String scopeUri = null;
        int versionCode = 0;
        // The returned value is the end bound of the object's data, and fields are read until the
        // parcel reaches it.
        int start = ParcelReader.validateHeader(parcel);
        while(parcel.dataPosition() < start) {
            int value = parcel.readInt();
            // The low 16 bits of each header give the field id: 1 is the version code, 2 the scope
            // URI, and any other id is skipped. Missing fields keep 0 and null.
            int property = 0xffff & value;
            if (property != 1) {
                if (property != 2) {
                    ParcelReader.skipField(parcel, value);
                } else {
                    scopeUri = ParcelReader.readString(parcel, value);
                }
            } else {
                versionCode = ParcelReader.readInt(parcel, value);
            }
        }
        ParcelReader.checkEnd(parcel, start);
        return new Scope(scopeUri);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Scope[size];
    }
}
