/*
 * Shows the contacts read from a vCard file and lets the user tick some and write them into the
 * device phone book. initialize works out the file path from the launching intent.
 * ImportVCardContactsTask then parses the file off the UI thread into allContacts, sorts it and
 * copies it into filteredContacts, which search narrows and the list shows. generateContactMap
 * turns filteredContacts into letter headers and a row map that PhoneBookAdapter, the letter strip
 * and onItemClick all read. Saving runs saveClicked, an optional account choice, the confirm
 * overlay, an optional DeletePhoneBookContactsTask and then SaveContactsTask, which clears the
 * selection and shows an interstitial ad.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.norrozo.custom.ActivityAdMobInterface;
import com.norrozo.custom.ActivityInterface;
import com.norrozo.custom.AddPhoneBookContact;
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
import com.norrozo.ui.contacts.ContactDetailsActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meex.duplicatecontacts.deletemultiplecontacts.NorroZo;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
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
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImportContactsActivity extends CustomActivity implements ActivityAdMobInterface, AdapterView.OnItemClickListener,
        View.OnClickListener, View.OnTouchListener, DialogInterface.OnClickListener, ActivityInterface,
        InterstitialAdInterface {

    private Toolbar toolbar;
    private ApplicationData appData;
    private LayoutInflater inflater;
    /**
     * Spinner dialog shown while the file is read and while phone book contacts are deleted;
     * showDialog builds one only while this is null, so a second call keeps the dialog already up.
     */
    private ProgressDialog pDialog;
    /**
     * Horizontal progress dialog used while SaveContactsTask runs; setProgressBar moves it once
     * per contact.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Kept so accountSelected can cancel the dialog after a row tap; it is set back to null
     * whenever the dialog is closed.
     */
    private AlertDialog accountSelectionDialog;

    /**
     * Confirm overlay holding the yes and no options and the delete-phone-book checkbox; while it
     * is visible, back closes it instead of the activity.
     */
    private RelativeLayout bgrAlerts;
    private LinearLayout alphabetContainer;
    private ListView listView, accountDialogListView;
    private EditText searchText;
    private TextInputLayout searchInputLayout;
    private ImageView checkBoxDeletePhoneContacts;
    private ImageView btnCancelSearch;

    /**
     * Path or URI string of the vCard to read; an empty value makes initialize finish the
     * activity.
     */
    private String vCardPath;

    /**
     * Every contact parsed from the file, sorted once the read finishes; each search keystroke
     * matches against this list.
     */
    private ArrayList<Contact> allContacts;
    /**
     * Row map built by generateContactMap. cellPositions has one entry per list row, holding an
     * index into alphabets for a header row and an index into filteredContacts for a contact row;
     * sectionIndexes holds the rows that are headers.
     */
    private ArrayList<Integer> cellPositions, sectionIndexes;
    private ArrayList<String> alphabets;
    /**
     * Contacts currently shown: all of allContacts with an empty search box, otherwise only those
     * whose name contains the search text.
     */
    private ArrayList<Contact> filteredContacts;
    /**
     * Contacts ticked for saving, in the order they were ticked; the save button appears with the
     * first tick and hides again when this list empties.
     */
    private ArrayList<Contact> selectedContacts;
    /**
     * Accounts offered in the selection dialog: those from ApplicationData whose id is not 0.
     */
    private ArrayList<ContactAccount> contactAccounts;

    /**
     * True when all shown contacts are ticked; it sets the toolbar checkbox icon and picks the
     * branch toolbarCheckBoxClicked takes.
     */
    private boolean isCheckedAll;
    /**
     * True while the search box holds text; the adapter then lists filteredContacts one row per
     * contact, with no letter headers.
     */
    private boolean isSearchList = false;

    private PhoneBookAdapter adapter;
    private AccountListAdapter accountListAdapter;
    private MenuItem btnSelection, btnSave;

    private AdView mAdView;
    /**
     * These values match the integer tags that optionSelected parses from the overlay's views.
     */
    private final int OPTION_YES = 0;
    private final int OPTION_NO = 1;
    private final int OPTION_CHECKBOX = 2;
    /**
     * Account picked in the dialog; SaveContactsTask gives it to contacts from the file that have
     * no account. It stays null when no accounts were offered.
     */
    private ContactAccount selectedContactAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import_contacts);

        toolbar = findViewById(R.id.toolbar);
        bgrAlerts = findViewById(R.id.bgrAlerts);
        bgrAlerts.setVisibility(View.GONE);

        checkBoxDeletePhoneContacts = findViewById(R.id.checkbox);
        listView = findViewById(R.id.listView);
        alphabetContainer = findViewById(R.id.alphabets);
        btnCancelSearch = findViewById(R.id.btnCancel);
        searchText = findViewById(R.id.searchText);
        searchInputLayout = findViewById(R.id.searchContainer);
        mAdView = findViewById(R.id.adView);

        // The views are bound first because initialize and the helpers it calls use them straight
        // away.
        initialize();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Sets up state in a fixed order: the path is resolved first, so an empty one can end the
     * activity before any list, ad or task exists.
     */
    private void initialize() {
        setToolbar();
        appData = ApplicationData.getSharedInstance();
        inflater = LayoutInflater.from(ImportContactsActivity.this);

        vCardPath = "";
        // An explicit vCardPath extra wins; otherwise the intent's data URI is turned into a file
        // path, and if that gives null the raw URI string is used as it is.
        if (getIntent().hasExtra("vCardPath")) {
            vCardPath = getIntent().getStringExtra("vCardPath");
        } else {
            vCardPath = ApplicationData.getPath(NorroZo.getAppContext(), getIntent()
                    .getData());
            if (vCardPath == null) {
                vCardPath = getIntent().getDataString();
            }
        }

        AppDebugLog.println("vCardPath in initialize : " + vCardPath + " : " + getIntent().getData());

        // With nothing to read the activity closes and returns, so none of the setup below runs.
        if (vCardPath.length() <= 0) {
            ImportContactsActivity.this.finish();
            return;
        }

        allContacts = new ArrayList<Contact>();
        filteredContacts = new ArrayList<Contact>();
        selectedContacts = new ArrayList<Contact>();

        isCheckedAll = false;

        cellPositions = new ArrayList<Integer>();
        sectionIndexes = new ArrayList<Integer>();
        alphabets = new ArrayList<String>();

        contactAccounts = new ArrayList<ContactAccount>();
        // Accounts with id 0 are left out of the choices offered before saving.
        for (ContactAccount accountData : appData.getContactAccounts()) {
            if (accountData.getId() != 0) {
                contactAccounts.add(accountData);
            }
        }
        selectedContactAccount = null;

        // Ads, views, listeners and the account dialog list are ready before the background read
        // starts, because the read's completion calls setList, which uses them.
        loadAds();
        setInitialUI();
        setListeners();
        setAccountList();

        readFromVCFFile();
    }

    // setup the toolbar
    private void setToolbar() {
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.title_toolbar));
        toolbar.setTitleTextColor(ContextCompat.getColor(ImportContactsActivity.this,
                R.color.toolbar_title_txt_color));

        // The back icon is tinted with the toolbar button color; SRC_ATOP keeps the icon's shape
        // and replaces its color.
        Drawable btnBack = ContextCompat.getDrawable(ImportContactsActivity.this, R.drawable.icon_back);
        btnBack.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this,
                R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);

        toolbar.setNavigationIcon(btnBack);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClicked();
            }
        });
    }

    // backClicked
    private void backClicked() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_import_contacts, menu);

        // Both items are kept so other methods can show or hide them later; setList checks
        // btnSelection for null because the file read can finish before the menu is built.
        btnSelection = menu.findItem(R.id.action_checkbox);
        btnSave = menu.findItem(R.id.action_save);

        Drawable saveDrawable = ContextCompat.getDrawable(ImportContactsActivity.this, R.drawable.icon_save);
        saveDrawable.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this,
                R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);

        btnSave.setIcon(saveDrawable);
        // The menu can be built at any point after the read, so visibility follows the current
        // state: save needs a selection and select-all needs at least one shown contact.
        if (selectedContacts.size() <= 0) {
            btnSave.setVisible(false);
        }

        Drawable selection = ContextCompat.getDrawable(ImportContactsActivity.this, R.drawable.unchecked);
        selection.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this,
                R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnSelection.setIcon(selection);
        if (filteredContacts.size() <= 0) {
            btnSelection.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_checkbox:
                // The tapped item is stored again so later icon and visibility changes act on this
                // same MenuItem.
                btnSelection = item;
                toolbarCheckBoxClicked();
                break;

            case R.id.action_save:
                btnSave = item;
                saveClicked();
                break;


            default:
                // Items not handled here return false so the default handling can run.
                return false;
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The banner view is looked up again after the configuration change and handed to
        // ApplicationData to renew.
        mAdView = findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    // load the Ads...
    private void loadAds() {
        // The banner starts hidden and shows only after displayAd(true); for pro users no banner
        // request is made here.
        mAdView.setVisibility(View.GONE);

        if (!appData.isProVersion()) {
            mAdView.loadAd(new AdRequest.Builder().build());
            mAdView.setAdListener(new CustomAdListener(this));
        }

        // The interstitial is configured here regardless of isProVersion; SaveContactsTask asks
        // for it after a save and adClosed loads the next one.
        super.setDialogShown(false);
        super.setInterstitialAdUnitId(getString(R.string.backup_contacts_interstitial_ad_unit_id));
        super.setInterstitialAdInterface(this);
        super.loadInterstitialAd();
    }

    @Override
    public void adClosed() {
        // Loads a fresh interstitial after one closes so one is ready for the next save.
        super.loadInterstitialAd();
    }

    private void setInitialUI() {
        alphabetContainer.setVisibility(View.GONE);
    }

    // setup the listener
    private void setListeners() {
        btnCancelSearch.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        // Touching the list hides the keyboard through onTouch.
        listView.setOnTouchListener(this);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // filter your list from your input
                if (adapter != null) {
                    // Filtering runs only once the adapter exists, which happens when the file
                    // read finishes; text typed earlier filters nothing until it changes again.
                    String searchString = searchText.getText().toString();

                    // A non-empty term switches to flat search mode: the cancel button appears and
                    // the letter strip hides. Clearing the text restores both.
                    if (searchString.length() > 0) {
                        isSearchList = true;
                        btnCancelSearch.setVisibility(View.VISIBLE);
                        alphabetContainer.setVisibility(View.GONE);
                    } else {
                        isSearchList = false;

                        alphabetContainer.setVisibility(View.VISIBLE);
                        btnCancelSearch.setVisibility(View.GONE);
                    }

                    // filteredContacts is rebuilt from allContacts on each change, so deleting
                    // characters widens the results again.
                    filteredContacts.clear();

                    for (Contact contact : allContacts) {
                        String contactName = contact.getName().toString();

                        // Pattern.quote makes the term a literal, so characters such as '.' or '('
                        // match themselves, and CASE_INSENSITIVE lets 'ann' find 'Joanne'. An
                        // empty term matches every name, so clearing the box brings back all
                        // contacts.
                        Pattern pattern = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(contactName);

                        if (matcher.find()) {
                            // The contains check stops the same contact from being added twice in
                            // one pass.
                            if (!filteredContacts.contains(contact)) {
                                filteredContacts.add(contact);
                            }
                        }
                    }

                    updateList();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    // setup the listView
    private void setList() {
        // The count and the row map are built before the adapter is created, since getCount reads
        // cellPositions.
        setContactCount();
        generateContactMap();

        if (adapter == null) {
            adapter = new PhoneBookAdapter();
            listView.setAdapter(adapter);

            // The empty view shows when the adapter reports no rows.
            listView.setEmptyView(findViewById(R.id.txtNoRecords));
        }

        // Shares the shown contacts with ApplicationData; onItemClick sends a position into this
        // same list along with the ImportList flag.
        appData.setImportedContacts(filteredContacts);

        if (btnSelection != null) {
            btnSelection.setVisible(true);
        }

        if (filteredContacts.size() <= 0) {
            if (btnSelection != null) {
                btnSelection.setVisible(false);
            }

            // With no contacts the search bar is hidden, and no code in this class shows it again.
            findViewById(R.id.searchBar).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the shown-contact count in the search hint and decides whether the letter strip is
     * visible.
     */
    private void setContactCount() {
        int count = filteredContacts.size();
        // The count fills the placeholder of the hint's format string; for example 12 shown
        // contacts put 12 into the hint.
        searchInputLayout.setHint(String.format(getString(R.string.searchHint), count));

        // The letter strip shows only outside search mode and only when at least one contact is
        // shown.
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
     * Builds the row map from filteredContacts. For names Ann, Amy, Bob: A is new, so
     * sectionIndexes gets 0 and cellPositions becomes [0,0] (header A, then Ann); Amy makes it
     * [0,0,1]; B is new at row 3, so sectionIndexes becomes [0,3] and cellPositions [0,0,1,1,2]. A
     * header is added only the first time its letter appears, so names sharing a first letter need
     * to be adjacent.
     */
    private void generateContactMap() {
        // build the alphabet sections and the list cell positions...
        alphabets.clear();
        cellPositions.clear();
        sectionIndexes.clear();

        for (int i = 0; i < filteredContacts.size(); i++) {
            Contact record = filteredContacts.get(i);

            // A contact with an empty name gets no row outside search mode.
            if (record.getName().length() > 0) {
                String startLetter = record.getName().substring(0, 1).toUpperCase();

                // Digits, symbols and other non-letters all share one '#' section.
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

        alphabetContainer.removeAllViews();
        for (String alphabet : alphabets) {
            // Each letter's tag holds the row of its header so alphabetClicked can jump there.
            int sectionIndex = sectionIndexes.get(alphabets.indexOf(alphabet));

            TextView txtAlphabet = (TextView) inflater.inflate(R.layout.view_alphabet, alphabetContainer, false);
            txtAlphabet.setText(alphabet);
            txtAlphabet.setTag(R.id.txtAplhabet, sectionIndex);
            txtAlphabet.setOnClickListener(this);

            alphabetContainer.addView(txtAlphabet);
        }
    }

    // alphabet clicked
    private void alphabetClicked(View view) {
        // Reads the header row from the tag and scrolls the list so that header is at the top; for
        // the map above, tapping B selects row 3.
        int sectionIndex = Integer.parseInt(view.getTag(R.id.txtAplhabet).toString());
        AppDebugLog.println("sectionIndex In alphabetClicked : " + sectionIndex);
        listView.setSelection(sectionIndex);
    }

    // read the contacts from the vCard file in the background...
    private void readFromVCFFile() {
        ImportVCardContactsTask importVCardContactsTask = new ImportVCardContactsTask();
        // From Honeycomb on, plain execute runs tasks one at a time on a shared serial executor,
        // so the thread pool executor is chosen to let this read run beside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            importVCardContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            importVCardContactsTask.execute();
        }
    }

    // setup account list for the dialog...
    private void setAccountList() {
        // The account list is inflated once with no parent; showAccountSelectionDialog attaches it
        // to each new dialog.
        accountDialogListView = (ListView) inflater.inflate(R.layout.view_filter_accounts_dialog, null);

        if (accountListAdapter == null) {
            accountListAdapter = new AccountListAdapter();
            accountDialogListView.setAdapter(accountListAdapter);
            accountDialogListView.setOnItemClickListener(this);
        }

        accountListAdapter.notifyDataSetChanged();
    }

    // show the account selection dialog...
    private void showAccountSelectionDialog() {

        // Shows the account choice before saving; a tapped row goes to onItemClick and then
        // accountSelected.
        AppDebugLog.println("In showAccountSelectionDialog : " + contactAccounts.size() + " : " + accountListAdapter.getCount());
        for (ContactAccount contactAccount : contactAccounts) {
            AppDebugLog.println("contactAccount In showAccountSelectionDialog : " + contactAccount.getAccountName() + " : " + contactAccount.getAccountType());
        }

        // A view can have only one parent, so the list is detached from the previous dialog before
        // it is set on a new one.
        if (accountDialogListView.getParent() != null) {
            ((ViewGroup) accountDialogListView.getParent()).removeView(accountDialogListView);
        }

        // The later setCancelable(false) overrides the earlier true, so only the button or a row
        // tap closes the dialog; the button labelled cancel closes it without picking an account.
        accountSelectionDialog = new AlertDialog.Builder(ImportContactsActivity.this)
                .setTitle(getString(R.string.alert_title_select_account)).setCancelable(true)
                .setView(accountDialogListView).setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accountSelectionDialog = null;
                        dialog.cancel();
                    }
                }).setCancelable(false).create();

        accountSelectionDialog.show();
    }

    // account Selected...
    private void accountSelected(int position) {
        // position indexes contactAccounts directly because AccountListAdapter shows that list in
        // order. The chosen account is kept for SaveContactsTask, and the confirm overlay opens
        // next.
        selectedContactAccount = contactAccounts.get(position);
        accountSelectionDialog.cancel();
        accountSelectionDialog = null;

        showSaveContactsDialog();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * Switches between ticking and clearing all shown contacts. Ticking copies filteredContacts
     * into selectedContacts, so during a search only the matches are chosen. Clearing unticks only
     * the shown contacts but empties selectedContacts completely.
     */
    private void toolbarCheckBoxClicked() {
        if (adapter != null) {
            if (!isCheckedAll) { // checked all...
                isCheckedAll = true;
                btnSave.setVisible(true);

                Drawable selection = ContextCompat.getDrawable(ImportContactsActivity.this, R.drawable.checked);
                selection.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this,
                        R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(selection);

                selectedContacts.clear();
                selectedContacts.addAll(0, filteredContacts);

                // mark all the contacts as checked...
                for (Contact contact : filteredContacts) {
                    // The isChecked flag on each Contact is what getGeneralCell reads to draw the
                    // row checkbox.
                    contact.isChecked = true;
                }
            } else { // uncheck all...
                isCheckedAll = false;
                btnSave.setVisible(false);

                Drawable selection = ContextCompat.getDrawable(ImportContactsActivity.this, R.drawable.unchecked);
                selection.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this,
                        R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(selection);

                // mark all the contacts as unchecked...
                for (Contact contact : filteredContacts) {
                    contact.isChecked = false;
                }

                selectedContacts.clear();
            }

            // Rows are redrawn so every visible checkbox reflects the new isChecked values.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Toggles one row's contact; the checkbox carries its Contact as a tag, set in getGeneralCell.
     */
    private void checkBoxClicked(View view) {
        ImageView checkBox = (ImageView) view;
        Contact contact = (Contact) checkBox.getTag();

        boolean isChecked = contact.isChecked;
        if (isChecked) {
            contact.isChecked = false;
            // Unticking any contact means not all are ticked, so the toolbar icon goes back to
            // unchecked.
            isCheckedAll = false;

            checkBox.setImageResource(R.drawable.unchecked);
            checkBox.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.colorAccent));

            Drawable selection = ContextCompat.getDrawable(ImportContactsActivity.this, R.drawable.unchecked);
            selection.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this,
                    R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
            btnSelection.setIcon(selection);

            selectedContacts.remove(contact);

            // Save hides once the last selected contact is removed.
            if (selectedContacts.size() <= 0) {
                btnSave.setVisible(false);
            }
        } else {
            contact.isChecked = true;
            btnSave.setVisible(true);

            checkBox.setImageResource(R.drawable.checked);
            checkBox.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.colorAccent));
            selectedContacts.add(contact);

            // Ticking the last unticked shown contact turns the toolbar icon to checked; for
            // example with 3 shown and 2 already selected, the third tick makes both sizes 3.
            if (selectedContacts.size() == filteredContacts.size()) {
                isCheckedAll = true;

                Drawable selection = ContextCompat.getDrawable(ImportContactsActivity.this, R.drawable.checked);
                selection.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this,
                        R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(selection);
            }
        }
    }

    // cancel the search view...
    private void cancelButtonPressed() {
        clearSearchResult();
    }

    // clear the search result...
    private void clearSearchResult() {
        // Setting empty text fires onTextChanged, which refills filteredContacts with all contacts
        // before updateList runs.
        searchText.setText("");
        isSearchList = false;

        updateList();

        hideSoftKeyBoard();
    }

    @Override
    public void onClick(View v) {
        // Letter buttons, the search cancel button and every row checkbox reach this handler and
        // are told apart by view id.
        int id = v.getId();
        switch (id) {

            case R.id.txtAplhabet:
                alphabetClicked(v);
                break;

            case R.id.btnCancel:
                cancelButtonPressed();
                break;

            case R.id.checkbox:
                checkBoxClicked(v);
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // One listener serves both the contact list and the account dialog list, told apart by the
        // parent view.
        if (parent == listView) {
            AppDebugLog.println("Contact position In onItemClick : " + position);

            Intent i = new Intent(ImportContactsActivity.this, ContactDetailsActivity.class);
            // In search mode a row is the contact's index; otherwise it is translated through
            // cellPositions, so row 4 in the map [0,0,1,1,2] sends index 2.
            if (isSearchList) {
                i.putExtra("position", position);
            } else {
                i.putExtra("position", cellPositions.get(position));
            }
            i.putExtra("Flag", "ImportList");

            startActivity(i);
        } else if (parent == accountDialogListView) {
            AppDebugLog.println("Account position In onItemClick : " + position);
            accountSelected(position);
        }
    }

    @Override
    public void displayAd(boolean showAd) {
        // Shows or hides the banner as asked; loadAds starts it hidden.
        if (showAd) {
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    // hide soft keyboards...
    private void hideSoftKeyBoard() {
        // getCurrentFocus can return null and hiding the keyboard needs a window token, so the
        // search box is used as a fallback view.
        View view = ImportContactsActivity.this.getCurrentFocus();
        if (view == null) {
            view = searchText;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the first touch of a gesture hides the keyboard; returning false leaves scrolling
        // and taps to the list.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // hide the keyboard...
                hideSoftKeyBoard();
                break;
        }
        return false;
    }

    /**
     * Shows the spinner dialog with the given title and message.
     */
    private void showDialog(String title, String msg) {
        AppDebugLog.println("In showDialog : ");
        // No dialog is shown while the activity is finishing, and a call while one is already up
        // keeps the first.
        if (!isFinishing() && pDialog == null) {
            pDialog = ProgressDialog.show(ImportContactsActivity.this, title, msg);
            pDialog.setCancelable(false);
        }
    }

    /**
     * Closes the spinner dialog opened by showDialog.
     */
    private void cancelDialog() {
        AppDebugLog.println("In cancelDialog : ");
        // While the activity finishes the dialog is left alone and pDialog keeps its value.
        if (!isFinishing() && pDialog != null) {
            pDialog.cancel();
            pDialog = null;
        }
    }

    /**
     * Opens the horizontal bar used by SaveContactsTask.
     */
    private void showProgressDialog(String msg) {
        AppDebugLog.println("In showProgressDialog : " + mProgressDialog + " : " + msg);
        // An existing dialog is reused; the bar is reset to 0 of 100 until setProgressBar gives
        // the real total.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(ImportContactsActivity.this);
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
            // Clearing the field makes the next showProgressDialog build a fresh dialog.
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    @Override
    public void setProgressBar(final int maxCount, final int progressCount) {
        // Calls made before the dialog exists or after it is cancelled are ignored.
        if (mProgressDialog != null) {
            mProgressDialog.setMax(maxCount);
            mProgressDialog.setProgress(progressCount);
        }
    }

    @Override
    public void updateList() {
        AppDebugLog.println("In updateList : ");

        // Rebuilding is posted to the UI thread, so updateList can be called from any thread; it
        // changes nothing on screen until the adapter exists.
        ImportContactsActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                if (adapter != null) {
                    setContactCount();
                    generateContactMap();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // This runs at once on the calling thread, not inside the posted runnable.
        appData.setImportedContacts(filteredContacts);
    }

    /**
     * Handles taps on the confirm overlay's views; each view's tag parses to one of the OPTION
     * constants, so a tag of "2" toggles the delete checkbox.
     */
    public void optionSelected(View view) {
        int option = Integer.parseInt(view.getTag().toString());

        switch (option) {
            case OPTION_YES: {
                bgrAlerts.setVisibility(View.GONE);

                // The checkbox state lives in its R.id.checkbox tag as "1" or "0"; with "1" the
                // phone book is emptied before saving, otherwise the contacts are only added.
                String deleteContacts = checkBoxDeletePhoneContacts.getTag(R.id.checkbox).toString();
                if (deleteContacts.equalsIgnoreCase("1")) {
                    deletePhoneBookContacts();
                } else {
                    saveContacts();
                }
            }
            break;

            case OPTION_NO:
                bgrAlerts.setVisibility(View.GONE);
                break;

            case OPTION_CHECKBOX:
                String checked = checkBoxDeletePhoneContacts.getTag(R.id.checkbox).toString();
                // The tag and the image are flipped together so what the user sees matches what
                // OPTION_YES reads.
                if (checked.equalsIgnoreCase("0")) {
                    checkBoxDeletePhoneContacts.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.colorAccent));
                    checkBoxDeletePhoneContacts.setTag(R.id.checkbox, "1");
                    checkBoxDeletePhoneContacts.setImageResource(R.drawable.checked);
                } else {
                    checkBoxDeletePhoneContacts.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.colorAccent));
                    checkBoxDeletePhoneContacts.setTag(R.id.checkbox, "0");
                    checkBoxDeletePhoneContacts.setImageResource(R.drawable.unchecked);
                }
                break;

        }
    }

    // save clicked...
    private void saveClicked() {
        // Nothing happens with no selection. The account dialog appears only when at least one
        // account is offered; otherwise the overlay opens directly and selectedContactAccount
        // stays null.
        if (selectedContacts.size() > 0) {
            if (contactAccounts.size() > 0) {
                showAccountSelectionDialog();
            } else {
                showSaveContactsDialog();
            }
        }
    }

    // show save contacts dialog
    private void showSaveContactsDialog() {
        // The delete option is reset to unticked each time the overlay opens, so deleting needs a
        // fresh tick every time.
        checkBoxDeletePhoneContacts.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.colorAccent));
        checkBoxDeletePhoneContacts.setTag(R.id.checkbox, "0");
        checkBoxDeletePhoneContacts.setImageResource(R.drawable.unchecked);
        bgrAlerts.setVisibility(View.VISIBLE);
    }

    // delete all the contacts from the phone book...
    private void deletePhoneBookContacts() {
        // Deletion runs first and its onPostExecute starts saveContacts, so the imported contacts
        // are added after the delete.
        DeletePhoneBookContactsTask deletePhoneBookContactsTask = new DeletePhoneBookContactsTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            deletePhoneBookContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            deletePhoneBookContactsTask.execute();
        }
    }

    // save the contacts to the phone book...
    private void saveContacts() {
        // Runs the save on the thread pool for the same reason as readFromVCFFile.
        SaveContactsTask saveContactsTask = new SaveContactsTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            saveContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            saveContactsTask.execute();
        }
    }

    /**
     * Reads the file off the UI thread under a spinner, then fills and shows the list on the UI
     * thread.
     */
    private class ImportVCardContactsTask extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(getString(R.string.alert_title_msg), getString(R.string.alert_body_importing_vcf));
        }

        @Override
        protected Boolean doInBackground(Boolean... parm) {
            // readContactsFromVCF catches its own exceptions, so a file that fails partway still
            // returns true here and keeps the contacts parsed before the failure.
            try {
                readContactsFromVCF();
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            cancelDialog();
            if (success) {
                // The list is cleared, then allContacts is sorted and copied, so filteredContacts
                // starts in the sorted order that generateContactMap groups by letter.
                filteredContacts.clear();
                Collections.sort(allContacts);

                filteredContacts.addAll(allContacts);
                setList();
            }

            // Opening an import clears the new flag for the export tab and hides that tab's badge
            // icon, but only if the tab list is long enough to hold that index.
            if (appData.isExportTabNew()) {
                appData.setIsExportTabNew(false);

                if (appData.getTabList().size() > AppConstant.TAB_EXPORT_CONTACTS) {
                    TabLayout.Tab exportContactsTab = appData.getTabList().get(AppConstant.TAB_EXPORT_CONTACTS);
                    CustomTabView customTabView = (CustomTabView) exportContactsTab.getCustomView();
                    customTabView.getIconNew().setVisibility(View.GONE);
                }
            }
        }
    }

    // save the contacts to the phonebook
    private class SaveContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The bar starts at 0 of 100 and doInBackground sets the real total.
            showProgressDialog(getString(R.string.msg_save_contacts));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The total is read once before the loop so every progress call uses the same maximum.
            int totalCount = selectedContacts.size();

            for (Contact contact : selectedContacts) {
                // Progress uses the contact's index, found with indexOf as the first equal entry;
                // with 4 selected the bar reads 0, 1, 2, 3 of 4 before it closes.
                int position = selectedContacts.indexOf(contact);
                setProgressBar(totalCount, position);

                ArrayList<ContactAccount> contactAccounts = contact.getContactAccounts();
                AppDebugLog.println("In SaveContactsTask : " + contactAccounts.size() + " : " + selectedContactAccount);

                // Only contacts with no account from the file get the chosen account, both as an
                // Account group field (type as label, name as value) and in their account list.
                // The contact itself is changed, so saving it again finds the account already set
                // and adds nothing.
                if (contactAccounts.size() <= 0 && selectedContactAccount != null) {
                    String groupType = "Account", groupName = "Account";

                    Group group = new Group();
                    group.setGroupType(groupType);
                    group.setGroupName(groupName);
                    contact.getGroupList().add(group);

                    Field field = new Field();
                    field.setFieldLabel(selectedContactAccount.getAccountType());
                    field.setFieldValue(selectedContactAccount.getAccountName());
                    group.getFields().add(field);

                    contactAccounts.add(selectedContactAccount);
                }

                // Each contact, with any account just added, is written through
                // AddPhoneBookContact.
                AddPhoneBookContact addPhoneBookContact = new AddPhoneBookContact(ImportContactsActivity.this, contact);
                addPhoneBookContact.addContact();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Setting isCheckedAll to true makes toolbarCheckBoxClicked take its clearing branch,
            // unticking the shown contacts and hiding save after the write.
            isCheckedAll = true;
            toolbarCheckBoxClicked();

            cancelProgressDialog();
            // The interstitial is requested once the progress dialog has closed.
            ImportContactsActivity.super.showInterstitialAd();
        }
    }

    // delete the contacts from the phonebook...
    private class DeletePhoneBookContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(getString(R.string.alert_title_msg), getString(R.string.msg_deleting_phone_book_contacts));
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppDebugLog.println("In DeletePhoneBookContactsTask : ");

            // Runs ApplicationData's phone book delete on the background thread; the selection is
            // left as it is.
            appData.deleteAllContactsFromPhoneBook();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Saving starts only after the delete has finished, never alongside it.
            cancelDialog();
            saveContacts();
        }
    }

    // custom class for listView...
    private class PhoneBookAdapter extends BaseAdapter implements SectionIndexer {

        /**
         * The letter-to-row map and section array back the SectionIndexer methods; only the
         * constructor in this class assigns either of them.
         */
        private HashMap<String, Integer> alphaIndexer;
        private String[] sections;

        public PhoneBookAdapter() {
            alphaIndexer = new HashMap<String, Integer>();
        }

        @Override
        public int getCount() {
            // Search mode lists contacts only; otherwise the count includes the letter headers, so
            // the map [0,0,1,1,2] gives 5 rows for 3 contacts.
            return isSearchList ? filteredContacts.size() : cellPositions.size();
        }

        @Override
        public Object getItem(int position) {
            // Header rows return their letter and contact rows their Contact, both through
            // cellPositions.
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
            // Type 0 is a letter header and type 1 a contact; search mode has no headers.
            return (!isSearchList && sectionIndexes.indexOf(position) != -1) ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers are disabled, so onItemClick receives only contact rows.
            return getItemViewType(position) != 0;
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
        public View getView(int position, View view, ViewGroup parent) {
            // Dispatches on the row type so header and contact rows each get their own layout and
            // recycled view.
            switch (getItemViewType(position)) {
                case 0:
                    view = getSectionCell(position, view, parent);
                    break;

                case 1:
                    view = getGeneralCell(position, view, parent);
                    break;
            }

            return view;
        }

        private View getSectionCell(int position, View view, ViewGroup parent) {
            CellHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.cell_alphabet_section, null);
                holder = new CellHolder();
                holder.name = view.findViewById(R.id.txtTitle);

                view.setTag(holder);
            } else {
                holder = (CellHolder) view.getTag();
            }

            // The header text is the letter at the alphabets index that cellPositions holds for
            // this row.
            holder.name.setText(alphabets.get(cellPositions.get(position)));
            return view;
        }

        private View getGeneralCell(int position, View view, ViewGroup parent) {
            CellHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.cell_contact_selection, null);
                holder = new CellHolder();

                holder.name = view.findViewById(R.id.name);
                holder.contactImage = view.findViewById(R.id.contactImage);
                holder.contactCircle = view.findViewById(R.id.contactImageCircle);

                holder.checkbox = view.findViewById(R.id.checkbox);
                holder.accountsContainer = view.findViewById(R.id.accountsContainer);

                view.setTag(holder);
            } else {
                holder = (CellHolder) view.getTag();
            }

            Contact contact;
            // Same row-to-contact mapping as onItemClick: direct in search mode, through
            // cellPositions otherwise.
            if (isSearchList) {
                contact = filteredContacts.get(position);
            } else {
                contact = filteredContacts.get(cellPositions.get(position));
            }

            holder.name.setText(contact.getName());

            Bitmap bm = contact.getContactImage();
            // Both image views are hidden first because a recycled row may show the other one;
            // exactly one is then made visible.
            holder.contactImage.setVisibility(View.GONE);
            holder.contactCircle.setVisibility(View.GONE);

            if (bm == null) {
                holder.contactCircle.setVisibility(View.VISIBLE);

                String name = contact.getName();
                // An empty name shows '#' so substring(0, 1) always has a character to take.
                if (name.length() <= 0) {
                    name = "#";
                }

                String firstLetterStr = name.substring(0, 1);
                holder.contactCircle.setFirstLetter(firstLetterStr);

                holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                // The circle and the photo view get the row position as their tag.
                holder.contactCircle.setTag(position);
            } else {
                holder.contactImage.setVisibility(View.VISIBLE);

                holder.contactImage.setImageBitmap(bm);
                holder.contactImage.setTag(position);
            }


            // The checkbox is reset to unchecked on each bind and set to checked only when
            // isChecked, so a recycled row never keeps an earlier contact's state.
            holder.checkbox.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.colorPrimaryDark));
            holder.checkbox.setImageResource(R.drawable.unchecked);
            // The Contact is stored as the tag so checkBoxClicked knows which contact was tapped.
            holder.checkbox.setTag(contact);
            if (contact.isChecked) {
                holder.checkbox.setImageResource(R.drawable.checked);
            }
            holder.checkbox.setOnClickListener(ImportContactsActivity.this);

            // Account icons are rebuilt on each bind; accounts missing a type or a name are
            // skipped.
            holder.accountsContainer.removeAllViews();
            for (ContactAccount contactAccount : contact.getContactAccounts()) {
                if (contactAccount.getAccountType() != null && contactAccount.getAccountName() != null) {
                    ImageView imageView = (ImageView) inflater.inflate(R.layout.view_acocount_icon, holder.accountsContainer, false);
                    imageView.setImageDrawable(contactAccount.getAccountIcon());

                    holder.accountsContainer.addView(imageView);
                }
            }

            return view;
        }

        /**
         * Holds a row's child views so findViewById runs only when a row is first inflated.
         */
        private class CellHolder {
            TextView name;
            ImageView contactImage, checkbox;
            ContactImageView contactCircle;
            LinearLayout accountsContainer;
        }
    }

    // custom adapter for the account list...
    private class AccountListAdapter extends BaseAdapter {
        public AccountListAdapter() {

        }

        @Override
        public int getCount() {
            // Rows map one to one to contactAccounts, which accountSelected also indexes by
            // position.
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
        public View getView(int position, View view, ViewGroup parent) {
            CellHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.cell_account_selection, null);
                holder = new CellHolder();

                holder.accountTypeTxt = view.findViewById(R.id.accountTypeTxt);
                holder.accountNameTxt = view.findViewById(R.id.accountNameTxt);
                holder.checkbox = view.findViewById(R.id.checkbox);
                holder.accountIcon = view.findViewById(R.id.iconAccount);

                view.setTag(holder);
            } else {
                holder = (CellHolder) view.getTag();
            }

            // The row checkbox is not used in this dialog, and the first account's second line is
            // hidden.
            holder.checkbox.setVisibility(View.GONE);
            holder.accountTypeTxt.setVisibility(View.VISIBLE);
            if (position == 0) {
                holder.accountTypeTxt.setVisibility(View.GONE);
            }

            ContactAccount contactAccount = contactAccounts.get(position);

            String accountName = contactAccount.getAccountDisplayName();
            holder.accountNameTxt.setText(accountName);
            // The second line shows the account name under the display name.
            holder.accountTypeTxt.setText(contactAccount.getAccountName());

            if (contactAccount != null) {
                holder.accountIcon.setImageDrawable(contactAccount.getAccountIcon());
            } else {
                holder.accountIcon.setImageResource(R.drawable.group_icon);
                holder.accountIcon.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            }

            return view;
        }

        /**
         * Holds the account row's views so they are looked up only on first inflate.
         */
        private class CellHolder {
            TextView accountTypeTxt, accountNameTxt;
            ImageView checkbox, accountIcon;
        }
    }

    // read the contacts from the vCard file...
    private void readContactsFromVCF() {
        // Parses each card in the file into a Contact added to allContacts; it runs on the
        // background thread of ImportVCardContactsTask.
        File file = new File(vCardPath);
        AppDebugLog.println("In readContactsFromVCF : " + file.exists() + " : " + file.getAbsolutePath());

        VCardReader vCardReader = null;
        try {
            vCardReader = new VCardReader(file);
            // The custom scribe lets the reader turn the app's own account property into
            // AndroidCustomField objects.
            vCardReader.registerScribe(new AndroidCustomFieldScribe());

            VCard vCard;
            // readNext returns null at the end of the file; each pass turns one card into one
            // Contact.
            while ((vCard = vCardReader.readNext()) != null) {
                Contact contact = new Contact();
                // The circle color is set before any field, so contacts without a photo still get
                // one.
                appData.setContactImgCircleColor(contact);

                // get the formatted name...
                FormattedName formattedName = vCard.getFormattedName();
                // The formatted name becomes the display name used by search, the letter map and
                // the row text.
                if (formattedName != null) {
                    contact.setName(formattedName.getValue());
                }

                // get the structured name...
                StructuredName structuredName = vCard.getStructuredName();
                // Given and family names are copied only when present, so a missing part leaves
                // the Contact's default.
                if (structuredName != null) {
                    String firstName = structuredName.getGiven();
                    String lastName = structuredName.getFamily();

                    if (firstName != null) {
                        contact.setFirstName(firstName);
                    }

                    if (lastName != null) {
                        contact.setLastName(lastName);
                    }
                }

                // read the nickname...
                Nickname nickname = vCard.getNickname();
                // Only the first nickname is kept.
                if (nickname != null) {
                    for (String value : nickname.getValues()) {
                        contact.setNickName(value);
                        break;
                    }
                }

                Organization organization = vCard.getOrganization();
                if (organization != null) {
                    // The first organization value becomes the company and the second the title;
                    // later values are ignored. The index comes from indexOf, so [Acme, Sales]
                    // gives organization Acme and title Sales.
                    for (String value : organization.getValues()) {
                        int i = organization.getValues().indexOf(value);
                        if (i == 0) {
                            contact.setOrganization(value);
                        } else if (i == 1) {
                            contact.setTitle(value);
                            break;
                        }
                    }
                }

                // read the image from the vCard...
                for (Photo photo : vCard.getPhotos()) {
                    // Each photo that decodes is set in turn, so the last decodable one wins; data
                    // that fails to decode leaves the image as it was.
                    byte[] data = photo.getData();
                    if (data != null) {
                        Bitmap bm = BitmapFactory.decodeByteArray(photo.getData(), 0, data.length);
                        if (bm != null) {
                            contact.setContactImage(bm);
                        }
                    }
                }

                // Both lists are taken from the Contact and filled in place below.
                ArrayList<Group> groupList = contact.getGroupList();
                ArrayList<ContactAccount> accountsList = contact.getContactAccounts();

                // read the accounts...
                if (vCard.getProperties(AndroidCustomField.class).size() > 0) {

                    // Account fields share one Account group; each field needs the type in value 0
                    // and the name in value 1, and becomes a Field labelled with the type.
                    String groupType = "Account", groupName = "Account";
                    Group accountGroup = new Group();
                    accountGroup.setGroupType(groupType);
                    accountGroup.setGroupName(groupName);
                    groupList.add(accountGroup);

                    for (AndroidCustomField androidCustomField : vCard.getProperties(AndroidCustomField.class)) {
                        List<String> values = androidCustomField.getValues();
                        // A field needs both the account type and the account name.
                        if (values.size() > 1) {
                            String accountType = values.get(0);
                            String accountName = values.get(1);

                            Field field = new Field();
                            field.setFieldLabel(accountType);
                            field.setFieldValue(accountName);
                            accountGroup.getFields().add(field);

                            // An account already known to ApplicationData is reused; otherwise a
                            // new one is filled in, with the generic group icon when no icon is
                            // found.
                            ContactAccount contactAccount = appData.getContactAccountByAccountNameType(accountName, accountType);
                            if (contactAccount == null) {
                                contactAccount = new ContactAccount();
                                contactAccount.setAccountType(accountType);
                                contactAccount.setAccountName(accountName);

                                appData.setContactAccountDetails(contactAccount);
                                if (contactAccount.getAccountIcon() == null) {
                                    contactAccount.setAccountIcon(ContextCompat.getDrawable(
                                            appData.getContext(), R.drawable.group_icon));
                                }
                            }

                            accountsList.add(contactAccount);
                        }
                    }
                }


                // read the phone numbers...
                List<Telephone> phones = vCard.getTelephoneNumbers();
                // Each kind below becomes one Group with its Android content item type; a Field's
                // type is the entry's position in its list, its label the TYPE parameter and its
                // value the entry's text.
                if (phones.size() > 0) {
                    Group group = new Group();
                    String groupName = "Phone", groupType = "vnd.android.cursor.item/phone_v2";
                    group.setGroupName(groupName);
                    group.setGroupType(groupType);

                    for (Telephone telephone : phones) {
                        Field field = new Field();
                        field.setFieldType(phones.indexOf(telephone));
                        field.setFieldLabel(telephone.getParameter("TYPE"));
                        field.setFieldValue(telephone.getText());
                        group.getFields().add(field);
                    }
                    groupList.add(group);
                }

                // read the emails...
                List<Email> emails = vCard.getEmails();
                if (emails.size() > 0) {
                    Group group = new Group();
                    String groupName = "Email", groupType = "vnd.android.cursor.item/email_v2";
                    group.setGroupName(groupName);
                    group.setGroupType(groupType);

                    for (Email email : emails) {
                        Field field = new Field();
                        field.setFieldType(emails.indexOf(email));
                        field.setFieldLabel(email.getParameter("TYPE"));
                        field.setFieldValue(email.getValue());

                        group.getFields().add(field);
                    }
                    groupList.add(group);
                }

                // read the address...
                List<Address> addresses = vCard.getAddresses();
                if (addresses.size() > 0) {
                    Group group = new Group();
                    String groupName = "Address", groupType = "vnd.android.cursor.item/postal-address_v2";
                    group.setGroupName(groupName);
                    group.setGroupType(groupType);

                    for (Address address : addresses) {
                        Field field = new Field();
                        field.setFieldType(addresses.indexOf(address));
                        field.setFieldLabel(address.getParameter("TYPE"));
                        // The full street line is stored as the address value.
                        field.setFieldValue(address.getStreetAddressFull());
                        group.getFields().add(field);
                    }
                    groupList.add(group);
                }

                // read the IMS...
                List<Impp> imppList = vCard.getImpps();
                if (imppList.size() > 0) {
                    Group group = new Group();
                    String groupName = "IM", groupType = "vnd.android.cursor.item/im";
                    group.setGroupName(groupName);
                    group.setGroupType(groupType);

                    for (Impp impp : imppList) {
                        Field field = new Field();
                        field.setFieldType(imppList.indexOf(impp));
                        field.setFieldLabel(impp.getParameter("TYPE"));
                        field.setFieldValue(impp.getHandle());
                        group.getFields().add(field);
                    }
                    groupList.add(group);
                }

                // read the websites...
                List<Url> urlList = vCard.getUrls();
                if (urlList.size() > 0) {
                    Group group = new Group();
                    String groupName = "Website", groupType = "vnd.android.cursor.item/website";
                    group.setGroupName(groupName);
                    group.setGroupType(groupType);

                    for (Url url : urlList) {
                        Field field = new Field();
                        field.setFieldType(urlList.indexOf(url));
                        // Website entries get no TYPE label.
                        field.setFieldValue(url.getValue());
                        group.getFields().add(field);
                    }
                    groupList.add(group);
                }

                // The contact is added only after all its parts are read, so a card that fails
                // partway is not added.
                allContacts.add(contact);
            }
        } catch (Exception e) {
            // On a parse error reading stops, but contacts already added stay in allContacts.
            e.printStackTrace();
            AppDebugLog.println("Exception In readContactsFromVCF : " + e.getLocalizedMessage());
        } finally {
            // The reader is closed in every case; a failure while closing is only logged.
            try {
                if (vCardReader != null) {
                    vCardReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppDebugLog.println("Exception In finally of readContactsFromVCF : " + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the confirm overlay when it is open; otherwise it leaves the activity.
        if (bgrAlerts.getVisibility() == View.VISIBLE) {
            bgrAlerts.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
