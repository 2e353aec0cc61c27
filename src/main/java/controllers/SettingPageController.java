/*
 * Imports report-card workbooks, one student per sheet, into a SQLite database for the stage the
 * user picks, and edits the school row's leader and counselor names. Each chosen file is opened
 * with Apache POI, and resolveLayout reads the period title from fixed cells to pick an
 * ImportLayout of cell addresses for the template. importExcelFile then passes every sheet to
 * importSheet with the first sheet's layout. importSheet upserts the school, resolves the saf and
 * fasel, clears the saf's stored data for the period once per file, extracts the subject table and
 * writes scores plus a summary row with an average, a grade and ranks. All files of one selection
 * share one transaction, so a failing sheet rolls back the whole batch, and results reach the user
 * through the status label and right-to-left alerts.
 */
package controllers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import helpers.SchoolContext;
import main.HasMainController;
import main.SqliteConnection;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellAddress;

public class SettingPageController implements HasMainController {

    /**
     * Set through setMainController. While it is null, imports and saves run inline in the event
     * handler; once set, the work goes through runWithLoader and UI updates are posted back with
     * Platform.runLater.
     */
    private MainDashboardController mainController;

    @FXML
    private Label stageLabel;

    @FXML
    private Button choosePrimaryFilesButton;

    @FXML
    private Button chooseMiddleFilesButton;

    @FXML
    private Button chooseSecondaryFilesButton;

    @FXML
    private Label selectedFileLabel;

    @FXML
    private Button clearDataButton;

    @FXML
    private TextField leaderField;

    @FXML
    private TextField counselorField;

    @FXML
    private Button saveButton;

    /**
     * Shared by getString and getNumeric to turn any cell into the text the sheet shows; the true
     * argument is POI's emulateCSV flag.
     */
    private final DataFormatter formatter = new DataFormatter(true);

    /**
     * Maps a normalized full subject name to a short display name. It is built once at class load
     * and read by getSubjectNickname, which normalizes its lookup key the same way, so tatweel,
     * diacritics and hamza variants still match.
     */
    private static final Map<String, String> SUBJECT_NICKNAME_MAP = buildSubjectNicknameMap();

    /**
     * Several titles share one nickname: the four titles starting القرآن الكريم all give القرآن,
     * and both social-studies titles give اجتماعيات. A later registration whose normalized key
     * equals an earlier one replaces it, because HashMap.put overwrites.
     */
    private static Map<String, String> buildSubjectNicknameMap() {
        Map<String, String> map = new HashMap<>();

        registerSubjectNickname(map, "القرآن الكريم والدراسات الإسلامية", "القرآن");
        registerSubjectNickname(map, "القرآن الكريم والتفسير", "القرآن");
        registerSubjectNickname(map, "القرآن الكريم وتفسيره", "القرآن");
        registerSubjectNickname(map, "القرآن الكريم", "القرآن");
        registerSubjectNickname(map, "علوم القرآن", "علوم القرآن");
        registerSubjectNickname(map, "القراءات", "القراءات");
        registerSubjectNickname(map, "التفسير", "التفسير");
        registerSubjectNickname(map, "التجويد", "التجويد");
        registerSubjectNickname(map, "التوحيد", "التوحيد");
        registerSubjectNickname(map, "الحديث", "الحديث");
        registerSubjectNickname(map, "مصطلح الحديث", "مصطلح الحديث");
        registerSubjectNickname(map, "الفرائض", "الفرائض");
        registerSubjectNickname(map, "الفقه", "الفقه");
        registerSubjectNickname(map, "أصول الفقه", "أصول الفقه");
        registerSubjectNickname(map, "الرياضيات", "الرياضيات");
        registerSubjectNickname(map, "العلوم", "العلوم");
        registerSubjectNickname(map, "الأحياء", "الأحياء");
        registerSubjectNickname(map, "الفيزياء", "الفيزياء");
        registerSubjectNickname(map, "الكيمياء", "الكيمياء");
        registerSubjectNickname(map, "التاريخ", "التاريخ");
        registerSubjectNickname(map, "الجغرافيا", "الجغرافيا");
        registerSubjectNickname(map, "علوم الأرض والفضاء", "الفضاء");
        registerSubjectNickname(map, "الإحصاء", "الإحصاء");
        registerSubjectNickname(map, "اللغة العربية", "العربية");
        registerSubjectNickname(map, "الكفايات اللغوية", "الكفايات");
        registerSubjectNickname(map, "الدراسات اللغوية", "اللغوية");
        registerSubjectNickname(map, "الدراسات الأدبية", "الأدبية");
        registerSubjectNickname(map, "الدراسات البلاغية والنقدية", "البلاغية");
        registerSubjectNickname(map, "المعرفة المالية", "المعرفة المالية");
        registerSubjectNickname(map, "الإدارة المالية", "الإدارة المالية");
        registerSubjectNickname(map, "صناعة القرار في الأعمال", "صناعة القرار");
        registerSubjectNickname(map, "مقدمة في الأعمال", "مقدمة الأعمال");
        registerSubjectNickname(map, "مبادئ الإدارة", "الإدارة");
        registerSubjectNickname(map, "المهارات الإدارية", "المهارات الإدارية");
        registerSubjectNickname(map, "مبادئ الاقتصاد", "الاقتصاد");
        registerSubjectNickname(map, "مبادئ القانون", "القانون");
        registerSubjectNickname(map, "تطبيقات في القانون", "تطبيقات القانون");
        registerSubjectNickname(map, "تخطيط الحملات التسويقية", "تخطيط الحملات");
        registerSubjectNickname(map, "السكرتارية والإدارة المكتبية", "السكرتارية");
        registerSubjectNickname(map, "إدارة الفعاليات", "الفعاليات");
        registerSubjectNickname(map, "المهارات الرقمية", "الرقمية");
        registerSubjectNickname(map, "المهارات رقمية", "الرقمية");
        registerSubjectNickname(map, "التقنية الرقمية", "التقنية");
        registerSubjectNickname(map, "المواطنة الرقمية", "المواطنة");
        registerSubjectNickname(map, "الذكاء الاصطناعي", "الذكاء");
        registerSubjectNickname(map, "هندسة البرمجيات", "البرمجيات");
        registerSubjectNickname(map, "التصميم الهندسي", "التصميم");
        registerSubjectNickname(map, "الأمن السيبراني", "السيبراني");
        registerSubjectNickname(map, "إنترنت الأشياء", "إنترنت الأشياء");
        registerSubjectNickname(map, "علم البيانات", "البيانات");
        registerSubjectNickname(map, "الهندسة", "الهندسة");
        registerSubjectNickname(map, "الدراسات الاجتماعية", "اجتماعيات");
        registerSubjectNickname(map, "الدراسات النفسية والاجتماعية", "اجتماعيات");
        registerSubjectNickname(map, "علم البيئة", "البيئة");
        registerSubjectNickname(map, "مبادئ العلوم الصحية", "العلوم الصحية");
        registerSubjectNickname(map, "الرعاية الصحية", "الرعاية الصحية");
        registerSubjectNickname(map, "التربية الصحية", "التربية الصحية");
        registerSubjectNickname(map, "أنظمة جسم الإنسان", "جسم الإنسان");
        registerSubjectNickname(map, "التربية البدنية والدفاع عن النفس", "البدنية");
        registerSubjectNickname(map, "التربية الصحية والبدنية", "البدنية");
        registerSubjectNickname(map, "اللياقة والثقافة الصحية", "اللياقة");
        registerSubjectNickname(map, "المهارات الحياتية والأسرية", "الحياتية");
        registerSubjectNickname(map, "المهارات الحياتية", "الحياتية");
        registerSubjectNickname(map, "اللغة الإنجليزية", "الإنجليزية");
        registerSubjectNickname(map, "اللغة الصينية", "الصينية");
        registerSubjectNickname(map, "التربية الفنية", "الفنية");
        registerSubjectNickname(map, "التفكير الناقد", "التفكير");
        registerSubjectNickname(map, "البحث ومصادر المعلومات", "البحث");
        registerSubjectNickname(map, "التربية المهنية", "المهنية");
        registerSubjectNickname(map, "الفنون", "الفنون");
        registerSubjectNickname(map, "النشاط", "النشاط");

        return map;
    }

    /**
     * Keys are stored only in normalized form, so every lookup must use
     * normalizeSubjectNicknameKey too; a name that normalizes to nothing is not stored.
     */
    private static void registerSubjectNickname(Map<String, String> map, String subjectName, String nickname) {
        String normalizedSubject = normalizeSubjectNicknameKey(subjectName);
        if (!normalizedSubject.isEmpty()) {
            map.put(normalizedSubject, nickname);
        }
    }

    /**
     * Combines the space cleanup of cleanSpacesOnly with the letter folding of
     * normalizeArabicForMatch and returns "" for null or blank input. Example: "أصولُ الفقه" with
     * a no-break space between the words loses the damma and turns أ into ا, giving "اصول الفقه",
     * which is the key registered for أصول الفقه.
     */
    private static String normalizeSubjectNicknameKey(String value) {
        if (value == null) return "";

        String s = value;

        // Normalize common Unicode spaces/invisible marks first
        s = s.replace("\u00A0", " ")
             .replace("\u2007", " ")
             .replace("\u202F", " ")
             .replace("\u200B", "")
             .replace("\uFEFF", "")
             .replace("\u200F", " ")
             .replace("\u200E", " ")
             .replace("\u0640", "") // tatweel/kashida
             .trim()
             .replaceAll("\\s+", " ");

        // Returns early so the regex passes below never run on blank text.
        if (s.isEmpty()) return "";

        // Remove common Arabic diacritics
        s = s.replaceAll("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]", "");

        // Normalize common Arabic letter variants and characters
        s = s.replace('أ', 'ا')
             .replace('إ', 'ا')
             .replace('آ', 'ا')
             .replace('ى', 'ي')
             .replace('ؤ', 'و')
             .replace('ئ', 'ي')
             .replace("ء", "")
             .replaceAll("\\s+", " ");

        return s.trim().replaceAll("\\s+", " ");
    }

