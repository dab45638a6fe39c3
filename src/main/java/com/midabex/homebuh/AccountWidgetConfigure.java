/*
 * Configures one home screen account widget: the user picks an account, a currency, background and
 * text colours, and whether expenses and incomes are shown. Settings are stored in one
 * SharedPreferences file under the key prefixes plus the widget ID, through static save, load and
 * delete helpers. On save, the settings are written, AccountWidgetProvider.updateAppWidget draws
 * the widget, and the widget ID is returned with RESULT_OK. Every other way out leaves
 * RESULT_CANCELED, which Android treats as cancelling the widget placement.
 */
package com.midabex.homebuh;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import net.margaritov.preference.colorpicker.ColorPickerPicker;

public class AccountWidgetConfigure extends BaseActivity { 
	/**
	 * Read from the launching intent in onCreate2, and stays INVALID if the intent carries none.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	boolean isConfig = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that any exit before save reports a cancelled configuration.
		setResult(RESULT_CANCELED);
	}
		
	/**
	 * Each prefix is joined with the widget ID, e.g. widget 42 stores its account under
	 * "accountId_42", so several widgets can keep separate settings in one file.
	 */
	private static final String PREFS_NAME = "com.midabex.homebuh.AccountWidgetProvider";
	private static final String PREF_ACCOUNT_KEY = "accountId_";
	private static final String PREF_CURRENCY_KEY = "currencyId_";
	private static final String PREF_BACKCOLOR_KEY = "backcolorId_";
	private static final String PREF_TEXTCOLOR_KEY = "textcolorId_";
	private static final String PREF_SHOWEXP_KEY = "showExpenses_";
	private static final String PREF_SHOWINC_KEY = "showIncomes_";
	
	/**
	 * account and currency are spinner row IDs; commit writes them synchronously before the widget
	 * is drawn.
	 */
	static void saveWidgetInfo(Context context, int appWidgetId, Long account, Long currency, int clrBack, int clrText, Boolean expenses, Boolean incomes) {
			SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
			prefs.putLong(PREF_ACCOUNT_KEY + appWidgetId, account);
			prefs.putLong(PREF_CURRENCY_KEY + appWidgetId, currency);
			prefs.putInt(PREF_BACKCOLOR_KEY + appWidgetId, clrBack);
			prefs.putInt(PREF_TEXTCOLOR_KEY + appWidgetId, clrText);
			prefs.putBoolean(PREF_SHOWEXP_KEY + appWidgetId, expenses);
			prefs.putBoolean(PREF_SHOWINC_KEY + appWidgetId, incomes);
			prefs.commit();
	}
	
	static Long loadAccountId(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		// -1 means nothing is stored for this widget, and onCreate2 treats any negative value as
		// "not configured yet".
		Long titleValue = prefs.getLong(PREF_ACCOUNT_KEY + appWidgetId, -1);
		
		return titleValue;
	}

	static Long loadCurrencyId(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		Long titleValue = prefs.getLong(PREF_CURRENCY_KEY + appWidgetId, -1);
		
		return titleValue;
	}
	
		
	static int loadBackColor(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		// A missing colour reads as 0, which is fully transparent black.
		int titleValue = prefs.getInt(PREF_BACKCOLOR_KEY + appWidgetId, 0);
		
		return titleValue;
	}

	static int loadTextColor(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		int titleValue = prefs.getInt(PREF_TEXTCOLOR_KEY + appWidgetId, 0);
		
		return titleValue;
	}
	
	static Boolean loadShowEx(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		// Both show flags default to true when not stored.
		Boolean titleValue = prefs.getBoolean(PREF_SHOWEXP_KEY + appWidgetId, true);
		
		return titleValue;
	}

	static Boolean loadShowIn(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		Boolean titleValue = prefs.getBoolean(PREF_SHOWINC_KEY + appWidgetId, true);
		
		return titleValue;
	}
	
	/**
	 * Removes the same six keys that saveWidgetInfo writes for this ID.
	 */
	static void deleteTitlePref(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
		prefs.remove(PREF_ACCOUNT_KEY + appWidgetId);
		prefs.remove(PREF_CURRENCY_KEY + appWidgetId);
		prefs.remove(PREF_BACKCOLOR_KEY + appWidgetId);
		prefs.remove(PREF_TEXTCOLOR_KEY + appWidgetId);
		prefs.remove(PREF_SHOWEXP_KEY + appWidgetId);
		prefs.remove(PREF_SHOWINC_KEY + appWidgetId);
		prefs.commit();
	}


