/*
 * Runs the "at home" screen: the user picks generic products in an AtHomeAutocomplete that floats
 * above a RecyclerView, and an AtHomeRecipesAdapter loads recipes for that selection. A change in
 * the autocomplete's list reaches onGenericProductListChanged. That method re-pads the list,
 * starts or clears loading, and saves the selection as JSON in KMA settings. The adapter reports
 * back through onStatusChanged, which cross-fades to the view for that status. Scrolling the list
 * slides the autocomplete up out of sight, and focusing the autocomplete slides it back. The
 * instance is retained, so the adapter, selection, typed input and last status outlive view
 * recreation and are pushed into the new views in onCreateView.
 */
package com.tordevo.kookmetaanbiedingen.fragments;

import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Fade;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.MainActivity;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.adapters.AtHomeRecipesAdapter;
import com.tordevo.kookmetaanbiedingen.datamodel.GenericProduct;
import com.tordevo.kookmetaanbiedingen.datamodel.RecipeStub;
import com.tordevo.kookmetaanbiedingen.ui.AtHomeAutocomplete;
import com.tordevo.kookmetaanbiedingen.ui.RecyclerItemClickListener;

import java.util.HashMap;

public class AtHomeFragment extends Fragment implements AtHomeRecipesAdapter.OnStatusChangeListener, AtHomeAutocomplete.OnGenericProductListChangeListener
{
    //views
    private AtHomeAutocomplete autocomplete;
    private View viewOverlay;
    private ProgressBar progressBar;
    private FrameLayout frameLayoutAutocompleteContainer;
    private RecyclerView recyclerView;
    private ScrollView scrollViewAutocompleteContainer;
    private TextView textViewNoRecipes;
    private TextView textViewError;
    private TextView textViewNoConnection;
    private ImageView imageViewBackground;
    private TextView textViewHint;

    /**
     * Last status passed to onStatusChanged. onCreateView replays it when a retained adapter
     * already holds data, because the new views start without the matching visibility.
     */
    private AtHomeRecipesAdapter.OnStatusChangeListener.Status lastStatus = AtHomeRecipesAdapter.OnStatusChangeListener.Status.EMPTY;
    private AtHomeRecipesAdapter recipeAdapter; //contains the data of the recyclerview
    /**
     * Null only before the first onCreateView. After that it holds the array last read from
     * settings or from the autocomplete.
     */
    private GenericProduct[] selectedGenericProducts = null; //a saved copy of the selectedGenericProducts of the autocomplete
    /**
     * Text being typed in the autocomplete, tracked through onCurrentInputChanged so it can be
     * handed back after the views are recreated.
     */
    private String currentInput = "";

