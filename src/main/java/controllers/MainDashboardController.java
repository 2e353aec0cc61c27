/*
 * Controls the main dashboard window: it swaps FXML views into the centre of the border pane,
 * locks or unlocks the side menu, and checks at startup whether this install may open. initialize
 * picks the first view from a flag in the local SQLite signup table, then queues
 * runStartupAccessCheck. That check runs checkAccessOnOpen on a background thread: it reads the
 * local phone, looks it up on the MySQL server, compares the device ID, status and end date, and
 * writes the outcome back to the local row. On the FX thread the result keeps the current view,
 * loads the signup page, or shows a styled alert and exits.
 */
package controllers;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import main.HasMainController;
import main.MysqlConnection;
import main.SqliteConnection;

public class MainDashboardController implements Initializable {

    /**
     * Only resolveWindowStage reads this, to find the owner stage for alerts and their icons.
     */
    @FXML private StackPane rootPane;
    @FXML private BorderPane mainBorderPane;
    /**
     * Overlay toggled by showLoader and hideLoader while runWithLoader's task runs.
     */
    @FXML private StackPane loaderPane;

    /**
     * Locked during signup and while the loader is visible, so the user cannot switch views
     * mid-operation.
     */
    @FXML private VBox sideMenu;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // A missing connection, an empty table or a database error all count as false, so a fresh
        // install lands on the signup page with the menu locked.
        if (isLocalSignupEnabled()) {
            disableSideMenu(false);
            loadCenter("/views/StartPage.fxml");
        } else {
            disableSideMenu(true);
            loadCenter("/views/SignupPage.fxml");
        }

