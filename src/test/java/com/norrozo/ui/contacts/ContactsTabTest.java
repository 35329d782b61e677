/*
 * Drives the main screen's Contacts tab under Robolectric on a phone book seeded from a sample
 * file, checking the letter-bar jump, search filtering, opening a contact's details, and the
 * toolbar menu's rate, language and reload actions, plus the list after a merge and a restore on
 * other tabs. Most tests begin with start(), which seeds the device, launches MainActivity,
 * answers the first prompt with its negative button and drains the main looper so the list is
 * filled before checks run. The helpers read the list through its adapter: view type 0 rows are
 * letter headers whose item is a String, and type 1 rows are contacts whose shown name comes from
 * the inflated row. Expectations are compared with the contacts held by ApplicationData's shared
 * instance.
 */
package com.norrozo.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StartApp;

/** The Contacts tab: jump, search, open, and its menu. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    @Test
    public void letterJumpMovesTheListToThatLetter() throws Exception {
        MainActivity activity = start();
        ViewGroup letters = (ViewGroup) activity.findViewById(R.id.alphabets);
        assertEquals(View.VISIBLE, letters.getVisibility());
        ListView list = list(activity);
        // If no child of the bar reads "E", letterE stays null and the click below fails the test
        // with an exception instead of an assertion message.
        TextView letterE = null;
        for (int i = 0; i < letters.getChildCount(); i++) {
            if ("E".equals(((TextView) letters.getChildAt(i)).getText().toString())) {
                letterE = (TextView) letters.getChildAt(i);
            }
        }
        // The list must start at the top, so that a non-zero first position after the click shows
        // that the jump moved it.
        assertEquals(0, list.getFirstVisiblePosition());
        letterE.performClick();
        // Runs main-looper work due within the next 100 ms, so any scroll posted by the click is
        // applied before the first visible position is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // After the jump the first visible row is the "E" header, whose item is the letter itself,
        // and the row right below it is the first contact under E.
        assertEquals("E", list.getAdapter().getItem(list.getFirstVisiblePosition()));
        assertEquals("Erik Falk", ((Contact) list.getAdapter().getItem(list.getFirstVisiblePosition() + 1)).getName());
    }

    @Test
    public void searchFindsByNameAndByNumberAndCancelShowsAllAgain() throws Exception {
        MainActivity activity = start();
        ListView list = list(activity);
        EditText search = (EditText) activity.findViewById(R.id.searchText);
        // The upper-case query still finds "Anna Berg", so matching ignores case; the sample holds
        // two contacts of that name, hence two rows.
        search.setText("BERG");
        assertEquals("[Anna Berg, Anna Berg]", names(list.getAdapter()).toString());
        assertEquals(View.GONE, activity.findViewById(R.id.alphabets).getVisibility());
        // A search starting with a digit also looks at the numbers.
        search.setText("0800");
        assertEquals("[Karl Lund]", names(list.getAdapter()).toString());

        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals("", search.getText().toString());
        // Fourteen contact rows, one fewer than the 15 contacts the restart test reloads from the
        // same sample, so one loaded contact is never listed.
        assertEquals(14, names(list.getAdapter()).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alphabets).getVisibility());
    }

    @Test
    public void openingAContactShowsItsDetailsFromTheListAndFromASearch() throws Exception {
        MainActivity activity = start();
        ListView list = list(activity);
        // The "position" extra is expected to be an index into this full list, so indexOf on it
        // gives the value to compare.
        ArrayList<Contact> contacts = ApplicationData.getSharedInstance().getContacts();
        Contact karl = clickRow(activity, list, "Karl Lund");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ContactList", intent.getStringExtra("Flag"));
        assertEquals(contacts.indexOf(karl), intent.getIntExtra("position", -1));
        // Builds the details screen from the very intent the list fired, so the name it shows
        // proves the extras point at the clicked contact.
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        assertEquals("Karl Lund", ((TextView) details.findViewById(R.id.name)).getText().toString());

        // In a search the row's place in the full list is passed on.
        ((EditText) activity.findViewById(R.id.searchText)).setText("moss");
        // While filtered, the row's index is its place among the search results, yet the extra
        // checked below must still be its index in the full list.
        Contact lena = clickRow(activity, list, "Lena Moss");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(contacts.indexOf(lena), intent.getIntExtra("position", -1));
        details = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        assertEquals("Lena Moss", ((TextView) details.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void rateInTheMenuOpensTheStore() throws Exception {
        MainActivity activity = start();
        // Fires the item's action as a tap would; the next started intent must carry the store URI
        // built from this app's package name.
        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_rate_app, 0);
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void changingTheLanguageRestartsTheApp() throws Exception {
        MainActivity activity = start();
        // Kept to show below that the language change replaces the shared instance rather than
        // editing it.
        ApplicationData before = ApplicationData.getSharedInstance();
        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_change_lang, 0);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        // Picking row 0 of the language list opens a second dialog that asks to confirm the
        // restart.
        shadowOf(languages).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_body_app_restart), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the work posted by the confirm button, such as saving the
        // language and finishing, runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("en", ApplicationData.getSharedInstance().getAppLanguage());
        assertNotSame(before, ApplicationData.getSharedInstance());
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // The restart must target the launcher component and carry FLAG_ACTIVITY_CLEAR_TOP, the
        // bit tested on the next line.
        assertEquals(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent(), restart.getComponent());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The restarted app loads its contacts again.
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        // The relaunched activity loads the phone book again; idling gives that load time to
        // finish before the count is read.
        StartApp.idle(20000);
        assertEquals(15, ApplicationData.getSharedInstance().getContacts().size());
    }

    @Test
    public void reloadReadsThePhoneBookAgainAfterConfirming() throws Exception {
        MainActivity activity = start();
        Menu menu = activity.getToolbar().getMenu();
        // All three icons carry the same tint.
        int color = ContextCompat.getColor(activity, R.color.toolbar_menu_btn_color);
        for (int id : new int[]{R.id.action_rate_app, R.id.action_change_lang, R.id.action_reload_contacts}) {
            // Each of the three menu icons must carry a SRC_ATOP filter in the toolbar button
            // colour.
            assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), menu.findItem(id).getIcon().getColorFilter());
        }

        ContentResolver resolver = activity.getContentResolver();
        // Deletes Mats Nord straight through the resolver, behind the app's back; a result of 1
        // confirms one row went before the reload is asked for.
        assertEquals(1, resolver.delete(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts._ID + " = ?",
                new String[]{contact("Mats Nord").getContactRowId()}));
        menu.performIdentifierAction(R.id.action_reload_contacts, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_load_contacts), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(20000);

        // One of 15 contacts was deleted, leaving 14 loaded; the list shows 13 because one loaded
        // contact is never listed, as in the search test.
        assertEquals(14, ApplicationData.getSharedInstance().getContacts().size());
        List<String> shown = names(list(activity).getAdapter());
        assertEquals(13, shown.size());
        assertFalse(shown.contains("Mats Nord"));
    }

    @Test
    public void afterAMergeAndARestoreTheListShowsEachContactOnceUnderItsOwnLetter() throws Exception {
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        ActivityController<Activity> main = StartApp.launch();
        MainActivity activity = (MainActivity) main.get();
        // Accepts the first two prompts after launch and declines the third, waiting out the work
        // each positive answer starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(20000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(20000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Duplicate phones: the two Anna Bergs, and Carl Dahl with Dora Evans, each become one new contact at the end of the list.
        ListView options = (ListView) activity.getManageContactsFragment().getView().findViewById(R.id.manageOptionsList);
        // Row 2 of the manage options opens the duplicate-phones screen; the view, position and id
        // are passed as a real tap would.
        options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
        // StartApp.started is handed the intent MainActivity fired and returns the screen it names
        // as a running activity.
        Activity phones = StartApp.started(shadowOf(activity).getNextStartedActivity());
        Toolbar toolbar = (Toolbar) phones.findViewById(R.id.toolbar);
        phones.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_checkbox));
        phones.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_merge));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(20000);
        // Pausing and resuming MainActivity makes it refresh once the merge has finished, before
        // the Contacts tab is selected again.
        main.pause().resume();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).select();
        StartApp.idle(1000);
        // Two pairs became two new contacts: 14 named contacts minus 4 plus 2 leaves 12.
        assertListedOnceUnderOwnLetters(activity, 12);
        assertFalse(names(list(activity).getAdapter()).contains("Dora Evans"));

        // Restore appends the originals again.
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        StartApp.idle(1000);
        ListView merged = (ListView) activity.getMergedContactsFragment().getView().findViewById(R.id.listview);
        // Opens the first entry on the merged-contacts tab; the second button in its button layout
        // below does the restore.
        merged.performItemClick(merged.getAdapter().getView(0, null, merged), 0, 0);
        Activity detail = StartApp.started(shadowOf(activity).getNextStartedActivity());
        ((ViewGroup) detail.findViewById(R.id.buttonLayout)).getChildAt(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(1000);
        main.pause().resume();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).select();
        StartApp.idle(1000);
        // The restore takes one merged contact away and brings back its two originals: 12 minus 1
        // plus 2 gives 13.
        assertListedOnceUnderOwnLetters(activity, 13);
    }

    /** Every named contact once, sorted, each under the header of its first letter; the bar holds those letters. */
    private static void assertListedOnceUnderOwnLetters(MainActivity activity, int named) {
        ListAdapter adapter = list(activity).getAdapter();
        List<String> headers = new ArrayList<String>();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Headers must come before the contacts they cover, so each contact is checked against
            // the most recent header seen.
            if (adapter.getItemViewType(i) == 0) {
                headers.add((String) adapter.getItem(i));
            } else {
                String name = ((Contact) adapter.getItem(i)).getName();
                // A contact row ahead of any header makes headers.get(-1) throw, which also fails
                // the test.
                assertEquals(headers.get(headers.size() - 1), name.substring(0, 1).toUpperCase());
                shown.add(name);
            }
        }
        assertEquals(named, shown.size());
        List<String> expected = new ArrayList<String>();
        for (Contact contact : ApplicationData.getSharedInstance().getContacts()) {
            // Nameless contacts are left out, since the list shows only named ones.
            if (contact.getName().length() > 0) expected.add(contact.getName());
        }
        // The shown order must equal a case-insensitive sort of the loaded names, so two contacts
        // of the same name stay next to each other.
        Collections.sort(expected, String.CASE_INSENSITIVE_ORDER);
        assertEquals(expected, shown);
        // The names read from the items must match the names drawn in the rendered rows.
        assertEquals(shown, names(adapter));
        ViewGroup letters = (ViewGroup) activity.findViewById(R.id.alphabets);
        List<String> bar = new ArrayList<String>();
        for (int i = 0; i < letters.getChildCount(); i++) {
            bar.add(((TextView) letters.getChildAt(i)).getText().toString());
        }
        // The letter bar must hold exactly the header letters, in the same order, with no letter
        // that has no contacts.
        assertEquals(headers, bar);
    }

    private static MainActivity start() throws Exception {
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        MainActivity activity = (MainActivity) StartApp.launch().get();
        // Declines the first prompt, so the tests start straight on the Contacts tab.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.phoneBookContacts);
    }

    /**
     * Returns the first contact whose name matches exactly, throwing an AssertionError that names
     * it when none does.
     */
    private static Contact contact(String name) {
        for (Contact contact : ApplicationData.getSharedInstance().getContacts()) {
            if (contact.getName().equals(name)) {
                return contact;
            }
        }
        throw new AssertionError(name);
    }

    /** The names of the contact rows the list shows. */
    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) == 1) {
                // A fresh row is inflated for each position, with no parent, only to read its name
                // view.
                View row = adapter.getView(i, null, null);
                names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
            }
        }
        return names;
    }

    /**
     * Finds the first contact row whose shown name matches, taps it through performItemClick with
     * its position and adapter id as a real tap would, and returns the matching contact looked up
     * by name.
     */
    private static Contact clickRow(MainActivity activity, ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) == 1) {
                View row = adapter.getView(i, null, list);
                if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(name)) {
                    list.performItemClick(row, i, adapter.getItemId(i));
                    return contact(name);
                }
            }
        }
        // No shown row had that name.
        throw new AssertionError(name);
    }
}
