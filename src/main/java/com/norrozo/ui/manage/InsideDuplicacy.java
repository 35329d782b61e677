/*
 * Shows groups of contacts that share a key, read from the shared ApplicationData map, and merges
 * them one group at a time or all at once. initialize reads the sorted key list and the map and
 * binds the list; tapping a row opens SelectMergeContactsActivity with the row position. The merge
 * menu item opens a confirmation alert whose positive button shows a progress dialog and starts
 * MergeAllDuplicateContactsTask. When the task finishes, it sets the shared flags and requests an
 * interstitial ad, and adClosed then finishes the activity.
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
import java.util.Set;

/**
 * The activity is its own listener for the confirmation alert, for list row taps and for the
 * interstitial ad callback.
 */
public class InsideDuplicacy extends CustomActivity implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, InterstitialAdInterface {


    private ApplicationData appData;
    private Toolbar toolbar;
    private MenuItem btnMerge;
    private ListView listview;
    private boolean isTablet;
    /**
     * Maps each group key to the contacts in that group; the adapter's row count is this map's
     * size.
     */
    private HashMap<String, ArrayList<Contact>> insideDuplicatePhoneHashmap;
    private InsideDuplicatePhoneAdapter adapter;
    /**
     * Sets the row order; each entry is split on "&&" and the second part is the map key. getView
     * indexes it by row position while the row count comes from the map, so both must hold the
     * same number of entries.
     */
    private ArrayList<String> sortedNameKeyList;
    /**
     * Snapshot of the map's keys taken in initialize; the merge task walks it in this order and
     * reports progress by position in it.
     */
    private ArrayList<String> keyList;
    private Set<String> keys;
    private ProgressDialog mProgressDialog;

