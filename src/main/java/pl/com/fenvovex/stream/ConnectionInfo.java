/*
 * Holds a fixed cloud address and port, and the address must not be empty. isLocalConnection
 * always returns false, so CameraStreamLib.init given this object runs initJni but no event loop.
 */
package pl.com.fenvovex.stream;

import android.text.TextUtils;

public class ConnectionInfo implements IConnectionInfo {

    private String cloudIpAddress;
    private int cloudPort;

    public ConnectionInfo(String cloudIpAddress, int cloudPort) {
        checkIfNotNull(cloudIpAddress);
        this.cloudIpAddress = cloudIpAddress;
        this.cloudPort = cloudPort;
    }

    @Override
    public String getCloudIpAddress() {
        return cloudIpAddress;
    }

    public void setCloudIpAddress(String cloudIpAddress) {
        checkIfNotNull(cloudIpAddress);
        this.cloudIpAddress = cloudIpAddress;
    }

    @Override
    public int getCloudPort() {
        return cloudPort;
    }

    public void setCloudPort(int cloudPort) {
        this.cloudPort = cloudPort;
    }

    private void checkIfNotNull(String cloudIpAddress) throws NullPointerException {
        // An empty string is rejected just like null, both with a NullPointerException. The port
        // is not checked here, so 0 or a negative value is stored as given.
        if(TextUtils.isEmpty(cloudIpAddress)) {
            throw new NullPointerException("CloudIpAddress can not be null");
        }
    }

    @Override
    public boolean isLocalConnection() {
        return false;
    }
}
