/*
 * Immutable record of a scanned table that ScannerCrew fills in step by step through its Builder.
 * Besides its AutoValue properties, the builder keeps a map of Partition.Builder objects and an
 * error flag. build turns that map into built partitions, so every partition, and any table nested
 * in one, is finished together with this table.
 */
package com.zoho.database.model;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

@AutoValue
public abstract class Table {
    public abstract String name();
    /**
     * True for a table that is itself a partition of another table; builder() presets it to false.
     */
    public abstract boolean isPartition();
    public abstract ImmutableList<Column> columns();
    public abstract ImmutableList<CheckConstraint> checkConstraints();
    /** Null when row counts were not scanned. */
    @Nullable
    public abstract Long rowCount();
    @Nullable
    public abstract PartitionKey partitionKey();
    @Nullable
    public abstract PartitionScheme partitionScheme();
    /** The partitions keyed by name. */
    public abstract ImmutableMap<String, Partition> partitions();

    public static Builder builder() {
        return new AutoValue_Table.Builder().isPartition(false);
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Starts as an immutable empty map, so a table whose partition map is never set builds
         * with no partitions.
         */
        private Map<String, Partition.Builder> partitionsBuilderMap = Collections.emptyMap();
        /**
         * Set only by processingError and never cleared. build does not look at it, so leaving the
         * table out depends on callers checking hasProcessingError.
         */
        private boolean processingError;

        public abstract Builder name(String name);
        public abstract String name();
        public abstract Builder isPartition(boolean isPartition);
        public abstract boolean isPartition();
        abstract ImmutableList.Builder<Column> columnsBuilder();
        abstract ImmutableList.Builder<CheckConstraint> checkConstraintsBuilder();
        public abstract Builder rowCount(Long rowCount);
        public abstract Builder partitionKey(PartitionKey partitionKey);
        /**
         * The Optional getter lets isPartitioned check whether a key was set before build.
         */
        public abstract Optional<PartitionKey> partitionKey();
        public abstract Builder partitionScheme(PartitionScheme partitionScheme);
        @Nullable
        public abstract PartitionScheme partitionScheme();
        abstract Builder partitions(Map<String, Partition> partitions);
        abstract Table autoBuild();

        public Builder column(Column column) {
            columnsBuilder().add(column);
            return this;
        }

        public Builder checkConstraint(CheckConstraint checkConstraint) {
            checkConstraintsBuilder().add(checkConstraint);
            return this;
        }

        /**
         * Replaces the whole map rather than merging into it, and keeps the caller's map by
         * reference until build reads it.
         */
        public Builder partitionsBuilderMap(Map<String, Partition.Builder> partitionsBuilderMap) {
            this.partitionsBuilderMap = partitionsBuilderMap;
            return this;
        }

        public Map<String, Partition.Builder> partitionsBuilderMap() {
            return partitionsBuilderMap;
        }

        /**
         * True once a partition key has been set on the builder.
         */
        public boolean isPartitioned() {
            return partitionKey().isPresent();
        }

        /** Marks the table's scan as failed, so that the scan leaves the table out. */
        public Builder processingError() {
            processingError = true;
            return this;
        }

        public boolean hasProcessingError() {
            return processingError;
        }

        /**
         * Maps.transformValues gives a lazy view that calls Partition.Builder.build on each value;
         * the partitions setter copies that view into an ImmutableMap, so every partition is built
         * exactly once here, in the map's iteration order, and a failing partition build fails
         * this build.
         */
        public Table build() {
            partitions(Maps.transformValues(partitionsBuilderMap, Partition.Builder::build));
            return autoBuild();
        }
    }
}
