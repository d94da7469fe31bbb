/*
 * Runs a student's Ignite work through Robolectric: multiple-choice tests from intro to last
 * answer, a written exam with typed and photographed answers, and the results lists and pages,
 * checked against seeded server data. Tests log in, open the Ignite menu and move from screen to
 * screen with next. Each submit is confirmed on the "Are you sure?" dialog through yes, and until
 * waits for server replies. Some checks look beyond the UI: page sends the details screen's POST
 * itself to read the HTML, get fetches stored answer images, and response queries the server's
 * database for S200's response ids.
 */
package com.zensalor.vbparents;

import static com.zensalor.vbparents.TestSupport.apikey;
import static com.zensalor.vbparents.TestSupport.expired;
import static com.zensalor.vbparents.TestSupport.intent;
import static com.zensalor.vbparents.TestSupport.login;
import static com.zensalor.vbparents.TestSupport.next;
import static com.zensalor.vbparents.TestSupport.open;
import static com.zensalor.vbparents.TestSupport.prefs;
import static com.zensalor.vbparents.TestSupport.server;
import static com.zensalor.vbparents.TestSupport.text;
import static com.zensalor.vbparents.TestSupport.tile;
import static com.zensalor.vbparents.TestSupport.toast;
import static com.zensalor.vbparents.TestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The Ignite jobs (online tests, written exams, results) of a student, from the parent home's Ignite tile, against
 * the school server stand-in. Seed (English 5): test 100 finished by S200 (2/3), test 101 to take, 102 closed,
 * 103 a 3-second speed round; exam 201 marked for S200 (11.5/15), exam 202 to sit, 203 closed. Only S200 finishes
 * tests or answers exams here; S201 (same class) keeps no results; S202 (English 5 B) answers only exam 202's first
 * question.
 */
@RunWith(RobolectricTestRunner.class)
public class IgniteJobsTest {

    @Test
    public void takeAMultipleChoiceTest() {
        Activity menu = menu("S200", "4444");
        Activity intro = startTest(menu, "101");
        // The intro's details arrive by reply; the test waits for all six label|value rows.
        assertTrue(until(() -> table(intro, R.id.tableLayoutTestDetails).size() == 6));
        assertEquals(List.of("Your name|Aarav Shah", "Medium|English", "Standard|5", "Subject|Science",
                "Topic|Plants, Water cycle", "Total questions|3"), table(intro, R.id.tableLayoutTestDetails));
        Activity question = begin(intro);
        // The title carries the question's own id, 1011, while the counter shows its position.
        assertEquals("Question 1011", question.getTitle().toString());
        assertEquals("Which part of a plant makes its food?", text(question, R.id.txtViewQuestion));
        assertEquals(List.of("Root", "Leaf", "Stem"), options(question));
        // This question has no picture, so its photo view is gone.
        assertEquals(View.GONE, question.findViewById(R.id.photoViewQuestion).getVisibility());
        answer(question, "Leaf", "Question 2 of 3");
        // leaving mid-test and coming back resumes the attempt at the next question
        question.finish();
        question = begin(startTest(menu, "101"));
        assertEquals("Question 2 of 3", text(question, R.id.txtViewQuestionOutOf));
        assertEquals("What do plants take in from the air?", text(question, R.id.txtViewQuestion));
        answer(question, "Carbon dioxide", "Question 3 of 3");
        Activity last = question;
        // On the last question, a confirmed answer ends the test with a toast and closes the
        // screen, so answer, which waits for a counter, cannot be used.
        pick(last, "Evaporation");
        ((IgniteQuestionActivity) last).onSubmitAnswer(null);
        yes();
        assertTrue(until(() -> "Test complete".equals(toast()) && last.isFinishing()));
        // two of the three answers were right
        assertResult(result(menu, true, "101"), "101|Science", 0, "2/3");
    }

