/*
 * Exercises the content provider through ContentResolver and the HomeBuh URIs. setUp creates a
 * user, a currency, one account, and one expense and one income category. The test then checks the
 * computed StartBalans, Incomes, Expenses and Total columns of the account row, and the
 * AccountsDetailsSum footer, after each insert, update and delete. Deletion is checked in two
 * modes: with no Sync row the row is removed; after a Sync row is inserted and updateSyncAgents is
 * called, the row is kept with Deleted=1 and drops out of the sums. count reaches past the
 * resolver to the provider's runRawQuery so that the tables themselves, marked rows included, can
 * be inspected.
 */
package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The provider as the app registers it, through ContentResolver on the HomeBuh URIs. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	ContentResolver cr;
	String cur, acc, food, salary;

	@Before
	public void setUp() {
		cr = Fixture.app().getContentResolver();
		Fixture.user("Ann");
		cur = Fixture.currency(1, "RUB", true);
		acc = Fixture.account("Wallet");
		food = Fixture.category(HomeBuh.Category.CATEGORYEXPENSES_URI, "Food");
		salary = Fixture.category(HomeBuh.Category.CATEGORYINCOMES_URI, "Salary");
	}

	@Test
	public void balancesFollowInsertUpdateAndDelete() {
		// The start balance of 1000 is dated before the two movements of 150 and 400.
		Fixture.startBalance(acc, cur, 1000, 1700000000L);
		Uri exp = Fixture.movement(HomeBuh.Expenses.CONTENT_URI, acc, food, cur, 150, 1710000000L);
		Uri inc = Fixture.movement(HomeBuh.Incomes.CONTENT_URI, acc, salary, cur, 400, 1710000000L);

		// the account list row and the footer sum: 1000 - 150 + 400
		assertAccount(1000, 400, 150, 1250);
		assertSum(1, 1250);

		// Only Money is changed, so the expense goes from 150 to 200 and Total falls to 1000 + 400
		// - 200 = 1200.
		ContentValues v = new ContentValues();
		v.put("Money", 200.0);
		assertEquals(1, cr.update(exp, v, null, null));
		assertAccount(1000, 400, 200, 1200);

		// no sync agent: the row is removed
		assertEquals(1, cr.delete(inc, null, null));
		// With the income gone the total is 1000 - 200 = 800, and the raw Incomes table no longer
		// holds the row.
		assertAccount(1000, 0, 200, 800);
		assertEquals(0, count("select _id from Incomes where _id=" + inc.getLastPathSegment()));

		// a sync agent: the row stays, marked Deleted, and leaves the balance
		ContentValues s = new ContentValues();
		s.put("ClientID", "pc");
		s.put("LastSync", 1700000000L);
		cr.insert(HomeBuh.Sync.CONTENT_URI, s);
		// The new Sync row is followed by updateSyncAgents before the delete; the marked-delete
		// path checked below relies on that refresh.
		Fixture.app().updateSyncAgents();
		assertEquals(1, cr.delete(exp, null, null));
		assertEquals(1, count("select _id from Expenses where Deleted=1 and _id=" + exp.getLastPathSegment()));
		// The marked expense is left out of the sums: 1000 + 0 - 0 = 1000, and the footer still
		// counts one row.
		assertAccount(1000, 0, 0, 1000);
		assertSum(1, 1000);
	}

	/**
	 * Expects exactly one account row, since only one account exists, and compares each computed
	 * column within 0.001.
	 */
	void assertAccount(double start, double incomes, double expenses, double total) {
		Cursor c = cr.query(HomeBuh.Accounts.CONTENT_URI, null, null, null, null);
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(start, c.getDouble(c.getColumnIndex("StartBalans")), 0.001);
			assertEquals(incomes, c.getDouble(c.getColumnIndex("Incomes")), 0.001);
			assertEquals(expenses, c.getDouble(c.getColumnIndex("Expenses")), 0.001);
			assertEquals(total, c.getDouble(c.getColumnIndex("Total")), 0.001);
		} finally {
			c.close();
		}
	}

	/**
	 * Reads only the first row of the footer query and checks its Count and Total.
	 */
	void assertSum(long count, double total) {
		Cursor c = cr.query(HomeBuh.AccountsDetailsSum.CONTENT_URI, null, null, null, null);
		try {
			c.moveToFirst();
			assertEquals(count, c.getLong(c.getColumnIndex("Count")));
			assertEquals(total, c.getDouble(c.getColumnIndex("Total")), 0.001);
		} finally {
			c.close();
		}
	}

	/** Rows of a raw query, through the provider's own runRawQuery. */
	int count(String sql) {
		// The Users URI serves only to reach the provider; the client is released in finally even
		// if the cast or the query throws.
		ContentProviderClient client = cr.acquireContentProviderClient(HomeBuh.Users.CONTENT_URI);
		try {
			Cursor c = ((HomeBuhProvider) client.getLocalContentProvider()).runRawQuery(sql);
			try {
				return c.getCount();
			} finally {
				c.close();
			}
		} finally {
			client.release();
		}
	}
}
