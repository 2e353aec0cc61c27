/*
 * Drives the whole dashboard from Main against a temporary database that holds one signed-up
 * account and one school of stage 1. It clicks five menu buttons and checks that the first label
 * of each page repeats the button's text, then checks the ranking page by its table and the start
 * page by the school name. Last, it types a leader and a counselor on the settings page, saves,
 * and polls the database until the row shows them.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;
import support.Fx;
import support.TestDb;

/**
 * The eight menu buttons, and the settings page saving through the dashboard's loader; all of it
 * before the refused account check closes the program.
 */
class DashboardNavigationTest {

    @TempDir
    Path dir;

    @Test
    void eachMenuButtonLoadsItsPageAndTheSettingsPageSavesThroughTheLoader() throws Exception {
        // Points the program's database at the temporary directory before anything connects.
        TestDb.use(dir);
        TestDb.exec("INSERT INTO signup (schoolName, schoolPhone, schoolCity, deviceID, status, is_signup) VALUES ('مدرسة النور', '0512345678', 'الرياض', 'X', 'active', 1)");
        TestDb.exec("INSERT INTO schools (stage_id, school_name) VALUES (1, 'ابتدائية النور')");
        // setupFixture runs Main.start on the JavaFX thread, and the checked exception is wrapped
        // because the fixture cannot throw it.
        Stage stage = FxToolkit.registerPrimaryStage();
        FxToolkit.setupFixture(() -> {
            try {
                new Main().start(stage);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Node root = stage.getScene().getRoot();
        BorderPane pane = (BorderPane) root.lookup("#mainBorderPane");

        Map<String, String> pages = new LinkedHashMap<>();
        pages.put("الإحصائيات العامة", "الإحصائيات العامة");
        pages.put("التحصيل الدراسي العام", "التحصيل الدراسي العام");
        pages.put("تحليل المواد", "تحليل المواد");
        pages.put("تحليل الفصول", "تحليل الفصول");
        pages.put("مقارنة الفترات", "مقارنة الفترات");
        // A LinkedHashMap keeps the clicks in insertion order.
        for (Map.Entry<String, String> page : pages.entrySet()) {
            Fx.click(root, page.getKey());
            // lookup(".label") returns the first label of the page, which is expected to be its
            // title.
            assertEquals(page.getValue(), Fx.get(() -> ((Label) pane.getCenter().lookup(".label")).getText()));
        }
        Fx.click(root, "ترتيب الطلاب");
        assertNotNull(Fx.get(() -> pane.getCenter().lookup("#rankingTable")));
        Fx.click(root, "الصفحة الرئيسية");
        assertEquals("ابتدائية النور", Fx.text(pane.getCenter(), "#schoolNameInfo"));

        Fx.click(root, "الإعدادات");
        Node settings = Fx.get(pane::getCenter);
        // A school of stage 1 is expected to be labelled as the primary stage.
        assertEquals("المرحلة الابتدائية", Fx.text(settings, "#stageLabel"));
        // Fx.get returns null here because only the field edits matter.
        Fx.get(() -> {
            ((TextField) settings.lookup("#leaderField")).setText("عبدالله سالم");
            ((TextField) settings.lookup("#counselorField")).setText("محمد أحمد");
            return null;
        });
        Fx.click(settings, "#saveButton");
        // Saving may finish after the click returns, so the test polls; a failed query counts as
        // "not yet" rather than ending the wait.
        Fx.waitUntil(() -> {
            try {
                // TestDb.rows joins each row's columns with "|", so the leader and the counselor
                // appear as one string.
                return TestDb.rows("SELECT leader, counselor FROM schools").contains("عبدالله سالم|محمد أحمد");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
