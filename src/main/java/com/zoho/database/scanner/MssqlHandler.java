package com.zoho.database.scanner;

import com.zoho.database.model.CheckConstraint;
import com.zoho.database.model.FileGroup;
import com.zoho.database.model.Partition;
import com.zoho.database.model.PartitionFile;
import com.zoho.database.model.PartitionFunction;
import com.zoho.database.model.PartitionKey;
import com.zoho.database.model.PartitionScheme;
import com.zoho.database.model.PartitionType;
import com.zoho.database.model.RangeModel;
import com.zoho.database.model.Table;
import com.zoho.database.model.View;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Reads SQL Server metadata from the sys and INFORMATION_SCHEMA views into the model builders.
 * Statements and result sets are closed here, but the connection is left open for the caller.
 */
public class MssqlHandler implements DBHandler {

    private static final Logger LOGGER = Logger.getLogger(MssqlHandler.class.getName());

    /**
     * Fetches the check constraints for the specified table and sets them into the specified TableBuilder.
     *
     * @param connection   The database connection.
     * @param schema       The schema name.
     * @param tableBuilder The TableBuilder instance.
     * @throws SQLException Throws if there is an error executing the SQL statement.
     */
    @Override
    public void prepareCheckConstraints(Connection connection, String schema, Table.Builder tableBuilder) throws SQLException {
        LOGGER.log(Level.INFO, "Setting Check Constraints for table {0}.", tableBuilder.name());
        // Constraints are matched by table name and schema name. The selected aliases must equal
        // the CheckConstraint.MetaDataLabel names used to read them.
        String sql = "select OBJECT_NAME(parent_object_id) as TABLE_NAME, name as CONSTRAINT_NAME, definition as CONSTRAINT_DEFINITION FROM sys.check_constraints cc where OBJECT_NAME(parent_object_id) = ?  and SCHEMA_NAME(schema_id) = ?";
        try (PreparedStatement prepareStatement = connection.prepareStatement(sql)) {
            prepareStatement.setString(1, tableBuilder.name());
            prepareStatement.setString(2, schema);
            try (ResultSet rs = prepareStatement.executeQuery()) {
                while (rs.next()) {
                    CheckConstraint checkConstraint = CheckConstraint.builder()
                            .name(rs.getString(CheckConstraint.MetaDataLabel.CONSTRAINT_NAME.name()))
                            .tableName(rs.getString(CheckConstraint.MetaDataLabel.TABLE_NAME.name()))
                            .definition(rs.getString(CheckConstraint.MetaDataLabel.CONSTRAINT_DEFINITION.name())).build();
                    tableBuilder.checkConstraint(checkConstraint);
                }
            }
        }
    }

    /**
     * Generates the SQL query string for retrieving information about functions defined in the given schema.
     *
     * @param connection The database connection.
     * @param schema     The schema name.
     * @return The SQL query string for retrieving information about functions.
     */
    @Override
    public String getSQLQueryForFunctions(Connection connection, String schema) {
        // Returns null when connection is null; the connection is not otherwise used.
        if (connection != null) {
            // Single quotes are doubled so the schema name stays inside the string literal
            return "SELECT r.SPECIFIC_NAME as FUNCTION_NAME, ORDINAL_POSITION, PARAMETER_MODE, PARAMETER_NAME as ARGUMENT_NAME, p.DATA_TYPE as ARGUMENT_TYPE, r.DATA_TYPE as RETURN_TYPE, ROUTINE_DEFINITION as FUNCTION_DEFINITION"
                    + " FROM INFORMATION_SCHEMA.PARAMETERS AS p RIGHT JOIN INFORMATION_SCHEMA.ROUTINES AS r ON p.SPECIFIC_NAME = r.SPECIFIC_NAME"
                    + " WHERE r.ROUTINE_TYPE = 'FUNCTION' AND r.ROUTINE_SCHEMA = '" + String.valueOf(schema).replace("'", "''") + "' order by FUNCTION_NAME, ORDINAL_POSITION";
        }
        return null;
    }

