package com.zenmetro.laguindonesiatimur;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zenmetro.laguindonesiatimur.stubs.StubWebServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs a screen under Robolectric the way the app joins it, for the screens' tests and the start
 * command: the stand-in web server on its fixed port (the track data names localhost:8089), the
 * screen built from its launcher intent (its MAIN/LAUNCHER entry in the manifest), the real
 * AudioService handed to the screen's bindService, and every service the screen starts run in turn
 * (the AudioService through onStartCommand, an IntentService through onHandleIntent).
 *
 * <pre>
 * support = new ScreenTestSupport();                     // in @Before: server up, AudioService bound
 * support.addMedia(folder, "lagu-satu.wav", "http://localhost:8089/stream");   // what the player may open
 * Audio590864 screen = support.start(support.launcherIntent("Audio590864").putExtra("AutoPlayTrack", 1));
 * support.rows();  support.clickRow(1);  support.click(R.id.pause);  support.selectOption(R.id.refresh);
 * screen = support.recreate();                           // a rotation
 * support.selectContextItem(2, 6);                       // row 2's context entry of group 6
 * support.await(() -&gt; ...);                               // for work on real threads (AsyncTask)
 * support.canWriteSettings(false);  support.confirm(DialogInterface.BUTTON_POSITIVE);   // the permission flow
 * support.allowWriteSettings(settings, Activity.RESULT_OK);  support.grantStorage(1);
 * support.close();                                       // in @After
 * </pre>
 */
public class ScreenTestSupport {

	public static final String PACKAGE = "com.zenmetro.laguindonesiatimur";

	public final Application app = RuntimeEnvironment.getApplication();
	public final StubWebServer server;
	public final AudioService service;
	/** Every service intent the screen started, in order, after it was run. */
	public final List<Intent> started = new ArrayList<Intent>();

	private final ServiceController<AudioService> serviceController;
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private int startId;

