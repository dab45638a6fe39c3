package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget: configured for an account, it follows that account's total. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Test
	public void widgetShowsAccountTotal() {
		Fixture.user("Anna");
		String usd = Fixture.currency(1, "USD", true);
		String cash = Fixture.account("Cash");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Fixture.app()));
		int id = widgets.createWidget(AccountWidgetProvider.class, R.layout.accountwidget_provider);

		// the host opens the configure screen for the new widget
		Activity configure = Robolectric.buildActivity(AccountWidgetConfigure.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(Fixture.app(), AccountWidgetConfigure.class)
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		// Robolectric keeps widgets per context: the activity's manager is told of the widget too
		ShadowAppWidgetManager configureWidgets = shadowOf(AppWidgetManager.getInstance(configure));
		configureWidgets.bindAppWidgetId(id, new ComponentName(Fixture.app(), AccountWidgetProvider.class));
		configure.findViewById(R.id.save_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals("Cash", Fixture.text(configureWidgets.getViewFor(id), R.id.account));

		// an expense, then the app's refresh of all widgets
		UsersTest.row(HomeBuh.Expenses.CONTENT_URI, cash, usd, 25, "2024-01-10");
		Fixture.app().updateAllWidgets();
		Fixture.idle();
		View widget = widgets.getViewFor(id);
		assertEquals(Constants.MYMONEY(25), Fixture.text(widget, R.id.expenses));
		assertEquals(Constants.MYMONEY(-25), Fixture.text(widget, R.id.total));
	}
}
