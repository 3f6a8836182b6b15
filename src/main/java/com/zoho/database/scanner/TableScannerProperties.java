/*
 * An immutable value, built once per scan and read by every table task of that scan. It carries
 * where to look (a catalog and an optional schema), how to quote identifiers, which extras to
 * fetch (cardinality, check constraints), and the shared handler, connection source, executor and
 * partition schemes. Create it through builder(), set each property, then call build().
 */
package com.zoho.database.scanner;

import com.google.auto.value.AutoValue;
import com.zoho.database.model.PartitionScheme;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;
import javax.sql.DataSource;

/**
 * What every table task of one scan shares.
 */
@AutoValue
public abstract class TableScannerProperties {
    public abstract String catalog();
    @Nullable
    public abstract String schema();
    public abstract String identifierQuoteString();
    public abstract boolean isCardinalityEnabled();
    public abstract boolean isCheckConstraintsEnabled();
    public abstract DBHandler dbHandler();
    public abstract DataSource dataSource();
    /** Null unless the partition schemes were scanned first. */
    @Nullable
    public abstract Map<String, PartitionScheme> partitionSchemeMap();
    public abstract ExecutorService executorService();

    public static Builder builder() {
        return new AutoValue_TableScannerProperties.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder catalog(String catalog);
        public abstract Builder schema(String schema);
        public abstract Builder identifierQuoteString(String identifierQuoteString);
        public abstract Builder isCardinalityEnabled(boolean isCardinalityEnabled);
        public abstract Builder isCheckConstraintsEnabled(boolean isCheckConstraintsEnabled);
        public abstract Builder dbHandler(DBHandler dbHandler);
        public abstract Builder dataSource(DataSource dataSource);
        public abstract Builder partitionSchemeMap(Map<String, PartitionScheme> partitionSchemeMap);
        public abstract Builder executorService(ExecutorService executorService);
        public abstract TableScannerProperties build();
    }
}
