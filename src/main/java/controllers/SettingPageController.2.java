package controllers;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import main.HasMainController;
import main.SqliteConnection;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellAddress;

public class SettingPageController implements HasMainController {
    @FXML private TextField leaderField;
    @FXML private TextField counselorField;
    @FXML private Label stageLabel;

    /**
     * Columns are zero-based indexes taken from CellAddress, so the row in addresses such as "G1"
     * is ignored and "G1" gives 6.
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
     * Columns come from CellAddress as well: "AT1" gives 45 and "AO1" gives 40. The layouts for
     * final periods pass null instead of a SearchRule.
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
     * Keeps the cell the period was read from, because the E15 check in resolveLayout depends on
     * it.
     */
    private static final class PeriodMatch {
        final int periodId;
        final CellAddress titleCell;

        PeriodMatch(int periodId, CellAddress titleCell) {
            this.periodId = periodId;
            this.titleCell = titleCell;
        }
    }

    /**
     * Tries the candidate cells in the given order and returns the first whose non-blank text
     * resolves to a period; null entries and blank cells are skipped, a title that resolvePeriod
     * rejects falls through to the next cell, and null means none matched.
     */
    private PeriodMatch findPeriodMatch(Sheet sheet, CellAddress... candidates) {
        for (CellAddress cell : candidates) {
            if (cell == null) continue;
            String title = cleanSpacesOnly(getString(sheet, cell.getRow(), cell.getColumn()));
            if (title.isEmpty()) continue;
            try {
                return new PeriodMatch(resolvePeriod(title), cell);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    // Final reports carry the period title in E13; regular ones are identified from the semester (A4) and notice (O14) text.
    private PeriodMatch resolveSecondaryPeriodMatch(Sheet sheet) {
        // E13 counts only if it resolves to period 3 or 6; any other period or an unresolvable
        // title falls through to the A4/O14 check.
        if (sheet == null) return null;
        CellAddress finalTitleCell = new CellAddress("E13");
        String finalTitle = cleanSpacesOnly(getString(sheet, finalTitleCell.getRow(), finalTitleCell.getColumn()));
        if (!finalTitle.isEmpty()) {
            try {
                int periodId = resolvePeriod(finalTitle);
                if (periodId == 3 || periodId == 6) {
                    return new PeriodMatch(periodId, finalTitleCell);
                }
            } catch (Exception ignored) {}
        }

        CellAddress noticeCell = new CellAddress("O14");
        CellAddress semesterCell = new CellAddress("A4");
        String noticeText = cleanSpacesOnly(getString(sheet, noticeCell.getRow(), noticeCell.getColumn()));
        String semesterText = cleanSpacesOnly(getString(sheet, semesterCell.getRow(), semesterCell.getColumn()));
        // Null is returned only when both cells are blank. If either has text but no semester and
        // notice pair matches, the exception from resolveSecondaryRegularPeriod is not caught here
        // and propagates out of resolveLayout.
        if (noticeText.isEmpty() && semesterText.isEmpty()) {
            return null;
        }
        int periodId = resolveSecondaryRegularPeriod(semesterText, noticeText);
        // The reported source is O14 whenever it has text, even if the period was settled mainly
        // by A4.
        CellAddress sourceCell = !noticeText.isEmpty() ? noticeCell : semesterCell;
        return new PeriodMatch(periodId, sourceCell);
    }

    /**
     * Maps the first or second semester marker in A4 and the first or second period marker in O14
     * to period 1, 2, 4 or 5. The first-semester test and the first-period test run first, so text
     * matching both markers resolves to the lower value. Any other combination throws.
     */
    private int resolveSecondaryRegularPeriod(String semesterText, String noticeText) {
        String semester = normalizeArabicForMatch(cleanSpacesOnly(semesterText));
        String notice = normalizeArabicForMatch(cleanSpacesOnly(noticeText));

        boolean semester1 = semester.contains("الفصل") && semester.contains("الاول");
        boolean semester2 = semester.contains("الفصل") && semester.contains("الثاني");
        boolean period1 = notice.contains("اولي") || notice.contains("اولى");
        boolean period2 = notice.contains("ثانيه") || notice.contains("ثانية");

        if (semester1) {
            if (period1) return 1;
            if (period2) return 2;
        }
        if (semester2) {
            if (period1) return 4;
            if (period2) return 5;
        }
        throw new RuntimeException("تعذر تحديد فترة الثانوي من A4/O14");
    }

    /**
     * Picks cell positions from the expected stage and the detected period. Returns null for a
     * null sheet or when no period can be found.
     */
    private ImportLayout resolveLayout(Sheet sheet, SchoolStage expectedStage) {
        if (sheet == null) return null;
        if (expectedStage == SchoolStage.SECONDARY) {
            PeriodMatch pm = resolveSecondaryPeriodMatch(sheet);
            if (pm == null) return null;
            // Final secondary reports use one fixed layout whatever the grade in A6.
            if (pm.periodId == 3 || pm.periodId == 6) {
                return new ImportLayout(
                        SchoolStage.SECONDARY, pm.periodId, true, false, pm.titleCell,
                        new CellAddress("AB7"), new CellAddress("U17"), new CellAddress("E13"), new CellAddress("T18"),
                        new CellAddress("AB9"), new CellAddress("G21"), new CellAddress("Y18"), new CellAddress("R14"),
                        null, new CellAddress("AD26").getColumn(), new CellAddress("AD26").getRow(),
                        new CellAddress("I26").getColumn(), new CellAddress("F26").getColumn(),
                        "التقدير", null, null, null, null
                );
            }
            String stageText = cleanSpacesOnly(getString(sheet, new CellAddress("A6").getRow(), new CellAddress("A6").getColumn()));
            String normalized = normalizeArabicForMatch(stageText);
            // The third grade is tested before the second, and text matching neither gets the W/Q
            // columns. Only third-grade sheets move the subject start by period: U24 for periods 2
            // and 5, W24 otherwise.
            boolean isSecond = normalized.contains("الثاني") && normalized.contains("ثانوي");
            boolean isThird = normalized.contains("الثالث") && normalized.contains("ثانوي");
            String deptCell = isThird ? "Y7" : (isSecond ? "X7" : "W7");
            String schoolCell = isThird ? "Y9" : (isSecond ? "X9" : "W9");
            String subjectStart = isThird
                    ? (pm.periodId == 2 || pm.periodId == 5 ? "U24" : "W24")
                    : (isSecond ? "S24" : "Q24");
            return new ImportLayout(
                    SchoolStage.SECONDARY, pm.periodId, false, false, pm.titleCell,
                    new CellAddress(deptCell), new CellAddress(schoolCell), new CellAddress("A6"), new CellAddress("A13"),
                    new CellAddress("A2"), new CellAddress("B20"), new CellAddress("B19"), null,
                    null, new CellAddress(subjectStart).getColumn(), new CellAddress(subjectStart).getRow(),
                    new CellAddress("C24").getColumn(), null, "المجموع",
                    new SearchRule(new CellAddress("E1").getColumn(), new CellAddress("B1").getColumn(), false, "درجة المواظبة"),
                    new SearchRule(new CellAddress("E1").getColumn(), new CellAddress("B1").getColumn(), true,
                            "درجة السلوك المتميز", "درجة السلوك الإيجابي"),
                    null, null
            );
        }
        if (expectedStage == SchoolStage.PRIMARY) {
            // E15 is tried first, so a sheet whose E15 title resolves always gets the E15 layout
            // below, even if K15 or F15 would also match.
            PeriodMatch pm = findPeriodMatch(sheet, new CellAddress("E15"), new CellAddress("K15"), new CellAddress("F15"));
            if (pm == null) return null;
            boolean isFinal = pm.periodId == 3 || pm.periodId == 6;
            // formatAsString gives the A1-style name, so this works because pm.titleCell is the
            // same CellAddress built for E15 above.
            if ("E15".equals(pm.titleCell.formatAsString())) {
                return new ImportLayout(
                        SchoolStage.PRIMARY, pm.periodId, isFinal, true, pm.titleCell,
                        new CellAddress("AD11"), new CellAddress("W20"), new CellAddress("E15"), new CellAddress(isFinal ? "AA28" : "Y28"),
                        new CellAddress("E15"), new CellAddress("K23"), new CellAddress("W21"), new CellAddress("W19"), null,
                        new CellAddress("Y26").getColumn(), new CellAddress("Y26").getRow(),
                        new CellAddress("M26").getColumn(), new CellAddress("L26").getColumn(),
                        isFinal ? "التقدير" : null, null, null, null, null
                );
            }
            return new ImportLayout(
                    SchoolStage.PRIMARY, pm.periodId, isFinal, false, pm.titleCell,
                    new CellAddress(isFinal ? "AM11" : "AJ11"), new CellAddress(isFinal ? "AD26" : "AA26"), new CellAddress(isFinal ? "J19" : "I19"),
                    new CellAddress(isFinal ? "AA28" : "Y28"), new CellAddress(isFinal ? "AG24" : "AD23"), new CellAddress(isFinal ? "S30" : "Q30"),
                    new CellAddress(isFinal ? "AI28" : "AF28"), isFinal ? null : new CellAddress("AB21"),
                    isFinal ? new CellAddress("AE22") : null,
                    new CellAddress(isFinal ? "AU35" : "AQ36").getColumn(), new CellAddress(isFinal ? "AU35" : "AQ36").getRow(),
                    new CellAddress(isFinal ? "AH35" : "AE36").getColumn(), new CellAddress(isFinal ? "X35" : "W36").getColumn(),
                    isFinal ? "التقدير العام" : null,
                    isFinal ? null : new SearchRule(new CellAddress("AT1").getColumn(), new CellAddress("AO1").getColumn(), false, "درجة المواظبة"),
                    isFinal ? null : new SearchRule(new CellAddress("AT1").getColumn(), new CellAddress("AO1").getColumn(), true,
                            "درجة السلوك المتميز", "درجة السلوك الإيجابي"),
                    isFinal
                            ? new RankRule(new CellAddress("L1").getColumn(), new CellAddress("G1").getColumn(), "الترتيب على الصف")
                            : new RankRule(new CellAddress("J1").getColumn(), new CellAddress("G1").getColumn(), "الترتيب على الصف"),
                    isFinal
                            ? new RankRule(new CellAddress("L1").getColumn(), new CellAddress("G1").getColumn(), "الترتيب على الفصل")
                            : new RankRule(new CellAddress("J1").getColumn(), new CellAddress("G1").getColumn(), "الترتيب على الفصل")
            );
        }

        // Middle-stage sheets are only checked at K15 and F15. Their layout repeats the non-E15
        // primary layout, so a change to one has to be copied to the other.
        PeriodMatch pm = findPeriodMatch(sheet, new CellAddress("K15"), new CellAddress("F15"));
        if (pm == null) return null;
        boolean isFinal = pm.periodId == 3 || pm.periodId == 6;
        return new ImportLayout(
                SchoolStage.MIDDLE, pm.periodId, isFinal, false, pm.titleCell,
                new CellAddress(isFinal ? "AM11" : "AJ11"), new CellAddress(isFinal ? "AD26" : "AA26"), new CellAddress(isFinal ? "J19" : "I19"),
                new CellAddress(isFinal ? "AA28" : "Y28"), new CellAddress(isFinal ? "AG24" : "AD23"), new CellAddress(isFinal ? "S30" : "Q30"),
                new CellAddress(isFinal ? "AI28" : "AF28"), isFinal ? null : new CellAddress("AB21"),
                isFinal ? new CellAddress("AE22") : null,
                new CellAddress(isFinal ? "AU35" : "AQ36").getColumn(), new CellAddress(isFinal ? "AU35" : "AQ36").getRow(),
                new CellAddress(isFinal ? "AH35" : "AE36").getColumn(), new CellAddress(isFinal ? "X35" : "W36").getColumn(),
                isFinal ? "التقدير العام" : null,
                isFinal ? null : new SearchRule(new CellAddress("AT1").getColumn(), new CellAddress("AO1").getColumn(), false, "درجة المواظبة"),
                isFinal ? null : new SearchRule(new CellAddress("AT1").getColumn(), new CellAddress("AO1").getColumn(), true,
                        "درجة السلوك المتميز", "درجة السلوك الإيجابي"),
                isFinal
                        ? new RankRule(new CellAddress("L1").getColumn(), new CellAddress("G1").getColumn(), "الترتيب على الصف")
                        : new RankRule(new CellAddress("J1").getColumn(), new CellAddress("G1").getColumn(), "الترتيب على الصف"),
                isFinal
                        ? new RankRule(new CellAddress("L1").getColumn(), new CellAddress("G1").getColumn(), "الترتيب على الفصل")
                        : new RankRule(new CellAddress("J1").getColumn(), new CellAddress("G1").getColumn(), "الترتيب على الفصل")
        );
    }

    public void initialize() {
        // Load existing school info from DB
        loadSchoolInfo();
    }

    private boolean columnExists(Connection conn, String table, String column) {
        try (PreparedStatement ps = conn.prepareStatement("PRAGMA table_info(" + table + ")");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String col = rs.getString("name");
                if (col != null && col.equalsIgnoreCase(column)) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private void loadSchoolInfo() {
        try (Connection conn = SqliteConnection.connect();
             PreparedStatement ps = conn.prepareStatement(buildLoadSchoolSql(conn));
             ResultSet rs = ps.executeQuery()) {
            // No school row clears the stage label but leaves the text fields untouched. Any
            // exception is only printed, so the form keeps whatever it held before.
            if (rs.next()) {
                String stageName = rs.getString("stage_name");
                stageLabel.setText(arabicStageName(stageName));

                // leader
                if (leaderField != null) {
                    // If the column was left out of the query, getString throws and the field is
                    // set blank.
                    try {
                        String leader = rs.getString("leader");
                        leaderField.setText(leader == null ? "" : leader);
                    } catch (Exception ignored) {
                        leaderField.setText("");
                    }
                }

                // counselor
                if (counselorField != null) {
                    try {
                        String counselor = rs.getString("counselor");
                        counselorField.setText(counselor == null ? "" : counselor);
                    } catch (Exception ignored) {
                        counselorField.setText("");
                    }
                }
            } else {
                stageLabel.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String buildLoadSchoolSql(Connection conn) {
        // leader and counselor are selected only if the schools table has them, so a database
        // without those columns still loads the stage name.
        boolean hasLeader = columnExists(conn, "schools", "leader");
        boolean hasCounselor = columnExists(conn, "schools", "counselor");
        String select = "SELECT sc.school_id, st.stage_name";
        if (hasLeader) {
            select += ", sc.leader";
        }
        if (hasCounselor) {
            select += ", sc.counselor";
        }
        select += " FROM schools sc LEFT JOIN stages st ON st.stage_id = sc.stage_id ORDER BY sc.school_id ASC LIMIT 1";
        return select;
    }

    private Alert createStyledAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.setGraphic(null);

        // The alert is attached to a window only when one can be resolved; otherwise it opens
        // without an owner.
        Stage ownerStage = resolveWindowStage();
        if (ownerStage != null) {
            alert.initOwner(ownerStage);
        }

        styleAlert(alert, type);
        applyAppIcon(alert);
        return alert;
    }

    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = createStyledAlert(type, title, message);
        alert.showAndWait();
    }

    private enum SchoolStage { PRIMARY, MIDDLE, SECONDARY }

}
