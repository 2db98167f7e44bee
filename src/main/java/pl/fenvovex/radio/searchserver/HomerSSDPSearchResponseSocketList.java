/*
 * Sends an SSDP search request from every socket in the list, choosing the multicast group to
 * match each socket's address family, and reports whether all sends succeeded.
 */
package pl.fenvovex.radio.searchserver;

import android.util.Log;

import java.net.InetAddress;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.ssdp.SSDP;
import org.cybergarage.upnp.ssdp.SSDPSearchRequest;
import org.cybergarage.upnp.ssdp.SSDPSearchResponseSocket;
import org.cybergarage.upnp.ssdp.SSDPSearchResponseSocketList;

public class HomerSSDPSearchResponseSocketList extends SSDPSearchResponseSocketList {
    private static final String TAG = HomerSSDPSearchResponseSocketList.class.getSimpleName();
    
  public HomerSSDPSearchResponseSocketList(InetAddress[] binds) {
    super(binds);
  }

  @Override
  public SSDPSearchResponseSocket getSSDPSearchResponseSocket(int n) {
    // Out-of-range indexes give null instead of reaching the superclass, and post skips null
    // sockets.
    return n < size() ? super.getSSDPSearchResponseSocket(n) : null;
  }
  
  @Override
  public boolean post(SSDPSearchRequest req) {
    boolean isSuccess = true;
    int sockCnt = size();
    for (int n = 0; n < sockCnt; n++) {
      SSDPSearchResponseSocket sock = getSSDPSearchResponseSocket(n);
      if (sock == null) {
          Log.w(TAG, "sock is null");
        continue;
       }
      String localAddr = sock.getLocalAddress();
      // The shared request is stamped with each socket's local address just before that socket
      // sends it.
      req.setLocalAddress(localAddr);
      String ssdpMultiAddr = (HostInterface.isIPv6Address(localAddr)) ? SSDP.getIPv6Address() : SSDP.ADDRESS;

      // One failed send marks the result false, but the loop still tries the remaining sockets; an
      // empty list returns true.
      if (!sock.post(ssdpMultiAddr, SSDP.PORT, req))
        isSuccess = false;
    }
    return isSuccess;
  }
}