    /**
     * Reads a rank from the first row whose label matches and whose value is above zero.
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
     * Pairs a resolved period id with the cell its title came from. That cell becomes
     * ImportLayout.titleCell, which isWorkbookStructureValid checks and importSheet reads again.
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
     * Tries the candidate cells in order and returns the first one whose non-blank text
     * resolvePeriod accepts. Text that names no semester makes resolvePeriod throw; that exception
     * is swallowed and the next candidate is tried. Null means no cell matched, and resolveLayout
     * turns that into a null layout. Example: on a primary sheet with E15 blank and a semester
     * title in K15, the match is K15.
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
        // E13 is tried first and used only when SchoolContext.isFinalPeriod says its period is a
        // final one. An E13 title for a regular period, or one resolvePeriod rejects, falls
        // through to the A4/O14 route.
        if (sheet == null) return null;
        CellAddress finalTitleCell = new CellAddress("E13");
        String finalTitle = cleanSpacesOnly(getString(sheet, finalTitleCell.getRow(), finalTitleCell.getColumn()));
        if (!finalTitle.isEmpty()) {
            try {
                int periodId = resolvePeriod(finalTitle);
                if (SchoolContext.isFinalPeriod(periodId)) {
                    return new PeriodMatch(periodId, finalTitleCell);
                }
            } catch (Exception ignored) {}
        }

        CellAddress noticeCell = new CellAddress("O14");
        CellAddress semesterCell = new CellAddress("A4");
        String noticeText = cleanSpacesOnly(getString(sheet, noticeCell.getRow(), noticeCell.getColumn()));
        String semesterText = cleanSpacesOnly(getString(sheet, semesterCell.getRow(), semesterCell.getColumn()));
        // With both cells blank there is nothing to read, and null means no layout. If only one
        // cell has text, resolveSecondaryRegularPeriod may throw; that exception is not caught
        // here and surfaces as the import error message.
        if (noticeText.isEmpty() && semesterText.isEmpty()) {
            return null;
        }
        int periodId = resolveSecondaryRegularPeriod(semesterText, noticeText);
        // Whichever cell holds text becomes titleCell, O14 first, so the later title check in
        // isWorkbookStructureValid finds text here.
        CellAddress sourceCell = !noticeText.isEmpty() ? noticeCell : semesterCell;
        return new PeriodMatch(periodId, sourceCell);
    }

    /**
     * Unlike resolvePeriod, this needs both a semester word and a period word and has no
     * whole-semester result. Semester 1 with period 1 or 2 gives 1 or 2, semester 2 gives 4 or 5,
     * and anything else throws. Example: A4 "الفصل الدراسي الثاني" and O14 "الفترة الأولى"
     * normalize to text containing الثاني and اولي, which gives 4.
     */
    private int resolveSecondaryRegularPeriod(String semesterText, String noticeText) {
        String semester = normalizeArabicForMatch(cleanSpacesOnly(semesterText));
        String notice = normalizeArabicForMatch(cleanSpacesOnly(noticeText));

        // These are plain substring tests, so الاول anywhere in A4 counts. The first semester is
        // checked before the second.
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
     * Maps a sheet to the fixed cell addresses of its template. The period is read first because
     * final and regular reports put the same fields in different cells, and secondary sheets also
     * pick columns by grade year. Null means no period title was found, which callers treat as an
     * invalid file. Rows and columns are zero-based indexes from CellAddress, so "AD26" gives
     * column 29 and row 25.
     */
    private ImportLayout resolveLayout(Sheet sheet, SchoolStage expectedStage) {
        if (sheet == null) return null;
        if (expectedStage == SchoolStage.SECONDARY) {
            PeriodMatch pm = resolveSecondaryPeriodMatch(sheet);
            if (pm == null) return null;
            if (SchoolContext.isFinalPeriod(pm.periodId)) {
                return new ImportLayout(
                        SchoolStage.SECONDARY, pm.periodId, true, false, pm.titleCell,
                        new CellAddress("AB7"), new CellAddress("U17"), new CellAddress("E13"), new CellAddress("T18"),
                        new CellAddress("AB9"), new CellAddress("G21"), new CellAddress("Y18"), new CellAddress("R14"),
                        null, new CellAddress("AD26").getColumn(), new CellAddress("AD26").getRow(),
                        new CellAddress("I26").getColumn(), new CellAddress("F26").getColumn(),
                        "التقدير", null, null, null, null
                );
            }
            // A6 names the grade year. Second year uses X7, X9 and S24; third year uses Y7, Y9 and
            // U24 or W24. Anything else, including a blank A6, uses W7, W9 and Q24.
            String stageText = cleanSpacesOnly(getString(sheet, new CellAddress("A6").getRow(), new CellAddress("A6").getColumn()));
            String normalized = normalizeArabicForMatch(stageText);
            // ثانوي matches both الثانوي and ثانوي. الثاني is not a substring of الثانوي, so a
            // first-year title does not set isSecond.
            boolean isSecond = normalized.contains("الثاني") && normalized.contains("ثانوي");
            boolean isThird = normalized.contains("الثالث") && normalized.contains("ثانوي");
            String deptCell = isThird ? "Y7" : (isSecond ? "X7" : "W7");
            String schoolCell = isThird ? "Y9" : (isSecond ? "X9" : "W9");
            // For the third year the subject column depends on the period: periods 2 and 5, the
            // second period of each semester in resolvePeriod's numbering, start at U24, and the
            // others start at W24.
            String subjectStart = isThird
                    ? (pm.periodId == 2 || pm.periodId == 5 ? "U24" : "W24")
                    : (isSecond ? "S24" : "Q24");
            // Regular secondary layout: scores come from column C with no grade column, and the
            // table stops before المجموع. Attendance and behavior are searched below the table
            // with labels in column E and values in B; behavior adds up its two labels.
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
        // Primary sheets come in two templates, told apart by where the period title sits: E15 for
        // one, K15 or F15 for the other, which shares its cells with the middle stage.
        if (expectedStage == SchoolStage.PRIMARY) {
            PeriodMatch pm = findPeriodMatch(sheet, new CellAddress("E15"), new CellAddress("K15"), new CellAddress("F15"));
            if (pm == null) return null;
            boolean isFinal = SchoolContext.isFinalPeriod(pm.periodId);
            // The E15 template reads the year and the title from the same cell and has no
            // attendance, behavior or rank rules. It stops at التقدير only in final periods, so in
            // a regular period detectDynamicTableRange alone ends the table.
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
            // Final and regular reports differ in addresses and rules. Final ones read the school
            // type alone from AE22 instead of type and gender from AB21, stop at التقدير العام,
            // and find rank labels in L instead of J. Attendance and behavior rules exist only for
            // regular periods.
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

        // Middle stage: only K15 and F15 are tried, then the same addresses as the primary K15/F15
        // template are used.
        PeriodMatch pm = findPeriodMatch(sheet, new CellAddress("K15"), new CellAddress("F15"));
        if (pm == null) return null;
        boolean isFinal = SchoolContext.isFinalPeriod(pm.periodId);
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

    /**
     * Fills the stage label and the leader and counselor fields from the lowest school_id row.
     * With no school row the stage label is cleared and the text fields keep their text. Errors
     * are only printed.
     */
    private void loadSchoolInfo() {
        try (Connection conn = SqliteConnection.connect();
             PreparedStatement ps = conn.prepareStatement(buildLoadSchoolSql(conn));
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                String stageName = rs.getString("stage_name");
                stageLabel.setText(arabicStageName(stageName));

                // leader
                if (leaderField != null) {
                    // When buildLoadSchoolSql left the column out, getString throws on the missing
                    // column and the field is emptied instead.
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

    /**
     * Selects leader and counselor only when the schools table has them, so the query also runs on
     * databases without those columns. The LEFT JOIN keeps a school whose stage_id has no stages
     * row; stage_name is then null and arabicStageName shows nothing.
     */
    private String buildLoadSchoolSql(Connection conn) {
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

    /**
     * Builds an alert owned by the page's window when one is found. Styling and the icon handler
     * are applied before returning, so callers only need to show it.
     */
    private Alert createStyledAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.setGraphic(null);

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

    /**
     * Colors the buttons by alert type: red for errors, orange for warnings and confirmations,
     * green for information, blue otherwise. Cancel buttons always get a fixed light style. The
     * pane is fixed at 420 pixels wide and laid out right to left for Arabic text.
     */
    private void styleAlert(Alert alert, Alert.AlertType type) {
        DialogPane pane = alert.getDialogPane();

        String accent = "#3566b8";
        if (type == Alert.AlertType.ERROR)
            accent = "#d64545";
        else if (type == Alert.AlertType.WARNING || type == Alert.AlertType.CONFIRMATION)
            accent = "#d97706";
        else if (type == Alert.AlertType.INFORMATION)
            accent = "#1f7a5a";

        pane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        pane.setHeader(null);
        pane.setGraphic(null);

        pane.setPrefWidth(420);
        pane.setMinWidth(420);
        pane.setMaxWidth(420);

        pane.setStyle(
                "-fx-background-color: linear-gradient(to bottom, #ffffff, #f8fbff);" +
                        "-fx-background-radius: 18;" +
                        "-fx-border-color: #dbe6f2;" +
                        "-fx-border-radius: 18;" +
                        "-fx-padding: 20;" +
                        "-fx-font-family: 'Cairo';");

        // lookup returns null when no content label is found, and the label styling is then
        // skipped.
        Label contentLabel = (Label) pane.lookup(".content.label");
        if (contentLabel != null) {
            contentLabel.setWrapText(true);
            contentLabel.setMaxWidth(Double.MAX_VALUE);
            contentLabel.setAlignment(Pos.CENTER);
            contentLabel.setStyle(
                    "-fx-font-family: 'Cairo';" +
                            "-fx-font-size: 17px;" +
                            "-fx-text-fill: #1f2937;" +
                            "-fx-font-weight: bold;" +
                            "-fx-alignment: center;");
        }

        for (ButtonType bt : pane.getButtonTypes()) {
            Button btn = (Button) pane.lookupButton(bt);
            if (btn != null) {
                boolean isCancel = (bt == ButtonType.CANCEL);

                btn.setStyle(
                        "-fx-font-family: 'Cairo';" +
                                "-fx-background-color: " + (isCancel ? "#eef3f8" : accent) + ";" +
                                "-fx-text-fill: " + (isCancel ? "#334155" : "white") + ";" +
                                "-fx-font-size: 14px;" +
                                "-fx-font-weight: bold;" +
                                "-fx-background-radius: 12;" +
                                "-fx-border-radius: 12;" +
                                "-fx-padding: 9 22 9 22;" +
                                "-fx-cursor: hand;");
            }
        }
    }

    /**
     * The icon is added in the shown handler, where the alert's own window is read from its scene.
     * A missing resource only prints a message.
     */
    private void applyAppIcon(Alert alert) {
        alert.setOnShown(e -> {
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();

            boolean loaded = tryLoadAlertIcon(stage, "/Pictures/icon.png");

            if (!loaded) {
                System.err.println("App icon not found for alert stage.");
            }
        });
    }

    /**
     * Returns false when getResourceAsStream gives null or the image fails to load. The stream is
     * closed after the Image has read it.
     */
    private boolean tryLoadAlertIcon(Stage stage, String path) {
        try (InputStream is = getClass().getResourceAsStream(path)) {
            if (is == null) return false;
            stage.getIcons().add(new Image(is));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Called by the dashboard with itself; until then, imports and saves run without its loader.
     */
    @Override
    public void setMainController(MainDashboardController controller) {
        this.mainController = controller;
    }

    @FXML
    private void onChoosePrimaryFiles() {
        chooseFilesForStage(SchoolStage.PRIMARY, "الابتدائية");
    }

    @FXML
    private void onChooseMiddleFiles() {
        chooseFilesForStage(SchoolStage.MIDDLE, "المتوسطة");
    }

    @FXML
    private void onChooseSecondaryFiles() {
        chooseFilesForStage(SchoolStage.SECONDARY, "الثانوية");
    }

    /**
     * Lets the user pick several .xls or .xlsx files and imports them all for the given stage in
     * one transaction, so they are committed together or rolled back together. Cancelling the
     * chooser or choosing nothing leaves everything unchanged. After a commit, the status label
     * and the school info are refreshed.
     */
    private void chooseFilesForStage(SchoolStage targetStage, String stageTitle) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters()
                .add(new FileChooser.ExtensionFilter("Excel Files", "*.xls", "*.xlsx"));

        Stage stage = resolveWindowStage();

        List<File> files = chooser.showOpenMultipleDialog(stage);
        if (files == null || files.isEmpty())
            return;

        // Set before importing, so the selection count is shown even if the import fails.
        setStatusMessage("تم اختيار " + files.size() + " ملف لمرحلة " + stageTitle);

        // Without a main controller the import runs inline in this handler, so its UI calls need
        // no Platform.runLater.
        if (mainController == null) {
            try (Connection conn = SqliteConnection.connect()) {
                // Auto-commit is turned off so every file's deletes and inserts stay in a single
                // transaction.
                conn.setAutoCommit(false);
                try {
                    for (File file : files) {
                        importExcelFile(conn, file, targetStage);
                    }
                    conn.commit();
                } catch (Exception ex) {
                    try {
                        conn.rollback();
                    } catch (Exception ignored) {
                    }
                    // Rethrown so the outer catch shows the error; the rollback has already undone
                    // every file of the batch.
                    throw ex;
                }
                setStatusMessage("تم إدراج " + files.size() + " ملف لمرحلة " + stageTitle);
                loadSchoolInfo();
            } catch (Exception e) {
                e.printStackTrace();
                showAlert(Alert.AlertType.ERROR, "خطأ", resolveImportErrorMessage(e, stageTitle));
            }
            return;
        }

        // With a main controller the same work goes through runWithLoader. Every UI update below
        // is posted with Platform.runLater so it runs on the FX application thread.
        mainController.runWithLoader(() -> {
            try (Connection conn = SqliteConnection.connect()) {
                conn.setAutoCommit(false);
                try {
                    for (File file : files) {
                        importExcelFile(conn, file, targetStage);
                    }
                    conn.commit();

                    Platform.runLater(() -> {
                        setStatusMessage("تم إدراج " + files.size() + " ملف لمرحلة " + stageTitle);
                        loadSchoolInfo();
                    });
                } catch (Exception ex) {
                    // Any failure, whether from a later file or from the commit, rolls back all
                    // files. The alert shows the exception's own message when it has one.
                    try {
                        conn.rollback();
                    } catch (Exception ignored) {
                    }
                    ex.printStackTrace();
                    Platform.runLater(() -> showAlert(Alert.AlertType.ERROR, "خطأ", resolveImportErrorMessage(ex, stageTitle)));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Reached when connecting or switching off auto-commit fails, so the message
                // mentions only the database connection.
                Platform.runLater(() -> showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر الاتصال بقاعدة البيانات."));
            }
        });
    }

    /**
     * Returns the window of the first injected button already placed in a scene: the three import
     * buttons first, then clear, then save. Null when none is, in which case dialogs open without
     * an owner.
     */
    private Stage resolveWindowStage() {
        if (choosePrimaryFilesButton != null && choosePrimaryFilesButton.getScene() != null) {
            return (Stage) choosePrimaryFilesButton.getScene().getWindow();
        }
        if (chooseMiddleFilesButton != null && chooseMiddleFilesButton.getScene() != null) {
            return (Stage) chooseMiddleFilesButton.getScene().getWindow();
        }
        if (chooseSecondaryFilesButton != null && chooseSecondaryFilesButton.getScene() != null) {
            return (Stage) chooseSecondaryFilesButton.getScene().getWindow();
        }
        if (clearDataButton != null && clearDataButton.getScene() != null) {
            return (Stage) clearDataButton.getScene().getWindow();
        }
        if (saveButton != null && saveButton.getScene() != null) {
            return (Stage) saveButton.getScene().getWindow();
        }
        return null;
    }

    private String getStageDisplayName(SchoolStage stage) {
        return switch (stage) {
            case PRIMARY -> "الابتدائية";
            case MIDDLE -> "المتوسطة";
            case SECONDARY -> "الثانوية";
            default -> "غير معروفة";
        };
    }

    /**
     * Import code throws RuntimeExceptions carrying user-facing Arabic messages, so those are
     * shown as they are. A null or blank message falls back to a generic text naming the stage.
     */
    private String resolveImportErrorMessage(Exception ex, String stageTitle) {
        String message = ex == null ? null : ex.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return "حدث خطأ أثناء إدراج ملفات مرحلة " + stageTitle + ".";
        }
        return message;
    }

    /**
     * Imports one workbook. It checks the first sheet against the expected stage, takes that
     * sheet's period and layout for every sheet, gathers per-subject maximum scores across the
     * file, and then imports each sheet as one student. The caller owns the transaction; nothing
     * is committed here.
     */
    private void importExcelFile(Connection conn, File file, SchoolStage expectedStage) throws Exception {
        try (FileInputStream fis = new FileInputStream(file);
                Workbook wb = WorkbookFactory.create(fis)) {
            // Throws when the first sheet yields no layout or misses a required cell, so a file of
            // the wrong stage or template is rejected before any database write.
            validateWorkbookMatchesStage(file, wb, expectedStage);
        Sheet firstSheet = wb.getSheetAt(0);
        // This layout comes from the first sheet only and is passed to importSheet for every
        // sheet, so all sheets must follow the first sheet's template and period.
        ImportLayout layout = resolveLayout(firstSheet, expectedStage);
        // نتحقق من صحة هيكل الملف
        if (layout == null || !isWorkbookStructureValid(firstSheet, layout)) {
            throw new RuntimeException("الملف او الملفات المدرجة غير صحيحة");
        }

        int periodId = layout.periodId;
        // Computed before the loop because, for regular periods, importSheet uses each subject's
        // highest score in the file to decide whether that subject is marked out of 60 or out of
        // 100.
        Map<String, Double> fileSubjectMaxima = collectFileSubjectMaxima(wb, expectedStage, layout);

        // prepared statements
            try (PreparedStatement psSelectStudentIdByCode = conn.prepareStatement(
                    "SELECT student_id FROM students WHERE student_code=? ORDER BY student_id DESC LIMIT 1");
                    PreparedStatement psUpdateStudentNameByCode = conn.prepareStatement(
                            "UPDATE students SET student_name=? WHERE student_code=?");
                    PreparedStatement psInsertStudent = conn.prepareStatement(
                            "INSERT INTO students(student_code, student_name) VALUES (?,?)",
                            Statement.RETURN_GENERATED_KEYS);
                    PreparedStatement psDeleteScoresByStudentPeriod = conn.prepareStatement(
                            "DELETE FROM scores WHERE student_id=? AND period_id=?");
                    PreparedStatement psDeleteSummaryByStudentPeriod = conn.prepareStatement(
                            "DELETE FROM student_summary WHERE student_id=? AND period_id=?");
                    PreparedStatement psInsertStudentSummary = conn.prepareStatement(
                            "INSERT INTO student_summary(student_id, period_id, saf_id, fasel_id, gpa, grade, saf_rank, fasel_rank) VALUES (?,?,?,?,?,?,?,?)");
                    PreparedStatement psInsertScore = conn.prepareStatement(
                            "INSERT INTO scores(student_id, subject_name, subject_nickname, period_id, score_total, grade) VALUES (?,?,?,?,?,?)")) {

                // Holds the period|saf keys already cleared by resetSafData. It lives only for
                // this file, so the first sheet of a saf clears that saf's stored data for the
                // period and later sheets add to it.
                HashSet<String> resetDone = new HashSet<>();

                // loop sheets
                for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                    Sheet sheet = wb.getSheetAt(i);
                    // A sheet that fails the structure check throws, which aborts the whole file
                    // and, through the caller, the whole batch.
                    importSheet(
                            sheet,
                            conn,
                            periodId,
                            layout,
                            psSelectStudentIdByCode,
                            psUpdateStudentNameByCode,
                            psInsertStudent,
                            psDeleteScoresByStudentPeriod,
                            psDeleteSummaryByStudentPeriod,
                            psInsertStudentSummary,
                            psInsertScore,
                            resetDone,
                            fileSubjectMaxima);
                }
                // Secondary ranks are computed from the stored averages after every sheet is in,
                // because they depend on all students of the saf for the period.
                if (expectedStage == SchoolStage.SECONDARY) {
                    recalculateSecondaryRanks(conn, periodId);
                }
            }
        } catch (RuntimeException ex) {
            // RuntimeExceptions already carry a user-facing message, so they pass through
            // unchanged.
            throw ex;
        } catch (Exception ex) {
            // Checked exceptions, including IOException and SQLException, are replaced by one
            // message naming the file; the original exception is not kept.
            throw new RuntimeException("الملف غير صحيح أو تالف: " + file.getName());
        }
    }

    @FXML
    private void onCancel() {
        try {
            // resolveWindowStage may return null; the resulting exception is swallowed, so cancel
            // then does nothing.
            resolveWindowStage().close();
        } catch (Exception ignored) {
        }
    }

    /**
     * True for attendance, behavior and activity rows in any spelling that normalizeSubjectKey
     * folds together. These rows are kept out of the average and out of the per-subject maxima.
     */
    private boolean isSpecialSubjectName(String subjectName) {
        String s = normalizeSubjectKey(subjectName);
        return s.equals("السلوك") || s.equals("المواظبة") || s.equals("النشاط");
    }

    /**
     * Star marks on secondary subject names become spaces, which are then collapsed, so "الكيمياء
     * *" becomes "الكيمياء".
     */
    private String cleanSecondarySubjectName(String subjectName) {
        return cleanSpacesOnly(subjectName)
                .replace("ـ", "")
                .replace('*', ' ')
                .replace('✱', ' ')
                .replace('∗', ' ')
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Drops the مرتفع and منخفض qualifiers and adds tanween to the bare جيد جدا form. Example:
     * "ممتاز مرتفع" gives "ممتاز", and "جيد جدا منخفض" gives "جيد جدا" and then "جيد جداً".
     */
    private String normalizeSecondaryGradeLabel(String grade) {
        String s = cleanSpacesOnly(grade)
                .replace("ـ", "")
                .replaceAll("\\s+", " ")
                .trim();
        if (s.isEmpty())
            return s;
        s = s.replace("مرتفع", "")
                .replace("منخفض", "")
                .replaceAll("\\s+", " ")
                .trim();
        if (s.equals("جيد جدا"))
            return "جيد جداً";
        return s;
    }

    /**
     * Detects the single secondary row that holds positive behavior, distinguished behavior and
     * attendance together. ة is folded to ه so both spellings of مواظبة match, and all three words
     * must be present.
     */
    private boolean isSecondaryBehaviorAttendanceCombo(String subjectName) {
        String n = normalizeArabicForMatch(subjectName).replace('ة', 'ه');
        return n.contains("ايجابي") && n.contains("متميز") && n.contains("مواظبه");
    }

    /**
     * Builds the map key for a subject row. Any name mentioning attendance, behavior or activity
     * collapses to one fixed key, tested in that order, so "درجة السلوك الإيجابي" gives "السلوك".
     * Other names come back with diacritics removed and hamza forms unified, e.g. "الأحياء" gives
     * "الاحياء".
     */
    private String normalizeSubjectKey(String value) {
        String s = cleanSpacesOnly(value).replace("ـ", "").replaceAll("\\s+", " ").trim();
        s = normalizeArabicForMatch(s);

        // Both the ة and ه spellings are checked because normalizeArabicForMatch leaves ة
        // unchanged.
        if (s.contains("المواظبه") || s.contains("مواظبه") || s.contains("المواظبة") || s.contains("مواظبة"))
            return "المواظبة";
        if (s.contains("السلوك") || s.contains("سلوك"))
            return "السلوك";
        if (s.contains("النشاط") || s.contains("نشاط"))
            return "النشاط";

        return s;
    }

    /**
     * One parsed subject line. The score is null when the cell has no number, and the grade may be
     * empty. The score and grade are kept exactly as read, so either may be null.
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

    /**
     * Zero-based, inclusive row span of one subject table, plus the columns it was read with;
     * gradeCol is null for templates without a grade column.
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

    /**
     * Labels of rows that end or sit below the subject table. The space-free forms such as
     * ترتيبالصف match only text written without spaces, because normalizeArabicForMatch keeps
     * single spaces.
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

    /**
     * A subject row needs non-blank text that is not a summary label and is not just a number,
     * such as a serial "12".
     */
    private boolean looksLikeValidSubjectRow(String subjectName) {
        String s = cleanSpacesOnly(subjectName);
        if (s.isEmpty()) {
            return false;
        }

        if (isLikelySummaryRow(s)) {
            return false;
        }

        String n = normalizeArabicForMatch(s);

        
        if (n.matches("^\\d+$")) {
            return false;
        }

        return true;
    }  
    
 /**
  * Finds the last subject row, scanning from subjectsStartRow up to fallbackSubjectsEndRow + 12 or
  * the sheet's last row. A row counts when its subject text is valid and it has a score, a grade,
  * or is a special record. A summary label stops the scan at once, and after the first counted row
  * two empty subject cells stop it too. If nothing counted, the fallback end row is used. Example:
  * subjects in rows 35 to 44 and المجموع in row 45 give the range 35..44.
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

        
        // Empty cells before the first counted row never stop the scan, so blank lines under the
        // header are skipped. The streak resets only on a counted row, so two empty cells stop the
        // scan even when other rows lie between them.
        if (subjectName.isEmpty()) {
            emptyStreak++;
            if (lastValidRow >= 0 && emptyStreak >= 2) {
                break;
            }
            continue;
        }

        
        // Checked before the score test, so a summary row ends the table even when it has numbers
        // beside it.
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

    // Also covers a table where no row counted, since lastValidRow then stays -1.
    if (lastValidRow < start) {
        lastValidRow = fallbackSubjectsEndRow;
    }

    return new DetectedTableRange(start, lastValidRow, subjectCol, scoreCol, gradeCol);
}
     
    /**
     * Reads each row of the range into a map keyed by normalizeSubjectKey, in sheet order; a later
     * row with the same key replaces the earlier entry but keeps its position. Secondary rows get
     * extra cleaning, the shared behavior/attendance row is split in two, and a grade is derived
     * from the score where the sheet gives none.
     */
    private LinkedHashMap<String, ImportedScoreRow> extractDynamicScores(Sheet sheet,Connection conn,int stageId,int safId,String schoolType,int periodId,DetectedTableRange range) throws Exception {
    LinkedHashMap<String, ImportedScoreRow> rows = new LinkedHashMap<>();

    for (int r = range.startRow; r <= range.endRow; r++) {
        String subjectName = cleanSpacesOnly(getString(sheet, r, range.subjectCol))
                .replace("ـ", "")
                .replaceAll("\\s+", " ")
                .trim();

        // stage_id 3 is treated as the secondary stage here, the same value
        // recalculateSecondaryRanks filters on.
        if (stageId == 3) {
            subjectName = cleanSecondarySubjectName(subjectName);
        }

        if (!looksLikeValidSubjectRow(subjectName)) {
            continue;
        }

        String normalizedKey = normalizeSubjectKey(subjectName);
        // null for a blank cell or an absence mark; text without any digits reads as 0.0, not
        // null.
        Double score = getNullableNumeric(sheet, r, range.scoreCol);
        
        String subjectGrade = (range.gradeCol == null) ? "" : cleanSpacesOnly(getString(sheet, r, range.gradeCol));
        
if (stageId == 3) {
    subjectGrade = normalizeSecondaryGradeLabel(subjectGrade);
}        
        // x or × in the grade column is an absence mark.
        if (subjectGrade.equalsIgnoreCase("x") || subjectGrade.equals("×")) {
            subjectGrade = "غائب";
        }
        
String rawScoreText = cleanSpacesOnly(getString(sheet, r, range.scoreCol));
// An empty score cell, an absence mark or a dash marks the row absent, which overrides any grade
// read above.
boolean isAbsent = (rawScoreText == null || rawScoreText.trim().isEmpty() || rawScoreText.equalsIgnoreCase("x") || rawScoreText.equals("×") || rawScoreText.equals("-") || rawScoreText.equals("—"));
 if (isAbsent) {
        subjectGrade = "غائب";
    }
        
        
        // Behavior and attendance share one row; their numbers are read from column Z
        if (stageId == 3 && isSecondaryBehaviorAttendanceCombo(subjectName)) {
            // Column Z is read directly, whatever the layout's score column is. The combined row
            // itself is never stored, and with fewer than three numbers no attendance or behavior
            // entry is made. Example: Z text "20 60 95" gives behavior 20 + 60 = 80 (جيد جداً) and
            // attendance 95 (ممتاز).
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

        // Regular secondary sheets have no grade column, so the grade comes from the score on
        // gradeLabelFromPercent's scale; a score of 74 gives جيد.
        if (stageId == 3 && !SchoolContext.isFinalPeriod(periodId) && (subjectGrade == null || subjectGrade.trim().isEmpty()) && score != null) {
            subjectGrade = gradeLabelFromPercent(score);
        }
        // Special rows in any stage also get a derived grade when the sheet gives none but a score
        // exists.
        if (isSpecialSubjectName(normalizedKey) && (subjectGrade == null || subjectGrade.trim().isEmpty()) && score != null) {
            subjectGrade = gradeLabelFromPercent(score);
        }
        rows.put(normalizedKey, new ImportedScoreRow(subjectName, score, subjectGrade));
    }

    return rows;
}
   
    /**
     * Rejects a workbook with no sheets, and one whose first sheet gives no layout or lacks a
     * required cell.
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
 * Recomputes dense ranks from the stored gpa values for every secondary saf in the period, since
 * secondary layouts carry no rank rules. Ranks are cleared first, so students whose gpa is null
 * end with null ranks. Each rank is one plus the number of distinct higher gpas: gpas 95, 95 and
 * 90 give ranks 1, 1 and 2.
 */
private void recalculateSecondaryRanks(Connection conn, int periodId) throws Exception {
    try (PreparedStatement ps = conn.prepareStatement("UPDATE student_summary SET saf_rank = NULL, fasel_rank = NULL WHERE period_id = ? AND saf_id IN (SELECT saf_id FROM safs WHERE stage_id = 3)")) {
        ps.setInt(1, periodId);
        ps.executeUpdate();
    }

    // saf_rank ranks a student within the whole saf for the period.
    try (PreparedStatement ps = conn.prepareStatement("UPDATE student_summary AS ss SET saf_rank = (    SELECT COUNT(DISTINCT ss2.gpa) + 1     FROM student_summary ss2     WHERE ss2.period_id = ss.period_id       AND ss2.saf_id = ss.saf_id       AND ss2.gpa IS NOT NULL       AND ss.gpa IS NOT NULL       AND ss2.gpa > ss.gpa) WHERE ss.period_id = ? AND ss.saf_id IN (SELECT saf_id FROM safs WHERE stage_id = 3) AND ss.gpa IS NOT NULL")) {
        ps.setInt(1, periodId);
        ps.executeUpdate();
    }

    // fasel_rank uses the same count, limited to students in the same saf and fasel.
    try (PreparedStatement ps = conn.prepareStatement("UPDATE student_summary AS ss SET fasel_rank = (    SELECT COUNT(DISTINCT ss2.gpa) + 1     FROM student_summary ss2     WHERE ss2.period_id = ss.period_id       AND ss2.saf_id = ss.saf_id       AND ss2.fasel_id = ss.fasel_id       AND ss2.gpa IS NOT NULL       AND ss.gpa IS NOT NULL       AND ss2.gpa > ss.gpa) WHERE ss.period_id = ? AND ss.saf_id IN (SELECT saf_id FROM safs WHERE stage_id = 3) AND ss.gpa IS NOT NULL")) {
        ps.setInt(1, periodId);
        ps.executeUpdate();
    }
}



/**
 * Imports one sheet as one student, and the order of steps matters. The school and stage are
 * resolved, the saf is found and its period data cleared once per file, and the fasel is fetched
 * or created after that clearing. Only then are the student's old scores and summary replaced.
 * When the student name is blank it returns without writing scores, but the school update and any
 * clearing have already run.
 */
private void importSheet(Sheet sheet,Connection conn,int periodId,ImportLayout layout,PreparedStatement psSelectStudentIdByCode,
PreparedStatement psUpdateStudentNameByCode,PreparedStatement psInsertStudent,PreparedStatement psDeleteScoresByStudentPeriod,PreparedStatement psDeleteSummaryByStudentPeriod,PreparedStatement psInsertStudentSummary,PreparedStatement psInsertScore,Set<String> resetDone,Map<String, Double> fileSubjectMaxima) throws Exception {

    
    // Every sheet must have the required cells at the first sheet's layout positions; one failing
    // sheet aborts the file.
    if (layout == null || !isWorkbookStructureValid(sheet, layout))
        throw new RuntimeException("الملف او الملفات المدرجة غير صحيحة");

    String stageText = getString(sheet, layout.stageCell.getRow(), layout.stageCell.getColumn());
    String schoolName = getString(sheet, layout.schoolCell.getRow(), layout.schoolCell.getColumn());
    String educationDepartment = getString(sheet, layout.deptCell.getRow(), layout.deptCell.getColumn());
    String academicYear = getString(sheet, layout.yearCell.getRow(), layout.yearCell.getColumn());
                

String safNameOverride = null;

// Primary titles may embed the academic year and the grade. A value derived from the title
// replaces the year cell's text, and a derived grade replaces the stage cell as the saf name.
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

    // Each layout sets at most one of these two cells. typeOnlyCell gives the school type alone,
    // and genderTypeCell gives type and gender. With neither, schoolType stays empty and
    // upsertSchool stores general.
    if (layout.typeOnlyCell != null) {
        String[] parsed = parseSchoolTypeAndGender(getString(sheet, layout.typeOnlyCell.getRow(), layout.typeOnlyCell.getColumn()), false);
        schoolType = parsed[0];
    }

    if (layout.genderTypeCell != null) {
        String[] parsed = parseSchoolTypeAndGender(getString(sheet, layout.genderTypeCell.getRow(), layout.genderTypeCell.getColumn()), true);
        schoolType = parsed[0];
        gender = parsed[1];
    }
    

    // stage_id comes from the stage cell's text, not from the button the user pressed;
    // resolveStage falls back to Secondary.
    int stageId = resolveStage(conn, stageText);
    // Every sheet rewrites the single school row, so the values of the last sheet imported remain.
    upsertSchool(conn, schoolName, stageId, schoolType, educationDepartment, gender, academicYear);

    
    String safName;
    // Final secondary sheets name the grade only inside the E13 title, so the saf name is derived
    // from that title.
    if (layout.stage == SchoolStage.SECONDARY && layout.finalPeriod && layout.titleCell != null) {
        
        safName = deriveSecondarySafFromTitle(getString(sheet, layout.titleCell.getRow(), layout.titleCell.getColumn()));
    } else {
        safName = (safNameOverride != null)
                ? safNameOverride
                : getString(sheet, layout.stageCell.getRow(), layout.stageCell.getColumn());
    }

    
    String faselText = getString(sheet, layout.faselCell.getRow(), layout.faselCell.getColumn());

    // The saf must already exist; findSafId throws when nothing matches, which aborts the import.
    int safId = findSafId(conn, stageId, cleanSpacesOnly(safName));

    // The key is period|saf, for example 2|7. Clearing runs before getOrCreateFasel because
    // resetSafData deletes fasels that no summary references, which would include a fasel created
    // just before.
    String resetKey = periodId + "|" + safId;
    if (!resetDone.contains(resetKey)) {
        resetSafData(conn, periodId, safId);
        resetDone.add(resetKey);
    }

    
    // A blank fasel cell means fasel 1; text that is not an integer throws NumberFormatException.
    int faselId = getOrCreateFasel(conn, safId, cleanSpacesOnly(faselText));

    // Removes a leading اسم الطالب label with an optional colon, so a cell holding "اسم الطالب:
    // ..." keeps only the name.
    String studentName = getString(sheet, layout.nameCell.getRow(), layout.nameCell.getColumn())
            .replaceFirst("(?i)^اسم\\s*الطالب\\s*[:：]?\\s*", "")
            .replaceAll("\\s+", " ")
            .trim();

    String studentCodeText = cleanSpacesOnly(getString(sheet, layout.codeCell.getRow(), layout.codeCell.getColumn()));
    if (studentCodeText.isEmpty()) {
        studentCodeText = "SHEET:" + sheet.getSheetName();
    }

    // A name cell holding only the label is empty at this point, and the sheet then adds no
    // student, scores or summary.
    if (studentName.isEmpty()) {
        return;
    }
    // The fallback end is the sheet's last row, so the scan can reach the end of the sheet.
    DetectedTableRange detectedRange = detectDynamicTableRange(
            sheet,
            layout.subjectsStartRow,
            sheet.getLastRowNum(),
            layout.subjectCol,
            layout.scoreCol,
            layout.gradeCol
    );

    // Layouts with a stop label cut the table at the first subject cell containing that label,
    // which can move the end row in either direction.
    if (layout.stopLabel != null && !layout.stopLabel.trim().isEmpty()) {
        detectedRange = trimRangeByStopLabel(sheet, detectedRange, layout.stopLabel);
    }

    LinkedHashMap<String, ImportedScoreRow> scoreRows = extractDynamicScores(sheet, conn, stageId, safId, schoolType, periodId, detectedRange);
    

    // Adds attendance and behavior from the cells below the table or, for final secondary sheets,
    // from the combined row.
    appendSpecialRowsFromNotes(scoreRows, sheet, detectedRange.endRow, layout);

    // Ranks are searched from the last table row downward. Secondary layouts have no rank rules,
    // so both values are null here and recalculateSecondaryRanks fills them later.
    Integer safRank = readRankValue(sheet, detectedRange.endRow, layout.safRankRule);
    Integer faselRank = readRankValue(sheet, detectedRange.endRow, layout.faselRankRule);

    // Finds the student by code and updates the name, or inserts a new student.
    int studentDbId = getOrCreateStudentId(psSelectStudentIdByCode,
            psUpdateStudentNameByCode,
            psInsertStudent,
            studentCodeText,
            studentName);

    // The student's old scores and summary for this period are deleted, so a re-import replaces
    // them instead of adding duplicates.
    psDeleteScoresByStudentPeriod.setInt(1, studentDbId);
    psDeleteScoresByStudentPeriod.setInt(2, periodId);
    psDeleteScoresByStudentPeriod.executeUpdate();

    psDeleteSummaryByStudentPeriod.setInt(1, studentDbId);
    psDeleteSummaryByStudentPeriod.setInt(2, periodId);
    psDeleteSummaryByStudentPeriod.executeUpdate();

    // Makes sure the statement shared across sheets starts this sheet with an empty batch.
    psInsertScore.clearBatch();

    double normalSum100 = 0;
    int normalCount = 0;

    for (ImportedScoreRow row : scoreRows.values()) {
        if (row.score != null && !isSpecialSubjectName(row.subjectName)) {
            // The maximum is taken over the whole file for this subject, not from this student's
            // score. Example: if the top score for a subject in the file is 58, the maximum is 60
            // and a score of 52 counts as 92; if the top score is 95, scores stay as they are.
            double maxScore = resolveMaxScoreForPeriod(fileSubjectMaxima.get(normalizeSubjectKey(row.subjectName)), periodId);
            // Scores out of at most 60 get 40 added to place them on the 100 scale
            double score100 = maxScore <= 60 ? row.score + 40 : row.score;
            // Clamped to 0..100, so a score above 60 in a 60-point subject, or a negative score,
            // cannot push the average out of range.
            if (score100 < 0) {
                score100 = 0;
            }
            if (score100 > 100) {
                score100 = 100;
            }

            normalSum100 += score100;
            normalCount++;
        }

        // Every row is stored, including special rows and rows without a score, with the raw score
        // as read rather than the 100-scale value.
        addScoreBatchRow(psInsertScore,studentDbId,periodId,row.subjectName,row.score,row.grade);
    }

    psInsertScore.executeBatch();

    Double gpa = null;
    String summaryGrade = "";

    // Final periods take the average and overall grade printed on the sheet. No fallback cells are
    // passed, so either value may stay empty when its label is not found.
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
        // Regular periods average the 100-scale scores of non-special subjects, rounded to two
        // decimals: 92, 85 and 80 give 257 / 3 = 85.666..., stored as 85.67 with grade جيد جداً.
        // With no scored subject, gpa and grade stay null.
        if (normalCount > 0) {
            gpa = normalSum100 / normalCount;
            gpa = Math.round(gpa * 100.0) / 100.0;
        }
        if (gpa != null) {
            summaryGrade = gradeLabelFromPercent(gpa);
        }
    }

    // A null gpa, grade or rank is written as SQL NULL, and an empty grade string also counts as
    // missing.
    psInsertStudentSummary.setInt(1, studentDbId);
    psInsertStudentSummary.setInt(2, periodId);
    psInsertStudentSummary.setInt(3, safId);
    psInsertStudentSummary.setInt(4, faselId);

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
     * A sheet fits a layout only when its title, school, student code, student name and first
     * subject cells are all non-blank.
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

    /**
     * Searches a label column for any of the given labels and reads the number in the value column
     * of the same row. When sumMatches is false the first row with a number wins; when true every
     * matching row is added up.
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
     * Scans from the table start to the end of the sheet, not only the detected range, for the
     * first subject cell containing the stop label. The table then ends on the row above it, and
     * never before startRow. Example: start 25 with التقدير found in row 33 gives 25..32. With no
     * match the range is returned unchanged.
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

    /**
     * For final secondary sheets, attendance and behavior come from the first combined row in the
     * table, and the method returns after that row even when Z holds fewer than three numbers.
     * Other layouts search below the table, only for entries still missing and only when the
     * matching rule exists.
     */
    private void appendSpecialRowsFromNotes(LinkedHashMap<String, ImportedScoreRow> rows, Sheet sheet, int tableEndRow, ImportLayout layout) {
        if (layout.finalPeriod && layout.stage == SchoolStage.SECONDARY) {
            for (int r = layout.subjectsStartRow; r <= tableEndRow; r++) {
                String subjectName = cleanSecondarySubjectName(cleanSpacesOnly(getString(sheet, r, layout.subjectCol)));
                if (isSecondaryBehaviorAttendanceCombo(subjectName)) {

                    // normalizeSubjectKey maps the combined name to the attendance key, because
                    // attendance is tested first, so this removes any attendance entry before both
                    // entries are added again.
                    rows.remove(normalizeSubjectKey(subjectName));
                    int zCol = new CellAddress("Z1").getColumn();

                    String raw = getString(sheet, r, zCol);
                    List<Double> nums = extractNumbers(raw);

                    if (nums.size() >= 3) {

                        Double behavior = nums.get(0) + nums.get(1);

                        Double attendance = nums.get(2);

                        rows.put("المواظبة", new ImportedScoreRow("المواظبة", attendance, gradeLabelFromPercent(attendance)));
                        rows.put("السلوك", new ImportedScoreRow("السلوك", behavior, gradeLabelFromPercent(behavior)));
                    }
                    return;
                }
            }
            return;
        }

        // The search starts on the row after the table, and a value the table already gave under
        // that key is kept.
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

    /**
     * Looks from startRow through startRow + 20. With sumMatches false, the first matching row
     * with a number is returned; with sumMatches true, all matching rows add up, so 4 and 76 give
     * 80. A matching label whose value cell is blank or an absence mark is skipped, and null means
     * no row gave a number.
     */
    private Double findScoreByLabels(Sheet sheet, int startRow, SearchRule rule) {
        if (rule == null) return null;
        Double total = null;
        int maxRow = Math.min(sheet.getLastRowNum(), startRow + 20);
        for (int r = startRow; r <= maxRow; r++) {
            String label = cleanSpacesOnly(getString(sheet, r, rule.labelCol));
            if (label.isEmpty() || !textContainsAny(label, rule.labels)) continue;
            Double value = getNullableNumeric(sheet, r, rule.valueCol);
            if (value == null) continue;

            if (!rule.sumMatches) return value;

            total = (total == null ? 0.0 : total) + value;
        }
        return total;
    }

    /**
     * Looks from startRow through startRow + 25 for the rule's label and returns the first value
     * above zero, rounded, so 3.0 gives 3. Zero or blank values keep the search going, and null
     * means no rank was found.
     */
    private Integer readRankValue(Sheet sheet, int startRow, RankRule rule) {
        if (rule == null) return null;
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
        return nums.size() == 1 ? nums.get(0) : nums.get(0) + nums.get(1);
    }

    /**
     * Adds one scores row to the batch, using the nickname from SUBJECT_NICKNAME_MAP or the
     * cleaned name when none is registered. A null score or an empty grade is stored as NULL.
     */
    private void addScoreBatchRow(PreparedStatement psInsertScore, int studentDbId, int periodId, String subjectName, Double score, String grade) throws Exception {
        String subjectNickname = getSubjectNickname(subjectName);
        psInsertScore.setInt(1, studentDbId);
        psInsertScore.setString(2, subjectName);
        psInsertScore.setString(3, subjectNickname);
        psInsertScore.setInt(4, periodId);

        if (score == null) psInsertScore.setNull(5, Types.REAL);
        else psInsertScore.setDouble(5, score);

        if (grade == null || grade.isEmpty()) psInsertScore.setNull(6, Types.VARCHAR);
        else psInsertScore.setString(6, grade);

        psInsertScore.addBatch();
    }

    /**
     * Returns null for blank cells and for the absence marks ×, x, - and —. Any other cell goes
     * through getNumeric, so text without a number yields 0.0.
     */
    private Double getNullableNumeric(Sheet sheet, int r, int c) {
        String raw = getString(sheet, r, c);
        if (raw == null || raw.trim().isEmpty()) return null;
        if (raw.equals("×") || raw.equalsIgnoreCase("x") || raw.equals("-") || raw.equals("—")) return null;
        return getNumeric(sheet, r, c);
    }

    /**
     * Returns every number in the text, in order, after Arabic-Indic and extended digits become
     * ASCII and grouping commas are dropped. Example: "٢٠ ٦٠ ٩٥" gives [20.0, 60.0, 95.0].
     */
    private List<Double> extractNumbers(String text) {
        ArrayList<Double> out = new ArrayList<>();
        String normalized = normalizeNumberText(cleanSpacesOnly(text));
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
     * The select returns the highest student_id for the code, and the name update changes every
     * row with that code. After an insert the generated key is used; if the driver returns none,
     * the code is selected again, and a miss after that throws.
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

    /**
     * Final periods are always out of 100. For regular periods, a subject whose highest score in
     * the file is 60 or less is taken as out of 60, otherwise out of 100, and a subject missing
     * from the maxima defaults to 100.
     */
    private double resolveMaxScoreForPeriod(Double observedMax, int periodId) {
        if (SchoolContext.isFinalPeriod(periodId)) return 100.0;
        if (observedMax == null) return 100.0;
        return observedMax <= 60.0 ? 60.0 : 100.0;
    }

    /**
     * Returns each subject's highest score across all sheets of the file, keyed by
     * normalizeSubjectKey. Unlike the import loop, each sheet resolves its own layout here, and
     * sheets of another period or failing the structure check are skipped. Special rows and empty
     * scores are ignored, and final periods get an empty map.
     */
    private Map<String, Double> collectFileSubjectMaxima(Workbook wb, SchoolStage expectedStage, ImportLayout baseLayout) {
        Map<String, Double> subjectMaxima = new HashMap<>();
        if (wb == null || baseLayout == null) return subjectMaxima;

        int periodId = baseLayout.periodId;
        if (SchoolContext.isFinalPeriod(periodId)) return subjectMaxima;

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
        // Removes one saf's data for one period before re-import. Student ids are collected first
        // because step 3 deletes the summaries that link students to the saf. Scores must be
        // deleted before summaries, since their delete finds the students through those summaries.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT DISTINCT student_id FROM student_summary WHERE period_id=? AND saf_id=?")) {
            ps.setInt(1, periodId);
            ps.setInt(2, safId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) studentIds.add(rs.getInt(1));
            }
        }

        // 2) احذف جميع درجات هذه الفترة لهؤلاء الطلاب
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM scores WHERE period_id=? AND student_id IN (SELECT student_id FROM student_summary WHERE period_id=? AND saf_id=?)")) {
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
            // Deletes only students left with no scores and no summaries in any period; students
            // with data elsewhere stay.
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
            // Keeps every fasel that some summary of the saf still uses, in any period.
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

    /**
     * sqlite_sequence keeps the last AUTOINCREMENT value per table, and deleting a table's entry
     * restarts its ids at 1. Only tables with no rows left are touched, and every caller passes a
     * fixed table name.
     */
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
        // Example: "الفصل الدراسي الثاني - الفترة الثانية" keeps its ة and so contains ثانية,
        // giving 5. "الفصل الأول" alone has neither period word, since الاول does not contain
        // اولي, and gives 3.
        String text = normalizeArabicForMatch(cleanSpacesOnly(rawText));
        // The semester is the word after "الفصل" (or "الفصل الدراسي"), so the period word, as in
        // "الفترة الأولى", does not decide it. The first period is checked before the second.
        boolean semester1 = text.matches(".*الفصل( الدراسي)? الاول.*");
        // cleanSpacesOnly has already turned line breaks into spaces, so the dots in these
        // patterns can span the whole title.
        boolean semester2 = text.matches(".*الفصل( الدراسي)? الثاني.*");
        boolean period1 = text.contains("اولي") || text.contains("اولى");
        boolean period2 = text.contains("ثانيه") || text.contains("ثانية");
        if (semester1) {
            if (period1) return 1;
            if (period2) return 2;
            return 3;
        }
        if (semester2) {
            if (period1) return 4;
            if (period2) return 5;
            return 6;
        }
        // A title naming neither semester throws; findPeriodMatch catches this and tries the next
        // cell.
        throw new RuntimeException("❌ لم يتم التعرف على الفصل من النص: " + rawText);
    }

	/* =========================================================
	 * DB helper: upsert the single school row (insert if none exists)
	 * ========================================================= */
	private int upsertSchool(Connection conn, String schoolName, int stageId, String schoolType, String dept,
			String gender, String year) throws Exception {

		// Only one school row is kept: the first row returned is updated, or one is inserted when
		// the table is empty. Null inputs become empty strings, and a blank type becomes general.
		Integer schoolId = null;
		try (PreparedStatement ps = conn.prepareStatement("SELECT school_id FROM schools LIMIT 1")) {
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					schoolId = rs.getInt(1);
			}
		}

		String deptVal = dept == null ? "" : dept.trim();
		String genderVal = gender == null ? "" : gender.trim();
		String nameVal = schoolName == null ? "" : schoolName.trim();
		String typeVal = (schoolType == null || schoolType.trim().isEmpty()) ? "general" : schoolType.trim();
		String yearVal = year == null ? "" : year.trim();

		if (schoolId == null) {
			String insertSql = "INSERT INTO schools (stage_id, school_type, school_name, department, gender, academic_year) VALUES (?,?,?,?,?,?)";
			try (PreparedStatement ins = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
				ins.setInt(1, stageId);
				ins.setString(2, typeVal);
				ins.setString(3, nameVal);
				ins.setString(4, deptVal);
				ins.setString(5, genderVal);
				ins.setString(6, yearVal);
				ins.executeUpdate();
				try (ResultSet keys = ins.getGeneratedKeys()) {
					if (keys.next()) {
						return keys.getInt(1);
					}
				}
			}

			// Used when the driver returns no generated key; the newest school_id is then taken as
			// the inserted row.
			try (PreparedStatement ps = conn.prepareStatement("SELECT school_id FROM schools ORDER BY school_id DESC LIMIT 1")) {
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						return rs.getInt(1);
					}
				}
			}
			throw new RuntimeException("❌ تعذر إدراج سجل المدرسة في جدول schools");
		}

		String sql = "UPDATE schools SET stage_id=?, school_type=?, school_name=?, department=?, gender=?, academic_year=? WHERE school_id=?";
		try (PreparedStatement upd = conn.prepareStatement(sql)) {
			upd.setInt(1, stageId);
			upd.setString(2, typeVal);
			upd.setString(3, nameVal);
			upd.setString(4, deptVal);
			upd.setString(5, genderVal);
			upd.setString(6, yearVal);
			upd.setInt(7, schoolId);
			upd.executeUpdate();
		}
		return schoolId;
	}


	/* =========================================================
	 * DB helper: resolve stage_id using stages table
	 * ========================================================= */
	private int resolveStage(Connection conn, String text) throws Exception {
		// Maps the stage text to an English stage_name by substring: ابتدائي gives Primary, متوسط
		// gives Middle, and everything else, blank text included, gives Secondary. Throws when
		// that name is missing from stages.
		text = cleanSpacesOnly(text);

		String name;
		if (text.contains("ابتدائي"))
			name = "Primary";
		else if (text.contains("متوسط"))
			name = "Middle";
		else
			name = "Secondary"; // الثانوي / ثانوي

		try (PreparedStatement ps = conn.prepareStatement("SELECT stage_id FROM stages WHERE stage_name=?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return rs.getInt(1);
				throw new RuntimeException("❌ Stage not found for name: " + name);
			}
		}
	}

	/* =========================================================
	 * DB helpers: safs and fasels
	 * ========================================================= */
	private int findSafId(Connection conn, int stageId, String name) throws Exception {
		// Resolves a saf name against the fixed safs rows of one stage in three passes. First the
		// name as given, then with the الصف or صف prefix dropped, added or shortened, and finally
		// by comparing names with the prefix and each word's leading ال removed. Example: "رابع
		// ابتدائي" matches a stored "الصف الرابع الابتدائي" in the third pass, since both become
		// "رابع ابتدائي".
		name = cleanSpacesOnly(name);

		// Normalize to compact forms to avoid mismatches like "الصف 1" vs "1"
		String nameNoPrefix = name;
		if (nameNoPrefix.startsWith("الصف")) nameNoPrefix = nameNoPrefix.substring(4).trim();
		else if (nameNoPrefix.startsWith("صف")) nameNoPrefix = nameNoPrefix.substring(2).trim();

		String nameWithPrefix = "الصف " + nameNoPrefix;
		String nameWithShortPrefix = "صف " + nameNoPrefix;

		try (PreparedStatement ps = conn.prepareStatement("SELECT saf_id FROM safs WHERE stage_id=? AND saf_name=?")) {
			ps.setInt(1, stageId);
			ps.setString(2, name);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return rs.getInt(1);
			}
		}

		// fallback: try common forms (without prefix, with prefix, with short prefix)
		String[] alternatives = new String[] { nameNoPrefix, nameWithPrefix, nameWithShortPrefix };
		for (String alt : alternatives) {
			// Skips empty forms and the form equal to the name already tried.
			if (alt == null || alt.isEmpty() || alt.equals(name)) continue;
			try (PreparedStatement ps = conn.prepareStatement("SELECT saf_id FROM safs WHERE stage_id=? AND saf_name=?")) {
				ps.setInt(1, stageId);
				ps.setString(2, alt);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next())
						return rs.getInt(1);
				}
			}
		}

		// Normalized match: strip leading prefixes and optional leading "ال" to avoid
		// mismatches like "الاول" vs "اول" or "الصف 1" vs "1"
		String target = cleanSpacesOnly(nameNoPrefix).replaceAll("(^|\\s)ال", "$1").trim();

		// Compares against every saf of the stage in Java, because the prefix and ال stripping is
		// not done in the equality query.
		try (PreparedStatement ps = conn
				.prepareStatement("SELECT saf_id, saf_name FROM safs WHERE stage_id=?")) {
			ps.setInt(1, stageId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String dbName = rs.getString("saf_name");
					String dbNoPrefix = cleanSpacesOnly(dbName);
					if (dbNoPrefix.startsWith("الصف")) dbNoPrefix = dbNoPrefix.substring(4).trim();
					else if (dbNoPrefix.startsWith("صف")) dbNoPrefix = dbNoPrefix.substring(2).trim();
					String dbNorm = cleanSpacesOnly(dbNoPrefix).replaceAll("(^|\\s)ال", "$1").trim();
					if (dbNorm.equals(target)) {
						return rs.getInt("saf_id");
					}
				}
			}
		}

		// No saf row is ever inserted: unmatched names fail.
		throw new RuntimeException("❌ Saf not found (سجل ثابت): " + name);
	}

	/**
	 * Fetches the fasel with this number under the saf, or inserts it. Blank text means fasel 1,
	 * and text that is not an integer, such as "1أ", throws NumberFormatException.
	 */
	private int getOrCreateFasel(Connection conn, int safId, String faselText) throws Exception {
		if (faselText == null || faselText.trim().isEmpty())
			faselText = "1";
		int faselNumber = Integer.parseInt(faselText.trim());

		try (PreparedStatement ps = conn
				.prepareStatement("SELECT fasel_id FROM fasels WHERE saf_id=? AND fasel_num=?")) {
			ps.setInt(1, safId);
			ps.setInt(2, faselNumber);

			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return rs.getInt(1);
			}
		}

		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO fasels(saf_id, fasel_num) VALUES (?,?)",
				Statement.RETURN_GENERATED_KEYS)) {
			ps.setInt(1, safId);
			ps.setInt(2, faselNumber);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				if (rs.next())
					return rs.getInt(1);
			}
		}

		throw new RuntimeException("❌ لم يتم الحصول على ID للفصل");
	}

