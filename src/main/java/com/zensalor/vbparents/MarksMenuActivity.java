/*
 * Menu of marks tasks, reached only after the session and access checks in onCreate pass. Each
 * button handler opens one marks screen on top of this one and passes along the apikey it
 * received. Viewing results reuses the student search with search type "searchtypestudentresults".
 * The toolbar home item clears the task and opens HomeActivity, and the up arrow just finishes.
 */
package com.zensalor.vbparents;

import android.content.Context;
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
import java.util.List;

import org.json.JSONArray;

public class MarksMenuActivity extends AppCompatActivity {

    Intent inIntent;

    String userid = "";
    /**
     * Received from the opener and forwarded unchanged to every screen this menu opens.
     */
    String apikey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marks_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.marksmenutitle));

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");

        final SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Read from the "Login" preferences that the login screen wrote.
        userid = prefs.getString("userid", null);

        // A missing or empty apikey extra, or a missing stored userid, ends the session here.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent outIntent = new Intent(MarksMenuActivity.this, LoginActivity.class);
            startActivity(outIntent);
            return;
        }

        // Access requires "MarksMenuActivity" among the stored "configvalue" entries. A parse
        // failure also denies access.
        try{
            List<String> activityaccesslist = new ArrayList<>();
            JSONArray activityaccessjsonarray = new JSONArray(prefs.getString("activityaccesslist", null));
            for (int i = 0; i < activityaccessjsonarray.length(); i++) activityaccesslist.add(activityaccessjsonarray.getJSONObject(i).getString("configvalue"));
            if (!activityaccesslist.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        }catch(Exception e){
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            // Finishing is the last step either way, since nothing follows the try block.
            finish();
        }
    }

    /**
     * Click handler wired from the layout; this menu stays open underneath the new screen.
     */
    public void onEnterMarks(View view) {
        Intent outIntent = new Intent(MarksMenuActivity.this, SearchExamActivity.class);
        outIntent.putExtra("apikey",apikey);
        startActivity(outIntent);
    }

    public void onLockUnlockEntry(View view) {
        Intent outIntent = new Intent(MarksMenuActivity.this, LockUnlockMarksEntryActivity.class);
        outIntent.putExtra("apikey",apikey);
        startActivity(outIntent);
    }

    public void onReleaseMarks(View view) {
        Intent outIntent = new Intent(MarksMenuActivity.this, ReleaseMarksToParentsActivity.class);
        outIntent.putExtra("apikey",apikey);
        startActivity(outIntent);
    }

    /**
     * The search type extra makes the student search show results.
     */
    public void onViewResults(View view) {
        Intent outIntent = new Intent(MarksMenuActivity.this, SearchStudentsActivity.class);
        outIntent.putExtra("apikey",apikey);
        outIntent.putExtra("searchtype","searchtypestudentresults");
        startActivity(outIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        // Returning true shows the inflated toolbar menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Clears every activity in this task and opens the staff home screen with the same apikey.
        if (id == R.id.action_home) {
            finishAffinity();
            Intent outIntent = new Intent(MarksMenuActivity.this, HomeActivity.class);
            outIntent.putExtra("apikey",apikey);
            startActivity(outIntent);
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
