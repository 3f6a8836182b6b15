/*
 * Immutable tree node for a partition: subpartitions nest through partitions(), and a partition
 * that is a table of its own may carry that table. The table is never set directly. The builder
 * keeps a Table.Builder and builds it inside build, so the partition's table is finished at the
 * same time as the partition.
 */
package com.zoho.database.model;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * One partition of a table, with its subpartitions where the database keeps them inside the partition (MySQL), and
 * the partition's own scanned table where the partition is a table of its own (PostgreSQL).
 */
@AutoValue
public abstract class Partition {
    public abstract String name();
    public abstract String tableName();
    @Nullable
    public abstract Integer position();
    @Nullable
    public abstract PartitionModel partitionModel();
    @Nullable
    public abstract PartitionKey partitionKey();
    public abstract ImmutableList<Partition> partitions();
    @Nullable
    public abstract Table table();

    public static Builder builder() {
        return new AutoValue_Partition.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * A plain field outside AutoValue's properties; while it stays null, build leaves table()
         * null.
         */
        private Table.Builder tableBuilder;

        public abstract Builder name(String name);
        public abstract Builder tableName(String tableName);
        public abstract Builder position(Integer position);
        public abstract Builder partitionModel(PartitionModel partitionModel);
        public abstract Builder partitionKey(PartitionKey partitionKey);
        /**
         * The Optional getter lets callers check whether a key was already set, without calling
         * build.
         */
        public abstract Optional<PartitionKey> partitionKey();
        abstract ImmutableList.Builder<Partition> partitionsBuilder();
        /**
         * Package-private, so code outside this package can supply the table only through
         * tableBuilder.
         */
        abstract Builder table(Table table);
        abstract Partition autoBuild();

        /**
         * Appends one subpartition per call, in call order.
         */
        public Builder partitions(Partition subPartition) {
            partitionsBuilder().add(subPartition);
            return this;
        }

        /** Attaches the builder of the partition's own table, which is built with the partition. */
        public Builder tableBuilder(Table.Builder tableBuilder) {
            this.tableBuilder = tableBuilder;
            return this;
        }

        /**
         * The attached Table.Builder is built here on every call to build, so changes made to it
         * after tableBuilder was called are included, and a failure while building the table
         * leaves this method.
         */
        public Partition build() {
            if (tableBuilder != null) {
                table(tableBuilder.build());
            }
            return autoBuild();
        }
    }
}
