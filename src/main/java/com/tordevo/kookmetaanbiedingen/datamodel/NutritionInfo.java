/*
 * Nutrition values for a recipe as doubles. A value missing from the JSON stays 0, because Gson
 * leaves unset primitive fields at their default.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

public class NutritionInfo {
    public double energyKJ;
    public double energyKcal;
    public double fat;
    public double fatSaturated;
    public double carbonhydrate;
    public double sugar;
    public double fiber;
    public double protein;
}
