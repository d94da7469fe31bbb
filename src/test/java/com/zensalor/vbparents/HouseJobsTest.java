/*
 * Drives the house-points screens through Robolectric the way staff and students reach them after
 * logging in, and checks what the screens show and send against seeded school data. Each test logs
 * in through TestSupport's login, then opens screens by home tile or directly by intent. It waits
 * with until for replies that arrive later, then asserts on views, toasts and started intents. The
 * private helpers read the screens back: tiles flattens the nested house rows, rows binds each
 * history row and joins its five texts with bars, and standings picks a medium and a section and
 * waits. The login preferences are shared state, and standingsRules rewrites them partway through.
 */
package com.zensalor.vbparents;

import static com.zensalor.vbparents.TestSupport.apikey;
import static com.zensalor.vbparents.TestSupport.choose;
import static com.zensalor.vbparents.TestSupport.expired;
import static com.zensalor.vbparents.TestSupport.intent;
import static com.zensalor.vbparents.TestSupport.login;
import static com.zensalor.vbparents.TestSupport.next;
import static com.zensalor.vbparents.TestSupport.open;
import static com.zensalor.vbparents.TestSupport.pick;
import static com.zensalor.vbparents.TestSupport.text;
import static com.zensalor.vbparents.TestSupport.toast;
import static com.zensalor.vbparents.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The house-system jobs against the school server stand-in, from the staff home tile (HomeFragment →
 * HouseSystemHomeActivity) or the parent home tile. Seed: Red House 13 points, all of them S200's; points are
 * given in these tests only to S201 (Blue House), so the Red House figures stay fixed.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseJobsTest {

    @Test
    public void staffSeeHouseStandings() {
        // staffHouses logs in as teacher T100 and opens the House system tile of the staff home.
        Activity houses = staffHouses();
        assertEquals("House system", houses.getTitle().toString());
        // No tiles appear until a medium and a section are picked and the view button is pressed;
        // standings does all three and waits.
        standings(houses, "English", "Primary");
        // A tile's text is the house name, a blank line, then the total; Red House's 13 is fixed
        // by the seed.
        assertEquals("Red House\n\n13", tile(houses, 0).getText().toString());
        // Blue House is checked only by prefix, since its total moves whenever points go to S201.
        assertTrue(tile(houses, 1).getText().toString().startsWith("Blue House\n\n"));
        tile(houses, 0).performClick();
        Activity history = next(houses);
        assertEquals(HousePointsHistoryActivity.class, history.getClass());
        // The first tile's houseid extra is "1", which ties Red House to id 1 in the seed.
        assertEquals("1", history.getIntent().getStringExtra("houseid"));
    }

    @Test
    public void giveAndDeductPointsForAStudent() {
        Activity houses = staffHouses();
        // The total is read first so the final check is relative to it, not to a fixed number.
        int before = blueTotal(houses);
        ((HouseSystemHomeActivity) houses).onGiveHousePoints(null);
        // The handler is called directly with a null View and opens the student search marked for
        // house points.
        Activity search = next(houses);
        assertEquals("searchtypehousepoints", search.getIntent().getStringExtra("searchtype"));
        // The toggles English, 5 and A choose the class; the student string must match the
        // suggestion exactly as the search lists it.
        Activity give = searchAndPick(search, "Diya Mehta - S201", "English", "5", "A");
        // The house name comes from a server reply after the screen opens, so the test waits for
        // it.
        assertTrue(until(() -> text(give, R.id.txtViewHouseName).equals("House: Blue House")));
        assertEquals("Diya Mehta", text(give, R.id.txtViewName));
        give.findViewById(R.id.txtViewName).performClick();
        Intent student = shadowOf(give).getNextStartedActivity();
        assertEquals(StudentDetailsActivity.class.getName(), student.getComponent().getClassName());
        assertEquals("S201", student.getStringExtra("studentid"));
        AutoCompleteTextView category = give.findViewById(R.id.txtViewCategory);
        assertEquals("Won a competition", category.getAdapter().getItem(0));
        category.setText("Helped a classmate");
        // The item-click listener is invoked by hand as a pick of position 1, because setText
        // alone fires no listener. A listed category sets the points itself, and the history later
        // shows 5 for it.
        category.getOnItemClickListener().onItemClick(null, null, 1, 1);
        EditText points = give.findViewById(R.id.editTxtPoints);
        // The points hint confirms that the amount comes from the category, not from typing.
        assertEquals("Points set automatically", points.getHint().toString());
        ((GiveHousePointsActivity) give).onSubmit(null);
        // The form resets after a success: the category is emptied, and the second entry relies on
        // that.
        assertTrue(until(() -> "Points submitted".equals(toast()) && category.getText().length() == 0));
        // A category outside the list needs typed points, and a negative number deducts them.
        category.setText("Broke a window");
        points.setText("-4");
        ((GiveHousePointsActivity) give).onSubmit(null);
        assertTrue(until(() -> "Points submitted".equals(toast()) && category.getText().length() == 0));
        // 5 given and 4 deducted leave a net +1; for example, 20 before becomes 21 after.
        assertEquals(before + 1, blueTotal(houses));
        // The Blue House history (houseid 2) is opened directly with the same key; newest entries
        // come first, so the deduction is row 0.
        List<String> rows = rows(open(intent(HousePointsHistoryActivity.class, apikey(houses)).putExtra("houseid", "2")));
        assertTrue(rows.get(0), rows.get(0).endsWith("Diya Mehta|-4|Asha Kulkarni|Broke a window"));
        assertTrue(rows.get(1), rows.get(1).endsWith("Diya Mehta|5|Asha Kulkarni|Helped a classmate"));
    }

    @Test
    public void viewAHousesHistoryAndOpenStudentOrTeacher() {
        Activity houses = staffHouses();
        standings(houses, "English", "Primary");
        tile(houses, 0).performClick();
        Activity history = next(houses);
        assertEquals("House points history", history.getTitle().toString());
        List<String> rows = rows(history);
        assertEquals(3, rows.size());
        // Row 0 is matched in full, including the dd-MM-yyyy HH:mm stamp; the older rows are
        // matched only by suffix.
        assertTrue(rows.get(0), rows.get(0).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d\\|Aarav Shah\\|-2\\|Asha Kulkarni\\|Late to class"));
        assertTrue(rows.get(1).endsWith("Aarav Shah|5|Ravi Patil|Helped a classmate"));
        assertTrue(rows.get(2).endsWith("Aarav Shah|10|Asha Kulkarni|Won a competition"));
        // row builds and binds row 0 in a fresh holder, so its views can be read without a layout
        // pass.
        View first = row(history, 0);
        // Negative points get the negative background and positive points the positive one,
        // compared by the resource each drawable was created from.
        assertEquals(R.drawable.style_textview_housepoints_negative,
                shadowOf(first.findViewById(R.id.txtViewPoints).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.style_textview_housepoints_positive,
                shadowOf(row(history, 1).findViewById(R.id.txtViewPoints).getBackground()).getCreatedFromResId());
        first.findViewById(R.id.txtViewStudent).performClick();
        // The adapter starts screens from the application context, so the started intent is read
        // from the application's shadow.
        Intent student = started();
        assertEquals(StudentDetailsActivity.class.getName(), student.getComponent().getClassName());
        assertEquals("S200", student.getStringExtra("studentid"));
        assertEquals("Aarav Shah", student.getStringExtra("studentname"));
        first.findViewById(R.id.txtViewTeacher).performClick();
        Intent teacher = started();
        assertEquals(TeacherDetailsActivity.class.getName(), teacher.getComponent().getClassName());
        assertEquals("T100", teacher.getStringExtra("teacherid"));
        // The teacher screen also receives the session key that the house screen was opened with.
        assertEquals(apikey(houses), teacher.getStringExtra("apikey"));
    }

    @Test
    public void studentSeesHousesAndOwnPoints() {
        Activity home = login("S200", "4444");
        // A student login lands on the parent home, whose house tile opens the parents' version of
        // the screen.
        Activity mine = tileOf(home);
        assertEquals(ParentsHouseSystemHomeActivity.class, mine.getClass());
        // There is no medium or section to pick here: tiles load by themselves, so the test waits
        // for both.
        assertTrue(until(() -> tiles(mine).size() == 2));
        assertEquals("Red House\n\n13", tiles(mine).get(0).getText().toString());
        assertTrue(tiles(mine).get(1).getText().toString().startsWith("Blue House\n\n"));
        // The same screen lists S200's own points history: the three seeded entries, newest first.
        List<String> rows = rows(mine);
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).endsWith("Aarav Shah|-2|Asha Kulkarni|Late to class"));
        tiles(mine).get(1).performClick();
        Activity history = next(mine);
        // Tapping Blue House opens its history with houseid 2, where S201's seeded entry appears.
        assertEquals("2", history.getIntent().getStringExtra("houseid"));
        assertTrue(rows(history).stream().anyMatch(r -> r.endsWith("Diya Mehta|10|Meera Joshi|Science fair project")));
        row(history, 0).findViewById(R.id.txtViewTeacher).performClick();
        // From the parent side, the teacher link leads to ParentsTeacherDetailsActivity.
        assertEquals(ParentsTeacherDetailsActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void standingsRules() {
        Activity houses = staffHouses();
        ((HouseSystemHomeActivity) houses).onGetHousePoints(null);
        // With nothing picked, the refusal toast appears at once, with no server round trip and no
        // wait.
        assertEquals("Please fill in all mandatory fields", toast());
        standings(houses, "English", "Secondary");
        // English Secondary has no houses in the seed, so standings ends on the toast instead of
        // tiles.
        assertTrue(until(() -> "No data found".equals(toast())));
        standings(houses, "Marathi", "Primary");
        assertEquals("Green House\n\n5", tile(houses, 0).getText().toString());
        // A house with zero points still gets a tile, showing 0.
        assertEquals("Yellow House\n\n0", tile(houses, 1).getText().toString());
        pick(houses, R.id.linearLayoutMedium, "English");
        // Changing the medium alone clears the tiles until the view button is pressed again.
        assertEquals(0, ((LinearLayout) houses.findViewById(R.id.linearLayoutHouseList)).getChildCount());
        // one medium and one section: no choice to make, the tiles load at once
        Context app = RuntimeEnvironment.getApplication();
        // The lists are stored as JSON arrays of configvalue objects; commit writes them
        // synchronously, so the next screen reads them when it is created.
        app.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("mediumlist", "[{\"configvalue\":\"Marathi\"}]")
                .putString("sectionlist", "[{\"configvalue\":\"Secondary\"}]").commit();
        Activity single = open(intent(HouseSystemHomeActivity.class, apikey(houses)));
        // With only one choice for each, the view button is hidden and the tiles load as soon as
        // the screen opens.
        assertEquals(View.GONE, single.findViewById(R.id.buttonViewHousePoints).getVisibility());
        assertTrue(until(() -> tiles(single).size() == 2));
        assertEquals("Tilak House\n\n0", tiles(single).get(0).getText().toString());
        // no sections at all: not for this user
        app.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("sectionlist", "[]").commit();
        Activity none = open(intent(HouseSystemHomeActivity.class, apikey(houses)));
        assertEquals("You are not authorized", toast());
        // An empty section list gets a refusal toast and the screen finishes itself.
        assertTrue(none.isFinishing());
    }

    @Test
    public void givePointsRules() {
        // A fresh teacher key; the give screen is then opened with the extras the search would
        // have passed.
        String key = apikey(login("T100", "1111"));
        // a student in no house
        Activity nohouse = open(intent(GiveHousePointsActivity.class, key).putExtra("pointsid", "S202")
                .putExtra("pointsname", "Kabir Rao").putExtra("idtype", "idtypestudent"));
        // S202 belongs to no house, so the reply ends in a toast and the screen closes.
        assertTrue(until(() -> "ID not found".equals(toast())));
        assertTrue(nohouse.isFinishing());
        Activity give = open(intent(GiveHousePointsActivity.class, key).putExtra("pointsid", "S201")
                .putExtra("pointsname", "Diya Mehta").putExtra("idtype", "idtypestudent"));
        assertTrue(until(() -> text(give, R.id.txtViewHouseName).equals("House: Blue House")));
        AutoCompleteTextView category = give.findViewById(R.id.txtViewCategory);
        EditText points = give.findViewById(R.id.editTxtPoints);
        ((GiveHousePointsActivity) give).onSubmit(null);
        // With neither category nor points, the submit is refused locally and the toast is
        // immediate.
        assertEquals("Category and points are mandatory", toast());
        category.setText("Sang in the choir");
        ((GiveHousePointsActivity) give).onSubmit(null);
        assertEquals("Category and points are mandatory", toast());
        // A category outside the list leaves points empty, and the hint switches to asking for
        // them.
        assertEquals("Enter points", points.getHint().toString());
        // a lone sign is not a number: the server refuses it and nothing is stored
        points.setText("-");
        ((GiveHousePointsActivity) give).onSubmit(null);
        // The lone sign passes the local check but the server refuses it; the category is kept so
        // the user can retry.
        assertTrue(until(() -> "Something went wrong. Please try again.".equals(toast())));
        assertEquals("Sang in the choir", category.getText().toString());
        // The Blue House history confirms that nothing was stored for the refused entry.
        List<String> rows = rows(open(intent(HousePointsHistoryActivity.class, key).putExtra("houseid", "2")));
        assertTrue(rows.stream().noneMatch(r -> r.endsWith("Sang in the choir")));
    }

    @Test
    public void nothingToShow() {
        // a house without points
        String key = apikey(login("T100", "1111"));
        open(intent(HousePointsHistoryActivity.class, key).putExtra("houseid", "4"));
        // House 4 has no points, so only a toast appears.
        assertTrue(until(() -> "No house points".equals(toast())));
        // a student who has earned none still sees the houses
        Activity mine = tileOf(login("S202", "6666"));
        // S202 has earned nothing, yet both house tiles show; rows returns an empty list once the
        // "No " toast appears without an adapter.
        assertTrue(until(() -> "No points earned".equals(toast())));
        assertEquals(2, tiles(mine).size());
        assertEquals(0, rows(mine).size());
    }

    @Test
    public void expiredSessionGoesToLogin() {
        login("T100", "1111");
        // no key at all: back to login before anything is sent
        Activity nokey = open(intent(HouseSystemHomeActivity.class, null));
        assertEquals("Your session has expired. Please log in again.", toast());
        assertEquals(LoginActivity.class.getName(), shadowOf(nokey).getNextStartedActivity().getComponent().getClassName());
        // expired opens each screen with the key "stale"; the house home gets a step that presses
        // view, because opening it alone sends no request.
        expired(intent(HouseSystemHomeActivity.class, "stale"), a -> standings(a, "English", "Primary"));
        expired(intent(GiveHousePointsActivity.class, "stale").putExtra("pointsid", "S201").putExtra("idtype", "idtypestudent"), null);
        expired(intent(HousePointsHistoryActivity.class, "stale").putExtra("houseid", "1"), null);
        // The parent screen is checked under a student login.
        login("S200", "4444");
        expired(intent(ParentsHouseSystemHomeActivity.class, "stale"), null);
    }

    /** Staff login, then the House system tile of the staff home. */
    private static Activity staffHouses() {
        return tileOf(login("T100", "1111"));
    }

    private static Activity tileOf(Activity home) {
        // Qualified because this class's own tile(Activity, int) has the same parameter types but
        // returns a house tile, not the next screen.
        return TestSupport.tile(home, R.id.linearLayoutHouseSystem);
    }

    /** Picks the medium and section and presses the view button; waits for the tiles (or a toast). */
    private static void standings(Activity houses, String medium, String section) {
        pick(houses, R.id.linearLayoutMedium, medium);
        pick(houses, R.id.linearLayoutSection, section);
        // The latest toast is noted before pressing, so the wait can tell a new toast from one
        // left by an earlier step; otherwise an old "No data found" would end the wait at once.
        Toast shown = ShadowToast.getLatestToast();
        ((HouseSystemHomeActivity) houses).onGetHousePoints(null);
        assertTrue(until(() -> !tiles(houses).isEmpty() || ShadowToast.getLatestToast() != shown));
    }

    private static int blueTotal(Activity houses) {
        standings(houses, "English", "Primary");
        String text = tile(houses, 1).getText().toString();
        assertTrue(text.startsWith("Blue House\n\n"));
        // The number after the prefix is parsed: "Blue House\n\n21" gives 21.
        return Integer.parseInt(text.substring("Blue House\n\n".length()));
    }

    private static TextView tile(Activity a, int i) {
        return tiles(a).get(i);
    }

    private static List<TextView> tiles(Activity a) {
        List<TextView> list = new ArrayList<>();
        ViewGroup rows = a.findViewById(R.id.linearLayoutHouseList);
        // The house list holds row groups, each holding TextView tiles; they are flattened in
        // reading order, so index 0 is the first tile of the first row.
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) list.add((TextView) row.getChildAt(j));
        }
        return list;
    }

    /** The history rows as "date|student|points|teacher|description", once the list is loaded. */
    private static List<String> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.recyclerViewHousePointHistory);
        // The wait ends on an adapter or on a toast starting "No " (such as "No house points");
        // its result is not asserted, so a timeout simply gives no rows.
        until(() -> list.getAdapter() != null || toast() != null && toast().startsWith("No "));
        List<String> rows = new ArrayList<>();
        // A null adapter after the wait counts as zero rows.
        int n = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < n; i++) {
            View row = row(a, i);
            rows.add(text(row, R.id.txtViewDateTime) + "|" + text(row, R.id.txtViewStudent) + "|" + text(row, R.id.txtViewPoints)
                    + "|" + text(row, R.id.txtViewTeacher) + "|" + text(row, R.id.txtViewDescription));
        }
        return rows;
    }

    /** Row i as the adapter binds it. */
    private static View row(Activity a, int i) {
        RecyclerView list = a.findViewById(R.id.recyclerViewHousePointHistory);
        RecyclerView.Adapter adapter = list.getAdapter();
        // View type 0 is passed when creating the holder; binding it outside layout lets any index
        // be read, not only the rows on screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** The screen the list's adapter started (it starts them from the application context). */
    private static Intent started() {
        // Each call takes the next queued intent, so consecutive calls consume starts in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The student search: the class toggles, Search, then the student picked from the result; the screen it opens. */
    private static Activity searchAndPick(Activity search, String student, String... toggles) {
        // Each toggle is found by its text anywhere in the content view.
        for (String t : toggles) pick(search, android.R.id.content, t);
        ((SearchStudentsActivity) search).onSearch(null);
        AutoCompleteTextView names = search.findViewById(R.id.txtViewStudentName);
        // The suggestions fill from the search reply, so the test waits until at least one is
        // present.
        assertTrue(until(() -> names.getAdapter() != null && names.getAdapter().getCount() > 0));
        choose(names, student);
        return next(search);
    }
}
