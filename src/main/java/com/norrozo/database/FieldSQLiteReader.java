/*
 * Reads, inserts and deletes rows of the groupField table, each holding a key, a value and an
 * integer type for one group, linked by groupId. The two read methods do the same thing. Each
 * appends every field of the given group to that group's own field list without clearing it first.
 */
package com.norrozo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrozo.data.Field;
import com.norrozo.data.Group;

public class FieldSQLiteReader {
private String tableName;

public FieldSQLiteReader() {
this.tableName="groupField";
}

public void readOldRecords(Group group, SQLiteDatabase mydatabase){
Cursor dbPointer_field=mydatabase.query(tableName, null, "groupId=" + group.getId(), null, null, null, null);
if(dbPointer_field!=null && dbPointer_field.moveToFirst()){
do{
Field newField=new Field();
// Columns are read by position: 0 is the id, 2 the label, 3 the value and 4 the type.
newField.setId(dbPointer_field.getInt(0));
newField.setFieldLabel(dbPointer_field.getString(2));
newField.setFieldType(dbPointer_field.getInt(4));
newField.setFieldValue(dbPointer_field.getString(3));
group.getFields().add(newField);
}while(dbPointer_field.moveToNext());
}
dbPointer_field.close();

}

public void readLatestRecords(Group group, SQLiteDatabase mydatabase){
Cursor dbPointer_field=mydatabase.query(tableName, null, "groupId=" + group.getId(), null, null, null, null);
if(dbPointer_field!=null && dbPointer_field.moveToFirst()){
do{
Field newField=new Field();
newField.setId(dbPointer_field.getInt(0));
newField.setFieldLabel(dbPointer_field.getString(2));
newField.setFieldType(dbPointer_field.getInt(4));
newField.setFieldValue(dbPointer_field.getString(3));
group.getFields().add(newField);
}while(dbPointer_field.moveToNext());
}
dbPointer_field.close();
}

public boolean insertRecord(SQLiteDatabase mydatabase,long groupId, Field field){
boolean result=true;
ContentValues newData=new ContentValues();
newData.put("key", field.getFieldLabel());
newData.put("value", field.getFieldValue());
newData.put("type", field.getFieldType());
newData.put("groupId", groupId);
long id=mydatabase.insert(tableName, null, newData);
// The id is set on the field even when insert fails and returns -1.
field.setId(id);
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

public boolean deleteRecord(SQLiteDatabase mydatabase,long groupId, Field obj){
boolean result=false;
int rowAffected=0;
// A groupId of -1 with a null field deletes every field row. Any other call needs a non-null
// field.
if(groupId==-1 && obj==null){
rowAffected=mydatabase.delete(tableName, null, null);
}
else{
// The row is deleted only if it matches both the group id and the field id.
String selection = "groupId = ? and id = ?";
String[] selectionArgs = { String.valueOf(groupId), String.valueOf(obj.getId()) };
// Issue SQL statement.
rowAffected=mydatabase.delete(tableName, selection, selectionArgs);
}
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
