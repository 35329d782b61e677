/*
 * Presents a list of cleanup categories (contacts not used for three, six or twelve months, never
 * used, or missing a name, phone or email) with a count for each, computed over the contacts of
 * the accounts the user picks. When the tab is shown, setCurAccountStrAtStartUp restores the saved
 * "~"-joined account id filter from ApplicationData or opens the account dialog, and
 * filterContacts then builds filteredContacts, saves the filter and starts background work.
 * FindContactsUsageTask first reads usage data when ApplicationData asks for it, then
 * GetMissingContactsTask fills one count per row plus the per-category lists, and
 * ManageContactAdapter shows them. Tapping a row stores that category's list in ApplicationData
 * before the detail activity starts.
 */
package com.norrozo.ui.delete;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meex.duplicatecontacts.deletemultiplecontacts.NorroZo;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Both the category list and the account dialog list report clicks to this one onItemClick, which
 * tells them apart by the parent view; progress updates during usage reading arrive through the
 * ActivityInterface methods.
 */
public class DeleteContactsFragment extends Fragment implements
        View.OnClickListener, ActivityAdMobInterface,
        AdapterView.OnItemClickListener, ActivityInterface {
    /**
     * Kept across onCreateView calls so the layout is inflated and initialize runs once per
     * fragment instance; tabChanged does nothing while this is still null.
     */
    private View view = null;
    private ApplicationData appData;
    private MainActivity mainActivity;
    private ManageContactAdapter adapter;
    /**
     * Holds the list returned by appData.getContacts(); filtering reads from it and never changes
     * it here.
     */
    private ArrayList<Contact> allContacts;
    /**
     * Contacts that belong to at least one selected account, each at most once; every category
     * count is computed over this list, so it must be rebuilt by filterContacts before the counts
     * run.
     */
    private ArrayList<Contact> filteredContacts;
    /**
     * Accounts ticked in the dialog; when "all" is chosen it holds every entry of contactAccounts,
     * including the entry at index 0.
     */
    private ArrayList<ContactAccount> selectedAccounts;
    /**
     * Index 0 of this list is treated as the "all accounts" row by filterOptionSelected and by
     * AccountListAdapter, so its order matters.
     */
    private ArrayList<ContactAccount> contactAccounts;
    private ProgressDialog mProgressDialog;
    /**
     * These three lists are filled by the missing-field count methods and handed to
     * MissingFieldActivity through appData when their row is tapped.
     */
    private ArrayList<Contact> missingNameContacts;
    private ArrayList<Contact> missingEmailContacts;
    private ArrayList<Contact> missingPhoneContacts;

    private LayoutInflater inflater;
    /**
     * True when the "all accounts" row is ticked; filterContacts then ignores the individual
     * selection and takes every contact.
     */
    private boolean isAllAccountSelected;
    /**
     * Selected account ids joined by "~", for example "4~9"; an empty string means no saved
     * filter, which makes the account dialog open.
     */
    private String curAccountStr;

    private AccountListAdapter accountListAdapter;
    private AlertDialog.Builder accountSelectionDialog;
    private ListView accountDialogListView;
    /**
     * Forces the first tab visit to filter even though neither modification flag in appData is
     * raised yet.
     */
    private boolean isFirstTime;
    /**
     * Keyed by the four constants below (0 to 3); list rows 1 to 4 map to keys 0 to 3, and each
     * list is created on demand by manageContactsCount.
     */
    private HashMap<Integer, ArrayList<Contact>> unUsedContactsMap;
    /**
     * One entry per row of unUsedOptions at the same index; section rows 0 and 5 hold 0, and rows
     * beyond its size show no count yet.
     */
    private ArrayList<Integer> unUsedContactsCountList;
    /**
     * Labels for the category list rows; rows 0 and 5 act as disabled section headers in
     * ManageContactAdapter.
     */
    private String[] unUsedOptions;
    /**
     * These values serve both as keys in unUsedContactsMap and as the "position" extra passed to
     * UnUsedContactsActivity.
     */
    private final int NOT_USED_LAST_3_MONTHS = 0;
    private final int NOT_USED_LAST_6_MONTHS = 1;
    private final int NOT_USED_LAST_12_MONTHS = 2;
    private final int USED_NEVER = 3;

    private ListView listView;
    private MenuItem btnFilter;
    private AdView mAdView;

    public DeleteContactsFragment() {
    }

    /**
     * Called from outside when this tab becomes visible; before onCreateView has run, view is null
     * and nothing happens, so the first filter waits for a later call.
     */
    public void tabChanged() {
        AppDebugLog.println("view in tabChanged of DeleteContactsFragment : "
                + view);
        if (view != null) {
            checkForNull();
            setCurAccountStrAtStartUp();
        }
    }

    public void tabUnSelected() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflation and initialize run only on the first call; later calls return the cached view,
        // so its state survives the fragment's view being rebuilt.
        if (view == null) {
            AppDebugLog.println("In onCreateView of DeleteContactsFragment : ");

            view = inflater.inflate(R.layout.fragment_delete_contacts,
                    container, false);

            // Needed for onCreateOptionsMenu to be called, which adds the filter button that opens
            // the account dialog.
            setHasOptionsMenu(true);

            listView = view.findViewById(R.id.listView);
            mAdView = view.findViewById(R.id.adView);
            initialize();
        }

        return view;
    }

    private void initialize() {
        // The order matters: appData and mainActivity must be set before inflater, and the lists
        // and unUsedOptions must exist before setInitialUI builds the account dialog list.
        isFirstTime = true;
        appData = ApplicationData.getSharedInstance();
        mainActivity = (MainActivity) getActivity();
        inflater = LayoutInflater.from(mainActivity);
        isAllAccountSelected = false;
        unUsedContactsCountList = new ArrayList<Integer>();
        filteredContacts = new ArrayList<Contact>();
        selectedAccounts = new ArrayList<ContactAccount>();
        allContacts = appData.getContacts();
        contactAccounts = appData.getContactAccounts();
        missingNameContacts = new ArrayList<Contact>();
        missingEmailContacts = new ArrayList<Contact>();
        missingPhoneContacts = new ArrayList<Contact>();
        unUsedContactsMap = new HashMap<Integer, ArrayList<Contact>>();
        unUsedOptions = getResources().getStringArray(R.array.unused_options);
        setInitialUI();
        setListeners();
    }

    private void setInitialUI() {
        // The banner starts hidden and becomes visible only when CustomAdListener reports through
        // displayAd; in the pro version no ad is ever requested.
        mAdView.setVisibility(View.GONE);
        if (!appData.isProVersion()) {
            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new CustomAdListener(this));
        }

        setAccountList();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Looks the ad view up again and lets appData renew the banner for the new configuration.
        mAdView = view.findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    /***
     * Sets account based filtered contacts
     */
    private void setCurAccountStrAtStartUp() {
        // Runs on each tab change, but refilters only on the first visit or after another screen
        // raised a modification flag, so repeated tab switches do not repeat the background
        // counting.
        AppDebugLog.println("In setCurAccountStrAtStartUp of DeleteContactsFragment : "
                + view
                + " : "
                + appData.isAnyContactModified
                + " : "
                + isFirstTime + " : " + isAllAccountSelected);
        curAccountStr = appData.getRemoveScreenAccountFilter();

        // A merge also raises isAnyContactMerged, which no other tab clears.
        if (appData.isAnyContactModified || appData.isAnyContactMerged || isFirstTime) {
            // Flags are cleared before filtering starts, so a later resume or tab change does not
            // start a second filter for the same change.
            appData.isAnyContactModified = false;
            appData.isAnyContactMerged = false;
            isFirstTime = false;
            AppDebugLog.println("curAccountStr In setCurAccountStrAtStartUp of setCurAccountStrAtStartUp : "
                    + curAccountStr);
            // May clear the saved filter and overwrites curAccountStr, so the checks below see the
            // value after any reset.
            setSelectedAccountsAtStartUp();
            if (curAccountStr.length() > 0) {
                selectedAccounts.clear();
                // A string such as "4~9" splits into "4" and "9"; ids with no matching account are
                // skipped, and a non-numeric piece makes parseInt throw.
                String[] selectedAccountIds = curAccountStr.split("~");
                for (String selectedAccountId : selectedAccountIds) {
                    ContactAccount contactAccount = appData
                            .getContactAccountById(Integer
                                    .parseInt(selectedAccountId));
                    if (contactAccount != null) {
                        selectedAccounts.add(contactAccount);
                    }
                }
                AppDebugLog.println("selectedAccounts In setCurAccountStrAtStartUp of DeleteContactsFragment : "
                        + selectedAccounts.size());
            }

            // With no saved filter the user must choose accounts first; filterContacts then runs
            // from the dialog's OK button instead of here.
            if (curAccountStr.length() <= 0) {
                showAccountSelectionDialog();

            } else {
                // Both sides are wrapped in "~" so an id matches only a whole piece: "~11~3~" does
                // not contain "~1~", but it does contain "~3~".
                if (("~" + curAccountStr + "~").contains("~" + Integer.toString(AppConstant.ALL_CONTACTS_ACCOUNT_ID) + "~")) {
                    isAllAccountSelected = true;
                } else {
                    isAllAccountSelected = false;
                }

                filterContacts();

            }
        }
    }

    /***
     * Sets selected accounts at start up
     */
    private void setSelectedAccountsAtStartUp() {
        // When contacts are to be reloaded the saved account filter is discarded, so the empty
        // filter makes the account dialog open again.
        if (appData.shouldReloadContacts()) {
            appData.setRemoveScreenAccountFilter("");
        }

        curAccountStr = appData.getRemoveScreenAccountFilter();
        AppDebugLog.println("curAccountStr in setSelectedAccountsAtStartUp : "
                + curAccountStr);
        if (curAccountStr.length() > 0) {
            selectedAccounts.clear();
            String[] selectedAccountIds = curAccountStr.split("~");
            for (String selectedAccountId : selectedAccountIds) {
                ContactAccount contactAccount = appData
                        .getContactAccountById(Integer
                                .parseInt(selectedAccountId));
                if (contactAccount != null) {
                    selectedAccounts.add(contactAccount);
                }
            }

            if (("~" + curAccountStr + "~").contains("~" + Integer.toString(AppConstant.ALL_CONTACTS_ACCOUNT_ID) + "~")) {
                isAllAccountSelected = true;
            } else {
                isAllAccountSelected = false;
            }
        }
    }

    private void setListeners() {
        // Only the category list is registered here; the dialog list gets the same listener in
        // setAccountList.
        listView.setOnItemClickListener(this);
    }

    /**
     * Refilters only when contacts were modified; isAnyContactMerged is cleared here while
     * isAnyContactModified stays raised, so the next tabChanged refilters as well.
     */
    public void resume() {

        checkForNull();
        AppDebugLog.println("In resume of DeleteContactsFragment : "
                + appData.isAnyContactModified);

        if (appData.isAnyContactModified) {
            filterContacts();
            appData.isAnyContactMerged = false;
        }

    }

    /**
     * Recreates any field still null, since tabChanged and resume can be called from outside
     * before initialize has run; unUsedOptions waits for the fragment to be attached because
     * getResources needs it.
     */
    private void checkForNull() {
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }

        if (inflater == null) {
            inflater = LayoutInflater.from(mainActivity);
        }

        if (appData == null) {
            appData = ApplicationData.getSharedInstance();
        }

        if (selectedAccounts == null) {
            selectedAccounts = new ArrayList<ContactAccount>();
        }

        if (unUsedContactsCountList == null) {
            unUsedContactsCountList = new ArrayList<Integer>();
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

        if (missingPhoneContacts == null) {
            missingPhoneContacts = new ArrayList<Contact>();
        }

        if (missingNameContacts == null) {
            missingNameContacts = new ArrayList<Contact>();
        }

        if (missingEmailContacts == null) {
            missingEmailContacts = new ArrayList<Contact>();
        }

        if (unUsedOptions == null && isAdded()) {
            unUsedOptions = getResources().getStringArray(R.array.unused_options);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The AdView is paused, resumed and destroyed together with the fragment; each call is
        // guarded because the view may not exist yet.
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
        // Cancels any open progress dialog so it does not outlive the fragment.
        cancelProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_manage_contacts, menu);
        // Assumes the filter action is the first item of the inflated menu; its icon is tinted to
        // the toolbar button colour.
        btnFilter = menu.getItem(0);
        Drawable filter = btnFilter.getIcon();
        filter.setColorFilter(
                ContextCompat.getColor(mainActivity,
                        R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        btnFilter.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();
        // Returns false for every item, including the filter action after it has been handled.
        switch (id) {
            case R.id.action_filter:
                filterClicked();
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    private void filterClicked() {
        showAccountSelectionDialog();
    }

    private void setAccountList() {
        // A fresh dialog ListView is inflated on each call, but the adapter and click listener are
        // attached only when the adapter is first created.
        accountDialogListView = (ListView) inflater.inflate(
                R.layout.view_filter_accounts_dialog, null);
        if (accountListAdapter == null) {
            accountListAdapter = new AccountListAdapter();
            accountDialogListView.setAdapter(accountListAdapter);
            accountDialogListView.setOnItemClickListener(this);
        }

        // Refreshes the rows so the checkboxes match selectedAccounts.
        accountListAdapter.notifyDataSetChanged();
    }

    private void showAccountSelectionDialog() {

        AppDebugLog.println("In showAccountSelectionDialog : "
                + contactAccounts.size() + " : " + accountListAdapter.getCount()
                + " : " + curAccountStr + " : " + selectedAccounts.size());

        for (ContactAccount contactAccount : contactAccounts) {
            AppDebugLog.println("contactAccount In showAccountSelectionDialog : "
                    + contactAccount.getAccountName()
                    + " : "
                    + contactAccount.getAccountType());
        }

        for (ContactAccount selectedAccount : selectedAccounts) {
            AppDebugLog.println("selectedAccount In showAccountSelectionDialog : "
                    + selectedAccount);
        }

        // A view can belong to only one parent, so the list is detached from the dialog it was
        // shown in last time before being placed in a new one.
        if (accountDialogListView.getParent() != null) {
            ((ViewGroup) accountDialogListView.getParent())
                    .removeView(accountDialogListView);
        }

        // Not cancelable, so the only way out is OK, which always runs filterContacts with the
        // current selection; the builder field is dropped afterwards.
        accountSelectionDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.alert_title_select_account))
                .setCancelable(false);
        accountSelectionDialog
                .setView(accountDialogListView)
                .setPositiveButton(getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                filterContacts();
                                accountSelectionDialog = null;
                            }
                        }).create().show();
    }

    /**
     * Toggles one account in selectedAccounts and keeps the "all" row consistent. With accounts
     * [all, A, B]: ticking A gives [A]; ticking B then makes the size 2, equal to 3 - 1, so "all"
     * is added and the flag set; unticking A removes A and "all" and clears the flag.
     */
    private void filterOptionSelected(View view, int position) {
        ContactAccount contactAccount = contactAccounts.get(position);
        ImageView checkbox = view
                .findViewById(android.support.design.R.id.checkbox);
        // The tag is the 1 or 0 that AccountListAdapter.getView set for this row to reflect
        // whether the account is in selectedAccounts.
        int tag = (Integer) checkbox.getTag();

        AppDebugLog.println("In OnItemClick : " + position + " : " + tag
                + " : " + contactAccount + " : " + curAccountStr + " : "
                + selectedAccounts.size());

        // Row 0 is the "all accounts" row: ticking it selects every account, unticking it clears
        // the whole selection.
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
            }
            else {
                selectedAccounts.add(contactAccount);
                if (selectedAccounts.size() == contactAccounts.size() - 1) {
                    selectedAccounts.add(contactAccounts.get(0));
                    isAllAccountSelected = true;
                }
            }
        }
        // The refresh rebinds every row, which resets each checkbox image and tag from
        // selectedAccounts.
        accountListAdapter.notifyDataSetChanged();
    }

    /**
     * Builds filteredContacts from the selection, saves the matching id string to appData, then
     * either reads contact usage first or goes straight to the counts. With accounts of ids 4 and
     * 9 selected, contacts in either account are collected once each and the saved string is
     * "4~9".
     */
    private void filterContacts() {
        AppDebugLog.println("In filterContacts : " + selectedAccounts.size()
                + " : " + curAccountStr);

        for (ContactAccount selectedAccount : selectedAccounts) {
            AppDebugLog.println("selectedAccount In filterContacts : "
                    + selectedAccount.getAccountName());
        }

        curAccountStr = "";

        filteredContacts.clear();

        // An empty selection is treated the same as "all": every contact is taken and every
        // account, including index 0, becomes selected.
        if (!(selectedAccounts.size() > 0) || isAllAccountSelected) {
            filteredContacts.addAll(allContacts);
            selectedAccounts.clear();
            selectedAccounts.addAll(contactAccounts);
            for (ContactAccount contactAccount : contactAccounts) {
                // indexOf finds the first equal entry, so only the account at index 0 starts the
                // string and every later id is appended after a "~".
                if (contactAccounts.indexOf(contactAccount) == 0) {
                    curAccountStr = Integer.toString(contactAccount.getId());
                } else {
                    curAccountStr += "~" + contactAccount.getId();
                }
            }
        } else {
            for (ContactAccount selectedAccount : selectedAccounts) {
                for (Contact contact : allContacts) {
                    // The contains check on filteredContacts keeps a contact that belongs to two
                    // selected accounts from being listed twice.
                    if (contact.getContactAccounts()
                            .contains(selectedAccount)
                            && !filteredContacts.contains(contact)) {
                        filteredContacts.add(contact);
                    }
                }

                if (curAccountStr.length() <= 0) {
                    curAccountStr = Integer.toString(selectedAccount.getId());
                } else {
                    curAccountStr += "~" + selectedAccount.getId();
                }
            }
        }

        appData.setRemoveScreenAccountFilter(curAccountStr);
        AppDebugLog.println("filteredContacts In filterContacts : "
                + curAccountStr + " : "
                + appData.getRemoveScreenAccountFilter() + " : "
                + filteredContacts.size());

        AppDebugLog.println("shouldReadContactUsage In filterContacts : "
                + appData.shouldReadContactUsage());

        // Usage is read only while appData requests it; FindContactsUsageTask clears that request
        // when done and then runs the counts itself.
        if (appData.shouldReadContactUsage()) {
            findContactsUsages();
        } else {
            getMissingContacts();
        }
    }

    @Override
    public void updateList() {
    }

    /**
     * Progress callback used while usage data is read; it changes nothing if no dialog has been
     * created.
     */
    @Override
    public void setProgressBar(int maxCount, int progressCount) {
        if (mProgressDialog != null) {
            mProgressDialog.setMax(maxCount);
            mProgressDialog.setProgress(progressCount);
        }
    }

    /**
     * The count methods call this from a background thread, so the work is posted to the UI
     * thread; the dialog is created once and reused with a new message, and it is shown only while
     * the activity is not finishing.
     */
    private void showProgressDialog(final String msg) {
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mainActivity);
                    mProgressDialog
                            .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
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
     * Cancels rather than discards the dialog, so the same instance is reused the next time a
     * message is shown.
     */
    private void cancelProgressDialog() {
        if (mainActivity != null && mProgressDialog != null) {
            mProgressDialog.cancel();
        }
    }

    /**
     * Updates progress dialog.
     */
    private void updateProgressDialog(int max, int progress) {
        if (mProgressDialog != null) {
            mProgressDialog.setMax(max);
            mProgressDialog.setProgress(progress);
        }
    }

    /**
     * On API 11 and later the task runs on the shared thread pool, whereas execute there would
     * queue it behind other tasks on the serial executor.
     */
    private void getMissingContacts() {
        GetMissingContactsTask getMissingContactsTask = new GetMissingContactsTask();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getMissingContactsTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
        } else {
            getMissingContactsTask.execute(new Integer[0]);
        }
    }

    /**
     * Maps a list row to its count: rows 1 to 4 ensure their map entry exists before
     * getUnUsedContacts clears and refills it, rows 6 to 8 run the missing-field checks, and rows
     * 0, 5 or any other position give 0.
     */
    private int manageContactsCount(int position) {
        int count = 0;
        switch (position) {
            case 0:
                count = 0;
                break;
            case 1:
                if (!unUsedContactsMap.containsKey(NOT_USED_LAST_3_MONTHS)) {
                    ArrayList<Contact> contacts = new ArrayList<Contact>();
                    unUsedContactsMap.put(NOT_USED_LAST_3_MONTHS, contacts);
                }
                count = getUnUsedContacts(NOT_USED_LAST_3_MONTHS);
                break;
            case 2:
                if (!unUsedContactsMap.containsKey(NOT_USED_LAST_6_MONTHS)) {
                    ArrayList<Contact> contacts = new ArrayList<Contact>();
                    unUsedContactsMap.put(NOT_USED_LAST_6_MONTHS, contacts);
                }
                count = getUnUsedContacts(NOT_USED_LAST_6_MONTHS);
                break;
            case 3:
                if (!unUsedContactsMap.containsKey(NOT_USED_LAST_12_MONTHS)) {
                    ArrayList<Contact> contacts = new ArrayList<Contact>();
                    unUsedContactsMap.put(NOT_USED_LAST_12_MONTHS, contacts);
                }
                count = getUnUsedContacts(NOT_USED_LAST_12_MONTHS);
                break;
            case 4:
                if (!unUsedContactsMap.containsKey(USED_NEVER)) {
                    ArrayList<Contact> contacts = new ArrayList<Contact>();
                    unUsedContactsMap.put(USED_NEVER, contacts);
                }
                count = getUnUsedContacts(USED_NEVER);
                break;
            case 6:
                count = getMissingNameContacts();
                break;
            case 7:
                count = getMissingPhoneContacts();
                break;
            case 8:
                count = getMissingEmailContacts();
                break;
        }

        return count;

    }

    /**
     * Runs inside GetMissingContactsTask's background work. A contact is listed as missing a phone
     * only when appData finds no "Phone" group for it or that group has no fields; the first field
     * found settles it.
     */
    private int getMissingPhoneContacts() {
        showProgressDialog(getString(R.string.msg_finding_missing_phones));
        int count = 0;
        missingPhoneContacts.clear();
        int size = filteredContacts.size();
        for (Contact contact : filteredContacts) {
            // Progress position is the 1-based index of the contact's first occurrence; for the
            // 3rd of 10 contacts the dialog shows 3 of 10.
            int pos = filteredContacts.indexOf(contact) + 1;
            updateProgressDialog(size, pos++);

            boolean isAnyPhone = false;
            Group contactGroup = appData.getGroupByName(contact,
                    "Phone");
            if (contactGroup != null) {
                for (Field contactField : contactGroup.getFields()) {
                    String phone = contactField.getFieldValue();
                    if (phone.length() >= 0) {
                        isAnyPhone = true;
                        break;
                    }
                }
            }

            if (!missingPhoneContacts.contains(contact) && !isAnyPhone) {
                count++;
                missingPhoneContacts.add(contact);
            }
        }

        AppDebugLog.println("Total Missing Phone Contacts : " + count + " : " + missingPhoneContacts.size());
        return count;
    }

    /**
     * Same scheme as the phone check, using the "Email" group: a contact is listed only when it
     * has no such group or the group has no fields.
     */
    private int getMissingEmailContacts() {
        showProgressDialog(getString(R.string.msg_finding_missing_emails));
        int count = 0;
        missingEmailContacts.clear();
        int size = filteredContacts.size();
        for (Contact contact : filteredContacts) {
            int pos = filteredContacts.indexOf(contact) + 1;
            updateProgressDialog(size, pos++);
            boolean isAnyEmail = false;
            Group contactGroup = appData.getGroupByName(contact,
                    "Email");
            if (contactGroup != null) {
                for (Field contactField : contactGroup.getFields()) {
                    String email = contactField.getFieldValue();
                    if (email.length() >= 0) {
                        isAnyEmail = true;
                        break;
                    }
                }
            }

            if (!missingEmailContacts.contains(contact) && !isAnyEmail) {
                count++;
                missingEmailContacts.add(contact);
            }
        }

        AppDebugLog.println("Total Missing Email Contacts : " + count + " : " + missingEmailContacts.size());

        return count;
    }

    /**
     * A contact is listed when its name is null or empty; progress is reported the same way as in
     * the other checks.
     */
    private int getMissingNameContacts() {
        showProgressDialog(getString(R.string.msg_finding_missing_names));
        int count = 0;
        missingNameContacts.clear();
        int size = filteredContacts.size();

        for (Contact contact : filteredContacts) {
            int pos = filteredContacts.indexOf(contact) + 1;
            updateProgressDialog(size, pos++);
            if (!(contact.getName() != null && contact.getName().length() > 0) && !missingNameContacts.contains(contact)) {
                count++;
                missingNameContacts.add(contact);
            }
        }

        AppDebugLog.println("Total Missing Name Contacts : " + count + " : " + missingNameContacts.size());

        return count;
    }

    /**
     * Clears and refills the list for one option. The cutoff is now minus 3, 6 or 12 months; a
     * contact last used after the cutoff is skipped, one used before it is counted, and one with
     * no last-used date is counted for all three periods. The never-used option counts only
     * contacts with an empty date.
     */
    private int getUnUsedContacts(int unUsedOptionIndex) {
        ArrayList<Contact> contacts = unUsedContactsMap
                .get(unUsedOptionIndex);
        contacts.clear();
        int count = 0;
        for (int i = 0; i < filteredContacts.size(); i++) {
            Contact contact = filteredContacts.get(i);
            // A new Calendar per contact starts from the current time, so each month shift is
            // applied once and does not pile up across the loop.
            Calendar calendar = Calendar.getInstance();
            String lastUsedDatStr = contact.getLastUsedDateTimeStr();
            switch (unUsedOptionIndex) {
                case NOT_USED_LAST_3_MONTHS:
                    calendar.add(Calendar.MONTH, -3);
                    break;
                case NOT_USED_LAST_6_MONTHS:
                    calendar.add(Calendar.MONTH, -6);
                    break;
                case NOT_USED_LAST_12_MONTHS:
                    calendar.add(Calendar.MONTH, -12);
                    break;
                case USED_NEVER:
                    if (lastUsedDatStr.length() > 0) {
                        // continue skips counting, so this option keeps only contacts with an
                        // empty last-used string, which also bypasses the date comparison below.
                        continue;
                    }

                    break;
            }

            if (lastUsedDatStr.length() > 0) {
                Date lastUsedDate = appData.getDateFromdateString(
                        AppConstant.dateFormat, lastUsedDatStr);
                // Formatting and re-parsing the cutoff with the same format as the stored dates
                // drops whatever precision that format lacks, so both dates are compared at the
                // same resolution.
                Date targetDate = appData.getDateFromdateString(
                        AppConstant.dateFormat,
                        appData.getDateStringFromDate(AppConstant.dateFormat,
                                calendar.getTime()));

                if (lastUsedDate.after(targetDate)) {
                    AppDebugLog.println("selectedUnUsedOptionIndex in getUnUsedContacts : "
                            + unUsedOptionIndex
                            + " : "
                            + lastUsedDate.after(targetDate)
                            + " : "
                            + lastUsedDate
                            + " : "
                            + targetDate
                            + " : "
                            + contact.getName());
                    continue;
                }
            }

            count++;

            if (!contacts.contains(contact)) {
                contacts.add(contact);
            }
        }

        return count;
    }

    /**
     * Case-insensitive equality that returns false when either string is null, including when both
     * are.
     */
    public boolean compare(String str1, String str2) {
        if (str1 != null && str2 != null) {
            return str1.equalsIgnoreCase(str2);
        }

        return false;
    }

    /**
     * Renders the category rows from unUsedOptions with counts from unUsedContactsCountList; rows
     * 0 and 5 are disabled section headers.
     */
    private class ManageContactAdapter extends BaseAdapter {
        private final int SECTION = 0;
        private final int CELL = 1;

        @Override
        public int getViewTypeCount() {
            // Two view types let ListView recycle section and cell rows separately, so the
            // convertView cast to a holder always matches the layout of that type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 || position == 5 ? SECTION : CELL;
        }

        @Override
        public int getCount() {
            return unUsedOptions.length;
        }

        @Override
        public Object getItem(int position) {
            return unUsedOptions[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            if (getItemViewType(position) == SECTION) {
                return false;
            }
            return true;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            if (type == SECTION) {
                cellHolder viewHolder;
                if (convertView == null) {
                    convertView = inflater.inflate(
                            R.layout.section_manage_optionlist, parent, false);
                    viewHolder = new cellHolder();
                    viewHolder.option_name = convertView
                            .findViewById(R.id.section_name);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (cellHolder) convertView.getTag();
                }

                viewHolder.option_name.setText(unUsedOptions[position]);
            } else {
                cellHolder viewHolder;
                if (convertView == null) {
                    convertView = inflater.inflate(
                            R.layout.cell_manage_optionlist, parent, false);
                    viewHolder = new cellHolder();
                    viewHolder.option_name = convertView
                            .findViewById(R.id.manage_option_name);
                    viewHolder.count = convertView
                            .findViewById(R.id.manage_contact_count);
                    viewHolder.optionImage = convertView
                            .findViewById(R.id.manageOptionImage);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (cellHolder) convertView.getTag();
                }

                // Count, label and image are bound only once the count list covers this row;
                // before GetMissingContactsTask finishes, the cell keeps its layout defaults.
                if (position < unUsedContactsCountList.size()) {
                    viewHolder.option_name.setText(unUsedOptions[position]);
                    String count = Integer.toString(unUsedContactsCountList
                            .get(position));
                    viewHolder.count.setText(count);
                    // The drawable is looked up by name, for example "unused_option_6" for row 6;
                    // a result of -1 means no such drawable and leaves the image as it was.
                    String imgName = "unused_option_" + position;
                    int imgId = appData.getResId(imgName, mainActivity,
                            R.drawable.class);
                    if (imgId != -1) {
                        viewHolder.optionImage.setImageResource(imgId);
                    }

                    viewHolder.optionImage.setColorFilter(ContextCompat
                            .getColor(mainActivity, R.color.transparent));
                    // Rows after the second section, the missing-field rows, are tinted primary
                    // dark; the rest get the transparent filter set just above.
                    if (position > 5) {
                        viewHolder.optionImage.setColorFilter(ContextCompat
                                .getColor(mainActivity,
                                        R.color.colorPrimaryDark));
                    }
                }
            }

            return convertView;
        }

        private class cellHolder {
            TextView count;
            TextView option_name;
            ImageView optionImage;
        }
    }

    /**
     * Rows mirror contactAccounts; row 0 hides the account type text because it stands for all
     * accounts, and each checkbox's image and tag reflect selectedAccounts.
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
            cellHolder cellHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_account_selection,
                        null);
                cellHolder = new cellHolder();

                cellHolder.accountTypeTxt = convertView
                        .findViewById(R.id.accountTypeTxt);
                cellHolder.accountNameTxt = convertView
                        .findViewById(R.id.accountNameTxt);
                cellHolder.checkbox = convertView
                        .findViewById(android.support.design.R.id.checkbox);
                cellHolder.accountIcon = convertView
                        .findViewById(R.id.iconAccount);

                convertView.setTag(cellHolder);
            } else {
                cellHolder = (cellHolder) convertView.getTag();
            }

            cellHolder.accountTypeTxt.setVisibility(View.VISIBLE);
            if (position == 0) {
                cellHolder.accountTypeTxt.setVisibility(View.GONE);
            }

            final ContactAccount contactAccount = contactAccounts
                    .get(position);

            String accountName = contactAccount.getAccountDisplayName();
            cellHolder.accountNameTxt.setText(accountName);

            cellHolder.accountTypeTxt.setText(contactAccount.getAccountName());

            if (contactAccount != null) {
                cellHolder.accountIcon.setImageDrawable(contactAccount
                        .getAccountIcon());
            } else {
                cellHolder.accountIcon.setImageResource(R.drawable.group_icon);
                cellHolder.accountIcon.setColorFilter(
                        ContextCompat.getColor(mainActivity,
                                R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            }

            cellHolder.checkbox.setColorFilter(ContextCompat.getColor(
                    mainActivity, R.color.colorPrimaryDark));

            if (selectedAccounts.contains(contactAccount)) {
                cellHolder.checkbox.setImageResource(R.drawable.checked);
                // Tag 1 or 0 is read back by filterOptionSelected to decide whether the "all" row
                // is being ticked or unticked.
                cellHolder.checkbox.setTag(1);
            } else {
                cellHolder.checkbox.setImageResource(R.drawable.unchecked);
                cellHolder.checkbox.setTag(0);
            }

            return convertView;
        }

        private class cellHolder {
            TextView accountTypeTxt;
            TextView accountNameTxt;
            ImageView checkbox;
            ImageView accountIcon;
        }
    }

    /**
     * Called through ActivityAdMobInterface by the ad listener to show or hide the banner.
     */
    @Override
    public void displayAd(boolean showAd) {
        if (showAd) {
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    public AdView getmAdView() {
        return mAdView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The dialog list is compared by reference; any other parent is the category list.
        if (parent == accountDialogListView) {
            filterOptionSelected(view, position);
        } else {
            optionSelected(position);
        }

    }

    /**
     * Hands the chosen row's list to appData before starting its activity; rows 1 to 4 pass keys 0
     * to 3 as "position" and rows 6 to 8 pass 0 to 2, while section rows start nothing.
     */
    private void optionSelected(int position) {
        isFirstTime = false;
        Intent intent = null;
        switch (position) {
            case 0:
                break;
            case 1:
                appData.setUnUsedContacts(unUsedContactsMap
                        .get(NOT_USED_LAST_3_MONTHS));
                intent = new Intent(mainActivity, UnUsedContactsActivity.class);
                intent.putExtra("position", NOT_USED_LAST_3_MONTHS);
                break;
            case 2:
                appData.setUnUsedContacts(unUsedContactsMap
                        .get(NOT_USED_LAST_6_MONTHS));
                intent = new Intent(mainActivity, UnUsedContactsActivity.class);
                intent.putExtra("position", NOT_USED_LAST_6_MONTHS);
                break;
            case 3:
                appData.setUnUsedContacts(unUsedContactsMap
                        .get(NOT_USED_LAST_12_MONTHS));
                intent = new Intent(mainActivity, UnUsedContactsActivity.class);
                intent.putExtra("position", NOT_USED_LAST_12_MONTHS);
                break;
            case 4:
                appData.setUnUsedContacts(unUsedContactsMap
                        .get(USED_NEVER));
                intent = new Intent(mainActivity, UnUsedContactsActivity.class);
                intent.putExtra("position", USED_NEVER);
                break;
            case 5:
                break;
            case 6:
                appData.setMissingFieldContacts(missingNameContacts);
                intent = new Intent(mainActivity, MissingFieldActivity.class);
                intent.putExtra("position", 0);
                break;
            case 7:
                appData.setMissingFieldContacts(missingPhoneContacts);
                intent = new Intent(mainActivity, MissingFieldActivity.class);
                intent.putExtra("position", 1);
                break;
            case 8:
                appData.setMissingFieldContacts(missingEmailContacts);
                intent = new Intent(mainActivity, MissingFieldActivity.class);
                intent.putExtra("position", 2);
                break;
            default:
                break;
        }

        if (intent != null) {
            mainActivity.startActivity(intent);
        }
    }

    private void setList() {
        // The adapter is created on the first finished count run; later runs only refresh it.
        if (adapter == null) {
            adapter = new ManageContactAdapter();
            listView.setAdapter(adapter);
        }

        adapter.notifyDataSetChanged();
    }

    private void findContactsUsages() {
        FindContactsUsageTask findContactsUsageTask = new FindContactsUsageTask();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            findContactsUsageTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
        } else {
            findContactsUsageTask.execute(new Integer[0]);
        }
    }

    /**
     * Computes one count per row on a worker thread; section rows 0 and 5 get 0 without any work.
     * The progress dialog it shows is closed in onPostExecute.
     */
    private class GetMissingContactsTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            unUsedContactsCountList.clear();
            if (unUsedOptions == null) {
                // Reading resources here needs the fragment to still be attached.
                unUsedOptions = getResources().getStringArray(
                        R.array.unused_options);
            }

            if (unUsedOptions != null) {
                for (int i = 0; i < unUsedOptions.length; i++) {
                    if (i == 0 || i == 5) {
                        unUsedContactsCountList.add(0);
                    } else {
                        int count = manageContactsCount(i);
                        unUsedContactsCountList.add(count);
                    }
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer param) {
            // Runs on the UI thread after the counts are done: closes the progress dialog, then
            // binds or refreshes the list.
            cancelProgressDialog();
            setList();
        }
    }

    /**
     * Reads usage data for every loaded contact, not just the filtered ones, passing this fragment
     * so progress arrives through setProgressBar; afterwards it clears the read request and starts
     * the counts.
     */
    private class FindContactsUsageTask extends
            AsyncTask<Integer, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The message is taken from the application context, and the dialog is shown only
            // while the fragment is attached.
            if (isAdded()) {
                showProgressDialog(NorroZo.getAppContext().getString(
                        R.string.msg_finding_contact_usage));
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            appData.readMultipleContactUsages(DeleteContactsFragment.this,
                    appData.getContacts());
            return 0;
        }

        @Override
        protected void onPostExecute(Integer param) {
            appData.setShouldReadContactUsage(false);
            getMissingContacts();
        }
    }

    /**
     * Index-based phone check. A contact with no group named exactly "Phone" counts as missing;
     * otherwise every field of the groups matching "Phone" ignoring case is visited, and the last
     * field decides. A Phone group with no fields leaves the contact not missing.
     */
    private int getMissingPhoneContacts1() {
        showProgressDialog(getString(R.string.msg_finding_missing_phones));
        int count = 0;
        missingPhoneContacts.clear();
        int size = filteredContacts.size();
        for (int i = 0; i < size; i++) {
            Contact contact = filteredContacts.get(i);
            int pos = i + 1;
            updateProgressDialog(size, pos++);

            boolean isAnyPhone = true;

            ArrayList<Group> groupList = contact
                    .getGroupList();

            ArrayList<String> groupNames = new ArrayList<String>();
            for (Group group : groupList) {
                String groupName = group.getGroupName();
                groupNames.add(groupName);
            }

            if (!groupNames.contains("Phone")) {
                isAnyPhone = false;
            } else {
                for (Group group : groupList) {
                    if (group.getGroupName().equalsIgnoreCase(
                            "Phone")) {
                        ArrayList<Field> fieldList = group
                                .getFields();
                        for (Field field : fieldList) {
                            String phone = field.getFieldValue();
                            if (phone.length() >= 0) {
                                isAnyPhone = true;
                            } else {
                                isAnyPhone = false;
                            }
                        }
                    }
                }
            }

            if (!missingPhoneContacts.contains(contact) && !isAnyPhone) {
                count++;
                missingPhoneContacts.add(contact);
            }
        }

        return count;
    }

    /**
     * Index-based email check with the same rules as the phone version, using a group named
     * exactly "Email" for the first test and a case-insensitive match when walking the fields.
     */
    private int getMissingEmailContacts1() {
        showProgressDialog(getString(R.string.msg_finding_missing_emails));
        int count = 0;
        missingEmailContacts.clear();
        int size = filteredContacts.size();
        for (int i = 0; i < size; i++) {
            Contact contact = filteredContacts.get(i);
            int pos = i + 1;
            updateProgressDialog(size, pos++);
            boolean isAnyEmail = true;

            ArrayList<Group> groupList = contact
                    .getGroupList();
            ArrayList<String> groupNames = new ArrayList<String>();
            for (Group group : groupList) {
                String groupName = group.getGroupName();
                groupNames.add(groupName);
            }

            if (!groupNames.contains("Email")) {
                isAnyEmail = false;
            } else {
                for (Group group : groupList) {
                    if (group.getGroupName().equalsIgnoreCase(
                            "Email")) {
                        ArrayList<Field> fieldList = group
                                .getFields();
                        for (Field field : fieldList) {
                            String email = field.getFieldValue();
                            if (email.length() >= 0) {
                                isAnyEmail = true;
                            } else {
                                isAnyEmail = false;
                            }
                        }
                    }
                }
            }

            if (!missingEmailContacts.contains(contact) && !isAnyEmail) {
                count++;
                missingEmailContacts.add(contact);
            }
        }

        return count;
    }

    /**
     * Index-based name check; it expects getName() to be non-null and lists contacts whose name is
     * empty.
     */
    private int getMissingNameContacts1() {
        showProgressDialog(getString(R.string.msg_finding_missing_names));
        int count = 0;
        missingNameContacts.clear();
        int size = filteredContacts.size();

        for (int i = 0; i < size; i++) {
            Contact contact = filteredContacts.get(i);
            int pos = i + 1;
            updateProgressDialog(size, pos++);
            if (contact.getName().length() <= 0
                    && !missingNameContacts.contains(contact)) {
                count++;
                missingNameContacts.add(contact);
            }
        }

        return count;
    }
}
