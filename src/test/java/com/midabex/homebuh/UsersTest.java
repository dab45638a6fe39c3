package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Users: adding one, switching to it with its password, data kept apart per user. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

	@Test
	public void eachUserSeesOnlyOwnRows() {
		String anna = Fixture.user("Anna");
		Fixture.currency(1, "USD", true);
		Fixture.account("Anna cash");

		// a new protected user, added as UsersList adds one (new_user_def gives it its defaults)
		String boris = Fixture.id(addUser("Boris", "secret", "secret"));

		// switch user: a wrong password is refused, the right one logs in
		Activity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent("login").setClass(Fixture.app(), LoginActivity.class)).setup().get();
		Fixture.select((Spinner) login.findViewById(R.id.spinner1), boris);
		Fixture.idle();
		// the reminder: Cancel shows nothing, a wrong answer says so, the right one shows the password
		login.findViewById(R.id.button1).performClick();
		AlertDialog remind = ShadowAlertDialog.getLatestAlertDialog();
		Fixture.dialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertSame(remind, ShadowAlertDialog.getLatestAlertDialog());
		login.findViewById(R.id.button1).performClick();
		Fixture.answer(R.id.answer_edit, "Dog");
		assertEquals(login.getString(R.string.login_bad_answer), Fixture.dialogMessage());
		login.findViewById(R.id.button1).performClick();
		Fixture.answer(R.id.answer_edit, "Cat");
		assertEquals(login.getString(R.string.login_remind_password_is) + " secret", Fixture.dialogMessage());

		Fixture.type(login, R.id.editText1, "guess");
		login.findViewById(R.id.button3).performClick();
		assertEquals(login.getString(R.string.login_bad_password), Fixture.dialogMessage());
		assertFalse(login.isFinishing());
		assertEquals(anna, Fixture.app().getCurrentUser());

		Fixture.type(login, R.id.editText1, "secret");
		login.findViewById(R.id.button3).performClick();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(boris, Fixture.app().getCurrentUser());

		// the new user starts with the default categories and none of Anna's accounts
		assertTrue(Fixture.values(HomeBuh.Category.CATEGORYEXPENSES_URI, "Category").contains("Food"));
		assertTrue(Fixture.values(HomeBuh.Accounts.CONTENT_URI, "Account").isEmpty());
		Fixture.account("Boris cash");
		assertEquals(List.of("Boris cash"), Fixture.values(HomeBuh.Accounts.CONTENT_URI, "Account"));

		Fixture.app().setCurrentUser(anna);
		assertEquals(List.of("Anna cash"), Fixture.values(HomeBuh.Accounts.CONTENT_URI, "Account"));
	}

	@Test
	public void protectedUserAsksForPassword() {
		Fixture.user("Anna");
		Uri boris = addUser("Boris", "secret", "secret");

		// the editor refuses a taken name and a password its confirmation doesn't match
		assertNull(addUser("Boris ", "", ""));
		assertEquals(Fixture.app().getString(R.string.user_edit_name_exists), Fixture.dialogMessage());
		assertNull(addUser("Carl", "one", "two"));
		assertEquals(Fixture.app().getString(R.string.user_edit_pass_diff), Fixture.dialogMessage());

		// opening the protected user from the list asks for its password
		UsersList list = Robolectric.buildActivity(UsersList.class).setup().get();
		ListView rows = list.getListView();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItemIdAtPosition(i) == ContentUris.parseId(boris))
				shadowOf(rows).performItemClick(i);
		Fixture.answer(R.id.password_edit, "guess");
		assertEquals(list.getString(R.string.login_bad_password), Fixture.dialogMessage());
		assertNull(shadowOf(list).getNextStartedActivity());

		list.showDialog(12);
		Fixture.answer(R.id.password_edit, "secret");
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(boris, edit.getData());
	}

	@Test
	public void clearDbRemovesChosenRowsInRange() {
		String anna = Fixture.user("Anna");
		String usd = Fixture.currency(1, "USD", true);
		String cash = Fixture.account("Cash");
		row(HomeBuh.Expenses.CONTENT_URI, cash, usd, 10, "2024-01-10");
		row(HomeBuh.Expenses.CONTENT_URI, cash, usd, 20, "2023-12-20");
		row(HomeBuh.Incomes.CONTENT_URI, cash, usd, 100, "2024-01-10");
		budget(2024, 1, 500);
		budget(2023, 12, 400);
		String boris = Fixture.id(addUser("Boris", "secret", "secret"));
		Fixture.app().setCurrentUser(boris);
		row(HomeBuh.Expenses.CONTENT_URI, Fixture.account("Boris cash"), usd, 30, "2024-01-15");
		Fixture.app().setCurrentUser(anna);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// the current user's expenses and budget lines of January
		ClearDB clear = clearDb("2024-01-01", "2024-01-31");
		((CheckBox) clear.findViewById(R.id.budget)).setChecked(true);
		Fixture.click(clear, R.id.button1);
		assertTrue(clear.isFinishing());
		assertEquals(List.of("20"), Fixture.values(HomeBuh.Expenses.CONTENT_URI, "Money"));
		assertEquals(List.of("100"), Fixture.values(HomeBuh.Incomes.CONTENT_URI, "Money"));
		assertEquals(List.of("400"), Fixture.values(HomeBuh.BudgetExp.CONTENT_URI, "MoneyPlan"));
		Fixture.app().setCurrentUser(boris);
		assertEquals(List.of("30"), Fixture.values(HomeBuh.Expenses.CONTENT_URI, "Money"));

		// all users: Boris's password is asked; a wrong one clears nothing, the right one his rows too
		Fixture.app().setCurrentUser(anna);
		clear = clearDb("2024-01-01", "2024-01-31");
		((RadioGroup) clear.findViewById(R.id.user_group)).check(R.id.all_users);
		clear.findViewById(R.id.button1).performClick();
		Fixture.answer(R.id.password_edit, "guess");
		assertEquals(clear.getString(R.string.login_bad_password), Fixture.dialogMessage());
		clear.findViewById(R.id.button1).performClick();
		Fixture.answer(R.id.password_edit, "secret");
		assertTrue(clear.isFinishing());
		assertEquals(List.of("20"), Fixture.values(HomeBuh.Expenses.CONTENT_URI, "Money"));
		Fixture.app().setCurrentUser(boris);
		assertTrue(Fixture.values(HomeBuh.Expenses.CONTENT_URI, "Money").isEmpty());
	}

	/** A budget line of the first expense category for a month. */
	private static void budget(int year, int month, double plan) {
		ContentValues v = new ContentValues();
		v.put("MyYear", year);
		v.put("MyMonth", month);
		v.put("Category", Fixture.values(HomeBuh.Category.CATEGORYEXPENSES_URI, "_id").get(0));
		v.put("MoneyPlan", plan);
		Fixture.app().getContentResolver().insert(HomeBuh.BudgetExp.CONTENT_URI, v);
	}

	/** ClearDB as the menu opens it, with a date range and expenses ticked. */
	private static ClearDB clearDb(String from, String to) {
		ClearDB clear = Robolectric.buildActivity(ClearDB.class).setup().get();
		((CheckBox) clear.findViewById(R.id.use_date_from)).setChecked(true);
		Fixture.type(clear, R.id.edit_date_from, shortDate(clear, from));
		((CheckBox) clear.findViewById(R.id.use_date_to)).setChecked(true);
		Fixture.type(clear, R.id.edit_date_to, shortDate(clear, to));
		((CheckBox) clear.findViewById(R.id.expenses)).setChecked(true);
		return clear;
	}

	/** A yyyy-MM-dd date in the short form the date fields show. */
	private static String shortDate(Activity a, String date) {
		java.text.DateFormat f = DateFormat.getDateFormat(a);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(day(date) * 1000));
	}

	private static long day(String date) {
		return LocalDate.parse(date).toEpochDay() * 86400;
	}

	/** An expense or income row of the first category of its kind. */
	static void row(Uri uri, String account, String currency, double money, String date) {
		Uri categories = uri.equals(HomeBuh.Expenses.CONTENT_URI) ? HomeBuh.Category.CATEGORYEXPENSES_URI
				: HomeBuh.Category.CATEGORYINCOMES_URI;
		Fixture.movement(uri, account, Fixture.values(categories, "_id").get(0), currency, money, day(date));
	}

	/** Adds a user through UserEditor, started as UsersList starts it; returns the new row. */
	static Uri addUser(String name, String password, String confirmation) {
		Activity editor = Robolectric.buildActivity(UserEditor.class,
				new Intent(Intent.ACTION_INSERT, HomeBuh.Users.CONTENT_URI).setClass(Fixture.app(), UserEditor.class)).setup().get();
		Fixture.type(editor, R.id.name, name);
		Fixture.type(editor, R.id.pass, password);
		Fixture.type(editor, R.id.pass2, confirmation);
		Fixture.type(editor, R.id.question, "Pet?");
		Fixture.type(editor, R.id.answer, "Cat");
		editor.findViewById(R.id.button1).performClick();
		Intent result = shadowOf(editor).getResultIntent();
		return result == null ? null : Uri.parse(result.getAction());
	}
}
