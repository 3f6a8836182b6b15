/*
 * Contract for reading the schema objects of one database. ScannerCrew calls it once per table,
 * and the scanner calls it for objects that belong to the whole schema. Four methods have no
 * default and must be written for each database; the rest either use standard JDBC calls or return
 * empty results for objects a database does not have. The partition methods form a chain:
 * partition functions and file groups feed preparePartitionSchemes, whose map is then passed to
 * preparePartitionKey for each table.
 */
package com.zoho.database.scanner;

import com.zoho.database.model.FileGroup;
import com.zoho.database.model.Function;
import com.zoho.database.model.Partition;
import com.zoho.database.model.PartitionFunction;
import com.zoho.database.model.PartitionKey;
import com.zoho.database.model.PartitionScheme;
import com.zoho.database.model.Table;
import com.zoho.database.model.View;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Reads one database's schema objects. The defaults do the generic work through the JDBC metadata, or give nothing
 * where a database has no such objects.
 */
public interface DBHandler {

    /**
     * Adds the constraints straight to the table's builder rather than returning them.
     */
    void prepareCheckConstraints(Connection connection, String schema, Table.Builder tableBuilder) throws SQLException;

    List<View> prepareViews(Connection connection, String schema) throws SQLException;

    /**
     * ScannerCrew calls this before preparePartitions and sets the result as the builder's key; an
     * implementation may also set the scheme on the builder, and preparePartitions can then read
     * it.
     */
    PartitionKey preparePartitionKey(@Nonnull Connection connection, @Nonnull Table.Builder tableBuilder, String schema, Map<String, PartitionScheme> partitionSchemeMap) throws SQLException;

    /**
     * The result must not be null: ScannerCrew sets it as the builder's partition map, and
     * Table.Builder.build iterates over that map.
     */
    @Nonnull
    Map<String, Partition.Builder> preparePartitions(@Nonnull Connection connection, @Nonnull Table.Builder tableBuilder, String tableName, String schema) throws SQLException;

    /**
     * The query that the default prepareFunctions runs: one row per function parameter, with the labels of
     * Function.MetaDataLabel.
     */
    default String getSQLQueryForFunctions(Connection connection, String schema) throws SQLException {
        // The default returns null, so a handler that uses the default prepareFunctions must
        // override this.
        return null;
    }

    /**
     * Builds one function per FUNCTION_NAME, in row order, with a parameter for each of its rows that has an argument
     * name.
     */
    default List<Function> prepareFunctions(Connection connection, String schema) throws SQLException {
        // The LinkedHashMap keeps functions in the order of their first row; parameterCounts holds
        // how many parameters each function has received so far.
        Map<String, Function.Builder> functions = new LinkedHashMap<>();
        Map<String, Integer> parameterCounts = new HashMap<>();
        try (PreparedStatement prepareStatement = connection.prepareStatement(getSQLQueryForFunctions(connection, schema));
             ResultSet rs = prepareStatement.executeQuery()) {
            while (rs.next()) {
                String name = rs.getString(Function.MetaDataLabel.FUNCTION_NAME.name());
                // Definition and return type come from each function's first row; later rows with
                // the same name only add parameters.
                Function.Builder builder = functions.get(name);
                if (builder == null) {
                    builder = Function.builder().name(name)
                            .definition(rs.getString(Function.MetaDataLabel.FUNCTION_DEFINITION.name()))
                            .returnType(rs.getString(Function.MetaDataLabel.RETURN_TYPE.name()));
                    functions.put(name, builder);
                }
                String argumentName = rs.getString(Function.MetaDataLabel.ARGUMENT_NAME.name());
                // A row with a null or empty argument name adds no parameter, so a function
                // reported by a single row without arguments ends up with an empty parameter list.
                if (argumentName != null && !argumentName.isEmpty()) {
                    // keySeq counts only rows that added a parameter: merge stores 1 the first
                    // time and adds 1 after that, and subtracting one gives 0, 1, 2 for a
                    // function's first three named arguments, even with unnamed rows between them.
                    builder.parameter(Function.FunctionParameter.builder()
                            .name(argumentName)
                            .dataType(rs.getString(Function.MetaDataLabel.ARGUMENT_TYPE.name()))
                            .keySeq(parameterCounts.merge(name, 1, Integer::sum) - 1)
                            .build());
                }
            }
        }
        // The builders are built only after the last row has been read, so rows of one function
        // that are not next to each other still end up in a single function.
        return functions.values().stream().map(Function.Builder::build).collect(Collectors.toList());
    }

    /**
     * Turns a column's default value as the metadata reports it into the value itself.
     */
    default java.util.function.Function<String, String> processDefaultValueFunction() {
        // The default is the identity, so the metadata's COLUMN_DEF text, null included, is stored
        // unchanged.
        return value -> value;
    }

    default List<View> prepareMaterializedViews(Connection connection, String schema) throws SQLException {
        return Collections.emptyList();
    }

    /**
     * Every table of the schema, partitions included where the database keeps them as tables.
     */
    default List<String> getAllTables(String catalog, String schema, Connection connection) throws SQLException {
        List<String> tables = new ArrayList<>();
        // A null name pattern lists every object of type TABLE, which leaves views out; a null
        // schema tells JDBC not to filter by schema.
        try (ResultSet rs = connection.getMetaData().getTables(catalog, schema, null, new String[] { "TABLE" })) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    default List<String> getAllTablesWithoutPartitions(String catalog, String schema, Connection connection) throws SQLException {
        // Returns the same list as getAllTables unless a handler overrides this to tell partitions
        // apart.
        return getAllTables(catalog, schema, connection);
    }

    default boolean isTableExists(Connection connection, String schema, String tableName) throws SQLException {
        // tableName is passed as a JDBC name pattern, and the method returns true when at least
        // one row matches.
        try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), schema, tableName, new String[] { "TABLE" })) {
            return rs.next();
        }
    }

    /**
     * Maps each table to the names of all its partitions that are tables of their own, nested ones included.
     */
    @Nonnull
    default Map<String, Set<String>> getPartitionsOfTables(@Nonnull Connection connection, String schema) throws SQLException {
        // Empty by default, for databases whose partitions are not tables of their own.
        return Collections.emptyMap();
    }

    @Nonnull
    default Set<String> getConcreteTablePartitions(@Nonnull Connection connection, String schema, Set<String> tables) throws SQLException {
        return Collections.emptySet();
    }

    @Nonnull
    default Map<String, PartitionFunction> preparePartitionFunctions(@Nonnull Connection connection, String schema) throws SQLException {
        // Empty maps rather than null, as @Nonnull promises, for databases without partition
        // functions; the next two defaults do the same for schemes and file groups.
        return Collections.emptyMap();
    }

    @Nonnull
    default Map<String, PartitionScheme> preparePartitionSchemes(@Nonnull Connection connection, String schema, Map<String, PartitionFunction> partitionFunctionMap, Map<String, FileGroup> fileGroupMap) throws SQLException {
        return Collections.emptyMap();
    }

    @Nonnull
    default Map<String, FileGroup> prepareFileGroups(@Nonnull Connection connection, String schema) throws SQLException {
        return Collections.emptyMap();
    }
}
