/*
 * Builds right-to-left DOCX files with Apache POI: a ranking report copied from a JavaFX
 * TableView, and batch files of guardian letters or thanks certificates with one student per page.
 * Every export follows the same order. It creates a document, sizes the page, adds an official
 * header table, adds a title or banner, adds the body, and then writes the file. The helpers at
 * the bottom edit the underlying WordprocessingML properties directly, for things such as
 * complex-script size and bold, bidi flags, widths, borders and shading. All layout comes from the
 * public static settings. Changing one of them changes every export that runs after it, and the
 * batch methods briefly overwrite PAGE_LANDSCAPE_A4 and then restore it.
 */
package helpers.WordExportUtil;

import helpers.Student;
import helpers.UnifiedExportData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableRowAlign;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLanguage;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPBdr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

public class StudentRankingWord {

    /**
     * Immutable carrier for one student in the letter and certificate batches. Each field is
     * printed exactly as given, and the batch methods print a null field as an empty string.
     */
    public static class StudentDocItem {
        public final String name;
        /**
         * Already-formatted average text; no numeric formatting or digit conversion is applied to
         * it before it is written.
         */
        public final String gpaText;
        public final String grade;

        /**
         * Stores the three values without validation, so any of them may be null.
         */
        public StudentDocItem(String name, String gpaText, String grade) {
            this.name = name;
            this.gpaText = gpaText;
            this.grade = grade;
        }
    }

    // === General direction settings ===
    public static boolean DOC_RTL = true;
    /**
     * The table bidiVisual flag is written only when both this and DOC_RTL are true; if either is
     * false, any existing flag is removed.
     */
    public static boolean TABLE_BIDI_VISUAL = true;

    /**
     * Page margin in twips (1440 per inch). setupPage writes it to all four sides.
     */
    public static int PAGE_MARGIN_TWIPS = 720; // 0.5 inch
    /**
     * Read only by setupPage. The batch exports force it to false around their own setupPage call
     * and then restore the previous value.
     */
    public static boolean PAGE_LANDSCAPE_A4 = false;
    /**
     * Font family written to every run. setRunFont also falls back to it when it is handed a blank
     * font name.
     */
    public static String FONT_AR = "Cairo";

    // === Unified font size for the ranking report ===
    public static int UNIFIED_FONT_SIZE = 10;
    /**
     * These four sizes copy UNIFIED_FONT_SIZE once, when the class is initialised. Assigning
     * UNIFIED_FONT_SIZE later does not change them.
     */
    public static int REPORT_TITLE_SIZE = UNIFIED_FONT_SIZE;
    public static int REPORT_SUBTITLE_SIZE = UNIFIED_FONT_SIZE;
    public static int HEADER_FONT_SIZE = UNIFIED_FONT_SIZE;
    public static int TABLE_FONT_SIZE = UNIFIED_FONT_SIZE;

    // Special sizes for document-like letters (Parents / Thanks)
    public static int DOCUMENT_BODY_FONT_SIZE = 14;          // body text
    /**
     * Sizes in points for the letter and certificate blocks. The run helpers write them into the
     * run's size properties.
     */
    public static int DOCUMENT_LABEL_FONT_SIZE = 12;         // labels
    public static int DOCUMENT_VALUE_FONT_SIZE = 16;         // values (bold)
    public static int DOCUMENT_BANNER_TITLE_SIZE = 14;       // certificate banner title
    public static int DOCUMENT_BANNER_SUBTITLE_SIZE = 12;    // certificate banner subtitle
    /**
     * Size used by addCertificateNameBox for the student's name inside the certificate box.
     */
    public static int DOCUMENT_NAME_FONT_SIZE = 28; // big student name
    /**
     * Used for the signature and stamp labels and for the closing administration line in both
     * batches.
     */
    public static int SIGNATURE_FONT_SIZE = 14;              // signature/stamp texts

    // Colors
    public static String BORDER_COLOR = "CBD5E1";
    /**
     * Colours are six-digit hex RGB strings with no leading hash, because they are written
     * straight into the color and fill attributes. This one colours the thin rule under the report
     * header.
     */
    public static String HEADER_LINE_COLOR = "9CA3AF";

    /**
     * Also used as the fill of the certificate title banner, the colour of the thick top bar and
     * the border of the name box.
     */
    public static String TABLE_HEADER_BG = "1F4E79";
    public static String TABLE_HEADER_FG = "FFFFFF";
    /**
     * Fill for even-indexed data rows (the first data row is shaded) and for the certificate's
     * average and grade cells.
     */
    public static String STRIPE_BG = "F3F6FA";
    public static String TEXT_COLOR = "111827";

    // Table dimensions
    public static int CELL_PADDING_TWIPS = 70;
    /**
     * Row heights in twips, passed to setHeight; the header row is slightly taller than the data
     * rows.
     */
    public static int HEADER_ROW_HEIGHT = 350;
    public static int DATA_ROW_HEIGHT = 320;
    /**
     * When true, the ranking table's header row is marked to repeat on every page the table spans.
     */
    public static boolean REPEAT_HEADER_ROW = true;
    /**
     * When true, the ranking table's column widths are replaced by fixed twip widths chosen by
     * header text after the cells are filled.
     */
    public static boolean SMART_COLUMN_WIDTHS = true;

    // Numeric settings
    public static boolean TRIM_DECIMAL_ZERO = true;
    /**
     * Number of decimals for non-integral numbers in formatValue. Negative values are clamped to
     * 0.
     */
    public static int DECIMAL_PLACES = 1;

    // Official header settings
    public static boolean OFFICIAL_HEADER_ENABLED = true;
    /**
     * Classpath resource loaded as a PNG by addHeaderLogo. If it is missing or unreadable, a text
     * label is written instead.
     */
    public static String HEADER_LOGO_RESOURCE = "/images/moe.png";
    /**
     * Logo size in millimetres, converted by mmToEmu to drawing units (36 mm gives 1,296,000 EMU).
     */
    public static int HEADER_LOGO_WIDTH_MM = 36;
    public static int HEADER_LOGO_HEIGHT_MM = 18;

    // Official header texts
    public static String HEADER_RIGHT_LINE_1 = "المملكة العربية السعودية";
    public static String HEADER_RIGHT_LINE_2 = "وزارة التعليم";
    /**
     * Prefixes placed before the administration and school values in the right header block. Both
     * are empty, so those lines show only the value or the dotted placeholder.
     */
    public static String HEADER_RIGHT_LINE_3_PREFIX = "";
    public static String HEADER_RIGHT_LINE_4_PREFIX = "";

    public static String HEADER_LEFT_DOCNO_LABEL = "الرقم:";
    public static String HEADER_LEFT_DATE_LABEL = "التاريخ:";
    public static String HEADER_LEFT_ATTS_LABEL = "المرفقات:";
    /**
     * Placeholder written in the left header block when the number, date or attachments value is
     * blank.
     */
    public static String HEADER_DOTS = "...........";

    /**
     * Removes spacing and indentation so header and letter paragraphs stack tightly. Callers then
     * set only the spacing they need, and because that happens afterwards their values win.
     */
    private static void tightenPara(XWPFParagraph p) {
        if (p == null) return;
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        p.setSpacingBetween(1.0);
        p.setIndentationLeft(0);
        p.setIndentationRight(0);
        p.setIndentationFirstLine(0);
    }

    /**
     * Sets only the table's visual bidi flag, leaving cell alignment untouched.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        // Used for tables whose cells keep their own vertical alignment, namely the header and
        // signature tables. applyTableDirection is the variant that also centres every cell
        // vertically.
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();

        if (DOC_RTL && TABLE_BIDI_VISUAL) {
            pr.addNewBidiVisual().setVal(STOnOff.ON);
        } else if (pr.isSetBidiVisual()) {
            pr.unsetBidiVisual();
        }
    }

    /**
     * Logical alignment relative to the reading direction. applyParagraphDirectionAndAlign turns
     * START and END into physical left or right justification according to DOC_RTL.
     */
    public enum FlowAlign { START, CENTER, END }

    /**
     * All members are static, so the class is never instantiated.
     */
    private StudentRankingWord() {}

    // ===========================================================
    // Unified entry points
    // ============================================================