    /**
     * Processes the default value function for the specified input.
     *
     * @return A function for processing the default value.
     */
    @Override
    public Function<String, String> processDefaultValueFunction() {
        return value -> {
            String defaultValue = value;
            // Removes exactly one wrapping layer of two characters per side when the value looks
            // like "((...))" or "('...')", the form in which SQL Server stores defaults. So
            // "((0))" becomes "0" and "('abc')" becomes "abc", while "(((1)))" becomes "(1)" and
            // "(getdate())" is left as is. A null value is returned unchanged.
            if (defaultValue != null && ((defaultValue.startsWith("((") && defaultValue.endsWith("))")) || (defaultValue.startsWith("('") && defaultValue.endsWith("')")))) {
                defaultValue = defaultValue.substring(2, defaultValue.length() - 2);
            }
            return defaultValue;
        };
    }

    /**
     * Fetches the views available in the specified schema.
     *
     * @param connection The database connection.
     * @param schema     The schema name.
     * @return List of views available.
     * @throws SQLException Throws if there is an error executing the SQL statement.
     */
    @Override
    public List<View> prepareViews(Connection connection, String schema) throws SQLException {
        // Views are limited to the connection's current catalog as well as to the schema.
        String sql = "select table_name as VIEW_NAME, view_definition as VIEW_DEFINITION, is_updatable as IS_UPDATABLE from information_schema.views where table_schema=? and table_catalog=?";
        List<View> views = new ArrayList<>();
        try (PreparedStatement prepareStatement = connection.prepareStatement(sql)) {
            prepareStatement.setString(1, schema);
            prepareStatement.setString(2, connection.getCatalog());
            try (ResultSet rs = prepareStatement.executeQuery()) {
                while (rs.next()) {
                    View view = View.builder().name(rs.getString(View.MetaDataLabel.VIEW_NAME.name()))
                            .definition(rs.getString(View.MetaDataLabel.VIEW_DEFINITION.name())).build();
                    views.add(view);
                }
            }
        }
        return views;
    }

    /**
     * Prepares partition functions for the given database connection and schema.
     *
     * @param connection The database connection.
     * @param schema     The schema name.
     * @return A map containing prepared partition functions.
     * @throws SQLException Throws if there is an error executing the SQL statement.
     */
    @Override
    @Nonnull
    public Map<String, PartitionFunction> preparePartitionFunctions(@Nonnull Connection connection, String schema) throws SQLException {
        // Partition functions are read for the whole database, and the schema argument is not
        // used. The left join keeps functions that have no boundary values. Ordering by
        // boundary_id makes the values accumulate in boundary order.
        String sql = "SELECT pf.name AS PARTITION_FUNCTION_NAME, pf.boundary_value_on_right AS BOUNDARY_ON_RIGHT, pfr.value AS BOUNDARY_VALUE," +
                " t.name AS DATA_TYPE, t.max_length AS MAX_SIZE, t.precision AS PRECISION" +
                " FROM sys.partition_functions pf" +
                " left JOIN sys.partition_range_values pfr" +
                " ON pf.function_id = pfr.function_id" +
                " JOIN sys.partition_parameters pp" +
                " ON pf.function_id = pp.function_id" +
                " JOIN sys.types t" +
                " ON pp.user_type_id = t.user_type_id" +
                " order by pf.name, pfr.boundary_id";
        Map<String, PartitionFunction.Builder> partitionFunctions = new HashMap<>();
        try (PreparedStatement prepareStatement = connection.prepareStatement(sql); ResultSet rs = prepareStatement.executeQuery()) {
            while (rs.next()) {
                String functionName = rs.getString("PARTITION_FUNCTION_NAME");
                String datatype = rs.getString("DATA_TYPE");
                int maxSize = rs.getInt("MAX_SIZE");
                int precision = rs.getInt("PRECISION");
                boolean boundaryOnRight = rs.getBoolean("BOUNDARY_ON_RIGHT");
                String boundaryValue = rs.getString("BOUNDARY_VALUE");
                PartitionFunction.Builder builder;
                // Datatype, sizes and boundary side come from the first row of each function;
                // later rows only add boundary values.
                if (partitionFunctions.containsKey(functionName)) {
                    builder = partitionFunctions.get(functionName);
                } else {
                    builder = PartitionFunction.builder().name(functionName).datatype(datatype).maxsize(maxSize).precision(precision).isBoundaryRight(boundaryOnRight);
                }
                // A null boundary comes from the left join for a function with no range values, so
                // nothing is added.
                if (boundaryValue != null) {
                    builder.values(boundaryValue);
                }
                partitionFunctions.put(functionName, builder);
            }
        }
        return partitionFunctions.values().stream().collect(Collectors.toMap(PartitionFunction.Builder::name, PartitionFunction.Builder::build));
    }