	@Override
	public void onCreate2(Bundle savedInstanceState) {
	   	super.onCreate2(savedInstanceState);
		setResult(RESULT_CANCELED);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		final Intent intent = getIntent();
	
		setContentView(R.layout.accountwidget_configure);
		
		mAccount = (Spinner) findViewById(R.id.account);
		fillAccount();
		
		mNumCurrency = (Spinner) findViewById(R.id.numcurrency);
	
		Cursor c3 = getContentResolver().query(HomeBuh.Currency.CONTENT_URI, Constants.PROJECTION_CURRENCY, null, null, null);
		SimpleCursorAdapter adapter3 = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c3,
					new String[] { "NameFull"}, new int[] {android.R.id.text1});
			
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
		mNumCurrency.setAdapter(adapter3);
		
        // With no accounts or no currencies there is nothing to select, so the activity closes
        // with RESULT_CANCELED.
        if ((mAccount.getCount() == 0) || (mNumCurrency.getCount() == 0) ) {
			finish();return;
		}

        final ColorPickerPicker background = (ColorPickerPicker)findViewById(R.id.backcolor);
         // The default background is black at alpha 100 of 255, so it is semi-transparent; the
         // default text colour is white.
         background.mValue = Color.argb(100, 0, 0, 0);
         background.setPreviewColor();
         // Below API 8 the background picker is hidden, but its default value is still saved.
         if (Build.VERSION.SDK_INT < 8) background.setVisibility(View.GONE);
        
        final ColorPickerPicker textcolor = (ColorPickerPicker)findViewById(R.id.textcolor);
         textcolor.mValue = Color.WHITE;
         textcolor.setPreviewColor();

        final CheckBox ex = (CheckBox)findViewById(R.id.show_expenses);
        final CheckBox sn = (CheckBox)findViewById(R.id.show_incomes);

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Store the widget settings
                saveWidgetInfo(AccountWidgetConfigure.this, mAppWidgetId,  mAccount.getSelectedItemId(), mNumCurrency.getSelectedItemId(), background.mValue, textcolor.mValue, ex.isChecked(), sn.isChecked());
                
                // It is the responsibility of the configuration activity to update the app widget
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AccountWidgetConfigure.this);
                // The values are passed to updateAppWidget directly rather than read back from
                // preferences.
                AccountWidgetProvider.updateAppWidget(AccountWidgetConfigure.this, appWidgetManager, mAppWidgetId, mAccount.getSelectedItemId(), mNumCurrency.getSelectedItemId(), background.mValue, textcolor.mValue,ex.isChecked(), sn.isChecked());
                
                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                // The configuration result must carry the same widget ID it was launched for.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
        
        
        
        // The click listener reads mAppWidgetId only when clicked, so setting it after the
        // listener is registered still takes effect.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

      //If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() only schedules the close; the lines below still run.
            finish();
        }
        
        Long accountID = loadAccountId(this, mAppWidgetId);
          	// A stored non-negative account ID marks an existing configuration: the button is
          	// relabelled and the saved colours replace the defaults, but only in this case.
          	if (accountID != null && accountID >= 0) {
          		setSpinnerId(mAccount, accountID);
                
                ((Button)findViewById(R.id.save_button)).setText(R.string.accountwidget_change_button);
                
                int bc_val = loadBackColor(AccountWidgetConfigure.this,mAppWidgetId);
                if (bc_val != background.mValue) {
	                background.mValue = bc_val;
	                background.setPreviewColor();
                }
                
                int tc_val = loadTextColor(AccountWidgetConfigure.this,mAppWidgetId);
                if (tc_val != textcolor.mValue) {
	                textcolor.mValue = tc_val;
	                textcolor.setPreviewColor();
                }
         }
          	
          	Long myCurrencyID = loadCurrencyId(this, mAppWidgetId);
          	
          	if (myCurrencyID != null && myCurrencyID >= 0) {
              	setSpinnerId(mNumCurrency, myCurrencyID);
            }
          	
          	// The checkboxes are only ever set to true here, so a stored false leaves the layout's
          	// initial state.
          	if (loadShowEx(this, mAppWidgetId)) ex.setChecked(true);
          	if (loadShowIn(this, mAppWidgetId)) sn.setChecked(true);	
          	
    }; 
    
    @Override 
    public void onBackPressed() {
      super.onBackPressed();
    }

}
