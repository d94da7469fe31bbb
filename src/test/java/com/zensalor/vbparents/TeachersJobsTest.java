/*
 * Robolectric tests drive the teacher screens from start to finish: adding, finding, editing,
 * locking and deleting teachers, and a parent viewing the class teacher. Each test logs in through
 * TestSupport, either clicks through screens or opens one straight from an intent that carries the
 * session key, fills forms, and then checks the toast text, the visible screen text, or rows read
 * from the server's database. The expected values come from seeded teachers and students, and some
 * dates are counted from today. Because toast() is read after each step, some steps reset
 * ShadowToast first so that an older toast is not taken as the answer.
 */
package com.zensalor.vbparents;

import static com.zensalor.vbparents.TestSupport.apikey;
import static com.zensalor.vbparents.TestSupport.choose;
import static com.zensalor.vbparents.TestSupport.intent;
import static com.zensalor.vbparents.TestSupport.login;
import static com.zensalor.vbparents.TestSupport.next;
import static com.zensalor.vbparents.TestSupport.open;
import static com.zensalor.vbparents.TestSupport.screen;
import static com.zensalor.vbparents.TestSupport.server;
import static com.zensalor.vbparents.TestSupport.toast;
import static com.zensalor.vbparents.TestSupport.toggle;
import static com.zensalor.vbparents.TestSupport.type;
import static com.zensalor.vbparents.TestSupport.until;
import static com.zensalor.vbparents.TestSupport.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Every test uses the T100/1111 staff account unless it shows otherwise. In
 * adminActionsNeedTheirFunctionEntries, T101 is the account without the admin function entries.
 */
@RunWith(RobolectricTestRunner.class)
public class TeachersJobsTest {
    /** The server's Settings.DEFAULT_PIN. */
    private static final String DEFAULT_PIN = "1234";

    /** staff Home tab → Teachers tile → the teacher menu. */
    @Test
    public void staffOpensTheTeacherMenu() {
        // teacherMenu goes the way a user would, through the Home tab and the Teachers tile, so
        // this also tests that navigation.
        Activity menu = teacherMenu("T100", "1111");
        assertTrue(menu instanceof TeacherMenuActivity);
        assertFalse(menu.isFinishing());
        // The menu must show both entries, the add-teacher one and the teacher-details one, by
        // their title strings.
        assertTrue(screen(menu).contains(menu.getString(R.string.addteachertitle)));
        assertTrue(screen(menu).contains(menu.getString(R.string.teacherdetailstitle)));
    }

    /** add a teacher who heads a class; the search and the details then show them. */
    @Test
    public void staffAddsATeacher() throws Exception {
        Activity menu = teacherMenu("T100", "1111");
        ((TeacherMenuActivity) menu).onAddTeacher(null);
        // next returns the screen the menu started. Its title tells add mode apart from update
        // mode.
        Activity form = next(menu);
        assertEquals(form.getString(R.string.addteachertitle), form.getTitle().toString());
        type(form, R.id.editTxtTeacherid, "T160");
        type(form, R.id.editTxtTeacherName, "Farah Shaikh");
        select(form, R.id.spinnerMedium, "English");
        select(form, R.id.spinnerSection, "Secondary");
        select(form, R.id.spinnerStream, "Science");
        select(form, R.id.spinnerStandard, "6");
        select(form, R.id.spinnerDivision, "B");
        type(form, R.id.editTxtPosition, "Librarian");
        // The add button is pressed only after the house spinner has an adapter with at least one
        // entry.
        assertTrue(until(() -> housesLoaded(form)));
        form.findViewById(R.id.buttonAddTeacher).performClick();
        // A finishing form means the save went through. The toast is read only after that.
        assertTrue(until(form::isFinishing));
        assertEquals(form.getString(R.string.teacheradded), toast());

        // The details screen is opened directly for the new id, using the session key of the menu
        // screen.
        Activity details = open(intent(TeacherDetailsActivity.class, apikey(menu)).putExtra("teacherid", "T160"));
        assertTrue(until(() -> screen(details).contains("Farah Shaikh")));
        // The class chosen above must show as consecutive lines in this order: medium, section,
        // standard, division, position.
        assertTrue(screen(details).contains("English\nSecondary\n6\nB\nLibrarian"));
        // This reads the database directly: a new teacher starts with the server's default PIN.
        assertEquals(DEFAULT_PIN, pinOf("T160"));
    }

