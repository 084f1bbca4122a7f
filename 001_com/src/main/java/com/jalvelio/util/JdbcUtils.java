package com.jalvelio.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * JDBC helpers: quiet closing of resources and single-value queries.
 */
public class JdbcUtils {

    private static final Logger log = Logger.getLogger(JdbcUtils.class);

    /**
     * Closes a ResultSet, Statement or Connection; null is ignored and a failure only logged.
     */
    public static void close(Object resource) {
        try {
            if (resource instanceof ResultSet)
                ((ResultSet) resource).close();
            else if (resource instanceof Statement)
                ((Statement) resource).close();
            else if (resource instanceof Connection)
                ((Connection) resource).close();
        } catch (SQLException e) {
            log.warn("Unable to close " + resource, e);
        }
    }

    public static int selectInt(Connection conn, String sql) throws SQLException {
        return ((Number) select(conn, sql, Integer.class)).intValue();
    }

    public static long selectLong(Connection conn, String sql) throws SQLException {
        return ((Number) select(conn, sql, Long.class)).longValue();
    }

    public static String selectString(Connection conn, String sql) throws SQLException {
        return (String) select(conn, sql, String.class);
    }

    /**
     * Runs the query and returns column 1 of its first row; no row is an SQLException, and an SQL
     * NULL number is 0.
     */
    private static Object select(Connection conn, String sql, Class type) throws SQLException {
        Statement stmt = conn.createStatement();
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(sql);
            if (!rs.next())
                throw new SQLException("No result for: " + sql);
            if (type == String.class)
                return rs.getString(1);
            return type == Integer.class ? (Object) new Integer(rs.getInt(1)) : new Long(rs.getLong(1));
        } finally {
            close(rs);
            close(stmt);
        }
    }
}