    @Test
    public void sitAWrittenExam() throws Exception {
        Activity menu = menu("S200", "4444");
        ((EditText) menu.findViewById(R.id.editTxtExamID)).setText("202");
        ((IgniteMenuActivity) menu).onStartExam(null);
        // The menu opens the exam intro for the id typed above.
        Activity intro = next(menu);
        assertTrue(until(() -> table(intro, R.id.tableLayoutExamDetails).size() == 5));
        assertEquals(List.of("Your name|Aarav Shah", "Medium|English", "Standard|5", "Subject|Mathematics", "Total marks|20"),
                table(intro, R.id.tableLayoutExamDetails));
        ((IgniteExamIntroActivity) intro).onStartExam(null);
        // The intro finishes itself once the exam screen starts.
        IgniteExamQuestionActivity exam = (IgniteExamQuestionActivity) next(intro);
        assertTrue(intro.isFinishing());
        assertEquals("Exam ID 202", exam.getTitle().toString());
        assertTrue(until(() -> text(exam, R.id.txtViewQuestion).equals("Write 3/4 as a decimal.")));
        assertEquals("Max marks: 5", text(exam, R.id.txtViewMaxMarks));
        // Prev on the first question: the same question, and no Prev any more
        assertEquals(View.VISIBLE, exam.findViewById(R.id.buttonShowPrev).getVisibility());
        // Prev on the first question reloads that same question and then hides Prev, which stays
        // INVISIBLE and keeps its space.
        exam.onShowPrev(null);
        assertTrue(until(() -> exam.findViewById(R.id.buttonShowPrev).getVisibility() == View.INVISIBLE));
        assertTrue(text(exam, R.id.txtViewQuestion).startsWith("Write 3/4"));
        // a typed answer; the screen moves on to the next question
        ((EditText) exam.findViewById(R.id.editTxtResponseText)).setText(" 0.75 ");
        // The padded " 0.75 " comes back later as "0.75", so the surrounding spaces are not kept.
        submit(exam, "Draw a rectangle of 4 cm by 3 cm and find its area.");
        // a photographed page: the camera's 1600x1200 photo is sent at 800x600
        photo(exam, 1, 1600, 1200);
        assertEquals(800, ((BitmapDrawable) ((ImageView) exam.findViewById(R.id.photoViewAnswer1)).getDrawable()).getBitmap().getWidth());
        // answerpage1 holds the page Base64-encoded as it is sent; the decoded bytes are kept to
        // compare with the server's copy.
        byte[] sent = Base64.decode(exam.answerpage1, Base64.DEFAULT);
        submit(exam, "Solve the word problems on page 2 of the sheet, showing your working.");
        // The third question is the last, so Next is hidden.
        assertEquals(View.INVISIBLE, exam.findViewById(R.id.buttonShowNext).getVisibility());
        // the last question: two pages and a line of text; with no question after it, it is locked in place
        photo(exam, 1, 1200, 1600);
        photo(exam, 2, 1200, 1600);
        ((EditText) exam.findViewById(R.id.editTxtResponseText)).setText("Working on both pages");
        exam.onSubmitAnswer(null);
        yes();
        // With no next question, a confirmed answer hides Submit and the screen stays put.
        assertTrue(until(() -> exam.findViewById(R.id.buttonSubmitAnswer).getVisibility() == View.GONE));
        assertEquals("Answer submitted", toast());
        assertLocked(exam);
        // back to the photographed answer: shown locked, its page loaded from the server
        exam.onShowPrev(null);
        assertTrue(until(() -> text(exam, R.id.txtViewQuestion).startsWith("Draw a rectangle")));
        assertLocked(exam);
        assertEquals(View.GONE, exam.findViewById(R.id.photoViewAnswer2).getVisibility());
        // A stored page's URL is the response image path, the response id of question 2022, then
        // "-1"; page 2 is gone because only one page was taken for that question.
        String page = prefs().getString("igniteexamresponseimagespath", null) + response(2022) + "-1";
        // The server holds exactly the bytes that were sent.
        assertArrayEquals(sent, get(page));
        // The stored page is 600 high, half of the 1200 taken.
        assertEquals(600, ImageIO.read(new ByteArrayInputStream(get(page))).getHeight());
        ImageView shown = exam.findViewById(R.id.photoViewAnswer1);
        // The shown page loads from the server after the question, so the test waits for a bitmap.
        assertTrue(until(() -> shown.getDrawable() instanceof BitmapDrawable));
        // the first question again, with its text; nothing before it
        exam.onShowPrev(null);
        assertTrue(until(() -> text(exam, R.id.txtViewQuestion).startsWith("Write 3/4")));
        assertEquals("0.75", text(exam, R.id.editTxtResponseText));
        assertEquals(View.INVISIBLE, exam.findViewById(R.id.buttonShowPrev).getVisibility());
        // Delete clears the screen only; a new answer replaces the old one under a new response id
        String before = response(2021);
        exam.onDeleteAnswer(null);
        assertEquals("", text(exam, R.id.editTxtResponseText));
        assertEquals(before, response(2021));
        ((EditText) exam.findViewById(R.id.editTxtResponseText)).setText("3 / 4 = 0.75");
        submit(exam, "Draw a rectangle of 4 cm by 3 cm and find its area.");
        // Submitting again stores the answer under a larger response id.
        assertTrue(Integer.parseInt(response(2021)) > Integer.parseInt(before));
        // not marked yet: not in the results list, but its page shows the answers and the pages taken
        assertNull(result(menu, false, "202"));
        // details opens the details screen directly and reads its HTML through page.
        String html = details(menu, "EXAM", "202");
        assertTrue(html, html.contains("3 / 4 = 0.75") && html.contains("not marked yet"));
        assertTrue(html, html.contains("<img src=\"" + page + "\""));
        String last = prefs().getString("igniteexamresponseimagespath", null) + response(2023);
        // The last question's two pages appear as "-1" and "-2" after its response id.
        assertTrue(html, html.contains(last + "-1") && html.contains(last + "-2"));
    }

