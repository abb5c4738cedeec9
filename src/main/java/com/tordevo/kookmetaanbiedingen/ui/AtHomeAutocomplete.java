/*
 * A card that lets the user build a list of ingredients by typing. Each text change cancels the
 * running lookup and starts a GetGenericProductsTask on the thread pool. Its callbacks (onResults,
 * onError, onNotConnected) fill up to five suggestion rows or a message row. Picked products are
 * kept in selectedGenericProducts and shown as IngredientTag views, always inserted before the
 * FlowLayout's last child. A tag is removed by tapping its right edge, or by pressing delete on an
 * empty input, and a Snackbar offers undo. The card's height is set by hand after the next layout
 * pass or through a 300 ms animation, and focus of the inner EditText switches between the
 * expanded and collapsed states.
 */
package com.tordevo.kookmetaanbiedingen.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.dataconnection.GetGenericProductsTask;
import com.tordevo.kookmetaanbiedingen.datamodel.GenericProduct;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as its own TextWatcher, key listener and lookup callback, so text changes, delete presses
 * and lookup outcomes all arrive in the methods below.
 */
public class AtHomeAutocomplete extends CardView implements TextWatcher, View.OnKeyListener, GetGenericProductsTask.GetGenericProductsCallback {

    /**
     * Holds the ingredient tags followed by one final child that is not a tag; loops and insert
     * positions use getChildCount() - 1 for this reason.
     */
    private FlowLayout flowLayoutIngredientInput;
    private ImageView imageViewAutocompleteIcon;

    private AtHomeEditText editTextIngredientInput;
    private TextView textViewIngredientInputHint;
    private FrameLayout frameLayoutIngredientInput;
    private TextView textViewAutocompletePlaceholder;
    private View viewSeparator;
    private TextView textViewNoResults;
    private TextView textViewError;
    private TextView textViewNoConnection;
    /**
     * Five fixed suggestion rows. The tag of each visible row holds its GenericProduct, which is
     * read back by the row click and by the keyboard's Done action.
     */
    private TextView[] textViewResults;
    private ProgressBar progressBar;

    /**
     * The lookup for the latest query; cancelled before a new one is started and set to null when
     * the input becomes empty.
     */
    private GetGenericProductsTask getGenericProductsTask;
    /**
     * Null until the first lookup returns or the input is cleared. While null, gaining focus with
     * text starts a new lookup instead of re-filtering.
     */
    private ArrayList<GenericProduct> results = null;
    /**
     * The lookup results minus the products already selected, in lookup order; rebuilt by
     * filterResults.
     */
    private ArrayList<GenericProduct> filteredResults = null;

    /**
     * Number of visible suggestion rows, 0 to 5. It decides whether Done picks row 0, and
     * reflowLayout adds 50dp per row plus 1dp for the separator.
     */
    private int shownResults = 0;
    /**
     * Most recent height target set by animateViewHeight, hideResults or reflowLayout, exposed
     * through getCalculatedHeight.
     */
    private int calculatedHeight;
    private int minHeight = 0;
    /**
     * Stays 0 on Lollipop and later; otherwise it is added to every height this class sets by
     * hand.
     */
    private int preLollipopTopBottomPadding = 0;
    /**
     * 90dp cap on the card height while it is collapsed or restored.
     */
    private int maxCollapsedHeight = 0;

    private OnGenericProductListChangeListener onGenericProductListChangeListener;
    private OnRestoreInstanceListener onRestoreInstanceListener;
    private View.OnFocusChangeListener onFocusChangeListener;

    /**
     * Selected products in tag order; an index in this list matches the tag's index in the
     * FlowLayout.
     */
    private ArrayList<GenericProduct> selectedGenericProducts = new ArrayList<>();
    /**
     * Notice for the most recent removal; any later add dismisses it.
     */
    private Snackbar snackbar;
    private ObjectAnimator loaderAlphaAnimator = null;

    public interface OnRestoreInstanceListener {
        public void onInstanceRestored();
    }

    public interface OnGenericProductListChangeListener {
        public void onGenericProductListChanged();
        /**
         * Receives the raw query on every text change, and "" after a suggestion is picked.
         */
        public void onCurrentInputChanged(String text);
    }

