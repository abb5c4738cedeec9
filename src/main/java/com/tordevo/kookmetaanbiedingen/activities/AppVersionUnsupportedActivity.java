/*
 * Builds its whole screen in code: one centred text view with fixed text asking the user to
 * update, set in the shared regular typeface, with no controls leading anywhere else.
 */
package com.tordevo.kookmetaanbiedingen.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.KMA;

/**
 * Shown instead of the app when the backend no longer supports this version.
 */
public class AppVersionUnsupportedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 32 dp converted to pixels for the current density; at density 2.0 this gives 64 px, cast
        // down to an int.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());

        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setTypeface(KMA.getOpenSansRegularTypeface());
        textView.setText("Deze versie van de app wordt niet meer ondersteund.\n\nWerk de app bij via de Play Store.");
        setContentView(textView);
    }
}
