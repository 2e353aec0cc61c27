package main;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * The account server. Its address comes from the system properties mysql.url, mysql.user and
 * mysql.password, which default to this machine. Returns null when no server answers.
 */
public class MysqlConnection {

    public static Connection connect() {
        String url = System.getProperty("mysql.url", "jdbc:mysql://localhost:3306/accounts?connectTimeout=3000");
        try {
            DriverManager.setLoginTimeout(3);
            return DriverManager.getConnection(url,
                    System.getProperty("mysql.user", "root"),
                    System.getProperty("mysql.password", ""));
        } catch (Exception e) {
            System.err.println("Account server not reachable: " + e.getMessage());
            return null;
        }
    }
}
