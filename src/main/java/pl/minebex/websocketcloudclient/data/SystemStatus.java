/*
 * Gson data holder for server identity and state: name, UUID, project and resource versions, time,
 * date, a version string and proxy support. Each value sits under a capitalized JSON key, and
 * missing keys leave null or false.
 */
package pl.minebex.websocketcloudclient.data;

import com.google.gson.annotations.SerializedName;

/**
 * Contains system status and version information
 */
public class SystemStatus {
    @SerializedName("ServerName")
    String serverName;
    @SerializedName("UUID")
    String uuid;
    @SerializedName("ProjectVersion")
    String projectVersion;
    /**
     * Time and date are kept as the raw strings sent; nothing here parses them.
     */
    @SerializedName("SystemTime")
    String systemTime;
    @SerializedName("SystemDate")
    String systemDate;
    @SerializedName("HGVersion")
    String hgVersion;
    /**
     * ProxySupport is a primitive boolean, so a missing key reads as false.
     */
    @SerializedName("ProxySupport")
    boolean proxySupport;
    /**
     * The JSON key is ResourcesVersion, with an s, while the field and getter say resourceVersion.
     */
    @SerializedName("ResourcesVersion")
    String resourceVersion;

    public String getServerName() { return serverName; }

    public String getUuid() { return uuid; }

    public String getProjectVersion() { return projectVersion; }

    public String getSystemTime() { return systemTime; }

    public String getSystemDate() { return systemDate; }

    public String getHgVersion() { return hgVersion; }

    public boolean isProxySupport() { return proxySupport; }

    public String getResourceVersion() { return resourceVersion; }

    @Override
    public String toString() {
        return "SystemStatus{" +
                "serverName='" + serverName + '\'' +
                ", uuid='" + uuid + '\'' +
                ", projectVersion='" + projectVersion + '\'' +
                ", systemTime='" + systemTime + '\'' +
                ", systemDate='" + systemDate + '\'' +
                ", hgVersion='" + hgVersion + '\'' +
                ", proxySupport=" + proxySupport +
                ", resourceVersion='" + resourceVersion + '\'' +
                '}';
    }
}
