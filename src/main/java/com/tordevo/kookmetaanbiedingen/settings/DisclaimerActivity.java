/*
 * Builds a scrollable screen in code: a title and the fixed disclaimer text stacked vertically in
 * a padded linear layout, wrapped in a scroll view so long text stays reachable on small screens.
 */
package com.tordevo.kookmetaanbiedingen.settings;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.KMA;

/**
 * A static disclaimer screen.
 */
public class DisclaimerActivity extends Activity {

    /**
     * Paragraphs are split by "\n\n" inside one string, so the single text view shows them with
     * blank-line gaps and no extra views are needed.
     */
    private static final String DISCLAIMER = "De recepten, prijzen en aanbiedingen in deze app zijn met zorg samengesteld. "
            + "Toch kunnen er fouten in staan, en aan de getoonde informatie kunnen geen rechten worden ontleend.\n\n"
            + "Aanbiedingen en prijzen worden bepaald door de supermarkten zelf en kunnen zonder aankondiging wijzigen. "
            + "Controleer bij twijfel altijd de folder of de winkel.\n\n"
            + "De makers van deze app zijn niet aansprakelijk voor schade die voortkomt uit het gebruik van de app "
            + "of van de informatie daarin.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One 16 dp value in pixels serves as the outer padding and as the gap below the title.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        TextView textViewTitle = new TextView(this);
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        textViewTitle.setTypeface(KMA.getOpenSansSemiboldTypeface());
        textViewTitle.setText("Disclaimer");
        // Only bottom padding is set here, because the layout's own padding already insets the
        // sides and the top.
        textViewTitle.setPadding(0, 0, 0, padding);

        TextView textViewText = new TextView(this);
        textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textViewText.setTypeface(KMA.getOpenSansRegularTypeface());
        textViewText.setText(DISCLAIMER);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(padding, padding, padding, padding);
        linearLayout.addView(textViewTitle);
        linearLayout.addView(textViewText);

        // A ScrollView takes a single direct child, so the linear layout holds both texts.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(linearLayout);
        setContentView(scrollView);
    }
}
