package controllers;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;

import main.HasMainController;
import main.SqliteConnection;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellAddress;

public class SettingPageController implements HasMainController {

    // ================= FXML =================

    @FXML
    private Label selectedFileLabel;

    private static final Map<String, String> SUBJECT_NICKNAME_MAP = buildSubjectNicknameMap();

    private static final class SummaryValues {
        final Double gpa;
        final String summaryGrade;

        SummaryValues(Double gpa, String summaryGrade) {
            this.gpa = gpa;
            this.summaryGrade = summaryGrade;
        }
    }

    /**
     * يبحث عن المعدل والتقدير العام في الصفوف التالية لـ searchStartRow (حتى 12 صفًا)
     * ضمن منطقتين محتملتين: عنوان في AU مع القيم في X/AK للمرحلتين الابتدائية
     * والمتوسطة، وعنوان في AD مع القيمة في Z للمرحلة الثانوية. إن لم يُعثر على
     * قيمة صالحة تُقرأ الخلايا الاحتياطية.
     */
    private SummaryValues detectDynamicSummaryValues(Sheet sheet,
                                                     int searchStartRow,
                                                     int scoreCol,
                                                     Integer gradeCol,
                                                     CellAddress fallbackGpaCell,
                                                     CellAddress fallbackSummaryGradeCell) {
        Double gpa = null;
        String summaryGrade = "";

        // The window covers up to 13 rows (searchStartRow through searchStartRow + 12) and is
        // capped at the sheet's last row.
        int maxRow = Math.min(sheet.getLastRowNum(), searchStartRow + 12);

        int primaryMiddleLabelCol = new CellAddress("AU1").getColumn();      // ابتدائي/متوسط: عمود العنوان
        int primaryMiddleGpaCol = new CellAddress("X1").getColumn(); // ابتدائي/متوسط: المعدل
        int primaryMiddleGradeCol = new CellAddress("AK1").getColumn(); // ابتدائي/متوسط: التقدير العام

        int secondaryLabelCol = new CellAddress("AD1").getColumn(); // ثانوي: عمود العنوان
        int secondaryValueCol = new CellAddress("Z1").getColumn();  // ثانوي: المعدل والتقدير العام

        // Every row in the window is checked against both layouts, and later rows overwrite
        // earlier matches, so the last valid value found wins.
        for (int r = searchStartRow; r <= maxRow; r++) {
            String primaryMiddleLabel = cleanSpacesOnly(getString(sheet, r, primaryMiddleLabelCol));
            String secondaryLabel = cleanSpacesOnly(getString(sheet, r, secondaryLabelCol));

            if (!primaryMiddleLabel.isEmpty()) {
                if (textContainsAny(primaryMiddleLabel, "المعدل")) {
                    Double v = getNullableNumeric(sheet, r, primaryMiddleGpaCol);
                    if (v != null && v > 0.0) gpa = v;
                }
                if (textContainsAny(primaryMiddleLabel, "التقدير العام", "التقدير")) {
                    String g = cleanSpacesOnly(getString(sheet, r, primaryMiddleGradeCol));
                    if (!g.isEmpty() && isArabicSummaryGradeValue(g)) summaryGrade = normalizeStoredSummaryGrade(g);
                }
            }

            if (!secondaryLabel.isEmpty()) {
                if (textContainsAny(secondaryLabel, "المعدل")) {
                    Double v = getNullableNumeric(sheet, r, secondaryValueCol);
                    if (v != null && v > 0.0) gpa = v;
                }
                // The secondary layout keeps the GPA and the grade in the same column Z.
                // isArabicSummaryGradeValue rejects numeric text, so a GPA there is never taken as
                // the grade.
                if (textContainsAny(secondaryLabel, "التقدير العام", "التقدير")) {
                    String g = cleanSpacesOnly(getString(sheet, r, secondaryValueCol));
                    if (!g.isEmpty() && isArabicSummaryGradeValue(g)) summaryGrade = normalizeStoredSummaryGrade(g);
                }
            }
        }

        // Zero counts as missing. The fallback cell is read only when no positive GPA was found in
        // the window.
        if ((gpa == null || gpa <= 0.0) && fallbackGpaCell != null) {
            Double v = getNullableNumeric(sheet, fallbackGpaCell.getRow(), fallbackGpaCell.getColumn());
            if (v != null && v > 0.0) gpa = v;
        }
        // The grade is never null here, because it starts as "". The null check only guards the
        // empty case.
        if ((summaryGrade == null || summaryGrade.trim().isEmpty()) && fallbackSummaryGradeCell != null) {
            String g = cleanSpacesOnly(getString(sheet, fallbackSummaryGradeCell.getRow(), fallbackSummaryGradeCell.getColumn()));
            if (!g.isEmpty() && isArabicSummaryGradeValue(g)) summaryGrade = normalizeStoredSummaryGrade(g);
        }

        return new SummaryValues(gpa, summaryGrade);
    }

