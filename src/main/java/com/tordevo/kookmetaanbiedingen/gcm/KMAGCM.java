/*
 * Caches a push-messaging registration id in local settings together with the app version that
 * obtained it, and hands the id to a listener. getRegistrationId reuses the stored id when it
 * exists and was saved by the current app version. Otherwise registerInBackground asks
 * GoogleCloudMessaging for a new id on the thread pool, stores it through storeRegistrationId,
 * then calls the listener. init must run first, because the background registration takes its
 * context from the shared static field.
 */
package com.tordevo.kookmetaanbiedingen.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tordevo.kookmetaanbiedingen.KMA;

import java.io.IOException;

public class KMAGCM {
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String SETTING_REGISTRATION_ID = "registrationId";
	private static final String SETTING_REGISTRATION_ID_APP_VERSION = "registrationIdAppVersion";

	/**
	 * Set by init and null until then; the background registration dereferences it.
	 */
	private static Context context;

	public static void init(Context context) {
		KMAGCM.context = context;
	}

	public static void getRegistrationId(OnRegisterListener onRegisterListener) {
		final SharedPreferences prefs = KMA.getLocalSettings();
		String registrationId = prefs.getString(SETTING_REGISTRATION_ID, "");
		if (registrationId.isEmpty()) {
			registerInBackground(onRegisterListener);
		} else {
			// The Integer.MIN_VALUE default means a missing stored version does not match a real
			// version code, which forces a new registration.
			final int registeredVersion = prefs.getInt(SETTING_REGISTRATION_ID_APP_VERSION, Integer.MIN_VALUE);
			final int currentVersion = KMA.getAppVersion();
			if (registeredVersion != currentVersion) {
				registerInBackground(onRegisterListener);
			} else {
				// On this cached path the listener runs at once on the caller's thread; after a
				// new registration it runs later on a worker thread.
				onRegisterListener.onRegistered(registrationId);
			}
		}
	}

	private static void registerInBackground(final OnRegisterListener onRegisterListener) {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected String doInBackground(Object... arg0) {
				try {
					String registrationId;
					GoogleCloudMessaging gcm;
					gcm = GoogleCloudMessaging.getInstance(context.getApplicationContext());
					registrationId = gcm.register(SENDER_ID);
					storeRegistrationId(registrationId);
					onRegisterListener.onRegistered(registrationId);
				} catch (IOException ex) {
					// Registration failed; the listener is not called.
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static void storeRegistrationId(String registrationId) {
		final SharedPreferences.Editor editor = KMA.getLocalSettings().edit();
		editor.putString(SETTING_REGISTRATION_ID, registrationId);
		editor.putInt(SETTING_REGISTRATION_ID_APP_VERSION, KMA.getAppVersion());
		editor.apply();
	}
}
