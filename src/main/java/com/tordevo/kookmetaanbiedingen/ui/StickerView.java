/*
 * Builds a small badge showing an ingredient's offer or promotion. showOffer picks the background
 * drawable and then, from the offer's pricing kind, calls one private builder. Each builder clears
 * the view's children, then adds freshly made text views centered in the frame through the shared
 * centerLayoutParams. Because every builder starts with removeAllViews, calling showOffer again on
 * the same view replaces the old content rather than stacking on it. Text sizes passed to
 * setTextSize use the default sp unit, while paddings and margins are converted from dp to pixels.
 */
package com.tordevo.kookmetaanbiedingen.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.datamodel.Ingredient;

import java.util.Locale;

public class StickerView extends FrameLayout {

    /**
     * One centered wrap_content params object, built once and reused by every builder for the
     * single child each adds directly to this frame.
     */
    private final FrameLayout.LayoutParams centerLayoutParams;

    /**
     * The two-argument constructor is the one Android calls when inflating the view from XML, and
     * the only place centerLayoutParams is set.
     */
    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        centerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    /**
     * An offer takes precedence over a promotion. If offer is non-null but pricing is null, the
     * sticker background is set and the old children stay. If both offer and promotion are null,
     * neither the background nor the children change.
     */
    public void showOffer(Ingredient ingredient) {
        if (ingredient.offer != null) {
            this.setBackgroundResource(R.drawable.sticker);

            if (ingredient.offer.pricing != null) {
                switch (ingredient.offer.pricing) {
                    case price:
                        // Shows toPrice alone, with no currency sign.
                        showPrice(ingredient.offer.toPrice);
                        break;
                    case percent:
                        // The discount is derived from the two prices and rounded to a whole
                        // percent. For example, fromPrice 2.49 and toPrice 1.99 give 1 - 0.799 =
                        // 0.201, so 20.1 rounds to 20 and the badge reads "-20%".
                        showPercent((int)Math.round((1 - ingredient.offer.toPrice / ingredient.offer.fromPrice) * 100));
                        break;
                    case pricepermultiple:
                        // Here toPrice is read as the total price for toItems units, such as 3 for
                        // 5.00.
                        showPricePerMultiple(ingredient.offer.toPrice, ingredient.offer.toItems);
                        break;
                    case buyxgety:
                        // Both counts are passed through, and showBuyXGetY turns them into the
                        // number bought plus the number received free.
                        showBuyXGetY(ingredient.offer.fromItems, ingredient.offer.toItems);
                        break;
                    case secondhalfprice:
                        show2ndHalfPrice();
                        break;
                    case brochure:
                        showBrochure();
                        break;
                    case lowestprice:
                        showLowestPrice();
                        break;
                }
            }
        } else if (ingredient.promotion != null) {
            this.setBackgroundResource(R.drawable.sticker_inverted);

            showPromotion();
        }
    }

    /**
     * Locale.US keeps a '.' decimal separator whatever the device locale is, so 1.5 renders as
     * "1.50".
     */
    private void showPrice(double price) {
        this.removeAllViews();

        TextView priceTextView = new TextView(this.getContext());
        priceTextView.setTypeface(KMA.getOpenSansBoldTypeface());
        priceTextView.setTextColor(Color.WHITE);
        priceTextView.setText(String.format(Locale.US, "%.2f", price));
        priceTextView.setTextSize(10);
        this.addView(priceTextView, centerLayoutParams);
    }

    private void showPercent(int percentage) {
        this.removeAllViews();

        TextView percentageTextView = new TextView(this.getContext());
        percentageTextView.setTypeface(KMA.getOpenSansBoldTypeface());
        percentageTextView.setTextColor(Color.WHITE);
        // The doubled %% yields a literal percent sign, so 20 becomes "-20%".
        percentageTextView.setText(String.format(Locale.US, "-%d%%", percentage));
        percentageTextView.setTextSize(11);
        this.addView(percentageTextView, centerLayoutParams);
    }

    /**
     * Lays out a horizontal row: the large item count on the left and a vertical stack of "voor"
     * over the euro price on the right. For example, items 3 and price 5.0 give "3" beside "voor"
     * / "€5.00".
     */
    private void showPricePerMultiple(double price, int items) {
        this.removeAllViews();

        LinearLayout linearLayoutOuter = new LinearLayout(this.getContext());
        // The same params are used for both children of the row. MATCH_PARENT height combined with
        // CENTER_VERTICAL lines the count and the text stack up on the row's vertical center.
        LinearLayout.LayoutParams centerVerticalLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        centerVerticalLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        {
            TextView countTextView = new TextView(this.getContext());
            countTextView.setTypeface(KMA.getOpenSansBoldTypeface());
            countTextView.setTextColor(Color.WHITE);
            countTextView.setText(String.format(Locale.US, "%d", items));
            countTextView.setTextSize(18);
            countTextView.setGravity(Gravity.CENTER);
            linearLayoutOuter.addView(countTextView, centerVerticalLayoutParams);

            LinearLayout linearLayout = new LinearLayout(this.getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            {
                TextView forTextView = new TextView(this.getContext());
                forTextView.setTypeface(KMA.getOpenSansBoldTypeface());
                forTextView.setTextColor(Color.WHITE);
                forTextView.setText("voor");
                forTextView.setTextSize(8);
                // Adds 2dp of top padding, converted to pixels through the display metrics, above
                // "voor".
                forTextView.setPadding(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics()), 0, 0);
                linearLayout.addView(forTextView);

                TextView priceTextView = new TextView(this.getContext());
                priceTextView.setTypeface(KMA.getOpenSansBoldTypeface());
                priceTextView.setTextColor(Color.WHITE);
                priceTextView.setText(String.format(Locale.US, "\u20ac%.2f", price));
                priceTextView.setTextSize(8);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // A negative 3dp top margin pulls the price line up against "voor" so the two
                // small lines sit tightly together.
                layoutParams.topMargin = -(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.getResources().getDisplayMetrics());
                priceTextView.setLayoutParams(layoutParams);
                linearLayout.addView(priceTextView);
            }
            linearLayoutOuter.addView(linearLayout, centerVerticalLayoutParams);
        }
        this.addView(linearLayoutOuter, centerLayoutParams);
    }

