package pl.com.fenvovex.fhome.rest.model.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import pl.com.fenvovex.fhome.rest.model.cell.CellConfig;

/**
 * Cell layout of one panel (REST panelconfig/touches). "Cells" is the same key as in
 * websocketcloudclient.data.MobileDisplayProperties, which is converted into this class by a Gson
 * round trip.
 */
public class MobileDisplayProperties {

    @SerializedName("Cells")
    private List<CellConfig> cellConfigs;

    @SerializedName("ColumnCount")
    private int columnCount;

    @SerializedName("DescriptionText")
    private String descriptionText;

    public List<CellConfig> getCellConfigs() {
        return cellConfigs;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public String getDescriptionText() {
        return descriptionText;
    }
}
