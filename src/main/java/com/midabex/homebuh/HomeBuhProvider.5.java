package com.midabex.homebuh;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import java.util.Date;

public class HomeBuhProvider extends ContentProvider {

	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	private DatabaseHelper mOpenHelper = null;

	// Исправить даты синхронизации из будущего и удалить записи старше 60 дней (кроме самой свежей)
	public void fixSyncDate() {
		SQLiteDatabase writableDatabase = mOpenHelper.getWritableDatabase();
		try {
			// Future timestamps are clamped to now first. Otherwise a LastSync from the future
			// would sort first and be kept, while the real latest row could be deleted as stale.
			writableDatabase.execSQL("update Sync set LastSync=strftime('%s','now') where LastSync>cast(strftime('%s','now') as integer)");
			Cursor cursor = writableDatabase.rawQuery("select _id,lastsync from sync order by lastsync desc", null);
			// This is Unix time in seconds, to match strftime('%s') in the Sync table.
			Long now = new Date().getTime() / 1000L;
			if (cursor != null) {
				try {
					// The first row is the newest LastSync because of the descending order. Moving
					// onto it here, before the loop's moveToNext, means the most recent sync row
					// is never checked and is always kept, even when it is older than 60 days.
					cursor.moveToFirst();
					while (cursor.moveToNext()) {
						Long lastSync = cursor.getLong(1);
						// 5184000 seconds is 60 days (60 × 86400). A row whose LastSync is older
						// than that is deleted. Both sides of the comparison are in seconds.
						if (now - lastSync > 5184000L) {
							writableDatabase.execSQL("delete from sync where _id=" + cursor.getString(0));
						}
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * This returns null instead of throwing when the query fails, so callers must check for null.
	 */
	public Cursor runRawQuery(String query) {
		SQLiteDatabase readableDatabase = mOpenHelper.getReadableDatabase();
		try {
			return readableDatabase.rawQuery(query, null);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Unmatched URIs are rejected before setDBChanged, so a bad URI never marks the database
		// as changed.
		if (sUriMatcher.match(uri) != 1 && sUriMatcher.match(uri) != 3 && sUriMatcher.match(uri) != 14
				&& sUriMatcher.match(uri) != 7 && sUriMatcher.match(uri) != 9 && sUriMatcher.match(uri) != 39
				&& sUriMatcher.match(uri) != 49 && sUriMatcher.match(uri) != 51 && sUriMatcher.match(uri) != 59
				&& sUriMatcher.match(uri) != 61 && sUriMatcher.match(uri) != 53 && sUriMatcher.match(uri) != 55
				&& sUriMatcher.match(uri) != 21 && sUriMatcher.match(uri) != 23 && sUriMatcher.match(uri) != 25
				&& sUriMatcher.match(uri) != 37 && sUriMatcher.match(uri) != 35 && sUriMatcher.match(uri) != 27
				&& sUriMatcher.match(uri) != 29 && sUriMatcher.match(uri) != 31 && sUriMatcher.match(uri) != 33
				&& sUriMatcher.match(uri) != 43 && sUriMatcher.match(uri) != 41 && sUriMatcher.match(uri) != 47
				&& sUriMatcher.match(uri) != 45 && sUriMatcher.match(uri) != 19 && sUriMatcher.match(uri) != 17
				&& sUriMatcher.match(uri) != 5) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		setDBChanged();
		// The caller's values are copied, so the defaults filled in below never change the
		// caller's object. Null values become an empty set.
		ContentValues newValues = values != null ? new ContentValues(values) : new ContentValues();
		SQLiteDatabase writableDatabase = mOpenHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
			case 1:
				{
					Uri resultUri = insertOrUndelete(writableDatabase, uri, newValues, "Users", HomeBuh.Users.CONTENT_URI,
							HomeBuh.Users.UNIQUE_COLUMNS);
					// User defaults are created only when the row was actually inserted or
					// undeleted. A null result skips them.
					if (resultUri != null) {
						mOpenHelper.newUserDefaults(writableDatabase, resultUri.getLastPathSegment());
					}
					return resultUri;
				}
			case 3:
				{
					if (!newValues.containsKey("Name")) {
						newValues.put("Name", getCurrentUser());
					}
					Uri resultUri = insertOrUndelete(writableDatabase, uri, newValues, "Accounts",
							HomeBuh.Accounts.CONTENT_URI, HomeBuh.Accounts.UNIQUE_COLUMNS);
					// Account balances by date depend on this table, so observers of that derived
					// URI are notified as well.
					getContext().getContentResolver().notifyChange(HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
					return resultUri;
				}
			case 5:
				{
					// Sync rows go through a plain insert with no undelete by unique columns. An
					// insert failure is logged and reported as a null Uri, not thrown.
					long rowId;
					try {
						rowId = writableDatabase.insert("Sync", null, newValues);
					} catch (Exception e) {
						Log.e("HomeBuh", "Insert error: " + e.getMessage());
						rowId = 0L;
					}
					Uri resultUri;
					// A row id of 0 or less counts as failure, and no change notification is sent.
					if (rowId > 0L) {
						resultUri = ContentUris.withAppendedId(HomeBuh.Sync.CONTENT_URI, rowId);
						getContext().getContentResolver().notifyChange(resultUri, null);
					} else {
						resultUri = null;
					}
					return resultUri;
				}
			case 7:
				return insertOrUndelete(writableDatabase, uri, newValues, "Currency", HomeBuh.Currency.CONTENT_URI,
						HomeBuh.Currency.UNIQUE_COLUMNS);
			case 9:
				{
					Uri resultUri = insertOrUndelete(writableDatabase, uri, newValues, "StartBalans",
							HomeBuh.StartBalans.CONTENT_URI, HomeBuh.StartBalans.UNIQUE_COLUMNS);
					getContext().getContentResolver().notifyChange(HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
					return resultUri;
				}
			case 14:
				{
					if (!newValues.containsKey("NumCurrency")) {
						newValues.put("NumCurrency", getCurrentCurrency());
					}
					Uri resultUri = insertOrUndelete(writableDatabase, uri, newValues, "AccountTransfer",
							HomeBuh.AccountTransfer.CONTENT_URI, HomeBuh.AccountTransfer.UNIQUE_COLUMNS);
					// A transfer changes two account balances, so both the account list and the
					// by-date details are notified.
					getContext().getContentResolver().notifyChange(HomeBuh.Accounts.CONTENT_URI, null);
					getContext().getContentResolver().notifyChange(HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
					return resultUri;
				}
			case 17:
				return insertOrUndelete(writableDatabase, uri, newValues, "Rate", HomeBuh.Rate.CONTENT_URI,
						HomeBuh.Rate.UNIQUE_COLUMNS);
			case 19:
				return insertOrUndelete(writableDatabase, uri, newValues, "Exchange", HomeBuh.Exchange.CONTENT_URI,
						HomeBuh.Exchange.UNIQUE_COLUMNS);
			case 21:
				if (!newValues.containsKey("NumCurrency")) {
					newValues.put("NumCurrency", getCurrentCurrency());
				}
				return insertOrUndelete(writableDatabase, uri, newValues, "Expenses", HomeBuh.Expenses.CONTENT_URI,
						HomeBuh.Expenses.UNIQUE_COLUMNS);
			case 23:
				if (!newValues.containsKey("NumCurrency")) {
					newValues.put("NumCurrency", getCurrentCurrency());
				}
				return insertOrUndelete(writableDatabase, uri, newValues, "Incomes", HomeBuh.Incomes.CONTENT_URI,
						HomeBuh.Incomes.UNIQUE_COLUMNS);
			case 25:
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
				return insertOrUndelete(writableDatabase, uri, newValues, "Category", HomeBuh.Category.CONTENT_URI,
						HomeBuh.Category.UNIQUE_COLUMNS);
			case 27:
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
				// Top-level expense categories always get a null Parent and CategoryType 2. These
				// overwrite any values the caller sent.
				newValues.putNull("Parent");
				newValues.put("CategoryType", Integer.valueOf(2));
				return insertOrUndelete(writableDatabase, uri, newValues, "Category",
						HomeBuh.Category.CATEGORYEXPENSES_URI, HomeBuh.Category.UNIQUE_COLUMNS);
			case 29:
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
				// Top-level income categories always use CategoryType 1 with no parent, whatever
				// the caller sent.
				newValues.putNull("Parent");
				newValues.put("CategoryType", Integer.valueOf(1));
				return insertOrUndelete(writableDatabase, uri, newValues, "Category",
						HomeBuh.Category.CATEGORYINCOMES_URI, HomeBuh.Category.UNIQUE_COLUMNS);
			case 31:
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
				// For subcategories the parent id comes from the URI's last segment, not from the
				// values. CategoryType 2 marks the subcategory as an expense category.
				newValues.put("Parent", uri.getLastPathSegment());
				newValues.put("CategoryType", Integer.valueOf(2));
				return insertOrUndelete(writableDatabase, uri, newValues, "Category",
						HomeBuh.Category.CATEGORYEXPENSES_URI, HomeBuh.Category.UNIQUE_COLUMNS);
			case 33:
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
				// Income subcategories take their parent from the URI and use CategoryType 1.
				newValues.put("Parent", uri.getLastPathSegment());
				newValues.put("CategoryType", Integer.valueOf(1));
				return insertOrUndelete(writableDatabase, uri, newValues, "Category",
						HomeBuh.Category.CATEGORYINCOMES_URI, HomeBuh.Category.UNIQUE_COLUMNS);
			case 35:
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
				// Debtor categories are always top level with CategoryType 3.
				newValues.put("CategoryType", Integer.valueOf(3));
				newValues.putNull("Parent");
				return insertOrUndelete(writableDatabase, uri, newValues, "Category", HomeBuh.Category.DEBTORS_URI,
						HomeBuh.Category.UNIQUE_COLUMNS);
			case 37:
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
				newValues.putNull("Parent");
				// Creditor categories are always top level with CategoryType 4.
				newValues.put("CategoryType", Integer.valueOf(4));
				return insertOrUndelete(writableDatabase, uri, newValues, "Category", HomeBuh.Category.CREDITORS_URI,
						HomeBuh.Category.UNIQUE_COLUMNS);
			case 39:
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
				return insertOrUndelete(writableDatabase, uri, newValues, "Units", HomeBuh.Units.CONTENT_URI,
						HomeBuh.Units.UNIQUE_COLUMNS);
			case 41:
				if (!newValues.containsKey("NumCurrency")) {
					newValues.put("NumCurrency", getCurrentCurrency());
				}
				return insertOrUndelete(writableDatabase, uri, newValues, "Debtors", HomeBuh.Debtors.CONTENT_URI,
						HomeBuh.Debtors.UNIQUE_COLUMNS);
			case 43:
				if (!newValues.containsKey("NumCurrency")) {
					newValues.put("NumCurrency", getCurrentCurrency());
				}
				return insertOrUndelete(writableDatabase, uri, newValues, "Creditors", HomeBuh.Creditors.CONTENT_URI,
						HomeBuh.Creditors.UNIQUE_COLUMNS);
			case 45:
				if (!newValues.containsKey("NumCurrency")) {
					newValues.put("NumCurrency", getCurrentCurrency());
				}
				return insertOrUndelete(writableDatabase, uri, newValues, "DebtorsBack", HomeBuh.DebtorsBack.CONTENT_URI,
						HomeBuh.DebtorsBack.UNIQUE_COLUMNS);
			case 47:
				if (!newValues.containsKey("NumCurrency")) {
					newValues.put("NumCurrency", getCurrentCurrency());
				}
				return insertOrUndelete(writableDatabase, uri, newValues, "CreditorsBack",
						HomeBuh.CreditorsBack.CONTENT_URI, HomeBuh.CreditorsBack.UNIQUE_COLUMNS);
			case 49:
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
				// Budget rows get both the current user name and the current currency when the
				// caller leaves them out.
				if (!newValues.containsKey("NumCurrency")) {
					newValues.put("NumCurrency", getCurrentCurrency());
				}
				return insertOrUndelete(writableDatabase, uri, newValues, "BudgetExp", HomeBuh.BudgetExp.CONTENT_URI,
						HomeBuh.BudgetExp.UNIQUE_COLUMNS);
			case 51:
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
				if (!newValues.containsKey("NumCurrency")) {
					newValues.put("NumCurrency", getCurrentCurrency());
				}
				return insertOrUndelete(writableDatabase, uri, newValues, "BudgetInc", HomeBuh.BudgetInc.CONTENT_URI,
						HomeBuh.BudgetInc.UNIQUE_COLUMNS);
			case 53:
				if (!newValues.containsKey("NumCurrency")) {
					newValues.put("NumCurrency", getCurrentCurrency());
				}
				return insertOrUndelete(writableDatabase, uri, newValues, "PlanExpenses",
						HomeBuh.PlanExpenses.CONTENT_URI, HomeBuh.PlanExpenses.UNIQUE_COLUMNS);
			case 55:
				if (!newValues.containsKey("NumCurrency")) {
					newValues.put("NumCurrency", getCurrentCurrency());
				}
				return insertOrUndelete(writableDatabase, uri, newValues, "PlanIncomes", HomeBuh.PlanIncomes.CONTENT_URI,
						HomeBuh.PlanIncomes.UNIQUE_COLUMNS);
			case 59:
				if (!newValues.containsKey("NumCurrency")) {
					newValues.put("NumCurrency", getCurrentCurrency());
				}
				return insertOrUndelete(writableDatabase, uri, newValues, "PlanExpensesEvent",
						HomeBuh.PlanExpensesEvent.CONTENT_URI, HomeBuh.PlanExpensesEvent.UNIQUE_COLUMNS);
			case 61:
				if (!newValues.containsKey("NumCurrency")) {
					newValues.put("NumCurrency", getCurrentCurrency());
				}
				return insertOrUndelete(writableDatabase, uri, newValues, "PlanIncomesEvent",
						HomeBuh.PlanIncomesEvent.CONTENT_URI, HomeBuh.PlanIncomesEvent.UNIQUE_COLUMNS);
			// The guard above already rejects every code not handled in this switch.
			default:
				throw new SQLException("Failed to insert row into " + uri);
		}
	}

	// Без агентов синхронизации строки удаляются, иначе помечаются флагом Deleted
	private int deleteOrSetFlag(SQLiteDatabase database, String table, String whereClause, String[] whereArgs) {
		boolean hasSyncAgents = haveSyncAgents();
		int count = 0;
		if (!hasSyncAgents) {
			count = database.delete(table, whereClause, whereArgs);
		} else {
			// Each soft-delete batch gets a Deleted value one higher than the current maximum in
			// the table. This lets separate deletions be told apart and ordered. The mark stays 1
			// when the query fails or returns no row.
			Cursor cursor = runRawQuery("select max(deleted)+1 from " + table);
			long deletedMark = 1L;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					deletedMark = cursor.getLong(0);
				}
				cursor.close();
			}
			try {
				ContentValues values = new ContentValues();
				values.put("Deleted", Long.valueOf(deletedMark));
				// LastChange is stored in seconds, like the sync timestamps, so that changed rows
				// are picked up on the next sync.
				values.put("LastChange", Long.valueOf(System.currentTimeMillis() / 1000L));
				count = database.update(table, values, whereClause, whereArgs);
			} catch (Exception e) {
				Log.e("HomeBuh", e.getMessage());
			}
		}
		return count;
	}
}
