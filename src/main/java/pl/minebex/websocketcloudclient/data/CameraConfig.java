/*
 * Gson data holder wrapping the list of camera configurations read from the CamerasProperties key.
 * The list is null when that key is absent.
 */
package pl.minebex.websocketcloudclient.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Holds the list of camera configurations.
 */
public class CameraConfig {

    @SerializedName("CamerasProperties")
    private List<CameraConfiguration> properties;

    public List<CameraConfiguration> getProperties() {
        return properties;
    }

    public void setProperties(List<CameraConfiguration> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "CameraConfig{" +
                "properties=" + properties +
                '}';
    }
}
