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
