/*
 * Shows one student's personal details, lets the user edit them and saves them back, using
 * form-encoded POST requests to a REST base path read from preferences. onCreate first checks the
 * session and the stored access list, then fills the blood group spinner and sets up the date
 * field, then calls dbGetGlobalVariablesForAddStudent. That request fills the other spinners'
 * option lists and, only on success, calls dbStudentPersonalDetails, which selects the stored
 * values in those lists. The update button sends the current form through
 * dbUpdateStudentPersonalDetails. The three requests share the session fields and one lazily
 * created Volley queue, and a reply code of 999 from any of them sends the user back to login.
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
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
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

public class StudentPersonalDetailsActivity extends AppCompatActivity {

    /**
     * Request parameters shared by the three requests. studentid, apikey, medium and section come
     * from intent extras, and userid and instituteid come from the Login preferences. They are
     * read inside each getParams override, so values set here are the ones posted.
     */
    String userid = "", instituteid, apikey = "", studentid = "", medium = "", section = "";
    Intent inIntent, outIntent;
    /**
     * alumni holds the studenttype extra, or an empty string when that extra is absent.
     * academicyear keeps its empty default unless studenttype was given. role only decides which
     * dashboard the home menu item opens.
     */
    String alumni="",academicyear="",role;
    /**
     * Base URL prefix that endpoint paths such as "students/getStudentPersonalDetails_v1.php" are
     * appended to directly, with no separator added.
     */
    String restapipath;
    /**
     * Holds the most recent date dialog; each tap on the date field replaces it with a new one.
     */
    DatePickerDialog picker;
    /**
     * Created on first use by getRequestQueue and stopped in onDestroy; it stays null if onCreate
     * returns before any request.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_personal_details);
        // The up arrow is handled by the android.R.id.home case in onOptionsItemSelected, which
        // closes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.personaldetails));

        //Read intent data
        inIntent = getIntent();
        // Any extra that was not supplied reads as null here.
        studentid = inIntent.getStringExtra("studentid");
        apikey = inIntent.getStringExtra("apikey");
        medium = inIntent.getStringExtra("medium");
        section = inIntent.getStringExtra("section");
        alumni = inIntent.getStringExtra("studenttype");
        // With no studenttype extra, academicyear stays empty. With one, academicyear is taken
        // from its own extra, which may itself be absent and read as null.
        if(alumni==null)
            alumni="";
        else
            academicyear=inIntent.getStringExtra("academicyear");
        //Read shared preference data
        SharedPreferences sh = getSharedPreferences("Login", MODE_PRIVATE);
        // All four preference values default to null when the Login file lacks them.
        userid = sh.getString("userid", null);
        role =sh.getString("role",null);
        instituteid=sh.getString("instituteid", null);
        restapipath =sh.getString("restapipath",null);

        // The session counts as invalid when no userid is stored or the apikey extra is missing or
        // an empty string.
        if (userid == null || apikey == null || "".equals(apikey)) {
            // finishAffinity closes this task's activities before the login screen starts. The
            // return then skips the rest of setup, so no request is sent.
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        //Check if user access the activity
        try {
            ArrayList<String> activityaccesslist = new ArrayList<>();
            // The stored access list is a JSON array of objects whose configvalue holds activity
            // class names. If the preference is missing or malformed, the screen shows not
            // authorized and closes.
            JSONArray jsonarray = new JSONArray(sh.getString("activityaccesslist", null));
            // Each element must carry a configvalue key; a missing key throws and ends in the
            // catch block below.
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                String configvalue = jsonobject.getString("configvalue");
                activityaccesslist.add(configvalue);
            }
            // The check compares against the simple class name, so renaming this class means the
            // server-side access entries must change to match.
            if (!activityaccesslist.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            // Any failure while reading the list is treated the same as having no access.
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        // Blood groups come from a fixed local list rather than the server. This adapter is
        // already in place when dbStudentPersonalDetails later selects the stored value by text.
        Spinner sp1 = (Spinner) findViewById(R.id.spinnerBloodGroup);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this.getBaseContext(), R.layout.simple_spinner_item, GlobalConstants.bloodgroup);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp1.setAdapter(adapter);

        EditText editTxtDOB = findViewById(R.id.editTxtDOB);
        // With no input type, the on-screen keyboard does not open for this field, and the date is
        // entered through the picker below.
        editTxtDOB.setInputType(InputType.TYPE_NULL);
        editTxtDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // calender class's instance and get current date , month and year from calender
                final Calendar calendar = Calendar.getInstance();
                // Today's date is the picker's starting selection.
                int day = calendar.get(Calendar.DATE); // current day
                int month = calendar.get(Calendar.MONTH); // current month
                int year = calendar.get(Calendar.YEAR); // current year
                // date picker dialog
                picker = new DatePickerDialog(StudentPersonalDetailsActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthofYear, int dayofMonth) {
                        // set date as a selected date by user and update in textView
                        String date = year + "-";
                        // DatePicker months start at 0, so January arrives as 0 and is shifted to
                        // 1.
                        monthofYear = monthofYear + 1;
                        // Example: choosing 5 March 2010 gives year 2010, monthofYear 2 (then 3)
                        // and dayofMonth 5, so date builds as "2010-" then "2010-03-" then
                        // "2010-03-05".
                        if (monthofYear < 10) {
                            date = date + "0" + monthofYear + "-";
                        } else
                            date = date + monthofYear + "-";
                        if (dayofMonth < 10) {
                            date = date + "0" + dayofMonth;
                        } else
                            date = date + dayofMonth;

                        editTxtDOB.setText(date);
                    }
                }, year, month, day);
                // Capping the picker at the current moment stops a date of birth in the future
                // from being picked.
                picker.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                picker.show();
            }

        });

        // Starts the load chain: option lists first, then the student's stored values.
        dbGetGlobalVariablesForAddStudent();
    }

    //Activate on clicking Update Student Button
    public void onUpdateStudent(View v) {
        // Posts whatever the fields hold at this moment. This method does no local checking, so
        // empty or unselected fields go to the server as they are.
        dbUpdateStudentPersonalDetails();
    }

    //Get Student Details From Database
    public void dbStudentPersonalDetails() {

        // The dialog is dismissed first in both the success and the error listener, so it never
        // outlives the request.
        final ProgressDialog progressDialog = new ProgressDialog(StudentPersonalDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // Reuses the screen's single queue instead of creating one per request.
        RequestQueue queue = getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"students/getStudentPersonalDetails_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            // Any parse failure, missing key or exception while filling the views
                            // shows the generic error and closes the screen.
                            JSONObject jsonobject = new JSONObject(response.toString());
                            // Reply codes: 1 fills the form, 2 means the student was not found and
                            // closes the screen, 999 means the session ended, and any other code
                            // shows an error but leaves the screen open.
                            int success = jsonobject.getInt("success");
                            if (success == 1) {

                                // Only the first entry of studentdata is read.
                                JSONArray studentdata = jsonobject.getJSONArray("studentdata");
                                ((EditText) findViewById(R.id.editTxtAadhaar)).setText(studentdata.getJSONObject(0).getString("aadhaar"));
                                ((EditText) findViewById(R.id.editTxtFatherName)).setText(studentdata.getJSONObject(0).getString("fathername"));
                                ((EditText) findViewById(R.id.editTxtMotherName)).setText(studentdata.getJSONObject(0).getString("mothername"));
                                ((EditText) findViewById(R.id.editTxtDOB)).setText(studentdata.getJSONObject(0).getString("dob"));

                                // Spinners are set by finding the stored name in the adapter that
                                // dbGetGlobalVariablesForAddStudent installed. This is why this
                                // request is only sent after that one succeeds. Example: if the
                                // gender list was ["Male", "Female"] and gendername is "Female",
                                // getPosition returns 1. A name not in the list gets -1 from
                                // getPosition.
                                Spinner spinner_Gender = (Spinner) findViewById(R.id.spinnerGender);
                                ArrayAdapter<CharSequence> gender_adapter = (ArrayAdapter<CharSequence>) spinner_Gender.getAdapter();
                                spinner_Gender.setSelection(gender_adapter.getPosition(studentdata.getJSONObject(0).getString("gendername")));

                                Spinner spinnerBloodGroup = (Spinner) findViewById(R.id.spinnerBloodGroup);
                                ArrayAdapter<CharSequence> bloodgroup_adapter = (ArrayAdapter<CharSequence>) spinnerBloodGroup.getAdapter();
                                // The blood group match is against the local
                                // GlobalConstants.bloodgroup entries, so the stored text must
                                // equal one of them exactly.
                                spinnerBloodGroup.setSelection(bloodgroup_adapter.getPosition(studentdata.getJSONObject(0).getString("bloodgroup")));

                                Spinner spinner_MotherTongue = (Spinner) findViewById(R.id.spinnerMotherTongue);
                                ArrayAdapter<CharSequence> mothertongue_adapter = (ArrayAdapter<CharSequence>) spinner_MotherTongue.getAdapter();
                                spinner_MotherTongue.setSelection(mothertongue_adapter.getPosition(studentdata.getJSONObject(0).getString("languagename")));

                                Spinner spinner_Religion = (Spinner) findViewById(R.id.spinnerReligion);
                                ArrayAdapter<CharSequence> religion_adapter = (ArrayAdapter<CharSequence>) spinner_Religion.getAdapter();
                                spinner_Religion.setSelection(religion_adapter.getPosition(studentdata.getJSONObject(0).getString("religionname")));

                                Spinner spinner_Category = (Spinner) findViewById(R.id.spinnerSocialCategory);
                                ArrayAdapter<CharSequence> category_adapter = (ArrayAdapter<CharSequence>) spinner_Category.getAdapter();
                                spinner_Category.setSelection(category_adapter.getPosition(studentdata.getJSONObject(0).getString("socialcategoryname")));

                                ((EditText) findViewById(R.id.editTxtCaste)).setText(studentdata.getJSONObject(0).getString("caste"));

                                Spinner spinner_Disability = (Spinner) findViewById(R.id.spinnerDisability);
                                ArrayAdapter<CharSequence> disability_adapter = (ArrayAdapter<CharSequence>) spinner_Disability.getAdapter();
                                spinner_Disability.setSelection(disability_adapter.getPosition(studentdata.getJSONObject(0).getString("disabilityname")));

                                ((EditText) findViewById(R.id.editTxtNationality)).setText(studentdata.getJSONObject(0).getString("nationality"));
                                ((EditText) findViewById(R.id.editTxtPlaceofBirth)).setText(studentdata.getJSONObject(0).getString("placeofbirth"));

                                Spinner spinner_FatherOccupation = (Spinner) findViewById(R.id.spinnerFatherOccupation);
                                ArrayAdapter<CharSequence> fatheroccupation_adapter = (ArrayAdapter<CharSequence>) spinner_FatherOccupation.getAdapter();
                                // Father and mother occupations each look up their own adapter,
                                // although both were built from the same occupation list.
                                spinner_FatherOccupation.setSelection(fatheroccupation_adapter.getPosition(studentdata.getJSONObject(0).getString("fatheroccupation")));

                                Spinner spinner_MotherOccupation = (Spinner) findViewById(R.id.spinnerMotherOccupation);
                                ArrayAdapter<CharSequence> motheroccupation_adapter = (ArrayAdapter<CharSequence>) spinner_MotherOccupation.getAdapter();
                                spinner_MotherOccupation.setSelection(motheroccupation_adapter.getPosition(studentdata.getJSONObject(0).getString("motheroccupation")));

                            } else if (success == 2) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.idnotfound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                                finish();
                            } else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                // Same invalid-session handling as in onCreate: clear the task,
                                // then open login.
                                finishAffinity();
                                startActivity(new Intent(StudentPersonalDetailsActivity.this, LoginActivity.class));
                            } else {
                                // An unexpected code leaves the screen open with empty fields,
                                // unlike the catch below, which also closes it.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Timeouts and missing connections close the screen because there is nothing to
                // show. Any other Volley error shows the generic error.
                if (error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    finish();

                }
                else if (error instanceof NoConnectionError)
                {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    finish();
                }
                else
                {
                    // Server and other Volley errors keep the screen open.
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            @Nullable
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the fields' values at send
                // time are the ones posted.
                Map<String, String> MyData = new HashMap<>();

                MyData.put("userid", userid);
                MyData.put("apikey", apikey);
                MyData.put("instituteid", instituteid);
                MyData.put("studentid", studentid);
                // academicyear and alumni are sent exactly as set in onCreate, both empty when no
                // studenttype extra was passed.
                MyData.put("academicyear", academicyear);
                MyData.put("alumni", alumni);
                return MyData;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Declares the form encoding the server reads the posted fields with.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // A 15000 ms timeout with 0 retries means each POST goes out once. A reply slower than 15
        // seconds reaches the error listener as a TimeoutError.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

    }

    //Update Student Details
    public void dbUpdateStudentPersonalDetails() {
        final ProgressDialog progressDialog = new ProgressDialog(StudentPersonalDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue queue = getRequestQueue();
        // Same endpoint base as the load request, with the update script path appended.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"students/updateStudentPersonalDetails_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonobject = new JSONObject(response.toString());
                            int success = jsonobject.getInt("success");
                            // Only code 1 counts as saved: it shows an info toast and closes the
                            // screen. This reply has no branch for code 2, so it falls to the
                            // generic error.
                            if (success == 1) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.studentupdated), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                finish();
                            } else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(StudentPersonalDetailsActivity.this, LoginActivity.class));
                            } else {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                            }
                        } catch (Exception e) {
                            // A parse failure after the save request does not close the screen, so
                            // the user's edits remain on screen.
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Unlike the load requests, no network error closes this screen, so the form stays
                // for another try.
                if (error instanceof TimeoutError)
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                else if (error instanceof NoConnectionError)
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                else
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }) {
            @Nullable
            @Override
            protected Map<String, String> getParams() {
                // Every value is read from the views when Volley builds the body. Spinners send
                // their selected display text, for example the gender name rather than an index.
                Map<String, String> MyData = new HashMap<>();
                MyData.put("userid", userid);
                MyData.put("apikey", apikey);
                MyData.put("instituteid", instituteid);
                MyData.put("studentid", studentid);
                MyData.put("aadhaar", ((EditText) findViewById(R.id.editTxtAadhaar)).getText().toString());
                MyData.put("fathername", ((EditText) findViewById(R.id.editTxtFatherName)).getText().toString());
                MyData.put("mothername", ((EditText) findViewById(R.id.editTxtMotherName)).getText().toString());
                // The date of birth is posted in the year-month-day text shown in the field,
                // whether it came from the picker or from the server.
                MyData.put("dob", ((EditText) findViewById(R.id.editTxtDOB)).getText().toString());
                MyData.put("gender", ((Spinner) findViewById(R.id.spinnerGender)).getSelectedItem().toString());
                MyData.put("bloodgroup", ((Spinner) findViewById(R.id.spinnerBloodGroup)).getSelectedItem().toString());
                MyData.put("mothertongue", ((Spinner) findViewById(R.id.spinnerMotherTongue)).getSelectedItem().toString());
                MyData.put("religion", ((Spinner) findViewById(R.id.spinnerReligion)).getSelectedItem().toString());
                MyData.put("socialcategory", ((Spinner) findViewById(R.id.spinnerSocialCategory)).getSelectedItem().toString());
                MyData.put("caste", ((EditText) findViewById(R.id.editTxtCaste)).getText().toString());
                MyData.put("disability", ((Spinner) findViewById(R.id.spinnerDisability)).getSelectedItem().toString());
                MyData.put("nationality", ((EditText) findViewById(R.id.editTxtNationality)).getText().toString());
                MyData.put("placeofbirth", ((EditText) findViewById(R.id.editTxtPlaceofBirth)).getText().toString());
                MyData.put("fatheroccupation", ((Spinner) findViewById(R.id.spinnerFatherOccupation)).getSelectedItem().toString());
                MyData.put("motheroccupation", ((Spinner) findViewById(R.id.spinnerMotherOccupation)).getSelectedItem().toString());
                // academicyear and alumni travel with the update just as they did with the load,
                // so both requests refer to the same student context.
                MyData.put("academicyear", academicyear);
                MyData.put("alumni", alumni);

                return MyData;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

    }

    //Get Global Variables required to student add
    public void dbGetGlobalVariablesForAddStudent() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // All three requests share the screen's one queue.
        RequestQueue queue = getRequestQueue();
        // This request needs only the session fields plus medium and section; those two are posted
        // by no other request here.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"students/getGlobalVariablesForAddStudent_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonobject = new JSONObject(response.toString());
                            int success = jsonobject.getInt("success");
                            // On code 1 each list is turned into a String array in server order.
                            // That order becomes the spinner position that
                            // dbStudentPersonalDetails later matches against.
                            if (success == 1) {

                                // Each genderlist element must be an object with a gendername key;
                                // a missing key throws and skips every later list.
                                JSONArray jsonArrayGenderList = jsonobject.getJSONArray("genderlist");
                                String[] genderlist = new String[jsonArrayGenderList.length()];
                                for (int i = 0; i < jsonArrayGenderList.length(); i++)
                                    genderlist[i] = (jsonArrayGenderList.getJSONObject(i).getString("gendername"));
                                Spinner spinner = (Spinner) findViewById(R.id.spinnerGender);
                                ArrayAdapter<CharSequence> adapter = new ArrayAdapter(StudentPersonalDetailsActivity.this.getBaseContext(), R.layout.simple_spinner_item, genderlist);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(adapter);

                                // One occupation array backs two separate adapters, one for the
                                // father's spinner and one for the mother's.
                                JSONArray jsonArrayOccupationList = jsonobject.getJSONArray("occupationlist");
                                String[] occupationlist = new String[jsonArrayOccupationList.length()];
                                for (int i = 0; i < jsonArrayOccupationList.length(); i++)
                                    occupationlist[i] = (jsonArrayOccupationList.getJSONObject(i).getString("occupationname"));
                                Spinner spinnerFatherOccupation = (Spinner) findViewById(R.id.spinnerFatherOccupation);
                                ArrayAdapter<CharSequence> adapterFatherOccupation = new ArrayAdapter(StudentPersonalDetailsActivity.this.getBaseContext(), R.layout.simple_spinner_item, occupationlist);
                                adapterFatherOccupation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerFatherOccupation.setAdapter(adapterFatherOccupation);
                                Spinner spinnerMotherOccupation = (Spinner) findViewById(R.id.spinnerMotherOccupation);
                                ArrayAdapter<CharSequence> adapterMotherOccupation = new ArrayAdapter(StudentPersonalDetailsActivity.this.getBaseContext(), R.layout.simple_spinner_item, occupationlist);
                                adapterMotherOccupation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerMotherOccupation.setAdapter(adapterMotherOccupation);

                                // Social category, religion, language and disability lists follow
                                // the same pattern, each read by its own name key.
                                JSONArray jsonArraySocialCategoryList = jsonobject.getJSONArray("socialcategorylist");
                                String[] socialcategorylist = new String[jsonArraySocialCategoryList.length()];
                                for (int i = 0; i < jsonArraySocialCategoryList.length(); i++)
                                    socialcategorylist[i] = (jsonArraySocialCategoryList.getJSONObject(i).getString("socialcategoryname"));
                                Spinner spinnerSocialCategoryList = (Spinner) findViewById(R.id.spinnerSocialCategory);
                                ArrayAdapter<CharSequence> adapterSocialCategoryList = new ArrayAdapter(StudentPersonalDetailsActivity.this.getBaseContext(), R.layout.simple_spinner_item, socialcategorylist);
                                adapterSocialCategoryList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerSocialCategoryList.setAdapter(adapterSocialCategoryList);

                                JSONArray jsonArrayReligionList = jsonobject.getJSONArray("religionlist");
                                String[] religionlist = new String[jsonArrayReligionList.length()];
                                for (int i = 0; i < jsonArrayReligionList.length(); i++)
                                    religionlist[i] = (jsonArrayReligionList.getJSONObject(i).getString("religionname"));
                                Spinner spinnerReligionList = (Spinner) findViewById(R.id.spinnerReligion);
                                ArrayAdapter<CharSequence> adapterReligionList = new ArrayAdapter(StudentPersonalDetailsActivity.this.getBaseContext(), R.layout.simple_spinner_item, religionlist);
                                adapterReligionList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerReligionList.setAdapter(adapterReligionList);

                                JSONArray jsonArrayLanguageList = jsonobject.getJSONArray("languagelist");
                                String[] languagelist = new String[jsonArrayLanguageList.length()];
                                for (int i = 0; i < jsonArrayLanguageList.length(); i++)
                                    languagelist[i] = (jsonArrayLanguageList.getJSONObject(i).getString("languagename"));
                                Spinner spinnerLanguageList = (Spinner) findViewById(R.id.spinnerMotherTongue);
                                ArrayAdapter<CharSequence> adapterLanguageList = new ArrayAdapter(StudentPersonalDetailsActivity.this.getBaseContext(), R.layout.simple_spinner_item, languagelist);
                                adapterLanguageList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerLanguageList.setAdapter(adapterLanguageList);

                                JSONArray jsonArrayDisabilityList = jsonobject.getJSONArray("disabilitylist");
                                String[] disabilitylist = new String[jsonArrayDisabilityList.length()];
                                for (int i = 0; i < jsonArrayDisabilityList.length(); i++)
                                    disabilitylist[i] = (jsonArrayDisabilityList.getJSONObject(i).getString("disabilityname"));
                                Spinner spinnerDisabilityList = (Spinner) findViewById(R.id.spinnerDisability);
                                ArrayAdapter<CharSequence> adapterDisabilityList = new ArrayAdapter(StudentPersonalDetailsActivity.this.getBaseContext(), R.layout.simple_spinner_item, disabilitylist);
                                adapterDisabilityList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerDisabilityList.setAdapter(adapterDisabilityList);

                                // Chained here so the student's stored values are only fetched
                                // once every spinner has its options. If any list above fails to
                                // parse, the catch block runs and no details request is sent.
                                dbStudentPersonalDetails();

                            } else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(StudentPersonalDetailsActivity.this, LoginActivity.class));
                            } else {
                                // Any code other than 1 or 999 shows an error and leaves the form
                                // with no stored values loaded.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Timeout and no-connection errors close the screen, since without the option
                // lists the form cannot be filled. Other errors keep it open.
                if (error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    finish();
                }
                else if (error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    finish();
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            @Nullable
            @Override
            protected Map<String, String> getParams() {
                // Parameter map for the option-list request, built when Volley sends it.
                Map<String, String> MyData = new HashMap<>();

                MyData.put("userid", userid);
                MyData.put("apikey", apikey);
                MyData.put("instituteid", instituteid);
                MyData.put("medium", medium);
                MyData.put("section", section);

                return MyData;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // Same single-attempt, 15-second policy as the other two requests.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Builds the queue on first use with this activity as its context. Later calls return the same
     * queue, so all three requests share its dispatchers.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(StudentPersonalDetailsActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers screens closed in onCreate before any request was queued. Stopping
        // the queue halts its dispatcher threads when the screen goes away.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow only closes this screen and reports the event as handled.
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.action_home:
                // Clears this task's activities, then opens the dashboard by role: "STAFF" opens
                // HomeActivity, and any other role, including a missing one, opens
                // ParentsHomeActivity.
                finishAffinity();
                //Go to staff dashboard
                if("STAFF".equals(role))
                    outIntent = new Intent(this, HomeActivity.class);
                else
                    outIntent = new Intent(this, ParentsHomeActivity.class);
                // Only apikey is passed on; the next screen reads everything else itself.
                outIntent.putExtra("apikey", apikey);
                startActivity(outIntent);
                // After break, the method returns whatever the superclass reports for this item.
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
