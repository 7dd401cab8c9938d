/*
 * Decides how a suppressed exception is attached. If the SDK level is KitKat or newer, or cannot
 * be detected, it calls Throwable.addSuppressed directly; otherwise it falls back to the
 * Suppressor superclass. The SDK level is read once, by reflection, when the nested holder class
 * is first used.
 */
package app.compat;

import android.os.Build;

import java.lang.reflect.Field;

import util.suppress.Suppressor;

/**
 * Suppression-compatibility class for API 19 using Android SDK detection.
 */
public abstract class SuppressionCompat extends Suppressor {

  private static final class SdkInfo {
    public static final SdkInfo instance = new SdkInfo();
    public static final Integer sdkInt = detectSdkInt();

    /**
     * Returns null if reflection throws anything, if the value is not an Integer, or if the level
     * is zero or below.
     */
    private static Integer detectSdkInt() {
      try {
        Class versionClass = Class.forName("android.os.Build$VERSION");
        Field sdkIntField = versionClass.getField("SDK_INT");
        Object sdkIntObj = sdkIntField.get(null);

        if(sdkIntObj instanceof Integer) {
          int sdkInt = ((Integer) sdkIntObj).intValue();

          if(sdkInt > 0) {
            return Integer.valueOf(sdkInt);
          }
        }
      } catch(Throwable th) {
        // Ignore
      }

      return null;
    }
  }

  private final boolean isAtLeast(int apiLevel) {
    Integer sdkInt = SdkInfo.sdkInt;

    // An unknown level (null) counts as new enough, so failed detection takes the platform path.
    return (sdkInt == null) || (sdkInt.intValue() >= apiLevel);
  }

  @Override
  public void addSuppressed(Throwable throwable, Throwable suppressed) {
    if(isAtLeast(Build.VERSION_CODES.KITKAT)) {
      throwable.addSuppressed(suppressed);
    } else {
      super.addSuppressed(throwable, suppressed);
    }
  }
}
