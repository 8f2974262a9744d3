/*
 * Shows a single line of text that, when it is wider than the padded content area, scrolls left
 * one pixel per timer tick and wraps around with a gap, with optional fades at both edges. A
 * java.util.Timer thread advances mScrollPos under synchronized(this) and posts invalidate to the
 * UI thread through the hosting Activity; onDraw reads the position under the same lock.
 * Attaching, becoming visible or gaining focus starts the timer, and detaching or hiding stops it.
 * Setters that change text metrics reset the scroll and request layout, so that onMeasure
 * re-measures the text bounds.
 */
package com.mirabex.tunekast3.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.mirabex.tunekast3.R;

import java.util.Timer;
import java.util.TimerTask;

public class AutoScrollingTextView extends View 
{
	/**
	 * The gap before the repeated copy is 30% of the visible width, so a 200 px area leaves 60 px.
	 */
	private static final float GAP_PERCENT = 0.3f;
	private static final String DUMMY_TEXT = "A";
	/**
	 * With SCROLL_SPEED 1 this moves the text about 50 px per second.
	 */
	private static final int AUTO_SCROLL_RATE = 20; //milliseconds
	private static final int SCROLL_SPEED = 1;
	private Timer mScrollTimer = null;
	private int mScrollPos = 0;
	private String mText = "";
	private TextPaint mPaint = null;
	private Rect mTextBounds = new Rect();
	private int mTextHeight = 0;
	private boolean mTextBold = false;
	private float mTextSize = 12.0f;
	private boolean mCenteredText = false;
	private boolean mFadingEnabled = true;
	private int mFadeLength = 50;
	private Matrix mFadeMatrix = null;
	private Shader mFadeShader = null;
	private Paint mFadePaint = null;

	public AutoScrollingTextView(Context context) 
	{
		super(context);
		init(null,0);
	}

