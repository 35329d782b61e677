/*
 * Hosts the backup screen's two options, export and import, and sends each tap to the matching
 * screen. Export always opens ExportContactsActivity. Import opens VCFListActivity when
 * ApplicationData already holds VCF files; otherwise it opens the system file picker, and a
 * successful pick opens ImportContactsActivity with the file path in the "vCardPath" extra. A
 * banner ad is requested only when isProVersion is false, stays hidden until displayAd reports
 * success, and follows the fragment's resume, pause and destroy calls.
 */
package com.norrozo.ui.backup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrozo.custom.ActivityAdMobInterface;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.data.ApplicationData;
import com.norrozo.ui.MainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meex.duplicatecontacts.deletemultiplecontacts.NorroZo;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

public class BackUpContactsFragment extends Fragment implements
		View.OnClickListener, ActivityAdMobInterface {

	/**
	 * Cached root view. Once it is set, later onCreateView calls return it as is, so inflation,
	 * view lookups and initialize run once per fragment instance.
	 */
	private View view = null;
	private MainActivity activity;

	/* ADMOB */
	private AdView mAdView;
	/* ADMOB */

	private View viewExportContacts;
	private View viewImportContacts;
	private ApplicationData appData;

	/**
	 * Expected tag values of the two option containers, parsed in optionSelected.
	 */
	private final int OPTION_EXPORT = 1;
	private final int OPTION_IMPORT = 2;

	/**
	 * Request code that routes the picker's result back into onActivityResult.
	 */
	private static final int FILE_SELECT_CODE = 1111;

	public void tabChanged() {

	}

	public void tabUnSelected() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_backup_contacts,
					container, false);
			viewExportContacts = view.findViewById(R.id.exportContainer);
			viewImportContacts = view.findViewById(R.id.importContainer);
			mAdView = view.findViewById(R.id.adView);
			// Runs after the three views are found, because loadAds and setListeners use them.
			initialize();
		}
		return view;
	}

	private void initialize() {
		appData = ApplicationData.getSharedInstance();
		// The cast requires the host to be MainActivity; this reference is then the context for
		// every screen the fragment launches.
		activity = (MainActivity) getActivity();
		loadAds();
		setListeners();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		/* ADMOB */
		mAdView = view.findViewById(R.id.adView);
		// After a configuration change the ad view is looked up again from the cached root and
		// handed to ApplicationData.renewAd.
		appData.renewAd(mAdView);
		/* ADMOB */

	}

	private void loadAds() {
		// Starts hidden and only displayAd makes it visible; for a pro user no request is sent at
		// all.
		mAdView.setVisibility(View.GONE);
		if (!appData.isProVersion()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			mAdView.setAdListener(new CustomAdListener(this));
		}
	}

	private void setListeners() {
		viewExportContacts.setOnClickListener(this);
		viewImportContacts.setOnClickListener(this);
	}

	private void optionSelected(View view) {

		// The tag is set in the layout and must parse as an integer. For example, tag "2" with an
		// empty VCF list leads to selectVCFFile, while any number other than 1 or 2 matches no
		// case and the tap does nothing.
		int tag = Integer.parseInt(view.getTag().toString());
		switch (tag) {

		case OPTION_EXPORT:
			goToExport();
			break;

		case OPTION_IMPORT:
			// Files already known to ApplicationData are listed first; the picker is the fallback
			// when there are none.
			if (appData.getVcfFiles().size() > 0) {
				Intent intent = new Intent(activity, VCFListActivity.class);
				activity.startActivity(intent);
			} else {
				selectVCFFile();
			}

			break;
		}
	}

	private void goToExport() {
		Intent intent = new Intent(activity, ExportContactsActivity.class);
		activity.startActivity(intent);
	}

	private void selectVCFFile() {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Restricts the picker to the vCard MIME type; the chooser lets the user pick which app
		// supplies the file.
		intent.setType("text/x-vcard");
		try {
			startActivityForResult(
					Intent.createChooser(intent,
							getString(R.string.lbl_select_vcf)),
					FILE_SELECT_CODE);
		} catch (Exception ex) {
			// A picker that cannot start is only logged, so the tap then has no visible effect.
			ex.printStackTrace();
			AppDebugLog
					.println("Exception In selectVCFFile : " + ex.getLocalizedMessage());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppDebugLog.println("In onActivityResult : " + requestCode + " : " + resultCode
				+ " : " + data);
		// Stays empty on cancel, on null data or on another request code, and the length check
		// below then launches nothing.
		String vCardPath = "";
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {
				switch (requestCode) {
				case FILE_SELECT_CODE:
					Uri uri = data.getData();
					String path = ApplicationData.getPath(NorroZo
							.getAppContext(), uri);
					// When ApplicationData.getPath cannot resolve the content URI, the URI's own
					// path component is used instead.
					if (path == null) {
						path = uri.getPath();
					}
					vCardPath = path;
					AppDebugLog.println("Path In onActivityResult : " + vCardPath);
					break;
				}
			}
		}
		AppDebugLog.println("vCardPath In onActivityResult : " + vCardPath);
		if (vCardPath != null && vCardPath.length() > 0) {
			Intent intent = new Intent(activity, ImportContactsActivity.class);
			intent.putExtra("vCardPath", vCardPath);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		optionSelected(v);
	}

	/* ADMOB */
	public AdView getmAdView() {
		return mAdView;
	}

	@Override
	public void displayAd(boolean isAdSucceed) {
		if (isAdSucceed) {
			mAdView.setVisibility(View.VISIBLE);
		} else {
			mAdView.setVisibility(View.GONE);
		}
	}

	/* ADMOB */
	@Override
	public void onResume() {
		AppDebugLog.println("In onResume of BackUpContactsFragment : ");
		super.onResume();

		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onPause() {
		if (mAdView != null) {
			// The ad view is paused and destroyed before the fragment's own super calls, and
			// resumed after super.onResume.
			mAdView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}
	/* ADMOB */
}
