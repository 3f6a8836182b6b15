/*
 * Runs SchemaScanner against an in-memory H2 database that answers as SQL Server and checks what
 * MssqlHandler reads back: partition functions, file groups and schemes, tables with their
 * partitions, functions, views and cleaned default values. The database is built once for the
 * class from the example's setup script and kept alive for the whole JVM, and no test writes to
 * it, so every test sees the same rows. Tables can only be tied to their partition scheme when the
 * schemes were scanned first on the same scanner, which is what scan() does before scanTables.
 */
package com.zoho.database.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zoho.database.example.ScanExample;
import com.zoho.database.model.FileGroup;
import com.zoho.database.model.PartitionFile;
import com.zoho.database.model.Function;
import com.zoho.database.model.PartitionFunction;
import com.zoho.database.model.PartitionScheme;
import com.zoho.database.model.PartitionType;
import com.zoho.database.model.RangeModel;
import com.zoho.database.model.Table;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

import sqlserver.SqlServerStandIn;

/**
 * MssqlHandler's jobs through SchemaScanner on the SQL Server stand-in of stubs/, set up by the example's script.
 */
public class MssqlScanTest {
    private static final String SCHEMA = "dbo";
    private static DataSource dataSource;

    @BeforeClass
    public static void createDatabase() throws Exception {
        // The script path is relative, so it is resolved against the working directory and the
        // tests must run from the project root.
        dataSource = SqlServerStandIn.dataSource("mssql_scan_test", Path.of("example/sqlserver-setup.sql"));
    }

    /**
     * With no names the scanner covers every table of dbo. Names given are matched regardless of
     * case, as findsNamedTables shows.
     */
    private static SchemaScanner scanner(String... tableNames) throws SQLException {
        return ScanExample.scanner(dataSource, SCHEMA, Arrays.asList(tableNames));
    }

    /** Scans the partition schemes first, as scanning partitioned tables needs. */
    private static Map<String, Table> scan(String... tableNames) throws SQLException {
        SchemaScanner scanner = scanner(tableNames);
        // The returned scheme map is thrown away: the call matters for its effect on this scanner,
        // which the following scanTables needs to attach ps_amount to sales. Arguments run left to
        // right, so functions are scanned before file groups.
        scanner.scanPartitionSchemes(dataSource, SCHEMA, scanner.scanPartitionFunctions(dataSource, SCHEMA), scanner.scanFileGroups(dataSource, SCHEMA));
        // toMap throws IllegalStateException on a repeated table name, so this also checks that
        // each table comes back once.
        return scanner.scanTables().stream().collect(Collectors.toMap(Table::name, table -> table));
    }

    @Test
    public void scansPartitionFunctionsInBoundaryOrder() throws SQLException {
        Map<String, PartitionFunction> functions = scanner().scanPartitionFunctions(dataSource, SCHEMA);
        PartitionFunction amount = functions.get("pf_amount");
        // The four properties go into one list of strings so a failure shows all of them at once.
        // For int the catalog reports maxsize 4 and precision 10.
        assertEquals(List.of("int", "4", "10", "true"), List.of(amount.datatype(), "" + amount.maxsize(), "" + amount.precision(), "" + amount.isBoundaryRight()));
        // Boundary values come back as text, in ascending order.
        assertEquals(List.of("100", "1000"), amount.values());
        // A function that no scheme uses is still returned, with an empty value list and
        // isBoundaryRight false.
        assertTrue(functions.get("pf_unused").values().isEmpty());
        assertFalse(functions.get("pf_unused").isBoundaryRight());
        // nvarchar's system type id is sysname's too.
        assertEquals("nvarchar", functions.get("pf_region").datatype());
        assertEquals(List.of("eu", "us"), functions.get("pf_region").values());
    }

    @Test
    public void scansFileGroupsAndPartitionSchemes() throws SQLException {
        SchemaScanner scanner = scanner();
        Map<String, FileGroup> fileGroups = scanner.scanFileGroups(dataSource, SCHEMA);
        // Every file group is returned, PRIMARY included, and PRIMARY is the one flagged as
        // default.
        assertEquals(Set.of("PRIMARY", "fg_archive"), fileGroups.keySet());
        assertTrue(fileGroups.get("PRIMARY").isDefault());
        PartitionFile archive = fileGroups.get("fg_archive").files().get(0);
        // The expected values are long literals so they box to Long. Plain int literals would box
        // to Integer and never equal the Long values.
        assertEquals(List.of(8192L, 1048576L, 65536L), List.of(archive.size(), archive.maxsize(), archive.fileGrowth()));
        assertEquals("archive_data", archive.name());

        // The scheme is resolved against the two maps passed in, so it holds the PartitionFunction
        // and FileGroup objects themselves, not just their names.
        PartitionScheme scheme = scanner.scanPartitionSchemes(dataSource, SCHEMA, scanner.scanPartitionFunctions(dataSource, SCHEMA), fileGroups).get("ps_amount");
        assertEquals("pf_amount", scheme.partitionFunction().name());
        // One file group per partition, in partition order. pf_amount's two boundaries make three
        // partitions: the first on fg_archive, the other two on PRIMARY. A file group may repeat.
        assertEquals(List.of("fg_archive", "PRIMARY", "PRIMARY"), scheme.fileGroups().stream().map(FileGroup::name).collect(Collectors.toList()));
        // tables() names the tables stored on this scheme, here only sales.
        assertEquals(List.of("sales"), scheme.tables());
    }

