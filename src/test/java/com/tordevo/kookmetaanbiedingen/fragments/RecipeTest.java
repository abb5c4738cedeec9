/*
 * Exercises the recipe screen inside MainActivity. It covers opening a recipe from an overview
 * card, a deep link or showRecipe, the texts bound to the screen, offline and missing-recipe
 * errors with retry, the favorite, share, author, nutrition, extra-content and remark buttons, and
 * Back/Up to the overview. setUp starts the backend and marks onboarding finished with two
 * retailers before each test. main builds the activity and stores it in the activity field, which
 * every other helper reads. open creates the activity only if none exists, so one test can open
 * several recipes in turn. The last test parses a hand-written JSON recipe to check how ingredient
 * amounts are formatted and how steps are renumbered.
 */
package com.tordevo.kookmetaanbiedingen.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.AppHost;
import com.tordevo.kookmetaanbiedingen.AppTestCase;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.MainActivity;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.datamodel.Recipe;
import com.tordevo.kookmetaanbiedingen.helper.FavoritesManager;
import com.tordevo.kookmetaanbiedingen.settings.AboutActivity;
import com.tordevo.kookmetaanbiedingen.ui.AspectTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recipe screen, its buttons and Back/Up, against the backend stand-in; and the ingredient and step rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RecipeTest extends AppTestCase {
    /**
     * Null until main or open first runs; the helpers loaded, shown, text, title and next all read
     * it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.startBackend();
        // Committed before any activity is built, so MainActivity goes to the overview instead of
        // onboarding.
        KMA.getSettings().edit().putBoolean("isOnboardingFinished1.7", true).putString("supermarkets", "ah,jumbo").commit();
    }

    private MainActivity main(Intent intent) {
        // A null intent is a plain launch; a VIEW intent exercises deep-link handling.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    /** Opens a recipe by id as the app does and waits until its steps are shown. */
    private View open(String id) {
        if (activity == null) {
            main(null);
        }
        // Opens the recipe by id, the way the app does.
        activity.showRecipe(id, null, false, null);
        // Returns on success or on the error layout, so tests can then assert which state they
        // got.
        assertTrue(AppHost.waitFor(10000, () -> loaded() || shown(R.id.linearLayoutError)));
        // The children of the container are the screen's blocks, which lets extraContent test find
        // a block by position.
        return activity.findViewById(R.id.linearLayoutRecipeContainer);
    }

    private boolean loaded() {
        ViewGroup steps = (ViewGroup) activity.findViewById(R.id.linearLayoutInstructions);
        // The steps layout existing with at least one child is the sign that a recipe is bound.
        return steps != null && steps.getChildCount() > 0;
    }

    private boolean shown(int id) {
        View view = activity.findViewById(id);
        // Checks only the view's own visibility, unlike isShown, which also checks the parents.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        // Assumes the id exists and is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String title() {
        // The toolbar title tells a recipe ("Kip pesto pasta") from the overview ("Koken met
        // Aanbiedingen").
        return text(R.id.toolbarTitle);
    }

    private Intent next() {
        // Each call pops the next started intent, so successive calls see successive starts; it
        // returns null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void overviewCardOpensRecipeAndBackReturnsToTab() {
        main(null);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewRecipes);
        assertTrue(AppHost.waitFor(15000, () -> AppHost.texts(list).contains("Kip pesto pasta")));
        View card = list.getChildAt(0);
        // getLeft/getTop put the tap at the card's center, in the list's coordinates.
        float x = card.getLeft() + card.getWidth() / 2f, y = card.getTop() + card.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(AppHost.waitFor(5000, this::loaded));

        String texts = AppHost.texts(activity.findViewById(R.id.linearLayoutRecipeContainer));
        assertEquals("Kip pesto pasta", title());
        assertTrue(texts, texts.startsWith("Redactie - Onze redactie\n"));
        // (?s) lets .* span lines. The pattern needs a "t/m <day>" line ending in "dag", followed
        // later by a "€2.00" line.
        assertTrue(texts, texts.matches("(?s).*\nt/m \\w+dag\n.*\n€2\\.00\n.*"));
        // Ingredient line, then the offered product with a non-breaking space inside its amount,
        // then the old and new price.
        assertTrue(texts, texts.contains("\nKipfilet (300 gram)\nAH Kipfilet (500\u00A0gram)\n€5.49\n€3.99\n"));
        // Piece amounts come before the name, and halves are written as 1/2.
        assertTrue(texts, texts.contains("\n1 Ui\n1/2 Knoflook\n"));
        assertTrue(texts, texts.contains("\nBasisingrediënten\nOlijfolie\nZout\n"));
        // Each step number is on its own line before the step's text.
        assertTrue(texts, texts.contains("\n1\nKook de pasta volgens de verpakking.\n2\n"));
        // The closing line follows the last step.
        assertTrue(texts, texts.contains("\n3\nMeng de pasta met de kip en de pesto.\nEet smakelijk!\n"));

        // Back leaves the recipe and returns to the overview list and its title.
        activity.onBackPressed();
        assertTrue(AppHost.waitFor(3000, () -> activity.findViewById(R.id.recyclerViewRecipes) != null));
        assertEquals("Koken met Aanbiedingen", title());
    }

    @Test
    public void deepLinkFetchesRecipeWithPromotionAndUpReturnsToTab() {
        // A launch URL with nothing cached, so the screen must fetch the recipe itself.
        main(new Intent(Intent.ACTION_VIEW, Uri.parse("http://kookmetaanbiedingen.nl/recept/tomatensoep/")));
        assertTrue(AppHost.waitFor(10000, this::loaded));

        String texts = AppHost.texts(activity.findViewById(R.id.linearLayoutRecipeContainer));
        assertEquals("Romige tomatensoep", title());
        // An ingredient on promotion shows the product with its original and reduced price.
        assertTrue(texts, texts.contains("\nTomaat (800 gram)\nTrostomaten (500\u00A0gram)\n€1.79\n€1.34\n"));
        assertTrue(texts, texts.contains("\nKookroom (125 milliliter)\nGeraspte kaas (50 gram)\nGeraspte kaas\nTip\n"));
        // the retailer icon comes from its own image load
        assertTrue(AppHost.waitFor(3000, () -> ((TextView) activity.findViewById(R.id.textViewOfferValidity)).getCompoundDrawables()[0] != null));
        // the kcal button without nutrition
        assertEquals("??? kcal", text(R.id.buttonNutritionText));
        // Without nutrition data the kcal label shows ??? and the button cannot be pressed.
        assertFalse(activity.findViewById(R.id.buttonNutrition).isEnabled());

        // android.R.id.home is the Up item.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(AppHost.waitFor(3000, () -> activity.findViewById(R.id.recyclerViewRecipes) != null && title().equals("Koken met Aanbiedingen")));
    }

    @Test
    public void offlineShowsRetryWhichLoadsAndMissingRecipeShowsLoadError() {
        main(null);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored before retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A disconnected Wi-Fi network makes the app take its offline branch.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        open("kip-pesto-pasta");
        assertEquals(activity.getString(R.string.error_noconnection), text(R.id.textViewError));

        // Restored before Retry; otherwise the retry would take the offline branch again.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.buttonRetry).performClick();
        assertTrue(AppHost.waitFor(10000, this::loaded));
        assertEquals("Kip pesto pasta", title());

        // An unknown id loads with a connection but fails, which gives a different error text than
        // offline.
        open("bestaat-niet");
        assertEquals(activity.getString(R.string.recipe_detail_load_error), text(R.id.textViewError));
    }

    @Test
    public void favoriteButtonSavesToFileAndTabAndRemoves() throws Exception {
        open("kip-pesto-pasta");
        View button = activity.findViewById(R.id.buttonFavorite);
        // The label changes, and the saved JSON now holds the recipe's textId.
        button.performClick();
        assertEquals("Bewaard", text(R.id.buttonFavoriteText));
        assertTrue(favoritesFile().contains("\"textId\":\"kip-pesto-pasta\""));

        // A second tap removes the recipe from both the label and the file.
        button.performClick();
        assertEquals("Bewaar", text(R.id.buttonFavoriteText));
        assertFalse(favoritesFile().contains("kip-pesto-pasta"));

        // Saves the recipe again, so the favorites tab has it to show.
        button.performClick();
        activity.findViewById(R.id.textViewTabFavorites).performClick();
        // Opening the favorites tab leaves the recipe; the content frame must then list the saved
        // recipe.
        assertTrue(AppHost.waitFor(3000, () -> title().equals("Koken met Aanbiedingen") && AppHost.texts(activity.findViewById(R.id.content_frame)).contains("Kip pesto pasta")));
    }

    private String favoritesFile() throws Exception {
        // The file name is read from settings every time, because each save writes a new file.
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), KMA.getSettings().getString("favoritesFilename", null)).toPath()), "UTF-8");
    }

    @Test
    public void shareSendsLinkThroughChooser() {
        open("kip-pesto-pasta");
        activity.findViewById(R.id.buttonShare).performClick();
        Intent chooser = next();
        // Share goes through a chooser, which wraps the real send intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the recipe's web link built from its textId; the subject is the title
        // plus the app name.
        assertEquals("http://recipes.example/recept/kip-pesto-pasta/", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Kip pesto pasta - Koken met Aanbiedingen", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void authorAndWebsiteOpenRedirectAndSpecialProfileOpensAbout() {
        open("gevulde-paprika");
        activity.findViewById(R.id.textViewAuthor).performClick();
        // An author with a website: tapping the name starts a VIEW of the app redirect, with the
        // site URL-encoded in its url parameter.
        assertEquals("http://recipes.example/appredirect/?url=http%3A%2F%2Fsanne-kookt.example%2F", next().getDataString());
        assertEquals("Bezoek ‘Sanne kookt’", text(R.id.buttonWebsite));
        activity.findViewById(R.id.buttonWebsite).performClick();
        // The website button in the footer names the site and leads to the same redirect.
        assertEquals("http://recipes.example/appredirect/?url=http%3A%2F%2Fsanne-kookt.example%2F", next().getDataString());

        open("kip-pesto-pasta");
        // For this recipe's author the footer is hidden, and tapping the name opens AboutActivity
        // instead.
        assertFalse(shown(R.id.linearLayoutAuthorFooter));
        activity.findViewById(R.id.textViewAuthor).performClick();
        assertEquals(AboutActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void kcalButtonShowsNutritionDialog() {
        open("kip-pesto-pasta");
        assertEquals("600 kcal", text(R.id.buttonNutritionText));
        activity.findViewById(R.id.buttonNutrition).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String texts = AppHost.texts(dialog.getWindow().getDecorView());
        // The dialog gives energy in kcal and kJ, then each nutrient's label on one line and its
        // grams on the next.
        assertTrue(texts, texts.contains("600 kcal (2510 kJ)\n"));
        for (String value : new String[]{"Eiwitten\n38 g", "Koolhydraten\n62 g", "suikers\n6 g", "Vetten\n22 g", "verzadigd\n5 g", "Voedingsvezels\n4 g"}) {
            assertTrue(texts, texts.contains(value));
        }
    }

    @Test
    public void extraContentShownAtPositionAndTapOpensUrlElseToast() {
        ViewGroup parent = (ViewGroup) open("kip-pesto-pasta");
        // The extra-content block sits directly before the ingredients layout in the container,
        // hence the index minus one.
        TextView block = (TextView) parent.getChildAt(parent.indexOfChild(activity.findViewById(R.id.linearLayoutIngredients)) - 1);
        assertEquals("Bekijk ook de video bovenaan!", block.getText().toString());
        assertEquals(0xFFFFFFFF, block.getCurrentTextColor());
        // The exact opaque text and background colors of the block.
        assertEquals(0xFFFB8C00, ((ColorDrawable) block.getBackground()).getColor());

        // checkActivities(true) makes startActivity fail for intents no registered activity can
        // handle, so both branches of the tap can be reached.
        shadowOf(activity.getApplication()).checkActivities(true);
        block.performClick();
        // While the activity is registered, a tap opens the block's link.
        assertEquals("http://recipes.example/recept/kip-pesto-pasta/", next().getDataString());
        // With the component removed the start fails, and the tap shows a toast instead.
        shadowOf(activity.getPackageManager()).removeActivity(activity.getComponentName());
        block.performClick();
        assertEquals("Actie kon niet uitgevoerd worden", ShadowToast.getTextOfLatestToast());

        // a block with a ratio (height over width) fits bounds that limit both sides
        AspectTextView fitted = new AspectTextView(activity, 0.5f);
        // With ratio 0.5 and both sides at most 100, the width takes 100 and the height 100 × 0.5
        // = 50, which fits under its limit.
        fitted.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        assertEquals("100x50", fitted.getMeasuredWidth() + "x" + fitted.getMeasuredHeight());
    }

    @Test
    public void remarkButtonMailsWithRecipeName() {
        open("kip-pesto-pasta");
        activity.findViewById(R.id.buttonSuggestions).performClick();
        Intent mail = next();
        // The remark button starts a mailto intent whose subject quotes the recipe name.
        assertEquals("mailto:contact@recipes.example", mail.getDataString());
        assertEquals("Opmerking over recept \"Kip pesto pasta\"", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void ingredientAmountsAndInstructionStepsFollowTheRules() {
        // showRecipe needs a running activity, even for a recipe parsed locally.
        main(null);
        // Instructions are paragraphs separated by <br/><br/>, with leading numbers written as "3.
        // ", "7." and "9 ".
        Recipe recipe = Recipe.fromJSON("{\"id\":\"t\",\"textId\":\"t\",\"nickname\":\"100% Test\",\"image\":{\"url\":\"http://x/i.jpg\"},"
                + "\"user\":{\"name\":\"A\",\"specialProfile\":\"kookmetaanbiedingen\"},"
                + "\"instructions\":\"3. Snijd<br/><br/>Tussentekst<br/><br/>7.Bak<br/><br/>9 Eet\",\"ingredients\":["
                + "{\"name\":\"ei\",\"quantity\":0.25,\"unit\":\"piece\",\"unit_id\":1,\"unit_name\":\"stuks\"},"
                + "{\"name\":\"ui\",\"quantity\":1.5,\"unit\":\"piece\",\"unit_id\":1,\"unit_name\":\"stuks\"},"
                + "{\"name\":\"ijs\",\"quantity\":200,\"unit\":\"gram\",\"unit_id\":2,\"unit_name\":\"gram\"},"
                + "{\"name\":\"water\",\"quantity\":1,\"unit_id\":0,\"unit_name\":\"scheut\"}]}");
        // Binds the parsed recipe directly, without fetching it.
        activity.showRecipe(recipe, null);
        assertTrue(AppHost.waitFor(3000, this::loaded));
        // The nickname becomes the title exactly as given, "%" included.
        assertEquals("100% Test", title());
        // 0.25 piece becomes "1/4", 1.5 stays decimal, grams go in brackets after the name, and
        // unit_id 0 shows the name alone. Names are capitalized, with "ij" as one letter pair.
        assertEquals("1/4 Ei\n1.5 Ui\nIJs (200 gram)\nWater\n", AppHost.texts(activity.findViewById(R.id.linearLayoutIngredients)));
        // Numbered paragraphs are renumbered 1, 2, 3 in order. The unnumbered paragraph stays as
        // plain text between them.
        assertEquals("1\nSnijd\nTussentekst\n2\nBak\n3\nEet\n", AppHost.texts(activity.findViewById(R.id.linearLayoutInstructions)));
        // With no basic ingredients, their header stays hidden.
        assertFalse(shown(R.id.textViewBasicsHeader));
    }
}
