/*
 * Loads and edits a teacher's personal details: date of birth, contact, email, online teaching
 * link and address. onCreate checks the session and then access, wires a date picker to the
 * read-only DOB field, and calls dbTeacherPersonalDetails to fill the form from the server. The
 * update handler calls dbUpdateTeacherPersonalDetails, which posts the current field text back and
 * closes the screen on success. Both requests share one lazily built Volley queue that onDestroy
 * stops.
 */
package com.zensalor.vbparents;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherPersonalDetailsActivity extends AppCompatActivity {

    /**
     * outIntent is used by the home menu item; the login redirects build their own local intents
     * instead.
     */
    Intent inIntent, outIntent;

    String userid = "";
    String apikey = "";
    String role, instituteid, restapipath;

    /**
     * teacherid comes from the extras. It is the record that gets loaded and saved, and the access
     * check compares it with the logged-in userid.
     */
    String teacherid = "";

    /**
     * Replaced by a new dialog each time the DOB field is tapped.
     */
    DatePickerDialog picker;

    /**
     * Built on first use by getRequestQueue and shared by the load and update requests.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_personal_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.personaldetails));

        inIntent =  getIntent();
        teacherid = inIntent.getStringExtra("teacherid");
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
        userid = sharedPreferences.getString("userid", null);
        role = sharedPreferences.getString("role", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        restapipath = sharedPreferences.getString("restapipath", null);

        // The same session rule as the other screens applies: no stored userid, or a missing or
        // empty apikey, clears the task and opens login.
        if(userid == null || apikey == null || "".equals(apikey)){
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent outIntent = new Intent(this, LoginActivity.class);
            startActivity(outIntent);
            return;
        }
        try{
            List<String> activityaccesslist = new ArrayList<String>();
            JSONArray jsonArray = new JSONArray(sharedPreferences.getString("activityaccesslist", null));
            for (int i=0; i<jsonArray.length(); i++){
                activityaccesslist.add(jsonArray.getJSONObject(i).getString("configvalue"));
            }
            // Access needs this class name in the stored list plus one of two conditions: the
            // teacher shown is the logged-in user, or the list also holds
            // "UpdateTeacherPersonalDetailsFunction". For example, a list with only
            // "TeacherPersonalDetailsActivity" lets a teacher open their own record (teacherid
            // equal to userid) but not anyone else's. If the class name is listed and teacherid is
            // null, equals throws and the catch treats it as not authorized.
            if(!(activityaccesslist.contains(this.getClass().getSimpleName()) && teacherid.equals(userid)) &&
                    !(activityaccesslist.contains(this.getClass().getSimpleName()) && activityaccesslist.contains("UpdateTeacherPersonalDetailsFunction"))){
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

        //DatePicker for DOB
        final  EditText editTxtDOB = findViewById(R.id.editTxtDOB);
        // TYPE_NULL keeps the soft keyboard from opening, so the date is set through the picker;
        // the server load can also fill this field.
        editTxtDOB.setInputType(InputType.TYPE_NULL);
        editTxtDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current day, and this same Calendar instance supplies
                // the upper limit set below.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                picker = new DatePickerDialog(TeacherPersonalDetailsActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int _year, int monthOfYear, int dayOfMonth) {
                                //DOB - YYYY-MM-DD format
                                String dob = "";
                                // DatePicker months are zero-based, so one is added before
                                // padding. For example, monthOfYear 2 becomes "03" and dayOfMonth
                                // 5 becomes "05", while values of 10 or more are used as they are.
                                dob = dob + _year + "-";
                                if (monthOfYear+1 < 10){
                                    dob = dob + "0" + (monthOfYear + 1) + "-";
                                }else{
                                    dob = dob + (monthOfYear + 1) + "-";
                                }
                                if (dayOfMonth < 10){
                                    dob = dob + "0" + dayOfMonth;
                                }else{
                                    dob = dob + dayOfMonth;
                                }

                                // The formatted text replaces whatever the load put in the field,
                                // and it is what the update later sends.
                                editTxtDOB.setText(dob);
                            }
                        }, year, month, day);
                picker.getDatePicker().setMaxDate(cldr.getTimeInMillis()); // no future dates
                picker.show();
            }
        });

        dbTeacherPersonalDetails();
    }

    /**
     * Click handler for the update action. It only starts the update request, which shows its own
     * progress dialog.
     */
    public void onUpdateTeacher(View view) {
        dbUpdateTeacherPersonalDetails();
    }


    /**
     * Posts the credentials and teacherid and copies the first teacherdata entry into the five
     * fields. Code 2 and parse failures close the screen, while an unrecognised code only shows
     * the error and leaves the form as it is.
     */
    public void dbTeacherPersonalDetails(){
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue queue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"teachers/getTeacherPersonalDetails_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            int success = jsonObject.getInt("success");
                            if(success == 1){
                                // Only index 0 is read and any further entries are ignored. An
                                // empty array or a missing key throws into the catch, which closes
                                // the screen.
                                JSONArray jArray = jsonObject.getJSONArray("teacherdata");

                                ((EditText)findViewById(R.id.editTxtDOB)).setText(jArray.getJSONObject(0).getString("dob"));
                                ((EditText) findViewById(R.id.editTxtTeacherContact)).setText(jArray.getJSONObject(0).getString("contact"));
                                ((EditText) findViewById(R.id.editTxtTeacherEmail)).setText(jArray.getJSONObject(0).getString("email"));
                                ((EditText)findViewById(R.id.editTxtOnlineTeachingLink)).setText(jArray.getJSONObject(0).getString("onlineteachinglink"));
                                ((EditText) findViewById(R.id.editTxtAddress)).setText(jArray.getJSONObject(0).getString("address"));
                            }else if(success == 2){
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.idnotfound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                                finish();
                            }else if(success == 999){
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(TeacherPersonalDetailsActivity.this, LoginActivity.class);
                                startActivity(outIntent);
                            }else{
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // When loading fails with a timeout or no connection, the screen closes.
                        // Any other error leaves the screen open with an empty form.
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
                params.put("teacherid",teacherid);
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // One 15-second attempt with no retries, so a slow load fails as a TimeoutError instead of
        // being re-sent.
        int socketTimeout = 15000;//15 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        queue.add(stringRequest);
    }

    /**
     * Sends the form back. Code 1 confirms and closes the screen, and code 999 returns to login.
     * Every other outcome, including network errors and parse failures, leaves the screen open
     * with the typed values so the update can be sent again.
     */
    public void dbUpdateTeacherPersonalDetails(){
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue queue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"teachers/updateTeacherPersonalDetails_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            int success = jsonObject.getInt("success");
                            if(success == 1){
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.teacherupdated), GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
                                finish();
                            }else if(success == 999){
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(TeacherPersonalDetailsActivity.this, LoginActivity.class);
                                startActivity(outIntent);
                            }else{
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        }catch (Exception e){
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
                        if (error instanceof TimeoutError) {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if (error instanceof NoConnectionError) {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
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
                params.put("teacherid",teacherid);
                params.put("dob", ((EditText) findViewById(R.id.editTxtDOB)).getText().toString());
                params.put("contact", ((EditText) findViewById(R.id.editTxtTeacherContact)).getText().toString());
                params.put("email", ((EditText) findViewById(R.id.editTxtTeacherEmail)).getText().toString());
                params.put("onlineteachinglink", ((EditText) findViewById(R.id.editTxtOnlineTeachingLink)).getText().toString());
                params.put("address", ((EditText) findViewById(R.id.editTxtAddress)).getText().toString());
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // As with the load, zero retries means Volley never sends a timed-out update a second
        // time.
        int socketTimeout = 15000;//15 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        queue.add(stringRequest);
    }

    /**
     * Creates the queue once per activity instance and hands back that same queue afterwards, so
     * both requests run on it and onDestroy stops just that one.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(TeacherPersonalDetailsActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers screens that closed in onCreate before either request was made.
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
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                // Role "STAFF" goes to HomeActivity, and any other role, or none stored, goes to
                // ParentsHomeActivity.
                if ("STAFF".equals(role)){
                    outIntent = new Intent(this, HomeActivity.class);
                }else {
                    outIntent = new Intent(this, ParentsHomeActivity.class);
                }
                outIntent.putExtra("apikey", apikey);
                startActivity(outIntent);
        }
        return super.onOptionsItemSelected(item);
    }
}
