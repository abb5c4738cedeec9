/*
 * Shows the recipe overview: a grid of recipes filtered by the selected supermarket tab, with
 * swipe-to-refresh, fading status views (loading, empty, error, offline) and an optional message
 * card fetched from a server. Tab changes flow from the tab bar into onTabChanged, which saves the
 * old tab's scroll position, sets the adapter filter, logs analytics and swaps the app-indexing
 * view action. The instance is retained, so fields outlive views and onCreateView rewires the kept
 * adapter to each new set of views. Recipe and message freshness are tracked as timestamps, kept
 * across process recreation as JSON date strings and compared against a one-hour validity window.
 */
package com.tordevo.kookmetaanbiedingen.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Fade;
import android.transition.TransitionInflater;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.MainActivity;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.WebviewActivity;
import com.tordevo.kookmetaanbiedingen.adapters.OverviewRecipeAdapter;
import com.tordevo.kookmetaanbiedingen.datamodel.Message;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;
import com.tordevo.kookmetaanbiedingen.helper.MessageManager;
import com.tordevo.kookmetaanbiedingen.settings.SettingsActivity;
import com.tordevo.kookmetaanbiedingen.ui.RecyclerItemClickListener;
import com.tordevo.kookmetaanbiedingen.ui.SupermarketTabBar;
import com.tordevo.kookmetaanbiedingen.ui.animation.AnimatorEndListener;
import com.tordevo.kookmetaanbiedingen.ui.animation.HeightAnimation;
import com.tordevo.kookmetaanbiedingen.ui.animation.OverviewItemAnimator;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashMap;

/**
 * Acts as listener for three sources: swipe refresh gestures, tab bar selection changes, and the
 * adapter's location-loaded and status callbacks, which are re-registered in onCreateView.
 */
