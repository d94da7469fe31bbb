/*
 * Shows the holiday calendar menu only after checking the session and the user's access rights,
 * then opens the view or edit screen on request. onCreate reads the apikey from the launching
 * intent and the userid from the "Login" preferences. If either is missing, it clears the task and
 * opens the login screen. Access is granted only when this class's simple name appears among the
 * "configvalue" entries of the stored JSON list. The click handlers and the title bar home item
 * pass the apikey on, so each next screen gets the same session key.
 */
package com.zensalor.vbparents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidayCalendarMenuActivity extends AppCompatActivity {

    Intent inIntent;
    String userid="", apikey="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holiday_calendar_menu);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(getString(R.string.holidaycalendartitle));

        //To get data passed from calling activity
        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences sharedPrefLogin = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = sharedPrefLogin.getString("userid", null);

        // An empty apikey counts as missing, but only a null userid does, so an empty stored
        // userid passes this check.
        if (userid==null || apikey==null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            // finishAffinity closes this screen and those below it in the task, so the login
            // screen opens with no earlier screens behind it.
            finishAffinity();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        //Check authorization
        try {
            List<String> activityAccessList = new ArrayList<>();
            // Any failure while reading the stored list, such as an absent or malformed value,
            // lands in the catch below and is handled as not authorized.
            JSONArray jsonArray = new JSONArray(sharedPrefLogin.getString("activityaccesslist", null));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                activityAccessList.add(jsonObject.getString("configvalue"));
            }
            // The match uses the runtime class's simple name, so the list must hold
            // "HolidayCalendarMenuActivity" exactly.
            if (!activityAccessList.contains(getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }
    }

    /**
     * Each click handler starts its target screen with the same apikey and keeps this menu on the
     * back stack.
     */
    public void onViewHolidayCalendar(View view) {
        Intent intent = new Intent(this, ViewHolidayCalendarActivity.class);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }

    public void onEditHolidayCalendar(View view) {
        Intent intent = new Intent(this, EditHolidayCalendarActivity.class);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow only closes this screen. The home item clears the task and reopens
        // HomeActivity, then falls through to the superclass result.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId==R.id.action_home) {
            finishAffinity();
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("apikey", apikey);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
