/*
 * Builds a year of tide data for a secondary port from a standard port's data and the secondary
 * port's time and height differences, and copies the standard port's moon and moonrise data
 * alongside it. MakeSecondPort finds the difference row by name. Execute shows a progress dialog
 * and starts WriteTidesTask, whose background step calls CalculateSecondaryPort. That method loads
 * the standard port's header, daily highs and lows and 5-minute heights into fields and derives
 * the two mid-tide levels. WriteTides then converts every event into an OffsetData and writes, for
 * each day, a header line, a high/low line and a delta-packed block of 288 heights. The fields set
 * by CalculateSecondaryPort must be filled before any calculation method runs, and progdlg is also
 * updated from the background calculation.
 */
package uk.co.ralnetix.tides;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class SecondPortCreater
{
    /**
     * Column indices into _standardPortData (sp*) and _secondPortData (the rest): two high water
     * and two low water times, read as whole hours, the time offsets paired with them, and four
     * height differences added to the standard levels.
     */
    private static final int spMHWS  = 0;
    private static final int spMHWN  = 1;
    private static final int spMLWN  = 2;
    private static final int spMLWS  = 3;
    private static final int hwTime1   = 1;
    private static final int hwTime2   = 2;
    private static final int lwTime1   = 3;
    private static final int lwTime2   = 4;
    private static final int hwOffset1   = 5;
    private static final int hwOffset2   = 6;
    private static final int lwOffset1   = 7;
    private static final int lwOffset2   = 8;
    private static final int npMHWS  = 9;
    private static final int npMHWN  = 10;
    private static final int npMLWN  = 11;
    private static final int npMLWS  = 12;

    /**
     * Mid-tide levels of the standard and secondary port; standard heights above origMidTide are
     * converted as highs, and converted events are labelled H or L against offsetMidTide.
     */
    private float origMidTide = 0;
    private float offsetMidTide = 0;
    AlertDialog.Builder abComplete;

    ProgressDialog progdlg = null;

    String _filename;
    String _port;
    String[] _secondPortData;
    String[] _standardPortData;

    /**
     * Filled by CalculateSecondaryPort: days grouped by month, which must run in calendar order
     * from January 1st because day positions are matched against day of year, and the year's
     * 5-minute heights, 288 per day.
     */
    List<List<Day>> _highLows;
    String _latitude;
    String _longitude;
    List<Double> _tideHeights;
    int _tideHeightsSize;
    String _yearString;

    public SecondPortCreater(final String filename, final String[] secondPortData, final String[] standardPortData)
    {
        _filename = filename;
        // The port name is the file name minus its last five characters; MakeSecondPort builds the
        // file name by appending the same five characters taken from the primary port name.
        _port = _filename.substring(0, filename.length()-5);
        _secondPortData = secondPortData;
        _standardPortData = standardPortData;
    }

    public void Execute(final Context context, final String assetsPackFile, final String assetsDataFile, IPortChangedDelegate portChanged, final boolean usePort)
    {
        // Runs on the UI thread; the dialog counts days up to 365 while the task calculates in the
        // background.
        progdlg = new ProgressDialog(context);
        progdlg.setIndeterminate(false);
        progdlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progdlg.setCancelable(false);
        progdlg.setMax(365);
        progdlg.setProgress(0);
        progdlg.setMessage("Creating secondary port.");
        progdlg.show();

        WriteTidesTask task = new WriteTidesTask(context, assetsPackFile, assetsDataFile, portChanged, usePort);
        task.execute();

        // The delegate is called as soon as the task has been started, not when the file has been
        // written.
        if (portChanged != null)
            portChanged.OnUserChangedPort();
    }


    private boolean CalculateSecondaryPort(final Context context, final ITideData tidedata)
    {
        // Header fields 2 and 3 go into every day header as latitude and longitude, and the first
        // four characters of field 4 are the year used for every date.
        String[] header = DataReader.Instance().LoadFirstLineOfData(tidedata);
        _latitude = header[2];
        _longitude = header[3];
        _yearString = header[4].substring(0, 4);

        _highLows = DataReader.Instance().getRawHighLowData(tidedata);
        _tideHeights = DataReader.Instance().getRawTideHeight(tidedata);
        // Cached for the end-of-year bounds check in CalcDaysBetweenValues.
        _tideHeightsSize = _tideHeights.size();

        abComplete = new AlertDialog.Builder(context);

        // Mid tide is halfway between the spring levels, e.g. MHWS 5.0 and MLWS 1.0 give 3.0; with
        // secondary differences of +0.4 and +0.2 the levels become 5.4 and 1.2, giving a secondary
        // mid tide of 3.3.
        float origMHWS = Float.parseFloat(_standardPortData[spMHWS].trim());
        float origMLWS = Float.parseFloat(_standardPortData[spMLWS].trim());
        origMidTide = origMLWS + (origMHWS - origMLWS) / 2;

        float offsetMHWS = origMHWS + Float.parseFloat(_secondPortData[npMHWS].trim());
        float offsetMLWS = origMLWS + Float.parseFloat(_secondPortData[npMLWS].trim());
        offsetMidTide = offsetMLWS + (offsetMHWS - offsetMLWS) / 2;

        // open portfile
        FileOutputStream os = null;
        // Only the main port file decides the result: it turns false if opening the file or any
        // calculation in WriteTides throws, while failures copying the moon files are only
        // printed.
        boolean written = true;
        try
        {
            // MODE_PRIVATE replaces any earlier file of the same name.
            os = context.openFileOutput(_filename, Context.MODE_PRIVATE);
            WriteTides(os, _port);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            written = false;
        }
        finally
        {
            try
            {
                if (os != null)
                    os.close();
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }

        //open moonfile
        try (FileOutputStream moonOs = context.openFileOutput(_filename + "Moon", Context.MODE_PRIVATE);
            InputStream in = tidedata.GetMoonStream())
        {
            // A null stream from GetMoonStream makes CopyData throw; the catch absorbs it and
            // leaves the newly created moon file empty.
            CopyData(moonOs, in);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        //open moonrise file
        try (FileOutputStream moonOs = context.openFileOutput(_filename + "MoonRise", Context.MODE_PRIVATE);
            InputStream in = tidedata.GetMoonRiseStream())
        {
            CopyData(moonOs, in);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        return written;
    }

    /**
     * Copies until end of stream in 1024-byte chunks; closing both streams is left to the caller's
     * try-with-resources.
     */
    private void CopyData(FileOutputStream os , InputStream in) throws IOException
    {
        final byte[] buffer = new byte[1024];
        int bytesRead = 0;
        while ((bytesRead = in.read(buffer)) != -1)
            os.write(buffer,0,bytesRead);
        os.flush();
    }

    /**
     * Shifts a standard-port high water time by an offset that depends on time of day. x is 1 at
     * time1 and 0 at time2, ramps linearly between them and repeats 12 hours later, so the delay
     * slides between hwOffset1 and hwOffset2. With hours 2 and 8 (120 and 480 minutes), a tide at
     * 300 gives x = 0.5, and one at 660 also gives 0.5 on the way back up. The result may fall
     * below 0 or past 1439.
     */
    private int CalcHighTideTime(int origTimeToCalc, int month)
    {
        //TODO compensate for Mhws and Mean sea level etc. OR does it not matter!?!.

        float origTime = Day.ConvertTimeToMins(origTimeToCalc);
        float compensatedTime = 0;

        float time1 = Integer.parseInt(_secondPortData[hwTime1].trim()) * 60;
        float time2 = Integer.parseInt(_secondPortData[hwTime2].trim()) * 60;
        float time3 = time1 + 720;
        float time4 = time2 + 720;

        float x = 0;

        // Before time1 the ramp runs from the previous day's time4 (time4 - 1440) up to time1, so
        // x climbs from 0 to 1 across midnight.
        if (origTime<time1)
        {
            float y1 = time4-1440f;
            float y2 = time1;
            x = (origTime-y1)/(y2-y1);
        }
        else if (origTime>=time1 && origTime<time2)
        {
            float y1 = time1;
            float y2 = time2;
            x = 1f - (origTime-y1)/(y2-y1);
        }
        else if (origTime>=time2 && origTime<time3)
        {
            float y1 = time2;
            float y2 = time3;
            x = (origTime-y1)/(y2-y1);
        }
        else if (origTime>=time3 && origTime<time4)
        {
            float y1 = time1 + 720;
            float y2 = time2 + 720;
            x = 1f - (origTime-y1)/(y2-y1);
        }
        else if (origTime>=time4)
        {
            // After time4 the ramp heads for the next day's time1, matching the branch used before
            // time1.
            float y1 = time4;
            float y2 = time1 + 1440;
            x = (origTime-y1)/(y2-y1);
        }

        compensatedTime = origTime + GetHighTideDelay(x);
        return (int)compensatedTime;
    }

    /**
     * Same piecewise ramp as CalcHighTideTime, driven by the low water hours and offsets.
     */
    private int CalcLowTideTime(int origTimeToCalc)
    {
        // TODO compensate for Mhws and Mean sea level etc. OR does it not matter!?!.
        float origTime = Day.ConvertTimeToMins(origTimeToCalc);
        float compensatedTime = 0;

        float time1 = Integer.parseInt(_secondPortData[lwTime1].trim()) * 60;
        float time2 = Integer.parseInt(_secondPortData[lwTime2].trim()) * 60;
        float time3 = time1 + 720;
        float time4 = time2 + 720;

        float x = 0;

        if (origTime<time1)
        {
            float y1 = time4-1440f;
            float y2 = time1;
            x = (origTime-y1)/(y2-y1);
        }
        else if (origTime>=time1 && origTime<time2)
        {
            float y1 = time1;
            float y2 = time2;
            x = 1f - (origTime-y1)/(y2-y1);
        }
        else if (origTime>=time2 && origTime<time3)
        {
            float y1 = time2;
            float y2 = time3;
            x = (origTime-y1)/(y2-y1);
        }
        else if (origTime>=time3 && origTime<time4)
        {
            float y1 = time1 + 720;
            float y2 = time2 + 720;
            x = 1f - (origTime-y1)/(y2-y1);
        }
        else if (origTime>=time4)
        {
            float y1 = time4;
            float y2 = time1 + 1440;
            x = (origTime-y1)/(y2-y1);
        }

        compensatedTime = origTime + GetLowTideDelay(x);
        return (int)compensatedTime;
    }

    private int GetHighTideDelay(float x)
    {
        // The weighted sum is cast to int, truncating toward zero: offsets converting to 20 and
        // -40 minutes at x = 0.25 give 5 - 30 = -25.
        int mins1 = (int) Day.ConvertTimeToMins(Integer.parseInt(_secondPortData[hwOffset1].trim()));
        int mins2 = (int) Day.ConvertTimeToMins(Integer.parseInt(_secondPortData[hwOffset2].trim()));

        //lerp between the two offset values
        return (int) (mins1*x+mins2*(1-x));
    }

    private int GetLowTideDelay(float x)
    {
        // Low water counterpart of GetHighTideDelay.
        int mins1 = (int) Day.ConvertTimeToMins(Integer.parseInt(_secondPortData[lwOffset1].trim()));
        int mins2 = (int) Day.ConvertTimeToMins(Integer.parseInt(_secondPortData[lwOffset2].trim()));

        //lerp between the two offset values
        return (int) (mins1*x+mins2*(1-x));
    }

    //check if this is what we think it is.
    private double GetHighTideHeight(double origHeightToCalc)
    {
        float origMHWS = Float.parseFloat(_standardPortData[spMHWS].trim());
        float origMHWN = Float.parseFloat(_standardPortData[spMHWN].trim());
        float offsetMHWS = Float.parseFloat(_secondPortData[npMHWS].trim());
        float offsetMHWN = Float.parseFloat(_secondPortData[npMHWN].trim());

        // The height difference is interpolated between the neap and spring differences by where
        // the height lies between MHWN and MHWS, and extrapolated beyond them: MHWS 5.0, MHWN 4.0,
        // differences +0.2 and -0.1 and height 4.5 give -0.1 + 0.5*0.3 = 0.05, so 4.55.
        return origHeightToCalc + (offsetMHWN + ((origHeightToCalc - origMHWN) / (origMHWS - origMHWN) * (offsetMHWS - offsetMHWN)));
    }

    //check if this is what we think it is.
    private double GetLowTideHeight(double origHeightToCalc)
    {
        float origMLWS = Float.parseFloat(_standardPortData[spMLWS].trim());
        float origMLWN = Float.parseFloat(_standardPortData[spMLWN].trim());
        float offsetMLWS = Float.parseFloat(_secondPortData[npMLWS].trim());
        float offsetMLWN = Float.parseFloat(_secondPortData[npMLWN].trim());

        // Same interpolation between MLWN and MLWS; equal neap and spring levels make this double
        // division yield an infinite or NaN height rather than throw.
        return origHeightToCalc + (offsetMLWN + ((origHeightToCalc - origMLWN) / (origMLWS - origMLWN) * (offsetMLWS - offsetMLWN)));
    }

    private void WriteTides(final FileOutputStream os, final String remotePortName)
    {
        try
        {
            // A failure writing the marker line is printed and the days are still written.
            os.write("compressed\n".getBytes());
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }


        // For each day of the year:
        // HEADER
        // "2ndPort","Portname",lat,long,date(YYYYMMDD),intervalMins,+0000
        // then the day's highs and lows, then the 5 minute height offsets.
        final List<List<OffsetData>> allHighLowSets = CalcAllHighsAndLows();

        // dayIndex follows the same day order as CalcAllHighsAndLows, so
        // allHighLowSets.get(dayIndex) is this day's event list.
        int dayIndex = 0;
        String lat  = _latitude + "," + _longitude; // format: -33.30, 151.00 for example.
        final Calendar cal = new GregorianCalendar()  ;
        cal.setTimeZone(Preferences.GetTimeZone());

        for (int month = 0; month <= 11; month++)
        {
            final List<Day> days = _highLows.get(month);

            for (int d = 0; d < days.size(); d++) // for all days in the month
            {
                final Day day = days.get(d);
                final int year  = Integer.parseInt(_yearString);
                // Calendar months are 0-based, while the data's month is 1-based, as the header's
                // MM field shows.
                cal.set(year, day.date[Day.Month]-1, day.date[Day.Date]);

                // The 5 is the minute interval of the packed heights that follow; month and day
                // are zero-padded to two digits.
                String header = String.format("\"2ndPort\",\"%s\",%s,%d%02d%02d,5,+0000\n",
                        remotePortName,
                        lat,
                        year,
                        day.date[Day.Month],
                        day.date[Day.Date]);

                // This call indexes by the calendar's day of year, which matches dayIndex only
                // when the data runs day by day from January 1st.
                final List<Integer> newTideOffsets = CalcDaysBetweenValues(allHighLowSets, cal);

                // output high lows
                final List<OffsetData> highlows = allHighLowSets.get(dayIndex);
                WriteDaysHighLows(os, header, highlows, newTideOffsets);

                // offsets: a two byte base value every 9 ticks, one byte deltas in between
                WriteDaysBetweenValues(os, newTideOffsets);

                dayIndex++;
            }
        }
    }

    /**
     * Converts every standard-port event and files it under the day its new time falls in. A spare
     * list for tomorrow is always kept at the end, so today sits at size-2 and yesterday at
     * size-3. Dropping the final spare leaves one list per day and loses any last-day event pushed
     * past midnight.
     */
    private List<List<OffsetData>> CalcAllHighsAndLows()
    {
        //list of highs and lows from the whole year, one list per day.


        List<List <OffsetData>> allHighLowSets = new LinkedList<>();
        allHighLowSets.add(new LinkedList<OffsetData>());
        for (int month = 0; month <= 11; month++)
        {
            final List<Day> days = _highLows.get(month);

            for (int d = 0; d < days.size(); d++)
            {
                allHighLowSets.add(new LinkedList<OffsetData>());
                final List<OffsetData> todaysTides = allHighLowSets.get(allHighLowSets.size()-2);

                Day day = days.get(d);
                for (int h = 0; h < day.heights.length; h++)
                {
                    int newTime = 0;
                    double newHeight = 0;

                    // Standard heights above the standard mid tide take the high water rules, all
                    // others the low water rules.
                    if (day.heights[h] > origMidTide)
                    {
                        newTime = CalcHighTideTime(day.times[h], month);
                        newHeight = GetHighTideHeight(day.heights[h]);
                    }
                    else
                    {
                        newTime = CalcLowTideTime(day.times[h]);
                        newHeight = GetLowTideHeight(day.heights[h]);
                    }

                    //decide which day to put it in
                    if (newTime > (60*24)-1)    //drop into tomorrows list - as its beyond the end of today
                    {
                        // The new time and the standard time both shift by a day so the pair stays
                        // aligned; a new time of 1450 is stored as 10 in tomorrow's list.
                        OffsetData o = new OffsetData(newHeight, newTime-1440, day.heights[h], Day.ConvertTimeToMins(day.times[h])-1440);
                        allHighLowSets.get(allHighLowSets.size() - 1).add(o);
                    }
                    else if (newTime < 0 )  //drop into yesterday  - as its before the start of today
                    {
                        // The first day has no yesterday list, so an event moved before its
                        // midnight is dropped.
                        if (allHighLowSets.size()>2)
                        {
                            OffsetData o = new OffsetData(newHeight, newTime+1440, day.heights[h], Day.ConvertTimeToMins(day.times[h])+1440);
                            allHighLowSets.get(allHighLowSets.size() - 3).add(o);
                        }
                    }
                    else if (newTime >= 0 && newTime <= (60*24)-1)   // drop into todays list
                    {
                        todaysTides.add( new OffsetData(newHeight, newTime, day.heights[h], Day.ConvertTimeToMins(day.times[h])) );
                    }
                }
            }
        }

        allHighLowSets.remove(allHighLowSets.size()-1);

        return allHighLowSets;
    }

    /**
     * Writes one time,H or L,height group per event. Each event is checked against the packed tick
     * heights from the previous event's tick up to, but not including, the next event's tick, or
     * tick 287 for the last event. Tick values are thousandths, hence the division by 1000.
     */
    private void WriteDaysHighLows(final FileOutputStream os, String header, List<OffsetData> highlows, List<Integer> newTideOffsets)
    {
        String output = header;

        for (int h = 0; h < highlows.size(); h++)
        {
            int prevOffset = 0;
            int nextOffset = 0;

            if (h > 0)
                prevOffset = highlows.get(h-1).OffsetTime/5;

            if (h < highlows.size()-1)
                nextOffset = highlows.get(h + 1).OffsetTime/5;
            else
                nextOffset = 287;

            // Which value has been selected,
            // actually there may be a suitabe one that is
            // more acurate than our original selection.

            int newHighLowTime = highlows.get(h).OffsetTime;
            double newHighLowHeight = highlows.get(h).OffsetHeight;
            // Judged against the secondary mid tide because these heights are already converted.
            boolean isHigh = newHighLowHeight > offsetMidTide;

            // A tick replaces the event only when it is more than 50 above a high or 50 below a
            // low; each replacement moves the height compared against, raising the bar for later
            // ticks.
            for (int t = prevOffset; t < nextOffset; t++)
            {
                int newOffsetValue = newTideOffsets.get(t);
                double newOffsetHeight = (double)newOffsetValue/1000;

                // tolerance value should be read from the secondPortdata?
                if ( isHigh && newOffsetHeight > newHighLowHeight + 50
                        || !isHigh && newOffsetHeight < newHighLowHeight - 50)
                {
                    //todo validate e.g. is it is first time is appropriate type
                    // better value, use it

                    newHighLowTime = t*5;
                    newHighLowHeight = newOffsetHeight;
                }
            }

            String isHighChar = "L";
            if (isHigh)
                isHighChar = "H";

            // Locale.UK keeps a full stop as the decimal mark; heights are rounded to one decimal
            // place and times padded to four digits.
            output += String.format(Locale.UK, "%04d,%s,%.1f,", Day.ConvertTimeToDisplay(newHighLowTime), isHighChar, newHighLowHeight);

        }
        // With no events the only character removed is the header's own newline, which is then put
        // back, so such a day gets a header line and nothing more.
        output = output.substring(0, output.length()-1); //remove last ','
        output += "\n";

        try
        {
            os.write(output.getBytes());
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
    }


    // heights (x1000) for each 5 minute tick (288 per day) of the day given by cal,
    // interpolated between the surrounding offset highs and lows.
    private List<Integer> CalcDaysBetweenValues( List<List <OffsetData>> highlows, Calendar cal)
    {
        List<Integer> highlowOffsetData = new LinkedList<Integer>();

        // Day of year minus one selects this day's list in the per-day event lists.
        int day = cal.get(Calendar.DAY_OF_YEAR);
        int todaysHighLows = day-1;

        List<OffsetData> todaysTides = highlows.get(todaysHighLows);
        int count = todaysTides.size();

        //is the highlow set mainly usable
        if (progdlg!=null && day<366)
            progdlg.setProgress(day);

        // find the first rising pair of tides
        int high = 0;
        while (high < count-1 && !(todaysTides.get(high).OffsetHeight < todaysTides.get(high+1).OffsetHeight))
            high++;

        // For each tick, the next event after it and the one before it are found, reaching into
        // yesterday's last or tomorrow's first event at the edges; named low and high here, either
        // may be a high or a low.
        for (int t = 0; t < 288; t++)
        {
            int highLowCandidateItem = 0;

            for (highLowCandidateItem = 0; highLowCandidateItem < count; highLowCandidateItem++)
                //find the first highlow time that is greater than the current 5minute tick
                if (todaysTides.get(highLowCandidateItem).OffsetTime > t*5)
                    break;

            // no later highlow today
            if (highLowCandidateItem >= count)
                highLowCandidateItem = -1;

            int timeSinceHighLow = 0;
            int durationLowHigh = 0;
            double lowHeight = 0;
            int lowTime = 0;
            double rawHighHeight = 0;
            int hightime = 0;

            double lowHeightOrig = 0;
            int lowtimeOrig = 0;
            double highHeightOrig = 0;
            int hightimeOrig = 0;

            if (highLowCandidateItem>-1)
            {
                // We found the next highlow
                OffsetData highLow = todaysTides.get(highLowCandidateItem);
                hightime = highLow.OffsetTime;
                rawHighHeight  = highLow.OffsetHeight;
                hightimeOrig = highLow.OrigTime;
                highHeightOrig = highLow.OrigHeight;

                // The event just before the next one starts the interval.
                int nxtlow = highLowCandidateItem-1;
                if(nxtlow < 0)
                {
                    //use the last tide of the previous day

                    if (todaysHighLows-1 < 0)
                    {
                        // On the first day there is no earlier event, so the tick is written as 0.
                        highlowOffsetData.add(0);
                        continue;
                    }

                    // Yesterday must hold an event; an empty list makes get(-1) throw.
                    List<OffsetData> yesterday = highlows.get(todaysHighLows-1);

                    //get the last tide from yesterdays tides
                    OffsetData tide = yesterday.get(yesterday.size() - 1);
                    lowTime = tide.OffsetTime -1440; // shift back by a day
                    lowHeight = tide.OffsetHeight;
                    lowtimeOrig = tide.OrigTime - 1440;
                    lowHeightOrig = tide.OrigHeight;
                }
                else
                {
                    OffsetData lowTide = todaysTides.get(nxtlow);
                    lowHeight = lowTide.OffsetHeight;
                    lowTime = lowTide.OffsetTime;
                    lowtimeOrig = lowTide.OrigTime;
                    lowHeightOrig = lowTide.OrigHeight;
                }

                timeSinceHighLow = t*5 - lowTime;
                // durationLowHigh is the time left until the next event, so the two values add up
                // to the whole interval.
                durationLowHigh = hightime-lowTime - timeSinceHighLow;
            }
            else
            {
                // the tick is after today's last highlow
                // find the last highlow item before the tick
                int before = -1;
                // Reached only when no event today lies after the tick, so this scan ends at count
                // and before lands on the day's last event; with no events at all it is -1 and get
                // throws.
                for (before = 0; before < count; before++)
                    if (todaysTides.get(before).OffsetTime > t*5)
                        break;
                before -= 1;

                OffsetData lowItem = todaysTides.get(before);
                timeSinceHighLow = t*5 - lowItem.OffsetTime;
                lowTime = lowItem.OffsetTime;
                lowHeight = lowItem.OffsetHeight;
                lowtimeOrig = lowItem.OrigTime;
                lowHeightOrig = lowItem.OrigHeight;

                if (before == count-1)
                {
                    // use the first tide of tomorrow

                    if (todaysHighLows + 1 >= highlows.size())
                    {
                        // On the last day there is no following event, so the tick is written as
                        // 0.
                        highlowOffsetData.add(0);
                        continue;
                    }

                    OffsetData tomorrow = highlows.get(todaysHighLows+1).get(0);

                    hightime = tomorrow.OffsetTime + 1440;
                    rawHighHeight = tomorrow.OffsetHeight;
                    hightimeOrig = tomorrow.OrigTime + 1440;
                    highHeightOrig = tomorrow.OrigHeight;

                }
                else
                {
                    OffsetData highItem = todaysTides.get(before+1);
                    hightime = highItem.OffsetTime;
                    rawHighHeight = highItem.OffsetHeight;
                    hightimeOrig = highItem.OrigTime;
                    highHeightOrig = highItem.OrigHeight;
                }
                durationLowHigh = hightime-lowTime - timeSinceHighLow;
            }

            //pick the raw 5 minute value closest to the current tide offset from the list
            //we want the value from the  5minute'tick' between lowtime and  hightime
            double rateLowHigh = (double)(timeSinceHighLow)/(double)(durationLowHigh + timeSinceHighLow);

            double tickPosition = (lowtimeOrig + (hightimeOrig - lowtimeOrig) * rateLowHigh) / 5.0;
            int leftTick = (int) tickPosition;
            // Heights are stored day after day, 288 per day; standard times shifted outside the
            // day give ticks below 0 or above 287 that read the neighbouring day's heights.
            int yearLeftTick = todaysHighLows * 288 + leftTick;
            double leftTickHeight = _tideHeights.get(yearLeftTick);

            // The year's final height has no right-hand neighbour and is used as is.
            if (yearLeftTick < _tideHeightsSize-1)
            {
                // interpolate between this tick and the next
                double rightTickHeight = _tideHeights.get(yearLeftTick + 1);
                // The fractional part weights the neighbours, e.g. tick 48.25 takes a quarter of
                // tick 49 and three quarters of tick 48.
                double x = tickPosition % 1.0;
                leftTickHeight = rightTickHeight * x + (1.0 - x) * leftTickHeight;
            }

            // The secondary-minus-standard difference is blended from the previous event's to the
            // next event's by where the raw height sits between their standard heights:
            // differences +0.2 and -0.4, standard heights 1.0 and 5.0 and raw 3.0 give -0.1, so
            // 2.9. Equal standard heights keep the previous difference alone.
            double origHeightDelta = lowHeight - lowHeightOrig;
            double highHeightDelta = rawHighHeight - highHeightOrig;

            if (highHeightOrig != lowHeightOrig)
                origHeightDelta += (highHeightDelta - origHeightDelta)*((leftTickHeight-lowHeightOrig)/(highHeightOrig-lowHeightOrig));

            leftTickHeight += origHeightDelta;

            //convert back to an integer
            int ntide = (int)Math.round(leftTickHeight*1000);
            // Stored as whole thousandths, e.g. 2.9 becomes 2900, the unit both writers expect.
            highlowOffsetData.add(ntide);
        }
        return highlowOffsetData;
    }

    /**
     * After a '!' marker, ticks are packed as hundredths (thousandths divided by 10, truncated
     * toward zero). Every ninth tick from 0 writes a full value as two bytes, high byte first, and
     * the eight ticks after it each write a one-byte change. 288 ticks give 32 chunks, 64 + 256
     * bytes before the newline.
     */
    private void WriteDaysBetweenValues(FileOutputStream output, List<Integer> newTideOffsets)
    {
        int lastValue = 0;
        try
        {
            output.write("!".getBytes());
            for (int tick = 0; tick < newTideOffsets.size(); tick ++)
            {
                if ((tick % 9) == 0)
                {
                    // two byte base value for this chunk
                    lastValue  = newTideOffsets.get(tick)/10;
                    output.write((lastValue >> 8) & 0xFF);
                    output.write((lastValue) & 0xFF);
                }
                else
                {
                    int newVal = newTideOffsets.get(tick)/10;
                    int diff = newVal - lastValue;
                    // A change outside -126..127 does not fit, so 0 is written and lastValue
                    // stays, making the next change measure from the last value encoded;
                    // write(int) keeps the low eight bits, so -3 goes out as 0xFD.
                    if (diff > Byte.MAX_VALUE || diff < -126)
                    {
                        Log.w("Second Port Creator", "combined offsetValue overflow");
                        diff = 0;
                    }
                    else
                    {
                        lastValue = newVal;
                    }
                    output.write(diff);
                }
            }

            output.write("\n".getBytes());
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts creation with the first row whose name matches, checking the data pack's secondary
     * ports for this standard port before the user's custom port lines. The last five characters
     * of primaryPort are re-appended to nearPortName for the file name. If nothing matches,
     * nothing is created and the delegate is not called.
     */
    public static void MakeSecondPort(final Context context,
        final String assetsPackFile,
        final String primaryPort,
        final String nearPortName,
        final Boolean usePort,
        IPortChangedDelegate portChangedDelegate)
    {
        String portName = primaryPort.substring(0, primaryPort.length()-5);
        String portYear = primaryPort.substring(primaryPort.length()-5);
        String [] primaryport = DataPackDataInfo.GetPortValues(context, assetsPackFile, portName);

        List<String> packPorts = DataPackDataInfo.Get2ndPortsForPort(context, assetsPackFile, portName);
        for (String port : packPorts != null ? packPorts : new ArrayList<String>())
        {
            // In pack rows the name is the first field, so the row already lines up with the
            // column constants.
            String[] data = port.split(",");

            if (data[0].equalsIgnoreCase(nearPortName))
            {
                SecondPortCreater cpc = new SecondPortCreater(nearPortName + portYear, data, primaryport);
                cpc.Execute(context, assetsPackFile, primaryPort, portChangedDelegate, usePort);
                return;
            }
        }

        String[] relatedPorts = Preferences.GetCustomPorts();
        for (int i = 0; i < relatedPorts.length; i++)
        {
            String line = relatedPorts[i];
            String[] data = line.split(",");
            // Custom lines carry one extra leading field, dropped so the name and differences sit
            // at the same indices as pack rows.
            List<String> list = new ArrayList<>(Arrays.asList(data));
            list.remove(0);
            data = list.toArray(new String[0]);

            if (data[0].equalsIgnoreCase(nearPortName))
            {
                SecondPortCreater cpc = new SecondPortCreater(nearPortName + portYear, data, primaryport);
                cpc.Execute(context, assetsPackFile, primaryPort, portChangedDelegate, usePort);
                return;
            }
        }
    }


    /**
     * Holds a partial wake lock from construction until onPostExecute so the CPU keeps running
     * through the year-long calculation done in doInBackground.
     */
    private class WriteTidesTask extends AsyncTask<Void, Void, Boolean>
    {
        private Context context = null;
        private String assetsPackFile = null;
        private String assetsDataFile = null;
        private boolean usePort = false;

        private PowerManager.WakeLock mWakeLock;


        public WriteTidesTask(final Context context,
            final String assetsPackFile,
            final String assetsDataFile,
            final IPortChangedDelegate portChanged,
            final boolean usePort)
        {
            this.context = context;
            this.assetsPackFile = assetsPackFile;
            this.assetsDataFile = assetsDataFile;
            this.usePort = usePort;

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
        }


        @Override
        protected Boolean doInBackground(Void... params)
        {
            // The standard port's data comes from the pack, and the returned flag becomes
            // onPostExecute's argument.
            ITideData tideData = DataPackDataInfo.Create(assetsPackFile, assetsDataFile, context);

            return CalculateSecondaryPort(context, tideData);
        }

        @Override
        protected void onPostExecute(final Boolean calculated)
        {
            mWakeLock.release();

            if (progdlg!=null)
                progdlg.dismiss();
            progdlg=null;

            // The port is made current only when requested and the port file was written; context
            // must then be a MainListActivity, as it is cast to reload the port.
            if (usePort && calculated)
            {
                Preferences.SetCurrentPort(_port + " " + _yearString);

                if (context != null)
                    ((MainListActivity)context).LoadCurrentPort();
            }
        }
    }

    /**
     * One converted event: Offset* hold the secondary time and height, Orig* the standard ones.
     * Both times are minutes from the start of the day whose list holds it, so the standard time
     * may fall outside 0..1439 after a day shift.
     */
    private class OffsetData
    {
        public OffsetData(double OffsetHeight, int offsetTime, double origHeight, int origTime)
        {
            this.OffsetHeight = OffsetHeight;
            this.OffsetTime = offsetTime;
            this.OrigHeight = origHeight;
            this.OrigTime = origTime;
        }

        public double OffsetHeight;
        public int OffsetTime;
        public double  OrigHeight;
        public int OrigTime;
    };

}
