/*
 * Describes a message with a title, body, image URL and two buttons. The positive button's action
 * is one of four kinds, and its content is a plain string. toJson and fromJson create a fresh
 * default Gson on each call, so dates use Gson's default form, not the DateSerializer used by
 * Recipe.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Date;

public class Message {
    public enum PositiveButtonAction {
        url_in_browser,
        url_in_webview,
        open_settings,
        open_recipe
    }

    public String id;

    public Date created;

    public boolean enabled;

    public String title;

    public String message;

    public String imageUrl;

    public String positiveButtonText;

    public PositiveButtonAction positiveButtonAction;

    public String positiveButtonActionContent;

    public String negativeButtonText;

    public String toJson() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    public static Message fromJson(String message) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(message, new TypeToken<Message>(){}.getType());
    }
}