    /** search by class-teacher standard and division, pick the teacher, the details open. */
    @Test
    public void staffFindsATeacherAndOpensTheDetails() {
        Activity menu = teacherMenu("T100", "1111");
        ((TeacherMenuActivity) menu).onTeacherDetails(null);
        Activity search = next(menu);
        // Standard 5, division A is the class whose class teacher is T101.
        select(search, R.id.spinnerStandard, "5");
        select(search, R.id.spinnerDivision, "A");
        ((SearchTeachersActivity) search).onSearch(null);
        AutoCompleteTextView names = search.findViewById(R.id.txtViewTeacherName);
        // The name adapter appears only after the search answers, so the test waits for a
        // non-empty adapter before picking from it.
        assertTrue(until(() -> names.getAdapter() != null && names.getAdapter().getCount() > 0));
        choose(names, "Ravi Patil");
        Activity details = next(search);
        assertTrue(details instanceof TeacherDetailsActivity);
        assertTrue(until(() -> screen(details).contains("Ravi Patil")));
        // The expected birth date is counted from today, 41 years back and then 120 days forward,
        // so the check does not depend on the day the test runs.
        assertTrue(screen(details).contains("T101\nEnglish\nPrimary\n5\nA\nTeacher\n"
                + LocalDate.now().minusYears(41).plusDays(120)));
        // The button shows the "lock" label, so T101 starts out unlocked.
        assertEquals(details.getString(R.string.lockuserid),
                ((TextView) details.findViewById(R.id.buttonLockUnlockUserID)).getText().toString());

        ((TeacherDetailsActivity) details).onChat(null);
        // Robolectric records the started chat intent instead of launching it. This lets the test
        // read the chat partner's id and name from its extras.
        Intent chat = shadowOf(details).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("T101", chat.getStringExtra("chateeid"));
        assertEquals("Ravi Patil", chat.getStringExtra("chateename"));
    }

    /** Two teachers of the same name: each pick opens the details of the teacher picked. */
    @Test
    public void teachersOfTheSameNameOpenTheOnePicked() throws Exception {
        // Two teachers with the same name but different ids are inserted straight into the
        // database, so only the list position can tell them apart.
        for (String id : new String[]{"T163", "T164"})
            TestSupport.sql("INSERT INTO teachers (instituteid, teacherid, teachername, medium, section, stream, position)"
                    + " VALUES ('1', ?, 'Sunil More', 'English', 'Primary', 'General', 'Teacher')", id);
        // Each pick adds the id that its details screen shows. A wrong or repeated pick leaves a
        // string other than the two accepted ones.
        String shown = "";
        try {
            Activity home = login("T100", "1111");
            Activity search = open(intent(SearchTeachersActivity.class, apikey(home)).putExtra("searchtype", "searchtypeteacherdetails"));
            ((SearchTeachersActivity) search).onSearch(null);
            AutoCompleteTextView names = search.findViewById(R.id.txtViewTeacherName);
            assertTrue(until(() -> names.getAdapter() != null && names.getAdapter().getCount() > 0));
            // The ListView shares the name adapter, so the click listener gets an AdapterView over
            // the same items at position k.
            ListView list = new ListView(search);
            list.setAdapter(names.getAdapter());
            // Every entry with the shared name is clicked in turn, so both rows must be reachable.
            for (int k = 0; k < names.getAdapter().getCount(); k++)
                if (names.getAdapter().getItem(k).equals("Sunil More")) {
                    names.getOnItemClickListener().onItemClick(list, null, k, k);
                    Activity details = next(search);
                    assertTrue(until(() -> screen(details).contains("Sunil More")));
                    // If neither id is on the screen, "?" is added, which fails the final check.
                    shown += screen(details).contains("T163") ? "T163" : screen(details).contains("T164") ? "T164" : "?";
                }
        } finally {
            // The two inserted rows are deleted even if an assertion fails, so later searches in
            // other tests do not see them.
            TestSupport.sql("DELETE FROM teachers WHERE teacherid IN ('T163', 'T164')");
        }
        // The adapter order of the two rows is not fixed, so both orders pass. The message of the
        // assertion is the string that was actually built.
        assertTrue(shown, shown.equals("T163T164") || shown.equals("T164T163"));
    }

