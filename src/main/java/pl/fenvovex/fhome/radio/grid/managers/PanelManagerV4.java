/*
 * Adds battery reporting on top of PanelManagerV3 and builds secure WebSocket local addresses.
 * registerBatteryBroadCastRecevier() asks the server through mSocketUtils whether this device,
 * keyed by the stored user id or the device model, must report its battery. It then listens for
 * battery and power broadcasts. A reading is sent as a whole percentage only while the server
 * requires it and only when it differs from the last value sent. pause() turns reporting off and
 * unregisters the receiver.
 */
package pl.fenvovex.fhome.radio.grid.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import java.net.URI;

import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.fenvovex.fhome.radio.grid.EditorApplication;

public class PanelManagerV4 extends PanelManagerV3 {
  private final String TAG = PanelManagerV4.class.getSimpleName();
  /**
   * Set only from the server's answer in batteryStatusRequired() and cleared by pause(); readings
   * that arrive while it is false are dropped.
   */
  private boolean isSupportBatteryStatus = false;
  /**
   * Last percentage sent; the -1 stored after each server answer forces the next reading to be
   * sent.
   */
  private int lastBatteryLevel = 0;

  private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateBatteryData(intent);
    }
  };

  @Override
  public void pause() {
    super.pause();
    isSupportBatteryStatus = false;
    unRegisterBatteryReceiver(EditorApplication.context());
  }

  @Override
  public URI getLocalAddress(String ip) {
    Log.d(TAG, "getLocalAddress(), ip: " + ip);
    return URI.create("wss://" + ip + ":56789");
  }

  @Override
  protected void batteryStatusRequired() {
    super.batteryStatusRequired();

    String id = getDeviceName();
    mSocketUtils.isBatteryStatusRequired(id, new OperationResultListener<Boolean>() {
      @Override
      public void success(Boolean isRequired) {
        Log.d(TAG, "batteryStatusRequired() " + isRequired);
        lastBatteryLevel = -1;

        if (isRequired != null && isRequired) {
          isSupportBatteryStatus = true;
        } else {
          isSupportBatteryStatus = false;
        }
      }

      @Override
      public void failure(Throwable error) {
        Log.d(TAG, "battery support failure", error);
      }
    });
  }

  private String getDeviceName() {
    // Mode 0 is Context.MODE_PRIVATE; the device model is used when no userId is stored.
    SharedPreferences settings = EditorApplication.getInstance().getSharedPreferences("UserSettings", 0);
    return settings.getString("userId", Build.MODEL);
  }

  public void registerBatteryBroadCastRecevier(Context context) {
    Log.d(TAG, "registerBatteryBroadCastRecevier()");
    batteryStatusRequired();

    // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current reading at once,
    // possibly before the server has answered and while reporting is still off.
    IntentFilter ifilter = new IntentFilter();
    ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
    ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
    context.registerReceiver(batteryInfoReceiver, ifilter);
  }

  public void unRegisterBatteryReceiver(Context context) {
    Log.d(TAG, "unRegisterBatteryReceiver()");
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, as
    // after a second pause(), so the exception is caught and logged.
    try {
      context.unregisterReceiver(batteryInfoReceiver);
    } catch (Exception e) {
      Log.e(TAG, "unRegisterBatteryReceiver()", e);
    }
  }

  private void updateBatteryData(Intent intent) {
    // Power connected and disconnected broadcasts carry no battery extras, so they fall into the
    // no-battery branch.
    boolean isPresent = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
    Log.d(TAG, "Battery present + " + isPresent);
    if (isPresent) {
      //Battery present in the device
      int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      Log.d(TAG, "Battery level + " + level + " scale: " + scale);
      if (level != -1 && scale != -1) {

        if (!isSupportBatteryStatus) {
          return;
        }

        // Level 45 on scale 50 gives 90; the float result is truncated, so level 2 on scale 3
        // gives 66.
        int percentage = (int) ((level / (float) scale) * 100);
        if (percentage != lastBatteryLevel || lastBatteryLevel == -1) {
          sendBatteryLevel(percentage);
        }
      }
    } else {
      Log.d(TAG, "No Battery present");
    }
  }

  private void sendBatteryLevel(int percent) {
    Log.d(TAG, "Battery percentage: " + percent);
    lastBatteryLevel = percent;

    String id = getDeviceName();
    mSocketUtils.batteryStatus(id, percent, new OperationResultListener<Void>() {
      @Override
      public void success(Void result) {
        Log.d(TAG, "battery level ok");
      }

      @Override
      public void failure(Throwable error) {
        Log.d(TAG, "battery level failure", error);
      }
    });
  }
}
