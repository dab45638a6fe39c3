/*
 * Defines the content-provider contract for a bookkeeping database: one authority string, a
 * content URI per table or derived view, Android MIME types, column-name constants, ORDER BY
 * fragments and unique-column lists. A static block chooses AUTHORITY when HomeBuh is initialized.
 * Every CONTENT_URI, at top level and in each nested class, is then built from it by Uri.parse, so
 * all URIs share that authority. The sort fragments are compile-time constant SQL. Several of them
 * name Accounts or Category columns, or the aliases C and Category, so they only work in queries
 * that bring those sources into scope under those names. The nested classes are never
 * instantiated; each one only groups constants.
 */
package com.midabex.homebuh;

import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Holder class: it is final and has a private constructor, so it has no instances or subclasses. A
 * nested class reads the non-constant field AUTHORITY, and that read initializes HomeBuh first, so
 * the static block has always run before any nested URI is parsed.
 */
public final class HomeBuh {
    /**
     * Not final, so it is not a compile-time constant and is never inlined; each reader fetches
     * the field at run time. It starts as the empty string and the static block overwrites it. A
     * Uri built from it keeps whatever value the field held at that moment.
     */
    public static String AUTHORITY = "";
	private HomeBuh() {
	}

	// Choose the content provider authority for the app variant
	static {
	    // Static initializers run in textual order. This block therefore runs after AUTHORITY gets
	    // its initial value and before the four URIs below are parsed. If those fields were moved
	    // above the block, they would be built from the initial value instead. The lowercased
	    // literal is then compared with two names.
	    String myAp = "homebuh".toLowerCase();
	    // The two checks are separate ifs, not else-if. The literals differ, so one string matches
	    // at most one of them and their order has no effect. As written, the first check matches
	    // and selects the HomeBuh provider. A "lite" value would pick the Lite provider, and any
	    // other text leaves AUTHORITY unchanged.
	    if (myAp.equals("homebuh")) AUTHORITY = "com.midabex.provider.HomeBuh";
	    if (myAp.equals("lite")) AUTHORITY = "com.midabex.provider.HomeBuhLite";
	    // Logs the chosen authority once, during class initialization, under the tag HomeBuh. A
	    // run can use this line to confirm which provider all URIs point at.
	    Log.i("HomeBuh","AUTHORITY="+AUTHORITY);

	}


    public static final Uri REPORTLIST_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/ReportList");
    public static final Uri BACKUPLIST_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/BackupList");
    public static final Uri PAYTABLELIST_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/PayTableList");
    public static final Uri SETTINGS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/Settings");

	/**
	 * Contract for the Units table. Like every nested class here, it implements BaseColumns, which
	 * adds the _ID and _COUNT column names, and its private constructor prevents instances.
	 */
	public static final class Units implements BaseColumns {

		private Units() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/Units");

		/**
		 * Follows Android's MIME convention: the vnd.android.cursor.dir prefix describes a result
		 * of many rows. The item constant below uses the same subtype for a single row.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.units";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.units";

		public static final String NAME = "Name";
		public static final String UNIT = "Unit";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";

		/**
		 * An ORDER BY fragment. SQLite's NOCASE collation folds ASCII letters only, so "kg" and
		 * "KG" sort as equal, while non-ASCII letters keep case-sensitive order.
		 */
		public static final String DEFAULT_SORT_ORDER = UNIT + " COLLATE NOCASE";

		public static final String TABLE_NAME = "Units";

		/**
		 * An array built from the NAME and UNIT constants, so it stays in step if those strings
		 * change. Many classes below set this field to null instead, so a reader must check for
		 * null before iterating.
		 */
		public static final String[] UNIQUE_COLUMNS = { NAME, UNIT };
	}

	/**
	 * Contract for StartBalans. Its columns pair AccountSB and NumCurrency with a StartBalans
	 * value and a date.
	 */
	public static final class StartBalans implements BaseColumns {

		private StartBalans() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/StartBalans");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.startbalans";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.startbalans";

		public static final String MYDATE = "MyDate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String NUMCURRENCY = "NumCurrency";
		public static final String STARTBALANS = "StartBalans";
		public static final String ACCOUNTSB = "AccountSB";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";

		/**
		 * Expands to "AccountSB, NumCurrency": rows group by account, and within one account they
		 * are ordered by currency number.
		 */
		public static final String DEFAULT_SORT_ORDER = ACCOUNTSB + ", "
				+ NUMCURRENCY;

		public static final String TABLE_NAME = "StartBalans";

		/**
		 * Same two columns, in the same order, as the default sort. Rows in default order
		 * therefore arrive grouped by this key.
		 */
		public static final String[] UNIQUE_COLUMNS = { ACCOUNTSB, NUMCURRENCY };
	}

	/**
	 * Contract for Rate. Each Rate value is tied to a currency (MyCurrency, with the MyCurrency_id
	 * companion) and to MyDate.
	 */
	public static final class Rate implements BaseColumns {

		private Rate() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/Rate");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.rate";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.rate";

		public static final String MYCURRENCY = "MyCurrency";
		public static final String MYCURRENCY_ID = "MyCurrency_id";
		public static final String MYDATE = "MyDate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String RATE = "Rate";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";

		/**
		 * Expands to "MyDate desc, MyCurrency": newest dates first, and within one date the
		 * currencies ascend.
		 */
		public static final String DEFAULT_SORT_ORDER = MYDATE + " desc, "
				+ MYCURRENCY;

		public static final String TABLE_NAME = "Rate";

		/**
		 * The pair listed here, currency and date, is the same pair the default order sorts by, in
		 * reverse order of significance.
		 */
		public static final String[] UNIQUE_COLUMNS = { MYCURRENCY, MYDATE };
	}

	/**
	 * Contract for PlanIncomesEvent. It shares the account, category, money and unit columns with
	 * PlanIncomes. It adds RATE and has no ACTIVE, PERIOD, DAYS, DELETED or LASTCHANGE names.
	 * Pairs such as Account and Account_id, or CategoryParent and CategoryParent_id, each give a
	 * name column together with its _id column.
	 */
	public static final class PlanIncomesEvent implements BaseColumns {

