/*
 * Builds a tag view in code: a white, centred label and a close icon pinned to the top right over
 * the tag background. setDeleteButtonVisible fades the icon and slides the label 7 dp using view
 * animations. The icon therefore keeps its place in the layout and only its drawing changes. The
 * constructor hides the icon without animation when the tag starts unfocused.
 */
package com.tordevo.kookmetaanbiedingen.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.R;

@SuppressLint("ViewConstructor")
public class IngredientTag extends FrameLayout {

    private final TextView textView;
    private final ImageView imageViewCloseButton;

    public IngredientTag(Context context, String text, boolean hasFocus) {
        super(context);

        this.setBackgroundResource(R.drawable.ingredient_tag);
        this.setPadding(0, 0, 0, 0);
        this.requestLayout();

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(KMA.getOpenSansSemiboldTypeface());
        LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Dip values are converted to pixels and truncated, so at density 2, 10 dp becomes 20 px.
        // The 24 dp right margin leaves room for the close icon beside the text.
        int textViewMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        int textViewMarginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        textViewLayoutParams.setMargins(textViewMarginLeft, 0, textViewMarginRight, 0);
        this.addView(textView, textViewLayoutParams);

        imageViewCloseButton = new ImageView(context);
        imageViewCloseButton.setImageResource(R.drawable.ingredient_tag_delete_button);
        int closeButtonMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getResources().getDisplayMetrics());
        int closeButtonMarginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        LayoutParams closeButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        closeButtonLayoutParams.setMargins(0, closeButtonMarginTop, closeButtonMarginRight, 0);
        this.addView(imageViewCloseButton, closeButtonLayoutParams);

        if (!hasFocus) {
            setDeleteButtonVisible(false, false);
        }
    }

    public void setDeleteButtonVisible(boolean isVisible, boolean animated) {
        // Showing fades from 0 to 1 and hiding from 1 to 0. When not animated, a duration of 0
        // jumps straight to the end value, which setFillAfter then holds.
        AlphaAnimation alphaAnimation = new AlphaAnimation(isVisible ? 0.0f : 1.0f, isVisible ? 1.0f : 0.0f);
        alphaAnimation.setDuration(!animated ? 0 : 300);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setFillAfter(true);
        imageViewCloseButton.startAnimation(alphaAnimation);

        float valueInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        // When hidden, the label ends drawn 7 dp to the right; showing slides it from there back
        // to its laid-out position. At density 2 that shift is 14 px.
        TranslateAnimation translateAnimation = new TranslateAnimation(isVisible ? valueInPixels : 0, isVisible ? 0 : valueInPixels, 0, 0);
        translateAnimation.setDuration(!animated ? 0 : 300);
        translateAnimation.setFillAfter(true);
        textView.startAnimation(translateAnimation);
    }
}
