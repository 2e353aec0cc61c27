package helpers;

import java.util.LinkedHashMap;

import javafx.scene.control.TableView;

/**
 * What a page hands to StudentRankingWord.exportWordFromUnifiedData: the report title, the header
 * meta, the table to print and the Word options that travel with it.
 */
public class UnifiedExportData {

    public String reportTitle;
    public LinkedHashMap<String, String> meta;
    public TableView<?> wordTableView;

    public WordOptions wordOptions;
    public String wordUserDataMarker;
    public Object wordReportData;

    /**
     * The export mode ("SCORES", "GRADE", "GRADES") and any column settings that go with it.
     */
    public static class WordOptions {
        public final String mode;
        public final Object columnSettings;

        public WordOptions(String mode, Object columnSettings) {
            this.mode = mode;
            this.columnSettings = columnSettings;
        }
    }

    /**
     * Parked in the table's userData for the length of an export.
     */
    public static class WordTableBinding {
        public final WordOptions options;
        public final String marker;
        public final Object reportData;

        public WordTableBinding(WordOptions options, String marker, Object reportData) {
            this.options = options;
            this.marker = marker;
            this.reportData = reportData;
        }
    }
}
