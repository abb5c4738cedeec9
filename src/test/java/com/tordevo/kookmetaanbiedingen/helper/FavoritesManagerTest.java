/*
 * Tests FavoritesManager's static favorites list and its file, using a plain Robolectric Activity.
 * Adding a recipe puts it first and writes a new file, whose name the favoritesFilename setting
 * keeps. Updating replaces copies by id. A save that cannot write shows a toast and rolls back.
 * forget nulls the private static recipes field, so the next call must read the file again; that
 * is how the tests see what was persisted. setUp calls forget so no list leaks in from an earlier
 * test.
 */
package com.tordevo.kookmetaanbiedingen.helper;

import android.app.Activity;

import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.datamodel.Recipe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Saving, replacing and the failed save of the favorites file. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesManagerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        forget();
        activity = Robolectric.setupActivity(Activity.class);
    }

    private static void forget() throws Exception {
        Field recipes = FavoritesManager.class.getDeclaredField("recipes");
        recipes.setAccessible(true);
        // The field is static, hence the null target.
        recipes.set(null, null);
    }

    private static Recipe recipe(String id, String nickname) throws InterruptedException {
        // It also keeps two saves from sharing a name, which would break the check that the old
        // file is deleted.
        Thread.sleep(2); // each save names its file after the current millisecond
        return Recipe.fromJSON("{\"id\":\"" + id + "\",\"nickname\":\"" + nickname + "\",\"media\":[]}");
    }

    private static String file() {
        // Null until the first save.
        return KMA.getSettings().getString("favoritesFilename", null);
    }

    @Test
    public void favoriteGoesOnTopIntoANewFileThatIsReadBack() throws Exception {
        assertTrue(FavoritesManager.favoriteRecipe(activity, recipe("a", "A")));
        String first = file();
        assertTrue(FavoritesManager.favoriteRecipe(activity, recipe("b", "B")));
        // The second save writes a new favorites<digits>.json file and deletes the first.
        assertTrue(file().matches("favorites\\d+\\.json"));
        assertFalse(new File(activity.getFilesDir(), first).exists());

        forget();
        // Read from the file after forget: newest first.
        List<Recipe> read = FavoritesManager.getFavoriteRecipes(activity);
        assertEquals("B", read.get(0).nickname);
        assertEquals("A", read.get(1).nickname);
        // Matching is by id only, so a different nickname still counts as a favorite.
        assertTrue(FavoritesManager.isFavoriteRecipe(activity, recipe("a", "")));
    }

    @Test
    public void updateReplacesEveryCopyWithTheSameIdAndSavesOnlyOnMatch() throws Exception {
        FavoritesManager.favoriteRecipe(activity, recipe("a", "old"));
        // The same id added twice gives two entries.
        FavoritesManager.favoriteRecipe(activity, recipe("a", "old"));
        String saved = file();
        FavoritesManager.updateFavorite(activity, recipe("x", "other"));
        // An update without a match saves nothing, so the file name stays.
        assertEquals(saved, file());

        // Every entry with this id is replaced, both copies here.
        FavoritesManager.updateFavorite(activity, recipe("a", "new"));
        forget();
        List<Recipe> read = FavoritesManager.getFavoriteRecipes(activity);
        assertEquals(2, read.size());
        assertEquals("new", read.get(0).nickname);
        assertEquals("new", read.get(1).nickname);
    }

    @Test
    public void failedSaveShowsToastAndUndoesTheChange() throws Exception {
        Recipe a = recipe("a", "A");
        FavoritesManager.favoriteRecipe(activity, a);
        String saved = file();
        File dir = activity.getFilesDir();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        // Swapping the files directory for a plain file makes every later write fail.
        assertTrue(dir.delete() && dir.createNewFile());

        // Adding reports the failed write by returning false.
        assertFalse(FavoritesManager.favoriteRecipe(activity, recipe("b", "B")));
        assertEquals("Niet genoeg opslagruimte om recepten te bewaren", ShadowToast.getTextOfLatestToast());
        // Removing fails the same way.
        assertFalse(FavoritesManager.unfavoriteRecipe(activity, a));
        List<Recipe> kept = FavoritesManager.getFavoriteRecipes(activity);
        assertEquals(1, kept.size());
        assertEquals("a", kept.get(0).id);
        // The list still holds only the first recipe, and the setting still names the old file, so
        // the failed change was undone.
        assertEquals(saved, file());
    }
}
