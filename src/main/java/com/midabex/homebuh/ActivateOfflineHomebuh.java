/*
 * Offline activation screen where the user types a registration key directly, with a description
 * filled in from HBApp.dev(). The key is committed under "registration key" before Constants.isReg
 * is asked whether registration now holds. On failure an error dialog is shown and the entered
 * text stays stored. On success a confirmation dialog sets HBApp.isRestarting and closes the
 * screen. ActivateHomebuh opens this screen for a result and closes itself afterwards once
 * registration holds.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ActivateOfflineHomebuh extends Activity {
	private static final String CODE_CONTENT = "code";
	private EditText mCode;
@Override
    protected void attachBaseContext(Context tBase) {
    	super.attachBaseContext(HBContextWrapper.wrap(tBase));
    }	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(((HBApp)getApplication()).getCurrentTheme());
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		setContentView(R.layout.activate_offline);
		mCode = (EditText) findViewById(R.id.code);
		mCode.setSelectAllOnFocus(true);
		
		Button btnBuy = (Button) findViewById(R.id.buy);
		btnBuy.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new	Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.a_demo_buy))); 
				startActivity(intent); 
			}
		});
		String tDev=((HBApp)getApplication()).dev();
		TextView tv=(TextView)findViewById(R.id.activate_offline_desc2);
		// The description resource is a format string filled with the value of HBApp.dev().
		tv.setText(String.format(getText(R.string.activate_offline_desc2).toString(),tDev));
		
		
		Button b = (Button) findViewById(R.id.button1);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (TextUtils.isEmpty(mCode.getText().toString())) {
					mCode.requestFocus();
					new AlertDialog.Builder(ActivateOfflineHomebuh.this).setMessage(
							R.string.activate_offline_bad1).setNeutralButton(
							R.string.ok, null).show().setOwnerActivity(ActivateOfflineHomebuh.this);
					return;
				}
				// The typed key is committed synchronously before isReg runs, because the check
				// receives only this context and not the typed text.
				PreferenceManager.getDefaultSharedPreferences(ActivateOfflineHomebuh.this)
						.edit()
						.putString("registration key", mCode.getText().toString())
						.commit();
				if (!Constants.isReg(false,ActivateOfflineHomebuh.this))							
				{
					mCode.requestFocus();
					new AlertDialog.Builder(ActivateOfflineHomebuh.this).setMessage(
							R.string.activate_offline_bad2).setNeutralButton(
							R.string.ok, null).show().setOwnerActivity(ActivateOfflineHomebuh.this);
					return;
				}
				else
				{
					new AlertDialog.Builder(ActivateOfflineHomebuh.this)
							.setMessage(R.string.a_key_ok)
							.setNeutralButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											((HBApp)getApplication()).isRestarting=true;
											finish();
										}
									}).show().setOwnerActivity(ActivateOfflineHomebuh.this);
					return;
				}
			}
		});
		// Restores typed text that the bundle saved, keeping the cursor position.
		if (savedInstanceState != null) {
			this.mCode.setTextKeepState(savedInstanceState
					.getString(CODE_CONTENT));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mCode != null)
			outState.putString(CODE_CONTENT, mCode.getText().toString());
		super.onSaveInstanceState(outState);
	}
}
