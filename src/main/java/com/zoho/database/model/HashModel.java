/*
 * Bounds of a hash partition, held as nullable Integer objects so that a missing value stays
 * distinct from zero. For example, modulus 4 with remainder 1 describes the partition that holds
 * the rows whose hash leaves remainder 1 when divided by 4.
 */
package com.zoho.database.model;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * A hash partition. Modulus and remainder are null where the database does not report them.
 */
@AutoValue
public abstract class HashModel implements PartitionModel {
    @Nullable
    public abstract Integer modulus();
    @Nullable
    public abstract Integer remainder();

    public static Builder builder() {
        return new AutoValue_HashModel.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder modulus(Integer modulus);
        public abstract Builder remainder(Integer remainder);
        public abstract HashModel build();
    }
}
