/*
 * Models a storage disk and its partitions, with a custom Gson deserializer that fills it from
 * JSON with snake_case keys. After parsing, the deserializer marks the partitions of every
 * non-internal disk as ejectable and flags them busy when the disk is active.
 */
package fr.evlevel.android.fbxosapi.entity;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

public class StorageDisk {
    public long id;

    public int connector;
    public String serial;
    public State state;
    public TableType tableType;
    public Type type;
    public int idleDuration;
    public int activeDuration;
    public long totalBytes;

    public boolean idle;

    public ArrayList<DiskPartition> partitions;

    public static class Deserializer implements JsonDeserializer<StorageDisk> {
        @Override
        public StorageDisk deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // This new Gson has no adapter registered for StorageDisk, so parsing here does not
            // call this method again. Its naming policy maps keys such as total_bytes to
            // totalBytes.
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            StorageDisk disk = gson.fromJson(json, StorageDisk.class);
            if (disk.partitions != null && disk.type != Type.internal) {
                for (DiskPartition part : disk.partitions) {
                    part.ejectable = true;
                    // A partition counts as busy only when the disk is not idle and activeDuration
                    // is positive. For example, idle false with activeDuration 12 gives true,
                    // while idle true or activeDuration 0 gives false.
                    part.isDiskBusy = !disk.idle && disk.activeDuration > 0;
                }
            }
            return disk;
        }
    }

    public enum State {
        error, disabled, enabled, formatting
    }

    public enum TableType {
        msdos, gpt, superfloppy, empty
    }

    public enum Type {
        internal, usb, sata
    }
}
