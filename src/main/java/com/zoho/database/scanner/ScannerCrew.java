/*
 * Scans one table as a Callable that writes only to its own Table.Builder and opens its own
 * connection, so crews share only the properties object. The steps run in a fixed order on that
 * one connection: columns, then check constraints and row count when they are enabled, then the
 * partition key, then the partitions. The handler, the schema, the flags and the shared scheme map
 * all come from TableScannerProperties.
 */
package com.zoho.database.scanner;

import com.zoho.database.model.Column;
import com.zoho.database.model.Table;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scans one table on a connection of its own: its columns, check constraints, row count, partition key and
 * partitions. The result goes into the table's builder.
 */
public class ScannerCrew implements Callable<Boolean> {
    private static final Logger LOGGER = Logger.getLogger(ScannerCrew.class.getName());
    private final Table.Builder tableBuilder;
    private final TableScannerProperties properties;

    public ScannerCrew(Table.Builder tableBuilder, TableScannerProperties properties) {
        this.tableBuilder = tableBuilder;
        this.properties = properties;
    }

    /**
     * Returns false, with a processing error on the builder, when the table's scan fails. A connection that cannot be
     * opened throws, which fails the whole scan.
     */
    @Override
    public Boolean call() throws SQLException {
        DBHandler handler = properties.dbHandler();
        String schema = properties.schema();
        // The outer try closes the connection whether the scan succeeds or fails; exceptions from
        // getConnection, or from closing, fall outside the inner catch and propagate.
        try (Connection connection = properties.dataSource().getConnection()) {
            try {
                // Columns are always read; the flags control only check constraints and row
                // counts.
                prepareColumns(connection, handler);
                if (properties.isCheckConstraintsEnabled()) {
                    handler.prepareCheckConstraints(connection, schema, tableBuilder);
                }
                // When cardinality is disabled, rowCount is never set on the builder.
                if (properties.isCardinalityEnabled()) {
                    tableBuilder.rowCount(rowCount(connection));
                }
                // The key comes first: MssqlHandler's preparePartitions reads the scheme that its
                // preparePartitionKey sets.
                tableBuilder.partitionKey(handler.preparePartitionKey(connection, tableBuilder, schema, properties.partitionSchemeMap()));
                // Passes the builder's own name as tableName; the returned map replaces any
                // partition map the builder already had.
                tableBuilder.partitionsBuilderMap(handler.preparePartitions(connection, tableBuilder, tableBuilder.name(), schema));
                return true;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Scanning table " + tableBuilder.name() + " failed.", e);
                tableBuilder.processingError();
                return false;
            }
        }
    }

    private void prepareColumns(Connection connection, DBHandler handler) throws SQLException {
        // Fetched once before the loop and applied to every column's COLUMN_DEF.
        Function<String, String> defaultValueFunction = handler.processDefaultValueFunction();
        // A null column pattern lists every column; JDBC orders the rows by ordinal position
        // within a table, so columns are added in table order.
        try (ResultSet rs = connection.getMetaData().getColumns(properties.catalog(), properties.schema(), tableBuilder.name(), null)) {
            while (rs.next()) {
                tableBuilder.column(Column.builder()
                        .name(rs.getString("COLUMN_NAME"))
                        .dataType(rs.getString("TYPE_NAME"))
                        .defaultValue(defaultValueFunction.apply(rs.getString("COLUMN_DEF")))
                        .build());
            }
        }
    }

    /**
     * Builds a quoted name that includes the schema when one is set: with the quote " and schema
     * public, the table orders becomes "public"."orders".
     */
    private long rowCount(Connection connection) throws SQLException {
        String quote = properties.identifierQuoteString();
        String table = quote + tableBuilder.name() + quote;
        if (properties.schema() != null) {
            table = quote + properties.schema() + quote + "." + table;
        }
        // COUNT(*) always returns exactly one row, so next is called once without a check and
        // getLong(1) reads the count.
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
