/*
 * Lets a user narrow students by medium, standard and division, fetch the matching students from
 * the server, and open the screen chosen by the "searchtype" extra for the student picked.
 * onCreate checks the session and the activity-access list stored in the "Login" shared
 * preferences. It then builds a multi-select toggle group for each filter list that has two or
 * more values, preselects a list with one value, and closes the screen when a list is empty.
 * onSearch calls dbStudentList, whose getParams turns the current selections into quoted,
 * comma-joined lists; the response fills an autocomplete box, and a click on an item parses "name
 * - id" and either starts the target activity or, for book issuing, asks for confirmation and
 * calls dbIssueBook. Both network calls share one lazily created Volley queue, which onDestroy
 * stops.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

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
import com.nex3z.togglebuttongroup.MultiSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.LabelToggle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields below are filled in onCreate and read later by the network callbacks and the request
 * parameter builders, so onCreate has to complete its setup before onSearch or onScan can do
 * useful work.
 */
public class SearchStudentsActivity extends AppCompatActivity {

    /**
     * inIntent holds the launching intent for the later bookid lookup; outIntent is reassigned for
     * whichever target activity a pick from the autocomplete list starts.
     */
    Intent inIntent, outIntent;

    /**
     * restapipath is the prefix each endpoint path is appended to; userid, instituteid and apikey
     * are sent with every request; studentid and studentname hold the most recent pick from the
     * autocomplete list.
     */
    String
            restapipath,
            instituteid,
            userid="",
            apikey="",
            studentid, studentname;

    /**
     * Selects both the heading text in onCreate and the target screen after a student is picked; a
     * value that matches no case in those switches leaves the heading unchanged and makes a pick
     * do nothing.
     */
    String
            searchType="";

    /**
     * Full value lists read from shared preferences; the order of each filter list matters because
     * toggle ids are list indices into it.
     */
    ArrayList<String>
            activityaccesslist=new ArrayList<>(),
            mediumlist=new ArrayList<>(),
            standardlist=new ArrayList<>(),
            divisionlist=new ArrayList<>();

    /**
     * Values the user has toggled on; an empty list means no choice was made, and getParams then
     * sends the full list instead. For a filter with one value, the field is pointed at the full
     * list itself.
     */
    List<String>
            selectedMedium=new ArrayList<>(),
            selectedStandard=new ArrayList<>(),
            selectedDivision=new ArrayList<>();

    /**
     * selectedStudentID is copied from the pick only in the issue-book flow and is sent as
     * issueid; bookid stays empty except in that flow, and its emptiness decides whether onScan
     * forwards it.
     */
    String selectedStudentID="", bookid="";