    private boolean isArabicSummaryGradeValue(String raw) {
        String g = cleanSpacesOnly(raw);
        if (g.isEmpty()) return false;
        // Numeric text such as "95" or "٩٥" is rejected before the Arabic-letter check. A grade
        // cell holding a score therefore cannot pass.
        if (getNullableNumericText(g) != null) return false;
        if (!g.matches(".*[\\u0600-\\u06FF].*")) return false;
        // A cell repeating the label itself, such as the header text, is not accepted as a grade.
        return !textContainsAny(g, "التقدير", "التقدير العام", "المعدل", "مجموع");
    }

    private Double getNullableNumericText(String raw) {
        if (raw == null) return null;
        String s = normalizeNumberText(cleanSpacesOnly(raw));
        if (s.isEmpty()) return null;
        // These placeholders mean "no value" and give null. parseDoubleSafe treats the same set as
        // 0.0.
        if (s.equals("×") || s.equalsIgnoreCase("x") || s.equals("-") || s.equals("—")) return null;
        try {
            // The number must fill the whole string apart from "%". "85%" gives 85.0, while "85
            // درجة" gives null.
            return Double.parseDouble(s.replace("%", ""));
        } catch (Exception e) {
            return null;
        }
    }

    private String normalizeStoredSummaryGrade(String raw) {
        String g = cleanSpacesOnly(raw).replaceAll("\\s+", " ").trim();
        if (g.isEmpty()) return "";
        String n = normalizeArabicForMatch(g);
        String ns = n.replaceAll("\\s+", "");
        // The spaces are stripped and diacritics are gone, so "جيد جداً" becomes "جيدجدا". That
        // check must stay before "جيد", which it contains.
        if (ns.contains("ممتاز")) return "ممتاز";
        if (ns.contains("جيدجدا")) return "جيد جداً";
        if (ns.contains("جيد")) return "جيد";
        if (ns.contains("مقبول")) return "مقبول";
        if (ns.contains("ضعيف")) return "ضعيف";
        if (ns.contains("راسب")) return "راسب";
        // Text matching no known grade is returned with its spaces collapsed but otherwise
        // unchanged.
        return g;
    }

    private String getSubjectNickname(String subjectName) {
        String originalName = cleanSpacesOnly(subjectName);
        String normalizedName = normalizeSubjectNicknameKey(subjectName);

        // When there is no nickname for the normalized key, the space-cleaned original name is
        // returned.
        String nickname = SUBJECT_NICKNAME_MAP.get(normalizedName);
        return (nickname != null) ? nickname : originalName;
    }

    private String normalizeArabicForMatch(String s) {
        s = cleanSpacesOnly(s);
        if (s.isEmpty()) return "";

        // إزالة التشكيل
        s = s.replaceAll("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]", "");

        // توحيد الشكل
        s = s.replace('أ', 'ا')
                .replace('إ', 'ا')
                .replace('آ', 'ا')
                .replace('ى', 'ي')
                .replace('ؤ', 'و')
                .replace('ئ', 'ي')
                .replace("ء", "");

        return s.trim().replaceAll("\\s+", " ");
    }

    private boolean isSafPrimaryGrade456(String safNameClean) {
        String t = normalizeArabicForMatch(safNameClean);

        boolean isPrimary =
                t.contains("ابتدائي") ||
                        t.contains("الابتدائي") ||
                        t.contains("ابتدائية");

        if (!isPrimary) return false;

        boolean isFourth = t.contains("الرابع");
        boolean isFifth  = t.contains("الخامس");
        boolean isSixth  = t.contains("السادس");

        return isFourth || isFifth || isSixth;
    }

