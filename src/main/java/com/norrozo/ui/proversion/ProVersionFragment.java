/*
 * Sells a single pro upgrade and restores it by talking to the Play in-app billing service through
 * its version 3 binder interface. onCreateView inflates the layout once and runs initialize, which
 * either shows the pro state or binds the billing service. Once connected, the service callback
 * queries the product's price into the text and button. Button clicks go through onClick to either
 * a purchase flow, whose result returns through onActivityResult under RC_REQUEST, or a restore
 * query. Both paths end in makeFullVersion, which saves the pro flag in the shared ApplicationData
 * and hides ads through MainActivity.
 */
package com.norrozo.ui.proversion;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.norrozo.custom.ActivityAdMobInterface;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.data.ApplicationData;
import com.norrozo.inapp.Purchase;
import com.norrozo.ui.MainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meex.duplicatecontacts.deletemultiplecontacts.NorroZo;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProVersionFragment extends Fragment implements View.OnClickListener,
		ActivityAdMobInterface {

	/**
	 * Used for binding the billing service, starting the buy intent, showing alerts and hiding
	 * ads.
	 */
	private MainActivity activity;
	/**
	 * Application context from NorroZo, used for string lookups and for the package name sent to
	 * billing calls.
	 */
	private Context context;

	private ApplicationData appData;

	private AdView mAdView;

	/**
	 * Kept after the first inflate so later onCreateView calls return the same view instead of
	 * building a new one.
	 */
	private View view = null;

	private TextView txtInApp;
	private Button btnPurchase;
	private Button btnRestore;
	/**
	 * Mirrors the flag in appData; makeFullVersion sets both, and purchaseClicked reads this one
	 * to skip a new purchase.
	 */
	private boolean isProVersion = false;
	/**
	 * Filled from the purchaseToken field of a successful purchase result; here it is only logged.
	 */
	private String purchaseToken = "";
	/**
	 * Reset to empty in initialize and overwritten by the price field of each returned product
	 * detail; tabChanged formats it into the message, so before a query succeeds the price slot is
	 * empty.
	 */
	private String priceStr;

	/**
	 * Null until onServiceConnected runs, and set back to null on disconnect.
	 */
	private IInAppBillingService mService;

	private ServiceConnection mServiceConn;
	/**
	 * The only product id that is queried, bought and matched during restore.
	 */
	private static final String ITEM_SKU = "proversion";
	/**
	 * Request code given to startIntentSenderForResult and matched in onActivityResult.
	 */
	static final int RC_REQUEST = 10001;

	/**
	 * Refreshes the message by network state; checkForNull first re-fetches appData, activity and
	 * context if any is null.
	 */
	public void tabChanged() {

		checkForNull();

		if (!appData.getConnectionDetector().isConnectingToInternet()) {
			txtInApp.setText(context.getString(R.string.alert_body_nonetwork));
			view.findViewById(R.id.btnContainer).setVisibility(View.GONE);
		} else {
			txtInApp.setText(String.format(
					getString(R.string.msg_in_app_purchase), priceStr));
			view.findViewById(R.id.btnContainer).setVisibility(View.VISIBLE);
		}

	}

	public void tabUnSelected() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Views and listeners are set up only on the first call.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_pro_version, container,
					false);

			txtInApp = view.findViewById(R.id.txtInAppOPurchase);
			btnPurchase = view.findViewById(R.id.btnPurchase);
			btnRestore = view.findViewById(R.id.btnRestore);
			mAdView = view.findViewById(R.id.adView);

			// Runs after the views are found because it writes to txtInApp and the button
			// container.
			initialize();
		}

		return view;
	}

	private void initialize() {

		appData = ApplicationData.getSharedInstance();
		activity = (MainActivity) getActivity();
		context = NorroZo.getAppContext();
		priceStr = "";

		// The saved flag chooses between the pro display and binding the billing service; pro
		// users never bind, so mService stays null for them.
		isProVersion = appData.isProVersion();

		if (isProVersion) {
			AppDebugLog.println("Already have ProVersion : " + isProVersion);
			// false: no success alert when the app starts already upgraded.
			makeFullVersion(false);
		} else {
			AppDebugLog.println("Do Not have ProVersion : " + isProVersion);

			view.findViewById(R.id.btnContainer).setVisibility(View.VISIBLE);
			txtInApp.setText(getString(R.string.msg_in_app_purchase));

			setUpInAppPurchase();
		}

		// Hidden at first; displayAd(true) is the only place in this class that shows it again.
		mAdView.setVisibility(View.GONE);

		if (!appData.isProVersion()) {
			mAdView.loadAd(new AdRequest.Builder().build());
			mAdView.setAdListener(new CustomAdListener(this));
		}

		setListeners();

	}

	/**
	 * Restores only appData, activity and context; view-based fields are not touched here.
	 */
	private void checkForNull() {

		if (appData == null) {
			appData = ApplicationData.getSharedInstance();
		}

		if (activity == null) {
			activity = (MainActivity) getActivity();
		}

		if (context == null) {
			context = NorroZo.getAppContext();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Looks up the ad view again and hands it to appData.renewAd after a configuration change.
		mAdView = view.findViewById(R.id.adView);
		appData.renewAd(mAdView);

	}

	private void setListeners() {

		btnPurchase.setOnClickListener(this);
		btnRestore.setOnClickListener(this);
	}

	private void setUpInAppPurchase() {

		// On connect the binder is wrapped and prices are queried at once; on disconnect mService
		// is cleared, which also stops onDestroy from unbinding.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				AppDebugLog.println("mService in onServiceDisconnected : "
						+ name);

				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);

				AppDebugLog.println("mService in onServiceConnected : "
						+ mService);

				queryInAppPurchase();

			}
		};

		// The billing service is bound with an explicit package because recent Android versions
		// reject implicit service intents.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

	}

	/**
	 * Sends a bundle with ITEM_ID_LIST holding only ITEM_SKU to getSkuDetails for "inapp" items.
	 * For example, a detail entry with productId "proversion" puts its price into both the message
	 * and the purchase button. Any failure, such as a remote error or bad JSON, is logged and
	 * leaves the earlier text.
	 */
	private void queryInAppPurchase() {

		try {

			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add(ITEM_SKU);
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

			Bundle skuDetails = mService
					.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
			AppDebugLog
					.println("skuDetails in queryInAppPurchase : " + skuDetails);

			int responseCode = skuDetails.getInt("RESPONSE_CODE");
			AppDebugLog.println("responseCode in queryInAppPurchase : "
					+ responseCode);

			// Response code 0 means success; other codes leave the UI unchanged.
			if (responseCode == 0) {

				ArrayList<String> responseList = skuDetails
						.getStringArrayList("DETAILS_LIST");

				AppDebugLog.println("responseList in queryInAppPurchase : "
						+ responseList.size());

				for (String response : responseList) {
					AppDebugLog
							.println("response in queryInAppPurchase : " + response);

					JSONObject object = new JSONObject(response);

					String sku = object.getString("productId");
					// Taken before the sku check, so every entry updates priceStr, but only a
					// matching entry updates the text.
					priceStr = object.getString("price");

					AppDebugLog.println("sku in queryInAppPurchase : " + sku);
					AppDebugLog.println("price in queryInAppPurchase : "
							+ priceStr);

					if (sku.equals(ITEM_SKU)) {

						txtInApp.setText(String.format(
								getString(R.string.msg_in_app_purchase),
								priceStr));

						btnPurchase.setText(String.format(
								getString(R.string.btn_purchase), priceStr));

					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			AppDebugLog.println("Exception in queryInAppPurchase : "
					+ e.getLocalizedMessage());
		}
	}

	/**
	 * Restore button clicked
	 * 
	 */
	private void restoreClicked() {

		startRestore();

	}

	/**
	 * Purchase button clicked
	 * 
	 */
	private void purchaseClicked() {

		// An upgraded user just sees the success state again; nobody is charged twice.
		if (isProVersion) {
			makeFullVersion(true);
		} else {
			purchaseItem();
		}

	}

	private void purchaseItem() {
		try {

			// The developer payload is sent as an empty string.
			String payload = "";
			Bundle buyIntentBundle = mService.getBuyIntent(3,
					context.getPackageName(), ITEM_SKU, "inapp", payload);

			int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");

			AppDebugLog.println("responseCode In purchaseItem : " + responseCode);

			switch (responseCode) {
			// OK
			case 0:
				// On response 0 the buy intent is launched through the activity; the purchase
				// result comes back under RC_REQUEST. The three zeros are the fill-in flag mask,
				// flags and extra flags.
				PendingIntent pendingIntent = buyIntentBundle
						.getParcelable("BUY_INTENT");
				activity.startIntentSenderForResult(
						pendingIntent.getIntentSender(), RC_REQUEST,
						new Intent(), Integer.valueOf(0), Integer.valueOf(0),
						Integer.valueOf(0));
				break;

			// Item already owned
			case 7:

				// Only informs the user; the pro flag is set through Restore, not here.
				appData.showUserAlert(activity,
						context.getString(R.string.alert_title_msg),
						context.getString(R.string.alert_body_already_purchased),
						null);

				break;

			// Other codes, such as cancelled or unavailable, are ignored without a message.
			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();

			AppDebugLog.println("Exception in purchaseItem : "
					+ e.getLocalizedMessage());
		}
	}

	/**
	 * Start restore operation
	 * 
	 */
	private void startRestore() {
		try {

			// A null continuation token asks for the first page; only that page is examined, and
			// the returned token is just logged.
			Bundle ownedItems = mService.getPurchases(3,
					context.getPackageName(), "inapp", null);

			int responseCode = ownedItems.getInt("RESPONSE_CODE");

			AppDebugLog.println("responseCode In startRestore : "
					+ responseCode);

			switch (responseCode) {
			// OK
			case 0:

				AppDebugLog.println("ownedItems In startRestore : "
						+ ownedItems.size());

				ArrayList<String> ownedSkus = ownedItems
						.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

				ArrayList<String> purchaseDataList = ownedItems
						.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

				ArrayList<String> signatureList = ownedItems
						.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				String continuationToken = ownedItems
						.getString("INAPP_CONTINUATION_TOKEN");

				AppDebugLog.println("ownedSkus In startRestore : "
						+ ownedSkus.size());
				AppDebugLog.println("purchaseDataList In startRestore : "
						+ purchaseDataList.size());
				AppDebugLog.println("signatureList In startRestore : "
						+ signatureList.size());
				AppDebugLog.println("continuationToken In startRestore : "
						+ continuationToken);

				// The three lists line up by index. The first case-insensitive match of ITEM_SKU
				// unlocks and returns, so the failure alert below appears only when nothing
				// matches, including an empty list.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					String sku = ownedSkus.get(i);

					AppDebugLog.println("Purchased Item in startRestore : "
							+ sku + " : " + purchaseData + " : " + signature);

					if (sku.equalsIgnoreCase(ITEM_SKU)) {
						makeFullVersion(true);
						return;
					}
				}

				appData.showUserAlert(
						activity,
						context.getString(R.string.alert_title_error),
						context.getString(R.string.alert_body_unable_to_restore),
						null);
				break;

			default:
				break;
			}
		} catch (Exception e) {
			// Any exception, including a call made while mService is null, shows the
			// restore-failed alert.
			e.printStackTrace();

			appData.showUserAlert(activity,
					context.getString(R.string.alert_title_error),
					context.getString(R.string.alert_body_restore_failed), null);

			AppDebugLog.println("Exception In startRestore : "
					+ e.getLocalizedMessage());

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppDebugLog.println("onActivityResult of ProVersionFragment: "
				+ requestCode + "," + resultCode + "," + data);

		// Other request codes go straight to super.
		if (requestCode == RC_REQUEST) {

			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			AppDebugLog.println("responseCode in onActivityResult : "
					+ responseCode);
			AppDebugLog.println("dataSignature in onActivityResult : "
					+ dataSignature);
			AppDebugLog.println("purchaseData in onActivityResult : "
					+ purchaseData);

			// The decision rests on resultCode; if the purchase JSON lacks productId or
			// purchaseToken, the catch logs it and nothing is unlocked.
			if (resultCode == Activity.RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					purchaseToken = jo.getString("purchaseToken");
					AppDebugLog.println("sku In onActivityResult : " + sku);
					AppDebugLog.println("purchaseToken In onActivityResult : "
							+ purchaseToken);

					makeFullVersion(true);

				} catch (Exception e) {
					e.printStackTrace();

					AppDebugLog
							.println("Exception In onActivityResult : "
									+ e.getLocalizedMessage());
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Update the UI if Pro version is purchased
	 * 
	 * @param isShowAlert whether to show the purchase success alert
	 */
	private void makeFullVersion(boolean isShowAlert) {

		if (isShowAlert) {
			appData.showUserAlert(activity,
					context.getString(R.string.alert_title_msg),
					context.getString(R.string.alert_body_purchase_success), null);
		}

		// Hides the purchase and restore buttons, saves the flag in both places, and asks the
		// activity to hide all ads.
		view.findViewById(R.id.btnContainer).setVisibility(View.GONE);
		txtInApp.setText(getString(R.string.msg_already_pro));

		appData.setProVersion(true);
		isProVersion = true;

		activity.hideAllAdViews();
	}

	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		// The developer payload is not checked; every purchase is accepted.
		return true;
	}

	@Override
	public void onClick(View v) {
		// Sends clicks by view id; both buttons share this listener through setListeners.
		int id = v.getId();

		switch (id) {

		case R.id.btnPurchase:
			purchaseClicked();
			break;

		case R.id.btnRestore:
			restoreClicked();
			break;

		default:
			break;
		}

	}

	public AdView getmAdView() {
		return mAdView;
	}

	@Override
	public void displayAd(boolean showAd) {
		// Toggles the ad's visibility; this is the ActivityAdMobInterface hook given to
		// CustomAdListener.
		if (showAd) {
			mAdView.setVisibility(View.VISIBLE);
		} else {
			mAdView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		AppDebugLog.println("In onResume of ProVersionFragment : ");

		super.onResume();

		// mAdView is set only after the view is created, so each lifecycle call checks for null.
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	/** Called when the fragment is paused */
	@Override
	public void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}

		super.onPause();
	}

	/** Called before the fragment is destroyed */
	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}

		// Unbinds only while connected: mService is non-null only from onServiceConnected until a
		// disconnect.
		if (mService != null) {
			activity.unbindService(mServiceConn);
		}

		super.onDestroy();
	}

}
