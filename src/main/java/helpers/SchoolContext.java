/*
 * Loads the school row with the highest school_id, joined to its stage name, into a mutable
 * holder, then normalizes the school type and stage name. When there is no row or the query fails,
 * loadLatest returns a context with zero ids and null strings instead of null. Static helpers pick
 * a period id from a selection and a fallback and test whether a period id is final, while
 * stageArabic maps stored stage names to display labels.
 */
package helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import main.SqliteConnection;

public class SchoolContext {

    private int schoolId;
    private int stageId;
    private String stageName;
    private String schoolType;
    private String schoolName;
    private String department;
    private String gender;
    private String academicYear;

    /* =========================
       Loader (last created) 
         ========================= */
    public static SchoolContext loadLatest() {
        // The LEFT JOIN keeps the school row even when no stage matches, in which case stage_name
        // is null.
        String sql =
            "SELECT sc.school_id, sc.stage_id, st.stage_name, sc.school_type, " +
            "       sc.school_name, sc.department, sc.gender, sc.academic_year " +
            "FROM schools sc " +
            "LEFT JOIN stages st ON st.stage_id = sc.stage_id " +
            "ORDER BY sc.school_id DESC LIMIT 1;";

        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            // An empty table yields a default context, so callers get 0 ids and null strings
            // rather than null.
            if (!rs.next()) return new SchoolContext();

            SchoolContext ctx = new SchoolContext();
            ctx.schoolId = rs.getInt("school_id");
            // getInt returns 0 when stage_id is SQL NULL.
            ctx.stageId = rs.getInt("stage_id");
            ctx.stageName = rs.getString("stage_name");

            ctx.schoolType = rs.getString("school_type");
            ctx.schoolName = rs.getString("school_name");
            ctx.department = rs.getString("department");
            ctx.gender = rs.getString("gender");
            ctx.academicYear = rs.getString("academic_year");

            // Runs after every column is read, so schoolType and stageName leave this method
            // already cleaned.
            ctx.normalize();
            return ctx;

        } catch (SQLException e) {
            // The error is only printed, and callers get the same default context as in the empty
            // case, so the two cannot be told apart.
            e.printStackTrace();
            return new SchoolContext();
        }
    }

    /* =========================
       Normalize
         ========================= */
    public void normalize() {
        if (schoolType != null) {
            String t = schoolType.trim().toLowerCase();
            // For example, " Quran " becomes "quran" and any other text becomes "general"; a null
            // type stays null.
            schoolType = t.equals("quran") ? "quran" : "general";
        }
        if (stageName != null) stageName = stageName.trim();
    }

    /* =========================
       Resolve period (int)
         ========================= */
    public static int resolvePeriodId(Integer selectedPeriodId, Integer lastPeriodId) {
        // For example, (null, 4) gives 4, while (null, 0) and (null, null) give 0.
        if (selectedPeriodId == null)
            return (lastPeriodId != null && lastPeriodId > 0) ? lastPeriodId : 0;

        int p = selectedPeriodId;
        // The two sentinel ids are swapped for lastPeriodId only when it is positive; otherwise
        // the sentinel is returned unchanged, and any other id passes through as is.
        if ((p == Period.LAST_PERIOD_ID || p == Period.ALL_PERIOD_ID) && lastPeriodId != null && lastPeriodId > 0)
            return lastPeriodId;

        return p;
    }

    /* =========================
       Helpers
         ========================= */
    public static boolean isFinalPeriod(int periodId) {
        // Only period ids 3 and 6 return true.
        return periodId == 3 || periodId == 6 ;
    }

    public String stageArabic() {
        if (stageName == null) return "";
        // Matching is exact and case-sensitive, so "primary" falls to the default and is returned
        // as stored.
        return switch (stageName) {
            case "Primary" -> "المرحلة الابتدائية";
            case "Middle" -> "المرحلة المتوسطة";
            case "Secondary" -> "المرحلة الثانوية";
            default -> stageName;
        };
    }

    /* =========================
       Getters / Setters
         ========================= */
    public int getSchoolId() { return schoolId; }
    public void setSchoolId(int schoolId) { this.schoolId = schoolId; }

    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }

    public String getStageName() { return stageName; }
    public void setStageName(String stageName) { this.stageName = stageName; }

    public String getSchoolType() { return schoolType; }
    /**
     * The value is stored as given; call normalize to reduce it to "quran" or "general".
     */
    public void setSchoolType(String schoolType) { this.schoolType = schoolType; }

    public String getSchoolName() { return schoolName; }
    public void setSchoolName(String schoolName) { this.schoolName = schoolName; }

    public String getDepartment() { return department; }
    public void setDepartment(String department) { this.department = department; }

    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }

    public String getAcademicYear() { return academicYear; }
    public void setAcademicYear(String academicYear) { this.academicYear = academicYear; }
    
    
}
