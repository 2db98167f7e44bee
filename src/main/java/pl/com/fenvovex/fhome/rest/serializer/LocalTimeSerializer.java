/*
 * Converts Joda LocalTime values to and from JSON strings in 24-hour HH:mm:ss form for Gson. An
 * empty string reads as null, and a null time is written as an empty string.
 */
package pl.com.fenvovex.fhome.rest.serializer;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LocalTimeSerializer implements JsonDeserializer<LocalTime>, JsonSerializer<LocalTime> {

    /**
     * HH is the 24-hour field, so half past two in the afternoon prints as 14:30:00, and seconds
     * are always written.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("HH:mm:ss");

    @Override
    public LocalTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        String value = json.getAsString();
        LocalTime localTime = null;
        // Input without seconds, such as 14:30, does not match the pattern, so parseLocalTime
        // throws IllegalArgumentException.
        if(!TextUtils.isEmpty(value)) {
            localTime = TIME_FORMAT.parseLocalTime(value);
        }
        return localTime;
    }

    @Override
    public JsonElement serialize(LocalTime src, Type typeOfSrc, JsonSerializationContext context) {

        // A null time is written as an empty string, which deserialize turns back into null.
        String str = "";
        if(src != null) {
            str = TIME_FORMAT.print(src);
        }
        return new JsonPrimitive(str);
    }

}
