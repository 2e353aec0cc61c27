/*
 * Checks the import rules by calling SettingPageController's private methods through reflection
 * against a fresh temporary database for each test. importFile runs the controller's one-file
 * import for a given school stage inside a transaction and commits it. summaries and scores then
 * read the stored rows back as "|"-joined strings. The tests cover each result-sheet layout,
 * absent marks, refused workbooks, the period titles, saf-name matching and the grade thresholds.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import main.SqliteConnection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import support.ResultSheets;
import support.TestDb;

/**
 * The rules the import rests on, per result-sheet layout, through the controller's own import of
 * one file (the page's file dialog is covered by SettingPageTest).
 */
class ImportRulesTest {

    @TempDir
    Path dir;

    /**
     * The controller is only a target for the reflective calls; no view is loaded for it.
     */
    private final SettingPageController controller = new SettingPageController();

    @BeforeEach
    void database() {
        TestDb.use(dir);
    }

    /**
     * getDeclaredMethod finds private methods declared on this class only, and the target
     * exception is unwrapped so assertThrows sees the method's own exception and message.
     */
    private Object call(String name, Class<?>[] types, Object... args) throws Throwable {
        Method m = SettingPageController.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(controller, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void importFile(File file, String stage) throws Throwable {
        // The stage enum is nested and private to the test, so it is reached by its binary name
        // with "$", and Enum.valueOf needs the raw class; the stage text must name one of its
        // constants, such as PRIMARY, MIDDLE or SECONDARY.
        Class stageType = Class.forName("controllers.SettingPageController$SchoolStage");
        try (Connection conn = SqliteConnection.connect()) {
            // Auto-commit is off so the whole file is imported as one transaction; if the import
            // throws, the commit is skipped.
            conn.setAutoCommit(false);
            call("importExcelFile", new Class<?>[]{Connection.class, File.class, stageType}, conn, file, Enum.valueOf(stageType, stage));
            conn.commit();
        }
    }

    /**
     * Columns in order: name, saf, fasel number, period, gpa, grade, saf rank, fasel rank;
     * "…|1|1|87.5|جيد جداً|2|1" reads as fasel 1, period 1, gpa 87.5, saf rank 2 and fasel rank 1.
     * The inner joins drop summaries that have no saf or fasel.
     */
    private List<String> summaries() throws Exception {
        return TestDb.rows("SELECT st.student_name, sa.saf_name, f.fasel_num, ss.period_id, ss.gpa, ss.grade, ss.saf_rank, ss.fasel_rank "
                + "FROM student_summary ss JOIN students st ON st.student_id = ss.student_id "
                + "JOIN safs sa ON sa.saf_id = ss.saf_id JOIN fasels f ON f.fasel_id = ss.fasel_id ORDER BY st.student_code");
    }

    /**
     * Rows come in score_id order, which is the order of insertion, and a null column shows as
     * "null".
     */
    private List<String> scores(String code) throws Exception {
        return TestDb.rows("SELECT sc.subject_name, sc.subject_nickname, sc.score_total, sc.grade FROM scores sc "
                + "JOIN students st ON st.student_id = sc.student_id WHERE st.student_code = ? ORDER BY sc.score_id", code);
    }

    @Test
    void middleRegularPeriodTitledInK15ReadsNotesAndRanksBelowTheTable() throws Throwable {
        importFile(ResultSheets.write(dir, "m.xlsx", ResultSheets.middleK15("2001", "خالد سعد", 1, 50, 45),
                ResultSheets.middleK15("2002", "فهد ناصر", 2, 58, 57)), "MIDDLE");

        assertEquals(List.of("2|quran|متوسطة النور|بنات|1446-1447"),
                TestDb.rows("SELECT stage_id, school_type, school_name, gender, academic_year FROM schools"));
        // Each student is alone in a fasel, so both have fasel rank 1, while the higher gpa takes
        // saf rank 1.
        assertEquals(List.of("خالد سعد|الصف الثاني المتوسط|1|1|87.5|جيد جداً|2|1", "فهد ناصر|الصف الثاني المتوسط|2|1|97.5|ممتاز|2|1"),
                summaries());
        // Attendance is read from its note; behaviour adds up its two notes (20 + 80).
        assertEquals(List.of("الرياضيات|الرياضيات|50.0|null", "العلوم|العلوم|45.0|null",
                "المواظبة|المواظبة|100.0|ممتاز", "السلوك|السلوك|100.0|ممتاز"), scores("2001"));
    }

    @Test
    void middleFinalTitledInF15TakesGpaAndGradeFromTheSheet() throws Throwable {
        importFile(ResultSheets.write(dir, "f.xlsx", ResultSheets.middleF15Final("2101", "عمر يوسف")), "MIDDLE");

        assertEquals(List.of("عمر يوسف|الصف الأول المتوسط|2|3|92.5|ممتاز|3|1"), summaries());
        assertEquals(List.of("الرياضيات|الرياضيات|96.0|ممتاز", "العلوم|العلوم|88.0|جيد جدا"), scores("2101"));
    }

    @Test
    void secondaryRegularPeriodFromA4AndO14GetsDenseRanks() throws Throwable {
        // Nora and Hind both have gpa 67.5 and share saf rank 2 beneath Sara's 78.5 at rank 1;
        // Hind, alone in fasel 2, also gets fasel rank 1.
        importFile(ResultSheets.write(dir, "s.xlsx", ResultSheets.secondaryRegular("3001", "نورة سعد", 1, 55, 40),
                ResultSheets.secondaryRegular("3002", "سارة علي", 1, 58, 59),
                ResultSheets.secondaryRegular("3003", "هند فهد", 2, 55, 40)), "SECONDARY");

        // 95 + 80 and 98 + 99 out of 100 after adding 40; the two equal gpas share rank 2.
        assertEquals(List.of("نورة سعد|الصف الأول الثانوي|1|1|67.5|مقبول|2|2", "سارة علي|الصف الأول الثانوي|1|1|78.5|جيد|1|1",
                "هند فهد|الصف الأول الثانوي|2|1|67.5|مقبول|2|1"), summaries());
        assertEquals(List.of("الفيزياء|الفيزياء|55.0|ضعيف", "اللغة الإنجليزية|الإنجليزية|40.0|ضعيف", "المواظبة|المواظبة|100.0|ممتاز"),
                scores("3001"));
    }

    @Test
    void secondaryFinalTitledInE13SplitsTheBehaviourAndAttendanceRow() throws Throwable {
        importFile(ResultSheets.write(dir, "sf.xlsx", ResultSheets.secondaryFinal("3101", "ريم خالد", 88.5),
                ResultSheets.secondaryFinal("3102", "لمى سعد", 91)), "SECONDARY");

        assertEquals(List.of("3|general|ثانوية النور|بنات"), TestDb.rows("SELECT stage_id, school_type, school_name, gender FROM schools"));
        assertEquals(List.of("ريم خالد|الصف الثالث الثانوي|1|3|88.5|جيد جداً|2|2", "لمى سعد|الصف الثالث الثانوي|1|3|91.0|جيد جداً|1|1"),
                summaries());
        // "40 40 100": behaviour is the first two numbers, attendance the third.
        assertEquals(List.of("الكيمياء|الكيمياء|95.0|ممتاز", "السلوك|السلوك|80.0|جيد جداً", "المواظبة|المواظبة|100.0|ممتاز"),
                scores("3101"));
    }

    @Test
    void anAbsentMarkStoresNoScoreAndTheAbsentGrade() throws Throwable {
        Map<String, Object> sheet = ResultSheets.primaryE15("1001", "أحمد علي", 18, 0);
        // An "x" in the cell marks the student absent for that subject.
        sheet.put("M27", "x");
        importFile(ResultSheets.write(dir, "a.xlsx", sheet), "PRIMARY");

        // The absent subject stores a null score with the absent grade, and the summary below then
        // has no ranks.
        assertEquals(List.of("القرآن الكريم|القرآن|18.0|null", "اللغة العربية|العربية|null|غائب"), scores("1001"));
        assertEquals(List.of("أحمد علي|الصف الأول الابتدائي|1|1|58.0|ضعيف|null|null"), summaries());
    }

    @Test
    void aWorkbookWithoutTheLayoutsCellsIsRefused() throws Throwable {
        File primary = ResultSheets.write(dir, "p.xlsx", ResultSheets.primaryE15("1001", "أحمد علي", 18, 15));
        // A primary sheet imported as secondary lacks the cells the secondary layout reads, so the
        // whole file is refused with that message.
        Throwable e = assertThrows(RuntimeException.class, () -> importFile(primary, "SECONDARY"));
        assertEquals("الملف او الملفات المدرجة غير صحيحة", e.getMessage());
    }

    @Test
    void periodTitlesResolveToTheSixPeriods() throws Throwable {
        Class<?>[] text = {String.class};
        // The titles map to periods 1 to 6; the fifth title has no dash and a variant spelling yet
        // still resolves, while a title that names no period throws.
        assertEquals(1, call("resolvePeriod", text, "الفصل الدراسي الأول - الفترة الأولى"));
        assertEquals(2, call("resolvePeriod", text, "الفصل الدراسي الأول - الفترة الثانية"));
        assertEquals(3, call("resolvePeriod", text, "نتيجة الفصل الدراسي الأول"));
        assertEquals(4, call("resolvePeriod", text, "الفصل الدراسي الثاني - الفترة الأولى"));
        assertEquals(5, call("resolvePeriod", text, "الفصل الدراسي الثاني الفترة الثانيه"));
        assertEquals(6, call("resolvePeriod", text, "نتيجة الفصل الدراسي الثاني"));
        assertThrows(RuntimeException.class, () -> call("resolvePeriod", text, "كشف الدرجات"));
    }

    @Test
    void safNamesMatchTheFixedRowsWithOrWithoutTheirPrefix() throws Throwable {
        Class<?>[] types = {Connection.class, int.class, String.class};
        try (Connection conn = SqliteConnection.connect()) {
            // A saf name matches with "الصف", with "صف" or with no prefix; the stage number picks
            // the row set, so the same name under another stage throws.
            assertEquals(1, call("findSafId", types, conn, 1, "الصف الأول الابتدائي"));
            assertEquals(1, call("findSafId", types, conn, 1, "الأول الابتدائي"));
            assertEquals(8, call("findSafId", types, conn, 2, "صف الثاني المتوسط"));
            assertEquals(12, call("findSafId", types, conn, 3, "الصف ثالث ثانوي"));
            Throwable e = assertThrows(RuntimeException.class, () -> call("findSafId", types, conn, 2, "الصف الأول الابتدائي"));
            assertEquals("❌ Saf not found (سجل ثابت): الصف الأول الابتدائي", e.getMessage());
        }
        // The lookups never insert, so the fixed twelve saf rows are still all there is.
        assertEquals(List.of("12"), TestDb.rows("SELECT COUNT(*) FROM safs"));
    }

    @Test
    void gradeLabelsFollowThePercentThresholds() throws Throwable {
        Class<?>[] pct = {double.class};
        // The thresholds are inclusive: 90 is ممتاز while 89.9 is جيد جداً, 70 is جيد, 60 is
        // مقبول, and 59.9 falls to ضعيف.
        assertEquals("ممتاز", call("gradeLabelFromPercent", pct, 90.0));
        assertEquals("جيد جداً", call("gradeLabelFromPercent", pct, 89.9));
        assertEquals("جيد", call("gradeLabelFromPercent", pct, 70.0));
        assertEquals("مقبول", call("gradeLabelFromPercent", pct, 60.0));
        assertEquals("ضعيف", call("gradeLabelFromPercent", pct, 59.9));
    }
}
