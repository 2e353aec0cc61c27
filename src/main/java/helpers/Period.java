/*
 * Represents a named period row from the periods table and builds the lists used by period
 * selectors. loadAll reads the real periods in id order, and the two load*Option methods put the
 * ALL (id 0) or LAST (id -1) entry in front of them. resolveToRealPeriodId turns a selected LAST
 * into a stored period id, taken from student_summary, then scores, then the combo contents. Each
 * query opens its own connection; on SQLException it prints the trace and returns a list, null or
 * an empty string instead of throwing.
 */
package helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import main.SqliteConnection;

public class Period {

    private int id;
    private String name;

    /**
     * resolveToRealPeriodId treats only ids above 0 as real periods, so these entries at 0 and -1
     * are skipped by its fallback scan.
     */
    public static final int ALL_PERIOD_ID = 0;
    public static final int LAST_PERIOD_ID = -1;

    public static final Period ALL =
            new Period(ALL_PERIOD_ID, "الكل");

    public static final Period LAST =
            new Period(LAST_PERIOD_ID, "آخر فترة");

    /**
     * Rows come back ordered by period_id, so later periods sit at the end; on a database error
     * the rows read so far are returned, possibly none.
     */
    public static List<Period> loadAll() {
        List<Period> list = new ArrayList<>();
        String sql = "SELECT period_id AS id, period_name AS name "
                + "FROM periods ORDER BY period_id";

        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                list.add(new Period(rs.getInt("id"), rs.getString("name")));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static List<Period> loadWithLastOption() {
        List<Period> list = new ArrayList<>();
        list.add(LAST);
        list.addAll(loadAll());
        return list;
    }

    public static List<Period> loadWithAllOption() {
        List<Period> list = new ArrayList<>();
        list.add(ALL);
        list.addAll(loadAll());
        return list;
    }

    /**
     * student_summary is preferred; scores is queried only when the first query yields no non-null
     * maximum, for example when the summary table is empty.
     */
    public static Integer findLastPeriodIdWithData() {
        Integer v = queryMaxInt("SELECT MAX(period_id) AS id FROM student_summary");
        if (v != null) return v;
        return queryMaxInt("SELECT MAX(period_id) AS id FROM scores");
    }

    private static Integer queryMaxInt(String sql) {
        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            // MAX over an empty table still returns one row holding NULL, and getInt would read
            // that as 0, so wasNull is what separates no data from a real period 0.
            if (rs.next()) {
                int id = rs.getInt("id");
                if (!rs.wasNull()) return id;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any id other than LAST, including ALL's 0, is returned unchanged.
     */
    public static Integer resolveToRealPeriodId(Integer selectedId, List<Period> comboItems) {
        if (selectedId == null) return null;

        if (selectedId == LAST_PERIOD_ID) {
            Integer last = findLastPeriodIdWithData();
            if (last != null) return last;

            // No data yet: fall back to the last real period offered in the combo
            if (comboItems != null) {
                // Walking backwards makes the highest listed real period win: with items [LAST, 1,
                // 2, 3] and no data it returns 3.
                for (int i = comboItems.size() - 1; i >= 0; i--) {
                    Period p = comboItems.get(i);
                    if (p != null && p.getId() > 0) return p.getId();
                }
            }
            return null;
        }
        return selectedId;
    }

    public static String loadNameById(int periodId) {
        String sql = "SELECT period_name AS name FROM periods WHERE period_id = ? LIMIT 1";
        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setInt(1, periodId);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("name");
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        // An unknown id and a database error both yield an empty string, never null.
        return "";
    }

    public Period(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return arabicName(name);
    }

    /**
     * Maps the six known English period names to Arabic labels for display; any other name is
     * shown as stored.
     */
    private String arabicName(String value) {
        switch (value) {
            case "Semester 1 - Period 1":
                return "الفصل الأول - الفترة الأولى";

            case "Semester 1 - Period 2":
                return "الفصل الأول - الفترة الثانية";

            case "Semester 1 - Final":
                return "الفصل الأول - النهائي";

            case "Semester 2 - Period 1":
                return "الفصل الثاني - الفترة الأولى";

            case "Semester 2 - Period 2":
                return "الفصل الثاني - الفترة الثانية";

            case "Semester 2 - Final":
                return "الفصل الثاني - النهائي";

            default:
                return value;
        }
    }

}
