/*
 * Scans a database's schema into model objects: tables (with partitions), functions, views,
 * materialized views, partition schemes, partition functions and file groups. A scanner is built
 * once through the AutoValue builder and then used through its scan methods, each of which opens
 * and closes its own connection. scanTables picks the table names, makes one Table.Builder per
 * name, and runs a ScannerCrew task for each on a fixed thread pool. After that it links
 * partitions to their parent tables and returns only the parent tables that were built without
 * error. The one piece of mutable state is partitionSchemeMap, which scanPartitionSchemes fills;
 * it reaches the table tasks only if that method ran before scanTables.
 */
package com.zoho.database.scanner;

import com.google.auto.value.AutoValue;
import com.zoho.database.model.DBType;
import com.zoho.database.model.FileGroup;
import com.zoho.database.model.Function;
import com.zoho.database.model.Partition;
import com.zoho.database.model.PartitionFunction;
import com.zoho.database.model.PartitionScheme;
import com.zoho.database.model.Table;
import com.zoho.database.model.View;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.sql.DataSource;

@AutoValue
public abstract class SchemaScanner {
    private static final Logger LOGGER = Logger.getLogger(SchemaScanner.class.getName());
    /**
     * Not an AutoValue property, so it takes no part in equals or hashCode. It stays null until
     * scanPartitionSchemes assigns it.
     */
    private Map<String, PartitionScheme> partitionSchemeMap;

    public static Builder builder() {
        return new AutoValue_SchemaScanner.Builder();
    }

    public abstract String catalog();
    @Nullable
    public abstract String schema();
    public abstract DataSource dataSource();
    public abstract DBType dbType();
    public abstract DBHandler dbHandler();
    public abstract String identifierQuoteString();
    @Nullable
    public abstract List<String> tableNames();
    public abstract int workerPoolSize();
    public abstract boolean isTablesEnabled();
    public abstract boolean isCardinalityEnabled();
    public abstract boolean isCheckConstraintsEnabled();
    public abstract boolean isFunctionsEnabled();
    public abstract boolean isViewsEnabled();
    public abstract boolean isMaterializedViewsEnabled();

    /**
     * Throws SQLException if the connection fails, or if any table task fails for any reason; a
     * failing task is logged and rethrown with only the catalog in the message.
     */
    public List<Table> scanTables() throws SQLException {
        DataSource dataSource = dataSource();
        String catalog = catalog();
        String schema = schema();
        List<String> tableNames = tableNames();
        List<String> allTableNames = new ArrayList<>();
        List<String> mainTables = new ArrayList<>();
        try (Connection connection = dataSource.getConnection()) {
            // When specific names are requested, only those found in the database are kept, and
            // their concrete partitions are added to allTableNames but not to mainTables.
            // Otherwise the handler lists every table including partitions, and a second query
            // lists the tables without partitions.
            if (tableNames != null && !tableNames.isEmpty()) {
                Set<String> existingTables = getTablesPresentInDB(connection, schema, tableNames);
                allTableNames.addAll(existingTables);
                mainTables.addAll(existingTables);
                allTableNames.addAll(dbHandler().getConcreteTablePartitions(connection, schema, existingTables));
            } else {
                allTableNames = getAllTables(catalog, schema, connection);
                mainTables.addAll(getAllTableNames(catalog, schema, connection));
            }
        }

        LOGGER.info("No of tables in database " + catalog + " :: " + mainTables.size());
        // A name absent from mainTables is a partition. For example, mainTables [orders] and
        // allTableNames [orders, orders_p1] mark orders_p1 as a partition. Collectors.toMap throws
        // IllegalStateException if any name appears twice in allTableNames.
        Map<String, Table.Builder> tableBuilders = allTableNames.stream()
                .collect(Collectors.toMap(name -> name, name -> Table.builder().name(name).isPartition(!mainTables.contains(name))));
        try {
            // The executor service is not set here; submitTaskForCrew adds it before the
            // properties are built.
            TableScannerProperties.Builder properties = TableScannerProperties.builder()
                    .catalog(catalog)
                    .schema(schema)
                    .identifierQuoteString(identifierQuoteString())
                    .isCardinalityEnabled(isCardinalityEnabled())
                    .isCheckConstraintsEnabled(isCheckConstraintsEnabled())
                    .dbHandler(dbHandler())
                    .dataSource(dataSource)
                    .partitionSchemeMap(partitionSchemeMap);
            submitTaskForCrew(tableBuilders.values(), workerPoolSize(), properties);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SQLException("Scanning database schema failed for " + catalog + ".");
        }

        // The sizes differ only when some partitions were collected, so linking is skipped for
        // schemas without partitions.
        if (mainTables.size() != allTableNames.size()) {
            processPartitionsForTables(tableBuilders);
        }

        // Builders flagged with a processing error are dropped silently. Partitions are dropped
        // from the top level because they are reachable through their parents' partition builders.
        return tableBuilders.values().stream()
                .filter(builder -> !builder.hasProcessingError())
                .filter(builder -> !builder.isPartition())
                .map(Table.Builder::build)
                .collect(Collectors.toList());
    }

