package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Weekly access planning of a filter: resolution slots per day, for the seven weekdays then one
 * row per custom day range.
 */
public class ParentalFilterPlanning implements Parcelable {
    public ParentalControlConfiguration.Mode[] mapping;
    /**
     * Number of slots per day.
     */
    public int resolution;
    public List<String> cdayranges;

    public ParentalFilterPlanning(Parcel in) {
        mapping = (ParentalControlConfiguration.Mode[]) in.readSerializable();
        resolution = in.readInt();
        // A fresh list is created here because readStringList fills an existing list.
        cdayranges = new ArrayList<String>();
        in.readStringList(cdayranges);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mapping);
        dest.writeInt(resolution);
        dest.writeStringList(cdayranges);
    }

    public static final Parcelable.Creator<ParentalFilterPlanning> CREATOR = new Parcelable.Creator<ParentalFilterPlanning>() {
        @Override
        public ParentalFilterPlanning createFromParcel(Parcel in) {
            return new ParentalFilterPlanning(in);
        }

        @Override
        public ParentalFilterPlanning[] newArray(int size) {
            return new ParentalFilterPlanning[size];
        }
    };
}
