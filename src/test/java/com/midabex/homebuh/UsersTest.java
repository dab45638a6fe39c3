package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.LocalDate;
import java.util.ArrayList;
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
		Spinner users = login.findViewById(R.id.spinner1);
		for (int i = 0; i < users.getCount(); i++)
			if (users.getItemIdAtPosition(i) == Long.parseLong(boris))
				users.setSelection(i);
		ShadowLooper.idleMainLooper();
		// the reminder: the right answer shows the password
		login.findViewById(R.id.button1).performClick();
		AlertDialog remind = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) remind.findViewById(R.id.answer_edit)).setText("Cat");
		remind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(login.getText(R.string.login_remind_password_is) + " secret",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) login.findViewById(R.id.editText1)).setText("guess");
		login.findViewById(R.id.button3).performClick();
		assertEquals(login.getText(R.string.login_bad_password),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(login.isFinishing());
		assertEquals(anna, Fixture.app().getCurrentUser());

		((EditText) login.findViewById(R.id.editText1)).setText("secret");
		login.findViewById(R.id.button3).performClick();
		assertTrue(login.isFinishing());
		assertEquals(boris, Fixture.app().getCurrentUser());

		// the new user starts with the default categories and none of Anna's accounts
		assertTrue(names(HomeBuh.Category.CATEGORYEXPENSES_URI, "Category").contains("Food"));
		assertTrue(names(HomeBuh.Accounts.CONTENT_URI, "Account").isEmpty());
		Fixture.account("Boris cash");
		assertEquals(List.of("Boris cash"), names(HomeBuh.Accounts.CONTENT_URI, "Account"));

		Fixture.app().setCurrentUser(anna);
		assertEquals(List.of("Anna cash"), names(HomeBuh.Accounts.CONTENT_URI, "Account"));
	}

	@Test
	public void protectedUserAsksForPassword() {
		Fixture.user("Anna");
		Uri boris = addUser("Boris", "secret", "secret");

		// the editor refuses a taken name and a password its confirmation doesn't match
		assertNull(addUser("Boris ", "", ""));
		assertEquals(Fixture.app().getText(R.string.user_edit_name_exists),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(addUser("Carl", "one", "two"));
		assertEquals(Fixture.app().getText(R.string.user_edit_pass_diff),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// opening the protected user from the list asks for its password
		UsersList list = Robolectric.buildActivity(UsersList.class).setup().get();
		ListView rows = list.getListView();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItemIdAtPosition(i) == ContentUris.parseId(boris))
				shadowOf(rows).performItemClick(i);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.password_edit)).setText("guess");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(list.getText(R.string.login_bad_password),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(list).getNextStartedActivity());

		list.showDialog(12);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.password_edit)).setText("secret");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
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
		String boris = Fixture.id(addUser("Boris", "secret", "secret"));
		Fixture.app().setCurrentUser(boris);
		row(HomeBuh.Expenses.CONTENT_URI, Fixture.account("Boris cash"), usd, 30, "2024-01-15");
		Fixture.app().setCurrentUser(anna);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// the current user's expenses of January
		ClearDB clear = clearDb("2024-01-01", "2024-01-31");
		clear.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(clear.isFinishing());
		assertEquals(List.of("20"), names(HomeBuh.Expenses.CONTENT_URI, "Money"));
		assertEquals(List.of("100"), names(HomeBuh.Incomes.CONTENT_URI, "Money"));
		Fixture.app().setCurrentUser(boris);
		assertEquals(List.of("30"), names(HomeBuh.Expenses.CONTENT_URI, "Money"));

		// all users: Boris's password is asked; a wrong one clears nothing, the right one his rows too
		Fixture.app().setCurrentUser(anna);
		clear = clearDb("2024-01-01", "2024-01-31");
		((RadioGroup) clear.findViewById(R.id.user_group)).check(R.id.all_users);
		clear.findViewById(R.id.button1).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.password_edit)).setText("guess");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(clear.getText(R.string.login_bad_password),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		clear.findViewById(R.id.button1).performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.password_edit)).setText("secret");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(clear.isFinishing());
		assertEquals(List.of("20"), names(HomeBuh.Expenses.CONTENT_URI, "Money"));
		Fixture.app().setCurrentUser(boris);
		assertTrue(names(HomeBuh.Expenses.CONTENT_URI, "Money").isEmpty());
	}

	/** ClearDB as the menu opens it, with a date range and expenses ticked. */
	private static ClearDB clearDb(String from, String to) {
		ClearDB clear = Robolectric.buildActivity(ClearDB.class).setup().get();
		((CheckBox) clear.findViewById(R.id.use_date_from)).setChecked(true);
		((EditText) clear.findViewById(R.id.edit_date_from)).setText(shortDate(clear, from));
		((CheckBox) clear.findViewById(R.id.use_date_to)).setChecked(true);
		((EditText) clear.findViewById(R.id.edit_date_to)).setText(shortDate(clear, to));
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

	/** An expense or income row of the first category of its kind, as ExpensesEditor writes it. */
	static void row(Uri uri, String account, String currency, double money, String date) {
		Uri categories = uri.equals(HomeBuh.Expenses.CONTENT_URI) ? HomeBuh.Category.CATEGORYEXPENSES_URI
				: HomeBuh.Category.CATEGORYINCOMES_URI;
		ContentValues v = new ContentValues();
		v.put("Account", account);
		v.put("Category", names(categories, "_id").get(0));
		v.put("NumCurrency", currency);
		v.put("Money", money);
		v.put("Quantity", 1);
		v.put("MyDate", day(date));
		Fixture.app().getContentResolver().insert(uri, v);
	}

	/** Adds a user through UserEditor, started as UsersList starts it; returns the new row. */
	static Uri addUser(String name, String password, String confirmation) {
		Activity editor = Robolectric.buildActivity(UserEditor.class,
				new Intent(Intent.ACTION_INSERT, HomeBuh.Users.CONTENT_URI).setClass(Fixture.app(), UserEditor.class)).setup().get();
		((EditText) editor.findViewById(R.id.name)).setText(name);
		((EditText) editor.findViewById(R.id.pass)).setText(password);
		((EditText) editor.findViewById(R.id.pass2)).setText(confirmation);
		((EditText) editor.findViewById(R.id.question)).setText("Pet?");
		((EditText) editor.findViewById(R.id.answer)).setText("Cat");
		editor.findViewById(R.id.button1).performClick();
		Intent result = shadowOf(editor).getResultIntent();
		return result == null ? null : Uri.parse(result.getAction());
	}

	/** One column of the rows the current user sees. */
	static List<String> names(Uri uri, String column) {
		List<String> names = new ArrayList<>();
		try (Cursor c = Fixture.app().getContentResolver().query(uri, new String[] {column}, null, null, null)) {
			while (c.moveToNext())
				names.add(c.getString(0));
		}
		return names;
	}
}
