/*
 * Immutable record of one data file: its sizes as longs and the name of the file group that holds
 * it. FileGroup keeps these records in its files list. StorageType has only KB, so every size is
 * in kilobytes.
 */
package com.zoho.database.model;

import com.google.auto.value.AutoValue;

/**
 * A data file of a SQL Server file group. Its sizes are in the unit that {@link #storageType()} names.
 */
@AutoValue
public abstract class PartitionFile {
    public abstract String name();
    public abstract String physicalFileName();
    public abstract long size();
    public abstract long maxsize();
    public abstract long fileGrowth();
    /**
     * Holds the group's name as a String rather than a FileGroup reference, so a file needs only
     * the name to be built.
     */
    public abstract String fileGroup();
    public abstract StorageType storageType();

    public static Builder builder() {
        return new AutoValue_PartitionFile.Builder();
    }

    public enum StorageType {
        KB
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder name(String name);
        public abstract Builder physicalFileName(String physicalFileName);
        public abstract Builder size(long size);
        public abstract Builder maxsize(long maxsize);
        public abstract Builder fileGrowth(long fileGrowth);
        public abstract Builder fileGroup(String fileGroup);
        public abstract Builder storageType(StorageType storageType);
        public abstract PartitionFile build();
    }
}
