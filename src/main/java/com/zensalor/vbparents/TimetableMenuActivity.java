/*
 * Shows the timetable menu once the session and the user's permissions check out, then opens the
 * chosen timetable screen. onCreate reads the API key from the launching intent, and the user id
 * and the allowed-activity list from the "Login" preferences. A missing session sends the user to
 * login. A class simple name that is absent from the list closes the screen. Each button handler
 * passes the API key on to its target activity, and the title bar menu either goes back or clears
 * the task and returns home.
 */
package com.zensalor.vbparents;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;

public class TimetableMenuActivity extends AppCompatActivity {


    /**
     * Stays empty until onCreate reads it from preferences; null there means no user is logged in.
     */
    String userid = "";
    String apikey = "";
    Intent inIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timetable_menu);

        //Action Bar Back Button:
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.timetabletitle));

        //Retrieve API key:
        inIntent = getIntent();
        // The key arrives only through the intent, and every screen opened from here receives it
        // again as the same "apikey" extra.
        apikey = inIntent.getStringExtra("apikey");

        //Retrieve userid :
        SharedPreferences userDetails = getSharedPreferences("Login", MODE_PRIVATE);
        userid = userDetails.getString("userid", null);

        // An empty key counts as no session, the same as a missing one. finishAffinity clears the
        // task's activities so that login is left as the only screen.
        if (userid == null || apikey == null || "".equals(apikey)) {
            //Flash a message:
            CustomToast myToast = new CustomToast();
            myToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            //Close all activities and switch to Login Activity:
            finishAffinity();
            startActivity(new Intent(TimetableMenuActivity.this, LoginActivity.class));
            return;
        }

        //Authority Check
        try {
            ArrayList<String> myactivitylist = new ArrayList<String>();

            // Each stored entry is an object whose configvalue holds an activity class name. The
            // check below compares those names exactly against this class's simple name.
            JSONArray activityaccesslist = new JSONArray(userDetails.getString("activityaccesslist", null));
            for (int j = 0; j < activityaccesslist.length(); j++) {
                myactivitylist.add(activityaccesslist.getJSONObject(j).getString("configvalue"));
            }

            if (!(myactivitylist.contains(this.getClass().getSimpleName()))) {
                //Flash a message:
                CustomToast myToast = new CustomToast();
                myToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                //Close activity
                TimetableMenuActivity.this.finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            TimetableMenuActivity.this.finish();
        }

    }

    public void onMySchedule(View v) {
        Intent intent = new Intent(TimetableMenuActivity.this, TimetableForTeacherActivity.class);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }

    public void onTimeTableForClass(View v) {
        Intent intent = new Intent(TimetableMenuActivity.this, TimetableForClassActivity.class);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }

    public void onTimeTableForTeacher(View v) {
        Intent intent = new Intent(TimetableMenuActivity.this, SearchTeachersActivity.class);
        intent.putExtra("apikey", apikey);
        // Tells the search screen to run the teacher-timetable search type rather than another
        // kind of search.
        intent.putExtra("searchtype","searchtypeteachertimetable");
        startActivity(intent);
    }
    public void onMasterTimeTable(View v) {
        Intent intent = new Intent(TimetableMenuActivity.this, TimetableMasterActivity.class);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }


    //Title bar Home button and Menu:
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            // The action bar up arrow only closes this screen and returns to the one beneath it.
            case android.R.id.home:
                TimetableMenuActivity.this.finish();
                return true;
            // Clears every activity in the task before opening home with the key. This case has no
            // return, so control continues to the superclass call and its result is returned.
            case R.id.action_home:
                finishAffinity();
                Intent intent = new Intent(TimetableMenuActivity.this, HomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

}
