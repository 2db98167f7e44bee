/*
 * Holds one cell's last known status for one connection, both as a greenDAO row and as a Gson
 * object. Each status field carries a long JSON name and a short alternate, so Gson reads either
 * spelling and writes the long one; value has only the name V. id and connectionId have no
 * annotation, so Gson uses their field names.
 */
package pl.com.fenvovex.fhome.db.dao;

import com.google.gson.annotations.SerializedName;

/**
 * greenDAO entity for the last known status of one cell of a connection. It is also the element
 * type of the REST status lists (CellList, PanelStatus), and the web-socket CellValue is turned
 * into it by a Gson round trip, so the JSON names are the ones CellValue uses.
 */
public class CellStatus {

    /**
     * Database row id, null until CellStatusDao inserts the entity and writes the row id back.
     */
    private Long id;

    /**
     * Links the status to one connection; Gson reads it only from a key named connectionId.
     */
    private Long connectionId;

    /**
     * Example: both {"VeObjectId":"7"} and {"VOI":"7"} set veObjectId to "7"; serializing writes
     * VeObjectId.
     */
    @SerializedName(value = "VeObjectId", alternate = "VOI")
    private String veObjectId;

    @SerializedName(value = "IconIndex", alternate = "II")
    private String iconIndex;

    @SerializedName(value = "DisplayType", alternate = "DT")
    private String displayType;

    @SerializedName(value = "DisplayValue", alternate = "DV")
    private String displayValue;

    @SerializedName(value = "DisplayValueString", alternate = "DVS")
    private String displayValueString;

    /**
     * Only the key V is read into this field; neither Value nor value is.
     */
    @SerializedName("V")
    private String value;

    /**
     * No-argument constructor, which Gson uses to create instances before setting fields.
     */
    public CellStatus() {
    }

    public CellStatus(Long id, Long connectionId, String veObjectId, String iconIndex, String displayType,
            String displayValue, String displayValueString, String value) {
        this.id = id;
        this.connectionId = connectionId;
        this.veObjectId = veObjectId;
        this.iconIndex = iconIndex;
        this.displayType = displayType;
        this.displayValue = displayValue;
        this.displayValueString = displayValueString;
        this.value = value;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getConnectionId() {
        return this.connectionId;
    }

    public void setConnectionId(Long connectionId) {
        this.connectionId = connectionId;
    }

    public String getVeObjectId() {
        return this.veObjectId;
    }

    public void setVeObjectId(String veObjectId) {
        this.veObjectId = veObjectId;
    }

    public String getIconIndex() {
        return this.iconIndex;
    }

    public void setIconIndex(String iconIndex) {
        this.iconIndex = iconIndex;
    }

    public String getDisplayType() {
        return this.displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public String getDisplayValue() {
        return this.displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getDisplayValueString() {
        return this.displayValueString;
    }

    public void setDisplayValueString(String displayValueString) {
        this.displayValueString = displayValueString;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Quotes the string fields so an empty string and null print differently, e.g. value=''
        // against value='null'.
        return "CellStatus{" +
                "id=" + id +
                ", connectionId=" + connectionId +
                ", veObjectId='" + veObjectId + '\'' +
                ", iconIndex='" + iconIndex + '\'' +
                ", displayType='" + displayType + '\'' +
                ", displayValue='" + displayValue + '\'' +
                ", displayValueString='" + displayValueString + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
