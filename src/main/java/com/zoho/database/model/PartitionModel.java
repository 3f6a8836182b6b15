package com.zoho.database.model;

/**
 * The bounds of one partition: a {@link RangeModel}, a {@link ListModel} or a {@link HashModel}.
 */
public interface PartitionModel {
}