    @Test
    public void viewMyTestAndExamResults() {
        Activity menu = menu("S200", "4444");
        Activity tests = results(menu, true);
        assertEquals("Test results", tests.getTitle().toString());
        assertEquals("Aarav Shah", text(tests, R.id.txtViewName));
        List<String> rows = table(tests, R.id.tableLayoutResults);
        // The first table row is the header; result rows follow.
        assertEquals("ID|Subject|Attempted on|Marks", rows.get(0));
        // Seeded test 100 was attempted seven days ago and scored 2/3.
        assertResult(rows.stream().filter(r -> r.startsWith("100|")).findFirst().orElse(null), "100|English", 7, "2/3");
        // row finds a result by its id cell, and clicking it opens the details screen.
        row(tests, "100").performClick();
        Activity details = next(tests);
        assertEquals(IgniteResultDetailsActivity.class, details.getClass());
        assertEquals("Test results", details.getTitle().toString());
        String html = page(details);
        assertTrue(html, html.contains("Which word is a verb?") && html.contains("Your answer: green")
                && html.contains("Correct answer: swim") && html.contains("Total: 2/3"));
        Activity exams = results(menu, false);
        assertEquals("Exam results", exams.getTitle().toString());
        // Exam 201 totals 11.5 of 15, from 4/5 plus 7.5/10, attempted five days ago.
        assertResult(result(exams, "201"), "201|Science", 5, "11.5/15");
        row(exams, "201").performClick();
        html = page(next(exams));
        assertTrue(html, html.contains("Solid, liquid and gas") && html.contains("Marks: 4/5")
                && html.contains("Marks: 7.5/10") && html.contains("Total: 11.5/15"));
        ((IgniteResultsActivity) exams).onStudentDetails(null);
        Intent student = shadowOf(exams).getNextStartedActivity();
        assertEquals(StudentDetailsActivity.class.getName(), student.getComponent().getClassName());
        assertEquals("S200", student.getStringExtra("studentid"));
        // the home icon goes back to the parent home
        shadowOf(exams).clickMenuItem(R.id.action_home);
        Activity home = next(exams);
        assertEquals(ParentsHomeActivity.class, home.getClass());
        // The toast text is the failure message if the home screen closed itself.
        assertFalse(toast(), home.isFinishing());
    }

