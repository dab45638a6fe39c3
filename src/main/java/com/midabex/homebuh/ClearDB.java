/*
 * Deletes chosen kinds of records (expenses, incomes, debts, credits, exchanges, rates, transfers,
 * plans, budgets) through content providers, optionally limited to a date range, either for the
 * current user or for each row of the users table. The yes button parses the date fields into
 * datefrom and dateto, then starts one AsyncClear for getCurrentUser() or opens a users cursor and
 * walks it in proccedUsers. A row needing a password pauses the walk, stores that user's fields
 * and opens dialog 7; a matching password queues the user and resumes the walk on the same cursor.
 * Each AsyncClear registers in the application's taskList, and the activity finishes when the last
 * one completes.
 */
package com.midabex.homebuh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.midabex.homebuh.HomeBuh.AccountTransfer;
import com.midabex.homebuh.HomeBuh.BudgetExp;
import com.midabex.homebuh.HomeBuh.BudgetInc;
import com.midabex.homebuh.HomeBuh.Creditors;
import com.midabex.homebuh.HomeBuh.CreditorsBack;
import com.midabex.homebuh.HomeBuh.Debtors;
import com.midabex.homebuh.HomeBuh.DebtorsBack;
import com.midabex.homebuh.HomeBuh.Exchange;
import com.midabex.homebuh.HomeBuh.Expenses;
import com.midabex.homebuh.HomeBuh.Incomes;
import com.midabex.homebuh.HomeBuh.PlanExpenses;
import com.midabex.homebuh.HomeBuh.PlanIncomes;
import com.midabex.homebuh.HomeBuh.Rate;

import java.util.ArrayList;

public class ClearDB extends AccountFilter {

	/**
	 * Keys for the saved instance state Bundle, one per checkbox plus the checked radio id stored
	 * under USERS_CONTENT.
	 */
	public static final String EXP_CONTENT = "expenses";
	public static final String INC_CONTENT = "incomes";
	public static final String CRED_CONTENT = "creditors";
	public static final String DEBT_CONTENT = "debtors";
	public static final String TRANSFER_CONTENT = "transfer";
	public static final String USERS_CONTENT = "users";
	public static final String EXCHANGE_CONTENT = "exchange";
	public static final String RATE_CONTENT = "rate";
	public static final String PLAN_CONTENT = "plan";
	public static final String BUDGET_CONTENT = "budget";
	/**
	 * Unix values parsed when yes is pressed; each stays 0 unless its date checkbox is checked,
	 * and the filters only read it in that case.
	 */
	Long datefrom = 0L;
	Long dateto = 0L;
	

	/**
	 * Each AsyncClear reads these once in its constructor, so changing them after pressing yes
	 * does not affect a running task.
	 */
	public CheckBox mExp;
	public CheckBox mInc;
	public CheckBox mCred;
	public CheckBox mDebt;
	public CheckBox mTransfer;
	public RadioGroup mUsers;
	public CheckBox mExchange;
	public CheckBox mRate;
	public CheckBox mPlan;
	public CheckBox mBudget;

	/**
	 * Fields of the protected user awaiting dialog 7, filled by proccedUsers just before
	 * showDialog(7) and read by onCreateDialog.
	 */
	String userId = null;
	String userPass = null;
	String userQuestion = null;
	String userAnswer = null;
	String userName = null;
	/**
	 * User ids queued for clearing; proccedUsers and the dialog 7 dismiss handler append to it
	 * across resumed walks.
	 */
	ArrayList<String> users;
	/**
	 * Kept open while dialog 7 is shown so the walk can continue from the next row; closed and
	 * nulled once the walk ends.
	 */
	Cursor mUsersCursor = null;
	/**
	 * Result of dialog 7: true when the typed password equals userPass, false when it differs,
	 * null when cancelled or not yet answered.
	 */
	Boolean passOk = null;
	/**
	 * Result of dialog 8: null for a wrong answer, empty after cancel, otherwise the password to
	 * display.
	 */
	private String passwordIs = null;

