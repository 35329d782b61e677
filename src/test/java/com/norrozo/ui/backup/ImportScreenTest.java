/*
 * Tests the vCard import screen under Robolectric: showing a file's contacts, opening one in the
 * details screen, searching, selecting and saving the selection into the shadow contacts provider.
 * Each test launches the app on the sample phone book, writes a temporary vCard with the vcf
 * helper, and starts the import screen either from a file Uri or from a "vCardPath" extra. Saving
 * goes through the save menu, an account dialog and an in-layout confirmation overlay. The result
 * is then read back from the provider as sorted "name|type|account" strings. Row and menu helpers
 * are shared from ExportTabTest.
 */
package com.norrozo.ui.backup;

import static com.norrozo.ui.backup.ExportTabTest.clickRow;
import static com.norrozo.ui.backup.ExportTabTest.menuItem;
import static com.norrozo.ui.backup.ExportTabTest.position;
import static com.norrozo.ui.backup.ExportTabTest.rowNames;
import static com.norrozo.ui.backup.ExportTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.meex.duplicatecontacts.deletemultiplecontacts.R;
import com.norrozo.custom.AndroidCustomField;
import com.norrozo.custom.AndroidCustomFieldScribe;
import com.norrozo.ui.contacts.ContactDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardWriter;
import ezvcard.property.StructuredName;
import stubs.StartApp;

/** The import screen: preview a vCard, view one contact, search, select and save into the phone book. */
@RunWith(RobolectricTestRunner.class)
public class ImportScreenTest {

    /**
     * Opens a file whose middle contact carries an incomplete account field, then checks the
     * sorted preview and the details screen for one row.
     */
    @Test
    public void previewListsTheFileContactsAndOpensOne() throws Exception {
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        StartApp.launch();
        // Bo's account field holds its type only; it is skipped, and the reading goes on.
        File file = vcf("Tove Olsson", "Bo Nilsson=com.google", "Olga Petersen");

        // Opened with the file as the intent's data, as from a file manager.
        ImportContactsActivity screen = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // Rows are in name order whatever the order in the file, and the contact with the
        // incomplete account still appears.
        assertEquals(Arrays.asList("Bo Nilsson", "Olga Petersen", "Tove Olsson"), rowNames(list));

        clickRow(list, "Olga Petersen");
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen is told the contact comes from the import list through the "Flag"
        // extra.
        assertEquals("ImportList", details.getStringExtra("Flag"));
        ContactDetailsActivity contact = Robolectric.buildActivity(ContactDetailsActivity.class, details).setup().get();
        // The details screen must accept this intent and stay open.
        assertFalse(contact.isFinishing());
        assertEquals("Olga Petersen", contact.getSupportActionBar().getTitle());
    }

    /**
     * Searches, selects all shown rows, saves under the Google account and checks which account
     * each saved contact got.
     */
    @Test
    public void searchedAndSelectedContactsAreSavedUnderTheChosenAccount() throws Exception {
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        StartApp.launch();
        // The third contact carries both an account type and an account name, split on "/" by the
        // vcf helper.
        File file = vcf("Olga Petersen", "Bo Nilsson", "Ola Berg=vnd.sec.contact.phone/PHONE");
        ImportContactsActivity screen = start(new Intent().putExtra("vCardPath", file.getAbsolutePath()));
        ListView list = (ListView) screen.findViewById(R.id.listView);

        ((EditText) screen.findViewById(R.id.searchText)).setText("ol");
        StartApp.idle(20000);
        assertEquals(Arrays.asList("Ola Berg", "Olga Petersen"), rowNames(list));
        // Select all ticks only the rows the search shows, so the contact not matching the search
        // is not saved.
        screen.onOptionsItemSelected(menuItem(screen, R.id.action_checkbox));
        int before = phoneBook().size();
        saveUnderGoogleAccount(screen, false);

        // The contact without an account in the file takes the chosen one; the other keeps its own.
        List<String> phoneBook = phoneBook();
        // Exactly the two selected contacts were added; the count taken before saving makes the
        // check independent of the sample's size.
        assertEquals(before + 2, phoneBook.size());
        assertTrue(phoneBook.contains("Olga Petersen|com.google|user@example.com"));
        assertTrue(phoneBook.contains("Ola Berg|vnd.sec.contact.phone|PHONE"));
    }

