/*
 * Gson data holder for the current state of one displayed element. It accepts long or short keys,
 * such as DisplayValue or DV, and stores every value as a string.
 */
package pl.minebex.websocketcloudclient.data;

import com.google.gson.annotations.SerializedName;

/**
 * Contains whole element status information
 */
public class CellValue {
    @SerializedName(value="DisplayType", alternate = "DT")
    String displayType;
    @SerializedName(value="DisplayValue", alternate = "DV")
    String displayValue;
    @SerializedName(value="DisplayValueString", alternate = "DVS")
    String displayValueString;
    @SerializedName(value="IconIndex", alternate= "II")
    String iconIndex;
    /**
     * V has no alternate key and no getter, and toString leaves it out.
     */
    @SerializedName("V")
    String value;
    /**
     * Either VeObjectId or VOI fills this id; if both appear, Gson keeps the last one it reads.
     */
    @SerializedName(value="VeObjectId", alternate = "VOI")
    String veObjectId;

    public String getVeObjectId() {
        return veObjectId;
    }

    public String getIconIndex() {
        return iconIndex;
    }

    public String getDisplayType() {
        return displayType;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public String getDisplayValueString() {
        return displayValueString;
    }

    @Override
    public String toString() {
        return "CellValue{" +
                "veObjectId='" + veObjectId + '\'' +
                ", iconIndex='" + iconIndex + '\'' +
                ", displayType='" + displayType + '\'' +
                ", displayValue='" + displayValue + '\'' +
                ", displayValueString='" + displayValueString + '\'' +
                '}';
    }
}
