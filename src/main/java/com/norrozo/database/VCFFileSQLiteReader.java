/*
 * Keeps the VCFFile table in step with the shared ApplicationData list of VCF files, using a
 * SQLiteDatabase handed in by the caller. readRecords reads every row and appends a VCFFile to
 * that list only when the stored path still exists on disk. insertRecord writes a record and
 * stores the returned row id back into it. deleteRecord removes the row with the record's id, or
 * every row when given null.
 */
package com.norrozo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.VCFFile;

import java.io.File;

public class VCFFileSQLiteReader {
	
	private String tableName = "VCFFile"; 

	public void readRecords(SQLiteDatabase database)
	{
		// No columns, filter or order are given, so the reads below go by position: column 0 must
		// hold the id, 1 the file path and 2 the contact count.
		Cursor cursor = database.query(tableName, null, null, null, null, null, null);
		AppDebugLog.println("Count In readRecords of VCFFileSQLiteReader : " +cursor.getCount());
		ApplicationData appData = ApplicationData.getSharedInstance();
		
		if(cursor!= null && cursor.moveToFirst())
		{
	        do 
	        {
	        	VCFFile vcfFileRecord= new VCFFile();
	        	int anId 		= cursor.getInt(0);
	        	String filePath = cursor.getString(1);
	        	int contactCount = cursor.getInt(2);
	        	
	        	File currentFile = new File(filePath);
	        	// A row whose file is gone is skipped but stays in the table; the shared list is
	        	// appended to and never cleared here.
	        	if(currentFile.exists())
	        	{
	        		vcfFileRecord.setId(anId);
	        		vcfFileRecord.setContactCount(contactCount);
	        		vcfFileRecord.setFilePath(currentFile.getAbsolutePath());
	        		vcfFileRecord.setFileName(appData.getVCFFileName(currentFile.getAbsolutePath()));
		        	appData.getVcfFiles().add(vcfFileRecord);
	        	}
	        	
			}
	        while (cursor.moveToNext());
		}

		AppDebugLog.println("Total VCFFile records In readRecords of VCFFileSQLiteReader : " +appData.getVcfFiles().size());
		
		cursor.close();

	}

	
	public int insertRecord(SQLiteDatabase database,VCFFile vcfFileRecord)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("id", vcfFileRecord.getId());
		initialValues.put("filePath", vcfFileRecord.getFilePath());
		initialValues.put("contactCount", vcfFileRecord.getContactCount());
		// SQLiteDatabase.insert returns -1 when the row cannot be written, and that value is then
		// stored as the record's id.
		int id = (int) database.insert(tableName, null, initialValues);
		vcfFileRecord.setId(id);

		AppDebugLog.println("Inserted VCFFile record in VCFFileSQLiteReader : "+ id +" : "+ vcfFileRecord.getFilePath());
		return id;
	}

	public int deleteRecord(SQLiteDatabase database,VCFFile vcfFileRecord)
	{
		int rowAffected = 0;
		//Delete all records
		if(vcfFileRecord == null)
		{
			// A null where-clause matches every row, so the count returned is the table's size
			// before the delete.
			rowAffected = database.delete(tableName, null, null);
		}// Delete based on id of the VCFFile record
		else
		{
			rowAffected = database.delete(tableName, "id=" + vcfFileRecord.getId(), null);

		}
		AppDebugLog.println("rowAffected In deleteRecord of VCFFileSQLiteReader : " + rowAffected);
		return rowAffected;
	}
}
