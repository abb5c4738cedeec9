/*
 * Runs the onboarding steps. MainActivity carries over a profile finished under the older
 * onboarding key. OnboardingSupermarketsActivity shows retailer buttons with validation, a mail
 * dialog for a missing supermarket and retry when there is no connection.
 * OnboardingNotificationsActivity has a frequency spinner; it posts notification settings to the
 * backend and then starts MainActivity. freshProfile clears both preference stores before each
 * test. The helpers chain the screens: loadedSupermarkets waits for the four buttons, choose taps
 * them by id, toNotifications picks two and moves on, and lastPosted and days decode the newest
 * settings body the backend received.
 */
package com.tordevo.kookmetaanbiedingen.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tordevo.kookmetaanbiedingen.AppHost;
import com.tordevo.kookmetaanbiedingen.AppTestCase;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.MainActivity;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.ui.NotificationButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start's carry-over of the older onboarding, the supermarkets and the notifications steps, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends AppTestCase {

    /**
     * The order in which days() reads the posted "days" object and lists the chosen days.
     */
    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    @Before
    public void freshProfile() throws Exception {
        // KMA holds the preferences in statics too, so one test's profile would reach the next.
        KMA.getSettings().edit().clear().commit();
        // Local settings hold backendUrl and registrationId, so they are reset too.
        KMA.getLocalSettings().edit().clear().commit();
    }

    @Test
    public void olderOnboardingWithNotificationsIsCarriedOverDaily() {
        backend = AppHost.startBackend();
        // An older finished key with notifications on, and a stored list that includes an id the
        // backend does not offer.
        KMA.getSettings().edit().putBoolean("isOnboardingFinished1.4", true).putBoolean("isNotificationsEnabled", true)
                .putString("supermarkets", "jumbo,ah,gone").commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The carry-over keeps the user in MainActivity instead of sending them to onboarding.
        assertFalse(activity.isFinishing());
        // With notifications on, the new key appears only after the settings post, hence the wait.
        assertTrue(AppHost.waitFor(15000, () -> KMA.getSettings().getBoolean("isOnboardingFinished1.7", false)));
        // Frequency 0 is stored for the daily case.
        assertEquals(0, KMA.getSettings().getInt("notificationFrequency", -1));
        JsonObject posted = lastPosted();
        // The posted retailers keep the stored order and drop the unknown id.
        assertEquals("[\"jumbo\",\"ah\"]", posted.get("retailers").toString());
        assertEquals("monday,tuesday,wednesday,thursday,friday,saturday,sunday", days(posted));
    }

    @Test
    public void olderOnboardingWithoutNotificationsIsCarriedOverAsNone() {
        backend = AppHost.startBackend();
        // Older onboarding finished, but without notifications.
        KMA.getSettings().edit().putBoolean("isOnboardingFinished1.4", true).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(activity.isFinishing());
        // No post is involved, so the new key is already set once setup returns.
        assertTrue(KMA.getSettings().getBoolean("isOnboardingFinished1.7", false));
        // Frequency 3 is stored for "none".
        assertEquals(3, KMA.getSettings().getInt("notificationFrequency", -1));
        // Nothing is posted in this case.
        assertTrue(backend.getPostedSettings().isEmpty());
    }

    @Test
    public void chosenSupermarketsAreStoredInRetailersOrder() {
        backend = AppHost.startBackend();
        OnboardingSupermarketsActivity activity = loadedSupermarkets();
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.flowLayoutSupermarketsContainer);
        for (int i = 0; i < 4; i++) {
            NotificationButton button = (NotificationButton) buttons.getChildAt(i);
            // Each button's icon loads separately; all four must arrive before the taps.
            assertTrue(AppHost.waitFor(15000, () -> button.getDrawable() != null));
        }

        activity.findViewById(R.id.buttonContinue).performClick();
        // Continue with nothing chosen opens a dialog and starts no activity.
        assertEquals("Geen supermarkt geselecteerd", latestDialog().getTitleView().getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The second button is tapped twice, which leaves it unchecked; the first and third stay
        // chosen.
        choose(activity, "jumbo", "lidl", "ah", "jumbo");
        assertFalse(((NotificationButton) buttons.getChildAt(1)).isChecked());
        activity.findViewById(R.id.buttonContinue).performClick();

        // Stored in the backend's retailer order, not in tap order, even though the third was
        // tapped before the first.
        assertEquals("ah,lidl", KMA.getSettings().getString("supermarkets", null));
        assertEquals(OnboardingNotificationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingSupermarketOffersMail() {
        backend = AppHost.startBackend();
        OnboardingSupermarketsActivity activity = loadedSupermarkets();

        assertTrue(activity.findViewById(R.id.textViewOtherRetailer).isShown());
        activity.findViewById(R.id.textViewOtherRetailer).performClick();
        MaterialDialog dialog = latestDialog();
        assertEquals("Help ons jou te helpen", dialog.getTitleView().getText().toString());
        dialog.findViewById(R.id.buttonEmail).performClick();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The mail dialog's button starts a mailto intent with a fixed subject.
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals("Mijn supermarkt staat er niet bij", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // without a mail app
        shadowOf(activity.getApplication()).checkActivities(true);
        dialog.findViewById(R.id.buttonEmail).performClick();
        assertEquals("Actie kon niet uitgevoerd worden", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noConnectionOffersRetryThatLoadsAgain() {
        // An unreachable backend makes the first load fail.
        KMA.getLocalSettings().edit().putString("backendUrl", "http://127.0.0.1:1").commit();
        OnboardingSupermarketsActivity activity = Robolectric.buildActivity(OnboardingSupermarketsActivity.class).setup().get();
        assertTrue(AppHost.waitFor(15000, () -> ShadowDialog.getLatestDialog() != null));
        MaterialDialog dialog = latestDialog();
        assertEquals("Geen verbinding", dialog.getTitleView().getText().toString());

        // The backend is started before Retry is pressed, so the reload succeeds.
        backend = AppHost.startBackend();
        assertEquals("Opnieuw", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.flowLayoutSupermarketsContainer);
        // A successful retry fills the four buttons.
        assertTrue(AppHost.waitFor(15000, () -> buttons.getChildCount() == 4));
    }

    @Test
    public void notificationsAreRegisteredAndOnboardingFinished() {
        backend = AppHost.startBackend();
        Activity notifications = toNotifications();
        Spinner spinner = (Spinner) notifications.findViewById(R.id.spinnerNotificationFrequency);
        // Position 1 is preselected.
        assertEquals(1, spinner.getSelectedItemPosition());
        // The spinner shows the four resource entries in their order.
        assertEquals(Arrays.asList(notifications.getResources().getStringArray(R.array.onboarding_notification_frequencies)),
                Arrays.asList(spinner.getAdapter().getItem(0).toString(), spinner.getAdapter().getItem(1).toString(),
                        spinner.getAdapter().getItem(2).toString(), spinner.getAdapter().getItem(3).toString()));

        notifications.findViewById(R.id.buttonContinue).performClick();

        // peek waits without consuming the intent; getNextStartedActivity below then takes it.
        assertTrue(AppHost.waitFor(15000, () -> shadowOf(notifications).peekNextStartedActivity() != null));
        Intent main = shadowOf(notifications).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A new, cleared task keeps the onboarding screens out of the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertTrue(KMA.getSettings().getBoolean("isOnboardingFinished1.7", false));
        // Spinner position 1 is stored as the frequency value.
        assertEquals(1, KMA.getSettings().getInt("notificationFrequency", -1));
        JsonObject posted = lastPosted();
        // The post carries the registration id kept in local settings.
        assertEquals(KMA.getLocalSettings().getString("registrationId", null), posted.get("registrationId").getAsString());
        assertEquals("[\"ah\",\"lidl\"]", posted.get("retailers").toString());
        // Frequency 1 posts Monday and Thursday at 17:00 in aggregated mode.
        assertEquals("monday,thursday", days(posted));
        assertEquals("17:00", posted.get("timeOfDay").getAsString());
        assertEquals("aggregated", posted.get("mode").getAsString());
    }

    @Test
    public void noneIsConfirmedAndPostsNothing() {
        backend = AppHost.startBackend();
        Activity notifications = Robolectric.buildActivity(OnboardingNotificationsActivity.class).setup().get();
        ((Spinner) notifications.findViewById(R.id.spinnerNotificationFrequency)).setSelection(3);

        notifications.findViewById(R.id.buttonContinue).performClick();
        assertEquals("Weet je het zeker?", latestDialog().getTitleView().getText().toString());
        // Declining the confirmation leaves onboarding unfinished.
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(KMA.getSettings().contains("isOnboardingFinished1.7"));

        notifications.findViewById(R.id.buttonContinue).performClick();
        // Confirming finishes onboarding without posting.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(notifications).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, KMA.getSettings().getInt("notificationFrequency", -1));
        assertTrue(KMA.getSettings().getBoolean("isOnboardingFinished1.7", false));
        assertTrue(backend.getPostedSettings().isEmpty());
    }

    @Test
    public void failedPostShowsToastAndSavesNothing() {
        backend = AppHost.startBackend();
        Activity notifications = toNotifications();
        // Changed only after reaching the notifications screen, so only the post fails.
        KMA.getLocalSettings().edit().putString("backendUrl", "http://127.0.0.1:1").commit();

        notifications.findViewById(R.id.buttonContinue).performClick();

        assertTrue(AppHost.waitFor(15000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Fout bij het opslaan van de notificatievoorkeuren", ShadowToast.getTextOfLatestToast());
        assertFalse(KMA.getSettings().contains("isOnboardingFinished1.7"));
        assertFalse(KMA.getSettings().contains("notificationFrequency"));
        // A failed post stores neither key and starts no activity.
        assertNull(shadowOf(notifications).getNextStartedActivity());
    }

    private static OnboardingSupermarketsActivity loadedSupermarkets() {
        OnboardingSupermarketsActivity activity = Robolectric.buildActivity(OnboardingSupermarketsActivity.class).setup().get();
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.flowLayoutSupermarketsContainer);
        // The list holds four retailers, so four buttons mean it has loaded.
        assertTrue(AppHost.waitFor(15000, () -> buttons.getChildCount() == 4));
        return activity;
    }

    /** Taps the buttons of the given retailers (the stand-in lists ah, jumbo, lidl, aldi). */
    private static void choose(Activity activity, String... ids) {
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.flowLayoutSupermarketsContainer);
        for (String id : ids) {
            // Button positions follow this fixed order, so each id maps to its button index.
            buttons.getChildAt(Arrays.asList("ah", "jumbo", "lidl", "aldi").indexOf(id)).performClick();
        }
    }

    private static Activity toNotifications() {
        OnboardingSupermarketsActivity supermarkets = loadedSupermarkets();
        choose(supermarkets, "ah", "lidl");
        supermarkets.findViewById(R.id.buttonContinue).performClick();
        // Starts the intent that Continue started and returns the notifications activity.
        return AppHost.startNext(supermarkets);
    }

    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private JsonObject lastPosted() {
        // Waits for at least one post, then parses the newest.
        assertTrue(AppHost.waitFor(15000, () -> !backend.getPostedSettings().isEmpty()));
        return JsonParser.parseString(backend.getPostedSettings().get(backend.getPostedSettings().size() - 1)).getAsJsonObject();
    }

    private static String days(JsonObject settings) {
        StringBuilder chosen = new StringBuilder();
        for (String day : DAYS) {
            if (settings.getAsJsonObject("days").get(day).getAsBoolean()) {
                // Joins only the true days with commas; Monday and Thursday true give
                // "monday,thursday".
                chosen.append(chosen.length() > 0 ? "," : "").append(day);
            }
        }
        return chosen.toString();
    }
}
