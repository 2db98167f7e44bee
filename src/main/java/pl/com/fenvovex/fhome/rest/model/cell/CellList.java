/*
 * Gson response body holding the cell status list, read from CellValues or its short form CV; if
 * neither key appears, the list stays null.
 */
package pl.com.fenvovex.fhome.rest.model.cell;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import pl.com.fenvovex.fhome.db.dao.CellStatus;
import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;

public class CellList extends BaseResponseBody {

    @SerializedName(alternate = "CV", value = "CellValues")
    private List<CellStatus> cellStatuses;

    public List<CellStatus> getCellStatuses() {
        return cellStatuses;
    }

    public void setCellStatuses(List<CellStatus> cellStatuses) {
        this.cellStatuses = cellStatuses;
    }
}
