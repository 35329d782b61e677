/*
 * Maps Contact objects to the contact table and, through GroupSQLiteReader and FieldSQLiteReader,
 * to their groups and fields. The read methods add each row to the shared ApplicationData contact
 * list, load that contact's groups, and report progress to the ActivityInterface given to the
 * second constructor. The no-argument constructor leaves that interface null. Writes join a
 * contact's accounts and duplicate contacts into '~'-separated strings, which readLatestRecords
 * splits back apart. Each group row is then written under the contact's id.
 */
package com.norrozo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;

import com.norrozo.custom.ActivityInterface;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.Group;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.io.File;
import java.util.ArrayList;

public class ContactSQLiteReader {
private String tableName;
/**
 * Set only by the second constructor; both read methods call it once per row.
 */
private ActivityInterface activityInterface;

public ContactSQLiteReader() {
this.tableName="contact";
}


public ContactSQLiteReader(ActivityInterface activityInterface) {
this.tableName="contact";
this.activityInterface=activityInterface;
}

/**
 * Reads the older column layout, which uses no rowId, account, lookup or merge columns. Progress
 * is reported against a fixed maximum of 100 and fills at most half of it. For example, row 10 of
 * 40 gives 10*100/(40*2) = 12.
 */
public ArrayList<Contact> readOldRecords(SQLiteDatabase mydatabase){
ApplicationData appData=ApplicationData.getSharedInstance();
ArrayList<Contact> contactList=appData.getContacts();

Cursor dbPointer=mydatabase.query(tableName, null, null, null, null, null, "firstName ASC");
int totalMaxCount=100;
int totalCount=0;
AppDebugLog.println("In readOldRecords of ContactSQLiteReader : "+dbPointer.getCount());
if(dbPointer!=null && dbPointer.moveToFirst()){
do{
totalCount++;
Contact newContact=new Contact();
newContact.setId(dbPointer.getInt(0));
newContact.setName(dbPointer.getString(7));
newContact.setFirstName(dbPointer.getString(1));
newContact.setLastName(dbPointer.getString(3));
newContact.setNickName(dbPointer.getString(4));
newContact.setOrganization(dbPointer.getString(5));
newContact.setTitle(dbPointer.getString(6));
newContact.setImage(dbPointer.getString(2));
// Groups and their fields are loaded before the next line runs, so getFirstFieldValueOfContact
// gets a contact that already carries them.
GroupSQLiteReader groupDB= new GroupSQLiteReader();
groupDB.readOldRecords(newContact, mydatabase);
newContact.setFirstFieldValue(appData.getFirstFieldValueOfContact(newContact));
// A contact already in the shared list, as judged by Contact.equals, is not added again.
if(!contactList.contains(newContact)){
contactList.add(newContact);
}
appData.showContactData(newContact);
int percentage=(totalCount*100)/(dbPointer.getCount()*2);
activityInterface.setProgressBar(totalMaxCount, percentage);
}while(dbPointer.moveToNext());
}
dbPointer.close();
return contactList;
}

/**
 * Reads the current layout. Besides the older columns, it reads rowId (8), isMerged (10),
 * duplicateContactIds (11), lookupKey (12), and the '~'-joined account names (13) and types (14).
 * Progress is reported as rows read out of the total row count.
 */
public ArrayList<Contact> readLatestRecords(SQLiteDatabase mydatabase){
ApplicationData appData=ApplicationData.getSharedInstance();
ArrayList<Contact> contactList=appData.getContacts();

Cursor dbPointer=mydatabase.query(tableName, null, null, null, null, null, "firstName ASC");
int totalMaxCount=dbPointer.getCount();
int totalCount=0;
AppDebugLog.println("In readLatestRecords of ContactSQLiteReader : "+totalMaxCount);

if(dbPointer!=null && dbPointer.moveToFirst()){
do{
totalCount++;
Contact newContact=new Contact();
newContact.setId(dbPointer.getInt(0));
newContact.setName(dbPointer.getString(7));
newContact.setContactRowId(dbPointer.getString(8));
newContact.setFirstName(dbPointer.getString(1));
newContact.setLastName(dbPointer.getString(3));
newContact.setNickName(dbPointer.getString(4));
newContact.setOrganization(dbPointer.getString(5));
newContact.setTitle(dbPointer.getString(6));
newContact.setImage(dbPointer.getString(2));
ArrayList<ContactAccount> contactAccountList=newContact.getContactAccounts();	
String accountNameStr=dbPointer.getString(13);
String accountTypeStr=dbPointer.getString(14);
// Accounts are parsed only when both strings are non-empty, so a row with names but no types gets
// no accounts.
if(accountNameStr!=null && accountNameStr.length()>0 && accountTypeStr!=null && accountTypeStr.length()>0){
// Names and types are paired by position. For example, 'a~b' and 't1~t2' give (a,t1) and (b,t2). A
// type missing at some position becomes the empty string.
String[] accountNameArr=accountNameStr.split("~");
String[] accountTypeArr=null;
if(accountTypeStr!=null && accountTypeStr.length()>0){
accountTypeArr=accountTypeStr.split("~");
}
for(int i=0; i<accountNameArr.length; i++){
String accountName=accountNameArr[i];
String accountType="";
if(accountTypeStr!=null && accountTypeStr.length()>0 && accountTypeArr.length>i){
accountType=accountTypeArr[i];
}
// An account ApplicationData already knows is reused. Otherwise a new one is built with its name
// as the display name and filled in by setContactAccountDetails. It falls back to the group_icon
// drawable if it still has no icon.
ContactAccount contactAccount=appData.getContactAccountByAccountNameType(accountName,accountType);
if(contactAccount==null){
contactAccount=new ContactAccount();
contactAccount.setAccountName(accountName);
contactAccount.setAccountType(accountType);
contactAccount.setAccountDisplayName(accountName);
appData.setContactAccountDetails(contactAccount);
if(contactAccount.getAccountIcon()==null){
contactAccount.setAccountIcon(ContextCompat.getDrawable(appData.getContext(), R.drawable.group_icon));
}
}
if(!contactAccountList.contains(contactAccount)){
contactAccountList.add(contactAccount);
}
// Only accounts with a non-empty name and a non-empty type go into the app-wide account list, each
// once as judged by equals.
if(contactAccount.getAccountName().length()>0 && contactAccount.getAccountType().length()>0 && !appData.getContactAccounts().contains(contactAccount)){
appData.getContactAccounts().add(contactAccount);
}
}
}
newContact.setLookupKey(dbPointer.getString(12));
// Only the stored value 1 reads as merged; any other value reads as false.
newContact.setMerged(dbPointer.getInt(10)==1?true:false);
String duplicateContactIdsStr=dbPointer.getString(11);
// The raw '~'-joined duplicate id string is kept as it is and is not turned into Contact objects
// here.
if(duplicateContactIdsStr!=null && duplicateContactIdsStr.length()>0){
newContact.setDuplicateContactIdStr(duplicateContactIdsStr);
}
GroupSQLiteReader groupDB= new GroupSQLiteReader();
groupDB.readLatestRecords(newContact, mydatabase);
newContact.setFirstFieldValue(appData.getFirstFieldValueOfContact(newContact));
if(!contactList.contains(newContact)){
contactList.add(newContact);
}
activityInterface.setProgressBar(totalMaxCount, totalCount);
appData.showContactData(newContact);
}while(dbPointer.moveToNext());
}
dbPointer.close();
return contactList;
}


/**
 * Writes the contact row. Only if that insert succeeds does it store the new row id on the contact
 * and insert each group under that id, which in turn inserts each group's fields. Returns false
 * when insert gives -1, leaving the contact's id unchanged.
 */
public boolean insertRecord(SQLiteDatabase mydatabase,Contact newContact){
ApplicationData appData=ApplicationData.getSharedInstance();
boolean result=true;
ContentValues newData=new ContentValues();
newData.put("firstName", newContact.getFirstName());
newData.put("lastName", newContact.getLastName());
newData.put("nickName", newContact.getNickName());
newData.put("organization", newContact.getOrganization());
newData.put("title", newContact.getTitle());
newData.put("imagePath", newContact.getImage());
newData.put("name", newContact.getName());
newData.put("rowId", newContact.getContactRowId());
ArrayList<ContactAccount> contactAccountList=newContact.getContactAccounts();	
String accountNameStr="";
String accountTypeStr="";
// Builds the name and type strings in the same order, so they line up by position. For example,
// accounts (a,t1) and (b,t2) give 'a~b' and 't1~t2', the format readLatestRecords splits.
for(ContactAccount contactAccount:contactAccountList){
if(contactAccountList.indexOf(contactAccount)==0){	
accountNameStr=contactAccount.getAccountName();
accountTypeStr=contactAccount.getAccountType();
}
else{
accountNameStr=accountNameStr+"~"+contactAccount.getAccountName();
accountTypeStr=accountTypeStr+"~"+contactAccount.getAccountType();
}
}
newData.put("accountNameStr", accountNameStr);
newData.put("accountTypeStr", accountTypeStr);
newData.put("lookupKey", newContact.getLookupKey());
newData.put("isMerged", newContact.isMerged()?1:0);
String duplicateContactIdsStr="";
ArrayList<Contact> duplicateContactList=newContact.getDuplicateContacts();
// Duplicate contacts are saved as their ids joined by '~'; for example, ids 4 and 9 give '4~9'.
for(Contact duplicateContact:duplicateContactList){
if(duplicateContactList.indexOf(duplicateContact)==0){	
duplicateContactIdsStr=duplicateContactIdsStr+Long.toString(duplicateContact.getId());
}
else{
duplicateContactIdsStr=duplicateContactIdsStr+"~"+duplicateContact.getId();
}
}
newData.put("duplicateContactIds", duplicateContactIdsStr);
long id=mydatabase.insert(tableName, null, newData);

if(id<0)
{
result=false;
}
else
{
newContact.setId(id);
ArrayList<Group> groupList=newContact.getGroupList();
GroupSQLiteReader groupDB= new GroupSQLiteReader();
for(int i=0;i<groupList.size();i++){
groupDB.insertRecord(mydatabase,id, groupList.get(i));
}
appData.showContactData(newContact);
result=true;
}
return result;
}

/**
 * Rewrites every column of the row matched by the contact's id. Then, for each group in the
 * contact's list, it deletes the group row and its fields and inserts them again. Because of that,
 * each group and field ends up with a new id.
 */
public void updateRecord(SQLiteDatabase mydatabase,Contact contact){
ApplicationData appData=ApplicationData.getSharedInstance();
long contactId = contact.getId();
ContentValues newData=new ContentValues();
newData.put("firstName", contact.getFirstName());
newData.put("lastName", contact.getLastName());
newData.put("nickName", contact.getNickName());
newData.put("organization", contact.getOrganization());
newData.put("title", contact.getTitle());
newData.put("imagePath", contact.getImage());
newData.put("name", contact.getName());
newData.put("rowId", contact.getContactRowId());
ArrayList<ContactAccount> contactAccountList=contact.getContactAccounts();	
String accountNameStr="";
String accountTypeStr="";
for(ContactAccount contactAccount:contactAccountList){
if(contactAccountList.indexOf(contactAccount)==0){	
accountNameStr=contactAccount.getAccountName();
accountTypeStr=contactAccount.getAccountType();
}
else{
accountNameStr=accountNameStr+"~"+contactAccount.getAccountName();
accountTypeStr=accountTypeStr+"~"+contactAccount.getAccountType();
}
}
newData.put("accountNameStr", accountNameStr);
newData.put("accountTypeStr", accountTypeStr);
newData.put("lookupKey", contact.getLookupKey());
newData.put("isMerged", contact.isMerged()?1:0);
String duplicateContactIdsStr="";
ArrayList<Contact> duplicateContactList=contact.getDuplicateContacts();
for(Contact duplicateContact:duplicateContactList){
if(duplicateContactList.indexOf(duplicateContact)==0){	
duplicateContactIdsStr=duplicateContactIdsStr+Long.toString(duplicateContact.getId());
}
else{
duplicateContactIdsStr=duplicateContactIdsStr+"~"+duplicateContact.getId();
}
}
newData.put("duplicateContactIds", duplicateContactIdsStr);
mydatabase.update(tableName, newData, "id="+contactId, null);

ArrayList<Group> groupList=contact.getGroupList();
GroupSQLiteReader groupDB= new GroupSQLiteReader();
for(int i=0;i<groupList.size();i++){
Group group=groupList.get(i);
groupDB.deleteRecord(mydatabase,contactId, group);
groupDB.insertRecord(mydatabase,contactId, groupList.get(i));
}
appData.showContactData(contact);
}

/**
 * Rewrites only the two account columns, joined with '~' as in insertRecord. Other columns and the
 * contact's groups are left as they are.
 */
public void updateOnlyContactAccount(SQLiteDatabase mydatabase,Contact contact){
AppDebugLog.println("In updateOnlyContactAccount of ContactSQLiteReader : "+contact.getId());
ApplicationData appData=ApplicationData.getSharedInstance();
long contactId = contact.getId();
ContentValues newData=new ContentValues();
ArrayList<ContactAccount> contactAccountList=contact.getContactAccounts();	
String accountNameStr="";
String accountTypeStr="";
for(ContactAccount contactAccount:contactAccountList){
if(contactAccountList.indexOf(contactAccount)==0){	
accountNameStr=contactAccount.getAccountName();
accountTypeStr=contactAccount.getAccountType();
}
else{
accountNameStr=accountNameStr+"~"+contactAccount.getAccountName();
accountTypeStr=accountTypeStr+"~"+contactAccount.getAccountType();
}
}
AppDebugLog.println("account Name&Type Str In updateOnlyContactAccount of ContactSQLiteReader : "+contact.getName()+" : "+accountNameStr+" : "+accountTypeStr);
newData.put("accountNameStr", accountNameStr);
newData.put("accountTypeStr", accountTypeStr);
mydatabase.update(tableName, newData, "id="+contactId, null);

appData.showContactData(contact);
}
	
/**
 * A null contact clears the contact table and, through deleteGroup, every group and field row.
 * Otherwise the contact's image file is removed first, then its row, then each of its groups. The
 * result reflects only the contact row count.
 */
public boolean deleteRecord(SQLiteDatabase mydatabase,Contact obj){
boolean result=true;
int rowAffected=0;
if(obj==null){
rowAffected=mydatabase.delete(tableName, null, null);
deleteGroup(mydatabase, obj);
}
else{
long id=obj.getId();
String imagePathStr=obj.getImage();
if(imagePathStr!=null){
File file=new File(imagePathStr);
// File.delete returns false rather than throwing when the file is absent, and that result is not
// checked.
file.delete();
}
rowAffected=mydatabase.delete(tableName, "id="+id, null);
deleteGroup(mydatabase, obj);
}
AppDebugLog.println("rowAffected In deleteRecord of ContactSQLiteReader : "+rowAffected);
if(rowAffected>0)
{
result=true;
}
else
{
result=false;
}
return result;
}

/**
 * Passing -1 with a null group is the case GroupSQLiteReader treats as delete-all.
 */
private void deleteGroup(SQLiteDatabase mydatabase,Contact obj){
GroupSQLiteReader groupDB= new GroupSQLiteReader();
if(obj==null){
groupDB.deleteRecord(mydatabase,-1, null);
}
else{
ArrayList<Group> groups=obj.getGroupList();
for(int i=0;i<groups.size();i++){
groupDB.deleteRecord(mydatabase,obj.getId(), groups.get(i));
}
}
}
	
}
