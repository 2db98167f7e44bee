/*
 * An SSDP control point whose parameterless start and search calls default to an MX of 3, and
 * whose searches are sent through its own response-socket list built with no bind addresses
 * instead of the inherited one.
 */
package pl.fenvovex.radio.searchserver;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.ssdp.SSDPSearchRequest;

public class HomerControlPoint extends ControlPoint {

  private final HomerSSDPSearchResponseSocketList ssdpSearchResponseSocketList;

  public HomerControlPoint() {
    super(8008, 8058);
    ssdpSearchResponseSocketList = new HomerSSDPSearchResponseSocketList(null);
  }

  @Override
  public boolean start(String searchTarget) {
    return start(searchTarget, 3);
  }

  @Override
  public boolean start() {
    return start("upnp:rootdevice", 3);
  }

  @Override
  public void search(String target) {
    search(target, 3);
  }

  @Override
  public void search(String target, int mx) {
    SSDPSearchRequest req = new SSDPSearchRequest(target, mx);
    ssdpSearchResponseSocketList.post(req);
  }

}
