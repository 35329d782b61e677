/*
 * Hosts the contact tools as tabs bound to a view pager. Each page fragment is created once, and
 * tab selection, unselection and resume events are forwarded to the fragment at the current index.
 * currentTabIndex is shared state that the tab callbacks, back handling and onResume all read and
 * write, so it must follow the page order that setupViewPager sets. The activity also runs a chain
 * of optional prompts: a network request for a promoted app, whose successful reply leads to
 * showLatestApplicationDialog. That method either shows an overlay with a downloaded image or
 * hands off to checkForApplicationUpdate, which ends in an update dialog or the pro purchase
 * prompt. The overlay and the update panel are layout views toggled by visibility, not separate
 * dialogs.
 */
package com.norrozo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.customviews.CustomTabView;
import com.norrozo.customviews.CustomViewPager;
import com.norrozo.customviews.DownloadableView;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.LatestApplication;
import com.norrozo.network.ImageLoaderInterface;
import com.norrozo.network.ImageLoaderLatest;
import com.norrozo.network.RequestTask;
import com.norrozo.network.RequestTaskDelegate;
import com.norrozo.ui.backup.BackUpContactsFragment;
import com.norrozo.ui.contacts.ContactListFragment;
import com.norrozo.ui.delete.DeleteContactsFragment;
import com.norrozo.ui.manage.ManageContactsFragment;
import com.norrozo.ui.merged.MergedContactsFragment;
import com.norrozo.ui.proversion.ProVersionFragment;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own listener for tab events, network replies, image downloads and dialog
 * buttons, so onClick has to check which dialog fired before acting.
 */
