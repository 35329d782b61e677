/*
 * Shows the groups of duplicate contacts held in the shared ApplicationData map and can merge
 * every group at once. initialize reads the sorted name keys and the key-to-contacts map; with no
 * map the activity finishes, otherwise the list adapter is built. The merge menu item opens a
 * confirmation alert, and its positive button shows a progress dialog and starts a background task
 * that folds each group into its first contact and updates ApplicationData. When the task ends it
 * sets the modified and merged flags and shows an interstitial ad; adClosed then finishes the
 * activity. Tapping a row opens SelectMergeContactsActivity with the row position.
 */
package com.norrozo.ui.manage;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomActivity;
import com.norrozo.custom.InterstitialAdInterface;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DuplicateContactsActivity extends CustomActivity implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, InterstitialAdInterface {

	private Toolbar toolbar;
	private ListView listview;
	private ApplicationData appData;
	/**
	 * Each entry is split on "&&", and its second part is the key into duplicateContactHashMap, so
	 * "Anna&&k1" selects the group stored under "k1".
	 */
	private ArrayList<String> sortedNameKeyList;
	private HashMap<String, ArrayList<Contact>> duplicateContactHashMap;
	/**
	 * Copy of the map's keys in the map's own iteration order, which the merge task walks; this
	 * order is separate from sortedNameKeyList.
	 */
	private ArrayList<String> keyList;
	private DuplicateContactAdapter adapter;
	private MenuItem btnMerge;
	/**
	 * Read by onCreateDialog when the progress dialog is built, so it is set before showDialog is
	 * called.
	 */
	private String progressBarMsg = "";
	public static final int	DIALOG_PROGRESS = 0;
	private ProgressDialog mProgressDialog;
	private boolean isTablet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_duplicate_contacts);
		toolbar =  findViewById(R.id.toolbar);
		listview = findViewById(R.id.duplicateContactList);
		initialize();
	}

	private void initialize()
	{
		appData = ApplicationData.getSharedInstance();
		appData.setActivityOrientation(this);
		setToolbar();
		loadAds();
		sortedNameKeyList = appData.getSortedNameKeyList();
		duplicateContactHashMap = appData.getHashMap();
		// Without a map there is nothing to list, so the activity ends before any adapter is made.
		if(duplicateContactHashMap == null)
		{
			finish();
		}
		else
		{
			keyList = new ArrayList<>(duplicateContactHashMap.keySet());
			setList();
		}
	}

	private void loadAds()
	{
		// The ad is loaded here, well before merging ends, so that it can be shown from
		// onPostExecute.
		super.setDialogShown(false);
		super.setInterstitialAdUnitId(getString(R.string.merge_contacts_interstitial_ad_unit_id));
		super.setInterstitialAdInterface(this);
		super.loadInterstitialAd();
	}

	@Override
	public void adClosed() {
		finish();
	}

	private void setToolbar()
	{
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.title_duplicate_contacts));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color)); // this is to change the color of title of toolbar
		Drawable btnBack = ContextCompat.getDrawable(this, R.drawable.icon_back);
		btnBack.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(btnBack);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backClicked();
			}
		});
	}

	private void backClicked()
	{
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_merge, menu);
		btnMerge = menu.findItem(R.id.action_merge);
		Drawable merge = ContextCompat.getDrawable(this,R.drawable.icon_merge);
		merge.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
		btnMerge.setIcon(merge);
		// With no duplicate groups the merge action is hidden, and mergeClicked also checks the
		// size again.
		if(duplicateContactHashMap.size() <= 0)
		{
			btnMerge.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_merge: {
				btnMerge = item;
				mergeClicked();
				return true;
			}
		}
		return false;
	}

	private void mergeClicked()
	{
		if(duplicateContactHashMap.size() > 0)
		{
			ApplicationData.showConfirmationAlert(DuplicateContactsActivity.this,
					getString(R.string.alert_title_confirm),
					getString(R.string.alert_body_automerge),
					getString(R.string.button_ok),
					getString(R.string.button_cancel), this);
		}
	}

	private void setList() {
		// The adapter is created and wired to the list once; later calls only refresh the rows.
		if(adapter == null) {
			adapter = new DuplicateContactAdapter(DuplicateContactsActivity.this);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(this);
			// The message view is shown in place of the list when getCount returns 0.
			listview.setEmptyView(findViewById(R.id.msgDuplicateContacts));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Only the positive button starts merging; any other button leaves the data untouched.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			dialog.cancel();
			progressBarMsg = getResources().getString(R.string.alert_body_merging);
			// Android builds the managed dialog through onCreateDialog the first time this id is
			// requested.
			showDialog(DIALOG_PROGRESS);
			MergeAllDuplicateContactsTask mergeAllDuplicateContactsTask = new MergeAllDuplicateContactsTask();
			mergeAllDuplicateContactsTask.execute();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_PROGRESS: {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(progressBarMsg);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgress(0);
				// The maximum of 100 is temporary; onProgressUpdate replaces it with the number of
				// groups.
				mProgressDialog.setMax(100);
				mProgressDialog.show();
				return mProgressDialog;
			}
			default:
				break;
		}
		return null;
	}

	private class MergeAllDuplicateContactsTask extends AsyncTask<Void, Integer, Void>
	{
		/**
		 * Captured when the task is constructed, from the same keyList the loop walks.
		 */
		int total = keyList.size();

		@Override
		protected Void doInBackground(Void... params) {
			for(String key : keyList)
			{
				// Keys come from a set, so they are distinct and indexOf gives the loop position;
				// with 5 keys, the third group publishes 3 and the dialog reads 3 of 5.
				int index = keyList.indexOf(key);
				ArrayList<Contact> contacts = duplicateContactHashMap.get(key);
				if(contacts != null && contacts.size() > 0) {
					// The first contact of a group is the one kept, and it is not flagged for
					// adding to the phone book.
					Contact mergedContact = contacts.get(0);
					mergedContact.setShouldAddToPhoneBook(false);
					ArrayList<Contact> duplicateContacts = mergedContact.getDuplicateContacts();
					// Every later contact is flagged merged, saved, dropped from the app's contact
					// list, and attached to the kept contact; the contains check stops the same
					// contact being attached twice.
					for(int i = 1 ; i < contacts.size();i++)
					{
						Contact contact = contacts.get(i);
						contact.setMerged(true);
						appData.updateContact(contact);
						if(appData.getContacts().contains(contact))
						{
							appData.getContacts().remove(contact);
						}
						if(!duplicateContacts.contains(contact)) {
							duplicateContacts.add(contact);
						}
					}

					// The id is cast to int for the file name, so id 42 gives contact_img_42.jpg
					// inside the app's image directory.
					int contactId = (int) mergedContact.getId();

					String imgPath = mergedContact.getImage();
					AppDebugLog.println("mergedContact Old imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);
					File imgFile = new File(imgPath);
					AppDebugLog.println("Img File : " + imgFile.exists() + " : " + imgFile.getAbsolutePath());
					imgPath = appData.getImageDirectory().getAbsolutePath() + File.separator + String.format("contact_img_%s.jpg", contactId);
					// The new path is kept only when the file moved.
					if (imgFile.renameTo(new File(imgPath))) {
						mergedContact.setImage(imgPath);
					}

					// The kept contact is saved whether or not its image moved.
					appData.updateContact(mergedContact);
					AppDebugLog.println("mergedContact imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);

					// Empty or missing groups publish nothing, so progress can jump over their
					// positions.
					publishProgress(index + 1);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			if (mProgressDialog != null) {
				mProgressDialog.setMax(total);
				mProgressDialog.setProgress(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Void flag) {
			// Runs on the UI thread after every group has been processed.
			dismissDialog(DIALOG_PROGRESS);
			appData.isAnyContactModified = true;
			appData.isAnyContactMerged = true;
			showInterstitialAd();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		Intent i = new Intent(this, SelectMergeContactsActivity.class);
		// The row position matches the index into sortedNameKeyList that getView used for this
		// row.
		i.putExtra("position", position);
		startActivity(i);
	}

	private class DuplicateContactAdapter extends BaseAdapter
	{
		Context context;
		LayoutInflater mInflater;
		ArrayList<Contact> similarContacts;


		public DuplicateContactAdapter(Context context)
		{
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Rows are recycled through the holder stored in the view tag. For a group [Ann, Anne, A.
		 * Smith] the heading shows "Ann" and the second line shows "Anne A. Smith". The picture is
		 * decoded from the first contact's image path, and a letter circle is used when decoding
		 * gives no bitmap.
		 */
		public View getView(int position, View v, ViewGroup parent) {
			cellHolder holder;
			String similarNames;

			if (v == null) {
				v = mInflater.inflate(R.layout.cell_duplicatecontacts, null);
				holder = new cellHolder();
				holder.nameHeading = v.findViewById(R.id.duplicateContactHeading);
				holder.similarNames = v.findViewById(R.id.duplicateContactNames);
				holder.key = v.findViewById(R.id.keyDuplicateContact);
				holder.contactCircle = v.findViewById(R.id.contactImageCircle);
				holder.image =  v.findViewById(R.id.duplicateContactsContactImage);
				v.setTag(holder);
		    } else {
		    	holder = (cellHolder) v.getTag();
		    }

		    String[] parts = sortedNameKeyList.get(position).split("&&");
		    // When an entry has no "&&" part, the row is returned without being filled.
		    if(parts.length >= 2)
		    {
		    	String key = parts[1];
				similarContacts = duplicateContactHashMap.get(key);
			    if(similarContacts != null && similarContacts.size() > 0)
			    {
			    	similarNames = "";
			    	holder.nameHeading.setText(similarContacts.get(0).getName());
			    	for(int i = 1; i < similarContacts.size(); i++)
			    	{
			    		Contact contact = similarContacts.get(i);
			    		if(i == 1)
			    		{
			    			similarNames += contact.getName();
			    		}
			    		else
			    		{
			    			similarNames += " " + contact.getName();
			    		}
			    	}
			    	holder.similarNames.setText(similarNames);
			    	holder.key.setText("All fields match.");

			    	Bitmap bm = BitmapFactory.decodeFile(similarContacts.get(0).getImage());
					// Both views are hidden first so that a recycled row does not keep the
					// visibility from its earlier group.
					holder.image.setVisibility(View.GONE);
					holder.contactCircle.setVisibility(View.GONE);
			    	if (bm != null) {

			    		holder.image.setVisibility(View.VISIBLE);
			    		holder.image.setImageBitmap(bm);
			    		holder.image.setTag(Integer.valueOf(position));
			    	} else {

						holder.contactCircle.setVisibility(View.VISIBLE);
						String name = similarContacts.get(0).getName();
			    		// An empty name shows "#" in the circle, so substring(0, 1) always has a
			    		// character to take.
			    		if (name.length() <= 0)
			    			name = "#";
			    		String firstLetterStr = name.substring(0, 1);
			    		holder.contactCircle.setFirstLetter(firstLetterStr);
			    		holder.contactCircle.setTag(Integer.valueOf(position));
			    		holder.contactCircle.setCircleColor(similarContacts.get(0).getContactImgCircleColor());
			    	}
			    }
		    }

			return v;
		}

		@Override
		public int getCount() {
			// Rows are counted from the map but filled from sortedNameKeyList, so the two need the
			// same number of entries.
			return duplicateContactHashMap.size();
		}

		@Override
		public Object getItem(int position) {
			// The click handler uses only the position, so no item object or id is supplied.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Holds the looked-up child views of one inflated row so findViewById runs only when the
		 * row is created.
		 */
		private class cellHolder
		{
			TextView nameHeading;
			TextView key;
			TextView similarNames;
			ContactImageView contactCircle;
			ImageView image;
		}

	}
}
