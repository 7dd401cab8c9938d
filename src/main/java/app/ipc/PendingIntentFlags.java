package app.ipc;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Compat constant for the {@link android.app.PendingIntent} mutable flag,
 * which only exists on API 31+.
 */
public abstract class PendingIntentFlags {

    /** {@code PendingIntent.FLAG_MUTABLE} on API 31+; otherwise 0. */
    public static final int mutableFlag = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
}
