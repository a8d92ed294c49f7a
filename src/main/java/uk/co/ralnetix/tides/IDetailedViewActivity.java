/*
 * Host contract for holding the selected time and date and swapping detail fragments.
 */
package uk.co.ralnetix.tides;

public interface IDetailedViewActivity {
	int getTime();
	void setTime(int time);
	void setDate(int day, int month);
	void SetCurveFragment(boolean includeDateTime);
	void SetStreamFragment();
}
