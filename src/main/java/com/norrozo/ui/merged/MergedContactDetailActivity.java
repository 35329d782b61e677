/*
 * Shows one merged contact and the duplicates it was built from, in two lists, and lets the user
 * either save the merge or undo it. The contact is found by the "id" extra in the shared
 * ApplicationData, and the screen closes at once if none is found. Saving runs
 * SaveMergedContactsTask behind a progress dialog: it deletes the duplicates from storage, may add
 * the merged contact to the phone book, and then closes the screen. Restoring puts the duplicates
 * back and returns to MainActivity. Tapping a row fills the shared list in ApplicationData and
 * opens ContactDetailsActivity at that row. When the device is online and the app is not the pro
 * version, a banner ad is requested.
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
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrozo.custom.ActivityAdMobInterface;
import com.norrozo.custom.AddPhoneBookContact;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactId;
import com.norrozo.network.ConnectionDetector;
import com.norrozo.ui.MainActivity;
import com.norrozo.ui.contacts.ContactDetailsActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.util.ArrayList;

public class MergedContactDetailActivity extends AppCompatActivity implements
    ActivityAdMobInterface, AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

  private Toolbar toolbar;
  // Main ListView
  private ListView duplicateContactsListView;
  /**
   * Holds only the merged contact, through the one-element mergedContacts list.
   */
  private ListView mergeContactsListView;
  /**
   * Used by ListAdapter.getView to inflate each row.
   */
  private LayoutInflater inflater;
  /**
   * Its layout rules change depending on whether the ad is shown, so it must sit inside a
   * RelativeLayout.
   */
  private LinearLayout buttonLayout;
  // ListAdapter
  private ListAdapter duplicateContactListAdapter, mergeContactListAdapter;
  private ConnectionDetector connectionDetector;
  private ApplicationData appData;
  /**
   * Created on first use by showProgressdialog and then reused; the save task reads it, so it must
   * exist before that task runs.
   */
  private ProgressDialog mProgressDialog;
  /**
   * The contact being shown; every action on this screen works on it and its duplicate list.
   */
  private Contact mergedContact;
  private ArrayList<Contact> duplicateContacts, mergedContacts;
  private AdView mAdView;
  private MenuItem btnSave,btnCheckBox;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_merged_contact_detail);
    
    toolbar = findViewById(R.id.toolbar);
    duplicateContactsListView = findViewById(R.id.duplicateContactList);
    mergeContactsListView = findViewById(R.id.mergeContactList);
    mAdView = findViewById(R.id.adView);
    
    // initialize() needs the views found above, including mAdView and the toolbar.
    initialize();
  }

  private void initialize() {
    appData = ApplicationData.getSharedInstance();
    appData.setActivityOrientation(this);
    inflater = LayoutInflater.from(this);
    connectionDetector = new ConnectionDetector(this);
    buttonLayout=findViewById(R.id.buttonLayout);
    
    Intent intent = getIntent();
    // -1 is the id looked up when the intent carries no "id" extra.
    int contactId = -1;
    if (intent.hasExtra("id")) {
      contactId = intent.getIntExtra("id", -1);
    }
    mergedContact = appData.getContactForId(contactId);
    if (mergedContact == null) {
      // Nothing else is set up on this path, so the fields stay null while the activity finishes.
      finish();
    } else {
      setToolbar();
   // For internet
      if (connectionDetector.isConnectingToInternet()) {
        // The ad stays hidden even when online; only displayAd(true), called back through the
        // listener given `this`, makes it visible.
        mAdView.setVisibility(View.GONE);
        if (!appData.isProVersion()) {
          AdRequest request = new AdRequest.Builder().build();
          mAdView.loadAd(request);
          mAdView.setAdListener(new CustomAdListener(this));
        }
      } else {
        mAdView.setVisibility(View.GONE);
        // With no connection no ad will take up the space, so the buttons are pinned to the bottom
        // of the parent.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonLayout.setLayoutParams(layoutParams);
      }
      
      mergedContacts = new ArrayList<Contact>();
      // The merged contact is wrapped in a list so its ListView can use the same adapter as the
      // duplicates.
      mergedContacts.add(mergedContact);
      // The adapter keeps a copy, so the save clearing the contact's duplicate list off the UI
      // thread leaves this screen's lower list as it was until the screen closes.
      duplicateContacts = new ArrayList<Contact>(mergedContact.getDuplicateContacts());
      setMergedContactsList();
      setDuplicateContactsList();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The view is looked up again before it is handed to renewAd, so renewAd gets the current
    // view.
    mAdView = findViewById(R.id.adView);
    appData.renewAd(mAdView);
  }

  // ------------------------SetToolBar-------------------//

  private void setToolbar() {
    setSupportActionBar(toolbar);
    // Get a support ActionBar corresponding to this toolbar
    ActionBar ab = getSupportActionBar();

    // getSupportActionBar() is read right after setSupportActionBar, so it refers to this toolbar.
    ab.setTitle(getString(R.string.title_toolbar));

    toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

    // -------Icon Setting-----
    Drawable btnBack = ContextCompat.getDrawable(this, R.drawable.icon_back);
    // SRC_ATOP keeps the icon's shape and alpha but replaces its colours with the menu button
    // colour.
    btnBack.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color),
        PorterDuff.Mode.SRC_ATOP);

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

  private void setMergedContactsList() {
    // The adapter and click listener are set up once; later calls only refresh the rows.
    if (mergeContactListAdapter == null) {
      mergeContactListAdapter = new ListAdapter(mergedContacts);
      mergeContactsListView.setAdapter(mergeContactListAdapter);
      mergeContactsListView.setOnItemClickListener(this);

    }
    mergeContactListAdapter.notifyDataSetChanged();
  }

  private void setDuplicateContactsList() {
    if (duplicateContactListAdapter == null) {
      duplicateContactListAdapter = new ListAdapter(duplicateContacts);
      duplicateContactsListView.setAdapter(duplicateContactListAdapter);
      duplicateContactsListView.setOnItemClickListener(this);
    }
    // Refreshes the rows from the copied list, not from the contact's own duplicate list.
    duplicateContactListAdapter.notifyDataSetChanged();
  }

  public void saveClicked(View view) {
    ApplicationData.showConfirmationAlert(this,
        getString(R.string.alert_title_confirm),
        getString(R.string.alert_body_save_merged_contacts),
        getString(R.string.button_ok),
        getString(R.string.button_cancel),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The click arrives on the UI thread, so runOnUiThread runs the dialog setup at once
            // and mProgressDialog exists before the task reads it.
            showProgressdialog(getResources().getString(
                R.string.msg_saving_merged_contacts));
            new SaveMergedContactsTask().execute();
          }
        });
  }

  public void restoreClicked(View view) {
    ApplicationData.showConfirmationAlert(this,
        getString(R.string.alert_title_confirm),
        getString(R.string.alert_body_ignore_merged_contacts),
        getString(R.string.button_ok),
        getString(R.string.button_cancel),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Undoing the merge happens only after the user confirms with OK.
            restoreContact();
          }
        });
  }

  /**
   * Undoes the merge. Each duplicate is marked unmerged and saved, put back into the main contact
   * list if it is not already there, and has its own duplicate list cleared. Then a new merged
   * record is removed from storage (a kept original only loses its duplicates) and from the
   * in-memory merged list.
   */
  private void restoreContact() {
    AppDebugLog
        .println("duplicate contact of merge contacts in restoreClicked :"
            + mergedContact.getDuplicateContacts().size());
    appData.isAnyContactModified = true;
    ArrayList<Contact> duplicateContacts = mergedContact
        .getDuplicateContacts();
    for (int i = 0; i < duplicateContacts.size(); i++) {

      Contact contact = mergedContact.getDuplicateContacts().get(i);
      contact.setMerged(false);
      // The unmerged flag is saved before the contact goes back into the main list, so the stored
      // and in-memory states agree.
      appData.updateContact(contact);
      // The contains check stops a contact that is still in the main list from being added a
      // second time.
      if (!appData.getContacts().contains(contact)) {
        AppDebugLog
            .println("contact add in getContacts() restoreClicked :"
                + contact.getName());
        appData.getContacts().add(contact);
      }
      // This clears the restored contact's own duplicates, not the merged contact's list being
      // looped over.
      contact.getDuplicateContacts().clear();
    }
    // The all-fields merge keeps one of the originals, a phone-book contact, as the merged contact.
    if (mergedContact.getContactRowId().length() > 0) {
      mergedContact.getDuplicateContacts().clear();
      appData.updateContact(mergedContact);
    } else {
      // A merged record with an empty row id lives only in app storage, so it is deleted entirely.
      appData.deleteContact(mergedContact);
    }
    appData.getMergedContacts().remove(mergedContact);
    Intent intent  = new Intent(this,MainActivity.class);
    // CLEAR_TOP closes the activities stacked above MainActivity in the task, this one included,
    // so the user does not come back to a merge that no longer exists.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mAdView != null) {
      mAdView.resume();
    }
    
  }

  @Override
  protected void onPause() {
    if (mAdView != null) {
      // The ad is paused before super.onPause, and in onDestroy it is destroyed before
      // super.onDestroy, so the AdView is stopped while the activity is still valid.
      mAdView.pause();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (mAdView != null) {
      mAdView.destroy();
    }
    super.onDestroy();
  }

  @Override
  public void displayAd(boolean showAd) {
    AppDebugLog.println("adView :" + mAdView.getAdUnitId());
    if (showAd) {
      mAdView.setVisibility(View.VISIBLE);
  	  RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
      // The buttons move above the visible ad; passing 0 then removes the bottom-of-parent rule,
      // because both rules cannot hold at once.
      layoutParams.addRule(RelativeLayout.ABOVE, R.id.adView);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
      buttonLayout.setLayoutParams(layoutParams);    
    } else {
      mAdView.setVisibility(View.GONE);
    }

  }

  /**
   * Runs off the UI thread; onPostExecute then updates the shared flags and lists and closes the
   * screen on the UI thread.
   */
  private class SaveMergedContactsTask extends AsyncTask<Void, Integer, Void> {

    int total = 1;
    /**
     * Adds up the count returned by deleteMultipleContacts; it is only written to the debug log.
     */
    int totalDeletedContacts = 0;

    @Override
    protected Void doInBackground(Void... params) {
      AppDebugLog.println("total in SaveMergedContactsTask : " + total);
      mProgressDialog.setMax(total);
      ArrayList<Contact> duplicateContacts = mergedContact
          .getDuplicateContacts();
      AppDebugLog
          .println("duplicateContacts in SaveMergedContactsTask : "
              + mergedContact.getName() + " : "
              + duplicateContacts.size());
      // The whole duplicate list is passed in one call before the loop below cleans up each
      // contact's stored records.
      totalDeletedContacts += appData.deleteMultipleContacts(duplicateContacts);
      
      for (Contact contact : duplicateContacts) {
        String contactRowId = contact.getContactRowId();
        // An empty row id means the duplicate has no phone-book entry, so no ContactId is looked
        // up. A non-empty id must be numeric, or parseInt throws and the task fails.
        if (contactRowId.length() > 0) {
          ContactId contactId = appData.getContactIdFromId(Integer
              .parseInt(contact.getContactRowId()));
          if (contactId != null) {
            appData.deleteContactId(contactId);
          }
        }
        // Each duplicate is also deleted from app storage, whether or not it had a phone-book
        // entry.
        appData.deleteContact(contact);
      }
      // This clears the merged contact's own list, because the local variable is the list
      // getDuplicateContacts returned; the adapter's copy is not affected.
      duplicateContacts.clear();
      if (mergedContact.isShouldAddToPhoneBook()) {
        AddPhoneBookContact phoneBook = new AddPhoneBookContact(appData
            .getContext());
        phoneBook.setContact(mergedContact);
        int result = phoneBook.addContact();
        if (result > 0) {
          // The row id is read after addContact returns, and a ContactId is stored only when
          // addContact reported a positive result.
          String phoneBookContactId = mergedContact.getContactRowId();
          if (phoneBookContactId.length() > 0) {
            ContactId contactId = new ContactId();
            int contactIdToSave = Integer.parseInt(phoneBookContactId);
            contactId.setContactId(contactIdToSave);
            appData.insertContactId(contactId);
          }
        }
        
        // The contact is unchecked and saved whether or not the phone-book add succeeded.
        mergedContact.isChecked = false;
        appData.updateContact(mergedContact);
      }
      // This is the task's only progress update, sent just before it returns.
      publishProgress(2);
      return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);

      if (mProgressDialog != null) {
        mProgressDialog.setMax(total);
        mProgressDialog.setProgress(values[0]);
      }
    }

    @Override
    protected void onPostExecute(Void result) {
      // The dialog is closed before finish(), while the activity is not yet finishing, so the
      // isFinishing check lets the cancel happen.
      cancelProgressDialog();
      appData.isAnyContactModified = true;
      appData.isAnyContactMerged = true;
      // A saved contact leaves the merged list, as restore does with its merged contact.
      appData.getMergedContacts().remove(mergedContact);
      AppDebugLog
          .println("totalDeletedContacts in onPostExecute of SaveMergedContactsTask : "
              + totalDeletedContacts);
      finish();
    }

  }

  /*********************
   * Custom Dialog
   *****************************************/

  private void showProgressdialog(final String msg) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {

        if (mProgressDialog == null) {
          mProgressDialog = new ProgressDialog(
              MergedContactDetailActivity.this);
          mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(msg);
        // When the activity is finishing the dialog is set up but not shown.
        if (isFinishing() == false) {
          mProgressDialog.show();
        }
      }
    });
  }

  private void cancelProgressDialog() {
    // Once the activity is finishing the dialog is left alone and not cancelled.
    if (isFinishing() == false && mProgressDialog != null) {
      mProgressDialog.cancel();
    }
  }

  private void updateProgressDialog(final int max, final int progress) {
    if (mProgressDialog != null) {
      mProgressDialog.setMax(max);
      mProgressDialog.setProgress(progress);
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_NEGATIVE) {
      dialog.cancel();
    }
    // Any button, positive or negative, ends up cancelling the dialog.
    dialog.cancel();
  }

  // -------------------ListAdapter's Property----------------//
  private class ListAdapter extends BaseAdapter {

    /**
     * The list passed in is kept by reference, so changes to it show after notifyDataSetChanged.
     */
    private ArrayList<Contact> contacts;

    public ListAdapter(ArrayList<Contact> contacts) {
      super();

      this.contacts = contacts;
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
      // The row position is used as the item id; no stable ids are kept.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      cellHolder holder;
      // Views are inflated only when no row is recycled, and their lookups are cached in the
      // holder set as the tag.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.cell_merged_contacts, null);
        holder = new cellHolder();
        holder.name = convertView.findViewById(R.id.name);
        holder.contactImage = convertView
            .findViewById(R.id.contactImage);
        holder.contactCircle = convertView
            .findViewById(R.id.contactImageCircle);
        holder.checkbox = convertView.findViewById(R.id.checkBox);
        holder.arrow = convertView.findViewById(R.id.imgArrow);

        convertView.setTag(holder);
      } else {
        holder = (cellHolder) convertView.getTag();
      }
      Contact contact = contacts.get(position);

      holder.name.setText(contact.getName());
      AppDebugLog.println("In getView : " + contact.getId() + " : "
              + contact.isMerged() + " : " + contact.getName()
              + " : " + contact.getContactImgCircleColor());
         
      // If contact has Image
      String imgPath = contact.getImage();
      // The image is decoded from the file path on the UI thread for each row that is bound.
      Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
      // Both views are hidden first because a recycled row may still have either one visible from
      // its last contact.
      holder.contactImage.setVisibility(View.GONE);
      holder.contactCircle.setVisibility(View.GONE);

      // When decoding yields no bitmap, a coloured circle with the first letter is shown instead.
      if (bitmap == null) {
        holder.contactCircle.setVisibility(View.VISIBLE);
        String name = contact.getName();
        if (name.length() <= 0) {
          // An empty name becomes "#" so that substring(0, 1) has a character to take; for
          // example, "Anna" gives "A" and "" gives "#".
          name = "#";
        }

        String firstLetterStr = name.substring(0, 1);
        holder.contactCircle.setFirstLetter(firstLetterStr);
        holder.contactCircle.setCircleColor(contact
            .getContactImgCircleColor());
        holder.contactCircle.setTag(position);
      } else {
        holder.contactImage.setVisibility(View.VISIBLE);
        holder.contactImage.setImageBitmap(bitmap);
        holder.contactImage.setTag(position);
      }

      holder.arrow.setVisibility(View.VISIBLE);
      // On this screen every row shows the arrow and no checkbox.
      holder.checkbox.setVisibility(View.GONE);
     

      return convertView;
    }

    /**
     * Caches the row's child views so getView does not look them up again on each bind.
     */
    private class cellHolder {
     
      ImageView checkbox;
      TextView name;
      ContactImageView contactCircle;
      ImageView contactImage, arrow;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position,
      long id) {
    if (adapterView == duplicateContactsListView) {
      AppDebugLog.println("You Click On : " + position);
      // The shared list is replaced with the tapped list, so position indexes into it. For
      // example, tapping the third duplicate sends position 2 with duplicateContacts copied in.
      appData.getSharedArrayList().clear();
      appData.getSharedArrayList().addAll(duplicateContacts);

      Intent intent = new Intent(this, ContactDetailsActivity.class);
      intent.putExtra("position", position);
      intent.putExtra("Flag", "MergeContact");
      startActivity(intent);
    } else if (adapterView == mergeContactsListView) {
      // The merged list has a single entry, so the position sent here is always 0.
      appData.getSharedArrayList().clear();
      appData.getSharedArrayList().addAll(mergedContacts);

      Intent intent = new Intent(this, ContactDetailsActivity.class);
      intent.putExtra("position", position);
      intent.putExtra("Flag", "MergeContact");
      startActivity(intent);
    }
  }

}
