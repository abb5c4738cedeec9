/*
 * Keeps three parallel structures indexed by tab position: locationIds, tabs and the tab views in
 * tabContainer, all rebuilt together in buildTabs. Selection goes through selectTab, which
 * restyles tabs, scrolls the chosen one to the centre and notifies the listener. Requests made
 * before any tab exists, from requestRetailer or state restore, are parked and applied at the next
 * build. Unread counts are kept by location id across rebuilds, and rebuilds follow the locations
 * loading or a change to the retailer setting.
 */
package com.tordevo.kookmetaanbiedingen.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.adapters.OverviewRecipeAdapter;
import com.tordevo.kookmetaanbiedingen.datamodel.OfferLocation;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One tab per retailer in the "supermarkets" setting, in that order, plus a last "Overige" tab
 * (location id null) for all other retailers. Each retailer tab shows its logo, name and an unread
 * badge. The tabs are built once the locations are loaded, and rebuilt when the setting changes.
 */
public class SupermarketTabBar extends HorizontalScrollView implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        OverviewRecipeAdapter.OnUnreadCountChangeListener,
        OverviewRecipeAdapter.OnLocationsLoadedListener {

    public interface OnTabChangeListener {
        /**
         * previousPosition is -1 when there was no selected tab before, e.g. for the first
         * selection or after the tabs were rebuilt.
         */
        void onTabChanged(int previousPosition, int position, String previousLocationId, String currentLocationId);
    }

    /**
     * Used for the selected title, the indicator bar and every badge background; unselected titles
     * are grey.
     */
    private static final int COLOR_SELECTED = 0xFFFF6700;
    private static final int COLOR_UNSELECTED = 0xFF868686;

    private static class Tab {
        TextView title;
        TextView badge;
        View indicator;
    }

    /**
     * Child index equals tab position.
     */
    private final LinearLayout tabContainer;
    private final ArrayList<String> locationIds = new ArrayList<>();
    private final ArrayList<Tab> tabs = new ArrayList<>();
    /**
     * Keyed by location id rather than position, so counts reported before the tabs exist, or
     * before a rebuild, still show once a tab with that id is added.
     */
    private final HashMap<String, Integer> unreadCounts = new HashMap<>();

    private OnTabChangeListener onTabChangeListener;
    private int selectedPosition = -1;
    /**
     * The setting value the current tabs reflect; it is null until the first build, so the first
     * invalidateTabs call with loaded locations always builds.
     */
    private String builtForSupermarkets = null;

    // A selection asked for before the tabs exist; the requested id may be null ("Overige").
    private boolean hasRequest = false;
    private String requestedLocationId = null;
    private boolean isRemoved = false;

    public SupermarketTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the row to full width when the tabs are narrower than the
        // screen, and the weight of 1 on each tab then shares the spare space.
        setFillViewport(true);

        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnTabChangeListener(OnTabChangeListener onTabChangeListener) {
        this.onTabChangeListener = onTabChangeListener;
    }

    /**
     * Selects the retailer's tab now, or as soon as the tabs are built. A retailer without its own
     * tab is shown under "Overige".
     */
    public void requestRetailer(String retailerId) {
        requestLocation(retailerId, true);
    }

    public String getSelectedLocationId() {
        // Returns null both when nothing is selected and when "Overige" is selected.
        return selectedPosition == -1 ? null : locationIds.get(selectedPosition);
    }

    /**
     * Rebuilds the tabs when the locations are loaded and the "supermarkets" setting differs from
     * the one the tabs were built for.
     */
    public void invalidateTabs() {
        // Later calls build only if the setting differs from builtForSupermarkets.
        if (KMAUtil.getLocations() != null && !KMA.getSettings().getString(KMA.SETTING_SELECTED_RETAILERS, "").equals(builtForSupermarkets))
            buildTabs();
    }

    @Override
    public void onLocationsLoaded() {
        // A tab bar taken off the screen (its fragment replaced before the load finished) stays as it is.
        if (!isRemoved)
            invalidateTabs();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isRemoved = true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (KMA.SETTING_SELECTED_RETAILERS.equals(key))
            invalidateTabs();
    }

    @Override
    public void onUnreadCountChanged(String offerLocationId, int unreadCount) {
        unreadCounts.put(offerLocationId, unreadCount);
        // Ids without their own tab, such as retailers under "Overige", give -1 and only update
        // the map.
        int position = locationIds.indexOf(offerLocationId);
        if (position != -1)
            updateBadge(position);
    }

    private void requestLocation(String locationId, boolean animated) {
        // No tabs means the locations have not loaded; a later request overwrites an earlier one.
        if (tabs.isEmpty()) {
            hasRequest = true;
            requestedLocationId = locationId;
        } else {
            int position = findPosition(locationId);
            // Reselecting the current tab does nothing, so the listener is not called twice; when
            // not animated, previousPosition is passed as -1 even if a tab was selected.
            if (position != selectedPosition)
                selectTab(position, animated ? selectedPosition : -1, getSelectedLocationId());
        }
    }

    /**
     * The "Overige" tab is last, and it also holds every retailer without a tab of its own.
     */
    private int findPosition(String locationId) {
        int position = locationIds.indexOf(locationId);
        // With ids [a, b, null], "c" is not found and maps to 2, the "Overige" tab; null also maps
        // to 2.
        return position != -1 ? position : locationIds.size() - 1;
    }

    private void buildTabs() {
        // Keep the selected tab (or the requested one) if it still exists; otherwise start left.
        String previousLocationId = getSelectedLocationId();
        // Both are read before the state is cleared, and a pending request takes priority over the
        // current selection.
        boolean keepSelection = hasRequest || selectedPosition != -1;
        String wantedLocationId = hasRequest ? requestedLocationId : previousLocationId;
        hasRequest = false;
        requestedLocationId = null;

        builtForSupermarkets = KMA.getSettings().getString(KMA.SETTING_SELECTED_RETAILERS, "");
        locationIds.clear();
        tabs.clear();
        tabContainer.removeAllViews();
        selectedPosition = -1;

        // Ids that getRetailerById does not resolve get no tab.
        for (String retailerId : builtForSupermarkets.split(",")) {
            OfferLocation offerLocation = KMAUtil.getRetailerById(retailerId);
            if (offerLocation != null)
                addTab(offerLocation.id, offerLocation.name, offerLocation.image);
        }
        // Added last and unconditionally, so at least one tab always exists and the fallback in
        // findPosition lands on it.
        addTab(null, "Overige", null);

        // Without a prior selection or request the first tab is chosen; previousPosition is -1
        // because the old positions referred to tabs that are gone.
        selectTab(keepSelection ? findPosition(wantedLocationId) : 0, -1, previousLocationId);
    }

    private int dp(float value) {
        // Rounds rather than truncates: at density 2.625, 12 dp is 31.5 and becomes 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    private void addTab(String locationId, String name, String image) {
        Context context = getContext();
        // Read before the id is added, so it equals this tab's index in all three lists.
        final int position = locationIds.size();
        Tab tab = new Tab();

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dp(12), dp(12), dp(12), dp(12));

        if (image != null) {
            ImageView imageView = new ImageView(context);
            content.addView(imageView, new LinearLayout.LayoutParams(dp(24), dp(24)));
            // Picasso loads asynchronously; fit waits until the 24 dp view is measured, and
            // centerInside keeps the logo's aspect ratio.
            Picasso.with(context).load(image).fit().centerInside().into(imageView);
        }

        tab.title = new TextView(context);
        tab.title.setTypeface(KMA.getOpenSansSemiboldTypeface());
        tab.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tab.title.setSingleLine();
        // The 6 dp gap is only added when a logo precedes the title, so the "Overige" text is not
        // offset.
        tab.title.setPadding(image != null ? dp(6) : 0, 0, 0, 0);
        tab.title.setText(name);
        content.addView(tab.title);

        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setCornerRadius(dp(8));
        badgeBackground.setColor(COLOR_SELECTED);
        tab.badge = new TextView(context);
        tab.badge.setBackgroundDrawable(badgeBackground);
        tab.badge.setTypeface(KMA.getOpenSansBoldTypeface());
        tab.badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tab.badge.setTextColor(Color.WHITE);
        tab.badge.setGravity(Gravity.CENTER);
        tab.badge.setMinWidth(dp(16));
        tab.badge.setPadding(dp(4), 0, dp(4), 0);

        tab.indicator = new View(context);
        tab.indicator.setBackgroundColor(COLOR_SELECTED);

        FrameLayout tabView = new FrameLayout(context);
        tabView.addView(content, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The badge sits in the top-right corner over the content, 2 dp in from both edges.
        FrameLayout.LayoutParams badgeLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.RIGHT);
        badgeLayoutParams.setMargins(0, dp(2), dp(2), 0);
        tabView.addView(tab.badge, badgeLayoutParams);
        // A 3 dp bar along the bottom, visible only for the selected tab.
        tabView.addView(tab.indicator, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(3), Gravity.BOTTOM));
        tabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is fixed per tab and stays valid until the next rebuild, which replaces
                // every view and listener.
                if (position != selectedPosition)
                    selectTab(position, selectedPosition, getSelectedLocationId());
            }
        });

        tabContainer.addView(tabView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        locationIds.add(locationId);
        tabs.add(tab);
        updateBadge(position);
        updateTabState(position);
    }

    private void updateBadge(int position) {
        // "Overige" never gets a count: the adapter reports counts per retailer only.
        Integer count = unreadCounts.get(locationIds.get(position));
        TextView badge = tabs.get(position).badge;
        // Zero or missing counts hide the badge instead of showing 0.
        if (count != null && count > 0) {
            badge.setText(String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    private void updateTabState(int position) {
        Tab tab = tabs.get(position);
        tab.title.setTextColor(position == selectedPosition ? COLOR_SELECTED : COLOR_UNSELECTED);
        tab.indicator.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
    }

    private void selectTab(int position, int previousPosition, String previousLocationId) {
        // Only the old and new tabs need restyling; the old one is skipped when -1, as right after
        // a rebuild.
        int oldPosition = selectedPosition;
        selectedPosition = position;
        if (oldPosition != -1)
            updateTabState(oldPosition);
        updateTabState(position);

        // Center the selected tab once it has been laid out.
        final View tabView = tabContainer.getChildAt(position);
        post(new Runnable() {
            @Override
            public void run() {
                // With a 400 px wide bar and a 100 px tab whose left is 500, the target is 500 -
                // 150 = 350, which centres the tab.
                smoothScrollTo(tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2, 0);
            }
        });

        if (onTabChangeListener != null)
            onTabChangeListener.onTabChanged(previousPosition, position, previousLocationId, locationIds.get(position));
    }

    /**
     * The selected tab survives recreation of the view, e.g. on rotation.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        // Stored separately because a null id stands for both no selection and "Overige".
        state.putBoolean("hasSelection", selectedPosition != -1);
        state.putString("selectedLocationId", getSelectedLocationId());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
        // Goes through requestLocation without animation, so it is parked if the tabs are not
        // built yet and is reported with previousPosition -1.
        if (bundle.getBoolean("hasSelection"))
            requestLocation(bundle.getString("selectedLocationId"), false);
    }
}
