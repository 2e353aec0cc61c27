/*
 * Fills the start page with the school that has the highest school_id and that school's stage, and
 * builds right-to-left styled alert dialogs. initialize runs the school query once. If there is no
 * row or any error, the labels get placeholder text. createStyledAlert sets the alert's text, owns
 * it to the window holding mainScroll when one exists, styles it with styleAlert, and registers
 * applyAppIcon's icon setup. resolveWindowStage provides the window for both the owner and the
 * icon lookup. showAlert wraps createStyledAlert and waits for the user to close the dialog.
 */
package controllers;

import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import main.SqliteConnection;

public class StartPageController implements Initializable {

    @FXML
    private Label stageLabel;

    @FXML
    private Label schoolNameInfo;
    
    @FXML
    private ScrollPane mainScroll;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // This runs after FXML injection, so the labels are set by the time the query result is
        // written to them.
        loadSchoolInfo();
    }

    private void loadSchoolInfo() {
        // The LEFT JOIN keeps the school row even when no stage matches, and stage_name is then
        // null. ORDER BY school_id DESC with LIMIT 1 picks the single school with the highest id.
        String sql = "SELECT sc.school_name, sg.stage_name "
                   + "FROM schools sc "
                   + "LEFT JOIN stages sg ON sg.stage_id = sc.stage_id "
                   + "ORDER BY sc.school_id DESC "
                   + "LIMIT 1";

        // Try-with-resources closes the result set, statement and connection, even when the query
        // throws.
        try (Connection conn = SqliteConnection.connect();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            if (rs.next()) {
                schoolNameInfo.setText(rs.getString("school_name"));

                // Translate stage name to Arabic
                String stageName = rs.getString("stage_name");
                // Matching is exact and case-sensitive. For example, "primary" falls through to
                // the else branch and is shown as it is.
                if ("Primary".equals(stageName)) {
                    stageLabel.setText("المرحلة الابتدائية");
                } else if ("Middle".equals(stageName)) {
                    stageLabel.setText("المرحلة المتوسطة");
                } else if ("Secondary".equals(stageName)) {
                    stageLabel.setText("المرحلة الثانوية");
                } else {
                    // A null stage, such as when the join finds no stage row, shows as blank
                    // instead of the text "null".
                    stageLabel.setText(stageName == null ? "" : stageName);
                }
            } else {
                // An empty schools table gives the placeholder name and a blank stage.
                schoolNameInfo.setText("اسم المدرسة");
                stageLabel.setText("");
            }

        } catch (Exception e) {
            // Any failure, including a connection error, shows the same placeholders as an empty
            // table, so the page still renders.
            schoolNameInfo.setText("اسم المدرسة");
            stageLabel.setText("");
            e.printStackTrace();
        }
    }
    /**
     * The alert is owned by the main window only when mainScroll sits in a Stage; otherwise it is
     * left unowned. The icon handler runs only when the alert is shown, not here.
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
        // showAndWait blocks the caller until the dialog closes.
        alert.showAndWait();
    }

    private void styleAlert(Alert alert, Alert.AlertType type) {
        DialogPane pane = alert.getDialogPane();
        // Blue stays for any type not matched below, such as NONE. WARNING and CONFIRMATION share
        // the amber colour.
        String accentColor = "#3566b8";
        if (type == Alert.AlertType.ERROR) {
            accentColor = "#d64545";
        } else if (type == Alert.AlertType.WARNING || type == Alert.AlertType.CONFIRMATION) {
            accentColor = "#d97706";
        } else if (type == Alert.AlertType.INFORMATION) {
            accentColor = "#1f7a5a";
        }
        // accentColor is reassigned, so it is not effectively final; this final copy lets the
        // hover lambdas capture it.
        final String accent = accentColor;

        pane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        pane.setHeader(null);
        pane.setGraphic(null);
        // Equal pref, min and max widths fix the dialog at 420 pixels wide.
        pane.setPrefWidth(420);
        pane.setMinWidth(420);
        pane.setMaxWidth(420);
        pane.setStyle(
            "-fx-background-color: linear-gradient(to bottom, #ffffff, #f8fbff);"
            + "-fx-background-radius: 18;"
            + "-fx-border-color: #dbe6f2;"
            + "-fx-border-radius: 18;"
            + "-fx-padding: 20;"
            + "-fx-font-family: 'Cairo';"
        );

        // The content label is found by its style classes and may not be present, hence the null
        // check.
        Label contentLabel = (Label) pane.lookup(".content.label");
        if (contentLabel != null) {
            contentLabel.setWrapText(true);
            contentLabel.setMaxWidth(Double.MAX_VALUE);
            contentLabel.setAlignment(Pos.CENTER);
            contentLabel.setStyle(
                "-fx-font-family: 'Cairo';"
                + "-fx-font-size: 17px;"
                + "-fx-text-fill: #1f2937;"
                + "-fx-font-weight: bold;"
                + "-fx-alignment: center;"
            );
        }

        // CANCEL buttons get neutral greys, and every other button gets the accent colour.
        // setStyle replaces the whole inline style, so the hover string and the exit string each
        // repeat every property. The exit string must stay identical to the base string, or the
        // button changes look after the first hover.
        for (ButtonType bt : pane.getButtonTypes()) {
            Button btn = (Button) pane.lookupButton(bt);
            if (btn != null) {
                boolean isCancel = bt == ButtonType.CANCEL;
                btn.setStyle(
                    "-fx-font-family: 'Cairo';"
                    + "-fx-background-color: " + (isCancel ? "#eef3f8" : accent) + ";"
                    + "-fx-text-fill: " + (isCancel ? "#334155" : "white") + ";"
                    + "-fx-font-size: 14px;"
                    + "-fx-font-weight: bold;"
                    + "-fx-background-radius: 12;"
                    + "-fx-border-radius: 12;"
                    + "-fx-padding: 9 22 9 22;"
                    + "-fx-cursor: hand;"
                );
                btn.setOnMouseEntered(e -> btn.setStyle(
                    "-fx-font-family: 'Cairo';"
                    + "-fx-background-color: " + (isCancel ? "#dbe4ee" : accent) + ";"
                    + "-fx-text-fill: " + (isCancel ? "#1e293b" : "white") + ";"
                    + "-fx-font-size: 14px;"
                    + "-fx-font-weight: bold;"
                    + "-fx-background-radius: 12;"
                    + "-fx-border-radius: 12;"
                    + "-fx-padding: 9 22 9 22;"
                    + "-fx-opacity: 0.9;"
                    + "-fx-cursor: hand;"
                ));
                btn.setOnMouseExited(e -> btn.setStyle(
                    "-fx-font-family: 'Cairo';"
                    + "-fx-background-color: " + (isCancel ? "#eef3f8" : accent) + ";"
                    + "-fx-text-fill: " + (isCancel ? "#334155" : "white") + ";"
                    + "-fx-font-size: 14px;"
                    + "-fx-font-weight: bold;"
                    + "-fx-background-radius: 12;"
                    + "-fx-border-radius: 12;"
                    + "-fx-padding: 9 22 9 22;"
                    + "-fx-cursor: hand;"
                ));
            }
        }

        // The resize is deferred to a later pulse so it uses the styled content. It is skipped
        // when the pane has no scene or window yet.
        Platform.runLater(() -> {
            if (pane.getScene() != null && pane.getScene().getWindow() != null) {
                pane.getScene().getWindow().sizeToScene();
            }
        });
    }

    private void applyAppIcon(Alert alert) {
        // The dialog's own stage exists only once the dialog is shown, so icons are set in
        // onShown. The owner's icons are copied if there are any. Otherwise three resource paths
        // are tried in order, stopping at the first one that loads. Any exception is swallowed so
        // icon problems never block the dialog.
        alert.setOnShown(ev -> {
            try {
                Stage alertStage = (Stage) alert.getDialogPane().getScene().getWindow();
                if (alertStage == null) return;
                alertStage.getIcons().clear();
                Stage ownerStage = resolveWindowStage();
                if (ownerStage != null && !ownerStage.getIcons().isEmpty()) {
                    alertStage.getIcons().addAll(ownerStage.getIcons());
                    return;
                }
                if (tryLoadAlertIcon(alertStage, "/images/app_icon.png")) return;
                if (tryLoadAlertIcon(alertStage, "/icons/app_icon.png")) return;
                tryLoadAlertIcon(alertStage, "/icon.png");
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Returns false when the resource is missing or loading throws. The stream is closed once the
     * Image has been built.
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
     * Returns null when mainScroll is not injected, has no scene, or its window is not a Stage.
     * Any exception is also turned into null.
     */
    private Stage resolveWindowStage() {
        try {
            if (mainScroll == null || mainScroll.getScene() == null || !(mainScroll.getScene().getWindow() instanceof Stage)) {
                return null;
            }
            return (Stage) mainScroll.getScene().getWindow();
        } catch (Exception e) {
            return null;
        }
    }
}
