package com.midabex.homebuh;

import android.content.ContentProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import java.util.HashMap;

/**
 * Read side of the content provider. Each URI code picks the joined tables, the projection map and
 * a fixed where clause. Most list codes also choose a default sort order, and the group codes a
 * GROUP BY. The caller's selection is ANDed on top of the fixed where clause by
 * SQLiteQueryBuilder.
 */
public class HomeBuhProvider extends ContentProvider {
	private static HashMap<String, String> sUsersProjectionMap;
	private static HashMap<String, String> sAccountsProjectionMap;
	private static HashMap<String, String> sAccountsDetailsSUMProjectionMap;
	private static HashMap<String, String> sAccountsDetailsByDateProjectionMap;
	private static HashMap<String, String> sAccountsDetailsByDateSUMProjectionMap;
	private static HashMap<String, String> sTransfersProjectionMap;
	private static HashMap<String, String> sExchangeProjectionMap;
	private static HashMap<String, String> sRateProjectionMap;
	private static HashMap<String, String> sExchangeGroupProjectionMap;
	private static HashMap<String, String> sAccountTransferGroupProjectionMap;
	private static HashMap<String, String> sPlanExpensesGroupProjectionMap;
	private static HashMap<String, String> sPlanIncomesGroupProjectionMap;
	private static HashMap<String, String> sCreditorsGroupProjectionMap;
	private static HashMap<String, String> sDebtorsGroupProjectionMap;
	private static HashMap<String, String> sExpensesGroupProjectionMap;
	private static HashMap<String, String> sIncomesGroupProjectionMap;
	private static HashMap<String, String> sExpensesProjectionMap;
	private static HashMap<String, String> sIncomesProjectionMap;
	private static HashMap<String, String> sCreditorsProjectionMap;
	private static HashMap<String, String> sDebtorsProjectionMap;
	private static HashMap<String, String> sCreditorsBackProjectionMap;
	private static HashMap<String, String> sDebtorsBackProjectionMap;
	private static HashMap<String, String> sBudgetExpensesProjectionMap;
	private static HashMap<String, String> sBudgetIncomesProjectionMap;
	private static HashMap<String, String> sPlanExpensesProjectionMap;
	private static HashMap<String, String> sPlanIncomesProjectionMap;
	private static HashMap<String, String> sPlanExpensesEventProjectionMap;
	private static HashMap<String, String> sPlanIncomesEventProjectionMap;
	/**
	 * The query method reads from this helper on every call, so it must be set before the first
	 * query.
	 */
	private DatabaseHelper mOpenHelper = null;

	/*
	 * A UriMatcher instance
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(-1);

	/**
	 * Column sets for the per-date account totals. PROJECTION is used for the row list and
	 * PROJECTION_SUM for the summed form. The names must be keys of the matching projection maps,
	 * or the query builder rejects them.
	 */
	private interface AccountsByDateQuery {
		public static final String TABLE = "Accounts JOIN AccountsDetailsByDate ON (Accounts._id=AccountsDetailsByDate.Account)";

		public static final String[] PROJECTION = {
				"_id",
				"Account",
				"Image",
				"Mydate",
				"Incomes",
				"Expenses",
				"Total",
				"Exchange", "AccountTransfer", "Creditors", "CreditorsBack", "Debtors", "DebtorsBack", "StartBalans", "Other" };
		public static final String[] PROJECTION_SUM = {
				"Count",
				"Incomes",
				"Expenses",
				"Total",
				"Exchange", "AccountTransfer", "Creditors", "CreditorsBack", "Debtors", "DebtorsBack", "StartBalans", "Other" };
	}

	private interface RateQuery {
		public static final String TABLE = "Rate JOIN Currency ON (Rate.MyCurrency = Currency._id)";

		public static final String[] PROJECTION = {
				"_id",
				"MyCurrency",
				"MyCurrency_id",
				"Rate", "MyDate" };
	}

	private interface ExchangeQuery {
		public static final String TABLE = "Exchange JOIN Accounts ON (Exchange.Account = Accounts._id) JOIN Currency as CUR_IN ON (Exchange.NumCurrencyIn = CUR_IN._id) JOIN Currency as CUR_OUT ON (Exchange.NumCurrencyOut = CUR_OUT._id)";

		public static final String[] PROJECTION = {
				"_id",
				"Account",
				"Image",
				"Account_id",
				"NumCurrencyIn",
				"NumCurrencyIn_id",
				"NumCurrencyOut",
				"NumCurrencyOut_id",
				"MyDate", "MoneyIn", "MoneyOut", "Note" };
	}

	
	/**
	 * Same joins as ExchangeQuery, but only the id and date are projected, because the group query
	 * returns one row per MyDate.
	 */
	private interface ExchangeGroupQuery {
		public static final String TABLE = "Exchange JOIN Accounts ON (Exchange.Account = Accounts._id) JOIN Currency as CUR_IN ON (Exchange.NumCurrencyIn = CUR_IN._id) JOIN Currency as CUR_OUT ON (Exchange.NumCurrencyOut = CUR_OUT._id)";

