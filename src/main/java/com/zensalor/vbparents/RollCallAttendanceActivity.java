/*
 * Lets a user take a roll call for one class on one date and send the list of present students to
 * the server. onCreate checks the session and the access list held in the "Login" preferences. For
 * each of medium, standard and division that has more than one value, it builds a single-select
 * toggle group, and it sets up a date field that defaults to today. onViewAttendance loads the
 * class roster through dbClassAttendance, which draws one row per student marked present, and
 * tapping a row runs handleStudentClick to flip that student between present and absent.
 * onSaveAttendance asks for confirmation, then dbSaveClassAttendance posts the ids still held in
 * presentStudents. Changing any selection or the date clears the rows, hides the save button and
 * empties presentStudents, so a roster can only be saved for the class and date it was loaded for.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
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
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.LabelToggle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the session values and the three selections that both requests send. It also holds
 * presentStudents, which alone decides what gets saved; the row colours only mirror it.
 */
public class RollCallAttendanceActivity extends AppCompatActivity {

    /**
     * userid and instituteid are read from the Login preferences and apikey from the launching
     * intent, and all three go into every request body. instituteid is not part of the session
     * check in onCreate.
     */
    String userid = "", apikey = "", instituteid;

    /**
     * Base prefix for both endpoints; each request appends its endpoint path straight onto it with
     * no separator added.
     */
    String restapipath;

    Intent inIntent;

    /**
     * Values parsed from the configvalue entries in the preferences. Each value's list index is
     * also the id given to its toggle button, which is how a checked id is turned back into a
     * value.
     */
    ArrayList<String> mediumlist = new ArrayList<>();
    ArrayList<String> standardlist = new ArrayList<>();
    ArrayList<String> divisionlist = new ArrayList<>();

