/*
 * Immutable record that ties a partition function to the file groups its partitions are stored in
 * and to the tables that use the scheme. File groups and table names are appended one per builder
 * call.
 */
package com.zoho.database.model;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nullable;

/**
 * A SQL Server partition scheme: its function, its file groups in destination order, and the tables on it.
 */
@AutoValue
public abstract class PartitionScheme {
    public abstract String name();
    /**
     * Nullable, so build succeeds even when no function was set.
     */
    @Nullable
    public abstract PartitionFunction partitionFunction();
    public abstract ImmutableList<FileGroup> fileGroups();
    public abstract ImmutableList<String> tables();

    public static Builder builder() {
        return new AutoValue_PartitionScheme.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder name(String name);
        /**
         * Lets the name be read back before build, while groups and tables are still being added.
         */
        public abstract String name();
        public abstract Builder partitionFunction(PartitionFunction partitionFunction);
        abstract ImmutableList.Builder<FileGroup> fileGroupsBuilder();
        abstract ImmutableList.Builder<String> tablesBuilder();
        public abstract PartitionScheme build();

        /**
         * Appends one file group per call; the call order is the destination order, so the group
         * from the first call goes with the first partition.
         */
        public Builder fileGroups(FileGroup fileGroup) {
            fileGroupsBuilder().add(fileGroup);
            return this;
        }

        /**
         * Appends one table name per call, with no check for duplicates: a name added twice
         * appears twice.
         */
        public Builder table(String tableName) {
            tablesBuilder().add(tableName);
            return this;
        }
    }
}
