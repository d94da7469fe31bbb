/*
 * Menu screen for location features that admits the user only with a session and permission. On
 * creation it takes an API key from the launching intent and a user id from the "Login"
 * preferences, then looks for its own class name in a stored JSON access list. Each button handler
 * forwards the API key to a search or bus-tracking screen. The title bar offers a home action and
 * up navigation.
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

public class LocationTrackingMenuActivity extends AppCompatActivity {
    Intent inIntent, outIntent;
    String userid="", apikey="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_tracking_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.locationtitle));
        inIntent=getIntent();
        apikey=inIntent.getStringExtra("apikey");
        SharedPreferences userdetails =getSharedPreferences("Login",MODE_PRIVATE);
        userid=userdetails.getString("userid",null);
        // A missing user id or a null or empty API key counts as an invalid session;
        // finishAffinity clears this task so Back cannot return here before login opens.
        if(userid==null || apikey==null || "".equals(apikey)){
            CustomToast toast =new CustomToast();
            toast.showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            // Without this return the access check would run on an activity that is already
            // closing.
            return;
        }
        try{
            ArrayList<String> allowedlist = new ArrayList<>();
            // Each entry must be an object with a "configvalue" string; a malformed list or entry
            // throws and is treated below as not authorized.
            JSONArray activityAccessList =  new JSONArray(userdetails.getString("activityaccesslist",null));
            for (int i=0;i<activityAccessList.length();i++) {
                allowedlist.add(activityAccessList.getJSONObject(i).getString("configvalue"));
            }
            // Access is matched on the simple class name, so renaming this class changes which
            // access entry grants it.
            if(!allowedlist.contains(this.getClass().getSimpleName())){
                CustomToast toast = new CustomToast();
                toast.showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
            }
        }catch (Exception ex){
            ex.printStackTrace();
            CustomToast toast = new CustomToast();
            toast.showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
    }
    public void onStudentLocation(View view){
        Intent studentlocintent= new Intent(this,SearchStudentsActivity.class);
        studentlocintent.putExtra("apikey",apikey);
        // Same target as onBusAllocation; only this searchtype extra tells the two uses apart.
        studentlocintent.putExtra("searchtype","searchtypestudentlocation");
        startActivity(studentlocintent);
    }

    public void onTrackAllBuses(View view){
        Intent trackbusesintent= new Intent(this,BusTrackingActivity.class);
        trackbusesintent.putExtra("apikey",apikey);
        startActivity(trackbusesintent);
    }
    public void onBusAllocation(View view){
        Intent busAllocationIntent= new Intent(this,SearchStudentsActivity.class);
        busAllocationIntent.putExtra("apikey",apikey);
        busAllocationIntent.putExtra("searchtype","searchtypebusallocation");
        startActivity(busAllocationIntent);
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

        switch(id){
            // Clears the task and starts the home screen with the key, then falls through to the
            // superclass return.
            case R.id.action_home:
                finishAffinity();
                Intent homeintent = new Intent(this, HomeActivity.class);
                homeintent.putExtra("apikey",apikey);
                startActivity(homeintent);
                break;

            // The up arrow, enabled in onCreate, just closes this screen.
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
