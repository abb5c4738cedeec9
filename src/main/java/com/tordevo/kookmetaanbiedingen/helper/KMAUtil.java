/*
 * Static helpers shared across the app: a cache of offer locations with an id lookup map, Dutch
 * text helpers, label drawing, date formats, screen dimension lookups, and blocking HTTP GET and
 * POST calls to the backend. initializeLocations fills the cache that getLocations and
 * getRetailerById read. getURL and postURL both pass their address through backendUri, so a local
 * setting can redirect them.
 */
package com.tordevo.kookmetaanbiedingen.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.dataconnection.GetOfferLocationsTask;
import com.tordevo.kookmetaanbiedingen.datamodel.OfferLocation;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class KMAUtil {
	private static ArrayList<OfferLocation> offerLocations;
	/**
	 * Built from the same loaded list as offerLocations; both stay null until a load returns a
	 * non-null list.
	 */
	private static HashMap<String, OfferLocation> offerLocationsDictionary;

	private static SimpleDateFormat _dateFormatter;

	public static String removeGuidDashes(String guid) {
		// For example, "ab-cd-ef" becomes "abcdef".
		return guid.replace("-", "");
	}

	public static void initializeLocations(Context context, final GetOfferLocationsTask.OnOfferLocationsLoadedListener onOfferLocationsLoadedListener) {
		// A cached list is handed back at once on the caller's thread. Otherwise a load task
		// starts, and each call made before that task finishes starts its own task.
		if (offerLocations != null) {
			onOfferLocationsLoadedListener.OnOfferLocationsLoaded(offerLocations);
		} else {
			new GetOfferLocationsTask(context, new GetOfferLocationsTask.OnOfferLocationsLoadedListener() {
				@Override
				public void OnOfferLocationsLoaded(ArrayList<OfferLocation> _offerLocations) {
					// A null result is passed on but not cached, so the next call tries again.
					if (_offerLocations != null) {
						offerLocations = _offerLocations;
						offerLocationsDictionary = new HashMap<String, OfferLocation>();
						for(OfferLocation offerLocation: offerLocations) {
							offerLocationsDictionary.put(offerLocation.id, offerLocation);
						}
					}
					onOfferLocationsLoadedListener.OnOfferLocationsLoaded(_offerLocations);
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public static ArrayList<OfferLocation> getLocations() {
		return offerLocations;
	}

	public static OfferLocation getRetailerById(String id) {
		// A load must have succeeded first, or the map is still null; an unknown id returns null.
		return offerLocationsDictionary.get(id);
	}

	public static String capitalize(String string)
	{
		// The Dutch pair "ij" is upper-cased as a whole, so "ijs" becomes "IJs" while "appel"
		// becomes "Appel"; an empty string comes back unchanged.
		if (string.length() >= 2 && string.substring(0, 2).equals("ij"))
		{
			string = string.substring(0, 2).toUpperCase() + string.substring(2);
		}
		else if (string.length() >= 1)
		{
			string = string.substring(0, 1).toUpperCase() + string.substring(1);
		}
		return string;
	}

	public static void setWindowContentOverlayCompat(Activity activity)
	{
		// Runs only on API level 18. There it copies the theme's windowContentOverlay onto the
		// content FrameLayout as a foreground pinned to the top and stretched across the full
		// width.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			View mContentView = activity.findViewById(android.R.id.content);
			if (mContentView instanceof FrameLayout) {
				TypedValue tv = new TypedValue();
				if (activity.getTheme().resolveAttribute(android.R.attr.windowContentOverlay, tv, true) && tv.resourceId != 0) {
					((FrameLayout) mContentView).setForeground(activity.getResources().getDrawable(tv.resourceId));
					((FrameLayout) mContentView).setForegroundGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP);
				}
			}
		}
	}

	/**
	 * Fourteen digits in UTC with no separators; the instance initialiser sets the time zone at
	 * construction.
	 */
	public final static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US) {{ setTimeZone(TimeZone.getTimeZone("UTC")); }};

	/**
	 * Sunday comes first at index 0, so Calendar.DAY_OF_WEEK minus one indexes this array.
	 */
	public final static String[] days = { "zondag", "maandag", "dinsdag", "woensdag", "donderdag", "vrijdag", "zaterdag" };

	public static Drawable getLabel(int backgroundColor, String text, float height)
	{
		Paint textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(KMA.getOpenSansBoldTypeface());
		textPaint.setTextAlign(Paint.Align.CENTER);
		// With height 40 the text size is 26, and the width is the text width plus 20, giving 10
		// pixels of padding on each side.
		textPaint.setTextSize(height * 0.65f);

		float width = textPaint.measureText(text) + height * 0.5f;
		Bitmap bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(backgroundColor);
		Canvas canvas = new Canvas(bitmap);
		// ascent is negative, so subtracting the mean of descent and ascent from the midpoint
		// centres the glyphs vertically.
		canvas.drawText(text, width / 2, (height / 2) - ((textPaint.descent() + textPaint.ascent()) / 2) , textPaint);

		return new BitmapDrawable(KMA.getContext().getResources(), bitmap);
	}

	public static SimpleDateFormat getJsonDateFormatter() {
		// Created once on first use and reused by all callers. It formats milliseconds and a
		// literal Z in UTC.
		if (_dateFormatter == null) {
			_dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			_dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return _dateFormatter;
	}

	/**
	 * The local setting "backendUrl" (e.g. "http://127.0.0.1:8080"), when set, replaces the scheme
	 * and host of each backend URL; unset, the URLs stay as given.
	 */
	private static String backendUri(String uri) {
		String backendUrl = KMA.getLocalSettings().getString("backendUrl", null);
		// Only the first scheme-and-host prefix is swapped, so a path such as "/backend/x" and any
		// query stay as they were.
		return backendUrl == null ? uri : uri.replaceFirst("^[a-z]+://[^/]+", backendUrl);
	}

	public static String getURL(String uri) throws Exception {
		HttpURLConnection httpURLConnection = null;
		try
		{
			URL url = new URL(backendUri(uri));
			httpURLConnection = (HttpURLConnection) url.openConnection();
			// Each request sends the installed app's version name in this header.
			httpURLConnection.setRequestProperty("x-kma-api-version", KMA.getContext().getPackageManager().getPackageInfo(KMA.getContext().getPackageName(), 0).versionName);

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
			StringBuilder resultBuilder = new StringBuilder();
			String line;
			// readLine drops line breaks, so a multi-line response comes back as one joined
			// string.
			while ((line = bufferedReader.readLine()) != null) {
				resultBuilder.append(line);
			}
			bufferedReader.close();
			return resultBuilder.toString();
		} finally {
			if (httpURLConnection != null) {
				// The connection is disconnected on success and on any exception, and the
				// exception then propagates to the caller.
				httpURLConnection.disconnect();
			}
		}
	}

	public static String postURL(String uri, String json) throws Exception {
		HttpURLConnection httpURLConnection = null;
		try
		{
			URL url = new URL(backendUri(uri));
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setRequestMethod("POST");

			httpURLConnection.setRequestProperty("Accept", "application/json");
			httpURLConnection.setRequestProperty("Content-Type", "application/json");
			// The length counts UTF-8 bytes, not characters, so "é" adds 2.
			httpURLConnection.setRequestProperty("Content-Length", String.valueOf(json.getBytes("UTF-8").length));
			httpURLConnection.setRequestProperty("x-kma-api-version", KMA.getContext().getPackageManager().getPackageInfo(KMA.getContext().getPackageName(), 0).versionName);
			httpURLConnection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
			wr.write(json.getBytes("UTF-8"));
			wr.flush();
			wr.close();

			// HttpURLConnection throws an IOException here for error status codes, so callers see
			// those as exceptions.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
			StringBuilder resultBuilder = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				resultBuilder.append(line);
			}
			bufferedReader.close();
			return resultBuilder.toString();
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
	}

	public static int getStatusBarHeight() {
		Resources resources = KMA.getContext().getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the platform has no such dimension, and then a height of 0
		// is reported.
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	public static int getActionbarHeight() {
		Resources resources = KMA.getContext().getResources();
		return resources.getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
	}

	public static String getNaturalLanguageConjunction(String[] items)
	{
		String result;
		// Needs at least one item, because an empty array throws. For {"a","b","c"} the loop
		// appends "a, " and then "b en c" follows, giving "a, b en c"; two items give "a en b".
		if (items.length == 1) {
			result = items[0];
		} else {
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < items.length - 2; i++) {
				stringBuilder.append(items[i]);
				stringBuilder.append(", ");
			}
			stringBuilder.append(items[items.length - 2]);
			stringBuilder.append(" en ");
			stringBuilder.append(items[items.length - 1]);
			result = stringBuilder.toString();
		}
		return result;
	}
}