    /** details → school details form (update mode), change the class and position, details reload. */
    @Test
    public void staffEditsATeachersSchoolDetails() {
        Activity home = login("T100", "1111");
        // The details screen is built with a controller instead of open so that the test can pause
        // and resume it after the edit.
        ActivityController<TeacherDetailsActivity> detailsController = Robolectric.buildActivity(TeacherDetailsActivity.class,
                intent(TeacherDetailsActivity.class, apikey(home)).putExtra("teacherid", "T150")).setup();
        Activity details = detailsController.get();
        assertTrue(until(() -> screen(details).contains("Sunil Pawar")));
        ((TeacherDetailsActivity) details).onUpdate(null);
        Activity form = next(details);
        assertEquals(form.getString(R.string.updateteachertitle), form.getTitle().toString());
        EditText name = form.findViewById(R.id.editTxtTeacherName);
        // The update form fills its fields after loading. The name check waits for that before the
        // test edits anything.
        assertTrue(until(() -> name.getText().toString().equals("Sunil Pawar")));
        assertEquals("T150", ((EditText) form.findViewById(R.id.editTxtTeacherid)).getText().toString());
        // In update mode the id field has no key listener, so the id cannot be typed over.
        assertNull(((EditText) form.findViewById(R.id.editTxtTeacherid)).getKeyListener());
        select(form, R.id.spinnerStandard, "6");
        select(form, R.id.spinnerDivision, "B");
        type(form, R.id.editTxtPosition, "Sports Teacher");
        assertTrue(until(() -> housesLoaded(form)));
        form.findViewById(R.id.buttonAddTeacher).performClick();
        assertTrue(until(form::isFinishing));
        assertEquals(form.getString(R.string.teacherupdated), toast());

        // The changed class and position must show once the screen goes through pause and resume
        // again.
        detailsController.pause().resume();
        assertTrue(until(() -> screen(details).contains("English\nPrimary\n6\nB\nSports Teacher")));
    }

    /** details → personal details; the saved values show when the form is opened again. */
    @Test
    public void staffEditsATeachersPersonalDetails() {
        Activity home = login("T100", "1111");
        ActivityController<TeacherDetailsActivity> detailsController = Robolectric.buildActivity(TeacherDetailsActivity.class,
                intent(TeacherDetailsActivity.class, apikey(home)).putExtra("teacherid", "T151")).setup();
        Activity details = detailsController.get();
        assertTrue(until(() -> screen(details).contains("Kavita More")));
        ((TeacherDetailsActivity) details).onUpdatePersonalDetails(null);
        Activity form = next(details);
        assertEquals(form.getString(R.string.personaldetails), form.getTitle().toString());
        EditText address = form.findViewById(R.id.editTxtAddress);
        assertTrue(until(() -> address.getText().toString().equals("1 Old Road, Pune")));
        // LocalDate.toString gives ISO year-month-day, and that is the text typed in and expected
        // back.
        String dob = LocalDate.now().minusYears(30).plusDays(60).toString();
        type(form, R.id.editTxtDOB, dob);
        type(form, R.id.editTxtTeacherContact, "9876500151");
        type(form, R.id.editTxtTeacherEmail, "kavita.more@sunrise.example");
        type(form, R.id.editTxtOnlineTeachingLink, "https://meet.sunrise.example/kavita");
        type(form, R.id.editTxtAddress, "3 Park Road, Pune");
        ((TeacherPersonalDetailsActivity) form).onUpdateTeacher(null);
        assertTrue(until(form::isFinishing));
        assertEquals(form.getString(R.string.teacherupdated), toast());

        // The form is opened a second time to show that the values were stored, not just kept on
        // the first form.
        Activity again = open(intent(TeacherPersonalDetailsActivity.class, apikey(home)).putExtra("teacherid", "T151"));
        EditText email = again.findViewById(R.id.editTxtTeacherEmail);
        assertTrue(until(() -> email.getText().toString().equals("kavita.more@sunrise.example")));
        assertEquals(dob, ((EditText) again.findViewById(R.id.editTxtDOB)).getText().toString());
        assertEquals("3 Park Road, Pune", ((EditText) again.findViewById(R.id.editTxtAddress)).getText().toString());
        // The details screen must also show the new birth date after a resume.
        detailsController.pause().resume();
        assertTrue(until(() -> screen(details).contains(dob)));
    }