    private String[] parseSchoolTypeAndGender(String raw, boolean allowGender) {
        String t = cleanSpacesOnly(raw);

        String schoolType = "general";
        String gender = "";

        // A prefix match decides first. Text starting with "تعليم عام" stays general even if
        // "تحفيظ" appears later. With no match at all, the type stays "general".
        if (t.startsWith("تعليم عام") || t.startsWith("قسم عام")) {
            schoolType = "general";
        } else if (t.startsWith("تحفيظ") || t.startsWith("قرآن") || t.startsWith("قران")) {
            schoolType = "quran";
        } else {
            if (t.contains("تحفيظ") || t.contains("قرآن") || t.contains("قران")) {
                schoolType = "quran";
            } else if (t.contains("تعليم عام") || t.contains("قسم عام")) {
                schoolType = "general";
            }
        }

        if (allowGender && !t.isEmpty()) {
            // The last word is preferred for gender. Otherwise a contained "بنين" is checked
            // before "بنات".
            String[] parts = t.split("\\s+");
            String last = parts[parts.length - 1];
            if (last.equals("بنين") || last.equals("بنات")) {
                gender = last;
            } else {
                if (t.contains("بنين")) gender = "بنين";
                else if (t.contains("بنات")) gender = "بنات";
            }
        }

        // The result is always two elements, {schoolType, gender}. Gender is "" when not allowed
        // or not found.
        return new String[]{ schoolType, gender };
    }

    /**
     * Each threshold is an inclusive lower bound. 89.9 gives "جيد جداً" and 59.9 gives "ضعيف".
     * "راسب" is never returned here.
     */
    private String gradeLabelFromPercent(double pct) {
        if (pct >= 90) return "ممتاز";
        if (pct >= 80) return "جيد جداً";
        if (pct >= 70) return "جيد";
        if (pct >= 60) return "مقبول";
        return "ضعيف";
    }

    private String cleanSpacesOnly(String s) {
        if (s == null) return "";
        // Non-breaking and narrow spaces and direction marks become spaces. Zero-width space, BOM
        // and tatweel are removed so that stretched words still match.
        s = s.replace("\u00A0", " ")
                .replace("\u2007", " ")
                .replace("\u202F", " ")
                .replace("\u200B", "")
                .replace("\uFEFF", "")
                .replace("\u200F", " ")
                .replace("\u200E", " ")
                .replace("\u0640", "");
        return s.trim().replaceAll("\\s+", " ");
    }