    @Test
    public void deletingEveryPhoneBookContactFirstLeavesOnlyTheSavedSelection() throws Exception {
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        StartApp.launch();
        File file = vcf("Olga Petersen", "Bo Nilsson");
        ImportContactsActivity screen = start(new Intent().putExtra("vCardPath", file.getAbsolutePath()));
        ListView list = (ListView) screen.findViewById(R.id.listView);

        // The row's checkbox selects the contact.
        list.getAdapter().getView(position(list, "Bo Nilsson"), null, list).findViewById(R.id.checkbox).performClick();
        saveUnderGoogleAccount(screen, true);

        assertEquals(Collections.singletonList("Bo Nilsson|com.google|user@example.com"), phoneBook());
    }

    /** Save, pick the Google account, optionally tick "delete the phone book first", and confirm. */
    private static void saveUnderGoogleAccount(ImportContactsActivity screen, boolean deleteFirst) throws Exception {
        screen.onOptionsItemSelected(menuItem(screen, R.id.action_save));
        ListView accounts = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("user@example.com", text(accounts.getAdapter().getView(1, null, accounts), R.id.accountTypeTxt));
        clickRow(accounts, 1);
        View overlay = screen.findViewById(R.id.bgrAlerts);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        if (deleteFirst) overlay.findViewById(R.id.checkbox).performClick();
        overlay.findViewWithTag("0").performClick();
        StartApp.idle(20000);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    private static ImportContactsActivity start(Intent intent) throws Exception {
        intent.setClass(RuntimeEnvironment.getApplication(), ImportContactsActivity.class);
        ImportContactsActivity screen = Robolectric.buildActivity(ImportContactsActivity.class, intent).setup().get();
        StartApp.idle(20000);
        return screen;
    }

    /** "name|account type|account name" of every raw contact in the phone book, sorted. */
    private static List<String> phoneBook() {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DATA1, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME},
                ContactsContract.Data.MIMETYPE + "=?", new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
        while (cursor.moveToNext()) rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2));
        cursor.close();
        Collections.sort(rows);
        return rows;
    }

    /** A vCard file with one contact per name (with a phone); "name=type/account" adds the account. */
    private static File vcf(String... contacts) throws Exception {
        // Each call creates a new temporary file in the cache folder, so tests do not share files.
        File file = File.createTempFile("import", ".vcf", RuntimeEnvironment.getApplication().getCacheDir());
        VCardWriter writer = new VCardWriter(file, VCardVersion.V3_0);
        // The scribe lets the writer serialize the custom account property added below.
        writer.registerScribe(new AndroidCustomFieldScribe());
        // Phone numbers count up from 2000, so each contact gets a different number.
        int phone = 2000;
        for (String contact : contacts) {
            String[] parts = contact.split("=");
            VCard card = new VCard();
            card.setFormattedName(parts[0]);
            StructuredName name = new StructuredName();
            // Each name must contain a space; a one-word name makes the family-name split throw.
            name.setGiven(parts[0].split(" ")[0]);
            name.setFamily(parts[0].split(" ")[1]);
            card.setStructuredName(name);
            card.addTelephoneNumber("+1 555 " + phone++);
            // The text after "=" is split on "/": for "vnd.sec.contact.phone/PHONE" the account
            // field gets "vnd.sec.contact.phone" and "PHONE".
            if (parts.length > 1) card.addProperty(AndroidCustomField.dir("Contact_Account", parts[1].split("/")));
            writer.write(card);
        }
        // Closing the writer finishes the file before the import screen reads it.
        writer.close();
        return file;
    }
}
