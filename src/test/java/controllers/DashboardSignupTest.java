/*
 * Starts the program against an empty temporary database, so there is no local signup row. The
 * helper signupPage waits for the center pane to be replaced by a fresh signup page before any
 * test uses it, and fill types the three signup fields. The tests check the disabled, faded menu,
 * the warning for an empty field, and the refusal alert after which the page stays and no signup
 * row is stored.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.jfoenix.controls.JFXTextField;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import support.Fx;
import support.TestDb;

/** No local signup row: the program opens on the signup page, and signing up is refused. */
@ExtendWith(ApplicationExtension.class)
class DashboardSignupTest {

    @TempDir
    Path dir;

    private Node root;
    private Node firstPage;

    @Start
    void start(Stage stage) throws Exception {
        // A fresh temporary database for each test, with no signup row.
        TestDb.use(dir);
        new Main().start(stage);
        root = stage.getScene().getRoot();
        firstPage = ((BorderPane) root.lookup("#mainBorderPane")).getCenter();
    }

    /** The account check finds no local row and loads the signup page once more; waits for that. */
    private Node signupPage() throws Exception {
        BorderPane pane = (BorderPane) root.lookup("#mainBorderPane");
        // The page object is compared by identity, so the wait ends only once a new page replaces
        // the first one.
        Fx.waitUntil(() -> Fx.get(pane::getCenter) != firstPage);
        return Fx.get(pane::getCenter);
    }

    private void fill(Node page, String name, String phone, String city) {
        // The fields are set inside Fx.get, which returns null because only the side effect is
        // used.
        Fx.get(() -> {
            ((JFXTextField) page.lookup("#schoolName")).setText(name);
            ((JFXTextField) page.lookup("#schoolPhone")).setText(phone);
            ((JFXTextField) page.lookup("#schoolCity")).setText(city);
            return null;
        });
    }

    @Test
    void opensTheSignupPageWithTheMenuGreyedOut() throws Exception {
        Node page = signupPage();
        // The signup button marks the page as the signup page.
        assertTrue(page.lookup("#signupButton") != null);
        assertTrue(root.lookup("#sideMenu").isDisabled());
        // The menu is greyed out as well as disabled, at an opacity of exactly 0.6.
        assertEquals(0.6, root.lookup("#sideMenu").getOpacity());
    }

    @Test
    void signupWithAnEmptyFieldWarns() throws Exception {
        Node page = signupPage();
        // Only the city is left empty, which is enough for the warning.
        fill(page, "مدرسة النور", "0512345678", "");
        Fx.click(page, "#signupButton");
        assertEquals("أدخلت قيمة غير صحيحة  في أحد الحقول !!", Fx.alertText());
        Fx.answer(ButtonType.OK);
    }

    @Test
    void signupIsRefusedByTheAccountServerAndThePageStays() throws Exception {
        Node page = signupPage();
        fill(page, "مدرسة النور", "0512345678", "الرياض");
        Fx.click(page, "#signupButton");
        // With all three fields filled, the expected outcome is the account refusal alert rather
        // than a saved signup.
        assertEquals("تعذر اعداد اتصال بالحساب، سيتم إغلاق البرنامج.", Fx.alertText());
        Fx.answer(ButtonType.OK);

        // The page is still attached to a scene after the alert is answered, so the program has
        // not moved on.
        assertTrue(Fx.get(() -> page.getScene() != null));
        // The refusal must leave the local signup table empty.
        assertTrue(TestDb.rows("SELECT id FROM signup").isEmpty());
    }
}
