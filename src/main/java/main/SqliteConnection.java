package main;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * The local database. The file is named by the system property sqlite.path (default school.db in
 * the working directory); a new file gets the schema resource first.
 */
public class SqliteConnection {

    public static Connection connect() {
        String path = System.getProperty("sqlite.path", "school.db");
        boolean isNew = !new File(path).exists();
        try {
            Connection conn = DriverManager.getConnection("jdbc:sqlite:" + path);
            if (isNew) {
                applySchema(conn);
            }
            return conn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void applySchema(Connection conn) throws Exception {
        try (InputStream is = SqliteConnection.class.getResourceAsStream("/schema.sql");
             Statement st = conn.createStatement()) {
            String sql = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            for (String statement : sql.split(";")) {
                if (!statement.trim().isEmpty()) {
                    st.executeUpdate(statement);
                }
            }
        }
    }
}
