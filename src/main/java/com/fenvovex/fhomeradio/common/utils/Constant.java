package com.fenvovex.fhomeradio.common.utils;

public class Constant {

    public final static int EMPTY_ALPHA_DIFF = 5;
    public static final String DIR_NAME                              = "FHR";
    public static final String FILE_EXTENSION                          = ".fhr";

    public static final String WEBSOCKET_WSS = "wss://cloud.example/fhr-mobile-interface/";
    /**
     * The cloud relay's address: the setting (system property) fhome.cloud.url, else WEBSOCKET_WSS.
     */
    public static final String CLOUD_URL = System.getProperty("fhome.cloud.url", WEBSOCKET_WSS);
    /**
     * The cloud camera server of CameraStreamActivity: the settings (system properties)
     * fhome.camera.cloud.host and fhome.camera.cloud.port, else 192.168.1.1 and 80.
     */
    public static final String CAMERA_CLOUD_HOST = System.getProperty("fhome.camera.cloud.host", "192.168.1.1");
    public static final int CAMERA_CLOUD_PORT = Integer.getInteger("fhome.camera.cloud.port", 80);
    public static final String WEBSOCKET_HOMER_VERSION_CODE = "2.5.0";
    public static final String DEFAULT_HOMER_VERSION_CODE = "2.4.0";
}
