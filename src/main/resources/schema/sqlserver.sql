-- longcon schema, sqlserver dialect: the tables and columns the code's SQL uses.

-- node and node definition authorization, node quotas
CREATE TABLE node_authorization (
    PRINCIPAL_ID varchar(64),
    PRINCIPAL_TYPE int,
    NODE_ID varchar(64),
    ACTION varchar(64),
    QUOTA int
);
CREATE TABLE node_definition_authorization (
    PRINCIPAL_ID varchar(64),
    PRINCIPAL_TYPE int,
    DEFINITION_ID varchar(64),
    ACTION varchar(64)
);
CREATE TABLE node_quota (
    PRINCIPAL_ID varchar(64),
    PRINCIPAL_TYPE int,
    NODE_ID varchar(64),
    UNIT varchar(64),
    QUOTA int
);

-- users, groups and organizations: the columns the security DAOs' lookups by ID read, and a user's password question
CREATE TABLE users (
    ID varchar(64) NOT NULL PRIMARY KEY,
    USERNAME varchar(255),
    USERPASSWORD varchar(255),
    REGISTERTIME datetime,
    UPDATEDATE datetime,
    EMAIL varchar(255),
    COMMONNAME varchar(255),
    BIRTHDAY datetime,
    LASTLOGIN datetime,
    ISOPEN int,
    GENDER int,
    OPENVIEW int,
    OPENWRITE int,
    PWDQUESTION varchar(255),
    PWDANSWER varchar(255)
);
CREATE TABLE groups (
    ID varchar(64) NOT NULL PRIMARY KEY,
    NAME varchar(255),
    TYPE varchar(64),
    ROOT int,
    ORGID varchar(64),
    CREATETIME datetime,
    CREATORID varchar(64),
    DESCRIPTION varchar(255),
    WORKFLOW varchar(64),
    DEFAULTPERIOD int,
    ITEMTYPE int
);
CREATE TABLE organization (
    ID varchar(64) NOT NULL PRIMARY KEY,
    ENTERPRISENAME varchar(255),
    OPEN varchar(64),
    CREATETIME datetime,
    CREATORID varchar(64),
    UPDATEDATE datetime,
    SOURCE varchar(255)
);
CREATE TABLE orgadmin (
    ORGID varchar(64),
    USERID varchar(64),
    TYPE varchar(64),
    SORT int
);

-- property values, one row per value index (dao/*ValueDao)
CREATE TABLE BOOLEAN_VALUE (
    NODE_ID varchar(64),
    PROPERTY_ID varchar(64),
    "VALUE" bit,
    VINDEX int
);
CREATE TABLE DATE_VALUE (
    NODE_ID varchar(64),
    PROPERTY_ID varchar(64),
    "VALUE" datetime,
    VINDEX int
);
CREATE TABLE DOUBLE_VALUE (
    NODE_ID varchar(64),
    PROPERTY_ID varchar(64),
    "VALUE" float,
    VINDEX int
);
CREATE TABLE LONG_VALUE (
    NODE_ID varchar(64),
    PROPERTY_ID varchar(64),
    "VALUE" bigint,
    VINDEX int
);
CREATE TABLE STRING_VALUE (
    NODE_ID varchar(64),
    PROPERTY_ID varchar(64),
    "VALUE" varchar(4000),
    VINDEX int,
    LENGTH int
);
CREATE TABLE BLOB_VALUE (
    NODE_ID varchar(64),
    PROPERTY_ID varchar(64),
    "VALUE" varbinary(max),
    VINDEX int,
    LENGTH bigint
);
CREATE TABLE CLOB_VALUE (
    NODE_ID varchar(64),
    PROPERTY_ID varchar(64),
    "VALUE" varchar(max),
    VINDEX int
);
CREATE TABLE PATH_VALUE (
    NODE_ID varchar(64),
    PROPERTY_ID varchar(64),
    "VALUE" varchar(1000),
    VINDEX int
);
CREATE TABLE REFERENCE_VALUE (
    NODE_ID varchar(64),
    PROPERTY_ID varchar(64),
    "VALUE" varchar(64),
    VINDEX int
);

-- nodes and node definitions (dao/NodeDao, dao/NodeDefinitionDao)
CREATE TABLE node (
    PKID varchar(64) NOT NULL PRIMARY KEY,
    PARENT_ID varchar(64),
    ORDERNO bigint,
    NAME varchar(255)
);
CREATE TABLE node_type (
    PKID varchar(64) NOT NULL,
    DEFINITION varchar(64) NOT NULL
);
CREATE TABLE node_definition (
    PKID varchar(64) NOT NULL PRIMARY KEY,
    SUPER_ID varchar(64)
);
CREATE TABLE node_definition_super (
    DEFINITION_ID varchar(64),
    SUPER_ID varchar(64)
);
CREATE TABLE property_definition (
    PKID varchar(64) NOT NULL,
    DEFINITION_ID varchar(64) NOT NULL,
    TYPE int,
    REFERENCE_TYPE varchar(64),
    ORDERNO int,
    DEFAULT_VALUE varchar(255)
);
CREATE TABLE property_constraints (
    PROPERTY_DEFINITION_ID varchar(64),
    CONSTRAINTS varchar(255),
    NODE_ID varchar(64)
);
