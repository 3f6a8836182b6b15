/*
 * Stand-in for SQL Server, which cannot be had on these machines. It is compiled for the tests and the example only,
 * never into the library.
 *
 * An in-memory H2 database in its MSSQLServer mode runs MssqlHandler's SQL unchanged. catalog.sql adds the sys
 * catalog views that the handler reads, and this class adds the functions OBJECT_NAME and SCHEMA_NAME and reports
 * the product name "Microsoft SQL Server", so that SchemaScanner picks MssqlHandler.
 *
 * Where it differs from SQL Server: an object_id is the text "schema.name" and a schema_id the schema's name;
 * unquoted names are lower-cased; defaults and check clauses are written in H2's form; and a function is listed
 * under H2's specific name (its name with an overload number, such as "add_one_1"), with parameters P1, P2 and so on.
 */
package sqlserver;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

public final class SqlServerStandIn {

    private SqlServerStandIn() {
    }

    /**
     * A new database with the sys catalog, set up by the SQL script at setupScript: the DDL, and the rows that SQL
     * Server's DDL would write into the catalog tables that H2 lacks.
     */
    public static DataSource dataSource(String databaseName, Path setupScript) throws SQLException, IOException {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:" + databaseName + ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
        try (InputStream catalog = SqlServerStandIn.class.getResourceAsStream("catalog.sql");
             Connection connection = h2.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(new String(catalog.readAllBytes(), StandardCharsets.UTF_8));
            statement.execute(Files.readString(setupScript));
        }
        return override(DataSource.class, h2, "getConnection", () -> {
            Connection connection = h2.getConnection();
            return override(Connection.class, connection, "getMetaData", () -> override(DatabaseMetaData.class,
                    connection.getMetaData(), "getDatabaseProductName", () -> "Microsoft SQL Server"));
        });
    }

    /** OBJECT_NAME: the name part of an object_id. */
    public static String objectName(String objectId) {
        // Any text gives the part after its first dot, or the whole text when it has no dot. SQL
        // Server's OBJECT_NAME instead gives null for an id it does not know.
        return objectId == null ? null : objectId.substring(objectId.indexOf('.') + 1);
    }

    /** SCHEMA_NAME: a schema_id is the schema's name. */
    public static String schemaName(String schemaId) {
        // Any value comes back unchanged. SQL Server's SCHEMA_NAME instead looks the id up and
        // gives null for an unknown one.
        return schemaId;
    }

    /** A proxy of target whose methods named methodName give answer's result. */
    private static <T> T override(Class<T> type, T target, String methodName, Callable<Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getName().equals(methodName)) {
                return answer.call();
            }
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }
}
