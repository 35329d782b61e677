/*
 * Lets the user pick contacts from the shared contact list, narrow them by search text and by
 * account, and write the picked ones to a vCard 3.0 file. That file is then shared or, when the
 * screen is opened from the manage screen, kept for merging. The selection lives in two places at
 * once: in selectedContacts and in each Contact's isChecked flag. The list adapter reads
 * filteredContacts through cellPositions and sectionIndexes, so any change to filteredContacts
 * must be followed by generateContactMap and a data-set change, which updateList performs.
 * Filtering runs in FilterContactsTask and export in ExportContactsTask, and both hand their
 * results back on the UI thread.
 */
package com.norrozo.ui.backup;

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
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.norrozo.custom.ActivityAdMobInterface;
import com.norrozo.custom.ActivityInterface;
import com.norrozo.custom.AndroidCustomField;
import com.norrozo.custom.AndroidCustomFieldScribe;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomActivity;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.custom.InterstitialAdInterface;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.customviews.CustomTabView;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.Field;
import com.norrozo.data.Group;
import com.norrozo.data.VCFFile;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardWriter;
import ezvcard.parameter.ImageType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Impp;
import ezvcard.property.Nickname;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own listener for clicks, item clicks and touches on the list, the alphabet
 * bar, the buttons and the account dialog. It is also the callback target for ads, export progress
 * and list refreshes.
 */
public class ExportContactsActivity extends CustomActivity implements ActivityAdMobInterface, AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, ActivityInterface, InterstitialAdInterface {
    /**
     * Row map for the sectioned list. On a header row the value is an index into alphabets; on a
     * contact row it is an index into filteredContacts. For example, the sorted names Adam, Anna,
     * Bob give [0, 0, 1, 1, 2].
     */
    private ArrayList<Integer> cellPositions;
    /**
     * Row positions of the letter headers inside cellPositions, one per entry of alphabets and in
     * the same order. For Adam, Anna, Bob this is [0, 3].
     */
    private ArrayList<Integer> sectionIndexes;
    /**
     * Distinct first letters in the order they first appear in filteredContacts, with "#" used for
     * any first character that is not a letter.
     */
    private ArrayList<String> alphabets;
    /**
     * The list taken from ApplicationData. Each filter pass starts from this list, never from the
     * current filtered one.
     */
    private ArrayList<Contact> allContacts;
    /**
     * What the contact list shows. It is cleared and refilled in place, so the adapter keeps
     * reading the same object.
     */
    private ArrayList<Contact> filteredContacts;
    /**
     * Contacts queued for export. The checkbox handlers keep it in step with the isChecked flags,
     * and so does each filter pass when the screen was opened from the manage screen.
     */
    private ArrayList<Contact> selectedContacts;
    private ArrayList<ContactAccount> contactAccounts;
    /**
     * Accounts ticked in the filter dialog. It starts as a copy of every account, so the first
     * pass keeps all contacts.
     */
    private ArrayList<ContactAccount> selectedAccounts;

    private Toolbar toolbar;
    private ListView listView;
    private LinearLayout alphabetContainer;
    /**
     * True while the search box holds text. The adapter then shows filteredContacts without letter
     * headers, and the alphabet bar is hidden.
     */
    private boolean isSearchList = false;
    private LayoutInflater inflater;
    private Button btnExport;
    private EditText searchText;
    private ImageView btnCancelSearch;
    private TextInputLayout searchInputLayout;
    /**
     * Spinner shown while a non-search filter pass runs. It is set back to null on cancel so the
     * next pass can show a new one.
     */
    private ProgressDialog pDialog;
    /**
     * Horizontal dialog for export progress, which getVCF advances through setProgressBar.
     */
    private ProgressDialog mProgressDialog;
    private ApplicationData appData;
    private PhoneBookAdapter adapter;
    /**
     * Stays true until the first window focus, so the manage-screen auto-select happens only once.
     */
    private boolean isFirstTime;
    /**
     * Path of the file written by the last export, or empty when that export failed.
     * ExportContactsTask and shareVCFFile both read it.
     */
    private String vcfFilePath;
    /**
     * Taken from the intent extra. When true, it turns on auto-select at first focus, select-all
     * on every filter pass, and finishing after export instead of sharing.
     */
    private boolean isFromManageScreen;
    private AlertDialog.Builder accountSelectionDialog;
    private ListView accountDialogListView;
    private AccountListAdapter accountListAdapter;
    private boolean isAllAccountSelected;
    private AdView mAdView;

    /**
     * Mirrors the toolbar checkbox icon: true when it shows all visible contacts as selected. The
     * next toolbar click reads it to choose between selecting and clearing.
     */
    private boolean isCheckedAll;
    private MenuItem btnSelection;
    private MenuItem btnFilter;

