package com.melsazo.android.apps.anybalance;

/**
 *
 * Дублированные версии провайдера, чтобы можно было сделать разные размеры виджета
 */
public class AnyBalanceAppWidgetProvider_1x2 extends AnyBalanceAppWidgetProvider {
}
