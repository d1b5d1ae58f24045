/*
 * Describes one entry of a box file listing, which the app can carry between screens as a Parcel.
 * The is* helpers look only at mimetype, so an entry with a null mimetype, such as one sent
 * without it, is never an image, video, audio file or archive, whatever its type or name.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file or folder on the box. path is the Base64 (NO_WRAP) encoding of the absolute path, and
 * modification is in seconds. The Parcel constructor and writeToParcel keep the same field order.
 */
public class EvlevelFile implements Parcelable {
    public enum Type {
        dir, file
    }

    public String name;
    public String path;
    public String mimetype;
    public Type type;
    public long modification;
    public long size;
    public int filecount;
    public int foldercount;

    /**
     * Leaves every field at its default (null, 0), so callers must set the fields themselves.
     */
    public EvlevelFile() {
    }

    public EvlevelFile(Parcel in) {
        name = in.readString();
        path = in.readString();
        mimetype = in.readString();
        // type is stored as a Serializable enum, so a null type is written and read back as null.
        type = (Type) in.readSerializable();
        modification = in.readLong();
        size = in.readLong();
        filecount = in.readInt();
        foldercount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(mimetype);
        dest.writeSerializable(type);
        dest.writeLong(modification);
        dest.writeLong(size);
        dest.writeInt(filecount);
        dest.writeInt(foldercount);
    }

    public boolean isImage() {
        // Only the prefix is checked: "image/png" matches, but "application/image" or "Image/png"
        // does not.
        return mimetype != null && mimetype.startsWith("image/");
    }

    public boolean isVideo() {
        return mimetype != null && mimetype.startsWith("video/");
    }

    public boolean isAudio() {
        return mimetype != null && mimetype.startsWith("audio/");
    }

    public boolean isArchive() {
        if (mimetype == null) {
            return false;
        }

        // This is an exact, case-sensitive match against a fixed list: "application/zip" is an
        // archive, while "Application/Zip" or "application/java-archive" is not.
        switch (mimetype) {
            case "application/zip":
            case "application/x-rar":
            case "application/x-rar-compressed":
            case "application/x-7z-compressed":
            case "application/x-tar":
            case "application/gzip":
            case "application/x-gzip":
            case "application/x-bzip2":
            case "application/x-xz":
            case "application/x-iso9660-image":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns name; list adapters show it as the row text.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform looks up this static field by its name to rebuild EvlevelFile instances from a
     * Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        public EvlevelFile createFromParcel(Parcel in) {
            return new EvlevelFile(in);
        }

        public EvlevelFile[] newArray(int size) {
            return new EvlevelFile[size];
        }
    };
}
