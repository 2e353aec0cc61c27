/*
 * Registers a school from three form fields against a remote MySQL signup table and mirrors the
 * outcome into a local SQLite signup table, showing a styled right-to-left alert for each outcome.
 * The button handler validates input and opens both connections, then hands them to
 * serverSignUpUser. That method looks up the phone number on the server, compares the stored
 * device ID with this machine's MAC-derived ID, and checks the status and end date. It then writes
 * a local row through localSignUpUser. Outcomes that admit the user call the dashboard controller
 * passed to setMainDashboardController, so that setter must run before a signup succeeds.
 */
package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import main.MysqlConnection;
import main.SqliteConnection;

public class SignupPageController implements Initializable {

    @FXML
    private JFXTextField schoolName;
    @FXML
    private JFXTextField schoolPhone;
    @FXML
    private JFXTextField schoolCity;
    @FXML
    private JFXButton signupButton;

    /**
     * Used only to open the start page after an active, pending or new account is accepted. If it
     * is still null at that point, the resulting exception is caught and printed inside
     * serverSignUpUser.
     */
    private MainDashboardController mainDashboardController;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    /**
     * Runs on the FX thread with the button disabled throughout. Because showAndWait runs a nested
     * event loop while an alert is open, disabling the button is what stops a second click from
     * starting a parallel signup.
     */
    @FXML
    private void signupButton_Handeller(ActionEvent event) {

        // After trimming, the phone must be exactly ten digits starting with 05. For example
        // 0512345678 passes, while 512345678 (nine digits) or 0612345678 fails. Blank fields or a
        // bad phone stop here, before any connection is opened.
        if (schoolName.getText().trim().isEmpty() 
                || schoolCity.getText().trim().isEmpty() 
                || schoolPhone.getText().trim().isEmpty()
                || !schoolPhone.getText().trim().matches("^[0][5][0-9]{8}$")) {
            showAlert(Alert.AlertType.WARNING, "رسالة تنبيه !!", "أدخلت قيمة غير صحيحة  في أحد الحقول !!");
            return;
        }

        // serverSignUpUser catches its own exceptions, so this catch mainly sees connection and
        // close failures. Every outcome of the registration itself, refusals included, goes on to
        // clear the fields and close both connections.
        try {
            signupButton.setDisable(true);

            // 1. الاتصال بالسيرفر
            Connection conn1 = MysqlConnection.connect();
            // Each early return re-enables the button itself, since the catch below is not reached
            // on these paths.
            if (conn1 == null) {
                showAlert(Alert.AlertType.ERROR, "رسالة تنبيه !!", "تعذر اعداد اتصال بالحساب، سيتم إغلاق البرنامج.");
                signupButton.setDisable(false);
                return;
            }

            // 2. الاتصال بالقاعدة المحلية
            Connection conn2 = SqliteConnection.connect();
            if (conn2 == null) {
                showAlert(Alert.AlertType.ERROR, "رسالة تنبيه !!", "تعذر اعداد اتصال بالقاعدة، سيتم إغلاق البرنامج.");
                // The server connection is already open at this point, so it is closed before
                // returning.
                conn1.close();
                signupButton.setDisable(false);
                return;
            }

            // 3. تنفيذ التسجيل
            serverSignUpUser(
                    conn1,
                    schoolName.getText().trim(),
                    schoolPhone.getText().trim(),
                    schoolCity.getText().trim(),
                    conn2
            );

            // 4. تنظيف الحقول
            schoolName.setText("");
            schoolPhone.setText("");
            schoolCity.setText("");

            // 5. إغلاق الاتصالات
            conn2.close();
            conn1.close();

            signupButton.setDisable(false);

        } catch (Exception exception) {
            exception.printStackTrace();
            // Re-enabled here too, so the form stays usable after a failure.
            signupButton.setDisable(false);
            showAlert(Alert.AlertType.ERROR, "رسالة تنبيه !!", "حدث خطأ أثناء تنفيذ عملية التسجيل.");
        }
    }

