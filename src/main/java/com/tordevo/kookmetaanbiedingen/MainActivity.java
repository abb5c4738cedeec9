/*
 * Runs the app's main screen: a toolbar, a content frame and a bottom tab bar that switches
 * between the overview, at-home and favorites fragments, with a recipe fragment that can take the
 * place of whichever tab is shown. onCreate sends users without a finished-onboarding flag to
 * onboarding, writes notification settings when only the _1400 flag is set, starts a version
 * check, sizes the toolbar and status bar placeholders, restores saved state and opens a recipe or
 * retailer from an incoming link. The fields activeFragmentType, isRecipeShown and shownRecipeId
 * are the shared state: showRecipe sets them, hideRecipe clears the recipe ones, updateFragment
 * and updateTabState read the tab, and onSaveInstanceState stores them for recreation. Each recipe
 * fragment is tagged with its recipe id, so back, up and tab clicks look it up through
 * shownRecipeId to start its return transition before it is popped.
 */
package com.tordevo.kookmetaanbiedingen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.transition.TransitionInflater;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.tordevo.kookmetaanbiedingen.activities.AppVersionUnsupportedActivity;
import com.tordevo.kookmetaanbiedingen.dataconnection.GetOfferLocationsTask;
import com.tordevo.kookmetaanbiedingen.dataconnection.VersionCheckerTask;
import com.tordevo.kookmetaanbiedingen.datamodel.NotificationSettings;
import com.tordevo.kookmetaanbiedingen.datamodel.OfferLocation;
import com.tordevo.kookmetaanbiedingen.datamodel.Recipe;
import com.tordevo.kookmetaanbiedingen.fragments.AtHomeFragment;
import com.tordevo.kookmetaanbiedingen.fragments.FavoritesFragment;
import com.tordevo.kookmetaanbiedingen.fragments.OverviewFragment;
import com.tordevo.kookmetaanbiedingen.fragments.RecipeFragment;
import com.tordevo.kookmetaanbiedingen.gcm.KMAGCM;
import com.tordevo.kookmetaanbiedingen.gcm.OnRegisterListener;
import com.tordevo.kookmetaanbiedingen.gcm.OnSaveListener;
import com.tordevo.kookmetaanbiedingen.gcm.SaveNotificationSettingsTask;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;
import com.tordevo.kookmetaanbiedingen.onboarding.OnboardingSupermarketsActivity;
import com.tordevo.kookmetaanbiedingen.settings.SettingsActivity;

import java.util.ArrayList;

/**
 * Implements the version callback so that VersionCheckerTask, started in onCreate, can close this
 * screen when the installed app is reported as unsupported.
 */
public class MainActivity extends AppCompatActivity implements VersionCheckerTask.VersionUnsupportedCallback {

    private OverviewFragment overviewFragment;
    private AtHomeFragment atHomeFragment;
    private FavoritesFragment favoritesFragment;
    /**
     * True while a RecipeFragment fills the content frame; it decides whether back goes to the
     * recipe first and whether onCreateOptionsMenu inflates any menu at all.
     */
    private boolean isRecipeShown = false;
    /**
     * Ordinals are saved under "activeTab" and read back with values()[ordinal], so reordering
     * these constants changes which tab a saved state restores.
     */
    private enum ActiveFragmentType {
        OVERVIEW,
        AT_HOME,
        FAVORITES
    }
    private ActiveFragmentType activeFragmentType;
    /**
     * Set when a recipe link carried the push extra; that recipe is committed without a back stack
     * entry, so back and up must rebuild the tab fragment instead of popping.
     */
    private boolean wasOpenedByNotification = false;
    /**
     * Tag of the RecipeFragment currently committed, which is its recipe id; null when no recipe
     * is shown, in which case tag lookups return nothing.
     */
    private String shownRecipeId;
    public GoogleApiClient googleApiClient;

    /**
     * This variable is set to true if the activity was started by a pushnotification
     */
    public boolean wasPushnotificationOpened = false;

    /**
     * Pixel height of the platform status bar, left at 0 when the dimen is not found; used as the
     * content frame's top padding on KitKat and later.
     */
    public int statusBarHeight = 0;
    /**
     * Current favorites search text, null when no search is active; saved with the instance state
     * so the search view can be expanded and refilled after recreation.
     */
    public String favoritesFilter = null;
    /**
     * Set each time the options menu is invalidated and cleared at the start of
     * onCreateOptionsMenu; onQueryTextChange forwards text to the favorites fragment only while it
     * is false.
     */
    private boolean wasMenuInvalidated = false;

