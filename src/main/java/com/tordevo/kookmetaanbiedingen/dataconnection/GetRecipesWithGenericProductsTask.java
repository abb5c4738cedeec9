/*
 * Fetches one page of recipes that use a given generic product and passes the parsed response to a
 * callback. doInBackground takes the product id and page as strings, notes missing connectivity or
 * a failed fetch in two flags, and returns JSON or an empty-array placeholder. onPostExecute
 * parses that into a GetRecipesWithGenericProductsResponse, calls exactly one of the callback's
 * three methods and, only on success, sends a loading-time hit.
 */
package com.tordevo.kookmetaanbiedingen.dataconnection;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.google.android.gms.analytics.HitBuilders;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.datamodel.GetRecipesWithGenericProductsResponse;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;

import java.util.Date;

public class GetRecipesWithGenericProductsTask extends AsyncTask<String, Void, String> {

    private static final String RECIPESWITHGENERICPRODUCTS_URL = "http://www.recipe-app.example/backend/recipesWithGenericproducts?genericproductId=%s&page=%s";
    private final GetRecipesWithGenericProductsCallback getRecipesWithGenericProductsCallback;
    private final Activity activity;
    /**
     * Set when the task object is created, so any queue delay before execute counts toward the
     * timing hit.
     */
    private final long startTime = new Date().getTime();
    private boolean isError;
    private boolean isNotConnected;

    public GetRecipesWithGenericProductsTask(Activity activity, GetRecipesWithGenericProductsCallback getRecipesWithGenericProductsCallback) {
        this.getRecipesWithGenericProductsCallback = getRecipesWithGenericProductsCallback;
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        isError = false;
        isNotConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) KMA.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        String result;
        if(activeNetworkInfo != null && activeNetworkInfo.isConnected())  // Internet connection
        {
            try {
                String genericProductId = params[0];
                String page = params[1];
                // Values are inserted without encoding: params {"12", "2"} give
                // genericproductId=12&page=2; fewer than two params throw into the catch and set
                // isError.
                String url = String.format(RECIPESWITHGENERICPRODUCTS_URL, genericProductId, page);
                result = KMAUtil.getURL(url);
            }
            catch(Exception e)
            {
                isError = true;
                result = "[]";
            }
        }
        else
        {
            isNotConnected = true;
            // The placeholder is only something to parse; with isNotConnected set, the callback
            // choice does not depend on whether parsing it succeeds.
            result = "[]";
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {

        // Parse results
        GetRecipesWithGenericProductsResponse response = null;
        try {
            response = GetRecipesWithGenericProductsResponse.fromJSON(result);
        } catch (Exception e) {
            isError = true;
        }

        // Connectivity is checked before isError, the reverse of the generic products task, so an
        // offline run reports onNotConnected even when parsing set isError.
        if (isNotConnected) {
            getRecipesWithGenericProductsCallback.onNotConnected();
        } else if (isError){
            getRecipesWithGenericProductsCallback.onError();
        } else {
            getRecipesWithGenericProductsCallback.onResults(response);
            ((KMA)activity.getApplication()).getTracker().send(new HitBuilders.TimingBuilder("loading time", "at home - recipes", new Date().getTime() - startTime).build());
        }

        super.onPostExecute(result);
    }

    public interface GetRecipesWithGenericProductsCallback {
        void onResults(GetRecipesWithGenericProductsResponse getRecipesWithGenericProductsResponse);
        void onError();
        void onNotConnected();
    }
}
