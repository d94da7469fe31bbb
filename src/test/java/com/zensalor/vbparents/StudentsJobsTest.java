/*
 * Robolectric tests that drive the student-record screens as a user would. Staff add, search,
 * scan, view, edit, lock, deactivate, reset, delete, rename and mark students as left, and they
 * view alumni; parents view their own record. Each test logs in through TestSupport and opens
 * screens with intents that carry the session key. It then calls click handlers directly with a
 * null view and polls with until for toasts or loaded text, since server answers arrive later.
 * Changes are proven by reopening the record, searching again or trying a login, rather than by
 * trusting the screen that made them.
 */
package com.zensalor.vbparents;

import static com.zensalor.vbparents.TestSupport.apikey;
import static com.zensalor.vbparents.TestSupport.choose;
import static com.zensalor.vbparents.TestSupport.login;
import static com.zensalor.vbparents.TestSupport.next;
import static com.zensalor.vbparents.TestSupport.open;
import static com.zensalor.vbparents.TestSupport.s;
import static com.zensalor.vbparents.TestSupport.screen;
import static com.zensalor.vbparents.TestSupport.server;
import static com.zensalor.vbparents.TestSupport.text;
import static com.zensalor.vbparents.TestSupport.tile;
import static com.zensalor.vbparents.TestSupport.toast;
import static com.zensalor.vbparents.TestSupport.type;
import static com.zensalor.vbparents.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.nex3z.togglebuttongroup.button.LabelToggle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.function.Consumer;

