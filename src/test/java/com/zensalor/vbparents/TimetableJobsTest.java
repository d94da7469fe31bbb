/*
 * Each test drives the app from login through the timetable screens, as a user would, against the
 * shared school server. The helpers near the end of the class do the repeated steps: `menu` logs
 * in and opens the timetable menu, `classScreen` and `masterScreen` choose a class and a date or
 * weekday and wait for the list, and `card`, `button` and `colour` read the rows that come back.
 * Some tests write rows straight into the server's database with `sql` before opening a screen.
 * That database is shared by every test in the run, so the date-based tests use different Mondays
 * (`monday(n)`), and the holiday test deletes its row again, so they do not see each other's rows.
 */
package com.zensalor.vbparents;

import static com.zensalor.vbparents.TestSupport.answerYes;
import static com.zensalor.vbparents.TestSupport.find;
import static com.zensalor.vbparents.TestSupport.idle;
import static com.zensalor.vbparents.TestSupport.login;
import static com.zensalor.vbparents.TestSupport.next;
import static com.zensalor.vbparents.TestSupport.pickDate;
import static com.zensalor.vbparents.TestSupport.screen;
import static com.zensalor.vbparents.TestSupport.sql;
import static com.zensalor.vbparents.TestSupport.tap;
import static com.zensalor.vbparents.TestSupport.tile;
import static com.zensalor.vbparents.TestSupport.toast;
import static com.zensalor.vbparents.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Locale;

/** The timetable jobs, each from the app's start: staff Home tab → Timetable menu; parent home → Timetable tile. */
@RunWith(RobolectricTestRunner.class)
public class TimetableJobsTest {

    // my own schedule for a date
    @Test
    public void staffSeesOwnScheduleForADate() {
        // `tap` returns the menu itself, so `next` picks up the screen that the tap started.
        Activity a = next(tap(menu("T100", "1111"), R.string.myschedule));
        assertEquals(a.getString(R.string.myschedule), a.getTitle().toString());
        // No View button is tapped here, so setting the date is what makes the screen load.
        pickDate(a, monday(0));
        waitFor(() -> screen(a).contains("5 A - Mathematics"));
        String shown = screen(a);
        assertTrue(shown, shown.contains("Asha Kulkarni"));
        assertTrue(shown, shown.contains(a.getString(R.string.timetablefromto, "08:00 AM", "08:45 AM")));
        // Only the logged-in teacher's own slots may appear; a Science slot of the same class,
        // taught by someone else, must not.
        assertFalse(shown, shown.contains("Science"));
    }

    // another teacher's timetable through the teacher search
    @Test
    public void staffFindsAnotherTeachersTimetable() {
        // The search screen fills the name field's dropdown from the server, so the test waits
        // until the adapter has at least one row before choosing.
        Activity search = next(tap(menu("T100", "1111"), R.string.timetableforteacher));
        tap(search, R.string.search);
        AutoCompleteTextView names = search.findViewById(R.id.txtViewTeacherName);
        waitFor(() -> names.getAdapter() != null && names.getAdapter().getCount() > 0);
        // `choose` calls the field's item-click listener directly; that listener starts the
        // timetable screen that `next` then creates.
        TestSupport.choose(names, "Meera Joshi");
        Activity a = next(search);
        assertEquals(a.getString(R.string.timetableforteacher), a.getTitle().toString());
        pickDate(a, monday(0));
        waitFor(() -> screen(a).contains("5 A - Science"));
        String shown = screen(a);
        assertTrue(shown, shown.contains("Meera Joshi"));
        assertTrue(shown, shown.contains("5 A - English"));
        assertTrue(shown, shown.contains("6 A - Marathi"));
        // the name opens that teacher's details
        tap(a.findViewById(android.R.id.content), "Meera Joshi");
        Activity details = next(a);
        assertEquals("T102", ((TextView) details.findViewById(R.id.txtViewUserID)).getText().toString());
    }

