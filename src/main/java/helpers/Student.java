package helpers;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One student row of a page's table: a row of student_summary with the student's name and fasel.
 */
public class Student {

    private final String name;
    private final int faselNum;
    private final Double gpa;
    private final String grade;
    private final Integer faselRank;
    private final Integer safRank;

    private final Map<String, StringProperty> subjectGrades = new HashMap<>();

    public Student(String name, int faselNum, Double gpa, String grade, Integer faselRank, Integer safRank) {
        this.name = name;
        this.faselNum = faselNum;
        this.gpa = gpa;
        this.grade = grade;
        this.faselRank = faselRank;
        this.safRank = safRank;
    }

    public String getName() { return name; }

    public int getFaselNum() { return faselNum; }

    public Double getGpa() { return gpa; }

    public String getGrade() { return grade; }

    public Integer getFaselRank() { return faselRank; }

    public Integer getSafRank() { return safRank; }

    /**
     * The grade of one subject, by the column key; empty when the student has none.
     */
    public StringProperty subjectGradeProperty(String subject) {
        return subjectGrades.computeIfAbsent(subject, key -> new SimpleStringProperty(""));
    }
}
