/*
 * The screen takes the duplicate contacts left in ApplicationData's shared list and builds one
 * merged contact from them. It shows the duplicates in a drag-to-reorder list above a one-row list
 * holding the merged result. Both adapters read the activity's own lists directly, so dragging a
 * duplicate reorders duplicateContacts in place and onDrop rebuilds the merged contact. The merge
 * menu action runs MergeContactsTask in the background: it marks and updates each duplicate, drops
 * it from the app's contact list, inserts the merged contact and moves its image file. When the
 * task ends, an interstitial ad is shown, and adClosed returns to the main screen's manage tab.
 */
package com.norrozo.ui.manage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.norrozo.custom.ActivityAdMobInterface;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomActivity;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.custom.InterstitialAdInterface;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.ui.MainActivity;
import com.norrozo.ui.contacts.ContactDetailsActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.io.File;
import java.util.ArrayList;

public class MergeContactActivity extends CustomActivity implements ActivityAdMobInterface,AdapterView.OnItemClickListener,InterstitialAdInterface {
    /**
     * Drag-enabled list of the duplicates; a finished drag reaches onDrop, and tapping a row opens
     * that duplicate's details.
     */
    private TouchListView selectedContactsListView;
    private ListView mergeContactsListView;
    private ApplicationData appData;
    private ProgressDialog pDialog;
    private DuplicatesContactsAdapter duplicatesContactsAdapter;
    private MergeContactAdapter mergeContactAdapter;
    /**
     * Backing list for MergeContactAdapter; it always holds exactly one element, the current
     * mergedContact, because initialize and onDrop both clear or create it before adding.
     */
    private ArrayList<Contact> mergedContacts;
    /**
     * Rebuilt after every reorder; the instance held when merge is tapped is the one the task
     * inserts and saves.
     */
    private Contact mergedContact;
    /**
     * Backing list of DuplicatesContactsAdapter as well as the source for getMergedContact, so a
     * drag changes the order seen by both.
     */
    private ArrayList<Contact> duplicateContacts;
    private MenuItem btnMerge;
    private AdView mAdView;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_contact);
        toolbar = findViewById(R.id.toolbar);
        selectedContactsListView = findViewById(R.id.selectedContactsList);
        mergeContactsListView = findViewById(R.id.mergeContactList);
        mAdView = findViewById(R.id.adView);

        // The views must be looked up first, because initialize uses toolbar and mAdView through
        // setToolbar and loadAds.
        initialize();
    }

    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        setToolbar();
        loadAds();

        mergedContacts = new ArrayList<Contact>();
        // A copy is taken because onItemClick clears and refills the shared list; if this field
        // were that same list, clear followed by addAll of itself would leave it empty.
        duplicateContacts = new ArrayList<Contact>(appData.getSharedArrayList());
        // The merged contact is built from the duplicates in their current order; onDrop repeats
        // this call after each reorder.
        mergedContact = appData.getMergedContact(duplicateContacts);
        mergedContacts.add(mergedContact);
        // Both adapters are created only after the lists above are filled, since their getCount
        // reads those lists.
        setSelectedContactsList();
        setMergedContactsList();
    }

    private void loadAds() {
        // The banner starts hidden and becomes visible only through displayAd; in the pro version
        // no banner request is made at all.
        mAdView.setVisibility(View.GONE);
        if (!appData.isProVersion()) {
            mAdView.loadAd(new AdRequest.Builder().build());
            mAdView.setAdListener(new CustomAdListener(this));
        }
        // The interstitial is prepared whether or not the app is pro; registering this activity as
        // the interface is what routes the close event to adClosed.
        super.setDialogShown(false);
        super.setInterstitialAdUnitId(getString(R.string.merge_contacts_interstitial_ad_unit_id));
        super.setInterstitialAdInterface(this);
        super.loadInterstitialAd();
    }

    /**
     * Callback registered via setInterstitialAdInterface in loadAds. It returns to MainActivity on
     * tab index 1, and CLEAR_TOP removes the screens stacked above it.
     */
    @Override
    public void adClosed() {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("tabIndex",AppConstant.TAB_MANAGE_CONTACTS);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The banner view is looked up again before it is passed to renewAd, so the ad is renewed
        // on whatever view the layout holds now.
        mAdView = findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar set just above, so the title lands on it.
        getSupportActionBar().setTitle(getString(R.string.title_merge_contact));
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
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_merge:
                // Keeps a reference to the tapped merge item.
                btnMerge = item;
                mergeClicked();
                break;
            default:
                flag = false;

        }

        return flag;
    }

    private void mergeClicked() {
        // A new task object is needed for each tap, since an AsyncTask can run only once.
        MergeContactsTask mergeContactsTask = new MergeContactsTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb on, plain execute runs tasks one at a time on a serial executor; the
            // thread pool keeps the merge from waiting behind other queued tasks.
            mergeContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mergeContactsTask.execute();
        }
    }

    private void showProgressDialog() {
        // The dialog is built only once and reused while pDialog is non-null, so repeated calls do
        // not stack dialogs.
        if (!isFinishing() && pDialog == null) {
            pDialog = new ProgressDialog(MergeContactActivity.this);
            pDialog.setTitle(getString(R.string.alert_title_loading1));
            pDialog.setMessage(getString(R.string.alert_body_wait));

        }
        pDialog.show();
    }

    private void cancelProgressDialog() {
        if (!isFinishing() && pDialog != null) {
            // pDialog is cleared after cancelling so the next showProgressDialog builds a fresh
            // dialog.
            pDialog.cancel();
            pDialog = null;
        }
    }

    private class MergeContactsTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts, so the wait dialog is up during
            // the whole merge.
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set before any contact is touched, so the flag is raised even if the loop stops
            // partway.
            appData.isAnyContactModified = true;
            // This local list is the merged contact's own duplicate list and shadows the field;
            // the loop below reads the field through MergeContactActivity.this.
            ArrayList<Contact> duplicateContacts = mergedContact.getDuplicateContacts();
            AppDebugLog.println("mergedContact name mergeClicked :" + mergedContact.getFirstName());
            // Each source contact is marked merged, saved, and removed from the app's contact
            // list. It is then appended to the merged contact's list unless already present: with
            // A and B on screen and only A already listed, the list ends as A, B.
            for (int i = 0; i < MergeContactActivity.this.duplicateContacts.size(); i++) {
                Contact contact = MergeContactActivity.this.duplicateContacts.get(i);
                AppDebugLog.println("contact name mergeClicked :" + contact.getFirstName());
                contact.setMerged(true);
                appData.updateContact(contact);
                if (appData.getContacts().contains(contact)) {
                    appData.getContacts().remove(contact);
                }
                if (!duplicateContacts.contains(contact)) {
                    duplicateContacts.add(contact);
                }

            }
            // Inserted only after every duplicate has been marked and removed, so the contact list
            // never shows the merged contact beside its sources.
            appData.insertContact(mergedContact);

            // Move the merged contact's image to a file named after its new id
            int contactId = (int) mergedContact.getId();
            String imgPath = mergedContact.getImage();
            AppDebugLog.println("mergedContact Old imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);
            File imgFile = new File(imgPath);
            AppDebugLog.println("Img File : " + imgFile.exists() + " : " + imgFile.getAbsolutePath());
            imgPath = appData.getImageDirectory().getAbsolutePath() + File.separator + String.format("contact_img_%s.jpg", (contactId));
            // The new path is kept only when the file moved; otherwise the old path stays.
            if (imgFile.renameTo(new File(imgPath))) {
                mergedContact.setImage(imgPath);
            }
            // The contact is saved a second time so the stored record points at the image's path
            // after the rename.
            appData.updateContact(mergedContact);
            AppDebugLog.println("mergedContact imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);

            return null;
        }

        @Override
        protected void onPostExecute(Void flag) {
            // onPostExecute runs on the UI thread, so the dialog can be closed here; the merge
            // flag is set only once the background work has returned.
            cancelProgressDialog();
            appData.isAnyContactMerged = true;
            // The screen is left only through adClosed, which the interstitial triggers when it is
            // dismissed.
            MergeContactActivity.super.showInterstitialAd();
        }


    }


    private void setSelectedContactsList() {
        // The adapter and both listeners are set up only on the first call; later calls only
        // redraw the rows.
        if (duplicatesContactsAdapter == null) {
            duplicatesContactsAdapter = new DuplicatesContactsAdapter(this);
            selectedContactsListView.setAdapter(duplicatesContactsAdapter);
            // The drop listener is what lets a completed drag reorder the duplicates and refresh
            // the merged row.
            selectedContactsListView.setDropListener(onDrop);
            selectedContactsListView.setOnItemClickListener(this);
        }
        duplicatesContactsAdapter.notifyDataSetChanged();


    }

    private void setMergedContactsList() {
        if (mergeContactAdapter == null) {
            mergeContactAdapter = new MergeContactAdapter(this);
            mergeContactsListView.setAdapter(mergeContactAdapter);
            mergeContactsListView.setOnItemClickListener(this);
        }

        mergeContactAdapter.notifyDataSetChanged();
    }


    // Reordering the duplicates changes their priority, so the merged contact is rebuilt
    private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // The item is fetched before removal because remove shifts the positions after it.
            // Dragging from 0 to 2 in A, B, C gives B, C after the remove and B, C, A after the
            // insert.
            Contact item = duplicatesContactsAdapter.getItem(from);
            duplicatesContactsAdapter.remove(item);
            duplicatesContactsAdapter.insert(item, to);
            // The adapter was built on duplicateContacts, so the remove and insert above have
            // already reordered that field.
            mergedContact = appData.getMergedContact(duplicateContacts);
            // The list is cleared before the add so it keeps its single row.
            mergedContacts.clear();
            mergedContacts.add(mergedContact);
            mergeContactAdapter.notifyDataSetChanged();
        }
    };

    private class MergeContactAdapter extends ArrayAdapter<Contact> {
        LayoutInflater mInflater;
        Context context;

        public MergeContactAdapter(Context context) {
            // No list is handed to the superclass; getCount and getItem below read mergedContacts
            // instead, so ArrayAdapter's own storage stays empty.
            super(context, 0);
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mergedContacts.size();
        }

        @Override
        public Contact getItem(int position) {
            return mergedContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cellHolder holder;
            // Inflated views are reused through the holder in the tag, which saves repeating the
            // findViewById calls on recycled rows.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_merge_contact, null);
                holder = new cellHolder();
                holder.contactName = convertView.findViewById(R.id.mergeContactName);
                holder.lbl = convertView.findViewById(R.id.lblmergeContact);
                holder.image = convertView.findViewById(R.id.mergeContactImage);
                holder.contactCircle = convertView.findViewById(R.id.contactImageCircle);
                holder.icon = convertView.findViewById(R.id.icon);
                // The extra icon in the shared cell layout is never used for the merged row.
                holder.icon.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }
            Contact contact = mergedContacts.get(position);
            holder.contactName.setText(contact.getName());
            holder.lbl.setText(getString(R.string.lbl2));
            // decodeFile yields null when the path has no readable image, and the letter circle is
            // shown instead.
            Bitmap bm = BitmapFactory.decodeFile(contact.getImage());
            // Both image views are hidden first because a recycled row may still show whichever
            // one its earlier position used.
            holder.image.setVisibility(View.GONE);
            holder.contactCircle.setVisibility(View.GONE);
            if (bm == null) {
                holder.contactCircle.setVisibility(View.VISIBLE);
                String name = contact.getName();
                // An empty name becomes "#" so substring(0, 1) always has a character to take;
                // "Anna" gives "A".
                if (name.length() <= 0) {
                    name = "#";
                }
                String firstLetterStr = name.substring(0, 1);
                holder.contactCircle.setFirstLetter(firstLetterStr);
                holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                holder.contactCircle.setTag(position);
            } else {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageBitmap(bm);
                holder.image.setTag(position);
            }
            return convertView;
        }

        private class cellHolder {
            TextView contactName;
            TextView lbl;
            ImageView image;
            ImageView icon;
            ContactImageView contactCircle;

        }


    }

    private class DuplicatesContactsAdapter extends ArrayAdapter<Contact> {
        LayoutInflater mInflater;
        Context context;

        public DuplicatesContactsAdapter(Context context) {
            // The layout id is passed but getView inflates its own rows. The list passed here is
            // the one that remove and insert in onDrop edit.
            super(context, R.layout.cell_merge_contact, duplicateContacts);
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return duplicateContacts.size();
        }

        @Override
        public Contact getItem(int position) {
            return duplicateContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cellHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_merge_contact, null);
                holder = new cellHolder();
                holder.contactName = convertView.findViewById(R.id.mergeContactName);
                holder.image = convertView.findViewById(R.id.mergeContactImage);
                holder.contactCircle = convertView.findViewById(R.id.contactImageCircle);
                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }
            Contact contact = duplicateContacts.get(position);
            holder.contactName.setText(contact.getName());
            Bitmap bm = BitmapFactory.decodeFile(contact.getImage());
            // Both image views are reset because a recycled row may carry the visible view of
            // another contact.
            holder.image.setVisibility(View.GONE);
            holder.contactCircle.setVisibility(View.GONE);
            if (bm == null) {
                holder.contactCircle.setVisibility(View.VISIBLE);
                String name = contact.getName();
                // Empty names fall back to "#" so the one-character substring below never fails.
                if (name.length() <= 0) {
                    name = "#";
                }
                String firstLetterStr = name.substring(0, 1);
                holder.contactCircle.setFirstLetter(firstLetterStr);
                holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                holder.contactCircle.setTag(position);
            } else {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageBitmap(bm);
                holder.image.setTag(position);
            }
            return convertView;
        }

        private class cellHolder {
            TextView contactName;
            ImageView image;
            ContactImageView contactCircle;

        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is resumed only when the view exists, matching the pause and destroy calls
        // below.
        if (mAdView != null) {
            mAdView.resume();
        }

        if (duplicatesContactsAdapter != null) {
            // Only the duplicates list is redrawn on return; the merged row is refreshed only
            // after a drop.
            duplicatesContactsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }


    @Override
    public void displayAd(boolean showAd) {
        if (showAd) {
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // One listener serves both lists, and the clicked list is told apart by identity.
        if (adapterView == selectedContactsListView) {
            // The shared list is refilled with the duplicates in their current order, so the
            // passed position points at the tapped contact.
            appData.getSharedArrayList().clear();
            appData.getSharedArrayList().addAll(duplicateContacts);
            Intent i = new Intent(getApplicationContext(), ContactDetailsActivity.class);
            i.putExtra("position", position);
            i.putExtra("Flag", "MergeContact");
            startActivity(i);

        } else if (adapterView == mergeContactsListView) {
            appData.getSharedArrayList().clear();
            // Only the merged contact goes into the shared list, so the position sent is always 0.
            appData.getSharedArrayList().add(mergedContact);
            Intent i = new Intent(getApplicationContext(), ContactDetailsActivity.class);
            i.putExtra("position", appData.getSharedArrayList().indexOf(mergedContact));
            i.putExtra("Flag", "MergeContact");
            startActivity(i);

        }
    }
}
