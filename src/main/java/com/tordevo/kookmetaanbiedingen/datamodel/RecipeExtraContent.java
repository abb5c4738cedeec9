package com.tordevo.kookmetaanbiedingen.datamodel;

/**
 * A server-defined block of text or image shown at a given slot of the recipe screen. Field and
 * enum constant names are the JSON keys and values. Sizes are in dp (textSize in sp); 0 means unset.
 */
public class RecipeExtraContent {

    public enum Position {
        before_action_buttons,
        before_stats,
        before_ingredients,
        before_basics,
        after_basics,
        before_instructions,
        after_instructions
    }

    public enum Gravity {
        left,
        center,
        right
    }

    public Position position;

    public float marginTop;
    public float marginBottom;
    public float marginLeft;
    public float marginRight;

    public float aspectRatio;

    public Color backgroundColor;
    /**
     * "DENSITY" in the URL is replaced by the density name before loading; ".9.png" means nine-patch.
     */
    public String backgroundImage;

    public String text;
    public float textSize;
    public Color textColor;

    public float paddingLeft;
    public float paddingTop;
    public float paddingRight;
    public float paddingBottom;

    public Gravity gravity;
    public float height;

    public String[] actionUrls;
}
