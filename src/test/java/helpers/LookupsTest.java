/*
 * Checks the period, saf, fasel and school look-ups against a database in the test's own folder.
 * Period lists hold six fixed periods, led by a Last or All entry. Resolving Last prefers a period
 * found in student_summary, then one in scores, then the last listed period, as the inserts
 * between asserts show. Saf and fasel lists hold only what summaries for the given period
 * reference, and the school context reads the newest schools row.
 */
package helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import support.TestDb;

/** The look-ups behind the ranking page's filters and the Word headers. */
class LookupsTest {

    @TempDir
    Path dir;

    @BeforeEach
    void database() {
        TestDb.use(dir);
    }

    private void summary(int studentId, int periodId, int safId, int faselId) throws Exception {
        // Every row gets gpa 90; only the ids matter to these look-ups.
        TestDb.exec("INSERT INTO student_summary (student_id, period_id, saf_id, fasel_id, gpa) VALUES (?, ?, ?, ?, 90)",
                studentId, periodId, safId, faselId);
    }

    @Test
    void periodListsStartWithTheirExtraEntryAndShowArabicNames() {
        List<Period> last = Period.loadWithLastOption();
        assertEquals("[آخر فترة, الفصل الأول - الفترة الأولى, الفصل الأول - الفترة الثانية, الفصل الأول - النهائي, "
                + "الفصل الثاني - الفترة الأولى, الفصل الثاني - الفترة الثانية, الفصل الثاني - النهائي]", last.toString());
        assertEquals(Period.ALL, Period.loadWithAllOption().get(0));
        assertEquals("Semester 2 - Final", Period.loadNameById(6));
        // An id outside the six periods gives an empty name rather than null.
        assertEquals("", Period.loadNameById(9));
    }

    @Test
    void lastPeriodResolvesToSummariesThenScoresThenTheLastListedPeriod() throws Exception {
        List<Period> combo = Period.loadWithLastOption();
        // On an empty database Last falls back to the last listed period, 6; a list holding only
        // Last gives null.
        assertEquals(6, Period.resolveToRealPeriodId(Period.LAST_PERIOD_ID, combo));
        assertNull(Period.resolveToRealPeriodId(Period.LAST_PERIOD_ID, List.of(Period.LAST)));

        // A score in period 2 takes priority over the list fallback.
        TestDb.exec("INSERT INTO scores (student_id, period_id) VALUES (1, 2)");
        assertEquals(2, Period.resolveToRealPeriodId(Period.LAST_PERIOD_ID, combo));
        summary(1, 4, 10, 1);
        summary(1, 1, 10, 1);
        // Once summaries exist they win over scores: with summaries in periods 4 and 1, the result
        // is 4.
        assertEquals(4, Period.resolveToRealPeriodId(Period.LAST_PERIOD_ID, combo));

        assertEquals(Period.ALL_PERIOD_ID, Period.resolveToRealPeriodId(Period.ALL_PERIOD_ID, combo));
        assertNull(Period.resolveToRealPeriodId(null, combo));
    }

    @Test
    void safsAndFaselsListOnlyThoseWithSummaries() throws Exception {
        // These fasel rows get ids 1, 2 and 3 in insert order: saf 11 fasel 2, saf 11 fasel 1,
        // then saf 10 fasel 1.
        TestDb.exec("INSERT INTO fasels (saf_id, fasel_num) VALUES (11, 2), (11, 1), (10, 1)");
        summary(1, 1, 11, 1);
        summary(2, 1, 11, 2);
        summary(3, 4, 10, 3);

        // Period 1 has summaries only in saf 11, so just that saf follows All; a null period lists
        // both safs.
        assertEquals("[الكل, الصف الثاني الثانوي]", Saf.loadAvailableWithAll(1).toString());
        assertEquals("[الكل, الصف الأول الثانوي, الصف الثاني الثانوي]", Saf.loadAvailableWithAll(null).toString());
        // Listing by stage 2 gives the three middle grades, with no All entry.
        assertEquals("[الصف الأول المتوسط, الصف الثاني المتوسط, الصف الثالث المتوسط]", Saf.loadByStage(2).toString());

        // Period 1 in saf 11 lists fasel numbers 1 and 2 in number order, although they were
        // inserted as 2 then 1.
        assertEquals("[الكل, الفصل 1, الفصل 2]", Fasel.loadAvailableWithAll(1, 11).toString());
        // Period 4 has no summaries in saf 11, and the All saf lists no fasels, so both give only
        // All.
        assertEquals("[الكل]", Fasel.loadAvailableWithAll(4, 11).toString());
        assertEquals("[الكل]", Fasel.loadAvailableWithAll(1, Saf.ALL_SAF_ID).toString());
        // A Fasel built with id 0 and a different label equals ALL.
        assertEquals(Fasel.ALL, new Fasel(0, "غير ذلك"));
    }

    @Test
    void schoolContextReadsTheNewestSchoolAndNamesItsStage() throws Exception {
        // With no school row, the name is null and the stage text is empty.
        assertNull(SchoolContext.loadLatest().getSchoolName());
        assertEquals("", SchoolContext.loadLatest().stageArabic());

        TestDb.exec("INSERT INTO schools (stage_id, school_type, school_name) VALUES (1, 'general', 'ابتدائية قديمة')");
        // The later row wins, and its school_type " QURAN " comes back trimmed and lower-cased.
        TestDb.exec("INSERT INTO schools (stage_id, school_type, school_name, department, academic_year) VALUES (2, ' QURAN ', 'متوسطة النور', 'الرياض', '1446-1447')");
        SchoolContext school = SchoolContext.loadLatest();
        assertEquals("متوسطة النور", school.getSchoolName());
        assertEquals("quran", school.getSchoolType());
        assertEquals("المرحلة المتوسطة", school.stageArabic());
        assertEquals("1446-1447", school.getAcademicYear());
    }

    @Test
    void selectedPeriodFallsBackToTheLastOneOnlyForLastOrAll() {
        // Last and All both fall back to the given last period, 4; a real id such as 2 is kept.
        assertEquals(4, SchoolContext.resolvePeriodId(Period.LAST_PERIOD_ID, 4));
        assertEquals(4, SchoolContext.resolvePeriodId(Period.ALL_PERIOD_ID, 4));
        assertEquals(2, SchoolContext.resolvePeriodId(2, 4));
        // With no selection and no last period the result is 0, while Last with no last period
        // stays as Last.
        assertEquals(0, SchoolContext.resolvePeriodId(null, null));
        assertEquals(Period.LAST_PERIOD_ID, SchoolContext.resolvePeriodId(Period.LAST_PERIOD_ID, null));
    }
}
