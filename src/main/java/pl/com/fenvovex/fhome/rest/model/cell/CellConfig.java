/*
 * Describes one cell as delivered in JSON and read with Gson. Many fields accept both a long key
 * and a short one, such as CellIndex or CI, so the same class reads either form; the remaining
 * camera, unit, value, protocol and Text fields have a single key. Numbers are boxed, so a missing
 * key gives null rather than zero. toString prints every field but masks the camera password.
 */
package pl.com.fenvovex.fhome.rest.model.cell;

import com.google.gson.annotations.SerializedName;

public class CellConfig {

    /**
     * When serialising, Gson writes the value name CellDescription, not CD or N. If one JSON
     * object carries more than one of these keys, the one read last is kept.
     */
    @SerializedName(alternate = {"CD", "N"}, value = "CellDescription")
    String cellDescription;
    /**
     * Integer rather than int, so callers must null-check before unboxing; JSON without CellIndex
     * or CI leaves this null.
     */
    @SerializedName(alternate = "CI", value = "CellIndex")
    Integer cellIndex;
    @SerializedName(alternate = "CC", value = "CellColumn")
    Integer cellColumn;
    @SerializedName(alternate = "CR", value = "CellRow")
    Integer cellRow;
    /**
     * Read into a Long, so numeric ids above the int range still fit.
     */
    @SerializedName(alternate = "OI", value = "ObjectId")
    Long objectId;
    /**
     * TypeNumber is also a Long and is null when neither TypeNumber nor TN is present.
     */
    @SerializedName(alternate = "TN", value = "TypeNumber")
    Long typeNumber;
    @SerializedName(alternate = "P", value = "Preset")
    Integer preset;
    @SerializedName(alternate = "Se", value = "Style")
    Integer style;
    @SerializedName(alternate = "DT", value = "DisplayType")
    String displayType;
    /**
     * Minimal value
     */
    @SerializedName(alternate = "Min", value = "Minimum")
    String minimum;
    /**
     * Maximal value
     */
    @SerializedName(alternate = "Max", value = "Maximum")
    String maximum;
    /**
     * Step size
     */
    @SerializedName(alternate = "Sp", value = "Step")
    String step;
    /**
     * Private, unlike the fields above, which are package-private and can be read directly by
     * other classes in this package.
     */
    @SerializedName(alternate = "CP", value = "CellPermission")
    private String cellPermission;
    /**
     * The four camera fields have only short keys and no setters, so they are filled only by Gson.
     */
    @SerializedName("CN")
    private String cameraName;
    @SerializedName("UN")
    private String cameraUserName;
    @SerializedName("UP")
    private String cameraUserPass;
    @SerializedName("IA")
    private String cameraIp;
    /**
     * Unit, value and protocol accept only their short keys; a long key such as Value would not
     * fill them.
     */
    @SerializedName("U")
    String unit;
    @SerializedName("V")
    String value;
    @SerializedName("PR")
    String protocol;

    /**
     * Eight text slots keyed Text0 to Text7; like the camera fields, they have getters but no
     * setters.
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

    /**
     * Gives Gson a no-argument constructor to call before it fills the fields.
     */
    public CellConfig() {
        super();
    }

    public String getCellDescription() {
        return cellDescription;
    }

    public void setCellDescription(String cellDescription) {
        this.cellDescription = cellDescription;
    }

    public Integer getCellIndex() {
        return cellIndex;
    }

    public void setCellIndex(Integer cellIndex) {
        this.cellIndex = cellIndex;
    }

    public Integer getCellColumn() {
        return cellColumn;
    }

    public void setCellColumn(Integer cellColumn) {
        this.cellColumn = cellColumn;
    }

    public Integer getCellRow() {
        return cellRow;
    }

    public void setCellRow(Integer cellRow) {
        this.cellRow = cellRow;
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public Long getTypeNumber() {
        return typeNumber;
    }

    public void setTypeNumber(Long typeNumber) {
        this.typeNumber = typeNumber;
    }

    public Integer getPreset() {
        return preset;
    }

    public void setPreset(Integer preset) {
        this.preset = preset;
    }

    public Integer getStyle() {
        return style;
    }

    public void setStyle(Integer style) {
        this.style = style;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    /**
     * Returns the raw text; a missing Minimum or Min gives null, and no number parsing happens
     * here.
     */
    public String getMinimum() {
        return minimum;
    }

    public void setMinimum(String minimum) {
        this.minimum = minimum;
    }

    public String getMaximum() {
        return maximum;
    }

    public void setMaximum(String maximum) {
        this.maximum = maximum;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getCellPermission() {
        return cellPermission;
    }

    public void setCellPermission(String cellPermission) {
        this.cellPermission = cellPermission;
    }

    /**
     * The getters from here on have no matching setters.
     */
    public String getProtocol() {
        return protocol;
    }

    public String getUnit() {
        return unit;
    }

    public String getValue() {
        return value;
    }

    public String getText0() {
        return text0;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }

    public String getText3() {
        return text3;
    }

    public String getText4() {
        return text4;
    }

    public String getText5() {
        return text5;
    }

    public String getText6() {
        return text6;
    }

    public String getText7() {
        return text7;
    }

    public String getCameraName() {
        return cameraName;
    }

    public String getCameraUserName() {
        return cameraUserName;
    }

    public String getCameraUserPass() {
        return cameraUserPass;
    }

    public String getCameraIp() {
        return cameraIp;
    }

    /**
     * Lists every field for logging, but cameraUserPass appears as '***' when set and as null when
     * not. For example, a password of abc prints cameraUserPass='***'. The masked value is quoted
     * while null is printed bare.
     */
    @Override
    public String toString() {
        return "CellConfig{" +
                "cellPermission='" + cellPermission + '\'' +
                ", cellIndex=" + cellIndex +
                ", objectId=" + objectId +
                ", cellDescription='" + cellDescription + '\'' +
                ", cellColumn=" + cellColumn +
                ", cellRow=" + cellRow +
                ", typeNumber=" + typeNumber +
                ", displayType='" + displayType + '\'' +
                ", preset=" + preset +
                ", style=" + style +
                ", minimum='" + minimum + '\'' +
                ", maximum='" + maximum + '\'' +
                ", step='" + step + '\'' +
                ", protocol='" + protocol + '\'' +
                ", unit='" + unit + '\'' +
                ", value='" + value + '\'' +
                ", text0='" + text0 + '\'' +
                ", text1='" + text1 + '\'' +
                ", text2='" + text2 + '\'' +
                ", text3='" + text3 + '\'' +
                ", text4='" + text4 + '\'' +
                ", text5='" + text5 + '\'' +
                ", text6='" + text6 + '\'' +
                ", text7='" + text7 + '\'' +
                ", cameraName='" + cameraName + '\'' +
                ", cameraUserName='" + cameraUserName + '\'' +
                ", cameraUserPass=" + (cameraUserPass != null ? "'***'" : null) +
                ", cameraIp='" + cameraIp + '\'' +
                '}';
    }
}
