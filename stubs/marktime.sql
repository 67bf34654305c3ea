-- Stand-in for the MarkTime attendance system's MS SQL database: the tables, columns and getdate() that TerminalDochazkaMarkTime uses.
CREATE TABLE j03user (
  j03ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  j03Name VARCHAR(100),
  j03chipcode VARCHAR(20)
);
CREATE TABLE zw_types (
  type_id INT NOT NULL PRIMARY KEY,
  typeText VARCHAR(50)
);
CREATE TABLE zw_commes (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `date` DATETIME,
  `inOut` INT,
  type_id INT,
  chipCode VARCHAR(20),
  user_id INT
);
CREATE FUNCTION getdate() RETURNS DATETIME RETURN NOW();
