/*
 * Home screen widget provider that adds no behaviour of its own.
 */
package com.pelveto.pelveto.widget;

import android.appwidget.AppWidgetProvider;

public class QuickSearchWidgetProvider extends AppWidgetProvider {

}
