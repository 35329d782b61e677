/*
 * Shows the contacts that ApplicationData reports as unused and lets the user check rows one by
 * one or all at once before deleting them. Row checkboxes and the toolbar select-all item edit the
 * same state, and it must stay in agreement for the icons and the delete item to show correctly.
 * That state is each Contact's isChecked flag, the selectedContacts list and the isCheckedAll
 * flag. Deleting goes through a confirmation dialog whose positive button starts
 * DeleteContactsTask. The task passes the selection to ApplicationData.deleteMultipleContacts on a
 * background thread, then refreshes the list, clears the selection and sets shared flags on the UI
 * thread. Banner and interstitial ads are set up through the CustomActivity base class, and the
 * banner follows the activity lifecycle.
 */
package com.norrozo.ui.delete;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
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
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * One instance acts as the click listener for row checkboxes and for the confirmation dialog
 * buttons, so it has two onClick overloads.
 */
public class UnUsedContactsActivity extends CustomActivity implements View.OnClickListener, ActivityAdMobInterface, DialogInterface.OnClickListener, ActivityInterface, InterstitialAdInterface {

    private Toolbar toolbar;
    /**
     * These are captured in onCreateOptionsMenu and stay null until the menu is built, so the
     * selection code, which uses them directly, needs the menu to exist first.
     */
    private MenuItem btnSelection, btnDelete;
    private ListView listview;
    private ListAdapter adapter;
    private ApplicationData appData;
    /**
     * True when every listed contact is selected. toolbarCheckBoxClicked reads it as the current
     * state and flips it, so setting it to true just before that call clears the whole selection.
     */
    private boolean isCheckedAll;
    /**
     * contacts is the list the adapter shows and may be replaced by updateList. selectedContacts
     * holds the checked Contact objects and is what gets deleted.
     */
    private ArrayList<Contact> contacts, selectedContacts;
    /**
     * Created lazily by showProgressDialog and set back to null by cancelProgressDialog.
     */
    private ProgressDialog mProgressDialog;
    private AdView mAdView;
    /**
     * Empty unless the launching intent carries a position extra.
     */
    private String titleStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_used_contacts);

        toolbar = findViewById(R.id.toolbar);
        listview = findViewById(R.id.listview);
        // The empty view appears whenever the adapter reports zero contacts.
        listview.setEmptyView(findViewById(R.id.txtNoRecords));
        mAdView = findViewById(R.id.adView);

        initialize();
    }

    @Override
    protected void onResume() {
        // The banner view gets the same resume, pause and destroy calls as the activity.
        if (mAdView != null)
            mAdView.resume();

        super.onResume();
    }

    @Override
    public void onPause() {
        if (mAdView != null)
            mAdView.pause();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null)
            mAdView.destroy();

        super.onDestroy();
    }

    @Override
    public void displayAd(boolean showAd) {
        // loadAds starts the banner as GONE, so it appears only once this is called with true.
        if (showAd) {
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    private void initialize() {

        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);

        titleStr = "";
        // Without the extra the toolbar title stays empty. With it, the extra indexes the
        // titles_unused_contacts array, so it must be a valid index into that array.
        if (getIntent().hasExtra("position")) {
            String[] titles = getResources().getStringArray(R.array.titles_unused_contacts);
            titleStr = titles[getIntent().getIntExtra("position", 0)];
        }

        setToolbar();

        contacts = appData.getUnUsedContacts();

        // Never-used contacts come first, then by last usage date; two never-used contacts are ordered by name
        Collections.sort(contacts, new Comparator<Contact>() {
            public int compare(Contact contact1, Contact contact2) {
                // Stays 1 if parsing throws, so a pair that cannot be compared reports the first
                // contact as greater.
                int res = 1;
                try {
                    String date1 = contact1.getLastUsedDateTimeStr();
                    String date2 = contact2.getLastUsedDateTimeStr();

                    // Example: date1 empty and date2 set gives -1, so contact1 sorts first. With
                    // both set, the parsed Date values are compared, putting the least recently
                    // used first.
                    if (date1.length() > 0 && date2.length() > 0) {

                        Date dateInst1 = appData.getDateFromdateString(AppConstant.dateTimeFormat, date1);
                        Date dateInst2 = appData.getDateFromdateString(AppConstant.dateTimeFormat, date2);

                        res = dateInst1.compareTo(dateInst2);

                    } else if (date1.length() > 0 || date2.length() > 0) {

                        if (date2.length() <= 0) {
                            res = 1;
                        }
                        if (date1.length() <= 0) {
                            res = -1;
                        }

                    } else {
                        // Returns early, so the debug line below is logged only for pairs that
                        // involve a date.
                        res = contact1.getName().compareTo(contact2.getName());
                        return res;
                    }

                    AppDebugLog.println("In Sort : " + res + " : " + date1 + " : " + date2 + " : " + contact1.getName() + " : " + contact2.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                    AppDebugLog.println("Exception In Sort Of UnUsedContactsActivity : " + e.getLocalizedMessage());
                }
                return res;
            }
        });

        selectedContacts = new ArrayList<>();

        // Flags are reset so that no row starts checked while selectedContacts is still empty.
        for (Contact contact : contacts) {
            contact.isChecked = false;
        }

        loadAds();

        setList();
    }

    private void loadAds() {
        // Hidden until displayAd(true) is called.
        mAdView.setVisibility(View.GONE);

        // Pro users get no banner request, but the interstitial setup below runs either way.
        if (!appData.isProVersion()) {
            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new CustomAdListener(this));
        }

        // Configures the base class's interstitial, with its unit id and this activity as the
        // callback target, before asking it to load one.
        super.setDialogShown(false);
        super.setInterstitialAdUnitId(getString(R.string.delete_contacts_interstitial_ad_unit_id));
        super.setInterstitialAdInterface(this);
        super.loadInterstitialAd();
    }

    @Override
    public void adClosed() {
        // Requests another interstitial once one is closed, so a later showInterstitialAd call has
        // one loading.
        super.loadInterstitialAd();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The banner is looked up again and handed to ApplicationData to renew after a
        // configuration change that the activity handles itself.
        mAdView = findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    private void setToolbar() {

        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(titleStr);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        // SRC_ATOP tints the back arrow with the toolbar menu color while keeping its shape.
        // Tapping it only finishes the activity.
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
        getMenuInflater().inflate(R.menu.menu_unused_contacts, menu);
        btnSelection = menu.findItem(R.id.action_select);
        btnDelete = menu.findItem(R.id.action_delete);

        Drawable btnDrawable = ContextCompat.getDrawable(this, R.drawable.delete);
        btnDrawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnDelete.setIcon(btnDrawable);

        // A freshly built menu hides delete when nothing is selected. The select-all icon always
        // starts unchecked here.
        if (selectedContacts.size() <= 0) {
            btnDelete.setVisible(false);
        }

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.unchecked);
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnSelection.setIcon(drawable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;

        // The clicked item is stored again, so the selection helpers act on the live menu item.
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
                result = false;
        }

        return result;
    }

    /**
     * Reads the activity's contacts field on every call rather than a copy. Replacing or changing
     * that list and then calling notifyDataSetChanged is enough to refresh the rows.
     */
    private class ListAdapter extends BaseAdapter {
        Context context;
        LayoutInflater mInflater;

        public ListAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CellHolder holder;
            // Rows are recycled. A new row is inflated, and its views cached in a CellHolder tag,
            // only when convertView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_unused_contact_list, null);

                holder = new CellHolder();

                holder.name = convertView.findViewById(R.id.name);

                holder.contactCircle = convertView.findViewById(R.id.contactImageCircle);
                holder.contactImage = convertView.findViewById(R.id.contactImage);

                holder.checkBox = convertView.findViewById(R.id.checkBox);

                holder.txtLastUsed = convertView.findViewById(R.id.txtLastUsed);

                convertView.setTag(holder);
            } else {
                holder = (CellHolder) convertView.getTag();
            }

            Contact contact = contacts.get(position);
            String name = contact.getName();

            // Contacts without a display name fall back to their first field value.
            if (name.length() <= 0)
                holder.name.setText(contact.getFirstFieldValue());
            else
                holder.name.setText(name);

            // Decoded again on every bind. When decoding yields no bitmap, the row switches to the
            // letter circle.
            Bitmap bm = BitmapFactory.decodeFile(contact.getImage());

            // Both views are hidden first because a recycled row may still show whichever one its
            // previous contact used.
            holder.contactImage.setVisibility(View.GONE);
            holder.contactCircle.setVisibility(View.GONE);

            if (bm == null) {
                holder.contactCircle.setVisibility(View.VISIBLE);

                String nameStr = contact.getName();
                // Unnamed contacts show "#" in the circle, which also keeps substring(0, 1) from
                // failing on an empty name.
                if (nameStr.length() <= 0) {
                    nameStr = "#";
                }

                String firstLetterStr = nameStr.substring(0, 1);

                holder.contactCircle.setFirstLetter(firstLetterStr);
                holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                holder.contactCircle.setTag(position);

            } else {
                holder.contactImage.setVisibility(View.VISIBLE);
                holder.contactImage.setImageBitmap(bm);
                holder.contactImage.setTag(position);
            }

            String dateTimeStr = contact.getLastUsedDateTimeStr();

            // An empty last-used string means the contact was never used. Otherwise the label
            // gives the days since last use, and 0 days gives the used-today text.
            if (dateTimeStr.length() <= 0) {
                holder.txtLastUsed.setText(getString(R.string.lbl_contact_never_used));
            } else {

                Date date = appData.getDateFromdateString(AppConstant.dateFormat, dateTimeStr);
                Date curDate = appData.getDateFromdateString(AppConstant.dateFormat, appData.getDateStringFromDate(AppConstant.dateFormat, new Date()));

                long diff = curDate.getTime() - date.getTime();
                // Both dates were parsed with the date-only format, and the current date was
                // formatted and parsed back, so times of day are dropped and the difference is
                // whole days of 86,400,000 ms, give or take a daylight-saving hour, so it is
                // rounded. For example, last used yesterday at 23:59 and viewed today at 00:01
                // gives 1 day, not 0.
                long days = Math.round(diff / (24.0 * 60 * 60 * 1000));

                AppDebugLog.println("In getView : " + curDate + " : " + date + " : " + days);

                if (days == 0) {
                    holder.txtLastUsed.setText(getString(R.string.lbl_used_today));
                } else {
                    holder.txtLastUsed.setText(String.format(Locale.getDefault(), getString(R.string.lbl_used_days_ago), Long.toString(days)));
                }

            }

            holder.checkBox.setColorFilter(ContextCompat.getColor(UnUsedContactsActivity.this, R.color.colorAccent));
            if (contact.isChecked) {
                holder.checkBox.setImageResource(R.drawable.checked);
            } else {
                holder.checkBox.setImageResource(R.drawable.unchecked);
            }

            holder.checkBox.setColorFilter(ContextCompat.getColor(UnUsedContactsActivity.this, R.color.colorAccent));
            // The checkbox carries its Contact as a tag, so the shared onClick can find which
            // contact was toggled. The listener is set on every bind because the row may have been
            // recycled.
            holder.checkBox.setTag(contact);
            holder.checkBox.setOnClickListener(UnUsedContactsActivity.this);

            return convertView;
        }

        private class CellHolder {
            ContactImageView contactCircle;
            ImageView contactImage;
            ImageView checkBox;
            TextView name, txtLastUsed;
        }
    }

    /**
     * The adapter is created and attached once. Later calls only notify it.
     */
    private void setList() {

        if (adapter == null) {
            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive hides the delete item and starts the delete task. Negative clears the
        // selection: forcing isCheckedAll to true makes toolbarCheckBoxClicked take its clearing
        // branch.
        if (which == DialogInterface.BUTTON_POSITIVE) {

            btnDelete.setVisible(false);

            dialog.cancel();

            DeleteContactsTask deletePhoneBookContactsTask = new DeleteContactsTask();
            deletePhoneBookContactsTask.execute();

        } else if (which == DialogInterface.BUTTON_NEGATIVE) {

            dialog.cancel();
            isCheckedAll = true;
            toolbarCheckBoxClicked();
        }
    }

    private void deleteClicked() {
        // Does nothing when no contacts are selected. Both dialog buttons route to
        // onClick(DialogInterface, int).
        if (selectedContacts.size() > 0) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.alert_title_confirm)
                    .setMessage(R.string.alert_body_delete_confirm)
                    .setPositiveButton(R.string.yes, this)
                    .setNegativeButton(R.string.no, this);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void toolbarCheckBoxClicked() {

        // Example: with 5 contacts and isCheckedAll false, all 5 are marked, copied into
        // selectedContacts, and delete becomes visible. Tapping again unmarks them, hides delete
        // and empties the list.
        if (adapter != null) {
            if (!isCheckedAll) {
                isCheckedAll = true;

                btnDelete.setVisible(true);
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.checked);
                drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(drawable);

                // Clearing first keeps contacts already picked one by one from being added twice.
                selectedContacts.clear();
                selectedContacts.addAll(0, contacts);
                for (Contact contact : contacts) {
                    contact.isChecked = true;
                }

                adapter.notifyDataSetChanged();

            } else {
                isCheckedAll = false;

                btnDelete.setVisible(false);
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.unchecked);
                drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(drawable);

                for (Contact contact : contacts) {
                    contact.isChecked = false;
                }

                adapter.notifyDataSetChanged();

                selectedContacts.clear();
            }
        }
    }

    private void checkBoxClicked(View view) {
        ImageView imgChecked = (ImageView) view;
        Contact contact = (Contact) imgChecked.getTag();
        // The row toggles from the Contact's own flag, not from the image currently shown.
        boolean isChecked = contact.isChecked;
        if (isChecked) {

            contact.isChecked = false;
            // Any uncheck means not all contacts are selected, so the select-all icon reverts to
            // unchecked.
            isCheckedAll = false;

            imgChecked.setImageResource(R.drawable.unchecked);
            imgChecked.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));

            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.unchecked);
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
            btnSelection.setIcon(drawable);

            selectedContacts.remove(contact);

            // Delete is hidden only when the last selected contact is removed.
            if (selectedContacts.size() <= 0) {
                btnDelete.setVisible(false);
            }
        } else {
            contact.isChecked = true;

            btnDelete.setVisible(true);
            imgChecked.setImageResource(R.drawable.checked);
            imgChecked.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));

            selectedContacts.add(contact);

            // Example: with 3 contacts and 2 already selected, checking the third makes 3 == 3, so
            // isCheckedAll becomes true and the select-all icon shows checked.
            if (selectedContacts.size() == contacts.size()) {
                isCheckedAll = true;

                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.checked);
                drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(drawable);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only row checkboxes are handled here. Menu and dialog clicks arrive through their own
        // callbacks.
        switch (v.getId()) {
            case R.id.checkBox:
                checkBoxClicked(v);
                break;
            default:
                break;
        }
    }

    private void showProgressDialog(String msg) {
        AppDebugLog.println("In showProgressDialog : " + mProgressDialog + " : " + msg);
        // An existing dialog is reused and reset to 0 of 100. It is made non-cancelable so it
        // cannot be dismissed during a delete.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setMessage(msg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(100);
        mProgressDialog.show();
    }

    private void cancelProgressDialog() {
        AppDebugLog.println("In cancelProgressDialog : ");
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    @Override
    public void setProgressBar(int maxCount, int progressCount) {
        if (mProgressDialog != null) {
            mProgressDialog.setMax(maxCount);
            mProgressDialog.setProgress(progressCount);
        }
    }

    @Override
    public void updateList() {
        AppDebugLog.println("In updateList : ");
        if (adapter != null) {
            contacts = appData.getUnUsedContacts();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the progress dialog, hands selectedContacts to ApplicationData.deleteMultipleContacts
     * off the UI thread, then cleans up on the UI thread.
     */
    private class DeleteContactsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(getResources().getString(R.string.msg_deleting_contacts));
        }

        @Override
        protected Void doInBackground(Void... params) {
            appData.deleteMultipleContacts(UnUsedContactsActivity.this, selectedContacts);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list the adapter reads changes here on the UI thread, just before updateList
            // notifies the adapter.
            contacts.removeAll(selectedContacts);
            AppDebugLog.println("In PostExecute Of DeleteContactsTask : " + contacts.size());
            UnUsedContactsActivity.super.showInterstitialAd();
            updateList();
            // Forcing true makes toolbarCheckBoxClicked take its clearing branch, which unchecks
            // every contact in the reloaded list, hides delete and empties selectedContacts. This
            // runs only after the background delete has finished with that list.
            isCheckedAll = true;
            toolbarCheckBoxClicked();
            cancelProgressDialog();
            // Sets shared flags asking for contact usage to be read again and recording that
            // contacts were modified.
            appData.setShouldReadContactUsage(true);
            appData.isAnyContactModified = true;
        }
    }
}
