package uk.co.ralnetix.tides;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns horizontal flings into left or right callbacks and passes scrolls on to the host.
 */
public class FlingListener extends GestureDetector.SimpleOnGestureListener {
	private final int MaxYOffset;
	private final int MinXOffset;
	private final int MinVelocity;
	private final ViewConfiguration vc;
	MotionEvent start;
	MotionEvent end;
	float scrollX;
	float scrollY;

	private IFlingable activity;


	/**
	 * The limits scale with the device touch slop. With an 8 px slop, vertical drift may reach 32
	 * px and horizontal travel must exceed 8 px. The speed must be at least twice the system
	 * minimum fling velocity.
	 */
	public FlingListener(IFlingable activity){
		vc = ViewConfiguration.get(activity.getActivity());
		MaxYOffset = vc.getScaledTouchSlop()*4;
		MinXOffset = vc.getScaledTouchSlop();
		MinVelocity = vc.getScaledMinimumFlingVelocity()*2;
		this.activity = activity;
	}

	@Override
	public boolean onDown(MotionEvent e){
		// Returning true here is needed for the detector to report later scroll and fling events.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
						   float velocityX, float velocityY) {
		//If we are too far off in the vertical then we return false and get out.
		if (Math.abs(e1.getY() - e2.getY()) > MaxYOffset) {
			return false;


		}
		//If we are not moving fast enough then it isn't a fling, get out.
		if (Math.abs(velocityX) < MinVelocity) {
			return false;
		}
		//Enough movement to the left
		if (e1.getX() - e2.getX() > MinXOffset) {
			activity.OnLeftFling();
			return true;
		}
		//Enough movement to the right
		if (e2.getX() - e1.getX() > MinXOffset) {
			activity.OnRightFling();
			return true;
		}
		return false; //Too little horizontal movement, not a fling.
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
		start = e1;
		end = e2;
		scrollX = distanceX;
		scrollY = distanceY;

		activity.OnVerticalScroll(e1, e2);

		return true; //We handled it fine!
	}

	/**
	 * The host calls this when the touch ends. The end of a scroll is reported only when a scroll
	 * happened since the last call.
	 */
	public void onUp()
	{
		if (start!=null){
			activity.OnVerticalScrollEnd();
			start=null;
		}
	}
}
