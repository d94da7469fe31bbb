/*
 * A menu screen for teacher management that offers adding a teacher or searching for teacher
 * details. onCreate applies the same two checks as the other screens: a session check, then an
 * access-list check on this class name. The two click handlers then open the next screens and
 * forward the apikey.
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
import java.util.List;

import org.json.JSONArray;

public class TeacherMenuActivity extends AppCompatActivity {

    /**
     * outIntent is reused by every navigation method; each one assigns a fresh intent before
     * starting it.
     */
    Intent inIntent, outIntent;

    String userid = "";
    String apikey = "";
    String instituteid, restapipath;

    String teacherid;
    String teachername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.teacherstitle));

        inIntent =  getIntent();
        teacherid = inIntent.getStringExtra("teacherid");
        teachername = inIntent.getStringExtra("teachername");
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
        userid = sharedPreferences.getString("userid", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        restapipath = sharedPreferences.getString("restapipath", null);

        // An invalid session (no stored userid or a missing or empty apikey) clears the task and
        // opens login.
        if(userid == null || apikey == null || "".equals(apikey)){
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent outIntent = new Intent(this, LoginActivity.class);
            startActivity(outIntent);
            return;
        }
        // A missing or unparsable access list, or one whose configvalue entries lack
        // "TeacherMenuActivity", closes only this screen with a not-authorized message.
        try{
            List<String> activityaccesslist = new ArrayList<String>();
            JSONArray jsonArray = new JSONArray(sharedPreferences.getString("activityaccesslist", null));
            for (int i=0; i<jsonArray.length(); i++){
                activityaccesslist.add(jsonArray.getJSONObject(i).getString("configvalue"));
            }
            if(!activityaccesslist.contains(this.getClass().getSimpleName())){
                CustomToast customToast = new CustomToast();
                customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }
    }

    /**
     * Opens the add/update teacher form with only the apikey as an extra, so no teacher id is
     * passed to it.
     */
    public void onAddTeacher(View view) {
        outIntent = new Intent(this, AddUpdateTeacherActivity.class);
        outIntent.putExtra("apikey", apikey);
        startActivity(outIntent);
    }

    /**
     * Unlike onAddTeacher, this adds a searchtype extra alongside the apikey, so the search screen
     * receives a mode as well as the session key.
     */
    public void onTeacherDetails(View view) {
        outIntent = new Intent(this, SearchTeachersActivity.class);
        outIntent.putExtra("apikey", apikey);
        outIntent.putExtra("searchtype", "searchtypeteacherdetails");
        startActivity(outIntent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                outIntent = new Intent(this, HomeActivity.class);
                outIntent.putExtra("apikey", apikey);
                startActivity(outIntent);
        }
        return super.onOptionsItemSelected(item);
    }
}
