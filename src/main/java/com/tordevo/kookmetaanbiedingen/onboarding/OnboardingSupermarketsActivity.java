/*
 * First onboarding step: the user toggles one button per supermarket and continues to the
 * notifications step. initButtons asks KMAUtil for the offer locations. On success it builds a
 * NotificationButton per location in the FlowLayout, loads each logo with Picasso and attaches the
 * continue handler; on failure it shows a retry dialog that calls initButtons again. Button taps
 * record their checked state in supermarketsSelectionMap, and onContinue stores the selected ids,
 * comma-joined, in the settings for the next step to read. A separate link opens a feedback dialog
 * for users whose retailer is missing.
 */
package com.tordevo.kookmetaanbiedingen.onboarding;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.dataconnection.GetOfferLocationsTask;
import com.tordevo.kookmetaanbiedingen.datamodel.OfferLocation;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;
import com.tordevo.kookmetaanbiedingen.helper.ResizedPicassoTarget;
import com.tordevo.kookmetaanbiedingen.ui.NotificationButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class OnboardingSupermarketsActivity extends FragmentActivity {

	/**
	 * Offer locations
	 */
	final private HashMap<String, Boolean> supermarketsSelectionMap = new HashMap<String, Boolean>();
	/**
	 * Null until a load succeeds; onContinue does nothing while it is null.
	 */
	private ArrayList<OfferLocation> offerLocations = null;
	
	/**
	 * Common
	 */
	private TextView textViewOtherRetailer;
	/**
	 * Picasso keeps only weak references to Target objects, so this list holds them strongly until
	 * their bitmaps arrive; otherwise a target could be collected and its logo never shown.
	 */
	private ArrayList<Target> targets = new ArrayList<Target>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onboarding_supermarkets);
		
		// Load typefaces
		((TextView)findViewById(R.id.textViewSupermarketsHeader)).setTypeface(KMA.getOpenSansRegularTypeface());
		((TextView)findViewById(R.id.textViewSupermarketsText)).setTypeface(KMA.getOpenSansRegularTypeface());
		((TextView)findViewById(R.id.textViewOtherRetailer)).setTypeface(KMA.getOpenSansSemiboldTypeface());
		((TextView)findViewById(R.id.buttonContinueText)).setTypeface(KMA.getOpenSansBoldTypeface());
		
		// Load retailer buttons
		initButtons();
				
		// Setup 'other retailer' button
		textViewOtherRetailer = (TextView)findViewById(R.id.textViewOtherRetailer);
		textViewOtherRetailer.setTypeface(KMA.getOpenSansSemiboldTypeface());
		// This second call replaces the semibold typeface, so the link is shown bold.
		textViewOtherRetailer.setTypeface(KMA.getOpenSansBoldTypeface());
		textViewOtherRetailer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send Google Analytics event
				Tracker tracker = ((KMA)getApplication()).getTracker();
        		tracker.send(new HitBuilders.EventBuilder("onboarding",  "click").setLabel("other retailer").build());
        		
        		// Show dialog to respond with feedback
				LayoutInflater inflater = LayoutInflater.from(OnboardingSupermarketsActivity.this);
				LinearLayout linearLayoutDialog = (LinearLayout)inflater.inflate(R.layout.onboarding_other_retailer_dialog, null);
				((TextView)linearLayoutDialog.findViewById(R.id.textViewParagraph1)).setTypeface(KMA.getOpenSansRegularTypeface());
				((TextView)linearLayoutDialog.findViewById(R.id.textViewParagraph2)).setTypeface(KMA.getOpenSansRegularTypeface());
				TextView buttonEmail = (TextView)linearLayoutDialog.findViewById(R.id.buttonEmail);
				buttonEmail.setTypeface(KMA.getOpenSansBoldTypeface());
				buttonEmail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Send Google Analytics event
						Tracker tracker = ((KMA)getApplication()).getTracker();
		        		tracker.send(new HitBuilders.EventBuilder("onboarding",  "click").setLabel("other retailer feedback").build());
						
		        		// Show email client so user can send feedback
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:feedback@mail.example"));
						intent.putExtra(Intent.EXTRA_SUBJECT, "Mijn supermarkt staat er niet bij");
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(OnboardingSupermarketsActivity.this, "Actie kon niet uitgevoerd worden", Toast.LENGTH_SHORT).show();
						}
					}
				});
				// The cast exposes getTitleView and getActionButton, which the show listener uses
				// to restyle the title and the close button.
				final MaterialDialog dialog = (MaterialDialog) new AlertDialogWrapper.Builder(OnboardingSupermarketsActivity.this)
						.setTitle("Help ons jou te helpen")
						.setView(linearLayoutDialog)
						.setNegativeButton("Sluiten", null)
						.create();
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						dialog.getTitleView().setTypeface(KMA.getOpenSansBoldTypeface());
						((TextView)dialog.getActionButton(DialogAction.NEGATIVE)).setTypeface(KMA.getOpenSansRegularTypeface());
					}
				});
				dialog.show();
			}
		});
	}

	private void onContinue() {
		if (offerLocations != null) {
			// Determine all selected supermarkets
			ArrayList<String> selectedSupermarkets = new ArrayList<String>();
			for (OfferLocation offerLocation : offerLocations) {
				// The containsKey check skips retailers never tapped, so get is never unboxed from
				// null; iterating offerLocations keeps the server's order in the saved list.
				if (supermarketsSelectionMap.containsKey(offerLocation.id) && (supermarketsSelectionMap.get(offerLocation.id).booleanValue() == true)) {
					selectedSupermarkets.add(offerLocation.id);
				}
			}
	
			if (selectedSupermarkets.size() > 0) {
				// Save selected supermarkets in Settings
				String notificationsSetting = "";
				// Joins the ids with commas and no trailing separator: ids 3 and 7 give "3,7", and
				// the notifications step splits on the same comma.
				for (int i = 0; i < selectedSupermarkets.size(); ++i) {
					String location = selectedSupermarkets.get(i);
					if (notificationsSetting.length() > 0) {
						notificationsSetting += ",";
					}
					notificationsSetting += location;
				}
				SharedPreferences.Editor editor = KMA.getSettings().edit();
				editor.putString(KMA.SETTING_SELECTED_RETAILERS, notificationsSetting);
				editor.apply();
	
				// Open the next Activity
				Intent intent = new Intent(this, OnboardingNotificationsActivity.class);
				// This activity is not finished, so going back from the notifications step returns
				// here with the selection intact.
				startActivity(intent);
			} else {
				// Warn you need to select at least one supermarket
				new AlertDialogWrapper.Builder(this)
				.setTitle("Geen supermarkt geselecteerd")
				.setMessage("Kies minimaal 1 supermarkt om door te gaan")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				})
				.create()
				.show();
			}
		}
	}

	/**
	 * Called from onCreate and again from the retry dialog; each successful load rebuilds the
	 * buttons and replaces offerLocations.
	 */
	private void initButtons() {
		// Reference so we can access it in callback
		if (textViewOtherRetailer == null) {
			textViewOtherRetailer = (TextView)findViewById(R.id.textViewOtherRetailer);
		}
		
		KMAUtil.initializeLocations(this, new GetOfferLocationsTask.OnOfferLocationsLoadedListener() {

			@Override
			public void OnOfferLocationsLoaded(final ArrayList<OfferLocation> offerLocations) {
				// A null list signals a failed load; the retry button starts a new load through
				// initButtons.
				if (offerLocations == null) {
					// Alert we can't connect to server and ask to try again
					new AlertDialogWrapper.Builder(OnboardingSupermarketsActivity.this)
					.setTitle("Geen verbinding")
					.setMessage("Kan geen verbinding maken met Koken met Aanbiedingen. Dit kan voorkomen als je geen data- of wifi-verbinding hebt.")
					.setPositiveButton("Opnieuw", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							initButtons();
						}
					})
					.create()
					.show();
				} else {
					// Store offer locations for later
					OnboardingSupermarketsActivity.this.offerLocations = offerLocations;
	
					// Clear existing buttons if we reloaded (because user hit the retry button)
					FlowLayout flowLayoutSupermarketsContainer = (FlowLayout)findViewById(R.id.flowLayoutSupermarketsContainer);
					// Empties the container before adding buttons, so a repeated load does not
					// duplicate them.
					flowLayoutSupermarketsContainer.removeAllViews();
	
					// Show 'other retailer' button
					textViewOtherRetailer.setVisibility(View.VISIBLE);
	
					// One LayoutParams instance, sized from dimension resources already in pixels,
					// is shared by every button.
					FlowLayout.LayoutParams layoutParamsButton = new FlowLayout.LayoutParams((int)getResources().getDimension(R.dimen.onboarding_supermarket_button_width), (int)getResources().getDimension(R.dimen.onboarding_supermarket_button_height));
					int margin = (int)getResources().getDimension(R.dimen.onboarding_supermarket_button_margin);
					layoutParamsButton.setMargins(margin, margin, margin, margin);
					
					// Create buttons
					for (final OfferLocation offerLocation : offerLocations) {
						NotificationButton button = new NotificationButton(OnboardingSupermarketsActivity.this);
						button.setBackgroundResource(R.drawable.notificationbutton);
						// The float constructor is used because getDimension already returns
						// pixels; the int constructor would convert from dp a second time.
						Target target = new ResizedPicassoTarget(getResources(), button, getResources().getDimension(R.dimen.onboarding_supermarket_button_image_size));
						int retailerImageSize = (int)getResources().getDimension(R.dimen.onboarding_supermarket_button_image_size);
						targets.add(target);
						// Picasso first fits the logo within the square while keeping its aspect
						// ratio (centerInside), then the target scales the result to exactly that
						// square.
						Picasso.with(OnboardingSupermarketsActivity.this).load(offerLocation.image).resize(retailerImageSize, retailerImageSize).centerInside().into(target);
						button.setScaleType(ImageView.ScaleType.CENTER);
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								NotificationButton button = (NotificationButton)v;
								// Flips the button and records the new state, so a second tap
								// stores false rather than removing the id.
								button.setChecked(!button.isChecked());
								supermarketsSelectionMap.put(offerLocation.id, button.isChecked());
							}
						});
	
						flowLayoutSupermarketsContainer.addView(button, layoutParamsButton);
					}
					
					// Continue button
					LinearLayout continueButton = (LinearLayout)findViewById(R.id.buttonContinue);
					// The continue handler is attached only here, after a successful load.
					continueButton.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							onContinue();
						}
					});
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Send Google Analytics event
		Tracker tracker = ((KMA)getApplication()).getTracker();
		tracker.setScreenName("Onboarding - select supermarkets");
		// Sent on every resume, including when returning from the notifications step.
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