    /**
     * Displays the deal as "X+Y" above "gratis", where Y is the number received free, computed as
     * toItems minus fromItems. For example, fromItems 2 and toItems 3 give "2+1".
     */
    private void showBuyXGetY(int fromItems, int toItems) {
        this.removeAllViews();

        LinearLayout linearLayout = new LinearLayout(this.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        {
            LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            textLayoutParams.gravity = Gravity.CENTER;
            // This single params object is shared by both lines, so each one gets the -3dp top
            // margin, tightening the stack.
            textLayoutParams.topMargin = -(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.getResources().getDisplayMetrics());
            {
                TextView countTextView = new TextView(this.getContext());
                countTextView.setTypeface(KMA.getOpenSansBoldTypeface());
                countTextView.setTextColor(Color.WHITE);
                countTextView.setText(String.format(Locale.US, "%d+%d", fromItems, toItems - fromItems));
                countTextView.setTextSize(12);
                countTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                // A line-spacing multiplier of 0.8 shrinks each line's height below the font's
                // default.
                countTextView.setLineSpacing(0, 0.8f);
                linearLayout.addView(countTextView, textLayoutParams);

                TextView freeTextView = new TextView(this.getContext());
                freeTextView.setTypeface(KMA.getOpenSansBoldTypeface());
                freeTextView.setTextColor(Color.WHITE);
                freeTextView.setText("gratis");
                freeTextView.setTextSize(9);
                freeTextView.setLineSpacing(0, 0.8f);
                freeTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                // Bottom padding of 3dp lifts "gratis" within the badge.
                freeTextView.setPadding(0, 0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.getResources().getDisplayMetrics()));
                linearLayout.addView(freeTextView, textLayoutParams);
            }
        }
        this.addView(linearLayout, centerLayoutParams);
    }

    /**
     * Fixed three-line label. Line spacing of 0.7 compresses it to fit, with 6dp of left padding
     * and 3dp of bottom padding shifting it inside the sticker shape.
     */
    private void show2ndHalfPrice() {
        this.removeAllViews();

        TextView secondHalfPriceTextView = new TextView(this.getContext());
        secondHalfPriceTextView.setTypeface(KMA.getOpenSansBoldTypeface());
        secondHalfPriceTextView.setTextColor(Color.WHITE);
        secondHalfPriceTextView.setText("2e\nhalve\nprijs");
        secondHalfPriceTextView.setTextSize(9);
        secondHalfPriceTextView.setLineSpacing(0, 0.7f);
        secondHalfPriceTextView.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, this.getResources().getDisplayMetrics()), 0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.getResources().getDisplayMetrics()));
        this.addView(secondHalfPriceTextView, centerLayoutParams);
    }

    /**
     * Fixed two-line label centered within its own bounds. The 1dp bottom padding nudges it
     * upward.
     */
    private void showBrochure() {
        this.removeAllViews();

        TextView brochureTextView = new TextView(this.getContext());
        brochureTextView.setTypeface(KMA.getOpenSansBoldTypeface());
        brochureTextView.setTextColor(Color.WHITE);
        brochureTextView.setText("uit de\nfolder");
        brochureTextView.setGravity(Gravity.CENTER);
        brochureTextView.setTextSize(10);
        brochureTextView.setLineSpacing(0, 0.7f);
        brochureTextView.setPadding(0, 0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics()));
        this.addView(brochureTextView, centerLayoutParams);
    }

    /**
     * Same layout as showBrochure, but with a smaller text size of 9.
     */
    private void showLowestPrice() {
        this.removeAllViews();

        TextView lowestPriceTextView = new TextView(this.getContext());
        lowestPriceTextView.setTypeface(KMA.getOpenSansBoldTypeface());
        lowestPriceTextView.setTextColor(Color.WHITE);
        lowestPriceTextView.setText("laagste\nprijs");
        lowestPriceTextView.setGravity(Gravity.CENTER);
        lowestPriceTextView.setTextSize(9);
        lowestPriceTextView.setLineSpacing(0, 0.7f);
        lowestPriceTextView.setPadding(0, 0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics()));
        this.addView(lowestPriceTextView, centerLayoutParams);
    }

    /**
     * Used only for promotions, on the inverted sticker background.
     */
    private void showPromotion() {
        this.removeAllViews();

        TextView promotionTextView = new TextView(this.getContext());
        promotionTextView.setTypeface(KMA.getOpenSansBoldTypeface());
        // Unlike every other builder, which draws white text, this uses a fully opaque ARGB
        // colour.
        promotionTextView.setTextColor(0xFFFF6700);
        promotionTextView.setText("TIP");
        promotionTextView.setTextSize(11);
        this.addView(promotionTextView, centerLayoutParams);
    }

}
