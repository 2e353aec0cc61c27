/*
 * Shows the students of one period in a ranking table and exports the table, or the selected rows,
 * as Word files. The period, saf and fasel combos form a chain: a change in one reloads the next,
 * and the fasel change, or a saf reload, refills the table through loadStudents. The exports read
 * the live table and its selection, plus SchoolContext for the year and header fields. The file
 * chooser and the alerts are owned by the window that holds exportTableButton when it has one.
 */
package controllers;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import helpers.Fasel;
import helpers.Period;
import helpers.Saf;
import helpers.SchoolContext;
import helpers.Student;
import helpers.UnifiedExportData;
import helpers.WordExportUtil.StudentRankingWord;
import helpers.WordExportUtil.StudentRankingWord.StudentDocItem;
import main.SqliteConnection;

/**
 * Ranks the students of one period, optionally of one saf and fasel, by gpa, and exports the
 * ranking table, guardian letters and thanks certificates as Word documents.
 */
public class StudentRankingController implements Initializable {

    /**
     * The three filters, in the order they cascade; only the period combo is filled directly,
     * while the other two are refilled from it.
     */
    @FXML private ComboBox<Period> periodCombo;
    @FXML private ComboBox<Saf> safCombo;
    @FXML private ComboBox<Fasel> faselCombo;

    @FXML private TableView<Student> rankingTable;
    @FXML private TableColumn<Student, Integer> colNumber;
    @FXML private TableColumn<Student, String> colName;
    @FXML private TableColumn<Student, Integer> colFasel;
    @FXML private TableColumn<Student, Double> colGpa;
    @FXML private TableColumn<Student, String> colGrade;
    @FXML private TableColumn<Student, Integer> colFaselRank;
    @FXML private TableColumn<Student, Integer> colSafRank;