    @Override
    public void onVersionUnsupported() {
        // Replaces this screen with the unsupported-version screen; finish removes the main screen
        // from the task so back cannot return to it.
        Intent intent = new Intent(this, AppVersionUnsupportedActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Stays 0 below KitKat, which makes the placeholder sizing further down skip the status
        // bar offset; on Lollipop and later the layout is also drawn behind the status bar by the
        // flags set here.
        int dummyStatusBarHeight = 0;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            dummyStatusBarHeight = KMAUtil.getStatusBarHeight();
        }

        // Built with the App Indexing API only; it is connected in onStart and disconnected in
        // onStop, so it is live only while the screen is visible.
        googleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        //Calculate status bar height
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen, so the height then stays 0
        // and no top padding is added.
        if (resourceId > 0) {
            this.statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // The window flags and status bar color are applied before super.onCreate and before the
        // content view is inflated.
        super.onCreate(savedInstanceState);

        // The _1700 flag means onboarding is done; failing that, the _1400 flag is checked, and
        // only when neither is set does onboarding start.
        boolean isOnboardingFinished = KMA.getSettings().getBoolean(KMA.SETTING_IS_ONBOARDING_FINISHED_1700, false);

        if (!isOnboardingFinished) {
            isOnboardingFinished = KMA.getSettings().getBoolean(KMA.SETTING_IS_ONBOARDING_FINISHED_1400, false);

            if (!isOnboardingFinished) {
                // Neither flag is set, so onboarding is launched and this activity finished before
                // any layout is built.
                Intent intent = new Intent(this, OnboardingSupermarketsActivity.class);
                startActivity(intent);
                finish();

                // Return early since the activity is shutting down.
                return;
            } else {
                // Save the default notification frequency to preferences.
                boolean isNotificationsEnabled = KMA.getSettings().getBoolean(KMA.SETTING_IS_NOTIFICATIONS_ENABLED, false);

                // With notifications on, the chain is: get a registration id, load offer
                // locations, build settings from the selected retailers with DAILY frequency and
                // save them on the thread pool. The _1700 flag is written only inside onSaved, so
                // if the locations come back null nothing is saved and this block runs again on
                // the next launch; onSaved writes the flag whether isSuccess is true or false.
                if (isNotificationsEnabled) {
                    KMAGCM.getRegistrationId(new OnRegisterListener() {
                        @Override
                        public void onRegistered(final String registrationId) {
                            KMAUtil.initializeLocations(MainActivity.this, new GetOfferLocationsTask.OnOfferLocationsLoadedListener() {
                                @Override
                                public void OnOfferLocationsLoaded(ArrayList<OfferLocation> offerLocations) {
                                    // Save current settings to the server
                                    if (offerLocations != null) {
                                        ArrayList<OfferLocation> selectedSupermarkets = new ArrayList<>();

                                        // Selected retailers are stored as one comma-separated
                                        // string of ids; ids for which getRetailerById returns
                                        // null are left out of the list sent to the server.
                                        String[] selectedSupermarketStrings = KMA.getSettings().getString(KMA.SETTING_SELECTED_RETAILERS, "").split(",");

                                        for (String selectedSupermarketString : selectedSupermarketStrings) {
                                            OfferLocation supermarket = KMAUtil.getRetailerById(selectedSupermarketString);

                                            if (supermarket != null) {
                                                selectedSupermarkets.add(supermarket);
                                            }
                                        }

                                        NotificationSettings notificationSettings = new NotificationSettings(registrationId, selectedSupermarkets, NotificationSettings.NotificationFrequency.DAILY);
                                        SaveNotificationSettingsTask notificationSettingsTask = new SaveNotificationSettingsTask(notificationSettings, new OnSaveListener() {
                                            @Override
                                            public void onSaved(boolean isSuccess) {
                                                //Save notification settings
                                                SharedPreferences.Editor editor = KMA.getSettings().edit();
                                                editor.putInt(KMA.SETTING_NOTIFICATION_FREQUENCY, NotificationSettings.NotificationFrequency.DAILY.ordinal());
                                                editor.putBoolean(KMA.SETTING_IS_ONBOARDING_FINISHED_1700, true);
                                                editor.apply();
                                            }
                                        });

                                        notificationSettingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // With notifications off there is no server call: the NONE frequency ordinal
                    // and the _1700 flag are stored at once, so this path completes in a single
                    // launch.
                    SharedPreferences.Editor editor = KMA.getSettings().edit();
                    editor.putInt(KMA.SETTING_NOTIFICATION_FREQUENCY, NotificationSettings.NotificationFrequency.NONE.ordinal());
                    editor.putBoolean(KMA.SETTING_IS_ONBOARDING_FINISHED_1700, true);
                    editor.apply();
                }
            }
        }

        //Check if app is still supported
        VersionCheckerTask versionCheckerTask = new VersionCheckerTask(this, this);
        // Runs in parallel on the thread pool rather than the serial AsyncTask executor; on an
        // unsupported result the callback above finishes this activity.
        versionCheckerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        setContentView(R.layout.activity_main);

        final View toolbarShadow = findViewById(R.id.toolbarShadow);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final View toolbarDummy = findViewById(R.id.toolbarDummy);

        // The toolbar background placeholder gets exactly the action bar height and the shadow
        // starts right below it.
        int actionbarHeight = KMAUtil.getActionbarHeight();

        ViewGroup.LayoutParams layoutParams = toolbarDummy.getLayoutParams();
        layoutParams.height = actionbarHeight;

        ViewGroup.MarginLayoutParams shadowLayoutParams = (ViewGroup.MarginLayoutParams) toolbarShadow.getLayoutParams();
        shadowLayoutParams.topMargin = actionbarHeight;

        // On KitKat and later the status bar placeholder gets the status bar height and the
        // toolbar, its placeholder and the shadow move down by the same amount. Example: a 56px
        // action bar and 24px status bar put the shadow's top margin at 56 + 24 = 80px.
        if (dummyStatusBarHeight > 0) {
            View statusBarDummy = findViewById(R.id.statusBarDummy);
            statusBarDummy.getLayoutParams().height = dummyStatusBarHeight;

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            marginLayoutParams.topMargin = dummyStatusBarHeight;

            // layoutParams is the same object fetched for toolbarDummy above, so this cast
            // requires the placeholder to sit in a FrameLayout and its margin change applies to
            // that view.
            FrameLayout.LayoutParams dummyMarginLayoutParams = (FrameLayout.LayoutParams) layoutParams;
            dummyMarginLayoutParams.topMargin = dummyStatusBarHeight;

            shadowLayoutParams.topMargin += dummyStatusBarHeight;
        }

        // The params were mutated in place, so a layout request is needed for the new height and
        // margin to take effect.
        toolbarDummy.requestLayout();

        setSupportActionBar(toolbar);

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        toolbarTitle.setTypeface(KMA.getOpenSansSemiboldTypeface());

        // Lays out content below the action bar with room for the tab bar; after recreation it is
        // called again with the restored recipe state so a shown recipe goes back under the
        // toolbar.
        this.showContentUnderActionBar(false, true);

        if (savedInstanceState == null) {
            this.activeFragmentType = ActiveFragmentType.OVERVIEW;
        } else {
            // Mirrors onSaveInstanceState; the keys and the ordinal mapping must stay in step with
            // it.
            this.activeFragmentType = ActiveFragmentType.values()[savedInstanceState.getInt("activeTab")];
            this.isRecipeShown = savedInstanceState.getBoolean("isRecipeShown");
            this.shownRecipeId = savedInstanceState.getString("shownRecipeId");
            this.favoritesFilter = savedInstanceState.getString("favoritesFilter");
            this.showContentUnderActionBar(isRecipeShown, true);
        }

        // Tabs are wired before fragments are looked up; after recreation the fragment manager has
        // restored the tab fragments, so they are found by tag, while on a fresh start all three
        // lookups return null.
        this.initTabs();

        this.overviewFragment = (OverviewFragment) this.getSupportFragmentManager().findFragmentByTag("overview");
        this.atHomeFragment = (AtHomeFragment) this.getSupportFragmentManager().findFragmentByTag("athome");
        this.favoritesFragment = (FavoritesFragment) this.getSupportFragmentManager().findFragmentByTag("favorites");

        // A link is followed on a fresh start only; after recreation the restored tab or recipe stays.
        if (savedInstanceState == null && getIntent().getData() != null && getIntent().getData().getPath() != null) {
            //Check if we need to open a specific recipe
            if (getIntent().getData().getPath().startsWith("/recept/")) {
                // The last path segment is the recipe id, e.g. "/recept/123" gives "123"; the data
                // is then cleared so later reads of getIntent().getData() on this intent return
                // null.
                String recipeId = getIntent().getData().getLastPathSegment();

                getIntent().setData(null);

                boolean isPushnotification = getIntent().getBooleanExtra("isPushnotification", false);

                if (isPushnotification) {
                    wasPushnotificationOpened = true;
                }

                ((KMA) getApplication()).getTracker().send(new HitBuilders.EventBuilder("start_app", isPushnotification ? "pushnotification" : "url").setLabel(recipeId).build());

                wasOpenedByNotification = isPushnotification;
                // Committed without a back stack entry, so no tab fragment lies beneath it; for a
                // push-opened recipe, wasOpenedByNotification makes back or up build the tab
                // fragment instead.
                showRecipe(recipeId, null, false, null);
            } else {
                // A path with exactly one segment is read as a retailer id, with any slash
                // removed, e.g. "/x" gives "x"; longer paths that are not recipe links just show
                // the default tab.
                if (getIntent().getData().getPathSegments().size() == 1) {
                    //We need to redirect users to overview and specific location
                    KMAUtil.initializeLocations(this, new GetOfferLocationsTask.OnOfferLocationsLoadedListener() {
                        @Override
                        public void OnOfferLocationsLoaded(ArrayList<OfferLocation> offerLocations) {
                            String retailerId = getIntent().getData().getLastPathSegment().replace("/", "");

                            // Retailer links always land on the overview tab, whatever tab was
                            // active.
                            activeFragmentType = ActiveFragmentType.OVERVIEW;

                            // The retailer id reaches only a newly created overview fragment. An
                            // existing one is shown as it is and no start event is sent.
                            if (overviewFragment == null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("retailerId", retailerId);

                                updateFragment(bundle);

                                ((KMA) getApplication()).getTracker().send(new HitBuilders.EventBuilder("start_app", "url").setLabel(retailerId).build());
                            } else {
                                updateFragment();
                            }
                        }
                    });
                } else {
                    updateFragment();
                }
            }
        } else {
            // A fresh start without a link shows the overview; after recreation the fragment
            // manager restores the fragments itself, so no transaction is made here.
            if (savedInstanceState == null) {
                updateFragment();
            }
        }
    }

    /**
     * Does nothing when there is no support action bar, so callers need not check for one.
     */
    public void setDisplayHomeAsUpEnabled(boolean isEnabled) {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(isEnabled);
        }
    }

    /**
     * With isEnabled true the content frame starts at the top of the window, behind the toolbar,
     * as used for recipes; with false it is padded by the status bar height on KitKat and later
     * and pushed down by the action bar height. showTabBar reserves a 48dp bottom margin, e.g.
     * 96px at a density of 2.0.
     */
    public void showContentUnderActionBar(boolean isEnabled, boolean showTabBar) {
        final FrameLayout frameLayoutContent = (FrameLayout) this.findViewById(R.id.content_frame);
        frameLayoutContent.setFitsSystemWindows(!isEnabled);
        frameLayoutContent.setPadding(0, (isEnabled || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? 0 : statusBarHeight, 0, 0);

        int topMargin = isEnabled ? 0 : KMAUtil.getActionbarHeight();
        int bottomMargin = showTabBar ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()) : 0;

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) frameLayoutContent.getLayoutParams();
        layoutParams.setMargins(0, topMargin, 0, bottomMargin);

        // The relayout is posted so it runs after the current message, once the new padding and
        // margins are set.
        this.findViewById(R.id.content_frame).post(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.findViewById(R.id.content_frame).requestLayout();
            }
        });
    }

    /**
     * Start alpha of the next animated fade; updated at the end of every setToolbarOpacity call.
     */
    private float previousToolbarOpacity = 1.0f;

    /**
     * Fades the toolbar placeholders and small shadow to value while the large shadow goes to the
     * inverse. Example: animating from 1 to 0 runs alphaUp 1 to 0 and alphaDown 0 to 1 over 600ms.
     * Fill before and after keep the end alpha, because an AlphaAnimation does not change the
     * views' own alpha property.
     */
    public void setToolbarOpacity(float value, boolean animated)
    {
        View toolbarDummy = findViewById(R.id.toolbarDummy);
        View statusBarDummy = findViewById(R.id.statusBarDummy);
        View toolbarShadow = findViewById(R.id.toolbarShadow);
        View toolbarShadowLarge = findViewById(R.id.toolbarShadowLarge);

        AlphaAnimation alphaUp = new AlphaAnimation(animated ? previousToolbarOpacity : value, value);
        alphaUp.setFillBefore(true);
        alphaUp.setFillAfter(true);

        AlphaAnimation alphaDown = new AlphaAnimation(animated ? 1.0f - previousToolbarOpacity : 1.0f - value, 1.0f - value);
        alphaDown.setFillBefore(true);
        alphaDown.setFillAfter(true);

        if (animated) {
            alphaUp.setDuration(600);
            alphaDown.setDuration(600);
        } else {
            alphaDown.setDuration(0);
            alphaUp.setDuration(0);
        }

        toolbarDummy.startAnimation(alphaUp);
        statusBarDummy.startAnimation(alphaUp);
        toolbarShadow.startAnimation(alphaUp);
        toolbarShadowLarge.startAnimation(alphaDown);

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);

        // At full opacity the title is capped at two lines; any other value removes the limit.
        if (value == 1.0f) {
            toolbarTitle.setMaxLines(2);
        } else {
            toolbarTitle.setMaxLines(Integer.MAX_VALUE);
        }

        // Stored for non-animated calls too, so the next animated call starts from the alpha
        // actually shown.
        previousToolbarOpacity = value;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putString("favoritesFilter", this.favoritesFilter);
        outState.putInt("activeTab", this.activeFragmentType.ordinal());
        outState.putBoolean("isRecipeShown", this.isRecipeShown);
        outState.putString("shownRecipeId", this.shownRecipeId);

        super.onSaveInstanceState(outState);
    }

    /**
     * Horizontal position of the tab selection indicator from the last update; -1 means it has not
     * been placed yet, which makes the first placement jump without animation and sets its width.
     */
    private int currentSelectionX = -1;

    private void initTabs() {
        ((TextView) findViewById(R.id.textViewTabOffers)).setTypeface(KMA.getOpenSansRegularTypeface());
        ((TextView) findViewById(R.id.textViewTabFavorites)).setTypeface(KMA.getOpenSansRegularTypeface());

        final TextView offersTab = (TextView) findViewById(R.id.textViewTabOffers);
        final TextView atHomeTab = (TextView) findViewById(R.id.textViewTabAtHome);
        final TextView favoritesTab = (TextView) findViewById(R.id.textViewTabFavorites);

        // Looks up the clicked tab's fragment by tag. If it already exists, the back stack is
        // popped and hideRecipe is posted so it runs after the pop; otherwise the recipe state is
        // reset inline and updateFragment creates the tab's fragment before the tab highlight
        // moves.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = null;

                if (view == offersTab) {
                    MainActivity.this.activeFragmentType = ActiveFragmentType.OVERVIEW;
                    fragment = MainActivity.this.getSupportFragmentManager().findFragmentByTag("overview");
                } else if (view == atHomeTab) {
                    MainActivity.this.activeFragmentType = ActiveFragmentType.AT_HOME;
                    fragment = MainActivity.this.getSupportFragmentManager().findFragmentByTag("athome");
                } else if (view == favoritesTab) {
                    MainActivity.this.activeFragmentType = ActiveFragmentType.FAVORITES;
                    fragment = MainActivity.this.getSupportFragmentManager().findFragmentByTag("favorites");
                }

                if (fragment != null) {
                    RecipeFragment recipeFragment = (RecipeFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag(shownRecipeId);

                    if (recipeFragment != null) {
                        recipeFragment.prepareForReturnTransition();
                    }

                    final MainActivity mainActivity = MainActivity.this;

                    // popBackStack is asynchronous, so hideRecipe is posted to the main looper to
                    // reset the toolbar and flags after the pop has been handled.
                    mainActivity.getSupportFragmentManager().popBackStack();

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.hideRecipe();
                        }
                    });
                } else {
                    MainActivity.this.setDisplayHomeAsUpEnabled(false);

                    if (MainActivity.this.getSupportActionBar() != null) {
                        MainActivity.this.getSupportActionBar().setHomeButtonEnabled(false);
                        MainActivity.this.getSupportActionBar().setSubtitle(null);
                    }
                    MainActivity.this.setToolbarOpacity(1f, true);
                    MainActivity.this.isRecipeShown = false;
                    MainActivity.this.shownRecipeId = null;
                    MainActivity.this.showContentUnderActionBar(false, true);
                    MainActivity.this.wasMenuInvalidated = true;
                    MainActivity.this.supportInvalidateOptionsMenu();

                    MainActivity.this.updateFragment();
                    MainActivity.this.updateTabState();
                }
            }
        };

