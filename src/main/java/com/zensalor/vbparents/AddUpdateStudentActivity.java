/*
 * Provides one screen that either registers a new student or edits the school-related details of
 * an existing one, choosing the mode from whether a studentid extra arrives in the launching
 * intent. onCreate checks the session and role-based access from the "Login" shared preferences,
 * fills the spinners from JSON lists stored there, and attaches listeners; in edit mode it then
 * calls dbStudentDetails to load the record into the form. Choosing a medium or section triggers
 * dbGetHouses, which rebuilds the house spinner and, when editing, reselects the house remembered
 * in selectedHouse. The add button runs validateAllFields and then dbAddUpdateStudent, and all
 * three POST requests go through one lazily created Volley queue that onDestroy stops.
 */
package com.zensalor.vbparents;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State lives in fields because the anonymous listeners and Volley callbacks below read it long
 * after onCreate returns; addstudent in particular steers validation, the URL choice, the request
 * parameters and the name mirroring.
 */
public class AddUpdateStudentActivity extends AppCompatActivity {

    /**
     * Read from preferences in onCreate; a null value ends the screen through the invalid-session
     * path before any request is built.
     */
    String userid = "";
    /**
     * Comes from the intent, not from preferences; null or empty is treated as an invalid session.
     * It is sent with every request and handed on to HomeActivity from the menu.
     */
    String apikey = "";
    /**
     * Read from preferences without a null check, then sent as a form parameter with every
     * request.
     */
    String instituteid;
    /**
     * Null after onCreate means add mode; otherwise it names the record to load and update, and it
     * is sent in place of the typed id.
     */
    String studentid = "";
    /**
     * Set once in onCreate from studentid; every later add-versus-update branch reads this flag
     * rather than studentid.
     */
    Boolean addstudent = false;
    Intent inIntent;
    /**
     * Base URL prefix from preferences; each request appends its own script path to it.
     */
    String restapipath;
    /**
     * Holds the studenttype extra, or an empty string when that extra is absent; academicyear is
     * read only when the extra is present, so without it both are sent as empty strings.
     */
    String alumni = "";
    String academicyear = "";

    /**
     * Backing lists for the spinners, filled from JSON arrays in preferences using each entry's
     * configvalue field; the adapters built in onCreate wrap these same list objects.
     */
    ArrayList<String> mediumlist = new ArrayList<>();
    ArrayList<String> standardlist = new ArrayList<>();
    ArrayList<String> divisionlist = new ArrayList<>();
    ArrayList<String> sectionlist = new ArrayList<>();
    ArrayList<String> streamlist = new ArrayList<>();
    /**
     * Filled with no at index 0 and yes at index 1, so the BPL and RTE spinners start on no until
     * a loaded record says otherwise.
     */
    ArrayList<String> yesno = new ArrayList<>();
    /**
     * House name from the loaded record, kept until dbGetHouses has rebuilt the house spinner and
     * can select it.
     */
    String selectedHouse = "";

    /**
     * Held in a field because it is created inside the click listener; each tap replaces it with a
     * new dialog.
     */
    DatePickerDialog picker;

