-- longcon schema, oracle dialect: the tables and columns the code's SQL uses.

-- remote syndication
CREATE TABLE remote (
    PKID varchar2(64) NOT NULL PRIMARY KEY,
    URL varchar2(255),
    DISPLAY_NAME varchar2(255),
    CREATE_TIME timestamp,
    TYPE number(10),
    USERID varchar2(64),
    USERNAME varchar2(255),
    PASSWORD varchar2(255)
);
CREATE TABLE remote_category (
    PKID varchar2(64) NOT NULL PRIMARY KEY,
    CATEGORYID varchar2(255),
    REMOTE_ID varchar2(64),
    DISPLAY_NAME varchar2(255),
    DESCRIPTION varchar2(255),
    CREATE_TIME timestamp,
    AUTO_UPDATE number(1),
    BINGDING_CATEGORY varchar2(64),
    LASTUPDATETIME timestamp,
    TYPE number(10),
    AUTO_MATCH number(1)
);
CREATE TABLE remote_property (
    REMOTE_CATEGORY_ID varchar2(64),
    REMOTE_CATEGORY_PROPERTY varchar2(255),
    DISPLAY_NAME varchar2(255),
    BOUND_PROPERTY varchar2(64),
    EDITORTYPE varchar2(64),
    DEFAULTVALUE varchar2(255)
);
CREATE TABLE remote_property_default (
    "VALUE" varchar2(255),
    CATEGORYID varchar2(64),
    REMOTE_ID varchar2(255)
);
CREATE TABLE remote_log (
    PKID number(19) NOT NULL PRIMARY KEY,
    CONTENTID varchar2(64),
    REMOTECATEGORYID varchar2(64),
    LOGDATE timestamp,
    OPERATORID varchar2(64),
    STATUS number(10),
    TYPE number(10),
    LOCALDEFINITIONID varchar2(64)
);
CREATE TABLE syn_content_id (
    NODEID varchar2(64),
    DEFINITIONID varchar2(64),
    TYPE varchar2(64)
);
CREATE OR REPLACE PROCEDURE pro_del_RemoteCategory(p_id IN varchar2) AS
BEGIN
    DELETE FROM remote_property WHERE REMOTE_CATEGORY_ID = p_id;
    DELETE FROM remote_property_default WHERE CATEGORYID = p_id;
    DELETE FROM remote_category WHERE PKID = p_id;
END;
/

-- node and node definition authorization, node quotas
CREATE TABLE node_authorization (
    PRINCIPAL_ID varchar2(64),
    PRINCIPAL_TYPE number(10),
    NODE_ID varchar2(64),
    ACTION varchar2(64),
    QUOTA number(10)
);
CREATE TABLE node_definition_authorization (
    PRINCIPAL_ID varchar2(64),
    PRINCIPAL_TYPE number(10),
    DEFINITION_ID varchar2(64),
    ACTION varchar2(64)
);
CREATE TABLE node_quota (
    PRINCIPAL_ID varchar2(64),
    PRINCIPAL_TYPE number(10),
    NODE_ID varchar2(64),
    UNIT varchar2(64),
    QUOTA number(10)
);

