/*
 * Package-private label data; Recipe draws its color and text beside the nickname.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

class RecipeLabel {
    public Color color;
    public String text;
}
