/*
 * Tests the contact details screen under Robolectric. It checks the text fields and rows shown,
 * the photo versus the letter circle, the call, message, mail and website actions, the runtime
 * permission flow for calling and messaging, and deleting a contact. Screens are built from
 * intents like the ones the Contacts tab sends, and a contact's position comes from the
 * ApplicationData singleton's contact list. Permission requests are answered by feeding a result
 * intent back to the activity, and started intents are read from the activity's shadow.
 */
package com.norrozo.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.StartApp;

/** A contact's details screen: what it shows, its actions, and deleting the contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsActivityTest {

    /**
     * Shared across helpers for the content resolver, package manager and permission shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheFieldsTheAccountAndAPhotoOrTheLetterCircle() throws Exception {
        // As on a phone, a file that is missing or not an image decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        // The photo contact is written before launch so the app loads it with the sample contacts.
        addContactWithPhoto("Nina Photo");
        StartApp.launch();

        ContactDetailsActivity karl = open("Karl Lund");
        assertEquals("Karl Lund", karl.getSupportActionBar().getTitle());
        assertEquals("Kalle", text(karl, R.id.nickName));
        assertEquals("Lund Works", text(karl, R.id.organization));
        assertEquals("Engineer", text(karl, R.id.title));
        List<String> rows = rows(karl);
        assertTrue(rows.toString(), rows.contains("user@example.com"));
        // Label and value are separated by two spaces, and rows are compared exactly, so the
        // spacing matters.
        assertTrue(rows.toString(), rows.contains("Work  +1 555 0800"));
        assertTrue(rows.toString(), rows.contains("Work  karl@lundworks.example.com"));
        assertTrue(rows.toString(), rows.contains("Work  1 Harbour Road, Springfield"));
        assertEquals(View.GONE, karl.findViewById(R.id.contactImage).getVisibility());
        assertEquals(View.VISIBLE, karl.findViewById(R.id.contactImageCircle).getVisibility());
        // For this contact, without a photo, the circle shows the initials "KL".
        assertEquals("KL", text(karl, R.id.firstLetter));

        // This contact has a valid PNG photo, so the image shows and the circle is hidden.
        ContactDetailsActivity nina = open("Nina Photo");
        assertEquals(View.VISIBLE, nina.findViewById(R.id.contactImage).getVisibility());
        assertEquals(View.GONE, nina.findViewById(R.id.contactImageCircle).getVisibility());
    }

    @Test
    public void callMessageMailAndWebsiteStartTheirApps() throws Exception {
        // With telephony present and both permissions granted, each tap starts its intent with no
        // permission request.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        StartApp.launch();
        ContactDetailsActivity karl = open("Karl Lund");

        // On a phone row, iconField starts a call and iconField1 starts a message.
        icon(karl, "+1 555 0800", R.id.iconField).performClick();
        Intent call = shadowOf(karl).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+1 555 0800"), call.getData());

        icon(karl, "+1 555 0800", R.id.iconField1).performClick();
        Intent message = shadowOf(karl).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, message.getAction());
        assertEquals("vnd.android-dir/mms-sms", message.getType());
        assertEquals("+1 555 0800", message.getStringExtra("address"));

        icon(karl, "karl@lundworks.example.com", R.id.iconField).performClick();
        // The mail intent is wrapped in a chooser, so it is taken from the chooser's EXTRA_INTENT.
        Intent mail = shadowOf(karl).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("karl@lundworks.example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        icon(karl, "www.lundworks.example.com", R.id.iconField).performClick();
        Intent website = shadowOf(karl).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(Uri.parse("http://www.lundworks.example.com"), website.getData());
    }

    @Test
    public void callAndMessageAskForThePermissionAndOfferTheSettingsAfterARefusal() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Both permissions start denied, so each tap has to ask for its permission.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        StartApp.launch();
        ContactDetailsActivity karl = open("Karl Lund");
        // Clearing earlier alerts makes the null check below meaningful.
        ShadowAlertDialog.reset();

        // Allowed when asked: the call goes ahead.
        icon(karl, "+1 555 0800", R.id.iconField).performClick();
        answer(karl, Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
        assertEquals(Intent.ACTION_CALL, shadowOf(karl).getNextStartedActivity().getAction());

        // Refused for good: the next tap that is refused again offers the app's settings.
        View sms = icon(karl, "+1 555 0800", R.id.iconField1);
        sms.performClick();
        answer(karl, Manifest.permission.SEND_SMS, PackageManager.PERMISSION_DENIED);
        // After the first refusal no alert is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        sms.performClick();
        answer(karl, Manifest.permission.SEND_SMS, PackageManager.PERMISSION_DENIED);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // After a second refusal the settings alert appears.
        assertEquals(karl.getString(R.string.alert_body_settings_permission), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the click's posted work start the settings intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(karl).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", karl.getPackageName(), null), settings.getData());
        // Exactly one activity was started for the settings button.
        assertNull(shadowOf(karl).getNextStartedActivity());
    }

    @Test
    public void deletingTheContactRemovesItFromThePhoneBookAndTheList() throws Exception {
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        ActivityController<?> main = StartApp.launch();
        MainActivity activity = (MainActivity) main.get();
        ListView list = (ListView) activity.findViewById(R.id.phoneBookContacts);
        EditText search = (EditText) activity.findViewById(R.id.searchText);
        // The search leaves this contact as row 0, which the click below relies on.
        search.setText("king");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The row id is read before deletion, because the contact leaves the app's list
        // afterwards.
        String rowId = contact("Julia King").getContactRowId();
        ContactDetailsActivity julia = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();

        // The delete button is found by its text anywhere in the window.
        button(julia.getWindow().getDecorView(), julia.getString(R.string.btn_delete)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(julia.isFinishing());
        ContentResolver resolver = app.getContentResolver();
        // Querying by the saved id returns no row once the contact is deleted.
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = ?", new String[]{rowId}, null);
        assertEquals(0, cursor.getCount());
        cursor.close();

        // Back on the list the contact is gone, from the search and from the whole list.
        main.pause().resume();
        assertEquals(0, list.getAdapter().getCount());
        activity.findViewById(R.id.btnCancel).performClick();
        // The app's contact list holds 14 contacts after the deletion.
        assertEquals(14, ApplicationData.getSharedInstance().getContacts().size());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only items that are Contact instances are checked, since the adapter can hold items
            // of other kinds.
            Object item = list.getAdapter().getItem(i);
            assertFalse(item instanceof Contact && ((Contact) item).getName().equals("Julia King"));
        }
    }

    /** The details screen as the Contacts tab opens it. */
    private ContactDetailsActivity open(String name) {
        // The position is the contact's index in the shared contact list; contact throws first if
        // the name is missing, so indexOf never gets a missing name here.
        Intent intent = new Intent(app, ContactDetailsActivity.class).putExtra("Flag", "ContactList")
                .putExtra("position", ApplicationData.getSharedInstance().getContacts().indexOf(contact(name)));
        return Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
    }

    private static Contact contact(String name) {
        // Returns the first contact with exactly this name.
        for (Contact contact : ApplicationData.getSharedInstance().getContacts()) {
            if (contact.getName().equals(name)) {
                return contact;
            }
        }
        throw new AssertionError(name);
    }

    private static String text(ContactDetailsActivity activity, int id) {
        // The field must be visible as well as hold the text.
        TextView view = (TextView) activity.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static List<String> rows(ContactDetailsActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.contactDetails);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows without a field text view are skipped.
            TextView field = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.field);
            if (field != null) {
                rows.add(field.getText().toString());
            }
        }
        return rows;
    }

    /** The icon of the field row whose text ends with value; it must be shown. */
    private static View icon(ContactDetailsActivity activity, String value, int iconId) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.contactDetails)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The first row whose text ends with the value wins; its icon must be visible.
            View row = adapter.getView(i, null, null);
            TextView field = (TextView) row.findViewById(R.id.field);
            if (field != null && field.getText().toString().endsWith(value)) {
                View icon = row.findViewById(iconId);
                assertEquals(View.VISIBLE, icon.getVisibility());
                return icon;
            }
        }
        throw new AssertionError(value);
    }

    /** Checks the system was asked for the one permission, and answers as the user did. */
    private static void answer(ContactDetailsActivity activity, String permission, int result) {
        // The permission request is recorded as a started activity with
        // ACTION_REQUEST_PERMISSIONS. The check that nothing else was started means no dialog or
        // intent came before the answer.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestedPermissions.length);
        assertEquals(permission, asked.requestedPermissions[0]);
        // The answer uses the platform's permission result extras, so feeding it back through
        // receiveResult reaches the activity's permission callback.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        // Idling the main looper runs what the callback posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the view tree depth-first and returns the first button with this exact text, or
     * null if none matches.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = button(((ViewGroup) view).getChildAt(i), text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /** A phone-only contact with a photo, written into the phone book as the Contacts app would. */
    private void addContactWithPhoto(String name) throws Exception {
        ContentResolver resolver = app.getContentResolver();
        ContentValues raw = new ContentValues();
        raw.putNull(RawContacts.ACCOUNT_NAME);
        raw.putNull(RawContacts.ACCOUNT_TYPE);
        // The insert returns the new raw contact's Uri, whose last path segment is its id.
        long rawId = Long.parseLong(resolver.insert(RawContacts.CONTENT_URI, raw).getLastPathSegment());
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, values);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // ImageIO writes a real 8x8 PNG, so the photo decodes even though invalid image data is
        // not allowed in the test above.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        values.put(Photo.PHOTO, png.toByteArray());
        resolver.insert(Data.CONTENT_URI, values);
    }
}
