/*
 * Shows the settings screen: the user picks which supermarkets to show, in a drag-sortable order,
 * and how often to be notified, and the screen offers contact, rate, Facebook, about, share and
 * disclaimer actions. Saved choices are read from shared preferences at startup as a
 * comma-separated ID string and an enum ordinal. Buttons are wired only after the offer locations
 * have loaded, because every retailer ID is resolved against those locations. A change is applied
 * at once to the fields and subtitles, then sent to the server with the GCM registration ID. It is
 * written to preferences only if that save succeeds and is rolled back if it fails.
 */
package com.tordevo.kookmetaanbiedingen.settings;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.dataconnection.GetOfferLocationsTask;
import com.tordevo.kookmetaanbiedingen.datamodel.NotificationSettings;
import com.tordevo.kookmetaanbiedingen.datamodel.NotificationSettings.NotificationFrequency;
import com.tordevo.kookmetaanbiedingen.datamodel.OfferLocation;
import com.tordevo.kookmetaanbiedingen.gcm.KMAGCM;
import com.tordevo.kookmetaanbiedingen.gcm.OnRegisterListener;
import com.tordevo.kookmetaanbiedingen.gcm.OnSaveListener;
import com.tordevo.kookmetaanbiedingen.gcm.SaveNotificationSettingsTask;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {
	/**
	 * Retailer IDs in the user's chosen display order, joined with commas when persisted.
	 * saveNotificationSettings replaces this reference rather than mutating it, so the previous
	 * list can be put back if saving fails.
	 */
	private ArrayList<String> selectedRetailers;
	/**
	 * Persisted and shown by ordinal. The enum order must match the order of the
	 * onboarding_notification_frequencies string array, because each ordinal indexes into it.
	 */
	private NotificationFrequency notificationFrequency;

    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final TextView textViewToolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
		textViewToolbarTitle.setTypeface(KMA.getOpenSansSemiboldTypeface());

		final TextView textViewToolbarSubtitle = (TextView) findViewById(R.id.toolbarSubtitle);
		textViewToolbarSubtitle.setTypeface(KMA.getOpenSansRegularTypeface());

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		final TextView textViewSupermarketsHeading = (TextView) findViewById(R.id.textViewHeaderSupermarkets);
		textViewSupermarketsHeading.setTypeface(KMA.getOpenSansSemiboldTypeface());

		final TextView textViewSelectedSupermarkets = (TextView) findViewById(R.id.textViewSupermarketsButtonTitle);
		textViewSelectedSupermarkets.setTypeface(KMA.getOpenSansRegularTypeface());

		final TextView textViewSelectedSupermarketsLabel = (TextView) findViewById(R.id.textViewSupermarketsButtonSubtitle);
		textViewSelectedSupermarketsLabel.setTypeface(KMA.getOpenSansRegularTypeface());

		final TextView notificationsButtonTitle = (TextView) findViewById(R.id.textViewNotificationsButtonTitle);
		notificationsButtonTitle.setTypeface(KMA.getOpenSansRegularTypeface());

		final TextView notificationsButtonSubtitle = (TextView) findViewById(R.id.textViewNotificationsButtonSubtitle);
		notificationsButtonSubtitle.setTypeface(KMA.getOpenSansRegularTypeface());

		final TextView textViewContact = (TextView) findViewById(R.id.textViewHeadingContact);
		textViewContact.setTypeface(KMA.getOpenSansSemiboldTypeface());

		final TextView textViewContactButton = (TextView) findViewById(R.id.textViewContactButton);
		textViewContactButton.setTypeface(KMA.getOpenSansRegularTypeface());

		final TextView textViewRateButton = (TextView) findViewById(R.id.textViewRateButton);
		textViewRateButton.setTypeface(KMA.getOpenSansRegularTypeface());

		final TextView textViewFacebookButton = (TextView) findViewById(R.id.textViewFacebookButton);
		textViewFacebookButton.setTypeface(KMA.getOpenSansRegularTypeface());

		final TextView textViewAboutButton = (TextView) findViewById(R.id.textViewAboutButton);
		textViewAboutButton.setTypeface(KMA.getOpenSansRegularTypeface());

		final TextView textViewShareButton = (TextView) findViewById(R.id.textViewShareButton);
		textViewShareButton.setTypeface(KMA.getOpenSansRegularTypeface());

		final TextView textViewDisclaimer = (TextView) findViewById(R.id.textViewHeadingDisclaimer);
		textViewDisclaimer.setTypeface(KMA.getOpenSansSemiboldTypeface());

		final TextView textViewDisclaimerButton = (TextView) findViewById(R.id.textViewDisclaimerButton);
		textViewDisclaimerButton.setTypeface(KMA.getOpenSansRegularTypeface());

		// An empty string means nothing is selected and needs its own branch, because splitting ""
		// on commas yields one empty ID rather than none. For example, "3,7" becomes ["3", "7"].
		final String selectedLocationsString = KMA.getSettings().getString(KMA.SETTING_SELECTED_RETAILERS, "");
		if (selectedLocationsString.length() > 0) {
			selectedRetailers = new ArrayList<>(Arrays.asList(selectedLocationsString.split(",")));
		} else {
			selectedRetailers = new ArrayList<>();
		}

		// The stored int must be a valid ordinal. NONE is used when the key has never been
		// written.
		notificationFrequency = NotificationFrequency.values()[KMA.getSettings().getInt(KMA.SETTING_NOTIFICATION_FREQUENCY, NotificationFrequency.NONE.ordinal())];
		
		// The remaining setup is deferred to init, because filtering and naming retailers need the
		// loaded offer locations.
		init();

		KMAUtil.setWindowContentOverlayCompat(this);
	}
	
	private void init() {
		KMAUtil.initializeLocations(this, new GetOfferLocationsTask.OnOfferLocationsLoadedListener() {
			@Override
			public void OnOfferLocationsLoaded(ArrayList<OfferLocation> offerLocations) {
				// A null list means loading failed. The retry button calls init again, as often as
				// the user taps it, and until a load succeeds no button has a click listener.
				if (offerLocations != null) {

					// Filtering must run before the subtitle update, because that update reads the
					// name of every selected ID and would dereference a null lookup for an unknown
					// ID.
					filterSelectedRetailers();
					updateSelectedRetailersSubtitle();
					initSupermarketButton();
					updateNotificationButtonSubtitle();
					initNotificationButton();
					initContactButton();
					initRateButton();
					initFacebookButton();
					initAboutButton();
					initShareButton();
					initDisclaimerButton();
				} else {
					new AlertDialogWrapper.Builder(SettingsActivity.this)
							.setTitle("Geen verbinding")
							.setMessage("Kan geen verbinding maken met Voorbeeldrecepten. Dit kan voorkomen als je geen data- of wifi-verbinding hebt.")
							.setPositiveButton("Opnieuw", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									init();
								}
							})
							.create().show();
				}
			}
		});
	}

	/**
	 * Filters unknown retailer IDs from the list of selected retailers
	 */
	private void filterSelectedRetailers() {
		// Index-based loop, so entries can be removed while iterating.
		for (int i = 0; i < selectedRetailers.size(); i++) {
			OfferLocation offerLocation = KMAUtil.getRetailerById(selectedRetailers.get(i));
			if (offerLocation == null) {
				// Decrementing i cancels the loop's increment, so the element that shifted into
				// slot i is checked next. With ["1","x","2"] and "x" unknown, "x" is removed at
				// i=1 and i returns to 1 for "2".
				selectedRetailers.remove(i--);
			}
		}
	}

	private void updateSelectedRetailersSubtitle() {
		final TextView textViewSelectedSupermarketsLabel = (TextView)findViewById(R.id.textViewSupermarketsButtonSubtitle);
		
		// Builds a Dutch list: one retailer gives "A", two give "A en B", three give "A, B en C".
		// A separator is added only before the second and later names, and the last name gets " en
		// ".
		if (selectedRetailers.size() > 0) {
			String notificationsNatural = "";
			for (int i = 0; i < selectedRetailers.size(); i++) {
				String locationId = selectedRetailers.get(i);

				if (notificationsNatural.length() > 0) {
					if (i == selectedRetailers.size() - 1) {
						// and
						notificationsNatural += " en ";
					} else {
						// comma
						notificationsNatural += ", ";
					}
				}
				notificationsNatural += KMAUtil.getRetailerById(locationId).name;

			}
			
			textViewSelectedSupermarketsLabel.setText(notificationsNatural);
		} else {
			textViewSelectedSupermarketsLabel.setText("");
		}
	}
	
	private void updateNotificationButtonSubtitle() {
		TextView notificationsButtonSubtitle = (TextView) findViewById(R.id.textViewNotificationsButtonSubtitle);
		
		// The enum ordinal picks the matching label. For example, NONE shows the array entry at
		// NONE's position.
		notificationsButtonSubtitle.setText(getResources().getStringArray(R.array.onboarding_notification_frequencies)[notificationFrequency.ordinal()]);
	}
	
	private void initNotificationButton() {
		findViewById(R.id.linearLayoutNotificationsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialogWrapper.Builder(SettingsActivity.this)
				.setTitle(getResources().getString(R.string.settings_notifications_label))
				.setItems(R.array.onboarding_notification_frequencies, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen row index becomes the enum constant with that ordinal. The
						// retailer list is passed through unchanged.
						saveNotificationSettings(selectedRetailers, NotificationFrequency.values()[which]);
					}
				})
				.setNegativeButton("Annuleren", null)
				.create().show();					
			}
		});
	}
	
	private void initSupermarketButton() {
		findViewById(R.id.linearLayoutSupermarketsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog body is built in code: an explanatory text above a drag-sortable list
				// of retailers.
				final LinearLayout container = new LinearLayout(SettingsActivity.this);
				container.setBackgroundColor(Color.WHITE);
				container.setOrientation(LinearLayout.VERTICAL);

				TextView message = new TextView(SettingsActivity.this);
				message.setText("Toon de volgende supermarkten in het overzicht:");
				message.setTypeface(KMA.getOpenSansRegularTypeface());

				int paddingDp = 10;
				// Converts 10 dp to pixels for the current screen density. For example, a density
				// of 2.0 gives 20 px of padding on every side.
				int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, getResources().getDisplayMetrics());

				message.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

				DragSortListView dragSortListView = new DragSortListView(SettingsActivity.this, null);
				// The adapter starts from the current selection and is asked for the new selection
				// when OK is pressed.
				final NotificationAdapter adapter = new NotificationAdapter(SettingsActivity.this, selectedRetailers);

				dragSortListView.setAdapter(adapter);
				dragSortListView.setDropListener(adapter);

				// One controller acts as both the float view manager and the touch listener.
				// Dragging starts only from the view with the drag handle ID, and rows can be
				// reordered but not removed.
				DragSortController controller = new DragSortController(dragSortListView);
				controller.setDragHandleId(R.id.imageViewDragHandle);
				controller.setRemoveEnabled(false);
				controller.setSortEnabled(true);
				controller.setDragInitMode(0);
				controller.setBackgroundColor(0xFFF5F5F5);

				dragSortListView.setFloatViewManager(controller);
				dragSortListView.setOnTouchListener(controller);
				dragSortListView.setDragEnabled(true);

				container.addView(message);
				container.addView(dragSortListView);

				final MaterialDialog dialog = (MaterialDialog) new AlertDialogWrapper.Builder(SettingsActivity.this)
						.setView(container)
						.setPositiveButton("OK", null) // The click listener is set later on to prevent the dialog from automatically dismissing
						.setNegativeButton("Annuleren", null)
						.create();

				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			        @Override
			        public void onShow(final DialogInterface dialogInterface) {
			        	// Replacing the button's listener after the dialog is shown lets an empty
			        	// selection raise a nested warning while this dialog stays open with the
			        	// user's edits intact.
			        	dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View view) {
			                	List<String> selectedLocations = adapter.getSelectedLocations();

								if (selectedLocations.size() == 0) {
									// User should always select at least 1 retailer
									new AlertDialogWrapper.Builder(SettingsActivity.this)
											.setTitle("Selecteer ten minste 1 supermarkt")
											.setMessage("Er moet ten minste 1 supermarkt geselecteerd zijn")
											.setPositiveButton("OK", null)
											.show();
								} else {
									// User selected at least 1 retailer, saving is allowed

									saveNotificationSettings(adapter.getSelectedLocations(), notificationFrequency);
									dialog.dismiss();
								}
			                }
			            });

                        ((TextView) dialog.getActionButton(DialogAction.POSITIVE)).setTypeface(KMA.getOpenSansRegularTypeface());
                        ((TextView) dialog.getActionButton(DialogAction.NEGATIVE)).setTypeface(KMA.getOpenSansRegularTypeface());
			        }
			    });

				// The adapter handles item clicks as well as drops.
				dragSortListView.setOnItemClickListener(adapter);				
				
				// The OnShowListener above must be registered before this call, or the OK button
				// would keep its default behavior.
				dialog.show();
			}
		});
	}
	
	/**
	 * Updates the UI first and then saves remotely in two asynchronous steps: fetching the
	 * registration ID, then running the save task on the thread pool. Preferences change only when
	 * the server save reports success.
	 */
	private void saveNotificationSettings(final List<String> selectedRetailerIds, final NotificationFrequency notificationFrequency) {
		// These hold the previous list and frequency objects themselves. This works only because
		// the fields are reassigned below rather than modified.
		final ArrayList<String> selectedLocationsBackup = this.selectedRetailers;
		final NotificationFrequency oldNotificationFrequency = this.notificationFrequency;
		
		// The IDs are copied so the field does not share a list with the caller, such as the
		// adapter.
		this.selectedRetailers = new ArrayList<>(selectedRetailerIds);
		this.notificationFrequency = notificationFrequency;
		
		// The subtitles show the new values right away, before the server has answered.
		updateSelectedRetailersSubtitle();
		updateNotificationButtonSubtitle();
		
		KMAGCM.getRegistrationId(new OnRegisterListener() {
			@Override
			public void onRegistered(String registrationId) {
				final ArrayList<OfferLocation> selectedRetailers = new ArrayList<>();

				for (String retailerId : selectedRetailerIds) {
					selectedRetailers.add(KMAUtil.getRetailerById(retailerId));
				}
				
				// The payload holds resolved OfferLocation objects, while the preferences store
				// the raw IDs.
				new SaveNotificationSettingsTask(new NotificationSettings(registrationId, selectedRetailers, notificationFrequency), new OnSaveListener() {
					@Override
					public void onSaved(final boolean success) {
						// Posting to the main looper makes the UI and field updates below run on
						// the main thread, whichever thread calls onSaved.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (success) {
									// Joins the IDs with commas, with no trailing separator, in
									// the same format onCreate parses. For example, ["3","7"]
									// becomes "3,7".
									String notificationString = "";
									for (int i = 0; i < selectedRetailerIds.size(); i++) {
										String retailer = selectedRetailerIds.get(i);
										
										if (notificationString.length() > 0) {
											notificationString += ",";
										}
										notificationString += retailer;
									}

									SharedPreferences.Editor editor = KMA.getSettings().edit();
									editor.putString(KMA.SETTING_SELECTED_RETAILERS, notificationString);
									editor.putInt(KMA.SETTING_NOTIFICATION_FREQUENCY, notificationFrequency.ordinal());
									// apply writes the preferences in the background without
									// blocking the UI thread.
									editor.apply();
								} else {
									Toast.makeText(SettingsActivity.this, "Fout bij het opslaan van de notificatievoorkeuren. Controleer de internetverbinding van uw apparaat", Toast.LENGTH_LONG).show();
									// Restores the values from before this save and refreshes both
									// subtitles, so the screen again matches what is persisted.
									SettingsActivity.this.selectedRetailers = selectedLocationsBackup;
									SettingsActivity.this.notificationFrequency = oldNotificationFrequency;

									updateSelectedRetailersSubtitle();
									updateNotificationButtonSubtitle();
								}
							}
						});
					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});		
	}
	
	private void initContactButton() {
		findViewById(R.id.textViewContactButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A mailto URI with a subject extra opens an email app.
				Intent contactIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:contact@app-maker.example"));
				contactIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback over de app");
				// If no installed app can handle the intent, a short error toast is shown instead.
				try {
					startActivity(contactIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(SettingsActivity.this, "Actie kon niet uitgevoerd worden", Toast.LENGTH_SHORT).show();
				}
			}
		});		
	}
	
	private void initRateButton() {
		findViewById(R.id.textViewRateButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Logs an analytics event before opening the store page for this app's own package
				// name.
				Tracker t = ((KMA) getApplication()).getTracker();
				t.send(new HitBuilders.EventBuilder()
					.setCategory("app")
					.setAction("rate")
					.build()
				);
				
				startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + getPackageName())));
			}
		});
	}

	private void initFacebookButton() {
		findViewById(R.id.textViewFacebookButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the page in whatever app handles http links, then logs the link as an
				// outlink event.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/appmaker")));
					
				Tracker t = ((KMA)getApplication()).getTracker();
				t.send(new HitBuilders.EventBuilder()
					.setCategory("outlink")
					.setAction("outlink")
					.setLabel("http://www.facebook.com/appmaker")
					.build()
				);
			}
		});
	}
	
	private void initAboutButton() {
		findViewById(R.id.textViewAboutButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
				// Tells AboutActivity which screen opened it, under the key "parentActivity".
				intent.putExtra("parentActivity", "activity_settings");
				startActivity(intent);
			}
		});
	}
	
	private void initShareButton() {
		findViewById(R.id.textViewShareButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Tracker t = ((KMA) getApplication()).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory("app")
						.setAction("share")
						.build()
				);

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Ik wil graag deze app met je delen. Je kunt hem hier downloaden: http://app-maker.example/app/");
				// A chooser lets the user pick the app that receives the plain-text share message.
				startActivity(Intent.createChooser(sendIntent, "Deel app"));
			}
		});		
	}

	private void initDisclaimerButton() {
		findViewById(R.id.textViewDisclaimerButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(SettingsActivity.this, DisclaimerActivity.class));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every menu item, including ones this switch does not handle.
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			// CLEAR_TOP returns to an existing parent instance, clearing the activities above it,
			// instead of stacking a new copy.
			upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			NavUtils.navigateUpTo(this, upIntent);
			
			break;
		}
		
		return true;
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Sends a screen view hit on every resume, not only on first creation.
        Tracker t = ((KMA)this.getApplication()).getTracker();
        t.setScreenName("Settings");
        t.send(new HitBuilders.AppViewBuilder().build());

        // Paired with deactivateApp in onPause, so app events logging tracks when this screen is
        // in the foreground.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppEventsLogger.deactivateApp(this);
    }
}
