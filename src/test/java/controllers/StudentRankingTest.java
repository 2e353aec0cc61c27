/*
 * Checks the ranking view on summary rows seeded directly, as an import would leave them, for one
 * secondary school. The fixture gives four students in period 4, spread over saf 10 (fasels 1 and
 * 2) and saf 11, plus one older period-1 row, and then opens the page. The tests read the table
 * cell by cell, change the saf and fasel combos, and export Word files through the native save
 * dialog, reading their text back with POI. Guardian letters and thank-you certificates are
 * checked to cover only the selected rows.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import helpers.Saf;
import helpers.Student;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.framework.junit5.ApplicationExtension;
import support.Fx;
import support.TestDb;

/** The ranking page on its own, on rows inserted as the import leaves them. */
@ExtendWith(ApplicationExtension.class)
class StudentRankingTest {

    @TempDir
    Path dir;

    private Parent page;

    @BeforeEach
    void open() throws Exception {
        TestDb.use(dir);
        TestDb.exec("INSERT INTO schools (stage_id, school_name, department, academic_year) VALUES (3, 'ثانوية النور', 'الرياض', '1446-1447')");
        // Fasel ids follow insert order here: fasel_id 2 shows as fasel 2 of saf 10, and fasel_id
        // 3 shows as fasel 1 of saf 11.
        TestDb.exec("INSERT INTO fasels (saf_id, fasel_num) VALUES (10, 1), (10, 2), (11, 1)");
        // Each entry holds name, saf_id, fasel_id, gpa and grade.
        String[][] students = {{"نورة سعد", "10", "1", "67.5", "مقبول"}, {"سارة علي", "10", "1", "78.5", "جيد"},
                {"هند فهد", "10", "2", "91", "ممتاز"}, {"ريم خالد", "11", "3", "85", "جيد جداً"}};
        // Student i gets code "C"+i, id i + 1 and saf_rank i + 1, so the stored saf ranks (1 to 4
        // in insert order) differ from the gpa order the page shows.
        for (int i = 0; i < students.length; i++) {
            TestDb.exec("INSERT INTO students (student_code, student_name) VALUES (?, ?)", "C" + i, students[i][0]);
            TestDb.exec("INSERT INTO student_summary (student_id, period_id, saf_id, fasel_id, gpa, grade, saf_rank, fasel_rank) "
                    + "VALUES (?, 4, ?, ?, ?, ?, ?, 1)", i + 1, students[i][1], students[i][2], students[i][3], students[i][4], i + 1);
        }
        // An older period, which "آخر فترة" must not show.
        TestDb.exec("INSERT INTO student_summary (student_id, period_id, saf_id, fasel_id, gpa, grade) VALUES (1, 1, 10, 1, 99, 'ممتاز')");
        // Opened only after seeding, since the page reads these rows when it loads.
        page = Fx.get(() -> Fx.show(new Stage(), "/views/StudentRanking.fxml"));
    }

    @SuppressWarnings("unchecked")
    private TableView<Student> table() {
        return (TableView<Student>) page.lookup("#rankingTable");
    }

    private List<String> shown() {
        // Each item becomes its columns' cell values in column order, joined by "|", all read on
        // the FX thread.
        return Fx.get(() -> table().getItems().stream()
                .map(s -> table().getColumns().stream().map(c -> String.valueOf(c.getCellData(s))).collect(Collectors.joining("|")))
                .collect(Collectors.toList()));
    }

