/*
 * Keeps the baby diary home-screen widget current. Each start builds the widget views through
 * BabyDiaryMonitor, pushes them to every widget of that provider, sets an alarm to restart this
 * service 12 hours later, then stops. The first start that gets views also launches an
 * ActionListener thread, tracked in the static actionThread. That thread redraws the age, event
 * prompt and portrait every 2 seconds until BabyDiaryMonitor.m_bServiceDestroy becomes true.
 * Stopping the service does not end that thread.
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
import com.jaldetec.teddydiary_free.Utils;

public class DiaryEventService extends Service {

	private static final String TAG = "BabyDiaryEventService";
	private BabyDiaryMonitor babyDiaryMonitor = null;
	/**
	 * The loop compares these with freshly read values, and while they are null its update branch
	 * is taken.
	 */
	private static String babyBirthday = null;
	private static String lastBabyDiaryDate = null;
	/**
	 * Static, so repeated service starts see the same running thread and do not start a second
	 * one.
	 */
	private static Thread actionThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Utils.outLog(TAG, "start service event update");
		AppWidgetManager wm = AppWidgetManager.getInstance(this);
		babyDiaryMonitor = new BabyDiaryMonitor();
		RemoteViews updateViews = eventResponse(this);
		if (updateViews != null) {
			int[] widgetId = wm
					.getAppWidgetIds(new ComponentName(this,
							BabyDiaryMonitor.class));
			wm.updateAppWidget(widgetId, updateViews); // 更新UI
		}

		// service loop
		long now = System.currentTimeMillis();// now
		// update every 12 hour
		long updateMilis = 1000 * 60 * 60 * 12;
		// AlarmManager cancels an earlier alarm for a matching PendingIntent, so at most one
		// pending restart is kept.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, now + updateMilis,
				pendingIntent);
		// The service lives only for this one update; the alarm starts it again.
		stopSelf();

	}

	/**
	 * Returns the monitor's views. It starts the listener only when the destroy flag is false,
	 * views exist and no thread is running.
	 */
	private RemoteViews eventResponse(Context context) {
		RemoteViews updateViews = babyDiaryMonitor.getRemoteViews(context);
		// flag to destory thread
		if (babyDiaryMonitor != null && !BabyDiaryMonitor.m_bServiceDestroy
				&& context != null && updateViews != null
				&& actionThread == null) {
			actionThread = new Thread(new ActionListener(context));
			actionThread.start();
		}
		return updateViews;
	}

	private class ActionListener implements Runnable {
		Context context = null;
		String strBuf = null;
		RemoteViews updateViews = null;

		public ActionListener(Context c) {
			context = c;
			// Starting views, reused for the first pass of the loop.
			updateViews = babyDiaryMonitor.getRemoteViews(context);
		}

		public void run() {
			// BabyDiaryMonitor.m_bServiceDestroy is the only way out of the loop.
			while (!BabyDiaryMonitor.m_bServiceDestroy) {
				if (babyDiaryMonitor == null || context == null
						|| updateViews == null) {
					continue;
				}
				strBuf = babyDiaryMonitor.getBabyBirthDay(context);
				if (null == babyBirthday || babyBirthday.compareTo(strBuf) != 0)
					babyDiaryMonitor.updateAge(context, updateViews);

				strBuf = babyDiaryMonitor.getLastDiaryDate(context);
				if (null == lastBabyDiaryDate
						|| lastBabyDiaryDate.compareTo(strBuf) != 0)
					babyDiaryMonitor.babyEventPrompt(context, updateViews);

				// Every pass applies all three updates, whatever the comparisons above chose.
				babyDiaryMonitor.updateAge(context, updateViews);
				babyDiaryMonitor.babyEventPrompt(context, updateViews);
				babyDiaryMonitor.updateBabyPortrait(context, updateViews);
				AppWidgetManager wm = AppWidgetManager.getInstance(context);
				wm.updateAppWidget(wm.getAppWidgetIds(new ComponentName(context,
						BabyDiaryMonitor.class)), updateViews);
				// The next pass starts from a fresh views object, not the one just pushed.
				updateViews = babyDiaryMonitor.getRemoteViews(context);
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Clearing the shared reference lets a later eventResponse start a new listener.
			actionThread = null;
			System.out
					.println(">>>>>>>>>>>>>>>>action listener thread over<<<<<<<<<<<<<<<");
		}
	}
}
