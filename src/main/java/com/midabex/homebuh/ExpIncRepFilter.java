/*
 * Collects the options for an income and expense report and hands them back to the caller as
 * result extras. onCreate2 binds the views, fills three spinners with fixed rows, loads the users
 * from the content provider, then restores choices from saved state or the launching intent, using
 * the same keys that onSaveInstanceState and the OK button write. When the user spinner's item id
 * is not 0, OK opens password dialog 7 for the first unselected user, with dialog 8 as a reminder
 * path, and a result is only returned once every user in mUsersList is marked selected. myDate
 * holds the chosen month and is shared by the month slider listener, updatePeriod, state saving
 * and the result bundle.
 */
package com.midabex.homebuh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.googlecode.android.widgets.DateSlider.DateSlider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpIncRepFilter extends AccountFilter {
	/**
	 * Map keys for the rows of all three spinners; the stored ids 0..n equal the row positions, so
	 * an item id and a position name the same row.
	 */
	final static String spinner_id = "_id";
	final static String spinner_text = "spinner";

	public Spinner mPeriodType;
	public Spinner mCurrency;
	public Spinner mNames;
	public Button mPeriod;

	public LinearLayout mPeriodLayout;
	public LinearLayout mFromLayout;
	public LinearLayout mToLayout;

	public CheckBox mUseAcc;
	public CheckBox mUseSubCat;
	public CheckBox mUseCat;
	public CheckBox mUseUnit;
	public CheckBox mUseCred;
	public CheckBox mSkipDoneCred;

	/**
	 * Filled once in onCreate2 from the users provider; an item's selected flag means it needs no
	 * password prompt before OK returns a result.
	 */
	List<userItem> mUsersList;
	/**
	 * The user that dialogs 7 and 8 ask about; set by the OK button just before showDialog(7), and
	 * both dialogs return null while it is unset.
	 */
	public userItem mCurrent = null;
	/**
	 * Columns are read by index below: 0 id, 1 name, 2 password, 4 answer, 5 question; index 3 is
	 * never read.
	 */
	private static final String[] PROJECTION_USER = new String[] {
			"_id", "Name", "Password",
			"PassExists", "RemindAnswer",
			"RemindQuestion"

	};
	/**
	 * Month for period type position 1, normally midnight UTC on the first of the month; sent as
	 * rep_period only for that period type.
	 */
	public Date myDate = null;
	/**
	 * Three states for dialog 7: null means cancelled or no answer, true a matching password,
	 * false a wrong one; the dismiss listener acts on it.
	 */
	Boolean passOk = null;
	/**
	 * Set while restoring period type 4, so the selection callback that follows leaves the
	 * restored date checkboxes alone once.
	 */
	private Boolean initPeriodSpinner = false;

	/**
	 * Reduces the slider's pick to the first of its month at midnight UTC, so picking any day in
	 * March gives March 1, and then refreshes the button label.
	 */
	private DateSlider.OnDateSetListener mMonthYearSetListener = new DateSlider.OnDateSetListener() {

		public void onDateSet(DateSlider view, Calendar ct) {
			Calendar c = Calendar.getInstance(Constants.UTC);
			// clear() zeroes the time fields, leaving only year, month and day set.
			c.clear();
			c.set(ct.get(Calendar.YEAR), ct.get(Calendar.MONTH),
					1);
					myDate = c.getTime();
			updatePeriod();
		}

	};

	@Override
	public void onCreate2(Bundle savedInstanceState) {
		Cursor c;
		// The flag is set before super.onCreate2 runs, so this layout is the one in place and the
		// superclass sees the flag already true.
		if (!skipSetContentView) {
			skipSetContentView = true;
			setContentView(R.layout.exp_inc_rep_filter);
		}
		// Must come after setContentView, because the findViewById calls below and the inherited
		// date fields used later resolve against this layout.
		super.onCreate2(savedInstanceState);
		setTitle(R.string.rep_inc_exp);
		Intent intent = getIntent();

		mPeriodType = (Spinner) findViewById(R.id.period_type);
		mCurrency = (Spinner) findViewById(R.id.currency);
		mNames = (Spinner) findViewById(R.id.users);
		mPeriod = (Button) findViewById(R.id.period);
		mPeriodLayout = (LinearLayout) findViewById(R.id.periodLayout);
		mFromLayout = (LinearLayout) findViewById(R.id.fromLayout);
		mToLayout = (LinearLayout) findViewById(R.id.toLayout);

		mUseCat = (CheckBox) findViewById(R.id.use_cat);
		mUseSubCat = (CheckBox) findViewById(R.id.use_subcat);
		mUseAcc = (CheckBox) findViewById(R.id.use_acc);
		mUseUnit = (CheckBox) findViewById(R.id.use_kvo);
		mUseCred = (CheckBox) findViewById(R.id.use_cred);
		mSkipDoneCred = (CheckBox) findViewById(R.id.skip_complete);

		// Every column checkbox except credits starts checked; the restore block below can
		// override each one.
		if (mUseAcc != null) {
			mUseAcc.setChecked(true);
		}
		if (mUseCat != null) {
			mUseCat.setChecked(true);
		}
		if (mUseSubCat != null) {
			mUseSubCat.setChecked(true);
		}
		if (mUseUnit != null) {
			mUseUnit.setChecked(true);
		}
		if (mUseCred != null) {
			// Skipping completed credits only applies while credits are included, so its enabled
			// state follows the credit checkbox.
			mUseCred.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mSkipDoneCred.setEnabled(isChecked);
				}
			});
		}
		if (mPeriodType != null) {
			// Positions 0 to 4 are the five fixed rows built below; each case sets the date
			// checkboxes and which of the month, from and to rows are visible.
			mPeriodType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v,
						int position, long id) {
					// Shown again on every change because case 3 hides it.
					mUseDateFrom.setVisibility(View.VISIBLE);
					switch (position) {
					// No date bounds: both checkboxes cleared and locked and all date rows hidden.
					case 0:
						mUseDateTo.setChecked(false);
						mUseDateFrom.setChecked(false);
						mUseDateTo.setEnabled(false);
						mUseDateFrom.setEnabled(false);
						mPeriodLayout.setVisibility(View.GONE);
						mFromLayout.setVisibility(View.GONE);
						mToLayout.setVisibility(View.GONE);
						break;
					// Month mode: only the month button row is visible and the date bounds are
					// cleared, so the result carries rep_period instead of dates.
					case 1:
						mPeriodLayout.setVisibility(View.VISIBLE);
						mFromLayout.setVisibility(View.GONE);
						mToLayout.setVisibility(View.GONE);
						mUseDateTo.setChecked(false);
						mUseDateFrom.setChecked(false);
						mUseDateTo.setEnabled(false);
						mUseDateFrom.setEnabled(false);
						break;
					// Custom range: the user controls both checkboxes and dates; they are cleared
					// on a manual switch so stale bounds aren't sent.
					case 4:
						if (initPeriodSpinner) {// not using when restore spinner
												// values to keep checkboxes
												// states OK
							initPeriodSpinner = false;
						} else {
							mUseDateTo.setChecked(false);
							mUseDateFrom.setChecked(false);
						}
						mUseDateTo.setEnabled(true);
						mUseDateFrom.setEnabled(true);
						mPeriodLayout.setVisibility(View.GONE);
						mFromLayout.setVisibility(View.VISIBLE);
						mToLayout.setVisibility(View.VISIBLE);
						break;
					// Single day: from and to are both set to today, the to row is hidden, and
					// both checkboxes are forced on and locked so the result holds both dates.
					case 3:
						Calendar d = Calendar.getInstance();
						mDateFrom.setText(DateFormat.getDateFormat(
								ExpIncRepFilter.this).format(d.getTime()));
						mDateTo.setText(DateFormat.getDateFormat(
								ExpIncRepFilter.this).format(d.getTime()));
						mUseDateFrom.setVisibility(View.INVISIBLE);
						mUseDateTo.setChecked(true);
						mUseDateFrom.setChecked(true);
						mUseDateTo.setEnabled(false);
						mUseDateFrom.setEnabled(false);
						mDateFrom.setEnabled(false);
						((ImageButton) findViewById(R.id.date_dialog_from))
								.setEnabled(false);
						mPeriodLayout.setVisibility(View.GONE);
						mFromLayout.setVisibility(View.VISIBLE);
						mToLayout.setVisibility(View.GONE);
						break;
					// From the start of this week to today, with both bounds forced on and every
					// date control locked.
					case 2:
						mUseDateTo.setChecked(true);
						mUseDateFrom.setChecked(true);
						mUseDateTo.setEnabled(false);
						mUseDateFrom.setEnabled(false);
						mDateFrom.setEnabled(false);
						((ImageButton) findViewById(R.id.date_dialog_from))
								.setEnabled(false);
						mDateTo.setEnabled(false);
						((ImageButton) findViewById(R.id.date_dialog_to))
								.setEnabled(false);
						Calendar b = Calendar.getInstance();
						mDateTo.setText(DateFormat.getDateFormat(
								ExpIncRepFilter.this).format(b.getTime()));
						// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7; on a Wednesday (4)
						// this subtracts 3 days, landing on Sunday.
						b.add(Calendar.DATE, -(b
								.get(Calendar.DAY_OF_WEEK) - 1));
						mDateFrom.setText(DateFormat.getDateFormat(
								ExpIncRepFilter.this).format(b.getTime()));
						mPeriodLayout.setVisibility(View.GONE);
						mFromLayout.setVisibility(View.VISIBLE);
						mToLayout.setVisibility(View.VISIBLE);
						break;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> av) {
				}
			});
		}
		// Opens dialog 5, the month slider built in onCreateDialog.
		if (mPeriod != null) {
			mPeriod.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					showDialog(5);
				}
			});
		}
		// Five rows whose ids 0 to 4 match the positions handled by the switch above.
		if (mPeriodType != null) {
			List<Map<String, Object>> dataSpinner = new ArrayList<Map<String, Object>>();
			Map<String, Object> m = new HashMap<String, Object>();
			m.put(spinner_text, getText(R.string.rep_period_type0));
			m.put(spinner_id, 0l);
			dataSpinner.add(m);
			m = new HashMap<String, Object>();
			m.put(spinner_text, getText(R.string.rep_period_type1));
			m.put(spinner_id, 1l);
			dataSpinner.add(m);
			m = new HashMap<String, Object>();
			m.put(spinner_text, getText(R.string.rep_period_type2));
			m.put(spinner_id, 2l);
			dataSpinner.add(m);
			m = new HashMap<String, Object>();
			m.put(spinner_text, getText(R.string.rep_period_type3));
			m.put(spinner_id, 3l);
			dataSpinner.add(m);
			m = new HashMap<String, Object>();
			m.put(spinner_text, getText(R.string.rep_period_type4));
			m.put(spinner_id, 4l);
			dataSpinner.add(m);
			SimpleAdapter adapter = new SimpleAdapter(this, dataSpinner,
					android.R.layout.simple_spinner_item,
					new String[] { spinner_text },
					new int[] { android.R.id.text1 });
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Sets the row text from the text form of the bound value; returning true tells
			// SimpleAdapter that binding is done.
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				public boolean setViewValue(View view, Object data,
						String textRepresentation) {

					((TextView) view).setText((String) textRepresentation);
					return true;
				}
			});
			mPeriodType.setAdapter(adapter);
		}
		// Two currency rows with ids 0 and 1; the selected id is returned as rep_cur.
		if (mCurrency != null) {
			List<Map<String, Object>> dataSpinner = new ArrayList<Map<String, Object>>();
			Map<String, Object> m = new HashMap<String, Object>();
			m.put(spinner_text, getText(R.string.rep_cur0));
			m.put(spinner_id, 0l);
			dataSpinner.add(m);
			m = new HashMap<String, Object>();
			m.put(spinner_text, getText(R.string.rep_cur1));
			m.put(spinner_id, 1l);
			dataSpinner.add(m);
			SimpleAdapter adapter = new SimpleAdapter(this, dataSpinner,
					android.R.layout.simple_spinner_item,
					new String[] { spinner_text },
					new int[] { android.R.id.text1 });
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				public boolean setViewValue(View view, Object data,
						String textRepresentation) {

					((TextView) view).setText((String) textRepresentation);
					return true;
				}
			});
			mCurrency.setAdapter(adapter);
		}
		// The user spinner is built without a null check; id 0 needs no password checks, and any
		// other id triggers them on OK.
		List<Map<String, Object>> dataSpinner = new ArrayList<Map<String, Object>>();
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(spinner_text, getText(R.string.rep_user0));
		m.put(spinner_id, 0l);
		dataSpinner.add(m);
		m = new HashMap<String, Object>();
		m.put(spinner_text, getText(R.string.rep_user1));
		m.put(spinner_id, 1l);
		dataSpinner.add(m);
		SimpleAdapter adapter = new SimpleAdapter(this, dataSpinner,
				android.R.layout.simple_spinner_item,
				new String[] { spinner_text },
				new int[] { android.R.id.text1 });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			public boolean setViewValue(View view, Object data,
					String textRepresentation) {

				((TextView) view).setText((String) textRepresentation);
				return true;
			}
		});
		mNames.setAdapter(adapter);

		// Each user row becomes a userItem, and the selected flag decides whether a password
		// prompt is needed.
		mUsersList = new ArrayList<userItem>();
		c = getContentResolver().query(HomeBuh.Users.CONTENT_URI,
				PROJECTION_USER, null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					userItem user = new userItem();
					mUsersList.add(user);
					user.name = c.getString(1);
					user.userId = c.getLong(0);
					user.pass = c.getString(2);
					user.question = c.getString(5);
					user.answer = c.getString(4);
					// the current user is always selected
					if (c.getLong(0) == Long.parseLong(getCurrentUser())) {
						user.selected = true;
					}
					// no password, or PIN lock enabled
					if (user.pass == null || user.pass.length() == 0
							|| Constants.isPinLockEnabled()) {
						user.selected = true;
					}
				}
			} finally {
				c.close();
			}
		}
		// Saved state wins over the intent so edits survive recreation; the intent may carry a
		// previous result, since both use the same keys.
		Bundle extras;
		if (savedInstanceState == null) {
			extras = intent.getExtras();
		} else {
			extras = savedInstanceState;
		}
		// Defaults to now and is replaced only when rep_period is present.
		myDate = Constants.now();
		if (extras != null) {
			if (mPeriodType != null && extras.containsKey("rep_period")) {
				myDate = new Date(extras.getLong("rep_period"));
			}
			if (mPeriodType != null && extras.containsKey("rep_period_type")) {
				setSpinnerId(mPeriodType, extras.getLong("rep_period_type"));
				// For the custom range, a date is restored and its checkbox set only when its key
				// exists; initPeriodSpinner keeps the selection callback that follows setSpinnerId
				// from clearing them.
				if (extras.getLong("rep_period_type") == 4) {
					initPeriodSpinner = true;
					if (mDateFrom != null) {
						if (extras.containsKey("mydatefrom")) {
							mUseDateFrom.setChecked(true);
							mDateFrom.setTextKeepState(extras
									.getString("mydatefrom"));
						} else {
							mUseDateFrom.setChecked(false);
						}
					}
					if (mDateTo != null) {
						if (extras.containsKey("mydateto")) {
							mUseDateTo.setChecked(true);
							mDateTo.setTextKeepState(extras.getString("mydateto"));
						} else {
							mUseDateTo.setChecked(false);
						}
					}
				}
			}
			if (mCurrency != null && extras.containsKey("rep_cur")) {
				setSpinnerId(mCurrency, extras.getLong("rep_cur"));
			}
			if (extras.containsKey("user")) {
				setSpinnerId(mNames, extras.getLong("user"));
			}

			if (mUseAcc != null && extras.containsKey("useacc")) {
				mUseAcc.setChecked(extras.getBoolean("useacc"));
			}
			if (mUseSubCat != null && extras.containsKey("usesubcat")) {
				mUseSubCat.setChecked(extras.getBoolean("usesubcat"));
			}
			if (mUseCat != null && extras.containsKey("usecat")) {
				mUseCat.setChecked(extras.getBoolean("usecat"));
			}
			if (mUseUnit != null && extras.containsKey("useunit")) {
				mUseUnit.setChecked(extras.getBoolean("useunit"));
			}
			if (mUseCred != null && extras.containsKey("usecred")) {
				mUseCred.setChecked(extras.getBoolean("usecred"));
			}
			if (mSkipDoneCred != null && extras.containsKey("skip done cred")) {
				mSkipDoneCred.setChecked(extras.getBoolean("skip done cred"));
			}
			// Per-user flags come only from saved state, and they can only turn selection on; a
			// user already selected at load stays selected.
			if (savedInstanceState != null) {
				for (userItem user : mUsersList) {
					if (savedInstanceState.getBoolean("user" + user.userId)) {
						user.selected = true;
					}
				}
			}
		}

		// Shows the month label for myDate whether it came from the default or from restore.
		updatePeriod();
		((Button) findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Zero means no bound; if a checked date fails to parse, an error dialog shows and
				// the screen stays open.
				Long dateFrom = Long.valueOf(0L), dateTo = Long.valueOf(0L);
				try {
					if (mUseDateFrom.isChecked()) {
						dateFrom = Constants.str2unix(ExpIncRepFilter.this,
								mDateFrom.getText().toString());
					}
					if (mUseDateTo.isChecked()) {
						dateTo = Constants.str2unix(ExpIncRepFilter.this,
								mDateTo.getText().toString());
					}
				} catch (final Exception e) {
					new AlertDialog.Builder(ExpIncRepFilter.this).setMessage(
							R.string.misc_error).setNeutralButton(R.string.ok,
							null).show().setOwnerActivity(ExpIncRepFilter.this);
					return;
				}
				// Any user scope other than id 0 requires every user to be selected; the first
				// unselected one gets the password dialog, and OK must be pressed again
				// afterwards.
				if (mNames.getSelectedItemId() != 0) {
					for (userItem usr : mUsersList) {
						if (!usr.selected) {
							mCurrent = usr;
							showDialog(7);
							return;
						}
					}
				}
				Bundle bundle = new Bundle();
				// A date bound is returned only when checked and parsed to a non-zero value.
				if (mUseDateFrom.isChecked() && dateFrom != 0L) {
					bundle.putString("mydatefrom", mDateFrom.getText()
							.toString());
				}
				if (mUseDateTo.isChecked() && dateTo != 0L) {
					bundle.putString("mydateto", mDateTo.getText().toString());
				}
				// Item ids equal positions here, so the caller receives 0 to 4 for the period
				// type.
				bundle.putLong("rep_period_type", mPeriodType
						.getSelectedItemId());
				bundle.putLong("user", mNames.getSelectedItemId());
				bundle.putLong("rep_cur", mCurrency.getSelectedItemId());
				// The month is sent only in month mode, matching how onSaveInstanceState stores
				// it.
				if (mPeriodType.getSelectedItemPosition() == 1) {
					bundle.putLong("rep_period", myDate.getTime());
				}
				bundle.putBoolean("useacc", mUseAcc.isChecked());
				bundle.putBoolean("usesubcat", mUseSubCat.isChecked());
				bundle.putBoolean("usecat", mUseCat.isChecked());
				bundle.putBoolean("useunit", mUseUnit.isChecked());
				bundle.putBoolean("usecred", mUseCred.isChecked());
				bundle.putBoolean("skip done cred", mSkipDoneCred.isChecked());
				setResult(RESULT_OK, (new Intent()).putExtras(bundle));
				finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the same keys that onCreate2 restores from; each user's flag is stored under
		// "user" plus its id, which stays apart from the plain "user" key.
		if (mPeriodType != null && mPeriodType.getSelectedItemPosition() == 1) {
			outState.putLong("rep_period", myDate.getTime());
		}
		if (mPeriodType != null) {
			outState.putLong("rep_period_type", mPeriodType.getSelectedItemId());
		}
		if (mNames != null) {
			outState.putLong("user", mNames.getSelectedItemId());
		}
		if (mCurrency != null) {
			outState.putLong("rep_cur", mCurrency.getSelectedItemId());
		}
		if (mUseAcc != null) {
			outState.putBoolean("useacc", mUseAcc.isChecked());
		}
		if (mUseSubCat != null) {
			outState.putBoolean("usesubcat", mUseSubCat.isChecked());
		}
		if (mUseCat != null) {
			outState.putBoolean("usecat", mUseCat.isChecked());
		}
		if (mUseUnit != null) {
			outState.putBoolean("useunit", mUseUnit.isChecked());
		}
		if (mUseCred != null) {
			outState.putBoolean("usecred", mUseCred.isChecked());
		}
		if (mSkipDoneCred != null) {
			outState.putBoolean("skip done cred", mSkipDoneCred.isChecked());
		}
		if (mUsersList != null) {
			for (userItem user : mUsersList) {
				outState.putBoolean("user" + user.userId, user.selected);
			}
		}
	}

	/**
	 * Builds the label from Constants.months indexed by Calendar.MONTH plus the year; for March,
	 * MONTH is 2, so the label is months[2], a space and the year.
	 */
	public void updatePeriod() {
		// Read in UTC because the slider listener stores midnight UTC; in a zone west of UTC, the
		// local reading would fall on the previous month.
		Calendar d = Calendar.getInstance(Constants.UTC);
		d.setTime(myDate);
		int yearN = d.get(Calendar.YEAR);
		if (mPeriod != null) {
			mPeriod.setText(Constants.months[d.get(Calendar.MONTH)] + " " + yearN);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Starts the slider on the 15th of myDate's month in the default zone, so the zone
		// difference cannot move the start into a neighbouring month.
		case 5:
			Calendar c = Calendar.getInstance();
			Calendar mmms = Calendar.getInstance(Constants.UTC);
			mmms.setTime(myDate);
			c.clear();
			c.set(mmms.get(Calendar.YEAR), mmms.get(Calendar.MONTH),
					15);
			return new MonthYearDateSliderCustom(this,
					mMonthYearSetListener, c);
		// Password prompt for mCurrent; the OK and Cancel handlers only set passOk, and the
		// dismiss listener applies the outcome.
		case 7:
			if (mCurrent == null)
				return null;
			LayoutInflater ft7 = LayoutInflater.from(this);
			View d7v = ft7.inflate(R.layout.user_password, null);
			final TextView pfu = (TextView) d7v
					.findViewById(R.id.pass_for_user);
			final EditText pe = (EditText) d7v
					.findViewById(R.id.password_edit);
			Button fp = (Button) d7v.findViewById(R.id.forgot_pass);
			// The forgot button is hidden unless both the reminder question and answer are
			// non-empty.
			if (mCurrent.question == null || mCurrent.question.length() < 1
					|| mCurrent.answer == null || mCurrent.answer.length() < 1) {
				fp.setVisibility(View.GONE);
			}
			// Reset on each build so an earlier answer doesn't carry over.
			passOk = null;
			pfu.setText(String.format(getText(R.string.login_user_password)
					.toString(), mCurrent.name));
			final AlertDialog dl = new AlertDialog.Builder(this).setTitle(
					R.string.user_list_pass_protected).setView(d7v)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									// A plain string comparison with the stored password; a null
									// stored password never matches.
									passOk = pe.getText().toString()
											.equals(mCurrent.pass);
								}
							}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									passOk = null;
								}
							}).create();
			// A correct password marks the user selected; a wrong one or a cancel marks it
			// unselected, and a wrong one also shows an error. removeDialog makes the next
			// showDialog(7) rebuild for the then-current mCurrent.
			dl.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {
					if (passOk != null) {
						if (passOk) {
							mCurrent.selected = true;
						} else if (!passOk) {
							mCurrent.selected = false;
							new AlertDialog.Builder(ExpIncRepFilter.this)
									.setMessage(R.string.login_bad_password)
									.setNeutralButton(R.string.ok, null)
									.show().setOwnerActivity(
											ExpIncRepFilter.this);

						}
					} else {
						mCurrent.selected = false;
					}
					removeDialog(7);
				}
			});
			// Clicks Cancel first, which leaves passOk null and closes this dialog, then opens the
			// reminder dialog 8; callOnClick is used from API 15 and performClick before that.
			fp.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						dl.getButton(Dialog.BUTTON_NEGATIVE).callOnClick();
					} else {
						dl.getButton(Dialog.BUTTON_NEGATIVE).performClick();
					}
					showDialog(8);
				}
			});
			return dl;
		// Reminder prompt: a correct answer shows the stored password, but it never marks the user
		// selected.
		case 8:
			if (mCurrent == null)
				return null;
			LayoutInflater ft8 = LayoutInflater.from(this);
			View d8v = ft8.inflate(R.layout.login_remind_password, null);
			final TextView q = (TextView) d8v.findViewById(R.id.question);
			final EditText pw = (EditText) d8v.findViewById(R.id.answer_edit);
			q.setText(mCurrent.question);
			// Three states: null after OK with a wrong answer, empty after cancel or back, the
			// stored password after a correct answer; the dismiss listener shows the password, a
			// bad-answer message or nothing.
			passwordIs = null;
			AlertDialog d8 = new AlertDialog.Builder(this).setTitle(
					R.string.user_edit_remind).setView(d8v).setPositiveButton(
					R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (pw.getText().toString()
									.equals(mCurrent.answer)) {
								passwordIs = mCurrent.pass;
							}
						}
					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							passwordIs = "";
						}
					}).create();
			d8.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					passwordIs = "";
				}
			});
			d8.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {
					// Removed first so the next showDialog(8) builds a fresh dialog for the
					// current user.
					removeDialog(8);
					if (passwordIs != null) {
						if (passwordIs.length() > 0)
							new AlertDialog.Builder(ExpIncRepFilter.this)
									.setMessage(
											getText(
													R.string.login_remind_password_is)
													.toString()
													+ " " + passwordIs)
									.setNeutralButton(R.string.ok, null)
									.show().setOwnerActivity(
											ExpIncRepFilter.this);
					} else {
						new AlertDialog.Builder(ExpIncRepFilter.this)
								.setMessage(
										getText(R.string.login_bad_answer)
												.toString()).setNeutralButton(
										R.string.ok, null).show()
								.setOwnerActivity(ExpIncRepFilter.this);
					}
				}
			});
			return d8;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Left empty: dialogs 7 and 8 are removed on dismiss and rebuilt each time, so nothing is
	 * refreshed before showing.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	}

	/**
	 * Result of dialog 8, described where that dialog resets it.
	 */
	private String passwordIs = null;

	/**
	 * One row from the users provider plus whether it counts as authorized for the multi-user
	 * report.
	 */
	public class userItem {
		Long userId = -1L;
		String name = null;
		/**
		 * True when the user has no password, is the current user, PIN lock is on, a saved flag
		 * was restored, or a correct password was entered.
		 */
		Boolean selected = false;
		String pass = null;
		String question = null;
		String answer = null;
	}
}
