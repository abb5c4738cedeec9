/*
 * Fetches the current backend message through GetMessageTask and hides messages the user has
 * dismissed. Dismissed ids are kept as a JSON string array in settings and loaded into a static
 * list on first use by either method. dismissMessage adds an id and writes the whole list back.
 */
package com.tordevo.kookmetaanbiedingen.helper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.dataconnection.GetMessageTask;
import com.tordevo.kookmetaanbiedingen.datamodel.Message;

import java.util.ArrayList;

public class MessageManager {
	private static ArrayList<String> dismissedMessages;

	public interface OnMessageHandler {
		void onMessage(Message message);
	}

	public static void getMessage(Activity activity, final OnMessageHandler onMessageHandler) {
		if (dismissedMessages == null) {
			Gson gson = new GsonBuilder().create();
			// A missing setting parses as the empty array "[]".
			dismissedMessages = gson.fromJson(KMA.getSettings().getString(KMA.SETTING_DISMISSED_MESSAGES, "[]"), new TypeToken<ArrayList<String>>(){}.getType());
		}

		new GetMessageTask(activity, new OnMessageHandler() {
			@Override
			public void onMessage(Message message) {
				// A null message is still forwarded, so the handler also learns when no message
				// came.
				if (message == null || MessageManager.dismissedMessages.indexOf(message.id) == -1) {
					onMessageHandler.onMessage(message);
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static void dismissMessage(String messageId) {
		if (dismissedMessages == null) {
			Gson gson = new GsonBuilder().create();
			dismissedMessages = gson.fromJson(KMA.getSettings().getString(KMA.SETTING_DISMISSED_MESSAGES, "[]"), new TypeToken<ArrayList<String>>(){}.getType());
		}

		// There is no duplicate check, so dismissing the same id twice stores it twice.
		dismissedMessages.add(messageId);

		SharedPreferences.Editor editor = KMA.getSettings().edit();
		editor.putString(KMA.SETTING_DISMISSED_MESSAGES, new GsonBuilder().create().toJson(dismissedMessages));
		editor.apply();
	}
}