    /**
     * Prepares partition schemes for the given database connection and schema.
     *
     * @param connection           The database connection.
     * @param schema               The schema name.
     * @param partitionFunctionMap A map containing prepared partition functions.
     * @param fileGroupMap         A map containing prepared file groups.
     * @return A map containing prepared partition schemes.
     * @throws SQLException Throws if there is an error executing the SQL statement.
     */
    @Override
    @Nonnull
    public Map<String, PartitionScheme> preparePartitionSchemes(@Nonnull Connection connection, String schema, Map<String, PartitionFunction> partitionFunctionMap, Map<String, FileGroup> fileGroupMap) throws SQLException {
        // Gives one row per destination file group of each scheme. The scheme's function is looked
        // up once, on its first row, and is null when the name is absent from
        // partitionFunctionMap.
        String sql = "SELECT ps.name AS PARTITION_SCHEME_NAME, pf.name AS PARTITION_FUNCTION_NAME, ds.name AS FILE_GROUP_NAME, ps.type AS PartitionSchemeType" +
                " FROM sys.partition_schemes ps" +
                " JOIN sys.partition_functions pf" +
                " ON ps.function_id = pf.function_id" +
                " JOIN sys.destination_data_spaces dds" +
                " ON ps.data_space_id = dds.partition_scheme_id" +
                " JOIN sys.data_spaces ds" +
                " ON dds.data_space_id = ds.data_space_id ORDER BY ps.name, dds.destination_id";
        Map<String, PartitionScheme.Builder> partitionSchemes = new HashMap<>();
        try (PreparedStatement prepareStatement = connection.prepareStatement(sql); ResultSet rs = prepareStatement.executeQuery()) {
            while (rs.next()) {
                String schemeName = rs.getString("PARTITION_SCHEME_NAME");
                String partitionFunctionName = rs.getString("PARTITION_FUNCTION_NAME");
                String fileGroupName = rs.getString("FILE_GROUP_NAME");
                PartitionScheme.Builder builder = partitionSchemes.computeIfAbsent(schemeName, k -> PartitionScheme.builder().name(schemeName).partitionFunction(partitionFunctionMap.get(partitionFunctionName)));
                builder.fileGroups(fileGroupMap.get(fileGroupName));
                partitionSchemes.put(schemeName, builder);
            }
        }
        // This must run after every scheme is collected, because it attaches tables to the
        // existing builders by name. Only the primary key index or the heap decides which scheme a
        // table uses, so secondary indexes on other schemes are ignored.
        sql = "SELECT ps.name as PARTITION_SCHEME_NAME, t.name as TABLE_NAME FROM sys.tables AS t" +
                " JOIN sys.indexes AS i ON t.[object_id] = i.[object_id]" +
                " JOIN sys.partition_schemes ps ON i.data_space_id = ps.data_space_id" +
                " where (i.is_primary_key =1 or i.type_desc = 'HEAP') and SCHEMA_NAME(t.schema_id)=? order by ps.name;";
        try (PreparedStatement tableStatement = connection.prepareStatement(sql)) {
            tableStatement.setString(1, schema);
            try (ResultSet rs = tableStatement.executeQuery()) {
                while (rs.next()) {
                    String schemeName = rs.getString("PARTITION_SCHEME_NAME");
                    String tableName = rs.getString("TABLE_NAME");
                    PartitionScheme.Builder builder = partitionSchemes.get(schemeName);
                    builder.table(tableName);
                }
            }
        }
        return partitionSchemes.values().stream().collect(Collectors.toMap(PartitionScheme.Builder::name, PartitionScheme.Builder::build));
    }