    public AtHomeAutocomplete(Context context) {
        super(context);
        init();
    }

    public AtHomeAutocomplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflates the layout, binds the views, computes the pixel sizes and wires every listener.
     * Nothing else in the class works before this has run.
     */
    private void init() {
        // Inflate the layout.
        LayoutInflater.from(getContext()).inflate(R.layout.athome_autocomplete, this);

        flowLayoutIngredientInput = (FlowLayout) findViewById(R.id.flowLayoutIngredientInput);
        imageViewAutocompleteIcon = (ImageView) findViewById(R.id.imageViewAutocompleteIcon);
        frameLayoutIngredientInput = (FrameLayout) findViewById(R.id.frameLayoutIngredientInput);
        editTextIngredientInput = (AtHomeEditText) findViewById(R.id.editTextIngredientInput);
        textViewIngredientInputHint = (TextView) findViewById(R.id.textViewIngredientInputHint);
        textViewAutocompletePlaceholder = (TextView) findViewById(R.id.textViewAutocompletePlaceholder);
        viewSeparator = findViewById(R.id.viewSeparator);
        textViewNoResults = (TextView) findViewById(R.id.textViewNoResults);
        textViewError = (TextView) findViewById(R.id.textViewError);
        textViewNoConnection = (TextView) findViewById(R.id.textViewNoConnection);

        // The loops below and in the callbacks hard-code 5, so this size must match them.
        textViewResults = new TextView[5];

        textViewResults[0] = (TextView) findViewById(R.id.textViewResult1);
        textViewResults[1] = (TextView) findViewById(R.id.textViewResult2);
        textViewResults[2] = (TextView) findViewById(R.id.textViewResult3);
        textViewResults[3] = (TextView) findViewById(R.id.textViewResult4);
        textViewResults[4] = (TextView) findViewById(R.id.textViewResult5);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Typefaces are only set outside the layout editor preview.
        if (!isInEditMode()) {
            editTextIngredientInput.setTypeface(KMA.getOpenSansRegularTypeface());
            textViewIngredientInputHint.setTypeface(KMA.getOpenSansRegularTypeface());
            textViewAutocompletePlaceholder.setTypeface(KMA.getOpenSansRegularTypeface());
            textViewNoResults.setTypeface(KMA.getOpenSansRegularTypeface());
            textViewError.setTypeface(KMA.getOpenSansRegularTypeface());
            textViewNoConnection.setTypeface(KMA.getOpenSansRegularTypeface());

            for (int i = 0; i < 5; i++) {
                textViewResults[i].setTypeface(KMA.getOpenSansRegularTypeface());
            }
        }

        // 50dp floor and 90dp cap used by hideResults, converted to pixels for the current
        // density.
        minHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        maxCollapsedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());

        // Pre-Lollipop CardView draws its shadow inside its own padding, so that extra height must
        // be added to each height set by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Card shadow padding: 1.5 x elevation plus (1 - cos 45) of the 2dp corner radius.
            preLollipopTopBottomPadding = (int) (getMaxCardElevation() * 1.5 + 0.2928932188134525 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        }

        // Gaining focus shows the back icon and the tag delete buttons, then re-filters cached
        // results, starts a lookup or collapses. Losing focus reverses this and collapses to at
        // most 90dp.
        editTextIngredientInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    imageViewAutocompleteIcon.setImageResource(R.drawable.ic_action_back);

                    // Stops before the last child, which is not an IngredientTag and would fail
                    // the cast.
                    for (int i = 0; i < flowLayoutIngredientInput.getChildCount() - 1; i++) {
                        IngredientTag genericProductView = (IngredientTag) flowLayoutIngredientInput.getChildAt(i);
                        genericProductView.setDeleteButtonVisible(true, true);
                    }

                    // Cached results are re-filtered because the selection may have changed while
                    // the input was unfocused. Without a cache, a lookup is run for the current
                    // text.
                    if (editTextIngredientInput.getText().toString().length() > 0) {
                        if (results != null) {
                            updateResults();
                        } else {
                            afterTextChanged(editTextIngredientInput.getText());
                        }
                    } else {
                        // Integer.MAX_VALUE means the card shrinks to fit the tags with no cap.
                        hideResults(Integer.MAX_VALUE, null, true);
                    }

