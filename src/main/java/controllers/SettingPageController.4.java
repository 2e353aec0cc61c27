package controllers;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.HasMainController;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellAddress;

/**
 * Imports one student per sheet: the sheet is checked, parsed into subject rows, and written as
 * score rows plus one summary row for that student and period.
 */
public class SettingPageController implements HasMainController {

    /**
     * One parsed subject line. The score is null when the cell has no number, and the grade may be
     * empty.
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

     private static final class SummaryValues {
        final Double gpa;
        final String summaryGrade;

        SummaryValues(Double gpa, String summaryGrade) {
            this.gpa = gpa;
            this.summaryGrade = summaryGrade;
        }
    }

    /**
     * Inclusive row bounds of the subject table, in zero-based sheet rows. gradeCol is null when
     * the layout has no grade column.
     */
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
        PRIMARY, MIDDLE, SECONDARY
    }

    /**
     * This is a substring match. Any name containing one of these words counts as a summary row,
     * including a real subject whose name contains one of them.
     */
    private boolean isLikelySummaryRow(String subjectName) {
        String s = normalizeArabicForMatch(subjectName);

        return s.contains("المجموع")
                || s.contains("مجموع")
                || s.contains("المعدل")
                || s.contains("التقديرالعام")
                || s.contains("التقدير")
                || s.contains("الترتيب")
                || s.contains("ترتيبالصف")
                || s.contains("ترتيبالفصل")
                || s.contains("نتيجةالطالب")
                || s.contains("مجموعالدرجاتالموزونه")
                || s.contains("مجموعالدرجاتالموزونة")
                || s.contains("غياببعذر")
                || s.contains("غياببدونعذر");
    }

    private boolean looksLikeValidSubjectRow(String subjectName) {
        String s = cleanSpacesOnly(subjectName);
        if (s.isEmpty()) {
            return false;
        }

        if (isLikelySummaryRow(s)) {
            return false;
        }

        String n = normalizeArabicForMatch(s);

        
        // Names that are only digits are rejected.
        if (n.matches("^\\d+$")) {
            return false;
        }

        return true;
    }  
    
 /**
  * Scans down from subjectsStartRow, but never past the sheet's last row or fallbackSubjectsEndRow
  * + 12. The scan ends at the first summary label, or at two empty names once a valid row has been
  * seen. A row counts only if it has a score, a grade or a special subject name. Example: subjects
  * on rows 10–18 and rows 19–20 blank gives endRow 18.
  */
 private DetectedTableRange detectDynamicTableRange(Sheet sheet, int subjectsStartRow, int fallbackSubjectsEndRow, int subjectCol, int scoreCol, Integer gradeCol) {
    int start = subjectsStartRow;
    int maxRow = Math.min(sheet.getLastRowNum(), fallbackSubjectsEndRow + 12);

    int lastValidRow = -1;
    int emptyStreak = 0;

    for (int r = start; r <= maxRow; r++) {
        String subjectName = cleanSpacesOnly(getString(sheet, r, subjectCol))
                .replace("ـ", "")
                .replaceAll("\\s+", " ")
                .trim();

        
        if (subjectName.isEmpty()) {
            // The streak resets only on a counted row. Blanks separated by uncounted non-empty
            // rows still add up to the two that end the scan.
            emptyStreak++;
            if (lastValidRow >= 0 && emptyStreak >= 2) {
                break;
            }
            continue;
        }

        
        if (isLikelySummaryRow(subjectName)) {
            break;
        }

        String rawScore = cleanSpacesOnly(getString(sheet, r, scoreCol));
        String rawGrade = (gradeCol == null) ? "" : cleanSpacesOnly(getString(sheet, r, gradeCol));

        boolean hasScoreLikeValue = !rawScore.isEmpty();
        boolean hasGradeLikeValue = !rawGrade.isEmpty();
        boolean isSpecialRecord = isSpecialSubjectName(subjectName);
        boolean isValidSubjectRow = looksLikeValidSubjectRow(subjectName);

        if (isValidSubjectRow && (hasScoreLikeValue || hasGradeLikeValue || isSpecialRecord)) {
            lastValidRow = r;
            emptyStreak = 0;
        }
    }

    // Also covers -1, when no row counted. The end then falls back to fallbackSubjectsEndRow.
    if (lastValidRow < start) {
        lastValidRow = fallbackSubjectsEndRow;
    }

    return new DetectedTableRange(start, lastValidRow, subjectCol, scoreCol, gradeCol);
}
     
    /**
     * Keyed by normalized subject name. A repeated subject replaces the earlier value but keeps
     * the earlier position in iteration order.
     */
    private LinkedHashMap<String, ImportedScoreRow> extractDynamicScores(Sheet sheet,Connection conn,int stageId,int safId,String schoolType,int periodId,DetectedTableRange range) throws Exception {
    LinkedHashMap<String, ImportedScoreRow> rows = new LinkedHashMap<>();

    for (int r = range.startRow; r <= range.endRow; r++) {
        String subjectName = cleanSpacesOnly(getString(sheet, r, range.subjectCol))
                .replace("ـ", "")
                .replaceAll("\\s+", " ")
                .trim();

        // Stage id 3 is the one the secondary rank queries filter on.
        if (stageId == 3) {
            subjectName = cleanSecondarySubjectName(subjectName);
        }

        if (!looksLikeValidSubjectRow(subjectName)) {
            continue;
        }

        String normalizedKey = normalizeSubjectKey(subjectName);
        Double score = getNullableNumeric(sheet, r, range.scoreCol);
        
        String subjectGrade = (range.gradeCol == null) ? "" : cleanSpacesOnly(getString(sheet, r, range.gradeCol));
        
if (stageId == 3) {
    subjectGrade = normalizeSecondaryGradeLabel(subjectGrade);
}        
        if (subjectGrade.equalsIgnoreCase("x") || subjectGrade.equals("×")) {
            subjectGrade = "غائب";
        }
        
String rawScoreText = cleanSpacesOnly(getString(sheet, r, range.scoreCol));
// A blank, "x", "×", "-" or "—" score marks the subject absent. This overrides any grade read from
// the grade column.
boolean isAbsent = (rawScoreText == null || rawScoreText.trim().isEmpty() || rawScoreText.equalsIgnoreCase("x") || rawScoreText.equals("×") || rawScoreText.equals("-") || rawScoreText.equals("—"));
 if (isAbsent) {
        subjectGrade = "غائب";
    }
        
        
        // Behavior and attendance share one row; their numbers are read from column Z
        if (stageId == 3 && isSecondaryBehaviorAttendanceCombo(subjectName)) {
            // Needs at least three numbers: the first two add up to behavior and the third is
            // attendance. Example: "10 5 8" gives behavior 15 and attendance 8. With fewer than
            // three numbers the row adds nothing.
            String comboScoreText = cleanSpacesOnly(getString(sheet, r, new CellAddress("Z1").getColumn()));
            List<Double> nums = extractNumbers(comboScoreText);
            if (nums.size() >= 3) {
                Double behavior = nums.get(0) + nums.get(1);
                Double attendance = nums.get(2);

                rows.put("المواظبة", new ImportedScoreRow("المواظبة", attendance, gradeLabelFromPercent(attendance)));
                rows.put("السلوك", new ImportedScoreRow("السلوك", behavior, gradeLabelFromPercent(behavior)));
            }
            continue;
        }

        // For stage 3 outside periods 3 and 6, a missing grade is derived from the score.
        if (stageId == 3 && periodId != 3 && periodId != 6 && (subjectGrade == null || subjectGrade.trim().isEmpty()) && score != null) {
            subjectGrade = gradeLabelFromPercent(score);
        }
        if (isSpecialSubjectName(normalizedKey) && (subjectGrade == null || subjectGrade.trim().isEmpty()) && score != null) {
            subjectGrade = gradeLabelFromPercent(score);
        }
        // Rows with neither score nor grade are still stored.
        rows.put(normalizedKey, new ImportedScoreRow(subjectName, score, subjectGrade));
    }

    return rows;
}
   
    /**
     * Only the first sheet is checked. Both failures throw the same message.
     */
    private void validateWorkbookMatchesStage(File file, Workbook wb, SchoolStage expectedStage) {
    if (wb == null || wb.getNumberOfSheets() == 0) {
        throw new RuntimeException("الملف او الملفات المدرجة غير صحيحة");
    }

    Sheet sheet = wb.getSheetAt(0);
    ImportLayout layout = resolveLayout(sheet, expectedStage);

    if (layout == null || !isWorkbookStructureValid(sheet, layout)) {
        throw new RuntimeException("الملف او الملفات المدرجة غير صحيحة");
    }
}
    
