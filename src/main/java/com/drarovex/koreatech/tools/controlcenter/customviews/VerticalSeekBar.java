/*
 * Turns the stock horizontal SeekBar on its side. Width and height are swapped in measuring and
 * sizing, and the canvas is rotated before the parent draws, so the parent lays out and paints a
 * horizontal bar in the swapped space. Touch handling replaces the parent's: the y position is
 * turned into progress, and the start and stop tracking events go to the listener kept in
 * mListener. setProgress re-runs the size step so the thumb is drawn at the new value.
 */
package com.drarovex.koreatech.tools.controlcenter.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and touched vertically: the bottom is 0 and the top is the maximum. Progress
 * reaches the listener as on a SeekBar.
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Kept so onTouchEvent can call onStartTrackingTouch and onStopTrackingTouch itself.
     */
    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent gets the height as its width, so the horizontal track runs along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring with swapped specs gives a lying-down size, which is then swapped back. E.g. a
        // slot 40 wide and 300 tall is measured as 300 by 40 and reported as 40 by 300.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // After rotating by -90 and translating by -height, a drawn point (x, y) lands on screen
        // at (y, height - x). Drawn x = 0, the bar's start, therefore sits at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The horizontal drawing is laid out for the swapped size; this redraws the thumb.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes nothing, so the event can reach other views.
        if (!isEnabled()) {
            return false;
        }
        // getAction is not masked, so secondary-pointer actions fall to default and are not
        // consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                setPressed(true);
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackTouch(event);
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return false;
        }
    }

    private void trackTouch(MotionEvent event) {
        int height = getHeight();
        // Before layout the height is 0; returning avoids a division by zero.
        if (height <= 0) {
            return;
        }
        // y is clamped to 0..height and then measured from the bottom. E.g. height 200, max 100, y
        // 50: fromBottom 150, progress round(100 * 150 / 200) = 75. A y of -20 clamps to 0 and
        // gives 100.
        float fromBottom = height - Math.max(0f, Math.min(event.getY(), height));
        // setProgress reports a changed value to the listener, as a SeekBar does.
        setProgress(Math.round(getMax() * fromBottom / height));
    }
}