-- property values, one row per value index (dao/*ValueDao)
CREATE TABLE BOOLEAN_VALUE (
    NODE_ID varchar2(64),
    PROPERTY_ID varchar2(64),
    "VALUE" number(1),
    VINDEX number(10)
);
CREATE TABLE DATE_VALUE (
    NODE_ID varchar2(64),
    PROPERTY_ID varchar2(64),
    "VALUE" timestamp,
    VINDEX number(10)
);
CREATE TABLE DOUBLE_VALUE (
    NODE_ID varchar2(64),
    PROPERTY_ID varchar2(64),
    "VALUE" float,
    VINDEX number(10)
);
CREATE TABLE LONG_VALUE (
    NODE_ID varchar2(64),
    PROPERTY_ID varchar2(64),
    "VALUE" number(19),
    VINDEX number(10)
);
CREATE TABLE STRING_VALUE (
    NODE_ID varchar2(64),
    PROPERTY_ID varchar2(64),
    "VALUE" varchar2(4000),
    VINDEX number(10),
    LENGTH number(10)
);
CREATE TABLE BLOB_VALUE (
    NODE_ID varchar2(64),
    PROPERTY_ID varchar2(64),
    "VALUE" blob,
    VINDEX number(10),
    LENGTH number(19)
);
CREATE TABLE CLOB_VALUE (
    NODE_ID varchar2(64),
    PROPERTY_ID varchar2(64),
    "VALUE" clob,
    VINDEX number(10)
);
CREATE TABLE PATH_VALUE (
    NODE_ID varchar2(64),
    PROPERTY_ID varchar2(64),
    "VALUE" varchar2(1000),
    VINDEX number(10)
);
CREATE TABLE REFERENCE_VALUE (
    NODE_ID varchar2(64),
    PROPERTY_ID varchar2(64),
    "VALUE" varchar2(64),
    VINDEX number(10)
);

-- nodes and node definitions (dao/NodeDao, dao/NodeDefinitionDao); STRING_INDEX and CLOB_INDEX
-- are the Oracle Text columns QueryImpl searches
CREATE TABLE node (
    PKID varchar2(64) NOT NULL PRIMARY KEY,
    PARENT_ID varchar2(64),
    ORDERNO number(19),
    NAME varchar2(255),
    STRING_INDEX varchar2(4000),
    CLOB_INDEX clob
);
CREATE TABLE node_type (
    PKID varchar2(64) NOT NULL,
    DEFINITION varchar2(64) NOT NULL
);
CREATE TABLE node_definition (
    PKID varchar2(64) NOT NULL PRIMARY KEY,
    SUPER_ID varchar2(64)
);
CREATE TABLE node_definition_super (
    DEFINITION_ID varchar2(64),
    SUPER_ID varchar2(64)
);
CREATE TABLE property_definition (
    PKID varchar2(64) NOT NULL,
    DEFINITION_ID varchar2(64) NOT NULL,
    TYPE number(10),
    REFERENCE_TYPE varchar2(64),
    ORDERNO number(10),
    DEFAULT_VALUE varchar2(255)
);
CREATE TABLE property_constraints (
    PROPERTY_DEFINITION_ID varchar2(64),
    CONSTRAINTS varchar2(255),
    NODE_ID varchar2(64)
);

-- security
CREATE TABLE users (
    ID varchar2(64) NOT NULL PRIMARY KEY,
    USERNAME varchar2(255),
    USERPASSWORD varchar2(255),
    REGISTERTIME timestamp,
    UPDATEDATE timestamp,
    EMAIL varchar2(255),
    COMMONNAME varchar2(255),
    BIRTHDAY timestamp,
    LASTLOGIN timestamp,
    ISOPEN number(10),
    GENDER number(10),
    OPENVIEW number(10),
    OPENWRITE number(10),
    PWDQUESTION varchar2(255),
    PWDANSWER varchar2(255)
);
CREATE TABLE groups (
    ID varchar2(64) NOT NULL PRIMARY KEY,
    NAME varchar2(255),
    TYPE varchar2(64),
    ROOT number(1),
    ORGID varchar2(64),
    CREATETIME timestamp,
    CREATORID varchar2(64),
    DESCRIPTION varchar2(255),
    WORKFLOW varchar2(64),
    DEFAULTPERIOD number(10),
    ITEMTYPE number(10)
);
CREATE TABLE membership (
    PKID varchar2(64) NOT NULL PRIMARY KEY,
    ITEMID varchar2(64),
    PARENTID varchar2(64),
    REASON varchar2(255),
    TITLE varchar2(255),
    APPLYTIME timestamp,
    CREATETIME timestamp,
    EFFECTTIME timestamp,
    PASSTIME timestamp,
    ROLE number(10),
    STATUS varchar2(64),
    ITEMTYPE number(10),
    NAME varchar2(255),
    VALIDATION varchar2(255),
    POINTS number(10)
);
CREATE TABLE organization (
    ID varchar2(64) NOT NULL PRIMARY KEY,
    ENTERPRISENAME varchar2(255),
    OPEN varchar2(64),
    CREATETIME timestamp,
    CREATORID varchar2(64),
    UPDATEDATE timestamp,
    SOURCE varchar2(255)
);
CREATE TABLE orgadmin (
    ORGID varchar2(64),
    USERID varchar2(64),
    TYPE varchar2(64),
    SORT number(10)
);
CREATE TABLE orgindustry (
    CODE varchar2(64),
    ORGID varchar2(64)
);
CREATE TABLE service (
    ID varchar2(64) NOT NULL PRIMARY KEY,
    NAME varchar2(255),
    DESCRIPTION varchar2(255),
    ORGID varchar2(64)
);
CREATE TABLE consumer (
    GROUPID varchar2(64),
    SERVICEID varchar2(64)
);
CREATE TABLE transfer (
    PKID varchar2(64) NOT NULL PRIMARY KEY,
    MEMBERSHIP_ID varchar2(64),
    ITEM_NAME varchar2(255),
    ITEM_CODE varchar2(64),
    POINTS number(10),
    STATE number(10),
    TRANSFER_DATE timestamp,
    PAY_TYPE number(10)
);
CREATE TABLE serviceagent (
    SERVICEID varchar2(64) NOT NULL,
    USERID varchar2(64) NOT NULL,
    USERNAME varchar2(255),
    PASSWORD varchar2(255),
    PRIMARY KEY (USERID, SERVICEID)
);
CREATE TABLE stringproperty (
    ID varchar2(64) NOT NULL,
    NAME varchar2(255) NOT NULL,
    "VALUE" varchar2(4000),
    TYPE varchar2(64),
    PRIMARY KEY (ID, NAME)
);
CREATE TABLE clobproperty (
    ID varchar2(64) NOT NULL,
    NAME varchar2(255) NOT NULL,
    "VALUE" clob,
    TYPE varchar2(64) NOT NULL,
    PRIMARY KEY (ID, NAME, TYPE)
);
CREATE TABLE site (
    PKID varchar2(64) NOT NULL PRIMARY KEY,
    OWNER_ID varchar2(64)
);
CREATE TABLE totally_count (
    NAME varchar2(64),
    SUMVALUE number(10)
);
CREATE OR REPLACE PROCEDURE pro_delete_User(p_id IN varchar2) AS
BEGIN
    DELETE FROM membership WHERE itemid = p_id;
    DELETE FROM orgadmin WHERE userid = p_id;
    DELETE FROM serviceagent WHERE userid = p_id;
    DELETE FROM users WHERE id = p_id;
END;
/
CREATE OR REPLACE PROCEDURE pro_delete_group(p_id IN varchar2) AS
BEGIN
    DELETE FROM membership WHERE parentid = p_id OR itemid = p_id;
    DELETE FROM consumer WHERE groupid = p_id;
    DELETE FROM groups WHERE id = p_id;
END;
/
CREATE OR REPLACE PROCEDURE pro_delete_GroupByOrg(p_id IN varchar2) AS
BEGIN
    DELETE FROM membership WHERE parentid IN (SELECT id FROM groups WHERE orgid = p_id)
        OR itemid IN (SELECT id FROM groups WHERE orgid = p_id);
    DELETE FROM consumer WHERE groupid IN (SELECT id FROM groups WHERE orgid = p_id);
    DELETE FROM groups WHERE orgid = p_id;
END;
/
CREATE OR REPLACE PROCEDURE pro_delete_Organization(p_id IN varchar2) AS
BEGIN
    DELETE FROM membership WHERE itemid = p_id;
    DELETE FROM orgadmin WHERE orgid = p_id;
    DELETE FROM orgindustry WHERE orgid = p_id;
    DELETE FROM organization WHERE id = p_id;
END;
/
