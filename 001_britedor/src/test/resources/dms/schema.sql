DROP TABLE IF EXISTS transfer, part, device, site, note, hidden, secret, person, datalog CASCADE;
-- CACHED, with logical delete, lastupdated, and literal, sequence and now() defaults
CREATE TABLE site (
  id serial PRIMARY KEY,
  name varchar(64) NOT NULL,
  code varchar(16),
  active boolean DEFAULT true,
  rank integer DEFAULT 5,
  deleted boolean DEFAULT false,
  lastupdated timestamp,
  created timestamp DEFAULT now()
);
CREATE INDEX site_code_idx ON site (code);
-- NOT_CACHED, child of site; its logical delete column has no default
CREATE TABLE device (
  id serial PRIMARY KEY,
  siteid integer REFERENCES site (id),
  name varchar(64),
  kind varchar(16),
  score integer,
  deleted boolean,
  lastupdated timestamp
);
-- two foreign keys on site, one checked at commit
CREATE TABLE transfer (
  id serial PRIMARY KEY,
  fromsiteid integer REFERENCES site (id),
  tositeid integer REFERENCES site (id) DEFERRABLE INITIALLY DEFERRED
);
-- CACHED, child of device
CREATE TABLE part (
  id serial PRIMARY KEY,
  deviceid integer REFERENCES device (id),
  label varchar(32)
);
-- not named in the storage description: uncached, no logical delete
CREATE TABLE note (
  id serial PRIMARY KEY,
  body varchar(255),
  deviceid integer
);
-- NO_PERSISTENCE
CREATE TABLE hidden (id integer);
-- an ENCRYPTED column
CREATE TABLE secret (
  id serial PRIMARY KEY,
  owner varchar(32),
  password varchar(255)
);
INSERT INTO secret (owner, password) VALUES ('legacy', 'plain before encryption');
-- CACHED, rows as a custom bean
CREATE TABLE person (
  id serial PRIMARY KEY,
  name varchar(64),
  age integer
);
-- names starting with "data" are left out by DAOManager
CREATE TABLE datalog (id integer);
