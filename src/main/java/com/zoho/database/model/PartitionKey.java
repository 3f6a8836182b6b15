/*
 * Immutable description of how a table is partitioned: the table's name, the partitioning method,
 * which may be null, and the partition columns in order.
 */
package com.zoho.database.model;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

@AutoValue
public abstract class PartitionKey {
    public abstract String tableName();
    @Nullable
    public abstract PartitionType partitionType();
    public abstract ImmutableList<String> partitionColumns();

    public static Builder builder() {
        return new AutoValue_PartitionKey.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder tableName(String tableName);
        public abstract Builder partitionType(PartitionType partitionType);
        /**
         * Accepts any List, which AutoValue copies into an ImmutableList, so later changes to the
         * caller's list do not reach the key.
         */
        public abstract Builder partitionColumns(List<String> partitionColumns);
        public abstract PartitionKey build();
    }
}
