/*
 * Gson-mapped response body for the server's status: version strings, a proxy support flag, the
 * server name, a UUID, and the server's date and time. Each field is bound to a capitalised JSON
 * key by @SerializedName. Plain getters and setters expose each field without checks.
 */
package pl.com.fenvovex.fhome.rest.model.system;

import com.google.gson.annotations.SerializedName;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;

public class SystemStatus extends BaseResponseBody {

    @SerializedName("HGVersion")
    private String hgVersion;

    /**
     * A boxed Boolean, so a missing ProxySupport key leaves null rather than false. Callers that
     * unbox it must check for null first.
     */
    @SerializedName("ProxySupport")
    private Boolean proxySupport;

    @SerializedName("ResourcesVersion")
    private String resourcesVersion;

    @SerializedName("ServerName")
    private String serverName;

    /**
     * Gson has no built-in mapping for Joda LocalDate or LocalTime. How the SystemDate and
     * SystemTime values are read therefore depends on the Gson configuration the REST client uses.
     */
    @SerializedName("SystemDate")
    private LocalDate systemDate;

    @SerializedName("SystemTime")
    private LocalTime systemTime;

    @SerializedName("UUID")
    private String uuid;

    public String getHgVersion() {
        return hgVersion;
    }

    public void setHgVersion(String hgVersion) {
        this.hgVersion = hgVersion;
    }

    public Boolean getProxySupport() {
        return proxySupport;
    }

    public void setProxySupport(Boolean proxySupport) {
        this.proxySupport = proxySupport;
    }

    public String getResourcesVersion() {
        return resourcesVersion;
    }

    public void setResourcesVersion(String resourcesVersion) {
        this.resourcesVersion = resourcesVersion;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public LocalDate getSystemDate() {
        return systemDate;
    }

    public void setSystemDate(LocalDate systemDate) {
        this.systemDate = systemDate;
    }

    public LocalTime getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(LocalTime systemTime) {
        this.systemTime = systemTime;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
