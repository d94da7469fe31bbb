/*
 * Builds a screen where the user picks one medium, standard and division, a weekday and a start
 * and end time, then lists the matching slots and can add, edit or delete them. onCreate first
 * checks the stored session and that this screen's class name is on the stored access list, then
 * builds the choices from JSON lists in the "Login" preferences. The selected* lists,
 * selectionsActive, fetchSeq and paramStartTime/paramEndTime are shared between the UI listeners
 * and the two Volley POST requests. Fetching runs only once selectionsActive is true, and the slot
 * list is cleared whenever a choice changes. Each slot card opens AddUpdateTimetableActivity
 * prefilled, and the add button opens it with only the chosen times. onResume reloads the list so
 * changes made on that screen show on return.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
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
 * Every piece of session data this screen needs is read in onCreate, and onCreate returns early if
 * the session or access check fails. Any later use of the network or the selections assumes those
 * checks passed.
 */
public class TimetableMasterActivity extends AppCompatActivity {

    /**
     * userid, instituteid and restapipath come from preferences and apikey comes from the
     * launching intent. All four are sent with both requests, and restapipath is joined straight
     * to each endpoint path with no separator added.
     */
    String instituteid, restapipath, userid="", apikey="";

    Intent inIntent;
    /**
     * Created on first use by getRequestQueue and stopped in onDestroy. Both the fetch and the
     * delete request share this one queue.
     */
    private RequestQueue requestQueue;
    /**
     * Counts fetch requests. Each dbTimeTableMaster call takes the next value, and a response is
     * rendered only if its number is still the latest one.
     */
    int fetchSeq = 0;

    /**
     * Set to true once all three selections hold a value, and never set back to false.
     * onViewTimeTable and onResume load slots only while it is true.
     */
    Boolean selectionsActive = false;

    /**
     * Holds the start and end text of the slot chosen for deletion. They are set just before
     * dbDeleteMasterTimeTable runs and are read later, in that request's getParams.
     */
    String paramStartTime = "", paramEndTime = "";

    /**
     * Choices in stored order. Each toggle's id is its index in these lists, so a checkedId from a
     * toggle group maps straight back to a value.
     */
    ArrayList<String> mediumlist = new ArrayList<String>();
    ArrayList<String> standardlist = new ArrayList<String>();
    ArrayList<String> divisionlist = new ArrayList<String>();

    /**
     * Each holds the current choice as its only element. Every request and launched intent reads
     * get(0), so these must be non-empty before any of those run.
     */
    List<String> selectedMedium = new ArrayList<String>();
    List<String> selectedStandard = new ArrayList<String>();
    List<String> selectedDivision = new ArrayList<String>();

