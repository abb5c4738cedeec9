/*
 * Short form of a recipe, as listed in GetRecipesWithGenericProductsResponse: id, name, image,
 * offer dates, location and matches. Its shared builder, created once, reads dates through
 * DateSerializer.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

import com.google.gson.GsonBuilder;
import com.tordevo.kookmetaanbiedingen.datamodel.serializers.DateSerializer;

import java.util.Date;

public class RecipeStub {
    private static GsonBuilder _gsonBuilder;
    public static GsonBuilder getGsonBuilder() {
        if (_gsonBuilder == null) {
            _gsonBuilder = new GsonBuilder();
            _gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        }
        return _gsonBuilder;
    }

    public String id;
    public String name;
    public String image;
    public Date offerStart;
    public Date offerValidity;
    public String offerLocation;
    public String[] matches;
}
