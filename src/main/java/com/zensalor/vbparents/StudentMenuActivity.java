/*
 * Entry menu for the student section. It opens add, search-students or search-alumni screens, each
 * carrying the apikey received from the caller. onCreate first checks the session and then the
 * stored list of screens this user may open, and it closes the screen when either check fails.
 * Each button handler starts a new activity and leaves this menu on the back stack.
 */
package com.zensalor.vbparents;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentMenuActivity extends AppCompatActivity {

    /**
     * apikey comes from the intent while userid, instituteid and restapipath come from the "Login"
     * preferences. studentid is read from the intent but not used by the shown handlers.
     */
    String userid = "", apikey = "", instituteid, restapipath, studentid;
    Intent inIntent, outIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_menu);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.studenthometitle));

        //Get data from calling intent
        inIntent = getIntent();
        studentid = inIntent.getStringExtra("studentid");
        apikey = inIntent.getStringExtra("apikey");

        //Retrieve SharedPreferences variables
        SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
        userid = sharedPreferences.getString("userid", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        restapipath = sharedPreferences.getString("restapipath", null);

        // Same session rule as the other screens: a stored userid and an apikey that is neither
        // missing nor "".
        if (userid == null || apikey == null || "".equals(apikey)) {
            //Display error message
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

            //Navigate to Login screen
            finishAffinity();
            Intent outIntent = new Intent(this, LoginActivity.class);
            startActivity(outIntent);
            return;
        }

        try {
            int i;
            ArrayList<String> activityAccessList = new ArrayList<>();
            // Access is granted only when this class's simple name is among the stored
            // "configvalue" entries. A missing or malformed list is denied in the same way.
            JSONArray activityAccessArray = new JSONArray(sharedPreferences.getString("activityaccesslist", null));
            for (i = 0; i < activityAccessArray.length(); i++) {
                JSONObject childJSONObject = activityAccessArray.getJSONObject(i);
                activityAccessList.add(childJSONObject.getString("configvalue"));
            }

            if (!activityAccessList.contains((getClass().getSimpleName()))) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                // No return is needed after finish, because nothing else in onCreate follows the
                // check.
                finish();
            }
        }catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
    }

    /**
     * This stores its intent in the outIntent field, while the other two handlers use a local. No
     * studentid is passed, so AddUpdateStudentActivity gets only the apikey.
     */
    public void onAddStudent(View view) {
        outIntent = new Intent(this, AddUpdateStudentActivity.class);
        outIntent.putExtra("apikey", apikey);
        startActivity(outIntent);
    }

    public void onStudentDetails(View view) {
        Intent outIntent = new Intent(this, SearchStudentsActivity.class);
        outIntent.putExtra("apikey", apikey);
        // The searchtype extra tells the shared search screen that a chosen student should open
        // student details.
        outIntent.putExtra("searchtype", "searchtypestudentdetails");
        startActivity(outIntent);
    }

    public void onAlumniDetails(View view) {
        Intent outIntent = new Intent(this, SearchAlumniActivity.class);
        outIntent.putExtra("apikey", apikey);
        startActivity(outIntent);
    }

    //Action bar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    //Action bar menu actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // The home action clears the task with finishAffinity before it starts HomeActivity
            // with the apikey. The switch then falls through to the superclass result.
            case R.id.action_home:
                finishAffinity();
                outIntent = new Intent(this, HomeActivity.class);
                outIntent.putExtra("apikey", apikey);
                startActivity(outIntent);
        }
        return super.onOptionsItemSelected(item);
    }
}
