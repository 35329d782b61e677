package com.norrozo.inapp;

/**
 * One purchase; the caller reads only its developer payload.
 */
public class Purchase {

	private String developerPayload;

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
