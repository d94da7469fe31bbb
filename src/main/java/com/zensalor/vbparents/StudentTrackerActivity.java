/*
 * Shows a student's location history as a timeline. onCreate first checks the session (the stored
 * userid plus the apikey extra). It then checks that this screen's class name is in the stored
 * access list, and only when both pass does it show the name and call dbGetStudentTrackerData.
 * That method posts the credentials and studentid to the tracking endpoint and, on success code 1,
 * turns each history entry into a TimelineRow for the list view. Every request goes through one
 * lazily built Volley queue, which onDestroy stops, and the menu handlers either close this screen
 * or clear the task and open a home screen chosen by role.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.qap.ctimelineview.TimelineRow;
import org.qap.ctimelineview.TimelineViewAdapter;

public class StudentTrackerActivity extends AppCompatActivity {

    /**
     * The intent that opened this screen; it supplies studentid, studentname and apikey.
     */
    Intent inIntent;

    /**
     * These start empty but are overwritten in onCreate, so either can become null when the stored
     * value or the extra is absent; the session check relies on that null.
     */
    String userid = "";
    String apikey = "";
    /**
     * Read from the Login preferences. role only decides which home screen the menu item opens,
     * and restapipath is the base that endpoint paths are appended to, as in restapipath +
     * "tracking/getStudentTrackerData_v2.php".
     */
    String role, instituteid, restapipath;

    String studentid = "";
    String studentname ="";
    String locationid = "";
    /**
     * Created on first use by getRequestQueue and shared by every request this screen makes.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_tracker);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.trackinghistorytitle));

        inIntent =  getIntent();
        studentid = inIntent.getStringExtra("studentid");
        studentname = inIntent.getStringExtra("studentname");
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
        userid = sharedPreferences.getString("userid", null);
        role = sharedPreferences.getString("role", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        restapipath = sharedPreferences.getString("restapipath", null);

        // A missing stored userid or a missing or empty apikey counts as an invalid session. The
        // whole task is cleared and the login screen is started.
        if(userid == null || apikey == null || "".equals(apikey)){
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent outIntent = new Intent(this, LoginActivity.class);
            startActivity(outIntent);
            return;
        }
        // The stored activityaccesslist is a JSON array of objects whose configvalue fields name
        // the screens this login may open. The check compares against the runtime simple class
        // name, "StudentTrackerActivity" here, so renaming the class changes what must be stored.
        try{
            List<String> activityaccesslist = new ArrayList<String>();
            JSONArray jsonArray = new JSONArray(sharedPreferences.getString("activityaccesslist", null));
            for (int i=0; i<jsonArray.length(); i++){
                activityaccesslist.add(jsonArray.getJSONObject(i).getString("configvalue"));
            }
            if(!activityaccesslist.contains(this.getClass().getSimpleName())){
                CustomToast customToast = new CustomToast();
                customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                // Denied access closes only this screen, unlike the invalid-session path, which
                // clears the whole task.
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

        // The name comes straight from the extra; the server reply below never changes it.
        TextView txtViewName = findViewById(R.id.txtViewName);
        txtViewName.setText(studentname);

        dbGetStudentTrackerData();

    }

    /**
     * Opens the student's details and forwards the same id, name and apikey so the next screen can
     * run its own session check; the clicked view is not used.
     */
    public void onStudentDetails(View view) {
        Intent outIntent = new Intent(this, StudentDetailsActivity.class);
        outIntent.putExtra("studentid", studentid);
        outIntent.putExtra("studentname", studentname);
        outIntent.putExtra("apikey", apikey);
        startActivity(outIntent);
    }

    /**
     * Posts userid, apikey, instituteid and studentid and builds the timeline from the reply. Both
     * listeners dismiss the progress dialog first, so every outcome clears it, including an
     * exception while parsing.
     */
    public void dbGetStudentTrackerData(){
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // The screen's one request queue, stopped when the screen is destroyed.
        RequestQueue queue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"tracking/getStudentTrackerData_v2.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            int success = jsonObject.getInt("success");
                            // Only code 1 carries locationhistory; codes 2 and 999 and any other
                            // value are handled in the branches below.
                            if(success == 1){
                                JSONArray jArray = jsonObject.getJSONArray("locationhistory");
                                ArrayList<TimelineRow> timelineRows=new ArrayList<>();
                                // Rows keep the server's order. An empty array gives an adapter
                                // with no rows rather than a message.
                                for (int i = 0; i< jArray.length(); i++){
                                    // creating a new time line object
                                    TimelineRow myRow = new TimelineRow(0);
                                    // Each entry must have both locationname and tmstamp. If
                                    // either is missing, the exception abandons the whole list and
                                    // the catch shows the general error.
                                    myRow.setTitle(jArray.getJSONObject(i).getString("locationname"));
                                    myRow.setTitleColor(Color.BLACK);
                                    myRow.setDescription(jArray.getJSONObject(i).getString("tmstamp"));
                                    myRow.setBellowLineColor(Color.BLACK);
                                    myRow.setBellowLineSize(6);
                                    myRow.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                                    myRow.setBackgroundSize(20);
                                    timelineRows.add(myRow);
                                }
                                // The new adapter replaces whatever the list showed before, so
                                // calling this method again refreshes the list rather than
                                // appending to it.
                                TimelineViewAdapter timelineViewAdapter=new TimelineViewAdapter(getApplicationContext(), 0, timelineRows, false);
                                ListView timeline_ListView = findViewById(R.id.timeline_listView);
                                timeline_ListView.setAdapter(timelineViewAdapter);
                            }else if(success == 2){
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.locationnotinsystem), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                            }else if(success == 999){
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(StudentTrackerActivity.this, LoginActivity.class);
                                startActivity(outIntent);
                            }else{
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        }catch (Exception e){
                            // A malformed response or a missing field shows a general error. The
                            // dialog is already closed, so the screen stays open with no rows.
                            e.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // Timeouts and missing connections close this screen. Any other Volley
                        // error shows a general error.
                        if (error instanceof TimeoutError) {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                        else if (error instanceof NoConnectionError) {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                        else {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String> ();
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid", instituteid);
                params.put("studentid",studentid);
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // A 15-second timeout with zero retries gives exactly one attempt, so a reply slower than
        // about 15 seconds reaches onErrorResponse as a TimeoutError.
        int socketTimeout = 15000;//15 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        queue.add(stringRequest);
    }

    /**
     * Builds the queue once per activity instance and returns that same queue afterwards, so
     * onDestroy has a single queue to stop.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(StudentTrackerActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatching once the screen is gone. The null check covers
        // screens that closed early in onCreate and never made a request.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only closes this screen. The home item clears the whole task, starts the
        // role-based home screen with the apikey, and then returns whatever the superclass returns
        // for that item.
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent outIntent;
                // Role "STAFF" goes to HomeActivity, and every other role, or none stored, goes to
                // ParentsHomeActivity.
                if("STAFF".equals(role)){
                    outIntent = new Intent(this, HomeActivity.class);
                }else{
                    outIntent = new Intent(this, ParentsHomeActivity.class);
                }
                outIntent.putExtra("apikey", apikey);
                startActivity(outIntent);
        }
        return super.onOptionsItemSelected(item);
    }
}
