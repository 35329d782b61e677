package com.norrozo.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the JSON purchase data the billing service returns.
 */
public class Purchase {

	private String developerPayload;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject object = new JSONObject(jsonPurchaseInfo);
		developerPayload = object.optString("developerPayload");
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
