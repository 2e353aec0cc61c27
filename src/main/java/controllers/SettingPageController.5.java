package controllers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.HasMainController;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellAddress;

public class SettingPageController implements HasMainController {

    /**
     * One subject row read from a sheet. The score and grade are kept exactly as read, so either
     * may be null.
     */
    private static final class ImportedScoreRow {
        final String subjectName;
        final Double score;
        final String grade;

        ImportedScoreRow(String subjectName, Double score, String grade) {
            this.subjectName = subjectName;
            this.score = score;
            this.grade = grade;
        }
    }

    private static final class DetectedTableRange {
        final int startRow;
        final int endRow;
        final int subjectCol;
        final int scoreCol;
        final Integer gradeCol;

        DetectedTableRange(int startRow, int endRow, int subjectCol, int scoreCol, Integer gradeCol) {
            this.startRow = startRow;
            this.endRow = endRow;
            this.subjectCol = subjectCol;
            this.scoreCol = scoreCol;
            this.gradeCol = gradeCol;
        }
    }

    private enum SchoolStage {
        PRIMARY,
        MIDDLE,
        SECONDARY
    }

    /**
     * Searches a label column for any of the given labels and reads the number in the value column
     * of the same row. When sumMatches is false the first row with a number wins; when true every
     * matching row is added up.
     */
    private static final class SearchRule {
        final int labelCol;
        final int valueCol;
        final boolean sumMatches;
        final String[] labels;

        SearchRule(int labelCol, int valueCol, boolean sumMatches, String... labels) {
            this.labelCol = labelCol;
            this.valueCol = valueCol;
            this.sumMatches = sumMatches;
            this.labels = labels;
        }
    }

    /**
     * Reads a rank from the first row whose label matches and whose value is above zero.
     */
    private static final class RankRule {
        final int labelCol;
        final int valueCol;
        final String label;

        RankRule(int labelCol, int valueCol, String label) {
            this.labelCol = labelCol;
            this.valueCol = valueCol;
            this.label = label;
        }
    }

    /**
     * Scans from startRow down to the sheet's last row, not to range.endRow. The row holding the
     * stop label is left out. Math.max keeps endRow at or after startRow even when the label sits
     * on the first row.
     */
    private DetectedTableRange trimRangeByStopLabel(Sheet sheet, DetectedTableRange range, String stopLabel) {
        String normalizedStop = normalizeArabicForMatch(stopLabel);
        for (int r = range.startRow; r <= sheet.getLastRowNum(); r++) {
            String subject = normalizeArabicForMatch(getString(sheet, r, range.subjectCol));
            if (!subject.isEmpty() && subject.contains(normalizedStop)) {
                return new DetectedTableRange(range.startRow, Math.max(range.startRow, r - 1), range.subjectCol, range.scoreCol, range.gradeCol);
            }
        }
        return range;
    }

    private void appendSpecialRowsFromNotes(LinkedHashMap<String, ImportedScoreRow> rows, Sheet sheet, int tableEndRow, ImportLayout layout) {
        // In the final period of the secondary stage, behavior and attendance come from one
        // combined row, read from column Z. Every other layout searches for them by label below
        // the table.
        if (layout.finalPeriod && layout.stage == SchoolStage.SECONDARY) {
            for (int r = layout.subjectsStartRow; r <= tableEndRow; r++) {
                String subjectName = cleanSecondarySubjectName(cleanSpacesOnly(getString(sheet, r, layout.subjectCol)));
                if (isSecondaryBehaviorAttendanceCombo(subjectName)) {

                    // The combined row is removed so it is not stored as a subject next to the two
                    // rows built from it.
                    rows.remove(normalizeSubjectKey(subjectName));
                    int zCol = new CellAddress("Z1").getColumn();

                    String raw = getString(sheet, r, zCol);
                    List<Double> nums = extractNumbers(raw);

                    if (nums.size() >= 3) {

                        // The first two numbers add up to behavior and the third is attendance.
                        // For example, "10 5 20" gives behavior 15 and attendance 20.
                        Double behavior = nums.get(0) + nums.get(1);

                        Double attendance = nums.get(2);

                        rows.put("المواظبة", new ImportedScoreRow("المواظبة", attendance, gradeLabelFromPercent(attendance)));
                        rows.put("السلوك", new ImportedScoreRow("السلوك", behavior, gradeLabelFromPercent(behavior)));
                    }
                    // Stops at the first combined row even when it holds fewer than three numbers.
                    // In that case neither value is added and no label search follows.
                    return;
                }
            }
            return;
        }

        // A value already taken from the table rows is never overwritten by the notes below it.
        if (!rows.containsKey("المواظبة") && layout.attendanceRule != null) {
            Double v = findScoreByLabels(sheet, tableEndRow + 1, layout.attendanceRule);
            if (v != null) {
                rows.put("المواظبة", new ImportedScoreRow("المواظبة", v, gradeLabelFromPercent(v)));
            }
        }
        if (!rows.containsKey("السلوك") && layout.behaviorRule != null) {
            Double v = findScoreByLabels(sheet, tableEndRow + 1, layout.behaviorRule);
            if (v != null) {
                rows.put("السلوك", new ImportedScoreRow("السلوك", v, gradeLabelFromPercent(v)));
            }
        }
    }

