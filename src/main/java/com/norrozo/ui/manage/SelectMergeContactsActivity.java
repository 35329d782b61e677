/*
 * Shows one group of similar contacts so the user can pick which ones to merge. initialize takes
 * the group index from the intent, finds its entry in the shared sorted key list, looks the group
 * up in the shared hash map, and marks every contact checked. Tapping a row flips that contact's
 * isChecked flag and its place in selectedContacts, then shows or hides the merge menu item.
 * Merging copies selectedContacts into ApplicationData's shared array list before
 * MergeContactActivity starts, which is how the selection reaches that screen. Ads load only
 * outside the pro version and are shown or hidden through displayAd.
 */
package com.norrozo.ui.manage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrozo.custom.ActivityAdMobInterface;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectMergeContactsActivity extends AppCompatActivity implements ActivityAdMobInterface, AdapterView.OnItemClickListener {

    private Toolbar toolbar;
    private MenuItem btnMerge;
    private ListView listview;
    private ApplicationData appData;
    /**
     * Shared map from a group key to that group's contacts; it is only read here, to look up one
     * group.
     */
    private HashMap<String,ArrayList<Contact>> hashMap;
    private HashMap<String,ArrayList<Contact>> mergedHashMap;
    private ArrayList<String> sortedNameKeyList;
    /**
     * Rows of the list; the adapter reads this by position, so it must be set before setList runs.
     */
    private ArrayList<Contact>similarContacts;
    /**
     * Subset of similarContacts chosen for merging; it starts equal to the whole group and changes
     * on each row tap.
     */
    private ArrayList<Contact> selectedContacts;
    private boolean isTablet;
    private MergeListAdapter adapter;
    private AdView mAdView;
    /**
     * Index into sortedNameKeyList; it stays 0 when the intent has no "position" extra, which
     * picks the first group.
     */
    private int position;
    /**
     * Holds the views of one row so a recycled row skips the findViewById lookups.
     */
    private static class cellHolder
    {
        TextView contactName;
        ImageView checkBox;
        ImageView image;
        ContactImageView contactCircle;

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_merge_contacts);
        toolbar = findViewById(R.id.toolbar);
        listview = findViewById(R.id.mergeList);
        mAdView = findViewById(R.id.adView);
        initialize();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(mAdView != null) {
            mAdView.resume();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mAdView != null) {
            mAdView.pause();
        }
        adapter.setNotifyOnChange(true);
    }

    /**
     * Any failed step finishes the activity: an empty key list, a missing map, an entry without
     * "&&", or a key with no contacts.
     */
    private void initialize()
    {

        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        sortedNameKeyList = appData.getSortedNameKeyList();
        Intent intent = getIntent();
        if(intent.hasExtra("position"))
        {
            position = intent.getIntExtra("position",0);
        }
        if(sortedNameKeyList.size() > 0)
        {
            setToolbar();
            String listEntry = sortedNameKeyList.get(position);
            // The map key is the text after the first "&&", so an entry "A&&k1" splits into ["A",
            // "k1"] and gives key "k1".
            String[] parts = listEntry.split("&&");
            hashMap = appData.getHashMap();

            AppDebugLog.println("In initialize : " + parts.length + " : " + hashMap);
            if(hashMap != null && parts.length >= 2)
            {
                String key = parts[1];

                // This copies the group's list, so adding or removing rows here leaves the map's
                // list untouched. The Contact objects are shared, though, so the isChecked flags
                // set below also show up on them elsewhere. A key with no group leaves it null.
                similarContacts = hashMap.get(key) != null ? new ArrayList<>(hashMap.get(key)) : null;
                if(similarContacts != null && similarContacts.size() > 0)
                {
                    for (Contact contact : similarContacts)
                    {
                        // Every contact starts checked, so merging without touching the list
                        // merges the whole group.
                        contact.isChecked = true;
                    }
                    selectedContacts = new ArrayList<>(similarContacts);
                    // The ad stays hidden until displayAd(true) is called, even while it loads.
                    mAdView.setVisibility(View.GONE);
                    if(!appData.isProVersion()) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mAdView.loadAd(adRequest);
                        mAdView.setAdListener(new CustomAdListener(this));
                    }
                    setList();

                    // A group of one or two contacts skips the choice: the merge screen opens at
                    // once with all of them and this screen closes. This runs after setList, so
                    // the list is filled even though the activity is finishing.
                    if(similarContacts.size() <= 2)
                    {
                        goToMerge(true);
                    }
                }
                else
                {
                    finish();
                }
            }
            else
            {
                finish();
            }

        }
        else
        {
            finish();
        }



    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change the ad view is looked up again and handed to
        // ApplicationData to renew.
        mAdView = findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }
    /**
     * The adapter is made once; later calls only refresh the rows, which pick up the new isChecked
     * flags.
     */
    private void setList()
    {
        if(adapter == null)
        {
            adapter = new MergeListAdapter(this);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
        }
        adapter.notifyDataSetChanged();
    }

    private void setToolbar()
    {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.lbl_merge));
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.toolbar_title_txt_color));
        Drawable btnBack = ContextCompat.getDrawable(this,R.drawable.icon_back);
        btnBack.setColorFilter(ContextCompat.getColor(this,R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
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
        // Kept so cellClicked can show or hide the merge button as the selection changes.
        btnMerge = menu.findItem(R.id.action_merge);
        Drawable merge = ContextCompat.getDrawable(this,R.drawable.icon_merge);
        merge.setColorFilter(ContextCompat.getColor(this,R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnMerge.setIcon(merge);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean flag =false;
        // Only the merge item is handled; any other item returns false so the default handling can
        // take it.
        switch (id)
        {
            case R.id.action_merge:
                btnMerge = item;
                mergeClicked();
                flag = true;
                break;
        }
        return flag;
    }

    private void mergeClicked()
    {
        goToMerge(false);
    }

    /**
     * The shared list is cleared before refilling so the merge screen sees exactly the current
     * selection and nothing left from an earlier pass. With aFinish set, this screen closes after
     * starting the merge screen.
     */
    private void goToMerge(boolean aFinish)
    {
        appData.getSharedArrayList().clear();
        appData.getSharedArrayList().addAll(selectedContacts);
        Intent intent = new Intent(this, MergeContactActivity.class);
        startActivity(intent);
        if(aFinish) {
            finish();
        }
    }

    private void cellClicked(View view)
    {
        ImageView imageView = (ImageView) view;
        // The tag is the Contact set on the checkbox in getView, so the row maps straight to its
        // contact.
        Contact contact = (Contact) imageView.getTag();
        boolean isChecked =  contact.isChecked;
        if(!isChecked)
        {
            selectedContacts.add(contact);
            contact.isChecked = true;
        }
        else
        {
            // ArrayList.remove(Object) drops the first element equal to this contact.
            selectedContacts.remove(contact);
            contact.isChecked = false;
        }
        // Merge is offered with two or more selected, or with one when the group holds just one.
        // With a group of three and two unchecked, the size is 1 and the group size is 3, so the
        // button hides.
        if(selectedContacts.size() >= 2 || (selectedContacts.size() == 1 && similarContacts.size() == 1))
        {
            btnMerge.setVisible(true);
        }
        else
        {
            btnMerge.setVisible(false);
        }
        setList();

    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap anywhere on the row is passed on to that row's checkbox view, which carries the
        // Contact tag.
        ImageView checkbox = view.findViewById(R.id.mergeListCheckBox);
        if(checkbox != null)
        {
            cellClicked(checkbox);
        }
    }
    @Override
    public void displayAd(boolean flag) {
        // True shows the ad view and false hides it.
        if(flag)
        {
            mAdView.setVisibility(View.VISIBLE);
        }
        else
        {
            mAdView.setVisibility(View.GONE);
        }
    }
    private class MergeListAdapter extends ArrayAdapter<Contact>
    {
        LayoutInflater mInflater ;
        Context context;
        public MergeListAdapter(Context context)
        {
            // No backing list is given to ArrayAdapter; getCount, getItem and getView read
            // similarContacts, so ArrayAdapter's own list stays empty.
            super(context,0);
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(final int position, View convertView, ViewGroup parent) {

            cellHolder holder;
            // A new row is inflated only when there is no recycled view; otherwise the cached
            // holder is reused.
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.cell_select_merge_contacts, null);
                holder = new cellHolder();
                holder.contactName = convertView.findViewById(R.id.mergeListName);
                holder.checkBox = convertView.findViewById(R.id.mergeListCheckBox);
                holder.image = convertView.findViewById(R.id.mergeListImage);
                holder.contactCircle = convertView.findViewById(R.id.contactImageCircle);
                convertView.setTag(holder);

            } else {
               holder = (cellHolder) convertView.getTag();
            }


            Contact contact = similarContacts.get(position);

            holder.contactName.setText(contact.getName());

            // decodeFile gives null when the path is missing or cannot be decoded, which leads to
            // the letter circle below.
            Bitmap bm = BitmapFactory.decodeFile(contact.getImage());
            // Both image views are hidden first because a recycled row may still show either one
            // from an earlier contact.
            holder.image.setVisibility(View.GONE);
            holder.contactCircle.setVisibility(View.GONE);

            if (bm == null) {
                holder.contactCircle.setVisibility(View.VISIBLE);
                String name = contact.getName();
                // An empty name becomes "#" so substring(0,1) has a character to take and does not
                // throw.
                if(name.length() <= 0)
                {
                    name = "#";
                }
                String firstLetterStr =  name.substring(0,1);
                holder.contactCircle.setFirstLetter(firstLetterStr);

                holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                holder.contactCircle.setTag(position);
            } else {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageBitmap(bm);
                holder.image.setTag(position);

            }


            // Reset to unchecked first, since a recycled row may still show the checked image of
            // another contact.
            holder.checkBox.setImageResource(R.drawable.unchecked);
            if(contact.isChecked)
            {
                holder.checkBox.setImageResource(R.drawable.checked);
            }
            holder.checkBox.setColorFilter(ContextCompat.getColor(SelectMergeContactsActivity.this, R.color.colorAccent));
            // cellClicked reads this tag to find which contact to toggle.
            holder.checkBox.setTag(contact);
            return convertView;

        }
        @Override
        public int getCount() {
            return similarContacts.size();
        }
        @Override
        public Contact getItem(int position) {
            return similarContacts.get(position);
        }
        @Override
        public long getItemId(int position) {
            // The row id is just its position in similarContacts.
            return position;
        }

    }
}
