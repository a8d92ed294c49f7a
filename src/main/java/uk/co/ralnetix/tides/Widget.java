/*
 * Drives a home-screen tide widget that shows today's tide times and heights, the current tide and
 * the port name. onUpdate either redraws at once or creates the shared DataReader and loads port
 * data. It then schedules a five-minute repeating alarm whose broadcast reaches UpdateReceiver,
 * which redraws through Updater. Updater builds one RemoteViews from today's Day and pushes it to
 * every instance of this widget. Preferences.Init is always called before
 * DataReader.CreateInstance. The provider also serves as the progress strategy handed to
 * LoadCurrentPortData.
 */
package uk.co.ralnetix.tides;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.List;

public class Widget extends AppWidgetProvider implements IProgressStrategy {
    /**
     * Cached only on this provider object, so a new provider object builds it again;
     * makeUpdatePendingIntent returns an equal PendingIntent each time, so the alarm set with it
     * replaces the earlier one rather than adding another.
     */
    private PendingIntent pendingIntent;

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // An existing reader means data is already loaded and can be drawn now; otherwise this
        // provider is passed as the progress strategy for the first load.
        if (DataReader.Instance() != null) {
            Updater.Update(context);
        } else {
            Preferences.Init(context);
            DataReader.CreateInstance(context);
            try {
                DataReader.Instance().LoadCurrentPortData(this, context, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (pendingIntent == null)
            pendingIntent = makeUpdatePendingIntent(context);

        // Aligns the first alarm to one second past the next five-minute wall-clock boundary: if
        // the time is 120000 ms past a boundary, the trigger is elapsed-now minus 120000 plus
        // 301000, i.e. 181000 ms from now. Being inexact, later repeats may drift from that
        // alignment.
        BigInteger mSecs = BigInteger.valueOf(System.currentTimeMillis());
        mSecs = mSecs.mod(BigInteger.valueOf(300000));
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                301000 + (SystemClock.elapsedRealtime() - mSecs.longValue()),
                300000, pendingIntent);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        super.onReceive(ctx, intent);
    }

    /**
     * Request code 10 with the same target intent identifies one shared PendingIntent;
     * FLAG_UPDATE_CURRENT keeps reusing it rather than creating duplicates.
     */
    public static PendingIntent makeUpdatePendingIntent(Context context) {
        Intent broadcastIntent = new Intent(context, UpdateReceiver.class);
        return PendingIntent.getBroadcast(context, 10, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Replaces every instance of this widget with the loading layout, addressed by ComponentName
     * rather than by id.
     */
    @Override
    public void ShowProgress(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widgetlayoutloading);
        appWidgetManager.updateAppWidget(new ComponentName(context, Widget.class), views);
    }

    /**
     * Hiding progress just redraws with whatever data the reader now holds.
     */
    @Override
    public void HideProgress(Context context) {
        Updater.Update(context);
    }

    public static class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Target of the five-minute alarm.
            Updater.Update(context);
        }
    }

