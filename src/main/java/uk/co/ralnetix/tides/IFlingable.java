/*
 * Callbacks for left and right flings and vertical scrolls, plus access to the hosting Activity.
 */
package uk.co.ralnetix.tides;

import android.app.Activity;
import android.view.MotionEvent;

public interface IFlingable
{
	public void OnLeftFling();
	public void OnRightFling();
	public void OnVerticalScroll(MotionEvent e1, MotionEvent e2);
	public void OnVerticalScrollEnd();
	Activity getActivity();
}
