-- Tables and columns of the bug database that the ibugs queries use.
-- File names are qualified from the repository root with a leading '/', e.g. /org.aspectj/modules/weaver/src/A.java.
CREATE TABLE cvs_files (
    fileid integer PRIMARY KEY,
    qualifiedfilename varchar NOT NULL,
    filename varchar NOT NULL
);
CREATE TABLE cvs_transactions (
    transaktionid integer PRIMARY KEY,
    begintime timestamp NOT NULL,
    endtime timestamp NOT NULL,
    message text
);
-- branchprefix NULL means the trunk; state 'dead' means the file was removed.
CREATE TABLE cvs_revisions (
    fileid integer NOT NULL,
    revisionid varchar NOT NULL,
    transaktionid integer NOT NULL,
    checkintime timestamp NOT NULL,
    branchprefix varchar,
    state varchar
);
CREATE TABLE bugzilla_bugs (
    bug_id integer PRIMARY KEY,
    bug_severity varchar
);
CREATE TABLE bugzilla_longdescs (
    bug_id integer NOT NULL,
    bug_when timestamp NOT NULL,
    thetext text
);
CREATE TABLE cb_valid (
    bug_id integer NOT NULL,
    transaktionid integer NOT NULL
);
CREATE TABLE cb_valid_new (
    bug_id integer NOT NULL,
    transaktionid integer NOT NULL
);
CREATE TABLE tmp_bugsandtransactionthatfixesthisparticularbug (
    bug_id integer NOT NULL,
    transaktionid integer NOT NULL
);
CREATE TABLE ibugs_properties (
    bug_id integer NOT NULL,
    property_name varchar,
    property_value varchar
);
CREATE TABLE ibugs_fingerprints (
    bug_id integer NOT NULL,
    fingerprint2 varchar,
    fingerprint3 varchar
);
CREATE TABLE ibugs_tags (
    bug_id integer NOT NULL,
    tag_name varchar
);
