/*
 * Shows groups of contacts that the shared ApplicationData holds in a hash map, and lets the user
 * pick groups to merge into single contacts. Each row comes from an entry of the sorted key list;
 * the part after "&&" is the map key for that row's group. Row checkboxes and the toolbar checkbox
 * edit one shared selection, and the merge button appears only while something is selected.
 * Confirming the merge starts a background task that first drops selections overlapping earlier
 * ones, then merges each group, stores the result and renames its image. When the task ends,
 * change flags are set and an interstitial ad is shown; closing that ad finishes the activity.
 */
package com.norrozo.ui.manage;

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
import java.util.Set;

public class DuplicateEmailsActivity extends CustomActivity implements View.OnClickListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener, InterstitialAdInterface {

    /**
     * Created on the first merge and reused afterwards; the background task sets its maximum and
     * progress.
     */
    private ProgressDialog mProgressDialog;
    private String progressBarMsg = "";
    private DuplicateEmailAdapter adapter;
    private ListView listview;
    private ApplicationData appData;
    private MenuItem btnMerge;
    /**
     * Map from group key to the contacts in that group, shared with ApplicationData rather than
     * copied here.
     */
    private HashMap<String, ArrayList<Contact>> duplicateEmailHashmap;
    /**
     * Holds full list entries, "&&" part included, not bare map keys; getView, both checkbox
     * handlers and the merge task all compare against these strings.
     */
    private ArrayList<String> selectedContactKeys;
    /**
     * Mirrors the toolbar checkbox icon, so a tap on that icon knows whether to select all or
     * clear.
     */
    private boolean isSelectAll;
    private Set<String> keys;