    /** a student's parent taps the class-teacher tile and sees the class teacher. */
    @Test
    public void parentViewsTheClassTeacher() {
        // S200 is a student login. Its class has T101 as the class teacher.
        Activity home = login("S200", "4444");
        ((FragmentActivity) home).getSupportFragmentManager().executePendingTransactions();
        home.findViewById(R.id.linearLayoutClassTeacherDetails).performClick();
        Activity teacher = next(home);
        assertTrue(teacher.getClass().getName(), teacher instanceof ParentsTeacherDetailsActivity);
        // The tile passes the class teacher's id in the intent, so the details screen does not
        // have to look it up.
        assertEquals("T101", teacher.getIntent().getStringExtra("teacherid"));
        assertTrue(until(() -> screen(teacher).contains("Ravi Patil\nEnglish\nPrimary\n5\nA\nTeacher")));

        // opened without a teacher id it asks for the class teacher itself
        Activity own = open(intent(ParentsTeacherDetailsActivity.class, apikey(home)));
        assertTrue(until(() -> screen(own).contains("Ravi Patil")));
        ((ParentsTeacherDetailsActivity) own).onMessageTeacher(null);
        // The message action opens chat with the class teacher's id, the same id the screen found
        // by itself.
        assertEquals("T101", shadowOf(own).getNextStartedActivity().getStringExtra("chateeid"));
    }

    /** the home badge counts the upcoming birthdays; the cards show them and open the teacher. */
    @Test
    public void staffSeesUpcomingBirthdays() {
        Activity home = login("T100", "1111");
        TextView badge = home.findViewById(R.id.txtViewBirthdaysCount);
        // The badge becomes visible only once the birthday count arrives. Its text is compared
        // with the number of cards below.
        assertTrue(until(() -> badge.getVisibility() == View.VISIBLE));
        home.findViewById(R.id.relativeLayoutBirthdays).performClick();
        Activity birthdays = next(home);
        LinearLayout cards = birthdays.findViewById(R.id.llBirthdays);
        assertTrue(until(() -> cards.getChildCount() > 0));
        assertEquals(badge.getText().toString(), String.valueOf(cards.getChildCount()));
        String shown = screen(birthdays);
        // Cards show the name, " - ", then the day number and the full English month name.
        DateTimeFormatter day = DateTimeFormatter.ofPattern("d MMMM", Locale.ENGLISH);
        // The teacher whose birthday is today must appear before the one two days later, which
        // shows that cards are sorted by the next birthday.
        assertTrue(shown.contains("Nisha Kale - " + LocalDate.now().format(day) + "\n"));
        assertTrue(shown.contains("Asha Kulkarni - " + LocalDate.now().plusDays(2).format(day) + "\n"));
        assertTrue(shown.indexOf("Nisha Kale") < shown.indexOf("Asha Kulkarni"));
        // Seeded teachers whose birthdays are not upcoming must not get a card.
        assertFalse(shown.contains("Ravi Patil"));
        assertFalse(shown.contains("Meera Joshi"));

        ((ViewGroup) cards.getChildAt(0)).getChildAt(0).performClick();
        Activity details = next(birthdays);
        assertEquals("T110", details.getIntent().getStringExtra("teacherid"));
        assertTrue(until(() -> screen(details).contains("Nisha Kale")));
    }

