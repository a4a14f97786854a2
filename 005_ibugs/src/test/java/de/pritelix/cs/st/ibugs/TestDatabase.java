/*
 * Gives tests two helpers over the database at URL: clear empties the listed tables, and execute
 * runs one statement with bound parameters. Each call opens and closes its own connection, so
 * nothing is held between calls.
 */
package de.pritelix.cs.st.ibugs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The PostgreSQL database the tests fill: ibugs.testdatabaseurl, by default the database
 * ibugs_test on this machine, which .ci/run creates from ibugs-schema.sql.
 */
public class TestDatabase {

    /**
     * Read once when the class loads; setting the property later has no effect.
     */
    public static final String URL = System.getProperty("ibugs.testdatabaseurl",
            "jdbc:postgresql://127.0.0.1:5432/ibugs_test?user=postgres&password=");

    /**
     * clear empties only these tables; rows in any other table outlive it.
     */
    private static final String[] TABLES = { "cvs_files", "cvs_transactions", "cvs_revisions", "bugzilla_bugs",
            "bugzilla_longdescs", "cb_valid", "cb_valid_new", "tmp_bugsandtransactionthatfixesthisparticularbug",
            "ibugs_properties", "ibugs_fingerprints", "ibugs_tags" };

    /** Empties every table. */
    public static void clear() throws SQLException {
        Connection connection = DriverManager.getConnection(URL);
        try {
            Statement statement = connection.createStatement();
            for (String table : TABLES) {
                statement.execute("delete from " + table);
            }
        } finally {
            connection.close();
        }
    }

    /** Runs one statement with the given parameters. */
    public static void execute(String sql, Object... parameters) throws SQLException {
        Connection connection = DriverManager.getConnection(URL);
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            // JDBC parameter indexes start at 1, so parameters[0] binds the first ?.
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            statement.execute();
        } finally {
            connection.close();
        }
    }
}
