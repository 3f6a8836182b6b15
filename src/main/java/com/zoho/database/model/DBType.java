/*
 * Maps the product name that a JDBC connection reports to one of three database kinds, and throws
 * for any other.
 */
package com.zoho.database.model;

/**
 * The databases that the scanner reads, chosen from the product name that a JDBC connection reports.
 */
public enum DBType {
    POSTGRES, MYSQL, MSSQL;

    public static DBType getDBType(String databaseProductName) {
        // MariaDB is read as MySQL. Any other product ends here rather than with a wrong handler.
        return switch (String.valueOf(databaseProductName)) {
            case "PostgreSQL" -> POSTGRES;
            case "MySQL", "MariaDB" -> MYSQL;
            case "Microsoft SQL Server" -> MSSQL;
            default -> throw new UnsupportedOperationException("Unsupported database: " + databaseProductName);
        };
    }
}
