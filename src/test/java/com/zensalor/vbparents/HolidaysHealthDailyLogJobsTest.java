/*
 * Robolectric tests that log in as staff and drive the holiday calendar, height and weight entry,
 * and daily log screens, checking what each screen shows, its toasts, and rows in the test
 * server's database. Every test starts at login through TestSupport. It moves through bottom tabs,
 * tiles and buttons with tap and next, and waits on asynchronous requests with waitFor before
 * asserting. Tests that write rows do so on dates picked relative to today and delete those rows
 * by date in finally blocks. The private helpers at the end build the shared navigation paths and
 * read calendar events and database values directly.
 */
package com.zensalor.vbparents;

import static com.zensalor.vbparents.TestSupport.answerYes;
import static com.zensalor.vbparents.TestSupport.login;
import static com.zensalor.vbparents.TestSupport.next;
import static com.zensalor.vbparents.TestSupport.pickDate;
import static com.zensalor.vbparents.TestSupport.screen;
import static com.zensalor.vbparents.TestSupport.sql;
import static com.zensalor.vbparents.TestSupport.tap;
import static com.zensalor.vbparents.TestSupport.text;
import static com.zensalor.vbparents.TestSupport.tile;
import static com.zensalor.vbparents.TestSupport.toast;
import static com.zensalor.vbparents.TestSupport.until;
import static com.zensalor.vbparents.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