    @Test
    public void testRules() {
        Activity menu = menu("S201", "5555");
        // an empty id is refused on the menu; an unknown id, or another class's test, by the server
        while (shadowOf(menu).getNextStartedActivity() != null) continue;
        ((IgniteMenuActivity) menu).onStartTest(null);
        assertEquals("Enter the test ID", toast());
        assertNull(shadowOf(menu).getNextStartedActivity());
        // 999 is unknown and 105 belongs to another class; " 101" with a leading space is refused
        // too, though 101 itself exists.
        for (String id : new String[]{"999", "105", " 101"}) {
            Activity intro = startTest(menu, id);
            assertTrue(until(() -> "No test found".equals(toast()) && intro.isFinishing()));
        }
        // no option picked
        Activity question = begin(startTest(menu, "101"));
        ((IgniteQuestionActivity) question).onSubmitAnswer(null);
        assertEquals("Enter an answer", toast());
        assertFalse(asked());
        // a closed test
        Activity closed = begin(startTest(menu, "102"));
        assertTrue(until(() -> "This test is not active".equals(toast()) && closed.isFinishing()));
        // no results yet
        results(menu, true);
        assertTrue(until(() -> "No results found".equals(toast())));
    }

    @Test
    public void answerAfterTheTimeIsUp() throws Exception {
        Activity menu = menu("S200", "4444");
        Activity question = begin(startTest(menu, "103"));
        // Sleeping 3.2 s outlasts the 3-second limit of test 103.
        Thread.sleep(3200);
        pick(question, "56");
        ((IgniteQuestionActivity) question).onSubmitAnswer(null);
        yes();
        // The server rejects the late answer, and the screen toasts and closes.
        assertTrue(until(() -> "Time is up".equals(toast()) && question.isFinishing()));
        // the late answer does not count, and the attempt stays closed
        assertResult(result(menu, true, "103"), "103|Mathematics", 0, "0/2");
        // Restarting is refused with the same toast, so the attempt stays closed; its result was
        // 0/2 today.
        Activity again = begin(startTest(menu, "103"));
        assertTrue(until(() -> "Time is up".equals(toast()) && again.isFinishing()));
    }

    @Test
    public void examRules() {
        Activity menu = menu("S201", "5555");
        ((IgniteMenuActivity) menu).onStartExam(null);
        // An empty exam id is refused on the menu without opening a screen.
        assertEquals("Enter the exam ID", toast());
        ((EditText) menu.findViewById(R.id.editTxtExamID)).setText("404");
        ((IgniteMenuActivity) menu).onStartExam(null);
        Activity unknown = next(menu);
        assertTrue(until(() -> "No exam found".equals(toast()) && unknown.isFinishing()));
        // The question screen is opened directly with examid, skipping the intro.
        IgniteExamQuestionActivity exam = (IgniteExamQuestionActivity) open(intent(IgniteExamQuestionActivity.class, apikey(menu))
                .putExtra("examid", "202"));
        assertTrue(until(() -> !text(exam, R.id.txtViewQuestion).isEmpty()));
        ((EditText) exam.findViewById(R.id.editTxtResponseText)).setText("   ");
        exam.onSubmitAnswer(null);
        // Text made only of spaces, with no photo, counts as no answer and raises no dialog.
        assertEquals("Submit at least one answer", toast());
        assertFalse(asked());
        Activity closed = open(intent(IgniteExamQuestionActivity.class, apikey(menu)).putExtra("examid", "203"));
        // Closed exam 203 gets a toast and the screen finishes.
        assertTrue(until(() -> "This exam is not active".equals(toast()) && closed.isFinishing()));
        results(menu, false);
        assertTrue(until(() -> "No results found".equals(toast())));
    }

