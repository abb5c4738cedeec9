/*
 * Fetches generic products whose filter matches a query string on a background thread, then parses
 * them and reports to a callback on the UI thread. doInBackground records connectivity and fetch
 * failures in two flags and always returns JSON text, substituting an empty array on failure.
 * onPostExecute parses that text, picks exactly one callback method from the flags, and on success
 * sends a loading-time hit to the analytics tracker.
 */
package com.tordevo.kookmetaanbiedingen.dataconnection;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.google.android.gms.analytics.HitBuilders;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.datamodel.GenericProduct;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

public class GetGenericProductsTask extends AsyncTask<String, Void, String> {

    private static final String GENERICPRODUCT_URL = "http://www.recipe-app.example/backend/genericproducts?filter=%s";
    private final GetGenericProductsCallback getGenericProductsCallback;
    private final Activity activity;
    private boolean isError;
    private boolean isNotConnected;
    /**
     * Taken at construction, so the reported loading time also counts any wait before execute
     * runs.
     */
    private final long startTime = new Date().getTime();

    public GetGenericProductsTask(Activity activity, GetGenericProductsCallback getGenericProductsCallback) {
        this.getGenericProductsCallback = getGenericProductsCallback;
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        isError = false;
        isNotConnected = false;
        String result;
        ConnectivityManager connectivityManager = (ConnectivityManager)KMA.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo != null && activeNetworkInfo.isConnected())  // Internet connection
        {
            try {
                String query = params[0];
                // The query is URL-encoded, so "red onion" becomes filter=red+onion; a missing
                // params[0] throws into the catch below.
                String url = String.format(GENERICPRODUCT_URL, URLEncoder.encode(query, "UTF-8"));
                result = KMAUtil.getURL(url);
            }
            catch(Exception e)
            {
                isError = true;
                // An empty JSON array gives onPostExecute something parseable, so the flags alone
                // decide which callback runs.
                result = "[]";
            }
        }
        else
        {
            isNotConnected = true;
            result = "[]";
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {

        // Parse results
        ArrayList<GenericProduct> genericProducts = null;
        try
        {
            genericProducts = GenericProduct.listFromJSON(result);
        }
        catch (Exception e)
        {
            isError = true;
        }

        // isError is tested before isNotConnected; doInBackground never sets both, but a parse
        // failure on an offline result would still report onError.
        if(isError)
        {
            getGenericProductsCallback.onError();
        }
        else if(isNotConnected)
        {
            getGenericProductsCallback.onNotConnected();
        }
        else
        {
            getGenericProductsCallback.onResults(genericProducts);
            ((KMA)activity.getApplication()).getTracker().send(new HitBuilders.TimingBuilder("loading time", "at home - generic products", new Date().getTime() - startTime).build());
        }

        super.onPostExecute(result);
    }

    public interface GetGenericProductsCallback {
        void onResults(ArrayList<GenericProduct> genericProducts);
        void onError();
        void onNotConnected();
    }
}
