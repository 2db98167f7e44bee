/*
 * Base class for the version-specific cell refreshers. Subclasses implement refresh to download
 * server configuration. They then use the protected helpers to turn each CellConfig into a Cell,
 * compare it with the stored cell of the same object id, and save it when it is new or changed.
 * Finally they delete stored cells whose object ids no longer arrive, and such deletions clear the
 * panel manager's cache.
 */
package pl.fenvovex.fhome.radio.grid.managers;

import android.text.TextUtils;
import android.util.Log;

import com.fenvovex.fhomeradio.common.utils.SimpleStatusListener;

import java.util.Locale;
import java.util.Set;

import pl.com.fenvovex.fhome.db.customtype.CellPermission;
import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.rest.model.cell.CellConfig;
import pl.fenvovex.fhome.radio.grid.EditorApplication;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class CellManager {

    private static final String TAG = "CellManager";

    // Subclasses download the configuration for the connection and report completion or failure
    // through the listener.
    public abstract void refresh(NetworkConnection currentNetworkConnection, SimpleStatusListener listener);


    // Builds an unsaved Cell from one server config; nothing is persisted here. The network
    // connection must be non-null because its id is copied onto the cell.
    protected Cell getCell(NetworkConnection networkConnection, String serverpanelid, CellConfig cellConfig) {
        Cell cell = new Cell();
        cell.setText0(cellConfig.getText0());
        cell.setText1(cellConfig.getText1());
        cell.setText2(cellConfig.getText2());
        cell.setText3(cellConfig.getText3());
        cell.setText4(cellConfig.getText4());
        cell.setText5(cellConfig.getText5());
        cell.setText6(cellConfig.getText6());
        cell.setText7(cellConfig.getText7());
        cell.setCameraIp(cellConfig.getCameraIp());
        cell.setCameraName(cellConfig.getCameraName());
        cell.setCameraUserName(cellConfig.getCameraUserName());
        cell.setCameraUserPass(cellConfig.getCameraUserPass());
        cell.setServerPanelId(serverpanelid);
        cell.setDisplayType(cellConfig.getDisplayType());
        // Integer.decode accepts decimal, hex and octal text, so "0x1F" gives 31 and "010" gives
        // 8. Non-numeric text throws NumberFormatException, and a missing value leaves the field
        // unset.
        if (cellConfig.getMaximum() != null) cell.setMaximum(Integer.decode(cellConfig.getMaximum()));
        if (cellConfig.getMinimum() != null) cell.setMinimum(Integer.decode(cellConfig.getMinimum()));
        // Null and empty descriptions both become "", so the original name is never null;
        // checkCellIsChanged relies on this when it calls equals on it.
        if (TextUtils.isEmpty(cellConfig.getCellDescription())) {
            cell.setOriginalName("");
        } else {
            cell.setOriginalName(cellConfig.getCellDescription());
        }
        // Unlike the limits and the step, protocol is parsed with Integer.valueOf, so only decimal
        // text is accepted.
        if (cellConfig.getProtocol() != null) cell.setProtocol(Integer.valueOf(cellConfig.getProtocol()));
        cell.setUnit(cellConfig.getUnit());
        cell.setValue(cellConfig.getValue());
        cell.setObjectId(cellConfig.getObjectId());
        cell.setPreset(cellConfig.getPreset());
        if (cellConfig.getStep() != null) cell.setStep(Integer.decode(cellConfig.getStep()));
        cell.setStyle(cellConfig.getStyle());
        // default style when the config has none
        if (cell.getStyle() == null) cell.setStyle(2);
        cell.setTypeNumber(cellConfig.getTypeNumber());
        // The icon name follows the type number: type 7 gives "icon_7", and a missing type gives
        // "icon_null".
        cell.setIcon(String.format(Locale.getDefault(), "icon_%1$s", cell.getTypeNumber()));
        cell.setNetworkConnectionId(networkConnection.getId());

        // A missing permission, or the literal text "null" in any case, grants FullControl. Any
        // other text is resolved through CellPermission.get.
        if (cellConfig.getCellPermission() == null || "null".equalsIgnoreCase(cellConfig.getCellPermission())) {
            cell.setCellPermission(CellPermission.FullControl);
        } else {
            cell.setCellPermission(CellPermission.get(cellConfig.getCellPermission()));
        }
        return cell;
    }

    // Deletes, for the given connection, each stored cell whose object id was known before but is
    // absent now. For example, previous {1, 2, 3} and current {1, 3} deletes only object 2. The
    // cache is cleared once after the loop, and only if something was deleted.
    protected void deleteCellsDeletedOnServerSide(Set<Long> previousObjectIds, Set<Long> currentObjectIds, NetworkConnection nc) {
        boolean isDeleted = false;
        for (Long l : previousObjectIds) {
            if (!currentObjectIds.contains(l)) {
                isDeleted = true;
                CellService.instance().deleteByObjectIdAndNetworkConnection(l, nc);
            }
        }
        // cells were deleted, so cached panels are stale
        if (isDeleted) {
            EditorApplication.getPanelManager().clearCache();
        }
    }

    // Returns true when newCell was saved, either as a new row or over the stored cell; false
    // means nothing was written. A null permission on either cell is set to FullControl, which
    // changes the objects passed in.
    protected boolean checkCellIsChanged(Cell newCell, Cell cell) {
        if (cell == null && newCell == null) {
            Log.d(TAG, "checkCellIsChanged(), some object is null");
            return false;
        }
        // cell from db is null, so it is insert in db from config
        if (cell == null) {
            CellService.instance().save(newCell);
            return true;
        }

        if (newCell.getCellPermission() == null) {
            newCell.setCellPermission(CellPermission.FullControl);
        }

        if (cell.getCellPermission() == null) {
            cell.setCellPermission(CellPermission.FullControl);
        }

        // Limits, display type, type number, preset, step, style, permission, unit and protocol
        // are compared one way: a null in newCell counts as unchanged, so a config without a
        // maximum keeps the stored one. Texts and camera fields are compared both ways, so a null
        // on one side against a value on the other is a change. For example, stored text0 "A" with
        // new text0 null counts as changed.
        if (newCell.getOriginalName().equals(cell.getOriginalName()) &&
                (newCell.getMinimum() == null || newCell.getMinimum().equals(cell.getMinimum())) &&
                (newCell.getMaximum() == null || newCell.getMaximum().equals(cell.getMaximum())) &&
                (newCell.getDisplayType() == null || newCell.getDisplayType().equals(cell.getDisplayType())) &&
                (newCell.getTypeNumber() == null || newCell.getTypeNumber().equals(cell.getTypeNumber())) &&
                (newCell.getPreset() == null || newCell.getPreset().equals(cell.getPreset())) &&
                (newCell.getStep() == null || newCell.getStep().equals(cell.getStep())) &&
                (newCell.getStyle() == null || newCell.getStyle().equals(cell.getStyle())) &&
                (newCell.getCellPermission() == null || newCell.getCellPermission().getName().equals(cell.getCellPermission().getName())) &&
                (newCell.getUnit() == null || newCell.getUnit().equals(cell.getUnit())) &&
                (newCell.getProtocol() == null || newCell.getProtocol().equals(cell.getProtocol())) &&
                (newCell.getText0() == null || newCell.getText0().equals(cell.getText0())) &&
                (cell.getText0() == null || cell.getText0().equals(newCell.getText0())) &&
                (newCell.getText1() == null || newCell.getText1().equals(cell.getText1())) &&
                (cell.getText1() == null || cell.getText1().equals(newCell.getText1())) &&
                (newCell.getText2() == null || newCell.getText2().equals(cell.getText2())) &&
                (cell.getText2() == null || cell.getText2().equals(newCell.getText2())) &&
                (newCell.getText3() == null || newCell.getText3().equals(cell.getText3())) &&
                (cell.getText3() == null || cell.getText3().equals(newCell.getText3())) &&
                (newCell.getText4() == null || newCell.getText4().equals(cell.getText4())) &&
                (cell.getText4() == null || cell.getText4().equals(newCell.getText4())) &&
                (newCell.getText5() == null || newCell.getText5().equals(cell.getText5())) &&
                (cell.getText5() == null || cell.getText5().equals(newCell.getText5())) &&
                (newCell.getText6() == null || newCell.getText6().equals(cell.getText6())) &&
                (cell.getText6() == null || cell.getText6().equals(newCell.getText6())) &&
                (newCell.getText7() == null || newCell.getText7().equals(cell.getText7())) &&
                (cell.getText7() == null || cell.getText7().equals(newCell.getText7())) &&
                (cell.getCameraIp() == null || cell.getCameraIp().equals(newCell.getCameraIp())) &&
                (newCell.getCameraIp() == null || newCell.getCameraIp().equals(cell.getCameraIp())) &&
                (cell.getCameraName() == null || cell.getCameraName().equals(newCell.getCameraName())) &&
                (newCell.getCameraName() == null || newCell.getCameraName().equals(cell.getCameraName())) &&
                (cell.getCameraUserName() == null || cell.getCameraUserName().equals(newCell.getCameraUserName())) &&
                (newCell.getCameraUserName() == null || newCell.getCameraUserName().equals(cell.getCameraUserName())) &&
                (cell.getCameraUserPass() == null || cell.getCameraUserPass().equals(newCell.getCameraUserPass())) &&
                (newCell.getCameraUserPass() == null || newCell.getCameraUserPass().equals(cell.getCameraUserPass()))
                ) {
            Log.d(TAG, "checkCellIsChanged(), false");
            return false;
        } else {
            Log.d(TAG, "cell originalName=" + cell.getOriginalName() + " changed. Deleting old cell");
            // Reusing the stored id makes the save overwrite the existing row instead of adding a
            // second cell for the same object.
            newCell.setId(cell.getId());
            CellService.instance().save(newCell);
            Log.d(TAG, "checkCellIsChanged(), true");
            return true;
        }
    }

}
