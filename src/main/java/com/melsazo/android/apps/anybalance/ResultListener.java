/*
 * Listener for results reported per object reference, and for asking the user to read a code from
 * an image.
 */
package com.melsazo.android.apps.anybalance;

import org.json.JSONObject;

public interface ResultListener extends ApiListener {
	void onResult(long objectReference, JSONObject result);

	/** The code the user reads off the image, or null. */
	String retrieveCode(String description, byte[] image) throws Exception;
}
