/*
 * Checks that ApplicationData copies the seeded phone book into its database and reads it back
 * unchanged, merges contacts, and moves an older database to the current schema. Each test seeds
 * 15 contacts through ContactsProviderStandIn, then makes a fresh ApplicationData with newAppData
 * so the previous instance's state is not reused. The screen callback records every progress
 * report, and assertDoneOnceAtEnd checks and then clears that record between phases. Contacts are
 * compared as sorted text, so the order they load in does not matter.
 */
package com.norrozo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;

import com.norrozo.custom.ActivityInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import stubs.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDataTest {

	private Context context;
	/**
	 * Each entry is one progress report as {max, current}.
	 */
	private final ArrayList<int[]> progress = new ArrayList<int[]>();
	private final ActivityInterface screen = new ActivityInterface() {
		@Override
		public void setProgressBar(int max, int current) {
			progress.add(new int[]{max, current});
		}

		@Override
		public void updateList() {
		}
	};

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		// seed returns the number of contacts it wrote, so 15 confirms the sample file was read
		// completely.
		assertEquals(15, ContactsProviderStandIn.seed(context.getContentResolver(), new File("stubs/contacts-sample.txt")));
	}

	private ApplicationData newAppData() {
		ApplicationData appData = new ApplicationData(context);
		// Registering it as the shared instance replaces whatever instance the previous newAppData
		// call set.
		ApplicationData.setSharedInstance(appData);
		return appData;
	}

	/** Only the last report says done (progress == max). */
	private void assertDoneOnceAtEnd() {
		for (int i = 0; i < progress.size(); i++) {
			// For each report, max == current must hold exactly when it is the last one: reports
			// {15,3},{15,15} pass, while {15,15},{15,15} fail at index 0. An empty record passes.
			assertEquals(i == progress.size() - 1, progress.get(i)[0] == progress.get(i)[1]);
		}
		progress.clear();
	}

	@Test
	public void phoneBookIsStoredAndLoadedBackUnchanged() {
		ApplicationData appData = newAppData();
		// A brand-new database needs no schema update.
		assertFalse(appData.checkForDBUpdate());
		appData.readContactList(screen);
		// Reading before anything has been inserted gives no contacts.
		assertEquals(0, appData.getContacts().size());
		// Drops the reports from the empty read so the next phase is checked alone.
		progress.clear();
		appData.readPhoneBookContacts(screen);
		assertDoneOnceAtEnd();
		appData.insertContactsIntoDB(screen);
		assertDoneOnceAtEnd();
		appData.setContactAccounts();
		// Taken from the instance that wrote the rows, to be compared with a second instance that
		// only reads them.
		String stored = describe(appData.getContacts());

		ApplicationData loaded = newAppData();
		loaded.readContactList(screen);
		assertDoneOnceAtEnd();
		assertEquals(stored, describe(loaded.getContacts()));
		// The accounts come back in id order, with ids 0, 1 and 2.
		assertEquals("0   | 1 PHONE vnd.sec.contact.phone | 2 user@example.com com.google", describeAccounts(loaded));

		Contact karl = find(loaded, "Karl Lund");
		assertEquals("Kalle Lund Works Engineer", karl.getNickName() + " " + karl.getOrganization() + " " + karl.getTitle());
		assertEquals("[Account Account [com.google/0 user@example.com], Phone vnd.android.cursor.item/phone_v2 [Work/3 +1 555 0800], "
				+ "Email vnd.android.cursor.item/email_v2 [Work/2 karl@lundworks.example.com], Website vnd.android.cursor.item/website [/5 www.lundworks.example.com], "
				+ "IM vnd.android.cursor.item/im [Home/1 karl.lund], Address vnd.android.cursor.item/postal-address_v2 [Work/2 1 Harbour Road, Springfield]]",
				describeGroups(karl));
		// Identity, not equality: the contact's account is the same object the instance returns
		// for id 2.
		assertTrue(karl.getContactAccounts().get(0) == loaded.getContactAccountById(2));
		// A contact with an empty name is still found, and its first field value is its phone
		// number.
		assertEquals("+1 555 0600", find(loaded, "").getFirstFieldValue());
	}

	@Test
	public void mergedContactKeepsTheFirstValuesAndDropsRepeatedNumbers() {
		ApplicationData appData = newAppData();
		appData.readPhoneBookContacts(screen);
		appData.insertContactsIntoDB(screen);
		ArrayList<Contact> group = new ArrayList<Contact>();
		group.add(find(appData, "Hanna Ivers"));
		group.add(find(appData, "Julia King"));
		// The first contact in the group supplies the name and the account; phone numbers from
		// both contacts are combined.
		Contact merged = appData.getMergedContact(group);
		assertEquals("Hanna Ivers", merged.getName());
		assertEquals("[Account Account [vnd.sec.contact.phone/0 PHONE], Phone vnd.android.cursor.item/phone_v2 [Mobile/2 +1 555 0500, Mobile/2 +1 555 0700], "
				+ "Email vnd.android.cursor.item/email_v2 [Home/1 hanna@example.com]]", describeGroups(merged));
		// An empty row id shows the merged contact has no phone-book row yet.
		assertEquals("", merged.getContactRowId());
	}

	/** The tables an older version left, holding one contact, Olga Old. */
	public static void writeOldTables(SQLiteDatabase old) {
		// Dropping first lets this run over a database already in the newer schema.
		old.execSQL("DROP TABLE IF EXISTS contact");
		old.execSQL("DROP TABLE IF EXISTS contactGroup");
		old.execSQL("DROP TABLE IF EXISTS groupField");
		old.execSQL("CREATE TABLE contact (id INTEGER PRIMARY KEY, firstName TEXT, imagePath TEXT, lastName TEXT, nickName TEXT, organization TEXT, title TEXT, name TEXT)");
		old.execSQL("CREATE TABLE contactGroup (id INTEGER PRIMARY KEY, contactId INTEGER, groupType TEXT, groupName TEXT)");
		// key is quoted because it is an SQL keyword.
		old.execSQL("CREATE TABLE groupField (id INTEGER PRIMARY KEY, groupId INTEGER, \"key\" TEXT, value TEXT, type INTEGER)");
		// The rows chain by id: groupField.groupId 3 points to contactGroup id 3, and its
		// contactId 7 points to contact id 7.
		old.execSQL("INSERT INTO contact VALUES (7, 'Olga', '', 'Old', '', '', '', 'Olga Old')");
		old.execSQL("INSERT INTO contactGroup VALUES (3, 7, 'vnd.android.cursor.item/phone_v2', 'Phone')");
		old.execSQL("INSERT INTO groupField VALUES (5, 3, 'Mobile', '+1 555 9999', 2)");
	}

	@Test
	public void oldDatabaseIsMovedToTheLatestSchema() {
		SQLiteDatabase old = context.openOrCreateDatabase("ContactMerger.db", Context.MODE_PRIVATE, null);
		writeOldTables(old);
		// Closed before ApplicationData opens the same file.
		old.close();

		ApplicationData appData = newAppData();
		assertTrue(appData.checkForDBUpdate());
		appData.readContactList(screen);
		assertDoneOnceAtEnd();
		// Once the stored contacts have been read through the update, no further update is
		// reported.
		assertFalse(appData.checkForDBUpdate());
		ApplicationData loaded = newAppData();
		loaded.readContactList(screen);
		assertEquals(1, loaded.getContacts().size());
		assertEquals("[Phone vnd.android.cursor.item/phone_v2 [Mobile/2 +1 555 9999]]", describeGroups(find(loaded, "Olga Old")));
		// After a move from the old schema, the contacts are expected to be read from the phone
		// book again.
		assertTrue(loaded.shouldReloadContacts());
	}

	private static Contact find(ApplicationData appData, String name) {
		for (Contact contact : appData.getContacts()) {
			if (contact.getName().equals(name)) {
				return contact;
			}
		}
		// Throwing AssertionError fails the test with the missing name instead of a
		// NullPointerException later.
		throw new AssertionError("No contact " + name);
	}

	private static String describe(ArrayList<Contact> contacts) {
		ArrayList<String> lines = new ArrayList<String>();
		for (Contact contact : contacts) {
			// Every field is joined with |, so any difference in any of them changes the line.
			StringBuilder line = new StringBuilder(contact.getName() + "|" + contact.getFirstName() + "|" + contact.getLastName() + "|"
					+ contact.getContactRowId() + "|" + contact.getLookupKey() + "|" + contact.getFirstFieldValue() + "|" + describeGroups(contact));
			for (ContactAccount account : contact.getContactAccounts()) {
				line.append("|").append(account.getId()).append(account.getAccountName()).append(account.getAccountType());
			}
			lines.add(line.toString());
		}
		// Sorting makes the text independent of the order contacts were loaded in.
		Collections.sort(lines);
		return String.join("\n", lines);
	}

	private static String describeGroups(Contact contact) {
		ArrayList<String> groups = new ArrayList<String>();
		for (Group group : contact.getGroupList()) {
			ArrayList<String> fields = new ArrayList<String>();
			for (Field field : group.getFields()) {
				fields.add(field.getFieldLabel() + "/" + field.getFieldType() + " " + field.getFieldValue());
			}
			groups.add(group.getGroupName() + " " + group.getGroupType() + " " + fields);
		}
		return groups.toString();
	}

	private static String describeAccounts(ApplicationData appData) {
		ArrayList<String> accounts = new ArrayList<String>();
		for (ContactAccount account : appData.getContactAccounts()) {
			accounts.add(account.getId() + " " + account.getAccountName() + " " + account.getAccountType());
		}
		return String.join(" | ", accounts);
	}
}
