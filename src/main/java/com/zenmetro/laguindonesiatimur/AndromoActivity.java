package com.zenmetro.laguindonesiatimur;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the screen set its layout through setContentView(), then
 * makes the layout's Toolbar (R.id.toolbar) the action bar when isToolbarEnabled(), with an Up arrow
 * when a parent screen can be reached. Once the screen is created it hands the toolbar's colours to
 * onToolbarSwatchReady and, on the next turn of the main loop, calls onDelayedAdLoad().
 */
public class AndromoActivity extends AppCompatActivity {

	/** Tells whether one of an activity's parent screens (getParentClassNamesArray()) can be started. */
	public static class ParentChecker {

		/**
		 * True when context is an AndromoActivity and the app declares one of its parent classes.
		 * navigationStyle names the screens' navigation ("material"); every style reaches a parent
		 * the same way here.
		 */
		public boolean isReachable(Context context, String navigationStyle) {
			return findParent(context) != null;
		}

		/** The first parent class the app declares, or null. */
		static ComponentName findParent(Context context) {
			if (!(context instanceof AndromoActivity)) {
				return null;
			}
			String[] names = ((AndromoActivity) context).getParentClassNamesArray();
			for (String name : names) {
				ComponentName parent = new ComponentName(context, name);
				try {
					context.getPackageManager().getActivityInfo(parent, 0);
					return parent;
				} catch (PackageManager.NameNotFoundException e) {
					// not declared: try the next one
				}
			}
			return null;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			// -1 for a background that is no plain colour, and for the foreground: the screen then
			// takes the toolbar theme's text colour.
			Drawable background = toolbar.getBackground();
			onToolbarSwatchReady(background instanceof ColorDrawable
					? ((ColorDrawable) background).getColor() : -1, -1);
		}
		handler.post(delayedAdLoad);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Sets the screen's layout; called by onCreate. */
	protected void setContentView() {
	}

	/** Titles the toolbar (and the window) with the string resId. */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle(resId);
		}
	}

	/** Whether onCreate sets up the layout's Toolbar as the action bar. */
	protected boolean isToolbarEnabled() {
		return false;
	}

	/** Called after onCreate with the toolbar's background and text colours; -1 means none. */
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
	}

	/** Called once the screen is up, for loading its ads. */
	public void onDelayedAdLoad() {
	}

	/** Class names of the screens Up leads to, the first one the app declares being taken. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/** Whether Up can lead to a parent screen. */
	protected boolean isParentReachable() {
		return ParentChecker.findParent(this) != null;
	}

	/** Whether the screen shows one item of a list (rather than the list). */
	protected boolean isDetailActivity() {
		return false;
	}

	/** Whether the screen colours the window itself. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** The screen's title for analytics (none are sent). */
	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	/** The screen's kind for analytics (none are sent). */
	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/**
	 * Ends a screen's onCreateOptionsMenu(Menu) after it has inflated its items: the menu shows
	 * unless hidden.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
		return !hidden && super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			ComponentName parent = ParentChecker.findParent(this);
			if (parent != null) {
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
