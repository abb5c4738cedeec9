/*
 * Lists the user's favourite recipes from FavoritesManager, narrowed by a search term that matches
 * the recipe nickname or any ingredient name without regard to case. When there are no favourites
 * or no matches, a single placeholder row is shown instead of recipes. Recipe rows grey out the
 * matched part of the name, list matching ingredients, and summarise how many ingredient offers
 * are valid today next to a retailer icon. setFilter and refresh both rebuild filteredRecipes from
 * recipes; setFilter notifies the view itself, while after refresh the caller has to do so.
 */
package com.tordevo.kookmetaanbiedingen.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.adapters.holders.FavoritesNoFavoritesHolder;
import com.tordevo.kookmetaanbiedingen.adapters.holders.FavoritesNoMatchesHolder;
import com.tordevo.kookmetaanbiedingen.adapters.holders.FavoritesRecipeHolder;
import com.tordevo.kookmetaanbiedingen.datamodel.Ingredient;
import com.tordevo.kookmetaanbiedingen.datamodel.Recipe;
import com.tordevo.kookmetaanbiedingen.helper.FavoritesManager;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;
import com.tordevo.kookmetaanbiedingen.helper.ResizedPicassoTarget;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class FavoritesRecipeAdapter extends RecyclerView.Adapter {

    private static final int VIEWTYPE_NOFAVORITES = 0;
    private static final int VIEWTYPE_NOMATCHES = 1;
    private static final int VIEWTYPE_RECIPE = 2;

    private final Activity activity;
    private ArrayList<Recipe> recipes;
    /**
     * Holds the very same list as recipes while no filter is set, and a new list of the matching
     * recipes otherwise.
     */
    private ArrayList<Recipe> filteredRecipes;
    private OnRecipeClickListener onRecipeClickListener;
    private String filter = null;
    /**
     * Stays null until setFilter is first called, which means no filtering.
     */
    private String filterLowercase = null;

    /**
     * Loads the favourites once here; later changes appear only after refresh.
     */
    public FavoritesRecipeAdapter(Activity activity) {
        this.activity = activity;
        this.recipes = FavoritesManager.getFavoriteRecipes(activity);
        filterRecipes();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == VIEWTYPE_RECIPE) {
            View favoritesRecipeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorites_recipe, parent, false);
            viewHolder = new FavoritesRecipeHolder(favoritesRecipeView);
        } else if (viewType == VIEWTYPE_NOFAVORITES) {
            View favoritesRecipeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorites_nofavorites, parent, false);
            viewHolder = new FavoritesNoFavoritesHolder(favoritesRecipeView);
        } else if (viewType == VIEWTYPE_NOMATCHES) {
            View favoritesRecipeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorites_nomatches, parent, false);
            viewHolder = new FavoritesNoMatchesHolder(favoritesRecipeView);
        }

        return viewHolder;
    }

    public void setOnRecipeClickListener(OnRecipeClickListener onRecipeClickListener) {
        this.onRecipeClickListener = onRecipeClickListener;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);

        if (itemViewType == VIEWTYPE_RECIPE) {

            final FavoritesRecipeHolder recipeHolder = (FavoritesRecipeHolder)holder;
            // Recipe rows exist only when filteredRecipes is non-empty, so the position indexes it
            // directly.
            final Recipe recipe = filteredRecipes.get(position);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                recipeHolder.imageView.setTransitionName("favoriteRecipeImage"+recipe.id);

            // The listener is read at click time, so one set after binding still receives clicks.
            recipeHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onRecipeClickListener != null)
                        onRecipeClickListener.onReicpeClicked(recipe, v);
                }
            });

            // Without an image URL, an address is built from the image id with its dashes removed
            // and the image's edited date in ISO format.
            if (recipe.image.url != null)
                Picasso.with(activity).load(recipe.image.url).fit().centerCrop().into(recipeHolder.imageView);
            else {
                String imageUrl = "http://images.example/images/generated/kma/670px/" + KMAUtil.removeGuidDashes(recipe.image.id) + "_" + KMAUtil.isoDateFormat.format(recipe.image.edited) + ".jpg";
                Picasso.with(activity).load(imageUrl).fit().centerCrop().into(recipeHolder.imageView);
            }

            SpannableString recipeName = recipe.getNicknameWithLabels(recipeHolder.textViewName.getTextSize());

            // Hidden by default, because a recycled holder may still show the matches of a recipe
            // bound earlier.
            recipeHolder.textViewMatches.setVisibility(View.GONE);

            if (filterLowercase != null)
            {
                // Only the first occurrence of the term in the nickname is greyed.
                int matchIndexText = recipe.nickname.toLowerCase().indexOf(filterLowercase);
                if (matchIndexText != -1)
                    recipeName.setSpan(new ForegroundColorSpan(Color.GRAY), matchIndexText, matchIndexText + filterLowercase.length(), 0);

                // Ingredient matches are listed only for terms of two or more characters.
                if (filterLowercase.length() > 1)
                {
                    ArrayList<Spannable> matches = new ArrayList<>();

                    for (Ingredient ingredient : recipe.ingredients)
                    {
                        // The index is found in the lowercase name and applied to the uppercase
                        // copy, which has the same length here.
                        int matchingIndex = ingredient.name.toLowerCase().indexOf(filterLowercase);
                        if (matchingIndex != -1) {
                            SpannableString str = new SpannableString(ingredient.name.toUpperCase());
                            str.setSpan(new ForegroundColorSpan(0xff6c6960), matchingIndex, matchingIndex + filterLowercase.length(), 0);
                            matches.add(str);
                        }
                    }

                    if (matches.size() > 0) {
                        // Items are joined with commas, " EN " before the last: [A, B, C] gives
                        // "A, B EN C", [A, B] gives "A EN B", and a single match gives "A".
                        SpannableStringBuilder matchesBuilder = new SpannableStringBuilder();
                        for (int i = 0; i < matches.size() - 2; i++)
                        {
                            matchesBuilder.append(matches.get(i));
                            matchesBuilder.append(", ");
                        }
                        if (matches.size() > 1) {
                            matchesBuilder.append(matches.get(matches.size() - 2));
                            matchesBuilder.append(" EN ");
                        }
                        matchesBuilder.append(matches.get(matches.size() - 1));

                        recipeHolder.textViewMatches.setText(matchesBuilder);
                        recipeHolder.textViewMatches.setVisibility(View.VISIBLE);
                    }
                }
            }

            recipeHolder.textViewName.setText(recipeName);

            int validOfferCount = 0;
            // Today at midnight; an offer counts when its start is on or before today and its end
            // on or after today, measured in whole days.
            DateTime today = DateTime.now().withMillisOfDay(0);
            for (Ingredient ingredient : recipe.ingredients)
            {
                if (ingredient.offer != null) {
                    int daysOfferStartsTillToday = Days.daysBetween(new DateTime(ingredient.offer.start), today).getDays();
                    int daysOfferEndsTillToday = Days.daysBetween(today, new DateTime(ingredient.offer.end)).getDays();
                    if (daysOfferStartsTillToday >= 0 && daysOfferEndsTillToday >= 0) {
                        validOfferCount++;
                    }
                }
            }

            if (validOfferCount == 0)
                recipeHolder.textViewOffers.setVisibility(View.GONE);
            else {
                recipeHolder.textViewOffers.setVisibility(View.VISIBLE);

                // The extra day makes an offer that ends today show one day left; one ending
                // tomorrow shows "2 dagen", and only a count of 1 uses the singular "dag".
                int daysTillExpiration = Days.daysBetween(today, new DateTime(recipe.offerValidity)).getDays() + 1;
                recipeHolder.textViewOffers.setText(String.format(Locale.US, "%d aanbiedingen, nog %d dag%s geldig", validOfferCount, daysTillExpiration, daysTillExpiration == 1 ? "" : "en"));

                // The target is kept on the holder because Picasso holds targets only weakly, so a
                // local target could be collected before the icon arrives.
                recipeHolder.retailerImagePicassoTarget = new ResizedPicassoTarget(activity.getResources(), recipeHolder.textViewOffers, 20, ResizedPicassoTarget.CompoundLocation.LEFT);

                // The icon is loaded at 20dp converted to pixels, square.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
                int height = width;
                Picasso.with(activity).load(recipe.offerLocationV2.image).resize(width, height).centerInside().into(recipeHolder.retailerImagePicassoTarget);

                // 5dp is converted to pixels and rounded by adding 0.5 before the cast.
                int drawablePadding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics()) + 0.5f);
                recipeHolder.textViewOffers.setCompoundDrawablePadding(drawablePadding);
            }

        } else if (itemViewType == VIEWTYPE_NOMATCHES) {

            FavoritesNoMatchesHolder noMatchesHolder = (FavoritesNoMatchesHolder)holder;
            // The message shows the term as the user typed it, not the lowercase form.
            noMatchesHolder.textViewNoMatchesText.setText(String.format("Er zijn geen recepten gevonden voor de zoekterm '%s'", filter));
        }
    }
    @Override
    public int getItemCount() {
        // At least one row is always reported, so a placeholder shows when the list is empty.
        return Math.max(filteredRecipes.size(), 1);
    }
    @Override
    public int getItemViewType(int position) {
        // The type does not depend on position: no favourites comes first, then no matches, and
        // otherwise every row is a recipe.
        return recipes.size() == 0 ? VIEWTYPE_NOFAVORITES : filteredRecipes.size() == 0 ? VIEWTYPE_NOMATCHES : VIEWTYPE_RECIPE;
    }

    public void setFilter(String filter) {
        // The new term is compared with the stored lowercase one, so repeating "kip" does nothing,
        // while "Kip" after "kip" filters again with the same result. The term must not be null.
        if (!filter.equals(filterLowercase)) {
            this.filter = filter;
            this.filterLowercase = filter.toLowerCase();
            filterRecipes();

            notifyDataSetChanged();
        }
    }
    /**
     * A recipe is kept if its nickname or any ingredient name contains the term; the break stops
     * it being added once per matching ingredient. An empty term matches every recipe.
     */
    private void filterRecipes() {
        if (filterLowercase == null)
            filteredRecipes = recipes;
        else {
            filteredRecipes = new ArrayList<>();
            for (Recipe recipe : recipes) {
                if (recipe.nickname.toLowerCase().contains(filterLowercase))
                    filteredRecipes.add(recipe);
                else {
                    for (Ingredient ingredient : recipe.ingredients)
                        if (ingredient.name.toLowerCase().contains(filterLowercase)) {
                            filteredRecipes.add(recipe);
                            break;
                        }
                }
            }

        }
    }
    public interface OnRecipeClickListener {
        public void onReicpeClicked(Recipe recipe, View view);
    }

    /**
     * Reloads the favourites and reapplies the current filter.
     */
    public void refresh() {
        this.recipes = FavoritesManager.getFavoriteRecipes(activity);
        filterRecipes();
    }
}