    @Test
    public void answerAQuestionAfterLookingBackAtAnAnsweredOne() {
        // S202 is the student seeded to answer only exam 202's first question.
        Activity menu = menu("S202", "6666");
        IgniteExamQuestionActivity exam = (IgniteExamQuestionActivity) open(intent(IgniteExamQuestionActivity.class, apikey(menu))
                .putExtra("examid", "202"));
        assertTrue(until(() -> text(exam, R.id.txtViewQuestion).startsWith("Write 3/4")));
        ((EditText) exam.findViewById(R.id.editTxtResponseText)).setText("0.75");
        submit(exam, "Draw a rectangle of 4 cm by 3 cm and find its area.");
        // back to the answered question, locked; then forward again: the unanswered question takes a typed answer
        exam.onShowPrev(null);
        assertTrue(until(() -> text(exam, R.id.txtViewQuestion).startsWith("Write 3/4")));
        assertFalse(exam.findViewById(R.id.editTxtResponseText).isEnabled());
        // Going forward to the unanswered question re-enables typing, so the lock does not carry
        // over.
        exam.onShowNext(null);
        assertTrue(until(() -> text(exam, R.id.txtViewQuestion).startsWith("Draw a rectangle")));
        assertTrue(exam.findViewById(R.id.editTxtResponseText).isEnabled());
    }

    @Test
    public void expiredSessionGoesToLogin() throws Exception {
        menu("S200", "4444");
        // expired opens each screen with the key "stale".
        expired(intent(IgniteTestIntroActivity.class, "stale").putExtra("testid", "101"), null);
        expired(intent(IgniteQuestionActivity.class, "stale").putExtra("testid", "101"), null);
        expired(intent(IgniteExamIntroActivity.class, "stale").putExtra("examid", "202"), null);
        expired(intent(IgniteExamQuestionActivity.class, "stale").putExtra("examid", "202"), null);
        expired(intent(IgniteResultsActivity.class, "stale").putExtra("ignitetype", "TEST").putExtra("studentid", "S200"), null);
        // the results page cannot send the user anywhere: it says so
        Activity details = open(intent(IgniteResultDetailsActivity.class, "stale").putExtra("ignitetype", "TEST")
                .putExtra("studentid", "S200").putExtra("id", "100"));
        // page posts with the intent's key, "stale", so the returned page carries the expiry
        // message.
        assertTrue(page(details).contains("Your session has expired"));
    }

    // ---- the screens as the user reaches them

    /** Login, then the Ignite tile of the parent home. */
    private static Activity menu(String userid, String pin) {
        Activity home = login(userid, pin);
        Activity menu = tile(home, R.id.linearLayoutIgnite);
        assertEquals(IgniteMenuActivity.class, menu.getClass());
        return menu;
    }

    private static Activity startTest(Activity menu, String id) {
        ((EditText) menu.findViewById(R.id.editTxtTestID)).setText(id);
        ((IgniteMenuActivity) menu).onStartTest(null);
        return next(menu);
    }

    /** Start on the test intro: the question screen, once its first reply is in. */
    private static Activity begin(Activity intro) {
        ((IgniteTestIntroActivity) intro).onStartTest(null);
        Activity question = next(intro);
        assertTrue(intro.isFinishing());
        // The wait ends on question text or on the screen finishing, since closed or timed-out
        // tests finish without text.
        assertTrue(until(() -> !text(question, R.id.txtViewQuestion).isEmpty() || question.isFinishing()));
        return question;
    }

    private static List<String> options(Activity question) {
        List<String> list = new ArrayList<>();
        ViewGroup group = question.findViewById(R.id.radioGroupAnswers);
        for (int i = 0; i < group.getChildCount(); i++) list.add(((RadioButton) group.getChildAt(i)).getText().toString());
        return list;
    }

