/*
 * Gson data holder for a layout reply: status flag, status text, project version, and nested
 * MobileDisplayProperties that carry the cell list. It shares its first three keys with
 * StatusTouches but holds cell descriptions rather than cell values.
 */
package pl.minebex.websocketcloudclient.data;

import com.google.gson.annotations.SerializedName;

/**
 * Contains instance specific skin
 */
public class Touches {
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
     * This is null when the key is absent, so getMobileDisplayProperties can return null.
     */
    @SerializedName ("MobileDisplayProperties")
    MobileDisplayProperties mobileDisplayProperties;

    public boolean isStatus() {
        return status;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getProjectVersion() {
        return projectVersion;
    }

    public MobileDisplayProperties getMobileDisplayProperties() {
        return mobileDisplayProperties;
    }

    @Override
    public String toString() {
        return "Touches{" +
                "status=" + status +
                ", statusText='" + statusText + '\'' +
                ", projectVersion='" + projectVersion + '\'' +
                ", mobileDisplayPropertie=" + mobileDisplayProperties +
                '}';
    }
}
