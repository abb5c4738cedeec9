/*
 * Shows the user's favorite recipes in a vertical list backed by a FavoritesRecipeAdapter that is
 * filtered by search text and refreshed on every resume. Because the fragment is retained, the
 * adapter outlives view recreation: it is built once and then re-attached to each new
 * RecyclerView. Taps on a recipe go to MainActivity, which opens it by id or from the Recipe
 * object itself, depending on connectivity.
 */
package com.tordevo.kookmetaanbiedingen.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.MainActivity;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.adapters.FavoritesRecipeAdapter;
import com.tordevo.kookmetaanbiedingen.datamodel.Recipe;

public class FavoritesFragment extends Fragment implements SearchView.OnQueryTextListener,
		FavoritesRecipeAdapter.OnRecipeClickListener {

	private FavoritesRecipeAdapter recipeAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View rootView =  inflater.inflate(R.layout.fragment_favorites, container, false);
		RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewRecipes);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// Only the first view creation builds the adapter and applies the activity's stored
		// filter; later recreations reuse the retained adapter and its current filter.
		if(recipeAdapter == null) {
			recipeAdapter = new FavoritesRecipeAdapter(getActivity());

			// The cast requires the host activity to be a MainActivity.
			if(((MainActivity)getActivity()).favoritesFilter != null) {
				recipeAdapter.setFilter(((MainActivity)getActivity()).favoritesFilter);
			}
		}

		recipeAdapter.setOnRecipeClickListener(this);
		recyclerView.setAdapter(recipeAdapter);

		// Keeps this fragment instance, and with it the adapter field, across activity recreation.
		setRetainInstance(true);

		return rootView;
	}

	@Override
	public void onResume() {
		// Each resume reports a "Favorites" screen view to the app's analytics tracker.
		Tracker t = ((KMA) getActivity().getApplication()).getTracker();
		t.setScreenName("Favorites");
		t.send(new HitBuilders.AppViewBuilder().build());

		// The adapter is null if no view was created yet.
		if(recipeAdapter != null) {
			recipeAdapter.refresh();
		}

		super.onResume();
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		// Submit and change apply the same filter, so the list narrows while typing; returning
		// false leaves default SearchView handling in place.
		recipeAdapter.setFilter(s);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		recipeAdapter.setFilter(s);
		return false;
	}

	@Override
	public void onReicpeClicked(Recipe recipe, View v) {

		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means no active network and takes the offline branch below unless the
		// recipe has no user.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// Offline with a locally stored recipe: show it from the stored data
		if(recipe.user == null || (networkInfo != null && networkInfo.isConnected())) {

			((MainActivity) getActivity()).showRecipe(recipe.id, recipe.image.url, true, v.findViewById(R.id.imageView));

		} else {

			((MainActivity) getActivity()).showRecipe(recipe, v.findViewById(R.id.imageView));

		}
	}
}
