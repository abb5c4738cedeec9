/*
 * Drives the at-home tab of a running MainActivity against the test backend. open() marks
 * onboarding done, stores the chosen generic products in settings, waits for the overview list,
 * then taps the at-home tab and keeps the tab's view in tab. The other helpers type into the
 * ingredient input, tap by raw touch events, read visible texts and the stored choice, and press
 * the snackbar's undo. Tests that hold back background work replace the AsyncTask executor with
 * held::add, so no task runs until runHeld or a loop drains that list, which lets them inspect the
 * list between pages.
 */
package com.tordevo.kookmetaanbiedingen.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.AppHost;
import com.tordevo.kookmetaanbiedingen.AppTestCase;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.MainActivity;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.adapters.AtHomeRecipesAdapter;
import com.tordevo.kookmetaanbiedingen.datamodel.GenericProduct;
import com.tordevo.kookmetaanbiedingen.ui.AtHomeAutocomplete;
import com.tordevo.kookmetaanbiedingen.ui.CustomTypefaceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The at-home tab, from typed ingredients to grouped recipes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AtHomeTest extends AppTestCase {

    /**
     * JSON for the generic products the tests choose; chosen() is compared to these strings with
     * plain string equality, so the field order has to match what the app stores.
     */
    private static final String UI = "{\"id\":3,\"singular\":\"ui\"}";
    private static final String KNOFLOOK = "{\"id\":4,\"singular\":\"knoflook\"}";

    private MainActivity activity;
    private View tab;
    /**
     * Tasks captured by the overridden executor, in the order they were submitted; it stays empty
     * unless a test calls overrideExecutor.
     */
    private final List<Runnable> held = new ArrayList<>();

    private void open(String chosen) {
        backend = AppHost.startBackend();
        // The settings are committed before the activity is built, so it starts with onboarding
        // done and with the chosen products, given as a JSON array.
        KMA.getSettings().edit().putBoolean("isOnboardingFinished1.7", true).putString("supermarkets", "ah,jumbo")
                .putString("athome_genericproducts", chosen).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // as a user does: the overview has loaded before the tab is tapped
        assertTrue(AppHost.waitFor(8000, () -> runHeld() && AppHost.texts(activity.findViewById(R.id.recyclerViewRecipes)).contains("Kip pesto pasta")));
        activity.findViewById(R.id.textViewTabAtHome).performClick();
        assertTrue(AppHost.waitFor(5000, () -> fragment("athome") != null && fragment("athome").getView() != null));
        tab = fragment("athome").getView();
    }

    /** Runs the background tasks held back by the test's executor, if any. */
    private boolean runHeld() {
        // Runs tasks one at a time from the front; a task that queues another is picked up by the
        // same loop. It always returns true, so it can be chained with && inside a waitFor
        // condition.
        while (!held.isEmpty()) {
            held.remove(0).run();
        }
        return true;
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private EditText type(String text) {
        tab.findViewById(R.id.atHomeAutocomplete).performClick();
        assertTrue(AppHost.waitFor(500, () -> tab.findViewById(R.id.editTextIngredientInput).hasFocus()));
        EditText input = (EditText) tab.findViewById(R.id.editTextIngredientInput);
        input.setText(text);
        return input;
    }

    private View card() {
        return tab.findViewById(R.id.atHomeAutocomplete);
    }

    /**
     * A view counts as shown only when it is on screen and fully faded in, so a view still in the
     * middle of a fade does not pass.
     */
    private static boolean shown(View parent, int id) {
        View view = parent.findViewById(id);
        return view.isShown() && view.getAlpha() == 1f;
    }

    private String text(int id) {
        return ((TextView) card().findViewById(id)).getText().toString();
    }

    private String list() {
        return AppHost.texts(tab.findViewById(R.id.recyclerViewRecipes));
    }

    private String chosen() {
        return KMA.getSettings().getString("athome_genericproducts", null);
    }

    /**
     * A down and an up at the same point, 10 ms apart, deliver a tap at exact coordinates rather
     * than a performClick; this is used where the position matters, such as the right end of a tag
     * or a row inside the recycler.
     */
    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Waits for the snackbar action, checks its label, clicks it, then waits until the snackbar
     * has gone, so the next step starts with no snackbar on screen.
     */
    private void undo() {
        assertTrue(AppHost.waitFor(3000, () -> tab.findViewById(R.id.snackbar_action) != null && tab.findViewById(R.id.snackbar_action).isShown()));
        assertEquals("Ongedaan maken", ((TextView) tab.findViewById(R.id.snackbar_action)).getText().toString());
        tab.findViewById(R.id.snackbar_action).performClick();
        assertTrue(AppHost.waitFor(3000, () -> tab.findViewById(R.id.snackbar_action) == null));
    }

    @Test
    public void typedIngredientsFindGroupedRecipesAndOpenOne() {
        open("[]");
        EditText input = type("ui");
        assertTrue(AppHost.waitFor(5000, () -> shown(card(), R.id.textViewResult1)));
        assertEquals("ui", text(R.id.textViewIngredientInputHint));
        Spanned suggestion = (Spanned) ((TextView) card().findViewById(R.id.textViewResult1)).getText();
        assertEquals("Ui", suggestion.toString());
        // The typed "ui" is marked in the suggestion by a typeface span that ends after its first
        // two characters, the part that matched.
        assertEquals(2, suggestion.getSpanEnd(suggestion.getSpans(0, 2, CustomTypefaceSpan.class)[0]));

        // Picking a suggestion stores the product and reloads the list under a heading that names
        // it.
        card().findViewById(R.id.textViewResult1).performClick();
        assertTrue(AppHost.waitFor(5000, () -> list().startsWith("RECEPTEN MET UI\n")));
        assertEquals("[" + UI + "]", chosen());

        input.setText("knof");
        assertTrue(AppHost.waitFor(5000, () -> shown(card(), R.id.textViewResult1)));
        // The done key takes the first suggestion for "knof", so knoflook is added after ui in the
        // tags, in the heading and in the stored list.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(AppHost.waitFor(5000, () -> list().startsWith("RECEPTEN MET UI EN KNOFLOOK\nKip pesto pasta\n")));
        assertEquals("Ui\nKnoflook\n", AppHost.texts(tab.findViewById(R.id.flowLayoutIngredientInput)));
        assertEquals("[" + UI + "," + KNOFLOOK + "]", chosen());

        RecyclerView recycler = (RecyclerView) tab.findViewById(R.id.recyclerViewRecipes);
        View card = recycler.getChildAt(1);
        // Taps the centre of the second row, since the first row is the heading; this opens r1 in
        // a fragment tagged with its id.
        tap(recycler, card.getX() + card.getWidth() / 2f, card.getY() + card.getHeight() / 2f);
        assertTrue(AppHost.waitFor(3000, () -> fragment("r1") != null));
        assertEquals("r1", fragment("r1").getArguments().getString("recipeId"));
    }

    @Test
    public void suggestionsLeaveOutChosenProducts() {
        // With kip already chosen, "ki" suggests only the two other kip products and leaves the
        // third row hidden; the hint shows the first suggestion in lowercase.
        open("[{\"id\":1,\"singular\":\"kip\"}]");
        type("ki");
        assertTrue(AppHost.waitFor(5000, () -> shown(card(), R.id.textViewResult1)));
        assertEquals("Kipfilet", text(R.id.textViewResult1));
        assertEquals("Soepkip", text(R.id.textViewResult2));
        assertFalse(card().findViewById(R.id.textViewResult3).isShown());
        assertEquals("kipfilet", text(R.id.textViewIngredientInputHint));
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void headingsFollowMatchGroupsAcrossPagesAndTheLoadingRowIgnoresTaps() {
        // Holds every AsyncTask, so the list's pages load only when this test runs them.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        open("[" + UI + "," + KNOFLOOK + "]");
        assertTrue(AppHost.waitFor(5000, () -> {
            // Runs held tasks only until the first page shows, leaving the next page's load
            // queued, which is why Zalm is still absent.
            while (!held.isEmpty() && !list().contains("Kip pesto pasta")) {
                held.remove(0).run();
            }
            return list().contains("Kip pesto pasta");
        }));
        assertFalse(list().contains("Zalm"));

        RecyclerView recycler = (RecyclerView) tab.findViewById(R.id.recyclerViewRecipes);
        // The last child is the loading row; tapping it must not open a recipe, which the loop at
        // the end of the test checks.
        View loadingRow = recycler.getChildAt(recycler.getChildCount() - 1);
        tap(recycler, loadingRow.getX() + 10, loadingRow.getY() + 10);
        // Draining the queue loads the next page; the list then ends with the knoflook-only
        // heading, Zalm and its KNOFLOOK match line.
        assertTrue(AppHost.waitFor(5000, () -> runHeld() && list().endsWith("RECEPTEN MET KNOFLOOK\nZalm met spinazie en rijst\nKNOFLOOK\n")));
        List<String> headings = new ArrayList<>();
        for (String line : list().split("\n")) {
            if (line.startsWith("RECEPTEN MET")) {
                headings.add(line);
            }
        }
        // Each heading appears once even though the groups span two pages, in the order both
        // products, ui only, knoflook only.
        assertEquals("[RECEPTEN MET UI EN KNOFLOOK, RECEPTEN MET UI, RECEPTEN MET KNOFLOOK]", headings.toString());
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(shown instanceof RecipeFragment);
        }
    }

    @Test
    public void restoredListLoadsTheNextPageFromItsLoadingRow() {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        open("[" + UI + "," + KNOFLOOK + "]");
        assertTrue(AppHost.waitFor(5000, () -> runHeld() && list().contains("Kip pesto pasta")));
        RecyclerView recycler = (RecyclerView) tab.findViewById(R.id.recyclerViewRecipes);
        // Saves the loaded adapter's state and builds a fresh adapter from it, without attaching
        // the new adapter to the recycler.
        Bundle state = new Bundle();
        ((AtHomeRecipesAdapter) recycler.getAdapter()).onSaveInstanceState(state);

        AtHomeRecipesAdapter restored = new AtHomeRecipesAdapter(activity, state);
        List<AtHomeRecipesAdapter.OnStatusChangeListener.Status> statuses = new ArrayList<>();
        restored.setOnStatusChangeListener(statuses::add);
        int loadingRow = restored.getItemCount() - 1;
        // Creates and binds a holder for the restored loading row by hand, which is what starts
        // the next page's load; the listener then reports RECIPES once that page arrives.
        restored.onBindViewHolder(restored.onCreateViewHolder(recycler, restored.getItemViewType(loadingRow)), loadingRow);
        assertTrue(AppHost.waitFor(5000, () -> runHeld() && statuses.contains(AtHomeRecipesAdapter.OnStatusChangeListener.Status.RECIPES)));
        // The new page is appended after the restored items, so the last recipe is Zalm from the
        // second page.
        assertEquals("Zalm met spinazie en rijst", restored.getRecipeAtPosition(restored.getItemCount() - 1).name);
    }

    @Test
    public void autocompleteWithoutListenersTakesAndDropsProducts() {
        open("[]");
        // A bare autocomplete with no listeners, added to the activity so that it gets laid out;
        // setGenericProducts then gives it one tag.
        AtHomeAutocomplete autocomplete = new AtHomeAutocomplete(activity);
        activity.addContentView(autocomplete, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        GenericProduct ui = new GenericProduct();
        ui.singular = "ui";
        autocomplete.setGenericProducts(new GenericProduct[]{ui}, null, true);
        ViewGroup flow = (ViewGroup) autocomplete.findViewById(R.id.flowLayoutIngredientInput);
        assertTrue(AppHost.waitFor(3000, () -> flow.getChildAt(0).getWidth() > 0));
        // deleted before any lookup ran
        View tag = flow.getChildAt(0);
        // A tap 5 px from the tag's right edge removes the tag even though no listener is set.
        tap(tag, tag.getWidth() - 5, tag.getHeight() / 2f);
        assertEquals(0, autocomplete.getSelectedGenericProducts().length);

        EditText input = (EditText) autocomplete.findViewById(R.id.editTextIngredientInput);
        input.setText("knof");
        assertTrue(AppHost.waitFor(5000, () -> shown(autocomplete, R.id.textViewResult1)));
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        input.setText("ui");
        assertTrue(AppHost.waitFor(5000, () -> shown(autocomplete, R.id.textViewResult1)));
        autocomplete.findViewById(R.id.textViewResult1).performClick();
        // The done key and then a suggestion click each add a tag, in that order.
        assertEquals("Knoflook\nUi\n", AppHost.texts(flow));
        assertEquals(2, autocomplete.getSelectedGenericProducts().length);
    }

    @Test
    public void removedTagsUpdateTheListAndComeBackOnUndo() {
        open("[" + UI + "," + KNOFLOOK + "]");
        assertEquals("Ui\nKnoflook\n", AppHost.texts(tab.findViewById(R.id.flowLayoutIngredientInput)));
        // type("") focuses the empty input; delete on an empty input removes the last tag,
        // knoflook, and the list reloads under ui alone.
        EditText input = type("");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(AppHost.waitFor(5000, () -> list().startsWith("RECEPTEN MET UI\n")));
        assertEquals("[" + UI + "]", chosen());
        undo();
        assertTrue(AppHost.waitFor(5000, () -> list().startsWith("RECEPTEN MET UI EN KNOFLOOK\n")));

        View tag = ((ViewGroup) tab.findViewById(R.id.flowLayoutIngredientInput)).getChildAt(0);
        // Tapping the right end of the first tag removes ui, which leaves only knoflook stored.
        tap(tag, tag.getWidth() - 5, tag.getHeight() / 2f);
        // undone before the list reloads, which may outlast the snackbar
        assertTrue(AppHost.waitFor(5000, () -> ("[" + KNOFLOOK + "]").equals(chosen())));
        undo();
        // the first tag comes back first: in the tags, the stored list and the heading alike
        assertTrue(AppHost.waitFor(5000, () -> ("[" + UI + "," + KNOFLOOK + "]").equals(chosen())));
        assertTrue(AppHost.waitFor(5000, () -> list().startsWith("RECEPTEN MET UI EN KNOFLOOK\n")));
        assertEquals("Ui\nKnoflook\n", AppHost.texts(tab.findViewById(R.id.flowLayoutIngredientInput)));
    }

    @Test
    public void tagsFillARowWholeThenWrap() {
        // Five tags of different lengths: the first four share a row and the fifth wraps onto the
        // next.
        open("[{\"id\":19,\"singular\":\"aardappel\"},{\"id\":2,\"singular\":\"paprika\"}," + KNOFLOOK
                + ",{\"id\":10,\"singular\":\"courgette\"},{\"id\":11,\"singular\":\"champignons\"}]");
        ViewGroup flow = (ViewGroup) tab.findViewById(R.id.flowLayoutIngredientInput);
        assertTrue(AppHost.waitFor(3000, () -> flow.getChildAt(0).getWidth() > 0));
        for (int i = 0; i < 5; i++) {
            Rect shown = new Rect();
            // Each tag's visible rect is as wide as the tag, so no tag is cut off at the end of
            // its row.
            assertTrue(flow.getChildAt(i).getGlobalVisibleRect(shown));
            assertEquals(flow.getChildAt(i).getWidth(), shown.width());
        }
        assertEquals(flow.getChildAt(0).getTop(), flow.getChildAt(3).getTop());
        assertTrue(flow.getChildAt(4).getTop() > flow.getChildAt(3).getTop());
    }

    @Test
    public void suggestionRowsForEmptyInputNoMatchFailureAndOffline() {
        open("[]");
        // A query that matches no product shows the no-results row.
        EditText input = type("xyz");
        assertTrue(AppHost.waitFor(5000, () -> shown(card(), R.id.textViewNoResults)));

        // With the backend stopped, an empty input shows neither the error row nor the no-results
        // row within a second.
        backend.stop();
        input.setText("");
        assertFalse(AppHost.waitFor(1000, () -> card().findViewById(R.id.textViewError).isShown()));
        assertFalse(card().findViewById(R.id.textViewNoResults).isShown());

        input.setText("kip");
        // A failed lookup shows the error row; clicking it after the backend is restarted repeats
        // the query and shows its result.
        assertTrue(AppHost.waitFor(5000, () -> shown(card(), R.id.textViewError)));
        backend = AppHost.startBackend();
        card().findViewById(R.id.textViewError).performClick();
        assertTrue(AppHost.waitFor(5000, () -> "Kip".equals(text(R.id.textViewResult1)) && shown(card(), R.id.textViewResult1)));

        // Clearing the active network makes the next lookup show the no-connection row rather than
        // the error row.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        input.setText("ui");
        assertTrue(AppHost.waitFor(5000, () -> shown(card(), R.id.textViewNoConnection)));
    }

    @Test
    public void recipeListStatesForNoRecipesNoChoiceAndFailure() {
        // A product with no recipes (id 99) gives the no-recipes message.
        open("[{\"id\":99,\"singular\":\"appel\"}]");
        assertTrue(AppHost.waitFor(8000, () -> shown(tab, R.id.textViewNoRecipes)));

        EditText input = type("");
        // Deleting the only product empties the stored list and brings back the hint and the
        // background image.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(AppHost.waitFor(8000, () -> shown(tab, R.id.textViewHint) && shown(tab, R.id.imageViewBackground)));
        assertEquals("[]", chosen());

        input.setText("ui");
        assertTrue(AppHost.waitFor(5000, () -> shown(card(), R.id.textViewResult1)));
        // The backend stops after the suggestion has arrived, so choosing it fails while loading
        // recipes and shows the tab's error view.
        backend.stop();
        card().findViewById(R.id.textViewResult1).performClick();
        assertTrue(AppHost.waitFor(8000, () -> shown(tab, R.id.textViewError)));
    }
}
