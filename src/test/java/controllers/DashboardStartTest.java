package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.stage.Stage;

import main.Main;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;
import support.Fx;
import support.TestDb;

/**
 * A local signup row with is_signup 1: the start page opens at once with the menu enabled, then
 * the account server refuses and the program closes 5 seconds after its alert.
 */
class DashboardStartTest {

    @TempDir
    static Path dir;

    private Stage stage;
    private Node root;

    @BeforeEach
    void start() throws Exception {
        // Not ApplicationExtension: its clean-up needs the JavaFX thread that this test sees end.
        Stage stage = FxToolkit.registerPrimaryStage();
        TestDb.use(dir);
        TestDb.exec("INSERT INTO signup (schoolName, schoolPhone, schoolCity, deviceID, status, is_signup) VALUES ('مدرسة النور', '0512345678', 'الرياض', 'X', 'active', 1)");
        TestDb.exec("INSERT INTO schools (stage_id, school_name) VALUES (2, 'متوسطة النور')");
        this.stage = stage;
        FxToolkit.setupFixture(() -> {
            try {
                new Main().start(stage);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        root = stage.getScene().getRoot();
    }

    @Test
    void opensTheStartPageThenTheRefusedAccountCheckClosesTheProgram() throws Exception {
        assertEquals("متوسطة النور", Fx.text(root, "#schoolNameInfo"));
        assertEquals("المرحلة المتوسطة", Fx.text(root, "#stageLabel"));
        assertFalse(root.lookup("#sideMenu").isDisabled());

        assertEquals("تعذر اعداد اتصال بالحساب، سيتم إغلاق البرنامج.", Fx.alertText());
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !stage.isShowing());
    }
}
