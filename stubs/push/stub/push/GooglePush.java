/*
 * Stand-in for Google's push service (Firebase Cloud Messaging and the legacy C2DM registration),
 * which can't be reached here. Under Robolectric it hands the app a new FCM token through
 * MyFirebaseMessagingService.onNewToken, delivers data messages through onMessageReceived as real
 * RemoteMessages, and answers the C2DM REGISTER requests the app starts (DefaultOptions.requestToken)
 * with a com.google.android.c2dm.intent.REGISTRATION broadcast carrying a new registration_id.
 */
package stub.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.messaging.RemoteMessage;

import hk.gov.solvalia.gas.ui.activities.MyFirebaseMessagingService;

import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;

public final class GooglePush {
    private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    /** The component that takes REGISTER requests, as the push service's package provides it. */
    public static final ComponentName REGISTRAR = new ComponentName("com.google.android.gsf", "com.google.android.gsf.c2dm.Registrar");

    private GooglePush() {
    }

    /** Makes the REGISTER requests resolve to the registrar, as on a device with the push service. */
    public static void install(Application app) {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(REGISTRAR);
        shadowOf(app.getPackageManager()).addIntentFilterForService(REGISTRAR, new IntentFilter(REGISTER));
    }

    /** Issues a new FCM token to the app, as after a first start or a token rotation. */
    public static String newToken(Application app) {
        String token = "fcm-" + UUID.randomUUID();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(token);
        return token;
    }

    /** Delivers an FCM data message to the app. */
    public static void sendMessage(Application app, Map<String, String> data) {
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
    }

    /** Answers the REGISTER requests started since the last call; returns how many. */
    public static int answerRegistrations(Application app) {
        int answered = 0;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (REGISTER.equals(started.getAction())) {
                Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                        .setPackage(app.getPackageName())
                        .addCategory(app.getPackageName())
                        .putExtra("registration_id", "c2dm-" + UUID.randomUUID());
                app.sendBroadcast(registration);
                answered++;
            }
        }
        return answered;
    }
}
