// Stand-in for the Play Store's billing service (not available here). It answers unpaid: a price
// for "proversion", no purchases, and no buy intent (BILLING_UNAVAILABLE). Bind it in process,
// e.g. under Robolectric with
// shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, new BillingStoreStandIn()).
// Only a test may make it paid, by overriding ownedSkus() in a subclass.
package stubs;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class BillingStoreStandIn extends IInAppBillingService.Stub {

    static final String ITEM_SKU = "proversion";
    static final String PRICE = "$2.99";

    /**
     * The SKUs the user owns: none.
     */
    protected ArrayList<String> ownedSkus() {
        return new ArrayList<String>();
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null && skus.contains(ITEM_SKU)) {
            details.add("{\"productId\":\"" + ITEM_SKU + "\",\"price\":\"" + PRICE + "\"}");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /**
     * 7 (ITEM_ALREADY_OWNED) for an owned SKU, otherwise 3 (BILLING_UNAVAILABLE); never a
     * BUY_INTENT.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", ownedSkus().contains(sku) ? 7 : 3);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String sku : ownedSkus()) {
            items.add(sku);
            data.add("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}");
            signatures.add("");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