public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, RequestTaskDelegate, ImageLoaderInterface, DialogInterface.OnClickListener {

    /**
     * Shared instance set in initialize; it holds the open counters, the received and stored
     * content values and the pro and tab flags that the prompt logic reads and writes.
     */
    private ApplicationData appData;
    private ImageLoaderLatest imageLoader;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    private LayoutInflater inflater;
    private RelativeLayout bgr;
    /**
     * Panel that holds updateWebView; it starts hidden and appears only through showUpdateBGR.
     */
    private RelativeLayout bgrUpdate;
    private WebView updateWebView;
    /**
     * Stays true until the window first gains focus, so the intent's tab index is applied once per
     * activity instance.
     */
    private boolean isFirstTime;
    /**
     * Page index of the tab last recorded by tabChanged or tabUnSelected; onResume and
     * onBackPressed decide on it.
     */
    private int currentTabIndex;
    /**
     * Tab handles are filled by setupViewPager; tabProVersion stays null when the app is already
     * pro.
     */
    private TabLayout.Tab tabContactList;
    private TabLayout.Tab tabManageContacts;
    private TabLayout.Tab tabMergeContacts;
    private TabLayout.Tab tabExportContacts;
    private TabLayout.Tab tabDeleteContacts;
    private TabLayout.Tab tabProVersion;

    private ContactListFragment contactListFragment;
    private ManageContactsFragment manageContactsFragment;
    private MergedContactsFragment mergedContactsFragment;
    private BackUpContactsFragment backUpContactsFragment;
    private DeleteContactsFragment deleteContactsFragment;
    /**
     * Null when appData reports pro, because initializeFragments skips it.
     */
    private ProVersionFragment proVersionFragment;
    /**
     * Kept so onClick can compare the dialog it receives against this one.
     */
    private AlertDialog proVersionDialog;
    /**
     * Keeps fragments and titles in two parallel lists whose positions are the page indexes.
     * addFragment must be called in tab order and before setAdapter, because getCount reads the
     * list size.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same stored instance on every call instead of building a new fragment; a
            // position past the list end throws IndexOutOfBoundsException.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles line up with fragments because addFragment appends to both lists together.
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Values parsed from the clicked view's tag in latestAppDialogOptionClicked; the overlay
     * buttons' tags must hold these numbers.
     */
    private final int OPTION_LATEST_APP_CLOSE = 1;
    private final int OPTION_LATEST_APP_DOWNLOAD = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls below, or they find nothing.
        this.setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        bgr = findViewById(R.id.bgrLatestAppDialog);
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewPager);
        bgrUpdate = findViewById(R.id.bgrUpdate);
        updateWebView = findViewById(R.id.updateWebView);

        // initialize uses every view found above, so it has to run last.
        this.initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppDebugLog.println("In onResume of MainActivity : ");
        // Only the manage, merged and delete pages receive resume; the contact list, export and
        // pro pages are not notified here.
        if (currentTabIndex == AppConstant.TAB_MANAGE_CONTACTS) {
            manageContactsFragment.resume();
        }
        else if (currentTabIndex == AppConstant.TAB_MERGED_CONTACTS) {
            mergedContactsFragment.resume();
        }
        else if (currentTabIndex == AppConstant.TAB_DELETE_CONTACTS) {
            deleteContactsFragment.resume();
        }

    }

    @Override
    public void onBackPressed() {

        // Back works in steps. It first closes the promoted-app overlay, then returns to the first
        // tab, and only on the first tab lets the activity close.
        if (bgr.getVisibility() == View.VISIBLE) {
            bgr.setVisibility(View.GONE);
            // Closing the overlay with back resets the counter to zero, the same as the overlay's
            // close button.
            appData.setNoOfTimesAppOpenedLatestApp(0);
        }
        else {
            if(currentTabIndex!=AppConstant.TAB_CONTACTS_LIST)
            {
                changeTab(AppConstant.TAB_CONTACTS_LIST);
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    //***********************************************
    //******* Class Specific Methods ****************
    //***********************************************

    private void initialize() {

        // appData is assigned before setInitialUI, initializeFragments and setupViewPager because
        // all three read it.
        this.setToolbar();
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        // This default holds until onWindowFocusChanged applies the intent's tabIndex extra.
        currentTabIndex = AppConstant.TAB_CONTACTS_LIST;  //Default setting
        isFirstTime = true;
        inflater = LayoutInflater.from(this);

        // The activity is passed both as context and as the ImageLoaderInterface whose
        // imageDownloaded receives finished downloads.
        imageLoader = new ImageLoaderLatest(this, this);

        this.setInitialUI();

        // The fragments must exist before setupViewPager adds them to the adapter.
        this.initializeFragments();
        this.setupViewPager();
        this.setListners();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        // Focus can change many times; the flag limits this block to the first gain. A missing
        // tabIndex extra selects the contact list.
        if (hasFocus && isFirstTime) {

            isFirstTime = false;
            currentTabIndex = getIntent().getIntExtra("tabIndex",AppConstant.TAB_CONTACTS_LIST);  //Default setting
            viewPager.setCurrentItem(currentTabIndex);
            // Moving the pager to page 0 when it is already on page 0 produces no page change, so
            // the first tab's selected colour is set here directly.
            if (tabContactList != null && currentTabIndex == AppConstant.TAB_CONTACTS_LIST) {

                CustomTabView tabView = (CustomTabView) tabContactList.getCustomView();
                tabView.getTxtTab().setTextColor(ContextCompat.getColor(this, R.color.tab_selected));
            }
        }
    }

    private void setToolbar() {

        this.setSupportActionBar(toolbar);
        this.toolbar.setTitle(this.getString(R.string.title_toolbar));
        this.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
    }

    public Toolbar getToolbar() {

        return toolbar;
    }

    private void setInitialUI() {

        // Fixed tabs on extra-large screens, scrollable tabs otherwise, so up to six titles still
        // fit on smaller widths.
        if (appData.isXLargeScreen()) {

            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }
        else {

            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        // The overlay starts hidden; only showLatestApplicationDialog and imageDownloaded make it
        // visible.
        bgr.setVisibility(View.GONE);
        setUpdateView();
    }

    private void setListners() {



    }

    private void initializeFragments() {

        // Unlike the other pages, the contact list fragment receives the activity in its
        // constructor.
        contactListFragment = new ContactListFragment(this);
        manageContactsFragment = new ManageContactsFragment();
        mergedContactsFragment = new MergedContactsFragment();
        backUpContactsFragment = new BackUpContactsFragment();
        deleteContactsFragment = new DeleteContactsFragment();

        // Creating the pro page only for non-pro installs is what leaves proVersionFragment null
        // otherwise; every later use of it follows the same check.
        if (!appData.isProVersion()) {

            proVersionFragment = new ProVersionFragment();
        }
    }

    private void setUpdateView()
    {
        // Settings are applied before loadUrl so the local page loads with scripts and images
        // enabled; the panel is hidden at the end until showUpdateBGR.
        updateWebView.getSettings().setJavaScriptEnabled(true);
        updateWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        updateWebView.getSettings().setLoadsImagesAutomatically(true);
        updateWebView.getSettings().setSaveFormData(true);
        // Loads a bundled raw resource through the android_res file URL, so no network is needed.
        updateWebView.loadUrl("file:///android_res/raw/db_update.html");
        bgrUpdate.setVisibility(View.GONE);
    }

    public void backClicked() {

        finish();
    }

    /**
     * Pages are added in the order 0 to 5. The index checks in onResume, tabChanged and
     * tabUnSelected depend on this order.
     */
    private void setupViewPager() {

        this.viewPagerAdapter = new ViewPagerAdapter(this.getSupportFragmentManager());
        this.viewPagerAdapter.addFragment(contactListFragment, this.getString(R.string.title_contacts));
        this.viewPagerAdapter.addFragment(manageContactsFragment, this.getString(R.string.title_manage_options));
        this.viewPagerAdapter.addFragment(mergedContactsFragment, this.getString(R.string.title_merged_contacts));
        this.viewPagerAdapter.addFragment(backUpContactsFragment, this.getString(R.string.title_export_contacts));
        this.viewPagerAdapter.addFragment(deleteContactsFragment, this.getString(R.string.title_delete_contacts));

        if (!appData.isProVersion()) {

            this.viewPagerAdapter.addFragment(proVersionFragment, this.getString(R.string.title_pro_version));
        }

        viewPager.setAdapter(this.viewPagerAdapter);
        // setupWithViewPager creates one tab per adapter page with getPageTitle; the tabs exist
        // only after this, so the setTabView calls must come later.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(this);

        tabContactList = setTabView(AppConstant.TAB_CONTACTS_LIST, this.getString(R.string.title_contacts), false);
        tabManageContacts = setTabView(AppConstant.TAB_MANAGE_CONTACTS, this.getString(R.string.title_manage_options), false);
        tabMergeContacts = setTabView(AppConstant.TAB_MERGED_CONTACTS, this.getString(R.string.title_merged_contacts), false);
        // The export and delete tabs show a new-feature badge when appData's flags say so; the
        // others never do.
        tabExportContacts = setTabView(AppConstant.TAB_EXPORT_CONTACTS, this.getString(R.string.title_export_contacts), appData.isExportTabNew());
        tabDeleteContacts = setTabView(AppConstant.TAB_DELETE_CONTACTS, this.getString(R.string.title_delete_contacts), appData.isDeleteTabNew());

        if (!appData.isProVersion()) {

            tabProVersion = setTabView(AppConstant.TAB_PRO_VERSION, this.getString(R.string.title_pro_version), false);
        }
    }

    /**
     * Inflates a custom tab view, sets its title and optional badge, attaches it to the existing
     * tab at index and appends that tab to appData's shared list. index must name a tab that
     * setupWithViewPager created, which is why the pro tab is attached only when its page was
     * added.
     */
    private TabLayout.Tab setTabView(int index, String title, boolean isNewIcon) {

        CustomTabView tabView = (CustomTabView) inflater.inflate(R.layout.tabview, null);
        tabView.getTxtTab().setText(title);

        if (isNewIcon) {

            tabView.getIconNew().setVisibility(View.VISIBLE);
        }

        TabLayout.Tab tab = tabLayout.getTabAt(index);
        tab.setCustomView(tabView);
        // The shared list grows by one on each call, so it gets five or six entries per
        // setupViewPager run.
        appData.getTabList().add(tab);
        return tab;
    }

    public void changeTab(int index) {

        // Goes straight to tabChanged with the tab at index; onBackPressed uses it to return to
        // the first tab.
        tabChanged(tabLayout.getTabAt(index));
    }

    /**
     * Smooth-scrolls the pager (which creates the page's view), records the new index and notifies
     * that tab's fragment. Every tab except 0 resets the toolbar title.
     */
    private void tabChanged(TabLayout.Tab tab) {

        int index = tab.getPosition();
        // The second argument requests a smooth scroll to the page.
        viewPager.setCurrentItem(index, true);
        currentTabIndex = index;

        // Each case calls the fragment stored for that index. The pro case can only be reached
        // when that page exists, since its tab is created only for non-pro installs.
        switch (currentTabIndex) {

            case AppConstant.TAB_CONTACTS_LIST:
                contactListFragment.tabChanged();
                break;
            case AppConstant.TAB_MANAGE_CONTACTS:

            	getSupportActionBar().setTitle(this.getString(R.string.title_toolbar));
            	manageContactsFragment.tabChanged();
                break;
            case AppConstant.TAB_MERGED_CONTACTS:

                getSupportActionBar().setTitle(this.getString(R.string.title_toolbar));
                mergedContactsFragment.tabChanged();
                break;
            case AppConstant.TAB_EXPORT_CONTACTS:

                getSupportActionBar().setTitle(this.getString(R.string.title_toolbar));

                backUpContactsFragment.tabChanged();
                break;
            case AppConstant.TAB_DELETE_CONTACTS:
            	getSupportActionBar().setTitle(this.getString(R.string.title_toolbar));
                deleteContactsFragment.tabChanged();
                break;
            case AppConstant.TAB_PRO_VERSION:
                getSupportActionBar().setTitle(this.getString(R.string.title_toolbar));
                proVersionFragment.tabChanged();
                break;
        }
    }

    /**
     * Resets the leaving tab's text colour, records that tab's index in currentTabIndex and calls
     * tabUnSelected on the fragment at that index.
     */
    private void tabUnSelected(TabLayout.Tab tab) {

        CustomTabView tabView = (CustomTabView) tab.getCustomView();
        // Tabs with no custom view attached yet are skipped for the colour change but still get
        // the index update and fragment call below.
        if (tabView != null) {

            tabView.getTxtTab().setTextColor(ContextCompat.getColor(this, R.color.tab_unselected));
        }

        int index = tab.getPosition();
        currentTabIndex = index;

        AppDebugLog.println("In tabUnSelected : " + currentTabIndex);

        switch (currentTabIndex) {

            case AppConstant.TAB_CONTACTS_LIST:
                contactListFragment.tabUnSelected();
                break;
            case AppConstant.TAB_MANAGE_CONTACTS:

                manageContactsFragment.tabUnSelected();
                break;
            case AppConstant.TAB_MERGED_CONTACTS:
                mergedContactsFragment.tabUnSelected();
                break;
            case AppConstant.TAB_EXPORT_CONTACTS:

                backUpContactsFragment.tabUnSelected();
                break;
            case AppConstant.TAB_DELETE_CONTACTS:
                deleteContactsFragment.tabUnSelected();
                break;
            case AppConstant.TAB_PRO_VERSION:
                proVersionFragment.tabUnSelected();
                break;
        }
    }

    //***********************************************
    //******* OnTabSelectedListener Methods *********
    //***********************************************

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        // The logged index is the value from before tabChanged below updates it.
        AppDebugLog.println("In onTabSelected : " + currentTabIndex);

        CustomTabView tabView = (CustomTabView) tab.getCustomView();
        // Same null guard as in tabUnSelected; the fragment is notified through tabChanged either
        // way.
        if (tabView != null) {

            tabView.getTxtTab().setTextColor(ContextCompat.getColor(this, R.color.tab_selected));
        }

        tabChanged(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

        tabUnSelected(tab);
    }

    /**
     * Selecting the current tab again does nothing.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Public so other code can show the update panel; the activity itself only hides it.
     */
    public void showUpdateBGR()
    {
        bgrUpdate.setVisibility(View.VISIBLE);
    }
    public void hideUpdateBGR()
    {
        bgrUpdate.setVisibility(View.GONE);
    }
    /**
     * The View parameter fits the signature needed for a layout onClick attribute; the actual work
     * is done by the contact list fragment.
     */
    public void updateClicked(View v)
    {
        AppDebugLog.println("Update DB Selected : ");
        contactListFragment.updateDB();
    }
    public void replaceClicked(View v)
    {
        AppDebugLog.println("Replace DB Selected : ");
        contactListFragment.replaceDB();
    }
    //***********************************************
    //******* Pro Version Dialog Methods ************
    //***********************************************

    private void showProVersionPurchaseDialog() {

        // The prompt appears only on non-pro installs and only while appData's flag is set;
        // clearing the flag after showing means it does not return until something sets the flag
        // again.
        if (!appData.isProVersion()) {

            boolean shouldPurchaseDialogShow = appData.shouldShowProPurchaseDialog();

            AppDebugLog.println("In showProVersionPurchaseDialog : " + shouldPurchaseDialogShow);

            if (shouldPurchaseDialogShow) {

                // The activity is passed as both button listeners; onClick tells the buttons apart
                // by which.
                proVersionDialog = appData.showConfirmationAlert(this, this.getString(R.string.alert_title_msg), this.getString(R.string.alert_body_buy_pro_version), this.getString(R.string.btn_check), this.getString(R.string.btn_no_thanks), this, this);
                // Back and outside taps cannot dismiss it, so the user has to pick one of the two
                // buttons.
                proVersionDialog.setCancelable(false);
                proVersionDialog.show();
                appData.setShouldShowProPurchaseDialog(false);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Dialogs other than the pro prompt are ignored here.
        if (dialog == proVersionDialog) {

            if (which == DialogInterface.BUTTON_POSITIVE) {

                dialog.cancel();
                // The positive button moves the pager to the pro page, which exists because the
                // prompt is only shown when the app is not pro.
                viewPager.setCurrentItem(AppConstant.TAB_PRO_VERSION, true);
            }
            else {

                dialog.cancel();
            }
        }
    }

    //******************************************
    //******* Latest Application  **************
    //******************************************

    public void latestAppDialogOptionClicked(View view) {

        // The tag is turned into a string and parsed; a tag of 1 or 2 selects an action, and any
        // other number only hides the overlay below.
        int option = Integer.parseInt(view.getTag().toString());

        switch (option) {

            case OPTION_LATEST_APP_DOWNLOAD:
                // Download opens the promoted app's package page and leaves the counter unchanged;
                // only close resets it.
                appData.openApplicationInPlayStore(this, appData.getLatestApplication().getAppPakageName());
                break;
            case OPTION_LATEST_APP_CLOSE:
                appData.setNoOfTimesAppOpenedLatestApp(0);
                break;
        }

        // The overlay is hidden whichever option was clicked.
        bgr.setVisibility(View.GONE);
    }

    public void sendLatestApplicationRequest() {

        // When offline, no request is sent and the chain goes straight to the update check.
        boolean isNetwork = appData.getConnectionDetector().isConnectingToInternet();

        AppDebugLog.println("isNetwork in sendLatestApplicationRequest :" + isNetwork);
        if (!isNetwork) {
            checkForApplicationUpdate();
        }
        else {

            // The body carries this app's package name and appData's language, for example
            // <data><appPkgName>pkg</appPkgName><lang>xx</lang></data>.
            String postContent = String.format(Locale.getDefault(), "<data><appPkgName>%s</appPkgName><lang>%s</lang></data>", this.getPackageName(), appData.getAppLanguage());

            String requestURL = "http://ads.example/webservices/getlatestapp.php";

            AppDebugLog.println("requestURL in sendLatestApplicationRequest :" + requestURL);
            AppDebugLog.println("postContent in sendLatestApplicationRequest :" + postContent);

            // Because the delegate is this activity, the reply arrives in backgroundActivityComp.
            RequestTask requesttask = new RequestTask(requestURL, AppConstant.HttpRequestType.LatestApplicationRequest, null);
            requesttask.delegate = this;

            // From that API level AsyncTask.execute runs tasks one at a time, so the thread pool
            // executor is used to let this request run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                requesttask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestURL, postContent);
            }
            else {

                requesttask.execute(requestURL, postContent);
            }
        }
    }

    /**
     * Decides whether to show the promoted-app overlay, using the open count, the promoted app's
     * data, a content comparison, the network state and a second open counter. Each branch ends by
     * showing the overlay, starting an image download, calling checkForApplicationUpdate, or doing
     * nothing.
     */
    public void showLatestApplicationDialog() {

        int applicationShowCount = appData.getNoOfTimesAppOpened();

        // Skipped entirely when the open count is a multiple of the rate constant, including a
        // count of 0. For a constant N, counts 0, N and 2N do nothing here.
        if (applicationShowCount % AppConstant.NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG !=0) {

            LatestApplication latestApplication = appData.getLatestApplication();

            AppDebugLog.println("latestApplication In showLatestApplicationDialog : " + latestApplication);

            if (latestApplication != null) {

                String imgUrl = latestApplication.getAppImgUrl();
                String appPackageName = latestApplication.getAppPakageName();


                int type = latestApplication.getType();

                AppDebugLog.println("latestApplication In showLatestApplicationDialog : " + type+" : "+imgUrl+" : "+appPackageName);
                // Type 3 is shown on every device type, other types only on a matching device
                if ((type == AppConstant.DEVICE_ALL || type == appData.getDeviceType()) && (imgUrl.length() > 0) && (appPackageName.length() > 0)) {

                    int noOfTimesAppOpenedLatestApp = appData.getNoOfTimesAppOpenedLatestApp();
                    boolean isNetwork = appData.getConnectionDetector().isConnectingToInternet();

                    AppDebugLog.println("latestAppContent In showLatestApplicationDialog : "+appData.latestAppContent);
                    AppDebugLog.println("appData.getLatestAppContent() In showLatestApplicationDialog : "+appData.latestAppContent+" : "+appData.getLatestAppContent());

                    // The public field is compared case-insensitively with getLatestAppContent.
                    // Once an overlay has been shown, setLatestAppContent stores the field, so the
                    // same content afterwards goes to the update check instead.
                    if (appData.latestAppContent != null && !appData.latestAppContent.equalsIgnoreCase(appData.getLatestAppContent())) {

                        AppDebugLog.println("Before noOfTimesAppOpened In showLatestApplicationDialog : " + noOfTimesAppOpenedLatestApp);

                    	// Shows only when online and the counter is positive and a multiple of the
                    	// constant. With constant N, a counter reset to 0 takes the else branch
                    	// and rises by one per call, so 0, 1, and so on up to N-1 pass through,
                    	// and N shows the overlay.
                    	if (isNetwork && noOfTimesAppOpenedLatestApp > 0 && noOfTimesAppOpenedLatestApp%AppConstant.NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG==0) {

                    		DownloadableView downloadableView = this.findViewById(R.id.imgLatestApplication);
                    		ImageView imageView = downloadableView.getImgView();
                    		// A cached bitmap lets the overlay appear at once; null means the
                    		// image must be downloaded first.
                    		Bitmap thumbImage = imageLoader.getCachedImage(imageView, imgUrl);

                            if (thumbImage != null) {
                                AppDebugLog.println("Image available : " + thumbImage);
                                imageView.setImageBitmap(thumbImage);
                                bgr.setVisibility(View.VISIBLE);

                                // Raising the counter after showing moves it off the multiple, so
                                // with N the next call sees N+1 and does not show it again.
                                noOfTimesAppOpenedLatestApp += 1;
                                appData.setNoOfTimesAppOpenedLatestApp(noOfTimesAppOpenedLatestApp);
                                // Stores the content just shown so the comparison above later
                                // treats it as already seen.
                                appData.setLatestAppContent(appData.latestAppContent);

                                AppDebugLog.println("noOfTimesAppOpened In showLatestApplicationDialog : " + noOfTimesAppOpenedLatestApp);

                            }
                            else {

                                ProgressBar progressView = downloadableView.getProgress();
                                progressView.setVisibility(View.VISIBLE);
                                progressView.bringToFront();
                                AppDebugLog.println("Download Image : " + thumbImage);
                                // The download reports back through imageDownloaded; on this path
                                // the counter stays unchanged until then.
                                imageView.setTag(imgUrl);
                                imageLoader.DisplayImage(imgUrl, false, imageView, progressView);
                            }
                        }
                        else {

                            // Reached when offline or when the counter is not at a positive
                            // multiple; the count still advances by one, then the update check
                            // runs.
                            noOfTimesAppOpenedLatestApp += 1;
                            appData.setNoOfTimesAppOpenedLatestApp(noOfTimesAppOpenedLatestApp);
                            AppDebugLog.println("noOfTimesAppOpened In showLatestApplicationDialog : " + noOfTimesAppOpenedLatestApp);
                            checkForApplicationUpdate();
                        }
                    }
                    else {

                        checkForApplicationUpdate();
                    }
                }
            }
        }
    }

    //***********************************************
    //******** ImageLoaderInterface Methods *********
    //***********************************************

    @Override
    public void imageDownloaded(ImageView imgView, String url, Bitmap bitmap, ProgressBar progress) {

        AppDebugLog.println("In imageDownloaded of MainActivity : " + bitmap+" : "+imgView+" : "+url);

        // On a failed download the progress bar is shown again and the view re-tagged; no new
        // download is started here.
        if (bitmap == null) {
            AppDebugLog.println("Re Download Image : ");
            imgView.setTag(url);
            progress.setVisibility(View.VISIBLE);
            progress.bringToFront();
        }
        else {

            // The counter is bumped on every successful download, and the overlay shows only when
            // the old value, at which the download started, is a multiple of 4. For example, 4 to
            // 5 shows it, while 5 to 6 does not.
            int noOfTimesAppOpenedLatestApp = appData.getNoOfTimesAppOpenedLatestApp();
            noOfTimesAppOpenedLatestApp += 1;
            appData.setNoOfTimesAppOpenedLatestApp(noOfTimesAppOpenedLatestApp);
            AppDebugLog.println("noOfTimesAppOpened In imageDownloaded : " + noOfTimesAppOpenedLatestApp);

            if ((noOfTimesAppOpenedLatestApp - 1)%AppConstant.NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG == 0) {
                imageLoader.DisplayImage(url, false, imgView, progress);

                progress.setVisibility(View.GONE);
                imgView.setImageBitmap(bitmap);
                bgr.setVisibility(View.VISIBLE);
                appData.setLatestAppContent(appData.latestAppContent);
            }
        }
    }

    /**
     * Offers an app update when the version content in appData's field differs from the stored one
     * and parses as a higher number than the current version name. Every path ends either in the
     * update dialog or in showProVersionPurchaseDialog. For example, current "2.1" and latest
     * "2.3" parse to 2.1 < 2.3, so the dialog is shown.
     */
    private void checkForApplicationUpdate() {

        try {

            AppDebugLog.println("In checkForApplicationUpdate : " + appData.appVersionContent+" : "+appData.getAppVersionContent());

            // A null field or content equal to the stored value skips the update offer and goes to
            // the purchase prompt.
            if (appData.appVersionContent != null && !appData.appVersionContent.equalsIgnoreCase(appData.getAppVersionContent())) {

                final String curVersionName = appData.getAppVersionName();
                final String latestVersionName = appData.appVersionContent;

                AppDebugLog.println("In checkForApplicationUpdate : " + curVersionName + " : " + latestVersionName);

                if (curVersionName.length() > 0 && latestVersionName.length() > 0) {

                    // A name that is not a plain decimal, such as "2.1.0", throws
                    // NumberFormatException, which the catch below turns into the purchase prompt.
                    double curVersion = Double.parseDouble(curVersionName);
                    double latestVersion = Double.parseDouble(latestVersionName);

                    if (latestVersion > curVersion) {

                        AppDebugLog.println("Application Update Available : " + curVersion + " : " + latestVersionName);
                        // Both buttons store the latest version name, so the same version is not
                        // offered again. Only the positive button opens this app's own package
                        // page. The purchase prompt is not shown on this path.
                        appData.showConfirmationAlert(this, getString(R.string.alert_title_msg), getString(R.string.alert_body_application_update_available), getString(R.string.btn_update), getString(R.string.btn_no_thanks),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        appData.setAppVersionContent(latestVersionName);
                                        appData.openApplicationInPlayStore(MainActivity.this, getPackageName());
                                        dialog.cancel();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.cancel();
                                        appData.setAppVersionContent(latestVersionName);
                                    }
                                });

                    }
                    else {

                        showProVersionPurchaseDialog();
                    }
                }
                else {

                    showProVersionPurchaseDialog();
                }
            }
            else {

                showProVersionPurchaseDialog();
            }
        }
        catch (Exception e) {

            // Any failure, including a parse error or a null current version name, still falls
            // back to the purchase prompt.
            e.printStackTrace();
            AppDebugLog.println("Exception In checkForApplicationUpdate : " + e.getLocalizedMessage());
            showProVersionPurchaseDialog();
        }
    }

    //************************************************
    //******** RequestTaskDelegate Methods ***********
    //************************************************	

    @Override
    public void backgroundActivityComp(String response, AppConstant.HttpRequestType completedRequestType) {

		// The response string is not read; the result comes from appData's response code. Only
		// Success on a LatestApplicationRequest continues the chain, and a null code, ServerError
		// or NoLatestApplication ends it without the update check.
		if (appData.getResponseCode() != null) {
			AppDebugLog.println("Response Code : " + appData.getResponseCode());
			if (appData.getResponseCode() != AppConstant.HTTPResponseCode.ServerError
					&& appData.getResponseCode() != AppConstant.HTTPResponseCode.NoLatestApplication) {
				switch (completedRequestType) {

					case LatestApplicationRequest:
						if (appData.getResponseCode() == AppConstant.HTTPResponseCode.Success) {
							showLatestApplicationDialog();
						}
					break;

				}
			}
		}
    }

    /**
     * The progress, error-code and timeout callbacks are left empty, so a failed or timed-out
     * request ends the prompt chain silently.
     */
    @Override
    public void percentageDownloadCompleted(int percentage, Object record) {

    }

    @Override
    public void codeError(int code) {

    }

    @Override
    public void timeOut() {

    }

    public BackUpContactsFragment getBackUpContactsFragment() {
        return backUpContactsFragment;
    }

    public DeleteContactsFragment getDeleteContactsFragment() {
        return deleteContactsFragment;
    }

    public MergedContactsFragment getMergedContactsFragment() {
        return mergedContactsFragment;
    }

    public ManageContactsFragment getManageContactsFragment() {
        return manageContactsFragment;
    }

    public ContactListFragment getContactListFragment() {
        return contactListFragment;
    }

    /**
     * Returns null on pro installs, since the fragment is never created there.
     */
    public ProVersionFragment getProVersionFragment() {
        return proVersionFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        AppDebugLog.println("onActivityResult of MainActivity: "+requestCode + ","+resultCode+","+data);
        super.onActivityResult(requestCode, resultCode, data);

        // Only the pro page receives results forwarded from here; the other fragments do not get
        // them through this activity.
        if (proVersionFragment !=null){

            AppDebugLog.println("Lets call Fragment from onActivityResult of MainActivity: "+requestCode + ","+resultCode+","+data);
            proVersionFragment.onActivityResult(requestCode, resultCode, data);
        }

    }
    /**
     * Hides the ad view in every page that has one; the null checks skip fragments whose ad view
     * is not set. The contact list page is not touched.
     */
    public void hideAllAdViews(){
        if (manageContactsFragment.getmAdView() != null) {
            manageContactsFragment.getmAdView().setVisibility(View.GONE);
        }
        if (mergedContactsFragment.getmAdView() != null) {
            mergedContactsFragment.getmAdView().setVisibility(View.GONE);
        }
        if (backUpContactsFragment.getmAdView() != null) {
            backUpContactsFragment.getmAdView().setVisibility(View.GONE);
        }
        if (deleteContactsFragment.getmAdView() != null) {
            deleteContactsFragment.getmAdView().setVisibility(View.GONE);
        }
        // The pro version fragment only exists when the app is not already pro
        if (proVersionFragment != null && proVersionFragment.getmAdView() != null) {
            proVersionFragment.getmAdView().setVisibility(View.GONE);
        }
    }
}
