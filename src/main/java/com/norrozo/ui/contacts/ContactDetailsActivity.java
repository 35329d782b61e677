/*
 * Shows one contact taken from a shared ApplicationData list and turns its fields into actions.
 * initialize picks the list from the "Flag" intent extra and the index from "position".
 * setContactDetails then fills the header with name, nickname, organization, title and either a
 * photo or an initials circle. setList flattens the contact's groups into two parallel lists,
 * which PhoneBookDetailsAdapter draws as header rows and field rows. Tapping a row icon goes
 * through onClick and performAction to a call, SMS, email or browser intent; on API 23 and later,
 * call and SMS first ask for runtime permission, and curPhoneNumber, curRequestCode and the
 * permission flags carry that request across the result callback, the settings screen and
 * onResume.
 */
package com.norrozo.ui.contacts;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrozo.custom.ActivityAdMobInterface;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.Field;
import com.norrozo.data.Group;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Handles three kinds of callback itself: clicks on the row icons (View.OnClickListener), ad
 * results (ActivityAdMobInterface) and dialog buttons; the two onClick overloads differ only by
 * parameter type.
 */
public class ContactDetailsActivity extends AppCompatActivity implements View.OnClickListener, ActivityAdMobInterface,android.content.DialogInterface.OnClickListener {
    private Toolbar toolbar;
    private TextView contactName,nickName,organization,title;
    private ListView listView;
    private PhoneBookDetailsAdapter adapter;

    /**
     * Flattened rows for the list: each group's name as a String, followed by that group's Field
     * objects; it is a raw type because it mixes both kinds.
     */
    private ArrayList listItems;
    /**
     * Kept the same length as listItems, so index i in one always matches index i in the other. It
     * holds the owning group's name for a Field row and "" for a header row, and performAction and
     * getView switch on it.
     */
    private ArrayList<String> fieldTypes;
    /**
     * Stays null when the intent carries no "Flag" extra.
     */
    private String flag;
    /**
     * Index into the chosen list; it is also stored as the tag of the photo view.
     */
    private int position;
    private AdView mAdView;
    private ImageView contactImage;
    private ContactImageView contactCircle;
    private ApplicationData appData;
    private Contact contact;
    /**
     * Number of the phone field tapped last, kept so the call or SMS can be retried once the
     * permission result arrives.
     */
    private String curPhoneNumber;
    /**
     * Which permission request is pending, 0 when none; the dialog button handler reads it to
     * retry the matching action.
     */
    private int curRequestCode;
    /**
     * The two request codes route onRequestPermissionsResult to the call branch or the SMS branch,
     * so they must differ.
     */
    private final int MY_PERMISSIONS_REQUEST_CALL_PHONE=1001;
    private final int MY_PERMISSIONS_REQUEST_SMS=1002;
    /**
     * Set once the user is sent to the app's settings screen and never cleared afterwards; from
     * then on every onResume clears isGoToSettingsAlertShown.
     */
    private boolean isPermissionCheck;
    /**
     * Armed by performAction when the previous denial was permanent; the settings alert shows only
     * when this flag and isNeverAskAgain are both true.
     */
    private boolean isGoToSettingsAlertShown;
    /**
     * True after a denial for which the system would no longer show the dialog; it is reset at the
     * start of each permission result.
     */
    private boolean isNeverAskAgain = false;

