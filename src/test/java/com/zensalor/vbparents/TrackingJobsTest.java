/*
 * Drives the app's bus tracking, location history and bus allocation screens end to end under
 * Robolectric, logging in as staff or parent users and checking the resulting screens, toasts and
 * started activities. Map tests read the GoogleMap that the screen's SupportMapFragment hands out,
 * whose getMarkers and getCameraPosition report what the app placed. Time-driven behaviour
 * (polling for new positions, marker movement) is advanced with idleFor on the main looper. Tests
 * that write to the database undo their changes in a finally block so the seeded latest positions
 * BUS1 and BUS2 stay valid for other tests.
 */
package com.zensalor.vbparents;

import static com.zensalor.vbparents.TestSupport.apikey;
import static com.zensalor.vbparents.TestSupport.choose;
import static com.zensalor.vbparents.TestSupport.idle;
import static com.zensalor.vbparents.TestSupport.login;
import static com.zensalor.vbparents.TestSupport.next;
import static com.zensalor.vbparents.TestSupport.open;
import static com.zensalor.vbparents.TestSupport.s;
import static com.zensalor.vbparents.TestSupport.sql;
import static com.zensalor.vbparents.TestSupport.tap;
import static com.zensalor.vbparents.TestSupport.tile;
import static com.zensalor.vbparents.TestSupport.toast;
import static com.zensalor.vbparents.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qap.ctimelineview.TimelineRow;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalTime;

