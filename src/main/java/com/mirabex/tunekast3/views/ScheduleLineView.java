/*
 * Draws a vertical schedule line in which each item gets a slot with a dot on the line, two time
 * strings stacked to its left and wrapped activity text to its right. All spacing derives from the
 * height of a sample time string measured in init, and the line sits at two fifths of the width
 * but never over the time column. onMeasure and onSizeChanged both wrap every item's text to the
 * width right of the line and store a StaticLayout in the item. onDraw reads line counts from
 * those layouts to stretch each slot, and data changes only request a new layout.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.mirabex.tunekast3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical timeline with a dot per schedule item, times on the left and activity text on the right.
 */
public class ScheduleLineView extends View {

    private int mTextHeight = 0;
    private int mTextSize = 0;
    private int mLineThickness = 0;

    /**
     * mLineX is set in onSizeChanged; mTextOffset is the base gap, mItemHalfHeight spans two gaps,
     * and mLineEnd is one gap, the length of the stubs above and below the items.
     */
    private int mLineX = 0;
    private int mLineEnd = 0;
    private int mTextOffset = 0;
    private int mItemHalfHeight = 0;
    
    private int mTimeTextSize = 0;
    private int mTimeTextWidth = 0;
    private int mTimeTextHeight = 0;
    
    private int mDotSize = 0;
    private int mDotColor;
    private Paint mDotPaint;
    private Paint mLinePaint;
    
    private Paint mTimeTextPaint;
    private TextPaint mTextPaint;

    private List<ScheduleItem> mData = new ArrayList<ScheduleItem>();
    
    /**
     * Sample used to size the time column; the actual time strings are not measured, so a wider
     * one extends further right at the same x.
     */
    private static final String TIME_STRING = "00:00 PM";
    
    /**
     * Overwritten from small_text_size by every init and shared by all instances.
     */
    private static int DEFAULT_TEXT_SIZE = 12;
    private static final double TIME_TEXT_MOD = 1.15;
     
    public ScheduleLineView(Context context) {
        super(context);
        init(null, 0);
    }

    public ScheduleLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ScheduleLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
    	DEFAULT_TEXT_SIZE = getContext().getResources().getDimensionPixelSize(R.dimen.small_text_size);
    	
    	if (null != attrs)
    	{
	        // Load attributes
	        final TypedArray a = getContext().obtainStyledAttributes(
	                attrs, R.styleable.ScheduleLineView, defStyle, 0);
	
	        // getDimension is cut down to whole pixels.
	        mTextSize = (int)a.getDimension(R.styleable.ScheduleLineView_textSize, DEFAULT_TEXT_SIZE);
	        
	        a.recycle();
		}
    	else
    		mTextSize = DEFAULT_TEXT_SIZE;
    	
    	// Time text is 15% larger than the activity text, rounded up, e.g. 24 px gives 27.6 and
    	// then 28 px.
    	mTimeTextSize = (int)Math.ceil((double)mTextSize * TIME_TEXT_MOD);
    	
        setBackgroundColor(getContext().getResources().getColor(R.color.color_common_background)); 

    	mLineThickness = 3;
    	mDotColor = getContext().getResources().getColor(R.color.color_main_red);
        
        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(mDotColor);
        mDotPaint.setStyle(Paint.Style.FILL);
        
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(getContext().getResources().getColor(R.color.color_light_gray));
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setStrokeWidth(mLineThickness);
        mLinePaint.setStyle(Paint.Style.STROKE);
        
        mTimeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimeTextPaint.setColor(getContext().getResources().getColor(R.color.color_new_black));
        mTimeTextPaint.setTextAlign(Paint.Align.LEFT);
        mTimeTextPaint.setTextSize(mTimeTextSize);
        
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(getContext().getResources().getColor(R.color.color_new_black));
        mTextPaint.setTypeface(Typeface.SANS_SERIF);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTextSize(mTextSize);
        
        // The sample's width reserves the time column, and its height sets all the spacing below.
        Rect bounds = new Rect();
        mTimeTextPaint.getTextBounds(TIME_STRING, 0, TIME_STRING.length(), bounds);
        
        mTimeTextWidth = bounds.width();
        mTimeTextHeight = bounds.height();
        
        bounds = new Rect();
        mTextPaint.getTextBounds(TIME_STRING, 0, TIME_STRING.length(), bounds);
        
