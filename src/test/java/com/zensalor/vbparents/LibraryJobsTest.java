/*
 * Robolectric tests drive the library screens end to end, checking what the screens show, the
 * toasts they raise, the screens they start and, through SQL, the rows left in the bookloans
 * table. Each test logs in as a staff member or a parent through TestSupport and clicks through
 * from a home screen. Navigation runs through go, which taps a button by its shown text, and
 * opened, which takes the next started intent and builds that activity with a Robolectric
 * controller. The controller is kept in a static map so back can later pause and resume the
 * screen. Tests share the database, and one of them deletes the loan it makes in a finally block.
 */
package com.zensalor.vbparents;

import static com.zensalor.vbparents.TestSupport.apikey;
import static com.zensalor.vbparents.TestSupport.choose;
import static com.zensalor.vbparents.TestSupport.drain;
import static com.zensalor.vbparents.TestSupport.findClickable;
import static com.zensalor.vbparents.TestSupport.login;
import static com.zensalor.vbparents.TestSupport.s;
import static com.zensalor.vbparents.TestSupport.screen;
import static com.zensalor.vbparents.TestSupport.sql;
import static com.zensalor.vbparents.TestSupport.text;
import static com.zensalor.vbparents.TestSupport.toast;
import static com.zensalor.vbparents.TestSupport.until;
import static com.zensalor.vbparents.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

