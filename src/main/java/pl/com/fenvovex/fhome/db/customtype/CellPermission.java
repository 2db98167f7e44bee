/*
 * Gives the permission level of a cell, with a lookup that accepts both the full names and the
 * two-letter short forms.
 */
package pl.com.fenvovex.fhome.db.customtype;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum CellPermission {

    /**
     * Gson reads either "ReadOnly" or "RO" into this constant, and writes the value "ReadOnly".
     */
    @SerializedName(value = "ReadOnly", alternate = "RO")
    ReadOnly("ReadOnly"),
    @SerializedName(value = "FullControl", alternate = "FC")
    FullControl("FullControl");

    private String name;

    CellPermission(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    private static final Map<String, CellPermission> ENUM_MAP;

    static {
        // Each constant's name is mapped, plus the aliases RO and FC, so get("RO") returns
        // ReadOnly. Any name not in the map returns null.
        Map<String, CellPermission> map = new ConcurrentHashMap<>();
        for (CellPermission instance : CellPermission.values()) {
            map.put(instance.getName(), instance);
        }
        map.put("RO", ReadOnly);
        map.put("FC", FullControl);
        ENUM_MAP = Collections.unmodifiableMap(map);
    }

    public static CellPermission get (String name) {
        return ENUM_MAP.get(name);
    }

}