    // a date picked twice while the first load runs: each slot is listed once
    @Test
    public void teacherTimetablePickedAgainWhileLoadingListsEachSlotOnce() {
        Activity home = login("T100", "1111");
        // The teacher screen is opened straight from an intent that carries the key from home plus
        // the teacher's id and name, skipping the search.
        Activity a = TestSupport.open(TestSupport.intent(TimetableForTeacherActivity.class, TestSupport.apikey(home))
                .putExtra("teacherid", "T102").putExtra("teachername", "Meera Joshi"));
        // as the picker's OK sets it, twice before any reply is read
        TextView date = a.findViewById(R.id.editTxtDate);
        // Both setText calls run before the main looper delivers any reply, so the screen sees two
        // date changes while its first request is still pending.
        date.setText(monday(0).toString());
        date.setText(monday(0).toString());
        waitFor(() -> screen(a).contains("5 A - Science"));
        // `split` with limit -1 gives one more piece than there are matches, so three or more
        // pieces means the slot is listed twice. `until` must then return false for the whole two
        // seconds.
        assertFalse(TestSupport.until(() -> screen(a).split("5 A - Science", -1).length > 2, 2000));
    }

    // a class's timetable for a date: master slots with teachers, co-teacher and online link
    @Test
    public void staffSeesAClassTimetableForADate() {
        // `classScreen` has already tapped View and waited, so the list is loaded here.
        Activity a = classScreen(menu("T100", "1111"), "English", "5", "A", monday(0));
        String shown = screen(a);
        assertTrue(shown, shown.contains("Mathematics - Asha Kulkarni"));
        assertTrue(shown, shown.contains(a.getString(R.string.coteacher, "Meera Joshi")));
        assertTrue(shown, shown.contains(a.getString(R.string.onlinelink, "https://meet.example.org/english-5a")));
        // The master slots must appear in start-time order, so the English row comes before the
        // Science row.
        assertTrue(shown, shown.indexOf("English - Ravi Patil") < shown.indexOf("Science - Meera Joshi"));
        // A master slot's card keeps the primary colour; `colour` turns the drawn colour back into
        // a resource id.
        assertEquals(R.color.colorPrimary, colour(card(a, "Science - Meera Joshi")));
    }

    // a one-day slot added to a class; a busy teacher is not offered
    @Test
    public void staffAddsAOneDaySlot() {
        Activity menu = menu("T100", "1111");
        // `monday(1)` is a week later than the other tests' dates, so the slot added here does not
        // show up in them.
        LocalDate date = monday(1);
        Activity a = classScreen(menu, "English", "5", "A", date);
        // The times must be picked on the class screen before the add button is tapped; otherwise
        // it refuses with a toast (see the refusal test).
        pickTime(a, R.id.editTxtStartTime, 10, 30);
        pickTime(a, R.id.editTxtEndTime, 11, 15);
        Activity editor = next(tap(a, R.string.addcustomtimetable));
        assertEquals(a.getString(R.string.addcustomtimetable), editor.getTitle().toString());
        Spinner teachers = loaded(editor);
        assertTrue(screen(editor).contains("5 A"));
        ((AutoCompleteTextView) editor.findViewById(R.id.txtViewSubject)).setText("Drawing");
        choose(teachers, "Ravi Patil");
        ((CheckBox) editor.findViewById(R.id.checkboxOnline)).setChecked(true);
        // The editor's add button carries the same label as the screen's add button.
        tap(editor, R.string.addcustomtimetable);
        // The editor closes itself once the server accepts the slot, so `isFinishing` marks when
        // the add is done.
        waitFor(editor::isFinishing);
        assertEquals(a.getString(R.string.timetableadded), toast());
        // A fresh class screen for the same date is opened, so the list is reloaded from the
        // server.
        Activity b = classScreen(menu, "English", "5", "A", date);
        // A one-day slot is drawn in the custom colour, not the master one.
        assertEquals(R.color.customtimetablecolor, colour(card(b, "Drawing - Ravi Patil")));
        // `monday(2)` is the Monday after, which must not show the one-day slot.
        assertFalse(screen(classScreen(menu, "English", "5", "A", monday(2))).contains("Drawing"));

        // the teacher of a slot that overlaps is busy then
        pickTime(b, R.id.editTxtStartTime, 10, 45);
        // The span 10:45–11:30 overlaps the 10:30–11:15 slot added above. The teacher of that slot
        // must be missing from the editor's list, while others stay.
        pickTime(b, R.id.editTxtEndTime, 11, 30);
        Spinner free = loaded(next(tap(b, R.string.addcustomtimetable)));
        assertFalse(entries(free).contains("Ravi Patil"));
        assertTrue(entries(free).contains("Asha Kulkarni"));
    }

