package com.norrozo.ui.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.meex.duplicatecontacts.deletemultiplecontacts.R;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.ui.MainActivity;
import com.norrozo.ui.backup.ExportContactsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class ManageTabTest {

    /** Starts the app on the given phone book and answers the first prompt (Find or Later). */
    private static MainActivity start(String file, int button) throws Exception {
        StartApp.prepareDevice(file);
        MainActivity activity = (MainActivity) StartApp.launch().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        StartApp.idle(20000);
        return activity;
    }

    /** Ticks the given rows of the account dialog and presses OK; waits for the scan. */
    private static void chooseAccounts(int... rows) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListView list = (ListView) shadowOf(dialog).getView();
        for (int row : rows) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle(20000);
    }

    /** The counts shown on the option rows: all fields, phones, e-mails, similar names, inside. */
    private static String counts(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.manageOptionsList);
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            out.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.manage_contact_count)).getText()).append(' ');
        }
        return out.toString().trim();
    }

    /** Taps an option row and describes the groups it hands on: "first, second; ..." by key order. */
    private static String groups(MainActivity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.manageOptionsList);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(activity).getNextStartedActivity();
        ApplicationData appData = ApplicationData.getSharedInstance();
        StringBuilder out = new StringBuilder();
        for (String entry : appData.getSortedNameKeyList()) {
            for (Contact contact : appData.getHashMap().get(entry.split("&&")[1])) {
                out.append(contact.getName()).append(", ");
            }
            out.append("; ");
        }
        return out.toString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void accountFilterChangesWhichContactsAreScanned() throws Exception {
        MainActivity activity = start("stubs/contacts-sample.txt", AlertDialog.BUTTON_POSITIVE);
        ApplicationData appData = ApplicationData.getSharedInstance();
        // Only the account user@example.com (row 2): Dora, Fiona, george hill and Hanna are phone-only.
        chooseAccounts(2);
        assertEquals("1 1 1 1 0", counts(activity));
        assertEquals("2", appData.getManageScreenAccountFilter());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The filter button opens the dialog again; adding the phone account ticks All too.
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        chooseAccounts(1);
        assertEquals("1 2 2 2 1", counts(activity));
        assertEquals("0~1~2", appData.getManageScreenAccountFilter());
    }

    @Test
    public void savedFilterOfAccountTenScansThatAccountOnTheNextStart() throws Exception {
        // Nine accounts get the ids 2 to 10; a pair of duplicates in the first and in the last.
        StringBuilder contacts = new StringBuilder();
        for (char c = 'a'; c <= 'i'; c++) {
            contacts.append("name: Pat " + c + "\naccount: com.google " + c + "@example.com\nphone: 2 +1 555 010" + (c - 'a') + "\n\n");
        }
        contacts.append("name: Ann Ames\naccount: com.google a@example.com\n\nname: Ann Ames\naccount: com.google a@example.com\n\n"
                + "name: Ivy Irwin\naccount: com.google i@example.com\n\nname: Ivy Irwin\naccount: com.google i@example.com\n\n");
        MainActivity activity = start(StartApp.phoneBook(contacts.toString()), AlertDialog.BUTTON_POSITIVE);
        ApplicationData appData = ApplicationData.getSharedInstance();
        chooseAccounts(appData.getContactAccounts().indexOf(appData.getContactAccountById(10)));
        assertEquals("10", appData.getManageScreenAccountFilter());
        assertEquals("1 0 0 1 0", counts(activity));

        // A later start scans the saved account only, and keeps it.
        activity.finish();
        ApplicationData.setSharedInstance(null);
        activity = (MainActivity) StartApp.launch().get();
        activity.changeTab(1);
        StartApp.idle(20000);
        assertEquals("10", ApplicationData.getSharedInstance().getManageScreenAccountFilter());
        assertEquals("1 0 0 1 0", counts(activity));
    }

    @Test
    public void scanCountsEachKindOfDuplicate() throws Exception {
        MainActivity activity = start("stubs/contacts-sample.txt", AlertDialog.BUTTON_POSITIVE);
        chooseAccounts(0);
        assertEquals("1 2 2 2 1", counts(activity));
        assertEquals("Anna Berg, Anna Berg, ; ", groups(activity, 1));
        assertEquals("Anna Berg, Anna Berg, ; Carl Dahl, Dora Evans, ; ", groups(activity, 2));
        assertEquals("Anna Berg, Anna Berg, ; Erik Falk, Fiona Grant, ; ", groups(activity, 3));
        assertEquals("Anna Berg, Anna Berg, ; George Hill, george hill, ; ", groups(activity, 4));
        assertEquals("Hanna Ivers, ; ", groups(activity, 5));
    }

    @Test
    public void backUpFirstPromptOpensExportWithEverythingSelected() throws Exception {
        MainActivity activity = start("stubs/contacts-sample.txt", AlertDialog.BUTTON_POSITIVE);
        chooseAccounts(0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_body_backup_your_contacts), message(prompt));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExportContactsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isExportContactsAllSelected", false));
        assertFalse(ApplicationData.getSharedInstance().isShouldBackUpMsgShow());
    }

    @Test
    public void saveMergedContactsFirstPromptOpensTheMergedTab() throws Exception {
        // "Later" on the first prompt: no back-up prompt, so five unsaved merged contacts bring this one.
        MainActivity activity = start("stubs/contacts-sample.txt", AlertDialog.BUTTON_NEGATIVE);
        ApplicationData appData = ApplicationData.getSharedInstance();
        appData.getMergedContacts().addAll(appData.getContacts().subList(0, 5));
        activity.changeTab(1);
        chooseAccounts(0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_body_save_merged_contacts_first), message(prompt));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle(20000);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertFalse(appData.isShouldSaveMergedContactsMsgShow());
    }

    @Test
    public void scanRulesPairOnlyRealDuplicates() throws Exception {
        // Same name and phone but another e-mail: not all fields match. Two pairs that match in
        // all fields but each other's nickname stay two groups. Duplicate phones pair equal text
        // only; a number repeated inside one contact is found on its digits.
        MainActivity activity = start(StartApp.phoneBook("name: Pat Quinn\nphone: 2 +1 555 0110\nemail: 1 pat@example.com\n\n"
                    + "name: Pat Quinn\nphone: 2 +1 555 0110\nemail: 1 pat.q@example.com\n\n"
                    + "name: Sam Tate\nphone: 2 555-9110\n\n"
                    + "name: Tina Ulm\nphone: 2 +1 555 9110\nphone: 1 (555) 91-10\n\n"
                    + "name: Ron Vik\nnickname: Ronny\n\nname: Ron Vik\nnickname: Bob\n\n"
                    + "name: Ron Vik\nnickname: Ronny\n\nname: Ron Vik\nnickname: Bob\n\n"), AlertDialog.BUTTON_POSITIVE);
        chooseAccounts(0);
        assertEquals("2 1 0 2 1", counts(activity));
        assertEquals("Ron Vik, Ron Vik, ; Ron Vik, Ron Vik, ; ", groups(activity, 1));
        assertEquals("Pat Quinn, Pat Quinn, ; ", groups(activity, 2));
        assertEquals("Tina Ulm, ; ", groups(activity, 5));
    }
}
