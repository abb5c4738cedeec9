/*
 * Shows the about screen: a toolbar with custom fonts and an Up button, text blocks, three
 * image-and-card pairs, a feedback mail button, an external page button and a hidden three-finger
 * gesture. After each layout pass of the scroll view, a global layout listener sets padding or
 * margins from the measured sizes, then registers the activity as scroll listener and places the
 * cards once. Later scroll events call onScrollChanged, which offsets each card with a translate
 * animation. The usesWideAboutLayout flag, read in onCreate before any layout pass, selects which
 * of two placing schemes both the listener and onScrollChanged use. onResume and onPause report
 * screen visibility to the analytics tracker and the app-events logger.
 */
package com.tordevo.kookmetaanbiedingen.settings;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.gcm.KMAGCM;
import com.tordevo.kookmetaanbiedingen.gcm.OnRegisterListener;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;
import com.tordevo.kookmetaanbiedingen.ui.NotifyingScrollView;

import java.util.Arrays;

/**
 * Acts as its own scroll listener, but is handed to the scroll view only inside the layout
 * listener, once the views have measured sizes to compute with.
 */
public class AboutActivity extends AppCompatActivity implements NotifyingScrollView.OnScrollChangedListener {

    // Whether the wide about layout is used; read from resources in onCreate
    private boolean usesWideAboutLayout = false;

    /**
     * Kept as fields because the layout listener and onScrollChanged read these views' measured
     * heights and layout params after onCreate returns.
     */
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;

    private CardView cardView1;
    private CardView cardView2;
    private CardView cardView3;

    /**
     * Assigned only on API 11 and up, and read only by the registration callback of the
     * three-finger gesture, which is set up under the same check.
     */
    private ClipboardManager clipboardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Apply custom fonts to Toolbar title and subtitle
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        toolbarTitle.setTypeface(KMA.getOpenSansSemiboldTypeface());
        TextView toolbarSubtitle = (TextView) findViewById(R.id.toolbarSubtitle);
        toolbarSubtitle.setTypeface(KMA.getOpenSansRegularTypeface());

