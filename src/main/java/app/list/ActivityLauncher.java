/*
 * Launches whichever activity handles a given action string, using the caller's context and no
 * data or extras.
 */
package app.list;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityLauncher
{
	public static void startAction(Context context, String action)
	{
		Intent intent = new Intent(action);
		context.startActivity(intent);
	}
}