	/* =========================================================
	 * Excel helpers (Autodetect)
	 * ========================================================= */
	private int detectBestColumn(Sheet sheet, int startRow, int endRow, int[] candidateCols) {
		int scanEnd = Math.min(endRow, startRow + 4);
		int bestCol = -1;
		int bestCount = 0;

		for (int c : candidateCols) {
			int count = 0;
			for (int r = startRow; r <= scanEnd; r++) {
				String v = getString(sheet, r, c);
				if (v != null && !v.isEmpty())
					count++;
			}
			if (count > bestCount) {
				bestCount = count;
				bestCol = c;
			}
		}
		return bestCount > 0 ? bestCol : -1;
	}

	/**
	 * Returns the cell's displayed text through the shared formatter, with odd spaces cleaned; a
	 * missing row or cell gives "".
	 */
	private String getString(Sheet sheet, int r, int c) {
		Row row = sheet.getRow(r);
		if (row == null)
			return "";
		Cell cell = row.getCell(c);
		if (cell == null)
			return "";
		return cleanSpacesOnly(formatter.formatCellValue(cell));
	}

	/**
	 * Numeric cells return their value. For other cell types getNumericCellValue throws, and the
	 * displayed text goes through parseDoubleSafe, which takes the first number in it. A missing
	 * row or cell gives 0.
	 */
	private double getNumeric(Sheet sheet, int r, int c) {
		Row row = sheet.getRow(r);
		if (row == null)
			return 0;
		Cell cell = row.getCell(c);
		if (cell == null)
			return 0;
		try {
			return cell.getNumericCellValue();
		} catch (Exception e) {
			String s = formatter.formatCellValue(cell);
			return parseDoubleSafe(s);
		}
	}

