package fr.evlevel.android.fbxosapi.requestdata;

import com.google.gson.annotations.SerializedName;

/**
 * true marks the entry as unread again, false as read.
 */
public class MarkCallLogAsReadData {
    /**
     * The JSON key "new" is a Java keyword, so it is mapped onto isNew.
     */
    @SerializedName("new")
    public boolean isNew;

    public MarkCallLogAsReadData(boolean isNew) {
        this.isNew = isNew;
    }
}
