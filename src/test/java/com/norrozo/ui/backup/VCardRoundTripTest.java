/*
 * Checks that a single contact survives a round trip: exported to a vCard by the Export screen,
 * then read back by the import screen. The phone book is built from text lines through StartApp,
 * so the one contact holds most field kinds. Both the original and the imported contact are
 * reduced to the same summary string and compared.
 */
package com.norrozo.ui.backup;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.meex.duplicatecontacts.deletemultiplecontacts.R;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.Field;
import com.norrozo.data.Group;
import com.norrozo.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.StartApp;

/** A contact written by the export reads back equal through the import. */
@RunWith(RobolectricTestRunner.class)
public class VCardRoundTripTest {

    @Test
    public void exportedContactReadsBackEqualThroughImport() throws Exception {
        // The trailing empty string makes the joined text end with a newline.
        String phoneBook = StartApp.phoneBook(String.join("\n",
                "name: Nora Olsen", "given: Nora", "family: Olsen", "nickname: Nor",
                "organization: Olsen Ltd", "title: Chief", "account: com.google nora@example.com",
                "phone: 2 +1 555 1100", "phone: 1 +1 555 1101", "phone: 3 +1 555 1102",
                "email: 1 nora@home.example.com", "email: 2 nora@work.example.com",
                "website: 5 www.olsen.example.com", "im: 1 nora.olsen", "im: 3 Nora Olsen",
                "address: 1 2 Hill Street, Springfield", ""));
        MainActivity main = ExportTabTest.startOnExportTab(phoneBook);
        ApplicationData appData = ApplicationData.getSharedInstance();
        // The phone book holds one contact, so index 0 is the one that gets exported.
        Contact original = appData.getContacts().get(0);

        ExportContactsActivity export = ExportTabTest.open(ExportContactsActivity.class, main, R.id.exportContainer);
        // Select all ticks the only contact, so the export holds exactly it.
        export.onOptionsItemSelected(ExportTabTest.menuItem(export, R.id.action_checkbox));
        export.findViewById(R.id.btnExport).performClick();
        StartApp.idle(20000);

        Intent intent = new Intent(main, ImportContactsActivity.class)
                .putExtra("vCardPath", appData.getVcfFiles().get(0).getFilePath());
        // Building the import screen is enough to parse the file into getImportedContacts; nothing
        // is saved into the phone book.
        Robolectric.buildActivity(ImportContactsActivity.class, intent).setup();
        StartApp.idle(20000);
        assertEquals(1, appData.getImportedContacts().size());
        assertEquals(summary(original), summary(appData.getImportedContacts().get(0)));
    }

    /** Names, nickname, organization, every group with its fields, and the accounts. */
    private static String summary(Contact contact) {
        List<String> lines = new ArrayList<String>();
        for (Group group : contact.getGroupList()) {
            StringBuilder line = new StringBuilder(group.getGroupName() + " (" + group.getGroupType() + "):");
            for (Field field : group.getFields()) line.append(" [").append(field.getFieldLabel()).append("] ").append(field.getFieldValue());
            lines.add(line.toString());
        }
        Collections.sort(lines);
        for (ContactAccount account : contact.getContactAccounts()) lines.add("account " + account.getAccountType() + " " + account.getAccountName());
        return contact.getName() + " / " + contact.getFirstName() + " / " + contact.getLastName() + " / " + contact.getNickName()
                + " / " + contact.getOrganization() + " / " + contact.getTitle() + "\n" + String.join("\n", lines);
    }
}
