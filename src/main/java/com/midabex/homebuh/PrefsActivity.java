/*
 * A settings screen that loads its preferences from a resource, keeps each list and text
 * preference's summary in step with its value, and wires click actions for linking Dropbox and
 * Google Drive, testing an SMB share, enabling SMS parsing behind a runtime permission request,
 * and turning the PIN lock on or off. Enabling the PIN walks the user rows from the content
 * provider through proccedUsers, which pauses at each other password-protected user to show dialog
 * 7 and resumes only after a correct password; it opens PinActivity only once every row has been
 * passed. Start screen, theme and language changes set criticalChanges, which survives recreation
 * through the saved-instance bundle and goes back to the caller in the result intent. Results of
 * the account chooser, Drive auth recovery and PIN activities return through onActivityResult
 * under request codes 18, 19, 26 and 27.
 */
package com.midabex.homebuh;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.security.bc.BCSecurityProvider;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.regex.Pattern;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

@SuppressWarnings("deprecation")
public class PrefsActivity extends PreferenceActivity {
	/**
	 * Request code for the SMS permission request made by the parsesms listener;
	 * onRequestPermissionsResult acts only on this code.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 1235678;
	/**
	 * Key used both in the saved-instance bundle and as the result-intent extra that carries
	 * criticalChanges.
	 */
	public static final String CCHANGES_CONTENT = "criticalChanges";
	private DbxClientV2 mApi = null;
	private Preference dropbox = null;
	private Preference gdrive = null;
	private Preference pincode = null;
	private ListPreference pin_timeout = null;
	CheckBoxPreference parseSMS;
	/**
	 * Set to true by start screen, theme and language changes, and never reset here; onPause and
	 * onBackPressed return it to the caller.
	 */
	private Boolean criticalChanges = false;
	private GoogleAccountCredential credential;
	/**
	 * Ids of user rows already passed during the current PIN-enable walk; proccedUsers compares
	 * its size with the cursor row count to decide that every user was passed.
	 */
	private ArrayList<String> users;
	/**
	 * Fields of the protected user whose password prompt (dialog 7) or reminder (dialog 8) is
	 * showing, copied from the cursor row where the walk stopped.
	 */
	private String userId = null, userPass = null, userQuestion = null,
			userAnswer = null, userName = null;
	/**
	 * Cursor over all user rows, open only while a PIN-enable walk is in progress; it is closed
	 * and nulled when the walk ends or is aborted, and the next walk queries afresh.
	 */
	private Cursor mUsersCursor = null;
	/**
	 * Three states for dialog 7: null when cancelled or not yet answered, true or false when the
	 * typed password did or did not match.
	 */
	private Boolean passOk = null;
	/**
	 * Outcome of dialog 8: null for a wrong answer, an empty string for cancel, otherwise the
	 * password to reveal.
	 */
	private String passwordIs = null;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(HBContextWrapper.wrap(newBase));
	}
	
	/**
	 * Sizes a dialog window from the visible display frame. Portrait gives a square 92% of the
	 * width, e.g. 1080x1920 becomes 993x993. Landscape gives 90% of the height and 70% of the
	 * width, e.g. 1920x1080 becomes 1344x972. The action bar is also switched to show only the
	 * title.
	 */
	@SuppressWarnings("deprecation")
	public static void setDialogWhenLarge(Dialog dialog) {
		Rect displayRectangle = new Rect();
		Window window = dialog.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		int Height = displayRectangle.height();
		int Width = displayRectangle.width();
		int newWidth = -1, newHeight = -1;
		if (Width < Height) {
			newWidth = newHeight = (int) (Width * 0.92f);
		} else {
			newHeight = (int) (Height * 0.90f);
			newWidth = (int) (Width * 0.7f);
			// The landscape width is raised to the height so the dialog is never narrower than it
			// is tall, e.g. 1200x1000 gives width 840 and height 900, so the width becomes 900.
			if (newWidth < newHeight)
				newWidth = newHeight;
		}
		dialog.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		window.setLayout(newWidth, newHeight);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
			// Only the first result is checked, which is RECEIVE_SMS, the first entry in the
			// requested array.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.i("Permission", "SMS permission has now been granted. Showing result.");
				// The change listener returned false when it asked for the permission, so the box
				// was left unticked; after a grant it is stored as true and the checkbox is ticked
				// here.
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("parsesms", true).apply();
				parseSMS.setChecked(true);
			} else {
				Log.i("Permission", "SMS permission was NOT granted.");
			}
		}
	}

	/**
	 * Resumes the user walk from the cursor's current position. A row whose PassExists is 1 and
	 * whose id is not the current user stops the walk: its fields are copied, dialog 7 is shown,
	 * and the method returns with the cursor still open on that row. Every other row is added to
	 * users. For example, with the current user, one unprotected user and one protected user, the
	 * walk stops at the protected row. After a correct password, that id is added and the walk
	 * resumes, so users reaches 3 of 3 rows.
	 */
	private void proccedUsers() {
		try {
			while (mUsersCursor.moveToNext()) {
				if (mUsersCursor.getInt(mUsersCursor
						.getColumnIndex("PassExists")) == 1
						&& !mUsersCursor
								.getString(
										mUsersCursor
												.getColumnIndex("_id"))
								.equals(((HBApp) getApplication())
										.getCurrentUser())) {
					userId = mUsersCursor.getString(mUsersCursor
							.getColumnIndex("_id"));
					userPass = mUsersCursor.getString(mUsersCursor
							.getColumnIndex("Password"));
					userQuestion = mUsersCursor.getString(mUsersCursor
							.getColumnIndex("RemindQuestion"));
					userAnswer = mUsersCursor.getString(mUsersCursor
							.getColumnIndex("RemindAnswer"));
					userName = mUsersCursor.getString(mUsersCursor
							.getColumnIndex("Name"));
					showDialog(7);
					return;
				}
				users.add(mUsersCursor.getString(mUsersCursor
						.getColumnIndex("_id")));
			}
		} catch (Exception e) {
		}

		// Equal counts mean the loop ran to the end without stopping at a protected user.
		if (users.size() == mUsersCursor.getCount()) {
			// all users are passed
			Intent intent = new Intent(PrefsActivity.this, PinActivity.class);
			Constants.initPinLock(PrefsActivity.this);
			intent.putExtra("type", 0);
			// Request 27 brings control back to onActivityResult, which refreshes the pincode
			// title and timeout state.
			startActivityForResult(intent, 27);
		}

		mUsersCursor.close();
		mUsersCursor = null;
	}

	/**
	 * Builds the managed dialogs: 7 asks for another user's password during the PIN-enable walk,
	 * and 8 asks that user's reminder question and reveals the password on a correct answer.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 7: {
			View entryView = LayoutInflater.from(PrefsActivity.this).inflate(
					R.layout.user_password, null);
			final TextView textForUser = (TextView) entryView
					.findViewById(R.id.pass_for_user);
			final EditText passwordUser = (EditText) entryView
					.findViewById(R.id.password_edit);
			final Button forgotPass = (Button) entryView
					.findViewById(R.id.forgot_pass);

			// The reminder route is offered only when the user has both a question and an answer.
			if (userQuestion == null || userQuestion.length() < 1
					|| userAnswer == null || userAnswer.length() < 1)
				forgotPass.setVisibility(View.GONE);

			// Cleared so that a result from an earlier showing cannot carry over into this one.
			passOk = null;

			textForUser.setText(String.format(getText(
					R.string.login_user_password).toString(), userName));

			final AlertDialog dlg = new AlertDialog.Builder(
					PrefsActivity.this)
					.setTitle(R.string.user_list_pass_protected)
					.setView(entryView)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Exact, case-sensitive comparison of the typed text with the
									// stored password.
									passOk = passwordUser
											.getText()
											.toString()
											.equals(userPass);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										passOk = null;
									}})
					.create();
			// The dismiss listener decides the outcome. A match resumes the walk; a mismatch shows
			// a bad-password message. A mismatch or a cancel also closes the cursor, which aborts
			// the walk.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@SuppressLint("NewApi")
				public void onDismiss(DialogInterface dlg1) {
					if (passOk != null) {
						if (passOk) {
							// The walk resumes 100 ms later on the main looper, so the users.add
							// below has already run when proccedUsers counts the rows again.
							new Handler(Looper.getMainLooper()).postDelayed(
									new Runnable() {

										public void run() {
											proccedUsers();
										}
									}, 100);
							users.add(userId);
						} else if (!passOk) {
							new AlertDialog.Builder(PrefsActivity.this)
									.setMessage(
											R.string.login_bad_password)
									.setNeutralButton(
											R.string.ok, null)
									.show().setOwnerActivity(PrefsActivity.this);
						}
					}
					// Aborting closes the cursor; clicking the pincode preference again starts a
					// new walk from the first row.
					if ((passOk == null || !passOk) && mUsersCursor != null) {
						mUsersCursor.close();
						mUsersCursor = null;
					}
					// removeDialog discards the cached instance, so the next showDialog(7)
					// rebuilds it with the next protected user's name and password.
					removeDialog(7);
					passOk = null;
				}
			});
			// "Forgot" first fires the negative button, which clears passOk and dismisses dialog
			// 7. That closes the cursor and ends the walk, and then the reminder dialog opens.
			forgotPass.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// callOnClick exists from API 15; older versions fall back to performClick.
					if (Build.VERSION.SDK_INT >= 15)
						((AlertDialog) dlg).getButton(
							AlertDialog.BUTTON_NEGATIVE).callOnClick();
					else
						((AlertDialog) dlg).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
					showDialog(8);
				}
			});
			return dlg;
		}
		case 8: {
			// Returning null here means showDialog(8) shows nothing when the user has no password
			// or no question.
			if (userPass == null || userPass.length() < 1 || userQuestion == null || userQuestion.length() < 1)
				return null;
			View entryView = LayoutInflater.from(PrefsActivity.this).inflate(
					R.layout.login_remind_password, null);
			final TextView question = (TextView) entryView
					.findViewById(R.id.question);
			final EditText answer = (EditText) entryView
					.findViewById(R.id.answer_edit);
			question.setText(userQuestion);

			passwordIs = null;

			final AlertDialog dialog = new AlertDialog.Builder(
					PrefsActivity.this)
					.setTitle(R.string.user_edit_remind)
					.setView(entryView)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// A wrong answer leaves passwordIs null, which the dismiss
									// listener reports as a bad answer.
									if (answer.getText().toString()
											.equals(userAnswer))
										passwordIs = userPass;
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Cancel, and the back key through the cancel listener,
										// set an empty string so that dismissal shows no message.
										passwordIs = "";
									}})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							passwordIs = "";
						}
					})
					.create();
			// On dismissal: null shows the bad-answer message, a non-empty value shows the
			// password, and an empty string shows nothing.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dlg) {
					// Removed first so that each later showDialog(8) rebuilds the dialog with
					// fresh fields.
					removeDialog(8);
					if (passwordIs != null) {
						if (passwordIs.length() > 0)
							new AlertDialog.Builder(
									PrefsActivity.this)
									.setMessage(
											getText(
													R.string.login_remind_password_is)
													.toString()
													+ " " + passwordIs)
									.setNeutralButton(
											R.string.ok, null).show().setOwnerActivity(PrefsActivity.this);
					} else
						new AlertDialog.Builder(PrefsActivity.this)
								.setMessage(
										getText(
												R.string.login_bad_answer)
												.toString())
								.setNeutralButton(R.string.ok, null)
								.show().setOwnerActivity(PrefsActivity.this);
				}

			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the views are inflated with it.
		setTheme(((HBApp) getApplication())
				.getCurrentTheme(BaseActivity.mIsLargeLayout));
		super.onCreate(savedInstanceState);
		if (BaseActivity.mIsLargeLayout)
			BaseActivity.setDialogWhenLarge(this);
		// A thread policy that permits everything, so the network and disk work in the SMB check
		// listener, which runs on the UI thread, does not trip StrictMode.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// The credential is scoped to Drive; its account chooser intent is launched with request
		// 18, and the chosen name is set on it in onActivityResult.
		credential = GoogleAccountCredential.usingOAuth2(this,
				Constants.GDRIVE_SCOPE);
		mApi = Constants.getDBClient(this);
		
		addPreferencesFromResource(R.layout.preferences);
		setTitle(R.string.title_prefs);
		
		final ListPreference startFragment = (ListPreference) findPreference("showAtStart");
		final String[] fragmentName = getResources()
				.getStringArray(R.array.start_fragment);
		// The stored value is parsed as an index into the start_fragment array, e.g. the value "2"
		// shows fragmentName[2].
		startFragment
				.setSummary(fragmentName[Integer.parseInt(startFragment.getValue())]);
		startFragment
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int value = Integer.parseInt(newValue.toString());
						startFragment.setSummary(fragmentName[value]);
						criticalChanges = true;
						return true;
					}
				});
		final ListPreference stylePreference = (ListPreference) findPreference("currentTheme2");
		final String[] styles = getResources().getStringArray(R.array.styles);
		// Theme values 1 and 3 share styles[1], values 2 and 4 share styles[2], and any other
		// value shows styles[0].
		if (stylePreference.getValue().equals("1") || stylePreference.getValue().equals("3"))
			stylePreference.setSummary(styles[1]);
		else if (stylePreference.getValue().equals("2") || stylePreference.getValue().equals("4"))
			stylePreference.setSummary(styles[2]);
		else
			stylePreference.setSummary(styles[0]);
		// Restores the flag after recreation, so changes made before a rotation are still reported
		// to the caller.
		if (savedInstanceState != null)
			criticalChanges = savedInstanceState.getBoolean(CCHANGES_CONTENT);
		// The box stored under "alwaysShowAdd" enables the one under "alwaysShowFab", and FabColor
		// is enabled only when both are checked.
		final CheckBoxPreference alwaysShowFabCheckBox = (CheckBoxPreference)findPreference("alwaysShowAdd");
		final CheckBoxPreference rollupAddViewCheckBox = (CheckBoxPreference)findPreference("alwaysShowFab");
		final ColorPickerPreference mFabColorPref = (ColorPickerPreference)findPreference("FabColor");
		rollupAddViewCheckBox.setEnabled(alwaysShowFabCheckBox.isChecked());
		mFabColorPref.setEnabled(alwaysShowFabCheckBox.isChecked() && rollupAddViewCheckBox.isChecked());
		rollupAddViewCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The listener runs before the new value is saved, so it uses newValue rather than
				// isChecked.
				mFabColorPref.setEnabled((boolean) newValue);
				return true;
			}

		});
		alwaysShowFabCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				rollupAddViewCheckBox.setEnabled((boolean) newValue);
				// The other box's stored state is still current, so isChecked is used for it; this
				// box's own state comes from newValue.
				mFabColorPref.setEnabled((boolean) newValue && rollupAddViewCheckBox.isChecked());
				return true;
			}

		});
		stylePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference, Object newValue) {
						if (newValue.equals("3") || newValue.equals("1"))
							stylePreference.setSummary(styles[1]);
						else if (newValue.equals("4") || newValue.equals("2"))
							stylePreference.setSummary(styles[2]);
						else
							stylePreference.setSummary(styles[0]);
						((HBApp) getApplication()).setCurrentTheme(Integer
								.parseInt((String) newValue));
						criticalChanges = true;
						return true;
					}
				});
		final ListPreference languagePreference = (ListPreference) findPreference("currentLanguage");
		final String[] languages = getResources().getStringArray(
				R.array.languages);
		// Language codes map to fixed positions in the languages array; any other value, including
		// none, shows entry 0.
		if (languagePreference.getValue().equals("fr"))
			languagePreference.setSummary(languages[7]);
		else if (languagePreference.getValue().equals("de"))
			languagePreference.setSummary(languages[6]);
		else if (languagePreference.getValue().equals("pt"))
			languagePreference.setSummary(languages[5]);
		else if (languagePreference.getValue().equals("es"))
			languagePreference.setSummary(languages[4]);
		else if (languagePreference.getValue().equals("uk"))
			languagePreference.setSummary(languages[3]);
		else if (languagePreference.getValue().equals("ru"))
			languagePreference.setSummary(languages[2]);
		else if (languagePreference.getValue().equals("en"))
			languagePreference.setSummary(languages[1]);
		else
			languagePreference.setSummary(languages[0]);
		languagePreference
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (newValue.equals("fr"))
							languagePreference.setSummary(languages[7]);
						else if (newValue.equals("de"))
							languagePreference.setSummary(languages[6]);
						else if (newValue.equals("pt"))
							languagePreference.setSummary(languages[5]);
						else if (newValue.equals("es"))
							languagePreference.setSummary(languages[4]);
						else if (newValue.equals("uk"))
							languagePreference.setSummary(languages[3]);
						else if (newValue.equals("ru"))
							languagePreference.setSummary(languages[2]);
						else if (newValue.equals("en"))
							languagePreference.setSummary(languages[1]);
						else
							languagePreference.setSummary(languages[0]);
						criticalChanges = true;
						return true;
					}
				});
		final EditTextPreference backupPathPreference = (EditTextPreference) findPreference("backupPath");
		backupPathPreference.setSummary(backupPathPreference.getText());
		backupPathPreference
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						backupPathPreference.setSummary(newValue.toString());
						return true;
					}
				});
		final EditTextPreference smb_password = (EditTextPreference) findPreference("smb_password");
		// A non-empty password is shown as asterisks, never as its text.
		if (smb_password.getText() != null && smb_password.getText()
				.length() > 0)
			smb_password.setSummary("*****");
		else
			smb_password.setSummary("");
		smb_password.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference,
											  Object newValue) {
				if (newValue != null && newValue.toString().length() > 0)
					smb_password.setSummary("*****");
				else
					smb_password.setSummary("");
				return true;
			}
		});
		final EditTextPreference smb_login = (EditTextPreference) findPreference("smb_login");
		if (smb_login.getText() != null && smb_login.getText()
                .length() > 0)
			smb_login.setSummary(smb_login.getText());
		else
			smb_login.setSummary("");
		smb_login.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference,
											  Object newValue) {
				if (newValue != null && newValue.toString().length() > 0)
					smb_login.setSummary(newValue.toString());
				else
					smb_login.setSummary("");
				return true;
			}
		});
		final EditTextPreference smb_domain = (EditTextPreference) findPreference("smb_domain");
		// Domain and address fall back to a hint string as their summary when empty.
		if (smb_domain.getText() != null && smb_domain.getText()
				.length() > 0)
			smb_domain.setSummary(smb_domain.getText());
		else
			smb_domain.setSummary(getText(R.string.smb_domain_summary));
		smb_domain.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference,
											  Object newValue) {
				if (newValue != null && newValue.toString().length() > 0)
					smb_domain.setSummary(newValue.toString());
				else
					smb_domain.setSummary(getText(R.string.smb_domain_summary));
				return true;
			}
		});
		final EditTextPreference smb_address = (EditTextPreference) findPreference("smb_address");
		if (smb_address.getText() != null && smb_address.getText()
				.length() > 0)
			smb_address.setSummary(smb_address.getText());
		else
			smb_address.setSummary(getText(R.string.smb_address_summary));
		smb_address.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference,
											  Object newValue) {
				if (newValue != null && newValue.toString().length() > 0)
					smb_address.setSummary(newValue.toString());
				else
					smb_address.setSummary(getText(R.string.smb_address_summary));
				return true;
			}
		});
		final CheckBoxPreference smb_anonymous = (CheckBoxPreference) findPreference("smb_anonymous");
		// Anonymous access disables the login and password fields, both at start and on each
		// toggle.
		smb_login.setEnabled(!smb_anonymous.isChecked());
		smb_password.setEnabled(!smb_anonymous.isChecked());
		smb_anonymous.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
											  Object newValue) {
				smb_login.setEnabled(!(Boolean) newValue);
				smb_password.setEnabled(!(Boolean) newValue);
				return true;
			}
		});
		final LockManager lockManager = LockManager
				.getInstance();
		pincode = findPreference("pincode");
		// The title reflects whether the app lock has a passcode, and it is refreshed in
		// onActivityResult after requests 26 and 27.
		pincode.setTitle(lockManager.getAppLock().isPasscodeSet() ? R.string.pincode_disable
				: R.string.pincode_enable);
		pincode.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// With a passcode set, PinActivity with type 4 is opened under request 26, and an
				// OK result removes the lock. Otherwise the user walk starts.
				if (lockManager.getAppLock().isPasscodeSet()) {
					Intent intent = new Intent(PrefsActivity.this, PinActivity.class);
					intent.putExtra("type", 4);
					startActivityForResult(intent, 26);
				} else {
					mUsersCursor = getContentResolver()
							.query(HomeBuh.Users.CONTENT_URI, null, null,
									null, null);
					// If the query returns no cursor, nothing happens.
					if (mUsersCursor != null) {
						users = new ArrayList<String>();
						proccedUsers();
					}
				}
				return true;
			}
		});
		// Launched with the EnablePin action, the user walk starts by itself 300 ms after
		// creation; onActivityResult for request 27 then finishes the screen once the lock is
		// enabled.
		if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("EnablePin"))
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mUsersCursor = getContentResolver().query(HomeBuh.Users.CONTENT_URI, null, null, null, null);
					if (mUsersCursor != null) {
						users = new ArrayList<String>();
						proccedUsers();
					}
				}
			}, 300);
		final ListPreference account_orderPreference = (ListPreference) findPreference("account_order");
		final String account_orders[] = getResources().getStringArray(R.array.account_orders);
		final String account_orders_values[] = getResources().getStringArray(R.array.account_orders_values);
		// The summary is found by the value's position in the parallel values array, so the two
		// arrays must keep the same order and length. For example, a value at index 1 shows
		// account_orders[1].
		account_orderPreference.setSummary(account_orders[Arrays.asList(account_orders_values).indexOf(account_orderPreference.getValue())]);
		account_orderPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				account_orderPreference.setSummary(account_orders[Arrays.asList(account_orders_values).indexOf(newValue.toString())]);
				// Observers of both account URIs are told to re-query, so the lists pick up the
				// new order.
				getContentResolver().notifyChange(HomeBuh.Accounts.CONTENT_URI, null);
				getContentResolver().notifyChange(HomeBuh.AccountsDetails.CONTENT_URI, null);
				return true;
			}
		});
		final ListPreference shortViewModePreference = (ListPreference) findPreference("shortListAccountsMode");
		final String short_view_mode_desc[] = getResources().getStringArray(R.array.accountsview_pref_desc);
		final String short_view_mode_values[] = getResources().getStringArray(R.array.accountsview_pref_values);
		shortViewModePreference.setSummary(short_view_mode_desc[Arrays.asList(short_view_mode_values).indexOf(shortViewModePreference.getValue())]);
		shortViewModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				shortViewModePreference.setSummary(short_view_mode_desc[Arrays.asList(short_view_mode_values).indexOf(newValue.toString())]);
				getContentResolver().notifyChange(HomeBuh.Accounts.CONTENT_URI, null);
				getContentResolver().notifyChange(HomeBuh.AccountsDetails.CONTENT_URI, null);
				return true;
			}
		});
		pin_timeout = (ListPreference) findPreference("pincode_timeout");
		pin_timeout.setEnabled(lockManager.getAppLock().isPasscodeSet());
		final String timeouts[] = getResources().getStringArray(R.array.pin_timeouts);
		final String timeouts_values[] = getResources().getStringArray(R.array.pin_timeouts_values);
		// The same parallel-array lookup is used; on change the value is parsed as a long and
		// passed to the app lock as its timeout.
		pin_timeout.setSummary(timeouts[Arrays.asList(timeouts_values).indexOf(pin_timeout.getValue())]);
		pin_timeout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				long timeout = Long.parseLong(newValue.toString());
				pin_timeout.setSummary(timeouts[Arrays.asList(timeouts_values).indexOf(newValue.toString())]);
				lockManager.getAppLock().setTimeout(timeout);
				return true;
			}
		});
		// Checks the SMB setting by creating and deleting a temporary file in the target folder,
		// reporting the outcome in a dialog.
		Preference checksmb = findPreference("checksmb");
		checksmb.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@SuppressLint("DefaultLocale")
			public boolean onPreferenceClick(Preference preference) {
				String[] smbAddress = null;
				if (smb_address.getText() != null)
					smbAddress = smb_address.getText().toLowerCase().replace("smb://", "").split(Pattern.quote(File.separator));
				// At least a non-empty host and a share name are required.
				if (smbAddress == null || smbAddress.length < 2 || smbAddress[0].length() < 1) {
					new AlertDialog.Builder(PrefsActivity.this)
							.setMessage(
									R.string.check_smb_failed_address)
							.setNeutralButton(R.string.ok, null)
							.show().setOwnerActivity(PrefsActivity.this);
					return false;
				}
				SmbConfig config = SmbConfig.builder()
						.withSecurityProvider(new BCSecurityProvider())
						.build();
				SMBClient client = new SMBClient(config);
				Connection connection;
				AuthenticationContext ac;
				Session session;
				DiskShare share;
				try {
					try {
						connection = client.connect(smbAddress[0]);
						String smbDomain = smb_domain.getText();
						if (smbDomain == null)
							smbDomain = "";
						String smbPassword = smb_password.getText();
						if (smbPassword == null)
							smbPassword = "";
						// Access is anonymous unless the anonymous box is off and a login is
						// entered; a missing domain or password becomes an empty string.
						ac = AuthenticationContext.anonymous();

						if (!smb_anonymous.isChecked() && smb_login.getText() != null && smb_login.getText().length() > 0) {
							ac = new AuthenticationContext(smb_login.getText(), smbPassword.toCharArray(), smbDomain);
						}

						session = connection.authenticate(ac);

						share = (DiskShare) session.connectShare(smbAddress[1]);
					} catch (SMBRuntimeException smbre) {
						new AlertDialog.Builder(PrefsActivity.this)
								.setMessage(
										R.string.check_smb_failed_address)
								.setNeutralButton(R.string.ok, null)
								.show().setOwnerActivity(PrefsActivity.this);
						smbre.printStackTrace();
						return false;
					}
					String folder = "";
					// The remaining parts are joined with a trailing backslash each, e.g. [host,
					// share, a, b] gives "a\b\".
					for (int i = 2; i < smbAddress.length; i++)
						folder += smbAddress[i] + "\\";
					// A random name prefixed with "._" avoids clashing with real files, and any
					// file already present under that name is removed first.
					String checkFileName = folder + "._" + UUID.randomUUID().toString();
					if (share.fileExists(checkFileName))
						share.rm(checkFileName);
					// FILE_CREATE with GENERIC_ALL succeeds only if a new file can be written in
					// the folder, which is what the check tests.
					com.hierynomus.smbj.share.File fw = share.openFile(checkFileName,
                            new HashSet<>(Arrays.asList(new AccessMask[]{AccessMask.GENERIC_ALL})),
                            new HashSet<>(Arrays.asList(new FileAttributes[]{FileAttributes.FILE_ATTRIBUTE_NORMAL})),
                            SMB2ShareAccess.ALL,
                            SMB2CreateDisposition.FILE_CREATE,
                            new HashSet<>(Arrays.asList(new SMB2CreateOptions[]{SMB2CreateOptions.FILE_NON_DIRECTORY_FILE})));
					if (fw == null) {
						new AlertDialog.Builder(PrefsActivity.this)
								.setMessage(
										R.string.check_smb_no_access)
								.setNeutralButton(R.string.ok, null)
								.show().setOwnerActivity(PrefsActivity.this);
						return false;
					}
					// The probe file is closed and deleted before success is reported.
					fw.close();
					share.rm(checkFileName);
					new AlertDialog.Builder(PrefsActivity.this)
							.setMessage(R.string.check_smb_ok)
							.setNeutralButton(R.string.ok, null)
							.show().setOwnerActivity(PrefsActivity.this);
					return false;
				} catch (MalformedURLException e) {
					e.printStackTrace();
					new AlertDialog.Builder(PrefsActivity.this)
							.setMessage(
									R.string.check_smb_no_access)
							.setNeutralButton(R.string.ok, null)
							.show().setOwnerActivity(PrefsActivity.this);
				} catch (IOException e) {
					e.printStackTrace();
					new AlertDialog.Builder(PrefsActivity.this)
							.setMessage(
									R.string.check_smb_no_access)
							.setNeutralButton(R.string.ok, null)
							.show().setOwnerActivity(PrefsActivity.this);
				} catch (SMBApiException smbe) {
					smbe.printStackTrace();
					new AlertDialog.Builder(PrefsActivity.this)
							.setMessage(
									R.string.check_smb_no_access)
							.setNeutralButton(R.string.ok, null)
							.show().setOwnerActivity(PrefsActivity.this);
				} finally {
					// The client is closed on every path, including early returns and failures.
					try {
						client.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		});
		parseSMS = (CheckBoxPreference) findPreference("parsesms");
		parseSMS.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Ticked without the SMS permissions: they are asked for, and onRequestPermissionsResult
				// ticks the box on a grant.
				if ((boolean) newValue && (ContextCompat.checkSelfPermission(PrefsActivity.this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(PrefsActivity.this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)) {
					ActivityCompat.requestPermissions(PrefsActivity.this,
							new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, REQUEST_CODE_ASK_PERMISSIONS);
					// Returning false leaves the box unticked until the permission result arrives.
					return false;
				}
				return true;
			}
		});
		dropbox = findPreference("linkDropbox");
		dropbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// An existing access token means the link is removed and the title reset.
				// Otherwise Dropbox OAuth2 starts, and onResume runs
				// Constants.checkAuthentification and refreshes the title afterwards.
				if (Constants.getDBAccessToken(PrefsActivity.this) != null) {
					Constants.clearDBKeys(PrefsActivity.this);
					updateDBLinkState();
				} else
					try {
						Auth.startOAuth2Authentication(
								getApplicationContext(), getString(R.string.APP_KEY));
					} catch (WindowManager.BadTokenException e) {
						new AlertDialog.Builder(PrefsActivity.this)
								.setTitle("Security alert")
								.setMessage(
										"Another app on your phone may be trying to pose as the app you are currently using. The malicious app can't access your account, but linking to Dropbox has been disabled as a precaution. Please contact support@dropbox.com.")
								.setNeutralButton(R.string.ok, null).show().setOwnerActivity(PrefsActivity.this);
					}

				return false;
			}
		});
		gdrive = findPreference("linkGrive");
		gdrive.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Drive counts as linked when a Drive service can be built; unlinking removes the
				// stored account name.
				if (Constants.getGDriveApi(PrefsActivity.this) != null) {
					PreferenceManager
							.getDefaultSharedPreferences(PrefsActivity.this)
							.edit().remove("google drive account").commit();
					updateGdriveState();
				} else
					try {
						// The account chooser opens, under request 18, only when Play services are
						// available and the accounts-permission check passes.
						if (Constants.isGPlayAvailable(PrefsActivity.this, true)) {
							if (Constants.checkGetAccountsPermitions(PrefsActivity.this))
								startActivityForResult(
										credential.newChooseAccountIntent(), 18);
						}
					}
				catch (ActivityNotFoundException e) {
						e.printStackTrace();
						new AlertDialog.Builder(PrefsActivity.this)
								.setMessage(
										R.string.gdrive_gplay_error)
								.setNeutralButton(R.string.ok, null)
								.show().setOwnerActivity(PrefsActivity.this);
					}
				return false;
			}
		});
		// Both link titles are set from the current state at start.
		updateDBLinkState();
		updateGdriveState();
	}

	private void updateGdriveState() {
		if (Constants.getGDriveApi(this) == null)
			gdrive.setTitle(R.string.gdrive_link);
		else
			gdrive.setTitle(R.string.gdrive_unlink);

	}

    private void updateDBLinkState() {
		if (Constants.getDBAccessToken(this) == null)
			dropbox.setTitle(R.string.db_link);
		else
			dropbox.setTitle(R.string.db_unlink);
	}

	/**
	 * After the default handling opens a nested preference screen, its dialog is resized on large
	 * layouts; false is always returned.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		if (preference != null)
			if (preference instanceof PreferenceScreen)
				if (((PreferenceScreen) preference).getDialog() != null)
					if (BaseActivity.mIsLargeLayout)
						setDialogWhenLarge(((PreferenceScreen) preference).getDialog());
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after returning from the Dropbox authentication flow, and then refreshes the
		// Dropbox title.
		Constants.checkAuthentification(this);
		updateDBLinkState();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(CCHANGES_CONTENT, criticalChanges);
		super.onSaveInstanceState(outState);
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch outside the window's hit rectangle acts as back, which sets the result and
        // finishes; the event is still dispatched either way.
        final Rect alertRect = new Rect();
        getWindow().getDecorView().getHitRect(alertRect);
        if (!alertRect.contains((int)ev.getX(), (int)ev.getY()))
            onBackPressed();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
		// Back does not call super; the result carrying criticalChanges is set explicitly before
		// finishing.
		setResult(RESULT_OK, new Intent()
				.putExtra(CCHANGES_CONTENT, criticalChanges));
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Analytics opt-out follows the "analyticsSend" preference, which defaults to true, so the
		// default is not opted out.
		GoogleAnalytics.getInstance(this).setAppOptOut(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("analyticsSend", true));
		// The result is also set on pause, so it is in place however the activity ends.
		setResult(RESULT_OK, new Intent().putExtra(
				CCHANGES_CONTENT, criticalChanges));
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		final LockManager lockManager = LockManager.getInstance();
		switch (requestCode) {
		case 18: {
			// The stored account is cleared first, so a cancelled or empty chooser result leaves
			// Drive unlinked.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.remove("google drive account").commit();
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					PreferenceManager
							.getDefaultSharedPreferences(PrefsActivity.this)
							.edit()
							.putString("google drive account", accountName)
							.commit();
					// With an account chosen, a Drive service is built and a files listing runs on
					// a worker thread. Its result is unused: the call serves to surface an auth
					// error whose recovery intent is started under request 19.
					final Drive service = Constants.getGDriveApi(this);
					if (service != null)
						new Thread(new Runnable() {

							public void run() {
								try {
									Drive.Files.List mList = service.files().list();
									mList.setQ("'appdata' in parents and mimeType='application/octet-stream'");
									mList.execute();
								} catch (UserRecoverableAuthIOException e) {
									startActivityForResult(e.getIntent(), 19);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}).start();
				}
			}
			updateGdriveState();
		}
			break;
		case 19:
			// A granted recovery refreshes the title; otherwise the account chooser is shown again
			// under request 18.
			if (resultCode == RESULT_OK)
				updateGdriveState();
			else
				startActivityForResult(credential.newChooseAccountIntent(), 18);
			break;
		case 26:
			// An OK result from PinActivity type 4 removes the lock; the title and timeout state
			// are refreshed in either case.
			if (resultCode == RESULT_OK)
				lockManager.getAppLock().disableAndRemoveConfiguration();
			pincode.setTitle(lockManager.getAppLock().isPasscodeSet() ? R.string.pincode_disable
					: R.string.pincode_enable);
			pin_timeout.setEnabled(lockManager.getAppLock().isPasscodeSet());
			break;
		case 27:
			pincode.setTitle(lockManager.getAppLock().isPasscodeSet() ? R.string.pincode_disable
					: R.string.pincode_enable);
			pin_timeout.setEnabled(lockManager.getAppLock().isPasscodeSet());
			// When the screen was opened only to enable the PIN and the lock is now on, it closes
			// itself.
			if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("EnablePin") && Constants.isPinLockEnabled())
				finish();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
