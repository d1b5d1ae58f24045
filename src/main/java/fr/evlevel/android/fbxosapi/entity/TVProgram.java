package fr.evlevel.android.fbxosapi.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * One programme of the guide. date is the start in seconds and duration is in seconds. The
 * Parcel constructor and writeToParcel keep the same field order.
 */
public class TVProgram implements Parcelable, Cloneable {
    /**
     * Cell colours, picked by category name. Programmes without a category get the first one.
     */
    private static final int[] CATEGORY_COLORS = {
            0xFF607D8B, 0xFF3F51B5, 0xFF009688, 0xFF795548, 0xFF9C27B0, 0xFF2196F3, 0xFF4CAF50,
            0xFFFF9800, 0xFFE91E63, 0xFF00BCD4, 0xFF8BC34A, 0xFFFF5722
    };

    public String id;
    public String title;
    public String subtitle;
    public String desc;
    public String picture;
    public String categoryName;
    public long date;
    public int duration;
    public int seasonNumber;
    public int episodeNumber;

    public TVProgram(Parcel in) {
        id = in.readString();
        title = in.readString();
        subtitle = in.readString();
        desc = in.readString();
        picture = in.readString();
        categoryName = in.readString();
        date = in.readLong();
        duration = in.readInt();
        seasonNumber = in.readInt();
        episodeNumber = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(desc);
        dest.writeString(picture);
        dest.writeString(categoryName);
        dest.writeLong(date);
        dest.writeInt(duration);
        dest.writeInt(seasonNumber);
        dest.writeInt(episodeNumber);
    }

    public Date getStartDate() {
        return new Date(date * 1000L);
    }

    public Date getEndDate() {
        return new Date((date + duration) * 1000L);
    }

    /**
     * The same category name always gives the same colour.
     */
    public int getCategoryColor(Context context) {
        if (categoryName == null || categoryName.isEmpty()) {
            return CATEGORY_COLORS[0];
        }

        return CATEGORY_COLORS[1 + Math.abs(categoryName.hashCode() % (CATEGORY_COLORS.length - 1))];
    }

    /**
     * A shallow copy: the copy's fields can be changed without touching this programme.
     */
    @Override
    public TVProgram clone() throws CloneNotSupportedException {
        return (TVProgram) super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        public TVProgram createFromParcel(Parcel in) {
            return new TVProgram(in);
        }

        public TVProgram[] newArray(int size) {
            return new TVProgram[size];
        }
    };

    /**
     * Programmes keyed by id, as a channel's guide block is sent.
     */
    public static class Map extends HashMap<String, TVProgram> {
        /**
         * Returns the programmes in start order.
         */
        public ArrayList<TVProgram> asSortedList() {
            ArrayList<TVProgram> list = new ArrayList<>(values());
            Collections.sort(list, new Comparator<TVProgram>() {
                @Override
                public int compare(TVProgram p1, TVProgram p2) {
                    return Long.compare(p1.date, p2.date);
                }
            });
            return list;
        }
    }
}
