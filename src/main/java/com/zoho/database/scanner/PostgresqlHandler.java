/*
 * Reads schema metadata from a PostgreSQL database over JDBC: check constraints, functions, views,
 * materialized views, table lists, partition keys and partition bounds. Most methods run a catalog
 * query with the schema and table names bound as parameters, then turn each row into a model
 * object through its builder. Partition handling runs in two steps: preparePartitionKey reads the
 * key into the table builder, and preparePartitions needs that key to pick how each partition's
 * bound text is parsed. getPartitionsOfTables flattens the parent-to-child inheritance edges so
 * each top-level table maps to every partition nested under it.
 */
package com.zoho.database.scanner;

import com.zoho.database.model.CheckConstraint;
import com.zoho.database.model.Function;
import com.zoho.database.model.HashModel;
import com.zoho.database.model.ListModel;
import com.zoho.database.model.Partition;
import com.zoho.database.model.PartitionKey;
import com.zoho.database.model.PartitionModel;
import com.zoho.database.model.PartitionScheme;
import com.zoho.database.model.PartitionType;
import com.zoho.database.model.RangeModel;
import com.zoho.database.model.Table;
import com.zoho.database.model.View;

import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Holds no state apart from the static logger, so one instance can serve any number of
 * connections; each method closes its own statements and result sets but leaves the connection
 * open.
 */
public class PostgresqlHandler implements DBHandler {

    private static final Logger LOGGER = Logger.getLogger(PostgresqlHandler.class.getName());

    /**
     * Adds one CheckConstraint to the table builder for each column named in each check constraint
     * of the table, so a constraint over two columns is added twice, once per column.
     */
    @Override
    public void prepareCheckConstraints(Connection connection, String schema, Table.Builder tableBuilder) throws SQLException {
        LOGGER.log(Level.INFO, "Setting Check Constraints for table {0}.", tableBuilder.name());
        // pg_get_constraintdef returns text like "CHECK ((age > 0))", 17 characters long;
        // substring from position 8 with length 17-8=9 keeps "(age > 0)", dropping the leading
        // "CHECK (" and the final ")".
        String sql = "select conrelid::regclass as TABLE_NAME, a.attname as COLUMN_NAME, c.conname as CONSTRAINT_NAME, substring(pg_get_constraintdef(c.oid),8, length(pg_get_constraintdef(c.oid))-8) as CONSTRAINT_DEFINITION FROM   pg_constraint c JOIN   pg_attribute  a ON a.attrelid = c.conrelid  AND a.attnum   = ANY(c.conkey) where contype = 'c' and conrelid <> 0 and conrelid = ? ::regclass";
        try (PreparedStatement prepareStatement = connection.prepareStatement(sql);) {
            // The schema and table are each wrapped in double quotes so the regclass cast resolves
            // the exact, case-sensitive, schema-qualified name.
            prepareStatement.setString(1, "\"" + schema + "\".\"" + tableBuilder.name() + "\"");
            try (ResultSet rs = prepareStatement.executeQuery()){
                while (rs.next()) {
                    CheckConstraint checkConstraint = CheckConstraint.builder()
                            .tableName(rs.getString(CheckConstraint.MetaDataLabel.TABLE_NAME.name()))
                            .columnName(rs.getString(CheckConstraint.MetaDataLabel.COLUMN_NAME.name()))
                            .name(rs.getString(CheckConstraint.MetaDataLabel.CONSTRAINT_NAME.name()))
                            .definition(rs.getString(CheckConstraint.MetaDataLabel.CONSTRAINT_DEFINITION.name()))
                            .build();
                    tableBuilder.checkConstraint(checkConstraint);
                }
            }
        }
    }

