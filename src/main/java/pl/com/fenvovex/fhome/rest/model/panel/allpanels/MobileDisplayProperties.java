package pl.com.fenvovex.fhome.rest.model.panel.allpanels;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the allpanels list (V1 servers): the server id of a panel, used to request its
 * panelconfig.
 */
public class MobileDisplayProperties {

    @SerializedName("ObjectId")
    private Long objectId;

    public Long getObjectId() {
        return objectId;
    }

    @Override
    public String toString() {
        return "MobileDisplayProperties{" +
                "objectId=" + objectId +
                '}';
    }
}
