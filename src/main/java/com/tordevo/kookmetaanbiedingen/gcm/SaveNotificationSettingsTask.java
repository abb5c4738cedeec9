/*
 * Serialises the given notification settings to JSON with Gson and posts them to the backend on a
 * background thread, then reports the outcome to the listener. Any exception, including error
 * statuses raised by postURL, reports false, and the response body is ignored.
 */
package com.tordevo.kookmetaanbiedingen.gcm;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tordevo.kookmetaanbiedingen.datamodel.NotificationSettings;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;

public class SaveNotificationSettingsTask extends AsyncTask<String, Void, String> {
	private NotificationSettings notificationSettings;
	private OnSaveListener onSaveListener;

	public SaveNotificationSettingsTask(NotificationSettings notificationSettings, OnSaveListener onSaveListener) {
		this.notificationSettings = notificationSettings;
		this.onSaveListener = onSaveListener;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			Gson gson = new GsonBuilder().create();
			String json = gson.toJson(notificationSettings);
			KMAUtil.postURL("https://backend.example/backend/gcmregistrationid", json);
			// onSaved runs on the worker thread, not the UI thread.
			onSaveListener.onSaved(true);
		} catch (Exception e) {
			onSaveListener.onSaved(false);
		}
		return null;
	}
}
