package controllers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;

import main.HasMainController;
import main.SqliteConnection;
import org.apache.poi.ss.util.CellAddress;

public class SettingPageController implements HasMainController {

    private MainDashboardController mainController;

    @FXML private TextField leaderField;
    @FXML private TextField counselorField;

    /**
     * Finds the text after "للصف" and up to "للعام". The "الصف" marker is tried only when "للصف"
     * is absent. Example: "نتيجة للصف الثالث المتوسط للعام الدراسي 1446-1447" gives "الثالث
     * المتوسط". With no "للعام", the segment runs to the end of the title. With neither marker, it
     * returns "".
     */
    private String deriveSafFromTitle(String title) {
        title = cleanSpacesOnly(title);
        if (title.isEmpty()) return "";

        int idx = title.indexOf("للصف");
        String marker = "للصف";
        if (idx < 0) {
            idx = title.indexOf("الصف");
            marker = "الصف";
        }
        if (idx < 0) return "";

        // start points just past whichever marker matched, so the marker text itself is never part
        // of the result.
        int start = idx + marker.length();
        int end = title.indexOf("للعام", start);
        if (end < 0) end = title.indexOf("للعام الدراسي", start);
        if (end < 0) end = title.length();

        String seg = title.substring(start, end);
        seg = cleanSpacesOnly(seg);

        // remove every "لـ"
        seg = seg.replace("لـ", "").trim();
        return seg;
    }

    /**
     * The pattern accepts only a plain hyphen, so en and em dashes are mapped to '-' first. Java's
     * \d matches only ASCII 0-9 here, so other digit forms must be turned into ASCII before
     * matching. Only the first 3-4 digit pair is taken: "1446 – 1447" gives "1446-1447".
     */
    private String deriveAcademicYearFromTitle(String title) {
        if (title == null) return "";
        String s = cleanSpacesOnly(title);
        if (s.isEmpty()) return "";

        s = normalizeNumberText(s).replace('–','-').replace('—','-');
        // supports: 1446-1447, 1446–1447, 1446 - 1447
        Matcher m = Pattern.compile("(\\d{3,4})\\s*-\\s*(\\d{3,4})").matcher(s);
        if (m.find()) {
            return m.group(1) + "-" + m.group(2);
        }
        return "";
    }

    @FXML
    private void onSaveSchoolInfo() {
        // The injected fields may be null here. A null field or null text is treated as empty
        // input.
        String leader = leaderField == null ? "" : leaderField.getText();
        String counselor = counselorField == null ? "" : counselorField.getText();

        leader = leader == null ? "" : leader.trim();
        counselor = counselor == null ? "" : counselor.trim();

        // اجعلهما null بدل فراغ
        final String leaderFinal = leader.isEmpty() ? null : leader;
        final String counselorFinal = counselor.isEmpty() ? null : counselor;

        // Without a main controller, the save runs right here, and alerts are shown directly on
        // the calling thread.
        if (mainController == null) {
            // fallback بدون لودر
            try (var conn = SqliteConnection.connect()) {
                // Each column is checked on its own, so the UPDATE names only the columns that
                // exist. If neither exists, nothing is written.
                boolean hasLeader = columnExists(conn, "schools", "leader");
                boolean hasCounselor = columnExists(conn, "schools", "counselor");

                if (!hasLeader && !hasCounselor) {
                    showAlert(Alert.AlertType.WARNING, "تنبيه",
                            "جدول schools لا يحتوي على الحقول (leader / counselor).\n" +
                            "أضفها يدويًا (خارج البرنامج) ثم أعد المحاولة.");
                    return;
                }

                // Stays null when schools has no rows, because getInt always returns a number.
                Integer schoolId = null;
                // Only the row with the lowest school_id is updated. Any other rows in schools are
                // left as they are.
                try (var ps = conn.prepareStatement("SELECT school_id FROM schools ORDER BY school_id ASC LIMIT 1");
                     var rs = ps.executeQuery()) {
                    if (rs.next()) schoolId = rs.getInt(1);
                }

                if (schoolId == null) {
                    showAlert(Alert.AlertType.WARNING, "تنبيه", "لا توجد بيانات مدرسة في جدول schools.");
                    return;
                }

                // The SET list and the parameter indexes below must follow the same order: leader,
                // then counselor, then school_id last. Example: with only counselor present, the
                // SQL is "UPDATE schools SET counselor=? WHERE school_id=?", with counselor at
                // index 1 and the id at 2.
                StringBuilder sql = new StringBuilder("UPDATE schools SET ");
                int sets = 0;
                if (hasLeader) { sql.append("leader=?"); sets++; }
                if (hasCounselor) {
                    // The comma is added only when leader=? is already in the SET list, so no
                    // leading comma is produced.
                    if (sets > 0) sql.append(", ");
                    sql.append("counselor=?"); sets++;
                }
                sql.append(" WHERE school_id=?");

                try (var update = conn.prepareStatement(sql.toString())) {
                    int idx = 1;
                    if (hasLeader) update.setString(idx++, leaderFinal);
                    if (hasCounselor) update.setString(idx++, counselorFinal);
                    update.setInt(idx, schoolId);
                    update.executeUpdate();
                }

                showAlert(Alert.AlertType.INFORMATION, "تم", "تم حفظ البيانات بنجاح.");

            } catch (Exception e) {
                e.printStackTrace();
                showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر حفظ البيانات.");
            }
            return;
        }

        // Same steps as the branch above. Here every alert is queued with Platform.runLater, so it
        // is shown on the FX thread whichever thread runWithLoader runs this on.
        mainController.runWithLoader(() -> {
            try (var conn = SqliteConnection.connect()) {

                boolean hasLeader = columnExists(conn, "schools", "leader");
                boolean hasCounselor = columnExists(conn, "schools", "counselor");

                if (!hasLeader && !hasCounselor) {
                    Platform.runLater(() -> showAlert(Alert.AlertType.WARNING, "تنبيه",
                            "جدول schools لا يحتوي على الحقول (leader / counselor).\n" +
                            "أضفها يدويًا (خارج البرنامج) ثم أعد المحاولة."));
                    return;
                }

                Integer schoolId = null;
                try (var ps = conn.prepareStatement("SELECT school_id FROM schools ORDER BY school_id ASC LIMIT 1");
                     var rs = ps.executeQuery()) {
                    if (rs.next()) schoolId = rs.getInt(1);
                }

                if (schoolId == null) {
                    Platform.runLater(() -> showAlert(Alert.AlertType.WARNING, "تنبيه", "لا توجد بيانات مدرسة في القاعدة !!"));
                    return;
                }

                StringBuilder sql = new StringBuilder("UPDATE schools SET ");
                int sets = 0;
                if (hasLeader) { sql.append("leader=?"); sets++; }
                if (hasCounselor) {
                    if (sets > 0) sql.append(", ");
                    sql.append("counselor=?"); sets++;
                }
                sql.append(" WHERE school_id=?");

                try (var update = conn.prepareStatement(sql.toString())) {
                    int idx = 1;
                    if (hasLeader) update.setString(idx++, leaderFinal);
                    if (hasCounselor) update.setString(idx++, counselorFinal);
                    update.setInt(idx, schoolId);
                    update.executeUpdate();
                }

                Platform.runLater(() -> showAlert(Alert.AlertType.INFORMATION, "تم", "تم حفظ البيانات بنجاح."));

            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر حفظ البيانات."));
            }
        });
    }

