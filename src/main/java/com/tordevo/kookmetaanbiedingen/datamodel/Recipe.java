package com.tordevo.kookmetaanbiedingen.datamodel;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tordevo.kookmetaanbiedingen.datamodel.serializers.ColorSerializer;
import com.tordevo.kookmetaanbiedingen.datamodel.serializers.DateSerializer;
import com.tordevo.kookmetaanbiedingen.datamodel.serializers.PricingSerializer;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;
import com.tordevo.kookmetaanbiedingen.ui.CenteredImageSpan;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class Recipe {
    public int cookingTime;
    public User user;
    public NutritionInfo nutritionInfo;
    public String creatorId;
    public String textId;
    public String name;
    public Image image;
    public ArrayList<Ingredient> ingredients;
    public String offerLocation;
    public String nickname;
    public String id;
    public Date created;
    public int servings;
    public String instructions;
    public Date edited;
    public Date offerStart;
    public Date offerValidity;
    public ArrayList<Media> media;
    public RecipeExtraContent[] extraContent;
    public ArrayList<RecipeLabel> labels;
    public OfferLocation offerLocationV2;

    private static GsonBuilder _gsonBuilder;

    /**
     * Adapters are registered only when the builder is first created, so they are never added
     * twice; callers outside this class can reuse it.
     */
    public static GsonBuilder getGsonBuilder() {
        if (_gsonBuilder == null) {
            _gsonBuilder = new GsonBuilder();
            _gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
            _gsonBuilder.registerTypeAdapter(Pricing.class, new PricingSerializer());
            _gsonBuilder.registerTypeAdapter(Color.class, new ColorSerializer());
        }
        return _gsonBuilder;
    }

    public String toJSON() {
        Gson gson = getGsonBuilder().create();
        return gson.toJson(this);
    }

    public static Recipe fromJSON(String jsonObject) {
        Gson gson = getGsonBuilder().create();
        Recipe recipe = gson.fromJson(jsonObject, new TypeToken<Recipe>(){}.getType());

        // Runs straight after parsing, so the returned recipe always has a non-null media list.
        recipe.fixMedia();

        return recipe;
    }

    public static ArrayList<Recipe> listFromJSON(String json) {
        Gson gson = getGsonBuilder().create();
        ArrayList<Recipe> recipes = gson.fromJson(json, new TypeToken<ArrayList<Recipe>>(){}.getType());

        for (Recipe recipe : recipes) {
            recipe.fixMedia();
        }

        return recipes;
    }

    /**
     * Filters the list in place. Images are kept; videos are kept only on Honeycomb or later;
     * every other item, including one with a null type, is removed.
     */
    public void fixMedia() {
        if (media != null) {
            boolean canPlayVideos = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

            // Uses Iterator.remove, because removing from the list inside a for-each loop would
            // throw ConcurrentModificationException.
            Iterator<Media> it = media.iterator();
            while(it.hasNext()) {
                Media mediaObject = it.next();

                if (mediaObject.type == MediaType.image)
                    continue;

                if (mediaObject.type == MediaType.video && canPlayVideos)
                    continue;

                it.remove();
            }
        } else {
            // With no media list at all, builds a one-item list from image.url so the recipe still
            // has something to show.
            media = new ArrayList<Media>();

            Media m = new Media();
            m.type = MediaType.image;
            m.uri = image.url;
            media.add(m);
        }
    }

    /**
     * Counts only offers that are present and valid today; promotions add nothing. Two valid
     * offers saving 1.00 and 0.50 give 1.50.
     */
    public double getSavedAmount() {
        double res = 0;

        for (Ingredient ingredient : ingredients) {
            if (ingredient.offer != null && ingredient.offer.isValid())
                res += ingredient.offer.getSavedAmount();
        }

        return res;
    }

    /**
     * Counts ingredients with an offer or a promotion, valid or not; an ingredient with both
     * counts once.
     */
    public int getOfferCount() {
        int res = 0;
        for (Ingredient ingredient : ingredients) {
            if (ingredient.offer != null || ingredient.promotion != null) {
                res += 1;
            }
        }
        return res;
    }

    /**
     * Unlike getOfferCount, counts only offers valid today and ignores promotions.
     */
    public int getValidOfferCount() {
        int res = 0;

        for (Ingredient ingredient :  ingredients) {
            if (ingredient.offer != null && ingredient.offer.isValid())
                res += 1;
        }

        return res;
    }

    /**
     * Returns the first ingredient's offer that is present, valid or not, or null when no
     * ingredient has one.
     */
    public Offer getFirstOffer() {
        for (int i = 0; i < ingredients.size(); i++) {
            if (ingredients.get(i).offer != null)
                return ingredients.get(i).offer;
        }

        return null;
    }

    public String getInstructions() {
        String instructions = this.instructions;

        // Newlines become spaces first, so only the br tags replaced below become line breaks in
        // the result.
        instructions = instructions.replace('\n', ' ');
        instructions = instructions.replace("&lt;", "<");
        instructions = instructions.replace("&gt;", ">");
        instructions = instructions.replace("&apos;", "'");
        instructions = instructions.replace("&quot;", "\"");
        // &amp; is decoded last, so "&amp;lt;" ends as "&lt;" rather than "<".
        instructions = instructions.replace("&amp;", "&");
        // The form with a leading space goes first, so a space just before a tag is dropped
        // instead of staying at the end of a line.
        instructions = instructions.replace(" <br/>", "\n");
        instructions = instructions.replace("<br/>", "\n");
        // Removes every trailing line break; "Stir.<br/><br/>" ends as "Stir.".
        while(instructions.endsWith("\n")) {
            instructions = instructions.substring(0, instructions.length() - 1);
        }

        return instructions;
    }

    public boolean hasVideo() {
        if (media != null) {
            for (Media mediaObject : media) {
                if (mediaObject.type == MediaType.video) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends two U+2004 spaces per label and puts a CenteredImageSpan on the second of each pair,
     * leaving the first as a gap. For a 5-character nickname with two labels, the spans sit at
     * index 6 and index 8.
     */
    public SpannableString getNicknameWithLabels(float textSize) {
        SpannableString nicknameSpannable;
        if (labels == null) {
            nicknameSpannable = new SpannableString(nickname);
        } else {
            String nicknameWithPlaceholders = nickname;

            for (int i = 0; i < labels.size(); i++) {
                nicknameWithPlaceholders += "\u2004\u2004";
            }

            nicknameSpannable = new SpannableString(nicknameWithPlaceholders);

            for (int i = 0; i < labels.size(); i++) {
                Drawable labelDrawable = KMAUtil.getLabel(labels.get(i).color.getColor(), labels.get(i).text, textSize);
                // A drawable has zero bounds until they are set, so it would draw nothing inside
                // the span.
                labelDrawable.setBounds(0, 0, labelDrawable.getIntrinsicWidth(), labelDrawable.getIntrinsicHeight());
                CenteredImageSpan labelSpan = new CenteredImageSpan(labelDrawable, 0.9f, i);
                nicknameSpannable.setSpan(labelSpan, nickname.length() + 1 + (i * 2), nickname.length() + 2 + (i * 2), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return nicknameSpannable;
    }
}