    @Test
    public void scansTablesWithTheirPartitionsFromTheScheme() throws SQLException {
        Map<String, Table> tables = scan();
        // The view big_sales, seen in scansFunctionsAndViews, is not among the tables.
        assertEquals(Set.of("customers", "sales"), tables.keySet());
        Table customers = tables.get("customers");
        // rowCount() is a Long, hence Long.valueOf(2) rather than the int 2.
        assertEquals(Long.valueOf(2), customers.rowCount());
        // Columns keep table order, so index 2 is the third column. Its default is expected as a
        // bare 0.
        assertEquals("0", customers.columns().get(2).defaultValue());
        // An unpartitioned table has a null partition key, not an empty one.
        assertNull(customers.partitionKey());

        Table sales = tables.get("sales");
        assertEquals("sales_amount_positive", sales.checkConstraints().get(0).name());
        assertEquals(PartitionType.RANGE, sales.partitionKey().partitionType());
        assertEquals(List.of("amount"), sales.partitionKey().partitionColumns());
        assertEquals("ps_amount", sales.partitionScheme().name());
        // One partition per boundary, and the last one up to MAXVALUE.
        assertEquals(Set.of("1", "2", "3"), sales.partitions().keySet());
        // Partitions are keyed by their number as text. The cast throws ClassCastException if the
        // model is not a range.
        RangeModel last = (RangeModel) sales.partitions().get("3").partitionModel();
        assertEquals(Map.of("amount", "MAXVALUE"), last.to());
        // Matches pf_amount's isBoundaryRight true from scansPartitionFunctionsInBoundaryOrder.
        assertTrue(last.isBoundaryOnRight());
        // Partition 1 ends at the first boundary, 100, so the upper bounds run 100, 1000,
        // MAXVALUE.
        assertEquals(Map.of("amount", "100"), ((RangeModel) sales.partitions().get("1").partitionModel()).to());
    }

    @Test
    public void cleansSqlServerDefaultValues() {
        // A bare MssqlHandler with no connection is enough to get the cleaning function.
        java.util.function.Function<String, String> clean = new MssqlHandler().processDefaultValueFunction();
        // Worked cases: ((0)) loses two pairs of parentheses and gives 0; ('abc') loses its
        // parentheses and quotes and gives abc; (((1))) loses two pairs and keeps (1); (getdate())
        // stays as it is; null gives null.
        assertEquals("0", clean.apply("((0))"));
        assertEquals("abc", clean.apply("('abc')"));
        assertEquals("(1)", clean.apply("(((1)))"));
        assertEquals("(getdate())", clean.apply("(getdate())"));
        assertNull(clean.apply(null));
    }

    @Test
    public void scansFunctionsAndViews() throws SQLException {
        SchemaScanner scanner = scanner();
        // The stand-in lists a function under H2's specific name, with parameters P1, P2 and so on.
        Map<String, Function> functions = scanner.scanFunctions(dataSource, SCHEMA).stream().collect(Collectors.toMap(Function::name, function -> function));
        assertEquals(Set.of("parse_number_1", "now_millis_1"), functions.keySet());
        // Parameter data types come back in declaration order, in H2's spelling.
        assertEquals(List.of("character varying", "integer"), functions.get("parse_number_1").parameters().stream()
                .map(Function.FunctionParameter::dataType).collect(Collectors.toList()));
        assertTrue(functions.get("now_millis_1").parameters().isEmpty());
        // Only get(0) is checked, so this holds while big_sales is the script's only view or sorts
        // first.
        assertEquals("big_sales", scanner.scanViews(dataSource, SCHEMA).get(0).name());
    }

    @Test
    public void findsNamedTables() throws SQLException {
        // Unknown names are dropped without error, and SALES finds sales.
        assertEquals(Set.of("sales"), scan("SALES", "missing").keySet());
        try (Connection connection = dataSource.getConnection()) {
            // Set.copyOf drops order and any duplicates, which the assertion does not fix.
            assertEquals(Set.of("customers", "sales"), Set.copyOf(SchemaScanner.getAllTableNames(connection.getCatalog(), SCHEMA, connection)));
            assertTrue(SchemaScanner.isTablePresentInDB(connection, SCHEMA, "Customers"));
            // The names come back as the database stores them (customers), not as they were asked
            // for (CUSTOMERS).
            assertEquals(Set.of("customers"), SchemaScanner.getTablesPresentInDB(connection, SCHEMA, List.of("CUSTOMERS", "missing")));
        }
    }
}
