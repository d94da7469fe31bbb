/*
 * Drives the teacher's marks screens and the parent and staff results screens under Robolectric,
 * checking both what each screen shows and what lands in the marks table of the test server's
 * database. Most tests log in, open the marks tile, and make choices through toggle groups in
 * SearchExamActivity before following the activity it starts. The helpers at the bottom chain
 * these steps so each screen is reached the way a user reaches it. Outcomes are read from the
 * toast text and from a direct JDBC query of the stored row. Results pages are fetched by
 * replaying the WebView's form post over HTTP and flattening the HTML to text.
 */
package com.zensalor.vbparents;

import static com.zensalor.vbparents.TestSupport.choose;
import static com.zensalor.vbparents.TestSupport.labelToggle;
import static com.zensalor.vbparents.TestSupport.login;
import static com.zensalor.vbparents.TestSupport.next;
import static com.zensalor.vbparents.TestSupport.open;
import static com.zensalor.vbparents.TestSupport.screen;
import static com.zensalor.vbparents.TestSupport.text;
import static com.zensalor.vbparents.TestSupport.tile;
import static com.zensalor.vbparents.TestSupport.toast;
import static com.zensalor.vbparents.TestSupport.until;
import static com.zensalor.vbparents.TestSupport.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nex3z.togglebuttongroup.button.LabelToggle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Activities run on Robolectric's main looper, so started intents, results and toasts are read
 * from shadows instead of a device.
 */
@RunWith(RobolectricTestRunner.class)
public class MarksJobsTest {

