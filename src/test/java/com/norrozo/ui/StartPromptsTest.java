/*
 * Drives MainActivity through repeated starts, setting open counts and other state in the default
 * preferences beforehand, to check which prompt or overlay each start shows and what each button
 * stores. restart finishes the activity, clears the shared ApplicationData and the recorded
 * dialogs, then launches again over the same database and phone book, so a later start sees only
 * what was persisted. Alerts are found by their message text among the showing dialogs. click
 * idles the main looper so button handlers finish before anything is asserted. Two tests run a
 * local server with CrossPromotionServer and stop it in finally, even if an assertion fails.
 */
package com.norrozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.meex.duplicatecontacts.deletemultiplecontacts.R;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.ApplicationDataTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.CrossPromotionServer;
import stubs.StartApp;

/** The prompts a start may show, and the database update panel. */
@RunWith(RobolectricTestRunner.class)
public class StartPromptsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the app reads at start, so writing here before a launch sets the counts
     * that launch sees.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void ratePromptComesOnEverySixthOpenAndItsButtonsSetTheCount() throws Exception {
        // A stored count of 5 makes this launch the sixth open, which shows the rate prompt.
        preferences.edit().putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED, 5).apply();
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        MainActivity activity = (MainActivity) StartApp.launch().get();
        click(shownDialog(activity, rateMessage(activity)), DialogInterface.BUTTON_NEGATIVE);
        // The negative button starts the count again from 0.
        assertEquals(0, ApplicationData.getSharedInstance().getNoOfTimesAppOpened());

        // The next open counts 1: no prompt.
        activity = restart(activity);
        assertNull(shownDialog(activity, rateMessage(activity)));
        assertEquals(1, ApplicationData.getSharedInstance().getNoOfTimesAppOpened());

        // 11 makes the next start the twelfth open, the next multiple of six.
        preferences.edit().putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED, 11).apply();
        activity = restart(activity);
        click(shownDialog(activity, rateMessage(activity)), DialogInterface.BUTTON_POSITIVE);
        // Rating sets the count to -1, and the store page for this package is opened.
        assertEquals(-1, ApplicationData.getSharedInstance().getNoOfTimesAppOpened());
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        preferences.edit().putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED, 17).apply();
        activity = restart(activity);
        click(shownDialog(activity, rateMessage(activity)), DialogInterface.BUTTON_NEUTRAL);
        // The neutral button also sets -1, but opens nothing.
        assertEquals(-1, ApplicationData.getSharedInstance().getNoOfTimesAppOpened());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once rated or refused for good, it never comes again.
        activity = restart(activity);
        assertNull(shownDialog(activity, rateMessage(activity)));
        // At -1 the count stays -1, so the prompt stays off.
        assertEquals(-1, ApplicationData.getSharedInstance().getNoOfTimesAppOpened());
    }

    @Test
    public void crossPromotionOverlayShowsTheDownloadedPictureOnAMultipleOfFourOpens() throws Exception {
        // Port 80 with version 1.0; the server is stopped in finally even when an assertion fails.
        HttpServer server = CrossPromotionServer.start(80, "1.0");
        try {
            preferences.edit().putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP, 4).apply();
            StartApp.prepareDevice("stubs/contacts-sample.txt");
            MainActivity activity = (MainActivity) StartApp.launch().get();
            View overlay = activity.findViewById(R.id.bgrLatestAppDialog);
            // The first time the picture is fetched, and shown once it has come.
            File picture = new File(ApplicationData.getSharedInstance().getImageDirectory(),
                    String.valueOf("http://ads.example/crossappad/images/latestapp.png".hashCode()));
            // The picture arrives asynchronously, so this polls in at most 250 rounds of
            // StartApp.idle(20) until the overlay appears.
            for (int i = 0; i < 250 && overlay.getVisibility() != View.VISIBLE; i++) {
                StartApp.idle(20);
            }
            assertTrue(picture.exists());
            assertEquals(View.VISIBLE, overlay.getVisibility());
            ApplicationData appData = ApplicationData.getSharedInstance();
            // The start counts one more open, 4 to 5.
            assertEquals(5, appData.getNoOfTimesAppOpenedLatestApp());
            // The promotion is stored as one text of picture URL, package and a further value,
            // separated by ~.
            assertEquals("http://ads.example/crossappad/images/latestapp.png~com.example.otherapp~3", appData.getLatestAppContent());

            // A later start on a multiple of four shows a new promotion from the saved picture.
            appData.setNoOfTimesAppOpenedLatestApp(8);
            // Clearing the stored promotion makes the server's promotion count as new again, and 8
            // is a multiple of four.
            appData.setLatestAppContent("");
            activity = restart(activity);
            overlay = activity.findViewById(R.id.bgrLatestAppDialog);
            // Shown at once, with no waiting, because the picture already exists on disk.
            assertEquals(View.VISIBLE, overlay.getVisibility());
            appData = ApplicationData.getSharedInstance();
            assertEquals(9, appData.getNoOfTimesAppOpenedLatestApp());
            // Its Download button opens the promoted app in the store.
            ViewGroup buttons = (ViewGroup) overlay.findViewWithTag("1").getParent();
            buttons.getChildAt(1).performClick();
            // Download hides the overlay and opens the promoted package in the store.
            assertEquals(View.GONE, overlay.getVisibility());
            assertEquals("market://details?id=com.example.otherapp", shadowOf(activity).getNextStartedActivity().getDataString());

            // The same promotion is not shown again.
            appData.setNoOfTimesAppOpenedLatestApp(12);
            activity = restart(activity);
            assertEquals(View.GONE, activity.findViewById(R.id.bgrLatestAppDialog).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void updatePromptOffersTheStoreOncePerVersion() throws Exception {
        // The server reports version 9.0, so an update prompt appears.
        HttpServer server = CrossPromotionServer.start(80, "9.0");
        try {
            StartApp.prepareDevice("stubs/contacts-sample.txt");
            MainActivity activity = (MainActivity) StartApp.launch().get();
            String message = activity.getString(R.string.alert_body_application_update_available);
            click(shownDialog(activity, message), DialogInterface.BUTTON_POSITIVE);
            assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
            // The version offered is stored, which keeps the second start from asking again.
            assertEquals("9.0", ApplicationData.getSharedInstance().getAppVersionContent());

            activity = restart(activity);
            assertNull(shownDialog(activity, message));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void buyProPromptAfterLaterOnTheFirstStartAndItsCheckOpensTheProTab() throws Exception {
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        MainActivity activity = (MainActivity) StartApp.launch().get();
        String message = activity.getString(R.string.alert_body_buy_pro_version);
        // No pro prompt on the very first start; the duplicate-finding prompt is dismissed with
        // its negative button.
        assertNull(shownDialog(activity, message));
        click(shownDialog(activity, activity.getString(R.string.alert_body_start_duplicate_finding)), DialogInterface.BUTTON_NEGATIVE);

        // Offline the start goes straight to the update check, and from there to this prompt.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = restart(activity);
        AlertDialog prompt = shownDialog(activity, message);
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        // Gives the pager time to move to the chosen tab.
        StartApp.idle(100);
        assertFalse(prompt.isShowing());
        // Page index 5 is the pro tab.
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        // The flag is cleared, so the third start shows no pro prompt.
        assertFalse(ApplicationData.getSharedInstance().shouldShowProPurchaseDialog());

        activity = restart(activity);
        assertNull(shownDialog(activity, message));
    }

    @Test
    public void olderDatabaseAsksToUpdateOrReplace() throws Exception {
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        writeOldDatabase();
        MainActivity activity = (MainActivity) StartApp.launch().get();
        View panel = activity.findViewById(R.id.bgrUpdate);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // While the panel waits for a choice, no contacts are loaded.
        assertEquals(0, ApplicationData.getSharedInstance().getContacts().size());
        // Update keeps the stored contacts.
        ((ViewGroup) activity.findViewById(R.id.updateButtons)).getChildAt(0).performClick();
        StartApp.idle(20000);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, ApplicationData.getSharedInstance().getContacts().size());
        assertEquals("Olga Old", ApplicationData.getSharedInstance().getContacts().get(0).getName());
        // The row written to the old VCFFile table survives the update.
        assertEquals(1, ApplicationData.getSharedInstance().getVcfFiles().size());

        // Replace drops them and reads the phone book.
        writeOldDatabase();
        activity = restart(activity);
        panel = activity.findViewById(R.id.bgrUpdate);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((ViewGroup) activity.findViewById(R.id.updateButtons)).getChildAt(1).performClick();
        StartApp.idle(20000);
        assertEquals(View.GONE, panel.getVisibility());
        // Replace reads the 15 sample phone-book contacts instead of the one stored contact.
        assertEquals(15, ApplicationData.getSharedInstance().getContacts().size());
    }

    /** A database as an older version left it, holding one contact. */
    private void writeOldDatabase() {
        SQLiteDatabase old = app.openOrCreateDatabase("ContactMerger.db", Context.MODE_PRIVATE, null);
        ApplicationDataTest.writeOldTables(old);
        // The old VCFFile table has no fileName column; INSERT OR REPLACE lets the write repeat on
        // the same id 1.
        old.execSQL("CREATE TABLE IF NOT EXISTS VCFFile (id INTEGER PRIMARY KEY, filePath TEXT, contactCount INTEGER)");
        // The path is the app's files directory.
        old.execSQL("INSERT OR REPLACE INTO VCFFile VALUES (1, ?, 1)", new Object[] {app.getFilesDir().getPath()});
        old.close();
        // Stored database version 1 marks the file as old, which brings up the update panel.
        preferences.edit().putInt(AppConstant.sqliteDBVersion, 1).apply();
    }

    /** A new start of the app: a fresh ApplicationData over the same database and phone book. */
    private static MainActivity restart(MainActivity activity) throws Exception {
        activity.finish();
        // Clearing the shared instance makes the launch load everything again from storage.
        ApplicationData.setSharedInstance(null);
        ShadowDialog.reset();
        return (MainActivity) StartApp.launch().get();
    }

    private static String rateMessage(MainActivity activity) {
        // The rate message has the app name formatted into it, as the app shows it.
        return String.format(activity.getString(R.string.alert_body_app_rating_dialog), activity.getString(R.string.app_name));
    }

    /** The showing alert with this message, or null. */
    private static AlertDialog shownDialog(MainActivity activity, String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        assertNotNull(dialog);
        dialog.getButton(button).performClick();
        // Idling the main looper runs the click's queued work before the caller checks its
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