    // a slot changed for one date only (override of a master slot)
    @Test
    public void staffChangesASlotForOneDate() {
        Activity menu = menu("T100", "1111");
        LocalDate date = monday(3);
        Activity a = classScreen(menu, "English", "5", "A", date);
        // Tapping a master card opens the editor in update mode for this one date, with the slot's
        // teacher already selected.
        card(a, "Science - Meera Joshi").performClick();
        Activity editor = next(a);
        assertEquals(a.getString(R.string.updatecustomtimetable), editor.getTitle().toString());
        Spinner teachers = loaded(editor);
        assertEquals("Meera Joshi", teachers.getSelectedItem());
        ((AutoCompleteTextView) editor.findViewById(R.id.txtViewSubject)).setText("Library");
        tap(editor, R.string.updatecustomtimetable);
        waitFor(editor::isFinishing);
        assertEquals(a.getString(R.string.timetableupdated), toast());

        // The override appears in the custom colour and replaces the master Science slot on that
        // date.
        Activity b = classScreen(menu, "English", "5", "A", date);
        assertEquals(R.color.customtimetablecolor, colour(card(b, "Library - Meera Joshi")));
        assertFalse(screen(b).contains("Science"));
        // The next day still shows the master slot, so the change applied to one date only.
        assertTrue(screen(classScreen(menu, "English", "5", "A", date.plusDays(1))).contains("Science - Meera Joshi"));
    }

    // a one-day change undone: the custom slot goes, the master slot shows again
    @Test
    public void staffUndoesAOneDayChange() throws Exception {
        // The LocalDate is bound through `setObject`; the 08:00–08:45 custom row takes the place
        // of the master slot at that time.
        LocalDate date = monday(4);
        sql("INSERT INTO timetablecustom (instituteid, medium, standard, division, daydate, starttime, endtime, subjectname,"
                + " teacherid) VALUES ('1', 'English', '5', 'A', ?, '08:00:00', '08:45:00', 'Sports', 'T101')", date);
        Activity a = classScreen(menu("T100", "1111"), "English", "5", "A", date);
        View card = card(a, "Sports - Ravi Patil");
        assertFalse(screen(a).contains("Mathematics"));
        // Each custom card has its own delete-and-restore button; the confirmation dialog must be
        // answered before anything is sent.
        button(card, R.string.deleteandrestoremastertimetable).performClick();
        answerYes(R.string.areyousuretimetablerestore);
        // After the restore the screen reloads its list by itself, and the master slot comes back.
        waitFor(() -> screen(a).contains("Mathematics - Asha Kulkarni"));
        assertEquals(a.getString(R.string.mastertimetablerestored), toast());
        assertFalse(screen(a).contains("Sports"));
    }

    // a class's weekly master timetable for a weekday
    @Test
    public void staffSeesTheMasterTimetableOfAWeekday() {
        // `masterScreen` turns the Calendar constant into a spinner position: MONDAY is 2, so
        // position 1 is selected.
        Activity a = masterScreen(menu("T100", "1111"), "English", "5", "A", Calendar.MONDAY);
        String shown = screen(a);
        assertTrue(shown, shown.contains("Mathematics - Asha Kulkarni"));
        assertTrue(shown, shown.contains(a.getString(R.string.coteacher, "Meera Joshi")));
        assertTrue(shown, shown.indexOf("English - Ravi Patil") < shown.indexOf("Science - Meera Joshi"));
        ((Spinner) a.findViewById(R.id.spinnerDay)).setSelection(0);
        waitFor(() -> !screen(a).contains("Mathematics"));
    }

