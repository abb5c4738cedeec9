/*
 * Asks the backend for the lowest supported app version and tells a callback when the installed
 * versionCode is below it. doInBackground returns the version as an Integer, or null when there is
 * no connection or when the fetch or the number parse fails. onPostExecute compares that value
 * with the package's versionCode and sends a loading-time hit.
 */
package com.tordevo.kookmetaanbiedingen.dataconnection;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.google.android.gms.analytics.HitBuilders;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;

import java.util.Date;

public class VersionCheckerTask extends AsyncTask<String, Void, Integer> {

    private static final String VERSIONCHECK_URL = "http://recipe-app.example/backend/supportedAppVersion";
    private final VersionUnsupportedCallback versionUnsupportedCallback;
    private final Activity activity;
    private final long startTime;

    public VersionCheckerTask(Activity activity, VersionUnsupportedCallback versionUnsupportedCallback)
    {
        this.activity = activity;
        this.versionUnsupportedCallback = versionUnsupportedCallback;
        this.startTime = new Date().getTime();
    }

    @Override
    protected Integer doInBackground(String... params) {
        Integer supportedAppVersion = null;

        ConnectivityManager connectivityManager = (ConnectivityManager)KMA.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo != null && activeNetworkInfo.isConnected())  // Internet connection
        {
            try
            {
                // The response body must be a bare integer such as 42; surrounding whitespace or
                // other text makes valueOf throw, leaving null.
                supportedAppVersion = Integer.valueOf(KMAUtil.getURL(VERSIONCHECK_URL));
            }
            catch(Exception ex)
            {
            }
        }

        return supportedAppVersion;
    }

    @Override
    protected void onPostExecute(Integer supportedAppVersion) {
        try {
            int appVersion = KMA.getContext().getPackageManager().getPackageInfo(KMA.getContext().getPackageName(), 0).versionCode;
            // A null supportedAppVersion throws on unboxing here and the empty catch swallows it,
            // so neither the callback nor the timing hit happens; equal versions count as
            // supported, for example 42 against 42.
            if (appVersion < supportedAppVersion) {
                versionUnsupportedCallback.onVersionUnsupported();
            }

            ((KMA)activity.getApplication()).getTracker().send(new HitBuilders.TimingBuilder("loading time", "version check", new Date().getTime() - startTime).build());
        }
        catch (Exception e) {
        }
        super.onPostExecute(supportedAppVersion);
    }

    public interface VersionUnsupportedCallback {
        void onVersionUnsupported();
    }
}