        offersTab.setOnClickListener(onClickListener);
        atHomeTab.setOnClickListener(onClickListener);
        favoritesTab.setOnClickListener(onClickListener);

        final LinearLayout linearLayoutTabBar = (LinearLayout) MainActivity.this.findViewById(R.id.linearLayoutTabBar);

        // Removes itself after the first global layout so updateTabState runs once, when tab
        // positions from getLeft are valid.
        linearLayoutTabBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (linearLayoutTabBar.getViewTreeObserver().isAlive()) {
                    linearLayoutTabBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                updateTabState();
            }
        });
    }

    /**
     * Colors each tab's text and icon as selected or unselected from activeFragmentType, then
     * slides the selection indicator under the selected tab. Each of the three enum values is
     * checked, so for a non-null active type exactly one tab is selected.
     */
    private void updateTabState() {
        final TextView finalSelectedTabView;
        View selectionView = this.findViewById(R.id.viewTabSelection);

        TextView textViewTabOffers = (TextView) this.findViewById(R.id.textViewTabOffers);
        TextView textViewTabAtHome = (TextView) this.findViewById(R.id.textViewTabAtHome);
        TextView textViewTabFavorites = (TextView) this.findViewById(R.id.textViewTabFavorites);
        TextView selectedTabView = null;

        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.linearLayoutTabBar);

        if (this.activeFragmentType == ActiveFragmentType.OVERVIEW) {
            selectedTabView = textViewTabOffers;

            textViewTabOffers.setTextColor(0xFFFF6700);
            textViewTabOffers.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_offered_selected, 0, 0);
        } else {
            textViewTabOffers.setTextColor(0xFF868686);
            textViewTabOffers.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_offered_unselected, 0, 0);
        }

        if (this.activeFragmentType == ActiveFragmentType.AT_HOME) {
            selectedTabView = textViewTabAtHome;

            textViewTabAtHome.setTextColor(0xFFFF6700);
            textViewTabAtHome.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_athome_selected, 0, 0);
        } else {
            textViewTabAtHome.setTextColor(0xFF868686);
            textViewTabAtHome.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_athome_unselected, 0, 0);
        }

        if (this.activeFragmentType == ActiveFragmentType.FAVORITES) {
            selectedTabView = textViewTabFavorites;

            textViewTabFavorites.setTextColor(0xFFFF6700);
            textViewTabFavorites.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_favorites_selected, 0, 0);
        } else {
            textViewTabFavorites.setTextColor(0xFF868686);
            textViewTabFavorites.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_favorites_unselected, 0, 0);
        }

        // Only on the first call the indicator's width is set to the selected tab's measured
        // width, and only once layout has run; later calls move it without resizing.
        if (currentSelectionX == -1) {
            finalSelectedTabView = selectedTabView;

            if (selectedTabView != null) {
                final ViewTreeObserver vto = selectedTabView.getViewTreeObserver();

                if (vto.isAlive()) {
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            if (finalSelectedTabView.getViewTreeObserver() != null && finalSelectedTabView.getViewTreeObserver().isAlive()) {
                                finalSelectedTabView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            // selectionView is read from the enclosing method; the width is
                            // applied in a global layout pass because measured width is 0 before
                            // layout.
                            selectionView.getLayoutParams().width = finalSelectedTabView.getMeasuredWidth();

                            selectionView.requestLayout();
                        }
                    });
                }
            }
        }

        int newX = currentSelectionX;

        if (selectedTabView != null) {
            // The position is in the tab bar's parent coordinates: the tab's left inside the bar
            // plus the bar's left. Example: a bar at 0 with 120px tabs puts the at-home tab at
            // 120.
            newX = selectedTabView.getLeft() + linearLayout.getLeft();
        }

        TranslateAnimation translateAnimation;

        // After the first placement the indicator animates from its old position over the
        // platform's medium animation time; the first placement is a zero-length jump to newX.
        if (currentSelectionX != -1) {
            translateAnimation = new TranslateAnimation(currentSelectionX, newX, 0, 0);
            translateAnimation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        } else {
            translateAnimation = new TranslateAnimation(newX, newX, 0, 0);
            translateAnimation.setDuration(0);
        }

        currentSelectionX = newX;

        // fillAfter keeps the indicator at the translated position, since a TranslateAnimation
        // does not move the view's layout.
        translateAnimation.setFillBefore(true);
        translateAnimation.setFillAfter(true);

        selectionView.startAnimation(translateAnimation);
    }

    /**
     * Shows the active tab's fragment without arguments.
     */
    private void updateFragment() {
        updateFragment(null);
    }

    /**
     * Resets the title and replaces the content with the active tab's fragment, creating it only
     * if the cached field is null; the bundle is applied only to a newly created fragment, so an
     * existing one keeps its arguments.
     */
    private void updateFragment(Bundle bundle) {
        final TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(this.getResources().getString(R.string.app_name));
        toolbarTitle.setLineSpacing(0.0f, 0.8f);

        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();

        if (activeFragmentType == ActiveFragmentType.OVERVIEW) {
            if (overviewFragment == null) {
                overviewFragment = new OverviewFragment();

                if (bundle != null) {
                    overviewFragment.setArguments(bundle);
                }
            }

            ft.replace(R.id.content_frame, overviewFragment, "overview");
        } else if (activeFragmentType == ActiveFragmentType.FAVORITES) {
            if (favoritesFragment == null) {
                favoritesFragment = new FavoritesFragment();

                if (bundle != null) {
                    favoritesFragment.setArguments(bundle);
                }
            }

            ft.replace(R.id.content_frame, favoritesFragment, "favorites");
        } else if (activeFragmentType == ActiveFragmentType.AT_HOME) {
            if (atHomeFragment == null) {
                atHomeFragment = new AtHomeFragment();

                if (bundle != null) {
                    atHomeFragment.setArguments(bundle);
                }
            }

            ft.replace(R.id.content_frame, atHomeFragment, "athome");
        }

        // When a recipe is on the back stack it is popped as well, so back does not bring it back
        // over the tab, and the change uses the close transition.
        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            this.getSupportFragmentManager().popBackStack();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        } else {
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        }

        // Allowing state loss lets this run from asynchronous callbacks such as the location load
        // even after the state was saved; in that case the commit may be lost on recreation.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // The recipe fragment gets the first chance to handle back; true means it consumed the
        // press.
        if (isRecipeShown) {
            RecipeFragment recipeFragment = (RecipeFragment) this.getSupportFragmentManager().findFragmentByTag(shownRecipeId);

            if (recipeFragment.onBackPressed()) {
                return;
            }
        }

        // Back with a recipe on the back stack or opened by notification starts the return
        // transition and resets the toolbar via hideRecipe. Only in the notification case does
        // hideRecipe return true, and then the tab fragment is built here; otherwise
        // super.onBackPressed pops the back stack.
        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0 || this.wasOpenedByNotification) {
            // Copied before hideRecipe clears the field.
            boolean wasOpenedByNotification = this.wasOpenedByNotification;

            RecipeFragment recipeFragment = (RecipeFragment) this.getSupportFragmentManager().findFragmentByTag(shownRecipeId);

            if (recipeFragment != null) {
                recipeFragment.prepareForReturnTransition();
            }

            if (hideRecipe()) {
                if (wasOpenedByNotification) {
                    updateFragment();
                }

                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Restores the toolbar, title, layout, opacity and menu for the tab view and returns whether
     * the recipe had been opened by notification, clearing that flag so it is handled once.
     */
    private boolean hideRecipe() {
        boolean wasOpenedByNotification = false;

        TextView toolbarTitle = (TextView) this.findViewById(R.id.toolbarTitle);

        toolbarTitle.setVisibility(View.VISIBLE);
        this.setDisplayHomeAsUpEnabled(false);
        if (getSupportActionBar() != null) {
            this.getSupportActionBar().setHomeButtonEnabled(false);
        }

        ((TextView) this.findViewById(R.id.toolbarTitle)).setText(this.getResources().getString(R.string.app_name));
        this.isRecipeShown = false;
        this.shownRecipeId = null;
        this.showContentUnderActionBar(false, true);
        this.setToolbarOpacity(1f, true);
        wasMenuInvalidated = true;
        this.supportInvalidateOptionsMenu();
        if (this.wasOpenedByNotification) {
            this.wasOpenedByNotification = false;
            wasOpenedByNotification = true;
        }

        return wasOpenedByNotification;
    }

    /**
     * Passes the whole recipe as JSON under "recipe", pushes it onto the back stack and tags it
     * with the recipe id; the image URL and view feed the shared element transition.
     */
    public void showRecipe(Recipe recipe, View view) {
        Bundle bundle = new Bundle();
        bundle.putString("recipe", recipe.toJSON());

        showRecipe(bundle, true, recipe.id, recipe.image.url, view);
    }

    /**
     * Passes only the id under "recipeId"; the caller decides whether it goes on the back stack.
     */
    public void showRecipe(String recipeId, String recipeImage, boolean addToBackStack, View view) {
        Bundle bundle = new Bundle();
        bundle.putString("recipeId", recipeId);

        showRecipe(bundle, addToBackStack, recipeId, recipeImage, view);
    }

    /**
     * The transition name and image URL are added only when a source view is given; the tag is
     * what later lookups through shownRecipeId use.
     */
    private void showRecipe(Bundle bundle, boolean addToBackStack, String tag, String recipeImageUrl, View view) {
        RecipeFragment recipeFragment = new RecipeFragment();

        if (view != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bundle.putString("recipeImageTransitionName", view.getTransitionName());
            }
            
            if (recipeImageUrl != null) {
                bundle.putString("recipeImageUrl", recipeImageUrl);
            }
        }

        recipeFragment.setArguments(bundle);

        // The replace removes the tab fragment from the frame; with a back stack entry, popping
        // brings that tab fragment back.
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, recipeFragment, tag);

        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recipeFragment.setSharedElementEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.shared_element_transition));
            recipeFragment.setSharedElementReturnTransition(TransitionInflater.from(this).inflateTransition(R.transition.shared_element_transition));

            if (view != null) {
                fragmentTransaction.addSharedElement(view, view.getTransitionName());
            }
        }
        fragmentTransaction.commitAllowingStateLoss();

        // The toolbar fades out so the recipe shows beneath it; the recipe flags are set after the
        // commit is queued.
        this.setToolbarOpacity(0f, true);

        this.isRecipeShown = true;
        this.shownRecipeId = tag;
        this.wasMenuInvalidated = true;
        this.supportInvalidateOptionsMenu();
    }

    /**
     * Up starts the return transition, pops the back stack when there is an entry, or else builds
     * the tab fragment for a recipe opened without one; hideRecipe is posted so it runs after the
     * pop.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                RecipeFragment recipeFragment = (RecipeFragment) this.getSupportFragmentManager().findFragmentByTag(shownRecipeId);

                if (recipeFragment != null) {
                    recipeFragment.prepareForReturnTransition();
                }

                if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    this.getSupportFragmentManager().popBackStack();
                } else {
                    updateFragment();
                }

                final MainActivity mainActivity = MainActivity.this;
                
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.hideRecipe();
                    }
                });
                break;

            case R.id.itemSettings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * No menu is inflated while a recipe is shown; the favorites tab gets the search menu and the
     * other tabs the default menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        wasMenuInvalidated = false;

        if (!isRecipeShown) {
            if (this.activeFragmentType == ActiveFragmentType.FAVORITES) {
                // Inflate the menu; this adds items to the action bar if it is present.
                getMenuInflater().inflate(R.menu.favorites_menu, menu);

                final MenuItem searchMenuItem = menu.findItem(R.id.itemSearch);
                final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

                // Expanding the search hides the title; collapsing shows it again and clears
                // favoritesFilter so the empty search is not restored later.
                MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        findViewById(R.id.toolbarTitle).setVisibility(View.GONE);

                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        findViewById(R.id.toolbarTitle).setVisibility(View.VISIBLE);

                        favoritesFilter = null;

                        return true;
                    }
                });

                // After recreation a saved filter re-expands the search and refills it without
                // submitting; clearFocus takes focus off the field.
                if (this.favoritesFilter != null) {
                    searchMenuItem.expandActionView();

                    searchView.setQuery(this.favoritesFilter, false);
                    searchView.clearFocus();
                }

                searchView.setQueryHint("Zoek op naam of ingrediënt");
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        favoritesFilter = query;
                        return favoritesFragment.onQueryTextSubmit(query);
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        boolean changeResult = false;

                        // Empty text is stored as null so it counts as no filter; while
                        // wasMenuInvalidated is true the change is not passed on and false is
                        // returned.
                        if (!wasMenuInvalidated) {
                            favoritesFilter = (newText.length() == 0 ? null : newText);
                            changeResult = favoritesFragment.onQueryTextChange(newText);
                        } else {
                            changeResult = false;
                        }

                        return changeResult;
                    }
                });
            } else {
                getMenuInflater().inflate(R.menu.default_menu, menu);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * GONE removes the tab bar from layout; the content frame's bottom margin is set separately by
     * showContentUnderActionBar.
     */
    public void showTabbar(boolean visibility) {
        this.findViewById(R.id.frameLayoutTabbar).setVisibility((visibility) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Activation here is paired with deactivation in onPause.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onStart() {
        // Connects before super.onStart; onStop disconnects it, so the client is connected only
        // between start and stop.
        this.googleApiClient.connect();

        super.onStart();
    }

    @Override
    protected void onStop() {
        this.googleApiClient.disconnect();

        super.onStop();
    }
}
