/*
 * Gson data holder describing one display cell: position, description, type, limits, permission,
 * camera details and a value. Most fields accept both a long key and a short alternate, such as
 * CellIndex or CI, so the same class reads either payload form. All values are strings.
 */
package pl.minebex.websocketcloudclient.data;

import com.google.gson.annotations.SerializedName;

/**
 * Contains cell description information
 */
public class Cell {
    /**
     * The four camera fields accept a single key each and have no getters in this class.
     */
    @SerializedName("IA")
    private String cameraIp;
    @SerializedName("CN")
    private String cameraName;
    @SerializedName("UN")
    private String cameraUserName;
    @SerializedName("UP")
    private String cameraUserPass;
    @SerializedName(value = "CellColumn", alternate = "CC")
    String cellColumn;
    /**
     * Three keys feed the description: CellDescription, CD or N. If more than one is present, Gson
     * keeps the last one it reads.
     */
    @SerializedName(value = "CellDescription", alternate = {"CD", "N"})
    String cellDescription;
    @SerializedName(value = "CellIndex", alternate = "CI")
    String cellIndex;
    /**
     * The field and its accessors keep the spelling cellPermisson. It is the only field in this
     * class with a setter.
     */
    @SerializedName(value = "CellPermission", alternate = "CP")
    String cellPermisson;
    @SerializedName(value = "CellRow", alternate = "CR")
    String cellRow;
    @SerializedName(value = "DisplayType", alternate ="DT")
    String displayType;
    /**
     * Limits and step are strings, so a JSON number such as 5 arrives as the text 5.
     */
    @SerializedName(value = "Maximum", alternate = "Max")
    String maximum;
    @SerializedName(value = "Minimum", alternate = "Min")
    String minimum;
    @SerializedName(value = "ObjectId", alternate = "OI")
    String objectId;
    @SerializedName(value = "Preset", alternate = "P")
    String preset;
    @SerializedName("PR")
    String protocol;
    @SerializedName(value ="Step", alternate = "Sp")
    String step;
    @SerializedName(value="Style", alternate = "Se")
    String style;
    /**
     * Text0 to Text7 have no alternates and no getters, and toString leaves them out.
     */
    @SerializedName("Text0")
    private String text0;
    @SerializedName("Text1")
    private String text1;
    @SerializedName("Text2")
    private String text2;
    @SerializedName("Text3")
    private String text3;
    @SerializedName("Text4")
    private String text4;
    @SerializedName("Text5")
    private String text5;
    @SerializedName("Text6")
    private String text6;
    @SerializedName("Text7")
    private String text7;
    @SerializedName(value = "TypeNumber", alternate = "TN")
    String typeNumber;
    /**
     * U and V, like PR, accept only their short key.
     */
    @SerializedName("U")
    String unit;
    @SerializedName("V")
    String value;

    public String getCellIndex() {
        return cellIndex;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getCellDescription() {
        return cellDescription;
    }

    public String getCellColumn() {
        return cellColumn;
    }

    public String getCellRow() {
        return cellRow;
    }

    public String getTypeNumber() {
        return typeNumber;
    }

    public String getDisplayType() {
        return displayType;
    }

    public String getPreset() {
        return preset;
    }

    public String getStyle() {
        return style;
    }

    public String getMinimum() {
        return minimum;
    }

    public String getMaximum() {
        return maximum;
    }

    public String getStep() {
        return step;
    }

    public String getCellPermisson() {
        return cellPermisson;
    }

    public void setCellPermisson(String cellPermisson) {
        this.cellPermisson = cellPermisson;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUnit() {
        return unit;
    }

    public String getValue() {
        return value;
    }

    /**
     * Omits the camera fields, the texts, protocol, unit and value, so those never show up in this
     * text.
     */
    @Override
    public String toString() {
        return "Cell{" +
                "cellIndex='" + cellIndex + '\'' +
                ", objectId='" + objectId + '\'' +
                ", cellDescription='" + cellDescription + '\'' +
                ", cellColumn='" + cellColumn + '\'' +
                ", cellRow='" + cellRow + '\'' +
                ", typeNumber='" + typeNumber + '\'' +
                ", displayType='" + displayType + '\'' +
                ", preset='" + preset + '\'' +
                ", style='" + style + '\'' +
                ", minimum='" + minimum + '\'' +
                ", maximum='" + maximum + '\'' +
                ", step='" + step + '\'' +
                ", cellPermisson='" + cellPermisson + '\'' +
                '}';
    }
}
