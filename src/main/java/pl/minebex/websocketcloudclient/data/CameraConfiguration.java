/*
 * Plain data holder for one camera: name, object id, address, image paths, and command strings for
 * turning and modes. Gson fills it by field name, except for four fields that map to capitalized
 * keys. Every value is kept as a string and is null when its key is missing.
 */
package pl.minebex.websocketcloudclient.data;

import com.google.gson.annotations.SerializedName;

/**
 * Contains all necessary Camera Configration info for stream&control
 */
public class CameraConfiguration {

    private String name;
    private String objectId;
    private String ip;
    private String pathToStillImg;
    private String pathToMotionImg;
    /**
     * The four turn values are stored exactly as received; nothing in this class interprets or
     * validates them.
     */
    private String turnLeft;
    private String turnRight;
    private String turnUp;
    private String turnDown;
    /**
     * The JSON key here is PanMode, not panMode; this field and the three below use capitalized
     * keys, unlike the camelCase fields above.
     */
    @SerializedName("PanMode")
    private String panMode;
    @SerializedName("PatrolMode")
    private String patrolMode;
    @SerializedName("Stop")
    private String stop;
    @SerializedName("StopAfterMotion")
    private String stopAfterMotion;

    public String getName() {
        return name;
    }

    /**
     * Every field has a setter, so a configuration can be built in code as well as through Gson.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPathToStillImg() {
        return pathToStillImg;
    }

    public void setPathToStillImg(String pathToStillImg) {
        this.pathToStillImg = pathToStillImg;
    }


    public String getPathToMotionImg() {
        return pathToMotionImg;
    }

    public void setPathToMotionImg(String pathToMotionImg) {
        this.pathToMotionImg = pathToMotionImg;
    }

    public String getTurnLeft() {
        return turnLeft;
    }

    public void setTurnLeft(String turnLeft) {
        this.turnLeft = turnLeft;
    }

    public String getTurnRight() {
        return turnRight;
    }

    public void setTurnRight(String turnRight) {
        this.turnRight = turnRight;
    }

    public String getTurnUp() {
        return turnUp;
    }

    public void setTurnUp(String turnUp) {
        this.turnUp = turnUp;
    }

    public String getTurnDown() {
        return turnDown;
    }

    public void setTurnDown(String turnDown) {
        this.turnDown = turnDown;
    }


    public String getPanMode() {
        return panMode;
    }

    public void setPanMode(String panMode) {
        this.panMode = panMode;
    }

    public String getPatrolMode() {
        return patrolMode;
    }

    public void setPatrolMode(String patrolMode) {
        this.patrolMode = patrolMode;
    }

    public String getStop() {
        return stop;
    }

    public void setStop(String stop) {
        this.stop = stop;
    }

    public String getStopAfterMotion() {
        return stopAfterMotion;
    }

    public void setStopAfterMotion(String stopAfterMotion) {
        this.stopAfterMotion = stopAfterMotion;
    }

    /**
     * Every field is listed, and missing ones print as the text null.
     */
    @Override
    public String toString() {
        return "CameraConfiguration{" +
                "name='" + name + '\'' +
                ", objectId='" + objectId + '\'' +
                ", ip='" + ip + '\'' +
                ", pathToStillImg='" + pathToStillImg + '\'' +
                ", pathToMotionImg='" + pathToMotionImg + '\'' +
                ", turnLeft='" + turnLeft + '\'' +
                ", turnRight='" + turnRight + '\'' +
                ", turnUp='" + turnUp + '\'' +
                ", turnDown='" + turnDown + '\'' +
                ", panMode='" + panMode + '\'' +
                ", patrolMode='" + patrolMode + '\'' +
                ", stop='" + stop + '\'' +
                ", stopAfterMotion='" + stopAfterMotion + '\'' +
                '}';
    }
}