		private PlanIncomesEvent() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/PlanIncomesEvent");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.planincomesevent";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.planincomesevent";

		public static final String NUMCURRENCY = "NumCurrency";
		public static final String ACCOUNT = "Account";
		public static final String ACCOUNT_ID = "Account_id";
		public static final String CATEGORY = "Category";
		public static final String CATEGORY_PARENT = "CategoryParent";
		public static final String CATEGORY_ID = "Category_id";
		public static final String CATEGORY_PARENT_ID = "CategoryParent_id";
		public static final String MONEY = "Money";
		public static final String MYDATE = "MyDate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String NOTE = "Note";
		public static final String QUANTITY = "Quantity";
		public static final String UNIT = "Unit";
		public static final String UNIT_ID = "Unit_id";
		public static final String RATE = "Rate";

		/**
		 * Column name "_sum". The same text is declared in most of the money-carrying classes
		 * below.
		 */
		public static final String _SUM = "_sum";
		/**
		 * Null, not an empty array, so code that walks UNIQUE_COLUMNS for this class must test it
		 * first.
		 */
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * Ascending date, then Accounts.Account without case, then a category path. The CASE
		 * yields the child name alone when C.Category is null, and otherwise "parent / child":
		 * parent Food with child Bread sorts as "Food / Bread". The query must have Accounts,
		 * Category and a source aliased C in scope.
		 */
		public static final String DEFAULT_SORT_ORDER = MYDATE
				+ "," + Accounts.NAME_SORT_ORDER + ","
				+ "case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

		public static final String TABLE_NAME = "PlanIncomesEvent";

	}

	/**
	 * Contract for PlanExpensesEvent. Its column strings and sort order are the same as
	 * PlanIncomesEvent; only the table name, URI path and MIME subtype differ.
	 */
	public static final class PlanExpensesEvent implements BaseColumns {

		private PlanExpensesEvent() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/PlanExpensesEvent");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.planexpensesevent";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.planexpensesevent";

		public static final String NUMCURRENCY = "NumCurrency";
		public static final String ACCOUNT = "Account";
		public static final String ACCOUNT_ID = "Account_id";
		public static final String CATEGORY = "Category";
		public static final String CATEGORY_PARENT = "CategoryParent";
		public static final String CATEGORY_ID = "Category_id";
		public static final String CATEGORY_PARENT_ID = "CategoryParent_id";
		public static final String MONEY = "Money";
		public static final String MYDATE = "MyDate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String NOTE = "Note";
		public static final String QUANTITY = "Quantity";
		public static final String UNIT = "Unit";
		public static final String UNIT_ID = "Unit_id";
		public static final String RATE = "Rate";

		public static final String _SUM = "_sum";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * The same text as PlanIncomesEvent.DEFAULT_SORT_ORDER. Because it concatenates constants
		 * only, it is itself a compile-time constant and is inlined into every class that reads
		 * it.
		 */
		public static final String DEFAULT_SORT_ORDER = MYDATE
				+ "," + Accounts.NAME_SORT_ORDER + ","
				+ "case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

		public static final String TABLE_NAME = "PlanExpensesEvent";

	}

	/**
	 * Contract for PlanIncomes. It extends the event columns with ACTIVE, PERIOD and DAYS, plus
	 * DELETED and LASTCHANGE, and has no RATE.
	 */
	public static final class PlanIncomes implements BaseColumns {

		private PlanIncomes() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/PlanIncomes");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.planincomes";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.planincomes";

		public static final String NUMCURRENCY = "NumCurrency";
		public static final String ACCOUNT = "Account";
		public static final String ACCOUNT_ID = "Account_id";
		public static final String CATEGORY = "Category";
		public static final String CATEGORY_PARENT = "CategoryParent";
		public static final String CATEGORY_ID = "Category_id";
		public static final String CATEGORY_PARENT_ID = "CategoryParent_id";
		public static final String MONEY = "Money";
		public static final String MYDATE = "MyDate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String NOTE = "Note";
		public static final String QUANTITY = "Quantity";
		public static final String UNIT = "Unit";
		public static final String UNIT_ID = "Unit_id";
		public static final String ACTIVE = "Active";
		public static final String PERIOD = "Period";
		public static final String DAYS = "Days";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";
		public static final String _SUM = "_sum";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * Dates ascend here, unlike the Incomes and Expenses orders further down, which put the
		 * newest date first.
		 */
		public static final String DEFAULT_SORT_ORDER = MYDATE
				+ "," + Accounts.NAME_SORT_ORDER + ","
				+ "case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

		public static final String TABLE_NAME = "PlanIncomes";

	}

	/**
	 * Contract for PlanExpenses. It declares the same column strings and sort fragment as
	 * PlanIncomes, under its own table name and URI path.
	 */
	public static final class PlanExpenses implements BaseColumns {

		private PlanExpenses() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/PlanExpenses");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.planexpenses";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.planexpenses";

		public static final String NUMCURRENCY = "NumCurrency";
		public static final String ACCOUNT = "Account";
		public static final String ACCOUNT_ID = "Account_id";
		public static final String CATEGORY = "Category";
		public static final String CATEGORY_PARENT = "CategoryParent";
		public static final String CATEGORY_ID = "Category_id";
		public static final String CATEGORY_PARENT_ID = "CategoryParent_id";
		public static final String MONEY = "Money";
		public static final String MYDATE = "MyDate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String NOTE = "Note";
		public static final String QUANTITY = "Quantity";
		public static final String UNIT = "Unit";
		public static final String UNIT_ID = "Unit_id";
		public static final String ACTIVE = "Active";
		public static final String PERIOD = "Period";
		public static final String DAYS = "Days";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";
		public static final String _SUM = "_sum";
		public static final String[] UNIQUE_COLUMNS = null;

		public static final String DEFAULT_SORT_ORDER = MYDATE
				+ "," + Accounts.NAME_SORT_ORDER + ","
				+ "case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

		public static final String TABLE_NAME = "PlanExpenses";

	}

	/**
	 * Contract for Incomes. It carries RATE, DELETED and LASTCHANGE alongside the account,
	 * category, money and unit columns, and has no plan-schedule columns.
	 */
	public static final class Incomes implements BaseColumns {

		private Incomes() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/Incomes");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.incomes";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.incomes";

