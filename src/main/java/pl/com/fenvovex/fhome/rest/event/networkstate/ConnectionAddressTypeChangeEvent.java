package pl.com.fenvovex.fhome.rest.event.networkstate;

import pl.com.fenvovex.fhome.db.customtype.AddressType;

/**
 * This event is sent when address type has been changed
 */

public class ConnectionAddressTypeChangeEvent {
  private final AddressType currentAddressType;

  public ConnectionAddressTypeChangeEvent(AddressType currentAddressType) {
    this.currentAddressType = currentAddressType;
  }

  public AddressType getCurrentAddressType() {
    return currentAddressType;
  }

}
