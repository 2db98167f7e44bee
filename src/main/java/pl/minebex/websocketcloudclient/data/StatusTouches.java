/*
 * Gson data holder for a status reply: a success flag, status text, project version and the list
 * of current cell values. The cell values can also be read from the short key CV.
 */
package pl.minebex.websocketcloudclient.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Contains instance specific skin Id's and values descriptor
 */
public class StatusTouches {
    /**
     * Status is a primitive boolean, so a missing Status key reads as false.
     */
    @SerializedName("Status")
    boolean status;
    @SerializedName("StatusText")
    String statusText;
    @SerializedName ("ProjectVersion")
    String projectVersion;
    /**
     * The list is null when neither CellValues nor CV is present.
     */
    @SerializedName (value = "CellValues", alternate = "CV")
    List<CellValue> cellValues;

    public boolean isStatus() {
        return status;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getProjectVersion() {
        return projectVersion;
    }

    public List<CellValue> getCellValues() {
        return cellValues;
    }

    @Override
    public String toString() {
        return "StatusTouches{" +
                "status=" + status +
                ", statusText='" + statusText + '\'' +
                ", projectVersion='" + projectVersion + '\'' +
                ", cellValues=" + cellValues +
                '}';
    }
}
