/*
 * Draws one day's tide chart as an Android view: a filled curve from a list of height samples,
 * hour and metre axis ticks, horizontal lines for the current, selected, keel and optional
 * highlighted levels, and labelled bubbles for tide times and the selected point. Nothing is drawn
 * until setData has supplied samples and the day's tide times, since onDraw returns early while
 * the sample list is null. The setters store state and call invalidate, and onDraw reads it all
 * each pass. A vertical drag near the highlighted line changes a temporary offset that
 * OnVerticalScrollEnd folds into the level and saves to Preferences. Bubble rectangles come from
 * CalcLabelRect, are moved into view and apart by arrangeBubbles, then drawn with a pointer by
 * drawBubble.
 */
package uk.co.ralnetix.tides;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class ChartView extends View
{	
	public ChartView(Context context) 
	{
		super(context);
		init(context);
	}
	public ChartView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}
	public ChartView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Added to every label height in getText and used to raise or lower the land block in onDraw,
	 * but the curve samples themselves are drawn unshifted.
	 */
	double tideHeightOffset=0;//how much to add onto the tide heights

	//used to draw the chart
	private final Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint land = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint curve= new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint curveFill= new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentTide = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedTide = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bubbleBG = new Paint();
	private final Paint bubbleBorder = new Paint();
	private final Paint bubbleText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint highlightedTidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	
	
	/**
	 * Subtracted from the selected tide to give a second line and bubble; a value of zero turns
	 * both off.
	 */
	double keelOffset=0;
	boolean showHighlightedTide=false;
	
	// margin above and bellow the top and bottom of the drawing area
	// incase of bubbles and labels
	private final int topMargin=110;
	private final int bottomMargin=50;
	
	/**
	 * Sizes come from densityDpi: at 320 dpi labelWidth is 53, shortLabelWidth 45 and labelHeight
	 * 35, so drawOver is -50 and drawOn is -17.
	 */
	private void init(Context c)
    {
    	// Set up the paints
    	
    	bubbleText.setTextAlign(Align.CENTER);
    	bubbleText.setTypeface(Typeface.DEFAULT_BOLD);
    	
        axis.setColor(Color.BLACK);
        land.setColor(0xffa0660e);
        curve.setColor(Color.WHITE);
        curve.setStyle(Paint.Style.STROKE);
        curve.setStrokeWidth(3);
        curveFill.setColor(0xff6691ff);
        currentTide.setColor(0xffff0000);
        currentTide.setStrokeWidth(3);
        selectedTide.setColor(0xff009900);
        selectedTide.setStrokeWidth(3);
        highlightedTidePaint.setColor(0xff939393);
        highlightedTidePaint.setStrokeWidth(3);
        
        bubbleBG.setColor(Color.BLUE);
        bubbleBorder.setColor(Color.WHITE);
        bubbleText.setColor(Color.WHITE);
        bubbleBG.setStyle(Style.FILL);
        bubbleBorder.setStyle(Style.STROKE);
        bubbleBorder.setStrokeWidth(2);
        
        float density = getContext().getResources().getDisplayMetrics().density;
        // Text size is in pixels, with 0.5 added so the float rounds to the nearest pixel.
        bubbleText.setTextSize(15 * density + 0.5f);
        
        /* get the devices density*/
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        displayScale = metrics.densityDpi;
        bubbleBorder.setTextSize(displayScale/10f);

        labelWidth = (int) (displayScale/6);
        shortLabelWidth = (int) (displayScale/7);
        labelHeight = (int) (displayScale/9);
        //where to start drawing various bubbles
        drawUnder = 15;
        drawOver = 0-labelHeight-15;
        drawOn = 0-labelHeight/2;
    }
	
	private List<Float> _data;
	/**
	 * Selected minute of the day, 0 to 1440, mapped to x in onDraw.
	 */
	private int _progress;
	/**
	 * Supplies parallel arrays: times as hhmm integers and heights in metres.
	 */
	private Day _highTides;
	private double _selectedTide;
	double highlightedTide;
	boolean isCurrentYear;
	private int drawUnder;
	private int drawOver;
	private int drawOn;
	private float displayScale;
	private int labelWidth;
	private int shortLabelWidth;
	private int labelHeight;
 
	/**
	 * Finds the lowest and highest tide heights to set halfMaxTide, the midpoint used to put
	 * bubbles above or below their points; heights 0.8 and 4.6 give 2.7. With an empty heights
	 * array the start values leave it at 4999.5. The crossing list is rebuilt because it depends
	 * on the samples.
	 */
	public void setData(List<Float> data, Day highTides)
	{
		_highTides = highTides;
		_data = data; 
        double maxtide=-1,mintide=10000;
        for (int i=0; i<_highTides.heights.length; i++)
        {
        	if (_highTides.heights[i]>maxtide)
        		maxtide=_highTides.heights[i];
        	if (_highTides.heights[i]<mintide)
        		mintide=_highTides.heights[i];
        }
        halfMaxTide=mintide+((maxtide-mintide)/2);
        // The current-tide line is drawn only when the data's year matches this year in the
        // preferred time zone.
        isCurrentYear=(DataReader.Instance().GetYear()==Calendar.getInstance(Preferences.GetTimeZone()).get(Calendar.YEAR));
		UpdateHighlightedTides();
	}
	private double halfMaxTide;

	/**
	 * Stores the selected minute and tide height used for the vertical progress line and the
	 * selected bubble.
	 */
	public void setSelection(int minute, double tide) {
		_progress = minute;
		_selectedTide=tide;
		
		invalidate();
	}
	
	public void setTidalOffset(double offset) 
	{
		tideHeightOffset=offset;
		invalidate();
	}
	
	@Override protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

        if (_data == null)
        	return;
        
		int width = getWidth();
		int height = getHeight();
		
		// Samples are spread evenly over the width less 10px each side; 289 samples on a 500px
		// view give 480/288, about 1.67px apart.
		float xscale = (width-10-10)/(float)(_data.size()-1);
		
		// y scale maps the maximum tide height onto the drawing area
		float yscale= (float) ((height-bottomMargin-topMargin-0)/DataReader.Instance().getMaxTideHeight());
		// The land block is drawn only when the offset is negative: an offset of -1 at that scale
		// puts its top at 550-73 = 477, above the baseline at 550.
		double y=height-bottomMargin + (yscale*tideHeightOffset);

		if (y<(height-bottomMargin))
			canvas.drawRect(10, (float)y, width-10, height-bottomMargin, land);
		
		Path fillPath = new Path();
		Path path = new Path();
		float xpos = 10;
		// The fill starts on the baseline so the closed shape runs down to the axis; the stroke
		// path instead moves to the first sample so no vertical edge is stroked.
		fillPath.moveTo(xpos, height-bottomMargin);
		path.moveTo(xpos, height-bottomMargin);
		// With fewer than two samples no curve points are added.
		if (_data.size() > 1)
		{
			for (int i=0; i<_data.size(); i+=1) 
			{
				
				if (i==0)
					path.moveTo(xpos, height-bottomMargin-_data.get(i)*yscale);
				else
					path.lineTo(xpos, height-bottomMargin-_data.get(i)*yscale);
				fillPath.lineTo(xpos, height-bottomMargin-_data.get(i)*yscale);
				
				xpos += xscale;
			}
		}
		
		// After the loop xpos sits one step past the last sample, so xscale is taken off to close
		// the fill under it.
		fillPath.lineTo(xpos-xscale, height-bottomMargin);
		fillPath.lineTo(10, height-bottomMargin);
		fillPath.close();
		canvas.drawPath(fillPath, curveFill);
		
		canvas.drawPath(path, curve);
		
		
		
		canvas.drawLine(10, height-bottomMargin, 10, 50, axis);
		canvas.drawLine(10, height-bottomMargin, width-10, height-bottomMargin, axis);
		
		// One tick per whole metre up to the maximum height, drawn to the left of the axis from x
		// 10 to 4.
		for (int i=0; i<=DataReader.Instance().getMaxTideHeight();i++)
			canvas.drawLine(10, (float)(height-bottomMargin-i*yscale), 4, (float)(height-bottomMargin-i*yscale), axis);
		
		// Ticks at 0, 6, 12, 18 and 24 hours, as quarter fractions of the 1440-minute width.
		canvas.drawLine(10, height-bottomMargin, 10, height-bottomMargin+6, axis);
		canvas.drawLine(10+(float)(width-10-10)*0.25f, height-bottomMargin, 10+(float)(width-10-10)*0.25f, height-bottomMargin+6, axis);
		canvas.drawLine(10+(float)(width-10-10)*0.5f, height-bottomMargin, 10+(float)(width-10-10)*0.5f, height-bottomMargin+6, axis);
		canvas.drawLine(10+(float)(width-10-10)*0.75f, height-bottomMargin, 10+(float)(width-10-10)*0.75f, height-bottomMargin+6, axis);
		canvas.drawLine(10+(float)(width-10-10)*1f, height-bottomMargin, 10+(float)(width-10-10)*1, height-bottomMargin+6, axis);
		
		
		if (isCurrentYear)
		{
			double currentTideHeight = DataReader.Instance().GetCurrentTide();
			float lineY = (float)(height-bottomMargin-currentTideHeight*yscale);
			canvas.drawLine(10, lineY, width-10, lineY, currentTide);
		}
		
		if (showHighlightedTide)
		{
			// Includes the temporary drag offset so the line follows the finger during a scroll.
			double hTide = highlightedTide+highlightedTideTempOffset;
			float lineY = (float)(height-bottomMargin-hTide*yscale);
			canvas.drawLine(10, lineY, width-10, lineY, highlightedTidePaint);
		}
		
		
		
		double selectedY = height-bottomMargin-_selectedTide*yscale;
		double keelY = height-bottomMargin-(_selectedTide-keelOffset)*yscale;
		
		canvas.drawLine(10, (float)selectedY, width-10, (float)selectedY, selectedTide);
		
		if (keelOffset!=0)
			canvas.drawLine(10, (float)keelY, width-10, (float)keelY, selectedTide);
		// Minute 720 gives p 0.5, putting the line at the centre; it runs from the baseline up to
		// y 50.
		float p = _progress/1440f;
		float lineX = p*(float)(width-10-10)+10;
		canvas.drawLine(lineX, height-bottomMargin, lineX, topMargin-60, selectedTide);
		
		ArrayList<Bubble> bubbles = new ArrayList<Bubble>();
			 
		int[] highTides;
		double[] highHeights;
		
		// When highlighting, bubbles mark where the curve crosses the highlighted level instead of
		// the day's tide times.
		if (showHighlightedTide)
		{
			highTides = new int[_highlightedTides.size()];
			highHeights = new double[_highlightedTides.size()];
					
			for (int i=0; i<highTides.length; i++)
			{
				// Sample indices become minutes at five per sample, then hhmm: index 150 gives 750
				// minutes, 12:30, stored as 1230.
				int tide = _highlightedTides.get(i)*5;
				int hour = tide/60;
				int minute = tide%60;
				highTides[i]=hour*100+minute;
				highHeights[i]=highlightedTide+highlightedTideTempOffset;
				
			}
			
			int xVal = 0;
			int yVal = (int)(height-bottomMargin-(highlightedTide+highlightedTideTempOffset)*yscale);
			Point point =new Point(xVal,yVal);
			// This level label is drawn straight away with DrawLabel, so arrangeBubbles never
			// moves it.
			Rect bubbleRect = CalcLabelRect(point.x, point.y, width, height, drawOn, true,false);
			
			String text = getText(0, 0, highlightedTide+highlightedTideTempOffset, false, true);
			DrawLabel(canvas, text, bubbleRect);
			
		}
		else
		{
			highTides = _highTides.times;
			highHeights = _highTides.heights;
		}
				
							
		for (int i=0; i<highTides.length; i++)
		{
			// Splits hhmm: 1430 gives hour 14 and minute 30, then x is that minute count over 1440
			// times the inner width.
			int hour = highTides[i]/100;
			int minute = highTides[i]%100;

			int xVal = (int)((float)(minute+(hour*60))/1440*(width-10-10))+10;
			int yVal = (int)(height-bottomMargin-highHeights[i]*yscale);
			
			
			Point point =new Point(xVal,yVal);
			
			Rect bubbleRect;
			String label1 ,label2 ;
			if (showHighlightedTide)
			{
				// Single-height time labels sit above points at or above the midpoint and below
				// lower ones.
				int offset = drawOver;
				if (highHeights[i] < halfMaxTide)
					offset = drawUnder;
					
				bubbleRect = CalcLabelRect(point.x, point.y, width, height, offset, showHighlightedTide,false);
				label1 = getText(hour, minute, highHeights[i], true, false);
				label2 = null;
				
			}
			else
			{
				// Two-line labels are twice as tall, so an extra labelHeight is taken off to keep
				// the same 15px gap above the point.
				int offset = drawOver-labelHeight;
				if (highHeights[i] < halfMaxTide)
					offset = drawUnder;
					
				bubbleRect = CalcLabelRect(point.x, point.y, width, height, offset, showHighlightedTide,true);
				label1 = getText(hour, minute, highHeights[i],false, true);
				label2 = getText(hour, minute, highHeights[i],true, false);
			}
			
			Bubble bubble = new Bubble(bubbleRect, point,label1,label2);
			bubbles.add(bubble);
			
		}
		
		int progressHour = _progress/60;
		int progressMinute = _progress%60;

		//keel height
		if(keelOffset!=0)
		{
			Point point =new Point((int)lineX,(int)keelY);
			Rect bubbleRect = CalcLabelRect(point.x, point.y, 
					width, height, drawOver, true,false);
			String text = getText(progressHour, progressMinute, _selectedTide-keelOffset, false, true);
			bubbles.add(new Bubble(bubbleRect, point,text,null));
		}

		int offset = drawOver-labelHeight;
		// Unlike the tide-time bubbles, the selected bubble goes below the point when the tide is
		// above the midpoint.
		if (_selectedTide > halfMaxTide)
			offset = drawUnder;
		Point point =new Point((int)lineX,(int)selectedY);
		Rect bubbleRect = CalcLabelRect(point.x, point.y, width,	height, offset, false,true);
		String label1 = getText(progressHour, progressMinute, _selectedTide, false, true);
		String label2 = getText(progressHour, progressMinute, _selectedTide, true, false);
		Bubble bubble = new Bubble (bubbleRect,point,label1,label2 );
        
		bubbles.add(bubble);
		
		arrangeBubbles(bubbles);
		
		
		for (Bubble b : bubbles)
			drawBubble(canvas, b);
	}
	
	int bubblePointLength = 20;
	/**
	 * Sample indices where the curve crosses the highlighted level, filled by
	 * UpdateHighlightedTides.
	 */
	List<Integer> _highlightedTides  = new LinkedList<Integer>();
	
	public void ToggleHighlightTide()
	{
		SetShowHighlightTide(!showHighlightedTide);
	}
	
	public boolean GetShowHighlightTide()
	{
		return showHighlightedTide;
	}
	
	public void SetShowHighlightTide(boolean show)
	{
		showHighlightedTide=show;
		UpdateHighlightedTides();
		invalidate();
	}

	/**
	 * Index i is added when samples i-1 and i fall on different sides of the level; a sample equal
	 * to the level counts as below. With a level of 2.0, samples 1.9 then 2.1 add i.
	 */
	private void UpdateHighlightedTides()
	{
		_highlightedTides.clear();
		if (_data != null && showHighlightedTide)
		{
			for (int i=1;i<_data.size(); i++)
			{
				boolean before = _data.get(i-1)> highlightedTide+highlightedTideTempOffset;
				boolean after = _data.get(i)> highlightedTide+highlightedTideTempOffset;
				if (before != after)
					_highlightedTides.add(i);
			}
		}
	}
	
	public void SetHighlightTide(double tide)
	{
		highlightedTide = tide;
		UpdateHighlightedTides();
	}
	
	double highlightedTideTempOffset=0;
	
	/**
	 * Acts only when the gesture starts within 20dp of the committed line, which excludes the
	 * temporary offset. The offset is measured from the gesture start, so it is the whole drag,
	 * not a step: a 73px upward drag at 73.3px per metre gives about +1m.
	 */
	public void OnVerticalScroll(MotionEvent e1,MotionEvent e2)
	{
		if (!Preferences.GetShowHighlightedTide())
			return;
		
		int height = getHeight();
		float yscale= (float) ((height-topMargin-bottomMargin-0)/DataReader.Instance().getMaxTideHeight());
		
		float lineY = (float)(height-bottomMargin)-(float)(highlightedTide*yscale);
		//see how far from the line this touch is
		float density = getContext().getResources().getDisplayMetrics().density;
		float delta = (lineY-e1.getY())/density;
		if (delta >-20 && delta < 20)
		{
		
			highlightedTideTempOffset = (e1.getY()-e2.getY())/yscale;
			UpdateHighlightedTides();
			invalidate();
		}
	}
	
	/**
	 * Folds the drag into the level and clears the offset so the line does not move twice, then
	 * saves the level.
	 */
	public void OnVerticalScrollEnd()
	{
		highlightedTide+=highlightedTideTempOffset;
		highlightedTideTempOffset=0;
		Preferences.SetHighlightedTide((float)highlightedTide);
	}
	
	public void SetKeelOffset(double offset)
	{
		keelOffset=offset;
		invalidate();
	}
	
	//creates a rect from the centre (left right) the center (vertical)
	// with the given offset
	private Rect CalcLabelRect(int posX, int posY,int chartWidth, int chartHeight, int offSet, boolean isShort, boolean doubleHeight)
	{
		int right,left;
		int top,bottom;
		
		int widthToUse = isShort?shortLabelWidth:labelWidth;
		int heightToUse = doubleHeight?labelHeight*2:labelHeight;
		
		right = posX+widthToUse;
		left = posX-widthToUse;
		bottom = posY+offSet+heightToUse;
		top = posY+offSet;
		
		if (right > chartWidth)
		{
			right = chartWidth;
			left = chartWidth - widthToUse*2;
		}
		else if (left < 0)
		{
			left = 0;
			right = widthToUse*2;
		}
		
		if (bottom > chartHeight)
		{
			bottom = chartHeight;
			top = chartHeight-heightToUse;
		}
		else if (top < 0)
		{
			top = 0;
			bottom = heightToUse;
		}
		
		return new Rect(left, top, right, bottom);
	}
	
	//draws a rectangle containing the given text
	private void DrawLabel(Canvas c, String text, Rect frame)
	{
		//move a path round the rect
		Path path = new Path();
    	path.moveTo(frame.left, frame.top);
    	path.lineTo(frame.right, frame.top);
    	path.lineTo(frame.right, frame.bottom);
    	path.lineTo(frame.left, frame.bottom);
    	path.lineTo(frame.left, frame.top);
    	path.close();
    	//draw the path
    	c.drawPath(path, bubbleBG);
    	c.drawPath(path, bubbleBorder);
    	int textHeight =  labelHeight;
    	Rect bounds = new Rect();
    	bubbleText.getTextBounds(text, 0, 4, bounds);
    	//draw the test such that its center (vertical) is half way down the label
    	c.drawText(text, frame.centerX(), frame.bottom-((textHeight-bounds.height())/2), bubbleText);

	}
	
	//draws a bubble from the given 'bubble'
	private void drawBubble(Canvas c, Bubble b)
	{
		
		Rect frame = b.frame;
    	//where is the point for the tide?
    	boolean tideUnder = b.point.y < b.frame.bottom;
    	
    	//get a path
    	Path path = new Path();
    	int centreX = frame.centerX();
    	//Begin the path at the top left
		path.moveTo(frame.left, frame.top);
    	if (tideUnder)
    	{//if the tide is under, add a poiner on the centre of the top of the rect
    		path.lineTo(centreX-5, frame.top);
    		path.lineTo(b.point.x, b.point.y);
    		path.lineTo(centreX+5, frame.top);
    		path.lineTo(frame.right, frame.top);
    	}
    	else
    		path.lineTo(frame.right, frame.top);
    	
    	path.lineTo(frame.right, frame.bottom);
		
    	if (!tideUnder)
    	{//if the tide is overthe rect, add a poiner on the centre of the bottom of the rect
    		path.lineTo(centreX+5, frame.bottom);
    		path.lineTo(b.point.x, b.point.y);
    		path.lineTo(centreX-5, frame.bottom);
    		path.lineTo(frame.left,frame.bottom);
    	}
    	else
    		path.lineTo(frame.left,frame.bottom);
    	
    	//complete the shape
    	path.lineTo(frame.left, frame.top);
		path.close();
				    	
    	//draw
    	c.drawPath(path, bubbleBG);
    	c.drawPath(path, bubbleBorder);
    	
    	int textHeight =  labelHeight;
    	Rect bounds = new Rect();
    	bubbleText.getTextBounds(b.text, 0, 4, bounds);
    	// Two-line bubbles put text in the upper labelHeight band and text2 in the lower one.
    	if (b.text2!=null)
    	{
    		c.drawText(b.text, b.frame.centerX(), b.frame.bottom-textHeight-((textHeight-bounds.height())/2), bubbleText);
    		bubbleText.getTextBounds(b.text2, 0, 4, bounds);
        	c.drawText(b.text2, b.frame.centerX(), b.frame.bottom-((textHeight-bounds.height())/2), bubbleText);
    	}
    	else
    		c.drawText(b.text, b.frame.centerX(), b.frame.bottom-((textHeight-bounds.height())/2), bubbleText);
    	
	}
	
	/**
	 * The first pass moves each frame back into the view: frames past the bottom or top are
	 * repositioned relative to their point, then shifted left or right within the width. The
	 * second pass visits each ordered pair once: an overlapping bubble o is put flush to the right
	 * of i when o's point is further right and it fits, else flush to the left when there is room,
	 * else to the right.
	 */
	private void arrangeBubbles(ArrayList<Bubble> bubbles)
	{
			
		for (int i=0;i<bubbles.size(); i++)
		{
			if (bubbles.get(i).frame.bottom > getHeight())
				bubbles.get(i).frame.offsetTo(bubbles.get(i).frame.left, bubbles.get(i).point.y-drawOver);
			if (bubbles.get(i).frame.top < 0)
				bubbles.get(i).frame.offsetTo(bubbles.get(i).frame.left, bubbles.get(i).point.y+drawUnder);
			
			if (bubbles.get(i).frame.right > getWidth())
				bubbles.get(i).frame.offset(getWidth()-bubbles.get(i).frame.right, 0);

			if (bubbles.get(i).frame.left < 0)
				bubbles.get(i).frame.offset(0-bubbles.get(i).frame.left, 0);
		}
		
		
		for (int i=0;i<bubbles.size(); i++)
		for (int o=0;o<bubbles.size(); o++)
			if (i!=o && intersects(bubbles.get(i).frame, bubbles.get(o).frame))
			{
				if (bubbles.get(o).point.x > bubbles.get(i).point.x && bubbles.get(i).frame.right + bubbles.get(o).frame.width() < getWidth())
					bubbles.get(o).frame.offset(bubbles.get(i).frame.right-bubbles.get(o).frame.left, 0);
				else if (bubbles.get(i).frame.left - bubbles.get(o).frame.width() > 0 )
					bubbles.get(o).frame.offset(bubbles.get(i).frame.left-bubbles.get(o).frame.right, 0);
				else
					bubbles.get(o).frame.offset(bubbles.get(i).frame.right-bubbles.get(o).frame.left, 0);
			}
		
	}
	
	public boolean intersects(Rect r1, Rect r2)
	{
	    // Android's Rect.intersects uses strict comparisons, so frames that only share an edge, as
	    // after the flush moves above, do not count as overlapping.
	    return r1.intersects(r2.left, r2.top, r2.right,r2.bottom);
	}
	
	/**
	 * Adds tideHeightOffset first: hour 9, minute 5, height 2.34 and zero offset give "09:05
	 * 2.3m" with both flags set, "09:05" for time only and "" for neither. String.format uses the
	 * default locale, so the decimal separator can vary.
	 */
	private String getText(int hour, int minute, double height, boolean useTime, boolean useHeight)
	{
		double heightVal = height+tideHeightOffset;
		if (useTime && !useHeight)
			return String.format("%02d:%02d", hour,minute);
		else if (useTime && useHeight)
			return String.format("%02d:%02d  %.1fm", hour,minute, heightVal);
		else if (!useTime && useHeight)
			return String.format("%.1fm", heightVal);
		else 
			return "";
	}
	
	/**
	 * A label rectangle, the chart point its pointer aims at, its top line and an optional second
	 * line that is null for single-line bubbles.
	 */
	private class Bubble
	{
		Rect frame;
		Point point;
		String text,text2;
		public Bubble(Rect r, Point p, String t1, String t2)
		{
			frame=r;
			point=p;
			text=t1;
			text2=t2;
		}
	}
}
