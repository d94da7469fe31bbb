/*
 * Robolectric tests that drive the attendance screens from login to stored result. The tests log
 * in through TestSupport and open a screen from a home tile or by intent. They pick class toggles
 * and dates, call the screen's click handlers directly with a null view, and use until to wait for
 * the server's reply to show up as a toast, list rows, totals or calendar events. After a write,
 * status reads the row back with SQL on the server's database, so a test checks what was kept and
 * not only what the screen shows. Dates are always counted back from today through day and date,
 * so the seeded records stay in range whenever the suite runs.
 */
package com.zensalor.vbparents;

import static com.zensalor.vbparents.TestSupport.apikey;
import static com.zensalor.vbparents.TestSupport.intent;
import static com.zensalor.vbparents.TestSupport.login;
import static com.zensalor.vbparents.TestSupport.next;
import static com.zensalor.vbparents.TestSupport.open;
import static com.zensalor.vbparents.TestSupport.pick;
import static com.zensalor.vbparents.TestSupport.server;
import static com.zensalor.vbparents.TestSupport.text;
import static com.zensalor.vbparents.TestSupport.tile;
import static com.zensalor.vbparents.TestSupport.toast;
import static com.zensalor.vbparents.TestSupport.until;
import static com.zensalor.vbparents.TestSupport.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/**
 * The attendance jobs, each started from the staff home tile (HomeFragment → AttendanceMenuActivity) or the
 * parent home, against the school server stand-in. Each test writes attendance on days or students no other test
 * writes (seed: English 5 A open for students' own marks, Marathi 6 A locked; records on the last three days).
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {

    /**
     * Grants the camera before every test so the scan screens can start their camera at once. The
     * one test that needs a denial revokes it itself.
     */
    @Before
    public void cameraAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void homeTileOpensTheMenuAndEveryScreen() {
        // menu() logs in as staff user T100 and taps the Attendance tile.
        AttendanceMenuActivity menu = (AttendanceMenuActivity) menu();
        assertEquals("Attendance", menu.getTitle().toString());
        // opens() also checks that each screen receives the menu's api key.
        opens(menu, menu::onScanAttendance, ScanIDCardActivity.class);
        opens(menu, menu::onRollCallAttendance, RollCallAttendanceActivity.class);
        opens(menu, menu::onQRCodeAttendance, QRCodeAttendanceActivity.class);
        opens(menu, menu::onAttendanceCorrection, ViewModifyAttendanceActivity.class);
        opens(menu, menu::onDailyAttendanceReport, DailyAttendanceReportActivity.class);
        opens(menu, menu::onAttendanceReports, AttendanceReportsActivity.class);
        opens(menu, menu::onLockUnlockAttendance, LockUnlockAttendanceActivity.class);
        // Student attendance reuses the general search screen, which learns its purpose from the
        // searchtype extra.
        Intent search = opens(menu, menu::onStudentAttendance, SearchStudentsActivity.class);
        assertEquals("searchtypestudentattendance", search.getStringExtra("searchtype"));
    }

    @Test
    public void rollCallRecordsTheClass() throws Exception {
        Activity menu = menu();
        ((AttendanceMenuActivity) menu).onRollCallAttendance(null);
        Activity roll = next(menu);
        // Forty days back is a date with no seeded record and none written by other tests, so the
        // roll call starts fresh instead of being reported as already taken.
        String day = day(40);
        chooseClass(roll, "English", "5", "A", day);
        ((RollCallAttendanceActivity) roll).onViewAttendance(null);
        LinearLayout list = roll.findViewById(R.id.linearLayoutClassAttendanceList);
        assertTrue(until(() -> list.getChildCount() == 2));
        // texts() flattens each row into its name and status. Both rows start as Present before
        // any tap.
        assertEquals("Aarav Shah\nPresent\nDiya Mehta\nPresent\n", texts(list));
        // A tap on the second row toggles that student to Absent. The status checks below show
        // this row is S201.
        list.getChildAt(1).performClick();
        assertEquals("Absent", ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(1)).getText().toString());
        save(roll);
        assertTrue(until(() -> "Attendance complete".equals(toast())));
        // After a save the list is emptied, and the stored rows keep the tapped state: S200
        // present, S201 absent.
        assertEquals(0, list.getChildCount());
        assertEquals("P", status("S200", day));
        assertEquals("A", status("S201", day));
    }

    @Test
    public void rollCallViewedTwiceSavesTheStudentMarkedAbsent() throws Exception {
        Activity roll = open(intent(RollCallAttendanceActivity.class, apikey(login("T100", "1111"))));
        String day = day(44);
        chooseClass(roll, "English", "5", "A", day);
        LinearLayout list = roll.findViewById(R.id.linearLayoutClassAttendanceList);
        ((RollCallAttendanceActivity) roll).onViewAttendance(null);
        assertTrue(until(() -> list.getChildCount() == 2));
        ((RollCallAttendanceActivity) roll).onViewAttendance(null);
        assertTrue(until(() -> list.getChildCount() == 2));
        list.getChildAt(1).performClick();
        save(roll);
        assertTrue(until(() -> "Attendance complete".equals(toast())));
        assertEquals("P", status("S200", day));
        assertEquals("A", status("S201", day));
    }

    @Test
    public void rollCallRules() throws Exception {
        Activity roll = open(intent(RollCallAttendanceActivity.class, apikey(login("T100", "1111"))));
        ((RollCallAttendanceActivity) roll).onViewAttendance(null);
        // With nothing picked, the screen refuses before any request, so the toast is read at once
        // without until.
        assertEquals("Please fill in all mandatory fields", toast());
        // a day already taken: no list, a hint to use the correction screen
        chooseClass(roll, "English", "5", "A", day(1));
        ((RollCallAttendanceActivity) roll).onViewAttendance(null);
        // Yesterday already has seeded records for this class, so the screen shows a hint instead
        // of a list.
        assertTrue(until(() -> String.valueOf(toast()).startsWith("Attendance is already taken")));
        assertEquals(0, ((LinearLayout) roll.findViewById(R.id.linearLayoutClassAttendanceList)).getChildCount());
        // everybody absent is recorded too, and the day then counts as taken
        String day = day(41);
        // English 5 B has one student, S202, so a single tap marks the whole class absent.
        chooseClass(roll, "English", "5", "B", day);
        ((RollCallAttendanceActivity) roll).onViewAttendance(null);
        LinearLayout list = roll.findViewById(R.id.linearLayoutClassAttendanceList);
        assertTrue(until(() -> list.getChildCount() == 1));
        list.getChildAt(0).performClick();
        save(roll);
        assertTrue(until(() -> "Attendance complete".equals(toast())));
        assertEquals("A", status("S202", day));
        ((RollCallAttendanceActivity) roll).onViewAttendance(null);
        // The day just saved now counts as taken, even though every mark was Absent.
        assertTrue(until(() -> String.valueOf(toast()).startsWith("Attendance is already taken")));
    }

    @Test
    public void viewAndCorrectAClassDay() throws Exception {
        Activity menu = menu();
        ((AttendanceMenuActivity) menu).onAttendanceCorrection(null);
        Activity view = next(menu);
        String day = day(12);
        chooseClass(view, "English", "5", "A", day);
        ((ViewModifyAttendanceActivity) view).onViewAttendance(null);
        LinearLayout list = view.findViewById(R.id.linearLayoutClassAttendanceList);
        assertTrue(until(() -> list.getChildCount() == 2));
        // The totals come from the loaded list: 2 students, both present.
        assertEquals("2", text(view, R.id.txtViewTotalPresent));
        list.getChildAt(1).performClick();
        // Tapping a row in the correction screen asks first, and the dialog names the student.
        assertEquals("Mark Diya Mehta as absent?", dialogMessage());
        yes();
        assertTrue(until(() -> "Marked as absent".equals(toast())));
        // After the server confirms, the totals change on the screen: 2 present becomes 1 present
        // and 1 absent.
        assertEquals("1", text(view, R.id.txtViewTotalPresent));
        assertEquals("1", text(view, R.id.txtViewTotalAbsent));
        ((ViewModifyAttendanceActivity) view).onViewAttendance(null);
        // Reloading from the server shows that the correction was stored, not only drawn.
        assertTrue(until(() -> list.getChildCount() == 2));
        assertEquals("Aarav Shah\nPresent\nDiya Mehta\nAbsent\n", texts(list));
    }

    /** A correction the server refuses (the student left the school meanwhile): row and totals stay as they were. */
    @Test
    public void refusedCorrectionLeavesTheRowAsItWas() throws Exception {
        Activity view = open(intent(ViewModifyAttendanceActivity.class, apikey(login("T100", "1111"))));
        chooseClass(view, "English", "5", "A", day(13));
        ((ViewModifyAttendanceActivity) view).onViewAttendance(null);
        LinearLayout list = view.findViewById(R.id.linearLayoutClassAttendanceList);
        assertTrue(until(() -> list.getChildCount() == 2));
        // Moves S201 to institute 9, so the server no longer finds that student under institute 1
        // and refuses the correction.
        TestSupport.sql("UPDATE students SET instituteid = '9' WHERE studentid = 'S201'");
        try {
            list.getChildAt(1).performClick();
            yes();
            assertTrue(until(() -> "No data found".equals(toast())));
        } finally {
            // Runs even when an assertion fails, so later tests still see S201 in its seeded
            // institute.
            TestSupport.sql("UPDATE students SET instituteid = '1' WHERE studentid = 'S201'");
        }
        // The refused tap left both the row and the present total unchanged.
        assertEquals("Aarav Shah\nPresent\nDiya Mehta\nPresent\n", texts(list));
        assertEquals("2", text(view, R.id.txtViewTotalPresent));
    }

    @Test
    public void dailyReportByClassAndGender() {
        Activity menu = menu();
        ((AttendanceMenuActivity) menu).onDailyAttendanceReport(null);
        Activity report = next(menu);
        chooseClass(report, "Marathi", "6", "A", day(1));
        ((DailyAttendanceReportActivity) report).onViewAttendanceReport(null);
        TableLayout table = report.findViewById(R.id.tableLayoutDailyAttendanceList);
        // Three rows appear: one gender row for this class, plus its total, plus child 0, which is
        // not checked.
        assertTrue(until(() -> table.getChildCount() == 3));
        // cells() joins a row's texts with "|".
        assertEquals("6 A|Girls|1|1|0", cells((TableRow) table.getChildAt(1)));
        assertEquals("6 A|Total|1|1|0", cells((TableRow) table.getChildAt(2)));
    }

    @Test
    public void attendancePercentageForAPeriod() {
        Activity menu = menu();
        ((AttendanceMenuActivity) menu).onAttendanceReports(null);
        // Three to one days back covers the seeded days. The summary shows 73 because 8 / 11 =
        // 72.7% is rounded, where truncation would give 72.
        Activity report = next(menu);
        ((EditText) report.findViewById(R.id.editTxtFromDate)).setText(day(3));
        ((EditText) report.findViewById(R.id.editTxtToDate)).setText(day(1));
        ((AttendanceReportsActivity) report).onViewAttendanceReport(null);
        // the seeded days: 11 student-days, 8 present
        assertTrue(until(() -> text(report, R.id.txtViewSummary).equals("Attendance: 73%")));
        ((EditText) report.findViewById(R.id.editTxtFromDate)).setText(day(90));
        ((EditText) report.findViewById(R.id.editTxtToDate)).setText(day(80));
        ((AttendanceReportsActivity) report).onViewAttendanceReport(null);
        // Eighty to ninety days back holds no records, so the summary switches to the no-data
        // text.
        assertTrue(until(() -> text(report, R.id.txtViewSummary).equals("No data found")));
    }

    @Test
    public void lockAndUnlockAClass() {
        Activity menu = menu();
        ((AttendanceMenuActivity) menu).onLockUnlockAttendance(null);
        Activity lock = next(menu);
        // No date is passed: the lock state belongs to the class, not to a day.
        chooseClass(lock, "English", "6", "B", null);
        // The button only shows once the class's current state has loaded.
        assertTrue(until(() -> lock.findViewById(R.id.buttonLockUnlock).isShown()));
        assertEquals("Attendance is locked", text(lock, R.id.txtViewNotice));
        assertEquals("Unlock", text(lock, R.id.buttonLockUnlock));
        ((LockUnlockAttendanceActivity) lock).onLockUnlockAttendance(null);
        assertTrue(until(() -> text(lock, R.id.buttonLockUnlock).equals("Lock")));
        assertEquals("Attendance is unlocked", text(lock, R.id.txtViewNotice));
        // A fresh screen with the same key shows that the unlock was stored on the server. The
        // test then locks the class again, so it ends in its seeded locked state.
        Activity again = open(intent(LockUnlockAttendanceActivity.class, apikey(lock)));
        chooseClass(again, "English", "6", "B", null);
        assertTrue(until(() -> again.findViewById(R.id.txtViewNotice).isShown()));
        assertEquals("Attendance is unlocked", text(again, R.id.txtViewNotice));
        ((LockUnlockAttendanceActivity) again).onLockUnlockAttendance(null);
        assertTrue(until(() -> text(again, R.id.txtViewNotice).equals("Attendance is locked")));
    }

    @Test
    public void lockScreenLoadsForAUserWithOneClass() {
        // T102 in institute 2 has one medium, one standard and one division: nothing to pick
        Activity menu = menu(login("T102", "3333", "2"));
        ((AttendanceMenuActivity) menu).onLockUnlockAttendance(null);
        Activity lock = next(menu);
        // The notice appears without any chooseClass call, so with one option in each group the
        // screen fetches the state by itself.
        assertTrue(until(() -> lock.findViewById(R.id.txtViewNotice).isShown()));
        assertEquals("Attendance is locked", text(lock, R.id.txtViewNotice));
    }

    @Test
    public void qrCodePageForAClassAndDate() throws Exception {
        String page = qrPage("English", "5", day(5));
        // Passing the page as the message prints it if the check fails. The code text carries the
        // chosen date and standard.
        assertTrue(page, page.contains("<p>ATTEND" + day(5) + "ENGSTDRD:5</p>"));
        assertTrue(page.contains("<img src=\"data:image/png;base64,"));
    }

    @Test
    public void studentScansTheClassQrCode() throws Exception {
        String page = qrPage("English", "5", day(0));
        // (?s) lets the dots cross line breaks, and the whole page is replaced by the captured
        // text of the paragraph that starts with ATTEND.
        String code = page.replaceAll("(?s).*<p>(ATTEND[^<]*)</p>.*", "$1");
        // S200 belongs to English 5 A, the class open for students' own marks.
        Activity calendar = parentCalendar("S200", "4444");
        assertTrue(until(() -> calendar.findViewById(R.id.buttonScanQRCode).isShown()));
        ((StudentAttendanceActivity) calendar).onScanQRCode(null);
        ParentsQRCodeAttendanceActivity scan = (ParentsQRCodeAttendanceActivity) next(calendar);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The media-info provider lets the shadow player accept the beep's data source, and the
        // create listener records every player. Both are set before the scan so the beep's player
        // is captured.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // deliver() hands the text to the screen as if the camera had read it.
        scan.barcodeDetector.deliver(code);
        assertEquals("the scan beeps (beep.mp3 from the assets)", ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(until(() -> "Marked as present".equals(toast())));
        // After marking, the calendar screen opens again, and next() returns that reloaded
        // instance.
        Activity after = next(scan);
        assertTrue(until(() -> text(after, R.id.txtViewName).equals("Aarav Shah")));
        assertEquals("Present", event(after, 0));
    }

    @Test
    public void qrScanStartsOnceTheCameraIsAllowed() {
        // Revoked here so the scan screen must ask for the camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Activity calendar = parentCalendar("S200", "4444");
        assertTrue(until(() -> calendar.findViewById(R.id.buttonScanQRCode).isShown()));
        ((StudentAttendanceActivity) calendar).onScanQRCode(null);
        ParentsQRCodeAttendanceActivity scan = (ParentsQRCodeAttendanceActivity) next(calendar);
        // the preview surface appears: no camera permission yet, so it is asked for
        for (SurfaceHolder.Callback c : shadowOf(scan.cameraPreview).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(scan.cameraPreview.getHolder());
        // With no permission, the surface callback asks for the camera with request code 1001
        // instead of starting it. The result below uses the same code.
        assertEquals(1001, shadowOf(scan).getLastRequestedPermission().requestCode);
        assertFalse(scan.cameraSource.isRunning());
        // the user allows it in the dialog
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Sent by hand, the way the system reports the user's answer to the dialog.
        scan.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue("the camera starts", scan.cameraSource.isRunning());
    }

    @Test
    public void studentCalendarFromTheParentHome() throws Exception {
        Activity calendar = parentCalendar("S203", "7777");
        // S203 has 3 recorded days with 2 present, and 2 / 3 = 66.7% is shown rounded as 67%.
        assertTrue(until(() -> text(calendar, R.id.txtViewDaysPresent).equals("Present 2 of 3 days (67%)")));
        assertEquals("Isha Nair", text(calendar, R.id.txtViewName));
        assertEquals("Present", event(calendar, 1));
        assertEquals("Absent", event(calendar, 2));
        // Four days back holds a holiday event rather than a mark. event() reads the last event of
        // a day, as the screen shows it.
        assertEquals("Founders Day", event(calendar, 4));
        tapDay(calendar, 4);
        assertEquals("Founders Day", text(calendar, R.id.txtViewEventDetails));
        tapDay(calendar, 5);
        // Five days back has no event, so the details fall back to the no-information text.
        assertEquals("No information available", text(calendar, R.id.txtViewEventDetails));

        // each load ends by opening the calendar with its animation
        boolean[] opened = {false};
        ((CompactCalendarView) calendar.findViewById(R.id.compactcalendar_view)).setAnimationListener(
                new CompactCalendarView.CompactCalendarAnimationListener() {
                    @Override
                    public void onOpened() {
                        // A one-element array lets the anonymous listener set a flag that the test
                        // reads afterwards.
                        opened[0] = true;
                    }

                    @Override
                    public void onClosed() {
                    }
                });
        ((StudentAttendanceActivity) calendar).dbAttendanceData();
        // Reloads the data and waits up to 5000 ms, long enough for the opening animation to
        // finish.
        assertTrue("the calendar opens with its animation", until(() -> opened[0], 5000));
    }

    @Test
    public void staffMarksAStudentOnAChosenDay() throws Exception {
        // Staff login; the calendar is then opened directly with the same extras the search screen
        // would pass.
        String apikey = apikey(login("T100", "1111"));
        // as SearchStudentsActivity opens it for the searchtype "searchtypestudentattendance"
        Activity calendar = open(intent(StudentAttendanceActivity.class, apikey).putExtra("studentid", "S202")
                .putExtra("studentname", "Kabir Rao"));
        assertTrue(until(() -> text(calendar, R.id.txtViewDaysPresent).startsWith("Present")));
        // Twenty days back has no mark, so after the tap the mark-present button is offered.
        tapDay(calendar, 20);
        assertTrue(calendar.findViewById(R.id.buttonMarkPresent).isShown());
        ((StudentAttendanceActivity) calendar).onMarkPresentForSelectedDate(null);
        assertTrue(until(() -> "Marked as present".equals(toast())));
        // Marking restarts the calendar, and the mark must show in the new instance.
        Activity reloaded = next(calendar);
        assertTrue(until(() -> "Present".equals(event(reloaded, 20))));
        tapDay(reloaded, 20);
        assertTrue(reloaded.findViewById(R.id.buttonMarkAbsent).isShown());
        ((StudentAttendanceActivity) reloaded).onMarkAbsentForSelectedDate(null);
        assertTrue(until(() -> "Marked as absent".equals(toast())));
        Activity third = next(reloaded);
        assertTrue(until(() -> "Absent".equals(event(third, 20))));
        // The later absent mark replaces the earlier present one in the stored row.
        assertEquals("A", status("S202", day(20)));
    }

    @Test
    public void studentMarksSelfPresentForToday() throws Exception {
        // S201 is in the open class English 5 A, so the mark-present-for-today button is shown.
        Activity calendar = parentCalendar("S201", "5555");
        assertTrue(until(() -> calendar.findViewById(R.id.buttonMarkPresentForToday).isShown()));
        ((StudentAttendanceActivity) calendar).onMarkPresentForToday(null);
        assertTrue(until(() -> "Marked as present".equals(toast())));
        Activity after = next(calendar);
        assertTrue(until(() -> "Present".equals(event(after, 0))));
        assertEquals("P", status("S201", day(0)));
    }

    @Test
    public void scanIdCardsMarksStudentsPresent() throws Exception {
        Activity menu = menu();
        ((AttendanceMenuActivity) menu).onScanAttendance(null);
        ScanIDCardActivity scan = (ScanIDCardActivity) next(menu);
        // An ID card's code is simply the student id, and a scan marks that student present for
        // today.
        scan.barcodeDetector.deliver("S202");
        assertTrue(until(() -> "Marked as present".equals(toast())));
        assertEquals("P", status("S202", day(0)));
        // An id that is not in the roster gets the not-found toast.
        scan.barcodeDetector.deliver("S999");
        assertTrue(until(() -> "Student not found".equals(toast())));
    }

    @Test
    public void lockedClassAndWrongCodesAreRefused() throws Exception {
        // Marathi 6 A is locked: no "mark present for today", and the server refuses both own marks
        Activity calendar = parentCalendar("S203", "7777");
        assertTrue(until(() -> calendar.findViewById(R.id.buttonScanQRCode).isShown()));
        // The button is hidden for a locked class. The handler is still called directly below, to
        // show that the server refuses as well.
        assertEquals(View.GONE, calendar.findViewById(R.id.buttonMarkPresentForToday).getVisibility());
        ((StudentAttendanceActivity) calendar).onMarkPresentForToday(null);
        // The server's refusal arrives as the generic error toast.
        assertTrue(until(() -> "Something went wrong. Please try again.".equals(toast())));
        ((StudentAttendanceActivity) calendar).onScanQRCode(null);
        ParentsQRCodeAttendanceActivity scan = (ParentsQRCodeAttendanceActivity) next(calendar);
        // Today's code for the student's own medium and standard is still refused, because the
        // class is locked.
        scan.barcodeDetector.deliver("ATTEND" + day(0) + "MARSTDRD:6");
        assertTrue(until(() -> "This QR code is not valid for this student".equals(toast())));
        scan.barcodeDetector.deliver("S203");
        // Text that is not an ATTEND code is rejected on the device before any request, so it is
        // read without waiting.
        assertEquals("Invalid QR code", toast());
        // open class, but another standard or another day
        Activity own = parentCalendar("S200", "4444");
        ((StudentAttendanceActivity) own).onScanQRCode(null);
        ParentsQRCodeAttendanceActivity wrong = (ParentsQRCodeAttendanceActivity) next(own);
        // An open class, but the code names another standard.
        wrong.barcodeDetector.deliver("ATTEND" + day(0) + "ENGSTDRD:6");
        assertTrue(until(() -> "This QR code is not valid for this student".equals(toast())));
        // Clears the last toast, so the wait below cannot be satisfied by the identical toast from
        // the previous scan.
        ShadowToast.reset();
        // Right class, but yesterday's date.
        wrong.barcodeDetector.deliver("ATTEND" + day(1) + "ENGSTDRD:5");
        assertTrue(until(() -> "This QR code is not valid for this student".equals(toast())));
        // The refused scans changed nothing: yesterday's seeded mark stays, and today has no row.
        assertEquals("P", status("S203", day(1)));
        assertEquals(null, status("S203", day(0)));
    }

    @Test
    public void emptySelectionsAreRefused() {
        String apikey = apikey(login("T100", "1111"));
        ViewModifyAttendanceActivity view = (ViewModifyAttendanceActivity) open(intent(ViewModifyAttendanceActivity.class, apikey));
        // Every refusal in this test happens before any request, so each toast is read at once.
        view.onViewAttendance(null);
        assertEquals("Please fill in all mandatory fields", toast());
        // Cleared so the next screen's identical toast is shown to come from that screen.
        ShadowToast.reset();
        QRCodeAttendanceActivity qr = (QRCodeAttendanceActivity) open(intent(QRCodeAttendanceActivity.class, apikey));
        qr.onGetQRCode(null);
        assertEquals("Please fill in all mandatory fields", toast());
        AttendanceReportsActivity report = (AttendanceReportsActivity) open(intent(AttendanceReportsActivity.class, apikey));
        report.onViewAttendanceReport(null);
        // The reports screen uses its own wording for a missing class or date.
        assertEquals("Select the class and the from and to dates", toast());
        StudentAttendanceActivity calendar = (StudentAttendanceActivity) open(intent(StudentAttendanceActivity.class, apikey)
                .putExtra("studentid", "S202").putExtra("studentname", "Kabir Rao"));
        // No day has been tapped, so marking is refused.
        calendar.onMarkAbsentForSelectedDate(null);
        assertEquals("Please select a date", toast());
    }

    @Test
    public void expiredSessionGoesBackToLogin() {
        // login stores the session preferences, but the intent below carries the key "expired",
        // which the server rejects.
        login("T100", "1111");
        Activity roll = open(intent(RollCallAttendanceActivity.class, "expired"));
        chooseClass(roll, "English", "5", "A", day(42));
        ((RollCallAttendanceActivity) roll).onViewAttendance(null);
        assertTrue(until(() -> "Your session has expired. Please log in again.".equals(toast())));
        // The rejected session ends on the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(roll).getNextStartedActivity().getComponent().getClassName());
    }

    // --- helpers ---

    private static Intent opens(Activity from, Consumer<View> button, Class<? extends Activity> screen) {
        // The handlers are called with a null view, as every test here does.
        button.accept(null);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Every menu entry must pass the same api key on to the screen it opens.
        assertEquals(apikey(from), started.getStringExtra("apikey"));
        return started;
    }

    /** Staff login, then the Attendance tile of the home tab. */
    private static Activity menu() {
        // T100 with PIN 1111 is the staff account these tests use.
        return menu(login("T100", "1111"));
    }

    private static Activity menu(Activity home) {
        return tile(home, R.id.linearLayoutAttendance);
    }

    /** Student login, then the Attendance tile of the parent home. */
    private static Activity parentCalendar(String userid, String pin) {
        // A student login leads to the parent home, where the same tile id opens the student's
        // calendar.
        Activity home = login(userid, pin);
        return tile(home, R.id.linearLayoutAttendance);
    }

    /** The page the QR code screen shows for a class and date (staff). */
    private static String qrPage(String medium, String standard, String date) throws Exception {
        Activity menu = menu();
        ((AttendanceMenuActivity) menu).onQRCodeAttendance(null);
        Activity qr = next(menu);
        chooseClass(qr, medium, standard, null, date);
        ((QRCodeAttendanceActivity) qr).onGetQRCode(null);
        assertTrue(qr.findViewById(R.id.webviewQRCode).isShown());
        // the WebView's POST (no web engine runs here), with the fields the screen sends
        SharedPreferences prefs = qr.getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Sends the same fields the screen would post, with the date taken from the screen's own
        // field.
        return post(prefs.getString("restapipath", null) + "attendance/getAttendanceCode_v1.php", "userid="
                + prefs.getString("userid", null) + "&apikey=" + apikey(qr) + "&instituteid=" + prefs.getString("instituteid", null)
                + "&medium=" + medium + "&standard=" + standard + "&selecteddt=" + text(qr, R.id.editTxtDate));
    }

    private static String post(String url, String body) throws Exception {
        // setDoOutput(true) turns the request into a POST. The body is written as given, with no
        // URL-encoding.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Picks the toggles (a null skips that group) and types the date as the picker would. */
    private static void chooseClass(Activity a, String medium, String standard, String division, String date) {
        // A null medium or standard is passed on to pick(); only division and date are skipped
        // here when null.
        pick(a, R.id.linearLayoutMedium, medium);
        pick(a, R.id.linearLayoutStandard, standard);
        if (division != null) pick(a, R.id.linearLayoutDivision, division);
        // The date goes straight into the field, in the ISO form that day() returns.
        if (date != null) ((EditText) a.findViewById(R.id.editTxtDate)).setText(date);
    }

    /**
     * Saving asks for confirmation, so yes() must follow the handler call.
     */
    private static void save(Activity roll) {
        ((RollCallAttendanceActivity) roll).onSaveAttendance(null);
        yes();
    }

    private static String dialogMessage() {
        // Reads the latest dialog; nothing checks that it was opened by the current screen.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Depth first: each TextView adds its text and a newline. A row with a name and a status
        // gives "name\nstatus\n".
        if (v instanceof TextView t) sb.append(t.getText()).append('\n');
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
        return sb.toString();
    }

    private static String cells(TableRow row) {
        List<String> cells = new ArrayList<>();
        // Every child of the row must be a TextView, or the cast throws.
        for (int i = 0; i < row.getChildCount(); i++) cells.add(((TextView) row.getChildAt(i)).getText().toString());
        return String.join("|", cells);
    }

    private static String day(int daysAgo) {
        // ISO yyyy-MM-dd, counted back from today's local date; day(0) is today.
        return LocalDate.now().minusDays(daysAgo).toString();
    }

    private static Date date(int daysAgo) {
        // Midnight in the default time zone, the same kind of key the calendar stores its events
        // under for that day.
        return Date.from(LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The data of the calendar's event on that day (the last one, as the screen shows it), or null. */
    private static String event(Activity calendar, int daysAgo) {
        List<Event> events = ((CompactCalendarView) calendar.findViewById(R.id.compactcalendar_view)).getEvents(date(daysAgo));
        // Returns null both when the list is null and when it is empty.
        return events == null || events.isEmpty() ? null : (String) events.get(events.size() - 1).getData();
    }

    /** A tap on a day, through the calendar's own day-click callback. */
    private static void tapDay(Activity calendar, int daysAgo) throws Exception {
        CompactCalendarView view = calendar.findViewById(R.id.compactcalendar_view);
        // Reaches into the calendar library's private controller and its day-click callback. A
        // rename inside the library breaks this helper.
        Field f = CompactCalendarView.class.getDeclaredField("compactCalendarController");
        f.setAccessible(true);
        Object controller = f.get(view);
        Method m = controller.getClass().getDeclaredMethod("performOnDayClickCallback", Date.class);
        m.setAccessible(true);
        m.invoke(controller, date(daysAgo));
    }

    /** The stored status of a student on a day, or null. */
    private static String status(String studentid, String day) throws Exception {
        // Only institute 1 is searched, so a student moved to another institute reads as null.
        try (PreparedStatement ps = server().db.prepareStatement(
                "SELECT status FROM attendance WHERE instituteid = '1' AND studentid = ? AND attendancedate = ?")) {
            ps.setString(1, studentid);
            ps.setString(2, day);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns only the first matching row, or null when there is none.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
