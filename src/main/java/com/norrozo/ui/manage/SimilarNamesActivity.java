/*
 * Shows groups of contacts with similar names, lets the user tick groups one by one or all at
 * once, and merges the ticked groups in the background. The groups come from the shared
 * ApplicationData instance: a hash map from a group key to its contacts, plus a sorted list of
 * entries that split on "&&" into parts whose second part is that key. The selection state
 * (selectedContactKeys, selectCount, isSelectAll) is shared by the toolbar select-all item, the
 * row checkboxes, the adapter's drawing and the merge task. Merging runs in this order: merge menu
 * item, confirmation alert, positive button, progress dialog, MergeContactsTask, interstitial ad,
 * then adClosed finishes the activity. Tapping a row opens SelectMergeContactsActivity with that
 * row's position.
 */
package com.norrozo.ui.manage;

import android.annotation.SuppressLint;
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
 * The activity is its own listener for row checkbox taps, alert buttons, row taps and the
 * interstitial's close callback.
 */
public class SimilarNamesActivity extends CustomActivity implements View.OnClickListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener, InterstitialAdInterface
{
    private Toolbar toolbar;
    private MenuItem btnMerge;
    private MenuItem btnCheckBox;
    private ApplicationData appData;
    private ListView listview;
    private SimilarNamesAdapter adapter;
    private ArrayList<String> keyList;
    private Set<String> keys;

    /**
     * Entries are shown in this order; the adapter and the merge task both split each one on "&&"
     * and use parts[1] as the hash map key.
     */
    private ArrayList<String> sortedNameKeyList;
    /**
     * Tracks how many entries are selected; any value above zero shows the merge item.
     */
    private int selectCount;
    /**
     * Holds whole list entries, not bare map keys, so the adapter's contains check and the merge
     * task's split both work on the same strings.
     */
    private ArrayList<String> selectedContactKeys;
    /**
     * Mirrors the toolbar select-all icon; set when every list entry is selected and cleared on
     * any single untick.
     */
    private boolean isSelectAll;

    /**
     * Group key to contacts; a null map from ApplicationData ends the activity in initialize.
     */
    private HashMap<String, ArrayList<Contact>> similarNamesHashMap;