/**
 * Ranks are cleared first because the later updates only touch rows with a gpa. Without this, a
 * student whose gpa became null would keep an old rank.
 */
private void recalculateSecondaryRanks(Connection conn, int periodId) throws Exception {
    try (PreparedStatement ps = conn.prepareStatement("UPDATE student_summary SET saf_rank = NULL, fasel_rank = NULL WHERE period_id = ? AND saf_id IN (SELECT saf_id FROM safs WHERE stage_id = 3)")) {
        ps.setInt(1, periodId);
        ps.executeUpdate();
    }

    // Dense ranking: 1 + the count of distinct higher gpas. Example: gpas 95, 95, 90 give ranks 1,
    // 1, 2.
    try (PreparedStatement ps = conn.prepareStatement("UPDATE student_summary AS ss SET saf_rank = (    SELECT COUNT(DISTINCT ss2.gpa) + 1     FROM student_summary ss2     WHERE ss2.period_id = ss.period_id       AND ss2.saf_id = ss.saf_id       AND ss2.gpa IS NOT NULL       AND ss.gpa IS NOT NULL       AND ss2.gpa > ss.gpa) WHERE ss.period_id = ? AND ss.saf_id IN (SELECT saf_id FROM safs WHERE stage_id = 3) AND ss.gpa IS NOT NULL")) {
        ps.setInt(1, periodId);
        ps.executeUpdate();
    }

    // Same ranking, restricted to students in the same saf and fasel.
    try (PreparedStatement ps = conn.prepareStatement("UPDATE student_summary AS ss SET fasel_rank = (    SELECT COUNT(DISTINCT ss2.gpa) + 1     FROM student_summary ss2     WHERE ss2.period_id = ss.period_id       AND ss2.saf_id = ss.saf_id       AND ss2.fasel_id = ss.fasel_id       AND ss2.gpa IS NOT NULL       AND ss.gpa IS NOT NULL       AND ss2.gpa > ss.gpa) WHERE ss.period_id = ? AND ss.saf_id IN (SELECT saf_id FROM safs WHERE stage_id = 3) AND ss.gpa IS NOT NULL")) {
        ps.setInt(1, periodId);
        ps.executeUpdate();
    }
}



