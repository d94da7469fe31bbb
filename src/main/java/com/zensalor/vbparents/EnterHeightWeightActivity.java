/*
 * Walks through a class roster one student at a time so a height and weight reading can be
 * entered, loaded, saved or deleted for one measurement date. onCreate reads the class filters and
 * API key from the launching intent and the session from the "Login" preferences. It checks the
 * session and screen access, then calls dbStudentList, whose reply fills students and shows the
 * first entry. Each shown student triggers dbGetHeightWeightForStudent to prefill the fields. Save
 * and delete post for students[currentstudent] and, on success, call onShowNext, which advances
 * the index or hides the inputs after the last student. All four requests share one lazily created
 * Volley queue, and each reads a numeric "success" code from its JSON reply.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnterHeightWeightActivity extends AppCompatActivity {
    /**
     * Request parameters shared by every call: userid, instituteid and restapipath come from the
     * "Login" preferences and the rest from the launching intent. Every endpoint URL is
     * restapipath with a relative path appended directly.
     */
    String userid = "", instituteid, apikey = "", restapipath, medium = "", standard = "", division = "",
            measurementDate, startingrollno = "";
    /**
     * totalstudents is the length of the loaded roster. currentstudent indexes students, starts at
     * the int default 0 and is only ever incremented, by onShowNext.
     */
    int totalstudents, currentstudent;
    String students[][]; //0 - userid  1 - studentname
    Intent inIntent;
    /**
     * Created on first use by getRequestQueue and stopped in onDestroy.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_height_weight);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.enterheightweighttitle));

        // Class filters and the date under which readings are fetched, saved and deleted.
        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        medium = inIntent.getStringExtra("medium");
        standard = inIntent.getStringExtra("standard");
        division = inIntent.getStringExtra("division");
        measurementDate = inIntent.getStringExtra("measurementdate");
        startingrollno = inIntent.getStringExtra("startingrollno");
        // An empty starting roll number is sent to the server as "0".
        if(startingrollno.equals(""))
            startingrollno = "0";

        // The session values are stored at login; userid and the API key are both required below.
        SharedPreferences preferences = getSharedPreferences("Login", MODE_PRIVATE);
        userid = preferences.getString("userid", null);
        instituteid = preferences.getString("instituteid", null);
        restapipath = preferences.getString("restapipath", null);

        //Invalid Session
        if(userid == null || apikey == null || "".equals(apikey)){
            // finishAffinity closes this task's activity stack before the login screen starts, and
            // the return keeps the roster from loading without a session.
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent intent = new Intent(EnterHeightWeightActivity.this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        //Check whether user is authorized to access this activity or not
        try{
            ArrayList<String> activityAccessList = new ArrayList<>();
            // The stored access list is a JSON array of objects whose "configvalue" holds an
            // activity's simple class name, and this screen opens only if its own name is listed.
            // Anything that throws while reading the list, such as an unparseable value, is
            // handled the same way as the name being absent.
            JSONArray jsonArray = new JSONArray(preferences.getString("activityaccesslist", null));
            for(int i=0; i < jsonArray.length(); i++)
                activityAccessList.add( jsonArray.getJSONObject(i).getString("configvalue") );

            if( ! activityAccessList.contains(this.getClass().getSimpleName())) {
                CustomToast customToast = new CustomToast();
                customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e){
            e.printStackTrace();
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        // Only reached after both checks pass; the rest of the screen is driven from this
        // request's reply.
        dbStudentList();
    }

    /**
     * Click handler for the save button. Both fields must be non-empty before a save request is
     * sent; no numeric format is checked here.
     */
    public void onSaveHeightWeight(View v){
        if(((EditText)findViewById(R.id.editTxtHeight)).getText().toString().equals("") ||
                ((EditText)findViewById(R.id.editTxtWeight)).getText().toString().equals("")){
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.mandatoryfields),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT, Gravity.CENTER);
        }
        else{
            dbSaveHeightWeight();
        }
    }

    /**
     * Advances to the next student or ends entry. Example: with totalstudents 3 and currentstudent
     * 2, 2 + 1 equals 3, so the name view shows the completion text and the inputs and buttons are
     * hidden. With currentstudent 1, the index becomes 2, that student's name is shown and their
     * stored reading is requested.
     */
    public void onShowNext(View v){
        if( (currentstudent + 1) == totalstudents){
            ((TextView)findViewById(R.id.txtViewStudentName)).setText(getString(R.string.entrycomplete));
            findViewById(R.id.relativeLayoutHeight).setVisibility(View.GONE);
            findViewById(R.id.relativeLayoutWeight).setVisibility(View.GONE);
            findViewById(R.id.buttonSave).setVisibility(View.GONE);
            findViewById(R.id.buttonShowNext).setVisibility(View.GONE);
            findViewById(R.id.buttonDelete).setVisibility(View.GONE);
        }
        else{
            // Incrementing before the load matters because dbGetHeightWeightForStudent reads
            // students[currentstudent] for its studentid.
            currentstudent++;
            ((TextView)findViewById(R.id.txtViewStudentName)).setText(students[currentstudent][1]);
            dbGetHeightWeightForStudent();
            findViewById(R.id.editTxtHeight).requestFocus();
        }
    }

    /**
     * Asks for confirmation before deleting. The dialog cannot be dismissed with back or an
     * outside tap, and only Yes sends the request.
     */
    public void onDelete(View v){
        final AlertDialog.Builder builder = new AlertDialog.Builder(EnterHeightWeightActivity.this);
        builder.setMessage( getString(R.string.areyousure) );
        builder.setCancelable(false);
        builder.setPositiveButton( getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dbDeleteHeightWeight();
            }
        });
        // No has an empty listener, so the dialog just closes and nothing is sent.
        builder.setNegativeButton( getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Loads the roster for medium, standard and division, starting from startingrollno. Volley
     * delivers the reply and error callbacks on the main thread, so the listeners update views
     * directly.
     */
    public void dbStudentList() {
        // Each request shows its own progress dialog and dismisses it first in both the reply and
        // the error listener.
        final ProgressDialog progressDialog = new ProgressDialog(EnterHeightWeightActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        RequestQueue queue = getRequestQueue();
        String url = restapipath + "common/getStudentsFromClass_v1.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    progressDialog.dismiss();
                    final String json_string = response.toString();
                    int success = 0;
                    JSONObject jsonobject = null;

                    try {
                        jsonobject = new JSONObject(json_string);
                        success = jsonobject.getInt("success");
                        if (success == 1) {
                            JSONArray jsonarray = jsonobject.getJSONArray("studentlist");
                            // Row count follows the reply's studentlist. An empty list makes the
                            // students[currentstudent] lookup below throw, which lands in the
                            // catch, shows the general error and closes the screen.
                            totalstudents = jsonarray.length();
                            students = new String[totalstudents][4]; //0 - userid  1 - studentname
                            for (int i = 0; i < totalstudents; i++) {
                                students[i][0] = jsonarray.getJSONObject(i).getString("userid");
                                students[i][1] = jsonarray.getJSONObject(i).getString("studentname");
                            }
                            ((TextView)findViewById(R.id.txtViewStudentName)).setText(students[currentstudent][1]);
                            // Prefills any reading already stored for the first student.
                            dbGetHeightWeightForStudent();
                        } else if (success == 2) {
                            // Status 2 shows the no-data message and closes the screen instead of
                            // showing an empty roster.
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                            EnterHeightWeightActivity.this.finish();
                        }
                        else if( success == 999){
                            // Status 999 is the server's invalid-session code, handled the same
                            // way as the session check in onCreate.
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                            finishAffinity();
                            Intent intent = new Intent(EnterHeightWeightActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                        else {
                            // Any other status shows the general error but, unlike a parse failure
                            // below, leaves the screen open.
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        EnterHeightWeightActivity.this.finish();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    // Timeouts and missing connections show their own message. Other errors
                    // show a general error.
                    if (error instanceof TimeoutError) {
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                    else if (error instanceof NoConnectionError) {
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                    else {
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls getParams when it builds the form body, so these values are
                    // read at send time and encoded as form fields.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("userid", userid);
                    params.put("apikey", apikey);
                    params.put("instituteid", instituteid);
                    params.put("medium", medium);
                    params.put("standard", standard);
                    params.put("division", division);
                    params.put("startingrollno", startingrollno);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Declares the form encoding that matches the body built from getParams.
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };

        // A 15000 ms timeout with 0 retries means one attempt only; after 15 seconds without a
        // reply the error listener receives a TimeoutError. With no retries the backoff multiplier
        // has no effect.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Fetches the reading already stored for students[currentstudent] on measurementDate and
     * prefills the fields, so the user sees any earlier entry before saving.
     */
    public void dbGetHeightWeightForStudent() {
        final ProgressDialog progressDialog = new ProgressDialog(EnterHeightWeightActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        RequestQueue queue = getRequestQueue();
        String url = restapipath + "health/getHeightWeightForStudent_v1.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Fields are cleared before parsing so a previous student's values never
                        // remain, even when the reply is an error status or cannot be parsed.
                        progressDialog.dismiss();
                        ((EditText)findViewById(R.id.editTxtHeight)).setText("");
                        ((EditText)findViewById(R.id.editTxtWeight)).setText("");

                        final String json_string = response.toString();
                        int success = 0;
                        JSONObject jsonobject = null;

                        try {
                            jsonobject = new JSONObject(json_string);
                            success = jsonobject.getInt("success");
                            // Status 1 fills both fields from the reply; status 2 means no stored
                            // reading and leaves them blank.
                            if (success == 1) {
                                ((EditText)findViewById(R.id.editTxtHeight)).setText(jsonobject.getString("height"));
                                ((EditText)findViewById(R.id.editTxtWeight)).setText(jsonobject.getString("weight"));
                            } else if (success == 2) {
                                ((EditText)findViewById(R.id.editTxtHeight)).setText("");
                                ((EditText)findViewById(R.id.editTxtWeight)).setText("");
                            }
                            else if( success == 999){
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent intent = new Intent(EnterHeightWeightActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                            else {
                                // Failures here only show a toast; the screen stays on the current
                                // student.
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if (error instanceof TimeoutError) {
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError) {
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("measurementdate", measurementDate);
                // studentid comes from the index at the moment the body is built.
                params.put("studentid", students[currentstudent][0]);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Posts the trimmed field values for the current student on measurementDate. On status 1 it
     * confirms and moves on through onShowNext, as if Next had been pressed.
     */
    public void dbSaveHeightWeight() {
        final ProgressDialog progressDialog = new ProgressDialog(EnterHeightWeightActivity.this);
        progressDialog.setMessage( getString(R.string.loading) );
        progressDialog.show();

        RequestQueue queue = getRequestQueue();
        String url = restapipath + "health/enterHeightWeight_v1.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    progressDialog.dismiss();
                    final String json_string = response.toString();
                    int success = 0;
                    JSONObject jsonobject = null;

                    try{
                        jsonobject = new JSONObject(json_string);
                        success = jsonobject.getInt("success");
                        if(success == 1){
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.heightweightsaved), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                            // onShowNext does not read its view argument; passing the Next button
                            // just satisfies the click-handler signature.
                            onShowNext(findViewById(R.id.buttonShowNext));
                        } else if( success == 999){
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                            finishAffinity();
                            Intent intent = new Intent(EnterHeightWeightActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                        else{
                            // Any other status keeps the same student on screen so the entry can
                            // be sent again.
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    if (error instanceof TimeoutError) {
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                    else if (error instanceof NoConnectionError) {
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                    else {
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("userid", userid);
                    params.put("apikey", apikey);
                    params.put("instituteid", instituteid);
                    params.put("measurementdate", measurementDate);
                    params.put("studentid", students[currentstudent][0]);
                    // Height and weight are trimmed here, so leading or trailing spaces typed in
                    // the fields are not sent.
                    params.put("height", ((EditText)findViewById(R.id.editTxtHeight)).getText().toString().trim());
                    params.put("weight", ((EditText)findViewById(R.id.editTxtWeight)).getText().toString().trim());
                    // comments is always sent empty from this screen.
                    params.put("comments", "");
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }// ends  dbSaveHeightWeight()

    /**
     * Removes the stored reading for the current student on measurementDate. It is called only
     * from the Yes button of the dialog built in onDelete.
     */
    public void dbDeleteHeightWeight() {
        final ProgressDialog progressDialog = new ProgressDialog(EnterHeightWeightActivity.this);
        progressDialog.setMessage( getString(R.string.loading) );
        progressDialog.show();

        RequestQueue queue = getRequestQueue();
        String url = restapipath + "health/deleteHeightWeight_v1.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    progressDialog.dismiss();
                    final String json_string = response.toString();
                    int success = 0;
                    JSONObject jsonobject = null;

                    try {
                        jsonobject = new JSONObject(json_string);
                        success = jsonobject.getInt("success");

                        // The response must contain "sqlcode". getInt throws if it is absent, and
                        // then even a success response shows the general error.
                        int sqlcode = jsonobject.getInt("sqlcode");
                        if (success == 1) {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.heightweightdeleted), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                            // After a delete the screen advances, the same as after a save.
                            onShowNext(findViewById(R.id.buttonShowNext));
                        } else if( success == 999){
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                            finishAffinity();
                            Intent intent = new Intent(EnterHeightWeightActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                        else {
                            // As with save, other statuses leave the current student on screen.
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    if (error instanceof TimeoutError) {
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                    else if (error instanceof NoConnectionError) {
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                    else {
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("userid", userid);
                    params.put("apikey", apikey);
                    params.put("instituteid", instituteid);
                    params.put("measurementdate", measurementDate);
                    // The student is taken from currentstudent when the body is built.
                    params.put("studentid", students[currentstudent][0]);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }// ends dbDeleteHeightWeight()

    /**
     * Creates the Volley queue on the first call and reuses it afterwards, so all four requests
     * share one queue that onDestroy can stop.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(EnterHeightWeightActivity.this);
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        // Stopping halts the queue's dispatchers so queued requests are not run after the activity
        // is gone. A null queue means no request was ever made.
        if (requestQueue != null)
            requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the title bar menu that holds the home action.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return  true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow only closes this screen and returns to the one that opened it.
        if(id == android.R.id.home){
            finish();
            return true;
        }
        else if (id == R.id.action_home) {
            // Home clears the task and opens HomeActivity with the API key. This branch does not
            // return true, so it continues to the superclass call.
            finishAffinity();
            Intent intent2 = new Intent(EnterHeightWeightActivity.this, HomeActivity.class);
            intent2.putExtra("apikey", apikey);
            startActivity( intent2 );
        }
        return super.onOptionsItemSelected(item);
    }
}
