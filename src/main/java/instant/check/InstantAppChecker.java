package instant.check;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

/**
 * This class provides a simple query for is-instant-app runtime state. The result will be based on
 * the Context object used.
 */
public abstract class InstantAppChecker {
  /** The cached application context. */
  private static Context appContext;

  /** The cached instant app value. */
  private static Boolean cachedInstantResult;

  /**
   * The result is cached for one application context. A call with a different application context
   * recomputes it. Synchronized because both static fields are read and written together.
   */
  public static synchronized boolean isInstantApp(Context context) {
    final Context applicationContext = context.getApplicationContext();
    if (appContext != null && cachedInstantResult != null && appContext == applicationContext) {
      return cachedInstantResult;
    }
    cachedInstantResult = null;
    if (PlatformVersion.isAtLeastO()) {
      cachedInstantResult = applicationContext.getPackageManager().isInstantApp();
    } else {
      try {
        // Before Android O, the app counts as an instant app only if this runtime class can be
        // loaded.
        context
            .getClassLoader()
            .loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
        cachedInstantResult = Boolean.TRUE;
      } catch (ClassNotFoundException e) {
        cachedInstantResult = Boolean.FALSE;
      }
    }
    appContext = applicationContext;
    return cachedInstantResult;
  }
}
