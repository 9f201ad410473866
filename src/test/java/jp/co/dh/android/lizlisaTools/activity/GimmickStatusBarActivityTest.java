/*
 * Robolectric tests that drive GimmickStatusBarActivity through its launcher intent and check what
 * it starts, what it stores in the "widget" preferences, what LizLisaWidget shows and which
 * analytics hits get logged. The helpers share the controller set by launch(), so click, tracked
 * and the like only work after it. Analytics hits are read back from the log, where the
 * GoogleAnalyticsTracker used here writes them only on dispatch, which pausing the activity
 * triggers. AsyncTasks run inline and the main looper is idled after clicks, so work a click
 * starts has finished before the asserts.
 */
package jp.co.dh.android.lizlisaTools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.dh.android.lizlisaTools.R;
import jp.co.dh.android.lizlisaTools.util.MyProgressDialog;
import jp.co.dh.android.lizlisaTools.widget.LizLisaWidget;

@RunWith(RobolectricTestRunner.class)
public class GimmickStatusBarActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	private SharedPreferences prefs;
	private ActivityController<GimmickStatusBarActivity> controller;

	@Before
	public void setUp() {
		// AsyncTask background work runs on the calling thread; this must be set before launch()
		// so anything started during setup is already done.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The same file the widget reads, so values written here are what both the activity and
		// the widget see.
		prefs = app.getSharedPreferences("widget", Context.MODE_PRIVATE);
	}

	/** Starts the manifest's launcher activity, as the home screen does. */
	private GimmickStatusBarActivity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Fails early if the manifest's launcher entry points elsewhere, since every test opens
		// the screen through here.
		assertEquals(GimmickStatusBarActivity.class.getName(),
				app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
		// setup() takes the activity through create, start, resume and makes it visible.
		controller = Robolectric.buildActivity(GimmickStatusBarActivity.class, main).setup();
		return controller.get();
	}

	private void click(int id) {
		controller.get().findViewById(id).performClick();
		// Idling runs whatever the click posted to the main thread before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextStarted() {
		// Takes the oldest recorded started activity off the list; null once none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Pauses the screen, which dispatches the hits, and returns what the tracker logged. */
	private String tracked() {
		controller.pause();
		return logged();
	}

	private static String logged() {
		StringBuilder hits = new StringBuilder();
		// The log keeps every message of the current test, so the result is cumulative across
		// several pauses.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			hits.append(item.msg).append('\n');
		}
		return hits.toString();
	}

	private int placeWidget() {
		// Robolectric inflates widget_main and calls the provider's onUpdate, so the view already
		// shows the stored count.
		return shadowOf(widgets).createWidget(LizLisaWidget.class, R.layout.widget_main);
	}

	private String countShown(int widget) {
		View view = shadowOf(widgets).getViewFor(widget);
		return ((TextView) view.findViewById(R.id.count_txt)).getText().toString();
	}

	private void installEcApp() {
		PackageInfo info = new PackageInfo();
		// Only the package name is set; the ec-app tests treat its presence as the app being
		// installed.
		info.packageName = "com.diamond_head.lizlisa";
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private static float scaleAtEnd(View view) {
		Animation animation = view.getAnimation();
		// A fixed 100×40 size lets the centre pivot resolve, and reading at 1000 ms from start 0
		// lands past a short animation such as the 100 ms press, giving its held final scale.
		animation.initialize(100, 40, 100, 40);
		animation.setStartTime(0);
		Transformation transformation = new Transformation();
		animation.getTransformation(1000, transformation);
		float[] values = new float[9];
		transformation.getMatrix().getValues(values);
		// The press animation scales both axes equally, so the horizontal scale stands for both:
		// 0.9 while pressed, 1 after release.
		return values[Matrix.MSCALE_X];
	}

	@Test
	public void launcherOpensPanelWithTenButtonsAndTracksPageView() {
		GimmickStatusBarActivity activity = launch();
		int[][] buttons = { { R.id.ecapp_btn, R.drawable.btn_11_app },
				{ R.id.site_btn, R.drawable.btn_01_site }, { R.id.blog_btn, R.drawable.btn_02_blog },
				{ R.id.store_btn, R.drawable.btn_03_store }, { R.id.movie_btn, R.drawable.btn_04_movie },
				{ R.id.fb_btn, R.drawable.btn_05_fb }, { R.id.mixi_btn, R.drawable.btn_06_mixi },
				{ R.id.tw_official_btn, R.drawable.btn_07_twlizlisa },
				{ R.id.twgal_btn, R.drawable.btn_08_twgal }, { R.id.close_btn, R.drawable.btn_10_exit } };
		for (int[] button : buttons) {
			ImageButton view = activity.findViewById(button[0]);
			assertTrue(view.isShown());
			assertEquals(button[1], shadowOf(view.getDrawable()).getCreatedFromResId());
		}
		// The tracker prefixes each hit with the account id passed to start(), so this also checks
		// that id.
		assertTrue(tracked().contains("UA-00000000-1 pageview /GimmickStatusBarActivity"));
	}

	@Test
	public void linkOpensUrlAndTracksItWhileDialogShowsUntilPauseThenDestroyStopsTracker() {
		launch();
		click(R.id.site_btn);
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.samplebrand.example/index.html", view.getDataString());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The progress dialog is up while the link opens.
		assertTrue(dialog instanceof MyProgressDialog && dialog.isShowing());
		assertTrue(tracked().contains("event Button/ Clicked/official_site/1"));
		// The same pause dispatched the hit and dismissed the dialog.
		assertFalse(dialog.isShowing());

		controller.stop().destroy();
		GoogleAnalyticsTracker.getInstance().trackPageView("/destroyed");
		GoogleAnalyticsTracker.getInstance().dispatch();
		// A hit tracked after destroy is dropped, which holds only if destroy stopped the tracker,
		// because the tracker ignores hits while it has no account id.
		assertFalse(logged().contains("/destroyed"));
	}

	@Test
	public void ecAppClickIsRememberedUntilInstallIsTrackedOnce() {
		launch();
		click(R.id.ecapp_btn);
		// The click opens the store page and sets the flag because the app is not installed yet.
		assertEquals("market://details?id=com.diamond_head.lizlisa", nextStarted().getDataString());
		assertTrue(prefs.getBoolean("marketClick", false));
		installEcApp();
		controller.pause().resume().pause().resume();
		// Splitting with limit -1 yields occurrences plus one, so 2 means the install hit was
		// logged exactly once over three pauses.
		assertEquals(2, tracked().split("ECApp/ Install/install/0", -1).length);
		// The default true makes this fail if the key was removed, so the flag must be stored as
		// false.
		assertFalse(prefs.getBoolean("marketClick", true));
	}

	@Test
	public void ecAppClickIsNotRememberedWhenAlreadyInstalled() {
		installEcApp();
		launch();
		click(R.id.ecapp_btn);
		assertFalse(prefs.getBoolean("marketClick", true));
	}

	@Test
	public void fbLowersStoredCountRedrawsWidgetAndOpensLink() {
		int widget = placeWidget();
		// commit() writes synchronously, so the activity reads 2 at launch.
		prefs.edit().putInt("countTxt", 2).commit();
		launch();
		click(R.id.fb_btn);
		// One fb click lowers the stored count by one, from 2 to 1.
		assertEquals(1, prefs.getInt("countTxt", -1));
		assertEquals("1", countShown(widget));
		assertEquals("http://www.facebook.com/samplebrand", nextStarted().getDataString());
	}

	@Test
	public void fbWithNoStoredCountLeavesItAbsent() {
		int widget = placeWidget();
		launch();
		click(R.id.fb_btn);
		// With no stored count nothing is written, while the widget still shows onUpdate's default
		// of 0.
		assertFalse(prefs.contains("countTxt"));
		assertEquals("0", countShown(widget));
	}

	@Test
	public void closeTracksNineRedrawsWidgetAndFinishesWithoutLink() {
		int widget = placeWidget();
		prefs.edit().putInt("countTxt", 5).commit();
		launch();
		click(R.id.close_btn);
		// Close redraws the widget but leaves the count at 5.
		assertEquals("5", countShown(widget));
		assertTrue(controller.get().isFinishing());
		// Closing starts no activity.
		assertNull(nextStarted());
		// The close event carries the value 9.
		assertTrue(tracked().contains("event Button/ Clicked/close/9"));
	}

	@Test
	public void menuItemOpensLiveWallpaperChooserAndTracksIt() {
		RoboMenu menu = new RoboMenu(app);
		assertTrue(launch().onCreateOptionsMenu(menu));
		assertEquals("LIVE壁紙設定", menu.getItem(0).getTitle());
		controller.get().onOptionsItemSelected(menu.getItem(0));
		// The menu item starts the system's live wallpaper chooser by its action string.
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", nextStarted().getAction());
		assertTrue(tracked().contains("event MenuItem/ Clicked/LiveWallpaper/1"));
	}

	@Test
	public void pressShrinksButtonReleaseRestoresItAndClickStillOpensLink() {
		launch();
		View blog = controller.get().findViewById(R.id.blog_btn);
		// The touch point (5, 5) lies inside the button, so the release counts as a click.
		blog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(scaleAtEnd(blog) < 1f);
		blog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(1f, scaleAtEnd(blog), 0f);
		// The view posts its click from ACTION_UP, so the link opens only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://ameblo.jp/samplebrand-official/", nextStarted().getDataString());
	}

	@Test
	public void offlineTracksNothingButLinksOpenAndTrackingStartsWhenWifiAloneConnects() {
		ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
		// The first launch runs with the mobile network cleared, which this test treats as
		// offline.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		launch();
		click(R.id.blog_btn);
		assertEquals("http://ameblo.jp/samplebrand-official/", nextStarted().getDataString());
		click(R.id.close_btn);
		// Offline, no hit is logged, although links still open.
		assertEquals("", tracked());
		// Destroyed so the next launch() builds a fresh activity.
		controller.stop().destroy();

		launch();
		controller.pause();
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		// Wi-Fi connects while paused with mobile still cleared; the page view and close event
		// both appear afterwards, so connecting before resume is enough to start tracking.
		controller.resume();
		click(R.id.close_btn);
		String hits = tracked();
		assertTrue(hits.contains("pageview /GimmickStatusBarActivity") && hits.contains("close/9"));
	}

	@Test
	public void placedWidgetShowsStoredCountAndOpensPanel() {
		prefs.edit().putInt("countTxt", 3).commit();
		int widget = placeWidget();
		assertEquals("3", countShown(widget));
		// Clicking the widget button fires its PendingIntent, which Robolectric records as a
		// started activity.
		shadowOf(widgets).getViewFor(widget).findViewById(R.id.activity_btn).performClick();
		assertEquals(GimmickStatusBarActivity.class.getName(),
				nextStarted().getComponent().getClassName());
	}
}
