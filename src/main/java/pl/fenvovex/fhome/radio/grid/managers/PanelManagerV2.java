/*
 * Loads the grid's cell configuration from the server once per connection and keeps cell statuses
 * current. panelConfig() and loadPanels() either reuse a configuration that the current connection
 * already marks as downloaded or request it with allConfigs. The shared callback saves the cells,
 * marks the connection, clears the inherited mPanelsDownloading flag, posts PanelLoadedEvent and
 * starts autoRefresh(). allPanelsResult() records the server's panel ids on the connection before
 * running panelConfig(). Clicks and updates go through loadCells(), which fetches every status for
 * the connection and hands them to the inherited handleStatusResponse().
 */
package pl.fenvovex.fhome.radio.grid.managers;

import android.app.Activity;
import android.util.Log;

import com.fenvovex.fhomeradio.common.CommonApplication;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.eventbus.EventBus;

import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.CellStatus;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.db.util.OperationFinishedListener;
import pl.com.fenvovex.fhome.rest.RestApplication;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.cell.CellList;
import pl.com.fenvovex.fhome.rest.model.config.Config;
import pl.com.fenvovex.fhome.rest.model.panel.allpanels.AllPanels;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;
import pl.fenvovex.fhome.radio.grid.events.PanelLoadedEvent;
import pl.fenvovex.fhome.radio.grid.events.PanelLoadedFailedEvent;
import pl.fenvovex.fhome.radio.grid.utils.AppVersionManager;

class PanelManagerV2 extends PanelManager {

  private final String TAG = PanelManagerV2.class.getSimpleName();

  /**
   * One listener instance serves every allConfigs request made by panelConfig(), so it keeps no
   * per-request state.
   */
  private HttpCallbackListener<Config> cellConfigListHttpCallbackListener = new HttpCallbackListener<Config>() {

    @Override
    public Class<Config> getResponseClass() {
      return Config.class;
    }

    @Override
    public void onResponseSuccess(Config response, HttpStatus status, Map<String, Object> requestHeaders) {
      // The cells are saved before the connection is marked. The connection is marked even when
      // panelConfigResult() returned early on a null or empty config, so later panelConfig() calls
      // post PanelLoadedEvent without asking the server again.
      panelConfigResult(response);
      mNetworkConnectionManager.getCurrentConnection().setConfigDownloaded(true);
      mNetworkConnectionManager.getCurrentConnection().update();
      mPanelsDownloading = false;
      EventBus.getDefault().post(new PanelLoadedEvent());
      autoRefresh();
    }

    @Override
    public void onResponseError(String requestError, Throwable e, HttpStatus status) {
      // The connection stays unmarked, so the next panelConfig() requests the config again; the
      // failure is posted, as PanelManagerV1 does, so a screen waiting for the panels stops waiting.
      Log.e(TAG, String.format("cells config (GetTouches) requestError: %s", requestError));
      mPanelsDownloading = false;
      EventBus.getDefault().post(new PanelLoadedFailedEvent());
    }

    @Override
    public void onRequestError(String requestError, Throwable e) {
      Log.e(TAG, String.format("cells config (GetTouches) requestError: %s", requestError));
      mPanelsDownloading = false;
      EventBus.getDefault().post(new PanelLoadedFailedEvent());
    }
  };

  @Override
  protected void panelConfig() {
    // Once the connection holds the config, no request is made: the loaded event is posted at once
    // and auto refresh resumes.
    if (mNetworkConnectionManager.getCurrentConnection().isConfigDownloaded()) {
      EventBus.getDefault().post(new PanelLoadedEvent());
      autoRefresh();
    } else {
      CommonApplication.getRestResourceManager().cellResource()
          .allConfigs(this.cellConfigListHttpCallbackListener, HttpRequestAdditionalParameters.Builder.empty());
    }
  }

  @Override
  public void cellClicked(final Cell cell, CellStatus cellStatus, final boolean longClick) {
    // Pending requests are cancelled first, and the click is sent and the statuses are reloaded
    // only once cancelling has finished, so this cancelling can't drop the click.
    RestApplication.getRestClient().cancelAllRequests(new OperationFinishedListener() {
      @Override
      public void onFinished() {
        PanelManagerV2.super.cellClicked(cell, cellStatus, longClick);
        loadCells();
      }
    });
  }