    @Test
    public void marksMenuOpensEveryMarksTask() {
        // Each menu handler only records an intent; started() idles the looper and pops the next
        // recorded one, so each assertion reads the intent raised by the call just before it.
        MarksMenuActivity menu = marksMenu();
        menu.onEnterMarks(null);
        assertEquals(SearchExamActivity.class.getName(), started(menu).getComponent().getClassName());
        menu.onLockUnlockEntry(null);
        assertEquals(LockUnlockMarksEntryActivity.class.getName(), started(menu).getComponent().getClassName());
        menu.onReleaseMarks(null);
        assertEquals(ReleaseMarksToParentsActivity.class.getName(), started(menu).getComponent().getClassName());
        // The results entry goes through the generic student search, so the search type and the
        // session key copied from the menu are all that tell the search screen where to lead.
        menu.onViewResults(null);
        Intent search = started(menu);
        assertEquals(SearchStudentsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("searchtypestudentresults", search.getStringExtra("searchtype"));
        assertEquals(TestSupport.apikey(menu), search.getStringExtra("apikey"));
    }

    @Test
    public void viewAClassMarksForOneExamAndOpenAStudentRow() {
        // Semester 1 already holds marks for both students in this class, so viewing needs no
        // entry first.
        SearchExamActivity se = searchExam("English", "5", "A", "1", "English", "Written", "Unit Test 1", "25");
        se.onView(null);
        LinearLayout rows = se.findViewById(R.id.linearLayoutMarks);
        // Rows arrive asynchronously, so the count is awaited before reading; shown() then yields
        // the name line followed by the score line for each row.
        until(() -> rows.getChildCount() == 2);
        assertEquals("Aarav Shah\n18 / 25\nDiya Mehta\n21 / 25\n", shown(rows));

        // Clicking the second row opens EnterMarks on that student with the stored 21 prefilled in
        // the marks field.
        rows.getChildAt(1).performClick();
        EnterMarksActivity em = enterMarks(se);
        assertEquals("Diya Mehta", text(em, R.id.txtViewStudentName));
        assertEquals("21", text(em, R.id.editTxtEnterMarks));

        // Switching to the oral grades exam reuses the same search screen; grade rows carry no
        // out-of, and the second student has an empty grade, which shown() skips, so only the name
        // line appears.
        pick(se, R.id.linearLayoutExamType, "Oral");
        pick(se, R.id.linearLayoutExam, "Grades");
        se.onView(null);
        until(() -> rows.getChildCount() == 2);
        assertEquals("Aarav Shah\nA\nDiya Mehta\n", shown(rows));
    }

    @Test
    public void enterMarksStudentByStudent() {
        SearchExamActivity se = searchExam("English", "5", "A", "2", "English", "Written", "Unit Test 1", "25");
        // Semester 2 starts empty for this exam, so the two saves below are the only rows the
        // later view can show.
        se.onEnterEdit(null);
        EnterMarksActivity em = enterMarks(se);
        // The header lines (class, semester, subject, exam) precede the first student's name in
        // the screen text.
        assertTrue(screen(em).startsWith("5 A\n2\nEnglish\nUnit Test 1\nAarav Shah\n"));
        assertEquals("/ 25", text(em, R.id.txtViewMarksOutOf));
        // Each accepted save advances to the next student; after the second, the name label turns
        // into the entrycomplete text and the save button hides, so nothing further can be
        // written.
        save(em, "20", R.string.marksentered);
        assertEquals("Diya Mehta", text(em, R.id.txtViewStudentName));
        save(em, "23", R.string.marksentered);
        assertEquals(em.getString(R.string.entrycomplete), text(em, R.id.txtViewStudentName));
        assertFalse(em.findViewById(R.id.buttonSaveMarks).isShown());

        // The same SearchExamActivity instance is still alive underneath, so onView reads back the
        // two saves just made.
        se.onView(null);
        LinearLayout rows = se.findViewById(R.id.linearLayoutMarks);
        until(() -> rows.getChildCount() == 2);
        assertEquals("Aarav Shah\n20 / 25\nDiya Mehta\n23 / 25\n", shown(rows));
    }

    @Test
    public void editAndDeleteMarksOfAnAbsentStudent() {
        SearchExamActivity se = searchExam("English", "5", "A", "2", "Mathematics", "Written", "Unit Test 1", "25");
        se.onEnterEdit(null);
        EnterMarksActivity em = enterMarks(se);
        assertEquals("Aarav Shah", text(em, R.id.txtViewStudentName));
        // This entry is stored as absent, so it loads with the checkbox ticked and the marks shown
        // as 0.
        assertTrue(((CheckBox) em.findViewById(R.id.checkboxAbsent)).isChecked());
        assertEquals("0", text(em, R.id.editTxtEnterMarks));

        // The toast shadow is reset before each action so the awaited toast must come from this
        // delete; yes() answers its confirmation dialog.
        ShadowToast.reset();
        em.onDeleteMarks(null);
        yes();
        until(() -> em.getString(R.string.marksdeleted).equals(toast()));
        // After a delete the screen moves on to the next student, whose entry is not absent, so
        // the marks field is enabled again.
        assertEquals("Diya Mehta", text(em, R.id.txtViewStudentName));
        assertFalse(((CheckBox) em.findViewById(R.id.checkboxAbsent)).isChecked());
        assertTrue(em.findViewById(R.id.editTxtEnterMarks).isEnabled());
        save(em, "19", R.string.marksentered);
        // The first student's row is removed outright rather than zeroed, which is why stored()
        // answers null.
        assertNull(stored("S200", "2", 2, 1, 1));
        assertEquals("19/25", stored("S201", "2", 2, 1, 1));
    }

    @Test
    public void enterGradesAndSubjectCommentsWithSuggestedComments() {
        // The out-of is left empty because grade exams take none; pick() and setText both accept
        // the empty string.
        SearchExamActivity se = searchExam("English", "5", "A", "2", "English", "Oral", "Grades", "");
        se.onEnterEdit(null);
        EnterMarksActivity em = enterMarks(se);
        // A grade exam shows the grade field, so the save below is triggered directly instead of
        // through save(), which fills the marks field.
        assertTrue(em.findViewById(R.id.editTxtEnterGrade).isShown());
        ((EditText) em.findViewById(R.id.editTxtEnterGrade)).setText(" B ");
        ShadowToast.reset();
        em.onSaveMarks(null);
        until(() -> em.getString(R.string.marksentered).equals(toast()));
        // The padded " B " comes back stored as "B", so the grade is trimmed before saving.
        assertEquals("B", stored("S200", "2", 1, 2, 1001));

        pick(se, R.id.linearLayoutExamType, "Written");
        pick(se, R.id.linearLayoutExam, "Comments");
        se.onEnterEdit(null);
        EnterMarksActivity ec = enterMarks(se);
        LinearLayout cards = ec.findViewById(R.id.llCommentsList);
        // Preset comment cards load asynchronously for the comments exam.
        until(() -> cards.getChildCount() == 2);
        assertEquals("Reads fluently\nNeeds to practise spelling\n", shown(cards));
        // Clicked presets are joined in click order, so picking the second card then the first
        // stores the spelling remark first, separated by one space and with no trailing space.
        cards.getChildAt(1).performClick();
        cards.getChildAt(0).performClick();
        ShadowToast.reset();
        ec.onSaveMarks(null);
        until(() -> ec.getString(R.string.marksentered).equals(toast()));
        assertEquals("Needs to practise spelling Reads fluently", stored("S200", "2", 1, 1, 1000));
    }

    @Test
    public void anAbsentStudentIsSavedWithoutAGrade() {
        SearchExamActivity se = searchExam("English", "5", "A", "1", "English", "Oral", "Grades", "");
        se.onEnterEdit(null);
        EnterMarksActivity em = enterMarks(se);
        // Ticking absent lets the save through with no grade typed; the row is still written, with
        // an empty grade, so stored() returns "" rather than null.
        em.findViewById(R.id.checkboxAbsent).performClick();
        ShadowToast.reset();
        em.onSaveMarks(null);
        until(() -> em.getString(R.string.marksentered).equals(toast()));
        assertEquals("", stored("S200", "1", 1, 2, 1001));
        assertEquals("Diya Mehta", text(em, R.id.txtViewStudentName));
    }

    @Test
    public void enterCommentsOfACommentOnlySubjectWithPickedPresets() {
        SearchExamActivity se = searchExam("English", "5", "A", "2", "Hobbies and interests", "Written", "Comments", "");
        se.onEnterEdit(null);
        // A comment-only subject routes to EnterCommentsActivity instead of EnterMarksActivity.
        Activity screen = next(se);
        assertEquals(EnterCommentsActivity.class, screen.getClass());
        EnterCommentsActivity ec = (EnterCommentsActivity) screen;
        until(() -> "Aarav Shah".equals(text(ec, R.id.txtViewStudentName)));
        assertEquals("Hobbies and interests", text(ec, R.id.txtViewSubject));

        // The picker is started for a result; the test opens it itself and, once a single click
        // has finished it, hands its result intent back through receiveResult.
        ec.onPickComments(null);
        Intent pickIntent = started(ec);
        Activity pick = open(pickIntent);
        LinearLayout cards = pick.findViewById(R.id.llCommentsList);
        until(() -> cards.getChildCount() == 2);
        assertEquals("Enjoys drawing and music\nPlays football\n", shown(cards));
        cards.getChildAt(1).performClick();
        assertTrue(pick.isFinishing());
        shadowOf(ec).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        // The picked preset arrives in the field followed by a space, while the stored text below
        // has none.
        assertEquals("Plays football ", text(ec, R.id.editTxtEnterComments));

        ShadowToast.reset();
        ec.onSaveComments(null);
        until(() -> ec.getString(R.string.commentssaved).equals(toast()));
        assertEquals("Diya Mehta", text(ec, R.id.txtViewStudentName));
        assertEquals("Plays football", stored("S200", "2", 1001, 1, 1000));
        // Stepping back reloads the first student's saved comment into the field.
        ec.onShowPrev(null);
        assertEquals("Plays football", text(ec, R.id.editTxtEnterComments));

        ShadowToast.reset();
        ec.onDeleteComments(null);
        yes();
        until(() -> ec.getString(R.string.commentsdeleted).equals(toast()));
        assertNull(stored("S200", "2", 1001, 1, 1000));
    }

    @Test
    public void changeTheOutOfWithAndWithoutTheMarks() {
        SearchExamActivity se = searchExam("English", "5", "A", "2", "Science", "Written", "First Term", "");
        se.onChangeOutOf(null);
        ChangeOutOfActivity co = (ChangeOutOfActivity) next(se);
        // The header fields fill asynchronously; waiting on the exam label, which is asserted
        // along with the others just below, keeps the comparison from reading blanks.
        until(() -> !text(co, R.id.txtViewExam).isEmpty());
        assertEquals("5A 2 Science First Term", text(co, R.id.txtViewStandard) + " " + text(co, R.id.txtViewSemester)
                + " " + text(co, R.id.txtViewSubject) + " " + text(co, R.id.txtViewExam));

        // Changing with marks and then without shows the difference: after the second change the
        // first student's marks stay 80 while only the out-of becomes 120, and the padded " 120 "
        // is accepted as 120.
        changeOutOf(co, "100", true, R.string.updatedsuccessfully);
        assertEquals("80/100", stored("S200", "2", 3, 1, 2));
        assertEquals("60/100", stored("S201", "2", 3, 1, 2));
        changeOutOf(co, " 120 ", false, R.string.updatedsuccessfully);
        assertEquals("80/120", stored("S200", "2", 3, 1, 2));
    }

    @Test
    public void lockedMarksEntryRefusesSavesUntilUnlocked() {
        MarksMenuActivity menu = marksMenu();
        menu.onLockUnlockEntry(null);
        LockUnlockMarksEntryActivity lu = (LockUnlockMarksEntryActivity) next(menu);
        // The lock takes medium, standard and semester but no division, so it covers division A of
        // standard 6 used below.
        pick(lu, R.id.linearLayoutMedium, "English");
        pick(lu, R.id.linearLayoutStandard, "6");
        pick(lu, R.id.linearLayoutSemester, "2");
        ShadowToast.reset();
        lu.onLock(null);
        yes();
        until(() -> lu.getString(R.string.marksentrylocked).equals(toast()));

        // EnterMarks is opened straight from an intent, bypassing SearchExam, and stays open
        // across the unlock that follows.
        EnterMarksActivity em = (EnterMarksActivity) open(new Intent(entryIntent(menu, "6", "A", "2", "5", "1", "1", "25")));
        until(() -> "Rohan Das".equals(text(em, R.id.txtViewStudentName)));
        // While locked, the save fails with fatalerror, the screen stays on the same student and
        // no row is written.
        save(em, "10", R.string.fatalerror);
        assertEquals("Rohan Das", text(em, R.id.txtViewStudentName));
        assertNull(stored("S204", "2", 5, 1, 1));

        ShadowToast.reset();
        lu.onUnLock(null);
        yes();
        until(() -> lu.getString(R.string.marksentryunlocked).equals(toast()));
        // The same screen, loaded while the class was locked, saves once unlocked, so the lock is
        // enforced at save time.
        save(em, "10", R.string.marksentered);
        assertEquals("10/25", stored("S204", "2", 5, 1, 1));
    }

    @Test
    public void lockedEntriesThatAreNotAbsentStayReadOnly() throws Exception {
        MarksMenuActivity menu = marksMenu();
        // The lock row is inserted before the screen opens, so it is in place when entries load;
        // the finally block removes it so later tests find the class unlocked.
        TestSupport.sql("INSERT INTO markslocks VALUES ('1', '2026-2027', 'English', '5', '2')");
        try {
            EnterMarksActivity em = (EnterMarksActivity) open(entryIntent(menu, "5", "A", "2", "1", "1", "1", "25"));
            until(() -> "Aarav Shah".equals(text(em, R.id.txtViewStudentName)));
            // The stored entries here are not absent, so the marks field is disabled on load and
            // stays disabled after moving forward and back.
            assertFalse(em.findViewById(R.id.editTxtEnterMarks).isEnabled());
            em.onShowNext(null);
            assertEquals("Diya Mehta", text(em, R.id.txtViewStudentName));
            assertFalse(em.findViewById(R.id.editTxtEnterMarks).isEnabled());
            em.onShowPrev(null);
            assertFalse(em.findViewById(R.id.editTxtEnterMarks).isEnabled());
        } finally {
            TestSupport.sql("DELETE FROM markslocks WHERE instituteid = '1' AND academicyearname = '2026-2027'"
                    + " AND medium = 'English' AND standard = '5' AND semester = '2'");
        }
    }

    @Test
    public void releaseMarksToParentsAndWithdrawTheRelease() {
        // release() acts on Marathi standard 6 semester 1, the class of the parent logged in
        // below.
        release(true);
        String page = results(parentResults("S203", "7777"));
        assertTrue(page, page.contains("Semester 1 Subject Exam Result Marathi Unit Test 1 (Written) 23 / 25 Ganit Unit Test 1 (Written) 12 / 25"));
        // After withdrawing, the parent's page reports no results and carries no semester heading
        // at all.
        release(false);
        page = results(parentResults("S203", "7777"));
        assertTrue(page, page.contains("No results"));
        assertFalse(page, page.contains("Semester"));
    }

    @Test
    public void studentResultsForAParentAndForStaff() {
        ViewResultsActivity parent = parentResults("S200", "4444");
        assertEquals("Aarav Shah", text(parent, R.id.txtViewName));
        // The WebView itself shows only a blank page; the real results come from the form post
        // that results() replays.
        assertEquals("about:blank", shadowOf((WebView) parent.findViewById(R.id.webviewResults)).getLastLoadedUrl());
        String page = results(parent);
        assertTrue(page, page.contains("Aarav Shah English Primary General 5 A - 2026-2027 Semester 1"));
        assertTrue(page, page.contains("English Unit Test 1 (Written) 18 / 25 English First Term (Written) 70 / 100"
                + " English Comments (Written) Reads fluently English Grades (Oral) A"));
        // Each percentage is marks over out-of: 88/125 gives 70.4, 103/125 gives 82.4, 19/25 gives
        // 76.0, and the total 210/275 is 76.36, printed as 76.4.
        assertTrue(page, page.contains("English 88 / 125 70.4 B1 Mathematics 103 / 125 82.4 A2 Science 19 / 25 76.0 B1"
                + " Total: 210 / 275 (76.4 %), Grade B1, Result: Pass"));
        // The parent's page lists semester 1 only, while the staff page below lists both
        // semesters.
        assertFalse(page, page.contains("Semester 2"));
        ((Spinner) parent.findViewById(R.id.spinnerAcademicYear)).setSelection(1);
        // Selecting the second academic year and calling results() again posts for that year, and
        // the page switches to its semester 1 marks.
        assertTrue(results(parent).contains("2025-2026 Semester 1 Subject Exam Result English Unit Test 1 (Written) 16 / 25"));

        MarksMenuActivity menu = marksMenu();
        menu.onViewResults(null);
        SearchStudentsActivity search = (SearchStudentsActivity) next(menu);
        // The search is run with no criteria typed, and the suggestion adapter is awaited before
        // choosing the "name - id" entry.
        search.onSearch(null);
        AutoCompleteTextView names = search.findViewById(R.id.txtViewStudentName);
        until(() -> names.getAdapter() != null && names.getAdapter().getCount() > 0);
        choose(names, "Aarav Shah - S200");
        ViewResultsActivity staff = (ViewResultsActivity) next(search);
        assertEquals("Aarav Shah", text(staff, R.id.txtViewName));
        page = results(staff);
        assertTrue(page, page.contains("Semester 1") && page.contains("Semester 2"));
        // The details button forwards the same student id the results screen was opened with.
        staff.onStudentDetails(null);
        Intent details = started(staff);
        assertEquals(StudentDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("S200", details.getStringExtra("studentid"));
    }

    @Test
    public void lockedResultsAreHiddenFromTheParentButNotFromStaff() {
        // This parent's results are locked, so the page shows the lock notice and none of the
        // stored comment text.
        String page = results(parentResults("S280", "2800"));
        assertTrue(page, page.contains("Arnav Kulkarni Results are locked"));
        assertFalse(page, page.contains("Works hard"));

        // A staff login opening the same student's results sees the comment the parent could not.
        Activity home = login("T102", "3333", "2");
        page = results((ViewResultsActivity) open(TestSupport.intent(ViewResultsActivity.class, TestSupport.apikey(home))
                .putExtra("studentid", "S280").putExtra("studentname", "Arnav Kulkarni")));
        assertTrue(page, page.contains("Semester 1 Subject Exam Result Special progress Comments (Written) Works hard"));
    }

    // ---- rules and error paths ----

    @Test
    public void searchExamNeedsEveryChoiceAndForgetsChoicesOfAnotherClass() {
        // The out-of is left empty for a marks exam, so viewing is refused as incomplete.
        SearchExamActivity se = searchExam("English", "5", "A", "1", "English", "Written", "Unit Test 1", "");
        expectToast(() -> se.onView(null), R.string.mandatoryfields);
        // For a comments exam, viewing is refused in favour of enter/edit, and changing the out-of
        // is refused because it applies only to marks exams.
        pick(se, R.id.linearLayoutExam, "Comments");
        expectToast(() -> se.onView(null), R.string.useenteredittoviewcomments);
        expectToast(() -> se.onChangeOutOf(null), R.string.outofapplicabletomarks);

        // Picking another standard clears the earlier division, subject and exam choices, so
        // enter/edit reports mandatory fields and starts no activity.
        pick(se, R.id.linearLayoutStandard, "6");
        until(() -> ((ViewGroup) se.findViewById(R.id.linearLayoutSubject)).getChildCount() > 0);
        ShadowToast.reset();
        se.onEnterEdit(null);
        assertEquals(se.getString(R.string.mandatoryfields), toast());
        assertNull(shadowOf(se).getNextStartedActivity());

        pick(se, R.id.linearLayoutDivision, "B");
        pick(se, R.id.linearLayoutSubject, "History");
        pick(se, R.id.linearLayoutExamType, "Written");
        pick(se, R.id.linearLayoutExam, "Unit Test 1");
        ((EditText) se.findViewById(R.id.editTxtMarksOutOf)).setText("25");
        // For this fully chosen standard 6 class, viewing fails with fatalerror, while enter/edit
        // opens a screen that finishes itself and shows nodatafound.
        expectToast(() -> se.onView(null), R.string.fatalerror);
        se.onEnterEdit(null);
        Activity empty = next(se);
        until(empty::isFinishing);
        assertEquals(se.getString(R.string.nodatafound), toast());
    }

    @Test
    public void rejectedInputKeepsTheStudentAndPrevHiddenOnTheFirst() {
        SearchExamActivity se = searchExam("English", "5", "B", "2", "English", "Written", "First Term", "50");
        se.onEnterEdit(null);
        EnterMarksActivity em = enterMarks(se);
        assertEquals("Kabir Rao", text(em, R.id.txtViewStudentName));
        // A blank marks field is refused first; then 51 against an out-of of 50 is refused, and
        // neither refusal moves off the first student.
        expectToast(() -> em.onSaveMarks(null), R.string.markscannotbeblank);
        ((EditText) em.findViewById(R.id.editTxtEnterMarks)).setText("51");
        expectToast(() -> em.onSaveMarks(null), R.string.marksmorethanmax);
        // The previous button is hidden on the first student, since there is none before it.
        assertFalse(em.findViewById(R.id.buttonShowPrev).isShown());
        assertEquals("Kabir Rao", text(em, R.id.txtViewStudentName));

        pick(se, R.id.linearLayoutExam, "Grades");
        se.onEnterEdit(null);
        EnterMarksActivity eg = enterMarks(se);
        ((EditText) eg.findViewById(R.id.editTxtEnterGrade)).setText("  ");
        expectToast(() -> eg.onSaveMarks(null), R.string.gradecannotbeblank);
        pick(se, R.id.linearLayoutExam, "Comments");
        se.onEnterEdit(null);
        EnterMarksActivity ec = enterMarks(se);
        expectToast(() -> ec.onSaveMarks(null), R.string.commentscannotbeblank);
        // None of the refused saves for the grades and comments exams wrote a row for this
        // student.
        assertNull(stored("S202", "2", 1, 1, 2));
    }

    @Test
    public void marksAboveTheOutOfAreRefused() {
        SearchExamActivity se = searchExam("English", "5", "A", "2", "Science", "Written", "Unit Test 1", "30");
        se.onChangeOutOf(null);
        ChangeOutOfActivity co = (ChangeOutOfActivity) next(se);
        // Changing with an empty out-of is refused before any confirmation dialog.
        expectToast(() -> co.onChange(null), R.string.mandatoryfields);
        // 15 is below the first student's stored 20; the change fails and the row keeps 20/25.
        changeOutOf(co, "15", false, R.string.fatalerror);
        assertEquals("20/25", stored("S200", "2", 3, 1, 1));

        se.onEnterEdit(null);
        EnterMarksActivity em = enterMarks(se);
        // 28 fits within the 30 typed in the search but not within the stored out-of of 25; the
        // save fails with fatalerror rather than marksmorethanmax and the row is untouched.
        save(em, "28", R.string.fatalerror);
        assertEquals("Aarav Shah", text(em, R.id.txtViewStudentName));
        assertEquals("20/25", stored("S200", "2", 3, 1, 1));
    }

    @Test
    public void lockAndReleaseNeedEveryChoiceAndAnExpiredSessionLogsOut() {
        MarksMenuActivity menu = marksMenu();
        menu.onLockUnlockEntry(null);
        LockUnlockMarksEntryActivity lu = (LockUnlockMarksEntryActivity) next(menu);
        pick(lu, R.id.linearLayoutMedium, "English");
        // With only the medium chosen, lock is refused as incomplete.
        expectToast(() -> lu.onLock(null), R.string.mandatoryfields);
        menu.onReleaseMarks(null);
        ReleaseMarksToParentsActivity rm = (ReleaseMarksToParentsActivity) next(menu);
        pick(rm, R.id.linearLayoutStandard, "5");
        pick(rm, R.id.linearLayoutSemester, "1");
        // Release without a medium is refused the same way.
        expectToast(() -> rm.onRelease(null), R.string.mandatoryfields);

        EnterMarksActivity em = (EnterMarksActivity) open(entryIntent(menu, "5", "A", "1", "1", "1", "1", "25"));
        until(() -> "Aarav Shah".equals(text(em, R.id.txtViewStudentName)));
        // Logging the same user in again leaves the open screen holding a stale session key, so
        // its save answers invalidsession, starts LoginActivity and leaves the stored 18/25 as it
        // was.
        login("T100", "1111");
        save(em, "19", R.string.invalidsession);
        assertEquals(LoginActivity.class.getName(), started(em).getComponent().getClassName());
        assertEquals("18/25", stored("S200", "1", 1, 1, 1));
    }

    // ---- helpers ----

    private static MarksMenuActivity marksMenu() {
        // Every marks test enters through the same teacher login and the marks tile on its home
        // screen.
        Activity home = login("T100", "1111");
        return (MarksMenuActivity) tile(home, R.id.linearLayoutMarks);
    }

    /** SearchExam from the marks menu with every choice made ("" = that choice left out). */
    private static SearchExamActivity searchExam(String medium, String standard, String division, String semester,
                                                 String subject, String examtype, String exam, String outof) {
        MarksMenuActivity menu = marksMenu();
        menu.onEnterMarks(null);
        SearchExamActivity se = (SearchExamActivity) next(menu);
        pick(se, R.id.linearLayoutMedium, medium);
        pick(se, R.id.linearLayoutStandard, standard);
        // Subjects load only after a standard is picked, and picking a standard clears the later
        // choices, so the helper waits here before making the remaining picks.
        until(() -> ((ViewGroup) se.findViewById(R.id.linearLayoutSubject)).getChildCount() > 0);
        pick(se, R.id.linearLayoutDivision, division);
        pick(se, R.id.linearLayoutSemester, semester);
        pick(se, R.id.linearLayoutSubject, subject);
        pick(se, R.id.linearLayoutExamType, examtype);
        pick(se, R.id.linearLayoutExam, exam);
        ((EditText) se.findViewById(R.id.editTxtMarksOutOf)).setText(outof);
        return se;
    }

    private static EnterMarksActivity enterMarks(SearchExamActivity se) {
        EnterMarksActivity em = (EnterMarksActivity) next(se);
        // The name label is empty until the first student has loaded, so a non-empty label marks
        // the screen as ready.
        until(() -> !text(em, R.id.txtViewStudentName).isEmpty());
        return em;
    }

    /** EnterMarks as SearchExam starts it for medium English and the first academic year. */
    private static Intent entryIntent(Activity from, String standard, String division, String semester, String subjectid,
                                      String examtypeid, String examid, String outof) {
        // Ids are passed as raw strings because SearchExam is skipped; the session key is copied
        // from the given activity so the same login is used.
        return new Intent(from, EnterMarksActivity.class).putExtra("apikey", TestSupport.apikey(from))
                .putExtra("academicyearname", "2026-2027").putExtra("medium", "English").putExtra("standard", standard)
                .putExtra("division", division).putExtra("semester", semester).putExtra("subjectid", subjectid)
                .putExtra("examtypeid", examtypeid).putExtra("examid", examid).putExtra("marksoutof", outof)
                .putExtra("startingrollno", "");
    }

    private static void pick(Activity a, int container, String label) {
        // An empty label leaves that choice unmade, which the rule tests use to trigger
        // mandatoryfields.
        if (label.isEmpty()) return;
        LabelToggle toggle = labelToggle(a.findViewById(container), label);
        // A missing toggle fails at once instead of silently leaving the choice unmade.
        if (toggle == null) throw new AssertionError("no toggle " + label);
        toggle.performClick();
    }

    private static void save(EnterMarksActivity em, String marks, int expected) {
        ((EditText) em.findViewById(R.id.editTxtEnterMarks)).setText(marks);
        ShadowToast.reset();
        em.onSaveMarks(null);
        // until()'s result is checked, so a wrong or missing toast fails with the toast actually
        // shown.
        if (!until(() -> em.getString(expected).equals(toast()))) throw new AssertionError("toast " + toast());
    }

    private static void changeOutOf(ChangeOutOfActivity co, String outof, boolean withMarks, int expected) {
        ((EditText) co.findViewById(R.id.editTxtMarksOutOf)).setText(outof);
        ShadowToast.reset();
        if (withMarks) co.onChangeWithMarks(null);
        else co.onChange(null);
        // Both change variants ask for confirmation, which yes() answers before the toast is
        // awaited.
        yes();
        if (!until(() -> co.getString(expected).equals(toast()))) throw new AssertionError("toast " + toast());
    }

    private static void release(boolean release) {
        MarksMenuActivity menu = marksMenu();
        menu.onReleaseMarks(null);
        ReleaseMarksToParentsActivity rm = (ReleaseMarksToParentsActivity) next(menu);
        pick(rm, R.id.linearLayoutMedium, "Marathi");
        pick(rm, R.id.linearLayoutStandard, "6");
        pick(rm, R.id.linearLayoutSemester, "1");
        ShadowToast.reset();
        if (release) rm.onRelease(null);
        else rm.onWithdrawRelease(null);
        yes();
        // Release and withdraw answer with different messages, so the awaited text follows the
        // flag.
        int expected = release ? R.string.marksentryrelease : R.string.marksentrywithdrawrelease;
        if (!until(() -> rm.getString(expected).equals(toast()))) throw new AssertionError("toast " + toast());
    }

    private static ViewResultsActivity parentResults(String userid, String pin) {
        Activity home = login(userid, pin);
        // Parents reach their child's results through their own home tile instead of the marks
        // menu.
        return (ViewResultsActivity) tile(home, R.id.linearLayoutMarksAndResults);
    }

    /** The text of the results page the WebView posts for (Robolectric's WebView loads no page, so it is fetched here). */
    private static String results(ViewResultsActivity a) {
        WebView web = a.findViewById(R.id.webviewResults);
        // The WebView's provider field is swapped for a dynamic proxy that forwards every call to
        // the real provider but first copies postUrl's URL and body into post.
        Object provider = ReflectionHelpers.getField(web, "mProvider");
        Object[] post = new Object[2];
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(provider.getClass().getClassLoader(),
                provider.getClass().getInterfaces(), (proxy, method, args) -> {
                    if (method.getName().equals("postUrl")) System.arraycopy(args, 0, post, 0, 2);
                    return method.invoke(provider, args);
                }));
        // Loading triggers the postUrl call; if none is made, post[0] stays null and opening the
        // URL throws, which surfaces as IllegalStateException.
        a.loadWebView();
        try {
            // The captured body is sent again as a urlencoded form to the same URL, so the server
            // returns the page the WebView would have shown.
            HttpURLConnection c = (HttpURLConnection) new URL((String) post[0]).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write((byte[]) post[1]);
            }
            String html = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Tags turn into spaces and whitespace runs collapse, so "<td>English</td>\n<td>88 /
            // 125</td>" becomes "English 88 / 125".
            return html.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible views inside v, one a line. */
    private static String shown(View v) {
        // A hidden view drops its whole subtree; visible TextViews with empty text add no line,
        // and children are read depth first in layout order.
        if (!v.isShown()) return "";
        String text = v instanceof TextView t && t.getText().length() > 0 ? t.getText() + "\n" : "";
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) text += shown(g.getChildAt(i));
        return text;
    }

    private static Intent started(Activity a) {
        // Idling first runs any posted work that starts an activity; getNextStartedActivity then
        // removes the intent it returns, yielding null when none remains.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    private static void expectToast(Runnable action, int expected) {
        ShadowToast.reset();
        action.run();
        // The expected text is resolved through the application, since the action's activity is
        // not passed in.
        String text = org.robolectric.RuntimeEnvironment.getApplication().getString(expected);
        if (!until(() -> text.equals(toast()))) throw new AssertionError("toast " + toast());
    }

    /** The stored entry as "marks/outof", the grade or the comments; null when there is none. */
    private static String stored(String student, String semester, int subject, int examtype, int exam) {
        // The institute and academic year are fixed, so only the student, semester, subject, exam
        // type and exam vary.
        try (PreparedStatement ps = TestSupport.server().db.prepareStatement("SELECT marks, outof, grade, comments FROM marks"
                + " WHERE instituteid = '1' AND academicyearname = '2026-2027' AND studentid = ? AND semester = ?"
                + " AND subjectid = ? AND examtypeid = ? AND examid = ?")) {
            ps.setString(1, student);
            ps.setString(2, semester);
            ps.setInt(3, subject);
            ps.setInt(4, examtype);
            ps.setInt(5, exam);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                // A non-null out-of marks the row as a marks entry, giving "20/25"; otherwise the
                // grade is returned if present, else the comments, so an absent grade row yields
                // "" and a missing row null.
                return rs.getString(2) != null ? rs.getString(1) + "/" + rs.getString(2)
                        : rs.getString(3) != null ? rs.getString(3) : rs.getString(4);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
