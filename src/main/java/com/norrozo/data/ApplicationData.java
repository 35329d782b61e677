/*
 * Keeps one shared instance per process, made on the first getSharedInstance call, that holds
 * settings, the contact lists and the storage code. Contacts come from the phone book through
 * readPhoneBookContacts into getTmpContacts, and insertContactsIntoDB then stores them in the
 * app's SQLite database and moves them to getContacts. On later runs readContactList loads them
 * from that database instead, updating an older schema first. getMergedContact builds a merge in
 * memory; insertContact, updateContact and deleteContact change the database and the lists
 * together, and deleteContact also the phone book. Long jobs report to an ActivityInterface;
 * reportProgress holds back progress that reaches max, so the single reportDone at the end signals
 * completion.
 */
package com.norrozo.data;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meex.duplicatecontacts.deletemultiplecontacts.NorroZo;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;
import com.norrozo.custom.ActivityInterface;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.database.ContactIDSQLiteReader;
import com.norrozo.database.ContactSQLiteReader;
import com.norrozo.database.GroupSQLiteReader;
import com.norrozo.database.VCFFileSQLiteReader;
import com.norrozo.network.ConnectionDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's shared state: preferences, the live contact lists every screen works on, the phone book
 * (read and written through ContactsContract), the app's own SQLite database and small UI helpers.
 * One instance, made on first use from NorroZo.getAppContext(); it loads nothing while being built.
 */
public class ApplicationData {

	private static final String DB_NAME = "ContactMerger.db";
	/** The latest contact table has 15 columns; tables of older versions have fewer. */
	private static final int LATEST_CONTACT_COLUMNS = 15;
	/**
	 * Opaque ARGB colours handed out in turn by setContactImgCircleColor.
	 */
	private static final int[] CIRCLE_COLORS = {0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D, 0xFFBA68C8};

	/**
	 * Set by getSharedInstance on first use or replaced by setSharedInstance; both are
	 * synchronized on the class.
	 */
	private static ApplicationData sharedInstance;

	public String latestAppContent;
	public String appVersionContent;
	/**
	 * Change flags read and written by other classes; volatile so a value written on one thread is
	 * seen on another without locking.
	 */
	public volatile boolean isAnyContactModified;
	public volatile boolean isAnyContactDeleted;
	public volatile boolean isAnyContactMerged;

	/**
	 * The application context when there is one, so this long-lived instance holds no activity.
	 */
	private final Context context;
	private final SharedPreferences preferences;
	/**
	 * Opened lazily by getDatabase and kept open for the whole run.
	 */
	private SQLiteDatabase database;
	private ConnectionDetector connectionDetector;
	/**
	 * Fetched on first need by setContactAccountDetails and reused for every later account.
	 */
	private AuthenticatorDescription[] authenticators;
	/**
	 * Cached copy of the preference; setProVersion keeps field and preference alike.
	 */
	private volatile boolean isProVersion;
	/**
	 * Makes readStoredFiles read the contact-id and VCF-file tables once per instance.
	 */
	private boolean storedFilesRead;
	/**
	 * Next index into CIRCLE_COLORS; grows by one per colour given out.
	 */
	private int nextCircleColor;

	/**
	 * These flags live only in memory and start from these values in each process.
	 */
	private boolean shouldReadContactUsage = true;
	private boolean shouldBackUpMsgShow = false;
	private boolean shouldSaveMergedContactsMsgShow = true;
	private int deletedContactPosition;
	private volatile AppConstant.HTTPResponseCode responseCode;
	private volatile LatestApplication latestApplication;

	/**
	 * The final lists keep their identity for the whole run, so a reference returned by a getter
	 * stays valid; only their content changes.
	 */
	private final ArrayList<Contact> contacts = new ArrayList<Contact>();
	private final ArrayList<Contact> tmpContacts = new ArrayList<Contact>();
	private final ArrayList<Contact> mergedContacts = new ArrayList<Contact>();
	private final ArrayList<Contact> sharedArrayList = new ArrayList<Contact>();
	/**
	 * These three lists are replaced wholesale by their setters, so a reference taken earlier no
	 * longer sees later set calls.
	 */
	private ArrayList<Contact> importedContacts = new ArrayList<Contact>();
	private ArrayList<Contact> unUsedContacts = new ArrayList<Contact>();
	private ArrayList<Contact> missingFieldContacts = new ArrayList<Contact>();
	/**
	 * Null until setHashMap is called.
	 */
	private HashMap<String, ArrayList<Contact>> hashMap;
	private final ArrayList<String> sortedNameKeyList = new ArrayList<String>();
	private final ArrayList<TabLayout.Tab> tabList = new ArrayList<TabLayout.Tab>();
	private final ArrayList<ContactId> contactIdList = new ArrayList<ContactId>();
	private final ArrayList<ContactAccount> contactAccounts = new ArrayList<ContactAccount>();
	private final ArrayList<VCFFile> vcfFiles = new ArrayList<VCFFile>();

	/**
	 * Resolves the application context, opens the default preferences and reads the pro flag; the
	 * database is not opened here.
	 */
	ApplicationData(Context context) {
		Context appContext = context.getApplicationContext();
		this.context = appContext != null ? appContext : context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.isProVersion = preferences.getBoolean(AppConstant.KEY_PRO_VERSION, AppConstant.DEFAULT_PRO_VERSION);
		// A language picked in the app is applied again, for example after restartApplication.
		if (preferences.contains(AppConstant.KEY_APP_LANG)) {
			changeAppLanguage(getAppLanguage());
		}
	}

