package com.zenmetro.laguindonesiatimur;

import android.content.Context;

/** The app's name, as the launcher shows it. */
public class AppNames {

	/** The string resource id of the app's label (0 when the label is not a resource). */
	public static int getDefaultId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The string with the given id, or the app's label when id is not a resource id (0, -1). */
	public static String getName(Context context, int id) {
		if (id > 0) {
			return context.getString(id);
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