    // a master slot added; every date of that weekday shows it
    @Test
    public void staffAddsAMasterSlot() {
        Activity menu = menu("T100", "1111");
        // Class 5 B is used so that the new master slot does not disturb the 5 A tests.
        Activity a = masterScreen(menu, "English", "5", "B", Calendar.WEDNESDAY);
        pickTime(a, R.id.editTxtStartTime, 10, 30);
        pickTime(a, R.id.editTxtEndTime, 11, 10);
        Activity editor = next(tap(a, R.string.addmastertimetable));
        // The editor shows the name of the weekday that was chosen on the master screen.
        assertTrue(screen(editor).contains(a.getString(R.string.wednesday)));
        Spinner teachers = loaded(editor);
        AutoCompleteTextView subject = editor.findViewById(R.id.txtViewSubject);
        // The subject dropdown offers four subjects. Entry 1 is the one the later check expects to
        // read as Mathematics.
        assertEquals(4, subject.getAdapter().getCount());
        subject.setText(subject.getAdapter().getItem(1).toString());
        choose(teachers, "Asha Kulkarni");
        choose(editor.findViewById(R.id.spinnerCoTeacher), "Ravi Patil");
        tap(editor, R.string.addmastertimetable);
        waitFor(editor::isFinishing);
        assertEquals(a.getString(R.string.timetableadded), toast());
        String shown = screen(masterScreen(menu, "English", "5", "B", Calendar.WEDNESDAY));
        assertTrue(shown, shown.contains("Mathematics - Asha Kulkarni"));
        assertTrue(shown, shown.contains(a.getString(R.string.coteacher, "Ravi Patil")));
        // `monday(0)` plus two days is a Wednesday, so the class screen for that date must show
        // the new weekly slot.
        assertTrue(screen(classScreen(menu, "English", "5", "B", monday(0).plusDays(2))).contains("Mathematics - Asha Kulkarni"));
    }

    // staff of an institute with one class have nothing to pick: view and add at once
    @Test
    public void staffWithOneClassViewsAndAddsSlots() {
        // The three-argument `login` picks institute 2 from the selection screen. That institute
        // has one class, so the timetable screens need no medium, standard or division taps.
        Activity menu = menu(login("T102", "3333", "2"));

        Activity master = next(tap(menu, R.string.mastertimetable));
        ((Spinner) master.findViewById(R.id.spinnerDay)).setSelection(1);
        idle();
        assertTrue(master.findViewById(R.id.llAddMasterTimeTable).isShown());
        pickTime(master, R.id.editTxtStartTime, 9, 0);
        pickTime(master, R.id.editTxtEndTime, 9, 45);
        Activity editor = next(tap(master, R.string.addmastertimetable));
        choose(loaded(editor), "Meera Joshi");
        ((AutoCompleteTextView) editor.findViewById(R.id.txtViewSubject)).setText("Physics");
        tap(editor, R.string.addmastertimetable);
        waitFor(editor::isFinishing);
        // The master screen does not reload when the editor closes, so View is tapped to see the
        // new slot.
        tap(master, R.string.viewtimetable);
        waitFor(() -> screen(master).contains("Physics - Meera Joshi"));

        Activity a = next(tap(menu, R.string.timetableforclass));
        // With only one class the add section shows before any View tap, unlike the multi-class
        // screen in the refusal test.
        assertTrue(a.findViewById(R.id.llAddCustomTimeTable).isShown());
        // `monday(0)` is a Monday, the same weekday as the master slot added above, so that slot
        // must appear on that date.
        pickDate(a, monday(0));
        tap(a, R.string.viewtimetable);
        waitFor(() -> screen(a).contains("Physics - Meera Joshi"));
    }