public class OverviewFragment extends Fragment implements
    SwipeRefreshLayout.OnRefreshListener,
    SupermarketTabBar.OnTabChangeListener,
    OverviewRecipeAdapter.OnLocationsLoadedListener,
    OverviewRecipeAdapter.OnStatusChangeListener {

  /**
   * One hour in milliseconds (1000 * 60 * 60 = 3,600,000), used both for auto-refreshing recipes
   * in onResume and for refetching the message in loadMessage.
   */
  private static final int SERVER_SIDE_DATA_VALIDITY = 1000 * 60 * 60;

  private SwipeRefreshLayout swipeRefreshLayout;
  private SupermarketTabBar supermarketTabBar;
  private GridLayoutManager layoutManager;
  private OverviewItemAnimator itemAnimator;
  private OverviewRecipeAdapter recipeAdapter;
  /**
   * Replaced on every tab change, ended in onPause and restarted in onResume, so only one view
   * action is active at a time; null until the first tab change.
   */
  private Action currentAppIndexingViewAction;

  /**
   * Null until the first onResume; while null the age check in onResume is skipped.
   */
  private Date lastRefreshed = null;
  /**
   * Null forces loadMessage to fetch; onRefresh clears it for that reason.
   */
  private Date lastRefreshedMessage = null;

  /**
   * Layout manager states keyed by location id; the null key holds the state of the tab without a
   * location.
   */
  private final HashMap<String, Parcelable> scrollStates = new HashMap<>();
  /**
   * At most one alpha animator per view, so a new fade on the same view can cancel the previous
   * one first.
   */
  private final HashMap<View, ObjectAnimator> alphaAnimators = new HashMap<>();

  /**
   * The message currently shown; cleared by hideMessage so a dismissed message is not written to
   * saved state.
   */
  private Message message;

  private CardView cardViewNoRecipes;
  private TextView textViewNoRecipesHeader;

  private ProgressBar progressBar;
  private TextView textViewError;
  private TextView textViewNotConnected;

  /**
   * Because the instance is retained, on recreation the adapter already exists and must be handed
   * the new activity before anything uses it; on the first attach the adapter is still null.
   */
  @Override
  public void onAttach(Activity activity) {

    // hand the new activity to the retained adapter
    if(recipeAdapter != null)
      recipeAdapter.setActivity((MainActivity) activity);

    super.onAttach(activity);
  }

  public OverviewFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_overview, container, false);

    // Keeps fields such as the adapter, timestamps and scroll states across configuration changes,
    // while onCreateView still runs for every new view hierarchy.
    setRetainInstance(true);

    // supermarketTabs
    supermarketTabBar = (SupermarketTabBar) rootView.findViewById(R.id.supermarketTabBar);
    supermarketTabBar.setOnTabChangeListener(this);

    // request the supermarket passed in the arguments, if any
    if(getArguments() != null && getArguments().getString("retailerId") != null)
      supermarketTabBar.requestRetailer(getArguments().getString("retailerId"));

    // Paired with the unregister in onPause; onResume registers again after a pause.
    KMA.getSettings().registerOnSharedPreferenceChangeListener(supermarketTabBar);

    // swipe refresh layout
    swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
    swipeRefreshLayout.setOnRefreshListener(this);

    // recipe list
    RecyclerView recipeList = (RecyclerView) rootView.findViewById(R.id.recyclerViewRecipes);
    recipeList.setHasFixedSize(true);
    // The column count comes from resources, so it can differ per configuration.
    layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.overview_columns));
    recipeList.setLayoutManager(layoutManager);

    // Maps the clicked adapter position to its recipe and passes the item's image view so
    // MainActivity can use it as the shared element.
    recipeList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
      @Override
      public void onItemClick(View view, final int position) {
        // prepare shared element transition (KitKat & up)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          // Transitions are set just before navigating so they apply to this exit and the later
          // return.
          Fade fade = new Fade();
          fade.setDuration(300);
          OverviewFragment.this.setExitTransition(fade);

          OverviewFragment.this.setSharedElementReturnTransition(
              TransitionInflater.from(OverviewFragment.this.getActivity())
                  .inflateTransition(R.transition.shared_element_transition));
        }

        ((MainActivity) getActivity()).showRecipe(
            recipeAdapter.getRecipeAtPosition(position),
            view.findViewById(R.id.recipeImageView));
      }
    }));

    // with custom item animator
    itemAnimator = new OverviewItemAnimator(layoutManager);
    itemAnimator.setAddDuration(250);
    itemAnimator.setRemoveDuration(250);
    recipeList.setItemAnimator(itemAnimator);

    // Restores timestamps and message after process recreation; the entries are read in order, so
    // a missing or unparsable one throws and leaves it and the entries after it unset.
    if(savedInstanceState != null) {
      try {
        lastRefreshed = KMAUtil.getJsonDateFormatter().parse(savedInstanceState.getString("lastRefreshed"));
        lastRefreshedMessage = KMAUtil.getJsonDateFormatter().parse(savedInstanceState.getString("lastRefreshedMessage"));
        message = Message.fromJson(savedInstanceState.getString("message"));
      } catch (Exception e) {}
    }

    // A restored message is shown without animation because it was already on screen.
    if(message != null)
      displayMessage(message, rootView, false);

    // animating elements
    progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
    textViewError = (TextView) rootView.findViewById(R.id.textViewError);
    textViewNotConnected = (TextView) rootView.findViewById(R.id.textViewNotConnected);
    cardViewNoRecipes = (CardView) rootView.findViewById(R.id.cardViewNoRecipes);
    textViewNoRecipesHeader = (TextView) rootView.findViewById(R.id.textViewNoRecipesHeader);

    // set typefaces
    textViewError.setTypeface(KMA.getOpenSansRegularTypeface());
    textViewNotConnected.setTypeface(KMA.getOpenSansRegularTypeface());
    textViewNoRecipesHeader.setTypeface(KMA.getOpenSansRegularTypeface());
    ((TextView) rootView.findViewById(R.id.textViewNoRecipesText)).setTypeface(KMA.getOpenSansRegularTypeface());

    // recipe list adapter
    if (recipeAdapter == null) {
      // First creation: the location filter is only taken from the tab bar when locations are
      // already loaded, otherwise null; the saved adapter bundle lets the adapter restore its own
      // state.
      recipeAdapter = new OverviewRecipeAdapter((MainActivity) getActivity(),
          KMAUtil.getLocations() != null ? supermarketTabBar.getSelectedLocationId() : null,
          savedInstanceState == null ? null : savedInstanceState.getBundle("adapter"));
      recipeAdapter.setOnUnreadCountChangeListener(supermarketTabBar);
      recipeAdapter.addOnLocationsLoadedListener(supermarketTabBar);
      recipeAdapter.addOnLocationsLoadedListener(this);
      recipeAdapter.setOnStatusChangeListener(this);
      recipeList.setAdapter(recipeAdapter);

      // notify the tab bar directly if the locations are already loaded
      if(KMAUtil.getLocations() != null)
        supermarketTabBar.onLocationsLoaded();
    } else {
      // Retained adapter: the old listeners point at the previous tab bar, so they are cleared and
      // registered again against the new views before the adapter is attached to the new list.
      recipeAdapter.setOnUnreadCountChangeListener(supermarketTabBar);
      recipeAdapter.clearOnLocationsLoadedListeners();
      recipeAdapter.addOnLocationsLoadedListener(supermarketTabBar);
      recipeAdapter.addOnLocationsLoadedListener(this);
      recipeAdapter.setOnStatusChangeListener(this);
      recipeAdapter.onConfigurationChanged();
      recipeList.setAdapter(recipeAdapter);

      // With items already present, no loading status may arrive, so the progress bar is faded out
      // here directly.
      if(recipeAdapter.getItemCount() > 0)
        setViewVisibleAnimated(progressBar, false);
    }

    // flag pushnotification as handled
    ((MainActivity) getActivity()).wasPushnotificationOpened = false;

    return rootView;
  }

  /**
   * Ends the view action so it is not reported while the screen is not shown; onResume starts it
   * again.
   */
  @Override
  public void onPause() {

    // end the AppIndexing view action
    if(currentAppIndexingViewAction != null && getActivity() != null)
      AppIndex.AppIndexApi.end(((MainActivity) getActivity()).googleApiClient, currentAppIndexingViewAction);

    KMA.getSettings().unregisterOnSharedPreferenceChangeListener(supermarketTabBar);
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // The retained instance outlives its views, so the animators of these views go with them.
    alphaAnimators.clear();
    super.onDestroyView();
  }

  /**
   * Resumes app indexing and tab state, then decides whether recipe data is stale.
   */
  @Override
  public void onResume() {

    // restart the AppIndexing view action
    if(currentAppIndexingViewAction != null && getActivity() != null)
      AppIndex.AppIndexApi.start(((MainActivity) getActivity()).googleApiClient, currentAppIndexingViewAction);

    // mark invalid tabs in TabLayout if user changed the supermarkets list
    supermarketTabBar.invalidateTabs();
    KMA.getSettings().registerOnSharedPreferenceChangeListener(supermarketTabBar);

    // refresh automatically if a pushnotification was opened or not refreshed in the last hour
    if(((MainActivity) getActivity()).wasPushnotificationOpened
            || (lastRefreshed != null && new Date().getTime() - lastRefreshed.getTime() > SERVER_SIDE_DATA_VALIDITY)) {
      recipeAdapter.refresh(new Runnable() {
        @Override
        public void run() {}
      });
      ((MainActivity) getActivity()).wasPushnotificationOpened = false;
    }

    // set last refresh time
    lastRefreshed = new Date();

    super.onResume();
  }

  /**
   * Swipe gesture handler; the indicator stays visible until the adapter calls the runnable after
   * its refresh.
   */
  @Override
  public void onRefresh() {

    // force toast refresh
    lastRefreshedMessage = null;

    // pull recipes and refresh adapter, then stop refresh animation
    recipeAdapter.refresh(new Runnable() {
      @Override
      public void run() {
        swipeRefreshLayout.setRefreshing(false);
      }
    });
  }

  /**
   * Called by the tab bar; previousPosition of -1 means there was no previous tab, so the list is
   * filtered without item animations.
   */
  @Override
  public void onTabChanged(final int previousPosition, final int position, final String previousLocationId, final String currentLocationId) {

    // store scroll position
    scrollStates.put(previousLocationId, layoutManager.onSaveInstanceState());

    if (previousPosition != -1) {
      // set animation direction and first/last visible positions to prevent too much itemAnimation
      itemAnimator.setDirection(position >= previousPosition ? OverviewItemAnimator.Direction.LEFT : OverviewItemAnimator.Direction.RIGHT);

      OverviewItemAnimator.firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
      OverviewItemAnimator.lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

      // set filter animated
      recipeAdapter.setFilter(currentLocationId, true);
    } else {

      // a non-animated filter
      recipeAdapter.setFilter(currentLocationId, false);
    }

    // Google Analytics screen name and registered supermarkets with Custom Dimension
    Tracker tracker = ((KMA) getActivity().getApplication()).getTracker();
    // A null location is reported as "overig"; custom dimension 1 carries the stored
    // selected-retailers setting, empty when unset.
    tracker.setScreenName("Overview - " + (currentLocationId == null ? "overig" : currentLocationId));
    tracker.send(new HitBuilders.AppViewBuilder()
        .setCustomDimension(1, KMA.getSettings().getString(KMA.SETTING_SELECTED_RETAILERS, ""))
        .build());

    // AppIndex view action for the selected supermarket
    if(currentAppIndexingViewAction != null)
      AppIndex.AppIndexApi.end(((MainActivity) getActivity()).googleApiClient, currentAppIndexingViewAction);

    // For location id "x" this builds the title " van " plus that retailer's name and the web URL
    // path "x/"; for null both parts are empty. The previous action is ended above before this one
    // starts.
    currentAppIndexingViewAction = Action.newAction(
          Action.TYPE_VIEW,
          String.format("Recepten met aanbiedingen%s", currentLocationId == null ? "" : String.format(" van %s", KMAUtil.getRetailerById(currentLocationId).name)),
          Uri.parse(String.format("http://kokenmetaanbiedingen.nl/%s", currentLocationId == null ? "" : currentLocationId + "/")),
          Uri.parse(String.format("android-app://com.tordevo.kookmetaanbiedingen/kma/kokenmetaanbiedingen.nl/%s", currentLocationId == null ? "" : currentLocationId + "/"))
      );

    AppIndex.AppIndexApi.start(((MainActivity) getActivity()).googleApiClient, currentAppIndexingViewAction);

    // scroll to stored position
    if(scrollStates.containsKey(currentLocationId))
      layoutManager.onRestoreInstanceState(scrollStates.get(currentLocationId));
    else
      layoutManager.scrollToPositionWithOffset(0, 0);
  }

  /**
   * Writes the state onCreateView reads back: adapter bundle, dates formatted with the same JSON
   * date formatter used for parsing, and the message as JSON; null fields are left out.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // RecyclerView RecipeAdapter
    if(recipeAdapter != null) {
      Bundle state = new Bundle();
      recipeAdapter.onSaveInstanceState(state);
      outState.putBundle("adapter", state);
    }

    // last refresh date
    if(lastRefreshed != null)
      outState.putString("lastRefreshed", KMAUtil.getJsonDateFormatter().format(lastRefreshed));

    if(lastRefreshedMessage != null)
      outState.putString("lastRefreshedMessage", KMAUtil.getJsonDateFormatter().format(lastRefreshedMessage));

    // retain shown message
    if(message != null)
      outState.putString("message", message.toJson());
  }

  /**
   * Fires when the adapter has loaded locations; the message load waits 1000 ms so it does not
   * overlap animations.
   */
  @Override
  public void onLocationsLoaded() {

    // show message (leave some time for any animations to take place)
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        loadMessage();
      }
    }, 1000);
  }

  /**
   * Collapses the message card to height 0 and then removes it; a null view only clears the stored
   * message.
   */
  private void hideMessage(final FrameLayout messageView) {

    // just permanently set to null
    message = null;

    if(messageView != null) {
      final View messageContentView = messageView.findViewById(R.id.linearLayoutContent);
      // Pins the content to its current height so it does not reflow while the outer frame
      // shrinks.
      messageContentView.getLayoutParams().height = messageContentView.getHeight();
      HeightAnimation animation = new HeightAnimation(messageView, 0);
      animation.setDuration(300);
      animation.setInterpolator(new LinearInterpolator());
      animation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // Removal is posted to run after the animation callback returns, and only if the
          // fragment still has a view; the container is chosen the same way as in displayMessage.
          new Handler().post(new Runnable() {
            @Override
            public void run() {
              if(OverviewFragment.this.getView() != null) {
                ViewGroup container = (ViewGroup) OverviewFragment.this.getView().findViewById(OverviewFragment.this.getResources().getBoolean(R.bool.message_over_content) ? R.id.frameLayout : R.id.linearLayout);
                if(container != null)
                  container.removeView(messageView);
              }
            }
          });
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
      });
      messageView.startAnimation(animation);
    }
  }

  /**
   * Fills the message card and sizes it by measuring its parts, because the height animation needs
   * an explicit target height instead of WRAP_CONTENT.
   */
  private void displayMessage(final Message message, View rootView, boolean animated) {

    boolean overContent = getResources().getBoolean(R.bool.message_over_content);
    ViewGroup container = (ViewGroup) rootView.findViewById(overContent ? R.id.frameLayout : R.id.linearLayout);

    // do not animate if the message was already displayed
    FrameLayout messageView = (FrameLayout) rootView.findViewById(R.id.frameLayoutMessage);
    // An existing card is updated in place without animation; only a newly inflated card grows in.
    animated = animated && messageView == null;

    // remember whether the message view already exists
    boolean messageExists = messageView != null;

    // inflate the message view if needed
    if(messageView == null)
      messageView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.overview_message, container, false);
    final FrameLayout messageViewFinal = messageView;

    // set visibility to GONE to prevent flickering when animating
    if(animated)
      messageView.setVisibility(View.GONE);

    ImageView imageView = (ImageView) messageView.findViewById(R.id.imageView);
    // Picasso loads the image asynchronously into the card's image view.
    Picasso.with(getActivity()).load(message.imageUrl).into(imageView);

    // title
    TextView textViewTitle = (TextView) messageView.findViewById(R.id.textViewTitle);
    textViewTitle.setText(message.title);
    textViewTitle.setTypeface(KMA.getOpenSansSemiboldTypeface());

    // message
    TextView textViewMessage = (TextView) messageView.findViewById(R.id.textViewMessage);
    textViewMessage.setText(message.message);
    textViewMessage.setTypeface(KMA.getOpenSansRegularTypeface());

    // negative button
    TextView textViewNegativeButton = (TextView) messageView.findViewById(R.id.buttonNegative);
    textViewNegativeButton.setText(message.negativeButtonText);
    textViewNegativeButton.setTypeface(KMA.getOpenSansRegularTypeface());
    // Logs a dismiss event with the message id, collapses the card and reports the dismissal to
    // MessageManager.
    textViewNegativeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // analytics
        Tracker tracker = ((KMA) getActivity().getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder("toast", "dismiss").setLabel(message.id).build());

        hideMessage(messageViewFinal);
        MessageManager.dismissMessage(message.id);
      }
    });

    // positive button
    final TextView textViewPositiveButton = (TextView) messageView.findViewById(R.id.buttonPositive);
    // The positive button is only shown when the message has an action; otherwise it is hidden and
    // takes no space.
    if(message.positiveButtonAction != null) {
      textViewPositiveButton.setVisibility(View.VISIBLE);
      textViewPositiveButton.setText(message.positiveButtonText);
      textViewPositiveButton.setTypeface(KMA.getOpenSansRegularTypeface());
      textViewPositiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // analytics
          Tracker tracker = ((KMA) getActivity().getApplication()).getTracker();
          tracker.send(new HitBuilders.EventBuilder("toast", "click").setLabel(message.id).build());

          // The action decides what positiveButtonActionContent means: a URL for the browser or
          // the web view activity, or a recipe id for MainActivity.
          if(message.positiveButtonAction == Message.PositiveButtonAction.url_in_browser)
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.positiveButtonActionContent)));
          else if(message.positiveButtonAction == Message.PositiveButtonAction.url_in_webview) {
            Intent intent = new Intent(getActivity(), WebviewActivity.class);
            intent.putExtra("uri", message.positiveButtonActionContent);
            getActivity().startActivity(intent);
          } else if(message.positiveButtonAction == Message.PositiveButtonAction.open_settings)
            getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
          else if(message.positiveButtonAction == Message.PositiveButtonAction.open_recipe)
            ((MainActivity) getActivity()).showRecipe(message.positiveButtonActionContent, null, true, null);
          else // any other action just hides the message
            hideMessage(messageViewFinal);
        }
      });
    } else
      textViewPositiveButton.setVisibility(View.GONE);

    // prepare height calculations
    Point size = new Point();
    getActivity().getWindowManager().getDefaultDisplay().getSize(size);
    // Measuring width is the screen width, or 500 dp when the card floats over the content.
    int width = size.x;

    if(overContent)
      width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500, getResources().getDisplayMetrics());

    // measure content (without text buttons)
    LinearLayout linearLayout = ((LinearLayout) messageView.findViewById(R.id.linearLayoutContent));
    // Resets the height to WRAP_CONTENT first, since an earlier display or hideMessage may have
    // pinned it; measuring with an exact width and unspecified height then yields the natural
    // height, which is pinned again.
    linearLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    linearLayout.measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    int height = linearLayout.getMeasuredHeight();
    linearLayout.getLayoutParams().height = height;

    // measure actions views
    View actions = messageView.findViewById(R.id.linearLayoutActions);
    actions.measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    // Example: content 200 px plus actions 48 px plus a shadow size of 8 px gives a target height
    // of 256 px.
    height += actions.getMeasuredHeight();

    height += (int) getResources().getDimension(R.dimen.message_shadow_size);

    // add view to layout
    if(!messageExists)
      container.addView(messageView, 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, animated ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT));

    View shadow = rootView.findViewById(R.id.imageViewShadow);
    // The shadow view, present only in some layouts, is sized to the full card height.
    if(shadow != null)
      shadow.getLayoutParams().height = height;

    // Visibility is switched back on only once the animation has started from height 0, avoiding a
    // frame at full height.
    if(animated) {
      HeightAnimation animation = new HeightAnimation(messageViewFinal, height);
      animation.setDuration(300);
      animation.setInterpolator(new LinearInterpolator());
      messageViewFinal.startAnimation(animation);
      messageViewFinal.setVisibility(View.VISIBLE);
    }
    else
      messageView.getLayoutParams().height = height;
  }

  /**
   * Fetches the message at most once per hour unless the timestamp was cleared; the timestamp is
   * set when the request is made, not when it answers.
   */
  private void loadMessage() {

    // retrieve message only if necessary
    if (lastRefreshedMessage == null || new Date().getTime() - lastRefreshedMessage.getTime() > SERVER_SIDE_DATA_VALIDITY) {
      MessageManager.getMessage(getActivity(), new MessageManager.OnMessageHandler() {
        @Override
        public void onMessage(final Message message) {

          // fragment view still exists
          if (getView() != null) {

            // store message
            OverviewFragment.this.message = message;

            // show the new message if enabled, hide the existing one otherwise
            if (message != null && message.enabled) {
              // analytics
              Tracker tracker = ((KMA) getActivity().getApplication()).getTracker();
              tracker.send(new HitBuilders.EventBuilder("toast", "view").setLabel(message.id).build());

              // show the message
              displayMessage(message, getView(), true);
            } else
              hideMessage((FrameLayout) getView().findViewById(R.id.frameLayoutMessage));
          }
        }
      });
    }

    // set refresh for Toast
    lastRefreshedMessage = new Date();
  }

  /**
   * Shows at most one of the four status views, the one matching the status, and fades the others
   * out; a null filter names the remaining supermarkets in the empty header.
   */
  @Override
  public void onStatusChange(Status status) {

    // textViewNoRecipesHeader
    if(status == Status.NO_RECIPES)
      textViewNoRecipesHeader.setText(String.format("Even geen recepten met aanbiedingen van %s...", recipeAdapter.getFilter() == null ? "overige supermarkten" : KMAUtil.getRetailerById(recipeAdapter.getFilter()).name));

    // hide/show no recipes view
    setViewVisibleAnimated(cardViewNoRecipes, status == Status.NO_RECIPES);

    // hide/show progress bar
    setViewVisibleAnimated(progressBar, status == Status.LOADING);

    // hide/show error
    setViewVisibleAnimated(textViewError, status == Status.ERROR);

    // hide/show no connection
    setViewVisibleAnimated(textViewNotConnected, status == Status.NO_CONNECTION);
  }

  /**
   * Fades a view to fully visible or invisible, continuing from its current alpha.
   */
  private void setViewVisibleAnimated(final View view, final boolean visible) {

    float currentAlpha = view.getAlpha();
    final float newAlpha = visible ? 1f : 0f;

    // cancel existing animation; a cancelled fade-out ends, and its end listener sets GONE
    ObjectAnimator animator = alphaAnimators.get(view);
    if(animator != null)
      animator.cancel();

    // visible during animation
    if(newAlpha != 0)
      view.setVisibility(View.VISIBLE);

    // only animate if alpha is different
    if(currentAlpha != newAlpha) {
      animator = ObjectAnimator.ofFloat(view, "alpha", currentAlpha, newAlpha);
      alphaAnimators.put(view, animator);
      // The duration scales with the remaining distance: fading from alpha 0.4 to 1 takes 300 *
      // 0.6 = 180 ms.
      animator.setDuration((int) (300f * Math.abs(currentAlpha - newAlpha)));

      // Only fade-outs get an end listener, which removes the view from layout once it is
      // invisible.
      if(newAlpha == 0f)
        animator.addListener(new AnimatorEndListener() {
          @Override
          public void onAnimationEnd(Animator animation) {

            view.setVisibility(View.GONE);
          }
        });

      animator.start();
    }
  }
}
