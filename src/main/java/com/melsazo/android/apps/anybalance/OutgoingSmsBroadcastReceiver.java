/*
 * Behaves exactly like its parent receiver, adding and overriding nothing.
 */
package com.melsazo.android.apps.anybalance;

public class OutgoingSmsBroadcastReceiver extends PhoneStateBroadcastReceiver {
}
