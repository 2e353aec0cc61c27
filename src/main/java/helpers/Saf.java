/*
 * Represents a row of the safs table and loads lists of them for selectors. loadByStage returns
 * the safs of one stage. loadAvailableWithAll puts the ALL entry (id 0) first, then only the safs
 * that have rows in student_summary, optionally limited to one period. Both order by saf_order
 * then saf_id and, on SQLException, print the trace and return what was collected so far.
 */
package helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import main.SqliteConnection;

public class Saf {

    private int id;
    private String name;

    public static final int ALL_SAF_ID = 0;

    public static final Saf ALL =
            new Saf(ALL_SAF_ID, "الكل");

    public static List<Saf> loadByStage(int stageId) {
        List<Saf> list = new ArrayList<>();

        String sql = "SELECT saf_id AS id, saf_name AS name FROM safs WHERE stage_id = ? ORDER BY saf_order, saf_id";

        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setInt(1, stageId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new Saf(
                            rs.getInt("id"),
                            rs.getString("name")
                    ));
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    public static List<Saf> loadAvailableWithAll(Integer periodId) {
        List<Saf> list = new ArrayList<>();
        list.add(ALL);

        StringBuilder sql = new StringBuilder();
        // DISTINCT is needed because the join yields one row per matching student_summary row,
        // which would otherwise repeat each saf.
        sql.append("SELECT DISTINCT sa.saf_id AS id, sa.saf_name AS name ")
                .append("FROM safs sa ")
                .append("JOIN student_summary ss ON ss.saf_id = sa.saf_id ");

        // The placeholder is added and bound under the same null check, so the parameter count
        // always matches; a null periodId lists safs that have summary rows in any period.
        if (periodId != null) {
            sql.append("WHERE ss.period_id = ? ");
        }

        sql.append("ORDER BY sa.saf_order, sa.saf_id");

        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sql.toString())) {

            if (periodId != null) {
                ps.setInt(1, periodId);
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new Saf(
                            rs.getInt("id"),
                            rs.getString("name")
                    ));
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    public Saf(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /**
     * Equality and hashing use only id, so two Saf objects with the same id but different names
     * compare equal, and a saf can be matched in a list by id alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Saf)) return false;
        Saf other = (Saf) o;
        return this.id == other.id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }

    /**
     * The stored name is returned as is, unlike Period, which translates known names.
     */
    @Override
    public String toString() {
        return name;
    }
}