  @Override
  protected void updateCells(String message, OperationFinishedListener operationFinishedListener) {
    // The message is not used; any update reloads every status for the current connection and
    // passes the listener on to loadCells.
    loadCells(operationFinishedListener);
  }

  @Override
  public void loadPanels() {
    Log.d(TAG, "loadPanels");
    // Same outcome as panelConfig() when the config is already present, except that autoRefresh()
    // runs before the event is posted.
    if (!mNetworkConnectionManager.getCurrentConnection().isConfigDownloaded()) {
      panelConfig();
    } else {
      Log.d(TAG, "loadPanels, notify onPanelLoaded");
      autoRefresh();
      EventBus.getDefault().post(new PanelLoadedEvent());
    }
  }

  @Override
  public URI getLocalAddress(String ip) {
    return null;
  }

  @Override
  public void importServerPanelsIntoApp(Activity currentActivity, ImportServerPanelIntoAppStatusListener importServerPanelIntoAppStatusListener) {
    // in this version there aren't any panels on server
    Log.e(TAG, "there aren't any panels on server in this version");
  }

  @Override
  protected void allPanelsResult(AllPanels panels) {
    clearCache();

    AppVersionManager.instance().analyzeProjectVersion(panels);

    Log.d(TAG, "allPanelsResult()");
    StringBuilder stringBuilder = new StringBuilder();

    // Joins the object ids of the mobile display properties, each followed by a separator: ids 3
    // and 7 give "3;7;", and an empty list gives an empty string.
    for (int i = 0; i < panels.getMobileDisplayProperties().size(); i++) {
      stringBuilder.append(String.valueOf(panels.getMobileDisplayProperties().get(i).getObjectId()));
      stringBuilder.append(";");
    }

    mNetworkConnectionManager.getCurrentConnection().setServerPanelIds(stringBuilder.toString());
    mNetworkConnectionManager.getCurrentConnection().update();
    // The panel ids are stored and saved on the connection before panelConfig() runs, so they are
    // in place whichever path panelConfig() takes.
    panelConfig();
  }

  private void loadCells() {
    loadCells(null);
  }

  /**
   * A new callback is built on each call, so each request carries its own listener. That listener
   * reaches handleStatusResponse() only on success; both error paths only log and never call it.
   */
  private void loadCells(final OperationFinishedListener operationFinishedListener) {
    HttpCallbackListener<CellList> allCellHttpCallbackListener = new HttpCallbackListener<CellList>() {
      @Override
      public Class<CellList> getResponseClass() {
        return CellList.class;
      }

      @Override
      public void onResponseSuccess(CellList response, HttpStatus status, Map<String, Object> requestHeaders) {
        handleStatusResponse(response.getCellStatuses(), operationFinishedListener);
      }

      @Override
      public void onResponseError(String requestError, Throwable e, HttpStatus status) {
        Log.e(TAG, String.format("all cells error, message=%s, error=%s, httpstatus=%s", requestError, e, status));
      }

      @Override
      public void onRequestError(String requestError, Throwable e) {
        Log.e(TAG, String.format("all cells error, message=%s, error=%s", requestError, e));
      }
    };
    CommonApplication.getRestResourceManager().cellResource()
        .allCells(mNetworkConnectionManager.getCurrentConnection(), allCellHttpCallbackListener,
            HttpRequestAdditionalParameters.Builder.empty());
  }

  @Override
  public String getVersion() {
    return "V2";
  }

  private void panelConfigResult(Config response) {
    // A null response, missing display properties or an empty config list ends here without saving
    // anything, so the cells already stored stay as they were.
    if (response == null || response.getMobileDisplayProperties() == null ||
        CollectionUtils.isEmpty(response.getMobileDisplayProperties().getCellConfigs())) {
      Log.w(TAG, "cell configs list is empty");
      return;
    }

    List<Cell> cellList = new ArrayList<>();
    // Each config becomes one Cell through the inherited getCell(), with null as its first
    // argument, so the list holds one cell per config.
    for (int i = 0; i < response.getMobileDisplayProperties().getCellConfigs().size(); i++) {
      cellList.add(getCell(null, response.getMobileDisplayProperties().getCellConfigs().get(i)));
    }
    if (CollectionUtils.isNotEmpty(cellList)) {
      CellService.instance().save(cellList);
      mNetworkConnectionManager.getCurrentConnection().resetCells();
    }
  }
}