    private Double findScoreByLabels(Sheet sheet, int startRow, SearchRule rule) {
        if (rule == null) return null;
        Double total = null;
        // Looks at no more than 21 rows, startRow through startRow+20.
        int maxRow = Math.min(sheet.getLastRowNum(), startRow + 20);
        for (int r = startRow; r <= maxRow; r++) {
            String label = cleanSpacesOnly(getString(sheet, r, rule.labelCol));
            if (label.isEmpty() || !textContainsAny(label, rule.labels)) continue;
            Double value = getNullableNumeric(sheet, r, rule.valueCol);
            if (value == null) continue;

            if (!rule.sumMatches) return value;

            // With sumMatches, rows of 10 and 5 give 15. The result stays null when no row
            // matched.
            total = (total == null ? 0.0 : total) + value;
        }
        return total;
    }

    private Integer readRankValue(Sheet sheet, int startRow, RankRule rule) {
        if (rule == null) return null;
        // Looks at up to 26 rows. A value of zero or below is skipped, and 12.6 rounds to 13.
        int maxRow = Math.min(sheet.getLastRowNum(), startRow + 25);
        for (int r = Math.max(0, startRow); r <= maxRow; r++) {
            String label = cleanSpacesOnly(getString(sheet, r, rule.labelCol));
            if (label.isEmpty() || !textContainsAny(label, rule.label)) continue;
            Double value = getNullableNumeric(sheet, r, rule.valueCol);
            if (value != null && value > 0) return (int) Math.round(value);
        }
        return null;
    }

    private Double extractLastNumberFromText(String text) {
        List<Double> nums = extractNumbers(text);
        return nums.isEmpty() ? null : nums.get(nums.size() - 1);
    }

    private Double sumFirstTwoNumbersFromText(String text) {
        List<Double> nums = extractNumbers(text);
        if (nums.isEmpty()) return null;
        // A single number is returned as it is. For "7 then 8" the result is 15.
        return nums.size() == 1 ? nums.get(0) : nums.get(0) + nums.get(1);
    }

    private void addScoreBatchRow(PreparedStatement psInsertScore, int studentDbId, int periodId, String subjectName, Double score, String grade) throws Exception {
        String subjectNickname = getSubjectNickname(subjectName);
        psInsertScore.setInt(1, studentDbId);
        psInsertScore.setString(2, subjectName);
        psInsertScore.setString(3, subjectNickname);
        psInsertScore.setInt(4, periodId);

        // A null score or an empty grade is stored as SQL NULL, not as 0 or "".
        if (score == null) psInsertScore.setNull(5, Types.REAL);
        else psInsertScore.setDouble(5, score);

        if (grade == null || grade.isEmpty()) psInsertScore.setNull(6, Types.VARCHAR);
        else psInsertScore.setString(6, grade);

        psInsertScore.addBatch();
    }

    private Double getNullableNumeric(Sheet sheet, int r, int c) {
        String raw = getString(sheet, r, c);
        if (raw == null || raw.trim().isEmpty()) return null;
        // These placeholder marks mean "no score", so they become null instead of being parsed.
        if (raw.equals("×") || raw.equalsIgnoreCase("x") || raw.equals("-") || raw.equals("—")) return null;
        return getNumeric(sheet, r, c);
    }

