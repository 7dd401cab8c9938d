package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import app.prefs.PrefStore;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.SplashActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.push.GooglePush;
import stub.server.StubServer;

/** Runs the app under Robolectric against the stub server, with a fresh app state per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StubServer server;

    @Before
    public void freshState() throws Exception {
        // started inside the test's environment, so its TLS uses the security providers the app has
        server = StubServer.start();
        server.resetFiles();
        server.push.devices.clear();
        server.push.clockOffsetMs = 0;
        server.push.retryAfter = null;
        server.requests.clear();
        // the database singletons outlive a test's application; a closed one is rebuilt
        for (String singleton : new String[]{"app.store.AppsDbHelper", "database.SurveyDatabase",
                "versioncheck.VersionCheckDatabase"}) {
            Field instance = Class.forName(singleton).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return PrefStore.getConfigPreferences(app());
    }

    /** Runs the main thread until the condition holds (background tasks finish meanwhile). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + "; requests: " + server.requests);
    }

    /** Runs the main thread for a while, letting background tasks finish. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Taps the launcher icon. */
    protected static SplashActivity launch() {
        return start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), SplashActivity.class));
    }

    /** Launches the app and lets it register with a new push token; returns the device id. */
    protected static String registeredDevice() throws Exception {
        PrefStore.setTimestamp(prefs(), "firstLaunch", 1L);
        SplashActivity splash = launch();
        waitFor("the launch", splash::isFinishing);
        GooglePush.newToken(app());
        waitFor("category T", () -> "T".equals(PrefStore.getString(prefs(), "setting_android_cat")));
        return PrefStore.getStringSafe(prefs(), "fcm_devId");
    }

    /** Starts the activity the given one started last. */
    protected static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The texts shown in the view tree, in order. */
    protected static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    protected static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the dialogs showing, or "" when none shows. */
    protected static String dialogTexts() {
        StringBuilder sb = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                sb.append(texts(dialog.getWindow().getDecorView()));
            }
        }
        return sb.toString();
    }

    /** Clicks the button of a showing dialog that reads label. */
    protected static void clickDialogButton(String label) throws Exception {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View button = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), label) : null;
            if (button != null) {
                button.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no dialog button " + label + " in " + dialogTexts());
    }

    /** Types the word into the keyword screen's box and presses the keyboard's search key. */
    protected static void search(Activity keywordScreen, String word) {
        EditText input = keywordScreen.findViewById(R.Ids.searchInput);
        input.setText(word);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Taps the view that shows this text as a finger would: its clickable parent, or its row in a list. */
    protected static void tap(View root, String text) throws Exception {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("nothing shows " + text + " in " + texts(root));
        }
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            View parent = (View) v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            v = parent;
        }
        v.performClick();
        settle();
    }

    /** The visible view that shows this text. */
    protected static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append('[').append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
