/*
 * Draws a rolling waveform of the most recent audio sample amplitudes. updateVisualizer normalizes
 * each sample into a fixed buffer of SIZE slots, filling it left to right and then shifting it so
 * the newest value sits at the end. onDraw smooths neighbouring values and joins them with line
 * segments across the full width, centred on the vertical midline. clearAmplitudes empties the
 * buffer. All three lock on the view instance, so samples can be pushed from another thread while
 * a frame is being drawn.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.mirabex.tunekast3.R;

public class AudioRecorderVisualizerView extends View
{
	/**
	 * Number of amplitudes kept, which onDraw draws as SIZE - 1 segments.
	 */
	public static final int SIZE = 200;
	// Smoothing weights: a for the previous value, b for the new sample
	public static final float a = 0.19999999f;
	public static final float b = 0.8f;
	public static final float coeff = 0.8f;
	private static final float amplitude_scale = 1.0f;
	private float[] amplitudes;
	private int amplitudeIndex;
	private int maxLength;
	private Rect mRect = new Rect();
	private Paint mForePaint = new Paint();
	
	public AudioRecorderVisualizerView(Context context)
	{
		super(context);
		init();
	}

	public AudioRecorderVisualizerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public AudioRecorderVisualizerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() 
	{
		amplitudes = new float[SIZE];
		maxLength = SIZE;
		amplitudeIndex = 0;
		mForePaint.setStrokeWidth(2f);
		mForePaint.setAntiAlias(true);
		mForePaint.setColor(getResources().getColor(R.color.color_recorder_visualizer));
	}

	public void updateVisualizer(short sample)
	{
		synchronized (this)
		{
			// Dividing by 32768 maps the short range onto roughly -1.0 to 1.0, so a sample of
			// 16384 becomes 0.5. No redraw is requested here, so the caller has to invalidate the
			// view.
			float amplitude = sample / 32768.0f;
			amplitude *= amplitude_scale;
			// Once the buffer is full, each value moves one slot left and the oldest is dropped,
			// which costs one pass over the array per sample.
			if (amplitudeIndex >= amplitudes.length) {
				for (int i = 0; i < amplitudes.length - 1; i++) {
					amplitudes[i] = amplitudes[i + 1];
				}
				amplitudes[amplitudes.length - 1] = amplitude;
			} 
			else
			{
				amplitudes[amplitudeIndex] = amplitude;
				amplitudeIndex++;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		synchronized (this)
		{
			mRect.set(0, 0, getWidth(), getHeight());
			float measuredWidth = getWidth();
			float measuredHeight = getHeight();				
			// Each amplitude gets an equal horizontal step, so a 400 px wide view gives 2 px per
			// step.
			float xOffset = measuredWidth  / amplitudes.length;
			float baseLine = measuredHeight / 2;
			
			// The first point uses the raw amplitude at half-height scale, while later points use
			// the smoothed value at double that scale.
			float lastY = baseLine + amplitudes[0] * baseLine;
			float newAmplitude = amplitudes[0];
			for (int i = 1; i < amplitudes.length; ++i)
			{
				// This is exponential smoothing, and since a + b is about 1 it stays in the input
				// range: previous 0.5 and new 0.0 give 0.1.
				newAmplitude = newAmplitude * a + amplitudes[i] * b;
				// Because y grows downward, positive amplitudes are drawn below the midline. A
				// smoothed value of 0.5 already reaches the view edge.
				final float y = baseLine + newAmplitude * baseLine * 2;
			    canvas.drawLine((i-1) * xOffset, lastY, (i + 0) * xOffset, y, mForePaint);
				lastY = y;
			}
		}
	}

	public void clearAmplitudes() 
	{
		synchronized (this) 
		{
			for (int i = 0; i < amplitudes.length; i++) 
				amplitudes[i] = 0f;
			// Resetting the index makes the next samples refill the buffer from the left instead
			// of shifting.
			amplitudeIndex = 0;
		}
	}
	
}
