/*
 * Address, port and local-or-cloud choice that CameraStreamLib.init reads.
 */
package pl.com.fenvovex.stream;

public interface IConnectionInfo {


    boolean isLocalConnection();

    String getCloudIpAddress();

    int getCloudPort();
}
