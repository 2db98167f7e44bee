/*
 * Callbacks from HomerSearcher: each probed device, the final device list, and elapsed search
 * progress in percent.
 */
package pl.fenvovex.radio.searchserver;

import java.util.List;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;

public interface HomerSearchListener {
  
  void onFindConnection(NetworkConnection connection);
  
  void onSearchFinished(List<NetworkConnection> connections);

  void onUpdateProgress(int progress);
}
