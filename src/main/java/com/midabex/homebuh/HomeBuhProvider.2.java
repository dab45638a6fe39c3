package com.midabex.homebuh;

import android.content.ContentProvider;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;
import java.util.HashMap;

public class HomeBuhProvider extends ContentProvider {

    private DatabaseHelper mOpenHelper = null;

    private static final UriMatcher sUriMatcher;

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

    static {
        // Every code below must be unique, because the query and update switches use the code to
        // choose a table and projection. The codes do not follow path order, so look up a code by
        // its path, not by its position. A '#' segment matches only a numeric path segment. Each
        // "/#" variant addresses a single row by its id.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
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
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "SubCategoryExpenses/#", 31);
        // Two numeric segments follow the first one here, so this path and SubCategoryExpenses/#
        // are told apart by their segment count.
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "SubCategoryExpenses/#/#", 32);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "SubCategoryIncomes/#", 33);
        sUriMatcher.addURI(HomeBuh.AUTHORITY, "SubCategoryIncomes/#/#", 34);

        // In every projection map, the key is the column name clients ask for and the value is the
        // SQL expression put in the select list. An "as" alias keeps the key as the cursor column
        // name even when the value is qualified or computed.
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
        // Several joined tables have an _id column, so it is qualified here to stay unambiguous.
        sAccountsProjectionMap.put("_id", "Accounts._id");
        sAccountsProjectionMap.put("Name", "Users.Name");
        // The raw user reference is returned as Name_id, because Name already carries the joined
        // user name.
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
        sAccountsProjectionMap.put("Total",
                "StartBalans+Incomes+Creditors+DebtorsBack+AccountTransfer+Exchange-Debtors-CreditorsBack-Expenses as Total");
        sAccountsProjectionMap.put("Other",
                "StartBalans+Creditors+DebtorsBack+AccountTransfer+Exchange-Debtors-CreditorsBack as Other");

        sAccountsDetailsSUMProjectionMap = new HashMap<String, String>();
        // The count and sum entries are aggregates. They give one row over all matched accounts
        // unless the query groups the rows.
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
        // A_IN and A_OUT are two aliases of the accounts table, one for each side of a transfer.
        // Any query that uses this map has to join both under exactly these names.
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
        // CUR_IN and CUR_OUT are two aliases of the currency table for the incoming and outgoing
        // sides of an exchange. Queries must join them under these names.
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
        // The date is exposed as _id, so each grouped row has an id column. Each distinct date
        // then gives exactly one row.
        sExchangeGroupProjectionMap.put("_id", "Exchange.MyDate as _id");
        sExchangeGroupProjectionMap.put("MyDate", "Exchange.MyDate");

        sAccountTransferGroupProjectionMap = new HashMap<String, String>();
        sAccountTransferGroupProjectionMap.put("_id", "AccountTransfer.MyDate as _id");
        sAccountTransferGroupProjectionMap.put("MyDate", "AccountTransfer.MyDate");

        sPlanExpensesGroupProjectionMap = new HashMap<String, String>();
        sPlanExpensesGroupProjectionMap.put("_id", "PlanExpenses.MyDate as _id");
        sPlanExpensesGroupProjectionMap.put("MyDate", "PlanExpenses.MyDate");
        // _sum adds up Money over all rows that share a date once the query groups by MyDate.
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
        // C is a second alias of the category table that holds the parent category. Category names
        // the category that the row refers to directly.
        sExpensesProjectionMap.put("Category", "Category.Category as Category");
        sExpensesProjectionMap.put("Category_id", "Expenses.Category as Category_id");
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
        // _count and _sum are aggregates. Selecting them together with the plain columns only
        // makes sense in a grouped or summary query.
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
        // _sum_returned adds up the Total column, while _sum adds up Money.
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
        // This entry is replaced by the later Account entry in this same map.
        sDebtorsBackProjectionMap.put("Account", "Account");
        sDebtorsBackProjectionMap.put("NumCurrency", "NumCurrency");
        sDebtorsBackProjectionMap.put("Image", "Accounts.Image as Image");
        // This key is put twice in this map. The later put replaces the earlier one, so Account
        // resolves to Accounts.Account.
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
        // The 100.0 literal makes SQLite divide as real numbers, so Actual 30 against MoneyPlan
        // 120 gives 25.0 and not the truncated integer 0. When MoneyPlan is 0, SQLite returns NULL
        // for this column rather than raising an error.
        sBudgetExpensesProjectionMap.put("Executed", "BudgetExp.Actual*100.0/BudgetExp.MoneyPlan as Executed");
        // Remain is plan minus actual, so Actual 30 against MoneyPlan 120 gives 90. It goes
        // negative once the plan is overspent.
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
        // This works the same way as the expense budget: the real-valued percentage is NULL when
        // MoneyPlan is 0.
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
     * Creates the helper only once. Repeated calls keep the existing helper and ignore the new
     * context.
     */
    public void ConnectToDB(Context ctxt) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(ctxt);
        }
    }
    public void reconnect() {
        if (mOpenHelper  != null) {
            // The context is read before DisconnectFromDB, because that call sets mOpenHelper to
            // null. If no helper exists, nothing is reopened.
            Context ctxt = mOpenHelper.m_context;
            DisconnectFromDB();
            mOpenHelper = new DatabaseHelper(ctxt);
        }
    }
    /**
     * Opens the database only to read its file path, then closes it again. Returns null when there
     * is no helper or when opening fails.
     */
    public String databasePath() {
        if (mOpenHelper  != null) {
            try {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();

                String path = db.getPath();
                Log.i("HomeBuh", "Database path is "+path);

                try {
                    // Any exception from this call is swallowed, so the path is still returned.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                }

                db.close();
                // Asks SQLite to free cached memory now that this handle is closed.
                SQLiteDatabase.releaseMemory();

                return path;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
    public void DisconnectFromDB() {
        if (mOpenHelper != null) {
            Log.i("HomeBuh", "DisconnectFromDB! ");
            try {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                db.getPath();
                // Переключаем в Классический режим
                try {
                    // The checkpoint copies pending write-ahead-log pages into the main database
                    // file before the journal mode is switched. Without it, recent writes could
                    // sit only in the -wal file.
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
	@Override
	public boolean onCreate() {
        // The helper is kept if ConnectToDB already created one. Returning true reports a
        // successful start.
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(getContext());
        }
		return true;
	}

    private final String getCurrentCurrency() {
        // Returns null when no currency has been chosen yet, and callers receive that null
        // unchanged.
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("currentCurrencyID", null);
    }
    private final String getCurrentUser() {
        // Returns null when no user has been chosen yet.
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("currentUserID", null);
    }

    private final Boolean haveSyncAgents() {
        // Returns false when the preference has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("haveSyncAgents", false);
    }


}
