package support;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.testfx.util.WaitForAsyncUtils;

/**
 * Drives the real views the way a user does: buttons are fired on the FX thread without waiting
 * for them (a handler may open a modal alert or a file dialog), alerts are read and answered, and
 * the native file dialogs are typed into with xdotool.
 */
public final class Fx {

    private Fx() {
    }

    public static Parent show(Stage stage, String view) throws Exception {
        Parent root = FXMLLoader.load(Fx.class.getResource(view));
        stage.setScene(new Scene(root, 1000, 650));
        stage.show();
        return root;
    }

    public static <T> T get(Callable<T> call) {
        return WaitForAsyncUtils.waitFor(WaitForAsyncUtils.asyncFx(call));
    }

    /** Fires the button found by CSS selector (#id) or, failing that, by its text. */
    public static void click(Node root, String idOrText) {
        Platform.runLater(() -> find(root, idOrText).fire());
        WaitForAsyncUtils.waitForFxEvents();
    }

    public static ButtonBase find(Node root, String idOrText) {
        if (idOrText.startsWith("#")) return (ButtonBase) root.lookup(idOrText);
        return root.lookupAll(".button").stream()
                .filter(n -> idOrText.equals(((Labeled) n).getText()))
                .map(n -> (ButtonBase) n).findFirst().orElseThrow();
    }

    public static String text(Node root, String selector) {
        return get(() -> ((Labeled) root.lookup(selector)).getText());
    }

    public static void waitUntil(BooleanSupplier condition) throws Exception {
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition::getAsBoolean);
    }

    /** Waits for a showing alert and returns its message. */
    public static String alertText() throws Exception {
        waitUntil(() -> get(Fx::alert) != null);
        return get(() -> alert().getContentText());
    }

    /** Answers the showing alert with the given button. */
    public static void answer(ButtonType type) throws Exception {
        waitUntil(() -> get(Fx::alert) != null);
        Platform.runLater(() -> ((Button) alert().lookupButton(type)).fire());
        WaitForAsyncUtils.waitForFxEvents();
    }

    private static DialogPane alert() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                return (DialogPane) w.getScene().getRoot();
            }
        }
        return null;
    }

    /**
     * Types a path into the GTK open dialog that the fired button opened, pressing Return again
     * while the page has not yet taken the pick (the location bar's completion can eat the first).
     * The JavaFX thread waits inside the dialog, so neither this nor taken waits for it.
     */
    public static void openInDialog(Node root, String button, Path file, BooleanSupplier taken) throws Exception {
        Platform.runLater(() -> find(root, button).fire());
        Thread.sleep(2500);
        xdotool("key", "ctrl+l");
        xdotool("type", file.toString());
        for (int i = 0; i < 3 && (i == 0 || !taken.getAsBoolean()); i++) {
            Thread.sleep(1000);
            xdotool("key", "Return");
            Thread.sleep(1500);
        }
    }

    /** Types a full path into the name field of the GTK save dialog that the fired button opened. */
    public static void saveInDialog(Node root, String button, Path file) throws Exception {
        Platform.runLater(() -> find(root, button).fire());
        Thread.sleep(2500);
        xdotool("key", "ctrl+a");
        xdotool("type", file.toString());
        Thread.sleep(1000);
        xdotool("key", "Return");
    }

    private static void xdotool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "xdotool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }
}