    /**
     * Finds every view that initialize and the listeners use, so the layout must contain each id
     * looked up here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_contacts);

        toolbar = findViewById(R.id.toolbar);
        listView = findViewById(R.id.listView);
        alphabetContainer = findViewById(R.id.alphabets);
        btnCancelSearch = findViewById(R.id.btnCancel);
        searchText = findViewById(R.id.searchText);
        searchInputLayout = findViewById(R.id.searchContainer);
        mAdView = findViewById(R.id.adView);
        btnExport = findViewById(R.id.btnExport);

        initialize();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if(mAdView != null){
            mAdView.resume();
        }
    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        if(mAdView != null){
            mAdView.pause();
        }
        super.onPause();
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        if(mAdView != null){
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once, on the first focus gain when opened from the manage screen. With isCheckedAll
        // forced to false, the toggle selects every visible contact. By then onCreate has built
        // the adapter that toolbarCheckBoxClicked needs, and that method also uses btnSelection,
        // which onCreateOptionsMenu assigns.
        if (hasFocus && isFirstTime && isFromManageScreen) {
            isCheckedAll = false;
            isFirstTime = false;
            toolbarCheckBoxClicked();
        }
    }

    /**
     * The order matters here. Contacts are unchecked before filteredContacts is copied. Listeners
     * are set before setList creates the adapter, and the text watcher skips its work while the
     * adapter is null. setAccountList builds the dialog list before any filter click can show it.
     */
    private void initialize() {
        setToolbar();
        isFirstTime = true;
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);

        inflater = LayoutInflater.from(this);
        appData.setContactAccounts();
        allContacts = appData.getContacts();

        /*To uncheck all contacts*/
        for (Contact contact : allContacts) {
            // These Contact objects come from ApplicationData and the row checkboxes read
            // isChecked, so a flag left set elsewhere would otherwise show as already picked here.
            contact.isChecked = false;
        }

        // Sorting a copy leaves the order of ApplicationData's list untouched.
        filteredContacts = new ArrayList<Contact>(allContacts);
        Collections.sort(filteredContacts);
        selectedContacts = new ArrayList<Contact>();
        isCheckedAll = false;

        cellPositions = new ArrayList<Integer>();
        sectionIndexes = new ArrayList<Integer>();
        alphabets = new ArrayList<String>();
        isAllAccountSelected = false;

