/*
 * Sizes an image view to a fixed width-to-height ratio, which is read from the aspectRatio
 * attribute of the AspectImage styleable and defaults to 1. onMeasure works only from the two
 * measure specs and the ratio, never from the drawable's own size. It sets the result directly
 * rather than through the ImageView measurement.
 */
package com.tordevo.kookmetaanbiedingen.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tordevo.kookmetaanbiedingen.R;

public class AspectImageView extends ImageView {

    /**
     * Width divided by height: 1.5 makes the view one and a half times as wide as it is tall.
     */
    private float aspectRatio = 1.0f;

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectImage);
        aspectRatio = a.getFloat(R.styleable.AspectImage_aspectRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // An unspecified dimension is treated as unbounded, so only the other dimension and the
        // ratio limit it.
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
            finalWidth = Math.round(Math.min(availableWidth, availableHeight * aspectRatio));
            finalHeight = availableHeight;


        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            // Height is the smaller of the room allowed and width over ratio: width exactly 300,
            // height at most 400 and ratio 1.5 give min(400, 200) = 200.
            finalHeight = Math.round(Math.min(availableHeight, availableWidth / aspectRatio));
            finalWidth = availableWidth;

        }
        // neither Exactly (including Unspecified)
        else {
            // Fits the largest box of the given ratio inside both limits: at most 900 by 400 with
            // ratio 1.5 gives 600 by 400, while 300 by 400 gives 300 by 200.
            if (availableWidth > availableHeight * aspectRatio) {
                finalHeight = availableHeight;
                finalWidth = Math.round(availableHeight * aspectRatio);
            } else {
                finalWidth = availableWidth;
                finalHeight = Math.round(availableWidth / aspectRatio);

            }
        }
        setMeasuredDimension(finalWidth, finalHeight);
    }
}