		public static final String NUMCURRENCY = "NumCurrency";
		public static final String ACCOUNT = "Account";
		public static final String ACCOUNT_ID = "Account_id";
		public static final String CATEGORY = "Category";
		public static final String CATEGORY_PARENT = "CategoryParent";
		public static final String CATEGORY_ID = "Category_id";
		public static final String CATEGORY_PARENT_ID = "CategoryParent_id";
		public static final String MONEY = "Money";
		public static final String MYDATE = "MyDate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String NOTE = "Note";
		public static final String QUANTITY = "Quantity";
		public static final String UNIT = "Unit";
		public static final String UNIT_ID = "Unit_id";
		public static final String RATE = "Rate";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * Expands to "MyDate desc,Accounts.NumAccountUser, Accounts.Account COLLATE NOCASE,case
		 * ... end COLLATE NOCASE". Newest date comes first. Within one date, rows order by
		 * NumAccountUser, then by account name without case, then by the parent / child category
		 * path.
		 */
		public static final String DEFAULT_SORT_ORDER = MYDATE
				+ " desc,"+Accounts.NUMBER_SORT_ORDER+", " + Accounts.NAME_SORT_ORDER + "," + "case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

		public static final String TABLE_NAME = "Incomes";

		/**
		 * Declared after TABLE_NAME here but before it elsewhere. All of these are constants, so
		 * their order inside the class has no effect.
		 */
		public static final String _SUM = "_sum";

	}

	/**
	 * Contract for Expenses. It declares the same column strings as Incomes under its own table
	 * name, URI path and MIME subtype.
	 */
	public static final class Expenses implements BaseColumns {

		private Expenses() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/Expenses");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.expenses";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.expenses";

		public static final String NUMCURRENCY = "NumCurrency";
		public static final String ACCOUNT = "Account";
		public static final String ACCOUNT_ID = "Account_id";
		public static final String CATEGORY = "Category";
		public static final String CATEGORY_PARENT = "CategoryParent";
		public static final String CATEGORY_ID = "Category_id";
		public static final String CATEGORY_PARENT_ID = "CategoryParent_id";
		public static final String MONEY = "Money";
		public static final String MYDATE = "MyDate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String NOTE = "Note";
		public static final String QUANTITY = "Quantity";
		public static final String UNIT = "Unit";
		public static final String UNIT_ID = "Unit_id";
		public static final String RATE = "Rate";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";
		public static final String _SUM = "_sum";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * The same text as Incomes.DEFAULT_SORT_ORDER, so both lists order identically.
		 */
		public static final String DEFAULT_SORT_ORDER = MYDATE
					+ " desc,"+ Accounts.NUMBER_SORT_ORDER+", " + Accounts.NAME_SORT_ORDER + "," + "case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

		public static final String TABLE_NAME = "Expenses";
	}

	/**
	 * Contract for IncomesGroup. It declares only MyDate and _sum besides BaseColumns, and its
	 * sort is qualified by the Incomes table name.
	 */
	public static final class IncomesGroup implements BaseColumns {

		private IncomesGroup() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/IncomesGroup");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.incomesgroup";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.incomesgroup";

		public static final String MYDATE = "MyDate";
		public static final String _SUM = "_sum";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * Expands to "Incomes.MyDate desc". The prefix requires Incomes to be in the FROM clause
		 * of the query this is applied to; otherwise SQLite reports no such column.
		 */
		public static final String DEFAULT_SORT_ORDER = Incomes.TABLE_NAME
				+ "." + MYDATE + " desc";

		public static final String TABLE_NAME = "IncomesGroup";

	}

	/**
	 * Contract for ExpensesGroup. It is built the same way as IncomesGroup, with the sort
	 * qualified by Expenses.TABLE_NAME.
	 */
	public static final class ExpensesGroup implements BaseColumns {

		private ExpensesGroup() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/ExpensesGroup");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.expensesgroup";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.expensesgroup";

		public static final String MYDATE = "MyDate";
		public static final String _SUM = "_sum";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * Expands to "Expenses.MyDate desc", so Expenses must be a source in the query.
		 */
		public static final String DEFAULT_SORT_ORDER = Expenses.TABLE_NAME
				+ "." + MYDATE + " desc";

		public static final String TABLE_NAME = "ExpensesGroup";

	}

	/**
	 * Contract for PlanIncomesGroup, with the date and sum columns only.
	 */
	public static final class PlanIncomesGroup implements BaseColumns {

		private PlanIncomesGroup() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/PlanIncomesGroup");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.planincomesgroup";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.planincomesgroup";

		public static final String MYDATE = "MyDate";
		public static final String _SUM = "_sum";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * Expands to "PlanIncomes.MyDate" with no direction, so it sorts ascending, the opposite
		 * of IncomesGroup.
		 */
		public static final String DEFAULT_SORT_ORDER = PlanIncomes.TABLE_NAME
				+ "." + MYDATE;

		public static final String TABLE_NAME = "PlanIncomesGroup";

	}

	/**
	 * Contract for PlanExpensesGroup, which pairs with PlanExpenses the way PlanIncomesGroup pairs
	 * with PlanIncomes.
	 */
	public static final class PlanExpensesGroup implements BaseColumns {

		private PlanExpensesGroup() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/PlanExpensesGroup");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.planexpensesgroup";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.planexpensesgroup";

		public static final String MYDATE = "MyDate";
		public static final String _SUM = "_sum";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * Expands to "PlanExpenses.MyDate", ascending.
		 */
		public static final String DEFAULT_SORT_ORDER = PlanExpenses.TABLE_NAME
				+ "." + MYDATE;

		public static final String TABLE_NAME = "PlanExpensesGroup";

	}

	/**
	 * Contract for ExchangeGroup. It has a MyDate column but no _SUM, unlike the other group
	 * classes.
	 */
	public static final class ExchangeGroup implements BaseColumns {

		private ExchangeGroup() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/ExchangeGroup");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.exchangegroup";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.exchangegroup";

		public static final String MYDATE = "MyDate";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * Expands to "Exchange.MyDate desc". Exchange is a separate class, so reading its constant
		 * declared further down involves no forward-reference rule.
		 */
		public static final String DEFAULT_SORT_ORDER = Exchange.TABLE_NAME
				+ "." + MYDATE + " desc";

