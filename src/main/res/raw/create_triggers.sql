-- Creditors.Total and Debtors.Total: the sum of the live repayments of the debt.;;

CREATE TRIGGER CreditorsBack_Total_Insert AFTER INSERT ON CreditorsBack
BEGIN
  UPDATE Creditors SET Total=(SELECT total(Money) FROM CreditorsBack WHERE CiklCred=Creditors._id AND Deleted=0)
    WHERE _id=NEW.CiklCred;
END;;

CREATE TRIGGER CreditorsBack_Total_Update AFTER UPDATE ON CreditorsBack
BEGIN
  UPDATE Creditors SET Total=(SELECT total(Money) FROM CreditorsBack WHERE CiklCred=Creditors._id AND Deleted=0)
    WHERE _id=OLD.CiklCred OR _id=NEW.CiklCred;
END;;

CREATE TRIGGER CreditorsBack_Total_Delete AFTER DELETE ON CreditorsBack
BEGIN
  UPDATE Creditors SET Total=(SELECT total(Money) FROM CreditorsBack WHERE CiklCred=Creditors._id AND Deleted=0)
    WHERE _id=OLD.CiklCred;
END;;

CREATE TRIGGER DebtorsBack_Total_Insert AFTER INSERT ON DebtorsBack
BEGIN
  UPDATE Debtors SET Total=(SELECT total(Money) FROM DebtorsBack WHERE CiklDebt=Debtors._id AND Deleted=0)
    WHERE _id=NEW.CiklDebt;
END;;

CREATE TRIGGER DebtorsBack_Total_Update AFTER UPDATE ON DebtorsBack
BEGIN
  UPDATE Debtors SET Total=(SELECT total(Money) FROM DebtorsBack WHERE CiklDebt=Debtors._id AND Deleted=0)
    WHERE _id=OLD.CiklDebt OR _id=NEW.CiklDebt;
END;;

CREATE TRIGGER DebtorsBack_Total_Delete AFTER DELETE ON DebtorsBack
BEGIN
  UPDATE Debtors SET Total=(SELECT total(Money) FROM DebtorsBack WHERE CiklDebt=Debtors._id AND Deleted=0)
    WHERE _id=OLD.CiklDebt;
END;;

-- BudgetExp.Actual and BudgetInc.Actual: recomputed for the month and currency of every
-- changed entry, and for a budget line when it is added or its key changes. The update
-- triggers list every column but Actual, so setting Actual fires none of them.;;

CREATE TRIGGER Expenses_Budget_Insert AFTER INSERT ON Expenses
BEGIN
  UPDATE BudgetExp SET Actual=(SELECT Actual FROM BudgetExpActual WHERE Budget=BudgetExp._id)
    WHERE MyYear=CAST(strftime('%Y',NEW.MyDate,'unixepoch') AS INTEGER)
      AND MyMonth=CAST(strftime('%m',NEW.MyDate,'unixepoch') AS INTEGER)
      AND NumCurrency=NEW.NumCurrency;
END;;

CREATE TRIGGER Expenses_Budget_Update AFTER UPDATE OF Account, Category, NumCurrency, Money, MyDate, Deleted ON Expenses
BEGIN
  UPDATE BudgetExp SET Actual=(SELECT Actual FROM BudgetExpActual WHERE Budget=BudgetExp._id)
    WHERE MyYear=CAST(strftime('%Y',OLD.MyDate,'unixepoch') AS INTEGER)
      AND MyMonth=CAST(strftime('%m',OLD.MyDate,'unixepoch') AS INTEGER)
      AND NumCurrency=OLD.NumCurrency;
  UPDATE BudgetExp SET Actual=(SELECT Actual FROM BudgetExpActual WHERE Budget=BudgetExp._id)
    WHERE MyYear=CAST(strftime('%Y',NEW.MyDate,'unixepoch') AS INTEGER)
      AND MyMonth=CAST(strftime('%m',NEW.MyDate,'unixepoch') AS INTEGER)
      AND NumCurrency=NEW.NumCurrency;
END;;

CREATE TRIGGER Expenses_Budget_Delete AFTER DELETE ON Expenses
BEGIN
  UPDATE BudgetExp SET Actual=(SELECT Actual FROM BudgetExpActual WHERE Budget=BudgetExp._id)
    WHERE MyYear=CAST(strftime('%Y',OLD.MyDate,'unixepoch') AS INTEGER)
      AND MyMonth=CAST(strftime('%m',OLD.MyDate,'unixepoch') AS INTEGER)
      AND NumCurrency=OLD.NumCurrency;
END;;

CREATE TRIGGER BudgetExp_Actual_Insert AFTER INSERT ON BudgetExp
BEGIN
  UPDATE BudgetExp SET Actual=(SELECT Actual FROM BudgetExpActual WHERE Budget=NEW._id)
    WHERE _id=NEW._id;
END;;

