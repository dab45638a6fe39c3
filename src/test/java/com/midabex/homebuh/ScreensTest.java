package com.midabex.homebuh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.midabex.homebuh.calculator2.Calculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Every activity of the manifest opens with the Intent its launcher gives it and shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	interface Check {
		boolean ok(Activity a);
	}

	/** The view the screen looks up first is on screen. */
	static Check view(int id) {
		return a -> a.findViewById(id) != null && a.findViewById(id).isShown();
	}

	/** A list host shows this fragment. */
	static Check fragment(Class<?> c) {
		return a -> c.isInstance(a.getFragmentManager().findFragmentById(R.id.content_frame));
	}

	/** A screen without a layout hands over to the next one. */
	static Check starts(String action, Class<?> c) {
		return a -> {
			Intent next = shadowOf(a).getNextStartedActivity();
			return next != null && (action == null || action.equals(next.getAction()))
					&& (c == null || next.getComponent().getClassName().equals(c.getName()));
		};
	}

	@Test
	public void everyScreenOpens() throws IOException {
		Fixture.user("Ann");
		String usd = Fixture.currency(1, "USD", true);
		String cash = Fixture.account("Cash");
		ContentValues v = new ContentValues();
		v.put("Account", cash);
		v.put("NumCurrency", usd);
		v.put("Money", 100);
		String credit = Fixture.id(Fixture.app().getContentResolver().insert(HomeBuh.Creditors.CONTENT_URI, v));
		File report = new File(Fixture.app().getCacheDir(), "report.html");
		FileWriter w = new FileWriter(report);
		w.write("<p>report</p>");
		w.close();
		// as PrefsActivity links Dropbox
		Auth.startOAuth2Authentication(Fixture.app(), Fixture.app().getString(R.string.APP_KEY));
		Intent dropbox = shadowOf(Fixture.app()).getNextStartedActivity();

		Object[][] screens = {
				{ HomeBuhActivity.class, new Intent(Intent.ACTION_MAIN), view(R.id.mUsers) },
				{ BaseListActivity.class, new Intent().setData(HomeBuh.BACKUPLIST_CONTENT_URI), fragment(BackupListFragment.class) },
				{ BaseNavigationActivity.class, new Intent().setData(HomeBuh.Accounts.CONTENT_URI), fragment(TabFragment.class) },
				{ BackupActivity.class, new Intent().setData(HomeBuh.BACKUPLIST_CONTENT_URI).putExtra(Constants.BACKUP_IN_BACKGROUND, true),
						(Check) a -> fragment(BackupListFragment.class).ok(a) && a.isFinishing() },
				{ FinActivity.class, new Intent(), (Check) Activity::isFinishing },
				{ LoginActivity.class, new Intent("login"), view(R.id.editText1) },
				{ PinActivity.class, new Intent().putExtra("type", 0), view(R.id.pin_code_keypad) },
				{ UserEditor.class, new Intent(Intent.ACTION_INSERT, HomeBuh.Users.CONTENT_URI), view(R.id.name) },
				{ UsersList.class, new Intent(), view(android.R.id.list) },
				{ Wizzard1.class, new Intent(), view(R.id.button4) },
				{ Wizzard2.class, new Intent(), view(R.id.step_textView) },
				{ Wizzard3.class, new Intent(), view(R.id.button2) },
				{ Wizzard4.class, new Intent(), view(R.id.accounts) },
				{ Wizzard5.class, new Intent(), view(R.id.step_textView) },
				{ DemoHomebuh.class, new Intent(), view(R.id.demo1) },
				{ ActivateHomebuh.class, new Intent(), view(R.id.code) },
				{ ActivateOfflineHomebuh.class, new Intent(), view(R.id.code) },
				{ PrefsActivity.class, new Intent(), (Check) a -> ((PreferenceActivity) a).findPreference("showAtStart") != null },
				{ SyncActivity.class, new Intent(), view(R.id.sync_mode_layout) },
				{ ClearDB.class, new Intent(), view(R.id.cred) },
				{ GPlusActivity.class, new Intent(), view(R.id.plus_one_button) },
				{ AccountEditor.class, new Intent(Intent.ACTION_INSERT, HomeBuh.Accounts.CONTENT_URI), view(R.id.account) },
				{ AccountFilter.class, new Intent(), view(R.id.account) },
				{ AccountWidgetConfigure.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1), view(R.id.account) },
				{ BudgetCopy.class, new Intent(), view(R.id.period_from) },
				{ BudgetEditor.class, new Intent(Intent.ACTION_INSERT, HomeBuh.BudgetExp.CONTENT_URI).putExtra("mydate", System.currentTimeMillis()), view(R.id.period) },
				{ BudgetFilter.class, new Intent().setData(HomeBuh.BudgetExp.CONTENT_URI), view(R.id.period) },
				{ BydateRepFilter.class, new Intent(), view(R.id.groupby) },
				{ ExpIncRepFilter.class, new Intent(), view(R.id.period_type) },
				{ CategoryEditor.class, new Intent(Intent.ACTION_INSERT, HomeBuh.Category.CATEGORYEXPENSES_URI), view(R.id.category) },
				{ CreditorsEditor.class, new Intent(Intent.ACTION_INSERT, HomeBuh.Creditors.CONTENT_URI), view(R.id.account) },
				{ CreditorsBackEditor.class, new Intent(Intent.ACTION_INSERT, HomeBuh.CreditorsBack.CONTENT_URI).putExtra("CiklCred", credit), view(R.id.account) },
				{ CreditorsFilter.class, new Intent().setData(HomeBuh.Creditors.CONTENT_URI), view(R.id.fio) },
				{ CurrencyEditor.class, new Intent(Intent.ACTION_INSERT, HomeBuh.Currency.CONTENT_URI), view(R.id.curlist) },
				{ ExchangeEditor.class, new Intent(Intent.ACTION_INSERT, HomeBuh.Exchange.CONTENT_URI), view(R.id.account) },
				{ ExpensesEditor.class, new Intent(Intent.ACTION_INSERT, HomeBuh.Expenses.CONTENT_URI), view(R.id.account) },
				{ ExpensesFilter.class, new Intent().setData(HomeBuh.Expenses.CONTENT_URI), view(R.id.category_auto) },
				{ PlanEditor.class, new Intent(Intent.ACTION_INSERT, HomeBuh.PlanExpenses.CONTENT_URI), view(R.id.account) },
				{ TransferEditor.class, new Intent(Intent.ACTION_INSERT, HomeBuh.AccountTransfer.CONTENT_URI), view(R.id.account_in) },
				{ TransferFilter.class, new Intent().setData(HomeBuh.AccountTransfer.CONTENT_URI), view(R.id.account_in) },
				{ SMSTemplatesList.class, new Intent(), view(R.id.fab) },
				{ SMSTemplateEdit.class, new Intent(Intent.ACTION_INSERT), view(R.id.fab) },
				{ SMSTemplateEdit2.class, new Intent(Intent.ACTION_INSERT), view(R.id.template) },
				{ PremiumActivity.class, new Intent().putExtra(Constants.PREMIUM_SLIDE, 1), view(R.id.premium_text) },
				{ ReviewActivity.class, new Intent(), view(R.id.review_rate) },
				{ AboutHomebuh.class, new Intent(), view(R.id.about_version) },
				{ ReportView.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(report)), view(R.id.report_web) },
				{ RateEditor.class, new Intent(Intent.ACTION_INSERT, HomeBuh.Rate.CONTENT_URI), view(R.id.numcurrency) },
				{ RestRepFilter.class, new Intent(), view(R.id.button1) },
				{ RateReportFilter.class, new Intent(), view(R.id.button1) },
				{ NotificationActivity.class, new Intent(), starts(Intent.ACTION_MAIN, HomeBuhActivity.class) },
				{ Calculator.class, new Intent(Constants.MYMONEY(12)), view(R.id.calc_display) },
				{ AuthActivity.class, dropbox, starts(Intent.ACTION_VIEW, null) },
		};
		List<String> wrong = new ArrayList<>();
		for (Object[] s : screens) {
			Activity a = Robolectric.buildActivity(((Class<?>) s[0]).asSubclass(Activity.class), (Intent) s[1]).setup().get();
			ShadowLooper.idleMainLooper();
			if (!((Check) s[2]).ok(a))
				wrong.add(((Class<?>) s[0]).getSimpleName());
		}
		assertTrue(wrong.toString(), wrong.isEmpty());
	}
}
