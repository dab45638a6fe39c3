/*
 * Activation screen that sends the entered code and email, with a device id and values from HBApp
 * and Constants, to a remote URL and stores the returned registration key in default shared
 * preferences. The code field regroups itself into five-digit groups separated by dashes as the
 * user types. Code and email are saved under ACTIVATION_CODE and ACTIVATION_EMAIL after a
 * successful activation and also before opening ActivateOfflineHomebuh. They are prefilled from
 * those keys on the next launch. silentActivate sends the same request without any UI, using the
 * stored values. Network reads run on the calling thread, which the StrictMode permitAll policy
 * allows.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

public class ActivateHomebuh extends Activity {
	private static final String CODE_CONTENT = "code";
	private static final String EMAIL_CONTENT = "email";
	private EditText mCode;
	private EditText mEmail;
	
	/**
	 * Matches text that needs no regrouping: up to five digits, groups that each end in a dash, or
	 * groups of five digits, a dash and up to five more digits. For example "12345" and
	 * "12345-678" match, but "123456" does not.
	 */
	static final Pattern CODE_PATTERN = Pattern
			.compile("([0-9]{0,5})|([0-9]{5}-)+|([0-9]{5}-[0-9]{0,5})+");
@Override
    protected void attachBaseContext(Context tBase) {
    	super.attachBaseContext(HBContextWrapper.wrap(tBase));
    }	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs when the offline screen returns, whatever the request or result code; if
		// Constants.isReg now reports registration, this screen closes too.
		if (Constants.isReg(false, this))
			finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the inflated views use it.
		setTheme(((HBApp)getApplication()).getCurrentTheme());
		super.onCreate(savedInstanceState);
		// Lets the activation request below read from the network on the UI thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		setContentView(R.layout.activate);
		mCode = (EditText) findViewById(R.id.code);
		mCode.setSelectAllOnFocus(true);
		String tCCode = PreferenceManager.getDefaultSharedPreferences(ActivateHomebuh.this)
				.getString("ACTIVATION_CODE", "");
		if (!tCCode.isEmpty())
			mCode.setText(tCCode);
	mCode.addTextChangedListener(new TextWatcher() {

			
			@Override
			public void afterTextChanged(Editable s) {
			// Only text that fails CODE_PATTERN is rebuilt, so typing a sixth digit turns "123456"
			// into "12345-6"; valid partial input stays as typed.
			if (s.length() > 0 && !CODE_PATTERN.matcher(s).matches()) {
					String userInput = ""
							+ formatNumbersAsCode(keepNumbersOnly(s.toString()));
					// The listener is detached while the text is replaced, otherwise setText would
					// run afterTextChanged again and recurse.
					mCode.removeTextChangedListener(this);
					mCode.setText(userInput);
					// The cursor goes to the end but never past position 23, the length of four
					// five-digit groups joined by three dashes.
					mCode.setSelection(userInput.length()>23?23:userInput.length());
					mCode.addTextChangedListener(this);					
				}
			}

			private String keepNumbersOnly(CharSequence s) {
				return s.toString().replaceAll("[^0-9]", "");
			}

			// Appends a dash after every fifth digit, including the last one, so "1234567890"
			// becomes "12345-67890-".
			private String formatNumbersAsCode(CharSequence s) {
				int groupDigits = 0;
				String tmp = "";
				for (int i = 0; i < s.length(); ++i) {
					tmp += s.charAt(i);
					++groupDigits;
					if (groupDigits == 5) {
						tmp += "-";
						groupDigits = 0;
					}
				}
				return tmp;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		mEmail = (EditText) findViewById(R.id.email);
		mEmail.setSelectAllOnFocus(true);
		String tCEmail = PreferenceManager.getDefaultSharedPreferences(ActivateHomebuh.this)
				.getString("ACTIVATION_EMAIL", "");
		if (!tCEmail.isEmpty())
			mEmail.setText(tCEmail);
		Button btnBuy = (Button) findViewById(R.id.buy);
		btnBuy.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the purchase address from the a_demo_buy string in an external viewer.
				Intent intent = new	Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.a_demo_buy))); 
				startActivity(intent); 
			}
		});
		TextView tView = (TextView) findViewById(R.id.offline);
		CharSequence text = tView.getText();
		// The whole text is wrapped in a URLSpan so it looks like a link; the touch listener below
		// handles the press.
		final SpannableString notClickedString = new SpannableString(text);
		notClickedString.setSpan(new URLSpan("http://homeledger.example"), 0,
				notClickedString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tView.setText(notClickedString);
		// Copy of the linked text with a gray background, shown while a finger is down as press
		// feedback.
		final SpannableString clickedString = new SpannableString(notClickedString);
		clickedString.setSpan(new BackgroundColorSpan(Color.GRAY), 0,
				notClickedString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		// Triggers click upon releasing the finger over this button
		final TextView offline = tView;
		offline.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for every event consumes the whole gesture, so this listener sees
				// it from down to up.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					offline.setText(clickedString);
					break;
				case MotionEvent.ACTION_CANCEL:
					offline.setText(notClickedString);
					break;
				case MotionEvent.ACTION_UP:
					offline.setText(notClickedString);
				// Code and email are saved first so this screen can prefill them later; the
				// offline screen's result comes back through onActivityResult.
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ActivateHomebuh.this);
				pref.edit().putString("ACTIVATION_CODE",
						mCode.getText().toString())
						.putString("ACTIVATION_EMAIL",
								mEmail.getText().toString()).commit();

						Intent intent = new Intent(ActivateHomebuh.this,
								ActivateOfflineHomebuh.class);
						startActivityForResult(intent, 555);
					break;
				default:
					break;
				}
				return true;
			}
		});

		Button b = (Button) findViewById(R.id.button1);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty code or email shows an error dialog and moves focus to that field, and
				// no request is sent.
				if (TextUtils.isEmpty(mCode.getText().toString())) {
					mCode.requestFocus();
					new AlertDialog.Builder(ActivateHomebuh.this).setMessage(
							R.string.a_key_error).setNeutralButton(
							R.string.ok, null).show().setOwnerActivity(ActivateHomebuh.this);
					return;
				}
				if (TextUtils.isEmpty(mEmail.getText().toString())) {
					mEmail.requestFocus();
					new AlertDialog.Builder(ActivateHomebuh.this).setMessage(
							R.string.a_email_error).setNeutralButton(
							R.string.ok, null).show().setOwnerActivity(ActivateHomebuh.this);
					return;
				}
				try {
					final String android_id;
					// The device id stays "-" when there is no telephony service or the call
					// throws; a null id from getDeviceId is formatted as the text "null".
					String tmpDevId="-";
					try {
						TelephonyManager telephonyManager = (TelephonyManager)
				                  getSystemService(Context.TELEPHONY_SERVICE);
						
						if (telephonyManager!=null)
						 tmpDevId=telephonyManager.getDeviceId();
					}
					catch (Exception e) {
					};
					android_id=tmpDevId;
					// Fills the five %s slots of url in order: encoded code, HBApp.dev(),
					// Constants.appVer, encoded email, and the device id, which is not encoded.
					URL url = new URL(String.format(ActivateHomebuh.url,
							Uri.encode(mCode.getText().toString()),((HBApp)getApplication()).dev(),
							Constants.appVer(ActivateHomebuh.this),
							Uri.encode(mEmail.getText().toString()),android_id));
					BufferedReader in;
					try {
						in = new BufferedReader(new InputStreamReader(url
								.openStream()));
						String line;
						String lastline = null;
						// Only the last line of the response is kept and examined.
						while ((line = in.readLine()) != null) {
							lastline = line;
						}
						mCode.requestFocus();
						if (lastline != null) {
							// Each check uses contains, and the first match in this order wins, so
							// a line holding several markers is reported by the earliest branch.
							if (lastline.contains("KEYOK^")) {
								
								// The key is the line with every "KEYOK^" removed, so "KEYOK^ABC"
								// gives "ABC".
								String key = lastline.replace("KEYOK^", "");
								// Key, code and email are committed synchronously in one edit, so
								// all three are stored before the dialog appears.
								PreferenceManager.getDefaultSharedPreferences(ActivateHomebuh.this)
										.edit()
										.putString("registration key", key)
										.putString("ACTIVATION_CODE",
												mCode.getText().toString())
										.putString("ACTIVATION_EMAIL",
												mEmail.getText().toString())
										.commit();
								
								new AlertDialog.Builder(ActivateHomebuh.this)
										.setMessage(R.string.a_key_ok)
										.setNeutralButton(R.string.ok,
												new DialogInterface.OnClickListener() {
													// Pressing OK sets HBApp.isRestarting and then
													// finishes this screen.
													@Override
													public void onClick(DialogInterface dialog, int which) {
														((HBApp)getApplication()).isRestarting=true;
														finish();
													}
												}).show().setOwnerActivity(ActivateHomebuh.this);
							} else if (lastline.contains("ERROR_EXPIREKEY")) {
								new AlertDialog.Builder(ActivateHomebuh.this)
										.setMessage(R.string.a_key_expired)
										.setNeutralButton(R.string.ok,
												null).show().setOwnerActivity(ActivateHomebuh.this);
							} else if (lastline.contains("ERROR_PAY")) {
								new AlertDialog.Builder(ActivateHomebuh.this)
										.setMessage(R.string.a_key_blocked)
										.setNeutralButton(R.string.ok,
												null).show().setOwnerActivity(ActivateHomebuh.this);
							} else if (lastline.contains("ERROR_KEYCOUNTDAY")) {
								new AlertDialog.Builder(ActivateHomebuh.this)
										.setMessage(R.string.a_key_toomany_day)
										.setNeutralButton(R.string.ok,
												null).show().setOwnerActivity(ActivateHomebuh.this);
							} else if (lastline.contains("ERROR_KEYCOUNTMONTH")) {
								new AlertDialog.Builder(ActivateHomebuh.this)
										.setMessage(
												R.string.a_key_toomany_month)
										.setNeutralButton(R.string.ok,
												null).show().setOwnerActivity(ActivateHomebuh.this);
							} else if (lastline.contains("ERROR_KEYCOUNTALL")) {
								new AlertDialog.Builder(ActivateHomebuh.this)
										.setMessage(R.string.a_key_toomany)
										.setNeutralButton(R.string.ok,
												null).show().setOwnerActivity(ActivateHomebuh.this);
							} else if (lastline.contains("ERROR_ACTIVNOANDROID")) {
								new AlertDialog.Builder(ActivateHomebuh.this)
										.setMessage(R.string.a_key_used)
										.setNeutralButton(R.string.ok,
												null).show().setOwnerActivity(ActivateHomebuh.this);
							} else {
								new AlertDialog.Builder(ActivateHomebuh.this)
										.setMessage(R.string.a_key_failed)
										.setNeutralButton(R.string.ok, null)
										.show().setOwnerActivity(ActivateHomebuh.this);
							}
						} else {
							// An empty response with no lines is reported as a connection error.
							new AlertDialog.Builder(ActivateHomebuh.this)
									.setMessage(R.string.a_conn_error)
									.setNeutralButton(R.string.ok, null).show().setOwnerActivity(ActivateHomebuh.this);
						}
						in.close();
					} catch (IOException e) {
						// Any failure while opening or reading the stream shows the same
						// connection-error dialog.
						e.printStackTrace();
						new AlertDialog.Builder(ActivateHomebuh.this)
								.setMessage(R.string.a_conn_error)
								.setNeutralButton(R.string.ok, null).show().setOwnerActivity(ActivateHomebuh.this);
					}
				} catch (MalformedURLException e) {
					// A malformed URL is only logged, and no dialog is shown.
					e.printStackTrace();
				}
			}
		});
		// The restore runs after the preference prefill, so saved bundle text overrides stored
		// values; setTextKeepState keeps the cursor, and the watcher is already attached, so
		// restored code text is regrouped if it fails the pattern.
		if (savedInstanceState != null) {
			this.mCode.setTextKeepState(savedInstanceState
					.getString(CODE_CONTENT));
			this.mEmail.setTextKeepState(savedInstanceState
					.getString(EMAIL_CONTENT));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Fields may still be null if onCreate has not inflated the layout.
		if (mCode != null)
			outState.putString(CODE_CONTENT, mCode.getText().toString());
		if (mEmail != null)
			outState.putString(EMAIL_CONTENT, mEmail.getText().toString());

		super.onSaveInstanceState(outState);
	}

	/**
	 * Format template with five %s slots, used by both the button handler and silentActivate.
	 */
	private static String url = "http://www.homeledger.example/order/ordersbase/sendregkey_hb_android.php?activatekey=%s&ID=_a_%s&PVer=%s&email=%s&DID=%s";

	/**
	 * Returns true only when stored code and email are both non-empty and the last response line
	 * contains "KEYOK^", after saving the key. Any other response, an I/O error or a URL error
	 * returns false. The StrictMode change applies to the calling thread, which performs the
	 * network read.
	 */
	public static Boolean silentActivate(Activity activity) {
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		try {
			String tCode = PreferenceManager.getDefaultSharedPreferences(activity)
					.getString("ACTIVATION_CODE", "");
			String tEmail=PreferenceManager.getDefaultSharedPreferences(activity)
					.getString("ACTIVATION_EMAIL", "");
			if (tCode.isEmpty())
				return false;
			if (tEmail.isEmpty())
				return false;
			
			final String android_id;
			String tmpDevId="-";
			try {
				TelephonyManager telephonyManager = (TelephonyManager)
		                  activity.getSystemService(Context.TELEPHONY_SERVICE);
				
				if (telephonyManager!=null)
				 tmpDevId=telephonyManager.getDeviceId();
			}
			catch (Exception e) {
			};
			android_id=tmpDevId;
			
			URL url = new URL(String.format(ActivateHomebuh.url, Uri.encode(tCode),
					((HBApp)activity.getApplication()).dev(), Constants.appVer(activity), Uri.encode(tEmail),android_id));
			BufferedReader in;
			try {
				in = new BufferedReader(new InputStreamReader(url.openStream()));
				String line;
				String lastline = null;
				while ((line = in.readLine()) != null) {
					lastline = line;
				}
				in.close();

				if (lastline != null) {
					if (lastline.contains("KEYOK^")) {
						String key = lastline.replace("KEYOK^", "");
						// Only the key is written, since code and email were read from
						// preferences.
						PreferenceManager.getDefaultSharedPreferences(activity)
								.edit().putString("registration key", key)
								.commit();
						return true;

					}
				}
				return false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return false;
	}
}