    /** Saves through the button's dialog, takes the success alert and reads the document's text. */
    private String export(String button, String fileName) throws Exception {
        Path file = dir.resolve(fileName);
        // The save dialog blocks the FX thread, so the success alert is awaited only after the
        // path has been typed.
        Fx.saveInDialog(page, button, file);
        assertEquals("تم تصدير ملف الوورد بنجاح.", Fx.alertText());
        Fx.answer(ButtonType.OK);
        // POI's extractor gives the plain text of the whole document, so the checks below test for
        // contained strings rather than for layout.
        try (FileInputStream in = new FileInputStream(file.toFile());
             XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(in))) {
            return extractor.getText();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void ranksTheLastPeriodWithDataAndFiltersBySafAndFasel() throws Exception {
        // The default period is the last one, so the older period-1 row with gpa 99 must not
        // appear.
        assertEquals("آخر فترة", Fx.get(() -> ((ComboBox<?>) page.lookup("#periodCombo")).getValue().toString()));
        // Rows are sorted by gpa, highest first. The first field is the shown position; the last
        // two are the stored fasel_rank and saf_rank.
        assertEquals(List.of("1|هند فهد|2|91.0|ممتاز|1|3", "2|ريم خالد|1|85.0|جيد جداً|1|4",
                "3|سارة علي|1|78.5|جيد|1|2", "4|نورة سعد|1|67.5|مقبول|1|1"), shown());

        ComboBox<Saf> saf = (ComboBox<Saf>) page.lookup("#safCombo");
        // Only safs that have summaries are listed, after the All entry.
        assertEquals("[الكل, الصف الأول الثانوي, الصف الثاني الثانوي]", Fx.get(() -> saf.getItems().toString()));
        Fx.get(() -> {
            // Index 1 is saf 10, which keeps its three students and drops the one in saf 11.
            saf.getSelectionModel().select(1);
            return null;
        });
        ComboBox<Object> fasel = (ComboBox<Object>) page.lookup("#faselCombo");
        // The fasel list is rebuilt for the chosen saf, giving fasels 1 and 2 of saf 10.
        assertEquals("[الكل, الفصل 1, الفصل 2]", Fx.get(() -> fasel.getItems().toString()));
        assertEquals(3, shown().size());
        Fx.get(() -> {
            // Fasel 1 of saf 10 keeps two students, whose positions are renumbered 1 and 2.
            fasel.getSelectionModel().select(1);
            return null;
        });
        assertEquals(List.of("1|سارة علي|1|78.5|جيد|1|2", "2|نورة سعد|1|67.5|مقبول|1|1"), shown());
    }

    @Test
    void exportsTheRankingTableToWord() throws Exception {
        String text = export("#exportTableButton", "ranking.docx");
        // Period 4 appears under its Arabic name, along with the school's name, department and
        // year.
        for (String expected : List.of("ثانوية النور", "الرياض", "- العام 1446-1447", "الفترة: الفصل الثاني - الفترة الأولى",
                "اسم الطالب/ة", "ترتيب الفصل", "ترتيب الصف", "هند فهد", "91", "ريم خالد", "جيد جداً")) {
            assertTrue(text.contains(expected), expected + " not in:\n" + text);
        }
    }

    @Test
    void guardianLettersNeedASelectionAndAreWrittenForTheSelectedStudents() throws Exception {
        // With nothing selected, the button only warns and opens no dialog.
        Fx.click(page, "خطابات أولياء الأمور للمحددين");
        assertEquals("يرجى تحديد طالب/ة واحد على الأقل من الجدول.", Fx.alertText());
        Fx.answer(ButtonType.OK);

        Fx.get(() -> {
            // Indices 2 and 3 are the two lowest rows in the shown gpa order, not the third and
            // fourth students inserted.
            table().getSelectionModel().selectIndices(2, 3);
            return null;
        });
        String text = export("خطابات أولياء الأمور للمحددين", "letters.docx");
        for (String expected : List.of("سارة علي", "78.5", "نورة سعد", "67.5", "مقبول", "الفصل الثاني - الفترة الأولى", "1446-1447")) {
            assertTrue(text.contains(expected), expected + " not in:\n" + text);
        }
        assertTrue(!text.contains("هند فهد"));
    }

    @Test
    void thanksCertificatesAreWrittenForTheSelectedStudents() throws Exception {
        Fx.get(() -> {
            // Index 0 is the top row, the student with gpa 91.
            table().getSelectionModel().select(0);
            return null;
        });
        String text = export("شهادات الشكر للمحددين", "thanks.docx");
        for (String expected : List.of("هند فهد", "91", "ممتاز", "ثانوية النور")) {
            assertTrue(text.contains(expected), expected + " not in:\n" + text);
        }
        assertTrue(!text.contains("سارة علي"));
    }
}
