package com.Dalterex.Nashawati.mkiapp.music;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Answers questions about the screen the app is shown on.
 */
public final class ScreenUtils {
  private ScreenUtils() {
  }

  /**
   * True for a screen of the large or extra-large size class.
   */
  public static boolean isLargeScreen(Context context) {
    int size = context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * The width of the screen in pixels.
   */
  public static int getScreenWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
