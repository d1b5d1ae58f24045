package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A rule a node can take part in: either a template to create a new rule from, or an existing
 * rule of the node.
 */
public class HomeNodeRule implements Parcelable {
    public enum Type {
        template, node
    }

    public Type type;
    /**
     * Template name, used to create a rule from a template.
     */
    public String name;
    /**
     * Rule id, used for an existing rule.
     */
    public long id;
    /**
     * Role of the node in the rule.
     */
    public int role;
    public String label;
    public String roleLabel;

    public HomeNodeRule(Parcel in) {
        type = (Type) in.readSerializable();
        name = in.readString();
        id = in.readLong();
        role = in.readInt();
        label = in.readString();
        roleLabel = in.readString();
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(type);
        dest.writeString(name);
        dest.writeLong(id);
        dest.writeInt(role);
        dest.writeString(label);
        dest.writeString(roleLabel);
    }

    public static final Parcelable.Creator<HomeNodeRule> CREATOR = new Parcelable.Creator<HomeNodeRule>() {
        @Override
        public HomeNodeRule createFromParcel(Parcel in) {
            return new HomeNodeRule(in);
        }

        @Override
        public HomeNodeRule[] newArray(int size) {
            return new HomeNodeRule[size];
        }
    };
}