    // a master slot edited
    @Test
    public void staffEditsAMasterSlot() throws Exception {
        // Weekday 3 in the row equals Calendar.TUESDAY, which `masterScreen` opens below.
        sql("INSERT INTO timetablemaster (instituteid, medium, standard, division, weekday, starttime, endtime, subjectname,"
                + " teacherid) VALUES ('1', 'English', '6', 'B', 3, '11:00:00', '11:45:00', 'History', 'T102')");
        Activity menu = menu("T100", "1111");
        Activity a = masterScreen(menu, "English", "6", "B", Calendar.TUESDAY);
        card(a, "History - Meera Joshi").performClick();
        Activity editor = next(a);
        assertEquals(a.getString(R.string.updatemastertimetable), editor.getTitle().toString());
        choose(loaded(editor), "Ravi Patil");
        tap(editor, R.string.updatemastertimetable);
        waitFor(editor::isFinishing);
        assertEquals(a.getString(R.string.timetableupdated), toast());
        // The reopened master screen reloads from the server, so the new teacher shows only if the
        // update was saved.
        assertTrue(screen(masterScreen(menu, "English", "6", "B", Calendar.TUESDAY)).contains("History - Ravi Patil"));
    }

    // a master slot deleted
    @Test
    public void staffDeletesAMasterSlot() throws Exception {
        // Weekday 5 equals Calendar.THURSDAY, the day opened below.
        sql("INSERT INTO timetablemaster (instituteid, medium, standard, division, weekday, starttime, endtime, subjectname,"
                + " teacherid) VALUES ('1', 'English', '6', 'B', 5, '12:00:00', '12:45:00', 'Art', 'T101')");
        Activity a = masterScreen(menu("T100", "1111"), "English", "6", "B", Calendar.THURSDAY);
        button(card(a, "Art - Ravi Patil"), R.string.delete).performClick();
        answerYes(R.string.areyousure);
        // After deleting, the screen reloads and finds no slots left, so the no-data toast is the
        // last one shown. That is why the deleted message is looked for among all toasts, not only
        // the latest.
        waitFor(() -> a.getString(R.string.nodatafound).equals(toast()));
        assertTrue(toasts().contains(a.getString(R.string.mastertimetabledeleted)));
        assertFalse(screen(a).contains("Art"));
    }

