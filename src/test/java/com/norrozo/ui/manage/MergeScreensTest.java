/*
 * Robolectric tests that drive each Manage option screen from the options list to a finished
 * merge, then check the merge result in ApplicationData. scan brings a fresh app to the Manage
 * tab, openOption taps an option row and builds the screen it started, and merge presses the
 * toolbar action and accepts any confirm dialog. The checks read the shared ApplicationData
 * instance: which contacts were merged, that their duplicates left the contact list and are
 * flagged merged, and that the option screen finished. Each step waits on StartApp.idle so the
 * background scan and merge complete before anything is read.
 */
package com.norrozo.ui.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meex.duplicatecontacts.deletemultiplecontacts.R;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;

import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class MergeScreensTest {

    /** Starts the app on the phone book, scans all accounts and declines the back-up prompt. */
    private static MainActivity scan(String file) throws Exception {
        // Accepting the first prompt and idling lets the scan start and the account dialog appear;
        // row 0 is then ticked before OK, and the second idle waits for the scan of those
        // accounts.
        StartApp.prepareDevice(file);
        MainActivity activity = (MainActivity) StartApp.launch().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle(20000);
        AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(accounts).getView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        accounts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle(20000);
        // When no back-up prompt came up, the latest dialog is one already closed, so isShowing
        // keeps the test from pressing a button on it.
        AlertDialog backUp = ShadowAlertDialog.getLatestAlertDialog();
        if (backUp.isShowing()) {
            backUp.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            StartApp.idle(0);
        }
        return activity;
    }

    /** Starts the activity the given one started last. */
    private static <T extends Activity> T follow(Activity from) throws Exception {
        // The shadow hands out each queued intent once, so repeated calls walk through the started
        // activities in order; T is inferred from the caller's variable, so a wrong type fails
        // with a ClassCastException at the assignment.
        return StartApp.started(shadowOf(from).getNextStartedActivity());
    }

    /** Taps a row of a list, as the user does. */
    private static void tapRow(Activity screen, int listId, int row) {
        ListView list = (ListView) screen.findViewById(listId);
        // The row view is built fresh from the adapter, and position and id are both passed as the
        // row number.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /**
     * Rows follow the option list: 1 all fields, 2 phones, 3 e-mails, 4 similar names, 5 inside;
     * the helper returns the screen the tap started.
     */
    private static <T extends Activity> T openOption(MainActivity activity, int row) throws Exception {
        tapRow(activity, R.id.manageOptionsList, row);
        return follow(activity);
    }

    private static MenuItem menuItem(Activity screen, int id) {
        // Items come from the screen's Toolbar view, and findItem returns null for an id its menu
        // lacks.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Presses the toolbar's merge action, confirms when asked and waits for the merge. */
    private static void merge(Activity screen) throws Exception {
        MenuItem merge = menuItem(screen, R.id.action_merge);
        // Checking visibility first makes a hidden merge action fail the test instead of merging
        // anyway.
        assertTrue(merge.isVisible());
        screen.onOptionsItemSelected(merge);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog is null when no dialog was ever shown, and a closed older dialog
        // can still be the latest, so both checks are needed before confirming.
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        StartApp.idle(20000);
    }

    /** Ticks the check box of one row of a selection list. */
    private static void tick(Activity screen, int listId, int row) {
        ListView list = (ListView) screen.findViewById(listId);
        // Clicking the check box of a detached row view depends on its click listener updating the
        // adapter's selection, which is what the later merge reads.
        list.getAdapter().getView(row, null, list).findViewById(R.id.checkBox).performClick();
    }

    /**
     * Names keep list order, so assertions on the result also check the order of the merged
     * contacts.
     */
    private static ArrayList<String> names(ArrayList<Contact> contacts) {
        ArrayList<String> names = new ArrayList<String>();
        for (Contact contact : contacts) {
            names.add(contact.getName());
        }
        return names;
    }

    /**
     * The first merged contact with this exact name is returned; throwing AssertionError makes a
     * missing merge fail with the name in the message.
     */
    private static Contact merged(String name) {
        for (Contact contact : ApplicationData.getSharedInstance().getMergedContacts()) {
            if (contact.getName().equals(name)) return contact;
        }
        throw new AssertionError("no merged contact " + name);
    }

    /** Each duplicate left the list, was marked merged and hangs under the merged contact. */
    private static void assertMergedFrom(Contact merged, int duplicates) {
        // The kept contact must still be in the contact list while each duplicate hanging under it
        // is gone from it.
        assertEquals(duplicates, merged.getDuplicateContacts().size());
        for (Contact duplicate : merged.getDuplicateContacts()) {
            assertTrue(duplicate.isMerged());
            assertFalse(ApplicationData.getSharedInstance().getContacts().contains(duplicate));
        }
        assertTrue(ApplicationData.getSharedInstance().getContacts().contains(merged));
    }

    @Test
    public void allFieldsMatchScreenMergesEveryGroup() throws Exception {
        MainActivity activity = scan("stubs/contacts-sample.txt");
        Activity screen = openOption(activity, 1);
        ListView list = (ListView) screen.findViewById(R.id.duplicateContactList);
        // The sample yields one all-fields group, headed by Anna Berg.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Anna Berg", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.duplicateContactHeading)).getText().toString());
        merge(screen);
        // The first contact of the group is kept and holds the other one.
        assertEquals("[Anna Berg]", names(ApplicationData.getSharedInstance().getMergedContacts()).toString());
        // Anna Berg counts 1 duplicate here because the kept first contact holds only the other
        // copy.
        assertMergedFrom(merged("Anna Berg"), 1);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void duplicatePhonesScreenSelectAllMergesEveryGroup() throws Exception {
        MainActivity activity = scan("stubs/contacts-sample.txt");
        Activity screen = openOption(activity, 2);
        // The merge action stays hidden until something is selected; action_checkbox selects every
        // group.
        assertFalse(menuItem(screen, R.id.action_merge).isVisible());
        screen.onOptionsItemSelected(menuItem(screen, R.id.action_checkbox));
        merge(screen);
        assertEquals("[Anna Berg, Carl Dahl]", names(ApplicationData.getSharedInstance().getMergedContacts()).toString());
        // Here both members of each group hang under the merged contact, so each count is 2 where
        // the all-fields screen gave 1.
        assertMergedFrom(merged("Anna Berg"), 2);
        Contact carl = merged("Carl Dahl");
        assertMergedFrom(carl, 2);
        // Carl and Dora share "+1 555 0200": the merge keeps it once.
        assertEquals("[+1 555 0200]", carl.getPhoneNumbers().toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void duplicateEmailsScreenMergesTheTickedGroup() throws Exception {
        MainActivity activity = scan("stubs/contacts-sample.txt");
        Activity screen = openOption(activity, 3);
        // Row 1 is the second e-mail group, Erik Falk and Fiona Grant; the Anna Berg group in row
        // 0 stays unticked.
        tick(screen, R.id.duplicateEmailList, 1);
        merge(screen);
        assertEquals("[Erik Falk]", names(ApplicationData.getSharedInstance().getMergedContacts()).toString());
        assertMergedFrom(merged("Erik Falk"), 2);
        // The merged contact carries the phones of both members, 0300 and 0301.
        assertEquals("[+1 555 0300, +1 555 0301]", merged("Erik Falk").getPhoneNumbers().toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void similarNamesScreenSelectAllThenUntickMergesTheRest() throws Exception {
        MainActivity activity = scan("stubs/contacts-sample.txt");
        Activity screen = openOption(activity, 4);
        // Select all ticks both groups; ticking row 0 afterwards unticks Anna Berg, leaving George
        // Hill.
        screen.onOptionsItemSelected(menuItem(screen, R.id.action_checkbox));
        tick(screen, R.id.similarNamesList, 0);
        merge(screen);
        assertEquals("[George Hill]", names(ApplicationData.getSharedInstance().getMergedContacts()).toString());
        assertMergedFrom(merged("George Hill"), 2);
        // The unticked Anna Berg group stays as it was.
        ArrayList<String> left = names(ApplicationData.getSharedInstance().getContacts());
        left.retainAll(Collections.singleton("Anna Berg"));
        assertEquals(2, left.size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void insideDuplicityMergeRemovesTheRepeatedNumber() throws Exception {
        MainActivity activity = scan("stubs/contacts-sample.txt");
        Activity screen = openOption(activity, 5);
        merge(screen);
        Contact hanna = merged("Hanna Ivers");
        assertMergedFrom(hanna, 1);
        // The contact that held one number twice ends with one entry for it.
        assertEquals("[+1 555 0500]", hanna.getPhoneNumbers().toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void openingAGroupLetsTheUserChooseItsMembers() throws Exception {
        // Similar-names rows follow the sorted key order, so row 0 is the Nina Olsen trio, row 1
        // Otto Park and row 2 Tom && Jerry.
        MainActivity activity = scan(StartApp.phoneBook("name: Nina Olsen\nphone: 2 +1 555 2001\n\nname: Nina Olsen\nphone: 2 +1 555 2002\n\n"
                    + "name: Nina Olsen\nphone: 2 +1 555 2003\n\nname: Otto Park\nphone: 2 +1 555 3001\n\n"
                    + "name: Otto Park\nphone: 2 +1 555 3002\n\n"
                    + "name: Tom && Jerry\nphone: 2 +1 555 4001\n\nname: Tom && Jerry\nphone: 2 +1 555 4002\n\n"));
        Activity names = openOption(activity, 4);

        // A group of three: all are ticked; untick the last and merge the other two.
        tapRow(names, R.id.similarNamesList, 0);
        Activity select = follow(names);
        ListView list = (ListView) select.findViewById(R.id.mergeList);
        assertEquals(3, list.getAdapter().getCount());
        // Tapping row 2 unticks the third Nina Olsen, the one with +1 555 2003.
        tapRow(select, R.id.mergeList, 2);
        select.onOptionsItemSelected(menuItem(select, R.id.action_merge));
        // The intent is read but not started; the chosen contacts are handed on through the shared
        // array list.
        Intent intent = shadowOf(select).getNextStartedActivity();
        assertEquals(MergeContactActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<Contact> chosen = ApplicationData.getSharedInstance().getSharedArrayList();
        assertEquals(2, chosen.size());
        // Both remaining contacts keep list order: 2001, then 2002.
        assertEquals("[+1 555 2001, +1 555 2002]", "[" + chosen.get(0).getPhoneNumbers().get(0) + ", " + chosen.get(1).getPhoneNumbers().get(0) + "]");

        // A group of two has nothing to choose: straight on to the merge preview.
        tapRow(names, R.id.similarNamesList, 1);
        select = follow(names);
        // With two members the selection screen finishes itself and starts the preview at once.
        assertTrue(select.isFinishing());
        assertEquals(MergeContactActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertEquals("[Otto Park, Otto Park]", names(ApplicationData.getSharedInstance().getSharedArrayList()).toString());

        // A name holding the "&&" that joins the list entry to its key finds no group: the screen
        // closes and opens nothing.
        tapRow(names, R.id.similarNamesList, 2);
        select = follow(names);
        assertTrue(select.isFinishing());
        // Null means the screen queued no intent at all.
        assertNull(shadowOf(select).getNextStartedActivity());
    }

    @Test
    public void mergePreviewReordersByDragAndMerges() throws Exception {
        MainActivity activity = scan("stubs/contacts-sample.txt");
        Activity names = openOption(activity, 4);
        // Row 1 of the similar-names list is the George Hill pair; a pair skips the selection
        // screen, so following twice reaches the preview.
        tapRow(names, R.id.similarNamesList, 1);
        MergeContactActivity preview = follow(follow(names));
        ListView result = (ListView) preview.findViewById(R.id.mergeContactList);
        assertEquals("George Hill", previewName(result));
        View row = result.getAdapter().getView(0, null, result);
        // Row 0 of the result list is labelled with R.string.lbl2.
        assertEquals(preview.getString(R.string.lbl2), ((TextView) row.findViewById(R.id.lblmergeContact)).getText().toString());

        // Drag the second duplicate by its handle onto the first row: it now comes first.
        ListView duplicates = (ListView) preview.findViewById(R.id.selectedContactsList);
        // The drag is on the laid-out child views: x is the horizontal middle of row 1's handle,
        // the start height is row 1's top plus half the handle's height, and the drop point is 2
        // pixels below row 0's top.
        View handle = duplicates.getChildAt(1).findViewById(R.id.icon);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float from = duplicates.getChildAt(1).getTop() + handle.getHeight() / 2f;
        float to = duplicates.getChildAt(0).getTop() + 2;
        // All three events share one down time and are 50 ms apart, forming a single gesture;
        // idle(0) then runs what the drop posted.
        long down = SystemClock.uptimeMillis();
        duplicates.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        duplicates.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, to, 0));
        duplicates.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, to, 0));
        StartApp.idle(0);
        // The preview's name now follows the duplicate that moved first.
        assertEquals("george hill", previewName(result));

        merge(preview);
        Contact merged = merged("george hill");
        assertMergedFrom(merged, 2);
        // The phone order follows the new member order: 0401 from george hill before 0400 from
        // George Hill.
        assertEquals("[+1 555 0401, +1 555 0400]", merged.getPhoneNumbers().toString());
        Intent back = shadowOf(preview).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Default 0 in getIntExtra makes this prove that tabIndex 1 was really sent back to
        // MainActivity.
        assertEquals(1, back.getIntExtra("tabIndex", 0));
    }

    /**
     * Reads the name shown on row 0 of the preview's result list.
     */
    private static String previewName(ListView result) {
        return ((TextView) result.getAdapter().getView(0, null, result).findViewById(R.id.mergeContactName)).getText().toString();
    }
}