	private int pickFirstNonZeroRow(Sheet sheet, int[] candidateRows, int col) {
		if (candidateRows == null || candidateRows.length == 0)
			return 0;
		for (int rr : candidateRows) {
			try {
				double v = getNumeric(sheet, rr, col);
				if (v > 0)
					return rr;
			} catch (Exception ignored) {
			}
		}
		return candidateRows[0];
	}

	/**
	 * Both the text and each keyword are normalized before the substring test, so hamza and
	 * alif-maqsura spellings match either way.
	 */
	private boolean textContainsAny(String text, String... keywords) {
		String t = normalizeArabicForMatch(text);
		for (String k : keywords) {
			if (t.contains(normalizeArabicForMatch(k)))
				return true;
		}
		return false;
	}

    /**
     * يبحث عن المعدل والتقدير العام في الصفوف التالية لـ searchStartRow (حتى 12 صفًا)
     * ضمن منطقتين محتملتين: عنوان في AU مع القيم في X/AK للمرحلتين الابتدائية
     * والمتوسطة، وعنوان في AD مع القيمة في Z للمرحلة الثانوية. إن لم يُعثر على
     * قيمة صالحة تُقرأ الخلايا الاحتياطية.
     */
    private SummaryValues detectDynamicSummaryValues(Sheet sheet,
                                                     int searchStartRow,
                                                     int scoreCol,
                                                     Integer gradeCol,
                                                     CellAddress fallbackGpaCell,
                                                     CellAddress fallbackSummaryGradeCell) {
        // Every matching row in the window overwrites the earlier value, so the last match wins. A
        // gpa must be above zero, and a grade must pass isArabicSummaryGradeValue, which keeps
        // labels and numbers out.
        Double gpa = null;
        String summaryGrade = "";

        // The window runs from searchStartRow to 12 rows further, capped at the sheet's last row.
        int maxRow = Math.min(sheet.getLastRowNum(), searchStartRow + 12);

        int primaryMiddleLabelCol = new CellAddress("AU1").getColumn();      // ابتدائي/متوسط: عمود العنوان
        int primaryMiddleGpaCol = new CellAddress("X1").getColumn(); // ابتدائي/متوسط: المعدل
        int primaryMiddleGradeCol = new CellAddress("AK1").getColumn(); // ابتدائي/متوسط: التقدير العام

        int secondaryLabelCol = new CellAddress("AD1").getColumn(); // ثانوي: عمود العنوان
        int secondaryValueCol = new CellAddress("Z1").getColumn();  // ثانوي: المعدل والتقدير العام

        for (int r = searchStartRow; r <= maxRow; r++) {
            String primaryMiddleLabel = cleanSpacesOnly(getString(sheet, r, primaryMiddleLabelCol));
            String secondaryLabel = cleanSpacesOnly(getString(sheet, r, secondaryLabelCol));

            if (!primaryMiddleLabel.isEmpty()) {
                if (textContainsAny(primaryMiddleLabel, "المعدل")) {
                    Double v = getNullableNumeric(sheet, r, primaryMiddleGpaCol);
                    if (v != null && v > 0.0) gpa = v;
                }
                // A label containing both words, such as المعدل والتقدير, is tried for both
                // values.
                if (textContainsAny(primaryMiddleLabel, "التقدير العام", "التقدير")) {
                    String g = cleanSpacesOnly(getString(sheet, r, primaryMiddleGradeCol));
                    if (!g.isEmpty() && isArabicSummaryGradeValue(g)) summaryGrade = normalizeStoredSummaryGrade(g);
                }
            }

            if (!secondaryLabel.isEmpty()) {
                if (textContainsAny(secondaryLabel, "المعدل")) {
                    Double v = getNullableNumeric(sheet, r, secondaryValueCol);
                    if (v != null && v > 0.0) gpa = v;
                }
                if (textContainsAny(secondaryLabel, "التقدير العام", "التقدير")) {
                    String g = cleanSpacesOnly(getString(sheet, r, secondaryValueCol));
                    if (!g.isEmpty() && isArabicSummaryGradeValue(g)) summaryGrade = normalizeStoredSummaryGrade(g);
                }
            }
        }

        // Fallback cells are read only for a value still missing after the scan, and only when a
        // fallback cell is given; importSheet passes none.
        if ((gpa == null || gpa <= 0.0) && fallbackGpaCell != null) {
            Double v = getNullableNumeric(sheet, fallbackGpaCell.getRow(), fallbackGpaCell.getColumn());
            if (v != null && v > 0.0) gpa = v;
        }
        if ((summaryGrade == null || summaryGrade.trim().isEmpty()) && fallbackSummaryGradeCell != null) {
            String g = cleanSpacesOnly(getString(sheet, fallbackSummaryGradeCell.getRow(), fallbackSummaryGradeCell.getColumn()));
            if (!g.isEmpty() && isArabicSummaryGradeValue(g)) summaryGrade = normalizeStoredSummaryGrade(g);
        }

        return new SummaryValues(gpa, summaryGrade);
    }