	/**
	 * Walks the remaining rows of mUsersCursor. A row is queued unless pin lock is off, PassExists
	 * is 1 and the row is not the current user; such a row stops the walk and opens dialog 7,
	 * whose dismiss handler queues it and calls this again on a correct password, continuing after
	 * it. A cancel or wrong password does not resume the walk. Any exception while reading ends
	 * the loop early.
	 */
	public void proccedUsers() {
		try {
			while (mUsersCursor.moveToNext()) {
				if (!Constants.isPinLockEnabled()
						&& mUsersCursor.getInt(mUsersCursor
								.getColumnIndex("PassExists")) == 1
						&& !mUsersCursor.getString(
								mUsersCursor.getColumnIndex("_id")).equals(
								getCurrentUser())) {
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
					// Returning keeps the cursor positioned on this row, so the next moveToNext
					// moves past it.
					return;
				}
				users.add(mUsersCursor.getString(mUsersCursor
						.getColumnIndex("_id")));
			}
		} catch (Exception e) {
		}
		mUsersCursor.close();
		mUsersCursor = null;
		// With no queued ids the screen just closes; with, say, two ids two AsyncClear tasks
		// start, each with its own progress dialog.
		if (users.size() == 0) {
			finish();
		} else {
			for (String u : users) {
				new AsyncClear(this, u).execute();
			}
		}
	}

	/**
	 * Deletes the selected record kinds for one user name off the UI thread; the constructor, run
	 * on the UI thread, snapshots the checkboxes and builds the date filters.
	 */
	private class AsyncClear extends AsyncTask<Void, Void, Void> {

		public ClearDB mContext;
		private final ProgressDialog mDialog1;
		String name;
		Boolean exp, inc, debt, cred, exc, rate, trans, plan, bud;

		public AsyncClear(ClearDB context, String name) {
			mContext = context;
			this.name = name;
			exp = mContext.mExp.isChecked();
			inc = mContext.mInc.isChecked();
			debt = mContext.mDebt.isChecked();
			cred = mContext.mCred.isChecked();
			exc = mContext.mExchange.isChecked();
			rate = mContext.mRate.isChecked();
			trans = mContext.mTransfer.isChecked();
			plan = mContext.mPlan.isChecked();
			bud = mContext.mBudget.isChecked();
			mDialog1 = new ProgressDialog(context);
			mDialog1.setMessage(context.getText(R.string.clear_in_progress));
			mDialog1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			try {
				// A failure to show the progress dialog is swallowed so clearing still runs.
				mDialog1.show();
			} catch (Exception e) {
			}
			((HBApp) ClearDB.this.getApplication()).taskList.add(this);
			// Filter for tables with a mydate column, e.g. bounds 1000 and 2000 give "mydate>=1000
			// and mydate<=2000"; with neither box checked it stays empty and deletes ignore dates.
			if (mContext.mUseDateFrom.isChecked() && mContext.mUseDateTo.isChecked()) {
				flt = "mydate>=" + mContext.datefrom + " and mydate<=" + mContext.dateto;
			} else if (mUseDateFrom.isChecked()) {
				flt = "mydate>=" + mContext.datefrom;
			} else if (mUseDateTo.isChecked()) {
				flt = "mydate<=" + mContext.dateto;
			}
			if (mContext.mUseDateFrom.isChecked() && mContext.mUseDateTo.isChecked()) {
				// Budget rows hold year and month instead of a date, so each row is turned into
				// the first day of its month, with the month zero-padded by
				// substr('0'||mymonth,-2) (3 gives '03', 12 gives '012' then '12'), converted to
				// unix seconds by strftime('%s') and compared with the same bounds.
				flt2 = "cast(strftime('%s',myyear||'-'||substr('0' || mymonth, -2)||'-01') as integer)>=" + mContext.datefrom + " and " +
						"cast(strftime('%s',myyear||'-'||substr('0' || mymonth, -2)||'-01') as integer)<=" + mContext.dateto;
			} else if (mContext.mUseDateFrom.isChecked()) {
				flt2 = "cast(strftime('%s',myyear||'-'||substr('0' || mymonth, -2)||'-01') as integer)>=" + mContext.datefrom;
			} else if (mUseDateTo.isChecked()) {
				flt2 = "cast(strftime('%s',myyear||'-'||substr('0' || mymonth, -2)||'-01') as integer)<=" + mContext.dateto;
			}
		}