CREATE TRIGGER BudgetExp_Actual_Update AFTER UPDATE OF Name, Category, NumCurrency, MyYear, MyMonth, Deleted ON BudgetExp
BEGIN
  UPDATE BudgetExp SET Actual=(SELECT Actual FROM BudgetExpActual WHERE Budget=NEW._id)
    WHERE _id=NEW._id;
END;;

CREATE TRIGGER Incomes_Budget_Insert AFTER INSERT ON Incomes
BEGIN
  UPDATE BudgetInc SET Actual=(SELECT Actual FROM BudgetIncActual WHERE Budget=BudgetInc._id)
    WHERE MyYear=CAST(strftime('%Y',NEW.MyDate,'unixepoch') AS INTEGER)
      AND MyMonth=CAST(strftime('%m',NEW.MyDate,'unixepoch') AS INTEGER)
      AND NumCurrency=NEW.NumCurrency;
END;;

CREATE TRIGGER Incomes_Budget_Update AFTER UPDATE OF Account, Category, NumCurrency, Money, MyDate, Deleted ON Incomes
BEGIN
  UPDATE BudgetInc SET Actual=(SELECT Actual FROM BudgetIncActual WHERE Budget=BudgetInc._id)
    WHERE MyYear=CAST(strftime('%Y',OLD.MyDate,'unixepoch') AS INTEGER)
      AND MyMonth=CAST(strftime('%m',OLD.MyDate,'unixepoch') AS INTEGER)
      AND NumCurrency=OLD.NumCurrency;
  UPDATE BudgetInc SET Actual=(SELECT Actual FROM BudgetIncActual WHERE Budget=BudgetInc._id)
    WHERE MyYear=CAST(strftime('%Y',NEW.MyDate,'unixepoch') AS INTEGER)
      AND MyMonth=CAST(strftime('%m',NEW.MyDate,'unixepoch') AS INTEGER)
      AND NumCurrency=NEW.NumCurrency;
END;;

CREATE TRIGGER Incomes_Budget_Delete AFTER DELETE ON Incomes
BEGIN
  UPDATE BudgetInc SET Actual=(SELECT Actual FROM BudgetIncActual WHERE Budget=BudgetInc._id)
    WHERE MyYear=CAST(strftime('%Y',OLD.MyDate,'unixepoch') AS INTEGER)
      AND MyMonth=CAST(strftime('%m',OLD.MyDate,'unixepoch') AS INTEGER)
      AND NumCurrency=OLD.NumCurrency;
END;;

CREATE TRIGGER BudgetInc_Actual_Insert AFTER INSERT ON BudgetInc
BEGIN
  UPDATE BudgetInc SET Actual=(SELECT Actual FROM BudgetIncActual WHERE Budget=NEW._id)
    WHERE _id=NEW._id;
END;;

CREATE TRIGGER BudgetInc_Actual_Update AFTER UPDATE OF Name, Category, NumCurrency, MyYear, MyMonth, Deleted ON BudgetInc
BEGIN
  UPDATE BudgetInc SET Actual=(SELECT Actual FROM BudgetIncActual WHERE Budget=NEW._id)
    WHERE _id=NEW._id;
END;;

-- Only one user is the last one logged in, and only one currency is the default one.;;

CREATE TRIGGER Users_LastUser_Insert AFTER INSERT ON Users
WHEN NEW.LastUser=1
BEGIN
  UPDATE Users SET LastUser=0 WHERE _id<>NEW._id AND LastUser<>0;
END;;

CREATE TRIGGER Users_LastUser_Update AFTER UPDATE OF LastUser ON Users
WHEN NEW.LastUser=1
BEGIN
  UPDATE Users SET LastUser=0 WHERE _id<>NEW._id AND LastUser<>0;
END;;

CREATE TRIGGER Currency_CurDefault_Insert AFTER INSERT ON Currency
WHEN NEW.CurDefault=1
BEGIN
  UPDATE Currency SET CurDefault=0 WHERE _id<>NEW._id AND CurDefault<>0;
END;;

CREATE TRIGGER Currency_CurDefault_Update AFTER UPDATE OF CurDefault ON Currency
WHEN NEW.CurDefault=1
BEGIN
  UPDATE Currency SET CurDefault=0 WHERE _id<>NEW._id AND CurDefault<>0;
END;;

-- When the default currency is deleted, the first remaining one in the user's order becomes the
-- default (the currency list then re-rates the others from it).;;

CREATE TRIGGER Currency_CurDefault_Delete AFTER DELETE ON Currency
WHEN OLD.CurDefault=1
BEGIN
  UPDATE Currency SET CurDefault=1
    WHERE _id=(SELECT _id FROM Currency WHERE Deleted=0 ORDER BY NumCurrencyUser, _id LIMIT 1);
END;;

CREATE TRIGGER Currency_CurDefault_Deleted AFTER UPDATE OF Deleted ON Currency
WHEN OLD.CurDefault=1 AND NEW.Deleted<>0
BEGIN
  UPDATE Currency SET CurDefault=1
    WHERE _id=(SELECT _id FROM Currency WHERE Deleted=0 ORDER BY NumCurrencyUser, _id LIMIT 1);
END;;
