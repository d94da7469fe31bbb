/*
 * Lets a user replace a student's ID. onCreate reads the student and apikey from the launching
 * Intent and the session values from the "Login" preferences. It then checks that a session is
 * present and that this class's simple name is in the stored access list before it shows the
 * student's name. The update button runs onUpdateUserID, which rejects an empty new ID and
 * otherwise calls dbUpdateUserID to POST the old and new IDs as a form to the server. The success
 * code in the JSON reply decides between closing the screen, reporting a duplicate, returning to
 * Login or showing an error.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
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

public class UpdateStudentIDActivity extends AppCompatActivity {
    /**
     * userid, instituteid and restapipath come from the "Login" preferences, while studentid,
     * studentname and apikey come from the launching Intent. All are set in onCreate and later
     * sent as POST fields, so onCreate must have run before dbUpdateUserID is called.
     */
    String userid="",instituteid,apikey="",restapipath,studentid,studentname="";
    Intent inIntent;
    /**
     * Built on first use by getRequestQueue and kept for the life of the screen, so repeated
     * update attempts share one queue. onDestroy stops it.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_student_id);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.updateuseridtitle));

        inIntent=getIntent();
        studentid=inIntent.getStringExtra("studentid");
        studentname=inIntent.getStringExtra("studentname");
        apikey=inIntent.getStringExtra("apikey");

        SharedPreferences sharedPref=getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid=sharedPref.getString("userid",null);
        instituteid=sharedPref.getString("instituteid",null);
        restapipath=sharedPref.getString("restapipath",null);

        // With no stored userid or a missing or empty apikey, the task is cleared and Login opened,
        // so Back cannot return to this screen.
        if((userid==null)||(apikey==null)||("".equals(apikey))){
            //Session not valid; Return to Login page
            CustomToast toast=new CustomToast();
            toast.showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            Intent i=new Intent(UpdateStudentIDActivity.this,LoginActivity.class);
            startActivity(i);
            return;
        }

        try{
            //Validate activity access
            List<String> activitylist=new ArrayList<String>();

            // The stored list is a JSON array of objects, and each object's configvalue is the
            // simple class name of one permitted activity. A malformed list or an entry without
            // configvalue throws and ends in the catch below.
            JSONArray jArray=new JSONArray(sharedPref.getString("activityaccesslist",null));
            for(int i=0;i<jArray.length();i++){
                activitylist.add(jArray.getJSONObject(i).getString("configvalue"));
            }

            // The match is exact on getSimpleName, so the list must hold "UpdateStudentIDActivity"
            // as written. Here finish() closes only this screen, unlike the session check above,
            // which clears the task.
            if(!activitylist.contains(getClass().getSimpleName())){
                //Activity access not allowed
                CustomToast toast=new CustomToast();
                toast.showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        }catch(Exception e){
            e.printStackTrace();
            CustomToast toast=new CustomToast();
            toast.showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }

        ((TextView)findViewById(R.id.txtViewName)).setText(studentname);

    }

    /**
     * Click handler for the update button; its View argument is not used. Only an exactly empty
     * string is rejected, so a value made of spaces passes and is sent as typed.
     */
    public void onUpdateUserID(View v){
        if(((EditText)findViewById(R.id.editTxtNewUserID)).getText().toString().equals("")){
            //Mandatory fields missing
            CustomToast toast=new CustomToast();
            toast.showToast(getApplicationContext(),getString(R.string.mandatoryfields),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
        }else{
            dbUpdateUserID();
        }
    }

    /**
     * Shows a progress dialog, then queues one POST to restapipath +
     * "students/updateStudentID_v1.php". Both listeners dismiss the dialog before they do anything
     * else, so it closes on every reply and on every Volley error.
     */
    public void dbUpdateUserID(){
        //Show loading
        final ProgressDialog progressDialog = new ProgressDialog(UpdateStudentIDActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        //Send update to server
        RequestQueue queue= getRequestQueue();
        final StringRequest sr=new StringRequest(Request.Method.POST, restapipath+"students/updateStudentID_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response1) {
                //Hide loading
                progressDialog.dismiss();

                try {
                    // The reply must be a JSON object with an integer success field. A non-JSON
                    // body or a missing field lands in the catch and shows the fatal error.
                    JSONObject response=new JSONObject(response1.toString());

                    int success=response.getInt("success");
                    // Success codes: 1 closes the screen, -8 means the new ID is taken and keeps
                    // the screen open for another try, 999 ends the session, and any other value,
                    // for example 0, shows the fatal error.
                    if(success==1){
                        //Student ID updated
                        CustomToast toast=new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.useridupdated),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);

                        finish();
                    }else if(success==-8){
                        //Student ID already in use
                        CustomToast toast=new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.duplicateuserid),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
                    }else if(success==999){
                        //Session has expired
                        CustomToast toast=new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        // Clears the whole task before Login opens, the same as the session check
                        // in onCreate.
                        finishAffinity();
                        Intent i=new Intent(UpdateStudentIDActivity.this,LoginActivity.class);
                        startActivity(i);
                    }else{
                        //Fatal error
                        CustomToast toast=new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    CustomToast toast=new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Timeouts and missing connections get their own message. Any other error shows the
                // generic error.
                if(error instanceof TimeoutError){
                    //Timeout Error
                    CustomToast toast=new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError) {
                    //Connection Error
                    CustomToast toast=new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else {
                    //Fatal error
                    CustomToast toast=new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }){
            @Override
            protected Map<String,String>getParams(){
                Map<String,String>params=new HashMap<String,String>();
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                params.put("oldstudentid",studentid);
                params.put("newstudentid",((EditText)findViewById(R.id.editTxtNewUserID)).getText().toString());
                return params;
            }

            @Override
            public Map<String,String>getHeaders() throws AuthFailureError {
                Map<String,String>params=new HashMap<String,String>();
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };
        // 15000 ms timeout with 0 retries gives a single attempt. A server that is silent for 15 s
        // ends in TimeoutError and the unstable-connection message. With no retries, the backoff
        // multiplier never takes effect.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }

    /**
     * Creates the queue with this Activity as its context on the first call and returns that same
     * instance on later calls.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(UpdateStudentIDActivity.this);
        }
        return requestQueue;
    }

    /**
     * A queue that was never built, because no update was sent, is left alone. Otherwise its
     * dispatchers are stopped once the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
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

    /**
     * The up arrow (android.R.id.home) closes only this screen and reports the item as handled.
     * The home action clears the task and opens HomeActivity with the current apikey, then returns
     * the superclass result. Any other item goes straight to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent j=new Intent(UpdateStudentIDActivity.this,HomeActivity.class);
                j.putExtra("apikey",apikey);
                startActivity(j);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