    /**
     * Created on first use by getRequestQueue and stopped in onDestroy.
     */
    RequestQueue volleyQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_update_student);

        // Shows the up arrow; its android.R.id.home click closes the screen in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inIntent = getIntent();

        // A missing studentid extra leaves null here, and that null later selects add mode.
        studentid = inIntent.getStringExtra("studentid");
        apikey = inIntent.getStringExtra("apikey");
        alumni = inIntent.getStringExtra("studenttype");
        if (alumni==null) {
            alumni = "";
        } else {
            // Read only when studenttype was passed; it can still be null if the academicyear
            // extra itself is missing.
            academicyear = inIntent.getStringExtra("academicyear");
        }

        //get user details from shared preferences
        SharedPreferences loginPrefs = getSharedPreferences("Login",MODE_PRIVATE);
        // The null defaults mark values that were never stored; only userid is checked for null
        // below.
        userid = loginPrefs.getString("userid",null);
        instituteid = loginPrefs.getString("instituteid",null);
        restapipath = loginPrefs.getString("restapipath",null);

        // An empty apikey also counts as invalid. finishAffinity closes this screen and the ones
        // below it in the task before login opens, and the return keeps the rest of onCreate from
        // running on a bad session.
        if (userid==null||apikey==null||"".equals(apikey)) {
            CustomToast toast = new CustomToast();
            toast.showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent loginactivity = new Intent(AddUpdateStudentActivity.this,LoginActivity.class);
            startActivity(loginactivity);
            return;
        }

        //check activity access control list (role based access)
        try {
            // Collects the configvalue of every entry in the stored list; access is granted only
            // if one of them equals this class's simple name exactly.
            ArrayList<String> activityAccessList = new ArrayList<>();
            JSONArray aalArray = new JSONArray(loginPrefs.getString("activityaccesslist",null));
            for (int i = 0; i < aalArray.length(); i++) {
                JSONObject arrayobj = aalArray.getJSONObject(i);
                activityAccessList.add(arrayobj.getString("configvalue"));
            }
            // Compares against getSimpleName, so renaming this class changes the value that must
            // appear in the stored list.
            if (!activityAccessList.contains(this.getClass().getSimpleName())) {
                CustomToast toast = new CustomToast();
                toast.showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            // Any failure while reading or parsing the list, including an absent preference, ends
            // up here and is handled the same as a refusal.
            e.printStackTrace();
            CustomToast toast = new CustomToast();
            toast.showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }
        //activity access control - end

        if (studentid==null) {
            // A null studentid means add mode: the id row stays visible and the button keeps its
            // add label.
            addstudent = true;
            setTitle(getString(R.string.addstudenttitle));
        } else {
            // Edit mode hides the id entry row, because the id comes from the intent, and relabels
            // the button as update.
            addstudent = false;
            setTitle(getString(R.string.schoolrelateddetails));
            findViewById(R.id.relativeLayoutUserID).setVisibility(View.GONE);
            Button button = (Button)findViewById(R.id.buttonAddStudent);
            button.setText(getString(R.string.update));
        }

        // All five lists are parsed in one try block in the order medium, section, standard,
        // division, stream. If one fails, the lists already read keep their entries and the later
        // ones stay empty; for example, a bad section list leaves the standard, division and
        // stream spinners with no entries.
        try {
            JSONArray mediumarray = new JSONArray(loginPrefs.getString("mediumlist",null));
            for (int i=0;i<mediumarray.length();i++) {
                JSONObject arrayobj = mediumarray.getJSONObject(i);
                mediumlist.add(arrayobj.getString("configvalue"));
            }

            JSONArray sectionarray = new JSONArray(loginPrefs.getString("sectionlist",null));
            for (int i=0;i<sectionarray.length();i++) {
                JSONObject arrayobj = sectionarray.getJSONObject(i);
                sectionlist.add(arrayobj.getString("configvalue"));
            }

            JSONArray standardarray = new JSONArray(loginPrefs.getString("standardlist",null));
            for (int i=0;i<standardarray.length();i++) {
                JSONObject arrayobj = standardarray.getJSONObject(i);
                standardlist.add(arrayobj.getString("configvalue"));
            }

            JSONArray divisionarray = new JSONArray(loginPrefs.getString("divisionlist",null));
            for (int i=0;i<divisionarray.length();i++) {
                JSONObject arrayobj = divisionarray.getJSONObject(i);
                divisionlist.add(arrayobj.getString("configvalue"));
            }

            JSONArray streamarray = new JSONArray(loginPrefs.getString("streamlist",null));
            for (int i=0;i<streamarray.length();i++) {
                JSONObject arrayobj = streamarray.getJSONObject(i);
                streamlist.add(arrayobj.getString("configvalue"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // populate medium spinner
        final Spinner spinnerMedium = (Spinner)findViewById(R.id.spinnerMedium);
        // Application of the Array to the Spinner
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this.getBaseContext(), R.layout.simple_spinner_item, mediumlist);
        // The open drop-down uses the platform's drop-down row layout, while the closed spinner
        // uses the app's own item layout.
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMedium.setAdapter(spinnerArrayAdapter);

        // populate standard spinner
        Spinner spinnerStandard = (Spinner)findViewById(R.id.spinnerStandard);
        ArrayAdapter standardArrayAdapter = new ArrayAdapter(this.getBaseContext(), R.layout.simple_spinner_item, standardlist);
        standardArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStandard.setAdapter(standardArrayAdapter);

        // Shares the standard adapter, so both spinners show exactly the entries of standardlist.
        Spinner spinnerAdmissionStandard = (Spinner)findViewById(R.id.spinnerAdmissionStandard);
        spinnerAdmissionStandard.setAdapter(standardArrayAdapter);

        // populate division spinner
        Spinner spinnerDivision = (Spinner)findViewById(R.id.spinnerDivision);
        ArrayAdapter divisionArrayAdapter = new ArrayAdapter(this.getBaseContext(), R.layout.simple_spinner_item, divisionlist);
        divisionArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDivision.setAdapter(divisionArrayAdapter);

        // populate section spinner
        final Spinner spinnerSection = (Spinner)findViewById(R.id.spinnerSection);
        ArrayAdapter sectionArrayAdapter = new ArrayAdapter(this.getBaseContext(), R.layout.simple_spinner_item, sectionlist);
        sectionArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSection.setAdapter(sectionArrayAdapter);

        // populate stream spinner
        Spinner spinnerStream = (Spinner)findViewById(R.id.spinnerStream);
        ArrayAdapter streamArrayAdapter = new ArrayAdapter(this.getBaseContext(), R.layout.simple_spinner_item, streamlist);
        streamArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStream.setAdapter(streamArrayAdapter);

        yesno.add(getString(R.string.no));
        yesno.add(getString(R.string.yes));

        // populate spinnerBPL spinner
        Spinner spinnerBPL = (Spinner)findViewById(R.id.spinnerBPL);
        // BPL and RTE get separate adapters over the same yesno list, so their selections stay
        // independent.
        ArrayAdapter adapterBPL = new ArrayAdapter(this.getBaseContext(), R.layout.simple_spinner_item, yesno);
        adapterBPL.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBPL.setAdapter(adapterBPL);

        // populate spinnerRTE spinner
        Spinner spinnerRTE = (Spinner)findViewById(R.id.spinnerRTE);
        ArrayAdapter adapterRTE = new ArrayAdapter(this.getBaseContext(), R.layout.simple_spinner_item, yesno);
        adapterRTE.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRTE.setAdapter(adapterRTE);


        final EditText editTxtAdmissionDate = (EditText) findViewById(R.id.editTxtAdmissionDate);
        // TYPE_NULL keeps the soft keyboard from opening, so the date is set through the picker
        // instead of by typing.
        editTxtAdmissionDate.setInputType(InputType.TYPE_NULL);
        editTxtAdmissionDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // date picker dialog
                final Calendar cldr = Calendar.getInstance();
                // The picker always opens on the current date, not on a date already shown in the
                // field.
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                picker = new DatePickerDialog(AddUpdateStudentActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                // Builds year-month-day with a two-digit month and day. The
                                // picker's month is zero-based, hence the increment: monthOfYear 2
                                // becomes 3 and is written 03, dayOfMonth 7 is written 07, while
                                // 11 and 25 are written unchanged.
                                String admissiondatestring = String.valueOf(year) + "-";
                                monthOfYear++;
                                if (monthOfYear<10) {
                                    admissiondatestring = admissiondatestring + "0" + String.valueOf(monthOfYear) + "-";
                                } else {
                                    admissiondatestring = admissiondatestring + String.valueOf(monthOfYear) + "-";
                                }
                                if (dayOfMonth<10) {
                                    admissiondatestring = admissiondatestring + "0" + String.valueOf(dayOfMonth);
                                } else {
                                    admissiondatestring = admissiondatestring + String.valueOf(dayOfMonth);
                                }
                                editTxtAdmissionDate.setText(admissiondatestring);
                            }
                        }, year, month, day);
                picker.show();
            }
        });

        spinnerMedium.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Houses are reloaded only when the section spinner also has entries, because
                // dbGetHouses sends both selected items and an empty spinner has no selected item
                // to convert to text. The house spinner is cleared first, so a house from the
                // previous medium cannot be submitted while the new list loads.
                if (spinnerSection.getAdapter().getCount()>0) {
                    ArrayAdapter emptyAdapter = new ArrayAdapter(AddUpdateStudentActivity.this.getBaseContext(), R.layout.simple_spinner_item, GlobalConstants.emptyStringArray);
                    emptyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Spinner spinnerHouse = (Spinner) findViewById(R.id.spinnerHouseName);
                    spinnerHouse.setAdapter(emptyAdapter);
                    dbGetHouses();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        spinnerSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Mirrors the medium listener: it needs a medium entry for the same reason, and
                // clears and reloads the houses whenever the section changes.
                if (spinnerMedium.getAdapter().getCount()>0) {
                    ArrayAdapter emptyAdapter = new ArrayAdapter(AddUpdateStudentActivity.this.getBaseContext(), R.layout.simple_spinner_item, GlobalConstants.emptyStringArray);
                    emptyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Spinner spinnerHouse = (Spinner) findViewById(R.id.spinnerHouseName);
                    spinnerHouse.setAdapter(emptyAdapter);
                    dbGetHouses();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        EditText editTxtLastName = (EditText) findViewById(R.id.editTxtLastName);

        // In add mode, each edit to the last name rebuilds the combined student name as last name,
        // a space, then first name; last name X with an empty first name gives X followed by a
        // single space.
        editTxtLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checked on every change rather than when the watcher is attached, so in edit
                // mode the server-supplied student name written by dbStudentDetails is not
                // overwritten when it fills the name fields.
                if (addstudent) {
                    EditText editTxtStudentName = (EditText) findViewById(R.id.editTxtStudentName);
                    EditText editTxtLastName = (EditText) findViewById(R.id.editTxtLastName);
                    EditText editTxtFirstName = (EditText) findViewById(R.id.editTxtFirstName);
                    String studentname = editTxtLastName.getText().toString() + " " + editTxtFirstName.getText().toString();
                    editTxtStudentName.setText(studentname);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        EditText editTxtFirstName = (EditText) findViewById(R.id.editTxtFirstName);

        // Same rebuild as the last-name watcher, so the last name always comes first whichever
        // field is edited; a manual edit of the student name is replaced at the next keystroke in
        // either field.
        editTxtFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (addstudent) {
                    EditText editTxtStudentName = (EditText) findViewById(R.id.editTxtStudentName);
                    EditText editTxtLastName = (EditText) findViewById(R.id.editTxtLastName);
                    EditText editTxtFirstName = (EditText) findViewById(R.id.editTxtFirstName);
                    String studentname = editTxtLastName.getText().toString() + " " + editTxtFirstName.getText().toString();
                    editTxtStudentName.setText(studentname);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // fetch details from database when updating an existing student
        if (!addstudent) {
            // Loading starts only after every spinner has its adapter, because the response
            // selects entries by their text within those adapters.
            dbStudentDetails();
        }

    }

    /**
     * Returns false after one error toast if any mandatory field is empty. The mandatory set is
     * last name, first name, standard and division, plus the typed student id in add mode only,
     * since edit mode hides that field.
     */
    public boolean validateAllFields() {
        // Check all the fields to ensure they are populated and valid

        // Start with Get all the fields
        EditText editTxtStudentID = (EditText)findViewById(R.id.editTxtStudentid);
        EditText editTxtLastName = (EditText)findViewById(R.id.editTxtLastName);
        EditText editTxtFirstName = (EditText)findViewById(R.id.editTxtFirstName);
        Spinner spinnerStandard = (Spinner)findViewById(R.id.spinnerStandard);
        Spinner spinnerDivision = (Spinner)findViewById(R.id.spinnerDivision);

        if (addstudent) {
            // Spinner values are compared as text, so an entry whose text is empty counts as
            // missing, just like an empty text field.
            if (editTxtStudentID.getText().toString().equals("") ||
                    editTxtLastName.getText().toString().equals("") ||
                    editTxtFirstName.getText().toString().equals("") ||
                    spinnerStandard.getSelectedItem().toString().equals("") ||
                    spinnerDivision.getSelectedItem().toString().equals("")) {
                CustomToast toast = new CustomToast();
                toast.showToast(getApplicationContext(),getString(R.string.mandatoryfields),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                return false;
            }
        } else {
            if (editTxtLastName.getText().toString().equals("") ||
                    editTxtFirstName.getText().toString().equals("") ||
                    spinnerStandard.getSelectedItem().toString().equals("") ||
                    spinnerDivision.getSelectedItem().toString().equals("")) {
                CustomToast toast = new CustomToast();
                toast.showToast(getApplicationContext(),getString(R.string.mandatoryfields),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                return false;
            }
        }
        return true;
    }

    /**
     * Submits only when validation passes; otherwise nothing is sent and the form stays as it is.
     */
    public void onAddStudent(View view) {
        if (validateAllFields()) {
            dbAddUpdateStudent();
        }
    }

    /**
     * Loads the record named by studentid and copies it into the form, dismissing the progress
     * dialog first in both callbacks. A success of 1 fills the fields, 2 closes the screen, 999
     * sends the user to login, any other code shows an error and keeps the screen open, and a
     * parse failure closes it.
     */
    public void dbStudentDetails() {

        // show loading animation
        final ProgressDialog simpleProgressDialog = new ProgressDialog(this);
        simpleProgressDialog.setMessage(getString(R.string.loading));
        simpleProgressDialog.show();

        // Same restapipath prefix as the other requests, followed by the details script path.
        String URL = restapipath + "students/getStudentSchoolRelatedDetails_v1.php";

        RequestQueue requestQueue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        simpleProgressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            int success = jsonObject.getInt("success");

                            // a successful operation
                            if (success==1) {
                                // Only the first element of studentdata is read, and each field is
                                // fetched from it by key; a missing key throws into the catch
                                // below, which closes the screen.
                                JSONArray studentdata = jsonObject.getJSONArray("studentdata");

                                EditText edittxtLastname = (EditText)findViewById(R.id.editTxtLastName);
                                edittxtLastname.setText(studentdata.getJSONObject(0).getString("lastname"));

                                EditText edittxtFirstname = (EditText)findViewById(R.id.editTxtFirstName);
                                edittxtFirstname.setText(studentdata.getJSONObject(0).getString("firstname"));

                                EditText edittxtStudentname = (EditText)findViewById(R.id.editTxtStudentName);
                                edittxtStudentname.setText(studentdata.getJSONObject(0).getString("studentname"));

                                Spinner spinnerStandard = (Spinner)findViewById(R.id.spinnerStandard);
                                // Spinners are matched by text: getPosition looks up the stored
                                // value among the adapter's entries, and setSelection moves to
                                // that index.
                                spinnerStandard.setSelection(((ArrayAdapter<String>)spinnerStandard.getAdapter()).getPosition(studentdata.getJSONObject(0).getString("standard")));

                                Spinner spinnerDivision = (Spinner)findViewById(R.id.spinnerDivision);
                                spinnerDivision.setSelection(((ArrayAdapter<String>)spinnerDivision.getAdapter()).getPosition(studentdata.getJSONObject(0).getString("division")));

                                Spinner spinnerSection = (Spinner)findViewById(R.id.spinnerSection);
                                spinnerSection.setSelection(((ArrayAdapter<String>)spinnerSection.getAdapter()).getPosition(studentdata.getJSONObject(0).getString("section")));

                                Spinner spinnerStream = (Spinner)findViewById(R.id.spinnerStream);
                                spinnerStream.setSelection(((ArrayAdapter<String>)spinnerStream.getAdapter()).getPosition(studentdata.getJSONObject(0).getString("streamname")));

                                Spinner spinnerMedium = (Spinner)findViewById(R.id.spinnerMedium);
                                spinnerMedium.setSelection(((ArrayAdapter<String>)spinnerMedium.getAdapter()).getPosition(studentdata.getJSONObject(0).getString("mediumname")));

                                // Saved rather than applied now, because the house spinner's list
                                // is built only when dbGetHouses gets its answer.
                                selectedHouse = studentdata.getJSONObject(0).getString("housename");

                                // When the medium and section are both set to their first entries,
                                // setting their selection may not change it, so their listeners may
                                // not fire again to load houses. The house list is requested
                                // directly here so that the saved house can still be selected.
                                if ((spinnerMedium.getSelectedItemPosition()==0||spinnerMedium.getAdapter().getCount()==1)&&(spinnerSection.getSelectedItemPosition()==0||spinnerSection.getAdapter().getCount()==1)) {
                                    dbGetHouses();
                                }

                                EditText edittxtSaralid = (EditText)findViewById(R.id.editTxtSaralid);
                                edittxtSaralid.setText(studentdata.getJSONObject(0).getString("saralid"));

                                EditText edittxtRollNo = (EditText)findViewById(R.id.editTxtRollNo);
                                edittxtRollNo.setText(studentdata.getJSONObject(0).getString("rollno"));

                                EditText edittxtGRNumber = (EditText)findViewById(R.id.editTxtGRNumber);
                                edittxtGRNumber.setText(studentdata.getJSONObject(0).getString("grnumber"));

                                Spinner spinnerBPL = (Spinner)findViewById(R.id.spinnerBPL);
                                // Only an exact Y selects yes; every other value, including a
                                // lowercase y, selects no.
                                if (studentdata.getJSONObject(0).getString("bpl").equals("Y")) {
                                    spinnerBPL.setSelection(((ArrayAdapter<String>)spinnerBPL.getAdapter()).getPosition(getString(R.string.yes)));
                                } else {
                                    spinnerBPL.setSelection(((ArrayAdapter<String>)spinnerBPL.getAdapter()).getPosition(getString(R.string.no)));
                                }

                                Spinner spinnerRTE = (Spinner)findViewById(R.id.spinnerRTE);
                                if (studentdata.getJSONObject(0).getString("rte").equals("Y")) {
                                    spinnerRTE.setSelection(((ArrayAdapter<String>)spinnerRTE.getAdapter()).getPosition(getString(R.string.yes)));
                                } else {
                                    spinnerRTE.setSelection(((ArrayAdapter<String>)spinnerRTE.getAdapter()).getPosition(getString(R.string.no)));
                                }

                                EditText editTxtAdmissionDate = (EditText)findViewById(R.id.editTxtAdmissionDate);
                                // Written straight into the field without going through the
                                // picker, so the date shows as the server sent it.
                                editTxtAdmissionDate.setText(studentdata.getJSONObject(0).getString("admissiondate"));

                                Spinner spinnerAdmissionStandard = (Spinner)findViewById(R.id.spinnerAdmissionStandard);
                                // Uses the adapter shared with spinnerStandard, so the admission
                                // standard is matched only against the standardlist entries.
                                spinnerAdmissionStandard.setSelection(((ArrayAdapter<String>)spinnerAdmissionStandard.getAdapter()).getPosition(studentdata.getJSONObject(0).getString("admissionstd")));

                                EditText edittxtPrevSchool = (EditText)findViewById(R.id.editTxtPrevSchool);
                                edittxtPrevSchool.setText(studentdata.getJSONObject(0).getString("prevschool"));

                            } else if (success==2) { // id not found
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(),getString(R.string.idnotfound),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                                // Closing here avoids leaving an edit form with no record behind
                                // it.
                                finish();
                            } else if (success==999) { // invalid api access token
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent loginactivity = new Intent(AddUpdateStudentActivity.this,LoginActivity.class);
                                startActivity(loginactivity);
                            } else {
                                // The screen stays open with whatever the fields already hold.
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                            }

                        } catch (Exception e) {
                            // A parse failure or a missing key closes the screen, even if some
                            // fields were already filled.
                            e.printStackTrace();
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        simpleProgressDialog.dismiss();
                        // A timeout or missing connection closes this screen, because there are no
                        // details to edit. Other Volley errors show a general error.
                        if (error instanceof TimeoutError) {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            finish();
                        }
                        else if (error instanceof NoConnectionError) {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            finish();
                        }
                        else {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }

                    }
                }) {
            // Volley calls this when it builds the form body. academicyear and alumni are always
            // included and hold empty strings when no studenttype extra arrived.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("studentid", studentid);
                params.put("academicyear", academicyear);
                params.put("alumni", alumni);

                return params;
            }

            // Declares the form-urlencoded content type in the headers as well; the body itself
            // comes from the key-value pairs returned by getParams.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };
        // Retry count 0 gives a single attempt: a request that gets no answer within 15000 ms
        // fails once with a TimeoutError and is not resent.
        int socketTimeout = 15000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);

    }

    /**
     * Sends the whole form to the add or update script, depending on addstudent. On success it
     * shows the matching toast and closes; a duplicate-id reply, network errors and unknown codes
     * keep the form open so the user can correct it and send again.
     */
    public void dbAddUpdateStudent() {

        // show loading animation
        final ProgressDialog simpleProgressDialog = new ProgressDialog(this);
        simpleProgressDialog.setMessage(getString(R.string.loading));
        simpleProgressDialog.show();

        RequestQueue requestQueue = getRequestQueue();

        String URL;
        // Both scripts receive the same parameter set; only the path differs.
        if (addstudent) {
            URL = restapipath + "students/addStudent_v1.php";
        } else {
            URL = restapipath + "students/updateStudent_v1.php";
        }


        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        simpleProgressDialog.dismiss();
                        try {

                            JSONObject jsonObject = new JSONObject(response.toString());
                            int success = jsonObject.getInt("success");
                            // Every response must carry sqlcode, even on success. If it is absent,
                            // getInt throws and the catch below shows the general error, with no
                            // finish.
                            int sqlcode =  jsonObject.getInt("sqlcode");

                            // student was added or updated
                            if (success==1) {

                                if (addstudent) {
                                    CustomToast toast = new CustomToast();
                                    toast.showToast(getApplicationContext(), getString(R.string.studentadded), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);

                                } else {
                                    CustomToast toast = new CustomToast();
                                    toast.showToast(getApplicationContext(), getString(R.string.studentupdated), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                }
                                // The screen closes only after the server confirms the save.
                                finish();

                            } else if (success==-2 && sqlcode == 1062) { // duplicate entry
                                // The form stays open so the id can be changed and submitted
                                // again.
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(), getString(R.string.duplicatestudentid), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);

                            } else if (success==999) { // invalid api token
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent loginactivity = new Intent(AddUpdateStudentActivity.this, LoginActivity.class);
                                startActivity(loginactivity);

                            } else { // unknown database error
                                // Unknown codes also keep the form and its data for another try.
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        simpleProgressDialog.dismiss();
                        // Unlike the details request, network errors here do not close the screen,
                        // so the typed data survives for another attempt.
                        if (error instanceof TimeoutError) {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if (error instanceof NoConnectionError) {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }) {
            // Every value is read from the views when Volley asks for the body, so the request
            // carries what the form holds at that moment.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                if (addstudent) { // input student id if its a new student
                    EditText editTxtStudentid = (EditText)findViewById(R.id.editTxtStudentid);
                    params.put("studentid", editTxtStudentid.getText().toString());
                } else { // else use the current student id
                    params.put("studentid", studentid);
                }

                EditText editTxtLastname = (EditText)findViewById(R.id.editTxtLastName);
                params.put("lastname", editTxtLastname.getText().toString());

                EditText editTxtFirstname = (EditText)findViewById(R.id.editTxtFirstName);
                params.put("firstname", editTxtFirstname.getText().toString());

                EditText editTxtStudentname = (EditText)findViewById(R.id.editTxtStudentName);
                params.put("studentname", editTxtStudentname.getText().toString());

                Spinner spinnerStandard = (Spinner)findViewById(R.id.spinnerStandard);
                // Spinner items are sent as their displayed text, which is the configvalue taken
                // from preferences.
                params.put("standard", spinnerStandard.getSelectedItem().toString());

                Spinner spinnerDivision = (Spinner)findViewById(R.id.spinnerDivision);
                params.put("division", spinnerDivision.getSelectedItem().toString());

                Spinner spinnerSection = (Spinner)findViewById(R.id.spinnerSection);
                params.put("section", spinnerSection.getSelectedItem().toString());

                Spinner spinnerStream = (Spinner)findViewById(R.id.spinnerStream);
                params.put("stream", spinnerStream.getSelectedItem().toString());

                Spinner spinnerMedium = (Spinner)findViewById(R.id.spinnerMedium);
                params.put("medium", spinnerMedium.getSelectedItem().toString());

                Spinner spinnerHouse = (Spinner)findViewById(R.id.spinnerHouseName);
                // Sends whichever entry the house spinner currently shows; a loaded house list
                // starts with a blank entry, and a reply with no houses leaves only that blank.
                params.put("house", spinnerHouse.getSelectedItem().toString());

                EditText editTxtSaralid = (EditText)findViewById(R.id.editTxtSaralid);
                params.put("saralid", editTxtSaralid.getText().toString());

                EditText editTxtRollNo = (EditText)findViewById(R.id.editTxtRollNo);
                params.put("rollno", editTxtRollNo.getText().toString());

                EditText editTxtGRNumber = (EditText)findViewById(R.id.editTxtGRNumber);
                params.put("grnumber", editTxtGRNumber.getText().toString());

                Spinner spinnerBPL = (Spinner)findViewById(R.id.spinnerBPL);
                // Maps the localized yes text back to Y and anything else to N, reversing the
                // mapping in dbStudentDetails.
                if (spinnerBPL.getSelectedItem().toString().equals(getString(R.string.yes))) {
                    params.put("bpl","Y");
                } else {
                    params.put("bpl","N");
                }

                Spinner spinnerRTE = (Spinner)findViewById(R.id.spinnerRTE);
                if (spinnerRTE.getSelectedItem().toString().equals(getString(R.string.yes))) {
                    params.put("rte","Y");
                } else {
                    params.put("rte","N");
                }

                EditText editTxtAdmissionDate = (EditText)findViewById(R.id.editTxtAdmissionDate);
                // Sent as the field shows it: in the year-month-day form the picker writes, or as
                // loaded from the server.
                params.put("admissiondate", editTxtAdmissionDate.getText().toString());

                Spinner spinnerAdmissionStandard = (Spinner)findViewById(R.id.spinnerAdmissionStandard);
                params.put("admissionstd", spinnerAdmissionStandard.getSelectedItem().toString());

                EditText editTxtPrevSchool = (EditText)findViewById(R.id.editTxtPrevSchool);
                params.put("prevschool", editTxtPrevSchool.getText().toString());

                // Passed through from the intent, matching what the details request sent.
                params.put("academicyear", academicyear);
                params.put("alumni", alumni);


                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };
        // Same single-attempt, 15000 ms policy as the details request, so a save that times out is
        // never resent on its own.
        int socketTimeout = 15000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches the houses for the currently selected medium and section and replaces the house
     * spinner's adapter with the result. Both spinner listeners call it, and dbStudentDetails
     * calls it directly when editing; every call shows its own progress dialog.
     */
    public void dbGetHouses() {

        // show loading animation
        final ProgressDialog simpleProgressDialog = new ProgressDialog(this);
        simpleProgressDialog.setMessage(getString(R.string.loading));
        simpleProgressDialog.show();

        // All requests of this screen share one queue built on the application context.
        RequestQueue requestQueue = getRequestQueue();
        String URL = restapipath+"housesystem/getHouses_v1.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        simpleProgressDialog.dismiss();
                        try {

                            JSONObject jsonObject = new JSONObject(response.toString());
                            int success = jsonObject.getInt("success");

                            // houses were found
                            if (success==1) {
                                JSONArray houselist = jsonObject.getJSONArray("houselist");
                                // One slot longer than the reply, with a blank at index 0 so that
                                // the default selection is no house; a reply with two house names
                                // gives an array of three: blank, first, second.
                                final String[] housearray = new String[houselist.length()+1];
                                housearray[0] = "";
                                for (int i=0;i<houselist.length();i++) {
                                    housearray[i+1] = houselist.getJSONObject(i).getString("housename");
                                }
                                Spinner spinnerHouse = (Spinner)findViewById(R.id.spinnerHouseName);
                                // populate house spinner if details exist
                                ArrayAdapter houseArrayAdapter = new ArrayAdapter(AddUpdateStudentActivity.this.getBaseContext(), R.layout.simple_spinner_item, housearray);
                                houseArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerHouse.setAdapter(houseArrayAdapter);
                                // In add mode the blank entry stays selected. When editing,
                                // selectedHouse is matched by text on every reload, so after a
                                // medium or section change the saved house is looked up in the new
                                // list.
                                if (!addstudent) {
                                    spinnerHouse.setSelection(((ArrayAdapter<String>)spinnerHouse.getAdapter()).getPosition(selectedHouse));
                                }

                            } else if (success==2) { // house details not found, generally, house details are not available
                                // Without houses the spinner still gets one blank entry, so there
                                // is an item to send when the form is submitted.
                                final String[] housearray = new String[1];
                                housearray[0] = "";
                                Spinner spinnerHouse = (Spinner)findViewById(R.id.spinnerHouseName);
                                // populate house spinner with an empty entry
                                ArrayAdapter houseArrayAdapter = new ArrayAdapter(AddUpdateStudentActivity.this.getBaseContext(), R.layout.simple_spinner_item, housearray);
                                houseArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerHouse.setAdapter(houseArrayAdapter);

                            } else if (success==999) { // invalid api token
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent loginactivity = new Intent(AddUpdateStudentActivity.this,LoginActivity.class);
                                startActivity(loginactivity);

                            } else { // unknown database error
                                // The adapter set by the listener before this call stays in place.
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        simpleProgressDialog.dismiss();
                        // A timeout or missing connection closes the whole screen, as in the
                        // details request; other errors only show a message.
                        if (error instanceof TimeoutError) {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                        else if (error instanceof NoConnectionError) {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                        else {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }

                    }
                }) {
            // Medium and section are read when Volley builds the body; both listeners call this
            // method only after checking that the other spinner has entries.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);

                Spinner spinnerMedium = (Spinner)findViewById(R.id.spinnerMedium);
                params.put("medium",spinnerMedium.getSelectedItem().toString());

                Spinner spinnerSection = (Spinner)findViewById(R.id.spinnerSection);
                params.put("section",spinnerSection.getSelectedItem().toString());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };
        // Same 15000 ms single-attempt policy as the other two requests.
        int socketTimeout = 15000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    /**
     * Creates the queue on the first call only, so all three request methods add to the same queue
     * and onDestroy has exactly one queue to stop.
     */
    private RequestQueue getRequestQueue() {
        if (volleyQueue == null) {
            volleyQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return volleyQueue;
    }

    /**
     * Stopping the queue halts its dispatchers, so requests still waiting are not sent after the
     * screen is gone; if no request was ever made, volleyQueue is still null and nothing is
     * stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (volleyQueue != null) {
            volleyQueue.stop();
        }
    }

    /**
     * Inflates the title bar menu; returning true makes it appear.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    /**
     * The up arrow just closes this screen. The home action closes this screen and the ones below
     * it in the task, then starts HomeActivity with the current apikey. Any other item falls
     * through to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_home:
                finishAffinity();
                Intent homeactivity = new Intent(AddUpdateStudentActivity.this,HomeActivity.class);
                homeactivity.putExtra("apikey",apikey);
                startActivity(homeactivity);
                return true;

            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }

}
