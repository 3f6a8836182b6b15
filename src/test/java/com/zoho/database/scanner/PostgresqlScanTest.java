/*
 * Runs SchemaScanner against a live PostgreSQL server on a schema rebuilt before the class. The
 * schema holds a table partitioned on two levels, a hash-partitioned table, a table its owner may
 * not read, a view, a materialized view and a SQL function. The schema name is mixed case and
 * created quoted, so the exact case must reach every query. The last test wraps the DataSource in
 * a proxy that refuses later connections, to show that a table task that cannot connect fails the
 * whole scanTables call.
 */
package com.zoho.database.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zoho.database.example.ScanExample;
import com.zoho.database.model.Function;
import com.zoho.database.model.HashModel;
import com.zoho.database.model.ListModel;
import com.zoho.database.model.Partition;
import com.zoho.database.model.PartitionType;
import com.zoho.database.model.RangeModel;
import com.zoho.database.model.Table;
import com.zoho.database.model.View;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PostgresqlHandler's jobs through SchemaScanner on the PostgreSQL server that .ci/run sets up. The user must not be a
 * superuser: the table "secret" fails its scan by having its owner's privileges revoked.
 */
public class PostgresqlScanTest {
    /**
     * Mixed case on purpose: unquoted, PostgreSQL would fold it to scan_pg and miss the schema.
     */
    private static final String SCHEMA = "Scan_PG";
    private static DataSource dataSource;