    private static class Updater {
        /**
         * Recreates the reader if it is missing, with no progress strategy, so no loading layout
         * appears; the widget is redrawn only when the data is valid, otherwise it is left as it
         * was.
         */
        public static void Update(Context context) {
            if (DataReader.Instance() == null) {
                Preferences.Init(context);
                DataReader.CreateInstance(context);
                try {
                    DataReader.Instance().LoadCurrentPortData(null, context, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (DataReader.Instance() != null && DataReader.Instance().DataIsValid) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widgetlayout);

                Calendar calendar = Calendar.getInstance(Preferences.GetTimeZone());

                // Calendar months are zero-based and are passed to GetMonthData unchanged; all
                // dates use the time zone from Preferences.
                List<Day> monthData = DataReader.Instance().GetMonthData(calendar.get(Calendar.MONTH));
                // 29 February in a year whose data has no such day: 28 February's
                Day day = monthData.get(Math.min(calendar.get(Calendar.DAY_OF_MONTH), monthData.size()) - 1);

                int[] times = day.times;
                double[] heights = day.heights;

                // Data from another year leaves every field blank except a message in the port
                // field; the click action below is still attached.
                if (DataReader.Instance().GetYear() != calendar.get(Calendar.YEAR) ) {
                    views.setTextViewText(R.id.WidgettextView1, "");
                    views.setTextViewText(R.id.WidgettextView2, "");
                    views.setTextViewText(R.id.WidgettextView3, "");
                    views.setTextViewText(R.id.WidgettextView4, "");
                    views.setTextViewText(R.id.WidgettextView5, "");
                    views.setTextViewText(R.id.WidgettextView6, "");
                    views.setTextViewText(R.id.WidgettextView7, "");
                    views.setTextViewText(R.id.WidgettextView8, "");
                    views.setTextViewText(R.id.WidgetCurrentTide, "");
                    views.setTextViewText(R.id.Widgetdate, "");
                    views.setTextViewText(R.id.WidgetmoonOffset, "");
                    views.setTextViewText(R.id.WidgetPort, "Today's Data Not Available");
                } else {
                    // More than four tides in a day: keep only the two highest and two lowest
                    if (day.times.length > 4) {
                        times = new int[4];
                        heights = new double[4];

                        // These start values assume every height lies above -1 and below 10000.
                        double newLow1 = 10000;
                        double newLow2 = 10000;
                        double newHigh1 = -1;
                        double newHigh2 = -1;

                        // One pass keeps the two highest and two lowest heights. For 5.1, 0.8,
                        // 4.9, 1.0, 5.0 it ends with highs 5.1 and 5.0 and lows 0.8 and 1.0.
                        for (int i = 0; i < day.heights.length; i++) {
                            if (day.heights[i] >= newHigh1) {
                                newHigh2 = newHigh1;
                                newHigh1 = day.heights[i];
                            } else {
                                if (day.heights[i] >= newHigh2)
                                    newHigh2 = day.heights[i];
                            }

                            if (day.heights[i] <= newLow1) {
                                newLow2 = newLow1;
                                newLow1 = day.heights[i];
                            } else {
                                if (day.heights[i] <= newLow2)
                                    newLow2 = day.heights[i];
                            }
                        }

                        // Second pass keeps, in time order, up to four entries at or beyond the
                        // thresholds. Once the second-highest value (below the top) is taken, its
                        // threshold is pushed out of reach so an equal value is not taken again,
                        // and likewise for the lows. The example above keeps 5.1, 0.8, 1.0, 5.0
                        // and drops 4.9.
                        int count = 0;
                        for (int i = 0; i < day.heights.length; i++)
                            if ((day.heights[i] >= newHigh2
                                    || day.heights[i] <= newLow2
                                    || day.heights[i] >= newHigh1
                                    || day.heights[i] <= newLow1) && count < 4) {

                                if (day.heights[i] >= newHigh2 && day.heights[i] < newHigh1)
                                    newHigh2 = 10000;

                                if (day.heights[i] <= newLow2 && day.heights[i] > newLow1)
                                    newLow2 = -1;

                                times[count] = day.times[i];
                                heights[count] = day.heights[i];
                                count++;
                            }
                    }

                    // Times are zero-padded to four digits (730 becomes 0730); heights get one
                    // decimal place.
                    views.setTextViewText(R.id.WidgettextView1, String.format("%04d", times[0]));
                    views.setTextViewText(R.id.WidgettextView2, String.format("%.1f", heights[0]));
                    views.setTextViewText(R.id.WidgettextView3, String.format("%04d", times[1]));
                    views.setTextViewText(R.id.WidgettextView4, String.format("%.1f", heights[1]));
                    views.setTextViewText(R.id.WidgettextView5, String.format("%04d", times[2]));
                    views.setTextViewText(R.id.WidgettextView6, String.format("%.1f", heights[2]));

                    // A day with only three entries leaves the fourth time and height blank.
                    if (heights.length > 3) {
                        views.setTextViewText(R.id.WidgettextView7, String.format("%04d", times[3]));
                        views.setTextViewText(R.id.WidgettextView8, String.format("%.1f", heights[3]));
                    } else {
                        views.setTextViewText(R.id.WidgettextView7, "");
                        views.setTextViewText(R.id.WidgettextView8, "");
                    }

                    double currentTide = DataReader.Instance().GetCurrentTide();

                    // Rising is drawn green and falling red; a state of zero keeps the layout's
                    // own colour.
                    int state = DataReader.Instance().GetTideState();
                    if (state > 0) {
                        views.setTextColor(R.id.WidgetCurrentTide, 0xFF44FF44);
                    } else if (state < 0) {
                        views.setTextColor(R.id.WidgetCurrentTide, 0xFFFF4444);
                    }

                    views.setTextViewText(R.id.WidgetPort, DataReader.Instance().GetCurrentPort());
                    // The clock time is followed by the current height, e.g. 9:05 with 3.27 shows
                    // "0905    3.3".
                    views.setTextViewText(R.id.WidgetCurrentTide, String.format("%02d%02d    %.1f", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), currentTide));
                    views.setTextViewText(R.id.Widgetdate, day.getDateString());

                    // The Day's month field is shifted down by one, matching the zero-based month
                    // used for GetMonthData above, before looking up the range text.
                    int dayOfYear = DataReader.Instance().getDayOfYear(day.date[Day.Month] - 1, day.date[Day.Date]);
                    views.setTextViewText(R.id.WidgetmoonOffset, DataReader.Instance().GetRange(dayOfYear));
                }

                // Tapping the widget opens MainListActivity in both branches.
                views.setOnClickPendingIntent(R.id.WidgetLayout,
                        PendingIntent.getActivity(context, 0, new Intent(context, MainListActivity.class), PendingIntent.FLAG_IMMUTABLE));
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                // The same views object is pushed to every placed instance of this widget.
                for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget.class))) {
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                }
            }
        }
    }
}