		/**
		 * Field initializers run before the constructor body, so the values assigned there are the
		 * ones doInBackground sees.
		 */
		String flt = "";
		String flt2 = "";

		/**
		 * For each snapshotted kind, deletes rows matching the date filter, joined by " and " to
		 * an account condition on accounts.name; without a date filter only the account condition
		 * remains.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (exp) {
				getContentResolver().delete(Expenses.CONTENT_URI,
						flt + (flt.equals("") ? "" : " and ") +
						" account in (select _id from accounts where name=" + name + ")", null);
			}
			if (inc) {
				getContentResolver().delete(Incomes.CONTENT_URI,
						flt + (flt.equals("") ? "" : " and ") +
						" account in (select _id from accounts where name=" + name + ")", null);
			}
			if (debt) {
				// Back rows go first because their subquery finds parent ids in Debtors; after the
				// Debtors delete those ids would no longer be found.
				getContentResolver().delete(DebtorsBack.CONTENT_URI,
						"cikldebt in (select _id from Debtors where " + flt
								+ (flt.equals("") ? "" : " and ") +
								" account in (select _id from accounts where name=" + name + "))", null);
				getContentResolver().delete(Debtors.CONTENT_URI,
						flt + (flt.equals("") ? "" : " and ") +
						" account in (select _id from accounts where name=" + name + ")", null);
			}
			if (cred) {
				// Same order as for debtors: CreditorsBack rows are located through Creditors
				// before those are deleted.
				getContentResolver().delete(CreditorsBack.CONTENT_URI,
						"ciklcred in (select _id from Creditors where " + flt
								+ (flt.equals("") ? "" : " and ") +
								" account in (select _id from accounts where name=" + name + "))", null);
				getContentResolver().delete(Creditors.CONTENT_URI,
						flt + (flt.equals("") ? "" : " and ") +
						" account in (select _id from accounts where name=" + name + ")", null);
			}
			if (exc) {
				getContentResolver().delete(Exchange.CONTENT_URI,
						flt + (flt.equals("") ? "" : " and ") +
						" account in (select _id from accounts where name=" + name + ")", null);
			}
			if (rate) {
				// No account condition here: with no date filter the selection is null, so every
				// rate row is deleted, once per AsyncClear started.
				getContentResolver().delete(Rate.CONTENT_URI,
						flt.equals("") ? null : flt, null);
			}
			if (trans) {
				// Transfers are matched only by their accountin column.
				getContentResolver().delete(AccountTransfer.CONTENT_URI,
						flt + (flt.equals("") ? "" : " and ") +
						" accountin in (select _id from accounts where name=" + name + ")", null);
			}
			if (plan) {
				getContentResolver().delete(PlanIncomes.CONTENT_URI,
						flt + (flt.equals("") ? "" : " and ") +
						" account in (select _id from accounts where name=" + name + ")", null);
				getContentResolver().delete(PlanExpenses.CONTENT_URI,
						flt + (flt.equals("") ? "" : " and ") +
						" account in (select _id from accounts where name=" + name + ")", null);
			}
			if (bud) {
				// Budget tables are matched on their own name column and filtered with flt2
				// instead of flt.
				getContentResolver().delete(BudgetInc.CONTENT_URI,
						flt2 + (flt2.equals("") ? "" : " and ") + " name=" + name, null);
				getContentResolver().delete(BudgetExp.CONTENT_URI,
						flt2 + (flt2.equals("") ? "" : " and ") + " name=" + name, null);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			try {
				if (mDialog1 != null)
					mDialog1.dismiss();
			} catch (Exception e) {
			}
			((HBApp) ClearDB.this.getApplication()).taskList.remove(this);
			if (mContext == null)
				return;

			// finish only when no other clearing task is still running
			for (AsyncTask a : ((HBApp) ClearDB.this.getApplication()).taskList) {
				if (a instanceof AsyncClear)
					return;
			}
			mContext.finish();
		}
	}

	@Override
	public void onCreate2(Bundle state) {
		skipSetContentView = true;
		setContentView(R.layout.clear_db);
		super.onCreate2(state);
		setTitle(R.string.misc_dbreset);
		users = new ArrayList<String>();

		mCred = (CheckBox) findViewById(R.id.cred);
		mDebt = (CheckBox) findViewById(R.id.debt);
		mExp = (CheckBox) findViewById(R.id.expenses);
		mInc = (CheckBox) findViewById(R.id.incomes);
		mTransfer = (CheckBox) findViewById(R.id.transfer);
		mExchange = (CheckBox) findViewById(R.id.exchange);
		mRate = (CheckBox) findViewById(R.id.rate);
		mPlan = (CheckBox) findViewById(R.id.plan);
		mBudget = (CheckBox) findViewById(R.id.budget);
		mUsers = (RadioGroup) findViewById(R.id.user_group);

		mCred.requestFocus();
		// Restores checkbox and radio choices; keys absent from the Bundle read as false or 0.
		if (state != null) {
			mExp.setChecked(state.getBoolean(EXP_CONTENT));
			mDebt.setChecked(state.getBoolean(DEBT_CONTENT));
			mInc.setChecked(state.getBoolean(INC_CONTENT));
			mCred.setChecked(state.getBoolean(CRED_CONTENT));
			mTransfer.setChecked(state.getBoolean(TRANSFER_CONTENT));
			mExchange.setChecked(state.getBoolean(EXCHANGE_CONTENT));
			mRate.setChecked(state.getBoolean(RATE_CONTENT));
			mPlan.setChecked(state.getBoolean(PLAN_CONTENT));
			mBudget.setChecked(state.getBoolean(BUDGET_CONTENT));
			mUsers.check(state.getInt(USERS_CONTENT));
		}

		Button mYesButton = (Button) findViewById(R.id.button1);
		mYesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An unparsable date shows an error and starts no deletion.
				try {
					if (mUseDateFrom.isChecked())
						datefrom = Constants.str2unix(ClearDB.this,
								mDateFrom.getText().toString());
					if (mUseDateTo.isChecked())
						dateto = Constants.str2unix(ClearDB.this,
								mDateTo.getText().toString());
				} catch (Exception e) {
					(new AlertDialog.Builder(ClearDB.this))
							.setMessage(R.string.misc_error)
							.setNeutralButton(R.string.ok, null).show()
							.setOwnerActivity(ClearDB.this);
					return;
				}
				// The current_user choice clears just that user; any other choice walks the whole
				// users table.
				if (mUsers.getCheckedRadioButtonId() == R.id.current_user) {
					new AsyncClear(ClearDB.this, getCurrentUser()).execute();
				} else {
					mUsersCursor = ClearDB.this.getContentResolver().query(
							HomeBuh.Users.CONTENT_URI, null, null, null, null);
					// With a null cursor nothing starts and the screen stays open.
					if (mUsersCursor != null) {
						proccedUsers();
					}
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Views are only saved once onCreate2 has looked them up.
		if (mExp != null) {
			outState.putBoolean(EXP_CONTENT, mExp.isChecked());
			outState.putBoolean(INC_CONTENT, mInc.isChecked());
			outState.putBoolean(CRED_CONTENT, mCred.isChecked());
			outState.putBoolean(DEBT_CONTENT, mDebt.isChecked());
			outState.putBoolean(EXCHANGE_CONTENT, mExchange.isChecked());
			outState.putBoolean(TRANSFER_CONTENT, mTransfer.isChecked());
			outState.putBoolean(RATE_CONTENT, mRate.isChecked());
			outState.putBoolean(PLAN_CONTENT, mPlan.isChecked());
			outState.putBoolean(BUDGET_CONTENT, mBudget.isChecked());
			outState.putInt(USERS_CONTENT, mUsers.getCheckedRadioButtonId());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case 7:
			View promptView = LayoutInflater.from(this).inflate(
					R.layout.user_password, null);
			TextView passForUser = (TextView) promptView
					.findViewById(R.id.pass_for_user);
			final EditText password = (EditText) promptView
					.findViewById(R.id.password_edit);
			final Button button = (Button) promptView.findViewById(R.id.forgot_pass);
			// The forgot button is hidden unless both a question and an answer are stored.
			if (userQuestion == null || userQuestion.length() < 1 ||
					userAnswer == null || userAnswer.length() < 1)
				button.setVisibility(View.GONE);
			// Reset so a result from an earlier prompt is not reused.
			passOk = null;
			passForUser.setText(String.format(
					getText(R.string.login_user_password).toString(), userName));
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.user_list_pass_protected)
					.setView(promptView)
					.setPositiveButton(R.string.ok,
							new OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									passOk = password.getText().toString()
											.equals(userPass);
								}
							})
					.setNegativeButton(R.string.cancel,
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									passOk = null;
								}
							});
			final AlertDialog dlg = builder.create();
			// Runs after either button closes the dialog: true queues the user and resumes the
			// walk, false shows a bad password alert, null does nothing. removeDialog(7) forces a
			// fresh dialog, so the next protected user sees their own name.
			dlg.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (passOk != null) {
						if (passOk) {
							users.add(userId);
							proccedUsers();
						} else if (!passOk) {
							(new AlertDialog.Builder(ClearDB.this))
									.setMessage(R.string.login_bad_password)
									.setNeutralButton(R.string.ok, null).show()
									.setOwnerActivity(ClearDB.this);
						}
					}

					ClearDB.this.removeDialog(7);
					passOk = null;
				}
			});
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicks the negative button to set passOk to null and close this dialog
					// before opening the reminder; callOnClick needs API 15.
					if (Build.VERSION.SDK_INT >= 15) {
						dlg.getButton(AlertDialog.BUTTON_NEGATIVE).callOnClick();
					} else {
						dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
					}
					ClearDB.this.showDialog(8);
				}
			});
			return dlg;
		case 8:
			// Returning null leaves showDialog(8) showing nothing when no password or question is
			// stored.
			if (userPass == null || userPass.length() < 1 || 
					userQuestion == null || userQuestion.length() < 1)
				return null;
			promptView = LayoutInflater.from(this).inflate(
					R.layout.login_remind_password, null);
			TextView question = (TextView) promptView
					.findViewById(R.id.question);
			final EditText answer = (EditText) promptView
					.findViewById(R.id.answer_edit);
			question.setText(userQuestion);
			passwordIs = null;
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this)
					.setTitle(R.string.user_edit_remind)
					.setView(promptView)
					.setPositiveButton(R.string.ok,
							new OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// A wrong answer leaves passwordIs null, which the dismiss
									// handler reports as a bad answer.
									if (answer.getText().toString()
											.equals(userAnswer))
										passwordIs = userPass;
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									passwordIs = "";
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									passwordIs = "";
								}
							});
			final AlertDialog dialog2 = builder2.create();
			dialog2.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Null shows the bad answer alert, a non-empty value shows the password, and
					// the empty value set by cancel shows nothing.
					ClearDB.this.removeDialog(8);
					if (passwordIs == null) {
						(new AlertDialog.Builder(ClearDB.this))
							.setMessage(
								getText(R.string.login_bad_answer).toString())
							.setNeutralButton(R.string.ok, null).show()
							.setOwnerActivity(ClearDB.this);
					} else if (passwordIs.length() > 0) {
						(new AlertDialog.Builder(ClearDB.this))
							.setMessage(getText(R.string.login_remind_password_is)
								.toString() + " " + passwordIs)
							.setNeutralButton(R.string.ok, null).show()
							.setOwnerActivity(ClearDB.this);
					}
				}
			});
			return dialog2;
		}
		// Other ids fall through to the parent.
		return super.onCreateDialog(id);
	}
}
