/*
 * Second onboarding step: the user picks a notification frequency from a spinner and taps
 * continue. Any frequency other than NONE needs Play services, then a GCM registration id, then a
 * server save of the retailer ids stored by the supermarkets step; only a successful save reaches
 * saveAndFinish. NONE skips the server and asks for confirmation instead. saveAndFinish marks
 * onboarding as finished, stores the frequency and opens MainActivity.
 */
package com.tordevo.kookmetaanbiedingen.onboarding;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.MainActivity;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.datamodel.NotificationSettings;
import com.tordevo.kookmetaanbiedingen.datamodel.OfferLocation;
import com.tordevo.kookmetaanbiedingen.gcm.KMAGCM;
import com.tordevo.kookmetaanbiedingen.gcm.OnRegisterListener;
import com.tordevo.kookmetaanbiedingen.gcm.OnSaveListener;
import com.tordevo.kookmetaanbiedingen.gcm.SaveNotificationSettingsTask;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;

import java.util.ArrayList;

public class OnboardingNotificationsActivity extends FragmentActivity {

	/**
	 * Google GCM/Play services
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Common
	 */
	private Spinner spinnerNotificationFrequency;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onboarding_notifications);
		
		// Load typefaces
		((TextView)findViewById(R.id.textViewNotificationsHeader)).setTypeface(KMA.getOpenSansRegularTypeface());
		((TextView)findViewById(R.id.textViewNotificationsText)).setTypeface(KMA.getOpenSansRegularTypeface());
		((TextView)findViewById(R.id.textViewChangeLater)).setTypeface(KMA.getOpenSansRegularTypeface());
		
		// Load spinner
		spinnerNotificationFrequency = (Spinner)findViewById(R.id.spinnerNotificationFrequency);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.onboarding_notification_frequencies, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerNotificationFrequency.setAdapter(adapter);
		// Index 1 is the default choice; positions map straight to NotificationFrequency ordinals
		// in onContinue, so the string array must list its entries in the enum's order.
		spinnerNotificationFrequency.setSelection(1);

		// Continue button
		LinearLayout continueButton = (LinearLayout)findViewById(R.id.buttonContinue);
		((TextView)findViewById(R.id.buttonContinueText)).setTypeface(KMA.getOpenSansBoldTypeface());
		continueButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onContinue();
			}
		});

		// Back button
		FrameLayout backButton = (FrameLayout)findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Runs only after a confirmed NONE or a successful server save. The activity is not finished
	 * here; on API 11 and up the new-task and clear-task flags drop the whole onboarding stack,
	 * while below that this screen stays behind MainActivity.
	 */
	private void saveAndFinish(NotificationSettings.NotificationFrequency frequency) {
		// Save info that onboarding was finished
		SharedPreferences.Editor editor = KMA.getSettings().edit();
		editor.putBoolean(KMA.SETTING_IS_ONBOARDING_FINISHED_1700, true);
		// Stored as the ordinal, so reordering NotificationFrequency would change what saved
		// values mean.
		editor.putInt(KMA.SETTING_NOTIFICATION_FREQUENCY, frequency.ordinal());
		editor.apply();

		// Open MainActivity
		Intent intent = new Intent(this, MainActivity.class);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Make sure user can't go back
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		this.startActivity(intent);
	}

	/**
	 * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
	 * resolution dialog and returns false, so the user must tap continue again afterwards; any
	 * other error finishes the activity.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				finish();
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home button behaves like the on-screen back button.
		case android.R.id.home:
			// Finish activity
			finish();
			return true;
		default:
			// Do nothing
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void onContinue() {
		final NotificationSettings.NotificationFrequency notificationFrequency = NotificationSettings.NotificationFrequency.values()[spinnerNotificationFrequency.getSelectedItemPosition()];
		
		// NONE needs no registration id, so it bypasses Play services and the server.
		if (notificationFrequency != NotificationSettings.NotificationFrequency.NONE) {
			// Check for Google Play services APK
			if (checkPlayServices()) {
				// Request GCM id and send to server
				KMAGCM.getRegistrationId(new OnRegisterListener() {
					
					@Override
					public void onRegistered(String registrationId) {
						ArrayList<OfferLocation> selectedRetailers = new ArrayList<OfferLocation>();
						// Reads the comma-joined ids written by the supermarkets step and turns
						// each back into an OfferLocation.
						String supermarkets = KMA.getSettings().getString(KMA.SETTING_SELECTED_RETAILERS, "");
						for (String id : supermarkets.split(",")) {
							selectedRetailers.add(KMAUtil.getRetailerById(id));
						}
						NotificationSettings notificationSettings = new NotificationSettings(registrationId, selectedRetailers, notificationFrequency);
						// THREAD_POOL_EXECUTOR runs the save in parallel with other AsyncTasks
						// instead of on the serial default executor.
						new SaveNotificationSettingsTask(notificationSettings, new OnSaveListener() {
							
							@Override
							public void onSaved(final boolean success) {
								// Post to UI thread
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										if (success) {
											saveAndFinish(notificationFrequency);
										} else {
											// On failure the user stays here and can tap continue
											// again, which repeats the registration and the save.
											Toast.makeText(OnboardingNotificationsActivity.this, "Fout bij het opslaan van de notificatievoorkeuren", Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
			}
		} else {
			// Warn user they won't receive push notifications
			new AlertDialogWrapper.Builder(this)
			.setTitle("Weet je het zeker?")
			.setMessage("Weet je zeker dat je geen meldingen bij nieuwe recepten wilt ontvangen?")
			.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveAndFinish(notificationFrequency);
				}
			})
			.setNegativeButton("Nee", null)
			.create()
			.show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Send Google Analytics event
		Tracker tracker = ((KMA)getApplication()).getTracker();
		tracker.setScreenName("Onboarding - push notifications");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
