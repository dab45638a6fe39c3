-- Copies the data of an old currency into a new one worth 10000 old units (a format string:
-- argument 1 is the new Currency id, argument 2 the old one). Amounts are divided by 10000 and
-- rates are recalculated for the new unit and the new currency's rate direction. Creditors,
-- Debtors and their repayments are copied by the provider itself, so they are left out here.;;

INSERT OR IGNORE INTO Rate (MyCurrency, MyDate, Rate)
  SELECT %1$d, MyDate, CASE WHEN ifnull((SELECT mRate FROM Currency WHERE _id=%1$d),0)=1 THEN 1.0/((CASE WHEN ifnull((SELECT mRate FROM Currency WHERE _id=%2$d),0)=1 THEN 1.0/Rate ELSE Rate END)*10000.0) ELSE (CASE WHEN ifnull((SELECT mRate FROM Currency WHERE _id=%2$d),0)=1 THEN 1.0/Rate ELSE Rate END)*10000.0 END
  FROM Rate WHERE Deleted=0 AND MyCurrency=%2$d;;

INSERT OR IGNORE INTO StartBalans (AccountSB, NumCurrency, MyDate, StartBalans)
  SELECT AccountSB, %1$d, MyDate, StartBalans/10000.0
  FROM StartBalans WHERE Deleted=0 AND NumCurrency=%2$d;;

INSERT INTO Incomes (Account, Category, NumCurrency, Money, MyDate, Rate, Quantity, Unit, Note)
  SELECT Account, Category, %1$d, Money/10000.0, MyDate, CASE WHEN ifnull((SELECT mRate FROM Currency WHERE _id=%1$d),0)=1 THEN 1.0/((CASE WHEN ifnull((SELECT mRate FROM Currency WHERE _id=%2$d),0)=1 THEN 1.0/Rate ELSE Rate END)*10000.0) ELSE (CASE WHEN ifnull((SELECT mRate FROM Currency WHERE _id=%2$d),0)=1 THEN 1.0/Rate ELSE Rate END)*10000.0 END, Quantity, Unit, Note
  FROM Incomes WHERE Deleted=0 AND NumCurrency=%2$d;;

INSERT INTO Expenses (Account, Category, NumCurrency, Money, MyDate, Rate, Quantity, Unit, Note)
  SELECT Account, Category, %1$d, Money/10000.0, MyDate, CASE WHEN ifnull((SELECT mRate FROM Currency WHERE _id=%1$d),0)=1 THEN 1.0/((CASE WHEN ifnull((SELECT mRate FROM Currency WHERE _id=%2$d),0)=1 THEN 1.0/Rate ELSE Rate END)*10000.0) ELSE (CASE WHEN ifnull((SELECT mRate FROM Currency WHERE _id=%2$d),0)=1 THEN 1.0/Rate ELSE Rate END)*10000.0 END, Quantity, Unit, Note
  FROM Expenses WHERE Deleted=0 AND NumCurrency=%2$d;;

INSERT INTO AccountTransfer (AccountIn, AccountOut, NumCurrency, MyMoney, MyDate, Note)
  SELECT AccountIn, AccountOut, %1$d, MyMoney/10000.0, MyDate, Note
  FROM AccountTransfer WHERE Deleted=0 AND NumCurrency=%2$d;;

-- An exchange is copied with only its old-currency side. The other side is copied as 0, so
-- the balance of the other currency does not count the exchange twice.;;

INSERT INTO Exchange (Account, NumCurrencyIn, NumCurrencyOut, MoneyIn, MoneyOut, MyDate, Note)
  SELECT Account,
    CASE WHEN NumCurrencyIn=%2$d THEN %1$d ELSE NumCurrencyIn END,
    CASE WHEN NumCurrencyOut=%2$d THEN %1$d ELSE NumCurrencyOut END,
    CASE WHEN NumCurrencyIn=%2$d THEN MoneyIn/10000.0 ELSE 0 END,
    CASE WHEN NumCurrencyOut=%2$d THEN MoneyOut/10000.0 ELSE 0 END,
    MyDate, Note
  FROM Exchange WHERE Deleted=0 AND (NumCurrencyIn=%2$d OR NumCurrencyOut=%2$d);;

INSERT OR IGNORE INTO BudgetExp (Name, MyYear, MyMonth, Category, NumCurrency, MoneyPlan, Note)
  SELECT Name, MyYear, MyMonth, Category, %1$d, MoneyPlan/10000.0, Note
  FROM BudgetExp WHERE Deleted=0 AND NumCurrency=%2$d;;

INSERT OR IGNORE INTO BudgetInc (Name, MyYear, MyMonth, Category, NumCurrency, MoneyPlan, Note)
  SELECT Name, MyYear, MyMonth, Category, %1$d, MoneyPlan/10000.0, Note
  FROM BudgetInc WHERE Deleted=0 AND NumCurrency=%2$d;;