    /**
     * Read by showProgressDialog, so it must be set before that call.
     */
    private String progressBarMsg = "";
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_similar_names);
        toolbar = findViewById(R.id.toolbar);
        listview = findViewById(R.id.similarNamesList);
        initialize();
    }

    /**
     * Toolbar and ads are set up before the null check, so with no groups the activity finishes
     * right away; otherwise the selection starts empty and the list is bound.
     */
    private void initialize()
    {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        setToolbar();
        loadAds();
        sortedNameKeyList = appData.getSortedNameKeyList();

        similarNamesHashMap = appData.getHashMap();
        if (similarNamesHashMap == null)
        {
            finish();
        }
        else
        {
            keyList = new ArrayList<>(similarNamesHashMap.keySet());

            isSelectAll = false;
            selectCount = 0;
            selectedContactKeys = new ArrayList<>();
            keys = similarNamesHashMap.keySet();
            setList();
        }
    }

    /**
     * Registers this activity as the ad callback, so closing the interstitial shown after a merge
     * ends the activity through adClosed.
     */
    private void loadAds()
    {
        super.setDialogShown(false);
        super.setInterstitialAdUnitId(getString(R.string.merge_contacts_interstitial_ad_unit_id));
        super.setInterstitialAdInterface(this);
        super.loadInterstitialAd();
    }

    /**
     * Last step of the merge flow: leaving the screen once the ad is dismissed.
     */
    @Override
    public void adClosed()
    {
        finish();
    }

    private void setToolbar()
    {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_similar_names));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        Drawable btnBack = ContextCompat.getDrawable(this, R.drawable.icon_back);
        // SRC_ATOP tints only the icon's drawn pixels with the toolbar color.
        btnBack.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(btnBack);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                backClicked();
            }
        });
    }

    private void backClicked()
    {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_merge_with_selection, menu);

        btnMerge = menu.findItem(R.id.action_merge);
        Drawable merge = ContextCompat.getDrawable(this, R.drawable.icon_merge);
        merge.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnMerge.setIcon(merge);
        // Merge stays hidden until at least one group is selected.
        btnMerge.setVisible(false);

        btnCheckBox = menu.findItem(R.id.action_checkbox);
        Drawable checkbox = ContextCompat.getDrawable(this, R.drawable.icon_unchecked);
        checkbox.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnCheckBox.setIcon(checkbox);

        // With no groups there is nothing to select, so the select-all item is hidden too.
        if (similarNamesHashMap.size() <= 0)
        {
            btnCheckBox.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returning false for other items leaves them to the framework's default handling.
        boolean result = true;
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_checkbox:
                // Keeps the tapped item so later icon changes apply to it.
                btnCheckBox = item;
                checkBoxClicked();
                break;

            case R.id.action_merge:
                btnMerge = item;
                mergeClicked();
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    private void mergeClicked()
    {
        // With nothing selected the tap does nothing; otherwise the alert's buttons come back to
        // onClick(DialogInterface, int).
        if (selectedContactKeys.size() > 0)
        {
            ApplicationData.showConfirmationAlert(this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_automerge), getString(R.string.button_ok), getString(R.string.button_cancel), this);
        }
    }

    /**
     * Clears the selection first, then refills it with every entry of sortedNameKeyList or leaves
     * it empty. With 4 entries, the first tap selects 4 and shows merge; the next tap drops to 0
     * and hides it.
     */
    private void checkBoxClicked()
    {
        selectedContactKeys.clear();

        if (isSelectAll == false)
        {
            isSelectAll = true;
            btnCheckBox.setIcon(R.drawable.icon_checked);

            for (String key : sortedNameKeyList)
            {
                selectedContactKeys.add(key);
            }

            selectCount = selectedContactKeys.size();
        }
        else
        {
            selectCount = 0;
            isSelectAll = false;
            btnCheckBox.setIcon(R.drawable.icon_unchecked);
        }

        if (selectCount > 0)
        {
            btnMerge.setVisible(true);
        }
        else
        {
            btnMerge.setVisible(false);
        }

        setList();
    }

    private void setList()
    {
        // The adapter is built once; later calls only refresh it, and the empty message shows when
        // the adapter count is zero.
        if(adapter == null)
        {
            adapter = new SimilarNamesAdapter(this);
            listview.setAdapter(adapter);
            listview.setEmptyView(findViewById(R.id.msgSimilarNames));
            listview.setOnItemClickListener(this);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent i = new Intent(this, SelectMergeContactsActivity.class);
        // The position passed is the list row position.
        i.putExtra("position", position);
        startActivity(i);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button starts merging; any other button leaves the selection as it is.
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            dialog.cancel();

            progressBarMsg = getResources().getString(R.string.alert_body_similar_names_merging);
            // The dialog must be on screen before the task starts, since the task writes its
            // maximum.
            showProgressDialog();

            MergeContactsTask mergeContactsTask = new MergeContactsTask();
            mergeContactsTask.execute();
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.checkBox:
                checkBoxClicked(view);
                break;

            default:
                break;
        }
    }

    /**
     * The tag is the full list entry set in getView. Ticking raises the count, and when it reaches
     * the number of list entries the select-all icon turns checked; unticking any row clears
     * select-all.
     */
    private void checkBoxClicked(View view)
    {
        ImageView checkBox = (ImageView) view;
        String key =(String) checkBox.getTag();
        boolean isChecked = selectedContactKeys.contains(key);

        if(isChecked == false)
        {
            selectCount++;
            selectedContactKeys.add(key);

            if(selectCount == sortedNameKeyList.size())
            {
                isSelectAll = true;
                btnCheckBox.setIcon(R.drawable.icon_checked);
            }
        }
        else
        {
            selectCount--;
            selectedContactKeys.remove(key);
            isSelectAll = false;
            btnCheckBox.setIcon(R.drawable.icon_unchecked);
        }

        if (selectCount > 0)
        {
            btnMerge.setVisible(true);
        }
        else
        {
            btnMerge.setVisible(false);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * One dialog is reused across shows; it starts at 0 of 0 and the task then sets the maximum to
     * the selection size. It cannot be cancelled, so it stays up until the task ends.
     */
    private void showProgressDialog()
    {
        if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setMessage(progressBarMsg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(0);
        mProgressDialog.show();
    }

    private void cancelProgressDialog()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.cancel();
        }
    }

    /**
     * Merges each selected group off the UI thread and reports progress as the 1-based position in
     * the selection.
     */
    private class MergeContactsTask extends AsyncTask<Void, Integer, Void>
    {
        /**
         * Captured when the task is created, right after confirmation, so it is the selection size
         * at that moment.
         */
        int total = selectedContactKeys.size();

        @Override
        protected Void doInBackground(Void... params)
        {
            AppDebugLog.println("total in MergeContactsTask : " + total);
            mProgressDialog.setMax(total);

            for (String key : selectedContactKeys)
            {
                // For 3 selected entries, progress reports 1, 2 and 3 of 3.
                int index = selectedContactKeys.indexOf(key);

                String[] parts = key.split("&&");

                // parts[1] is the group key, the same part the adapter uses.
                key = parts[1];
                AppDebugLog.println("key in MergeContactsTask : " + key);
                ArrayList<Contact> contacts = similarNamesHashMap.get(key);
                AppDebugLog.println("contacts in MergeContactsTask : " + contacts);

                // Empty or unknown groups are skipped and publish no progress.
                if (contacts != null && contacts.size() > 0)
                {
                    // If no merged contact comes back, nothing is inserted, but progress is still
                    // published for the group.
                    Contact mergedContact = appData.getMergedContact(contacts);

                    if(mergedContact != null)
                    {
                        ArrayList<Contact> duplicateContacts = mergedContact.getDuplicateContacts();

                        // Each source contact is flagged merged and saved, dropped from the shared
                        // contacts list, and added once to the merged contact's duplicates.
                        for (int i = 0; i < contacts.size(); i++)
                        {
                            Contact contact = contacts.get(i);
                            contact.setMerged(true);
                            appData.updateContact(contact);

                            if (appData.getContacts().contains(contact))
                            {
                                appData.getContacts().remove(contact);
                            }

                            if (duplicateContacts.contains(contact) == false)
                            {
                                duplicateContacts.add(contact);
                            }
                        }

                        // The id is read after insertion and names the image file; for id 42 the
                        // target is contact_img_42.jpg in the image directory.
                        appData.insertContact(mergedContact);
                        // To Change Image Name.
                        int contactId = (int) mergedContact.getId();
                        String imgPath = mergedContact.getImage();
                        AppDebugLog.println("mergedContact Old imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);

                        File imgFile = new File(imgPath);
                        AppDebugLog.println("Img File : " + imgFile.exists() + " : " + imgFile.getAbsolutePath());
                        imgPath = appData.getImageDirectory().getAbsolutePath() + File.separator + String.format("contact_img_%s.jpg", contactId);

                        File newImgFile = new File(imgPath);
                        // The merged contact takes the new path only when the rename succeeded,
                        // and the second updateContact stores it.
                        if (imgFile.renameTo(newImgFile)) {
                            mergedContact.setImage(imgPath);
                        }

                        appData.updateContact(mergedContact);

                        AppDebugLog.println("mergedContact imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);
                    }

                    publishProgress(index + 1);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // Runs on the UI thread; the maximum is set again before the progress value so the bar
            // scales to total.
            super.onProgressUpdate(values);

            if (mProgressDialog != null)
            {
                mProgressDialog.setMax(total);
                mProgressDialog.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void flag)
        {
            // After all groups are done, the dialog closes and the shared flags record that
            // contacts were merged and modified. The interstitial follows, and dismissing it ends
            // the activity.
            cancelProgressDialog();
            appData.isAnyContactMerged = true;
            appData.isAnyContactModified = true;
            showInterstitialAd();
        }
    }

    /**
     * Draws one row per group from sortedNameKeyList and the hash map, showing each row's checkbox
     * state from the shared selection.
     */
    private class SimilarNamesAdapter extends BaseAdapter
    {
        Context context;
        /**
         * Reassigned on every getView call to the group being drawn.
         */
        ArrayList<Contact> similarContacts;
        LayoutInflater mInflater;

        public SimilarNamesAdapter(Context context)
        {
            super();
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Caches a row's child views in the row's tag so recycled rows skip repeated lookups.
         */
        private class cellHolder
        {
            TextView nameHeading;
            TextView similarNames;
            ImageView image, checkbox;
            TextView key;
            ContactImageView contactCircle;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent)
        {
            cellHolder holder;

            // Only new rows are inflated; recycled rows reuse their cached holder.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.cell_similarnames, null);
                holder = new cellHolder();
                holder.nameHeading = convertView.findViewById(R.id.similarNameHeading);
                holder.similarNames = convertView.findViewById(R.id.similarNames);
                holder.key = convertView.findViewById(R.id.keySimilarNames);
                holder.image = convertView.findViewById(R.id.similarNameContactImage);
                holder.checkbox = convertView.findViewById(R.id.checkBox);
                holder.contactCircle = convertView.findViewById(R.id.contactImageCircle);
                convertView.setTag(holder);
            }
            else
            {
                holder = (cellHolder) convertView.getTag();
            }

            // The position indexes the sorted entry list, the same list the select-all item fills
            // from.
            String listEntry = sortedNameKeyList.get(position);
            String[] parts = listEntry.split("&&");

            // An entry without the separator leaves the row's views as they were.
            if(parts.length >= 2)
            {
                String key = parts[1];

                similarContacts = similarNamesHashMap.get(key);
                if (similarContacts != null && similarContacts.size() > 0)
                {
                    // For contacts "Ann", "Anna" and "Annie", the heading is "Ann" and this
                    // becomes "Anna Annie".
                    String similarNames = "";

                    holder.nameHeading.setText(similarContacts.get(0).getName());

                    for (int i = 1; i < similarContacts.size(); i++)
                    {
                        Contact contact = similarContacts.get(i);

                        if (i == 1)
                        {
                            similarNames = similarNames + contact.getName();
                        }
                        else
                        {
                            similarNames = similarNames + " " + contact.getName();
                        }
                    }

                    holder.similarNames.setText(similarNames);
                    holder.key.setText(key);

                    // decodeFile returns null when the path cannot be decoded, which makes the row
                    // fall back to the letter circle.
                    Bitmap bm = BitmapFactory.decodeFile(similarContacts.get(0).getImage());

                    // Both views are hidden first so a recycled row never shows the image and the
                    // circle together.
                    holder.image.setVisibility(View.GONE);
                    holder.contactCircle.setVisibility(View.GONE);

                    if (bm == null)
                    {
                        holder.contactCircle.setVisibility(View.VISIBLE);

                        String name = similarContacts.get(0).getName();

                        if(name.length() <= 0)
                        {
                            // An empty name falls back to "#" so substring(0, 1) has a character
                            // to take.
                            name = "#";
                        }

                        String firstLetterStr = name.substring(0, 1);

                        holder.contactCircle.setFirstLetter(firstLetterStr);
                        holder.contactCircle.setCircleColor(similarContacts.get(0).getContactImgCircleColor());
                        holder.contactCircle.setTag(position);
                    }
                    else
                    {
                        holder.image.setVisibility(View.VISIBLE);
                        holder.image.setImageBitmap(bm);
                        holder.image.setTag(position);
                    }

                    // Compares the full entry, matching what both checkbox handlers store.
                    boolean isChecked = selectedContactKeys.contains(listEntry);
                    if(isChecked)
                    {
                        holder.checkbox.setImageResource(R.drawable.checked);
                    }
                    else
                    {
                        holder.checkbox.setImageResource(R.drawable.unchecked);
                    }

                    holder.checkbox.setColorFilter(ContextCompat.getColor(SimilarNamesActivity.this, R.color.colorAccent));

                    // checkBoxClicked(View) reads this tag to know which entry was tapped.
                    holder.checkbox.setTag(listEntry);
                    holder.checkbox.setOnClickListener(SimilarNamesActivity.this);
                }
            }
            return convertView;
        }

        @Override
        public int getCount()
        {
            // The row count is the number of groups in the hash map.
            return similarNamesHashMap.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }
    }
}
