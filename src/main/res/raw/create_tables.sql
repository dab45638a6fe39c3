-- Tables of homebuh.db, schema version 24. Statements are separated by two semicolons.;;

CREATE TABLE Users (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  Name TEXT NOT NULL,
  Password TEXT NULL,
  PassExists INTEGER DEFAULT 0,
  TruePass INTEGER DEFAULT 0,
  RemindQuestion TEXT,
  RemindAnswer TEXT,
  Report TEXT,
  LastUser INTEGER DEFAULT 0,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE Accounts (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  Name INTEGER NOT NULL,
  Account TEXT NOT NULL,
  NumAccountUser INTEGER,
  Image INTEGER NULL,
  Note TEXT,
  Hidden INTEGER NOT NULL DEFAULT 0,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE Sync (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  ClientID TEXT,
  LastSync INTEGER
);;

CREATE TABLE CurrencyList (
  _id INTEGER PRIMARY KEY,
  ValId TEXT,
  u_id INTEGER,
  NameCurrency TEXT,
  NameShort TEXT,
  NameFull TEXT,
  NameTicker TEXT,
  InetUpdate INTEGER DEFAULT 0,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE Currency (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  CurrencyList INTEGER NOT NULL,
  NumCurrencyUser INTEGER,
  NameCurrency TEXT,
  NameShort TEXT,
  NameFull TEXT,
  mRate INTEGER DEFAULT 0,
  CurDefault INTEGER DEFAULT 0,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE StartBalans (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  AccountSB INTEGER,
  NumCurrency INTEGER,
  MyDate INTEGER,
  StartBalans REAL NOT NULL DEFAULT 0,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE Rate (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  MyCurrency INTEGER,
  MyDate INTEGER,
  Rate REAL,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE Exchange (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  Account INTEGER,
  NumCurrencyIn INTEGER,
  NumCurrencyOut INTEGER,
  MoneyIn REAL NOT NULL DEFAULT 0,
  MoneyOut REAL NOT NULL DEFAULT 0,
  MyDate INTEGER,
  Note TEXT,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE AccountTransfer (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  AccountIn INTEGER,
  AccountOut INTEGER,
  NumCurrency INTEGER,
  MyMoney REAL NOT NULL DEFAULT 0,
  MyDate INTEGER,
  Note TEXT,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE Expenses (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  Account INTEGER,
  Category INTEGER,
  NumCurrency INTEGER,
  Money REAL NOT NULL DEFAULT 0,
  MyDate INTEGER,
  Rate REAL NULL,
  Quantity REAL,
  Unit INTEGER NULL,
  Note TEXT,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE Incomes (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  Account INTEGER,
  Category INTEGER,
  NumCurrency INTEGER,
  Money REAL NOT NULL DEFAULT 0,
  MyDate INTEGER,
  Rate REAL NULL,
  Quantity REAL,
  Unit INTEGER NULL,
  Note TEXT,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE Category (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  Name INTEGER,
  Category TEXT,
  Parent INTEGER NULL,
  CategoryType INTEGER,
  Unit INTEGER NULL,
  Hidden INTEGER NOT NULL DEFAULT 0,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE Units (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  Name INTEGER,
  Unit TEXT,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE Creditors (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  Account INTEGER,
  Category INTEGER,
  NumCurrency INTEGER,
  Money REAL NOT NULL DEFAULT 0,
  MyDate INTEGER,
  Rate REAL NULL,
  Note TEXT,
  DebtPercent REAL DEFAULT 0,
  PercentStr INTEGER DEFAULT 0,
  PercentPeriod REAL DEFAULT 0,
  PercentPeriodStr INTEGER DEFAULT 0,
  DebtTypeAnn INTEGER DEFAULT 0,
  DebtStatus INTEGER DEFAULT 0,
  DateClose INTEGER NULL,
  Reminder INTEGER DEFAULT 0,
  DateRemind INTEGER NULL,
  Total REAL NOT NULL DEFAULT 0,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE Debtors (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  Account INTEGER,
  Category INTEGER,
  NumCurrency INTEGER,
  Money REAL NOT NULL DEFAULT 0,
  MyDate INTEGER,
  Rate REAL NULL,
  Note TEXT,
  DebtPercent REAL DEFAULT 0,
  PercentStr INTEGER DEFAULT 0,
  PercentPeriod REAL DEFAULT 0,
  PercentPeriodStr INTEGER DEFAULT 0,
  DebtTypeAnn INTEGER DEFAULT 0,
  DebtStatus INTEGER DEFAULT 0,
  DateClose INTEGER NULL,
  Reminder INTEGER DEFAULT 0,
  DateRemind INTEGER NULL,
  Total REAL NOT NULL DEFAULT 0,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE CreditorsBack (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  CiklCred INTEGER,
  Account INTEGER,
  NumCurrency INTEGER,
  Money REAL NOT NULL DEFAULT 0,
  MyDate INTEGER,
  Rate REAL NULL,
  Note TEXT,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE DebtorsBack (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  CiklDebt INTEGER,
  Account INTEGER,
  NumCurrency INTEGER,
  Money REAL NOT NULL DEFAULT 0,
  MyDate INTEGER,
  Rate REAL NULL,
  Note TEXT,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE BudgetExp (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  Name INTEGER,
  MyYear INTEGER,
  MyMonth INTEGER,
  Category INTEGER,
  NumCurrency INTEGER,
  MoneyPlan REAL NOT NULL DEFAULT 0,
  Actual REAL NOT NULL DEFAULT 0,
  Note TEXT,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE BudgetInc (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  Name INTEGER,
  MyYear INTEGER,
  MyMonth INTEGER,
  Category INTEGER,
  NumCurrency INTEGER,
  MoneyPlan REAL NOT NULL DEFAULT 0,
  Actual REAL NOT NULL DEFAULT 0,
  Note TEXT,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE PlanExpenses (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  Account INTEGER,
  Category INTEGER,
  NumCurrency INTEGER,
  Money REAL NOT NULL DEFAULT 0,
  MyDate INTEGER,
  Quantity REAL,
  Unit INTEGER NULL,
  Note TEXT,
  Period INTEGER DEFAULT 0,
  Days INTEGER DEFAULT 127,
  Active INTEGER DEFAULT 1,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE PlanIncomes (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  Account INTEGER,
  Category INTEGER,
  NumCurrency INTEGER,
  Money REAL NOT NULL DEFAULT 0,
  MyDate INTEGER,
  Quantity REAL,
  Unit INTEGER NULL,
  Note TEXT,
  Period INTEGER DEFAULT 0,
  Days INTEGER DEFAULT 127,
  Active INTEGER DEFAULT 1,
  Deleted INTEGER NOT NULL DEFAULT 0,
  LastChange INTEGER DEFAULT (strftime('%s','now'))
);;

CREATE TABLE PlanExpensesEvent (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  Account INTEGER,
  Category INTEGER,
  NumCurrency INTEGER,
  Money REAL NOT NULL DEFAULT 0,
  MyDate INTEGER,
  Rate REAL NULL,
  Quantity REAL,
  Unit INTEGER NULL,
  Note TEXT
);;

CREATE TABLE PlanIncomesEvent (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  Account INTEGER,
  Category INTEGER,
  NumCurrency INTEGER,
  Money REAL NOT NULL DEFAULT 0,
  MyDate INTEGER,
  Rate REAL NULL,
  Quantity REAL,
  Unit INTEGER NULL,
  Note TEXT
);;

-- Balance data. No code writes it: the views below follow the live (Deleted=0) rows of the
-- movement tables, per account and currency. StartBalans, Incomes, Expenses, Creditors,
-- CreditorsBack, Debtors and DebtorsBack are plain sums; Exchange is the money received in
-- the currency less the money paid out in it; AccountTransfer is the money moved into the
-- account less the money moved out of it.;;

CREATE VIEW AccountsDetailsByDate AS
SELECT Account, Currency, Mydate, 0 AS Deleted,
  total(StartBalans) AS StartBalans,
  total(Incomes) AS Incomes,
  total(Expenses) AS Expenses,
  total(Creditors) AS Creditors,
  total(CreditorsBack) AS CreditorsBack,
  total(Debtors) AS Debtors,
  total(DebtorsBack) AS DebtorsBack,
  total(Exchange) AS Exchange,
  total(AccountTransfer) AS AccountTransfer
FROM (
  SELECT AccountSB AS Account, NumCurrency AS Currency, MyDate AS Mydate, StartBalans AS StartBalans,
    0 AS Incomes, 0 AS Expenses, 0 AS Creditors, 0 AS CreditorsBack, 0 AS Debtors, 0 AS DebtorsBack,
    0 AS Exchange, 0 AS AccountTransfer
  FROM StartBalans WHERE Deleted=0
  UNION ALL
  SELECT Account, NumCurrency, MyDate, 0, Money, 0, 0, 0, 0, 0, 0, 0 FROM Incomes WHERE Deleted=0
  UNION ALL
  SELECT Account, NumCurrency, MyDate, 0, 0, Money, 0, 0, 0, 0, 0, 0 FROM Expenses WHERE Deleted=0
  UNION ALL
  SELECT Account, NumCurrency, MyDate, 0, 0, 0, Money, 0, 0, 0, 0, 0 FROM Creditors WHERE Deleted=0
  UNION ALL
  SELECT Account, NumCurrency, MyDate, 0, 0, 0, 0, Money, 0, 0, 0, 0 FROM CreditorsBack WHERE Deleted=0
  UNION ALL
  SELECT Account, NumCurrency, MyDate, 0, 0, 0, 0, 0, Money, 0, 0, 0 FROM Debtors WHERE Deleted=0
  UNION ALL
  SELECT Account, NumCurrency, MyDate, 0, 0, 0, 0, 0, 0, Money, 0, 0 FROM DebtorsBack WHERE Deleted=0
  UNION ALL
  SELECT Account, NumCurrencyIn, MyDate, 0, 0, 0, 0, 0, 0, 0, MoneyIn, 0 FROM Exchange WHERE Deleted=0
  UNION ALL
  SELECT Account, NumCurrencyOut, MyDate, 0, 0, 0, 0, 0, 0, 0, -MoneyOut, 0 FROM Exchange WHERE Deleted=0
  UNION ALL
  SELECT AccountIn, NumCurrency, MyDate, 0, 0, 0, 0, 0, 0, 0, 0, MyMoney FROM AccountTransfer WHERE Deleted=0
  UNION ALL
  SELECT AccountOut, NumCurrency, MyDate, 0, 0, 0, 0, 0, 0, 0, 0, -MyMoney FROM AccountTransfer WHERE Deleted=0
)
GROUP BY Account, Currency, Mydate;;

CREATE VIEW AccountsDetailsDates AS
SELECT Account, Mydate AS MyDate, 0 AS Deleted
FROM AccountsDetailsByDate
GROUP BY Account, Mydate;;

-- One row for every account and currency, also with no movements, so that the account lists
-- (an inner join on this view) show a new account at once.;;

CREATE VIEW AccountsDetails AS
SELECT A._id AS Account, C._id AS Currency, 0 AS Deleted,
  (SELECT total(S.StartBalans) FROM StartBalans S
    WHERE S.AccountSB=A._id AND S.NumCurrency=C._id AND S.Deleted=0) AS StartBalans,
  (SELECT total(I.Money) FROM Incomes I
    WHERE I.Account=A._id AND I.NumCurrency=C._id AND I.Deleted=0) AS Incomes,
  (SELECT total(E.Money) FROM Expenses E
    WHERE E.Account=A._id AND E.NumCurrency=C._id AND E.Deleted=0) AS Expenses,
  (SELECT total(CR.Money) FROM Creditors CR
    WHERE CR.Account=A._id AND CR.NumCurrency=C._id AND CR.Deleted=0) AS Creditors,
  (SELECT total(CB.Money) FROM CreditorsBack CB
    WHERE CB.Account=A._id AND CB.NumCurrency=C._id AND CB.Deleted=0) AS CreditorsBack,
  (SELECT total(D.Money) FROM Debtors D
    WHERE D.Account=A._id AND D.NumCurrency=C._id AND D.Deleted=0) AS Debtors,
  (SELECT total(DB.Money) FROM DebtorsBack DB
    WHERE DB.Account=A._id AND DB.NumCurrency=C._id AND DB.Deleted=0) AS DebtorsBack,
  (SELECT total(X.MoneyIn) FROM Exchange X
    WHERE X.Account=A._id AND X.NumCurrencyIn=C._id AND X.Deleted=0)
  - (SELECT total(X.MoneyOut) FROM Exchange X
    WHERE X.Account=A._id AND X.NumCurrencyOut=C._id AND X.Deleted=0) AS Exchange,
  (SELECT total(T.MyMoney) FROM AccountTransfer T
    WHERE T.AccountIn=A._id AND T.NumCurrency=C._id AND T.Deleted=0)
  - (SELECT total(T.MyMoney) FROM AccountTransfer T
    WHERE T.AccountOut=A._id AND T.NumCurrency=C._id AND T.Deleted=0) AS AccountTransfer
FROM Accounts A, Currency C;;

-- Budget figures: the live expenses (incomes) of the budget's user, currency and UTC month, in
-- the budget's category or in a direct subcategory of it. The triggers copy them into Actual.;;

CREATE VIEW BudgetExpActual AS
SELECT B._id AS Budget,
  (SELECT total(E.Money) FROM Expenses E
    JOIN Accounts A ON (E.Account=A._id)
    JOIN Category K ON (E.Category=K._id)
    WHERE E.Deleted=0 AND A.Name=B.Name AND E.NumCurrency=B.NumCurrency
      AND (K._id=B.Category OR K.Parent=B.Category)
      AND E.MyDate>=CAST(strftime('%s',B.MyYear||'-'||substr('0'||B.MyMonth,-2)||'-01') AS INTEGER)
      AND E.MyDate<CAST(strftime('%s',B.MyYear||'-'||substr('0'||B.MyMonth,-2)||'-01','+1 month') AS INTEGER)) AS Actual
FROM BudgetExp B;;

CREATE VIEW BudgetIncActual AS
SELECT B._id AS Budget,
  (SELECT total(I.Money) FROM Incomes I
    JOIN Accounts A ON (I.Account=A._id)
    JOIN Category K ON (I.Category=K._id)
    WHERE I.Deleted=0 AND A.Name=B.Name AND I.NumCurrency=B.NumCurrency
      AND (K._id=B.Category OR K.Parent=B.Category)
      AND I.MyDate>=CAST(strftime('%s',B.MyYear||'-'||substr('0'||B.MyMonth,-2)||'-01') AS INTEGER)
      AND I.MyDate<CAST(strftime('%s',B.MyYear||'-'||substr('0'||B.MyMonth,-2)||'-01','+1 month') AS INTEGER)) AS Actual
FROM BudgetInc B;;
