-- Defaults of a new user. The provider replaces every occurrence of the token written in the
-- statements below with the user's id.;;

INSERT OR IGNORE INTO Units (Name, Unit) VALUES (nameid, 'pcs');;
INSERT OR IGNORE INTO Units (Name, Unit) VALUES (nameid, 'kg');;
INSERT OR IGNORE INTO Units (Name, Unit) VALUES (nameid, 'g');;
INSERT OR IGNORE INTO Units (Name, Unit) VALUES (nameid, 'l');;
INSERT OR IGNORE INTO Units (Name, Unit) VALUES (nameid, 'm');;

INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType) VALUES (nameid, 'Food', NULL, 2);;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType) VALUES (nameid, 'Housing', NULL, 2);;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType) VALUES (nameid, 'Transport', NULL, 2);;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType) VALUES (nameid, 'Communication', NULL, 2);;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType) VALUES (nameid, 'Health', NULL, 2);;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType) VALUES (nameid, 'Clothes', NULL, 2);;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType) VALUES (nameid, 'Entertainment', NULL, 2);;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType) VALUES (nameid, 'Education', NULL, 2);;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType) VALUES (nameid, 'Gifts', NULL, 2);;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType) VALUES (nameid, 'Other', NULL, 2);;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType)
  SELECT nameid, 'Groceries', _id, 2 FROM Category
  WHERE Name=nameid AND Category='Food' AND Parent IS NULL AND CategoryType=2 AND Deleted=0;;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType)
  SELECT nameid, 'Cafes and restaurants', _id, 2 FROM Category
  WHERE Name=nameid AND Category='Food' AND Parent IS NULL AND CategoryType=2 AND Deleted=0;;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType)
  SELECT nameid, 'Rent', _id, 2 FROM Category
  WHERE Name=nameid AND Category='Housing' AND Parent IS NULL AND CategoryType=2 AND Deleted=0;;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType)
  SELECT nameid, 'Utilities', _id, 2 FROM Category
  WHERE Name=nameid AND Category='Housing' AND Parent IS NULL AND CategoryType=2 AND Deleted=0;;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType)
  SELECT nameid, 'Repairs', _id, 2 FROM Category
  WHERE Name=nameid AND Category='Housing' AND Parent IS NULL AND CategoryType=2 AND Deleted=0;;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType)
  SELECT nameid, 'Public transport', _id, 2 FROM Category
  WHERE Name=nameid AND Category='Transport' AND Parent IS NULL AND CategoryType=2 AND Deleted=0;;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType)
  SELECT nameid, 'Fuel', _id, 2 FROM Category
  WHERE Name=nameid AND Category='Transport' AND Parent IS NULL AND CategoryType=2 AND Deleted=0;;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType)
  SELECT nameid, 'Taxi', _id, 2 FROM Category
  WHERE Name=nameid AND Category='Transport' AND Parent IS NULL AND CategoryType=2 AND Deleted=0;;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType)
  SELECT nameid, 'Phone', _id, 2 FROM Category
  WHERE Name=nameid AND Category='Communication' AND Parent IS NULL AND CategoryType=2 AND Deleted=0;;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType)
  SELECT nameid, 'Internet', _id, 2 FROM Category
  WHERE Name=nameid AND Category='Communication' AND Parent IS NULL AND CategoryType=2 AND Deleted=0;;

INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType) VALUES (nameid, 'Salary', NULL, 1);;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType) VALUES (nameid, 'Bonus', NULL, 1);;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType) VALUES (nameid, 'Interest', NULL, 1);;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType) VALUES (nameid, 'Gifts', NULL, 1);;
INSERT OR IGNORE INTO Category (Name, Category, Parent, CategoryType) VALUES (nameid, 'Other', NULL, 1);;