	/** Starts the stand-in web server (stubs/server/www) and the AudioService the screen binds to. */
	public ScreenTestSupport() throws IOException {
		server = new StubWebServer(new File("stubs/server/www"), new StubWebServer.Settings());
		// another test run on the machine may hold the port for a while
		for (long end = System.currentTimeMillis() + 120000; ; ) {
			try {
				server.start(StubWebServer.DEFAULT_PORT);
				break;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				sleep(200);
			}
		}
		Intent bind = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
		serviceController = Robolectric.buildService(AudioService.class, bind).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(bind));
	}

	/** The manifest's launcher intent for the screen class named screen (e.g. "Audio590864"). */
	public Intent launcherIntent(String screen) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.equals(PACKAGE + "." + screen)) {
				return main.setClassName(PACKAGE, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		throw new AssertionError("No launcher entry for " + screen);
	}

	/**
	 * Creates, starts, resumes and shows the screen the launcher intent names, then settles; a
	 * screen started before is left first.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T start(Intent launch) {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		try {
			Class<T> type = (Class<T>) Class.forName(launch.getComponent().getClassName());
			ActivityController<T> c = Robolectric.buildActivity(type, launch).setup();
			controller = c;
			activity = c.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		settle();
		return (T) activity;
	}

	/** Recreates the screen as a rotation does (the same intent, the saved state), then settles. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T recreate() {
		activity = controller.recreate().get();
		settle();
		return (T) activity;
	}

	/** Registers what the player finds at each source: an http URL, or an asset under folder. */
	public void addMedia(String folder, String... sources) throws IOException {
		for (String source : sources) {
			DataSource dataSource;
			if (source.startsWith("http")) {
				dataSource = DataSource.toDataSource(source);
			} else {
				try (AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + source)) {
					dataSource = DataSource.toDataSource(afd);
				}
			}
			ShadowMediaPlayer.addMediaInfo(dataSource, new ShadowMediaPlayer.MediaInfo(2000, 0));
		}
	}

	/** Runs the services the screen started and idles the main looper until nothing is left. */
	public void settle() {
		for (int pass = 0; pass < 100; pass++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			run(next);
		}
	}

	/** Settles until condition holds (work on real threads, e.g. an AsyncTask), for up to 10 s. */
	public void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			settle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting");
			}
			sleep(20);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private void run(Intent intent) {
		if (AudioService.ACTION_START.equals(intent.getAction())) {
			// the screens' bind intent, which Robolectric lists among the started services
			return;
		}
		started.add(intent);
		try {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			Service target = type == AudioService.class ? service : services.get(type);
			if (target == null) {
				target = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
				services.put(type, target);
			}
			if (target instanceof IntentService) {
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(target, intent);
			} else {
				target.onStartCommand(intent, 0, ++startId);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Measures and lays out the window at the display's size (for reading rows and drawing). */
	public View layout() {
		View decor = activity.getWindow().getDecorView();
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		return decor;
	}

	/** All the list's rows as "title | description" (the list laid out at its full height). */
	public List<String> rows() {
		layout();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getTop() + list.getMeasuredHeight());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(text(row, R.id.title) + " | " + text(row, R.id.description));
		}
		layout();
		return rows;
	}

	/** The rows the list is to read for playlist, in its order, as rows() reads them. */
	public static List<String> rows(Playlist playlist) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			rows.add(item.title + " | " + (item.description != null ? item.description : ""));
		}
		return rows;
	}

	/** The text of the view id in parent (the window when parent is null), or null. */
	public String text(View parent, int id) {
		View view = parent != null ? parent.findViewById(id) : activity.findViewById(id);
		return view instanceof TextView ? ((TextView) view).getText().toString() : null;
	}

	/** The text of the text view id in parent if it shows, else null. */
	public String shownText(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Whether the view id in the window shows. */
	public boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The playing track's title, else the player's state (e.g. "Paused"). */
	public String playing() {
		return service.isPlaying() ? service.getCurrentItem().title : service.getState().name();
	}

	/** The toolbar's title. */
	public String title() {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		return String.valueOf(toolbar != null ? toolbar.getTitle() : activity.getTitle());
	}

	/** Taps the list row at position, then settles. */
	public void clickRow(int position) {
		layout();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		settle();
	}

	/** Taps the view id (a control), then settles. */
	public void click(int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	/** The context menu a long press on the row at position builds. */
	public ContextMenu contextMenu(int position) {
		layout();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	/** Chooses the entry of group in the row's context menu, then settles. */
	public void selectContextItem(int position, int group) {
		ContextMenu menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
				settle();
				return;
			}
		}
		throw new AssertionError("No context entry of group " + group + " on row " + position);
	}

	/** Chooses Track info (group 6) on the row, waits for the info dialog and checks it shows; its view. */
	public View trackInfo(int row) throws Exception {
		// a device prepares the managed dialog (2) at each show, Robolectric only when it creates it
		activity.removeDialog(2);
		ShadowDialog.reset();
		selectContextItem(row, 6);
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(R.id.scrollview);
	}

	/** Taps the button (e.g. DialogInterface.BUTTON_POSITIVE) of the dialog shown last, then settles. */
	public void confirm(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		settle();
	}

	/** Whether the app may change system settings (the user's choice on the system's settings screen). */
	public void canWriteSettings(boolean allowed) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The user allows changing system settings and comes back: the screen gets the settings intent's result. */
	public void allowWriteSettings(Intent settings, int resultCode) {
		canWriteSettings(true);
		shadowOf(activity).receiveResult(settings, resultCode, null);
	}

	/** The user grants the storage permission the screen asked for with requestCode, then settles. */
	public void grantStorage(int requestCode) {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		settle();
	}

	/** The options menu as the toolbar holds it. */
	public Menu optionsMenu() {
		activity.invalidateOptionsMenu();
		settle();
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/** Chooses the options menu entry id (also one in a submenu), then settles. */
	public void selectOption(int id) {
		Menu menu = optionsMenu();
		MenuItem item = menu.findItem(id);
		if (item == null) {
			throw new AssertionError("No options entry " + id);
		}
		menu.performIdentifierAction(id, 0);
		settle();
	}

	/** The activity the screen started last (a share chooser, a settings screen), or null. */
	public Intent nextStartedActivity() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Ends the screen and the service and stops the server. */
	public void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
			settle();
		}
		serviceController.destroy();
		server.stop();
	}
}
