/*
 * Wraps a Context to answer package and permission questions, mostly by delegating to
 * PackageManager. It also decides whether a Binder caller is an instant app or owns a given
 * package. Lookups by package name throw NameNotFoundException when no such package is installed.
 */
package instant.check;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import com.google.android.gms.common.util.PlatformVersion;

/**
 * This class provides common support for accessing the underlying Android system.
 */
public class PackageHelper {

  protected final Context context;

  public PackageHelper(Context context) {
    this.context = context;
  }

  /**
   * @see Context#checkCallingOrSelfPermission(String)
   */
  public int checkCallingPermission(String permission) {
    return context.checkCallingOrSelfPermission(permission);
  }
  /**
   * @see PackageManager#checkPermission(String, String)
   */
  public int checkPackagePermission(String permission, String pkgName) {
    return context.getPackageManager().checkPermission(permission, pkgName);
  }

  /**
   * @see PackageManager#getApplicationInfo(String, int)
   */
  public ApplicationInfo getApplicationInfo(String packageName, int minFlags)
      throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getApplicationInfo(packageName, minFlags);
  }

  /**
   * @see PackageManager#getApplicationLabel(ApplicationInfo)
   */
  public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
    // Looks up the ApplicationInfo with flags 0 and passes it to getApplicationLabel, so an
    // unknown package throws before any label is read.
    return context.getPackageManager().getApplicationLabel(
        context.getPackageManager().getApplicationInfo(
            packageName,
            0
        )
    );
  }


  /**
   * @see PackageManager#getPackageInfo(String, int)
   */
  public PackageInfo getPackageInfo(String packageName, int flag) throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getPackageInfo(packageName, flag);
  }

  /**
   * Returns true if the currently invoking Binder.callingUid is an instant app.
   */
  public boolean isCallerInstantApp() {
    // A call from this process's own uid is answered by InstantAppChecker, which caches its result
    // per application context.
    if (Binder.getCallingUid() == Process.myUid()) {
      return InstantAppChecker.isInstantApp(context);
    }
    // Other callers are resolved to a name and checked only on Android O or later; on older
    // releases, or when no name is found, the result is false.
    if (PlatformVersion.isAtLeastO()) {
      String callerPackage = context.getPackageManager().getNameForUid(Binder.getCallingUid());
      if (callerPackage != null) {
        return context.getPackageManager().isInstantApp(callerPackage);
      }
    }

    return false;
  }

  /** Returns true if the given package belongs to the given uid. */
  public final boolean isCallerPackage(int uid, String packageName) {
    if (PlatformVersion.isAtLeastKitKat()) {
      try {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager == null) {
          // Only SecurityException is caught below, so a missing service propagates as this
          // exception instead of returning false.
          throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
        }
        // checkPackage throws SecurityException when packageName does not belong to uid, and that
        // becomes false.
        appOpsManager.checkPackage(uid, packageName);
        return true;
      } catch (SecurityException ignore) {
        return false;
      }
    } else {
      // Before KitKat the uid's package list is scanned for an exact match; a null name or list
      // gives false.
      String[] packages = context.getPackageManager().getPackagesForUid(uid);
      if (packageName == null || packages == null) {
        return false;
      }

      for (int i = 0; i < packages.length; i++) {
        if (packageName.equals(packages[i])) {
          return true;
        }
      }
      return false;
    }
  }

}
