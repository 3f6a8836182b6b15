/*
 * Immutable record of one column as ScannerCrew reads it from JDBC column metadata: name and type
 * name must be set, while the default value may be null, as COLUMN_DEF is for a column with no
 * default.
 */
package com.zoho.database.model;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
public abstract class Column {
    public abstract String name();
    public abstract String dataType();
    @Nullable
    public abstract String defaultValue();

    public static Builder builder() {
        return new AutoValue_Column.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder name(String name);
        public abstract Builder dataType(String dataType);
        public abstract Builder defaultValue(String defaultValue);
        public abstract Column build();
    }
}
