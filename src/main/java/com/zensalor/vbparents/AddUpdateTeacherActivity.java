/*
 * Shows a form that creates a teacher record or edits an existing one, and saves it through server
 * endpoints under restapipath using Volley. onCreate checks the stored session and the
 * activity-access list, fills the spinners from lists kept in the Login preferences, and picks add
 * mode when the intent carries no teacherid. In update mode, dbTeacherDetails copies the record
 * into the form. Changes of medium or section make dbGetHouses reload the house spinner, and
 * selectedHouse lets either response select the teacher's house, whichever arrives first.
 * onAddTeacher validates the form and then calls dbAddUpdateTeacher, which posts to the add or
 * update endpoint chosen by addteacher; all three requests share one lazily created queue.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddUpdateTeacherActivity extends AppCompatActivity {

    /**
     * Base URL read from preferences. Endpoint paths such as "teachers/updateTeacher_v2.php" are
     * appended to it directly, with no separator added between them.
     */
    String restapipath;
    /**
     * Comes from the Login preferences and is sent with every request. A null value ends onCreate
     * before any request is made.
     */
    String userid = "";
    /**
     * Read from the launching intent, not from preferences, and sent with every request.
     */
    String apikey = "";
    String instituteid;
    /**
     * Null when the intent has no teacherid extra, which selects add mode. Otherwise it is sent to
     * the details endpoint. The save request reads the id from the form field instead.
     */
    String teacherid = "";
    /**
     * Set once in onCreate from teacherid. It decides the save endpoint, the success message, and
     * whether dbGetHouses reselects a house after loading.
     */
    Boolean addteacher = false;
    Intent inIntent;
    /**
     * House name from the loaded teacher record, kept so that the house spinner can be set whether
     * the details response or the houses response arrives last. It stays empty in add mode.
     */
    String selectedHouse = "";

    /**
     * Created on first use by getRequestQueue and stopped in onDestroy. Null until then.
     */
    private RequestQueue requestQueue;

    /**
     * Filled in onCreate from JSON arrays in preferences, one configvalue per entry. The medium,
     * section and stream lists feed their spinners as they are. The standard and division lists
     * are copied into arrays with a blank first entry.
     */
    ArrayList<String> mediumlist = new ArrayList<String>();
    ArrayList<String> standardlist = new ArrayList<String>();
    ArrayList<String> divisionlist = new ArrayList<String>();
    ArrayList<String> sectionlist = new ArrayList<String>();
    ArrayList<String> streamlist = new ArrayList<String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_update_teacher);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // teacherid and apikey come from the intent extras. The rest of the session comes from the
        // Login preferences read next.
        inIntent = getIntent();
        teacherid = inIntent.getStringExtra("teacherid");
        apikey = inIntent.getStringExtra("apikey");

        // Restore preferences
        SharedPreferences settings = getSharedPreferences("Login", MODE_PRIVATE);
        // userid, instituteid and restapipath are read with a null default, so a missing key gives
        // null rather than an exception.
        userid = settings.getString("userid", null);
        instituteid = settings.getString("instituteid", null);
        restapipath = settings.getString("restapipath", null);

        // The session is treated as invalid when no userid is stored or when apikey is missing or
        // the empty string. All activities in the task are then closed and login is opened.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent intent = new Intent(AddUpdateTeacherActivity.this, LoginActivity.class);
            startActivity(intent);
            // Without this return, the rest of onCreate would still run and could start requests
            // after the activity has been finished.
            return;
        }

        try {
            ArrayList<String> activityaccess = new ArrayList<String>();
            // Any exception while reading the stored access list, including an absent or malformed
            // value, reaches the catch below and is treated as not authorized.
            JSONArray activityaccesslist = new JSONArray(settings.getString("activityaccesslist", null));
            for (int i = 0; i < activityaccesslist.length(); i++)
                activityaccess.add(activityaccesslist.getJSONObject(i).getString("configvalue"));
            // The screen is allowed only if some entry's configvalue equals the simple class name,
            // here "AddUpdateTeacherActivity". A list that holds only other activity names closes
            // the screen.
            if (!activityaccess.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            // A failed access check closes only this screen. Unlike the invalid-session path, it
            // does not clear the task or open login.
            finish();
            return;
        }

        // All five lists are read in one try block, so an error stops the remaining lists from
        // loading. Lists already read keep their entries, and the rest stay empty, which gives
        // spinners with no items.
        try {
            JSONArray object = new JSONArray(settings.getString("mediumlist", null));
            for (int i = 0; i < object.length(); i++)
                mediumlist.add(object.getJSONObject(i).getString("configvalue"));

            object = new JSONArray(settings.getString("sectionlist", null));
            for (int i = 0; i < object.length(); i++)
                sectionlist.add(object.getJSONObject(i).getString("configvalue"));

            object = new JSONArray(settings.getString("standardlist", null));
            for (int i = 0; i < object.length(); i++)
                standardlist.add(object.getJSONObject(i).getString("configvalue"));

            object = new JSONArray(settings.getString("divisionlist", null));
            for (int i = 0; i < object.length(); i++)
                divisionlist.add(object.getJSONObject(i).getString("configvalue"));

            object = new JSONArray(settings.getString("streamlist", null));
            for (int i = 0; i < object.length(); i++)
                streamlist.add(object.getJSONObject(i).getString("configvalue"));
        } catch (Exception e) {
            // The error is only logged. The screen still opens with whatever lists were read
            // before it.
            e.printStackTrace();
        }

        // Spinner Drop down elements
        final Spinner spinnerMedium = (Spinner) findViewById(R.id.spinnerMedium);

        // Creating adapter for spinner
        ArrayAdapter<String> mediumTypesdataAdapter = new ArrayAdapter<String>(this.getBaseContext(), R.layout.simple_spinner_item, mediumlist);

        // Drop down layout style - list view with radio button
        mediumTypesdataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinnerMedium.setAdapter(mediumTypesdataAdapter);


        // Standard gets a blank first entry so that no class has to be chosen. With a standardlist
        // of "1", "2", "3", the array becomes "", "1", "2", "3", length 4. A loaded record whose
        // standard is "" then selects index 0.
        String[] masterstandard = new String[standardlist.size() + 1];
        masterstandard[0] = "";
        for (int i = 0; i < standardlist.size(); i++)
            masterstandard[i+1] = standardlist.get(i);

        final Spinner spinnerStandard = (Spinner) findViewById(R.id.spinnerStandard);

        // Creating adapter for spinner
        ArrayAdapter<String> standardTypesdataAdapter = new ArrayAdapter<String>(this.getBaseContext(), R.layout.simple_spinner_item, masterstandard);

        // Drop down layout style - list view with radio button
        standardTypesdataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinnerStandard.setAdapter(standardTypesdataAdapter);


        // Uses the same blank-first layout as the standard spinner, so division is optional too
        // and sends "" when left blank.
        String[] masterdivision = new String[divisionlist.size() + 1];
        masterdivision[0] = "";
        for (int i = 0; i < divisionlist.size(); i++)
            masterdivision[i+1] = divisionlist.get(i);

        final Spinner spinnerDivision = (Spinner) findViewById(R.id.spinnerDivision);

        // Creating adapter for spinner
        ArrayAdapter<String> divisionTypesdataAdapter = new ArrayAdapter<String>(this.getBaseContext(), R.layout.simple_spinner_item, masterdivision);

        // Drop down layout style - list view with radio button
        divisionTypesdataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinnerDivision.setAdapter(divisionTypesdataAdapter);

        // Section and medium get no blank entry, so their first item is selected by default. Both
        // are required by validateAllFields, and both are sent to the houses endpoint.
        final Spinner spinnerSection = (Spinner) findViewById(R.id.spinnerSection);

        // Creating adapter for spinner
        ArrayAdapter<String> sectionTypesdataAdapter = new ArrayAdapter<String>(this.getBaseContext(), R.layout.simple_spinner_item, sectionlist);

        // Drop down layout style - list view with radio button
        sectionTypesdataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinnerSection.setAdapter(sectionTypesdataAdapter);


        // Stream has no blank entry either, so the save sends whichever stream item is selected.
        final Spinner spinnerStream = (Spinner) findViewById(R.id.spinnerStream);

        // Creating adapter for spinner
        ArrayAdapter<String> streamTypesdataAdapter = new ArrayAdapter<String>(this.getBaseContext(), R.layout.simple_spinner_item, streamlist);

        // Drop down layout style - list view with radio button
        streamTypesdataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinnerStream.setAdapter(streamTypesdataAdapter);

        // Reload house list when the medium changes
        spinnerMedium.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Houses depend on both medium and section, so the reload runs only when the section
            // spinner has items too. dbGetHouses reads the selected section when it builds its
            // request.
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {

                if (spinnerSection.getAdapter().getCount() > 0) {
                    // The house spinner is emptied before the reload, so houses from the previous
                    // medium cannot stay selected while the request is pending.
                    ArrayAdapter<String> HouseList = new ArrayAdapter<String>(getBaseContext(), R.layout.simple_spinner_item, GlobalConstants.emptyStringArray);
                    HouseList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Spinner HouseSpinner = (Spinner) findViewById(R.id.spinnerHouseName);
                    HouseSpinner.setAdapter(HouseList);
                    dbGetHouses();
                }
            }

            // Nothing is reloaded when the selection is cleared; the house spinner keeps its
            // current adapter.
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Reload house list when the section changes
        spinnerSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Mirrors the medium listener: the reload runs only when the medium spinner has items,
            // since both selections go into the houses request.
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {

                if (spinnerMedium.getAdapter().getCount() > 0) {
                    ArrayAdapter<String> HouseList = new ArrayAdapter<String>(getBaseContext(), R.layout.simple_spinner_item, GlobalConstants.emptyStringArray);
                    HouseList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Spinner HouseSpinner = (Spinner) findViewById(R.id.spinnerHouseName);
                    HouseSpinner.setAdapter(HouseList);
                    dbGetHouses();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The mode is chosen only after every spinner has its adapter, because the details
        // response looks up positions in those adapters.
        if (teacherid == null) {
            addteacher = true;
            setTitle(getString(R.string.addteachertitle));
        } else {
            addteacher = false;
            setTitle(getString(R.string.updateteachertitle));
            EditText editTextTeacherId = (EditText) findViewById(R.id.editTxtTeacherid);
            // Clearing the key listener makes the id field read-only. In update mode, the id sent
            // with the save therefore stays the one loaded from the server.
            editTextTeacherId.setKeyListener(null);
            Button buttonAddTeacher = (Button) findViewById(R.id.buttonAddTeacher);
            buttonAddTeacher.setText(getString(R.string.updateteacher));
            dbTeacherDetails();
        }
    }

    /**
     * Builds a single queue for this activity on first use. dbTeacherDetails, dbGetHouses and
     * dbAddUpdateTeacher all add their requests to it.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(AddUpdateTeacherActivity.this);
        return requestQueue;
    }

    /**
     * Stopping the queue halts its dispatchers once the screen is gone. The null check covers a
     * screen closed in onCreate before any request was made.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null)
            requestQueue.stop();
    }

    /**
     * Only the teacher id, the name, the medium and the section are mandatory; standard, division,
     * stream, position and house may be left blank. An empty spinner counts as missing because
     * getSelectedItem then returns null. With no mediums stored, the form can never pass
     * validation.
     */
    public boolean validateAllFields() {
        EditText editTextTeacherId = (EditText) findViewById(R.id.editTxtTeacherid);
        EditText editTextTeacherName = (EditText) findViewById(R.id.editTxtTeacherName);
        Spinner spinnerMedium = (Spinner) findViewById(R.id.spinnerMedium);
        Spinner spinnerSection = (Spinner) findViewById(R.id.spinnerSection);

        if (editTextTeacherId.getText().toString().equals("") ||
                editTextTeacherName.getText().toString().equals("") ||
                spinnerMedium.getSelectedItem() == null ||
                spinnerMedium.getSelectedItem().toString().equals("") ||
                spinnerSection.getSelectedItem() == null ||
                spinnerSection.getSelectedItem().toString().equals("")) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return false;
        }
        return true;
    }

    /**
     * Button handler shared by both modes. dbAddUpdateTeacher picks the endpoint itself from
     * addteacher, so this method only gates the call on validation.
     */
    public void onAddTeacher(View view) {
        if (validateAllFields())
            dbAddUpdateTeacher();
    }

    /**
     * Loads the existing record for teacherid and copies it into the form. Like the other two
     * requests, it posts form fields, shows its own progress dialog until a listener runs, and
     * uses a 15000 ms timeout with 0 retries. A slow server therefore produces a TimeoutError
     * after a single attempt of about 15 seconds.
     */
    public void dbTeacherDetails() {

        final ProgressDialog pDialog;
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();
        // Creating queue for request
        RequestQueue postqueue = getRequestQueue();

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "teachers/getTeacherDataForUpdate_v1.php",

                // Response listener
                new Response.Listener<String>() {

                    // When the response is received
                    // This listener will parse JSON response
                    @Override
                    public void onResponse(String response) {

                        // Hide Progress Dialog
                        pDialog.dismiss();
                        // A parse error shows the general error and closes the screen, so a
                        // half-filled form cannot be saved.
                        try {
                            // Creating JsonObject from response String
                            JSONObject jsonObject = new JSONObject(response.toString());

                            // Extracting data from json
                            int success = jsonObject.getInt("success");

                            // Only the first element of teacherdata is used, and each field is
                            // read from that element again for every control.
                            if (success == 1) {

                                JSONArray teacherlist = jsonObject.getJSONArray("teacherdata");

                                EditText editTextteacherid = (EditText) findViewById(R.id.editTxtTeacherid);
                                EditText editTextTeacherName = (EditText) findViewById(R.id.editTxtTeacherName);
                                EditText editTextPosition = (EditText) findViewById(R.id.editTxtPosition);

                                // The id field is filled from the response's userid key, not from
                                // the teacherid extra.
                                editTextteacherid.setText(teacherlist.getJSONObject(0).getString("userid"));
                                editTextTeacherName.setText(teacherlist.getJSONObject(0).getString("staffname"));


                                // Each spinner is set by looking up the stored text in its adapter
                                // with getPosition. For standard and division, an empty stored
                                // value maps to the blank entry at index 0.
                                Spinner spinnerMedium = (Spinner) findViewById(R.id.spinnerMedium);
                                ArrayAdapter myMedium = (ArrayAdapter) spinnerMedium.getAdapter();
                                spinnerMedium.setSelection(myMedium.getPosition(teacherlist.getJSONObject(0).getString("mediumname")));

                                Spinner spinnerStandard = (Spinner) findViewById(R.id.spinnerStandard);
                                ArrayAdapter myStandard = (ArrayAdapter) spinnerStandard.getAdapter();
                                spinnerStandard.setSelection(myStandard.getPosition(teacherlist.getJSONObject(0).getString("classteacherstandard")));

                                Spinner spinnerDivision = (Spinner) findViewById(R.id.spinnerDivision);
                                ArrayAdapter myDivision = (ArrayAdapter) spinnerDivision.getAdapter();
                                spinnerDivision.setSelection(myDivision.getPosition(teacherlist.getJSONObject(0).getString("classteacherdivision")));

                                Spinner spinnerSection = (Spinner) findViewById(R.id.spinnerSection);
                                ArrayAdapter mySection = (ArrayAdapter) spinnerSection.getAdapter();
                                spinnerSection.setSelection(mySection.getPosition(teacherlist.getJSONObject(0).getString("section")));

                                Spinner spinnerStream = (Spinner) findViewById(R.id.spinnerStream);
                                ArrayAdapter myStream = (ArrayAdapter) spinnerStream.getAdapter();
                                spinnerStream.setSelection(myStream.getPosition(teacherlist.getJSONObject(0).getString("streamname")));

                                editTextPosition.setText(teacherlist.getJSONObject(0).getString("position"));

                                // Stored before the house spinner is touched, so a houses response
                                // that arrives later can still select this house through
                                // dbGetHouses.
                                selectedHouse = teacherlist.getJSONObject(0).getString("housename");

                                // A house list that is already shown is reselected here as well.
                                Spinner spinnerHouse = (Spinner) findViewById(R.id.spinnerHouseName);
                                ArrayAdapter myHouse = (ArrayAdapter) spinnerHouse.getAdapter();
                                // getPosition returns -1 for a name that is not in the list, so
                                // only a house that is found changes the selection.
                                if (myHouse != null && myHouse.getPosition(selectedHouse) >= 0) {
                                    spinnerHouse.setSelection(myHouse.getPosition(selectedHouse));
                                }

                                // When medium and section each hold exactly one entry, the
                                // selections made above cannot move off index 0, so houses are
                                // also requested here directly.
                                if (spinnerMedium.getAdapter().getCount() == 1 && spinnerSection.getAdapter().getCount() == 1) {
                                    dbGetHouses();
                                }

                            } else if (success == 2) {
                                // success 2 shows the idnotfound message and closes the screen,
                                // because there is no record to edit.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.idnotfound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                                finish();
                            } else if (success == 999) {
                                // success 999 is handled like the invalid-session check in
                                // onCreate: the task is cleared and login opens.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent intent = new Intent(AddUpdateTeacherActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                // Any other success value shows the general error and leaves the
                                // screen open with the form as it was.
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

                // The dialog is dismissed before any branch runs, since two of the branches finish
                // the activity.
                pDialog.dismiss();

                // A timeout or no connection closes the screen. Any other error type shows a
                // general error and leaves the form as it is.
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
        }
        ) {

            // For passing parameters with the request
            @Override
            protected Map<String, String> getParams() {
                // teacherid here is the intent extra, so this request does not depend on the
                // form's contents.
                Map<String, String> paramsmap = new HashMap<String, String>();
                paramsmap.put("userid", userid);
                paramsmap.put("apikey", apikey);
                paramsmap.put("instituteid", instituteid);
                paramsmap.put("teacherid", teacherid);

                return paramsmap;
            }

            // Define headers for request
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The form-urlencoded content type matches the way Volley encodes the map from
                // getParams into the POST body. All three requests set the same header.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // Retry Property
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        postqueue.add(stringRequest);
    }

    /**
     * Loads the houses for the selected medium and section into the house spinner, with a blank
     * first entry so that no house is required. It is called by both selection listeners and by
     * dbTeacherDetails, so several calls may be in flight at once. Each response replaces the
     * adapter when it arrives.
     */
    public void dbGetHouses() {

        final ProgressDialog pDialog;
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();
        // Creating Volley RequestQueue
        RequestQueue requestQueue = getRequestQueue();

        // Creating string request to load houses
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "housesystem/getHouses_v1.php",
                // String listener
                new Response.Listener<String>() {

                    // When the response is received
                    // This listener will parse JSON response
                    @Override
                    public void onResponse(String response) {

                        // Hide Progress Dialog
                        pDialog.dismiss();

                        try {
                            // Creating JsonObject from response String
                            JSONObject jsonObject = new JSONObject(response.toString());

                            // Extracting data from json
                            int success = jsonObject.getInt("success");

                            if (success == 1) {

                                // Each houselist entry supplies one housename.
                                JSONArray houseJson = jsonObject.getJSONArray("houselist");

                                // One slot more than the number of houses, for the blank entry:
                                // three houses give an array of length 4 with "" at index 0.
                                String[] loadHouseNames = new String[houseJson.length() + 1];
                                loadHouseNames[0] = "";

                                for(int i = 0; i < houseJson.length(); i++)
                                    loadHouseNames[i + 1] = houseJson.getJSONObject(i).getString("housename");

                                Spinner houseSpinner = (Spinner) findViewById(R.id.spinnerHouseName);

                                // Creating adapter for houseSpinner
                                ArrayAdapter<String> houseTypesdataAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.simple_spinner_item, loadHouseNames);

                                // Drop down layout style - list view with radio button
                                houseTypesdataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                // attaching data adapter to spinner
                                houseSpinner.setAdapter(houseTypesdataAdapter);

                                // In update mode, the teacher's house is reselected. If
                                // selectedHouse is still empty because the details have not
                                // arrived yet, getPosition("") gives 0 and the blank entry shows
                                // until dbTeacherDetails sets the house.
                                if(!addteacher) {
                                    ArrayAdapter myHouseList = (ArrayAdapter) houseSpinner.getAdapter();
                                    houseSpinner.setSelection(myHouseList.getPosition(selectedHouse));
                                }
                            } else if (success == 2) {
                                // success 2 leaves a spinner holding only the blank entry, so a
                                // later save sends an empty house.
                                String[] loadHouseNames = {""};

                                Spinner houseSpinner = (Spinner) findViewById(R.id.spinnerHouseName);

                                // Creating adapter for houseSpinner
                                ArrayAdapter<String> houseTypesdataAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.simple_spinner_item, loadHouseNames);

                                // Drop down layout style - list view with radio button
                                houseTypesdataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                // attaching data adapter to spinner
                                houseSpinner.setAdapter(houseTypesdataAdapter);
                            } else if (success == 999) {
                                // success 999 ends the session here as well, clearing the task and
                                // opening login.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent intent = new Intent(AddUpdateTeacherActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                // Other codes and parse errors only show a toast. The house
                                // spinner keeps whatever adapter it had before this response.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Hide Progress Dialog
                pDialog.dismiss();

                // As with the details request, a timeout or a missing connection while loading
                // houses closes the screen, while any other error only shows the general message.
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
        }
        ) {

            // For passing parameters with the request
            @Override
            protected Map<String, String> getParams() {
                // Medium and section are read from the spinners when Volley builds the request,
                // not when dbGetHouses is called. Each caller first checks that both spinners have
                // items, so both have a selection.
                Spinner spinnerMedium = (Spinner) findViewById(R.id.spinnerMedium);
                Spinner spinnerSection = (Spinner) findViewById(R.id.spinnerSection);

                Map<String, String> paramsmap = new HashMap<String, String>();
                paramsmap.put("userid", userid);
                paramsmap.put("apikey", apikey);
                paramsmap.put("instituteid", instituteid);
                paramsmap.put("medium", spinnerMedium.getSelectedItem().toString());
                paramsmap.put("section", spinnerSection.getSelectedItem().toString());

                return paramsmap;
            }

            // Define headers for request
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // Retry Property
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Posts the whole form to the add endpoint or the update endpoint, depending on addteacher.
     * The same parameters are sent in both modes. In update mode the id field is read-only, so it
     * still carries the loaded id.
     */
    public void dbAddUpdateTeacher() {

        final ProgressDialog pDialog;
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();
        // Creating queue for request
        RequestQueue postqueue = getRequestQueue();

        String url;
        if (addteacher)
            url = restapipath + "teachers/addNewTeacher_v2.php";
        else
            url = restapipath + "teachers/updateTeacher_v2.php";


        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,

                // Response listener
                new Response.Listener<String>() {

                    // When the response is received
                    // This listener will parse JSON response
                    @Override
                    public void onResponse(String response) {

                        // Hide Progress Dialog
                        pDialog.dismiss();
                        // A parse failure or a missing key lands in the catch, which shows the
                        // general error and keeps the form open.
                        try {
                            // Creating JsonObject from response String
                            JSONObject jsonObject = new JSONObject(response.toString());

                            // Extracting data from json
                            int success = jsonObject.getInt("success");
                            // This is read before success is checked, so every response must carry
                            // sqlcode. If it is missing, getInt throws and the catch shows the
                            // general error.
                            int sqlcode = jsonObject.getInt("sqlcode");

                            // success 1 shows the message for the current mode and closes the
                            // form. A duplicate result (success -2 with sqlcode 1062) only shows a
                            // toast and keeps the form open, so the id can be changed and saved
                            // again.
                            if (success == 1) {
                                if (addteacher)
                                    new CustomToast().showToast(getApplicationContext(), getString(R.string.teacheradded), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                else
                                    new CustomToast().showToast(getApplicationContext(), getString(R.string.teacherupdated), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                finish();
                            } else if (success == -2 && sqlcode == 1062) {
                                //Duplicate entry exists
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.duplicatestudentid), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                            } else if (success == 999) {
                                // success 999 clears the task and opens login, discarding the
                                // entered values.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent intent = new Intent(AddUpdateTeacherActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                // Any other result keeps the form and its values so the save can
                                // be retried.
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

                pDialog.dismiss();

                // Unlike the load requests, a failed save leaves the screen open and keeps the
                // entered values. Errors other than a timeout or no connection show a general
                // error.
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

        }
        ) {

            // For passing parameters with the request
            @Override
            protected Map<String, String> getParams() {
                // Every value is read from the views at the time Volley builds the request body.
                EditText editTextteacherid = (EditText) findViewById(R.id.editTxtTeacherid);
                EditText editTeacherName = (EditText) findViewById(R.id.editTxtTeacherName);
                Spinner spinnerMedium = (Spinner) findViewById(R.id.spinnerMedium);
                Spinner spinnerSection = (Spinner) findViewById(R.id.spinnerSection);
                Spinner spinnerStream = (Spinner) findViewById(R.id.spinnerStream);
                Spinner spinnerStandard = (Spinner) findViewById(R.id.spinnerStandard);
                Spinner spinnerDivision = (Spinner) findViewById(R.id.spinnerDivision);
                EditText editTextPosition = (EditText) findViewById(R.id.editTxtPosition);
                Spinner spinnerHouseName = (Spinner) findViewById(R.id.spinnerHouseName);

                Map<String, String> paramsmap = new HashMap<String, String>();
                paramsmap.put("userid", userid);
                paramsmap.put("apikey", apikey);
                paramsmap.put("instituteid", instituteid);
                // The id sent is the form field's text. In add mode it is whatever the user typed.
                paramsmap.put("teacherid", editTextteacherid.getText().toString());
                paramsmap.put("teachername", editTeacherName.getText().toString());
                paramsmap.put("medium", spinnerMedium.getSelectedItem().toString());
                paramsmap.put("section", spinnerSection.getSelectedItem().toString());
                paramsmap.put("stream", spinnerStream.getSelectedItem().toString());
                // Standard and division send "" when their blank entry is selected.
                paramsmap.put("standard", spinnerStandard.getSelectedItem().toString());
                paramsmap.put("division", spinnerDivision.getSelectedItem().toString());
                paramsmap.put("position", editTextPosition.getText().toString());
                // House is the only spinner read here with a null check, so an empty house spinner
                // sends "".
                paramsmap.put("house", spinnerHouseName.getSelectedItem() == null ? "" : spinnerHouseName.getSelectedItem().toString());

                return paramsmap;
            }

            // Define headers for request
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // Retry Property
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        postqueue.add(stringRequest);
    }

    /**
     * Adds the shared title-bar menu, which supplies the action_home item handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow only closes this screen and returns to whatever opened it.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_home) {
            // action_home clears the whole task and starts the home screen. It passes apikey on as
            // an extra, the same way this activity receives it.
            finishAffinity();
            Intent i;
            i = new Intent(AddUpdateTeacherActivity.this, HomeActivity.class);
            i.putExtra("apikey", apikey);
            startActivity(i);
        }

        // Other items, and action_home after starting the home screen, fall through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }
}