/**
 * The Robolectric runner simulates activities, dialogs, toasts, the clipboard and the main looper
 * on the JVM, so every screen here is built and driven without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentsJobsTest {

    // ---- helpers ----

    private static void pick(Activity a, int spinnerId, String value) {
        // Selects the first entry whose String.valueOf form equals value, so entries of any type
        // match by their text. The spinner must already hold its list because this helper does not
        // wait for it; offers is the waiting variant for lists the screen loads.
        Spinner spinner = a.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (value.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                // The condition is never true, so the call only spends its short limit; this lets
                // the screen react to the new selection before the caller picks the next value.
                until(() -> false, 50);
                return;
            }
        // An AssertionError makes a missing entry a test failure whose message names the value.
        throw new AssertionError(value + " not offered");
    }

    /**
     * Waits until the spinner offers the value (a list the screen loads), then a moment more: the screen may ask
     * for the same list twice, and each answer resets the choice, so a user picks once the list has settled.
     */
    private static void offers(Activity a, int spinnerId, String value) {
        Spinner spinner = a.findViewById(spinnerId);
        // The value doubles as the assertion message, so a timeout names the entry that never
        // appeared.
        assertTrue(value, until(() -> {
            for (int i = 0; i < spinner.getCount(); i++) if (value.equals(String.valueOf(spinner.getItemAtPosition(i)))) return true;
            return false;
        }));
        until(() -> false, 500);
    }

    /**
     * String.valueOf turns a null selection, as on an empty spinner, into the text "null", so a
     * comparison fails instead of throwing.
     */
    private static String selected(Activity a, int spinnerId) {
        return String.valueOf(((Spinner) a.findViewById(spinnerId)).getSelectedItem());
    }

    /**
     * Compares the latest toast with the resource string; when no toast has been shown, toast()
     * gives something that equals rejects, so polling simply continues.
     */
    private static boolean toastIs(int id) {
        return s(id).equals(toast());
    }

    /** Staff home → Students tile (HomeFragment) → StudentMenuActivity. */
    private static Activity studentMenu() {
        // T100 with PIN 1111 is the staff login that most tests use; T101 is used only to test
        // refused actions.
        Activity home = login("T100", "1111");
        return tile(home, R.id.linearLayoutStudents);
    }

    /** The record screen as the search screen opens it, once loaded. */
    private static Activity record(String apikey, String studentid, String name) {
        Activity a = open(TestSupport.intent(StudentDetailsActivity.class, apikey)
                .putExtra("studentid", studentid).putExtra("studentname", name));
        // The wait also ends when the screen finishes, as it does for an unknown id or an invalid
        // session, so callers can assert on that outcome instead of timing out.
        until(() -> studentid.equals(text(a, R.id.txtViewUserID)) || a.isFinishing());
        return a;
    }

    /** An alumnus' record as the alumni search opens it, once loaded. */
    private static Activity alumniRecord(String apikey, String studentid, String name, String year) {
        Activity a = open(TestSupport.intent(StudentDetailsActivity.class, apikey).putExtra("studentid", studentid)
                .putExtra("studentname", name).putExtra("academicyear", year).putExtra("studenttype", "alumni"));
        // Same readiness test as record; the academic year and the alumni type extras make the
        // screen load the alumni version of the record.
        until(() -> studentid.equals(text(a, R.id.txtViewUserID)) || a.isFinishing());
        return a;
    }

    /** Chooses a menu item of the record screen and answers Yes in its confirm dialog. */
    private static void menuYes(Activity a, int itemId, int doneToast) {
        shadowOf(a).clickMenuItem(itemId);
        // Takes the newest dialog, so the menu item must open its confirm dialog at once on click,
        // before any server call.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result toast comes only after the server answers, so it is polled rather than read
        // straight away.
        assertTrue(until(() -> toastIs(doneToast)));
    }

    /** The item's title as the action bar's overflow menu shows it. */
    private static String menuTitle(Activity a, int itemId) {
        // The PopupMenu serves only as a source of an empty Menu for the activity to fill; nothing
        // is shown.
        Menu menu = new PopupMenu(a, a.findViewById(R.id.txtViewName)).getMenu();
        // Calling create and then prepare follows the framework's order, so a title set or changed
        // in either callback is what this helper returns.
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu.findItem(itemId).getTitle().toString();
    }

    /**
     * Looks for a custom-layout toast whose R.id.text view holds the string; the not-found message
     * of the record screen is checked this way.
     */
    private static boolean toastShown(int id) {
        return ShadowToast.showedCustomToast(s(id), R.id.text);
    }

    /** The toast a login with this id and PIN ends in, or "home" when it opens the home screen (not kept). */
    private static String tryLogin(String userid, String pin) {
        // TestSupport's server is called before the login screen is built, as login() needs it for
        // its request.
        server();
        // The locale is stored before the activity is created so its toasts come out in English
        // and match s(); commit writes synchronously, so the value is present when the screen
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
                .putString("locale", "en_us").commit();
        // setup() takes the activity through create, start and resume; the user id arrives as an
        // extra, as when the login screen is opened for a known user.
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("userid", userid)).setup().get();
        ((EditText) login.findViewById(R.id.editTxtPIN)).setText(pin);
        // Clears earlier toasts so the wait below sees only this attempt's outcome.
        ShadowToast.reset();
        ((LoginActivity) login).onLogin(null);
        // A successful login finishes the screen, while a refused one stays open with a toast, so
        // either condition ends the wait.
        until(() -> login.isFinishing() || toast() != null);
        if (!login.isFinishing()) return toast();
        // On success the started activity's class name is returned, collapsed to "home" for the
        // home screen, so any other destination appears in the failed assertion.
        String started = shadowOf(login).getNextStartedActivity().getComponent().getClassName();
        return started.endsWith("HomeActivity") ? "home" : started;
    }

    /** Search screen: search with these toggles ticked and return the entries. */
    private static AutoCompleteTextView search(Activity a, String... toggles) {
        // Each label is looked up in the whole window and only the first matching toggle is
        // clicked, so labels must be unique on the screen.
        for (String t : toggles) clickToggle(a.getWindow().getDecorView(), t);
        AutoCompleteTextView names = a.findViewById(R.id.txtViewStudentName);
        // Clearing toasts first lets the wait below react only to this search.
        ShadowToast.reset();
        ((SearchStudentsActivity) a).onSearch(null);
        // The boolean from until is ignored; callers check the entries, the hint or the toast
        // themselves.
        until(() -> toast() != null);
        return names;
    }

    /**
     * Depth-first walk of the view tree that stops at the first LabelToggle with exactly this
     * text; true tells the parent loop to stop searching.
     */
    private static boolean clickToggle(View v, String label) {
        if (v instanceof LabelToggle
                && label.equals(((LabelToggle) v).getText().toString())) {
            v.performClick();
            return true;
        }
        // Only containers are descended into; any other view that is not a matching toggle ends
        // its branch with false.
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) if (clickToggle(g.getChildAt(i), label)) return true;
        return false;
    }

    // ---- jobs ----

    @Test
    public void studentMenuOpensFromTheHomeTile() {
        Activity menu = studentMenu();
        assertTrue(menu instanceof StudentMenuActivity);
        assertEquals(s(R.string.studenthometitle), menu.getTitle().toString());
        ((StudentMenuActivity) menu).onStudentDetails(null);
        // getNextStartedActivity removes the intent from the shadow's queue, so it can be read
        // only once.
        Intent search = shadowOf(menu).getNextStartedActivity();
        assertEquals("searchtypestudentdetails", search.getStringExtra("searchtype"));
        // The search screen must receive the same session key the menu holds, or its requests
        // would be refused.
        assertEquals(apikey(menu), search.getStringExtra("apikey"));
    }

    @Test
    public void addStudent() {
        Activity menu = studentMenu();
        ((StudentMenuActivity) menu).onAddStudent(null);
        Activity add = next(menu);
        assertEquals(s(R.string.addstudenttitle), add.getTitle().toString());
        type(add, R.id.editTxtStudentid, "S270");
        type(add, R.id.editTxtLastName, "Joshi");
        type(add, R.id.editTxtFirstName, "Tara");
        // The full-name field is built while typing as last name, a space, then first name.
        assertEquals("Joshi Tara", text(add, R.id.editTxtStudentName));
        // The house list depends on medium and section, and each pick reloads it; offers waits for
        // a house of the new combination before the next choice, so a late answer cannot reset it.
        offers(add, R.id.spinnerHouseName, "Red House");
        pick(add, R.id.spinnerMedium, "Marathi");
        offers(add, R.id.spinnerHouseName, "Green House");
        pick(add, R.id.spinnerSection, "Secondary");
        offers(add, R.id.spinnerHouseName, "Gokhale House");
        pick(add, R.id.spinnerHouseName, "Gokhale House");
        pick(add, R.id.spinnerStandard, "6");
        pick(add, R.id.spinnerDivision, "B");
        pick(add, R.id.spinnerStream, "Science");
        type(add, R.id.editTxtRollNo, "9");
        type(add, R.id.editTxtAdmissionDate, "2026-06-15");
        ((AddUpdateStudentActivity) add).onAddStudent(null);
        assertTrue(until(() -> toastIs(R.string.studentadded)));
        // A saved student closes the add screen.
        assertTrue(add.isFinishing());

        // Reopening the record proves the server stored what the form sent, not just that the form
        // accepted it.
        Activity record = record(apikey(menu), "S270", "Joshi Tara");
        assertEquals("Joshi Tara", text(record, R.id.txtViewName));
        assertEquals("Gokhale House", text(record, R.id.txtViewHouse));
        assertEquals("2026-06-15", text(record, R.id.txtViewAdmissionDate));
        assertEquals("9", text(record, R.id.txtViewRollNo));
        // The new student can log in with PIN 1234, the same PIN that resetPin expects after a
        // reset.
        assertEquals("home", tryLogin("S270", "1234"));
    }

    @Test
    public void addStudentNeedsIdAndNamesAndAFreeId() {
        Activity home = login("T100", "1111");
        // The add screen is opened straight from an intent, skipping the menu.
        Activity add = open(TestSupport.intent(AddUpdateStudentActivity.class, apikey(home)));
        // Waiting for the house list makes sure the form has loaded before any check.
        offers(add, R.id.spinnerHouseName, "Red House");
        type(add, R.id.editTxtStudentid, "S271");
        type(add, R.id.editTxtFirstName, "Tara");
        ((AddUpdateStudentActivity) add).onAddStudent(null);
        assertEquals(s(R.string.mandatoryfields), toast());
        // S200 already belongs to a seeded student, which makes the server refuse the id.
        type(add, R.id.editTxtStudentid, "S200");
        type(add, R.id.editTxtLastName, "Shah");
        ((AddUpdateStudentActivity) add).onAddStudent(null);
        assertTrue(until(() -> toastIs(R.string.duplicatestudentid)));
        // A refused add keeps the form open so the user can correct it.
        assertFalse(add.isFinishing());
    }

    @Test
    public void findStudentByClassAndOpenTheRecord() {
        Activity menu = studentMenu();
        ((StudentMenuActivity) menu).onStudentDetails(null);
        Activity search = next(menu);
        assertEquals(s(R.string.viewstudentdetailstitle), text(search, R.id.txtViewSearchTitle));
        // Ticks medium, standard and division before searching.
        AutoCompleteTextView names = search(search, "English", "5", "A");
        int found = names.getAdapter().getCount();
        // The hint uses the studentsfound format string with the adapter's count, so it matches
        // whatever number of students the class has.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.studentsfound, found), names.getHint().toString());
        // Entries take the form name, a dash, then the id, and the first one is the seeded S200.
        assertEquals("Aarav Shah - S200", names.getAdapter().getItem(0));
        choose(names, "Diya Mehta - S201");
        Activity record = next(search);
        // The chosen entry's id is passed to the record screen as the studentid extra.
        assertEquals("S201", record.getIntent().getStringExtra("studentid"));
        until(() -> "S201".equals(text(record, R.id.txtViewUserID)));
        assertEquals("Diya Mehta", text(record, R.id.txtViewName));
    }

    @Test
    public void scanAStudentIdFromTheSearch() {
        Activity home = login("T100", "1111");
        Activity search = open(TestSupport.intent(SearchStudentsActivity.class, apikey(home))
                .putExtra("searchtype", "searchtypestudentdetails"));
        ((SearchStudentsActivity) search).onScan(null);
        ScanActivity scan = (ScanActivity) next(search);
        ShadowToast.reset();
        // deliver hands a decoded value to the screen's detector as a camera scan would; an
        // unknown id gives the not-found toast and scanning goes on, as the second delivery shows.
        scan.barcodeDetector.deliver("S999");
        assertTrue(until(() -> toastIs(R.string.idnotfound)));
        scan.barcodeDetector.deliver("S202");
        // A one-element array lets the lambda keep the intent it polls for.
        Intent[] started = new Intent[1];
        // Polling needs both a started intent and a component, as the intent is opened below as an
        // activity.
        assertTrue(until(() -> (started[0] = shadowOf(scan).getNextStartedActivity()) != null
                && started[0].getComponent() != null));
        // The scanned record is opened by hand because Robolectric records started intents but
        // does not run them.
        Activity record = open(started[0]);
        assertEquals("S202", record.getIntent().getStringExtra("studentid"));
        assertTrue(until(() -> "Kabir Rao".equals(text(record, R.id.txtViewName))));
    }

    @Test
    public void searchOfAClassWithoutCurrentStudentsFindsNone() {
        Activity home = login("T100", "1111");
        Activity search = open(TestSupport.intent(SearchStudentsActivity.class, apikey(home))
                .putExtra("searchtype", "searchtypestudentdetails"));
        search(search, "English", "6", "B");
        assertEquals(s(R.string.nodatafound), toast());
    }

    @Test
    public void viewRecordAsStaff() {
        // The student's own login comes first; the record's app-installed and app-version fields
        // are checked after it.
        assertEquals("home", tryLogin("S200", "4444"));
        Activity home = login("T100", "1111");
        Activity record = record(apikey(home), "S200", "Aarav Shah");
        assertEquals("Aarav Shah", text(record, R.id.txtViewName));
        assertEquals("English", text(record, R.id.txtViewMedium));
        assertEquals("Red House", text(record, R.id.txtViewHouse));
        assertEquals("Ravi Patil", text(record, R.id.txtViewClassTeacher));
        assertEquals("Mahesh Shah", text(record, R.id.txtViewFatherName));
        assertEquals("2015-12-19", text(record, R.id.txtViewDOB));
        assertEquals("Gujarati", text(record, R.id.txtViewMotherTongue));
        assertEquals("21 Garden Road, Pune", text(record, R.id.txtViewAddress));
        assertEquals("SBIN0000101", text(record, R.id.txtViewIFSCCode));
        assertEquals(s(R.string.yes), text(record, R.id.txtViewAppInstalled));
        assertEquals(BuildConfig.VERSION_NAME, text(record, R.id.txtViewAppVersion));
        // Staff get the chat button, and the leaving-certificate section stays hidden for a
        // current student.
        assertTrue(record.findViewById(R.id.buttonChat).isShown());
        assertFalse(record.findViewById(R.id.linearLayoutLCDetails).isShown());
        // A long press on the user id copies it, and the clipboard must then hold the plain id.
        record.findViewById(R.id.llUserID).performLongClick();
        assertEquals(s(R.string.useridcopied), toast());
        ClipboardManager clipboard = (ClipboardManager) record.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("S200", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void parentViewsOwnRecord() {
        Activity home = login("S200", "4444");
        // The parent's home tile opens the record without any id extra from the test.
        Activity record = tile(home, R.id.linearLayoutStudentInformation);
        assertTrue(until(() -> "S200".equals(text(record, R.id.txtViewUserID))));
        assertEquals("Aarav Shah", text(record, R.id.txtViewName));
        assertEquals("Ravi Patil", text(record, R.id.txtViewClassTeacher));
        // Parents viewing their own record get no chat button.
        assertFalse(record.findViewById(R.id.buttonChat).isShown());
        // A 300 ms pause after loading shows that the screen stays open rather than closing
        // itself.
        until(() -> false, 300);
        assertFalse(record.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void studentPhotoShowsOnTheRecordAndFullScreen() {
        Activity home = login("T100", "1111");
        Activity record = record(apikey(home), "S257", "Shinde Pooja");
        ImageView dp = record.findViewById(R.id.circleImageViewDP);
        // drawn() only advances the main looper and always returns true, so each poll lets Glide
        // progress before the drawable is inspected.
        assertTrue(until(() -> drawn() && blue(dp.getDrawable())));
        ((StudentDetailsActivity) record).onViewPhoto(null);
        Activity photo = next(record);
        // The full-screen photo is keyed by the student id.
        assertEquals("S257", photo.getIntent().getStringExtra("photoid"));
        ImageView view = photo.findViewById(R.id.photoView);
        assertTrue(until(() -> drawn() && blue(view.getDrawable())));
    }

    /** Lets screen frames pass (Glide waits for a laid-out view before it loads). */
    private static boolean drawn() {
        // Advances the main looper's clock by 20 ms and runs the tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    /** The seeded photo is plain blue (30, 136, 229). */
    private static boolean blue(Drawable d) {
        // Any other drawable, such as a placeholder or none at all, counts as not loaded yet.
        if (!(d instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Only the centre pixel is sampled; for a 100 by 100 bitmap that is pixel (50, 50).
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == Color.rgb(30, 136, 229);
    }

    /**
     * Runs the record screen's button handler and returns the screen it starts.
     */
    private static Activity edit(Activity record, Consumer<Activity> button) {
        button.accept(record);
        return next(record);
    }

    @Test
    public void editSchoolDetails() {
        Activity home = login("T100", "1111");
        Activity record = record(apikey(home), "S257", "Shinde Pooja");
        Activity edit = edit(record, r -> ((StudentDetailsActivity) r).onUpdate(null));
        assertEquals(s(R.string.schoolrelateddetails), edit.getTitle().toString());
        // Waits until the form is prefilled from the stored record before anything is changed.
        assertTrue(until(() -> "Shinde".equals(text(edit, R.id.editTxtLastName))));
        offers(edit, R.id.spinnerHouseName, "Tilak House");
        // Medium and standard must be preselected from the record, not left at their defaults.
        assertEquals("Marathi", selected(edit, R.id.spinnerMedium));
        assertEquals("6", selected(edit, R.id.spinnerStandard));
        type(edit, R.id.editTxtGRNumber, "GR2057");
        pick(edit, R.id.spinnerHouseName, "Tilak House");
        // The RTE spinner offers the same yes string that the record screen later shows.
        pick(edit, R.id.spinnerRTE, s(R.string.yes));
        ((AddUpdateStudentActivity) edit).onAddStudent(null);
        assertTrue(until(() -> toastIs(R.string.studentupdated)));
        assertTrue(edit.isFinishing());
        Activity again = record(apikey(home), "S257", "Shinde Pooja");
        assertEquals("GR2057", text(again, R.id.txtViewGRNumber));
        assertEquals("Tilak House", text(again, R.id.txtViewHouse));
        assertEquals(s(R.string.yes), text(again, R.id.txtViewRTE));

        // A second edit checks both that the form reads back the saved house and that it
        // validates.
        Activity edit2 = edit(again, r -> ((StudentDetailsActivity) r).onUpdate(null));
        // The preselected house proves that the stored value, not a default, fills the form.
        assertTrue(until(() -> "Tilak House".equals(selected(edit2, R.id.spinnerHouseName))));
        // Clearing the first name makes the form refuse the save locally, with no wait.
        type(edit2, R.id.editTxtFirstName, "");
        ((AddUpdateStudentActivity) edit2).onAddStudent(null);
        assertEquals(s(R.string.mandatoryfields), toast());
    }

    @Test
    public void editPersonalDetails() {
        Activity home = login("T100", "1111");
        Activity record = record(apikey(home), "S257", "Shinde Pooja");
        Activity edit = edit(record, r -> ((StudentDetailsActivity) r).onUpdatePersonalDetails(null));
        // The date of birth is the prefill marker; typing starts only after it appears.
        assertTrue(until(() -> "2013-10-21".equals(text(edit, R.id.editTxtDOB))));
        assertEquals("Female", selected(edit, R.id.spinnerGender));
        type(edit, R.id.editTxtFatherName, "Ganesh Shinde");
        pick(edit, R.id.spinnerBloodGroup, "O+");
        pick(edit, R.id.spinnerMotherTongue, "Marathi");
        pick(edit, R.id.spinnerReligion, "Buddhist");
        pick(edit, R.id.spinnerFatherOccupation, "Farmer");
        ((StudentPersonalDetailsActivity) edit).onUpdateStudent(null);
        assertTrue(until(() -> toastIs(R.string.studentupdated)));
        assertTrue(edit.isFinishing());
        Activity again = record(apikey(home), "S257", "Shinde Pooja");
        assertEquals("Ganesh Shinde", text(again, R.id.txtViewFatherName));
        assertEquals("O+", text(again, R.id.txtViewBloodGroup));
        assertEquals("Marathi", text(again, R.id.txtViewMotherTongue));
        assertEquals("Buddhist", text(again, R.id.txtViewReligion));
        assertEquals("Farmer", text(again, R.id.txtViewFatherOccupation));
        // The date of birth was not edited, so it must survive the update unchanged.
        assertEquals("2013-10-21", text(again, R.id.txtViewDOB));
    }

    @Test
    public void editContactDetails() {
        Activity home = login("T100", "1111");
        Activity record = record(apikey(home), "S257", "Shinde Pooja");
        Activity edit = edit(record, r -> ((StudentDetailsActivity) r).onUpdateContactDetails(null));
        // No field is polled here, so a fixed pause lets the form load before typing overwrites
        // it.
        until(() -> false, 300);
        type(edit, R.id.editTxtParentContact, "9890012345");
        type(edit, R.id.editTxtAddress, "5 Station Road, Satara");
        ((StudentContactDetailsActivity) edit).onUpdateStudent(null);
        assertTrue(until(() -> toastIs(R.string.studentupdated)));
        Activity again = record(apikey(home), "S257", "Shinde Pooja");
        assertEquals("9890012345", text(again, R.id.txtViewParentContact));
        assertEquals("5 Station Road, Satara", text(again, R.id.txtViewAddress));
    }

    @Test
    public void editBankDetails() {
        Activity home = login("T100", "1111");
        Activity record = record(apikey(home), "S257", "Shinde Pooja");
        Activity edit = edit(record, r -> ((StudentDetailsActivity) r).onUpdateBankDetails(null));
        // Same fixed pause as the contact form, for the same reason.
        until(() -> false, 300);
        type(edit, R.id.editTxtBankName, "Bank of Maharashtra");
        type(edit, R.id.editTxtIFSCCode, "MAHB0000123");
        ((StudentBankDetailsActivity) edit).onUpdateStudent(null);
        assertTrue(until(() -> toastIs(R.string.studentupdated)));
        Activity again = record(apikey(home), "S257", "Shinde Pooja");
        assertEquals("Bank of Maharashtra", text(again, R.id.txtViewBankName));
        assertEquals("MAHB0000123", text(again, R.id.txtViewIFSCCode));
    }

    @Test
    public void lockAndUnlockUserId() {
        Activity home = login("T100", "1111");
        Activity record = record(apikey(home), "S251", "Kale Riya");
        // One menu item serves both ways: its title offers locking while the id is unlocked.
        assertEquals(s(R.string.lockuserid), menuTitle(record, R.id.action_unlock));
        menuYes(record, R.id.action_unlock, R.string.useridlocked);
        // The title flips in place after the action, without reopening the screen.
        assertEquals(s(R.string.unlockuserid), menuTitle(record, R.id.action_unlock));
        // A locked id is refused at login with the account-locked toast.
        assertEquals(s(R.string.accountlocked), tryLogin("S251", "2510"));

        // A fresh staff login and record screen show the lock was stored on the server, not just
        // on the first screen.
        Activity staff = login("T100", "1111");
        Activity again = record(apikey(staff), "S251", "Kale Riya");
        // The title depends on loaded state, so it is polled until the record has arrived.
        assertTrue(until(() -> s(R.string.unlockuserid).equals(menuTitle(again, R.id.action_unlock))));
        menuYes(again, R.id.action_unlock, R.string.useridunlocked);
        assertEquals("home", tryLogin("S251", "2510"));
    }

    @Test
    public void lockAndShowResults() {
        Activity home = login("T100", "1111");
        Activity record = record(apikey(home), "S252", "Gore Tanvi");
        // The results item starts as lock; once the results are locked it offers to show them.
        assertEquals(s(R.string.lockresults), menuTitle(record, R.id.action_lockresults));
        menuYes(record, R.id.action_lockresults, R.string.resultslocked);
        Activity again = record(apikey(home), "S252", "Gore Tanvi");
        assertTrue(until(() -> s(R.string.showresults).equals(menuTitle(again, R.id.action_lockresults))));
        menuYes(again, R.id.action_lockresults, R.string.resultsunlocked);
        // Unlocking flips the title back without reloading the screen.
        assertEquals(s(R.string.lockresults), menuTitle(again, R.id.action_lockresults));
    }

    @Test
    public void deactivateAndActivate() {
        Activity home = login("T100", "1111");
        Activity record = record(apikey(home), "S252", "Gore Tanvi");
        // The title is polled because it depends on the loaded record.
        assertTrue(until(() -> s(R.string.deactivatestudent).equals(menuTitle(record, R.id.action_activate))));
        menuYes(record, R.id.action_activate, R.string.studentdeactivated);
        Activity again = record(apikey(home), "S252", "Gore Tanvi");
        assertTrue(until(() -> s(R.string.activatestudent).equals(menuTitle(again, R.id.action_activate))));
        menuYes(again, R.id.action_activate, R.string.studentactivated);
    }

    @Test
    public void resetPin() {
        Activity home = login("T100", "1111");
        Activity record = record(apikey(home), "S253", "Pawar Yash");
        menuYes(record, R.id.action_reset, R.string.pinreset);
        // After a reset the old PIN is refused and 1234 works.
        assertEquals(s(R.string.invalidpin), tryLogin("S253", "2530"));
        assertEquals("home", tryLogin("S253", "1234"));
    }

    @Test
    public void deleteStudent() {
        Activity home = login("T100", "1111");
        Activity record = record(apikey(home), "S250", "Jadhav Om");
        menuYes(record, R.id.action_delete, R.string.studentdeleted);
        // Deleting closes the record screen.
        assertTrue(record.isFinishing());
        Activity search = open(TestSupport.intent(SearchStudentsActivity.class, apikey(home))
                .putExtra("searchtype", "searchtypestudentdetails"));
        AutoCompleteTextView names = search(search, "Marathi", "6", "B");
        // No remaining entry of the class may end with the deleted id.
        for (int i = 0; i < names.getAdapter().getCount(); i++)
            assertFalse(names.getAdapter().getItem(i).toString().endsWith(" - S250"));
        // Opening the deleted id brings the not-found toast and closes the screen; record()
        // returns because of its isFinishing check.
        Activity gone = record(apikey(home), "S250", "Jadhav Om");
        assertTrue(until(() -> toastShown(R.string.studentnotfound)));
        assertTrue(gone.isFinishing());
    }

    @Test
    public void markStudentAsLeft() {
        Activity home = login("T100", "1111");
        Activity record = record(apikey(home), "S254", "Deshmukh Sai");
        // Marking as left opens the certificate form and closes the record screen.
        shadowOf(record).clickMenuItem(R.id.action_left);
        Activity lc = next(record);
        assertTrue(record.isFinishing());
        assertEquals("Deshmukh Sai", text(lc, R.id.txtViewName));
        pick(lc, R.id.spinnerAcademicYear, "2026-2027");
        type(lc, R.id.editTxtDate, "2027-04-30");
        type(lc, R.id.txtViewProgress, "GOOD");
        type(lc, R.id.txtViewConduct, "EXCELLENT");
        type(lc, R.id.editTxtReasonForLeaving, "Moved to Nagpur");
        ((StudentLeavingCertificateDetailsActivity) lc).onStudentLeavingCertificate(null);
        // Remarks are still empty, so every-field validation refuses the form.
        assertEquals(s(R.string.allfieldsmandatory), toast());
        type(lc, R.id.editTxtRemarks, "Promoted to 7");
        ((StudentLeavingCertificateDetailsActivity) lc).onStudentLeavingCertificate(null);
        assertTrue(until(() -> toastIs(R.string.markasleft)));
        // A saved certificate closes the form.
        assertTrue(lc.isFinishing());

        Activity alumni = open(TestSupport.intent(SearchAlumniActivity.class, apikey(home)));
        type(alumni, R.id.editTxtStudentid, "S254");
        ((SearchAlumniActivity) alumni).onSearchStudents(null);
        TableLayout table = alumni.findViewById(R.id.tableLayoutStudents);
        // Two rows are expected for a single match; the alumni test below clicks row 1 to open the
        // matching student.
        assertTrue(until(() -> table.getChildCount() == 2));
        assertTrue(screen(alumni).contains("2026-2027"));
        Activity search = open(TestSupport.intent(SearchStudentsActivity.class, apikey(home))
                .putExtra("searchtype", "searchtypestudentdetails"));
        // The student no longer appears among current students of the class.
        AutoCompleteTextView names = search(search, "Marathi", "6", "B");
        for (int i = 0; i < names.getAdapter().getCount(); i++)
            assertFalse(names.getAdapter().getItem(i).toString().endsWith(" - S254"));
    }

    @Test
    public void markAsLeftIsRefusedWhileFeesArePending() throws Exception {
        // Inserts a fee due today straight into the server's database for S256, bypassing the app.
        try (PreparedStatement ps = server().db.prepareStatement("INSERT INTO fees (instituteid, studentid, academicyear,"
                + " feetype, amount, duedate) VALUES ('1', 'S256', '2026-2027', 'Tuition', 5000, CURRENT_DATE)")) {
            ps.executeUpdate();
        }
        Activity home = login("T100", "1111");
        Activity record = record(apikey(home), "S256", "More Aditya");
        ShadowToast.reset();
        shadowOf(record).clickMenuItem(R.id.action_left);
        // The pending-fee check answers with a toast instead of opening the certificate form.
        assertTrue(until(() -> toastIs(R.string.feespending)));
        assertFalse(record.isFinishing());
        // No screen was started, as the queue of started intents is empty.
        assertEquals(null, shadowOf(record).getNextStartedActivity());
    }

    @Test
    public void changeUserId() {
        Activity home = login("T100", "1111");
        Activity record = record(apikey(home), "S255", "Kadam Neha");
        shadowOf(record).clickMenuItem(R.id.action_updateuserid);
        Activity rename = next(record);
        assertEquals("Kadam Neha", text(rename, R.id.txtViewName));
        ((UpdateStudentIDActivity) rename).onUpdateUserID(null);
        // An empty new id is refused locally.
        assertEquals(s(R.string.mandatoryfields), toast());
        // S201 already belongs to a seeded student, so the server refuses it.
        type(rename, R.id.editTxtNewUserID, "S201");
        ((UpdateStudentIDActivity) rename).onUpdateUserID(null);
        assertTrue(until(() -> toastIs(R.string.duplicateuserid)));
        // A refused rename keeps the screen open.
        assertFalse(rename.isFinishing());
        type(rename, R.id.editTxtNewUserID, "S275");
        ((UpdateStudentIDActivity) rename).onUpdateUserID(null);
        assertTrue(until(() -> toastIs(R.string.useridupdated)));
        assertTrue(rename.isFinishing());
        Activity renamed = record(apikey(home), "S275", "Kadam Neha");
        assertEquals("Kadam Neha", text(renamed, R.id.txtViewName));
        // The renamed student logs in with the new id and the old PIN.
        assertEquals("home", tryLogin("S275", "2550"));
        Activity staff = login("T100", "1111");
        record(apikey(staff), "S255", "Kadam Neha");
        // The old id no longer resolves to a record.
        assertTrue(until(() -> toastShown(R.string.studentnotfound)));
    }

    @Test
    public void searchAlumniAndViewTheRecord() {
        Activity menu = studentMenu();
        ((StudentMenuActivity) menu).onAlumniDetails(null);
        Activity alumni = next(menu);
        ((SearchAlumniActivity) alumni).onSearchStudents(null);
        // Searching with every field empty is refused before any request.
        assertEquals(s(R.string.atleastonefieldmandatory), toast());
        type(alumni, R.id.editTxtStudentName, "nobody");
        ((SearchAlumniActivity) alumni).onSearchStudents(null);
        assertTrue(until(() -> toastIs(R.string.nodatafound)));
        // The name search matches regardless of case, finding a stored capitalised name from a
        // lower-case query.
        type(alumni, R.id.editTxtStudentName, "sawant");
        ((SearchAlumniActivity) alumni).onSearchStudents(null);
        TableLayout table = alumni.findViewById(R.id.tableLayoutStudents);
        assertTrue(until(() -> table.getChildCount() == 2));
        String shown = screen(alumni);
        // The whole screen text is the assertion message, so a failure shows what was listed.
        assertTrue(shown, shown.contains("Sawant Kiran") && shown.contains("6 A") && shown.contains("2025-2026"));
        table.getChildAt(1).performClick();
        Activity record = next(alumni);
        // Rows open the record as alumni, which selects the leaving-certificate view.
        assertEquals("alumni", record.getIntent().getStringExtra("studenttype"));
        assertTrue(until(() -> "S260".equals(text(record, R.id.txtViewUserID))));
        assertEquals("2026-04-30", text(record, R.id.txtViewLeavingDate));
        assertEquals("Family moved to Mumbai", text(record, R.id.txtViewReasonForLeaving));
        assertEquals("Vilas Sawant", text(record, R.id.txtViewFatherName));
        // Alumni records show the leaving-certificate button and hide chat.
        assertTrue(record.findViewById(R.id.buttonUpdateLCDetails).isShown());
        assertFalse(record.findViewById(R.id.buttonChat).isShown());
    }

    @Test
    public void editAlumnusLeavingCertificate() {
        Activity home = login("T100", "1111");
        Activity record = alumniRecord(apikey(home), "S261", "Bhosale Anu", "2025-2026");
        Activity lc = edit(record, r -> ((StudentDetailsActivity) r).onUpdateLCDetails(null));
        // The reason for leaving is the prefill marker for the stored certificate.
        assertTrue(until(() -> "Changed school".equals(text(lc, R.id.editTxtReasonForLeaving))));
        assertEquals("2025-2026", selected(lc, R.id.spinnerAcademicYear));
        assertEquals("2026-04-29", text(lc, R.id.editTxtDate));
        type(lc, R.id.editTxtRemarks, "Transfer certificate issued");
        ((StudentLeavingCertificateDetailsActivity) lc).onStudentLeavingCertificate(null);
        // Saving an edited certificate shows the same toast as marking a student as left.
        assertTrue(until(() -> toastIs(R.string.markasleft)));
        Activity again = alumniRecord(apikey(home), "S261", "Bhosale Anu", "2025-2026");
        assertEquals("Transfer certificate issued", text(again, R.id.txtViewRemarks));
        // Progress was not edited, so its stored value is kept.
        assertEquals("AVERAGE", text(again, R.id.txtViewProgress));
    }

    @Test
    public void anInvalidSessionSendsTheUserToLogin() {
        login("T100", "1111");
        // The session key is one the server does not know.
        Activity search = open(TestSupport.intent(SearchStudentsActivity.class, "not-a-session")
                .putExtra("searchtype", "searchtypestudentdetails"));
        search(search, "English");
        // The reply to the bad key shows the invalid-session toast and starts the login screen.
        assertEquals(s(R.string.invalidsession), toast());
        assertEquals(LoginActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        Activity record = open(TestSupport.intent(StudentDetailsActivity.class, "not-a-session").putExtra("studentid", "S200"));
        // The record screen given the same key closes itself after the same toast.
        assertTrue(until(() -> record.isFinishing()));
        assertEquals(s(R.string.invalidsession), toast());
    }

    @Test
    public void staffWithoutTheAdminFunctionsCannotChangeARecord() {
        // T101 is a staff login that lacks the admin functions.
        Activity home = login("T101", "2222");
        Activity record = record(apikey(home), "S250", "Jadhav Om");
        for (int item : new int[]{R.id.action_delete, R.id.action_reset, R.id.action_unlock, R.id.action_left}) {
            // Toasts are cleared on each pass so every item's own refusal is checked.
            ShadowToast.reset();
            shadowOf(record).clickMenuItem(item);
            // Refusals come at once, with no dialog and no wait.
            assertEquals(s(R.string.notauthorized), toast());
        }
        // None of the items, the leaving item included, started a screen.
        assertEquals(null, shadowOf(record).getNextStartedActivity());
    }
}
