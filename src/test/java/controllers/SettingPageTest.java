/*
 * Checks the settings view by loading Setting.fxml into a new stage, backed by a SQLite file in
 * the test's own folder, then checking both what the page shows and what ends up in the database.
 * Each test first points TestDb at its folder. It then seeds rows, opens the page, and drives
 * buttons, the native open dialog and alerts through Fx. Tables are read back as strings joined by
 * "|". Imports are checked from end to end: a primary workbook from ResultSheets must create the
 * school, scores and summaries, while a secondary workbook picked with the primary button must be
 * refused with nothing stored.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.framework.junit5.ApplicationExtension;
import support.Fx;
import support.ResultSheets;
import support.TestDb;

/** The settings page on its own (no dashboard), as the program's view and controller. */
@ExtendWith(ApplicationExtension.class)
class SettingPageTest {

    /**
     * JUnit makes a new empty folder for each test, so the school.db path set from it never holds
     * an earlier test's rows.
     */
    @TempDir
    Path dir;

    /**
     * Kept by open so that cancelClosesTheWindow can ask whether this same stage is still showing.
     */
    private Stage stage;

    @BeforeEach
    void database() {
        // Sets the sqlite.path property to this test's folder before the page or any query
        // connects.
        TestDb.use(dir);
    }

    private Parent open() throws Exception {
        // Stages must be created on the FX thread, so Fx.get runs the block there and waits for
        // the loaded root.
        return Fx.get(() -> {
            stage = new Stage();
            return Fx.show(stage, "/views/Setting.fxml");
        });
    }

    /**
     * Returns a single row with the counts of schools, students, fasels, scores and
     * student_summary joined by "|", so an empty database reads as "0|0|0|0|0".
     */
    private List<String> counts() throws Exception {
        return TestDb.rows("SELECT (SELECT COUNT(*) FROM schools), (SELECT COUNT(*) FROM students), "
                + "(SELECT COUNT(*) FROM fasels), (SELECT COUNT(*) FROM scores), (SELECT COUNT(*) FROM student_summary)");
    }

    private void schoolRow() throws Exception {
        // Seeds one school with stage_id 2, a leader and a NULL counselor.
        TestDb.exec("INSERT INTO schools (stage_id, school_name, leader, counselor) VALUES (2, 'متوسطة النور', 'عبدالله سالم', NULL)");
    }

    @Test
    void opensWithTheStageAndNamesOfTheSchool() throws Exception {
        schoolRow();
        Parent page = open();
        assertEquals("المرحلة المتوسطة", Fx.text(page, "#stageLabel"));
        assertEquals("عبدالله سالم", Fx.get(() -> ((TextField) page.lookup("#leaderField")).getText()));
        // The NULL counselor column must show as an empty field, not as the text "null".
        assertEquals("", Fx.get(() -> ((TextField) page.lookup("#counselorField")).getText()));
    }

    @Test
    void importsAPrimaryWorkbookPickedInTheFileDialog() throws Exception {
        // Two students, one sheet each, on the primary layout with Quran and Arabic scores.
        File book = ResultSheets.write(dir, "primary.xlsx",
                ResultSheets.primaryE15("1001", "أحمد علي", 18, 15), ResultSheets.primaryE15("1002", "سالم محمد", 20, 19));
        Parent page = open();
        Label status = (Label) page.lookup("#selectedFileLabel");
        // The status label becoming non-empty tells openInDialog that the page has taken the file,
        // so it stops pressing Return.
        Fx.openInDialog(page, "#choosePrimaryFilesButton", book.toPath(), () -> !status.getText().isEmpty());

        // The import may finish after the dialog closes, so the label is polled for up to 15
        // seconds rather than read once.
        Fx.waitUntil(() -> Fx.text(page, "#selectedFileLabel").equals("تم إدراج 1 ملف لمرحلة الابتدائية"));
        // No school existed before, so the stage shown comes from the imported workbook.
        assertEquals("المرحلة الابتدائية", Fx.text(page, "#stageLabel"));
        assertEquals(List.of("1|ابتدائية النور|الرياض|بنين|1446-1447"),
                TestDb.rows("SELECT stage_id, school_name, department, gender, academic_year FROM schools"));
        // 18 and 15 are out of 60, so 40 is added before the mean: (58 + 55) / 2.
        assertEquals(List.of("أحمد علي|الصف الأول الابتدائي|1|56.5|ضعيف", "سالم محمد|الصف الأول الابتدائي|1|59.5|ضعيف"),
                TestDb.rows("SELECT st.student_name, sa.saf_name, f.fasel_num, ss.gpa, ss.grade FROM student_summary ss "
                        + "JOIN students st ON st.student_id = ss.student_id JOIN safs sa ON sa.saf_id = ss.saf_id "
                        + "JOIN fasels f ON f.fasel_id = ss.fasel_id WHERE ss.period_id = 1 ORDER BY st.student_code"));
        // Scores are stored raw, 18 and 15, without the 40 that is added only for the mean.
        assertEquals(List.of("القرآن الكريم|القرآن|18.0", "اللغة العربية|العربية|15.0"),
                TestDb.rows("SELECT subject_name, subject_nickname, score_total FROM scores WHERE student_id = 1 ORDER BY score_id"));
    }

