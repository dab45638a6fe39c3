/*
 * Renders home-screen widgets that each show one account's name, image, incomes, expenses and
 * total in a chosen currency. onUpdate reads each widget's saved account, currency, colours and
 * visibility flags from AccountWidgetConfigure and passes them to updateAppWidget. updateAppWidget
 * queries the content provider and pushes a RemoteViews to the AppWidgetManager. Tapping the
 * widget opens NotificationActivity, and tapping its configure area reopens the configuration
 * screen for that widget. A broadcast carrying WIDGET_IDS_KEY forces a refresh of the listed
 * widgets, and onDeleted drops their stored settings.
 */
package com.midabex.homebuh;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class AccountWidgetProvider extends AppWidgetProvider {
	/**
	 * Extra name for an int array of widget ids; when a broadcast carries it, onReceive refreshes
	 * exactly those widgets.
	 */
	public static final String WIDGET_IDS_KEY = "mywidgetproviderwidgetids";
	/**
	 * Column order matters because updateAppWidget reads by index: Account is 4, Incomes 6,
	 * Expenses 7, Total 8 and Image 9.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id", "Name",
			"Name_id", "Note",
			"Account",
			"StartBalans",
			"Incomes",
			"Expenses",
			"Total", "Image" };

	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, Long accountId, Long DefaultCurrency, int backcolor,
			int fontcolor, Boolean showEx, Boolean showIn) {

		// A negative account or currency id skips the update entirely, so the widget keeps
		// whatever it showed before.
		if (accountId < 0 || DefaultCurrency < 0)
			return;
		Uri m_uri = ContentUris.withAppendedId(HomeBuh.Accounts.CONTENT_URI,
				accountId);

		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.accountwidget_provider);

		views.setTextColor(R.id.account, fontcolor);
		views.setInt(R.id.linearLayout1, "setBackgroundColor", backcolor);

		views.setTextColor(R.id.incomes, fontcolor);
		// Income and expense rows are hidden with GONE, not INVISIBLE, so the remaining rows close
		// up.
		views.setViewVisibility(R.id.incomesLayout, (showIn ? View.VISIBLE
				: View.GONE));

		views.setTextColor(R.id.expenses, fontcolor);
		views.setViewVisibility(R.id.expensesLayout, (showEx ? View.VISIBLE
				: View.GONE));

		views.setTextColor(R.id.total, fontcolor);

		Intent GOintent = new Intent(context, NotificationActivity.class);
		PendingIntent pendingGO = PendingIntent.getActivity(context, 0, GOintent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		views.setOnClickPendingIntent(R.id.accountLayout, pendingGO);

		Intent configIntent = new Intent(context,
				AccountWidgetConfigure.class);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				appWidgetId);

		// The widget id is the request code, so each widget gets its own PendingIntent; with one
		// shared code, FLAG_UPDATE_CURRENT would overwrite the id extra and every widget would
		// open the configuration of the last one updated.
		PendingIntent configPendingIntent = PendingIntent
				.getActivity(context, appWidgetId, configIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		views.setOnClickPendingIntent(R.id.configLayout, configPendingIntent);
		views.setOnClickPendingIntent(R.id.configure, configPendingIntent);

		// With content provider
		Cursor cursor = null;
		try {
			// The details are limited to the widget's currency; if no row matches, the cursor is
			// emptied below and the deleted notice is shown.
			cursor = context.getContentResolver().query(m_uri, PROJECTION,
					"AccountsDetails.Currency=" + DefaultCurrency, null,
					null);

			// Only use the first one (should only be one)
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Index 4 is the Account column, used as the display name.
					String name = cursor.getString(4);
					views.setTextViewText(R.id.account, name);

					// A null Image column falls back to the app icon.
					if (!cursor.isNull(9)) {
						views.setImageViewResource(R.id.accountImage,
								Constants.ACCOUNT_IMAGES_GET(cursor.getInt(9)));
					} else
						views.setImageViewResource(R.id.accountImage, R.drawable.icon);

					String data = Constants.MYMONEY(cursor.getDouble(6));
					views.setTextViewText(R.id.incomes, data);

					data = Constants.MYMONEY(cursor.getDouble(7));
					views.setTextViewText(R.id.expenses, data);

					data = Constants.MYMONEY(cursor.getDouble(8));
					views.setTextViewText(R.id.total, data);
					// A negative total turns red and a positive one green; exactly zero keeps the
					// configured font colour set above.
					if (cursor.getDouble(8) < 0)
						views.setTextColor(R.id.total, Color.argb(255, 204, 0, 0));
					else if (cursor.getDouble(8) > 0)
						views.setTextColor(R.id.total, Color.argb(255, 102, 153, 0));

					views.setViewVisibility(R.id.note, View.GONE);

					views.setViewVisibility(R.id.startbalans, View.GONE);
				} else {
					// Closing and nulling the cursor here makes the finally block show the deleted
					// notice rather than leaving the layout's placeholder text.
					cursor.close();
					cursor = null;
				}
			}
		} catch (Exception e) {
			Log.e("HomeBuh", "widget update failed", e);
		} finally {
			// A null cursor means the query failed, returned nothing or threw, since exceptions
			// are caught above. The widget then shows a deleted notice with zero amounts
			// instead of stale figures.
			if (cursor == null) {
				// they are going to delete widget
				Log.i("HomeBuh", "bad widget info, need delete it");
				views.setTextViewText(R.id.account,
						context.getText(R.string.accountwidget_deleted_title));
				views.setViewVisibility(R.id.note, View.VISIBLE);
				views.setTextViewText(R.id.note,
						context.getText(R.string.accountwidget_deleted_detail));

				views.setViewVisibility(R.id.startbalans, View.GONE);
				views.setTextViewText(R.id.total, "0");
				views.setTextViewText(R.id.incomes, "0");
				views.setTextViewText(R.id.expenses, "0");
			} else
				cursor.close();
		}

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d("HomeBuh", "onUpdate");
		int widgetId;
		Long account, currency;
		int backcolor, fontcolor;
		Boolean showEx, showIn;

		// For each widget that needs an update, get the text that we should
		// display:
		// - Create a RemoteViews object for it
		// - Set the text in the RemoteViews object
		// - Tell the AppWidgetManager to show that views object for the widget.

		for (int i = 0; i < appWidgetIds.length; i++) {
			widgetId = appWidgetIds[i];
			account = AccountWidgetConfigure.loadAccountId(context, widgetId);
			currency = AccountWidgetConfigure.loadCurrencyId(context, widgetId);
			backcolor = AccountWidgetConfigure.loadBackColor(context, widgetId);
			fontcolor = AccountWidgetConfigure.loadTextColor(context, widgetId);
			showEx = AccountWidgetConfigure.loadShowEx(context, widgetId);
			showIn = AccountWidgetConfigure.loadShowIn(context, widgetId);

			// Each widget is redrawn with its own stored settings, one updateAppWidget call per
			// id.
			AccountWidgetProvider.updateAppWidget(context, appWidgetManager,
					widgetId, account, currency, backcolor, fontcolor, showEx, showIn);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d("HomeBuh", "onDeleted");
		final int N = appWidgetIds.length;

		// Loop through them and delete their stored preferences
		for (int i = 0; i < N; i++) {
			// Only the stored settings of each removed widget are cleared here.
			AccountWidgetConfigure.deleteTitlePref(context, appWidgetIds[i]);
		}
	}

	@Override
	public void onEnabled(Context context) {
		Log.d("HomeBuh", "onEnabled");
		// When the first widget is created
	}

	@Override
	public void onDisabled(Context context) {
		Log.d("HomeBuh", "onDisabled");
		// When the last widget is deleted
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any broadcast with the ids extra is treated as a refresh request and skips the usual
		// action dispatch of AppWidgetProvider.
		if (intent.hasExtra(WIDGET_IDS_KEY)) {
			int[] ids = intent.getExtras().getIntArray(WIDGET_IDS_KEY);
			this.onUpdate(context, AppWidgetManager.getInstance(context), ids);
		} else
			super.onReceive(context, intent);
	}

}
