/*
 * Rebuilds a list of objects from flat attributes whose keys carry an index suffix, such as name_0
 * and name_1. Each index is grouped into one JSON object and turned into T by Gson; with no _0 key
 * the result is an empty list.
 */
package pl.minebex.websocketcloudclient;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AttributesUtils {

    public static <T> List<T> toList(Map<String, JsonElement> attributes, Class<T> classOfT, Gson gson) throws IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException {
        List<String> fields = new ArrayList<>();
        for (String field:attributes.keySet()) {
            // Keys ending in _0 define the field set. For example, keys a_0, b_0, a_1 and b_1 give
            // fields a and b and produce two objects.
            if (field.endsWith("_0")) {
                fields.add(field.substring(0, field.length()-2));
            }
        }
        if (fields.size() == 0) {
            return Collections.emptyList();
        }
        List<T> list = new ArrayList<>();
        int counter = 0;
        boolean next;
        do {
            JsonObject jsonObject = new JsonObject();
            for (String field:fields) {
                jsonObject.add(field, attributes.get(field+"_"+counter));
            }
            list.add(gson.fromJson(jsonObject, classOfT));
            next = false;
            // Only the first collected field decides whether another index follows. A key missing
            // for another field is added as JSON null.
            if (attributes.containsKey(fields.get(0)+"_"+(++counter))) next = true;
        } while (next);
        return list;
    }
}
