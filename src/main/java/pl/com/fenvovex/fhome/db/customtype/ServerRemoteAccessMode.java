/*
 * Remote access modes, each paired with the fixed integer code that is used for storage.
 */
package pl.com.fenvovex.fhome.db.customtype;

public enum ServerRemoteAccessMode {
    DISABLED(0),
    CLOUD(1),
    WAN(2);

    private int value;

    ServerRemoteAccessMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Searches the modes in order, and a code with no match falls back to DISABLED; forValue(5),
     * for example, returns DISABLED.
     */
    public static ServerRemoteAccessMode forValue(int value) {
        for (ServerRemoteAccessMode mode : values())
            if (mode.getValue() == value)
                return mode;
        return DISABLED;
    }
}