    public void setMainDashboardController(MainDashboardController mainDashboardController) {
        this.mainDashboardController = mainDashboardController;
    }

    /**
     * Builds an identifier from the hardware address of the interface bound to the local host
     * address, written as two uppercase hex digits per byte; bytes 0x00, 0x1A, 0xFF give 001AFF. A
     * fixed placeholder is returned when no interface or address is found. On an exception the
     * current time is appended, so that value differs on every call and cannot equal a device ID
     * stored on the server.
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
                // %02X prints a negative byte as its unsigned value, so the byte 0xAB appears as
                // AB.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "UNKNOWN_DEVICE_" + LocalDateTime.now();
        }
    }

    /**
     * Upserts the local row keyed by phone. An existing row gets its name, city, device ID, status
     * and flag replaced; otherwise a new row is inserted. isSignup is 1 for outcomes that admit
     * the user and 0 for refusals. Errors are printed and swallowed, so callers cannot tell
     * whether the local copy was written.
     */
    private void localSignUpUser(Connection conn2, String schoolName, String schoolPhone, String schoolCity, String deviceID, String status, int isSignup) {
        try {
            String checkSql = "SELECT id FROM signup WHERE schoolPhone = ?;";
            PreparedStatement checkStmt = conn2.prepareStatement(checkSql);
            checkStmt.setString(1, schoolPhone);
            ResultSet rs = checkStmt.executeQuery();

            // Only the existence of a matching row matters; the selected id is never read.
            if (rs.next()) {
                String updateSql = "UPDATE signup SET schoolName = ?, schoolCity = ?, deviceID = ?, status = ?, is_signup = ? WHERE schoolPhone = ?;";
                PreparedStatement updateStmt = conn2.prepareStatement(updateSql);
                updateStmt.setString(1, schoolName);
                updateStmt.setString(2, schoolCity);
                updateStmt.setString(3, deviceID);
                updateStmt.setString(4, status);
                updateStmt.setInt(5, isSignup);
                updateStmt.setString(6, schoolPhone);
                updateStmt.executeUpdate();
                updateStmt.close();
            } else {
                String insertSql = "INSERT INTO signup (schoolName, schoolPhone, schoolCity, deviceID, status, is_signup) VALUES (?, ?, ?, ?, ?, ?);";
                PreparedStatement insertStmt = conn2.prepareStatement(insertSql);
                insertStmt.setString(1, schoolName);
                insertStmt.setString(2, schoolPhone);
                insertStmt.setString(3, schoolCity);
                insertStmt.setString(4, deviceID);
                insertStmt.setString(5, status);
                insertStmt.setInt(6, isSignup);
                insertStmt.executeUpdate();
                insertStmt.close();
            }
            rs.close();
            checkStmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * التحقق من حالة الاشتراك في السيرفر.
     * يرجع true إذا كان الحساب نشطاً ولم ينتهِ اشتراكه أو كان معلقاً،
     * و false إذا كان على جهاز آخر أو منتهياً أو موقوفاً.
     */
    private boolean checkSubscriptionStatus(Connection conn1, String schoolPhone) {
        try {
            String sql = "SELECT status, deviceID, end_date FROM signup WHERE schoolPhone = ?;";
            PreparedStatement pstmt = conn1.prepareStatement(sql);
            pstmt.setString(1, schoolPhone);
            ResultSet rs = pstmt.executeQuery();

            if (rs.next()) {
                String status = rs.getString("status");
                String serverDeviceID = rs.getString("deviceID");
                Timestamp endDate = rs.getTimestamp("end_date");
                // The device check comes first, so a wrong device returns false whatever the
                // status.
                String currentDeviceID = getDeviceID();

                // تحقق من الجهاز
                if (serverDeviceID != null && !serverDeviceID.trim().isEmpty()) {
                    // A null or blank stored ID counts as unbound and skips this check. Any other
                    // mismatch refuses, including the timestamped fallback from getDeviceID.
                    if (!currentDeviceID.equals(serverDeviceID)) {
                        rs.close();
                        pstmt.close();
                        return false; // جهاز غير مصرح
                    }
                }

                // حالة محظورة أو منتهية
                if ("blocked".equalsIgnoreCase(status) || "expired".equalsIgnoreCase(status)) {
                    rs.close();
                    pstmt.close();
                    return false;
                }

                // تحقق من تاريخ الانتهاء حتى لو الحالة نشطة
                if ("active".equalsIgnoreCase(status)) {
                    if (endDate != null) {
                        LocalDate today = LocalDate.now();
                        LocalDate subscriptionEndDate = endDate.toLocalDateTime().toLocalDate();
                        // isAfter makes the end date inclusive and ignores the time of day. With
                        // an end date of the 10th, the account still runs on the 10th and is
                        // marked expired on the server from the 11th.
                        if (today.isAfter(subscriptionEndDate)) {
                            // الحساب انتهت صلاحيته - تحديث الحالة على السيرفر
                            String expireSql = "UPDATE signup SET status = 'expired' WHERE schoolPhone = ?;";
                            PreparedStatement expireStmt = conn1.prepareStatement(expireSql);
                            expireStmt.setString(1, schoolPhone);
                            expireStmt.executeUpdate();
                            expireStmt.close();
                            rs.close();
                            pstmt.close();
                            return false;
                        }
                    }
                    // نشط وبدون انتهاء صلاحية
                    rs.close();
                    pstmt.close();
                    return true;
                }

                // حالة معلقة
                if ("pending".equalsIgnoreCase(status)) {
                    rs.close();
                    pstmt.close();
                    return true;
                }

                // Any other status, null included, refuses.
                rs.close();
                pstmt.close();
                return false;
            }
            rs.close();
            pstmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no row matches the phone or a query throws.
        return false;
    }

    /**
     * تسجيل أو تحديث المستخدم في السيرفر.
     * حالات الفتح:
     *   - active: تحقق فعلي من تاريخ الاشتراك (يمنع الدخول لو انتهى رغم حالة active)
     *   - blocked / expired: لا يُفتح، رسالة تواصل مع الدعم الفني
     *   - pending: يُفتح مباشرة
     *   - جديد: يُسجل بحالة pending ويُفتح مباشرة
     */
    private void serverSignUpUser(Connection conn1, String schoolName, String schoolPhone, String schoolCity, Connection conn2) {
        try {
            // Read once and reused for every comparison and local write below.
            String currentDeviceID = getDeviceID();

            String sql = "SELECT signupCount, deviceID, status, end_date FROM signup WHERE schoolPhone = ?;";
            PreparedStatement check = conn1.prepareStatement(sql);
            check.setString(1, schoolPhone);
            ResultSet rs = check.executeQuery();

            if (rs.next()) {
                int currentCount = rs.getInt("signupCount");
                String serverDeviceID = rs.getString("deviceID");
                String serverStatus = rs.getString("status");
                Timestamp endDate = rs.getTimestamp("end_date");
                // Values are copied out first so the lookup's result set and statement are
                // released before further statements run on the same connection.
                rs.close();
                check.close();

                // تحقق من الجهاز
                if (serverDeviceID != null && !serverDeviceID.trim().isEmpty()) {
                    // A wrong device returns before signupCount is touched and records the local
                    // row as blocked with flag 0, even when the server status is active.
                    if (!currentDeviceID.equals(serverDeviceID)) {
                        localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "blocked", 0);
                        showAlert(Alert.AlertType.ERROR, "رسالة تنبيه !!",
                                "هذا الحساب مسجل على جهاز آخر، وسيتم إغلاق البرنامج.");
                        return;
                    }
                }

                // تحقق من انتهاء الاشتراك حتى لو الحالة على السيرفر "active"
                if ("active".equalsIgnoreCase(serverStatus) && endDate != null) {
                    // Only active rows get this date check. A passed end date flips the server
                    // status to expired and returns, again without counting the attempt.
                    LocalDate today = LocalDate.now();
                    LocalDate subscriptionEndDate = endDate.toLocalDateTime().toLocalDate();
                    if (today.isAfter(subscriptionEndDate)) {
                        // الحساب انتهت صلاحيته فعلياً - تحديث على السيرفر
                        String expireSql = "UPDATE signup SET status = 'expired' WHERE schoolPhone = ?;";
                        PreparedStatement expireStmt = conn1.prepareStatement(expireSql);
                        expireStmt.setString(1, schoolPhone);
                        expireStmt.executeUpdate();
                        expireStmt.close();

                        localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "expired", 0);
                        showAlert(Alert.AlertType.WARNING, "رسالة تنبيه !!", "الحساب منتهي، يرجى التواصل مع الدعم الفني 0500000000.");
                        // لا نفتح البرنامج - أبقى في صفحة التسجيل
                        return;
                    }
                    // الاشتراك ساري - نكمل
                }

                // تحديث السجل
                String updateSql = "UPDATE signup SET schoolName = ?, schoolCity = ?, signupCount = ?, updated_at = CURRENT_TIMESTAMP WHERE schoolPhone = ?;";
                // Every attempt that passes the device and date checks increments signupCount and
                // stamps updated_at, blocked and expired accounts included; a count of 3 becomes
                // 4.
                PreparedStatement updateStmt = conn1.prepareStatement(updateSql);
                updateStmt.setString(1, schoolName);
                updateStmt.setString(2, schoolCity);
                updateStmt.setInt(3, currentCount + 1);
                updateStmt.setString(4, schoolPhone);
                updateStmt.executeUpdate();
                updateStmt.close();

                // --- فحص الحالة وتحديد السلوك ---
                if ("blocked".equalsIgnoreCase(serverStatus)) {
                    // Comparisons ignore case, so ACTIVE behaves like active. serverStatus is the
                    // value read before the update above, which does not change the status column.
                    localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "blocked", 0);
                    showAlert(Alert.AlertType.ERROR, "رسالة تنبيه !!", "الحساب موقوف، يرجى التواصل مع الدعم الفني 0500000000.");
                    // البقاء في صفحة التسجيل

                } else if ("expired".equalsIgnoreCase(serverStatus)) {
                    localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "expired", 0);
                    showAlert(Alert.AlertType.WARNING, "رسالة تنبيه !!", "الحساب منتهي، يرجى التواصل مع الدعم الفني 0500000000.");
                    // البقاء في صفحة التسجيل

                } else if ("active".equalsIgnoreCase(serverStatus)) {
                    // حساب نشط - يُفتح مباشرة
                    localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "active", 1);
                    showAlert(Alert.AlertType.INFORMATION, "رسالة تأكيد !!", "تم التحقق من الحساب بنجاح.");
                    // فتح صفحة البداية - مباشرة
                    mainDashboardController.openStartPageAfterSignup();

                } else if ("pending".equalsIgnoreCase(serverStatus)) {
                    // حساب معلق - يُفتح مباشرة
                    localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "pending", 1);
                    showAlert(Alert.AlertType.INFORMATION, "رسالة تأكيد !!", "تم حفظ بيانات التسجيل بنجاح.");
                    // فتح صفحة البداية - مباشرة
                    mainDashboardController.openStartPageAfterSignup();

                } else {
                    // حالة أخرى - التحقق من الاشتراك على السيرفر
                    boolean canRun = checkSubscriptionStatus(conn1, schoolPhone);
                    // Reached for any status other than the four named ones, null included.
                    // checkSubscriptionStatus re-reads the row and returns true only for active or
                    // pending, so here that needs the row to have changed since the first read.
                    // Otherwise the server status is copied locally with flag 0.
                    if (canRun) {
                        localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "active", 1);
                        showAlert(Alert.AlertType.INFORMATION, "رسالة تأكيد !!", "تم التحقق من الحساب بنجاح.");
                    } else {
                        localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, serverStatus, 0);
                        showAlert(Alert.AlertType.WARNING, "رسالة تنبيه !!", "الحساب غير نشط، يرجى التواصل مع الدعم الفني 0500000000.");
                    }
                }

            } else {
                rs.close();
                check.close();

                // تسجيل جديد - يُفتح مباشرة
                String insertSql = "INSERT INTO signup (schoolName, schoolPhone, schoolCity, signupCount, deviceID, status) VALUES (?, ?, ?, ?, ?, ?);";
                // A new phone number is inserted with count 1, this machine's device ID and status
                // pending, which binds the account to this machine for later device checks;
                // end_date is not set here.
                PreparedStatement pstmt = conn1.prepareStatement(insertSql);
                pstmt.setString(1, schoolName);
                pstmt.setString(2, schoolPhone);
                pstmt.setString(3, schoolCity);
                pstmt.setInt(4, 1);
                pstmt.setString(5, currentDeviceID);
                pstmt.setString(6, "pending"); // يُسجل بحالة pending لكن يُفتح مباشرة
                pstmt.executeUpdate();
                pstmt.close();

                localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "pending", 1);
                showAlert(Alert.AlertType.INFORMATION, "رسالة تأكيد !!", "تم تسجيل الطلب بنجاح.");
                // فتح صفحة البداية - مباشرة
                mainDashboardController.openStartPageAfterSignup();
            }
        } catch (Exception exception) {
            // Failures are only printed; the handler still clears the form and closes both
            // connections afterwards.
            exception.printStackTrace();
        }
    }

    /**
     * showAndWait blocks until the dialog closes, so each message is acknowledged before the next
     * step runs, such as opening the start page.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = createStyledAlert(type, title, message);
        alert.showAndWait();
    }

    /**
     * Header text and graphic are removed so only the message shows. The alert is owned by the
     * page's window whenever one can be resolved.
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

    private void styleAlert(Alert alert, Alert.AlertType type) {
        DialogPane pane = alert.getDialogPane();

        // One accent per group: error; warning or confirmation; information. Any other type keeps
        // this initial value.
        String accent = "#3566b8";
        if (type == Alert.AlertType.ERROR) {
            accent = "#d64545";
        } else if (type == Alert.AlertType.WARNING || type == Alert.AlertType.CONFIRMATION) {
            accent = "#d97706";
        } else if (type == Alert.AlertType.INFORMATION) {
            accent = "#1f7a5a";
        }

        // Right-to-left orientation matches the Arabic messages. Equal min, preferred and max
        // widths keep every alert at 420 pixels regardless of text length, with wrapping handled
        // on the label below.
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

        // The selector matches the node that carries both the content and label style classes,
        // which DialogPane uses for its content text. If the lookup finds nothing, the default
        // styling stays.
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

        // lookupButton returns the node for each button type, so buttons are styled one by one.
        // CANCEL gets the neutral colours and every other button the accent.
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
            }
        }
    }

    /**
     * The handler runs once the dialog is showing and reads the dialog's window at that point. The
     * owner's icons are copied when present; otherwise the three resource paths are tried in order
     * and the first that loads wins. The list is cleared first, so an exception partway through
     * can leave the dialog with no icon.
     */
    private void applyAppIcon(Alert alert) {
        alert.setOnShown(event -> {
            try {
                Stage alertStage = (Stage) alert.getDialogPane().getScene().getWindow();
                if (alertStage == null) {
                    return;
                }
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
     * Returns false when the resource is absent or fails to load. try-with-resources closes the
     * stream after Image has read it.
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
     * Derives the window from the signup button. It returns null until the view is attached to a
     * scene, when that scene's window is not a Stage, or on any exception, so callers fall back to
     * an unowned alert.
     */
    private Stage resolveWindowStage() {
        try {
            if (signupButton == null || signupButton.getScene() == null) {
                return null;
            }
            if (!(signupButton.getScene().getWindow() instanceof Stage)) {
                return null;
            }
            return (Stage) signupButton.getScene().getWindow();
        } catch (Exception e) {
            return null;
        }
    }

}