    private static final class SummaryValues {
        /**
         * gpa is boxed, so an absent value can be held as null rather than 0.
         */
        final Double gpa;
        final String summaryGrade;

        SummaryValues(Double gpa, String summaryGrade) {
            this.gpa = gpa;
            this.summaryGrade = summaryGrade;
        }
    }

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
        /**
         * gradeCol is an Integer, unlike the int columns, so a table without a grade column can be
         * described with null.
         */
        final Integer gradeCol;

        DetectedTableRange(int startRow, int endRow, int subjectCol, int scoreCol, Integer gradeCol) {
            this.startRow = startRow;
            this.endRow = endRow;
            this.subjectCol = subjectCol;
            this.scoreCol = scoreCol;
            this.gradeCol = gradeCol;
        }
    }

    private static final class ImportLayout {
        final SchoolStage stage;
        final int periodId;
        final boolean finalPeriod;
        final boolean primaryGrade12;

        final CellAddress titleCell;
        final CellAddress deptCell;
        final CellAddress schoolCell;
        final CellAddress stageCell;
        final CellAddress faselCell;
        final CellAddress yearCell;
        final CellAddress codeCell;
        final CellAddress nameCell;
        final CellAddress genderTypeCell;
        final CellAddress typeOnlyCell;

        final int subjectCol;
        final int subjectsStartRow;
        final int scoreCol;
        final Integer gradeCol;
        final String stopLabel;

        final SearchRule attendanceRule;
        final SearchRule behaviorRule;
        final RankRule safRankRule;
        final RankRule faselRankRule;

        ImportLayout(
                SchoolStage stage,
                int periodId,
                boolean finalPeriod,
                boolean primaryGrade12,
                CellAddress titleCell,
                CellAddress deptCell,
                CellAddress schoolCell,
                CellAddress stageCell,
                CellAddress faselCell,
                CellAddress yearCell,
                CellAddress codeCell,
                CellAddress nameCell,
                CellAddress genderTypeCell,
                CellAddress typeOnlyCell,
                int subjectCol,
                int subjectsStartRow,
                int scoreCol,
                Integer gradeCol,
                String stopLabel,
                SearchRule attendanceRule,
                SearchRule behaviorRule,
                RankRule safRankRule,
                RankRule faselRankRule
        ) {
            this.stage = stage;
            this.periodId = periodId;
            this.finalPeriod = finalPeriod;
            this.primaryGrade12 = primaryGrade12;
            this.titleCell = titleCell;
            this.deptCell = deptCell;
            this.schoolCell = schoolCell;
            this.stageCell = stageCell;
            this.faselCell = faselCell;
            this.yearCell = yearCell;
            this.codeCell = codeCell;
            this.nameCell = nameCell;
            this.genderTypeCell = genderTypeCell;
            this.typeOnlyCell = typeOnlyCell;
            this.subjectCol = subjectCol;
            this.subjectsStartRow = subjectsStartRow;
            this.scoreCol = scoreCol;
            this.gradeCol = gradeCol;
            this.stopLabel = stopLabel;
            this.attendanceRule = attendanceRule;
            this.behaviorRule = behaviorRule;
            this.safRankRule = safRankRule;
            this.faselRankRule = faselRankRule;
        }
    }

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

    private static final class PeriodMatch {
        final int periodId;
        final CellAddress titleCell;

        PeriodMatch(int periodId, CellAddress titleCell) {
            this.periodId = periodId;
            this.titleCell = titleCell;
        }
    }

    private enum SchoolStage {
        PRIMARY,
        MIDDLE,
        SECONDARY
    }
}