    /**
     * The views must be looked up before initialize runs, because initialize either finishes early
     * or fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);
        toolbar=findViewById(R.id.toolbar);
        contactName=findViewById(R.id.name);
        nickName=findViewById(R.id.nickName);
        organization=findViewById(R.id.organization);
        title=findViewById(R.id.title);
        listView=findViewById(R.id.contactDetails);
        mAdView=findViewById(R.id.adView);
        contactImage=findViewById(R.id.contactImage);
        contactCircle=findViewById(R.id.contactImageCircle);
        initialize();
    }

    private void initialize(){
        appData=ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        Intent intent=this.getIntent();
        if(intent.hasExtra("Flag")){
            flag=intent.getStringExtra("Flag");
        }
        // With no "Flag" extra, flag is null and the first equalsIgnoreCase throws; the catch logs
        // it, contact stays null and the screen closes.
        try {
            if (flag.equalsIgnoreCase("MergeContact")) {
                // A missing "position" extra leaves position at 0. This branch does no range
                // check, so an out-of-range index throws into the catch and the screen closes.
                if (intent.hasExtra("position")) {
                    position = intent.getIntExtra("position", 0);
                }
                contact = appData.getSharedArrayList().get(position);
            } else if (flag.equalsIgnoreCase("ContactList")) {
                if (intent.hasExtra("position")) {
                    position = intent.getIntExtra("position", 0);
                    // Only a negative index and an empty list are rejected here; an index at or
                    // past the size still throws from get and ends in the catch.
                    if(position<0 || appData.getContacts().size()<=0){
                        finish();
                        return;
                    }
                    contact = appData.getContacts().get(position);
                }
            } else if (flag.equalsIgnoreCase("ImportList")) {
                if (intent.hasExtra("position")) {
                    position = intent.getIntExtra("position", 0);
                    if(position<0 || appData.getImportedContacts().size()<=0){
                        finish();
                        return;
                    }
                    contact = appData.getImportedContacts().get(position);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            AppDebugLog.println("In initialize of ContactDetailsActivity : "+e.getLocalizedMessage());
        }
        AppDebugLog.println("contact In initialize of ContactDetailsActivity : "+contact);
        // Reached with null for an unknown flag, for a missing "position" in the ContactList or
        // ImportList branch, or after an exception.
        if(contact==null){
            finish();
        }else{
            setToolbar();
            // Permission state starts clear on each creation; isNeverAskAgain keeps its
            // initializer value.
            curPhoneNumber="";
            curRequestCode=0;
            isPermissionCheck=false;
            isGoToSettingsAlertShown=false;
            listItems=new ArrayList();
            fieldTypes=new ArrayList<>();
            // The banner stays hidden until displayAd is told to show it; in the pro version no ad
            // is requested and it stays GONE.
            mAdView.setVisibility(View.GONE);
            if(!appData.isProVersion()){
                mAdView.loadAd(new AdRequest.Builder().build());
                mAdView.setAdListener(new CustomAdListener(this));
            }
            setContactDetails();
        }
    }

    /**
     * Runs only when the activity handles a configuration change itself instead of being
     * recreated; the ad view is looked up again and passed to appData to renew.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mAdView=findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    private void setToolbar(){
        setSupportActionBar(toolbar);
        // setSupportActionBar must run first, or getSupportActionBar returns null here.
        getSupportActionBar().setTitle(contact.getName());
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

    private void backClicked(){
        finish();
    }

    /**
     * The ad is paused before the superclass call; onResume resumes it.
     */
    @Override
    protected void onPause() {
        AppDebugLog.println("mAdView In onPause : "+mAdView);
        if(mAdView!=null){
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Destroys the ad view together with the activity.
     */
    @Override
    protected void onDestroy() {
        AppDebugLog.println("mAdView In onDestroy : "+mAdView);
        if(mAdView!=null){
            mAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Optional header lines are switched to VISIBLE only when they are non-empty and are never
     * hidden here, so their starting visibility comes from the layout.
     */
    private void setContactDetails(){
        contactName.setText(contact.getName());
        // getNickName, getOrganization and getTitle must return non-null strings, because length()
        // is called on each one.
        if(contact.getNickName().length()>0){
            nickName.setVisibility(View.VISIBLE);
            nickName.setText(contact.getNickName());
        }
        if(contact.getOrganization().length()>0){
            organization.setVisibility(View.VISIBLE);
            organization.setText(contact.getOrganization());
        }
        if(contact.getTitle().length()>0){
            title.setVisibility(View.VISIBLE);
            title.setText(contact.getTitle());
        }

        // Both photo views are hidden first, so exactly one of them is shown below.
        contactImage.setVisibility(View.GONE);
        contactCircle.setVisibility(View.GONE);
        // The in-memory bitmap comes first; the file at getImage is decoded only when there is
        // none, and decodeFile returns null when it cannot decode the file.
        Bitmap bm= contact.getContactImage();
        if(bm==null) {
            String imgPath = contact.getImage();
            bm = BitmapFactory.decodeFile(imgPath);
        }
        if(bm==null){
            contactCircle.setVisibility(View.VISIBLE);
            // The initials are the first letter of the name plus the first letter of the last
            // name, if there is one: "Anna" with last name "Lee" gives "AL", and an empty name
            // with last name "Lee" gives "#L".
            String name=contact.getName();
            if(name.length()<=0){
                name="#";
            }
            String firstLetterStr=name.substring(0,1);
            if(contact.getLastName().length()>0){
                firstLetterStr=firstLetterStr+contact.getLastName().substring(0,1);
            }
            contactCircle.setFirstLetter(firstLetterStr);
            contactCircle.setCircleColor(contact.getContactImgCircleColor());
        }else{
            contactImage.setVisibility(View.VISIBLE);
            contactImage.setImageBitmap(bm);
            contactImage.setTag(position);
        }
        // Called before setList, which reads the contact's groups.
        appData.setContactGroupIndexes(contact);
        setList();
    }

    /**
     * Rebuilds both parallel lists from scratch, after sorting the contact's own group list in
     * place by its natural order. For example, an Email group with one address sorted before a
     * Phone group with two numbers gives listItems ["Email", e1, "Phone", p1, p2] and fieldTypes
     * ["", "Email", "", "Phone", "Phone"].
     */
    private void setListItems(){
        listItems.clear();
        fieldTypes.clear();
        Collections.sort(contact.getGroupList());
        for(Group group:contact.getGroupList()){
           listItems.add(group.getGroupName());
            // Header rows get "", so no switch case in performAction or getView matches them.
            fieldTypes.add("");
            for(Field field:group.getFields()){
                fieldTypes.add(group.getGroupName());
                listItems.add(field);
            }
        }
    }

    /**
     * The adapter is created and attached once; later calls only rebuild the lists and notify it.
     */
    private void setList(){
        setListItems();
        if(adapter==null){
            adapter=new PhoneBookDetailsAdapter(this);
            listView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation first. On Yes the contact is deleted through appData, the shared
     * modified and deleted flags are set, and the screen closes; No only dismisses the dialog.
     */
    public void deleteContact(View v){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("Confirmation").setMessage("Are you sure to delete contact?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                appData.deleteContact(contact);
                appData.isAnyContactModified=true;
                appData.isAnyContactDeleted=true;
                finish();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }

    public void deleteContacts(View v){

    }
    public void selectImage(View v){}

    // The validation result is only logged; every value is accepted.
    private boolean verifyFieldValue(Field field){
        // indexOf compares with equals, so the first equal entry in the list decides the type.
        int index=listItems.indexOf(field);
        String fieldType=fieldTypes.get(index);
        String fieldKey=field.getFieldLabel();
        String fieldValue=field.getFieldValue();
        AppDebugLog.println("In verifyFieldValue : "+index+" : "+fieldType+" : "+fieldKey+" : "+fieldValue);
        boolean isValid=false;
        switch (fieldType){
            // An optional leading + followed by 10 to 13 digits passes, so "+1234567890" matches
            // and "123-456-7890" does not; types other than the three below leave isValid false.
            case "Phone" :
                String phoneFilter="^[+]?[0-9]{10,13}$";
                isValid= Pattern.matches(phoneFilter,fieldValue);
                break;
            case "Email":
                String emailFilter="[a-zA-Z0-9._-]+@[a-zA-Z]+\\.+[a-zA-Z]+";
                isValid= Pattern.matches(emailFilter,fieldValue);
                break;
            case "Website":
                String websiteFilter="(www.)?([a-zA-Z0-9]+).[a-zA-Z0-9]*.[a-z]{3}.?([a-z]+)?";
                isValid= Pattern.matches(websiteFilter,fieldValue);
                break;
        }

        AppDebugLog.println("isValid In verifyFieldValue : "+isValid);
        return true;
    }

    /**
     * Dispatches a tapped field by its row type. Phone reads the tag ("1" sends an SMS, anything
     * else places a call), Email opens a mail chooser and Website opens a browser; any other type
     * does nothing.
     */
    private void performAction(Field field,String tag){
        int index=listItems.indexOf(field);
        String fieldType=fieldTypes.get(index);
        String fieldKey=field.getFieldLabel();
        String fieldValue=field.getFieldValue();
        AppDebugLog.println("In performAction : "+isNeverAskAgain+" : "+index+" : "+tag+" : "+fieldType+" : "+fieldKey+" : "+fieldValue);
        switch (fieldType){
            case "Phone" :
                curPhoneNumber=fieldValue;
                // Trace: a permanent denial only sets isNeverAskAgain. The next tap arms this
                // flag, the request is denied again at once, and onRequestPermissionsResult then
                // shows the settings alert.
                if(tag.equalsIgnoreCase("1")) {
                    if(isNeverAskAgain){
                        isGoToSettingsAlertShown = true;
                    }
                    smsPhone(curPhoneNumber,true);
                }else {
                    if(isNeverAskAgain){
                        isGoToSettingsAlertShown = true;
                    }
                    callPhone(curPhoneNumber, true);
                }
                break;
            case "Email":
                sendEmail(fieldValue);
                break;
            case "Website":
                openWebSite(fieldValue);
                break;
        }
    }

    /**
     * Returns true when at least one activity resolves the bare action under MATCH_DEFAULT_ONLY.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Decides whether a Phone row shows its two icons, so devices without telephony get plain text
     * rows.
     */
    public boolean isTelephonyServiceAvailable() {
        return getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * With isPermissonRequired set on API 23+, a missing CALL_PHONE permission turns the call into
     * a request and records its code. After a grant, onRequestPermissionsResult calls again with
     * the flag false, which skips the check; below API 23, or with the flag false, the ACTION_CALL
     * intent starts at once.
     */
    private void callPhone(String phoneNumber,boolean isPermissonRequired){
        try {
            AppDebugLog.println("In callPhone : "+phoneNumber);
            if (isPermissonRequired && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    curRequestCode=MY_PERMISSIONS_REQUEST_CALL_PHONE;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                } else {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + phoneNumber));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(callIntent);
                }
            } else {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
            }
        }catch (Exception e){
            e.printStackTrace();
            AppDebugLog.println("Exception in callPhone : "+e.getLocalizedMessage());
        }
    }

    /**
     * Mirrors callPhone, using SEND_SMS and MY_PERMISSIONS_REQUEST_SMS. It opens a messaging
     * screen through ACTION_VIEW with the number in the "address" extra and sends nothing itself.
     */
    private void smsPhone(String phoneNumber,boolean isPermissonRequired){
        try {
            AppDebugLog.println("In smsPhone : "+phoneNumber);
            if (isPermissonRequired && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                    curRequestCode=MY_PERMISSIONS_REQUEST_SMS;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, MY_PERMISSIONS_REQUEST_SMS);
                } else {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    smsIntent.putExtra("address", phoneNumber);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    startActivity(smsIntent);
                }
            } else {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.putExtra("address", phoneNumber);
                smsIntent.setType("vnd.android-dir/mms-sms");
                startActivity(smsIntent);
            }
        }catch (Exception e){
            e.printStackTrace();
            AppDebugLog.println("Exception in smsPhone : "+e.getLocalizedMessage());
        }
    }

    /**
     * The address goes into EXTRA_EMAIL as a one-element array, and the chooser lets the user pick
     * the app. A missing mail client is reported with a toast; any other failure is only logged.
     */
    private void sendEmail(String emailId){
        try {
            String[] TO = new String[]{emailId};
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL,TO);
            try {
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                AppDebugLog.println("Mail Sent : ");
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this,"There is no email client installed.",Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
            AppDebugLog.println("Exception in sendEmail : "+e.getLocalizedMessage());
        }
    }

    private void openWebSite(String webSite){
        try {
            if(!webSite.startsWith("http://") && !webSite.startsWith("https://")){
                webSite="http://"+webSite;
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webSite));
            startActivity(browserIntent);
        }catch (Exception e){
            e.printStackTrace();
            AppDebugLog.println("Exception in openWebSite : "+e.getLocalizedMessage());
        }
    }

    /**
     * Both icons carry their Field under a keyed tag set in getView, and a null keyed tag is
     * ignored. The view's plain tag, read with toString, is what performAction compares to "1", so
     * it must not be null.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iconField1:
                Field field1 = (Field) v.getTag(R.id.iconField1);
                if (field1!= null) {
                    performAction(field1, v.getTag().toString());
                }
                break;
            case R.id.iconField:
                Field field = (Field) v.getTag(R.id.iconField);
                if (field != null) {
                    performAction(field, v.getTag().toString());
                }
                break;
        }
    }

    /**
     * The banner is shown only when the listener reports an ad to show.
     */
    @Override
    public void displayAd(boolean showAd) {
        if(showAd){
            mAdView.setVisibility(View.VISIBLE);
        }else{
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after either runtime request; an empty grantResults, as when the request is
     * interrupted, counts as a denial.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Cleared first, so only this result decides whether the denial was permanent.
        isNeverAskAgain=false;
        switch (requestCode){
            case MY_PERMISSIONS_REQUEST_CALL_PHONE:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppDebugLog.println("Permission Granted : ");
                    callPhone(curPhoneNumber,false);
                } else {
                    AppDebugLog.println("Call Permission Declined : ");
                    // No rationale after a denial means the system will not show the dialog again,
                    // and this is treated as never-ask-again.
                    boolean shouldShowRationale=shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE);
                    if(!shouldShowRationale){
                        isNeverAskAgain=true;
                    }
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_SMS:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppDebugLog.println("Permission Granted : ");
                    smsPhone(curPhoneNumber,false);
                } else {
                    AppDebugLog.println("Permission Declined : ");
                    boolean shouldShowRationale=shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS);
                    if(!shouldShowRationale){
                        isNeverAskAgain=true;
                    }
                }
                break;
            }
        }
        AppDebugLog.println("isNeverAskAgain isGoToSettingsAlertShown : "+isNeverAskAgain+" : "+isGoToSettingsAlertShown);
        // Both must hold: this denial was permanent, and performAction armed the alert because the
        // previous one was permanent too. The alert's button opens the app settings.
        if(isNeverAskAgain && isGoToSettingsAlertShown){
            appData.showUserAlert(this,getString(R.string.alert_title_msg),getString(R.string.alert_body_settings_permission),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goToSettings();
                }
            });
        }
    }

    /**
     * After the user has been sent to settings, each return clears the armed alert; the next tap
     * re-arms it only if isNeverAskAgain is still true.
     */
    @Override
    protected void onResume() {
        AppDebugLog.println("isPermissionCheck in OnResume : "+isPermissionCheck);
        super.onResume();
        AppDebugLog.println("mAdView in OnResume : "+mAdView);
        if(mAdView!=null) {
            mAdView.resume();
        }
        if(isPermissionCheck){
            isGoToSettingsAlertShown=false;
        }
    }

    /**
     * Opens this app's details page in system settings, where the permission can be granted by
     * hand, and sets isPermissionCheck so onResume resets the alert flag.
     */
    private void goToSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
        isPermissionCheck=true;
    }

    /**
     * On the positive button, retries the pending call or SMS with the permission check on, using
     * curRequestCode to choose which; with no pending request (0) nothing happens.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which==DialogInterface.BUTTON_POSITIVE){
            if(curRequestCode==MY_PERMISSIONS_REQUEST_CALL_PHONE){
                callPhone(curPhoneNumber,true);
            }else if(curRequestCode==MY_PERMISSIONS_REQUEST_SMS){
                smsPhone(curPhoneNumber,true);
            }
        }
    }

    /**
     * Draws listItems as two kinds of row, so a recycled view is reused only for a row of the same
     * kind; each kind caches its views in a holder stored as the view's tag.
     */
    private class PhoneBookDetailsAdapter extends BaseAdapter {

        LayoutInflater mInflater;
       private static final int TYPE_GROUP = 0;
       private static final int TYPE_FIELD = 1;


        public PhoneBookDetailsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemViewType(int position) {
            // The row kind comes from the element's class: a Field gives a field row, and a String
            // gives a group header.
            return listItems.get(position) instanceof Field ? TYPE_FIELD : TYPE_GROUP;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns.
            return 2;
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not stay stable across setList rebuilds.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);

            if (type == TYPE_GROUP) {
                GroupHolder groupHolder;
                if (convertView == null) {
                    // cell do not exist
                    groupHolder = new GroupHolder();
                    // Inflated with a null parent, so the layout params of the XML root are not
                    // applied.
                    convertView = mInflater.inflate(R.layout.cell_group_contact_details, null);
                    groupHolder.groupName = convertView.findViewById(R.id.groupName);
                    convertView.setTag(groupHolder);
                } else {
                    // use existing cell
                    groupHolder = (GroupHolder) convertView.getTag();
                }
                String groupName = (String) listItems.get(position);
                groupHolder.groupName.setText(groupName);
            } else {
                FieldHolder fieldHolder;
                if (convertView == null) {
                    // cell do not exist
                    fieldHolder = new FieldHolder();
                    convertView = mInflater.inflate(R.layout.cell_field_contact_details, null);
                    fieldHolder.field = convertView.findViewById(R.id.field);
                    fieldHolder.iconField = convertView.findViewById(R.id.iconField);
                    fieldHolder.iconField1=convertView.findViewById(R.id.iconField1);
                    convertView.setTag(fieldHolder);
                } else {
                    // use existing cell
                    fieldHolder = (FieldHolder)convertView.getTag();
                }
                // A recycled row keeps the previous row's icon state, so both icons start hidden
                // and only the matching case shows them again.
                fieldHolder.iconField1.setVisibility(View.GONE);
                fieldHolder.iconField.setVisibility(View.GONE);
                Field field = (Field) listItems.get(position);
                // The Account case below shows the value alone.
                String fieldName=field.getFieldLabel()+"  "+ field.getFieldValue();
                fieldHolder.field.setText(fieldName);
                // Read at the same index as listItems, which relies on setListItems building the
                // two lists together.
                String fieldType = fieldTypes.get(position);
                switch (fieldType){
                    case "Phone":
                        // Without telephony, a Phone row shows no icons at all.
                        if(isTelephonyServiceAvailable()){
                            fieldHolder.iconField1.setVisibility(View.VISIBLE);
                            fieldHolder.iconField.setVisibility(View.VISIBLE);
                            // Only iconField1 gets its Field and listener here; iconField gets
                            // them after the switch, for every type.
                            fieldHolder.iconField1.setTag(R.id.iconField1,field);
                            fieldHolder.iconField1.setOnClickListener(ContactDetailsActivity.this);
                            fieldHolder.iconField.setImageResource(R.drawable.btn_call);
                            fieldHolder.iconField.setColorFilter(getResources().getColor(R.color.colorPrimaryDark),PorterDuff.Mode.SRC_IN);
                            fieldHolder.iconField1.setColorFilter(getResources().getColor(R.color.colorPrimaryDark),PorterDuff.Mode.SRC_IN);
                        }
                        break;
                    case "Email":
                        fieldHolder.iconField.setVisibility(View.VISIBLE);
                        fieldHolder.iconField.setImageResource(R.drawable.btn_email);
                        fieldHolder.iconField.setColorFilter(getResources().getColor(R.color.colorPrimaryDark),PorterDuff.Mode.SRC_IN);
                        break;
                    case "Website":
                        fieldHolder.iconField.setVisibility(View.VISIBLE);
                        fieldHolder.iconField.setImageResource(R.drawable.btn_website);
                        fieldHolder.iconField.setColorFilter(getResources().getColor(R.color.colorPrimaryDark),PorterDuff.Mode.SRC_IN);
                        break;
                    case "Account":
                        fieldHolder.iconField.setVisibility(View.VISIBLE);
                        fieldHolder.iconField.setImageResource(R.drawable.group_icon);
                        // A fully transparent filter color, which leaves the icon's colors as
                        // drawn instead of the tint the other cases use.
                        fieldHolder.iconField.setColorFilter(Color.argb(0,0,0,0));

                        // label is the account type, the value is the account name
                        String accountType=field.getFieldLabel();
                        String accountName=field.getFieldValue();
                        // Looked up by account name and type; when no account matches, the generic
                        // group icon stays.
                        ContactAccount contactAccount=appData.getContactAccountByAccountNameType(accountName,accountType);
                        fieldHolder.field.setText(accountName);
                        AppDebugLog.println("ContactAccount in details : "+contact.getName()+" : "+accountName+" : "+accountType+" : "+contactAccount);

                        if(contactAccount!=null){
                            appData.setContactAccountDetails(contactAccount);
                            fieldHolder.iconField.setImageDrawable(contactAccount.getAccountIcon());
                        }
                        break;
                }
                // Set even when the icon is hidden, so a recycled view never keeps a stale Field
                // from another row.
                fieldHolder.iconField.setTag(R.id.iconField,field);
                fieldHolder.iconField.setOnClickListener(ContactDetailsActivity.this);
            }
            return convertView;
        }

        private class GroupHolder {
            public TextView groupName;
        }

        /**
         * Holds the row's text view, the main action icon and the second icon that only Phone rows
         * show.
         */
        private class FieldHolder {
            public TextView field;
            public ImageView iconField,iconField1;
        }
    }
}