    @Test
    void aWorkbookOfAnotherStageIsRefusedAndNothingIsKept() throws Exception {
        // A secondary final report fed through the primary button, so the stage does not match.
        File book = ResultSheets.write(dir, "secondary.xlsx", ResultSheets.secondaryFinal("3101", "ريم خالد", 88.5));
        Parent page = open();
        Label status = (Label) page.lookup("#selectedFileLabel");
        Fx.openInDialog(page, "#choosePrimaryFilesButton", book.toPath(), () -> !status.getText().isEmpty());

        assertEquals("الملف او الملفات المدرجة غير صحيحة", Fx.alertText());
        Fx.answer(ButtonType.OK);
        // All five tables stay empty, so a refused file leaves no partial import behind.
        assertEquals(List.of("0|0|0|0|0"), counts());
    }

    @Test
    void savesTheLeaderAndCounselorOnTheSchoolRow() throws Exception {
        schoolRow();
        Parent page = open();
        // Text is set on the FX thread; returning null only lets Fx.get wait for it.
        Fx.get(() -> {
            ((TextField) page.lookup("#leaderField")).setText("خالد فهد");
            ((TextField) page.lookup("#counselorField")).setText("محمد أحمد");
            return null;
        });
        Fx.click(page, "#saveButton");
        assertEquals("تم حفظ البيانات بنجاح.", Fx.alertText());
        Fx.answer(ButtonType.OK);
        // Only one school row exists afterwards, holding both new names.
        assertEquals(List.of("خالد فهد|محمد أحمد"), TestDb.rows("SELECT leader, counselor FROM schools"));
    }

    @Test
    void savingWithoutASchoolWarns() throws Exception {
        // No school row is seeded, so the schools table is empty when Save is pressed.
        Parent page = open();
        Fx.click(page, "#saveButton");
        assertEquals("لا توجد بيانات مدرسة في جدول schools.", Fx.alertText());
        Fx.answer(ButtonType.OK);
    }

    @Test
    void clearingAllDataAsksFirstAndCancelKeepsIt() throws Exception {
        schoolRow();
        TestDb.exec("INSERT INTO students (student_code, student_name) VALUES ('1001', 'أحمد علي')");
        Parent page = open();

        Fx.click(page, "#clearDataButton");
        // Cancelling the confirmation must leave the one school and one student in place.
        Fx.answer(ButtonType.CANCEL);
        assertEquals(List.of("1|1|0|0|0"), counts());

        Fx.click(page, "#clearDataButton");
        // Confirming empties all five counted tables and reports this on the status label.
        Fx.answer(ButtonType.OK);
        assertEquals(List.of("0|0|0|0|0"), counts());
        assertEquals("تم مسح البيانات", Fx.text(page, "#selectedFileLabel"));
    }

    @Test
    void cancelClosesTheWindow() throws Exception {
        Parent page = open();
        // This button is found by its text rather than by an id.
        Fx.click(page, "إلغاء");
        assertFalse(Fx.get(stage::isShowing));
    }
}