		public static final String TABLE_NAME = "ExchangeGroup";

	}

	/**
	 * Contract for Exchange. Each row has two sides: MoneyIn with NumCurrencyIn, and MoneyOut with
	 * NumCurrencyOut, each currency with its _id companion, all against one Account.
	 */
	public static final class Exchange implements BaseColumns {

		private Exchange() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/Exchange");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.exchange";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.exchange";

		public static final String MYDATE = "MyDate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String MONEYIN = "MoneyIn";
		public static final String MONEYOUT = "MoneyOut";
		public static final String NUMCURRENCYIN_ID = "NumCurrencyIn_id";
		public static final String NUMCURRENCYIN = "NumCurrencyIn";
		public static final String NUMCURRENCYOUT = "NumCurrencyOut";
		public static final String NUMCURRENCYOUT_ID = "NumCurrencyOut_id";
		public static final String ACCOUNT = "Account";
		public static final String ACCOUNT_ID = "Account_id";
		public static final String NOTE = "Note";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * Unqualified "MyDate desc": newest first. It relies on only one source in the query
		 * having a MyDate column.
		 */
		public static final String DEFAULT_SORT_ORDER = MYDATE + " desc";

		public static final String TABLE_NAME = "Exchange";

	}

	/**
	 * Contract for CurrencyList. It holds currency naming columns (short, full, ticker) and an
	 * InetUpdate column.
	 */
	public static final class CurrencyList implements BaseColumns {

		private CurrencyList() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/CurrencyList");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.currencylist";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.currencylist";

		public static final String VALID = "ValId";
		/**
		 * The constant is named USERSORT, but the column text is "u_id"; the two spellings are not
		 * derived from each other.
		 */
		public static final String USERSORT = "u_id";
		public static final String NAMECURRENCY = "NameCurrency";
		public static final String NAMESHORT = "NameShort";
		public static final String NAMEFULL = "NameFull";
		public static final String NAMETICKER = "NameTicker";
		public static final String INETUPDATE = "InetUpdate";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * Expands to "u_id, namecurrency". The lowercase spelling still matches NameCurrency
		 * because SQLite compares column names case-insensitively.
		 */
		public static final String DEFAULT_SORT_ORDER = USERSORT + ", "
				+ "namecurrency";

		public static final String TABLE_NAME = "CurrencyList";

	}

	/**
	 * Contract for DebtorsBack. Its columns mirror Debtors for amounts, dates and accounts, plus a
	 * CiklDebt column.
	 */
	public static final class DebtorsBack implements BaseColumns {

		private DebtorsBack() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/DebtorsBack");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.debtorsback";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.debtorsback";

		public static final String NUMCURRENCY = "NumCurrency";
		public static final String ACCOUNT = "Account";
		public static final String ACCOUNT_ID = "Account_id";
		public static final String MYDATE = "MyDate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String MONEY = "Money";
		public static final String NOTE = "Note";
		public static final String RATE = "Rate";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";
		public static final String CIKLDEBT = "CiklDebt";
		public static final String _SUM = "_sum";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * Expands to "CiklDebt, MyDate desc": rows group by ascending CiklDebt value, and within
		 * each group the newest date comes first.
		 */
		public static final String DEFAULT_SORT_ORDER = CIKLDEBT + ", "
				+ MYDATE + " desc";

		public static final String TABLE_NAME = "DebtorsBack";

	}

	/**
	 * Contract for Debtors. Besides amounts and dates, it names three sum columns (_sum,
	 * _sum_returned, _sum_rest) and reminder, percent, type, status, close-date and total columns.
	 */
	public static final class Debtors implements BaseColumns {

		private Debtors() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/Debtors");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.debtors";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.debtors";

		public static final String NUMCURRENCY = "NumCurrency";
		public static final String ACCOUNT = "Account";
		public static final String ACCOUNT_ID = "Account_id";
		public static final String CATEGORY = "Category";
		public static final String CATEGORY_ID = "Category_id";
		public static final String MYDATE = "MyDate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String RATE = "Rate";
		public static final String MONEY = "Money";
		public static final String NOTE = "Note";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";
		public static final String _SUM = "_sum";
		public static final String _SUM_RETURNED = "_sum_returned";
		public static final String _SUM_REST = "_sum_rest";
		public static final String[] UNIQUE_COLUMNS = null;

		public static final String REMINDER = "Reminder";
		public static final String DATEREMIND = "DateRemind";

		public static final String DEBTPERCENT = "DebtPercent";
		public static final String PERCENTSTR = "PercentStr";

		public static final String DEBTTYPEANN = "DebtTypeAnn";
		public static final String DEBTSTATUS = "DebtStatus";
		public static final String DATECLOSE = "DateClose";

		public static final String TOTAL = "Total";

		public static final String PERCENTPERIOD = "PercentPeriod";
		public static final String PERCENTPERIODSTR = "PercentPeriodStr";

		/**
		 * Expands to "MyDate desc,Accounts.Account COLLATE NOCASE, Category.Category COLLATE
		 * NOCASE". Here Category resolves to the nested class HomeBuh.Category, not to the field
		 * CATEGORY, because Java names are case-sensitive. Unlike Incomes, no parent path is
		 * built.
		 */
		public static final String DEFAULT_SORT_ORDER = MYDATE
				+ " desc," + Accounts.NAME_SORT_ORDER + ", " + Category.TABLE_NAME + "." + Category.CATEGORY + " COLLATE NOCASE";

		public static final String TABLE_NAME = "Debtors";

	}

	/**
	 * Contract for CreditorsBack. It is the Creditors counterpart of DebtorsBack, with CiklCred in
	 * place of CiklDebt.
	 */
	public static final class CreditorsBack implements BaseColumns {

		private CreditorsBack() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/CreditorsBack");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.creditorsback";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.creditorsback";

