package helpers;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One student row of a page's table.
 */
public class Student {

    private final Map<String, StringProperty> subjectGrades = new HashMap<>();

    /**
     * The grade of one subject, by the column key; empty when the student has none.
     */
    public StringProperty subjectGradeProperty(String subject) {
        return subjectGrades.computeIfAbsent(subject, key -> new SimpleStringProperty(""));
    }
}
