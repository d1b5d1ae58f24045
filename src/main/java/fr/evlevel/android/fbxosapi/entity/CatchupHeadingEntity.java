/*
 * Wraps one heading entry whose payload is either a CatchupGroup or a CatchupProgram, as chosen by
 * its type. TypeAdapter builds the entry from JSON: it reads the two ids, decodes type, then
 * decodes the "priv" object into the field that type names. getItem later returns that same field.
 */
package fr.evlevel.android.fbxosapi.entity;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public class CatchupHeadingEntity {
    public enum Type {
        group, program
    }

    public enum Order {
        name, reverse_available_start_date
    }

    public long id;
    public long headingId;
    public Type type;
    public CatchupGroup group;
    public CatchupProgram program;

    /**
     * Returns group or program according to type, or null when type is null or the matching field
     * was never filled.
     */
    public Object getItem() {
        if (type == Type.group)
            return group;
        else if (type == Type.program)
            return program;

        return null;
    }

    public static class TypeAdapter implements JsonDeserializer<CatchupHeadingEntity> {
        @Override
        public CatchupHeadingEntity deserialize(JsonElement jsonElement, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final CatchupHeadingEntity entity = new CatchupHeadingEntity();
            // A non-object element yields a blank entity, with both ids 0 and type null, rather
            // than an error.
            if (!jsonElement.isJsonObject())
                return entity;

            final JsonObject jsonObject = jsonElement.getAsJsonObject();

            entity.id = jsonObject.getAsJsonPrimitive("id").getAsLong();
            entity.headingId = jsonObject.getAsJsonPrimitive("heading_id").getAsLong();
            // Decoding through the context lets Gson match the string to a constant name, so
            // "program" becomes Type.program.
            entity.type = context.deserialize(jsonObject.get("type"), Type.class);
            // With no recognised type, "priv" is never read and both payload fields stay null.
            if (entity.type != null) {
                final JsonElement priv = jsonObject.get("priv");
                switch (entity.type) {
                    case group:
                        entity.group = context.deserialize(priv, CatchupGroup.class);
                        break;
                    case program:
                        entity.program = context.deserialize(priv, CatchupProgram.class);
                        break;
                }
            }

            return entity;
        }
    }
}