/** The location tracking jobs, from the staff Home tab and the
 *  parent's Location tile. */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {
    // the latest seeded positions of buses 1 and 2
    private static final LatLng BUS1 = new LatLng(18.5222, 73.8530), BUS2 = new LatLng(18.5093, 73.8421);

    // staff pick a bus and watch it: placed at its latest record, then moved when a new record arrives
    @Test
    public void staffWatchesABusMoveOnTheMap() throws Exception {
        // Starts from the staff tracking menu; next() yields the activity that the tap started.
        Activity buses = next(tap(menu("T100", "1111"), R.string.bustrackingtitle));
        assertEquals(s(R.string.bustrackingtitle), buses.getTitle().toString());
        AutoCompleteTextView field = buses.findViewById(R.id.txtViewBusNumber);
        // Institute 1 has three buses, so the dropdown is ready only once all three are loaded.
        waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() == 3);
        assertEquals("B1 - Bus 1 North route\nB2 - Bus 2 South route\nB3 - Bus 3 East route\n", entries(field.getAdapter()));
        Activity maps = next(pick(field, "B1 - Bus 1 North route"));
        GoogleMap map = map(maps);
        waitFor(() -> map.getMarkers().size() == 1);
        assertEquals(BUS1, map.getMarkers().get(0).getPosition());
        // The camera is centred on the bus at zoom 18, so the map opens focused on its latest
        // record.
        assertEquals(BUS1, map.getCameraPosition().target);
        assertEquals(18f, map.getCameraPosition().zoom, 0f);
        assertEquals(s(R.string.mapsonline, "Bus 1 North route"), toast());

        LatLng moved = new LatLng(18.5300, 73.8600);
        // A newer record for B1 becomes its latest position, which the map's polling should pick
        // up.
        sql("INSERT INTO locationrecords (instituteid, locationid, lat, lng, recordedat) VALUES ('1', 'B1', ?, ?, LOCALTIMESTAMP)",
                moved.latitude, moved.longitude);
        try {
            // Ten seconds of app time let the polling run at least once and fetch the new record.
            idleFor(10_000);
            waitFor(() -> moved.equals(map.getCameraPosition().target));
            // the same marker glides there along the way between the two positions
            idleFor(1_000);
            LatLng half = map.getMarkers().get(0).getPosition();
            // Fraction of the way from BUS1 to the new point: the latitude difference is 0.0078,
            // so a half latitude of 18.5261 gives 0.5; the longitude difference is 0.0070, so
            // 73.8565 also gives 0.5.
            double lat = (half.latitude - BUS1.latitude) / (moved.latitude - BUS1.latitude);
            double lng = (half.longitude - BUS1.longitude) / (moved.longitude - BUS1.longitude);
            // Equal fractions on both axes mean the marker sits on the straight line between the
            // points, and 0.1 to 0.9 means it is mid-way, not jumped.
            assertTrue(half.toString(), lat > 0.1 && lat < 0.9 && Math.abs(lat - lng) < 0.001);
            // After 2.1 s in total the marker must have arrived, so the movement has to finish
            // between the 1 s and 2.1 s checks.
            idleFor(1_100);
            // Still one marker: the existing one is moved, not a second one added.
            assertEquals(1, map.getMarkers().size());
            assertEquals(moved, map.getMarkers().get(0).getPosition());
        } finally {
            // Deletes only the inserted row, matched by its latitude, so B1's latest position is
            // BUS1 again.
            sql("DELETE FROM locationrecords WHERE locationid = 'B1' AND lat = ?", moved.latitude);
        }

        // parents have the same list from their location menu
        Activity theirs = next(tap(menu("S201", "5555"), R.string.bustrackingtitle));
        AutoCompleteTextView list = theirs.findViewById(R.id.txtViewBusNumber);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Picking B2 from the parent's list opens the same map screen.
        assertTrue(next(pick(list, "B2 - Bus 2 South route")) instanceof MapsActivity);
    }

    // a parent opens the map of the child's bus: the bus to school before noon, the bus home after
    @Test
    public void parentWatchesTheChildsBus() {
        // The expected bus depends on the device's local hour when the test runs: before 12 it is
        // B1, otherwise B2.
        boolean morning = LocalTime.now().getHour() < 12;
        Activity maps = next(tap(menu("S200", "4444"), R.string.studentbustracking));
        // The menu picks the bus itself and passes it as the locationid extra.
        assertEquals(morning ? "B1" : "B2", maps.getIntent().getStringExtra("locationid"));
        GoogleMap map = map(maps);
        waitFor(() -> map.getMarkers().size() == 1);
        assertEquals(morning ? BUS1 : BUS2, map.getMarkers().get(0).getPosition());
        assertEquals(s(R.string.mapsonline, morning ? "Bus 1 North route" : "Bus 2 South route"), toast());
    }

    // a parent views the child's location history as a timeline, newest first
    @Test
    public void parentSeesTheChildsLocationHistory() {
        Activity tracker = next(tap(menu("S200", "4444"), R.string.trackinghistorytitle));
        assertEquals(s(R.string.trackinghistorytitle), tracker.getTitle().toString());
        assertEquals("Aarav Shah", ((TextView) tracker.findViewById(R.id.txtViewName)).getText().toString());
        ListView timeline = tracker.findViewById(R.id.timeline_listView);
        waitFor(() -> timeline.getAdapter() != null);
        // Five rows, newest first; entries() reads each TimelineRow's title.
        assertEquals("School gate\nBus 1 North route\nOak Street stop\nOak Street stop\nBus 2 South route\n", entries(timeline.getAdapter()));
        String when = ((TimelineRow) timeline.getAdapter().getItem(0)).getDescription();
        // The description holds the record time, e.g. 05-03-2024 09:15 AM in the pattern checked
        // here.
        assertTrue(when, when.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d [AP]M"));
        // the name opens the student's details
        tracker.findViewById(R.id.txtViewName).performClick();
        // Clicking the name must start the details screen for the same student id.
        Intent details = shadowOf(tracker).getNextStartedActivity();
        assertEquals(StudentDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("S200", details.getStringExtra("studentid"));
    }

    // staff allocate a pick-up stop and two buses to a student, see them on return, then remove them
    @Test
    public void staffAllocatesAndRemovesAStudentsBuses() {
        Activity menu = menu("T100", "1111");
        // Ticks the English, 5 and B toggles before searching, which narrows the name list to the
        // student picked in allocation().
        Activity search = searchFor(menu, R.string.busallocationtitle, "searchtypebusallocation", "English", "5", "B");
        Activity a = allocation(search);
        assertEquals(s(R.string.busallocationtitle), a.getTitle().toString());
        assertEquals("Kabir Rao", ((TextView) a.findViewById(R.id.txtViewName)).getText().toString());
        // Three empty lines from fields() mean stop, school bus and home bus are all unset.
        assertEquals("\n\n\n", fields(a));
        // The school-bus dropdown lists seven entries for institute 1.
        assertEquals(7, ((AutoCompleteTextView) a.findViewById(R.id.txtViewBusForSchool)).getAdapter().getCount());
        fill(a, "Lake Road stop", "Bus 1 North route", "Bus 3 East route");
        save(a);
        waitFor(() -> s(R.string.busallocationsuccessful).equals(toast()));

        Activity again = allocation(search);
        // Reopening through the search shows the saved stop and buses, so the save reached the
        // server.
        assertEquals("Lake Road stop\nBus 1 North route\nBus 3 East route\n", fields(again));
        // Saving with all three fields cleared asks for confirmation instead of saving.
        fill(again, "", "", "");
        save(again);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.areyousurebusallocationremove, "Kabir Rao"), shadowOf(dialog).getMessage().toString());
        // Confirming the dialog sends the removal; the reloaded screen then shows empty fields
        // again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> s(R.string.busallocationsuccessful).equals(toast()));
        assertEquals("\n\n\n", fields(allocation(search)));
    }

    // ---- rules and error paths

    @Test
    public void noBusesNoPositionAndNoAllocationAreTold() {
        // institute 2 has no buses: the bus list closes
        Activity buses = next(tap(menuOf(login("T102", "3333", "2")), R.string.bustrackingtitle));
        // Institute 2, from the third login argument, has no buses, so the list screen toasts and
        // finishes itself.
        waitFor(() -> s(R.string.nobuses).equals(toast()));
        assertTrue(buses.isFinishing());

        // bus 3 has sent no position: offline, no marker, and the map keeps asking
        Activity list = next(tap(menu("T100", "1111"), R.string.bustrackingtitle));
        AutoCompleteTextView field = list.findViewById(R.id.txtViewBusNumber);
        waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() == 3);
        Activity maps = next(pick(field, "B3 - Bus 3 East route"));
        GoogleMap map = map(maps);
        waitFor(() -> s(R.string.mapsoffline).equals(toast()));
        // Clearing recorded toasts means the next offline toast can only come from a later poll.
        ShadowToast.reset();
        idleFor(10_000);
        waitFor(() -> s(R.string.mapsoffline).equals(toast()));
        assertTrue(map.getMarkers().isEmpty());
        // The map stays open while it waits for a first position.
        assertFalse(maps.isFinishing());

        // a child with no allocation: no map opens
        Activity menu = menu("S201", "5555");
        tap(menu, R.string.studentbustracking);
        waitFor(() -> s(R.string.studentnotregisteredforbus).equals(toast()));
        // Without an allocation the menu only toasts and starts no activity.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void aStudentNeverSeenHasNoHistory() {
        Activity search = searchFor(menu("T100", "1111"), R.string.trackinghistorytitle, "searchtypestudentlocation", "Marathi", "6", "A");
        Activity tracker = next(pick(search.findViewById(R.id.txtViewStudentName), "Isha Nair - S203"));
        assertEquals("Isha Nair", ((TextView) tracker.findViewById(R.id.txtViewName)).getText().toString());
        // With no records the tracker toasts and never sets an adapter on the timeline.
        waitFor(() -> s(R.string.locationnotinsystem).equals(toast()));
        assertNull(((ListView) tracker.findViewById(R.id.timeline_listView)).getAdapter());
    }

    @Test
    public void anIncompleteOrWrongAllocationIsNotSaved() {
        Activity search = searchFor(menu("T100", "1111"), R.string.busallocationtitle, "searchtypebusallocation", "English", "5", "B");
        Activity a = allocation(search);
        // a missing bus: nothing is sent
        fill(a, "Hill Park stop", "Bus 2 South route", "");
        // Saving with the home bus empty is refused on the device with the mandatory-fields toast.
        save(a);
        assertEquals(s(R.string.mandatoryfields), toast());
        // a name not in the list counts as empty
        fill(a, "Hill Park stop", "Bus 2 South route", "Bus 9");
        save(a);
        assertEquals(s(R.string.mandatoryfields), toast());
        // a stop given as the bus home: the server refuses
        fill(a, "Hill Park stop", "Bus 2 South route", "School gate");
        // This value passes the device check, so the request is sent and the server's refusal
        // shows as the fatal-error toast.
        save(a);
        waitFor(() -> s(R.string.fatalerror).equals(toast()));
        // The reloaded screen is still empty, so the refused request stored nothing.
        assertEquals("\n\n\n", fields(allocation(search)));
    }

    @Test
    public void savingAnAllocationWhereTheInstituteHasNoStopsOnlyAsksToRemoveIt() {
        Activity home = login("T102", "3333", "2");
        // Opens the allocation screen directly with the student extras, skipping the search.
        Activity a = open(TestSupport.intent(BusAllocationActivity.class, apikey(home))
                .putExtra("studentid", "S280").putExtra("studentname", "Arnav Kulkarni"));
        // Institute 2 has no stops, so loading ends with the no-data toast.
        waitFor(() -> s(R.string.nodatafound).equals(toast()));
        // Saving with empty fields still leads to the removal confirmation, and the screen stays
        // open.
        save(a);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.areyousurebusallocationremove, "Arnav Kulkarni"), shadowOf(dialog).getMessage().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void anExpiredSessionGoesBackToLogin() {
        Activity home = login("T100", "1111");
        // Appending a character turns a valid key into one the server rejects.
        String expired = apikey(home) + "x";
        Activity buses = open(TestSupport.intent(BusTrackingActivity.class, expired));
        waitFor(() -> s(R.string.invalidsession).equals(toast()));
        assertEquals(LoginActivity.class.getName(), next(buses).getClass().getName());
        // Cleared before each screen so every wait sees only the toast of the screen just opened.
        ShadowToast.reset();
        Activity tracker = open(TestSupport.intent(StudentTrackerActivity.class, expired).putExtra("studentid", "S200"));
        waitFor(() -> s(R.string.invalidsession).equals(toast()));
        assertEquals(LoginActivity.class.getName(), next(tracker).getClass().getName());
        ShadowToast.reset();
        Activity allocation = open(TestSupport.intent(BusAllocationActivity.class, expired).putExtra("studentid", "S202"));
        waitFor(() -> s(R.string.invalidsession).equals(toast()));
        assertEquals(LoginActivity.class.getName(), next(allocation).getClass().getName());

        Activity parent = login("S200", "4444");
        ShadowToast.reset();
        Activity maps = open(TestSupport.intent(MapsActivity.class, apikey(parent) + "x").putExtra("locationid", "B1"));
        waitFor(() -> s(R.string.invalidsession).equals(toast()));
        assertEquals(LoginActivity.class.getName(), next(maps).getClass().getName());
        ShadowToast.reset();
        // The parent menu checks the session only when a tile is tapped, so the tap comes first.
        Activity menu = open(TestSupport.intent(ParentsLocationTrackingMenuActivity.class, apikey(parent) + "x"));
        tap(menu, R.string.studentbustracking);
        waitFor(() -> s(R.string.invalidsession).equals(toast()));
        assertEquals(LoginActivity.class.getName(), next(menu).getClass().getName());
    }

    // ---- helpers

    /** The tracking menu after a login: staff Home tab or parent home, Location tile. */
    private static Activity menu(String userid, String pin) {
        return menuOf(login(userid, pin));
    }

    /** The tracking menu from a home screen's Location tile. */
    private static Activity menuOf(Activity home) {
        return tile(home, R.id.linearLayoutLocationTracking);
    }

    /** The student search the menu button starts, searched with these class toggles ticked. */
    private static Activity searchFor(Activity menu, int button, String searchtype, String... toggles) {
        // Fails early unless the menu button started the search screen with the expected
        // searchtype extra.
        Activity search = next(tap(menu, button));
        assertEquals(SearchStudentsActivity.class, search.getClass());
        assertEquals(searchtype, search.getIntent().getStringExtra("searchtype"));
        // Each toggle is tapped by its label text.
        for (String t : toggles) tap(search, t);
        tap(search, R.string.search);
        AutoCompleteTextView names = search.findViewById(R.id.txtViewStudentName);
        // Returns only once the search has filled the name dropdown with at least one student.
        waitFor(() -> names.getAdapter() != null && names.getAdapter().getCount() > 0);
        return search;
    }

    /** BusAllocationActivity for Kabir Rao as the search screen opens it when he is picked, loaded. */
    private static Activity allocation(Activity search) {
        // Each call picks the same student again, so it returns a newly started screen with
        // freshly loaded fields.
        Activity a = next(pick(search.findViewById(R.id.txtViewStudentName), "Kabir Rao - S202"));
        AutoCompleteTextView home = a.findViewById(R.id.txtViewBusForHome);
        // Waiting for the home-bus dropdown means the screen's lists have loaded before the test
        // reads or edits it.
        waitFor(() -> home.getAdapter() != null && home.getAdapter().getCount() > 0);
        return a;
    }

    /**
     * The order here is the order of fill's arguments and of the lines fields() returns: stop,
     * school bus, home bus.
     */
    private static final int[] FIELDS = {R.id.txtViewCurrentLocation, R.id.txtViewBusForSchool, R.id.txtViewBusForHome};

    private static void fill(Activity a, String... names) {
        // Needs at least three names; an empty string clears a field.
        for (int i = 0; i < FIELDS.length; i++) ((AutoCompleteTextView) a.findViewById(FIELDS[i])).setText(names[i]);
    }

    private static String fields(Activity a) {
        StringBuilder sb = new StringBuilder();
        // Each field's text is followed by a newline, so three empty fields give three newlines.
        for (int f : FIELDS) sb.append(((TextView) a.findViewById(f)).getText()).append('\n');
        return sb.toString();
    }

    private static void save(Activity a) {
        // Resetting first ensures the toast checked after the tap belongs to this save.
        ShadowToast.reset();
        tap(a, R.string.savebusallocation);
    }

    /** The map the screen's SupportMapFragment gives. */
    private static GoogleMap map(Activity maps) {
        // A one-element array lets the callback store the map, since a lambda cannot assign a
        // local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) maps).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync posts its callback to the main looper, so idling runs it; the assertion
        // confirms it ran.
        idle();
        assertNotNull(map[0]);
        return map[0];
    }

    /** Picks the dropdown entry as a tap on it does. */
    private static Activity pick(AutoCompleteTextView field, String entry) {
        choose(field, entry);
        // Returns the field's screen so that next() can read the activity the pick started.
        return (Activity) field.getContext();
    }

    private static String entries(ListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Timeline rows contribute their title; other items contribute their string form.
            sb.append(item instanceof TimelineRow row ? row.getTitle() : item).append('\n');
        }
        return sb.toString();
    }

    /** Lets the app's clock run on (the map's polling and the marker's animation go by it). */
    private static void idleFor(long millis) {
        // Advances the main looper's clock and runs every task due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
