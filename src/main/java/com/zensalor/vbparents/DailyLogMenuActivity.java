/*
 * Shows the daily log menu and runs the same entry checks as the communication menu: a stored
 * login user id, a non-empty API key from the intent, and this class's simple name in the stored
 * access list. Its two buttons open the daily log view and a teacher search, and each passes the
 * key forward. The title bar's back item closes this screen, and its home item resets the task to
 * the home screen.
 */
package com.zensalor.vbparents;

import android.app.Activity;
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
import org.json.JSONObject;

public class DailyLogMenuActivity extends AppCompatActivity {
    Intent inIntent,outIntent;
    String userid = "";
    /**
     * Holds the intent's apikey extra once onCreate runs, and is forwarded by every navigation
     * method.
     */
    String apikey = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_log_menu);
        // To set toolbar title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.dailylogmenutitle));
        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        SharedPreferences sp = this.getSharedPreferences("Login", Activity.MODE_PRIVATE);
        userid = sp.getString("userid", null);
        // A missing user id or a missing or empty key clears the task and opens the login screen.
        if ((userid==null)||(apikey==null)||("".equals(apikey))) {
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            // Clears this screen and those beneath it with the same affinity before the login
            // screen starts, so back cannot reach a screen without a session.
            this.finishAffinity();
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivity(intent);
            return;
        }
        /*To check whether the current activity is authorized*/
        try {
            ArrayList<String> activityaccess = new ArrayList<String>();
            // Any exception here, such as an unparsable or missing list or an entry lacking
            // configvalue, is handled by the catch as not authorized.
            JSONArray activityaccesslist = new JSONArray(sp.getString("activityaccesslist", null));
            for (int i = 0; i < activityaccesslist.length(); i++) {
                JSONObject obj = activityaccesslist.getJSONObject(i);
                activityaccess.add(obj.getString("configvalue"));
            }
            // For example, the screen opens only if some entry's configvalue is exactly
            // DailyLogMenuActivity.
            if (!activityaccess.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                this.finish();
                return;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            this.finish();
            return;
        }
    }
    public void onAddDailyLog(View v) {
        // The add button opens ViewDailyLogActivity with only the key and no searchtype.
        Intent intent = new Intent(this, ViewDailyLogActivity.class);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }
    public void onViewDailyLog(View v) {
        Intent intent = new Intent(this, SearchTeachersActivity.class);
        intent.putExtra("apikey", apikey);
        // The teacher search receives a fixed searchtype value for daily logs along with the key.
        intent.putExtra("searchtype", "searchtypeteacherdailylog");
        startActivity(intent);
    }
    // TITLE BAR PART
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Returning true here keeps back from also reaching the superclass handler.
            finish();
            return true;
        }
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_home) {
            // Resets the task and restarts at the home screen with the key, then still falls
            // through to the superclass.
            this.finishAffinity();
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("apikey", apikey);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }


}
