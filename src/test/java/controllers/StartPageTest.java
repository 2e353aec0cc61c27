/*
 * Checks the start page header against a database in the test's own folder. With two schools, it
 * must show the one inserted last and name its stage in Arabic. With no school, it must show the
 * placeholder name and an empty stage.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import javafx.scene.Parent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.framework.junit5.ApplicationExtension;
import support.Fx;
import support.TestDb;

@ExtendWith(ApplicationExtension.class)
class StartPageTest {

    @TempDir
    Path dir;

    private Parent open() throws Exception {
        return Fx.get(() -> Fx.show(new Stage(), "/views/StartPage.fxml"));
    }

    @Test
    void showsTheNewestSchoolAndItsStageInArabic() throws Exception {
        // Must come before open so that the page reads this test's file.
        TestDb.use(dir);
        TestDb.exec("INSERT INTO schools (stage_id, school_name) VALUES (1, 'ابتدائية قديمة')");
        // Inserted second, so it is the newest row, and the header should pick it over the older
        // stage-1 school.
        TestDb.exec("INSERT INTO schools (stage_id, school_name) VALUES (3, 'ثانوية النور')");
        Parent page = open();
        assertEquals("ثانوية النور", Fx.text(page, "#schoolNameInfo"));
        assertEquals("المرحلة الثانوية", Fx.text(page, "#stageLabel"));
    }

    @Test
    void showsThePlaceholderWithoutASchool() throws Exception {
        TestDb.use(dir);
        Parent page = open();
        assertEquals("اسم المدرسة", Fx.text(page, "#schoolNameInfo"));
        assertEquals("", Fx.text(page, "#stageLabel"));
    }
}
