package support;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Result-sheet workbooks for the tests, one sheet a student, with values at the cells that
 * SettingPageController.resolveLayout reads.
 */
public final class ResultSheets {

    private ResultSheets() {
    }

    /** Cell address to value (String or Number), given as pairs: "A1", "x", "B2", 5, ... */
    public static Map<String, Object> cells(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @SafeVarargs
    public static File write(Path dir, String name, Map<String, Object>... sheets) throws Exception {
        File file = dir.resolve(name).toFile();
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            for (Map<String, Object> sheetCells : sheets) {
                Sheet sheet = wb.createSheet();
                for (Map.Entry<String, Object> e : sheetCells.entrySet()) {
                    CellAddress a = new CellAddress(e.getKey());
                    Row row = sheet.getRow(a.getRow()) == null ? sheet.createRow(a.getRow()) : sheet.getRow(a.getRow());
                    if (e.getValue() instanceof Number) {
                        row.createCell(a.getColumn()).setCellValue(((Number) e.getValue()).doubleValue());
                    } else {
                        row.createCell(a.getColumn()).setCellValue(String.valueOf(e.getValue()));
                    }
                }
            }
            wb.write(out);
        }
        return file;
    }

    /** Primary, title in E15, regular period: two subjects, the fasel number under them in Y28. */
    public static Map<String, Object> primaryE15(String code, String name, double quran, double arabic) {
        return cells(
                "E15", "نتيجة الفصل الدراسي الأول الفترة الأولى للصف الأول الابتدائي للعام الدراسي 1446-1447",
                "AD11", "الرياض", "W20", "ابتدائية النور", "W19", "تعليم عام بنين",
                "K23", code, "W21", "اسم الطالب: " + name, "Y28", 1,
                "Y26", "القرآن الكريم", "M26", quran,
                "Y27", "اللغة العربية", "M27", arabic);
    }

    /** Middle, title in K15, regular period: subjects from AQ36, notes and ranks below them. */
    public static Map<String, Object> middleK15(String code, String name, int fasel, double math, double science) {
        return cells(
                "K15", "الفصل الدراسي الأول - الفترة الأولى",
                "AJ11", "الرياض", "AA26", "متوسطة النور", "I19", "الصف الثاني المتوسط",
                "Y28", fasel, "AD23", "1446-1447", "Q30", code, "AF28", name, "AB21", "تحفيظ بنات",
                "AQ36", "الرياضيات", "AE36", math, "W36", "",
                "AQ37", "العلوم", "AE37", science,
                "AT40", "درجة المواظبة", "AO40", 100,
                "AT41", "درجة السلوك المتميز", "AO41", 20,
                "AT42", "درجة السلوك الإيجابي", "AO42", 80,
                "J43", "الترتيب على الصف", "G43", 2,
                "J44", "الترتيب على الفصل", "G44", 1);
    }

    /** Middle, title in F15, final period: summary labels in AU with gpa in X and grade in AK. */
    public static Map<String, Object> middleF15Final(String code, String name) {
        return cells(
                "F15", "نتيجة الفصل الدراسي الأول",
                "AM11", "الرياض", "AD26", "متوسطة النور", "J19", "الصف الأول المتوسط",
                "AA28", 2, "AG24", "1446-1447", "S30", code, "AI28", name, "AE22", "تعليم عام",
                "AU35", "الرياضيات", "AH35", 96, "X35", "ممتاز",
                "AU36", "العلوم", "AH36", 88, "X36", "جيد جدا",
                "AU37", "المعدل", "X37", 92.5,
                "AU38", "التقدير العام", "AK38", "ممتاز مرتفع",
                "L40", "الترتيب على الصف", "G40", 3,
                "L41", "الترتيب على الفصل", "G41", 1);
    }

    /** Secondary, regular period named by A4 and O14: subjects from Q24, scores in C. */
    public static Map<String, Object> secondaryRegular(String code, String name, int fasel, double physics, double english) {
        return cells(
                "A4", "الفصل الدراسي الأول", "O14", "إشعار درجات الفترة الأولى",
                "A2", "1446-1447", "A6", "الصف الأول الثانوي", "A13", fasel,
                "W7", "الرياض", "W9", "ثانوية النور", "B20", code, "B19", name,
                "Q24", "الفيزياء", "C24", physics,
                "Q25", "اللغة الإنجليزية *", "C25", english,
                "Q26", "المجموع", "C26", physics + english,
                "E28", "درجة المواظبة", "B28", 100);
    }

    /** Secondary, final report titled in E13: behaviour and attendance combined in one row. */
    public static Map<String, Object> secondaryFinal(String code, String name, double gpa) {
        return cells(
                "E13", "إشعار نتيجة الفصل الدراسي الأول - الصف الثالث الثانوي",
                "AB7", "الرياض", "U17", "ثانوية النور", "T18", 1, "AB9", "1446-1447",
                "G21", code, "Y18", name, "R14", "تعليم عام بنات",
                "AD26", "الكيمياء", "I26", 95, "F26", "ممتاز",
                "AD27", "السلوك الإيجابي والمتميز والمواظبة", "Z27", "40 40 100",
                "AD28", "المعدل", "Z28", gpa,
                "AD29", "التقدير العام", "Z29", "جيد جدا مرتفع");
    }
}