    private String normalizeNumberText(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '٠': sb.append('0'); break;
                case '١': sb.append('1'); break;
                case '٢': sb.append('2'); break;
                case '٣': sb.append('3'); break;
                case '٤': sb.append('4'); break;
                case '٥': sb.append('5'); break;
                case '٦': sb.append('6'); break;
                case '٧': sb.append('7'); break;
                case '٨': sb.append('8'); break;
                case '٩': sb.append('9'); break;
                // The Arabic decimal separator becomes '.', so "٩٥٫٥" gives "95.5".
                case '٫': sb.append('.'); break;
                // Thousands and comma separators are dropped, not turned into decimals. "١٬٢٣٤"
                // gives "1234", but "3,5" gives "35", not 3.5.
                case '٬':
                case '،':
                case ',': break;
                case '۰': sb.append('0'); break;
                case '۱': sb.append('1'); break;
                case '۲': sb.append('2'); break;
                case '۳': sb.append('3'); break;
                case '۴': sb.append('4'); break;
                case '۵': sb.append('5'); break;
                case '۶': sb.append('6'); break;
                case '۷': sb.append('7'); break;
                case '۸': sb.append('8'); break;
                case '۹': sb.append('9'); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    private double parseDoubleSafe(String s) {
        if (s == null) return 0.0;

        s = cleanSpacesOnly(s);
        if (s.isEmpty()) return 0.0;

        if (s.equals("×") || s.equalsIgnoreCase("x") || s.equals("-") || s.equals("—")) {
            return 0.0;
        }

        s = normalizeNumberText(s);
        Matcher m =
                Pattern.compile("-?\\d+(?:\\.\\d+)?").matcher(s);

        // Unlike getNullableNumericText, this takes the first number embedded anywhere in the
        // text. "٩٥ درجة" gives 95.0, and no number gives 0.0.
        if (!m.find()) return 0.0;

        try {
            return Double.parseDouble(m.group());
        } catch (Exception e) {
            return 0.0;
        }
    }

    // ================= Clear All Data =================

    @FXML
    private void onClearAllData() {
        Alert confirm = createStyledAlert(Alert.AlertType.CONFIRMATION,
                "تأكيد عملية المسح",
                "سيتم حذف البيانات التالية نهائياً:\n\nهل أنت متأكد من المتابعة؟");

        Optional<ButtonType> result = confirm.showAndWait();
        // Only OK proceeds. Cancel or closing the dialog leaves the data untouched.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try (Connection conn = SqliteConnection.connect()) {

                // Auto-commit is off, so the five deletes and the sequence resets commit together
                // or not at all.
                conn.setAutoCommit(false);

                try (Statement st = conn.createStatement()) {
                    // Delete all data
                    st.executeUpdate("DELETE FROM scores");
                    st.executeUpdate("DELETE FROM students");
                    st.executeUpdate("DELETE FROM student_summary");
                    st.executeUpdate("DELETE FROM fasels");
                    st.executeUpdate("DELETE FROM schools");


                    // Removing the sqlite_sequence rows resets AUTOINCREMENT counters, so new ids
                    // start again from 1.
                    st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='scores'");
                    st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='students'");
                    st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='student_summary'");
                    st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='fasels'");
                    st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='schools'");

                    conn.commit();

                } catch (Exception ex) {
                    // Rollback is attempted and the original exception is rethrown. The outer
                    // catch then shows the error, and the success message is skipped.
                    try { conn.rollback(); } catch (Exception ignored) {}
                    throw ex;
                }

                setDeleteMessage("تم مسح البيانات");

            } catch (Exception e) {
                e.printStackTrace();
                showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر مسح البيانات.");
            }
        }
    }

    private void setStatusMessage(String text) {
        selectedFileLabel.setText(text);
        selectedFileLabel.setStyle(
                "-fx-font-family: 'Cairo';" +
                        "-fx-font-size: 15px;" +
                        "-fx-text-fill: #60758d;" +
                        "-fx-font-weight: bold;" +
                        "-fx-alignment: center-right;"
        );
    }

    /**
     * This differs from setStatusMessage only in the red text colour.
     */
    private void setDeleteMessage(String text) {
        selectedFileLabel.setText(text);
        selectedFileLabel.setStyle(
                "-fx-font-family: 'Cairo';" +
                        "-fx-font-size: 15px;" +
                        "-fx-text-fill: #d64545;" +
                        "-fx-font-weight: bold;" +
                        "-fx-alignment: center-right;"
        );
    }

    private String arabicStageName(String stageEn) {
        if (stageEn == null) return "";
        // Matching is a case-insensitive substring test. Unrecognized input is returned exactly as
        // given, untrimmed.
        String s = stageEn.trim().toLowerCase();
        if (s.contains("primary")) return "المرحلة الابتدائية";
        if (s.contains("middle")) return "المرحلة المتوسطة";
        if (s.contains("secondary")) return "المرحلة الثانوية";
        return stageEn;
    }

    /**
     * يستخرج اسم الصف الثانوي الموحد (الصف الأول/الثاني/الثالث الثانوي) من عنوان
     * الورقة: أولاً من الجزء الواقع بعد آخر شرطة، ثم من العنوان كاملاً.
     * إن لم يُعرف الصف يُرجع العنوان بعد تنظيف المسافات.
     */
    private String deriveSecondarySafFromTitle(String title) {
        String cleaned = cleanSpacesOnly(title);
        String normalized = normalizeArabicForMatch(cleaned);

        // إذا احتوى العنوان على شرطة، يؤخذ الجزء الواقع بعد آخر شرطة.
        String tail = cleaned;
        // The hyphen, en dash and em dash are all considered, and the last one of any kind is
        // used.
        int dash = Math.max(cleaned.lastIndexOf('-'), Math.max(cleaned.lastIndexOf('–'), cleaned.lastIndexOf('—')));
        // A dash at the very end leaves the tail as the whole title.
        if (dash >= 0 && dash + 1 < cleaned.length()) {
            tail = cleaned.substring(dash + 1).trim();
        }
        String tailNormalized = normalizeArabicForMatch(tail);

        // The tail after the dash is checked first. The whole-title checks below additionally
        // require "الصف".
        if (tailNormalized.contains("الاول") && tailNormalized.contains("ثانوي")) return "الصف الأول الثانوي";
        if (tailNormalized.contains("الثاني") && tailNormalized.contains("ثانوي")) return "الصف الثاني الثانوي";
        if (tailNormalized.contains("الثالث") && tailNormalized.contains("ثانوي")) return "الصف الثالث الثانوي";

        if (normalized.contains("الصف") && normalized.contains("الاول") && normalized.contains("ثانوي")) return "الصف الأول الثانوي";
        if (normalized.contains("الصف") && normalized.contains("الثاني") && normalized.contains("ثانوي")) return "الصف الثاني الثانوي";
        if (normalized.contains("الصف") && normalized.contains("الثالث") && normalized.contains("ثانوي")) return "الصف الثالث الثانوي";

        return cleaned;
    }

}