/** The library jobs, from the staff Home tab and the parent home. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    /**
     * Formats dates as two-digit day, two-digit month and four-digit year joined by dashes, so
     * expected issue and return dates can be compared as plain text with the details screen.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /**
     * Filled by opened() with each screen it builds, keyed by the activity, so back() can drive
     * that screen's lifecycle again; a screen not opened through opened() has no entry here.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    // the counts: books out on loan of all books, and mine; they match the loan list
    @Test
    public void staffSeesLibraryCounts() {
        // The issued-books text fills in after the screen opens, so the test waits for it before
        // comparing.
        Activity library = staffLibrary();
        TextView issued = library.findViewById(R.id.textViewIssuedBooks);
        assertTrue(until(() -> issued.getText().length() > 0));
        assertEquals(s(R.string.issuedtome, 1), text(library, R.id.textViewIssuedToMe));
        // The loan list's own adapter gives the number of books on loan, so the count on the
        // library home is checked against that list rather than a fixed number.
        Activity list = go(library, R.string.issuedbookstitle);
        AutoCompleteTextView loans = list.findViewById(R.id.txtViewBookDetails);
        assertTrue(until(() -> loans.getAdapter() != null));
        // The issued-books text is formatted from two numbers: the loan list's entry count and 11,
        // the same 11 the book search reports as books found.
        assertEquals(s(R.string.issuedbooks, loans.getAdapter().getCount(), 11), issued.getText().toString());
    }

    // a book found by its text, its details and its loan (overdue, held by a student)
    @Test
    public void staffFindsABookAndSeesItsDetails() {
        Activity search = go(staffLibrary(), R.string.searchbookstitle);
        AutoCompleteTextView books = search.findViewById(R.id.txtViewBookDetails);
        assertTrue(until(() -> books.getAdapter() != null));
        // The search field's hint carries the number of books found, 11 here.
        assertEquals(s(R.string.booksfound, 11), books.getHint().toString());
        Activity details = pick(search, books, "Malgudi Days - R. K. Narayan - ACC-1003");
        String shown = screen(details);
        // Title and author sit on separate lines, the author prefixed with a dash, so both are
        // checked in one search of the screen text.
        assertTrue(shown, shown.contains("Malgudi Days\n- R. K. Narayan\n"));
        // Each field is matched with a trailing newline so that only a whole line matches, not a
        // prefix of a longer value.
        for (String field : new String[]{"ACC-1003", "R2", "3rd", "256", "Indian Thought Publications", "Mysore 1943", "823 NAR",
                "BL-303", "20-07-2020", "199", "Donation", "Cover repaired"})
            assertTrue(field, shown.contains(field + "\n"));
        assertTrue(details.findViewById(R.id.linearLayoutIssuedTo).isShown());
        assertFalse(details.findViewById(R.id.linearLayoutIssueTo).isShown());
        // Worked numbers: issued 40 days ago and due 26 days ago gives a 14-day loan, the same
        // period the issue tests expect as today plus 14.
        assertEquals(LocalDate.now().minusDays(40).format(DAY), text(details, R.id.txtViewIssueDate));
        assertEquals(LocalDate.now().minusDays(26).format(DAY), text(details, R.id.txtViewReturnDate));
        // The due date lies 26 days in the past, and the screen shows it in red.
        assertEquals(Color.RED, ((TextView) details.findViewById(R.id.txtViewReturnDate)).getCurrentTextColor());
        assertEquals(s(R.string.studentname), text(details, R.id.txtViewIssuedNameType));
        assertEquals("Diya Mehta", text(details, R.id.txtViewIssuedName));
        // the holder opens the student's record
        drain();
        // Clicking the holder's row starts the student record with the holder's id as the
        // studentid extra.
        details.findViewById(R.id.linearLayoutIssedToName).performClick();
        Intent started = shadowOf(details).getNextStartedActivity();
        assertEquals(StudentDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("S201", started.getStringExtra("studentid"));
    }

    // a scanned book label opens the book
    @Test
    public void staffScansABookToOpenIt() {
        // The scan button on the library home opens ScanActivity with the book-details search
        // type, checked on the next line.
        ScanActivity scan = (ScanActivity) go(staffLibrary(), R.string.scanbook);
        assertEquals("searchtypebookdetails", scan.getIntent().getStringExtra("searchtype"));
        // Feeds the book label to the scanner's detector as if it had been read from the camera.
        scan.barcodeDetector.deliver("B1005");
        // The scanner starts the book details and finishes itself, so both the new screen and
        // isFinishing are checked.
        Activity details = opened(scan);
        assertTrue(scan.isFinishing());
        assertEquals("B1005", details.getIntent().getStringExtra("bookid"));
        assertTrue(until(() -> screen(details).contains("Shyamchi Aai\n- Sane Guruji\n")));
        // This book is on the shelf, so the issue-to panel is shown.
        assertTrue(details.findViewById(R.id.linearLayoutIssueTo).isShown());
    }

    // a book on the shelf lent to a student picked in the student search
    @Test
    public void staffIssuesABookToAStudent() {
        Activity details = book(staffLibrary(), "Wings of Fire - A. P. J. Abdul Kalam - ACC-1007");
        Activity search = go(details, R.string.issuetostudent);
        assertEquals(s(R.string.issuebook), text(search, R.id.txtViewSearchTitle));
        // The student list is only loaded after Search is tapped, so the test then waits for a
        // non-empty adapter.
        tap(search, R.string.search);
        AutoCompleteTextView names = search.findViewById(R.id.txtViewStudentName);
        assertTrue(until(() -> names.getAdapter() != null && names.getAdapter().getCount() > 0));
        choose(names, "Diya Mehta - S201");
        // The confirmation names the chosen student, and answering Yes makes the loan and closes
        // the search screen.
        answerYes(s(R.string.areyousureissuebook, "Diya Mehta"));
        assertTrue(until(search::isFinishing));
        assertEquals(s(R.string.bookissued), toast());
        // The details screen is paused and resumed as if the user came back to it, after which it
        // shows the new holder.
        back(details);
        assertTrue(until(() -> "Diya Mehta".equals(text(details, R.id.txtViewIssuedName))));
        assertEquals(LocalDate.now().format(DAY), text(details, R.id.txtViewIssueDate));
        // A new loan is due 14 days after today.
        assertEquals(LocalDate.now().plusDays(14).format(DAY), text(details, R.id.txtViewReturnDate));
    }

    // a book on the shelf lent to a staff member picked in the teacher search
    @Test
    public void staffIssuesABookToAStaffMember() {
        Activity details = book(staffLibrary(), "The Jungle Book - Rudyard Kipling - ACC-1008");
        Activity search = go(details, R.string.issuetostaff);
        assertEquals(s(R.string.issuebook), text(search, R.id.txtViewSearchTitle));
        // The book id travels with the issue-to-staff button's intent into the teacher search,
        // where picking a teacher asks for confirmation.
        pickTeacher(search, "Ravi Patil");
        answerYes(s(R.string.areyousureissuebook, "Ravi Patil"));
        assertTrue(until(search::isFinishing));
        assertEquals(s(R.string.bookissued), toast());
        back(details);
        assertTrue(until(() -> "Ravi Patil".equals(text(details, R.id.txtViewIssuedName))));
        assertEquals(s(R.string.teachername), text(details, R.id.txtViewIssuedNameType));
        // Once lent, the issue-to panel is hidden again.
        assertFalse(details.findViewById(R.id.linearLayoutIssueTo).isShown());
        drain();
        details.findViewById(R.id.linearLayoutIssedToName).performClick();
        Intent started = shadowOf(details).getNextStartedActivity();
        assertEquals(TeacherDetailsActivity.class.getName(), started.getComponent().getClassName());
        // For a staff holder the holder row opens the teacher record with the teacherid extra
        // instead of a student record.
        assertEquals("T101", started.getStringExtra("teacherid"));
    }

    // a book lent to the staff member whose id card is scanned from the teacher search (an unknown card first)
    @Test
    public void staffIssuesABookByScanningAnIdCard() throws Exception {
        Activity library = staffLibrary();
        // The teacher search is opened directly with the book id and the staff-issue search type,
        // both of which its Scan button passes on to the scanner.
        Activity search = TestSupport.open(TestSupport.intent(SearchTeachersActivity.class, apikey(library))
                .putExtra("bookid", "B1011").putExtra("searchtype", "searchtypeteacherissuebook"));
        ScanActivity scan = (ScanActivity) go(search, R.string.scan);
        assertEquals("B1011", scan.getIntent().getStringExtra("bookid"));
        assertEquals("searchtypeteacherissuebook", scan.getIntent().getStringExtra("searchtype"));
        // an unknown id card: the scanner says so and scans on
        scan.barcodeDetector.deliver("T999");
        // An unknown card only raises the idnotfound toast; the scanner stays open for the next
        // card.
        assertTrue(until(() -> s(R.string.idnotfound).equals(toast())));
        assertFalse(scan.isFinishing());
        scan.barcodeDetector.deliver("T102");
        answerYes(s(R.string.areyousureissuebook, "Meera Joshi"));
        assertTrue(until(scan::isFinishing));
        assertEquals(s(R.string.bookissued), toast());
        // The open loan row, one with no returned date, holds the scanned card's id as issueid.
        assertEquals("T102", value("SELECT issueid FROM bookloans WHERE bookid = 'B1011' AND returneddate IS NULL"));
    }

    // a second id card seen while the first one is looked up is passed over: the book goes to the first card's holder
    @Test
    public void secondIdCardDuringALookupIsPassedOver() throws Exception {
        Activity library = staffLibrary();
        Activity search = TestSupport.open(TestSupport.intent(SearchTeachersActivity.class, apikey(library))
                .putExtra("bookid", "B1006").putExtra("searchtype", "searchtypeteacherissuebook"));
        ScanActivity scan = (ScanActivity) go(search, R.string.scan);
        try {
            // Two cards arrive back to back; the second comes while the first is still being
            // looked up.
            scan.barcodeDetector.deliver("T102");
            scan.barcodeDetector.deliver("T101");
            // Only one confirmation is answered, and it names the first card's holder.
            answerYes(s(R.string.areyousureissuebook, "Meera Joshi"));
            assertTrue(until(scan::isFinishing));
            assertEquals("T102", value("SELECT issueid FROM bookloans WHERE bookid = 'B1006' AND returneddate IS NULL"));
        } finally {
            // Deletes every loan row for this book, whether or not the asserts passed, so the book
            // is back on the shelf for later tests.
            sql("DELETE FROM bookloans WHERE bookid = 'B1006'");
        }
    }

    // a book back on time: confirmed, and the book is on the shelf again
    @Test
    public void staffTakesABookBackOnTime() {
        Activity list = go(staffLibrary(), R.string.issuedbookstitle);
        AutoCompleteTextView loans = list.findViewById(R.id.txtViewBookDetails);
        assertTrue(until(() -> loans.getAdapter() != null));
        Activity details = pick(list, loans, "Malgudi Days - R. K. Narayan - ACC-1009");
        assertEquals("Kabir Rao", text(details, R.id.txtViewIssuedName));
        // This loan is not overdue, so Return asks for confirmation straight from the details
        // screen instead of opening the fine screen.
        tap(details, R.string.returnbook);
        answerYes(s(R.string.areyousurereturnbook));
        // After the return the details screen finishes and starts a fresh details screen for the
        // same book, which is what the following checks read.
        Activity again = opened(details);
        assertTrue(details.isFinishing());
        assertEquals(s(R.string.bookreturned), toast());
        assertTrue(until(() -> again.findViewById(R.id.linearLayoutIssueTo).isShown()));
        assertFalse(again.findViewById(R.id.linearLayoutIssuedTo).isShown());
    }

    // a late book back: the late fine is shown, collected and stored with the return
    @Test
    public void staffTakesALateBookBackWithTheFine() throws Exception {
        Activity details = book(staffLibrary(), "Gitanjali - Rabindranath Tagore - ACC-1010");
        // This loan is overdue, and its due date shows in red, which is why Return opens the fine
        // screen on the next line.
        assertEquals(Color.RED, ((TextView) details.findViewById(R.id.txtViewReturnDate)).getCurrentTextColor());
        Activity fine = go(details, R.string.returnbook);
        assertEquals(ReturnBookActivity.class, fine.getClass());
        // The fine screen states the late fine, 6 here.
        assertTrue(screen(fine).contains(s(R.string.latefine, 6)));
        tap(fine, R.string.returnbook);
        answerYes(s(R.string.areyousurereturnbook));
        assertTrue(until(fine::isFinishing));
        assertEquals(s(R.string.bookreturned), toast());
        back(details);
        assertTrue(until(() -> details.findViewById(R.id.linearLayoutIssueTo).isShown()));
        // The fine is stored on the loan row closed today, found by a returned date equal to
        // CURRENT_DATE.
        assertEquals("6", value("SELECT latefine FROM bookloans WHERE bookid = 'B1010' AND returneddate = CURRENT_DATE"));
    }

    // the librarian's lists: every book on loan, and the overdue ones
    @Test
    public void staffListsBooksOnLoanAndOverdue() {
        Activity list = go(staffLibrary(), R.string.issuedbookstitle);
        assertEquals(s(R.string.issuedbookstitle), list.getTitle().toString());
        AutoCompleteTextView loans = list.findViewById(R.id.txtViewBookDetails);
        AutoCompleteTextView overdue = list.findViewById(R.id.txtViewOverdueBookDetails);
        assertTrue(until(() -> overdue.getAdapter() != null));
        // Each list is flattened to one entry per line by entries(), so contains checks with a
        // trailing newline match whole entries.
        String all = entries(loans.getAdapter()), late = entries(overdue.getAdapter());
        assertTrue(all, all.contains("Wings of Fire - A. P. J. Abdul Kalam - ACC-1001\n"));
        assertTrue(all, all.contains("The Jungle Book - Rudyard Kipling - ACC-1002\n"));
        assertTrue(late, late.contains("Wings of Fire - A. P. J. Abdul Kalam - ACC-1001\n"));
        assertTrue(late, late.contains("Malgudi Days - R. K. Narayan - ACC-1003\n"));
        // ACC-1002 is on loan but not overdue, so it is in the full list only.
        assertFalse(late, late.contains("ACC-1002"));
        // ACC-1004 and ACC-1005 are not on loan and must be absent from the full list.
        assertFalse(all, all.contains("ACC-1004") || all.contains("ACC-1005"));
        // The overdue field's hint holds the overdue count, taken here from its own adapter.
        assertEquals(s(R.string.booksfound, overdue.getAdapter().getCount()), overdue.getHint().toString());
        Activity details = pick(list, overdue, "Wings of Fire - A. P. J. Abdul Kalam - ACC-1001");
        assertEquals("B1001", details.getIntent().getStringExtra("bookid"));
        assertEquals("Aarav Shah", text(details, R.id.txtViewIssuedName));
    }

    // a parent's library: the child's count and books on loan; the book opens view-only
    @Test
    public void parentListsBooksOnLoanToMe() {
        Activity library = parentLibrary();
        // The parent's count loads after the screen opens, so the test waits for it to read one
        // book.
        assertTrue(until(() -> s(R.string.issuedtome, 1).equals(text(library, R.id.textViewIssuedToMe))));
        Activity list = go(library, R.string.issuedtometitle);
        assertEquals(s(R.string.issuedtometitle), list.getTitle().toString());
        AutoCompleteTextView loans = list.findViewById(R.id.txtViewBookDetails);
        AutoCompleteTextView overdue = list.findViewById(R.id.txtViewOverdueBookDetails);
        assertTrue(until(() -> overdue.getAdapter() != null));
        // Both lists equal exactly one entry, so the parent sees only the child's loan and nothing
        // else.
        assertEquals("Wings of Fire - A. P. J. Abdul Kalam - ACC-1001\n", entries(loans.getAdapter()));
        assertEquals("Wings of Fire - A. P. J. Abdul Kalam - ACC-1001\n", entries(overdue.getAdapter()));
        // For a parent the books-found count comes as a toast rather than a field hint.
        assertEquals(s(R.string.booksfound, 1), toast());
        Activity details = pick(list, loans, "Wings of Fire - A. P. J. Abdul Kalam - ACC-1001");
        assertTrue(screen(details).contains("Wings of Fire\n"));
        // A parent sees the book with neither the issued-to nor the issue-to panel, so nothing can
        // be lent or taken back from here.
        assertFalse(details.findViewById(R.id.linearLayoutIssuedTo).isShown());
        assertFalse(details.findViewById(R.id.linearLayoutIssueTo).isShown());
    }

    // a book that went out meanwhile is not lent again; a book not on loan is not taken back
    @Test
    public void bookOnLoanIsNotIssuedTwice() throws Exception {
        Activity library = staffLibrary();
        // B1003 is already out to the student S201, as the details test shows, so this issue must
        // fail.
        Activity search = TestSupport.open(TestSupport.intent(SearchTeachersActivity.class, apikey(library))
                .putExtra("bookid", "B1003").putExtra("searchtype", "searchtypeteacherissuebook"));
        pickTeacher(search, "Meera Joshi");
        answerYes(s(R.string.areyousureissuebook, "Meera Joshi"));
        // A failed issue raises the fatalerror toast and keeps the search open.
        assertTrue(until(() -> s(R.string.fatalerror).equals(toast())));
        assertFalse(search.isFinishing());
        // The existing loan row is left as it was.
        assertEquals("S201", value("SELECT issueid FROM bookloans WHERE bookid = 'B1003' AND returneddate IS NULL"));

        // B1005 is on the shelf, as the scan test shows, so a return for it has no open loan to
        // close.
        ReturnBookActivity late = (ReturnBookActivity) TestSupport.open(TestSupport.intent(ReturnBookActivity.class, apikey(library))
                .putExtra("bookid", "B1005").putExtra("latefine", 4));
        ShadowToast.reset();
        tap(late, R.string.returnbook);
        answerYes(s(R.string.areyousurereturnbook));
        assertTrue(until(() -> s(R.string.fatalerror).equals(toast())));
        // The failed return leaves the fine screen open.
        assertFalse(late.isFinishing());
    }

    // an unknown book label (scanned by a parent): the details screen says so and stays empty
    @Test
    public void unknownBookLabelShowsAnError() {
        ScanActivity scan = (ScanActivity) go(parentLibrary(), R.string.scanbook);
        scan.barcodeDetector.deliver("B9999");
        // The details screen still opens for the unknown label, then reports the failure.
        Activity details = opened(scan);
        assertTrue(until(() -> s(R.string.fatalerror).equals(toast())));
        // The title field stays empty because no book was loaded.
        assertEquals("", text(details, R.id.txtViewTitle));
    }

    // the loan list of all books needs the issue function; a parent is refused it
    @Test
    public void parentIsRefusedTheLoanListOfAllBooks() {
        Activity list = go(parentLibrary(), R.string.issuedbookstitle);
        // The loan list of all books finishes at once for a parent, with the notauthorized toast.
        assertTrue(list.isFinishing());
        assertEquals(s(R.string.notauthorized), toast());
    }

    // a stale session (999): the library screens send the user back to login
    @Test
    public void staleSessionGoesToLogin() {
        // Logs in once so a session exists; both screens below are then opened with the key
        // "stale" instead of the real one.
        login("T100", "1111");
        for (Intent intent : new Intent[]{TestSupport.intent(LibraryHomeActivity.class, "stale"),
                TestSupport.intent(BookDetailsActivity.class, "stale").putExtra("bookid", "B1001")}) {
            drain();
            // Toasts are cleared before each screen so the invalidsession check sees only that
            // screen's toast.
            ShadowToast.reset();
            Activity a = TestSupport.open(intent);
            assertTrue(until(a::isFinishing));
            assertEquals(s(R.string.invalidsession), toast());
            // The finishing screen starts LoginActivity.
            assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // the home icon of the library screens takes a parent to the parent home (the staff home refuses them)
    @Test
    public void homeIconTakesAParentHome() {
        Activity library = parentLibrary();
        String key = apikey(library);
        // Four library screens are tried in turn; the library home is reopened from its own
        // intent, and the issued-books list gets the issued-to-me search type so a parent may open
        // it.
        for (Intent intent : new Intent[]{library.getIntent(), TestSupport.intent(SearchBooksActivity.class, key),
                TestSupport.intent(BookDetailsActivity.class, key).putExtra("bookid", "B1001"),
                TestSupport.intent(IssuedBooksActivity.class, key).putExtra("booksearchtype", "booksearchtypeissuedtome")}) {
            Activity a = TestSupport.open(intent);
            drain();
            // Robolectric clicks the home item of the options menu.
            shadowOf(a).clickMenuItem(R.id.action_home);
            Activity home = opened(a);
            assertEquals(ParentsHomeActivity.class, home.getClass());
            // The parent home opened by the icon stays open.
            assertFalse(home.isFinishing());
        }
    }

    // ---- helpers ----

    /** Staff Home tab -> Library tile (as T100). */
    private static Activity staffLibrary() {
        drain();
        Activity home = login("T100", "1111");
        // The library tile on the staff Home tab is not there at once after login, so the test
        // waits for it; the parent home below finds its tile directly.
        assertTrue(until(() -> home.findViewById(R.id.linearLayoutLibrary) != null));
        drain();
        home.findViewById(R.id.linearLayoutLibrary).performClick();
        return opened(home);
    }

    /** Parent home -> Library tile (as S200). */
    private static Activity parentLibrary() {
        drain();
        Activity home = login("S200", "4444");
        drain();
        home.findViewById(R.id.linearLayoutLibrary).performClick();
        return opened(home);
    }

    /** Library home -> Search books -> the book picked, its details loaded. */
    private static Activity book(Activity library, String text) {
        Activity search = go(library, R.string.searchbookstitle);
        AutoCompleteTextView books = search.findViewById(R.id.txtViewBookDetails);
        assertTrue(until(() -> books.getAdapter() != null));
        // Returns the details screen only once its fields are loaded, through pick().
        return pick(search, books, text);
    }

    /** Picks the dropdown entry and returns the book details screen it opens, loaded. */
    private static Activity pick(Activity from, AutoCompleteTextView field, String text) {
        drain();
        choose(field, text);
        Activity details = opened(from);
        // Waits until both the title and the accession number have text, so callers can read any
        // field of the details without waiting again.
        assertTrue(until(() -> text(details, R.id.txtViewTitle).length() > 0 && text(details, R.id.txtViewAccessionNo).length() > 0));
        return details;
    }

    /** The teacher search: Search, then the teacher picked from the dropdown. */
    private static void pickTeacher(Activity search, String name) {
        tap(search, R.string.search);
        AutoCompleteTextView names = search.findViewById(R.id.txtViewTeacherName);
        // The teacher list fills after Search is tapped, so the dropdown is chosen from only once
        // it has entries.
        assertTrue(until(() -> names.getAdapter() != null && names.getAdapter().getCount() > 0));
        choose(names, name);
    }

    /** Taps the button and opens the screen it starts. */
    private static Activity go(Activity from, int button) {
        drain();
        tap(from, button);
        // Whatever screen the tap starts is built and returned, so a button that starts no screen
        // fails the assert in opened().
        return opened(from);
    }

    /** Waits for the screen the activity starts (passing over Dexter's permission screen) and opens it as Android would;
     *  the screen is kept for back(). */
    private static Activity opened(Activity from) {
        // A one-element array holds the intent because the lambda passed to until can only assign
        // into an effectively final holder.
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes each started intent off the queue; intents for the
        // permission library's classes are taken and dropped, so waiting goes on until another
        // screen is started.
        assertTrue(from.getClass().getSimpleName() + " started no screen",
                until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                        && !started[0].getComponent().getClassName().startsWith("com.karumi.dexter")));
        try {
            // The activity class is loaded by the name in the intent's component; an unknown name
            // is rethrown as IllegalStateException.
            Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the new activity through create, start and resume, so the returned
            // screen is ready for clicks and field reads.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started[0]).setup();
            // Stored so back() can later pause and resume this same screen.
            screens.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user comes back to the screen (it pauses and resumes). */
    private static void back(Activity a) {
        // Pausing then resuming runs the screen's resume handling again, which is how the tests
        // make a details screen show a loan made elsewhere.
        screens.get(a).pause().resume();
    }

    private static void tap(Activity a, int text) {
        // Finds, under the window's root view, a clickable view that shows the string, so buttons
        // are found by their text rather than by id.
        View v = findClickable(a.getWindow().getDecorView(), s(text));
        assertNotNull("no view shows " + s(text), v);
        v.performClick();
        // The condition is already true and the result is ignored; the call is there only for what
        // until does before returning.
        until(() -> true);
    }

    /** Waits for the confirmation with the message and answers Yes. */
    private static void answerYes(String message) {
        // Waits until the latest dialog shows exactly this message; String.valueOf turns the
        // dialog's message into a String for the equality check.
        assertTrue(message, until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Toasts are cleared before Yes is pressed so a later toast() reads only what the answer
        // produced.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String entries(ListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        // Every item is appended with its newline, so "ACC-1001\n" matches that whole entry but
        // not a longer accession number starting with the same text.
        for (int i = 0; i < adapter.getCount(); i++) sb.append(adapter.getItem(i)).append('\n');
        return sb.toString();
    }
}