    /**
     * Accepts text that is not a number, contains at least one Arabic-block character and is not
     * itself a label. "ممتاز" passes; "95" and "التقدير العام" do not.
     */
    private boolean isArabicSummaryGradeValue(String raw) {
        String g = cleanSpacesOnly(raw);
        if (g.isEmpty()) return false;
        if (getNullableNumericText(g) != null) return false;
        if (!g.matches(".*[\\u0600-\\u06FF].*")) return false;
        return !textContainsAny(g, "التقدير", "التقدير العام", "المعدل", "مجموع");
    }

    /**
     * Parses the whole text as one number after digit normalization, with an ASCII percent sign
     * allowed: "95%" gives 95.0, while "95 درجة" gives null because parseDouble fails.
     */
    private Double getNullableNumericText(String raw) {
        if (raw == null) return null;
        String s = normalizeNumberText(cleanSpacesOnly(raw));
        if (s.isEmpty()) return null;
        if (s.equals("×") || s.equalsIgnoreCase("x") || s.equals("-") || s.equals("—")) return null;
        try {
            return Double.parseDouble(s.replace("%", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reduces a grade text to one standard label. ممتاز and جيد جدا are tested before جيد because
     * جيد is a substring of جيد جدا. Spaces are removed first, so "جيد  جداً مرتفع" gives "جيد
     * جداً". Unknown text is returned cleaned.
     */
    private String normalizeStoredSummaryGrade(String raw) {
        String g = cleanSpacesOnly(raw).replaceAll("\\s+", " ").trim();
        if (g.isEmpty()) return "";
        String n = normalizeArabicForMatch(g);
        String ns = n.replaceAll("\\s+", "");
        if (ns.contains("ممتاز")) return "ممتاز";
        if (ns.contains("جيدجدا")) return "جيد جداً";
        if (ns.contains("جيد")) return "جيد";
        if (ns.contains("مقبول")) return "مقبول";
        if (ns.contains("ضعيف")) return "ضعيف";
        if (ns.contains("راسب")) return "راسب";
        return g;
    }

    /**
     * Looks the nickname up with the same normalization used to build the map; a subject not in
     * the map keeps its cleaned full name.
     */
    private String getSubjectNickname(String subjectName) {
        String originalName = cleanSpacesOnly(subjectName);
        String normalizedName = normalizeSubjectNicknameKey(subjectName);

        String nickname = SUBJECT_NICKNAME_MAP.get(normalizedName);
        return (nickname != null) ? nickname : originalName;
    }

    /**
     * Removes Arabic diacritics and Quranic marks and folds hamza carriers and alif maqsura to
     * bare letters. Ta marbuta is left unchanged, which is why callers test both ة and ه
     * spellings.
     */
    private String normalizeArabicForMatch(String s) {
        s = cleanSpacesOnly(s);
        if (s.isEmpty()) return "";

        // إزالة التشكيل
        s = s.replaceAll("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]", "");

        // توحيد الشكل
        s = s.replace('أ', 'ا')
                .replace('إ', 'ا')
                .replace('آ', 'ا')
                .replace('ى', 'ي')
                .replace('ؤ', 'و')
                .replace('ئ', 'ي')
                .replace("ء", "");

        return s.trim().replaceAll("\\s+", " ");
    }

    private boolean isSafPrimaryGrade456(String safNameClean) {
        String t = normalizeArabicForMatch(safNameClean);

        boolean isPrimary =
                t.contains("ابتدائي") ||
                        t.contains("الابتدائي") ||
                        t.contains("ابتدائية");

        if (!isPrimary) return false;

        boolean isFourth = t.contains("الرابع");
        boolean isFifth  = t.contains("الخامس");
        boolean isSixth  = t.contains("السادس");

        return isFourth || isFifth || isSixth;
    }

    /**
     * Returns {schoolType, gender}. A leading تعليم عام or قسم عام, or a leading تحفيظ or قرآن,
     * decides the type first. Otherwise the first keyword found anywhere decides it, Quran words
     * first, with general as the default. Gender comes from the last word when it is بنين or بنات,
     * else from anywhere in the text. Example: "تحفيظ قرآن بنات" gives quran and بنات.
     */
    private String[] parseSchoolTypeAndGender(String raw, boolean allowGender) {
        String t = cleanSpacesOnly(raw);

        String schoolType = "general";
        String gender = "";

        if (t.startsWith("تعليم عام") || t.startsWith("قسم عام")) {
            schoolType = "general";
        } else if (t.startsWith("تحفيظ") || t.startsWith("قرآن") || t.startsWith("قران")) {
            schoolType = "quran";
        } else {
            if (t.contains("تحفيظ") || t.contains("قرآن") || t.contains("قران")) {
                schoolType = "quran";
            } else if (t.contains("تعليم عام") || t.contains("قسم عام")) {
                schoolType = "general";
            }
        }

        if (allowGender && !t.isEmpty()) {
            String[] parts = t.split("\\s+");
            String last = parts[parts.length - 1];
            if (last.equals("بنين") || last.equals("بنات")) {
                gender = last;
            } else {
                if (t.contains("بنين")) gender = "بنين";
                else if (t.contains("بنات")) gender = "بنات";
            }
        }

        return new String[]{ schoolType, gender };
    }

    /**
     * Thresholds are inclusive lower bounds: 90 gives ممتاز, 89.99 gives جيد جداً, and anything
     * under 60 gives ضعيف.
     */
    private String gradeLabelFromPercent(double pct) {
        if (pct >= 90) return "ممتاز";
        if (pct >= 80) return "جيد جداً";
        if (pct >= 70) return "جيد";
        if (pct >= 60) return "مقبول";
        return "ضعيف";
    }

    /**
     * Turns no-break and narrow spaces and the direction marks into plain spaces, drops zero-width
     * spaces, byte-order marks and tatweel, then trims and collapses runs of spaces; null gives
     * "".
     */
    private String cleanSpacesOnly(String s) {
        if (s == null) return "";
        s = s.replace("\u00A0", " ")
                .replace("\u2007", " ")
                .replace("\u202F", " ")
                .replace("\u200B", "")
                .replace("\uFEFF", "")
                .replace("\u200F", " ")
                .replace("\u200E", " ")
                .replace("\u0640", "");
        return s.trim().replaceAll("\\s+", " ");
    }

    /**
     * Maps Arabic-Indic and Extended Arabic-Indic digits to ASCII and the Arabic decimal separator
     * to a dot. It drops the Arabic thousands separator, the Arabic comma and the ASCII comma, and
     * passes other characters through.
     */
    private String normalizeNumberText(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '٠': sb.append('0'); break;
                case '١': sb.append('1'); break;
                case '٢': sb.append('2'); break;
                case '٣': sb.append('3'); break;
                case '٤': sb.append('4'); break;
                case '٥': sb.append('5'); break;
                case '٦': sb.append('6'); break;
                case '٧': sb.append('7'); break;
                case '٨': sb.append('8'); break;
                case '٩': sb.append('9'); break;
                case '٫': sb.append('.'); break;
                case '٬':
                case '،':
                case ',': break;
                case '۰': sb.append('0'); break;
                case '۱': sb.append('1'); break;
                case '۲': sb.append('2'); break;
                case '۳': sb.append('3'); break;
                case '۴': sb.append('4'); break;
                case '۵': sb.append('5'); break;
                case '۶': sb.append('6'); break;
                case '۷': sb.append('7'); break;
                case '۸': sb.append('8'); break;
                case '۹': sb.append('9'); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the first number in the text, or 0.0 for null, blank text, absence marks or text
     * without digits. Example: "٩٥ من ١٠٠" gives 95.0.
     */
    private double parseDoubleSafe(String s) {
        if (s == null) return 0.0;

        s = cleanSpacesOnly(s);
        if (s.isEmpty()) return 0.0;

        if (s.equals("×") || s.equalsIgnoreCase("x") || s.equals("-") || s.equals("—")) {
            return 0.0;
        }

        s = normalizeNumberText(s);
        Matcher m =
                Pattern.compile("-?\\d+(?:\\.\\d+)?").matcher(s);

        if (!m.find()) return 0.0;

        try {
            return Double.parseDouble(m.group());
        } catch (Exception e) {
            return 0.0;
        }
    }

    // ================= Clear All Data =================

    @FXML
    private void onClearAllData() {
        // Runs only after OK. All deletes and sequence resets share one transaction and roll back
        // together on failure.
        Alert confirm = createStyledAlert(Alert.AlertType.CONFIRMATION,
                "تأكيد عملية المسح",
                "سيتم حذف البيانات التالية نهائياً:\n\nهل أنت متأكد من المتابعة؟");

        Optional<ButtonType> result = confirm.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try (Connection conn = SqliteConnection.connect()) {

                conn.setAutoCommit(false);

                try (Statement st = conn.createStatement()) {
                    // Delete all data
                    st.executeUpdate("DELETE FROM scores");
                    // The stages and safs tables are not deleted, so resolveStage and findSafId
                    // still find their fixed rows on the next import.
                    st.executeUpdate("DELETE FROM students");
                    st.executeUpdate("DELETE FROM student_summary");
                    st.executeUpdate("DELETE FROM fasels");
                    st.executeUpdate("DELETE FROM schools");


                    // Removing these sequence entries makes ids restart at 1 after the wipe.
                    st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='scores'");
                    st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='students'");
                    st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='student_summary'");
                    st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='fasels'");
                    st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='schools'");

                    conn.commit();

                } catch (Exception ex) {
                    try { conn.rollback(); } catch (Exception ignored) {}
                    throw ex;
                }

                setDeleteMessage("تم مسح البيانات");

            } catch (Exception e) {
                e.printStackTrace();
                showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر مسح البيانات.");
            }
        }
    }

    /**
     * Uses the same selectedFileLabel as setDeleteMessage; only the text color differs.
     */
    private void setStatusMessage(String text) {
        selectedFileLabel.setText(text);
        selectedFileLabel.setStyle(
                "-fx-font-family: 'Cairo';" +
                        "-fx-font-size: 15px;" +
                        "-fx-text-fill: #60758d;" +
                        "-fx-font-weight: bold;" +
                        "-fx-alignment: center-right;"
        );
    }

    private void setDeleteMessage(String text) {
        selectedFileLabel.setText(text);
        selectedFileLabel.setStyle(
                "-fx-font-family: 'Cairo';" +
                        "-fx-font-size: 15px;" +
                        "-fx-text-fill: #d64545;" +
                        "-fx-font-weight: bold;" +
                        "-fx-alignment: center-right;"
        );
    }

    /**
     * Matches the stored English stage names by substring, ignoring case. An unknown name is shown
     * as stored, and null as empty.
     */
    private String arabicStageName(String stageEn) {
        if (stageEn == null) return "";
        String s = stageEn.trim().toLowerCase();
        if (s.contains("primary")) return "المرحلة الابتدائية";
        if (s.contains("middle")) return "المرحلة المتوسطة";
        if (s.contains("secondary")) return "المرحلة الثانوية";
        return stageEn;
    }

    /**
     * يستخرج اسم الصف الثانوي الموحد (الصف الأول/الثاني/الثالث الثانوي) من عنوان
     * الورقة: أولاً من الجزء الواقع بعد آخر شرطة، ثم من العنوان كاملاً.
     * إن لم يُعرف الصف يُرجع العنوان بعد تنظيف المسافات.
     */
    private String deriveSecondarySafFromTitle(String title) {
        String cleaned = cleanSpacesOnly(title);
        String normalized = normalizeArabicForMatch(cleaned);

        // إذا احتوى العنوان على شرطة، يؤخذ الجزء الواقع بعد آخر شرطة.
        String tail = cleaned;
        // Uses the last dash of any of the three kinds. A title ending in a dash keeps the whole
        // title as the tail.
        int dash = Math.max(cleaned.lastIndexOf('-'), Math.max(cleaned.lastIndexOf('–'), cleaned.lastIndexOf('—')));
        if (dash >= 0 && dash + 1 < cleaned.length()) {
            tail = cleaned.substring(dash + 1).trim();
        }
        String tailNormalized = normalizeArabicForMatch(tail);

        // The tail is checked first because the full title can also name the semester with الأول
        // or الثاني. Example: "نتيجة الفصل الدراسي الأول - الصف الثالث الثانوي" has the tail "الصف
        // الثالث الثانوي" and gives the third year, while the full-title checks would hit الاول
        // first.
        if (tailNormalized.contains("الاول") && tailNormalized.contains("ثانوي")) return "الصف الأول الثانوي";
        if (tailNormalized.contains("الثاني") && tailNormalized.contains("ثانوي")) return "الصف الثاني الثانوي";
        if (tailNormalized.contains("الثالث") && tailNormalized.contains("ثانوي")) return "الصف الثالث الثانوي";

        if (normalized.contains("الصف") && normalized.contains("الاول") && normalized.contains("ثانوي")) return "الصف الأول الثانوي";
        if (normalized.contains("الصف") && normalized.contains("الثاني") && normalized.contains("ثانوي")) return "الصف الثاني الثانوي";
        if (normalized.contains("الصف") && normalized.contains("الثالث") && normalized.contains("ثانوي")) return "الصف الثالث الثانوي";

        return cleaned;
    }

    /**
     * Returns the text after the first للصف, or after الصف when للصف is absent, up to للعام or the
     * end. Example: "... للصف الرابع الابتدائي للعام الدراسي ..." gives "الرابع الابتدائي". With
     * neither marker it gives "", and the stage cell is then used.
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

    private String deriveAcademicYearFromTitle(String title) {
        if (title == null) return "";
        String s = cleanSpacesOnly(title);
        if (s.isEmpty()) return "";

        s = normalizeNumberText(s).replace('–','-').replace('—','-');
        // supports: 1446-1447, 1446–1447, 1446 - 1447
        Matcher m = Pattern.compile("(\\d{3,4})\\s*-\\s*(\\d{3,4})").matcher(s);
        // Arabic-Indic digits and en or em dashes are normalized first, so "١٢٣٤ – ١٢٣٥" gives
        // "1234-1235". The first pair of 3- or 4-digit numbers joined by a dash wins, and no pair
        // gives "".
        if (m.find()) {
            return m.group(1) + "-" + m.group(2);
        }
        return "";
    }

    /**
     * Saves the leader and counselor names into the lowest school_id row, writing NULL for blank
     * fields. The UPDATE names only the columns the table has; with only leader present it is
     * UPDATE schools SET leader=? WHERE school_id=?, with the id as parameter 2. Both paths warn
     * and stop when neither column exists or there is no school row.
     */
    @FXML
    private void onSaveSchoolInfo() {
        String leader = leaderField == null ? "" : leaderField.getText();
        String counselor = counselorField == null ? "" : counselorField.getText();

        leader = leader == null ? "" : leader.trim();
        counselor = counselor == null ? "" : counselor.trim();

        // اجعلهما null بدل فراغ
        final String leaderFinal = leader.isEmpty() ? null : leader;
        final String counselorFinal = counselor.isEmpty() ? null : counselor;

        if (mainController == null) {
            // fallback بدون لودر
            try (var conn = SqliteConnection.connect()) {
                boolean hasLeader = columnExists(conn, "schools", "leader");
                boolean hasCounselor = columnExists(conn, "schools", "counselor");

                if (!hasLeader && !hasCounselor) {
                    showAlert(Alert.AlertType.WARNING, "تنبيه",
                            "جدول schools لا يحتوي على الحقول (leader / counselor).\n" +
                            "أضفها يدويًا (خارج البرنامج) ثم أعد المحاولة.");
                    return;
                }

                Integer schoolId = null;
                try (var ps = conn.prepareStatement("SELECT school_id FROM schools ORDER BY school_id ASC LIMIT 1");
                     var rs = ps.executeQuery()) {
                    if (rs.next()) schoolId = rs.getInt(1);
                }

                if (schoolId == null) {
                    showAlert(Alert.AlertType.WARNING, "تنبيه", "لا توجد بيانات مدرسة في جدول schools.");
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

                showAlert(Alert.AlertType.INFORMATION, "تم", "تم حفظ البيانات بنجاح.");

            } catch (Exception e) {
                e.printStackTrace();
                showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر حفظ البيانات.");
            }
            return;
        }

        // Same steps as the path above, with every alert posted through Platform.runLater.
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

    /**
     * Result of detectDynamicSummaryValues: gpa is null when no positive average was found, and
     * summaryGrade is "" when no grade was.
     */
    private static final class SummaryValues {
        final Double gpa;
        final String summaryGrade;

        SummaryValues(Double gpa, String summaryGrade) {
            this.gpa = gpa;
            this.summaryGrade = summaryGrade;
        }
    }

    /**
     * Cell positions and reading rules for one report template, built only by resolveLayout.
     * subjectCol, subjectsStartRow and scoreCol are zero-based indexes, and a null member means
     * the template lacks that item.
     */
    private static final class ImportLayout {
        final SchoolStage stage;
        final int periodId;
        /**
         * Selects the summary source in importSheet: the sheet's own values for final periods, and
         * a computed average otherwise.
         */
        final boolean finalPeriod;
        final boolean primaryGrade12;

        /**
         * The cell the period title came from; importSheet also reads the saf and the year from it
         * for primary sheets and final secondary sheets.
         */
        final CellAddress titleCell;
        final CellAddress deptCell;
        final CellAddress schoolCell;
        final CellAddress stageCell;
        final CellAddress faselCell;
        final CellAddress yearCell;
        final CellAddress codeCell;
        final CellAddress nameCell;
        /**
         * Holds school type and gender together, while typeOnlyCell holds the type alone; each
         * layout sets at most one of the two.
         */
        final CellAddress genderTypeCell;
        final CellAddress typeOnlyCell;

        final int subjectCol;
        final int subjectsStartRow;
        final int scoreCol;
        /**
         * null when scores have no grade column beside them, as in regular secondary sheets.
         */
        final Integer gradeCol;
        /**
         * Label whose first occurrence at or below the table start ends the table; null or blank
         * means no trimming.
         */
        final String stopLabel;

        /**
         * Rules for reading attendance, behavior and ranks from the rows below the table; null
         * where the template has none.
         */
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
}