	/**
	 * Synchronized, so two threads asking at once still get a single instance.
	 */
	public static synchronized ApplicationData getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new ApplicationData(NorroZo.getAppContext());
		}
		return sharedInstance;
	}

	public static synchronized void setSharedInstance(ApplicationData instance) {
		sharedInstance = instance;
	}

	public Context getContext() {
		return context;
	}

	// ------------------------------------------------------------------ preferences

	public boolean isProVersion() {
		return isProVersion;
	}

	public void setProVersion(boolean isProVersion) {
		// The field is set before the asynchronous apply, so isProVersion returns the new value at
		// once even while the preference write is pending.
		this.isProVersion = isProVersion;
		preferences.edit().putBoolean(AppConstant.KEY_PRO_VERSION, isProVersion).apply();
	}

	public boolean shouldShowProPurchaseDialog() {
		return preferences.getBoolean(AppConstant.KEY_SHOULD_SHOW_PRO_VERSION_PURCHASE_DIALOG, AppConstant.DEFAULT_SHOW_PRO_VERSION_PURCHASE_DIALOG);
	}

	public void setShouldShowProPurchaseDialog(boolean show) {
		preferences.edit().putBoolean(AppConstant.KEY_SHOULD_SHOW_PRO_VERSION_PURCHASE_DIALOG, show).apply();
	}

	public int getNoOfTimesAppOpened() {
		return preferences.getInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED, AppConstant.DEFAULT_NO_OF_TIMES_APP_OPENED);
	}

	public void setNoOfTimesAppOpened(int count) {
		preferences.edit().putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED, count).apply();
	}

	public int getNoOfTimesAppOpenedLatestApp() {
		return preferences.getInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP, AppConstant.DEFAULT_NO_OF_TIMES_APP_OPENED_LATEST_APP);
	}

	public void setNoOfTimesAppOpenedLatestApp(int count) {
		preferences.edit().putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP, count).apply();
	}

	public String getLatestAppContent() {
		return preferences.getString(AppConstant.KEY_LATEST_APP_CONTENT, AppConstant.DEFAULT_LATEST_APP_CONTENT);
	}

	public void setLatestAppContent(String content) {
		preferences.edit().putString(AppConstant.KEY_LATEST_APP_CONTENT, content).apply();
	}

	public String getAppVersionContent() {
		return preferences.getString(AppConstant.KEY_APP_VERSION_CONTENT, AppConstant.NULL_STRING);
	}

	public void setAppVersionContent(String content) {
		preferences.edit().putString(AppConstant.KEY_APP_VERSION_CONTENT, content).apply();
	}

	public boolean isExportTabNew() {
		return preferences.getBoolean(AppConstant.KEY_IS_EXPORT_TAB_NEW, AppConstant.DEFAULT_IS_EXPORT_TAB_NEW);
	}

	public void setIsExportTabNew(boolean isNew) {
		preferences.edit().putBoolean(AppConstant.KEY_IS_EXPORT_TAB_NEW, isNew).apply();
	}

	public boolean isDeleteTabNew() {
		return preferences.getBoolean(AppConstant.KEY_IS_DELETE_TAB_NEW, AppConstant.DEFAULT_IS_DELETE_TAB_NEW);
	}

	public void setIsDeleteTabNew(boolean isNew) {
		preferences.edit().putBoolean(AppConstant.KEY_IS_DELETE_TAB_NEW, isNew).apply();
	}

	/**
	 * Account ids joined with "~", for example "0~3".
	 */
	public String getManageScreenAccountFilter() {
		return preferences.getString(AppConstant.KEY_MANAGE_SCREEN_ACCOUNT_FILTER, AppConstant.DEFAULT_ACCOUNT_FILTER);
	}

	public void setManageScreenAccountFilter(String filter) {
		preferences.edit().putString(AppConstant.KEY_MANAGE_SCREEN_ACCOUNT_FILTER, filter).apply();
	}

	public String getRemoveScreenAccountFilter() {
		return preferences.getString(AppConstant.KEY_REMOVE_SCREEN_ACCOUNT_FILTER, AppConstant.DEFAULT_ACCOUNT_FILTER);
	}

	public void setRemoveScreenAccountFilter(String filter) {
		preferences.edit().putString(AppConstant.KEY_REMOVE_SCREEN_ACCOUNT_FILTER, filter).apply();
	}

	public String getAppLanguage() {
		// Without a stored choice this is the default locale's language, which changeAppLanguage
		// may itself have set.
		return preferences.getString(AppConstant.KEY_APP_LANG, Locale.getDefault().getLanguage());
	}

	public void setAppLanguage(String language) {
		preferences.edit().putString(AppConstant.KEY_APP_LANG, language).apply();
	}

	/**
	 * True until the accounts have been read from the phone book: on first run, after a database
	 * update or replace. While true the account filters are reset.
	 */
	public boolean shouldReloadContacts() {
		return preferences.getBoolean(AppConstant.KEY_SHOULD_READ_CONTACT_ACCOUNTS, AppConstant.DEFAULT_SHOULD_READ_CONTACT_ACCOUNTS);
	}

	public void setReloadContacts(boolean reload) {
		preferences.edit().putBoolean(AppConstant.KEY_SHOULD_READ_CONTACT_ACCOUNTS, reload).apply();
	}

	// ------------------------------------------------------------------ in-memory state

	public boolean shouldReadContactUsage() {
		return shouldReadContactUsage;
	}

	public void setShouldReadContactUsage(boolean shouldReadContactUsage) {
		this.shouldReadContactUsage = shouldReadContactUsage;
	}

	public boolean isShouldBackUpMsgShow() {
		return shouldBackUpMsgShow;
	}

	public void setShouldBackUpMsgShow(boolean shouldBackUpMsgShow) {
		this.shouldBackUpMsgShow = shouldBackUpMsgShow;
	}

	public boolean isShouldSaveMergedContactsMsgShow() {
		return shouldSaveMergedContactsMsgShow;
	}

	public void setShouldSaveMergedContactsMsgShow(boolean show) {
		this.shouldSaveMergedContactsMsgShow = show;
	}

	public int getDeletedContactPosition() {
		return deletedContactPosition;
	}

	public void setDeletedContactPosition(int position) {
		this.deletedContactPosition = position;
	}

	public AppConstant.HTTPResponseCode getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(AppConstant.HTTPResponseCode responseCode) {
		this.responseCode = responseCode;
	}

	// ------------------------------------------------------------------ lists

	/** Phone-book contacts plus merged contacts not yet saved; the same list for the whole run. */
	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	/** Contacts read from the phone book and waiting for insertContactsIntoDB. */
	public ArrayList<Contact> getTmpContacts() {
		return tmpContacts;
	}

	/** Merged contacts not yet saved to the phone book. */
	public ArrayList<Contact> getMergedContacts() {
		return mergedContacts;
	}

	/** Hands contacts from one screen to the next. */
	public ArrayList<Contact> getSharedArrayList() {
		return sharedArrayList;
	}

	public ArrayList<Contact> getImportedContacts() {
		return importedContacts;
	}

	public void setImportedContacts(ArrayList<Contact> importedContacts) {
		this.importedContacts = importedContacts;
	}

	public ArrayList<Contact> getUnUsedContacts() {
		return unUsedContacts;
	}

	public void setUnUsedContacts(ArrayList<Contact> unUsedContacts) {
		this.unUsedContacts = unUsedContacts;
	}

	public ArrayList<Contact> getMissingFieldContacts() {
		return missingFieldContacts;
	}

	public void setMissingFieldContacts(ArrayList<Contact> missingFieldContacts) {
		this.missingFieldContacts = missingFieldContacts;
	}

	public HashMap<String, ArrayList<Contact>> getHashMap() {
		return hashMap;
	}

	/**
	 * Keeps a copy of the map and rebuilds getSortedNameKeyList: one "<sort text>&&<key>" entry per
	 * key, sorted by the first contact's name.
	 */
	public void setHashMap(Map<String, ArrayList<Contact>> map) {
		// The copy keeps later changes to the caller's map out of getHashMap; the lists inside are
		// shared, not copied.
		hashMap = map == null ? null : new HashMap<String, ArrayList<Contact>>(map);
		sortedNameKeyList.clear();
		if (hashMap != null) {
			for (Map.Entry<String, ArrayList<Contact>> entry : hashMap.entrySet()) {
				// A null or empty list sorts under the empty string, so its key comes first.
				String sortText = AppConstant.NULL_STRING;
				ArrayList<Contact> list = entry.getValue();
				if (list != null && list.size() > 0) {
					Contact first = list.get(0);
					// A contact without a name sorts by its first field value, for example its
					// first phone number.
					sortText = first.getName().length() > 0 ? first.getName() : first.getFirstFieldValue();
				}
				// Every "&" is removed from the sort text so the first "&&" in an entry ends the
				// text and the key follows it: a name "Ann & Bo" with key "k7" becomes "Ann
				// Bo&&k7".
				sortedNameKeyList.add(sortText.replace("&", "") + "&&" + entry.getKey());
			}
			// Case-insensitive, so "bob" and "Bob" sort together; since the whole entry is
			// compared, equal names are ordered by key.
			Collections.sort(sortedNameKeyList, String.CASE_INSENSITIVE_ORDER);
		}
	}

	public ArrayList<String> getSortedNameKeyList() {
		return sortedNameKeyList;
	}

	public ArrayList<TabLayout.Tab> getTabList() {
		return tabList;
	}

	public ArrayList<ContactId> getContactIdList() {
		return contactIdList;
	}

	public ContactId getContactIdFromId(int phoneBookContactId) {
		// Linear search; the first entry with this phone-book id is returned, null when none has
		// it.
		for (int i = 0; i < contactIdList.size(); i++) {
			if (contactIdList.get(i).getContactId() == phoneBookContactId) {
				return contactIdList.get(i);
			}
		}
		return null;
	}

	public ArrayList<VCFFile> getVcfFiles() {
		return vcfFiles;
	}

	// ------------------------------------------------------------------ accounts

	/** Index 0 is always the "All" account (id 0). */
	public ArrayList<ContactAccount> getContactAccounts() {
		return contactAccounts;
	}

	public ContactAccount createContactAccountForAllContacts() {
		ContactAccount account = new ContactAccount();
		account.setId(AppConstant.ALL_CONTACTS_ACCOUNT_ID);
		account.setAccountName(AppConstant.NULL_STRING);
		account.setAccountType(AppConstant.NULL_STRING);
		account.setAccountDisplayName(context.getString(R.string.lbl_all));
		account.setAccountIcon(ContextCompat.getDrawable(context, R.drawable.group_icon));
		return account;
	}

	/**
	 * Puts the All account first, adds accounts found on contacts, and numbers the accounts the
	 * same way on every run: the phone account 1, the others 2, 3, ... by type and name.
	 */
	public void setContactAccounts() {
		// Called before the loop so the All account is present and at index 0 while new accounts
		// are appended after it.
		ContactAccount allAccount = ensureAllContactsAccount();
		for (int i = 0; i < contacts.size(); i++) {
			for (ContactAccount account : contacts.get(i).getContactAccounts()) {
				// Accounts with an empty name or type are skipped; contains relies on
				// ContactAccount's equals.
				if (!isEmpty(account.getAccountName()) && !isEmpty(account.getAccountType()) && !contactAccounts.contains(account)) {
					contactAccounts.add(account);
				}
			}
		}
		// The sort works on a copy without the All account, which is put back first at the end.
		ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>(contactAccounts);
		accounts.remove(allAccount);
		Collections.sort(accounts, new Comparator<ContactAccount>() {
			@Override
			public int compare(ContactAccount account1, ContactAccount account2) {
				// The phone account sorts before all others, the rest by type and then name: types
				// and names (a.x, b), (a.x, a), (z, c) order as phone, (a.x, a), (a.x, b), (z, c),
				// and the three non-phone accounts get PHONE_CONTACTS_ACCOUNT_ID + 1, + 2 and + 3.
				if (isPhoneAccount(account1) != isPhoneAccount(account2)) {
					return isPhoneAccount(account1) ? -1 : 1;
				}
				int result = nonNull(account1.getAccountType()).compareTo(nonNull(account2.getAccountType()));
				return result != 0 ? result : nonNull(account1.getAccountName()).compareTo(nonNull(account2.getAccountName()));
			}
		});
		int nextId = AppConstant.PHONE_CONTACTS_ACCOUNT_ID + 1;
		for (ContactAccount account : accounts) {
			// The phone account takes the fixed id without consuming a number, so numbering of the
			// others still starts at PHONE_CONTACTS_ACCOUNT_ID + 1.
			account.setId(isPhoneAccount(account) ? AppConstant.PHONE_CONTACTS_ACCOUNT_ID : nextId++);
			// Display name and icon are filled again after numbering; an account that already has
			// an icon skips the authenticator lookup.
			setContactAccountDetails(account);
		}
		contactAccounts.clear();
		contactAccounts.add(allAccount);
		contactAccounts.addAll(accounts);
	}

	public ContactAccount getContactAccountById(int id) {
		for (int i = 0; i < contactAccounts.size(); i++) {
			if (contactAccounts.get(i).getId() == id) {
				return contactAccounts.get(i);
			}
		}
		return null;
	}

	public ContactAccount getContactAccountByAccountNameType(String accountName, String accountType) {
		for (int i = 0; i < contactAccounts.size(); i++) {
			ContactAccount account = contactAccounts.get(i);
			// The All account is skipped, so a search with an empty name and type never returns
			// it; null arguments compare as "".
			if (account.getId() != AppConstant.ALL_CONTACTS_ACCOUNT_ID
					&& nonNull(account.getAccountName()).equals(nonNull(accountName))
					&& nonNull(account.getAccountType()).equals(nonNull(accountType))) {
				return account;
			}
		}
		return null;
	}

	/**
	 * Fills the display name and icon from the account's authenticator; the phone and SIM
	 * pseudo-accounts get their fixed names. Falls back to the account name and the group icon.
	 */
	public void setContactAccountDetails(ContactAccount account) {
		if (account == null) {
			return;
		}
		String type = nonNull(account.getAccountType());
		if (type.equals(AppConstant.ACCOUNT_TYPE_PHONE)) {
			account.setAccountDisplayName(AppConstant.ACCOUNT_NAME_PHONE);
		} else if (type.equals(AppConstant.ACCOUNT_TYPE_SIM1)) {
			account.setAccountDisplayName(AppConstant.ACCOUNT_NAME_SIM1);
		} else if (type.equals(AppConstant.ACCOUNT_TYPE_SIM2)) {
			account.setAccountDisplayName(AppConstant.ACCOUNT_NAME_SIM2);
		} else if (type.length() > 0 && account.getAccountIcon() == null) {
			try {
				if (authenticators == null) {
					authenticators = AccountManager.get(context).getAuthenticatorTypes();
				}
				// The loop does not stop at a match, so when two authenticators share a type the
				// last one's label and icon remain.
				for (AuthenticatorDescription description : authenticators) {
					if (type.equals(description.type)) {
						PackageManager packageManager = context.getPackageManager();
						CharSequence label = packageManager.getText(description.packageName, description.labelId, null);
						// A label that cannot be loaded comes back as null and leaves the display
						// name as it was.
						if (label != null) {
							account.setAccountDisplayName(label.toString());
						}
						account.setAccountIcon(packageManager.getDrawable(description.packageName, description.iconId, null));
					}
				}
			} catch (Exception e) {
				// Any failure, for example a package that was removed, is logged and the fallbacks
				// below fill the gaps.
				AppDebugLog.println("Exception in setContactAccountDetails : " + e.getLocalizedMessage());
			}
		}
		if (isEmpty(account.getAccountDisplayName())) {
			// Fallback order: account name, then account type.
			account.setAccountDisplayName(isEmpty(account.getAccountName()) ? type : account.getAccountName());
		}
		if (account.getAccountIcon() == null) {
			account.setAccountIcon(ContextCompat.getDrawable(context, R.drawable.group_icon));
		}
	}

	// ------------------------------------------------------------------ contact helpers

	/** The contact with this database id, among the merged and the listed contacts. */
	public Contact getContactForId(int id) {
		// Merged contacts are searched first, so an object in both lists is found there; null when
		// neither holds the id.
		for (int i = 0; i < mergedContacts.size(); i++) {
			if (mergedContacts.get(i).getId() == id) {
				return mergedContacts.get(i);
			}
		}
		for (int i = 0; i < contacts.size(); i++) {
			if (contacts.get(i).getId() == id) {
				return contacts.get(i);
			}
		}
		return null;
	}

	public Group getGroupByName(Contact contact, String groupName) {
		for (Group group : contact.getGroupList()) {
			if (group.getGroupName().equalsIgnoreCase(groupName)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * The first phone, else the first e-mail, else the first other field value; "" when there is none.
	 */
	public String getFirstFieldValueOfContact(Contact contact) {
		// Phones come first and e-mails second; the loop then takes the first other group, in list
		// order, with a non-empty value, and stops once one is found.
		String value = getFirstFieldValue(getGroupByName(contact, AppConstant.CONTACT_GROUP_PHONE));
		if (value.length() == 0) {
			value = getFirstFieldValue(getGroupByName(contact, AppConstant.CONTACT_GROUP_EMAIL));
		}
		for (int i = 0; value.length() == 0 && i < contact.getGroupList().size(); i++) {
			Group group = contact.getGroupList().get(i);
			// Account fields hold account names, not contact data, so the Account group is
			// skipped.
			if (!group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_ACCOUNT)) {
				value = getFirstFieldValue(group);
			}
		}
		return value;
	}

	public void setContactGroupIndexes(Contact contact) {
		for (Group group : contact.getGroupList()) {
			String name = group.getGroupName();
			// Group names compare without case; a name matching none of the known groups keeps the
			// Other index.
			int index = AppConstant.INDEX_CONTACT_GROUP_OTHER;
			if (name.equalsIgnoreCase(AppConstant.CONTACT_GROUP_ACCOUNT)) {
				index = AppConstant.INDEX_CONTACT_GROUP_ACCOUNT;
			} else if (name.equalsIgnoreCase(AppConstant.CONTACT_GROUP_PHONE)) {
				index = AppConstant.INDEX_CONTACT_GROUP_PHONE;
			} else if (name.equalsIgnoreCase(AppConstant.CONTACT_GROUP_EMAIL)) {
				index = AppConstant.INDEX_CONTACT_GROUP_EMAIL;
			} else if (name.equalsIgnoreCase(AppConstant.CONTACT_GROUP_WEBSITE)) {
				index = AppConstant.INDEX_CONTACT_GROUP_WEBSITE;
			} else if (name.equalsIgnoreCase(AppConstant.CONTACT_GROUP_IM)) {
				index = AppConstant.INDEX_CONTACT_GROUP_IM;
			} else if (name.equalsIgnoreCase(AppConstant.CONTACT_GROUP_ADDRESS)) {
				index = AppConstant.INDEX_CONTACT_GROUP_ADDRESS;
			}
			group.setIndex(index);
		}
	}

	/**
	 * Gives every listed contact, and the duplicates inside merged ones, a circle colour (ARGB).
	 */
	public void setContactImgCircleColors() {
		for (int i = 0; i < contacts.size(); i++) {
			Contact contact = contacts.get(i);
			setContactImgCircleColor(contact);
			// Duplicates inside a merged contact get colours of their own, so they look apart when
			// shown under it.
			for (Contact duplicate : contact.getDuplicateContacts()) {
				setContactImgCircleColor(duplicate);
			}
		}
	}

	public synchronized void setContactImgCircleColor(Contact contact) {
		// Round robin over the five colours: the 1st call gets index 0, the 5th index 4, the 6th
		// index 0 again. Synchronized so two threads never take the same counter value.
		contact.setContactImgCircleColor(CIRCLE_COLORS[nextCircleColor++ % CIRCLE_COLORS.length]);
	}

	public void setContactPhoneNumberList() {
		for (int i = 0; i < contacts.size(); i++) {
			setPhoneNumbers(contacts.get(i));
		}
	}

	public static String getPhoneWithoutSpecialChar(String phone) {
		// Keeps only the digits 0 to 9: "+49 (30) 12-34" becomes "49301234"; null gives "".
		return phone == null ? AppConstant.NULL_STRING : phone.replaceAll("[^0-9]", "");
	}

	/**
	 * Builds a new contact from several: for every name part the first non-empty value in list
	 * order, the union of their fields (new Group and Field objects, repeated values dropped) and
	 * accounts, the highest usage, and a copy of the first photo. Nothing is stored or listed.
	 */
	public Contact getMergedContact(ArrayList<Contact> contactList) {
		if (contactList == null || contactList.size() == 0) {
			return null;
		}
		Contact mergedContact = new Contact();
		// Each part starts empty so firstNonEmpty keeps the first non-empty value in list order;
		// later contacts only fill gaps.
		String name = "", firstName = "", lastName = "", nickName = "", organization = "", title = "", image = "";
		Date lastUsed = null;
		for (Contact contact : contactList) {
			name = firstNonEmpty(name, contact.getName());
			firstName = firstNonEmpty(firstName, contact.getFirstName());
			lastName = firstNonEmpty(lastName, contact.getLastName());
			nickName = firstNonEmpty(nickName, contact.getNickName());
			organization = firstNonEmpty(organization, contact.getOrganization());
			title = firstNonEmpty(title, contact.getTitle());
			// Only a photo file that still exists is taken, so a contact whose file is gone falls
			// through to the next contact's photo.
			if (image.length() == 0 && !isEmpty(contact.getImage()) && new File(contact.getImage()).exists()) {
				image = contact.getImage();
			}
			for (Group group : contact.getGroupList()) {
				// Account groups are rebuilt from the accounts by addAccount below, so copying
				// them here would list every account twice.
				if (group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_ACCOUNT)) {
					continue;
				}
				Group mergedGroup = null;
				// A group is reused only when name and type both match without case; otherwise a
				// new group is added after the others.
				for (Group candidate : mergedContact.getGroupList()) {
					if (candidate.getGroupName().equalsIgnoreCase(group.getGroupName()) && candidate.getGroupType().equalsIgnoreCase(group.getGroupType())) {
						mergedGroup = candidate;
					}
				}
				if (mergedGroup == null) {
					mergedGroup = new Group();
					mergedGroup.setGroupName(group.getGroupName());
					mergedGroup.setGroupType(group.getGroupType());
					mergedContact.getGroupList().add(mergedGroup);
				}
				boolean isPhone = group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_PHONE);
				for (Field field : group.getFields()) {
					// Fields are copied into new objects so editing the merge leaves the source
					// contacts alone; a value already present is skipped, for phones also by
					// digits as containsValue decides.
					if (!containsValue(mergedGroup, field.getFieldValue(), isPhone)) {
						Field mergedField = new Field();
						mergedField.setFieldLabel(field.getFieldLabel());
						mergedField.setFieldType(field.getFieldType());
						mergedField.setFieldValue(field.getFieldValue());
						mergedGroup.getFields().add(mergedField);
					}
				}
			}
			for (ContactAccount account : contact.getContactAccounts()) {
				addAccount(mergedContact, account);
			}
			// The highest count wins, for example 3 and 7 give 7; the last-used string is taken
			// from the contact with the latest parsed date, and strings that fail to parse are
			// passed over.
			mergedContact.setNoOfTimesUsed(Math.max(mergedContact.getNoOfTimesUsed(), contact.getNoOfTimesUsed()));
			Date used = getDateFromdateString(AppConstant.dateTimeFormat, contact.getLastUsedDateTimeStr());
			if (used != null && (lastUsed == null || used.after(lastUsed))) {
				lastUsed = used;
				mergedContact.setLastUsedDateTimeStr(contact.getLastUsedDateTimeStr());
			}
		}
		mergedContact.setName(name);
		mergedContact.setFirstName(firstName);
		mergedContact.setLastName(lastName);
		mergedContact.setNickName(nickName);
		mergedContact.setOrganization(organization);
		mergedContact.setTitle(title);
		// A copy, because the caller renames the merged contact's image file.
		mergedContact.setImage(image.length() > 0 ? copyFile(image, "m" + System.nanoTime()) : AppConstant.NULL_STRING);
		// -1 is taken as no colour yet; then a fresh one is drawn from the round robin.
		int color = contactList.get(0).getContactImgCircleColor();
		if (color != -1) {
			mergedContact.setContactImgCircleColor(color);
		} else {
			setContactImgCircleColor(mergedContact);
		}
		// Derived values are computed last, once every group is filled.
		mergedContact.setFirstFieldValue(getFirstFieldValueOfContact(mergedContact));
		setPhoneNumbers(mergedContact);
		return mergedContact;
	}

	// ------------------------------------------------------------------ phone book

	/**
	 * Reads every phone-book contact into getTmpContacts() (cleared first).
	 */
	public void readPhoneBookContacts(ActivityInterface activityInterface) {
		// Makes sure the All account is first before readPhoneBook appends the accounts it finds.
		ensureAllContactsAccount();
		// A LinkedHashMap keeps the phone book's order and maps each Contacts._ID to its contact,
		// so the account and data rows read later find their contact.
		LinkedHashMap<String, Contact> contactMap = new LinkedHashMap<String, Contact>();
		readPhoneBook(contactMap, null, activityInterface);
		// Cleared only after the read, so the list holds the previous result until the new one is
		// complete.
		tmpContacts.clear();
		tmpContacts.addAll(contactMap.values());
		AppDebugLog.println("Contacts read from the phone book : " + tmpContacts.size());
		reportDone(activityInterface, tmpContacts.size());
	}

	/**
	 * Stores the contacts read from the phone book and moves them into getContacts().
	 */
	public void insertContactsIntoDB(ActivityInterface activityInterface) {
		SQLiteDatabase db = getDatabase();
		ContactSQLiteReader contactReader = new ContactSQLiteReader();
		int total = tmpContacts.size();
		// One transaction for all inserts keeps many single-row inserts fast; endTransaction
		// without setTransactionSuccessful rolls them back.
		db.beginTransaction();
		try {
			for (int i = 0; i < total; i++) {
				Contact contact = tmpContacts.get(i);
				contactReader.insertRecord(db, contact);
				// Each contact is listed right after its insert, once it has its database id.
				contacts.add(contact);
				reportProgress(activityInterface, total, i + 1);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Emptied so a later call cannot insert the same contacts twice.
		tmpContacts.clear();
		reportDone(activityInterface, total);
	}

	/**
	 * Reads the accounts of the given contacts again from the phone book and stores them.
	 */
	public void readContactAccounts(ActivityInterface activityInterface, ArrayList<Contact> contactList) {
		HashMap<String, ArrayList<String[]>> rawAccounts = new HashMap<String, ArrayList<String[]>>();
		// One query over all raw contacts that are not deleted, grouped by CONTACT_ID; a contact
		// joined from several accounts gets several name and type pairs.
		Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
				new String[]{RawContacts.CONTACT_ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE},
				RawContacts.DELETED + "=0", null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ArrayList<String[]> accounts = rawAccounts.get(cursor.getString(0));
				if (accounts == null) {
					accounts = new ArrayList<String[]>();
					rawAccounts.put(cursor.getString(0), accounts);
				}
				accounts.add(new String[]{cursor.getString(1), cursor.getString(2)});
			}
			cursor.close();
		}
		SQLiteDatabase db = getDatabase();
		GroupSQLiteReader groupReader = new GroupSQLiteReader();
		int total = contactList.size();
		for (int i = 0; i < total; i++) {
			Contact contact = contactList.get(i);
			// Contacts not found among the raw contacts keep their accounts and their stored group
			// unchanged.
			ArrayList<String[]> accounts = rawAccounts.get(contact.getContactRowId());
			if (accounts != null) {
				Group oldGroup = getGroupByName(contact, AppConstant.CONTACT_GROUP_ACCOUNT);
				if (oldGroup != null) {
					if (contact.getId() > 0) {
						// The stored Account group is removed only for contacts already in the
						// database (id > 0); an unsaved contact changes in memory only.
						groupReader.deleteRecord(db, contact.getId(), oldGroup);
					}
					contact.getGroupList().remove(oldGroup);
				}
				// Cleared first because addAccount skips accounts the contact already has; with
				// the old group removed above, addAccount builds a new one at index 0.
				contact.getContactAccounts().clear();
				for (String[] account : accounts) {
					addAccount(contact, getOrCreateContactAccount(account[0], account[1]));
				}
				if (contact.getId() > 0) {
					// The rebuilt group is stored and the contact's own account columns updated,
					// keeping database and memory alike.
					groupReader.insertRecord(db, contact.getId(), getGroupByName(contact, AppConstant.CONTACT_GROUP_ACCOUNT));
					new ContactSQLiteReader().updateOnlyContactAccount(db, contact);
				}
			}
			reportProgress(activityInterface, total, i + 1);
		}
		// Renumbers the accounts, since getOrCreateContactAccount may have appended new ones
		// without ids.
		setContactAccounts();
		reportDone(activityInterface, total);
	}

	/**
	 * Reads times contacted and last time contacted of the given contacts from the phone book.
	 */
	public void readMultipleContactUsages(ActivityInterface activityInterface, ArrayList<Contact> contactList) {
		HashMap<String, long[]> usages = new HashMap<String, long[]>();
		// Usage of every phone-book contact is read in one query and matched by id in memory,
		// rather than one query per contact.
		Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
				new String[]{Contacts._ID, Contacts.TIMES_CONTACTED, Contacts.LAST_TIME_CONTACTED}, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				usages.put(cursor.getString(0), new long[]{cursor.getLong(1), cursor.getLong(2)});
			}
			cursor.close();
		}
		int total = contactList.size();
		for (int i = 0; i < total; i++) {
			Contact contact = contactList.get(i);
			long[] usage = usages.get(contact.getContactRowId());
			if (usage != null) {
				// LAST_TIME_CONTACTED is milliseconds since the epoch; 0 means never and gives "",
				// any other value is formatted with dateTimeFormat.
				contact.setNoOfTimesUsed((int) usage[0]);
				contact.setLastUsedDateTimeStr(usage[1] > 0 ? getDateStringFromDate(AppConstant.dateTimeFormat, new Date(usage[1])) : AppConstant.NULL_STRING);
			}
			reportProgress(activityInterface, total, i + 1);
		}
		reportDone(activityInterface, total);
	}

	/**
	 * Reads one contact again from the phone book, by its row id, into the same object.
	 */
	public void setContactDetails(Contact contact) {
		if (isEmpty(contact.getContactRowId())) {
			return;
		}
		LinkedHashMap<String, Contact> contactMap = new LinkedHashMap<String, Contact>();
		// Putting the contact into the map first makes readPhoneBook fill this same object instead
		// of creating a new one.
		contactMap.put(contact.getContactRowId(), contact);
		readPhoneBook(contactMap, contact.getContactRowId(), null);
	}

	/**
	 * After AddPhoneBookContact the contact holds its new raw-contact id; this replaces it with the
	 * phone book's contact id and lookup key (in memory only).
	 */
	public void setIdOfContact(Contact contact) {
		ContentResolver resolver = context.getContentResolver();
		String contactId = null;
		// The row id is looked up as a raw-contact _ID; the result is the aggregate CONTACT_ID
		// that replaces it.
		Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts.CONTACT_ID},
				RawContacts._ID + "=?", new String[]{contact.getContactRowId()}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contactId = cursor.getString(0);
			}
			cursor.close();
		}
		if (contactId == null) {
			// The contact stays unchanged when the raw contact is not found.
			return;
		}
		contact.setContactRowId(contactId);
		cursor = resolver.query(Contacts.CONTENT_URI, new String[]{Contacts.LOOKUP_KEY}, Contacts._ID + "=?", new String[]{contactId}, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				contact.setLookupKey(cursor.getString(0));
			}
			cursor.close();
		}
	}

	/**
	 * Deletes the contacts from the phone book only, in one batch; returns how many were deleted.
	 */
	public int deleteMultipleContacts(ArrayList<Contact> contactList) {
		ArrayList<String> rowIds = new ArrayList<String>();
		for (Contact contact : contactList) {
			// Contacts without a phone-book row id are skipped and do not count in the result.
			if (!isEmpty(contact.getContactRowId())) {
				rowIds.add(contact.getContactRowId());
			}
		}
		return deletePhoneBookContacts(rowIds);
	}

	/**
	 * Deletes the contacts from the phone book, the database and getContacts().
	 */
	public void deleteMultipleContacts(ActivityInterface activityInterface, ArrayList<Contact> contactList) {
		int total = contactList.size();
		for (int i = 0; i < total; i++) {
			// Each contact is deleted on its own, with one database call and at most one
			// phone-book batch per contact.
			deleteContact(contactList.get(i));
			reportProgress(activityInterface, total, i + 1);
		}
		reportDone(activityInterface, total);
	}

	public void deleteAllContactsFromPhoneBook() {
		ArrayList<String> rowIds = new ArrayList<String>();
		// Every aggregate contact id is collected first, then all are removed in one batch.
		Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, new String[]{Contacts._ID}, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				rowIds.add(cursor.getString(0));
			}
			cursor.close();
		}
		AppDebugLog.println("Deleted all phone book contacts : " + deletePhoneBookContacts(rowIds));
	}

	// ------------------------------------------------------------------ database

	/**
	 * True when a database of an older schema still holds contacts. An empty old database is simply
	 * replaced, and a fresh one gets the latest tables.
	 */
	public boolean checkForDBUpdate() {
		SQLiteDatabase db = getDatabase();
		// Nothing to do once the stored version is DB_VERSION or newer. getDatabase above has
		// already created the latest tables when no contact table existed.
		if (preferences.getInt(AppConstant.sqliteDBVersion, AppConstant.defaultSQLiteDBVersion) >= AppConstant.DB_VERSION) {
			return false;
		}
		// Three cases: old tables with rows return true so the caller can run updateDB; old tables
		// without rows are dropped and rebuilt (replace true); latest tables only get the version
		// stored.
		boolean isOld = isOldDB(db);
		if (isOld && DatabaseUtils.queryNumEntries(db, "contact") > 0) {
			return true;
		}
		createLatestDB(isOld);
		return false;
	}

	/**
	 * Creates the latest tables. With replace the contact tables are dropped first and the contacts
	 * in memory are cleared, so the next load reads the phone book again.
	 */
	public void createLatestDB(boolean replace) {
		SQLiteDatabase db = getDatabase();
		// Also drops when the tables turn out to be old with replace false, so an old schema does
		// not survive this call.
		if (replace || isOldDB(db)) {
			dropContactTables(db);
			contacts.clear();
			tmpContacts.clear();
			mergedContacts.clear();
			contactAccounts.clear();
			// Makes the next load read the accounts from the phone book again.
			setReloadContacts(true);
		}
		createTables(db);
		// Storing the version makes checkForDBUpdate return false from now on.
		preferences.edit().putInt(AppConstant.sqliteDBVersion, AppConstant.DB_VERSION).apply();
	}

	/**
	 * Moves the contacts of an older database into the latest tables. Progress: reading 0 to 50,
	 * storing 50 to 100 of 100.
	 */
	public void updateDB(ActivityInterface activityInterface) {
		SQLiteDatabase db = getDatabase();
		if (isOldDB(db)) {
			contacts.clear();
			// The wrapper passes reading progress on without the final report; the loop below
			// stores whatever the read left in getContacts().
			new ContactSQLiteReader(withoutDone(activityInterface)).readOldRecords(db);
			// Tables are dropped only after the old rows are in memory, then recreated with the
			// latest columns.
			dropContactTables(db);
			createTables(db);
			ContactSQLiteReader contactReader = new ContactSQLiteReader();
			int total = contacts.size();
			db.beginTransaction();
			try {
				for (int i = 0; i < total; i++) {
					contactReader.insertRecord(db, contacts.get(i));
					// Maps storing onto 50 to 100: with 4 contacts the reports are 62, 75, 87 and
					// 100, the last of which reportProgress drops, leaving it to reportDone at the
					// end.
					reportProgress(activityInterface, 100, 50 + (i + 1) * 50 / total);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// The version is stored even when no old tables were found, so the update is not offered
		// again.
		preferences.edit().putInt(AppConstant.sqliteDBVersion, AppConstant.DB_VERSION).apply();
		// Old rows carry no accounts.
		setReloadContacts(true);
		readStoredFiles(db);
		reportDone(activityInterface, 100);
	}

	/**
	 * Loads the stored contacts into getContacts(): merged contacts get their duplicates back, and
	 * the duplicates leave the list. An older database is updated first.
	 */
	public void readContactList(ActivityInterface activityInterface) {
		SQLiteDatabase db = getDatabase();
		ensureAllContactsAccount();
		// updateDB reads, converts and stores the old rows; either branch leaves the stored
		// contacts in getContacts() without sending the final progress.
		if (isOldDB(db)) {
			updateDB(withoutDone(activityInterface));
		} else {
			new ContactSQLiteReader(withoutDone(activityInterface)).readLatestRecords(db);
		}
		// Indexed by database id so duplicate id strings resolve without a search per id.
		HashMap<Long, Contact> contactsById = new HashMap<Long, Contact>();
		for (Contact contact : contacts) {
			contactsById.put(contact.getId(), contact);
		}
		// Iterating the map, not getContacts(), allows removing from that list inside the loop.
		for (Contact contact : contactsById.values()) {
			String duplicateIds = contact.getDuplicateContactIdStr();
			// Only contacts with no duplicate objects yet are resolved, so a second call adds none
			// twice.
			if (duplicateIds.length() > 0 && contact.getDuplicateContacts().isEmpty()) {
				// Each piece between separators is a database id; an id with no stored contact is
				// skipped, and a piece that is not a number is logged and skipped.
				for (String duplicateId : duplicateIds.split(AppConstant.DUPLICATE_CONTACT_IDS_SEPERATOR)) {
					try {
						Contact duplicate = contactsById.get(Long.parseLong(duplicateId));
						if (duplicate != null && !contact.getDuplicateContacts().contains(duplicate)) {
							contact.getDuplicateContacts().add(duplicate);
						}
					} catch (NumberFormatException e) {
						AppDebugLog.println("Bad duplicate id in readContactList : " + duplicateId);
					}
				}
			}
			// A member of a merge leaves the main list; it stays reachable through its merged
			// contact's duplicates.
			if (contact.isMerged()) {
				contacts.remove(contact);
			}
		}
		// Rebuilt from scratch: every listed contact that holds duplicates.
		mergedContacts.clear();
		for (Contact contact : contacts) {
			if (contact.getDuplicateContacts().size() > 0) {
				mergedContacts.add(contact);
			}
		}
		readStoredFiles(db);
		// Accounts are numbered only once the final list is known.
		setContactAccounts();
		reportDone(activityInterface, contacts.size());
	}

	/** The merged contacts' phone-book ids and the saved backups, once per run. */
	private void readStoredFiles(SQLiteDatabase db) {
		// The flag is set before reading, so a read that throws is not tried again.
		if (!storedFilesRead) {
			storedFilesRead = true;
			new ContactIDSQLiteReader().readRecords(db);
			new VCFFileSQLiteReader().readRecords(db);
		}
	}

	/**
	 * Stores the contact (it gets its database id) and lists it; a merged contact also goes to the
	 * merged list.
	 */
	public void insertContact(Contact contact) {
		new ContactSQLiteReader().insertRecord(getDatabase(), contact);
		// contains keeps an object from being listed twice when it is inserted again.
		if (!contacts.contains(contact)) {
			contacts.add(contact);
		}
		addToMergedContacts(contact);
	}

	public void updateContact(Contact contact) {
		// Contacts never stored (for example read from a vCard) have id 0.
		if (contact.getId() > 0) {
			new ContactSQLiteReader().updateRecord(getDatabase(), contact);
		}
		addToMergedContacts(contact);
	}

	/**
	 * null deletes every stored contact. Otherwise the contact leaves the database, the phone book
	 * (when it is there and is no merge holding its members) and the lists.
	 */
	public void deleteContact(Contact contact) {
		// Database first, so a null contact clears the stored table before the list is cleared.
		new ContactSQLiteReader().deleteRecord(getDatabase(), contact);
		if (contact == null) {
			contacts.clear();
			return;
		}
		// A merge result that still holds its members stands for the group: it leaves the app only.
		if (!isEmpty(contact.getContactRowId()) && contact.getDuplicateContacts().isEmpty()) {
			ArrayList<String> rowIds = new ArrayList<String>();
			rowIds.add(contact.getContactRowId());
			deletePhoneBookContacts(rowIds);
		}
		// The contact leaves both lists even when it was in only one of them.
		contacts.remove(contact);
		mergedContacts.remove(contact);
	}

	public void insertContactId(ContactId contactId) {
		// Listed only when the insert reports success, keeping list and table alike.
		if (new ContactIDSQLiteReader().insertRecord(getDatabase(), contactId)) {
			contactIdList.add(contactId);
		}
	}

	/** null deletes all. */
	public void deleteContactId(ContactId contactId) {
		new ContactIDSQLiteReader().deleteRecord(getDatabase(), contactId);
		if (contactId == null) {
			contactIdList.clear();
		} else {
			contactIdList.remove(contactId);
		}
	}

	public void insertVCFFile(VCFFile vcfFile) {
		SQLiteDatabase db = getDatabase();
		// The next id is the highest stored id plus one: ids 1, 2 and 5 give 6, an empty table
		// gives 1.
		vcfFile.setId((int) DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(id), 0) + 1 FROM VCFFile", null));
		// Listed only when the insert returns a non-negative row id.
		if (new VCFFileSQLiteReader().insertRecord(db, vcfFile) >= 0) {
			vcfFiles.add(vcfFile);
		}
	}

	public void showContactData(Contact contact) {
		AppDebugLog.println("Contact : " + contact.getId() + " : " + contact.getContactRowId() + " : " + contact.getName()
				+ " : groups " + contact.getGroupList().size() + " : accounts " + contact.getContactAccounts().size()
				+ " : merged " + contact.isMerged() + " : duplicates " + contact.getDuplicateContactIdStr());
	}

	public void showContactGroupData(Group group) {
		AppDebugLog.println("Group : " + group.getId() + " : " + group.getGroupName() + " : " + group.getGroupType() + " : fields " + group.getFields().size());
	}

	// ------------------------------------------------------------------ dialogs and screen

	/**
	 * Shows a two-button dialog; only the positive button calls the listener.
	 */
	public static AlertDialog showConfirmationAlert(Activity activity, String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener) {
		return showConfirmationAlert(activity, title, message, positiveText, negativeText, positiveListener, null);
	}

	/**
	 * Shows a two-button dialog and returns it (already showing).
	 */
	public static AlertDialog showConfirmationAlert(Activity activity, String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		// The dialog is built either way but shown only while the activity is not finishing; the
		// caller gets it back in both cases.
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(positiveText, positiveListener)
				.setNegativeButton(negativeText, negativeListener).create();
		if (!activity.isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	public void showUserAlert(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
		// Nothing is shown for a null or finishing activity.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(R.string.button_ok, listener).show();
	}

	/** Portrait on phones, free on extra-large screens. */
	public void setActivityOrientation(Activity activity) {
		if (activity != null) {
			activity.setRequestedOrientation(isXLargeScreen() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public boolean isXLargeScreen() {
		// The size bits of screenLayout are masked out and compared, so only extra-large screens
		// count.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public int getDeviceType() {
		return isXLargeScreen() ? AppConstant.DEVICE_TABLETS : AppConstant.DEVICE_PHONES;
	}

	/** The id of the field resName of resClass (for example R.drawable.class), or -1. */
	public int getResId(String resName, Context context, Class<?> resClass) {
		try {
			// Reads the static int field by reflection; any failure, such as no such field, yields
			// -1.
			return resClass.getField(resName).getInt(null);
		} catch (Exception e) {
			return -1;
		}
	}

	public void changeAppLanguage(String languageCode) {
		if (isEmpty(languageCode)) {
			return;
		}
		// Locale.setDefault changes the default for the whole process, and updateConfiguration
		// applies the locale to the app's resources, so strings loaded afterwards use it.
		Locale locale = new Locale(languageCode);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	// ------------------------------------------------------------------ files

	/** "Contact Merger/Images" in the app's external files directory; contact photos live here. */
	public File getImageDirectory() {
		return getAppDirectory(AppConstant.IMAGE_DIR_NAME);
	}

	/** "Contact Merger/VCFs" in the app's external files directory. */
	public File getVcfFilesDirectory() {
		return getAppDirectory(AppConstant.VCF_DIR_NAME);
	}

	/**
	 * The export time of a file named by AppConstant.VCF_FILE_NAME, for example "17.12.2025 07:35:00";
	 * otherwise the file name.
	 */
	public String getVCFFileName(String absolutePath) {
		String fileName = new File(absolutePath).getName();
		// Only names with the prefix and ".vcf" are parsed; the middle part must match
		// vcfDateTimeFormat, else the plain file name is returned.
		if (fileName.startsWith(AppConstant.VCF_FILE_NAME_PREFIX) && fileName.endsWith(".vcf")) {
			Date date = getDateFromdateString(AppConstant.vcfDateTimeFormat,
					fileName.substring(AppConstant.VCF_FILE_NAME_PREFIX.length(), fileName.length() - ".vcf".length()));
			if (date != null) {
				return getDateStringFromDate(AppConstant.vcfDateTimeDisplayFormat, date);
			}
		}
		return fileName;
	}

	public String getVCFSareMsg() {
		return context.getString(R.string.msg_share_vcf, context.getString(R.string.app_name),
				"https://play.google.com/store/apps/details?id=" + context.getPackageName());
	}

	/** JPEG bytes of the contact's photo, or null. */
	public byte[] getPhotoBytesFromConatct(Contact contact) {
		// An in-memory bitmap is preferred to the image file; JPEG at quality 100 keeps as much
		// detail as the format allows.
		Bitmap bitmap = contact.getContactImage();
		if (bitmap == null && !isEmpty(contact.getImage())) {
			bitmap = BitmapFactory.decodeFile(contact.getImage());
		}
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * A file path for a picked file: the path of a file URI, else a copy of the content in the cache
	 * directory (a content URI's _data path is not readable on current phones). null when none works.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			// A file URI already carries its path.
			return uri.getPath();
		}
		try {
			InputStream input = context.getContentResolver().openInputStream(uri);
			if (input != null) {
				// Every pick writes to the same cache file, so a second pick replaces the first
				// copy; copy closes both streams.
				File file = new File(context.getCacheDir(), "picked.vcf");
				copy(input, new FileOutputStream(file));
				return file.getAbsolutePath();
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in getPath : " + e.getLocalizedMessage());
		}
		return null;
	}

	/** The largest power of two that keeps the image at least as large as the target. */
	public int calculateSampleSize(int imageWidth, int imageHeight, int targetWidth, int targetHeight) {
		int sampleSize = 1;
		// Example: a 4000x3000 image for a 1000x700 target gives 2 (2000x1500 still fits), then 4
		// (1000x750 fits); 8 would make it 500 wide, so 4 is returned. A zero or negative target
		// returns 1.
		while (targetWidth > 0 && targetHeight > 0 && imageWidth / (sampleSize * 2) >= targetWidth && imageHeight / (sampleSize * 2) >= targetHeight) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	// ------------------------------------------------------------------ network, ads, latest app

	public synchronized ConnectionDetector getConnectionDetector() {
		// Made once on first use; synchronized so two threads share one detector.
		if (connectionDetector == null) {
			connectionDetector = new ConnectionDetector(context);
		}
		return connectionDetector;
	}

	public void renewAd(AdView adView) {
		if (adView == null) {
			return;
		}
		// Pro users get the view hidden and no request; others get a new request on each call.
		if (isProVersion()) {
			adView.setVisibility(View.GONE);
		} else {
			adView.loadAd(new AdRequest.Builder().build());
		}
	}

	public void openApplicationInPlayStore(Activity activity, String packageName) {
		try {
			// The market: link opens an installed store app; without one the start throws and the
			// web address is opened instead.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	public String getAppVersionName() {
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// A missing version name or package gives "".
			return versionName != null ? versionName : AppConstant.NULL_STRING;
		} catch (PackageManager.NameNotFoundException e) {
			return AppConstant.NULL_STRING;
		}
	}

	public LatestApplication getLatestApplication() {
		return latestApplication;
	}

	/**
	 * Parses "<imgUrl>~<packageName>~<type>"; missing parts keep LatestApplication's defaults.
	 */
	public void setLatestApplication(String content) {
		if (content == null) {
			latestApplication = null;
			return;
		}
		// Limit -1 keeps empty trailing parts: "img~pkg~" gives three parts, and the empty type
		// fails to parse, is logged and leaves the default; "img" alone sets only the image URL.
		String[] parts = content.split(AppConstant.SEPERATOR, -1);
		LatestApplication application = new LatestApplication();
		application.setAppImgUrl(parts[0]);
		if (parts.length > 1) {
			application.setAppPakageName(parts[1]);
		}
		if (parts.length > 2) {
			try {
				application.setType(Integer.parseInt(parts[2].trim()));
			} catch (NumberFormatException e) {
				AppDebugLog.println("Bad type in setLatestApplication : " + content);
			}
		}
		// The volatile field is set only after the object is filled, so another thread never sees
		// a half-filled one.
		latestApplication = application;
	}

	// ------------------------------------------------------------------ dates

	/** null when the string is missing or does not parse. */
	public Date getDateFromdateString(SimpleDateFormat format, String dateString) {
		if (isEmpty(dateString)) {
			return null;
		}
		// SimpleDateFormat is not thread-safe, so each shared format is locked while it parses or
		// formats.
		synchronized (format) {
			try {
				return format.parse(dateString);
			} catch (ParseException e) {
				return null;
			}
		}
	}

	public String getDateStringFromDate(SimpleDateFormat format, Date date) {
		if (date == null) {
			return AppConstant.NULL_STRING;
		}
		synchronized (format) {
			return format.format(date);
		}
	}

	// ------------------------------------------------------------------ private helpers

	private synchronized SQLiteDatabase getDatabase() {
		// Opened once and kept; synchronized so two threads do not open it twice.
		if (database == null) {
			database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			// An older database keeps its tables until updateDB or createLatestDB.
			if (!isOldDB(database)) {
				createTables(database);
			}
		}
		return database;
	}

	private static boolean isOldDB(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("PRAGMA table_info(contact)", null);
		int columns = cursor.getCount();
		cursor.close();
		return columns > 0 && columns < LATEST_CONTACT_COLUMNS;
	}

	/**
	 * Column order matters: the readers in com.norrozo.database read by position. Column 9 of
	 * contact is read by nobody.
	 */
	private static void createTables(SQLiteDatabase db) {
		// IF NOT EXISTS makes repeat calls harmless, as getDatabase, createLatestDB and updateDB
		// may each run them.
		db.execSQL("CREATE TABLE IF NOT EXISTS contact (id INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, imagePath TEXT, "
				+ "lastName TEXT, nickName TEXT, organization TEXT, title TEXT, name TEXT, rowId TEXT, phoneBookGroupId TEXT, "
				+ "isMerged INTEGER DEFAULT 0, duplicateContactIds TEXT, lookupKey TEXT, accountNameStr TEXT, accountTypeStr TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS contactGroup (id INTEGER PRIMARY KEY AUTOINCREMENT, contactId INTEGER, groupType TEXT, groupName TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS groupField (id INTEGER PRIMARY KEY AUTOINCREMENT, groupId INTEGER, \"key\" TEXT, value TEXT, type INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS VCFFile (id INTEGER PRIMARY KEY, filePath TEXT, contactCount INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS contactId (id INTEGER PRIMARY KEY AUTOINCREMENT, contactId INTEGER)");
	}

	private static void dropContactTables(SQLiteDatabase db) {
		// Only the contact tables are dropped; the VCFFile and contactId tables keep their rows.
		db.execSQL("DROP TABLE IF EXISTS contact");
		db.execSQL("DROP TABLE IF EXISTS contactGroup");
		db.execSQL("DROP TABLE IF EXISTS groupField");
	}

	private ContactAccount ensureAllContactsAccount() {
		// Reuses the All account already listed, wherever it sits, and moves it to index 0.
		ContactAccount allAccount = getContactAccountById(AppConstant.ALL_CONTACTS_ACCOUNT_ID);
		if (allAccount == null) {
			allAccount = createContactAccountForAllContacts();
		}
		contactAccounts.remove(allAccount);
		contactAccounts.add(0, allAccount);
		return allAccount;
	}

	private static boolean isPhoneAccount(ContactAccount account) {
		// Both type and name must match the phone pseudo-account.
		return AppConstant.ACCOUNT_TYPE_PHONE.equals(account.getAccountType()) && AppConstant.ACCOUNT_NAME_PHONE.equals(account.getAccountName());
	}

	/** The shared account for this name and type; no account means the phone itself. */
	private ContactAccount getOrCreateContactAccount(String accountName, String accountType) {
		// A raw contact with no account name or no type is counted as the phone account.
		if (isEmpty(accountName) || isEmpty(accountType)) {
			accountName = AppConstant.ACCOUNT_NAME_PHONE;
			accountType = AppConstant.ACCOUNT_TYPE_PHONE;
		}
		ContactAccount account = getContactAccountByAccountNameType(accountName, accountType);
		if (account == null) {
			account = new ContactAccount();
			account.setAccountName(accountName);
			account.setAccountType(accountType);
			// The account name is a first display name; setContactAccountDetails may replace it
			// with the authenticator's label.
			account.setAccountDisplayName(accountName);
			setContactAccountDetails(account);
			// Appended without an id; setContactAccounts numbers it later.
			contactAccounts.add(account);
		}
		return account;
	}

	/** Adds the account to the contact and a field (label type, value name) to its Account group. */
	private void addAccount(Contact contact, ContactAccount account) {
		// An account the contact already has is skipped, so the Account group gets no second field
		// for it.
		if (contact.getContactAccounts().contains(account)) {
			return;
		}
		contact.getContactAccounts().add(account);
		Group group = getGroupByName(contact, AppConstant.CONTACT_GROUP_ACCOUNT);
		if (group == null) {
			group = new Group();
			group.setGroupName(AppConstant.CONTACT_GROUP_ACCOUNT);
			group.setGroupType(AppConstant.CONTACT_GROUP_ACCOUNT);
			// A new Account group goes to index 0, before the data groups.
			contact.getGroupList().add(0, group);
		}
		Field field = new Field();
		field.setFieldLabel(account.getAccountType());
		field.setFieldValue(account.getAccountName());
		group.getFields().add(field);
	}

	/**
	 * Reads phone-book contacts (all, or the one with contactRowId) into contactMap, keyed by
	 * Contacts._ID; contacts already in the map are filled in place.
	 */
	private void readPhoneBook(LinkedHashMap<String, Contact> contactMap, String contactRowId, ActivityInterface activityInterface) {
		ContentResolver resolver = context.getContentResolver();
		// With contactRowId all three queries are limited to that contact; without it every
		// contact is read.
		String[] args = contactRowId == null ? null : new String[]{contactRowId};
		Cursor cursor = resolver.query(Contacts.CONTENT_URI, new String[]{Contacts._ID, Contacts.LOOKUP_KEY},
				contactRowId == null ? null : Contacts._ID + "=?", args, null);
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			// A row id already in the map reuses its contact; otherwise a new one is created and
			// put in the map.
			Contact contact = contactMap.get(cursor.getString(0));
			if (contact == null) {
				contact = new Contact();
				contactMap.put(cursor.getString(0), contact);
			}
			contact.setContactRowId(cursor.getString(0));
			contact.setLookupKey(nonNull(cursor.getString(1)));
		}
		cursor.close();

		// Each raw contact that is not deleted adds its account; rows whose contact was not in the
		// first query are ignored.
		cursor = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts.CONTACT_ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE},
				RawContacts.DELETED + "=0" + (contactRowId == null ? "" : " AND " + RawContacts.CONTACT_ID + "=?"), args, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Contact contact = contactMap.get(cursor.getString(0));
				if (contact != null) {
					addAccount(contact, getOrCreateContactAccount(cursor.getString(1), cursor.getString(2)));
				}
			}
			cursor.close();
		}

		cursor = resolver.query(Data.CONTENT_URI, new String[]{Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA15},
				contactRowId == null ? null : Data.CONTACT_ID + "=?", args, Data._ID);
		if (cursor != null) {
			int total = cursor.getCount();
			while (cursor.moveToNext()) {
				Contact contact = contactMap.get(cursor.getString(0));
				if (contact != null) {
					addData(contact, cursor);
				}
				reportProgress(activityInterface, total, cursor.getPosition() + 1);
			}
			cursor.close();
		}
		// First field value and phone list are derived only after every row is in.
		for (Contact contact : contactMap.values()) {
			contact.setFirstFieldValue(getFirstFieldValueOfContact(contact));
			setPhoneNumbers(contact);
		}
	}

	/**
	 * One data row: name parts, nickname, organisation and photo go to the contact; phones, e-mails,
	 * websites, IMs and addresses become fields (value DATA1, type DATA2, label DATA3 or the type's
	 * label) of the group of that kind, whose type is the MIME type.
	 */
	private void addData(Contact contact, Cursor cursor) {
		// A null MIME type becomes "" and falls to the default case.
		String mimeType = nonNull(cursor.getString(1));
		String value = cursor.getString(2);
		String groupName = null;
		// Name, nickname, organisation and photo rows return early; the five field kinds fall
		// through to the shared code below; every other MIME type is ignored.
		switch (mimeType) {
			case StructuredName.CONTENT_ITEM_TYPE:
				contact.setName(value);
				// Column indexes follow readPhoneBook's projection: 2 DATA1, 3 DATA2, 4 DATA3, 5
				// DATA4, 6 DATA15; for a structured name DATA2 and DATA3 are given and family
				// name.
				contact.setFirstName(cursor.getString(3));
				contact.setLastName(cursor.getString(4));
				return;
			case Nickname.CONTENT_ITEM_TYPE:
				contact.setNickName(value);
				return;
			case Organization.CONTENT_ITEM_TYPE:
				contact.setOrganization(value);
				// For organisations DATA4 holds the job title.
				contact.setTitle(cursor.getString(5));
				return;
			case Photo.CONTENT_ITEM_TYPE:
				byte[] photo = cursor.getBlob(6);
				if (photo != null) {
					// The file is named after the row id, so reading the same contact again
					// overwrites its photo file.
					contact.setImage(writeFile(photo, "pb" + contact.getContactRowId()));
				}
				return;
			case Phone.CONTENT_ITEM_TYPE:
				groupName = AppConstant.CONTACT_GROUP_PHONE;
				break;
			case Email.CONTENT_ITEM_TYPE:
				groupName = AppConstant.CONTACT_GROUP_EMAIL;
				break;
			case Website.CONTENT_ITEM_TYPE:
				groupName = AppConstant.CONTACT_GROUP_WEBSITE;
				break;
			case Im.CONTENT_ITEM_TYPE:
				groupName = AppConstant.CONTACT_GROUP_IM;
				break;
			case StructuredPostal.CONTENT_ITEM_TYPE:
				groupName = AppConstant.CONTACT_GROUP_ADDRESS;
				break;
			default:
				return;
		}
		// Rows of a field kind with an empty value add nothing.
		if (isEmpty(value)) {
			return;
		}
		// All rows of one kind share one group found by name; its type is the MIME type of the
		// first such row.
		Group group = getGroupByName(contact, groupName);
		if (group == null) {
			group = new Group();
			group.setGroupName(groupName);
			group.setGroupType(mimeType);
			contact.getGroupList().add(group);
		}
		// A missing type is read as 0.
		int type = cursor.isNull(3) ? 0 : cursor.getInt(3);
		Field field = new Field();
		field.setFieldValue(value);
		field.setFieldType(type);
		field.setFieldLabel(getFieldLabel(mimeType, type, cursor.getString(4)));
		group.getFields().add(field);
	}

	private String getFieldLabel(String mimeType, int type, String label) {
		if (!isEmpty(label)) {
			return label;
		}
		// A custom label wins; otherwise the platform's label for the type. Websites have no type
		// label here, so without a custom label they get "".
		Resources resources = context.getResources();
		CharSequence typeLabel = null;
		if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
			typeLabel = Phone.getTypeLabel(resources, type, null);
		} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
			typeLabel = Email.getTypeLabel(resources, type, null);
		} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
			typeLabel = StructuredPostal.getTypeLabel(resources, type, null);
		} else if (Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
			typeLabel = Im.getTypeLabel(resources, type, null);
		}
		return typeLabel == null ? AppConstant.NULL_STRING : typeLabel.toString();
	}

	private int deletePhoneBookContacts(ArrayList<String> rowIds) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for (String rowId : rowIds) {
			// Each contact is deleted through its Contacts URI, which removes its raw contacts as
			// well.
			operations.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(Contacts.CONTENT_URI, rowId)).build());
		}
		int deleted = 0;
		if (operations.size() > 0) {
			try {
				// All deletes go in one applyBatch call; a result counts when it reports at least
				// one row removed. If the call throws, the exception is logged and 0 is returned.
				for (ContentProviderResult result : context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations)) {
					if (result.count != null && result.count > 0) {
						deleted++;
					}
				}
			} catch (Exception e) {
				AppDebugLog.println("Exception in deletePhoneBookContacts : " + e.getLocalizedMessage());
			}
		}
		return deleted;
	}

	private void addToMergedContacts(Contact contact) {
		// Only a contact that holds duplicates and is not itself a member of a merge is added, and
		// only once.
		if (contact.getDuplicateContacts().size() > 0 && !contact.isMerged() && !mergedContacts.contains(contact)) {
			mergedContacts.add(contact);
		}
	}

	private void setPhoneNumbers(Contact contact) {
		// Rebuilt from scratch so the list matches the current Phone group, in field order.
		contact.getPhoneNumbers().clear();
		Group group = getGroupByName(contact, AppConstant.CONTACT_GROUP_PHONE);
		if (group != null) {
			for (Field field : group.getFields()) {
				contact.getPhoneNumbers().add(field.getFieldValue());
			}
		}
	}

	private static String getFirstFieldValue(Group group) {
		if (group != null) {
			for (Field field : group.getFields()) {
				// Empty values are passed over; the result is "" when the group is null or has no
				// non-empty value.
				if (field.getFieldValue().length() > 0) {
					return field.getFieldValue();
				}
			}
		}
		return AppConstant.NULL_STRING;
	}

	/**
	 * Same value ignoring case; phones also on equal digits, or when one number's digits contain the
	 * other's and both have at least MIN_DIGITS_PHONE_NUMBER digits.
	 */
	private static boolean containsValue(Group group, String value, boolean isPhone) {
		// Example: "+49 301234567" has digits "49301234567" and a stored "301234567" has
		// "301234567"; they are not equal, but the first contains the second, so they match once
		// both lengths reach MIN_DIGITS_PHONE_NUMBER.
		String digits = getPhoneWithoutSpecialChar(value);
		for (Field field : group.getFields()) {
			if (field.getFieldValue().equalsIgnoreCase(value)) {
				return true;
			}
			String fieldDigits = getPhoneWithoutSpecialChar(field.getFieldValue());
			boolean isLong = Math.min(digits.length(), fieldDigits.length()) >= AppConstant.MIN_DIGITS_PHONE_NUMBER;
			// Digit checks apply only to phone groups and only when the new value has digits, so
			// two values without digits are not matched on that.
			if (isPhone && digits.length() > 0 && (digits.equals(fieldDigits) || isLong && (digits.contains(fieldDigits) || fieldDigits.contains(digits)))) {
				return true;
			}
		}
		return false;
	}

	private File getAppDirectory(String name) {
		// Falls back to internal storage when external storage is unavailable; mkdirs creates
		// missing folders and does nothing when they exist.
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		File directory = new File(new File(base, AppConstant.DIR_NAME), name);
		directory.mkdirs();
		return directory;
	}

	/** Writes the bytes to contact_img_<name>.jpg in the image directory; returns its path or "". */
	private String writeFile(byte[] bytes, String name) {
		// The same name maps to the same file, so a second write overwrites it.
		File file = new File(getImageDirectory(), String.format(AppConstant.CONTACT_IMAGE_NAME, name));
		try {
			FileOutputStream output = new FileOutputStream(file);
			output.write(bytes);
			output.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			AppDebugLog.println("Exception in writeFile : " + e.getLocalizedMessage());
			return AppConstant.NULL_STRING;
		}
	}

	private String copyFile(String path, String name) {
		// The copy gets a file of its own, so later renaming or removing it leaves the source
		// untouched.
		File file = new File(getImageDirectory(), String.format(AppConstant.CONTACT_IMAGE_NAME, name));
		try {
			copy(new FileInputStream(path), new FileOutputStream(file));
			return file.getAbsolutePath();
		} catch (IOException e) {
			AppDebugLog.println("Exception in copyFile : " + e.getLocalizedMessage());
			return AppConstant.NULL_STRING;
		}
	}

	private static void copy(InputStream input, OutputStream output) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			// Reads 8 KB at a time until read returns -1 at the end of the stream; both streams
			// are closed even when copying fails.
			while ((count = input.read(buffer)) > 0) {
				output.write(buffer, 0, count);
			}
		} finally {
			input.close();
			output.close();
		}
	}

	/** Progress short of the end; only reportDone sends progress == max, which callers take as done. */
	private static void reportProgress(ActivityInterface activityInterface, int max, int progress) {
		if (activityInterface != null && progress < max) {
			activityInterface.setProgressBar(max, progress);
		}
	}

	private static void reportDone(ActivityInterface activityInterface, int max) {
		if (activityInterface != null) {
			activityInterface.setProgressBar(max, max);
		}
	}

	/** Passes progress on, but not the final report, so the caller hears "done" only at the end. */
	private static ActivityInterface withoutDone(final ActivityInterface activityInterface) {
		// updateList is left empty, so list refreshes are not forwarded either.
		return new ActivityInterface() {
			@Override
			public void setProgressBar(int max, int progress) {
				reportProgress(activityInterface, max, progress);
			}

			@Override
			public void updateList() {
			}
		};
	}

	private static String firstNonEmpty(String current, String candidate) {
		// Keeps current once it is non-empty and never takes a null candidate: "", then "Ann",
		// then "Bo" gives "Ann".
		return current.length() > 0 || candidate == null ? current : candidate;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	private static String nonNull(String value) {
		return value == null ? AppConstant.NULL_STRING : value;
	}
}
