/*
 * Holds one page of recipe stubs parsed from JSON, along with the hasMore flag from the same JSON.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tordevo.kookmetaanbiedingen.datamodel.serializers.DateSerializer;

import java.util.Date;

public class GetRecipesWithGenericProductsResponse {
    private static GsonBuilder _gsonBuilder;
    private static GsonBuilder getGsonBuilder() {
        if (_gsonBuilder == null) {
            _gsonBuilder = new GsonBuilder();
            // DateSerializer is registered only once, when the shared builder is first made, so
            // dates in the response are read through it on every parse.
            _gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        }
        return _gsonBuilder;
    }
    public RecipeStub[] recipes;
    public boolean hasMore;

    /**
     * Gson returns null for null input rather than throwing, so callers must handle a null
     * response.
     */
    public static GetRecipesWithGenericProductsResponse fromJSON(String json) {
        Gson gson = getGsonBuilder().create();
        return gson.fromJson(json, new TypeToken<GetRecipesWithGenericProductsResponse>(){}.getType());
    }
}
