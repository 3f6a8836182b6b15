/*
 * Bounds of a range partition, keyed by column so that a range over several columns keeps a
 * separate bound for each column.
 */
package com.zoho.database.model;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;

/**
 * The bounds of a range partition, each keyed by its partition column, in column order.
 */
@AutoValue
public abstract class RangeModel implements PartitionModel {
    public abstract ImmutableMap<String, String> from();
    public abstract ImmutableMap<String, String> to();
    public abstract boolean isDefault();
    public abstract boolean isBoundaryOnRight();

    public static Builder builder() {
        // Presets both flags to false, so only the bounds need adding; a model with none added has
        // two empty maps.
        return new AutoValue_RangeModel.Builder().isDefault(false).isBoundaryOnRight(false);
    }

    @AutoValue.Builder
    public abstract static class Builder {
        abstract ImmutableMap.Builder<String, String> fromBuilder();
        abstract ImmutableMap.Builder<String, String> toBuilder();
        public abstract Builder isDefault(boolean isDefault);
        public abstract Builder isBoundaryOnRight(boolean isBoundaryOnRight);
        public abstract RangeModel build();

        /**
         * Adds one column's lower bound per call, in insertion order: for a range on (a, b)
         * starting at (1, 'x'), the calls are from("a", "1") and then from("b", "x"). Adding the
         * same column twice makes build throw, because ImmutableMap rejects duplicate keys.
         */
        public Builder from(String column, String value) {
            fromBuilder().put(column, value);
            return this;
        }

        /**
         * Adds one column's upper bound per call, with the same ordering and duplicate rule as
         * from.
         */
        public Builder to(String column, String value) {
            toBuilder().put(column, value);
            return this;
        }
    }
}
