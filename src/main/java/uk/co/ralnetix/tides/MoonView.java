/*
 * Draws one of four moon images in a square, as wide as the view is tall, at its top-left corner,
 * chosen by MoonPhase; phases between the bands draw nothing. onDraw reads MoonPhase each time, so
 * a redraw is needed after changing it.
 */
package uk.co.ralnetix.tides;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MoonView extends View 
{
	/**
	 * The default of 5 falls in no band, so nothing is drawn until a value is set.
	 */
	public int MoonPhase = 5;

	Drawable fullMoon;
	Drawable newMoon;
	Drawable moon25;
	Drawable moon75;
	
    public MoonView(Context context) 
    {
            super(context);
            init();
    }

    public MoonView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public MoonView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
     }  

	/**
	 * All four drawables are loaded once, at construction, by every constructor.
	 */
	private void init()
	{
        fullMoon = getResources().getDrawable( R.drawable.fullmoon);
        newMoon = getResources().getDrawable( R.drawable.newmoon);
        moon25 = getResources().getDrawable( R.drawable.moon25);
        moon75 = getResources().getDrawable( R.drawable.moon75);
	}
	
    @Override
    protected void onDraw(Canvas canvas)
    {
          super.onDraw(canvas);
          
          if(MoonPhase < 0) return; // no valid phase to draw
 
          // For integer phases: 49 to 51 draws full; 0, 1 or 99 and up draws new; 24 to 26 draws
          // moon25; 74 to 76 draws moon75.
          if(MoonPhase > 48 && MoonPhase < 52)
          {
        	  fullMoon.setBounds(new Rect(0, 0, this.getHeight(), this.getHeight()));
        	  fullMoon.draw(canvas);
          }
          else if(MoonPhase < 2 || MoonPhase > 98)
          {
        	  newMoon.setBounds(new Rect(0, 0, this.getHeight(), this.getHeight()));
        	  newMoon.draw(canvas);        	  
          }
          else if(MoonPhase > 23 && MoonPhase < 27)
          {
        	  moon25.setBounds(new Rect(0, 0, this.getHeight(), this.getHeight()));
        	  moon25.draw(canvas); 
          }
          else if(MoonPhase > 73 && MoonPhase < 77)
          {
        	  moon75.setBounds(new Rect(0, 0, this.getHeight(), this.getHeight()));
        	  moon75.draw(canvas);         	  
          }
    }    
}
