/*
 * Drives MainActivity through the bottom tabs and in and out of a recipe opened from the overview.
 * After each step it checks which tagged fragment is on screen and what the toolbar says. The
 * activity field is assigned by each test and read by shows, showsTab and openCard, so a test must
 * set it before calling them. Every check goes through AppHost.waitFor, because fragment changes
 * and loads complete on the main looper rather than at once.
 */
package com.tordevo.kookmetaanbiedingen;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bottom tabs, Back and Up between the tabs and a recipe opened from the overview. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestCase {

    private MainActivity activity;

    /**
     * A fragment counts as shown only when it is added, has a view, and that view and all its
     * parents are visible; a detached or hidden fragment fails one of these.
     */
    private boolean shows(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() && fragment.getView() != null && fragment.getView().isShown();
    }

    private boolean showsTab(String tag) {
        // The toolbar title is what separates a tab from an open recipe, whose toolbar carries the
        // recipe's nickname instead.
        return shows(tag) && ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString().equals("Koken met Aanbiedingen");
    }

    /** Taps the overview card showing the text, as a finger would, and waits for its recipe. */
    private void openCard(String nickname) {
        // Waits first because the card only exists once the overview has loaded its recipes from
        // the backend.
        assertTrue(AppHost.waitFor(15000, () -> AppHost.texts(activity.findViewById(R.id.recyclerViewRecipes)).contains(nickname)));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewRecipes);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (AppHost.texts(card).contains(nickname)) {
                // The centre of the card in the list's own coordinates, which is what
                // dispatchTouchEvent on the list expects; for a card at left 0 and width 720, x is
                // 360.
                float x = card.getLeft() + card.getWidth() / 2f;
                float y = card.getTop() + card.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                // A DOWN followed by an UP at the same time and point is read as a tap, so the
                // click goes through the list's touch handling as a finger's would.
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
        }
        // The opened recipe is expected under the tag r1, with its nickname as the toolbar title.
        assertTrue(AppHost.waitFor(10000, () -> shows("r1") && ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString().equals(nickname)));
    }

    @Test
    public void tabsBackAndUpMoveBetweenTabsAndRecipe() {
        activity = startMain("ah,jumbo");

        activity.findViewById(R.id.textViewTabFavorites).performClick();
        assertTrue(AppHost.waitFor(5000, () -> showsTab("favorites")));
        activity.findViewById(R.id.textViewTabAtHome).performClick();
        assertTrue(AppHost.waitFor(5000, () -> showsTab("athome") && !shows("favorites")));
        activity.findViewById(R.id.textViewTabOffers).performClick();
        assertTrue(AppHost.waitFor(5000, () -> showsTab("overview")));

        openCard("Kip pesto pasta");
        activity.onBackPressed();
        assertTrue(AppHost.waitFor(5000, () -> showsTab("overview")));
        // Back from a recipe must return to the overview, not close the activity.
        assertFalse(activity.isFinishing());

        openCard("Kip pesto pasta");
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(AppHost.waitFor(5000, () -> showsTab("overview")));

        openCard("Kip pesto pasta");
        activity.findViewById(R.id.textViewTabOffers).performClick();
        // Tapping the current tab while a recipe is open must drop the recipe and show the
        // overview again.
        assertTrue(AppHost.waitFor(5000, () -> showsTab("overview") && !shows("r1")));

        openCard("Kip pesto pasta");
        activity.findViewById(R.id.textViewTabFavorites).performClick();
        assertTrue(AppHost.waitFor(5000, () -> showsTab("favorites") && !shows("r1")));
        // Leaving a recipe by switching tabs must leave the back stack empty.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void leavingTheOverviewBeforeItsRetailersLoadKeepsTheApp() {
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is queued into held instead of running, so the tab switch happens before
        // the retailers have loaded.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity = startMain("ah,jumbo");
        activity.findViewById(R.id.textViewTabAtHome).performClick();

        assertTrue(AppHost.waitFor(5000, () -> {
            // The queued tasks are run by hand inside the wait, so their results arrive only after
            // the overview was already left.
            while (!held.isEmpty()) {
                held.remove(0).run();
            }
            return showsTab("athome") && KMAUtil.getLocations() != null;
        }));
        // Runs the looper another half second with no condition, so late callbacks from those
        // loads run before the final check.
        AppHost.waitFor(500, () -> false);
        assertFalse(activity.isFinishing());
    }
}