    private List<Double> extractNumbers(String text) {
        ArrayList<Double> out = new ArrayList<>();
        String normalized = normalizeNumberText(cleanSpacesOnly(text));
        // Matches an optional minus sign and an optional decimal part. "-3.5 and 7" gives [-3.5,
        // 7].
        Matcher m = Pattern.compile("-?\\d+(?:\\.\\d+)?").matcher(normalized);
        while (m.find()) {
            try {
                out.add(Double.parseDouble(m.group()));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * A known code keeps its id, but its name is overwritten with the name from this import. After
     * an insert, the row is looked up again by code when the driver returns no generated key. If
     * both attempts find nothing, the method throws.
     */
    private int getOrCreateStudentId(PreparedStatement psSelectByCode, PreparedStatement psUpdateNameByCode, PreparedStatement psInsert, String code, String name) throws Exception {
        psSelectByCode.setString(1, code);
        try (ResultSet rs = psSelectByCode.executeQuery()) {
            if (rs.next()) {
                int id = rs.getInt(1);
                psUpdateNameByCode.setString(1, name);
                psUpdateNameByCode.setString(2, code);
                psUpdateNameByCode.executeUpdate();
                return id;
            }
        }

        psInsert.setString(1, code);
        psInsert.setString(2, name);
        psInsert.executeUpdate();

        try (ResultSet keys = psInsert.getGeneratedKeys()) {
            if (keys.next()) return keys.getInt(1);
        }

        psSelectByCode.setString(1, code);
        try (ResultSet rs = psSelectByCode.executeQuery()) {
            if (rs.next()) {
                int id = rs.getInt(1);
                psUpdateNameByCode.setString(1, name);
                psUpdateNameByCode.setString(2, code);
                psUpdateNameByCode.executeUpdate();
                return id;
            }
        }

        throw new RuntimeException("❌ لم يتم العثور على ID للطالب بعد الإدخال");
    }

    private double resolveMaxScoreForPeriod(Double observedMax, int periodId) {
        // Periods 3 and 6 are whole semesters and are always out of 100. Otherwise an observed
        // maximum of 58 gives 60 and 75 gives 100, while a null maximum gives 100.
        if (periodId == 3 || periodId == 6) return 100.0;
        if (observedMax == null) return 100.0;
        return observedMax <= 60.0 ? 60.0 : 100.0;
    }

    /**
     * Highest score per subject key across every sheet of the same period. It is used to guess the
     * scale. Whole-semester periods return an empty map.
     */
    private Map<String, Double> collectFileSubjectMaxima(Workbook wb, SchoolStage expectedStage, ImportLayout baseLayout) {
        Map<String, Double> subjectMaxima = new HashMap<>();
        if (wb == null || baseLayout == null) return subjectMaxima;

        int periodId = baseLayout.periodId;
        if (periodId == 3 || periodId == 6) return subjectMaxima;

        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            Sheet sheet = wb.getSheetAt(i);
            ImportLayout layout = resolveLayout(sheet, expectedStage);
            if (layout == null || layout.periodId != periodId) continue;
            if (!isWorkbookStructureValid(sheet, layout)) continue;

            DetectedTableRange range = detectDynamicTableRange(sheet, layout.subjectsStartRow, sheet.getLastRowNum(), layout.subjectCol, layout.scoreCol, layout.gradeCol);
            if (layout.stopLabel != null && !layout.stopLabel.trim().isEmpty()) {
                range = trimRangeByStopLabel(sheet, range, layout.stopLabel);
            }

            for (int r = range.startRow; r <= range.endRow; r++) {
                // Tatweel is removed and runs of spaces are collapsed, so spelling variants of one
                // subject share one key.
                String subjectName = cleanSpacesOnly(getString(sheet, r, range.subjectCol)).replace("ـ", "").replaceAll("\\s+", " ").trim();
                if (!looksLikeValidSubjectRow(subjectName)) continue;
                if (isSpecialSubjectName(subjectName)) continue;

                Double score = getNullableNumeric(sheet, r, range.scoreCol);
                if (score == null) continue;

                String key = normalizeSubjectKey(subjectName);
                Double prev = subjectMaxima.get(key);
                if (prev == null || score > prev) {
                    subjectMaxima.put(key, score);
                }
            }
        }

        return subjectMaxima;
    }

    // =========================
    // Reset
    // =========================

    private void resetSafData(Connection conn, int periodId, int safId) throws Exception {
        // 1) اجمع IDs الطلاب (للتنظيف في نهاية حذف البيانات)
        ArrayList<Integer> studentIds = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT DISTINCT student_id FROM student_summary WHERE period_id=? AND saf_id=?")) {
            // The ids must be collected before the summaries are deleted, because the summaries
            // are what link students to this saf.
            ps.setInt(1, periodId);
            ps.setInt(2, safId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) studentIds.add(rs.getInt(1));
            }
        }

        // 2) احذف جميع درجات هذه الفترة لهؤلاء الطلاب
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM scores WHERE period_id=? AND student_id IN (SELECT student_id FROM student_summary WHERE period_id=? AND saf_id=?)")) {
            // This must run before the summaries are deleted, since the subquery finds students
            // through student_summary.
            ps.setInt(1, periodId);
            ps.setInt(2, periodId);
            ps.setInt(3, safId);
            ps.executeUpdate();
        }

