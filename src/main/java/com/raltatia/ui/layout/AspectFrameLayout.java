package com.raltatia.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame as high as 9/16 of its width, so that the thumbnail it holds keeps 16:9.
 */
public class AspectFrameLayout extends FrameLayout {
    private static final float ASPECT_RATIO = 16f / 9f;

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(MeasureSpec.getSize(widthMeasureSpec) / ASPECT_RATIO);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
