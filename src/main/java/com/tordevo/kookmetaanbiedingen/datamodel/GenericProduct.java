/*
 * Holds a product with a numeric id and a singular name. Gson builds these in bulk from a JSON
 * array, and Android components pass them to each other as a Parcelable. Equality and hashing use
 * only the singular name, so two products with different ids but the same name count as equal.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class GenericProduct implements  Parcelable {
    private static GsonBuilder _gsonBuilder;
    /**
     * Creates the builder on the first call and reuses it afterwards; each caller still creates
     * its own Gson from it.
     */
    private static GsonBuilder getGsonBuilder() {
        if (_gsonBuilder == null) {
            _gsonBuilder = new GsonBuilder();
        }
        return _gsonBuilder;
    }

    public int id;
    public String singular;

    public static ArrayList<GenericProduct> listFromJSON(String jsonObject) {
        Gson gson = getGsonBuilder().create();
        return gson.fromJson(jsonObject, new TypeToken<ArrayList<GenericProduct>>(){}.getType());
    }

    @Override
    public boolean equals(Object o) {
        // The id plays no part here: two products are equal when their singular names are equal or
        // both are null.
        if (o == null || !(o instanceof GenericProduct)) return false;

        if (singular == null ? ((GenericProduct)o).singular == null : singular.equals(((GenericProduct)o).singular)) return true;

        return false;
    }

    @Override
    public int hashCode() {
        // From singular alone, as equals compares nothing else.
        return singular == null ? 0 : singular.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id first and singular second; createFromParcel must read them back in this same
        // order, or the int and the string would be misread.
        dest.writeInt(id);
        dest.writeString(singular);
    }

    public static Creator<GenericProduct> CREATOR = new Creator<GenericProduct>() {
        @Override
        public GenericProduct createFromParcel(Parcel source) {
            GenericProduct genericProduct = new GenericProduct();
            genericProduct.id = source.readInt();
            genericProduct.singular = source.readString();
            return genericProduct;
        }

        @Override
        public GenericProduct[] newArray(int size) {
            return new GenericProduct[size];
        }
    };
}
