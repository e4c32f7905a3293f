package com.kg.kgsolutions.prioritylist.widget;

/**
 * The list widget; all behaviour is in BaseWidgetProvider.
 */
public class WidgetProviderLarge extends BaseWidgetProvider {
}
