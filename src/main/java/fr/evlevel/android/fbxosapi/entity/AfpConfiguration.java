/*
 * Holds AFP file-sharing settings as plain public fields and moves them across Android Parcels.
 * writeToParcel writes the fields in a fixed order, the Parcel constructor reads them back in that
 * same order, and CREATOR gives the platform that constructor.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class AfpConfiguration implements Parcelable {
    public enum ServerType {
        powerbook, powermac, macmini, imac, macbook, macbookpro, macbookair, macpro, appletv, airport, xserve
    }

    public Boolean enabled;
    public Boolean guestAllow;
    public ServerType serverType;
    public String loginName;
    public String loginPassword;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This is a raw Creator; the platform calls createFromParcel with a Parcel positioned at the
     * data that writeToParcel produced.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public AfpConfiguration createFromParcel(Parcel parcel) {
            return new AfpConfiguration(parcel);
        }

        @Override
        public AfpConfiguration[] newArray(int size) {
            return new AfpConfiguration[size];
        }
    };

    public AfpConfiguration() {
    }

    public AfpConfiguration(Parcel parcel) {
        // Booleans travel as values, so a flag left unset reads back null.
        enabled = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        guestAllow = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        // The enum travels as a Serializable, so a null serverType comes back as null.
        serverType = (ServerType) parcel.readSerializable();
        loginName = parcel.readString();
        loginPassword = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Fields are read back purely by position, so any reordering here must also be made in the
        // Parcel constructor.
        parcel.writeValue(enabled);
        parcel.writeValue(guestAllow);
        parcel.writeSerializable(serverType);
        parcel.writeString(loginName);
        parcel.writeString(loginPassword);
    }
}
