/*
 * Lets a user add or edit one timetable slot for a class. A master slot is keyed by weekday number
 * and a custom slot by a yyyy-MM-dd date. onCreate reads the slot from Intent extras and checks
 * the session and access list in the "Login" preferences. It then fills the header and starts a
 * POST that loads subjects and teachers into an autocomplete field and two spinners. Pressing the
 * submit button calls onUpdate, which posts the chosen values to the custom or master endpoint.
 * All three requests share one lazily created Volley queue that onDestroy stops. The update
 * requests index the teacher id arrays built by the fetch, so they rely on that fetch having
 * succeeded first.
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
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddUpdateTimetableActivity extends AppCompatActivity {
    /**
     * Slot and session values taken from the Intent and from preferences and echoed back as POST
     * parameters; onCreate gives the optional ones empty-string defaults before reading extras.
     */
    String userid, instituteid, restapipath, apikey, medium, standard, division,
            starttime, endtime,
            subjectname, teacherid, teacher, coteacherid, coteacher, daydate, online, timetabletype;
    /**
     * Weekday number for master slots, shown through GlobalConstants.dayIntToDayString and sent as
     * the "day" parameter; it stays 0 when the Intent carries no "day" extra.
     */
    int day;
    /**
     * True when no subject name was passed in, which marks a new slot. It chooses the titles and
     * success toasts and sets the "addtimetable" flag Y or N. It also decides whether the slot's
     * current teacher is placed at row 1 of the spinner lists.
     */
    Boolean addTimeTable;
    Intent inIntent;
    /**
     * Filled from the "mediumlist" and "sectionlist" preferences inside getParams, then quoted and
     * comma-joined into the fetch request.
     */
    ArrayList<String> mediumlist = new ArrayList<String>(), sectionlist = new ArrayList<String>();
    /**
     * Parallel arrays indexed by spinner position: name lists feed the adapters and id lists turn
     * the selected position back into a user id; row 0 is always a blank name with id "0".
     */
    String[] subjectlist, teacherlist, teacheridlist, coteacherlist, coteacheridlist;
    private RequestQueue timetableRequestQueue;

    /**
     * Creates the queue on first use and reuses it for the fetch and both update requests;
     * onDestroy nulls it, so a later call would build a fresh one.
     */
    private RequestQueue getTimetableRequestQueue() {
        if (timetableRequestQueue == null) {
            timetableRequestQueue = Volley.newRequestQueue(this);
        }
        return timetableRequestQueue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_update_timetable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Empty defaults let later calls such as subjectname.equals("") and online.equals("Y") run
        // when the caller omits those extras.
        userid ="";
        apikey="";
        subjectname="";
        teacherid="";
        teacher="";
        coteacherid="";
        coteacher="";
        daydate="";
        online="";
        day=0;
        addTimeTable = false;

        inIntent = getIntent();
        // The apikey extra replaces the empty default and may be null; the session check below
        // rejects a null or empty key.
        apikey = inIntent.getStringExtra("apikey");
        starttime = inIntent.getStringExtra("starttime");
        endtime = inIntent.getStringExtra("endtime");
        medium = inIntent.getStringExtra("medium");
        standard = inIntent.getStringExtra("standard");
        division = inIntent.getStringExtra("division");
        // Each optional extra replaces its default only when present, so a missing extra keeps the
        // empty string rather than null.
        if (inIntent.getStringExtra("subjectname") != null) {
            subjectname = inIntent.getStringExtra("subjectname");
        }
        if (inIntent.getStringExtra("teacherid") != null) {
            teacherid = inIntent.getStringExtra("teacherid");
        }
        if (inIntent.getStringExtra("teacher") != null) {
            teacher = inIntent.getStringExtra("teacher");
        }
        if (inIntent.getStringExtra("coteacherid") != null) {
            coteacherid = inIntent.getStringExtra("coteacherid");
        }
        if (inIntent.getStringExtra("coteacher") != null) {
            coteacher = inIntent.getStringExtra("coteacher");
        }
        if (inIntent.getStringExtra("daydate") != null) {
            daydate = inIntent.getStringExtra("daydate");
        }
        if (inIntent.getStringExtra("online") != null) {
            online = inIntent.getStringExtra("online");
        }
        if (inIntent.getStringExtra("day") != null) {
            // The day arrives as a string and is parsed, so "3" becomes 3; a non-numeric value
            // throws NumberFormatException here.
            day = Integer.parseInt(inIntent.getStringExtra("day"));
        }
        timetabletype = inIntent.getStringExtra("timetabletype");


        //Get saved values from preferences
        SharedPreferences prefs = this.getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Login values stored in private preferences; restapipath is the base URL that every
        // endpoint path below is appended to.
        userid = prefs.getString("userid", null);
        instituteid = prefs.getString("instituteid", null);
        restapipath = prefs.getString("restapipath", null);

        //If userid or apikey missing then redirect to login
        if (userid == null || apikey == null || apikey.isEmpty()) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent loginIntent = new Intent(AddUpdateTimetableActivity.this, LoginActivity.class);
            startActivity(loginIntent);
            return;
        }

        //Check if current activity is present in activity access list, if not finish this activity
        try {
            // The access list is a JSON array of objects whose "configvalue" holds activity class
            // names. This screen stays open only if its simple class name appears there. Any
            // exception while reading or parsing the list also ends in the not-authorized path.
            ArrayList<String> activityaccesslist = new ArrayList<String>();
            JSONArray activityaccesslistjson = new JSONArray(prefs.getString("activityaccesslist", null));
            for (int j = 0; j < activityaccesslistjson.length(); j++) {
                activityaccesslist.add(activityaccesslistjson.getJSONObject(j).getString("configvalue"));
            }
            if (!activityaccesslist.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }


        // An empty subject name, including one left by a missing extra, puts the screen in add
        // mode.
        if (subjectname.equals("")) {
            addTimeTable = true;
        }

        //Header text views
        TextView txtViewStartTime = (TextView) findViewById(R.id.txtViewStartTime);
        txtViewStartTime.setText(starttime);
        TextView txtViewEndTime = (TextView) findViewById(R.id.txtViewEndTime);
        txtViewEndTime.setText(endtime);
        TextView txtViewStandard = (TextView) findViewById(R.id.txtViewStandard);
        txtViewStandard.setText(standard + " " + division);

        // Only the exact value "timetabletypemaster" picks master labels and a weekday display
        // here; every other value takes the custom branch with a date display.
        if(timetabletype.equals("timetabletypemaster")){
            if (addTimeTable) {
                setTitle(getString(R.string.addmastertimetable));
                Button buttonAddUpdate = (Button) findViewById(R.id.buttonAddUpdate);
                buttonAddUpdate.setText(getString(R.string.addmastertimetable));
            } else {
                setTitle(getString(R.string.updatemastertimetable));
                Button buttonAddUpdate = (Button) findViewById(R.id.buttonAddUpdate);
                buttonAddUpdate.setText(getString(R.string.updatemastertimetable));
            }
            TextView txtViewTitle = (TextView) findViewById(R.id.txtViewTitle);
            txtViewTitle.setText(getString(R.string.mastertimetable));
            TextView txtViewDayDateTitle = (TextView) findViewById(R.id.txtViewDayDateTitle);
            txtViewDayDateTitle.setText(getString(R.string.day));
            TextView txtViewDayDate = (TextView) findViewById(R.id.txtViewDayDate);
            // Turns the stored weekday number into its display name through GlobalConstants.
            txtViewDayDate.setText(GlobalConstants.dayIntToDayString(getApplicationContext(), day));
        } else {
            if (addTimeTable) {
                setTitle(getString(R.string.addcustomtimetable));
                Button buttonAddUpdate = (Button) findViewById(R.id.buttonAddUpdate);
                buttonAddUpdate.setText(getString(R.string.addcustomtimetable));
            } else {
                setTitle(getString(R.string.updatecustomtimetable));
                Button buttonAddUpdate = (Button) findViewById(R.id.buttonAddUpdate);
                buttonAddUpdate.setText(getString(R.string.updatecustomtimetable));
            }
            TextView txtViewTitle = (TextView) findViewById(R.id.txtViewTitle);
            txtViewTitle.setText(getString(R.string.customtimetable));
            TextView txtViewDayDateTitle = (TextView) findViewById(R.id.txtViewDayDateTitle);
            txtViewDayDateTitle.setText(getString(R.string.date));
            // The date is parsed as yyyy-MM-dd with English rules and redisplayed as abbreviated
            // weekday, day and short month in the device's default locale.
            SimpleDateFormat dayDateFormat = new SimpleDateFormat("E, dd MMM");
            SimpleDateFormat datesdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date date = null;
            try {
                // A parse failure is only printed, and execution continues with whatever date
                // holds.
                date = datesdf.parse(daydate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            TextView txtViewDayDate = (TextView) findViewById(R.id.txtViewDayDate);
            txtViewDayDate.setText(dayDateFormat.format(date));
        }

        // Runs after the mode and header are set, because the request reads addTimeTable, day and
        // daydate when it builds its parameters.
        dbGetSubjectsAndTeachersForTimeTable();

        //Keep soft keyboard hidden
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Opens SearchTeachersActivity in teacher-timetable search mode. Only the apikey is passed, so
     * that screen does not receive this slot's time or class.
     */
    public void onViewTeacherAvailability(View v){
        //Open search teachers platform
        Intent searchTeachersIntent = new Intent(AddUpdateTimetableActivity.this, SearchTeachersActivity.class);
        searchTeachersIntent.putExtra("apikey", apikey);
        searchTeachersIntent.putExtra("searchtype", "searchtypeteachertimetable");
        startActivity(searchTeachersIntent);
    }

    /**
     * Only "timetabletypecustom" goes to the custom endpoint; any other value, including
     * "timetabletypemaster", goes to the master endpoint.
     */
    public void onUpdate(View v){
        if (timetabletype.equals("timetabletypecustom")) {
            dbUpdateCustomTimeTable();
        } else {
            dbUpdateMasterTimeTable();
        }
    }

    /**
     * Posts the slot details and the user's mediums and sections. It fills the subject
     * autocomplete and both teacher spinners from the reply. In edit mode it also preselects the
     * existing subject and teachers.
     */
    public void dbGetSubjectsAndTeachersForTimeTable(){
        //Show progress loader
        final ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage(getString(R.string.loading));
        loading.show();

        //Calling database
        RequestQueue requestQueue = getTimetableRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, this.restapipath + "timetable/getSubjectsAndTeachersForTimetable_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading.dismiss();

                try {
                    // The reply is JSON with an integer "success": 1 fills the form, -11 means the
                    // start time clashes and closes the screen, 999 means an invalid session, and
                    // any other code or parse error shows a general error.
                    JSONObject responseObject = new JSONObject(response.toString());
                    int success = responseObject.getInt("success");
                    if (success == 1) {
                        JSONArray subjectsarray = responseObject.getJSONArray("subjects");
                        JSONArray teachersarray = responseObject.getJSONArray("availableteachers");

                        //Subject auto complete text view
                        int subjectslistlen = subjectsarray.length();
                        subjectlist = new String[subjectslistlen];
                        for(int i=0;i<subjectslistlen;i++){
                            subjectlist[i] = subjectsarray.getJSONObject(i).getString("subjectname");
                        }

                        // The online box is ticked only when the slot came in with "Y"; otherwise
                        // it keeps the state set by the layout.
                        if(online.equals("Y")){
                            CheckBox cbOnline = (CheckBox) findViewById(R.id.checkboxOnline);
                            cbOnline.setChecked(true);
                        }
                        final AutoCompleteTextView txtViewSubject = (AutoCompleteTextView) findViewById(R.id.txtViewSubject);
                        final ImageView imgSubjectArrow = (ImageView) findViewById(R.id.imgSubjectArrow);
                        // The arrow image opens the full suggestion list on tap, because the
                        // autocomplete otherwise shows suggestions only while typing.
                        final ArrayAdapter adapterSubject = new ArrayAdapter(getBaseContext(), R.layout.layout_autocomplete, subjectlist);
                        txtViewSubject.setAdapter(adapterSubject);
                        imgSubjectArrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                txtViewSubject.showDropDown();
                            }
                        });

                        //On edit autopopulate
                        if (!addTimeTable) {
                            AutoCompleteTextView subject = (AutoCompleteTextView) findViewById(R.id.txtViewSubject);
                            subject.setText(subjectname);
                        }

                        //Teacher list
                        int listlen = teachersarray.length() + 1;
                        if (!addTimeTable) {
                            listlen = listlen + 1;
                        }
                        teacherlist = new String[listlen];
                        teacheridlist = new String[listlen];
                        coteacherlist = new String[listlen];
                        coteacheridlist = new String[listlen];
                        // Row 0 is a blank entry with id "0", which is what gets sent if the user
                        // leaves either spinner on it.
                        teacheridlist[0] = "0";
                        teacherlist[0] = "";
                        coteacheridlist[0] = "0";
                        coteacherlist[0] = "";
                        int i = 1;
                        //Number of leading entries before the teachers from the response
                        int offset = 1;
                        if (!addTimeTable) {
                            i = 2;
                            offset = 2;
                            teacheridlist[1] = teacherid;
                            teacherlist[1] = teacher;
                            coteacheridlist[1] = coteacherid;
                            coteacherlist[1] = coteacher;
                        }
                        // Teacher and co-teacher lists are filled from the same reply entries, so
                        // both spinners offer the same people after their leading rows.
                        for (; i < listlen; i++) {
                            teacheridlist[i] = teachersarray.getJSONObject(i - offset).getString("userid");
                            teacherlist[i] = teachersarray.getJSONObject(i - offset).getString("staffname");
                            coteacheridlist[i] = teachersarray.getJSONObject(i - offset).getString("userid");
                            coteacherlist[i] = teachersarray.getJSONObject(i - offset).getString("staffname");
                        }

                        Spinner spinner = (Spinner) findViewById(R.id.spinnerTeacher);
                        // The adapters keep references to the arrays, so spinner positions line up
                        // with the id arrays that getParams later reads.
                        ArrayAdapter<String> teacherAdapter = new ArrayAdapter<>(getBaseContext(), R.layout.simple_spinner_item, teacherlist);
                        teacherAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(teacherAdapter);

                        Spinner spinnerco = (Spinner) findViewById(R.id.spinnerCoTeacher);
                        ArrayAdapter<String> coteacherAdapter = new ArrayAdapter<>(getBaseContext(), R.layout.simple_spinner_item, coteacherlist);
                        coteacherAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerco.setAdapter(coteacherAdapter);


                        if (!addTimeTable) {
                            // getPosition returns the first row equal to the current name. Row 1
                            // holds it, so that row is found unless the name is empty. An empty
                            // name matches row 0, which selects the blank entry.
                            int spinnerPosition = ((ArrayAdapter) spinner.getAdapter()).getPosition(teacherlist[1]);
                            spinner.setSelection(spinnerPosition);

                            int coteacherPosition = ((ArrayAdapter) spinnerco.getAdapter()).getPosition(coteacherlist[1]);
                            spinnerco.setSelection(coteacherPosition);
                        }
                    } else if (success == -11) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.duplicatestarttime), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finish();
                    } else if (success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        Intent loginIntent = new Intent(AddUpdateTimetableActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    } else {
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
                //catch the Volley messages and display Appropriate messages
                loading.dismiss();

                // Timeouts and missing connections show their own message. Other Volley errors
                // show a general error.
                if (error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {

            // Volley calls this while building the request body, so the values are read at send
            // time rather than when the request is created.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postParams = new HashMap<>();
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("Login", Context.MODE_PRIVATE);

                //Get medium and section list
                try {
                    JSONArray jsonarr = new JSONArray(prefs.getString("mediumlist", null));
                    for (int i = 0; i < jsonarr.length(); i++) {
                        mediumlist.add(jsonarr.getJSONObject(i).getString("configvalue"));
                    }
                    jsonarr = new JSONArray(prefs.getString("sectionlist", null));
                    for (int i = 0; i < jsonarr.length(); i++) {
                        sectionlist.add(jsonarr.getJSONObject(i).getString("configvalue"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Joins the values as quoted, comma-separated text, so English and Hindi become
                // 'English','Hindi'. get(0) needs at least one entry, so an empty list throws
                // IndexOutOfBoundsException here.
                String mlist = "'" + mediumlist.get(0) + "'";
                for (int i = 1; i < mediumlist.size(); i++) {
                    mlist = mlist + ",'" + mediumlist.get(i) + "'";
                }
                String slist = "'" + sectionlist.get(0) + "'";
                for (int i = 1; i < sectionlist.size(); i++) {
                    slist = slist + ",'" + sectionlist.get(i) + "'";
                }

                // Tells the server whether this is a new slot ("Y") or an edit ("N").
                String flag = "N";
                if (addTimeTable) {
                    flag = "Y";
                }

                postParams.put("userid", userid);
                postParams.put("apikey", apikey);
                postParams.put("instituteid", instituteid);
                postParams.put("mediumforteachers", mlist);
                postParams.put("sectionforteachers", slist);
                postParams.put("medium", medium);
                postParams.put("standard", standard);
                postParams.put("division", division);
                postParams.put("starttime", starttime);
                postParams.put("endtime", endtime);
                postParams.put("daydate", daydate);
                // The day is sent as a decimal string. Both day and daydate are always sent, so
                // the server decides which one applies to the timetable type.
                postParams.put("day", day + "");
                postParams.put("timetabletype", timetabletype);
                postParams.put("addtimetable", flag);
                return postParams;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // 15-second timeout with zero retries, so each request is sent at most once; with no
        // retries the backoff multiplier has no effect.
        int socketTime = 15000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTime, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        requestQueue.add(request);
    }

    /**
     * Sends the chosen subject, teachers and online flag for a date-based slot. On success it
     * shows the added or updated toast and closes the screen.
     */
    public void dbUpdateCustomTimeTable(){
        //Show progress loader
        final ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage(getString(R.string.loading));
        loading.show();

        //Calling database
        RequestQueue requestQueue = getTimetableRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, this.restapipath + "timetable/updateCustomTimetable_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading.dismiss();

                try {
                    JSONObject responseObject = new JSONObject(response.toString());
                    int success = responseObject.getInt("success");
                    // Code 1 closes the screen, and addTimeTable picks whether the toast says
                    // added or updated; other codes leave the form open so the user can retry.
                    if (success == 1) {
                        if (addTimeTable) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.timetableadded), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                        } else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.timetableupdated), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                        }
                        finish();
                    } else if (success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        Intent loginIntent = new Intent(AddUpdateTimetableActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    } else {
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
                //catch the Volley messages and display Appropriate messages
                loading.dismiss();

                if (error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postParams = new HashMap<>();

                // The selected spinner position indexes the id array built by the fetch. In edit
                // mode row 1 sends the teacherid that came in with the Intent, and row 0 sends
                // "0". The arrays exist only after a successful fetch.
                Spinner spinnerTeacher = (Spinner) findViewById(R.id.spinnerTeacher);
                int pos = spinnerTeacher.getSelectedItemPosition();
                String selectedTeacherId = teacheridlist[pos];

                // The co-teacher id comes from its own array through the same position mapping, so
                // teacher and co-teacher may be the same person.
                Spinner spinnerCoTeacher = (Spinner) findViewById(R.id.spinnerCoTeacher);
                int posco = spinnerCoTeacher.getSelectedItemPosition();
                String selectedCoteacherId = coteacheridlist[posco];

                // Reads the checkbox when the request body is built, so the state at send time is
                // what the server receives.
                String flagOnline = "N";
                CheckBox cbOnline = (CheckBox) findViewById(R.id.checkboxOnline);
                if (cbOnline.isChecked()) {
                    flagOnline = "Y";
                }

                postParams.put("userid", userid);
                postParams.put("apikey", apikey);
                postParams.put("instituteid", instituteid);
                postParams.put("teacherid", selectedTeacherId);
                postParams.put("coteacherid", selectedCoteacherId);
                postParams.put("medium", medium);
                postParams.put("standard", standard);
                postParams.put("division", division);
                postParams.put("starttime", starttime);
                postParams.put("endtime", endtime);
                // The custom endpoint receives the yyyy-MM-dd date and no day number.
                postParams.put("daydate", daydate);
                // The subject is whatever text the field holds, so it can be a name that was never
                // in the suggestion list.
                AutoCompleteTextView subject = (AutoCompleteTextView) findViewById(R.id.txtViewSubject);
                postParams.put("subjectname", subject.getText().toString());
                postParams.put("online", flagOnline);
                return postParams;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        int socketTime = 15000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTime, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        requestQueue.add(request);
    }

    /**
     * Matches dbUpdateCustomTimeTable except for the endpoint and for sending the weekday number
     * instead of the date.
     */
    public void dbUpdateMasterTimeTable(){
        //Show progress loader
        final ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage(getString(R.string.loading));
        loading.show();

        //Calling database
        RequestQueue requestQueue = getTimetableRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, this.restapipath + "timetable/updateMasterTimetable_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading.dismiss();

                try {
                    JSONObject responseObject = new JSONObject(response.toString());
                    int success = responseObject.getInt("success");
                    // As in the custom update, code 1 closes the screen and addTimeTable picks the
                    // toast text.
                    if (success == 1) {
                        if (addTimeTable) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.timetableadded), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                        } else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.timetableupdated), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                        }
                        finish();
                    } else if (success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        Intent loginIntent = new Intent(AddUpdateTimetableActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    } else {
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
                //catch the Volley messages and display Appropriate messages
                loading.dismiss();

                if (error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postParams = new HashMap<>();

                // Same position-to-id lookup as the custom update, relying on the arrays built by
                // the fetch.
                Spinner spinnerTeacher = (Spinner) findViewById(R.id.spinnerTeacher);
                int pos = spinnerTeacher.getSelectedItemPosition();
                String selectedTeacherId = teacheridlist[pos];

                Spinner spinnerCoTeacher = (Spinner) findViewById(R.id.spinnerCoTeacher);
                int posco = spinnerCoTeacher.getSelectedItemPosition();
                String selectedCoteacherId = coteacheridlist[posco];

                String flagOnline = "N";
                CheckBox cbOnline = (CheckBox) findViewById(R.id.checkboxOnline);
                if (cbOnline.isChecked()) {
                    flagOnline = "Y";
                }

                postParams.put("userid", userid);
                postParams.put("apikey", apikey);
                postParams.put("instituteid", instituteid);
                postParams.put("teacherid", selectedTeacherId);
                postParams.put("coteacherid", selectedCoteacherId);
                postParams.put("medium", medium);
                postParams.put("standard", standard);
                postParams.put("division", division);
                postParams.put("starttime", starttime);
                postParams.put("endtime", endtime);
                // The master endpoint receives the weekday number as a string and no date.
                postParams.put("day", day + "");
                AutoCompleteTextView subject = (AutoCompleteTextView) findViewById(R.id.txtViewSubject);
                postParams.put("subjectname", subject.getText().toString());
                postParams.put("online", flagOnline);
                return postParams;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        int socketTime = 15000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTime, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        if (timetableRequestQueue != null) {
            timetableRequestQueue.stop();
            timetableRequestQueue = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the title bar menu that provides the action_home item handled below.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle action bar items
        switch (item.getItemId()) {
            // The up arrow closes only this screen, returning to the one that opened it.
            case android.R.id.home:
                finish();
                return true;
            // Home clears the whole task and starts HomeActivity with the apikey. The break then
            // falls through to the superclass result instead of returning true.
            case R.id.action_home:
                finishAffinity();
                Intent mainintent = new Intent(AddUpdateTimetableActivity.this, HomeActivity.class);
                mainintent.putExtra("apikey",apikey);
                startActivity(mainintent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
