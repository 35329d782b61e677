/*
 * Robolectric tests for the Merged tab and the detail screen of a merged contact: saving a merge
 * into the phone book, restoring its originals, and opening one member. merge must run first; it
 * fills the main and activity fields, reads a phone book, merges every group under one Manage
 * option and opens tab 2, and all other helpers use those fields. Results are checked in two
 * places: the shared ApplicationData lists and the contacts provider, which phoneBook queries
 * through the content resolver. restart tears the activity down and launches again on a cleared
 * shared instance, to show what a later start loads.
 */
package com.norrozo.ui.merged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meex.duplicatecontacts.deletemultiplecontacts.R;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.ui.MainActivity;
import com.norrozo.ui.contacts.ContactDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import stubs.ContactsProviderStandIn;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class MergedTabTest {

    /**
     * Kept so tests can drive the lifecycle later, through pause and resume or through restart.
     */
    private ActivityController<Activity> main;
    private MainActivity activity;

    @Test
    public void mergedTabListsTheMergeAndSavingItReplacesTheDuplicatesInThePhoneBook() throws Exception {
        mergeDuplicatePhones();
        ListView list = mergedList();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Carl Dahl", text(list, 0, R.id.name));

        // Ticking the row makes the save action visible; the fragment's handler is then called
        // directly and the confirm accepted.
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox).performClick();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_save).isVisible());
        activity.getMergedContactsFragment().onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_save));
        click(DialogInterface.BUTTON_POSITIVE);
        StartApp.idle(20000);

        // After saving, the merged list offers nothing.
        assertEquals(0, list.getAdapter().getCount());
        // Dora Evans is gone from the phone book; the shared 0200 appears once beside Dora's 0299
        // and Lena's 0900.
        assertEquals(Arrays.asList("Carl Dahl", "Lena Moss"), phoneBook(StructuredName.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("+1 555 0200", "+1 555 0299", "+1 555 0900"), phoneBook(Phone.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("carl.dahl@example.com"), phoneBook(Email.CONTENT_ITEM_TYPE));
        // The merged contact now points at its new phone-book entry, not at a deleted original.
        Contact merged = contact("Carl Dahl");
        // phoneBook(null) lists contact ids, so the merged contact's row id must be one the
        // provider still has; its duplicates are cleared after the save.
        assertTrue(phoneBook(null).contains(merged.getContactRowId()));
        assertEquals(0, merged.getDuplicateContacts().size());
    }

    @Test
    public void detailScreenSaveReplacesTheDuplicatesAndLeavesTheMergedList() throws Exception {
        mergeDuplicatePhones();
        Activity detail = openDetail();
        ListView members = (ListView) detail.findViewById(R.id.duplicateContactList);
        assertEquals("Carl Dahl", text((ListView) detail.findViewById(R.id.mergeContactList), 0, R.id.name));
        // Members list Carl Dahl first and Dora Evans in row 1.
        assertEquals(2, members.getAdapter().getCount());
        assertEquals("Dora Evans", text(members, 1, R.id.name));

        ((ViewGroup) detail.findViewById(R.id.buttonLayout)).getChildAt(0).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        StartApp.idle(20000);

        assertTrue(detail.isFinishing());
        assertEquals(Arrays.asList("Carl Dahl", "Lena Moss"), phoneBook(StructuredName.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("+1 555 0200", "+1 555 0299", "+1 555 0900"), phoneBook(Phone.CONTENT_ITEM_TYPE));
        // Back on the Merged tab the saved contact is no longer offered for saving.
        main.pause().resume();
        StartApp.idle(20000);
        assertEquals(0, mergedList().getAdapter().getCount());
    }

    @Test
    public void detailScreenRestoreBringsTheOriginalsBack() throws Exception {
        mergeDuplicatePhones();
        Activity detail = openDetail();
        ((ViewGroup) detail.findViewById(R.id.buttonLayout)).getChildAt(1).performClick();
        click(DialogInterface.BUTTON_POSITIVE);

        Intent back = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP returns to the existing MainActivity instead of stacking a new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        ApplicationData appData = ApplicationData.getSharedInstance();
        assertEquals(Arrays.asList("Carl Dahl", "Dora Evans", "Lena Moss"), names(appData.getContacts()));
        assertEquals(0, appData.getMergedContacts().size());
        // Restore rewrites the phone book too: Dora Evans is back beside Carl and Lena.
        assertEquals(Arrays.asList("Carl Dahl", "Dora Evans", "Lena Moss"), phoneBook(StructuredName.CONTENT_ITEM_TYPE));

        // The undo is stored: a later start loads the originals from the database, unmerged.
        appData = restart();
        assertEquals(Arrays.asList("Carl Dahl", "Dora Evans", "Lena Moss"), names(appData.getContacts()));
        assertEquals(0, appData.getMergedContacts().size());
    }

    @Test
    public void restoringAnAllFieldsMergeKeepsThePhoneBook() throws Exception {
        // The kept contact of an all-fields merge is a phone-book contact: restore must not delete it.
        merge("name: Anna Berg\nphone: 2 +1 555 0100\n\nname: Anna Berg\nphone: 2 +1 555 0100\n\nname: Lena Moss\nphone: 2 +1 555 0900\n", 1);
        ListView list = mergedList();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity detail = StartApp.started(shadowOf(activity).getNextStartedActivity());
        ((ViewGroup) detail.findViewById(R.id.buttonLayout)).getChildAt(1).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // Both copies of Anna Berg are in the phone book again, so restore kept the one already
        // there.
        assertEquals(Arrays.asList("Anna Berg", "Anna Berg", "Lena Moss"), phoneBook(StructuredName.CONTENT_ITEM_TYPE));
        // The app lists both copies again, and so does a later start from its database.
        ApplicationData appData = ApplicationData.getSharedInstance();
        assertEquals(Arrays.asList("Anna Berg", "Anna Berg", "Lena Moss"), names(appData.getContacts()));
        assertEquals(0, appData.getMergedContacts().size());
        appData = restart();
        assertEquals(Arrays.asList("Anna Berg", "Anna Berg", "Lena Moss"), names(appData.getContacts()));
        assertEquals(0, appData.getMergedContacts().size());
    }

    @Test
    public void detailScreenViewMemberOpensThatContact() throws Exception {
        mergeDuplicatePhones();
        Activity detail = openDetail();
        ListView members = (ListView) detail.findViewById(R.id.duplicateContactList);
        members.performItemClick(members.getAdapter().getView(1, null, members), 1, 1);

        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The intent is built into a real ContactDetailsActivity; it staying open and showing Dora
        // Evans shows the member was found.
        Activity member = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        assertEquals("Dora Evans", ((TextView) member.findViewById(R.id.name)).getText().toString());
        assertFalse(member.isFinishing());
    }

    /**
     * First start with Carl and Dora sharing a number, "Find" on the prompt, OK on the accounts,
     * "No thanks" to the backup, then the duplicate phones screen: select all, merge, OK.
     */
    private void mergeDuplicatePhones() throws Exception {
        // Carl belongs to a Google account while Dora and Lena have none; Carl and Dora share +1
        // 555 0200, and option 2 is the duplicate-phones screen.
        merge("name: Carl Dahl\naccount: com.google user@example.com\nphone: 2 +1 555 0200\nemail: 2 carl.dahl@example.com\n\n"
                + "name: Dora Evans\nphone: 2 +1 555 0200\nphone: 1 +1 555 0299\n\n"
                + "name: Lena Moss\nphone: 2 +1 555 0900\n", 2);
    }

    /** Reads the phone book, merges everything under one Manage option and opens the Merged tab. */
    private void merge(String contacts, int option) throws Exception {
        StartApp.prepareDevice(StartApp.phoneBook(contacts));
        main = StartApp.launch();
        activity = (MainActivity) main.get();
        // Find on the first prompt, OK on the account dialog with no row ticked, then No thanks to
        // the back-up prompt; each wait lets the scan finish.
        click(DialogInterface.BUTTON_POSITIVE);
        StartApp.idle(20000);
        click(DialogInterface.BUTTON_POSITIVE);
        StartApp.idle(20000);
        click(DialogInterface.BUTTON_NEGATIVE);
        ListView options = (ListView) activity.getManageContactsFragment().getView().findViewById(R.id.manageOptionsList);
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        Activity phones = StartApp.started(shadowOf(activity).getNextStartedActivity());
        Toolbar toolbar = (Toolbar) phones.findViewById(R.id.toolbar);
        // Only screens whose menu holds action_checkbox get select all; findItem returns null
        // elsewhere.
        if (toolbar.getMenu().findItem(R.id.action_checkbox) != null) {
            phones.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_checkbox));
        }
        phones.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_merge));
        click(DialogInterface.BUTTON_POSITIVE);
        StartApp.idle(20000);
        // A finished option screen shows the merge completed before the Merged tab, index 2, is
        // selected.
        assertTrue(phones.isFinishing());
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        StartApp.idle(20000);
    }

    /** Opens the first merged contact from the Merged tab. */
    private Activity openDetail() throws Exception {
        ListView list = mergedList();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The default -1 makes a missing id extra fail; the id must be Carl Dahl's.
        assertEquals((int) contact("Carl Dahl").getId(), intent.getIntExtra("id", -1));
        return StartApp.started(intent);
    }

    /** Closes the app and starts it again, as a later start does, on the same phone book and database. */
    private ApplicationData restart() throws Exception {
        // Full teardown, then a null shared instance forces the next launch to build
        // ApplicationData anew; the contacts provider class is registered again for
        // ContactsContract.AUTHORITY before launching.
        main.pause().stop().destroy();
        ApplicationData.setSharedInstance(null);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        StartApp.launch();
        return ApplicationData.getSharedInstance();
    }

    private ListView mergedList() {
        return (ListView) activity.getMergedContactsFragment().getView().findViewById(R.id.listview);
    }

    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs work the button posted; callers add StartApp.idle when a
        // longer task follows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static Contact contact(String name) {
        for (Contact contact : ApplicationData.getSharedInstance().getContacts()) {
            if (contact.getName().equals(name)) {
                return contact;
            }
        }
        return null;
    }

    private static ArrayList<String> names(ArrayList<Contact> contacts) {
        ArrayList<String> names = new ArrayList<String>();
        for (Contact contact : contacts) {
            names.add(contact.getName());
        }
        // Sorted so the checks do not depend on list order.
        Collections.sort(names);
        return names;
    }

    /** The phone book's values of one data kind, sorted; with null its contact ids. */
    private ArrayList<String> phoneBook(String mimeType) {
        // With a type, DATA1 of each Data row of that MIME type is read (the name, number or
        // address); with null, the _ID of each contact; the cursor is closed and the values
        // sorted.
        Cursor cursor = mimeType == null
                ? activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts._ID}, null, null, null)
                : activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.Data.DATA1}, ContactsContract.Data.MIMETYPE + "=?", new String[]{mimeType}, null);
        ArrayList<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        Collections.sort(values);
        return values;
    }
}
