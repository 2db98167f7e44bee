/*
 * Gson-mapped response body that holds the MobileDisplayProperties JSON array as a list.
 */
package pl.com.fenvovex.fhome.rest.model.panel.allpanels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;

public class AllPanels extends BaseResponseBody {

    @SerializedName("MobileDisplayProperties")
    private List<MobileDisplayProperties> mobileDisplayProperties;

    public List<MobileDisplayProperties> getMobileDisplayProperties() {
        return mobileDisplayProperties;
    }

    public void setMobileDisplayProperties(List<MobileDisplayProperties> mobileDisplayProperties) {
        this.mobileDisplayProperties = mobileDisplayProperties;
    }

    /**
     * Leaves out anything held by BaseResponseBody. Prints null when the JSON had no
     * MobileDisplayProperties key, because Gson then leaves the field unset.
     */
    @Override
    public String toString() {
        return "AllPanels{" +
                "mobileDisplayProperties=" + mobileDisplayProperties +
                '}';
    }
}
