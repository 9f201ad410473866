/*
 * Shows a panel of link buttons and a close button, plus a menu entry for the live wallpaper
 * chooser. Each button press starts a background task that picks a URL and an event number. When
 * online, the task records a click event, then opens the URL. onResume checks the network and,
 * only when connected, starts the Google Analytics tracker; the flag it sets guards every later
 * tracker call. The "widget" preferences hold a market-click flag that onResume turns into a
 * one-time install event, and a counter that fb_btn lowers before broadcasting to LizLisaWidget.
 */
package jp.co.dh.android.lizlisaTools.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.List;

import jp.co.dh.android.lizlisaTools.R;
import jp.co.dh.android.lizlisaTools.util.AnimetionUtil;
import jp.co.dh.android.lizlisaTools.util.MyProgressDialog;
import jp.co.dh.android.lizlisaTools.widget.LizLisaWidget;

/**
 * One instance serves as both click and touch listener for all ten buttons, so the handlers tell
 * buttons apart by view id or act on the view passed in.
 */
public class GimmickStatusBarActivity extends Activity implements
		OnClickListener, OnTouchListener {
	
	/**
	 * A new dialog is assigned by each click task's onPreExecute; onPause dismisses only the one
	 * held here and clears the field, so a later pause does not dismiss it again.
	 */
	private MyProgressDialog pdlg;
	
	/**
	 * Assigned only in onResume when the device is online; it stays null if the activity has only
	 * ever resumed offline.
	 */
	private GoogleAnalyticsTracker tracker;

	/**
	 * Name of the preferences file that holds both keys below.
	 */
	private static final String PRE_NAME_WIDGET = "widget";
	private static final String PRE_KEY_COUNTTXT = "countTxt";
	private static final String PRE_KEY_MARKET_CLICK = "marketClick";

	private Handler _handler;
	/**
	 * True means offline. The tracker is created only when this is false, so every tracker call
	 * must stay behind a !isOfflineFlg check.
	 */
	private boolean isOfflineFlg = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gimmick_status_bar);
		_handler = new Handler();
		ImageButton ecappBtn = findViewById(R.id.ecapp_btn);
		ImageButton siteBtn = findViewById(R.id.site_btn);
		ImageButton blogBtn = findViewById(R.id.blog_btn);
		ImageButton storeBtn = findViewById(R.id.store_btn);
		ImageButton youtubeBtn = findViewById(R.id.movie_btn);
		ImageButton fbBtn = findViewById(R.id.fb_btn);
		ImageButton mixiBtn = findViewById(R.id.mixi_btn);
		ImageButton twOfficialBtn = findViewById(R.id.tw_official_btn);
		ImageButton twLLGalsBtn = findViewById(R.id.twgal_btn);
		ImageButton closeBtn = findViewById(R.id.close_btn);
		// Every button gets the same click and touch listener.
		ecappBtn.setOnClickListener(this);
		siteBtn.setOnClickListener(this);
		blogBtn.setOnClickListener(this);
		storeBtn.setOnClickListener(this);
		youtubeBtn.setOnClickListener(this);
		fbBtn.setOnClickListener(this);
		mixiBtn.setOnClickListener(this);
		twOfficialBtn.setOnClickListener(this);
		twLLGalsBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
		ecappBtn.setOnTouchListener(this);
		siteBtn.setOnTouchListener(this);
		blogBtn.setOnTouchListener(this);
		storeBtn.setOnTouchListener(this);
		youtubeBtn.setOnTouchListener(this);
		fbBtn.setOnTouchListener(this);
		mixiBtn.setOnTouchListener(this);
		twOfficialBtn.setOnTouchListener(this);
		twLLGalsBtn.setOnTouchListener(this);
		closeBtn.setOnTouchListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Connectivity is checked on each resume, so the flag can change from one resume to the
		// next.
		if (isOffline()) 
		{
			isOfflineFlg = true;
		}
		else
		{
			isOfflineFlg = false;
			tracker = GoogleAnalyticsTracker.getInstance();
	        tracker.start("UA-00000000-1", this);
	        tracker.trackPageView("/GimmickStatusBarActivity");
			// マーケットのインストールの検知
	        if (isECappInstalled()) {
				SharedPreferences sp = getSharedPreferences(PRE_NAME_WIDGET,
						Activity.MODE_PRIVATE);
				boolean isClick = sp.getBoolean(PRE_KEY_MARKET_CLICK, false);
				if (isClick) {
					tracker.trackEvent("ECApp", // Category
							" Install", // Action
							"install", // Label
							0); // Value
					Log.v(this.getClass().getName(), "ECApp Install");
					Editor editor = sp.edit();
					editor.putBoolean(PRE_KEY_MARKET_CLICK, false);
					editor.commit();
				}
			}
		}

	}

	@Override
	public void onClick(final View v) {
		// A fresh task is built for every click because an AsyncTask instance can be executed only
		// once.
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				pdlg = new MyProgressDialog(GimmickStatusBarActivity.this);
			}

			@Override
			protected String doInBackground(String... arg0) {
				String url = "";
				int eventno = 0;
				String eventname = "";
				// Each link case fills url, eventno and eventname; the market case leaves eventno
				// at 0, and the close case returns early so no link is opened.
				switch (v.getId()) {
				case R.id.ecapp_btn: {
					url = "market://details?id=com.diamond_head.lizlisa";
					eventname = "ECAppMarket";
					SharedPreferences sp = getSharedPreferences(
							PRE_NAME_WIDGET, Activity.MODE_PRIVATE);
					Editor editor = sp.edit();
					// The flag records that the market page was opened while the app was missing,
					// so onResume can report an install on a later return; if the app is already
					// there the flag is cleared instead.
					if (!isECappInstalled()) {
						editor.putBoolean(PRE_KEY_MARKET_CLICK, true);
					} else {
						editor.putBoolean(PRE_KEY_MARKET_CLICK, false);
					}
					editor.commit();
					break;
				}
				case R.id.site_btn: {
					url = "http://www.samplebrand.example/index.html";
					eventno = 1;
					eventname = "official_site";
					break;
				}
				case R.id.blog_btn: {
					url = "http://ameblo.jp/samplebrand-official/";
					eventno = 2;
					eventname = "official_blog";
					break;
				}
				case R.id.store_btn: {
					url = "http://shop.samplebrand.example/";
					eventno = 3;
					eventname = "online_store";
					break;
				}
				case R.id.movie_btn: {
					url = "http://www.youtube.com/watch?v=E7h4L_4Vs9A";
					eventno = 4;
					eventname = "fashion_youtube";
					break;
				}
				case R.id.fb_btn: {
					url = "http://www.facebook.com/samplebrand";
					eventno = 5;
					eventname = "facebook";
					SharedPreferences sp = getSharedPreferences(
							PRE_NAME_WIDGET, Activity.MODE_PRIVATE);
					Editor editor = sp.edit();
					// The counter drops by one but never below zero: 3 becomes 2, 0 stays 0. The
					// broadcast to LizLisaWidget is sent whether or not the count changed.
					int count = sp.getInt(PRE_KEY_COUNTTXT, 0);
					if (count > 0) {
						editor.putInt(PRE_KEY_COUNTTXT, count - 1);
						editor.commit();
					}
					Intent intent = new Intent(
							GimmickStatusBarActivity.this,
							LizLisaWidget.class);
					sendBroadcast(intent);
					break;
				}
				case R.id.mixi_btn: {
					url = "http://page.mixi.jp/view_page.pl?page_id=187488";
					eventno = 6;
					eventname = "mixi";
					break;
				}
				case R.id.tw_official_btn: {
					url = "https://twitter.com/#!/samplebrandofficial";
					eventno = 7;
					eventname = "samplebrand_twitter";
					break;
				}
				case R.id.twgal_btn: {
					url = "https://twitter.com/#!/samplegals";
					eventno = 8;
					eventname = "samplegals_titter";
					break;
				}
				case R.id.close_btn: {
					// Close records event value 9, sends the same broadcast to LizLisaWidget, and
					// finishes without opening any link.
					if(!isOfflineFlg)
					{
						tracker.trackEvent("Button", // Category
								" Clicked", // Action
								"close", // Label
								9); // Value
					}
					Intent intent = new Intent(GimmickStatusBarActivity.this,
							LizLisaWidget.class);
					sendBroadcast(intent);
					finish();
					return "";
				}
				}
				// Example: site_btn sends label official_site with value 1, then its page is
				// opened.
				if (!isOfflineFlg) {
					tracker.trackEvent("Button", // Category
							" Clicked", // Action
							eventname, // Label
							eventno); // Value
				}
				// ACTION_VIEW with the parsed URI lets the system choose the handler for the
				// market or web scheme.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return "";
			}
		};
		task.execute("");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Queued tracker events are sent on each pause when the last resume was online.
		if (!isOfflineFlg) {
			tracker.dispatch();
		}
		if (pdlg != null) {
			pdlg.dismiss();
			pdlg = null;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The tracker is stopped only if the last resume found a connection.
		if (!isOfflineFlg) {
			tracker.stop();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single item with id 0; onOptionsItemSelected matches on that id.
		menu.add(0, 0, 0, "LIVE壁紙設定");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			Intent intent = new Intent();
			// Opens the system live wallpaper chooser by its action string; the menu event is
			// recorded after the chooser is started.
			intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
			startActivity(intent);
			if (!isOfflineFlg) {
				tracker.trackEvent("MenuItem", // Category
						" Clicked", // Action
						"LiveWallpaper", // Label
						1); // Value
			}

		}
		// Returns false even when the item was handled.
		return false;
	}

	/**
	 * ネットワークの接続状態チェックを行います.
	 * 
	 * @return true:未接続 <br>
	 *         false:モバイルまたはWi-Fiで接続中
	 */
	private boolean isOffline() {
		// Starts as offline; only a CONNECTED mobile or Wi-Fi state changes that. If no info
		// exists for a network type, calling getState throws NullPointerException, which is caught
		// and treated as UNKNOWN, meaning not connected. Example: mobile UNKNOWN and Wi-Fi
		// CONNECTED gives false.
		boolean result = true;
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		State mData;
		try {
			mData = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.getState();
		} catch (NullPointerException e) {
			e.printStackTrace();
			mData = State.UNKNOWN;
		}
		State mWifi;
		try {
			mWifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.getState();
		} catch (NullPointerException e) {
			e.printStackTrace();
			mWifi = State.UNKNOWN;
		}

		if (mData == State.CONNECTED || mWifi == State.CONNECTED) {
			result = false;
		}
		return result;
	}

	private boolean isECappInstalled() {
		boolean result = false;
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> list = pm.getInstalledApplications(0);
		for (ApplicationInfo info : list) {
			Log.v("PackageManagerTest", info.packageName);
		}

		// getApplicationInfo throws NameNotFoundException when the package is not installed, so
		// reaching the next line means it is present.
		try {
			pm.getApplicationInfo("com.diamond_head.lizlisa", 0);
			result = true;
			Log.v("PackageManagerTest", "com.android.browser is found");
		} catch (NameNotFoundException e) {
			Log.v("PackageManagerTest", "com.android.browser is not found");
		}
		return result;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// On press the view runs the push animation from AnimetionUtil. On release, a
			// ScaleAnimation from 1 to 1 replaces it, showing the button at normal size.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					v.startAnimation(AnimetionUtil.getAnimetionPush(v));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.startAnimation(new ScaleAnimation(1f, 1f, 1f, 1f, 1f, 1f));
			}
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		// Returning false leaves the touch unconsumed, so the click listener still fires.
		return false;
	}

}
