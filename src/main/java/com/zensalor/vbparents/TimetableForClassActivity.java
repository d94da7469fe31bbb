/*
 * Shows one day's timetable for a chosen medium, standard and division, fetched from a server, and
 * lets the user open a period in an editor activity or remove a custom period. onCreate checks the
 * session and access rights stored in the Login preferences, builds a single-select toggle group
 * for each of the three lists that has more than one entry, and wires date and time pickers that
 * fill read-only fields. Once all three selections hold a value, onViewTimeTable and onResume call
 * dbTimeTableForClass, which posts the selection and date and draws one card per returned period
 * into llTimeTable. A custom card's delete dialog stores that card's times in fields, and
 * dbDeleteCustomTimeTable posts them and then reloads the list. Both requests go through one
 * lazily built Volley queue that onDestroy stops.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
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
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.LabelToggle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state lives in fields. The three selected lists are read when a request is sent and when an
 * editor is launched, and each of those reads only index 0.
 */
public class TimetableForClassActivity extends AppCompatActivity {
    /**
     * Launch intent; only its apikey extra is read.
     */
    Intent inIntent;
    /**
     * apikey comes from the launch intent and is passed on to every editor and home intent.
     * userid, instituteid and restapipath come from the Login preferences. paramStartTime and
     * paramEndTime carry a custom row's times from its confirm dialog to the delete request's
     * getParams.
     */
    String apikey = "", userid = "", instituteid, paramStartTime = "", paramEndTime = "";
    String restapipath;
    /**
     * Set true the first time all three selections hold a value, and never set back to false in
     * this class; it gates fetching in onViewTimeTable and onResume.
     */
    Boolean selectionsActive = false;
    /**
     * Choices parsed from the configvalue fields of the stored JSON arrays, in stored order. A
     * toggle's view id is its index in the matching list.
     */
    ArrayList<String> mediumlist = new ArrayList<String>();
    ArrayList<String> standardlist = new ArrayList<String>();
    ArrayList<String> divisionlist = new ArrayList<String>();
    /**
     * Names the user is allowed to use. onCreate looks for this class's simple name here, and card
     * drawing looks for DeleteTimetableFunction.
     */
    ArrayList<String> activityaccesslist = new ArrayList<String>();
    /**
     * Each selected list works as a one-value holder. A toggle listener clears it and adds one
     * item, or onCreate points it at the source list when that list has exactly one entry.
     */
    List<String> selectedMedium = new ArrayList<>();
    List<String> selectedStandard = new ArrayList<>();
    List<String> selectedDivision = new ArrayList<>();
    /**
     * Holds the most recently built date dialog; a new one replaces it on every tap of the date
     * field.
     */
    DatePickerDialog picker;
    /**
     * Created on first use by getRequestQueue and stopped in onDestroy.
     */
    private RequestQueue requestQueue;
    /**
     * Every timetable fetch increments this counter, and a reply draws cards only if its captured
     * number still equals the counter. Example: two taps give seq 1 and then 2; if reply 1 arrives
     * later, it sees fetchSeq 2 and is dropped, so it cannot append rows after the newer fetch.
     */
    int fetchSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timetable_for_class);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.timetableforclass));

        inIntent = getIntent();
        // A missing apikey extra leaves apikey null, which the session check below catches.
        apikey = inIntent.getStringExtra("apikey");

        // The Login preferences supply the session values and the JSON lists parsed below.
        // restapipath is the prefix joined to each endpoint path in the requests.
        SharedPreferences prefsLogin = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = prefsLogin.getString("userid", null);
        instituteid = prefsLogin.getString("instituteid", null);
        restapipath = prefsLogin.getString("restapipath", null);
        // A missing userid or a missing or empty apikey sends the user back to login with the task
        // cleared.
        if(userid == null || apikey == null || "".equals(apikey)){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            Intent actIntent = new Intent(TimetableForClassActivity.this, LoginActivity.class);
            startActivity(actIntent);
            // Returning here keeps the rest of onCreate from building views for an ended session.
            return;
        }

        // Any exception while reading or parsing the stored access list goes to the catch below
        // and is handled the same way as a missing permission.
        try {
            // Each array element is an object whose configvalue string is one allowed name.
            JSONArray activityaccessarray = new JSONArray(prefsLogin.getString("activityaccesslist", null));
            for (int i = 0; i < activityaccessarray.length(); i++) {
                JSONObject obj = activityaccessarray.getJSONObject(i);
                activityaccesslist.add(obj.getString("configvalue"));
            }

            //Check if the activity is allowed
            if(!activityaccesslist.contains(this.getClass().getSimpleName())){
                new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }

        //Set Font
        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

        //Create Medium
        try {
            // A missing or malformed medium list is only printed, which leaves mediumlist empty,
            // so the size check below then reports not authorized.
            JSONArray mediumarray = new JSONArray(prefsLogin.getString("mediumlist", null));
            for (int i = 0; i < mediumarray.length(); i++) {
                JSONObject obj = mediumarray.getJSONObject(i);
                mediumlist.add(obj.getString("configvalue"));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        //Check size of mediumlist, if zero, no authorization
        if (mediumlist.size()==0){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
        else {
            //Check size of mediumlist, if greater than 1,
            //mark 'select' and let person select medium
            if (mediumlist.size() > 1) {
                // The title and toggles are added in code to the layout's medium container; with
                // exactly one medium nothing is added there.
                LinearLayout toggleLayout = findViewById(R.id.linearLayoutMedium);
                TextView textViewSelectMedium = new TextView(this);
                LinearLayout.LayoutParams toggleTextviewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The top margin is the title-margin dimension. Padding is that same dimension
                // horizontally and half of it vertically.
                toggleTextviewParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                textViewSelectMedium.setLayoutParams(toggleTextviewParams);
                textViewSelectMedium.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
                textViewSelectMedium.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                textViewSelectMedium.setTextColor(Color.WHITE);
                textViewSelectMedium.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textViewSelectMedium.setText(getString(R.string.selectmedium));
                textViewSelectMedium.setTypeface(typeface, Typeface.BOLD);
                toggleLayout.addView(textViewSelectMedium);

                //Medium Toggle Buttons
                final SingleSelectToggleGroup ssgToggle = new SingleSelectToggleGroup(this);
                for (int i=0; i<mediumlist.size(); i++){
                    LabelToggle toggleButton = new LabelToggle(this);
                    toggleButton.setText(mediumlist.get(i));
                    // The view id is set to the list index so the listener can map checkedId
                    // straight back with mediumlist.get(checkedId). Ids 0 to n-1 repeat across the
                    // three groups, and each listener indexes only its own list.
                    toggleButton.setId(i);
                    toggleButton.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                    toggleButton.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    toggleButton.getTextView().setTypeface(typeface, Typeface.BOLD);
                    toggleButton.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                    ssgToggle.addView(toggleButton);
                }
                toggleLayout.addView(ssgToggle);

                //Toggle button listener
                ssgToggle.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        // Clearing first keeps the list at exactly one value after every change.
                        // Afterwards the shown cards are removed, because they belong to the
                        // previous medium, and nothing is fetched until the view button is pressed
                        // again.
                        selectedMedium.clear();
                        selectedMedium.add(mediumlist.get(checkedId));
                        //Show custom timetable section once medium, standard and division are selected
                        if(selectedMedium.size() > 0 && selectedStandard.size() > 0 && selectedDivision.size() >0){
                            selectionsActive = true;
                            findViewById(R.id.llAddCustomTimeTable).setVisibility(View.VISIBLE);
                        }
                        ((LinearLayout) findViewById(R.id.llTimeTable)).removeAllViews();
                    }
                });
            }
            else{
                // Aliasing the one-entry source list means selectedMedium already holds that
                // single value, and no toggle is shown for it.
                selectedMedium = mediumlist;
            }
        }

        //Create Standard
        try {
            // Built the same way as the medium section: a parse failure leaves the list empty,
            // which then leads to not authorized.
            JSONArray standardarray = new JSONArray(prefsLogin.getString("standardlist", null));
            for (int i = 0; i < standardarray.length(); i++) {
                JSONObject obj = standardarray.getJSONObject(i);
                standardlist.add(obj.getString("configvalue"));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        //Check size of standardlist, if zero, no authorization
        if (standardlist.size()==0){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
        else {
            //Check size of standardlist, if greater than 1,
            //mark 'select' and let person select standard
            if (standardlist.size() > 1) {
                // The standard title and toggles go into their own container, which stays empty
                // when there is only one standard.
                LinearLayout toggleLayout = findViewById(R.id.linearLayoutStandard);
                TextView textViewSelectStandard = new TextView(this);
                LinearLayout.LayoutParams toggleTextviewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                toggleTextviewParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                textViewSelectStandard.setLayoutParams(toggleTextviewParams);
                textViewSelectStandard.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
                textViewSelectStandard.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                textViewSelectStandard.setTextColor(Color.WHITE);
                textViewSelectStandard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textViewSelectStandard.setText(getString(R.string.selectstandard));
                textViewSelectStandard.setTypeface(typeface, Typeface.BOLD);
                toggleLayout.addView(textViewSelectStandard);

                //Standard Toggle Buttons
                SingleSelectToggleGroup ssgToggle = new SingleSelectToggleGroup(this);
                for (int i=0; i<standardlist.size(); i++){
                    LabelToggle labelToggle = new LabelToggle(this);
                    labelToggle.setText(standardlist.get(i));
                    // The view id is the index into standardlist, and the listener below relies on
                    // it.
                    labelToggle.setId(i);
                    labelToggle.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                    labelToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    labelToggle.getTextView().setTypeface(typeface, Typeface.BOLD);
                    labelToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                    ssgToggle.addView(labelToggle);
                }
                toggleLayout.addView(ssgToggle);

                //Toggle button listener
                ssgToggle.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        // The selection is replaced rather than added to, and the shown cards are
                        // cleared for the new standard.
                        selectedStandard.clear();
                        selectedStandard.add(standardlist.get(checkedId));
                        //Show custom timetable section once medium, standard and division are selected
                        if(selectedMedium.size() > 0 && selectedStandard.size() > 0 && selectedDivision.size() >0){
                            selectionsActive = true;
                            findViewById(R.id.llAddCustomTimeTable).setVisibility(View.VISIBLE);
                        }
                        ((LinearLayout) findViewById(R.id.llTimeTable)).removeAllViews();
                    }
                });
            }
            else{
                // With one standard, the selection is that list itself.
                selectedStandard = standardlist;
            }
        }

        //Create Division
        try {
            // The division list follows the same parse, size check and toggle pattern as medium
            // and standard.
            JSONArray divisionarray = new JSONArray(prefsLogin.getString("divisionlist", null));
            for (int i = 0; i < divisionarray.length(); i++) {
                JSONObject obj = divisionarray.getJSONObject(i);
                divisionlist.add(obj.getString("configvalue"));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        //Check size of divisionlist, if zero, no authorization
        if (divisionlist.size()==0){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
        else {
            //Check size of divisionlist, if greater than 1,
            //mark 'select' and let person select division
            if (divisionlist.size() > 1) {
                // The division toggles are only built when more than one division is allowed.
                LinearLayout toggleLayout = findViewById(R.id.linearLayoutDivision);
                TextView textViewSelectDivision = new TextView(this);
                LinearLayout.LayoutParams toggleTextviewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                toggleTextviewParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                textViewSelectDivision.setLayoutParams(toggleTextviewParams);
                textViewSelectDivision.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
                textViewSelectDivision.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                textViewSelectDivision.setTextColor(Color.WHITE);
                textViewSelectDivision.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textViewSelectDivision.setText(getString(R.string.selectdivision));
                textViewSelectDivision.setTypeface(typeface, Typeface.BOLD);
                toggleLayout.addView(textViewSelectDivision);

                //Division Toggle Buttons
                final SingleSelectToggleGroup ssgToggle = new SingleSelectToggleGroup(this);
                for (int i=0; i<divisionlist.size(); i++){
                    LabelToggle labelToggle = new LabelToggle(this);
                    labelToggle.setText(divisionlist.get(i));
                    // The view id is the index into divisionlist, and the listener below relies on
                    // it.
                    labelToggle.setId(i);
                    labelToggle.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                    labelToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    labelToggle.getTextView().setTypeface(typeface, Typeface.BOLD);
                    labelToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                    ssgToggle.addView(labelToggle);
                }
                toggleLayout.addView(ssgToggle);

                //Toggle button listener
                ssgToggle.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        // The selection keeps a single value, and the old cards are removed
                        // because they were for another division.
                        selectedDivision.clear();
                        selectedDivision.add(divisionlist.get(checkedId));
                        //Show custom timetable section once medium, standard and division are selected
                        if(selectedMedium.size() > 0 && selectedStandard.size() > 0 && selectedDivision.size() >0){
                            selectionsActive = true;
                            findViewById(R.id.llAddCustomTimeTable).setVisibility(View.VISIBLE);
                        }
                        ((LinearLayout) findViewById(R.id.llTimeTable)).removeAllViews();
                    }
                });
            }
            else{
                // With one division, the selection is that list itself; the check at the end of
                // onCreate may then enable the screen at once.
                selectedDivision = divisionlist;
            }
        }

        //Date
        EditText editTxtDate = findViewById(R.id.editTxtDate);
        // TYPE_NULL stops the soft keyboard from opening, so the field changes only through the
        // date picker.
        editTxtDate.setInputType(InputType.TYPE_NULL);
        // Each tap builds a new dialog that opens on today, not on the date already in the field.
        editTxtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar cldrPicker = Calendar.getInstance();
                int day = cldrPicker.get(Calendar.DAY_OF_MONTH);
                int month = cldrPicker.get(Calendar.MONTH);
                int year = cldrPicker.get(Calendar.YEAR);
                picker = new DatePickerDialog(TimetableForClassActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // month is zero-based, so month+1 is written, and month and day are both
                        // zero-padded to two digits. For example, month 2 and day 7 give
                        // year-03-07, which matches the yyyy-MM-dd default set below.
                        String datestring=year+"-";
                        if(month+1<10){
                            datestring=datestring+"0"+(month+1)+"-";
                        }else{
                            datestring=datestring+(month+1)+"-";
                        }
                        if(dayOfMonth<10){
                            datestring=datestring+"0"+dayOfMonth;
                        }else{
                            datestring=datestring+dayOfMonth;
                        }
                        // The shown cards belong to the previous date, so the container is
                        // emptied; a refetch happens only on the view button or in onResume.
                        editTxtDate.setText(datestring);
                        ((LinearLayout) findViewById(R.id.llTimeTable)).removeAllViews();
                    }
                }, year, month, day);
                picker.show();
            }
        });
        //Set default value and date
        final Calendar cldr = Calendar.getInstance();
        // Locale.US keeps the default in the same ASCII yyyy-MM-dd form the picker writes. The
        // requests send this text as scheduledate and daydate.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        editTxtDate.setText(formatter.format(cldr.getTime()));

        //Start Time
        EditText editTxtStartTime = findViewById(R.id.editTxtStartTime);
        // The field stays empty until a time is picked, and onAddCustomTimeTable rejects a blank
        // start or end.
        editTxtStartTime.setInputType(InputType.TYPE_NULL);
        editTxtStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog mTimePicker;
                // The dialog opens at 00:00 in 12-hour mode, because the last argument false is
                // the is24HourView flag.
                mTimePicker = new TimePickerDialog(TimetableForClassActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                        Calendar c = Calendar.getInstance();
                        // Only the hour and minute are used; the date parts are set to zero and
                        // never shown. With picker values 14 and 5, 'hh:mm aa' gives 02:05 PM.
                        c.set(0, 0, 0, selectedHour, selectedMinute);
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.US);
                        editTxtStartTime.setText(sdf.format(c.getTime()));
                    }
                }, 0, 0, false);
                mTimePicker.show();
            }
        });

        //End Time
        EditText editTxtEndTime = findViewById(R.id.editTxtEndTime);
        editTxtEndTime.setInputType(InputType.TYPE_NULL);
        editTxtEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog mTimePicker;
                // The end-time dialog mirrors the start-time one, so both fields hold the same
                // format.
                mTimePicker = new TimePickerDialog(TimetableForClassActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                        Calendar c = Calendar.getInstance();
                        c.set(0, 0, 0, selectedHour, selectedMinute);
                        // Using the same pattern as the start time lets onAddCustomTimeTable parse
                        // both with one formatter.
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.US);
                        editTxtEndTime.setText(sdf.format(c.getTime()));
                    }
                }, 0, 0, false);
                mTimePicker.show();
            }
        });

        // Keeps the keyboard hidden when the screen opens, since every field here is filled by a
        // picker or a toggle.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Single-entry lists build no toggles, so the selections may already be complete
        if(selectedMedium.size() > 0 && selectedStandard.size() > 0 && selectedDivision.size() >0){
            selectionsActive = true;
            findViewById(R.id.llAddCustomTimeTable).setVisibility(View.VISIBLE);
        }
    }

    //View Time Table Button
    public void onViewTimeTable(View view){
        // selectionsActive becomes true once all three selections hold a value (from a toggle
        // listener, or at the end of onCreate when each list has a single entry).
        if (selectionsActive){
            ((LinearLayout) findViewById(R.id.llTimeTable)).removeAllViews();
            // The container has just been cleared, so the reply's cards replace the old ones
            // instead of following them.
            dbTimeTableForClass();
        }
        else {
            // Reached while at least one of medium, standard or division has not yet been chosen.
            new CustomToast().showToast(getApplicationContext(),getString(R.string.mandatoryfields),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
        }
    }

    //Add Custom Time Table Button
    public void onAddCustomTimeTable(View view){
        //StartTime and EndTime Empty
        EditText editTxtStartTime =  findViewById(R.id.editTxtStartTime);
        EditText editTxtEndTime =  findViewById(R.id.editTxtEndTime);

        // Both times must be picked before their order is checked.
        if(editTxtStartTime.getText().toString().equals("") || editTxtEndTime.getText().toString().equals("")) {
            new CustomToast().showToast(getApplicationContext(),getString(R.string.blankstartendtime),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT, Gravity.CENTER);
        }
        else {
            //Check if Start Time is more than the End Time
            try {
                // 'hh:mm a' reads the text the pickers wrote. Both parsed values fall on the same
                // base day, so subtracting them gives the span in milliseconds. Example: 09:00 AM
                // to 08:30 AM gives -1800000 and is rejected; equal times give 0 and are rejected
                // as well.
                SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
                Date starttime = format.parse(editTxtStartTime.getText().toString());
                Date endtime = format.parse(editTxtEndTime.getText().toString());
                long difference = endtime.getTime() - starttime.getTime();

                if (difference<=0){
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.starttimemorethanendtime),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT, Gravity.CENTER);
                    return;
                }
            }
            catch (Exception ex) {
                // A parse failure is only printed, and the editor still opens with the raw field
                // text.
                ex.printStackTrace();
            }
            // Opens the editor for a new custom entry, passing the picked times, the three single
            // selections, the date field and timetabletype timetabletypecustom.
            Intent actIntent = new Intent(TimetableForClassActivity.this, AddUpdateTimetableActivity.class);
            actIntent.putExtra("apikey", apikey);
            actIntent.putExtra("starttime", ((EditText) findViewById(R.id.editTxtStartTime)).getText().toString());
            actIntent.putExtra("endtime", ((EditText) findViewById(R.id.editTxtEndTime)).getText().toString());
            actIntent.putExtra("medium", selectedMedium.get(0));
            actIntent.putExtra("standard", selectedStandard.get(0));
            actIntent.putExtra("division", selectedDivision.get(0));
            actIntent.putExtra("timetabletype", "timetabletypecustom");
            EditText editTxtDate = findViewById(R.id.editTxtDate);
            actIntent.putExtra("daydate", editTxtDate.getText().toString());
            startActivity(actIntent);
        }
    }

    //Get Time Table For Class
    public void dbTimeTableForClass(){
        // Each fetch shows its own progress dialog. Both the success listener and the error
        // listener dismiss it first, and the success listener does so even for a stale reply.
        final ProgressDialog progressInitializingList = new ProgressDialog(this);
        progressInitializingList.setMessage(getString(R.string.loading));
        progressInitializingList.show();

        RequestQueue queue = getRequestQueue();
        // Pre-increment makes this fetch's number the newest one; the success listener compares
        // against it.
        final int seq = ++fetchSeq;
        // A form POST to the timetable endpoint under restapipath; the body comes from getParams
        // below.
        StringRequest postRequest = new StringRequest(Request.Method.POST, restapipath+"timetable/getTimetableForClass_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressInitializingList.dismiss();
                        // A stale reply is dropped after its dialog is closed, so only the latest
                        // fetch draws cards.
                        if(seq != fetchSeq)
                            return;

                        try{
                            // The reply is a JSON object whose integer success code picks the
                            // branch: 1 means rows, 2 means none found, 999 means the session
                            // ended, and anything else is a general error. Bad JSON or a missing
                            // key lands in the catch and shows the general error.
                            JSONObject serverobj = new JSONObject(response.toString());
                            int success = serverobj.getInt("success");
                            if(success==1){
                                Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
                                // Each array element describes one period. Every key is read with
                                // getString, so a missing key stops the loop, leaves the cards
                                // drawn so far on screen and shows the general error.
                                final JSONArray timetablearray = serverobj.getJSONArray("timetable");
                                LinearLayout linearLayoutTimeTable = findViewById(R.id.llTimeTable);
                                for (int i = 0; i <timetablearray.length(); i++){
                                    // These values are final so that the delete dialog and the
                                    // card click listener created in this iteration keep this
                                    // row's own data.
                                    final String starttime = timetablearray.getJSONObject(i).getString("formattedstarttime");
                                    final String endtime = timetablearray.getJSONObject(i).getString("formattedendtime");
                                    final String subjectname = timetablearray.getJSONObject(i).getString("subjectname");
                                    final String teacherid = timetablearray.getJSONObject(i).getString("teacherid");
                                    final String teacher = timetablearray.getJSONObject(i).getString("teacher");
                                    final String coteacherid = timetablearray.getJSONObject(i).getString("coteacherid");
                                    final String coteacher = timetablearray.getJSONObject(i).getString("coteacher");
                                    final String onlinelink = timetablearray.getJSONObject(i).getString("onlineteachinglink");
                                    final String custom = timetablearray.getJSONObject(i).getString("custom");
                                    final String online = timetablearray.getJSONObject(i).getString("online");

                                    // The card gets the title margin above and below. The variable
                                    // is then pointed at a fresh, margin-free params object that
                                    // the card's text views share.
                                    LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    layout_params.setMargins(0,(int) getResources().getDimension(R.dimen.search_options_title_margin),0,(int) getResources().getDimension(R.dimen.search_options_title_margin));
                                    final LinearLayout linearLayout = new LinearLayout(getApplicationContext());
                                    linearLayout.setLayoutParams(layout_params);
                                    layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                                    // A row whose custom flag equals Y uses the custom timetable
                                    // colour, and every other row uses the primary colour. The
                                    // same flag decides below whether a delete button is added.
                                    if(custom.equals("Y")) {
                                        linearLayout.setBackgroundColor(ContextCompat.getColor(TimetableForClassActivity.this.getApplicationContext(), R.color.customtimetablecolor));
                                    }
                                    else {
                                        linearLayout.setBackgroundColor(ContextCompat.getColor(TimetableForClassActivity.this.getApplicationContext(), R.color.colorPrimary));
                                    }

                                    //Timetable time
                                    final TextView textViewTimeTableTime = new TextView(getApplicationContext());
                                    layout_params.setMargins(0,0,0,0);
                                    textViewTimeTableTime.setLayoutParams(layout_params);
                                    textViewTimeTableTime.setTypeface(typeface, Typeface.BOLD);
                                    textViewTimeTableTime.setTextColor(Color.WHITE);
                                    textViewTimeTableTime.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                                    textViewTimeTableTime.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding),(int) getResources().getDimension(R.dimen.toggle_button_text_padding),(int) getResources().getDimension(R.dimen.toggle_button_text_padding),(int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                                    // timetablefromto is a format string filled with the server's
                                    // already formatted start and end times.
                                    textViewTimeTableTime.setText(getString(R.string.timetablefromto,starttime,endtime));
                                    linearLayout.addView(textViewTimeTableTime);

                                    //Timetable subject and teacher
                                    final TextView textViewTimeTableSubjectAndTeacher = new TextView(getApplicationContext());
                                    layout_params.setMargins(0,0,0,0);
                                    textViewTimeTableSubjectAndTeacher.setLayoutParams(layout_params);
                                    textViewTimeTableSubjectAndTeacher.setTypeface(typeface, Typeface.BOLD);
                                    textViewTimeTableSubjectAndTeacher.setTextColor(Color.WHITE);
                                    textViewTimeTableSubjectAndTeacher.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                                    textViewTimeTableSubjectAndTeacher.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding),(int) getResources().getDimension(R.dimen.toggle_button_text_padding),(int) getResources().getDimension(R.dimen.toggle_button_text_padding),(int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                                    // The subject and the main teacher share one larger line,
                                    // joined by a dash.
                                    textViewTimeTableSubjectAndTeacher.setText(subjectname+" - "+teacher);
                                    linearLayout.addView(textViewTimeTableSubjectAndTeacher);

                                    //Co Teacher
                                    if (!coteacher.equals("")){
                                        final TextView textViewCoTeacher = new TextView(getApplicationContext());
                                        layout_params.setMargins(0,0,0,0);
                                        textViewCoTeacher.setLayoutParams(layout_params);
                                        textViewCoTeacher.setTypeface(typeface, Typeface.BOLD);
                                        textViewCoTeacher.setTextColor(Color.WHITE);
                                        textViewCoTeacher.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                                        textViewCoTeacher.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding),(int) getResources().getDimension(R.dimen.toggle_button_text_padding),(int) getResources().getDimension(R.dimen.toggle_button_text_padding),(int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                                        textViewCoTeacher.setText(getString(R.string.coteacher,coteacher));
                                        linearLayout.addView(textViewCoTeacher);
                                    }

                                    //Display online link if not blank
                                    if (!onlinelink.equals("")){
                                        // The link is shown only when it is non-empty and online
                                        // equals Y. Linkify.ALL makes any web address, email
                                        // address or phone number it recognises in the text
                                        // clickable.
                                        if (online.equals("Y")){
                                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            final TextView textViewOnlineLink = new TextView(TimetableForClassActivity.this);
                                            params.setMargins(0,0,0,0);
                                            textViewOnlineLink.setLayoutParams(params);
                                            textViewOnlineLink.setTypeface(typeface);
                                            textViewOnlineLink.setTextColor(Color.WHITE);
                                            textViewOnlineLink.setLinkTextColor(Color.WHITE);
                                            textViewOnlineLink.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                                            textViewOnlineLink.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding),(int) getResources().getDimension(R.dimen.toggle_button_text_padding),(int) getResources().getDimension(R.dimen.toggle_button_text_padding),(int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                                            textViewOnlineLink.setText(getString(R.string.onlinelink, onlinelink));
                                            Linkify.addLinks(textViewOnlineLink, Linkify.ALL);
                                            linearLayout.addView(textViewOnlineLink);
                                        }
                                    }

                                    //Add delete button and listener
                                    if(timetablearray.getJSONObject(i).getString("custom").equals("Y")){
                                        if (activityaccesslist.contains("DeleteTimetableFunction")) {
                                            Button btnDeleteAndRestore = new Button(getApplicationContext());
                                            // The button height is fixed by the button_height
                                            // dimension, its width wraps the text, and it sits at
                                            // the start edge inside padding-sized margins.
                                            LinearLayout.LayoutParams paramsDeleteButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.button_height));
                                            paramsDeleteButton.gravity = Gravity.START;
                                            paramsDeleteButton.setMargins((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), 0, (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                                            btnDeleteAndRestore.setLayoutParams(paramsDeleteButton);
                                            btnDeleteAndRestore.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), 0, (int) getResources().getDimension(R.dimen.toggle_button_text_padding), 0);
                                            btnDeleteAndRestore.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_button_cta_general));
                                            btnDeleteAndRestore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                            btnDeleteAndRestore.setTypeface(typeface);
                                            btnDeleteAndRestore.setAllCaps(false);
                                            btnDeleteAndRestore.setTextColor(Color.WHITE);
                                            btnDeleteAndRestore.setText(getString(R.string.deleteandrestoremastertimetable));
                                            btnDeleteAndRestore.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The confirmation cannot be cancelled by tapping
                                                    // outside it, so the user must choose yes or no.
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(TimetableForClassActivity.this);
                                                    builder.setMessage(getString(R.string.areyousuretimetablerestore));
                                                    builder.setCancelable(false);
                                                    builder.setPositiveButton(
                                                            getString(R.string.yes),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // The row's times are stored in fields first,
                                                                    // because dbDeleteCustomTimeTable's getParams reads
                                                                    // those fields when the request is sent. The date
                                                                    // and selections are read from the screen at that
                                                                    // moment.
                                                                    paramStartTime = starttime;
                                                                    paramEndTime = endtime;
                                                                    dbDeleteCustomTimeTable();
                                                                }
                                                            });

                                                    builder.setNegativeButton(
                                                            getString(R.string.no),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    //do nothing
                                                                }
                                                            });
                                                    AlertDialog alert11 = builder.create();
                                                    alert11.show();
                                                }
                                            });
                                            linearLayout.addView(btnDeleteAndRestore);
                                        }
                                    }


                                    //Page layout listener
                                    linearLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent actIntent = new Intent(TimetableForClassActivity.this, AddUpdateTimetableActivity.class);
                                            actIntent.putExtra("apikey", apikey);
                                            actIntent.putExtra("starttime", starttime);
                                            actIntent.putExtra("endtime", endtime);
                                            actIntent.putExtra("medium", selectedMedium.get(0));
                                            actIntent.putExtra("standard", selectedStandard.get(0));
                                            actIntent.putExtra("division", selectedDivision.get(0));
                                            actIntent.putExtra("subjectname", subjectname);
                                            actIntent.putExtra("teacherid", teacherid);
                                            actIntent.putExtra("teacher", teacher);
                                            actIntent.putExtra("coteacherid", coteacherid);
                                            actIntent.putExtra("coteacher", coteacher);
                                            actIntent.putExtra("online", online);
                                            actIntent.putExtra("timetabletype", "timetabletypecustom");
                                            EditText editTxtDate = findViewById(R.id.editTxtDate);
                                            actIntent.putExtra("daydate", editTxtDate.getText().toString());
                                            startActivity(actIntent);
                                        }
                                    });

                                    // Cards are appended in the order the server lists them.
                                    linearLayoutTimeTable.addView(linearLayout);

                                    //GAP
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.search_options_title_margin));
                                    LinearLayout linearLayout1 = new LinearLayout(getApplicationContext());
                                    linearLayout1.setLayoutParams(params);
                                    linearLayoutTimeTable.addView(linearLayout1); //GAP

                                }

                            }
                            else if(success==2){
                                // Code 2 leaves the container empty and only shows a toast.
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.nodatafound),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT, Gravity.CENTER);
                            }
                            else if(success==999){
                                // Code 999 ends the session the same way the check in onCreate
                                // does.
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent loginIntent = new Intent(TimetableForClassActivity.this, LoginActivity.class);
                                startActivity(loginIntent);
                            }
                            else {
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            }

                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressInitializingList.dismiss();
                        // A timeout or no connection closes this screen. Other Volley errors show a
                        // general error.
                        if (error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            finish();
                        }
                        else if (error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            finish();
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams()
            {
                //Code to set Params
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls this when it builds the body, so the date field and selections are
                // the values at send time. selectedMedium, selectedStandard and selectedDivision
                // must each hold a value, which selectionsActive guarantees on the onViewTimeTable
                // path.
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                EditText editTxtDate = findViewById(R.id.editTxtDate);
                params.put("scheduledate", editTxtDate.getText().toString());
                params.put("medium", selectedMedium.get(0));
                params.put("standard", selectedStandard.get(0));
                params.put("division", selectedDivision.get(0));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Declares the form-encoded body that StringRequest builds from getParams.
                headers.put("Content-Type","application/x-www-form-urlencoded");
                return headers;
            }
        };
        // A 15-second socket timeout with zero retries means a slow server produces one
        // TimeoutError instead of a repeated POST. The backoff multiplier stays at the library
        // default.
        int socketTimeout = 15000;//15 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);
        // The request runs asynchronously, and its listeners run later on the main thread.
        queue.add(postRequest);
    }

    //DELETE CUSTOM TIMETABLE
    public void dbDeleteCustomTimeTable(){
        // Unlike the fetch, this request has no sequence check, so every delete reply is handled.
        final ProgressDialog progressInitializingList = new ProgressDialog(this);
        progressInitializingList.setMessage(getString(R.string.loading));
        progressInitializingList.show();
        // Uses the same queue as the fetch, so onDestroy stops both.
        RequestQueue queue = getRequestQueue();
        StringRequest postRequest = new StringRequest(Request.Method.POST, restapipath+"timetable/deleteCustomTimetable_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressInitializingList.dismiss();
                        try{
                            JSONObject serverobj = new JSONObject(response.toString());
                            int success = serverobj.getInt("success");
                            // On success the timetable is fetched again through onViewTimeTable,
                            // which clears the cards first; that method does not use the view
                            // argument.
                            if(success==1){
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.mastertimetablerestored),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
                                onViewTimeTable(findViewById(R.id.llTimeTable));
                            }
                            else if(success==999){
                                // Code 999 clears the task and returns to login, as in the fetch.
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent loginIntent = new Intent(TimetableForClassActivity.this, LoginActivity.class);
                                startActivity(loginIntent);
                            }
                            else {
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            }

                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressInitializingList.dismiss();
                        // Unlike the fetch, delete errors only show a toast and keep the screen
                        // open with the existing cards.
                        if (error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else if (error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                //Code to set Params
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("medium", selectedMedium.get(0));
                params.put("standard", selectedStandard.get(0));
                params.put("division", selectedDivision.get(0));
                // These are the times stored by the confirm dialog just before this request was
                // queued.
                params.put("starttime", paramStartTime);
                params.put("endtime", paramEndTime);
                EditText editTxtDate = findViewById(R.id.editTxtDate);
                // The date is read from the screen when the request is sent, so it is the date
                // whose cards are shown unless the field changed in between.
                params.put("daydate", editTxtDate.getText().toString());
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/x-www-form-urlencoded");
                return headers;
            }
        };
        // Same policy as the fetch: one attempt, with a 15-second timeout.
        int socketTimeout = 15000;//15 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);
    }

    /**
     * Creates one queue tied to this activity on first use and returns that same queue on every
     * later call.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(TimetableForClassActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a queue that was actually created is stopped; stop halts the queue's dispatcher
        // threads.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    //Create Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the title-bar menu, including the home action handled below; returning true makes
        // the menu show.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow just closes this screen and returns to the previous activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }else if (id == R.id.action_home) {
            finishAffinity();
            Intent actIntent = new Intent(TimetableForClassActivity.this, HomeActivity.class);
            actIntent.putExtra("apikey", apikey);
            startActivity(actIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // After returning from the editor, the list is fetched again so changes show. On first
        // launch nothing is fetched unless single-entry lists already make the selection.
        if(selectionsActive){
            // onViewTimeTable does not use the view argument, so any view from this layout works
            // here.
            onViewTimeTable(findViewById(R.id.llTimeTable));
        }
        super.onResume();
    }
}
