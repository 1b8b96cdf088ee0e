/*
 * Checks that the manifest declares exactly one receiver for APPWIDGET_UPDATE in the app package,
 * that its metadata points to widget info XML whose initialLayout is the widget layout, and that a
 * widget built from that layout shows the search hint.
 */
package com.pelveto.pelveto.pages;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelveto.pelveto.R;
import com.pelveto.pelveto.widget.QuickSearchWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The manifest offers the quick search widget with its provider description, so a launcher can place it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Test
	public void manifestOffersWidgetThatCanBePlaced() throws Exception {
		Context theContext = RuntimeEnvironment.getApplication();
		// GET_META_DATA is required; without it metaData would not be filled in and reading the
		// provider resource from it would fail.
		List<ResolveInfo> theReceivers = theContext.getPackageManager().queryBroadcastReceivers(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(theContext.getPackageName()),
				PackageManager.GET_META_DATA);
		assertEquals(1, theReceivers.size());
		assertEquals(QuickSearchWidgetProvider.class.getName(), theReceivers.get(0).activityInfo.name);
		int theInfo = theReceivers.get(0).activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		assertEquals(R.xml.quick_search_widget_info, theInfo);

		XmlResourceParser theParser = theContext.getResources().getXml(theInfo);
		// The empty loop skips the document start and anything else before the first start tag.
		while (theParser.next() != XmlResourceParser.START_TAG) {
		}
		assertEquals("appwidget-provider", theParser.getName());
		// 0 is returned if the attribute is missing, which then fails the comparison with the
		// layout.
		int theLayout = theParser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		assertEquals(R.layout.quick_search_widget, theLayout);

		ShadowAppWidgetManager theManager = shadowOf(AppWidgetManager.getInstance(theContext));
		int theWidget = theManager.createWidget(QuickSearchWidgetProvider.class, theLayout);
		// The hint is the first child of the widget's root view.
		TextView theHint = (TextView) ((ViewGroup) theManager.getViewFor(theWidget)).getChildAt(0);
		assertEquals("Search in Pelveto", theHint.getText().toString());
	}
}
