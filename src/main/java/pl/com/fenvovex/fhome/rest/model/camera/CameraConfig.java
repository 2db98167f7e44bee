/*
 * Gson response body carrying the list of camera settings read from the JSON key
 * CamerasProperties; the list is null when that key is missing.
 */
package pl.com.fenvovex.fhome.rest.model.camera;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;

public class CameraConfig extends BaseResponseBody {

    @SerializedName("CamerasProperties")
    private List<CameraConfiguration> properties;

    public List<CameraConfiguration> getProperties() {
        return properties;
    }

    public void setProperties(List<CameraConfiguration> properties) {
        this.properties = properties;
    }
}
