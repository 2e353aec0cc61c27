/*
 * Gives tests a SQLite file in their own folder, with plain helpers to write to it and read it
 * back. use sets the sqlite.path system property, and exec and rows each open a new connection
 * through SqliteConnection.connect, so use must run first. Both bind their parameters in order
 * through prepare and close the connection after every call.
 */
package support;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import main.SqliteConnection;

/**
 * Points the program at a fresh database in a test's temporary folder and reads it back.
 */
public final class TestDb {

    private TestDb() {
    }

    public static void use(Path dir) {
        // A JVM-wide property, so the last call to use decides where later connections go.
        System.setProperty("sqlite.path", dir.resolve("school.db").toString());
    }

    public static void exec(String sql, Object... params) throws Exception {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = prepare(conn, sql, params)) {
            ps.executeUpdate();
        }
    }

    /** Every row of the query, its columns joined by "|". */
    public static List<String> rows(String sql, Object... params) throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    // A NULL column is appended as the text "null", because getString returns null
                    // and StringBuilder writes it that way.
                    row.append(c > 1 ? "|" : "").append(rs.getString(c));
                }
                out.add(row.toString());
            }
        }
        return out;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws Exception {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters count from 1, and setObject leaves the SQL type to the driver.
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
