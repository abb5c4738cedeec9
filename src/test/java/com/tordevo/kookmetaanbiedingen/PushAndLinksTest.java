/*
 * Exercises the app's entry points other than a plain launch. GCM messages pass through
 * GcmBroadcastReceiver to GcmIntentService, and the test checks the notifications they post and
 * the MainActivity opened by tapping one. View links are resolved through the manifest, and the
 * minimum-version check runs against the local backend. setUp marks onboarding finished for ah and
 * jumbo, starts the backend and points the app at it; AppTestCase stops it after each test.
 * Helpers build recipe JSON, read notification titles and texts, and rebuild a tapped
 * notification's intent as a MainActivity.
 */
package com.tordevo.kookmetaanbiedingen;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.activities.AppVersionUnsupportedActivity;
import com.tordevo.kookmetaanbiedingen.dataconnection.VersionCheckerTask;
import com.tordevo.kookmetaanbiedingen.onboarding.OnboardingSupermarketsActivity;
import com.tordevo.kookmetaanbiedingen.ui.SupermarketTabBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, links into the app and the version check, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushAndLinksTest extends AppTestCase {

    private Context context;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = KMA.getContext();
        // Onboarding is marked finished so each entry point gets past the onboarding redirect; the
        // link-before-onboarding test clears the flag again.
        KMA.getSettings().edit().putBoolean("isOnboardingFinished1.7", true).putString("supermarkets", "ah,jumbo").commit();
        backend = AppHost.startBackend();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers a GCM message as the system would: the receiver starts the service, which handles it. */
    private void deliver(String... extras) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as key, value pairs, so an odd count would fail on extras[i + 1]; deliver()
        // with no arguments sends a message without extras.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        new GcmBroadcastReceiver().onReceive(context, message);
        // The receiver must start GcmIntentService rather than handle the message itself. The
        // service is then built and onHandleIntent is called directly on this thread, so its work
        // is done when deliver returns.
        Intent started = shadowOf((android.app.Application) context).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    private String stub(String id, boolean hasVideo, String nickname, String retailerId, String retailerName) {
        // The image URL points at the backend, so the notification can load its large icon from
        // there; for id r1 it is the base URL followed by /images/r1.jpg.
        return String.format("{\"hasVideo\":%b,\"id\":\"%s\",\"imageUrl\":\"%s/images/%s.jpg\",\"nickname\":\"%s\",\"retailerId\":\"%s\",\"retailerName\":\"%s\"}",
                hasVideo, id, backend.getBaseUrl(), id, nickname, retailerId, retailerName);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static MainActivity tap(Notification notification) {
        // The saved intent is what a tap on the notification would deliver; it must carry
        // isPushnotification before MainActivity is built from it.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(intent.getBooleanExtra("isPushnotification", false));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static boolean shows(MainActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() && fragment.getView() != null && fragment.getView().isShown();
    }

    private static String toolbarTitle(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString();
    }

    @Test
    public void oneRecipePushNotifiesAndOpensThatRecipe() {
        deliver("type", "newRecipes", "recipes", "[" + stub("r1", true, "Kip pesto pasta", "ah", "Albert Heijn") + "]");

        // A single recipe is posted under the recipe id as tag, with notification id 1.
        Notification notification = notifications.getNotification("r1", 1);
        assertEquals("Recept met video van Albert Heijn", title(notification));
        assertEquals("Kip pesto pasta", text(notification));
        assertNotNull(notification.getLargeIcon());

        final MainActivity activity = tap(notification);
        // The tap opens the recipe; Back from it then lands on the overview rather than closing
        // the app.
        assertTrue(AppHost.waitFor(15000, () -> shows(activity, "r1") && toolbarTitle(activity).equals("Kip pesto pasta")));

        activity.onBackPressed();
        assertTrue(AppHost.waitFor(5000, () -> shows(activity, "overview")));
        assertFalse(activity.isFinishing());
        assertEquals("Koken met Aanbiedingen", toolbarTitle(activity));
    }

    @Test
    public void severalRecipesPushNotifiesOnceAndOpensTheFirstRetailersTab() {
        deliver("type", "newRecipes", "recipes", "[" + stub("r3", false, "Romige tomatensoep", "jumbo", "Jumbo") + ","
                + stub("r1", true, "Kip pesto pasta", "ah", "Albert Heijn") + "]");

        assertEquals(1, notifications.size());
        // Several recipes give one summary notification with no tag. Its first inbox line pairs
        // retailer name and nickname in the order the message listed them, so the Jumbo recipe
        // comes first and Jumbo's tab is the one opened.
        Notification notification = notifications.getNotification(null, 1);
        assertEquals("Koken met Aanbiedingen", title(notification));
        assertEquals("2 nieuwe recepten", text(notification));
        assertEquals("Jumbo  Romige tomatensoep", notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());

        final MainActivity activity = tap(notification);
        assertTrue(AppHost.waitFor(15000, () -> shows(activity, "overview")
                && "jumbo".equals(((SupermarketTabBar) activity.findViewById(R.id.supermarketTabBar)).getSelectedLocationId())));
    }

    @Test
    public void messageWithOnlyAnIdFetchesTheRecipeFirst() {
        // Only the recipe id arrives, so the service must fetch the recipe from the backend before
        // it can fill in the title and text.
        deliver("id", "r3");

        Notification notification = notifications.getNotification("r3", 1);
        assertEquals("Recept van Jumbo", title(notification));
        assertEquals("Romige tomatensoep", text(notification));
        assertEquals(Uri.parse("http://kookmetaanbiedingen.nl/recept/r3/"), shadowOf(notification.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void missingOrBrokenMessagesNotifyNothingAndReleaseTheWakeLock() {
        // Each message lacks or breaks something: no extras, no recipes, truncated JSON, an empty
        // list, an unknown type, or an id the backend does not know.
        deliver();
        deliver("type", "newRecipes");
        deliver("type", "newRecipes", "recipes", "[{\"id\":");
        deliver("type", "newRecipes", "recipes", "[]");
        deliver("type", "somethingElse", "recipes", "[" + stub("r1", true, "Kip pesto pasta", "ah", "Albert Heijn") + "]");
        deliver("id", "no-such-recipe");

        assertEquals(0, notifications.size());
        // The latest wake lock must be released even though none of the messages produced a
        // notification.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void recipeLinkOpensTheRecipeAndUpShowsTheOverview() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://kookmetaanbiedingen.nl/recept/r2/"));
        // Resolving through the package manager proves the manifest routes this link to
        // MainActivity before the activity is built with it.
        assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertTrue(AppHost.waitFor(15000, () -> shows(activity, "r2") && toolbarTitle(activity).equals("Gevulde paprika met rijst")));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(AppHost.waitFor(5000, () -> shows(activity, "overview") && toolbarTitle(activity).equals("Koken met Aanbiedingen")));
    }

    @Test
    public void retailerLinkOpensThatRetailersTabAndRotationKeepsTheTabChosenSince() {
        // The kma scheme carries a retailer id as its path, here jumbo.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kma://kokenmetaanbiedingen.nl/jumbo/"));
        assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        final MainActivity activity = controller.get();
        assertTrue(AppHost.waitFor(15000, () -> shows(activity, "overview")
                && "jumbo".equals(((SupermarketTabBar) activity.findViewById(R.id.supermarketTabBar)).getSelectedLocationId())));

        activity.findViewById(R.id.textViewTabFavorites).performClick();
        assertTrue(AppHost.waitFor(5000, () -> shows(activity, "favorites")));
        // recreate() destroys and rebuilds the activity as a rotation would. The new instance must
        // restore the favorites tab chosen after the link, not apply the link's overview tab
        // again.
        final MainActivity rotated = controller.recreate().get();
        // Runs the looper for 2 s with no condition, so any late tab switch has the chance to
        // happen before the checks.
        AppHost.waitFor(2000, () -> false);
        assertTrue(shows(rotated, "favorites"));
        assertFalse(shows(rotated, "overview"));
    }

    @Test
    public void linkBeforeOnboardingLeadsToOnboarding() {
        // Undoes the flag setUp wrote, so the link must not get past onboarding.
        KMA.getSettings().edit().putBoolean("isOnboardingFinished1.7", false).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://kookmetaanbiedingen.nl/recept/r1/"))).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(OnboardingSupermarketsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unsupportedVersionOpensTheUnsupportedScreenAndFinishes() {
        // A minimum above the app's version should make the check finish MainActivity and start
        // the unsupported screen.
        backend.setMinVersionCode(18);

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Finishing follows the version request's answer, hence the wait instead of an immediate
        // check.
        assertTrue(AppHost.waitFor(10000, activity::isFinishing));

        Activity unsupported = AppHost.startNext(activity);
        assertTrue(unsupported instanceof AppVersionUnsupportedActivity);
        assertTrue(AppHost.texts(unsupported.getWindow().getDecorView()).contains("niet meer ondersteund"));
    }

    /** The check calls back only when the backend's minimum is above the app's versionCode 17. */
    @Test
    public void versionCheckComparesWithTheAppsVersionCode() throws Exception {
        // Built without running its lifecycle, so the activity's own start-up does not run
        // alongside these checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        assertTrue(check(activity, 18));
        assertFalse(check(activity, 17));
        // With the backend stopped the request fails, and a failed check must not report the
        // version as unsupported.
        backend.stop();
        assertFalse(check(activity, 18));
    }

    private boolean check(Activity activity, int minVersionCode) throws Exception {
        backend.setMinVersionCode(minVersionCode);
        final AtomicBoolean unsupported = new AtomicBoolean();
        VersionCheckerTask task = new VersionCheckerTask(activity, () -> unsupported.set(true));
        task.execute();
        // get() blocks until the background work ends; the short looper run after it lets
        // main-thread results, such as the callback, arrive before the flag is read.
        task.get();
        AppHost.waitFor(200, () -> false);
        return unsupported.get();
    }
}