    // the parent sees the child's timetable for a date and copies the online-class link
    @Test
    public void parentSeesTimetableAndCopiesTheLink() {
        Activity home = login("S200", "4444");
        // The parent's home has the timetable tile, just as a staff home does, but it opens the
        // timetable straight away, with no menu.
        home.findViewById(R.id.linearLayoutTimeTable).performClick();
        Activity a = next(home);
        pickDate(a, monday(0));
        waitFor(() -> screen(a).contains("English - Ravi Patil"));
        assertTrue(screen(a).contains("Mathematics - Asha Kulkarni"));
        // A long click on a card with an online link copies the link and confirms it with a toast.
        card(a, "English - Ravi Patil").performLongClick();
        assertEquals(a.getString(R.string.onlinelinkcopied), toast());
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://meet.example.org/english-5a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // on a phone set to Marathi (Devanagari digits) the parent's timetable still asks for today in yyyy-MM-dd
    @Test
    public void parentTimetableOnAMarathiPhoneAsksForTodayInPlainDigits() {
        Activity home = login("S200", "4444");
        // The default locale is saved so that the finally block can restore it; other tests would
        // otherwise format text with Devanagari digits.
        Locale before = Locale.getDefault();
        // Login runs before the switch, so only the timetable screen is built under the Marathi
        // locale.
        Locale.setDefault(new Locale("mr", "IN"));
        try {
            // The reset clears earlier toasts, so `toast()` below can only be one raised by this
            // screen's request.
            ShadowToast.reset();
            home.findViewById(R.id.linearLayoutTimeTable).performClick();
            Activity a = next(home);
            // `LocalDate.toString` is always ISO yyyy-MM-dd with ASCII digits, so the field must
            // show today in that exact form.
            assertEquals(LocalDate.now().toString(), ((TextView) a.findViewById(R.id.editTxtDate)).getText().toString());
            waitFor(() -> ((ViewGroup) a.findViewById(R.id.llTimeTable)).getChildCount() > 0 || toast() != null);
            // The wait ends on rows or on any toast; the only check is that the toast is not the
            // fatal-error one.
            assertFalse(a.getString(R.string.fatalerror).equals(toast()));
        } finally {
            Locale.setDefault(before);
        }
    }

    // the checks before a request: selections, times
    @Test
    public void emptySelectionsAndBadTimesAreRefused() {
        Activity menu = menu("T100", "1111");
        Activity a = next(tap(menu, R.string.timetableforclass));
        // View is tapped on a fresh screen with no medium, standard or division chosen.
        tap(a, R.string.viewtimetable);
        assertEquals(a.getString(R.string.mandatoryfields), toast());
        assertFalse(a.findViewById(R.id.llAddCustomTimeTable).isShown());
        Activity m = next(tap(menu, R.string.mastertimetable));
        // The class screen has just shown the same mandatory-fields toast, so without this reset
        // the next check would pass even if the master screen showed nothing.
        ShadowToast.reset();
        tap(m, R.string.viewtimetable);
        assertEquals(m.getString(R.string.mandatoryfields), toast());

        Activity c = classScreen(menu, "English", "5", "A", monday(0));
        // The class, date and list are ready, but no times are picked yet, so the add button must
        // refuse.
        tap(c, R.string.addcustomtimetable);
        assertEquals(c.getString(R.string.blankstartendtime), toast());
        pickTime(c, R.id.editTxtStartTime, 11, 0);
        // A start of 11:00 after an end of 10:00 must be refused before any editor opens.
        pickTime(c, R.id.editTxtEndTime, 10, 0);
        tap(c, R.string.addcustomtimetable);
        assertEquals(c.getString(R.string.starttimemorethanendtime), toast());
        // Neither refused tap may queue a new screen.
        assertTrue(shadowOf(c).getNextStartedActivity() == null);
    }

    // a slot that starts when the class already has one (date or weekday) is refused in the editor
    @Test
    public void clashingSlotIsRefused() {
        Activity menu = menu("T100", "1111");
        Activity c = classScreen(menu, "English", "5", "A", monday(0));
        // A 5 A slot already starts at 08:45 on that Monday, the Mathematics slot runs
        // 08:00–08:45, so this start clashes.
        pickTime(c, R.id.editTxtStartTime, 8, 45);
        pickTime(c, R.id.editTxtEndTime, 9, 0);
        Activity editor = next(tap(c, R.string.addcustomtimetable));
        // The editor opens, hears from the server that the start is taken, then closes itself with
        // the duplicate-start toast.
        waitFor(editor::isFinishing);
        assertEquals(c.getString(R.string.duplicatestarttime), toast());

        // Saturday is position 6; a master slot for 5 A already starts at 09:30 on that weekday.
        Activity m = masterScreen(menu, "English", "5", "A", Calendar.SATURDAY);
        pickTime(m, R.id.editTxtStartTime, 9, 30);
        pickTime(m, R.id.editTxtEndTime, 10, 0);
        Activity masterEditor = next(tap(m, R.string.addmastertimetable));
        waitFor(masterEditor::isFinishing);
        assertEquals(m.getString(R.string.duplicatestarttime), toast());
    }

    // no slots on a date: a Sunday, and a holiday of the class (its custom slots still show)
    @Test
    public void emptyDayAndHolidayShowNoData() throws Exception {
        Activity menu = menu("T100", "1111");
        // `monday(0)` minus one day is a Sunday, which has no slots, so only the no-data toast
        // appears.
        Activity a = classScreen(menu, "English", "5", "A", monday(0).minusDays(1));
        assertEquals(a.getString(R.string.nodatafound), toast());

        // This is a Tuesday five weeks past the coming Monday, far enough out that no other test
        // uses that date.
        LocalDate holiday = monday(5).plusDays(1);
        sql("INSERT INTO holidays (instituteid, medium, standard, holidaydate, daytype, description)"
                + " VALUES ('1', 'English', '5', ?, 'H', 'Sports day')", holiday);
        try {
            // The holiday row names medium English and standard 5 only, so another class on that
            // date keeps its master slots.
            assertTrue(screen(classScreen(menu, "Marathi", "6", "A", holiday)).contains("Marathi - Meera Joshi"));
            sql("INSERT INTO timetablecustom (instituteid, medium, standard, division, daydate, starttime, endtime, subjectname,"
                    + " teacherid) VALUES ('1', 'English', '5', 'A', ?, '10:00:00', '12:00:00', 'Sports', 'T101')", holiday);
            // On the holiday the master slots of 5 A are hidden, while the custom slot inserted
            // for that date still shows.
            String shown = screen(classScreen(menu, "English", "5", "A", holiday));
            assertTrue(shown, shown.contains("Sports - Ravi Patil"));
            assertFalse(shown, shown.contains("Mathematics"));
        } finally {
            // other areas list the holidays of a class
            sql("DELETE FROM holidays WHERE instituteid = '1' AND holidaydate = ? AND description = 'Sports day'", holiday);
        }
    }

    // a stale session (999): the screen sends the user back to login
    @Test
    public void staleSessionGoesToLogin() {
        // `login` starts the server and points the app at it. The real key is not used: the next
        // screen gets an unknown one.
        login("T100", "1111");
        Activity a = TestSupport.open(TestSupport.intent(TimetableForTeacherActivity.class, "stale"));
        // The server answers the unknown key with its invalid-session reply; the screen then shows
        // a toast, starts login and finishes.
        waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.invalidsession), toast());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- helpers ----

