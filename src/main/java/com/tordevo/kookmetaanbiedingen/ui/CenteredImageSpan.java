/*
 * Image span that draws its drawable centred on the font's height instead of sitting on the
 * baseline. draw derives an offset from the paint's font metrics and adds fixed corrections. For
 * some spans it adds an extra shift, and that choice is stored per text in the static map: a span
 * drawn at x 0 sets it, one with labelIndex 0 clears it, and the others reuse the stored choice.
 */
package com.tordevo.kookmetaanbiedingen.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class CenteredImageSpan extends ImageSpan {
    /**
     * Static and keyed by text, so the decision is shared across all spans drawing the same text.
     * The keys are weak, so a text that is no longer held elsewhere is let go with its spans.
     */
    private static WeakHashMap<CharSequence, Boolean> addExtraMap = new WeakHashMap<>();
    private final float lineSpacingMultiplier;
    private int labelIndex;

    private WeakReference<Drawable> mDrawableReference;

    public CenteredImageSpan(Drawable b, float lineSpacingMultiplier, int labelIndex) {
        super(b);
        this.lineSpacingMultiplier = lineSpacingMultiplier;
        this.labelIndex = labelIndex;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint) {
        Drawable b = getCachedDrawable();
        canvas.save();

        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int fontHeight = fm.bottom - fm.top;

        // One fifteenth of the font height, rounded, so a 30 px font gives 2. Before Lollipop a
        // further correction of fontHeight times (1 - multiplier) applies, so 30 px at 1.2 gives
        // -6.
        int adjustmentA = Math.round(fontHeight / 15f);
        int adjustmentB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 0 : Math.round(fontHeight - fontHeight * lineSpacingMultiplier);
        int yy = bottom - b.getBounds().bottom
                - (fontHeight / 2 - b.getIntrinsicHeight() / 2) + adjustmentA + adjustmentB;

        boolean addExtra = false;
        if (x == 0.0f) {
            addExtra = true;
            addExtraMap.put(text, true);
        } else if (labelIndex == 0) {
            addExtraMap.put(text, false);
        } else if (addExtraMap.containsKey(text)) {
            addExtra = addExtraMap.get(text);
        }

        if (addExtra) {
            // Moves the image down by the gap between the font height and the image height.
            yy += fontHeight - b.getIntrinsicHeight();
        }

        canvas.translate(x, yy);
        b.draw(canvas);
        canvas.restore();
    }

    /**
     * Holds the drawable only weakly and fetches it again from getDrawable once it has been
     * collected.
     */
    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = mDrawableReference;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        if (d == null) {
            d = getDrawable();
            mDrawableReference = new WeakReference<>(d);
        }

        return d;
    }
}
