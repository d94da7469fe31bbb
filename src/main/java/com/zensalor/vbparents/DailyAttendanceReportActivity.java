/*
 * An Android screen that asks the server for a daily attendance report and shows it as a table.
 * onCreate checks the session and the screen permission, then reads the medium, standard and
 * division lists cached in the "Login" preferences. Where a list has several entries it builds
 * toggle buttons whose listeners keep the selected* lists in step with the user's choices, and it
 * sets up a date field. Pressing the view action clears the table and calls
 * dbGetDailyAttendanceReport. That method posts the filters through Volley and fills the table
 * with one row per class and gender, plus a total row for each standard and division.
 */
package com.zensalor.vbparents;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import com.nex3z.togglebuttongroup.MultiSelectToggleGroup;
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
 * Screen state lives in instance fields that onCreate fills and the Volley callbacks and getParams
 * read later. The table is rebuilt on each request rather than kept in an adapter.
 */
public class DailyAttendanceReportActivity extends AppCompatActivity {
    /**
     * Credentials sent with every request. userid comes from the "Login" preferences and apikey
     * from the launching intent. onCreate leaves the screen when userid or apikey is missing or
     * apikey is empty.
     */
    String userid = "", apikey = "";
    /**
     * Intent that started this screen. It is read only once, to get the apikey extra.
     */
    Intent inIntent;
    /**
     * The last date picker dialog built by the date field's click handler. A new one replaces it
     * on each click.
     */
    DatePickerDialog picker;
    /**
     * Base URL that the report endpoint path is appended to, and the institute id sent as a
     * request parameter. Both come from the "Login" preferences.
     */
    String restapipath, instituteid;
    /**
     * The full medium, standard and division option lists, parsed from preference JSON in
     * onCreate. Toggle ids are indexes into these lists, and getParams falls back to a whole list
     * when nothing is selected.
     */
    ArrayList<String> mediumlist = new ArrayList<String>();
    ArrayList<String> standardlist = new ArrayList<String>();
    ArrayList<String> divisionlist = new ArrayList<String>();
    /**
     * The user's current choices. When a source list has exactly one entry, the matching field is
     * pointed at that same list object, so no toggles are built for it.
     */
    List<String> selectedMedium = new ArrayList<String>();
    List<String> selectedStandard = new ArrayList<String>();
    List<String> selectedDivision = new ArrayList<String>();
    /**
     * Volley queue, created on the first request and reused after that. onDestroy stops it.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run before setContentView and the action bar calls below.
        super.onCreate(savedInstanceState);
        // The layout supplies the medium, standard and division containers, the date field and the
        // table that the later code looks up by id.
        setContentView(R.layout.activity_daily_attendance_report);

        // actionbar back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.dailyattendancereport));

        inIntent = getIntent();
        // The apikey is handed over by the caller in the intent rather than stored in preferences.
        // A missing extra gives null, which the session check below rejects.
        apikey = inIntent.getStringExtra("apikey");
        // retrieve logged in user id from shared preferences
        SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Each of these reads returns null if the key was never saved. The screen only works after
        // login has stored these values.
        userid = sp.getString("userid", null);
        instituteid = sp.getString("instituteid", null);
        restapipath = sp.getString("restapipath", null);

        // Session guard. userid and apikey must both be present and apikey must not be empty,
        // otherwise the user is sent to the login screen.
        if(userid == null || apikey == null || "".equals(apikey)) {
            // show custom toast with message invalid session
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            // redirect to login activity
            Intent inLogin = new Intent(DailyAttendanceReportActivity.this, LoginActivity.class);
            // Start login first, then finish this screen so that back does not return to it. The
            // return stops the rest of the setup from running.
            startActivity(inLogin);
            finish();
            return;
        }
        // activity access control
        try {
            // initiate permission list array
            ArrayList<String> activitypermissionlist = new ArrayList<>();
            // The access list is a JSON array of objects whose "configvalue" entries name the
            // screens the user may open. These values are collected into a plain list.
            JSONArray activityaccesslist = new JSONArray(sp.getString("activityaccesslist", null));
            for (int i = 0; i < activityaccesslist.length(); i++) {
                activitypermissionlist.add(activityaccesslist.getJSONObject(i).getString("configvalue"));
            }
            // The permission check compares against this class's simple name. Renaming the class
            // would lock users out unless the server-side list changes too.
            if (!activitypermissionlist.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            // Any failure while reading or parsing the access list counts as not authorized, so
            // the screen closes instead of running without a permission check.
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        // The font is loaded once and reused for every header and toggle built below.
        Typeface fontNotoSans = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);


        // check data exists for medium otherwise display error and finish
        try {
            // The cached mediums use the same shape of "configvalue" objects. A parse error is
            // only logged, so mediumlist keeps whatever entries were added before the failure.
            JSONArray mediumjsonarray = new JSONArray(sp.getString("mediumlist", null));
            for (int i = 0; i < mediumjsonarray.length(); i++) {
                mediumlist.add(mediumjsonarray.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Three cases. With no medium the user is told they are not authorized and the screen is
        // finished. With exactly one, it becomes the fixed selection and no selector is shown.
        // With two or more, a single-choice toggle group is built below.
        if (mediumlist.size() == 0) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
        else if (mediumlist.size() == 1) {
            // if only one medium then assign it to global list
            selectedMedium = mediumlist;
        }
        else {
            // Only this branch adds views into the medium container, so with zero or one medium
            // the container stays empty.
            LinearLayout llm = (LinearLayout) findViewById(R.id.linearLayoutMedium);

            TextView headtextmedium = new TextView(this);
            // The title spans the full width and takes only the height it needs. The margin above
            // separates it from the block before it.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            headtextmedium.setLayoutParams(layoutParams);
            // Horizontal padding uses the full title margin dimension and vertical padding uses
            // half of it. For example, a 16px dimension gives 16px on the sides and 8px on top and
            // bottom.
            headtextmedium.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
            headtextmedium.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
            headtextmedium.setTextColor(Color.WHITE);
            headtextmedium.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            headtextmedium.setText(getString(R.string.selectmedium));
            headtextmedium.setTypeface(fontNotoSans, Typeface.BOLD);
            llm.addView(headtextmedium);

            // A single-select group, because the request takes exactly one medium when the user
            // chooses. Standards and divisions use multi-select groups instead.
            SingleSelectToggleGroup singleSelectToggleGroup = new SingleSelectToggleGroup(this);
            for (int i = 0; i < mediumlist.size(); i++) {
                LabelToggle labelToggle = new LabelToggle(this);
                labelToggle.setText(mediumlist.get(i));
                // Each toggle's id is its index in mediumlist. The listener relies on this to map
                // checkedId back to the medium text.
                labelToggle.setId(i);
                labelToggle.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding),  (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                labelToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                labelToggle.getTextView().setTypeface(fontNotoSans, Typeface.BOLD);
                labelToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);;
                singleSelectToggleGroup.addView(labelToggle);
            }
            llm.addView(singleSelectToggleGroup);

            // Whenever the checked toggle changes, selectedMedium is replaced so that it holds
            // exactly one value.
            singleSelectToggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                    // remove the items of the selection if already exists and add clicked selection
                    selectedMedium.clear();
                    // checkedId is the toggle id, which equals the list index set earlier. For
                    // example, checking the second toggle gives id 1 and stores mediumlist.get(1).
                    selectedMedium.add(mediumlist.get(checkedId));
                }
            });
            // set first toggle as checked
            LabelToggle selectedToggleMedium = (LabelToggle) singleSelectToggleGroup.getChildAt(0);
            // The first medium is checked by default. The listener is attached before this call so
            // that the default can reach selectedMedium through it.
            selectedToggleMedium.setChecked(true);
        }

        // check data exists for standard otherwise display error and finish
        try {
            // Standards are parsed the same way as mediums. A failure is logged and leaves the
            // list with the entries read so far.
            JSONArray standardjsonarray = new JSONArray(sp.getString("standardlist", null));
            for (int i = 0; i < standardjsonarray.length(); i++) {
                standardlist.add(standardjsonarray.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same three-way rule as for mediums. With none the screen closes, with one it becomes the
        // fixed selection, and with more a multi-select group is built below.
        if (standardlist.size() == 0) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
        else if (standardlist.size() == 1) {
            // if only one standard then assign it to global list
            selectedStandard = standardlist;
        }
        else {
            LinearLayout lls = (LinearLayout) findViewById(R.id.linearLayoutStandard);

            TextView headtextstandard = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            headtextstandard.setLayoutParams(layoutParams);
            headtextstandard.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
            headtextstandard.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
            headtextstandard.setTextColor(Color.WHITE);
            headtextstandard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            headtextstandard.setText(getString(R.string.selectstandard));
            headtextstandard.setTypeface(fontNotoSans, Typeface.BOLD);
            lls.addView(headtextstandard);

            // Standards allow several choices. No toggle starts checked, and an empty selection
            // makes getParams send every standard.
            MultiSelectToggleGroup multiSelectToggleGroup = new MultiSelectToggleGroup(this);
            for (int i = 0; i < standardlist.size(); i++) {
                LabelToggle labelToggle = new LabelToggle(this);
                labelToggle.setText(standardlist.get(i));
                labelToggle.setId(i);
                labelToggle.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding),  (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                labelToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                labelToggle.getTextView().setTypeface(fontNotoSans, Typeface.BOLD);
                labelToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);;
                multiSelectToggleGroup.addView(labelToggle);
            }
            lls.addView(multiSelectToggleGroup);

            // The listener adds or removes a standard on each toggle change, so selectedStandard
            // mirrors the checked toggles.
            multiSelectToggleGroup.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                @Override
                public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean checked) {
                    // Checking adds the entry at index checkedId, and unchecking removes the first
                    // equal string from the selection list.
                    if (checked) {
                        // if checkbox checked add selected value to the list
                        selectedStandard.add(standardlist.get(checkedId));
                    }
                    else {
                        // if checkbox unchecked remove the selected value from the list
                        selectedStandard.remove(standardlist.get(checkedId));
                    }
                }
            });
        }

        // check data exists for division otherwise display error and finish
        try {
            // Divisions are parsed in the same way, with errors logged and partial results kept.
            JSONArray divisionjsonarray = new JSONArray(sp.getString("divisionlist", null));
            for (int i = 0; i < divisionjsonarray.length(); i++) {
                divisionlist.add(divisionjsonarray.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same three-way rule again. Empty finishes the screen, a single entry becomes the fixed
        // selection, and several get a multi-select group.
        if (divisionlist.size() == 0) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
        else if (divisionlist.size() == 1) {
            // if only one division then assign it to global list
            selectedDivision = divisionlist;
        }
        else {
            LinearLayout lld = (LinearLayout) findViewById(R.id.linearLayoutDivision);

            TextView headtextdivision = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            headtextdivision.setLayoutParams(layoutParams);
            headtextdivision.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
            headtextdivision.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
            headtextdivision.setTextColor(Color.WHITE);
            headtextdivision.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            headtextdivision.setText(getString(R.string.selectdivision));
            headtextdivision.setTypeface(fontNotoSans, Typeface.BOLD);
            lld.addView(headtextdivision);

            // Divisions allow several choices with none checked at the start. As with standards,
            // an empty selection means every division is sent.
            MultiSelectToggleGroup multiSelectToggleGroup = new MultiSelectToggleGroup(this);
            for (int i = 0; i < divisionlist.size(); i++) {
                LabelToggle labelToggle = new LabelToggle(this);
                labelToggle.setText(divisionlist.get(i));
                labelToggle.setId(i);
                labelToggle.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding),  (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                labelToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                labelToggle.getTextView().setTypeface(fontNotoSans, Typeface.BOLD);
                labelToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);;
                multiSelectToggleGroup.addView(labelToggle);
            }
            lld.addView(multiSelectToggleGroup);

            // Keeps selectedDivision in step with the checked division toggles, using the toggle
            // id as the index into divisionlist.
            multiSelectToggleGroup.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                @Override
                public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean checked) {
                    if (checked) {
                        // if checkbox checked add selected value to the list
                        selectedDivision.add(divisionlist.get(checkedId));
                    }
                    else {
                        // if checkbox unchecked remove the selected value from the list
                        selectedDivision.remove(divisionlist.get(checkedId));
                    }
                }
            });
        }

        // The date field is final because the picker callback below writes into it.
        final EditText editTxtDate = (EditText) findViewById(R.id.editTxtDate);
        // TYPE_NULL stops the field from taking typed input, so the date can only change through
        // the picker or the default set below.
        editTxtDate.setInputType(InputType.TYPE_NULL);
        editTxtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date each time, whatever date the field currently
                // shows.
                Calendar cal = Calendar.getInstance();
                int mDay = cal.get(Calendar.DAY_OF_MONTH);
                int mMonth = cal.get(Calendar.MONTH);
                int mYear = cal.get(Calendar.YEAR);

                // The picker callback rebuilds the text in the same yyyy-MM-dd shape as the
                // default value, so the request always receives one format.
                picker = new DatePickerDialog(DailyAttendanceReportActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String dateString = "";

                        dateString = year + "-";
                        // DatePicker reports months counted from zero, so the value is raised by
                        // one before formatting. A month index of 2 is written as 03.
                        monthOfYear++;
                        // Single-digit months and days get a leading zero. Day 7 becomes "07",
                        // while day 17 is written as it is.
                        if (monthOfYear < 10) dateString += "0" + monthOfYear + "-";
                        else dateString += monthOfYear + "-";
                        if (dayOfMonth < 10) dateString += "0" + dayOfMonth;
                        else dateString += dayOfMonth;
                        editTxtDate.setText(dateString);
                    }
                }, mYear, mMonth, mDay);
                // The latest selectable day is today, which rules out future dates.
                picker.getDatePicker().setMaxDate(cal.getTimeInMillis());
                picker.show();
            }
        });

        // set todays date by default in editextview
        Calendar cal = Calendar.getInstance();
        // The field starts with today's date, formatted with Locale.US so the digits and pattern
        // match the picker's output whatever the device locale is.
        editTxtDate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime()));

        // Keeps the soft keyboard hidden when the screen opens, in line with the non-typing date
        // field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Runs a new report. The View argument is not used. The table is cleared before the request is
     * sent, so a failed request leaves it empty instead of showing stale rows.
     */
    public void onViewAttendanceReport(View view) {
        TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayoutDailyAttendanceList);
        tableLayout.removeAllViews();
        dbGetDailyAttendanceReport();
    }

    // db functions
    public void dbGetDailyAttendanceReport() {
        // initialize progress dialog
        final ProgressDialog progressDialog;
        // A progress dialog blocks the screen while the request is in flight. Every Volley
        // callback path dismisses it first.
        progressDialog = new ProgressDialog(DailyAttendanceReportActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // The queue is created lazily on the first report and reused for later ones, so repeated
        // presses do not build new queues.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(DailyAttendanceReportActivity.this);
        // restapipath is used as a prefix, so it has to end with a separator for the endpoint path
        // to join correctly.
        String url = restapipath + "attendance/getDailyAttendanceReport_v1.php";
        // Create new request
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before parsing, so a parse failure still closes it.
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // The "success" field chooses the outcome. 1 means report data, 2 means no
                    // data, 999 means an invalid session, and any other value is shown as a fatal
                    // error.
                    Integer success = jsonObject.getInt("success");
                    if(success == 1) {
                        // The server returns two arrays. The first has one entry per standard,
                        // division and gender with its enrolled count. The second has the present
                        // count for the same keys.
                        JSONArray totalStandardsCountList = jsonObject.getJSONArray("totalstandardscountlist");
                        JSONArray totalStandardsAttendanceCountList = jsonObject.getJSONArray("totalstandardsattendancecountlist");
                        TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayoutDailyAttendanceList);
                        Typeface fontNotoSans = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
                        // All five columns may shrink so that long labels wrap instead of pushing
                        // the table wider than the screen.
                        tableLayout.setColumnShrinkable(0, true);
                        tableLayout.setColumnShrinkable(1, true);
                        tableLayout.setColumnShrinkable(2, true);
                        tableLayout.setColumnShrinkable(3, true);
                        tableLayout.setColumnShrinkable(4, true);
                        // Header row with five columns: class, gender, on roll, present and
                        // absent.
                        TableRow row = new TableRow(getApplicationContext());
                        TextView txt1 = new TextView(getApplicationContext());
                        txt1.setTypeface(fontNotoSans, Typeface.BOLD);
                        txt1.setTextColor(Color.WHITE);
                        txt1.setText(getString(R.string.standarddivision));
                        txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        txt1.setGravity(Gravity.CENTER);
                        // Zero width with weight 1 gives each of the five columns an equal share
                        // of the row. The same params are used for every cell built later.
                        TableRow.LayoutParams lp1 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                        txt1.setLayoutParams(lp1);
                        txt1.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                        txt1.setPadding(16, 16, 8, 16);
                        row.addView(txt1);

                        TextView txt2 = new TextView(getApplicationContext());
                        txt2.setTypeface(fontNotoSans, Typeface.BOLD);
                        txt2.setTextColor(Color.WHITE);
                        // The gender column header is left blank and has no box background.
                        txt2.setText("");
                        txt2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        txt2.setGravity(Gravity.CENTER);
                        TableRow.LayoutParams lp2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                        txt2.setLayoutParams(lp2);
                        txt2.setPadding(16, 16, 8, 16);
                        row.addView(txt2);

                        TextView txt3 = new TextView(getApplicationContext());
                        txt3.setTypeface(fontNotoSans, Typeface.BOLD);
                        txt3.setTextColor(Color.WHITE);
                        txt3.setText(getString(R.string.onroll));
                        txt3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        txt3.setGravity(Gravity.CENTER);
                        TableRow.LayoutParams lp3 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                        txt3.setLayoutParams(lp3);
                        txt3.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                        txt3.setPadding(16, 16, 8, 16);
                        row.addView(txt3);

                        TextView txt4 = new TextView(getApplicationContext());
                        txt4.setTypeface(fontNotoSans, Typeface.BOLD);
                        txt4.setTextColor(Color.BLACK);
                        // The present and absent columns use black text on their own backgrounds,
                        // unlike the white text of the other columns.
                        txt4.setText(getString(R.string.present));
                        txt4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        txt4.setGravity(Gravity.CENTER);
                        TableRow.LayoutParams lp4 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                        txt4.setLayoutParams(lp4);
                        txt4.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_present_box));
                        txt4.setPadding(16, 16, 8, 16);
                        row.addView(txt4);

                        TextView txt5 = new TextView(getApplicationContext());
                        txt5.setTypeface(fontNotoSans, Typeface.BOLD);
                        txt5.setTextColor(Color.BLACK);
                        txt5.setText(getString(R.string.absent));
                        txt5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        txt5.setGravity(Gravity.CENTER);
                        TableRow.LayoutParams lp5 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                        txt5.setLayoutParams(lp5);
                        txt5.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_absent_box));
                        txt5.setPadding(16, 16, 8, 16);
                        row.addView(txt5);

                        // add filled row to table element
                        tableLayout.addView(row);

                        // Running sums for the standard and division currently being printed. They
                        // are written out and reset each time a total row is added.
                        int gtotal = 0, gpresent = 0, gabsent = 0;
                        // Rows are handled in server order. Grouping only compares each row with
                        // the next one, so rows for one standard and division must be adjacent in
                        // totalStandardsCountList.
                        for(int i = 0; i<totalStandardsCountList.length(); i++) {
                            // Standard Master Table
                            String v_stname = totalStandardsCountList.getJSONObject(i).getString("standard");
                            String v_stdiv = totalStandardsCountList.getJSONObject(i).getString("division");
                            int v_genderid = totalStandardsCountList.getJSONObject(i).getInt("genderid");
                            int v_stdcount = totalStandardsCountList.getJSONObject(i).getInt("count");
                            // The enrolled count is added before looking for attendance. A class
                            // with no matching attendance entry still adds to the group total, but
                            // gets no row and adds nothing to the present or absent sums.
                            gtotal = gtotal + v_stdcount;
                            // Linear search in the attendance list for the entry with the same
                            // standard, division and gender id.
                            for(int j = 0; j<totalStandardsAttendanceCountList.length(); j++) {
                                // Standard Doc Info
                                String vd_stname = totalStandardsAttendanceCountList.getJSONObject(j).getString("standard");
                                String vd_stdiv = totalStandardsAttendanceCountList.getJSONObject(j).getString("division");
                                int vd_genderid = totalStandardsAttendanceCountList.getJSONObject(j).getInt("genderid");
                                int vd_stdpresentees = totalStandardsAttendanceCountList.getJSONObject(j).getInt("presentees");

                                // All three keys must match. Standard and division are compared as
                                // strings and genderid as an int.
                                if(vd_stname.equals(v_stname) && vd_stdiv.equals(v_stdiv) && vd_genderid == v_genderid) {
                                    // create new row and add data
                                    if(v_genderid == 1) {
                                        // Gender id 1 is shown as boys and 2 as girls. A matching
                                        // entry with any other id produces no row and stays out of
                                        // the present and absent sums.
                                        TableRow row1 = new TableRow(getApplicationContext());
                                        TextView txt11 = new TextView(getApplicationContext());
                                        txt11.setTypeface(fontNotoSans, Typeface.NORMAL);
                                        txt11.setTextColor(Color.WHITE);
                                        txt11.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                        txt11.setGravity(Gravity.CENTER);
                                        TableRow.LayoutParams lp11 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                        txt11.setLayoutParams(lp11);
                                        txt11.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                        txt11.setPadding(16, 16, 8, 16);

                                        TextView txt12 = new TextView(getApplicationContext());
                                        txt12.setTypeface(fontNotoSans, Typeface.NORMAL);
                                        txt12.setTextColor(Color.WHITE);
                                        txt12.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                        txt12.setGravity(Gravity.CENTER);
                                        TableRow.LayoutParams lp12 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                        txt12.setLayoutParams(lp12);
                                        txt12.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                        txt12.setPadding(16, 16, 8, 16);

                                        TextView txt13 = new TextView(getApplicationContext());
                                        txt13.setTypeface(fontNotoSans, Typeface.NORMAL);
                                        txt13.setTextColor(Color.WHITE);
                                        txt13.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                        txt13.setGravity(Gravity.CENTER);
                                        TableRow.LayoutParams lp13 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                        txt13.setLayoutParams(lp13);
                                        txt13.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                        txt13.setPadding(16, 16, 8, 16);

                                        TextView txt14 = new TextView(getApplicationContext());
                                        txt14.setTypeface(fontNotoSans, Typeface.NORMAL);
                                        txt14.setTextColor(Color.BLACK);
                                        txt14.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                        txt14.setGravity(Gravity.CENTER);
                                        TableRow.LayoutParams lp14 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                        txt14.setLayoutParams(lp14);
                                        txt14.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_present_box));
                                        txt14.setPadding(16, 16, 8, 16);

                                        TextView txt15 = new TextView(getApplicationContext());
                                        txt15.setTypeface(fontNotoSans, Typeface.NORMAL);
                                        txt15.setTextColor(Color.BLACK);
                                        txt15.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                        txt15.setGravity(Gravity.CENTER);
                                        TableRow.LayoutParams lp15 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                        txt15.setLayoutParams(lp15);
                                        txt15.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_absent_box));
                                        txt15.setPadding(16, 16, 8, 16);

                                        int a_presentees = 0, a_absentees = 0;
                                        // set report values here
                                        a_presentees = vd_stdpresentees;
                                        // Absentees are derived as enrolled minus present. For
                                        // example, a count of 30 with 27 presentees shows 27
                                        // present and 3 absent.
                                        a_absentees = v_stdcount - vd_stdpresentees;
                                        gpresent += a_presentees;
                                        gabsent += a_absentees;

                                        // The class label is the standard and division joined by a
                                        // space.
                                        txt11.setText(v_stname + " " + v_stdiv);
                                        row1.addView(txt11);
                                        txt12.setText(getString(R.string.boys));
                                        row1.addView(txt12);
                                        txt13.setText("" + v_stdcount);
                                        row1.addView(txt13);
                                        txt14.setText("" + a_presentees);
                                        row1.addView(txt14);
                                        txt15.setText("" + a_absentees);
                                        row1.addView(txt15);

                                        tableLayout.addView(row1);
                                        // Only the first matching attendance entry is used. Later
                                        // duplicates for the same key are ignored.
                                        break;
                                    }
                                    else if(v_genderid == 2) {
                                        // Builds the girls row with the same column layout as the
                                        // boys row. Only the gender label differs.
                                        TableRow row1 = new TableRow(getApplicationContext());
                                        TextView txt11 = new TextView(getApplicationContext());
                                        txt11.setTypeface(fontNotoSans, Typeface.NORMAL);
                                        txt11.setTextColor(Color.WHITE);
                                        txt11.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                        txt11.setGravity(Gravity.CENTER);
                                        TableRow.LayoutParams lp11 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                        txt11.setLayoutParams(lp11);
                                        txt11.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                        txt11.setPadding(16, 16, 8, 16);

                                        TextView txt12 = new TextView(getApplicationContext());
                                        txt12.setTypeface(fontNotoSans, Typeface.NORMAL);
                                        txt12.setTextColor(Color.WHITE);
                                        txt12.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                        txt12.setGravity(Gravity.CENTER);
                                        TableRow.LayoutParams lp12 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                        txt12.setLayoutParams(lp12);
                                        txt12.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                        txt12.setPadding(16, 16, 8, 16);

                                        TextView txt13 = new TextView(getApplicationContext());
                                        txt13.setTypeface(fontNotoSans, Typeface.NORMAL);
                                        txt13.setTextColor(Color.WHITE);
                                        txt13.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                        txt13.setGravity(Gravity.CENTER);
                                        TableRow.LayoutParams lp13 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                        txt13.setLayoutParams(lp13);
                                        txt13.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                        txt13.setPadding(16, 16, 8, 16);

                                        TextView txt14 = new TextView(getApplicationContext());
                                        txt14.setTypeface(fontNotoSans, Typeface.NORMAL);
                                        txt14.setTextColor(Color.BLACK);
                                        txt14.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                        txt14.setGravity(Gravity.CENTER);
                                        TableRow.LayoutParams lp14 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                        txt14.setLayoutParams(lp14);
                                        txt14.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_present_box));
                                        txt14.setPadding(16, 16, 8, 16);

                                        TextView txt15 = new TextView(getApplicationContext());
                                        txt15.setTypeface(fontNotoSans, Typeface.NORMAL);
                                        txt15.setTextColor(Color.BLACK);
                                        txt15.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                        txt15.setGravity(Gravity.CENTER);
                                        TableRow.LayoutParams lp15 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                        txt15.setLayoutParams(lp15);
                                        txt15.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_absent_box));
                                        txt15.setPadding(16, 16, 8, 16);

                                        int a_presentees = 0, a_absentees = 0;
                                        // set report values here

                                        a_presentees = vd_stdpresentees;
                                        // Same derivation as for boys. The count minus the
                                        // presentees gives the absent figure, and both feed the
                                        // group sums.
                                        a_absentees = v_stdcount - vd_stdpresentees;
                                        gpresent += a_presentees;
                                        gabsent += a_absentees;

                                        txt11.setText(v_stname + " " + v_stdiv);
                                        row1.addView(txt11);
                                        txt12.setText(getString(R.string.girls));
                                        row1.addView(txt12);
                                        txt13.setText("" + v_stdcount);
                                        row1.addView(txt13);
                                        txt14.setText("" + a_presentees);
                                        row1.addView(txt14);
                                        txt15.setText("" + a_absentees);
                                        row1.addView(txt15);

                                        tableLayout.addView(row1);
                                        // Stops searching once the girls row for this key has been
                                        // written.
                                        break;
                                    }
                                }
                            }
                            // if the next row has the same standard and division continue, else add the total of the current division
                            if(i < totalStandardsCountList.length() - 1) {
                                // When the next row has the same standard and division, continue
                                // skips both the total row and the reset at the end of the loop
                                // body. This lets the sums carry over, so boys 30/27 and girls
                                // 25/24 give a total row of 55 on roll, 51 present and 4 absent.
                                if(v_stname.equals(totalStandardsCountList.getJSONObject(i+1).getString("standard")) && v_stdiv.equals(totalStandardsCountList.getJSONObject(i+1).getString("division"))) {
                                    continue;
                                }
                                // The group ends here, so a bold total row is written for this
                                // standard and division from the accumulated sums.
                                TableRow row1 = new TableRow(getApplicationContext());
                                TextView txt11 = new TextView(getApplicationContext());
                                txt11.setTypeface(fontNotoSans, Typeface.BOLD);
                                txt11.setTextColor(Color.WHITE);
                                txt11.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txt11.setGravity(Gravity.CENTER);
                                TableRow.LayoutParams lp11 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                txt11.setLayoutParams(lp11);
                                txt11.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                txt11.setPadding(16, 16, 8, 16);

                                TextView txt12 = new TextView(getApplicationContext());
                                txt12.setTypeface(fontNotoSans, Typeface.BOLD);
                                txt12.setTextColor(Color.WHITE);
                                txt12.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txt12.setGravity(Gravity.CENTER);
                                TableRow.LayoutParams lp12 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                txt12.setLayoutParams(lp12);
                                txt12.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                txt12.setPadding(16, 16, 8, 16);

                                TextView txt13 = new TextView(getApplicationContext());
                                txt13.setTypeface(fontNotoSans, Typeface.BOLD);
                                txt13.setTextColor(Color.WHITE);
                                txt13.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txt13.setGravity(Gravity.CENTER);
                                TableRow.LayoutParams lp13 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                txt13.setLayoutParams(lp13);
                                txt13.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                txt13.setPadding(16, 16, 8, 16);

                                TextView txt14 = new TextView(getApplicationContext());
                                txt14.setTypeface(fontNotoSans, Typeface.BOLD);
                                txt14.setTextColor(Color.BLACK);
                                txt14.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txt14.setGravity(Gravity.CENTER);
                                TableRow.LayoutParams lp14 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                txt14.setLayoutParams(lp14);
                                txt14.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_present_box));
                                txt14.setPadding(16, 16, 8, 16);

                                TextView txt15 = new TextView(getApplicationContext());
                                txt15.setTypeface(fontNotoSans, Typeface.BOLD);
                                txt15.setTextColor(Color.BLACK);
                                txt15.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txt15.setGravity(Gravity.CENTER);
                                TableRow.LayoutParams lp15 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                txt15.setLayoutParams(lp15);
                                txt15.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_absent_box));
                                txt15.setPadding(16, 16, 8, 16);

                                // set report values here
                                txt11.setText(v_stname + " " + v_stdiv);
                                row1.addView(txt11);
                                txt12.setText(getString(R.string.total));
                                row1.addView(txt12);
                                // gtotal includes every master row of the group, even rows that
                                // had no attendance match.
                                txt13.setText("" + gtotal);
                                row1.addView(txt13);
                                txt14.setText("" + gpresent);
                                row1.addView(txt14);
                                txt15.setText("" + gabsent);
                                row1.addView(txt15);

                                tableLayout.addView(row1);
                                // Resets the sums so that the next standard and division starts
                                // from zero.
                                gpresent = gabsent = gtotal = 0;
                            }
                            else {
                                // The last master row always gets a closing total row, so the
                                // final group is never left without one.
                                TableRow row1 = new TableRow(getApplicationContext());
                                TextView txt11 = new TextView(getApplicationContext());
                                txt11.setTypeface(fontNotoSans, Typeface.BOLD);
                                txt11.setTextColor(Color.WHITE);
                                txt11.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txt11.setGravity(Gravity.CENTER);
                                TableRow.LayoutParams lp11 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                txt11.setLayoutParams(lp11);
                                txt11.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                txt11.setPadding(16, 16, 8, 16);

                                TextView txt12 = new TextView(getApplicationContext());
                                txt12.setTypeface(fontNotoSans, Typeface.BOLD);
                                txt12.setTextColor(Color.WHITE);
                                txt12.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txt12.setGravity(Gravity.CENTER);
                                TableRow.LayoutParams lp12 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                txt12.setLayoutParams(lp12);
                                txt12.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                txt12.setPadding(16, 16, 8, 16);

                                TextView txt13 = new TextView(getApplicationContext());
                                txt13.setTypeface(fontNotoSans, Typeface.BOLD);
                                txt13.setTextColor(Color.WHITE);
                                txt13.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txt13.setGravity(Gravity.CENTER);
                                TableRow.LayoutParams lp13 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                txt13.setLayoutParams(lp13);
                                txt13.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                txt13.setPadding(16, 16, 8, 16);

                                TextView txt14 = new TextView(getApplicationContext());
                                txt14.setTypeface(fontNotoSans, Typeface.BOLD);
                                txt14.setTextColor(Color.BLACK);
                                txt14.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txt14.setGravity(Gravity.CENTER);
                                TableRow.LayoutParams lp14 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                txt14.setLayoutParams(lp14);
                                txt14.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_present_box));
                                txt14.setPadding(16, 16, 8, 16);

                                TextView txt15 = new TextView(getApplicationContext());
                                txt15.setTypeface(fontNotoSans, Typeface.BOLD);
                                txt15.setTextColor(Color.BLACK);
                                txt15.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txt15.setGravity(Gravity.CENTER);
                                TableRow.LayoutParams lp15 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                                txt15.setLayoutParams(lp15);
                                txt15.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_absent_box));
                                txt15.setPadding(16, 16, 8, 16);

                                // set report values here
                                txt11.setText(v_stname + " " + v_stdiv);
                                row1.addView(txt11);
                                txt12.setText(getString(R.string.total));
                                row1.addView(txt12);
                                txt13.setText("" + gtotal);
                                row1.addView(txt13);
                                txt14.setText("" + gpresent);
                                row1.addView(txt14);
                                txt15.setText("" + gabsent);
                                row1.addView(txt15);

                                tableLayout.addView(row1);
                                // Clears the sums after the final total row. No further rows
                                // follow.
                                gpresent = gabsent = gtotal = 0;
                            }
                            gpresent = gabsent = 0;
                        }

                    }
                    else if(success == 2) {
                        // show custom toast with message no data found
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                    else if(success == 999) {
                        // show custom toast with message invalid session
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        // clear activity task and redirect to login activity
                        finishAffinity();
                        // finishAffinity clears this task's activities before login is started, so
                        // back cannot return to screens from the expired session.
                        Intent inLogin = new Intent(DailyAttendanceReportActivity.this, LoginActivity.class);
                        startActivity(inLogin);
                    }
                    else {
                        // show custom toast with message fatal error
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }

                }
                catch (Exception e) {
                    // Missing keys or wrong types in the JSON land here and are reported as a
                    // fatal error. Rows already added to the table before the failure stay
                    // visible.
                    e.printStackTrace();
                    // show custom toast with message fatal error
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            // Network failures are sorted into a timeout, no connection, or any other error, each
            // with its own message. The dialog is dismissed first in every case.
            @Override
            public void onErrorResponse(VolleyError error) {
                // dismiss the progress dialog
                progressDialog.dismiss();
                // TimeoutError comes from the 15 second limit set in the retry policy below.
                if(error instanceof TimeoutError) {
                    // show custom toast with message unstable connection
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if(error instanceof NoConnectionError){
                    // show custom toast with message switch on your data
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    // show custom toast with message fatal error
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        })
        {
            // Volley calls this when it sends the request, so it reads the current selections and
            // date field at that moment rather than when the request was created.
            @Override
            protected Map<String, String> getParams() {
                // All values are sent as form fields. The three filters are comma-separated lists
                // with each entry wrapped in single quotes.
                Map<String, String> params = new HashMap<String, String>();

                // With an empty selection the whole option list is sent. Otherwise only the
                // selection is sent. For example, a selection of A and B becomes 'A','B'.
                String medium = "";
                // set selectedmedium
                if(selectedMedium.size() == 0) {
                    // Puts the first entry without a leading comma and prefixes each later entry
                    // with one. This needs mediumlist to have at least one entry.
                    medium += "'" + mediumlist.get(0) + "'";
                    for (int i=1; i<mediumlist.size(); i++) {
                        medium += "," + "'" + mediumlist.get(i) + "'";
                    }
                }
                else {
                    medium += "'" + selectedMedium.get(0) + "'";
                    for (int i=1; i<selectedMedium.size(); i++) {
                        medium += "," + "'" + selectedMedium.get(i) + "'";
                    }
                }

                // Same fallback for standards. Because the group starts with nothing checked, the
                // first request sends every standard unless the user checks some.
                String standard = "";
                // set selectedstandard
                if(selectedStandard.size() == 0) {
                    standard += "'" + standardlist.get(0) + "'";
                    for (int i=1; i<standardlist.size(); i++) {
                        standard += "," + "'" + standardlist.get(i) + "'";
                    }
                }
                else {
                    standard += "'" + selectedStandard.get(0) + "'";
                    for (int i=1; i<selectedStandard.size(); i++) {
                        standard += "," + "'" + selectedStandard.get(i) + "'";
                    }
                }

                // Same fallback for divisions, which also start with nothing checked.
                String division = "";
                // set selecteddvision
                if(selectedDivision.size() == 0) {
                    division += "'" + divisionlist.get(0) + "'";
                    for (int i=1; i<divisionlist.size(); i++) {
                        division += "," + "'" + divisionlist.get(i) + "'";
                    }
                }
                else {
                    division += "'" + selectedDivision.get(0) + "'";
                    for (int i=1; i<selectedDivision.size(); i++) {
                        division += "," + "'" + selectedDivision.get(i) + "'";
                    }
                }


                //Adding parameters
                params.put("userid", userid);
                // The apikey comes from the intent and userid and instituteid from preferences.
                // These are the values that the 999 response rejects when the session has expired.
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("medium", medium);
                params.put("standard", standard);
                params.put("division", division);
                // The date text is read at send time. It is always in yyyy-MM-dd form, since both
                // the default and the picker write that shape.
                params.put("attendancedate", ((EditText) findViewById(R.id.editTxtDate)).getText().toString());

                //returning parameters
                return params;
            }

            // Sends the body as URL-encoded form data, the format that getParams supplies.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };
        // 15000 ms timeout with zero retries, so a slow server produces one TimeoutError instead
        // of a repeated POST.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding the request to the queue starts it. The response and error listeners run later on
        // the main thread.
        requestQueue.add(stringRequest);

    }

    /**
     * Stops the queue if a report was ever requested, before the activity itself is torn down.
     */
    @Override
    protected void onDestroy() {
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Adds the title bar menu, which supplies the home action handled below.
        inflater.inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    /**
     * Handles the title bar items. The up arrow closes this screen, and the home item clears the
     * task and reopens HomeActivity.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        switch (item.getItemId()) {
            // Up simply finishes this screen, returning to whatever started it.
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.action_home:
                // Clears the task first so that HomeActivity becomes the only screen on top.
                finishAffinity();
                Intent inHome = new Intent(DailyAttendanceReportActivity.this, HomeActivity.class);
                // The apikey is passed on because this screen also reads it from its intent. The
                // next screen presumably does the same.
                inHome.putExtra("apikey",apikey);
                // clear activity task and redirect to home activity
                startActivity(inHome);
                return true;
            default:
                // Any other item falls back to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
