/*
 * Inserts one Contact into the device contacts provider as a single batch: a raw contact row
 * first, then data rows for name, nickname, organization, photo and each field of the contact's
 * groups, all linked back to that first row. After a successful batch it stores the new raw
 * contact id on the Contact and passes the contact to the shared ApplicationData. When the contact
 * has usage history, it then runs an UpdatePhoneBookContact to write that history. A contact must
 * be set, through the first constructor or setContact, before addContact runs.
 */
package com.norrozo.custom;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.Field;
import com.norrozo.data.Group;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class AddPhoneBookContact {
    private Context context;
    /**
     * Taken from the contact; it is null after the context-only constructor until setContact is
     * called, and addContact iterates it, so it must be set first.
     */
    private ArrayList<Group> groupList;

    private Contact contact;
    /**
     * Holds the group of the current pass of the loop in addContact.
     */
    private Group group;

    /**
     * Operations for one batch; addContact clears this list first, so one instance can be reused
     * for several contacts through setContact.
     */
    private ArrayList<ContentProviderOperation> ops;

    private ApplicationData appData;

    public AddPhoneBookContact(Context context, Contact contact) {
        this.context = context;
        this.contact = contact;
        this.groupList = contact.getGroupList();

        this.ops = new ArrayList<ContentProviderOperation>();

        appData=ApplicationData.getSharedInstance();
    }

    public AddPhoneBookContact(Context context) {
        this.context = context;
        this.contact = null;
        this.groupList = null;
        this.ops = new ArrayList<ContentProviderOperation>();

        appData=ApplicationData.getSharedInstance();
    }

    /**
     * Returns the number of results from the batch, which matches the number of operations queued,
     * or 0 when applyBatch throws. Example: a contact with a name, a photo and one group holding
     * two fields queues 1 + 1 + 1 + 2 = 5 operations and returns 5.
     */
    public int addContact() {
        int results = 0;
        ops.clear();

        /////// Adding raw contact
        int rawContactID = ops.size();
        // rawContactID is 0 because ops was just cleared, so it is the index of this raw contact
        // insert; each data row below uses it as a back reference and receives the id produced by
        // that insert.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI);

        /////// Adding accounts
        for (ContactAccount contactAccount : contact.getContactAccounts()) {

            // Only accounts with a non-zero id set the account columns; with several such accounts
            // each call overwrites the previous values, so the last one in the list is used.
            if (contactAccount.getId() != 0) {
                String accountName = contactAccount.getAccountName();
                String accountType = contactAccount.getAccountType();
                AppDebugLog.println("New Account Comes : "+accountType+" : "+accountName+" : "+contactAccount.getAccountDisplayName());
                builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
            }
        }

        // With no accounts at all, a null type and name put the raw contact in the local device
        // account.
        if (contact.getContactAccounts().size()<=0) {
            AppDebugLog.println("No account available so adding in Phone Account : ");
            builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
        }

        ops.add(builder.build());

        ///////// Adding Display Name
        if (contact.getName() != null) {
            // Each optional part adds a data row only when its value is non-null, so missing parts
            // produce no empty rows.
            ops.add(ContentProviderOperation.
                    newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getName())
                    .build());
        }

        ///////// Adding Nick Name
        if (contact.getNickName() != null) {
            ops.add(ContentProviderOperation.
                    newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, contact.getNickName()).build());
        }

        ///////// Adding Organization
        if (contact.getOrganization() != null) {
            // The title goes into the same Organization row as the company and is written only
            // when an organization exists, so a title on its own is not stored.
            ops.add(ContentProviderOperation.
                    newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.getOrganization())
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.getTitle()).build());
        }

        //////////// Adding Photo
        String imagePath=contact.getImage();
        // A photo from the stored image path takes precedence; the in-memory bitmap is used only
        // when that file cannot be decoded.
        Bitmap bm = BitmapFactory.decodeFile(imagePath);
        if(bm==null)
        {
            bm=contact.getContactImage();
        }

        if (bm != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect; the whole encoded image goes
            // into the Photo row.
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            ops.add(ContentProviderOperation.
                    newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray()).build());


        }

        ////////// Adding other Sections details
        for (int i = 0; i < groupList.size(); i++) {
            group = groupList.get(i);
            String groupType=group.getGroupType();

            // The check ignores case, and a match on either the type or the name is enough to skip
            // the group.
            if(group.getGroupType().equalsIgnoreCase("Account")||(group.getGroupName().equalsIgnoreCase("Account")))
            {
                // account groups are handled through the raw contact itself
            }
            else {
                ArrayList<Field> tempList = group.getFields();
                if (tempList.size() > 0) {
                    for (int j = 0; j < tempList.size(); j++) {
                        Field field = tempList.get(j);

                        // The group type becomes the row's MIME type, and each field becomes its
                        // own row with its value in DATA1, type in DATA2 and label in DATA3; a
                        // group with no fields adds nothing.
                        ops.add(ContentProviderOperation.
                                newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                                .withValue(ContactsContract.Data.MIMETYPE, groupType)
                                .withValue(ContactsContract.Data.DATA2, field.getFieldType())
                                .withValue(ContactsContract.Data.DATA1, field.getFieldValue())
                                .withValue(ContactsContract.Data.DATA3, field.getFieldLabel())
                                .build());
                    }
                }
            }
        }

        try {
            // All rows go in one applyBatch call so the back references resolve within this batch;
            // any exception is caught below and leaves results at 0.
            ContentProviderResult[] batchResults = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            AppDebugLog.println("AddToPhoneBook results size : "+batchResults.length+" : "+contact.getName());
            results = batchResults.length;

            if(batchResults.length>0)
            {
                // batchResults[0] belongs to the raw contact insert, which is always the first operation, so
                // its uri ends in the new raw contact id. That id is stored as both row id and
                // lookup key.
                String contactRowId=Long.toString(ContentUris.parseId(batchResults[0].uri));
                AppDebugLog.println("New Added PhoneBook Contact : "+contactRowId+" : "+batchResults[0].uri.getLastPathSegment()+" : "+batchResults[0].uri);

                contact.setContactRowId(contactRowId);
                contact.setLookupKey(contactRowId);
                appData.setIdOfContact(contact);

                // Usage history means a positive count or a non-empty last-used string; the update
                // runs only after the row id has been set above, because it selects rows by that
                // id.
                if(contact.getNoOfTimesUsed()>0||contact.getLastUsedDateTimeStr().length()>0)
                {
                    // 2 = update contact usages
                    UpdatePhoneBookContact updatePhoneBookContact=new UpdatePhoneBookContact(context,contact,
                            AppConstant.CONTACT_UPDATE_USAGES);
                    updatePhoneBookContact.updateContact();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();

            AppDebugLog.println("Exception in  Add PhoneBook Contact : "+e.getLocalizedMessage());
        }

        return results;
    }

    /**
     * Replaces both the contact and its group list, so the next addContact works entirely on the
     * new contact.
     */
    public void setContact(Contact contact) {
        this.contact = contact;
        this.groupList = contact.getGroupList();
    }
}
