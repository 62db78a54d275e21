// Stand-in for ExoPlayer 2.9, which the registry does not serve: draws the position as a filled share of the bar,
// and reports touches on it as scrubbing, with the time under the finger.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Unlike ExoPlayer's DefaultTimeBar, this stub draws no buffered share, scrubber or ad markers,
 * and it takes no colors from attributes.
 */
public class DefaultTimeBar extends View implements TimeBar {
    private final CopyOnWriteArraySet<OnScrubListener> listeners = new CopyOnWriteArraySet<>();
    private final Paint paint = new Paint();
    private long duration;
    private long position;

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addListener(OnScrubListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPosition(long position) {
        this.position = position;
        invalidate();
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (duration <= 0 || getWidth() <= 0) {
            return false;
        }
        // Every touch is reported, with no check that a down began inside the bar, whereas
        // ExoPlayer only scrubs from such a down.
        setPosition((long) (Math.max(0f, Math.min(1f, event.getX() / getWidth())) * duration));
        for (OnScrubListener listener : listeners) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    listener.onScrubStart(this, position);
                    break;
                case MotionEvent.ACTION_MOVE:
                    listener.onScrubMove(this, position);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    listener.onScrubStop(this, position, event.getAction() == MotionEvent.ACTION_CANCEL);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        if (duration > 0) {
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, getWidth() * Math.min(1f, (float) position / duration), getHeight(), paint);
        }
    }
}
