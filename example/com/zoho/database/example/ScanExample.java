/*
 * Turns the command-line arguments into a DataSource, a schema and a table filter, then builds a
 * SchemaScanner with every scan switched on, runs its scans one after another and prints each
 * result under a title. The DataSource comes from SqlServerStandIn for URLs with the STAND_IN
 * prefix; for any other URL it is a proxy that opens a new DriverManager connection on every
 * getConnection call. For SQL Server, the partition functions and file groups are scanned before
 * the partition schemes, because the scheme scan takes both maps. The same schema, possibly null,
 * goes to every scan that takes one.
 */
package com.zoho.database.example;

import com.zoho.database.model.DBType;
import com.zoho.database.model.FileGroup;
import com.zoho.database.model.PartitionFunction;
import com.zoho.database.scanner.MssqlHandler;
import com.zoho.database.scanner.MysqlHandler;
import com.zoho.database.scanner.PostgresqlHandler;
import com.zoho.database.scanner.SchemaScanner;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import sqlserver.SqlServerStandIn;

/**
 * Scans a database with every scan enabled and prints what each scan finds.
 *
 * <pre>ScanExample JDBC-URL USER PASSWORD SCHEMA [TABLE ...]</pre>
 *
 * A SCHEMA of - scans without one, as MySQL needs. A URL of the form sqlserver-stand-in:SETUP.sql scans the SQL
 * Server stand-in of stubs/, set up by that script.
 */
public class ScanExample {
    /**
     * Matched with startsWith and cut off by its length, so its exact text, colon included,
     * decides which URLs go to SqlServerStandIn.
     */
    private static final String STAND_IN = "sqlserver-stand-in:";

    public static void main(String[] args) throws Exception {
        // With fewer than four arguments it exits with status 2 before any connection is opened;
        // every argument after the fourth is a table name.
        if (args.length < 4) {
            System.err.println("usage: ScanExample JDBC-URL USER PASSWORD SCHEMA [TABLE ...]");
            System.exit(2);
        }
        DataSource dataSource = dataSource(args[0], args[1], args[2]);
        // Only the exact text "-" becomes null; any other value, even an empty one, is passed on
        // as the schema name.
        String schema = args[3].equals("-") ? null : args[3];
        // With exactly four arguments, subList(4, 4) is an empty list, not null.
        SchemaScanner scanner = scanner(dataSource, schema, Arrays.asList(args).subList(4, args.length));
        if (scanner.dbType() == DBType.MSSQL) {
            // The tables' partitions are read from the partition schemes, so those are scanned first.
            Map<String, PartitionFunction> partitionFunctions = scanner.scanPartitionFunctions(dataSource, schema);
            Map<String, FileGroup> fileGroups = scanner.scanFileGroups(dataSource, schema);
            print("Partition functions", partitionFunctions.values());
            print("File groups", fileGroups.values());
            print("Partition schemes", scanner.scanPartitionSchemes(dataSource, schema, partitionFunctions, fileGroups).values());
        }
        print("Tables", scanner.scanTables());
        print("Views", scanner.scanViews(dataSource, schema));
        print("Materialized views", scanner.scanMaterializedViews(dataSource, schema));
        print("Functions", scanner.scanFunctions(dataSource, schema));
    }

    /**
     * A scanner of the database behind dataSource with every scan enabled, its handler chosen by the database's
     * product name. Empty tableNames scan every table.
     */
    public static SchemaScanner scanner(DataSource dataSource, String schema, List<String> tableNames) throws SQLException {
        // The connection is used only to read the metadata and the catalog, and try-with-resources
        // closes it before the scanner is returned, so the scanner is handed only the DataSource.
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            // For a product name that getDBType does not accept, this throws
            // UnsupportedOperationException before the builder is touched.
            DBType dbType = DBType.getDBType(metaData.getDatabaseProductName());
            return SchemaScanner.builder()
                    .catalog(connection.getCatalog())
                    .schema(schema)
                    .dataSource(dataSource)
                    .dbType(dbType)
                    .dbHandler(switch (dbType) {
                        case POSTGRES -> new PostgresqlHandler();
                        case MYSQL -> new MysqlHandler();
                        case MSSQL -> new MssqlHandler();
                    })
                    .identifierQuoteString(metaData.getIdentifierQuoteString())
                    .tableNames(tableNames)
                    .workerPoolSize(4)
                    .isTablesEnabled(true)
                    .isCardinalityEnabled(true)
                    .isCheckConstraintsEnabled(true)
                    .isFunctionsEnabled(true)
                    .isViewsEnabled(true)
                    .isMaterializedViewsEnabled(true)
                    .build();
        }
    }

    /**
     * Each getConnection call, with or without arguments, opens a new DriverManager connection
     * with the credentials given here; arguments passed to the two-argument overload are ignored.
     */
    public static DataSource dataSource(String url, String user, String password) throws Exception {
        if (url.startsWith(STAND_IN)) {
            return SqlServerStandIn.dataSource("example", Path.of(url.substring(STAND_IN.length())));
        }
        // The handler implements only getConnection; every other call, including toString,
        // hashCode and equals, which a proxy also sends here, throws
        // UnsupportedOperationException.
        return (DataSource) Proxy.newProxyInstance(DataSource.class.getClassLoader(), new Class<?>[] { DataSource.class }, (proxy, method, methodArgs) -> {
            if (method.getName().equals("getConnection")) {
                return DriverManager.getConnection(url, user, password);
            }
            throw new UnsupportedOperationException(method.getName());
        });
    }

    /**
     * Prints each item's toString on its own line, indented by two spaces; an empty collection
     * prints only the title.
     */
    private static void print(String title, Collection<?> items) {
        System.out.println(title + ":");
        items.forEach(item -> System.out.println("  " + item));
    }
}
