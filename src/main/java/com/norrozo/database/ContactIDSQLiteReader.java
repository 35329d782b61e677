/*
 * Loads, inserts and deletes rows of the contactId table, each pairing a row id with a stored
 * contact id. readRecords appends every row to the shared ApplicationData contact-id list without
 * clearing it first, so reading twice adds the same entries again.
 */
package com.norrozo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrozo.data.ApplicationData;
import com.norrozo.data.ContactId;

public class ContactIDSQLiteReader {
private String tableName;

public ContactIDSQLiteReader() {
this.tableName="contactId";
}

public void readRecords(SQLiteDatabase mydatabase){
Cursor dbPointer=mydatabase.query(tableName, null, null, null, null, null, null);
ApplicationData appData=ApplicationData.getSharedInstance();
if(dbPointer!=null && dbPointer.moveToFirst()){
do{
ContactId contactId=new ContactId();
// Columns are read by position: 0 is the row id and 1 is the stored contact id.
contactId.setId(dbPointer.getInt(0));
contactId.setContactId(dbPointer.getInt(1));
appData.getContactIdList().add(contactId);
}while(dbPointer.moveToNext());
}
dbPointer.close();
}

public boolean insertRecord(SQLiteDatabase mydatabase, ContactId contactId){
boolean result=true;
ContentValues newData=new ContentValues();
newData.put("contactId", contactId.getContactId());
long id=mydatabase.insert(tableName, null, newData);
// The id is stored on the object even when insert fails and returns -1.
contactId.setId(id);
if(id<0)
{
result=false;
}
else
{
result=true;
}
return result;
}

public boolean deleteRecord(SQLiteDatabase mydatabase, ContactId contactId){
boolean result=true;
int rowAffected=0;
if(contactId==null){
// A null argument deletes every row in the table.
rowAffected=mydatabase.delete(tableName, null, null);
}
else{
rowAffected=mydatabase.delete(tableName, "id="+contactId.getId(), null);
}

// Returns false when no row matched, including when the table was already empty.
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
}
