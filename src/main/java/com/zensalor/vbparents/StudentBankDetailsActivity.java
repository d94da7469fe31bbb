/*
 * Shows one student's bank details and saves edits to them. onCreate takes the student id, API key
 * and optional alumni type from the launching Intent, and the user, role, institute and server
 * base path from the "Login" preferences. It then checks the session and this screen's access
 * before loading anything. dbStudentBankDetails posts the identity values and fills six text
 * fields from the reply; onUpdateStudent posts the same values plus those fields' current text.
 * Both requests go through one lazily built Volley queue that onDestroy stops, and each reply is
 * routed by its integer "success" code.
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

public class StudentBankDetailsActivity extends AppCompatActivity {
    /**
     * Set in onCreate and read later, when Volley builds each request body. academicyear keeps its
     * empty default unless the Intent carries a studenttype extra.
     */
    String userid = "", instituteid, role, apikey = "", restapipath, studentid = "", alumni = "", academicyear = "";
    Intent inIntent, outIntent;
    /**
     * Built on first use by getRequestQueue; it stays null if the screen closes before any request
     * is made.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_bank_details);

        // The up arrow is handled as android.R.id.home in onOptionsItemSelected, which closes just
        // this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.bankdetails));

        inIntent = getIntent();
        studentid = inIntent.getStringExtra("studentid");
        apikey = inIntent.getStringExtra("apikey");
        // The studenttype extra doubles as the alumni flag. When it is absent, alumni becomes an
        // empty string and the academicyear extra is never read, so both requests send two empty
        // values.
        alumni = inIntent.getStringExtra("studenttype");
        if (alumni == null) {
            alumni = "";
        } else {
            academicyear = inIntent.getStringExtra("academicyear");
        }

        // Any of these keys that was never saved comes back null. The null is then stored as is
        // and later placed in the request maps.
        SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = sharedPreferences.getString("userid", null);
        role = sharedPreferences.getString("role", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        restapipath = sharedPreferences.getString("restapipath", null);

        // Only userid and the Intent's apikey are checked here, and a missing key counts the same
        // as an empty one. The return stops onCreate before the access check and the load.
        if (userid == null || apikey == null || "".equals(apikey)) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            // finishAffinity closes this activity and every activity below it in the task, so
            // login opens with nothing to go back to.
            finishAffinity();
            Intent intent = new Intent(StudentBankDetailsActivity.this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        // The stored access list is a JSON array of objects, and each "configvalue" names a screen
        // the user may open. The screen loads only if its own simple class name is present, so
        // [{"configvalue":"StudentBankDetailsActivity"}] lets it through. Renaming this class
        // changes the name that is matched.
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

        // Reached only after both checks pass. The request runs asynchronously, so onCreate
        // returns while the progress dialog is still showing.
        dbStudentBankDetails();
    }

    /**
     * Has the View-taking signature of a layout click handler. It sends whatever the fields hold
     * at that moment, even if the load has not filled them yet.
     */
    public void onUpdateStudent(View view) {
        dbUpdateStudentBankDetails();
    }

    /**
     * Each listener dismisses the progress dialog as its first step, so the dialog closes whatever
     * the outcome.
     */
    public void dbStudentBankDetails() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue requestQueue = getRequestQueue();
        // The endpoint is appended with no separator added, so restapipath has to end with its own
        // slash.
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, restapipath + "students/getStudentBankDetails_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject responseObject = new JSONObject(response.toString());
                            int status = responseObject.getInt("success");
                            // Only status 1 fills the form, and always from the first element of
                            // "studentdata". An empty array throws, and the catch below shows a
                            // fatal error and closes the screen.
                            if (status == 1) {
                                JSONArray jsonArray = responseObject.getJSONArray("studentdata");

                                ((EditText) findViewById(R.id.editTxtBankName)).setText(jsonArray.getJSONObject(0).getString("bankname"));
                                ((EditText) findViewById(R.id.editTxtBranchName)).setText(jsonArray.getJSONObject(0).getString("branchname"));
                                ((EditText) findViewById(R.id.editTxtPayeeName)).setText(jsonArray.getJSONObject(0).getString("payeename"));
                                ((EditText) findViewById(R.id.editTxtBankAccount)).setText(jsonArray.getJSONObject(0).getString("bankaccount"));
                                ((EditText) findViewById(R.id.editTxtIFSCCode)).setText(jsonArray.getJSONObject(0).getString("ifsccode"));
                                ((EditText) findViewById(R.id.editTxtMICRCode)).setText(jsonArray.getJSONObject(0).getString("micrcode"));
                            } else if (status == 2) {
                                // Status 2 shows the id-not-found message and closes only this
                                // screen, returning to the one that opened it.
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.idnotfound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                                finish();
                            } else if (status == 999) {
                                // Status 999 is handled like the failed session check in onCreate:
                                // the task is cleared and login opens.
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent intent = new Intent(StudentBankDetailsActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                // Any other code leaves the screen open with empty fields. A reply
                                // that cannot be parsed goes to the catch instead, which closes
                                // the screen.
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

                // Only timeouts and lost connections close the screen. Other Volley errors show a
                // fatal error and leave the form empty.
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
                // Volley reads this map when it encodes the form body, by which time onCreate has
                // set every field used here.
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
                // Declares the body as form-encoded, the format Volley uses when it encodes
                // getParams.
                parameters.put("Content-Type", "application/x-www-form-urlencoded");
                return parameters;
            }
        };
        // With 0 retries there is a single 15-second attempt and the backoff multiplier never
        // applies. A server that takes longer ends in the TimeoutError branch above.
        int socketTimeOut = 15000; // 15 seconds
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(stringRequest);
    }

    /**
     * Sends the same identity values plus the six bank fields to the update endpoint. There is no
     * status 2 branch, so that code falls into the generic error and the screen stays open.
     */
    public void dbUpdateStudentBankDetails() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue requestQueue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, restapipath + "students/updateStudentBankDetails_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject responseObject = new JSONObject(response.toString());
                            int status = responseObject.getInt("success");
                            // A successful save closes the screen after a short info toast; the
                            // form is not reloaded.
                            if (status == 1) {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.studentupdated), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                finish();
                            } else if (status == 999) {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent intent = new Intent(StudentBankDetailsActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                // Unknown codes and parse failures both keep the screen open, so
                                // the user's edits stay in place for another try.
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

                // Unlike the load, no network error closes the screen here. A failed save keeps
                // the typed values, and the user can press update again.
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

                // The text is sent exactly as typed, with no trimming and no format check on the
                // account, IFSC or MICR values.
                parameters.put("bankname", ((EditText) findViewById(R.id.editTxtBankName)).getText().toString());
                parameters.put("branchname", ((EditText) findViewById(R.id.editTxtBranchName)).getText().toString());
                parameters.put("payeename", ((EditText) findViewById(R.id.editTxtPayeeName)).getText().toString());
                parameters.put("bankaccount", ((EditText) findViewById(R.id.editTxtBankAccount)).getText().toString());
                parameters.put("ifsccode", ((EditText) findViewById(R.id.editTxtIFSCCode)).getText().toString());
                parameters.put("micrcode", ((EditText) findViewById(R.id.editTxtMICRCode)).getText().toString());

                // academicyear and alumni go with the update as they did with the load, so both
                // calls describe the same student record context.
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
     * One queue per activity instance, reused by the load and the update. Creating it lazily means
     * onDestroy may find it null.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(StudentBankDetailsActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers screens that closed before sending anything, such as after a
        // failed session or access check.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the title bar menu that contains the action_home item handled below.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes only this screen. action_home clears the task, opens the role's home screen
        // with the API key, and has no return, so it continues to the superclass call.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                // Only an exact "STAFF" role opens HomeActivity; a null or any other role opens
                // ParentsHomeActivity.
                if ("STAFF".equals(role)) {
                    outIntent = new Intent(StudentBankDetailsActivity.this, HomeActivity.class);
                } else {
                    outIntent = new Intent(StudentBankDetailsActivity.this, ParentsHomeActivity.class);
                }
                outIntent.putExtra("apikey", apikey);
                startActivity(outIntent);
        }
        return super.onOptionsItemSelected(item);
    }
}
