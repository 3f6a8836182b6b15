/*
 * Immutable record of a view's name and its definition text, which may be null. DBHandler returns
 * lists of it for both views and materialized views.
 */
package com.zoho.database.model;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
public abstract class View {
    public abstract String name();
    @Nullable
    public abstract String definition();

    public static Builder builder() {
        return new AutoValue_View.Builder();
    }

    public enum MetaDataLabel {
        VIEW_NAME, VIEW_DEFINITION
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder name(String name);
        public abstract Builder definition(String definition);
        public abstract View build();
    }
}
