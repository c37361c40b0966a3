package com.Dalterex.Nashawati.mkiapp.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the system for the app's services under Robolectric, which only records the
 * intents that start them: it creates each service once, hands it the intents started since, waits
 * for an IntentService's worker, and lets the main looper deliver what they broadcast.
 */
final class ServiceHost {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> running = new HashMap<>();
  private final String tmpDir = System.getProperty("java.io.tmpdir");
  private int startId;

  ServiceHost() {
    // As on a device, where java.io.tmpdir is the app's cache directory.
    System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
  }

  /**
   * Destroys the services it created and gives java.io.tmpdir back.
   */
  void stop() {
    for (Service service : running.values()) {
      service.onDestroy();
    }
    System.setProperty("java.io.tmpdir", tmpDir);
  }

  /**
   * Creates the cache service and has a bindService for it connect to its binder.
   */
  AudioCacheService bindCacheService() {
    AudioCacheService service = (AudioCacheService) service(AudioCacheService.class.getName());
    ComponentName name = new ComponentName(app, AudioCacheService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(name,
        service.onBind(new Intent().setComponent(name)));
    return service;
  }

  Service service(String className) {
    Service service = running.get(className);
    if (service == null) {
      try {
        service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class))
            .create().get();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      running.put(className, service);
    }
    return service;
  }

  /**
   * Runs until no service was started and the main looper has nothing left to do.
   */
  void runAll() {
    Looper mainLooper = Looper.getMainLooper();
    shadowOf(mainLooper).idle();
    for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
        intent = shadowOf(app).getNextStartedService()) {
      String className = intent.getComponent().getClassName();
      // Robolectric lists a bindService's intent too; the app binds the cache with no action.
      if (intent.getAction() == null && className.equals(AudioCacheService.class.getName())) {
        continue;
      }
      Service service = service(className);
      service.onStartCommand(intent, 0, ++startId);
      if (service instanceof IntentService) {
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
      }
      shadowOf(mainLooper).idle();
    }
  }
}
