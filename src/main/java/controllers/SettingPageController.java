package controllers;
import java.util.HashMap;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import main.HasMainController;
import org.apache.poi.ss.usermodel.DataFormatter;

// This file is one section of the SettingPageController class. It holds the injected UI fields,
// the data formatter, and the static table that maps subject names to their short nicknames,
// along with the helpers that build and normalize that table.
public class SettingPageController implements HasMainController{

    private MainDashboardController mainController;

    @FXML
    private Label stageLabel;

    @FXML
    private Button choosePrimaryFilesButton;

    @FXML
    private Button chooseMiddleFilesButton;

    @FXML
    private Button chooseSecondaryFilesButton;

    @FXML
    private Label selectedFileLabel;

    @FXML
    private Button clearDataButton;

    @FXML
    private TextField leaderField;

    @FXML
    private TextField counselorField;

    @FXML
    private Button saveButton;

    /**
     * Formats spreadsheet cell values as display text. The true argument turns on POI's
     * CSV-emulation mode.
     */
    private final DataFormatter formatter = new DataFormatter(true);

    /**
     * Built once when the class loads and shared by every instance. Nothing in this class changes
     * the map afterwards.
     */
    private static final Map<String, String> SUBJECT_NICKNAME_MAP = buildSubjectNicknameMap();

    /**
     * Several spellings and long forms share one nickname. For example, "المهارات الرقمية" and the
     * variant "المهارات رقمية" both map to "الرقمية", and four Quran subject names all map to
     * "القرآن".
     */
    private static Map<String, String> buildSubjectNicknameMap() {
        Map<String, String> map = new HashMap<>();

        registerSubjectNickname(map, "القرآن الكريم والدراسات الإسلامية", "القرآن");
        registerSubjectNickname(map, "القرآن الكريم والتفسير", "القرآن");
        registerSubjectNickname(map, "القرآن الكريم وتفسيره", "القرآن");
        registerSubjectNickname(map, "القرآن الكريم", "القرآن");
        registerSubjectNickname(map, "علوم القرآن", "علوم القرآن");
        registerSubjectNickname(map, "القراءات", "القراءات");
        registerSubjectNickname(map, "التفسير", "التفسير");
        registerSubjectNickname(map, "التجويد", "التجويد");
        registerSubjectNickname(map, "التوحيد", "التوحيد");
        registerSubjectNickname(map, "الحديث", "الحديث");
        registerSubjectNickname(map, "مصطلح الحديث", "مصطلح الحديث");
        registerSubjectNickname(map, "الفرائض", "الفرائض");
        registerSubjectNickname(map, "الفقه", "الفقه");
        registerSubjectNickname(map, "أصول الفقه", "أصول الفقه");
        registerSubjectNickname(map, "الرياضيات", "الرياضيات");
        registerSubjectNickname(map, "العلوم", "العلوم");
        registerSubjectNickname(map, "الأحياء", "الأحياء");
        registerSubjectNickname(map, "الفيزياء", "الفيزياء");
        registerSubjectNickname(map, "الكيمياء", "الكيمياء");
        registerSubjectNickname(map, "التاريخ", "التاريخ");
        registerSubjectNickname(map, "الجغرافيا", "الجغرافيا");
        registerSubjectNickname(map, "علوم الأرض والفضاء", "الفضاء");
        registerSubjectNickname(map, "الإحصاء", "الإحصاء");
        registerSubjectNickname(map, "اللغة العربية", "العربية");
        registerSubjectNickname(map, "الكفايات اللغوية", "الكفايات");
        registerSubjectNickname(map, "الدراسات اللغوية", "اللغوية");
        registerSubjectNickname(map, "الدراسات الأدبية", "الأدبية");
        registerSubjectNickname(map, "الدراسات البلاغية والنقدية", "البلاغية");
        registerSubjectNickname(map, "المعرفة المالية", "المعرفة المالية");
        registerSubjectNickname(map, "الإدارة المالية", "الإدارة المالية");
        registerSubjectNickname(map, "صناعة القرار في الأعمال", "صناعة القرار");
        registerSubjectNickname(map, "مقدمة في الأعمال", "مقدمة الأعمال");
        registerSubjectNickname(map, "مبادئ الإدارة", "الإدارة");
        registerSubjectNickname(map, "المهارات الإدارية", "المهارات الإدارية");
        registerSubjectNickname(map, "مبادئ الاقتصاد", "الاقتصاد");
        registerSubjectNickname(map, "مبادئ القانون", "القانون");
        registerSubjectNickname(map, "تطبيقات في القانون", "تطبيقات القانون");
        registerSubjectNickname(map, "تخطيط الحملات التسويقية", "تخطيط الحملات");
        registerSubjectNickname(map, "السكرتارية والإدارة المكتبية", "السكرتارية");
        registerSubjectNickname(map, "إدارة الفعاليات", "الفعاليات");
        registerSubjectNickname(map, "المهارات الرقمية", "الرقمية");
        registerSubjectNickname(map, "المهارات رقمية", "الرقمية");
        registerSubjectNickname(map, "التقنية الرقمية", "التقنية");
        registerSubjectNickname(map, "المواطنة الرقمية", "المواطنة");
        registerSubjectNickname(map, "الذكاء الاصطناعي", "الذكاء");
        registerSubjectNickname(map, "هندسة البرمجيات", "البرمجيات");
        registerSubjectNickname(map, "التصميم الهندسي", "التصميم");
        registerSubjectNickname(map, "الأمن السيبراني", "السيبراني");
        registerSubjectNickname(map, "إنترنت الأشياء", "إنترنت الأشياء");
        registerSubjectNickname(map, "علم البيانات", "البيانات");
        registerSubjectNickname(map, "الهندسة", "الهندسة");
        registerSubjectNickname(map, "الدراسات الاجتماعية", "اجتماعيات");
        registerSubjectNickname(map, "الدراسات النفسية والاجتماعية", "اجتماعيات");
        registerSubjectNickname(map, "علم البيئة", "البيئة");
        registerSubjectNickname(map, "مبادئ العلوم الصحية", "العلوم الصحية");
        registerSubjectNickname(map, "الرعاية الصحية", "الرعاية الصحية");
        registerSubjectNickname(map, "التربية الصحية", "التربية الصحية");
        registerSubjectNickname(map, "أنظمة جسم الإنسان", "جسم الإنسان");
        registerSubjectNickname(map, "التربية البدنية والدفاع عن النفس", "البدنية");
        registerSubjectNickname(map, "التربية الصحية والبدنية", "البدنية");
        registerSubjectNickname(map, "اللياقة والثقافة الصحية", "اللياقة");
        registerSubjectNickname(map, "المهارات الحياتية والأسرية", "الحياتية");
        registerSubjectNickname(map, "المهارات الحياتية", "الحياتية");
        registerSubjectNickname(map, "اللغة الإنجليزية", "الإنجليزية");
        registerSubjectNickname(map, "اللغة الصينية", "الصينية");
        registerSubjectNickname(map, "التربية الفنية", "الفنية");
        registerSubjectNickname(map, "التفكير الناقد", "التفكير");
        registerSubjectNickname(map, "البحث ومصادر المعلومات", "البحث");
        registerSubjectNickname(map, "التربية المهنية", "المهنية");
        registerSubjectNickname(map, "الفنون", "الفنون");
        registerSubjectNickname(map, "النشاط", "النشاط");

        return map;
    }