/** Holidays (staff Admin tab), health info and daily log (staff Home tab), each job from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HolidaysHealthDailyLogJobsTest {

    // the holiday menu from the Admin tab opens both holiday screens
    @Test
    public void holidayMenuOpensFromTheAdminTab() {
        Activity menu = holidayMenu("T100", "1111");
        assertEquals(menu.getString(R.string.holidaycalendartitle), menu.getTitle().toString());
        // The same menu activity starts both holiday screens, so the second tap goes to the menu
        // again and not to the view screen.
        Activity view = next(tap(menu, R.string.viewholidaycalendar));
        assertEquals(menu.getString(R.string.viewholidaycalendar), view.getTitle().toString());
        Activity edit = next(tap(menu, R.string.editholidaycalendar));
        assertEquals(menu.getString(R.string.editholidaycalendar), edit.getTitle().toString());
    }

    // a class's holidays on the calendar; a tap on a day tells what it is
    @Test
    public void staffViewsTheHolidayCalendar() throws Exception {
        Activity a = holidays(holidayMenu("T100", "1111"), "Marathi", "6");
        // The expected holiday sits a fixed ten days after today, so this assertion holds on
        // whatever day the test runs.
        LocalDate sportsDay = LocalDate.now().plusDays(10);
        assertEquals("Sports Day", event(a, sportsDay));
        // No day has been tapped yet, so the details line still shows its prompt.
        assertEquals(a.getString(R.string.clicktoviewattendancedetails), text(a, R.id.txtViewEventDetails));
        assertTrue(a.findViewById(R.id.txtViewMonth).isShown());
        // Robolectric cannot touch a single calendar cell, so tapDay calls the calendar's own
        // day-click callback instead.
        tapDay(a, sportsDay);
        assertEquals("Sports Day", text(a, R.id.txtViewEventDetails));
        // The next day has no event, so the details line shows the working-day text.
        tapDay(a, sportsDay.plusDays(1));
        assertEquals(a.getString(R.string.workingday), text(a, R.id.txtViewEventDetails));
        // another standard: the loaded holidays go until asked for again
        tap(a.findViewById(R.id.linearLayoutStandard), "5");
        // A change of standard clears the loaded events and hides the month label until View
        // Holidays is tapped again.
        assertNull(event(a, sportsDay));
        assertFalse(a.findViewById(R.id.txtViewMonth).isShown());
    }

    // a date marked as holiday for every class (none chosen), then as working day for one class
    @Test
    public void staffMarksAHolidayThenAWorkingDay() throws Exception {
        Activity menu = holidayMenu("T100", "1111");
        // A date three years ahead is not one of the holidays that the other assertions read.
        LocalDate date = LocalDate.now().plusYears(3);
        try {
            Activity edit = next(tap(menu, R.string.editholidaycalendar));
            pickDate(edit, date);
            // No medium or standard is chosen, so the update is written for every class; the count
            // of four below is one row per class.
            tap(edit, R.string.holiday);
            ((EditText) edit.findViewById(R.id.editTxtDescription)).setText("Flood closure");
            tap(edit, R.string.update);
            waitFor(() -> edit.getString(R.string.calendarupdated).equals(toast()));
            // A successful update empties the description field.
            assertEquals("", text(edit, R.id.editTxtDescription));
            assertEquals(4, count("SELECT COUNT(*) FROM holidays WHERE holidaydate = ? AND daytype = 'H'", date));
            assertEquals("Flood closure", event(holidays(menu, "English", "5"), date));

            // This second update narrows the change to one class, Marathi 6, and marks the date as
            // a working day.
            tap(edit.findViewById(R.id.linearLayoutMedium), "Marathi");
            tap(edit.findViewById(R.id.linearLayoutStandard), "6");
            tap(edit, R.string.workingday);
            // Both updates show the same toast text, so the first toast is cleared here or the
            // wait below would end at once.
            ShadowToast.reset();
            tap(edit, R.string.update);
            waitFor(() -> edit.getString(R.string.calendarupdated).equals(toast()));
            Activity marathi6 = holidays(menu, "Marathi", "6");
            assertEquals("Sports Day", event(marathi6, LocalDate.now().plusDays(10)));
            assertNull(event(marathi6, date));
            // Marathi 5 still has the holiday, so only the chosen class was changed.
            assertEquals("Flood closure", event(holidays(menu, "Marathi", "5"), date));

            // the attendance calendar of an English 5 student shows it too
            Activity home = login("S200", "4444");
            Activity attendance = tile(home, R.id.linearLayoutAttendance);
            // The student's attendance calendar loads its events asynchronously, so the test waits
            // for the date to appear rather than asserting at once.
            waitFor(() -> "Flood closure".equals(event(attendance, date)));
        } finally {
            // the attendance and timetable screens read the same table
            sql("DELETE FROM holidays WHERE instituteid = '1' AND holidaydate = ?", date);
        }
    }

    // height and weight: stored values shown, a student's entered and later deleted, the class stepped through
    @Test
    public void staffRecordsHeightAndWeight() throws Exception {
        Activity search = healthSearch("T100", "1111");
        // No date was picked on the search screen, so the entry screen loads today's stored
        // values.
        Activity today = next(tap(search, R.string.enteredithealthinfo));
        assertEquals(search.getString(R.string.enterheightweighttitle), today.getTitle().toString());
        // The stored height appearing in the field is the sign that the first student's record has
        // loaded.
        waitFor(() -> text(today, R.id.editTxtHeight).equals("132.5"));
        assertEquals("Aarav Shah", text(today, R.id.txtViewStudentName));
        assertEquals("29", text(today, R.id.editTxtWeight));

        // Twenty days back has no stored measurements, so the fields start empty.
        LocalDate date = LocalDate.now().minusDays(20);
        try {
            // The date is picked on the search screen, and each entry screen opened afterwards
            // uses it.
            pickDate(search, date);
            Activity a = next(tap(search, R.string.enteredithealthinfo));
            // An empty height field means nothing until the load has finished, so the test waits
            // for the progress dialog to close first.
            settled(a);
            assertEquals("Aarav Shah", text(a, R.id.txtViewStudentName));
            assertEquals("", text(a, R.id.editTxtHeight));
            ((EditText) a.findViewById(R.id.editTxtHeight)).setText("141");
            ((EditText) a.findViewById(R.id.editTxtWeight)).setText(" 33.5 ");
            // Saving sends the values and then moves the screen to the next student. The weight
            // was typed with spaces around it and is stored as "33.5", so it is trimmed.
            a.findViewById(R.id.buttonSave).performClick();
            waitFor(() -> text(a, R.id.txtViewStudentName).equals("Diya Mehta"));
            assertEquals(a.getString(R.string.heightweightsaved), toast());
            assertEquals("141/33.5", heightWeight("S200", date));
            // The next student's load must finish before Show Next is clicked, or the click would
            // act on a screen that is still loading.
            settled(a);
            // English 5 A holds two students, so stepping past the second ends the entry: the save
            // button and the fields are hidden.
            a.findViewById(R.id.buttonShowNext).performClick();
            assertEquals(a.getString(R.string.entrycomplete), text(a, R.id.txtViewStudentName));
            assertFalse(a.findViewById(R.id.buttonSave).isShown());
            assertFalse(a.findViewById(R.id.editTxtHeight).isShown());

            // A fresh entry screen for the same date and class loads the values saved above.
            Activity b = next(tap(search, R.string.enteredithealthinfo));
            waitFor(() -> text(b, R.id.editTxtHeight).equals("141"));
            assertEquals("33.5", text(b, R.id.editTxtWeight));
            b.findViewById(R.id.buttonDelete).performClick();
            // Delete asks for confirmation first; the row is removed only after Yes.
            answerYes(R.string.areyousure);
            waitFor(() -> text(b, R.id.txtViewStudentName).equals("Diya Mehta"));
            assertEquals(b.getString(R.string.heightweightdeleted), toast());
            assertNull(heightWeight("S200", date));
        } finally {
            sql("DELETE FROM heightweight WHERE instituteid = '1' AND measurementdate = ?", date);
        }
    }

    // the own log of a date, and another teacher's log through the teacher search
    @Test
    public void staffViewsOwnAndAnotherTeachersDailyLog() {
        Activity menu = dailyLogMenu("T100", "1111");
        // The Add Daily Log tile opens the screen that views the log; that screen is titled View
        // Daily Log.
        Activity own = next(tap(menu, R.string.adddailylog));
        assertEquals(menu.getString(R.string.viewdailylogtitle), own.getTitle().toString());
        assertTrue(own.findViewById(R.id.buttonAddDailyLog).isShown());
        // The teacher name line is hidden when staff view their own log.
        assertFalse(own.findViewById(R.id.txtViewName).isShown());
        pickDate(own, LocalDate.now().minusDays(1));
        waitFor(() -> screen(own).contains("Mauryan"));
        // Each entry is rendered as three labelled lines: class and division, subject, then the
        // log text.
        assertTrue(screen(own).contains(own.getString(R.string.standarddivision) + ": 6A\n"
                + own.getString(R.string.subject) + ": History\n"
                + own.getString(R.string.dailylogmenutitle) + ": The Mauryan empire, pages 40-44"));
        // A date 300 days back has no entries, so the screen shows the not-found message and drops
        // the entries it showed before.
        pickDate(own, LocalDate.now().minusDays(300));
        waitFor(() -> screen(own).contains(own.getString(R.string.nodailylogfound)));
        assertFalse(screen(own).contains("Mauryan"));

        Activity other = teacherLog(menu, "Ravi Patil");
        waitFor(() -> screen(other).contains("Fractions"));
        String shown = screen(other);
        assertTrue(shown, shown.contains("Ravi Patil"));
        assertTrue(shown, shown.contains(other.getString(R.string.subject) + ": English"));
        // The other teacher's entries appear ordered by division, with 5A before 5B.
        assertTrue(shown, shown.indexOf("5A") < shown.indexOf("5B"));
        assertFalse(other.findViewById(R.id.buttonAddDailyLog).isShown());
    }

    // an entry written with a preset comment, saved, then shown in the log of its date
    @Test
    public void staffAddsADailyLogEntryWithAPresetComment() {
        Activity menu = dailyLogMenu("T100", "1111");
        Activity log = next(tap(menu, R.string.adddailylog));
        LocalDate date = LocalDate.now().minusDays(5);
        pickDate(log, date);
        // The add screen takes the date picked on the log screen and shows it in ISO form, for
        // example 2024-03-07.
        Activity add = next(tap(log, R.string.adddailylog));
        assertEquals(date.toString(), text(add, R.id.editTxtDate));
        tap(add.findViewById(R.id.linearLayoutMedium), "English");
        tap(add.findViewById(R.id.linearLayoutStandard), "5");
        tap(add.findViewById(R.id.linearLayoutDivision), "B");
        // Subjects load only after medium, standard and division are all chosen, and the list
        // holds only that class's subjects.
        waitFor(() -> screen(add).contains("Mathematics"));
        assertFalse(screen(add).contains("History"));
        tap(add.findViewById(R.id.linearLayoutSubject), "Science");
        ((EditText) add.findViewById(R.id.editTxtLogText)).setText("Plants and their parts.");

        Activity pick = next(tap(add, R.string.pickcommentstitle));
        waitFor(() -> screen(pick).contains("Class work completed"));
        // Tapping a comment returns it as the screen's result and finishes the pick screen.
        tap(pick.findViewById(R.id.llCommentsList), "Homework not submitted by many");
        assertTrue(pick.isFinishing());
        // Robolectric does not pass a result from one activity to another by itself, so the
        // started intent, result code and data are handed to the add screen here.
        shadowOf(add).receiveResult(shadowOf(add).peekNextStartedActivityForResult().intent,
                shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // The picked comment is appended to the typed text with one space between them.
        assertEquals("Plants and their parts. Homework not submitted by many", text(add, R.id.editTxtLogText));
        tap(add, R.string.savedailylog);
        waitFor(() -> add.getString(R.string.dailylogsaved).equals(toast()));
        assertEquals("", text(add, R.id.editTxtLogText));

        // A new log screen is opened from the menu, so the saved entry is read back from the
        // server rather than kept from earlier screens.
        Activity again = next(tap(menu, R.string.adddailylog));
        pickDate(again, date);
        waitFor(() -> screen(again).contains("Plants"));
        assertTrue(screen(again).contains(again.getString(R.string.standarddivision) + ": 5B\n"
                + again.getString(R.string.subject) + ": Science\n" + again.getString(R.string.dailylogmenutitle)
                + ": Plants and their parts. Homework not submitted by many"));
    }

    // the checks before a request: selections, date, day type, description, measurements, log text
    @Test
    public void emptyChoicesAndFieldsAreRefused() {
        Activity home = homeTab("T100", "1111");
        Activity menu = holidayMenu(home);
        Activity view = next(tap(menu, R.string.viewholidaycalendar));
        // Nothing is chosen, so View Holidays is refused before any request is sent.
        tap(view, R.string.viewholidays);
        assertEquals(view.getString(R.string.allfieldsmandatory), toast());
        Activity edit = next(tap(menu, R.string.editholidaycalendar));
        // The checks run in order: date first, then day type, then description; each tap shows
        // only the first check that fails.
        tap(edit, R.string.update);
        assertEquals(edit.getString(R.string.datemandatory), toast());
        pickDate(edit, LocalDate.now().plusYears(4));
        tap(edit, R.string.update);
        assertEquals(edit.getString(R.string.daytypemandatory), toast());
        tap(edit, R.string.holiday);
        ((EditText) edit.findViewById(R.id.editTxtDescription)).setText("  ");
        tap(edit, R.string.update);
        assertEquals(edit.getString(R.string.descriptionmandatory), toast());

        // The home screen is on the Admin tab at this point, so it switches back to the Home tab
        // to reach the health info tile.
        Activity search = tile(tab(home, R.id.menuHome), R.id.linearLayoutHealthInfo);
        waitFor(() -> screen(search).contains("Weight"));
        tap(search, R.string.enteredithealthinfo);
        assertEquals(search.getString(R.string.mandatoryfields), toast());
        // Choosing the class is not enough; the search also needs a measurement type.
        choose(search, "English", "5", "A");
        tap(search, R.string.enteredithealthinfo);
        assertEquals(search.getString(R.string.mandatoryfields), toast());
        tap(search.findViewById(R.id.linearLayoutHealthInfoType), "Height");
        Activity entry = next(tap(search, R.string.enteredithealthinfo));
        settled(entry);
        ((EditText) entry.findViewById(R.id.editTxtHeight)).setText("135");
        ((EditText) entry.findViewById(R.id.editTxtWeight)).setText("");
        entry.findViewById(R.id.buttonSave).performClick();
        assertEquals(entry.getString(R.string.mandatoryfields), toast());
        assertEquals("Aarav Shah", text(entry, R.id.txtViewStudentName));

        // The add screen is reached with no medium, standard, division or subject chosen, so the
        // save is refused even though log text was typed.
        Activity add = next(tap(next(tap(tile(home, R.id.linearLayoutDailyLog), R.string.adddailylog)), R.string.adddailylog));
        ((EditText) add.findViewById(R.id.editTxtLogText)).setText("Revision");
        tap(add, R.string.savedailylog);
        assertEquals(add.getString(R.string.mandatoryfields), toast());
    }

    // a starting roll number skips the first students; a class or range without students closes the entry screen
    @Test
    public void startingRollNoAndEmptyClass() {
        Activity search = healthSearch("T100", "1111");
        ((EditText) search.findViewById(R.id.editTxtStartingRollNo)).setText("2");
        Activity second = next(tap(search, R.string.enteredithealthinfo));
        waitFor(() -> "Diya Mehta".equals(text(second, R.id.txtViewStudentName)));
        ((EditText) search.findViewById(R.id.editTxtStartingRollNo)).setText("3");
        Activity none = next(tap(search, R.string.enteredithealthinfo));
        waitFor(none::isFinishing);
        assertEquals(none.getString(R.string.nodatafound), toast());
        ((EditText) search.findViewById(R.id.editTxtStartingRollNo)).setText("");
        choose(search, "Marathi", "5", "B");
        // The previous toast has the same text, so it is cleared first or the assertion below
        // could pass on the old toast.
        ShadowToast.reset();
        Activity empty = next(tap(search, R.string.enteredithealthinfo));
        waitFor(empty::isFinishing);
        assertEquals(empty.getString(R.string.nodatafound), toast());
    }

    // another teacher's log needs the access-list function; the own log does not
    @Test
    public void teacherWithoutTheFunctionSeesOnlyOwnLog() {
        // T101 lacks the access-list function, so the other teacher's log screen finishes with a
        // not-authorized toast.
        Activity menu = dailyLogMenu("T101", "2222");
        Activity other = teacherLog(menu, "Asha Kulkarni");
        waitFor(other::isFinishing);
        assertEquals(other.getString(R.string.notauthorized), toast());
        Activity own = next(tap(menu, R.string.adddailylog));
        waitFor(() -> screen(own).contains("Fractions"));
        assertTrue(own.findViewById(R.id.buttonAddDailyLog).isShown());
    }

    // a stale session (999) on each module's first request sends the user back to login
    @Test
    public void staleSessionGoesToLogin() {
        homeTab("T100", "1111");
        // These two screens send a request as soon as they open, so opening each with the "stale"
        // session is enough to get the invalid-session answer.
        for (Class<? extends Activity> type : List.of(SearchHealthInfoActivity.class, ViewDailyLogActivity.class)) {
            ShadowToast.reset();
            Activity a = TestSupport.open(TestSupport.intent(type, "stale"));
            waitFor(a::isFinishing);
            assertStaleSession(a);
        }
        // The holiday view sends nothing until View Holidays is tapped, so a class is chosen and
        // the button tapped first.
        Activity view = TestSupport.open(TestSupport.intent(ViewHolidayCalendarActivity.class, "stale"));
        choose(view, "English", "5", null);
        ShadowToast.reset();
        tap(view, R.string.viewholidays);
        waitFor(view::isFinishing);
        assertStaleSession(view);
    }

    // ---- helpers ----

    private static void assertStaleSession(Activity a) {
        assertEquals(a.getString(R.string.invalidsession), toast());
        // The invalid-session answer also starts the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Logs in and returns the home screen once its Home tab shows, less what it started on opening (Dexter's
     *  permission screen, once per JVM). */
    private static Activity homeTab(String userid, String pin) {
        Activity home = login(userid, pin);
        // The daily log tile exists only once the Home tab's fragment is shown.
        waitFor(() -> home.findViewById(R.id.linearLayoutDailyLog) != null);
        // The loop body is empty on purpose: each call removes one activity the home screen
        // started, so later calls to next return only what a tap starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
        }
        return home;
    }

    private static Activity holidayMenu(String userid, String pin) {
        return holidayMenu(homeTab(userid, pin));
    }

    /** Opens the Admin tab and taps its Holidays tile. */
    private static Activity holidayMenu(Activity home) {
        return tile(tab(home, R.id.menuAdmin), R.id.linearLayoutHolidays);
    }

    /** The home screen with another bottom tab chosen and its fragment shown. */
    private static Activity tab(Activity home, int item) {
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationViewMainMenu)).setSelectedItemId(item);
        // Each tab is treated as shown once one of its tiles exists: the Holidays tile for Admin,
        // the health info tile for any other tab.
        int tile = item == R.id.menuAdmin ? R.id.linearLayoutHolidays : R.id.linearLayoutHealthInfo;
        waitFor(() -> home.findViewById(tile) != null);
        return home;
    }

    private static Activity dailyLogMenu(String userid, String pin) {
        return tile(homeTab(userid, pin), R.id.linearLayoutDailyLog);
    }

    /** The health search screen with English 5 A and the Weight type chosen. */
    private static Activity healthSearch(String userid, String pin) {
        Activity search = tile(homeTab(userid, pin), R.id.linearLayoutHealthInfo);
        assertEquals(search.getString(R.string.searchhealthinfotitle), search.getTitle().toString());
        // The measurement types load asynchronously; "Weight" on screen means the choices are
        // ready.
        waitFor(() -> screen(search).contains("Weight"));
        choose(search, "English", "5", "A");
        tap(search.findViewById(R.id.linearLayoutHealthInfoType), "Weight");
        return search;
    }

    /** The holiday calendar of a class, loaded. */
    private static Activity holidays(Activity menu, String medium, String standard) {
        Activity a = next(tap(menu, R.string.viewholidaycalendar));
        choose(a, medium, standard, null);
        // Clearing toasts first keeps an old toast from ending the wait below early.
        ShadowToast.reset();
        tap(a, R.string.viewholidays);
        // The wait also ends on a toast, so the helper returns when the request is refused or
        // finds nothing, and callers then see no events.
        waitFor(() -> a.findViewById(R.id.txtViewEventDetails).isShown() || toast() != null);
        return a;
    }

    /** Another teacher's log, picked in the teacher search of the daily log menu. */
    private static Activity teacherLog(Activity menu, String name) {
        Activity search = next(tap(menu, R.string.viewdailylogtitle));
        tap(search, R.string.search);
        AutoCompleteTextView names = search.findViewById(R.id.txtViewTeacherName);
        // The teacher names arrive asynchronously after Search, so choosing a name waits until the
        // list has entries.
        waitFor(() -> names.getAdapter() != null && names.getAdapter().getCount() > 0);
        TestSupport.choose(names, name);
        // Choosing a name starts the log screen for that teacher from the search screen.
        return next(search);
    }

    private static void choose(Activity a, String medium, String standard, String division) {
        tap(a.findViewById(R.id.linearLayoutMedium), medium);
        tap(a.findViewById(R.id.linearLayoutStandard), standard);
        // A null division skips that choice; the holiday screens are called with null.
        if (division != null) tap(a.findViewById(R.id.linearLayoutDivision), division);
    }

    /** Waits until the screen's last request has been answered (its progress dialog closed). */
    private static void settled(Activity a) {
        waitFor(() -> {
            // getLatestDialog is null when no dialog has shown yet, which also counts as settled.
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null || !d.isShowing();
        });
    }

    /** The description of the calendar event on a date, or null. */
    private static String event(Activity a, LocalDate date) {
        List<Event> events = ((CompactCalendarView) a.findViewById(R.id.compactcalendar_view)).getEvents(day(date));
        // The calendar may return null or an empty list for a day with no events. When a day has
        // several events, the last one's data is returned.
        return events == null || events.isEmpty() ? null : (String) events.get(events.size() - 1).getData();
    }

    /** A tap on a day, through the calendar's own day-click callback. */
    private static void tapDay(Activity a, LocalDate date) throws Exception {
        // The controller is a private field of the calendar library, so reflection is the only way
        // to reach its callback; a rename inside the library breaks this.
        Field f = CompactCalendarView.class.getDeclaredField("compactCalendarController");
        f.setAccessible(true);
        Object controller = f.get(a.findViewById(R.id.compactcalendar_view));
        Method m = controller.getClass().getDeclaredMethod("performOnDayClickCallback", Date.class);
        m.setAccessible(true);
        m.invoke(controller, day(date));
    }

    private static Date day(LocalDate date) {
        // Days are keyed at local midnight in the system zone, so event and tapDay both name the
        // same calendar day for a given date.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static String heightWeight(String studentid, LocalDate date) throws Exception {
        // Height and weight are joined with "/" in SQL, so a row stored as 141 and 33.5 reads back
        // as "141/33.5".
        try (PreparedStatement ps = TestSupport.server().db.prepareStatement("SELECT height || '/' || weight FROM heightweight"
                + " WHERE instituteid = '1' AND studentid = ? AND measurementdate = ?")) {
            ps.setString(1, studentid);
            ps.setObject(2, date);
            try (ResultSet rs = ps.executeQuery()) {
                // No row for that student and date gives null, which is what the delete check
                // expects.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static int count(String sql, Object arg) throws Exception {
        try (PreparedStatement ps = TestSupport.server().db.prepareStatement(sql)) {
            ps.setObject(1, arg);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always returns exactly one row, so the result of next is not checked.
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
