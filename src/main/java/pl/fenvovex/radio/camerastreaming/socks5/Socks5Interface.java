/*
 * SOCKS5 command bytes for TCP connect and UDP associate, plus negative error codes for error
 * listeners.
 */
package pl.fenvovex.radio.camerastreaming.socks5;

public interface Socks5Interface {
  public Boolean DebugableSocks = false;

  byte CONN_TYPE_TCP                = 1;
  byte CONN_TYPE_UDP                = 3;

  int ERROR_INVALID_SOCKS5          = -1;
  int ERROR_INVALID_AUTH            = -2;
  int ERROR_INVALID_DSTCONN         = -3;
}