		public static final String NUMCURRENCY = "NumCurrency";
		public static final String ACCOUNT = "Account";
		public static final String ACCOUNT_ID = "Account_id";
		public static final String MYDATE = "MyDate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String MONEY = "Money";
		public static final String NOTE = "Note";
		public static final String RATE = "Rate";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";
		public static final String CIKLCRED = "CiklCred";
		public static final String _SUM = "_sum";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * Expands to "CiklCred, MyDate desc": grouped by CiklCred, newest first within each group.
		 */
		public static final String DEFAULT_SORT_ORDER = CIKLCRED + ", "
				+ MYDATE + " desc";

		public static final String TABLE_NAME = "CreditorsBack";

	}

	/**
	 * Contract for Creditors. It declares the same column strings as Debtors, including the three
	 * sum names and the percent and status columns.
	 */
	public static final class Creditors implements BaseColumns {

		private Creditors() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/Creditors");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.creditors";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.creditors";

		public static final String NUMCURRENCY = "NumCurrency";
		public static final String ACCOUNT = "Account";
		public static final String ACCOUNT_ID = "Account_id";
		public static final String CATEGORY = "Category";
		public static final String CATEGORY_ID = "Category_id";
		public static final String MYDATE = "MyDate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String RATE = "Rate";
		public static final String MONEY = "Money";
		public static final String NOTE = "Note";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";
		public static final String _SUM = "_sum";
		public static final String _SUM_RETURNED = "_sum_returned";
		public static final String _SUM_REST = "_sum_rest";
		public static final String[] UNIQUE_COLUMNS = null;

		public static final String REMINDER = "Reminder";
		public static final String DATEREMIND = "DateRemind";

		public static final String DEBTPERCENT = "DebtPercent";
		public static final String PERCENTSTR = "PercentStr";

		public static final String DEBTTYPEANN = "DebtTypeAnn";
		public static final String DEBTSTATUS = "DebtStatus";
		public static final String DATECLOSE = "DateClose";

		public static final String TOTAL = "Total";

		public static final String PERCENTPERIOD = "PercentPeriod";
        public static final String PERCENTPERIODSTR = "PercentPeriodStr";

		/**
		 * The same text as Debtors.DEFAULT_SORT_ORDER, so the query needs both Accounts and
		 * Category as sources.
		 */
		public static final String DEFAULT_SORT_ORDER = MYDATE
				+ " desc," + Accounts.NAME_SORT_ORDER + ", " + Category.TABLE_NAME + "." + Category.CATEGORY + " COLLATE NOCASE";

		public static final String TABLE_NAME = "Creditors";

	}

	/**
	 * Contract for DebtorsGroup, with date and sum columns only.
	 */
	public static final class DebtorsGroup implements BaseColumns {

		private DebtorsGroup() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/DebtorsGroup");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.debtorsgroup";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.debtorsgroup";

		public static final String MYDATE = "MyDate";
		public static final String _SUM = "_sum";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * Expands to "Debtors.MyDate desc", so Debtors must appear in the query.
		 */
		public static final String DEFAULT_SORT_ORDER = Debtors.TABLE_NAME
				+ "." + MYDATE + " desc";

		public static final String TABLE_NAME = "DebtorsGroup";

	}

	/**
	 * Contract for CreditorsGroup, the Creditors counterpart of DebtorsGroup.
	 */
	public static final class CreditorsGroup implements BaseColumns {

		private CreditorsGroup() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/CreditorsGroup");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.creditorsgroup";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.creditorsgroup";

		public static final String MYDATE = "MyDate";
		public static final String _SUM = "_sum";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * Expands to "Creditors.MyDate desc".
		 */
		public static final String DEFAULT_SORT_ORDER = Creditors.TABLE_NAME
				+ "." + MYDATE + " desc";

		public static final String TABLE_NAME = "CreditorsGroup";

	}

	/**
	 * Contract for Category. It defines one table name but seven URIs: the base path and six
	 * filtered paths. Each URI has its own dir and item MIME type, so a provider can report a type
	 * for every path.
	 */
	public static final class Category implements BaseColumns {

		private Category() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/Category");

		/**
		 * The path text differs from the constant names: CATEGORYEXPENSES_URI ends in
		 * /CategoryExpenses, and DEBTORS_URI further down ends in /CategoryDebtors.
		 */
		public static final Uri CATEGORYEXPENSES_URI = Uri.parse("content://"
				+ AUTHORITY + "/CategoryExpenses");
		public static final Uri CATEGORYINCOMES_URI = Uri.parse("content://"
				+ AUTHORITY + "/CategoryIncomes");

		public static final Uri SUBCATEGORYEXPENSES_URI = Uri
				.parse("content://" + AUTHORITY + "/SubCategoryExpenses");
		public static final Uri SUBCATEGORYINCOMES_URI = Uri.parse("content://"
				+ AUTHORITY + "/SubCategoryIncomes");

		public static final Uri DEBTORS_URI = Uri.parse("content://"
				+ AUTHORITY + "/CategoryDebtors");
		public static final Uri CREDITORS_URI = Uri.parse("content://"
				+ AUTHORITY + "/CategoryCreditors");

