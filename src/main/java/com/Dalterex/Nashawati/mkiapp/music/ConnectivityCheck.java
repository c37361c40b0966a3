package com.Dalterex.Nashawati.mkiapp.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, for callers without a Context at hand.
 */
public final class ConnectivityCheck {
  private ConnectivityCheck() {
  }

  /**
   * Asks ConnectivityManager about the active network. The application is found through the hidden
   * ActivityThread.currentApplication(); without it the answer is false.
   */
  public static boolean isAvailable() {
    Context context;
    try {
      context = (Context) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
    } catch (ReflectiveOperationException e) {
      return false;
    }
    if (context == null)
      return false;
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (manager == null)
      return false;
    // getActiveNetworkInfo is deprecated from API 29 but is the one call that works back to 16.
    NetworkInfo info = manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
}
