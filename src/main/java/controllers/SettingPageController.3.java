package controllers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import main.HasMainController;
import main.SqliteConnection;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class SettingPageController implements HasMainController {
    private MainDashboardController mainController;

    @FXML
    private Button choosePrimaryFilesButton;
    @FXML
    private Button chooseMiddleFilesButton;
    @FXML
    private Button chooseSecondaryFilesButton;
    @FXML
    private Button clearDataButton;
    @FXML
    private Button saveButton;

    private enum SchoolStage {
        PRIMARY, MIDDLE, SECONDARY
    }

    /**
     * Colours the buttons by alert type, but CANCEL always keeps a neutral style. The pane is
     * right-to-left and fixed at 420 px wide.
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

        // The lookup can return null when the pane has no content label; styling is skipped then.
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

    private void applyAppIcon(Alert alert) {
        // The dialog window exists only once the alert is shown, so the icon is set here and not
        // when the alert is built.
        alert.setOnShown(e -> {
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();

            boolean loaded = false;
            // Further icon paths can be chained with "||"; later paths are tried only if the
            // earlier ones fail.
            loaded = loaded || tryLoadAlertIcon(stage, "/Pictures/icon.png");

            if (!loaded) {
                System.err.println("App icon not found for alert stage.");
            }
        });
    }

    /**
     * Returns false when the resource is missing or the image fails to load, and nothing is added
     * to the stage then.
     */
    private boolean tryLoadAlertIcon(Stage stage, String path) {
        try {
            InputStream is = getClass().getResourceAsStream(path);
            if (is == null) return false;
            stage.getIcons().add(new Image(is));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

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

    private void chooseFilesForStage(SchoolStage targetStage, String stageTitle) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters()
                .add(new FileChooser.ExtensionFilter("Excel Files", "*.xls", "*.xlsx"));

        Stage stage = resolveWindowStage();

        List<File> files = chooser.showOpenMultipleDialog(stage);
        if (files == null || files.isEmpty())
            return;

        setStatusMessage("تم اختيار " + files.size() + " ملف لمرحلة " + stageTitle);

        if (mainController == null) {
            try (Connection conn = SqliteConnection.connect()) {
                conn.setAutoCommit(false);
                // All chosen files go into one transaction, so a failure in any file rolls back
                // every file of this pick and nothing is partly imported.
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

        // On this path, UI updates are posted with Platform.runLater, and errors are shown from
        // inside the task rather than thrown to the caller.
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
                    try {
                        conn.rollback();
                    } catch (Exception ignored) {
                    }
                    ex.printStackTrace();
                    Platform.runLater(() -> showAlert(Alert.AlertType.ERROR, "خطأ", resolveImportErrorMessage(ex, stageTitle)));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر الاتصال بقاعدة البيانات."));
            }
        });
    }

    /**
     * Uses the window of the first button that is in a scene; returns null if none is, and callers
     * must handle that.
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

    private String resolveImportErrorMessage(Exception ex, String stageTitle) {
        // A null, empty or blank message falls back to a generic text naming the stage.
        String message = ex == null ? null : ex.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return "حدث خطأ أثناء إدراج ملفات مرحلة " + stageTitle + ".";
        }
        return message;
    }

    /**
     * Each file is checked against the expected stage before any row is written.
     */
    private void importExcelFile(Connection conn, File file, SchoolStage expectedStage) throws Exception {
        try (FileInputStream fis = new FileInputStream(file);
                Workbook wb = WorkbookFactory.create(fis)) {
            validateWorkbookMatchesStage(file, wb, expectedStage);
        // The layout is taken from the first sheet only and then applied to every sheet of the
        // workbook.
        Sheet firstSheet = wb.getSheetAt(0);
        ImportLayout layout = resolveLayout(firstSheet, expectedStage);
        // نتحقق من صحة هيكل الملف
        if (layout == null || !isWorkbookStructureValid(firstSheet, layout)) {
            throw new RuntimeException("الملف او الملفات المدرجة غير صحيحة");
        }

        // Every sheet of this file is imported under the one period that the layout gives.
        int periodId = layout.periodId;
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

                // This set is shared by all sheets of one file and starts empty for each new file.
                HashSet<String> resetDone = new HashSet<>();

                // loop sheets
                for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                    Sheet sheet = wb.getSheetAt(i);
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
                // Ranks are recalculated once per file, after all of its sheets are in, so each
                // sheet is ranked against the whole period.
                if (expectedStage == SchoolStage.SECONDARY) {
                    recalculateSecondaryRanks(conn, periodId);
                }
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException("الملف غير صحيح أو تالف: " + file.getName());
        }
    }

    @FXML
    private void onCancel() {
        try {
            resolveWindowStage().close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Compares normalized keys, so spelling and spacing variants of these subjects also count as
     * special.
     */
    private boolean isSpecialSubjectName(String subjectName) {
        String s = normalizeSubjectKey(subjectName);
        return s.equals("السلوك") || s.equals("المواظبة") || s.equals("النشاط");
    }

    /**
     * Star variants become spaces and runs of spaces collapse, so "Maths *" reads as "Maths".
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
     * Drops tatweel and the qualifiers "مرتفع" and "منخفض", then unifies one spelling. For
     * example, "جيد جدا مرتفع" becomes "جيد جداً". Empty input is returned as is.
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

    private boolean isSecondaryBehaviorAttendanceCombo(String subjectName) {
        // Folding ة to ه lets either spelling match; all three words must be present.
        String n = normalizeArabicForMatch(subjectName).replace('ة', 'ه');
        return n.contains("ايجابي") && n.contains("متميز") && n.contains("مواظبه");
    }

    /**
     * The checks run in order and the first match wins. A name that contains both attendance and
     * behaviour maps to "المواظبة". Any other name is returned cleaned but not mapped.
     */
    private String normalizeSubjectKey(String value) {
        String s = cleanSpacesOnly(value).replace("ـ", "").replaceAll("\\s+", " ").trim();
        s = normalizeArabicForMatch(s);

        if (s.contains("المواظبه") || s.contains("مواظبه") || s.contains("المواظبة") || s.contains("مواظبة"))
            return "المواظبة";
        if (s.contains("السلوك") || s.contains("سلوك"))
            return "السلوك";
        if (s.contains("النشاط") || s.contains("نشاط"))
            return "النشاط";

        return s;
    }

}