    /**
     * Prepares file groups for the given database connection and schema.
     *
     * @param connection The database connection.
     * @param schema     The schema name.
     * @return A map containing prepared file groups.
     * @throws SQLException Throws if there is an error executing the SQL statement.
     */
    @Override
    @Nonnull
    public Map<String, FileGroup> prepareFileGroups(@Nonnull Connection connection, String schema) throws SQLException {
        // sys.database_files reports size, max_size and growth in 8 KB pages, so each is pages times
        // 8: 1024 pages give 8192 KB. A max_size of -1 (unlimited) and a growth in percent are kept.
        // The filter on fg.type discards rows that the left join leaves without a file group, so
        // only data files in row file groups are listed. The schema argument is not used.
        String sql = "select df.name as NAME, df.physical_name as PHYSICAL_FILE_NAME, df.size * 8 as SIZE_IN_KB," +
                " CASE WHEN df.max_size = -1 THEN -1 ELSE df.max_size * 8 END as MAX_SIZE, CASE WHEN df.is_percent_growth = 1 THEN df.growth ELSE df.growth * 8 END as FILE_GROWTH," +
                " fg.name as FILEGROUP_NAME, fg.is_default as IS_DEFAULT_FILEGROUP from sys.database_files df" +
                " LEFT JOIN sys.filegroups fg" +
                " ON df.data_space_id = fg.data_space_id where df.type_desc='ROWS' and fg.type='FG'";
        Map<String, FileGroup.Builder> fileGroups = new HashMap<>();
        try (PreparedStatement prepareStatement = connection.prepareStatement(sql); ResultSet rs = prepareStatement.executeQuery()) {
            while (rs.next()) {
                String fileGroupName = rs.getString("FILEGROUP_NAME");
                boolean isDefault = rs.getBoolean("IS_DEFAULT_FILEGROUP");
                // A file group's default flag is read from its first file's row, and each further
                // file is appended to the same builder.
                FileGroup.Builder builder = fileGroups.computeIfAbsent(fileGroupName, k -> FileGroup.builder().name(fileGroupName).isDefault(isDefault));
                PartitionFile file = PartitionFile.builder()
                        .name(rs.getString("NAME"))
                        .physicalFileName(rs.getString("PHYSICAL_FILE_NAME"))
                        .size(rs.getLong("SIZE_IN_KB"))
                        .maxsize(rs.getLong("MAX_SIZE"))
                        .fileGrowth(rs.getLong("FILE_GROWTH"))
                        .fileGroup(fileGroupName)
                        .storageType(PartitionFile.StorageType.KB)
                        .build();
                builder.files(file);
            }
        }
        return fileGroups.values().stream().collect(Collectors.toMap(FileGroup.Builder::name, FileGroup.Builder::build));
    }

    /**
     * Prepares partitions for the given table and schema.
     *
     * @param connection   The database connection.
     * @param tableBuilder The TableBuilder instance.
     * @param tableName    The table name.
     * @param schema       The schema name.
     * @return A map containing prepared partitions.
     */
    @Override
    @Nonnull
    public Map<String, Partition.Builder> preparePartitions(@Nonnull Connection connection, @Nonnull Table.Builder tableBuilder, String tableName, String schema) {
        Map<String, Partition.Builder> partitionMap = new HashMap<>();
        if (tableBuilder.partitionKey().isPresent()) {
            // A present partition key requires the builder to already hold a scheme, or
            // requireNonNull throws. preparePartitionKey sets the scheme when it finds the key.
            PartitionFunction partitionFunction = Objects.requireNonNull(tableBuilder.partitionScheme()).partitionFunction();
            if (partitionFunction != null) {
                // Partition names are 1-based positions that follow the order of values().
                // preparePartitionFunctions fills that list in boundary_id order.
                int count = 0;
                for (String value : partitionFunction.values()) {
                    count++;
                    String partitionName = String.valueOf(count);
                    Partition.Builder partition = Partition.builder().name(partitionName).tableName(tableName).partitionModel(rangeModel(tableBuilder, value));
                    partitionMap.put(partitionName, partition);
                }
                // The last partition has no boundary value and is bounded by MAXVALUE, so n
                // boundaries give n+1 partitions. Boundaries 10 and 20 give "1" up to 10, "2" up
                // to 20 and "3" up to MAXVALUE. A function without boundaries yields only
                // partition "1".
                count = count + 1;
                String partitionName = String.valueOf(count);
                Partition.Builder partition = Partition.builder().name(partitionName).tableName(tableName).partitionModel(rangeModel(tableBuilder, "MAXVALUE"));
                partitionMap.put(partitionName, partition);
            }
        }
        return partitionMap;
    }

