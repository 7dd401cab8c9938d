/*
 * Starts whichever activity handles the intent action string passed in, from the given context.
 */
package hk.gov.solvalia.gas.core.utils;

import android.content.Context;
import android.content.Intent;

public class AndroidUtils {

    public static void openSetting(final Context context, final String appAction) {
        final Intent settingsIntent = new Intent(appAction);
        context.startActivity(settingsIntent);
    }

}