        contactAccounts = appData.getContactAccounts();
        selectedAccounts = new ArrayList<ContactAccount>(contactAccounts);
        isFromManageScreen = getIntent().getBooleanExtra("isExportContactsAllSelected", false);
        vcfFilePath = "";
        loadAds();
        setInitialUI();
        setListeners();
        setAccountList();
        setList();
    }

    /**
     * Tints the back icon with the toolbar menu colour; tapping it finishes the activity.
     */
    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_toolbar));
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
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_export_contacts, menu);
        // Both items are kept in fields so their icons can be swapped later. The selection icon
        // starts unchecked to match isCheckedAll being false.
        btnSelection = menu.findItem(R.id.action_checkbox);
        btnFilter = menu.findItem(R.id.action_filter);

        Drawable filterDrawable = ContextCompat.getDrawable(this, R.drawable.icon_filter);
        filterDrawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnFilter.setIcon(filterDrawable);

        Drawable selection = ContextCompat.getDrawable(this, R.drawable.unchecked);
        selection.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnSelection.setIcon(selection);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the filter and checkbox items, and false for any other id.
        boolean isItemSelected = false;
        int id = item.getItemId();

        switch (id){
            case R.id.action_filter:
                isItemSelected = true;
                btnFilter = item;
                filterClicked();
                break;
            case R.id.action_checkbox:
                isItemSelected = true;
                btnSelection = item;
                toolbarCheckBoxClicked();
                break;
        }
        return isItemSelected;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The banner view is looked up again and handed to ApplicationData to renew. This method
        // is called because the activity handles the configuration change itself instead of being
        // recreated.
        mAdView = findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    private void setInitialUI() {
        alphabetContainer.setVisibility(View.GONE);

        // The export button starts hidden because nothing is selected yet; the checkbox handlers
        // show it again.
        if (selectedContacts.size() <= 0) {
            btnExport.setVisibility(View.GONE);
        }
    }

    /**
     * The banner starts hidden and is shown through displayAd. Only the non-pro version requests a
     * banner, but the interstitial is set up through CustomActivity in both cases, with this
     * activity as the callback whose adClosed shares the file.
     */
    private void loadAds() {
        mAdView.setVisibility(View.GONE);
        if (!appData.isProVersion()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            mAdView.setAdListener(new CustomAdListener(this));
        }
        super.setDialogShown(false);
        super.setInterstitialAdUnitId(getString(R.string.backup_contacts_interstitial_ad_unit_id));
        super.setInterstitialAdInterface(this);
        super.loadInterstitialAd();
    }

    @Override
    public void adClosed() {
        // Shares the file written by the last export, then loads a new interstitial for the next
        // export.
        shareVCFFile();
        super.loadInterstitialAd();
    }

    /**
     * The list receives two kinds of events: item clicks, which toggle a contact, and touches,
     * which hide the keyboard.
     */
    private void setListeners() {
        btnExport.setOnClickListener(this);
        btnCancelSearch.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(this);

        searchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The adapter check skips text changes that arrive before setList has run. Any
                // non-empty text switches to search mode, and clearing the text returns to the
                // sectioned list. In both cases a filter pass runs, one per change.
                if (adapter != null) {
                    String searchString = searchText.getText().toString();
                    int textLength = searchString.length();

                    if (textLength > 0) {
                        isSearchList = true;
                        btnCancelSearch.setVisibility(View.VISIBLE);
                        alphabetContainer.setVisibility(View.GONE);
                    } else {
                        isSearchList = false;
                        alphabetContainer.setVisibility(View.VISIBLE);
                        btnCancelSearch.setVisibility(View.GONE);
                    }
                    filterContacts();
                }
            }
        });
    }

    private void setList() {
        // Counts and the row map are rebuilt on every call, but the adapter and the empty view are
        // attached only once.
        setContactCount();
        generateContactMap();

        if (adapter == null) {
            adapter = new PhoneBookAdapter(this);
            listView.setAdapter(adapter);
            listView.setEmptyView(findViewById(R.id.txtNoRecords));
        }
    }

    private void setContactCount() {
        int count = filteredContacts.size();
        // Puts the number of visible contacts into the searchHint format string. The alphabet bar
        // is shown only outside search and only when at least one contact is visible.
        searchInputLayout.setHint(String.format(getString(R.string.searchHint), count));

        if (isSearchList) {
            alphabetContainer.setVisibility(View.GONE);
        } else {
            alphabetContainer.setVisibility(View.VISIBLE);
            if (filteredContacts.size() <= 0) {
                alphabetContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Walks the sorted filteredContacts once. When a contact starts with a new letter, a header is
     * recorded first: its row number goes into sectionIndexes and the letter's index into
     * cellPositions. Then the contact's own index is added. For Adam, Anna, Bob the result is
     * alphabets [A, B], sectionIndexes [0, 3], cellPositions [0, 0, 1, 1, 2], which gives the rows
     * header A, Adam, Anna, header B, Bob. A contact with an empty name gets no row.
     */
    private void generateContactMap() {
        alphabets.clear();
        cellPositions.clear();
        sectionIndexes.clear();

        for (int i = 0; i < filteredContacts.size(); i++) {
            Contact record = filteredContacts.get(i);

            if (record.getName().length() > 0) {
                String startLetter = (record.getName().substring(0, 1)).toUpperCase();

                // A first character that is not a letter, such as a digit, is grouped under #.
                if (!Character.isLetter(startLetter.charAt(0))) {
                    startLetter = "#";
                }

                if (alphabets.indexOf(startLetter) == -1) {
                    sectionIndexes.add(cellPositions.size());
                    cellPositions.add(alphabets.size());
                    alphabets.add(startLetter);
                }
                cellPositions.add(i);
            }
        }
        AppDebugLog.println("In generateContactMap : " + alphabets.size() + " : " + sectionIndexes.size() + " : " + cellPositions.size());
        // The alphabet bar is rebuilt from scratch. Each letter view carries its header row in the
        // txtAplhabet tag, which alphabetClicked reads; the shared txtAplhabet id is what lets
        // onClick route these views.
        alphabetContainer.removeAllViews();

        for (String alphabet : alphabets) {
            int sectionIndex = sectionIndexes.get(alphabets.indexOf(alphabet));
            TextView alphabetView = (TextView) inflater.inflate(R.layout.view_alphabet,alphabetContainer, false);
            alphabetView.setText(alphabet);
            alphabetView.setTag(R.id.txtAplhabet, sectionIndex);
            alphabetView.setOnClickListener(this);
            alphabetContainer.addView(alphabetView);
        }
    }

    private void alphabetClicked(View view) {
        // The tag holds a header row position. With the example map, tapping B selects row 3, the
        // B header.
        int sectionIndex = Integer.parseInt(view.getTag(R.id.txtAplhabet).toString());
        AppDebugLog.println("sectionIndex In alphabetClicked : " + sectionIndex);
        listView.setSelection(sectionIndex);
    }

    private void exportClicked() {
        // Does nothing when no contact is selected.
        if (selectedContacts.size() > 0) {
            new ExportContactsTask().execute();
        }
    }

    private void filterClicked() {
        showAccountSelectionDialog();
    }

    private void setAccountList() {
        // The dialog's list view is inflated without a parent and reused by every dialog. Its
        // adapter and item-click listener are attached only once, and onItemClick tells it apart
        // from the contact list by identity.
        accountDialogListView = (ListView) inflater.inflate(R.layout.view_filter_accounts_dialog, null);

        if (accountListAdapter == null) {
            accountListAdapter = new AccountListAdapter();
            accountDialogListView.setAdapter(accountListAdapter);
            accountDialogListView.setOnItemClickListener(this);
        }
        accountListAdapter.notifyDataSetChanged();
    }

    private void showAccountSelectionDialog() {
        AppDebugLog.println("In showAccountSelectionDialog : " + contactAccounts.size() + " : " + accountListAdapter.getCount() + " : " + selectedAccounts.size());

        for (ContactAccount contactAccount : contactAccounts) {
            AppDebugLog.println("contactAccount In showAccountSelectionDialog : " + contactAccount.getAccountName() + " : " + contactAccount.getAccountType());
        }

        for (ContactAccount selectedAccount : selectedAccounts) {
            AppDebugLog.println("selectedAccount In showAccountSelectionDialog : " + selectedAccount);
        }

        // A view can have only one parent, so the list is detached from the previous dialog before
        // the new dialog adopts it.
        if (accountDialogListView.getParent() != null) {
            ((ViewGroup) accountDialogListView.getParent()).removeView(accountDialogListView);
        }

        // The dialog cannot be cancelled, so its OK button is the way out. OK runs a filter pass
        // with the accounts ticked so far.
        accountSelectionDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.alert_title_select_account)).setCancelable(false);
        accountSelectionDialog.setView(accountDialogListView).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                filterContacts();
                accountSelectionDialog = null;
            }
        }).create().show();
    }

    /**
     * Row 0 is the select-all entry. With its box unticked it selects every account; otherwise it
     * clears the selection. Any other row toggles its own account. Removing one also drops the
     * row-0 account, and adding one that completes the set adds the row-0 account back. Example
     * with [All, Work, Home] and only Work ticked: ticking Home gives 2 selected, equal to 3 - 1,
     * so All is added.
     */
    private void filterOptionSelected(View view, int position) {
        ContactAccount contactAccount = contactAccounts.get(position);
        ImageView checkbox = view.findViewById(R.id.checkbox);
        // AccountListAdapter sets this tag to 0 for an unticked row and 1 for a ticked one.
        int tag = (int) checkbox.getTag();
        AppDebugLog.println("In OnItemClick : " + position + " : " + tag + " : " + contactAccount + " : " + selectedAccounts.size());

        if (position == 0) {
            selectedAccounts.clear();
            if (tag == 0) {
                isAllAccountSelected = true;
                selectedAccounts.addAll(contactAccounts);
                checkbox.setTag("1");
            } else {
                isAllAccountSelected = false;
                checkbox.setTag("0");
            }
        } else {
            if (selectedAccounts.contains(contactAccount)) {
                selectedAccounts.remove(contactAccount);
                selectedAccounts.remove(contactAccounts.get(0));
                isAllAccountSelected = false;
            } else {
                selectedAccounts.add(contactAccount);

                if (selectedAccounts.size() == contactAccounts.size() - 1) {
                    selectedAccounts.add(contactAccounts.get(0));
                    isAllAccountSelected = true;
                }
            }
        }
        // Redrawing the rows rebinds every checkbox and its tag from selectedAccounts. The contact
        // list itself is filtered only when OK is pressed.
        accountListAdapter.notifyDataSetChanged();
    }

    private void filterContacts() {
        // A new task is created for each call because an AsyncTask instance can be executed only
        // once.
        FilterContactsTask filterContactsTask = new FilterContactsTask();
        // Filter tasks started by successive keystrokes run one after another, so they finish in
        // the order they started and the last one's result is the list left showing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            filterContactsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            filterContactsTask.execute();
        }
    }

    /**
     * Builds the new list off the UI thread from allContacts, the search text and
     * selectedAccounts, then copies it into filteredContacts on the UI thread. Each task has its
     * own tmpList, so queued passes do not share a buffer.
     */
    private class FilterContactsTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<Contact> tmpList;
        private String searchString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tmpList = new ArrayList<Contact>();
            // The search text is read here, on the UI thread, for doInBackground to match with.
            searchString = searchText.getText().toString();

            // Only non-search passes, such as account changes or clearing the text, show the
            // spinner, so typing raises no dialog per keystroke.
            if (!isSearchList) {
                showDialog();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            tmpList.clear();
            AppDebugLog.println("allContacts in FilterContactsTask :" + allContacts.size());
            AppDebugLog.println("selectedAccounts in FilterContactsTask :" + selectedAccounts.size());

            for (Contact contact : allContacts) {
                if (isMatchedContact(contact, searchString)) {
                    // contains uses Contact.equals, so a contact repeated in allContacts is kept
                    // only once.
                    if (!tmpList.contains(contact)) {
                        tmpList.add(contact);
                    }
                }
            }
            // allContacts is not sorted, and the letter sections need contacts in name order.
            Collections.sort(tmpList);
            AppDebugLog.println("filteredContacts In FilterContactsTask : " + appData.getManageScreenAccountFilter() + " : " + filteredContacts.size());
            AppDebugLog.println("shouldReadContactUsage In FilterContactsTask : " + appData.shouldReadContactUsage());

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            filteredContacts.clear();
            filteredContacts.addAll(tmpList);
            // When opened from the manage screen, the selection always follows the filter and
            // every visible contact becomes selected and ticked.
            if (isFromManageScreen) {
                selectedContacts.clear();
                selectedContacts.addAll(filteredContacts);
                for (Contact contact : filteredContacts) {
                    contact.isChecked = true;
                }
            }
            // updateList rebuilds the row map from the new list before the adapter is notified, so
            // rows and data match.
            updateList();

            if (!isSearchList) {
                // Closes the spinner that onPreExecute opened for non-search passes.
                cancelDialog();
            }
        }
    }

    /**
     * A contact passes only when both tests hold. The name test applies only in search mode. The
     * text is quoted, so characters such as "." or "+" match literally, and case is ignored, so
     * "ann" finds "Joanne". The account test lets every contact through when the account with id 0
     * is selected. Otherwise at least one of the contact's accounts must be in selectedAccounts,
     * so with none selected no contact passes.
     */
    private boolean isMatchedContact(Contact contact, String searchString) {
        boolean isMatched = false;
        boolean isAccountMatched = false;

        if (isSearchList) {
            String contactName = contact.getName().toString();
            Pattern regex = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);
            Matcher matchName = regex.matcher(contactName);
            isMatched = matchName.find();
        } else {
            isMatched = true;
        }

        if (isMatched) {
            if (selectedAccounts.contains(appData.getContactAccountById(0))) {
                isAccountMatched = true;
            } else {
                ArrayList<ContactAccount> contactAccounts = contact.getContactAccounts();

                for (ContactAccount selectedContactAccount : selectedAccounts) {
                    if (contactAccounts.contains(selectedContactAccount)) {
                        isAccountMatched = true;
                        AppDebugLog.println("filtered contact : " + contact.getName() + " : " + contact.getContactAccounts().size() + " : " + selectedContactAccount.getAccountName() + " : " + selectedContactAccount.getAccountDisplayName());
                    }
                }
            }
        }
        return (isMatched && isAccountMatched);
    }

    /**
     * Writes one vCard per contact into a new file in the VCF directory, named from the current
     * date and time, and leaves its path in vcfFilePath. When the file exists afterwards, it is
     * recorded with ApplicationData. Runs on ExportContactsTask's background thread.
     */
    private void getVCF(ArrayList<Contact> contacts) {
        final String fileName = String.format(Locale.getDefault(), "Conatct_Merger_%s.vcf", appData.getDateStringFromDate(AppConstant.vcfDateTimeFormat, new Date()));
        vcfFilePath = appData.getVcfFilesDirectory() + File.separator + fileName;

        AppDebugLog.println("In getVCF : " + fileName + " : " + vcfFilePath);

        File vcfFile = new File(vcfFilePath);
        VCardWriter vcardWriter = null;

        try {
            vcardWriter = new VCardWriter(vcfFile, VCardVersion.V3_0);
            // The custom scribe is registered before any write so the account properties added
            // below can be serialized.
            vcardWriter.registerScribe(new AndroidCustomFieldScribe());
            int totalContacts = contacts.size();

            for (Contact contact : contacts) {
                // The progress index comes from indexOf, the contact's first position in the list.
                // With 250 contacts the bar moves from 0 up to 249 of 250.
                int currentIndex = contacts.indexOf(contact);
                setProgressBar(totalContacts, currentIndex);
                VCard vcard = new VCard();

                //Formatted Name
                vcard.setFormattedName(contact.getName());

                //Structured Name
                StructuredName structuredName = new StructuredName();
                structuredName.setGiven(contact.getFirstName());
                structuredName.setFamily(contact.getLastName());
                vcard.setStructuredName(structuredName);

                //Nick Name
                if (contact.getNickName().length() > 0) {
                    Nickname nickname = new Nickname();
                    nickname.getValues().add(contact.getNickName());
                    vcard.setNickname(nickname);
                }

                //Organization and Title
                if (contact.getOrganization().length() > 0) {
                    Organization organization = new Organization();
                    organization.getValues().add(contact.getOrganization());
                    organization.getValues().add(contact.getTitle());
                    vcard.setOrganization(organization);
                }

                //Contact Image
                byte[] photoBytes = appData.getPhotoBytesFromConatct(contact);
                // A null result writes no PHOTO property; the bytes are labelled as JPEG.
                if (photoBytes != null) {
                    Photo photo = new Photo(photoBytes, ImageType.JPEG);
                    vcard.addPhoto(photo);
                }

                //Account Information
                for (ContactAccount contactAccount : contact.getContactAccounts()) {
                    // The account with id 0 is not written. Every other account becomes a custom
                    // Contact_Account property holding its type and name.
                    if (contactAccount.getId() != 0) {
                        AndroidCustomField contactAccountProperty = AndroidCustomField.dir("Contact_Account", contactAccount.getAccountType(), contactAccount.getAccountName());
                        vcard.addProperty(contactAccountProperty);
                    }
                }

                AppDebugLog.println("Contact Account in getVCF : " + contact.getName() + " : " + contact.getContactAccounts().size() + " : " + vcard.getProperties(AndroidCustomField.class).size());

                //Group Properties
                for (Group group : contact.getGroupList()) {
                    ArrayList<Field> fieldList = group.getFields();

                    if (group.getGroupName().equalsIgnoreCase("Phone")) {
                        for (Field field : fieldList) {
                            String value = field.getFieldValue();
                            String typeValue = field.getFieldLabel();
                            Telephone telephone = new Telephone(value);
                            telephone.addParameter("TYPE", typeValue);
                            vcard.addTelephoneNumber(telephone);
                        }
                    } else if (group.getGroupName().equalsIgnoreCase("Email")) {
                        for (Field field : fieldList) {
                            String value = field.getFieldValue();
                            String typeValue = field.getFieldLabel();

                            Email email = new Email(value);
                            email.addParameter("TYPE", typeValue);
                            vcard.addEmail(email);
                        }
                    } else if (group.getGroupName().equalsIgnoreCase("Address")) {
                        for (Field field : fieldList) {
                            String value = field.getFieldValue();
                            String typeValue = field.getFieldLabel();

                            // The whole address text goes into the street component; the other
                            // address parts stay empty.
                            Address address = new Address();
                            address.addParameter("TYPE", typeValue);
                            address.setStreetAddress(value);
                            vcard.addAddress(address);
                        }
                    } else if (group.getGroupName().equalsIgnoreCase("IM")) {
                        for (Field field : fieldList) {
                            String value = field.getFieldValue();
                            String typeValue = field.getFieldLabel();

                            // The handle is escaped into a URI, so one with a space can be written.
                            Impp impp = new Impp(null, value);
                            impp.addParameter("TYPE", typeValue);
                            vcard.addImpp(impp);
                        }
                    } else if (group.getGroupName().equalsIgnoreCase("Website")) {
                        for (Field field : fieldList) {
                            String value = field.getFieldValue();
                            String typeValue = field.getFieldLabel();

                            Url url = new Url(value);
                            url.addParameter("TYPE", typeValue);
                            vcard.addUrl(url);
                        }
                    }
                }
                vcardWriter.write(vcard);
            }

            // The file is recorded with its contact count only if it exists on disk after writing.
            if (vcfFile.exists()) {
                VCFFile file = new VCFFile();
                file.setContactCount(contacts.size());
                file.setFilePath(vcfFilePath);
                file.setFileName(appData.getVCFFileName(vcfFilePath));
                appData.insertVCFFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception in getVCF file :" + e.getLocalizedMessage());
            // An empty path tells onPostExecute the export failed, and nothing is shared.
            vcfFilePath = "";
        } finally {
            // Closing runs on success and failure alike. If the writer was never created, the call
            // on null throws and the catch below logs it.
            try {
                vcardWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
                AppDebugLog.println("Exception in finally of getVCF file :" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Shows the export progress dialog, writes selectedContacts in the background, then resets the
     * screen and picks the next step. An empty vcfFilePath gives an error alert. From the manage
     * screen, a message is shown and the activity finishes. Otherwise the interstitial is shown,
     * and closing it shares the file.
     */
    private class ExportContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.alert_body_exporting_vcf));
        }

        @Override
        protected Void doInBackground(Void... params) {
            getVCF(selectedContacts);
            return null;
        }

        /**
         * Runs after the file is written or the export failed. isCheckedAll is set true so the
         * toggle that follows clears every selection and hides the export button.
         */
        @Override
        protected void onPostExecute(Void flag) {
            // Clearing the search text also starts a new filter pass through the text watcher.
            clearSearchResult();
            isCheckedAll = true;
            toolbarCheckBoxClicked();
            cancelProgressDialog();

            // The new-badge on the export tab is removed after the first export, and the flag
            // stops this from being repeated.
            if (appData.isExportTabNew()) {
                appData.setIsExportTabNew(false);

                // The size check keeps the tab lookup in range when fewer than four tabs exist.
                if (appData.getTabList().size() > AppConstant.TAB_EXPORT_CONTACTS) {
                    TabLayout.Tab exportContactsTab = appData.getTabList().get(AppConstant.TAB_EXPORT_CONTACTS);
                    CustomTabView tabView = (CustomTabView) exportContactsTab.getCustomView();
                    tabView.getIconNew().setVisibility(View.GONE);
                }
            }
            if (vcfFilePath.length() <= 0) {
                appData.showUserAlert(ExportContactsActivity.this, getString(R.string.alert_title_error), getString(R.string.alert_body_export_failed), null);
            } else if (isFromManageScreen) {
                appData.showUserAlert(ExportContactsActivity.this, getString(R.string.alert_title_msg), getString(R.string.alert_body_now_you_can_merge), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
            } else {
                showInterstitialAd();
            }
        }
    }

    private void shareVCFFile() {
        File vcfFile = new File(vcfFilePath);
        AppDebugLog.println("vcfFile In shareVCFFile : " + vcfFile.exists() + " : " + vcfFile.length() + " : " + vcfFile.getAbsolutePath());

        if (vcfFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Contact Merger VCF");
            intent.putExtra(Intent.EXTRA_CC, "");
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(appData.getVCFSareMsg()));
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + vcfFile.getAbsolutePath()));
            intent.setType("text/x-vcard");
            intent.setType("message/rfc822");
            intent.setType("*/*");

            try {
                startActivity(Intent.createChooser(intent, getString(R.string.title_share_contact)));
            } catch (Exception e) {
                e.printStackTrace();
                AppDebugLog.println("Exception in shareVCFFile :" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Toggles between selecting every visible contact and clearing the selection, switching the
     * icon and the export button to match. Only contacts in filteredContacts have their flag
     * changed, while selectedContacts is replaced wholesale or emptied. Without an adapter it does
     * nothing.
     */
    private void toolbarCheckBoxClicked() {
        if (adapter != null) {
            if (!isCheckedAll) {
                isCheckedAll = true;
                btnExport.setVisibility(View.VISIBLE);
                Drawable selection = ContextCompat.getDrawable(this, R.drawable.checked);
                selection.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(selection);
                selectedContacts.clear();
                selectedContacts.addAll(0, filteredContacts);

                for (Contact contact : filteredContacts) {
                    contact.isChecked = true;
                }
            } else {
                isCheckedAll = false;
                btnExport.setVisibility(View.GONE);
                Drawable selection = ContextCompat.getDrawable(this, R.drawable.unchecked);
                selection.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(selection);

                for (Contact contact : filteredContacts) {
                    contact.isChecked = false;
                }
                selectedContacts.clear();
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void checkBoxClicked(View view) {
        // The view is a row's checkbox, whose tag getGeneralCell set to its Contact. The icon is
        // changed in place instead of through the adapter.
        ImageView checkBox = (ImageView) view;
        Contact contact = (Contact) checkBox.getTag();
        boolean isChecked = contact.isChecked;

        if (isChecked) {
            contact.isChecked = false;
            // Unticking any single contact ends the select-all state, so the toolbar icon switches
            // to unchecked.
            isCheckedAll = false;
            checkBox.setImageResource(R.drawable.unchecked);
            checkBox.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            Drawable selection = ContextCompat.getDrawable(this, R.drawable.unchecked);
            selection.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
            btnSelection.setIcon(selection);
            selectedContacts.remove(contact);
            if (selectedContacts.size() <= 0) {
                btnExport.setVisibility(View.GONE);
            }
        } else {
            contact.isChecked = true;
            btnExport.setVisibility(View.VISIBLE);
            checkBox.setImageResource(R.drawable.checked);
            checkBox.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            selectedContacts.add(contact);

            // Ticking the last visible contact restores select-all. With 3 visible and 2 ticked,
            // the third makes the sizes 3 and 3.
            if (selectedContacts.size() == filteredContacts.size()) {
                isCheckedAll = true;
                Drawable selection = ContextCompat.getDrawable(this, R.drawable.checked);
                selection.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(selection);
            }
        }
    }

    private void cancelButtonPressed() {
        clearSearchResult();
    }

    private void clearSearchResult() {
        // Emptying the text fires the text watcher, which queues a filter pass. The list is also
        // refreshed at once, and the keyboard is hidden.
        searchText.setText("");
        isSearchList = false;
        updateList();
        hideSoftKeyBoard();
    }

    @Override
    public void onClick(View v) {
        // Routes three kinds of view: the export button, the cancel-search button and every
        // alphabet letter, since all letters share the txtAplhabet id.
        int id = v.getId();
        switch (id){
            case R.id.btnExport:
                exportClicked();
                break;
            case R.id.txtAplhabet:
                alphabetClicked(v);
                break;
            case R.id.btnCancel:
                cancelButtonPressed();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppDebugLog.println("position In onItemClick : " + position);
        // One handler serves both lists. Tapping a contact row acts as a tap on its checkbox.
        if (parent == listView) {
            checkBoxClicked(view.findViewById(R.id.checkbox));
        } else if (parent == accountDialogListView) {
            filterOptionSelected(view, position);
        }
    }

    @Override
    public void displayAd(boolean showAd) {
        if(showAd){
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Presents filteredContacts as letter-sectioned rows through the row map outside search, and
     * as plain contact rows during search.
     */
    private class PhoneBookAdapter extends BaseAdapter implements SectionIndexer {
        private HashMap<String, Integer> alphaIndexer;
        private String[] sections;

        public PhoneBookAdapter(Context context) {
            alphaIndexer = new HashMap<String, Integer>();
        }

        @Override
        public int getCount() {
            // In search mode there are no header rows. Otherwise the count includes one header per
            // letter, so the example has 5 rows for 3 contacts.
            return isSearchList ? filteredContacts.size() : cellPositions.size();
        }

        @Override
        public Object getItem(int position) {
            return (sectionIndexes.indexOf(position) != -1) ? alphabets.get(cellPositions.get(position)) : filteredContacts.get(cellPositions.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a header row and type 1 a contact row; in search mode every row is a
            // contact.
            return (!isSearchList && sectionIndexes.indexOf(position) != -1) ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so tapping them raises no item click.
            return (getItemViewType(position) != 0);
        }

        @Override
        public int getPositionForSection(int section) {
            String letter = sections[section];
            return alphaIndexer.get(letter);
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case 0:
                    convertView = getSectionCell(position, convertView, parent);
                    break;
                case 1:
                    convertView = getGeneralCell(position, convertView, parent);
                    break;
            }
            return convertView;
        }

        /**
         * Shows the letter the row map points to. Recycled header views carry a CellHolder in
         * which only name is filled.
         */
        private View getSectionCell(int position, View convertView, ViewGroup parent) {
            CellHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_alphabet_section, null);
                holder = new CellHolder();

                holder.name = convertView.findViewById(R.id.txtTitle);
                convertView.setTag(holder);
            } else {
                holder = (CellHolder) convertView.getTag();
            }
            holder.name.setText(alphabets.get(cellPositions.get(position)));
            return convertView;
        }

        private View getGeneralCell(int position, View convertView, ViewGroup parent) {
            CellHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_contact_selection, null);
                holder = new CellHolder();

                holder.name = convertView.findViewById(R.id.name);
                holder.contactImage = convertView.findViewById(R.id.contactImage);
                holder.contactCircle = convertView.findViewById(R.id.contactImageCircle);
                holder.checkbox = convertView.findViewById(R.id.checkbox);
                holder.accountsContainer = convertView.findViewById(R.id.accountsContainer);
                convertView.setTag(holder);
            } else {
                holder = (CellHolder) convertView.getTag();
            }

            // Search rows index filteredContacts directly; sectioned rows go through
            // cellPositions.
            Contact contact;
            if (isSearchList) {
                contact = filteredContacts.get(position);
            } else {
                contact = filteredContacts.get(cellPositions.get(position));
            }

            holder.name.setText((contact.getName()));
            String imgPath = contact.getImage();
            // The image file is decoded on every bind. A missing or undecodable file yields null,
            // and the letter circle is shown instead.
            Bitmap bm = BitmapFactory.decodeFile(imgPath);
            holder.contactImage.setVisibility(View.GONE);
            holder.contactCircle.setVisibility(View.GONE);
            if (bm == null) {
                holder.contactCircle.setVisibility(View.VISIBLE);
                String name = contact.getName();
                // An empty name falls back to # so that substring(0, 1) has a character to take.
                name = (name.length() > 0) ? name : "#";
                String firstLetterStr = name.substring(0, 1);
                holder.contactCircle.setFirstLetter(firstLetterStr);
                holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                holder.contactCircle.setTag(position);
            } else {
                holder.contactImage.setVisibility(View.VISIBLE);
                holder.contactImage.setImageBitmap(bm);
                holder.contactImage.setTag(position);
            }

            // Recycled rows keep their previous icon, so the box is reset to unchecked before the
            // contact's flag is applied. The tag links the box to its contact for checkBoxClicked.
            holder.checkbox.setColorFilter(ContextCompat.getColor(ExportContactsActivity.this, R.color.colorPrimaryDark));
            holder.checkbox.setImageResource(R.drawable.unchecked);
            holder.checkbox.setTag(contact);

            if (contact.isChecked) {
                holder.checkbox.setImageResource(R.drawable.checked);
            }
            // Account icons are rebuilt on each bind, one per account of the contact.
            holder.accountsContainer.removeAllViews();

            for (ContactAccount contactAccount : contact.getContactAccounts()) {
                ImageView imageView = (ImageView) inflater.inflate(R.layout.view_acocount_icon, holder.accountsContainer, false);
                imageView.setImageDrawable(contactAccount.getAccountIcon());
                holder.accountsContainer.addView(imageView);
            }
            return convertView;
        }

        private class CellHolder {
            TextView name;
            ImageView contactImage;
            ContactImageView contactCircle;
            ImageView checkbox;
            LinearLayout accountsContainer;
        }
    }

    /**
     * Lists contactAccounts in order for the filter dialog. Row 0 is the select-all entry and
     * hides its type text.
     */
    private class AccountListAdapter extends BaseAdapter {
        public AccountListAdapter() {
        }

        @Override
        public int getCount() {
            return contactAccounts.size();
        }

        @Override
        public Object getItem(int position) {
            return contactAccounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cellHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_account_selection, null);
                holder = new cellHolder();

                holder.accountTypeTxt = convertView.findViewById(R.id.accountTypeTxt);
                holder.accountNameTxt = convertView.findViewById(R.id.accountNameTxt);
                holder.checkbox = convertView.findViewById(R.id.checkbox);
                holder.accountIcon = convertView.findViewById(R.id.iconAccount);
                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }
            holder.accountTypeTxt.setVisibility(View.VISIBLE);
            if (position == 0) {
                holder.accountTypeTxt.setVisibility(View.GONE);
            }
            ContactAccount contactAccount = contactAccounts.get(position);
            String accountName = contactAccount.getAccountDisplayName();
            holder.accountNameTxt.setText(accountName);
            holder.accountTypeTxt.setText(contactAccount.getAccountName());
            AppDebugLog.println("In getView : " + position + " : " + accountName);
            if (contactAccount != null) {
                holder.accountIcon.setImageDrawable(contactAccount.getAccountIcon());
            } else {
                holder.accountIcon.setImageResource(R.drawable.group_icon);
                holder.accountIcon.setColorFilter(ContextCompat.getColor(ExportContactsActivity.this, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            }

            holder.checkbox.setColorFilter(ContextCompat.getColor(ExportContactsActivity.this, R.color.colorPrimaryDark));

            // The 1 or 0 tag records the ticked state that filterOptionSelected reads.
            if (selectedAccounts.contains(contactAccount)) {
                holder.checkbox.setImageResource(R.drawable.checked);
                holder.checkbox.setTag(1);
            } else {
                holder.checkbox.setImageResource(R.drawable.unchecked);
                holder.checkbox.setTag(0);
            }
            return convertView;
        }

        private class cellHolder {
            TextView accountNameTxt;
            TextView accountTypeTxt;
            ImageView checkbox;
            ImageView accountIcon;
        }
    }

    private void hideSoftKeyBoard() {
        // Hiding the keyboard needs a window token; when no view has focus, the search box
        // supplies it.
        View view = getCurrentFocus();

        if (view == null) {
            view = searchText;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the list keep handling the touch, so scrolling and taps still work;
        // the keyboard hides on any finger down.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                hideSoftKeyBoard();
                break;
        }
        return false;
    }

    private void showDialog() {
        AppDebugLog.println("In showDialog : ");
        // Shows at most one spinner at a time, and none while the activity is finishing.
        if (!isFinishing() && pDialog == null) {
            pDialog = ProgressDialog.show(this, getString(R.string.alert_title_loading1), getString(R.string.alert_body_wait));
            pDialog.setCancelable(false);
        }
    }

    private void cancelDialog() {
        AppDebugLog.println("In cancelDialog : ");
        if (!isFinishing() && pDialog != null) {
            pDialog.cancel();
            pDialog = null;
        }
    }

    /**
     * Reuses the existing dialog if there is one and resets it to 0 of 100; setProgressBar later
     * replaces that maximum with the contact count.
     */
    private void showProgressDialog(String msg) {
        AppDebugLog.println("In showProgressDialog : " + mProgressDialog + " : " + msg);
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setMessage(msg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(100);

        if (!isFinishing()) {
            mProgressDialog.show();
        }
    }

    private void cancelProgressDialog() {
        AppDebugLog.println("In cancelProgressDialog : ");
        if (!isFinishing() && mProgressDialog != null) {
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

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    setContactCount();
                    generateContactMap();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