    /**
     * Constructs a RangeModel based on the provided TableBuilder and value.
     *
     * @param tableBuilder The TableBuilder instance.
     * @param value        The value to be used for the RangeModel.
     * @return The constructed RangeModel.
     */
    private RangeModel rangeModel(Table.Builder tableBuilder, String value) {
        // Only the first partition column is used. The builder must have a partition key and a
        // scheme with a function, or this call throws.
        return RangeModel.builder().to(tableBuilder.partitionKey().get().partitionColumns().get(0), value).isBoundaryOnRight(tableBuilder.partitionScheme().partitionFunction().isBoundaryRight()).build();
    }

    /**
     * Prepares the partition key for the given table and schema.
     *
     * @param connection         The database connection.
     * @param tableBuilder       The TableBuilder instance.
     * @param schema             The schema name.
     * @param partitionSchemeMap A map containing prepared partition schemes.
     * @return The prepared partition key.
     * @throws SQLException Throws if there is an error executing the SQL statement.
     */
    @Override
    public PartitionKey preparePartitionKey(@Nonnull Connection connection, @Nonnull Table.Builder tableBuilder, String schema, Map<String, PartitionScheme> partitionSchemeMap) throws SQLException {
        // Matches the clustered primary key (index type 0 or 1 with is_primary_key) and the column
        // with a non-zero partition_ordinal, which is the partitioning column. A table whose
        // primary key is not on a partition scheme gives no row, and null is returned.
        String sql = "SELECT t.name AS table_name, c.name AS partition_column, ps.name as partition_scheme" +
                " FROM sys.tables AS t" +
                " JOIN sys.indexes AS i" +
                " ON t.[object_id] = i.[object_id]" +
                " AND i.[type] <= 1 and i.is_primary_key =1" +
                " JOIN sys.partition_schemes AS ps" +
                " ON ps.data_space_id = i.data_space_id" +
                " JOIN sys.index_columns AS ic" +
                " ON ic.[object_id] = i.[object_id]" +
                " AND ic.index_id = i.index_id" +
                " AND ic.partition_ordinal >= 1" +
                " JOIN sys.columns AS c" +
                " ON t.[object_id] = c.[object_id]" +
                " AND ic.column_id = c.column_id" +
                " WHERE t.name = ? and schema_name(t.schema_id) =?";
        try (PreparedStatement prepareStatement = connection.prepareStatement(sql)) {
            prepareStatement.setString(1, tableBuilder.name());
            prepareStatement.setString(2, schema);
            try (ResultSet rs = prepareStatement.executeQuery()) {
                // Only the first row is read, so the key always has a single column. JDBC matches
                // column labels case-insensitively, so "PARTITION_SCHEME" finds the alias
                // partition_scheme. The scheme is stored on the builder before the key is
                // returned.
                if (rs.next()) {
                    tableBuilder.partitionScheme(partitionSchemeMap.get(rs.getString("PARTITION_SCHEME")));
                    return PartitionKey.builder()
                            .tableName(rs.getString("TABLE_NAME"))
                            .partitionType(PartitionType.RANGE)
                            .partitionColumns(Collections.singletonList(rs.getString("partition_column")))
                            .build();
                }
            }
        }
        return null;
    }
}
