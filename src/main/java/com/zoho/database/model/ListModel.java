/*
 * Bounds of a list partition: the partitioning column, the values the partition accepts, and
 * whether it is the default partition.
 */
package com.zoho.database.model;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import java.util.List;

@AutoValue
public abstract class ListModel implements PartitionModel {
    public abstract String column();
    public abstract ImmutableList<String> values();
    public abstract boolean isDefault();

    public static Builder builder() {
        // Presets an empty value list and isDefault false, so only column must be set before
        // build; a default partition can therefore have no values.
        return new AutoValue_ListModel.Builder().values(ImmutableList.of()).isDefault(false);
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder column(String column);
        public abstract Builder values(List<String> values);
        public abstract Builder isDefault(boolean isDefault);
        public abstract ListModel build();
    }
}
