/*
 * Exercises the Delete tab under Robolectric on phone books written as text, whose last-used times
 * lie whole months before now, checking the count per category, the account filter, the unused and
 * missing-field lists, and that counts are made again after a delete, an edit or a merge. Each
 * test first calls openDeleteTab, which stores the launched controller and MainActivity in fields
 * that the other instance helpers read, so those helpers work only after that call. Dialogs are
 * answered through the latest AlertDialog, and long work is waited out with StartApp.idle before
 * anything is checked. Results are compared both on screen and in the phone book read straight
 * from the provider.
 */
package com.norrozo.ui.delete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meex.duplicatecontacts.deletemultiplecontacts.R;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class DeleteTabTest {

    /**
     * Set by openDeleteTab; pausing and resuming this controller is how the tests bring the Delete
     * tab back to the front so its counts are made again.
     */
    private ActivityController<Activity> main;
    private MainActivity activity;

    @Test
    public void countsUnusedAndMissingFieldContacts() throws Exception {
        openDeleteTab(0);
        // 3 months: Ben, Cid, Dee, Eve and Flo (used on the cutoff day); 6: Cid, Dee, Eve; 12: Dee, Eve;
        // never: Eve. No name: the nameless one; no phone: Gus; no e-mail: Eve.
        assertEquals(Arrays.asList(5, 3, 2, 1, -1, 1, 1, 1), counts());
    }

    @Test
    public void accountFilterLimitsTheCountsToTheChosenAccounts() throws Exception {
        // Dialog row 2 ticks the Google account.
        ApplicationData appData = openDeleteTab(2);
        // Only the Google account: Ada, Cid (8 months) and Gus (no phone).
        assertEquals(Arrays.asList(1, 1, 0, 0, -1, 0, 1, 0), counts());
        // The chosen filter is saved as the id, as a string, of the account at index 2 of the
        // account list.
        assertEquals(Integer.toString(appData.getContactAccounts().get(2).getId()), appData.getRemoveScreenAccountFilter());

        // The filter menu brings the dialog back; "all accounts" counts everyone again.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Calls the fragment's handler directly with the toolbar's filter item, which brings the
        // account dialog back.
        activity.getDeleteContactsFragment().onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_filter));
        chooseAccount(0);
        assertEquals(Arrays.asList(5, 3, 2, 1, -1, 1, 1, 1), counts());
    }

    @Test
    public void unusedListSortsNeverUsedFirstAndDeletesTheSelectionFromThePhoneBook() throws Exception {
        openDeleteTab(0);
        // Row 1 of the Delete tab is the not-used-in-3-months list.
        ActivityController<Activity> controller = openOption(1);
        Activity unused = controller.get();
        assertEquals("Not used in 3 months", ((AppCompatActivity) unused).getSupportActionBar().getTitle().toString());
        ListView list = (ListView) unused.findViewById(R.id.listview);
        // Never-used first, then from the longest unused to the most recent: 14, 8, 4 and 3
        // months.
        assertEquals(Arrays.asList("Eve Never", "Dee Fourteen", "Cid Eight", "Ben Four", "Flo Cutoff"), rowNames(list));
        assertEquals("Never used", text(list, 0, R.id.txtLastUsed));
        assertTrue(text(list, 1, R.id.txtLastUsed).matches("Used \\d+ days ago"));

        // Row 1 is Dee Fourteen; its checkbox is ticked through a freshly inflated row view.
        list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox).performClick();
        menu(unused, R.id.action_delete);
        click(DialogInterface.BUTTON_POSITIVE);
        StartApp.idle(20000);

        assertEquals(Arrays.asList("Eve Never", "Cid Eight", "Ben Four", "Flo Cutoff"), rowNames(list));
        assertFalse(phoneBookNames().contains("Dee Fourteen"));
        // The phone book held 8 contacts and one was deleted.
        assertEquals(7, phoneBookNames().size());
        assertFalse(names(ApplicationData.getSharedInstance().getContacts()).contains("Dee Fourteen"));
        // Back on the Delete tab the counts are made again.
        main.pause().resume();
        StartApp.idle(20000);
        // Dee was counted under 3, 6 and 12 months, so each of those drops by one (5, 3, 2 become
        // 4, 2, 1); the never-used count stays 1 for Eve.
        assertEquals(Arrays.asList(4, 2, 1, 1, -1, 1, 1, 1), counts());
    }

    @Test
    public void unusedListKeepsItsRowsUntilTheDeletionIsDone() throws Exception {
        openDeleteTab(0);
        Activity unused = openOption(1).get();
        ListView list = (ListView) unused.findViewById(R.id.listview);
        list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox).performClick();
        menu(unused, R.id.action_delete);
        ArrayList<Runnable> background = new ArrayList<Runnable>();
        // AsyncTask work is now collected instead of run, so the test decides when the deletion's
        // background part runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        click(DialogInterface.BUTTON_POSITIVE);

        // The deletion runs; before its result reaches the screen the list is laid out again
        // (moved by a pixel), and its rows must still match the adapter.
        background.get(0).run();
        // Laying the list out again makes it ask the adapter for rows while the deletion's result
        // has not yet been delivered.
        list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
        // Delivers the waiting result to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Eve Never", "Cid Eight", "Ben Four", "Flo Cutoff"), rowNames(list));
    }

    @Test
    public void missingFieldListDeletesTheSelectionFromThePhoneBook() throws Exception {
        openDeleteTab(0);
        // Row 7 of the Delete tab is the contacts-without-a-phone-number list.
        Activity missing = openOption(7).get();
        assertEquals("Contacts without a phone number", ((AppCompatActivity) missing).getSupportActionBar().getTitle().toString());
        ListView list = (ListView) missing.findViewById(R.id.missingFieldContactsList);
        assertEquals(Arrays.asList("Gus Nophone"), rowNames(list));

        // "No" keeps the contact and clears the selection.
        Toolbar toolbar = (Toolbar) missing.findViewById(R.id.toolbar);
        // Selecting shows the delete action, as the next line checks.
        menu(missing, R.id.action_select);
        assertTrue(toolbar.getMenu().findItem(R.id.action_delete).isVisible());
        menu(missing, R.id.action_delete);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(toolbar.getMenu().findItem(R.id.action_delete).isVisible());
        // The phone book still holds all 8 contacts.
        assertEquals(8, phoneBookNames().size());

        menu(missing, R.id.action_select);
        menu(missing, R.id.action_delete);
        click(DialogInterface.BUTTON_POSITIVE);
        StartApp.idle(20000);

        // Once the list is empty, the message view for an empty list is shown in its place.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, missing.findViewById(R.id.msgMissingFieldsContacts).getVisibility());
        assertFalse(phoneBookNames().contains("Gus Nophone"));
        assertEquals(7, phoneBookNames().size());
        assertFalse(names(ApplicationData.getSharedInstance().getContacts()).contains("Gus Nophone"));
    }

    @Test
    public void missingFieldRowOpensTheContactInTheContactsAppAndReadsItBack() throws Exception {
        openDeleteTab(0);
        // Row 6 of the Delete tab is the contacts-without-a-name list.
        ActivityController<Activity> controller = openOption(6);
        Activity missing = controller.get();
        ListView list = (ListView) missing.findViewById(R.id.missingFieldContactsList);
        // A nameless contact is listed by its first field.
        assertEquals("+1 555 0006", text(list, 0, R.id.name));
        // Kept to show below that this same object picks up the new name.
        Contact contact = (Contact) list.getAdapter().getItem(0);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent view = shadowOf(missing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The tap asks for the contact to be viewed at its URI under Contacts.CONTENT_URI, built
        // from its row id.
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact.getContactRowId()), view.getData());

        // The user names the contact there; coming back reads it again from the phone book.
        Cursor cursor = missing.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.CONTACT_ID + "=?", new String[]{contact.getContactRowId()}, null);
        cursor.moveToFirst();
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, cursor.getLong(0));
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, "Nina Named");
        cursor.close();
        // Adds a structured-name row to the phone book, as the contacts app would when the user
        // names the contact there.
        missing.getContentResolver().insert(Data.CONTENT_URI, name);
        // Resuming the list screen reads the contact back from the phone book.
        controller.pause().resume();
        assertEquals("Nina Named", contact.getName());
        // Back on the Delete tab the "no name" count no longer counts it.
        controller.pause().stop().destroy();
        main.pause().resume();
        StartApp.idle(20000);
        // Only the no-name count changes, from 1 to 0.
        assertEquals(Arrays.asList(5, 3, 2, 1, -1, 0, 1, 1), counts());
    }

    @Test
    public void countsMadeBeforeAMergeOnTheManageTabAreMadeAgainAfterIt() throws Exception {
        // Three contacts with no last-used time, where Carl and Dora share one number and only
        // Carl has an e-mail address.
        openDeleteTab(StartApp.phoneBook("name: Carl Dahl\nphone: 2 +1 555 0200\nemail: 1 carl@example.com\n\n"
                + "name: Dora Evans\nphone: 2 +1 555 0200\n\nname: Lena Moss\nphone: 2 +1 555 0900\n"), 0);
        // No contact has a last-used time, so all three sit in every unused count; Dora and Lena
        // make 2 without an e-mail address.
        assertEquals(Arrays.asList(3, 3, 3, 3, -1, 0, 0, 2), counts());

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        StartApp.idle(20000);
        // The Manage tab shows its own account dialog; row 0 picks all accounts, and the prompt
        // that follows is declined.
        chooseAccount(0);
        click(DialogInterface.BUTTON_NEGATIVE);
        ListView options = (ListView) activity.getManageContactsFragment().getView().findViewById(R.id.manageOptionsList);
        // Row 2 of the manage options opens the duplicate-phones screen.
        options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
        Activity phones = StartApp.started(shadowOf(activity).getNextStartedActivity());
        menu(phones, R.id.action_checkbox);
        menu(phones, R.id.action_merge);
        click(DialogInterface.BUTTON_POSITIVE);
        StartApp.idle(20000);
        // Resuming MainActivity and idling lets the merge's results settle before the Delete tab
        // is opened again.
        main.pause().resume();
        StartApp.idle(20000);

        // Carl Dahl and Dora Evans are now one contact, with an e-mail address.
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(4).select();
        StartApp.idle(20000);
        // Two contacts remain, so each unused count is 2; the merged contact keeps Carl's address,
        // leaving only Lena without an e-mail.
        assertEquals(Arrays.asList(2, 2, 2, 2, -1, 0, 0, 1), counts());
    }

    /**
     * Seeds the phone book, starts the app ("Later" on the first prompt) and opens the Delete tab,
     * ticking the given row of the account dialog (0 all, 1 phone, 2 Google) before OK.
     */
    private ApplicationData openDeleteTab(int account) throws Exception {
        return openDeleteTab(phoneBook(), account);
    }

    /**
     * Takes phone-book text and sets the main and activity fields that the other helpers use; tab
     * 4 is the Delete tab.
     */
    private ApplicationData openDeleteTab(String phoneBook, int account) throws Exception {
        StartApp.prepareDevice(phoneBook);
        main = StartApp.launch();
        activity = (MainActivity) main.get();
        click(DialogInterface.BUTTON_NEGATIVE);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(4).select();
        StartApp.idle(20000);
        chooseAccount(account);
        return ApplicationData.getSharedInstance();
    }

    private void chooseAccount(int row) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's title must be the account prompt, so a different dialog fails here instead
        // of being confirmed.
        assertEquals(activity.getString(R.string.alert_title_select_account), shadowOf(dialog).getTitle().toString());
        ListView accounts = (ListView) shadowOf(dialog).getView();
        // The dialog's view is the account list; the row's view, position and id are passed as a
        // real tap would.
        accounts.performItemClick(accounts.getAdapter().getView(row, null, accounts), row, row);
        click(DialogInterface.BUTTON_POSITIVE);
        StartApp.idle(20000);
    }

    /** The counts shown on the Delete tab's rows 1 to 8 (-1 for the header row 5). */
    private List<Integer> counts() {
        ListView list = (ListView) activity.getDeleteContactsFragment().getView().findViewById(R.id.listView);
        ArrayList<Integer> counts = new ArrayList<Integer>();
        // Starts at 1 to skip the first row; row 5 is a header with no count.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            counts.add(i == 5 ? -1 : Integer.parseInt(text(list, i, R.id.manage_contact_count)));
        }
        return counts;
    }

    private ActivityController<Activity> openOption(int row) throws Exception {
        ListView list = (ListView) activity.getDeleteContactsFragment().getView().findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        StartApp.idle(20000);
        return controller;
    }

    private static void menu(Activity screen, int id) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // Calls the screen's handler directly with the toolbar's item rather than tapping the
        // menu.
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(id));
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Drains the main looper so the work posted by the button runs before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Inflates a fresh row for the position, with no view to reuse, and reads the text of one of
     * its views.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static List<String> rowNames(ListView list) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list, i, R.id.name));
        }
        return names;
    }

    private static List<String> names(List<Contact> contacts) {
        ArrayList<String> names = new ArrayList<String>();
        for (Contact contact : contacts) {
            names.add(contact.getName());
        }
        return names;
    }

    private List<String> phoneBookNames() {
        // Reads the phone book straight from the provider, apart from anything the app holds in
        // memory.
        Cursor cursor = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID}, null, null, null);
        ArrayList<String> names = new ArrayList<String>();
        while (cursor.moveToNext()) {
            Cursor name = activity.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.DATA1},
                    Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[]{cursor.getString(0), StructuredName.CONTENT_ITEM_TYPE}, null);
            // DATA1 of a structured-name row is its display name; a contact with no name row
            // counts as an empty string, so the nameless contact still adds to the size.
            names.add(name.moveToFirst() ? name.getString(0) : "");
            name.close();
        }
        cursor.close();
        Collections.sort(names);
        return names;
    }

    /** A small phone book whose last-used dates lie whole months before now. */
    private String phoneBook() throws Exception {
        // The text puts Ada, Cid and Gus in the Google account, leaves the name off the contact
        // numbered 0006, gives Gus no phone and Eve no e-mail or last-used time.
        return StartApp.phoneBook("name: Ada Recent\naccount: com.google user@example.com\nphone: 2 +1 555 0001\nemail: 1 ada@example.com\nused: 3 " + monthsAgo(1) + "\n\n"
                + "name: Ben Four\nphone: 2 +1 555 0002\nemail: 1 ben@example.com\nused: 2 " + monthsAgo(4) + "\n\n"
                + "name: Cid Eight\naccount: com.google user@example.com\nphone: 2 +1 555 0003\nemail: 1 cid@example.com\nused: 1 " + monthsAgo(8) + "\n\n"
                + "name: Dee Fourteen\nphone: 2 +1 555 0004\nemail: 1 dee@example.com\nused: 1 " + monthsAgo(14) + "\n\n"
                + "name: Eve Never\nphone: 2 +1 555 0005\n\n"
                + "name: Flo Cutoff\nphone: 2 +1 555 0007\nemail: 1 flo@example.com\nused: 4 " + monthsAgo(3) + "\n\n"
                + "phone: 2 +1 555 0006\nemail: 1 noname@example.com\nused: 1 " + monthsAgo(1) + "\n\n"
                + "name: Gus Nophone\naccount: com.google user@example.com\nemail: 1 gus@example.com\nused: 1 " + monthsAgo(1) + "\n");
    }

    private static String monthsAgo(int months) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add clamps the day, so from the 31st one month back lands on the last day of a
        // shorter month.
        calendar.add(Calendar.MONTH, -months);
        // Locale.ROOT keeps the digits ASCII whatever the default locale is.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(calendar.getTime());
    }
}
