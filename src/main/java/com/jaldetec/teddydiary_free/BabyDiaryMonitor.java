/*
 * Drives a home-screen widget that shows the baby's age in days, the days since the last diary
 * entry and the baby's photo, with a tap opening the Diary activity. onUpdate builds one
 * RemoteViews through buildUpdate, pushes it to every widget id and starts DiaryEventService and
 * TimeService; onDisabled stops the event service. Birthday, last diary date and photo path are
 * read from the "babyInfo" SharedPreferences, the dates as yyyyMMdd strings with fixed fallbacks
 * when absent. Day counts come from calcuteIntervalDays, which measures from a date to the shared
 * static TIME_WIDGET, so TIME_WIDGET must be set to now before each count.
 */
package com.jaldetec.teddydiary_free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.jaldetec.teddydiary_free.paper.PaperUtils;
import com.jaldetec.teddydiary_free.service.DiaryEventService;
import com.jaldetec.teddydiary_free.service.TimeService;

public class BabyDiaryMonitor extends AppWidgetProvider
{
    /**
     * Being empty, dates render with no separator, e.g. 2011May02.
     */
    private static final String DATE_SPACE_MARK = "";
    private static final String TIME_SPACE_MARK = ":";
    private static final int YEAR = 0;
    private static final int MONTH = 1;
    private static final int DAY = 2;
    /**
     * Values for eventSwitch, which babySwitchEventPrompt flips between on each call.
     */
    private static final int PROMPT_BIRTHDAY = 0;
    private static final int PROMPT_DIARY = 1;
    /**
     * Static so the clock and the last-shown date survive across provider objects, since Android
     * creates a new AppWidgetProvider object for each broadcast; updateDate, updateAge, updateTime
     * and babyEventPrompt reset it with setToNow before reading it.
     */
    private static Time TIME_WIDGET = new Time();
    private static int[] oldTimeYMD = new int[5];
    /**
     * Held statically so onDisabled, running in a later broadcast, can stop the service that
     * onUpdate started.
     */
    private static Intent diaryEventService = null;
    public static boolean m_bServiceDestroy = false;
    