	public AutoScrollingTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(attrs, 0);
	}

	public AutoScrollingTextView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) 
	{
		// Without this, a plain View may skip onDraw entirely.
		setWillNotDraw(false);
		mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    mPaint.setTypeface(Typeface.SANS_SERIF);
		mPaint.setTextAlign(Paint.Align.LEFT);
		mFadePaint = new Paint();
		mFadeMatrix = new Matrix();
		// A transparent colour selects the erase-style fade, so the default fade needs no known
		// background colour.
		setFadeColor(Color.TRANSPARENT);
		if (attrs != null) 
		{
			// Load attributes
			final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AutoScrollingTextView, defStyle, 0);
			mFadeLength = a.getDimensionPixelSize(R.styleable.AutoScrollingTextView_fadeLength, 50);
			mTextSize = a.getDimensionPixelSize(R.styleable.AutoScrollingTextView_textSize, 12);
			mPaint.setTextSize(mTextSize);
			int textColor = a.getColor(R.styleable.AutoScrollingTextView_textColor, Color.BLACK);
			mPaint.setColor(textColor);
			String text = a.getString(R.styleable.AutoScrollingTextView_text);
			mText = text == null ? "" : text; 
			a.recycle();
		}
		// Measures the initial text so that mTextBounds is valid before the first layout pass.
		recalcTextSize();
	}
	
	/**
	 * Builds a unit-height vertical gradient that onDraw later scales and rotates with
	 * mFadeMatrix. With a real colour it paints from that colour opaque to the same colour
	 * transparent over the text. With 0 it uses black-to-clear with DST_OUT, which erases the text
	 * by the gradient's alpha instead of painting over it.
	 */
	private void setFadeColor(int color)
	{
	    if (color != 0) 
	    {
	      // OR-ing in 0xFF000000 forces full alpha, and AND-ing with 0x00FFFFFF keeps the same RGB
	      // at zero alpha.
	      mFadeShader = new LinearGradient( 0.0f, 0.0f, 0.0f, 1.0f, color | 0xFF000000, color & 0x00FFFFFF, Shader.TileMode.CLAMP );
	      mFadePaint.setShader(mFadeShader);
	      mFadePaint.setXfermode(null);
	    } 
	    else 
	    {
	      mFadeShader = new LinearGradient( 0.0f, 0.0f, 0.0f, 1.0f, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP );
	      mFadePaint.setShader(mFadeShader);
	      mFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	    }
	}
	
	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		startScrolling();
	}

	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		stopScrolling();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) 
	{
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE) 
		{
			startScrolling();
		} 
		else 
		{
			stopScrolling();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) 
	{
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) 
			startScrolling();
	}
	
	public void startScrolling() 
	{
		// Attach, visibility and focus changes all call this, so cancelling first replaces the
		// timer instead of stacking a second one.
		stopScrolling();
		mScrollTimer = new Timer();
		mScrollTimer.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				// Runs on the Timer's background thread, not the UI thread.
				moveAutoScroll(SCROLL_SPEED);
			}
		}, AUTO_SCROLL_RATE,AUTO_SCROLL_RATE);
	}

	public void stopScrolling() 
	{
		if (mScrollTimer != null) 
		{
			mScrollTimer.cancel();
			mScrollTimer = null;
		}
	}
	
	public void resetScroll() 
	{
		synchronized (this) {mScrollPos = 0;}
	}

	/**
	 * Does nothing when the text fits. For example, with contentWidth 300, width 200 and pause 60,
	 * the position runs 0..299 and then jumps to -60. At that point onDraw places the first copy
	 * where the second copy had been, so the wrap is seamless.
	 */
	public void moveAutoScroll(int stepsPx) 
	{
		final int contentWidth=mTextBounds.width();
		final int width=getWidth()-getPaddingRight()-getPaddingLeft();
		final int pause=(int)(width*GAP_PERCENT);
		if (contentWidth > width) 
		{
			synchronized (this) 
			{
				mScrollPos += stepsPx;
				if (mScrollPos >= contentWidth) 
					mScrollPos = -pause;
			}
			((Activity)getContext()).runOnUiThread(new Runnable()
			{
				public void run()
				{
					invalidate();	
				}
			});
		}
	}
	
	public float getTextSize() 
	{
		return mPaint.getTextSize();
	}

	public void setTextSize(float textSize) 
	{
		if (mTextSize != textSize) 
		{
			mTextSize = textSize;
			mPaint.setTextSize(textSize);
			resetScroll();
			requestLayout();
		}
	}
	
	public void setTextColor(int color) 
	{
		if (mPaint.getColor() != color) 
		{
			mPaint.setColor(color);
			invalidate();
		}
	}
	
	public void setText(String text) 
	{
		// A null text is ignored, and an equal text leaves the scroll position untouched.
		if (mText != null && text != null && !mText.equals(text)) 
		{
			mText = text;
			resetScroll();
			requestLayout();
		}
	}
	
	public String getText() 
	{
		return mText;
	}
	
	public void setFadeLength(int len) 
	{
		if (mFadeLength != len) 
		{
			mFadeLength = len;
			invalidate();
		}
	}
	
	public void setTextBold(boolean isBold) 
	{
		if (mTextBold != isBold) 
		{
			mTextBold = isBold;
			// Typeface.create derives the bold or normal style from the current face, keeping its
			// family.
			if (isBold) 
				mPaint.setTypeface(Typeface.create(mPaint.getTypeface(), Typeface.BOLD));
			else
				mPaint.setTypeface(Typeface.create(mPaint.getTypeface(), Typeface.NORMAL));
			resetScroll();
			requestLayout();
		}
	}
	
	public void setCenteredText(boolean isCentered) 
	{
		if (mCenteredText != isCentered) 
		{
			mCenteredText = isCentered;
			invalidate();
		}
	}
	
	public Typeface getTypeface()
	{
		return mPaint.getTypeface();
	}
	
	public void setTypeface(Typeface face, int style) 
	{
		mPaint.setTypeface(Typeface.create(face,style));
		resetScroll();
		requestLayout();
	}
	
	public void setLetterSpacing (float letterSpacing) 
	{
		// Letter spacing exists only from API 21; on older versions this call changes nothing.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) 
		{
			mPaint.setLetterSpacing(letterSpacing);
			resetScroll();
			requestLayout();
		}
	}

	private void recalcTextSize() 
	{
		// mTextBounds is the tight ink box of the text and serves as the content width. The font
		// spacing gives the line height used when measuring.
		mPaint.getTextBounds(mText,0,mText.length(),mTextBounds);
		mTextHeight = (int)mPaint.getFontSpacing();
	}
	
	/**
	 * Computes the view size from the measure spec. AT_MOST caps the desired size, EXACTLY forces
	 * the spec size, and UNSPECIFIED keeps the desired size. For example, text needing 500 px
	 * under AT_MOST 320 gets 320, which then triggers scrolling.
	 */
	private int resolveSizeSimple(int size, int measureSpec) 
	{
		int result = size;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (specMode) 
		{
            case MeasureSpec.AT_MOST:
            	if (specSize < size) 
            		result = specSize;
            	break;
            case MeasureSpec.EXACTLY:
            	result = specSize;
            	break;
            case MeasureSpec.UNSPECIFIED: 
            default:
            	break;
		}	
		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Setters change text or paint before calling requestLayout, so the bounds must be
		// refreshed here.
		recalcTextSize();
		int w = getPaddingLeft() + mTextBounds.width() + getPaddingRight();
		int h = getPaddingTop() + mTextHeight + getPaddingBottom();
		w = resolveSizeSimple(w,widthMeasureSpec);
		h = resolveSizeSimple(h,heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		recalcTextSize();
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		int scrollPos;
		// Copying the position once keeps the whole frame consistent while the timer thread keeps
		// advancing it.
		synchronized (this) {scrollPos = mScrollPos;}
		
		final int left = getPaddingLeft();
		final int top = getPaddingTop();
		final int right = getWidth() - getPaddingRight();
		final int bottom = getHeight()-getPaddingBottom();
		final int contentWidth = mTextBounds.width();
		final int width = right - left;
		final int pause = (int)(width*GAP_PERCENT);
		final boolean scrolling = contentWidth > width;
		
		// Clipping keeps the scrolled text and the fades out of the padding.
		canvas.clipRect(left, top, right, bottom);
		
		final int color = getSolidColor();
		if (scrolling && mFadingEnabled) 
		{
			if (color == 0) 
			{
				// With no solid colour, an offscreen layer makes the DST_OUT fade erase only this
				// view's text, not whatever lies behind the view. The matching restore is at the
				// end of onDraw.
				canvas.saveLayer(left, top, right, bottom, null, Canvas.ALL_SAVE_FLAG);
			} 
			else 
			{
				setFadeColor(color);
			}
		}
		
		//Draw text.
		if (!scrolling && mCenteredText) 
		{
			// Centering applies only when the text fits; scrolling text always starts at the left
			// padding.
			int xCenter = ((width-contentWidth)/2);
			canvas.drawText(mText, xCenter+left, (bottom-top)/2+ mTextBounds.height()/2, mPaint);
		} 
		else 
		{
		    canvas.drawText(mText, left-scrollPos, (bottom-top)/2+ mTextBounds.height()/2, mPaint);
		}
		
		if (scrolling) 
		{
			//Draw second text.
			if (scrollPos >= (contentWidth+pause)-width) 
				canvas.drawText(mText, (left-scrollPos)+contentWidth+pause, (bottom-top)/2+ mTextBounds.height()/2, mPaint);
			//Draw Fade
			if (mFadingEnabled) 
			{
				//Draw left fade.
				mFadeMatrix.setScale(1.0f,mFadeLength);
				mFadeMatrix.postRotate(-90.0f);
				mFadeMatrix.postTranslate(left,top);
				mFadeShader.setLocalMatrix(mFadeMatrix);
				mFadePaint.setShader(mFadeShader);
				canvas.drawRect(left,top,left+mFadeLength,bottom,mFadePaint);
				//Draw right fade.
				mFadeMatrix.setScale(1.0f,mFadeLength);
				// Rotating +90 and anchoring at right mirrors the gradient, so it is opaque at the
				// right edge and fades toward the centre.
				mFadeMatrix.postRotate(90.0f);
				mFadeMatrix.postTranslate(right,top);
				mFadeShader.setLocalMatrix(mFadeMatrix);
				mFadePaint.setShader(mFadeShader);
				canvas.drawRect(right-mFadeLength,top,right,bottom,mFadePaint);
			}
			if (color == 0) 
			{
				canvas.restore();
			}
		}
	}
}
