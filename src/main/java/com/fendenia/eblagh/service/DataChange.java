/*
 * Kind of change a notice record carries, with a Gson adapter that writes it and reads it back as
 * its ordinal number.
 */
package com.fendenia.eblagh.service;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public enum DataChange {

    ADD, REMOVE, UPDATE;

    public static class JsonTypeAdapter implements JsonDeserializer<DataChange>,
    JsonSerializer<DataChange> {

        @Override
        public JsonElement serialize(DataChange src, Type typeOfSrc,
                                     JsonSerializationContext context) {
            // The wire value is the ordinal, so ADD is 0, REMOVE 1 and UPDATE 2; reordering the
            // constants changes the meaning of sent and stored data.
            return new JsonPrimitive(src.ordinal());
        }

        @Override
        public DataChange deserialize(JsonElement json, Type typeOfT,
                                      JsonDeserializationContext context) {
            DataChange value;
            try {
                // An out-of-range number such as 3, or a non-numeric value, is logged and yields
                // null instead of failing the whole parse.
                value = DataChange.values()[json.getAsInt()];
            } catch (Exception e) {
                e.printStackTrace();
                value = null;
            }
            return value;
        }

    }

}