/**
 * resetDone carries period|saf keys across sheets of one import. Each class is wiped once, before
 * its first sheet, so later sheets do not erase earlier students.
 */
private void importSheet(Sheet sheet,Connection conn,int periodId,ImportLayout layout,PreparedStatement psSelectStudentIdByCode,
PreparedStatement psUpdateStudentNameByCode,PreparedStatement psInsertStudent,PreparedStatement psDeleteScoresByStudentPeriod,PreparedStatement psDeleteSummaryByStudentPeriod,PreparedStatement psInsertStudentSummary,PreparedStatement psInsertScore,Set<String> resetDone,Map<String, Double> fileSubjectMaxima) throws Exception {

    
    if (layout == null || !isWorkbookStructureValid(sheet, layout))
        throw new RuntimeException("الملف او الملفات المدرجة غير صحيحة");

    String stageText = getString(sheet, layout.stageCell.getRow(), layout.stageCell.getColumn());
    String schoolName = getString(sheet, layout.schoolCell.getRow(), layout.schoolCell.getColumn());
    String educationDepartment = getString(sheet, layout.deptCell.getRow(), layout.deptCell.getColumn());
    String academicYear = getString(sheet, layout.yearCell.getRow(), layout.yearCell.getColumn());
                

String safNameOverride = null;

if (layout.stage == SchoolStage.PRIMARY && layout.titleCell != null) {

    String titleText = cleanSpacesOnly(getString(sheet, layout.titleCell.getRow(), layout.titleCell.getColumn()));

    String derivedYear = deriveAcademicYearFromTitle(titleText);
    if (!derivedYear.isEmpty()) {
        academicYear = derivedYear;
    }

    String derivedSaf = deriveSafFromTitle(titleText);
    if (!derivedSaf.isEmpty()) {
        safNameOverride = derivedSaf;
    }
}
    String schoolType = "";
    String gender = "";

    if (layout.typeOnlyCell != null) {
        String[] parsed = parseSchoolTypeAndGender(getString(sheet, layout.typeOnlyCell.getRow(), layout.typeOnlyCell.getColumn()), false);
        schoolType = parsed[0];
    }

    // Read after typeOnlyCell, so when both cells exist, this school type wins.
    if (layout.genderTypeCell != null) {
        String[] parsed = parseSchoolTypeAndGender(getString(sheet, layout.genderTypeCell.getRow(), layout.genderTypeCell.getColumn()), true);
        schoolType = parsed[0];
        gender = parsed[1];
    }
    

    int stageId = resolveStage(conn, stageText);
    upsertSchool(conn, schoolName, stageId, schoolType, educationDepartment, gender, academicYear);

    
    String safName;
    if (layout.stage == SchoolStage.SECONDARY && layout.finalPeriod && layout.titleCell != null) {
        
        safName = deriveSecondarySafFromTitle(getString(sheet, layout.titleCell.getRow(), layout.titleCell.getColumn()));
    } else {
        safName = (safNameOverride != null)
                ? safNameOverride
                : getString(sheet, layout.stageCell.getRow(), layout.stageCell.getColumn());
    }

    
    String faselText = getString(sheet, layout.faselCell.getRow(), layout.faselCell.getColumn());

    int safId = getOrCreateSaf(conn, stageId, cleanSpacesOnly(safName));

    String resetKey = periodId + "|" + safId;
    if (!resetDone.contains(resetKey)) {
        resetSafData(conn, periodId, safId);
        resetDone.add(resetKey);
    }

    
    int faselId = getOrCreateFasel(conn, safId, cleanSpacesOnly(faselText));

    String studentName = getString(sheet, layout.nameCell.getRow(), layout.nameCell.getColumn())
            .replaceFirst("(?i)^اسم\\s*الطالب\\s*[:：]?\\s*", "")
            .replaceAll("\\s+", " ")
            .trim();

    String studentCodeText = cleanSpacesOnly(getString(sheet, layout.codeCell.getRow(), layout.codeCell.getColumn()));
    // Without a code, the sheet name becomes the student's lookup key.
    if (studentCodeText.isEmpty()) {
        studentCodeText = "SHEET:" + sheet.getSheetName();
    }

    // This return happens after the school upsert and the class reset above have already run.
    if (studentName.isEmpty()) {
        return;
    }
    DetectedTableRange detectedRange;

    // The fallback end is the sheet's last row, so a table with no counted rows runs to the end of
    // the sheet.
    detectedRange = detectDynamicTableRange(
            sheet,
            layout.subjectsStartRow,
            sheet.getLastRowNum(),
            layout.subjectCol,
            layout.scoreCol,
            layout.gradeCol
    );

    if (layout.stopLabel != null && !layout.stopLabel.trim().isEmpty()) {
        detectedRange = trimRangeByStopLabel(sheet, detectedRange, layout.stopLabel);
    }

    LinkedHashMap<String, ImportedScoreRow> scoreRows = extractDynamicScores(sheet, conn, stageId, safId, schoolType, periodId, detectedRange);
    

    appendSpecialRowsFromNotes(scoreRows, sheet, detectedRange.endRow, layout);

    Integer safRank = readRankValue(sheet, detectedRange.endRow, layout.safRankRule);
    Integer faselRank = readRankValue(sheet, detectedRange.endRow, layout.faselRankRule);

    int studentDbId = getOrCreateStudentId(psSelectStudentIdByCode,
            psUpdateStudentNameByCode,
            psInsertStudent,
            studentCodeText,
            studentName);

    // Existing scores and summary for this student and period are deleted, so a re-import replaces
    // rather than duplicates.
    psDeleteScoresByStudentPeriod.setInt(1, studentDbId);
    psDeleteScoresByStudentPeriod.setInt(2, periodId);
    psDeleteScoresByStudentPeriod.executeUpdate();

    psDeleteSummaryByStudentPeriod.setInt(1, studentDbId);
    psDeleteSummaryByStudentPeriod.setInt(2, periodId);
    psDeleteSummaryByStudentPeriod.executeUpdate();

    // The insert statement is shared across sheets, so any rows left from an earlier sheet are
    // discarded.
    psInsertScore.clearBatch();

    double normalSum100 = 0;
    int normalCount = 0;

    for (ImportedScoreRow row : scoreRows.values()) {
        // Special subjects are stored but left out of the average.
        if (row.score != null && !isSpecialSubjectName(row.subjectName)) {
            double maxScore = resolveMaxScoreForPeriod(fileSubjectMaxima.get(normalizeSubjectKey(row.subjectName)), periodId);
            // Scores out of at most 60 get 40 added to place them on the 100 scale
            double score100 = maxScore <= 60 ? row.score + 40 : row.score;
            if (score100 < 0) {
                score100 = 0;
            }
            if (score100 > 100) {
                score100 = 100;
            }

            normalSum100 += score100;
            normalCount++;
        }

        addScoreBatchRow(psInsertScore,studentDbId,periodId,row.subjectName,row.score,row.grade);
    }

    psInsertScore.executeBatch();

    Double gpa = null;
    String summaryGrade = "";

    // Final periods take gpa and grade from the sheet's own summary rows. Other periods use the
    // mean, rounded to two decimals, e.g. 90, 85 and 88 give 87.67.
    if (layout.finalPeriod) {
        SummaryValues sv = detectDynamicSummaryValues(
            sheet,
            detectedRange.endRow,
            layout.scoreCol,
            layout.gradeCol,
            null,
            null
        );

        gpa = sv.gpa;
        summaryGrade = sv.summaryGrade;
} else {
        if (normalCount > 0) {
            gpa = normalSum100 / normalCount;
            gpa = Math.round(gpa * 100.0) / 100.0;
        }
        if (gpa != null) {
            summaryGrade = gradeLabelFromPercent(gpa);
        }
    }

    psInsertStudentSummary.setInt(1, studentDbId);
    psInsertStudentSummary.setInt(2, periodId);
    psInsertStudentSummary.setInt(3, safId);
    psInsertStudentSummary.setInt(4, faselId);

    // With no scored subjects, gpa stays null and is stored as NULL, and the grade stays empty.
    if (gpa == null) {
        psInsertStudentSummary.setNull(5, Types.REAL);
    } else {
        psInsertStudentSummary.setDouble(5, gpa);
    }

    if (summaryGrade != null && !summaryGrade.isEmpty()) {
        psInsertStudentSummary.setString(6, summaryGrade);
    } else {
        psInsertStudentSummary.setNull(6, Types.VARCHAR);
    }

    if (safRank == null) {
        psInsertStudentSummary.setNull(7, Types.INTEGER);
    } else {
        psInsertStudentSummary.setInt(7, safRank);
    }

    if (faselRank == null) {
        psInsertStudentSummary.setNull(8, Types.INTEGER);
    } else {
        psInsertStudentSummary.setInt(8, faselRank);
    }

    psInsertStudentSummary.executeUpdate();
    
}
    /**
     * All five cells must be non-empty, including the first subject name.
     */
    private boolean isWorkbookStructureValid(Sheet sheet, ImportLayout layout) {
    if (layout == null) return false;

    String title = cleanSpacesOnly(getString(sheet, layout.titleCell.getRow(), layout.titleCell.getColumn()));
    String school = cleanSpacesOnly(getString(sheet, layout.schoolCell.getRow(), layout.schoolCell.getColumn()));
    String code = cleanSpacesOnly(getString(sheet, layout.codeCell.getRow(), layout.codeCell.getColumn()));
    String name = cleanSpacesOnly(getString(sheet, layout.nameCell.getRow(), layout.nameCell.getColumn()));
    String firstSubject = cleanSpacesOnly(getString(sheet, layout.subjectsStartRow, layout.subjectCol));
    
    return !title.isEmpty()
            && !school.isEmpty()
            && !code.isEmpty()
            && !name.isEmpty()
            && !firstSubject.isEmpty();
}

 }