    /**
     * Created on first use by getRequestQueue and stopped in onDestroy; it stays null until a
     * request is made.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_students);

        // The Up arrow this enables arrives in onOptionsItemSelected as android.R.id.home, which
        // just finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.searchstudentstitle));

        inIntent=getIntent();
        // The apikey comes only from the launching intent, while userid, instituteid and
        // restapipath come from preferences, so the session check below needs both sources to be
        // filled.
        apikey= inIntent.getStringExtra("apikey");

        searchType= inIntent.getStringExtra("searchtype");

        // Besides the plain strings read here, the same preferences hold the access and filter
        // lists as JSON arrays of objects that each carry a configvalue key.
        SharedPreferences sp = getSharedPreferences("Login", MODE_PRIVATE);
        userid = sp.getString("userid", null);
        instituteid = sp.getString("instituteid", null);
        restapipath = sp.getString("restapipath", null);

        // A missing user id or a missing or empty key clears the task with finishAffinity and
        // opens login; the return stops the remaining setup from running on an activity that is
        // finishing.
        if(userid == null || apikey == null || "".equals(apikey)){
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(SearchStudentsActivity.this, LoginActivity.class));
            return;
        }

        try {
            // Access is granted only if some configvalue equals this class's simple name, here
            // SearchStudentsActivity; a stored value that cannot be parsed lands in the catch and
            // is treated the same as not authorized.
            JSONArray json = new JSONArray(sp.getString("activityaccesslist", null));
            for(int i = 0;i < json.length(); i++){
                activityaccesslist.add(json.getJSONObject(i).getString("configvalue"));
            }
            if(!activityaccesslist.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e){
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        // One font is loaded once and applied to the heading, each filter title and every toggle
        // label built below.
        Typeface tf = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

        TextView txtViewTitle = (TextView) findViewById(R.id.txtViewSearchTitle);
        txtViewTitle.setTypeface(tf);

        // Maps searchType to the heading text; only the issue-book case also reads the bookid
        // extra, so bookid stays empty for every other type.
        switch (searchType){

            case "searchtypestudentdetails":
                txtViewTitle.setText(getString(R.string.viewstudentdetailstitle));
                break;

            case "searchtypestudentattendance":
                txtViewTitle.setText(getString(R.string.viewstudentattendancetitle));
                break;

            case "searchtypemessagetoparents":
                txtViewTitle.setText(getString(R.string.sendmessagetoparentstitle));
                break;

            case "searchtypestudentlocation":
                txtViewTitle.setText(getString(R.string.locationtitle));
                break;

            case "searchtypestudentfeepayment":
                txtViewTitle.setText(getString(R.string.feepaymenttitle));
                break;

            case "searchtypestudentaddremovefees":
                txtViewTitle.setText(getString(R.string.addremovefeestitle));
                break;

            case "searchtypestudentresults":
                txtViewTitle.setText(getString(R.string.viewresultstitle));
                break;

            case "searchtypehousepoints":
                txtViewTitle.setText(getString(R.string.givehousepointstitle));
                break;

            case "searchtypestudentissuebook":
                // The book chosen on the calling screen is kept for dbIssueBook and for onScan.
                bookid = inIntent.getStringExtra("bookid");
                txtViewTitle.setText(getString(R.string.issuebook));
                break;

            case "searchtypebusallocation":
                txtViewTitle.setText(getString(R.string.busallocationtitle));
                break;

            default:

        }


        /**
         *  Fetching Medium Group
         */
        try {
            // A parse failure is only logged, which leaves the list empty so that the size switch
            // below closes the screen as not authorized.
            JSONArray json = new JSONArray(sp.getString("mediumlist", null));
            for(int i = 0;i < json.length(); i++){
                mediumlist.add(json.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Zero values closes the screen, one value is applied silently with no toggles shown, and
        // two or more get a toggle group. Example: a list holding only A makes selectedMedium the
        // same list object as mediumlist, so getParams sends 'A'.
        switch (mediumlist.size()){
            case 0:
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;

            case 1:
                // This assigns the reference rather than copying; no listener is attached in this
                // branch, so neither list changes afterwards.
                selectedMedium = mediumlist; //  preselected, hidden to user
                break;

            default:
                /**
                 *  Dynamically creating Medium Filter as Toggle Group
                 */

                final LinearLayout linearLayoutMedium = (LinearLayout) findViewById(R.id.linearLayoutMedium);

                // The title is built in code; its horizontal padding is the title margin dimension
                // and its vertical padding half of it, each truncated to whole pixels by the int
                // cast.
                TextView txtViewMedium = new TextView(this);
                LinearLayout.LayoutParams layoutparamsMedium = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutparamsMedium.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                txtViewMedium.setLayoutParams(layoutparamsMedium);
                txtViewMedium.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin)/2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin)/2);
                txtViewMedium.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                txtViewMedium.setTextColor(Color.WHITE);
                txtViewMedium.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                txtViewMedium.setText(getString(R.string.selectmedium));
                txtViewMedium.setTypeface(tf, Typeface.BOLD);
                // The title goes into the placeholder layout first, so it sits above the toggles
                // added after the loop.
                linearLayoutMedium.addView(txtViewMedium);

                // Several toggles can be on at once, so a search can cover more than one medium.
                MultiSelectToggleGroup groupMedium = new MultiSelectToggleGroup(this);

                for(int i=0; i<mediumlist.size(); i++){

                    LabelToggle toggleMedium = new LabelToggle(this);
                    toggleMedium.setText(mediumlist.get(i));
                    // The id equals the list index, which lets the listener below map checkedId
                    // straight back to the value it shows.
                    toggleMedium.setId(i);
                    toggleMedium.setPadding(
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );
                    toggleMedium.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    toggleMedium.getTextView().setTypeface(tf, Typeface.BOLD);
                    toggleMedium.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                    groupMedium.addView(toggleMedium);

                }

                linearLayoutMedium.addView(groupMedium);

                // Keeps selectedMedium in step with the toggles: turning one on appends its value
                // and turning it off removes the first equal value. Example with list [X, Y]:
                // turning on id 1 adds Y, and turning it off removes Y again.
                groupMedium.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                    @Override
                    public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {

                        if (isChecked) {
                            selectedMedium.add(mediumlist.get(checkedId));
                        } else {
                            selectedMedium.remove(mediumlist.get(checkedId));
                        }

                    }
                });
                break;
        }


        /**
         *  Fetching Standard Group
         */
        try {
            // Same rules as the medium list: a parse failure is logged and leaves the list empty,
            // which closes the screen below.
            JSONArray json = new JSONArray(sp.getString("standardlist", null));
            for(int i = 0;i < json.length(); i++){
                standardlist.add(json.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Zero, one or several standards are handled exactly like media: close, preselect
        // silently, or show a toggle group.
        switch (standardlist.size()){
            case 0:
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;

            case 1:
                // Shares the reference with standardlist; with no toggles shown, nothing changes
                // it.
                selectedStandard = standardlist; //  preselected, hidden to user
                break;

            default:
                /**
                 *  Dynamically creating Standard Filter as Toggle Group
                 */

                final LinearLayout linearLayoutStandard = (LinearLayout) findViewById(R.id.linearLayoutStandard);

                // Title sizing repeats the medium title: margin-sized horizontal padding and half
                // of it vertically.
                TextView txtViewStandard = new TextView(this);
                LinearLayout.LayoutParams layoutparamsStandard = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutparamsStandard.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                txtViewStandard.setLayoutParams(layoutparamsStandard);
                txtViewStandard.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin)/2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin)/2);
                txtViewStandard.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                txtViewStandard.setTextColor(Color.WHITE);
                txtViewStandard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                txtViewStandard.setText(getString(R.string.selectstandard));
                txtViewStandard.setTypeface(tf, Typeface.BOLD);
                linearLayoutStandard.addView(txtViewStandard);

                MultiSelectToggleGroup groupStandard = new MultiSelectToggleGroup(this);

                for(int i=0; i<standardlist.size(); i++){

                    LabelToggle toggleStandard = new LabelToggle(this);
                    toggleStandard.setText(standardlist.get(i));
                    // Index ids again let checkedId select the matching entry of standardlist.
                    toggleStandard.setId(i);
                    toggleStandard.setPadding(
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );
                    toggleStandard.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    toggleStandard.getTextView().setTypeface(tf, Typeface.BOLD);
                    toggleStandard.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                    groupStandard.addView(toggleStandard);

                }

                linearLayoutStandard.addView(groupStandard);

                // Adds or removes the toggled standard, so the list always mirrors which toggles
                // are on.
                groupStandard.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                    @Override
                    public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {

                        if (isChecked) {
                            selectedStandard.add(standardlist.get(checkedId));
                        } else {
                            selectedStandard.remove(standardlist.get(checkedId));
                        }

                    }
                });
                break;
        }


        /**
         *  Fetching Division Group
         */
        try {
            // A parse failure leaves divisionlist empty, which the switch below treats as not
            // authorized.
            JSONArray json = new JSONArray(sp.getString("divisionlist", null));
            for(int i = 0;i < json.length(); i++){
                divisionlist.add(json.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Divisions follow the same three cases as the other filters.
        switch (divisionlist.size()){
            case 0:
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;

            case 1:
                // Shares the reference with divisionlist, so getParams sends its single value.
                selectedDivision = divisionlist; //  preselected, hidden to user
                break;

            default:
                /**
                 *  Dynamically creating Division Filter as Toggle Group
                 */

                final LinearLayout linearLayoutDivision = (LinearLayout) findViewById(R.id.linearLayoutDivision);

                // Built like the other filter titles, with the selectdivision label.
                TextView txtViewDivision = new TextView(this);
                LinearLayout.LayoutParams layoutparamsDivision = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutparamsDivision.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                txtViewDivision.setLayoutParams(layoutparamsDivision);
                txtViewDivision.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin)/2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin)/2);
                txtViewDivision.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                txtViewDivision.setTextColor(Color.WHITE);
                txtViewDivision.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                txtViewDivision.setText(getString(R.string.selectdivision));
                txtViewDivision.setTypeface(tf, Typeface.BOLD);
                linearLayoutDivision.addView(txtViewDivision);

                MultiSelectToggleGroup groupDivision = new MultiSelectToggleGroup(this);

                for(int i=0; i<divisionlist.size(); i++){

                    LabelToggle toggleDivision = new LabelToggle(this);
                    toggleDivision.setText(divisionlist.get(i));
                    // Index ids map checkedId back to divisionlist in the listener below.
                    toggleDivision.setId(i);
                    toggleDivision.setPadding(
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );
                    toggleDivision.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    toggleDivision.getTextView().setTypeface(tf, Typeface.BOLD);
                    toggleDivision.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                    groupDivision.addView(toggleDivision);

                }

                linearLayoutDivision.addView(groupDivision);

                // Tracks which division toggles are on by value, the same way as the other two
                // groups.
                groupDivision.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                    @Override
                    public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {

                        if (isChecked) {
                            selectedDivision.add(divisionlist.get(checkedId));
                        } else {
                            selectedDivision.remove(divisionlist.get(checkedId));
                        }

                    }
                });
                break;
        }

        // Keeps the soft keyboard hidden when the screen opens, even though the layout holds a
        // text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }


    /**
     * Bound from the layout as a click handler (it takes a View); it shows the loading text in the
     * student box, which the success handler then clears, and starts the search.
     */
    public void onSearch(View v){
        AutoCompleteTextView txtViewStudentName = (AutoCompleteTextView) findViewById(R.id.txtViewStudentName);
        txtViewStudentName.setText(getString(R.string.loading));
        dbStudentList();
    }


    /**
     * Hands the same session key and searchType to ScanActivity so that the scanned student can
     * follow the same flow; bookid is added only when the issue-book case has set it.
     */
    public void onScan(View v){
        Intent scanIntent = new Intent(SearchStudentsActivity.this, ScanActivity.class);
        scanIntent.putExtra("apikey", apikey);
        scanIntent.putExtra("searchtype", searchType);
        if (!bookid.equals("")){
            scanIntent.putExtra("bookid", bookid);
        }
        startActivity(scanIntent);
    }


    /**
     *  Search Student
     */

    public void dbStudentList(){

        /**  Show progress dialog  */
        final ProgressDialog progressDialog = new ProgressDialog(SearchStudentsActivity.this);
        // The dialog is dismissed by both the success and the error listener, so every reply
        // leaves the screen usable again.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // Uses the activity's single queue; the local name shadows the field but refers to the
        // same object.
        RequestQueue requestQueue = getRequestQueue();
        // POSTs the filters to searchStudents_v1.php under restapipath; Volley delivers both
        // listeners on the main thread, which is why they can touch views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "students/searchStudents_v1.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        /**  Dismiss progress dialog  */
                        progressDialog.dismiss();

                        // Looked up again inside the callback; this local is captured by the click
                        // listeners set below.
                        AutoCompleteTextView txtViewStudentName = (AutoCompleteTextView) findViewById(R.id.txtViewStudentName);
                        ImageView imgStudentNameArrow = (ImageView) findViewById(R.id.imgStudentNameArrow);
                        ArrayList<String> studentList = new ArrayList<>();

                        //  Clearing TextView Student Name & Resetting Adapter
                        txtViewStudentName.setText("");
                        // Swapping in an empty adapter first means results from an earlier search
                        // disappear even when parsing fails below.
                        txtViewStudentName.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.layout_autocomplete, GlobalConstants.emptyStringArray));

                        //Begin JSON parsing
                        try{

                            JSONObject jsonObject;
                            JSONArray jsonArray;
                            jsonObject = new JSONObject(response.toString());
                            // success codes handled: 1 means results, 2 no match, 999 an expired
                            // session, and anything else an error; a missing key throws into the
                            // catch.
                            int operationresult=jsonObject.getInt("success");

                            if(operationresult==1) {

                                //  FETCHING STUDENT LIST JSON ARRAY OBJECT
                                jsonArray = jsonObject.getJSONArray("studentlist");

                                //  POPULATING STUDENT LIST ARRAY
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each studentdata string is shown as it is and is later split
                                    // on " - ", so the expected form is name, separator, id, as in
                                    // "NAME - 17".
                                    studentList.add(jsonArray.getJSONObject(i).getString("studentdata"));
                                }

                                //  PLACED STUDENT LIST ARRAY INTO AUTOCOMPLETETEXTVIEW
                                txtViewStudentName.setHint(getString(R.string.studentsfound, jsonArray.length()));
                                TextView txtViewStudentNameTitle = (TextView) findViewById(R.id.txtViewStudentNameTitle);
                                txtViewStudentNameTitle.setText(getString(R.string.selectanystudent));
                                // The adapter filters this array as the user types in the box.
                                String[] arrayStudentList = studentList.toArray(new String[studentList.size()]);
                                txtViewStudentName.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.layout_autocomplete, arrayStudentList));

                                //  ON CLICK OF TEXTVIEW OR DROP DOWN ARROW, DROP DOWN LIST
                                txtViewStudentName.setOnClickListener(new View.OnClickListener() {
                                    // Opening the list on click lets the user browse every result
                                    // without typing, since the box is empty after a search.
                                    @Override
                                    public void onClick(View view) {
                                        txtViewStudentName.showDropDown();
                                    }
                                });

                                // The arrow image is a second tap target for the same drop-down.
                                imgStudentNameArrow.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        txtViewStudentName.showDropDown();
                                    }
                                });

                                //  ONITEMCLICK OF AUTOCOMPLETE
                                txtViewStudentName.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View arg1, int position,long arg3) {

                                        // Reads from the adapter, which may be filtered; a null
                                        // item makes the click do nothing.
                                        Object listitem = parent.getItemAtPosition(position);
                                        if (listitem != null) {

                                            // For "NAME - 17", index 0 is the name and index 1 the
                                            // id; text without the separator makes index 1 throw,
                                            // and the catch below reports it as a fatal error.
                                            String studentdata[] = listitem.toString().split(" - ");

                                            try {

                                                AutoCompleteTextView txtViewStudentName = (AutoCompleteTextView) findViewById(R.id.txtViewStudentName);
                                                // Clears the box, so coming back to this screen
                                                // shows it empty while the results stay in the
                                                // adapter.
                                                txtViewStudentName.setText("");

                                                studentid=studentdata[1];
                                                studentname=studentdata[0];

                                                // Each case starts its own screen with the picked id
                                                // and name plus apikey; the message case renames
                                                // them chateeid and chateename, house points uses
                                                // pointsid, pointsname and idtype, and issue-book
                                                // stays here to confirm.
                                                switch (searchType){
                                                    case "searchtypestudentdetails":
                                                        outIntent = new Intent(SearchStudentsActivity.this, StudentDetailsActivity.class);
                                                        outIntent.putExtra("studentid", studentid);
                                                        outIntent.putExtra("studentname", studentname);
                                                        outIntent.putExtra("apikey", apikey);
                                                        startActivity(outIntent);
                                                        break;

                                                    case "searchtypestudentattendance":
                                                        outIntent = new Intent(SearchStudentsActivity.this, StudentAttendanceActivity.class);
                                                        outIntent.putExtra("studentid", studentid);
                                                        outIntent.putExtra("studentname", studentname);
                                                        outIntent.putExtra("apikey", apikey);
                                                        startActivity(outIntent);
                                                        break;

                                                    case "searchtypemessagetoparents":
                                                        outIntent = new Intent(SearchStudentsActivity.this, ChatActivity.class);
                                                        outIntent.putExtra("chateeid", studentid);
                                                        outIntent.putExtra("chateename", studentname);
                                                        outIntent.putExtra("apikey", apikey);
                                                        startActivity(outIntent);
                                                        break;

                                                    case "searchtypestudentlocation":
                                                        outIntent = new Intent(SearchStudentsActivity.this, StudentTrackerActivity.class);
                                                        outIntent.putExtra("studentid", studentid);
                                                        outIntent.putExtra("studentname", studentname);
                                                        outIntent.putExtra("apikey", apikey);
                                                        startActivity(outIntent);
                                                        break;

                                                    case "searchtypestudentfeepayment":
                                                        outIntent = new Intent(SearchStudentsActivity.this, FeePaymentActivity.class);
                                                        outIntent.putExtra("studentid", studentid);
                                                        outIntent.putExtra("studentname", studentname);
                                                        outIntent.putExtra("apikey", apikey);
                                                        startActivity(outIntent);
                                                        break;

                                                    case "searchtypestudentaddremovefees":
                                                        outIntent = new Intent(SearchStudentsActivity.this, AddRemoveFeesActivity.class);
                                                        outIntent.putExtra("studentid", studentid);
                                                        outIntent.putExtra("studentname", studentname);
                                                        outIntent.putExtra("apikey", apikey);
                                                        startActivity(outIntent);
                                                        break;

                                                    case "searchtypestudentresults":
                                                        outIntent = new Intent(SearchStudentsActivity.this, ViewResultsActivity.class);
                                                        outIntent.putExtra("studentid", studentid);
                                                        outIntent.putExtra("studentname", studentname);
                                                        outIntent.putExtra("apikey", apikey);
                                                        startActivity(outIntent);
                                                        break;

                                                    case "searchtypehousepoints":
                                                        outIntent = new Intent(SearchStudentsActivity.this, GiveHousePointsActivity.class);

                                                        // That screen takes a generic id and name, with
                                                        // idtype marking them as a student's.
                                                        outIntent.putExtra("pointsid", studentid);
                                                        outIntent.putExtra("pointsname", studentname);
                                                        outIntent.putExtra("idtype", "idtypestudent");

                                                        outIntent.putExtra("apikey", apikey);
                                                        startActivity(outIntent);
                                                        break;

                                                    case "searchtypestudentissuebook":
                                                        // Kept in a field because dbIssueBook's getParams
                                                        // reads it when the request is built, after the
                                                        // dialog closes.
                                                        selectedStudentID=studentid;
                                                        AlertDialog.Builder bookIssuebuilder = new AlertDialog.Builder(SearchStudentsActivity.this);
                                                        bookIssuebuilder.setMessage(getString(R.string.areyousureissuebook, studentname));
                                                        // Not cancelable, so only Yes or No can close the
                                                        // dialog; No does nothing else.
                                                        bookIssuebuilder.setCancelable(false);
                                                        bookIssuebuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The book is issued only after this confirmation.
                                                                dbIssueBook();
                                                            }
                                                        });
                                                        bookIssuebuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                            }
                                                        });
                                                        AlertDialog bookIssueAlert = bookIssuebuilder.create();
                                                        bookIssueAlert.show();
                                                        break;

                                                    case "searchtypebusallocation":
                                                        outIntent = new Intent(SearchStudentsActivity.this, BusAllocationActivity.class);
                                                        outIntent.putExtra("studentid", studentid);
                                                        outIntent.putExtra("studentname", studentname);
                                                        outIntent.putExtra("apikey", apikey);
                                                        startActivity(outIntent);
                                                        break;

                                                    // Other types do nothing on a pick.
                                                    default:
                                                }

                                            } catch (Exception e) {
                                                // Catches the split failure above as well as any
                                                // exception while starting the target screen.
                                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                                            }
                                        }
                                    }
                                });

                                // This info toast repeats the count already shown in the hint.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.studentsfound, jsonArray.length()),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT, Gravity.CENTER);

                            }
                            else if(operationresult==2){   //  NO RECORD FOUND
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.nodatafound),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT, Gravity.CENTER);
                                // The hint shows zero while the adapter stays the empty one set
                                // above.
                                txtViewStudentName.setHint(getString(R.string.studentsfound, 0));
                            }
                            else if(operationresult==999){   //  INVALID SESSION
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                                // Same invalid-session handling as onCreate: clear the task and go
                                // to login.
                                finishAffinity();
                                startActivity(new Intent(SearchStudentsActivity.this, LoginActivity.class));
                            }
                            else{
                                // Any other code shows the generic error and leaves the screen
                                // open for another search.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                            // Covers a body that is not JSON and missing keys, such as a response
                            // with success 1 but no studentlist.
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }

                    }

                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        /**  Dismiss progress dialog  */
                        progressDialog.dismiss();

                        // A timeout means no reply within the 15 seconds set below, since no retry
                        // is made; NoConnectionError means the device could not connect; every
                        // other failure gets the generic message.
                        if (error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if (error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }

                    }
                }){
            // Each filter becomes single-quoted values joined by commas, taken from the selections
            // when there are any and from the whole list otherwise. Example: selections [X, Y]
            // give 'X','Y', and no selection with list [X, Z] gives 'X','Z'.
            @Override
            protected Map<String,String> getParams(){

                String strMediumList, strStandardList, strDivisionList;

                Map<String,String> params = new HashMap<String, String>();

                // Fetching list of selected Medium
                if(selectedMedium.size()==0){
                    // get(0) cannot fail here, because onCreate finishes the screen when any
                    // filter list is empty.
                    strMediumList = "'"+mediumlist.get(0)+"'";
                    for(int i=1; i<mediumlist.size(); i++){
                        strMediumList = strMediumList + ",'"+mediumlist.get(i)+"'";
                    }
                }
                else{
                    strMediumList = "'"+selectedMedium.get(0)+"'";
                    for(int i=1; i<selectedMedium.size(); i++){
                        strMediumList = strMediumList + ",'"+selectedMedium.get(i)+"'";
                    }
                }

                // Fetching list of selected Standard
                if(selectedStandard.size()==0){
                    // Standards follow the same rule: the selection when there is one, otherwise
                    // every standard.
                    strStandardList = "'"+standardlist.get(0)+"'";
                    for(int i=1; i<standardlist.size(); i++){
                        strStandardList = strStandardList + ",'"+standardlist.get(i)+"'";
                    }
                }
                else{
                    strStandardList = "'"+selectedStandard.get(0)+"'";
                    for(int i=1; i<selectedStandard.size(); i++){
                        strStandardList = strStandardList + ",'"+selectedStandard.get(i)+"'";
                    }
                }

                // Fetching list of selected Division
                if(selectedDivision.size()==0){
                    // Divisions follow the same rule; a one-value list sends its value whether or
                    // not anything is toggled.
                    strDivisionList = "'"+divisionlist.get(0)+"'";
                    for(int i=1; i<divisionlist.size(); i++){
                        strDivisionList = strDivisionList + ",'"+divisionlist.get(i)+"'";
                    }
                }
                else{
                    strDivisionList = "'"+selectedDivision.get(0)+"'";
                    for(int i=1; i<selectedDivision.size(); i++){
                        strDivisionList = strDivisionList + ",'"+selectedDivision.get(i)+"'";
                    }
                }

                // Session fields go with every call; the server answers 999 when it rejects them.
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);

                params.put("medium",strMediumList);
                params.put("standard",strStandardList);
                params.put("division",strDivisionList);

                return params;

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                // Matches the form encoding Volley uses for the map returned by getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };

        // 15000 ms for the single attempt, because 0 retries means the backoff multiplier never
        // applies.
        int socketTimeout =15000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        // The request runs on Volley's worker threads, and its listeners are called back on the
        // main thread.
        requestQueue.add(stringRequest);

    }


    /**
     *  ISSUE BOOK to SELECTED STUDENT
     */

    public void dbIssueBook(){

        /**  Show progress dialog  */
        final ProgressDialog progressDialog = new ProgressDialog(SearchStudentsActivity.this);
        // Same dialog handling as dbStudentList: both listeners dismiss it.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        RequestQueue requestQueue = getRequestQueue();
        // POSTs the picked student and the book to issueBook_v1.php; this endpoint has no no-data
        // code, only 1, 999 or failure.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "library/issueBook_v1.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        /**  Dismiss progress dialog  */
                        progressDialog.dismiss();

                        //Begin JSON parsing
                        try{
                            JSONObject jsonObject;
                            jsonObject = new JSONObject(response.toString());
                            int operationresult=jsonObject.getInt("success");

                            if(operationresult==1) {  //  SUCCESS

                                new CustomToast().showToast(getApplicationContext(), getString(R.string.bookissued),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT, Gravity.CENTER);
                                // Success closes this search screen and returns to the screen that
                                // launched it.
                                finish();
                            }
                            else if(operationresult==999){  //  INVALID SESSION

                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                                // Invalid session clears the task and opens login, as in onCreate
                                // and the search reply.
                                finishAffinity();
                                startActivity(new Intent(SearchStudentsActivity.this, LoginActivity.class));
                            }
                            else{   //  FAILURE

                                // On any other code the screen stays open, so the user can pick
                                // again.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                            // A body that is not JSON, or one without success, lands here.
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }

                    }

                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        /**  Dismiss progress dialog  */
                        progressDialog.dismiss();

                        // Errors are sorted exactly as for the search request.
                        if (error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if (error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }

                    }
                }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();

                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                // issueid carries selectedStudentID, which is set just before the confirmation
                // dialog.
                params.put("issueid", selectedStudentID);
                // The bookid comes from the launching intent and was read in onCreate's issue-book
                // case.
                params.put("bookid", bookid);

                return params;

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };

        // Same single attempt of 15 seconds as the search request.
        int socketTimeout =15000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);

    }


    /**
     * Lazily creates one queue per activity instance, so both requests share it; all callers run
     * on the main thread.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(SearchStudentsActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check is needed when no request was made, because the queue exists only after the
        // first one; stopping it ends its worker threads.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the title bar menu whose action_home item is handled below.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The Up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_home:
                // Clears the task and opens the home screen with the session key; the break then
                // falls through to the super call, whose result is returned.
                finishAffinity();
                Intent homeIntent = new Intent(SearchStudentsActivity.this, HomeActivity.class);
                homeIntent.putExtra("apikey", apikey);
                startActivity(homeIntent);
                break;

        }

        // Items not matched above, and action_home after its break, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
