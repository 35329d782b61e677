package com.norrozo.ui.proversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.Button;
import android.widget.TextView;

import com.meex.duplicatecontacts.deletemultiplecontacts.R;
import com.norrozo.data.ApplicationData;
import com.norrozo.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.BillingStoreStandIn;
import stubs.StartApp;

/** The Pro tab with the store stand-in: unpaid as shipped, paid only here. */
@RunWith(RobolectricTestRunner.class)
public class ProTabTest {

    @Test
    public void showsThePriceAndNeitherPurchaseNorRestoreUnlocksAnything() throws Exception {
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        MainActivity activity = openProTab();
        TextView text = (TextView) activity.findViewById(R.id.txtInAppOPurchase);
        Button purchase = (Button) activity.findViewById(R.id.btnPurchase);
        // The "$2.99" matches BillingStoreStandIn.PRICE, which its getSkuDetails reply hands back.
        // The same price string is formatted into both the description text and the button label.
        assertEquals(String.format(activity.getString(R.string.msg_in_app_purchase), "$2.99"), text.getText().toString());
        assertEquals(String.format(activity.getString(R.string.btn_purchase), "$2.99"), purchase.getText().toString());

        // Clears any dialog from earlier work, so the null check below proves that the purchase
        // tap itself showed none.
        ShadowAlertDialog.reset();
        purchase.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ApplicationData.getSharedInstance().isProVersion());

        activity.findViewById(R.id.btnRestore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no owned SKUs, getPurchases returns empty lists, so restore ends in the "unable to
        // restore" alert.
        assertEquals(activity.getString(R.string.alert_body_unable_to_restore), message());
        assertFalse(ApplicationData.getSharedInstance().isProVersion());
        // Six tabs means the Pro tab at index 5 is still present after both failed attempts.
        assertEquals(6, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void aPaidStoreIsRestoredAndTheNextStartHasNoProTab() throws Exception {
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        // Overriding ownedSkus makes getBuyIntent answer 7 (already owned) and makes getPurchases
        // list "proversion", which drives the two alerts checked below.
        StartApp.bindBilling(RuntimeEnvironment.getApplication(), new BillingStoreStandIn() {
            @Override
            protected ArrayList<String> ownedSkus() {
                return new ArrayList<String>(Arrays.asList("proversion"));
            }
        });
        MainActivity activity = openProTab();
        activity.findViewById(R.id.btnPurchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.alert_body_already_purchased), message());

        activity.findViewById(R.id.btnRestore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.alert_body_purchase_success), message());
        assertEquals(activity.getString(R.string.msg_already_pro), ((TextView) activity.findViewById(R.id.txtInAppOPurchase)).getText().toString());
        assertTrue(ApplicationData.getSharedInstance().isProVersion());

        activity.finish();
        // Dropping the shared instance makes the relaunch rebuild its state instead of reusing the
        // flag held in memory. The assertions after it therefore show that pro status is recovered
        // on a fresh start.
        ApplicationData.setSharedInstance(null);
        activity = (MainActivity) StartApp.launch().get();
        assertTrue(ApplicationData.getSharedInstance().isProVersion());
        // Five tabs and a null Pro fragment show that a pro start leaves the Pro tab out entirely.
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        assertNull(activity.getProVersionFragment());
    }

    /** Starts the app and taps the Pro tab, the way a user reaches it. */
    private static MainActivity openProTab() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // Index 5 is the sixth tab, which is the Pro tab only while the app is unpaid.
        // StartApp.idle then lets the tab's content and billing replies settle before the buttons
        // are read.
        tabs.getTabAt(5).select();
        StartApp.idle(1000);
        return activity;
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // If no dialog was shown, the dialog is null and the next call fails the test with a
        // NullPointerException instead of an assertion message.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }
}