    @BeforeClass
    public static void createSchema() throws Exception {
        // Each setting falls back to a local server, database scanner_test, with user and password
        // scanner.
        dataSource = ScanExample.dataSource(System.getenv().getOrDefault("SCANNER_PG_URL", "jdbc:postgresql://127.0.0.1:5432/scanner_test"),
                System.getenv().getOrDefault("SCANNER_PG_USER", "scanner"), System.getenv().getOrDefault("SCANNER_PG_PASSWORD", "scanner"));
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // One execute runs the whole script. DROP SCHEMA ... CASCADE clears everything an
            // earlier run left, and search_path makes the unqualified names below land in Scan_PG.
            // The rows go 2024 de to orders_2024, 2025 de to orders_2025_eu and 2025 us to the
            // DEFAULT partition orders_2025_rest. REVOKE takes the owner's own rights on secret
            // away, which a superuser would bypass.
            statement.execute("DROP SCHEMA IF EXISTS \"Scan_PG\" CASCADE; CREATE SCHEMA \"Scan_PG\"; SET search_path TO \"Scan_PG\";"
                    + "CREATE TABLE customers (id serial PRIMARY KEY, name varchar(50) DEFAULT 'abc', credit int DEFAULT 0 CONSTRAINT credit_positive CHECK (credit >= 0));"
                    + "INSERT INTO customers (id) VALUES (1), (2), (3);"
                    + "CREATE TABLE orders (id int, region text, placed date) PARTITION BY RANGE (placed);"
                    + "CREATE TABLE orders_2024 PARTITION OF orders FOR VALUES FROM ('2024-01-01') TO ('2025-01-01');"
                    + "CREATE TABLE orders_2025 PARTITION OF orders FOR VALUES FROM ('2025-01-01') TO ('2026-01-01') PARTITION BY LIST (region);"
                    + "CREATE TABLE orders_2025_eu PARTITION OF orders_2025 FOR VALUES IN ('de', 'fr');"
                    + "CREATE TABLE orders_2025_rest PARTITION OF orders_2025 DEFAULT;"
                    + "INSERT INTO orders VALUES (1, 'de', '2024-05-01'), (2, 'de', '2025-05-01'), (3, 'us', '2025-06-01');"
                    + "CREATE TABLE events (id int) PARTITION BY HASH (id);"
                    + "CREATE TABLE events_0 PARTITION OF events FOR VALUES WITH (MODULUS 2, REMAINDER 0);"
                    + "CREATE TABLE events_1 PARTITION OF events FOR VALUES WITH (MODULUS 2, REMAINDER 1);"
                    + "CREATE TABLE secret (id int); REVOKE ALL ON secret FROM CURRENT_USER;"
                    + "CREATE VIEW big_customers AS SELECT id, name FROM customers WHERE credit > 100;"
                    + "CREATE MATERIALIZED VIEW customer_count AS SELECT count(*) FROM customers;"
                    + "CREATE FUNCTION greet(who text, times integer) RETURNS text LANGUAGE sql AS 'SELECT repeat(who, times)';");
        }
    }

    private static Map<String, Table> scan(String... tableNames) throws SQLException {
        return scanner(dataSource, tableNames).scanTables().stream().collect(Collectors.toMap(Table::name, table -> table));
    }

    private static SchemaScanner scanner(DataSource source, String... tableNames) throws SQLException {
        return ScanExample.scanner(source, SCHEMA, Arrays.asList(tableNames));
    }

    @Test
    public void scansTablesWithColumnsConstraintsCountsAndPartitions() throws SQLException {
        Map<String, Table> tables = scan();
        // Partitions come back under their parent only, and the table that fails its scan is left out.
        assertEquals(Set.of("customers", "orders", "events"), tables.keySet());

        Table customers = tables.get("customers");
        assertEquals(Long.valueOf(3), customers.rowCount());
        assertEquals(List.of("id", "name", "credit"), customers.columns().stream().map(column -> column.name()).collect(Collectors.toList()));
        // A serial column's default is the nextval call on its schema-qualified sequence, with the
        // mixed-case schema quoted, and it is kept as the server writes it.
        assertEquals("nextval('\"Scan_PG\".customers_id_seq'::regclass)", customers.columns().get(0).defaultValue());
        // The server stores this default as 'abc'::character varying, and the scan gives abc.
        assertEquals("abc", customers.columns().get(1).defaultValue());
        assertEquals("0", customers.columns().get(2).defaultValue());
        assertEquals("credit_positive", customers.checkConstraints().get(0).name());
        // The definition comes back wrapped in parentheses.
        assertEquals("(credit >= 0)", customers.checkConstraints().get(0).definition());
        assertFalse(customers.isPartition());

        Table orders = tables.get("orders");
        assertEquals(PartitionType.RANGE, orders.partitionKey().partitionType());
        assertEquals(List.of("placed"), orders.partitionKey().partitionColumns());
        // The parent's count covers the rows of all its partitions: the three inserted.
        assertEquals(Long.valueOf(3), orders.rowCount());
        Partition orders2024 = orders.partitions().get("orders_2024");
        RangeModel range = (RangeModel) orders2024.partitionModel();
        // Bounds are keyed by partition column and hold the dates as text in ISO form. In
        // PostgreSQL the to bound is exclusive.
        assertEquals(Map.of("placed", "2024-01-01"), range.from());
        assertEquals(Map.of("placed", "2025-01-01"), range.to());
        // Each partition carries a Table of its own, with its own row count: one order in 2024.
        assertEquals(Long.valueOf(1), orders2024.table().rowCount());
        assertTrue(orders2024.table().isPartition());

        // orders_2025 is partitioned again: its own table carries its LIST partitions.
        Table orders2025 = orders.partitions().get("orders_2025").table();
        assertEquals(Set.of("orders_2025_eu", "orders_2025_rest"), orders2025.partitions().keySet());
        assertEquals(List.of("de", "fr"), ((ListModel) orders2025.partitions().get("orders_2025_eu").partitionModel()).values());
        // The DEFAULT partition gives a ListModel flagged as default rather than one with values.
        assertTrue(((ListModel) orders2025.partitions().get("orders_2025_rest").partitionModel()).isDefault());
        // The single us order of 2025 matched no list and fell to the default partition.
        assertEquals(Long.valueOf(1), orders2025.partitions().get("orders_2025_rest").table().rowCount());

        HashModel hash = (HashModel) tables.get("events").partitions().get("events_1").partitionModel();
        // MODULUS 2, REMAINDER 1 come back as Integer values.
        assertEquals(Integer.valueOf(2), hash.modulus());
        assertEquals(Integer.valueOf(1), hash.remainder());
    }

    @Test
    public void scansNamedTablesWithTheirPartitions() throws SQLException {
        // Names are matched regardless of case. A named table still brings its whole partition
        // tree, down to the de order of 2025 in orders_2025_eu.
        Map<String, Table> tables = scan("ORDERS", "missing");
        assertEquals(Set.of("orders"), tables.keySet());
        Table orders2025 = tables.get("orders").partitions().get("orders_2025").table();
        assertEquals(Long.valueOf(1), orders2025.partitions().get("orders_2025_eu").table().rowCount());
    }

    @Test
    public void scansViewsMaterializedViewsAndFunctions() throws SQLException {
        SchemaScanner scanner = scanner(dataSource);
        View bigCustomers = scanner.scanViews(dataSource, SCHEMA).get(0);
        assertEquals("big_customers", bigCustomers.name());
        // The server prints view definitions in its own format, so only a fragment is checked.
        assertTrue(bigCustomers.definition().contains("credit > 100"));
        // Materialized views are not among scanViews' results; they have their own scan.
        assertEquals("customer_count", scanner.scanMaterializedViews(dataSource, SCHEMA).get(0).name());
        Function greet = scanner.scanFunctions(dataSource, SCHEMA).get(0);
        assertEquals("greet", greet.name());
        assertEquals("text", greet.returnType());
        // Parameters keep their declared names and order, with types as the server names them.
        assertEquals(List.of("who:text", "times:integer"), greet.parameters().stream()
                .map(parameter -> parameter.name() + ":" + parameter.dataType()).collect(Collectors.toList()));
    }

    @Test
    public void findsTablesWithoutPartitions() throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            // secret is listed although its scan fails, and no partition such as orders_2024 is
            // listed.
            assertEquals(Set.of("customers", "orders", "events", "secret"), Set.copyOf(SchemaScanner.getAllTableNames(connection.getCatalog(), SCHEMA, connection)));
            assertTrue(SchemaScanner.isTablePresentInDB(connection, SCHEMA, "Customers"));
            // A partition does not count as a table for these lookups.
            assertFalse(SchemaScanner.isTablePresentInDB(connection, SCHEMA, "orders_2024"));
            // Arrays.asList, because List.of would throw NullPointerException on the null element.
            // The null name is simply not found.
            assertEquals(Set.of("customers"), SchemaScanner.getTablesPresentInDB(connection, SCHEMA, Arrays.asList("CUSTOMERS", "orders_2024", null)));
        }
    }

    @Test
    public void failsTheScanWhenATableTaskCannotConnect() throws SQLException {
        // The first two connections build the scanner and list the tables; every table task's own connection fails.
        AtomicInteger connections = new AtomicInteger();
        // Every call on the proxy counts, whatever its method, and is answered with a connection
        // from the real source.
        DataSource failing = (DataSource) Proxy.newProxyInstance(DataSource.class.getClassLoader(), new Class<?>[] { DataSource.class }, (proxy, method, args) -> {
            // getAndIncrement gives the old count, so calls 0 and 1 pass and call 2 onward throws.
            if (connections.getAndIncrement() > 1) {
                throw new SQLException("refused");
            }
            return dataSource.getConnection();
        });
        SchemaScanner scanner = scanner(failing);
        // The table task's SQLException reaches the caller of scanTables. Unlike secret's failure,
        // it is not just left out of the result.
        assertThrows(SQLException.class, scanner::scanTables);
    }
}
