package com.zensalor.vbparents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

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
}