    private Toolbar toolbar;
    /**
     * Kept in step with selectedContactKeys by both checkbox handlers; it decides whether the
     * merge button is visible.
     */
    private int selectCount;
    private MenuItem btnCheckBox;
    private ArrayList<String> keyList;
    /**
     * Gives the row order: position n in the list shows the group of entry n.
     */
    private ArrayList<String> sortedNameKeyList;
    /**
     * Entries that setRevisedMap drops from the selection; cleared at the start of each run.
     */
    private ArrayList<String> removedKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_emails);

        //Initialize toolBar
        toolbar = findViewById(R.id.toolbar);
        listview = findViewById(R.id.duplicateEmailList);

        // Runs after both views are found, because setToolbar and setList use them.
        initialize();
    }

    //Initialize all properties
    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        setToolbar();
        loadAds();
        duplicateEmailHashmap = ApplicationData.getSharedInstance().getHashMap();

        // With no map there is nothing to list, so the activity closes without building the list.
        if (duplicateEmailHashmap == null) {
            finish();
        } else {
            keyList = new ArrayList<String>(duplicateEmailHashmap.keySet());
            keys = duplicateEmailHashmap.keySet();
            isSelectAll = false;
            selectCount = 0;
            selectedContactKeys = new ArrayList<String>();
            // Rows and select-all both read from this list.
            sortedNameKeyList = appData.getSortedNameKeyList();
            removedKeys = new ArrayList<String>();
            setList();
        }

    }

    /**
     * Load ads we are going to use.
     */
    private void loadAds() {
        // The ad is requested now so it is ready when merging ends; registering this activity
        // sends adClosed back here.
        super.setDialogShown(false);
        super.setInterstitialAdUnitId(getString(R.string.merge_contacts_interstitial_ad_unit_id));
        super.setInterstitialAdInterface(this);
        super.loadInterstitialAd();  //load interstitial ad
    }

    /**
     * Leaving after a merge goes through the ad, because onPostExecute shows it and closing it
     * ends up here.
     */
    @Override
    public void adClosed() {
        finish();
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_duplicate_emails));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
        Drawable btnBack = ContextCompat.getDrawable(this, R.drawable.icon_back);
        btnBack.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(btnBack);

        // The navigation icon closes the screen the same way the back handler does.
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_merge_with_selection, menu);
        btnMerge = menu.findItem(R.id.action_merge);
        Drawable merge = ContextCompat.getDrawable(this, R.drawable.icon_merge);
        merge.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnMerge.setIcon(merge);
        btnMerge.setVisible(false);


        btnCheckBox = menu.findItem(R.id.action_checkbox);
        Drawable checkbox = ContextCompat.getDrawable(this, R.drawable.icon_unchecked);
        checkbox.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnCheckBox.setIcon(checkbox);

        if (duplicateEmailHashmap.size() <= 0) {
            btnCheckBox.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The tapped item is stored into its field first, so the handlers change the icon or
        // visibility of that same item.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_checkbox:
                btnCheckBox = item;
                checkBoxClicked();
                return true;

            case R.id.action_merge:
                btnMerge = item;
                mergeClicked();
                return true;
            default:
                return false;
        }
    }

    /**
     * With an empty selection nothing happens; otherwise the activity is the dialog's listener, so
     * onClick(DialogInterface, int) receives the answer.
     */
    private void mergeClicked() {
        if (selectedContactKeys.size() > 0) {
            ApplicationData.showConfirmationAlert(DuplicateEmailsActivity.this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_automerge), getString(R.string.button_ok), getString(R.string.button_cancel), DuplicateEmailsActivity.this);
        }
    }

    /**
     * The selection is cleared first so select-all never adds duplicates. Example: 3 rows, none
     * selected: a tap adds all 3 entries, selectCount becomes 3 and merge shows; a second tap
     * leaves the selection empty, selectCount 0 and merge hidden.
     */
    private void checkBoxClicked() {
        selectedContactKeys.clear();
        if (!isSelectAll) {
            isSelectAll = true;
            btnCheckBox.setIcon(R.drawable.icon_checked);
            for (String key : sortedNameKeyList) {
                selectedContactKeys.add(key);
            }
            selectCount = selectedContactKeys.size();
        } else {
            isSelectAll = false;
            selectCount = 0;
            btnCheckBox.setIcon(R.drawable.icon_unchecked);
        }
        if (selectCount > 0) {
            btnMerge.setVisible(true);
        } else {
            btnMerge.setVisible(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter is built only once; later calls just redraw rows. The empty view shows its
     * message when the adapter reports no rows.
     */
    private void setList() {
        if (adapter == null) {
            adapter = new DuplicateEmailAdapter(this);
            listview.setAdapter(adapter);
            listview.setEmptyView(findViewById(R.id.msgDuplicateEmail));
            listview.setOnItemClickListener(this);
        }
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.checkBox:
                checkBoxClicked(view);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, SelectMergeContactsActivity.class);
        i.putExtra("position", position);
        startActivity(i);
    }

    /**
     * Only the positive button acts; the confirm dialog is dismissed before the progress dialog
     * shows.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.cancel();
            progressBarMsg = getResources().getString(R.string.alert_body_duplicate_emails_merging);
            showProgressDialog();
            MergeContactsTask mergeContactsTask = new MergeContactsTask();
            mergeContactsTask.execute();
        }
    }

    private class MergeContactsTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Captured when the task is constructed, so it holds the selection size at confirmation
         * time, and again once setRevisedMap has pruned the selection, so the bar ends full.
         */
        int total = selectedContactKeys.size();

        @Override
        protected Void doInBackground(Void... voids) {
            AppDebugLog.println("total in MergeContactsTask : " + total);
            mProgressDialog.setMax(total);
            setRevisedMap();
            total = selectedContactKeys.size();
            for (String contactKey : selectedContactKeys) {
                int pos = selectedContactKeys.indexOf(contactKey);
                // Every selected entry is expected to hold a part after "&&", since index 1 is
                // read directly.
                String[] splitString = contactKey.split("&&");
                String key = splitString[1];
                AppDebugLog.println("key in MergeContactsTask : " + key);
                ArrayList<Contact> similarContacts = duplicateEmailHashmap.get(key);
                AppDebugLog.println("contacts in MergeContactsTask : " + similarContacts);
                // Missing or empty groups are skipped and publish no progress; a group whose merge
                // returns null still publishes.
                if (similarContacts != null && similarContacts.size() > 0) {
                    Contact mergedContact = appData.getMergedContact(similarContacts);
                    if (mergedContact != null) {
                        // Each original is flagged merged and updated, taken out of the in-memory
                        // contact list, and added once to the merged contact's duplicates.
                        ArrayList<Contact> duplicateContacts = mergedContact.getDuplicateContacts();
                        for (int i = 0; i < similarContacts.size(); i++) {
                            Contact contact = similarContacts.get(i);
                            contact.setMerged(true);
                            appData.updateContact(contact);
                            if (appData.getContacts().contains(contact)) {
                                appData.getContacts().remove(contact);
                            }
                            if (!duplicateContacts.contains(contact)) {
                                duplicateContacts.add(contact);
                            }
                        }
                        // The merged contact is inserted before its id is read for the image file
                        // name.
                        appData.insertContact(mergedContact);

                        int contactId = (int) mergedContact.getId();
                        String imgPath = mergedContact.getImage();

                        AppDebugLog.println("mergedContact Old imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);
                        File imgFile = new File(imgPath);
                        AppDebugLog.println("Img File : " + imgFile.exists() + " : " + imgFile.getAbsolutePath());
                        // Example: id 57 gives "<image directory>/contact_img_57.jpg".
                        imgPath = appData.getImageDirectory().getAbsolutePath() + File.separator + String.format("contact_img_%s.jpg", contactId);
                        // The existing image file is moved to the id-based name, and once it has
                        // moved the new path is stored on the contact.
                        if (imgFile.renameTo(new File(imgPath))) {
                            mergedContact.setImage(imgPath);
                        }
                        // A second update saves the image path to the stored merged contact.
                        appData.updateContact(mergedContact);

                        AppDebugLog.println("mergedContact imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);

                    }
                    publishProgress(pos + 1);

                }
            }
            return null;
        }

        /**
         * Runs on the UI thread; the maximum is set again because total may have shrunk after
         * pruning.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mProgressDialog != null) {
                mProgressDialog.setMax(total);
                mProgressDialog.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            cancelProgressDialog();
            appData.isAnyContactMerged = true;
            appData.isAnyContactModified = true;
            DuplicateEmailsActivity.super.showInterstitialAd();
        }
    }

    /**
     * Reads the activity's map, sorted list and selection directly; getItem and getItemId carry no
     * data, since row clicks use only the position.
     */
    private class DuplicateEmailAdapter extends BaseAdapter {
        Context context;
        LayoutInflater mInflater;
        /**
         * Overwritten on every getView call with the group of the row being drawn.
         */
        ArrayList<Contact> similarContacts;

        public DuplicateEmailAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return duplicateEmailHashmap.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            cellHolder holder;
            Bitmap bm;
            if (view == null) {
                view = mInflater.inflate(R.layout.cell_duplicateemails, null);
                holder = new cellHolder();
                holder.nameHeading = view.findViewById(R.id.duplicateEmailHeading);
                holder.similarNames = view.findViewById(R.id.duplicateEmailNames);
                holder.key = view.findViewById(R.id.keyDuplicateEmail);
                holder.image = view.findViewById(R.id.duplicateEmailContactImage);
                holder.checkbox = view.findViewById(R.id.checkBox);
                holder.contactCircle = view.findViewById(R.id.contactImageCircle);
                view.setTag(holder);
            } else {
                holder = (cellHolder) view.getTag();
            }

            String listEntry = sortedNameKeyList.get(position);
            String[] splitString = listEntry.split("&&");
            // Entries with no part after "&&" leave the row's views as they were.
            if (splitString.length >= 2) {
                String key = splitString[1];
                similarContacts = duplicateEmailHashmap.get(key);
                if (similarContacts != null && similarContacts.size() > 0) {
                    // The first contact names the heading and the rest are joined by spaces.
                    // Example: Ann, Bob, Cy gives heading "Ann" and names "Bob Cy".
                    String similarNames = "";
                    holder.nameHeading.setText(similarContacts.get(0).getName());
                    for (int i = 1; i < similarContacts.size(); i++) {
                        Contact contact = similarContacts.get(i);
                        if (i == 1) {
                            similarNames += contact.getName();
                        } else {
                            similarNames += " " + contact.getName();
                        }
                    }

                    holder.similarNames.setText(similarNames);
                    holder.key.setText(key);

                    //Decode the image of the first contact
                    bm = BitmapFactory.decodeFile(similarContacts.get(0).getImage());

                    // Both views are hidden first so a recycled row ends up showing only one of
                    // them.
                    holder.image.setVisibility(View.GONE);
                    holder.contactCircle.setVisibility(View.GONE);

                    if (bm == null) {
                        holder.contactCircle.setVisibility(View.VISIBLE);
                        String name = similarContacts.get(0).getName();
                        // An empty name becomes "#" so substring(0, 1) has a character to take.
                        if (name.length() <= 0) {
                            name = "#";
                        }
                        String firstLetterStr = name.substring(0, 1);
                        holder.contactCircle.setFirstLetter(firstLetterStr);
                        holder.contactCircle.setCircleColor(similarContacts.get(0).getContactImgCircleColor());
                        holder.contactCircle.setTag(position);
                    } else {
                        holder.image.setVisibility(View.VISIBLE);
                        holder.image.setImageBitmap(bm);
                        holder.image.setTag(position);
                    }

                    // The full entry is both the lookup and the tag, so the click handler toggles
                    // the same string this check reads.
                    boolean isChecked = selectedContactKeys.contains(listEntry);
                    if (isChecked) {
                        holder.checkbox.setImageResource(R.drawable.checked);
                    } else {
                        holder.checkbox.setImageResource(R.drawable.unchecked);
                    }
                    holder.checkbox.setColorFilter(ContextCompat.getColor(DuplicateEmailsActivity.this, R.color.colorAccent));
                    holder.checkbox.setTag(listEntry);
                    holder.checkbox.setOnClickListener(DuplicateEmailsActivity.this);
                }
            }
            return view;
        }

        private class cellHolder {
            TextView nameHeading, similarNames;
            ImageView image;
            ImageView checkbox;
            TextView key;
            ContactImageView contactCircle;
        }
    }

    /**
     * Toggles one entry. Example: 2 rows, one already selected: selecting the other makes
     * selectCount 2, equal to the row count, so the toolbar icon turns checked. Unselecting any
     * row always clears select-all.
     */
    private void checkBoxClicked(View view) {
        ImageView checkBox = (ImageView) view;
        String key = (String) checkBox.getTag();
        boolean isChecked = selectedContactKeys.contains(key);
        AppDebugLog.println("In checkBoxClicked : " + key);
        if (!isChecked) {
            selectCount++;
            selectedContactKeys.add(key);
            if (selectCount == sortedNameKeyList.size()) {
                isSelectAll = true;
                btnCheckBox.setIcon(R.drawable.icon_checked);
            }
        } else {
            selectCount--;
            selectedContactKeys.remove(key);
            isSelectAll = false;
            btnCheckBox.setIcon(R.drawable.icon_unchecked);
        }

        if (selectCount > 0) {
            btnMerge.setVisible(true);
        } else {
            btnMerge.setVisible(false);
        }
        // Redraws the rows so the tapped checkbox shows its new image.
        setList();
    }

    /**
     * Prunes the selection so that no contact falls into two merges. For each entry not yet
     * removed, every later entry whose group contains one of its contacts, by Contact.contains, is
     * marked removed. Example: selection A, B, C where A and C share a contact: C is marked, B is
     * checked only against C, and the selection becomes A, B.
     */
    private void setRevisedMap() {
        removedKeys.clear();
        AppDebugLog.println("Before selectedContactKeys in setRevisedMap : " + selectedContactKeys.size());
        for (String selectedContactKey : selectedContactKeys) {
            AppDebugLog.println("selectedContactKey in setRevisedMap : " + selectedContactKey);
        }
        // Index-based, so inner scans start after i and only later entries can be dropped.
        for (int i = 0; i < selectedContactKeys.size(); i++) {
            String selectedContactKey = selectedContactKeys.get(i);
            if (!removedKeys.contains(selectedContactKey)) {
                String[] splitString = selectedContactKey.split("&&");
                if (splitString.length > 1) {
                    String key = splitString[1];
                    ArrayList<Contact> similarContacts = duplicateEmailHashmap.get(key);
                    if (similarContacts != null) {
                        for (Contact contact : similarContacts) {
                            for (int j = i + 1; j < selectedContactKeys.size(); j++) {
                                String key1 = selectedContactKeys.get(j);
                                String[] splitString1 = key1.split("&&");
                                // Later entries are also read at index 1 without a length check.
                                key1 = splitString1[1];
                                ArrayList<Contact> similarContacts1 = duplicateEmailHashmap.get(key1);
                                if (similarContacts1 != null) {
                                    if (similarContacts1.contains(contact)) {
                                        if (!removedKeys.contains(selectedContactKeys.get(j))) {
                                            removedKeys.add(selectedContactKeys.get(j));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        AppDebugLog.println("removedKeys in setRevisedMap : " + removedKeys.size());
        // Removal waits until the scan ends so the scan's indexes stay valid.
        for (String removedKey : removedKeys) {
            AppDebugLog.println("removedKey in setRevisedMap : " + removedKey);

            if (selectedContactKeys.contains(removedKey)) {
                selectedContactKeys.remove(removedKey);
            }
        }

        AppDebugLog.println("After selectedContactKeys in setRevisedMap : " + selectedContactKeys.size());
    }

    /**
     * Each show resets progress and maximum to 0, and the dialog cannot be cancelled by the user
     * while merging runs.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setMessage(progressBarMsg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(0);
        mProgressDialog.show();
    }

    /**
     * Does nothing if no merge has ever created the dialog.
     */
    private void cancelProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
    }
}
