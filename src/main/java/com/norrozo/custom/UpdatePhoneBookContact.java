/*
 * Writes one kind of change for an existing contact into the contacts provider, chosen by the
 * update case given at construction: usage history or account assignment. updateContact builds the
 * operations for that case, applies them in one batch and then hands the contact to the shared
 * ApplicationData. The contact's row id must already be set, because every operation selects rows
 * by it.
 */
package com.norrozo.custom;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.provider.ContactsContract;

import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.Field;
import com.norrozo.data.Group;

import java.util.ArrayList;
import java.util.Date;

public class UpdatePhoneBookContact {
    private Context context;
    private ArrayList<Group> groupList;

    private Contact contact;
    /**
     * Expected to be CONTACT_UPDATE_ACCOUNTS or CONTACT_UPDATE_USAGES; any other value queues no
     * operations.
     */
    private int updateCase;

    private ArrayList<ContentProviderOperation> ops;

    private ApplicationData appData;

    /**
     * Rebuilt by each helper before use, so values from an earlier call never carry over.
     */
    private String selection;
    private String selectionArgs[];

    public UpdatePhoneBookContact(Context context, Contact contact, int updateCase)
    {
        this.appData=ApplicationData.getSharedInstance();

        this.context = context;
        this.contact = contact;
        this.updateCase = updateCase;
        this.groupList = contact.getGroupList();

        this.ops = new ArrayList<ContentProviderOperation>();

    }

    /**
     * Clearing ops first lets the same object run again without repeating old operations. With an
     * empty list the batch still runs and ApplicationData is still updated; when an exception is
     * thrown, that shared update is skipped.
     */
    public void updateContact()
    {
        ops.clear();

        switch (updateCase)
        {
            case AppConstant.CONTACT_UPDATE_ACCOUNTS:
                updateContactAccounts();
                break;

            case AppConstant.CONTACT_UPDATE_USAGES:
                updateContactUsages();
                break;
        }


        try {
            ContentProviderResult[] results = context.getContentResolver().
                    applyBatch(ContactsContract.AUTHORITY, ops);

            AppDebugLog.println("UpdatePhoneBook results size : " + results.length+" : "+contact.getName());

            // Reached only when applyBatch returns, so the shared data is updated only after the
            // provider accepted the batch.
            appData.updateContact(contact);

        } catch (Exception e) {
            e.printStackTrace();

            AppDebugLog.println("Exception in UpdatePhoneBookContact : " + e.getLocalizedMessage());
        }
    }

    private void updateContactUsages()
    {
        selection = ContactsContract.Contacts._ID+ "=?";
        selectionArgs = new String[]{contact.getContactRowId()};

        AppDebugLog.println("selection In updateContactUsages : " + selection + " : " + selectionArgs[0]);

        int noOfTimesContacted=contact.getNoOfTimesUsed();
        // The stored string is parsed with the app's date-time format; if it cannot be parsed the
        // result is null and nothing is queued, so the count is not written on its own either.
        Date lastTimeContactedDateTime=appData.getDateFromdateString(AppConstant.dateTimeFormat,contact.getLastUsedDateTimeStr());

        if(lastTimeContactedDateTime!=null)
        {
            // The last-contacted time is stored as epoch milliseconds from Date.getTime.
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                    .withSelection(selection, selectionArgs)
                    .withValue(ContactsContract.Contacts.TIMES_CONTACTED, noOfTimesContacted)
                    .withValue(ContactsContract.Contacts.LAST_TIME_CONTACTED, lastTimeContactedDateTime.getTime())
                    .build());
        }

    }

    private void updateContactAccounts()
    {
        selection = ContactsContract.Data.CONTACT_ID+ "=?";
        selectionArgs = new String[]{contact.getContactRowId()};

        AppDebugLog.println("selection In updateContactAccounts : " + selection + " : " + selectionArgs[0]);

        for (Group group : groupList)
        {
            String accountName = group.getGroupName();
            String accountType = group.getGroupType();

            // Only groups whose name and type both equal "Account", ignoring case, carry account
            // data here.
            if((accountName.equalsIgnoreCase("Account"))&&(accountType.equalsIgnoreCase("Account")))
            {
                for (Field field : group.getFields())
                {
                    String type = field.getFieldLabel();
                    String name = field.getFieldValue();
                    AppDebugLog.println("New Account Comes : "+type+" : "+name+" : "+field.getFieldType());

                    // Each field gives one update of the matching raw contact rows, with the label
                    // as account type and the value as account name; with several fields the
                    // updates run in order, so the last field's values remain.
                    ops.add(ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI)
                            .withSelection(selection, selectionArgs)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, type)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, name)
                            .build());
                }
            }
        }
    }

}