        // 3) احذف ملخصات هذه الفترة
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM student_summary WHERE period_id=? AND saf_id=?")) {
            ps.setInt(1, periodId);
            ps.setInt(2, safId);
            ps.executeUpdate();
        }

        // 4) نظّف الطلاب الذين لم تعد لديهم درجات ولا ملخصات في أي سجل آخر
        if (!studentIds.isEmpty()) {
            // A student is removed only if no score or summary row remains in any period or saf.
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM students WHERE student_id=? " +
                            "AND NOT EXISTS (SELECT 1 FROM scores sc WHERE sc.student_id=students.student_id) " +
                            "AND NOT EXISTS (SELECT 1 FROM student_summary sps WHERE sps.student_id=students.student_id)")) {
                for (Integer sid : studentIds) {
                    ps.setInt(1, sid);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        }

        // 5) نظّف الفواصل التي لم تعد مستخدمة بعد حذف الملخصات
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM fasels WHERE saf_id=? AND fasel_id NOT IN (SELECT DISTINCT fasel_id FROM student_summary WHERE saf_id=?)")) {
            // A fasel is kept while any summary row in this saf still points to it.
            ps.setInt(1, safId);
            ps.setInt(2, safId);
            ps.executeUpdate();
        }

        // 6) صفّر عدّاد AUTOINCREMENT للجداول التي أصبحت فارغة
        resetAutoIncrementIfEmpty(conn, "scores");
        resetAutoIncrementIfEmpty(conn, "students");
        resetAutoIncrementIfEmpty(conn, "fasels");
        resetAutoIncrementIfEmpty(conn, "student_summary");
    }

    private void resetAutoIncrementIfEmpty(Connection conn, String tableName) throws Exception {
        boolean empty = true;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT 1 FROM " + tableName + " LIMIT 1")) {
            if (rs.next()) empty = false;
        }
        if (!empty) return;

        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM sqlite_sequence WHERE name=?")) {
            ps.setString(1, tableName);
            ps.executeUpdate();
        }
    }

    // يحدد رقم الفترة (1..6) من نص العنوان: الفصل الأول/الثاني مع الفترة الأولى/الثانية أو الفصل كاملاً
    private int resolvePeriod(String rawText) {
        String text = normalizeArabicForMatch(cleanSpacesOnly(rawText));
        // The semester is checked first. Text that contains both "الاول" and "الثاني" resolves to
        // semester 1, and the first period is checked before the second.
        boolean semester1 = text.contains("الفصل") && text.contains("الاول");
        boolean semester2 = text.contains("الفصل") && text.contains("الثاني");
        boolean period1 = text.contains("اولي") || text.contains("اولى");
        boolean period2 = text.contains("ثانيه") || text.contains("ثانية");
        if (semester1) {
            if (period1) return 1;
            if (period2) return 2;
            // With no period word, the text means the whole semester.
            return 3;
        }
        if (semester2) {
            if (period1) return 4;
            if (period2) return 5;
            return 6;
        }
        throw new RuntimeException("❌ لم يتم التعرف على الفصل من النص: " + rawText);
    }
}
