package com.tordevo.kookmetaanbiedingen.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.MainActivity;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.adapters.holders.OverviewRecipeHolder;
import com.tordevo.kookmetaanbiedingen.dataconnection.GetOfferLocationsTask;
import com.tordevo.kookmetaanbiedingen.datamodel.Ingredient;
import com.tordevo.kookmetaanbiedingen.datamodel.Offer;
import com.tordevo.kookmetaanbiedingen.datamodel.OfferLocation;
import com.tordevo.kookmetaanbiedingen.datamodel.Recipe;
import com.tordevo.kookmetaanbiedingen.datamodel.serializers.DateSerializer;
import com.tordevo.kookmetaanbiedingen.helper.FavoritesManager;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;
import com.tordevo.kookmetaanbiedingen.ui.StickerView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class OverviewRecipeAdapter extends RecyclerView.Adapter {

    public interface OnStatusChangeListener {
        enum Status {
            RECIPES,
            NO_RECIPES,
            LOADING,
            NO_CONNECTION,
            ERROR
        }

        void onStatusChange(Status status);
    }

    public interface OnLocationsLoadedListener {
        void onLocationsLoaded();
    }

    public interface OnUnreadCountChangeListener {
        void onUnreadCountChanged(String offerLocationId, int unreadCount);
    }

    private static final String RECIPE_URL = "http://backend.example/backend/recipesWithOffers";
    private MainActivity activity;
    private String filter;
    private ArrayList<Recipe> recipes;
    private ArrayList<Recipe> filteredRecipes;
    private OnStatusChangeListener onStatusChangeListener;
    private OnUnreadCountChangeListener onUnreadCountChangeListener;
    private final int recipeWidth;
    private boolean isNotConnected = false;
    private boolean hasStartedLoading = false;
    private boolean isError = false;
    private boolean isLoading = true;
    private ArrayList<OnLocationsLoadedListener> onLocationsLoadedListeners = new ArrayList<>();
    private HashMap<String, Date> lastViewedPerSupermarket = new HashMap<>();

    public OverviewRecipeAdapter(MainActivity activity, String filter, Bundle savedInstanceState) {
        this.activity = activity;
        this.filter = filter;

        if (savedInstanceState != null) {
            Gson gson = Recipe.getGsonBuilder().create();
            try {
                this.recipes = gson.fromJson(savedInstanceState.getString("recipes"), new TypeToken<ArrayList<Recipe>>(){}.getType());
                filterRecipes();
            } catch (Exception ignored) {
            }
        }

        if (recipes != null) {
            isLoading = false;
            hasStartedLoading = true;
        }

        this.lastViewedPerSupermarket = getLastViewedGsonBuilder().create().fromJson(KMA.getSettings().getString(KMA.SETTING_LAST_VIEWED_PER_RETAILER, "{}"), new TypeToken<HashMap<String, Date>>(){}.getType());

        int columns = activity.getResources().getInteger(R.integer.overview_columns);
        int screenDp = activity.getResources().getConfiguration().screenWidthDp;
        recipeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenDp / columns - 30, activity.getResources().getDisplayMetrics());
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public Recipe getRecipeAtPosition(int position) {
        return filteredRecipes.get(position);
    }

    private void updateLastViewedDates() {
        if (filter != null)
            lastViewedPerSupermarket.put(filter, new Date());

        SharedPreferences.Editor editor = KMA.getSettings().edit();
        editor.putString(KMA.SETTING_LAST_VIEWED_PER_RETAILER, getLastViewedGsonBuilder().create().toJson(lastViewedPerSupermarket));
        editor.apply();
    }

    private GsonBuilder getLastViewedGsonBuilder() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        return gsonBuilder;
    }

    private void filterRecipes() {
        List<String> shownSupermarkets = new ArrayList<>();

        if (filter == null) {
            List<String> selectedSupermarkets = Arrays.asList(KMA.getSettings().getString(KMA.SETTING_SELECTED_RETAILERS, "").split(","));

            for (OfferLocation offerLocation : KMAUtil.getLocations())
                if (!selectedSupermarkets.contains(offerLocation.id))
                    shownSupermarkets.add(offerLocation.id);
        } else {
            shownSupermarkets.add(filter);
        }

        filteredRecipes = new ArrayList<>();
        for (Recipe recipe : recipes)
            if (shownSupermarkets.contains(recipe.offerLocation))
                filteredRecipes.add(recipe);
    }

    public void refresh(final Runnable onPostRefreshRunnable) {
        KMAUtil.initializeLocations(activity, new GetOfferLocationsTask.OnOfferLocationsLoadedListener() {
            @Override
            public void OnOfferLocationsLoaded(ArrayList<OfferLocation> offerLocations) {
                if (offerLocations == null) {
                    ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    isNotConnected = networkInfo == null || !networkInfo.isConnected();
                    isError = true;
                    isLoading = false;

                    notifyDataSetChanged();

                    if (onStatusChangeListener != null)
                        onStatusChangeListener.onStatusChange(isNotConnected ? OnStatusChangeListener.Status.NO_CONNECTION : OnStatusChangeListener.Status.ERROR);
                } else {
                    for (OnLocationsLoadedListener onLocationsLoadedListener : onLocationsLoadedListeners)
                        onLocationsLoadedListener.onLocationsLoaded();

                    if (onPostRefreshRunnable == null)
                        new GetRecipesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        new GetRecipesTask(onPostRefreshRunnable).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OverviewRecipeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.overview_recipe, parent, false));
    }

    public void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
        this.onStatusChangeListener = onStatusChangeListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OverviewRecipeHolder itemHolder = (OverviewRecipeHolder)holder;
        itemHolder.setPosition(position);

        Recipe recipe = filteredRecipes.get(position);
        Picasso.with(activity).load(recipe.image.url).fit().centerCrop().into(itemHolder.imageView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            itemHolder.itemView.setTransitionName("overviewCard" + recipe.id);
            itemHolder.imageView.setTransitionName("overviewRecipeImage" + recipe.id);
        }

        itemHolder.textViewNickname.setText(recipe.getNicknameWithLabels(itemHolder.textViewNickname.getTextSize()));
        itemHolder.textViewDiscount.setText(String.format(Locale.US, "€%.2f", recipe.getSavedAmount()));
        itemHolder.textViewDiscount.invalidate(); // force redraw

        Picasso.with(activity).load(recipe.user.avatar).fit().centerInside().into(itemHolder.imageViewAuthor);
        itemHolder.textViewAuthor.setText(String.format("%s - %s", recipe.user.name, recipe.user.websiteName));

        itemHolder.linearLayoutOfferContainer.removeAllViews();
        int offerCount = recipe.getOfferCount();

        // Narrower offer thumbnails when there are more than four offers
        int offerItemWidth = (int)(recipeWidth / (offerCount > 4 ? 4.6 : 4.0));
        int offerItemHeight = (int)(recipeWidth / 4.6);

        Offer firstOffer = null;
        int nonBasicsCount = 0;

        for (int i = 0; i < recipe.ingredients.size(); i++) {
            Ingredient ingredient = recipe.ingredients.get(i);
            if (ingredient.offer != null || ingredient.promotion != null) {
                if (firstOffer == null)
                    firstOffer = ingredient.offer;

                FrameLayout frameLayoutOffer = (FrameLayout) LayoutInflater.from(itemHolder.linearLayoutOfferContainer.getContext())
                        .inflate(R.layout.overview_recipe_offer, itemHolder.linearLayoutOfferContainer, false);
                frameLayoutOffer.getLayoutParams().width = offerItemWidth;
                frameLayoutOffer.getLayoutParams().height = offerItemHeight;
                String image = (ingredient.offer != null ? ingredient.offer.imageAbsolute : ingredient.promotion.imageAbsolute).replace(".jpg", "_hq.jpg");
                Picasso.with(activity).load(image).fit().centerInside().into((ImageView) frameLayoutOffer.findViewById(R.id.imageView));
                StickerView stickerView = (StickerView) frameLayoutOffer.findViewById(R.id.stickerView);
                stickerView.showOffer(ingredient);
                itemHolder.linearLayoutOfferContainer.addView(frameLayoutOffer);
            }

            if (ingredient.quantity != 0)
                nonBasicsCount += 1;
        }

        if (firstOffer != null) {
            DateTime today = DateTime.now().withMillisOfDay(0);
            DateTime offerStart = new DateTime(recipe.offerStart);

            int daysBetween = Days.daysBetween(today, offerStart).getDays();

            if (daysBetween == 1) {
                itemHolder.textViewMoreOffers.setText("Geldig vanaf morgen");
                itemHolder.textViewMoreOffers.setTextColor(0xFFFF6700);
            }
            else if (daysBetween > 1 && daysBetween < 4) {
                itemHolder.textViewMoreOffers.setText(String.format("Geldig vanaf %s", KMAUtil.days[offerStart.getDayOfWeek() % 7]));
                itemHolder.textViewMoreOffers.setTextColor(0xFFFF6700);
            } else {
                itemHolder.textViewMoreOffers.setText(String.format(Locale.US, "%d van %d ingrediënten in de aanbieding", offerCount, nonBasicsCount));
                itemHolder.textViewMoreOffers.setTextColor(0xFF818181);
            }
        } else {
            itemHolder.textViewMoreOffers.setText(String.format(Locale.US, "%d van %d ingrediënten in de aanbieding", offerCount, nonBasicsCount));
            itemHolder.textViewMoreOffers.setTextColor(0xFF818181);
        }

        Picasso.with(activity).load(recipe.offerLocationV2.image).fit().centerInside().into(itemHolder.imageViewLocation);
    }

    @Override
    public int getItemCount() {
        if ((isLoading || isError || isNotConnected) && !hasStartedLoading) {
            hasStartedLoading = true;
            refresh(null);
        }

        return filteredRecipes == null ? 0 : filteredRecipes.size();
    }

    private class GetRecipesTask extends AsyncTask<String, Void, String> {
        private Runnable onPostExecuteRunnable;
        private final long startTime = new Date().getTime();

        public GetRecipesTask() {
        }

        public GetRecipesTask(Runnable onPostExecuteRunnable) {
            this.onPostExecuteRunnable = onPostExecuteRunnable;
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "[]";

            isNotConnected = false;
            isError = false;

            ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                isNotConnected = true;
            } else {
                try {
                    result = KMAUtil.getURL(RECIPE_URL);
                } catch (Exception ignored) {
                    isError = true;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                recipes = Recipe.listFromJSON(result);
                updateLastViewedDates();
                updateUnreadCounters();
                filterRecipes();
            } catch (Exception e) {
                isError = true;
            }

            isLoading = false;

            if (onStatusChangeListener != null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        onStatusChangeListener.onStatusChange(isNotConnected ? OnStatusChangeListener.Status.NO_CONNECTION : isError ? OnStatusChangeListener.Status.ERROR : (filteredRecipes.size() > 0) ? OnStatusChangeListener.Status.RECIPES : OnStatusChangeListener.Status.NO_RECIPES);
                    }
                };
                mainHandler.post(runnable);
            }

            notifyDataSetChanged();

            if (onPostExecuteRunnable != null)
                new Handler().post(onPostExecuteRunnable);

            if (!isError) {
                FavoritesManager.updateFavorites(activity, recipes);

                long endTime = new Date().getTime();
                ((KMA) activity.getApplication()).getTracker().send(new HitBuilders.TimingBuilder("loading time", "all recipes", endTime - startTime).build());
            }

            super.onPostExecute(result);
        }
    }

    private void updateUnreadCounters() {
        if (onUnreadCountChangeListener != null) {
            HashMap<String, Integer> unreadValues = new HashMap<>();

            for (OfferLocation offerLocation : KMAUtil.getLocations())
                unreadValues.put(offerLocation.id, 0);

            for (Recipe recipe : recipes) {
                if (!lastViewedPerSupermarket.containsKey(recipe.offerLocation) || !recipe.created.before(lastViewedPerSupermarket.get(recipe.offerLocation)))
                    unreadValues.put(recipe.offerLocation, unreadValues.get(recipe.offerLocation) + 1);
            }

            for (Map.Entry<String, Integer> unreadValue : unreadValues.entrySet())
                onUnreadCountChangeListener.onUnreadCountChanged(unreadValue.getKey(), unreadValue.getValue());
        }
    }

    public void setFilter(String filter, boolean animated) {
        this.filter = filter;
        updateLastViewedDates();
        if (recipes != null) {
            updateUnreadCounters();

            if (animated)
                notifyItemRangeRemoved(0, filteredRecipes.size());

            filterRecipes();

            if (onStatusChangeListener != null)
                onStatusChangeListener.onStatusChange(filteredRecipes.size() > 0 ? OnStatusChangeListener.Status.RECIPES : OnStatusChangeListener.Status.NO_RECIPES);

            if (animated)
                notifyItemRangeInserted(0, filteredRecipes.size());
            else
                notifyDataSetChanged();
        }
    }

    public String getFilter() {
        return filter;
    }

    public void setOnUnreadCountChangeListener(OnUnreadCountChangeListener onUnreadCountChangeListener) {
        this.onUnreadCountChangeListener = onUnreadCountChangeListener;
    }

    public void addOnLocationsLoadedListener(OnLocationsLoadedListener onLocationsLoadedListener) {
        onLocationsLoadedListeners.add(onLocationsLoadedListener);
    }

    public void clearOnLocationsLoadedListeners() {
        onLocationsLoadedListeners = new ArrayList<>();
    }

    public void onSaveInstanceState(Bundle outState) {
        Gson gson = Recipe.getGsonBuilder().create();
        outState.putString("recipes", gson.toJson(recipes));
    }

    public void onConfigurationChanged() {
        if (onLocationsLoadedListeners.size() > 0) {
            KMAUtil.initializeLocations(activity, new GetOfferLocationsTask.OnOfferLocationsLoadedListener() {
                @Override
                public void OnOfferLocationsLoaded(ArrayList<OfferLocation> offerLocations) {
                    if (offerLocations == null) {
                        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                        isNotConnected = networkInfo == null || !networkInfo.isConnected();
                        isError = true;
                        isLoading = false;

                        if (onStatusChangeListener != null)
                            onStatusChangeListener.onStatusChange(isNotConnected ? OnStatusChangeListener.Status.NO_CONNECTION : OnStatusChangeListener.Status.ERROR);

                        notifyDataSetChanged();
                    } else {
                        for (OnLocationsLoadedListener onLocationsLoadedListener : onLocationsLoadedListeners)
                            onLocationsLoadedListener.onLocationsLoaded();
                    }
                }
            });
        }
    }
}
