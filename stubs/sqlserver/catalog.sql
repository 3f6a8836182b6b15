-- Stand-in for SQL Server: the sys catalog that MssqlHandler reads, on H2 (see SqlServerStandIn.java).
-- Tables, columns and check constraints are read from H2's own INFORMATION_SCHEMA, so the DDL that made them is what
-- a scan reads. What H2 lacks are plain tables, filled as SQL Server's DDL would fill them.
CREATE ALIAS OBJECT_NAME FOR 'sqlserver.SqlServerStandIn.objectName';
CREATE ALIAS SCHEMA_NAME FOR 'sqlserver.SqlServerStandIn.schemaName';
CREATE SCHEMA dbo;
CREATE SCHEMA sys;

CREATE VIEW sys.tables AS SELECT table_schema || '.' || table_name AS object_id, table_name AS name, table_schema AS schema_id
    FROM information_schema.tables WHERE table_type = 'BASE TABLE';
CREATE VIEW sys.columns AS SELECT table_schema || '.' || table_name AS object_id, ordinal_position AS column_id, column_name AS name
    FROM information_schema.columns;
CREATE VIEW sys.check_constraints AS SELECT cc.constraint_name AS name, tc.table_schema || '.' || tc.table_name AS parent_object_id,
    tc.table_schema AS schema_id, cc.check_clause AS definition
    FROM information_schema.check_constraints cc JOIN information_schema.table_constraints tc
    ON tc.constraint_schema = cc.constraint_schema AND tc.constraint_name = cc.constraint_name;

-- The built-in types, as far as a partition function's parameter uses them.
-- sysname shares nvarchar's system_type_id.
CREATE TABLE sys.types (user_type_id INT PRIMARY KEY, system_type_id INT, name VARCHAR(128), max_length INT, precision INT);
INSERT INTO sys.types VALUES (40, 40, 'date', 3, 10), (42, 42, 'datetime2', 8, 27), (52, 52, 'smallint', 2, 5), (56, 56, 'int', 4, 10),
    (61, 61, 'datetime', 8, 23), (106, 106, 'decimal', 17, 38), (127, 127, 'bigint', 8, 19), (167, 167, 'varchar', 8000, 0),
    (231, 231, 'nvarchar', 8000, 0), (256, 231, 'sysname', 256, 0);

-- CREATE PARTITION FUNCTION
CREATE TABLE sys.partition_functions (function_id INT PRIMARY KEY, name VARCHAR(128), boundary_value_on_right INT);
CREATE TABLE sys.partition_parameters (function_id INT, parameter_id INT, system_type_id INT, user_type_id INT);
CREATE TABLE sys.partition_range_values (function_id INT, boundary_id INT, value VARCHAR(128));

-- CREATE FILEGROUP, CREATE PARTITION SCHEME and ALTER DATABASE ... ADD FILE
CREATE TABLE sys.filegroups (data_space_id INT PRIMARY KEY, name VARCHAR(128), type CHAR(2) DEFAULT 'FG', is_default INT DEFAULT 0);
CREATE TABLE sys.partition_schemes (data_space_id INT PRIMARY KEY, name VARCHAR(128), type CHAR(2) DEFAULT 'PS', function_id INT);
CREATE VIEW sys.data_spaces AS SELECT data_space_id, name, type FROM sys.filegroups
    UNION ALL SELECT data_space_id, name, type FROM sys.partition_schemes;
CREATE TABLE sys.destination_data_spaces (partition_scheme_id INT, destination_id INT, data_space_id INT);
CREATE TABLE sys.database_files (file_id INT PRIMARY KEY, name VARCHAR(128), physical_name VARCHAR(260), type_desc VARCHAR(60),
    size INT, max_size INT, growth INT, is_percent_growth INT, data_space_id INT);

-- The data space that a table's primary key or heap is on (CREATE TABLE ... ON scheme(column)), and its partitioning column.
CREATE TABLE sys.indexes (object_id VARCHAR(256), index_id INT, type INT, type_desc VARCHAR(60), is_primary_key INT, data_space_id INT);
CREATE TABLE sys.index_columns (object_id VARCHAR(256), index_id INT, column_id INT, partition_ordinal INT);

-- What every new database has: the PRIMARY file group with its data file, and the log file.
INSERT INTO sys.filegroups (data_space_id, name, is_default) VALUES (1, 'PRIMARY', 1);
INSERT INTO sys.database_files VALUES (1, 'primary_data', '/var/opt/mssql/data/primary.mdf', 'ROWS', 1024, -1, 8192, 0, 1),
    (2, 'primary_log', '/var/opt/mssql/data/primary_log.ldf', 'LOG', 1024, 268435456, 8192, 0, 0);
