/*
 * Describes a form field used when creating a rule, together with its select choices, parcelled in
 * the order text, widget, items, which the Parcel constructor mirrors. Its nested SelectItem is a
 * separate type from HomePairingStep.Field.SelectItem and uses the same label-then-id layout. It
 * has no no-arg constructor and no toString, so in this code it is built only from a Parcel, and a
 * list shows its default object text.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A field to fill in when creating a rule from a template.
 */
public class HomeRuleConfigurationField implements Parcelable {
    public enum Widget {
        select, input, checkbox, button
    }

    public String text;
    public Widget widget;
    /**
     * Choices of a select field.
     */
    public List<SelectItem> items;

    public HomeRuleConfigurationField(Parcel in) {
        text = in.readString();
        // Unlike HomePairingStep.Field, text comes before widget here. Reading widget first would
        // misread the whole parcel.
        widget = (Widget) in.readSerializable();
        // SelectItem.CREATOR rebuilds each choice in order, and a null list stays null.
        items = in.createTypedArrayList(SelectItem.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeSerializable(widget);
        dest.writeTypedList(items);
    }

    public static final Parcelable.Creator<HomeRuleConfigurationField> CREATOR = new Parcelable.Creator<HomeRuleConfigurationField>() {
        @Override
        public HomeRuleConfigurationField createFromParcel(Parcel in) {
            return new HomeRuleConfigurationField(in);
        }

        @Override
        public HomeRuleConfigurationField[] newArray(int size) {
            return new HomeRuleConfigurationField[size];
        }
    };

    public static class SelectItem implements Parcelable {
        public String label;
        /**
         * Sent back as the answer of the field.
         */
        public String id;

        /**
         * Must read label then id, matching writeToParcel, or the two strings swap.
         */
        public SelectItem(Parcel in) {
            label = in.readString();
            id = in.readString();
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
