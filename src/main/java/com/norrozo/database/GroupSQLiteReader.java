/*
 * Reads, inserts and deletes rows of the contactGroup table, each holding a group name and type
 * tied to a contact by contactId. Each operation is carried on to the group's fields through
 * FieldSQLiteReader. Reads attach new Group objects, with their fields already loaded, to the
 * contact's group list. Inserts write the group first, so its new id can key the field rows.
 */
package com.norrozo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.Field;
import com.norrozo.data.Group;

import java.util.ArrayList;

public class GroupSQLiteReader {
private String tableName;
	
public GroupSQLiteReader() {
this.tableName="contactGroup";
}

public void readOldRecords(Contact contact, SQLiteDatabase mydatabase){
Cursor dbPointer_property=mydatabase.query(tableName, null, "contactId=" + contact.getId(), null, null, null, null);
if(dbPointer_property!=null && dbPointer_property.moveToFirst()){
do{
Group newProperty=new Group();
// Columns are read by position: 0 is the id, 2 the type and 3 the name.
newProperty.setId(dbPointer_property.getInt(0));
newProperty.setGroupName(dbPointer_property.getString(3));
newProperty.setGroupType(dbPointer_property.getString(2));
FieldSQLiteReader fieldDB=new FieldSQLiteReader();
fieldDB.readOldRecords(newProperty, mydatabase);
contact.getGroupList().add(newProperty);
}while(dbPointer_property.moveToNext());
}
dbPointer_property.close();
}

public void readLatestRecords(Contact contact, SQLiteDatabase mydatabase){
Cursor dbPointer_property=mydatabase.query(tableName, null, "contactId=" + contact.getId(), null, null, null, null);
if(dbPointer_property!=null && dbPointer_property.moveToFirst()){
do{
Group newProperty=new Group();
newProperty.setId(dbPointer_property.getInt(0));
newProperty.setGroupName(dbPointer_property.getString(3));
newProperty.setGroupType(dbPointer_property.getString(2));
FieldSQLiteReader fieldDB=new FieldSQLiteReader();
fieldDB.readLatestRecords(newProperty, mydatabase);
contact.getGroupList().add(newProperty);
}while(dbPointer_property.moveToNext());
}
dbPointer_property.close();
}


public boolean insertRecord(SQLiteDatabase mydatabase,long contactId, Group group){
boolean result=true;
ContentValues newData=new ContentValues();
newData.put("groupType", group.getGroupType());
newData.put("groupName", group.getGroupName());
newData.put("contactId", contactId);
long id=mydatabase.insert(tableName, null, newData);
// The new id, or -1 on failure, is stored on the group; fields are written only after a successful
// insert.
group.setId(id);
if(id<0)
{
result=false;
}
else
{
ArrayList<Field> fields=group.getFields();
FieldSQLiteReader fieldDB= new FieldSQLiteReader();
for(int i=0;i<fields.size();i++){
fieldDB.insertRecord(mydatabase,id, fields.get(i));
}
result=true;
}
return result;
}

public boolean deleteRecord(SQLiteDatabase mydatabase,long contactId, Group obj){
boolean result=false;
int rowAffected=0;
// A contactId of -1 with a null group deletes all groups and all fields. Otherwise the group must
// be non-null and match both ids.
if(contactId==-1 && obj==null){
rowAffected=mydatabase.delete(tableName, null, null);
deleteField(mydatabase, obj);
}
else{
String selection = "contactId = ? and id = ?";
String[] selectionArgs = { String.valueOf(contactId), String.valueOf(obj.getId()) };
// Issue SQL statement.
rowAffected=mydatabase.delete(tableName, selection, selectionArgs);
// The group is passed to ApplicationData.showContactGroupData before its fields are deleted.
ApplicationData.getSharedInstance().showContactGroupData(obj);
deleteField(mydatabase, obj);
}
// The result reflects only group rows; field deletions do not change it.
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

private void deleteField(SQLiteDatabase mydatabase, Group obj){
ArrayList<Field> fieldList=null;
FieldSQLiteReader fieldDB= new FieldSQLiteReader();
if(obj==null){
fieldDB.deleteRecord(mydatabase,-1, null);
}
else{
fieldList=obj.getFields();
// Fields are deleted by their own ids under this group's id, so the group's field list must still
// hold them when this runs.
for(Field field:fieldList){
fieldDB.deleteRecord(mydatabase,obj.getId(), field);
}
}
}

}
