/*
 * Snaps a horizontal scroll view to fixed-width items and reports the snapped index through
 * OnCurrentItemChange. A touch listener feeds each event to a GestureDetector and snaps at once on
 * a lift that was not a fling. A fling instead estimates its duration with a spline formula and
 * snaps from a one-shot timer after that delay. An optional auto-scroll timer ticks every 500 ms
 * and advances to the next item, wrapping to the first, once enough idle ticks add up; touches
 * reset the count, and an active fling pauses it. Item width and count must be set before snapping
 * gives sensible positions.
 */
package com.mirabex.tunekast3.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

import java.util.Timer;
import java.util.TimerTask;

public class CenterLockHorizontalScrollView extends HorizontalScrollView 
{
	private int mItemCount = 0;
	private int mItemWidth = 1;
	private int mCurrentView = 0;
	private int mItemDivider = 0;
	private Context mContext = null;
	private GestureDetector mGestureDetector;
	private boolean mGotFling = false;
	private Timer mScrollBackTimer = new Timer();
	private Timer mAutoScrollTimer = null;
	private TimerTask mAutoTimerTask = null;
	private static final float INFLEXION = 0.35f;
	private static final float DECELERATION_RATE = (float) (Math.log(0.78d) / Math.log(0.9d));
	private static final int AUTO_SCROLL_TICKS_PER_TIMER = 500;
	private int mAutoScrollPeriod = 5000;
	private float mFlingFriction = ViewConfiguration.getScrollFriction();
	/**
	 * Set in init from screen density and used by the fling-duration formula.
	 */
	private float mPhysicalCoeff;
	private int mAutoScrollTicks = 0;
    private boolean mScrollingNow = false;
    private OnCurrentItemChange onCurrentItemChange = null;

    public CenterLockHorizontalScrollView(Context context) 
    {
		super(context);
		init(context);
	}

	public CenterLockHorizontalScrollView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	public CenterLockHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Computes l = ln(0.35 * |v| / (friction * mPhysicalCoeff)). A velocity of 0 gives negative
	 * infinity, which makes the fling duration 0.
	 */
	private double getSplineDeceleration(int velocity) 
	{
		return Math.log((INFLEXION * Math.abs(velocity)) / (mFlingFriction * mPhysicalCoeff));
	}

	private double getSplineFlingDistance(int velocity) 
	{
		double l = getSplineDeceleration(velocity);
		double decelMinusOne = DECELERATION_RATE - 1.0;
		return (mFlingFriction * mPhysicalCoeff) * Math.exp((DECELERATION_RATE / decelMinusOne) * l);
	}

	private int getSplineFlingDuration(int velocity) 
	{
		double l = getSplineDeceleration(velocity);
		double decelMinusOne = DECELERATION_RATE - 1.0;
		// DECELERATION_RATE is about 2.36, so the exponent l / 1.36 grows with speed and faster
		// flings wait longer before snapping.
		return (int) (1000.0 * Math.exp(l / decelMinusOne));
	}

