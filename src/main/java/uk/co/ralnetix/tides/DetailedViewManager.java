/*
 * Builds the curve and stream detail fragments, each given the day and month as DATE and MONTH
 * arguments, the same keys DetailedViewActivity reads from its launching intent.
 */
package uk.co.ralnetix.tides;

import android.os.Bundle;

public class DetailedViewManager {
	/**
	 * Creates a tide curve fragment for the given date and month
	 */
	public TideCurveFragment GetCurveFragment(int date, int month){
		Bundle bundle = new Bundle();
		bundle.putInt("DATE", date);
		bundle.putInt("MONTH", month);


		TideCurveFragment details = new TideCurveFragment();
		details.setArguments(bundle);
		return details;
	}

	public TideStreamFragment GetStreamFragment(int date, int month){
		Bundle bundle = new Bundle();
		bundle.putInt("DATE", date);
		bundle.putInt("MONTH", month);

		TideStreamFragment details = new TideStreamFragment();
		details.setArguments(bundle);
		return details;
	}

}