		/**
		 * Seven dir types follow, one per URI above, each with a distinct subtype.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.category";
		public static final String CATEGORYEXPENSES_TYPE = "vnd.android.cursor.dir/vnd.solrara.categoryexpenses";
		public static final String SUBCATEGORYEXPENSES_TYPE = "vnd.android.cursor.dir/vnd.solrara.subcategoryexpenses";
		public static final String CATEGORYINCOMES_TYPE = "vnd.android.cursor.dir/vnd.solrara.categoryincomes";
		public static final String SUBCATEGORYINCOMES_TYPE = "vnd.android.cursor.dir/vnd.solrara.subcategoryincomes";
		public static final String DEBTORS_TYPE = "vnd.android.cursor.dir/vnd.solrara.categorydebtors";
		public static final String CREDITORS_TYPE = "vnd.android.cursor.dir/vnd.solrara.categorycreditors";

		/**
		 * Seven matching item types, using the same subtypes as the dir types in the same order.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.category";
		public static final String CATEGORYEXPENSES_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.categoryexpenses";
		public static final String SUBCATEGORYEXPENSES_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.subcategoryexpenses";
		public static final String CATEGORYINCOMES_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.categoryincomes";
		public static final String SUBCATEGORYINCOMES_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.subcategoryincomes";
		public static final String DEBTORS_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.categorydebtors";
		public static final String CREDITORS_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.categorycreditors";

		public static final String NAME = "Name";
		public static final String PARENT = "Parent";
		public static final String UNIT = "Unit";
		public static final String DELETED = "Deleted";
		public static final String HIDDEN = "Hidden";
		public static final String LASTCHANGE = "LastChange";
		/**
		 * Column holding one of the five int codes below. UNIVERSAL is 0, and the income, expense,
		 * debtor and creditor codes run from 1 to 4.
		 */
		public static final String CATEGORYTYPE = "CategoryType";
		public static final int CATEGORYTYPE_UNIVERSAL = 0;
		public static final int CATEGORYTYPE_INCOME = 1;
		public static final int CATEGORYTYPE_EXPENSE = 2;
		public static final int CATEGORYTYPE_DEBTORS = 3;
		public static final int CATEGORYTYPE_CREDITORS = 4;
		/**
		 * The column text equals TABLE_NAME. That is why the sort fragments elsewhere read
		 * "Category.Category": table Category, column Category.
		 */
		public static final String CATEGORY = "Category";
		public static final String SUB = "Sub";
		/**
		 * Expands to an unqualified "Category COLLATE NOCASE". It works only where a single source
		 * in the query has a Category column.
		 */
		public static final String DEFAULT_SORT_ORDER = CATEGORY
				+ " COLLATE NOCASE";
		/**
		 * Four column names, from the NAME, PARENT, CATEGORYTYPE and CATEGORY constants.
		 */
		public static final String[] UNIQUE_COLUMNS = { NAME, PARENT,
				CATEGORYTYPE, CATEGORY };

		public static final String TABLE_NAME = "Category";

	}

	/**
	 * Contract for BudgetInc. COPY_URI adds a second path, BudgetIncCopy, under the same
	 * authority. The columns cover year, month, category and parent, currency, and the MoneyPlan,
	 * Actual, Executed and Remain values.
	 */
	public static final class BudgetInc implements BaseColumns {

		private BudgetInc() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/BudgetInc");

		public static final Uri COPY_URI = Uri.parse("content://" + AUTHORITY
				+ "/BudgetIncCopy");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.budgetinc";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.budgetinc";

		public static final String NAME = "Name";
		public static final String MYYEAR = "MyYear";
		public static final String MYMONTH = "MyMonth";
		public static final String CATEGORY = "Category";
		public static final String CATEGORY_ID = "Category_id";
		public static final String CATEGORY_PARENT_ID = "CategoryParent_id";
		public static final String CATEGORY_PARENT = "CategoryParent";
		public static final String NUMCURRENCY = "NumCurrency";
		public static final String MONEYPLAN = "MoneyPlan";
		public static final String ACTUAL = "Actual";
		public static final String EXECUTED = "Executed";
		public static final String REMAIN = "Remain";
		public static final String NOTE = "Note";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";
		public static final String _SUM = "_sum";
		/**
		 * The constant is named _SUM_ACTUAL, but its text is "SumActual", with no leading
		 * underscore, unlike _SUM.
		 */
		public static final String _SUM_ACTUAL = "SumActual";
		/**
		 * Five columns: a row is identified by name, category, currency, year and month together.
		 */
		public static final String[] UNIQUE_COLUMNS = { NAME, CATEGORY,
				NUMCURRENCY, MYYEAR, MYMONTH };

		/**
		 * Expands to "MyYear desc, MyMonth desc, case ... end COLLATE NOCASE": the highest year
		 * first, the highest month within it next, then the parent / child category path, which
		 * needs sources Category and C.
		 */
		public static final String DEFAULT_SORT_ORDER = MYYEAR + " desc, "
				+ MYMONTH + " desc, " + "case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

		public static final String TABLE_NAME = "BudgetInc";

	}

	/**
	 * Contract for BudgetExp. It declares the same column strings, unique list and sort as
	 * BudgetInc, with its own copy path BudgetExpCopy.
	 */
	public static final class BudgetExp implements BaseColumns {

		private BudgetExp() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/BudgetExp");
		public static final Uri COPY_URI = Uri.parse("content://" + AUTHORITY
				+ "/BudgetExpCopy");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.budgetexp";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.budgetexp";

		public static final String NAME = "Name";
		public static final String MYYEAR = "MyYear";
		public static final String MYMONTH = "MyMonth";
		public static final String CATEGORY = "Category";
		public static final String CATEGORY_ID = "Category_id";
		public static final String CATEGORY_PARENT_ID = "CategoryParent_id";
		public static final String CATEGORY_PARENT = "CategoryParent";
		public static final String NUMCURRENCY = "NumCurrency";
		public static final String MONEYPLAN = "MoneyPlan";
		public static final String ACTUAL = "Actual";
		public static final String EXECUTED = "Executed";
		public static final String REMAIN = "Remain";
		public static final String NOTE = "Note";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";
		public static final String _SUM = "_sum";
		public static final String _SUM_ACTUAL = "SumActual";
		public static final String[] UNIQUE_COLUMNS = { NAME, CATEGORY,
				NUMCURRENCY, MYYEAR, MYMONTH };

		public static final String DEFAULT_SORT_ORDER = MYYEAR + " desc, "
				+ MYMONTH + " desc, " + "case when C.Category is null then Category.Category else C.Category || ' / ' || Category.Category end COLLATE NOCASE";

		public static final String TABLE_NAME = "BudgetExp";

	}

	/**
	 * Contract for AccountTransfer. A row moves MyMoney in one NumCurrency from AccountOut to
	 * AccountIn, and each side has an _id companion.
	 */
	public static final class AccountTransfer implements BaseColumns {

		private AccountTransfer() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/AccountTransfer");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.accounttransfer";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.accounttransfer";

		public static final String NUMCURRENCY = "NumCurrency";
		public static final String ACCOUNTIN = "AccountIn";
		public static final String ACCOUNTIN_ID = "AccountIn_id";
		/**
		 * Derived name: "AccountIn" + "_image" gives "AccountIn_image". The OUT variant gives
		 * "AccountOut_image" the same way.
		 */
		public static final String ACCOUNTIN_IMAGE = ACCOUNTIN + "_image";
		public static final String ACCOUNTOUT = "AccountOut";
		public static final String ACCOUNTOUT_ID = "AccountOut_id";
		public static final String ACCOUNTOUT_IMAGE = ACCOUNTOUT + "_image";
		public static final String MYMONEY = "MyMoney";
		public static final String MYDATE = "MyDate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String NOTE = "Note";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";
		public static final String[] UNIQUE_COLUMNS = null;

