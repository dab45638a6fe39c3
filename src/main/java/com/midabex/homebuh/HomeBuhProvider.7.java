package com.midabex.homebuh;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class HomeBuhProvider extends ContentProvider {
	private static final UriMatcher sUriMatcher = new UriMatcher(-1);
	private DatabaseHelper mOpenHelper = null;

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		if (values == null) return 0;

		int count = 0;
		ContentValues cv;

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		setDBChanged();

		cv = new ContentValues(values);

		Long datetime = System.currentTimeMillis() / 1000;

		try {
			switch (sUriMatcher.match(uri)) {
			case 1:
				cv.put("LastChange", datetime);
				count = db.update("Users", cv, where, whereArgs);
				break;
			case 2:
				String phraseId = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("Users", cv, "_id=" + phraseId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			case 3:
				cv.put("LastChange", datetime);
				count = db.update("Accounts", cv, where, whereArgs);

				getContext().getContentResolver().notifyChange(
						HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
				break;
			case 4:
				String accountId = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("Accounts", cv, "_id=" + accountId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);

				getContext().getContentResolver().notifyChange(
						HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
				break;
			case 23:
				cv.put("LastChange", datetime);
				count = db.update("Incomes", cv, where, whereArgs);
				break;
			case 24:
				String incomeId = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("Incomes", cv, "_id=" + incomeId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			case 7:
				cv.put("LastChange", datetime);
				count = db.update("Currency", cv, where, whereArgs);
				break;
			case 8:
				String currencyId = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("Currency", cv, "_id=" + currencyId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			case 9:
				cv.put("LastChange", datetime);
				count = db.update("StartBalans", cv, where, whereArgs);

				getContext().getContentResolver().notifyChange(
						HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
				break;
			case 10:
				String startBalansId = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("StartBalans", cv, "_id=" + startBalansId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);

				getContext().getContentResolver().notifyChange(
						HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
				break;

			case 21:
				cv.put("LastChange", datetime);
				count = db.update("Expenses", cv, where, whereArgs);
				break;

			case 22:
				String expenseId = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("Expenses", cv, "_id=" + expenseId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			case 14:
				cv.put("LastChange", datetime);
				count = db.update("AccountTransfer", cv, where, whereArgs);

				getContext().getContentResolver().notifyChange(
						HomeBuh.Accounts.CONTENT_URI, null);
				getContext().getContentResolver().notifyChange(
						HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
				break;
			case 15:
				String AccountsTransferId = (String) uri.getPathSegments()
						.get(1);
				cv.put("LastChange", datetime);
				count = db.update("AccountTransfer", cv, "_id=" + AccountsTransferId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);

				getContext().getContentResolver().notifyChange(
						HomeBuh.Accounts.CONTENT_URI, null);
				getContext().getContentResolver().notifyChange(
						HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
				break;
			case 17:
				cv.put("LastChange", datetime);
				count = db.update("Rate", cv, where, whereArgs);
				break;
			case 18:
				String rateId = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("Rate", cv, "_id=" + rateId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
						whereArgs);
				break;
			case 19:
				cv.put("LastChange", datetime);
				count = db.update("Exchange", cv, where, whereArgs);
				break;
			case 20:
				String exchateId = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("Exchange", cv, "_id=" + exchateId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);

				getContext().getContentResolver().notifyChange(
						HomeBuh.Exchange.CONTENT_URI, null);
				break;
			case 5:
				count = db.update("Sync", cv, where, whereArgs);
				break;
			case 6:
				String syncId = (String) uri.getPathSegments().get(1);
				count = db.update("Sync", cv, "_id=" + syncId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			case 25:
			case 27:
			case 29:
			case 31:
			case 33:
			case 35:
			case 37:
				cv.put("LastChange", datetime);
				count = db.update("Category", cv, where, whereArgs);
				break;
			case 26:
			case 28:
			case 30:
			case 32:
			case 34:
			case 36:
			case 38:
				String CategoryId = (String) uri.getLastPathSegment();
				cv.put("LastChange", datetime);
				count = db.update("Category", cv, "_id=" + CategoryId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			case 39:
				cv.put("LastChange", datetime);
				count = db.update("Units", cv, where, whereArgs);
				break;
			case 40:
				String UnitId = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("Units", cv, "_id=" + UnitId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;

			case 41:
				cv.put("LastChange", datetime);
				count = db.update("Debtors", cv, where, whereArgs);
				break;
			case 42:
				String DebtorsId = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("Debtors", cv, "_id=" + DebtorsId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			case 43:
				cv.put("LastChange", datetime);
				count = db.update("Creditors", cv, where, whereArgs);
				break;
			case 44:
				String CreditorsId = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("Creditors", cv, "_id=" + CreditorsId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			case 45:
				cv.put("LastChange", datetime);
				count = db.update("DebtorsBack", cv, where, whereArgs);
				break;
			case 46:
				String DebtorsIdBack = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("DebtorsBack", cv, "_id=" + DebtorsIdBack
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);

				getContext().getContentResolver().notifyChange(
						HomeBuh.DebtorsBack.CONTENT_URI, null);
				getContext().getContentResolver().notifyChange(
						HomeBuh.Debtors.CONTENT_URI, null);

				break;

			case 47:
				cv.put("LastChange", datetime);
				count = db.update("CreditorsBack", cv, where, whereArgs);
				break;
			case 48:
				String CreditorsIdBack = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("CreditorsBack", cv, "_id=" + CreditorsIdBack
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				getContext().getContentResolver().notifyChange(
						HomeBuh.CreditorsBack.CONTENT_URI, null);
				getContext().getContentResolver().notifyChange(
						HomeBuh.Creditors.CONTENT_URI, null);

				break;
			case 49:
				cv.put("LastChange", datetime);
				count = db.update("BudgetExp", cv, where, whereArgs);
				break;
			case 50:
				String BudgetExpId = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("BudgetExp", cv, "_id=" + BudgetExpId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			case 51:
				cv.put("LastChange", datetime);
				count = db.update("BudgetInc", cv, where, whereArgs);
				break;
			case 52:
				String BudgetIncId = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("BudgetInc", cv, "_id=" + BudgetIncId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			case 53:
				cv.put("LastChange", datetime);
				count = db.update("PlanExpenses", cv, where, whereArgs);
				break;
			case 54:
				String PlanExpId = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("PlanExpenses", cv, "_id=" + PlanExpId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			case 55:
				cv.put("LastChange", datetime);
				count = db.update("PlanIncomes", cv, where, whereArgs);
				break;
			case 56:
				String PlanIncId = (String) uri.getPathSegments().get(1);
				cv.put("LastChange", datetime);
				count = db.update("PlanIncomes", cv, "_id=" + PlanIncId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			case 57:
				// copies the current user's expense budget from one month to another
				db
						.execSQL("INSERT OR IGNORE INTO BudgetExp (name,myyear,mymonth,category,moneyplan,note,numcurrency) "
								+ "select name,?,?"
								+ ",category,moneyplan,note,numcurrency from BudgetExp as b "
								+ "WHERE b.name="
								+ getCurrentUser()
								+ " and b.myyear=?"
								+ " and b.mymonth=?",
								new Object[] { values.get("yearto"),
										values.get("monthto"),
										values.get("yearfrom"),
										values.get("monthfrom") });
				break;
			case 58:
				// copies the current user's income budget from one month to another
				db
						.execSQL("INSERT OR IGNORE INTO BudgetInc (name,myyear,mymonth,category,moneyplan,note,numcurrency) "
								+ "select name,?,?"
								+ ",category,moneyplan,note,numcurrency from BudgetInc as b "
								+ "WHERE b.name="
								+ getCurrentUser()
								+ " and b.myyear=?"
								+ " and b.mymonth=?",
								new Object[] { values.get("yearto"),
										values.get("monthto"),
										values.get("yearfrom"),
										values.get("monthfrom") });
				break;
			case 59:
				count = db.update("PlanExpensesEvent", cv, where, whereArgs);
				break;
			case 60:
				String PlanExpIdE = (String) uri.getPathSegments().get(1);
				count = db.update("PlanExpensesEvent", cv, "_id=" + PlanExpIdE
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			case 61:
				count = db.update("PlanIncomesEvent", cv, where, whereArgs);
				break;
			case 62:
				String PlanIncIdE = (String) uri.getPathSegments().get(1);
				count = db.update("PlanIncomesEvent", cv, "_id=" + PlanIncIdE
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}

			getContext().getContentResolver().notifyChange(uri, null);
		} catch (Exception e) {
			Log.e("HomeBuh", "Update error: " + e.getMessage());
		}
		return count;
	}

	public static String getRaw(int resId, Context ctx) {

		InputStream ins = ctx.getResources().openRawResource(resId);
		byte[] buffer;
		try {
			buffer = new byte[ins.available()];
			ins.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(0);
			return "...";
		}

		return new String(buffer);

	}

}
