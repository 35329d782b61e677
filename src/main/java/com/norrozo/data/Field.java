/*
 * Holds one labeled contact field value with a type code; the setters ignore null so the label and
 * value stay non-null.
 */
package com.norrozo.data;

public class Field {

	private long id;
	private String fieldLabel = AppConstant.NULL_STRING;
	private int type = 0;
	private String value = AppConstant.NULL_STRING;

	public long getId() {
		return this.id;
	}

	public void setId(long Id) {
		this.id = Id;
	}

	public String getFieldValue() {
		return value;
	}

	public void setFieldValue(String fieldValue) {
		if(fieldValue != null)
		this.value = fieldValue;
	}

	public String getFieldLabel() {
		return fieldLabel;
	}

	public void setFieldLabel(String fieldKey) {
		if(fieldKey != null)
		this.fieldLabel = fieldKey;
	}

	public int getFieldType() {
		return type;
	}

	public void setFieldType(int fieldType) {
		// Codes of 0 or below are stored as 0, the custom code; for example -3 becomes 0 and 2
		// stays 2.
		type = fieldType <= 0 ? 0 : fieldType;
	}

}
