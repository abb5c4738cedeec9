/*
 * Application class that starts push messaging, the Facebook SDK and Google Analytics when the
 * process starts. It keeps the application context in a static field that every static helper
 * reads, so those helpers need onCreate to have run first. The typeface getters load each font
 * from assets on first call and cache it. The preference getters open two private
 * SharedPreferences files the same way. getTracker builds the analytics tracker once and reuses
 * it.
 */
package com.tordevo.kookmetaanbiedingen;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.tordevo.kookmetaanbiedingen.gcm.KMAGCM;
import com.tordevo.kookmetaanbiedingen.helper.AnalyticsExceptionParser;

public class KMA extends Application {
    /**
     * Set in onCreate and null before that, so every static getter below throws if called earlier.
     */
    private static Context mContext;
    /**
     * Static, so every caller of getTracker shares one tracker.
     */
    private static Tracker tracker;
    
    /**
     * Each font is loaded on first request and kept for the life of the process. Calling
     * createFromAsset again would build a new Typeface each time.
     */
    private static Typeface openSansLight = null;
    private static Typeface openSansLightItalic = null;
    private static Typeface openSansRegular = null;
    private static Typeface openSansSemibold = null;
    private static Typeface openSansBold = null;
    private static Typeface openSansExtraBold = null;
    
    /**
     * Opened on first request and reused: settings reads the "kma" file and localSettings reads
     * "kma_local".
     */
    private static SharedPreferences settings = null;
    private static SharedPreferences localSettings = null;
    
    private static final String PREFERENCES_NAME = "kma";
    private static final String LOCAL_PREFERENCES_NAME = "kma_local";

    /**
     * The string values, not the constant names, are the stored keys. Selected retailers, for
     * instance, live under "supermarkets", so changing a string orphans values already saved.
     */
    public static final String SETTING_IS_ONBOARDING_FINISHED_1400 = "isOnboardingFinished1.4";
	public static final String SETTING_IS_ONBOARDING_FINISHED_1700 = "isOnboardingFinished1.7";
    public static final String SETTING_SELECTED_RETAILERS = "supermarkets";
    public static final String SETTING_ATHOME_GENERICPRODUCTS = "athome_genericproducts";
    public static final String SETTING_NOTIFICATION_FREQUENCY = "notificationFrequency";
    public static final String SETTING_LAST_VIEWED_PER_RETAILER = "lastViewedPerSupermarket";
    public static final String SETTING_DISMISSED_MESSAGES = "dismissedMessages";
    public static final String SETTING_FAVORITES_FILENAME = "favoritesFilename";

    @Deprecated
    public static final String SETTING_IS_NOTIFICATIONS_ENABLED = "isNotificationsEnabled";
    
    @Override
    public void onCreate() {
        // Stored before anything else so that the later steps and the static getters can use it.
        mContext = getApplicationContext();
        
        KMAGCM.init(mContext);
                
        FacebookSdk.sdkInitialize(getApplicationContext());
        
        // Builds the tracker at startup rather than on first use.
        getTracker();

        // Queued analytics hits are dispatched every 5 seconds.
        GoogleAnalytics.getInstance(mContext).setLocalDispatchPeriod(5);
        
        // Enable uncaught exception filtering
        Thread.UncaughtExceptionHandler myHandler = Thread.getDefaultUncaughtExceptionHandler();
        
        // Only an analytics ExceptionReporter gets the custom parser, which shapes the crash
        // description it sends; any other default handler is left as it is.
        if (myHandler instanceof ExceptionReporter) {
            ExceptionReporter exceptionReporter = (ExceptionReporter) myHandler;
            exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
        }
        
        super.onCreate();
    }
    
    /**
     * Gets the default {@link Tracker} for this application.
     * @return tracker
     */
    synchronized public Tracker getTracker() {
        // Synchronized so that two threads cannot both see null and build two trackers.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.app_tracker);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }
    
    public static Typeface getOpenSansLightTypeface() {
    	if (openSansLight == null) {
    		openSansLight = Typeface.createFromAsset(mContext.getAssets(), "OpenSans-Light.ttf");
    	}
    	
    	return openSansLight;
    }
    
    public static Typeface getOpenSansLightItalicTypeface() {
    	if (openSansLightItalic == null) {
    		openSansLightItalic = Typeface.createFromAsset(mContext.getAssets(), "OpenSans-LightItalic.ttf");
    	}
    	
    	return openSansLightItalic;
    }
    
    public static Typeface getOpenSansRegularTypeface() {
    	if (openSansRegular == null) {
    		openSansRegular = Typeface.createFromAsset(mContext.getAssets(), "OpenSans-Regular.ttf");
    	}
    	
    	return openSansRegular;
    }
    
    public static Typeface getOpenSansSemiboldTypeface() {
    	if (openSansSemibold == null) {
    		openSansSemibold = Typeface.createFromAsset(mContext.getAssets(), "OpenSans-Semibold.ttf");
    	}
    	
    	return openSansSemibold;
    }
    
    public static Typeface getOpenSansBoldTypeface() {
    	if (openSansBold == null) {
    		openSansBold = Typeface.createFromAsset(mContext.getAssets(), "OpenSans-Bold.ttf");
    	}
    	
    	return openSansBold;
    }
    
    public static Typeface getOpenSansExtraBoldTypeface() {
    	if (openSansExtraBold == null) {
    		openSansExtraBold = Typeface.createFromAsset(mContext.getAssets(), "OpenSans-ExtraBold.ttf");
    	}
    	
    	return openSansExtraBold;
    }
    
    /**
     * Opens the file on the first call and returns the same object afterwards.
     */
    public static SharedPreferences getSettings() {
    	if (settings == null)
    		settings = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

    	return settings;
    }
    
    public static SharedPreferences getLocalSettings() {
    	if (localSettings == null)
    	    localSettings = mContext.getSharedPreferences(LOCAL_PREFERENCES_NAME, Context.MODE_PRIVATE);

    	return localSettings;
    }
    
    /**
     * Reads the versionCode of this app's own installed package. The lookup failing becomes an
     * unchecked RuntimeException.
     */
    public static int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * The application context, null until onCreate has run.
     */
    public static Context getContext() {
    	return mContext;
    }
}
