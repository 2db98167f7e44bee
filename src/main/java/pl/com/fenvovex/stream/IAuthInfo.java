/*
 * Credentials and resource id that CameraStreamLib reads on each request.
 */
package pl.com.fenvovex.stream;

public interface IAuthInfo {

    String getUserName();

    String getPasswordHash();

    String getResourceId();
}