    /**
     * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds the progress dialog
     * for it.
     */
    public static final int DIALOG_PROGRESS = 0;
    /**
     * Read by onCreateDialog, so it must be set before showDialog is called.
     */
    private String progressBarMsg = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inside_duplicacy);
        toolbar = findViewById(R.id.toolbar);
        listview = findViewById(R.id.insideDuplicatePhonesList);
        initialize();
    }

    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        setToolbar();
        loadAds();

        sortedNameKeyList = appData.getSortedNameKeyList();
        insideDuplicatePhoneHashmap = appData.getHashMap();

        // With no shared map there is nothing to show, so the activity ends and keyList and the
        // adapter are never set up.
        if (insideDuplicatePhoneHashmap == null) {
            finish();
        } else {
            keyList = new ArrayList<String>(insideDuplicatePhoneHashmap.keySet());
            keys = insideDuplicatePhoneHashmap.keySet();
            setList();
        }
    }

    /**
     * Sets the merge interstitial ad unit and registers this activity as the ad interface, so
     * adClosed below is called back here.
     */
    private void loadAds() {
        super.setDialogShown(false);
        super.setInterstitialAdUnitId(getString(R.string.merge_contacts_interstitial_ad_unit_id));
        super.setInterstitialAdInterface(this);
        super.loadInterstitialAd();
    }

    @Override
    public void adClosed() {
        finish();
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_inside_duplicacy));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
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

    private void backClicked() {
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_merge, menu);
        btnMerge = menu.findItem(R.id.action_merge);
        Drawable merge = ContextCompat.getDrawable(this, R.drawable.icon_merge);
        merge.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnMerge.setIcon(merge);
        // Hides the merge action when there are no groups; mergeClicked repeats the size check.
        if (!(insideDuplicatePhoneHashmap.size() > 0)) {
            btnMerge.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.action_merge:
                btnMerge = item;
                mergeClicked();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private void mergeClicked() {
        if (insideDuplicatePhoneHashmap.size() > 0) {
            // This activity is passed as the click listener, so the user's choice arrives in
            // onClick below.
            ApplicationData.showConfirmationAlert(this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_automerge), getString(R.string.button_ok), getString(R.string.button_cancel), this);
        }
    }

    private void setList() {
        // The adapter and listeners are set up once; later calls only refresh the rows.
        if (adapter == null) {
            adapter = new InsideDuplicatePhoneAdapter(this);
            listview.setAdapter(adapter);
            // The message view replaces the list whenever getCount returns 0, that is, when the
            // map is empty.
            listview.setEmptyView(findViewById(R.id.msgInsideDuplicatePhone));
            listview.setOnItemClickListener(this);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, SelectMergeContactsActivity.class);
        // Only the row position is sent in the "position" extra; no key or contact list goes with
        // it.
        i.putExtra("position", position);
        startActivity(i);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button starts the merge; any other button does nothing here.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.cancel();
            // The message is set first because onCreateDialog reads progressBarMsg when it builds
            // the dialog.
            progressBarMsg = getResources().getString(R.string.msg_inside_duplicacy_merging);
            showDialog(DIALOG_PROGRESS);
            MergeAllDuplicateContactsTask mergeAllDuplicateContactsTask = new MergeAllDuplicateContactsTask();
            mergeAllDuplicateContactsTask.execute();

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROGRESS: {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(progressBarMsg);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so it stays up until onPostExecute dismisses it. The max of 100
                // is replaced by the group count on the first progress update.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgress(0);
                mProgressDialog.setMax(100);
                mProgressDialog.show();
                dialog = mProgressDialog;
                break;
            }
        }
        return dialog;
    }

    /**
     * Merges every group on a background thread, publishing a 1-based group count as progress,
     * then updates the shared flags on the UI thread.
     */
    private class MergeAllDuplicateContactsTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Read once when the task is created, so it matches keyList at that time; used as the
         * progress bar's max.
         */
        int total = keyList.size();

        @Override
        protected Void doInBackground(Void... params) {
            for (String key : keyList) {
                // Keys come from a set, so indexOf returns the loop position. For example, the
                // third key gives index 2 and publishes 3, so the bar shows 3 of total.
                int index = keyList.indexOf(key);
                ArrayList<Contact> contacts = insideDuplicatePhoneHashmap.get(key);
                // Missing or empty groups are skipped without publishing progress, so the bar does
                // not move for them.
                if (contacts != null && contacts.size() > 0) {
                    // A null merged contact skips the merge work for the group, but progress is
                    // still published for it.
                    Contact mergedContact = appData.getMergedContact(contacts);
                    if (mergedContact != null) {
                        ArrayList<Contact> duplicateContacts = mergedContact.getDuplicateContacts();
                        // Each source contact is marked merged and saved, dropped from the
                        // in-memory contact list, and added once to the merged contact's
                        // duplicates.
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
                        // The id is read after insertContact, so the image file name uses whatever
                        // id the contact holds after insertion.
                        appData.insertContact(mergedContact);

                        // Move the merged contact's image to a file named after its new id
                        int contactId = (int) mergedContact.getId();
                        String imgPath = mergedContact.getImage();
                        AppDebugLog.println("mergedContact Old imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);
                        File imgFile = new File(imgPath);
                        AppDebugLog.println("Img File : " + imgFile.exists() + " : " + imgFile.getAbsolutePath());
                        // For example, id 42 gives "<image directory>/contact_img_42.jpg".
                        imgPath = appData.getImageDirectory().getAbsolutePath() + File.separator + String.format("contact_img_%s.jpg", contactId);
                        // The new path is stored only when the file moved.
                        if (imgFile.renameTo(new File(imgPath))) {
                            mergedContact.setImage(imgPath);
                        }
                        // Saves the merged contact again so a new image path is stored; if the
                        // rename failed, the old path is kept.
                        appData.updateContact(mergedContact);
                        AppDebugLog.println("mergedContact imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);
                    }
                    publishProgress(index + 1);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the 1-based count of groups processed, measured against total.
            super.onProgressUpdate(values);
            if (mProgressDialog != null) {
                mProgressDialog.setMax(total);
                mProgressDialog.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void dummy) {
            // Closes the progress dialog, then marks the shared ApplicationData as modified and
            // merged before requesting the ad.
            dismissDialog(DIALOG_PROGRESS);
            appData.isAnyContactModified = true;
            appData.isAnyContactMerged = true;
            showInterstitialAd();
        }
    }

    /**
     * Builds one row per map entry. getItem and getItemId return placeholders, so row taps rely on
     * position alone.
     */
    private class InsideDuplicatePhoneAdapter extends BaseAdapter {
        Context context;
        LayoutInflater mInflater;
        ArrayList<Contact> similarContacts;

        public InsideDuplicatePhoneAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return insideDuplicatePhoneHashmap.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View holder pattern: new views get their children looked up once and stored in the
            // tag, and recycled views read them back.
            cellHolder holder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_inside_duplicacy, null);
                holder = new cellHolder();
                holder.nameHeading = convertView.findViewById(R.id.duplicatePhoneHeading);
                holder.similarNames = convertView.findViewById(R.id.duplicatePhoneNames);
                holder.key = convertView.findViewById(R.id.keyDuplicatePhone);
                holder.image = convertView.findViewById(R.id.duplicatePhoneContactImage);
                holder.contactCircle = convertView.findViewById(R.id.contactImageCircle);
                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }

            // Sorted entries hold the map key after a "&&" separator
            String key = sortedNameKeyList.get(position);
            // For example, "Ann&&k7" gives key "k7". Entries without "&&" skip all updates, so a
            // recycled view keeps the previous row's content.
            String[] parts = key.split("&&");
            if (parts.length >= 2) {
                key = parts[1];

                similarContacts = insideDuplicatePhoneHashmap.get(key);
                if (similarContacts != null && similarContacts.size() > 0) {
                    String similarNames = "";
                    // The first contact's name is the heading and the rest are joined by single
                    // spaces. For example, a group of A, B, C shows heading "A" and names "B C".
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
                    // decodeFile returns null when the path cannot be decoded, and that case falls
                    // back to the letter circle.
                    Bitmap bm = BitmapFactory.decodeFile(similarContacts.get(0).getImage());

                    // Both views are hidden first so a recycled row never shows both; exactly one
                    // is made visible below.
                    holder.image.setVisibility(View.GONE);
                    holder.contactCircle.setVisibility(View.GONE);

                    if (bm == null){
                        holder.contactCircle.setVisibility(View.VISIBLE);

                        String name = similarContacts.get(0).getName();

                        // An empty name becomes "#" so that substring(0, 1) always has a character
                        // to take.
                        if (name.length() <= 0){
                            name = "#";
                        }

                        String firstLetterStr = name.substring(0, 1);
                        holder.contactCircle.setFirstLetter(firstLetterStr);
                        holder.contactCircle.setCircleColor(similarContacts.get(0).getContactImgCircleColor());
                        holder.contactCircle.setTag(position);
                    }
                    else {
                        holder.image.setVisibility(View.VISIBLE);
                        holder.image.setImageBitmap(bm);
                        holder.image.setTag(position);
                    }

                }
            }

            return convertView;

        }

        private class cellHolder {
            TextView nameHeading, similarNames;
            TextView key;
            ImageView image;
            ContactImageView contactCircle;
        }
    }
}
