/*
 * Carries a list of CellStatus objects as an event payload. The constructor stores the given list
 * reference, and the getter returns that same reference without copying it.
 */
package pl.fenvovex.fhome.radio.grid.events;

import java.util.List;

import pl.com.fenvovex.fhome.db.dao.CellStatus;

/**
 * event of cell status changed
 */
public class CellStatusChangeEvent {

    private List<CellStatus> cellStatusStatus;

    public CellStatusChangeEvent(List<CellStatus> cellStatusStatus) {
        this.cellStatusStatus = cellStatusStatus;
    }

    public List<CellStatus> getCellStatusStatus() {
        return cellStatusStatus;
    }
}
