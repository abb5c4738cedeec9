/*
 * Checks the overview screen of MainActivity under Robolectric on a 360x640dp screen. It covers
 * which retailers' recipes each supermarket tab lists, the unread badges on tabs, the empty card,
 * the no-connection and load-error states with pull-to-refresh, and the message card with its
 * buttons. Most tests start the activity through startMain with the chosen retailers as a comma
 * list. Because loading ends asynchronously, they then poll the UI with AppHost.waitFor. The
 * helper shown is the main probe: it turns the list's contents into one string that assertions
 * match. Settings written through KMA.getSettings carry state such as last-viewed times and
 * dismissed messages across activity starts within one test.
 */
package com.tordevo.kookmetaanbiedingen.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tordevo.kookmetaanbiedingen.AppHost;
import com.tordevo.kookmetaanbiedingen.AppTestCase;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.MainActivity;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.WebviewActivity;
import com.tordevo.kookmetaanbiedingen.adapters.OverviewRecipeAdapter;
import com.tordevo.kookmetaanbiedingen.datamodel.Message;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;
import com.tordevo.kookmetaanbiedingen.settings.SettingsActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recipes per supermarket tab and the message card on the overview, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OverviewTest extends AppTestCase {

    /**
     * Looks the list up on every call, so the lambdas polled by waitFor always read the view that
     * is in the layout at that moment.
     */
    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerViewRecipes);
    }

    private static ViewGroup tabs(Activity activity) {
        // Each tab is a child of the tab bar's first child, so getChildAt(i) on the result is tab
        // i. AppHost.texts of this group gives each tab's label, followed by its badge number if
        // it has one.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.supermarketTabBar)).getChildAt(0);
    }

    /** The retailers of the recipes the list holds, and their texts once bound. */
    private static String shown(Activity activity) {
        // Collects the distinct offerLocation of every item in the adapter, including items that
        // are not on screen.
        OverviewRecipeAdapter adapter = (OverviewRecipeAdapter) list(activity).getAdapter();
        // A TreeSet sorts the retailer ids and drops duplicates. Ten recipes from two retailers
        // print as a two-entry bracketed list.
        TreeSet<String> retailers = new TreeSet<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            retailers.add(adapter.getRecipeAtPosition(i).offerLocation);
        }
        // The texts come from the bound card views only. Tests therefore scroll before expecting a
        // later card's text.
        return retailers + "\n" + AppHost.texts(list(activity));
    }

    /**
     * Sends a full DOWN/UP gesture, so touch-driven item handling in the list sees a tap rather
     * than a performClick.
     */
    private static void tap(View view, float x, float y) {
        // Both events share this downTime, which ties the UP to the same gesture as the DOWN.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tabsListTheChosenRetailersRecipesAndOpenATappedCard() {
        final MainActivity activity = startMain("ah,jumbo");
        // The first load can take longest, hence the 15 s limit, against 3 s for later tab
        // switches.
        assertTrue(AppHost.waitFor(15000, () -> shown(activity).contains("Kip pesto pasta")));

        // The chosen retailers appear in their stored order and are followed by the "Overige" tab.
        // Only the second tab carries a badge, here 2, because the tab being shown counts as seen.
        assertEquals("Albert Heijn\nJumbo\n2\nOverige\n", AppHost.texts(tabs(activity)));
        String card = shown(activity);
        // The string starts with the retailer set, which contains only the first retailer. Then
        // comes the first card: savings label, amount and title. Further on come the author,
        // price, discount and the count of ingredients on offer.
        assertTrue(card, card.startsWith("[ah]\nbespaar\n€2.00\nKip pesto pasta") && card.contains("Redactie - Onze redactie\n3.99\n-25%\n2 van 4 ingrediënten in de aanbieding"));
        // Viewing a tab stores a time under the retailer's id in the JSON setting that the badges
        // are compared against.
        assertTrue(KMA.getSettings().getString("lastViewedPerSupermarket", "").contains("\"ah\""));

        // Switching tabs replaces the list contents with the second retailer's recipes. The badge
        // then disappears from the tab bar, and that retailer's view time is stored.
        tabs(activity).getChildAt(1).performClick();
        assertTrue(AppHost.waitFor(3000, () -> shown(activity).startsWith("[jumbo]\nbespaar\n€0.85\nRomige tomatensoep")));
        assertEquals("Albert Heijn\nJumbo\nOverige\n", AppHost.texts(tabs(activity)));
        assertTrue(KMA.getSettings().getString("lastViewedPerSupermarket", "").contains("\"jumbo\""));

        View first = list(activity).getChildAt(0);
        // getX/getY are relative to the list, which is the coordinate space that the list's
        // dispatchTouchEvent expects.
        tap(list(activity), first.getX() + first.getWidth() / 2f, first.getY() + first.getHeight() / 2f);
        // Opening a card adds a RecipeFragment tagged with the recipe's id, here r3.
        assertTrue(AppHost.waitFor(3000, () -> activity.getSupportFragmentManager().findFragmentByTag("r3") instanceof RecipeFragment));
    }

    @Test
    public void otherTabHoldsTheUnchosenRetailersAndBadgesCountRecipesSinceTheLastView() {
        // Noon yesterday, in the app's JSON date format: a recipe dated today is newer and counts
        // as unread, while one dated yesterday at 0:00 is older and counts as seen.
        String yesterdayNoon = KMAUtil.getJsonDateFormatter().format(DateTime.now().minusDays(1).withTimeAtStartOfDay().plusHours(12).toDate());
        // Committed before the activity starts, so the first badge calculation reads it.
        KMA.getSettings().edit().putString("lastViewedPerSupermarket", "{\"ah\":\"" + yesterdayNoon + "\"}").commit();
        final MainActivity activity = startMain("lidl,ah");
        assertTrue(AppHost.waitFor(15000, () -> shown(activity).startsWith("[lidl]\nbespaar\n€1.30\nZalm")));

        // stored order; ah: r1 (today) unread, r2 (yesterday 0:00) seen; the shown tab counts as seen
        assertEquals("Lidl\nAlbert Heijn\n1\nOverige\n", AppHost.texts(tabs(activity)));
        // Scrolling binds the second card, whose validity text is then part of the shown string.
        list(activity).scrollToPosition(1);
        // getDayOfWeek runs from 1 (Monday) to 7 (Sunday). The % 7 turns 7 into 0 and leaves 1 to
        // 6 unchanged, so a Sunday two days ahead indexes KMAUtil.days[0].
        assertTrue(AppHost.waitFor(3000, () -> shown(activity).contains("Geldig vanaf " + KMAUtil.days[DateTime.now().plusDays(2).getDayOfWeek() % 7])));

        // With two retailers chosen, index 2 is the "Overige" tab.
        tabs(activity).getChildAt(2).performClick();
        // The other tab holds the unchosen retailers' recipes, shown as their sorted id set.
        assertTrue(AppHost.waitFor(3000, () -> shown(activity).startsWith("[aldi, jumbo]\n")));
        list(activity).scrollToPosition(1);
        // A card that starts tomorrow says "morgen" instead of a weekday name.
        assertTrue(AppHost.waitFor(3000, () -> shown(activity).contains("Geldig vanaf morgen")));
    }

    @Test
    public void aTabWithoutRecipesShowsTheEmptyCard() {
        // All four retailers are chosen, so the other tab at index 4 has no recipes left.
        final MainActivity activity = startMain("ah,jumbo,lidl,aldi");
        assertTrue(AppHost.waitFor(15000, () -> shown(activity).contains("Kip pesto pasta")));

        tabs(activity).getChildAt(4).performClick();
        // The empty card is placed in frameLayout instead of the list.
        assertTrue(AppHost.waitFor(3000, () -> AppHost.texts(activity.findViewById(R.id.frameLayout))
                .startsWith("Even geen recepten met aanbiedingen van overige supermarkten...")));

        // back to it while the card still fades out
        tabs(activity).getChildAt(0).performClick();
        // The second wait proves the card ends up shown again rather than hidden by the fade-out
        // still running.
        tabs(activity).getChildAt(4).performClick();
        assertTrue(AppHost.waitFor(3000, () -> AppHost.texts(activity.findViewById(R.id.frameLayout))
                .startsWith("Even geen recepten met aanbiedingen van overige supermarkten...")));
    }

    @Test
    public void withoutAConnectionTheOverviewSaysSo() {
        Context context = KMA.getContext();
        // Null active network info makes the app see no connection. It is set before startMain so
        // the first load already takes this branch.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final MainActivity activity = startMain("ah,jumbo");

        assertTrue(AppHost.waitFor(5000, () -> activity.findViewById(R.id.textViewNotConnected).isShown()));
        // The no-connection text and the generic error view are separate states; only the first
        // may show.
        assertFalse(activity.findViewById(R.id.textViewError).isShown());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndPullToRefreshLoadsAgain() {
        // Points the app at a local port, so the first load fails and the error state can be
        // checked.
        KMA.getLocalSettings().edit().putString("backendUrl", "http://127.0.0.1:9").commit();
        // Marks onboarding done and sets the retailers directly, so MainActivity opens the
        // overview without startMain.
        KMA.getSettings().edit().putBoolean("isOnboardingFinished1.7", true).putString("supermarkets", "ah,jumbo").commit();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppHost.waitFor(10000, () -> activity.findViewById(R.id.textViewError).isShown()));

        // The backend is started only now, so the reload below has something to reach.
        backend = AppHost.startBackend();
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        // Mirrors the spinner that the pull gesture would show, because onRefresh is called
        // directly. The next wait then proves the fragment turns it off after loading.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentByTag("overview")).onRefresh();
        assertTrue(AppHost.waitFor(15000, () -> shown(activity).contains("Kip pesto pasta") && !refresh.isRefreshing()));
        // A successful reload must also hide the earlier error.
        assertTrue(AppHost.waitFor(3000, () -> !activity.findViewById(R.id.textViewError).isShown()));
    }

    @Test
    public void dismissedMessageStaysAway() throws Exception {
        final MainActivity activity = startMain("ah,jumbo");
        assertTrue(AppHost.waitFor(15000, () -> AppHost.texts(activity.findViewById(R.id.linearLayout)).contains("Nieuw: recepten met video")));

        activity.findViewById(R.id.buttonNegative).performClick();
        // A dismissed card is removed from the hierarchy, not merely hidden.
        assertTrue(AppHost.waitFor(3000, () -> activity.findViewById(R.id.frameLayoutMessage) == null));
        // The dismissed message id is kept as a JSON array of ids.
        assertEquals("[\"msg-video\"]", KMA.getSettings().getString("dismissedMessages", null));

        // Clears AppHost's caches so the second activity really loads the data and the message
        // again.
        AppHost.forgetCaches();
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppHost.waitFor(15000, () -> shown(again).contains("Kip pesto pasta")));
        // A condition that never holds turns this into a 3 s pause. That gives a late message load
        // time to add a card before the absence check.
        AppHost.waitFor(3000, () -> false);
        assertNull(again.findViewById(R.id.frameLayoutMessage));
    }

    @Test
    public void positiveButtonDoesTheMessagesAction() throws Exception {
        final MainActivity activity = startMain("ah,jumbo");
        assertTrue(AppHost.waitFor(15000, () -> activity.findViewById(R.id.buttonPositive) != null));
        Field field = OverviewFragment.class.getDeclaredField("message");
        field.setAccessible(true);
        // Reads the fragment's private message by reflection. The test then changes that same
        // object, so each click runs the action set just before it.
        Message message = (Message) field.get(activity.getSupportFragmentManager().findFragmentByTag("overview"));
        View positive = activity.findViewById(R.id.buttonPositive);

        message.positiveButtonAction = Message.PositiveButtonAction.url_in_browser;
        message.positiveButtonActionContent = "http://www.example.com/actie";
        positive.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // url_in_browser starts ACTION_VIEW with the action content as data.
        assertEquals(Intent.ACTION_VIEW + " http://www.example.com/actie", intent.getAction() + " " + intent.getDataString());

        message.positiveButtonAction = Message.PositiveButtonAction.url_in_webview;
        // Reuses the URL set for the browser case; only the action changes.
        positive.performClick();
        // AppHost.startNext launches the intent the click started and returns the new activity,
        // here the WebviewActivity.
        Activity webview = AppHost.startNext(activity);
        assertTrue(webview instanceof WebviewActivity);
        WebView webView = (WebView) ((ViewGroup) webview.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.example.com/actie", shadowOf(webView).getLastLoadedUrl());

        message.positiveButtonAction = Message.PositiveButtonAction.open_settings;
        positive.performClick();
        // open_settings ignores the content and starts SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        message.positiveButtonAction = Message.PositiveButtonAction.open_recipe;
        message.positiveButtonActionContent = "kip-pesto-pasta";
        positive.performClick();
        // open_recipe treats the content as a recipe text id, and the opened fragment is tagged
        // with it.
        assertTrue(AppHost.waitFor(3000, () -> activity.getSupportFragmentManager().findFragmentByTag("kip-pesto-pasta") instanceof RecipeFragment));
    }
}
