/*
 * Refreshes the baby's age on the widget once a day. It builds the views, sets the age, pushes the
 * result to all widgets of the BabyDiaryMonitor provider, and sets a wake-up alarm to restart
 * itself 24 hours later. Then it stops. Unlike DiaryEventService it starts no background thread.
 */
package com.jaldetec.teddydiary_free.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.jaldetec.teddydiary_free.BabyDiaryMonitor;
import com.jaldetec.teddydiary_free.R;
import com.jaldetec.teddydiary_free.Utils;

public class TimeService extends Service {

	private static final String TAG = "BabyDiaryTimeService";
	private BabyDiaryMonitor babyDiaryMonitor = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Utils.outLog(TAG, "start service Time update");
		AppWidgetManager wm = AppWidgetManager.getInstance(this);
		babyDiaryMonitor = new BabyDiaryMonitor();
		// Builds the whole widget (photo and last diary too), then sets the age on it.
		RemoteViews updateViews = babyDiaryMonitor.getRemoteViews(this);
		babyDiaryMonitor.updateAge(this, updateViews);
		// The widget is only updated when views were built.
		if(updateViews!=null){
			int[] widgetId = wm.getAppWidgetIds(new ComponentName(this, BabyDiaryMonitor.class));
			wm.updateAppWidget(widgetId, updateViews); // 更新UI
		}

		// service loop
		long now = System.currentTimeMillis();// now
		// update every 24 hours
		long updateMilis = 1000 * 60 * 60 * 24;
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
		alarmManager.set(AlarmManager.RTC_WAKEUP, now + updateMilis,
				pendingIntent);
		// Stops at once; the alarm brings the service back for the next update.
		stopSelf();

	}
}
