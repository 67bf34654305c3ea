-- Schema of the database shared by GalriRex (001_galrirex) and iCanteen (002_icant), MariaDB/MySQL.
-- Every table and column that the SQL of both programs reads or writes. Reloads cleanly.
-- The code writes zero dates ('0000-00-00') and uses loose GROUP BYs: no strict sql_mode.
SET sql_mode = '';
SET NAMES utf8mb4;

DROP TABLE IF EXISTS tobjednavky, tstravnici, tstravnicistat, tkategorie, tcenik, tchody, jidlo, tvydejny,
  tcipy, tplatby, tdruhplatby, tuzaverka, dodavatel, verze, rtr_setting, rtr_terminals, rtr_meals, rtr_messes,
  rtr_buttons, rtr_relations, rtr_sablony, rtr_offsetvelikosti, rtr_statistics, log_terminalu, clovek, ucastnik,
  tRequests, tChips;

-- ---------------------------------------------------------------- diners, categories, chips

-- Diner periods of validity (a diner may have several rows: PlatnostOd..PlatnostDo, NULL or zero date = open)
CREATE TABLE tstravnici (
  Stravnik_Id      INT NOT NULL,
  Kategorie_Id     INT NOT NULL DEFAULT 0,
  Cip_Id           INT NULL,
  EvidCislo        INT NULL,
  PlatnostOd       DATE NOT NULL DEFAULT '0000-00-00',
  PlatnostDo       DATE NULL DEFAULT NULL,
  SimulaceKr       TINYINT(1) NOT NULL DEFAULT 0,
  limitKr          DECIMAL(10,2) NOT NULL DEFAULT 0,
  StravnikGSM      VARCHAR(20) NULL,
  `StravnikE-Mail` VARCHAR(100) NULL,
  PRIMARY KEY (Stravnik_Id, PlatnostOd),
  KEY (Cip_Id),
  KEY (EvidCislo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Diner's lasting data: name, web login, defaults
CREATE TABLE tstravnicistat (
  Stravnik_Id       INT NOT NULL,
  StravnikJmeno     VARCHAR(50) NULL,
  StravnikPrijmeni  VARCHAR(50) NULL,
  StravnikLoginName VARCHAR(50) NULL,
  StravnikPassword  VARCHAR(50) NULL,
  DefVlastChodu_id  INT NOT NULL DEFAULT 0,
  defaultVydejna    INT NOT NULL DEFAULT 0,
  saveVydejna       TINYINT(1) NOT NULL DEFAULT 0,
  FixVyd            TINYINT(1) NOT NULL DEFAULT 0,
  zmenenyUdaje      TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (Stravnik_Id),
  KEY (StravnikLoginName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tkategorie (
  Kategorie_Id      INT NOT NULL AUTO_INCREMENT,
  KategorieTxt      VARCHAR(50) NULL,
  pocetDot          INT NOT NULL DEFAULT 0,
  velikostPorce     INT NOT NULL DEFAULT 0,
  specialniPravidlo INT NOT NULL DEFAULT 0,
  PRIMARY KEY (Kategorie_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- CipStav: 2 = blocked, 101+ = service chip of the printing terminal
CREATE TABLE tcipy (
  Cip_Id  INT NOT NULL AUTO_INCREMENT,
  CipKod  VARCHAR(20) NOT NULL,
  CipStav INT NOT NULL DEFAULT 0,
  PRIMARY KEY (Cip_Id),
  KEY (CipKod)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Places (dispensing points)
CREATE TABLE tvydejny (
  Vydejna_Id INT NOT NULL AUTO_INCREMENT,
  VydejnaTxt VARCHAR(50) NULL,
  PRIMARY KEY (Vydejna_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- meals, prices, menu

CREATE TABLE tchody (
  Chod_Id         INT NOT NULL AUTO_INCREMENT,
  ChodTxt         VARCHAR(50) NULL,
  ZkratkaChodu    VARCHAR(10) NULL,
  CisloChodu      INT NOT NULL DEFAULT 0,
  SymbolTerminalu VARCHAR(5) NULL,
  VybranySymbol   VARCHAR(5) NULL,
  PoradiChodu     INT NOT NULL DEFAULT 0,
  TypChodu        INT NOT NULL DEFAULT 0,
  PrioritaC12     INT NOT NULL DEFAULT 0,
  TiskTerminal    INT NOT NULL DEFAULT 0,
  PRIMARY KEY (Chod_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Prices per meal and category: Cena1 subsidized, Cena2 full; DotChod = subsidized meal
CREATE TABLE tcenik (
  Cenik_Id       INT NOT NULL AUTO_INCREMENT,
  Chod_Id        INT NOT NULL DEFAULT 0,
  Kategorie_Id   INT NOT NULL DEFAULT 0,
  Cena1VcetneDPH DECIMAL(10,2) NOT NULL DEFAULT 0,
  Cena2VcetneDPH DECIMAL(10,2) NOT NULL DEFAULT 0,
  DotChod        TINYINT(1) NOT NULL DEFAULT 0,
  PocetKusu      INT NOT NULL DEFAULT 1,
  PocetKusuDo    INT NOT NULL DEFAULT 0,
  PlatnostCenyOd DATE NOT NULL DEFAULT '0000-00-00',
  PlatnostCenyDo DATE NULL DEFAULT NULL,
  PRIMARY KEY (Cenik_Id),
  KEY (Chod_Id, Kategorie_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Menu: meal cid offered on datum at place id_misto
CREATE TABLE jidlo (
  id        INT NOT NULL AUTO_INCREMENT,
  datum     DATE NOT NULL,
  id_misto  INT NOT NULL DEFAULT 0,
  cid       INT NOT NULL DEFAULT 0,
  schvaleno TINYINT(1) NOT NULL DEFAULT 0,
  maxPorci  INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY (datum, id_misto)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- orders

CREATE TABLE tobjednavky (
  Objednavka_Id      INT NOT NULL AUTO_INCREMENT,
  Stravnik_Id        INT NOT NULL DEFAULT 0,
  Kategorie_Id       INT NOT NULL DEFAULT 0,
  Jidelna_Id         INT NOT NULL DEFAULT 0,
  Vydejna_Id         INT NOT NULL DEFAULT 0,
  Datum              DATE NOT NULL,
  Chod_Id            INT NOT NULL DEFAULT 0,
  Kusu               INT NOT NULL DEFAULT 0,
  KusuC1             INT NOT NULL DEFAULT 0,
  KusuC2             INT NOT NULL DEFAULT 0,
  CasObj             TIME NULL,
  DatumObj           DATE NULL,
  ZdrojObj_Id        INT NOT NULL DEFAULT 0,
  Platne             TINYINT NOT NULL DEFAULT 0,
  VlastChodu_Id      INT NOT NULL DEFAULT 0,
  Burza              TINYINT(1) NOT NULL DEFAULT 0,
  BurzaDatumCas      DATETIME NULL,
  VydanoKusu         INT NOT NULL DEFAULT 0,
  VydanoZdroj        INT NOT NULL DEFAULT 0,
  VydejPrvniDatum    DATE NULL,
  VydejPrvniCas      TIME NULL,
  VydejPosledniDatum DATE NULL,
  VydejPosledniCas   TIME NULL,
  PRIMARY KEY (Objednavka_Id),
  UNIQUE KEY uk_objednavka (Stravnik_Id, Vydejna_Id, Datum, Chod_Id),
  KEY (Datum, Vydejna_Id, Chod_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- credit

CREATE TABLE tdruhplatby (
  DruhPlatby_Id    INT NOT NULL AUTO_INCREMENT,
  DruhPlatbyTxt    VARCHAR(50) NULL,
  DruhPlatbyKonto  INT NOT NULL DEFAULT 0,
  PRIMARY KEY (DruhPlatby_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tplatby (
  Platba_Id       INT NOT NULL AUTO_INCREMENT,
  Stravnik_Id     INT NOT NULL DEFAULT 0,
  Castka          DECIMAL(10,2) NOT NULL DEFAULT 0,
  CasPlatby       TIME NULL,
  DatumPlatby     DATE NULL,
  ZpusobPlatby_Id INT NOT NULL DEFAULT 0,
  DruhPlatby_Id   INT NOT NULL DEFAULT 0,
  PRIMARY KEY (Platba_Id),
  KEY (Stravnik_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Account closings: balance of a diner at a date
CREATE TABLE tuzaverka (
  Uzaverka_Id     INT NOT NULL AUTO_INCREMENT,
  Stravnik_Id     INT NOT NULL DEFAULT 0,
  DatumUzaverky   DATE NOT NULL,
  ZustatekKontaUz DECIMAL(10,2) NOT NULL DEFAULT 0,
  PRIMARY KEY (Uzaverka_Id),
  KEY (Stravnik_Id, DatumUzaverky)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Canteen operator (provozovna = 1 is this canteen)
CREATE TABLE dodavatel (
  id         INT NOT NULL AUTO_INCREMENT,
  provozovna TINYINT(1) NOT NULL DEFAULT 0,
  nazev      VARCHAR(100) NULL,
  ulice      VARCHAR(100) NULL,
  obec       VARCHAR(100) NULL,
  telefon    VARCHAR(30) NULL,
  ico        VARCHAR(20) NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- router and web settings

CREATE TABLE verze (
  ur       VARCHAR(20) NULL,
  iCanteen VARCHAR(20) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
INSERT INTO verze (ur, iCanteen) VALUES ('', '');

CREATE TABLE rtr_setting (
  ID                  INT NOT NULL AUTO_INCREMENT,
  checkJidelnicek     TINYINT(1) NOT NULL DEFAULT 0,
  saturday_sunday     TINYINT(1) NOT NULL DEFAULT 0,
  onlyOneMessPerDay   TINYINT(1) NOT NULL DEFAULT 0,
  onlyOneMessPerMeal  TINYINT(1) NOT NULL DEFAULT 0,
  useDonation         TINYINT(1) NOT NULL DEFAULT 0,
  useRelations        TINYINT(1) NOT NULL DEFAULT 0,
  runMesses           TINYINT(1) NOT NULL DEFAULT 0,
  watchTerminals      TINYINT(1) NOT NULL DEFAULT 0,
  useBurza            TINYINT(1) NOT NULL DEFAULT 0,
  mesicniAvailable    TINYINT(1) NOT NULL DEFAULT 1,
  platbyAvailable     TINYINT(1) NOT NULL DEFAULT 1,
  tydenniAvailable    TINYINT(1) NOT NULL DEFAULT 1,
  denniAvailable      TINYINT(1) NOT NULL DEFAULT 1,
  objednavkyAvailable TINYINT(1) NOT NULL DEFAULT 1,
  kreditAvailable     INT NOT NULL DEFAULT 1,
  onlyWholeDay        TINYINT(1) NOT NULL DEFAULT 0,
  useValidity         TINYINT(1) NOT NULL DEFAULT 0,
  soapWithMeal        TINYINT(1) NOT NULL DEFAULT 0,
  specialniPravidla   INT NOT NULL DEFAULT 0,
  spotrebaAvailable   TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
INSERT INTO rtr_setting (ID) VALUES (1);

-- Terminals on the serial line. Router reads ID (the terminal's id), TerminalBase.updateWatchDatabase
-- writes WHERE terminal_id: terminal_id is the same value, computed from ID.
CREATE TABLE rtr_terminals (
  ID                  INT NOT NULL,
  terminal_id         INT AS (ID) VIRTUAL,
  adress              INT NOT NULL DEFAULT 0,
  Type                INT NOT NULL DEFAULT 0,
  hasGraphicalDisplay TINYINT(1) NOT NULL DEFAULT 0,
  place_id            INT NOT NULL DEFAULT 0,
  Mode                INT NOT NULL DEFAULT 0,
  configuration       VARCHAR(255) NULL,
  instanceNumber      INT NOT NULL DEFAULT 0,
  watchStamp          DATETIME NULL,
  PRIMARY KEY (ID),
  KEY (instanceNumber, adress)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Meals a terminal may dispense, optionally only between vydejod and vydejdo
CREATE TABLE rtr_meals (
  rtr_meal_id INT NOT NULL AUTO_INCREMENT,
  terminal_id INT NOT NULL DEFAULT 0,
  meal_id     INT NOT NULL DEFAULT 0,
  vydejod     TIME NULL,
  vydejdo     TIME NULL,
  PRIMARY KEY (rtr_meal_id),
  KEY (terminal_id, meal_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Portion counts shown by service chip 7a: position 1..8, rest (showrest) or issued
CREATE TABLE rtr_messes (
  rtr_mess_id   INT NOT NULL AUTO_INCREMENT,
  terminal_id   INT NOT NULL DEFAULT 0,
  showposition  INT NOT NULL DEFAULT 0,
  meal_id       INT NOT NULL DEFAULT 0,
  showrest      TINYINT(1) NOT NULL DEFAULT 0,
  velikostPorce INT NOT NULL DEFAULT 0,
  PRIMARY KEY (rtr_mess_id),
  KEY (terminal_id, showposition)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Meal (or MarkTime pass type) on a terminal's button
CREATE TABLE rtr_buttons (
  rtr_button_id INT NOT NULL AUTO_INCREMENT,
  terminal_id   INT NOT NULL DEFAULT 0,
  button        INT NOT NULL DEFAULT 0,
  meal_id       INT NOT NULL DEFAULT 0,
  PRIMARY KEY (rtr_button_id),
  KEY (terminal_id, button)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Dependent meals: count pieces of relationChod allowed per piece of mainChod; auto = order it along
CREATE TABLE rtr_relations (
  rtr_relation_id INT NOT NULL AUTO_INCREMENT,
  id_misto        INT NOT NULL DEFAULT 0,
  mainChod        INT NOT NULL DEFAULT 0,
  relationChod    INT NOT NULL DEFAULT 0,
  count           INT NOT NULL DEFAULT 1,
  auto            TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (rtr_relation_id),
  KEY (id_misto, mainChod)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Order and cancel limits and dispensing times per meal (variant), place and category (0 = all)
CREATE TABLE rtr_sablony (
  sablona_id            INT NOT NULL AUTO_INCREMENT,
  variant               INT NOT NULL DEFAULT 0,
  id_misto              INT NOT NULL DEFAULT 0,
  id_kategorie          INT NOT NULL DEFAULT 0,
  platiOd               DATE NOT NULL DEFAULT '0000-00-00',
  platiDo               DATE NOT NULL DEFAULT '9999-12-31',
  objednatdo            TIME NULL,
  zrusitdo              TIME NULL,
  daysObjednat          INT NOT NULL DEFAULT 0,
  daysZrusit            INT NOT NULL DEFAULT 0,
  absoluteLimitObjednat TINYINT(1) NOT NULL DEFAULT 0,
  absoluteLimitZrusit   TINYINT(1) NOT NULL DEFAULT 0,
  Priority              INT NOT NULL DEFAULT 0,
  vydejod               TIME NULL,
  vydejdo               TIME NULL,
  PRIMARY KEY (sablona_id),
  KEY (variant, id_misto)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Segment offset of the displayed meal per portion size
CREATE TABLE rtr_offsetvelikosti (
  velikostPorce   INT NOT NULL,
  offsetVelikosti INT NOT NULL DEFAULT 0,
  PRIMARY KEY (velikostPorce)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Web actions per day and type (1 make, 2 delete, 3 plus, 4 minus, 5 exchange, 6 login)
CREATE TABLE rtr_statistics (
  date  DATE NOT NULL,
  type  INT NOT NULL,
  count INT NOT NULL DEFAULT 0,
  PRIMARY KEY (date, type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- Orbis access terminals (1050..1053)

CREATE TABLE clovek (
  id              INT NOT NULL AUTO_INCREMENT,
  prezdivka       VARCHAR(50) NULL,
  jmeno           VARCHAR(50) NULL,
  prijmeni        VARCHAR(50) NULL,
  chip            VARCHAR(20) NULL,
  vstup_do_arealu INT NOT NULL DEFAULT 0,
  vstup_do_klubu  INT NOT NULL DEFAULT 0,
  vstup_k_orgum   INT NOT NULL DEFAULT 0,
  typ_cloveka     INT NOT NULL DEFAULT 0,
  prijezd         DATETIME NULL,
  odjezd          DATETIME NULL,
  datum_narozeni  DATE NULL,
  PRIMARY KEY (id),
  KEY (chip)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Members (clovek) of groups (vyprava)
CREATE TABLE ucastnik (
  clovek  INT NOT NULL,
  vyprava INT NOT NULL,
  PRIMARY KEY (clovek, vyprava),
  KEY (vyprava)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE log_terminalu (
  id        INT NOT NULL AUTO_INCREMENT,
  cas       DATETIME NOT NULL,
  chip      VARCHAR(20) NULL,
  adress    INT NOT NULL DEFAULT 0,
  type      INT NOT NULL DEFAULT 0,
  place_id  INT NOT NULL DEFAULT 0,
  mode      INT NOT NULL DEFAULT 0,
  result    TINYINT(1) NOT NULL DEFAULT 0,
  clovek_id INT NOT NULL DEFAULT 0,
  popis     VARCHAR(255) NULL,
  PRIMARY KEY (id),
  KEY (clovek_id, type, result, cas)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- Pevi access terminal (1024)

CREATE TABLE tChips (
  ID         INT NOT NULL AUTO_INCREMENT,
  ChipNumber VARCHAR(20) NOT NULL,
  PRIMARY KEY (ID),
  KEY (ChipNumber)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tRequests (
  ID         INT NOT NULL AUTO_INCREMENT,
  ChipNumber VARCHAR(20) NULL,
  Date       DATETIME NULL,
  Type       VARCHAR(2) NULL,
  Reader     VARCHAR(4) NULL,
  PRIMARY KEY (ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
