/*
 * Describes one slot of a rule and its candidate nodes, parcelled so it can be passed between
 * screens. The constructor reads exactly what writeToParcel writes, in the same order: the typed
 * node list, role, label, then multi as 1 or 0.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One role of a rule and the nodes that can fill it.
 */
public class HomeNodeRuleConfiguration implements Parcelable {
    public List<HomeNode> nodes;
    public int role;
    public String label;
    /**
     * True when several nodes can be picked for the role.
     */
    public boolean multi;

    public HomeNodeRuleConfiguration(Parcel in) {
        // HomeNode.CREATOR rebuilds each node in list order. A list written as null reads back as
        // null.
        nodes = in.createTypedArrayList(HomeNode.CREATOR);
        role = in.readInt();
        label = in.readString();
        multi = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(nodes);
        dest.writeInt(role);
        dest.writeString(label);
        dest.writeInt(multi ? 1 : 0);
    }

    public static final Parcelable.Creator<HomeNodeRuleConfiguration> CREATOR = new Parcelable.Creator<HomeNodeRuleConfiguration>() {
        @Override
        public HomeNodeRuleConfiguration createFromParcel(Parcel in) {
            return new HomeNodeRuleConfiguration(in);
        }

        @Override
        public HomeNodeRuleConfiguration[] newArray(int size) {
            return new HomeNodeRuleConfiguration[size];
        }
    };
}