    /** Logs in, taps the Home tab's Timetable tile and returns the timetable menu. */
    private static Activity menu(String userid, String pin) {
        // The home's tile is reached from a fresh login each time, so every test starts from a new
        // session.
        return menu(login(userid, pin));
    }

    /** Taps the home's Timetable tile and returns the timetable menu. */
    private static Activity menu(Activity home) {
        // `tile` waits for the home fragment to attach before tapping, because the tile does not
        // exist until then.
        return tile(home, R.id.linearLayoutTimeTable);
    }

    /** The class timetable screen with the class chosen, the date picked and the list loaded. */
    private static Activity classScreen(Activity menu, String medium, String standard, String division, LocalDate date) {
        // Each call opens a new screen from the same menu, so a test can reload a date by calling
        // this again.
        Activity a = next(tap(menu, R.string.timetableforclass));
        choose(a, medium, standard, division);
        pickDate(a, date);
        // The reset makes a toast from an earlier screen unable to end the wait below early.
        ShadowToast.reset();
        tap(a, R.string.viewtimetable);
        // The wait ends when the list has rows or when a toast, such as no data found, reports an
        // empty result or an error.
        waitFor(() -> ((ViewGroup) a.findViewById(R.id.llTimeTable)).getChildCount() > 0 || toast() != null);
        return a;
    }

    /** The master timetable screen with the class and weekday (a Calendar weekday) chosen and the list loaded. */
    private static Activity masterScreen(Activity menu, String medium, String standard, String division, int day) {
        Activity a = next(tap(menu, R.string.mastertimetable));
        choose(a, medium, standard, division);
        ((Spinner) a.findViewById(R.id.spinnerDay)).setSelection(day - 1);
        // `idle` lets the spinner's selection listener run before View is tapped.
        idle();
        ShadowToast.reset();
        tap(a, R.string.viewtimetable);
        waitFor(() -> ((ViewGroup) a.findViewById(R.id.llTimeTable)).getChildCount() > 0 || toast() != null);
        return a;
    }

