/*
 * Robolectric tests of the app's start and session flows, run against a school server whose
 * database the tests read and change with sql and value. They cover language choice, login and its
 * refusals, upgrade checks, saved users, institute choice, the staff and parent homes, photo
 * upload, unlock, PIN change, push notifications and dead sessions. A test that needs a fresh
 * account makes it with user() from an id in OWN, and dropOwnUsers deletes those rows after each
 * test. A test that changes appsettings restores the old value in a finally block. Private helpers
 * wrap the repeated steps of opening a login, reading a refusal, switching tabs and checking
 * started intents.
 */
package com.zensalor.vbparents;

import static com.zensalor.vbparents.TestSupport.apikey;
import static com.zensalor.vbparents.TestSupport.home;
import static com.zensalor.vbparents.TestSupport.intent;
import static com.zensalor.vbparents.TestSupport.login;
import static com.zensalor.vbparents.TestSupport.next;
import static com.zensalor.vbparents.TestSupport.open;
import static com.zensalor.vbparents.TestSupport.prefs;
import static com.zensalor.vbparents.TestSupport.s;
import static com.zensalor.vbparents.TestSupport.screen;
import static com.zensalor.vbparents.TestSupport.server;
import static com.zensalor.vbparents.TestSupport.sql;
import static com.zensalor.vbparents.TestSupport.text;
import static com.zensalor.vbparents.TestSupport.tile;
import static com.zensalor.vbparents.TestSupport.toast;
import static com.zensalor.vbparents.TestSupport.until;
import static com.zensalor.vbparents.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /** The users these tests make for themselves (see user()); removed after every test. */
    private static final String[] OWN = {"T190", "T191", "T192", "S290", "S291", "S292"};

    /**
     * This runs after every test, passing or failing, so a test that stops midway still leaves
     * none of its rows behind. Deleting an id that a test never made removes nothing and does no
     * harm.
     */
    @After
    public void dropOwnUsers() throws Exception {
        for (String id : OWN) {
            // access, sessions and users are keyed by userid, while teachers, students and images
            // each use their own id column, which is why those three get separate deletes below.
            for (String table : new String[]{"access", "sessions", "users"}) sql("DELETE FROM " + table + " WHERE userid = ?", id);
            sql("DELETE FROM teachers WHERE teacherid = ?", id);
            sql("DELETE FROM students WHERE studentid = ?", id);
            sql("DELETE FROM images WHERE imageid = ?", id);
        }
    }

    @Test
    public void loginScreenOpensWithItsViews() {
        // A saved locale keeps LoginActivity from handing over to language choice, so the login
        // views are built on this very activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE)
                .edit().putString("locale", "en_us").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.editTxtUserid));
        assertNotNull((EditText) login.findViewById(R.id.editTxtPIN));
        // isShown also requires every parent to be visible, so this fails if the PIN field exists
        // but is hidden.
        assertTrue(login.findViewById(R.id.editTxtPIN).isShown());
    }

    // the first start asks for the language; the next login sends it.
    @Test
    public void firstStartChoosesTheLanguageThatLoginSends() throws Exception {
        // Robolectric starts each test with empty preferences, so with no saved locale the
        // launcher below finishes at once.
        user("T190", "1900", "N", true);
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(first.isFinishing());
        SelectLanguageActivity language = (SelectLanguageActivity) next(first);
        language.onMarathi(null);
        assertEquals("mr", prefs().getString("locale", ""));
        LoginActivity login = (LoginActivity) next(language);
        ((EditText) login.findViewById(R.id.editTxtUserid)).setText("T190");
        ((EditText) login.findViewById(R.id.editTxtPIN)).setText("1900");
        login.onLogin(null);
        assertTrue(next(login) instanceof HomeActivity);
        // Reading users.language from the database shows that the login request carried the code
        // chosen on the device.
        assertEquals("mr", value("SELECT language FROM users WHERE userid = ?", "T190"));
    }

    // the Settings tab's language and About rows.
    @Test
    public void settingsTabChangesTheLanguageAndShowsAbout() {
        // The cast fails the test at once if T100 lands anywhere but the staff home.
        HomeActivity home = (HomeActivity) home("T100", "1111");
        tab(home, R.id.menuSettings);
        home.findViewById(R.id.linearLayoutAbout).performClick();
        Activity about = next(home);
        assertTrue(about instanceof AboutActivity);
        // The exact version name and code must appear on the About screen, so changing the app's
        // version breaks this assertion.
        assertTrue(screen(about).contains("Version 6.9 (69)"));

        home.findViewById(R.id.linearLayoutLanguage).performClick();
        SelectLanguageActivity language = (SelectLanguageActivity) next(home);
        language.onHindi(null);
        assertEquals("hi", prefs().getString("locale", ""));
        Activity back = next(language);
        assertTrue(back instanceof HomeActivity);
        // An unchanged apikey on the returned home shows that changing the language kept the
        // session rather than asking for a new login.
        assertEquals(apikey(home), apikey(back));
    }

    // staff and students log in to their homes; what the app keeps of the session.
    @Test
    public void loginOpensTheHomeOfTheRole() {
        assertTrue(home("T100", "1111") instanceof HomeActivity);
        assertEquals("STAFF", prefs().getString("role", ""));
        // divisionlist is stored as JSON text, so the check looks for a configvalue entry of B
        // inside the string instead of parsing it.
        assertTrue(prefs().getString("divisionlist", "").contains("\"configvalue\":\"B\""));
        // The student login right after the staff one overwrites role and userid, so the asserts
        // below see only the last login's values.
        assertTrue(home("S200", "4444") instanceof ParentsHomeActivity);
        assertEquals("STUDENT", prefs().getString("role", ""));
        assertEquals("S200", prefs().getString("userid", ""));
        assertTrue(prefs().getString("academicyearlist", "").contains("2026-2027"));
        // userlist still holds the first, staff user's name after the student login, so saved
        // users add up rather than being replaced.
        assertTrue(prefs().getString("userlist", "").contains("Asha Kulkarni"));
    }

    // unknown or empty id (-4), wrong PIN (-5), locked account (-6), empty PIN (no request).
    @Test
    public void loginRefusesWrongIdPinAndLockedAccount() {
        // The id comes from the intent extra and the PIN field is left empty.
        LoginActivity login = loginScreen("T100");
        login.onLogin(null);
        assertEquals(s(R.string.emptypin), toast());
        // No dialog at all having been opened is how the test tells that the empty PIN stopped
        // before any request.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(s(R.string.invaliduserid), refused("X999", "1111"));
        assertEquals(s(R.string.invaliduserid), refused("", "1111"));
        assertEquals(s(R.string.invalidpin), refused("T100", "9999"));
        assertEquals(s(R.string.accountlocked), refused("S204", "8888"));
    }

    // a newer version warns; "later" continues to the home.
    @Test
    public void upgradeWarningLetsTheUserContinue() throws Exception {
        // latestversion is read first and written back in finally, so a failing assertion cannot
        // leave later tests facing an upgrade screen.
        String latest = value("SELECT latestversion FROM appsettings");
        // 7.0 is above the 6.9 shown on About, so the server reports a newer version. minversion
        // is untouched, so only the warning path is taken.
        sql("UPDATE appsettings SET latestversion = '7.0'");
        try {
            Activity upgrade = home("T100", "1111");
            assertTrue(upgrade instanceof AppUpgradeActivity);
            // The message is upgradewarning formatted with the server's lastupgradedate, so both
            // sides of the comparison come from the same appsettings row.
            assertEquals(upgrade.getString(R.string.upgradewarning, value("SELECT lastupgradedate FROM appsettings")),
                    text(upgrade, R.id.txtViewUpgradeMessage));
            assertEquals(value("SELECT changelog FROM appsettings"), text(upgrade, R.id.txtViewChangeLog));
            upgrade.findViewById(R.id.buttonUpgradeLater).performClick();
            Activity home = next(upgrade);
            assertTrue(home instanceof HomeActivity);
            assertEquals(apikey(upgrade), apikey(home));
        } finally {
            sql("UPDATE appsettings SET latestversion = ?", latest);
        }
    }

    // below the minimum version the app is blocked and keeps nothing.
    @Test
    public void upgradeKillBlocksTheApp() throws Exception {
        String min = value("SELECT minversion FROM appsettings");
        // A minimum of 7.0 is above this build's 6.9, so the login is blocked rather than warned.
        sql("UPDATE appsettings SET minversion = '7.0'");
        try {
            Activity upgrade = home("T100", "1111");
            assertTrue(upgrade instanceof AppUpgradeActivity);
            assertEquals(s(R.string.upgradeerror), text(upgrade, R.id.txtViewUpgradeMessage));
            assertFalse(upgrade.findViewById(R.id.buttonUpgradeLater).isShown());
            // A missing userid preference shows that the blocked login saved nothing of the
            // session.
            assertNull(prefs().getString("userid", null));
        } finally {
            sql("UPDATE appsettings SET minversion = ?", min);
        }
    }

    // saved users are picked, forgotten, or a new one logs in.
    @Test
    public void savedUsersArePickedForgottenOrReplaced() throws Exception {
        home("T100", "1111");
        home("S200", "4444");
        // After two logins the launcher finishes into the saved-user list instead of the login
        // form.
        Activity select = next(Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertTrue(select instanceof SelectUserActivity);
        assertTrue(screen(select).contains("Asha Kulkarni\nAarav Shah"));
        // Each saved row is tagged with its user id, so the student row is found by S200, and
        // clicking it opens a login form filled with that id.
        select.getWindow().getDecorView().findViewWithTag("S200").performClick();
        assertEquals("S200", text(next(select), R.id.editTxtUserid));

        select = Robolectric.buildActivity(SelectUserActivity.class).setup().get();
        // The first row belongs to the staff user who logged in first. Its second child is the
        // forget control, and clicking it removes that user from both the screen and the saved
        // userlist, leaving 1 of the 2 entries.
        ViewGroup row = (ViewGroup) ((ViewGroup) select.findViewById(R.id.linearLayoutUserList)).getChildAt(0);
        row.getChildAt(1).performClick();
        assertFalse(screen(select).contains("Asha Kulkarni"));
        assertEquals(1, new JSONArray(prefs().getString("userlist", "")).length());
        ((SelectUserActivity) select).onLoginWithNewStudent(null);
        // Logging in as a new student opens the form with an empty id rather than a saved one.
        assertEquals("", text(next(select), R.id.editTxtUserid));
    }

    // a user of two institutes picks one and works in it; a student then gets that institute's years.
    @Test
    public void userOfTwoInstitutesPicksOne() throws Exception {
        LoginActivity login = loginScreen("T102");
        ((EditText) login.findViewById(R.id.editTxtPIN)).setText("3333");
        login.onLogin(null);
        // A user of two institutes is sent to the institute list instead of a home.
        Activity select = next(login);
        assertTrue(select instanceof SelectInstituteActivity);
        // The list fills after the screen opens, so the test waits until both names appear next to
        // each other.
        assertTrue(until(() -> screen(select).contains("Sunrise School\nSunrise Junior College")));
        // Institute rows are tagged with the institute id, so tag 2 picks the second institute.
        select.getWindow().getDecorView().findViewWithTag("2").performClick();
        Activity home = next(select);
        assertTrue(home instanceof HomeActivity);
        assertEquals("2", prefs().getString("instituteid", ""));
        assertEquals("Welcome, Meera Joshi", text(home, R.id.txtViewWelcome));
        // After half a second with nothing to check, the home must still be open, which shows that
        // nothing arriving late sent it back.
        until(() -> false, 500);
        assertFalse(home.isFinishing());

        user("S292", "2920", "N", false);
        sql("INSERT INTO students (instituteid, studentid, studentname, medium, section, stream, standard, division)"
                + " VALUES ('2', 'S292', 'Test S292', 'English', 'Higher Secondary', 'Science', '11', 'A')");
        // S292 is made in institute 1 by user(), then given a student row and two access rows in
        // institute 2 as well, limited to the home and results screens.
        sql("INSERT INTO access (instituteid, userid, configvalue) VALUES ('2', 'S292', 'ParentsHomeActivity'), ('2', 'S292', 'ViewResultsActivity')");
        // Dropping the cached academicyearlist makes the next login fetch the years again, so the
        // spinner reflects institute 2 and not an earlier login.
        prefs().edit().remove("academicyearlist").commit();
        Activity parent = login("S292", "2920", "2");
        Spinner years = tile(parent, R.id.linearLayoutMarksAndResults).findViewById(R.id.spinnerAcademicYear);
        // Exactly one entry, 2026-2027, shows that only institute 2's years were loaded.
        assertEquals(1, years.getCount());
        assertEquals("2026-2027", years.getItemAtPosition(0));
    }

    // the staff home: welcome, badges as the server counts them, tiles, tabs and back.
    @Test
    public void staffHomeShowsWelcomeBadgesTilesAndTabs() throws Exception {
        HomeActivity home = (HomeActivity) home("T100", "1111");
        assertEquals("Welcome, Asha Kulkarni", text(home, R.id.txtViewWelcome));
        // The counts are fetched from the server with this session's apikey, so the badges are
        // compared with the server's own numbers rather than with fixed ones.
        JSONObject menu = post("common/loadMenu_v1.php", "userid", "T100", "apikey", apikey(home), "instituteid", "1");
        assertTrue(until(() -> badge(home, R.id.txtViewMessageCount, menu.optInt("messagecount"))
                && badge(home, R.id.txtViewBirthdaysCount, menu.optInt("birthdaycount"))));

        home.findViewById(R.id.relativeLayoutBirthdays).performClick();
        started(home, BirthdaysActivity.class, apikey(home));
        home.findViewById(R.id.relativeLayoutCommunication).performClick();
        started(home, CommunicationMenuActivity.class, apikey(home));

        tabsReadable(home, "Home\nSearch\nAdmin\nSettings\n");
        // Back from the Admin or Settings tab must bring the Home tab back, where the students
        // tile shows again.
        for (int item : new int[]{R.id.menuAdmin, R.id.menuSettings}) {
            tab(home, item);
            assertFalse(home.selectedFragment instanceof HomeFragment);
            home.onBackPressed();
            until(() -> true);
            assertTrue(home.findViewById(R.id.linearLayoutStudents).isShown());
        }
        // On the Home tab, back no longer switches tabs, so it closes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    // a picked photo is uploaded, shown, and loaded from the server next time.
    @Test
    public void ownPhotoIsUploadedAndLoadedNextTime() throws Exception {
        user("T191", "1910", "N", true);
        HomeActivity home = (HomeActivity) home("T191", "1910");
        // A fresh staff user has no photo yet, which is why the upload hint is shown.
        assertTrue(home.findViewById(R.id.txtViewUpload).isShown());
        home.findViewById(R.id.circleImageViewDP).performClick();
        // Clicking the picture starts a chooser for a result. The test answers that request
        // itself, with a content URI whose stream is a small generated JPEG.
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(until(() -> !home.findViewById(R.id.txtViewUpload).isShown()));
        // A row in images keyed by the new user's id in institute 1 shows that the upload reached
        // the server.
        assertNotNull(value("SELECT imageid FROM images WHERE instituteid = '1' AND imageid = 'T191'"));

        // A second HomeActivity opened with the same apikey hides the hint again, so the photo is
        // being fetched from the server and not kept from the first screen.
        Activity again = open(intent(HomeActivity.class, apikey(home)));
        assertTrue(until(() -> !again.findViewById(R.id.txtViewUpload).isShown()));
    }

    // A photo upload that the server answers with an error closes the uploading dialog, on either home.
    @Test
    public void failedPhotoUploadClosesTheUploadingDialog() throws Exception {
        for (String[] account : new String[][]{{"T100", "1111"}, {"S200", "4444"}}) {
            Activity home = home(account[0], account[1]);
            // Each role's home class has its own restapipath field, so the path is changed on
            // whichever class the login reached.
            if (home instanceof HomeActivity staff) staff.restapipath = server().baseUrl + "down/";
            else ((ParentsHomeActivity) home).restapipath = server().baseUrl + "down/";
            home.findViewById(R.id.circleImageViewDP).performClick();
            Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
            Uri picked = Uri.parse("content://media/external/images/media/7");
            shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
            shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
            // The dialog is captured right after the result is delivered, while the upload is
            // still out. The wait then allows up to 10,000 ms for the dialog to close.
            Dialog uploading = ShadowDialog.getLatestDialog();
            assertTrue(uploading.isShowing());
            assertTrue(until(() -> !uploading.isShowing(), 10_000));
        }
    }

    // the parent home: welcome, tiles with the student's id and name, tabs.
    @Test
    public void parentHomeTilesOpenTheirScreens() {
        ParentsHomeActivity home = (ParentsHomeActivity) home("S200", "4444");
        String key = apikey(home);
        assertEquals("Welcome, Aarav Shah", text(home, R.id.txtViewWelcome));
        home.findViewById(R.id.relativeLayoutCommunication).performClick();
        started(home, ParentsCommunicationMenuActivity.class, key);
        Object[][] tiles = {{R.id.linearLayoutTimeTable, ParentsTimetableActivity.class},
                {R.id.linearLayoutHouseSystem, ParentsHouseSystemHomeActivity.class},
                {R.id.linearLayoutLocationTracking, ParentsLocationTrackingMenuActivity.class},
                {R.id.linearLayoutFees, ParentsFeePaymentActivity.class},
                {R.id.linearLayoutIgnite, IgniteMenuActivity.class},
                {R.id.linearLayoutLibrary, LibraryHomeActivity.class},
                {R.id.linearLayoutAttendance, StudentAttendanceActivity.class},
                {R.id.linearLayoutStudentInformation, StudentDetailsActivity.class},
                {R.id.linearLayoutMarksAndResults, ViewResultsActivity.class}};
        for (Object[] tile : tiles) {
            home.findViewById((Integer) tile[0]).performClick();
            Intent i = started(home, (Class<?>) tile[1], key);
            if (i.hasExtra("studentid")) assertEquals("S200 Aarav Shah", i.getStringExtra("studentid") + " " + i.getStringExtra("studentname"));
        }
        tabsReadable(home, "Home\nSettings\n");
        tab(home, R.id.menuSettings);
        assertTrue(home.findViewById(R.id.linearLayoutChangePIN).isShown());
        home.onBackPressed();
        until(() -> true);
        assertTrue(home.findViewById(R.id.linearLayoutClassTeacherDetails).isShown());
    }

    // the class teacher of the student's class, or "no class teacher".
    @Test
    public void classTeacherTileOpensTheTeacherOrSaysNone() throws Exception {
        Activity home = home("S200", "4444");
        home.findViewById(R.id.linearLayoutClassTeacherDetails).performClick();
        // The teacher is looked up over the network, so the test waits for a started activity
        // before checking it.
        assertTrue(until(() -> shadowOf(home).peekNextStartedActivity() != null));
        assertEquals("T101", started(home, ParentsTeacherDetailsActivity.class, apikey(home)).getStringExtra("teacherid"));

        // Per user(), S290's class has no class teacher, so the same tile ends in a toast instead
        // of a screen.
        user("S290", "2900", "N", false);
        Activity other = home("S290", "2900");
        other.findViewById(R.id.linearLayoutClassTeacherDetails).performClick();
        assertTrue(until(() -> s(R.string.noclassteacherassigned).equals(toast())));

        // the parent leaves the home tab while the request is out; a reply, or a failure to connect, comes after
        ParentsHomeActivity left = (ParentsHomeActivity) home("S200", "4444");
        // The first round answers {"success":2} after the tab change. The second round, null,
        // closes the socket without replying, so the connection fails.
        for (String reply : new String[]{"{\"success\":2}", null}) {
            tab(left, R.id.menuHome);
            Dialog loading;
            // A local socket on a free port accepts the request but never answers on its own,
            // which lets the test hold the request open while the Home tab is left.
            try (ServerSocket silent = new ServerSocket(0)) {
                ((ParentsHomeFragment) left.selectedFragment).restapipath = "http://localhost:" + silent.getLocalPort() + "/";
                left.findViewById(R.id.linearLayoutClassTeacherDetails).performClick();
                loading = ShadowDialog.getLatestDialog();
                // accept blocks until the fragment's request connects, so the tab change below
                // happens while that request is still pending.
                Socket request = silent.accept();
                ((BottomNavigationView) left.findViewById(R.id.bottomNavigationViewMainMenu)).setSelectedItemId(R.id.menuSettings);
                // Running the pending transactions puts the Settings fragment in place now, before
                // any reply can reach the Home fragment.
                left.getSupportFragmentManager().executePendingTransactions();
                if (reply != null) {
                    // The request head is read one byte at a time up to the blank line that ends
                    // it.
                    String head = "";
                    while (!head.endsWith("\r\n\r\n")) head += (char) request.getInputStream().read();
                    // The body length is taken from the Content-Length header, matched without
                    // regard to case, and exactly that many bytes are consumed before the reply is
                    // written.
                    request.getInputStream().readNBytes(Integer.parseInt(head.replaceAll("(?is).*content-length: *(\\d+).*", "$1")));
                    // reply.length() equals the byte count here because the reply is ASCII.
                    request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + reply.length() + "\r\n\r\n" + reply).getBytes());
                }
                silent.close();
                request.close();
            }
            // In both rounds the loading dialog must close, even though the fragment that opened
            // it has been replaced.
            assertTrue(until(() -> !loading.isShowing()));
        }
    }

    // the admin unlocks a locked user, who can then log in; the holidays tile.
    @Test
    public void adminUnlocksALockedUser() throws Exception {
        // The account is made with locked set to Y.
        user("S291", "2910", "Y", false);
        assertEquals(s(R.string.accountlocked), refused("S291", "2910"));
        HomeActivity home = (HomeActivity) home("T100", "1111");
        tab(home, R.id.menuAdmin);
        home.findViewById(R.id.linearLayoutHolidays).performClick();
        started(home, HolidayCalendarMenuActivity.class, apikey(home));
        home.findViewById(R.id.linearLayoutUnLockUserID).performClick();
        Activity unlock = next(home);
        unlockId(unlock, "S291");
        assertTrue(until(() -> s(R.string.useridunlocked).equals(toast())));
        assertEquals("", text(unlock, R.id.editTxtUnlockUserID));
        // The same PIN now logs in, which shows the unlock cleared the lock.
        assertTrue(home("S291", "2910") instanceof ParentsHomeActivity);
    }

    // Unlock rules: no right to unlock, empty id, an id not of this institute.
    @Test
    public void unlockIsRefusedWithoutRightOrValidId() {
        // T101 has no unlock right, and the test's own staff users copy T101's screens.
        HomeActivity staff = (HomeActivity) home("T101", "2222");
        Activity refused = open(intent(UnlockUserIdMenuActivity.class, apikey(staff)));
        // The screen checks the right as soon as it opens, and finishes with a toast.
        assertTrue(refused.isFinishing());
        assertEquals(s(R.string.notauthorized), toast());

        HomeActivity admin = (HomeActivity) home("T100", "1111");
        Activity unlock = open(intent(UnlockUserIdMenuActivity.class, apikey(admin)));
        ((UnlockUserIdMenuActivity) unlock).onUnlockUserID(null);
        assertEquals(s(R.string.mandatoryfields), toast());
        unlockId(unlock, "X999");
        // An id from outside the institute gets the general fatalerror toast, not a more specific
        // message.
        assertTrue(until(() -> s(R.string.fatalerror).equals(toast())));
    }

    // change PIN: mismatch and empty are refused; then the old PIN fails and the new one works.
    @Test
    public void changedPinReplacesTheOldOne() throws Exception {
        user("T192", "1920", "N", true);
        HomeActivity home = (HomeActivity) home("T192", "1920");
        tab(home, R.id.menuSettings);
        home.findViewById(R.id.linearLayoutChangePIN).performClick();
        ChangePINActivity change = (ChangePINActivity) next(home);
        // changePin reads the toast straight after the call, with no wait, so a mismatch and an
        // empty PIN must both be refused on the device.
        assertEquals(s(R.string.pinsmismatch), changePin(change, "5678", "5679"));
        assertEquals(s(R.string.emptypin), changePin(change, "", ""));
        // A valid change goes to the server, so its toast is awaited. The screen then moves on to
        // login.
        changePin(change, "5678", "5678");
        assertTrue(until(() -> s(R.string.pinchanged).equals(toast())));
        assertTrue(next(change) instanceof LoginActivity);
        assertEquals(s(R.string.invalidpin), refused("T192", "1920"));
        assertTrue(home("T192", "5678") instanceof HomeActivity);
    }

    // every tile of the staff Home tab, and the Search tab's two searches.
    @Test
    public void staffHomeTilesAndSearchTabOpenTheirScreens() {
        HomeActivity home = (HomeActivity) home("T100", "1111");
        String key = apikey(home);
        Object[][] tiles = {{R.id.linearLayoutStudents, StudentMenuActivity.class},
                {R.id.linearLayoutTeachers, TeacherMenuActivity.class},
                {R.id.linearLayoutAttendance, AttendanceMenuActivity.class},
                {R.id.linearLayoutFees, FeesMenuActivity.class},
                {R.id.linearLayoutMarks, MarksMenuActivity.class},
                {R.id.linearLayoutTimeTable, TimetableMenuActivity.class},
                {R.id.linearLayoutDailyLog, DailyLogMenuActivity.class},
                {R.id.linearLayoutHouseSystem, HouseSystemHomeActivity.class},
                {R.id.linearLayoutLocationTracking, LocationTrackingMenuActivity.class},
                {R.id.linearLayoutHealthInfo, SearchHealthInfoActivity.class},
                {R.id.linearLayoutLibrary, LibraryHomeActivity.class}};
        for (Object[] tile : tiles) {
            home.findViewById((Integer) tile[0]).performClick();
            started(home, (Class<?>) tile[1], key);
        }
        tab(home, R.id.menuSearch);
        home.findViewById(R.id.buttonSearchStudents).performClick();
        // Both search buttons start activities with a searchtype extra, and each value is checked
        // against its own class.
        assertEquals("searchtypestudentdetails", started(home, SearchStudentsActivity.class, key).getStringExtra("searchtype"));
        home.findViewById(R.id.buttonSearchTeachers).performClick();
        assertEquals("searchtypeteacherdetails", started(home, SearchTeachersActivity.class, key).getStringExtra("searchtype"));
    }

    // a push message shows a notification whose tap opens the role's home with the session.
    @Test
    public void pushMessageNotificationOpensTheHomeOfTheRole() throws Exception {
        for (String[] account : new String[][]{{"T100", "1111"}, {"S200", "4444"}}) {
            Activity home = home(account[0], account[1]);
            // A new service is set up for each role, and the notification's target is taken from
            // the login made just before.
            FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
            service.onMessageReceived(new RemoteMessage.Builder("school@fcm.googleapis.com")
                    .addData("title", "Holiday").addData("body", "School is closed on Monday").build());
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(manager).size());
            Notification n = shadowOf(manager).getNotification(0);
            assertEquals("Holiday", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("School is closed on Monday", n.extras.getString(Notification.EXTRA_TEXT));
            // Sending the content intent under Robolectric records the started activity on the
            // application, where the test reads it back.
            n.contentIntent.send();
            Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(home.getClass().getName(), tap.getComponent().getClassName());
            assertEquals(apikey(home), tap.getStringExtra("apikey"));
        }
    }

    // 999: a session that is no longer live sends every screen back to login.
    @Test
    public void deadSessionReturnsToLogin() {
        // A second login as T100 leaves the first apikey no longer live, which is how a dead
        // session is produced here.
        String old = apikey(home("T100", "1111"));
        home("T100", "1111");
        Activity home = open(intent(HomeActivity.class, old));
        assertTrue(until(() -> s(R.string.invalidsession).equals(toast())));
        assertTrue(next(home) instanceof LoginActivity);

        // SelectInstituteActivity also takes a userid extra, and with the stale key it too ends at
        // login.
        Activity select = open(intent(SelectInstituteActivity.class, old).putExtra("userid", "T100"));
        assertTrue(next(select) instanceof LoginActivity);
    }

    /** A login screen opened for that user id, with English chosen. */
    private static LoginActivity loginScreen(String userid) {
        // server() is called before the activity starts, and its return value is not used here.
        server();
        // en_us keeps the launcher on the login form. The userid extra fills the id field, so
        // callers only set the PIN.
        prefs().edit().putString("locale", "en_us").commit();
        return Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("userid", userid)).setup().get();
    }

    /** Every tab of the home's bottom bar shows its label, on a light fill that keeps both states readable. */
    private static void tabsReadable(Activity home, String labels) {
        // The whole screen text is the failure message, so a mismatch shows what the labels
        // actually were.
        assertTrue(screen(home), screen(home).endsWith(labels));
        MaterialShapeDrawable fill = (MaterialShapeDrawable) home.findViewById(R.id.bottomNavigationViewMainMenu).getBackground();
        assertNotNull("the bar has no fill colour", fill.getFillColor());
        // A relative luminance above 0.5, on a scale of 0 to 1, means a light fill, so a dark bar
        // fails here.
        assertTrue(ColorUtils.calculateLuminance(fill.getFillColor().getDefaultColor()) > 0.5);
    }

    /** Logs in with a wrong id, PIN or state; returns the toast shown while the login screen stays. */
    private static String refused(String userid, String pin) {
        // Each call builds a new login screen, so earlier refusals leave no state in the form.
        LoginActivity login = loginScreen(userid);
        ((EditText) login.findViewById(R.id.editTxtPIN)).setText(pin);
        // before holds any toast left by an earlier call, so the wait below looks for a different
        // one.
        String before = toast();
        login.onLogin(null);
        // When the answer repeats the previous toast, as with the two invalid-id calls, this
        // condition never holds and the wait runs to until's limit. The toast returned is still
        // the right one.
        until(() -> toast() != null && !toast().equals(before));
        assertFalse(login.isFinishing());
        return toast();
    }

    /**
     * Switches the home's bottom-bar tab. Callers look at the new tab's views straight after, so
     * the switch is followed by an until call.
     */
    private static void tab(Activity home, int item) {
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationViewMainMenu)).setSelectedItemId(item);
        until(() -> true);
    }

    /** Checks that the screen started that class with the session's apikey; returns the intent. */
    private static Intent started(Activity from, Class<?> type, String apikey) {
        // getNextStartedActivity removes the intent it returns, so repeated calls check the
        // started screens in order. If nothing was started it returns null, and the test fails on
        // getComponent.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        assertEquals(apikey, i.getStringExtra("apikey"));
        return i;
    }

    private static boolean badge(Activity home, int id, int count) {
        TextView badge = home.findViewById(id);
        // A positive count must show the badge with exactly that number, so 3 must show the text
        // 3. Zero or less must leave the badge hidden.
        return count > 0 ? badge.isShown() && badge.getText().toString().equals("" + count) : !badge.isShown();
    }

    private static void unlockId(Activity unlock, String id) {
        ((EditText) unlock.findViewById(R.id.editTxtUnlockUserID)).setText(id);
        ((UnlockUserIdMenuActivity) unlock).onUnlockUserID(null);
        // The unlock is confirmed in an alert dialog, and pressing its positive button sends the
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String changePin(ChangePINActivity change, String pin, String confirm) {
        ((EditText) change.findViewById(R.id.editTxtNewPIN)).setText(pin);
        ((EditText) change.findViewById(R.id.editTxtConfirmNewPIN)).setText(confirm);
        // The toast is read without waiting, so only refusals made on the device are reliable
        // here. Callers wait separately for the server's answer.
        change.onChangePIN(null);
        return toast();
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40 by 30 RGB image, encoded as JPEG, gives real image bytes for the picked
        // stream.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** A user of institute 1 made for one test: staff with T101's screens, or a student with S200's in a class
     *  (Marathi Secondary Science 6 B) that has no class teacher. */
    private static void user(String id, String pin, String locked, boolean staff) throws Exception {
        // locked is stored as given, Y or N, and a locked user is refused at login.
        sql("INSERT INTO users (userid, pin, locked) VALUES (?, ?, ?)", id, pin, locked);
        if (staff) sql("INSERT INTO teachers (instituteid, teacherid, teachername) VALUES ('1', ?, ?)", id, "Test " + id);
        else sql("INSERT INTO students (instituteid, studentid, studentname, medium, section, stream, standard, division)"
                + " VALUES ('1', ?, ?, 'Marathi', 'Secondary', 'Science', '6', 'B')", id, "Test " + id);
        // Every institute 1 access row of T101 (staff) or S200 (student) is copied to the new id,
        // so the new user sees the same screens.
        sql("INSERT INTO access (instituteid, userid, configvalue) SELECT '1', ?, configvalue FROM access"
                + " WHERE instituteid = '1' AND userid = ?", id, staff ? "T101" : "S200");
    }

    /** What the server answers to a form POST (name, value, ...). */
    private static JSONObject post(String endpoint, String... form) throws Exception {
        // Entries are taken two at a time, a name and then its URL-encoded value, so userid, T100,
        // instituteid, 1 gives userid=T100&instituteid=1. An odd-length form throws when it
        // reaches the last name.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2)
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(server().restApiPath() + endpoint).openConnection();
        // Enabling output turns the request into a POST that carries the written body.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // The whole reply is read and parsed as one JSON object, so a reply that is not JSON
        // throws.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
