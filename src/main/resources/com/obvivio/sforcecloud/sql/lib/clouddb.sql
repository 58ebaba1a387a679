-- Tables of lib.JdbcFileStore (connection options persistenceInfo, persistenceID):
-- the engine's files per data-source id (UserDSID = persistenceID). The driver
-- does not create them: run this once in the external database, e.g.
--   psql -h localhost -U clouddb -d clouddb -f clouddb.sql
-- Written for PostgreSQL; for MariaDB write LONGBLOB for BYTEA and LONGTEXT for TEXT.

CREATE TABLE CloudDB_Config (
  UserDSID INTEGER NOT NULL,
  XMLData BYTEA
);

CREATE TABLE CloudDB_Script (
  UserDSID INTEGER NOT NULL,
  XMLData BYTEA
);

-- .native and .map files are stored gzip'd, one row per schema
CREATE TABLE CloudDB_Native (
  UserDSID INTEGER NOT NULL,
  SchemaName VARCHAR(128) NOT NULL,
  XMLData BYTEA
);

CREATE TABLE CloudDB_Map (
  UserDSID INTEGER NOT NULL,
  SchemaName VARCHAR(128) NOT NULL,
  XMLData BYTEA
);

-- one row per line of the .log file
CREATE TABLE CloudDB_Log (
  UserDSID INTEGER NOT NULL,
  SequenceNumber INTEGER NOT NULL,
  Event TEXT
);

-- one row per line of the .properties file
CREATE TABLE CloudDB_Properties (
  UserDSID INTEGER NOT NULL,
  Name VARCHAR(255) NOT NULL,
  Value TEXT
);
