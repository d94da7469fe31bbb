/*
 * Shows one student's contact details and saves edits to them. onCreate reads the student id, API
 * key and optional alumni type from the launching Intent, and the user, role, institute and server
 * base path from the "Login" preferences. It then checks the session and this screen's access, and
 * only then starts the load. dbStudentContactDetails posts those values and fills five text fields
 * from the reply; onUpdateStudent posts them again together with the fields' current text. Each
 * reply is routed by its integer "success" code to filling the form, a toast, closing the screen,
 * or a return to login.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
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

public class StudentContactDetailsActivity extends AppCompatActivity {
    /**
     * Filled in onCreate and read again each time Volley builds a request body. academicyear stays
     * empty unless the Intent has a studenttype extra.
     */
    String userid = "", instituteid, role, apikey = "", restapipath, studentid = "", alumni = "", academicyear = "";
    Intent inIntent, outIntent;
    /**
     * Created lazily by getRequestQueue and stopped in onDestroy.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_contact_details);
        // The up arrow maps to android.R.id.home, which simply finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.contactdetails));

        inIntent = getIntent();
        studentid = inIntent.getStringExtra("studentid");
        apikey = inIntent.getStringExtra("apikey");
        // A missing studenttype extra means no alumni flag: alumni is set to an empty string and
        // academicyear is not read, so both requests send these two values empty.
        alumni = inIntent.getStringExtra("studenttype");
        if (alumni == null) {
            alumni = "";
        } else {
            academicyear = inIntent.getStringExtra("academicyear");
        }

        // Keys that were never stored come back null and are passed on unchanged to the request
        // parameters.
        SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = sharedPreferences.getString("userid", null);
        role = sharedPreferences.getString("role", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        restapipath = sharedPreferences.getString("restapipath", null);

        // The session counts as valid only with a stored userid and a non-empty apikey from the
        // Intent. Returning here skips the access check and the network load.
        if (userid == null || apikey == null || "".equals(apikey)) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            // Clears this activity and every activity beneath it in the task before opening login.
            finishAffinity();
            Intent intent = new Intent(StudentContactDetailsActivity.this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        // This screen opens only if its simple class name, "StudentContactDetailsActivity",
        // appears among the "configvalue" entries of the stored JSON array. Renaming the class
        // changes the name that has to be listed.
        try {
            List<String> activityAccessList = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(sharedPreferences.getString("activityaccesslist", null));
            for (int counter = 0; counter < jsonArray.length(); counter++) {
                activityAccessList.add(jsonArray.getJSONObject(counter).getString("configvalue"));
            }
            if (!activityAccessList.contains(getClass().getSimpleName())) {
                CustomToast customToast = new CustomToast();
                customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception excep) {
            excep.printStackTrace();
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        // Starts the asynchronous load; onCreate returns before the reply arrives.
        dbStudentContactDetails();
    }

    /**
     * Has the View-taking signature of a layout click handler. It posts the current field text
     * whether or not the load has completed.
     */
    public void onUpdateStudent(View view) {
        dbUpdateStudentContactDetails();
    }

    /**
     * Both listeners dismiss the progress dialog first, so no outcome leaves it on screen.
     */
    public void dbStudentContactDetails() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // Both requests share the screen's one queue, stopped when the screen is destroyed.
        RequestQueue requestQueue = getRequestQueue();
        // restapipath is joined to the endpoint with no separator added, so it must end with a
        // slash.
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, restapipath + "students/getStudentContactDetails_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject responseObject = new JSONObject(response.toString());
                            int status = responseObject.getInt("success");
                            // Only status 1 populates the five fields, always from element 0 of
                            // "studentdata". An empty array throws into the catch, which shows
                            // the generic error and closes the screen.
                            if (status == 1) {
                                JSONArray jsonArray = responseObject.getJSONArray("studentdata");

                                ((EditText) findViewById(R.id.editTxtStudentContact)).setText(jsonArray.getJSONObject(0).getString("studentcontact"));
                                ((EditText) findViewById(R.id.editTxtParentContact)).setText(jsonArray.getJSONObject(0).getString("parentcontact"));
                                ((EditText) findViewById(R.id.editTxtStudentEmail)).setText(jsonArray.getJSONObject(0).getString("studentemail"));
                                ((EditText) findViewById(R.id.editTxtParentEmail)).setText(jsonArray.getJSONObject(0).getString("parentemail"));
                                ((EditText) findViewById(R.id.editTxtAddress)).setText(jsonArray.getJSONObject(0).getString("address"));
                            } else if (status == 2) {
                                // Status 2 shows the id-not-found message briefly and returns to
                                // the previous screen.
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.idnotfound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                                finish();
                            } else if (status == 999) {
                                // Status 999 follows the same path as a failed session check: the
                                // task is cleared and login opens.
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent intent = new Intent(StudentContactDetailsActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                // Unrecognised codes leave the screen open with empty fields.
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception excep) {
                            excep.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                // Only a timeout or missing connection closes the screen. Any other Volley error
                // shows the generic error.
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
        })
        {
            @Override
            protected Map<String, String> getParams() {
                // The map is a HashMap, so the order of these puts does not fix the order of
                // fields in the form body.
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("userid", userid);
                parameters.put("apikey", apikey);
                parameters.put("instituteid", instituteid);
                parameters.put("studentid", studentid);
                parameters.put("academicyear", academicyear);
                parameters.put("alumni", alumni);
                return parameters;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();
                // Marks the body as form-encoded, the format Volley uses for getParams.
                parameters.put("Content-Type", "application/x-www-form-urlencoded");
                return parameters;
            }
        };
        // Retries are 0, so a request gets one 15-second window and the backoff multiplier has no
        // effect.
        int socketTimeOut = 15000; // 15 seconds
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(stringRequest);
    }

    /**
     * Posts the identity values plus the five contact fields to the update endpoint. Status 2 has
     * no branch here and falls to the generic error.
     */
    public void dbUpdateStudentContactDetails() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue requestQueue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, restapipath + "students/updateStudentContactDetails_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject responseObject = new JSONObject(response.toString());
                            int status = responseObject.getInt("success");
                            // On success, the screen closes after a short info toast without
                            // reloading the details.
                            if (status == 1) {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.studentupdated), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                finish();
                            } else if (status == 999) {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent intent = new Intent(StudentContactDetailsActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                // Other codes and unparsable replies keep the screen open with the
                                // edits intact.
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception excep) {
                            excep.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                // No network failure closes the screen during a save, so the user can retry
                // without retyping.
                CustomToast customToast = new CustomToast();
                if (error instanceof TimeoutError) {
                    customToast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                } else if (error instanceof NoConnectionError) {
                    customToast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                } else {
                    customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("userid", userid);
                parameters.put("apikey", apikey);
                parameters.put("instituteid", instituteid);
                parameters.put("studentid", studentid);

                // The contact numbers, emails and address are sent exactly as typed, with no
                // trimming or validation.
                parameters.put("studentcontact", ((EditText) findViewById(R.id.editTxtStudentContact)).getText().toString());
                parameters.put("studentemail", ((EditText) findViewById(R.id.editTxtStudentEmail)).getText().toString());
                parameters.put("parentcontact", ((EditText) findViewById(R.id.editTxtParentContact)).getText().toString());
                parameters.put("parentemail", ((EditText) findViewById(R.id.editTxtParentEmail)).getText().toString());
                parameters.put("address", ((EditText) findViewById(R.id.editTxtAddress)).getText().toString());

                // The same academicyear and alumni values as the load are sent, so the update
                // targets the same student context.
                parameters.put("academicyear", academicyear);
                parameters.put("alumni", alumni);
                return parameters;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("Content-Type", "application/x-www-form-urlencoded");
                return parameters;
            }
        };
        int socketTimeOut = 15000; // 15 seconds
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(stringRequest);
    }

    /**
     * Returns the single queue for this activity, creating it the first time either request needs
     * it.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(StudentContactDetailsActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guard matters when the screen closed before any request, for example after failing
        // the session or access check.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the title bar menu that provides action_home.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_home clears the task and starts the role's home screen with the API key. With no
        // return, it continues to the superclass call.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                // Only the exact string "STAFF" selects HomeActivity; a null or any other role
                // goes to ParentsHomeActivity.
                if ("STAFF".equals(role)) {
                    outIntent = new Intent(StudentContactDetailsActivity.this, HomeActivity.class);
                } else {
                    outIntent = new Intent(StudentContactDetailsActivity.this, ParentsHomeActivity.class);
                }
                outIntent.putExtra("apikey", apikey);
                startActivity(outIntent);
        }
        return super.onOptionsItemSelected(item);
    }
}
