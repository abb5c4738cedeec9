package com.tordevo.kookmetaanbiedingen.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tordevo.kookmetaanbiedingen.R;

/**
 * AspectFrameLayout Widget. Ignores padding.
 */
public class AspectFrameLayout extends FrameLayout {
    /**
     * Width divided by height. Defaults to 1, a square, when the attribute is absent.
     */
    private float aspectRatio = 1.0f;

    /**
     * Only the XML-inflation constructor exists, so the ratio comes from the layout or from
     * setAspectRatio.
     */
    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectImage);
        aspectRatio = a.getFloat(R.styleable.AspectImage_aspectRatio, 1.0f);
        // TypedArray instances are pooled by the framework and must be recycled after reading.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Get the desired size from width and height measure specs
        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int wDesiredSize = MeasureSpec.getSize(widthMeasureSpec);
        int hDesiredSize = MeasureSpec.getSize(heightMeasureSpec);

        /* Determine whether or not to adjust width or height dimension
         * to match the set aspect ratio
         */

        boolean adjustWidth;
        if (hSpecMode == MeasureSpec.EXACTLY) {
            // An EXACTLY width of 0 (for example 0dp with layout weight) counts as unset, so the
            // width is derived from the height instead.
            if (wSpecMode == MeasureSpec.EXACTLY && wDesiredSize != 0) {
                // This view's width and height measurements have both been set
                adjustWidth = false;
            } else { // wSpecMode != MeasureSpec.EXACTLY || wDesiredSize == 0
                // This view's height has been set, but its width has not
                adjustWidth = true;
            }
        } else { // hSpecMode != MeasureSpec.EXACTLY
            // AT_MOST or UNSPECIFIED height with an exact width: the height is derived from the
            // width.
            if (wSpecMode == MeasureSpec.EXACTLY) {
                // This view's width has been set, but its height has not
                adjustWidth = false;
            } else { // wSpecMode != MeasureSpec.EXACTLY
                // Neither width nor height measurements have been set for this view.
                // No adjustments can be made.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }

        // Adjust one dimension based on the other and the aspect ratio
        int wNewMeasureSpec;
        int hNewMeasureSpec;
        if (adjustWidth) { // Adjust the width based on the height

            // Calculate a new width based on the height and aspect ratio
            int newWidth = (int) ((float) hDesiredSize * aspectRatio); // Multiply height by aspect ratio

            // Truncates toward zero. Height 200 with ratio 1.5 gives width 300; height 201 gives
            // 301.
            wNewMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
            hNewMeasureSpec = heightMeasureSpec;
        } else { // Adjust the height based on the width

            // Calculate a new height based on the width and aspect ratio
            int newHeight = (int) ((float) wDesiredSize / aspectRatio); // Divide width by aspect ratio

            wNewMeasureSpec = widthMeasureSpec;
            // Width 301 with ratio 1.5 gives 200.67, truncated to a height of 200.
            hNewMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
        }

        // Use the newly calculated dimension size (aspect ratio matched)
        super.onMeasure(wNewMeasureSpec, hNewMeasureSpec);
    }

    /**
     * Takes effect at the next measure pass. This setter does not request a layout itself.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }
}
