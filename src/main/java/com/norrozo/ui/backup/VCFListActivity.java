/*
 * Lists the VCF files held by ApplicationData, sorted, and opens ImportContactsActivity with the
 * "vCardPath" extra for whichever file the user taps. A toolbar menu item also offers the system
 * picker for a vCard; its result is handled the same way as in the backup fragment, falling back
 * to the URI's own path when ApplicationData.getPath returns null. The list and the click handler
 * share the vcfFiles field, so adapter positions and click positions refer to the same entries. A
 * banner ad is loaded only when isProVersion is false and is shown only after displayAd reports
 * success.
 */
package com.norrozo.ui.backup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norrozo.custom.ActivityAdMobInterface;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.VCFFile;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meex.duplicatecontacts.deletemultiplecontacts.NorroZo;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class VCFListActivity extends AppCompatActivity implements ActivityAdMobInterface, AdapterView.OnItemClickListener {

	/**
	 * Request code matched in onActivityResult to recognise the picker's result.
	 */
	private static final int FILE_SELECT_CODE = 1111;
	private ApplicationData appData;
	private Toolbar toolbar;

	/* ADMOB */
	private AdView mAdView;
	/* ADMOB */

	private ArrayList<VCFFile> vcfFiles;
	/**
	 * Created in initialize and used by the adapter to inflate each row, so it must be set before
	 * setList.
	 */
	private LayoutInflater inflater;
	private ListView listView;
	private VCFListAdapter adapter;

	/**
	 * Reference to the open-file menu item, set while the menu is built and again when the item is
	 * tapped.
	 */
	private MenuItem btnOpenFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vcflist);

		toolbar = findViewById(R.id.toolbar);
		listView = findViewById(R.id.listView);
		mAdView = findViewById(R.id.adView);

		initialize();
	}

	/* ADMOB */
	@Override
	public void onResume() {
		super.onResume();

		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onPause() {
		if (mAdView != null) {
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

	private void initialize() {
		setToolbar();
		appData = ApplicationData.getSharedInstance();
		inflater = LayoutInflater.from(this);
		vcfFiles = appData.getVcfFiles();
		// Sorting by VCFFile's natural order happens before the adapter is attached, so row
		// positions and onItemClick positions agree from the first draw.
		Collections.sort(vcfFiles);
		// Runs after appData is assigned, because loadAds checks isProVersion.
		loadAds();
		setInitialUI();
		setListeners();
		setList();
	}

	private void setToolbar() {
		setSupportActionBar(toolbar);
		// getSupportActionBar is only non-null here because setSupportActionBar was called on the
		// line above.
		getSupportActionBar().setTitle(getString(R.string.title_toolbar));
		toolbar.setTitleTextColor(ContextCompat.getColor(this,
				R.color.toolbar_title_txt_color));

		Drawable btnBack = ContextCompat.getDrawable(this,
				R.drawable.icon_back);
		// SRC_ATOP tints only the icon's opaque pixels with the toolbar menu colour.
		btnBack.setColorFilter(
				ContextCompat.getColor(this, R.color.toolbar_menu_btn_color),
				PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(btnBack);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backClicked();
			}
		});

	}

	private void backClicked() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_vcf_files, menu);

		btnOpenFile = menu.findItem(R.id.action_select_vcf_file);
		Drawable openFileDrawable = ContextCompat.getDrawable(this, R.drawable.icon_open_file);
		// The open-file icon is tinted the same way as the back arrow, using the toolbar icon
		// colour.
		openFileDrawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
		btnOpenFile.setIcon(openFileDrawable);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for unknown item ids so the system can continue its normal menu handling;
		// action_checkbox is consumed with no action.
		boolean retValue = false;

		int id = item.getItemId();

		switch (id) {
		case R.id.action_select_vcf_file:
			retValue = true;
			btnOpenFile = item;
			selectVCFFile();
			break;

		case R.id.action_checkbox:
			retValue = true;
			break;
		}

		return retValue;
	}

	private void setInitialUI() {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		/* ADMOB */
		mAdView = findViewById(R.id.adView);
		// After a configuration change the ad view is looked up again and handed to
		// ApplicationData.renewAd.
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

	}

	private void selectVCFFile() {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Restricts the picker to the vCard MIME type; a picker that cannot start is only logged.
		intent.setType("text/x-vcard");
		try {
			startActivityForResult(
					Intent.createChooser(intent,
							getString(R.string.lbl_select_vcf)),
					FILE_SELECT_CODE);
		} catch (Exception ex) {
			ex.printStackTrace();
			AppDebugLog.println(
					"Exception In selectVCFFile : " + ex.getLocalizedMessage());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppDebugLog.println(
				"In onActivityResult : " + requestCode + " : " + resultCode + " : " + data);
		// Stays empty on cancel, on null data or on another request code, so the length check
		// below launches nothing in those cases.
		String vCardPath = "";
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {
				switch (requestCode) {
				case FILE_SELECT_CODE:
					Uri uri = data.getData();
					String path = ApplicationData.getPath(NorroZo.getAppContext(), uri);
					if (path == null) {
						path = uri.getPath();
					}
					vCardPath = path;
					AppDebugLog
							.println("Path In onActivityResult : " + vCardPath);
					break;
				}
			}
		}
		AppDebugLog.println("vCardPath In onActivityResult : " + vCardPath);
		if (vCardPath != null && vCardPath.length() > 0) {
			Intent intent = new Intent(this, ImportContactsActivity.class);
			intent.putExtra("vCardPath", vCardPath);
			startActivity(intent);
		}
	}

	/* Adapter related methods */

	private void setList() {

		// The adapter and click listener are attached once; a later call leaves the existing
		// adapter in place.
		if (adapter == null) {
			adapter = new VCFListAdapter();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AppDebugLog.println(
				"position In onItemClick : " + position);

		// The position indexes vcfFiles directly, which is valid because the adapter reads the
		// same list in the same order.
		VCFFile vcfFile = vcfFiles.get(position);
		if (vcfFile != null) {
			String vCardPath = vcfFile.getFilePath();
			// Entries with a null or empty path are ignored, so tapping them does nothing.
			if (vCardPath != null && vCardPath.length() > 0) {
				Intent intent = new Intent(this, ImportContactsActivity.class);
				intent.putExtra("vCardPath", vCardPath);
				startActivity(intent);
			}
		}
	}

	private class VCFListAdapter extends BaseAdapter{

	    @Override
		public int getCount() {
			return vcfFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return vcfFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the item id, since the entries carry no id of their own.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			CellHolder holder;

			// A new row is inflated only when there is no view to recycle; the holder kept in the
			// tag avoids repeated findViewById calls on reused rows.
			if (view == null) {
				view = inflater.inflate(R.layout.cell_vcf_list, null);

				holder = new CellHolder();
				holder.txtFileName = view.findViewById(R.id.txtFileName);
				holder.txtContactCount = view.findViewById(R.id.txtCount);

				view.setTag(holder);
			} else {
				holder = (CellHolder) view.getTag();
			}

			VCFFile vcfFile = vcfFiles.get(position);
			String fileName = vcfFile.getFileName();
			AppDebugLog.println("In getView : "+position+" : "+fileName);
			holder.txtFileName.setText(fileName);

			// The count is formatted as a string argument into the no_of_contacts resource; for
			// example, a count of 12 is passed as "12".
			holder.txtContactCount.setText(String.format(Locale.getDefault(),getString(R.string.no_of_contacts), Integer.toString(vcfFile.getContactCount())));
			return view;
		}

		private class CellHolder {
			TextView txtFileName;
			TextView txtContactCount;
		}
	}

	/* Adapter related methods */

	@Override
	public void displayAd(boolean isAdSucceed) {
		// Shows the banner only after a successful load and hides it otherwise, so a failed load
		// leaves no empty space.
		if (isAdSucceed) {
			mAdView.setVisibility(View.VISIBLE);
		} else {
			mAdView.setVisibility(View.GONE);
		}
	}

}
