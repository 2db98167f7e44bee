/*
 * Names the integer status codes for a network connection. The values skip numbers and do not
 * follow declaration order; for example, CONNECTED is 4 and CONFIGURED is 5.
 */
package pl.com.fenvovex.fhome.db.manager;

public class ConnectionStatus {
    public static final int UNKNOW = 0;
    public static final int CONNECTING = 1;
    public static final int FAILED = 2;
    public static final int CONFIGURED = 5;
    public static final int CONNECTED = 4;
    public static final int AUTHORIZATION_FAILED = 16;
    public static final int LOGIN_NOT_RECOGNIZED = 17;
    public static final int CONNECTION_ERROR = 18;
    public static final int DISCONNECTED = 19;
}
