// Stand-in for the phone's contacts provider (authority com.android.contacts), which these machines
// lack. A small SQLite-backed ContentProvider that answers the ContactsContract reads and writes the
// app makes: contacts, raw contacts with their account, data rows (read through a view that adds the
// contact id and account of the raw contact), batches with back references, updates and deletes.
// Inserting a raw contact creates its contact; deleting a contact deletes its raw contacts and data.
// Register it with Robolectric, for example
//   Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
// and fill it with seed(resolver, file) from a plain text file (format: stubs/contacts-sample.txt).
package stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ContactsProviderStandIn extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int RAW_CONTACTS = 3;
    private static final int DATA = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only these four URI forms are matched. Any other, such as raw_contacts/# or data/#,
        // makes table() throw IllegalArgumentException, where the platform provider accepts them.
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The contacts table here has no display_name or other name columns that the platform
        // derives from a contact's data rows. A projection naming them fails in this stub.
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                + " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i);
        }
        db.execSQL(data.append(")").toString());
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                + " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type"
                + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // view_data adds only the contact id and account to each data row. The platform's data
        // view also carries contact columns such as the display name, which are absent here.
        String table = MATCHER.match(uri) >= DATA ? "view_data" : table(uri);
        return db.query(table, projection, withId(uri, selection), withIdArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // This stub returns null for every URI, where the platform provider returns the directory
        // or item MIME type of contacts, raw contacts and data.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                ContentValues contact = new ContentValues();
                contact.putNull("lookup");
                // Each inserted raw contact gets a new contact of its own here. The platform
                // provider can instead aggregate it into an existing contact that appears to be
                // the same person.
                long contactId = db.insert("contacts", null, contact);
                contact.put("lookup", "lookup" + contactId);
                db.update("contacts", contact, "_id=?", new String[]{Long.toString(contactId)});
                row.put(RawContacts.CONTACT_ID, contactId);
                return ContentUris.withAppendedId(RawContacts.CONTENT_URI, db.insert("raw_contacts", null, row));
            case DATA:
                return ContentUris.withAppendedId(Data.CONTENT_URI, db.insert("data", null, row));
            default:
                throw new IllegalArgumentException("Insert not supported: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, withId(uri, selection), withIdArgs(uri, selectionArgs));
    }

    /**
     * Deleting contacts takes their raw contacts and data along.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // For raw contacts and data this stub deletes the rows at once, leaving a raw contact's
        // data rows and contact behind. The platform provider instead sets the deleted flag on a
        // raw contact, removes it from its contact, deletes its data rows, and deletes the contact
        // once no raw contacts remain.
        String where = withId(uri, selection);
        selectionArgs = withIdArgs(uri, selectionArgs);
        String selected = "SELECT _id FROM " + table(uri) + (where == null ? "" : " WHERE " + where);
        int count;
        db.beginTransaction();
        try {
            switch (MATCHER.match(uri)) {
                case CONTACTS:
                case CONTACTS_ID:
                    db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN ("
                            + selected + "))", args(selectionArgs));
                    db.execSQL("DELETE FROM raw_contacts WHERE contact_id IN (" + selected + ")", args(selectionArgs));
                    count = db.delete("contacts", where, selectionArgs);
                    break;
                default:
                    count = db.delete(table(uri), where, selectionArgs);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACTS_ID:
                return "contacts";
            case RAW_CONTACTS:
                return "raw_contacts";
            case DATA:
                return "data";
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    /** Adds "_id=?" for item URIs. */
    private static String withId(Uri uri, String selection) {
        if (MATCHER.match(uri) != CONTACTS_ID) {
            return selection;
        }
        return selection == null || selection.length() == 0 ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /** Puts the item URI's id in front of the arguments, for the "_id=?" of withId. */
    private static String[] withIdArgs(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) != CONTACTS_ID) {
            return selectionArgs;
        }
        ArrayList<String> args = new ArrayList<String>();
        args.add(Long.toString(ContentUris.parseId(uri)));
        if (selectionArgs != null) {
            Collections.addAll(args, selectionArgs);
        }
        return args.toArray(new String[0]);
    }

    private static Object[] args(String[] selectionArgs) {
        return selectionArgs == null ? new Object[0] : selectionArgs;
    }

    // ------------------------------------------------------------------ seeding

    /**
     * Adds the contacts of a seed file through the resolver, one batch per contact, and returns
     * how many were added. The file holds blocks of "key: value" lines separated by blank lines;
     * "#" starts a comment line. Keys: name, given, family, nickname, organization, title,
     * account (type then name), phone, email, website, im, address (each a ContactsContract type
     * number then the value, for example "phone: 2 +1 555 0100"), and used (times contacted, then
     * the last time as yyyy-MM-dd HH:mm).
     */
    public static int seed(ContentResolver resolver, File file) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        ArrayList<String> block = new ArrayList<String>();
        int count = 0;
        try {
            String line;
            do {
                line = reader.readLine();
                if (line != null && line.trim().length() > 0) {
                    if (!line.trim().startsWith("#")) {
                        block.add(line.trim());
                    }
                } else if (block.size() > 0) {
                    addContact(resolver, block);
                    block.clear();
                    count++;
                }
            } while (line != null);
        } finally {
            reader.close();
        }
        return count;
    }

    /** seed(resolver, file) through this provider's context. */
    public int seed(File file) throws Exception {
        return seed(getContext().getContentResolver(), file);
    }

    private static void addContact(ContentResolver resolver, ArrayList<String> lines) throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentValues rawContact = new ContentValues();
        ContentValues name = new ContentValues();
        ContentValues organization = new ContentValues();
        ContentValues usage = new ContentValues();
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                throw new IllegalArgumentException("Not a \"key: value\" line: " + line);
            }
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            String[] parts = value.split("\\s+", 2);
            switch (key) {
                case "name":
                    name.put(StructuredName.DISPLAY_NAME, value);
                    break;
                case "given":
                    name.put(StructuredName.GIVEN_NAME, value);
                    break;
                case "family":
                    name.put(StructuredName.FAMILY_NAME, value);
                    break;
                case "nickname":
                    rows.add(row(Nickname.CONTENT_ITEM_TYPE, null, value));
                    break;
                case "organization":
                    organization.put(Organization.COMPANY, value);
                    break;
                case "title":
                    organization.put(Organization.TITLE, value);
                    break;
                case "account":
                    rawContact.put(RawContacts.ACCOUNT_TYPE, parts[0]);
                    rawContact.put(RawContacts.ACCOUNT_NAME, parts.length > 1 ? parts[1] : null);
                    break;
                case "used":
                    usage.put(Contacts.TIMES_CONTACTED, Integer.parseInt(parts[0]));
                    usage.put(Contacts.LAST_TIME_CONTACTED,
                            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse(parts[1]).getTime());
                    break;
                default:
                    rows.add(row(mimeType(key), parts[0], parts.length > 1 ? parts[1] : ""));
            }
        }
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValues(rawContact).build());
        if (name.size() > 0) {
            name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            rows.add(0, name);
        }
        if (organization.size() > 0) {
            organization.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
            rows.add(organization);
        }
        for (ContentValues row : rows) {
            operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValues(row).build());
        }
        ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        if (usage.size() > 0) {
            resolver.update(Contacts.CONTENT_URI, usage, Contacts._ID + " IN (SELECT contact_id FROM raw_contacts WHERE _id=?)",
                    new String[]{Long.toString(ContentUris.parseId(results[0].uri))});
        }
    }

    private static ContentValues row(String mimeType, String type, String value) {
        ContentValues row = new ContentValues();
        row.put(Data.MIMETYPE, mimeType);
        row.put(Data.DATA1, value);
        if (type != null) {
            row.put(Data.DATA2, Integer.parseInt(type));
        }
        return row;
    }

    private static String mimeType(String key) {
        switch (key) {
            case "phone":
                return Phone.CONTENT_ITEM_TYPE;
            case "email":
                return Email.CONTENT_ITEM_TYPE;
            case "website":
                return Website.CONTENT_ITEM_TYPE;
            case "im":
                return Im.CONTENT_ITEM_TYPE;
            case "address":
                return StructuredPostal.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown key: " + key);
        }
    }
}
