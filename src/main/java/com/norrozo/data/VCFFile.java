package com.norrozo.data;

/**
 * One saved vCard export: its row id, absolute path, display name and number of contacts.
 */
public class VCFFile implements Comparable<VCFFile> {

	private int id;
	private String filePath;
	private String fileName;
	private int contactCount;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getContactCount() {
		return contactCount;
	}

	public void setContactCount(int contactCount) {
		this.contactCount = contactCount;
	}

	/**
	 * Newest first: ids grow with each export, so a higher id sorts earlier.
	 */
	@Override
	public int compareTo(VCFFile another) {
		return Integer.compare(another.id, id);
	}
}
