/*
 * Immutable record of one check constraint, built through its Builder: name, table name and
 * definition must be set before build, while the column name may stay null. MetaDataLabel names
 * result-set labels in the same way as Function.MetaDataLabel.
 */
package com.zoho.database.model;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
public abstract class CheckConstraint {
    public abstract String name();
    public abstract String tableName();
    @Nullable
    public abstract String columnName();
    public abstract String definition();

    public static Builder builder() {
        return new AutoValue_CheckConstraint.Builder();
    }

    public enum MetaDataLabel {
        TABLE_NAME, COLUMN_NAME, CONSTRAINT_NAME, CONSTRAINT_DEFINITION
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder name(String name);
        public abstract Builder tableName(String tableName);
        public abstract Builder columnName(String columnName);
        public abstract Builder definition(String definition);
        public abstract CheckConstraint build();
    }
}
