package com.midabex.homebuh;

import android.content.ContentProvider;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

/**
 * Content provider for the "homebuh.db" database; the nested interfaces hold the join clauses and
 * column lists used to query it.
 */
public class HomeBuhProvider extends ContentProvider {
    private static class DatabaseHelper extends SQLiteOpenHelper {
		Context m_context = null;
		
		DatabaseHelper(Context context) {
			
			// The schema version is 24; raising it makes onUpgrade run on existing installs. A new
			// step there must then test for oldVersion <= 24.
			super(context, "homebuh.db", null, 24);
	
			this.m_context = context;
				
			// setWriteAheadLoggingEnabled exists only from API 16, so older releases skip the call
			// and keep their default journal mode.
			if (Build.VERSION.SDK_INT >= 16) {
				// Keep the rollback journal instead of write-ahead logging
				setWriteAheadLoggingEnabled(false);
			}
		}
		@Override
	    public void onCreate(SQLiteDatabase db) {
	        // Order matters: tables must exist before indexes and triggers refer to them, and the
	        // triggers are in place before the default rows are inserted, so they fire on that
	        // insert.
	        executeBatch(db, getRaw(R.raw.create_tables, this.m_context));
        	executeBatch(db, getRaw(R.raw.create_indexes, this.m_context));
	        executeBatch(db, getRaw(R.raw.create_triggers, this.m_context));
	        executeBatch(db, getRaw(R.raw.insert_default, this.m_context));
	        
	    }
 
	    @Override
	    public SQLiteDatabase getWritableDatabase() {
	    	SQLiteDatabase db = super.getWritableDatabase();
	    	db.execSQL("PRAGMA recursive_triggers = 1");
	    	return db;
	    }    
	    
        // Runs ";;"-separated statements in one transaction; statements starting with '-' are skipped
        public void executeBatch(SQLiteDatabase db, String query) {
        	
        	db.beginTransaction();
			try {
				// Statements are split on ";;" rather than ";" so a single ";" can stay inside a
				// statement, such as a trigger body. The whole script runs in one transaction, so
				// any failing statement rolls back every statement before it.
				for (String sentence : query.split(";;")) {
					sentence = sentence.trim();
					// Blank pieces and pieces whose first character, after trimming, is '-' are
					// skipped. A piece that begins with a "--" comment is dropped whole, even if
					// SQL follows the comment.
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
        	// Every "nameid" in the script is replaced with name_id as plain text, not as a bound
        	// parameter, so name_id is pasted into the SQL exactly as given. For example, "1"
        	// turns "nameid" into 1.
        	executeBatch(db, getRaw(R.raw.new_user_def, this.m_context).replace("nameid", name_id));
        }
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        Log.w("HomeBuh", "Upgrading database from version " + oldVersion + " to " + newVersion);
	        // Each step runs when the stored version is at or below its bound, so the steps fall
	        // through in order. Upgrading from version 3, for instance, runs every step from the
	        // "<= 3" check onward, and each later script can rely on the earlier ones having run.
	        // The bounds skip some versions, such as 5 to 7, 11 and 20; an old version in those
	        // gaps runs only the next step up.
	        if (oldVersion<=2){
	        	executeBatch(db, getRaw(R.raw.fix_1, this.m_context));
	        }
	        if (oldVersion<=3){
	        	// The defaults script runs once for each of the user ids 1 and 2.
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
	        	executeBatch(db, getRaw(R.raw.fix_22, this.m_context));
	        	// The accounts-details script runs after fix_22 in the same step, and it is the
	        	// last work of the upgrade.
	        	executeBatch(db, getRaw(R.raw.update_accounts_details, this.m_context));
	        }
	    }
	}
	
	/**
	 * Accounts joined with AccountsDetailsByDate, one row per account and date entry.
	 * PROJECTION_SUM starts with "Count" in place of the id, name and date columns, for totals
	 * across accounts.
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
	 * Rate joined with Currency through MyCurrency. The inner join drops rates whose currency row
	 * is missing.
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
	 * The Currency table is joined twice, under the aliases CUR_IN and CUR_OUT, so both sides of
	 * an exchange can be read in one row. Columns from the two copies must be qualified by alias.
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
	 * Same joins as ExchangeQuery, with only the id and the date, for grouping by date.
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
	 * "AccountIn_image" appears twice in PROJECTION.
	 */
	private static interface TransferQuery{
		public static final String TABLE = "AccountTransfer"+
				" JOIN Accounts as A_IN"+
				" ON (AccountTransfer.AccountIn = A_IN._id)"+
				" JOIN Accounts as A_OUT"+
				" ON (AccountTransfer.AccountOut = A_OUT._id)";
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
	            "AccountIn_image",
		};
	}
	private static interface AccountTransferGroupQuery{
		public static final String TABLE = "AccountTransfer"+
				" JOIN Accounts as A_IN"+
				" ON (AccountTransfer.AccountIn = A_IN._id)"+
				" JOIN Accounts as A_OUT"+
				" ON (AccountTransfer.AccountOut = A_OUT._id)";
		public static final String[] PROJECTION = new String[]{
				"_id",
				"MyDate"
		};
	}
	/**
	 * Category is joined a second time as C to reach the parent category. That join and the one to
	 * Units are LEFT joins, so rows with no parent or no unit are kept with nulls. These join
	 * strings use a tab before "LEFT JOIN Units", which SQL treats as whitespace.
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
	 * Unlike the plan-event queries, the Incomes and Expenses projections have no "NumCurrency"
	 * column.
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
	 * The group queries leave out the Units join and project only "_id", "MyDate" and "_sum", the
	 * columns needed for per-date totals.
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
	 * Planned entries carry "Period" and "Days" in place of "Rate" in their projections.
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
	 * Budget rows join only Category and its optional parent; they are not tied to an account.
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
	/**
	 * These interfaces give only a join clause, so callers must supply their own column list.
	 */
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
	 * Debts use inner joins to both Accounts and Category, so a debt whose account or category row
	 * is missing is not returned.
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
	 * Accounts.Name holds a Users id, and the inner join to AccountsDetails drops any account that
	 * has no details row.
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
