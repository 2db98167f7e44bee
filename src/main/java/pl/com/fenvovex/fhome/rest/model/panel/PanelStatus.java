/*
 * Gson-mapped response body that turns the CellValues JSON array into a list of CellStatus
 * entries. The field is package-private, so code in the same package can reach it without the
 * accessors.
 */
package pl.com.fenvovex.fhome.rest.model.panel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import pl.com.fenvovex.fhome.db.dao.CellStatus;
import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;

public class PanelStatus extends BaseResponseBody {
    @SerializedName("CellValues")
    List<CellStatus> cellStatuses;

    public List<CellStatus> getCellStatuses() {
        return cellStatuses;
    }

    public void setCellStatuses(List<CellStatus> cellStatuses) {
        this.cellStatuses = cellStatuses;
    }
}
