/*
 * Records one placement of a cell on an exported panel: grid x and y, the panel's UUID, and the
 * orientation stored as its enum constant name.
 */
package pl.com.fenvovex.fhome.configurationsync.models;

import java.util.UUID;

import pl.com.fenvovex.fhome.db.customtype.Orientation;
import pl.com.fenvovex.fhome.db.dao.CellPosition;

public class Position {

    private Integer x;
    private Integer y;
    private UUID panelId;
    private String orientation;

    public Position(CellPosition cellPosition, UUID panelUuid) {
        this.x = cellPosition.getX();
        this.y = cellPosition.getY();
        this.panelId = panelUuid;
        // Keeping the name as a string puts plain text in the JSON, and getOrientationObj turns it
        // back into the enum.
        this.orientation = cellPosition.getOrientation().name();
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public UUID getPanelId() {
        return panelId;
    }

    public String getOrientation() {
        return orientation;
    }

    /**
     * Enum valueOf throws IllegalArgumentException for a name that Orientation does not declare,
     * and ImportData reports that through onImportedError.
     */
    public Orientation getOrientationObj() {
        return Orientation.valueOf(orientation);
    }
}
