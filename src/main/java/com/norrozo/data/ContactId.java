package com.norrozo.data;

/**
 * A row of the contactId table: the phone-book id of a merged contact this app added.
 */
public class ContactId {
private long id;
private int contactId;

public long getId() {
return id;
}

public void setId(long id) {
this.id = id;
}

public int getContactId() {
return contactId;
}

public void setContactId(int contactId) {
this.contactId = contactId;
}
}
