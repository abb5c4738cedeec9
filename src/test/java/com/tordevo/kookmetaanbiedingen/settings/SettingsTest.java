/*
 * Drives the settings screen under Robolectric end to end. The setup stores notification frequency
 * 1, starts the main activity with two supermarkets chosen, opens settings from its menu and waits
 * until the supermarket subtitle has been filled. Each test then clicks rows and dialog items and
 * checks up to three places for the outcome: the stored settings, the bodies the backend received,
 * and the subtitles or later screens. The private helpers feed synthetic touches (a handle drag, a
 * three-pointer press) and walk a dialog's view tree for its ListView. Many checks poll through
 * AppHost.waitFor and assert its result, because lists and saves finish asynchronously.
 */
package com.tordevo.kookmetaanbiedingen.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tordevo.kookmetaanbiedingen.AppHost;
import com.tordevo.kookmetaanbiedingen.AppTestCase;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.MainActivity;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, opened from the overview's toolbar, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTest extends AppTestCase {

    /**
     * Kept after settings open so that a saved supermarket order can be checked on the main
     * activity's tab bar.
     */
    private MainActivity main;
    /**
     * The settings activity started by the menu click in openSettings; every test reads its rows
     * and subtitles.
     */
    private SettingsActivity settings;

    @Before
    public void openSettings() throws ReflectiveOperationException {
        // Committed before the main activity starts, so the settings screen shows the twice-weekly
        // subtitle that the frequency test starts from.
        KMA.getSettings().edit().putInt("notificationFrequency", 1).commit();
        // The argument is the initial supermarket choice; the cancel test later expects exactly
        // this string to still be stored.
        main = startMain("ah,jumbo");
        shadowOf(main).clickMenuItem(R.id.itemSettings);
        // The menu click only records the settings intent; startNext returns the activity it
        // launched.
        settings = (SettingsActivity) AppHost.startNext(main);
        // Tests run only once the subtitle names both chosen supermarkets, so none reads it before
        // it is filled; a failed wait fails every test in the class.
        assertTrue(AppHost.waitFor(15000, () -> subtitle(R.id.textViewSupermarketsButtonSubtitle).equals("Albert Heijn en Jumbo")));
    }

    @Test
    public void supermarketsDialogTicksDragsAndSaves() {
        // Opening the supermarket row shows a MaterialDialog; it is taken as the latest dialog and
        // its ListView is found by walking its decor view.
        settings.findViewById(R.id.linearLayoutSupermarketsButton).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // The rows fill asynchronously; four rows means every supermarket, chosen or not, is
        // listed.
        assertTrue(AppHost.waitFor(2000, () -> list.getChildCount() == 4));
        // Chosen supermarkets come first in their stored order, then the unchosen ones.
        assertEquals("Albert Heijn\nJumbo\nLidl\nAldi\n", AppHost.texts(list));
        // Row 1 is the second chosen supermarket and is ticked; row 2 is the first unchosen one
        // and is not.
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox)).isChecked());
        assertFalse(((CheckBox) list.getChildAt(2).findViewById(R.id.checkBox)).isChecked());

        // Ticking row 2 adds a third supermarket, then dragging row 1 onto row 0 swaps the two
        // originally chosen ones.
        list.performItemClick(list.getChildAt(2), 2, 2);
        drag(list, 1, 0);
        // The drag is applied asynchronously, so the new order is polled for rather than read
        // once.
        assertTrue(AppHost.waitFor(2000, () -> AppHost.texts(list).equals("Jumbo\nAlbert Heijn\nLidl\nAldi\n")));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // A positive click with at least one tick closes the dialog at once, before the save has
        // finished.
        assertFalse(dialog.isShowing());
        // Only ticked rows are stored, in list order: the three ids follow the dragged order and
        // the unticked fourth supermarket is left out.
        assertTrue(AppHost.waitFor(10000, () -> KMA.getSettings().getString("supermarkets", "").equals("jumbo,ah,lidl")));
        // The first body the backend received carries the same order under retailers, so the save
        // reached the backend as well as local storage.
        assertTrue(backend.getPostedSettings().get(0).contains("\"retailers\":[\"jumbo\",\"ah\",\"lidl\"]"));
        // Three names are joined with a comma between the first two and "en" before the last.
        assertEquals("Jumbo, Albert Heijn en Lidl", subtitle(R.id.textViewSupermarketsButtonSubtitle));
        View tabBar = main.findViewById(R.id.supermarketTabBar);
        // Every digit run that ends a line is removed before comparing, so "X\n12\nY\n" becomes
        // "X\nY\n"; what remains is the tabs in the saved order followed by a closing catch-all
        // tab.
        assertTrue(AppHost.waitFor(2000, () -> AppHost.texts(tabBar).replaceAll("\\d+\n", "").equals("Jumbo\nAlbert Heijn\nLidl\nOverige\n")));
    }

    @Test
    public void emptyChoiceKeepsDialogAndCancelChangesNothing() {
        settings.findViewById(R.id.linearLayoutSupermarketsButton).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        assertTrue(AppHost.waitFor(2000, () -> list.getChildCount() == 4));
        // Dragging row 3 onto row 2 swaps the two unchosen supermarkets; the wait below is not
        // asserted, so this order is waited for but not checked.
        drag(list, 3, 2);
        AppHost.waitFor(2000, () -> AppHost.texts(list).endsWith("Aldi\nLidl\n"));
        // Unticking rows 0 and 1 removes both chosen supermarkets, leaving no row ticked.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // The refusal appears as a newer dialog whose text starts with the warning, so
        // getLatestDialog now returns that warning while dialog still holds the choice dialog.
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Selecteer ten minste 1 supermarkt\n"));
        // The choice dialog stays open so the selection can be corrected.
        assertTrue(dialog.isShowing());
        // Cancelling closes the dialog without saving: nothing is posted, and the stored string
        // and the subtitle are still those from setup.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(backend.getPostedSettings().isEmpty());
        assertEquals("ah,jumbo", KMA.getSettings().getString("supermarkets", ""));
        assertEquals("Albert Heijn en Jumbo", subtitle(R.id.textViewSupermarketsButtonSubtitle));
        // Reopening shows the stored order again, which proves the cancelled drag was not kept.
        settings.findViewById(R.id.linearLayoutSupermarketsButton).performClick();
        ListView reopened = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertTrue(AppHost.waitFor(2000, () -> AppHost.texts(reopened).equals("Albert Heijn\nJumbo\nLidl\nAldi\n")));
    }

    @Test
    public void frequencySavesAndAFailedSaveRollsBack() {
        // Frequency 1 from setup shows as the twice-weekly subtitle.
        assertEquals("Twee keer per week", subtitle(R.id.textViewNotificationsButtonSubtitle));
        // Row 0 is daily; it is stored as 0 once the save completes, which is polled for.
        chooseFrequency(0);
        assertTrue(AppHost.waitFor(10000, () -> KMA.getSettings().getInt("notificationFrequency", -1) == 0));
        assertEquals("Dagelijks", subtitle(R.id.textViewNotificationsButtonSubtitle));
        // The daily choice sends sunday as true in the first posted body.
        assertTrue(backend.getPostedSettings().get(0).contains("\"sunday\":true"));

        // With the backend stopped, the next save cannot reach it and fails.
        backend.stop();
        chooseFrequency(2);
        // The subtitle switches to the weekly text at once, before the save has failed.
        assertEquals("Wekelijks", subtitle(R.id.textViewNotificationsButtonSubtitle));
        // The failure shows as a toast; waiting for any toast text marks the point by which the
        // rollback has run.
        assertTrue(AppHost.waitFor(10000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fout bij het opslaan van de notificatievoorkeuren"));
        // After the failure the subtitle is back to daily and the stored value is still 0, so the
        // failed choice was undone; the supermarket subtitle is untouched.
        assertEquals("Dagelijks", subtitle(R.id.textViewNotificationsButtonSubtitle));
        assertEquals("Albert Heijn en Jumbo", subtitle(R.id.textViewSupermarketsButtonSubtitle));
        assertEquals(0, KMA.getSettings().getInt("notificationFrequency", -1));
    }

    @Test
    public void aboutShowsTextsCopiesRegistrationIdAndGoesUp() {
        // The about row starts AboutActivity, which is fetched through startNext.
        settings.findViewById(R.id.textViewAboutButton).performClick();
        AboutActivity about = (AboutActivity) AppHost.startNext(settings);
        assertEquals("Over ons", about.getSupportActionBar().getSubtitle());
        // The feedback and follow button labels appear on consecutive lines inside the scroll
        // view.
        assertTrue(AppHost.texts(about.findViewById(R.id.scrollView)).contains("Stuur ons je feedback\nVolg ons op Facebook"));
        // each image's bottom margin, set from its card's height, is laid out
        View image1 = about.findViewById(R.id.imageView1);
        assertTrue(((ViewGroup.MarginLayoutParams) image1.getLayoutParams()).bottomMargin > 0);
        // The second image starts exactly where the first image's margin ends: with a bottom of
        // 200 and a margin of 40, its top must be 240.
        assertEquals(image1.getBottom() + ((ViewGroup.MarginLayoutParams) image1.getLayoutParams()).bottomMargin, about.findViewById(R.id.imageView2).getTop());

        // Without the activity check, the feedback intent is only recorded, and its mail URI is
        // read back.
        about.findViewById(R.id.buttonFeedback).performClick();
        assertEquals("mailto:contact@app.example", shadowOf(about).getNextStartedActivity().getDataString());
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent; the
        // second click must then end in the failure toast instead.
        shadowOf(about.getApplication()).checkActivities(true);
        about.findViewById(R.id.buttonFeedback).performClick();
        assertEquals("Actie kon niet uitgevoerd worden", ShadowToast.getTextOfLatestToast());
        // Switched off again so that the next intent is recorded rather than refused.
        shadowOf(about.getApplication()).checkActivities(false);
        about.findViewById(R.id.buttonFacebook).performClick();
        assertEquals("http://www.facebook.com/examplepage", shadowOf(about).getNextStartedActivity().getDataString());

        // A third pointer going down on the fourth image copies the registration id to the
        // clipboard; the copy is waited for.
        about.findViewById(R.id.imageView4).dispatchTouchEvent(threeFingers());
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(AppHost.waitFor(5000, clipboard::hasPrimaryClip));
        // The clip must equal the registration id kept in local settings.
        assertEquals(KMA.getLocalSettings().getString("registrationId", null), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Robolectric does not act on navigateUpTo: Up is checked through what it reads.
        shadowOf(about).clickMenuItem(android.R.id.home);
        // The extra names the settings layout, which is what Up reads to choose its target.
        assertEquals("activity_settings", about.getIntent().getStringExtra("parentActivity"));
    }

    @Test
    public void disclaimerShowsItsText() {
        // The disclaimer row starts a DisclaimerActivity whose window text begins with its heading
        // and then the recipes paragraph.
        settings.findViewById(R.id.textViewDisclaimerButton).performClick();
        Activity disclaimer = AppHost.startNext(settings);
        assertTrue(disclaimer instanceof DisclaimerActivity);
        assertTrue(AppHost.texts(disclaimer.getWindow().getDecorView()).startsWith("Disclaimer\nDe recepten"));
    }

    @Test
    public void linkRowsSendTheirIntentsAndUpReturnsToMain() {
        // clickRow returns the intent each row started; the contact, rate and follow rows each
        // open a URI.
        assertEquals("mailto:contact@app-maker.example", clickRow(R.id.textViewContactButton).getDataString());
        assertEquals("market://details?id=com.tordevo.kookmetaanbiedingen", clickRow(R.id.textViewRateButton).getDataString());
        assertEquals("http://www.facebook.com/appmaker", clickRow(R.id.textViewFacebookButton).getDataString());
        // Share wraps its send intent in a chooser, so the shared text is read from the chooser's
        // EXTRA_INTENT and ends with the app's page link.
        Intent share = clickRow(R.id.textViewShareButton);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://app-maker.example/app/"));

        // Up is checked through the parent declared for settings, which NavUtils reads from the
        // manifest; it must be the main activity.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(settings).getComponent().getClassName());
    }

    @Test
    public void adapterListsChosenFirstAndReportsCheckedInListOrder() {
        // The adapter is built directly with two chosen ids in that order; chosen rows come first,
        // so position 2 holds the first unchosen retailer.
        NotificationAdapter adapter = new NotificationAdapter(settings, new ArrayList<>(Arrays.asList("lidl", "ah")));
        assertEquals(KMAUtil.getRetailerById("jumbo"), adapter.getItem(2));
        // Selected ids come back in chosen order.
        assertEquals(Arrays.asList("lidl", "ah"), adapter.getSelectedLocations());

        // drop(0, 3) moves the first row down past the second chosen one, so the two selected ids
        // come back swapped: the selection follows list order, not the order of choosing.
        adapter.drop(0, 3);
        assertEquals(Arrays.asList("ah", "lidl"), adapter.getSelectedLocations());
        // onItemClick receives a row view built by getView with a throwaway parent; clicking row 0
        // unticks the id now first, and clicking row 1 ticks the retailer that had been at
        // position 2, leaving that one and the moved id selected.
        adapter.onItemClick(null, adapter.getView(0, null, new FrameLayout(settings)), 0, 0);
        adapter.onItemClick(null, adapter.getView(1, null, new FrameLayout(settings)), 1, 1);
        assertEquals(Arrays.asList("jumbo", "lidl"), adapter.getSelectedLocations());
    }

    /**
     * Subtitle text of a settings row, read directly from its TextView.
     */
    private String subtitle(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Each getNextStartedActivity call removes the intent it returns, so consecutive clickRow
     * calls each see their own row's intent.
     */
    private Intent clickRow(int id) {
        settings.findViewById(id).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    /**
     * Opens the frequency dialog and clicks row which; the tests show 0 as daily, 1 as twice a
     * week and 2 as weekly. The wait for four rows is not asserted.
     */
    private void chooseFrequency(int which) {
        settings.findViewById(R.id.linearLayoutNotificationsButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        AppHost.waitFor(2000, () -> list.getChildCount() == 4);
        list.performItemClick(list.getChildAt(which), which, which);
    }

    /** Touches the drag handle of one row and lets go over another. */
    private static void drag(ListView list, int from, int to) {
        // Coordinates are relative to the list, because the events are dispatched to the list
        // itself; x is the handle's horizontal centre.
        View handle = list.getChildAt(from).findViewById(R.id.imageViewDragHandle);
        int x = handle.getLeft() + handle.getWidth() / 2;
        long t = SystemClock.uptimeMillis();
        // The press lands at half the handle's bottom within the source row, and the release 2 px
        // below the target row's top. With a source row at top 120 and a handle bottom of 48, the
        // press is at y 144; a target at top 0 gives y 2.
        int[] ys = {list.getChildAt(from).getTop() + handle.getBottom() / 2, list.getChildAt(to).getTop() + 2};
        // Down, move and up share one down time and are spaced 50 ms apart, so the list sees a
        // single gesture from handle to target.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, ys[0], 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, ys[1], 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, ys[1], 0));
    }

    private static MotionEvent threeFingers() {
        // Three pointers with ids 0 to 2, placed at (10,10), (11,11) and (12,12).
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
        for (int i = 0; i < 3; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = coords[i].y = 10 + i;
        }
        long t = SystemClock.uptimeMillis();
        // ACTION_POINTER_DOWN with pointer index 2 in the index bits reports the third finger
        // going down while two are already down.
        int action = MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Pointer count 3; the remaining arguments are zero meta and button state, precision 1,
        // and zero device id, edge flags, source and flags.
        return MotionEvent.obtain(t, t, action, 3, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Depth-first search in child order that tests the view itself first and returns the first
     * view of the type, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
