/*
 * Listener contract for reading, writing and calling preference properties by name, each scoped by
 * an account prefix.
 */
package com.melsazo.android.apps.anybalance;

public interface PreferenceListener extends ApiListener {
	String getPreferenceProperty(String propName, String accountPrefix);

	boolean setPreferenceProperty(String propName, String value, String accountPrefix) throws Exception;

	String callPreferenceMethod(String objectName, String methodName, String args) throws Exception;
}
