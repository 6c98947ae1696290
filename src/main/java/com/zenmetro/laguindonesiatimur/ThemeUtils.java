package com.zenmetro.laguindonesiatimur;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads colours and resource ids from themes. */
public class ThemeUtils {

	/** The colour the context's theme gives attr, or 0 when the theme does not set it. */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** The resource id (a style, for a theme attr) the context's theme gives attr, or 0 if unset. */
	public static int resolveResourceId(Context context, int attr) {
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** The context with the theme style themeResId laid over its own theme. */
	public static Context obtainTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The themed context's primary text colour (black when the theme has none). */
	public static int getPrimaryTextColor(Context themed) {
		return textColor(themed, android.R.attr.textColorPrimary, 0xff000000);
	}

	/** The themed context's secondary text colour, or fallbackColor when the theme has none. */
	public static int getSecondaryTextColor(Context themed, int fallbackColor) {
		return textColor(themed, android.R.attr.textColorSecondary, fallbackColor);
	}

	private static int textColor(Context themed, int attr, int fallbackColor) {
		TypedArray a = themed.getTheme().obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallbackColor);
		} finally {
			a.recycle();
		}
	}
}
