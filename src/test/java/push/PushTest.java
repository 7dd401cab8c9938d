/*
 * Covers push registration and message handling against the stub push server and the GooglePush
 * stub. It tests registering a device and its category, and registering again on a new token or a
 * server reactivation. It also tests filtering incoming messages by device id, id range and age
 * before a notification is posted, and arming the status poll alarm. Most tests start from
 * registeredDevice() in AppTest and read results back from the shadow notification and alarm
 * managers and from the stub server's device map.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.prefs.PrefStore;
import hk.gov.solvalia.gas.core.services.QueryStatusService;
import hk.gov.solvalia.gas.ui.activities.SplashActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stub.push.GooglePush;
import stub.server.PushServer;
import support.AppTest;

public class PushTest extends AppTest {

    /**
     * Looks up a posted notification by id through the shadow NotificationManager. It returns null
     * when nothing was posted under that id.
     */
    private static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Returns the next alarm held by the shadow AlarmManager. Tests read its repeat interval and
     * trigger time.
     */
    private static ShadowAlarmManager.ScheduledAlarm queryAlarm() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /**
     * Builds the data map of a push message. range is left out when null, and the subject carries
     * en, tc and sc texts. sent is written as a GMT ISO timestamp with milliseconds, the form
     * DateUtils.isoToCompact parses.
     */
    private static Map<String, String> message(String deviceId, String range, Date sent) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        Map<String, String> data = new HashMap<>();
        data.put("device-id", deviceId);
        if (range != null) {
            data.put("device-id-range", range);
        }
        data.put("custom", "{\"criteria\":\"\",\"subject\":{\"en\":\"New app released\",\"tc\":\"tc subject\",\"sc\":\"sc subject\"}}");
        data.put("timestamp", iso.format(sent));
        data.put("id", "42");
        data.put("message", "body");
        data.put("type", "Alert");
        data.put("source", "cms");
        return data;
    }

    private static void poll() {
        // Runs one pass of QueryStatusService synchronously by creating it and handing it the
        // query intent directly, with no alarm involved.
        Robolectric.buildIntentService(QueryStatusService.class, new Intent("hk.gov.solvalia.gas.QUERYSERVERSTATUS"))
                .create().handleIntent();
    }

    @Test
    public void aNewTokenRegistersTheDeviceTurnsOnCategoryTAndArmsTheStatusPoll() throws Exception {
        String id = registeredDevice();

        PushServer.Device device = server.push.devices.get(id);
        assertEquals("GAS0001", device.fields.getString("app-id"));
        assertEquals("en", device.fields.getString("lang"));
        // Registration must also set category GAS0002 to T and arm a poll that repeats every 24
        // hours.
        assertEquals("T", device.categories.get("GAS0002"));
        assertEquals(24 * 3600_000L, queryAlarm().interval);
    }

    @Test
    public void aRotatedTokenRegistersTheDeviceAgain() throws Exception {
        String first = registeredDevice();
        // newToken makes the stub issue a fresh token. The wait ends once a nonempty device id
        // different from the first is stored, and that id must exist on the server.
        GooglePush.newToken(app());
        waitFor("a new device id", () -> {
            String now = PrefStore.getStringSafe(prefs(), "fcm_devId");
            return !now.isEmpty() && !now.equals(first);
        });
        assertTrue(server.push.devices.containsKey(PrefStore.getStringSafe(prefs(), "fcm_devId")));
    }

    @Test
    public void aMessageForThisDeviceShowsItsSubjectInTheAppLanguage() throws Exception {
        String id = registeredDevice();
        GooglePush.sendMessage(app(), message(id, null, new Date()));

        // The subject is picked by the stored app language: en at first, tc after switching to
        // zh_TW. Tapping the notification opens SplashActivity.
        Notification shown = notification(8001);
        assertEquals("New app released", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("App Catalogue", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("hk.gov.solvalia.gas.ui.activities.SplashActivity", opens.getComponent().getClassName());

        PrefStore.setLang(prefs(), "zh_TW");
        GooglePush.sendMessage(app(), message(id, null, new Date()));
        assertEquals("tc subject", notification(8001).extras.getString(Notification.EXTRA_TEXT));

        // A message with no type is still shown: after cancelAll, a notification under the same id
        // reappears with the tc subject.
        Map<String, String> untyped = message(id, null, new Date());
        untyped.remove("type");
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        GooglePush.sendMessage(app(), untyped);
        assertEquals("tc subject", notification(8001).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theSplashWaitingForATokenStopsRetryingOnceItIsGone() throws Exception {
        PrefStore.setTimestamp(prefs(), "firstLaunch", 1L);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app(), SplashActivity.class)).setup();
        waitFor("the launch", splash.get()::isFinishing);
        Thread.sleep(200);
        splash.pause().stop().destroy();
        // The log is cleared only after destroy, so only output from work still pending afterwards
        // counts. Ten seconds of idling must not produce running?1 under TEST.
        ShadowLog.clear();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        settle();
        assertTrue(ShadowLog.getLogsForTag("TEST").stream().noneMatch(log -> log.msg.equals("running?1")));
    }

    @Test
    public void messagesForOtherDevicesOrTooOldShowNothing() throws Exception {
        String id = registeredDevice();
        // Device ids are numeric, so ranges are built from neighbours of this id. Another id, a
        // range starting one above it and a thirty-day-old message all show nothing, while a range
        // from one below to one above matches.
        long own = Long.parseLong(id);
        GooglePush.sendMessage(app(), message(String.valueOf(own + 1), null, new Date()));
        assertNull(notification(8001));
        GooglePush.sendMessage(app(), message("", (own + 1) + "-" + (own + 9), new Date()));
        assertNull(notification(8001));
        GooglePush.sendMessage(app(), message(id, null, new Date(System.currentTimeMillis() - 30L * 86400_000L)));
        assertNull(notification(8001));

        GooglePush.sendMessage(app(), message("", (own - 1) + "-" + (own + 1), new Date()));
        assertEquals("New app released", notification(8001).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aC2dmMessageForThisDeviceShowsItsSubject() throws Exception {
        String id = registeredDevice();
        // queryTs starts nonzero so the test can see the c2dm receive handler reset it to 0 while
        // it posts the subject from the extras.
        PrefStore.setTimestamp(prefs(), "queryTs", 5L);
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("device-id", id).putExtra("subject", "Service notice"));
        settle();
        assertEquals("Service notice", notification(8001).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0L, PrefStore.getTimestamp(prefs(), "queryTs"));
    }

    @Test
    public void theStatusPollReArmsDailyAndRegistersAgainWhenTheServerReactivated() throws Exception {
        String id = registeredDevice();
        GooglePush.install(app());
        // A normal poll keeps the daily interval. A reactivated device makes the poll request a
        // new token, which reaches the server with a c2dm- prefix once answered. An empty device
        // map makes the next poll fall back to every two hours.
        poll();
        assertEquals(24 * 3600_000L, queryAlarm().interval);

        server.push.devices.get(id).reactivate = true;
        poll();
        waitFor("a new token request", () -> GooglePush.answerRegistrations(app()) > 0);
        waitFor("the new token on the server",
                () -> server.push.devices.get(id).fields.getString("token").startsWith("c2dm-"));

        server.push.devices.clear();
        poll();
        assertEquals(2 * 3600_000L, queryAlarm().interval);
    }

    @Test
    public void afterABootAFailedRegistrationWarnsAgainAndThePollIsArmed() throws Exception {
        registeredDevice();
        // With status TUF and a boot broadcast, a notification is posted under id 8003 and the
        // poll alarm is set to fire at once.
        PrefStore.setStatus(prefs(), "TUF");
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        settle();
        assertNotEquals(null, notification(8003));
        assertTrue(queryAlarm().triggerAtTime <= System.currentTimeMillis());
    }

    /**
     * Sends a REGISTRATION broadcast to this package with one extra, then waits for the receiver's
     * work to finish.
     */
    private static void registrationResult(String extra, String value) throws Exception {
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app().getPackageName())
                .putExtra(extra, value));
        settle();
    }

    @Test
    public void aRejectedTokenUpdateWarnsOfTheClockAndTheSixthFailureOfTheRegistration() throws Exception {
        String id = registeredDevice();
        PrefStore.setStatus(prefs(), "R");
        // An hour of clock skew makes the server reject the token update, which posts 8002 but not
        // 8003. With the clock reset, the device removed and the retry count at 5, the next
        // attempt is the sixth failure: it stores TUF, posts 8003 and drops the poll to two hours.
        server.push.clockOffsetMs = 3600_000L;
        registrationResult("registration_id", "c2dm-1");
        waitFor("the date notification", () -> notification(8002) != null);
        assertNull(notification(8003));

        server.push.clockOffsetMs = 0;
        server.push.devices.remove(id);
        PrefStore.setGcmRetries(prefs(), 5);
        registrationResult("registration_id", "c2dm-2");
        waitFor("the registration warning", () -> notification(8003) != null);
        assertEquals("TUF", PrefStore.getString(prefs(), "status"));
        assertEquals(2 * 3600_000L, queryAlarm().interval);
    }
}
