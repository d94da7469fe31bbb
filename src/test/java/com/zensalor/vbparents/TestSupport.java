package com.zensalor.vbparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nex3z.togglebuttongroup.button.LabelToggle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import schoolapi.SchoolServer;

/** Starts the school server stand-in once, logs in as the app does, and waits for the app's network replies. */
public final class TestSupport {
    private static SchoolServer server;

    private TestSupport() {
    }

    /** The server; the app's GlobalConstants.hostnamerestapi points at it. */
    public static synchronized SchoolServer server() {
        if (server == null) {
            try {
                server = new SchoolServer(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("hostnamerestapi", server.restApiPath());
        }
        return server;
    }

    /** Runs the main looper (Volley's replies) until the condition holds or the time is up. */
    public static boolean until(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static boolean until(BooleanSupplier condition) {
        return until(condition, 30_000);
    }

    /** Waits until the activity starts another one, then creates that one as Android would. Dexter's permission
     *  screen, which a home screen starts once per run, is passed over. */
    public static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        if (!until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && !started[0].getComponent().getClassName().startsWith("com.karumi.dexter")))
            throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        return open(started[0]);
    }

    /** Creates, starts and resumes the screen that the intent names. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Intent intent(Class<? extends Activity> type, String apikey) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("apikey", apikey);
    }

    /** Logs in through LoginActivity with a chosen language and returns the screen it opens (home). */
    public static Activity login(String userid, String pin) {
        server();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("locale", "en_us").commit();
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context, LoginActivity.class).putExtra("userid", userid)).setup().get();
        ((EditText) login.findViewById(R.id.editTxtPIN)).setText(pin);
        ((LoginActivity) login).onLogin(null);
        return next(login);
    }

    /** Logs in as a user of several institutes and picks one (the row tagged with its id); returns the screen it opens. */
    public static Activity login(String userid, String pin, String instituteid) {
        Activity select = login(userid, pin);
        View institutes = select.getWindow().getDecorView();
        if (!until(() -> institutes.findViewWithTag(instituteid) != null)) throw new AssertionError("institute " + instituteid + " not offered");
        institutes.findViewWithTag(instituteid).performClick();
        return next(select);
    }

    /** Waits for the home's tile with the id (the home fragment attaches late), taps it; returns the screen it opens. */
    public static Activity tile(Activity home, int id) {
        if (!until(() -> home.findViewById(id) != null)) throw new AssertionError("no tile " + home.getResources().getResourceEntryName(id));
        home.findViewById(id).performClick();
        return next(home);
    }

    public static String apikey(Activity screen) {
        return screen.getIntent().getStringExtra("apikey");
    }

    /** The text of the last toast shown (CustomToast's layout has a TextView "text"). */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    /** What the screen shows: the texts (or hints) of its visible views, top to bottom. */
    public static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView t) {
            CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (text != null && text.length() > 0) sb.append(text).append('\n');
        }
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
    }

    /** The text of the TextView with that id. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with that id inside the view (a list row). */
    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Types the text into the EditText with that id. */
    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The app's string. */
    public static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The app's string formatted with the arguments. */
    public static String s(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The app's "Login" preferences (the session it keeps). */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until it has nothing due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** until, failing the test when the time is up. */
    public static void waitFor(BooleanSupplier condition) {
        assertTrue("timed out", until(condition));
    }

    /** Forgets the screens started so far (the started-screens queue is shared by all activities). */
    public static void drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /** Logs in (login) with no screen start left pending before or after (a first home starts Dexter's permission screen). */
    public static Activity home(String userid, String pin) {
        drain();
        Activity home = login(userid, pin);
        drain();
        return home;
    }

    /** Checks the LabelToggle with the label inside the group (a click, unless it is checked already). */
    public static void pick(Activity a, int group, String label) {
        List<LabelToggle> toggles = new ArrayList<>();
        collect(a.findViewById(group), toggles);
        for (LabelToggle t : toggles)
            if (t.getText().toString().equals(label)) {
                if (!t.isChecked()) t.performClick();
                return;
            }
        throw new AssertionError("no toggle " + label);
    }

    private static void collect(View v, List<LabelToggle> into) {
        if (v instanceof LabelToggle t) into.add(t);
        else if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), into);
    }

    /** Clicks the toggles showing the label in the toggle group that is the holder's second child, checked or not. */
    public static void toggle(Activity a, int holder, String label) {
        ViewGroup group = (ViewGroup) ((ViewGroup) a.findViewById(holder)).getChildAt(1);
        for (int i = 0; i < group.getChildCount(); i++)
            if (((TextView) group.getChildAt(i)).getText().toString().equals(label)) group.getChildAt(i).performClick();
    }

    /** The first LabelToggle inside the view with the label, or null. */
    public static LabelToggle labelToggle(View v, String label) {
        if (v instanceof LabelToggle t && t.getText().toString().equals(label)) return t;
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                LabelToggle t = labelToggle(g.getChildAt(i), label);
                if (t != null) return t;
            }
        return null;
    }

    /** The first shown TextView inside the view with the text, or null. */
    public static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView t && t.getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The first shown, clickable TextView inside the view with the text, or null. */
    public static View findClickable(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView t && v.isClickable() && t.getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findClickable(g.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the view of the screen showing the string; returns the screen. */
    public static Activity tap(Activity a, int text) {
        return tap(a, a.getString(text));
    }

    /** Taps the view of the screen showing the text; returns the screen. */
    public static Activity tap(Activity a, String text) {
        tap(a.findViewById(android.R.id.content), text);
        return a;
    }

    /** Taps the view inside root showing the text (find), or its nearest clickable parent, then runs the main looper. */
    public static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        clickable(v).performClick();
        idle();
    }

    /** The view itself or the nearest clickable parent (a toggle's label, a comment card's text). */
    private static View clickable(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View pv ? pv : null)
            if (p.hasOnClickListeners()) return p;
        return v;
    }

    /** Picks the dropdown entry showing the text, as a tap on it does. */
    public static void choose(AutoCompleteTextView field, String text) {
        ListView list = new ListView(field.getContext());
        list.setAdapter(field.getAdapter());
        for (int k = 0; k < field.getAdapter().getCount(); k++)
            if (field.getAdapter().getItem(k).toString().equals(text)) {
                field.getOnItemClickListener().onItemClick(list, null, k, k);
                return;
            }
        throw new AssertionError(text + " not offered");
    }

    /** Presses the positive button of the latest AlertDialog, whatever it asks. */
    public static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Checks that the latest AlertDialog asks the message, presses its positive button and runs the main looper. */
    public static void answerYes(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dialog.getContext().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sets the date in the picker that the screen's date field opens and presses OK. */
    public static void pickDate(Activity a, LocalDate date) {
        a.findViewById(R.id.editTxtDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs an update on the server's database, the values as parameters. */
    public static void sql(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = server().db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    /** The first column of the query's first row in the server's database, or null. */
    public static String value(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = server().db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The screen opened with a key the server no longer knows: its first reply (999) sends the user to login. */
    public static void expired(Intent intent, Consumer<Activity> then) {
        Activity a = open(intent);
        if (then != null) then.accept(a);
        Intent[] started = new Intent[1];
        assertTrue(until(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null));
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("Your session has expired. Please log in again.", toast());
    }
}
