/*
 * Draws a full ring in the base paint and, inside it, an arc that starts at the top and sweeps
 * clockwise in the progress paint, with its sweep proportional to progress divided by maxValue.
 * The base rectangle is inset from the view edges by twice the stroke width and the progress
 * rectangle by three times, and both are recomputed in onLayout because the view has no size at
 * construction. setProgress recomputes the sweep angle and requests a redraw.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mirabex.tunekast3.R;

/**
 * Draws a circular progress arc over a full base circle.
 */
public class CircleProgressView extends View {

    private Paint progressCirclePaint;
    private RectF progressCircle;

    private Paint baseCirclePaint;
    private RectF baseCircle;

    /**
     * Read from a dimension resource and used both as the width of each paint's stroke and as the
     * unit of the insets.
     */
    private float strokeWidth;

    private float maxValue;

    private float progress;

    /**
     * The sweep in degrees, from 0 for no progress to 360 for progress equal to maxValue.
     */
    private float angle;

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        createCircle();
    }
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        createCircle();
    }


    public CircleProgressView(Context context) {
        super(context);

        createCircle();
    }

    public void setProgressColor(int progressColor){
        progressCirclePaint.setColor(progressColor);
    }
    public void setBaseColor(int baseColor){
        baseCirclePaint.setColor(baseColor);
    }

    /**
     * At construction getWidth and getHeight are still zero, so the rectangles built here only get
     * their real size in onLayout. Both paints start with the same color until setProgressColor or
     * setBaseColor changes one.
     */
    private void createCircle() {
        maxValue = 100;
        progress = 0;
        angle = 0;

        strokeWidth = getResources().getDimension(R.dimen.player_download_circle_size);

        float strokeWidth2 = strokeWidth * 2;
        baseCircle = new RectF(strokeWidth2, strokeWidth2, getWidth() - strokeWidth2, getHeight() - strokeWidth2);
        progressCircle = new RectF(strokeWidth2 + strokeWidth, strokeWidth2 + strokeWidth, getWidth() - strokeWidth2 - strokeWidth, getHeight() - strokeWidth2 - strokeWidth);

        progressCirclePaint = new Paint();
        progressCirclePaint.setStyle(Paint.Style.STROKE);
        progressCirclePaint.setStrokeWidth(strokeWidth);
        progressCirclePaint.setColor(getContext().getResources().getColor(R.color.podcast_download_progress_color));


        baseCirclePaint = new Paint();
        baseCirclePaint.setStyle(Paint.Style.STROKE);
        baseCirclePaint.setStrokeWidth(strokeWidth);
        baseCirclePaint.setColor(getContext().getResources().getColor(R.color.podcast_download_progress_color));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawArc(baseCircle, 0, 360, false, baseCirclePaint);
        // In Android's arc angles 0 degrees points to three o'clock and angles grow clockwise, so
        // 270 puts the start of the arc at twelve o'clock.
        canvas.drawArc(progressCircle, 270, angle, false, progressCirclePaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        float strokeWidth2 = strokeWidth*2;
        // Example: with a 100 x 100 view and a stroke of 4, the base rectangle spans 8 to 92 and
        // the progress rectangle spans 12 to 88.
        baseCircle.set(strokeWidth2, strokeWidth2, right - left - strokeWidth2, bottom - top - strokeWidth2);
        progressCircle.set(strokeWidth2 + strokeWidth, strokeWidth2 + strokeWidth,
                right - left - strokeWidth2 - strokeWidth, bottom - top - strokeWidth2 - strokeWidth);

        postInvalidate();
    }

    /**
     * Example: with maxValue 100, a progress of 25 gives an angle of 360 * 25 / 100 = 90, a
     * quarter circle. Stored values above maxValue are clamped to maxValue.
     */
    public void setProgress(float progress) {
        if(progress > maxValue)
            this.progress = maxValue;
        else
            this.progress = progress;

        angle = 360 * progress / maxValue ;
        postInvalidate();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Does not recompute the angle, so a new maximum only shows after the next setProgress call.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public float getMaxValue() {
        return maxValue;
    }
}
