/*
 * Shows the merged contacts held by the shared application data as a sorted list, with a checkbox
 * on each row and a select-all checkbox in the toolbar. The selection lives in three places that
 * must stay in step: each Contact's isChecked flag (which the adapter reads to draw rows), the
 * selectedContacts list, and the selectCount counter. Saving asks for confirmation and then runs a
 * background task. For each selected contact, the task deletes its duplicates and their contact-id
 * records and may add the merged contact to the phone book. The saved contacts are then removed
 * from the list. The options menu must be created before either checkbox handler runs, because
 * both use btnSave.
 */
package com.norrozo.ui.merged;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrozo.custom.ActivityAdMobInterface;
import com.norrozo.custom.AddPhoneBookContact;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactId;
import com.norrozo.ui.MainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class is used to show merged contacts list.
 */
public class MergedContactsFragment extends Fragment implements View.OnClickListener, ActivityAdMobInterface,
        AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    /**
     * Shared singleton that supplies the merged contacts and does all storage, phone book and ad
     * work for this screen.
     */
    private ApplicationData appData;
    private LayoutInflater inflater;
    private AdView mAdView;
    /**
     * selectedContacts holds the contacts currently checked, in the order they were checked; the
     * save task walks this list.
     */
    private ArrayList<Contact> mergedContacts, selectedContacts;
    private MainActivity mainActivity;
    private ListView listView;
    private MenuItem btnCheckBox, btnSave;
    /**
     * Kept equal to selectedContacts.size() by both checkBoxClicked methods and reset to zero
     * after a save.
     */
    private int selectCount;
    /**
     * isSelectAll tracks whether the toolbar checkbox shows "all selected"; isFromManageScreen
     * makes menu creation select everything and makes a finished save show an alert and switch
     * tabs.
     */
    private boolean isSelectAll, isFirstTime, isFromManageScreen;
    /**
     * Cached root view: onCreateView reuses it, and a non-null value tells the tab callbacks that
     * the UI has been built.
     */
    private View view = null;
    private ListAdapter adapter;
    private ProgressDialog mProgressDialog;

    /**
     * Reloads the list only if the view already exists; before that, initialize will load it.
     */
    public void tabChanged() {
        AppDebugLog.println("view in tabChanged of MergedContactsFragment : " + view);
        if(view != null) {
            resume();
        }
    }

    /**
     * Setting isSelectAll to true forces checkBoxClicked into its deselect branch, so leaving the
     * tab always clears every checkmark and hides the save button.
     */
    public void tabUnSelected() {
        if(view != null) {
            checkForNull();
            isSelectAll = true;
            checkBoxClicked();
            isFromManageScreen = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if(view == null) {
            // Inflation and initialization happen only once; later calls return the same view, so
            // list and selection state survive view recreation.
            view = inflater.inflate(R.layout.fragment_merged_contacts, container, false);
            // Without this, onCreateOptionsMenu would never be called and btnSave and btnCheckBox
            // would stay null.
            setHasOptionsMenu(true);
            listView = view.findViewById(R.id.listview);
            mAdView = view.findViewById(R.id.adView);
            initialize();
        }
        return view;
    }

    /**
     * For initializing proper objects.
     */
    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        mainActivity = (MainActivity) getActivity();
        inflater = LayoutInflater.from(mainActivity);
        isFromManageScreen = false;
        isSelectAll = false;
        selectCount = 0;
        selectedContacts = new ArrayList<Contact>();
        // The isChecked flags live on the shared Contact objects, so they are cleared here and the
        // list starts with nothing checked even if the flags were set earlier.
        mergedContacts = appData.getMergedContacts();

        for(Contact contact : mergedContacts) {
            contact.isChecked = false;
        }

        // mAdView must already be looked up, because setInitialUI dereferences it.
        setInitialUI();
        setListners();

        // setList needs listView and view, both assigned in onCreateView before this call.
        setList();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        // Looks the banner up again after a configuration change and lets appData renew it.
        mAdView = view.findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    private void setInitialUI() {
        // The banner stays hidden until CustomAdListener calls displayAd(true); pro users never
        // request an ad.
        mAdView.setVisibility(View.GONE);
        if(!appData.isProVersion()){
            mAdView.loadAd(new AdRequest.Builder().build());

            //------ Set Banner Add ---------------------
            mAdView.setAdListener(new CustomAdListener(this));
        }
    }

    /**
     * set all the listners
     */
    private void setListners() {
    }

    public void resume() {
        AppDebugLog.println("In resume of MergedContactsFragment : " + adapter);

        // The adapter is only non-null after setList has run once, so a resume before
        // initialization does nothing beyond refilling null fields.
        checkForNull();
        if(adapter != null) {
            mergedContacts = appData.getMergedContacts();
            setList();
        }
    }

    /**
     * Checks for null objects and reinitialize
     */
    private void checkForNull() {
        // Order matters: mainActivity must be set before the inflater is built from it, and
        // appData before mergedContacts is fetched from it.
        if(mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        if(inflater == null) {
            inflater = LayoutInflater.from(mainActivity);
        }
        if(appData == null) {
            appData = ApplicationData.getSharedInstance();
        }
        if(selectedContacts == null) {
            selectedContacts = new ArrayList<Contact>();
        }
        if(mergedContacts == null) {
            mergedContacts = appData.getMergedContacts();
            for(Contact contact : mergedContacts) {
                contact.isChecked = false;
            }
        }
    }

    @Override
    public void onResume() {

        AppDebugLog.println("In onResume of MergedContactsFragment : ");

        super.onResume();
        // Forwards the fragment lifecycle to the AdView so the banner pauses and resumes with the
        // screen.
        if(mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if(mAdView != null) {
            mAdView.pause();
        }

        super.onPause();
    }

    /**
     * Called before the fragment is destroyed
     */
    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if(mAdView != null) {
            // Also closes any open progress dialog so it does not outlive the fragment.
            mAdView.destroy();
        }
        cancelProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_merged_contacts, menu);

        // ---------------- btnSave ---------------------
        btnSave = menu.getItem(0);
        // Items are taken by position: index 0 is the save action and index 1 the checkbox,
        // matching the order in the menu resource.
        Drawable save = btnSave.getIcon();
        save.setColorFilter(ContextCompat.getColor(mainActivity, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        // Save stays hidden until at least one contact is selected.
        btnSave.setVisible(false);

        btnCheckBox = menu.getItem(1);
        Drawable checkbox = btnCheckBox.getIcon();
        checkbox.setColorFilter(ContextCompat.getColor(mainActivity, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        btnCheckBox.setVisible(true);

        AppDebugLog.println("onCreateOptionsMenu");

        if(mergedContacts.size() <= 0)
            btnCheckBox.setVisible(false);

        // With an empty list both sizes are 0, so the icon becomes checked, but the button was
        // already hidden just above.
        if(mergedContacts.size() == selectedContacts.size())
            setToolbarCheckBoxIcon(R.drawable.icon_checked);

        if(isFromManageScreen) {
            // Clearing isSelectAll first makes checkBoxClicked take its select-all branch, so
            // arriving from the manage screen selects every contact.
            isSelectAll = false;
            checkBoxClicked();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_checkbox:
                checkBoxClicked();
                break;

            case R.id.action_save:
                saveClicked();
                break;
        }
        // Returns false for every item, including the two handled here.
        return false;
    }

    /**
     * This method is used to show contacts list.
     */
    private void setList() {
        // Sorting in place changes positions, but the adapter and onItemClick both index this same
        // list, so rows and clicks stay consistent.
        Collections.sort(mergedContacts);
        if(adapter == null) {
            // The adapter, click listener and empty view are attached only once; later calls just
            // refresh.
            adapter = new ListAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setEmptyView(view.findViewById(R.id.noRecords));
        }

        adapter.notifyDataSetChanged();

        if(btnCheckBox != null) {

            if(mergedContacts.size() <= 0)
                btnCheckBox.setVisible(false);
        }
    }

    /**
     * This method is used to save selected items.
     */
    private void saveClicked() {
        // Does nothing with an empty selection; the fragment itself is the dialog listener, so the
        // answer arrives in onClick(DialogInterface, int).
        if(selectedContacts.size() > 0) {

            AppDebugLog.println("selectedContacts in saveClicked : " + selectedContacts.size());

            // ............ show the alert ....................
            ApplicationData.showConfirmationAlert(mainActivity, getString(R.string.alert_title_confirm), getString
                            (R.string.alert_body_save_merged_contacts), getString(R.string.button_ok), getString(R.string
                    .button_cancel),
                    this);

        }
    }

    /**
     * Sets the given icon on the toolbar checkbox
     */
    private void setToolbarCheckBoxIcon(int resId) {
        // The menu may not exist yet, so icon changes are skipped until it does.
        if(btnCheckBox != null) {
            btnCheckBox.setIcon(resId);
        }
    }

    /**
     * This method is used to check box when toolbar checkbox is clicked.
     */
    private void checkBoxClicked() {
        // Toggles between all and none. Example: with 5 contacts and none selected,
        // selectedContacts gets all 5, selectCount becomes 5 and save shows; a second press clears
        // everything and hides save.
        selectedContacts.clear();
        if(!isSelectAll) {
            isSelectAll = true;
            setToolbarCheckBoxIcon(R.drawable.icon_checked);
            selectedContacts.addAll(mergedContacts);
            selectCount = selectedContacts.size();
            for(Contact contact : mergedContacts) {
                contact.isChecked = true;
            }

        } else {
            selectCount = 0;
            isSelectAll = false;
            setToolbarCheckBoxIcon(R.drawable.icon_unchecked);

            for(Contact contact : mergedContacts) {
                contact.isChecked = false;
            }

        }

        // btnSave is used without a null check, so this method requires onCreateOptionsMenu to
        // have run.
        if(selectCount > 0)
            btnSave.setVisible(true);
        else
            btnSave.setVisible(false);

        // Redraws the rows so each checkbox icon follows the updated isChecked flags.
        setList();
    }

    /**
     * This method is used to check check box when specific checkbox is checked.
     *
     * @param view
     */
    private void checkBoxClicked(View view) {
        ImageView checkBox = (ImageView) view;
        // getView stores the row's Contact in the checkbox tag, which is how the clicked contact
        // is found.
        Contact contact = (Contact) checkBox.getTag();
        boolean isChecked = contact.isChecked;
        if(!isChecked) {
            contact.isChecked = true;
            selectCount++;
            selectedContacts.add(contact);

            // Example: with 3 contacts and 2 checked, checking the third makes selectCount 3,
            // which equals the list size, so the toolbar shows all selected.
            if(selectCount == mergedContacts.size()) {
                isSelectAll = true;
                setToolbarCheckBoxIcon(R.drawable.icon_checked);
            }

        } else {
            contact.isChecked = false;
            selectCount--;
            selectedContacts.remove(contact);
            // Unchecking any single row means the list is no longer fully selected.
            isSelectAll = false;
            setToolbarCheckBoxIcon(R.drawable.icon_unchecked);

        }

        if(selectCount > 0)
            btnSave.setVisible(true);
        else
            btnSave.setVisible(false);

        AppDebugLog.println("In checkBoxClicked : " + selectCount + " : " + selectedContacts.size() + " : " +
                mergedContacts.size());

        setList();

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only OK starts saving. On Honeycomb and later the task runs on the thread pool executor
        // instead of the default serial one. The dialog is cancelled for every button.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            showProgressdialog(getResources().getString(R.string.msg_saving_merged_contacts));
            SaveMergedContactsTask saveMergedContactsTask = new SaveMergedContactsTask();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                saveMergedContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                saveMergedContactsTask.execute();
            }
        }

        dialog.cancel();
    }//onClick

    public AdView getmAdView() {
        return mAdView;
    }

    /**
     * Shows or hides the banner ad.
     *
     * @param showAd
     */
    @Override
    public void displayAd(boolean showAd) {

        // Called by the ad listener to show the banner once an ad has loaded, or to hide it.
        if(showAd) {
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    private void showProgressdialog(final String msg) {

        // Posted to the UI thread so it can be called from any thread. The dialog is created once
        // and reused, is horizontal so it can show counts, and cannot be dismissed by the user.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mainActivity);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.setMessage(msg);
                // Showing a dialog on a finishing activity is skipped.
                if(mainActivity != null && !mainActivity.isFinishing())
                    mProgressDialog.show();
            }
        });
    }

    private void cancelProgressDialog() {
        if(mainActivity != null && mProgressDialog != null)
            mProgressDialog.cancel();
    }

    /**
     * Sets the bar's range and position only if the dialog has been created.
     */
    private void updateProgressDialog(int max, int progress) {
        if(mProgressDialog != null) {
            mProgressDialog.setMax(max);
            mProgressDialog.setProgress(progress);
        }
    }

    @Override
    public void onClick(View view) {
        // Row checkboxes route their clicks here because getView sets this fragment as their
        // listener.
        int id = view.getId();
        switch (id) {
            case R.id.checkBox:
                checkBoxClicked(view);
                break;
        }//switch
    }//onClick

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mergedContacts directly; the contact id is cast to int and sent as
        // the "id" extra to the detail screen.
        Contact contact = mergedContacts.get(position);
        int contactId = (int) contact.getId();
        Intent intent = new Intent(mainActivity, MergedContactDetailActivity.class);
        intent.putExtra("id", contactId);
        mainActivity.startActivity(intent);
    }

    public void setFromManageScreen(boolean isFromManageScreen) {
        this.isFromManageScreen = isFromManageScreen;
    }

    /**
     * Reads the mergedContacts field on every call, so reassigning the field in resume takes
     * effect on the next notifyDataSetChanged.
     */
    private class ListAdapter extends BaseAdapter {

        public ListAdapter() {
        }

        public int getCount() {
            return mergedContacts.size();
        }

        public Object getItem(int position) {
            return mergedContacts.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            cellHolder holder = null;

            // Recycled rows keep their view holder in the tag, so views are looked up only when a
            // row is first inflated.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.cell_merged_contacts, null);
                holder = new cellHolder();
                holder.name = convertView.findViewById(R.id.name);
                holder.contactImage = convertView.findViewById(R.id.contactImage);
                holder.contactCircle = convertView.findViewById(R.id.contactImageCircle);
                holder.checkbox = convertView.findViewById(R.id.checkBox);
                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }

            Contact contact = mergedContacts.get(position);

            // .......... Show name .........................
            holder.name.setText(contact.getName());

            // .......... Show image .....................
            String imgPath = contact.getImage();
            // decodeFile returns null when the path cannot be decoded, and the row then shows a
            // colored circle instead of a photo.
            Bitmap bm = BitmapFactory.decodeFile(imgPath);

            // Both image views are hidden first because a recycled row may still show whichever
            // one it used before.
            holder.contactImage.setVisibility(View.GONE);
            holder.contactCircle.setVisibility(View.GONE);
            if(bm == null) {
                holder.contactCircle.setVisibility(View.VISIBLE);
                String name = contact.getName();
                // Example: name "Ann" gives "A"; an empty name becomes "#", so substring(0, 1)
                // never fails.
                if(name.length() <= 0)
                    name = "#";
                String firstLetterStr = name.substring(0, 1);
                holder.contactCircle.setFirstLetter(firstLetterStr);
                holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                holder.contactCircle.setTag(position);
            } else {
                holder.contactImage.setVisibility(View.VISIBLE);
                holder.contactImage.setImageBitmap(bm);
                holder.contactImage.setTag(position);
            }

            if(contact.isChecked) {
                holder.checkbox.setImageResource(R.drawable.checked);
            } else {
                holder.checkbox.setImageResource(R.drawable.unchecked);
            }

            holder.checkbox.setColorFilter(ContextCompat.getColor(mainActivity, R.color.colorAccent));
            // The Contact is stored on the checkbox so checkBoxClicked(View) can toggle the right
            // entry.
            holder.checkbox.setTag(contact);
            holder.checkbox.setOnClickListener(MergedContactsFragment.this);

            return convertView;
        }

        private class cellHolder {
            TextView name;
            ImageView contactImage;
            ContactImageView contactCircle;
            ImageView checkbox;
        }
    }

    private class SaveMergedContactsTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Field initializers run when the task is constructed in onClick, so total is the
         * selection size at the moment OK was pressed.
         */
        int total = selectedContacts.size();
        int totalDeletedContacts = 0;

        @Override
        protected Void doInBackground(Void... params) {

            AppDebugLog.println("total in SaveMergedContactsTask : " + total);
            mProgressDialog.setMax(total);
            for(Contact mergedContact : selectedContacts) {
                // indexOf returns the first matching position, which gives the progress value.
                // Example: the third selected contact publishes 3 of total.
                int index = selectedContacts.indexOf(mergedContact);

                // ........... collecting duplicate Contacts to delete ...........
                ArrayList<Contact> duplicateContacts = mergedContact.getDuplicateContacts();
                AppDebugLog.println("duplicateContacts in SaveMergedContactsTask : " + mergedContact.getName() + " : " + duplicateContacts
                        .size());

                // ---------- Delete from Merged Contacts ---------------
                totalDeletedContacts += appData.deleteMultipleContacts(duplicateContacts);

                // --------- Delete duplicate contact from ContactId Table ------------------
                for(Contact contact : duplicateContacts) {
                    String contactRowId = contact.getContactRowId();
                    // A blank row id skips the contact-id lookup; a non-numeric one makes parseInt
                    // throw NumberFormatException, which ends the task.
                    if(contactRowId.length() > 0) {
                        ContactId contactId = appData.getContactIdFromId(Integer.parseInt(contactRowId));
                        if(contactId != null) {
                            appData.deleteContactId(contactId);
                        }
                    }

                    // ------------------ Delete duplicate contacts -------------------------
                    appData.deleteContact(contact);
                }

                // Empties the merged contact's duplicate list now that those contacts have been
                // deleted.
                duplicateContacts.clear();

                // ----------------- Add Merged Contact to PhoneBook --------------------
                if(mergedContact.isShouldAddToPhoneBook()) {
                    AddPhoneBookContact phoneBook = new AddPhoneBookContact(appData.getContext());
                    phoneBook.setContact(mergedContact);
                    int result = phoneBook.addContact();


                    // A positive result from addContact counts as success, and the merged
                    // contact's row id is then recorded in the contact-id table. Otherwise the
                    // contact is flagged to be added to the phone book later.
                    if(result > 0) {
                        //.... Saving contactRowId of merged contact
                        String contactRowIdStr = mergedContact.getContactRowId();
                        if(contactRowIdStr.length() > 0) {
                            ContactId contactIdObject = new ContactId();
                            int contactRowId = Integer.parseInt(contactRowIdStr);
                            contactIdObject.setContactId(contactRowId);
                            appData.insertContactId(contactIdObject);
                        }
                    } else {
                        mergedContact.setShouldAddToPhoneBook(true);
                    }

                    // Persists the updated flags; only contacts sent to the phone book are
                    // unchecked here, and the rest are dropped from the list in onPostExecute.
                    appData.updateContact(mergedContact);

                    mergedContact.isChecked = false;
                }

                publishProgress(index + 1);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread and moves the bar to the number of contacts processed so far.
            if(mProgressDialog != null) {
                mProgressDialog.setMax(total);
                mProgressDialog.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void flag) {
            AppDebugLog.println("totalDeletedContacts in onPostExecute of SaveMergedContactsTask : " + totalDeletedContacts);
            setToolbarCheckBoxIcon(R.drawable.icon_unchecked);
            btnSave.setVisible(false);
            // Removes every saved contact from the displayed list, then resets all selection state
            // to match an empty selection before redrawing.
            mergedContacts.removeAll(selectedContacts);
            selectedContacts.clear();
            selectCount = 0;
            isSelectAll = false;
            setList();
            cancelProgressDialog();

            // After a save started from the manage screen, an alert is shown, and closing it
            // switches the activity to the manage contacts tab.
            if(isFromManageScreen) {
                isFromManageScreen = false;
                appData.showUserAlert(mainActivity, getString(R.string.alert_title_msg), getString(R.string.alert_body_now_you_can_merge_again),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                                mainActivity.changeTab(AppConstant.TAB_MANAGE_CONTACTS);

                            }
                        });
            }
        }
    }
}
