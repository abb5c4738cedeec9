/*
 * Turns an incoming push intent into a system notification, on the IntentService worker thread.
 * onHandleIntent reads the "type" extra. With no type, it fetches one recipe by its id extra from
 * the backend, parses it with the Recipe Gson setup and shows a single-recipe notification. With
 * "newRecipes", it parses the "recipes" extra into stubs and shows either one recipe notification
 * or an inbox-style summary. Both paths download an image through getBitmapFromURL, which crops it
 * to the large icon's aspect ratio and scales it. Each notification opens MainActivity with a site
 * link as its data and the isPushnotification extra set.
 */
package com.tordevo.kookmetaanbiedingen;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tordevo.kookmetaanbiedingen.datamodel.Recipe;
import com.tordevo.kookmetaanbiedingen.datamodel.RecipeWithContext;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * IntentService queues intents and handles them one at a time on a single background thread, so
 * the blocking network calls below run off the main thread.
 */
public class GcmIntentService extends IntentService {
    /**
     * Every notification takes this id; a tag (recipe id) tells the tagged ones apart.
     */
    private static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        // The name labels the worker thread.
        super("GcmIntentService");
	}
	
    @SuppressWarnings("deprecation")
	@Override
    protected void onHandleIntent(Intent intent) {
        // Any exception here ends handling silently: a missing extra, a failed fetch, a parse
        // error or a failed notification build. The wake lock release below still runs. A type
        // other than newRecipes shows nothing.
        try {
    		String type = intent.getExtras().getString("type");
    		
    		if ( type == null ) {
                String id = intent.getExtras().getString("id");

    	        // The id extra goes into the request path unchanged.
    	        String jsonResponse = KMAUtil.getURL("http://kokenmetaanbiedingen.nl/backend/recipe/" + id);
                // The Recipe builder reads the dates, colours and pricing in the recipe JSON.
                final Gson gson = Recipe.getGsonBuilder().create();
                
                // The response wraps the recipe in a context object, and only its recipe field is
                // used. A null response makes fromJson return null, so the next line throws and
                // the catch above absorbs it.
                RecipeWithContext recipeWithContext = gson.fromJson(jsonResponse, new TypeToken<RecipeWithContext>() {}.getType());
                final Recipe recipe = recipeWithContext.recipe;
                
    			showNotificationOldStyle(recipe);
    		} else if ( type.equals("newRecipes") ) {
                // Default Gson is enough here, because the stubs hold only strings and a boolean
                // whose field names match the JSON keys.
                final GsonBuilder builder = new GsonBuilder();
                final Gson gson = builder.create();
                
                // The recipes extra is a JSON array string. An empty array falls through both
                // branches of showNotificationNewStyle, so nothing is shown.
                NotificationRecipeStub[] notificationRecipeStubs = gson.fromJson(intent.getExtras().getString("recipes"), new TypeToken<NotificationRecipeStub[]>() {}.getType());
                
                showNotificationNewStyle(notificationRecipeStubs);
    		}
        } catch ( Exception e ) {}
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    @SuppressWarnings("deprecation")
	private void showNotificationNewStyle(NotificationRecipeStub[] notificationRecipeStubs) {
    	NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // NEW_TASK is required because the activity is started from a service, which has no task
        // of its own.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isPushnotification", true);
        
        // One stub gets a notification linking to that recipe. Several stubs get a summary linking
        // to the first stub's retailer page.
        if ( notificationRecipeStubs.length == 1 ) {
            intent.setData(Uri.parse("http://kookmetaanbiedingen.nl/recept/" + notificationRecipeStubs[0].id + "/"));
            // With request code 0 and FLAG_UPDATE_CURRENT, a pending intent that matches on
            // component and data is reused with this intent's extras. A different data link yields
            // a separate pending intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            Bitmap bitmap = getBitmapFromURL(notificationRecipeStubs[0].imageUrl);

	        // The title example: hasVideo true and retailer "Shop" give "Recept met video van
	        // Shop". Locale.US keeps the formatting independent of the device. The LED is on 1000
	        // ms and off 5000 ms, and auto-cancel removes the notification when it is tapped.
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
	        	.setSmallIcon(R.drawable.ic_notification)
	        	.setContentTitle(String.format(Locale.US, "Recept%s van %s", notificationRecipeStubs[0].hasVideo ? " met video" : "", notificationRecipeStubs[0].retailerName))
	        	.setContentText(notificationRecipeStubs[0].nickname)
	        	.setContentIntent(pendingIntent)
	        	.setLights(0xFFFF6700, 1000, 5000)
	        	.setColor(0xFFFF6700)
	        	.setAutoCancel(true);

	        // A failed or undecodable download only drops the large icon; the notification is
	        // still shown.
	        if (bitmap != null)
	        	builder.setLargeIcon(bitmap);
	        
	        // The recipe ID is used as the notification tag, so each new recipe gets its own notification.
	        mNotificationManager.notify(notificationRecipeStubs[0].id, NOTIFICATION_ID, builder.build());
    	} else if (notificationRecipeStubs.length > 1) {
            // The summary opens the first stub's retailer page, even when the stubs come from
            // different retailers.
            intent.setData(Uri.parse("http://kookmetaanbiedingen.nl/" + notificationRecipeStubs[0].retailerId + "/"));
    		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    		
    		// Only the first stub's image becomes the summary's large icon.
    		Bitmap bitmap = getBitmapFromURL(notificationRecipeStubs[0].imageUrl);
    		
    		// Expanded, the inbox shows one line per stub. The summary text gives the count, e.g.
    		// 3 stubs give "3 nieuwe recepten".
    		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
    		inboxStyle.setBigContentTitle("Koken met Aanbiedingen");
    		inboxStyle.setSummaryText(String.format("%d nieuwe recept%s", notificationRecipeStubs.length, notificationRecipeStubs.length > 1 ? "en" : ""));    		
    		
			int retailerNameColor;

			// Retailer names take the text colour of the platform's emphasised notification style.
			// If that style cannot be read, or it lacks the attribute, the colour is light grey.
			try {
				int[] textColorAttr = new int[] { android.R.attr.textColor };
				TypedArray a = obtainStyledAttributes(android.R.style.TextAppearance_Material_Notification_Emphasis, textColorAttr);
				retailerNameColor = a.getColor(0, Color.LTGRAY);
			} catch (Exception e) {
				retailerNameColor = Color.LTGRAY;
			}
    		
    		for ( NotificationRecipeStub notificationRecipeStub : notificationRecipeStubs ) {
    			Spannable line = new SpannableString(notificationRecipeStub.retailerName + "  " + notificationRecipeStub.nickname);
    			// The span colours only the retailer name. For "Shop" and "Pasta", the line "Shop
    			// Pasta" is coloured over characters 0 to 4.
    			line.setSpan(new ForegroundColorSpan(retailerNameColor), 0, notificationRecipeStub.retailerName.length(), 0);
    			inboxStyle.addLine(line);
    		}
    		    		
    		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
	        	.setSmallIcon(R.drawable.ic_notification)
	        	.setContentTitle("Koken met Aanbiedingen")
	        	.setContentText(String.format("%d nieuwe recept%s", notificationRecipeStubs.length, notificationRecipeStubs.length > 1 ? "en" : ""))
	        	.setStyle(inboxStyle)
	        	.setContentIntent(pendingIntent)
	        	.setLights(0xFFFF6700, 1000, 5000)
	        	.setColor(0xFFFF6700)
	        	.setAutoCancel(true);

	        if (bitmap != null)
	        	builder.setLargeIcon(bitmap);
	        
	        // This call has no tag, so each new summary replaces the previous summary. Tagged
	        // single-recipe notifications stay beside it.
	        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    	}
    }
    
    /**
     * Mirrors the one-stub branch above for a fully fetched Recipe. It reads the retailer name
     * from offerLocationV2 and the video flag from hasVideo().
     */
    private void showNotificationOldStyle(Recipe recipe) {
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("http://kookmetaanbiedingen.nl/recept/" + recipe.id + "/"));
		intent.putExtra("isPushnotification", true);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Bitmap bitmap = getBitmapFromURL(recipe.image.url);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(String.format(Locale.US, "Recept%s van %s", recipe.hasVideo() ? " met video" : "", recipe.offerLocationV2.name))
				.setContentText(recipe.nickname)
				.setContentIntent(pendingIntent)
				.setLights(0xFFFF6700, 1000, 5000)
				.setColor(0xFFFF6700)
				.setAutoCancel(true);

		if (bitmap != null)
			builder.setLargeIcon(bitmap);

		// Same tag and id replace an earlier notification for this recipe only.
		mNotificationManager.notify(recipe.id, NOTIFICATION_ID, builder.build());
    }
    
    /**
     * Returns the downloaded image, centre-cropped to the large icon's aspect ratio and scaled to
     * its pixel size. It returns null for a malformed URL, a failed download or data that is not
     * an image.
     */
    private Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        HttpURLConnection connection = null;
		try {
		    URL url = new URL(src);
		    connection = (HttpURLConnection) url.openConnection();
		    connection.setDoInput(true);
		    connection.connect();
		    InputStream input = connection.getInputStream();
		    
		    myBitmap = BitmapFactory.decodeStream(input);

		    // The response could not be decoded as an image
		    if (myBitmap == null)
		        return null;

        	int width = myBitmap.getWidth();
        	int height = myBitmap.getHeight();

            float imageRatio = (float)width / (float)height;

            DisplayMetrics metrics = getResources().getDisplayMetrics();

        	// Fallback size of the large notification icon
    		int pixelWidth = (int)(63.0f * metrics.density);
    		// Example: at density 2.0 the fallback is (int)(63 * 2.0) = 126 px each way.
    		int pixelHeight = (int)(63.0f * metrics.density);

    		// The platform's large-icon size exists from API 11 on; older versions keep the 63 dp
    		// fallback.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    		pixelWidth = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
	    		pixelHeight = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
    		}

    		float cropRatio = (float)pixelWidth / (float)pixelHeight;
    		
    		// A wider image keeps its full height and trims equal margins left and right. Example:
    		// a 400x200 image (ratio 2.0) and a square icon (ratio 1.0) give destinationWidth =
    		// 400 * 1.0 / 2.0 + 0.5 → 200, starting at x = 100.
    		if (imageRatio > cropRatio) {
        		int destinationWidth = (int)(((float)width * cropRatio / imageRatio) + 0.5f);
        		
		        // Crop the image so it is not too wide
		        myBitmap = Bitmap.createBitmap(myBitmap, (width - destinationWidth) / 2, 0, destinationWidth, height);
    		} else {
    		    // A taller image keeps its full width and trims top and bottom. A 200x400 image
    		    // (ratio 0.5) gives destinationHeight 200 at y = 100. Equal ratios keep the whole
    		    // image.
    		    int destinationHeight = (int)(((float)height * imageRatio / cropRatio) + 0.5f);
    		    
		        // Crop the image so it is not too high
		        myBitmap = Bitmap.createBitmap(myBitmap, 0, (height - destinationHeight) / 2, width, destinationHeight);
    		}
    		
	        // Scale the image, filter for final size
	        myBitmap = Bitmap.createScaledBitmap(myBitmap, pixelWidth, pixelHeight, true);
		} catch (IOException e) {
		    // IOException can only come from building the URL or opening the connection, before
		    // decoding, so myBitmap is still null here.
		    e.printStackTrace();
		} finally {
		    // Closes the connection, and its stream with it, whether the image was decoded or not
		    if (connection != null)
		        connection.disconnect();
		}
		
		return myBitmap;
    }
    
    /*
     * Used by GSON, do not delete
     */
    @SuppressWarnings("unused")
	private class NotificationRecipeStub {
    	public boolean hasVideo;
    	/**
    	 * Used both as the notification tag and in the recipe link path.
    	 */
    	public String id;
    	public String imageUrl;
    	public String nickname;
    	/**
    	 * Only the multi-recipe summary link uses this.
    	 */
    	public String retailerId;
    	public String retailerName;
    }
}
