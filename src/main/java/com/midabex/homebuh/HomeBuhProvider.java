/*
 * Serves a multi-user bookkeeping database through a content provider. Each supported content URI
 * is matched to an integer code, and query, getType, insert, update and delete switch on that code
 * to choose the tables, joins, projection map, built-in filters and default sort. Most reads and
 * inserts are scoped to the current user id and currency id kept in default shared preferences, so
 * those preferences must be set before scoped lists return rows. Writes set the dbIsChanged flag,
 * most stamp LastChange, and they notify the written URI plus derived URIs such as the account
 * totals, so open cursors requery. The nested DatabaseHelper builds and upgrades the schema from
 * raw SQL scripts run as ;;-separated batches, and public helpers reconnect, checkpoint, vacuum,
 * copy data between currencies and prune sync history.
 */
package com.midabex.homebuh;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class HomeBuhProvider extends ContentProvider {

	/**
	 * File name of the database. DatabaseHelper passes the same name as a literal, so renaming the
	 * file means changing both places.
	 */
	private static final String DATABASE_NAME = "homebuh.db";
	/**
	 * Schema version for SQLiteOpenHelper. DatabaseHelper repeats 24 as a literal. Raising it
	 * makes onUpgrade run with the stored version as oldVersion, so each new migration script
	 * needs a matching oldVersion<= branch there.
	 */
	private static final int DATABASE_VERSION = 24;

	/**
	 * Projection maps turn the column names a caller asks for into the SQL expression that is
	 * selected. Once a map is set on the query builder, asking for a name that is not a key makes
	 * the query fail, so every name in a *Query.PROJECTION array must be a key of its map. Users
	 * columns map to themselves because that query has no join.
	 */
	private static HashMap<String, String> sUsersProjectionMap;
	/**
	 * The accounts query joins Users and AccountsDetails, so shared names are qualified. Name
	 * returns the owner's user name from Users, while Name_id returns the owner id stored in
	 * Accounts.
	 */
	private static HashMap<String, String> sAccountsProjectionMap;
	/**
	 * Aggregate form for one summary row over all matching accounts. Each key wraps the
	 * per-account column in sum(), and Count counts the joined rows.
	 */
	private static HashMap<String, String> sAccountsDetailsSUMProjectionMap;
	/**
	 * Per-account, per-day rows taken from AccountsDetailsByDate. Mydate is passed through so
	 * callers can filter or sort by day.
	 */
	private static HashMap<String, String> sAccountsDetailsByDateProjectionMap;
	private static HashMap<String, String> sAccountsDetailsByDateSUMProjectionMap;
	/**
	 * Transfers join Accounts twice, as A_IN and A_OUT, so each side's name and image get their
	 * own alias. The stored account ids come back as AccountIn_id and AccountOut_id.
	 */
	private static HashMap<String, String> sTransfersProjectionMap;
	/**
	 * Exchanges join Currency twice, as CUR_IN and CUR_OUT. NumCurrencyIn and NumCurrencyOut
	 * return short currency names, and the _id variants return the ids.
	 */
	private static HashMap<String, String> sExchangeProjectionMap;
	/**
	 * MyCurrency returns the currency's NameCurrency through the join, and MyCurrency_id returns
	 * the id stored in Rate.
	 */
	private static HashMap<String, String> sRateProjectionMap;
	/**
	 * Date-grouped maps use the date itself as _id, so each row of a GROUP BY MyDate result has a
	 * distinct _id. The exchange and transfer group maps carry no _sum.
	 */
	private static HashMap<String, String> sExchangeGroupProjectionMap;
	private static HashMap<String,String> sAccountTransferGroupProjectionMap;
	private static HashMap<String, String> sPlanExpensesGroupProjectionMap;
	private static HashMap<String, String> sPlanIncomesGroupProjectionMap;
	private static HashMap<String, String> sCreditorsGroupProjectionMap;
	private static HashMap<String, String> sDebtorsGroupProjectionMap;
	private static HashMap<String, String> sExpensesGroupProjectionMap;
	private static HashMap<String, String> sIncomesGroupProjectionMap;
	/**
	 * Category is the entry's own category name and CategoryParent is its parent's name, taken
	 * from the self-join alias C. _count and _sum let a caller read aggregates over the same
	 * filtered join.
	 */
	private static HashMap<String, String> sExpensesProjectionMap;
	private static HashMap<String, String> sIncomesProjectionMap;
	/**
	 * Creditor and debtor maps add _sum over Money and _sum_returned over the Total column, so one
	 * call can report both amounts for the filtered set.
	 */
	private static HashMap<String, String> sCreditorsProjectionMap;
	private static HashMap<String, String> sDebtorsProjectionMap;
	/**
	 * Repayment maps have no category columns, because their queries join only Accounts.
	 */
	private static HashMap<String, String> sCreditorsBackProjectionMap;
	private static HashMap<String, String> sDebtorsBackProjectionMap;
	/**
	 * Budget maps compute Executed and Remain per row from Actual and MoneyPlan, and SumActual
	 * totals Actual over the filtered rows.
	 */
	private static HashMap<String, String> sBudgetExpensesProjectionMap;
	private static HashMap<String, String> sBudgetIncomesProjectionMap;
	/**
	 * Plan maps keep Days and Period, which the event and ledger maps do not have.
	 */
	private static HashMap<String, String> sPlanExpensesProjectionMap;
	private static HashMap<String, String> sPlanIncomesProjectionMap;
	private static HashMap<String, String> sPlanExpensesEventProjectionMap;
	private static HashMap<String, String> sPlanIncomesEventProjectionMap;

	// Codes returned by sUriMatcher for the supported content URIs
	private static final int USERS = 1;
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
	 * The group codes 63 to 70 come after the per-table codes and are not declared in ascending
	 * order. The switches below compare against these same literal numbers.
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
	 * The copy codes are served only by update, which copies one month's budget into another.
	 * query has no case for them, and getType throws for them.
	 */
	private static final int BUDGET_EXPENSES_COPY = 57;
	private static final int BUDGET_INCOMES_COPY = 58;
	private static final int PLAN_EXPENSES_EVENT = 59;
	private static final int PLAN_EXPENSES_EVENT_ID = 60;
	private static final int PLAN_INCOMES_EVENT = 61;
	private static final int PLAN_INCOMES_EVENT_ID = 62;

	/**
	 * NO_MATCH is the result for any unregistered URI. query answers it with null, while getType,
	 * insert, update and delete throw.
	 */
	private static final UriMatcher
	sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Shared by every provider method. It is created lazily by onCreate or ConnectToDB and set to
	 * null by DisconnectFromDB, so after a disconnect, ConnectToDB or reconnect must run before
	 * the CRUD methods are used again.
	 */
	private DatabaseHelper mOpenHelper = null;

    static {
        // Each path is registered with the number of its matching constant, written as a literal.
        // '#' matches one all-digit segment, so Users/5 yields 2 while Users/abc yields no match.
        // The literals must stay equal to the constants, because the switches compare against the
        // same numbers.
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Users", 1);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Users/#", 2);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Accounts", 3);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "AccountsDetailsSum", 11);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "AccountsDetailsByDate", 12);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "AccountsDetailsByDateSum", 13);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Accounts/#", 4);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Sync", 5);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Sync/#", 6);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Currency", 7);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "CurrencyList", 16);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Currency/#", 8);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "StartBalans", 9);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "StartBalans/#", 10);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "AccountTransfer", 14);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "AccountTransfer/#", 15);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Exchange", 19);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Exchange/#", 20);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Rate", 17);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Rate/#", 18);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "PlanExpenses", 53);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "PlanExpenses/#", 54);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "PlanIncomes", 55);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "PlanIncomes/#", 56);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "PlanExpensesEvent", 59);		//события запланированные
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "PlanExpensesEvent/#", 60);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "PlanIncomesEvent", 61);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "PlanIncomesEvent/#", 62);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "BudgetExpCopy", 57);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "BudgetIncCopy", 58);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "BudgetExp", 49);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "BudgetExp/#", 50);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "BudgetInc", 51);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "BudgetInc/#", 52);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "ExchangeGroup", 66);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "AccountTransferGroup", 65);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "PlanExpensesGroup", 67);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "PlanIncomesGroup", 68);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "ExpensesGroup", 63);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "IncomesGroup", 64);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "CreditorsGroup", 69);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "DebtorsGroup", 70);

        //таблицы
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Expenses", 21);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Expenses/#", 22);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Incomes", 23);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Incomes/#", 24);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Creditors", 43);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Creditors/#", 44);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Debtors", 41);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Debtors/#", 42);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "CreditorsBack", 47);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "CreditorsBack/#", 48);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "DebtorsBack", 45);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "DebtorsBack/#", 46);

        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Units", 39);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Units/#", 40);
        //справочники
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Category", 25);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "Category/#", 26);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "CategoryCreditors", 37);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "CategoryCreditors/#", 38);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "CategoryDebtors", 35);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "CategoryDebtors/#", 36);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "CategoryExpenses", 27);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "CategoryExpenses/#", 28);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "CategoryIncomes", 29);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "CategoryIncomes/#", 30);
        // A subcategory list takes the parent id as its only numeric segment, so a single
        // subcategory needs two segments, parent then child. For that reason the code that reads a
        // category id uses the last path segment.
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "SubCategoryExpenses/#", 31);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "SubCategoryExpenses/#/#", 32);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "SubCategoryIncomes/#", 33);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "SubCategoryIncomes/#/#", 34);

        // All projection maps are filled once, when the class loads, and are only read after that,
        // so every provider instance shares them.
        sUsersProjectionMap = new HashMap<String, String>();
        sUsersProjectionMap.put("_id", "_id");
        sUsersProjectionMap.put("Name", "Name");
        sUsersProjectionMap.put("Password", "Password");
        sUsersProjectionMap.put("PassExists", "PassExists");
        sUsersProjectionMap.put("TruePass", "TruePass");
        sUsersProjectionMap.put("RemindAnswer", "RemindAnswer");
        sUsersProjectionMap.put("RemindQuestion", "RemindQuestion");
        sUsersProjectionMap.put("Report", "Report");
        sUsersProjectionMap.put("LastUser", "LastUser");

        sAccountsProjectionMap = new HashMap<String, String>();
        sAccountsProjectionMap.put("_id", "Accounts._id");
        sAccountsProjectionMap.put("Name", "Users.Name");
        sAccountsProjectionMap.put("Name_id", "Accounts.Name as Name_id");
        sAccountsProjectionMap.put("Account", "Accounts.Account");
        sAccountsProjectionMap.put("Note", "Note");
        sAccountsProjectionMap.put("NumAccountUser", "NumAccountUser");
        sAccountsProjectionMap.put("Image", "Image");
        sAccountsProjectionMap.put("Hidden", "Hidden");
        sAccountsProjectionMap.put("StartBalans", "StartBalans");
        sAccountsProjectionMap.put("Incomes", "Incomes");
        sAccountsProjectionMap.put("Expenses", "Expenses");
        sAccountsProjectionMap.put("Exchange", "Exchange");
        sAccountsProjectionMap.put("AccountTransfer", "AccountTransfer");
        sAccountsProjectionMap.put("Creditors", "Creditors");
        sAccountsProjectionMap.put("CreditorsBack", "CreditorsBack");
        sAccountsProjectionMap.put("Debtors", "Debtors");
        sAccountsProjectionMap.put("DebtorsBack", "DebtorsBack");
        // Worked example: StartBalans 100, Incomes 50, Creditors 20, DebtorsBack 10,
        // AccountTransfer 5, Exchange 0, Debtors 15, CreditorsBack 5 and Expenses 30 give
        // 100+50+20+10+5+0-15-5-30 = 135.
        sAccountsProjectionMap.put("Total",
                "StartBalans+Incomes+Creditors+DebtorsBack+AccountTransfer+Exchange-Debtors-CreditorsBack-Expenses as Total");
        // Other is Total without Incomes and Expenses. With the numbers above it is
        // 100+20+10+5+0-15-5 = 115, and 115+50-30 gives back the Total of 135.
        sAccountsProjectionMap.put("Other",
                "StartBalans+Creditors+DebtorsBack+AccountTransfer+Exchange-Debtors-CreditorsBack as Other");

        sAccountsDetailsSUMProjectionMap = new HashMap<String, String>();
        sAccountsDetailsSUMProjectionMap.put("Count", "count(*) as Count");
        sAccountsDetailsSUMProjectionMap.put("StartBalans", "sum(StartBalans) as StartBalans");
        sAccountsDetailsSUMProjectionMap.put("AccountTransfer", "sum(AccountTransfer) as AccountTransfer");
        sAccountsDetailsSUMProjectionMap.put("Exchange", "sum(Exchange) as Exchange");
        sAccountsDetailsSUMProjectionMap.put("Creditors", "sum(Creditors) as Creditors");
        sAccountsDetailsSUMProjectionMap.put("CreditorsBack", "sum(CreditorsBack) as CreditorsBack");
        sAccountsDetailsSUMProjectionMap.put("Debtors", "sum(Debtors) as Debtors");
        sAccountsDetailsSUMProjectionMap.put("DebtorsBack", "sum(DebtorsBack) as DebtorsBack");
        sAccountsDetailsSUMProjectionMap.put("Incomes", "sum(Incomes) as Incomes");
        sAccountsDetailsSUMProjectionMap.put("Expenses", "sum(Expenses) as Expenses");
        // Same formulas as the per-account Total and Other, summed over every matching account.
        // For example, two accounts with Total 135 and 65 give 200.
        sAccountsDetailsSUMProjectionMap.put("Total",
                "sum(StartBalans+Incomes+Creditors+DebtorsBack+Exchange+AccountTransfer-Debtors-CreditorsBack-Expenses) as Total");
        sAccountsDetailsSUMProjectionMap.put("Other",
                "sum(StartBalans+Creditors+DebtorsBack+Exchange+AccountTransfer-Debtors-CreditorsBack) as Other");

        sAccountsDetailsByDateProjectionMap = new HashMap<String, String>();
        sAccountsDetailsByDateProjectionMap.put("_id", "Accounts._id");
        sAccountsDetailsByDateProjectionMap.put("Account", "Accounts.Account");
        sAccountsDetailsByDateProjectionMap.put("Image", "Image");
        sAccountsDetailsByDateProjectionMap.put("Mydate", "Mydate");
        sAccountsDetailsByDateProjectionMap.put("Incomes", "Incomes");
        sAccountsDetailsByDateProjectionMap.put("Expenses", "Expenses");
        sAccountsDetailsByDateProjectionMap.put("StartBalans", "StartBalans");
        sAccountsDetailsByDateProjectionMap.put("Exchange", "Exchange");
        sAccountsDetailsByDateProjectionMap.put("AccountTransfer", "AccountTransfer");
        sAccountsDetailsByDateProjectionMap.put("Creditors", "Creditors");
        sAccountsDetailsByDateProjectionMap.put("CreditorsBack", "CreditorsBack");
        sAccountsDetailsByDateProjectionMap.put("Debtors", "Debtors");
        sAccountsDetailsByDateProjectionMap.put("DebtorsBack", "DebtorsBack");
        sAccountsDetailsByDateProjectionMap.put("Total",
                "Incomes+StartBalans+Creditors+DebtorsBack+Exchange+AccountTransfer-Expenses-Debtors-CreditorsBack as Total");
        sAccountsDetailsByDateProjectionMap.put("Other",
                "StartBalans+Creditors+DebtorsBack+Exchange+AccountTransfer-Debtors-CreditorsBack as Other");

        sAccountsDetailsByDateSUMProjectionMap = new HashMap<String, String>();
        sAccountsDetailsByDateSUMProjectionMap.put("Count", "count(*) as Count");
        sAccountsDetailsByDateSUMProjectionMap.put("StartBalans", "sum(StartBalans) as StartBalans");
        sAccountsDetailsByDateSUMProjectionMap.put("Exchange", "sum(Exchange) as Exchange");
        sAccountsDetailsByDateSUMProjectionMap.put("Creditors", "sum(Creditors) as Creditors");
        sAccountsDetailsByDateSUMProjectionMap.put("CreditorsBack", "sum(CreditorsBack) as CreditorsBack");
        sAccountsDetailsByDateSUMProjectionMap.put("Debtors", "sum(Debtors) as Debtors");
        sAccountsDetailsByDateSUMProjectionMap.put("DebtorsBack", "sum(DebtorsBack) as DebtorsBack");
        sAccountsDetailsByDateSUMProjectionMap.put("AccountTransfer", "sum(AccountTransfer) as AccountTransfer");
        sAccountsDetailsByDateSUMProjectionMap.put("Incomes", "sum(Incomes) as Incomes");
        sAccountsDetailsByDateSUMProjectionMap.put("Expenses", "sum(Expenses) as Expenses");
        sAccountsDetailsByDateSUMProjectionMap.put("Total",
                "sum(StartBalans+Incomes+Creditors+DebtorsBack+Exchange+AccountTransfer-Expenses-Debtors-CreditorsBack) as Total");
        sAccountsDetailsByDateSUMProjectionMap.put("Other",
                "sum(StartBalans+Creditors+DebtorsBack+Exchange+AccountTransfer-Debtors-CreditorsBack) as Other");

        sTransfersProjectionMap = new HashMap<String, String>();
        // _count is an aggregate. Asking for it without a GROUP BY collapses the result to a
        // single row in SQLite.
        sTransfersProjectionMap.put("_count", "count(*) as _count");
        sTransfersProjectionMap.put("_id", "AccountTransfer._id");
        sTransfersProjectionMap.put("AccountIn", "A_IN.Account as AccountIn");
        sTransfersProjectionMap.put("AccountOut", "A_OUT.Account as AccountOut");
        sTransfersProjectionMap.put("AccountIn_image", "A_IN.Image as AccountIn_image");
        sTransfersProjectionMap.put("AccountOut_image", "A_OUT.Image as AccountOut_image");
        sTransfersProjectionMap.put("AccountIn_id", "AccountTransfer.AccountIn as AccountIn_id");
        sTransfersProjectionMap.put("AccountOut_id", "AccountTransfer.AccountOut as AccountOut_id");
        sTransfersProjectionMap.put("MyDate", "MyDate");
        sTransfersProjectionMap.put("Note", "AccountTransfer.Note");
        sTransfersProjectionMap.put("NumCurrency", "NumCurrency");
        sTransfersProjectionMap.put("MyMoney", "MyMoney");

        sExchangeProjectionMap = new HashMap<String, String>();
        sExchangeProjectionMap.put("_count", "count(*) as _count");
        sExchangeProjectionMap.put("_id", "Exchange._id");
        sExchangeProjectionMap.put("NumCurrencyIn", "CUR_IN.NameShort as NumCurrencyIn");
        sExchangeProjectionMap.put("NumCurrencyOut", "CUR_OUT.NameShort as NumCurrencyOut");
        sExchangeProjectionMap.put("NumCurrencyIn_id", "CUR_IN._id as NumCurrencyIn_id");
        sExchangeProjectionMap.put("NumCurrencyOut_id", "CUR_OUT._id as NumCurrencyOut_id");
        sExchangeProjectionMap.put("Image", "Accounts.Image");
        sExchangeProjectionMap.put("Account", "Accounts.Account as Account");
        sExchangeProjectionMap.put("Account_id", "Exchange.Account as Account_id");
        sExchangeProjectionMap.put("MyDate", "MyDate");
        sExchangeProjectionMap.put("Note", "Exchange.Note");
        sExchangeProjectionMap.put("MoneyIn", "MoneyIn");
        sExchangeProjectionMap.put("MoneyOut", "MoneyOut");

        sRateProjectionMap = new HashMap<String, String>();
        sRateProjectionMap.put("_id", "Rate._id");
        sRateProjectionMap.put("MyCurrency_id", "Rate.MyCurrency as MyCurrency_id");
        sRateProjectionMap.put("MyCurrency", "Currency.NameCurrency as MyCurrency");
        sRateProjectionMap.put("MyDate", "MyDate");
        sRateProjectionMap.put("Rate", "Rate");

        // группировка по датам
        sExchangeGroupProjectionMap = new HashMap<String, String>();
        // Using MyDate as _id gives each grouped row an _id even though no single record stands
        // behind it.
        sExchangeGroupProjectionMap.put("_id", "Exchange.MyDate as _id");
        sExchangeGroupProjectionMap.put("MyDate", "Exchange.MyDate");

        sAccountTransferGroupProjectionMap = new HashMap<String, String>();
        sAccountTransferGroupProjectionMap.put("_id", "AccountTransfer.MyDate as _id");
        sAccountTransferGroupProjectionMap.put("MyDate", "AccountTransfer.MyDate");

        sPlanExpensesGroupProjectionMap = new HashMap<String, String>();
        sPlanExpensesGroupProjectionMap.put("_id", "PlanExpenses.MyDate as _id");
        sPlanExpensesGroupProjectionMap.put("MyDate", "PlanExpenses.MyDate");
        // Worked example: two planned expenses of 10 and 25 on the same MyDate become one row
        // whose _sum is 35.
        sPlanExpensesGroupProjectionMap.put("_sum", "sum(PlanExpenses.Money) as _sum");

        sPlanIncomesGroupProjectionMap = new HashMap<String, String>();
        sPlanIncomesGroupProjectionMap.put("_id", "PlanIncomes.MyDate as _id");
        sPlanIncomesGroupProjectionMap.put("MyDate", "PlanIncomes.MyDate");
        sPlanIncomesGroupProjectionMap.put("_sum", "sum(PlanIncomes.Money) as _sum");

        sCreditorsGroupProjectionMap = new HashMap<String, String>();
        sCreditorsGroupProjectionMap.put("_id", "Creditors.MyDate as _id");
        sCreditorsGroupProjectionMap.put("MyDate", "Creditors.MyDate");
        sCreditorsGroupProjectionMap.put("_sum", "sum(Creditors.Money) as _sum");

        sDebtorsGroupProjectionMap = new HashMap<String, String>();
        sDebtorsGroupProjectionMap.put("_id", "Debtors.MyDate as _id");
        sDebtorsGroupProjectionMap.put("MyDate", "Debtors.MyDate");
        sDebtorsGroupProjectionMap.put("_sum", "sum(Debtors.Money) as _sum");

        sExpensesGroupProjectionMap = new HashMap<String, String>();
        sExpensesGroupProjectionMap.put("_id", "Expenses.MyDate as _id");
        sExpensesGroupProjectionMap.put("MyDate", "Expenses.MyDate");
        sExpensesGroupProjectionMap.put("_sum", "sum(Expenses.Money) as _sum");

        sIncomesGroupProjectionMap = new HashMap<String, String>();
        sIncomesGroupProjectionMap.put("_id", "Incomes.MyDate as _id");
        sIncomesGroupProjectionMap.put("MyDate", "Incomes.MyDate");
        sIncomesGroupProjectionMap.put("_sum", "sum(Incomes.Money) as _sum");

        //основные таблицы
        sExpensesProjectionMap = new HashMap<String, String>();
        sExpensesProjectionMap.put("_id", "Expenses._id");
        sExpensesProjectionMap.put("Category", "Category.Category as Category");
        sExpensesProjectionMap.put("Category_id", "Expenses.Category as Category_id");
        // C is the parent category from a LEFT JOIN, so for a top-level category CategoryParent
        // and CategoryParent_id come back null.
        sExpensesProjectionMap.put("CategoryParent", "C.Category as CategoryParent");
        sExpensesProjectionMap.put("CategoryParent_id", "C._id as CategoryParent_id");
        sExpensesProjectionMap.put("Rate", "Rate");
        sExpensesProjectionMap.put("NumCurrency", "NumCurrency");
        sExpensesProjectionMap.put("Money", "Money");
        sExpensesProjectionMap.put("Note", "Expenses.Note");
        sExpensesProjectionMap.put("MyDate", "MyDate");
        sExpensesProjectionMap.put("Quantity", "Quantity");
        sExpensesProjectionMap.put("Account", "Accounts.Account as Account");
        sExpensesProjectionMap.put("Account_id", "Expenses.Account as Account_id");
        sExpensesProjectionMap.put("Image", "Accounts.Image as Image");
        sExpensesProjectionMap.put("Unit", "Units.Unit as Unit");
        sExpensesProjectionMap.put("Unit_id", "Expenses.Unit as Unit_id");
        sExpensesProjectionMap.put("_count", "count(*) as _count");
        sExpensesProjectionMap.put("_sum", "sum(Expenses.Money) as _sum");

        sIncomesProjectionMap = new HashMap<String, String>();
        sIncomesProjectionMap.put("_id", "Incomes._id");
        sIncomesProjectionMap.put("Category", "Category.Category as Category");
        sIncomesProjectionMap.put("Category_id", "Incomes.Category as Category_id");
        sIncomesProjectionMap.put("CategoryParent", "C.Category as CategoryParent");
        sIncomesProjectionMap.put("CategoryParent_id", "C._id as CategoryParent_id");
        sIncomesProjectionMap.put("Rate", "Rate");
        sIncomesProjectionMap.put("NumCurrency", "NumCurrency");
        sIncomesProjectionMap.put("Money", "Money");
        sIncomesProjectionMap.put("Note", "Incomes.Note");
        sIncomesProjectionMap.put("MyDate", "MyDate");
        sIncomesProjectionMap.put("Quantity", "Quantity");
        sIncomesProjectionMap.put("Account", "Accounts.Account as Account");
        sIncomesProjectionMap.put("Account_id", "Incomes.Account as Account_id");
        sIncomesProjectionMap.put("Image", "Accounts.Image as Image");
        sIncomesProjectionMap.put("Unit", "Units.Unit as Unit");
        sIncomesProjectionMap.put("Unit_id", "Incomes.Unit as Unit_id");
        sIncomesProjectionMap.put("_count", "count(*) as _count");
        sIncomesProjectionMap.put("_sum", "sum(Incomes.Money) as _sum");

        sCreditorsProjectionMap = new HashMap<String, String>();
        sCreditorsProjectionMap.put("_id", "Creditors._id");
        sCreditorsProjectionMap.put("_sum", "sum(Creditors.Money) as _sum");
        // _sum_returned totals the Total column, while _sum above totals Money over the same rows.
        sCreditorsProjectionMap.put("_sum_returned", "sum(Creditors.Total) as _sum_returned");

        sCreditorsProjectionMap.put("Account", "Accounts.Account as Account");
        sCreditorsProjectionMap.put("Account_id", "Creditors.Account as Account_id");
        sCreditorsProjectionMap.put("Image", "Accounts.Image as Image");

        sCreditorsProjectionMap.put("Category", "Category.Category as Category");
        sCreditorsProjectionMap.put("Category_id", "Creditors.Category as Category_id");
        sCreditorsProjectionMap.put("_count", "count(*) as _count");
        sCreditorsProjectionMap.put("DateClose", "DateClose");
        sCreditorsProjectionMap.put("DateRemind", "DateRemind");
        sCreditorsProjectionMap.put("MyDate", "MyDate");
        sCreditorsProjectionMap.put("Money", "Money");
        sCreditorsProjectionMap.put("Total", "Total");
        sCreditorsProjectionMap.put("DebtPercent", "DebtPercent");
        sCreditorsProjectionMap.put("DebtStatus", "DebtStatus");
        sCreditorsProjectionMap.put("DebtTypeAnn", "DebtTypeAnn");
        sCreditorsProjectionMap.put("Note", "Creditors.Note");
        sCreditorsProjectionMap.put("NumCurrency", "NumCurrency");
        sCreditorsProjectionMap.put("PercentPeriod", "PercentPeriod");
        sCreditorsProjectionMap.put("PercentPeriodStr", "PercentPeriodStr");
        sCreditorsProjectionMap.put("PercentStr", "PercentStr");
        sCreditorsProjectionMap.put("Rate", "Rate");
        sCreditorsProjectionMap.put("Reminder", "Reminder");

        sDebtorsProjectionMap = new HashMap<String, String>();
        sDebtorsProjectionMap.put("_id", "Debtors._id");
        sDebtorsProjectionMap.put("_sum", "sum(Debtors.Money) as _sum");
        sDebtorsProjectionMap.put("_sum_returned", "sum(Debtors.Total) as _sum_returned");

        sDebtorsProjectionMap.put("Account", "Accounts.Account as Account");
        sDebtorsProjectionMap.put("Account_id", "Debtors.Account as Account_id");
        sDebtorsProjectionMap.put("Image", "Accounts.Image as Image");

        sDebtorsProjectionMap.put("Category", "Category.Category as Category");
        sDebtorsProjectionMap.put("Category_id", "Debtors.Category as Category_id");

        sDebtorsProjectionMap.put("_count", "count(*) as _count");
        sDebtorsProjectionMap.put("DateClose", "DateClose");
        sDebtorsProjectionMap.put("DateRemind", "DateRemind");
        sDebtorsProjectionMap.put("MyDate", "MyDate");
        sDebtorsProjectionMap.put("Money", "Money");
        sDebtorsProjectionMap.put("Total", "Total");
        sDebtorsProjectionMap.put("DebtPercent", "DebtPercent");
        sDebtorsProjectionMap.put("DebtStatus", "DebtStatus");
        sDebtorsProjectionMap.put("DebtTypeAnn", "DebtTypeAnn");
        sDebtorsProjectionMap.put("Note", "Debtors.Note");
        sDebtorsProjectionMap.put("NumCurrency", "NumCurrency");
        sDebtorsProjectionMap.put("PercentPeriod", "PercentPeriod");
        sDebtorsProjectionMap.put("PercentPeriodStr", "PercentPeriodStr");
        sDebtorsProjectionMap.put("PercentStr", "PercentStr");
        sDebtorsProjectionMap.put("Rate", "Rate");
        sDebtorsProjectionMap.put("Reminder", "Reminder");

        sCreditorsBackProjectionMap = new HashMap<String, String>();
        sCreditorsBackProjectionMap.put("_id", "CreditorsBack._id");
        sCreditorsBackProjectionMap.put("_sum", "sum(CreditorsBack.Money) as _sum");
        sCreditorsBackProjectionMap.put("_count", "count(*) as _count");
        sCreditorsBackProjectionMap.put("Rate", "Rate");
        sCreditorsBackProjectionMap.put("MyDate", "MyDate");
        sCreditorsBackProjectionMap.put("Money", "Money");
        sCreditorsBackProjectionMap.put("Note", "CreditorsBack.Note");
        sCreditorsBackProjectionMap.put("NumCurrency", "NumCurrency");
        sCreditorsBackProjectionMap.put("Image", "Accounts.Image as Image");
        sCreditorsBackProjectionMap.put("Account", "Accounts.Account as Account");
        sCreditorsBackProjectionMap.put("Account_id", "CreditorsBack.Account as Account_id");

        sDebtorsBackProjectionMap = new HashMap<String, String>();
        sDebtorsBackProjectionMap.put("_id", "DebtorsBack._id");
        sDebtorsBackProjectionMap.put("_sum", "sum(DebtorsBack.Money) as _sum");
        sDebtorsBackProjectionMap.put("_count", "count(*) as _count");
        sDebtorsBackProjectionMap.put("Rate", "Rate");
        sDebtorsBackProjectionMap.put("MyDate", "MyDate");
        sDebtorsBackProjectionMap.put("Money", "Money");
        sDebtorsBackProjectionMap.put("Note", "DebtorsBack.Note");
        // Account is put twice in this map. The second put, on a later line, replaces this one, so
        // Account resolves to Accounts.Account as Account.
        sDebtorsBackProjectionMap.put("Account", "Account");
        sDebtorsBackProjectionMap.put("NumCurrency", "NumCurrency");
        sDebtorsBackProjectionMap.put("Image", "Accounts.Image as Image");
        sDebtorsBackProjectionMap.put("Account", "Accounts.Account as Account");
        sDebtorsBackProjectionMap.put("Account_id", "DebtorsBack.Account as Account_id");

        sBudgetExpensesProjectionMap = new HashMap<String, String>();
        sBudgetExpensesProjectionMap.put("_id", "BudgetExp._id");
        sBudgetExpensesProjectionMap.put("Category", "Category.Category as Category");
        sBudgetExpensesProjectionMap.put("Category_id", "BudgetExp.Category as Category_id");
        sBudgetExpensesProjectionMap.put("CategoryParent", "C.Category as CategoryParent");
        sBudgetExpensesProjectionMap.put("CategoryParent_id", "C._id as CategoryParent_id");
        sBudgetExpensesProjectionMap.put("MyMonth", "MyMonth");
        sBudgetExpensesProjectionMap.put("NumCurrency", "NumCurrency");
        sBudgetExpensesProjectionMap.put("MoneyPlan", "MoneyPlan");
        sBudgetExpensesProjectionMap.put("Note", "BudgetExp.Note");
        sBudgetExpensesProjectionMap.put("MyYear", "MyYear");
        sBudgetExpensesProjectionMap.put("Actual", "Actual");
        // The factor 100.0 forces real division. For example, Actual 75 and MoneyPlan 300 give
        // 25.0. When MoneyPlan is 0, SQLite division by zero yields null.
        sBudgetExpensesProjectionMap.put("Executed", "BudgetExp.Actual*100.0/BudgetExp.MoneyPlan as Executed");
        // With the numbers above, Remain is 300-75 = 225, and a plan that is overspent gives a
        // negative value.
        sBudgetExpensesProjectionMap.put("Remain", "BudgetExp.MoneyPlan-BudgetExp.Actual as Remain");
        sBudgetExpensesProjectionMap.put("_count", "count(*) as _count");
        sBudgetExpensesProjectionMap.put("_sum", "sum(BudgetExp.MoneyPlan) as _sum");
        sBudgetExpensesProjectionMap.put("SumActual", "sum(BudgetExp.Actual) as SumActual");

        sBudgetIncomesProjectionMap = new HashMap<String, String>();
        sBudgetIncomesProjectionMap.put("_id", "BudgetInc._id");
        sBudgetIncomesProjectionMap.put("Category", "Category.Category as Category");
        sBudgetIncomesProjectionMap.put("Category_id", "BudgetInc.Category as Category_id");
        sBudgetIncomesProjectionMap.put("CategoryParent", "C.Category as CategoryParent");
        sBudgetIncomesProjectionMap.put("CategoryParent_id", "C._id as CategoryParent_id");
        sBudgetIncomesProjectionMap.put("MyMonth", "MyMonth");
        sBudgetIncomesProjectionMap.put("NumCurrency", "NumCurrency");
        sBudgetIncomesProjectionMap.put("MoneyPlan", "MoneyPlan");
        sBudgetIncomesProjectionMap.put("Note", "BudgetInc.Note");
        sBudgetIncomesProjectionMap.put("MyYear", "MyYear");
        sBudgetIncomesProjectionMap.put("Actual", "Actual");
        sBudgetIncomesProjectionMap.put("Executed", "BudgetInc.Actual*100.0/BudgetInc.MoneyPlan as Executed");
        sBudgetIncomesProjectionMap.put("Remain", "BudgetInc.MoneyPlan-BudgetInc.Actual as Remain");
        sBudgetIncomesProjectionMap.put("_count", "count(*) as _count");
        sBudgetIncomesProjectionMap.put("_sum", "sum(BudgetInc.MoneyPlan) as _sum");
        sBudgetIncomesProjectionMap.put("SumActual", "sum(BudgetInc.Actual) as SumActual");

        sPlanExpensesProjectionMap = new HashMap<String, String>();
        sPlanExpensesProjectionMap.put("_id", "PlanExpenses._id");
        sPlanExpensesProjectionMap.put("Category", "Category.Category as Category");
        sPlanExpensesProjectionMap.put("Category_id", "PlanExpenses.Category as Category_id");
        sPlanExpensesProjectionMap.put("CategoryParent", "C.Category as CategoryParent");
        sPlanExpensesProjectionMap.put("CategoryParent_id", "C._id as CategoryParent_id");
        sPlanExpensesProjectionMap.put("Days", "Days");
        sPlanExpensesProjectionMap.put("Period", "Period");
        sPlanExpensesProjectionMap.put("NumCurrency", "NumCurrency");
        sPlanExpensesProjectionMap.put("Money", "Money");
        sPlanExpensesProjectionMap.put("Note", "PlanExpenses.Note");
        sPlanExpensesProjectionMap.put("MyDate", "MyDate");
        sPlanExpensesProjectionMap.put("Quantity", "Quantity");
        sPlanExpensesProjectionMap.put("Account", "Accounts.Account as Account");
        sPlanExpensesProjectionMap.put("Account_id", "PlanExpenses.Account as Account_id");
        sPlanExpensesProjectionMap.put("Image", "Accounts.Image as Image");
        sPlanExpensesProjectionMap.put("Unit", "Units.Unit as Unit");
        sPlanExpensesProjectionMap.put("Unit_id", "PlanExpenses.Unit as Unit_id");
        sPlanExpensesProjectionMap.put("_count", "count(*) as _count");
        sPlanExpensesProjectionMap.put("_sum", "sum(PlanExpenses.Money) as _sum");

        sPlanIncomesProjectionMap = new HashMap<String, String>();
        sPlanIncomesProjectionMap.put("_id", "PlanIncomes._id");
        sPlanIncomesProjectionMap.put("Category", "Category.Category as Category");
        sPlanIncomesProjectionMap.put("Category_id", "PlanIncomes.Category as Category_id");
        sPlanIncomesProjectionMap.put("CategoryParent", "C.Category as CategoryParent");
        sPlanIncomesProjectionMap.put("CategoryParent_id", "C._id as CategoryParent_id");
        sPlanIncomesProjectionMap.put("Days", "Days");
        sPlanIncomesProjectionMap.put("Period", "Period");
        sPlanIncomesProjectionMap.put("NumCurrency", "NumCurrency");
        sPlanIncomesProjectionMap.put("Money", "Money");
        sPlanIncomesProjectionMap.put("Note", "PlanIncomes.Note");
        sPlanIncomesProjectionMap.put("MyDate", "MyDate");
        sPlanIncomesProjectionMap.put("Quantity", "Quantity");
        sPlanIncomesProjectionMap.put("Account", "Accounts.Account as Account");
        sPlanIncomesProjectionMap.put("Account_id", "PlanIncomes.Account as Account_id");
        sPlanIncomesProjectionMap.put("Image", "Accounts.Image as Image");
        sPlanIncomesProjectionMap.put("Unit", "Units.Unit as Unit");
        sPlanIncomesProjectionMap.put("Unit_id", "PlanIncomes.Unit as Unit_id");
        sPlanIncomesProjectionMap.put("_count", "count(*) as _count");
        sPlanIncomesProjectionMap.put("_sum", "sum(PlanIncomes.Money) as _sum");

        //структура таблиц планируемых событий и нынешних трат одинаковая
        //планируемый расход
        sPlanExpensesEventProjectionMap = new HashMap<String, String>();
        sPlanExpensesEventProjectionMap.put("_id", "PlanExpensesEvent._id");
        sPlanExpensesEventProjectionMap.put("Category", "Category.Category as Category");
        sPlanExpensesEventProjectionMap.put("Category_id", "PlanExpensesEvent.Category as Category_id");
        sPlanExpensesEventProjectionMap.put("CategoryParent", "C.Category as CategoryParent");
        sPlanExpensesEventProjectionMap.put("CategoryParent_id", "C._id as CategoryParent_id");
        sPlanExpensesEventProjectionMap.put("Rate", "Rate");
        sPlanExpensesEventProjectionMap.put("NumCurrency", "NumCurrency");
        sPlanExpensesEventProjectionMap.put("Money", "Money");
        sPlanExpensesEventProjectionMap.put("Note", "PlanExpensesEvent.Note");
        sPlanExpensesEventProjectionMap.put("MyDate", "MyDate");
        sPlanExpensesEventProjectionMap.put("Quantity", "Quantity");
        sPlanExpensesEventProjectionMap.put("Account", "Accounts.Account as Account");
        sPlanExpensesEventProjectionMap.put("Account_id", "PlanExpensesEvent.Account as Account_id");
        sPlanExpensesEventProjectionMap.put("Image", "Accounts.Image as Image");
        sPlanExpensesEventProjectionMap.put("Unit", "Units.Unit as Unit");
        sPlanExpensesEventProjectionMap.put("Unit_id", "PlanExpensesEvent.Unit as Unit_id");
        sPlanExpensesEventProjectionMap.put("_count", "count(*) as _count");
        sPlanExpensesEventProjectionMap.put("_sum", "sum(PlanExpensesEvent.Money) as _sum");

        //ПЛАНИРУЕМЫЙ ДОХОД СОБЫТИЙ
        sPlanIncomesEventProjectionMap = new HashMap<String, String>();
        sPlanIncomesEventProjectionMap.put("_id", "PlanIncomesEvent._id");
        sPlanIncomesEventProjectionMap.put("Category", "Category.Category as Category");
        sPlanIncomesEventProjectionMap.put("Category_id", "PlanIncomesEvent.Category as Category_id");
        sPlanIncomesEventProjectionMap.put("CategoryParent", "C.Category as CategoryParent");
        sPlanIncomesEventProjectionMap.put("CategoryParent_id", "C._id as CategoryParent_id");
        sPlanIncomesEventProjectionMap.put("Rate", "Rate");
        sPlanIncomesEventProjectionMap.put("NumCurrency", "NumCurrency");
        sPlanIncomesEventProjectionMap.put("Money", "Money");
        sPlanIncomesEventProjectionMap.put("Note", "PlanIncomesEvent.Note");
        sPlanIncomesEventProjectionMap.put("MyDate", "MyDate");
        sPlanIncomesEventProjectionMap.put("Quantity", "Quantity");
        sPlanIncomesEventProjectionMap.put("Account", "Accounts.Account as Account");
        sPlanIncomesEventProjectionMap.put("Account_id", "PlanIncomesEvent.Account as Account_id");
        sPlanIncomesEventProjectionMap.put("Image", "Accounts.Image as Image");
        sPlanIncomesEventProjectionMap.put("Unit", "Units.Unit as Unit");
        sPlanIncomesEventProjectionMap.put("Unit_id", "PlanIncomesEvent.Unit as Unit_id");
        sPlanIncomesEventProjectionMap.put("_count", "count(*) as _count");
        sPlanIncomesEventProjectionMap.put("_sum", "sum(PlanIncomesEvent.Money) as _sum");
    }

    /**
     * Creates the helper only when none exists, so calling this again keeps the current
     * connection. SQLiteOpenHelper does not open the file until a database handle is first
     * requested.
     */
    public void ConnectToDB(Context ctxt) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(ctxt);
        }
    }
    /**
     * The context is read from the old helper before DisconnectFromDB sets mOpenHelper to null.
     * When no helper exists, the call does nothing.
     */
    public void reconnect() {
        if (mOpenHelper  != null) {
            Context ctxt = mOpenHelper.m_context;
            DisconnectFromDB();
            mOpenHelper = new DatabaseHelper(ctxt);
        }
    }
    /**
     * Opens a writable handle just to read the file path, then closes it and releases SQLite
     * memory. Any failure, or a missing helper, yields null.
     */
    public String databasePath() {
        if (mOpenHelper  != null) {
            try {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();

                String path = db.getPath();
                Log.i("HomeBuh", "Database path is "+path);

                try {
                    // setTransactionSuccessful throws when no transaction is open on this thread,
                    // so the empty catch lets the path be returned anyway.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                }

                db.close();
                SQLiteDatabase.releaseMemory();

                return path;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
    /**
     * Runs a WAL checkpoint and switches the journal back to DELETE before closing, so that after
     * this call every committed change sits in the main database file. Each step's errors are
     * swallowed so that the helper is still closed and dropped.
     */
    public void DisconnectFromDB() {
        if (mOpenHelper != null) {
            Log.i("HomeBuh", "DisconnectFromDB! ");
            try {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                db.getPath();
                // Переключаем в Классический режим
                try {
                    db.execSQL("PRAGMA wal_checkpoint;");
                } catch (Exception e) {
                }
                try {
                    db.execSQL("PRAGMA journal_mode=DELETE;");
                } catch (Exception e) {
                }
                db.close();
            } catch (Exception e) {
            }

            mOpenHelper.close();
            mOpenHelper = null;
            SQLiteDatabase.releaseMemory();
        }
    }
	/**
	 * Returns true so the platform treats the provider as loaded. Only the helper object is built
	 * here; the file is opened by the first query or write.
	 */
	@Override
	public boolean onCreate() {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(getContext());
        }
		return true;
	}

    /**
     * Returns the stored id as text, or null when the preference is unset. Callers splice the
     * value straight into WHERE clauses, where null becomes the word null, and a comparison such
     * as Currency=null matches no row.
     */
    private final String getCurrentCurrency() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("currentCurrencyID", null);
    }
    /**
     * Same contract as getCurrentCurrency. With no stored user, filters such as Accounts.Name=null
     * return no rows.
     */
    private final String getCurrentUser() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("currentUserID", null);
    }

    /**
     * Decides whether deleteOrSetFlag removes rows or marks them. It is false when the preference
     * was never written.
     */
    private final Boolean haveSyncAgents() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("haveSyncAgents", false);
    }


	/**
	 * Table and default projection for the date-grouped transfer list, code 65. Both Accounts
	 * aliases stay in the join so that the A_IN.Name user filter built in query() can resolve.
	 */
	private interface AccountTransferGroupQuery {
		public static final String TABLE = "AccountTransfer JOIN Accounts as A_IN ON (AccountTransfer.AccountIn = A_IN._id) JOIN Accounts as A_OUT ON (AccountTransfer.AccountOut = A_OUT._id)";

		public static final String[] PROJECTION = {
				"_id", "MyDate"};
	}
	
	
	
	
	
	/**
	 * Parses the segment and prints it back so that only a plain number reaches the SQL. For
	 * example, "007" becomes "7". A value outside the long range throws NumberFormatException,
	 * which propagates out of query().
	 */
	private static String parseIdSegment(String segment) {
		return Long.toString(Long.parseLong(segment));
	}

	/**
	 * Each case sets the tables, projection map, built-in filter and default order.
	 * SQLiteQueryBuilder ANDs the appended filter with the caller's selection. A null projection
	 * is replaced by the case's default column list, and cases without a projection map pass
	 * column names through unchanged.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// Constructs a new query builder
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// Choose the projection and adjust the "where" clause based on URI
		// pattern-matching.

		String groupBy = null;
		// The per-case default sort, used only when the caller gives no sortOrder.
		String orderBy = null;

		switch (sUriMatcher.match(uri)) {
		case 1:
			qb.setTables("Users");

			qb.setProjectionMap(sUsersProjectionMap);

			// The user list drops rows that carry a Deleted mark. Users themselves are not scoped
			// to the current user.
			qb.appendWhere("Deleted=0");

			orderBy = "Name COLLATE NOCASE";
			break;

		case 2:
			qb.setTables("Users");

			qb.setProjectionMap(sUsersProjectionMap);

			qb.appendWhere("_id=" + parseIdSegment(uri.getPathSegments().get(1)));

			break;

		case 3:

			if (projection == null) {
				projection = AccountsQuery.PROJECTION;
			}

			qb.setTables("Accounts JOIN Users ON (Accounts.Name = Users._id) JOIN AccountsDetails ON (Accounts._id=AccountsDetails.Account)");

			qb.setProjectionMap(sAccountsProjectionMap);

			// A selection that mentions hidden, in any letter case, drops the built-in Hidden=0
			// filter, so the caller's own condition decides. For example, "Hidden=1" lists only
			// hidden accounts, while "Account=?" still hides them.
			String mType = selection;

			qb.appendWhere("Accounts.Deleted=0 AND "
					+ ((mType != null && mType.toLowerCase().contains("hidden")) ? "" : "Hidden=0 AND ")
					+ "Accounts.Name=" + this.getCurrentUser()
					+ " AND AccountsDetails.Currency=" + this.getCurrentCurrency());

			// The account_order preference defaults to "1", which sorts by the user's account
			// number. Any other value sorts by account name, ignoring case.
			boolean mOrder = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("account_order", "1").equals("1");
			
			orderBy = (mOrder ? "Accounts.NumAccountUser" : "Accounts.Account COLLATE NOCASE");
			
			break;

		case 4:

			if (projection == null) {
				projection = AccountsQuery.PROJECTION;
			}

			qb.setTables("Accounts JOIN Users ON (Accounts.Name = Users._id) JOIN AccountsDetails ON (Accounts._id=AccountsDetails.Account)");

			qb.setProjectionMap(sAccountsProjectionMap);

			// A caller selection containing Currency= replaces the current-currency filter, so one
			// account's details can be read for another currency. Otherwise the details row for
			// the current currency is returned.
			qb.appendWhere(
					"Accounts._id="+parseIdSegment(uri.getPathSegments().get(1)) +
					(selection!=null && selection.contains("Currency=")?"":" AND AccountsDetails.Currency="+this.getCurrentCurrency()));
			
			break;
			
		case 5:
			// Sync has no projection map and no Deleted filter, so requested columns go to SQL as
			// given and every row is listed.
			qb.setTables("Sync");

			orderBy = "ClientID";
			break;

		case 6:
			qb.setTables("Sync");

			qb.appendWhere("_id="
					+ parseIdSegment(uri.getPathSegments().get(1)));
			break;

		case 7:

			// The currency list is not scoped to a user, and it is sorted by the user-set number
			// NumCurrencyUser.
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
				// With no projection, the summary returns the PROJECTION_SUM columns. The filter
				// mirrors the account list, so the sums cover exactly the accounts that list would
				// show.
				projection = AccountsQuery.PROJECTION_SUM;
			}

			qb.setTables("Accounts JOIN Users ON (Accounts.Name = Users._id) JOIN AccountsDetails ON (Accounts._id=AccountsDetails.Account)");

			qb.setProjectionMap(sAccountsDetailsSUMProjectionMap);

			String mType2 = selection;
			qb.appendWhere("Accounts.Deleted=0 AND "
					+ ((mType2 != null && mType2.toLowerCase().contains("hidden")) ? "" : "Hidden=0 AND ")
					+ "Accounts.Name=" + this.getCurrentUser()
					+ " AND AccountsDetails.Currency=" + this.getCurrentCurrency());

			break;

		case 12:

			if (projection == null) {
				projection = AccountsByDateQuery.PROJECTION;
			}

			// Joins only Accounts and AccountsDetailsByDate, so the user filter checks
			// Accounts.Name directly instead of going through Users.
			qb.setTables(AccountsByDateQuery.TABLE);

			qb.setProjectionMap(sAccountsDetailsByDateProjectionMap);

			String mType4 = selection;
			qb.appendWhere("Accounts.Deleted=0 AND "
					+ ((mType4 != null && mType4.toLowerCase().contains("hidden")) ? "" : "Hidden=0 AND ")
					+ "Accounts.Name=" + this.getCurrentUser()
					+ " AND AccountsDetailsByDate.Currency=" + this.getCurrentCurrency());

			// Sorted by currency, then newest day first, then account order, so each day's
			// accounts stay together.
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

			// A transfer is listed when its incoming account belongs to the current user and its
			// currency is the current one.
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

			// CurrencyList is read as a plain table with no projection map, ordered by u_id and
			// then by name.
			qb.setTables("CurrencyList");

			orderBy = "u_id, namecurrency";
			qb.appendWhere("Deleted=0");
			break;

		case 17:

			if (projection == null) {
				projection = RateQuery.PROJECTION;
			}

			// Rates are not scoped to a user or a currency. All live rates are listed, newest date
			// first.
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

			// Exchanges are scoped only by the account owner, not by the current currency. Each
			// row carries an incoming and an outgoing currency of its own.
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

			// The Units join is LEFT, so an entry with no unit still appears with Unit null. The
			// parent join C is LEFT too, so top-level categories are kept.
			qb.setTables("Expenses JOIN Accounts ON (Expenses.Account = Accounts._id) JOIN Category ON (Expenses.Category = Category._id) LEFT JOIN Category as C ON (Category.Parent = C._id)\tLEFT JOIN Units ON (Expenses.Unit = Units._id)");

			qb.setProjectionMap(sExpensesProjectionMap);

			qb.appendWhere("Expenses.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser() + " AND Expenses.NumCurrency="
					+ this.getCurrentCurrency());

			// The last sort key builds a label "Parent / Child" when the category has a parent,
			// and the bare name otherwise. For example, child Bread under Food sorts as "Food /
			// Bread", among the other Food children.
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
			// A Name= condition in the caller's selection replaces the current-user filter, for
			// example to read another user's categories. Hidden and deleted categories are always
			// excluded.
			qb.appendWhere("Category.Deleted=0 AND Hidden=0 "
					+ ((mType10 != null && mType10.contains("Name=")) ? "" : " AND Category.Name=" + this.getCurrentUser()));
			orderBy = "Category COLLATE NOCASE";
			break;

		case 27:

			qb.setTables("Category");

			String mType2a = selection;

			// CategoryType 2 with no parent selects top-level expense categories. ifnull treats a
			// null Parent the same as 0.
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

			// CategoryType 1 is the income counterpart of the expense case above, with the same
			// top-level and Name= rules.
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
			
			// CategoryType 3 lists top-level debtor categories. The user filter is again dropped
			// when the selection names Name=.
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
			
			// CategoryType 4 lists top-level creditor categories under the same rules.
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

			// Every single-category code reads the id from the last segment, so
			// SubCategoryExpenses/12/40 fetches category 40 whatever its parent. No Deleted or
			// user filter applies here.
			qb.setTables("Category");

			qb.appendWhere("Category._id="
					+ parseIdSegment(uri.getLastPathSegment()));
			break;

		case 31:

			qb.setTables("Category");

			String mType3a = selection;

			// A parent segment of 0 lists every expense subcategory, meaning any row with Parent
			// above 0. Any other value lists that parent's children; for example,
			// SubCategoryExpenses/12 gives the rows with Parent=12.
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

			// Income version of the subcategory list, with the same rule for a parent segment of
			// 0.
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
			// Units are scoped to the current user unless the selection names Name=, and deleted
			// units are excluded.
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

			// Debtors are scoped by the account owner and the current currency, newest first.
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

			// Repayment lists are scoped only by currency, not by user. CiklDebt, which
			// copyCurrency fills with the owning Debtors row id, sorts repayments of the same debt
			// next to each other, newest first.
			qb.setTables("DebtorsBack JOIN Accounts ON (DebtorsBack.Account = Accounts._id)");

			qb.setProjectionMap(sDebtorsBackProjectionMap);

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

			// Creditor repayments follow the same rules, with CiklCred linking each one to its
			// Creditors row.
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

			// The user filter always applies through BudgetExp.Name. A selection naming
			// NumCurrency= replaces the current-currency filter, so budgets in every currency can
			// be read.
			qb.appendWhere("BudgetExp.Deleted=0 AND "
					+ "BudgetExp.Name=" + this.getCurrentUser()
					+ ((mTypeBudgetExp != null && mTypeBudgetExp.contains("NumCurrency=")) ? "" : " AND BudgetExp.NumCurrency="
						+ this.getCurrentCurrency()));

			// Newest year and month first, then the parent-and-child category label used
			// elsewhere.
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

			// Planned expenses are scoped only by user, across all currencies, and sorted with the
			// earliest date first.
			qb.appendWhere("PlanExpenses.Deleted=0 AND Accounts.Name="
					+ this.getCurrentUser());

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

			// Event rows have no Deleted filter. delete() removes events outright instead of
			// marking them.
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

			// Grouping by MyDate gives one row per day. Combined with the group map, each row
			// holds that day's total in _sum.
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

			// Same user and currency rules as the transfer list, collapsed to one row per date.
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

			// Planned groups sort with the earliest date first, unlike the ledger groups, which
			// put the newest first.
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

			return null;
		}

		/*
		 * Make the query.
		 * 
		 * If no sort order is specified, uses the default
		 */
		String finalSortOrder;
		// TextUtils.isEmpty treats null and "" the same, so either one falls back to the case's
		// default order.
		if (TextUtils.isEmpty(sortOrder)) {
			finalSortOrder = orderBy;
		} else {
			finalSortOrder = sortOrder;
		}

		// Get a read-able database object
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		// having is always null. groupBy is set only by the date-group cases.
		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, finalSortOrder);

		// Tells the Cursor what URI to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Returns a list type (cursor.dir) for collection codes and an item type (cursor.item) for id
	 * codes. The copy codes 57 and 58, and any unmatched URI, throw.
	 */
	@Override
	public String getType(Uri uri) {
		switch(sUriMatcher.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/vnd.solrara.user";
		case 2:
			return "vnd.android.cursor.item/vnd.solrara.user";
		
		case 3:
			return "vnd.android.cursor.dir/vnd.solrara.account";
		case 4:
			return "vnd.android.cursor.item/vnd.solrara.account";
			
		case 5:
		    return "vnd.android.cursor.dir/vnd.solrara.sync";
		case 6:
		    return "vnd.android.cursor.item/vnd.solrara.sync";
			
		case 7:
			return "vnd.android.cursor.dir/vnd.solrara.currency";
		case 8:
			return "vnd.android.cursor.item/vnd.solrara.currency";
			
		case 9:
			return "vnd.android.cursor.dir/vnd.solrara.startbalans";
		case 10:
			return "vnd.android.cursor.item/vnd.solrara.startbalans";
			
        case 11:
            return "vnd.android.cursor.dir/vnd.solrara.accountsdetailssum";

        case 12:
            return "vnd.android.cursor.dir/vnd.solrara.accountsdetailsbydate";

        case 13:
            return "vnd.android.cursor.dir/vnd.solrara.accountsdetailsbydatesum";

        
        case 14:
        	return "vnd.android.cursor.dir/vnd.solrara.accounttransfer";
        case 15:
        	return "vnd.android.cursor.item/vnd.solrara.accounttransfer";

        case 16:
        	return "vnd.android.cursor.dir/vnd.solrara.currencylist";

        case 17:
        	return "vnd.android.cursor.dir/vnd.solrara.rate";
        case 18:
        	return "vnd.android.cursor.item/vnd.solrara.rate";

        case 19:
        	return "vnd.android.cursor.dir/vnd.solrara.exchange";
        case 20:
        	return "vnd.android.cursor.item/vnd.solrara.exchange";

        case 21:
        	return "vnd.android.cursor.dir/vnd.solrara.expenses";
        case 22:
        	return "vnd.android.cursor.item/vnd.solrara.expenses";
        	
        case 23:
        	return "vnd.android.cursor.dir/vnd.solrara.incomes";
        case 24:
        	return "vnd.android.cursor.item/vnd.solrara.incomes";

        case 25:
        	return "vnd.android.cursor.dir/vnd.solrara.category";
        case 26:
        	return "vnd.android.cursor.item/vnd.solrara.category";
        	
        case 27:
        	return "vnd.android.cursor.dir/vnd.solrara.categoryexpenses";
        case 28:
        	return "vnd.android.cursor.item/vnd.solrara.categoryexpenses";
        	
        case 29:
        	return "vnd.android.cursor.dir/vnd.solrara.categoryincomes";
        case 30:
        	return "vnd.android.cursor.item/vnd.solrara.categoryincomes";

        case 31:
        	return "vnd.android.cursor.dir/vnd.solrara.subcategoryexpenses";
        case 32:
        	return "vnd.android.cursor.item/vnd.solrara.subcategoryexpenses";
        	
        case 33:
        	return "vnd.android.cursor.dir/vnd.solrara.subcategoryincomes";
        case 34:
        	return "vnd.android.cursor.item/vnd.solrara.subcategoryincomes";

        case 35:
        	return "vnd.android.cursor.dir/vnd.solrara.categorydebtors";
        case 36:
        	return "vnd.android.cursor.item/vnd.solrara.categorydebtors";
        	
        case 37:
        	return "vnd.android.cursor.dir/vnd.solrara.categorycreditors";
        case 38:
        	return "vnd.android.cursor.item/vnd.solrara.categorycreditors";

        case 39:
        	return "vnd.android.cursor.dir/vnd.solrara.units";
        case 40:
        	return "vnd.android.cursor.item/vnd.solrara.units";

        case 41:
        	return "vnd.android.cursor.dir/vnd.solrara.debtors";
        case 42:
        	return "vnd.android.cursor.item/vnd.solrara.debtors";
        	
        case 43:
        	return "vnd.android.cursor.dir/vnd.solrara.creditors";
        case 44:
        	return "vnd.android.cursor.item/vnd.solrara.creditors";

        case 45:
        	return "vnd.android.cursor.dir/vnd.solrara.debtorsback";
        case 46:
        	return "vnd.android.cursor.item/vnd.solrara.debtorsback";
        	
        case 47:
        	return "vnd.android.cursor.dir/vnd.solrara.creditorsback";
        case 48:
        	return "vnd.android.cursor.item/vnd.solrara.creditorsback";
        	
        case 49:
        	return "vnd.android.cursor.dir/vnd.solrara.budgetexp";
        case 50:
        	return "vnd.android.cursor.item/vnd.solrara.budgetexp";
        	
        case 51:
        	return "vnd.android.cursor.dir/vnd.solrara.budgetinc";
        case 52:
        	return "vnd.android.cursor.item/vnd.solrara.budgetinc";

        case 53:
        	return "vnd.android.cursor.dir/vnd.solrara.planexpenses";
        case 54:
        	return "vnd.android.cursor.item/vnd.solrara.planexpenses";
        	
        case 55:
        	return "vnd.android.cursor.dir/vnd.solrara.planincomes";
        case 56:
        	return "vnd.android.cursor.item/vnd.solrara.planincomes";
        	
        case 59:
        	return "vnd.android.cursor.dir/vnd.solrara.planexpensesevent";
        case 60:
        	return "vnd.android.cursor.item/vnd.solrara.planexpensesevent";
        	
        case 61:
        	return "vnd.android.cursor.dir/vnd.solrara.planincomesevent";
        case 62:
        	return "vnd.android.cursor.item/vnd.solrara.planincomesevent";
        	
        case 63:
        	return "vnd.android.cursor.dir/vnd.solrara.expensesgroup";

        case 64:
        	return "vnd.android.cursor.dir/vnd.solrara.incomesgroup";

        case 65:
        	return "vnd.android.cursor.dir/vnd.solrara.accounttransfergroup";

        case 66:
        	return "vnd.android.cursor.dir/vnd.solrara.exchangegroup";

        case 67:
        	return "vnd.android.cursor.dir/vnd.solrara.planexpensesgroup";

        case 68:
        	return "vnd.android.cursor.dir/vnd.solrara.planincomesgroup";

        case 69:
        	return "vnd.android.cursor.dir/vnd.solrara.creditorsgroup";

        case 70:
        	return "vnd.android.cursor.dir/vnd.solrara.debtorsgroup";
        }

        throw new IllegalArgumentException("Unknown URI " + uri);
	}

	// Inserts a row; if that fails for an account, a hidden account with the same key fields is made visible again.
	private Uri insertOrUndelete(SQLiteDatabase db, Uri uri, ContentValues v, String tbl, Uri ret_uri, String[] keyf){
		long id = 0;
		Cursor c;
		try {
			// SQLiteDatabase.insert reports constraint failures by returning -1 instead of
			// throwing. The catch covers other exceptions and leaves id at 0, so both cases reach
			// the else branch.
			id = db.insert(tbl, null, v);
		}
		catch(Exception e){
			Log.e("HomeBuh", "Insert error: " + e.getMessage());
		}
		// On success, the new row's URI is notified and returned, and the values are used exactly
		// as passed.
		if (id > 0) {
			Uri rUri=ContentUris.withAppendedId(ret_uri, id);
			getContext().getContentResolver().notifyChange(rUri, null);
			return rUri;
		}
		else {
			// Only the Accounts code, 3, has a recovery path. For any other table, or with null
			// key columns, a failed insert returns null.
			if (keyf != null)
				switch(sUriMatcher.match(uri)){
				case 3:
					{
						List<String> vl = new ArrayList<String>();
						// Builds a condition from the key columns. For example, keys {Account,
						// Name} with Account "Cash" and Name 1 give "Account=? AND Name=? AND
						// hidden=1 AND deleted=0" with args ["Cash", "1"]. A key that is missing
						// or null becomes "k is null".
						String wk = "";
						for (String k:keyf) {
							if (wk != "")
								wk += " AND ";
							if (v.containsKey(k)) {
								if (v.get(k) != null) {
									wk += k + "=?";
									vl.add(v.getAsString(k));
								}
								else
									wk += k + " is null";
							}
							else 
								wk += k + " is null";
						}
						// Only rows that are hidden but not deleted qualify. A matching hidden
						// account is reused instead of a new one being created.
						wk += " AND hidden=1 AND deleted=0"; 
						c = db.query(tbl,
								new String[] {"_id"},
								wk, vl.isEmpty() ? null : vl.toArray(new String[vl.size()]), null, null, null);
						if (c != null) {
							try {
								if (c.moveToFirst()) {
									// The caller's values overwrite the found row with Hidden
									// forced to 0, and that row's existing id is returned as if it
									// were newly inserted.
									v.put("Hidden", 0);
									try {
										db.update(tbl, v, "_id="+c.getString(0), null);
										Uri rUri=ContentUris.withAppendedId(ret_uri, c.getLong(0));
										getContext().getContentResolver().notifyChange(rUri, null);
										return rUri;
									}
									catch(Exception e){
										// If the update throws, the error is logged and the method
										// falls through to return null.
										Log.e("HomeBuh", "Update error: " + e.getMessage());
									}
								}
							}
							finally {
								c.close();
							}
						}
					}
					break;
				}
		}
		return null;
	}

    /**
     * Duplicates one currency's data under another currency id. A raw script does the bulk copy,
     * then each live creditor and debtor is reinserted through insert() so it gets a new id, and
     * its repayment rows are copied with the link column set to that new id. Any exception ends
     * the copy at that point without reporting it.
     */
    public void copyCurrency (Long oldId, Long newId) {
    	if (mOpenHelper != null) {
    		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
    		Cursor curs = null;
    		try {
    			// The script's placeholders are filled in order with newId, then oldId.
    			String sql = String.format(
    					getRaw(R.raw.copy_currency, mOpenHelper.m_context),
    					newId, oldId);
    			mOpenHelper.executeBatch(db, sql);
    			
    			// runRawQuery returns null on an SQL error. A null cursor ends the method after
    			// only the script's copy has been done.
    			curs = runRawQuery("select * from Creditors where Deleted = 0 and NumCurrency = " + oldId);
    			if (curs == null)
    				return;
    			while (curs.moveToNext()) {
    				Long ik = curs.getLong(curs.getColumnIndex("_id"));
    				ContentValues values = new ContentValues();
    				values.put("Account", curs.getLong(curs.getColumnIndex("Account")));
    				values.put("Category", curs.getLong(curs.getColumnIndex("Category")));
    				values.put("DateClose", curs.getLong(curs.getColumnIndex("DateClose")));
    				values.put("DateRemind", curs.getLong(curs.getColumnIndex("DateRemind")));
    				values.put("DebtPercent", curs.getDouble(curs.getColumnIndex("DebtPercent")));
    				values.put("DebtStatus", curs.getInt(curs.getColumnIndex("DebtStatus")));
    				values.put("DebtTypeAnn", curs.getInt(curs.getColumnIndex("DebtTypeAnn")));
    				// Money is divided by 10000 before it is passed to insert. The repayment copy
    				// below divides by 10000.0 in the same way.
    				values.put("Money", ((double)curs.getDouble(curs.getColumnIndex("Money")))/10000);
    				values.put("MyDate", curs.getLong(curs.getColumnIndex("MyDate")));
    				values.put("Note", curs.getString(curs.getColumnIndex("Note")));
    				values.put("PercentPeriod", curs.getDouble(curs.getColumnIndex("PercentPeriod")));
    				values.put("PercentPeriodStr", curs.getInt(curs.getColumnIndex("PercentPeriodStr")));
    				values.put("PercentStr", curs.getInt(curs.getColumnIndex("PercentStr")));
    				values.put("Rate", curs.getDouble(curs.getColumnIndex("Rate")));
    				values.put("Reminder", curs.getInt(curs.getColumnIndex("Reminder")));
    				// Only NumCurrency changes; every other column is carried over from the old
    				// row.
    				values.put("NumCurrency", newId);
    				
    				// If a creditor insert fails, the method returns at once, leaving the
    				// remaining rows uncopied.
    				Uri uri2 = insert(HomeBuh.Creditors.CONTENT_URI, values);
    				if (uri2 == null)
    					return;
    				// Worked example: with old creditor 7 copied as 42, oldId 1 and newId 2, this
    				// selects the CreditorsBack rows with NumCurrency=1 and CiklCred=7 and inserts
    				// them with CiklCred 42 and NumCurrency 2.
    				sql = String.format("insert into CreditorsBack (CiklCred, Money, MyDate, Note, Rate, account, NumCurrency)" +
        					"\n  select %3$d, Money / 10000.0, MyDate, Note, Rate, account, %1$d from CreditorsBack" +
        					"\n  where Deleted = 0 and NumCurrency = %2$d and CiklCred = %4$d;", 
        					newId, oldId, Long.parseLong(uri2.getLastPathSegment()), ik);
    				mOpenHelper.executeBatch(db, sql);
    			}
    			curs.close();
    			
    			// The debtor pass repeats the creditor pass, linking DebtorsBack through CiklDebt.
    			// A failed debtor insert also returns at once.
    			curs = runRawQuery("select * from Debtors where Deleted = 0 and NumCurrency = " + oldId);
    			if (curs == null)
    				return;
    			while (curs.moveToNext()) {
    				Long ik = curs.getLong(curs.getColumnIndex("_id"));
    				ContentValues values = new ContentValues();
    				values.put("Account", curs.getLong(curs.getColumnIndex("Account")));
    				values.put("Category", curs.getLong(curs.getColumnIndex("Category")));
    				values.put("DateClose", curs.getLong(curs.getColumnIndex("DateClose")));
    				values.put("DateRemind", curs.getLong(curs.getColumnIndex("DateRemind")));
    				values.put("DebtPercent", curs.getDouble(curs.getColumnIndex("DebtPercent")));
    				values.put("DebtStatus", curs.getInt(curs.getColumnIndex("DebtStatus")));
    				values.put("DebtTypeAnn", curs.getInt(curs.getColumnIndex("DebtTypeAnn")));
    				values.put("Money", ((double)curs.getDouble(curs.getColumnIndex("Money")))/10000);
    				values.put("MyDate", curs.getLong(curs.getColumnIndex("MyDate")));
    				values.put("Note", curs.getString(curs.getColumnIndex("Note")));
    				values.put("PercentPeriod", curs.getDouble(curs.getColumnIndex("PercentPeriod")));
    				values.put("PercentPeriodStr", curs.getInt(curs.getColumnIndex("PercentPeriodStr")));
    				values.put("PercentStr", curs.getInt(curs.getColumnIndex("PercentStr")));
    				values.put("Rate", curs.getDouble(curs.getColumnIndex("Rate")));
    				values.put("Reminder", curs.getInt(curs.getColumnIndex("Reminder")));
    				values.put("NumCurrency", newId);
    				
    				Uri uri2 = insert(HomeBuh.Debtors.CONTENT_URI, values);
    				if (uri2 == null)
    					return;
    				// The same positional scheme: %1 is newId, %2 is oldId, %3 is the new debtor
    				// id parsed from the returned URI, and %4 is the old debtor id.
    				sql = String.format("insert into DebtorsBack (CiklDebt, Money, MyDate, Note, Rate, account, NumCurrency)" +
        					"\n  select %3$d, Money / 10000.0, MyDate, Note, Rate, account, %1$d from DebtorsBack" +
        					"\n  where Deleted = 0 and NumCurrency = %2$d and CiklDebt = %4$d;;", 
        					newId, oldId, Long.parseLong(uri2.getLastPathSegment()), ik);
    				mOpenHelper.executeBatch(db, sql);
    			}
    			curs.close();
    		}
    		catch (Exception e) {			
    		}
    		finally {
    			if (curs != null && !curs.isClosed())
    				curs.close();
    		}
    	}
    }

    /**
     * VACUUM rebuilds the file to reclaim free pages. SQLite rejects it inside an open
     * transaction, and it needs a connected helper.
     */
    public void packDatabase() {
		SQLiteDatabase bd = mOpenHelper.getWritableDatabase();
		bd.execSQL("vacuum");
    }

	// Исправить даты синхронизации из будущего и удалить записи старше 60 дней (кроме самой свежей)
	public void fixSyncDate() {
		SQLiteDatabase writableDatabase = mOpenHelper.getWritableDatabase();
		try {
			// Any LastSync later than the current Unix time in seconds is reset to now, so the age
			// test below never sees a negative age.
			writableDatabase.execSQL("update Sync set LastSync=strftime('%s','now') where LastSync>cast(strftime('%s','now') as integer)");
			Cursor cursor = writableDatabase.rawQuery("select _id,lastsync from sync order by lastsync desc", null);
			Long now = new Date().getTime() / 1000L;
			if (cursor != null) {
				try {
					// moveToFirst puts the cursor on the newest row, and the loop's first
					// moveToNext moves past it, so the newest entry is never considered for
					// deletion.
					cursor.moveToFirst();
					while (cursor.moveToNext()) {
						Long lastSync = cursor.getLong(1);
						// 5184000 seconds is 60 × 86400. For example, a LastSync 61 days old is
						// deleted, and one 59 days old is kept.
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
	 * Returns null instead of throwing when the SQL fails, so every caller must check for null
	 * before reading.
	 */
	public Cursor runRawQuery(String query) {
		SQLiteDatabase readableDatabase = mOpenHelper.getReadableDatabase();
		try {
			return readableDatabase.rawQuery(query, null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Accepts only collection codes. An id URI or any other code throws IllegalArgumentException
	 * before anything is written. Each case fills in owner or currency defaults the caller left
	 * out, then most delegate to insertOrUndelete, which notifies the new row's URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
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
		// The changed flag is set before the write is attempted, so it is on even when the insert
		// fails.
		setDBChanged();
		// A copy is edited so that the defaults never reach the caller's ContentValues. A null
		// argument becomes an empty set.
		ContentValues newValues = values != null ? new ContentValues(values) : new ContentValues();
		SQLiteDatabase writableDatabase = mOpenHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
			case 1:
				{
					Uri resultUri = insertOrUndelete(writableDatabase, uri, newValues, "Users", HomeBuh.Users.CONTENT_URI,
							HomeBuh.Users.UNIQUE_COLUMNS);
					if (resultUri != null) {
						// A new user gets the rows of the new_user_def script with the new id put
						// in place of every nameid. For example, id 3 turns nameid into 3
						// throughout the script.
						mOpenHelper.newUserDefaults(writableDatabase, resultUri.getLastPathSegment());
					}
					return resultUri;
				}
			case 3:
				{
					if (!newValues.containsKey("Name")) {
						// A missing owner defaults to the current user id. When that preference is
						// unset, the stored value is null.
						newValues.put("Name", getCurrentUser());
					}
					Uri resultUri = insertOrUndelete(writableDatabase, uri, newValues, "Accounts",
							HomeBuh.Accounts.CONTENT_URI, HomeBuh.Accounts.UNIQUE_COLUMNS);
					// The per-date account view is built from accounts, so its observers are told
					// to requery even though that URI was not written directly.
					getContext().getContentResolver().notifyChange(HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
					return resultUri;
				}
			case 5:
				{
					long rowId;
					try {
						// Sync rows are inserted directly, with no hidden-row reuse. A failure is
						// logged and returns null.
						rowId = writableDatabase.insert("Sync", null, newValues);
					} catch (Exception e) {
						Log.e("HomeBuh", "Insert error: " + e.getMessage());
						rowId = 0L;
					}
					Uri resultUri;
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
						// Transfers default to the current currency and notify both account views,
						// since balances there change with each transfer.
						newValues.put("NumCurrency", getCurrentCurrency());
					}
					Uri resultUri = insertOrUndelete(writableDatabase, uri, newValues, "AccountTransfer",
							HomeBuh.AccountTransfer.CONTENT_URI, HomeBuh.AccountTransfer.UNIQUE_COLUMNS);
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
				// Top-level categories get Parent forced to null and their type set, overriding
				// anything the caller passed.
				newValues.putNull("Parent");
				newValues.put("CategoryType", Integer.valueOf(2));
				return insertOrUndelete(writableDatabase, uri, newValues, "Category",
						HomeBuh.Category.CATEGORYEXPENSES_URI, HomeBuh.Category.UNIQUE_COLUMNS);
			case 29:
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
				newValues.putNull("Parent");
				newValues.put("CategoryType", Integer.valueOf(1));
				return insertOrUndelete(writableDatabase, uri, newValues, "Category",
						HomeBuh.Category.CATEGORYINCOMES_URI, HomeBuh.Category.UNIQUE_COLUMNS);
			case 31:
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
				// The parent id comes from the URI segment and is stored as given. For example,
				// SubCategoryExpenses/12 inserts a child of category 12 with type 2.
				newValues.put("Parent", uri.getLastPathSegment());
				newValues.put("CategoryType", Integer.valueOf(2));
				return insertOrUndelete(writableDatabase, uri, newValues, "Category",
						HomeBuh.Category.CATEGORYEXPENSES_URI, HomeBuh.Category.UNIQUE_COLUMNS);
			case 33:
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
				newValues.put("Parent", uri.getLastPathSegment());
				newValues.put("CategoryType", Integer.valueOf(1));
				return insertOrUndelete(writableDatabase, uri, newValues, "Category",
						HomeBuh.Category.CATEGORYINCOMES_URI, HomeBuh.Category.UNIQUE_COLUMNS);
			case 35:
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
				// Debtor and creditor categories are always top level, with type 3 for debtors and
				// type 4 for creditors.
				newValues.put("CategoryType", Integer.valueOf(3));
				newValues.putNull("Parent");
				return insertOrUndelete(writableDatabase, uri, newValues, "Category", HomeBuh.Category.DEBTORS_URI,
						HomeBuh.Category.UNIQUE_COLUMNS);
			case 37:
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
				newValues.putNull("Parent");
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
				// Budgets need both an owner and a currency, and each missing one is filled from
				// the preferences on its own.
				if (!newValues.containsKey("Name")) {
					newValues.put("Name", getCurrentUser());
				}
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
				// Event rows default their currency, though the event queries never filter by
				// currency.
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
			default:
				throw new SQLException("Failed to insert row into " + uri);
		}
	}

	// Без агентов синхронизации строки удаляются, иначе помечаются флагом Deleted
	private int deleteOrSetFlag(SQLiteDatabase database, String table, String whereClause, String[] whereArgs) {
		// With sync agents, a row is not removed but given the next Deleted mark, so sync can
		// still see it.
		boolean hasSyncAgents = haveSyncAgents();
		int count = 0;
		if (!hasSyncAgents) {
			count = database.delete(table, whereClause, whereArgs);
		} else {
			// The mark is one more than the largest Deleted value in the table, so each deletion
			// gets a higher number than any before it. For example, a table whose highest mark is
			// 3 gets 4. If the lookup fails, the mark stays 1.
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
				// LastChange is stored in seconds. An update error is logged, and the method then
				// returns 0.
				values.put("LastChange", Long.valueOf(System.currentTimeMillis() / 1000L));
				count = database.update(table, values, whereClause, whereArgs);
			} catch (Exception e) {
				Log.e("HomeBuh", e.getMessage());
			}
		}
		return count;
	}

    /**
     * Routes each code to deleteOrSetFlag, so the sync setting decides between removing and
     * marking. Sync rows and plan event rows are always deleted outright. An id URI limits the
     * delete to that row and ANDs any caller selection in parentheses, and the written URI is
     * notified after the switch.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int match = sUriMatcher.match(uri);
        // Plan event rows do not mark the database as changed
        if (match != 59 && match != 61) {
            setDBChanged();
        }
        int count;
        switch (match) {
            case 1: {
                count = deleteOrSetFlag(db, "Users", selection, selectionArgs);
                break;
            }
            case 2: {
                String userId = uri.getPathSegments().get(1);
                // sqlEscapeString quotes the id, so 5 becomes '5'. With a selection of "Hidden=1",
                // the condition reads _id='5' AND (Hidden=1).
                count = deleteOrSetFlag(db, "Users", "_id=" + DatabaseUtils.sqlEscapeString(userId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 3: {
                count = deleteOrSetFlag(db, "Accounts", selection, selectionArgs);
                // Removing accounts changes the per-date balances and the transfer lists that join
                // Accounts, so both are notified.
                getContext().getContentResolver().notifyChange(HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(HomeBuh.AccountTransfer.CONTENT_URI, null);
                break;
            }
            case 4: {
                String accountId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "Accounts", "_id=" + DatabaseUtils.sqlEscapeString(accountId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                getContext().getContentResolver().notifyChange(HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(HomeBuh.AccountTransfer.CONTENT_URI, null);
                break;
            }
            case 5: {
                // Sync rows are removed regardless of the sync-agent setting.
                count = db.delete("Sync", selection, selectionArgs);
                break;
            }
            case 6: {
                String syncId = uri.getPathSegments().get(1);
                count = db.delete("Sync", "_id=" + DatabaseUtils.sqlEscapeString(syncId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 7: {
                count = deleteOrSetFlag(db, "Currency", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(HomeBuh.Exchange.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(HomeBuh.Rate.CONTENT_URI, null);
                // Deleting through the collection URI clears the stored current currency and the
                // app's copy, whatever rows matched. Scoped queries then compare against null
                // until a currency is chosen again.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("currentCurrencyID").remove("currentCurrencyShort").commit();
                if (getContext().getApplicationContext() instanceof HBApp) {
                    ((HBApp) getContext().getApplicationContext()).setCurrentCurrency(null, null);
                }
                break;
            }
            case 8: {
                String currencyId = uri.getPathSegments().get(1);
                // Only deleting the currently selected currency resets the selection. The
                // comparison is on text, so a segment "05" would not match a stored "5".
                if (currencyId.equals(getCurrentCurrency())) {
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("currentCurrencyID").remove("currentCurrencyShort").commit();
                    if (getContext().getApplicationContext() instanceof HBApp) {
                        ((HBApp) getContext().getApplicationContext()).setCurrentCurrency(null, null);
                    }
                }
                count = deleteOrSetFlag(db, "Currency", "_id=" + DatabaseUtils.sqlEscapeString(currencyId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                getContext().getContentResolver().notifyChange(HomeBuh.Exchange.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(HomeBuh.Rate.CONTENT_URI, null);
                break;
            }
            case 9: {
                count = deleteOrSetFlag(db, "StartBalans", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
                break;
            }
            case 10: {
                String startBalansId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "StartBalans", "_id=" + DatabaseUtils.sqlEscapeString(startBalansId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                getContext().getContentResolver().notifyChange(HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
                break;
            }
            case 14: {
                count = deleteOrSetFlag(db, "AccountTransfer", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(HomeBuh.Accounts.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
                break;
            }
            case 15: {
                String accountTransferId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "AccountTransfer", "_id=" + DatabaseUtils.sqlEscapeString(accountTransferId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                getContext().getContentResolver().notifyChange(HomeBuh.Accounts.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
                break;
            }
            case 17: {
                count = deleteOrSetFlag(db, "Rate", selection, selectionArgs);
                break;
            }
            case 18: {
                String rateId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "Rate", "_id=" + DatabaseUtils.sqlEscapeString(rateId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 19: {
                count = deleteOrSetFlag(db, "Exchange", selection, selectionArgs);
                break;
            }
            case 20: {
                String exchangeId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "Exchange", "_id=" + DatabaseUtils.sqlEscapeString(exchangeId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 21: {
                count = deleteOrSetFlag(db, "Expenses", selection, selectionArgs);
                break;
            }
            case 22: {
                String expenseId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "Expenses", "_id=" + DatabaseUtils.sqlEscapeString(expenseId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 23: {
                count = deleteOrSetFlag(db, "Incomes", selection, selectionArgs);
                break;
            }
            case 24: {
                String incomeId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "Incomes", "_id=" + DatabaseUtils.sqlEscapeString(incomeId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 25:
            case 27:
            case 29:
            case 31:
            case 33:
            case 35:
            case 37: {
                count = deleteOrSetFlag(db, "Category", selection, selectionArgs);
                break;
            }
            case 26:
            case 28:
            case 30:
            case 32:
            case 34:
            case 36:
            case 38: {
                // Subcategory id URIs carry the parent first, so the last segment is the category
                // being deleted.
                String categoryId = uri.getLastPathSegment();
                count = deleteOrSetFlag(db, "Category", "_id=" + DatabaseUtils.sqlEscapeString(categoryId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 39: {
                count = deleteOrSetFlag(db, "Units", selection, selectionArgs);
                break;
            }
            case 40: {
                String unitId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "Units", "_id=" + DatabaseUtils.sqlEscapeString(unitId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 41: {
                count = deleteOrSetFlag(db, "Debtors", selection, selectionArgs);
                break;
            }
            case 42: {
                String debtorId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "Debtors", "_id=" + DatabaseUtils.sqlEscapeString(debtorId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 43: {
                count = deleteOrSetFlag(db, "Creditors", selection, selectionArgs);
                break;
            }
            case 44: {
                String creditorId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "Creditors", "_id=" + DatabaseUtils.sqlEscapeString(creditorId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 45: {
                count = deleteOrSetFlag(db, "DebtorsBack", selection, selectionArgs);
                break;
            }
            case 46: {
                String backDebtId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "DebtorsBack", "_id=" + DatabaseUtils.sqlEscapeString(backDebtId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 47: {
                count = deleteOrSetFlag(db, "CreditorsBack", selection, selectionArgs);
                break;
            }
            case 48: {
                String backCreditId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "CreditorsBack", "_id=" + DatabaseUtils.sqlEscapeString(backCreditId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 49: {
                count = deleteOrSetFlag(db, "BudgetExp", selection, selectionArgs);
                break;
            }
            case 50: {
                String budExpId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "BudgetExp", "_id=" + DatabaseUtils.sqlEscapeString(budExpId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 51: {
                count = deleteOrSetFlag(db, "BudgetInc", selection, selectionArgs);
                break;
            }
            case 52: {
                String budIncId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "BudgetInc", "_id=" + DatabaseUtils.sqlEscapeString(budIncId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 53: {
                count = deleteOrSetFlag(db, "PlanExpenses", selection, selectionArgs);
                break;
            }
            case 54: {
                String planExpId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "PlanExpenses", "_id=" + DatabaseUtils.sqlEscapeString(planExpId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 55: {
                count = deleteOrSetFlag(db, "PlanIncomes", selection, selectionArgs);
                break;
            }
            case 56: {
                String planIncId = uri.getPathSegments().get(1);
                count = deleteOrSetFlag(db, "PlanIncomes", "_id=" + DatabaseUtils.sqlEscapeString(planIncId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 59: {
                // Event rows are removed outright, and these codes skip the changed flag, as noted
                // above.
                count = db.delete("PlanExpensesEvent", selection, selectionArgs);
                break;
            }
            case 60: {
                String planExpEventId = uri.getPathSegments().get(1);
                count = db.delete("PlanExpensesEvent", "_id=" + DatabaseUtils.sqlEscapeString(planExpEventId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 61: {
                count = db.delete("PlanIncomesEvent", selection, selectionArgs);
                break;
            }
            case 62: {
                String planIncEventId = uri.getPathSegments().get(1);
                count = db.delete("PlanIncomesEvent", "_id=" + DatabaseUtils.sqlEscapeString(planIncEventId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        // The URI is notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    // Marks the database as modified in the default preferences
    private void setDBChanged() {
        // commit writes synchronously, so the flag is stored before the caller's write goes ahead.
        PreferenceManager
                .getDefaultSharedPreferences(getContext()).edit()
                .putBoolean("dbIsChanged", true).commit();
    }

	/**
	 * Copies the values, stamps LastChange with the current time in seconds for the bookkeeping
	 * tables, and runs one update per code. Sync and plan event tables are updated without the
	 * stamp. A RuntimeException is logged and rethrown, so a failed update reaches the caller and
	 * no notification is sent.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		// A null values argument returns 0 before the database is opened or the changed flag is
		// set.
		if (values == null) return 0;

		int count = 0;
		ContentValues cv;

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		setDBChanged();

		cv = new ContentValues(values);

		// Integer division truncates to whole seconds; for example, 12345678 ms becomes 12345.
		Long datetime = System.currentTimeMillis() / 1000;

		try {
			switch (sUriMatcher.match(uri)) {
			case 1:
				cv.put("LastChange", datetime);
				count = db.update("Users", cv, where, whereArgs);
				break;
			case 2:
				String phraseId = (String) uri.getPathSegments().get(1);
				// The id from the URI is combined with any caller where in parentheses. For
				// example, Users/4 with where "Deleted=0" updates the rows matching _id=4 AND
				// (Deleted=0).
				cv.put("LastChange", datetime);
				count = db.update("Users", cv, "_id=" + phraseId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			case 3:
				cv.put("LastChange", datetime);
				count = db.update("Accounts", cv, where, whereArgs);

				// Account edits change the per-date balances, so that view is notified as well as
				// the written URI.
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

				// Transfer edits move money between accounts, so both the account list and the
				// per-date view are notified.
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

				// The id-targeted exchange case also notifies the collection URI, while the
				// collection case notifies only its own URI.
				getContext().getContentResolver().notifyChange(
						HomeBuh.Exchange.CONTENT_URI, null);
				break;
			case 5:
				// Sync updates get no LastChange stamp.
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
				// As in delete, the last segment is the category to change, so subcategory URIs
				// with a parent segment work too.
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

				// Changing one repayment by id notifies both the repayment list and the Debtors
				// list. The collection code 45 notifies only its own URI.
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
				// The creditor side mirrors the debtor case, notifying the repayment list and the
				// Creditors list.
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
			// Binds yearto and monthto as the new year and month, then yearfrom and monthfrom in
			// the WHERE. For example, monthfrom 3 and monthto 4 in the same year duplicates each
			// of the user's month-3 rows as month 4. INSERT OR IGNORE skips rows a uniqueness
			// constraint rejects, and count stays 0 for both copy codes.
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
				// Event updates get no LastChange stamp, and the changed flag was still set above.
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

			// Reached only after a successful switch, so an exception skips the notification.
			getContext().getContentResolver().notifyChange(uri, null);
		} catch (RuntimeException e) {
			Log.e("HomeBuh", "Update error: " + e.getMessage());
			throw e;
		}
		return count;
	}

	/**
	 * Reads the whole raw resource into one buffer sized by available() and decodes it with the
	 * platform's default charset. An IOException prints the stack trace and ends the process
	 * through System.exit(0).
	 */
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
		} finally {
			try {
				ins.close();
			} catch (IOException e) {
			}
		}

		return new String(buffer);

	}


    /**
     * Builds the schema on first open and migrates it on version changes, all from raw SQL
     * resources run through executeBatch. m_context keeps the context so that scripts can be
     * loaded and reconnect can build a new helper.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
		Context m_context = null;
		
		DatabaseHelper(Context context) {
			
			// These literals equal DATABASE_NAME and DATABASE_VERSION in the outer class and must
			// change together with them.
			super(context, "homebuh.db", null, 24);
	
			this.m_context = context;
				
			if (Build.VERSION.SDK_INT >= 16) {
				// Keep the rollback journal instead of write-ahead logging
				setWriteAheadLoggingEnabled(false);
			}
		}
		@Override
	    public void onCreate(SQLiteDatabase db) {
	        // Tables come first because the indexes and triggers refer to them. The triggers exist
	        // before the default rows are inserted, so those inserts run through them.
	        executeBatch(db, getRaw(R.raw.create_tables, this.m_context));
        	executeBatch(db, getRaw(R.raw.create_indexes, this.m_context));
	        executeBatch(db, getRaw(R.raw.create_triggers, this.m_context));
	        executeBatch(db, getRaw(R.raw.insert_default, this.m_context));
	        
	    }
 
	    @Override
	    public SQLiteDatabase getWritableDatabase() {
	    	SQLiteDatabase db = super.getWritableDatabase();
	    	// Every writable handle fetched through this helper has trigger recursion switched on
	    	// for its connection, so writes made by a trigger can fire triggers again, including
	    	// the same one.
	    	db.execSQL("PRAGMA recursive_triggers = 1");
	    	return db;
	    }    
	    
        // Runs ";;"-separated statements in one transaction; statements starting with '-' are skipped
        public void executeBatch(SQLiteDatabase db, String query) {
        	
        	// All statements share one transaction, so a failing statement rolls back the whole
        	// batch and its exception propagates.
        	db.beginTransaction();
			try {
				// Statements are split on ";;", trimmed, and skipped when empty or starting with
				// '-'. For example, "CREATE A;; -- note;; INSERT B" runs two statements.
				for (String sentence : query.split(";;")) {
					sentence = sentence.trim();
					if (sentence.length() > 0 && sentence.charAt(0) != '-') {
						db.execSQL(sentence);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
        }
        public void newUserDefaults(SQLiteDatabase db, String name_id) {
        	// Every nameid in the script is replaced with the given id before it runs, so one
        	// script serves any user.
        	executeBatch(db, getRaw(R.raw.new_user_def, this.m_context).replace("nameid", name_id));
        }
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        // Branches are cumulative and run in ascending order. Every script whose threshold is
	        // at least oldVersion runs; for example, from version 20 the steps fix_20, fix_21,
	        // fix_22 and update_accounts_details run, in that order.
	        Log.w("HomeBuh", "Upgrading database from version " + oldVersion + " to " + newVersion);
	        if (oldVersion<=2){
	        	executeBatch(db, getRaw(R.raw.fix_1, this.m_context));
	        }
	        if (oldVersion<=3){
	        	// Databases at version 3 or earlier get the default rows for user ids 1 and 2.
	        	newUserDefaults(db, "1");
	        	newUserDefaults(db, "2");
	        }
	        if (oldVersion<=4){
	        	executeBatch(db, getRaw(R.raw.fix_3, this.m_context));
	        }
	        if (oldVersion<=8){
	        	executeBatch(db, getRaw(R.raw.fix_7, this.m_context));
	        }
	        if (oldVersion<=9){
	        	executeBatch(db, getRaw(R.raw.fix_8, this.m_context));
	        }
	        if (oldVersion<=10){
	        	executeBatch(db, getRaw(R.raw.fix_9, this.m_context));
	        }
	        if (oldVersion<=12){
	        	executeBatch(db, getRaw(R.raw.fix_11, this.m_context));
	        }
	        if (oldVersion<=13){
	        	executeBatch(db, getRaw(R.raw.fix_12, this.m_context));
	        }
	        if (oldVersion<=14){
	        	executeBatch(db, getRaw(R.raw.fix_13, this.m_context));
	        }
	        if (oldVersion<=15){
	        	executeBatch(db, getRaw(R.raw.fix_14, this.m_context));
	        }
	        if (oldVersion<=16){
	        	executeBatch(db, getRaw(R.raw.fix_15, this.m_context));
	        }
	        if (oldVersion<=17){
	        	executeBatch(db, getRaw(R.raw.fix_16, this.m_context));
	        }
	        if (oldVersion<=18){
	        	executeBatch(db, getRaw(R.raw.fix_17, this.m_context));
	        }
	        if (oldVersion<=19){
	        	executeBatch(db, getRaw(R.raw.fix_18, this.m_context));
	        }
	        if (oldVersion<=21){
	        	executeBatch(db, getRaw(R.raw.fix_20, this.m_context));
	        }
	        if (oldVersion<=22){
	        	executeBatch(db, getRaw(R.raw.fix_21, this.m_context));	
	        }
	        if (oldVersion<=23){
	        	// From version 23, fix_22 runs before update_accounts_details, which the last
	        	// upgrade step needs in that order.
	        	executeBatch(db, getRaw(R.raw.fix_22, this.m_context));
	        	executeBatch(db, getRaw(R.raw.update_accounts_details, this.m_context));
	        }
	    }
	}
	
	/**
	 * Table and column lists for the per-date account views, codes 12 and 13. query() uses TABLE
	 * directly, and every name in both arrays is a key of the matching projection map.
	 */
	private static interface AccountsByDateQuery{
		public static final String TABLE = "Accounts"
				+ " JOIN AccountsDetailsByDate"
				+ " ON (Accounts._id=AccountsDetailsByDate.Account)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"Account",
				"Image",
				"Mydate",
	            "Incomes",
	            "Expenses",
	            "Total",
	            "Exchange",
	            "AccountTransfer",
	            "Creditors",
	            "CreditorsBack",
	            "Debtors",
	            "DebtorsBack",
	            "StartBalans",
	            "Other"
		};
		/**
		 * Drops _id, Account, Image and Mydate, because the summed result is a single row for all
		 * accounts.
		 */
		public static final String[] PROJECTION_SUM = new String[]{
				"Count",
				"Incomes",
	            "Expenses",
	            "Total",
	            "Exchange",
	            "AccountTransfer",
	            "Creditors",
	            "CreditorsBack",
	            "Debtors",
	            "DebtorsBack",
	            "StartBalans",
	            "Other"
		};
	}
	/**
	 * Used by codes 17 and 18. The inner join to Currency keeps only rates whose currency row
	 * exists.
	 */
	private static interface RateQuery{
		public static final String TABLE = "Rate"+
				" JOIN Currency"+
				" ON (Rate.MyCurrency = Currency._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"MyCurrency",
				"MyCurrency_id",
				"Rate",
				"MyDate", 
		};
	}
	/**
	 * Used by codes 19 and 20. All three joins are inner, so an exchange is listed only when its
	 * account and both currencies exist.
	 */
	private static interface ExchangeQuery{
		public static final String TABLE = "Exchange"+
				" JOIN Accounts"+
				" ON (Exchange.Account = Accounts._id)"+
				" JOIN Currency as CUR_IN"+
				" ON (Exchange.NumCurrencyIn = CUR_IN._id)"+
				" JOIN Currency as CUR_OUT"+
				" ON (Exchange.NumCurrencyOut = CUR_OUT._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"Account",
				"Image",
				"Account_id",
				"NumCurrencyIn",
				"NumCurrencyIn_id",
				"NumCurrencyOut",
				"NumCurrencyOut_id",
				"MyDate",
				"MoneyIn",
				"MoneyOut",
				"Note"
		};
	}
	/**
	 * Same joins as ExchangeQuery, so the date groups count only the exchanges that the full list
	 * would show.
	 */
	private static interface ExchangeGroupQuery{
		public static final String TABLE = "Exchange"+
				" JOIN Accounts"+
				" ON (Exchange.Account = Accounts._id)"+
				" JOIN Currency as CUR_IN"+
				" ON (Exchange.NumCurrencyIn = CUR_IN._id)"+
				" JOIN Currency as CUR_OUT"+
				" ON (Exchange.NumCurrencyOut = CUR_OUT._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"MyDate"
		};
	}
	/**
	 * Accounts is joined twice, as A_IN and A_OUT, for the source and destination of a transfer.
	 * PROJECTION carries the image of each side.
	 */
	private static interface TransferQuery{
		public static final String TABLE = "AccountTransfer"+
				" JOIN Accounts as A_IN"+
				" ON (AccountTransfer.AccountIn = A_IN._id)"+
				" JOIN Accounts as A_OUT"+
				" ON (AccountTransfer.AccountOut = A_OUT._id)";
		/**
		 * Default for codes 14 and 15. The aggregate _count is left out, so a default query
		 * returns one row per transfer.
		 */
		public static final String[] PROJECTION = new String[]{
				"_id",
				"AccountIn",
				"AccountOut",
				"AccountIn_id",
				"AccountOut_id",
				"MyDate",
				"MyMoney",
				"Note",
	            "NumCurrency",
	            "AccountIn_image",
	            "AccountOut_image",
		};
	}
	/**
	 * Default for codes 61 and 62. Unlike the Incomes defaults, it includes NumCurrency.
	 */
	private static interface PlanIncomesEventQuery{
		public static final String TABLE = "PlanIncomesEvent"+
				" JOIN Accounts"+
				" ON (PlanIncomesEvent.Account = Accounts._id)"+
				" JOIN Category"+
				" ON (PlanIncomesEvent.Category = Category._id)"+
				" LEFT JOIN Category as C"+
				" ON (Category.Parent = C._id)"+
				"\tLEFT JOIN Units ON (PlanIncomesEvent.Unit = Units._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"Category",
				"Category_id",
				"CategoryParent",
				"CategoryParent_id",
				"Note",
				"Account",
				"Account_id",
				"Image",
	            "Money",
	            "MyDate",
	            "Unit",
	            "Unit_id",
	            "Rate",
	            "Quantity",
	            "NumCurrency"
		};
	}
	/**
	 * Default for codes 59 and 60, matching the incomes event list column for column.
	 */
	private static interface PlanExpensesEventQuery{
		public static final String TABLE = "PlanExpensesEvent"+
				" JOIN Accounts"+
				" ON (PlanExpensesEvent.Account = Accounts._id)"+
				" JOIN Category"+
				" ON (PlanExpensesEvent.Category = Category._id)"+
				" LEFT JOIN Category as C"+
				" ON (Category.Parent = C._id)"+
				"\tLEFT JOIN Units ON (PlanExpensesEvent.Unit = Units._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"Category",
				"Category_id",
				"CategoryParent",
				"CategoryParent_id",
				"Note",
				"Account",
				"Account_id",
				"Image",
	            "Money",
	            "MyDate",
	            "Unit",
	            "Unit_id",
	            "Rate",
	            "Quantity",
	            "NumCurrency"
		};
	}	
	/**
	 * query() writes this join inline for codes 23 and 24 and takes only PROJECTION from here, so
	 * changing TABLE alone does not change that query.
	 */
	private static interface IncomesQuery{
		public static final String TABLE = "Incomes"
				+ " JOIN Accounts"
				+ " ON (Incomes.Account = Accounts._id)"
				+ " JOIN Category"
				+ " ON (Incomes.Category = Category._id)"
				+ " LEFT JOIN Category as C"
				+ " ON (Category.Parent = C._id)"
				+ "\tLEFT JOIN Units ON (Incomes.Unit = Units._id)";
				
		public static final String[] PROJECTION = new String[]{
				"_id",
				"Category",
				"Category_id",
				"CategoryParent",
				"CategoryParent_id",
				"Note",
				"Account",
				"Account_id",
				"Image",
	            "Money",
	            "MyDate",
	            "Unit",
	            "Unit_id",
	            "Rate",
	            "Quantity"
		};
		
	}
	
	/**
	 * Default columns for codes 21 and 22. The join is written inline in query(), as with incomes.
	 */
	private static interface ExpensesQuery{
		public static final String TABLE = "Expenses"
				+ " JOIN Accounts"
				+ " ON (Expenses.Account = Accounts._id)"
				+ " JOIN Category"
				+ " ON (Expenses.Category = Category._id)"
				+ " LEFT JOIN Category as C"
				+ " ON (Category.Parent = C._id)"
				+ "\tLEFT JOIN Units ON (Expenses.Unit = Units._id)";
				
		public static final String[] PROJECTION = new String[]{
				"_id",
				"Category",
				"Category_id",
				"CategoryParent",
				"CategoryParent_id",
				"Note",
				"Account",
				"Account_id",
				"Image",
	            "Money",
	            "MyDate",
	            "Unit",
	            "Unit_id",
	            "Rate",
	            "Quantity"
		};
	}
	/**
	 * Default for code 64. Its three names are the keys of the incomes group map.
	 */
	private static interface IncomesGroupQuery{
		public static final String TABLE = "Incomes"
				+ " JOIN Accounts"
				+ " ON (Incomes.Account = Accounts._id)"
				+ " JOIN Category"
				+ " ON (Incomes.Category = Category._id)"
				+ " LEFT JOIN Category as C"
				+ " ON (Category.Parent = C._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"MyDate",
				"_sum",
		};
	}
	
	/**
	 * Default for code 63. It leaves out the Units join, which the grouped sum does not need.
	 */
	private static interface ExpensesGroupQuery{
		public static final String TABLE = "Expenses"
				+ " JOIN Accounts"
				+ " ON (Expenses.Account = Accounts._id)"
				+ " JOIN Category"
				+ " ON (Expenses.Category = Category._id)"
				+ " LEFT JOIN Category as C"
				+ " ON (Category.Parent = C._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"MyDate",
				"_sum",
		};
	}
	/**
	 * Default for codes 55 and 56. It adds the plan-only Period and Days columns, and NumCurrency.
	 */
	private static interface PlanIncQuery{
		public static final String TABLE = "PlanIncomes"
				+ " JOIN Accounts"
				+ " ON (PlanIncomes.Account = Accounts._id)"
				+ " JOIN Category"
				+ " ON (PlanIncomes.Category = Category._id)"
				+ " LEFT JOIN Category as C"
				+ " ON (Category.Parent = C._id)"
				+ "\tLEFT JOIN Units ON (PlanIncomes.Unit = Units._id)";		
		public static final String[] PROJECTION = new String[]{
				"_id",
				"Category",
				"Category_id",
				"CategoryParent",
				"CategoryParent_id",
				"Note",
				"Account",
				"Account_id",
				"Image",
				"Money",
	            "MyDate",
	            "Unit",
	            "Unit_id",
	            "Period",
	            "Quantity",
	            "Days",
	            "NumCurrency"
						};
		
	}
	/**
	 * Default for codes 53 and 54. Its columns match PlanIncQuery, drawn from the expense plan
	 * map.
	 */
	private static interface PlanExpQuery{
		public static final String TABLE = "PlanExpenses"
				+ " JOIN Accounts"
				+ " ON (PlanExpenses.Account = Accounts._id)"
				+ " JOIN Category"
				+ " ON (PlanExpenses.Category = Category._id)"
				+ " LEFT JOIN Category as C"
				+ " ON (Category.Parent = C._id)"
				+ "\tLEFT JOIN Units ON (PlanExpenses.Unit = Units._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"Category",
				"Category_id",
				"CategoryParent",
				"CategoryParent_id",
				"Note",
				"Account",
				"Account_id",
				"Image",
	            "Money",
	            "MyDate",
	            "Unit",
	            "Unit_id",
	            "Period",
	            "Quantity",
	            "Days",
	            "NumCurrency"
						};
		
	}
	/**
	 * Default for code 68, one row per planned date with its _sum.
	 */
	private static interface PlanIncomesGroupQuery{
		public static final String TABLE = "PlanIncomes"
				+ " JOIN Accounts"
				+ " ON (PlanIncomes.Account = Accounts._id)"
				+ " JOIN Category"
				+ " ON (PlanIncomes.Category = Category._id)"
				+ " LEFT JOIN Category as C"
				+ " ON (Category.Parent = C._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"MyDate",
				"_sum",
		};
	}
	
	/**
	 * Default for code 67, one row per planned date with its _sum.
	 */
	private static interface PlanExpensesGroupQuery{
		public static final String TABLE = "PlanExpenses"
				+ " JOIN Accounts"
				+ " ON (PlanExpenses.Account = Accounts._id)"
				+ " JOIN Category"
				+ " ON (PlanExpenses.Category = Category._id)"
				+ " LEFT JOIN Category as C"
				+ " ON (Category.Parent = C._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"MyDate",
				"_sum",
		};
	}
	/**
	 * Default for codes 51 and 52. Executed and Remain resolve to the computed expressions in the
	 * budget map.
	 */
	private static interface BudgetIncQuery{
		public static final String TABLE = "BudgetInc"
				+ " JOIN Category"
				+ " ON (BudgetInc.Category = Category._id)"
				+ " LEFT JOIN Category as C"
				+ " ON (Category.Parent = C._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"Category",
				"Category_id",
				"CategoryParent",
				"CategoryParent_id",
				"Note",
	            "MoneyPlan",
	            "Executed",
	            "Remain",
	            "Actual",
	            "MyYear",
	            "MyMonth",
	            "NumCurrency"
		};
	}
	/**
	 * Default for codes 49 and 50, mirroring the income budget columns.
	 */
	private static interface BudgetExpQuery{
		public static final String TABLE = "BudgetExp"
				+ " JOIN Category"
				+ " ON (BudgetExp.Category = Category._id)"
				+ " LEFT JOIN Category as C"
				+ " ON (Category.Parent = C._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"Category",
				"Category_id",
				"CategoryParent",
				"CategoryParent_id",
				"Note",
	            "MoneyPlan",
	            "Executed",
	            "Remain",
	            "Actual",
	            "MyYear",
	            "MyMonth",
	            "NumCurrency"
		};
	}
	private static interface DebtorsBackQuery{
		public static final String TABLE = "DebtorsBack"
				+ " JOIN Accounts"
				+ " ON (DebtorsBack.Account = Accounts._id)";
	}
	private static interface CreditorsBackQuery{
		public static final String TABLE = "CreditorsBack"
				+ " JOIN Accounts"
				+ " ON (CreditorsBack.Account = Accounts._id)";
	}
	/**
	 * Default for codes 41 and 42. Total here is the stored column, not the computed account
	 * total.
	 */
	private static interface DebtorsQuery{
		public static final String TABLE = "Debtors"
				+ " JOIN Accounts"
				+ " ON (Debtors.Account = Accounts._id)"
				+ " JOIN Category"
				+ " ON (Debtors.Category = Category._id)";
				
		public static final String[] PROJECTION = new String[]{
				"_id",
				"Category",
				"Category_id",
				"DateClose",
				"DateRemind",
				"Note",
				"Account",
				"Account_id",
				"Image",
	            "Money",
	            "MyDate",
	            "DebtPercent",
	            "DebtStatus",
	            "Rate",
	            "PercentPeriod",
	            "PercentPeriodStr",
	            "DebtTypeAnn",
	            "PercentStr",
	            "Reminder",
	            "Total"
		};
	}
	
	/**
	 * Default for codes 43 and 44, matching the debtor column list name for name.
	 */
	private static interface CreditorsQuery{
		public static final String TABLE = "Creditors"
				+ " JOIN Accounts"
				+ " ON (Creditors.Account = Accounts._id)"
				+ " JOIN Category"
				+ " ON (Creditors.Category = Category._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"Category",
				"Category_id",
				"DateClose",
				"DateRemind",
				"Note",
				"Account",
				"Account_id",
				"Image",
	            "Money",
	            "MyDate",
	            "DebtPercent",
	            "DebtStatus",
	            "Rate",
	            "PercentPeriod",
	            "PercentPeriodStr",
	            "DebtTypeAnn",
	            "PercentStr",
	            "Reminder",
	            "Total"
		};		
	}
	/**
	 * Default for code 70, one row per debt date with its summed Money.
	 */
	private static interface DebtorsGroupQuery{
		public static final String TABLE = "Debtors"
				+ " JOIN Accounts"
				+ " ON (Debtors.Account = Accounts._id)"
				+ " JOIN Category"
				+ " ON (Debtors.Category = Category._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"MyDate",
				"_sum",
		};
	}
	/**
	 * Default for code 69, one row per credit date with its summed Money.
	 */
	private static interface CreditorsGroupQuery{
		public static final String TABLE = "Creditors"
				+ " JOIN Accounts"
				+ " ON (Creditors.Account = Accounts._id)"
				+ " JOIN Category"
				+ " ON (Creditors.Category = Category._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"MyDate",
				"_sum",
		};
	}
	/**
	 * query() uses these arrays as defaults for codes 3, 4 and 11 but writes the join inline, so
	 * TABLE and that string must be kept the same by hand.
	 */
	private static interface AccountsQuery{
		public static final String TABLE = "Accounts"
				+ " JOIN Users"
				+ " ON (Accounts.Name = Users._id)"
				+ " JOIN AccountsDetails"
				+ " ON (Accounts._id=AccountsDetails.Account)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"Name",
				"Name_id",
				"Note",
				"Account",
				"Image",
	            "StartBalans",
	            "Incomes",
	            "Expenses",
	            "Total",
	            "Exchange",
	            "AccountTransfer",
	            "Creditors",
	            "CreditorsBack",
	            "Debtors",
	            "DebtorsBack",
	            "Other"
		};
		/**
		 * Used for code 11. Each name resolves to a sum() expression or count(*) in the summary
		 * map.
		 */
		public static final String[] PROJECTION_SUM = new String[]{
				"Count",
				"StartBalans",
				"Incomes",
	            "Expenses",
	            "Total",
	            "Exchange",
	            "AccountTransfer",
	            "Creditors",
	            "CreditorsBack",
	            "Debtors",
	            "DebtorsBack",
	            "Other"
		};
	}
}
