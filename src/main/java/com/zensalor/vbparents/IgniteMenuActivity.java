/*
 * Entry menu for the test and exam flows. onCreate repeats the session and access checks used by
 * the other screens and hides the soft keyboard. The click handlers then start the results screen
 * (TEST or EXAM) or, after a blank check on the typed id, the test or exam intro screen. Every
 * target gets the apikey read from this screen's Intent.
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class IgniteMenuActivity extends AppCompatActivity {

    /**
     * Read in onCreate. userid and username are forwarded to the results screen as the student's
     * id and name.
     */
    String userid="",username="",apikey="";
    /**
     * Read from preferences but not used by any method of this class.
     */
    String instituteid;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignite_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.ignitetitle));

        // Without an apikey extra the session check below sends the user to login.
        apikey=getIntent().getStringExtra("apikey");

        // read login details from the cache
        SharedPreferences loginPreferences=getSharedPreferences("Login",MODE_PRIVATE);
        userid=loginPreferences.getString("userid",null);
        username=loginPreferences.getString("username",null);
        instituteid=loginPreferences.getString("instituteid",null);

        // if user is invalid, then clear the activity stack and redirect to login activity
        if((userid==null)||(apikey==null)||("".equals(apikey))) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(IgniteMenuActivity.this, LoginActivity.class));
            return;
        }

        // Check if the user is authorized to view this activity
        try {
            List<String> activityAccessList = new ArrayList<String>();
            // A missing list string makes the constructor throw, and the catch denies access.
            JSONArray activityAccessArray = new JSONArray(loginPreferences.getString("activityaccesslist", null));
            for (int i = 0; i < activityAccessArray.length(); i++)
                activityAccessList.add(activityAccessArray.getJSONObject(i).getString("configvalue"));

            // Matched on the exact simple name "IgniteMenuActivity".
            if (!activityAccessList.contains(getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        // Keeps the keyboard closed when the menu opens, even though it holds the test and exam id
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    // on clicking viewResults from server
    public void onTestResults(View view){
        // This screen is not finished, so Back from the results returns here. The logged-in user's
        // id is passed as studentid.
        Intent gi=new Intent(IgniteMenuActivity.this,IgniteResultsActivity.class);
        gi.putExtra("apikey",apikey);
        gi.putExtra("studentid",userid);
        gi.putExtra("studentname",username);
        gi.putExtra("ignitetype","TEST");
        startActivity(gi);
    }

    // on clicking viewResults from server
    public void onExamResults(View view){
        // It differs from onTestResults only in ignitetype, which is "EXAM" here.
        Intent gi=new Intent(IgniteMenuActivity.this,IgniteResultsActivity.class);
        gi.putExtra("apikey",apikey);
        gi.putExtra("studentid",userid);
        gi.putExtra("studentname",username);
        gi.putExtra("ignitetype","EXAM");
        startActivity(gi);
    }

    // on clicking getTest
    public void onStartTest(View view){
        EditText et=(EditText)findViewById(R.id.editTxtTestID);
        // Only an empty field is rejected; spaces alone pass, and the text is forwarded as typed.
        if(et.getText().toString().equals(""))
            new CustomToast().showToast(getApplicationContext(),getString(R.string.blanktestid), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
        else {
            Intent gi=new Intent(IgniteMenuActivity.this,IgniteTestIntroActivity.class);
            gi.putExtra("apikey",apikey);
            gi.putExtra("testid",et.getText().toString());
            startActivity(gi);
        }
    }

    // on clicking getExam
    public void onStartExam(View view){
        EditText et=(EditText)findViewById(R.id.editTxtExamID);
        if(et.getText().toString().equals(""))
            new CustomToast().showToast(getApplicationContext(),getString(R.string.blankexamid), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
        else {
            // The id is sent unparsed to IgniteExamIntroActivity, which reports an unknown exam
            // when the server answers with code 2.
            Intent gi=new Intent(IgniteMenuActivity.this,IgniteExamIntroActivity.class);
            gi.putExtra("apikey",apikey);
            gi.putExtra("examid",et.getText().toString());
            startActivity(gi);
        }
    }

    // Method to specify the menu layout
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater=getMenuInflater();
        menuInflater.inflate(R.menu.titlebar_menu,menu);
        return true;
    }

    // Method to define the action of the menu options
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home :
                finish();
                return true;
            case R.id.action_home :
                // Same handling as the home item in the exam intro: clears the task's screens and
                // opens home with the apikey.
                finishAffinity();
                Intent homeIntent=new Intent(IgniteMenuActivity.this,ParentsHomeActivity.class);
                homeIntent.putExtra("apikey",apikey);
                startActivity(homeIntent);
        }
        return super.onOptionsItemSelected(item);
    }
}
