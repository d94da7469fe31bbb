/*
 * Starts the app under Robolectric and prints, rather than checks, the screen it reaches.
 * LoginActivity is built first, and if it finishes during setup, the screen it handed over to is
 * printed instead. Only when both userid and pin are set does the run go on: it picks English if
 * asked, fills and submits the login form, then waits for the login to finish or a toast to
 * appear.
 */
package com.zensalor.vbparents;

import static com.zensalor.vbparents.TestSupport.next;
import static com.zensalor.vbparents.TestSupport.screen;
import static com.zensalor.vbparents.TestSupport.until;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the school server stand-in, then the launcher screen under Robolectric, printed.
 * With -Duserid=... -Dpin=... it chooses English, logs in and prints the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        System.out.println("School server stand-in: " + TestSupport.server().restApiPath());
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A launcher that finishes at once has handed control to another screen, such as language
        // choice.
        if (screen.isFinishing()) screen = next(screen);
        print(screen);
        String userid = System.getProperty("userid"), pin = System.getProperty("pin");
        if (userid == null || pin == null) return;
        if (screen instanceof SelectLanguageActivity) {
            ((SelectLanguageActivity) screen).onEnglish(null);
            screen = next(screen);
        }
        ((EditText) screen.findViewById(R.id.editTxtUserid)).setText(userid);
        ((EditText) screen.findViewById(R.id.editTxtPIN)).setText(pin);
        ((LoginActivity) screen).onLogin(null);
        // login is an effectively final copy of screen, because the lambda below cannot capture a
        // variable that is later reassigned.
        Activity login = screen;
        until(() -> login.isFinishing() || TestSupport.toast() != null);
        // If the login has not finished, it was refused, and the toast holds the reason.
        if (!login.isFinishing()) {
            System.out.println(TestSupport.toast());
            return;
        }
        screen = next(login);
        until(() -> false, 2000);
        print(screen);
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        System.out.print(screen(screen));
    }
}
