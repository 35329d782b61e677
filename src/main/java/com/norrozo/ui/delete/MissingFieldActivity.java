/*
 * Lists the contacts that ApplicationData reports as missing a field, lets the user tick some or
 * all of them, and deletes the ticked ones in the background. The adapter reads
 * missingFieldContacts on every call. Each Contact's isChecked flag is kept in step with
 * membership in selectedContacts by the toolbar select-all toggle, the row checkboxes and the
 * delete flow, and these also show or hide the delete and select menu items. Delete asks for
 * confirmation; its positive button starts DeleteContactsTask, whose post-execute step prunes the
 * list, clears the selection and flags the shared data as modified. Tapping a row opens the system
 * contact viewer, and onResume reloads that contact on return.
 */
package com.norrozo.ui.delete;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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

import com.norrozo.custom.ActivityAdMobInterface;
import com.norrozo.custom.ActivityInterface;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomActivity;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.custom.InterstitialAdInterface;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.customviews.CustomTabView;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.util.ArrayList;

/**
 * Serves as its own listener for row taps, row checkbox taps and both confirmation dialog buttons,
 * so the two onClick overloads are told apart by parameter type.
 */
@SuppressWarnings("deprecation")
public class MissingFieldActivity extends CustomActivity implements AdapterView.OnItemClickListener,
        ActivityAdMobInterface, View.OnClickListener, DialogInterface.OnClickListener, ActivityInterface,
        InterstitialAdInterface {

    private Toolbar toolbar;
    private String titleStr;
    private ListView listview;

    /**
     * Contacts the adapter shows; updateList swaps it for a fresh copy from appData, while the
     * Contact objects themselves come from appData, so isChecked flags set here live on those
     * shared objects.
     */
    private ArrayList<Contact> missingFieldContacts;
    /**
     * Ticked contacts, always edited together with each contact's isChecked flag; this is the list
     * handed to deleteMultipleContacts.
     */
    private ArrayList<Contact> selectedContacts;
    private ListAdapter adapter;

    private ProgressDialog mProgressDialog;
    /**
     * Menu item references stay null until onCreateOptionsMenu runs, and both checkbox handlers
     * dereference them.
     */
    private MenuItem btnSelection;
    private MenuItem btnDelete;
    /**
     * True when every listed contact is ticked; toolbarCheckBoxClicked branches on it, so callers
     * set it to true to force the clearing branch.
     */
    private boolean isCheckedAll;
    private AdView mAdView;
    private ApplicationData appData;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_field);

        toolbar = findViewById(R.id.toolbar);

        listview = findViewById(R.id.missingFieldContactsList);
        // The empty view replaces the list whenever the adapter reports zero rows, for example
        // after every contact has been deleted.
        listview.setEmptyView(findViewById(R.id.msgMissingFieldsContacts));
        mAdView = findViewById(R.id.adView);

        // Runs after the views are found, because initialize loads ads into mAdView and attaches
        // the adapter to listview.
        initialize();
    }

    @Override
    protected void onResume() {
        if (mAdView != null) {
            mAdView.resume();
        }
        super.onResume();

        // clickedContact is only set by onItemClick, initialize() nulls it before the first resume
        // and this block nulls it once used. So this block runs only when returning from the
        // contact viewer. The contact is reloaded in case it was edited there, and its circle
        // color is carried across reset() so the avatar color stays the same.
        if (clickedContact != null && !TextUtils.isEmpty(clickedContact.getContactRowId())) {
            int color = clickedContact.getContactImgCircleColor();
            clickedContact.reset();
            clickedContact.setContactImgCircleColor(color);
            // The contact's details are reloaded and then written back into the shared store
            // before the flag marks the data as changed.
            appData.setContactDetails(clickedContact);
            appData.updateContact(clickedContact);
            appData.isAnyContactModified = true;
            clickedContact = null;
        }

    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void displayAd(boolean value) {
        if (value) {
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    /********************************************************************
     * Method to initialise the toolbar, the contact data and the list.
     ********************************************************************/
    @SuppressWarnings("unused")
    private void initialize() {

        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        titleStr = "";

        // The title is picked from a string array by the "position" extra; with no extra the title
        // stays empty, and an index outside the array would throw.
        if (getIntent().hasExtra("position")) {
            String[] titles = getResources().getStringArray(R.array.titles_missing_fields);
            titleStr = titles[getIntent().getIntExtra("position", 0)];
        }
        setToolbar();
        // Cleared here so the first onResume after creation does not treat a stale contact as
        // returning from the viewer.
        clickedContact = null;

        missingFieldContacts = appData.getMissingFieldContacts();

        selectedContacts = new ArrayList<Contact>();

        // Ticks left on these shared Contact objects by an earlier visit are cleared, because
        // selectedContacts starts empty and the two must agree.
        for (Contact contact : missingFieldContacts) {
            contact.isChecked = false;
        }
        loadAds();

        setList();

    }

    /********************************************************************
     * Method to load the ads.
     ********************************************************************/
    private void loadAds() {
        // The banner starts hidden and is only shown through displayAd; in the pro version no
        // banner request is made at all.
        mAdView.setVisibility(View.GONE);
        if (!appData.isProVersion()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new CustomAdListener(this));
        }

        // Set dialog as not showing
        super.setDialogShown(false);
        // Set ad unit id for interstitial ads.
        super.setInterstitialAdUnitId(getString(R.string.delete_contacts_interstitial_ad_unit_id));
        // Set interface
        super.setInterstitialAdInterface(this);
        // load ads.
        super.loadInterstitialAd();
    }

    /**
     * A new interstitial is requested as soon as one closes, so another is ready for the next
     * deletion.
     */
    @Override
    public void adClosed() {
        super.loadInterstitialAd();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The ad view is looked up again and handed to appData.renewAd after a configuration
        // change.
        mAdView = findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    /********************************************************************
     * Method to set titlte and navigation on toolbar.
     ********************************************************************/
    private void setToolbar() {

        // setSupportActionBar must run first so getSupportActionBar below returns this toolbar;
        // titleStr must already be set by initialize.
        setSupportActionBar(toolbar);

        // Get the ActionBar here to configure the way it behaves.
        (getSupportActionBar()).setTitle(titleStr);

        toolbar.setTitleTextColor(ContextCompat
                .getColor(MissingFieldActivity.this, R.color.toolbar_title_txt_color));

        Drawable btnBack = ContextCompat.getDrawable(MissingFieldActivity.this,
                R.drawable.icon_back);
        // SRC_ATOP tints only the icon's opaque pixels with the toolbar button color.
        btnBack.setColorFilter(
                ContextCompat.getColor(MissingFieldActivity.this, R.color.toolbar_menu_btn_color),
                PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(btnBack);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClicked();
            }
        });
    }

    /********************************************************************
     * Method call when back button clicked.
     ********************************************************************/
    private void backClicked() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_unused_contacts, menu);

        btnSelection = menu.findItem(R.id.action_select);
        btnDelete = menu.findItem(R.id.action_delete);

        Drawable delete = ContextCompat.getDrawable(MissingFieldActivity.this, R.drawable.delete);
        delete.setColorFilter(
                ContextCompat.getColor(MissingFieldActivity.this, R.color.toolbar_icon_color),
                PorterDuff.Mode.SRC_ATOP);
        btnDelete.setIcon(delete);
        // The delete item appears only when something is selected and the select-all item only
        // when the list has rows; the select icon always starts in its unchecked form.
        if (selectedContacts.size() <= 0) {
            btnDelete.setVisible(false);
        }

        Drawable selection = ContextCompat.getDrawable(MissingFieldActivity.this,
                R.drawable.unchecked);
        selection.setColorFilter(
                ContextCompat.getColor(MissingFieldActivity.this, R.color.toolbar_icon_color),
                PorterDuff.Mode.SRC_ATOP);
        btnSelection.setIcon(selection);

        if (missingFieldContacts.size() <= 0) {
            btnSelection.setVisible(false);
        }

        return true;
    }

    /********************************************************************
     * Method to call different method acc to menu item clicked
     ********************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unhandled ids return false so the framework can keep dispatching the item; the stored
        // item references are refreshed from the tapped item.
        boolean retValue = true;

        int id = item.getItemId();

        switch (id) {
        case R.id.action_select:
            btnSelection = item;
            toolbarCheckBoxClicked();
            break;
        case R.id.action_delete:
            btnDelete = item;
            deleteClicked();
            break;
        default:
            retValue = false;
            break;
        }

        return retValue;
    }

    /********************************************************************
     * Method to set list adapter.
     ********************************************************************/
    private void setList() {

        // The adapter and row listener are attached once; later calls only ask the list to redraw.
        if (adapter == null) {
            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive hides the delete item before the task runs so it can't be pressed twice during
        // deletion.
        if (which == DialogInterface.BUTTON_POSITIVE) {

            btnDelete.setVisible(false);
            dialog.cancel();

            MissingFieldActivity.DeleteContactsTask deletePhoneBookContactsTask = new MissingFieldActivity.DeleteContactsTask();
            deletePhoneBookContactsTask.execute();

        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel();
            // Forcing the flag true makes the toggle take its clearing branch; for example with 3
            // of 5 ticked the flag is false, and without this the toggle would tick all 5 instead
            // of clearing.
            isCheckedAll = true;
            toolbarCheckBoxClicked();
        }
    }

    /********************************************************************
     * Method to check if there is any phonebook contact marked for
     * deletion.
     ********************************************************************/
    private void deleteClicked() {
        // With nothing selected the tap does nothing and no dialog appears.
        if (selectedContacts.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_title_confirm)
                    .setMessage(R.string.alert_body_delete_confirm)
                    .setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this);
            builder.create().show();
        }
    }

    /********************************************************************
     * Method to check and uncheck all the contacts.
     ********************************************************************/
    private void toolbarCheckBoxClicked() {
        // Flips between ticking every listed contact and clearing all ticks, updating the toolbar
        // icon, the delete item, selectedContacts and every row in one redraw.
        if (adapter != null) {
            if (!isCheckedAll) {
                isCheckedAll = true;

                btnDelete.setVisible(true);
                Drawable selection = ContextCompat.getDrawable(MissingFieldActivity.this,
                        R.drawable.checked);
                selection.setColorFilter(ContextCompat.getColor(MissingFieldActivity.this,
                        R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(selection);

                // Clearing first keeps already ticked contacts from being added twice, so
                // selectedContacts ends with exactly the listed contacts.
                selectedContacts.clear();
                selectedContacts.addAll(0, missingFieldContacts);

                for (Contact contactItem : missingFieldContacts) {
                    contactItem.isChecked = true;
                }
                adapter.notifyDataSetChanged();
            } else {
                isCheckedAll = false;

                btnDelete.setVisible(false);
                Drawable selection = ContextCompat.getDrawable(MissingFieldActivity.this,
                        R.drawable.unchecked);
                selection.setColorFilter(ContextCompat.getColor(MissingFieldActivity.this,
                        R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(selection);

                for (Contact contactItem : missingFieldContacts) {
                    contactItem.isChecked = false;
                }
                adapter.notifyDataSetChanged();

                selectedContacts.clear();
            }
        }
    }

    /********************************************************************
     * Method call to check the selected checkbox.
     ********************************************************************/
    private void checkBoxClicked(View view) {
        // The row's Contact comes from the tag set in getView; only the tapped image is redrawn
        // here, with no adapter refresh.
        ImageView checkImg = ((ImageView) view);
        Contact clickedcontactItem = (Contact) checkImg.getTag();
        boolean isChecked = clickedcontactItem.isChecked;

        if (isChecked) {
            clickedcontactItem.isChecked = false;
            // Unticking any one contact means the list is no longer fully selected, so the toolbar
            // icon drops back to unchecked.
            isCheckedAll = false;

            checkImg.setImageResource(R.drawable.unchecked);

            checkImg.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));

            Drawable selectionDrawable = ContextCompat.getDrawable(MissingFieldActivity.this,
                    R.drawable.unchecked);
            selectionDrawable.setColorFilter(ContextCompat.getColor(MissingFieldActivity.this,
                    R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
            btnSelection.setIcon(selectionDrawable);

            selectedContacts.remove(clickedcontactItem);
            if (selectedContacts.size() <= 0) {
                btnDelete.setVisible(false);
            }

        } else {
            clickedcontactItem.isChecked = true;
            btnDelete.setVisible(true);

            checkImg.setImageResource(R.drawable.checked);

            checkImg.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));

            // The size test relies on selectedContacts holding no duplicates, which holds because
            // a contact is added only while its flag was false; for example with 4 listed and 3
            // ticked, ticking the fourth gives 4 == 4 and the toolbar switches to checked.
            selectedContacts.add(clickedcontactItem);
            if (selectedContacts.size() == missingFieldContacts.size()) {
                isCheckedAll = true;

                Drawable selectionDrawable = ContextCompat.getDrawable(MissingFieldActivity.this,
                        R.drawable.checked);
                selectionDrawable.setColorFilter(ContextCompat.getColor(MissingFieldActivity.this,
                        R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(selectionDrawable);
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Only the row checkbox id is handled; row taps elsewhere go through onItemClick.
        switch (view.getId()) {
        case R.id.checkBox:
            checkBoxClicked(view);
            break;
        default:
            break;
        }

    }

    /********************************************************************
     * Method to show the progress dialog.
     ********************************************************************/
    private void showProgressDialog(String message) {
        // An existing dialog is reused; each call resets it to a non-cancelable horizontal bar at
        // 0 of 100, which setProgressBar can later change.
        AppDebugLog.println("In showProgressDialog : " + mProgressDialog + " : " + message);

        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(100);

        mProgressDialog.show();
    }

    /********************************************************************
     * Method to cancel the progress dialog.
     ********************************************************************/
    private void cancelProgressDialog() {

        AppDebugLog.println("In cancelProgressDialog : ");
        // Nulling the field makes the next showProgressDialog build a fresh dialog and makes later
        // setProgressBar calls do nothing.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }

    }

    @Override
    public void setProgressBar(int max, int progress) {

        // Progress updates are dropped while no dialog is showing.
        if (mProgressDialog != null) {
            mProgressDialog.setMax(max);
            mProgressDialog.setProgress(progress);
        }

    }

    /********************************************************************
     * Method to update the list with new data.
     ********************************************************************/
    @Override
    public void updateList() {
        AppDebugLog.println("In updateList : " + missingFieldContacts.size());
        // Does nothing before the adapter exists; otherwise it re-fetches the list from appData
        // and redraws.
        if (adapter != null) {
            missingFieldContacts = appData.getMissingFieldContacts();
            adapter.notifyDataSetChanged();
        }

    }
    /**
     * Set on a row tap and consumed, then nulled, by onResume when the user returns from the
     * contact viewer.
     */
    private Contact clickedContact;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            // The contact is remembered even when it has no row id, but then no viewer opens and
            // onResume's row-id check skips the reload.
            clickedContact = missingFieldContacts.get(position);
            String contactId = clickedContact.getContactRowId();

            AppDebugLog.println("contactId in onItemClick : " + contactId);

            if (contactId != null && contactId.length() > 0) {
                // The row id is appended to the contacts content URI, so a row id of "42" gives
                // that URI ending in /42, which ACTION_VIEW opens in the contact app.
                Uri landingUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                        String.valueOf(clickedContact.getContactRowId()));
                Intent intent = new Intent(Intent.ACTION_VIEW, landingUri);
                startActivity(intent);
            }

        } catch (Exception e) {
            // Any failure, such as no app able to handle the view intent, is logged and the list
            // stays as it was.
            e.printStackTrace();
            AppDebugLog.println("Exception In onItemClick : " + e.getLocalizedMessage());
        }

    }

    /********************************************************************
     * Async task class to delete the multiple contacts.
     ********************************************************************/
    private class DeleteContactsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so the progress dialog is up
            // before deletion starts.
            showProgressDialog(getResources().getString(R.string.msg_deleting_contacts));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the UI thread; the activity is passed along with the current selection,
            // which the UI does not change while the non-cancelable dialog is shown.
            appData.deleteMultipleContacts(MissingFieldActivity.this, selectedContacts);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Drops the just-deleted entries from the list the adapter reads, on the UI thread. The
            // shrunken list is shown once updateList() below notifies the adapter.
            missingFieldContacts.removeAll(selectedContacts);

            AppDebugLog.println("In PostExecute Of DeleteContactsTask : "
                    + missingFieldContacts.size());

            // An interstitial is offered after each completed deletion.
            MissingFieldActivity.super.showInterstitialAd();

            updateList();
            isCheckedAll = true; // toolbarCheckBoxClicked() toggles the flag, so this
            // makes it clear the selection
            toolbarCheckBoxClicked();

            // The dialog closes only after the list and selection have been updated.
            cancelProgressDialog();
            appData.isAnyContactModified = true;

            // The first deletion clears the "new" badge on the delete tab; the size check avoids
            // an index error when that tab is not in the tab list.
            if (appData.isDeleteTabNew()) {
                appData.setIsDeleteTabNew(false);
                if (appData.getTabList().size() > AppConstant.TAB_DELETE_CONTACTS) {
                    TabLayout.Tab customTab = appData.getTabList().get(AppConstant.TAB_DELETE_CONTACTS);
                    CustomTabView tabView = (CustomTabView) customTab.getCustomView();
                    tabView.getIconNew().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reads the outer missingFieldContacts on every call, so replacing that field in updateList
     * takes effect on the next redraw.
     */
    private class ListAdapter extends BaseAdapter {

        Context context;
        LayoutInflater mInflater;

        public ListAdapter(Context context) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return missingFieldContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return missingFieldContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows keep their looked-up child views in a holder stored as the row's tag,
            // avoiding repeated findViewById calls.
            cellHolder holder = null;

            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.cell_missing_field_contactlist, null);
                holder = new cellHolder();

                holder.name = convertView.findViewById(R.id.name);
                holder.contactCircle = convertView
                        .findViewById(R.id.contactImageCircle);
                holder.image = convertView.findViewById(R.id.contactImage);
                holder.checkBox = convertView.findViewById(R.id.checkBox);

                convertView.setTag(holder);
            } else
                holder = (cellHolder) convertView.getTag();

            Contact contactInfo = missingFieldContacts.get(position);

            String contactName = contactInfo.getName();
            // Contacts with an empty name show their first field value instead.
            if (contactName.length() <= 0) {
                holder.name.setText(contactInfo.getFirstFieldValue());
            } else {
                holder.name.setText(contactName);
            }

            // decodeFile returns null when the image can't be decoded, which selects the letter
            // circle; both views are hidden first so a recycled row never shows stale content.
            Bitmap uncleanContactImage = BitmapFactory.decodeFile(contactInfo.getImage());

            holder.image.setVisibility(View.GONE);

            holder.contactCircle.setVisibility(View.GONE);
            if (uncleanContactImage == null) {
                holder.contactCircle.setVisibility(View.VISIBLE);

                // The circle shows the name's first letter, for example "Ana" gives "A", and an
                // empty name gives "#".
                String name = contactInfo.getName();
                if (name.length() <= 0) {
                    name = "#";
                }
                String firstLetterStr = name.substring(0, 1);

                holder.contactCircle.setFirstLetter(firstLetterStr);

                holder.contactCircle.setCircleColor(contactInfo.getContactImgCircleColor());

                holder.contactCircle.setTag(position);

            } else {
                holder.image.setVisibility(View.VISIBLE);

                holder.image.setImageBitmap(uncleanContactImage);
                holder.image.setTag(position);
            }

            holder.checkBox.setColorFilter(ContextCompat.getColor(MissingFieldActivity.this,
                    R.color.colorAccent));

            if (contactInfo.isChecked) {
                holder.checkBox.setImageResource(R.drawable.checked);

            } else {
                holder.checkBox.setImageResource(R.drawable.unchecked);

            }
            holder.checkBox.setColorFilter(ContextCompat.getColor(MissingFieldActivity.this,
                    R.color.colorAccent));

            // The checkbox carries its Contact as its tag for checkBoxClicked, and the listener is
            // set again on every bind because rows are recycled.
            holder.checkBox.setTag(contactInfo);
            holder.checkBox.setOnClickListener(MissingFieldActivity.this);

            return convertView;
        }

        private class cellHolder {
            TextView name;
            ImageView checkBox;
            ContactImageView contactCircle;
            ImageView image;
        }
    }
}
