/*
 * Holds one stored set of proxy settings: the device and URL it belongs to, a primary and a
 * secondary proxy address with port, the proxy credentials, an alias and a swapped flag. It has
 * plain getters and setters, and a toString that shows only whether a password is set.
 */
package pl.com.fenvovex.fhome.db.dao;

import android.text.TextUtils;

/**
 * greenDAO entity for the cloud proxy settings of one connection. Read and written by
 * ProxySettingsDao; the constructor parameters follow its column order.
 */
public class ProxySettings {

    /**
     * Boxed, so it can be null; getId and setId pass that null through as it is.
     */
    private Long id;
    private String deviceUUID;
    private String url;
    private String primaryProxyIp;
    /**
     * An Integer rather than an int, so a missing port reads back as null, and a caller that
     * unboxes it must check for null first.
     */
    private Integer primaryProxyPort;
    private String secondaryProxyIp;
    /**
     * May be null in the same way as the primary port, independently of it.
     */
    private Integer secondaryProxyPort;
    private String proxyLogin;
    private String proxyPassword;
    private String proxyAlias;
    /**
     * A Boolean, so it has three states: null, true and false; a caller that needs a plain true or
     * false should test Boolean.TRUE.equals(getSwapped()) so null counts as false.
     */
    private Boolean swapped;

    public ProxySettings() {
    }

    /**
     * Assigns every field as given, with no check or default, so any argument may be null and
     * stays null.
     */
    public ProxySettings(Long id, String deviceUUID, String url, String primaryProxyIp, Integer primaryProxyPort,
            String secondaryProxyIp, Integer secondaryProxyPort, String proxyLogin, String proxyPassword,
            String proxyAlias, Boolean swapped) {
        this.id = id;
        this.deviceUUID = deviceUUID;
        this.url = url;
        this.primaryProxyIp = primaryProxyIp;
        this.primaryProxyPort = primaryProxyPort;
        this.secondaryProxyIp = secondaryProxyIp;
        this.secondaryProxyPort = secondaryProxyPort;
        this.proxyLogin = proxyLogin;
        this.proxyPassword = proxyPassword;
        this.proxyAlias = proxyAlias;
        this.swapped = swapped;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceUUID() {
        return this.deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPrimaryProxyIp() {
        return this.primaryProxyIp;
    }

    public void setPrimaryProxyIp(String primaryProxyIp) {
        this.primaryProxyIp = primaryProxyIp;
    }

    public Integer getPrimaryProxyPort() {
        return this.primaryProxyPort;
    }

    public void setPrimaryProxyPort(Integer primaryProxyPort) {
        this.primaryProxyPort = primaryProxyPort;
    }

    public String getSecondaryProxyIp() {
        return this.secondaryProxyIp;
    }

    public void setSecondaryProxyIp(String secondaryProxyIp) {
        this.secondaryProxyIp = secondaryProxyIp;
    }

    public Integer getSecondaryProxyPort() {
        return this.secondaryProxyPort;
    }

    public void setSecondaryProxyPort(Integer secondaryProxyPort) {
        this.secondaryProxyPort = secondaryProxyPort;
    }

    public String getProxyLogin() {
        return this.proxyLogin;
    }

    public void setProxyLogin(String proxyLogin) {
        this.proxyLogin = proxyLogin;
    }

    public String getProxyPassword() {
        return this.proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getProxyAlias() {
        return this.proxyAlias;
    }

    public void setProxyAlias(String proxyAlias) {
        this.proxyAlias = proxyAlias;
    }

    public Boolean getSwapped() {
        return this.swapped;
    }

    public void setSwapped(Boolean swapped) {
        this.swapped = swapped;
    }

    /**
     * TextUtils.isEmpty is true for null and for "", so a password of null or "" prints
     * "proxyPassword: false", and any other value, for example "x", prints "proxyPassword: true".
     */
    @Override
    public String toString() {
        // As in NetworkConnection, the password only shows whether one is set.
        return "ProxySettings{" +
                "id=" + id +
                ", deviceUUID='" + deviceUUID + '\'' +
                ", url='" + url + '\'' +
                ", primaryProxyIp='" + primaryProxyIp + '\'' +
                ", primaryProxyPort=" + primaryProxyPort +
                ", secondaryProxyIp='" + secondaryProxyIp + '\'' +
                ", secondaryProxyPort=" + secondaryProxyPort +
                ", proxyLogin='" + proxyLogin + '\'' +
                ", proxyPassword: " + (!TextUtils.isEmpty(proxyPassword)) +
                ", proxyAlias='" + proxyAlias + '\'' +
                ", swapped=" + swapped +
                '}';
    }
}
