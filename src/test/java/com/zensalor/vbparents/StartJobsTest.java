package com.zensalor.vbparents;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @Test
    public void loginScreenOpensWithItsViews() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE)
                .edit().putString("locale", "en_us").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.editTxtUserid));
        assertNotNull((EditText) login.findViewById(R.id.editTxtPIN));
        assertTrue(login.findViewById(R.id.editTxtPIN).isShown());
    }
}