    /**
     * Lists the functions in the schema, with their parameters, as one Function per pg_proc row;
     * functions that depend on an extension are left out by the NOT EXISTS clause.
     */
    @Override
    public List<Function> prepareFunctions(Connection connection, String schema) throws SQLException {
        // ARGUMENT_TYPE turns the input type OIDs into regtype names; ARGUMENT_NAME is the raw
        // proargnames array, which may be null or may hold more names than there are input types.
        String sql = "select proname as FUNCTION_NAME, array(select unnest(proargtypes)::regtype) as ARGUMENT_TYPE, proargnames as ARGUMENT_NAME, prorettype::regtype as RETURN_TYPE, prosrc as FUNCTION_DEFINITION from pg_proc p where p.pronamespace = ? ::regnamespace AND NOT EXISTS (SELECT 1 FROM pg_depend d JOIN pg_extension e ON d.refobjid = e.oid WHERE d.objid = p.oid )";

        List<Function> functions = new ArrayList<>();

        try (PreparedStatement prepareStatement = connection.prepareStatement(sql)) {
            // regnamespace takes the quoted schema name, so the match is case-sensitive.
            prepareStatement.setString(1, "\"" + schema + "\"");

            try (ResultSet rs = prepareStatement.executeQuery()) {

                while (rs.next()) {

                    Function.Builder functionBuilder = Function.builder()
                            .name(rs.getString(Function.MetaDataLabel.FUNCTION_NAME.name()))
                            .definition(rs.getString(Function.MetaDataLabel.FUNCTION_DEFINITION.name()))
                            .returnType(rs.getString(Function.MetaDataLabel.RETURN_TYPE.name()));

                    Array array = rs.getArray(Function.MetaDataLabel.ARGUMENT_TYPE.name());
                    // A function with no input arguments gets a null or empty array, and then no
                    // parameters are added.
                    Object[] argTypes = array != null ? (Object[]) array.getArray() : null;

                    if(argTypes != null && argTypes.length != 0) {

                        array = rs.getArray(Function.MetaDataLabel.ARGUMENT_NAME.name());
                        // When proargnames is null, an array of nulls of the same length is used,
                        // so each parameter is still built, with a null name.
                        String[] argNames = array != null ? (String[]) array.getArray() : new String[argTypes.length];

                        // Names and types are paired by position only when the counts agree; when
                        // they differ, the function is kept but with no parameters at all.
                        if(argNames != null && argNames.length == argTypes.length) {

                            // keySeq is zero-based: for f(a int, b text), a gets 0 and b gets 1.
                            for(int i = 0; i < argNames.length; i++) {
                                Function.FunctionParameter parameter = Function.FunctionParameter.builder()
                                    .name(argNames[i])
                                        .dataType(argTypes[i].toString())
                                    .keySeq(i)
                                    .build();
                                functionBuilder.parameter(parameter);
                            }
                        }
                    }

                    functions.add(functionBuilder.build());
                }
            }
        }
        return functions;
    }

