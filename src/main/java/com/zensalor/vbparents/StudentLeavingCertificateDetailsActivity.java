/*
 * Collects and submits a student's leaving-certificate details: leaving date, progress, conduct,
 * reason for leaving, remarks and academic year. onCreate checks the session and the stored
 * screen-access list, then fills the academic-year spinner from SharedPreferences. When the intent
 * carries a studenttype, it also preselects the intent's year and calls
 * dbGetLeavingCertificateDetails to prefill the form. onStudentLeavingCertificate requires every
 * text field before dbLeavingCertificate posts the form. Both requests share one lazily created
 * Volley queue that onDestroy stops. Both treat success 1 as done and 999 as an expired session
 * that opens LoginActivity.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentLeavingCertificateDetailsActivity extends AppCompatActivity {

    /**
     * Session values come from the intent and the "Login" preferences. academicyear stays ""
     * unless the intent has a studenttype, and it is sent as the year already on record. alumni
     * becomes "" when the extra is missing, so dbLeavingCertificate can call equals on it.
     */
    String userid = "", apikey = "", instituteid, restapipath, studentid, studentname = "", alumni = "", academicyear = "";
    Intent inIntent;
    DatePickerDialog picker;
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_leaving_certificate_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.lcdetails));

        //Get data from calling intent
        inIntent = getIntent();
        // studentid and studentname are read without a null check. studentid is posted as-is in
        // both requests, and studentname only labels the screen.
        studentid = inIntent.getStringExtra("studentid");
        studentname = inIntent.getStringExtra("studentname");
        apikey = inIntent.getStringExtra("apikey");
        // Any non-null studenttype switches the screen to edit mode further down. Only the exact
        // value "alumni" selects the update endpoint when saving.
        alumni = inIntent.getStringExtra("studenttype");

        //Retrieve SharedPreferences variables
        SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
        userid = sharedPreferences.getString("userid", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        restapipath = sharedPreferences.getString("restapipath", null);

        // The session needs a stored userid and an apikey that is neither missing nor the empty
        // string. If the check fails, the task is cleared and LoginActivity opens.
        if (userid == null || apikey == null || "".equals(apikey)) {
            //Display error message
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

            //Navigate to Login screen
            finishAffinity();
            Intent outIntent = new Intent(this, LoginActivity.class);
            startActivity(outIntent);
            return;
        }

        try {
            int i;
            ArrayList<String> activityAccessList = new ArrayList<>();
            // Access is granted only when this class's simple name matches one of the stored
            // "configvalue" entries. A missing or unparsable list throws into the catch below and
            // is denied the same way, with the notauthorized toast and finish.
            JSONArray activityAccessArray = new JSONArray(sharedPreferences.getString("activityaccesslist", null));
            for (i = 0; i < activityAccessArray.length(); i++) {
                JSONObject childJSONObject = activityAccessArray.getJSONObject(i);
                activityAccessList.add(childJSONObject.getString("configvalue"));
            }

            if (!activityAccessList.contains((getClass().getSimpleName()))) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        }catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        try {
            int i;
            ArrayList<String> academicList = new ArrayList<>();

            // The spinner lists each "academicyearname" in stored order. If the list is missing or
            // malformed, the catch only logs it, and the spinner is left without an adapter.
            JSONArray academicArray = new JSONArray(sharedPreferences.getString("academicyearlist", null));

            for (i=0; i<academicArray.length(); i++) {
                JSONObject childJSONObject = academicArray.getJSONObject(i);
                academicList.add(childJSONObject.getString("academicyearname"));
            }

            Spinner academicYear = findViewById(R.id.spinnerAcademicYear);
            ArrayAdapter<String> adapter = new ArrayAdapter(getBaseContext(), R.layout.simple_spinner_item, academicList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            academicYear.setAdapter(adapter);
        }catch (Exception e) {
            e.printStackTrace();
        }

        // With no studenttype the form starts empty. With one, the existing record is loaded and
        // its academic year is preselected.
        if(alumni == null) {
            alumni = "";
        }
        else {
            academicyear = inIntent.getStringExtra("academicyear");

            //Spinner
            Spinner spinnerAcademicYear = findViewById(R.id.spinnerAcademicYear);
            // This reads back the adapter set in the block above. getPosition finds the entry
            // equal to the intent's academicyear, and that entry becomes the spinner's selection.
            ArrayAdapter<String> myAdapter = (ArrayAdapter<String>) spinnerAcademicYear.getAdapter(); //cast to an ArrayAdapter
            int spinnerPosition = myAdapter.getPosition(academicyear);
            spinnerAcademicYear.setSelection(spinnerPosition);

            // The request runs asynchronously. The form fields are filled later by its response
            // listener, after the listeners below are already in place.
            dbGetLeavingCertificateDetails();
        }

        //Student name
        TextView txtViewName = findViewById(R.id.txtViewName);
        txtViewName.setText(studentname);

        //Autocomplete
        AutoCompleteTextView txtViewProgress = findViewById(R.id.txtViewProgress);
        AutoCompleteTextView txtViewConduct = findViewById(R.id.txtViewConduct);
        ImageView imgProgressArrow = findViewById(R.id.imgProgressArrow);
        ImageView imgConductArrow = findViewById(R.id.imgConductArrow);

        // Progress and conduct suggest the fixed lists in GlobalConstants, but typed free text is
        // still accepted. The arrow images open the full drop-down without typing.
        txtViewProgress.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_autocomplete, GlobalConstants.progress));
        txtViewConduct.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_autocomplete, GlobalConstants.conduct));

        imgProgressArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtViewProgress.showDropDown();
            }
        });

        imgConductArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtViewConduct.showDropDown();
            }
        });

        //Date
        EditText editTxtDate = findViewById(R.id.editTxtDate);
        // TYPE_NULL stops the keyboard from opening for this field, so a date is entered only
        // through the picker.
        editTxtDate.setInputType(InputType.TYPE_NULL);
        editTxtDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens on today's date each time it is tapped. It does not open on the
                // date already in the field.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);

                //Date picker dialog
                picker = new DatePickerDialog(StudentLeavingCertificateDetailsActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // DatePicker months are zero-based, so one is added. Month and day
                                // are zero-padded to give yyyy-MM-dd; for example, monthOfYear 2
                                // and dayOfMonth 5 give year + "-03-05".
                                String dateTxt = year + "-";
                                if (monthOfYear + 1 < 10)
                                    dateTxt = dateTxt + "0" + (monthOfYear + 1) + "-";
                                else
                                    dateTxt = dateTxt + (monthOfYear + 1) + "-";

                                if (dayOfMonth < 10)
                                    dateTxt = dateTxt + "0" + dayOfMonth;
                                else
                                    dateTxt = dateTxt + dayOfMonth;

                                editTxtDate.setText(dateTxt);
                            }
                        }, year, month, day);
                picker.show();
            }
        });

        //Keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Submit handler taking the tapped View. It checks that all five text fields are non-empty
     * before any request is sent. The academic-year spinner is not checked here; its selected item
     * is read when the request body is built.
     */
    public void onStudentLeavingCertificate(View view) {
        EditText editTxtDate = findViewById(R.id.editTxtDate);
        EditText editTxtReasonForLeaving = findViewById(R.id.editTxtReasonForLeaving);
        EditText editTxtRemarks = findViewById(R.id.editTxtRemarks);
        AutoCompleteTextView txtViewProgress = findViewById(R.id.txtViewProgress);
        AutoCompleteTextView txtViewConduct = findViewById(R.id.txtViewConduct);

        if(editTxtDate.getText().toString().equals("") || editTxtReasonForLeaving.getText().toString().equals("") || editTxtRemarks.getText().toString().equals("") || txtViewProgress.getText().toString().equals("") || txtViewConduct.getText().toString().equals("")) {
            //Display error message
            new CustomToast().showToast(getApplicationContext(), getString(R.string.allfieldsmandatory), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        }
        else {
            dbLeavingCertificate();
        }
    }

    /**
     * Loads the saved certificate for studentid and academicyear and copies it into the form. A
     * progress dialog is shown until either listener dismisses it.
     */
    public void dbGetLeavingCertificateDetails() {
        //Set progress dialog
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        RequestQueue requestQueue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "students/getLeavingCertificateDetails_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        dialog.dismiss();
                        //Extract data in JSON format
                        try {
                            JSONObject jsonObjectParent = new JSONObject(response.toString());
                            // A missing or non-integer "success" throws into the catch, which
                            // shows the fatalerror toast just as any unknown code does.
                            int success = jsonObjectParent.getInt("success");

                            if (success == 1) {
                                // Only the first element of "leavingcertificatedata" is used. An
                                // empty array throws on getJSONObject(0) and ends in the
                                // fatalerror toast.
                                JSONArray jsonArrayChild = jsonObjectParent.getJSONArray("leavingcertificatedata");

                                EditText editTxtDate = findViewById(R.id.editTxtDate);
                                editTxtDate.setText(jsonArrayChild.getJSONObject(0).getString("leavingdate"));
                                AutoCompleteTextView txtViewProgress = findViewById(R.id.txtViewProgress);
                                txtViewProgress.setText(jsonArrayChild.getJSONObject(0).getString("progress"));
                                AutoCompleteTextView txtViewConduct = findViewById(R.id.txtViewConduct);
                                txtViewConduct.setText(jsonArrayChild.getJSONObject(0).getString("conduct"));
                                EditText editTxtReasonForLeaving = findViewById(R.id.editTxtReasonForLeaving);
                                editTxtReasonForLeaving.setText(jsonArrayChild.getJSONObject(0).getString("reasonforleaving"));
                                EditText editTxtRemarks = findViewById(R.id.editTxtRemarks);
                                editTxtRemarks.setText(jsonArrayChild.getJSONObject(0).getString("remarks"));
                            } else if(success == 999){
                                //Display error message
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                                //Navigate to Login screen
                                finishAffinity();
                                // finishAffinity above clears this task, so after login the user
                                // does not come back to this screen.
                                Intent outIntent = new Intent(StudentLeavingCertificateDetailsActivity.this, LoginActivity.class);
                                startActivity(outIntent);
                            }
                            else {
                                //Display error message
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The dialog is dismissed before the error is classified, so no failure path
                // leaves it on screen.
                dialog.dismiss();
                // Timeouts and missing connectivity have their own message. Other Volley errors
                // show the generic error.
                if (error instanceof TimeoutError) {
                    //Display error message
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError) {
                    //Display error message
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    //Display error message
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                //Parsing parameters
                Map<String, String> params = new HashMap<>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("studentid", studentid);
                // academicyear here is the value from the intent, so the lookup targets the year
                // the record was filed under.
                params.put("academicyear", academicyear);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //Form-encoded request body
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // 15-second timeout and zero retries: the POST is sent once, and a slow server ends in
        // TimeoutError after about that long.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Saves the form. Existing alumni records go to the update endpoint and all others to
     * generate. On success, it shows the markasleft message and closes the screen.
     */
    public void dbLeavingCertificate() {
        //Set progress dialog
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        RequestQueue requestQueue = getRequestQueue();
        String url = restapipath;
        // An exact, case-sensitive match on "alumni" chooses update. Any other value, including
        // "", chooses generate.
        if(alumni.equals("alumni"))
            url = url+"students/updateLeavingCertificate_v1.php";
        else
            url = url+"students/generateLeavingCertificate_v1.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        dialog.dismiss();
                        //Extract data in JSON format
                        try {
                            JSONObject jsonObjectParent = new JSONObject(response.toString());
                            int success = jsonObjectParent.getInt("success");

                            // Only success 1 calls finish. On any other outcome the screen stays
                            // open with the user's entries intact, so they can submit again.
                            if (success == 1) {
                                //Display message
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.markasleft), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                finish();
                            }
                            else if(success == 999){
                                //Display error message
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                                //Navigate to Login screen
                                finishAffinity();
                                Intent outIntent = new Intent(StudentLeavingCertificateDetailsActivity.this, LoginActivity.class);
                                startActivity(outIntent);
                            }
                            else {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dialog.dismiss();
                if (error instanceof TimeoutError) {
                    //Display error message
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError) {
                    //Display error message
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    //Display error message
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                // Volley calls getParams when it builds the request body, so the fields are read
                // at that moment rather than when the button was tapped.
                EditText editTxtDate = findViewById(R.id.editTxtDate);
                EditText editTxtReasonForLeaving = findViewById(R.id.editTxtReasonForLeaving);
                EditText editTxtRemarks = findViewById(R.id.editTxtRemarks);
                AutoCompleteTextView txtViewProgress = findViewById(R.id.txtViewProgress);
                AutoCompleteTextView txtViewConduct = findViewById(R.id.txtViewConduct);
                Spinner spinnerAcademicYear = findViewById(R.id.spinnerAcademicYear);


                //Parsing parameters
                Map<String, String> params = new HashMap<>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("studentid", studentid);
                // The new year comes from the spinner and the previous one from the intent. A
                // record can therefore be moved between years: for example, a selected second year
                // with an intent year of first sends both values. With no studenttype,
                // oldacademicyear is "".
                params.put("academicyear", spinnerAcademicYear.getSelectedItem().toString());
                params.put("oldacademicyear", academicyear);
                params.put("leavingdate", editTxtDate.getText().toString());
                params.put("progress", txtViewProgress.getText().toString());
                params.put("conduct", txtViewConduct.getText().toString());
                params.put("reasonforleaving", editTxtReasonForLeaving.getText().toString());
                params.put("remarks", editTxtRemarks.getText().toString());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //Form-encoded request body
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Creates the queue on first use and keeps it in the field, so both requests on this screen
     * share it and onDestroy can reach it.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(StudentLeavingCertificateDetailsActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only if a request was made. Stopping it halts its dispatcher threads
        // when the screen is destroyed.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    //Action bar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    //Action bar menu actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes only this screen. The home action clears the whole task before it opens
        // HomeActivity, passing apikey along, and then returns the superclass result.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent outIntent = new Intent(this, HomeActivity.class);
                outIntent.putExtra("apikey", apikey);
                startActivity(outIntent);
        }
        return super.onOptionsItemSelected(item);
    }
}
