/*
 * Shows one recipe screen: the recipe comes as JSON in the arguments or, failing that, is
 * downloaded by GetRecipeTask using the recipeId argument, and init then builds every section.
 * init fills a media pager with bullets and arrows, the author line, offer validity and savings,
 * ingredient rows, a grid of basics, server-described extra views, numbered instructions and the
 * action buttons, then fades the content in. Lifecycle methods pause and resume app indexing and
 * analytics timing, cancel and retry the load, and release video players. setFullscreen,
 * updateNavigationControls and onBackPressed are public hooks that change the screen chrome and
 * pass back presses to the current video page.
 */
package com.tordevo.kookmetaanbiedingen.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NestingFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.gson.reflect.TypeToken;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.MainActivity;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.adapters.RecipeMediaPagerAdapter;
import com.tordevo.kookmetaanbiedingen.datamodel.Ingredient;
import com.tordevo.kookmetaanbiedingen.datamodel.MediaType;
import com.tordevo.kookmetaanbiedingen.datamodel.Recipe;
import com.tordevo.kookmetaanbiedingen.datamodel.RecipeExtraContent;
import com.tordevo.kookmetaanbiedingen.datamodel.RecipeWithContext;
import com.tordevo.kookmetaanbiedingen.helper.ExtraContentButtonPicassoTarget;
import com.tordevo.kookmetaanbiedingen.helper.FavoritesManager;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;
import com.tordevo.kookmetaanbiedingen.helper.ResizedPicassoTarget;
import com.tordevo.kookmetaanbiedingen.settings.AboutActivity;
import com.tordevo.kookmetaanbiedingen.ui.AspectFrameLayout;
import com.tordevo.kookmetaanbiedingen.ui.AspectTextView;
import com.tordevo.kookmetaanbiedingen.ui.CustomViewPager;
import com.tordevo.kookmetaanbiedingen.ui.NotifyingScrollView;
import com.tordevo.kookmetaanbiedingen.ui.RecipeButton;
import com.tordevo.kookmetaanbiedingen.ui.StatefulMediaPlayer;
import com.tordevo.kookmetaanbiedingen.ui.StickerView;
import com.tordevo.kookmetaanbiedingen.ui.animation.AnimationEndListener;
import com.tordevo.kookmetaanbiedingen.ui.animation.TranslateYAnimation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Because onCreateView calls setRetainInstance(true), this instance and its fields (the loaded
 * recipe, the player maps, the selected page) outlive configuration changes, while onCreateView
 * builds a new view each time.
 */
public class RecipeFragment extends NestingFragment {
	/**
	 * Holds the task started from onCreateView or onResume so onPause can cancel it; it is never
	 * reset to null, so after a successful load it still points at the finished task.
	 */
	private GetRecipeTask getRecipeTask = null;
	
	/**
	 * The app indexing view action for the current recipe; it is started in initializeActionbar
	 * and onResume, and ended in onPause and before a replacement is created.
	 */
	private Action currentAppIndexingViewAction;
	/**
	 * Null until parsed from the arguments or set by GetRecipeTask.onPostExecute; most methods
	 * below dereference it and so assume init has already run.
	 */
	private Recipe recipe;
	
	private NotifyingScrollView scrollView;
	
	/**
	 * Video players keyed by media URI, the same key onPageSelected uses for its lookup; entries
	 * are not added in this class, and onStop releases and clears them.
	 */
	public final HashMap<String, StatefulMediaPlayer> videoMediaPlayers = new HashMap<String, StatefulMediaPlayer>();
	public final HashMap<String, SurfaceTexture> videoSurfaceTextures = new HashMap<String, SurfaceTexture>();
	
	/**
	 * Index of the pager page currently shown; it starts at 0 and changes in onPageSelected, and
	 * both trackMediaAction overloads and onBackPressed read the media entry at this index.
	 */
	private int selectedMedia = 0;
	
	private LinearLayout linearLayoutBullets;
	private ImageView buttonPrev;
	private ImageView buttonNext;
	
	private FrameLayout frameLayoutAuthorContainer;
	private TextView textViewAuthor;
	/**
	 * Picasso keeps only weak references to targets, so these fields hold the author and retailer
	 * targets and keep them from being collected before the image arrives.
	 */
	private Target authorImagePicassoTarget;
	private Target retailerImagePicassoTarget;
	/**
	 * Prints up to three decimals and drops trailing zeros, e.g. 2.0 becomes 2 and 1.25 stays
	 * 1.25; the separators follow the default locale.
	 */
	private final static NumberFormat amountFormat = new DecimalFormat("##.###");
	
	/**
	 * Strips a leading number, an optional dot and one optional space, so group 1 of "3. Bak" is
	 * "Bak"; the number shown comes from a counter in initInstructions instead.
	 */
	private final static Pattern stepTextPattern = Pattern.compile("^\\d+\\.? ?(.*)$");
	
	/**
	 * Start of the current viewing period, reset in each onResume and used by onPause for the
	 * viewing-time timing hit.
	 */
	private long startTime;
	
	/**
	 * Kept so onBackPressed can ask it for the fragment of the selected page.
	 */
	private PagerAdapter mediaPagerAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		// A recipe passed as JSON skips the network load entirely; without it recipe stays null,
		// and the branch below fetches the recipe by ID.
		String recipeString = getArguments().getString("recipe");
		if (recipeString != null) {
			recipe = Recipe.fromJSON(recipeString);
		}
		
		setRetainInstance(true);
		
		View rootView = inflater.inflate(R.layout.recipe_detail, container, false);
		
