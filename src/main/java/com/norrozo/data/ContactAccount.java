/*
 * Holds one account's id, names, type, icon and the contacts in it. compareTo orders accounts that
 * have a display name ahead of those without one, and treats any other pair as equal.
 */
package com.norrozo.data;

import android.graphics.drawable.Drawable;

import com.norrozo.custom.AppDebugLog;

import java.util.ArrayList;

public class ContactAccount  implements Comparable<ContactAccount>{
	
	/**
	 * -1 until an id is assigned.
	 */
	private int id = -1;
	private String accountName = AppConstant.NULL_STRING;
	private String accountDisplayName = AppConstant.NULL_STRING;
	/**
	 * Unlike the name fields, the type has no default and stays null until set.
	 */
	private String accountType;
	private ArrayList<Contact> contacts = new ArrayList<Contact>();
	private Drawable accountIcon;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Drawable getAccountIcon() {
		return accountIcon;
	}
	public void setAccountIcon(Drawable accountIcon) {
		this.accountIcon = accountIcon;
	}
	public String getAccountDisplayName() {
		return accountDisplayName;
	}
	public void setAccountDisplayName(String displayName) {
		this.accountDisplayName = displayName;
	}
	public String getAccountName() {
		return accountName;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public String getAccountType() {
		return accountType;
	}
	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	/**
	 * Live list that callers fill directly.
	 */
	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	/**
	 * Returns -1 when this account has a display name and the other has none, 1 the other way
	 * round; every other pair returns 0. Display names must be non-null.
	 */
	@Override
	public int compareTo(ContactAccount another) {
		
		int compareResult = 0;
		String name2 = another.getAccountDisplayName();

		if (accountDisplayName.length() > 0 && name2.length() <= 0) {
			compareResult = -1;
		}
		else if (accountDisplayName.length() <= 0 && name2.length() > 0) {
			compareResult = 1;
		}
		else{
			// Logs only when the result stays 0, meaning both accounts or neither have a display
			// name.
			AppDebugLog.println("In compareTo : " + compareResult + " : " +accountDisplayName+ " : " + name2);
		}
		return compareResult;
	}
}
