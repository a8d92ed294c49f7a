/*
 * One row of the day list: either a Day, or a text row such as a month header or a
 * previous/next-year link.
 */
package uk.co.ralnetix.tides;

public class DayOrMonth {
	public Day day;


	public String month;
	public boolean isDay;
	public boolean isNextPrev;

	public DayOrMonth(String month, boolean isNextPrev)
	{
		this.month = month;
		this.isDay = false;
		this.isNextPrev = isNextPrev;
	}

	public DayOrMonth(Day day)
	{
		this.day = day;
		this.isDay = true;
		this.isNextPrev = false;
	}
}
