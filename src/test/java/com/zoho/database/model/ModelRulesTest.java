/*
 * Pins two parsing rules. DBType.getDBType accepts only known product names and throws
 * UnsupportedOperationException for anything else, null included. PartitionType.partitionType
 * folds MySQL's LINEAR HASH and LIST COLUMNS into their base types but throws for LINEAR KEY.
 */
package com.zoho.database.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ModelRulesTest {

    @Test
    public void rejectsAnUnknownDatabaseProduct() {
        assertEquals(DBType.MYSQL, DBType.getDBType("MySQL"));
        assertThrows(UnsupportedOperationException.class, () -> DBType.getDBType("Oracle"));
        assertThrows(UnsupportedOperationException.class, () -> DBType.getDBType(null));
    }

    @Test
    public void readsMySqlPartitionMethodsAsTheirType() {
        assertEquals(PartitionType.HASH, PartitionType.partitionType("LINEAR HASH"));
        assertEquals(PartitionType.LIST, PartitionType.partitionType("LIST COLUMNS"));
        assertThrows(IllegalArgumentException.class, () -> PartitionType.partitionType("LINEAR KEY"));
    }
}
