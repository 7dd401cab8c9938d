/*
 * Rebuilds a zag from a safe-parcel stream. It reads field headers until the object's end offset.
 * Field 1 becomes a string list, field 2 becomes a string, and any other field id is skipped. It
 * then checks the end offset and constructs the object. A field that never appears stays null.
 */
package signin.callbacks;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

public final class ZagCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList list = null;
        String string = null;

        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)) {
                case 1:
                    list = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 2:
                    string = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zag(list, string);
    }

    @Override
    public final Object[] newArray(int size) {
        // Returns a typed zag array rather than an Object array.
        return new zag[size];
    }
}