    public static void exportWordFromUnifiedData(File outFile, UnifiedExportData unifiedData) throws Exception {
        // Only the unified data is checked here. A null output file fails later, when the output
        // stream is opened.
        Objects.requireNonNull(unifiedData, "unifiedData is required");

        // The ranking table is built by reading columns and items from this live TableView, so it
        // cannot be absent.
        TableView<?> tableView = unifiedData.wordTableView;
        if (tableView == null) {
            throw new IllegalArgumentException("wordTableView is required for table exports");
        }

        // The view's own user data is saved so it can be put back after the export borrows that
        // slot.
        Object oldUserData = null;
        try {
            oldUserData = tableView.getUserData();
        } catch (Exception ignored) {
        }

        // The Word options, marker and report data are packed into a binding and stored as the
        // view's user data. Deep inside the table export, extractWordOptions reads that slot to
        // choose the mode without changing any method signatures.
        try {
            tableView.setUserData(new UnifiedExportData.WordTableBinding(
                    unifiedData.wordOptions,
                    unifiedData.wordUserDataMarker,
                    unifiedData.wordReportData
            ));

            // The charts flag is passed as false.
            exportInitialAndTable(outFile, unifiedData.reportTitle, unifiedData.meta, tableView, false);
        } finally {
            // The previous user data is restored in finally, so it comes back even when the export
            // throws. Errors from the restore itself are swallowed so they cannot hide the
            // original exception.
            try {
                tableView.setUserData(oldUserData);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes one report whose order is page setup, optional official header, title, ranking table,
     * and then the file. The document is closed by try-with-resources after it has been written.
     */
    public static void exportInitialAndTable(
            File outFile,
            String reportTitle,
            LinkedHashMap<String, String> meta,
            TableView<?> tableView,
            boolean withCharts
    ) throws Exception {

        try (XWPFDocument doc = new XWPFDocument()) {
            setupPage(doc);

            // A null meta is replaced by an empty map. A non-null map is the caller's own and is
            // modified by the next line.
            if (meta == null) meta = new LinkedHashMap<>();
            // Today's date in yyyy/MM/dd form is added under the report-date key, but only when
            // the caller has not supplied one.
            meta.putIfAbsent("تاريخ التقرير", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));

            if (OFFICIAL_HEADER_ENABLED) {
                addOfficialHeaderInBody(doc, meta);
            }

            // The title comes after the header table and separator, so it becomes the first
            // centred paragraph under the rule.
            addReportTitle(doc, reportTitle);

            // Always use the simple "Ranking page" table export.
            addTableFromTableView(doc, tableView, meta);

            // The file is written only after the whole body is built. Any exception raised earlier
            // leaves no output file created by this method.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    // ============================================================
    // Page + Header (Body table)
    // ============================================================

    private static void setupPage(XWPFDocument doc) {
        // The body's section properties hold the page size and margins; they are created if the
        // new document lacks them.
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        try {
            // Margins are read and written through reflection, and any failure is swallowed, which
            // leaves the page with default margins. The four sides all get PAGE_MARGIN_TWIPS, so
            // the default 720 gives half an inch on each side.
            boolean has = (Boolean) sectPr.getClass().getMethod("isSetPgMar").invoke(sectPr);
            Object mar = has ? sectPr.getClass().getMethod("getPgMar").invoke(sectPr) : sectPr.getClass().getMethod("addNewPgMar").invoke(sectPr);

            BigInteger v = BigInteger.valueOf(PAGE_MARGIN_TWIPS);
            mar.getClass().getMethod("setTop", BigInteger.class).invoke(mar, v);
            mar.getClass().getMethod("setBottom", BigInteger.class).invoke(mar, v);
            mar.getClass().getMethod("setLeft", BigInteger.class).invoke(mar, v);
            mar.getClass().getMethod("setRight", BigInteger.class).invoke(mar, v);
        } catch (Throwable ignored) {
        }

        try {
            CTPageSz pgSz = sectPr.isSetPgSz() ? sectPr.getPgSz() : sectPr.addNewPgSz();
            // 11906 × 16838 twips is the A4 sheet (210 × 297 mm). Landscape swaps width and height
            // and sets the orientation to match.
            if (PAGE_LANDSCAPE_A4) {
                pgSz.setW(BigInteger.valueOf(16838));
                pgSz.setH(BigInteger.valueOf(11906));
                pgSz.setOrient(STPageOrientation.LANDSCAPE);
            } else {
                pgSz.setW(BigInteger.valueOf(11906));
                pgSz.setH(BigInteger.valueOf(16838));
                pgSz.setOrient(STPageOrientation.PORTRAIT);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Report-style header, with no top bar and a thin separator in HEADER_LINE_COLOR.
     */
    private static void addOfficialHeaderInBody(XWPFDocument doc, LinkedHashMap<String, String> meta) {
        addOfficialHeaderInBody(doc, meta, false);
    }

    /**
     * Adds a borderless, full-width 1×3 table with right text, logo and left key/value cells,
     * followed by a ruled paragraph. The certificate style adds a thick coloured bar above the
     * table and uses a lighter separator below it.
     */
    private static void addOfficialHeaderInBody(XWPFDocument doc, LinkedHashMap<String, String> meta, boolean certificateStyle) {
        if (certificateStyle) {
            addHeaderTopBar(doc);
        }
        // Header table: right block in Arabic text, logo centered, left block numbers aligned.
        XWPFTable t = doc.createTable(1, 3);

        // The width is a percentage, and setTableWidthPct stores it in fiftieths of a percent, so
        // 100 is written as 5000.
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        setTableFixedLayout(t);

        // Cell widths of 35/30/35 percent (1750/1500/1750 in stored units) keep the logo column
        // centred between two equal text blocks.
        setColumnWidthPct(t, 0, 35);
        setColumnWidthPct(t, 1, 30);
        setColumnWidthPct(t, 2, 35);

        // A minimum row height of 420 twips (21 pt) for the single header row.
        XWPFTableRow row = t.getRow(0);
        row.setHeight(420);

        // With the bidiVisual flag set later, cell 0 is laid out at the right edge, which is why
        // it holds the right block.
        XWPFTableCell cRight = row.getCell(0);
        XWPFTableCell cLogo = row.getCell(1);
        XWPFTableCell cLeft = row.getCell(2);

        setCellPadding(cRight, 30);
        setCellPadding(cLogo, 30);
        setCellPadding(cLeft, 30);

        cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLogo.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);

        // Each value is looked up under an Arabic key first and then an English key. pickFirst
        // returns the first non-blank one trimmed, or an empty string, and blank results become
        // dotted placeholders.
        String admin = pickFirst(meta, "إدارة التعليم", "education_department");
        String school = pickFirst(meta, "اسم المدرسة", "school_name");

        // The first two lines are fixed ministry texts and are bold. The last two are the
        // administration and school name or placeholders.
        addHeaderRightBlock(cRight,
                HEADER_RIGHT_LINE_1,
                HEADER_RIGHT_LINE_2,
                HEADER_RIGHT_LINE_3_PREFIX + (isBlank(admin) ? ".........." : admin),
                HEADER_RIGHT_LINE_4_PREFIX + (isBlank(school) ? ".........." : school)
        );

        addHeaderLogo(cLogo);

        // Each of these keys has no English alternative, and a blank or missing value shows
        // HEADER_DOTS.
        String docNo = pickFirst(meta, "الرقم");
        String date = pickFirst(meta, "التاريخ");
        String atts = pickFirst(meta, "المرفقات");

        addHeaderLeftBlock(cLeft,
                HEADER_LEFT_DOCNO_LABEL, isBlank(docNo) ? HEADER_DOTS : docNo,
                HEADER_LEFT_DATE_LABEL, isBlank(date) ? HEADER_DOTS : date,
                HEADER_LEFT_ATTS_LABEL, isBlank(atts) ? HEADER_DOTS : atts
        );

        // Only the table direction is applied here, because the cells keep the TOP vertical
        // alignment set above.
        applyTableDirectionOnly(t);

        // Both branches add an empty paragraph whose bottom border draws a rule under the header
        // table. The sizes are in eighths of a point, so 6 is 0.75 pt, and the spacing is in
        // points.
        if (certificateStyle) {
            // In the document-like header, keep a cleaner separation.
            addHeaderSeparatorLine(doc);
        } else {
            // Report-style rule: a 0.75 pt line in HEADER_LINE_COLOR, 2 pt below the empty
            // paragraph.
            XWPFParagraph line = doc.createParagraph();
            tightenPara(line);
            line.setSpacingBefore(0);
            line.setSpacingAfter(0);
            CTPPr ppr = line.getCTP().isSetPPr() ? line.getCTP().getPPr() : line.getCTP().addNewPPr();
            CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
            CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
            bottom.setVal(STBorder.SINGLE);
            bottom.setSz(BigInteger.valueOf(6));
            bottom.setColor(HEADER_LINE_COLOR);
            bottom.setSpace(BigInteger.valueOf(2));
        }
    }

    /**
     * Thick bar above a certificate header: an empty paragraph with a 30-eighths (3.75 pt) bottom
     * border in the table header colour.
     */
    private static void addHeaderTopBar(XWPFDocument doc) {
        if (doc == null) return;
        XWPFParagraph p = doc.createParagraph();
        tightenPara(p);
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();
        CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
        CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
        bottom.setVal(STBorder.SINGLE);
        bottom.setSz(BigInteger.valueOf(30));
        bottom.setColor(TABLE_HEADER_BG);
        bottom.setSpace(BigInteger.valueOf(1));
    }

    /**
     * Thin rule after a certificate header, the same size as the report rule but drawn in
     * BORDER_COLOR.
     */
    private static void addHeaderSeparatorLine(XWPFDocument doc) {
        if (doc == null) return;
        XWPFParagraph p = doc.createParagraph();
        tightenPara(p);
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();
        CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
        CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
        bottom.setVal(STBorder.SINGLE);
        bottom.setSz(BigInteger.valueOf(6));
        bottom.setColor(BORDER_COLOR);
        bottom.setSpace(BigInteger.valueOf(2));
    }

    /**
     * Rebuilds the cell as one paragraph per line, aligned to the END side. The first two lines
     * are bold, and every line except the last gets 6 twips of space after it.
     */
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        clearCell(cell);
        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            tightenPara(p);
            // The last line gets no space after it, so the block does not push the row taller than
            // its text.
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);

            XWPFRun r = p.createRun();
            // Only the first two lines, the fixed ministry texts, are bold.
            boolean bold = (i <= 1);
            setRunFont(r, FONT_AR, HEADER_FONT_SIZE, bold, TEXT_COLOR);
            forceRunSize(r, HEADER_FONT_SIZE);

            r.setText(safe(lines[i]));
        }
    }

    /**
     * Clears the cell and then writes three label/value lines. The order of the calls decides the
     * order of the lines.
     */
    private static void addHeaderLeftBlock(XWPFTableCell cell,
                                           String k1, String v1,
                                           String k2, String v2,
                                           String k3, String v3) {
        clearCell(cell);
        writeHeaderKV(cell, k1, v1);
        writeHeaderKV(cell, k2, v2);
        writeHeaderKV(cell, k3, v3);
    }

    /**
     * Puts the label and the value in separate runs of one paragraph, so the value can carry its
     * own direction and language.
     */
    private static void writeHeaderKV(XWPFTableCell cell, String key, String val) {
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        tightenPara(p);

        XWPFRun rk = p.createRun();
        setRunFont(rk, FONT_AR, HEADER_FONT_SIZE, false, TEXT_COLOR);
        forceRunSize(rk, HEADER_FONT_SIZE);
        rk.setText(safe(key));

        // Example: a value such as "5" or one with a percent sign, containing no Arabic letters,
        // becomes an LTR en-US run. A value with Arabic letters stays a normal RTL run.
        String v = safe(val);
        XWPFRun rv = p.createRun();
        if (shouldUseEnglishNumberRun(v)) {
            // Ensure numbers (period, date, extra counts...) look correct inside Arabic RTL lines.
            setRunEnglishNumber(rv, v, HEADER_FONT_SIZE, false, TEXT_COLOR);
        } else {
            setRunFont(rv, FONT_AR, HEADER_FONT_SIZE, false, TEXT_COLOR);
            forceRunSize(rv, HEADER_FONT_SIZE);
            rv.setText(v);
        }
    }

    /**
     * Replaces the cell's content with one centred paragraph holding either the logo image or a
     * fallback text label.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);

        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        // getResourceAsStream returns null for a missing resource. Try-with-resources skips
        // closing a null stream, so the early return below is allowed.
        try (InputStream is = StudentRankingWord.class.getResourceAsStream(HEADER_LOGO_RESOURCE)) {
            // Missing resource: the ministry name is written in bold teal text in place of the
            // image.
            if (is == null) {
                XWPFRun r = p.createRun();
                setRunFont(r, FONT_AR, HEADER_FONT_SIZE, true, "22A699");
                r.setText("وزارة التعليم");
                return;
            }
            XWPFRun r = p.createRun();
            // The image is embedded as PNG with its display size converted from millimetres to
            // EMU. Any exception here falls through to the same text label.
            r.addPicture(is, XWPFDocument.PICTURE_TYPE_PNG, "moe.png",
                    mmToEmu(HEADER_LOGO_WIDTH_MM), mmToEmu(HEADER_LOGO_HEIGHT_MM));
        } catch (Exception ex) {
            XWPFRun r = p.createRun();
            setRunFont(r, FONT_AR, HEADER_FONT_SIZE, true, "22A699");
            r.setText("وزارة التعليم");
        }
    }

    // ============================================================
    // Title
    // ============================================================

    private static void addReportTitle(XWPFDocument doc, String title) {
        // The title is one centred paragraph with 140 twips (7 pt) above and below. A second line
        // is placed in the same paragraph after a line break, not in a new paragraph.
        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(140);
        p.setSpacingAfter(140);
        clearRuns(p);

        String raw = safe(title);
        // The limit of -1 keeps empty trailing pieces, and both \n and \r\n separate lines. Only
        // the first two pieces are used, and anything after them is dropped.
        String[] lines = raw.split("\\r?\\n", -1);

        // Both lines go through the last-period rewrite before any run is built.
        String line1 = lines.length > 0 ? normalizeLastPeriodFilterLine(lines[0]) : "";
        String line2 = lines.length > 1 ? normalizeLastPeriodFilterLine(lines[1]) : "";

        // If line1 contains "- العام <number-or-range>", force the year part to be LTR to avoid hyphen reordering.
        String marker = "- العام ";
        // The last occurrence of the year marker is used. Everything up to and including the
        // marker stays Arabic text, and the remainder is written as a separate LTR number run.
        int idx = line1.lastIndexOf(marker);
        if (idx >= 0) {
            // Example: for "X - العام ١٢-١٣", the first run is "X - العام " and the second is
            // "12-13" after digit conversion.
            String beforeYear = line1.substring(0, idx + marker.length());
            String yearPart = line1.substring(idx + marker.length());

            XWPFRun r1a = p.createRun();
            setRunFont(r1a, FONT_AR, REPORT_TITLE_SIZE, true, TEXT_COLOR);
            r1a.setFontSize(REPORT_TITLE_SIZE);
            forceRunSize(r1a, REPORT_TITLE_SIZE);
            forceRunBold(r1a);
            r1a.setText(beforeYear);

            XWPFRun r1b = p.createRun();
            // setRunEnglishNumber sets the text itself, so this branch needs no setText call. The
            // size and bold are then forced into both the Latin and complex-script properties.
            setRunEnglishNumber(r1b, toEnglishDigits(yearPart), REPORT_TITLE_SIZE, true, TEXT_COLOR);
            r1b.setFontSize(REPORT_TITLE_SIZE);
            forceRunSize(r1b, REPORT_TITLE_SIZE);
            forceRunBold(r1b);
        } else {
            XWPFRun r1 = p.createRun();
            setRunFont(r1, FONT_AR, REPORT_TITLE_SIZE, true, TEXT_COLOR);
            r1.setFontSize(REPORT_TITLE_SIZE);
            forceRunSize(r1, REPORT_TITLE_SIZE);
            forceRunBold(r1);
            r1.setText(line1);
        }

        // A blank second line adds nothing. Otherwise a line-break run and then a bold subtitle
        // run are appended to the same paragraph.
        if (line2 != null && !line2.trim().isEmpty()) {
            XWPFRun br = p.createRun();
            br.addBreak();

            XWPFRun r2 = p.createRun();
            setRunFont(r2, FONT_AR, REPORT_SUBTITLE_SIZE, true, TEXT_COLOR);
            r2.setFontSize(REPORT_SUBTITLE_SIZE);
            forceRunSize(r2, REPORT_SUBTITLE_SIZE);
            forceRunBold(r2);
            r2.setText(line2);
        }
    }

    /**
     * Returns the trimmed line, or an empty string for null or blank input.
     */
    private static String normalizeLastPeriodFilterLine(String line) {
        String x = safe(line);
        if (x.isEmpty()) return "";
        // Lines without the "last period" phrase pass through unchanged.
        if (!x.contains("آخر فترة")) return x;
        // The replacement runs only when both the semester and period words appear, and it handles
        // both the spaced and unspaced forms of the parenthesised phrase.
        if (x.contains("الفصل الدراسي") && x.contains("الفترة")) {
            x = x.replace("الفصل الدراسي (آخر فترة)", "الفصل الدراسي (الكل)");
            x = x.replace("الفصل الدراسي(آخر فترة)", "الفصل الدراسي (الكل)");
        }
        return x;
    }

    /**
     * Writes the size to both sz and szCs in half-points, so 10 pt becomes 20. The complex-script
     * size is the one used for Arabic text. Errors are ignored.
     */
    private static void forceRunSize(XWPFRun r, int sizePt) {
        try {
            CTRPr pr =
                    r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();

            CTHpsMeasure sz =
                    pr.isSetSz() ? pr.getSz() : pr.addNewSz();
            // The multiplication is done in long arithmetic before the value becomes a BigInteger.
            sz.setVal(BigInteger.valueOf(sizePt * 2L));

            CTHpsMeasure szCs =
                    pr.isSetSzCs() ? pr.getSzCs() : pr.addNewSzCs();
            szCs.setVal(BigInteger.valueOf(sizePt * 2L));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Turns on both b and bCs, because Arabic (complex-script) text takes its bold from bCs.
     */
    private static void forceRunBold(XWPFRun r) {
        try {
            CTRPr pr =
                    r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            CTOnOff b =
                    pr.isSetB() ? pr.getB() : pr.addNewB();
            b.setVal(STOnOff.ON);

            CTOnOff bCs =
                    pr.isSetBCs() ? pr.getBCs() : pr.addNewBCs();
            bCs.setVal(STOnOff.ON);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Picks the export options from the view's user data in this order: a binding's options; a
     * binding's marker alone, wrapped as options; a WordOptions object; or any other object's
     * string form as the mode. Empty user data gives the default "SCORES" mode.
     */
    private static UnifiedExportData.WordOptions extractWordOptions(TableView<?> tv) {
        if (tv == null) return null;
        Object ud = tv.getUserData();

        if (ud instanceof UnifiedExportData.WordTableBinding) {
            UnifiedExportData.WordTableBinding binding = (UnifiedExportData.WordTableBinding) ud;
            if (binding.options != null) return binding.options;
            // A binding without options still carries its marker. The marker becomes the mode of a
            // new options object with null extra data.
            if (binding.marker != null) return new UnifiedExportData.WordOptions(binding.marker, null);
        }

        if (ud instanceof UnifiedExportData.WordOptions) {
            return (UnifiedExportData.WordOptions) ud;
        }

        // Any other user data, such as a plain string marker, is treated as the mode text.
        if (ud != null) {
            return new UnifiedExportData.WordOptions(String.valueOf(ud), null);
        }

        // With no user data at all, the export falls back to the scores mode.
        return new UnifiedExportData.WordOptions("SCORES", null);
    }

    /**
     * Key used to look up a subject grade for a column. The column's non-blank string user data,
     * trimmed, wins; otherwise its header text trimmed; and an empty string for a null column.
     */
    private static String exportColumnKey(TableColumn<?, ?> col) {
        if (col != null) {
            Object ud = col.getUserData();
            // Whitespace-only user data is ignored, so the lookup falls back to the header text.
            if (ud instanceof String) {
                String key = ((String) ud).trim();
                if (!key.isEmpty()) return key;
            }
            String text = col.getText();
            if (text != null) return text.trim();
        }
        return "";
    }

    // ============================================================
    // Table (ONLY Ranking page export)
    // ============================================================

    private static void addTableFromTableView(XWPFDocument doc, TableView<?> tv, LinkedHashMap<String, String> meta) {
        // A null view adds nothing, so the document then ends after the title.
        if (tv == null) return;
        addRankingPageTableFromTableView(doc, tv, meta);
    }

    /**
     * Assigns fixed twip widths to known columns, found by exact trimmed header text. All other
     * columns get 1800. If several columns match the same header, the last one gets the special
     * width.
     */
    private static void applySmartColumnWidths(XWPFTable t, List<TableColumn<?, ?>> cols) {
        if (t == null || cols == null || cols.isEmpty()) return;

        int idxNo = -1;
        int idxName = -1;
        int idxClassRank = -1;
        int idxGradeRank = -1;
        int idxGpa = -1;
        int idxGrade = -1;

        for (int i = 0; i < cols.size(); i++) {
            String h = cols.get(i) == null || cols.get(i).getText() == null ? "" : cols.get(i).getText().trim();
            // The headers are compared exactly after trimming, so a header with extra direction
            // marks or other spellings falls to the default width.
            if (h.equals("الرقم") || h.equals("#")) idxNo = i;
            else if (h.equals("اسم الطالب") || h.equals("اسم الطالبة") || h.equals("اسم الطالب/ة") || h.equals("الاسم")) idxName = i;
            else if (h.equals("ترتيب الفصل")) idxClassRank = i;
            else if (h.equals("ترتيب الصف")) idxGradeRank = i;
            else if (h.equals("المعدل") || h.equals("المتوسط") || h.equals("النسبة") || h.equals("GPA")) idxGpa = i;
            else if (h.equals("التقدير")) idxGrade = i;
        }

        // Example: headers [#, name, GPA, other] give 900, 3600, 1300 and 1800 twips, a total of
        // 7600 twips.
        int n = cols.size();
        int[] widths = new int[n];
        for (int i = 0; i < n; i++) widths[i] = 1800;

        if (idxNo >= 0) widths[idxNo] = 900;
        if (idxName >= 0) widths[idxName] = 3600;
        if (idxClassRank >= 0) widths[idxClassRank] = 1400;
        if (idxGradeRank >= 0) widths[idxGradeRank] = 1400;
        if (idxGpa >= 0) widths[idxGpa] = 1300;
        if (idxGrade >= 0) widths[idxGrade] = 1600;

        // Each width is written as a DXA (twip) width on every cell of that column, since Word
        // reads column widths from the cells.
        for (int i = 0; i < n; i++) setColumnWidthDxa(t, i, widths[i]);
    }

    /**
     * Copies the visible leaf columns and all items of the view into a bordered, fixed-layout
     * table. It fills the header row, then the striped data rows, and only afterwards applies
     * column widths and table direction to the finished rows.
     */
    private static void addRankingPageTableFromTableView(XWPFDocument doc, TableView<?> tv, LinkedHashMap<String, String> meta) {
        if (tv == null) return;

        // The mode decides whether subject columns read grades from the Student object or from the
        // column's cell value.
        UnifiedExportData.WordOptions options = extractWordOptions(tv);
        String mode = options == null ? "SCORES" : options.mode;

        // Nested column groups are flattened, so only visible leaf columns become table columns,
        // in their on-screen order.
        List<TableColumn<?, ?>> cols = getVisibleLeafColumns(tv.getColumns());
        List<?> items = tv.getItems();

        // One header row plus one row per item. An empty or null item list yields a header-only
        // table.
        int rowCount = (items == null ? 0 : items.size()) + 1;
        // At least one column is created, so a view with no visible columns still gives a valid
        // table with an empty header cell.
        int colCount = Math.max(cols.size(), 1);

        // createTable makes every row and cell up front, so the loops below fetch them with
        // getRow/getCell and never add any.
        XWPFTable t = doc.createTable(rowCount, colCount);
        setTableWidthPct(t, 100);
        setTableBorders(t, BORDER_COLOR);
        setTableFixedLayout(t);

        try {
            t.setTableAlignment(TableRowAlign.CENTER);
        } catch (Throwable ignored) {
        }

        // The header row gets a dark fill, white bold centred text and optional repetition on each
        // page.
        XWPFTableRow header = t.getRow(0);
        header.setHeight(HEADER_ROW_HEIGHT);
        if (REPEAT_HEADER_ROW) makeHeaderRepeat(header);

        for (int c = 0; c < cols.size(); c++) {
            XWPFTableCell cell = header.getCell(c);
            setCellShading(cell, TABLE_HEADER_BG);
            setCellPadding(cell, CELL_PADDING_TWIPS);

            // Any header that reads as the number label once direction marks and spaces are
            // removed is written in its plain form.
            String hRaw = cols.get(c).getText();
            String h = isNumberHeader(hRaw) ? "الرقم" : safe(hRaw);
            setCellTextFlow(cell, h, true, TABLE_FONT_SIZE, TABLE_HEADER_FG, FlowAlign.CENTER, 0);
        }

        // Data rows start at table row 1, because row 0 is the header.
        if (items != null) {
            for (int r = 0; r < items.size(); r++) {
                Object item = items.get(r);

                XWPFTableRow row = t.getRow(r + 1);
                row.setHeight(DATA_ROW_HEIGHT);

                // Even item indexes get the stripe colour, so the first data row is shaded and the
                // next one is white.
                boolean stripe = (r % 2 == 0);

                for (int c = 0; c < cols.size(); c++) {
                    XWPFTableCell cell = row.getCell(c);
                    setCellShading(cell, stripe ? STRIPE_BG : "FFFFFF");
                    setCellPadding(cell, CELL_PADDING_TWIPS);

                    TableColumn col = cols.get(c);

                    // The value comes from the column's cell value factory. A factory that throws,
                    // or returns null, leaves it null, and null formats as an empty string.
                    Object v = null;
                    ObservableValue<?> obs = null;
                    try {
                        obs = col.getCellObservableValue(item);
                    } catch (Exception ignored) {
                    }
                    if (obs != null) v = obs.getValue();

                    String hdr = col.getText() == null ? "" : col.getText().trim();
                    // Only the column whose header is exactly the student-name label aligns to the
                    // END side; every other column is centred.
                    FlowAlign a = ("اسم الطالب/ة".equals(hdr) ? FlowAlign.END : FlowAlign.CENTER);

                    String cellText;
                    // In grade modes, columns from index 2 on read the subject grade for that
                    // column's key from a Student item, and a blank grade prints "-". The first
                    // two columns, and items that are not Student objects, use the normal cell
                    // value.
                    if (("GRADE".equalsIgnoreCase(mode) || "GRADES".equalsIgnoreCase(mode)) && c >= 2 && item instanceof Student) {
                        String key = exportColumnKey(col);
                        String g = ((Student) item).subjectGradeProperty(key).getValue();
                        cellText = (g == null || g.trim().isEmpty()) ? "-" : g.trim();
                    } else {
                        cellText = formatValue(v);
                    }

                    // "الفصل" column: ensure only a clean English number (no duplicates / no extra labels)
                    if ("الفصل".equals(hdr)) {
                        // The class column is reduced to its digits and always centred. Every
                        // other column has its Arabic-Indic digits converted before it is written.
                        cellText = formatFaselCellText(cellText);
                        setCellTextFlow(cell, cellText, false, TABLE_FONT_SIZE, TEXT_COLOR, FlowAlign.CENTER, 0);
                    } else {
                        setCellTextFlow(cell, toEnglishDigits(cellText), false, TABLE_FONT_SIZE, TEXT_COLOR, a, 0);
                    }
                }
            }
        }

        // Widths are applied last, so every cell created above gets its width written.
        if (SMART_COLUMN_WIDTHS) applySmartColumnWidths(t, cols);
        // Runs after all cells exist, because it also centres every cell vertically.
        applyTableDirection(t);
    }

    /**
     * Reduces a class-column value to one digit token: blank gives an empty string and "-" is
     * kept. Otherwise every digit is kept and converted, so " ٣ " gives "3", and text with no
     * digits is returned whole with its digits converted.
     */
    private static String formatFaselCellText(String raw) {
        String s = safe(raw).trim();
        if (s.isEmpty()) return "";
        if ("-".equals(s)) return "-";

        // Keep digits only then output one clean token
        String n = s.replaceAll("[^0-9٠-٩۰-۹]", "");
        // The regex above keeps ASCII, Arabic-Indic and extended Arabic-Indic digits, and this
        // step turns them all into ASCII.
        n = safe(toEnglishDigits(n)).trim();
        // No digits at all, as with a plain text label, means the trimmed original text is
        // returned.
        if (n.isEmpty()) {
            // Fallback: no digits found, return the whole text with English digits
            return safe(toEnglishDigits(s)).trim();
        }
        return n;
    }

    // ============================================================
    // RTL alignment helpers
    // ============================================================

    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        // Sets the paragraph's bidi flag and start indent, turns the logical alignment into a
        // physical justification, and marks the paragraph's existing runs as RTL or not. Runs
        // created after this call are not touched by it.
        if (p == null) return;

        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();

        // The start indent goes on the right in RTL mode and on the left otherwise. Negative
        // indents are clamped to 0.
        if (DOC_RTL) {
            ppr.addNewBidi().setVal(STOnOff.ON);
            p.setIndentationRight(Math.max(0, indentStartTwips));
            p.setIndentationLeft(0);
        } else {
            if (ppr.isSetBidi()) ppr.unsetBidi();
            p.setIndentationLeft(Math.max(0, indentStartTwips));
            p.setIndentationRight(0);
        }

        // Both the raw jc element and the POI alignment are written, so they always hold the same
        // justification.
        if (!ppr.isSetJc()) ppr.addNewJc();
        if (align == FlowAlign.CENTER) {
            ppr.getJc().setVal(STJc.CENTER);
            p.setAlignment(ParagraphAlignment.CENTER);
        } else if (align == FlowAlign.END) {
            if (DOC_RTL) {
                ppr.getJc().setVal(STJc.LEFT);
                p.setAlignment(ParagraphAlignment.LEFT);
            } else {
                ppr.getJc().setVal(STJc.RIGHT);
                p.setAlignment(ParagraphAlignment.RIGHT);
            }
        } else {
            if (DOC_RTL) {
                ppr.getJc().setVal(STJc.RIGHT);
                p.setAlignment(ParagraphAlignment.RIGHT);
            } else {
                ppr.getJc().setVal(STJc.LEFT);
                p.setAlignment(ParagraphAlignment.LEFT);
            }
        }

        // Only runs that already exist are changed. Callers that create runs afterwards rely on
        // setRunFont to set the RTL flag.
        for (XWPFRun r : p.getRuns()) {
            if (r == null) continue;
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            if (DOC_RTL) {
                rpr.addNewRtl().setVal(STOnOff.ON);
            } else if (rpr.isSetRtl()) {
                rpr.unsetRtl();
            }
        }
    }

    /**
     * Applies the same bidiVisual rule as applyTableDirectionOnly and then centres every cell
     * vertically. It must run after all rows and cells exist.
     */
    private static void applyTableDirection(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();

        if (DOC_RTL && TABLE_BIDI_VISUAL) {
            pr.addNewBidiVisual().setVal(STOnOff.ON);
        } else if (pr.isSetBidiVisual()) {
            pr.unsetBidiVisual();
        }

        // Vertical centring is applied to every existing cell, header row included.
        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
            }
        }
    }

    /**
     * Writes a single run into the cell's first paragraph. The paragraph's old runs are removed
     * first, so calling this twice on one cell replaces the text instead of adding to it.
     */
    private static void setCellTextFlow(XWPFTableCell cell, String text, boolean bold, int size, String colorHex,
                                       FlowAlign align, int indentStartTwips) {
        // A new POI cell already holds one empty paragraph, which is reused. A cell with none gets
        // one added.
        XWPFParagraph p = firstParagraph(cell);
        // Clearing the old runs keeps earlier text from staying in front of the new run.
        clearRuns(p);
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        p.setSpacingBetween(1.0);
        // Direction and alignment are applied before the run is created. The run's own RTL flag
        // therefore comes from setRunFont, or is removed by setRunEnglishNumber.
        applyParagraphDirectionAndAlign(p, align, indentStartTwips);

        XWPFRun r = p.createRun();
        // Numeric text without Arabic letters becomes an LTR en-US run with ASCII digits.
        // Everything else is written as an Arabic run.
        if (shouldUseEnglishNumberRun(text)) {
            setRunEnglishNumber(r, text, size, bold, colorHex);
            forceRunSize(r, size);
        } else {
            setRunFont(r, FONT_AR, size, bold, colorHex);
            forceRunSize(r, size);
            r.setText(safe(text));
        }
    }

    /**
     * Sets bold, size, colour and one family for all four font slots (ASCII, high-ANSI,
     * complex-script and East Asian), then adds or removes the run's RTL flag according to
     * DOC_RTL. A null colour leaves the colour unchanged.
     */
    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String colorHex) {
        r.setBold(bold);
        r.setFontSize(size);
        if (colorHex != null) r.setColor(colorHex);

        // A null or blank font name falls back to FONT_AR; otherwise the trimmed name is used.
        String ff = (font == null || font.trim().isEmpty()) ? FONT_AR : font.trim();
        r.setFontFamily(ff);

        CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
        CTFonts f = pr.isSetRFonts() ? pr.getRFonts() : pr.addNewRFonts();
        f.setAscii(ff);
        f.setHAnsi(ff);
        f.setCs(ff);
        f.setEastAsia(ff);

        // Each call with DOC_RTL on adds another RTL element to the run properties.
        if (DOC_RTL) pr.addNewRtl().setVal(STOnOff.ON);
        else if (pr.isSetRtl()) pr.unsetRtl();
    }


    /**
     * Force English/Latin numbers rendering inside Arabic RTL text (prevents visual reordering).
     */
    private static void setRunEnglishNumber(XWPFRun run, String text, int size, boolean bold, String colorHex) {
        // The font setup is applied first and its RTL flag is removed afterwards, which makes the
        // run left-to-right.
        setRunFont(run, FONT_AR, size, bold, colorHex);
        try {
            CTRPr pr = run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr();
            // Removing the RTL flag and tagging the run as en-US makes a value such as "95%" or
            // "12-13" display in left-to-right order.
            if (pr.isSetRtl()) pr.unsetRtl();
            CTLanguage lang = pr.isSetLang() ? pr.getLang() : pr.addNewLang();
            lang.setVal("en-US");
        } catch (Exception ignored) {
        }
        // The text is set at run position 0, after Arabic-Indic digits have been converted to
        // ASCII.
        run.setText(toEnglishDigits(text == null ? "" : text), 0);
    }

    /**
     * Decides whether text should be an LTR number run. It must hold at least one digit or percent
     * sign (ASCII, Arabic-Indic or extended forms) and no Arabic-block character other than those
     * digits and the Arabic percent, decimal and thousands signs. For example, "95%" gives true,
     * while a grade word followed by "95" gives false.
     */
    private static boolean shouldUseEnglishNumberRun(String text) {
        String s = safe(text).trim();
        if (s.isEmpty()) return false;

        // Use English-number mode only when the string contains numbers/percentages
        if (!s.matches(".*[0-9٠-٩۰-۹%٪].*")) return false;

        // If there is any Arabic letter, keep the normal RTL run.
        return !s.matches(".*[\u0600-\u06FF&&[^٠-٩۰-۹٪٫٬]]+.*");
    }

    /**
     * Flattens nested columns depth-first in their left-to-right order. A hidden parent hides all
     * of its children, and columns with children are replaced by their visible leaves.
     */
    private static List<TableColumn<?, ?>> getVisibleLeafColumns(List<? extends TableColumn<?, ?>> cols) {
        List<TableColumn<?, ?>> out = new ArrayList<>();
        for (TableColumn<?, ?> c : cols) {
            if (!c.isVisible()) continue;
            // A group column has child columns; only the leaves hold cell values.
            if (c.getColumns() != null && !c.getColumns().isEmpty()) {
                out.addAll(getVisibleLeafColumns(c.getColumns()));
            } else {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * Formats a cell value as text. Numbers use US formatting, whole numbers lose their decimals
     * when TRIM_DECIMAL_ZERO is set, and a null or the literal text "null" gives an empty string.
     */
    private static String formatValue(Object v) {
        if (v == null) return "";
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // Values within 1e-9 of an integer count as whole: 95.0 gives "95".
            if (TRIM_DECIMAL_ZERO && Math.abs(d - Math.rint(d)) < 1e-9) {
                return String.format(Locale.US, "%.0f", d);
            }
            // Otherwise the value is rounded to DECIMAL_PLACES: 87.46 with one place gives "87.5",
            // while 0 places gives "87".
            return String.format(Locale.US, "%." + Math.max(0, DECIMAL_PLACES) + "f", d);
        }
        String s = String.valueOf(v).trim();
        // Strings are trimmed, and a text value of "null" in any case is shown as empty.
        return s.equalsIgnoreCase("null") ? "" : s;
    }

    // ============================================================
    // Word XML helpers
    // ============================================================

    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        // Fills the cell with a solid colour. The CLEAR pattern means the fill colour shows with
        // no hatching.
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    /**
     * Stores the table width in fiftieths of a percent: 90 percent is stored as 4500.
     */
    private static void setTableWidthPct(XWPFTable table, int pct) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf(pct * 50L));
    }

    /**
     * Fixed layout makes the renderer keep the assigned widths instead of resizing columns to
     * their content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * Adds single 1 pt outer and inner borders in the given colour. Each call appends new border
     * elements.
     */
    private static void setTableBorders(XWPFTable table, String hexColor) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblBorders borders = pr.isSetTblBorders() ? pr.getTblBorders() : pr.addNewTblBorders();
        setBorder(borders.addNewTop(), hexColor);
        setBorder(borders.addNewBottom(), hexColor);
        setBorder(borders.addNewLeft(), hexColor);
        setBorder(borders.addNewRight(), hexColor);
        setBorder(borders.addNewInsideH(), hexColor);
        setBorder(borders.addNewInsideV(), hexColor);
    }

    /**
     * Border size is in eighths of a point, so 8 is 1 pt.
     */
    private static void setBorder(CTBorder b, String hexColor) {
        b.setVal(STBorder.SINGLE);
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * Sets all six table borders, outer and inner, to NONE, so the layout tables in the header,
     * banner and signature show no grid.
     */
    private static void removeTableBorders(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblBorders borders = pr.isSetTblBorders() ? pr.getTblBorders() : pr.addNewTblBorders();

        // One NONE border object is passed to all six setters.
        CTBorder none = CTBorder.Factory.newInstance();
        none.setVal(STBorder.NONE);

        borders.setTop(none);
        borders.setBottom(none);
        borders.setLeft(none);
        borders.setRight(none);
        borders.setInsideH(none);
        borders.setInsideV(none);
    }

    /**
     * Writes a percentage width (in fiftieths of a percent) to column colIndex of every row. Rows
     * with fewer cells are skipped rather than failing.
     */
    private static void setColumnWidthPct(XWPFTable table, int colIndex, int pct) {
        for (XWPFTableRow row : table.getRows()) {
            if (row.getTableCells().size() <= colIndex) continue;
            XWPFTableCell cell = row.getCell(colIndex);
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
            w.setType(STTblWidth.PCT);
            w.setW(BigInteger.valueOf(pct * 50L));
        }
    }

    /**
     * Same as setColumnWidthPct but in twips, and negative widths are clamped to 0.
     */
    private static void setColumnWidthDxa(XWPFTable table, int colIndex, int widthTwips) {
        for (XWPFTableRow row : table.getRows()) {
            if (row.getTableCells().size() <= colIndex) continue;
            XWPFTableCell cell = row.getCell(colIndex);
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
            w.setType(STTblWidth.DXA);
            w.setW(BigInteger.valueOf(Math.max(0, widthTwips)));
        }
    }

    /**
     * The tblHeader flag makes the row repeat at the top of each page the table spans. Errors are
     * swallowed, and the row then just does not repeat.
     */
    private static void makeHeaderRepeat(XWPFTableRow row) {
        try {
            CTTrPr trPr = row.getCtRow().isSetTrPr() ? row.getCtRow().getTrPr() : row.getCtRow().addNewTrPr();
            trPr.addNewTblHeader().setVal(STOnOff.ON);
        } catch (Throwable e) {
        }
    }

    /**
     * Sets equal top, bottom, left and right cell margins in twips, so 70 twips is 3.5 pt per
     * side. Failures are ignored.
     */
    private static void setCellPadding(XWPFTableCell cell, int padTwips) {
        try {
            CTTcPr tcPr =
                    cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTcMar mar =
                    tcPr.isSetTcMar() ? tcPr.getTcMar() : tcPr.addNewTcMar();

            mar.addNewTop().setW(BigInteger.valueOf(padTwips));
            mar.getTop().setType(STTblWidth.DXA);

            mar.addNewBottom().setW(BigInteger.valueOf(padTwips));
            mar.getBottom().setType(STTblWidth.DXA);

            mar.addNewLeft().setW(BigInteger.valueOf(padTwips));
            mar.getLeft().setType(STTblWidth.DXA);

            mar.addNewRight().setW(BigInteger.valueOf(padTwips));
            mar.getRight().setType(STTblWidth.DXA);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes runs from last to first, so the indexes still to be removed do not shift during the
     * loop.
     */
    private static void clearRuns(XWPFParagraph p) {
        for (int i = p.getRuns().size() - 1; i >= 0; i--) p.removeRun(i);
    }

    /**
     * Returns the cell's first paragraph, and adds one when the cell has none, so callers always
     * get a paragraph to write into.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() == null || cell.getParagraphs().isEmpty()) return cell.addParagraph();
        return cell.getParagraphs().get(0);
    }

    /**
     * Removes every paragraph, last first, including the empty one POI creates. Callers must add a
     * paragraph afterwards.
     */
    private static void clearCell(XWPFTableCell cell) {
        int pc = cell.getParagraphs().size();
        for (int i = pc - 1; i >= 0; i--) cell.removeParagraph(i);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Returns the trimmed value of the first key whose value is not blank, or an empty string. The
     * map must not be null, so callers pass an empty map in its place.
     */
    private static String pickFirst(Map<String, String> map, String... keys) {
        for (String k : keys) {
            String v = map.get(k);
            if (!isBlank(v)) return v.trim();
        }
        return "";
    }

    /**
     * Returns the trimmed text, or an empty string for null.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * True only when the header equals the number label after the bidi control marks (RLM, LRM,
     * LRE, RLE, PDF) and all whitespace have been removed.
     */
    private static boolean isNumberHeader(String s) {
        if (s == null) return false;
        String n = s.replace("\u200F", "")
                .replace("\u200E", "")
                .replace("\u202A", "")
                .replace("\u202B", "")
                .replace("\u202C", "");
        // All whitespace is removed, including spaces between words, before the comparison.
        n = n.replaceAll("\\s+", "");
        return "الرقم".equals(n);
    }

    /**
     * Maps each Arabic-Indic digit (U+0660–U+0669) and extended Arabic-Indic digit (U+06F0–U+06F9)
     * to its ASCII digit and the Arabic decimal separator to '.'. All other characters, including
     * the thousands separator, are copied unchanged.
     */
    private static String toEnglishDigits(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '٠': out.append('0'); break;
                case '١': out.append('1'); break;
                case '٢': out.append('2'); break;
                case '٣': out.append('3'); break;
                case '٤': out.append('4'); break;
                case '٥': out.append('5'); break;
                case '٦': out.append('6'); break;
                case '٧': out.append('7'); break;
                case '٨': out.append('8'); break;
                case '٩': out.append('9'); break;
                case '۰': out.append('0'); break;
                case '۱': out.append('1'); break;
                case '۲': out.append('2'); break;
                case '۳': out.append('3'); break;
                case '۴': out.append('4'); break;
                case '۵': out.append('5'); break;
                case '۶': out.append('6'); break;
                case '۷': out.append('7'); break;
                case '۸': out.append('8'); break;
                case '۹': out.append('9'); break;
                // Only the decimal separator is converted, so "٣٫٥" becomes "3.5".
                case '٫': out.append('.'); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }

    /**
     * Converts millimetres to EMU: one inch is 914400 EMU, so 1 mm is 36000 EMU and 18 mm gives
     * 648,000.
     */
    private static int mmToEmu(int mm) {
        return (int) Math.round(mm / 25.4 * 914400.0);
    }

    // ============================================================
    // Letters (Batch)
    // ============================================================

    public static void exportGuardianLettersBatch(File outFile,
                                                  LinkedHashMap<String, String> headerMeta,
                                                  String period,
                                                  String schoolYear,
                                                  List<StudentDocItem> students) throws Exception {
        // Both batch exports need an output file. A null student list gives a document that holds
        // only the page setup.
        if (outFile == null) throw new IllegalArgumentException("outFile is required");
        if (students == null) students = Collections.emptyList();

        // All letters go into one document, each starting with its own header, and page breaks
        // separate them.
        try (XWPFDocument doc = new XWPFDocument()) {
            // IMPORTANT: الخطابات تبقى عمودية + A4
            boolean oldLandscape = PAGE_LANDSCAPE_A4;
            // The landscape setting is switched off only for this setupPage call and restored
            // straight after, so letters are always portrait A4.
            PAGE_LANDSCAPE_A4 = false;
            setupPage(doc);
            PAGE_LANDSCAPE_A4 = oldLandscape;

            // Each iteration writes a certificate-style header, the title banner, a greeting, a
            // body paragraph with the student's values, three fixed paragraphs, a closing, the
            // signature table and the administration line.
            for (int i = 0; i < students.size(); i++) {
                StudentDocItem s = students.get(i);

                // ترويسة رسمية (مثل المستند الأساسي)
                addOfficialHeaderInBody(doc, headerMeta == null ? new LinkedHashMap<>() : headerMeta, true);

                // عنوان رئيسي
                addCertificateTitleBanner(doc, "إشعار ولي أمر الطالب", null);
                // Empty paragraph that only adds 220 twips (11 pt) of space under the banner
                // table.
                XWPFParagraph spTitle = doc.createParagraph();
                tightenPara(spTitle);
                spTitle.setSpacingBefore(0);
                spTitle.setSpacingAfter(220);

                // مخاطبة
                addLetterPara(doc, "المكرم/ ولي أمر الطالب", true);

                // The body sentence is built from alternating plain and bold runs: the opening
                // text, the name, text, the average, text, the grade, and then the period and year
                // tail.
                XWPFParagraph p1 = doc.createParagraph();
                tightenPara(p1);
                p1.setSpacingBetween(1.35);
                p1.setSpacingBefore(120);
                p1.setSpacingAfter(0);
                applyParagraphDirectionAndAlign(p1, FlowAlign.END, 0);

                XWPFRun r1 = p1.createRun();
                setRunFont(r1, FONT_AR, DOCUMENT_BODY_FONT_SIZE, false, TEXT_COLOR);
                r1.setText("نود إعلامكم بأن ابنكم/ابنتكم ");

                XWPFRun r2 = p1.createRun();
                setRunFont(r2, FONT_AR, DOCUMENT_BODY_FONT_SIZE, true, TEXT_COLOR);
                r2.setText(s.name == null ? "" : s.name);
                // The bold flag and all four font slots are set again directly in the run
                // properties, on top of what setRunFont already wrote, before setBold is called
                // once more.
                CTRPr rPr2 = r2.getCTR().isSetRPr() ? r2.getCTR().getRPr() : r2.getCTR().addNewRPr();
                if (!rPr2.isSetB()) rPr2.addNewB();
                rPr2.getB().setVal(STOnOff.TRUE);
                if (!rPr2.isSetBCs()) rPr2.addNewBCs();
                rPr2.getBCs().setVal(STOnOff.TRUE);
                if (!rPr2.isSetRFonts()) rPr2.addNewRFonts();
                rPr2.getRFonts().setAscii(FONT_AR);
                rPr2.getRFonts().setHAnsi(FONT_AR);
                rPr2.getRFonts().setCs(FONT_AR);
                rPr2.getRFonts().setEastAsia(FONT_AR);
                r2.setBold(true);

                XWPFRun r3 = p1.createRun();
                setRunFont(r3, FONT_AR, DOCUMENT_BODY_FONT_SIZE, false, TEXT_COLOR);
                r3.setText(" يحتاج لبعض الدعم الإضافي، حيث بلغ معدله الحالي ");

                XWPFRun r4 = p1.createRun();
                setRunFont(r4, FONT_AR, DOCUMENT_BODY_FONT_SIZE, true, TEXT_COLOR);
                r4.setText(s.gpaText == null ? "" : s.gpaText);
                CTRPr rPr4 = r4.getCTR().isSetRPr() ? r4.getCTR().getRPr() : r4.getCTR().addNewRPr();
                if (!rPr4.isSetB()) rPr4.addNewB();
                rPr4.getB().setVal(STOnOff.TRUE);
                if (!rPr4.isSetBCs()) rPr4.addNewBCs();
                rPr4.getBCs().setVal(STOnOff.TRUE);
                if (!rPr4.isSetRFonts()) rPr4.addNewRFonts();
                rPr4.getRFonts().setAscii(FONT_AR);
                rPr4.getRFonts().setHAnsi(FONT_AR);
                rPr4.getRFonts().setCs(FONT_AR);
                rPr4.getRFonts().setEastAsia(FONT_AR);
                r4.setBold(true);

                XWPFRun r5 = p1.createRun();
                setRunFont(r5, FONT_AR, DOCUMENT_BODY_FONT_SIZE, false, TEXT_COLOR);
                r5.setText(" بتقدير ");

                XWPFRun r6 = p1.createRun();
                setRunFont(r6, FONT_AR, DOCUMENT_BODY_FONT_SIZE, true, TEXT_COLOR);
                r6.setText(s.grade == null ? "" : s.grade);
                CTRPr rPr6 = r6.getCTR().isSetRPr() ? r6.getCTR().getRPr() : r6.getCTR().addNewRPr();
                if (!rPr6.isSetB()) rPr6.addNewB();
                rPr6.getB().setVal(STOnOff.TRUE);
                if (!rPr6.isSetBCs()) rPr6.addNewBCs();
                rPr6.getBCs().setVal(STOnOff.TRUE);
                if (!rPr6.isSetRFonts()) rPr6.addNewRFonts();
                rPr6.getRFonts().setAscii(FONT_AR);
                rPr6.getRFonts().setHAnsi(FONT_AR);
                rPr6.getRFonts().setCs(FONT_AR);
                rPr6.getRFonts().setEastAsia(FONT_AR);
                r6.setBold(true);

                // The tail run ends the sentence. A blank period, or the "all" value, adds no
                // period phrase, and a blank school year adds no year phrase, but the full stop is
                // always added.
                XWPFRun r7 = p1.createRun();
                setRunFont(r7, FONT_AR, DOCUMENT_BODY_FONT_SIZE, false, TEXT_COLOR);
                String tail = "";
                if (!isBlank(period) && !"الكل".equals(period.trim())) tail += " خلال " + period;
                // The school year is wrapped in left-to-right marks, so a range such as "12-13"
                // keeps its order inside the Arabic sentence.
                if (!isBlank(schoolYear)) tail += " من العام الدراسي " + wrapLtr(schoolYear);
                tail += ".";
                r7.setText(tail);

                // Fixed closing paragraphs, aligned to the END side like the greeting.
                addLetterPara(doc, "نأمل منكم الاطلاع على بيانات المعدل والتقدير الموضحة أعلاه، ودعم الطالب/ة عبر المتابعة المنزلية والتواصل مع المدرسة.", false);
                addLetterPara(doc, "لذا نقترح خطة بسيطة تتضمن تخصيص وقت لمراجعة الدروس يوميًا، وحضور جلسات تقوية أو دعم إضافي حسب الحاجة، مع متابعة التقدم والتواصل المستمر مع المعلم/ـة.", false);
                addLetterPara(doc, "هدفنا هو مساعدة الطالب/ة على النجاح وتجاوز أي صعوبات بطريقة بناءة وداعمة، كما نرحب بأي استفسارات أو مقترحات من جانبكم.", false);

                addLetterPara(doc, "مع خالص التقدير،", false);

                // The two-column signature and stamp table follows the closing line.
                addSignatureAndStampCertificate(doc);

                // اسم الإدارة أسفل الخاتم
                XWPFParagraph admin = doc.createParagraph();
                // Bold, centred line under the signature table with the school-administration
                // label.
                tightenPara(admin);
                admin.setSpacingBefore(120);
                applyParagraphDirectionAndAlign(admin, FlowAlign.CENTER, 0);
                XWPFRun ar = admin.createRun();
                setRunFont(ar, FONT_AR, SIGNATURE_FONT_SIZE, true, TEXT_COLOR);
                ar.setBold(true);
                CTRPr arPr = ar.getCTR().isSetRPr() ? ar.getCTR().getRPr() : ar.getCTR().addNewRPr();
                if (!arPr.isSetB()) arPr.addNewB();
                arPr.getB().setVal(STOnOff.TRUE);
                if (!arPr.isSetBCs()) arPr.addNewBCs();
                arPr.getBCs().setVal(STOnOff.TRUE);
                if (!arPr.isSetRFonts()) arPr.addNewRFonts();
                arPr.getRFonts().setAscii(FONT_AR);
                arPr.getRFonts().setHAnsi(FONT_AR);
                arPr.getRFonts().setCs(FONT_AR);
                arPr.getRFonts().setEastAsia(FONT_AR);
                ar.setText("إدارة المدرسة");

                // A page break is added between students but not after the last one, so no blank
                // page is left at the end.
                if (i < students.size() - 1) addPageBreak(doc);
            }

            // The file is opened only after all pages are built.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    /**
     * Builds one certificate per student in a single portrait document, in the same shape as the
     * letter batch. A certificate-style header and banner come first, then a sentence naming the
     * school, the boxed name, a reason line, an average/grade card, wishes, and the signature
     * block.
     */
    public static void exportThanksCertificatesBatch(File outFile,
                                                     LinkedHashMap<String, String> headerMeta,
                                                     String period,
                                                     String schoolYear,
                                                     List<StudentDocItem> students) throws Exception {
        // A null list becomes empty, so the saved file holds only the page setup.
        if (outFile == null) throw new IllegalArgumentException("outFile is required");
        if (students == null) students = Collections.emptyList();

        try (XWPFDocument doc = new XWPFDocument()) {
            // IMPORTANT: شهادات "مستند واحد لكل طالب/ة" يجب أن تكون عمودية + A4
            boolean oldLandscape = PAGE_LANDSCAPE_A4;
            // As in the letter batch, portrait is forced only while setupPage runs, and the
            // caller's setting comes back afterwards.
            PAGE_LANDSCAPE_A4 = false;
            setupPage(doc);
            PAGE_LANDSCAPE_A4 = oldLandscape;

            for (int i = 0; i < students.size(); i++) {
                StudentDocItem s = students.get(i);

                addOfficialHeaderInBody(doc, headerMeta == null ? new LinkedHashMap<>() : headerMeta, true);

                addCertificateTitleBanner(doc, "شهادة شكر وتقدير", null);
                XWPFParagraph spTitle = doc.createParagraph();
                tightenPara(spTitle);
                spTitle.setSpacingBefore(0);
                spTitle.setSpacingAfter(180);

                // The school name is looked up under the Arabic key and then the English key. When
                // neither is set, the key label itself is printed as the name.
                String school = pickFirst(headerMeta == null ? new LinkedHashMap<>() : headerMeta, "اسم المدرسة", "school_name");
                if (isBlank(school)) school = "اسم المدرسة";

                addCenteredPara(doc,
                        "تتقدم مدرسة " + school + " بخالص الشكر والتقدير للطالب/ة:",
                        DOCUMENT_BODY_FONT_SIZE,
                        false
                );

                // The name box is a bordered one-cell table followed by its own spacer paragraph.
                addCertificateNameBox(doc, s.name);

                XWPFParagraph spName = doc.createParagraph();
                tightenPara(spName);
                spName.setSpacingBefore(0);
                spName.setSpacingAfter(160);

                String py = "وذلك نظير تفوقه/ا وتميزه/ا الدراسي";
                // Same tail rules as the letter batch: a blank or "all" period is left out, and
                // the school year is wrapped in left-to-right marks.
                if (!isBlank(period) && !"الكل".equals(period.trim())) py += " خلال " + period;
                if (!isBlank(schoolYear)) py += " من العام الدراسي " + wrapLtr(schoolYear);
                addCenteredPara(doc, py, DOCUMENT_BODY_FONT_SIZE, false);

                // Two-cell card, 90% wide and centred with light shading, holding the average and
                // the grade.
                XWPFTable card = doc.createTable(1, 2);
                setTableWidthPct(card, 90);
                setTableAlignCenter(card);
                setTableFixedLayout(card);
                setTableBorders(card, BORDER_COLOR);

                XWPFTableRow row = card.getRow(0);
                XWPFTableCell c1 = row.getCell(0);
                XWPFTableCell c2 = row.getCell(1);
                setCellPadding(c1, 120);
                setCellPadding(c2, 120);
                setCellShading(c1, STRIPE_BG);
                setCellShading(c2, STRIPE_BG);

                // The cells are cleared so the label/value block starts with no empty paragraph
                // above it.
                clearCell(c1);
                clearCell(c2);

                // Each cell gets a bold label paragraph and a larger bold value paragraph, both
                // centred.
                addCellCenteredBlock(c1, "المعدل", s.gpaText);
                addCellCenteredBlock(c2, "التقدير", s.grade);

                XWPFParagraph sp = doc.createParagraph();
                tightenPara(sp);
                sp.setSpacingBefore(260);
                sp.setSpacingAfter(0);

                addCenteredPara(doc,
                        "مع تمنياتنا له/ا بدوام التوفيق والنجاح.",
                        DOCUMENT_BODY_FONT_SIZE,
                        false
                );

                XWPFParagraph spSig = doc.createParagraph();
                tightenPara(spSig);
                spSig.setSpacingBefore(0);
                spSig.setSpacingAfter(220);

                // The signature table is preceded by a 220-twip spacer paragraph.
                addSignatureAndStampCertificate(doc);

                XWPFParagraph admin = doc.createParagraph();
                tightenPara(admin);
                admin.setSpacingBefore(120);
                applyParagraphDirectionAndAlign(admin, FlowAlign.CENTER, 0);
                XWPFRun ar = admin.createRun();
                setRunFont(ar, FONT_AR, SIGNATURE_FONT_SIZE, true, TEXT_COLOR);
                ar.setText("إدارة المدرسة");

                // Page breaks separate certificates, so each student fills one page.
                if (i < students.size() - 1) addPageBreak(doc);
            }

            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    // ============================================================
    // Document-like letters & certificate blocks
    // ============================================================

    private static void addLetterPara(XWPFDocument doc, String text, boolean bold) {
        // Adds one letter paragraph with 1.35 line spacing and 120 twips (6 pt) before it, aligned
        // to the END side. A null text prints as empty.
        XWPFParagraph p = doc.createParagraph();
        tightenPara(p);
        p.setSpacingBetween(1.35);
        p.setSpacingBefore(120);
        p.setSpacingAfter(0);
        // Alignment runs before the run is created, so the run's RTL flag comes from setRunFont.
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        XWPFRun r = p.createRun();
        setRunFont(r, FONT_AR, DOCUMENT_BODY_FONT_SIZE, bold, TEXT_COLOR);
        r.setText(text == null ? "" : text);
    }

    /**
     * Adds a centred paragraph at the given size, with 1.15 line spacing, 140 twips before and 60
     * twips after. A null text prints as empty.
     */
    private static void addCenteredPara(XWPFDocument doc, String text, int size, boolean bold) {
        XWPFParagraph p = doc.createParagraph();
        tightenPara(p);
        p.setSpacingBetween(1.15);
        p.setSpacingBefore(140);
        p.setSpacingAfter(60);
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        XWPFRun r = p.createRun();
        setRunFont(r, FONT_AR, size, bold, TEXT_COLOR);
        r.setText(text == null ? "" : text);
    }

    /**
     * Appends two centred paragraphs to the cell: a bold label at the label size, then a bold
     * value at the larger value size. Null label or value prints as empty.
     */
    private static void addCellCenteredBlock(XWPFTableCell cell, String label, String value) {
        XWPFParagraph lp = cell.addParagraph();
        tightenPara(lp);
        applyParagraphDirectionAndAlign(lp, FlowAlign.CENTER, 0);
        XWPFRun lr = lp.createRun();
        setRunFont(lr, FONT_AR, DOCUMENT_LABEL_FONT_SIZE, true, TEXT_COLOR);
        lr.setText(label == null ? "" : label);

        XWPFParagraph vp = cell.addParagraph();
        tightenPara(vp);
        applyParagraphDirectionAndAlign(vp, FlowAlign.CENTER, 0);
        XWPFRun vr = vp.createRun();
        setRunFont(vr, FONT_AR, DOCUMENT_VALUE_FONT_SIZE, true, TEXT_COLOR);
        vr.setText(value == null ? "" : value);
    }

    /**
     * Centres the table itself on the page through the table's jc property, creating the table
     * properties if needed.
     */
    private static void setTableAlignCenter(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();
        if (!pr.isSetJc()) pr.addNewJc();
        pr.getJc().setVal(STJc.CENTER);
    }

    /**
     * Adds a centred, borderless 70%-wide one-cell table filled with the header colour, with the
     * title in white bold. A non-blank subtitle becomes a separate grey paragraph below the table,
     * not inside it.
     */
    private static void addCertificateTitleBanner(XWPFDocument doc, String title, String subtitle) {
        // Banner: a small 1x1 table with filled background
        XWPFTable banner = doc.createTable(1, 1);
        setTableWidthPct(banner, 70);
        setTableFixedLayout(banner);
        removeTableBorders(banner);
        setTableAlignCenter(banner);

        // The cell gets 220 twips of padding, its fill, and then its default paragraph removed
        // before the title paragraph is added.
        XWPFTableCell cell = banner.getRow(0).getCell(0);
        setCellPadding(cell, 220);
        setCellShading(cell, TABLE_HEADER_BG);
        clearCell(cell);

        XWPFParagraph p = cell.addParagraph();
        tightenPara(p);
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);

        XWPFRun r = p.createRun();
        setRunFont(r, FONT_AR, DOCUMENT_BANNER_TITLE_SIZE, true, TABLE_HEADER_FG);
        r.setBold(true);
        CTRPr rPr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
        // Size and bold are written straight into sz/szCs and b/bCs, so Arabic (complex-script)
        // text also uses the banner size and bold.
        if (!rPr.isSetSz()) rPr.addNewSz();
        rPr.getSz().setVal(BigInteger.valueOf(DOCUMENT_BANNER_TITLE_SIZE * 2L));
        if (!rPr.isSetSzCs()) rPr.addNewSzCs();
        rPr.getSzCs().setVal(BigInteger.valueOf(DOCUMENT_BANNER_TITLE_SIZE * 2L));
        if (!rPr.isSetB()) rPr.addNewB();
        rPr.getB().setVal(STOnOff.TRUE);
        if (!rPr.isSetBCs()) rPr.addNewBCs();
        rPr.getBCs().setVal(STOnOff.TRUE);
        if (!rPr.isSetRFonts()) rPr.addNewRFonts();
        rPr.getRFonts().setAscii(FONT_AR);
        rPr.getRFonts().setHAnsi(FONT_AR);
        rPr.getRFonts().setCs(FONT_AR);
        rPr.getRFonts().setEastAsia(FONT_AR);
        r.setText(title == null ? "" : title);

        // A null or whitespace-only subtitle adds nothing.
        if (subtitle != null && !subtitle.trim().isEmpty()) {
            XWPFParagraph st = doc.createParagraph();
            tightenPara(st);
            st.setSpacingBefore(100);
            st.setSpacingAfter(60);
            applyParagraphDirectionAndAlign(st, FlowAlign.CENTER, 0);
            XWPFRun sr = st.createRun();
            setRunFont(sr, FONT_AR, DOCUMENT_BANNER_SUBTITLE_SIZE, false, "6B7280");
            sr.setText(subtitle == null ? "" : subtitle);
        }
    }

    /**
     * Adds a centred 90%-wide one-cell table with a header-coloured border and a light fill,
     * holding the name at DOCUMENT_NAME_FONT_SIZE. A spacer paragraph follows it, and a null name
     * prints as empty.
     */
    private static void addCertificateNameBox(XWPFDocument doc, String studentName) {
        XWPFTable box = doc.createTable(1, 1);
        setTableWidthPct(box, 90);
        setTableFixedLayout(box);
        // The borders use the header blue instead of BORDER_COLOR, so the box stands out from the
        // card below it.
        setTableBorders(box, TABLE_HEADER_BG);
        setTableAlignCenter(box);

        XWPFTableCell cell = box.getRow(0).getCell(0);
        setCellPadding(cell, 260);
        setCellShading(cell, "F8FAFC");
        clearCell(cell);

        XWPFParagraph p = cell.addParagraph();
        tightenPara(p);
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        XWPFRun r = p.createRun();
        setRunFont(r, FONT_AR, DOCUMENT_NAME_FONT_SIZE, true, TEXT_COLOR);
        r.setText(studentName == null ? "" : studentName);

        // The spacer gives 120 twips of space below the box before the caller's next paragraph.
        XWPFParagraph sp = doc.createParagraph();
        tightenPara(sp);
        sp.setSpacingBefore(120);
        sp.setSpacingAfter(0);
    }

    /**
     * Adds a centred, borderless 80%-wide table with two equal cells. The leader label is aligned
     * to END in cell 0 and the stamp label to START in cell 1, and both are bold at the signature
     * size.
     */
    private static void addSignatureAndStampCertificate(XWPFDocument doc) {
        XWPFTable t = doc.createTable(1, 2);
        setTableWidthPct(t, 80);
        setTableAlignCenter(t);
        removeTableBorders(t);
        setTableFixedLayout(t);

        // Each cell takes 50 percent, stored as 2500 fiftieths.
        setColumnWidthPct(t, 0, 50);
        setColumnWidthPct(t, 1, 50);

        XWPFTableRow row = t.getRow(0);
        XWPFTableCell cLeader = row.getCell(0);
        XWPFTableCell cStamp = row.getCell(1);

        setCellPadding(cLeader, 80);
        setCellPadding(cStamp, 80);

        clearCell(cLeader);
        clearCell(cStamp);

        XWPFParagraph p1 = cLeader.addParagraph();
        tightenPara(p1);
        // END alignment here and START in the other cell push the two labels toward the outer
        // edges of the table.
        applyParagraphDirectionAndAlign(p1, FlowAlign.END, 0);
        XWPFRun r1 = p1.createRun();
        setRunFont(r1, FONT_AR, SIGNATURE_FONT_SIZE, true, TEXT_COLOR);
        r1.setBold(true);
        CTRPr rPr1 = r1.getCTR().isSetRPr() ? r1.getCTR().getRPr() : r1.getCTR().addNewRPr();
        if (!rPr1.isSetB()) rPr1.addNewB();
        rPr1.getB().setVal(STOnOff.TRUE);
        if (!rPr1.isSetBCs()) rPr1.addNewBCs();
        rPr1.getBCs().setVal(STOnOff.TRUE);
        if (!rPr1.isSetRFonts()) rPr1.addNewRFonts();
        rPr1.getRFonts().setAscii(FONT_AR);
        rPr1.getRFonts().setHAnsi(FONT_AR);
        rPr1.getRFonts().setCs(FONT_AR);
        rPr1.getRFonts().setEastAsia(FONT_AR);
        r1.setText("قائد/ة المدرسة:");

        XWPFParagraph p2 = cStamp.addParagraph();
        tightenPara(p2);
        applyParagraphDirectionAndAlign(p2, FlowAlign.START, 0);
        XWPFRun r2 = p2.createRun();
        setRunFont(r2, FONT_AR, SIGNATURE_FONT_SIZE, true, TEXT_COLOR);
        r2.setBold(true);
        CTRPr rPr2 = r2.getCTR().isSetRPr() ? r2.getCTR().getRPr() : r2.getCTR().addNewRPr();
        if (!rPr2.isSetB()) rPr2.addNewB();
        rPr2.getB().setVal(STOnOff.TRUE);
        if (!rPr2.isSetBCs()) rPr2.addNewBCs();
        rPr2.getBCs().setVal(STOnOff.TRUE);
        if (!rPr2.isSetRFonts()) rPr2.addNewRFonts();
        rPr2.getRFonts().setAscii(FONT_AR);
        rPr2.getRFonts().setHAnsi(FONT_AR);
        rPr2.getRFonts().setCs(FONT_AR);
        rPr2.getRFonts().setEastAsia(FONT_AR);
        r2.setText("الختم:");

        // The bidi flag is applied without vertical centring, so each label stays at the top of
        // its cell.
        applyTableDirectionOnly(t);
    }

    /**
     * Adds an empty paragraph whose only run holds a page break, so the next content starts on a
     * new page.
     */
    private static void addPageBreak(XWPFDocument doc) {
        if (doc == null) return;
        XWPFParagraph p = doc.createParagraph();
        XWPFRun r = p.createRun();
        r.addBreak(BreakType.PAGE);
    }

    /**
     * Returns the trimmed text wrapped in left-to-right marks (U+200E) on both sides. Null or
     * blank input gives an empty string.
     */
    private static String wrapLtr(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.isEmpty()) return "";
        // Example: " 12-13 " becomes LRM + "12-13" + LRM, which keeps the hyphenated range in
        // order inside Arabic text.
        return "\u200E" + s + "\u200E";
    }
}
