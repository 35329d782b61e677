/*
 * Starts the app twice over the same database. The first start reads 15 sample contacts from the
 * phone book and shows the duplicate-finding prompt. The second start has an empty phone book and
 * a new shared instance, yet still has 15 contacts, which must therefore come from the database,
 * and it shows no prompt.
 */
package com.norrozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.meex.duplicatecontacts.deletemultiplecontacts.R;
import com.norrozo.data.ApplicationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.ContactsProviderStandIn;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartReadsThePhoneBookAndALaterStartLoadsTheDatabase() throws Exception {
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        MainActivity activity = (MainActivity) StartApp.launch().get();
        assertEquals(15, ApplicationData.getSharedInstance().getContacts().size());
        ListView list = (ListView) activity.findViewById(R.id.phoneBookContacts);
        // The list shows more rows than there are contacts.
        assertTrue(list.getAdapter().getCount() > 15);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_body_start_duplicate_finding), org.robolectric.Shadows.shadowOf(prompt).getMessage().toString());

        // The next start finds an empty phone book, yet shows the contacts kept in its database.
        activity.finish();
        // Clearing the shared instance makes the next launch build a new ApplicationData instead
        // of reusing the loaded one.
        ApplicationData.setSharedInstance(null);
        // Registering the provider again without seeding leaves the phone book empty for the
        // second start.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // Clearing the recorded dialogs makes the latest alert come only from the second launch.
        ShadowDialog.reset();
        StartApp.launch();
        assertEquals(15, ApplicationData.getSharedInstance().getContacts().size());
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Passes when the second start created no alert at all, or one that is no longer showing.
        assertTrue(latest == null || !latest.isShowing());
    }
}