        if(getSupportActionBar() != null) {

            // Set title and subtitle
            getSupportActionBar().setTitle(R.string.app_name);

            // Looks up the platform's own action bar subtitle view by name; if no such view is
            // found, the typeface step is skipped.
            int idSubtitle = getResources().getIdentifier("action_bar_subtitle", "id", "android");
            TextView actionBarTextView = (TextView) findViewById(idSubtitle);
            if (actionBarTextView != null)
                actionBarTextView.setTypeface(KMA.getOpenSansRegularTypeface());

            getSupportActionBar().setSubtitle("Over ons");

            // Show the Up button in the action bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Comes from a bool resource, so resource qualifiers can give it a different value per
        // configuration.
        usesWideAboutLayout = getResources().getBoolean(R.bool.uses_wide_about_layout);

        // Apply custom fonts to all TextViews
        ((TextView) findViewById(R.id.textViewTitle)).setTypeface(KMA.getOpenSansRegularTypeface());
        ((TextView) findViewById(R.id.textViewText1)).setTypeface(KMA.getOpenSansRegularTypeface());
        ((TextView) findViewById(R.id.textViewText2)).setTypeface(KMA.getOpenSansRegularTypeface());
        ((TextView) findViewById(R.id.textViewText3)).setTypeface(KMA.getOpenSansRegularTypeface());

        // Assign global objects
        cardView1 = (CardView) findViewById(R.id.cardView1);
        cardView2 = (CardView) findViewById(R.id.cardView2);
        cardView3 = (CardView) findViewById(R.id.cardView3);

        imageView1 = (ImageView) findViewById(R.id.imageView1);
        imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView3 = (ImageView) findViewById(R.id.imageView3);
        final ImageView imageView4 = (ImageView) findViewById(R.id.imageView4);

        final NotifyingScrollView scrollView = (NotifyingScrollView) findViewById(R.id.scrollView);
        // Adding a listener to an observer that is no longer alive throws IllegalStateException,
        // so the layout hook is only installed on a live one.
        if (scrollView.getViewTreeObserver().isAlive()) {
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Wide layout: the card container gets bottom padding of half the
                            // first image's height.
                            if(usesWideAboutLayout) {
                                findViewById(R.id.cardViewContainer).setPadding(0, 0, 0, imageView1.getMeasuredHeight() / 2);
                            } else {
                                // Narrow layout: each image's bottom margin becomes its card's
                                // height minus 40dp, so the margin depends on the card being
                                // measured first. Example: card 200px at density 2 (80px) gives a
                                // margin of 120px.
                                int pixelsDestinationPoint = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 40,
                                        getResources().getDisplayMetrics());
                                LinearLayout.LayoutParams imageView1LayoutParams = (LinearLayout.LayoutParams) imageView1.getLayoutParams();
                                LinearLayout.LayoutParams imageView2LayoutParams = (LinearLayout.LayoutParams) imageView2.getLayoutParams();
                                LinearLayout.LayoutParams imageView3LayoutParams = (LinearLayout.LayoutParams) imageView3.getLayoutParams();
                                int[] previousBottomMargins = {imageView1LayoutParams.bottomMargin, imageView2LayoutParams.bottomMargin, imageView3LayoutParams.bottomMargin};
                                imageView1LayoutParams.bottomMargin = cardView1.getMeasuredHeight() - pixelsDestinationPoint;
                                imageView2LayoutParams.bottomMargin = cardView2.getMeasuredHeight() - pixelsDestinationPoint;
                                imageView3LayoutParams.bottomMargin = cardView3.getMeasuredHeight() - pixelsDestinationPoint;
                                // Margins changed in place take effect in a new layout pass, which
                                // is requested on a change only, as this runs after every pass.
                                if (!Arrays.equals(previousBottomMargins, new int[]{imageView1LayoutParams.bottomMargin, imageView2LayoutParams.bottomMargin, imageView3LayoutParams.bottomMargin})) {
                                    ((View) imageView1.getParent()).requestLayout();
                                }
                            }

                            // Registered only here, so onScrollChanged never runs before the views
                            // have measured sizes.
                            scrollView.setOnScrollChangedListener(AboutActivity.this);
                            // Places the cards as for scroll offset y = 0 after each layout pass;
                            // scroll events then move them from there.
                            AboutActivity.this.onScrollChanged(scrollView, 0, 0, 0, 0);
                        }
                    });
        }

        // Set custom fonts for feedback and facebook Button
        Button feedbackButton = (Button) findViewById(R.id.buttonFeedback);
        feedbackButton.setTypeface(KMA.getOpenSansSemiboldTypeface());
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a mailto URI with ACTION_VIEW; if no app handles it, the toast below is
                // shown instead of the activity crashing.
                Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + "contact@app.example"));
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(AboutActivity.this, "Actie kon niet uitgevoerd worden", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button facebookButton = (Button) findViewById(R.id.buttonFacebook);
        facebookButton.setTypeface(KMA.getOpenSansSemiboldTypeface());
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplepage"));
                startActivity(facebookIntent);
                // After starting the view intent, sends an outlink event whose label is the same
                // URL.
                KMA application = (KMA) AboutActivity.this.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("outlink")
                        .setAction("outlink")
                        .setLabel("http://www.facebook.com/examplepage")
                        .build());
            }
        });

        KMAUtil.setWindowContentOverlayCompat(this);

        // On Android 3.0 and higher, handle the three finger touch
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            imageView4.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {

                    // Check for secret action: a third finger touching down
                    if(ev.getPointerCount() == 3 && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                        // Copy the user's GCM registration_id to the clipboard
                        KMAGCM.getRegistrationId(new OnRegisterListener() {
                            @Override
                            public void onRegistered(String registration_id) {
                                clipboardManager.setPrimaryClip(ClipData.newPlainText("", registration_id));
                            }
                        });
                    }
                    // Consuming every event, including the first ACTION_DOWN, is what lets the
                    // view keep receiving the later pointer-down events of the same gesture.
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.

                // When opened from the settings screen, go back there
                Intent i;
                // The caller can pass "activity_settings" in this extra to make Up return to the
                // settings screen instead of the declared parent.
                String parentActivity = getIntent().getStringExtra("parentActivity");
                if(parentActivity != null && parentActivity.equals("activity_settings")) {
                    i = new Intent(this, SettingsActivity.class);
                } else {
                    i = NavUtils.getParentActivityIntent(this);
                }
                // CLEAR_TOP brings an existing instance of the target activity forward and
                // finishes the activities above it in the task.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, i);
                break;
         }
        // Returns true for every item, so any selection counts as handled here.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tracking screen visibility
        Tracker t = ((KMA) getApplication()).getTracker();
        // The screen name stays set on the shared tracker and applies to the view hit sent next.
        t.setScreenName("About");
        t.send(new HitBuilders.AppViewBuilder().build());

        // Activate app for Facebook tracking
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Deactivate app for Facebook tracking
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Places the cards for vertical scroll offset y. Each card is moved by a zero-length translate
     * animation instead of a layout change, so no new layout pass is triggered.
     */
    public void onScrollChanged(ScrollView view, int x, int y, int oldx, int oldy) {

        // Wide layout: only the first card is positioned
        if(usesWideAboutLayout) {

            int imageView1Height = imageView1.getMeasuredHeight();

            // 40dp in pixels
            int DESTINATION_POINT_1 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            int view_height = view.getMeasuredHeight();

            // Integer math, multiplying before dividing. Example: image height 400, view height
            // 1000, 40dp = 40px gives 200 + 40 * (500 - 200) / 1000 = 212; y is not used, so the
            // first card stays put while scrolling.
            int destination = imageView1Height / 2 + DESTINATION_POINT_1 * (view_height / 2 - imageView1Height / 2) / view_height;
            TranslateAnimation translateAnimationCardView1 = new TranslateAnimation(
                    0, 0, destination, destination);
            // With equal start and end offsets the card jumps at once; fill-after keeps it drawn
            // at that offset after the animation ends.
            translateAnimationCardView1.setFillAfter(true);

            cardView1.startAnimation(translateAnimationCardView1);

            // Narrow layout: each card moves with the scroll position over its image
        } else {

            int imageView1Height = imageView1.getMeasuredHeight();
            int imageView2Height = imageView2.getMeasuredHeight();
            int imageView3Height = imageView3.getMeasuredHeight();

            int cardView1Height = cardView1.getMeasuredHeight();
            int cardView2Height = cardView2.getMeasuredHeight();
            int cardView3Height = cardView3.getMeasuredHeight();

            LinearLayout.LayoutParams imageView1LayoutParams = (LinearLayout.LayoutParams) imageView1.getLayoutParams();
            LinearLayout.LayoutParams imageView2LayoutParams = (LinearLayout.LayoutParams) imageView2.getLayoutParams();
            LinearLayout.LayoutParams imageView3LayoutParams = (LinearLayout.LayoutParams) imageView3.getLayoutParams();

            int imageView1Margin = imageView1LayoutParams.bottomMargin;
            int imageView2Margin = imageView2LayoutParams.bottomMargin;
            int imageView3Margin = imageView3LayoutParams.bottomMargin;

            // 40dp in pixels
            int DESTINATION_POINT_1 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            int view_height = view.getMeasuredHeight();

            // Base is the image height minus half the card's part not covered by the margin, plus
            // up to 40dp scaled by y over the view height. Example: image 300, card 200, margin
            // 160, view 1000, 40px, y = 0 gives 280 + 40 * 120 / 1000 = 284; y = 500 gives 304.
            int destination1 = (imageView1Height - (cardView1Height - imageView1Margin) / 2) + DESTINATION_POINT_1 * (view_height / 2 - imageView1Height - imageView1Margin / 2 + y) / view_height;
            TranslateAnimation translateAnimationCardView1 = new TranslateAnimation(
                    0, 0, destination1, destination1);
            translateAnimationCardView1.setFillAfter(true);

            cardView1.startAnimation(translateAnimationCardView1);

            // Same formula as card 1, shifted down by the first image's height plus its full
            // bottom margin.
            int destination2 = (imageView1Height + imageView1Margin + imageView2Height - (cardView2Height - imageView2Margin) / 2) + DESTINATION_POINT_1 * (view_height / 2 - imageView1Height - imageView1Margin - imageView2Height - imageView2Margin / 2 + y) / view_height;
            TranslateAnimation translateAnimationCardView2 = new TranslateAnimation(
                    0, 0, destination2, destination2);
            translateAnimationCardView2.setFillAfter(true);

            cardView2.startAnimation(translateAnimationCardView2);

            // Same again, shifted by both earlier images and their margins, so all three cards
            // drift by the same 40px per view height scrolled.
            int destination3 = (imageView1Height + imageView1Margin + imageView2Height + imageView2Margin + imageView3Height - (cardView3Height - imageView3Margin) / 2) + DESTINATION_POINT_1 * (view_height / 2 - imageView1Height - imageView1Margin - imageView2Height - imageView2Margin - imageView3Height - imageView3Margin / 2 + y) / view_height;
            TranslateAnimation translateAnimationCardView3 = new TranslateAnimation(
                    0, 0, destination3, destination3);
            translateAnimationCardView3.setFillAfter(true);

            cardView3.startAnimation(translateAnimationCardView3);

        }
    }

}