    /**
     * Holds every "configvalue" from the stored access list. It gates this screen by class name
     * and later gates the per-slot delete button by the entry "DeleteTimetableFunction".
     */
    ArrayList<String> activityaccesslist = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timetable_master);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.mastertimetable));

        inIntent = getIntent();
        // The key comes only from the launching intent and is not stored in preferences, so every
        // screen this one opens is handed it again as an extra.
        apikey = inIntent.getStringExtra("apikey");

        // Init SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
        // A missing userid sends the user back to login; a missing or empty apikey from the intent
        // does the same.
        userid = sharedPreferences.getString("userid", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        restapipath = sharedPreferences.getString("restapipath", null);

        // Check for authentication via API KEY and USER ID
        if(userid==null || apikey==null || "".equals(apikey)) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent intent = new Intent(TimetableMasterActivity.this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        // Check activity access list
        try {
          // The stored value is a JSON array of objects whose "configvalue" holds an activity
          // class name or a function name. If reading the array throws, the screen is refused as
          // for a missing entry.
          JSONArray jsonArray = new JSONArray(sharedPreferences.getString("activityaccesslist", null));
          // Each element must be an object with a "configvalue" string. A missing key throws, and
          // control goes to the catch below, which refuses access.
          for (int a=0; a < jsonArray.length(); a++) {
            activityaccesslist.add(jsonArray.getJSONObject(a).getString("configvalue"));
          }
          // The check compares the runtime simple class name, so renaming this class without
          // updating the stored access entries would lock the screen.
          if(!activityaccesslist.contains(getClass().getSimpleName())) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
          }
        }
        catch(Exception e) {
            // A null stored value or malformed JSON also reaches here, so a user with no stored
            // access list cannot open this screen.
            e.printStackTrace();
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

        // Medium
        try {
            // If parsing fails partway, the values read before the failure stay in the list. A
            // null or malformed value leaves the list empty.
            JSONArray jsonArray = new JSONArray(sharedPreferences.getString("mediumlist", null));
            for (int a=0; a < jsonArray.length(); a++) {
                mediumlist.add(jsonArray.getJSONObject(a).getString("configvalue"));
            }
        }
        catch(Exception e) {e.printStackTrace();}
        // With no medium the activity is asked to finish, but onCreate does not return here. The
        // standard and division sections and the listeners below are still built before the
        // activity closes.
        if(mediumlist.size()==0) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
        else if(mediumlist.size()==1) {
            // With exactly one medium no toggle is shown. The selection list now refers to the
            // one-entry list itself, so get(0) yields that value and the final check in onCreate
            // can already count it as chosen.
            selectedMedium = mediumlist;
        }
        else {
            // With two or more choices, a styled title and a single-select toggle group are added
            // to the medium container. The user must pick one before selectionsActive can turn
            // true.
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutMedium);
            TextView textView = new TextView(TimetableMasterActivity.this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, (int)getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            textView.setLayoutParams(layoutParams);
            textView.setPadding(
                    (int)getResources().getDimension(R.dimen.search_options_title_margin),
                    (int)getResources().getDimension(R.dimen.search_options_title_margin)/2,
                    (int)getResources().getDimension(R.dimen.search_options_title_margin),
                    (int)getResources().getDimension(R.dimen.search_options_title_margin)/2
            );
            textView.setBackground(ContextCompat.getDrawable(TimetableMasterActivity.this, R.drawable.style_textview_toggle_title));
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setText(getString(R.string.selectmedium));
            textView.setTypeface(typeface, Typeface.BOLD);
            linearLayout.addView(textView);
            SingleSelectToggleGroup toggleGroup = new SingleSelectToggleGroup(TimetableMasterActivity.this);
            for(int x=0; x<mediumlist.size(); x++) {
                LabelToggle toggle = new LabelToggle(TimetableMasterActivity.this);
                toggle.setText(mediumlist.get(x));
                // The id is the list index, for example 0, 1 and 2 for three media.
                // onCheckedChanged relies on this to look the value up by checkedId.
                toggle.setId(x);
                toggle.setPadding(
                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding)
                );
                toggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                toggle.getTextView().setTypeface(typeface, Typeface.BOLD);
                toggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                toggleGroup.addView(toggle);
            }
            linearLayout.addView(toggleGroup);
            toggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                    // Clearing before adding keeps at most one medium selected. Slots already
                    // shown are removed on every change because they belonged to the previous
                    // choice.
                    selectedMedium.clear();
                    selectedMedium.add(mediumlist.get(checkedId));

                    // All three lists are checked because any of them may still be empty until its
                    // group is tapped. Once true, the flag and the add section stay on even if the
                    // user changes choices later.
                    if(selectedMedium.size()>0 && selectedStandard.size()>0 && selectedDivision.size()>0) {
                        selectionsActive = true;
                        findViewById(R.id.llAddMasterTimeTable).setVisibility(View.VISIBLE);
                    }
                    ((LinearLayout)findViewById(R.id.llTimeTable)).removeAllViews();
                }
            });
        }

        // Standard
        try {
            // Standards are read the same way as media, and a parse failure leaves the list empty
            // or partly filled.
            JSONArray jsonArray = new JSONArray(sharedPreferences.getString("standardlist", null));
            for (int a=0; a < jsonArray.length(); a++) {
                standardlist.add(jsonArray.getJSONObject(a).getString("configvalue"));
            }
        }
        catch(Exception e) {e.printStackTrace();}
        // An empty standard list also requests finish without returning, so the division section
        // is still built.
        if(standardlist.size()==0) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
        else if(standardlist.size()==1) {
            // A single standard is selected automatically, with no toggle group shown.
            selectedStandard = standardlist;
        }
        else {
            // The toggle group for standards follows the same id-equals-index rule as the medium
            // group.
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutStandard);
            TextView textView = new TextView(TimetableMasterActivity.this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, (int)getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            textView.setLayoutParams(layoutParams);
            textView.setPadding(
                    (int)getResources().getDimension(R.dimen.search_options_title_margin),
                    (int)getResources().getDimension(R.dimen.search_options_title_margin)/2,
                    (int)getResources().getDimension(R.dimen.search_options_title_margin),
                    (int)getResources().getDimension(R.dimen.search_options_title_margin)/2
            );
            textView.setBackground(ContextCompat.getDrawable(TimetableMasterActivity.this, R.drawable.style_textview_toggle_title));
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setText(getString(R.string.selectstandard));
            textView.setTypeface(typeface, Typeface.BOLD);
            linearLayout.addView(textView);
            SingleSelectToggleGroup toggleGroup = new SingleSelectToggleGroup(TimetableMasterActivity.this);
            for(int x=0; x<standardlist.size(); x++) {
                LabelToggle toggle = new LabelToggle(TimetableMasterActivity.this);
                toggle.setText(standardlist.get(x));
                toggle.setId(x);
                toggle.setPadding(
                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding)
                );
                toggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                toggle.getTextView().setTypeface(typeface, Typeface.BOLD);
                toggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                toggleGroup.addView(toggle);
            }
            linearLayout.addView(toggleGroup);
            toggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                    // Replaces the chosen standard and clears the listed slots, as the medium
                    // listener does.
                    selectedStandard.clear();
                    selectedStandard.add(standardlist.get(checkedId));

                    if(selectedMedium.size()>0 && selectedStandard.size()>0 && selectedDivision.size()>0) {
                        selectionsActive = true;
                        findViewById(R.id.llAddMasterTimeTable).setVisibility(View.VISIBLE);
                    }
                    ((LinearLayout)findViewById(R.id.llTimeTable)).removeAllViews();
                }
            });
        }

        // Division
        try {
            // Divisions are read the same way as the other two lists.
            JSONArray jsonArray = new JSONArray(sharedPreferences.getString("divisionlist", null));
            for (int a=0; a < jsonArray.length(); a++) {
                divisionlist.add(jsonArray.getJSONObject(a).getString("configvalue"));
            }
        }
        catch(Exception e) {e.printStackTrace();}
        // An empty division list requests finish, but the day spinner and time pickers below are
        // still set up.
        if(divisionlist.size()==0) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
        else if(divisionlist.size()==1) {
            // A single division is selected automatically.
            selectedDivision = divisionlist;
        }
        else {
            // The toggle group for divisions also uses each list index as its toggle id.
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutDivision);
            TextView textView = new TextView(TimetableMasterActivity.this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, (int)getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            textView.setLayoutParams(layoutParams);
            textView.setPadding(
                    (int)getResources().getDimension(R.dimen.search_options_title_margin),
                    (int)getResources().getDimension(R.dimen.search_options_title_margin)/2,
                    (int)getResources().getDimension(R.dimen.search_options_title_margin),
                    (int)getResources().getDimension(R.dimen.search_options_title_margin)/2
            );
            textView.setBackground(ContextCompat.getDrawable(TimetableMasterActivity.this, R.drawable.style_textview_toggle_title));
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setText(getString(R.string.selectdivision));
            textView.setTypeface(typeface, Typeface.BOLD);
            linearLayout.addView(textView);
            SingleSelectToggleGroup toggleGroup = new SingleSelectToggleGroup(TimetableMasterActivity.this);
            for(int x=0; x<divisionlist.size(); x++) {
                LabelToggle toggle = new LabelToggle(TimetableMasterActivity.this);
                toggle.setText(divisionlist.get(x));
                toggle.setId(x);
                toggle.setPadding(
                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding)
                );
                toggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                toggle.getTextView().setTypeface(typeface, Typeface.BOLD);
                toggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                toggleGroup.addView(toggle);
            }
            linearLayout.addView(toggleGroup);
            toggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                    // Replaces the chosen division and clears the listed slots.
                    selectedDivision.clear();
                    selectedDivision.add(divisionlist.get(checkedId));

                    if(selectedMedium.size()>0 && selectedStandard.size()>0 && selectedDivision.size()>0) {
                        selectionsActive = true;
                        findViewById(R.id.llAddMasterTimeTable).setVisibility(View.VISIBLE);
                    }
                    ((LinearLayout)findViewById(R.id.llTimeTable)).removeAllViews();
                }
            });
        }

        // Day
        Spinner spinnerDay = findViewById(R.id.spinnerDay);
        // The spinner holds the weekdays from the resource array. Every request and intent sends
        // its position plus one as "day", so the first entry is sent as "1" and the third as "3".
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.weekdays, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDay.setAdapter(adapter);
        // Changing the day clears the shown slots but does not fetch. The user must press view
        // again, or return to this screen, to reload.
        spinnerDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((LinearLayout)findViewById(R.id.llTimeTable)).removeAllViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // TIME PICKER
        // #############
        EditText editTxtStartTime = (EditText) findViewById(R.id.editTxtStartTime);
        // TYPE_NULL keeps the soft keyboard from opening, so the field's text changes only through
        // the time picker set below.
        editTxtStartTime.setInputType(InputType.TYPE_NULL);
        final EditText finalEditTxtStartTime = editTxtStartTime;
        editTxtStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens at midnight in 12-hour mode rather than at the field's
                // current value.
                int hour = 0;
                int minute = 0;
                TimePickerDialog mTimePicker = new TimePickerDialog(TimetableMasterActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        Calendar calendar = Calendar.getInstance();
                        // Only the hour and minute matter, because the pattern below prints just
                        // the time. For example, choosing 14:05 writes "02:05 PM".
                        calendar.set(0, 0, 0, selectedHour, selectedMinute);
                        // Locale.US keeps the AM/PM marker in English, which onAddMasterTimeTable
                        // needs to parse the text back with its own US-locale pattern.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
                        String strDate = simpleDateFormat.format(calendar.getTime());
                        finalEditTxtStartTime.setText(strDate);
                    }
                }, hour, minute, false);
                mTimePicker.show();
            }
        });
        // #############

        // TIME PICKER
        // #############
        EditText editTxtEndTime = (EditText) findViewById(R.id.editTxtEndTime);
        // The end-time field works like the start-time field: no keyboard, picker only.
        editTxtEndTime.setInputType(InputType.TYPE_NULL);
        final EditText finalEditTxtEndTime = editTxtEndTime;
        editTxtEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = 0;
                int minute = 0;
                TimePickerDialog mTimePicker = new TimePickerDialog(TimetableMasterActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Formats the end time the same way, so both fields hold "hh:mm AM/PM"
                        // text that can be compared later.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(0, 0, 0, selectedHour, selectedMinute);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
                        String strDate = simpleDateFormat.format(calendar.getTime());
                        finalEditTxtEndTime.setText(strDate);
                    }
                }, hour, minute, false);
                mTimePicker.show();
            }
        });
        // #############

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // Hides keyboard on entry

        // Single-entry lists build no toggle group, so the selections may already be complete.
        if(selectedMedium.size()>0 && selectedStandard.size()>0 && selectedDivision.size()>0) {
            selectionsActive = true;
            findViewById(R.id.llAddMasterTimeTable).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used as the view button's click handler and also called directly after a delete and from
     * onResume. The view argument is not read, so any view can be passed.
     */
    public void onViewTimeTable(View view) {
        if(selectionsActive) {
            ((LinearLayout)findViewById(R.id.llTimeTable)).removeAllViews();

            dbTimeTableMaster();
        }
        else {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        }
    }

    /**
     * Checks that both times are set and that the end is later than the start, then opens the add
     * screen with the current selections and day. Adding is not blocked by selectionsActive here,
     * and get(0) on the selections assumes they are filled.
     */
    public void onAddMasterTimeTable(View view) {
        // Check for valid timings
        EditText editTxtStartTime = (EditText) findViewById(R.id.editTxtStartTime);
        EditText editTxtEndTime = (EditText) findViewById(R.id.editTxtEndTime);
        // Either field still being empty means its picker was never used, so nothing is launched.
        if(editTxtStartTime.getText().toString().equals("") || editTxtEndTime.getText().toString().equals("")) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.blankstartendtime), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        }
        else {
            try {
                // Both times parse to the same base date, so their difference is the gap within
                // one day. For example, "09:00 AM" to "10:30 AM" gives 5400000 ms.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                Date startTime = null;
                Date endTime = null;
                startTime = simpleDateFormat.parse(editTxtStartTime.getText().toString());
                endTime = simpleDateFormat.parse(editTxtEndTime.getText().toString());

                // Calculate time difference
                long timeDifference = endTime.getTime() - startTime.getTime();
                // Equal times give 0 and are rejected. With 12-hour parsing "12:00 AM" is
                // midnight, so "11:00 PM" to "12:00 AM" gives a negative value and is also
                // rejected.
                if(timeDifference<=0) {
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.starttimemorethanendtime), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                    return;
                }
            }
            catch(Exception e) {e.printStackTrace();}

            // Valid condition going ahead
            Intent intent = new Intent(TimetableMasterActivity.this, AddUpdateTimetableActivity.class);
            intent.putExtra("apikey", apikey);
            intent.putExtra("starttime", ((EditText) findViewById(R.id.editTxtStartTime)).getText().toString());
            intent.putExtra("endtime", ((EditText) findViewById(R.id.editTxtEndTime)).getText().toString());
            intent.putExtra("medium", selectedMedium.get(0));
            intent.putExtra("standard", selectedStandard.get(0));
            intent.putExtra("division", selectedDivision.get(0));
            intent.putExtra("timetabletype", "timetabletypemaster");
            // The day is taken from the spinner at the moment of the click, in the same
            // position-plus-one form that the fetch request sends.
            intent.putExtra("day", "" + (((Spinner) findViewById(R.id.spinnerDay)).getSelectedItemPosition() + 1));
            startActivity(intent);
        }
    }

    /**
     * Posts the current selections and day, then rebuilds the slot cards in the timetable
     * container from the "timetable" array. Callers clear the container first, so cards are not
     * duplicated.
     */
    public void dbTimeTableMaster() {
        ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(TimetableMasterActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // The screen's one request queue is used for every call.
        RequestQueue requestQueue = getRequestQueue();
        // Captures this request's number. A later call raises fetchSeq, which marks this request
        // as outdated.
        final int seq = ++fetchSeq;
        StringRequest sr = new StringRequest(com.android.volley.Request.Method.POST, restapipath + "timetable/getTimetableMaster_v1.php", new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Process dismiss progress dialog
                progressDialog.dismiss();
                // The dialog is dismissed before this check so that every request's dialog closes.
                // For example, if requests 1 and 2 are both in flight, a late reply to 1 sees
                // fetchSeq equal to 2 and is dropped without drawing anything.
                if(seq != fetchSeq)
                    return;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");

                    // A value of 1 draws the cards, 2 shows the no-data toast, and 999 ends the
                    // session and opens login. Any other value, or a reply that cannot be parsed,
                    // shows the general error toast.
                    if(success==1) {
                        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

                        JSONArray jsonArray = jsonObject.getJSONArray("timetable");
                        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.llTimeTable);
                        for (int b=0; b < jsonArray.length(); b++) {
                            // Each element must have all nine string keys. A missing key throws
                            // into the catch below, and the cards already added for earlier
                            // elements stay on screen.
                            String starttime = jsonArray.getJSONObject(b).getString("formattedstarttime");
                            String endtime = jsonArray.getJSONObject(b).getString("formattedendtime");
                            String subjectname = jsonArray.getJSONObject(b).getString("subjectname");
                            String teacherid = jsonArray.getJSONObject(b).getString("teacherid");
                            String teachername = jsonArray.getJSONObject(b).getString("teacher");
                            String coteacherid = jsonArray.getJSONObject(b).getString("coteacherid");
                            String coteachername = jsonArray.getJSONObject(b).getString("coteacher");
                            String onlineTeachingLink = jsonArray.getJSONObject(b).getString("onlineteachinglink");
                            String onlineTeaching = jsonArray.getJSONObject(b).getString("online");
                            // The day is read while rendering, not when the request was sent. It
                            // is captured per card for the edit intent.
                            String day = "" + (((Spinner) findViewById(R.id.spinnerDay)).getSelectedItemPosition() + 1);

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(0, (int)getResources().getDimension(R.dimen.search_options_title_margin), 0, (int)getResources().getDimension(R.dimen.search_options_title_margin));
                            // The card is a vertical layout filled with the primary colour. It
                            // holds the time line, the subject and teacher line, the optional
                            // co-teacher and link lines, and the optional delete button.
                            LinearLayout linearLayoutBG = new LinearLayout(getApplicationContext());
                            linearLayoutBG.setLayoutParams(layoutParams);
                            // A fresh params object is shared by the time, subject and co-teacher
                            // text views of this card. Each re-sets zero margins on it before use.
                            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            linearLayoutBG.setOrientation(LinearLayout.VERTICAL);
                            linearLayoutBG.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

                            TextView textViewStartEndTime = new TextView(getApplicationContext());
                            // The card keeps its own margins; the spacer added after each card
                            // gives the gap between cards.
                            layoutParams.setMargins(0, 0, 0, 0);
                            textViewStartEndTime.setLayoutParams(layoutParams);
                            textViewStartEndTime.setTypeface(typeface, Typeface.BOLD);
                            textViewStartEndTime.setTextColor(Color.WHITE);
                            textViewStartEndTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            textViewStartEndTime.setPadding(
                                    (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int)getResources().getDimension(R.dimen.toggle_button_text_padding)
                            );
                            // The format resource receives the server's formatted start and end
                            // strings as its two arguments.
                            textViewStartEndTime.setText(getString(R.string.timetablefromto, starttime, endtime));
                            linearLayoutBG.addView(textViewStartEndTime);

                            TextView textViewSubject = new TextView(getApplicationContext());
                            layoutParams.setMargins(0, 0, 0, 0);
                            textViewSubject.setLayoutParams(layoutParams);
                            textViewSubject.setTypeface(typeface, Typeface.BOLD);
                            textViewSubject.setTextColor(Color.WHITE);
                            textViewSubject.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            textViewSubject.setPadding(
                                    (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int)getResources().getDimension(R.dimen.toggle_button_text_padding)
                            );
                            // An empty teacher name still prints the separator, so the line ends
                            // with " - ".
                            textViewSubject.setText(subjectname + " - " + teachername);
                            linearLayoutBG.addView(textViewSubject);

                            // The co-teacher line is added only when the server sends a non-empty
                            // name.
                            if(!coteachername.equals("")) {
                                TextView textViewCoTeacher = new TextView(getApplicationContext());
                                layoutParams.setMargins(0, 0, 0, 0);
                                textViewCoTeacher.setLayoutParams(layoutParams);
                                textViewCoTeacher.setTypeface(typeface, Typeface.BOLD);
                                textViewCoTeacher.setTextColor(Color.WHITE);
                                textViewCoTeacher.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                textViewCoTeacher.setPadding(
                                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding)
                                );
                                textViewCoTeacher.setText(getString(R.string.coteacher, coteachername));
                                linearLayoutBG.addView(textViewCoTeacher);
                            }

                            // A link line is shown only when a link is present and the online flag
                            // is exactly "Y". Any other flag value hides it even when a link
                            // exists.
                            if(!onlineTeachingLink.equals("") && onlineTeaching.equals("Y")) {
                                LinearLayout.LayoutParams layoutParamsNew = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                TextView textViewOnlineLink = new TextView(TimetableMasterActivity.this);
                                layoutParamsNew.setMargins(0, 0, 0, 0);
                                textViewOnlineLink.setLayoutParams(layoutParamsNew);
                                textViewOnlineLink.setTypeface(typeface);
                                textViewOnlineLink.setTextColor(Color.WHITE);
                                textViewOnlineLink.setLinkTextColor(Color.WHITE);
                                textViewOnlineLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                textViewOnlineLink.setPadding(
                                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                                        (int)getResources().getDimension(R.dimen.toggle_button_text_padding)
                                );
                                textViewOnlineLink.setText(getString(R.string.onlinelink, onlineTeachingLink));
                                // Linkify.ALL turns web addresses, emails, phone numbers and map
                                // addresses in the text into clickable links.
                                Linkify.addLinks(textViewOnlineLink, Linkify.ALL);
                                linearLayoutBG.addView(textViewOnlineLink);
                            }

                            // The delete button depends on its own access entry, separate from the
                            // entry that allows this screen, so a user may be able to view slots
                            // but not delete them.
                            if(activityaccesslist.contains("DeleteTimetableFunction")) {
                                Button buttonDeleteTimetable = new Button(TimetableMasterActivity.this.getApplicationContext());
                                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        (int)getResources().getDimension(R.dimen.button_height)
                                );
                                buttonLayoutParams.gravity = Gravity.START;
                                buttonLayoutParams.setMargins((int)getResources().getDimension(R.dimen.toggle_button_text_padding), (int)getResources().getDimension(R.dimen.toggle_button_text_padding), 0, (int)getResources().getDimension(R.dimen.toggle_button_text_padding));
                                buttonDeleteTimetable.setLayoutParams(buttonLayoutParams);
                                buttonDeleteTimetable.setPadding((int)getResources().getDimension(R.dimen.toggle_button_text_padding), 0, (int)getResources().getDimension(R.dimen.toggle_button_text_padding), 0);
                                buttonDeleteTimetable.setBackground(ContextCompat.getDrawable(TimetableMasterActivity.this.getApplicationContext(), R.drawable.style_button_cta_general));
                                buttonDeleteTimetable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                buttonDeleteTimetable.setTypeface(typeface);
                                buttonDeleteTimetable.setAllCaps(false);
                                buttonDeleteTimetable.setTextColor(Color.WHITE);
                                buttonDeleteTimetable.setText(getString(R.string.delete));
                                buttonDeleteTimetable.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TimetableMasterActivity.this);
                                        alertDialogBuilder.setMessage(getString(R.string.areyousure));
                                        alertDialogBuilder.setCancelable(false);
                                        // Only "yes" copies this card's times into the shared
                                        // fields and sends the delete. The dialog is not
                                        // cancelable, so the user must choose yes or no.
                                        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                // Delete the selected slot
                                                paramStartTime = starttime;
                                                paramEndTime = endtime;
                                                dbDeleteMasterTimeTable();
                                            }
                                        });
                                        // "No" only closes the dialog, leaving the shared delete
                                        // fields unchanged.
                                        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                            }
                                        });
                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();
                                    }
                                });
                                linearLayoutBG.addView(buttonDeleteTimetable);
                            }

                            // Tapping a card opens the edit screen with every field of this slot.
                            // starttime and the other values are locals of this loop pass, so each
                            // card keeps its own values.
                            linearLayoutBG.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(TimetableMasterActivity.this, AddUpdateTimetableActivity.class);
                                    intent.putExtra("apikey", apikey);
                                    intent.putExtra("starttime", starttime);
                                    intent.putExtra("endtime", endtime);
                                    intent.putExtra("medium", selectedMedium.get(0));
                                    intent.putExtra("standard", selectedStandard.get(0));
                                    intent.putExtra("division", selectedDivision.get(0));
                                    intent.putExtra("subjectname", subjectname);
                                    intent.putExtra("teacherid", teacherid);
                                    intent.putExtra("teacher", teachername);
                                    intent.putExtra("coteacherid", coteacherid);
                                    intent.putExtra("coteacher", coteachername);
                                    intent.putExtra("online", onlineTeaching);
                                    intent.putExtra("timetabletype", "timetabletypemaster");
                                    intent.putExtra("day", day);
                                    startActivity(intent);
                                }
                            });

                            linearLayout.addView(linearLayoutBG);

                            // The spacer's height is the same dimension used for the card margins.
                            LinearLayout.LayoutParams layoutParamsLinearLayout = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    (int)getResources().getDimension(R.dimen.search_options_title_margin)
                            );
                            LinearLayout linearLayoutSpace = new LinearLayout(getApplicationContext());
                            linearLayoutSpace.setLayoutParams(layoutParamsLinearLayout);
                            linearLayout.addView(linearLayoutSpace);
                        }
                    }
                    else if(success==2) {
                        // For this value the list stays empty, because the caller already cleared
                        // it before the request.
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                    else if(success==999) {
                        // The session is treated as ended: all activities in the task are closed
                        // and login is opened.
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        Intent intent = new Intent(TimetableMasterActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    else {
                        // Any other success value falls here.
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                }
                catch(Exception e) {
                    // Thrown JSON errors, including a missing "success" key, end here with the
                    // general error toast.
                    e.printStackTrace();
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Process dismiss progress dialog
                progressDialog.dismiss();

                // A timeout or no connection closes this screen after the message. Other Volley
                // errors show a general error.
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
        }) {
            // Volley calls getParams when it builds the request body, so the spinner position and
            // selections are read then rather than when dbTimeTableMaster was called.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("userid", userid);
                MyData.put("apikey", apikey);
                MyData.put("instituteid", instituteid);
                MyData.put("day", "" + (((Spinner) findViewById(R.id.spinnerDay)).getSelectedItemPosition() + 1));
                MyData.put("medium", selectedMedium.get(0));
                MyData.put("standard", selectedStandard.get(0));
                MyData.put("division", selectedDivision.get(0));
                return MyData;
            }

            // The content type is set to form encoding to match the key-value body built by
            // getParams.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("Content-Type", "application/x-www-form-urlencoded");
                return MyData;
            }
        };

        // prevent multiple submission
        sr.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The retry policy above gives a 15000 ms timeout and zero retries, so one slow reply
        // surfaces as a TimeoutError. For the fetch, that error closes the screen.
        requestQueue.add(sr);
    }

    /**
     * Deletes the slot identified by the current selections, the day, and
     * paramStartTime/paramEndTime, then reloads the list when the server returns 1.
     */
    public void dbDeleteMasterTimeTable() {
        // Show loading dialog
        ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(TimetableMasterActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // Uses the same shared queue as the fetch. This request takes no fetchSeq number, so a
        // delete reply is never discarded as outdated.
        RequestQueue requestQueue = getRequestQueue();
        StringRequest sr = new StringRequest(com.android.volley.Request.Method.POST, restapipath + "timetable/deleteMasterTimetable_v1.php", new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Process dismiss progress dialog
                progressDialog.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");
                    // On success, onViewTimeTable clears the container and issues a new fetch.
                    // This happens only while selectionsActive is true, which it is whenever a
                    // card with a delete button exists.
                    if(success==1) {
                        // Show Message
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.mastertimetabledeleted), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);

                        // Reload timetable
                        onViewTimeTable(findViewById(R.id.llTimeTable));
                    }
                    else if(success==999) {
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        Intent intent = new Intent(TimetableMasterActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    else {
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Process dismiss progress dialog
                progressDialog.dismiss();

                // Unlike the fetch's error handler, none of these branches finish the screen, so
                // the user stays on the current list after a failed delete.
                if (error instanceof TimeoutError) {
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError) {
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            // paramStartTime and paramEndTime are read here, when the request body is built. If
            // another yes is pressed before this runs, the newer values are the ones sent.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("userid", userid);
                MyData.put("apikey", apikey);
                MyData.put("instituteid", instituteid);
                MyData.put("medium", selectedMedium.get(0));
                MyData.put("standard", selectedStandard.get(0));
                MyData.put("division", selectedDivision.get(0));
                MyData.put("starttime", paramStartTime);
                MyData.put("endtime", paramEndTime);
                MyData.put("day", "" + (((Spinner) findViewById(R.id.spinnerDay)).getSelectedItemPosition() + 1));
                return MyData;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("Content-Type", "application/x-www-form-urlencoded");
                return MyData;
            }
        };

        // prevent multiple submission
        sr.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The same 15000 ms, no-retry policy applies to the delete request.
        requestQueue.add(sr);
    }

    /**
     * Creates the queue on first use and returns the same one after that. Its lifetime ends in
     * onDestroy.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(TimetableMasterActivity.this);
        }
        return requestQueue;
    }

    /**
     * Stopping the queue when the screen is destroyed halts the dispatch of requests still waiting
     * in it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    /**
     * Inflates the shared title-bar menu that holds the home action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes this screen and returns true. The home action closes the
        // whole task and starts the home screen with the api key.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // This case uses break, not return, so after starting the home screen it also falls
            // through to the superclass handler.
            case R.id.action_home:
                finishAffinity();
                Intent intent = new Intent(TimetableMasterActivity.this, HomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the slots when returning, for example from AddUpdateTimetableActivity after an add,
     * edit or delete. On first start nothing loads unless single-entry lists already make the
     * selections.
     */
    @Override
    public void onResume() {
        if(selectionsActive) {
            onViewTimeTable(findViewById(R.id.llTimeTable));
        }
        super.onResume();
    }
}
