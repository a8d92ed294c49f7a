/*
 * Draws a strip three squares wide, each square as tall as the view: a rise or set triangle at
 * each end and a sun or moon image in the middle. SetMoonData picks the moon image from a phase
 * value and redraws, and SetSunData picks the sun with the up triangle first. Nothing is drawn
 * until one of them has set an image.
 */
package uk.co.ralnetix.tides;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class RiseSetView extends View
{
   int moonPhase;
   boolean upThenDown;
   Drawable triangleDown, triangleUp, image = null;

   public RiseSetView(Context context)
   {
      super(context);
      init();
   }
   
   public RiseSetView(Context context, AttributeSet set)
   {
      super(context, set);
      init();
   }
   
   public RiseSetView(Context context, AttributeSet set, int defStyle)
   {
      super(context, set, defStyle);
      init();
   }
   
   private void init()
   {
	   triangleDown = getResources().getDrawable(R.drawable.triangledown);
	   triangleUp = getResources().getDrawable(R.drawable.triangle);
   }

   public void SetMoonData(boolean upFirst, int phase)
   {
	   moonPhase = phase;
	   upThenDown = upFirst;

	   // A negative phase shows the full moon, which is also what SetSunData's phase of -1 would
	   // select.
	   if (moonPhase < 0)
	   {
		   image = getResources().getDrawable(R.drawable.fullmoon);
	   }
	   else if (moonPhase < 2 || moonPhase > 98)
	   {
		   image = getResources().getDrawable(R.drawable.newmoon);
	   }
	   else
	   {
		   // Other phases from 2 to 98 fall into bands, each shown by one image. For example, 20
		   // falls in 13 to 23 and shows moon20, 50 falls in 49 to 51 and shows the full moon, and
		   // 95 shows moon90.
		   if (moonPhase <= 12)
			   image = getResources().getDrawable(R.drawable.moon10);
		   else if (moonPhase <= 23)
			   image = getResources().getDrawable(R.drawable.moon20);
		   else if (moonPhase < 27)
			   image = getResources().getDrawable(R.drawable.moon25);
		   else if (moonPhase <= 37)
			   image = getResources().getDrawable(R.drawable.moon30);
		   else if (moonPhase <= 48)
			   image = getResources().getDrawable(R.drawable.moon45);
		   else if (moonPhase < 52)
			   image = getResources().getDrawable(R.drawable.fullmoon);
		   else if (moonPhase <= 62)
			   image = getResources().getDrawable(R.drawable.moon55);
		   else if (moonPhase <= 73)
			   image = getResources().getDrawable(R.drawable.moon70);
		   else if (moonPhase < 77)
			   image = getResources().getDrawable(R.drawable.moon75);
		   else if (moonPhase <= 87)
			   image = getResources().getDrawable(R.drawable.moon80);
		   else
			   image = getResources().getDrawable(R.drawable.moon90);
	   }
	   invalidate();
   }
   
   public void SetSunData()
   {
	   moonPhase = -1;
	   upThenDown = true;
	   // Unlike SetMoonData, this method does not call invalidate, so the sun appears at the
	   // view's next redraw.
	   image = getResources().getDrawable(R.drawable.sun);
   }
   
   @Override
   protected void onDraw(Canvas canvas)
   {
	   super.onDraw(canvas);

	   // Without an image, even the triangles are skipped.
	   if (image == null)
		   return;
	   
	   int h = this.getHeight();
	   
	   if (upThenDown)
	   {
		   // Square sides follow the height, not the width. With h = 40, the squares span x 0 to
		   // 40, 40 to 80 and 80 to 120, whatever the view's width.
		   triangleUp.setBounds(0,0,h,h);
		   triangleUp.draw(canvas);

		   triangleDown.setBounds(h * 2, 0, h * 3, h);
		   triangleDown.draw(canvas);
	   }
	   else
	   {
		   triangleDown.setBounds(0, 0, h, h);
		   triangleDown.draw(canvas);

		   triangleUp.setBounds(h * 2, 0, h * 3, h);
		   triangleUp.draw(canvas);		   
	   }
	   
	   Rect r = new Rect(h, 0, h * 2, h);
	   image.setBounds(r);
	   image.draw(canvas);
   }
}
