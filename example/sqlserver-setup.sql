-- A setup for the SQL Server stand-in (stubs/sqlserver): the DDL of a small sales schema in H2's MSSQLServer mode, and
-- the rows that SQL Server's DDL for file groups, partition functions and partition schemes writes into its catalog.

-- ALTER DATABASE ADD FILEGROUP fg_archive;
-- ALTER DATABASE ADD FILE (NAME = archive_data, FILENAME = '/var/opt/mssql/data/archive.ndf', SIZE = 8MB, MAXSIZE = 1GB, FILEGROWTH = 64MB) TO FILEGROUP fg_archive;
INSERT INTO sys.filegroups (data_space_id, name) VALUES (2, 'fg_archive');
INSERT INTO sys.database_files VALUES (3, 'archive_data', '/var/opt/mssql/data/archive.ndf', 'ROWS', 1024, 131072, 8192, 0, 2);

-- CREATE PARTITION FUNCTION pf_amount (int) AS RANGE RIGHT FOR VALUES (100, 1000);
INSERT INTO sys.partition_functions VALUES (65536, 'pf_amount', 1);
INSERT INTO sys.partition_parameters VALUES (65536, 1, 56, 56);
INSERT INTO sys.partition_range_values VALUES (65536, 2, '1000'), (65536, 1, '100');
-- CREATE PARTITION FUNCTION pf_unused (date) AS RANGE LEFT FOR VALUES ();
INSERT INTO sys.partition_functions VALUES (65537, 'pf_unused', 0);
INSERT INTO sys.partition_parameters VALUES (65537, 1, 40, 40);
-- CREATE PARTITION FUNCTION pf_region (nvarchar(20)) AS RANGE LEFT FOR VALUES (N'eu', N'us');
INSERT INTO sys.partition_functions VALUES (65538, 'pf_region', 0);
INSERT INTO sys.partition_parameters VALUES (65538, 1, 231, 231);
INSERT INTO sys.partition_range_values VALUES (65538, 1, 'eu'), (65538, 2, 'us');

-- CREATE PARTITION SCHEME ps_amount AS PARTITION pf_amount TO (fg_archive, [PRIMARY], [PRIMARY]);
INSERT INTO sys.partition_schemes (data_space_id, name, function_id) VALUES (65601, 'ps_amount', 65536);
INSERT INTO sys.destination_data_spaces VALUES (65601, 1, 2), (65601, 2, 1), (65601, 3, 1);

-- CREATE TABLE dbo.sales (...) ON ps_amount(amount);
CREATE TABLE dbo.sales (id INT NOT NULL, amount INT NOT NULL, note VARCHAR(20) DEFAULT 'none',
    CONSTRAINT sales_amount_positive CHECK (amount > 0), PRIMARY KEY (id, amount));
INSERT INTO sys.indexes VALUES ('dbo.sales', 1, 1, 'CLUSTERED', 1, 65601);
INSERT INTO sys.index_columns VALUES ('dbo.sales', 1, 2, 1);
INSERT INTO dbo.sales (id, amount) VALUES (1, 50), (2, 500), (3, 5000);

CREATE TABLE dbo.customers (id INT PRIMARY KEY, name VARCHAR(50) NOT NULL, vip INT DEFAULT 0);
INSERT INTO sys.indexes VALUES ('dbo.customers', 1, 1, 'CLUSTERED', 1, 1);
INSERT INTO dbo.customers (id, name) VALUES (1, 'Ann'), (2, 'Bo');

CREATE VIEW dbo.big_sales AS SELECT id, amount FROM dbo.sales WHERE amount > 1000;

CREATE ALIAS dbo.parse_number FOR 'java.lang.Long.parseLong(java.lang.String, int)';
CREATE ALIAS dbo.now_millis FOR 'java.lang.System.currentTimeMillis';
