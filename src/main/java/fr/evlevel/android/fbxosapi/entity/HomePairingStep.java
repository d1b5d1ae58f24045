/*
 * Carries a pairing step to the wizard screen in a Parcel, with Field nested inside it and
 * SelectItem inside each Field. Each level has its own Parcelable code. Each level writes its
 * members in a fixed order, and its Parcel constructor reads them back in that same order. The
 * field and item lists are rebuilt through the nested CREATOR fields, so a member added at any
 * level needs matching changes to both methods of that level.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One step of a device pairing wizard: an optional picture and the fields to show, in order.
 */
public class HomePairingStep implements Parcelable {
    public List<Field> fields;
    public String iconUrl;

    public HomePairingStep(Parcel in) {
        // Field.CREATOR rebuilds the entries in the order they were written, so the order in which
        // fields are shown is kept. A null list stays null.
        fields = in.createTypedArrayList(Field.CREATOR);
        iconUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(fields);
        dest.writeString(iconUrl);
    }

    public static final Parcelable.Creator<HomePairingStep> CREATOR = new Parcelable.Creator<HomePairingStep>() {
        @Override
        public HomePairingStep createFromParcel(Parcel in) {
            return new HomePairingStep(in);
        }

        @Override
        public HomePairingStep[] newArray(int size) {
            return new HomePairingStep[size];
        }
    };

    public static class Field implements Parcelable {
        public enum Widget {
            label, button, progress, input, checkbox, select, qrcode, display_qrcode,
            bar_button_left, bar_button_right
        }

        public Widget widget;
        /**
         * Label, button text, input hint, progress value or QR code content, by widget.
         */
        public String text;
        /**
         * Choices of a select field.
         */
        public List<SelectItem> items;

        public Field(Parcel in) {
            // The widget enum is parcelled as a Serializable, so a null widget reads back as null.
            widget = (Widget) in.readSerializable();
            text = in.readString();
            // A null items list, as a field that is not a select may have, is written as a null
            // marker and read back as null, not as an empty list.
            items = in.createTypedArrayList(SelectItem.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(widget);
            dest.writeString(text);
            dest.writeTypedList(items);
        }

        public static final Parcelable.Creator<Field> CREATOR = new Parcelable.Creator<Field>() {
            @Override
            public Field createFromParcel(Parcel in) {
                return new Field(in);
            }

            @Override
            public Field[] newArray(int size) {
                return new Field[size];
            }
        };

        public static class SelectItem implements Parcelable {
            public String label;
            /**
             * Sent back as the answer of the field; null for an item that cannot be picked.
             */
            public String id;

            /**
             * Lets code build an item directly and set label and id itself, which Field, built
             * only from a Parcel, does not allow.
             */
            public SelectItem() {
            }

            public SelectItem(Parcel in) {
                label = in.readString();
                id = in.readString();
            }

            @Override
            public String toString() {
                // Returns label, which a list adapter that relies on toString would show for the
                // item. It may be null.
                return label;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(label);
                dest.writeString(id);
            }

            public static final Parcelable.Creator<SelectItem> CREATOR = new Parcelable.Creator<SelectItem>() {
                @Override
                public SelectItem createFromParcel(Parcel in) {
                    return new SelectItem(in);
                }

                @Override
                public SelectItem[] newArray(int size) {
                    return new SelectItem[size];
                }
            };
        }
    }
}