    DatePickerDialog picker;
    /**
     * Each selected list holds at most one value, which is read with get(0) when the requests and
     * the confirmation text are built; an empty list means nothing has been chosen yet. When a
     * source list has exactly one entry, onCreate points the matching selected field at that same
     * list object rather than at a copy, and no toggle group is built for it.
     */
    List<String> selectedMedium = new ArrayList<>();
    List<String> selectedStandard = new ArrayList<>();
    List<String> selectedDivision = new ArrayList<>();
    /**
     * Ids of the students currently marked present in the loaded roster. dbClassAttendance adds
     * every id as it draws the rows, and handleStudentClick removes or re-adds them.
     * dbSaveClassAttendance sends exactly this list, so a student is absent only by being missing
     * from it.
     */
    List<String> presentStudents = new ArrayList<>();
    /**
     * Created lazily by getRequestQueue and stopped in onDestroy.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roll_call_attendance);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(getString(R.string.rollcallattendancetitle));

        inIntent = getIntent();
        // The API key comes from the intent, not the preferences, so this screen must be started
        // with an apikey extra or it treats the session as invalid.
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
        userid = pref.getString("userid", null);
        instituteid = pref.getString("instituteid",null);
        // A missing or empty apikey fails, but only a missing userid fails; an empty one passes.
        // finishAffinity finishes this activity and those below it in the task before the login
        // screen starts, and the return stops the rest of setup from running.
        if (userid==null || apikey==null || apikey.isEmpty()) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        restapipath = pref.getString("restapipath", null);

        // verify the activity access
        try {
            // The access list is a JSON array of objects whose configvalue entries name the
            // screens the user may open. This screen opens only if its own simple class name is
            // among them.
            ArrayList<String> activitylist = new ArrayList<>();
            JSONArray itemArr = new JSONArray(pref.getString("activityaccesslist", null));
            for (int i = 0; i < itemArr.length(); i++) {
                JSONObject itemObj = itemArr.getJSONObject(i);
                activitylist.add(itemObj.getString("configvalue"));
            }

            // getSimpleName gives the bare class name, so renaming this class changes which access
            // entry grants entry.
            if (!activitylist.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        }// try ends
        catch (Exception e) {
            e.printStackTrace();
            // A missing or unparsable access list is treated as no access: the same not-authorized
            // message is shown and the screen closes.
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }//catch ends


        // font
        Typeface notosansfont = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

        // get the medium details from shared preference
        try {
            // Same configvalue array shape as the access list. A missing or malformed value is
            // only logged and leaves mediumlist empty, and the size test below turns that into a
            // not-authorized exit.
            JSONArray itemArr = new JSONArray(pref.getString("mediumlist", null));
            for (int i = 0; i < itemArr.length(); i++) {
                JSONObject itemObj = itemArr.getJSONObject(i);
                mediumlist.add(itemObj.getString("configvalue"));
            }
        }// try ends
        catch (Exception e) {
            e.printStackTrace();
        }//catch ends

        // prepare the medium list
        if (mediumlist.size() != 0) {
            // the user is only associated with one medium
            if (mediumlist.size() == 1)
                this.selectedMedium = mediumlist;
            else {
                // With two or more mediums the user must pick one. A bold title and a toggle group
                // are added to the medium container, and selectedMedium stays empty until a button
                // is checked, which keeps onViewAttendance from running.
                LinearLayout linearmedium = (LinearLayout) this.findViewById(R.id.linearLayoutMedium);
                TextView textView = new TextView(this);
                LinearLayout.LayoutParams textviewlayoutparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // set margins
                textviewlayoutparams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                // Both the margin and the padding come from one dimension: the full value on the
                // sides and above the title, half of it above and below the text. The int casts
                // drop any fractional pixel.
                textView.setLayoutParams(textviewlayoutparams);
                // set padding
                textView.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                        (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
                // set background
                textView.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                // set the text color
                textView.setTextColor(Color.WHITE);
                // text size
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // set text
                textView.setText(getString(R.string.selectmedium));
                // set font
                textView.setTypeface(notosansfont, Typeface.BOLD);
                // add view to parent
                linearmedium.addView(textView);

                // create the single select toggle group
                SingleSelectToggleGroup singleSelectToggle = new SingleSelectToggleGroup(this);
                // create the toggle buttons
                for (int i = 0; i < mediumlist.size(); i++) {
                    // create the toggle button
                    LabelToggle toggleButton = new LabelToggle(this);
                    // set the text
                    toggleButton.setText(mediumlist.get(i));
                    // set id
                    toggleButton.setId(i);
                    // padding
                    toggleButton.setPadding(
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );
                    // set marker color
                    toggleButton.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    // set font
                    toggleButton.getTextView().setTypeface(notosansfont, Typeface.BOLD);
                    // set text size
                    toggleButton.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    // add views
                    singleSelectToggle.addView(toggleButton);
                }// for loop ends
                // add the toggle group to parent
                linearmedium.addView(singleSelectToggle);

                // add the event handler
                singleSelectToggle.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        // checkedId is the index set by setId(i) in the loop above, so
                        // mediumlist.get(checkedId) yields the chosen label; checking the third
                        // button gives id 2 and the value at index 2. The list is cleared first so
                        // it never holds more than one value.
                        selectedMedium.clear(); // clear old selection

                        selectedMedium.add(mediumlist.get(checkedId));

                        // clear any previous class attendance details
                        LinearLayout linearLayoutClassAttendanceList = (LinearLayout) findViewById(R.id.linearLayoutClassAttendanceList);
                        // A loaded roster belongs to the previous medium, so its rows, the save
                        // button and presentStudents are all reset. Otherwise a later save could
                        // post those ids under the new class.
                        linearLayoutClassAttendanceList.removeAllViews();
                        // hide the save button
                        findViewById(R.id.buttonSaveAttendance).setVisibility(View.GONE);
                        presentStudents.clear();
                    }
                });
            }
        }//if ends
        else {
            // logged in user should have atleast one class associated
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            // finish() only schedules the close. onCreate keeps running through the standard,
            // division and date setup below.
            finish();
        }


        // get the standard details from shared preference
        try {
            // Parsed and shown the same way as mediums: a parse failure leaves the list empty, and
            // an empty list leads to the not-authorized exit.
            JSONArray itemArr = new JSONArray(pref.getString("standardlist", null));
            for (int i = 0; i < itemArr.length(); i++) {
                JSONObject itemObj = itemArr.getJSONObject(i);
                standardlist.add(itemObj.getString("configvalue"));
            }
        }// try ends
        catch (Exception e) {
            e.printStackTrace();
        }//catch ends

        // prepare the standard list
        if (standardlist.size() != 0) {
            // the user is only associated with one standard
            if (standardlist.size() == 1)
                selectedStandard = standardlist;
            else {
                // Built only when there are several standards; only the title text differs from
                // the medium block.
                LinearLayout linearstandard = (LinearLayout) this.findViewById(R.id.linearLayoutStandard);
                TextView textView = new TextView(this);
                LinearLayout.LayoutParams textviewlayoutparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // set margins
                textviewlayoutparams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                textView.setLayoutParams(textviewlayoutparams);
                // set padding
                textView.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                        (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
                // set background
                textView.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                // set the text color
                textView.setTextColor(Color.WHITE);
                // text size
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // set text
                textView.setText(getString(R.string.selectstandard));
                // set font
                textView.setTypeface(notosansfont, Typeface.BOLD);
                // add view to parent
                linearstandard.addView(textView);

                // create the single select toggle group
                SingleSelectToggleGroup singleSelectToggle = new SingleSelectToggleGroup(this);
                // create the toggle buttons
                for (int i = 0; i < standardlist.size(); i++) {
                    // create the toggle button
                    LabelToggle toggleButton = new LabelToggle(this);
                    // set the text
                    toggleButton.setText(standardlist.get(i));
                    // set id
                    toggleButton.setId(i);
                    // padding
                    toggleButton.setPadding(
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );
                    // set marker color
                    toggleButton.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    // set font
                    toggleButton.getTextView().setTypeface(notosansfont, Typeface.BOLD);
                    // set text size
                    toggleButton.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    // add views
                    singleSelectToggle.addView(toggleButton);
                }// for loop ends
                // add the toggle group to parent
                linearstandard.addView(singleSelectToggle);

                // add the event handler
                singleSelectToggle.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        selectedStandard.clear(); // clear old selection

                        // Same index lookup as for mediums: the button with id i maps to
                        // standardlist.get(i).
                        selectedStandard.add(standardlist.get(checkedId));

                        // clear any previous class attendance details
                        LinearLayout linearLayoutClassAttendanceList = (LinearLayout) findViewById(R.id.linearLayoutClassAttendanceList);
                        // The roster depends on the standard too, so the same reset as a medium
                        // change is applied.
                        linearLayoutClassAttendanceList.removeAllViews();
                        // hide the save button
                        findViewById(R.id.buttonSaveAttendance).setVisibility(View.GONE);
                        presentStudents.clear();
                    }
                });
            }
        }//if ends
        else {
            // logged in user should have atleast one class associated
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            // As with mediums, an empty standard list shows the error and calls finish without
            // returning, so the division block still runs.
            finish();
        }


        // get the division details from shared preference
        try {
            // Division values follow the same configvalue shape, and a parse failure here also
            // leaves the list empty.
            JSONArray itemArr = new JSONArray(pref.getString("divisionlist", null));
            for (int i = 0; i < itemArr.length(); i++) {
                JSONObject itemObj = itemArr.getJSONObject(i);
                divisionlist.add(itemObj.getString("configvalue"));
            }
        }// try ends
        catch (Exception e) {
            e.printStackTrace();
        }//catch ends

        // prepare the division list
        if (divisionlist.size() != 0) {
            // the user is only associated with one division
            if (divisionlist.size() == 1)
                selectedDivision = divisionlist;
            else {
                // Built only when there are several divisions; the title uses the selectdivision
                // string.
                LinearLayout lineardivision = (LinearLayout) this.findViewById(R.id.linearLayoutDivision);
                TextView textView = new TextView(this);
                LinearLayout.LayoutParams textviewlayoutparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // set margins
                textviewlayoutparams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                textView.setLayoutParams(textviewlayoutparams);
                // set padding
                textView.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                        (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
                // set background
                textView.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                // set the text color
                textView.setTextColor(Color.WHITE);
                // text size
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // set text
                textView.setText(getString(R.string.selectdivision));
                // set font
                textView.setTypeface(notosansfont, Typeface.BOLD);
                // add view to parent
                lineardivision.addView(textView);

                // create the single select toggle group
                SingleSelectToggleGroup singleSelectToggle = new SingleSelectToggleGroup(this);
                // create the toggle buttons
                for (int i = 0; i < divisionlist.size(); i++) {
                    // create the toggle button
                    LabelToggle toggleButton = new LabelToggle(this);
                    // set the text
                    toggleButton.setText(divisionlist.get(i));
                    // set id
                    toggleButton.setId(i);
                    // padding
                    toggleButton.setPadding(
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );
                    // set marker color
                    toggleButton.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    // set font
                    toggleButton.getTextView().setTypeface(notosansfont, Typeface.BOLD);
                    // set text size
                    toggleButton.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    // add views
                    singleSelectToggle.addView(toggleButton);
                }// for loop ends
                // add the toggle group to parent
                lineardivision.addView(singleSelectToggle);

                // add the event handler
                singleSelectToggle.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        selectedDivision.clear(); // clear old selection

                        // The chosen division is later joined straight onto the standard in the
                        // save confirmation, so standard "5" and division "A" show as "5A".
                        selectedDivision.add(divisionlist.get(checkedId));

                        // clear any previous class attendance details
                        LinearLayout linearLayoutClassAttendanceList = (LinearLayout) findViewById(R.id.linearLayoutClassAttendanceList);
                        // Same reset as the other selection changes, since a roster is tied to one
                        // division.
                        linearLayoutClassAttendanceList.removeAllViews();
                        // hide the save button
                        findViewById(R.id.buttonSaveAttendance).setVisibility(View.GONE);
                        presentStudents.clear();
                    }
                });
            }
        }//if ends
        else {
            // logged in user should have atleast one class associated
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            // Same not-authorized handling as the medium and standard blocks; the date setup below
            // still runs.
            finish();
        }


        // prepare the date picker
        EditText editTxtDate = (EditText) findViewById(R.id.editTxtDate);
        // TYPE_NULL stops the field from opening a keyboard, so the date changes only through the
        // picker or the default set at the end of onCreate.
        editTxtDate.setInputType(InputType.TYPE_NULL);
        editTxtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current day each time, not on the date already shown in
                // the field.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                picker = new DatePickerDialog(RollCallAttendanceActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Builds yyyy-MM-dd by hand to match the default date format.
                                // monthOfYear is zero-based, so 1 is added, and month and day are
                                // padded to two digits: monthOfYear 8 and dayOfMonth 4 give
                                // "-09-04" after the year.
                                String selectedDate = String.valueOf(year) + "-";
                                if ((monthOfYear + 1) < 10)
                                    selectedDate += "0" + (monthOfYear + 1) + "-";
                                else
                                    selectedDate += (monthOfYear + 1) + "-";

                                if (dayOfMonth < 10)
                                    selectedDate += "0" + dayOfMonth;
                                else
                                    selectedDate += dayOfMonth;

                                // A new date invalidates any loaded roster, so the same reset as a
                                // selection change follows.
                                editTxtDate.setText(selectedDate);

                                // clear any previous class attendance details
                                LinearLayout linearLayoutClassAttendanceList = (LinearLayout) findViewById(R.id.linearLayoutClassAttendanceList);
                                linearLayoutClassAttendanceList.removeAllViews();
                                // hide the save button
                                findViewById(R.id.buttonSaveAttendance).setVisibility(View.GONE);
                                presentStudents.clear();
                            }
                        }, year, month, day);
                // Uses the Calendar taken when the field was tapped, so no date after that moment
                // can be picked.
                picker.getDatePicker().setMaxDate(cldr.getTimeInMillis());
                picker.show();
            }
        });

        // Set today's date
        final Calendar cldr = Calendar.getInstance();
        // Locale.US fixes the digits, so the default text matches the hand-built picker text and
        // the yyyy-MM-dd parse in onSaveAttendance.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        editTxtDate.setText(sdf.format(cldr.getTime()));

        // keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }// onCreate ends

    /**
     * Has the shape of a click handler taking the clicked View. It needs one value in each of the
     * three selections: a single configured value fills its selection already, otherwise a toggle
     * must have been checked. Old rows and present ids are cleared before the request so the new
     * roster starts empty.
     */
    public void onViewAttendance(View v) {
        if (selectedMedium.size()!=0 && selectedStandard.size()!=0 && selectedDivision.size()!=0) {
            LinearLayout linearLayoutClassAttendanceList = (LinearLayout) findViewById(R.id.linearLayoutClassAttendanceList);
            linearLayoutClassAttendanceList.removeAllViews();
            // hide the save button
            findViewById(R.id.buttonSaveAttendance).setVisibility(View.GONE);
            presentStudents.clear();
            dbClassAttendance();
        }// if ends
        else
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    /**
     * Shows a confirmation naming the date and class before anything is sent, and only the Yes
     * button calls dbSaveClassAttendance. The field text is parsed as yyyy-MM-dd and reformatted
     * as weekday, month, day and year using the default locale. If that parse fails, or an empty
     * selection makes get(0) throw, the exception is only logged and no dialog appears.
     */
    public void onSaveAttendance(View v) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy");
            EditText editTxtDate = (EditText) findViewById(R.id.editTxtDate);
            SimpleDateFormat inputdf = new SimpleDateFormat("yyyy-MM-dd");
            String selecteddate = dateFormat.format(inputdf.parse(editTxtDate.getText().toString()));
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RollCallAttendanceActivity.this);
            // The class label is the standard and division joined with no separator, so "7" and
            // "B" give "7B"; it fills the second placeholder of the confirmation string after the
            // formatted date.
            alertDialogBuilder.setMessage(getString(R.string.attendanceconfirmation, selecteddate, selectedStandard.get(0) + selectedDivision.get(0)));
            // Not cancelable, so the user has to answer Yes or No.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dbSaveClassAttendance();
                }
            });
            // No only closes the dialog; the roster and presentStudents stay as they are, ready to
            // be saved later.
            alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }// try ends
        catch (Exception e) {
            e.printStackTrace();
        }//catch ends
    }


    // get the attendance details
    public void dbClassAttendance() {
        // Both the response and the error listener dismiss this dialog first.
        final ProgressDialog loading = new ProgressDialog(RollCallAttendanceActivity.this);
        loading.setMessage(getString(R.string.loading));
        loading.show();

        RequestQueue queue = getRequestQueue();
        // now let us do the post call
        StringRequest strrequest = new StringRequest(Request.Method.POST, restapipath + "attendance/getClassAttendance_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String responsestr) {
                // dismiss the progress bar
                loading.dismiss();

                try {
                    JSONObject obj = new JSONObject(responsestr.toString());
                    // success 1 means a roster was returned, 2 means no records, 999 means the
                    // session is invalid, and any other value gets the generic error. With success
                    // 1, a newattendance of 0 shows the useattendancecorrection message instead of
                    // drawing any rows.
                    int apiresponse = obj.getInt("success");
                    int newattendance = obj.getInt("newattendance");
                    // success
                    if (apiresponse == 1) {

                        if (newattendance==0)
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.useattendancecorrection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT, Gravity.CENTER);
                        else {
                            // The save button appears only when a roster is drawn; every reset
                            // path hides it again.
                            findViewById(R.id.buttonSaveAttendance).setVisibility(View.VISIBLE);

                            JSONArray classattendancelist = obj.getJSONArray("classattendancelist");
                            // linear layout to hold the list of student attendance
                            LinearLayout linearLayoutClassAttendanceList = (LinearLayout) findViewById(R.id.linearLayoutClassAttendanceList);

                            // One row per array entry. Each entry must carry studentid and
                            // studentname; a missing key throws into the catch, leaving any rows
                            // already drawn and the save button on screen.
                            for (int i = 0; i < classattendancelist.length(); i++) {
                                // typeface
                                Typeface fontNotoSans = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

                                String studentid = classattendancelist.getJSONObject(i).getString("studentid");

                                // main linear layout
                                LinearLayout linearMain = new LinearLayout(RollCallAttendanceActivity.this);
                                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                linearMain.setLayoutParams(linearLayoutParams);
                                // The weight sum of 4 is split as 3 for the name and 1 for the
                                // status, both with zero width, so the name takes three quarters
                                // of the row and the status one quarter.
                                linearMain.setWeightSum(4);
                                // These padding values are raw pixels, not scaled by density.
                                linearMain.setPadding(8, 8, 8, 8);
                                linearMain.setOrientation(LinearLayout.HORIZONTAL);

                                // student name text view
                                TextView textViewStudentName = new TextView(RollCallAttendanceActivity.this);
                                LinearLayout.LayoutParams textViewStudentLayout = new LinearLayout.LayoutParams(
                                        0, LinearLayout.LayoutParams.MATCH_PARENT, 3);
                                textViewStudentLayout.setMargins(
                                        (int) getResources().getDimension(R.dimen.attendance_list_margin),
                                        (int) getResources().getDimension(R.dimen.attendance_list_margin),
                                        0,
                                        (int) getResources().getDimension(R.dimen.attendance_list_margin));
                                textViewStudentName.setLayoutParams(textViewStudentLayout);
                                textViewStudentName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                textViewStudentName.setText(classattendancelist.getJSONObject(i).getString("studentname"));
                                textViewStudentName.setTypeface(fontNotoSans);
                                // attach to parent
                                linearMain.addView(textViewStudentName);

                                // create attendance status text view
                                TextView textViewStudentAttendanceStatus = new TextView(RollCallAttendanceActivity.this);
                                LinearLayout.LayoutParams statusTextViewLayout = new LinearLayout.LayoutParams(
                                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                                textViewStudentAttendanceStatus.setGravity(Gravity.CENTER);
                                textViewStudentAttendanceStatus.setLayoutParams(statusTextViewLayout);
                                textViewStudentAttendanceStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                textViewStudentAttendanceStatus.setTypeface(fontNotoSans, Typeface.BOLD);
                                // set tag to hold the student id
                                linearMain.setTag(studentid);

                                // add to the array list
                                presentStudents.add(studentid);

                                // default set the status to present
                                linearMain.setBackground(ContextCompat.getDrawable(RollCallAttendanceActivity.this, R.drawable.style_linearlayout_present_box));
                                // Every row starts as present, matching the id just added to
                                // presentStudents. The row's tag carries that id so
                                // handleStudentClick can find it again.
                                textViewStudentAttendanceStatus.setText(getString(R.string.present));
                                // The status view is added second, after the name, and
                                // handleStudentClick reads it with getChildAt(1); changing this
                                // order breaks the toggle.
                                linearMain.addView(textViewStudentAttendanceStatus);

                                // add to the parent
                                linearLayoutClassAttendanceList.addView(linearMain);

                                // event handler for attendance
                                linearMain.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The clicked view is the row itself, which
                                        // handleStudentClick casts back to a LinearLayout.
                                        handleStudentClick(v);
                                    }
                                });
                            }
                        }
                    }//if ends
                    // no records found
                    else if (apiresponse == 2)
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.nodatafound),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT, Gravity.CENTER);
                    // invalid session
                    else if (apiresponse == 999) {
                        // A 999 reply ends the session: after the message, finishAffinity closes
                        // the task's activities and the login screen opens.
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        startActivity(new Intent(RollCallAttendanceActivity.this, LoginActivity.class));
                    }
                    else
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                }// try ends
                // error in json parsing
                catch (Exception ex) {
                    // Reached on malformed JSON or a missing key; rows added before the failure
                    // are kept.
                    ex.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                }// catch ends
            }// onResponse method ends
        },// response listener ends
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // dismiss the progress bar
                        loading.dismiss();

                        // TimeoutError comes after the 15 second limit set below, since there is
                        // no retry. NoConnectionError covers a missing network, and any other
                        // Volley error, including server error statuses, gets the generic message.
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
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the form body, so the selections and date are
                // read at that moment. Each get(0) relies on onViewAttendance having checked that
                // all three lists are non-empty.
                Map<String, String> params = new HashMap<>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("medium", selectedMedium.get(0));
                params.put("standard", selectedStandard.get(0));
                params.put("division", selectedDivision.get(0));
                EditText editTxtDate = (EditText) findViewById(R.id.editTxtDate);
                params.put("selecteddt", editTxtDate.getText().toString());
                return params;
            }// post params ends

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap();
                // Matches the form-encoded key=value body Volley builds from getParams.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }// headers ends
        };

        // set the timeout for the call to be 15 seconds, without retries
        int socketTimeout = 15000; // 15 seconds
        // Zero retries means one attempt with a 15000 ms timeout; the backoff multiplier has no
        // effect when there is no retry.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strrequest.setRetryPolicy(policy);

        queue.add(strrequest);
    }

    public void dbSaveClassAttendance() {
        // Same request pattern as dbClassAttendance, posting to saveClassAttendance_v1.php with
        // the present ids added to the body.
        final ProgressDialog loading = new ProgressDialog(RollCallAttendanceActivity.this);
        loading.setMessage(getString(R.string.loading));
        loading.show();

        RequestQueue queue = getRequestQueue();
        // now let us do the post call
        StringRequest strrequest = new StringRequest(Request.Method.POST, restapipath + "attendance/saveClassAttendance_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String responsestr) {
                // dismiss the progress bar
                loading.dismiss();

                try {
                    JSONObject obj = new JSONObject(responsestr.toString());
                    // Only success codes 1 and 999 are told apart here; any other value, 2
                    // included, gets the generic error.
                    int apiresponse = obj.getInt("success");
                    // success
                    if (apiresponse == 1) {
                        // After a successful save the roster is cleared, so saving again needs a
                        // fresh load through onViewAttendance.
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.attendancecomplete),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT, Gravity.CENTER);
                        // clear first
                        LinearLayout linearLayoutClassAttendanceList = (LinearLayout) findViewById(R.id.linearLayoutClassAttendanceList);
                        linearLayoutClassAttendanceList.removeAllViews();
                        // hide the save button
                        findViewById(R.id.buttonSaveAttendance).setVisibility(View.GONE);
                        presentStudents.clear();
                    }//if ends

                    // invalid session
                    else if (apiresponse == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        startActivity(new Intent(RollCallAttendanceActivity.this, LoginActivity.class));
                    }
                    else
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                }// try ends
                // error in json parsing
                catch (Exception ex) {
                    ex.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                }// catch ends
            }// onResponse method ends
        },// response listener ends
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // dismiss the progress bar
                        loading.dismiss();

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
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String presentlist = "";
                if (presentStudents.size() != 0) {
                    // Builds a comma-separated list of single-quoted ids: ids 12, 15 and 20 give
                    // "'12','15','20'". The first id is written before the loop so no leading
                    // comma appears, and with nobody present the value stays an empty string.
                    presentlist = "'" + presentStudents.get(0) + "'";
                    for (int i = 1; i < presentStudents.size(); i++)
                        presentlist += (",'" + presentStudents.get(i) + "'");
                }//if ends
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                // Absent students are never listed; only the present ids go to the server with the
                // class and date.
                params.put("studentidlist", presentlist);
                params.put("medium", selectedMedium.get(0));
                params.put("standard", selectedStandard.get(0));
                params.put("division", selectedDivision.get(0));
                EditText editTxtDate = (EditText) findViewById(R.id.editTxtDate);
                params.put("selecteddt", editTxtDate.getText().toString());
                return params;
            }// post params ends

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }// headers ends
        };

        // set the timeout for the call to be 15 seconds, without retries
        int socketTimeout = 15000; // 15 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strrequest.setRetryPolicy(policy);

        queue.add(strrequest);
    }

    /**
     * Flips one student between present and absent, with presentStudents deciding the direction.
     * An id found there is removed and the row takes the absent style; otherwise the id is added
     * back and the row shows present. The row's tag supplies the id, and its second child is the
     * status text built in dbClassAttendance.
     */
    public void handleStudentClick(View v) {
        LinearLayout lineatlayout = (LinearLayout) v;
        String studentid = lineatlayout.getTag().toString();
        TextView statustextview = (TextView) lineatlayout.getChildAt(1);

        // toggle the color based on present or absent
        if (presentStudents.contains(studentid)) {
            presentStudents.remove(studentid);
            // set to absent
            statustextview.setText(getString(R.string.absent));
            lineatlayout.setBackground(ContextCompat.getDrawable(this, R.drawable.style_linearlayout_absent_box));
        }//if ends
        else {
            presentStudents.add(studentid);
            // set to present
            statustextview.setText(getString(R.string.present));
            lineatlayout.setBackground(ContextCompat.getDrawable(this, R.drawable.style_linearlayout_present_box));
        }
    }


    /**
     * One queue per activity, built on the application context on first use and reused by both
     * requests.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is stopped only if a request was ever made, since getRequestQueue creates it
        // lazily.
        if (requestQueue != null)
            requestQueue.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates titlebar_menu, whose action_home item is handled below.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes only this screen.
            case android.R.id.home:
                this.finish();
                return true;

            case R.id.action_home:
                // Clears the task and opens HomeActivity, passing apikey as an extra the same way
                // this screen received it.
                finishAffinity();
                Intent inhome = new Intent(this, HomeActivity.class);
                inhome.putExtra("apikey", apikey);
                startActivity(inhome);
                break;
        }// switch ends
        // action_home breaks out of the switch to here, so its result comes from the superclass
        // rather than a plain true.
        return super.onOptionsItemSelected(item);
    }

}