    /**
     * Names that normalize to "" are never stored. If two names normalize to the same key, the
     * later call overwrites the earlier nickname, so registration order decides which one wins.
     */
    private static void registerSubjectNickname(Map<String, String> map, String subjectName, String nickname) {
        String normalizedSubject = normalizeSubjectNicknameKey(subjectName);
        if (!normalizedSubject.isEmpty()) {
            map.put(normalizedSubject, nickname);
        }
    }

    /**
     * Turns a subject name into its lookup key, and returns "" for null or blank input. Stored
     * keys are built here, so lookups must normalize the same way. For example, "أصول الفقه" is
     * stored as "اصول الفقه".
     */
    private static String normalizeSubjectNicknameKey(String value) {
        if (value == null) return "";

        String s = value;

        // Normalize common Unicode spaces/invisible marks first
        s = s.replace("\u00A0", " ")
             .replace("\u2007", " ")
             .replace("\u202F", " ")
             .replace("\u200B", "")
             .replace("\uFEFF", "")
             .replace("\u200F", " ")
             .replace("\u200E", " ")
             .replace("\u0640", "") // tatweel/kashida
             .trim()
             .replaceAll("\\s+", " ");

        // Returning early skips the Arabic passes when the input was only spaces and invisible
        // marks.
        if (s.isEmpty()) return "";

        // Remove common Arabic diacritics
        s = s.replaceAll("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]", "");

        // Normalize common Arabic letter variants and characters
        s = s.replace('أ', 'ا')
             .replace('إ', 'ا')
             .replace('آ', 'ا')
             .replace('ى', 'ي')
             .replace('ؤ', 'و')
             .replace('ئ', 'ي')
             .replace("ء", "")
             .replaceAll("\\s+", " ");

        // Removing a standalone hamza can leave doubled spaces or spaces at the ends, so the
        // result is collapsed and trimmed once more.
        return s.trim().replaceAll("\\s+", " ");
    }

}
