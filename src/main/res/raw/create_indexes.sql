-- Unique keys: an insert that repeats a key fails, which the provider relies on (the account
-- undelete, the budget month copy with INSERT OR IGNORE, one rate per currency and date).;;

CREATE UNIQUE INDEX Users_Name ON Users (Name);;

CREATE UNIQUE INDEX Accounts_Name_Account ON Accounts (Name, Account);;

CREATE UNIQUE INDEX Currency_CurrencyList ON Currency (CurrencyList);;

CREATE UNIQUE INDEX StartBalans_AccountSB_NumCurrency ON StartBalans (AccountSB, NumCurrency);;

CREATE UNIQUE INDEX Rate_MyCurrency_MyDate ON Rate (MyCurrency, MyDate);;

CREATE UNIQUE INDEX Units_Name_Unit ON Units (Name, Unit);;

CREATE UNIQUE INDEX Category_Name_Parent_Type ON Category (Name, Parent, CategoryType, Category);;

CREATE UNIQUE INDEX BudgetExp_Key ON BudgetExp (Name, Category, NumCurrency, MyYear, MyMonth);;

CREATE UNIQUE INDEX BudgetInc_Key ON BudgetInc (Name, Category, NumCurrency, MyYear, MyMonth);;

-- Lookups of the balance views, the lists and the triggers.;;

CREATE INDEX Category_Parent ON Category (Parent);;

CREATE INDEX Expenses_Account ON Expenses (Account, NumCurrency, Deleted);;

CREATE INDEX Expenses_MyDate ON Expenses (MyDate);;

CREATE INDEX Expenses_Category ON Expenses (Category);;

CREATE INDEX Incomes_Account ON Incomes (Account, NumCurrency, Deleted);;

CREATE INDEX Incomes_MyDate ON Incomes (MyDate);;

CREATE INDEX Incomes_Category ON Incomes (Category);;

CREATE INDEX Exchange_Account ON Exchange (Account, Deleted);;

CREATE INDEX AccountTransfer_AccountIn ON AccountTransfer (AccountIn, NumCurrency, Deleted);;

CREATE INDEX AccountTransfer_AccountOut ON AccountTransfer (AccountOut, NumCurrency, Deleted);;

CREATE INDEX Creditors_Account ON Creditors (Account, NumCurrency, Deleted);;

CREATE INDEX Debtors_Account ON Debtors (Account, NumCurrency, Deleted);;

CREATE INDEX CreditorsBack_CiklCred ON CreditorsBack (CiklCred);;

CREATE INDEX CreditorsBack_Account ON CreditorsBack (Account, NumCurrency, Deleted);;

CREATE INDEX DebtorsBack_CiklDebt ON DebtorsBack (CiklDebt);;

CREATE INDEX DebtorsBack_Account ON DebtorsBack (Account, NumCurrency, Deleted);;

CREATE INDEX BudgetExp_Month ON BudgetExp (MyYear, MyMonth, NumCurrency);;

CREATE INDEX BudgetInc_Month ON BudgetInc (MyYear, MyMonth, NumCurrency);;

CREATE INDEX PlanExpenses_MyDate ON PlanExpenses (MyDate);;

CREATE INDEX PlanIncomes_MyDate ON PlanIncomes (MyDate);;