    /** < event service switch, 0 means birthday, 1 means diary event prompt*/
    private static int eventSwitch = 0;
    /**
     * Overwritten by getBabyBirthDay and getLastDiaryDate before calcuteIntervalDays reads them.
     */
    private String babyBirthday = "20110101";
    private String lastBabyDiaryDate = "20110429";
    /**
     * Indexed directly by Time.month, which is 0-based, so index 0 is January.
     */
    private String[] months = { "Jan.", "Feb.", "Mar.", "Apr.", "May", "June",
            "July", "Aug.", "Sept.", "Oct.", "Nov.", "Dec." };
    private String[] days = { "Sunday", "Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday" };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds)
    {
        // Zeroing the cached date forces updateDate to rebuild on its next call, since no real
        // date has year 0.
        oldTimeYMD[YEAR] = 0;
        oldTimeYMD[MONTH] = 0;
        oldTimeYMD[DAY] = 0;

        RemoteViews updateView = buildUpdate(context);

        appWidgetManager.updateAppWidget(appWidgetIds, updateView);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Cleared here and set in onDisabled, marking whether the event service has been asked to
        // stop.
        m_bServiceDestroy = false;
        diaryEventService = new Intent(context, DiaryEventService.class);
        // Services are started on every update; startService on an already running service only
        // delivers the new intent to it.
        context.startService(diaryEventService);
        context.startService(new Intent(context, TimeService.class));
    }

    @Override
    public void onDisabled(Context context)
    {
        // The last widget is gone: the event service and its thread stop.
        if (context != null && diaryEventService != null)
        {
            // Only runs if onUpdate ran earlier in this process, since diaryEventService is
            // otherwise null.
            context.stopService(diaryEventService);
            m_bServiceDestroy = true;
        }
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {

        super.onDeleted(context, appWidgetIds);
    }

    /**
     * 宝宝日记监控小部件上的的显示日期
     */
    private void updateDate(RemoteViews updateView)
    {
        TIME_WIDGET.setToNow();

        // The text is rebuilt only when year, month or day differs from the cached values, which
        // are then updated; e.g. two calls on the same day build it once.
        if (oldTimeYMD != null && TIME_WIDGET != null
                && (oldTimeYMD[YEAR] != TIME_WIDGET.year
                        || oldTimeYMD[MONTH] != TIME_WIDGET.month || oldTimeYMD[DAY] != TIME_WIDGET.monthDay))
        {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append(TIME_WIDGET.year);
            strBuf.append(DATE_SPACE_MARK);

            strBuf.append(months[TIME_WIDGET.month]);
            strBuf.append(DATE_SPACE_MARK);

            // Days below 10 get a leading zero, so the 5th prints as 05.
            if (TIME_WIDGET.monthDay < 10)
            {
                strBuf.append("0");
            }

            strBuf.append(TIME_WIDGET.monthDay);

            oldTimeYMD[YEAR] = TIME_WIDGET.year;
            oldTimeYMD[MONTH] = TIME_WIDGET.month;
            oldTimeYMD[DAY] = TIME_WIDGET.monthDay;
        }
    }

    private boolean isLeapYear(int iYear)
    {
        boolean isLeapYear = false;
        // Below 172800 the Gregorian rule applies: 2000 and 2012 are leap years, 1900 and 2011 are
        // not.
        if (iYear < 172800)
        {
            isLeapYear = (((iYear % 4) == 0 && (iYear % 100) != 0) || (iYear % 400) == 0);

        }
        else
        {
            isLeapYear = ((iYear % 172800 == 0) && (iYear % 3200 == 0));
        }
        return isLeapYear;

    }

    private int calcuteDaysFromJanuaryToCurrentMonth(boolean isLeapYear,
            int iMonth)
    {
        int totalDays = 0;
        // Sums the lengths of months 1 through iMonth inclusive, counted 1-based; iMonth 0 or less
        // gives 0, and e.g. iMonth 2 in a leap year gives 31 + 29 = 60.
        for (int i = 1; i <= iMonth; i++)
        {
            switch (i)
            {
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                    totalDays += 31;
                    break;
                case 4:
                case 6:
                case 9:
                case 11:
                    totalDays += 30;
                    break;
                case 2:
                {
                    if (isLeapYear)
                    {
                        totalDays += 29;
                    }
                    else
                    {
                        totalDays += 28;
                    }

                    break;
                }
            }
        }
        return totalDays;
    }

    /**
     * Days from the given yyyyMMdd date up to today. Note that this advances
     * TIME_WIDGET.month by one.
     */
    private int calcuteIntervalDays(String strBirthday)
    {
        int totalDays = 0;
        if (strBirthday != null)
        {
            // Parses yyyyMMdd by position: four year digits, two month digits, and all remaining
            // characters as the day; a string shorter than six characters throws
            // IndexOutOfBoundsException and non-digits throw NumberFormatException.
            int iYear = Integer.valueOf(String.valueOf(strBirthday.toCharArray(), 0, 4));
            int iMonth = Integer.valueOf(String.valueOf(strBirthday.toCharArray(), 4, 2));
            Utils.outLog(strBirthday + " day is " + String.valueOf(strBirthday.toCharArray(), 6, strBirthday.length() - 6));
            int iDay = Integer.valueOf(String.valueOf(strBirthday.toCharArray(), 6, strBirthday.length() - 6));
            // Adds whole days for each year from the start year up to, not including, the current
            // year: the rest of the start year after the start date, then 365 or 366 for each
            // later year.
            for (int i = 0; i < TIME_WIDGET.year - iYear; i++)
            {
                if (i == 0)
                {
                    if (iMonth > 1)
                    {
                        if (isLeapYear(iYear))
                        {
                            // Days left in the start year, e.g. for 20101230: 365 - (334 + 30) =
                            // 1.
                            totalDays += (366 - (calcuteDaysFromJanuaryToCurrentMonth(
                                    true, iMonth - 1) + iDay));
                        }
                        else
                        {
                            totalDays += (365 - (calcuteDaysFromJanuaryToCurrentMonth(
                                    false, iMonth - 1) + iDay));
                        }
                    }
                    else
                    {
                        if (isLeapYear(iYear))
                        {
                            totalDays += (366 - iDay);
                        }
                        else
                        {
                            totalDays += (365 - iDay);
                        }
                    }
                }
                else
                {
                    if (isLeapYear(iYear + i))
                    {
                        totalDays += 366;
                    }
                    else
                    {
                        totalDays += 365;
                    }
                }
            }

            // TIME_WIDGET.month is 0-based while calcuteDaysFromJanuaryToCurrentMonth takes
            // 1-based months, hence the shift; calling again without setToNow in between would
            // shift it a second time.
            TIME_WIDGET.month = TIME_WIDGET.month + 1;
            if (TIME_WIDGET.month > 1)
            {
                if (isLeapYear(TIME_WIDGET.year))
                {
                    // Adds the full months of the current year before today's month; e.g. on March
                    // 5 the month becomes 3, and January plus February add 59 in a non-leap year.
                    totalDays += (calcuteDaysFromJanuaryToCurrentMonth(true,
                            TIME_WIDGET.month - 1));
                }
                else
                {
                    totalDays += (calcuteDaysFromJanuaryToCurrentMonth(false,
                            TIME_WIDGET.month - 1));
                }
            }

            //总天数+当前月当前日
            totalDays += TIME_WIDGET.monthDay;
            // When the start date lies in the current year, the days up to it are subtracted
            // instead; e.g. 20110101 on 2011-03-05 gives 59 + 5 - 1 = 63, while 20101230 on
            // 2011-01-02 takes the year loop and gives 1 + 2 = 3.
            if (TIME_WIDGET.year == iYear)
            {
                if (iMonth > 1)
                {
                    if (isLeapYear(iYear))
                    {
                        totalDays -= (calcuteDaysFromJanuaryToCurrentMonth(
                                true, iMonth - 1));
                    }
                    else
                    {
                        totalDays -= (calcuteDaysFromJanuaryToCurrentMonth(
                                false, iMonth - 1));
                    }

                }
                totalDays -= iDay;
            }
        }
        // A null string gives 0, and a later date in the current year gives a negative count, e.g.
        // March 10 seen on March 5 gives -5.
        return totalDays;
    }

    /**
     * Shows the baby's age in days on the widget.
     * @return the given view, or null if it was null.
     */
    public RemoteViews updateAge(Context context, RemoteViews updateView)
    {

        StringBuffer strBuf = new StringBuffer();
        if (strBuf == null)
        {
            updateView = null;

        }
        else
        {
            String strTotalDays = null;
            // Resets TIME_WIDGET so the count below sees the current date and an unshifted month.
            TIME_WIDGET.setToNow();
            getBabyBirthDay(context);
            int days = calcuteIntervalDays(babyBirthday);
            //Display in different color effect HTML
            strTotalDays = "<font color=#ff0000>" + String.valueOf(days)
                    + "</font>";
            // The red-font number is substituted into the format specifier of the birthdayPrompt
            // resource, and Html.fromHtml then turns the font tag into red styled text.
            strBuf.append(String.format(
                    context.getResources().getString(R.string.birthdayPrompt),
                    strTotalDays));

            if (updateView != null)
            {
                updateView.setTextViewText(R.id.babyage,
                        Html.fromHtml(strBuf.toString(), null, null));

            }
        }
        return updateView;
    }

    public String getBabyBirthDay(Context context)
    {
        SharedPreferences babyInfo = context.getSharedPreferences("babyInfo",
                context.MODE_PRIVATE);
        // Returns the stored birthday, or a fixed fallback when the key is missing or empty; the
        // result is also kept in babyBirthday for calcuteIntervalDays.
        babyBirthday = babyInfo.getString("Baby Birth", null);

        if (babyBirthday == null || babyBirthday.length() == 0)
        {
            babyBirthday = "20110502";
        }
        return babyBirthday;
    }

    private RemoteViews buildUpdate(Context context)
    {
        RemoteViews updateView = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);

        if (context == null)
        {
            updateView = null;
        }
        else
        {
            // The return values are ignored because both methods write into the same updateView
            // passed in.
            updateAge(context, updateView);
            babyEventPrompt(context, updateView);
            if (updateView != null)
            {
                Bitmap babyPhoto = null;
                babyPhoto = getBabyPhoto(context);

                if (babyPhoto != null)
                {
                    updateView.setImageViewBitmap(R.id.PortraitImageBg, babyPhoto);
                    updateView.setImageViewResource(R.id.PortraitImage,
                            R.drawable.portrait_style);
                }
            }
            // Tapping the portrait launches Diary as the launcher's main entry; NEW_TASK is needed
            // because the start comes from outside an activity, and RESET_TASK_IF_NEEDED brings an
            // existing task back to its launch state.
            Intent intent = new Intent(context, Diary.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Request code 0 and no flags let repeated builds reuse a matching existing
            // PendingIntent.
            PendingIntent pendIntent = PendingIntent.getActivity(context, 0,
                    intent, 0);
            // Attach an on-click listener to the icon
            updateView.setOnClickPendingIntent(R.id.PortraitImage, pendIntent);
        }
        return updateView;
    }
    
    public void updateBabyPortrait(Context context, RemoteViews updateView)
    {
        if(context != null && updateView != null)
        {
            Bitmap babyPhoto = getBabyPhoto(context);
            if (babyPhoto != null)
            {
                updateView.setImageViewBitmap(R.id.PortraitImageBg, babyPhoto);
                updateView.setImageViewResource(R.id.PortraitImage,
                        R.drawable.portrait_style);
            }
        }
    }
    
    private Bitmap getBabyPhoto(Context context){
        SharedPreferences baby = context.getSharedPreferences("babyInfo",
                context.MODE_PRIVATE);
        // A stored image path is loaded through PaperUtils.LoadBitmap; otherwise the bundled
        // default portrait is decoded.
        String imgpath = baby.getString("Baby Image", null);
        Bitmap babyPhoto = null;
        if (imgpath != null)
        {
            babyPhoto = PaperUtils.LoadBitmap(imgpath, 0, 250, 0);
        }
        else
        {
            try
            {
                babyPhoto = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.baby_portrait); //设置一个默认的宝宝照片
            }
            catch (OutOfMemoryError e)
            {
                ;
            }
        }
        return babyPhoto;
    }

    /**
     * Builds the current time as HH:mm and returns a new widget view.
     */
    public RemoteViews updateTime(Context context)
    {
        StringBuffer timeBuf = new StringBuffer();
        int hourTens = 0;
        int hourUnits = 0;
        int minuteTens = 0;
        int minuteUnits = 0;
        RemoteViews updateView = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
        TIME_WIDGET.setToNow();
        // Splits hour and minute into tens and units digits so each prints zero-padded; e.g. 9:05
        // gives "0", "9", ":", "0", "5", i.e. "09:05".
        hourTens = TIME_WIDGET.hour / 10;
        hourUnits = TIME_WIDGET.hour % 10;

        minuteTens = TIME_WIDGET.minute / 10;
        minuteUnits = TIME_WIDGET.minute % 10;
        timeBuf.append(String.valueOf(hourTens));
        timeBuf.append(String.valueOf(hourUnits));
        timeBuf.append(TIME_SPACE_MARK);
        timeBuf.append(String.valueOf(minuteTens));
        timeBuf.append(String.valueOf(minuteUnits));
        return updateView;
    }

    private void babySwitchEventPrompt(Context context, RemoteViews updateView)
    {
        StringBuffer strBuf = new StringBuffer();
        if (context != null && updateView != null)
        {
            // Alternates on each call: a birthday call shows the age and switches to the diary
            // prompt, a diary call shows the days since the last entry and switches back, and any
            // other value is treated as birthday.
            switch (eventSwitch)
            {
                case PROMPT_BIRTHDAY:
                default:
                {
                    strBuf.append(TIME_WIDGET.year);
                    strBuf.append(DATE_SPACE_MARK);

                    strBuf.append(months[TIME_WIDGET.month]);
                    strBuf.append(DATE_SPACE_MARK);

                    if (TIME_WIDGET.monthDay < 10)
                    {
                        strBuf.append("0");
                    }

                    strBuf.append(TIME_WIDGET.monthDay);

                    getBabyBirthDay(context);
                    int days = calcuteIntervalDays(babyBirthday);
                    strBuf.delete(0, strBuf.length());
                    String strTotalDays = "<font color=#ff0000>"
                            + String.valueOf(days) + "</font>";
                    strBuf.append(String.format(context.getResources().getString(
                            R.string.birthdayPrompt), strTotalDays));
                    if (updateView != null)
                    {
                        updateView.setTextViewText(R.id.babyage,
                                Html.fromHtml(strBuf.toString(), null, null));
                    }
                    eventSwitch = PROMPT_DIARY;
                    break;
                }
                case PROMPT_DIARY:
                {
                    getLastDiaryDate(context);
                    int days = calcuteIntervalDays(lastBabyDiaryDate);
                    // Counts of 0 or less leave the lastdiary text untouched; a count of 1 uses
                    // diaryPrompt0 and larger counts use diaryPrompt1.
                    if (days > 0)
                    {
                        strBuf.delete(0, strBuf.length());
                        String strDays = "<font color=#ff0000>"
                                + String.valueOf(days) + "</font>";

                        if (days > 1)
                        {
                            strBuf.append(String.format(context.getResources().getString(
                                    R.string.diaryPrompt1), strDays));
                        }
                        else if (days == 1)
                        {
                            strBuf.append(String.format(context.getResources().getString(
                                    R.string.diaryPrompt0), strDays));
                        }
                        Utils.outLog("wmtest *****last day1111111*****"
                                + strBuf.toString());
                        if (updateView != null && strBuf.length() > 0)
                        {
                            updateView.setTextViewText(R.id.lastdiary,
                                    Html.fromHtml(strBuf.toString(), null, null));
                        }

                    }
                    eventSwitch = PROMPT_BIRTHDAY;
                    break;
                }
            }
        }
    }

    /**
     * Lets other code build the full widget view the same way onUpdate does.
     */
    public RemoteViews getRemoteViews(Context context)
    {
        return buildUpdate(context);
    }

    public String getLastDiaryDate(Context context)
    {
        SharedPreferences babyInfo = context.getSharedPreferences("babyInfo",
                context.MODE_PRIVATE);
        lastBabyDiaryDate = babyInfo.getString("Last Diary", null);
        if (lastBabyDiaryDate == null || lastBabyDiaryDate.length() == 0)
        {
            // Same fallback pattern as getBabyBirthDay, reading the "Last Diary" key.
            lastBabyDiaryDate = "20110501";
        }
        return lastBabyDiaryDate;
    }

    public RemoteViews babyEventPrompt(Context context, RemoteViews updateView)
    {
        StringBuffer strBuf = new StringBuffer();
        // Resets TIME_WIDGET before counting, for the same reason as in updateAge.
        TIME_WIDGET.setToNow();
        getLastDiaryDate(context);
        int days = calcuteIntervalDays(lastBabyDiaryDate);
        if (days > 0)
        {
            strBuf.delete(0, strBuf.length());
            String strDays = "<font color=#ff0000>" + String.valueOf(days)
                    + "</font>";

            if (days > 1)
            {
                strBuf.append(String.format(
                        context.getResources().getString(R.string.diaryPrompt1),
                        strDays));
            }
            else if (days == 1)
            {
                strBuf.append(String.format(
                        context.getResources().getString(R.string.diaryPrompt0),
                        strDays));
            }
            // Html.fromHtml treats newlines as plain whitespace, so line breaks in the prompt
            // resources are turned into <br/> to survive rendering.
            String strDiayEvent = strBuf.toString().replace("\n", "<br/>");
            if (updateView != null && strBuf.length() > 0)
            {
                updateView.setTextViewText(R.id.lastdiary,
                        Html.fromHtml(strDiayEvent, null, null));
            }
        }
        return updateView;
    }

}