    /**
     * Runs after every crew task has finished, so each partition's own Table.Builder is already
     * filled when it is attached.
     */
    private void processPartitionsForTables(Map<String, Table.Builder> builders) {
        for (Table.Builder builder : builders.values()) {
            if (builder.isPartitioned()) {
                // Attach each partition to the builder of its own partition table
                for (Map.Entry<String, Partition.Builder> entry : builder.partitionsBuilderMap().entrySet()) {
                    // The map key is a partition table name. If that name was not scanned as its
                    // own builder, get returns null and null is what gets attached.
                    entry.getValue().tableBuilder(builders.get(entry.getKey()));
                }
            }
        }
    }

    /**
     * workerPoolSize must be at least 1, or newFixedThreadPool throws IllegalArgumentException.
     */
    private static void submitTaskForCrew(Collection<Table.Builder> tableBuilders, int workerPoolSize, TableScannerProperties.Builder propertiesBuilder) throws InterruptedException, ExecutionException {
        ExecutorService executorService = Executors.newFixedThreadPool(workerPoolSize);
        // Every crew task receives the same executor through the shared properties, so the
        // properties are built only after it is set.
        propertiesBuilder.executorService(executorService);
        TableScannerProperties properties = propertiesBuilder.build();
        List<Callable<Boolean>> callableTasks = new ArrayList<>();
        try {
            for (Table.Builder tableBuilder : tableBuilders) {
                callableTasks.add(new ScannerCrew(tableBuilder, properties));
            }
            // invokeAll blocks until every task has completed, whether normally or by exception.
            List<Future<Boolean>> futures = executorService.invokeAll(callableTasks);
            for (Future<Boolean> future : futures) {
                // get is called only to surface failures: the first failed task rethrows its cause
                // as an ExecutionException, and the Boolean results are ignored.
                future.get();
            }
        } finally {
            // Shuts the pool down whether the tasks passed or failed, so its threads do not
            // outlive the scan.
            if (!executorService.isShutdown()) executorService.shutdown();
        }
    }

