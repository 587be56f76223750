/*
 * Creates or drops the Quartz job-store tables in a named datasource by running a classpath SQL
 * script chosen from the database product name. Both public entry points get a connection through
 * the default DataSourceProvider extension and probe for the prefixed LOCKS table to decide
 * whether any work is needed. They then read "dbtables/tables_<product>.sql" line by line,
 * substitute the table prefix and send statements one at a time. Creation runs every statement in
 * the script, while dropping runs only lines that start with "drop". Each entry point closes the
 * connection it opened.
 */
package com.ixvavia.platform.component.scheduler.impl;

import com.ixvavia.platform.component.common.extension.ExtensionLoadException;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.common.utils.StringUtils;
import com.ixvavia.platform.component.persistence.provider.DataSourceProvider;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * create table in database for quartz
 *
 */
public class QuartzTableHelper
{
    /**
     * Treats the tables as present when a query against the prefixed LOCKS table succeeds; any
     * failure, whether a missing table, a connection error or a metadata error, yields false. With
     * the prefix "CLOUD_" the probe is SELECT 1 FROM CLOUD_LOCKS.
     */
    private static boolean isQuartzTableExisted(Connection conn,
            String tablePrefix)
    {
        String checkSql = MessageFormat.format("SELECT 1 FROM {0}LOCKS",
                tablePrefix);

        Statement statement = null;
        ResultSet rs = null;
        boolean isInformix = false;

        try
        {
            statement = conn.createStatement();

            String databaseProductName = getProductName(conn);

            // On Informix the probe runs under dirty-read isolation. The flag makes the finally
            // block switch the session back to cursor stability with retained update locks before
            // the statement is closed.
            if (databaseProductName.toLowerCase().indexOf("informix") != -1)
            {
                statement.execute("SET ISOLATION TO DIRTY READ");
                isInformix = true;
            }

            rs = statement.executeQuery(checkSql);
        }
        catch (Throwable t)
        {
            // The finally block still runs after this return, so the result set and statement are
            // closed on the failure path as well.
            return false;
        }
        finally
        {

            if (isInformix)
            {
                try
                {
                    statement
                            .execute("SET ISOLATION TO CURSOR STABILITY RETAIN UPDATE LOCKS");
                }
                catch (SQLException ignore)
                {

                }
            }

            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Throwable ignore)
            {
            }

            try
            {
                if (statement != null)
                {
                    statement.close();
                }
            }
            catch (Throwable ignore)
            {
            }
        }
        return true;
    }

    /**
     * execute sql script
     * 
     * @param conn
     * @param sqlBuffer
     * @return false if the statement failed
     */
    private static boolean executeSql(Connection conn, StringBuffer sqlBuffer)
    {
        Statement statement = null;
        try
        {
            statement = conn.createStatement();

            getProductName(conn);
            // Runs the buffered text as one update on a fresh statement. Failures are printed and
            // reported as false, and the callers here ignore that result, so a failing statement
            // does not stop the rest of the script.
            statement.executeUpdate(sqlBuffer.toString());
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return false;
        }
        finally
        {
            try
            {
                if (statement != null)
                {
                    statement.close();
                }
            }
            catch (Throwable ignore)
            {}
        }
        return true;
    }

    /**
     * find SQLScript
     * 
     * @param fileName
     * @return
     */
    private static InputStream findSQLScript(String fileName)
    {
        // Resolves the name through the context class loader, so the path is relative to the
        // classpath root, and null comes back when no resource matches.
        return Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(fileName);
    }

    /**
     * get product name
     * 
     * @param conn
     * @return
     * @throws SQLException
     */
    public static String getProductName(Connection conn) throws SQLException
    {
        DatabaseMetaData databaseMetaData = conn.getMetaData();
        return databaseMetaData.getDatabaseProductName();
    }

    /**
     * get major version
     * 
     * @param conn
     * @return
     * @throws SQLException
     */
    public static int getMajorVersion(Connection conn) throws SQLException
    {
        DatabaseMetaData databaseMetaData = conn.getMetaData();
        return databaseMetaData.getDatabaseMajorVersion();
    }

    /**
     * check DataSource
     * 
     * @param datasourceName
     * @return
     * @throws SQLException
     */
    public static Connection checkDatasource(String datasourceName)
            throws SQLException
    {
        if (StringUtils.isNullOrBlank(datasourceName))
        {
            // A null or blank name is rejected with a NullPointerException before any provider
            // lookup.
            throw new NullPointerException("DatasourceName is null");
        }

        DataSourceProvider dp = ExtensionLoader.getExtensionLoader(
                DataSourceProvider.class).getDefaultExtension();
        if (dp != null)
        {
            // The second argument is passed as null. Each call opens a new connection, which the
            // callers here close in their finally blocks.
            return dp.getDataSouce(datasourceName, null).getConnection();
        }
        else
        {
            // With no default provider registered, no connection can be made, so an
            // ExtensionLoadException is raised.
            throw new ExtensionLoadException("Not found extension spi "
                    + DataSourceProvider.class.getName());
        }
    }

    /**
     * create quartz table
     * 
     * @param datasourceName
     * @param tablePrefix
     * @throws Throwable
     */
    public static void createQuartzTable(String datasourceName,
            String tablePrefix) throws Throwable
    {
        Connection conn = null;
        boolean autoCommit = false;

        try
        {
            // Check DataSourceName
            conn = checkDatasource(datasourceName);
            
            // The auto-commit mode is captured here so the finally block can put the connection
            // back in the same mode before closing it.
            autoCommit = conn.getAutoCommit();

            // Check Quratz Table
            if (isQuartzTableExisted(conn, tablePrefix))
            {
                // Existing tables end the method without running the script; the finally block
                // still restores and closes the connection.
                return;
            }
            
            String dbProductName = getProductName(conn);

            // The script name comes from the lowercased product name; for example, "MySQL" selects
            // dbtables/tables_mysql.sql. With no matching resource, nothing is executed.
            InputStream is = findSQLScript("dbtables/tables_"
                    + dbProductName.toLowerCase() + ".sql");

            //Execute Script
            if (is != null)
            {
                try
                {
                    List<String> lines = IOUtils.readLines(is);
                    StringBuffer sqlBuffer = new StringBuffer();
                    for (String s : lines)
                    {
                        // Every @TABLEPREFIX@ marker is replaced and the line is trimmed; blank
                        // lines and lines starting with # are skipped. replaceAll reads the prefix
                        // as a replacement pattern, so a $ or a backslash in it has special
                        // meaning.
                        s = s.replaceAll("@TABLEPREFIX@", tablePrefix).trim();
                        if (!s.equals("") && !s.startsWith("#"))
                        {
                            // append sql script
                            if (s.endsWith(";"))
                            {
                                // A line ending in ";" closes a statement: the semicolon is
                                // dropped, and the accumulated text is executed, printed and
                                // cleared. Lines without a semicolon are appended directly, with
                                // no space added, until a terminating line arrives.
                                sqlBuffer
                                        .append(s.substring(0, s.length() - 1));

                                // A lone ";" line with nothing buffered would otherwise send an
                                // empty statement.
                                if (sqlBuffer.length() > 0)
                                {
                                    executeSql(conn, sqlBuffer);
                                    System.out.println(sqlBuffer);
                                    // Resetting the length reuses the buffer for the next
                                    // statement.
                                    sqlBuffer.setLength(0);
                                }
                            }
                            else
                            {
                                sqlBuffer.append(s);
                            }
                        }
                    }
                }
                finally
                {
                    IOUtils.closeQuietly(is);
                }
            }
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    // Restores the auto-commit mode captured after the connection was obtained.
                    // Errors are ignored so that the close below still runs.
                    conn.setAutoCommit(autoCommit);
                }
                catch (Exception ignore)
                {}
            }

            // close connection
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception ignore)
            {}
        }
    }

    public static void dropQuartzTable(String datasourceName, String tablePrefix)
            throws Throwable
    {
        // A null or blank datasource name returns silently here, whereas createQuartzTable fails
        // on one through checkDatasource.
        if (datasourceName == null || datasourceName.trim().length() == 0)
            return;

        Connection conn = null;

        try
        {
            // Check DataSourceName
            conn = checkDatasource(datasourceName);

            // Check Quratz Table
            if (!isQuartzTableExisted(conn, tablePrefix))
            {
                // When the probe finds no LOCKS table, nothing is dropped.
                return;
            }

            String dbProductName = getProductName(conn);

            // Find and Parse SQL Script and Execute
            InputStream is = findSQLScript("dbtables/tables_"
                    + dbProductName.toLowerCase() + ".sql");

            //Execute Script
            if (is != null)
            {
                try
                {
                    List<String> lines = IOUtils.readLines(is);
                    StringBuffer sqlBuffer = new StringBuffer();
                    for (String s : lines)
                    {
                        s = s.replaceAll("@TABLEPREFIX@", tablePrefix).trim();
                        if (!s.equals("") && !s.startsWith("#"))
                        {
                            // only drop statements are executed
                            if (s.toLowerCase().startsWith("drop"))
                            {
                                // Only lines whose lowercased text starts with "drop" are
                                // executed, each as its own statement with any trailing semicolon
                                // removed. A drop line without a semicolon is executed as it
                                // stands.
                                if (s.endsWith(";"))
                                {
                                    sqlBuffer.append(s.substring(0,
                                            s.length() - 1));
                                }

                                executeSql(conn, sqlBuffer);
                                System.out.println(sqlBuffer);
                                sqlBuffer.setLength(0);
                            }
                        }
                    }
                }
                finally
                {
                    IOUtils.closeQuietly(is);
                }
            }
        }
        finally
        {
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception ignore)
            {}
        }
    }

    /**
     * @param args
     */
    public static void main(String[] args) throws Throwable
    {
        QuartzTableHelper.createQuartzTable("test", "CLOUD_");
        QuartzTableHelper.dropQuartzTable("a", "CLOUD_");
    }

}