		public static final String[] PROJECTION = {
				"_id", "MyDate"};
	}

	private interface TransferQuery {
		public static final String TABLE = "AccountTransfer JOIN Accounts as A_IN ON (AccountTransfer.AccountIn = A_IN._id) JOIN Accounts as A_OUT ON (AccountTransfer.AccountOut = A_OUT._id)";

		public static final String[] PROJECTION = {
				"_id",
				"AccountIn",
				"AccountOut",
				"AccountIn_id",
				"AccountOut_id",
				"MyDate", "MyMoney", "Note", "NumCurrency",
				"AccountIn_image",
				"AccountIn_image"};
	}

	/**
	 * Same joins as TransferQuery, reduced to id and date for the per-date grouping query.
	 */
	private interface AccountTransferGroupQuery {
		public static final String TABLE = "AccountTransfer JOIN Accounts as A_IN ON (AccountTransfer.AccountIn = A_IN._id) JOIN Accounts as A_OUT ON (AccountTransfer.AccountOut = A_OUT._id)";

		public static final String[] PROJECTION = {
				"_id", "MyDate"};
	}
	
	
	
	
	
	/**
	 * Long.parseLong throws NumberFormatException for anything that is not a signed decimal long,
	 * so a bad id segment fails the query instead of reaching the SQL text. Printing the parsed
	 * value back means only digits and an optional minus sign are spliced into the where clause,
	 * for example "007" becomes "7" and "+5" becomes "5".
	 */
	private static String parseIdSegment(String segment) {
		return Long.toString(Long.parseLong(segment));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// Constructs a new query builder
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// Choose the projection and adjust the "where" clause based on URI
		// pattern-matching.

		String groupBy = null;
		String orderBy = null;

		// Codes with an id in the path read segment 1 or the last segment through parseIdSegment.
		// A list code that leaves orderBy null returns rows in no defined order unless the caller
		// passes a sort order.
		switch (sUriMatcher.match(uri)) {
		case 1:
			qb.setTables("Users");

			qb.setProjectionMap(sUsersProjectionMap);

			// Soft-deleted users are filtered out here. The single-row code below does not filter
			// them, so a deleted row can still be opened by id.
			qb.appendWhere("Deleted=0");

			orderBy = "Name COLLATE NOCASE";
			break;

		case 2:
			qb.setTables("Users");

			qb.setProjectionMap(sUsersProjectionMap);

			// Segment 1 is the record id, as in "users/<id>". A missing segment throws
			// IndexOutOfBoundsException and a non-numeric one throws NumberFormatException.
			qb.appendWhere("_id=" + parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 3:

			if (projection == null) {
				projection = AccountsQuery.PROJECTION;
			}

			qb.setTables("Accounts JOIN Users ON (Accounts.Name = Users._id) JOIN AccountsDetails ON (Accounts._id=AccountsDetails.Account)");

			qb.setProjectionMap(sAccountsProjectionMap);

			// The caller's selection is inspected as plain text. If it mentions "hidden" in any
			// letter case, the Hidden=0 filter is dropped so hidden accounts are returned too. The
			// selection itself is still applied later by qb.query.
			String mType = selection;

			qb.appendWhere("Accounts.Deleted=0 AND "
					+ ((mType != null && mType.toLowerCase().contains("hidden")) ? "" : "Hidden=0 AND ")
					+ "Accounts.Name=" + this.getCurrentUser()
					+ " AND AccountsDetails.Currency=" + this.getCurrentCurrency());

			// The "account_order" preference defaults to "1", which sorts by the user's own
			// account numbering. Any other value sorts by account name, ignoring case.
			boolean mOrder = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("account_order", "1").equals("1");
			
			orderBy = (mOrder ? "Accounts.NumAccountUser" : "Accounts.Account COLLATE NOCASE");
			
			break;

		case 4:

			if (projection == null) {
				projection = AccountsQuery.PROJECTION;
			}

			qb.setTables("Accounts JOIN Users ON (Accounts.Name = Users._id) JOIN AccountsDetails ON (Accounts._id=AccountsDetails.Account)");

			qb.setProjectionMap(sAccountsProjectionMap);

			// If the caller's selection already names a currency ("Currency=" appears in it), the
			// current-currency filter is left out so the caller's currency applies. Otherwise both
			// filters would be ANDed and could match nothing.
			qb.appendWhere(
					"Accounts._id="+parseIdSegment(uri.getPathSegments().get(1)) +
					(selection!=null && selection.contains("Currency=")?"":" AND AccountsDetails.Currency="+this.getCurrentCurrency()));
			
			break;
			
		case 5:
			// Sync rows have no projection map and no Deleted filter, so a null projection returns
			// every column.
			qb.setTables("Sync");

			orderBy = "ClientID";
			break;

		case 6:
			qb.setTables("Sync");

			qb.appendWhere("_id="
					+ parseIdSegment(uri.getPathSegments().get(1)));
			break;

		case 7:

			qb.setTables("Currency");

			orderBy = "NumCurrencyUser";
			qb.appendWhere("Deleted=0");
			break;

		case 8:

			qb.setTables("Currency");

			qb.appendWhere("_id="
					+ parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 9:

			qb.setTables("StartBalans");

			orderBy = "AccountSB, NumCurrency";
			qb.appendWhere("Deleted=0");
			break;

		case 10:

			qb.setTables("StartBalans");
			qb.appendWhere("_id="
					+ parseIdSegment(uri.getPathSegments().get(1)));
			break;

		case 11:

			if (projection == null) {
				projection = AccountsQuery.PROJECTION_SUM;
			}

			qb.setTables("Accounts JOIN Users ON (Accounts.Name = Users._id) JOIN AccountsDetails ON (Accounts._id=AccountsDetails.Account)");

			qb.setProjectionMap(sAccountsDetailsSUMProjectionMap);

			String mType2 = selection;
			// Same hidden-account rule as the account list, but the summed projection map produces
			// totals, so no sort order is set.
			qb.appendWhere("Accounts.Deleted=0 AND "
					+ ((mType2 != null && mType2.toLowerCase().contains("hidden")) ? "" : "Hidden=0 AND ")
					+ "Accounts.Name=" + this.getCurrentUser()
					+ " AND AccountsDetails.Currency=" + this.getCurrentCurrency());

			break;

		case 12:

			if (projection == null) {
				projection = AccountsByDateQuery.PROJECTION;
			}

			qb.setTables(AccountsByDateQuery.TABLE);

			qb.setProjectionMap(sAccountsDetailsByDateProjectionMap);

			String mType4 = selection;
			// The per-date figures are limited to the current user and the current currency. The
			// sort puts newest dates first and then follows the user's account order within each
			// date.
			qb.appendWhere("Accounts.Deleted=0 AND "
					+ ((mType4 != null && mType4.toLowerCase().contains("hidden")) ? "" : "Hidden=0 AND ")
					+ "Accounts.Name=" + this.getCurrentUser()
					+ " AND AccountsDetailsByDate.Currency=" + this.getCurrentCurrency());

			orderBy = "Currency,Mydate desc,Accounts.NumAccountUser, Accounts.Account";
			
			break;

		case 13:

			if (projection == null) {
				projection = AccountsByDateQuery.PROJECTION_SUM;
			}

			qb.setTables(AccountsByDateQuery.TABLE);

			qb.setProjectionMap(sAccountsDetailsByDateSUMProjectionMap);

			String mType3 = selection;
			qb.appendWhere("Accounts.Deleted=0 AND "
					+ ((mType3 != null && mType3.toLowerCase().contains("hidden")) ? "" : "Hidden=0 AND ")
					+ "Accounts.Name=" + this.getCurrentUser()
					+ " AND AccountsDetailsByDate.Currency=" + this.getCurrentCurrency());

			break;

		case 14:

			if (projection == null) {
				projection = TransferQuery.PROJECTION;
			}

			qb.setTables(TransferQuery.TABLE);

			qb.setProjectionMap(sTransfersProjectionMap);

			// Transfers are owned through the incoming account (A_IN). Only its Name is compared
			// with the current user.
			qb.appendWhere("AccountTransfer.Deleted=0 AND A_IN.Name="
					+ this.getCurrentUser() + " AND AccountTransfer.NumCurrency="
					+ this.getCurrentCurrency());

			orderBy = "MyDate desc";

			break;

		case 15:

			if (projection == null) {
				projection = TransferQuery.PROJECTION;
			}

			qb.setTables(TransferQuery.TABLE);

			qb.setProjectionMap(sTransfersProjectionMap);
			qb.appendWhere("AccountTransfer._id="
					+ parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 16:

			qb.setTables("CurrencyList");

			orderBy = "u_id, namecurrency";
			qb.appendWhere("Deleted=0");
			break;

		case 17:

			if (projection == null) {
				projection = RateQuery.PROJECTION;
			}

			qb.setTables(RateQuery.TABLE);

			qb.setProjectionMap(sRateProjectionMap);

			orderBy = "MyDate desc, MyCurrency";
			qb.appendWhere("Rate.Deleted=0");
			break;

		case 18:

			if (projection == null) {
				projection = RateQuery.PROJECTION;
			}

			qb.setTables(RateQuery.TABLE);

			qb.setProjectionMap(sRateProjectionMap);
			qb.appendWhere(
					"Rate._id=" + parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 19:

			if (projection == null) {
				projection = ExchangeQuery.PROJECTION;
			}

			qb.setTables(ExchangeQuery.TABLE);

			qb.setProjectionMap(sExchangeProjectionMap);

			// Exchange rows are filtered by user only, not by currency, because each row carries
			// both an in and an out currency.
			qb.appendWhere("Exchange.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser());

			orderBy = "MyDate desc";

			break;

		case 20:

			if (projection == null) {
				projection = ExchangeQuery.PROJECTION;
			}

			qb.setTables(ExchangeQuery.TABLE);

			qb.setProjectionMap(sExchangeProjectionMap);
			qb.appendWhere("Exchange._id="
					+ parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 21:

			if (projection == null) {
				projection = ExpensesQuery.PROJECTION;
			}

			qb.setTables("Expenses JOIN Accounts ON (Expenses.Account = Accounts._id) JOIN Category ON (Expenses.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)\tLEFT JOIN Units ON (Expenses.Unit = Units._id)");

			qb.setProjectionMap(sExpensesProjectionMap);

			qb.appendWhere("Expenses.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser() + " AND Expenses.NumCurrency="
					+ this.getCurrentCurrency());

			// The last sort key is the display path of the category. A subcategory sorts as
			// "Parent / Child" and a top-level category by its own name, both ignoring case.
			orderBy = "MyDate desc,Accounts.NumAccountUser, Accounts.Account COLLATE NOCASE,case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

			break;

		case 22:

			if (projection == null) {
				projection = ExpensesQuery.PROJECTION;
			}

			qb.setTables("Expenses JOIN Accounts ON (Expenses.Account = Accounts._id) JOIN Category ON (Expenses.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)\tLEFT JOIN Units ON (Expenses.Unit = Units._id)");

			qb.setProjectionMap(sExpensesProjectionMap);
			qb.appendWhere("Expenses._id=" + parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 23:

			if (projection == null) {
				projection = IncomesQuery.PROJECTION;
			}

			qb.setTables("Incomes JOIN Accounts ON (Incomes.Account = Accounts._id) JOIN Category ON (Incomes.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)\tLEFT JOIN Units ON (Incomes.Unit = Units._id)");

			qb.setProjectionMap(sIncomesProjectionMap);

			qb.appendWhere("Incomes.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser() + " AND Incomes.NumCurrency="
					+ this.getCurrentCurrency());

			orderBy = "MyDate desc,Accounts.NumAccountUser, Accounts.Account COLLATE NOCASE,case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

			break;

		case 24:

			if (projection == null) {
				projection = IncomesQuery.PROJECTION;
			}

			qb.setTables("Incomes JOIN Accounts ON (Incomes.Account = Accounts._id) JOIN Category ON (Incomes.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)\tLEFT JOIN Units ON (Incomes.Unit = Units._id)");

			qb.setProjectionMap(sIncomesProjectionMap);
			qb.appendWhere("Incomes._id=" + parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 25:

			qb.setTables("Category");

			String mType10 = selection;
			// A selection containing "Name=" (matching is case-sensitive here) replaces the
			// current-user filter, so the caller can list categories of another user. Hidden and
			// deleted categories are always excluded.
			qb.appendWhere("Category.Deleted=0 AND Hidden=0 "
					+ ((mType10 != null && mType10.contains("Name=")) ? "" : " AND Category.Name=" + this.getCurrentUser()));
			orderBy = "Category COLLATE NOCASE";
			break;

		case 27:

			qb.setTables("Category");

			String mType2a = selection;

			// Top-level categories of type 2: a Parent that is null or 0 counts as no parent.
			qb.appendWhere("CategoryType=2"
					+ " AND ifnull(Parent,0)=0 AND "
					+ "Category.Deleted=0 AND "
					+ "Hidden=0 "
					+ ((mType2a != null && mType2a.contains("Name=")) ? "" : " AND Category.Name=" + this.getCurrentUser()));

			orderBy = "Category COLLATE NOCASE";
			break;

		case 29:

			qb.setTables("Category");

			String mType2b = selection;

			qb.appendWhere("CategoryType=1"
					+ " AND ifnull(Parent,0)=0 AND "
					+ "Category.Deleted=0 AND "
					+ "Hidden=0 "
					+ ((mType2b != null && mType2b.contains("Name=")) ? "" : " AND Category.Name=" + this.getCurrentUser()));

			orderBy = "Category COLLATE NOCASE";
			break;

		case 35:

			qb.setTables("Category");

			String mType5b = selection;
			
			qb.appendWhere("CategoryType=3"
					+ " AND ifnull(Parent,0)=0 AND "
					+ "Category.Deleted=0 AND "
					+ "Hidden=0 "
					+ ((mType5b != null && mType5b.contains("Name=")) ? "" : " AND Category.Name=" + this.getCurrentUser()));

			orderBy = "Category COLLATE NOCASE";
			break;

		case 37:

			qb.setTables("Category");

			String mType5c = selection;
			
			qb.appendWhere("CategoryType=4"
					+ " AND ifnull(Parent,0)=0 AND "
					+ "Category.Deleted=0 AND "
					+ "Hidden=0 "
					+ ((mType5c != null && mType5c.contains("Name=")) ? "" : " AND Category.Name=" + this.getCurrentUser()));

			orderBy = "Category COLLATE NOCASE";
			break;

		case 26:
		case 28:
		case 30:
		case 32:
		case 34:
		case 36:
		case 38:

			// All of these codes fetch one category by id. The id is the last path segment,
			// whatever the path depth of each pattern.
			qb.setTables("Category");

			qb.appendWhere("Category._id="
					+ parseIdSegment(uri.getLastPathSegment()));
			break;

		case 31:

			qb.setTables("Category");

			String mType3a = selection;

			// A last segment of exactly "0" lists every subcategory of type 2, meaning any row
			// with a positive parent. Any other value lists only the children of that parent id.
			// The test is an exact string match, so "00" takes the second branch and gives
			// Parent=0.
			qb.appendWhere("CategoryType=2 AND "
					+ (uri.getLastPathSegment().equals("0") ? " ifnull(Parent,0)>0 " : "Parent=" + parseIdSegment(uri.getLastPathSegment())) + " AND "
					+ "Category.Deleted=0 AND "
					+ "Hidden=0 "
					+ ((mType3a != null && mType3a.contains("Name=")) ? "" : " AND Category.Name=" + this.getCurrentUser()));

			orderBy = "Category COLLATE NOCASE";
			break;

		case 33:

			qb.setTables("Category");

			String mType3b = selection;

			qb.appendWhere("CategoryType=1 AND "
					+ (uri.getLastPathSegment().equals("0") ? " ifnull(Parent,0)>0 " : "Parent=" + parseIdSegment(uri.getLastPathSegment())) + " AND "
					+ "Category.Deleted=0 AND "
					+ "Hidden=0 "
					+ ((mType3b != null && mType3b.contains("Name=")) ? "" : " AND Category.Name=" + this.getCurrentUser()));

			orderBy = "Category COLLATE NOCASE";
			break;

		case 39:

			qb.setTables("Units");

			String mType6 = selection;
			// Same override rule as categories: "Name=" in the selection drops the current-user
			// filter.
			qb.appendWhere("Units.Deleted=0 "
					+ ((mType6 != null && mType6.contains("Name=")) ? "" : " AND Units.Name=" + this.getCurrentUser()));

			orderBy = "Unit COLLATE NOCASE";
			break;

		case 40:

			qb.setTables("Units");

			qb.appendWhere("Units._id="
					+ parseIdSegment(uri.getPathSegments().get(1)));
			break;

		case 41:

			if (projection == null) {
				projection = DebtorsQuery.PROJECTION;
			}

			qb.setTables("Debtors JOIN Accounts ON (Debtors.Account = Accounts._id) JOIN Category ON (Debtors.Category = Category._id)");

			qb.setProjectionMap(sDebtorsProjectionMap);

			qb.appendWhere("Debtors.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser() + " AND Debtors.NumCurrency="
					+ this.getCurrentCurrency());

			orderBy = "MyDate desc,Accounts.Account COLLATE NOCASE, Category.Category COLLATE NOCASE";

			break;

		case 42:

			if (projection == null) {
				projection = DebtorsQuery.PROJECTION;
			}

			qb.setTables("Debtors JOIN Accounts ON (Debtors.Account = Accounts._id) JOIN Category ON (Debtors.Category = Category._id)");

			qb.setProjectionMap(sDebtorsProjectionMap);
			qb.appendWhere("Debtors._id=" + parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 43:

			if (projection == null) {
				projection = CreditorsQuery.PROJECTION;
			}

			qb.setTables("Creditors JOIN Accounts ON (Creditors.Account = Accounts._id) JOIN Category ON (Creditors.Category = Category._id)");

			qb.setProjectionMap(sCreditorsProjectionMap);

			qb.appendWhere("Creditors.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser() + " AND Creditors.NumCurrency="
					+ this.getCurrentCurrency());

			orderBy = "MyDate desc,Accounts.Account COLLATE NOCASE, Category.Category COLLATE NOCASE";

			break;

		case 44:

			if (projection == null) {
				projection = CreditorsQuery.PROJECTION;
			}

			qb.setTables("Creditors JOIN Accounts ON (Creditors.Account = Accounts._id) JOIN Category ON (Creditors.Category = Category._id)");

			qb.setProjectionMap(sCreditorsProjectionMap);
			qb.appendWhere("Creditors._id=" + parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 45:

			qb.setTables("DebtorsBack JOIN Accounts ON (DebtorsBack.Account = Accounts._id)");

			qb.setProjectionMap(sDebtorsBackProjectionMap);

			// Repayment rows are filtered by currency only. Sorting by CiklDebt first keeps rows
			// of the same cycle together, newest first.
			qb.appendWhere("DebtorsBack.Deleted=0 AND DebtorsBack.NumCurrency="
					+ this.getCurrentCurrency());

			orderBy = "CiklDebt, MyDate desc";

			break;

		case 46:

			qb.setTables("DebtorsBack JOIN Accounts ON (DebtorsBack.Account = Accounts._id)");

			qb.setProjectionMap(sDebtorsBackProjectionMap);
			qb.appendWhere("DebtorsBack._id=" + parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 47:

			qb.setTables("CreditorsBack JOIN Accounts ON (CreditorsBack.Account = Accounts._id)");

			qb.setProjectionMap(sCreditorsBackProjectionMap);

			qb.appendWhere("CreditorsBack.Deleted=0 AND CreditorsBack.NumCurrency="
					+ this.getCurrentCurrency());

			orderBy = "CiklCred, MyDate desc";

			break;

		case 48:

			qb.setTables("CreditorsBack JOIN Accounts ON (CreditorsBack.Account = Accounts._id)");

			qb.setProjectionMap(sCreditorsBackProjectionMap);
			qb.appendWhere("CreditorsBack._id=" + parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 49:

			if (projection == null) {
				projection = BudgetExpQuery.PROJECTION;
			}

			qb.setTables("BudgetExp JOIN Category ON (BudgetExp.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)");

			qb.setProjectionMap(sBudgetExpensesProjectionMap);

			String mTypeBudgetExp = selection;

			// BudgetExp always stays limited to the current user. Only the currency filter gives
			// way when the selection contains "NumCurrency=".
			qb.appendWhere("BudgetExp.Deleted=0 AND "
					+ "BudgetExp.Name=" + this.getCurrentUser()
					+ ((mTypeBudgetExp != null && mTypeBudgetExp.contains("NumCurrency=")) ? "" : " AND BudgetExp.NumCurrency="
						+ this.getCurrentCurrency()));

			// Budgets sort newest year and month first, then by the category display path.
			orderBy = "MyYear desc, MyMonth desc, case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

			break;

		case 50:

			if (projection == null) {
				projection = BudgetExpQuery.PROJECTION;
			}

			qb.setTables("BudgetExp JOIN Category ON (BudgetExp.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)");

			qb.setProjectionMap(sBudgetExpensesProjectionMap);
			qb.appendWhere("BudgetExp._id=" + parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 51:

			if (projection == null) {
				projection = BudgetIncQuery.PROJECTION;
			}

			qb.setTables("BudgetInc JOIN Category ON (BudgetInc.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)");

			qb.setProjectionMap(sBudgetIncomesProjectionMap);

			String mTypeBudgetInc = selection;

			qb.appendWhere("BudgetInc.Deleted=0 AND "
					+ "BudgetInc.Name=" + this.getCurrentUser()
					+ ((mTypeBudgetInc != null && mTypeBudgetInc.contains("NumCurrency=")) ? "" : " AND BudgetInc.NumCurrency="
						+ this.getCurrentCurrency()));

			orderBy = "MyYear desc, MyMonth desc, case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

			break;

		case 52:

			if (projection == null) {
				projection = BudgetIncQuery.PROJECTION;
			}

			qb.setTables("BudgetInc JOIN Category ON (BudgetInc.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)");

			qb.setProjectionMap(sBudgetIncomesProjectionMap);
			qb.appendWhere("BudgetInc._id=" + parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 53:

			if (projection == null) {
				projection = PlanExpQuery.PROJECTION;
			}

			qb.setTables("PlanExpenses JOIN Accounts ON (PlanExpenses.Account = Accounts._id) JOIN Category ON (PlanExpenses.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)\tLEFT JOIN Units ON (PlanExpenses.Unit = Units._id)");

			qb.setProjectionMap(sPlanExpensesProjectionMap);

			qb.appendWhere("PlanExpenses.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser());

			// Planned entries sort oldest date first, unlike the booked entries, so the nearest
			// date comes first.
			orderBy = "MyDate,Accounts.Account COLLATE NOCASE,case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

			break;

		case 54:

			if (projection == null) {
				projection = PlanExpQuery.PROJECTION;
			}

			qb.setTables("PlanExpenses JOIN Accounts ON (PlanExpenses.Account = Accounts._id) JOIN Category ON (PlanExpenses.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)\tLEFT JOIN Units ON (PlanExpenses.Unit = Units._id)");

			qb.setProjectionMap(sPlanExpensesProjectionMap);
			qb.appendWhere("PlanExpenses._id=" + parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 59:

			if (projection == null) {
				projection = PlanExpensesEventQuery.PROJECTION;
			}

			qb.setTables("PlanExpensesEvent JOIN Accounts ON (PlanExpensesEvent.Account = Accounts._id) JOIN Category ON (PlanExpensesEvent.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)\tLEFT JOIN Units ON (PlanExpensesEvent.Unit = Units._id)");

			qb.setProjectionMap(sPlanExpensesEventProjectionMap);

			// Only the user filter is applied, with no Deleted or currency condition.
			qb.appendWhere("Accounts.Name="
					+ this.getCurrentUser());

			orderBy = "MyDate,Accounts.Account COLLATE NOCASE,case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

			break;

		case 60:

			if (projection == null) {
				projection = PlanExpensesEventQuery.PROJECTION;
			}

			qb.setTables("PlanExpensesEvent JOIN Accounts ON (PlanExpensesEvent.Account = Accounts._id) JOIN Category ON (PlanExpensesEvent.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)\tLEFT JOIN Units ON (PlanExpensesEvent.Unit = Units._id)");

			qb.setProjectionMap(sPlanExpensesEventProjectionMap);
			qb.appendWhere("PlanExpensesEvent._id=" + parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 55:

			if (projection == null) {
				projection = PlanIncQuery.PROJECTION;
			}

			qb.setTables("PlanIncomes JOIN Accounts ON (PlanIncomes.Account = Accounts._id) JOIN Category ON (PlanIncomes.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)\tLEFT JOIN Units ON (PlanIncomes.Unit = Units._id)");

			qb.setProjectionMap(sPlanIncomesProjectionMap);

			qb.appendWhere("PlanIncomes.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser());

			orderBy = "MyDate,Accounts.Account COLLATE NOCASE,case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

			break;

		case 56:

			if (projection == null) {
				projection = PlanIncQuery.PROJECTION;
			}

			qb.setTables("PlanIncomes JOIN Accounts ON (PlanIncomes.Account = Accounts._id) JOIN Category ON (PlanIncomes.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)\tLEFT JOIN Units ON (PlanIncomes.Unit = Units._id)");

			qb.setProjectionMap(sPlanIncomesProjectionMap);
			qb.appendWhere("PlanIncomes._id=" + parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 61:

			if (projection == null) {
				projection = PlanIncomesEventQuery.PROJECTION;
			}

			qb.setTables("PlanIncomesEvent JOIN Accounts ON (PlanIncomesEvent.Account = Accounts._id) JOIN Category ON (PlanIncomesEvent.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)\tLEFT JOIN Units ON (PlanIncomesEvent.Unit = Units._id)");

			qb.setProjectionMap(sPlanIncomesEventProjectionMap);

			qb.appendWhere("Accounts.Name="
					+ this.getCurrentUser());

			orderBy = "MyDate,Accounts.Account COLLATE NOCASE,case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

			break;

		case 62:

			if (projection == null) {
				projection = PlanIncomesEventQuery.PROJECTION;
			}

			qb.setTables("PlanIncomesEvent JOIN Accounts ON (PlanIncomesEvent.Account = Accounts._id) JOIN Category ON (PlanIncomesEvent.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)\tLEFT JOIN Units ON (PlanIncomesEvent.Unit = Units._id)");

			qb.setProjectionMap(sPlanIncomesEventProjectionMap);
			qb.appendWhere("PlanIncomesEvent._id=" + parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 63:

			if (projection == null) {
				projection = ExpensesGroupQuery.PROJECTION;
			}

			qb.setTables("Expenses JOIN Accounts ON (Expenses.Account = Accounts._id) JOIN Category ON (Expenses.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)");

			qb.setProjectionMap(sExpensesGroupProjectionMap);

			qb.appendWhere("Expenses.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser() + " AND Expenses.NumCurrency="
					+ this.getCurrentCurrency());

			// One row per expense date, newest first. The grouping projection map decides which
			// aggregates each row carries.
			orderBy = "Expenses.MyDate desc";
			groupBy = "Expenses.MyDate";

			break;

		case 64:

			if (projection == null) {
				projection = IncomesGroupQuery.PROJECTION;
			}

			qb.setTables("Incomes JOIN Accounts ON (Incomes.Account = Accounts._id) JOIN Category ON (Incomes.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)");

			qb.setProjectionMap(sIncomesGroupProjectionMap);

			qb.appendWhere("Incomes.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser() + " AND Incomes.NumCurrency="
					+ this.getCurrentCurrency());

			orderBy = "Incomes.MyDate desc";
			groupBy = "Incomes.MyDate";

			break;

		case 69:

			if (projection == null) {
				projection = CreditorsGroupQuery.PROJECTION;
			}

			qb.setTables("Creditors JOIN Accounts ON (Creditors.Account = Accounts._id) JOIN Category ON (Creditors.Category = Category._id)");

			qb.setProjectionMap(sCreditorsGroupProjectionMap);

			qb.appendWhere("Creditors.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser() + " AND Creditors.NumCurrency="
					+ this.getCurrentCurrency());

			orderBy = "Creditors.MyDate desc";
			groupBy = "Creditors.MyDate";

			break;

		case 70:

			if (projection == null) {
				projection = DebtorsGroupQuery.PROJECTION;
			}

			qb.setTables("Debtors JOIN Accounts ON (Debtors.Account = Accounts._id) JOIN Category ON (Debtors.Category = Category._id)");

			qb.setProjectionMap(sDebtorsGroupProjectionMap);

			qb.appendWhere("Debtors.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser() + " AND Debtors.NumCurrency="
					+ this.getCurrentCurrency());

			orderBy = "Debtors.MyDate desc";
			groupBy = "Debtors.MyDate";

			break;

		case 65:

			if (projection == null) {
				projection = AccountTransferGroupQuery.PROJECTION;
			}

			qb.setTables(AccountTransferGroupQuery.TABLE);

			qb.setProjectionMap(sAccountTransferGroupProjectionMap);

			qb.appendWhere("AccountTransfer.Deleted=0 AND A_IN.Name="
					+ this.getCurrentUser() + " AND AccountTransfer.NumCurrency="
					+ this.getCurrentCurrency());

			orderBy = "AccountTransfer.MyDate desc";
			groupBy = "AccountTransfer.MyDate";

			break;

		case 66:

			if (projection == null) {
				projection = ExchangeGroupQuery.PROJECTION;
			}

			qb.setTables(ExchangeGroupQuery.TABLE);

			qb.setProjectionMap(sExchangeGroupProjectionMap);

			qb.appendWhere("Exchange.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser());

			orderBy = "Exchange.MyDate desc";
			groupBy = "Exchange.MyDate";

			break;

		case 67:

			if (projection == null) {
				projection = PlanExpensesGroupQuery.PROJECTION;
			}

			qb.setTables("PlanExpenses JOIN Accounts ON (PlanExpenses.Account = Accounts._id) JOIN Category ON (PlanExpenses.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)");

			qb.setProjectionMap(sPlanExpensesGroupProjectionMap);

			qb.appendWhere("PlanExpenses.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser() + " AND PlanExpenses.NumCurrency="
					+ this.getCurrentCurrency());

			// Planned groups use ascending date, matching the plan list order.
			orderBy = "PlanExpenses.MyDate";
			groupBy = "PlanExpenses.MyDate";

			break;

		case 68:

			if (projection == null) {
				projection = PlanIncomesGroupQuery.PROJECTION;
			}

			qb.setTables("PlanIncomes JOIN Accounts ON (PlanIncomes.Account = Accounts._id) JOIN Category ON (PlanIncomes.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)");

			qb.setProjectionMap(sPlanIncomesGroupProjectionMap);

			qb.appendWhere("PlanIncomes.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser() + " AND PlanIncomes.NumCurrency="
					+ this.getCurrentCurrency());

			orderBy = "PlanIncomes.MyDate";
			groupBy = "PlanIncomes.MyDate";

			break;

		default:
			// If the URI doesn't match any of the known patterns, log it and
			// return no cursor.
			Log.e("HomeBuh", "Unknown URI " + uri);

			// Unmatched URIs return null rather than throwing, so callers must check the cursor
			// for null.
			return null;
		}

		/*
		 * Make the query.
		 * 
		 * If no sort order is specified, uses the default
		 */
		String finalSortOrder;
		// A null or empty sortOrder from the caller falls back to the order chosen for the URI,
		// which may itself be null.
		if (TextUtils.isEmpty(sortOrder)) {
			finalSortOrder = orderBy;
		} else {
			finalSortOrder = sortOrder;
		}

		// Get a read-able database object
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		// HAVING is always null. groupBy is set only by the per-date group codes.
		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, finalSortOrder);

		// Tells the Cursor what URI to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		// The cursor watches the exact query URI, so a change notified on it or on its parent URI
		// makes observers requery.
		return c;
	}

}
