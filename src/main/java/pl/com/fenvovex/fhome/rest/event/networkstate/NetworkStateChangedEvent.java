package pl.com.fenvovex.fhome.rest.event.networkstate;

/**
 * This is bus service. Network status checker class send it when network state has been changed
 * from one to another.
 */

public class NetworkStateChangedEvent {
  private final Integer currentInterface;
  private final Integer previousInterface;

  public NetworkStateChangedEvent(Integer currentInterface, Integer previousInterface) {
    this.currentInterface = currentInterface;
    this.previousInterface = previousInterface;
  }

  public NetworkStateChangedEvent(Integer currentInterface) {
    this.currentInterface = currentInterface;
    this.previousInterface = null;
  }

  /**
   * Integer code of connected interface
   *
   * @return Integer value for connection interface. Can be null.
   */
  public Integer getCurrentInterface() {
    return currentInterface;
  }

  /**
   * Connection interface - integer
   *
   * @return Integer value for connection interface. Can be null.
   */
  public Integer getPreviousInterface() {
    return previousInterface;
  }
}
