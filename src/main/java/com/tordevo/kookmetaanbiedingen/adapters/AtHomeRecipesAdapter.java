/*
 * Shows recipes fetched for a set of generic products in a RecyclerView, inserting a heading row
 * wherever the list of matched products changes and a trailing lazy-loading row while the server
 * reports more pages. loadRecipesWithGenericProducts starts a background task, and its callbacks
 * onResults, onError and onNotConnected update the list and report a status to the listener.
 * Binding the lazy-loading row requests the next page, and onResults either replaces the list or
 * appends to it, depending on the status set when the request began. The listener must be set
 * before any load, because the load method calls it without a null check. The list, products, page
 * and hasMore flag are saved to a Bundle as JSON and read back in the constructor.
 */
package com.tordevo.kookmetaanbiedingen.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.adapters.holders.AtHomeHeadingHolder;
import com.tordevo.kookmetaanbiedingen.adapters.holders.AtHomeLoadingHolder;
import com.tordevo.kookmetaanbiedingen.adapters.holders.AtHomeRecipeHolder;
import com.tordevo.kookmetaanbiedingen.dataconnection.GetRecipesWithGenericProductsTask;
import com.tordevo.kookmetaanbiedingen.datamodel.GenericProduct;
import com.tordevo.kookmetaanbiedingen.datamodel.GetRecipesWithGenericProductsResponse;
import com.tordevo.kookmetaanbiedingen.datamodel.RecipeStub;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AtHomeRecipesAdapter extends RecyclerView.Adapter implements GetRecipesWithGenericProductsTask.GetRecipesWithGenericProductsCallback {
    /**
     * Records which kind of request is in flight, so onResults knows whether to replace the list
     * (LOADING, page 1) or append to it (LOADING_MORE).
     */
    enum InternalStatus {
        EMPTY, LOADING, LOADING_MORE
    }

    private final static int VIEWTYPE_RECIPE = 0;
    private final static int VIEWTYPE_HEADING = 1;
    private final static int VIEWTYPE_LAZYLOADING = 2;

    private final Context context;
    // Recipes interleaved with a heading item for each new set of matches
    private ArrayList<AtHomeItem> items;
    /**
     * currentPage is the last page whose results were applied; loadedPage is the page of the
     * request in flight, copied into currentPage only when its results arrive.
     */
    private int currentPage = 1;
    private int loadedPage = 1;
    /**
     * When true, getItemCount adds one extra row at index items.size() for the lazy-loading
     * element.
     */
    private boolean hasMore;
    private GetRecipesWithGenericProductsTask getRecipesWithGenericProductsTask;
    private InternalStatus status = InternalStatus.EMPTY;
    private GenericProduct[] genericProducts;
    private OnStatusChangeListener onStatusChangeListener;

    public void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
        this.onStatusChangeListener = onStatusChangeListener;
    }

    /**
     * Restores the state written by onSaveInstanceState with the same Gson setup from RecipeStub;
     * loadedPage is not restored because the next request is always computed from currentPage.
     */
    public AtHomeRecipesAdapter(Context context, Bundle savedInstanceState) {
        this.context = context;

        if (savedInstanceState != null) {
            Gson gson = RecipeStub.getGsonBuilder().create();
            try {
                items = gson.fromJson(savedInstanceState.getString("items"), new TypeToken<ArrayList<AtHomeItem>>() {}.getType());
                genericProducts = gson.fromJson(savedInstanceState.getString("genericProducts"), GenericProduct[].class);
                currentPage = savedInstanceState.getInt("currentPage", 1);
                hasMore = savedInstanceState.getBoolean("hasMore");
            } catch (Exception e) {
                // Saved state could not be restored; the adapter starts without items
            }
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == VIEWTYPE_RECIPE) {
            View atHomeRecipeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.athome_recipe, parent, false);
            viewHolder = new AtHomeRecipeHolder(atHomeRecipeView);
        } else if (viewType == VIEWTYPE_LAZYLOADING) {
            View atHomeRecipeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.athome_lazyloading, parent, false);
            viewHolder = new AtHomeLoadingHolder(atHomeRecipeView);
        } else if (viewType == VIEWTYPE_HEADING) {
            View atHomeRecipeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.athome_heading, parent, false);
            viewHolder = new AtHomeHeadingHolder(atHomeRecipeView);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);

        if (itemViewType == VIEWTYPE_RECIPE) {
            // Create recipe card
            AtHomeRecipeHolder recipeHolder = (AtHomeRecipeHolder)holder;
            RecipeStub recipe = items.get(position).recipeStub;

            // Transition names include the recipe id, so each card and image get a distinct name
            // for shared-element transitions.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                recipeHolder.itemView.setTransitionName("atHomeCard"+recipe.id);
                recipeHolder.imageView.setTransitionName("atHomeRecipeImage"+recipe.id);
            }
            
            Picasso.with(context).load(recipe.image).fit().centerCrop().into(recipeHolder.imageView);
            recipeHolder.textViewName.setText(recipe.name);
            // The recipe's matched products are joined into a natural-language list and shown in
            // upper case.
            recipeHolder.textViewMatches.setText(KMAUtil.getNaturalLanguageConjunction(recipe.matches).toUpperCase());
        } else if (itemViewType == VIEWTYPE_HEADING) {
            // Create heading
            AtHomeHeadingHolder headingHolder = (AtHomeHeadingHolder)holder;
            // Heading rows carry only the matches array, set by the AtHomeItem(String[])
            // constructor.
            headingHolder.textView.setText(String.format("Recepten met %s", KMAUtil.getNaturalLanguageConjunction(items.get(position).matches)).toUpperCase());
        } else {
            // If we have a lazyloading-element, load in the next page
            if (getRecipesWithGenericProductsTask == null || getRecipesWithGenericProductsTask.getStatus() == AsyncTask.Status.FINISHED) {
                loadedPage = currentPage + 1;
                loadRecipesWithGenericProducts(genericProducts, loadedPage);
            }
        }
    }
    @Override
    public int getItemViewType(int position) {
        // The extra row exists only when hasMore is set; every other row is a heading if it has no
        // recipe stub, otherwise a recipe.
        return hasMore && position == items.size() ? VIEWTYPE_LAZYLOADING : items.get(position).recipeStub == null ? VIEWTYPE_HEADING : VIEWTYPE_RECIPE;
    }
    @Override
    public int getItemCount() {
        // Null items, for example after a failed restore, give an empty list.
        return items == null ? 0 : items.size() + (hasMore ? 1 : 0);
    }

    /**
     * Cancels and drops the pending task, so isLoading reports false and the next lazy-loading
     * bind may start a fresh request.
     */
    public void empty() {
        items = new ArrayList<>();
        hasMore = false;
        if (getRecipesWithGenericProductsTask != null) {
            getRecipesWithGenericProductsTask.cancel(true);
            getRecipesWithGenericProductsTask = null;
        }
        notifyDataSetChanged();
    }
    /**
     * Product ids are joined with commas, so ids 4 and 9 are sent as "4,9" together with the page
     * number; any earlier task is cancelled first so only the newest request is live.
     */
    public void loadRecipesWithGenericProducts(GenericProduct[] genericProducts, int page) {
        this.genericProducts = genericProducts;

        if (getRecipesWithGenericProductsTask != null)
            getRecipesWithGenericProductsTask.cancel(true);

        getRecipesWithGenericProductsTask = new GetRecipesWithGenericProductsTask((Activity)context, this);
        StringBuilder genericProductsString = new StringBuilder();
        for (int i = 0; i < genericProducts.length; i++) {
            if (i != 0)
                genericProductsString.append(",");
            genericProductsString.append(genericProducts[i].id);
        }
        getRecipesWithGenericProductsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, genericProductsString.toString(), String.valueOf(page));

        status = page == 1 ? InternalStatus.LOADING : InternalStatus.LOADING_MORE;

        onStatusChangeListener.onStatusChanged(page == 1 ? OnStatusChangeListener.Status.LOADING : OnStatusChangeListener.Status.LOADING_MORE);
    }
    @Override
    public void onError() {
        if (onStatusChangeListener != null)
            onStatusChangeListener.onStatusChanged(OnStatusChangeListener.Status.ERROR);
    }
    @Override
    public void onNotConnected() {
        if (onStatusChangeListener != null)
            onStatusChangeListener.onStatusChanged(OnStatusChangeListener.Status.NO_CONNECTION);
    }
    @Override
    public void onResults(GetRecipesWithGenericProductsResponse recipes) {
        // Page 1 starts a fresh list; a later page commits loadedPage and appends. If no load was
        // started (status EMPTY), the list is left unchanged.
        if (status == InternalStatus.LOADING) {
            currentPage = 1;
            items = new ArrayList<>();
            addRecipeStubsToList(new ArrayList<>(Arrays.asList(recipes.recipes)));
        } else if (status == InternalStatus.LOADING_MORE) {
            currentPage = loadedPage;
            addRecipeStubsToList(Arrays.asList(recipes.recipes));
        }

        if (onStatusChangeListener != null)
            onStatusChangeListener.onStatusChanged(items.size() > 0 ? OnStatusChangeListener.Status.RECIPES : OnStatusChangeListener.Status.NO_RECIPES);

        // hasMore is updated before the data-set notification, so the lazy-loading row appears or
        // disappears in the same redraw.
        hasMore  = recipes.hasMore;

        notifyDataSetChanged();
    }

    /**
     * A heading is added before a recipe whose matches differ from the previous recipe's, by
     * length or by any element in order. Matches [a,b], [a,b], [c] give: heading a,b; recipe;
     * recipe; heading c; recipe. Because it compares with the existing last item, a page that
     * continues the same group adds no new heading.
     */
    private void addRecipeStubsToList(List<RecipeStub> recipeStubs) {

        for (RecipeStub recipeStub : recipeStubs) {

            // The last item is always a recipe, since every heading is immediately followed by its
            // recipe, so recipeStub is not null here.
            boolean isOtherCategoryThanPrevious = items.size() == 0 || items.get(items.size()-1).recipeStub.matches.length != recipeStub.matches.length;
            if (!isOtherCategoryThanPrevious) {
                AtHomeItem previousItem = items.get(items.size() - 1);
                for (int i = 0; i < previousItem.recipeStub.matches.length; i++)
                    if (!previousItem.recipeStub.matches[i].equals(recipeStub.matches[i])) {
                        isOtherCategoryThanPrevious = true;
                        break;
                    }
            }

            if (isOtherCategoryThanPrevious)
                items.add(new AtHomeItem(recipeStub.matches));

            items.add(new AtHomeItem(recipeStub));
        }
    }

    /**
     * Returns null for a heading position and for the lazy-loading row.
     */
    public RecipeStub getRecipeAtPosition(int position) {
        return position < items.size() ? items.get(position).recipeStub : null;
    }

    public boolean isLoading() {
        // True while a task exists and is pending or running.
        return getRecipesWithGenericProductsTask != null && getRecipesWithGenericProductsTask.getStatus() != AsyncTask.Status.FINISHED;

    }

    /**
     * Items, hasMore, the products and the current page are saved, under the keys the constructor
     * reads, so the lazy-loading row of a restored list can request the next page.
     */
    public void onSaveInstanceState(Bundle outState) {
        Gson gson = RecipeStub.getGsonBuilder().create();
        outState.putString("items", gson.toJson(items));
        outState.putString("genericProducts", gson.toJson(genericProducts));
        outState.putInt("currentPage", currentPage);
        outState.putBoolean("hasMore", hasMore);
    }

    /**
     * Each item is either a recipe row (recipeStub set) or a heading row (matches set); the other
     * field stays null, which is how getItemViewType tells them apart.
     */
    private class AtHomeItem {
        public RecipeStub recipeStub;
        public String[] matches;

        AtHomeItem(RecipeStub recipeStub) {
            this.recipeStub = recipeStub;
        }
        AtHomeItem(String[] matches) {
            this.matches = matches;
        }
    }

    public interface OnStatusChangeListener {
        public void onStatusChanged(Status status);

        enum Status {
            RECIPES, NO_RECIPES, LOADING, LOADING_MORE, NO_CONNECTION, ERROR, EMPTY,
        }
    }
}
