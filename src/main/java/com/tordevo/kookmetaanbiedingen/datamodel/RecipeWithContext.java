/*
 * Wraps a single Recipe and holds nothing else.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

public class RecipeWithContext {
    public Recipe recipe;
}
