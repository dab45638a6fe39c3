package com.midabex.homebuh;

import android.content.ContentProvider;
import android.content.UriMatcher;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class HomeBuhProvider extends ContentProvider {

    /**
     * The root code -1 equals UriMatcher.NO_MATCH, so an unregistered URI matches -1 and reaches
     * the default branch of delete.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(-1);

    private DatabaseHelper mOpenHelper = null;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The match happens before any write, and the changed flag is set before the switch. An
        // unknown URI therefore still sets the flag before it throws.
        int match = sUriMatcher.match(uri);
        // Plan event rows do not mark the database as changed
        if (match != 59 && match != 61) {
            setDBChanged();
        }
        int count;
        switch (match) {
            // Table-wide cases pass selection and selectionArgs through unchanged. A null or empty
            // selection reaches every row the helper acts on.
            case 1: {
                count = deleteOrSetFlag(db, "Users", selection, selectionArgs);
                break;
            }
            case 2: {
                String userId = uri.getPathSegments().get(1);
                // The path id is quoted as an SQL literal. The caller's selection is wrapped in
                // parentheses so an OR inside it cannot widen the match past this id. For example,
                // id 5 with "a=1 OR b=2" gives "_id='5' AND (a=1 OR b=2)".
                count = deleteOrSetFlag(db, "Users", "_id=" + DatabaseUtils.sqlEscapeString(userId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 3: {
                count = deleteOrSetFlag(db, "Accounts", selection, selectionArgs);
                // Per-date account details and transfers depend on accounts, so their observers
                // are told too, not only observers of this URI.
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
                // Sync rows are removed with db.delete directly, not through deleteOrSetFlag.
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
                // Deleting from the whole currency table always drops the stored current currency
                // from preferences and from the app object, whether or not the selection matched
                // it.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("currentCurrencyID").remove("currentCurrencyShort").commit();
                // The application object is updated only when it is an HBApp, so a different
                // Application type is skipped without a cast failure.
                if (getContext().getApplicationContext() instanceof HBApp) {
                    ((HBApp) getContext().getApplicationContext()).setCurrentCurrency(null, null);
                }
                break;
            }
            case 8: {
                String currencyId = uri.getPathSegments().get(1);
                // For a single currency, the stored current currency is cleared only when its id
                // equals the path id. This runs before the delete, so the preference is cleared
                // even if the extra selection then matches no row.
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
                // Deleting a start balance only refreshes per-date account details, since balances
                // are built from it.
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
                // Transfers change account totals, so account and per-date detail observers are
                // notified.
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
            // All category URI variants share the Category table, so every odd code here acts on
            // the same rows regardless of which variant was used.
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
                // Category row URIs read the id from the last path segment instead of segment 1,
                // unlike the other single-row cases.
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
                // Plan event rows are removed with db.delete directly, not through
                // deleteOrSetFlag.
                count = db.delete("PlanExpensesEvent", selection, selectionArgs);
                break;
            }
            case 60: {
                String planExpEventId = uri.getPathSegments().get(1);
                // Single plan event deletes (60 and 62) are not in the exclusion above, so they do
                // set the changed flag.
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
                // Reached for NO_MATCH and for any registered code that has no delete case here.
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        // Only the requested URI is notified here. Related URIs are notified inside the individual
        // cases.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    // Marks the database as modified in the default preferences
    private void setDBChanged() {
        // commit() writes synchronously, so the flag is on disk before delete returns.
        PreferenceManager
                .getDefaultSharedPreferences(getContext()).edit()
                .putBoolean("dbIsChanged", true).commit();
    }
}
