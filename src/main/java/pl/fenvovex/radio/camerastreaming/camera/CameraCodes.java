/*
 * Shared integer constants for camera code: positive codes 1 to 8 name failure kinds (connection,
 * authorization, proxy, snapshot, response, configuration, memory, timeout), and negative values
 * name camera movement directions and stop commands.
 */
package pl.fenvovex.radio.camerastreaming.camera;

public interface CameraCodes {

  int CAMERA_ERROR_CONNECTION               = 1;
  int CAMERA_ERROR_AUTHORIZATION            = 2;
  int CAMERA_ERROR_SOCKS_FAILURE            = 3;
  int CAMERA_ERROR_NOT_A_SNAPSHOT           = 4;
  int CAMERA_ERROR_RESPONSE_FAILURE         = 5;
  int CAMERA_ERROR_NOT_CONFIGURED           = 6;
  int CAMERA_ERROR_OUT_OF_MEMORY        		= 7;
  int CAMERA_ERROR_CONNECTION_TIMEOUT       = 8;

  /**
   * Direction codes are negative, so they never overlap the positive error codes above.
   */
  int DIRECTION_LEFT                        = -1;
  int DIRECTION_RIGHT                       = -2;
  int DIRECTION_UP                          = -3;
  int DIRECTION_DOWN                        = -4;

  int DIRECTION_STOP												= -5;
  int DIRECTION_PAN                    			= -7;
  int DIRECTION_PATROL                      = -8;

  int DIRECTION_STOPREQ                     = -9;


}