    @FXML private Button exportTableButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Multiple selection lets the letter and certificate exports take several students at
        // once.
        rankingTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The row number is the student's position in the current items, looked up by identity, so
        // it follows the gpa order that loadStudents gives: the first row shows 1.
        colNumber.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(rankingTable.getItems().indexOf(cd.getValue()) + 1));
        // PropertyValueFactory reads these names through Student's getters (getName, getFaselNum
        // and so on), so renaming a getter leaves its column blank without an error.
        colName.setCellValueFactory(new PropertyValueFactory<>("name"));
        colFasel.setCellValueFactory(new PropertyValueFactory<>("faselNum"));
        colGpa.setCellValueFactory(new PropertyValueFactory<>("gpa"));
        colGrade.setCellValueFactory(new PropertyValueFactory<>("grade"));
        colFaselRank.setCellValueFactory(new PropertyValueFactory<>("faselRank"));
        colSafRank.setCellValueFactory(new PropertyValueFactory<>("safRank"));

        // Each filter reloads the ones after it, and the last one reloads the table.
        periodCombo.valueProperty().addListener((obs, oldValue, newValue) -> reloadSafs());
        // A saf change refills the fasel list, and reloadFasels then reloads the table itself.
        safCombo.valueProperty().addListener((obs, oldValue, newValue) -> reloadFasels());
        faselCombo.valueProperty().addListener((obs, oldValue, newValue) -> loadStudents());

        // The listeners are registered before this, so selecting the last period starts the whole
        // cascade and fills the table; doing it in the other order would leave the filters and the
        // table empty on open.
        periodCombo.setItems(FXCollections.observableArrayList(Period.loadWithLastOption()));
        periodCombo.getSelectionModel().select(Period.LAST);
    }

    /**
     * Null when no period is chosen; otherwise the id, with the "last period" option resolved
     * against the combo's own items.
     */
    private Integer selectedPeriodId() {
        Period period = periodCombo.getValue();
        return period == null ? null : Period.resolveToRealPeriodId(period.getId(), periodCombo.getItems());
    }

    private void reloadSafs() {
        // The saf list depends on the chosen period, and ALL is selected at once so the fasel
        // level is reloaded too.
        safCombo.setItems(FXCollections.observableArrayList(Saf.loadAvailableWithAll(selectedPeriodId())));
        safCombo.getSelectionModel().select(Saf.ALL);
    }

    private void reloadFasels() {
        Saf saf = safCombo.getValue();
        faselCombo.setItems(FXCollections.observableArrayList(
                Fasel.loadAvailableWithAll(selectedPeriodId(), saf == null ? null : saf.getId())));
        faselCombo.getSelectionModel().select(Fasel.ALL);
        // Selecting ALL again does not fire the fasel listener, so the table is reloaded here.
        loadStudents();
    }

    /**
     * Rebuilds the table from student_summary for the current filters; with no period, or when the
     * query throws, the table ends up empty.
     */
    private void loadStudents() {
        List<Student> students = new ArrayList<>();
        Integer periodId = selectedPeriodId();
        // An empty combo counts as the ALL choice for that level.
        int safId = safCombo.getValue() == null ? Saf.ALL_SAF_ID : safCombo.getValue().getId();
        int faselId = faselCombo.getValue() == null ? Fasel.ALL_FASEL_ID : faselCombo.getValue().getId();

        // A bound saf or fasel id of 0 turns that filter off, so the ALL choices lift a filter
        // only if their ids are 0. The ordering puts missing gpas last: gpas 95, null and 88 come
        // out as 95, 88, null, with equal gpas sorted by name.
        String sql = "SELECT st.student_name, f.fasel_num, ss.gpa, ss.grade, ss.fasel_rank, ss.saf_rank "
                + "FROM student_summary ss "
                + "JOIN students st ON st.student_id = ss.student_id "
                + "LEFT JOIN fasels f ON f.fasel_id = ss.fasel_id "
                + "WHERE ss.period_id = ? AND (? = 0 OR ss.saf_id = ?) AND (? = 0 OR ss.fasel_id = ?) "
                + "ORDER BY ss.gpa IS NULL, ss.gpa DESC, st.student_name";

        if (periodId != null) {
            try (Connection conn = SqliteConnection.connect();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                // Five placeholders: 1 is the period, 2 and 3 both take the saf id, and 4 and 5
                // both take the fasel id.
                ps.setInt(1, periodId);
                ps.setInt(2, safId);
                ps.setInt(3, safId);
                ps.setInt(4, faselId);
                ps.setInt(5, faselId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // getDouble returns 0 for SQL NULL, so wasNull is checked to keep a
                        // student without a gpa blank instead of showing 0.
                        Double gpa = rs.getDouble("gpa");
                        if (rs.wasNull()) gpa = null;
                        // With the LEFT JOIN, a summary with no fasel row reads fasel_num as 0
                        // through getInt, while the ranks use getObject so a missing rank stays
                        // null.
                        students.add(new Student(
                                rs.getString("student_name"),
                                rs.getInt("fasel_num"),
                                gpa,
                                rs.getString("grade"),
                                (Integer) rs.getObject("fasel_rank"),
                                (Integer) rs.getObject("saf_rank")));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs even after a failed query, so the old rows are never left on screen for new
        // filters.
        rankingTable.setItems(FXCollections.observableArrayList(students));
    }

    @FXML
    private void onExportTable() {
        // The chooser returns null when the dialog is cancelled, and then nothing is exported.
        File file = chooseWordFile("ترتيب الطلاب.docx");
        if (file == null) return;

        SchoolContext school = SchoolContext.loadLatest();
        UnifiedExportData data = new UnifiedExportData();
        // The title carries the academic year and the text that the three combos display.
        data.reportTitle = "ترتيب الطلاب حسب المعدل - العام " + safe(school.getAcademicYear()) + "\n"
                + "الفترة: " + periodName() + " - الصف: " + safCombo.getValue() + " - الفصل: " + faselCombo.getValue();
        data.meta = headerMeta(school);
        // The table itself goes to the exporter, so the export follows its current rows and order.
        data.wordTableView = rankingTable;

        try {
            StudentRankingWord.exportWordFromUnifiedData(file, data);
            showAlert(Alert.AlertType.INFORMATION, "تم", "تم تصدير ملف الوورد بنجاح.");
        } catch (Exception e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر تصدير ملف الوورد.");
        }
    }

    /**
     * The guardian letters and the thanks certificates share one path, which the boolean switches.
     */
    @FXML
    private void onExportGuardianLetters() {
        exportSelectedStudents(false);
    }

    @FXML
    private void onExportThanksCertificates() {
        exportSelectedStudents(true);
    }

    private void exportSelectedStudents(boolean certificates) {
        // The selection is copied before the file dialog opens, giving the export a fixed list.
        List<Student> selected = new ArrayList<>(rankingTable.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى تحديد طالب/ة واحد على الأقل من الجدول.");
            return;
        }

        File file = chooseWordFile(certificates ? "شهادات الشكر.docx" : "خطابات أولياء الأمور.docx");
        if (file == null) return;

        List<StudentDocItem> items = new ArrayList<>();
        for (Student s : selected) {
            // The gpa is printed without trailing zeros: 87.50 becomes "87.5", 90.0 becomes "90"
            // through toPlainString rather than "9E+1", and a null gpa becomes empty text.
            String gpaText = s.getGpa() == null ? "" : BigDecimal.valueOf(s.getGpa()).stripTrailingZeros().toPlainString();
            items.add(new StudentDocItem(s.getName(), gpaText, s.getGrade()));
        }

        SchoolContext school = SchoolContext.loadLatest();
        try {
            if (certificates) {
                // Both batches get the same header, period name, year and items; only the document
                // kind differs.
                StudentRankingWord.exportThanksCertificatesBatch(file, headerMeta(school), periodName(), school.getAcademicYear(), items);
            } else {
                StudentRankingWord.exportGuardianLettersBatch(file, headerMeta(school), periodName(), school.getAcademicYear(), items);
            }
            showAlert(Alert.AlertType.INFORMATION, "تم", "تم تصدير ملف الوورد بنجاح.");
        } catch (Exception e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر تصدير ملف الوورد.");
        }
    }

    /** The Arabic name of the period the table shows, with "آخر فترة" turned into the real one. */
    private String periodName() {
        // Matches the resolved period id against the combo items so that the real period's name is
        // printed; it returns empty text when no period is chosen or none matches.
        Integer periodId = selectedPeriodId();
        for (Period p : periodCombo.getItems()) {
            if (periodId != null && p.getId() == periodId) return p.toString();
        }
        return "";
    }

    /**
     * A LinkedHashMap keeps the school name ahead of the department in the exported header.
     */
    private LinkedHashMap<String, String> headerMeta(SchoolContext school) {
        LinkedHashMap<String, String> meta = new LinkedHashMap<>();
        meta.put("اسم المدرسة", safe(school.getSchoolName()));
        meta.put("إدارة التعليم", safe(school.getDepartment()));
        return meta;
    }

    private String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Limits the dialog to .docx and proposes the given name, which the caller sets per document
     * kind.
     */
    private File chooseWordFile(String initialName) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Word Files", "*.docx"));
        chooser.setInitialFileName(initialName);
        return chooser.showSaveDialog(resolveWindowStage());
    }

    /**
     * Returns null while the button is not in a scene or its window is not a Stage, which leaves
     * dialogs and alerts unowned rather than failing.
     */
    private Stage resolveWindowStage() {
        if (exportTableButton == null || exportTableButton.getScene() == null
                || !(exportTableButton.getScene().getWindow() instanceof Stage)) {
            return null;
        }
        return (Stage) exportTableButton.getScene().getWindow();
    }

    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.setGraphic(null);

        // An owner keeps the alert above the page's window.
        Stage ownerStage = resolveWindowStage();
        if (ownerStage != null) {
            alert.initOwner(ownerStage);
        }

        // Same look as the other pages' alerts: right-to-left, fixed width, accent by type.
        String accent = type == Alert.AlertType.ERROR ? "#d64545"
                : type == Alert.AlertType.WARNING ? "#d97706"
                : type == Alert.AlertType.INFORMATION ? "#1f7a5a" : "#3566b8";
        // Error, warning and information each get their own accent; any other type, such as a
        // confirmation, falls to the last one.
        DialogPane pane = alert.getDialogPane();
        pane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // Setting the preferred, minimum and maximum widths together fixes the dialog at 420
        // pixels, whatever the message length.
        pane.setPrefWidth(420);
        pane.setMinWidth(420);
        pane.setMaxWidth(420);
        pane.setStyle("-fx-background-color: linear-gradient(to bottom, #ffffff, #f8fbff);"
                + "-fx-background-radius: 18; -fx-border-color: #dbe6f2; -fx-border-radius: 18;"
                + "-fx-padding: 20; -fx-font-family: 'Cairo';");
        // The content label is found by style class and may not exist yet, hence the null check.
        Label contentLabel = (Label) pane.lookup(".content.label");
        if (contentLabel != null) {
            contentLabel.setWrapText(true);
            contentLabel.setAlignment(Pos.CENTER);
            contentLabel.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 17px; -fx-text-fill: #1f2937; -fx-font-weight: bold;");
        }
        // Every button of the dialog gets the accent of the alert's type.
        for (ButtonType bt : pane.getButtonTypes()) {
            pane.lookupButton(bt).setStyle("-fx-font-family: 'Cairo'; -fx-background-color: " + accent + ";"
                    + "-fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold;"
                    + "-fx-background-radius: 12; -fx-padding: 9 22 9 22; -fx-cursor: hand;");
        }
        // Blocks until the alert is closed, so the callers' code after it waits for the user.
        alert.showAndWait();
    }
}