		// When a transition name is given, the header image gets it on Lollipop and later, and it
		// is loaded directly from recipeImageUrl, so the header shows the picture while the
		// content is still hidden or loading.
		if ((getArguments() != null && getArguments().getString("recipeImageTransitionName") != null)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				rootView.findViewById(R.id.recipeImageView)
					.setTransitionName(getArguments().getString("recipeImageTransitionName"));
			}
			if (getArguments().getString("recipeImageUrl") != null) {
				Picasso.with(getActivity())
					.load(getArguments().getString("recipeImageUrl"))
					.fit().centerCrop()
					.into((ImageView) rootView.findViewById(R.id.recipeImageView));
			}
		}
		
		scrollView = (NotifyingScrollView) rootView.findViewById(R.id.scrollViewRecipe);
		scrollView.setOnScrollChangedListener(onScrollChangedListener);
		((MainActivity) getActivity()).showContentUnderActionBar(true, true);
		
		// Without a recipe the content stays invisible behind the progress bar until the download
		// finishes; the callback checks getView because the view may be destroyed by then, and
		// passes a delay of 0.
		if (recipe == null) {
			rootView.findViewById(R.id.scrollViewRecipe).setVisibility(View.INVISIBLE);
			
			final String recipeId = getArguments().getString("recipeId");
			getRecipeTask = new GetRecipeTask(new Runnable() {
				@Override
				public void run() {
					View view = getView();
					if (view != null) {
						init(view, 0);
					}
				}
			}, recipeId);
			getRecipeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// With the recipe already at hand the progress bar is hidden at once, and the content
			// fade starts after 500 ms.
			rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			init(rootView, 500);
		}
		
		return rootView;
	}

	/**
	 * Makes the header image visible again after showRecipe hid it at the end of its fade; this
	 * needs a live view.
	 */
	public void prepareForReturnTransition() {
		getView().findViewById(R.id.recipeImageView).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Cross-fades the progress bar out and the scroll view in over 500 ms each, both starting
	 * after animationDelay milliseconds.
	 */
	private void showRecipe(final View rootView, int animationDelay) {
		AlphaAnimation animationFadeOut = new AlphaAnimation(1.0f, 0.0f);
		AlphaAnimation animationFadeIn = new AlphaAnimation(0.0f, 1.0f);
		animationFadeOut.setDuration(500);
		animationFadeIn.setDuration(500);
		
		// Fill-before keeps each view at its start alpha during the start offset and fill-after
		// keeps the final alpha once finished, so the content does not appear during the delay or
		// snap back afterwards.
		animationFadeOut.setFillBefore(true);
		animationFadeIn.setFillBefore(true);
		
		animationFadeOut.setFillAfter(true);
		animationFadeIn.setFillAfter(true);
		
		animationFadeOut.setStartOffset(animationDelay);
		animationFadeIn.setStartOffset(animationDelay);
		
		final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		// When the fade ends the progress bar leaves the layout and the header image is hidden;
		// prepareForReturnTransition undoes the latter.
		animationFadeOut.setAnimationListener(new AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				progressBar.setVisibility(View.GONE);
				rootView.findViewById(R.id.recipeImageView).setVisibility(View.INVISIBLE);
			}
		});
		progressBar.startAnimation(animationFadeOut);
		rootView.findViewById(R.id.scrollViewRecipe).startAnimation(animationFadeIn);
	}
	
	/**
	 * Downloads the recipe JSON on a thread-pool thread. With no network, or on an exception,
	 * doInBackground posts the error panel and retry button to the main thread itself and returns
	 * null, and onPostExecute then does nothing. On success onPostExecute parses the body, stores
	 * the recipe, sends analytics and posts the callback that runs init.
	 */
	private class GetRecipeTask extends AsyncTask<String, Void, String> {
		private final Runnable onPostExecuteRunnable;
		private final String recipeTextId;
		/**
		 * Load start for the loading-time timing hit; this is separate from the fragment's own
		 * viewing-time startTime field.
		 */
		private final long startTime;
		
		public GetRecipeTask(Runnable onPostExecuteRunnable, String recipeId) {
			this.onPostExecuteRunnable = onPostExecuteRunnable;
			this.recipeTextId = recipeId;
			
			this.startTime = new Date().getTime();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			String response = null;
			
			try {
				// getActivity is called from the background thread here; the connectivity check
				// skips the request when no network is active.
				ConnectivityManager connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					response = KMAUtil.getURL("http://recipes.example/backend/recipe/" + recipeTextId);
				} else {
					// View changes must happen on the main thread, so the error panel is posted
					// through a main-looper Handler and guarded against a destroyed view.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (getView() != null) {
								getView().findViewById(R.id.linearLayoutError).setVisibility(View.VISIBLE);
								getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
								((TextView) getView().findViewById(R.id.textViewError)).setText(getResources().getString(R.string.error_noconnection));
								
								initRetryButton(recipeTextId);
							}
						}
					});
				}
	        } catch (Exception e) {
	        	// Any failure while fetching, including a null activity, shows the generic load
	        	// error instead of the no-connection text.
	        	new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (getView() != null) {
							getView().findViewById(R.id.linearLayoutError).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
							((TextView) getView().findViewById(R.id.textViewError)).setText(getResources().getString(R.string.recipe_detail_load_error));
							
							initRetryButton(recipeTextId);
						}
					}
				});
	        }
			
			return response;
		}
		
		/**
		 * Runs on the main thread with the response body, or with null when doInBackground has
		 * already shown an error.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				RecipeWithContext recipeWithContext = null;
				
				try {
					// A parse failure leaves recipeWithContext null, so the error branch below
					// handles it instead of an exception.
					recipeWithContext = Recipe.getGsonBuilder().create().fromJson(result, new TypeToken<RecipeWithContext>(){}.getType());
				} catch (Exception exception) { }
				
				// The catch below is empty, so an exception thrown before the callback is posted
				// leaves the screen on its progress bar.
				try {
					if (recipeWithContext == null || recipeWithContext.recipe == null) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (getView() != null) {
									getView().findViewById(R.id.linearLayoutError).setVisibility(View.VISIBLE);
									getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
									((TextView) getView().findViewById(R.id.textViewError)).setText(getResources().getString(R.string.recipe_detail_load_error));
									
									initRetryButton(recipeTextId);
								}
							}
						});
					} else {
						recipe = recipeWithContext.recipe;
						recipe.fixMedia();

						// Sends a screen view under the recipe's text ID and a loading-time hit
						// measured from the task's creation; a task created at 10000 ms that
						// finishes at 11200 ms reports 1200 ms.
						Tracker tracker = ((KMA) getActivity().getApplication()).getTracker();
						tracker.setScreenName(recipe.textId);
						tracker.send(new HitBuilders.AppViewBuilder().build());

						((KMA) getActivity().getApplication()).getTracker().send(new HitBuilders.TimingBuilder("loading time", "single recipe", (new Date()).getTime() - startTime).setLabel(recipe.textId).build());
						
						// Posting, although this already runs on the main thread, defers init
						// until this method returns, so the favorites update below happens first.
						if (onPostExecuteRunnable != null) {
							new Handler(Looper.getMainLooper()).post(onPostExecuteRunnable);
						}
						
						FavoritesManager.updateFavorite(getActivity(), recipe);
						
						super.onPostExecute(result);
					}
				} catch (Exception exception) { }
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A nested fragment leaves the action bar to its parent; a top-level one sets it up here,
		// and the title and indexing appear only if the recipe is already known.
		if (getParentFragment() == null) {
			initializeActionbar();
		}
	}
	
	/**
	 * Called from onActivityCreated and again from init, so it may run twice for the same recipe;
	 * the previous indexing action is ended first so that only one stays open.
	 */
	private void initializeActionbar() {
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			if (recipe != null) {
				((TextView) getActivity().findViewById(R.id.toolbarTitle)).setText(recipe.nickname);
				
				if (currentAppIndexingViewAction != null) {
					AppIndex.AppIndexApi.end(((MainActivity) getActivity()).googleApiClient, currentAppIndexingViewAction);
				}
				// The action pairs the recipe's web page with the matching app deep link, both
				// built from recipe.textId.
				currentAppIndexingViewAction = Action.newAction(
					    Action.TYPE_VIEW,
					    recipe.nickname,
					    Uri.parse(String.format("http://recipes.example/recept/%s/", recipe.textId)), 
					    Uri.parse(String.format("android-app://com.tordevo.kookmetaanbiedingen/kma/recipes.example/recept/%s/", recipe.textId))
					);
				AppIndex.AppIndexApi.start(((MainActivity) getActivity()).googleApiClient, currentAppIndexingViewAction);
			}
			
			((MainActivity) getActivity()).setDisplayHomeAsUpEnabled(true);
			ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
			actionBar.setHomeButtonEnabled(true);
		}
	}
	
	/**
	 * Public hook for the video pages. Fullscreen hides the title, bullets, arrows and, on
	 * tablets, the author box. Outside fullscreen the arrows follow selectedMedia: with three
	 * media and page 2 selected, next is hidden and previous shown. Needs init to have run, since
	 * it uses fields set there and recipe.media.
	 */
	public void updateNavigationControls(boolean fullscreen) {
		getActivity().findViewById(R.id.toolbarTitle).setVisibility(fullscreen ? View.INVISIBLE : View.VISIBLE);
		linearLayoutBullets.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
		
		if (getResources().getBoolean(R.bool.recipe_tablet_layout)) {
			frameLayoutAuthorContainer.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
		}
		
		buttonPrev.setVisibility(fullscreen || selectedMedia <= 0 ? View.GONE : View.VISIBLE);
		buttonNext.setVisibility(fullscreen || selectedMedia >= recipe.media.size()-1 ? View.GONE : View.VISIBLE);
	}
	
	private void init(final View rootView, int loadingAnimationDelay) {
		initializeActionbar();
		boolean isTablet = getResources().getBoolean(R.bool.recipe_tablet_layout);
		
		// Media
		final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewPagerMedia);
		// Below KitKat the pager keeps five pages alive on each side instead of the default one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewPager.setOffscreenPageLimit(5);
		}
		
		buttonPrev = (ImageView) rootView.findViewById(R.id.buttonPrev);
		buttonNext = (ImageView) rootView.findViewById(R.id.buttonNext);
		
		linearLayoutBullets = (LinearLayout) rootView.findViewById(R.id.linearLayoutBullets);
		
		// Bullets and the next arrow appear only with two or more media; a single item gets
		// neither.
		if (recipe.media != null && recipe.media.size() > 1) {
			for (int i = 0; i < recipe.media.size(); ++i) {
				View bullet = new View(getActivity());
				
				// Bullets are 7 dp squares with 3 dp margins on each side, converted to pixels for
				// the current density.
				int bulletSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, getResources().getDisplayMetrics()));
				int bulletMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, getResources().getDisplayMetrics()));
				
				bullet.setBackgroundResource(i == selectedMedia ? R.drawable.bullet_selected : R.drawable.bullet);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(bulletSize, bulletSize);
				layoutParams.rightMargin = bulletMargin;
				layoutParams.leftMargin = bulletMargin;
				linearLayoutBullets.addView(bullet, layoutParams);
			}
			buttonNext.setVisibility(View.VISIBLE);
		}
		
		mediaPagerAdapter = new RecipeMediaPagerAdapter(getChildFragmentManager(), recipe.media);
		viewPager.setAdapter(mediaPagerAdapter);
		// Bullet children match media indices one to one, so the old index's bullet is reset
		// before selectedMedia changes and the new one is highlighted afterwards.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Bullets
				if (recipe.media.size() > 1) {
					linearLayoutBullets.getChildAt(selectedMedia).setBackgroundResource(R.drawable.bullet);
				}
				
				selectedMedia = position;
				trackMediaAction("view");
				
				if (recipe.media.size() > 1) {
					linearLayoutBullets.getChildAt(selectedMedia).setBackgroundResource(R.drawable.bullet_selected);
				}
				
				// Hide the navigation controls while the video on this page is paused
				StatefulMediaPlayer videoMediaPlayer = videoMediaPlayers.get(recipe.media.get(position).uri);
				updateNavigationControls((videoMediaPlayer != null) && (videoMediaPlayer.getState() == StatefulMediaPlayer.MediaPlayerState.PAUSED));
			}
		});
		// The first page does not trigger onPageSelected, so its view is tracked here while
		// selectedMedia is still 0.
		trackMediaAction("view");
		
		// arrowScroll moves one page in the given direction, which then fires onPageSelected.
		buttonPrev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.arrowScroll(View.FOCUS_LEFT);
			}
		});
		buttonNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.arrowScroll(View.FOCUS_RIGHT);
			}
		});
		
		frameLayoutAuthorContainer = (FrameLayout) rootView.findViewById(R.id.frameLayoutAuthorContainer);
		textViewAuthor = (TextView) rootView.findViewById(R.id.textViewAuthor);
		
		textViewAuthor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A recipe from the profile named here opens the about screen. Others go through
				// the redirect page, with the website encoded into the query.
				if (recipe.user.specialProfile != null && recipe.user.specialProfile.equals("kookmetaanbiedingen")) {
					getActivity().startActivity(new Intent(getActivity(), AboutActivity.class));
				} else {
					((KMA) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder("outlink", "outlink").setLabel(recipe.user.website).build());
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://recipes.example/appredirect/?url=" + Uri.encode(recipe.user.website))));
				}
			}
		});
		
		textViewAuthor.setTypeface(KMA.getOpenSansSemiboldTypeface());
		
		// The avatar is drawn as a left compound drawable of the author text, 42 dp on tablets and
		// 24 dp otherwise, and the request resizes it to that size in pixels.
		authorImagePicassoTarget = new ResizedPicassoTarget(getResources(), textViewAuthor, isTablet ? 42 : 24, ResizedPicassoTarget.CompoundLocation.LEFT);
		final int authorImageDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isTablet ? 42f : 24f, getResources().getDisplayMetrics());
		Picasso.with(getActivity())
			.load(recipe.user.avatar)
			.resize(authorImageDimension, authorImageDimension)
			.centerInside()
			.into(authorImagePicassoTarget);
		textViewAuthor.setText(recipe.user.name+" - "+recipe.user.websiteName);
		
		// Offers and savings
		TextView textViewOfferValidity = (TextView) rootView.findViewById(R.id.textViewOfferValidity);
		TextView textViewSavings = (TextView) rootView.findViewById(R.id.textViewSavings);
		
		// The label comes from whole-day distances between today at midnight and the offer start
		// and end. An expired offer shows no offers; an offer starting later shows its start
		// (tomorrow, a weekday within 6 days, else a date) in the highlight color; a running offer
		// shows its end the same way, with today as an extra case. On a Monday with a Thursday
		// start, daysUntilOffersValid is 3 and the weekday branch applies.
		if (recipe.getFirstOffer() == null) {
			textViewOfferValidity.setText("Geen aanbiedingen");
		} else {
			DateTime today = DateTime.now().withMillisOfDay(0);
			DateTime offerValidityDateFrom = new DateTime(recipe.offerStart);
			DateTime offerValidityDateTo = new DateTime(recipe.offerValidity);
			
			int daysUntilOffersValid = Days.daysBetween(today, offerValidityDateFrom).getDays();
			int daysUntilOffersNotValid = Days.daysBetween(today, offerValidityDateTo).getDays();
			
			// A negative end distance means the last valid day has passed.
			if (daysUntilOffersNotValid < 0) {
				textViewOfferValidity.setText("Geen aanbiedingen");
			} else {
				// Joda numbers weekdays from 1 for Monday to 7 for Sunday, so the modulo 7 used to
				// index KMAUtil.days maps Sunday to 0 and keeps Monday to Saturday at 1 to 6.
				if (daysUntilOffersValid == 1) {
					// Vanaf morgen
					textViewOfferValidity.setText("Vanaf morgen");
					textViewOfferValidity.setTextColor(0xFFFF6700);
				} else if (daysUntilOffersValid > 1 && daysUntilOffersValid < 7) {
					// Vanaf [weekday]
					textViewOfferValidity.setText(String.format("Vanaf %s", KMAUtil.days[offerValidityDateFrom.getDayOfWeek() % 7]));
					textViewOfferValidity.setTextColor(0xFFFF6700);
				} else if (daysUntilOffersValid >= 7) {
					// Vanaf DD-MM-YYYY
					textViewOfferValidity.setText(String.format("Vanaf %02d-%02d-%d", offerValidityDateFrom.getDayOfMonth(), offerValidityDateFrom.getMonthOfYear(), offerValidityDateFrom.getYear()));
					textViewOfferValidity.setTextColor(0xFFFF6700);
				} else {
					// t/m vandaag
					if (daysUntilOffersNotValid == 0) {
						textViewOfferValidity.setText("t/m vandaag");
					}
					// t/m morgen
					else if (daysUntilOffersNotValid == 1) {
						textViewOfferValidity.setText("t/m morgen");
					}
					// t/m [weekday]
					else if (daysUntilOffersNotValid <= 6) {
						textViewOfferValidity.setText("t/m " + KMAUtil.days[new DateTime(recipe.offerValidity).getDayOfWeek() % 7]);
					}
					// t/m DD-MM-YYYY
					else {
						textViewOfferValidity.setText(String.format("t/m %02d-%02d-%02d", offerValidityDateTo.getDayOfMonth(), offerValidityDateTo.getMonthOfYear(), offerValidityDateTo.getYear()));
					}
				}
			}
		}
		
		// Tablets show the retailer logo as its own image and a sentence-style savings line;
		// phones put the logo beside the validity text and show only the amount next to a label.
		if (isTablet) {
			// Retailer image
			ImageView imageViewRetailer = (ImageView) rootView.findViewById(R.id.imageViewRetailer);
			textViewOfferValidity.setTypeface(KMA.getOpenSansBoldTypeface());

			// The retailer logo is loaded only when at least one offer is valid; otherwise the
			// tablet hides the image and the phone clears the compound drawables.
			if (recipe.getValidOfferCount() > 0) {
				Picasso.with(getActivity())
					.load(recipe.offerLocationV2.image)
					.fit()
					.centerInside()
					.into(imageViewRetailer);
			} else {
				imageViewRetailer.setVisibility(View.GONE);
			}
			
			// Fix savings text
			textViewSavings.setTypeface(KMA.getOpenSansSemiboldTypeface());
			SpannableString ss = new SpannableString(String.format("Besparing €%.2f voor 4 personen", recipe.getSavedAmount()));
			// Colors only the amount: the span starts at index 10, where the euro sign follows the
			// 10-character prefix, and ends 16 characters before the end, the length of the fixed
			// suffix. A saving of 4.5 gives 31 characters, and the span covers indices 10 to 14,
			// the euro sign and 4.50.
			ss.setSpan(new ForegroundColorSpan(0xFFFF6700), 10, ss.length() - 16, 0);
			textViewSavings.setText(ss);
		} else {
			textViewOfferValidity.setTypeface(KMA.getOpenSansRegularTypeface());
			
			if (recipe.getValidOfferCount() > 0) {
				// Show retailer image
				textViewOfferValidity.setTypeface(KMA.getOpenSansRegularTypeface());
				
				// An 18 dp logo sits left of the validity text, and the request is resized to the
				// same pixel size.
				retailerImagePicassoTarget = new ResizedPicassoTarget(getResources(), textViewOfferValidity, 18, ResizedPicassoTarget.CompoundLocation.LEFT);
				final int retailerImageDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, getResources().getDisplayMetrics());
				Picasso.with(getActivity())
					.load(recipe.offerLocationV2.image)
					.resize(retailerImageDimension, retailerImageDimension)
					.centerInside()
					.into(retailerImagePicassoTarget);
			} else {
				textViewOfferValidity.setCompoundDrawables(null, null, null, null);
			}
			
			TextView textViewSavingsLabel = (TextView) rootView.findViewById(R.id.textViewSavingsLabel);
			textViewSavingsLabel.setTypeface(KMA.getOpenSansRegularTypeface());
			
			// Fix savings text
			textViewSavings.setTypeface(KMA.getOpenSansBoldTypeface());
			textViewSavings.setText(String.format("€%.2f", recipe.getSavedAmount()));
			
			TextView textViewServings = (TextView) rootView.findViewById(R.id.textViewServings);
			textViewServings.setTypeface(KMA.getOpenSansRegularTypeface());
		}
		
		// Ingredients, major
		LinearLayout linearLayoutIngredients = (LinearLayout) rootView.findViewById(R.id.linearLayoutIngredients);
		// Ingredients with an offer are listed first, and the second pass adds those without an
		// offer but with a unit name. Ingredients with neither are left for the basics grid below,
		// so each ingredient lands in exactly one place.
		for (int i = 0; i < recipe.ingredients.size(); ++i) {
			if (recipe.ingredients.get(i).offer != null) {
				addIngredient(linearLayoutIngredients, recipe.ingredients.get(i));
			}
		}
		
		// Ingredients, minor
		for (int i = 0; i < recipe.ingredients.size(); ++i) {
			if (recipe.ingredients.get(i).offer == null && recipe.ingredients.get(i).unit_name != null) {
				addIngredient(linearLayoutIngredients, recipe.ingredients.get(i));
			}
		}
		
		// Extra content
		if (recipe.extraContent != null) {
			// Each extra content spec is inserted into the container holding its slot's anchor
			// view, either at the anchor's current index (before it) or one past it (after it); on
			// tablets the slots are split between the right and left containers.
			for (int i = 0; i < recipe.extraContent.length; ++i) {
				int extraContentPosition = 0;
				int extraContentContainerId = 0;
				int marginBeforeItem = 0;
				int marginAfterItem = 0;
				
				final RecipeExtraContent extraContentSpec = recipe.extraContent[i];
				
				// Is it the first or last element in this extra content slot?
				boolean isFirst = true;
				// A slot may hold several specs; only the first gets the slot's leading margin and
				// only the last gets its trailing margin. With two before_stats specs, the first
				// gets 10 dp of extra top margin and the second none.
				boolean isLast = true;
				
				for (int j = 0; j < i; ++j) {
					if (recipe.extraContent[j].position == extraContentSpec.position) {
						isFirst = false;
					}
				}
				
				for (int j = i+1; j < recipe.extraContent.length; ++j) {
					if (recipe.extraContent[j].position == extraContentSpec.position) {
						isLast = false;
					}
				}
				
				switch (extraContentSpec.position) {
					case before_action_buttons:
						extraContentContainerId = isTablet ? R.id.linearLayoutRightRecipeContainer : R.id.linearLayoutRecipeContainer;
						// The anchor index is looked up again for every spec, and each insertion
						// before the anchor pushes it down, so several specs in a before slot
						// appear in array order.
						extraContentPosition = ((LinearLayout) rootView.findViewById(extraContentContainerId)).indexOfChild(rootView.findViewById(R.id.linearLayoutRecipeButtons));
						marginAfterItem = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
						break;
					case before_stats:
						extraContentContainerId = isTablet ? R.id.linearLayoutRightRecipeContainer : R.id.linearLayoutRecipeContainer;
						extraContentPosition = ((LinearLayout) rootView.findViewById(extraContentContainerId)).indexOfChild(rootView.findViewById(R.id.linearLayoutStats));
						marginBeforeItem = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
						break;
					case before_ingredients:
						extraContentContainerId = isTablet ? R.id.linearLayoutRightRecipeContainer : R.id.linearLayoutRecipeContainer;
						extraContentPosition = ((LinearLayout) rootView.findViewById(extraContentContainerId)).indexOfChild(rootView.findViewById(R.id.linearLayoutIngredients));
						break;
					case before_basics:
						extraContentContainerId = isTablet ? R.id.linearLayoutRightRecipeContainer : R.id.linearLayoutRecipeContainer;
						extraContentPosition = ((LinearLayout) rootView.findViewById(extraContentContainerId)).indexOfChild(rootView.findViewById(R.id.textViewBasicsHeader));
						marginAfterItem = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
						break;
					case after_basics:
						extraContentContainerId = isTablet ? R.id.linearLayoutRightRecipeContainer : R.id.linearLayoutRecipeContainer;
						extraContentPosition = ((LinearLayout) rootView.findViewById(extraContentContainerId)).indexOfChild(rootView.findViewById(R.id.linearLayoutBasics)) + 1;
						marginAfterItem = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
						break;
					case before_instructions:
						extraContentContainerId = isTablet ? R.id.linearLayoutLeftRecipeContainer : R.id.linearLayoutRecipeContainer;
						extraContentPosition = ((LinearLayout) rootView.findViewById(extraContentContainerId)).indexOfChild(rootView.findViewById(isTablet ? R.id.linearLayoutInstructions : R.id.textViewInstructionsHeader));
						marginAfterItem = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
						break;
					case after_instructions:
						extraContentContainerId = isTablet ? R.id.linearLayoutLeftRecipeContainer : R.id.linearLayoutRecipeContainer;
						extraContentPosition = ((LinearLayout) rootView.findViewById(extraContentContainerId)).indexOfChild(rootView.findViewById(R.id.linearLayoutInstructions)) + 1;
						break;
				}
				
				// Create text view
				createExtraContentView(
					(ViewGroup) rootView.findViewById(extraContentContainerId),
					extraContentPosition,
					isFirst ? marginBeforeItem : 0,
					isLast ? marginAfterItem : 0,
					extraContentSpec
				);
			}
		}
		
		// Basics
		final TextView textViewBasicsHeader = (TextView) rootView.findViewById(R.id.textViewBasicsHeader);
		textViewBasicsHeader.setTypeface(KMA.getOpenSansSemiboldTypeface());
		
		// Basic tiles are 45 by 60 dp, and their images are resized to that box in pixels.
		final int basicWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
		final int basicHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		final LinearLayout linearLayoutBasics = (LinearLayout) rootView.findViewById(R.id.linearLayoutBasics);
		
		// The grid depends on the measured width, which is known only after layout, so it is built
		// in a one-shot global layout listener.
		if (linearLayoutBasics.getViewTreeObserver().isAlive()) {
			linearLayoutBasics.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Removed first so the rows are added only once, even though adding them
					// triggers another layout pass.
					linearLayoutBasics.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					LinearLayout linearLayoutRow = null;
					
					int basicCount = 0;
					// Tiles per row is the measured width over 60 dp, truncated. With 5 per row
					// and 7 basics, the last row holds 2 tiles and 1 spacer, so the padding loop
					// below adds (5 - 2) % 5 = 3 spacer pairs, giving 9 children like a full row
					// of 5 tiles and 4 spacers; a full last row gets 0.
					int basicsPerRow = (int) (linearLayoutBasics.getMeasuredWidth() / (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics())));
					
					for (int i = 0; i < recipe.ingredients.size(); ++i) {
						if (recipe.ingredients.get(i).offer == null && recipe.ingredients.get(i).unit_name == null) {
							// A new row starts each time basicCount is a multiple of basicsPerRow;
							// otherwise a spacer goes before the tile, so tiles and spacers
							// alternate within a row.
							if (basicCount % basicsPerRow == 0) {
								// Add new row
								linearLayoutRow = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.recipe_detail_basic_row, linearLayoutBasics, false);
								linearLayoutBasics.addView(linearLayoutRow);
							} else {
								// Add spacer
								LayoutInflater.from(getActivity()).inflate(R.layout.recipe_detail_basic_spacer, linearLayoutRow);
							}
							
							// Add basic
							++basicCount;
							LinearLayout linearLayoutBasic = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.recipe_detail_basic, linearLayoutRow, false);
							TextView textViewBasic = (TextView) linearLayoutBasic.findViewById(R.id.textViewBasic);
							textViewBasic.setText(KMAUtil.capitalize(recipe.ingredients.get(i).name));
							textViewBasic.setTypeface(KMA.getOpenSansRegularTypeface());
							
							ImageView imageViewBasic = (ImageView) linearLayoutBasic.findViewById(R.id.imageViewBasic);
							Picasso.with(getActivity())
								.load(recipe.ingredients.get(i).genericproductImage)
								.resize(basicWidth, basicHeight)
								.centerInside()
								.into(imageViewBasic);
							
							linearLayoutRow.addView(linearLayoutBasic);
						}
					}
					
					// Add spacers to end last row
					for (int i = 0, max = (basicsPerRow - basicCount % basicsPerRow) % basicsPerRow; i < max; ++i) {
						// Spacer
						LayoutInflater.from(getActivity()).inflate(R.layout.recipe_detail_basic_spacer, linearLayoutRow);
						
						// Dummy
						LayoutInflater.from(getActivity()).inflate(R.layout.recipe_detail_basic_spacer, linearLayoutRow);
					}
					
					// Does this recipe have any basics?
					if (basicCount == 0) {
						// With no basics no row was created, the padding loop ran zero times, and
						// the header is hidden.
						textViewBasicsHeader.setVisibility(View.GONE);
					}
				}
			});
		}
		
		TextView textViewInstructionsHeader = (TextView) rootView.findViewById(R.id.textViewInstructionsHeader);
		// The null check covers a layout that has no instructions header.
		if (textViewInstructionsHeader != null) {
			textViewInstructionsHeader.setTypeface(KMA.getOpenSansSemiboldTypeface());
		}
		
		initInstructions(rootView, recipe.instructions);
		
		((TextView) rootView.findViewById(R.id.textViewSuggestions)).setTypeface(KMA.getOpenSansSemiboldTypeface());
		
		TextView buttonSuggestions = (TextView) rootView.findViewById(R.id.buttonSuggestions);
		buttonSuggestions.setTypeface(KMA.getOpenSansBoldTypeface());
		buttonSuggestions.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((KMA) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder("recipe", "feedback button click").setLabel(recipe.textId).build());
				// If no app handles the mail link, a short toast reports that the action failed.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:contact@recipes.example")); 
				intent.putExtra(Intent.EXTRA_SUBJECT, "Opmerking over recept \"" + recipe.nickname + "\"");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), "Actie kon niet uitgevoerd worden", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Author notice
		// Does this recipe come from a "special" profile?
		if (recipe.user.specialProfile != null && recipe.user.specialProfile.equals("kookmetaanbiedingen")) {
			// The special profile hides the author footer; any other author gets a website name,
			// bio, logo and website button.
			rootView.findViewById(R.id.linearLayoutAuthorFooter).setVisibility(View.GONE);
		} else {
			TextView textViewWebsiteName = (TextView) rootView.findViewById(R.id.textViewWebsiteName);
			textViewWebsiteName.setTypeface(KMA.getOpenSansSemiboldTypeface());
			textViewWebsiteName.setText(recipe.user.websiteName);
			
			TextView textViewBio = (TextView) rootView.findViewById(R.id.textViewBio);
			textViewBio.setTypeface(KMA.getOpenSansLightItalicTypeface());
			textViewBio.setText(recipe.user.bio);
			
			Picasso.with(getActivity())
				.load(recipe.user.logo)
				.fit()
				.centerInside()
				.into((ImageView) rootView.findViewById(R.id.imageViewLogo));
			
			// Website button
			Button buttonWebsite = (Button) rootView.findViewById(R.id.buttonWebsite);
			buttonWebsite.setTypeface(KMA.getOpenSansSemiboldTypeface());
			
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			float dpWidth  = metrics.widthPixels / metrics.density;
			// Screens wider than 591 dp show the website address without its scheme, followed by
			// an arrow; narrower ones show a visit label with the site name.
			if (dpWidth > 591) {
				buttonWebsite.setText(recipe.user.website.replace("http://", "").replace("https://", "") + " ▶");
			} else {
				buttonWebsite.setText("Bezoek ‘" + recipe.user.websiteName + "’");
			}
			
			// Outbound links are tracked and opened through the redirect page with the site
			// address URL-encoded into its query, the same way the author line does it.
			buttonWebsite.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					((KMA) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder("outlink", "outlink").setLabel(recipe.user.website).build());
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://recipes.example/appredirect/?url=" + Uri.encode(recipe.user.website))));
				}
			});
		}
		
		// Favorite, share and nutrition buttons
		initButtons(rootView);
		
		// Hide loading animation
		showRecipe(rootView, loadingAnimationDelay);
	}
	
	/**
	 * Holds every background-image target so that Picasso's weak reference does not let them be
	 * collected mid-load.
	 */
	private ArrayList<ExtraContentButtonPicassoTarget> extraContentButtonPicassoTargets = new ArrayList<ExtraContentButtonPicassoTarget>();
	
	/**
	 * Builds one TextView from a server spec and inserts it into container at position. Spec
	 * margins, padding and height are in dp and text size in sp; the slot margins from init are
	 * added on top of the spec's top and bottom margins. A zero height keeps wrap-content, and a
	 * zero aspect ratio gives a plain TextView.
	 */
	private void createExtraContentView(ViewGroup container, int position, int marginBeforeItem, int marginAfterItem, final RecipeExtraContent extraContentSpec) {
		// Container
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, extraContentSpec.marginTop, getResources().getDisplayMetrics()) + marginBeforeItem;
		layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, extraContentSpec.marginBottom, getResources().getDisplayMetrics()) + marginAfterItem;
		layoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, extraContentSpec.marginLeft, getResources().getDisplayMetrics());
		layoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, extraContentSpec.marginRight, getResources().getDisplayMetrics());
		
		TextView view;
		if (extraContentSpec.aspectRatio != 0) {
			view = new AspectTextView(getActivity(), extraContentSpec.aspectRatio);
		} else {
			view = new TextView(getActivity());
		}
		
		// Background
		if (extraContentSpec.backgroundColor != null) {
			view.setBackgroundColor(extraContentSpec.backgroundColor.getColor());
		}
		// The DENSITY placeholder in the image address is replaced with this device's density name
		// resource; the spec object itself is changed, so later reads see the replaced address.
		if (extraContentSpec.backgroundImage != null) {
			// Fix density
			extraContentSpec.backgroundImage = extraContentSpec.backgroundImage.replace("DENSITY", getResources().getString(R.string.density_name));
			ExtraContentButtonPicassoTarget extraContentButtonPicassoTarget = new ExtraContentButtonPicassoTarget(getResources(), extraContentSpec.backgroundImage, view);
			extraContentButtonPicassoTargets.add(extraContentButtonPicassoTarget);
			Picasso.with(getActivity())
				.load(extraContentSpec.backgroundImage)
				.into(extraContentButtonPicassoTarget);
		}
		
		// Text
		if (extraContentSpec.text != null) {
			view.setText(extraContentSpec.text);
		}
		
		if (extraContentSpec.textSize != 0) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, extraContentSpec.textSize);
		}
		
		if (extraContentSpec.textColor != null) {
			view.setTextColor(extraContentSpec.textColor.getColor());		
		}
		
		view.setPadding(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, extraContentSpec.paddingLeft, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, extraContentSpec.paddingTop, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, extraContentSpec.paddingRight, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, extraContentSpec.paddingBottom, getResources().getDisplayMetrics())
		);
		
		// Tweak layout
		if (extraContentSpec.gravity != null) {
			// Left and right alignment also center vertically; a null or unmatched gravity leaves
			// the TextView default.
			if (extraContentSpec.gravity == RecipeExtraContent.Gravity.left) {
				view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			} else if (extraContentSpec.gravity == RecipeExtraContent.Gravity.center) {
				view.setGravity(Gravity.CENTER);
			} else if (extraContentSpec.gravity == RecipeExtraContent.Gravity.right) {
				view.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			}
		}
		
		if (extraContentSpec.height != 0) {
			layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, extraContentSpec.height, getResources().getDisplayMetrics());
		}
		
		// Actions
		if (extraContentSpec.actionUrls != null) {
			// Each URL is tried in order, and when startActivity throws for one, for instance
			// because no app handles it, the next is tried. The first that opens is tracked and
			// ends the loop; if none opens, a toast and a failure event follow.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					boolean success = false;
					
					// Try each action URL until one can be opened
					for (String actionUrl : extraContentSpec.actionUrls) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)));
						} catch(Exception e) {
							continue;
						}
						((KMA) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder("recipe", "extra content action").setLabel(actionUrl).build());
						success = true;
						break;
					}
					
					if (!success) {
						Toast.makeText(getActivity(), "Actie kon niet uitgevoerd worden", Toast.LENGTH_SHORT).show();
						((KMA) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder("recipe", "extra content action").setLabel("failed").build());
					}
				}
			});
		}
		
		// The container must still hold the anchor view, since position was derived from its
		// index.
		container.addView(view, position, layoutParams);
	}
	
	/**
	 * Splits the instructions on double break tags into paragraphs; those starting with a digit
	 * become numbered steps and the rest plain text. The shown numbers count steps only and ignore
	 * the source numbers: paragraphs "Intro", "1. Snijd" and "3 Bak" give a text row, step 1
	 * "Snijd" and step 2 "Bak".
	 */
	private void initInstructions(View rootView, String instructions) {
		LinearLayout linearLayoutInstructions = (LinearLayout) rootView.findViewById(R.id.linearLayoutInstructions);
		int currentStep = 0;
		
		String[] instructionSteps = instructions.split("<br/><br/>");
		for (String step : instructionSteps) {
			if (step.matches("^\\d.*")) {
				// A step
				LinearLayout linearLayoutStep =  (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.recipe_detail_instructions_step, linearLayoutInstructions, false);
				
				// Select step number and step text
				Matcher matcher = stepTextPattern.matcher(step);
				if (matcher.matches()) {
					String stepString = matcher.group(1);
					
					// Set step number
					TextView textViewNumber = (TextView) linearLayoutStep.findViewById(R.id.textViewNumber);
					// Pre-increment makes the first step show 1.
					textViewNumber.setText(String.valueOf(++currentStep));
					textViewNumber.setTypeface(KMA.getOpenSansBoldTypeface());
					
					// Set step text
					TextView textViewText = (TextView) linearLayoutStep.findViewById(R.id.textViewText);
					textViewText.setText(stepString);
					textViewText.setTypeface(KMA.getOpenSansRegularTypeface());
					
					linearLayoutInstructions.addView(linearLayoutStep);
				}
			} else {
				// Just text
				TextView textViewStep =  (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.recipe_detail_instructions_text, linearLayoutInstructions, false);
				textViewStep.setText(step);
				textViewStep.setTypeface(KMA.getOpenSansRegularTypeface());
				linearLayoutInstructions.addView(textViewStep);
			}
		}
	}
	
	/**
	 * Inflates one of three row layouts into the list: an offer row when the offer runs today, a
	 * promotion row, or a plain row. The ingredient text is then built the same way for all three.
	 */
	private void addIngredient(LinearLayout linearLayoutIngredients, Ingredient ingredient) {
		DateTime today = DateTime.now().withMillisOfDay(0);
		
		View ingredientView;
		TextView textViewIngredient;
		int dimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45f, getResources().getDisplayMetrics());
		
		// An offer counts only when today is on or after its start day and on or before its end
		// day; an offer outside that range falls through to the promotion or plain row.
		if (ingredient.offer != null && (Days.daysBetween(new DateTime(ingredient.offer.start), today).getDays() >= 0 && Days.daysBetween(today, new DateTime(ingredient.offer.end)).getDays() >= 0)) {
			// Offer
			ingredientView = getActivity().getLayoutInflater().inflate(R.layout.recipe_detail_offered_ingredient, linearLayoutIngredients, false);
			
			textViewIngredient = (TextView) ingredientView.findViewById(R.id.textViewIngredient);
			textViewIngredient.setTypeface(KMA.getOpenSansSemiboldTypeface());
			
			ImageView imageViewOffer = (ImageView) ingredientView.findViewById(R.id.imageViewOffer);
			
			Picasso.with(getActivity())
				.load(ingredient.offer.imageAbsolute)
				.resize(dimension, dimension)
				.centerInside()
				.into(imageViewOffer);
			
			TextView textViewIngredientOffer = (TextView) ingredientView.findViewById(R.id.textViewIngredientOffer);
			textViewIngredientOffer.setTypeface(KMA.getOpenSansRegularTypeface());
			// Spaces in the amount become non-breaking spaces so the parenthesised amount does not
			// wrap across lines.
			textViewIngredientOffer.setText(KMAUtil.capitalize(ingredient.offer.name) + " (" + KMAUtil.capitalize(ingredient.offer.amount).replace(' ', '\u00A0') + ")");
			
			TextView textViewIngredientOfferFromPrice = (TextView) ingredientView.findViewById(R.id.textViewIngredientOfferFromPrice);
			textViewIngredientOfferFromPrice.setTypeface(KMA.getOpenSansRegularTypeface());
			// The from price is drawn struck through.
			textViewIngredientOfferFromPrice.setPaintFlags(textViewIngredientOfferFromPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			
			// A zero from price hides it; equal low and high prices show a single price, otherwise
			// a range. Locale.US keeps a dot as decimal separator, so 1.5 and 2.25 give €1.50 -
			// 2.25.
			if (ingredient.offer.fromPrice != 0) {
				if (ingredient.offer.fromPrice == ingredient.offer.fromPriceHigh) {
					textViewIngredientOfferFromPrice.setText(String.format(Locale.US, "€%.2f", ingredient.offer.fromPrice));
				} else {
					textViewIngredientOfferFromPrice.setText(String.format(Locale.US, "€%.2f - %.2f", ingredient.offer.fromPrice, ingredient.offer.fromPriceHigh));
				}
			} else {
				textViewIngredientOfferFromPrice.setVisibility(View.GONE);
			}
			
			TextView textViewIngredientOfferToPrice = (TextView) ingredientView.findViewById(R.id.textViewIngredientOfferToPrice);
			textViewIngredientOfferToPrice.setTypeface(KMA.getOpenSansBoldTypeface());
			
			if (ingredient.offer.toPrice == ingredient.offer.toPriceHigh) {
				textViewIngredientOfferToPrice.setText(String.format(Locale.US, "€%.2f", ingredient.offer.toPrice));
			} else {
				textViewIngredientOfferToPrice.setText(String.format(Locale.US, "€%.2f - %.2f", ingredient.offer.toPrice, ingredient.offer.toPriceHigh));
			}
			
			StickerView stickerView = (StickerView) ingredientView.findViewById(R.id.stickerView);
			stickerView.showOffer(ingredient);
		} else if (ingredient.promotion != null) {
			// Promotion
			ingredientView = getActivity().getLayoutInflater().inflate(R.layout.recipe_promoted_ingredient, linearLayoutIngredients, false);
			
			textViewIngredient = (TextView) ingredientView.findViewById(R.id.textViewIngredient);
			textViewIngredient.setTypeface(KMA.getOpenSansSemiboldTypeface());
			
			ImageView imageViewPromotion = (ImageView) ingredientView.findViewById(R.id.imageViewPromotion);
			
			Picasso.with(getActivity())
				.load(ingredient.promotion.imageAbsolute)
				.resize(dimension, dimension)
				.centerInside()
				.into(imageViewPromotion);
			
			TextView textViewIngredientPromotion = (TextView) ingredientView.findViewById(R.id.textViewIngredientPromotion);
			textViewIngredientPromotion.setTypeface(KMA.getOpenSansRegularTypeface());
			textViewIngredientPromotion.setText(KMAUtil.capitalize(ingredient.promotion.name));
			
			TextView textViewIngredientPromotionAmount = (TextView) ingredientView.findViewById(R.id.textViewIngredientPromotionAmount);
			textViewIngredientPromotionAmount.setTypeface(KMA.getOpenSansRegularTypeface());
			
			// A null or empty amount hides the amount view, and a zero price hides the price view.
			if (ingredient.promotion.amount == null || ingredient.promotion.amount.equals("")) {
				textViewIngredientPromotionAmount.setVisibility(View.GONE);
			} else {
				textViewIngredientPromotionAmount.setText("(" + KMAUtil.capitalize(ingredient.promotion.amount) + ")");
			}
			
			TextView textViewIngredientPromotionPrice = (TextView) ingredientView.findViewById(R.id.textViewIngredientPromotionPrice);
			textViewIngredientPromotionPrice.setTypeface(KMA.getOpenSansRegularTypeface());
			
			if (ingredient.promotion.price != 0) {
				textViewIngredientPromotionPrice.setText(String.format(Locale.US, "€%.2f", ingredient.promotion.price));
			} else {
				textViewIngredientPromotionPrice.setVisibility(View.GONE);
			}
			
			TextView textViewIngredientPromotionLabel = (TextView) ingredientView.findViewById(R.id.textViewIngredientPromotionLabel);
			textViewIngredientPromotionLabel.setTypeface(KMA.getOpenSansRegularTypeface());
			textViewIngredientPromotionLabel.setText(ingredient.promotion.label);
		} else {
			// Ordinary ingredient
			ingredientView = getActivity().getLayoutInflater().inflate(R.layout.recipe_detail_ingredient, linearLayoutIngredients, false);
			
			textViewIngredient = (TextView) ingredientView.findViewById(R.id.textViewIngredient);
			textViewIngredient.setTypeface(KMA.getOpenSansSemiboldTypeface());
		}
		
		// Fix string text
		String ingredientString;
		
		// With unit_id 0 only the name is shown. For the unit piece the count comes first: a
		// quantity whose product with some i from 2 to 8 is exactly 1 prints as 1/i, so 0.25
		// becomes 1/4 and 0.5 becomes 1/2, and others use amountFormat. Other units print after
		// the name, e.g. Melk (250 ml).
		if (ingredient.unit_id == 0) {
			ingredientString = KMAUtil.capitalize(ingredient.name);
		} else {
			if (ingredient.unit != null && ingredient.unit.equals("piece")) {
				String amountString = amountFormat.format(ingredient.quantity);
				
				for (int i = 2; i <= 8; ++i) {
					if (i * ingredient.quantity == 1) {
						amountString = "1/" + i;
						break;
					}
				}
				
				ingredientString = amountString + " " + KMAUtil.capitalize(ingredient.name);
			} else {
				ingredientString = KMAUtil.capitalize(ingredient.name) + " (" + amountFormat.format(ingredient.quantity) + " " + ingredient.unit_name + ")";
			}
		}
		
		textViewIngredient.setText(ingredientString);
		
		linearLayoutIngredients.addView(ingredientView);
	}
	
	/**
	 * Ends app indexing, cancels a running load and marks it for a retry in onResume, then sends
	 * the viewing time since the last onResume.
	 */
	@Override
	public void onPause() {
		if (currentAppIndexingViewAction != null && getActivity() != null) {
			AppIndex.AppIndexApi.end(((MainActivity) getActivity()).googleApiClient, currentAppIndexingViewAction);
		}
		
		// Because getRecipeTask is never cleared, this branch also runs after a successful load;
		// onResume ignores failedLoading then, since it checks for a recipe first.
		if (getRecipeTask != null) {
			getRecipeTask.cancel(true);
			failedLoading = true;
		}
		
		if (recipe != null) {
			((KMA) getActivity().getApplication()).getTracker().send(new HitBuilders.TimingBuilder("viewing time", "recipe - " + recipe.textId, (new Date()).getTime() - startTime).build());
		}
		
		super.onPause();
	}
	
	/**
	 * Wires the error panel's retry button to hide the panel, show the progress bar and start a
	 * fresh load for the same ID.
	 */
	private void initRetryButton(final String recipeTextId) {
		getView().findViewById(R.id.buttonRetry).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getView().findViewById(R.id.linearLayoutError).setVisibility(View.GONE);
				getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				
				// This task is not stored in getRecipeTask, so onPause neither cancels nor
				// restarts it. The view may be gone by the time it finishes.
				GetRecipeTask getRecipeTask = new GetRecipeTask(new Runnable() {
					@Override
					public void run() {
						View view = getView();
						if (view != null) {
							init(view, 0);
						}
					}
				}, recipeTextId);
				getRecipeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}
	
	/**
	 * Set in onPause when a load may have been interrupted; onResume clears it and starts a new
	 * load if no recipe has arrived.
	 */
	private boolean failedLoading = false;
	
	/**
	 * Restarts the indexing action ended in onPause and sends a screen view for a loaded recipe,
	 * or retries an interrupted load, then restarts the viewing-time clock.
	 */
	@Override
	public void onResume() {
		if (currentAppIndexingViewAction != null && getActivity() != null) {
			AppIndex.AppIndexApi.start(((MainActivity) getActivity()).googleApiClient, currentAppIndexingViewAction);
		}
		
		if (recipe != null) {
			Tracker tracker = ((KMA) getActivity().getApplication()).getTracker();
			tracker.setScreenName(recipe.textId);
			tracker.send(new HitBuilders.AppViewBuilder().build());
		} else if (failedLoading) {
			failedLoading = false;
			
			// Try loading again
			final String recipeId = getArguments().getString("recipeId");
			getRecipeTask = new GetRecipeTask(new Runnable() {
				@Override
				public void run() {
					View view = getView();
					if (view != null) {
						init(view, 0);
					}
				}
			}, recipeId);
			getRecipeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		startTime = new Date().getTime();
		
		super.onResume();
	}
	
	/**
	 * Selected shows the saved label, the selected icon and the highlight color; unselected shows
	 * the unsaved label, the unselected icon and white text.
	 */
	private void setFavoriteButtonSelectedState(TextView view, boolean selected) {
		if (selected) {
			view.setText("Bewaard");
			view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.recipe_button_favorite_selected), null, null, null);
			view.setTextColor(0xFFFF6700);
		} else {
			view.setText("Bewaar");
			view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.recipe_button_favorite_unselected), null, null, null);
			view.setTextColor(Color.WHITE);
		}
	}
	
	/**
	 * Sets up the favorite, share and nutrition buttons from the loaded recipe.
	 */
	private void initButtons(View rootView) {
		// Favorite button
		final RecipeButton buttonFavorite = (RecipeButton) rootView.findViewById(R.id.buttonFavorite);
		final TextView buttonFavoriteText = (TextView) rootView.findViewById(R.id.buttonFavoriteText);
		
		buttonFavoriteText.setTypeface(KMA.getOpenSansSemiboldTypeface());
		
		boolean isFavoriteRecipe = FavoritesManager.isFavoriteRecipe(getActivity(), recipe);
		if (isFavoriteRecipe) {
			buttonFavorite.setChecked(true);
		}
		setFavoriteButtonSelectedState(buttonFavoriteText, isFavoriteRecipe);
		
		buttonFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored favorite state is read again on each click instead of being taken
				// from the button. When the manager reports failure, the button's checked state is
				// set back to the stored state, and the label keeps matching it.
				boolean isFavoriteRecipe = FavoritesManager.isFavoriteRecipe(getActivity(), recipe);
				
				if (isFavoriteRecipe) {
					if (FavoritesManager.unfavoriteRecipe(getActivity(), recipe)) {
						isFavoriteRecipe = false;
						((KMA) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder("recipe", "unfavorite").setLabel(recipe.textId).build());
					} else {
						buttonFavorite.setChecked(true);
					}
				} else {
					if (FavoritesManager.favoriteRecipe(getActivity(), recipe)) {
						isFavoriteRecipe = true;
						((KMA) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder("recipe", "favorite").setLabel(recipe.textId).build());
					} else {
						buttonFavorite.setChecked(false);
					}
				}
				
				setFavoriteButtonSelectedState(buttonFavoriteText, isFavoriteRecipe);
			}
		});
		
		// Share button
		FrameLayout buttonShare = (FrameLayout) rootView.findViewById(R.id.buttonShare);
		TextView buttonShareText = (TextView) rootView.findViewById(R.id.buttonShareText);
		buttonShareText.setTypeface(KMA.getOpenSansSemiboldTypeface());
		
		buttonShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        ((KMA) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder("recipe", "share").setLabel(recipe.textId).build());
		        
				// Shares plain text through a chooser: the recipe name and app name as subject and
				// the recipe's web page address as body.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, recipe.nickname + " - Koken met Aanbiedingen");
				intent.putExtra(Intent.EXTRA_TEXT, "http://recipes.example/recept/" + recipe.textId + "/");
				startActivity(Intent.createChooser(intent, "Deel recept"));
			}
		});
		
		// Nutrition button
		final RecipeButton buttonNutrition = (RecipeButton) rootView.findViewById(R.id.buttonNutrition);
		final TextView buttonNutritionText = (TextView) rootView.findViewById(R.id.buttonNutritionText);
		buttonNutritionText.setTypeface(KMA.getOpenSansSemiboldTypeface());
		
		// Without nutrition info the button shows placeholder text and is disabled, so no dialog
		// can open.
		if (recipe.nutritionInfo == null) {
			buttonNutritionText.setText("??? kcal");
			buttonNutrition.setEnabled(false);
		} else {
			// Values are rounded to whole numbers, e.g. 512.6 kcal shows as 513 kcal.
			buttonNutritionText.setText(String.format("%d kcal", (int) Math.round(recipe.nutritionInfo.energyKcal)));
			
			buttonNutrition.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonNutritionText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.recipe_button_nutrition_selected), null, null, null);
					buttonNutritionText.setTextColor(0xFFFF6700);
					
					// The dialog sits at the bottom center of the window; while it is open the
					// button shows its selected icon and the highlight color.
					final Dialog dialog = new Dialog(getActivity(), R.style.NutritionDialog);
					
					WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
					params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
					dialog.getWindow().setAttributes(params);
					
					LinearLayout linearLayoutNutritionDialog = (LinearLayout) getLayoutInflater(null).inflate(R.layout.recipe_detail_dialog_nutrition, null);
					
					((TextView) linearLayoutNutritionDialog.findViewById(R.id.textViewHeader)).setTypeface(KMA.getOpenSansSemiboldTypeface());
					
					((TextView) linearLayoutNutritionDialog.findViewById(R.id.textViewEnergyLabel)).setTypeface(KMA.getOpenSansRegularTypeface());
					((TextView) linearLayoutNutritionDialog.findViewById(R.id.TextViewProteinLabel)).setTypeface(KMA.getOpenSansRegularTypeface());
					((TextView) linearLayoutNutritionDialog.findViewById(R.id.TextViewCarbonhydrateLabel)).setTypeface(KMA.getOpenSansRegularTypeface());
					((TextView) linearLayoutNutritionDialog.findViewById(R.id.TextViewSugarLabel)).setTypeface(KMA.getOpenSansRegularTypeface());
					((TextView) linearLayoutNutritionDialog.findViewById(R.id.TextViewFatLabel)).setTypeface(KMA.getOpenSansRegularTypeface());
					((TextView) linearLayoutNutritionDialog.findViewById(R.id.TextViewFatSaturatedLabel)).setTypeface(KMA.getOpenSansRegularTypeface());
					((TextView) linearLayoutNutritionDialog.findViewById(R.id.TextViewFiberLabel)).setTypeface(KMA.getOpenSansRegularTypeface());
					
					((TextView) linearLayoutNutritionDialog.findViewById(R.id.textViewDisclaimer)).setTypeface(KMA.getOpenSansRegularTypeface());
					
					TextView textViewEnergyValue = (TextView) linearLayoutNutritionDialog.findViewById(R.id.textViewEnergyValue);
					textViewEnergyValue.setTypeface(KMA.getOpenSansRegularTypeface());
					textViewEnergyValue.setText(String.format("%d kcal (%d kJ)", (int) Math.round(recipe.nutritionInfo.energyKcal), (int) Math.round(recipe.nutritionInfo.energyKJ)));
					
					TextView textViewProteinValue = (TextView) linearLayoutNutritionDialog.findViewById(R.id.TextViewProteinValue);
					textViewProteinValue.setTypeface(KMA.getOpenSansRegularTypeface());
					textViewProteinValue.setText(String.format("%d g", (int) Math.round(recipe.nutritionInfo.protein)));
					
					TextView textViewCarbonhydrateValue = (TextView) linearLayoutNutritionDialog.findViewById(R.id.TextViewCarbonhydrateValue);
					textViewCarbonhydrateValue.setTypeface(KMA.getOpenSansRegularTypeface());
					textViewCarbonhydrateValue.setText(String.format("%d g", (int) Math.round(recipe.nutritionInfo.carbonhydrate)));
					
					TextView textViewSugarValue = (TextView) linearLayoutNutritionDialog.findViewById(R.id.TextViewSugarValue);
					textViewSugarValue.setTypeface(KMA.getOpenSansRegularTypeface());
					textViewSugarValue.setText(String.format("%d g", (int) Math.round(recipe.nutritionInfo.sugar)));
					
					TextView textViewFatValue = (TextView) linearLayoutNutritionDialog.findViewById(R.id.TextViewFatValue);
					textViewFatValue.setTypeface(KMA.getOpenSansRegularTypeface());
					textViewFatValue.setText(String.format("%d g", (int) Math.round(recipe.nutritionInfo.fat)));
					
					TextView textViewFatSaturatedValue = (TextView) linearLayoutNutritionDialog.findViewById(R.id.TextViewFatSaturatedValue);
					textViewFatSaturatedValue.setTypeface(KMA.getOpenSansRegularTypeface());
					textViewFatSaturatedValue.setText(String.format("%d g", (int) Math.round(recipe.nutritionInfo.fatSaturated)));
					
					TextView textViewFiberValue = (TextView) linearLayoutNutritionDialog.findViewById(R.id.TextViewFiberValue);
					textViewFiberValue.setTypeface(KMA.getOpenSansRegularTypeface());
					textViewFiberValue.setText(String.format("%d g", (int) Math.round(recipe.nutritionInfo.fiber)));
					
					linearLayoutNutritionDialog.findViewById(R.id.frameLayoutCloseButton).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					
					dialog.setContentView(linearLayoutNutritionDialog);
					dialog.show();
					
					// Set after show, which works because dismissal comes later; it unchecks the
					// button and restores its icon and white text however the dialog closes.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							buttonNutrition.setChecked(false);
							buttonNutritionText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.recipe_button_nutrition_unselected), null, null, null);
							buttonNutritionText.setTextColor(Color.WHITE);
						}
					});
				}
			});
		}
	}
	
	/**
	 * Sends a media event labelled with the URI of the selected page; recipe.media must hold an
	 * entry at selectedMedia.
	 */
	public void trackMediaAction(String action) {
		((KMA) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder("media", action).setLabel(recipe.media.get(selectedMedia).uri).build());
	}
	
	/**
	 * Same event with a numeric value attached.
	 */
	public void trackMediaAction(String action, long value) {
		((KMA) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder("media", action).setLabel(recipe.media.get(selectedMedia).uri).setValue(value).build());
	}
	
	/**
	 * onStop also runs before a configuration change; because the fragment is retained, its
	 * players are kept then and released only on a real stop. Below Honeycomb nothing is released
	 * here.
	 */
	@Override
	public void onStop() {
		// Release all media players, unless the activity is only being recreated
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (!getActivity().isChangingConfigurations()) {
				for (MediaPlayer mediaPlayer : videoMediaPlayers.values()) {
					mediaPlayer.release();
				}
				
				videoMediaPlayers.clear();
			}
		}
		
		super.onStop();
	}
	
	/**
	 * Switches the window between fullscreen and normal: toggles the fullscreen flag, toolbar and
	 * tab bar, sizes the media container to the screen ratio or the resource ratio, and scrolls to
	 * the top and locks scrolling and paging while fullscreen. The toolbar opacity is reset to 0
	 * either way.
	 */
	public void setFullscreen(boolean fullscreen) {
		getActivity().getWindow().setFlags(fullscreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		((MainActivity) getActivity()).showContentUnderActionBar(true, !fullscreen);
		
		getActivity().findViewById(R.id.toolbar).setVisibility(fullscreen ? View.GONE : View.VISIBLE);
		
		// Get video aspect ratio
		float videoAspectRatio;
		if (fullscreen) {
            Point screenSize = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
            // Fullscreen uses the whole screen's ratio; 1920 by 1080 gives about 1.78.
            videoAspectRatio = (float) screenSize.x / (float) screenSize.y;
		} else {
			TypedValue typedValue = new TypedValue();
			getResources().getValue(R.dimen.video_aspect_ratio, typedValue, true);
			videoAspectRatio = typedValue.getFloat();
		}
		
		((MainActivity) getActivity()).setToolbarOpacity(0, true);
		
		AspectFrameLayout mediaContainer = (AspectFrameLayout) getView().findViewById(R.id.mediaContainer);
		mediaContainer.setAspectRatio(videoAspectRatio);
		mediaContainer.setBackgroundColor(fullscreen ? Color.BLACK : Color.TRANSPARENT);
		mediaContainer.requestLayout();
		
		// Tabs
		((MainActivity) getActivity()).showTabbar(!fullscreen);
		
		// Scroll view
		NotifyingScrollView scrollView = (NotifyingScrollView) getView().findViewById(R.id.scrollViewRecipe);
		if (fullscreen) {
			scrollView.scrollTo(0, 0);
		}
		scrollView.setDisabled(fullscreen);
		
		// Pager
		CustomViewPager viewPager = (CustomViewPager) getView().findViewById(R.id.viewPagerMedia);
		viewPager.setPagingEnabled(!fullscreen);
	}
	
	/**
	 * Drives the parallax header and the toolbar fade from the vertical scroll offset t.
	 */
	private final NotifyingScrollView.OnScrollChangedListener onScrollChangedListener = new NotifyingScrollView.OnScrollChangedListener() {
		@Override
		public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
			if (getView() == null || getActivity() == null) {
				return;
			}
			
			// Reposition video
            Point screenSize = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
            int screenWidth = screenSize.x;

			// Get video aspect ratio
			TypedValue typedValue = new TypedValue();
			getResources().getValue(R.dimen.video_aspect_ratio, typedValue, true);
			// The media height is the screen width over the resource ratio, e.g. 1080 px at 1.8
			// gives 600 px.
			int mediaHeight = Math.round(screenWidth / typedValue.getFloat());
			
	        // Toolbar opacity grows with the offset clamped to 0..mediaHeight: at t = 300 with 600
	        // px media it is 0.5, and at 600 or more it is 1.
	        float opacity = (float) Math.min(Math.max(0, t), mediaHeight) / (float) mediaHeight;
	        
	        // Scrolled to bottom?
	        if ((t + scrollView.getMeasuredHeight()) >= scrollView.getChildAt(0).getMeasuredHeight()) {
	        	// At the bottom the toolbar becomes fully opaque, even when the content is too
	        	// short to scroll past the media.
	        	opacity = 1.0f;
	        }
	        
	        // Moving the pager down by half the offset makes it scroll at half the speed of the
	        // content; fillAfter keeps it there between scroll events.
	        TranslateYAnimation translateAnimation = new TranslateYAnimation(t/2, t/2);
	        translateAnimation.setFillAfter(true);
	        getView().findViewById(R.id.viewPagerMedia).startAnimation(translateAnimation);
			
			((MainActivity) getActivity()).setToolbarOpacity(opacity, false);
		}
	};
	
	/**
	 * Returns true when the back press was consumed. Only a video page is asked: its fragment
	 * comes from the adapter through instantiateItem for the selected position, and its own
	 * onBackPressed decides.
	 */
	public boolean onBackPressed() {
		boolean stopEvent = false;
		
		if (recipe != null) {
			if (recipe.media.get(selectedMedia).type == MediaType.video) {
				ViewPager viewPager = (ViewPager) getView().findViewById(R.id.viewPagerMedia);
				final VideoFragment mediaFragment = (VideoFragment) mediaPagerAdapter.instantiateItem(viewPager, selectedMedia);
				stopEvent = mediaFragment.onBackPressed();
			}
		}
		
		return stopEvent;
	}
}
