/*
 * Loads offer locations in the background and delivers them, or null, to a listener.
 * doInBackground returns null when there is no active connection or the fetch throws.
 * onPostExecute parses the JSON into a list with the Gson setup from Recipe and posts the listener
 * call, so the listener is invoked in every case, with null standing for no data.
 */
package com.tordevo.kookmetaanbiedingen.dataconnection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordevo.kookmetaanbiedingen.datamodel.OfferLocation;
import com.tordevo.kookmetaanbiedingen.datamodel.Recipe;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class GetOfferLocationsTask extends AsyncTask<String, Void, String> {

    private static final String OFFER_LOCATION_URL = "http://recipe-app.example/backend/offerlocations";
    private final Context context;
    private final OnOfferLocationsLoadedListener onOfferLocationsLoadedListener;

    public GetOfferLocationsTask(Context context, OnOfferLocationsLoadedListener onOfferLocationsLoadedListener)
    {
        this.context = context;
        this.onOfferLocationsLoadedListener = onOfferLocationsLoadedListener;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo == null || !activeNetworkInfo.isConnected()) { // No Internet connection
            result = null;
        }
        else
        {
            try
            {
                result = KMAUtil.getURL(OFFER_LOCATION_URL);
            }
            catch(Exception e)
            {
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Recipe's Gson builder is reused, so OfferLocation is parsed with the same configuration
        // as recipes.
        Gson gson = Recipe.getGsonBuilder().create();
        ArrayList<OfferLocation> offerLocations = null;
        try {
            Type offerLocationListType = new TypeToken<ArrayList<OfferLocation>>(){}.getType();
            // A null result gives null here, and malformed JSON throws into the empty catch, so
            // both leave offerLocations null.
            offerLocations = gson.fromJson(result, offerLocationListType);
        }
        catch (Exception e) {
            // Do nothing
        }

        final ArrayList<OfferLocation> offerLocationsFinal = offerLocations;

        // new Handler() binds to the looper of the calling thread, which is the UI thread in
        // onPostExecute, so the listener runs on a later pass of that loop.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onOfferLocationsLoadedListener.OnOfferLocationsLoaded(offerLocationsFinal);
            }
        });

        super.onPostExecute(result);
    }

    public interface OnOfferLocationsLoadedListener {
        void OnOfferLocationsLoaded(ArrayList<OfferLocation> offerLocations);
    }
}