    /**
     * Uses the data source passed in rather than the configured one. Returns null when no handler
     * is present; otherwise the handler's result is returned unchanged.
     */
    public List<Function> scanFunctions(@Nonnull DataSource dataSource, String schema) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            DBHandler handler = dbHandler();
            if (handler == null) {
                return null;
            }
            return handler.prepareFunctions(connection, schema);
        }
    }

    public List<View> scanViews(@Nonnull DataSource dataSource, String schema) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            DBHandler handler = dbHandler();
            if (handler == null) {
                return null;
            }
            return handler.prepareViews(connection, schema);
        }
    }

    /**
     * Follows the same pattern as scanViews but asks the handler for materialized views.
     */
    public List<View> scanMaterializedViews(@Nonnull DataSource dataSource, String schema) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            DBHandler handler = dbHandler();
            if (handler == null) {
                return null;
            }
            return handler.prepareMaterializedViews(connection, schema);
        }
    }

    /**
     * Takes maps of the types returned by scanPartitionFunctions and scanFileGroups. Besides
     * returning the schemes, it stores them so a later scanTables call hands them to every table
     * task.
     */
    public Map<String, PartitionScheme> scanPartitionSchemes(@Nonnull DataSource dataSource, String schema, Map<String, PartitionFunction> partitionFunctionMap, Map<String, FileGroup> fileGroupMap) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            partitionSchemeMap(dbHandler().preparePartitionSchemes(connection, schema, partitionFunctionMap, fileGroupMap));
        }
        return partitionSchemeMap;
    }

    public Map<String, PartitionFunction> scanPartitionFunctions(@Nonnull DataSource dataSource, String schema) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            return dbHandler().preparePartitionFunctions(connection, schema);
        }
    }

    public Map<String, FileGroup> scanFileGroups(@Nonnull DataSource dataSource, String schema) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            return dbHandler().prepareFileGroups(connection, schema);
        }
    }

    /**
     * Chooses a handler from the database product name reported by the connection's metadata,
     * regardless of the configured dbHandler and dbType.
     */
    private static DBHandler dbHandler(Connection connection) throws SQLException {
        return dbHandler(DBType.getDBType(connection.getMetaData().getDatabaseProductName()));
    }

    private static DBHandler dbHandler(DBType dbType) {
        switch(dbType) {
            case POSTGRES -> {return new PostgresqlHandler();}
            case MYSQL -> {return new MysqlHandler();}
            case MSSQL -> {return new MssqlHandler();}
            // Any database type other than these three is rejected with
            // UnsupportedOperationException.
            default -> throw new UnsupportedOperationException("Unsupported database type");
        }
    }

    /**
     * Lists tables without their partitions, through the handler matched to the connection.
     */
    public static List<String> getAllTableNames(String catalog, String schema, Connection connection) throws SQLException {
        return dbHandler(connection).getAllTablesWithoutPartitions(catalog, schema, connection);
    }

    /**
     * Uses the configured handler, unlike getAllTableNames, and its result includes partition
     * tables.
     */
    private List<String> getAllTables(String catalog, String schema, Connection connection) throws SQLException {
        return dbHandler().getAllTables(catalog, schema, connection);
    }

    /**
     * Checks the name as given first and, failing that, in lowercase under the English locale. The
     * lowercase form ignores the default locale's case rules.
     */
    public static boolean isTablePresentInDB(Connection connection, String schemaName, String tableName) throws SQLException {
        DBHandler handler = dbHandler(connection);
        return handler.isTableExists(connection, schemaName, tableName) || handler.isTableExists(connection, schemaName, tableName.toLowerCase(Locale.ENGLISH));
    }

    public static Set<String> getTablesPresentInDB(Connection connection, String schemaName, List<String> tableNames) throws SQLException {
        if (tableNames != null && !tableNames.isEmpty()) {
            List<String> dbTableNames = getAllTableNames(connection.getCatalog(), schemaName, connection);
            // Null requested names are skipped. Matching ignores case, but the database's own
            // spelling is what gets returned: a request for Orders when the database holds orders
            // yields {orders}.
            List<String> lowerCaseTableNames = tableNames.stream().filter(Objects::nonNull).map(String::toLowerCase).collect(Collectors.toList());
            // Collecting into a set drops duplicates and keeps no particular order.
            return dbTableNames.parallelStream().filter(tableName -> lowerCaseTableNames.contains(tableName.toLowerCase())).collect(Collectors.toSet());
        } else {
            return Collections.emptySet();
        }
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract SchemaScanner build();
        public abstract Builder catalog(String catalog);
        public abstract Builder schema(String schema);
        public abstract Builder dataSource(DataSource dataSource);
        public abstract Builder dbType(DBType dbType);
        public abstract Builder identifierQuoteString(String identifierQuoteString);
        public abstract Builder tableNames(List<String> tableNames);
        public abstract Builder workerPoolSize(int workerPoolSize);
        public abstract Builder isTablesEnabled(boolean isTablesEnabled);
        public abstract Builder isCardinalityEnabled(boolean isCardinalityEnabled);
        public abstract Builder isCheckConstraintsEnabled(boolean isCheckConstraintsEnabled);
        public abstract Builder isFunctionsEnabled(boolean isFunctionsEnabled);
        public abstract Builder isViewsEnabled(boolean isViewsEnabled);
        public abstract Builder isMaterializedViewsEnabled(boolean isMaterializedViewsEnabled);
        public abstract Builder dbHandler(DBHandler dbHandler);
    }

    /**
     * Private mutator for the non-property field, so callers can change the scheme map only
     * through scanPartitionSchemes.
     */
    private void partitionSchemeMap(Map<String, PartitionScheme> partitionSchemeMap) {
        this.partitionSchemeMap = partitionSchemeMap;
    }
}
