/*
 * Holds one camera's settings in public fields that callers fill one by one;
 * CameraStreamLib.cameraInfoReceived sets only the name and the id.
 */
package pl.com.fenvovex.stream;

public class CameraInfo {

    public String cameraName;
    public String cameraId;
    public String cameraCodec;
    public String cameraAddress;
    public String cameraLogin;
    public String cameraPassword;
    public String cameraSnapshotUrl;

    @Override
    public String toString() {
        // A set password is printed as '***' and an unset one as null, so logging this object does
        // not show the password text.
        return "CameraInfo{" +
                "cameraName='" + cameraName + '\'' +
                ", cameraId='" + cameraId + '\'' +
                ", cameraCodec='" + cameraCodec + '\'' +
                ", cameraAddress='" + cameraAddress + '\'' +
                ", cameraLogin='" + cameraLogin + '\'' +
                ", cameraPassword=" + (cameraPassword != null ? "'***'" : null) +
                ", cameraSnapshotUrl='" + cameraSnapshotUrl + '\'' +
                '}';
    }
}
