/*
 * Lists contact-cleanup options, each with a count of the groups found among the contacts of the
 * accounts the user picked. When the tab is shown, a saved filter of account ids joined by "~" is
 * read from ApplicationData. If that filter is empty, the account dialog opens. Otherwise
 * filterContacts builds the contact list and starts a background task that runs one scan per
 * option row. Each scan fills its own map and returns a count, onPostExecute shows the counts, and
 * tapping a row hands that row's map to ApplicationData before opening its screen. tabChanged does
 * nothing until onCreateView has built the view.
 */
package com.norrozo.ui.manage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import com.norrozo.custom.ActivityInterface;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.Field;
import com.norrozo.data.Group;
import com.norrozo.ui.MainActivity;
import com.norrozo.ui.backup.ExportContactsActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meex.duplicatecontacts.deletemultiplecontacts.NorroZo;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the item-click listener for both the options list and the account dialog list. It is
 * also the target for ad and progress callbacks through ActivityAdMobInterface and
 * ActivityInterface.
 */
public class ManageContactsFragment extends Fragment implements
        View.OnClickListener, ActivityAdMobInterface, AdapterView.OnItemClickListener,
        ActivityInterface {
    /**
     * Root view, inflated once; onCreateView returns this same instance on later calls, and
     * tabChanged treats a non-null value as proof that initialize has already run.
     */
    private View view = null;
    private ListView listView;
    private Context context;
    private MainActivity mainActivity;
    private LayoutInflater inflater;

    private ManageContactAdapter adapter;

    /**
     * True when the dialog's first row, the all-accounts entry, is ticked, or when the saved
     * filter holds ALL_CONTACTS_ACCOUNT_ID. filterContacts then skips per-account matching and
     * takes every eligible contact.
     */
    private boolean isAllAccountSelected;
    /**
     * Each of the five maps below holds the groups found by one scan. Similar names are keyed by a
     * name, phones and emails by the matching value, full duplicates by the string built in
     * getDuplicateContacts, and inside duplicates by a repeated number. A scan clears its map
     * before filling it, and optionSelected passes the matching map to ApplicationData.setHashMap.
     */
    private Map<String, ArrayList<Contact>> similarNamesHashMap;
    private Map<String, ArrayList<Contact>> duplicatePhonesHashMap;
    private Map<String, ArrayList<Contact>> duplicateEmailsHashMap;
    private Map<String, ArrayList<Contact>> duplicateContactsHashMap;
    private Map<String, ArrayList<Contact>> insideDuplicacyHashMap;
    /**
     * Row labels from R.array.manage_options. A row's index is also the scan number in
     * manageContactsCount, the case in optionSelected and the index into
     * duplicateContactsCountList, so the array order and those switches must agree.
     */
    private String[] manageOptions;
    /**
     * Contacts from ApplicationData.getContacts, walked again on every filterContacts call;
     * checkForNull fetches it again only when the field is null.
     */
    private ArrayList<Contact> allContacts;
    /**
     * Contacts already placed in a group during the current scan. Each scan clears it first, then
     * skips any outer contact found here, so a contact that joined a group as a partner does not
     * open a second group of its own.
     */
    private ArrayList<Contact> tmpList;
    private ArrayList<Group> groupList1, groupList2;
    private ArrayList<Field> fieldList1, fieldList2;
    /**
     * The contacts every scan walks over, rebuilt by filterContacts; each entry is either merged
     * or has an empty duplicate list.
     */
    private ArrayList<Contact> filteredContacts;
    /**
     * Accounts listed in the filter dialog, from ApplicationData; index 0 is handled as the
     * all-accounts row by filterOptionSelected and AccountListAdapter.
     */
    private ArrayList<ContactAccount> contactAccounts;
    /**
     * Accounts ticked in the dialog, possibly including the index-0 all-accounts entry. The dialog
     * draws ticks by contains() on this list, and filterContacts reads it to pick contacts.
     */
    private ArrayList<ContactAccount> selectedAccounts;
    /**
     * Per-row counts, indexed like manageOptions, with 0 at row 0. It stays empty until the first
     * scan task finishes, and ManageContactAdapter leaves count rows unfilled while it is shorter
     * than the position.
     */
    private ArrayList<Integer> duplicateContactsCountList;

    private ApplicationData appData;

    /**
     * First item of the inflated menu, handled as the filter button.
     */
    private MenuItem btnFilter;
    /**
     * One progress dialog reused across all scans and runs; showProgressDialog creates it on first
     * use and cancelProgressDialog only closes it.
     */
    private ProgressDialog mProgressDialog;
    private AdView mAdView;

    /**
     * Builder for the account dialog, created anew each time the dialog is shown and set to null
     * when OK is pressed.
     */
    private AlertDialog.Builder accountSelectionDialog;
    /**
     * The list shown inside the account dialog, reused across dialogs; onItemClick compares the
     * tapped list against it to route taps to filterOptionSelected.
     */
    private ListView accountDialogListView;
    /**
     * Set by initialize so the first tabChanged loads the saved filter and scans even though no
     * contact was modified; setCurAccountStrAtStartUp clears it on that first run.
     */
    private boolean isFirstTime;
    private AccountListAdapter accountListAdapter;
    /**
     * Ids of the selected accounts joined by "~", for example "3~7" for ids 3 and 7. It is saved
     * and read through ApplicationData's manage-screen filter, and an empty string means no
     * selection has been saved.
     */
    private String curAccountStr;

    /**
     * Entry point when this tab is shown. Before onCreateView has run it only logs; afterwards it
     * refills any null field and lets setCurAccountStrAtStartUp decide whether to reload the
     * filter and rescan.
     */
    public void tabChanged() {
        AppDebugLog.println("view in tabChanged of ManageContactsFragment : " + view);
        if (view != null) {
            checkForNull();
            AppDebugLog.println("In tabChanged of ManageContactsFragment : " + isFirstTime + " : " + appData.isAnyContactModified + " : " + isAllAccountSelected);
            setCurAccountStrAtStartUp();
        }
    }

    public void tabUnSelected() {
    }

    /**
     * Inflates and sets up the layout only on the first call; later calls return the cached view,
     * so initialize and its listeners run once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            AppDebugLog.println("In onCreateView of ManageContactsFragment : ");
            view = inflater.inflate(R.layout.fragment_manage_contacts, container, false);
            // Without this call onCreateOptionsMenu is not invoked and the filter button does not
            // appear.
            setHasOptionsMenu(true);

            listView = view.findViewById(R.id.manageOptionsList);

            mAdView = view.findViewById(R.id.adView);

            // listView and mAdView must be found before this call, because setInitialUI loads the
            // ad into mAdView and setListeners attaches to listView.
            initialize();
        }

        return view;
    }

    /**
     * Fills every field the screen needs, then builds the ad and the account dialog list.
     * isFirstTime starts true so the first tabChanged runs the filter and the scans; the maps and
     * lists stay empty until then.
     */
    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        mainActivity = (MainActivity) getActivity();
        context = NorroZo.getAppContext();
        inflater = LayoutInflater.from(context);

        isAllAccountSelected = false;
        isFirstTime = true;

        duplicateContactsCountList = new ArrayList<Integer>();
        filteredContacts = new ArrayList<Contact>();
        selectedAccounts = new ArrayList<ContactAccount>();

        allContacts = appData.getContacts();
        contactAccounts = appData.getContactAccounts();

        // Resources can be read here because initialize is reached only from onCreateView, while
        // the fragment is attached; checkForNull guards the same call with isAdded.
        manageOptions = getResources().getStringArray(R.array.manage_options);

        similarNamesHashMap = new HashMap<String, ArrayList<Contact>>();
        duplicatePhonesHashMap = new HashMap<String, ArrayList<Contact>>();
        duplicateEmailsHashMap = new HashMap<String, ArrayList<Contact>>();
        duplicateContactsHashMap = new HashMap<String, ArrayList<Contact>>();
        insideDuplicacyHashMap = new HashMap<String, ArrayList<Contact>>();
        tmpList = new ArrayList<Contact>();

        setInitialUI();
        setListeners();
    }

    /**
     * The banner starts GONE and changes only through displayAd. An ad request is sent only when
     * ApplicationData reports that this is not the pro version, with this fragment given to
     * CustomAdListener as its ActivityAdMobInterface.
     */
    private void setInitialUI() {
        mAdView.setVisibility(View.GONE);

        if (!appData.isProVersion()) {
            // Listen to Ad Events
            mAdView.setAdListener(new CustomAdListener(this));
            // Load the Ad
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }

        // Builds the account dialog list early so showAccountSelectionDialog has it ready the
        // first time.
        setAccountList();
    }

    /**
     * Finds the banner again in the cached view and passes it to ApplicationData.renewAd; this
     * relies on onCreateView having set view and appData.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mAdView = view.findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    /**
     * Does its work only when ApplicationData reports a modified contact or this is the first run,
     * and it clears both flags before starting so a repeated call does nothing. It restores
     * selectedAccounts from the saved filter. Then it either opens the account dialog, when
     * nothing is saved, or sets isAllAccountSelected and calls filterContacts.
     */
    private void setCurAccountStrAtStartUp() {
        // This read matters only when the branch below is skipped; inside it,
        // setSelectedAccountsAtStartUp may wipe the filter and read it again.
        curAccountStr = appData.getManageScreenAccountFilter();
        if (appData.isAnyContactModified || isFirstTime) {
            appData.isAnyContactModified = false;
            isFirstTime = false;
            setSelectedAccountsAtStartUp();
            // Each piece between "~" is parsed as an int id and looked up, and ids with no
            // matching account are dropped. For "3~7" this does two lookups and keeps whichever
            // accounts exist. Integer.parseInt throws NumberFormatException on a piece that is not
            // a number.
            if (curAccountStr.length() > 0) {
                selectedAccounts.clear();
                String[] accountId = curAccountStr.split("~");
                for (String accId : accountId) {
                    ContactAccount tmpAccount = appData.getContactAccountById(Integer.parseInt(accId));
                    if (tmpAccount != null) {
                        selectedAccounts.add(tmpAccount);
                    }
                }
                AppDebugLog.println("selectedAccounts In initialize of ManageContactsFragment : " + selectedAccounts.size() + " : " + curAccountStr);
            }
            // With no saved filter the dialog opens, and filterContacts runs only when its OK
            // button is pressed, so the counts stay unset until then.
            if (curAccountStr.length() <= 0) {//If it is not in Settings Then Show Accounts Dialog
                showAccountSelectionDialog();
            } else {
                // Padding the string with "~" on both ends makes the test match whole ids only.
                // For a saved "10~2", an id 1 is searched for as "~1~" in "~10~2~" and is not
                // found.
                if (("~" + curAccountStr + "~").contains("~" + Integer.toString(AppConstant.ALL_CONTACTS_ACCOUNT_ID) + "~")) {//0 is for All Accounts
                    isAllAccountSelected = true;
                } else {
                    isAllAccountSelected = false;
                }

                filterContacts();
            }
        }
    }

    /**
     * When ApplicationData asks for contacts to be reloaded, the saved filter is wiped, which
     * leaves curAccountStr empty and makes the caller open the account dialog. Otherwise the saved
     * ids are parsed into selectedAccounts the same way setCurAccountStrAtStartUp does it.
     */
    private void setSelectedAccountsAtStartUp() {
        if (appData.shouldReloadContacts()) {
            appData.setManageScreenAccountFilter("");
        }
        curAccountStr = appData.getManageScreenAccountFilter();
        AppDebugLog.println("curAccountStr in setSelectedAccountsAtStartUp :" + curAccountStr);
        // With an empty filter, selectedAccounts and isAllAccountSelected keep whatever values
        // they held before.
        if (curAccountStr.length() > 0) {
            selectedAccounts.clear();
            String[] accountId = curAccountStr.split("~");
            for (String accId : accountId) {
                ContactAccount tmpAccount = appData.getContactAccountById(Integer.parseInt(accId));
                if (tmpAccount != null) {
                    selectedAccounts.add(tmpAccount);
                }
            }

            if (("~" + curAccountStr + "~").contains("~" + Integer.toString(AppConstant.ALL_CONTACTS_ACCOUNT_ID) + "~")) {//0 is for All Accounts
                isAllAccountSelected = true;
            } else {
                isAllAccountSelected = false;
            }
        }

        for (ContactAccount contactAccount : selectedAccounts) {
            AppDebugLog.println("selectedAccount In setSelectedAccountsAtStartUp of ManageContactsFragment : " + contactAccount);
        }
    }

    /**
     * Taps on the options list reach optionSelected through onItemClick; the dialog list gets the
     * same listener in setAccountList.
     */
    private void setListeners() {
        listView.setOnItemClickListener(this);
    }

    /**
     * Public hook for the hosting activity. It rescans only when ApplicationData marks a contact
     * as modified, and it clears that flag after starting the filter so the next call does not
     * repeat the scan.
     */
    public void resume() {
        checkForNull();
        AppDebugLog.println("In resume of ManageContactsFragment : " + appData.isAnyContactModified);
        if (appData.isAnyContactModified) {
            filterContacts();
            appData.isAnyContactModified = false;
        }
    }

    /**
     * Recreates any non-view field that is null, using the same sources as initialize. View fields
     * such as listView and mAdView are not restored here, so callers still need onCreateView to
     * have run.
     */
    private void checkForNull() {
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }

        if (context == null) {
            context = NorroZo.getAppContext();
        }

        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }

        if (appData == null) {
            appData = ApplicationData.getSharedInstance();
        }

        if (selectedAccounts == null) {
            selectedAccounts = new ArrayList<ContactAccount>();
        }

        if (duplicateContactsCountList == null) {
            duplicateContactsCountList = new ArrayList<Integer>();
        }

        if (filteredContacts == null) {
            filteredContacts = new ArrayList<Contact>();
        }

        if (allContacts == null) {
            allContacts = appData.getContacts();
        }

        if (contactAccounts == null) {
            contactAccounts = appData.getContactAccounts();
        }

        // getResources needs the fragment to be attached, hence the isAdded check; while detached,
        // manageOptions stays null until GetDuplicateContactsTask loads it from the application
        // context.
        if (manageOptions == null && isAdded()) {
            manageOptions = getResources().getStringArray(R.array.manage_options);
        }

        // setAccountList inflates with inflater, which the check above guarantees, so this must
        // stay after that check.
        if (accountListAdapter == null) {
            setAccountList();
        }
    }

    /**
     * The AdView follows the fragment's lifecycle: it is resumed here, paused in onPause before
     * super, and destroyed in onDestroy.
     */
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

        // Closes the progress dialog, which is built on mainActivity, so it does not stay on
        // screen after the fragment is destroyed.
        cancelProgressDialog();

        super.onDestroy();
    }

    /**
     * Takes the filter action to be the menu's first item. Its icon is tinted with
     * toolbar_menu_btn_color using SRC_ATOP, so the color shows only where the icon itself is
     * drawn.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_manage_contacts, menu);
        btnFilter = menu.getItem(0);

        Drawable filter = btnFilter.getIcon();
        filter.setColorFilter(ContextCompat.getColor(mainActivity, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);

        btnFilter.setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns false even after handling the filter action, which lets normal menu processing carry
     * on to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_filter:
                filterClicked();
                break;
        }
        return false;
    }

    private void filterClicked() {
        showAccountSelectionDialog();
    }

    /**
     * Inflates a fresh dialog list but gives it the adapter and click listener only when no
     * adapter exists yet. Both callers, setInitialUI on first creation and checkForNull, reach it
     * while the adapter is null.
     */
    private void setAccountList() {
        accountDialogListView = (ListView) inflater.inflate(R.layout.view_filter_accounts_dialog, null);
        if (accountListAdapter == null) {
            accountListAdapter = new AccountListAdapter();
            accountDialogListView.setAdapter(accountListAdapter);
            accountDialogListView.setOnItemClickListener(this);
        }

        accountListAdapter.notifyDataSetChanged();
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and OK runs filterContacts with
     * whatever selectedAccounts holds at that moment. If nothing is ticked, filterContacts falls
     * into its all-contacts branch and ticks every account.
     */
    private void showAccountSelectionDialog() {
        AppDebugLog.println("In showAccountSelectionDialog : " + contactAccounts.size() + " : "
                + accountListAdapter.getCount() + " : " + curAccountStr + " : " + selectedAccounts.size());
        for (ContactAccount contactAccount : contactAccounts) {
            AppDebugLog.println("contactAccount In showAccountSelectionDialog : " + contactAccount.getAccountName() + " : " + contactAccount.getAccountType());
        }

        for (ContactAccount contactAccount : selectedAccounts) {
            AppDebugLog.println("selectedAccount In showAccountSelectionDialog : " + contactAccount);
        }

        // A view can have only one parent, so the list is detached from the previous dialog before
        // being set on the new one; adding a view that still has a parent throws
        // IllegalStateException.
        if (accountDialogListView.getParent() != null) {
            ((ViewGroup) accountDialogListView.getParent()).removeView(accountDialogListView);
        }

        accountSelectionDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.alert_title_select_account)).setCancelable(false);
        accountSelectionDialog.setView(accountDialogListView);

        accountSelectionDialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                filterContacts();
                accountSelectionDialog = null;
            }//end onClick()
        })
                .create().show();
    }

    /**
     * Toggles one account in the dialog. The checkbox tag, which AccountListAdapter sets to 1 for
     * ticked and 0 for unticked, gives the row's state before the tap. notifyDataSetChanged at the
     * end redraws every tick from selectedAccounts.
     */
    private void filterOptionSelected(View view, int position) {
        ContactAccount contactAccount = contactAccounts.get(position);
        ImageView checkbox = view.findViewById(android.support.design.R.id.checkbox);
        int tag = (Integer) checkbox.getTag();
        AppDebugLog.println("In OnItemClick : " + position + " : " + tag + " : " + contactAccount + " : " + curAccountStr + " : " + selectedAccounts.size());

        //When All Accounts Item is selected
        if (position == 0) {
            // Row 0 toggles everything: ticking it fills selectedAccounts with every account, row
            // 0 included, and unticking it leaves the list empty.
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
            // Unticking any account also drops the all-accounts entry, so row 0 unticks with it.
            if (selectedAccounts.contains(contactAccount)) {
                selectedAccounts.remove(contactAccount);
                selectedAccounts.remove(contactAccounts.get(0));

                isAllAccountSelected = false;
            } else {
                // Once every account except row 0 is ticked, row 0 is added too. With four
                // accounts (row 0 plus A, B and C), ticking A, B and C brings the size to 3, which
                // equals 4 - 1, so row 0 is appended and isAllAccountSelected becomes true.
                selectedAccounts.add(contactAccount);

                //Add All Accounts field if all other fields are selected
                if (selectedAccounts.size() == (contactAccounts.size() - 1)) {
                    selectedAccounts.add(contactAccounts.get(0));
                    isAllAccountSelected = true;
                }
            }
        }

        accountListAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the contact list the scans read, saves the account selection, then starts the
     * scans. With specific accounts chosen, it collects contacts that belong to any of them. With
     * all accounts or none chosen, it takes every eligible contact and marks every account as
     * selected.
     */
    private void filterContacts() {
        AppDebugLog.println("In filterContacts : " + selectedAccounts.size() + " : " + isAllAccountSelected + " : " + curAccountStr);

        for (ContactAccount contactAccount : selectedAccounts) {
            AppDebugLog.println("selectedAccount In filterContacts : " + contactAccount.getId() + " : " + contactAccount.getAccountName());
        }

        // The filter string is rebuilt from scratch out of the accounts used below.
        curAccountStr = "";
        // The list is built anew and only then replaces the field, so a scan still running keeps
        // reading a list that no longer changes.
        ArrayList<Contact> filteredContacts = new ArrayList<Contact>();
        // An empty selection takes the else branch, so pressing OK with nothing ticked scans every
        // eligible contact and shows all accounts ticked the next time the dialog opens.
        if (selectedAccounts.size() > 0 && !isAllAccountSelected) {
            for (int i = 0; i < selectedAccounts.size(); i++) {
                ContactAccount contactAccount = selectedAccounts.get(i);
                for (int j = 0; j < allContacts.size(); j++) {
                    Contact contact = allContacts.get(j);
                    // Only merged contacts or contacts with an empty duplicate list are scanned;
                    // the all-accounts branch repeats the same test.
                    if (contact.isMerged() || contact.getDuplicateContacts().size() <= 0) {
                        if (contact.getContactAccounts().contains(contactAccount)) {
                            // A contact that belongs to two selected accounts is met once per
                            // account, so this check keeps it to one entry. The list follows the
                            // selection order first, then the order of allContacts.
                            if (!filteredContacts.contains(contact)) {
                                filteredContacts.add(contact);
                            }
                        }
                    }
                }

                // Ids are joined in selection order: selecting id 7 and then id 3 saves "7~3".
                if (curAccountStr.length() <= 0) {
                    curAccountStr = Integer.toString(contactAccount.getId());
                } else {
                    curAccountStr += ("~" + contactAccount.getId());
                }
            }
        } else {
            for (int j = 0; j < allContacts.size(); j++) {
                Contact contact = allContacts.get(j);
                if (contact.isMerged() || contact.getDuplicateContacts().size() <= 0) {
                    filteredContacts.add(contact);
                }
            }

            // Marks every account, row 0 included, as selected so the dialog reopens fully ticked;
            // the saved string then lists every account id in contactAccounts order.
            selectedAccounts.clear();
            selectedAccounts.addAll(contactAccounts);

            for (int i = 0; i < contactAccounts.size(); i++) {
                ContactAccount contactAccount = contactAccounts.get(i);
                if (contactAccounts.indexOf(contactAccount) == 0) {
                    curAccountStr = Integer.toString(contactAccount.getId());
                } else {
                    curAccountStr += ("~" + contactAccount.getId());
                }
            }
        }

        this.filteredContacts = filteredContacts;

        // Saving here lets the next setCurAccountStrAtStartUp restore this selection, unless
        // ApplicationData asks for a reload first.
        appData.setManageScreenAccountFilter(curAccountStr);
        AppDebugLog.println("filteredContacts In filterContacts : " + curAccountStr + " : " + appData.getManageScreenAccountFilter() + " : " + filteredContacts.size());

        // Counts are recomputed on every filter change, including a repeat of the same selection.
        getAllDuplicateContats();
    }

    /**
     * A new task object is needed each time because an AsyncTask can be executed only once.
     */
    private void getAllDuplicateContats() {
        GetDuplicateContactsTask getDuplicateContactsTask = new GetDuplicateContactsTask();
        // Scans share the maps, tmpList and the counts, so they run one after another on the
        // serial executor: a scan started while another runs waits for it to finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getDuplicateContactsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            getDuplicateContactsTask.execute();
        }
    }

    /**
     * Runs every scan off the main thread. The result for each row is stored at that row's index
     * in countList, which onPostExecute copies into duplicateContactsCountList for the list to
     * show, and totalDuplicates is their sum.
     */
    private class GetDuplicateContactsTask extends AsyncTask<Integer, Void, Integer> {
        /**
         * Sum of all row counts; onPostExecute uses it to choose between the backup prompt and the
         * merged-contacts prompt.
         */
        private int totalDuplicates = 0;
        /**
         * Filled in row order on the worker thread and handed to the UI only in onPostExecute, so
         * the adapter reads a complete list.
         */
        private ArrayList<Integer> countList = new ArrayList<Integer>();

        @Override
        protected Integer doInBackground(Integer... params) {
            // Loaded from the application context when the field is null, because this runs off
            // the main thread and needs no attached fragment for it.
            if (manageOptions == null) {
                manageOptions = NorroZo.getAppContext().getResources()
                        .getStringArray(R.array.manage_options);
            }

            if (manageOptions != null) {
                for (int i = 0; i < manageOptions.length; i++) {
                    // Row 0 is a section header with nothing to count, and adding 0 keeps
                    // countList indices equal to row positions.
                    if (i == 0) {
                        countList.add(0);
                        continue;
                    }

                    // Rows without a scan, beyond 5 and including the headers at 6 and 10, get 0
                    // from manageContactsCount. Each real scan replaces the progress dialog's
                    // message with its own.
                    int findDuplicateRes = manageContactsCount(i);
                    totalDuplicates += findDuplicateRes;
                    countList.add(findDuplicateRes);
                }
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer param) {
            // Runs on the main thread once every scan is done. The fragment-level list is cleared
            // and refilled rather than replaced, then the progress dialog is closed and the list
            // is redrawn.
            duplicateContactsCountList.clear();
            duplicateContactsCountList.addAll(countList);
            cancelProgressDialog();
            setList();

            AppDebugLog.println("totalDuplicates in onPostExecute of GetDuplicateContactsTask : " + totalDuplicates + " : " + appData.isShouldBackUpMsgShow());
            //If No Duplicates Found Then Show Msg For Merged Popup Before Backup Popup
            if (totalDuplicates > 0 && appData.isShouldBackUpMsgShow()) {
                // The backup prompt comes first when any duplicate group was found and
                // ApplicationData still wants it shown. Either answer turns the flag off, so the
                // prompt appears until the user answers it once.
                appData.showConfirmationAlert(mainActivity,
                        getString(R.string.alert_title_msg),
                        getString(R.string.alert_body_backup_your_contacts),
                        getString(R.string.btn_backup),
                        getString(R.string.btn_no_thanks),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                appData.setShouldBackUpMsgShow(false);
                                goToExport();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                appData.setShouldBackUpMsgShow(false);
                            }
                        });
            } else {
                // Reached when no duplicates were found or the backup prompt is already off. The
                // merged-contacts prompt then needs both its flag and at least 5 merged contacts:
                // 5 qualify, 4 do not.
                int mergedContactsCount = appData.getMergedContacts().size();
                AppDebugLog.println("mergedContactsCount in onPostExecute of GetDuplicateContactsTask : " + mergedContactsCount + " : " + appData.isShouldSaveMergedContactsMsgShow());

                if (appData.isShouldSaveMergedContactsMsgShow() && mergedContactsCount >= 5) {
                    appData.showConfirmationAlert(mainActivity,
                            getString(R.string.alert_title_msg),
                            getString(R.string.alert_body_save_merged_contacts_first),
                            getString(R.string.button_ok),
                            getString(R.string.cancelButton),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    appData.setShouldSaveMergedContactsMsgShow(false);

                                    // If the merged-contacts fragment already exists, it is told
                                    // that it was opened from this screen before the tab switches.
                                    if (mainActivity.getMergedContactsFragment() != null) {
                                        mainActivity.getMergedContactsFragment().setFromManageScreen(true);
                                    }
                                    mainActivity.changeTab(AppConstant.TAB_MERGED_CONTACTS);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    appData.setShouldSaveMergedContactsMsgShow(false);
                                }
                            });
                }
            }
        }
    }

    /**
     * Maps a row index to its scan: 1 for full-record duplicates, 2 for phones, 3 for emails, 4
     * for names, and 5 for numbers repeated inside one contact. Any other index returns 0 without
     * scanning, and optionSelected uses the same numbering to pick a map.
     */
    private int manageContactsCount(int position) {
        int contactsCount = 0;

        switch (position) {
            case 1:
                contactsCount = getDuplicateContacts();
                break;
            case 2:
                contactsCount = getDuplicatePhones();
                break;
            case 3:
                contactsCount = getDuplicateEmails();
                break;
            case 4:
                contactsCount = getSimilarNames();
                break;
            case 5:
                contactsCount = getInsideDuplicatePhones();
                break;
        }

        return contactsCount;
    }

    /**
     * Case-insensitive equality in which null never matches, not even another null: compare("Ann",
     * "ANN") is true and compare(null, null) is false. A contact missing any of the compared text
     * fields therefore never pairs in getDuplicateContacts.
     */
    public boolean compare(String str1, String str2) {
        return (str1 != null && str2 != null) ? str1.equalsIgnoreCase(str2) : false;
    }

    /**
     * Counts sets of contacts whose records match. Name, nickname, organization and title must be
     * equal ignoring case, the group counts must match, and each group must equal the one at the
     * same position by compareGroup. Every pair of filtered contacts is compared, so the work
     * grows with the square of the list size, and the result is the number of distinct keys
     * created.
     */
    private int getDuplicateContacts() {
        showProgressDialog(getString(R.string.msg_finding_duplicate_contacts));

        String keyPart = "All Fields Match.";
        int duplicateContactsCount = 0;
        // tmpList and the map are shared with the other scans, so both are reset before use.
        tmpList.clear();
        duplicateContactsHashMap.clear();

        ArrayList<Contact> duplicateContacts;
        int size = filteredContacts.size();
        for (Contact contact : filteredContacts) {
            // indexOf is a linear search, so computing this progress index adds another pass over
            // the list for each contact.
            int i = filteredContacts.indexOf(contact) + 1;
            updateProgressDialog(size, i);

            if (tmpList.contains(contact)) {
                continue;
            }

            for (Contact contact2 : filteredContacts) {
                // Reference inequality stops a contact from pairing with itself while still
                // letting two distinct but identical records pair.
                if (contact != contact2 && compare(contact.getName(), contact2.getName())
                        && compare(contact.getNickName(), contact2.getNickName())
                        && compare(contact.getOrganization(), contact2.getOrganization())
                        && compare(contact.getTitle(), contact2.getTitle())) {
                    ArrayList<Group> contactGroupList = contact.getGroupList();
                    ArrayList<Group> contact2GroupList = contact2.getGroupList();

                    // Groups are matched by position, so two contacts holding the same groups in a
                    // different order do not count as duplicates.
                    if (contactGroupList.size() == contact2GroupList.size()) {//If Groups count is same
                        boolean isAllGroupFieldMatch = true;

                        for (int g = 0; g < contactGroupList.size(); g++) {
                            if (!compareGroup(contactGroupList.get(g), contact2GroupList.get(g))) {
                                isAllGroupFieldMatch = false;
                                break;
                            }
                        }

                        if (isAllGroupFieldMatch) {
                            // Key example: a contact named "Ann" with 3 groups, the first of its
                            // set at position 4 of the list, gives "All Fields Match.Ann3.4". Every
                            // later member of a set first meets that contact in the list, so they
                            // all land on this key, and another set with the same name and group
                            // count gets its own.
                            Contact first = filteredContacts.indexOf(contact) < filteredContacts.indexOf(contact2) ? contact : contact2;
                            String key = keyPart + first.getName() + contactGroupList.size() + "." + filteredContacts.indexOf(first);

                            // A new key opens a new set and adds one to the count; an existing key
                            // means this pair extends a set already found.
                            if (duplicateContactsHashMap.containsKey(key)) {
                                duplicateContacts = duplicateContactsHashMap.get(key);
                            } else {
                                duplicateContacts = new ArrayList<Contact>();
                                duplicateContactsHashMap.put(key, duplicateContacts);
                                duplicateContactsCount++;
                            }

                            // The contains checks keep each contact once per set, even when it is
                            // reached both as contact and as contact2.
                            if (!duplicateContacts.contains(contact)) {
                                duplicateContacts.add(contact);
                            }

                            if (!duplicateContacts.contains(contact2)) {
                                duplicateContacts.add(contact2);
                            }
                            // Marking contact2 ends this contact's inner loop, and contact2 is
                            // later skipped as an outer contact. Take three identical records A, B
                            // and C: A pairs with B, creating [A, B] and marking B; B is skipped;
                            // C meets A first, lands on A's key and extends the set to [A, B, C],
                            // marking A. The count stays 1. If contact2 is already marked, the
                            // inner loop keeps looking for another partner.
                            if (!tmpList.contains(contact2)) {
                                tmpList.add(contact2);
                                break;
                            }
                        }
                    }
                }
            }
        }

        AppDebugLog.println("Total Duplicate Contacts : " + duplicateContactsCount + " : " + duplicateContactsHashMap.size());

        return duplicateContactsCount;
    }

    /**
     * Two groups match when their type and name are equal ignoring case, they hold the same number
     * of fields, and every field matches the one at the same index; the first field that differs
     * ends the check.
     */
    private boolean compareGroup(Group group1, Group group2) {
        if (compare(group1.getGroupType(), group2.getGroupType())
                && compare(group1.getGroupName(), group2.getGroupName())
                && group1.getFields().size() == group2.getFields().size()) {
            for (int f = 0; f < group1.getFields().size(); f++) {
                if (!compareField(group1.getFields().get(f), group2.getFields().get(f))) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Field types are compared with ==, and labels and values with compare, so a null label or
     * value on either side makes the fields differ.
     */
    private boolean compareField(Field field, Field field2) {
        return field.getFieldType() == field2.getFieldType() && compare(field.getFieldLabel(), field2.getFieldLabel())
                && compare(field.getFieldValue(), field2.getFieldValue());
    }

    private int getDuplicateContacts1() {
        showProgressDialog(getString(R.string.msg_finding_duplicate_contacts));

        String key = "All Fields Match.";
        String name1, name2, fieldInfo1, fieldInfo2;
        int duplicateContactsCount = 0;
        duplicateContactsHashMap.clear();
        ArrayList<Integer> tmpArrayList = new ArrayList<Integer>();
        int fieldMatch, flag, existingFieldMatch;

        int size = filteredContacts.size();
        for (int i = 0; i < size; i++) {
            updateProgressDialog(size, (i + 1));

            Contact contact1 = filteredContacts.get(i);
            name1 = contact1.getName();

            if (tmpArrayList.contains(i)) {
                continue;
            }

            for (int j = i + 1; j < size; j++) {
                fieldMatch = 0;
                existingFieldMatch = 0;
                flag = 0;
                Contact contact2 = filteredContacts.get(j);
                name2 = contact2.getName();

                if (compare(name1, name2)) {
                    fieldInfo1 = contact1.getNickName();
                    fieldInfo2 = contact2.getNickName();

                    if (compare(fieldInfo1, fieldInfo2)) {
                        fieldInfo1 = contact1.getOrganization();
                        fieldInfo2 = contact2.getOrganization();

                        if (compare(fieldInfo1, fieldInfo2)) {
                            fieldInfo1 = contact1.getTitle();
                            fieldInfo2 = contact2.getTitle();

                            if (compare(fieldInfo1, fieldInfo2)) {
                                groupList1 = contact1.getGroupList();
                                groupList2 = contact2.getGroupList();

                                if (groupList1.size() == groupList2.size()) {
                                    if (duplicateContactsHashMap.containsKey(key + name2 + contact2.getGroupList().size())
                                            && groupList2.size() == duplicateContactsHashMap.get(key + name2 + contact2.getGroupList().size())
                                            .get(0).getGroupList().size()) {
                                        Contact tmpContact = null;
                                        if (duplicateContactsHashMap.containsKey(key + name2 + contact2.getGroupList().size())) {
                                            ArrayList<Contact> contacts = duplicateContactsHashMap.get(key + name2 + contact2.getGroupList().size());
                                            if (contacts != null) {
                                                tmpContact = contacts.get(0);
                                            }
                                        }

                                        ArrayList<Group> tmpGroupList = tmpContact.getGroupList();
                                        if (tmpGroupList.size() == groupList2.size()) {
                                            for (int p = 0; p < tmpGroupList.size(); p++) {
                                                Group tmpGroup1 = tmpGroupList.get(p);
                                                for (int s = 0; s < groupList2.size(); s++) {
                                                    Group tmpGroup2 = groupList2.get(s);
                                                    if (tmpGroup1.getGroupName().equalsIgnoreCase(tmpGroup2.getGroupName())
                                                            && tmpGroup1.getGroupType().equalsIgnoreCase(tmpGroup2.getGroupType())) {

                                                        ArrayList<Field> tmpfieldList1 = tmpGroup1.getFields();
                                                        fieldList2 = tmpGroup2.getFields();

                                                        if (tmpfieldList1.size() == fieldList2.size()) {
                                                            for (int r = 0; r < tmpfieldList1.size(); r++) {
                                                                Field tmField1 = tmpfieldList1.get(r);
                                                                for (int q = 0; q < fieldList2.size(); q++) {
                                                                    Field tmField2 = fieldList2.get(q);
                                                                    if (tmField1.getFieldType() == tmField2.getFieldType()
                                                                            && tmField1.getFieldLabel().equalsIgnoreCase(tmField2.getFieldLabel())
                                                                            && tmField1.getFieldValue().equalsIgnoreCase(tmField2.getFieldValue())) {
                                                                        existingFieldMatch = 1;
                                                                    }

                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            if (existingFieldMatch == 1) {
                                                flag = 1;
                                                tmpArrayList.add(j);
                                                ArrayList<Contact> contacts = null;
                                                String hashKey = key + name1 + contact1.getGroupList().size();
                                                if (duplicateContactsHashMap.containsKey(hashKey)) {
                                                    contacts = duplicateContactsHashMap.get(hashKey);
                                                }
                                                if (contacts != null) {
                                                    contacts.add(contact2);
                                                }
                                            }
                                        }
                                    }

                                    if (flag != 1) {
                                        for (int p = 0; p < groupList1.size(); p++) {
                                            Group tmpGroup1 = groupList1.get(p);
                                            for (int q = 0; q < groupList2.size(); q++) {
                                                Group tmpGroup2 = groupList2.get(q);
                                                if (tmpGroup1.getGroupName().equalsIgnoreCase(tmpGroup2.getGroupName())
                                                        && tmpGroup1.getGroupType().equalsIgnoreCase(tmpGroup2.getGroupType())) {

                                                    fieldList1 = tmpGroup1.getFields();
                                                    fieldList2 = tmpGroup2.getFields();

                                                    if (fieldList1.size() == fieldList2.size()) {
                                                        for (int r = 0; r < fieldList1.size(); r++) {
                                                            Field tmField1 = fieldList1.get(r);
                                                            for (int s = 0; s < fieldList2.size(); s++) {
                                                                Field tmField2 = fieldList2.get(s);
                                                                if (tmField1.getFieldType() == tmField2.getFieldType()
                                                                        && tmField1.getFieldLabel().equalsIgnoreCase(tmField2.getFieldLabel())
                                                                        && tmField1.getFieldValue().equalsIgnoreCase(tmField2.getFieldValue())) {
                                                                    fieldMatch = 1;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        if (fieldMatch == 1) {
                                            duplicateContactsCount++;
                                            ArrayList<Contact> similarContacts = new ArrayList<Contact>();
                                            similarContacts.add(contact1);
                                            similarContacts.add(contact2);
                                            tmpArrayList.add(j);
                                            duplicateContactsHashMap.put(key + name1 + contact1.getGroupList().size(), similarContacts);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return duplicateContactsCount;
    }

    /**
     * Groups contacts that share an email value. Each contact's "Email" group comes from
     * ApplicationData.getGroupByName, and values are compared ignoring case but keyed by the outer
     * contact's spelling. A contact without that group is never an outer contact or a partner.
     */
    private int getDuplicateEmails() {
        showProgressDialog(getString(R.string.msg_finding_duplicate_emails));

        int duplicateEmailsCount = 0;
        tmpList.clear();
        duplicateEmailsHashMap.clear();

        ArrayList<Contact> duplicateEmailContacts;
        Group contact1Group, contact2Group;
        ArrayList<Field> field1List, field2List;
        int size = filteredContacts.size();
        for (Contact contact : filteredContacts) {
            int i = filteredContacts.indexOf(contact) + 1;
            updateProgressDialog(size, i);

            if (tmpList.contains(contact)) {
                continue;
            }

            contact1Group = appData.getGroupByName(contact, "Email");
            if (contact1Group != null) {
                for (Contact contact2 : filteredContacts) {
                    if (contact != contact2) {
                        contact2Group = appData.getGroupByName(contact2, "Email");
                        if (contact2Group != null) {
                            field1List = contact1Group.getFields();
                            field2List = contact2Group.getFields();

                            for (Field field1 : field1List) {
                                String email1 = field1.getFieldValue();

                                for (Field field2 : field2List) {
                                    String email2 = field2.getFieldValue();

                                    // Values are compared as written apart from case; unlike the
                                    // inside-duplicates scan, no punctuation is stripped.
                                    if (!email1.equalsIgnoreCase(email2)) {
                                        continue;
                                    }

                                    duplicateEmailContacts = duplicateEmailsHashMap.get(email1);

                                    if (duplicateEmailContacts == null) {
                                        duplicateEmailContacts = new ArrayList<Contact>();
                                        duplicateEmailsHashMap.put(email1, duplicateEmailContacts);
                                        duplicateEmailsCount++;
                                    }

                                    // The outer contact is inserted at the front with add(0, ...),
                                    // so it heads the list even when another pairing created the
                                    // key earlier.
                                    if (!duplicateEmailContacts.contains(contact)) {
                                        duplicateEmailContacts.add(0, contact);
                                    }
                                    if (!duplicateEmailContacts.contains(contact2)) {
                                        duplicateEmailContacts.add(contact2);
                                    }
                                    // A newly marked partner ends both value loops for this pair,
                                    // and the scan moves on to the next contact2. When the partner
                                    // was already marked, only the outer contact's current value
                                    // is compared before moving on.
                                    if (!tmpList.contains(contact2)) {
                                        tmpList.add(contact2);
                                        break;
                                    }
                                }

                                if (tmpList.contains(contact2)) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        AppDebugLog.println("Total Duplicate Email Contacts : " + duplicateEmailsCount + " : " + duplicateEmailsHashMap.size());

        return duplicateEmailsCount;
    }

    private int getDuplicateEmails1() {
        showProgressDialog(getString(R.string.msg_finding_duplicate_emails));

        String email1, email2;
        int duplicateEmailsCount = 0;
        duplicateEmailsHashMap.clear();

        ArrayList<Contact> duplicateEmailContacts;

        int size = filteredContacts.size();
        for (int i = 0; i < size; i++) {
            updateProgressDialog(size, (i + 1));

            Contact contact1 = filteredContacts.get(i);
            groupList1 = contact1.getGroupList();
            for (int r = 0; r < groupList1.size(); r++) {
                Group tmpGroup1 = groupList1.get(r);
                fieldList1 = tmpGroup1.getFields();
                for (int s = 0; s < fieldList1.size(); s++) {
                    Field tmpField1 = fieldList1.get(s);
                    email1 = tmpField1.getFieldValue();

                    if (tmpGroup1.getGroupName().equalsIgnoreCase("Email") && !duplicateEmailsHashMap.containsKey(email1)) {
                        for (int j = i + 1; j < size; j++) {
                            Contact contact2 = filteredContacts.get(j);
                            groupList2 = contact2.getGroupList();
                            for (int k = 0; k < groupList2.size(); k++) {
                                Group tmpGroup2 = groupList2.get(k);
                                if (tmpGroup2.getGroupName().equalsIgnoreCase("Email")) {
                                    fieldList2 = tmpGroup2.getFields();
                                    for (int t = 0; t < fieldList2.size(); t++) {
                                        Field tmpField2 = fieldList2.get(t);
                                        email2 = tmpField2.getFieldValue();

                                        int flag = 0;

                                        if (duplicateEmailsHashMap.containsKey(email1) && email2.equals(email1)) {
                                            flag = 1;
                                            duplicateEmailsHashMap.get(email1).add(contact2);
                                        }

                                        if (flag != 1 && email1.length() > 0
                                                && email1.equalsIgnoreCase(email2)) {
                                            duplicateEmailsCount++;
                                            duplicateEmailContacts = new ArrayList<Contact>();
                                            duplicateEmailContacts.add(0, contact1);
                                            duplicateEmailContacts.add(contact2);
                                            duplicateEmailsHashMap.put(email1, duplicateEmailContacts);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return duplicateEmailsCount;
    }

    /**
     * Follows the same structure and rules as getDuplicateEmails, applied to each contact's
     * "Phone" group and keyed by the number as written.
     */
    private int getDuplicatePhones() {
        showProgressDialog(getString(R.string.msg_finding_duplicate_phones));

        int duplicatePhonesCount = 0;
        tmpList.clear();
        duplicatePhonesHashMap.clear();

        ArrayList<Contact> duplicatePhoneContacts;
        Group contact1Group, contact2Group;
        ArrayList<Field> field1List, field2List;
        int size = filteredContacts.size();
        for (Contact contact : filteredContacts) {
            int i = filteredContacts.indexOf(contact) + 1;
            updateProgressDialog(size, i);

            if (tmpList.contains(contact)) {
                continue;
            }

            contact1Group = appData.getGroupByName(contact, "Phone");
            if (contact1Group != null) {
                for (Contact contact2 : filteredContacts) {
                    if (contact != contact2) {
                        contact2Group = appData.getGroupByName(contact2, "Phone");
                        if (contact2Group != null) {
                            field1List = contact1Group.getFields();
                            field2List = contact2Group.getFields();

                            for (Field field1 : field1List) {
                                String phone1 = field1.getFieldValue();

                                for (Field field2 : field2List) {
                                    String phone2 = field2.getFieldValue();

                                    // Numbers must match character for character apart from case,
                                    // so "555-1234" and "5551234" are not paired here; that looser
                                    // match is used only by getInsideDuplicatePhones.
                                    if (!phone1.equalsIgnoreCase(phone2)) {
                                        continue;
                                    }

                                    duplicatePhoneContacts = duplicatePhonesHashMap.get(phone1);

                                    if (duplicatePhoneContacts == null) {
                                        duplicatePhoneContacts = new ArrayList<Contact>();
                                        duplicatePhonesHashMap.put(phone1, duplicatePhoneContacts);
                                        duplicatePhonesCount++;
                                    }

                                    // As with emails, the outer contact is kept at the front of
                                    // its list, and each new key counts one group.
                                    if (!duplicatePhoneContacts.contains(contact)) {
                                        duplicatePhoneContacts.add(0, contact);
                                    }
                                    if (!duplicatePhoneContacts.contains(contact2)) {
                                        duplicatePhoneContacts.add(contact2);
                                    }

                                    if (!tmpList.contains(contact2)) {
                                        tmpList.add(contact2);
                                        break;
                                    }
                                }

                                if (tmpList.contains(contact2)) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        AppDebugLog.println("Total Duplicate Phone Contacts : " + duplicatePhonesCount + " : " + duplicatePhonesHashMap.size());

        return duplicatePhonesCount;
    }

    private int getDuplicatePhones1() {
        showProgressDialog(getString(R.string.msg_finding_duplicate_phones));

        String phone1, phone2;

        int duplicatePhonesCount = 0;
        duplicatePhonesHashMap.clear();

        ArrayList<Contact> duplicatePhoneContacts;

        int size = filteredContacts.size();
        for (int i = 0; i < size; i++) {
            updateProgressDialog(size, (i + 1));

            Contact contact1 = filteredContacts.get(i);
            groupList1 = contact1.getGroupList();
            for (int r = 0; r < groupList1.size(); r++) {
                Group tmpGroup1 = groupList1.get(r);
                if (tmpGroup1.getGroupName().equalsIgnoreCase("Phone")) {
                    fieldList1 = tmpGroup1.getFields();
                    for (int s = 0; s < fieldList1.size(); s++) {
                        Field tmpField1 = fieldList1.get(s);
                        phone1 = tmpField1.getFieldValue();

                        if (!duplicatePhonesHashMap.containsKey(phone1)) {
                            for (int j = i + 1; j < size; j++) {
                                Contact contact2 = filteredContacts.get(j);
                                groupList2 = contact2.getGroupList();
                                for (int k = 0; k < groupList2.size(); k++) {
                                    Group tmpGroup2 = groupList2.get(k);
                                    if (tmpGroup2.getGroupName().equalsIgnoreCase("Phone")) {
                                        fieldList2 = tmpGroup2.getFields();
                                        for (int t = 0; t < fieldList2.size(); t++) {
                                            Field tmpField2 = fieldList2.get(t);
                                            phone2 = tmpField2.getFieldValue();

                                            int flag = 0;

                                            if (duplicatePhonesHashMap.containsKey(phone1) && phone2.equals(phone1)) {
                                                flag = 1;
                                                duplicatePhonesHashMap.get(phone1).add(contact2);
                                            }

                                            if (flag != 1 && phone1.length() > 0
                                                    && phone1.equals(phone2)) {
                                                duplicatePhonesCount++;
                                                duplicatePhoneContacts = new ArrayList<Contact>();
                                                duplicatePhoneContacts.add(0, contact1);
                                                duplicatePhoneContacts.add(contact2);
                                                duplicatePhonesHashMap.put(phone1, duplicatePhoneContacts);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return duplicatePhonesCount;
    }

    /**
     * Groups contacts whose names are equal ignoring case, keyed by the outer contact's name as
     * written. A contact with a null or empty name is skipped both as an outer contact and as a
     * partner.
     */
    private int getSimilarNames() {
        showProgressDialog(getString(R.string.msg_finding_similar_names));

        int similarNamesCount = 0;
        tmpList.clear();
        similarNamesHashMap.clear();

        ArrayList<Contact> similarNamesContacts;
        int size = filteredContacts.size();
        for (Contact contact : filteredContacts) {
            int i = filteredContacts.indexOf(contact) + 1;
            updateProgressDialog(size, i);

            if (tmpList.contains(contact)) {
                continue;
            }

            String name1 = contact.getName();
            if (name1 != null && name1.length() > 0) {
                for (Contact contact2 : filteredContacts) {
                    if (contact != contact2) {
                        String name2 = contact2.getName();
                        if (name2 != null && name2.length() > 0 && name1.equalsIgnoreCase(name2)) {
                            // Take three contacts all named "Ann". The first pairs with the
                            // second, creating a two-contact list under "Ann" and marking the
                            // second. The third meets the first, joins the same key and marks the
                            // first, so the count is 1.
                            similarNamesContacts = similarNamesHashMap.get(name1);

                            if (similarNamesContacts == null) {
                                similarNamesContacts = new ArrayList<Contact>();
                                similarNamesHashMap.put(name1, similarNamesContacts);
                                similarNamesCount++;
                            }

                            if (!similarNamesContacts.contains(contact)) {
                                similarNamesContacts.add(contact);
                            }
                            if (!similarNamesContacts.contains(contact2)) {
                                similarNamesContacts.add(contact2);
                            }

                            // Marking a new partner stops this contact's search at once; an
                            // already marked partner lets the search go on.
                            if (!tmpList.contains(contact2)) {
                                tmpList.add(contact2);
                                break;
                            }
                        }
                    }
                }
            }
        }

        AppDebugLog.println("Total Similar Name Contacts : " + similarNamesCount + " : " + similarNamesHashMap.size());

        return similarNamesCount;
    }

    private int getSimilarNames1() {
        showProgressDialog(getString(R.string.msg_finding_similar_names));

        String name1, name2;
        int similarNamesCount = 0;
        similarNamesHashMap.clear();

        ArrayList<Contact> similarNamesContacts;

        int size = filteredContacts.size();
        ArrayList<Integer> temp = new ArrayList<Integer>();
        for (int i = 0; i < size; i++) {
            updateProgressDialog(size, (i + 1));

            if (temp.contains(i)) {
                continue;
            }

            Contact contact1 = filteredContacts.get(i);
            name1 = contact1.getName();

            for (int j = i + 1; j < size; j++) {
                Contact contact2 = filteredContacts.get(j);
                name2 = contact2.getName();

                boolean isAlreadyExist = false;

                if (similarNamesHashMap.containsKey(name1) && name2.equalsIgnoreCase(name1)) {
                    isAlreadyExist = true;
                    temp.add(j);
                    similarNamesHashMap.get(name1).add(contact2);
                }

                if (!isAlreadyExist && name1.length() > 0
                        && name1.equalsIgnoreCase(name2)) {
                    similarNamesCount++;
                    similarNamesContacts = new ArrayList<Contact>();
                    similarNamesContacts.add(contact1);
                    similarNamesContacts.add(contact2);
                    temp.add(j);
                    similarNamesHashMap.put(name1, similarNamesContacts);
                }
            }
        }

        return similarNamesCount;
    }

    /**
     * Finds contacts whose own "Phone" group holds the same number twice, either equal as written
     * or matching by checkForDuplicacyWithoutSpecialCharacters. A contact is filed at most once,
     * under the first number of its first matching pair. The count is the number of distinct keys,
     * so two contacts that repeat the same number share one key and count once.
     */
    private int getInsideDuplicatePhones() {
        showProgressDialog(getString(R.string.msg_finding_inside_duplicity));

        String phone, phone2;

        int insideDuplicacyCount = 0;
        tmpList.clear();
        insideDuplicacyHashMap.clear();

        ArrayList<Contact> duplicatePhoneContacts;

        int size = filteredContacts.size();
        for (Contact contact : filteredContacts) {
            int i = filteredContacts.indexOf(contact) + 1;
            updateProgressDialog(size, i);

            if (tmpList.contains(contact)) {
                continue;
            }

            Group group = appData.getGroupByName(contact, "Phone");
            if (group != null) {
                for (Field field : group.getFields()) {
                    boolean isDuplicationFound = false;

                    for (Field field2 : group.getFields()) {
                        // The identity check stops a field from being compared with itself, while
                        // a second Field object with the same value still matches.
                        if (field == field2) {
                            continue;
                        }
                        phone = field.getFieldValue();
                        phone2 = field2.getFieldValue();

                        // For example, a contact holding "555-0101" twice matches as written and
                        // is filed under "555-0101"; a second contact repeating "555-0101" joins
                        // that list without raising the count.
                        if (phone.equals(phone2) || checkForDuplicacyWithoutSpecialCharacters(phone, phone2)) {
                            isDuplicationFound = true;
                        } else {
                            continue;
                        }

                        // Keyed by the outer field's value as written, so the same number
                        // formatted differently in two contacts produces two keys.
                        duplicatePhoneContacts = insideDuplicacyHashMap.get(phone);
                        if (duplicatePhoneContacts == null) {
                            insideDuplicacyCount++;
                            duplicatePhoneContacts = new ArrayList<Contact>();
                            insideDuplicacyHashMap.put(phone, duplicatePhoneContacts);

                            AppDebugLog.println("New Inside Duplicity Contact : " + contact.getName() + " : " + phone + " : " + phone2);
                        }

                        if (!duplicatePhoneContacts.contains(contact)) {
                            duplicatePhoneContacts.add(contact);
                        }

                        if (!tmpList.contains(contact)) {
                            tmpList.add(contact);
                            break;
                        }
                    }

                    // Stops after the first matching pair, since the contact has already been
                    // filed.
                    if (isDuplicationFound) {
                        break;
                    }
                }
            }
        }

        AppDebugLog.println("Total Inside Duplicity Contacts : " + insideDuplicacyCount + " : " + insideDuplicacyHashMap.size());

        return insideDuplicacyCount;
    }

    private int getInsideDuplicatePhones1() {
        showProgressDialog(getString(R.string.msg_finding_inside_duplicity));

        String phone, phone2;

        int insideDuplicacyCount = 0;
        insideDuplicacyHashMap.clear();

        ArrayList<Contact> duplicatePhoneContacts;

        int size = filteredContacts.size();
        for (int i = 0; i < size; i++) {
            updateProgressDialog(size, (i + 1));

            Contact contact = filteredContacts.get(i);
            groupList1 = contact.getGroupList();
            for (int k = 0; k < groupList1.size(); k++) {
                Group tmpGroup1 = groupList1.get(k);
                if (tmpGroup1.getGroupName().equalsIgnoreCase("Phone")) {
                    fieldList1 = tmpGroup1.getFields();
                    for (int l = 0; l < fieldList1.size(); l++) {
                        Field tmpField1 = fieldList1.get(l);
                        phone = tmpField1.getFieldValue();

                        if (!insideDuplicacyHashMap.containsKey(phone)) {
                            for (int m = l + 1; m < fieldList1.size(); m++) {
                                Field tmpField2 = fieldList1.get(m);
                                phone2 = tmpField2.getFieldValue();

                                int flag = 0;

                                if (insideDuplicacyHashMap.containsKey(phone)) {
                                    duplicatePhoneContacts = insideDuplicacyHashMap.get(phone);
                                    if (phone2.equals(phone) || checkForDuplicacyWithoutSpecialCharacters(phone, phone2)) {
                                        flag = 1;

                                        if (!duplicatePhoneContacts.contains(contact)) {
                                            duplicatePhoneContacts.add(contact);
                                        }
                                    }
                                }

                                if (flag != 1 && (phone.equals(phone2) || checkForDuplicacyWithoutSpecialCharacters(phone, phone2))) {
                                    duplicatePhoneContacts = new ArrayList<Contact>();
                                    duplicatePhoneContacts.add(contact);

                                    if (!insideDuplicacyHashMap.containsValue(duplicatePhoneContacts)) {
                                        insideDuplicacyCount++;
                                        insideDuplicacyHashMap.put(phone, duplicatePhoneContacts);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return insideDuplicacyCount;
    }

    /**
     * Strips both numbers with ApplicationData.getPhoneWithoutSpecialChar, then checks whether the
     * longer result contains the shorter one. For example, "15551234567" and "5551234567" count as
     * duplicates. Results of equal length match only when they are identical, and a number with
     * no digits matches none.
     */
    private boolean checkForDuplicacyWithoutSpecialCharacters(String phone, String phone2) {
        String tmpPhone1, tmpPhone2;

        tmpPhone1 = ApplicationData.getPhoneWithoutSpecialChar(phone);
        tmpPhone2 = ApplicationData.getPhoneWithoutSpecialChar(phone2);

        if (tmpPhone1.length() == 0 || tmpPhone2.length() == 0) {
            return false;
        }

        if (tmpPhone1.length() > tmpPhone2.length()) {
            return tmpPhone1.contains(tmpPhone2);
        }

        return tmpPhone2.contains(tmpPhone1);
    }

    public AdView getmAdView() {
        return mAdView;
    }

    /**
     * This is the ActivityAdMobInterface callback, and setInitialUI passes this fragment to
     * CustomAdListener as that interface. GONE rather than INVISIBLE means a hidden banner takes
     * no layout space.
     */
    @Override
    public void displayAd(boolean showAd) {
        if (showAd) {
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Both lists share this listener: a tap whose parent is accountDialogListView goes to
     * filterOptionSelected, and any other tap goes to optionSelected.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == accountDialogListView) {
            filterOptionSelected(view, position);
        } else {
            optionSelected(position);
        }
    }

    /**
     * Opens the result screen for a row after first passing that row's map to
     * ApplicationData.setHashMap. Row 0 and any row outside 1 to 5 leave intent null and open
     * nothing.
     */
    private void optionSelected(int pos) {
        isFirstTime = false;
        Intent intent = null;
        switch (pos) {
            case 0:
                break;
            case 1:
                appData.setHashMap(duplicateContactsHashMap);
                intent = new Intent(mainActivity, DuplicateContactsActivity.class);
                break;
            case 2:
                appData.setHashMap(duplicatePhonesHashMap);
                intent = new Intent(mainActivity, DuplicatePhonesActivity.class);
                break;
            case 3:
                appData.setHashMap(duplicateEmailsHashMap);
                intent = new Intent(mainActivity, DuplicateEmailsActivity.class);
                break;
            case 4:
                appData.setHashMap(similarNamesHashMap);
                intent = new Intent(mainActivity, SimilarNamesActivity.class);
                break;
            case 5:
                appData.setHashMap(insideDuplicacyHashMap);
                intent = new Intent(mainActivity, InsideDuplicacy.class);
                break;
        }

        if (intent != null) {
            mainActivity.startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Opens the export screen with isExportContactsAllSelected set to true; it is reached when the
     * user accepts the backup prompt.
     */
    private void goToExport() {
        Intent intent = new Intent(mainActivity, ExportContactsActivity.class);
        intent.putExtra("isExportContactsAllSelected", true);

        mainActivity.startActivity(intent);
    }

    /**
     * Creates and attaches the adapter on first use; later calls only ask the list to redraw from
     * manageOptions and duplicateContactsCountList.
     */
    private void setList() {
        if (adapter == null) {
            adapter = new ManageContactAdapter();
            listView.setAdapter(adapter);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateList() {
    }

    /**
     * Has the same effect as updateProgressDialog: it sets the maximum and the position on the
     * shared dialog and does nothing while no dialog exists.
     */
    @Override
    public void setProgressBar(int maxCount, int progressCount) {
        if (mProgressDialog != null) {
            mProgressDialog.setMax(maxCount);
            mProgressDialog.setProgress(progressCount);
        }
    }

    /**
     * Called from the scans on the worker thread, so the dialog work is posted to the UI thread.
     * The single dialog is created once, horizontal and non-cancelable, and each scan only swaps
     * its message. show is skipped while the activity is finishing.
     */
    private void showProgressDialog(final String msg) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mainActivity);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setCancelable(false);
                }

                mProgressDialog.setMessage(msg);

                if (mainActivity != null && !mainActivity.isFinishing()) {
                    mProgressDialog.show();
                }
            }
        });
    }

    /**
     * Closes the shared dialog but keeps the object, so the next scan run reuses it.
     */
    private void cancelProgressDialog() {
        if (mainActivity != null) {
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
            }
        }
    }

    /**
     * Called on the worker thread for every contact, and the maximum is reset each time so the bar
     * fits the current list size. Until the posted showProgressDialog has created the dialog,
     * these calls do nothing.
     */
    private void updateProgressDialog(int maxcount, int count) {
        if (mProgressDialog != null) {
            mProgressDialog.setMax(maxcount);
            mProgressDialog.setProgress(count);
        }
    }

    /**
     * Draws the options list with two row types: section headers at positions 0, 6 and 10, which
     * cannot be tapped, and count rows at every other position.
     */
    private class ManageContactAdapter extends BaseAdapter {
        private final int SECTION = 0;
        private final int CELL = 1;

        public ManageContactAdapter() {
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let the ListView recycle header and count rows separately, so a
            // recycled view matches the layout of its row type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Header positions are fixed here, so reordering R.array.manage_options means changing
            // this check, manageContactsCount and optionSelected to match.
            if (position == 0 || position == 6 || position == 10) {
                return SECTION;
            }
            return CELL;
        }

        /**
         * The row count follows manageOptions, so the adapter cannot be drawn while that array is
         * null.
         */
        @Override
        public int getCount() {
            return manageOptions.length;
        }

        @Override
        public Object getItem(int position) {
            return manageOptions[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Headers report themselves disabled, so the ListView does not pass taps on them to
         * onItemClick.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != SECTION;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cellHolder holder;
            int rowType = getItemViewType(position);

            if (rowType == SECTION) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.section_manage_optionlist, parent, false);
                    holder = new cellHolder();
                    holder.option_name = convertView.findViewById(R.id.section_name);
                    convertView.setTag(holder);
                } else {
                    holder = (cellHolder) convertView.getTag();
                }

                holder.option_name.setText(manageOptions[position]);
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.cell_manage_optionlist, parent, false);
                    holder = new cellHolder();
                    holder.option_name = convertView.findViewById(R.id.manage_option_name);
                    holder.count = convertView.findViewById(R.id.manage_contact_count);
                    holder.optionImage = convertView.findViewById(R.id.manageOptionImage);
                    convertView.setTag(holder);
                } else {
                    holder = (cellHolder) convertView.getTag();
                }

                // Count rows are filled only once the counts cover this position. Before the first
                // scan task finishes the list is empty, and the cell keeps its inflated or
                // recycled content.
                if (position < duplicateContactsCountList.size()) {
                    holder.option_name.setText(manageOptions[position]);
                    String count = Integer.toString(duplicateContactsCountList.get(position));
                    holder.count.setText(count);
                    // The icon is looked up by name, for example "manage_option_3" for row 3; when
                    // getResId returns -1, the current image is left unchanged.
                    String imgName = "manage_option_" + position;
                    int imgId = appData.getResId(imgName, mainActivity, R.drawable.class);
                    if (imgId != -1) {
                        holder.optionImage.setImageResource(imgId);
                    }

                    // The tint is reset first so a recycled view does not carry over an earlier
                    // tint; rows 1 to 9 then get colorPrimaryDark.
                    holder.optionImage.setColorFilter(ContextCompat.getColor(mainActivity, R.color.transparent));
                    if (position > 0 && position < 10) {
                        holder.optionImage.setColorFilter(ContextCompat.getColor(mainActivity, R.color.colorPrimaryDark));
                    }
                }
            }

            return convertView;
        }

        private class cellHolder {
            TextView option_name, count;
            ImageView optionImage;
        }
    }

    /**
     * Draws one row per entry in contactAccounts. Row 0 hides the account-type line, and each row
     * is drawn ticked or unticked from selectedAccounts. The checkbox tag, 1 or 0, records that
     * state for filterOptionSelected.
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
                holder.checkbox = convertView.findViewById(android.support.design.R.id.checkbox);
                holder.accountIcon = convertView.findViewById(R.id.iconAccount);
                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }

            // Visibility is set back to VISIBLE for every row before row 0 hides it, because a
            // recycled view may come from row 0.
            holder.accountTypeTxt.setVisibility(View.VISIBLE);
            if (position == 0) {
                holder.accountTypeTxt.setVisibility(View.GONE);
            }

            ContactAccount contactAccount = contactAccounts.get(position);
            String accountName = contactAccount.getAccountDisplayName();
            holder.accountNameTxt.setText(accountName);
            holder.accountTypeTxt.setText(contactAccount.getAccountName());

            if (contactAccount != null) {
                holder.accountIcon.setImageDrawable(contactAccount.getAccountIcon());
            } else {
                holder.accountIcon.setImageResource(R.drawable.group_icon);
                holder.accountIcon.setColorFilter(ContextCompat.getColor(mainActivity, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            }

            holder.checkbox.setColorFilter(ContextCompat.getColor(mainActivity, R.color.colorPrimaryDark));

            // contains uses ContactAccount.equals, and the tick state is redrawn from this list
            // each time notifyDataSetChanged runs.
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
            TextView accountNameTxt, accountTypeTxt;
            ImageView checkbox, accountIcon;
        }
    }

}
