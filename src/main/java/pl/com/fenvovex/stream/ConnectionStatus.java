/*
 * Holds the status codes and their user-facing messages. The int constants are what
 * nativeReceivedStatus switches on, and the nested enum ties each status name to a string resource
 * read through a Context. No code maps a constant to its enum entry, so the two lists are kept in
 * step by hand.
 */
package pl.com.fenvovex.stream;

import android.content.Context;

public class ConnectionStatus {
    public static final int CONN_ST_ESTABLISHED_VALUE = 0;
    public static final int CONN_ST_ESTABLISHED_PTZ_VALUE = 1;
    public static final int CONN_ST_BAD_EMAIL_VALUE = 2;
    public static final int CONN_ST_BAD_PASSWD_VALUE = 3;
    public static final int CONN_ST_UNAUTHORIZED_VALUE = 4;
    /**
     * The values skip 5, so from here on a constant no longer equals its enum ordinal:
     * CONN_ST_CAMERA_NOT_RESPONDING is 6 here but has ordinal 5 in the enum.
     */
    public static final int CONN_ST_CAMERA_NOT_RESPONDING_VALUE = 6;
    public static final int CONN_ST_CAMERA_NOT_SUPPORTED_VALUE = 7;
    public static final int CONN_ST_RESOURCE_NOT_RESPONDING_VALUE = 8;
    public static final int CONN_ST_RESOURCE_BANNED_VALUE = 9;
    public static final int CONN_ST_RESOURCE_BLOCKED_VALUE = 10;
    public static final int CONN_ST_DISCONNECTED_VALUE = 11;
    public static final int CONN_ST_BAD_SESSION_ID_VALUE = 12;
    public static final int CONN_ST_STREAM_STARTED_VALUE = 13;
    public static final int CONN_ST_STREAM_STOPED_VALUE = 14;
    public static final int CONN_ST_SESSION_RENEWED_VALUE = 15;
    public static final int CONN_ST_CAMERA_LIST_SET_VALUE = 16;

    public enum ConnectionStatusEnum {

        CONN_ST_ESTABLISHED(R.string.CONN_ST_ESTABLISHED),
        CONN_ST_ESTABLISHED_PTZ(R.string.CONN_ST_ESTABLISHED_PTZ),
        CONN_ST_BAD_EMAIL(R.string.CONN_ST_BAD_EMAIL),
        CONN_ST_BAD_PASSWD(R.string.CONN_ST_BAD_PASSWD),
        CONN_ST_UNAUTHORIZED(R.string.CONN_ST_UNAUTHORIZED),
        CONN_ST_CAMERA_NOT_RESPONDING(R.string.CONN_ST_CAMERA_NOT_RESPONDING),
        CONN_ST_CAMERA_NOT_SUPPORTED(R.string.CONN_ST_CAMERA_NOT_SUPPORTED),
        CONN_ST_RESOURCE_NOT_RESPONDING(R.string.CONN_ST_RESOURCE_NOT_RESPONDING),
        CONN_ST_RESOURCE_BANNED(R.string.CONN_ST_RESOURCE_BANNED),
        CONN_ST_RESOURCE_BLOCKED(R.string.CONN_ST_RESOURCE_BLOCKED),
        CONN_ST_DISCONNECTED(R.string.CONN_ST_DISCONNECTED),
        CONN_ST_BAD_SESSION_ID(R.string.CONN_ST_BAD_SESSION_ID),
        CONN_ST_STREAM_STARTED(R.string.CONN_ST_STREAM_STARTED),
        CONN_ST_STREAM_STOPED(R.string.CONN_ST_STREAM_STOPED),
        CONN_ST_SESSION_RENEWED(R.string.CONN_ST_SESSION_RENEWED),
        CONN_ST_CAMERA_LIST_SET(R.string.CONN_ST_CAMERA_LIST_SET);

        /**
         * The id passed to Context.getString, fixed for each constant when the enum is built.
         */
        private int resourceId;

        private ConnectionStatusEnum(int resourceId) {
            this.resourceId = resourceId;
        }

        /**
         * Looked up on each call with the given context, so the text follows that context's
         * current locale.
         */
        public String getMessage(Context context) {
            return context.getString(resourceId);
        }
    }
}