    /** Details admin actions: reset PIN, lock and unlock (login then refuses and accepts), delete. */
    @Test
    public void adminResetsPinLocksAndDeletesATeacher() throws Exception {
        Activity home = login("T100", "1111");
        Activity details = open(intent(TeacherDetailsActivity.class, apikey(home)).putExtra("teacherid", "T152"));
        assertTrue(until(() -> screen(details).contains("Ajay Shinde")));
        TeacherDetailsActivity screen = (TeacherDetailsActivity) details;

        // Each admin action asks for confirmation first. yes() accepts the dialog so the request
        // is sent.
        screen.onResetPIN(null);
        yes();
        assertTrue(until(() -> details.getString(R.string.pinreset).equals(toast())));
        // After the reset, the stored PIN equals DEFAULT_PIN, whatever T152 had before.
        assertEquals(DEFAULT_PIN, pinOf("T152"));

        screen.onLockUnlockUserID(null);
        yes();
        TextView lock = details.findViewById(R.id.buttonLockUnlockUserID);
        // The button label switching to "unlock" means the lock request answered.
        assertTrue(until(() -> lock.getText().toString().equals(details.getString(R.string.unlockuserid))));
        assertEquals(details.getString(R.string.useridlocked), toast());
        // While T152 is locked, a login with the right PIN is refused with the locked-account
        // message.
        assertEquals(details.getString(R.string.accountlocked), loginFails("T152", DEFAULT_PIN));
        screen.onLockUnlockUserID(null);
        yes();
        assertTrue(until(() -> lock.getText().toString().equals(details.getString(R.string.lockuserid))));
        assertEquals(details.getString(R.string.useridunlocked), toast());

        // Deletion uses a different teacher, T153, so T152 is left as it was for the checks above.
        Activity doomed = open(intent(TeacherDetailsActivity.class, apikey(home)).putExtra("teacherid", "T153"));
        assertTrue(until(() -> screen(doomed).contains("Deepa Bhosale")));
        ((TeacherDetailsActivity) doomed).onDeleteTeacher(null);
        yes();
        assertTrue(until(doomed::isFinishing));
        assertEquals(doomed.getString(R.string.teacherdeleted), toast());
        // Toasts are cleared so that the count below covers only the two toasts from the reopened
        // screen.
        ShadowToast.reset();
        Activity gone = open(intent(TeacherDetailsActivity.class, apikey(home)).putExtra("teacherid", "T153"));
        // both of the screen's requests answer (details: not found, lock state: an error) before the login check
        assertTrue(until(() -> gone.isFinishing() && ShadowToast.shownToastCount() == 2));
        // The two toasts can come in either order, so every shown toast's text view is searched
        // for the not-found message.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream().anyMatch(t ->
                ((TextView) t.getView().findViewById(R.id.text)).getText().toString().equals(gone.getString(R.string.idnotfound))));
        // Once the teacher is deleted, login reports an invalid user id instead of a wrong PIN.
        assertEquals(gone.getString(R.string.invaliduserid), loginFails("T153", "1153"));
    }

    /** Without the function entries (T101) the admin actions only say "not authorized" and send nothing. */
    @Test
    public void adminActionsNeedTheirFunctionEntries() throws Exception {
        Activity home = login("T101", "2222");
        Activity details = open(intent(TeacherDetailsActivity.class, apikey(home)).putExtra("teacherid", "T100"));
        assertTrue(until(() -> screen(details).contains("Asha Kulkarni")));
        TeacherDetailsActivity screen = (TeacherDetailsActivity) details;
        // The same check runs for reset PIN, lock/unlock and delete.
        for (Runnable action : new Runnable[]{() -> screen.onResetPIN(null), () -> screen.onLockUnlockUserID(null),
                () -> screen.onDeleteTeacher(null)}) {
            // Resetting the dialog record lets the null check below prove that this one action
            // opened no confirmation dialog.
            ShadowAlertDialog.reset();
            action.run();
            assertEquals(details.getString(R.string.notauthorized), toast());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // T100's PIN is still 1111, which shows that the refused reset sent nothing to the server.
        assertEquals("1111", pinOf("T100"));

        // another teacher's personal details need UpdateTeacherPersonalDetailsFunction; one's own do not
        Activity other = open(intent(TeacherPersonalDetailsActivity.class, apikey(home)).putExtra("teacherid", "T100"));
        // This is checked without waiting, so the refusal happens as soon as the screen opens.
        assertTrue(other.isFinishing());
        assertEquals(details.getString(R.string.notauthorized), toast());
        Activity own = open(intent(TeacherPersonalDetailsActivity.class, apikey(home)).putExtra("teacherid", "T101"));
        EditText email = own.findViewById(R.id.editTxtTeacherEmail);
        // For its own id, T101 gets the form filled with its stored email, and the form stays
        // open.
        assertTrue(until(() -> email.getText().toString().equals("ravi.patil@sunrise.example")));
        assertFalse(own.isFinishing());
    }

    /** Add/update checks: empty name or id, and a duplicate id (a student's id too). */
    @Test
    public void addTeacherRejectsMissingFieldsAndDuplicateIds() {
        Activity menu = teacherMenu("T100", "1111");
        ((TeacherMenuActivity) menu).onAddTeacher(null);
        Activity form = next(menu);
        assertTrue(until(() -> housesLoaded(form)));
        // An id with an empty name must be refused before anything is sent.
        type(form, R.id.editTxtTeacherid, "T161");
        form.findViewById(R.id.buttonAddTeacher).performClick();
        assertEquals(form.getString(R.string.mandatoryfields), toast());
        // Then the id is cleared and a name is given. That case must also be refused, and the form
        // must stay open.
        type(form, R.id.editTxtTeacherid, "");
        type(form, R.id.editTxtTeacherName, "Nobody");
        form.findViewById(R.id.buttonAddTeacher).performClick();
        assertEquals(form.getString(R.string.mandatoryfields), toast());
        assertFalse(form.isFinishing());

        // T100 is an existing teacher and S201 is an existing student. Both ids must be refused
        // with the same duplicate-id message.
        for (String id : new String[]{"T100", "S201"}) {
            type(form, R.id.editTxtTeacherid, id);
            type(form, R.id.editTxtTeacherName, "Someone Else " + id);
            form.findViewById(R.id.buttonAddTeacher).performClick();
            assertTrue(until(() -> form.getString(R.string.duplicatestudentid).equals(toast())));
            assertFalse(form.isFinishing());
            // The toast is cleared so that the next id's check cannot pass on this id's toast.
            ShadowToast.reset();
        }
        Activity search = open(intent(SearchTeachersActivity.class, apikey(menu)).putExtra("searchtype", "searchtypeteacherdetails"));
        ((SearchTeachersActivity) search).onSearch(null);
        AutoCompleteTextView names = search.findViewById(R.id.txtViewTeacherName);
        assertTrue(until(() -> names.getAdapter() != null && names.getAdapter().getCount() > 0));
        // Neither refused name may appear in a full teacher search, so neither row was saved.
        for (int i = 0; i < names.getAdapter().getCount(); i++)
            assertFalse(names.getAdapter().getItem(i).toString().startsWith("Someone Else"));
    }

    /** An institute with no sections set up: the add form refuses to save instead of closing the app. */
    @Test
    public void addTeacherWithNoSectionsIsRefused() {
        Activity home = login("T100", "1111");
        // The section list stored in preferences is replaced with an empty list before the form
        // opens, so the form reads no sections.
        TestSupport.prefs().edit().putString("sectionlist", "[]").commit();
        Activity form = open(intent(AddUpdateTeacherActivity.class, apikey(home)));
        type(form, R.id.editTxtTeacherid, "T162");
        type(form, R.id.editTxtTeacherName, "Lata Pawar");
        form.findViewById(R.id.buttonAddTeacher).performClick();
        // With no section to pick, pressing add gives the mandatory-fields toast, and the form
        // stays open.
        assertEquals(form.getString(R.string.mandatoryfields), toast());
        assertFalse(form.isFinishing());
    }

    /** Search: the medium/section toggles filter; a class without a teacher gives "no data". */
    @Test
    public void searchFiltersByMediumAndSection() {
        Activity home = login("T100", "1111");
        Activity search = open(intent(SearchTeachersActivity.class, apikey(home)).putExtra("searchtype", "searchtypeteacherdetails"));
        // The toggles narrow the search to the Marathi medium and the Secondary section.
        toggle(search, R.id.linearLayoutMedium, "Marathi");
        toggle(search, R.id.linearLayoutSection, "Secondary");
        ((SearchTeachersActivity) search).onSearch(null);
        AutoCompleteTextView names = search.findViewById(R.id.txtViewTeacherName);
        assertTrue(until(() -> names.getAdapter() != null && names.getAdapter().getCount() > 0));
        // Exactly one seeded teacher matches both filters.
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("Prakash Gokhale", names.getAdapter().getItem(0));

        // Secondary is toggled a second time to turn it off before Primary is turned on, so only
        // Primary is selected.
        toggle(search, R.id.linearLayoutSection, "Secondary");
        toggle(search, R.id.linearLayoutSection, "Primary");
        select(search, R.id.spinnerStandard, "6");
        select(search, R.id.spinnerDivision, "B");
        ((SearchTeachersActivity) search).onSearch(null);
        // Primary 6B has no class teacher, so the search answers with "no data".
        assertTrue(until(() -> search.getString(R.string.nodatafound).equals(toast())));
        // The name field's hint shows the count found, 0 here.
        assertEquals(search.getString(R.string.teachersfound, 0), names.getHint().toString());
    }

    /** Error paths: no class teacher, unknown teacher id, a screen not in the access list, a dead session. */
    @Test
    public void errorPaths() {
        // S202's class has no class teacher, so the tile shows a toast and starts no screen.
        Activity student = login("S202", "6666");
        ((FragmentActivity) student).getSupportFragmentManager().executePendingTransactions();
        student.findViewById(R.id.linearLayoutClassTeacherDetails).performClick();
        assertTrue(until(() -> student.getString(R.string.noclassteacherassigned).equals(toast())));
        assertNull(shadowOf(student).getNextStartedActivity());

        // A student session does not have the teacher menu in its access list, so the menu closes
        // at once with "not authorized".
        Activity menu = open(intent(TeacherMenuActivity.class, apikey(student)));
        assertTrue(menu.isFinishing());
        assertEquals(menu.getString(R.string.notauthorized), toast());

        Activity home = login("T100", "1111");
        // T999 is not a known teacher id. Both the details screen and the update form close with
        // "id not found".
        Activity unknown = open(intent(TeacherDetailsActivity.class, apikey(home)).putExtra("teacherid", "T999"));
        assertTrue(until(unknown::isFinishing));
        assertEquals(unknown.getString(R.string.idnotfound), toast());
        Activity form = open(intent(AddUpdateTeacherActivity.class, apikey(home)).putExtra("teacherid", "T999"));
        assertTrue(until(form::isFinishing));
        assertEquals(form.getString(R.string.idnotfound), toast());

        // a daily log opened with a teacher's name only looks the id up (teachers/getTeacherID_v1.php)
        ViewDailyLogActivity log = (ViewDailyLogActivity) open(intent(ViewDailyLogActivity.class, apikey(home))
                .putExtra("teachername", "Ravi Patil"));
        // The log screen keeps the looked-up id in its teacherid field. For a known name that id
        // is T101.
        assertTrue(until(() -> "T101".equals(log.teacherid)));
        Activity nobody = open(intent(ViewDailyLogActivity.class, apikey(home)).putExtra("teachername", "Nobody Known"));
        assertTrue(until(nobody::isFinishing));
        assertEquals(nobody.getString(R.string.idnotfound), toast());

        // The session key given is not a valid session, so the birthdays screen reports an invalid
        // session and starts the login screen.
        Activity stale = open(intent(BirthdaysActivity.class, "not-a-session"));
        assertTrue(until(() -> stale.getString(R.string.invalidsession).equals(toast())));
        assertEquals(LoginActivity.class.getName(), shadowOf(stale).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * This logs in, runs the pending fragment transactions so the Home tab's views exist, taps the
     * Teachers tile, and returns the screen that the tap started.
     */
    private static Activity teacherMenu(String userid, String pin) {
        Activity home = login(userid, pin);
        ((FragmentActivity) home).getSupportFragmentManager().executePendingTransactions();
        home.findViewById(R.id.linearLayoutTeachers).performClick();
        return next(home);
    }

    /**
     * This picks a spinner entry by its text, not by its position.
     */
    private static void select(Activity a, int id, String value) {
        Spinner spinner = a.findViewById(id);
        @SuppressWarnings("unchecked")
        int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(value);
        assertTrue(value + " not offered", position >= 0);
        spinner.setSelection(position);
        // Idling the main looper runs whatever the selection posted there before the test goes on
        // to the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The house list (at least its blank entry) has arrived, so the form can be sent. */
    private static boolean housesLoaded(Activity form) {
        Spinner houses = form.findViewById(R.id.spinnerHouseName);
        // An adapter that is not set yet, or that has no entries, counts as not loaded.
        return houses.getAdapter() != null && houses.getAdapter().getCount() > 0;
    }

    /** Logs in on a fresh login screen that should refuse; returns the toast it shows. */
    private static String loginFails(String userid, String pin) {
        // Old toasts are cleared so that toast() returns this login's message and not an earlier
        // one.
        ShadowToast.reset();
        Context context = RuntimeEnvironment.getApplication();
        // The user id goes in as an intent extra, and the PIN is typed in before login is pressed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context, LoginActivity.class).putExtra("userid", userid)).setup().get();
        ((EditText) login.findViewById(R.id.editTxtPIN)).setText(pin);
        login.onLogin(null);
        // The result of the wait is ignored. If no toast ever shows, null is returned and the
        // caller's comparison fails.
        until(() -> toast() != null);
        return toast();
    }

    private static String pinOf(String userid) throws Exception {
        // This reads the PIN straight from the server's database, so the checks do not depend on
        // any screen.
        try (PreparedStatement ps = server().db.prepareStatement("SELECT pin FROM users WHERE userid = ?")) {
            ps.setString(1, userid);
            try (ResultSet rs = ps.executeQuery()) {
                // It returns null when the user has no row, as after a delete.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
