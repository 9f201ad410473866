/*
 * Draws the home-screen widget from the "countTxt" int in the private "widget" preferences, and
 * wires its button to launch GimmickStatusBarActivity. onUpdate builds one RemoteViews and pushes
 * it to every given widget id. onReceive reuses onUpdate for broadcasts without an action, looking
 * up all ids of this provider itself because such intents carry none.
 */
package jp.co.dh.android.lizlisaTools.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.dh.android.lizlisaTools.R;
import jp.co.dh.android.lizlisaTools.activity.GimmickStatusBarActivity;

/** Home-screen widget: the stored count and a button that opens GimmickStatusBarActivity. */
public class LizLisaWidget extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class still turns the standard widget update broadcast into an onUpdate call.
		super.onReceive(context, intent);
		// GimmickStatusBarActivity asks for a redraw with an intent that has no action.
		if (intent.getAction() == null) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context,
					LizLisaWidget.class)));
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		// A count that was never stored shows as 0.
		int count = context.getSharedPreferences("widget", Context.MODE_PRIVATE)
				.getInt("countTxt", 0);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main);
		views.setTextViewText(R.id.count_txt, String.valueOf(count));
		Intent intent = new Intent(context, GimmickStatusBarActivity.class);
		// Request code 0 and the same intent for every widget mean all widgets share one
		// PendingIntent; FLAG_IMMUTABLE is required from Android 12 on.
		views.setOnClickPendingIntent(R.id.activity_btn, PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_IMMUTABLE));
		manager.updateAppWidget(appWidgetIds, views);
	}
}
