/*
 * Inherits every behavior of its parent widget provider without any change.
 */
package com.melsazo.android.apps.anybalance;

public class AnyBalanceAppWidgetProvider_2x2 extends AnyBalanceAppWidgetProvider {
}