    private static void pick(Activity question, String option) {
        ViewGroup group = question.findViewById(R.id.radioGroupAnswers);
        for (int i = 0; i < group.getChildCount(); i++)
            if (((RadioButton) group.getChildAt(i)).getText().toString().equals(option)) {
                group.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError("no option " + option);
    }

    /** Picks the option, submits and confirms; waits for the counter of the next question. */
    private static void answer(Activity question, String option, String nextCounter) {
        pick(question, option);
        ((IgniteQuestionActivity) question).onSubmitAnswer(null);
        yes();
        assertTrue(until(() -> text(question, R.id.txtViewQuestionOutOf).equals(nextCounter)));
        // Submit is visible again and ready for the next question.
        assertEquals(View.VISIBLE, question.findViewById(R.id.buttonSubmitAnswer).getVisibility());
    }

    /** Yes on the "are you sure" dialog. */
    private static void yes() {
        assertTrue(asked());
        // The positive button of the latest dialog is clicked; asked first checks it is the
        // confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Whether the "are you sure" dialog is up (the progress dialog is an AlertDialog too). */
    private static boolean asked() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The progress dialog is an AlertDialog too, so the message is compared; String.valueOf
        // turns a null message into "null", which never matches.
        return dialog != null && dialog.isShowing() && "Are you sure?".equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    /** Submits the exam answer on screen and waits for the question the app then moves to. */
    private static void submit(IgniteExamQuestionActivity exam, String nextQuestion) {
        exam.onSubmitAnswer(null);
        yes();
        // Success means the next question's text, the success toast and an emptied text box.
        assertTrue(until(() -> text(exam, R.id.txtViewQuestion).equals(nextQuestion)));
        assertEquals("Answer submitted", toast());
        assertEquals("", text(exam, R.id.editTxtResponseText));
    }

    /** The camera's answer: it wrote a photo of that size to the Uri the app gave it. */
    private static void photo(IgniteExamQuestionActivity exam, int page, int width, int height) {
        if (page == 1) exam.onTakePhotoPage1(null);
        else exam.onTakePhotoPage2(null);
        // The app started the camera for a result; the intent carries the output Uri where the
        // photo goes.
        Intent camera = shadowOf(exam).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Size hints on that Uri make decoding it give a bitmap of the given width and height.
        ShadowBitmapFactory.provideWidthAndHeightHints(output, width, height);
        // RESULT_OK arrives with no data, as happens when the photo is written to EXTRA_OUTPUT.
        shadowOf(exam).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, exam.findViewById(page == 1 ? R.id.photoViewAnswer1 : R.id.photoViewAnswer2).getVisibility());
    }

    private static void assertLocked(Activity exam) {
        // In the locked state, text is disabled, Submit and both photo buttons are gone, and
        // Delete and page 1 are shown.
        assertFalse(exam.findViewById(R.id.editTxtResponseText).isEnabled());
        assertEquals(View.GONE, exam.findViewById(R.id.buttonSubmitAnswer).getVisibility());
        assertEquals(View.VISIBLE, exam.findViewById(R.id.buttonDeleteAnswer).getVisibility());
        assertEquals(View.GONE, exam.findViewById(R.id.buttonTakePhoto1).getVisibility());
        assertEquals(View.GONE, exam.findViewById(R.id.buttonTakePhoto2).getVisibility());
        assertEquals(View.VISIBLE, exam.findViewById(R.id.photoViewAnswer1).getVisibility());
    }

    private static Activity results(Activity menu, boolean tests) {
        if (tests) ((IgniteMenuActivity) menu).onTestResults(null);
        else ((IgniteMenuActivity) menu).onExamResults(null);
        Activity results = next(menu);
        // The wait ends when the table shows or on the empty toast; its result is not asserted, so
        // callers check what they need.
        until(() -> results.findViewById(R.id.tableLayoutResults).isShown() || "No results found".equals(toast()));
        return results;
    }

    /** The row of a result in a newly opened results list, or null. */
    private static String result(Activity menu, boolean tests, String id) {
        return result(results(menu, tests), id);
    }

    private static String result(Activity results, String id) {
        // The first row whose id cell matches; the header row starts with "ID|", so it never
        // matches a numeric id.
        for (String row : table(results, R.id.tableLayoutResults)) if (row.startsWith(id + "|")) return row;
        return null;
    }

    /** "id|subject", attempted on that many days ago (date and time), "marks/outof". */
    private static void assertResult(String row, String idAndSubject, int daysAgo, String marks) {
        // The expected date is daysAgo days before today in dd-MM-yyyy; Pattern.quote keeps "."
        // and "/" in marks such as 11.5/15 literal.
        String day = LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        assertTrue(row, row != null && row.matches(Pattern.quote(idAndSubject + "|" + day)
                + " \\d\\d:\\d\\d\\|" + Pattern.quote(marks)));
    }

    private static TableRow row(Activity results, String id) {
        TableLayout table = results.findViewById(R.id.tableLayoutResults);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(id)) return row;
        }
        throw new AssertionError("no result " + id);
    }

    /** A table built in code as "cell|cell|..." rows. */
    private static List<String> table(Activity a, int id) {
        List<String> rows = new ArrayList<>();
        TableLayout table = a.findViewById(id);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            List<String> cells = new ArrayList<>();
            // Cells are joined with "|", so a row reads like "Medium|English".
            for (int j = 0; j < row.getChildCount(); j++) cells.add(((TextView) row.getChildAt(j)).getText().toString());
            rows.add(String.join("|", cells));
        }
        return rows;
    }

    // ---- what the server holds and serves

    /** The page the details screen's WebView posts for: the same body, joined as the screen joins it. */
    private static String page(Activity details) {
        Intent in = details.getIntent();
        SharedPreferences p = prefs();
        // The body is built from the intent extras and the login preferences, with values left
        // unencoded.
        String body = "userid=" + p.getString("userid", null) + "&apikey=" + in.getStringExtra("apikey")
                + "&instituteid=" + p.getString("instituteid", null) + "&studentid=" + in.getStringExtra("studentid")
                + "&id=" + in.getStringExtra("id") + "&ignitetype=" + in.getStringExtra("ignitetype")
                + "&ignitetestimagespath=" + p.getString("ignitetestimagespath", null)
                + "&igniteexamimagespath=" + p.getString("igniteexamimagespath", null)
                + "&igniteexamresponseimagespath=" + p.getString("igniteexamresponseimagespath", null);
        try {
            // The POST goes to restapipath followed by ignite/getResultDetails_v1.php.
            HttpURLConnection c = (HttpURLConnection) new URL(p.getString("restapipath", null) + "ignite/getResultDetails_v1.php").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // The output stream is closed before reading, which completes the request body.
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Checked exceptions are wrapped, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The details page of one of the logged-in student's results. */
    private static String details(Activity menu, String type, String id) {
        return page(open(intent(IgniteResultDetailsActivity.class, apikey(menu)).putExtra("ignitetype", type)
                .putExtra("studentid", prefs().getString("userid", null)).putExtra("id", id)));
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A status other than 200 fails here, before any bytes are read.
        assertEquals(HttpURLConnection.HTTP_OK, c.getResponseCode());
        return c.getInputStream().readAllBytes();
    }

    /** The id of S200's stored answer to an exam question. */
    private static String response(int questionid) throws Exception {
        // The server's database is queried directly, with the student fixed as S200 in the SQL.
        try (PreparedStatement ps = server().db.prepareStatement(
                "SELECT responseid FROM igniteresponses WHERE questionid = ? AND studentid = 'S200'")) {
            ps.setInt(1, questionid);
            ResultSet rs = ps.executeQuery();
            // Null when there is no row; if there are several, the first one the query returns.
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
