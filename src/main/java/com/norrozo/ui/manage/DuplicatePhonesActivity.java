/*
 * Shows groups of contacts that share a phone number, taken from the map held by the shared
 * ApplicationData, and lets the user pick groups and merge each one into a single contact. Each
 * row comes from a sortedNameKeyList entry, and the text after "&&" in that entry is the key into
 * the map. Row checkboxes and the toolbar select-all button both edit selectedContactKeys, and the
 * merge button is shown only while something is selected. Confirming the merge starts
 * MergeContactsTask, which drops later selections whose groups share a contact with an earlier one
 * and then merges the rest on a background thread under a progress dialog. When it ends, it flags
 * the shared data as changed and shows an interstitial ad; closing that ad finishes the activity.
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

/**
 * Acts as the listener for row checkbox clicks, the merge confirmation dialog, list row taps and
 * the interstitial ad's close callback.
 */
public class DuplicatePhonesActivity extends CustomActivity implements View.OnClickListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener, InterstitialAdInterface {

    private Toolbar toolbar;
    private MenuItem btnMerge, btnCheckBox;
    /**
     * True only when every entry of sortedNameKeyList is selected; it decides which icon the
     * toolbar checkbox shows and what its next tap does.
     */
    private boolean isSelectAll;
    /**
     * Kept in step with selectedContactKeys.size() by both the select-all and the per-row
     * handlers; the merge button is visible only while it is above zero.
     */
    private int selectCount;
    private ApplicationData appData;
    private DuplicatePhoneAdapter adapter;
    private ListView listview;
    /**
     * Holds full list entries, both parts around "&&", so they can be matched against
     * sortedNameKeyList and the row checkbox tags.
     */
    private ArrayList<String> selectedContactKeys;
    private HashMap<String, ArrayList<Contact>> duplicatePhoneHashmap;
    private Set<String> keys;
    /**
     * removedKeys is cleared and refilled by setRevisedMap on each merge, and lists the selected
     * entries dropped for overlapping.
     */
    private ArrayList<String> keyList, removedKeys;
    /**
     * Fixes the row order for the adapter; the part of each entry after "&&" is the key into
     * duplicatePhoneHashmap.
     */
    private ArrayList<String> sortedNameKeyList;
    private ProgressDialog mProgressDialog;
    private String progressBarMsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_duplicate_phones);

        toolbar = findViewById(R.id.toolbar);
        listview = findViewById(R.id.duplicatePhonesList);

        initialize();
    }

    private void initialize() {

        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);

        setToolbar();

        loadAds();

        // With no map set on the shared data there is nothing to show, so the activity closes
        // instead of building the list.
        duplicatePhoneHashmap = ApplicationData.getSharedInstance().getHashMap();

        if (duplicatePhoneHashmap == null) {
            finish();
        } else {
            keys = duplicatePhoneHashmap.keySet();
            keyList = new ArrayList<>(keys);

            isSelectAll = false;
            selectCount = 0;
            selectedContactKeys = new ArrayList<>();
            removedKeys = new ArrayList<>();

            sortedNameKeyList = appData.getSortedNameKeyList();

            setList();
        }
    }

    private void loadAds() {

        // Resets the ad state and registers this activity, so adClosed is called back when the
        // interstitial shown after a merge is dismissed.
        super.setDialogShown(false);
        super.setInterstitialAdUnitId(getString(R.string.merge_contacts_interstitial_ad_unit_id));
        super.setInterstitialAdInterface(this);

        super.loadInterstitialAd();

    }

    @Override
    public void adClosed() {
        // Dismissing the interstitial ends the merge flow, so the activity exits here.
        finish();
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_duplicate_phones));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        Drawable btnBack = ContextCompat.getDrawable(this, R.drawable.icon_back);
        // SRC_ATOP tints only the drawable's opaque pixels, which recolors the icon but keeps its
        // shape.
        btnBack.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_merge_with_selection, menu);

        btnMerge = menu.findItem(R.id.action_merge);
        Drawable merge = ContextCompat.getDrawable(this, R.drawable.icon_merge);
        merge.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnMerge.setIcon(merge);
        // Merge starts hidden and is shown only when selectCount becomes positive in one of the
        // checkbox handlers.
        btnMerge.setVisible(false);

        btnCheckBox = menu.findItem(R.id.action_checkbox);
        Drawable checkbox = ContextCompat.getDrawable(this, R.drawable.icon_unchecked);
        checkbox.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnCheckBox.setIcon(checkbox);

        // With no duplicate groups there is nothing to select, so the select-all button is hidden.
        if (duplicatePhoneHashmap.size() <= 0) {
            btnCheckBox.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_checkbox:
                // Stores the tapped item so the later icon and visibility changes act on it.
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

    private void mergeClicked() {
        // The confirmation alert appears only when something is selected. Its OK button reaches
        // onClick(DialogInterface, int), which starts the merge.
        if (selectedContactKeys.size() > 0) {
            ApplicationData.showConfirmationAlert(this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_automerge),
                    getString(R.string.button_ok), getString(R.string.button_cancel), this);
        }
    }

    private void checkBoxClicked() {

        // Toggles between all and none. The list is cleared in both cases and refilled from
        // sortedNameKeyList only when turning select-all on. Example: with 3 rows and 1 ticked, a
        // tap selects all 3, and a second tap clears all.
        selectedContactKeys.clear();

        if (!isSelectAll) {
            isSelectAll = true;

            btnCheckBox.setIcon(R.drawable.icon_checked);

            for (String key : sortedNameKeyList) {
                selectedContactKeys.add(key);
            }

            selectCount = selectedContactKeys.size();

        } else {
            selectCount = 0;
            isSelectAll = false;

            btnCheckBox.setIcon(R.drawable.icon_unchecked);

        }

        if (selectCount > 0) {
            btnMerge.setVisible(true);
        } else {
            btnMerge.setVisible(false);
        }

        // Redraws the rows so their checkbox images match the new selection.
        setList();
    }

    private void setList() {

        // The adapter is built and wired once; later calls only refresh it, because the adapter
        // reads the activity's fields directly.
        if (adapter == null) {
            adapter = new DuplicatePhoneAdapter(this);

            listview.setAdapter(adapter);
            listview.setEmptyView(findViewById(R.id.msgDuplicatePhone));
            listview.setOnItemClickListener(this);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the clicked row position to the next screen.
        Intent i = new Intent(this, SelectMergeContactsActivity.class);
        i.putExtra("position", position);
        startActivity(i);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Only the positive button starts work; any other button leaves the selection as it
            // was.
            dialog.cancel();

            progressBarMsg = getResources().getString(R.string.alert_body_duplicate_phones_merging);

            showProgressDialog();

            MergeContactsTask mergeContactsTask = new MergeContactsTask();
            mergeContactsTask.execute();
        }
    }

    /**
     * Runs the merge off the UI thread and publishes a 1-based count to the horizontal progress
     * dialog. When done, it hands off to the interstitial ad.
     */
    private class MergeContactsTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Read when the task is created, and read again once setRevisedMap has dropped any
         * overlapping entries from selectedContactKeys, so the bar ends full.
         */
        int total = selectedContactKeys.size();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            AppDebugLog.println("total in MergeContactsTask : " + total);

            mProgressDialog.setMax(total);

            // Check if there are any common contacts in selected keys and set them as per selectedContactKeys
            setRevisedMap();
            total = selectedContactKeys.size();

            for (String key : selectedContactKeys) {

                // Progress is the entry's position found with indexOf, plus one, so the bar counts
                // from 1 up to total as the loop advances.
                int index = selectedContactKeys.indexOf(key);

                publishProgress(index + 1);

                // Only the part after "&&" is used to look up the group in the map.
                String[] parts = key.split("&&");
                key = parts[1];

                AppDebugLog.println("key in MergeContactsTask : " + key);

                ArrayList<Contact> contacts = duplicatePhoneHashmap.get(key);

                AppDebugLog.println("contacts in MergeContactsTask : " + contacts);

                if (contacts != null && contacts.size() > 0) {

                    // getMergedContact builds one contact from the group; when it returns null the
                    // group is left untouched.
                    Contact mergedContact = appData.getMergedContact(contacts);

                    if (mergedContact != null) {

                        ArrayList<Contact> duplicateContacts = mergedContact.getDuplicateContacts();

                        // Each original is flagged as merged and saved, removed from the in-memory
                        // contact list, and added once to the merged contact's duplicate list.
                        for (int i = 0; i < contacts.size(); i++) {

                            Contact contact = contacts.get(i);

                            contact.setMerged(true);

                            appData.updateContact(contact);

                            if (appData.getContacts().contains(contact)) {
                                appData.getContacts().remove(contact);
                            }

                            if (!duplicateContacts.contains(contact)) {
                                duplicateContacts.add(contact);
                            }
                        }

                        // Inserted only after all originals are processed, so its duplicate list
                        // is complete when stored. The id used for the image name is read after
                        // this call.
                        appData.insertContact(mergedContact);

                        int contactId = (int) mergedContact.getId();
                        String imgPath = mergedContact.getImage();

                        AppDebugLog.println("mergedContact Old imgPath : " + mergedContact.getId() + " : " +
                                mergedContact.getName() + " : " + imgPath);

                        File imgFile = new File(imgPath);

                        AppDebugLog.println("Img File : " + imgFile.exists() + " : " + imgFile.getAbsolutePath());

                        // The target file name uses the merged contact's id; for example, id 42
                        // gives contact_img_42.jpg inside the app's image directory.
                        imgPath = appData.getImageDirectory().getAbsolutePath() +
                                File.separator + String.format("contact_img_%s.jpg", contactId);
                        // The merged contact's path is set to the new name only when the file
                        // moved; otherwise the old path stays.
                        if (imgFile.renameTo(new File(imgPath))) {
                            mergedContact.setImage(imgPath);
                        }

                        // Saved a second time so the stored record carries whichever image path
                        // was chosen above.
                        appData.updateContact(mergedContact);

                        AppDebugLog.println("mergedContact imgPath : " + mergedContact.getId() + " : " +
                                mergedContact.getName() + " : " + imgPath);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The max is reset on every update because total can shrink in setRevisedMap after the
            // dialog was first sized.
            if (mProgressDialog != null) {
                mProgressDialog.setMax(total);
                mProgressDialog.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void unused) {

            cancelProgressDialog();

            // Both shared flags are set once the task finishes, whether or not every group
            // produced a merged contact.
            appData.isAnyContactMerged = true;
            appData.isAnyContactModified = true;

            // The activity then finishes through adClosed once the ad is dismissed.
            DuplicatePhonesActivity.super.showInterstitialAd();
        }
    }

    // Check if there are any common contacts in selected keys and set them as per selectedContactKeys
    private void setRevisedMap() {
        // Keeps only the first selected group of any set that shares a contact. For each entry not
        // already marked, every later entry whose group contains one of its contacts is marked.
        // Example: if A={c1,c2}, B={c2,c3} and C={c4} are selected in that order, B is dropped and
        // A and C are merged. Matching relies on contains, so it follows Contact equality.
        removedKeys.clear();

        AppDebugLog.println("Before selectedContactKeys in setRevisedMap : " + selectedContactKeys.size());

        for (String key : selectedContactKeys) {
            AppDebugLog.println("selectedContactKey in setRevisedMap : " + key);
        }

        for (int i = 0; i < selectedContactKeys.size(); i++) {
            String key = selectedContactKeys.get(i);

            // Entries that are already marked are skipped as sources, so a dropped group never
            // marks others.
            if (!removedKeys.contains(key)) {
                String[] parts = key.split("&&");

                if (parts.length > 1) {
                    key = parts[1];

                    ArrayList<Contact> contacts = duplicatePhoneHashmap.get(key);

                    if (contacts != null) {
                        for (Contact contact : contacts) {
                            for (int j = i + 1; j < selectedContactKeys.size(); j++) {
                                String nextKey = selectedContactKeys.get(j);
                                nextKey = nextKey.split("&&")[1];

                                ArrayList<Contact> nextContacts = duplicatePhoneHashmap.get(nextKey);

                                if (nextContacts != null && nextContacts.contains(contact)) {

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

        AppDebugLog.println("removedKeys in setRevisedMap : " + removedKeys.size());

        // Removal happens only after the scan, so the indexes used in the loops above stay stable.
        for (String key : removedKeys) {
            AppDebugLog.println("removedKey in setRevisedMap : " + key);

            if (selectedContactKeys.contains(key)) {
                selectedContactKeys.remove(key);
            }
        }

        AppDebugLog.println("After selectedContactKeys in setRevisedMap : " + selectedContactKeys.size());
    }

    private void showProgressDialog() {

        // One dialog is reused across merges. Each time it is reset to zero progress and made
        // non-cancelable, so the user cannot dismiss it mid-merge.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setMessage(progressBarMsg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        // The max starts at zero; the task later sets it to the real count.
        mProgressDialog.setMax(0);
        mProgressDialog.show();
    }

    private void cancelProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Only the row checkboxes register this listener, through getView.
            case R.id.checkBox:
                checkBoxClicked(view);
                break;
        }
    }

    private void checkBoxClicked(View view) {
        ImageView checkBox;

        String key;

        boolean isChecked;

        checkBox = (ImageView) view;

        // The tag is the row's full list entry, set in getView.
        key = (String) checkBox.getTag();

        isChecked = selectedContactKeys.contains(key);

        // Adds or removes the entry and keeps selectCount in step. Select-all turns on when the
        // count reaches the row count, and any untick turns it off. Example: with 2 rows, ticking
        // both shows the header as checked, and unticking one clears it.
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

        setList();
    }

    /**
     * Rows are drawn from sortedNameKeyList by position, while the count comes from the map size.
     * That list must therefore hold at least as many entries as the map holds groups.
     */
    private class DuplicatePhoneAdapter extends BaseAdapter {

        Context context;
        LayoutInflater mInflater;
        ArrayList<Contact> similarContacts;

        public DuplicatePhoneAdapter(Context context) {

            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return duplicatePhoneHashmap.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed values; rows are identified by position and by
            // the checkbox tag instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            cellHolder holder;

            // Views are looked up once per inflated row and kept in a holder on the view's tag, so
            // recycled rows reuse them.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_duplicatephones, null);
                holder = new cellHolder();

                holder.nameHeading = convertView.findViewById(R.id.duplicatePhoneHeading);
                holder.similarNames = convertView.findViewById(R.id.duplicatePhoneNames);
                holder.key = convertView.findViewById(R.id.keyDuplicatePhone);
                holder.image = convertView.findViewById(R.id.duplicatePhoneContactImage);
                holder.checkbox = convertView.findViewById(R.id.checkBox);
                holder.contactCircle = convertView.findViewById(R.id.contactImageCircle);

                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }

            String listEntry = sortedNameKeyList.get(position);
            String key;

            String[] parts = listEntry.split("&&");

            if (parts.length >= 2) {
                key = parts[1];

                similarContacts = duplicatePhoneHashmap.get(key);

                if (similarContacts != null && similarContacts.size() > 0) {

                    String similarNames = "";

                    // The first contact gives the heading and the others are joined with single
                    // spaces. For example, Ann, Bob and Cy give the heading Ann and the names "Bob
                    // Cy".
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

                    // decodeFile gives null when the image cannot be read, and that case shows the
                    // letter circle instead.
                    Bitmap bm = BitmapFactory.decodeFile(similarContacts.get(0).getImage());

                    // Both image views are hidden first because a recycled row may still show
                    // either one; exactly one is then made visible.
                    holder.image.setVisibility(View.GONE);

                    holder.contactCircle.setVisibility(View.GONE);

                    if (bm == null) {

                        holder.contactCircle.setVisibility(View.VISIBLE);

                        String name = similarContacts.get(0).getName();
                        // An empty name falls back to "#", so substring(0, 1) always has a
                        // character.
                        name = name.length() > 0 ? name : "#";

                        String firstLetterStr = name.substring(0, 1);
                        holder.contactCircle.setFirstLetter(firstLetterStr);
                        holder.contactCircle.setCircleColor(similarContacts.get(0).getContactImgCircleColor());
                        holder.contactCircle.setTag(Integer.valueOf(position));

                    } else {
                        holder.image.setVisibility(View.VISIBLE);
                        holder.image.setImageBitmap(bm);
                        holder.image.setTag(Integer.valueOf(position));
                    }

                    // The checked state is matched on the full list entry, the same form both
                    // selection handlers store.
                    boolean isChecked = selectedContactKeys.contains(listEntry);

                    if (isChecked) {
                        holder.checkbox.setImageResource(R.drawable.checked);
                    } else {
                        holder.checkbox.setImageResource(R.drawable.unchecked);
                    }

                    holder.checkbox.setColorFilter(ContextCompat.getColor(DuplicatePhonesActivity.this, R.color.colorAccent));

                    holder.checkbox.setTag(listEntry);
                    // Tapping the checkbox reaches onClick(View), separately from the row tap
                    // handled by onItemClick.
                    holder.checkbox.setOnClickListener(DuplicatePhonesActivity.this);
                }
            }

            return convertView;
        }

        private class cellHolder {
            TextView nameHeading, similarNames, key;
            ImageView image, checkbox;
            ContactImageView contactCircle;
        }
    }
}
