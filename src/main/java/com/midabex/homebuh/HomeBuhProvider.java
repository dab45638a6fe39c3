package com.midabex.homebuh;

import android.content.ContentProvider;
import android.content.UriMatcher;
import java.util.HashMap;

/**
 * Content provider for the homebuh.db database; each query projection and URI kind below gets its
 * own map or match code.
 */
public class HomeBuhProvider extends ContentProvider {

	private static final String DATABASE_NAME = "homebuh.db";
	/**
	 * Raising this version makes SQLiteOpenHelper run its upgrade path on existing installs, so it
	 * must change whenever the schema changes.
	 */
	private static final int DATABASE_VERSION = 24;

	/**
	 * Each projection map translates column names a caller asks for into the SQL columns or
	 * expressions used for one URI kind; filled once per process, as the maps are static.
	 */
	private static HashMap<String, String> sUsersProjectionMap;
	private static HashMap<String, String> sAccountsProjectionMap;
	private static HashMap<String, String> sAccountsDetailsSUMProjectionMap;
	private static HashMap<String, String> sAccountsDetailsByDateProjectionMap;
	private static HashMap<String, String> sAccountsDetailsByDateSUMProjectionMap;
	private static HashMap<String, String> sTransfersProjectionMap;
	private static HashMap<String, String> sExchangeProjectionMap;
	private static HashMap<String, String> sRateProjectionMap;
	private static HashMap<String, String> sExchangeGroupProjectionMap;
	private static HashMap<String,String> sAccountTransferGroupProjectionMap;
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

	// Codes returned by sUriMatcher for the supported content URIs
	private static final int USERS = 1;
	/**
	 * Codes must stay unique within sUriMatcher, since two URI patterns sharing a code could not
	 * be told apart in the switch statements that dispatch on them.
	 */
	private static final int USER_ID = 2;
	private static final int ACCOUNTS = 3;
	private static final int ACCOUNT_ID = 4;
	private static final int SYNC = 5;
	private static final int SYNC_ID = 6;
	private static final int CURRENCY = 7;
	private static final int CURRENCY_ID = 8;
	private static final int STARTBALANCE = 9;
	private static final int STARTBALANCE_ID = 10;
	private static final int ACCOUNTSDETAILSSUM = 11;
	private static final int ACCOUNTSDETAILSBYATE = 12;
	private static final int ACCOUNTSDETAILSBYATESUM = 13;
	private static final int TRANSFER = 14;
	private static final int TRANSFER_ID = 15;
	private static final int CURRENCY_LIST = 16;
	private static final int RATE = 17;
	private static final int RATE_ID = 18;
	private static final int EXCHANGE = 19;
	private static final int EXCHANGE_ID = 20;
	/**
	 * The group codes run from 63 to 70 and are not in declaration order; new codes should take
	 * the next free number above 70 rather than reuse one.
	 */
	private static final int EXCHANGE_GROUP = 66;
	private static final int ACCOUNT_TRANSFER_GROUP = 65;
	private static final int CREDITORS_GROUP = 69;
	private static final int DEBTORS_GROUP = 70;
	private static final int PLAN_INCOMES_GROUP = 68;
	private static final int PLAN_EXPENSES_GROUP = 67;
	private static final int EXPENSES_GROUP = 63;
	private static final int INCOMES_GROUP = 64;
	private static final int EXPENSES = 21;
	private static final int EXPENSES_ID = 22;
	private static final int INCOMES = 23;
	private static final int INCOMES_ID = 24;
	private static final int CATEGORY = 25;
	private static final int CATEGORY_ID = 26;
	private static final int CATEGORY_EXPENSES = 27;
	private static final int CATEGORY_EXPENSES_ID = 28;
	private static final int CATEGORY_INCOMES = 29;
	private static final int CATEGORY_INCOMES_ID = 30;
	private static final int SUBCATEGORY_EXPENSES = 31;
	private static final int SUBCATEGORY_EXPENSES_ID = 32;
	private static final int SUBCATEGORY_INCOMES = 33;
	private static final int SUBCATEGORY_INCOMES_ID = 34;
	private static final int CATEGORY_DEBTORS = 35;
	private static final int CATEGORY_DEBTORS_ID = 36;
	private static final int CATEGORY_CREDITORS = 37;
	private static final int CATEGORY_CREDITORS_ID = 38;
	private static final int UNIT = 39;
	private static final int UNIT_ID = 40;
	private static final int DEBTORS = 41;
	private static final int DEBTORS_ID = 42;
	private static final int CREDITORS = 43;
	private static final int CREDITORS_ID = 44;
	private static final int DEBTORSBACK = 45;
	private static final int DEBTORSBACK_ID = 46;
	private static final int CREDITORSBACK = 47;
	private static final int CREDITORSBACK_ID = 48;
	private static final int BUDGET_EXPENSES = 49;
	private static final int BUDGET_EXPENSES_ID = 50;
	private static final int BUDGET_INCOMES = 51;
	private static final int BUDGET_INCOMES_ID = 52;
	private static final int PLAN_EXPENSES = 53;
	private static final int PLAN_EXPENSES_ID = 54;
	private static final int PLAN_INCOMES = 55;
	private static final int PLAN_INCOMES_ID = 56;
	/**
	 * Copy and event codes have no matching _ID variant and handle whole collections only.
	 */
	private static final int BUDGET_EXPENSES_COPY = 57;
	private static final int BUDGET_INCOMES_COPY = 58;
	private static final int PLAN_EXPENSES_EVENT = 59;
	private static final int PLAN_EXPENSES_EVENT_ID = 60;
	private static final int PLAN_INCOMES_EVENT = 61;
	private static final int PLAN_INCOMES_EVENT_ID = 62;

	/**
	 * Starts with NO_MATCH, so any URI not added to the matcher yields -1 instead of one of the
	 * codes above.
	 */
	private static final UriMatcher
	sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Stays null until the provider creates the helper; no database access may run before then.
	 */
	private DatabaseHelper mOpenHelper = null;
}
