/*
 * Stand-in for the tracker of the old Google Analytics SDK for Android, which no registry here
 * serves. It sends nothing over a network: it keeps the page views and events tracked between
 * start() and stop(), and dispatch() hands them to the log and empties the queue.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> hits = new ArrayList<String>();

	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
		this.accountId = accountId;
	}

	public void trackPageView(String page) {
		track("pageview " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		track("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void dispatch() {
		for (String hit : hits) {
			Log.i(TAG, hit);
		}
		hits.clear();
	}

	public void stop() {
		accountId = null;
	}

	private void track(String hit) {
		if (accountId != null) {
			hits.add(accountId + " " + hit);
		}
	}
}
