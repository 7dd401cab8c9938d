package app.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Compat shim for registering a {@link android.content.BroadcastReceiver},
 * passing the exported flag where flags are supported.
 */
public abstract class ReceiverCompat extends androidx.core.content.ContextCompat {

    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            int flags = Build.VERSION.SDK_INT >= 33 ? Context.RECEIVER_EXPORTED : 0;
            // RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver.
            return context.registerReceiver(receiver, filter, flags);
        }
        // On platforms without flag support, the two-argument overload is used.
        return context.registerReceiver(receiver, filter);
    }
}