	private void init(Context context) 
	{
		mContext = context;
		setSmoothScrollingEnabled(true);
		setHorizontalScrollBarEnabled(false);
		// Density times 160 gives physical pixels per inch.
		final float ppi = mContext.getResources().getDisplayMetrics().density * 160.0f;
		mPhysicalCoeff = ppi * 386.0878f * 0.84f;
		setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) 
			{
				boolean endTouch = false;
				// These reset on every event, so mGotFling reports only a fling completed by this
				// event, and any touch restarts the auto-scroll countdown.
				mGotFling = false;
				mAutoScrollTicks = 0;
				mGestureDetector.onTouchEvent(motionEvent);
				endTouch = motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL;
				// Returning true on a plain lift stops HorizontalScrollView from handling it.
				// Otherwise false lets it scroll normally.
				if (!mGotFling && endTouch) 
				{
					scrollOnCurrentItem();
					return true;
				} 
				else 
				{
					return false;
				}
			}
		});

		mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() 
		{
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
			{
				try 
				{
					// The flag pauses auto-scroll until the delayed snap clears it.
					setScrollingNow(true);
					mAutoScrollTicks = 0;
					int duration = getSplineFlingDuration((int) velocityX);
					mGotFling = true;
					// The delayed snap runs after the estimated fling time, on the UI thread of
					// mContext, which must be an Activity.
					mScrollBackTimer.schedule(new TimerTask() 
					{
						@Override
						public void run() 
						{
							((Activity) mContext).runOnUiThread(new Runnable() 
							{
								public void run() 
								{
									scrollOnCurrentItem();
									setScrollingNow(false);
								}
							});
						}
					}, duration);
				} 
				catch (Exception e) 
				{
					Log.e("FLIP", "There was an error processing the Fling event:" + e.getMessage());
				}
				return false;
			}
		});
	}

	/**
	 * Replaces any running auto-scroll timer. With 5000 ms and 500 ms ticks, the view advances
	 * after 10 idle ticks. The timer is returned so the caller can cancel it.
	 */
	public Timer startAutoScrollTimer(int milliseconds) 
	{
		if (mAutoScrollTimer != null) 
			mAutoScrollTimer.cancel();
		mAutoScrollPeriod = milliseconds;
		mAutoScrollTimer = new Timer();
		mAutoTimerTask = new TimerTask() 
		{
			@Override
			public void run() 
			{
				if (!isScrollingNow()) 
				{
					mAutoScrollTicks += AUTO_SCROLL_TICKS_PER_TIMER;
					if (mAutoScrollTicks >= mAutoScrollPeriod) 
					{
						mAutoScrollTicks = 0;
						((Activity) mContext).runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								scrollToNextItem();
							}
						});
					}
				}
			}
		};
		mAutoScrollTimer.schedule(mAutoTimerTask, AUTO_SCROLL_TICKS_PER_TIMER, AUTO_SCROLL_TICKS_PER_TIMER);
		return mAutoScrollTimer;
	}

	public void stopAutoScrollTimer() 
	{
		if (mAutoScrollTimer != null) 
			mAutoScrollTimer.cancel();
		mAutoScrollTimer = new Timer();
	}

    private synchronized boolean isScrollingNow() 
    {
		return mScrollingNow;
	}

	private synchronized void setScrollingNow(boolean t) 
	{
		mScrollingNow = t;
	}
	
	private void scrollOnCurrentItem() 
	{
		// Rounds to the nearest item: scrollX 250 with width 200 gives (250 + 100) / 200 = 1, so
		// the view scrolls to 200. The result is clamped to the last index; with zero items the
		// index becomes -1.
		mCurrentView = (getScrollX() + (mItemWidth / 2)) / mItemWidth;
		if (mCurrentView >= mItemCount) 
			mCurrentView = mItemCount - 1;
		smoothScrollTo(mCurrentView * mItemWidth, 0);
		if (onCurrentItemChange != null) onCurrentItemChange.onChange(mCurrentView,mItemCount);
	}

	private void scrollToNextItem() 
	{
		mCurrentView = (getScrollX() + (mItemWidth / 2)) / mItemWidth;
		// Advancing past the last item wraps to index 0.
		mCurrentView++;
		if (mCurrentView >= mItemCount) 
			mCurrentView = 0;
		smoothScrollTo(mCurrentView * mItemWidth, 0);
		if (onCurrentItemChange != null) onCurrentItemChange.onChange(mCurrentView,mItemCount);
	}
	
	//
	// Public Methods
	//

	public void setItemWidth(int pixels) 
	{
		// Non-positive widths are ignored, which keeps the divisions by mItemWidth from dividing
		// by zero.
		if (pixels > 0) 
			mItemWidth = pixels;
	}

	public void setItemCount(int count) 
	{
		if (count >= 0) 
			mItemCount = count;
	}

	public void setItemDivider(int pixels) 
	{
		mItemDivider = pixels;
	}
	
	public int getCurrentItem()
	{
		return mCurrentView;
	}
	
	public void setCurrentItem(int which)
	{
		if (which >= 0 && which < mItemCount)
		{
			mCurrentView = which;
			// Jumps without animation; indexes outside 0..count-1 are ignored.
			scrollTo(mCurrentView * mItemWidth,0);
			if (onCurrentItemChange != null) onCurrentItemChange.onChange(mCurrentView,mItemCount);
		}
	}
	
	public void setOnCurrentItemChange(OnCurrentItemChange l)
	{
		onCurrentItemChange = l;
	}
	
	/**
	 * Reports the current index and count again without scrolling.
	 */
	public void performCallback()
	{
		if (onCurrentItemChange != null) onCurrentItemChange.onChange(mCurrentView,mItemCount);
	}
	
	//
	// Interface
	//
	
	public interface OnCurrentItemChange
	{
		/**
		 * which is the zero-based item index, and total is the item count.
		 */
		public void onChange(int which, int total);
	}


}
