package com.Dalterex.Nashawati.mkiapp.music;

import android.os.Binder;

/**
 * The binder a local client gets when binding to the cache service. It hands out the controller
 * directly, since client and service run in the same process.
 */
public class AudioCacheServiceSelector<T extends CacheController> extends Binder {
  private final T controller;

  public AudioCacheServiceSelector(T controller) {
    this.controller = controller;
  }

  public T getController() {
    return controller;
  }
}
