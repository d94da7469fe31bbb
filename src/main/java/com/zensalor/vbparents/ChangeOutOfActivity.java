/*
 * Lets a user enter a new maximum ("out of") mark for one exam of a subject and class, and submit
 * it to the server with a changemarks flag of "N" or "Y". The launching intent supplies the apikey
 * and the class and exam identifiers. onCreate checks the session and the stored access list, then
 * dbGetSubjectAndExamName fills the header labels. The two button handlers, onChange and
 * onChangeWithMarks, reject a blank field and ask for confirmation. After Yes they set changemarks
 * and call dbChangeOutOf, which posts every identifier together with the field text. Each request
 * builds its own Volley queue and stops it in whichever callback runs.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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

public class ChangeOutOfActivity extends AppCompatActivity {
    //Common
    String userid = "", apikey = "", instituteid, restapipath, academicyearname, medium = "", standard = "", division = "",
            subjectid = "", semester = "", examtypeid = "", examid = "", changemarks = "";

    /**
     * Launching intent, kept as a field but read only in onCreate.
     */
    Intent inIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_out_of);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.changeoutoftitle));

        //Intent Data
        inIntent = getIntent();
        // Every value below overwrites its "" default with the intent extra; an absent extra
        // leaves the field null, and it is then sent as is.
        apikey = inIntent.getStringExtra("apikey");
        academicyearname = inIntent.getStringExtra("academicyearname");
        medium = inIntent.getStringExtra("medium");
        standard = inIntent.getStringExtra("standard");
        division = inIntent.getStringExtra("division");
        // Semester is displayed in the header as received and also posted on save.
        semester = inIntent.getStringExtra("semester");
        subjectid = inIntent.getStringExtra("subjectid");
        examtypeid = inIntent.getStringExtra("examtypeid");
        examid = inIntent.getStringExtra("examid");

        //Session Check
        SharedPreferences preferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Role is not read here, so the home menu item always opens the staff home screen.
        userid = preferences.getString("userid", null);
        instituteid = preferences.getString("instituteid", null);
        restapipath = preferences.getString("restapipath", null);
        // A missing stored userid or a missing or empty apikey extra is treated as an expired
        // session. The whole task is closed and the login screen is reopened.
        if (userid == null || apikey == null || "".equals(apikey)) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        //Activity Access
        try {
            ArrayList<String> accessList = new ArrayList<>();
            // Any exception while reading or parsing the stored list is caught below and closes
            // the screen as not authorized.
            String activityAccessList = preferences.getString("activityaccesslist", null);
            JSONArray jsonArray = new JSONArray(activityAccessList);
            int jsonSize = jsonArray.length();

            for (int i = 0; i < jsonSize; i++) {
                // Each entry's "configvalue" is a simple class name; an entry
                // "ChangeOutOfActivity" is what grants access here.
                accessList.add(jsonArray.getJSONObject(i).getString("configvalue"));
            }

            // The match is by runtime simple class name, so renaming this class would remove
            // access until the server-side list is renamed as well.
            if (accessList.contains(this.getClass().getSimpleName())) {

            } else {
                CustomToast customToast = new CustomToast();
                customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        // Runs only after both checks pass, so the request always has a stored userid and a
        // non-empty key.
        dbGetSubjectAndExamName();
    }

    /**
     * Handler for the button that saves the new value with changemarks "N"; the View argument is
     * not used.
     */
    public void onChange(View view) {
        // trim() makes whitespace-only input count as blank; any other text, numeric or not, goes
        // on to the dialog.
        if (((EditText) findViewById(R.id.editTxtMarksOutOf)).getText().toString().trim().equals("")) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.areyousureoutof));
            // Not cancelable, so the dialog closes only through Yes or No, and a back press cannot
            // dismiss it silently.
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag must be set before dbChangeOutOf, because getParams reads the field
                    // when Volley builds the request body.
                    changemarks = "N";
                    dbChangeOutOf();
                }
            });
            // No does nothing beyond closing the dialog; no request is sent.
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Same flow as onChange, but with a different confirmation message and changemarks set to "Y".
     */
    public void onChangeWithMarks(View view) {
        if (((EditText) findViewById(R.id.editTxtMarksOutOf)).getText().toString().trim().equals("")) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.areyousureoutofwithmarks));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Overwrites any earlier choice; the most recently confirmed button decides
                    // the flag that is sent.
                    changemarks = "Y";
                    dbChangeOutOf();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Looks up the subject and exam names for subjectid and examid and shows them, along with
     * class and semester from the intent, in the header labels.
     */
    public void dbGetSubjectAndExamName() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // A fresh queue per call; both callbacks stop it, so it does not outlive its single
        // request.
        final RequestQueue requestQueue = Volley.newRequestQueue(ChangeOutOfActivity.this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "marksandresults/getSubjectAndExamName_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                requestQueue.stop();

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");

                    // On success the class label joins standard and division with no separator,
                    // for example "5" and "A" give "5A"; subject and exam names come from the
                    // response.
                    if (success == 1) {
                        ((TextView) findViewById(R.id.txtViewStandard)).setText(standard + division);
                        ((TextView) findViewById(R.id.txtViewSemester)).setText(semester);
                        ((TextView) findViewById(R.id.txtViewSubject)).setText(jsonObject.getString("subjectname"));
                        ((TextView) findViewById(R.id.txtViewExam)).setText(jsonObject.getString("examname"));
                    } else if (success == 999) {
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        // A code of 999 means the server rejected the session: the task is cleared
                        // and the login screen reopened.
                        finishAffinity();
                        startActivity(new Intent(ChangeOutOfActivity.this, LoginActivity.class));
                    } else {
                        CustomToast customToast = new CustomToast();
                        // Any other code shows a fatal error, and the screen stays open with the
                        // default labels.
                        customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                } catch (Exception ex) {
                    // Malformed JSON or missing keys show a fatal error, and the header fields keep
                    // their layout defaults.
                    ex.printStackTrace();
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and missing connectivity get their own message. Other errors show a
                // fatal error.
                progressDialog.dismiss();
                requestQueue.stop();

                //Toast Message
                if (error instanceof TimeoutError) {
                    final CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }

                else if (error instanceof com.android.volley.NoConnectionError) {
                    final CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }

                else {
                    final CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Only the session fields plus subjectid and examid are needed for the name
                // lookup.
                final Map<String, String> params = new HashMap<>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("subjectid", subjectid);
                params.put("examid", examid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // A 15-second timeout with zero retries, so a slow reply ends in the TimeoutError branch
        // and the request is not repeated.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Posts the new out-of value with all class and exam identifiers and the changemarks flag, and
     * reports the outcome with a message.
     */
    public void dbChangeOutOf() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // A separate queue from the header lookup, stopped in this request's own callbacks.
        final RequestQueue requestQueue = Volley.newRequestQueue(ChangeOutOfActivity.this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "marksandresults/changeOutOf_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                requestQueue.stop();

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");

                    if (success == 1) {
                        final CustomToast customToast = new CustomToast();
                        // Success only shows a message; the screen stays open and the entered
                        // value stays in the field, so pressing a button again sends another
                        // update.
                        customToast.showToast(getApplicationContext(), getString(R.string.updatedsuccessfully), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                    } else if (success == 999) {
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        // Same invalid-session handling as in dbGetSubjectAndExamName.
                        startActivity(new Intent(ChangeOutOfActivity.this, LoginActivity.class));
                    } else {
                        CustomToast customToast = new CustomToast();
                        // Unrecognized codes produce the fatal-error message with no further
                        // action.
                        customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and missing connectivity get their own message. Other errors show a
                // fatal error.
                progressDialog.dismiss();
                // The queue is stopped before the error is classified, so nothing else is
                // dispatched from it.
                requestQueue.stop();

                //Toast Message
                if (error instanceof TimeoutError) {
                    final CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }

                else if (error instanceof NoConnectionError) {
                    final CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }

                else {
                    final CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("academicyearname", academicyearname);
                params.put("medium", medium);
                params.put("standard", standard);
                params.put("division", division);
                params.put("subjectid", subjectid);
                params.put("semester", semester);
                params.put("examtypeid", examtypeid);
                params.put("examid", examid);
                // The field is read when Volley builds the body, not when the button was pressed,
                // and it is sent untrimmed; for example " 50 " passes the blank check and is
                // posted with its spaces.
                params.put("newoutof", ((EditText) findViewById(R.id.editTxtMarksOutOf)).getText().toString());
                // "N" from onChange or "Y" from onChangeWithMarks, set just before this request
                // was queued.
                params.put("changemarks", changemarks);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // Same retry policy as the lookup: a single attempt with a 15-second timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow closes this screen and returns to the previous one.
            finish();
            return true;
        } else if (id == R.id.action_home) {
            finishAffinity();
            // Unlike the role-based choice elsewhere, this always opens HomeActivity and forwards
            // the same key.
            final Intent intent = new Intent(ChangeOutOfActivity.this, HomeActivity.class);
            intent.putExtra("apikey", apikey);
            startActivity(intent);
        }

        // The action_home branch has no early return, so it falls through to the superclass
        // handler.
        return super.onOptionsItemSelected(item);
    }
}
