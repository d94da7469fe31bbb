/*
 * Shows the communication menu, but only after onCreate confirms there is a stored login user id,
 * a non-empty API key from the launching intent, and an entry for this screen's class name in the
 * stored access list; if any check fails it leaves the screen. Each button handler starts another
 * screen and passes on the key read in onCreate as the apikey extra. The title bar's back item
 * closes only this screen, while home clears the task and starts the home screen with the key.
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

public class CommunicationMenuActivity extends AppCompatActivity {
    Intent inIntent;
    String userid = "";
    /**
     * Set in onCreate from the apikey extra and forwarded unchanged to every screen this one
     * opens.
     */
    String apikey = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communication_menu);
        // To set toolbar title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.communicationtitle));
        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        SharedPreferences sp = this.getSharedPreferences("Login", Activity.MODE_PRIVATE);
        userid = sp.getString("userid", null);
        // A missing user id or a missing or empty key clears this task's activities and opens the
        // login screen.
        if ((userid==null)||(apikey==null)||("".equals(apikey))) {
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            // finishAffinity closes this screen and those beneath it in the task with the same
            // affinity, so back cannot return to a screen that has no session.
            this.finishAffinity();
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivity(intent);
            return;
        }
        /*To check whether the current activity is authorized*/
        try {
            ArrayList<String> activityaccess = new ArrayList<String>();
            // Entries are JSON objects whose configvalue holds a screen class name. Any exception
            // while reading or parsing them, such as a missing list or an entry without
            // configvalue, goes to the catch and counts as not authorized.
            JSONArray activityaccesslist = new JSONArray(sp.getString("activityaccesslist", null));
            for (int i = 0; i < activityaccesslist.length(); i++) {
                JSONObject obj = activityaccesslist.getJSONObject(i);
                activityaccess.add(obj.getString("configvalue"));
            }
            // Compares the runtime simple class name, so an entry must equal
            // CommunicationMenuActivity exactly. Plain finish keeps the earlier screens in place.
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
    public void onMyChats(View v) {
        Intent intent = new Intent(this, ChatPreviewActivity.class);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }
    public void onSendMessageToParents(View v) {
        Intent intent = new Intent(this, SearchStudentsActivity.class);
        intent.putExtra("apikey", apikey);
        // Along with the key, the student search gets a fixed searchtype value for messaging
        // parents.
        intent.putExtra("searchtype", "searchtypemessagetoparents");
        startActivity(intent);
    }
    public void onBroadcastMessage(View v) {
        Intent intent = new Intent(this, BroadcastMessagesActivity.class);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }
    public void onViewBroadcastMessage(View v) {
        Intent intent = new Intent(this, BroadcastMessagePreviewActivity.class);
        intent.putExtra("apikey", apikey);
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
            finish();
            return true;
        }
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_home) {
            // Home resets the task the same way a failed session check does, but starts the home
            // screen with the key. Unlike back, it still passes the item to the superclass.
            this.finishAffinity();
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("apikey", apikey);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }


}
