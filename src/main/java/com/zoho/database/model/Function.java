/*
 * Immutable record of a database function and its ordered parameters. DBHandler.prepareFunctions
 * builds it from one query row per parameter and reads the columns by the names of MetaDataLabel.
 */
package com.zoho.database.model;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nullable;

@AutoValue
public abstract class Function {
    public abstract String name();
    @Nullable
    public abstract String definition();
    @Nullable
    public abstract String returnType();
    public abstract ImmutableList<FunctionParameter> parameters();

    public static Builder builder() {
        return new AutoValue_Function.Builder();
    }

    /**
     * prepareFunctions uses these constant names as result-set column labels, so renaming a
     * constant changes which column is read.
     */
    public enum MetaDataLabel {
        FUNCTION_NAME, FUNCTION_DEFINITION, RETURN_TYPE, ARGUMENT_TYPE, ARGUMENT_NAME
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder name(String name);
        public abstract Builder definition(String definition);
        public abstract Builder returnType(String returnType);
        abstract ImmutableList.Builder<FunctionParameter> parametersBuilder();
        public abstract Function build();

        /**
         * Appends one parameter per call, in call order; a function on which it is never called
         * has an empty parameter list.
         */
        public Builder parameter(FunctionParameter parameter) {
            parametersBuilder().add(parameter);
            return this;
        }
    }

    @AutoValue
    public abstract static class FunctionParameter {
        /**
         * Nullable here, though the default prepareFunctions adds only parameters whose name is
         * non-empty.
         */
        @Nullable
        public abstract String name();
        public abstract String dataType();
        /** The parameter's 0-based position. */
        public abstract int keySeq();

        public static Builder builder() {
            return new AutoValue_Function_FunctionParameter.Builder();
        }

        @AutoValue.Builder
        public abstract static class Builder {
            public abstract Builder name(String name);
            public abstract Builder dataType(String dataType);
            public abstract Builder keySeq(int keySeq);
            public abstract FunctionParameter build();
        }
    }
}
