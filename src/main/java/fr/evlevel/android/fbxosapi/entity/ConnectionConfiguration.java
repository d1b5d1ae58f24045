/*
 * Holds connection settings in both directions: the base class, with boxed fields, is what is
 * sent, and Result adds the fields read back from the box. Result is Parcelable so it can pass
 * between Android components, writing its fields in a fixed order that its Parcel constructor
 * reads back. Its Gson adapter, attached through @JsonAdapter, wraps the default reflective
 * adapter and after each read turns a missing adblock into false while setting adblockNotSet.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Connection settings as sent to the box. Boxed types, so that a value left null is not sent.
 */
public class ConnectionConfiguration {
    public Boolean ping;
    public Boolean wol;
    public Boolean adblock;
    public Boolean remoteAccess;
    public Integer remoteAccessPort;
    public Integer httpsPort;

    /**
     * Connection settings as read from the box.
     */
    @JsonAdapter(Result.AdapterFactory.class)
    public static class Result extends ConnectionConfiguration implements Parcelable {
        public String apiDomain;
        public boolean httpsAvailable;
        public boolean isSecurePass;
        public int remoteAccessMinPort;
        public int remoteAccessMaxPort;
        /**
         * Not a box field: true when the reply had no adblock value. adblock then reads false.
         */
        public transient boolean adblockNotSet;

        public Result(Parcel in) {
            // readValue keeps a boxed field's null distinct from false or 0, as writeValue records
            // null as such.
            ping = (Boolean) in.readValue(Boolean.class.getClassLoader());
            wol = (Boolean) in.readValue(Boolean.class.getClassLoader());
            adblock = (Boolean) in.readValue(Boolean.class.getClassLoader());
            remoteAccess = (Boolean) in.readValue(Boolean.class.getClassLoader());
            remoteAccessPort = (Integer) in.readValue(Integer.class.getClassLoader());
            httpsPort = (Integer) in.readValue(Integer.class.getClassLoader());
            apiDomain = in.readString();
            // Booleans travel as ints, 1 for true and 0 for false.
            httpsAvailable = in.readInt() == 1;
            isSecurePass = in.readInt() == 1;
            remoteAccessMinPort = in.readInt();
            remoteAccessMaxPort = in.readInt();
            // adblockNotSet is transient, so Gson skips it, but the parcel still carries it.
            adblockNotSet = in.readInt() == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the Parcel constructor field for field.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(ping);
            dest.writeValue(wol);
            dest.writeValue(adblock);
            dest.writeValue(remoteAccess);
            dest.writeValue(remoteAccessPort);
            dest.writeValue(httpsPort);
            dest.writeString(apiDomain);
            dest.writeInt(httpsAvailable ? 1 : 0);
            dest.writeInt(isSecurePass ? 1 : 0);
            dest.writeInt(remoteAccessMinPort);
            dest.writeInt(remoteAccessMaxPort);
            dest.writeInt(adblockNotSet ? 1 : 0);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild a Result from a parcel.
         */
        public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
            @Override
            public Result createFromParcel(Parcel in) {
                return new Result(in);
            }

            @Override
            public Result[] newArray(int size) {
                return new Result[size];
            }
        };

        /**
         * Parses as usual, then sets adblockNotSet when the reply had no adblock value.
         */
        static class AdapterFactory implements TypeAdapterFactory {
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                // The adapter Gson would use without this factory, so read does not call back into
                // itself.
                final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
                return new TypeAdapter<T>() {
                    @Override
                    public void write(JsonWriter out, T value) throws IOException {
                        // Written unchanged; adblockNotSet, being transient, is not written.
                        delegate.write(out, value);
                    }

                    @Override
                    public T read(JsonReader in) throws IOException {
                        T value = delegate.read(in);
                        Result result = (Result) value;
                        // Example: {"ping":true} yields adblock false and adblockNotSet true,
                        // while {"adblock":false} leaves adblockNotSet false; a JSON null reply
                        // gives a null result, which is skipped.
                        if (result != null && result.adblock == null) {
                            result.adblockNotSet = true;
                            result.adblock = false;
                        }
                        return value;
                    }
                };
            }
        }
    }
}
