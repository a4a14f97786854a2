/*
 * Command-line entry point that connects to a PostgreSQL database, loads all fix records through
 * FixDataExtractor and hands them to FixDataProcessor together with a cache directory and an
 * output directory. Database, cache and output locations come from ibugs.* system properties with
 * built-in defaults. The URL-based connectToDatabase overloads connect without those properties
 * and choose the driver class from the URL prefix.
 */
package de.pritelix.cs.st.ibugs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

public class Main { 
  public static void main(String[] args) throws ClassNotFoundException,
      SQLException, IOException {
    Connection database = connectToDatabase();
    System.out.println("CHANGES FOR NEWSRC!");
    try {
      FixDataExtractor fixDataExtractor = new FixDataExtractor(database);
      System.out.println("Selecting revisions.");
      Vector<FixData> fixData = fixDataExtractor.getFixData();
      System.out.println("Extracting " + fixData.size()
          + " usable revisions.");

      for (FixData data : fixData) {
        System.out.println();
      }

      // The cache and output directories come from the ibugs.cachedirectory and
      // ibugs.outputdirectory system properties, with defaults when these are unset.
      FixDataProcessor processor = new FixDataProcessor(fixData, database,
          System.getProperty("ibugs.cachedirectory", "/scratch2/cacheuser/CACHE"),
          System.getProperty("ibugs.outputdirectory", "/scratch2/dbuser/realbugs/output"));
      processor.extractFixes();

    } finally {
      // Closing in finally releases the connection even when extraction or processing throws.
      database.close();
    }
  }

  /**
   * Connect to the project database.
   *
   * @return A database connection.
   * @throws ClassNotFoundException
   * @throws SQLException
   */
  public static Connection connectToDatabase() throws ClassNotFoundException,
      SQLException {
    Class.forName("org.postgresql.Driver");
    return DriverManager.getConnection(
        System.getProperty("ibugs.databaseurl", "jdbc:postgresql://dbhost.example:5555/aspectj-october-2006"),
        System.getProperty("ibugs.databaseuser", "dbuser"),
        System.getProperty("ibugs.databasepassword", ""));
  }

  public static Connection connectToDatabase(String url)
      throws ClassNotFoundException, SQLException {
    // Picks the driver from the URL prefix: a jdbc:postgresql URL loads org.postgresql.Driver, and
    // any other prefix fails with an SQLException before a connection is attempted.
    return connectToDatabase(getDriverClassName(url), url);
  }

  public static Connection connectToDatabase(String driverClassName, String url)
      throws ClassNotFoundException, SQLException {
    Class.forName(driverClassName);
    return DriverManager.getConnection(url);
  }

  public static String getDriverClassName(String url) throws SQLException {
    if (url.startsWith("jdbc:postgresql")) {
      return "org.postgresql.Driver";
    } else {
      throw new SQLException("No driver for url \""
          + url
          + "\" found. Did you misspell something?");
    }
  }
}
