/*
 * Exercises the favorites tab and FavoritesManager against the test backend. Recipes are fetched
 * as JSON, saved with favoriteRecipe, and read back after AppHost.forgetCaches so that they come
 * from the favorites file rather than from memory. Tests open the tab through its tab view and
 * inspect the RecyclerView's visible texts; several helpers first wait 200 ms so pending layout
 * and filtering can settle. Search goes through the toolbar's search item, expanded on demand, and
 * the adapter's setFilter is also called directly. The last test writes favorites files by hand to
 * check which file is read and how broken content is handled.
 */
package com.tordevo.kookmetaanbiedingen.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.AppHost;
import com.tordevo.kookmetaanbiedingen.AppTestCase;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.MainActivity;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.adapters.FavoritesRecipeAdapter;
import com.tordevo.kookmetaanbiedingen.datamodel.Recipe;
import com.tordevo.kookmetaanbiedingen.helper.FavoritesManager;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStreamWriter;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The favorites tab, its search, the adapter's filter rules and reading the favorites file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class FavoritesTest extends AppTestCase {

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Settings are committed before any activity starts, and the backend runs before fetch or
        // start needs it.
        KMA.getSettings().edit().putBoolean("isOnboardingFinished1.7", true).putString("supermarkets", "ah,jumbo").commit();
        backend = AppHost.startBackend();
    }

    private static Recipe fetch(String id) throws Exception {
        // Downloads a recipe from the backend and parses the object found under its recipe key.
        return Recipe.fromJSON(new JSONObject(KMAUtil.getURL("http://recipes.example/backend/recipe/" + id)).getJSONObject("recipe").toString());
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private RecyclerView openFavorites(MainActivity activity) {
        activity.findViewById(R.id.textViewTabFavorites).performClick();
        assertTrue(AppHost.waitFor(5000, () -> activity.getSupportFragmentManager().findFragmentByTag("favorites") != null
                && activity.getSupportFragmentManager().findFragmentByTag("favorites").getView() != null));
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("favorites").getView().findViewById(R.id.recyclerViewRecipes);
    }

    /** The recipe screen shows the recipe: its nickname is the toolbar's title, and nothing is loading. */
    private static boolean opened(MainActivity activity, String nickname) {
        Fragment recipe = activity.getSupportFragmentManager().findFragmentByTag("r3");
        return nickname.equals(((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString())
                && recipe != null && recipe.getView() != null && !recipe.getView().findViewById(R.id.progressBar).isShown();
    }

    private static String listed(RecyclerView list) {
        // A waitFor whose condition is never true just lets 200 ms of work run, and its false
        // result is ignored; U+2004 characters are stripped from the text before tests compare it.
        AppHost.waitFor(200, () -> false);
        return AppHost.texts(list).replace("\u2004", "");
    }

    @Test
    public void j15SavedRecipesAreListedNewestFirstAndReopen() throws Exception {
        MainActivity activity = start();
        assertTrue(listed(openFavorites(activity)).contains("Nog geen favorieten"));

        // Saved in this order, they are listed newest first: r3, r4, r6, r1.
        for (String id : new String[] {"r1", "r6", "r4", "r3"}) {
            assertTrue(FavoritesManager.favoriteRecipe(activity, fetch(id)));
        }

        // Clearing the caches and starting a new activity makes the list come from the saved file.
        AppHost.forgetCaches();
        final MainActivity restarted = start();
        final RecyclerView list = openFavorites(restarted);
        String texts = listed(list);
        // X is replaced by a pattern for the offers line; Pasta met courgette en champignons has
        // no such line, so only three rows carry one.
        assertTrue(texts, texts.matches("Romige tomatensoep\nX\nOvenschotel met gehakt\nX\nPasta met courgette en champignons\nKip pesto pasta\nX\n".replace("X", "\\d aanbiedingen, nog \\d+ dag(en)? geldig")));
        // The offers icon and the photo arrive asynchronously, hence the long wait for both
        // drawables on the first row.
        assertTrue(AppHost.waitFor(15000, () -> ((TextView) list.getChildAt(0).findViewById(R.id.textViewOffers)).getCompoundDrawables()[0] != null
                && ((ImageView) list.getChildAt(0).findViewById(R.id.imageView)).getDrawable() != null));
        Spanned name = (Spanned) ((TextView) list.getChildAt(3).findViewById(R.id.textViewName)).getText();
        // The name in the fourth row, Kip pesto pasta, carries two inline drawable spans.
        assertEquals(2, name.getSpans(0, name.length(), DynamicDrawableSpan.class).length);

        list.getChildAt(0).performClick();
        assertTrue(AppHost.waitFor(10000, () -> opened(restarted, "Romige tomatensoep")));
        assertEquals("r3", restarted.getSupportFragmentManager().findFragmentByTag("r3").getArguments().getString("recipeId"));

        restarted.onBackPressed();
        // With the network gone, reopening r3 passes the stored recipe as a recipe argument, not
        // only its id.
        shadowOf((ConnectivityManager) restarted.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(AppHost.waitFor(5000, () -> restarted.getSupportFragmentManager().findFragmentByTag("r3") == null));
        favoritesList(restarted).getChildAt(0).performClick();
        assertTrue(AppHost.waitFor(5000, () -> opened(restarted, "Romige tomatensoep")));
        assertNotNull(restarted.getSupportFragmentManager().findFragmentByTag("r3").getArguments().getString("recipe"));
    }

    @Test
    public void j16SearchFiltersKeepsItsQueryOnRecreateAndClearsOnCollapse() throws Exception {
        MainActivity activity = start();
        for (String id : new String[] {"r1", "r2", "r3"}) {
            FavoritesManager.favoriteRecipe(activity, fetch(id));
        }
        AppHost.waitFor(200, () -> false);
        // The search item is absent from the toolbar before the favorites tab is opened.
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.itemSearch));

        RecyclerView list = openFavorites(activity);
        search(activity).setQuery("paprika", false);
        // A match is shown as the name plus the matched ingredient in capitals; the regex drops
        // the offers lines before comparing.
        assertEquals("Gevulde paprika met rijst\nPAPRIKA\n", listed(list).replaceAll("\n\\d aanbied.*\n", "\n"));
        search(activity).setQuery("quinoa", false);
        assertTrue(listed(list).contains("Er zijn geen recepten gevonden voor de zoekterm 'quinoa'"));

        search(activity).setQuery("tomaat", false);
        // After recreate, the new activity's search view holds the same query and the list is
        // filtered by it again.
        controller.recreate();
        activity = controller.get();
        list = favoritesList(activity);
        assertEquals("tomaat", search(activity).getQuery().toString());
        assertEquals("Romige tomatensoep\nTOMAAT\n", listed(list).replaceAll("\n\\d aanbied.*\n", "\n"));

        searchItem(activity).collapseActionView();
        // Collapsing the search clears the activity's filter, and all three favorites come back.
        assertNull(activity.favoritesFilter);
        assertEquals(3, listedCount(list));
    }

    private static MenuItem searchItem(MainActivity activity) {
        AppHost.waitFor(200, () -> false);
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.itemSearch);
        // Expands the item only when it is collapsed, then returns it so callers can reach its
        // SearchView.
        if (!item.isActionViewExpanded()) {
            item.expandActionView();
        }
        return item;
    }

    private static SearchView search(MainActivity activity) {
        return (SearchView) searchItem(activity).getActionView();
    }

    private static RecyclerView favoritesList(MainActivity activity) {
        AppHost.waitFor(200, () -> false);
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("favorites").getView().findViewById(R.id.recyclerViewRecipes);
    }

    private static int listedCount(RecyclerView list) {
        AppHost.waitFor(200, () -> false);
        return list.getChildCount();
    }

    @Test
    public void filterMatchesNameOrIngredientIgnoringCaseAndListsIngredientsFromTwoLetters() throws Exception {
        MainActivity activity = start();
        FavoritesManager.favoriteRecipe(activity, fetch("r1"));
        FavoritesManager.favoriteRecipe(activity, fetch("r3"));
        RecyclerView list = openFavorites(activity);
        FavoritesRecipeAdapter adapter = (FavoritesRecipeAdapter) list.getAdapter();

        // Filtering ignores case: KOOK matches r3's ingredient kookroom.
        adapter.setFilter("KOOK");
        assertEquals("Romige tomatensoep\nKOOKROOM\n", listed(list).replaceAll("\n\\d aanbied.*\n", "\n"));
        // With two letters, each matching ingredient is listed, joined by EN.
        adapter.setFilter("oo");
        assertTrue(listed(list).contains("Romige tomatensoep\nKNOFLOOK EN KOOKROOM\n"));
        adapter.setFilter("pesto");
        assertEquals(1, listedCount(list));
        // A one-letter filter still matches both recipes, by name or ingredient, but lists no
        // ingredients.
        adapter.setFilter("o");
        assertEquals(2, listedCount(list));
        assertFalse(listed(list).contains("KNOFLOOK"));

        // Removing both favorites leaves none, and the empty-favorites message is shown instead of
        // a no-results message for quinoa.
        FavoritesManager.unfavoriteRecipe(activity, FavoritesManager.getFavoriteRecipes(activity).get(0));
        FavoritesManager.unfavoriteRecipe(activity, FavoritesManager.getFavoriteRecipes(activity).get(0));
        adapter.setFilter("quinoa");
        assertTrue(listed(list).contains("Nog geen favorieten"));
    }

    @Test
    public void favoritesFileFromAnOldVersionIsReadAndAMissingOrBrokenFileKeepsWhatWasRead() throws Exception {
        MainActivity activity = start();
        String r2 = fetch("r2").toJSON();
        // With no favoritesFilename setting, favorites.json is read, and a list of plain recipe
        // JSON loads in its written order.
        write("favorites.json", "[" + r2 + "," + fetch("r5").toJSON() + "]");
        AppHost.forgetCaches();
        List<Recipe> recipes = FavoritesManager.getFavoriteRecipes(activity);
        assertEquals("r2", recipes.get(0).id);
        assertEquals(2, recipes.size());

        AppHost.forgetCaches();
        // Pointing the setting at a file that does not exist yields an empty list rather than an
        // error.
        KMA.getSettings().edit().putString("favoritesFilename", "favorites1.json").commit();
        assertTrue(FavoritesManager.getFavoriteRecipes(activity).isEmpty());

        AppHost.forgetCaches();
        // The JSON breaks off after the first recipe; the recipe read before the break is kept, so
        // the list has one entry.
        write("favorites1.json", "[" + r2 + ",{\"id\":");
        assertEquals(1, FavoritesManager.getFavoriteRecipes(activity).size());
    }

    /**
     * Writes raw text into the app's private files, where FavoritesManager reads its file by name.
     */
    private static void write(String name, String text) throws Exception {
        OutputStreamWriter writer = new OutputStreamWriter(KMA.getContext().openFileOutput(name, Context.MODE_PRIVATE));
        writer.write(text);
        writer.close();
    }
}
