/*
 * Shows and edits one class's attendance for one day. onCreate checks the session and the user's
 * access list, then reads the medium, standard and division options from the Login preferences: a
 * filter with one option is preselected, and a filter with more gets a single-select toggle group.
 * The date field defaults to today and opens a picker capped at today. onViewAttendance clears the
 * list and calls dbClassAttendance, which posts the filters and date and turns the reply into one
 * clickable row per student, filling presentStudents and the two counters. Tapping a row asks for
 * confirmation and calls dbMarkAsAbsent or dbMarkAsPresent, which change the row, presentStudents
 * and the counters only when the server answers with success 1.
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
import android.view.ViewGroup;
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

public class ViewModifyAttendanceActivity extends AppCompatActivity {

    /**
     * Both are replaced in onCreate, userid from the Login preferences and apikey from the
     * launching intent, and both are sent as form fields with every request this screen makes.
     */
    String userid="",apikey="";
    /**
     * restapipath is the prefix that each endpoint file name is appended to, so it must end where
     * a relative path can follow, as in restapipath + "attendance/markAbsent_v1.php".
     */
    String instituteid, restapipath;
    /**
     * Written by a row's confirmation dialog just before a mark request is queued, and read again
     * when Volley builds that request's body, so it names the student of the most recent
     * confirmation.
     */
    String studentidForAttendanceChange;

    /**
     * Filled once in onCreate from the "configvalue" entries of the matching JSON preference, in
     * array order; a toggle's id is its index in the list, so these lists must not be reordered
     * after the toggles are built.
     */
    ArrayList<String> mediumlist =new ArrayList<>();
    ArrayList<String> standardlist =new ArrayList<>();
    ArrayList<String> divisionlist =new ArrayList<>();

    /**
     * Each holds the one chosen value once a toggle is picked. When a filter has a single option,
     * onCreate points it at that option list itself instead of copying it. onViewAttendance
     * requires all three to be non-empty, and dbClassAttendance sends element 0 of each.
     */
    List<String> selectedMedium = new ArrayList<>();
    List<String> selectedStandard = new ArrayList<>();
    List<String> selectedDivision = new ArrayList<>();
    /**
     * Ids of the students whose rows currently show present; a row's click handler checks this set
     * at click time to decide whether to offer marking absent or present.
     */
    List<String> presentStudents = new ArrayList<>();

    /**
     * Totals for the rows now on screen: dbClassAttendance counts them up while building rows, the
     * two mark methods move one unit between them on success, and every filter or date change
     * resets both to zero.
     */
    int presentCount = 0, absentCount = 0;
    Intent inIntent;

    /**
     * Holds the most recently opened date dialog; each click on the date field creates a new one.
     */
    DatePickerDialog picker;
    private RequestQueue requestQueue;

    /**
     * Creates the Volley queue on first use and then reuses it for all three requests; onDestroy
     * stops it and sets the field back to null.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ViewModifyAttendanceActivity.this);
        }
        return requestQueue;
    }

    /**
     * Runs the session and access checks first and returns early on failure, so no filter views
     * are built for a user who is sent away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_modify_attendance);
        // Shows the up arrow; its click arrives in onOptionsItemSelected as android.R.id.home and
        // just finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.viewmodifyclassattendancetitle));
        inIntent = getIntent();
        //Get api key of current session
        apikey = inIntent.getStringExtra("apikey");

        // The same "Login" preference file supplies the user id, institute id, REST prefix, access
        // list and the three option lists read below.
        SharedPreferences sp = getSharedPreferences("Login", MODE_PRIVATE);
        userid = sp.getString("userid", null);
        instituteid = sp.getString("instituteid", null);
        //Get REST API path from sharedpreferences
        restapipath = sp.getString("restapipath", null);

        // A missing user id or a null or empty API key ends the whole task stack and opens the
        // login screen; the return stops onCreate before any view or request is set up.
        if (userid==null || apikey==null || "".equals(apikey)) {
            CustomToast ct = new CustomToast();
            ct.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            // finishAffinity closes this and every activity below it in the task, so pressing back
            // from the login screen does not return here.
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        // Access is granted only if this class's simple name equals one of the "configvalue"
        // strings in the stored access list.
        try {
            ArrayList<String> universal_accesslist =new ArrayList<String>();
            // Any failure while reading or parsing the access list goes to the catch below, which
            // treats it the same as a missing entry and closes the screen.
            JSONArray universal_jsonarray = new JSONArray(sp.getString("activityaccesslist",null));
            for (int i = 0; i < universal_jsonarray.length(); i++) {
                universal_accesslist.add(universal_jsonarray.getJSONObject(i).getString("configvalue"));
            }
            /*Compare with list of activities accessible by this user.
             * If current activity is not available in the list, show error.
             * Otherwise, proceed with current activity.*/
            if(!universal_accesslist.contains(this.getClass().getSimpleName())) {
                CustomToast ct = new CustomToast();
                ct.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            // A broken access list gives the same not-authorized toast as a missing entry, so the
            // user cannot tell the two apart.
            e.printStackTrace();
            CustomToast ct = new CustomToast();
            ct.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        // Loaded once here and applied to every header and toggle label built below; the
        // attendance rows load it again themselves.
        Typeface customfont = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

        //Get medium list from SharedPreferences and set dynamic toggle buttons
        try {
            // Parse errors are only logged, so a missing or malformed "mediumlist" leaves the list
            // empty, which the switch below then treats as not authorized.
            JSONArray mediumlist_jsonarray =new JSONArray(sp.getString("mediumlist",null));
            for (int i=0;i<mediumlist_jsonarray.length();i++){
                mediumlist.add(mediumlist_jsonarray.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The option count picks one of three paths: zero closes the screen, one preselects it
        // with no UI, and two or more build a header and a toggle group.
        int mediumlist_count = mediumlist.size();
        switch (mediumlist_count) {
            case 0:
                CustomToast ct = new CustomToast();
                ct.showToast(getApplicationContext(),getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            case 1:
                // Aliases the option list, so selectedMedium already holds the only medium and
                // onViewAttendance's check passes without any user action.
                selectedMedium = mediumlist;
                break;
            default:
                // The header and toggle group are appended into this container, which is otherwise
                // left empty when there are fewer than two options.
                LinearLayout LLMedium = findViewById(R.id.linearLayoutMedium);

                //TextView for header of Medium
                TextView TextViewMediumHeader = new TextView(this);

                LinearLayout.LayoutParams headerLayoutparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Top margin and padding both come from one dimension; horizontal padding uses it
                // whole and vertical padding uses half, so a value of 16 px gives padding 16, 8,
                // 16, 8.
                headerLayoutparam.setMargins(0,(int) this.getResources().getDimension(R.dimen.search_options_title_margin),0,0);
                TextViewMediumHeader.setLayoutParams(headerLayoutparam);
                TextViewMediumHeader.setPadding((int) this.getResources().getDimension(R.dimen.search_options_title_margin),(int) this.getResources().getDimension(R.dimen.search_options_title_margin)/2,(int) this.getResources().getDimension(R.dimen.search_options_title_margin),(int) this.getResources().getDimension(R.dimen.search_options_title_margin)/2);
                TextViewMediumHeader.setBackground(ContextCompat.getDrawable(this,R.drawable.style_textview_toggle_title));
                TextViewMediumHeader.setTextColor(Color.WHITE);
                TextViewMediumHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                TextViewMediumHeader.setText(getString(R.string.selectmedium));
                TextViewMediumHeader.setTypeface(customfont,Typeface.BOLD);
                LLMedium.addView(TextViewMediumHeader);

                // A single-select group lets at most one medium be checked, which keeps
                // selectedMedium to one entry.
                SingleSelectToggleGroup MediumToggleButtonGroup = new SingleSelectToggleGroup(this);
                LabelToggle arraylabelToggle[] = new LabelToggle[mediumlist.size()];
                for (int i = 0; i < mediumlist.size(); i++) {
                    arraylabelToggle[i] = new LabelToggle(this);
                    arraylabelToggle[i].setText(mediumlist.get(i));
                    // The id is the list index, 0 to n-1, so the listener can map checkedId
                    // straight back with mediumlist.get(checkedId).
                    arraylabelToggle[i].setId(i);

                    arraylabelToggle[i].setPadding(
                            (int) this.getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) this.getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) this.getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) this.getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );

                    // The marker color is what shows which toggle is selected.
                    arraylabelToggle[i].setMarkerColor(ContextCompat.getColor(getApplicationContext(),R.color.toggleselectedcolor));

                    arraylabelToggle[i].getTextView().setTypeface(customfont,Typeface.BOLD);
                    arraylabelToggle[i].getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

                    MediumToggleButtonGroup.addView(arraylabelToggle[i]);
                }
                LLMedium.addView(MediumToggleButtonGroup);

                // Any change of medium clears the rows, hides the totals and zeroes the counters
                // and presentStudents, so rows fetched for the previous filter are not left on
                // screen with the new one.
                MediumToggleButtonGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        // Clear then add keeps exactly one entry. In this branch selectedMedium is
                        // still its own empty list, not mediumlist, so clearing it never removes
                        // the options.
                        selectedMedium.clear();
                        selectedMedium.add(mediumlist.get(checkedId));
                        ((LinearLayout)findViewById(R.id.linearLayoutClassAttendanceList)).removeAllViews();
                        findViewById(R.id.linearLayoutTotalCounts).setVisibility(View.GONE);
                        // Counters and presentStudents are reset together with the removed rows,
                        // since the mark handlers update all of them as one.
                        presentCount = 0; absentCount = 0;
                        presentStudents.clear();
                    }
                });
                break;
        }

        //Get standard list from SharedPreferences and set dynamic toggle buttons
        try {
            // Same pattern as for mediums: parse errors are logged and leave the standard list
            // empty, which closes the screen below.
            JSONArray standardlist_jsonarray =new JSONArray(sp.getString("standardlist",null));
            for (int i=0;i<standardlist_jsonarray.length();i++){
                standardlist.add(standardlist_jsonarray.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same three-way choice as for mediums, driven by the number of standards.
        int standardlist_count = standardlist.size();
        switch (standardlist_count) {
            case 0:
                CustomToast ct = new CustomToast();
                ct.showToast(getApplicationContext(),getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            case 1:
                // With one standard the selection shares the option list, so no toggle is needed
                // to pass onViewAttendance's check.
                selectedStandard = standardlist;
                break;
            default:
                LinearLayout LLStandard = findViewById(R.id.linearLayoutStandard);

                //TextView for header of Standard
                TextView TextViewStandardHeader = new TextView(this);

                LinearLayout.LayoutParams headerStandardLayoutparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                headerStandardLayoutparam.setMargins(0,(int) this.getResources().getDimension(R.dimen.search_options_title_margin),0,0);
                TextViewStandardHeader.setLayoutParams(headerStandardLayoutparam);
                TextViewStandardHeader.setPadding((int) this.getResources().getDimension(R.dimen.search_options_title_margin),(int) this.getResources().getDimension(R.dimen.search_options_title_margin)/2,(int) this.getResources().getDimension(R.dimen.search_options_title_margin),(int) this.getResources().getDimension(R.dimen.search_options_title_margin)/2);
                TextViewStandardHeader.setBackground(ContextCompat.getDrawable(this,R.drawable.style_textview_toggle_title));
                TextViewStandardHeader.setTextColor(Color.WHITE);
                TextViewStandardHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                TextViewStandardHeader.setText(getString(R.string.selectstandard));
                TextViewStandardHeader.setTypeface(customfont,Typeface.BOLD);
                LLStandard.addView(TextViewStandardHeader);

                SingleSelectToggleGroup StandardToggleButtonGroup = new SingleSelectToggleGroup(this);
                LabelToggle arrayStandardlabelToggle[] = new LabelToggle[standardlist.size()];
                for (int i = 0; i < standardlist.size(); i++) {
                    arrayStandardlabelToggle[i] = new LabelToggle(this);
                    arrayStandardlabelToggle[i].setText(standardlist.get(i));
                    // The index doubles as the toggle id so standardlist.get(checkedId) finds the
                    // chosen value.
                    arrayStandardlabelToggle[i].setId(i);

                    arrayStandardlabelToggle[i].setPadding(
                            (int) this.getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) this.getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) this.getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) this.getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );

                    arrayStandardlabelToggle[i].setMarkerColor(ContextCompat.getColor(getApplicationContext(),R.color.toggleselectedcolor));

                    arrayStandardlabelToggle[i].getTextView().setTypeface(customfont,Typeface.BOLD);
                    arrayStandardlabelToggle[i].getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

                    StandardToggleButtonGroup.addView(arrayStandardlabelToggle[i]);
                }
                LLStandard.addView(StandardToggleButtonGroup);

                // Picking a standard resets the rows, totals, counters and presentStudents,
                // exactly as a medium change does.
                StandardToggleButtonGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        // Only reached when the group exists, that is with two or more standards,
                        // so selectedStandard is a separate list here and clearing it leaves
                        // standardlist intact.
                        selectedStandard.clear();
                        selectedStandard.add(standardlist.get(checkedId));
                        ((LinearLayout)findViewById(R.id.linearLayoutClassAttendanceList)).removeAllViews();
                        findViewById(R.id.linearLayoutTotalCounts).setVisibility(View.GONE);
                        presentCount = 0; absentCount = 0;
                        presentStudents.clear();
                    }
                });
                break;
        }

        //Get division list from SharedPreferences and set dynamic toggle buttons
        try {
            // Same pattern again: a missing or malformed "divisionlist" leaves the list empty and
            // the screen closes below.
            JSONArray divisionlist_jsonarray =new JSONArray(sp.getString("divisionlist",null));
            for (int i=0;i<divisionlist_jsonarray.length();i++){
                divisionlist.add(divisionlist_jsonarray.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The division count chooses between closing the screen, preselecting the only division,
        // or building a toggle group.
        int divisionlist_count = divisionlist.size();
        switch (divisionlist_count) {
            case 0:
                CustomToast ct = new CustomToast();
                ct.showToast(getApplicationContext(),getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            case 1:
                // Aliases the option list so the single division counts as selected.
                selectedDivision = divisionlist;
                break;
            default:
                LinearLayout LLDivision = findViewById(R.id.linearLayoutDivision);

                //TextView for header of Division
                TextView TextViewDivisionHeader = new TextView(this);

                LinearLayout.LayoutParams headerDivisionLayoutparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                headerDivisionLayoutparam.setMargins(0,(int) this.getResources().getDimension(R.dimen.search_options_title_margin),0,0);
                TextViewDivisionHeader.setLayoutParams(headerDivisionLayoutparam);
                TextViewDivisionHeader.setPadding((int) this.getResources().getDimension(R.dimen.search_options_title_margin),(int) this.getResources().getDimension(R.dimen.search_options_title_margin)/2,(int) this.getResources().getDimension(R.dimen.search_options_title_margin),(int) this.getResources().getDimension(R.dimen.search_options_title_margin)/2);
                TextViewDivisionHeader.setBackground(ContextCompat.getDrawable(this,R.drawable.style_textview_toggle_title));
                TextViewDivisionHeader.setTextColor(Color.WHITE);
                TextViewDivisionHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                TextViewDivisionHeader.setText(getString(R.string.selectdivision));
                TextViewDivisionHeader.setTypeface(customfont,Typeface.BOLD);
                LLDivision.addView(TextViewDivisionHeader);

                SingleSelectToggleGroup divisionToggleButtonGroup = new SingleSelectToggleGroup(this);
                LabelToggle arraydivisionlabelToggle[] = new LabelToggle[divisionlist.size()];
                for (int i = 0; i < divisionlist.size(); i++) {
                    arraydivisionlabelToggle[i] = new LabelToggle(this);
                    arraydivisionlabelToggle[i].setText(divisionlist.get(i));
                    // Index used as id, matching divisionlist.get(checkedId) in the listener.
                    arraydivisionlabelToggle[i].setId(i);

                    arraydivisionlabelToggle[i].setPadding(
                            (int) this.getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) this.getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) this.getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) this.getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );

                    arraydivisionlabelToggle[i].setMarkerColor(ContextCompat.getColor(getApplicationContext(),R.color.toggleselectedcolor));

                    arraydivisionlabelToggle[i].getTextView().setTypeface(customfont,Typeface.BOLD);
                    arraydivisionlabelToggle[i].getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

                    divisionToggleButtonGroup.addView(arraydivisionlabelToggle[i]);
                }

                LLDivision.addView(divisionToggleButtonGroup);
                // A division change clears the displayed class in the same way as the other two
                // filters.
                divisionToggleButtonGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        // Keeps one division in selectedDivision; the option list is a different
                        // object in this branch.
                        selectedDivision.clear();
                        selectedDivision.add(divisionlist.get(checkedId));
                        ((LinearLayout)findViewById(R.id.linearLayoutClassAttendanceList)).removeAllViews();
                        findViewById(R.id.linearLayoutTotalCounts).setVisibility(View.GONE);
                        presentCount = 0; absentCount = 0;
                        presentStudents.clear();
                    }
                });
                break;
        }


        // The date text is the value sent as "selecteddt" by all three requests, read fresh from
        // this view each time a request body is built.
        final EditText editTxtDate= findViewById(R.id.editTxtDate);
        // With input type null the keyboard does not open, so the date is only set by the picker
        // or by the default below.
        editTxtDate.setInputType(InputType.TYPE_NULL);
        editTxtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taken once per click; it gives both the picker's starting day and its upper
                // limit, today.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                picker = new DatePickerDialog(ViewModifyAttendanceActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                // Builds a yyyy-MM-dd string by hand, the same shape as the
                                // default set at the end of onCreate.
                                String selectedDate = year + "-";
                                int month = monthOfYear + 1; // Month starts from 0 January
                                // Month and day are padded to two digits; for example a picker
                                // month index of 2 becomes month 3, written "03", and day 7
                                // becomes "07".
                                if (month < 10) {
                                    selectedDate += "0" + month + "-";
                                } else {
                                    selectedDate += month + "-";
                                }

                                if (dayOfMonth < 10) {
                                    selectedDate += "0" + dayOfMonth;
                                } else {
                                    selectedDate += dayOfMonth;
                                }
                                // A new date makes the shown rows and counts belong to the old
                                // day, so they are cleared exactly as on a filter change.
                                editTxtDate.setText(selectedDate);
                                ((LinearLayout)findViewById(R.id.linearLayoutClassAttendanceList)).removeAllViews();
                                findViewById(R.id.linearLayoutTotalCounts).setVisibility(View.GONE);
                                presentCount = 0; absentCount = 0;
                                presentStudents.clear();
                            }
                        }, year, month, day);
                //Restrict future date
                picker.getDatePicker().setMaxDate(cldr.getTimeInMillis());
                picker.show();
            }
        });
        // The default date is today, so a class can be viewed without opening the picker.
        Calendar calendar =Calendar.getInstance();
        // Locale.US fixes the digits and pattern to yyyy-MM-dd, matching the picker's own output,
        // so the server receives one format either way.
        String selecteddt = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
        editTxtDate.setText(selecteddt);
        //Prevent EditText of Date from auto focus
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Its View parameter is not used; it only checks the three filters and starts the fetch.
     */
    public void onViewAttendance(View view) {
        // Each filter list is non-empty either through a single-option alias or after the user
        // picked a toggle.
        if (selectedMedium.size() != 0 && selectedStandard.size() != 0 && selectedDivision.size() != 0) {
            ((LinearLayout)findViewById(R.id.linearLayoutClassAttendanceList)).removeAllViews();
            // Rows, counters and presentStudents are cleared before fetching, because
            // dbClassAttendance appends rows and adds to the counters rather than replacing them.
            presentCount = 0; absentCount = 0;
            presentStudents.clear();
            // Only the fetch is queued here; rows appear when its response arrives.
            dbClassAttendance();
        } else {
            // Any filter left unpicked shows the mandatory-fields toast and sends nothing.
            CustomToast ct = new CustomToast();
            ct.showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        }
    }

    /**
     * Sends one absent mark for studentidForAttendanceChange on the date in editTxtDate. Volley
     * reads both when it builds the request body, so the values present at that moment are the
     * ones sent.
     * On success the given row's status text and background show the change.
     */
    public void dbMarkAsAbsent(final TextView changedStatusView, final LinearLayout changedRecordView) {

        // The dialog is shown before the request is queued and is dismissed first in both the
        // success and error listeners.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
        pd.show();
        // Shares the one lazily created queue with the other requests.
        RequestQueue queue = getRequestQueue();
        // Captured now so the success handler removes the id this request was made for, even if
        // another confirmation rewrites the field before the reply arrives.
        final String changedStudentId = studentidForAttendanceChange;

        //POST Method to send
        StringRequest postRequest = new StringRequest(Request.Method.POST,restapipath+"attendance/markAbsent_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing so a parse failure still clears the loading
                        // dialog.
                        pd.dismiss();
                        try {
                            String serverresponse = response.toString();
                            JSONObject jObject = new JSONObject(serverresponse);
                            // If the body is not JSON or has no integer "success", the exception
                            // is caught and the fatal error toast is shown.
                            int success = jObject.getInt("success");

                            if (success == 1) {
                                // Removing the id makes the next tap on this row offer marking
                                // present.
                                presentStudents.remove(changedStudentId);
                                changedStatusView.setText(getString(R.string.absent));
                                changedRecordView.setBackground(ContextCompat.getDrawable(ViewModifyAttendanceActivity.this, R.drawable.style_linearlayout_absent_box));
                                // One student moves from present to absent; for example 20 present
                                // and 5 absent become 19 and 6, and both labels are rewritten.
                                absentCount++;
                                presentCount--;
                                ((TextView) findViewById(R.id.txtViewTotalPresent)).setText("" + presentCount);
                                ((TextView) findViewById(R.id.txtViewTotalAbsent)).setText("" + absentCount);
                                CustomToast ct = new CustomToast();
                                ct.showToast(getApplicationContext(), getString(R.string.markedasabsent), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                            } else if (success == 2) {
                                // The row, set and counters stay as they were when the server
                                // reports no data.
                                CustomToast ct = new CustomToast();
                                ct.showToast(getApplicationContext(), getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                            } else if (success == 999) {
                                // An expired session closes every activity in the task and opens
                                // the login screen, as onCreate does.
                                CustomToast ct = new CustomToast();
                                ct.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                // finishAffinity comes before startActivity so the login screen
                                // starts with nothing of this task beneath it.
                                finishAffinity();
                                startActivity(new Intent(ViewModifyAttendanceActivity.this, LoginActivity.class));
                            } else {
                                // Any success code other than 1, 2 or 999 shows the fatal-error
                                // toast and leaves the row as it was.
                                CustomToast ct = new CustomToast();
                                ct.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast ct = new CustomToast();
                            ct.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Timeouts and missing connections get their own message. Any other
                        // Volley error shows the fatal error toast.
                        pd.dismiss();
                        if (volleyError instanceof TimeoutError) {
                            CustomToast ct = new CustomToast();
                            ct.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if (volleyError instanceof NoConnectionError) {
                            CustomToast ct = new CustomToast();
                            ct.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else {
                            CustomToast ct = new CustomToast();
                            ct.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Form fields for the mark; all values are strings, as a Volley form body needs.
                Map<String, String> params = new HashMap<>();
                // The date is looked up from the view when the body is built, so it reflects the
                // field's current text at that moment.
                EditText editTxtDate= findViewById(R.id.editTxtDate);
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid", instituteid);
                params.put("studentid", studentidForAttendanceChange);
                params.put("selecteddt", editTxtDate.getText().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Declares the body as URL-encoded form data, the encoding Volley uses for
                // getParams.
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // 15000 ms timeout with zero retries, so each mark is attempted once and a timeout lands
        // in the error listener.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(15000,  0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared queue; the calling dialog handler returns at once and the result
        // arrives in the listeners.
        queue.add(postRequest);
    }

    /**
     * Sends one present mark for studentidForAttendanceChange on the date in editTxtDate. Volley
     * reads both when it builds the request body, not at the time of this call.
     * On success the given row's status text and background show the change.
     */
    public void dbMarkAsPresent(final TextView changedStatusView, final LinearLayout changedRecordView) {

        // Same flow as dbMarkAsAbsent: progress dialog, one POST, and UI changes only on success
        // 1.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
        pd.show();
        RequestQueue queue = getRequestQueue();
        // Captured so the success handler adds the id of this request, not whatever the shared
        // field holds later.
        final String changedStudentId = studentidForAttendanceChange;

        //POST Method to send
        StringRequest postRequest = new StringRequest(Request.Method.POST,restapipath+"attendance/markPresent_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pd.dismiss();
                        try {
                            String serverresponse = response.toString();
                            JSONObject jObject = new JSONObject(serverresponse);
                            int success = jObject.getInt("success");

                            if (success == 1) {
                                // Adding the id makes the next tap on this row offer marking
                                // absent.
                                presentStudents.add(changedStudentId);
                                changedStatusView.setText(getString(R.string.present));
                                changedRecordView.setBackground(ContextCompat.getDrawable(ViewModifyAttendanceActivity.this, R.drawable.style_linearlayout_present_box));
                                // One student moves from absent to present; for example 19 present
                                // and 6 absent become 20 and 5.
                                absentCount--;
                                presentCount++;
                                ((TextView) findViewById(R.id.txtViewTotalPresent)).setText("" + presentCount);
                                ((TextView) findViewById(R.id.txtViewTotalAbsent)).setText("" + absentCount);
                                CustomToast ct = new CustomToast();
                                ct.showToast(getApplicationContext(), getString(R.string.markedaspresent), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                            } else if (success == 2) {
                                CustomToast ct = new CustomToast();
                                ct.showToast(getApplicationContext(), getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                            } else if (success == 999) {
                                CustomToast ct = new CustomToast();
                                ct.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(ViewModifyAttendanceActivity.this, LoginActivity.class));
                            } else {
                                CustomToast ct = new CustomToast();
                                ct.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast ct = new CustomToast();
                            ct.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Timeout and missing connection get their own messages; other errors show
                        // the fatal-error toast, and the row is left unchanged in every case.
                        pd.dismiss();
                        if (volleyError instanceof TimeoutError) {
                            CustomToast ct = new CustomToast();
                            ct.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if (volleyError instanceof NoConnectionError) {
                            CustomToast ct = new CustomToast();
                            ct.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else {
                            CustomToast ct = new CustomToast();
                            ct.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Sends the same five fields as the absent request; only the endpoint differs.
                Map<String, String> params = new HashMap<>();
                EditText editTxtDate= findViewById(R.id.editTxtDate);
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid", instituteid);
                params.put("studentid", studentidForAttendanceChange);
                params.put("selecteddt", editTxtDate.getText().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // One attempt with a 15000 ms timeout, as for the other requests.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(15000,  0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    /**
     * Fetches the selected class's attendance for the chosen date and appends one row per student
     * to the list container, counting present and absent as it goes.
     */
    public void dbClassAttendance() {

        // Dismissed at the start of both listeners.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
        pd.show();
        // Uses the shared queue that onDestroy stops.
        RequestQueue queue = getRequestQueue();

        //POST Method to send
        StringRequest postRequest = new StringRequest(Request.Method.POST,restapipath+"attendance/getClassAttendance_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing so an exception still clears the loading
                        // dialog.
                        pd.dismiss();
                        try {
                            String serverresponse = response.toString();
                            JSONObject jObject = new JSONObject(serverresponse);
                            int success = jObject.getInt("success");

                            // Only this branch builds rows and shows the totals; the other codes
                            // leave the list empty.
                            if (success == 1) {
                                //Students of the selected class with their attendance status
                                JSONArray jArray = jObject.getJSONArray("classattendancelist");

                                // Rows are appended here; callers clear this container and the
                                // counters first.
                                LinearLayout LLListView = findViewById(R.id.linearLayoutClassAttendanceList);
                                for (int i = 0; i < jArray.length(); i++) {
                                    // Loaded again on every pass of the loop for that row's two
                                    // text views.
                                    Typeface customfont = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
                                    final String studentid, studentname;
                                    // Both values are final so the row's click listener and its
                                    // dialogs can use them later.
                                    studentid = jArray.getJSONObject(i).getString("studentid");
                                    studentname = jArray.getJSONObject(i).getString("studentname");

                                    // Each row is a horizontal layout holding the name and the
                                    // status, and the whole row is the tap target.
                                    LinearLayout LLListRecord = new LinearLayout(ViewModifyAttendanceActivity.this);
                                    LinearLayout.LayoutParams LLParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    LLListRecord.setLayoutParams(LLParam);
                                    // Weight sum 4 with weights 3 and 1 gives the name three
                                    // quarters of the row width and the status one quarter.
                                    LLListRecord.setWeightSum(4);
                                    LLListRecord.setPadding(8, 8, 8, 8);
                                    LLListRecord.setOrientation(LinearLayout.HORIZONTAL);

                                    // Final so its text can be rewritten later through the mark
                                    // methods.
                                    final TextView txtViewStudentName = new TextView(ViewModifyAttendanceActivity.this);

                                    // Width 0 with weight 3 lets the layout assign width by weight
                                    // instead of by text length.
                                    final LinearLayout.LayoutParams txtViewStudentNameParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3f);
                                    txtViewStudentNameParam.setMargins((int) getResources().getDimension(R.dimen.attendance_list_margin), (int) getResources().getDimension(R.dimen.attendance_list_margin), 0, (int) getResources().getDimension(R.dimen.attendance_list_margin));
                                    txtViewStudentName.setLayoutParams(txtViewStudentNameParam);
                                    txtViewStudentName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                    txtViewStudentName.setText(studentname);
                                    txtViewStudentName.setTypeface(customfont);
                                    //Add to main horizontal showing student name as first part
                                    LLListRecord.addView(txtViewStudentName);

                                    final TextView txtViewAttendanceStatus = new TextView(ViewModifyAttendanceActivity.this);
                                    // Full row height with centered gravity keeps the status text
                                    // centered beside a name that may wrap onto several lines.
                                    LinearLayout.LayoutParams txtViewattendanceStatusParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                                    txtViewAttendanceStatus.setGravity(Gravity.CENTER);
                                    txtViewAttendanceStatus.setLayoutParams(txtViewattendanceStatusParam);
                                    txtViewAttendanceStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                                    // Only a status exactly equal to "A" counts as absent; any
                                    // other value counts as present and adds the id to
                                    // presentStudents.
                                    if (jArray.getJSONObject(i).getString("attendancestatus").equals("A")) {
                                        absentCount++;
                                        txtViewAttendanceStatus.setText(getString(R.string.absent));
                                        LLListRecord.setBackground(ContextCompat.getDrawable(ViewModifyAttendanceActivity.this, R.drawable.style_linearlayout_absent_box));
                                    } else {
                                        presentCount++;
                                        txtViewAttendanceStatus.setText(getString(R.string.present));
                                        LLListRecord.setBackground(ContextCompat.getDrawable(ViewModifyAttendanceActivity.this, R.drawable.style_linearlayout_present_box));
                                        // This set, not the row's text, decides which dialog a
                                        // later tap opens.
                                        presentStudents.add(studentid);
                                    }
                                    txtViewAttendanceStatus.setTypeface(customfont, Typeface.BOLD);
                                    //Add to main horizontal showing student attendance status as second part
                                    LLListRecord.addView(txtViewAttendanceStatus);

                                    // The check runs at click time, so after a successful mark the
                                    // same row offers the opposite change on its next tap.
                                    LLListRecord.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Membership in presentStudents picks the absent
                                            // dialog for present rows and the present dialog for
                                            // all others.
                                            if (presentStudents.contains(studentid)) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(ViewModifyAttendanceActivity.this);
                                                // The student's name fills the placeholder in the
                                                // confirmation message.
                                                builder.setMessage(getString(R.string.areyousureabsent,studentname));
                                                // Not cancelable, so the dialog closes only through
                                                // yes or no.
                                                builder.setCancelable(false);
                                                builder.setPositiveButton(getString(R.string.yes),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                // The row text, background, presentStudents and
                                                                // counters change only in the success branch of the
                                                                // response.
                                                                // The target id is stored in a field because the
                                                                // request's getParams reads it from there, not from
                                                                // a parameter. It must be set before the db call.
                                                                studentidForAttendanceChange = studentid;
                                                                dbMarkAsAbsent(txtViewAttendanceStatus, LLListRecord);
                                                            }
                                                        });
                                                // No does nothing beyond closing the dialog; no
                                                // request is sent.
                                                builder.setNegativeButton(getString(R.string.no),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                            }
                                                        });

                                                // Created and shown per tap, so each tap gets a new
                                                // dialog.
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            } else {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(ViewModifyAttendanceActivity.this);
                                                builder.setMessage(getString(R.string.areyousurepresent,studentname));
                                                builder.setCancelable(false);
                                                builder.setPositiveButton(getString(R.string.yes),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                // As in the absent branch, the field is set first
                                                                // because the request's getParams reads it from
                                                                // there.
                                                                studentidForAttendanceChange = studentid;
                                                                dbMarkAsPresent(txtViewAttendanceStatus, LLListRecord);
                                                            }
                                                        });
                                                builder.setNegativeButton(getString(R.string.no),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                            }
                                                        });

                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        }
                                    });

                                    // Appended in server order, so rows appear in the order of
                                    // classattendancelist.
                                    LLListView.addView(LLListRecord);
                                }

                                //Show Linear layout holding total count of all attendance status
                                findViewById(R.id.linearLayoutTotalCounts).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.txtViewTotalPresent)).setText("" + presentCount);
                                ((TextView) findViewById(R.id.txtViewTotalAbsent)).setText("" + absentCount);
                            } else if (success == 2) {
                                // No data leaves the list empty and the totals hidden.
                                CustomToast ct = new CustomToast();
                                ct.showToast(getApplicationContext(), getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                            } else if (success == 999) {
                                // An expired session ends the task and opens the login screen.
                                CustomToast ct = new CustomToast();
                                ct.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(ViewModifyAttendanceActivity.this, LoginActivity.class));
                            } else {
                                CustomToast ct = new CustomToast();
                                ct.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast ct = new CustomToast();
                            ct.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Unlike the mark requests, a timeout or missing connection here also
                        // closes the screen; other errors only show the toast.
                        pd.dismiss();
                        if (volleyError instanceof TimeoutError) {
                            CustomToast ct = new CustomToast();
                            ct.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            // finish runs after the toast is queued, so the message still shows as
                            // the screen closes.
                            finish();
                        }
                        else if (volleyError instanceof NoConnectionError) {
                            CustomToast ct = new CustomToast();
                            ct.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                        else {
                            // Other Volley errors keep the screen open so the user can try the
                            // view button again.
                            CustomToast ct = new CustomToast();
                            ct.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Posts the user, institute, the three chosen filter values and the date as form
                // fields.
                Map<String, String> params = new HashMap<>();
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid", instituteid);
                // get(0) relies on onViewAttendance having checked that each selection list is
                // non-empty.
                params.put("medium", selectedMedium.get(0));
                params.put("standard", selectedStandard.get(0));
                params.put("division", selectedDivision.get(0));
                // The date is read from the field when the body is built, the same way the mark
                // requests read it.
                EditText editTxtDate= findViewById(R.id.editTxtDate);
                params.put("selecteddt", editTxtDate.getText().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // 15000 ms timeout and zero retries, so the fetch is tried once before the error listener
        // runs.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(15000,  0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    /**
     * Stops the shared queue's dispatchers and clears the field so no request of this screen keeps
     * running through it after the activity ends.
     */
    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    /**
     * Adds the title bar menu whose home item is handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
         //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    /**
     * Up closes only this screen; the home item closes the whole task and opens the home screen
     * with the current API key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action_id = item.getItemId();

        // android.R.id.home is the up arrow turned on in onCreate.
        if (action_id == android.R.id.home) {
            finish();
            return true;
        } else if (action_id == R.id.action_home) {
            // Clears every activity in the task before the home screen starts, so back does not
            // lead here again.
            finishAffinity();
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("apikey", apikey);
            startActivity(intent);
        }
        // Items not matched above, and the home item after it has started the home screen, go to
        // the default handling.
        return super.onOptionsItemSelected(item);
    }
}
