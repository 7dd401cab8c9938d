/*
 * Tests the notification switch on screen 8 of MainActivity against the push server. For a
 * registered device the switch sets the server's GAS0002 category to T or F. For an unregistered
 * one it first registers through a token request that GooglePush answers or fails. Rejected
 * replies show a dialog giving the reason, and the tests check the switch, the stored category and
 * the stored device ID afterwards.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import app.prefs.PrefStore;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;

import org.junit.Test;

import registration.RegistrationNotifier;
import registration.ResponseHandler;
import stub.push.GooglePush;
import support.AppTest;

public class NotificationsTest extends AppTest {

    /**
     * Opens the notifications screen at index 8 and lets it settle before the switch is read.
     */
    private static MainActivity notificationsScreen() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class));
        main.showFragment(8);
        settle();
        return main;
    }

    private static CheckBox toggle(MainActivity main) {
        return main.findViewById(R.id.notifyToggle);
    }

    @Test
    public void turningOffAndOnWhileRegisteredUpdatesTheServersCategory() throws Exception {
        String id = registeredDevice();
        MainActivity main = notificationsScreen();
        assertTrue(toggle(main).isChecked());

        // Each click sends an update. The test waits for the server's stored category to change,
        // then settles so the switch and setting_android_cat show the confirmed value. No dialog
        // appears on success.
        toggle(main).performClick();
        waitFor("category F", () -> "F".equals(server.push.devices.get(id).categories.get("GAS0002")));
        settle();
        assertFalse(toggle(main).isChecked());
        assertEquals("F", PrefStore.getString(prefs(), "setting_android_cat"));

        toggle(main).performClick();
        waitFor("category T", () -> "T".equals(server.push.devices.get(id).categories.get("GAS0002")));
        settle();
        assertTrue(toggle(main).isChecked());
        assertEquals("", dialogTexts());
    }

    @Test
    public void aRejectedUpdateFlipsTheSwitchBackAndShowsWhy() throws Exception {
        registeredDevice();
        MainActivity main = notificationsScreen();

        // With the server clock an hour ahead the update is refused and a date dialog appears,
        // while the switch stays checked.
        server.push.clockOffsetMs = 3600_000L;
        toggle(main).performClick();
        waitFor("the date dialog", () -> dialogTexts().contains("date"));
        assertTrue(toggle(main).isChecked());
        clickDialogButton("Cancel");

        server.push.clockOffsetMs = 0;
        // Emptying the server's devices makes the ID unknown. The server dialog appears, the
        // switch stays checked, the stored category is F and the device ID is removed from
        // preferences.
        server.push.devices.clear();
        toggle(main).performClick();
        waitFor("the server dialog", () -> dialogTexts().contains("cannot be reached"));
        assertTrue(toggle(main).isChecked());
        assertEquals("F", PrefStore.getString(prefs(), "setting_android_cat"));
        assertEquals(null, PrefStore.getString(prefs(), "fcm_devId"));
    }

    @Test
    public void turningOnWhileUnregisteredRegistersThroughTheTokenRequest() throws Exception {
        // While unregistered the switch starts off. Clicking it sends a token request, and
        // answering it registers the device, sets the category to T and stores an ID the server
        // knows.
        GooglePush.install(app());
        MainActivity main = notificationsScreen();
        assertFalse(toggle(main).isChecked());

        toggle(main).performClick();
        waitFor("the token request", () -> GooglePush.answerRegistrations(app()) > 0);
                waitFor("category T", () -> "T".equals(PrefStore.getString(prefs(), "setting_android_cat")));
        settle();
        assertTrue(toggle(main).isChecked());
        assertEquals("", dialogTexts());
        assertTrue(server.push.devices.containsKey(PrefStore.getString(prefs(), "fcm_devId")));
    }

    @Test
    public void aFailedTokenRequestUnchecksTheSwitchAndSaysWhy() throws Exception {
        GooglePush.install(app());
        MainActivity main = notificationsScreen();
        toggle(main).performClick();
        // Status W marks a pending token request. A registration broadcast carrying an error then
        // unchecks the switch, sets status U and category F, and shows the server dialog.
        waitFor("the waiting status", () -> "W".equals(PrefStore.getString(prefs(), "status")));
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app().getPackageName())
                .putExtra("error", "SERVICE_NOT_AVAILABLE"));
        waitFor("the error dialog", () -> dialogTexts().contains("cannot be reached"));
        assertFalse(toggle(main).isChecked());
        assertEquals("U", PrefStore.getString(prefs(), "status"));
        assertEquals("F", PrefStore.getString(prefs(), "setting_android_cat"));
    }

    @Test
    public void otherServerFailuresOnlySayTheServerIsUnavailableAndSuccessClearsTheWarnings() throws Exception {
        String id = registeredDevice();
        MainActivity main = notificationsScreen();
        // A date-error notification is posted first. A 503 only shows the server dialog and keeps
        // the device ID, while a 200 clears every notification.
        RegistrationNotifier.showDateErrorNotification(app(), R.Drawables.icTime, R.Strings.errorTime, R.Strings.errorTimeNotifyText);

        ResponseHandler.handleResponse(main, 503);
        settle();
        assertTrue(dialogTexts().contains("cannot be reached"));
        assertEquals(id, PrefStore.getString(prefs(), "fcm_devId"));

        ResponseHandler.handleResponse(main, 200);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }
}
