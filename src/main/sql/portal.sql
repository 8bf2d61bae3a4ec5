-- The portal schema that org.ralmenix.service.tgcdb reads.
CREATE SCHEMA IF NOT EXISTS portal;

CREATE TABLE IF NOT EXISTS portal.user_info (
    person_id         integer PRIMARY KEY,
    username          varchar(64) NOT NULL UNIQUE,
    first_name        varchar(64),
    last_name         varchar(64),
    email             varchar(128),
    address           varchar(256),
    home_phone_number varchar(32),
    bus_phone_number  varchar(32)
);

-- account state of a person: a user is active when one of its rows is 'active'
CREATE TABLE IF NOT EXISTS portal.acctv (
    person_id  integer NOT NULL,
    acct_state varchar(16) NOT NULL
);

CREATE TABLE IF NOT EXISTS portal.dns (
    person_id integer NOT NULL,
    username  varchar(64) NOT NULL,
    dn        varchar(256) NOT NULL,
    state     varchar(16) NOT NULL,
    PRIMARY KEY (person_id, username, dn, state)
);