    /**
     * Taps the three selectors in order: medium, then standard, then division. Each tap finds the
     * shown label inside its own layout, so a standard and a division with the same text cannot be
     * confused.
     */
    private static void choose(Activity a, String medium, String standard, String division) {
        tap(a.findViewById(R.id.linearLayoutMedium), medium);
        tap(a.findViewById(R.id.linearLayoutStandard), standard);
        tap(a.findViewById(R.id.linearLayoutDivision), division);
    }

    /** The timetable card (a row of llTimeTable) that shows the text. */
    private static View card(Activity a, String text) {
        // Each direct child of llTimeTable is one card; the search looks inside a child and
        // returns the child, not the matching TextView.
        ViewGroup list = a.findViewById(R.id.llTimeTable);
        for (int i = 0; i < list.getChildCount(); i++)
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        // The whole screen text goes into the failure message, so a missing card shows what was
        // listed instead.
        throw new AssertionError("no card shows " + text + " in\n" + screen(a));
    }

    /**
     * `find` returns the first shown TextView with that label; a Button is a TextView, so the cast
     * holds when the label belongs to the card's button.
     */
    private static Button button(View card, int text) {
        return (Button) find(card, card.getContext().getString(text));
    }

    /**
     * Turns a card's background back into the resource it came from, so tests can compare against
     * R.color ids. Any other colour yields 0, which fails every equality check. The background
     * must be a ColorDrawable, or the cast throws.
     */
    private static int colour(View card) {
        int shown = ((ColorDrawable) card.getBackground()).getColor();
        Context c = card.getContext();
        if (shown == ContextCompat.getColor(c, R.color.customtimetablecolor)) return R.color.customtimetablecolor;
        if (shown == ContextCompat.getColor(c, R.color.colorPrimary)) return R.color.colorPrimary;
        return 0;
    }

    /**
     * Clicking the time field opens a TimePickerDialog, taken here as the latest dialog. Pressing
     * OK after `updateTime` runs the app's time listener, and `idle` delivers anything it posted.
     */
    private static void pickTime(Activity a, int field, int hour, int minute) {
        a.findViewById(field).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for the editor's subjects and teachers; returns the teacher spinner. */
    private static Spinner loaded(Activity editor) {
        // The adapter is set only after the editor's requests return, so a null adapter means the
        // teacher list is still loading.
        Spinner teachers = editor.findViewById(R.id.spinnerTeacher);
        waitFor(() -> teachers.getAdapter() != null);
        return teachers;
    }

    /**
     * Joins all spinner entries, one per line; the tests check membership with `contains`, and
     * failure messages print the list.
     */
    private static String entries(Spinner s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.getAdapter().getCount(); i++) sb.append(s.getAdapter().getItem(i)).append('\n');
        return sb.toString();
    }

    /**
     * Compares with the entry's `equals`, so only an item equal to the given String matches.
     * Selecting by position, without a click, is how the editor's spinners get their value.
     */
    private static void choose(Spinner s, String entry) {
        for (int i = 0; i < s.getAdapter().getCount(); i++)
            if (entry.equals(s.getAdapter().getItem(i))) {
                s.setSelection(i);
                return;
            }
        throw new AssertionError(entry + " not offered in\n" + entries(s));
    }

    /** The Monday weeks after the coming one. */
    private static LocalDate monday(int weeks) {
        // `next` is strictly after today: on a Wednesday `monday(0)` is five days ahead, and on a
        // Monday it is seven days ahead. Each step of `weeks` adds seven days.
        return LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).plusWeeks(weeks);
    }

    /** The texts of all toasts shown in this test. */
    private static String toasts() {
        // Reads every toast the shadow application recorded, through CustomToast's text view, so
        // messages hidden by a later toast can still be checked.
        StringBuilder sb = new StringBuilder();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) sb.append(((TextView) t.getView().findViewById(R.id.text)).getText()).append('\n');
        return sb.toString();
    }
}