		public static final String DEFAULT_SORT_ORDER = MYDATE + " desc";

		public static final String TABLE_NAME = "AccountTransfer";

	}

	/**
	 * Contract for AccountTransferGroup, with a date column only.
	 */
	public static final class AccountTransferGroup implements BaseColumns {

		private AccountTransferGroup() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/AccountTransferGroup");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.accounttransfergroup";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.accounttransfergroup";

		public static final String MYDATE = "MyDate";
		public static final String[] UNIQUE_COLUMNS = null;

		/**
		 * Expands to "AccountTransfer.MyDate desc", so AccountTransfer must be in the query.
		 */
		public static final String DEFAULT_SORT_ORDER = AccountTransfer.TABLE_NAME
				+ "." + MYDATE + " desc";

		public static final String TABLE_NAME = "AccountTransferGroup";

	}

	/**
	 * Contract for Currency. Its CurrencyList column has the same text as the CurrencyList table
	 * name, and mRate is the only name here starting with a lowercase letter.
	 */
	public static final class Currency implements BaseColumns {

		private Currency() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/Currency");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.currency";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.currency";

		public static final String CURRENCYLIST = "CurrencyList";
		public static final String NUMCURRENCYUSER = "NumCurrencyUser";
		public static final String NAMECURRENCY = "NameCurrency";
		public static final String NAMESHORT = "NameShort";
		public static final String NAMEFULL = "NameFull";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";
		public static final String MRATE = "mRate";
		public static final String CURDEFAULT = "CurDefault";
		/**
		 * Built with an explicit new String[]; it holds the same kind of array as the brace
		 * initializers elsewhere.
		 */
		public static final String[] UNIQUE_COLUMNS = new String[] { CURRENCYLIST };

		/**
		 * Ascending by NumCurrencyUser, with no tie-breaker.
		 */
		public static final String DEFAULT_SORT_ORDER = NUMCURRENCYUSER;

		public static final String TABLE_NAME = "Currency";

	}

	/**
	 * Contract for Sync: ClientID and LastSync only. It has no DELETED, LASTCHANGE or
	 * UNIQUE_COLUMNS fields, so code reading those per class must skip it.
	 */
	public static final class Sync implements BaseColumns {

		private Sync() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/Sync");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.sync";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.sync";

		public static final String CLIENTID = "ClientID";
		public static final String LASTSYNC = "LastSync";

		public static final String DEFAULT_SORT_ORDER = CLIENTID;

		public static final String TABLE_NAME = "Sync";

	}

	/**
	 * Contract for AccountsDetailsDates: one account per date, with a date description and a
	 * Deleted flag.
	 */
	public static final class AccountsDetailsDates implements BaseColumns {

		private AccountsDetailsDates() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/AccountsDetailsDates");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.accountsdetailsdates";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.accountsdetailsdates";

		public static final String ACCOUNT = "Account";
		public static final String MYDATE = "MyDate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String DELETED = "Deleted";
		/**
		 * Expands to "Account,Mydate desc". The lowercase d still resolves to MyDate because
		 * SQLite matches column names case-insensitively.
		 */
		public static final String DEFAULT_SORT_ORDER = ACCOUNT + ","
				+ "Mydate desc";

		public static final String[] UNIQUE_COLUMNS = { ACCOUNT, MYDATE };

		public static final String TABLE_NAME = "AccountsDetailsDates";

	}

	/**
	 * Contract for AccountsDetailsByDateSum. It has only a dir MIME type and no item type or
	 * UNIQUE_COLUMNS. Its columns are a Count and one total per movement kind, from StartBalans
	 * through Other, plus Total.
	 */
	public static final class AccountsDetailsByDateSum implements BaseColumns {

		private AccountsDetailsByDateSum() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/AccountsDetailsByDateSum");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.accountsdetailsbydatesum";

		public static final String COUNT = "Count";
		public static final String STARTBALANCE = "StartBalans";
		public static final String INCOMES = "Incomes";
		public static final String EXPENSES = "Expenses";
		public static final String DEBTORS = "Debtors";
		public static final String CREDITORS = "Creditors";
		public static final String DEBTORSBACK = "DebtorsBack";
		public static final String CREDITORSBACK = "CreditorsBack";
		public static final String EXCHANGE = "Exchange";
		public static final String ACCOUNTTRANSFER = "AccountTransfer";
		public static final String OTHER = "Other";
		public static final String TOTAL = "Total";

		/**
		 * Null rather than a fragment. In Java, concatenating it would insert the text "null", so
		 * callers must test it before building SQL.
		 */
		public static final String DEFAULT_SORT_ORDER = null;

		public static final String TABLE_NAME = "AccountsDetailsByDateSum";

	}

	/**
	 * Contract for AccountsDetailsByDate: the same per-kind totals as the sum view, split by
	 * currency, account and date.
	 */
	public static final class AccountsDetailsByDate implements BaseColumns {

		private AccountsDetailsByDate() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/AccountsDetailsByDate");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.accountsdetailsbydate";

		public static final String CURRENCY = "Currency";
		/**
		 * The text is "Mydate", which differs in case from the "MyDate" used elsewhere. SQL
		 * accepts either spelling, but Java String.equals on column names does not, so name
		 * matching should use this constant.
		 */
		public static final String MYDATE = "Mydate";
		public static final String MYDATE_DESCR = "MyDateDescr";
		public static final String ACCOUNT = "Account";
		public static final String DELETED = "Deleted";
		public static final String STARTBALANCE = "StartBalans";
		public static final String INCOMES = "Incomes";
		public static final String EXPENSES = "Expenses";
		public static final String DEBTORS = "Debtors";
		public static final String CREDITORS = "Creditors";
		public static final String DEBTORSBACK = "DebtorsBack";
		public static final String CREDITORSBACK = "CreditorsBack";
		public static final String EXCHANGE = "Exchange";
		public static final String ACCOUNTTRANSFER = "AccountTransfer";
		public static final String OTHER = "Other";
		public static final String TOTAL = "Total";

