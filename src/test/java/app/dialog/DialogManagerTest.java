/*
 * Robolectric tests of the dialog manager taken from a started MainActivity. The first checks that
 * wrapped click and key listeners see no dialog text when they run, meaning the alert is closed
 * before delegation; the second checks that a closed manager shows nothing. Each seeds a
 * firstLaunch timestamp before starting the activity.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import app.prefs.PrefStore;
import dialog.DialogManager;
import hk.gov.solvalia.gas.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import support.AppTest;

public class DialogManagerTest extends AppTest {

    @Test
    public void wrappedListenersCloseTheAlertBeforeTheyDelegate() throws Exception {
        PrefStore.setTimestamp(prefs(), "firstLaunch", 1L);
        DialogManager dm = start(MainActivity.class, new Intent(app(), MainActivity.class)).getDialogManager();
        List<String> seenByListeners = new ArrayList<>();

        // The click listener records the dialog text at the moment it runs, so an empty entry
        // proves the alert was already gone.
        dm.showAlert("Title", "Message", android.R.string.ok, dm.wrapClickListener(v -> seenByListeners.add(dialogTexts())),
                0, null, 0, null, dm.wrapKeyListener(null), false);
        settle();
        assertTrue(dialogTexts().contains("[Message]"));
        clickDialogButton("OK");

        dm.showAlert("Title", "Again", android.R.string.ok, dm.wrapClickListener(null), 0, null, 0, null,
                dm.wrapKeyListener((dialog, keyCode, event) -> seenByListeners.add(dialogTexts())), false);
        settle();
        // A back-key press through the wrapped key listener is the second path under test.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // Two empty strings, one per listener, print as "[, ]".
        assertEquals("[, ]", seenByListeners.toString());
        assertEquals("", dialogTexts());
    }

    @Test
    public void aClosedManagerIgnoresLaterAlerts() throws Exception {
        PrefStore.setTimestamp(prefs(), "firstLaunch", 1L);
        MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class));
        app.dialog.DialogManager dm = (app.dialog.DialogManager) main.getDialogManager();
        // Closing first means the later showAlertDialog must be ignored.
        dm.close();
        dm.showAlertDialog(new CustomAlertDialog(main));
        settle();
        assertEquals("", dialogTexts());
    }
}
