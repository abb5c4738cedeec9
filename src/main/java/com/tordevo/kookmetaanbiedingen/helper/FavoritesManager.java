/*
 * Keeps the user's favourite recipes in one static in-memory list that mirrors a JSON array file
 * in app-private storage. Every public method first calls load, which reads the file only once per
 * process. Changes are made in memory; save then writes the whole list to a freshly named file,
 * records that name in settings and deletes the previous file. When a save fails, favoriteRecipe
 * and unfavoriteRecipe undo their in-memory change, while the update methods keep theirs.
 */
package com.tordevo.kookmetaanbiedingen.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.datamodel.Recipe;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

public class FavoritesManager {
	private static final String DEFAULT_FAVORITES_FILENAME = "favorites.json";
	private static final String FAVORITES_FILENAME_FORMAT = "favorites%d.json";

	/**
	 * Null until the first load; after that it is the shared, mutable list every method uses, with
	 * the newest favourite first.
	 */
	private static ArrayList<Recipe> recipes;

	private static void load(Activity activity) {
		if (recipes == null) {
			recipes = new ArrayList<>();

			JsonReader reader = null;
			try {
				// The current file name comes from settings and falls back to favorites.json
				// before any save has happened.
				reader = new JsonReader(new InputStreamReader(KMA.getContext().openFileInput(KMA.getSettings().getString(KMA.SETTING_FAVORITES_FILENAME, DEFAULT_FAVORITES_FILENAME))));
				final Gson gson = Recipe.getGsonBuilder().create();

				reader.beginArray();
				while (reader.hasNext()) {
					Recipe recipe = gson.fromJson(reader, new TypeToken<Recipe>(){}.getType());
					recipes.add(recipe);
				}
				reader.endArray();

				reader.close();
			} catch (Exception e) {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignored) { }
				}
				// A missing file just means there are no favourites yet. Other errors go to the
				// analytics tracker, and any recipes parsed before the error stay in the list.
				if (!(e instanceof FileNotFoundException))
				{
					final StringWriter sw = new StringWriter();
					final PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					((KMA)activity.getApplication()).getTracker().send(new HitBuilders.EventBuilder("error", "load_favorites").setLabel(sw.toString()).build());
				}
			}
		}
	}

	private static boolean save(Activity activity, boolean silentFail) {
		final Gson gson = Recipe.getGsonBuilder().create();
		final String previousFavoritesFilename = KMA.getSettings().getString(KMA.SETTING_FAVORITES_FILENAME, DEFAULT_FAVORITES_FILENAME);
		// Names carry the current time in milliseconds, so a time of 12345 gives
		// favorites12345.json and each save uses a new file.
		final String favoritesFilename = String.format(FAVORITES_FILENAME_FORMAT, new Date().getTime());
		JsonWriter writer = null;
		try {
			writer = new JsonWriter(new OutputStreamWriter(KMA.getContext().openFileOutput(favoritesFilename, Context.MODE_PRIVATE)));

			writer.beginArray();
			for (Recipe recipe : recipes)
			{
				gson.toJson(recipe, new TypeToken<Recipe>() { }.getType(), writer);
			}
			writer.endArray();

			writer.close();

			// The new name is recorded only after the file is complete and closed, and only then
			// is the old file deleted.
			final SharedPreferences.Editor editor = KMA.getSettings().edit();
			editor.putString(KMA.SETTING_FAVORITES_FILENAME, favoritesFilename);
			editor.apply();

			KMA.getContext().deleteFile(previousFavoritesFilename);

			return true;
		} catch (Exception e) {
			// The partly written new file goes; the previous one is still the recorded one.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ignored) { }
			}
			KMA.getContext().deleteFile(favoritesFilename);
			if (!silentFail)
				Toast.makeText(KMA.getContext(), "Niet genoeg opslagruimte om recepten te bewaren", Toast.LENGTH_LONG).show();

			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			((KMA)activity.getApplication()).getTracker().send(new HitBuilders.EventBuilder("error", "save_favorites").setLabel(sw.toString()).build());
			return false;
		}
	}

	public static boolean favoriteRecipe(Activity activity, Recipe recipe) {
		load(activity);

		// There is no duplicate check, so a recipe already in the list is added again.
		recipes.add(0, recipe);

		if (save(activity, false))
		{
			return true;
		}
		else
		{
			recipes.remove(0);
			return false;
		}
	}

	public static boolean unfavoriteRecipe(Activity activity, Recipe recipe) {
		load(activity);

		// Only the first entry with a matching id is removed, and the list is saved even when
		// nothing matched.
		int index = -1;
		for (int i = 0; i < recipes.size(); i++)
		{
			if (recipes.get(i).id.equals(recipe.id))
			{
				index = i;
				recipes.remove(i);
				break;
			}
		}

		if (save(activity, false))
		{
			return true;
		}
		else
		{
			if (index != -1)
			{
				// Re-inserts the passed recipe object, not the removed entry, at its former index.
				recipes.add(index, recipe);
			}
			return false;
		}
	}

	public static boolean isFavoriteRecipe(Activity activity, Recipe recipe) {
		load(activity);

		for (int i = 0; i < recipes.size(); i++)
		{
			if (recipes.get(i).id.equals(recipe.id))
			{
				return true;
			}
		}

		return false;
	}

	public static ArrayList<Recipe> getFavoriteRecipes(Activity activity) {
		load(activity);

		// Returns the shared list itself; edits made through it are written only by a later save.
		return recipes;
	}

	public static void updateFavorite(Activity activity, Recipe recipe) {
		load(activity);

		boolean shouldSave = false;
		// Every entry with the same id is replaced. Nothing is saved when no entry matches, and a
		// failed silent save keeps the replacements in memory.
		for(int i = 0; i < recipes.size(); i++) {
			if (recipe.id.equals(recipes.get(i).id)) {
				recipes.set(i, recipe);
				shouldSave = true;
			}
		}
		if (shouldSave)
		{
			save(activity, true);
		}
	}

	public static void updateFavorites(Activity activity, ArrayList<Recipe> updatedRecipes) {
		load(activity);

		boolean shouldSave = false;
		// The nested scan costs updatedRecipes.size() times recipes.size() comparisons, and a
		// failed save here shows a toast.
		for(Recipe updatedRecipe: updatedRecipes) {
			for(int i = 0; i < recipes.size(); i++) {
				if (updatedRecipe.id.equals(recipes.get(i).id)) {
					recipes.set(i, updatedRecipe);
					shouldSave = true;
				}
			}
		}
		if (shouldSave)
		{
			save(activity, false);
		}
	}
}
