/*
 * Kinds of partitioning that partitionType can map a method name to.
 */
package com.zoho.database.model;

/**
 * How a table is partitioned. MySQL's COLUMNS and LINEAR variants are read as the plain method.
 */
public enum PartitionType {
    RANGE, LIST, HASH;

    /**
     * Maps a partition method such as "RANGE COLUMNS" or "LINEAR HASH" to its type. A null method gives null, and a
     * method of any other type, such as KEY, throws IllegalArgumentException.
     */
    public static PartitionType partitionType(String method) {
        // Traces: "RANGE COLUMNS" loses " COLUMNS" and becomes RANGE; "LINEAR HASH" loses "LINEAR
        // " and becomes HASH; "LINEAR KEY" becomes "KEY", which valueOf rejects. The match is
        // case-sensitive, so "range" also throws.
        return method == null ? null : valueOf(method.replace("LINEAR ", "").replace(" COLUMNS", ""));
    }
}