    /**
     * Mirrors the autocomplete's focus so that a recreated autocomplete gets the same focus back.
     */
    private boolean isAutocompleteFocused = false;
    /**
     * Vertical translation of the autocomplete container in pixels. It stays between 0 (fully
     * shown) and the negative collapse limit clamped in the scroll listener.
     */
    private int autocompleteOffsetY = 0;
    /**
     * Autocomplete margin in pixels, read from resources in onCreateView. It is used in the
     * padding and in the collapse limit.
     */
    private int autocompleteMargin = 0;
    /**
     * One alpha animator per view, so a new fade on a view cancels the fade already running on it.
     */
    private final HashMap<View, ObjectAnimator> alphaAnimators = new HashMap<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_athome, container, false);
        // Keeps this fragment object across configuration changes while only the views are
        // rebuilt. This is why the code below checks the adapter and selection fields for existing
        // values.
        setRetainInstance(true);
        autocomplete = (AtHomeAutocomplete)rootView.findViewById(R.id.atHomeAutocomplete);
        viewOverlay = rootView.findViewById(R.id.viewOverlay);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        frameLayoutAutocompleteContainer = (FrameLayout)rootView.findViewById(R.id.frameLayoutAutocompleteContainer);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerViewRecipes);
        scrollViewAutocompleteContainer = (ScrollView)rootView.findViewById(R.id.scrollViewAutocompleteContainer);
        textViewNoRecipes = (TextView)rootView.findViewById(R.id.textViewNoRecipes);
        textViewError = (TextView)rootView.findViewById(R.id.textViewError);
        textViewNoConnection = (TextView)rootView.findViewById(R.id.textViewNoConnection);
        imageViewBackground = (ImageView)rootView.findViewById(R.id.imageViewBackground);
        textViewHint = (TextView)rootView.findViewById(R.id.textViewHint);

        //fix the height of the background image to its measured height
        ViewTreeObserver vto = imageViewBackground.getViewTreeObserver();
        if(vto != null)
        {
            // After the first layout pass the listener removes itself and pins the image's height
            // to its measured value, so the height no longer follows later layout passes.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (imageViewBackground.getViewTreeObserver() != null) {
                        imageViewBackground.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    imageViewBackground.getLayoutParams().height = imageViewBackground.getMeasuredHeight();
                }
            });
        }

        //set the typefaces
        textViewNoRecipes.setTypeface(KMA.getOpenSansRegularTypeface());
        textViewError.setTypeface(KMA.getOpenSansRegularTypeface());
        textViewNoConnection.setTypeface(KMA.getOpenSansRegularTypeface());

        autocomplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the overlay only when no load is running. During a load the
                // overlay stays until onStatusChanged gets a status other than LOADING.
                isAutocompleteFocused = hasFocus;
                if(hasFocus) {
                    setViewVisibleAnimated(viewOverlay, true);
                    //slide the autocomplete fully back into view
                    setAutocompleteOffsetY(autocompleteOffsetY, 0, true);
                    autocompleteOffsetY = 0;
                } else if(!recipeAdapter.isLoading()) {
                    setViewVisibleAnimated(viewOverlay, false);
                }

                //turn off or on the top translucency of the window
                if(getActivity() != null) {
                    ((MainActivity) getActivity()).showContentUnderActionBar(false, !hasFocus);
                }

                // While focused, the container fills the parent's height; once unfocused, it wraps
                // its content again.
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)scrollViewAutocompleteContainer.getLayoutParams();
                layoutParams.height = hasFocus ? CoordinatorLayout.LayoutParams.MATCH_PARENT : CoordinatorLayout.LayoutParams.WRAP_CONTENT;
                scrollViewAutocompleteContainer.requestLayout(); //layout the change
            }
        });
        autocomplete.setOnGenericProductListChangeListener(this);
        autocomplete.setOnRestoreInstanceListener(new AtHomeAutocomplete.OnRestoreInstanceListener() {
            @Override
            public void onInstanceRestored() {
                //update the padding after the autocomplete restored its state
                final int padding = Math.min(autocomplete.getMaxCollapsedHeight(), autocomplete.getCalculatedHeight()) + autocompleteMargin * 2;
                // Uses the same padding as onGenericProductListChanged but neither scrolls nor
                // reloads. Example: max collapsed height 200, calculated height 150 and margin 16
                // give 150 + 32 = 182 pixels.
                recyclerView.setPadding(0, padding, 0, 0);
                ((CoordinatorLayout.LayoutParams)textViewError.getLayoutParams()).topMargin = padding;
                textViewError.requestLayout();
                ((CoordinatorLayout.LayoutParams)textViewNoConnection.getLayoutParams()).topMargin = padding;
                textViewNoConnection.requestLayout();
                ((CoordinatorLayout.LayoutParams)textViewNoRecipes.getLayoutParams()).topMargin = padding;
                textViewNoRecipes.requestLayout();
                ((CoordinatorLayout.LayoutParams)progressBar.getLayoutParams()).topMargin = padding;
                progressBar.requestLayout();
            }
        });
        frameLayoutAutocompleteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping around the autocomplete clears its focus. That runs the focus listener
                // above, which shrinks the container and slides nothing back.
                autocomplete.clearFocus();
            }
        });

        //init recyclerview
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);

        //add onclick listener
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // A null result for the tapped position makes the click do nothing.
                        RecipeStub recipeStub = recipeAdapter.getRecipeAtPosition(position);
                        if (recipeStub != null) {
                            // On Lollipop and later, the exit fade and the shared-element return
                            // transition are set before navigating. The row's imageView is passed
                            // to showRecipe as the shared element.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Fade exitFade = new Fade();
                                exitFade.setDuration(300);
                                setExitTransition(exitFade);
                                setSharedElementReturnTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.shared_element_transition));
                            }
                            ((MainActivity) getActivity()).showRecipe(recipeStub.id,
                                            recipeAdapter.getRecipeAtPosition(position).image,
                                            true,
                                            view.findViewById(R.id.imageView)
                                    );
                        }
                    }
                })
        );

        //set adapter
        if(recipeAdapter == null) {
            // First creation: the adapter gets the bundle that onSaveInstanceState stored under
            // "adapter", or null when there is no saved state.
            recipeAdapter = new AtHomeRecipesAdapter(getActivity(), savedInstanceState == null ? null : savedInstanceState.getBundle("adapter"));
        } else {
            // The retained adapter kept its data, so the last status is replayed to set the
            // visibility of the new views.
            onStatusChanged(lastStatus);
        }
        recyclerView.setAdapter(recipeAdapter);
        recipeAdapter.setOnStatusChangeListener(this);

        // Must be read before the scroll listener runs and before the restore step below, because
        // both use it in offset and padding calculations.
        autocompleteMargin = (int)getResources().getDimension(R.dimen.athome_autocomplete_margin); //used in multiple locations, so set it

        //create 'collapsing' autocomplete effect
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(!autocomplete.hasFocus()) {
                    // Scrolling down (positive dy) moves the autocomplete up. The offset is
                    // clamped between -(calculatedHeight + 1.5 × margin) and 0. With height 120
                    // and margin 16 the limit is -144, and at that limit setAutocompleteOffsetY
                    // hides the container.
                    autocompleteOffsetY -= dy;
                    autocompleteOffsetY = Math.min(0, autocompleteOffsetY);
                    autocompleteOffsetY = Math.max(autocompleteOffsetY, (int) (-autocomplete.getCalculatedHeight() - autocompleteMargin * 1.5f));
                    // from and to are equal and the call is not animated, so the container jumps
                    // straight to the new offset on each scroll event.
                    setAutocompleteOffsetY(autocompleteOffsetY, autocompleteOffsetY, false);
                }
            }});

        //restore the autocomplete state, which is destroyed at this point in time
        if(selectedGenericProducts != null) {
            // Recreated views: the retained selection, input and focus go into the new
            // autocomplete. The adapter still holds the matching recipes, so no reload starts.
            autocomplete.setGenericProducts(selectedGenericProducts, currentInput, isAutocompleteFocused);
        } else {
            Gson gson = new GsonBuilder().create();
            // First creation: the selection is read from settings. A missing value defaults to
            // "[]", which yields an empty array.
            selectedGenericProducts = gson.fromJson(KMA.getSettings().getString(KMA.SETTING_ATHOME_GENERICPRODUCTS, "[]"), new TypeToken<GenericProduct[]>() {}.getType());
            autocomplete.setGenericProducts(selectedGenericProducts, currentInput, isAutocompleteFocused);
            // Called directly so that padding, status and loading run for the selection read from
            // settings.
            onGenericProductListChanged(); //start the recyclerview loading of recipes
        }

        return rootView;
    }
    /**
     * Moves the container between two vertical offsets with a TranslateAnimation. Fill before and
     * after keep it at the target offset once the animation ends. Scroll updates use a duration of
     * 0, which makes the move immediate; the focus slide takes 300 ms.
     */
    private void setAutocompleteOffsetY(int from, int to, boolean animated) {
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, from, to);
        translateAnimation.setDuration(animated ? 300 : 0);
        translateAnimation.setFillBefore(true);
        translateAnimation.setFillAfter(true);
        frameLayoutAutocompleteContainer.startAnimation(translateAnimation);
        // The container is hidden only when the target equals the full collapse limit that the
        // scroll listener clamps to, and it is shown for every other offset.
        scrollViewAutocompleteContainer.setVisibility(to == (int) (-autocomplete.getCalculatedHeight() - autocompleteMargin * 1.5f) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        //send screen view updated event to google analytics
        Tracker t = ((KMA) getActivity().getApplication()).getTracker();
        // Reports a screen view to Google Analytics each time the fragment resumes.
        t.setScreenName("At Home");
        t.send(new HitBuilders.AppViewBuilder().build());
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The retained instance outlives its views, so the animators of these views go with them.
        alphaAnimators.clear();
        super.onDestroyView();
    }
    @Override
    public void onGenericProductListChanged() {
        //pad the recyclerview based on autocomplete size
        final int padding = Math.min(autocomplete.getMaxCollapsedHeight(), autocomplete.getCalculatedHeight()) + autocompleteMargin * 2;
        recyclerView.setPadding(0, padding, 0, 0);
        // Returns the list to its first row whenever the selection changes.
        recyclerView.scrollToPosition(0);
        ((CoordinatorLayout.LayoutParams)textViewError.getLayoutParams()).topMargin = padding;
        textViewError.requestLayout();
        ((CoordinatorLayout.LayoutParams)textViewNoConnection.getLayoutParams()).topMargin = padding;
        textViewNoConnection.requestLayout();
        ((CoordinatorLayout.LayoutParams)textViewNoRecipes.getLayoutParams()).topMargin = padding;
        textViewNoRecipes.requestLayout();
        ((CoordinatorLayout.LayoutParams)progressBar.getLayoutParams()).topMargin = padding;
        progressBar.requestLayout();

        selectedGenericProducts = autocomplete.getSelectedGenericProducts();

        // An empty selection clears the adapter and sets EMPTY directly, because no load runs that
        // would report a status.
        if(selectedGenericProducts.length == 0) {
            recipeAdapter.empty();
            if(!autocomplete.hasFocus()) {
                setViewVisibleAnimated(viewOverlay, false);
            }
            onStatusChanged(AtHomeRecipesAdapter.OnStatusChangeListener.Status.EMPTY);
        } else {
            // A non-empty selection starts a load, and its status changes arrive later through
            // onStatusChanged.
            recipeAdapter.loadRecipesWithGenericProducts(selectedGenericProducts, 1);
        }
        //save the updated selectedGenericProducts to the settings
        SharedPreferences.Editor settings = KMA.getSettings().edit();
        Gson gson = new GsonBuilder().create();
        settings.putString(KMA.SETTING_ATHOME_GENERICPRODUCTS, gson.toJson(selectedGenericProducts));
        // apply writes the preferences asynchronously. The JSON stored here is what onCreateView
        // reads on a fresh start.
        settings.apply();
    }
    @Override
    public void onCurrentInputChanged(String currentInput) {
        // Kept so that onCreateView can give the typed text back to a recreated autocomplete.
        this.currentInput = currentInput;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The adapter saves its state into its own bundle under "adapter", the key that
        // onCreateView reads it from.
        if(recipeAdapter != null) {
            Bundle recipeAdapterBundle = new Bundle();
            recipeAdapter.onSaveInstanceState(recipeAdapterBundle);
            outState.putBundle("adapter", recipeAdapterBundle);
        }
    }

    @Override
    public void onStatusChanged(final AtHomeRecipesAdapter.OnStatusChangeListener.Status status) {
        //always run on ui thread without blocking back to the backgroundthread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The overlay stays while the status is LOADING or while the autocomplete is
                // focused; any other status hides it.
                if(status != AtHomeRecipesAdapter.OnStatusChangeListener.Status.LOADING && !autocomplete.hasFocus()) {
                    setViewVisibleAnimated(viewOverlay, false);
                }
                // Each status fades in only its own view and fades out the rest. EMPTY shows the
                // background and hint, RECIPES and LOADING_MORE show the list, and NO_RECIPES,
                // LOADING, ERROR and NO_CONNECTION each show their message or the progress bar.
                setViewVisibleAnimated(imageViewBackground, status == AtHomeRecipesAdapter.OnStatusChangeListener.Status.EMPTY);
                setViewVisibleAnimated(textViewHint, status == AtHomeRecipesAdapter.OnStatusChangeListener.Status.EMPTY);
                setViewVisibleAnimated(recyclerView, status == AtHomeRecipesAdapter.OnStatusChangeListener.Status.RECIPES
                        || status == AtHomeRecipesAdapter.OnStatusChangeListener.Status.LOADING_MORE);
                setViewVisibleAnimated(textViewNoRecipes, status == AtHomeRecipesAdapter.OnStatusChangeListener.Status.NO_RECIPES);
                setViewVisibleAnimated(progressBar, status == AtHomeRecipesAdapter.OnStatusChangeListener.Status.LOADING);
                setViewVisibleAnimated(textViewError, status == AtHomeRecipesAdapter.OnStatusChangeListener.Status.ERROR);
                setViewVisibleAnimated(textViewNoConnection, status == AtHomeRecipesAdapter.OnStatusChangeListener.Status.NO_CONNECTION);
            }
        });

        // Stored at once, before the posted visibility update runs, so lastStatus can be ahead of
        // the views for a moment.
        lastStatus = status;
    }

    private void setViewVisibleAnimated(View view, boolean visible) {
        // Starting from the current alpha lets a fade that interrupts another continue from the
        // point where the first one stopped.
        float fromAlpha = view.getAlpha();
        float toAlpha = visible ? 1f : 0f;

        ObjectAnimator animator = alphaAnimators.get(view);
        if(animator != null) {
            animator.cancel();
        }
        animator = ObjectAnimator.ofFloat(view, "alpha", fromAlpha, toAlpha);
        alphaAnimators.put(view, animator);
        // Duration scales with the distance to travel. A full fade from 0 to 1 takes 3000 ms, a
        // fade from 0.4 to 1 takes 1800 ms, and a view already at its target gets 0.
        animator.setDuration((int) (Math.abs(fromAlpha - toAlpha) * 3000));
        animator.start();
    }
}
