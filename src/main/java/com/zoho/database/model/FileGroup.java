/*
 * Immutable record of a file group, whose file list is filled one file at a time through the
 * builder.
 */
package com.zoho.database.model;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

/**
 * A SQL Server file group and its data files.
 */
@AutoValue
public abstract class FileGroup {
    public abstract String name();
    public abstract boolean isDefault();
    public abstract ImmutableList<PartitionFile> files();

    public static Builder builder() {
        return new AutoValue_FileGroup.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder name(String name);
        /**
         * Lets the group's name be read back before build, while files are still being added.
         */
        public abstract String name();
        public abstract Builder isDefault(boolean isDefault);
        abstract ImmutableList.Builder<PartitionFile> filesBuilder();
        public abstract FileGroup build();

        /**
         * Despite the plural name, each call appends a single file; a builder on which it is never
         * called builds a group with an empty file list.
         */
        public Builder files(PartitionFile file) {
            filesBuilder().add(file);
            return this;
        }
    }
}