    @Override
    public java.util.function.Function<String, String> processDefaultValueFunction() {
        // Strips the trailing "::type" cast, then one pair of outer single quotes. For example,
        // "'abc'::character varying" becomes "abc". A cast inside parentheses, as in
        // "nextval('s'::regclass)", is kept. A null value is returned unchanged.
        return value -> {
            if (value != null) {
                int lastIndex = value.lastIndexOf("::");
                // The text after the last "::" must not nest parentheses and may hold at most one
                // parenthesised group. For example, "'5'::numeric(10,2)" has the suffix
                // "numeric(10,2)", which matches, so it is cut to "'5'" and then unquoted to "5".
                if (lastIndex != -1 && value.substring(lastIndex + 2).matches("[^()]*(\\([^()]*\\))?[^()]*")) {
                    value = value.substring(0, lastIndex);
                }
                // Only the outermost pair is removed, so doubled inner quotes such as 'it''s'
                // become it''s.
                if (value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1);
                }
            }
            return value;
        };
    }

    /**
     * Reads the views of the schema in the connection's current catalog; only the name and
     * definition go into each View.
     */
    @Override
    public List<View> prepareViews(Connection connection, String schema) throws SQLException {

        String sql = "select table_name as VIEW_NAME, view_definition as VIEW_DEFINITION, is_updatable as IS_UPDATABLE from information_schema.views where table_schema=? and table_catalog=?";

        List<View> views = new ArrayList<>();

        try(PreparedStatement prepareStatement = connection.prepareStatement(sql);) {
            prepareStatement.setString(1, schema);
            // information_schema.views is filtered by catalog as well, using whatever database the
            // connection is currently bound to.
            prepareStatement.setString(2, connection.getCatalog());

            try (ResultSet rs = prepareStatement.executeQuery()) {
                while (rs.next()) {

                    View view = View.builder().name(rs.getString(View.MetaDataLabel.VIEW_NAME.name()))
                            .definition(rs.getString(View.MetaDataLabel.VIEW_DEFINITION.name()))
                            .build();
                    views.add(view);
                }
            }
        }
        return views;
    }

    /**
     * Materialized views are not listed in information_schema.views, so they are read from
     * pg_matviews, filtered by schema only.
     */
    @Override
    public List<View> prepareMaterializedViews(Connection connection, String schema) throws SQLException {

        String sql = "select matviewname as VIEW_NAME, definition as VIEW_DEFINITION from pg_catalog.pg_matviews where schemaname=?";

        List<View> views = new ArrayList<>();

        try(PreparedStatement prepareStatement = connection.prepareStatement(sql);) {
            prepareStatement.setString(1, schema);

            try (ResultSet rs = prepareStatement.executeQuery()) {
                while (rs.next()) {

                    View view = View.builder().name(rs.getString(View.MetaDataLabel.VIEW_NAME.name()))
                            .definition(rs.getString(View.MetaDataLabel.VIEW_DEFINITION.name()))
                            .build();
                    views.add(view);
                }
            }
        }
        return views;
    }

    /**
     * Uses the driver's DatabaseMetaData instead of a catalog query; a null table pattern returns
     * every table of the given kinds.
     */
    @Override
    public List<String> getAllTables(String catalog, String schema, Connection connection) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        List<String> list = new ArrayList<>();
        // "PARTITIONED TABLE" is requested alongside "TABLE" so that partitioned parent tables are
        // also listed.
        try (ResultSet rs = meta.getTables(catalog, schema, null, new String[] { "TABLE", "PARTITIONED TABLE" })) {
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                list.add(tableName);
            }
        }
        return list;
    }

    /**
     * Lists the schema's tables from pg_tables, leaving out any table whose name matches a
     * relation in that schema that appears as a child (inhrelid) in pg_inherits.
     */
    @Override
    public List<String> getAllTablesWithoutPartitions(String catalog, String schema, Connection connection) throws SQLException {
        // The schema is bound twice: once to filter pg_tables and once to resolve the namespace
        // OID used in the inheritance check.
        String sql = "SELECT tablename AS TABLE_NAME FROM pg_catalog.pg_tables WHERE schemaname = ? AND NOT EXISTS ( SELECT 1 FROM pg_catalog.pg_inherits JOIN pg_catalog.pg_class parent_table ON pg_inherits.inhrelid = parent_table.oid WHERE parent_table.relname = tablename AND parent_table.relnamespace = (SELECT oid FROM pg_catalog.pg_namespace WHERE nspname = ?));";
        List<String> list = new ArrayList<>();
        try (PreparedStatement prepareStatement = connection.prepareStatement(sql);) {

            prepareStatement.setString(1, schema);
            prepareStatement.setString(2, schema);

            try (ResultSet rs = prepareStatement.executeQuery()) {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    list.add(tableName);
                }
            }
        }
        return list;
    }

    /**
     * Returns true only when the table is in pg_tables under the schema and is not itself a child
     * in pg_inherits, so a partition's name returns false.
     */
    @Override
    public boolean isTableExists(Connection connection, String schema, String tableName) throws SQLException {
        // The regclass cast quotes both names so mixed-case identifiers resolve exactly.
        String sql = "SELECT tablename AS TABLE_NAME FROM pg_catalog.pg_tables WHERE schemaname = ? AND tablename = ? AND NOT EXISTS (SELECT 1 FROM pg_catalog.pg_inherits WHERE inhrelid = ('\"' || schemaname || '\".\"' || tablename || '\"')::regclass);";
        try (PreparedStatement prepareStatement = connection.prepareStatement(sql);) {

            prepareStatement.setString(1, schema);
            prepareStatement.setString(2, tableName);

            try (ResultSet rs = prepareStatement.executeQuery()) {
                // At least one matching row is enough; the row's contents are not read.
                return rs.next();
            }
        }
    }

    /**
     * Builds the table's PartitionKey from pg_partitioned_table, or returns null on servers older
     * than 14 or when the table is not partitioned. The partitionSchemeMap argument is not read
     * here.
     */
    @Override
    public PartitionKey preparePartitionKey(@Nonnull Connection connection, @Nonnull Table.Builder tableBuilder, String schema, Map<String, PartitionScheme> partitionSchemeMap) throws SQLException {
        String tableName = tableBuilder.name();
        // Partition keys are only read from PostgreSQL 14 and above
        if(connection.getMetaData().getDatabaseMajorVersion() < 14) {
            return null;
        }
        // The CTE expands partattrs into one row per key position (index, column number) and maps
        // partstrat r/l/h to RANGE/LIST/HASH; the outer query then looks up each column name in
        // the same table's pg_attribute. The schema and table are bound twice, once for each part.
        String sql = "WITH temp AS (" +
                " SELECT " +
                "    generate_series(1, array_length(partattrs::int2[], 1)) AS index," +
                "    unnest(partattrs::int2[]) AS col_index," +
                "    CASE " +
                "        WHEN partstrat = 'r' THEN 'RANGE' " +
                "        WHEN partstrat = 'l' THEN 'LIST' " +
                "        WHEN partstrat = 'h' THEN 'HASH' " +
                "        ELSE 'UNKNOWN' " +
                "    END AS partition_type" +
                " FROM pg_partitioned_table p" +
                " JOIN pg_class c ON p.partrelid = c.oid" +
                " JOIN pg_namespace n ON c.relnamespace = n.oid" +
                " WHERE n.nspname = ? AND c.relname = ?" +
                ") " +
                " SELECT " +
                "    t.index," +
                "    t.col_index," +
                "    p.attname AS partition_column," +
                "    t.partition_type" +
                " FROM temp t" +
                " LEFT JOIN pg_attribute p ON p.attnum = t.col_index" +
                " WHERE p.attrelid = (" +
                "    SELECT c.oid" +
                "    FROM pg_class c" +
                "    JOIN pg_namespace n ON c.relnamespace = n.oid" +
                "    WHERE n.nspname = ? AND c.relname = ?" +
                ");";
        try (PreparedStatement prepareStatement = connection.prepareStatement(sql);) {
            prepareStatement.setString(1, schema);
            prepareStatement.setString(2, tableName);
            prepareStatement.setString(3, schema);
            prepareStatement.setString(4, tableName);

            try (ResultSet rs = prepareStatement.executeQuery()) {
                List<String> partitionColumns = new ArrayList<>();
                // Every row of a single table shares the same strategy, so the type is taken from
                // the first row only.
                PartitionType partitionType = null;

                while (rs.next()) {
                    if(partitionType == null) {
                        partitionType = PartitionType.partitionType(rs.getString("PARTITION_TYPE"));
                    }
                    partitionColumns.add(rs.getString("PARTITION_COLUMN"));
                }

                // No rows means the table has no partition key, which is reported as null rather
                // than as an empty key.
                return partitionType == null ? null : PartitionKey
                    .builder()
                    .partitionColumns(partitionColumns)
                    .partitionType(partitionType)
                    .tableName(tableName)
                    .build();
            }
        }
    }

    /**
     * Returns one Partition builder for each direct child of the table, keyed by partition name;
     * the result is empty on servers older than 14 or when the table builder has no partition key
     * yet, so preparePartitionKey must have been applied first.
     */
    @Nonnull
    @Override
    public Map<String, Partition.Builder> preparePartitions(@Nonnull Connection connection, @Nonnull Table.Builder tableBuilder, String tableName, String schema) throws SQLException {

        if(connection.getMetaData().getDatabaseMajorVersion() < 14 || !tableBuilder.partitionKey().isPresent()) {
            return Collections.emptyMap();
        }

        // pg_get_expr renders each bound as text such as "FOR VALUES FROM (...) TO (...)", "FOR
        // VALUES IN (...)", "FOR VALUES WITH (modulus m, remainder r)" or "DEFAULT"; the partition
        // models parse that text.
        String sql = "select pt.relname as partition_name, pg_get_expr(pt.relpartbound, pt.oid, true) as partition_expression, base_tb.oid::regclass as table_name, pt.relkind='p' as is_partitioned from pg_class base_tb join pg_inherits i on i.inhparent = base_tb.oid join pg_class pt on pt.oid = i.inhrelid join pg_namespace n on n.oid=base_tb.relnamespace where n.nspname=? and base_tb.relname= ?";

        Map<String, Partition.Builder> partitions = new HashMap<>();

        try (PreparedStatement prepareStatement = connection.prepareStatement(sql);) {
            prepareStatement.setString(1, schema);
            prepareStatement.setString(2, tableName);

            try (ResultSet rs = prepareStatement.executeQuery()) {
                while (rs.next()) {
                    String partitionName = rs.getString("PARTITION_NAME");
                    Partition.Builder partitionBuilder = Partition.builder()
                        .name(partitionName)
                        .tableName(rs.getString("TABLE_NAME"))
                        .partitionModel(partitionModel(Objects.requireNonNull(tableBuilder.partitionKey().get().partitionType()), tableBuilder.partitionKey().get(),
                            rs));
                    // Partition names are unique within a parent, so each row adds a new entry;
                    // HashMap keeps no particular order.
                    partitions.put(partitionName, partitionBuilder);
                }
            }
        }

        return partitions;
    }

    /**
     * Maps each top-level partitioned table in the schema to the names of every partition beneath
     * it, at any depth.
     */
    @Nonnull
    @Override
    public Map<String, Set<String>> getPartitionsOfTables(@Nonnull Connection connection, String schema) throws SQLException {

        // The namespace filter applies to the child (pt), and only plain ('r') and partitioned
        // ('p') children are kept, so each row is one direct parent-to-child edge.
        String sql = "select base_tb.relname as table_name, pt.relname as partition_name from pg_class base_tb join pg_inherits i on i.inhparent = base_tb.oid join pg_class pt on pt.oid = i.inhrelid join pg_namespace n on n.oid=pt.relnamespace where pt.relkind in ('p','r') and n.nspname=?;";

        Map<String, Set<String>> tableVsPartitions = new HashMap<>();

        try (PreparedStatement stmt = connection.prepareStatement(sql);) {

            stmt.setString(1, schema);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String parent = rs.getString("TABLE_NAME");
                    String child = rs.getString("PARTITION_NAME");
                    // A parent seen for the first time gets a new set; a repeated parent adds to
                    // its existing set.
                    tableVsPartitions.computeIfAbsent(parent, k -> new HashSet<>()).add(child);
                }
            }
        }
        // Direct edges such as orders→{o_2024}, o_2024→{o_2024_q1} are flattened so that only
        // orders remains, mapped to {o_2024, o_2024_q1}.
        return convertMap(tableVsPartitions);
    }

    // Maps each top-level table to all of its nested partitions; partitions that are themselves partitioned are not kept as keys
    private Map<String, Set<String>> convertMap(Map<String, Set<String>> inputMap) {
        // Case-insensitive ordering lets callers look up table names in any letter case.
        Map<String, Set<String>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for (String key : inputMap.keySet()) {
            result.put(key, getAllValues(key, inputMap));
        }

        Set<String> intermediateKeys = new HashSet<>();
        for (Set<String> values : inputMap.values()) {
            intermediateKeys.addAll(values);
        }

        // Any name that appears as some parent's child is a partition, not a top-level table. In
        // the example above, o_2024 is dropped as a key, leaving only orders.
        result.keySet().removeAll(intermediateKeys);

        return result;
    }

    // Collects all values reachable from the key, breadth first
    private Set<String> getAllValues(String key, Map<String, Set<String>> inputMap) {
        // The visited set both collects the result and stops cycles. The start key is not added
        // unless a cycle leads back to it.
        Set<String> values = new HashSet<>();
        Queue<String> queue = new LinkedList<>();
        queue.add(key);

        while (!queue.isEmpty()) {
            String current = queue.poll();
            Set<String> nextValues = inputMap.get(current);
            if (nextValues != null) {
                for (String val : nextValues) {
                    if (!values.contains(val)) {
                        values.add(val);
                        queue.add(val);
                    }
                }
            }
        }

        return values;
    }

    /**
     * Picks the bound parser by the key's strategy; any type other than RANGE, LIST or HASH throws
     * UnsupportedOperationException.
     */
    private PartitionModel partitionModel(PartitionType partitionType, PartitionKey partitionKey, ResultSet rs) throws SQLException {
        switch (partitionType) {
            case RANGE:
                return rangeModel(rs, partitionKey);
            case LIST:
                return listModel(rs, partitionKey);
            case HASH:
                return hashModel(rs);
            default:
                throw new UnsupportedOperationException("Unsupported partition type");
        }
    }

    /**
     * Parses a range bound into per-column from/to values, a default model for "DEFAULT", or null
     * when the text does not match.
     */
    private RangeModel rangeModel(ResultSet rs, PartitionKey partitionKey) throws SQLException {
        String valueString = rs.getString("PARTITION_EXPRESSION");
        // A default partition has no bounds, so only the flag is set.
        if(valueString.trim().equalsIgnoreCase("DEFAULT")
        ) {
            return RangeModel.builder().isDefault(true).build();
        }
        // Non-greedy groups capture the contents of the first FROM (...) and TO (...): "FROM
        // ('2024-01-01') TO ('2025-01-01')" gives "'2024-01-01'" and "'2025-01-01'".
        String regex = "FROM \\((.*?)\\) TO \\((.*?)\\)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(valueString);
        if (matcher.find()) {
            String fromValues = matcher.group(1);
            List<String> fromList = parseValues(fromValues);
            String toValues = matcher.group(2);
            List<String> toList = parseValues(toValues);
            RangeModel.Builder builder =  RangeModel.builder();
            // Bound values are paired with key columns by position: for the key (region, id) and
            // "FROM ('a', 1) TO ('m', 100)", region gets a..m and id gets 1..100.
            partitionKey.partitionColumns().forEach(columnName -> {
                int index = partitionKey.partitionColumns().indexOf(columnName);
                builder.from(
                    columnName,
                    fromList.get(index)
                );
                builder.to(
                    columnName,
                    toList.get(index)
                );
            });
            return builder.build();
        }
        // Text that does not fit the FROM/TO pattern yields a null model.
        return null;
    }

    /**
     * Parses a list bound into the values of the key's first column, a default model for
     * "DEFAULT", or null when the text does not match.
     */
    private ListModel listModel(ResultSet rs, PartitionKey partitionKey) throws SQLException {
        String valueString = rs.getString("PARTITION_EXPRESSION");
        if(valueString.trim().equalsIgnoreCase("DEFAULT")) {
            // List partitioning uses a single key column, so only the first partition column is
            // recorded.
            return ListModel.builder().column(partitionKey.partitionColumns().get(0)).isDefault(true).build();
        }
        // Captures the text inside "FOR VALUES IN (...)" without surrounding spaces: "FOR VALUES
        // IN ('US', 'CA')" gives "'US', 'CA'", which is parsed to [US, CA].
        String regex = "FOR VALUES IN \\(\\s*([^)]+?)\\s*\\)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(valueString);
        if (matcher.find()) {
            String valuesBlock = matcher.group(1);
            List<String> values = parseValues(valuesBlock);
            return ListModel.builder().column(partitionKey.partitionColumns().get(0)).values(values).build();
        }
        return null;
    }

    /**
     * Reads modulus and remainder from a hash bound such as "FOR VALUES WITH (modulus 4, remainder
     * 1)", giving 4 and 1; returns null when the text does not match.
     */
    private HashModel hashModel(ResultSet rs) throws SQLException {
        String valueString = rs.getString("PARTITION_EXPRESSION");
        // Each \s matches exactly one whitespace character, so the text must keep single spaces
        // after "modulus", after the comma and after "remainder".
        String regex = "modulus\\s(\\d+),\\sremainder\\s(\\d+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(valueString);
        if (matcher.find()) {
            int modulus = Integer.parseInt(matcher.group(1));
            int remainder = Integer.parseInt(matcher.group(2));
            return HashModel.builder().modulus(modulus).remainder(remainder).build();
        }
        return null;
    }

    /**
     * Splits a bound list on commas and trims each item, so "'a', 'b'" becomes [a, b].
     */
    private List<String> parseValues(String values) {
        List<String> result = new ArrayList<>();
        String[] tokens = values.split(",");
        for (String token : tokens) {
            // Every single quote is removed, not just the outer pair.
            result.add(token.trim().replace("'", ""));
        }
        return result;
    }

    /**
     * Collects, for the given parent tables, every partition nested under them, including
     * partitioned partitions, as one set.
     */
    @Nonnull
    @Override
    public Set<String> getConcreteTablePartitions(@Nonnull Connection connection, String schema, Set<String> tables) throws SQLException {
        Map<String, Set<String>> tableVsPartitions = getPartitionsOfTables(connection, schema);
        Set<String> partitions = new HashSet<>();
        for (String table : tables) {
            // Lookup is case-insensitive because of the map's ordering. A name that is not a
            // top-level partitioned table finds nothing and adds no partitions.
            Set<String> tablePartitions = tableVsPartitions.get(table);
            if (tablePartitions != null && !tablePartitions.isEmpty()) {
                partitions.addAll(tablePartitions);
            }
        }
        return partitions;
    }
}
