/*
 * A mutable contact record with names, organization, image, phone numbers, groups, accounts,
 * duplicates and usage data. String fields start as the empty NULL_STRING, and the name setters
 * ignore null, so getName and compareTo can call length() directly. The copy constructor
 * duplicates the lists but shares their elements. reset clears the displayed content but leaves
 * identity and usage state untouched. Sorting compares display names case-insensitively and falls
 * back to the first field value.
 */
package com.norrozo.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Contact implements Comparable<Contact>{

	/**
	 * Row id is kept as a string, separate from the numeric ID below.
	 */
	private String contactRowId = AppConstant.NULL_STRING;
	private long ID;
	private String firstFieldValue = AppConstant.NULL_STRING;
	protected ArrayList<Group> groupList = new ArrayList<Group>();
	private ArrayList<ContactAccount> contactAccounts = new ArrayList<ContactAccount>();
	private String fname = AppConstant.NULL_STRING;
	private String lname = AppConstant.NULL_STRING;
	private String name = AppConstant.NULL_STRING;
	private String organization = AppConstant.NULL_STRING;
	private String title = AppConstant.NULL_STRING;
	private String nickName = AppConstant.NULL_STRING;
	private String imagePath = AppConstant.NULL_STRING;
	private Bitmap contactImage = null;
	private ArrayList<String> phoneNumbers = new ArrayList<String>();
	private String phoneBookGroupId = AppConstant.NULL_STRING;
	/**
	 * -1 means no circle color has been picked yet; reset puts it back to -1.
	 */
	private int contactImgCircleColor = -1;
	private String lookupKey = AppConstant.NULL_STRING;
	private boolean isMerged;
	/**
	 * Public selection flag, carried over by the copy constructor.
	 */
	public boolean isChecked = false;
	private String duplicateContactIdStr = AppConstant.NULL_STRING;
	private ArrayList<Contact> duplicateContacts = new ArrayList<Contact>();
	private int noOfTimesUsed;
	private String lastUsedDateTimeStr = AppConstant.NULL_STRING;
	private boolean shouldAddToPhoneBook = true;
	
	public Contact() {
		super();
	}
	
	/**
	 * Each list is a new ArrayList, so adding to or removing from the copy leaves the source's
	 * lists alone. The Group, ContactAccount, Contact and Bitmap objects are shared, though. ID is
	 * not copied, so the copy's getId returns 0.
	 */
	public Contact(Contact contact) {
		super();
		this.contactRowId = contact.getContactRowId();
		this.firstFieldValue = contact.getFirstFieldValue();;
		this.fname = contact.getFirstName();
		this.lname = contact.getLastName();
		// getName may compose and store a name on the source first, so the copy receives that
		// composed value.
		this.name = contact.getName();
		this.organization = contact.getOrganization();
		this.title = contact.getTitle();
		this.nickName = contact.getNickName();
		this.imagePath = contact.getImage();
		this.contactImage = contact.getContactImage();
		this.phoneBookGroupId = contact.getPhoneBookGroupId();
		this.lookupKey = contact.getLookupKey();
		this.duplicateContactIdStr = contact.getDuplicateContactIdStr();
		this.lastUsedDateTimeStr = contact.getLastUsedDateTimeStr();
		this.shouldAddToPhoneBook = contact.isShouldAddToPhoneBook();
		this.contactImgCircleColor = contact.getContactImgCircleColor();
		this.isChecked = contact.isChecked;
		this.isMerged = contact.isMerged();
		this.noOfTimesUsed = contact.getNoOfTimesUsed();
		this.groupList = new ArrayList<Group>(contact.getGroupList());
		this.contactAccounts = new ArrayList<ContactAccount>(contact.getContactAccounts());
		this.phoneNumbers = new ArrayList<String>(contact.getPhoneNumbers());
		this.duplicateContacts = new ArrayList<Contact>(contact.getDuplicateContacts());
	}
	
	/**
	 * Leaves contactRowId, ID, lookupKey, firstFieldValue, phoneBookGroupId, isMerged, isChecked,
	 * duplicateContactIdStr and the usage fields unchanged.
	 */
	public void reset() {
		groupList.clear();
		contactAccounts.clear();
		phoneNumbers.clear();
		fname = AppConstant.NULL_STRING;
		lname = AppConstant.NULL_STRING;
		name = AppConstant.NULL_STRING;
		organization = AppConstant.NULL_STRING;
		title = AppConstant.NULL_STRING;
		nickName = AppConstant.NULL_STRING;
		imagePath = AppConstant.NULL_STRING;
		contactImage = null;
		shouldAddToPhoneBook = true;
		contactImgCircleColor = -1;
		duplicateContacts.clear();
	}
	
	public String getContactRowId() {
		return contactRowId;
	}

	public void setContactRowId(String contactRowId) {
		this.contactRowId = contactRowId;
	}

	public long getId() {
		return this.ID;
	}

	public void setId(long Id) {
		this.ID = Id;
	}

	public boolean isShouldAddToPhoneBook() {
		return shouldAddToPhoneBook;
	}

	public void setShouldAddToPhoneBook(boolean shouldAddToPhoneBook) {
		this.shouldAddToPhoneBook = shouldAddToPhoneBook;
	}

	public String getFirstFieldValue() {
		return firstFieldValue;
	}

	public void setFirstFieldValue(String firstFieldValue) {
		this.firstFieldValue = firstFieldValue;
	}

	/**
	 * The composed name is cached in the name field. With first name "Ann" and last name "Lee" it
	 * becomes "Ann Lee" and stays so, even if setFirstName runs later, until reset clears it. If
	 * all three are empty it returns "" and tries again on the next call.
	 */
	public String getName() {
		if (name.length() == 0) {
			if (fname.length() > 0 && lname.length() > 0) {
				name = fname + " " + lname;
			} else if (fname.length() > 0) {
				name = fname;
			} else if (lname.length() > 0) {
				name = lname;
			}
		}
		return name;
	}

	/**
	 * A null argument is ignored so the field keeps its previous non-null value. setContactRowId,
	 * setImage, setLookupKey and the other plain setters store null as given.
	 */
	public void setName(String name) {
		if (name != null)
			this.name = name;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String name) {
		if (name != null)
			this.nickName = name;
	}
	
	public String getFirstName() {
		return fname;
	}

	public void setFirstName(String name) {
		if (name != null)
			this.fname = name;
	}

	public String getLastName() {
		return lname;
	}

	public void setLastName(String name) {
		if (name != null)
			this.lname = name;
	}

	public Bitmap getContactImage() {
		return contactImage;
	}

	public void setContactImage(Bitmap contactImage) {
		this.contactImage = contactImage;
	}

	public String getImage() {
		return imagePath;
	}

	public void setImage(String image) {
		this.imagePath = image;
	}

	/**
	 * The live list is returned with no setter, so callers add to and remove from it directly.
	 */
	public ArrayList<Group> getGroupList() {
		return groupList;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		if (organization != null)
			this.organization = organization;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		if (title != null)
			this.title = title;
	}

	public ArrayList<ContactAccount> getContactAccounts() {
		return contactAccounts;
	}

	public String getPhoneBookGroupId() {
		return phoneBookGroupId;
	}

	public void setPhoneBookGroupId(String phoneBookGroupId) {
		this.phoneBookGroupId = phoneBookGroupId;
	}
	
	public ArrayList<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public int getContactImgCircleColor() {
		return contactImgCircleColor;
	}

	public void setContactImgCircleColor(int contactImgCircleColor) {
		this.contactImgCircleColor = contactImgCircleColor;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}

	public boolean isMerged() {
		return isMerged;
	}

	public void setMerged(boolean isMerged) {
		this.isMerged = isMerged;
	}

	public ArrayList<Contact> getDuplicateContacts() {
		return duplicateContacts;
	}

	public String getDuplicateContactIdStr() {
		return duplicateContactIdStr;
	}

	public void setDuplicateContactIdStr(String duplicateContactIdStr) {
		this.duplicateContactIdStr = duplicateContactIdStr;
	}
	
	public int getNoOfTimesUsed() {
		return noOfTimesUsed;
	}

	public void setNoOfTimesUsed(int noOfTimesUsed) {
		this.noOfTimesUsed = noOfTimesUsed;
	}

	public String getLastUsedDateTimeStr() {
		return lastUsedDateTimeStr;
	}

	public void setLastUsedDateTimeStr(String lastUsedDateTimeStr) {
		this.lastUsedDateTimeStr = lastUsedDateTimeStr;
	}
	
	@Override
	public int compareTo(Contact another) {
		
		ApplicationData.getSharedInstance();
		// A null name or first field value, which the plain setters allow, leads to a
		// NullPointerException below.
		String name1 = getName(), name2 = another.getName(), numberOne = getFirstFieldValue(), numberTwo = another.getFirstFieldValue();

		// sort alphabetically
		name1 = name1.length() > 0 ? name1 : numberOne;
		// A nameless contact sorts by its first field value, so "+1555" is compared as text
		// against names such as "Alice".
		name2 = name2.length() > 0 ? name2 : numberTwo;

		return name1.compareToIgnoreCase(name2);
	}
}
