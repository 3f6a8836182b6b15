/*
 * Runs SchemaScanner against a live MariaDB server named by environment variables, with local
 * defaults. It checks MysqlHandler's columns, defaults, check constraints, row counts, RANGE,
 * RANGE COLUMNS, LIST COLUMNS, HASH and subpartitioned tables, functions and views. createTables
 * drops and recreates every object before the class runs, so reruns start from the same state, and
 * no test changes the data afterwards. Scans pass a null schema because the database in the URL is
 * the catalog.
 */
package com.zoho.database.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.database.example.ScanExample;
import com.zoho.database.model.CheckConstraint;
import com.zoho.database.model.Function;
import com.zoho.database.model.HashModel;
import com.zoho.database.model.ListModel;
import com.zoho.database.model.Partition;
import com.zoho.database.model.PartitionType;
import com.zoho.database.model.RangeModel;
import com.zoho.database.model.Table;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MysqlHandler's jobs through SchemaScanner on the MariaDB server that .ci/run sets up. The database is the catalog,
 * and there is no schema.
 */
public class MysqlScanTest {
    /**
     * Set once in createTables and shared by all tests of the class.
     */
    private static DataSource dataSource;

    @BeforeClass
    public static void createTables() throws Exception {
        // Each setting falls back to a local server, database scanner_test, with user and password
        // scanner.
        dataSource = ScanExample.dataSource(System.getenv().getOrDefault("SCANNER_MYSQL_URL", "jdbc:mariadb://127.0.0.1:3306/scanner_test"),
                System.getenv().getOrDefault("SCANNER_MYSQL_USER", "scanner"), System.getenv().getOrDefault("SCANNER_MYSQL_PASSWORD", "scanner"));
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // The drops come first and use IF EXISTS, so both a first run on an empty database and
            // later reruns succeed. The view goes before the table it reads. Each statement runs
            // through its own execute call, unlike the PostgreSQL test's single joined string.
            for (String sql : new String[] {
                    "DROP VIEW IF EXISTS big_customers",
                    "DROP TABLE IF EXISTS customers, sales, readings, regions, events, logs, keyed",
                    "DROP FUNCTION IF EXISTS greet",
                    "DROP FUNCTION IF EXISTS answer",
                    "CREATE TABLE customers (id INT PRIMARY KEY, name VARCHAR(50) DEFAULT 'abc', credit INT DEFAULT 0, CONSTRAINT credit_positive CHECK (credit >= 0))",
                    "INSERT INTO customers (id) VALUES (1), (2), (3)",
                    "CREATE TABLE sales (id INT, amount INT) PARTITION BY RANGE (amount) (PARTITION p_small VALUES LESS THAN (100), PARTITION p_rest VALUES LESS THAN MAXVALUE)",
                    "CREATE TABLE readings (a INT, b INT) PARTITION BY RANGE COLUMNS (a, b) (PARTITION r0 VALUES LESS THAN (10, 20), PARTITION r1 VALUES LESS THAN (MAXVALUE, MAXVALUE))",
                    "CREATE TABLE regions (code VARCHAR(2)) PARTITION BY LIST COLUMNS (code) (PARTITION eu VALUES IN ('de', 'fr'), PARTITION us VALUES IN ('us'))",
                    "CREATE TABLE events (id INT) PARTITION BY HASH (id) PARTITIONS 2",
                    "CREATE TABLE logs (id INT, day INT) PARTITION BY RANGE (day) SUBPARTITION BY HASH (id) SUBPARTITIONS 2 (PARTITION l0 VALUES LESS THAN (10), PARTITION l1 VALUES LESS THAN MAXVALUE)",
                    "CREATE TABLE keyed (id INT PRIMARY KEY) PARTITION BY KEY (id) PARTITIONS 2",
                    "CREATE VIEW big_customers AS SELECT id FROM customers WHERE credit > 100",
                    "CREATE FUNCTION greet(who VARCHAR(20), times INT) RETURNS VARCHAR(200) DETERMINISTIC RETURN REPEAT(who, times)",
                    "CREATE FUNCTION answer() RETURNS INT DETERMINISTIC RETURN 42" }) {
                // Any failing statement throws out of the @BeforeClass method, and JUnit then
                // fails every test of the class.
                statement.execute(sql);
            }
        }
    }

    private static Map<String, Table> scan(String... tableNames) throws SQLException {
        return scanner(tableNames).scanTables().stream().collect(Collectors.toMap(Table::name, table -> table));
    }

    private static SchemaScanner scanner(String... tableNames) throws SQLException {
        // Null schema: on this server the database is the catalog, and scanning needs no schema.
        return ScanExample.scanner(dataSource, null, Arrays.asList(tableNames));
    }

    @Test
    public void scansTablesWithColumnsConstraintsAndCounts() throws SQLException {
        Table customers = scan().get("customers");
        // Only ids were inserted, three rows, so name and credit took their defaults.
        assertEquals(Long.valueOf(3), customers.rowCount());
        // Columns keep the order of the CREATE TABLE.
        assertEquals(List.of("id", "name", "credit"), customers.columns().stream().map(column -> column.name()).collect(Collectors.toList()));
        // The string default keeps its quotes, 'abc', while the PostgreSQL test expects abc
        // without them.
        assertEquals("'abc'", customers.columns().get(1).defaultValue());
        CheckConstraint check = customers.checkConstraints().get(0);
        // The definition is the server's stored text, with the column in backquotes: credit >= 0
        // comes back as `credit` >= 0.
        assertEquals(List.of("credit_positive", "customers", "`credit` >= 0"), List.of(check.name(), check.tableName(), check.definition()));
    }

    @Test
    public void scansPartitionsAndLeavesOutKeyPartitionedTables() throws SQLException {
        Map<String, Table> tables = scan();
        // keyed, partitioned by KEY, is missing although it exists (findsNamedTables finds it by
        // name). Unpartitioned customers stays in.
        assertEquals(Set.of("customers", "sales", "readings", "regions", "events", "logs"), tables.keySet());

        Table sales = tables.get("sales");
        assertEquals(PartitionType.RANGE, sales.partitionKey().partitionType());
        // LESS THAN MAXVALUE gives an upper bound of the single value MAXVALUE.
        assertEquals(List.of("MAXVALUE"), List.copyOf(((RangeModel) sales.partitions().get("p_rest").partitionModel()).to().values()));

        // RANGE COLUMNS: each bound is paired with its column, in key order.
        Table readings = tables.get("readings");
        RangeModel r0 = (RangeModel) readings.partitions().get("r0").partitionModel();
        // to() iterates in partition-key order, a then b, so each bound of (10, 20) sits with its
        // column.
        assertEquals(readings.partitionKey().partitionColumns(), List.copyOf(r0.to().keySet()));
        assertEquals(List.of("10", "20"), List.copyOf(r0.to().values()));

        // LIST COLUMNS values come back unquoted, in declaration order.
        assertEquals(List.of("de", "fr"), ((ListModel) tables.get("regions").partitions().get("eu").partitionModel()).values());
        // HASH with PARTITIONS 2 and no names gets the server's names p0 and p1.
        assertEquals(Set.of("p0", "p1"), tables.get("events").partitions().keySet());
        assertTrue(tables.get("events").partitions().get("p0").partitionModel() instanceof HashModel);

        Partition l1 = tables.get("logs").partitions().get("l1");
        // Positions count from 1: l1, declared second, is 2.
        assertEquals(Integer.valueOf(2), l1.position());
        // Each partition carries the key of its subpartitions, here HASH on id.
        assertEquals(PartitionType.HASH, l1.partitionKey().partitionType());
        // Subpartitions are named by the server from the partition name, sp and an index from 0.
        assertEquals(List.of("l1sp0", "l1sp1"), l1.partitions().stream().map(Partition::name).collect(Collectors.toList()));
        assertTrue(l1.partitions().get(0).partitionModel() instanceof HashModel);
    }

    @Test
    public void scansFunctionsThroughTheDefaultQuery() throws SQLException {
        Map<String, Function> functions = scanner().scanFunctions(dataSource, null).stream().collect(Collectors.toMap(Function::name, function -> function));
        assertEquals(Set.of("greet", "answer"), functions.keySet());
        Function greet = functions.get("greet");
        // The return type drops its length: VARCHAR(200) gives varchar.
        assertEquals("varchar", greet.returnType());
        // The definition is the routine body only, from RETURN on, without the CREATE header.
        assertEquals("RETURN REPEAT(who, times)", greet.definition());
        // Parameters keep declaration order, keySeq counts from 0, and types lose their length:
        // VARCHAR(20) gives varchar.
        assertEquals(List.of("who:varchar:0", "times:int:1"), greet.parameters().stream()
                .map(parameter -> parameter.name() + ":" + parameter.dataType() + ":" + parameter.keySeq()).collect(Collectors.toList()));
        // A function without parameters gives an empty list, not null.
        assertTrue(functions.get("answer").parameters().isEmpty());
    }

    @Test
    public void scansViewsAndNoMaterializedViews() throws SQLException {
        SchemaScanner scanner = scanner();
        assertEquals("big_customers", scanner.scanViews(dataSource, null).get(0).name());
        // The result is an empty list, not null.
        assertTrue(scanner.scanMaterializedViews(dataSource, null).isEmpty());
    }

    @Test
    public void findsNamedTables() throws SQLException {
        assertEquals(Set.of("sales"), scan("SALES", "missing").keySet());
        try (Connection connection = dataSource.getConnection()) {
            // containsAll rather than equality, because the database may hold other tables. keyed
            // is listed here even though scanTables leaves it out.
            assertTrue(SchemaScanner.getAllTableNames(connection.getCatalog(), null, connection).containsAll(List.of("customers", "keyed")));
            assertTrue(SchemaScanner.isTablePresentInDB(connection, null, "CUSTOMERS"));
            // Lookups ignore case, and the names come back as stored: customers.
            assertEquals(Set.of("customers"), SchemaScanner.getTablesPresentInDB(connection, null, List.of("Customers", "missing")));
        }
    }
}
