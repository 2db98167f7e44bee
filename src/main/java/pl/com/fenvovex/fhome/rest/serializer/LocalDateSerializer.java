/*
 * Converts Joda LocalDate values to and from JSON strings in the yyyy-MM-dd form for Gson. An
 * empty string reads back as null, and a null date is written as an empty string, so a missing
 * date survives a round trip.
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

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LocalDateSerializer implements JsonDeserializer<LocalDate>, JsonSerializer<LocalDate> {

    /**
     * Built once and reused for every parse and print.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");

    @Override
    public LocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        String value = json.getAsString();
        LocalDate localDate = null;
        // Text that does not match the pattern makes parseLocalDate throw IllegalArgumentException
        // instead of returning null.
        if(!TextUtils.isEmpty(value)) {
            localDate = DATE_FORMAT.parseLocalDate(value);
        }
        return localDate;
    }

    @Override
    public JsonElement serialize(LocalDate src, Type typeOfSrc, JsonSerializationContext context) {

        // A null date becomes an empty JSON string, not JSON null.
        String str = "";
        if(src != null) {
            str = DATE_FORMAT.print(src);
        }
        return new JsonPrimitive(str);
    }
}
