/*
 * Draws a tidal-stream image scaled by a base matrix and panned by a separate offset, letting the
 * user drag with one finger and pinch-zoom with two. Touch handling keeps the committed scale in
 * imageMatrix and a temporary pinch factor about midPoint. onDraw combines them on a copy each
 * frame, and the pinch is folded into imageMatrix when a finger lifts. The tide hour picks the
 * resource, with hour 0 giving the main image from TideStream. While scaleIsLocked, size changes
 * refit the image to fill the view, and the first pinch unlocks it.
 */
package uk.co.ralnetix.tides;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class StreamImageView extends ImageView {

	private Paint borderPaint = null;
	private Paint backgroundPaint = null;

	private float mLastTouchX;
	private float mLastTouchY;
	private float mPosX = 0;
	private float mPosY = 0;

	private int viewWidth;
	private int viewHeight;
	private boolean scaleIsLocked = true;
	private float startSpacing;

	private static final int INVALID_POINTER_ID = -1;

	private int mActivePointerId = INVALID_POINTER_ID;

	/**
	 * This is the scale of the pinch in progress relative to its start, applied only at draw time
	 * until it is committed.
	 */
	private float mTempScaleFactor = 1.0f;
	private Matrix imageMatrix;
	private boolean isZooming;
	private int _tideHour = 0;
	
	private PointF midPoint = new PointF();

	public StreamImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		imageMatrix = new Matrix();

		borderPaint = new Paint();
		borderPaint.setARGB(0xff, 0xff, 0x80, 0x00);
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setStrokeWidth(4F);
		
		backgroundPaint = new Paint();
		backgroundPaint.setARGB(0x20, 0xff, 0xff, 0xff);
		backgroundPaint.setStyle(Style.FILL);
		
	}

	public StreamImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StreamImageView(Context context) {
		this(context, null, 0);
	}

	/**
	 * Unlike setTideArea, this keeps the current zoom and pan for the new image.
	 */
	public void setTideHour(int tideHour) {
		_tideHour = tideHour;
		if ( _tideHour == 0) {
			setImageResource(TideStream.Instance().getMainImageId());
		} else {
			setImageResource(TideStream.Instance().getCurrentImageId(_tideHour));
		}
		invalidate();
	}
	
	public void setTideArea(int tideHour) {
		_tideHour = tideHour;
		if ( _tideHour == 0) {
			setImageResource(TideStream.Instance().getMainImageId());
		} else {
			setImageResource(TideStream.Instance().getCurrentImageId(_tideHour));
		}
		// Relocking means the new image is fitted afresh and later resizes refit it too.
		scaleIsLocked = true;
		updateVariables();
		invalidate();
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			final float x = ev.getX();
			final float y = ev.getY();
			mLastTouchX = x;
			mLastTouchY = y;

			mActivePointerId = ev.getPointerId(0);

			break;

		case MotionEvent.ACTION_MOVE :
			if (isZooming == true) {

				// Spacings of 10 pixels or less are skipped, so the last factor is kept when the
				// fingers nearly meet.
				float distance = spacing(ev);
				if (distance > 10f) {					
					mTempScaleFactor = distance / startSpacing; 
					invalidate();
				}
			} else {

				// Once a finger lifts, the pointer id is cleared, so panning stays off until a new
				// ACTION_DOWN.
				if (mActivePointerId != INVALID_POINTER_ID) {
					final int activePointerIndex = ev.findPointerIndex(mActivePointerId);

					final float xpos = ev.getX(activePointerIndex);
					final float ypos = ev.getY(activePointerIndex);

					final float dx = xpos - mLastTouchX;
					final float dy = ypos - mLastTouchY;

					mPosX += dx;
					mPosY += dy;

					invalidate();

					mLastTouchX = xpos;
					mLastTouchY = ypos;
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mActivePointerId = INVALID_POINTER_ID;
			// This commits the pinch about its starting midpoint; with no pinch the factor is 1
			// and the matrix is unchanged.
			imageMatrix.postScale(mTempScaleFactor, mTempScaleFactor, midPoint.x, midPoint.y);
			mTempScaleFactor = 1.0f;
			isZooming = false;		
			break;

		case MotionEvent.ACTION_CANCEL:
			mActivePointerId = INVALID_POINTER_ID;

			isZooming = false;
			break;

		case MotionEvent.ACTION_POINTER_DOWN: {
			// The midpoint is taken once at pinch start, so the zoom stays anchored there while
			// the fingers move.
			midPoint(midPoint, ev);
			startSpacing = spacing(ev);
			mTempScaleFactor = 1.0f;
			isZooming = true;	
			scaleIsLocked = false;
			break;
		}
		}

		return true;
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// For example, pointers at (0,0) and (30,40) give 50.
		return (float)Math.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, backgroundPaint);

		if (getDrawable() != null) {

			canvas.save();
			canvas.translate(mPosX, mPosY);
			
			// Scaling a copy leaves imageMatrix holding only the committed zoom, so the pinch is
			// redrawn on each move without compounding.
			Matrix gestureMatrix = new Matrix(imageMatrix);
			
			gestureMatrix.postScale(mTempScaleFactor, mTempScaleFactor, midPoint.x, midPoint.y);
			
			canvas.drawBitmap(((BitmapDrawable)getDrawable()).getBitmap(), gestureMatrix, null);
			
			canvas.restore();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;

		if (scaleIsLocked) {
			updateVariables();
			invalidate();
		}
	}

	private void updateVariables() {
		Drawable bitmapDrawable = getDrawable();
		if (bitmapDrawable == null) {
			return;
		}

		int bWidth = bitmapDrawable.getIntrinsicWidth();
		int bHeight = bitmapDrawable.getIntrinsicHeight();

		// Fitting also clears any pan and the drag anchor.
		mPosX = 0;
		mLastTouchX = 0;
		mPosY = 0;
		mLastTouchY = 0;

		if (getLayoutParams() != null) {
			// The larger ratio makes the image cover the view and overflow on the other axis. A
			// 1000x500 view and a 2000x2000 bitmap give max(0.5, 0.25) = 0.5, so the image is
			// drawn at 1000x1000.
			float scale = Math.max((float) viewWidth
					/ bWidth, (float) viewHeight
					/ bHeight);
			
			imageMatrix = new Matrix();
			
			imageMatrix.postScale(scale, scale);
		}		
	}

	@Override
	public void setImageResource(int resId) {

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first pass reads only the dimensions into outWidth and outHeight, which size the
		// region decoded below.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), resId, opts);
		// RGB_565 uses two bytes per pixel and has no alpha.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inJustDecodeBounds = false;

		// get rid of the existing bitmap
		super.setImageBitmap(null);

		// On IOException the trace is printed and the view keeps no bitmap, so onDraw paints only
		// the background.
		try (InputStream stream = getResources().openRawResource(resId)) {
			BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(stream, false);
			Rect rect = new Rect(0, 0, opts.outWidth, opts.outHeight);

			super.setImageBitmap(bitmapRegionDecoder.decodeRegion(rect, opts));
			bitmapRegionDecoder.recycle();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

	public void resetStreamsZoom() {

		// work out the scale factor that we need, either fit the width or height
		
		Drawable bd = getDrawable();
		
		float widthScale = (float) viewWidth / bd.getIntrinsicWidth();
		float heightScale = (float) viewHeight / bd.getIntrinsicHeight();
		
		// The smaller ratio fits the whole image, clamped to 0.5..6. A 1000x500 view and a
		// 2000x2000 bitmap give 0.25, which is raised to 0.5. A drawable must already be set.
		float zoom = Math.min(widthScale, heightScale);
		
		imageMatrix = new Matrix();
		
		if ( zoom < 0.5f) {
			imageMatrix.postScale(0.5f, 0.5f);
		} else if (zoom > 6.0f) {
			imageMatrix.postScale(6.0f, 6.0f);
		} else {
			imageMatrix.postScale(zoom, zoom);
		}
		
		
		mPosX = 0;
		mPosY = 0;		
		// This resets the pinch anchor to the view origin.
		midPoint = new PointF();
		
		invalidate();
	}
}