        mTextHeight = bounds.height();
        
    	// Example: time text 14 px tall gives an offset of 28, slots of 112 with half height 56,
    	// and end stubs of 28; the dot radius is half the activity text height.
    	mTextOffset = mTimeTextHeight * 2;
        
        mItemHalfHeight = mTextOffset * 4 / 2;
        mLineEnd = mTextOffset;
        mDotSize = mTextHeight / 2;
    }

    /**
     * set dot color
     * @param color
     */
    public void setDotColor(int color)
    {
    	mDotPaint.setColor(color);
    	updateVisuals();
    }
    
    private int resolveSizeSimple(int size, int measureSpec) {
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);
        int result;
        switch (specMode) {
        case MeasureSpec.AT_MOST:
            // AT_MOST takes the smaller of the wish and the limit, e.g. wish 500 with limit 320
            // gives 320; EXACTLY forces the limit, and UNSPECIFIED keeps the wish.
            if (specSize < size) {
                result = specSize;
            } else {
                result = size;
            }
            break;
        case MeasureSpec.EXACTLY:
            result = specSize;
            break;
        case MeasureSpec.UNSPECIFIED:
        default:
            result = size;
        }
        return result;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {//calculate needed size
    	// Desired width is the time column, its gaps and padding, plus the widest unwrapped
    	// activity text.
    	int maxActivityLength = 0;
    	Rect actBounds = new Rect();
        for(int i = 0; i < mData.size(); i++)
        {
        	String act = mData.get(i).getActivity();
        	mTextPaint.getTextBounds(act, 0, act.length(), actBounds);
        	
        	if(actBounds.width() > maxActivityLength)
        		maxActivityLength = actBounds.width();
        }
        
        // Padding narrower than mTextOffset is replaced by mTextOffset, so each outer gap is at
        // least one offset.
        int textMeasureLeft = Math.max(getPaddingLeft(), mTextOffset) + mTimeTextWidth + mTextOffset;
        int textMeasureRight = mTextOffset + Math.max(getPaddingRight(), mTextOffset);

        int w = resolveSizeSimple(textMeasureLeft + textMeasureRight + maxActivityLength, widthMeasureSpec);//lets try to fill parent

        // Mirrors onSizeChanged, so the wrap width used for the height matches the one used for
        // drawing at this width.
        int lineX = Math.max((w * 2) / 5, textMeasureLeft);//same line position as onSizeChanged
        int linedTextWidth = Math.max(0, w - lineX - textMeasureRight);
        int addonHeight = 0;
        for(int i = 0; i < mData.size(); i++)
        {
        	ScheduleItem item = mData.get(i);
        	item.setLinedTextWidth(linedTextWidth, mTextPaint);
        	
        	// Each wrapped line beyond the first adds one mTextHeight, e.g. three lines add two.
        	addonHeight += (item.getLineCount() - 1);
        }
        
        // Example: half height 56, text height 14, three items, one of them wrapped to three
        // lines: 112*3 + 14*2 = 364, before padding and both stubs.
        int itemsHeight = mItemHalfHeight * 2 * mData.size() + (mTextHeight * addonHeight);
        	
        int h = resolveSizeSimple(itemsHeight + getPaddingTop() + getPaddingBottom() + mLineEnd * 2, heightMeasureSpec);//lets try to return calculated size
        setMeasuredDimension(w, h);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// Recomputes the line position and rewraps every item for the final width; onDraw uses
    	// these values.
    	mLineX = (w * 2) / 5;//2/5 of size point
    	
    	int leftPadding = Math.max(getPaddingLeft(), mTextOffset) + mTimeTextWidth + mTextOffset;
    	
    	if(mLineX < leftPadding)
    		mLineX = leftPadding;
    	
    	int rightPadding = Math.max(getPaddingRight(), mTextOffset) + mTextOffset;
    	
    	int linedTextWidth = Math.max(0, w - mLineX - rightPadding);
    	
        for(int i = 0; i < mData.size(); i++)
        {
        	ScheduleItem item = mData.get(i);
        	item.setLinedTextWidth(linedTextWidth, mTextPaint);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	
    	int paddingTop = getPaddingTop();
    	
    	// Top stub runs from the padding edge to the first slot.
    	canvas.drawLine(mLineX, paddingTop, mLineX, paddingTop + mLineEnd, mLinePaint);
    	
    	int startY = paddingTop + mLineEnd;//draw the line from top to end and lines and dots
    	
    	for(int i = 0; i < mData.size(); i++)
    	{
    		ScheduleItem item = mData.get(i);
    		
    		// The dot sits mItemHalfHeight below the slot top; extra wrapped lines lengthen the
    		// slot only below the dot. time1 ends half an offset above the dot and time2 starts
    		// half an offset below it.
    		int centerY = startY + mItemHalfHeight;
    		
    		//draw time to the left of line
    		int timeTextX = mLineX - mTimeTextWidth;
    		//draw over line-text delimiter
    		canvas.drawText(item.getTime1(), timeTextX - mTextOffset, centerY - mTextOffset / 2, mTimeTextPaint);
    		//draw under line-text delimiter
    		canvas.drawText(item.getTime2(), timeTextX - mTextOffset, centerY + (mTextOffset / 2) + mTimeTextHeight, mTimeTextPaint);
    		
    		int addHeight = item.getLineCount() - 1;
    		int addHeightH = addHeight * mTextHeight;
    		
    		canvas.save();
    		// The text block starts one offset right of the line, with its first line one text
    		// height above the dot.
    		canvas.translate(mLineX + mTextOffset, centerY - mTextHeight);
    		item.drawLinedText(canvas);
    		canvas.restore();
    		
    		// The segment covers the whole slot including extra lines and is drawn before the dot,
    		// so the dot covers it.
    		canvas.drawLine(mLineX, centerY - mItemHalfHeight, mLineX, centerY + mItemHalfHeight + addHeightH, mLinePaint);
    		
    		canvas.drawCircle(mLineX, centerY, mDotSize, mDotPaint);
    		
    		startY = centerY + mItemHalfHeight + addHeightH;
    	}
    	
    	// Bottom stub below the last slot; with no items, the two stubs join at paddingTop plus
    	// mLineEnd.
    	canvas.drawLine(mLineX, startY, mLineX, startY + mLineEnd, mLinePaint);
    }    
    
    private void updateVisuals()
    {
    	// Only requests a layout; onMeasure then rewraps the text for the new data.
    	requestLayout();
    }
    
    public void clearSchedule()
    {
    	mData.clear();
    	updateVisuals();
    }
    
    public void addScheduleItem(ScheduleItem i)
    {
    	mData.add(i);
    	updateVisuals();
    }
    
    /**
     * Returns the live list; changes made through it do not request a layout.
     */
    public List<ScheduleItem> getSchedule()
    {
    	return mData;
    }
    
    /**
     * Keeps the caller's list itself, so later changes to it show up at the next layout or draw;
     * null is ignored.
     */
    public void setSchedule(List<ScheduleItem> data)
    {
    	if(null != data)
    	{
    		mData = data;
    		updateVisuals();
    	}
    }
    
    /**
     * Holds two time strings, the activity text, and that text wrapped for the width last given.
     */
    public static final class ScheduleItem
    {
    	private String mTime1;
    	private String mTime2;
    	private String mActivity;
    	
    	private StaticLayout mLinedText;
    	
    	public ScheduleItem(String t1, String t2, String a)
    	{
    		mTime1 = t1;
    		mTime2 = t2;
    		mActivity = a;
    		
    		mLinedText = null;
    	}
    	
    	public String getTime1()
    	{
    		return mTime1;
    	}
    	
    	public String getTime2()
    	{
    		return mTime2;
    	}
    	
    	public String getActivity()
    	{
    		return mActivity;
    	}
    	
    	public void setLinedTextWidth(int width, TextPaint paint)
    	{
    		// Builds a new layout at the given width with normal line spacing; it runs on every
    		// measure and every size change.
    		mLinedText = new StaticLayout(getActivity(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
    	}
    	
    	public int getLineCount()
    	{
    		// Never less than 1, and 1 before any width has been set.
    		if(null != mLinedText)
    		{
    			int c = mLinedText.getLineCount();
    			if(1 > c)
    				c = 1;
    			return c;
    		}
    		else
    			return 1;
    	}
    	
    	public void drawLinedText(Canvas canvas)
    	{
    		// Draws at the canvas origin, so the caller translates first; draws nothing before a
    		// width is set.
    		if(null != mLinedText)
    			mLinedText.draw(canvas);
    	}
    }
}