        // The check is queued to a later FX-thread turn, after initialize returns; the check
        // itself then runs off the FX thread.
        Platform.runLater(this::runStartupAccessCheck);
    }

    /**
     * Each menu handler loads a new instance of its view through loadCenter, so the previous
     * view's state is discarded on every switch.
     */
    @FXML
    private void openStartPage(ActionEvent event) {
        loadCenter("/views/StartPage.fxml");
    }

    @FXML
    private void openGeneralStatistics() {
        loadCenter("/views/GeneralStatistics.fxml");
    }

    @FXML
    private void openGeneralAcademic() {
        loadCenter("/views/GeneralAcademic.fxml");
    }

    @FXML
    private void openSubjectAnalysis() {
        loadCenter("/views/SubjectAnalysis.fxml");
    }

    @FXML
    private void openClasseAnalysis() {
        loadCenter("/views/ClasseAnalysis.fxml");
    }

    @FXML
    private void openStudentRanking() {
        loadCenter("/views/StudentRanking.fxml");
    }

    @FXML
    private void openComparePeriods() {
        loadCenter("/views/ComparePeriods.fxml");
    }

    @FXML
    private void openSetting() {
        loadCenter("/views/Setting.fxml");
    }

    /**
     * Loads the view, hands its controller a back-reference, and makes the result the centre node.
     * It touches the scene graph, so it must run on the FX thread. Any failure, including a
     * missing resource, is printed and leaves the current centre view in place.
     */
    private void loadCenter(String fxmlPath) {
        try {
            URL url = getClass().getResource(fxmlPath);

            // Turns a missing resource into an exception that the catch below handles, instead of
            // passing null to FXMLLoader.
            if (url == null) {
                throw new RuntimeException("FXML NOT FOUND: " + fxmlPath);
            }

            FXMLLoader loader = new FXMLLoader(url);
            Parent content = loader.load();

            Object controller = loader.getController();

            // FXMLLoader has already called the child's initialize during load(), so the child
            // cannot use this reference inside its own initialize.
            if (controller instanceof HasMainController) {
                ((HasMainController) controller).setMainController(this);
            }

            // This check is separate from the one above, so a controller implementing both
            // interfaces receives both references.
            if (controller instanceof SignupPageController) {
                ((SignupPageController) controller).setMainDashboardController(this);
            }

            mainBorderPane.setCenter(content);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableSideMenu(boolean disable) {
        sideMenu.setDisable(disable);
        // The lowered opacity is the only visual cue that the menu is locked.
        sideMenu.setOpacity(disable ? 0.6 : 1.0);
    }

    /**
     * Reads only the newest row, by descending id. Signup counts as enabled only when is_signup is
     * exactly 1.
     */
    private boolean isLocalSignupEnabled() {
        try (Connection conn = SqliteConnection.connect()) {

            if (conn == null) {
                return false;
            }

            String sql = "SELECT is_signup FROM signup ORDER BY id DESC LIMIT 1";
            PreparedStatement stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();

            // JDBC getInt returns 0 for SQL NULL, so a NULL flag counts as not signed up.
            boolean enabled = rs.next() && rs.getInt("is_signup") == 1;

            rs.close();
            stmt.close();

            return enabled;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Public entry point that unlocks the menu and shows the start page. It does not re-run the
     * access check.
     */
    public void openStartPageAfterSignup() {
        disableSideMenu(false);
        loadCenter("/views/StartPage.fxml");
    }

    public void showLoader() {
        loaderPane.setVisible(true);
        disableSideMenu(true);
    }

    /**
     * Re-enables the side menu whatever its state was before showLoader, including the locked
     * state used for signup.
     */
    public void hideLoader() {
        loaderPane.setVisible(false);
        disableSideMenu(false);
    }

    /**
     * Runs the action on a new daemon thread, so the action must not touch the scene graph
     * directly. Task handlers already fire on the FX thread; runLater pushes the loader toggle one
     * turn further. The loader appears only once the task reaches RUNNING. A failure is printed,
     * and the user sees nothing beyond the loader hiding.
     */
    public void runWithLoader(Runnable action) {
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                action.run();
                return null;
            }
        };

        task.setOnRunning(event -> Platform.runLater(this::showLoader));
        task.setOnSucceeded(event -> Platform.runLater(this::hideLoader));
        task.setOnFailed(event -> {
            Platform.runLater(this::hideLoader);
            task.getException().printStackTrace();
        });

        Thread thread = new Thread(task);
        // As a daemon, this thread does not keep the JVM alive when the application exits.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Maps the check result onto the UI. allowOpen keeps whichever view initialize chose.
     * openSignupPage loads the signup page but does not change the side menu, so a menu unlocked
     * by initialize stays unlocked. A deny result shows its own alert type, title and message,
     * then exits.
     */
    private void runStartupAccessCheck() {
        Task<StartupCheckResult> accessTask = new Task<>() {
            @Override
            protected StartupCheckResult call() {
                return checkAccessOnOpen();
            }
        };

        // Task success and failure handlers run on the FX thread, so loadCenter and the alerts can
        // be called here directly.
        accessTask.setOnSucceeded(event -> {
            StartupCheckResult result = accessTask.getValue();

            if (result == null) {
                showAlertAndExitAfterDelay(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه !!",
                        "تعذر التحقق من الحساب، سيتم إغلاق البرنامج."
                );
                return;
            }

            if (result.allowOpen) {
                return;
            }

            if (result.openSignupPage) {
                loadCenter("/views/SignupPage.fxml");
                return;
            }

            showAlertAndExitAfterDelay(
                    result.alertType,
                    result.alertTitle,
                    result.alertMessage
            );
        });

        // Both phases of checkAccessOnOpen catch Exception themselves, so this handler sees only
        // throwables outside those catches, such as Errors.
        accessTask.setOnFailed(event -> {
            accessTask.getException().printStackTrace();
            showAlertAndExitAfterDelay(
                    Alert.AlertType.ERROR,
                    "رسالة تنبيه !!",
                    "حدث خطأ أثناء التحقق من الحساب، سيتم إغلاق البرنامج."
            );
        });

        Thread thread = new Thread(accessTask);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Decision order: no local row opens signup; a missing or malformed phone, no server
     * connection, or an error denies; no server row opens signup. Then comes a device mismatch,
     * then the blocked and expired statuses, then an active or pending account past its end date.
     * Active or pending is allowed, and every other status is denied. Each status outcome also
     * rewrites the local row.
     */
    private StartupCheckResult checkAccessOnOpen() {
        String schoolPhone;

        // Read the locally registered phone first; the local connection is closed before the server check
        try (Connection localConn = SqliteConnection.connect()) {
            if (localConn == null) {
                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه !!",
                        "تعذر اعداد اتصال بالقاعدة، سيتم إغلاق البرنامج."
                );
            }

            String localSql = "SELECT schoolPhone FROM signup ORDER BY id DESC LIMIT 1";
            PreparedStatement localStmt = localConn.prepareStatement(localSql);
            ResultSet localRs = localStmt.executeQuery();

            // An empty local table means the app was never registered here. The signup page is
            // shown rather than an exit alert.
            if (!localRs.next()) {
                localRs.close();
                localStmt.close();
                localConn.close();
                return StartupCheckResult.openSignup();
            }

            schoolPhone = localRs.getString("schoolPhone");
            localRs.close();
            localStmt.close();

            // After trimming, the phone must be exactly ten digits beginning with 05. A nine-digit
            // value, or one starting with 06, is denied. The null check comes first so trim()
            // cannot throw.
            if (schoolPhone == null || schoolPhone.trim().isEmpty()
                    || !schoolPhone.trim().matches("^[0][5][0-9]{8}$")) {
                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه !!",
                        "لا يوجد حساب محلي للجوال، سيتم إغلاق البرنامج."
                );
            }

            // The trimmed value is used both for the server lookup and as the key in
            // updateLocalSignupState.
            schoolPhone = schoolPhone.trim();

        } catch (Exception e) {
            e.printStackTrace();

            return StartupCheckResult.deny(
                    Alert.AlertType.ERROR,
                    "رسالة تنبيه !!",
                    "حدث خطأ أثناء التحقق من الحساب، سيتم إغلاق البرنامج."
            );
        }

        // Runs only after the local try block has closed its connection, so the two databases are
        // never open together here.
        try (Connection serverConn = MysqlConnection.connect()) {
            if (serverConn == null) {
                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه !!",
                        "تعذر اعداد اتصال بالحساب، سيتم إغلاق البرنامج."
                );
            }

            // The phone is bound as a parameter. If several server rows match, only the first one
            // is read.
            String serverSql = "SELECT schoolName, schoolCity, status, deviceID, end_date FROM signup WHERE schoolPhone = ?";
            PreparedStatement serverStmt = serverConn.prepareStatement(serverSql);
            serverStmt.setString(1, schoolPhone);
            ResultSet serverRs = serverStmt.executeQuery();

            // A local registration with no matching server row sends the user back to the signup
            // page.
            if (!serverRs.next()) {
                serverRs.close();
                serverStmt.close();
                return StartupCheckResult.openSignup();
            }

            String schoolName = serverRs.getString("schoolName");
            String schoolCity = serverRs.getString("schoolCity");
            String serverStatus = serverRs.getString("status");
            String serverDeviceID = serverRs.getString("deviceID");
            Timestamp endDate = serverRs.getTimestamp("end_date");

            String currentDeviceID = getDeviceID();

            // The account is bound to the device registered on the server
            if (serverDeviceID != null && !serverDeviceID.trim().isEmpty()
                    && !currentDeviceID.equals(serverDeviceID)) {
                serverRs.close();
                serverStmt.close();

                // The local row is rewritten with is_signup 0, so on the next start initialize
                // shows the signup page with the menu locked.
                updateLocalSignupState(schoolPhone, schoolName, schoolCity, currentDeviceID, "blocked", 0);

                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه !!",
                        "هذا الحساب مسجل على جهاز آخر، وسيتم إغلاق البرنامج."
                );
            }

            // Status comparisons ignore case. Blocked is tested only after the device check, so a
            // mismatch reports the device message even for a blocked account.
            if ("blocked".equalsIgnoreCase(serverStatus)) {
                serverRs.close();
                serverStmt.close();

                updateLocalSignupState(schoolPhone, schoolName, schoolCity, currentDeviceID, "blocked", 0);

                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه !!",
                        "الحساب موقوف، يرجى التواصل مع الدعم الفني 0500000000."
                );
            }

            if ("expired".equalsIgnoreCase(serverStatus)) {
                serverRs.close();
                serverStmt.close();

                updateLocalSignupState(schoolPhone, schoolName, schoolCity, currentDeviceID, "expired", 0);

                return StartupCheckResult.deny(
                        Alert.AlertType.WARNING,
                        "رسالة تنبيه !!",
                        "الحساب منتهي، يرجى التواصل مع الدعم الفني 0500000000."
                );
            }

            // The end date is checked only for active or pending accounts with a non-null date; a
            // null end date never expires. Only the date part is compared. With an end date of day
            // D, day D is still allowed and day D+1 is expired.
            if ((("active".equalsIgnoreCase(serverStatus)) || ("pending".equalsIgnoreCase(serverStatus))) && endDate != null) {
                LocalDate today = LocalDate.now();
                LocalDate subscriptionEndDate = endDate.toLocalDateTime().toLocalDate();

                // Subscription passed its end date: mark it expired on the server as well
                if (today.isAfter(subscriptionEndDate)) {
                    // Writing expired to the server means later starts stop at the expired branch
                    // above instead of recomputing the date.
                    PreparedStatement expireStmt = serverConn.prepareStatement(
                            "UPDATE signup SET status = 'expired' WHERE schoolPhone = ?"
                    );
                    expireStmt.setString(1, schoolPhone);
                    expireStmt.executeUpdate();
                    expireStmt.close();

                    serverRs.close();
                    serverStmt.close();

                    updateLocalSignupState(schoolPhone, schoolName, schoolCity, currentDeviceID, "expired", 0);

                    return StartupCheckResult.deny(
                            Alert.AlertType.WARNING,
                            "رسالة تنبيه !!",
                            "انتهت صلاحية الحساب، وسيتم إغلاق البرنامج."
                    );
                }
            }

            // Active and pending both open the app and set is_signup to 1. They differ only in the
            // status stored locally.
            if ("active".equalsIgnoreCase(serverStatus)) {
                serverRs.close();
                serverStmt.close();

                updateLocalSignupState(schoolPhone, schoolName, schoolCity, currentDeviceID, "active", 1);
                return StartupCheckResult.allow();
            }

            if ("pending".equalsIgnoreCase(serverStatus)) {
                serverRs.close();
                serverStmt.close();

                updateLocalSignupState(schoolPhone, schoolName, schoolCity, currentDeviceID, "pending", 1);
                return StartupCheckResult.allow();
            }

            // Any other status, including a null one, ends here and is denied.
            serverRs.close();
            serverStmt.close();

            return StartupCheckResult.deny(
                    Alert.AlertType.ERROR,
                    "رسالة تنبيه !!",
                    "تعذر التحقق من حالة الحساب، سيتم إغلاق البرنامج."
            );

        } catch (Exception e) {
            // updateLocalSignupState swallows its own errors, so a failed local write never
            // changes the decision. Only server-side failures land here.
            e.printStackTrace();

            return StartupCheckResult.deny(
                    Alert.AlertType.ERROR,
                    "رسالة تنبيه !!",
                    "حدث خطأ أثناء التحقق من الحساب، سيتم إغلاق البرنامج."
            );
        }
    }

    /**
     * Upsert keyed by phone, using its own SQLite connection on each call. It does nothing when
     * the connection is null or the phone is blank, and errors are printed only.
     */
    private void updateLocalSignupState(String schoolPhone, String schoolName, String schoolCity,
                                        String deviceID, String status, int isSignup) {
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null || schoolPhone == null || schoolPhone.trim().isEmpty()) {
                return;
            }

            String checkSql = "SELECT id FROM signup WHERE schoolPhone = ?";
            PreparedStatement checkStmt = conn.prepareStatement(checkSql);
            checkStmt.setString(1, schoolPhone);
            ResultSet rs = checkStmt.executeQuery();

            if (rs.next()) {
                // COALESCE keeps the stored name and city when the server sent null. The device
                // ID, status and flag are always overwritten. Every row with this phone is
                // updated.
                String updateSql = "UPDATE signup SET schoolName = COALESCE(?, schoolName), "
                        + "schoolCity = COALESCE(?, schoolCity), deviceID = ?, status = ?, is_signup = ? "
                        + "WHERE schoolPhone = ?";
                PreparedStatement pstmt = conn.prepareStatement(updateSql);
                pstmt.setString(1, schoolName);
                pstmt.setString(2, schoolCity);
                pstmt.setString(3, deviceID);
                pstmt.setString(4, status);
                pstmt.setInt(5, isSignup);
                pstmt.setString(6, schoolPhone);
                pstmt.executeUpdate();
                pstmt.close();
            } else {
                // A new row gets empty strings in place of a null name or city, unlike the update
                // path, which keeps the old values.
                String insertSql = "INSERT INTO signup (schoolName, schoolPhone, schoolCity, deviceID, status, is_signup) "
                        + "VALUES (?, ?, ?, ?, ?, ?)";
                PreparedStatement pstmt = conn.prepareStatement(insertSql);
                pstmt.setString(1, schoolName == null ? "" : schoolName);
                pstmt.setString(2, schoolPhone);
                pstmt.setString(3, schoolCity == null ? "" : schoolCity);
                pstmt.setString(4, deviceID);
                pstmt.setString(5, status);
                pstmt.setInt(6, isSignup);
                pstmt.executeUpdate();
                pstmt.close();
            }

            rs.close();
            checkStmt.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the ID from the hardware address of the interface bound to the local host address, as
     * uppercase hex with no separators. For example, bytes 0x0A and 0xFF give "0AFF", and a
     * six-byte address gives 12 characters. A missing interface, a missing address or any
     * exception returns UNKNOWN_DEVICE.
     */
    private String getDeviceID() {
        try {
            InetAddress ip = InetAddress.getLocalHost();
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);

            if (network == null) {
                return "UNKNOWN_DEVICE";
            }

            byte[] mac = network.getHardwareAddress();

            if (mac == null || mac.length == 0) {
                return "UNKNOWN_DEVICE";
            }

            StringBuilder sb = new StringBuilder();

            for (byte b : mac) {
                // Formatter treats a negative byte as unsigned for %X, so -1 becomes "FF" and each
                // byte always yields two characters.
                sb.append(String.format("%02X", b));
            }

            return sb.toString();
        } catch (Exception e) {
            return "UNKNOWN_DEVICE";
        }
    }

    /**
     * show() does not block. The pause then closes the alert and calls Platform.exit five seconds
     * later, even if the user dismissed the alert sooner. It must be called on the FX thread.
     */
    private void showAlertAndExitAfterDelay(Alert.AlertType type, String title, String message) {
        Alert alert = createStyledAlert(type, title, message);
        alert.show();

        PauseTransition delay = new PauseTransition(Duration.seconds(5));
        delay.setOnFinished(event -> {
            alert.close();
            Platform.exit();
        });
        delay.play();
    }

    /**
     * Blocks until the user dismisses the alert and does not exit. JavaFX rejects showAndWait
     * during animation or layout processing.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = createStyledAlert(type, title, message);
        alert.showAndWait();
    }

    /**
     * initOwner is called only when rootPane sits in a Stage, and it must happen before the alert
     * is shown.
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

    /**
     * ERROR, WARNING together with CONFIRMATION, and INFORMATION each get their own accent colour,
     * while NONE keeps the default. The colour is used only for buttons other than CANCEL.
     */
    private void styleAlert(Alert alert, Alert.AlertType type) {
        DialogPane pane = alert.getDialogPane();

        String accentColor = "#3566b8";
        if (type == Alert.AlertType.ERROR) {
            accentColor = "#d64545";
        } else if (type == Alert.AlertType.WARNING || type == Alert.AlertType.CONFIRMATION) {
            accentColor = "#d97706";
        } else if (type == Alert.AlertType.INFORMATION) {
            accentColor = "#1f7a5a";
        }
        // accentColor is reassigned above, so it is not effectively final. The hover lambdas need
        // this final copy.
        String accent = accentColor;

        // Right-to-left layout suits the message text. The fixed 420 width makes the label wrap
        // instead of widening the dialog.
        pane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        pane.setHeader(null);
        pane.setGraphic(null);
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

        // This looks up DialogPane's default content label. It is absent if the content node has
        // been replaced, hence the null check.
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

        // setStyle replaces the whole inline style, so each hover handler rewrites the full
        // string. Hover changes only the cancel colours and adds 0.9 opacity.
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

                btn.setOnMouseEntered(event -> {
                    btn.setStyle(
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
                    );
                });

                btn.setOnMouseExited(event -> {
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
                });
            }
        }

        // Queued so it runs after the caller shows the alert in the same FX-thread turn, letting
        // the window shrink to the fixed width. If no window is attached by then, nothing happens.
        Platform.runLater(() -> {
            if (pane.getScene() != null && pane.getScene().getWindow() != null) {
                pane.getScene().getWindow().sizeToScene();
            }
        });
    }

    private void applyAppIcon(Alert alert) {
        // Icons are set once the dialog is shown, when its stage exists. The owner's icons are
        // used first, otherwise the first resource found among three paths. Any failure leaves the
        // alert without an icon.
        alert.setOnShown(event -> {
            try {
                Stage alertStage = (Stage) alert.getDialogPane().getScene().getWindow();
                if (alertStage == null) {
                    return;
                }

                // Starting from an empty list ensures the icons come from exactly one source.
                alertStage.getIcons().clear();

                Stage ownerStage = resolveWindowStage();
                if (ownerStage != null && !ownerStage.getIcons().isEmpty()) {
                    alertStage.getIcons().addAll(ownerStage.getIcons());
                    return;
                }

                if (tryLoadAlertIcon(alertStage, "/images/app_icon.png")) {
                    return;
                }
                if (tryLoadAlertIcon(alertStage, "/icons/app_icon.png")) {
                    return;
                }
                tryLoadAlertIcon(alertStage, "/icon.png");
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Returns true only when an image was added. Image(InputStream) reads the stream while it is
     * constructed, so closing the stream afterwards is fine.
     */
    private boolean tryLoadAlertIcon(Stage stage, String path) {
        try (InputStream is = getClass().getResourceAsStream(path)) {
            if (is == null) {
                return false;
            }
            stage.getIcons().add(new Image(is));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns null when rootPane is not yet in a scene, when its window is not a Stage, or on any
     * exception, so callers simply skip the owner.
     */
    private Stage resolveWindowStage() {
        try {
            if (rootPane == null || rootPane.getScene() == null || !(rootPane.getScene().getWindow() instanceof Stage)) {
                return null;
            }
            return (Stage) rootPane.getScene().getWindow();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Holds one of three outcomes built by the factories. Only deny fills in the alert type, title
     * and message; the other two leave them null.
     */
    private static class StartupCheckResult {
        private final boolean allowOpen;
        private final boolean openSignupPage;
        private final Alert.AlertType alertType;
        private final String alertTitle;
        private final String alertMessage;

        private StartupCheckResult(boolean allowOpen, boolean openSignupPage,
                                   Alert.AlertType alertType, String alertTitle, String alertMessage) {
            this.allowOpen = allowOpen;
            this.openSignupPage = openSignupPage;
            this.alertType = alertType;
            this.alertTitle = alertTitle;
            this.alertMessage = alertMessage;
        }

        private static StartupCheckResult allow() {
            return new StartupCheckResult(true, false, null, null, null);
        }

        private static StartupCheckResult openSignup() {
            return new StartupCheckResult(false, true, null, null, null);
        }

        private static StartupCheckResult deny(Alert.AlertType alertType, String alertTitle, String alertMessage) {
            return new StartupCheckResult(false, false, alertType, alertTitle, alertMessage);
        }
    }
}
