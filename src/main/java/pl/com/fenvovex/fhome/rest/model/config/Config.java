/*
 * Gson-mapped response body that carries one MobileDisplayProperties object, read from the JSON
 * key of the same name, on top of whatever BaseResponseBody holds.
 */
package pl.com.fenvovex.fhome.rest.model.config;

import com.google.gson.annotations.SerializedName;

import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;

public class Config extends BaseResponseBody {

    @SerializedName("MobileDisplayProperties")
    private MobileDisplayProperties mobileDisplayProperties;

    public MobileDisplayProperties getMobileDisplayProperties() {
        return mobileDisplayProperties;
    }

    public void setMobileDisplayProperties(MobileDisplayProperties mobileDisplayProperties) {
        this.mobileDisplayProperties = mobileDisplayProperties;
    }
}
