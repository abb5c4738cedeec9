/*
 * Checks where MainActivity routes at launch and what it first shows. With onboarding marked
 * finished, it stays open with the toolbar title and both tab bars. On a fresh profile, it
 * finishes and starts the onboarding activity. Against the local backend, the overview list ends
 * up showing a recipe. Each test relies on AppTestCase clearing the app's static caches first, so
 * settings cached by an earlier test do not decide the route.
 */
package com.tordevo.kookmetaanbiedingen;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.onboarding.OnboardingSupermarketsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start's routing: the start through the manifest's KMA, and the overview against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestCase {

    @Test
    public void finishedOnboardingOpensOverviewWithTabBar() {
        // Confirms the manifest made KMA the application object before its settings are written.
        assertTrue(KMA.getContext() instanceof KMA);
        KMA.getSettings().edit().putBoolean("isOnboardingFinished1.7", true).putString("supermarkets", "ah,jumbo").commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(activity.isFinishing());
        assertEquals("Koken met Aanbiedingen", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
        assertTrue(activity.findViewById(R.id.textViewTabOffers).isShown());
        assertTrue(activity.findViewById(R.id.supermarketTabBar).isShown());
    }

    @Test
    public void freshProfileHandsOverToOnboarding() {
        // Nothing marks onboarding finished, so MainActivity is expected to finish itself at once
        // and hand over to onboarding.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(OnboardingSupermarketsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overviewListsRecipesFromTheBackend() {
        final Activity activity = startMain("ah,jumbo");
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewRecipes);

        // The recipes load asynchronously, so the main looper is run in 50 ms steps for up to 15 s
        // until a card shows the nickname.
        assertTrue(AppHost.waitFor(15000, () -> AppHost.texts(list).contains("Kip pesto pasta")));
    }
}
