/*
 * Converts the app's Color wrapper to and from a JSON string for Gson. Reading parses a hex colour
 * string into a packed int with Android's Color.parseColor. Writing emits "#" followed by that int
 * in hex.
 */
package com.tordevo.kookmetaanbiedingen.datamodel.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.tordevo.kookmetaanbiedingen.datamodel.Color;

import java.lang.reflect.Type;

public class ColorSerializer implements JsonDeserializer<Color>, JsonSerializer<Color>{
    @Override
    public Color deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        // The text is uppercased before parsing. parseColor throws IllegalArgumentException on a
        // string it cannot read, and this method does not catch it.
        return new Color(android.graphics.Color.parseColor(jsonElement.getAsString().toUpperCase()));
    }
    @Override
    public JsonElement serialize(Color color, Type type, JsonSerializationContext context) {
        // Integer.toHexString gives lowercase digits, so opaque red 0xFFFF0000 is written as
        // "#ffff0000".
        return new JsonPrimitive("#" + Integer.toHexString(color.getColor()));
    }

}
