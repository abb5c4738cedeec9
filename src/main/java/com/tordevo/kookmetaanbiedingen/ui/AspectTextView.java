/*
 * Sizes a text view to a fixed ratio, taken from the AspectImage styleable or passed to the
 * code-only constructor. The ratio is read as height over width, the inverse of the image view's.
 * The measured size comes only from the specs and this ratio, not from the text, and is set
 * without calling the TextView measurement.
 */
package com.tordevo.kookmetaanbiedingen.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.R;

public class AspectTextView extends TextView {

    /**
     * Height divided by width: 0.5 makes the view twice as wide as it is tall.
     */
    private float aspectRatio = 1.0f;

    public AspectTextView(Context context, float aspectRatio) {
        super(context);
        this.aspectRatio = aspectRatio;
    }

    public AspectTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectImage);
        aspectRatio = a.getFloat(R.styleable.AspectImage_aspectRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int availableWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer
                .MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);

        int availableHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ?
                Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);

        int finalWidth, finalHeight;

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY && MeasureSpec.getMode
                (widthMeasureSpec) == MeasureSpec.EXACTLY) {
            finalWidth = availableWidth;
            finalHeight = availableHeight;

        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            finalWidth = Math.round(Math.min(availableWidth, availableHeight / aspectRatio));
            finalHeight = availableHeight;


        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            // Width exactly 300, height at most 400 and ratio 0.5 give height min(400, 150) = 150.
            finalHeight = Math.round(Math.min(availableHeight, availableWidth * aspectRatio));
            finalWidth = availableWidth;

        }
        // neither Exactly (including Unspecified)
        else {
            // Picks the largest box within both limits: at most 300 by 400 with ratio 0.5 fails
            // 300 > 800, so width is 300 and height is 150.
            if (availableWidth > availableHeight / aspectRatio) {
                finalHeight = availableHeight;
                finalWidth = Math.round(availableHeight / aspectRatio);
            } else {
                finalWidth = availableWidth;
                finalHeight = Math.round(availableWidth * aspectRatio);

            }
        }
        setMeasuredDimension(finalWidth, finalHeight);
    }
}
