package com.midabex.homebuh;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public class HomeBuhProvider extends ContentProvider {
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private DatabaseHelper mOpenHelper = null;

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
			id = db.insert(tbl, null, v);
		}
		catch(Exception e){
			Log.e("HomeBuh", "Insert error: " + e.getMessage());
		}
		// SQLiteDatabase.insert returns -1 on failure, and id stays 0 if it threw, so only a
		// positive id means a row was added.
		if (id > 0) {
			Uri rUri=ContentUris.withAppendedId(ret_uri, id);
			getContext().getContentResolver().notifyChange(rUri, null);
			return rUri;
		}
		else {
			// The undelete fallback runs only when key fields are given and the URI matches code
			// 3. Every other case returns null.
			if (keyf != null)
				switch(sUriMatcher.match(uri)){
				case 3:
					{
						List<String> vl = new ArrayList<String>();
						String wk = "";
						for (String k:keyf) {
							// Separators go between key conditions only, so the first key gets no
							// leading AND.
							if (wk != "")
								wk += " AND ";
							// A key that is absent or null in the values is matched with "is
							// null", because "=?" never matches NULL in SQL.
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
						// Only a row that is hidden but not deleted may be revived. Deleted rows
						// never match, so they stay deleted.
						wk += " AND hidden=1 AND deleted=0"; 
						c = db.query(tbl,
								new String[] {"_id"},
								wk, vl.isEmpty() ? null : vl.toArray(new String[vl.size()]), null, null, null);
						if (c != null) {
							try {
								if (c.moveToFirst()) {
									// The revived row is overwritten with all the new values plus
									// Hidden=0, so it looks like a fresh insert to the caller.
									v.put("Hidden", 0);
									try {
										db.update(tbl, v, "_id="+c.getString(0), null);
										// The URI of the revived row is returned and notified,
										// just as a successful insert would be.
										Uri rUri=ContentUris.withAppendedId(ret_uri, c.getLong(0));
										getContext().getContentResolver().notifyChange(rUri, null);
										return rUri;
									}
									catch(Exception e){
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
     * Copies currency data from oldId to newId. It runs the copy_currency script first, then
     * re-inserts each non-deleted creditor and debtor under newId through insert, so that change
     * notifications fire. Any exception ends the copy silently, and rows already copied are kept.
     */
    public void copyCurrency (Long oldId, Long newId) {
    	if (mOpenHelper != null) {
    		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
    		try {
    			// The raw script is a format string where the first argument is newId and the
    			// second is oldId.
    			String sql = String.format(
    					getRaw(R.raw.copy_currency, mOpenHelper.m_context),
    					newId, oldId);
    			mOpenHelper.executeBatch(db, sql);
    			
    			Cursor curs = runRawQuery("select * from Creditors where Deleted = 0 and NumCurrency = " + oldId);
    			// A null cursor stops the whole copy, and debtors are then skipped as well.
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
    				// The stored amount is divided by 10000 before it is handed to insert, for
    				// example 1234500 becomes 123.45. The back-row copy below divides by 10000.0
    				// in SQL the same way.
    				values.put("Money", ((double)curs.getDouble(curs.getColumnIndex("Money")))/10000);
    				values.put("MyDate", curs.getLong(curs.getColumnIndex("MyDate")));
    				values.put("Note", curs.getString(curs.getColumnIndex("Note")));
    				values.put("PercentPeriod", curs.getDouble(curs.getColumnIndex("PercentPeriod")));
    				values.put("PercentPeriodStr", curs.getInt(curs.getColumnIndex("PercentPeriodStr")));
    				values.put("PercentStr", curs.getInt(curs.getColumnIndex("PercentStr")));
    				values.put("Rate", curs.getDouble(curs.getColumnIndex("Rate")));
    				values.put("Reminder", curs.getInt(curs.getColumnIndex("Reminder")));
    				// The copy belongs to the new currency. All other fields are taken over as
    				// read.
    				values.put("NumCurrency", newId);
    				
    				// If a creditor insert fails, the method returns at once, leaving the cursor
    				// open and the remaining rows uncopied.
    				Uri uri2 = insert(HomeBuh.Creditors.CONTENT_URI, values);
    				if (uri2 == null)
    					return;
    				// Each copied creditor gets its repayment rows copied too. CiklCred is pointed
    				// at the new creditor id taken from the returned URI, and NumCurrency at
    				// newId. %3$d is the new id and %4$d the old creditor id ik, so the argument
    				// order must match these indexes.
    				sql = String.format("insert into CreditorsBack (CiklCred, Money, MyDate, Note, Rate, account, NumCurrency)" +
        					"\n  select %3$d, Money / 10000.0, MyDate, Note, Rate, account, %1$d from CreditorsBack" +
        					"\n  where Deleted = 0 and NumCurrency = %2$d and CiklCred = %4$d;", 
        					newId, oldId, Long.parseLong(uri2.getLastPathSegment()), ik);
    				mOpenHelper.executeBatch(db, sql);
    			}
    			curs.close();
    			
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
    				// This mirrors the creditor case: CiklDebt is set to the new debtor id, and
    				// the rows are filtered by the old debtor id ik and oldId.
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
    	}
    }

    /**
     * Rebuilds the database file with VACUUM to reclaim free pages. This needs the writable
     * database and must not run inside a transaction.
     */
    public void packDatabase() {
		SQLiteDatabase bd = mOpenHelper.getWritableDatabase();
		bd.execSQL("vacuum");
    }
}
