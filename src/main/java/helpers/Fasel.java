/*
 * Fasel is a value holding an id and a display name; equality and hash use only the id, and
 * toString returns the name so list controls display it. loadAvailableWithAll builds a selection
 * list that starts with the ALL sentinel, followed by the fasels of one saf that have at least one
 * student_summary row, optionally limited to one period.
 */
package helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import main.SqliteConnection;

/**
 * Simple Fasel representation.
 */
public class Fasel {
    private int id;
    private String name;

    /** Synthetic option id that represents "all fasels" within the selected class. */
    public static final int ALL_FASEL_ID = 0;
    /**
     * ALL has id 0, so any Fasel created with id 0 compares equal to it.
     */
    public static final Fasel ALL = new Fasel(ALL_FASEL_ID, "الكل");

    /**
     * Loads the fasels of the given saf that have student summaries, optionally limited to the given period.
     * The returned list always starts with {@link #ALL}.
     */
    public static List<Fasel> loadAvailableWithAll(Integer periodId, Integer safId) {
        List<Fasel> list = new ArrayList<>();
        list.add(ALL);
        // A null or all-saf selection returns only the sentinel, without querying.
        if (safId == null || safId == Saf.ALL_SAF_ID) return list;

        StringBuilder sb = new StringBuilder();
        // DISTINCT is needed because the join yields one row per summary. Ordering by number and
        // then id keeps the order stable.
        sb.append("SELECT DISTINCT f.fasel_id AS id, f.fasel_num AS fasel_num ")
          .append("FROM fasels f ")
          .append("JOIN student_summary ss ON ss.fasel_id = f.fasel_id ")
          .append("WHERE f.saf_id = ? ");
        if (periodId != null) sb.append("AND ss.period_id = ? ");
        sb.append("ORDER BY f.fasel_num, f.fasel_id");

        try (Connection c = SqliteConnection.connect();
             PreparedStatement ps = c.prepareStatement(sb.toString())) {
            // idx tracks placeholder positions: safId is always 1, and periodId is 2 only when the
            // period filter was appended.
            int idx = 1;
            ps.setInt(idx++, safId);
            if (periodId != null) ps.setInt(idx, periodId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The name comes from fasel_num; for example, number 3 gives "الفصل 3".
                    list.add(new Fasel(rs.getInt("id"), "الفصل " + rs.getInt("fasel_num")));
                }
            }
        } catch (SQLException e) {
            // On a database error, the list built so far is returned: ALL plus any rows already
            // read.
            e.printStackTrace();
        }
        return list;
    }

    public Fasel(int id) {
        this.id = id;
        // Here the name is built from the id; for example, new Fasel(7) is named "الفصل 7".
        this.name = "الفصل " + id;
    }

    public Fasel(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Fasel)) return false;

        Fasel other = (Fasel) o;
        // Names are ignored, so two fasels with the same id and different names are equal.
        return this.id == other.id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }
    
    @Override
    public String toString() {
        return name;
    }

}