		/**
		 * Expands to "Currency,Mydate desc,Accounts.NumAccountUser, Accounts.Account". The last
		 * key has no NOCASE, so SQLite's default BINARY order applies and "Zeta" sorts before
		 * "alpha".
		 */
		public static final String DEFAULT_SORT_ORDER = CURRENCY + ","
				+ MYDATE + " desc,"+Accounts.NUMBER_SORT_ORDER+", " + Accounts.TABLE_NAME + "." + Accounts.ACCOUNT;

		/**
		 * Three columns, in the same order as the three leading sort keys.
		 */
		public static final String[] UNIQUE_COLUMNS = { CURRENCY, ACCOUNT,
				MYDATE };

		public static final String TABLE_NAME = "AccountsDetailsByDate";

	}

	/**
	 * Contract for AccountsDetails: per-kind totals per account and currency, without dates.
	 */
	public static final class AccountsDetails implements BaseColumns {

		private AccountsDetails() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/AccountsDetails");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.accountsdetails";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.accountsdetails";

		public static final String CURRENCY = "Currency";
		public static final String ACCOUNT = "Account";
		public static final String DELETED = "Deleted";
		public static final String STARTBALANS = "StartBalans";
		public static final String INCOMES = "Incomes";
		public static final String EXPENSES = "Expenses";
		public static final String DEBTORS = "Debtors";
		public static final String CREDITORS = "Creditors";
		public static final String DEBTORSBACK = "DebtorsBack";
		public static final String CREDITORSBACK = "CreditorsBack";
		public static final String EXCHANGE = "Exchange";
		public static final String ACCOUNTTRANSFER = "AccountTransfer";
		public static final String OTHER = "Other";
		public static final String TOTAL = "Total";

		/**
		 * Expands to "Account,Currency": account first, currency within it. This is the reverse of
		 * the order in UNIQUE_COLUMNS.
		 */
		public static final String DEFAULT_SORT_ORDER = ACCOUNT + ","
				+ CURRENCY;

		public static final String[] UNIQUE_COLUMNS = { CURRENCY, ACCOUNT };

		public static final String TABLE_NAME = "AccountsDetails";

	}

	/**
	 * Contract for AccountsDetailsSum. It uses the same total columns as AccountsDetailsByDateSum,
	 * spelled STARTBALANS here, with a dir type only.
	 */
	public static final class AccountsDetailsSum implements BaseColumns {

		private AccountsDetailsSum() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/AccountsDetailsSum");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.accountsdetailssum";

		public static final String COUNT = "Count";
		public static final String STARTBALANS = "StartBalans";
		public static final String INCOMES = "Incomes";
		public static final String EXPENSES = "Expenses";
		public static final String DEBTORS = "Debtors";
		public static final String CREDITORS = "Creditors";
		public static final String DEBTORSBACK = "DebtorsBack";
		public static final String CREDITORSBACK = "CreditorsBack";
		public static final String EXCHANGE = "Exchange";
		public static final String ACCOUNTTRANSFER = "AccountTransfer";
		public static final String OTHER = "Other";
		public static final String TOTAL = "Total";

		/**
		 * Null as in AccountsDetailsByDateSum, with the same need to check before appending.
		 */
		public static final String DEFAULT_SORT_ORDER = null;

		public static final String TABLE_NAME = "AccountsDetailsSum";

	}

	/**
	 * Contract for Accounts. Its two sort fragments are reused by the Plan, Incomes, Expenses,
	 * Debtors, Creditors and AccountsDetailsByDate orders.
	 */
	public static final class Accounts implements BaseColumns {

		private Accounts() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/Accounts");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.account";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.account";

		public static final String NAME = "Name";
		public static final String NAME_ID = "Name_id";
		public static final String ACCOUNT = "Account";
		public static final String NUMACCOUNTUSER = "NumAccountUser";
		public static final String IMAGE = "Image";
		public static final String NOTE = "Note";
		public static final String DELETED = "Deleted";
		public static final String HIDDEN = "Hidden";
		public static final String LASTCHANGE = "LastChange";
		/**
		 * The pair of column names Name and Account.
		 */
		public static final String[] UNIQUE_COLUMNS = { NAME, ACCOUNT };
		/**
		 * Expands to "Accounts.NumAccountUser". It reads TABLE_NAME before that field's
		 * declaration. Java allows this because the reference is qualified, and TABLE_NAME is a
		 * constant whose value is known at compile time.
		 */
		public static final String NUMBER_SORT_ORDER = Accounts.TABLE_NAME + "."
				+ NUMACCOUNTUSER;

		/**
		 * Expands to "Accounts.Account COLLATE NOCASE". Its prefix requires Accounts, under that
		 * name, in every query that uses it.
		 */
		public static final String NAME_SORT_ORDER = Accounts.TABLE_NAME + "." + ACCOUNT
				+ " COLLATE NOCASE";

		public static final String TABLE_NAME = "Accounts";

	}

	/**
	 * Contract for Users. It names credential, reminder and report columns, plus a LastUser
	 * column.
	 */
	public static final class Users implements BaseColumns {

		private Users() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/Users");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solrara.user";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solrara.user";

		public static final String NAME = "Name";
		public static final String PASSWORD = "Password";
		public static final String TRUEPASS = "TruePass";
		public static final String REMINDQUESTION = "RemindQuestion";
		public static final String REMINDANSWER = "RemindAnswer";
		public static final String PASSEXISTS = "PassExists";
		public static final String REPORT = "Report";
		public static final String LASTUSER = "LastUser";
		public static final String DELETED = "Deleted";
		public static final String LASTCHANGE = "LastChange";
		/**
		 * Expands to "Name COLLATE NOCASE": user names ordered alphabetically, ignoring ASCII
		 * case.
		 */
		public static final String DEFAULT_SORT_ORDER = NAME + " COLLATE NOCASE";

		/**
		 * A single column, Name.
		 */
		public static final String[] UNIQUE_COLUMNS = { NAME };

		public static final String TABLE_NAME = "Users";

	}

}
