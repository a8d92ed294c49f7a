/*
 * Feeds a list view with rows for days, month headings and optional previous-year and next-year
 * links, drawing each day's tide times, heights, moon phase and range. getView picks one of four
 * row types through getItemViewType, greys out days before today in the preference time zone and
 * marks today, and reduces busy days to four extremes via GetExtremeTides. Selection is held in
 * selectedIndex, a list position. SelectItem updates it from a tap and repaints views directly,
 * while SelectIndex and DeselectItem change it and ask the list to redraw. Tapping a year link
 * switches the current port or hands it to the data-pack library.
 */
package uk.co.ralnetix.tides;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class DayListAdapter extends ArrayAdapter<DayOrMonth>
{
	/**
	 * Holds the view last painted by SetSelectedView, so SelectView can repaint it when another
	 * day is tapped.
	 */
	View selectedView = null;
	/**
	 * List position of the selected day, counting any previous-year row at the top; -1 means
	 * nothing is selected.
	 */
	int selectedIndex = -1;
	String prevYearsPort, nextYearsPort;
	static int selectedText = 0xFF3E5BFA;
	static int disabledText = 0xFFaaaaaa;
	LayoutInflater li;
	/**
	 * getItemViewType returns these values, and they must stay within 0..3 because
	 * getViewTypeCount reports four types.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	private static final int TYPE_NEXT = 2;
	private static final int TYPE_PREVIOUS = 3;

	public DayListAdapter(Context context, List<DayOrMonth> items)
	{
		super(context, R.layout.tableentry, items);
		li= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		nextYearsPort = DataReader.Instance().GetNextYearsPort(context);
		prevYearsPort = DataReader.Instance().GetPreviousYearsPort(context);
	}

	/**
	 * Turns a day position into a list position. When a previous-year port exists, row 0 is taken
	 * as that link, so day 5 becomes row 6. The row is repainted by notifyDataSetChanged rather
	 * than directly.
	 */
	public void SelectIndex(int pos)
	{
		selectedIndex = pos;
		if (DataReader.Instance().GetPreviousYearsPort(getContext()).length()>0)
		{
			selectedIndex++;
		}
		notifyDataSetChanged();
	}
	public void SelectItem(int pos, View view)
	{
		DayOrMonth dayOrMonth = getItem(pos);
		// Only day rows become selected; month headings match neither branch and are ignored.
		if (dayOrMonth.isDay) {
			int oldIndex = selectedIndex;
			selectedIndex = pos;
			SelectView (view, oldIndex);
		}
		else if (dayOrMonth.isNextPrev)
		{
			String selectedPortName = nextYearsPort;
			// Position 0 is taken as the previous-year link, as in getItemViewType; any other link
			// row uses next year's port.
			if (pos==0)
			{
				selectedPortName = prevYearsPort;
			}
			try
			{
				if (DataReader.Instance( ).portIsPrimaryPort( getContext(), selectedPortName ) )
				{
					Preferences.SetCurrentPort( selectedPortName );
					Preferences.AddRecentPort(Preferences.GetCurrentPort(), getContext());
					// The context must implement IProgressStrategy; otherwise the cast throws and
					// the catch below only prints the trace.
					DataReader.Instance( ).LoadCurrentPortData( (IProgressStrategy) getContext( ), getContext( ), false );
				}
				else
				{
					DataPackLibrary.Instance( ).make2ndPort( getContext( ), null, selectedPortName, true );
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	public void DeselectItem()
	{
		selectedIndex = -1;
		notifyDataSetChanged();
	}

    /**
     * Repaints the old selection in its normal or greyed colour, then paints itemView as selected.
     * oldIndex is the prior selectedIndex and must refer to a day row, because its date is read.
     * When the tapped view is already the selected one, the deselect step is skipped.
     */
    private void SelectView(View itemView, int oldIndex)
    {
    	//If that was the currently selected index then don't bother trying to deselect it
    	if (selectedView != itemView)
    	{
        	if (selectedView != null)
        	{
        		//Only deselect if an item was previously selected
        		if (oldIndex>=0)
        		{
        			DayOrMonth day = getItem(oldIndex);
        			boolean disabled = false;
        			int year = DataReader.Instance().GetYear();
        			Calendar calendar= Calendar.getInstance(Preferences.GetTimeZone());
        			int currentYear= calendar.get(Calendar.YEAR);
        			int dayOfYear = DataReader.Instance().getDayOfYear(day.day.date[Day.Month]-1, day.day.date[Day.Date]);
        			int currentDayOfYear= calendar.get(Calendar.DAY_OF_YEAR);
        			// A day is past when the data year is earlier than now, or it is the same year
        			// with an earlier day of year. Day 40 against today's 41 is greyed; day 41 is
        			// not.
        			if (year < currentYear || (year==currentYear && dayOfYear<currentDayOfYear))
        			{
        				disabled = true;
        			}
        	    	int textColor = Color.WHITE;
        			if (disabled)
        			{
        		    	textColor = disabledText;
        			}
        			DeselectView(selectedView, textColor);
        		}
        	}
    	}
    	SetSelectedView(itemView);
    }

	private void SetSelectedView(View itemView)
	{
		selectedView = itemView;
    	// Only direct TextView children of the mainLayout container are recoloured; nested text
    	// views keep their colours.
    	View view = itemView.findViewById(R.id.mainLayout);
		view.setBackgroundColor(Color.WHITE);
		if (view instanceof ViewGroup)
		{
			ViewGroup viewGroup = (ViewGroup) view;
	        for (int i = 0; i < viewGroup.getChildCount(); i++)
	        {
	            View child = viewGroup.getChildAt(i);
	            if (child instanceof TextView)
	            {
	            	TextView textView = (TextView) child;
	            	textView.setTextColor(selectedText);
	            }
	        }
		}
	}
    private void DeselectView(View itemView, int textColor)
    {
    	View view = itemView.findViewById(R.id.mainLayout);
		// Restores the ATBlue background used by unselected rows, with the caller's white or
		// greyed text colour.
		view.setBackgroundColor(getContext().getResources().getColor(R.color.ATBlue));
		if (view instanceof ViewGroup)
		{
			ViewGroup viewGroup = (ViewGroup) view;
	        for (int i = 0; i < viewGroup.getChildCount(); i++)
	        {
	            View child = viewGroup.getChildAt(i);
	            if (child instanceof TextView)
	            {
	            	TextView textView = (TextView) child;
	            	textView.setTextColor(textColor);
	            }
	        }
		}
    }

	@Override
    public int getViewTypeCount()
	{
        return 4;
    }
	@Override
    public int getItemViewType(int position)
	{
		DayOrMonth dayOrMonth = getItem(position);
		if (dayOrMonth.isNextPrev)
		{
			// Both year links share one flag, so position decides the direction: row 0 is previous
			// year, any other row is next year.
			return position==0?TYPE_PREVIOUS:TYPE_NEXT;
		}
		return dayOrMonth.isDay?TYPE_ITEM:TYPE_SEPARATOR;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View viewToUse = convertView;
		DayOrMonth dayOrMonth = getItem(position);
        int type = getItemViewType(position);
        
		if (viewToUse == null)
		{ 
	        if (type == TYPE_ITEM)
	        {
	        	viewToUse = li.inflate(R.layout.tableentry, null);
	        }
	        else if (type == TYPE_SEPARATOR)
	        {
	        	viewToUse = li.inflate(R.layout.tableheader, null);
	        }
	        else
	        {
	        	// Both year-link types inflate the same layout and differ only in the label set
	        	// below.
	        	viewToUse = li.inflate(R.layout.tablenextyear, null);
	        }
		}
        // Recycled views keep their old contents, so each branch sets every field its layout
        // shows.
        if (type==TYPE_SEPARATOR)
        {
        	TextView monthTitle = (TextView)viewToUse.findViewById(R.id.titleMonth);
        	monthTitle.setText(dayOrMonth.month);
        	return viewToUse;
        }
        if (type==TYPE_NEXT)
        {
        	TextView nextText = (TextView)viewToUse.findViewById(R.id.titleNextYear);
        	nextText.setText("Next year");
        	return viewToUse;
        }
        if (type==TYPE_PREVIOUS)
        {
        	TextView nextText = (TextView)viewToUse.findViewById(R.id.titleNextYear);
        	nextText.setText("Previous year");
        	return viewToUse;
        }
		Day day = dayOrMonth.day;
		boolean disabled = false;
		boolean today = false;
		int year = DataReader.Instance().GetYear();
		Calendar calendar= Calendar.getInstance(Preferences.GetTimeZone());
		int currentYear= calendar.get(Calendar.YEAR);
		int dayOfYear = DataReader.Instance().getDayOfYear(day.date[Day.Month]-1, day.date[Day.Date]);
		int currentDayOfYear= calendar.get(Calendar.DAY_OF_YEAR);
		if (year < currentYear || (year==currentYear && dayOfYear<currentDayOfYear))
		{
			disabled = true;
		}
		if (year == currentYear && dayOfYear==currentDayOfYear)
		{
			today = true;
		}

		int[] times = day.times;
		double[] heights = day.heights;
		// Days with more than four points are reduced to their extremes so they fit the four time
		// and height slots.
		if (day.times.length > 4)
		{
			List<Integer> extremes = GetExtremeTides(day);
			times = new int[extremes.size()];
			heights = new double[extremes.size()];
			for (int i=0;i<extremes.size(); i++)
			{
				times[i] = day.times[extremes.get(i)];
				heights[i] = day.heights[extremes.get(i)];
			}
		}
		MoonView img = (MoonView) viewToUse.findViewById(R.id.moonIcon);
		TextView date = (TextView) viewToUse.findViewById(R.id.date);
		if (today)
			date.setText("*Today" );
		else
			date.setText(day.getDateString());
        img.MoonPhase=DataReader.Instance().getMoonPhase(dayOfYear);
        img.setVisibility(View.VISIBLE);
		img.invalidate();
		TextView range = (TextView) viewToUse.findViewById(R.id.moonOffset);
		range.setText( DataReader.Instance().GetRange(dayOfYear) );

		viewToUse.setTag(day);
		int textColor = Color.WHITE;
		// Selection wins over greying, so a past day that is selected still shows selected
		// colours.
		if (position==selectedIndex)
		{
			SetSelectedView(viewToUse);
			textColor = selectedText;
		}
		else if (disabled)
		{
			textColor = disabledText;
			DeselectView(viewToUse, textColor);
		}
		else
		{
			DeselectView(viewToUse, textColor);
		}
		date.setTextColor(textColor);
		range.setTextColor(textColor);

		// The first two slots are filled without a length check, so a day needs at least two
		// points.
		SetDataItem(viewToUse, R.id.textView1, times[0], R.id.textView2, heights[0]);
		SetDataItem(viewToUse, R.id.textView3, times[1], R.id.textView4, heights[1]);
		if (heights.length>2)
			SetDataItem(viewToUse, R.id.textView5, times[2], R.id.textView6, heights[2]);
		// Unused slots are blanked because a recycled view may still show a busier day. Three
		// points clear slots 7 and 8; two points also clear 5 and 6.
		if (heights.length>3)
			SetDataItem(viewToUse, R.id.textView7, times[3], R.id.textView8, heights[3]);
		else
		{
			TextView nextText = (TextView)viewToUse.findViewById(R.id.textView7);
			nextText.setText("");
			nextText = (TextView)viewToUse.findViewById(R.id.textView8);
			nextText.setText("");
			if (heights.length<3)
			{
				((TextView)viewToUse.findViewById(R.id.textView5)).setText("");
				((TextView)viewToUse.findViewById(R.id.textView6)).setText("");
			}
		}
		return viewToUse;
	}

	private void SetDataItem(View viewToUse, int textTimeID, int time, int textHeightID, double height)
	{
		TextView nextText = (TextView)viewToUse.findViewById(textTimeID);
		// Times are zero-padded to four digits, so 745 shows as 0745. Heights get one decimal, so
		// 2.34 shows as 2.3.
		nextText.setText(String.format("%04d", time));
		nextText = (TextView)viewToUse.findViewById(textHeightID);
		nextText.setText(String.format("%.1f", height));
	}
	
	// Reduces the day's tide points to alternating highs and lows, keeping at most four.
	public static List<Integer> GetExtremeTides(Day day)
	{
		List<Integer> ret = new LinkedList<Integer>();
		List<Boolean> above = new LinkedList<Boolean>();
		double max = day.heights[0];
		double min = day.heights[0];
		for (int i=1;i<day.heights.length;i++)
		{
			if (day.heights[i]>max)
				max = day.heights[i];
			if (day.heights[i]<min)
				min = day.heights[i];
		}
		// max now holds the midpoint of the day's range; for example, min 0.8 and max 3.5 give
		// 2.15.
		max = ((max-min)/2)+min;
		for (int i=0;i<day.heights.length;i++)
		{
			// above is indexed by original point while ret holds surviving indices, so lookups go
			// through ret.get(i).
			above.add(day.heights[i]>max);
			ret.add(i);
		}

		// Each pass finds the first neighbours on the same side of the midpoint and drops the less
		// extreme one, either the lower of two highs or the higher of two lows. It then restarts,
		// until a pass removes nothing, and equal neighbours are both kept. Heights 1.0, 3.0, 3.5,
		// 1.2, 0.8, 3.2 lose index 1, then index 3, leaving 0, 2, 4, 5.
		boolean removedSomething = true;
		while (removedSomething)
		{
			removedSomething = false;
			for (int i=0;i<ret.size()-1;i++)
			{
				if (above.get(ret.get(i)) && above.get(ret.get(i+1)) )
				{
					if (day.heights[ret.get(i)] > day.heights[ret.get(i+1)])
					{
						// With an int argument, remove drops the entry at that position, not the
						// matching value.
						ret.remove(i+1);
						removedSomething = true;
						break;
					}
					if (day.heights[ret.get(i)] < day.heights[ret.get(i+1)])
					{
						ret.remove(i);
						removedSomething = true;
						break;
					}
				}
				if (!above.get(ret.get(i)) && !above.get(ret.get(i+1)) )
				{
					if (day.heights[ret.get(i)] > day.heights[ret.get(i+1)])
					{
						ret.remove(i);
						removedSomething = true;
						break;
					}
					if (day.heights[ret.get(i)] < day.heights[ret.get(i+1)])
					{
						ret.remove(i+1);
						removedSomething = true;
						break;
					}
				}
			}
		}

		// Surplus extremes are dropped from the end, keeping the earliest four for the display
		// slots.
		while (ret.size()>4)
		{
			ret.remove(ret.size()-1);
		}
		return ret;
	}
}
