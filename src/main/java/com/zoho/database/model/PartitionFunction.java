/*
 * Immutable record of a partition function: the description of its parameter type and its boundary
 * values as strings, added one per builder call in the order given.
 */
package com.zoho.database.model;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

/**
 * A SQL Server partition function, with its boundary values in boundary order.
 */
@AutoValue
public abstract class PartitionFunction {
    public abstract String name();
    public abstract String datatype();
    public abstract int maxsize();
    public abstract int precision();
    /**
     * Tells which side of a boundary its value belongs to. With values 10 and 20 and a right
     * boundary, the three partitions are below 10, from 10 to below 20, and 20 and above.
     */
    public abstract boolean isBoundaryRight();
    public abstract ImmutableList<String> values();

    public static Builder builder() {
        return new AutoValue_PartitionFunction.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder name(String name);
        /**
         * Lets the name be read back from the builder before build.
         */
        public abstract String name();
        public abstract Builder datatype(String datatype);
        public abstract Builder maxsize(int maxsize);
        public abstract Builder precision(int precision);
        public abstract Builder isBoundaryRight(boolean isBoundaryRight);
        abstract ImmutableList.Builder<String> valuesBuilder();
        public abstract PartitionFunction build();

        /**
         * Appends one boundary value; the call order is the boundary order that the record keeps.
         */
        public Builder values(String value) {
            valuesBuilder().add(value);
            return this;
        }
    }
}
