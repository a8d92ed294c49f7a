/*
 * Holds one day's tide times and heights plus a date array indexed by the Month, Date and Day
 * constants, and converts times between HHMM display form and minutes.
 */
package uk.co.ralnetix.tides;

public class Day 
{
	public int[] date;
	public int[] times;
	public double[] heights;
	
	public final static int Month = 0;
	public final static int Date = 1;
	public final static int Day = 2;
	
	public Day(int[] date,int[]times, double[] heights)
	{
		this.date = date;
		this.times = times;
		this.heights = heights;
	}
	
	public String getDateString()
	{
	    String ret = "";

	    ret += getDayString();
	    
	    // With date {3,14,2}, this yields "Mon 14/3": the day name, then the day of the month,
	    // then the month.
	    ret += date[Date] + "/" + date[Month];
	    
	    return ret;
	}

	public static int ConvertTimeToMins(int time)
	{
		// For example, 1345 gives 45 + 13*60 = 825 minutes, and ConvertTimeToDisplay turns 825
		// back into 1345.
		return time % 100 + (time / 100)*60;		
	}
	
	public static int ConvertTimeToDisplay(int mins)
	{
		return mins / 60 * 100 + mins % 60;
	}
	
	public String getDayString()
	{
	    switch(date[Day])
	    {
	    case 1:
	    	return "Sun ";		    	
	    case 2:
	    	return "Mon ";
	    case 3:
	    	return "Tue ";
	    case 4:
	    	return "Wed ";
	    case 5:
	    	return "Thu ";
	    case 6:
	    	return "Fri ";
	    case 7:
	    	return "Sat ";
	    default:
	    	return "";
	    }
	}

}