                    // On gaining focus the outside listener is told at once. On losing focus it is
                    // told from the hideResults runnable, when calculatedHeight already holds the
                    // collapsed target.
                    if (onFocusChangeListener != null) {
                        onFocusChangeListener.onFocusChange(AtHomeAutocomplete.this, true);
                    }
                } else {
                    for (int i = 0; i < flowLayoutIngredientInput.getChildCount() - 1; i++) {
                        IngredientTag genericProductView = (IngredientTag) flowLayoutIngredientInput.getChildAt(i);
                        genericProductView.setDeleteButtonVisible(false, true);
                    }

                    imageViewAutocompleteIcon.setImageResource(R.drawable.athome_autocomplete_icon);
                    // The input frame only shows while focused; focusInput makes it visible again.
                    frameLayoutIngredientInput.setVisibility(View.GONE);

                    if (selectedGenericProducts.size() == 0) {
                        textViewAutocompletePlaceholder.setVisibility(View.VISIBLE);
                    }

                    hideResults(maxCollapsedHeight, new Runnable() {
                        @Override
                        public void run() {
                            if (onFocusChangeListener != null) {
                                onFocusChangeListener.onFocusChange(AtHomeAutocomplete.this, false);
                            }
                        }
                    }, true);
                }
            }

        });

        // Tapping anywhere on the card focuses the input. Focus is requested in a posted runnable
        // on a later pass of the UI loop, not inside the click handler itself.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                post(new Runnable() {
                    public void run() {
                        focusInput();
                    }
                });
            }
        });

        imageViewAutocompleteIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // While focused the icon shows a back arrow and drops focus; otherwise it focuses
                // the input the same way a card tap does.
                if (editTextIngredientInput.hasFocus()) {
                    clearFocus();
                } else {
                    imageViewAutocompleteIcon.post(new Runnable() {
                        public void run() {
                            focusInput();
                        }
                    });
                }
            }

        });

        // Clear the focus if the keyboard closes.
        editTextIngredientInput.setOnKeyboardCloseListener(new AtHomeEditText.OnKeyboardCloseListener() {

            @Override
            public void onKeyboardClose() {
                editTextIngredientInput.clearFocus();
            }

        });

        // Shared by the five rows: appends the row's product, then empties the input. setText("")
        // runs afterTextChanged right away, which cancels any lookup and resets results to an
        // empty list.
        View.OnClickListener resultOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // -1 appends the product to the end of the list and places its tag just before the
                // FlowLayout's last child.
                addGenericProductToList((GenericProduct) v.getTag(), -1);

                // Clear current input.
                editTextIngredientInput.setText("");
                if (onGenericProductListChangeListener != null) {
                    onGenericProductListChangeListener.onCurrentInputChanged("");
                }
                textViewIngredientInputHint.setText("");
                hideResults(Integer.MAX_VALUE, null, true);
            }

        };

        for (int i = 0; i < 5; i++) {
            textViewResults[i].setOnClickListener(resultOnClickListener);
        }

        // Handles the keyboard's Done key.
        editTextIngredientInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event is accepted as well as key-up, since the Done action can arrive
                // without a key event. This keeps one Done from being handled on both down and up.
                if (actionId == EditorInfo.IME_ACTION_DONE && (event == null || event.getAction() == KeyEvent.ACTION_UP)) {
                    // Done on empty input closes the keyboard. With rows visible it picks the top
                    // suggestion. Otherwise it is consumed and does nothing.
                    if (editTextIngredientInput.getText().length() == 0) {
                        clearFocus();
                    } else if (shownResults > 0) {
                        addGenericProductToList((GenericProduct) textViewResults[0].getTag(), -1);

                        // Clear current input.
                        editTextIngredientInput.setText("");
                        if (onGenericProductListChangeListener != null) {
                            onGenericProductListChangeListener.onCurrentInputChanged("");
                        }
                        textViewIngredientInputHint.setText("");
                        hideResults(Integer.MAX_VALUE, null, true);
                    }

                    // Returning true for every Done stops the default editor action from running.
                    return true;
                }

                return false;
            }

        });

        // Retry for the error and no-connection rows: runs afterTextChanged again with the
        // unchanged text, so a fresh lookup starts.
        View.OnClickListener retryOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                afterTextChanged(editTextIngredientInput.getText());
            }

        };

        textViewError.setOnClickListener(retryOnClickListener);
        textViewNoConnection.setOnClickListener(retryOnClickListener);

        // Registered last, after every view and listener it relies on is set up.
        editTextIngredientInput.addTextChangedListener(this);
        editTextIngredientInput.setOnKeyListener(this);
    }

    /**
     * Set focus to the EditText and display the keyboard.
     */
    private void focusInput() {
        // Made visible before requestFocus, since a view that is GONE cannot take focus.
        frameLayoutIngredientInput.setVisibility(View.VISIBLE);

        // Hide the placeholder text.
        if (editTextIngredientInput.getText().length() > 0) {
            textViewAutocompletePlaceholder.setVisibility(View.GONE);
        }

        // Set focus.
        if (editTextIngredientInput.requestFocus()) {
            // Set selection to the end of the field.
            editTextIngredientInput.setSelection(editTextIngredientInput.getText().length());

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the soft keyboard without forcing it.
            imm.showSoftInput(editTextIngredientInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Add tag to the layout.
     */
    private void addGenericProductToList(GenericProduct genericProduct, int index) {
        // Inserts the product into the list and its tag into the FlowLayout, then notifies the
        // listener after the re-layout. A non-negative index is used for both, which relies on
        // list order matching tag order. For example, undo of the second tag passes index 1.
        if (snackbar != null) {
            snackbar.dismiss();
        }

        // Add current selected ingredient to the array, at its tag's index.
        selectedGenericProducts.add((index > -1) ? index : selectedGenericProducts.size(), genericProduct);

        // Hide the placeholder.
        textViewAutocompletePlaceholder.setVisibility(View.GONE);

        // Add it to the layout.
        IngredientTag ingredientTagView = createGenericProductView(genericProduct);

        // With -1 the tag goes before the last child: with 3 tags plus the final child,
        // getChildCount() - 1 = 3 puts the new tag fourth.
        flowLayoutIngredientInput.addView(ingredientTagView, (index > -1) ? index : flowLayoutIngredientInput.getChildCount() - 1);

        // The listener is told only after the card has taken its new height.
        reflowLayout(new Runnable() {
            @Override
            public void run() {
                if (onGenericProductListChangeListener != null) {
                    onGenericProductListChangeListener.onGenericProductListChanged();
                }
            }
        });
    }

    /**
     * Builds a 30dp-high tag with 6dp top and right margins, showing the capitalized singular
     * name. Its delete button is visible when the input has focus. The product is stored as the
     * view's tag for the delete key path.
     */
    private IngredientTag createGenericProductView(final GenericProduct genericProduct) {
        final IngredientTag ingredientTagView = new IngredientTag(flowLayoutIngredientInput.getContext(), KMAUtil.capitalize(genericProduct.singular), editTextIngredientInput.hasFocus());

        FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics())
        );

        layoutParams.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 0);

        ingredientTagView.setLayoutParams(layoutParams);
        ingredientTagView.setTag(genericProduct);

        // The rightmost 35dp of a tag counts as its delete button.
        final int touchAreaWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());

        // Consumes every touch. An UP only counts after a DOWN on this same tag. While focused, an
        // UP in the right 35dp removes the tag; while unfocused, any tap focuses the input.
        ingredientTagView.setOnTouchListener(new View.OnTouchListener() {
            private boolean isPressedDown = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isPressedDown = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isPressedDown) {
                        if (editTextIngredientInput.isFocused()) {
                            // Example: a tag 120px wide at density 2 has a 70px delete area, so
                            // any UP with x above 50 removes it.
                            if (event.getX() > v.getMeasuredWidth() - touchAreaWidth) {
                                // The position is read before removeView so that undo can put the
                                // tag back in the same place.
                                final int index = ((FlowLayout) ingredientTagView.getParent()).indexOfChild(ingredientTagView);

                                ((FlowLayout) ingredientTagView.getParent()).removeView(ingredientTagView);

                                // Remove ingredient from the array.
                                selectedGenericProducts.remove(genericProduct);

                                if (editTextIngredientInput.getText().length() == 0 && selectedGenericProducts.size() == 0) {
                                    textViewAutocompletePlaceholder.setVisibility(View.VISIBLE);
                                }

                                // The removed product becomes eligible as a suggestion again,
                                // once a lookup has given results.
                                if (results != null) {
                                    // The removed product passes filterResults again, so it can
                                    // return to the suggestion rows.
                                    updateResults();
                                }

                                reflowLayout(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (onGenericProductListChangeListener != null) {
                                            onGenericProductListChangeListener.onGenericProductListChanged();
                                        }
                                    }
                                });

                                // Dutch user-facing text: the notice names the removed ingredient,
                                // and the action undoes the removal.
                                snackbar = Snackbar.make(flowLayoutIngredientInput, String.format("Ingrediënt '%s' verwijderd", KMAUtil.capitalize(genericProduct.singular)), Snackbar.LENGTH_LONG);
                                snackbar.setAction("Ongedaan maken", new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Undo reinserts at the saved index, then re-filters so
                                        // the restored product leaves the suggestions again.
                                        addGenericProductToList(genericProduct, index);

                                        if (results != null) {
                                            updateResults();
                                        }
                                    }
                                });
                                // ARGB colour value with a fully opaque alpha byte.
                                snackbar.setActionTextColor(0xFFFF6700);
                                snackbar.show();
                            }
                        } else {
                            focusInput();
                        }

                        isPressedDown = false;
                    }
                }

                return true;
            }

        });

        return ingredientTagView;
    }

    /**
     * After the next layout pass, sets the card height without animation to the FlowLayout height
     * plus the result rows plus shadow padding, then runs the given callback. For example, 3 rows
     * at density 2 add (3*50+1)dp = 302px.
     */
    private void reflowLayout(final Runnable runnable) {
        flowLayoutIngredientInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Remove this listener when the flowLayout is reflowed.
                if (flowLayoutIngredientInput.getViewTreeObserver().isAlive()) {
                    flowLayoutIngredientInput.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                ViewGroup.LayoutParams layoutParams = getLayoutParams();

                int flowLayoutHeight = flowLayoutIngredientInput.getMeasuredHeight();
                int resultsHeight = (shownResults > 0) ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shownResults * 50 + 1, getResources().getDisplayMetrics()) : 0;

                layoutParams.height = flowLayoutHeight + resultsHeight + preLollipopTopBottomPadding;

                // Only the FlowLayout part is recorded here, without the result rows or padding.
                calculatedHeight = flowLayoutIngredientInput.getMeasuredHeight();

                requestLayout();

                if (runnable != null) {
                    runnable.run();
                }
            }

        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Called for every edit, including setText from this class. Cancels any running lookup, then
     * either resets the suggestion state for empty input or shows the loader and starts a lookup.
     * After that it updates the placeholder and reports the text.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        String query = editable.toString();

        if (getGenericProductsTask != null) {
            getGenericProductsTask.cancel(true);
        }

        if (query.length() == 0) {
            setLoaderVisible(false);

            // An empty list rather than null, so later updateResults calls from removal or undo
            // filter nothing instead of failing.
            results = filteredResults = new ArrayList<>();
            shownResults = 0;

            getGenericProductsTask = null;

            // Only collapses while focused; the focus-loss path does its own collapse with the
            // 90dp cap.
            if (editTextIngredientInput.hasFocus()) {
                hideResults(Integer.MAX_VALUE, null, true);
            }

            textViewIngredientInputHint.setText("");
        } else {
            setLoaderVisible(true);

            // The context is cast to Activity, so this view must be hosted directly in an Activity
            // context.
            getGenericProductsTask = new GetGenericProductsTask((Activity) getContext(), this);
            getGenericProductsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
        }

        // The placeholder shows only when both the input and the selection are empty.
        if (query.length() <= 0 && selectedGenericProducts.size() <= 0) {
            textViewAutocompletePlaceholder.setVisibility(View.VISIBLE);
        } else {
            textViewAutocompletePlaceholder.setVisibility(View.GONE);
        }

        if (onGenericProductListChangeListener != null) {
            onGenericProductListChangeListener.onCurrentInputChanged(query);
        }
    }

    /**
     * Replaces the rows with the error message, which retries on tap. The height is one 50dp row
     * plus the 1dp separator, added to the tags and padding.
     */
    @Override
    public void onError() {
        setLoaderVisible(false);

        viewSeparator.setVisibility(View.VISIBLE);
        textViewNoResults.setVisibility(View.GONE);
        textViewError.setVisibility(View.VISIBLE);
        textViewNoConnection.setVisibility(View.GONE);

        for (int i = 0; i < 5; i++) {
            textViewResults[i].setVisibility(View.GONE);
        }

        animateViewHeight(AtHomeAutocomplete.this, flowLayoutIngredientInput.getMeasuredHeight() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51, getResources().getDisplayMetrics()) + preLollipopTopBottomPadding);
    }

    /**
     * Same layout as onError, but shows the no-connection message, which also retries on tap.
     */
    @Override
    public void onNotConnected() {
        setLoaderVisible(false);

        viewSeparator.setVisibility(View.VISIBLE);
        textViewNoResults.setVisibility(View.GONE);
        textViewError.setVisibility(View.GONE);
        textViewNoConnection.setVisibility(View.VISIBLE);

        for (int i = 0; i < 5; i++) {
            textViewResults[i].setVisibility(View.GONE);
        }

        animateViewHeight(AtHomeAutocomplete.this, flowLayoutIngredientInput.getMeasuredHeight() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51, getResources().getDisplayMetrics()) + preLollipopTopBottomPadding);
    }

    @Override
    public void onResults(ArrayList<GenericProduct> genericProducts) {
        setLoaderVisible(false);

        results = genericProducts;

        if (editTextIngredientInput.hasFocus()) {
            updateResults();
        }
    }

    /**
     * Drops any product already selected, comparing with GenericProduct.equals through contains;
     * results must not be null here.
     */
    private void filterResults() {
        filteredResults = new ArrayList<>();

        for (int i = 0; i < results.size(); i++) {
            if (!selectedGenericProducts.contains(results.get(i))) {
                filteredResults.add(results.get(i));
            }
        }
    }

    /**
     * Shows up to five filtered suggestions, a completion hint and the new height. For example, 8
     * results with 2 already selected leave 6, and 5 are shown.
     */
    private void updateResults() {
        filterResults();

        shownResults = Math.min(5, filteredResults.size());

        textViewError.setVisibility(View.GONE);
        textViewNoConnection.setVisibility(View.GONE);

        viewSeparator.setVisibility(View.VISIBLE);

        if (shownResults == 0) {
            // With empty input and nothing to show, the rows keep their current state and only the
            // separator is set visible.
            if (editTextIngredientInput.getText().toString().length() > 0) {
                textViewIngredientInputHint.setText("");
                textViewNoResults.setVisibility(View.VISIBLE);

                for (TextView view : textViewResults) {
                    view.setVisibility(View.GONE);
                }

                animateViewHeight(AtHomeAutocomplete.this, flowLayoutIngredientInput.getMeasuredHeight() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51, getResources().getDisplayMetrics()) + preLollipopTopBottomPadding);
            }
        } else {
            String query = editTextIngredientInput.getText().toString();

            // Set hint.
            if (filteredResults.get(0).singular.length() >= query.length()
                    && filteredResults.get(0).singular.substring(0, query.length()).equalsIgnoreCase(query)) {
                textViewIngredientInputHint.setText(query + filteredResults.get(0).singular.substring(query.length()));
            } else {
                textViewIngredientInputHint.setText("");
            }

            textViewNoResults.setVisibility(View.GONE);

            for (int i = 0; i < shownResults; i++) {
                SpannableString result = new SpannableString(KMAUtil.capitalize(filteredResults.get(i).singular));
                // The match is found case-insensitively in the lowercased singular, and that
                // position is used to bold the query inside the capitalized display text.
                int index = filteredResults.get(i).singular.toLowerCase().indexOf(query.toLowerCase());

                if (index != -1) {
                    result.setSpan(new CustomTypefaceSpan("OpenSans-Semibold", KMA.getOpenSansSemiboldTypeface()), index, index + query.length(), 0);
                }

                textViewResults[i].setVisibility(View.VISIBLE);
                textViewResults[i].setText(result);
                textViewResults[i].setTag(filteredResults.get(i));
            }

            for (int i = shownResults; i < 5; i++) {
                textViewResults[i].setVisibility(View.GONE);
            }

            // Example: 5 rows need (5*50+1) = 251dp below the tags.
            animateViewHeight(AtHomeAutocomplete.this, flowLayoutIngredientInput.getMeasuredHeight() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shownResults * 50 + 1, getResources().getDisplayMetrics()) + preLollipopTopBottomPadding);
        }
    }

    /**
     * Hides every result and message row. After the next layout pass it sets the card to the
     * FlowLayout height, clamped between minHeight and maxHeight, plus padding, either animated or
     * at once, and then runs the callback. For example, 200px of tags with a 180px cap gives
     * 180px.
     */
    private void hideResults(final int maxHeight, final Runnable runnable, final boolean animated) {
        viewSeparator.setVisibility(View.GONE);
        textViewNoResults.setVisibility(View.GONE);
        textViewError.setVisibility(View.GONE);
        textViewNoConnection.setVisibility(View.GONE);

        for (int i = 0; i < 5; i++) {
            textViewResults[i].setVisibility(View.GONE);
        }

        flowLayoutIngredientInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (flowLayoutIngredientInput.getViewTreeObserver().isAlive()) {
                    // Removed first so the layout pass caused by the height change does not run
                    // this again.
                    flowLayoutIngredientInput.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                int flowLayoutHeight = Math.min(maxHeight, Math.max(minHeight, flowLayoutIngredientInput.getMeasuredHeight()));

                if (animated) {
                    animateViewHeight(AtHomeAutocomplete.this, flowLayoutHeight + preLollipopTopBottomPadding);
                } else {
                    getLayoutParams().height = flowLayoutHeight + preLollipopTopBottomPadding;

                    requestLayout();

                    calculatedHeight = flowLayoutHeight;
                }

                if (runnable != null) {
                    runnable.run();
                }
            }

        });
    }

    /**
     * Animates the view's layout height from its measured height to the target over 300 ms,
     * setting it on each frame. calculatedHeight takes the target at once, before the animation
     * ends.
     */
    private void animateViewHeight(final View view, int height) {
        ValueAnimator va = ValueAnimator.ofInt(view.getMeasuredHeight(), height);

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });

        va.setDuration(300);
        va.start();

        calculatedHeight = height;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts only on a delete press with empty input and at least one tag, meaning more than the
        // single non-tag child.
        if (editTextIngredientInput.getText().length() == 0 && keyCode == KeyEvent.KEYCODE_DEL && (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE) && flowLayoutIngredientInput.getChildCount() > 1) {
            // Index count - 2 is the last tag, since the final child is not a tag.
            final IngredientTag lastChild = (IngredientTag) flowLayoutIngredientInput.getChildAt(flowLayoutIngredientInput.getChildCount() - 2);

            final int index = ((FlowLayout) lastChild.getParent()).indexOfChild(lastChild);
            final GenericProduct genericProduct = (GenericProduct) lastChild.getTag();

            // Remove ingredient from the array.
            selectedGenericProducts.remove(genericProduct);

            flowLayoutIngredientInput.removeView(lastChild);

            reflowLayout(new Runnable() {
                @Override
                public void run() {
                    if (onGenericProductListChangeListener != null) {
                        onGenericProductListChangeListener.onGenericProductListChanged();
                    }
                }
            });

            if (editTextIngredientInput.getText().length() == 0 && selectedGenericProducts.size() == 0) {
                textViewAutocompletePlaceholder.setVisibility(View.VISIBLE);
            }

            snackbar = Snackbar.make(flowLayoutIngredientInput, String.format("Ingrediënt '%s' verwijderd", KMAUtil.capitalize(genericProduct.singular)), Snackbar.LENGTH_LONG);
            snackbar.setAction("Ongedaan maken", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addGenericProductToList(genericProduct, index);
                }
            });
            snackbar.setActionTextColor(0xFFFF6700);
            snackbar.show();
        }

        // Always returns false, so the key still reaches the EditText's own handling.
        return false;
    }

    /**
     * Clears focus on the inner EditText rather than calling super, which fires its focus-loss
     * handling, and then hides the keyboard.
     */
    @Override
    public void clearFocus() {
        editTextIngredientInput.clearFocus();

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextIngredientInput.getWindowToken(), 0);
    }

    public void setOnRestoreInstanceListener(OnRestoreInstanceListener onRestoreInstanceListener) {
        this.onRestoreInstanceListener = onRestoreInstanceListener;
    }

    public void setOnGenericProductListChangeListener(OnGenericProductListChangeListener onGenericProductListChangeListener) {
        this.onGenericProductListChangeListener = onGenericProductListChangeListener;
    }

    /**
     * Stored instead of registered on the card, so the listener fires on the inner EditText's
     * focus changes and receives this card as the view.
     */
    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
        onFocusChangeListener = l;
    }

    /**
     * Returns an array in tag order; later changes to the list do not change it.
     */
    public GenericProduct[] getSelectedGenericProducts() {
        return selectedGenericProducts.toArray(new GenericProduct[selectedGenericProducts.size()]);
    }

    public int getCalculatedHeight() {
        return calculatedHeight;
    }

    public int getMaxCollapsedHeight() {
        return maxCollapsedHeight;
    }

    /**
     * Fades the progress bar from its current alpha, over a time in proportion to the distance
     * left. For example, 0.4 to 1 takes 180 ms. A running fade is cancelled first.
     */
    private void setLoaderVisible(boolean isVisible) {
        float start = progressBar.getAlpha();
        float end = (isVisible) ? 1f : 0f;

        if (loaderAlphaAnimator != null) {
            loaderAlphaAnimator.cancel();
        }

        loaderAlphaAnimator = ObjectAnimator.ofFloat(progressBar, "alpha", start, end);
        loaderAlphaAnimator.setDuration((int) (Math.abs(start - end) * 300));
        loaderAlphaAnimator.start();
    }

    /**
     * Restores a saved selection, input text and focus. Tags are added without removing any, so
     * the FlowLayout should hold no tags yet.
     */
    public void setGenericProducts(GenericProduct[] genericProducts, String currentInput, boolean hasFocus) {
        // Replaced before setText, so that the placeholder check in afterTextChanged sees the
        // restored selection.
        selectedGenericProducts = new ArrayList<>(Arrays.asList(genericProducts));

        if (currentInput != null) {
            // setText runs afterTextChanged, which starts a lookup when the restored text is not
            // empty.
            editTextIngredientInput.setText(currentInput);
        }

        // Focus is requested before the tags are created so that, when it is granted, they show
        // their delete buttons.
        if (hasFocus) {
            // Show the layout.
            frameLayoutIngredientInput.setVisibility(View.VISIBLE);

            // Fill the input with focus, so the keyboard stays open (if formerly opened).
            editTextIngredientInput.requestFocus();
        }

        for (GenericProduct ingredient : selectedGenericProducts) {
            IngredientTag genericProductView = createGenericProductView(ingredient);

            flowLayoutIngredientInput.addView(genericProductView, flowLayoutIngredientInput.getChildCount() - 1);
        }

        // Sets the height at once rather than animated, capped at 90dp, then tells the listener
        // the restore is done.
        hideResults(maxCollapsedHeight, new Runnable() {
            @Override
            public void run() {
                if (onRestoreInstanceListener != null) {
                    onRestoreInstanceListener.onInstanceRestored();
                }
            }
        }, false);
    }

    /**
     * Reports the inner EditText's focus, matching the overridden clearFocus and the focus
     * listener routing.
     */
    @Override
    public boolean hasFocus() {
        return editTextIngredientInput.hasFocus();
    }

}
