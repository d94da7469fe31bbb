/*
 * A screen that adds one fee, with a fee type, amount, due date and academic year, to a set of
 * classes, each class picked by medium, standard and division, and posts it to the server.
 * onCreate checks the session and access rights stored in the "Login" preferences. It then fills
 * the academic year spinner and builds a multi-select toggle group for each class list that has
 * more than one option, and starts a request that loads fee type suggestions. Toggle listeners
 * keep selectedMedium, selectedStandard and selectedDivision in step with what is checked.
 * onAddFeeForClass checks the form and asks for confirmation, and dbAddFeeToClass then posts the
 * fee with each selection joined into a quoted, comma-separated string. Both network calls share
 * one lazily created Volley queue, which onDestroy stops.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import com.nex3z.togglebuttongroup.button.LabelToggle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the session values read in onCreate, the full option lists read from preferences, and the
 * three selection lists that the toggle listeners change and dbAddFeeToClass reads when it builds
 * its form.
 */
public class AddFeeForClassActivity extends AppCompatActivity {

    /**
     * userid, instituteid and restapipath come from the "Login" preferences, while apikey comes
     * from the launching intent; restapipath is joined directly to endpoint names such as
     * "fees/getFeeTypes_v1.php" with no separator added.
     */
    String userid = "", apikey = "", instituteid, restapipath;
    Intent inIntent;
    /**
     * Toggle ids are set to positions in these lists, so a listener's checkedId is used directly
     * as an index into the matching list.
     */
    ArrayList<String> mediumlist = new ArrayList<String>();
    ArrayList<String> standardlist = new ArrayList<String>();
    ArrayList<String> divisionlist = new ArrayList<String>();
    /**
     * Replaced with a new dialog on every tap of the due date field.
     */
    DatePickerDialog picker;
    /**
     * Stays null until getRequestQueue first runs; onDestroy relies on that null to tell whether a
     * queue exists.
     */
    private RequestQueue requestQueue;
    /**
     * Filled in toggle order by the listeners; when a list has exactly one option, onCreate
     * assigns that list object itself here, so the selection and the option list become the same
     * list.
     */
    List<String> selectedMedium = new ArrayList<String>();
    List<String> selectedStandard = new ArrayList<String>();
    List<String> selectedDivision = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fee_for_class);
        // Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home by
        // finishing this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.addfeeforclasstitle));


        inIntent = getIntent();
        // A null or empty key fails the session check below, so this screen cannot work unless the
        // caller passes "apikey".
        apikey = inIntent.getStringExtra("apikey");

        //Get Login details from preference
        SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = sharedpreferences.getString("userid", null);
        instituteid = sharedpreferences.getString("instituteid", null);
        restapipath = sharedpreferences.getString("restapipath", null);

        // A missing user id, or a missing or empty API key, clears the whole task stack and opens
        // the login screen; the return stops the rest of setup from running on a screen that is
        // closing.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            return;
        }

        try {
            ArrayList<String> accessibleActivities = new ArrayList<String>();
            // The stored access list is a JSON array of objects whose "configvalue" fields name
            // screens; any exception while reading it lands in the catch below and is treated as
            // not authorized.
            JSONArray activityAccessList = new JSONArray(sharedpreferences.getString("activityaccesslist", null));
            for (int s = 0; s < activityAccessList.length(); s++) {
                accessibleActivities.add(activityAccessList.getJSONObject(s).getString("configvalue"));
            }
            // The match uses the runtime simple class name, so renaming this class changes which
            // access entry grants entry.
            if (!accessibleActivities.contains(this.getClass().getSimpleName())) {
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

        try {
            ArrayList<String> academicyearlist = new ArrayList<String>();
            // If this list is missing or fails to parse, the spinner gets no adapter, its selected
            // item stays null, and onAddFeeForClass then refuses to submit with the mandatory
            // fields message.
            JSONArray ayList = new JSONArray(sharedpreferences.getString("academicyearlist", null));
            for (int a = 0; a < ayList.length(); a++) {
                academicyearlist.add(ayList.getJSONObject(a).getString("academicyearname"));
            }
            Spinner selectAcademicYear = findViewById(R.id.spinnerAcademicYear);
            ArrayAdapter<String> ayAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.simple_spinner_item, academicyearlist);
            ayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            selectAcademicYear.setAdapter(ayAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Loaded once and shared by every dynamically created title and toggle label below.
        Typeface dynamicTypeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

        try {
            // Entries read before a parse failure stay in mediumlist, because the catch only logs
            // the error.
            JSONArray mediumJsoNarray = new JSONArray(sharedpreferences.getString("mediumlist", null));
            for (int m = 0; m < mediumJsoNarray.length(); m++) {
                mediumlist.add(mediumJsoNarray.getJSONObject(m).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Zero options closes the screen with a not authorized message; one option is preselected
        // with no control shown; two or more options get a title and a toggle group.
        if (mediumlist.size() == 0) {
            //Display error and exit
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        } else if (mediumlist.size() == 1) {
            //No need to show Medium options as there is only one option
            selectedMedium = mediumlist;
        } else {

            // The layout provides only an empty container; the title and toggle group are added
            // here at runtime.
            LinearLayout linearLayoutMedium = findViewById(R.id.linearLayoutMedium);
            TextView mediumTitle = new TextView(this);
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lParam.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            mediumTitle.setLayoutParams(lParam);
            // Horizontal padding is the full title margin and vertical padding is half of it; a
            // margin resolving to 15.0 px gives 15, 7, 15, 7 after the int cast truncates 7.5.
            mediumTitle.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
            mediumTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
            mediumTitle.setTextColor(Color.WHITE);
            mediumTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mediumTitle.setText(getString(R.string.selectmedium));
            mediumTitle.setTypeface(dynamicTypeface, Typeface.BOLD);
            linearLayoutMedium.addView(mediumTitle);

            // Each toggle's id is its index m, so with mediumlist ["A", "B"], checking the second
            // toggle reports checkedId 1 and the listener adds mediumlist.get(1), which is "B".
            MultiSelectToggleGroup toggleMedium = new MultiSelectToggleGroup(this);
            for (int m = 0; m < mediumlist.size(); m++) {
                LabelToggle cToggle = new LabelToggle(this);
                cToggle.setText(mediumlist.get(m));
                cToggle.setId(m);
                cToggle.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                cToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                cToggle.getTextView().setTypeface(dynamicTypeface, Typeface.BOLD);
                cToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                toggleMedium.addView(cToggle);
            }
            linearLayoutMedium.addView(toggleMedium);
            // remove(Object) deletes the first equal string, so if two options share the same
            // text, unchecking either one removes one occurrence of that text.
            toggleMedium.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                @Override
                public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {
                    if (isChecked) {
                        selectedMedium.add(mediumlist.get(checkedId));
                    } else {
                        selectedMedium.remove(mediumlist.get(checkedId));
                    }
                }
            });

        }

        try {
            // Standards follow the same read, branch and toggle pattern as mediums, using the
            // "standardlist" preference.
            JSONArray standardJsoNarray = new JSONArray(sharedpreferences.getString("standardlist", null));
            for (int s = 0; s < standardJsoNarray.length(); s++) {
                standardlist.add(standardJsoNarray.getJSONObject(s).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty standard list closes the screen with the same message used for mediums.
        if (standardlist.size() == 0) {
            //Display error and exit
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        } else if (standardlist.size() == 1) {
            //No need to show Standard options as there is only one option
            selectedStandard = standardlist;
        } else {
            // Title and toggle group for standards are built the same way as for mediums, with the
            // selectstandard title text.
            LinearLayout linearLayoutStandard = findViewById(R.id.linearLayoutStandard);
            TextView standardTitle = new TextView(this);
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lParam.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            standardTitle.setLayoutParams(lParam);
            standardTitle.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
            standardTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
            standardTitle.setTextColor(Color.WHITE);
            standardTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            standardTitle.setText(getString(R.string.selectstandard));
            standardTitle.setTypeface(dynamicTypeface, Typeface.BOLD);
            linearLayoutStandard.addView(standardTitle);

            MultiSelectToggleGroup toggleStandard = new MultiSelectToggleGroup(this);
            for (int s = 0; s < standardlist.size(); s++) {
                LabelToggle cToggle = new LabelToggle(this);
                cToggle.setText(standardlist.get(s));
                // Ids restart at 0 here; they only need to be unique within this group, because
                // each listener indexes only its own list.
                cToggle.setId(s);
                cToggle.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                cToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                cToggle.getTextView().setTypeface(dynamicTypeface, Typeface.BOLD);
                cToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                toggleStandard.addView(cToggle);
            }
            linearLayoutStandard.addView(toggleStandard);
            // Keeps selectedStandard in step with the checked toggles, appending in the order they
            // were checked.
            toggleStandard.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                @Override
                public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {
                    if (isChecked) {
                        selectedStandard.add(standardlist.get(checkedId));
                    } else {
                        selectedStandard.remove(standardlist.get(checkedId));
                    }
                }
            });

        }

        try {
            // Divisions follow the same pattern, using the "divisionlist" preference.
            JSONArray divisionJsoNarray = new JSONArray(sharedpreferences.getString("divisionlist", null));
            for (int a = 0; a < divisionJsoNarray.length(); a++) {
                divisionlist.add(divisionJsoNarray.getJSONObject(a).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty division list closes the screen with the not authorized message.
        if (divisionlist.size() == 0) {
            //Display error and exit
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        } else if (divisionlist.size() == 1) {
            //No need to show Division options as there is only one option
            selectedDivision = divisionlist;
        } else {
            // Title and toggle group for divisions are built as for mediums, with the
            // selectdivision title text.
            LinearLayout linearLayoutDivision = findViewById(R.id.linearLayoutDivision);
            TextView divisionTitle = new TextView(this);
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lParam.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            divisionTitle.setLayoutParams(lParam);
            divisionTitle.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
            divisionTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
            divisionTitle.setTextColor(Color.WHITE);
            divisionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            divisionTitle.setText(getString(R.string.selectdivision));
            divisionTitle.setTypeface(dynamicTypeface, Typeface.BOLD);
            linearLayoutDivision.addView(divisionTitle);

            MultiSelectToggleGroup toggleDivision = new MultiSelectToggleGroup(this);
            for (int a = 0; a < divisionlist.size(); a++) {
                LabelToggle cToggle = new LabelToggle(this);
                cToggle.setText(divisionlist.get(a));
                // The index-as-id rule applies here too: checkedId indexes divisionlist in the
                // listener below.
                cToggle.setId(a);
                cToggle.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                cToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                cToggle.getTextView().setTypeface(dynamicTypeface, Typeface.BOLD);
                cToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                toggleDivision.addView(cToggle);
            }
            linearLayoutDivision.addView(toggleDivision);
            // Adds or removes the division label as its toggle changes, which is what
            // onAddFeeForClass and getParams later read.
            toggleDivision.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                @Override
                public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {
                    if (isChecked) {
                        selectedDivision.add(divisionlist.get(checkedId));
                    } else {
                        selectedDivision.remove(divisionlist.get(checkedId));
                    }
                }
            });
        }

        final EditText editTxtDueDate = findViewById(R.id.editTxtDueDate);
        // TYPE_NULL keeps the soft keyboard from opening, so the date can only be set through the
        // picker dialog below.
        editTxtDueDate.setInputType(InputType.TYPE_NULL);
        editTxtDueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens on today's date, not on the date already in the field.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                picker = new DatePickerDialog(AddFeeForClassActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                String monthSelected = "";
                                String daySelected = "";
                                // monthOfYear counts from zero, so 1 is added, and month and day
                                // are padded to two digits: monthOfYear 2 and dayOfMonth 5 give
                                // "-03-" and "05", so the field reads the year followed by
                                // "-03-05".
                                if ((monthOfYear + 1) < 10) {
                                    monthSelected = "-0" + (monthOfYear + 1) + "-";
                                } else {
                                    monthSelected = "-" + (monthOfYear + 1) + "-";
                                }
                                if (dayOfMonth < 10) {
                                    daySelected = "0" + dayOfMonth;
                                } else {
                                    daySelected = "" + dayOfMonth;
                                }

                                // The field holds a year-month-day string, which is sent unchanged
                                // as "duedate".
                                editTxtDueDate.setText(year + monthSelected + daySelected);
                            }
                        }, year, month, day);
                picker.show();
            }
        });

        // Starts the fee type request only after the toggle groups and date field are set up.
        dbFeeTypes();

        //Keep the soft keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Checks that every class list has a selection and that the fee type (after trimming), amount,
     * due date and academic year are present; the amount and due date are checked as entered,
     * without trimming.
     */
    public void onAddFeeForClass(View v){
        AutoCompleteTextView txtViewFeeType = findViewById(R.id.txtViewFeeType);
        EditText editTxtFeeAmount = findViewById(R.id.editTxtFeeAmount);
        EditText editTxtDueDate = findViewById(R.id.editTxtDueDate);
        if(selectedMedium.size()==0 || selectedStandard.size()==0 || selectedDivision.size()==0 || txtViewFeeType.getText().toString().trim().equals("") || editTxtFeeAmount.getText().toString().equals("") || editTxtDueDate.getText().toString().equals("") || ((Spinner) findViewById(R.id.spinnerAcademicYear)).getSelectedItem() == null){
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        }
        else{
            // Names the chosen academic year in the prompt so the user can confirm it before
            // anything is sent.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(AddFeeForClassActivity.this);
            Spinner spinnerAcademicYear = findViewById(R.id.spinnerAcademicYear);
            alertDialog.setMessage(getString(R.string.addingfeesforacademicyear,spinnerAcademicYear.getSelectedItem().toString()));
            // Not cancelable, so the dialog closes only through the yes or no button.
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    // The fee is sent only after the user confirms.
                    dbAddFeeToClass();
                }

            });
            // Choosing no just closes the dialog and leaves the form as it is.
            alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                }

            });
            alertDialog.create().show();
        }
    }

    /**
     * Posts userid, apikey and instituteid and turns the returned "feetypeslist" names into
     * suggestions for the fee type field; a progress dialog stays up until either listener
     * dismisses it.
     */
    public void dbFeeTypes(){
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading));
        progress.show();
        RequestQueue queue = getRequestQueue();
        StringRequest postRequest = new StringRequest(Request.Method.POST, restapipath + "fees/getFeeTypes_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progress.dismiss();
                        AutoCompleteTextView txtViewFeeType = findViewById(R.id.txtViewFeeType);
                        ImageView imgFeeTypeArrow = findViewById(R.id.imgFeeTypeArrow);
                        ArrayList<String> feeTypesList = new ArrayList<String>();
                        try{
                            // Code 1 fills the suggestions, code 2 leaves them empty with no
                            // message, code 999 ends the session, and any other code or a parse
                            // error shows the fatal error message.
                            JSONObject jsObject = new JSONObject(response.toString());
                            int success = jsObject.getInt("success");
                            if(success==1){
                                JSONArray feetypeslist = jsObject.getJSONArray("feetypeslist");
                                for(int f=0; f<feetypeslist.length(); f++){
                                    feeTypesList.add(feetypeslist.getJSONObject(f).getString("feetypename"));
                                }
                                // The list is copied into an array for the adapter; the fee type
                                // field stays free text, so a name not in the suggestions can
                                // still be typed and sent.
                                String[] arrayFeeTypes = new String[feeTypesList.size()];
                                arrayFeeTypes = feeTypesList.toArray(arrayFeeTypes);
                                ArrayAdapter<String> feetypesAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.layout_autocomplete, arrayFeeTypes);
                                txtViewFeeType.setAdapter(feetypesAdapter);
                                // The arrow listener is attached only on success, so the arrow
                                // opens no list when loading failed or returned nothing.
                                imgFeeTypeArrow.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        txtViewFeeType.showDropDown();
                                    }
                                });
                            }
                            else if(success==2){

                            }
                            else if(success==999){
                                //Invalid Session
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                // Clears the task stack before opening login, so back cannot
                                // return to this screen with an expired session.
                                finishAffinity();
                                Intent loginIntent = new Intent(AddFeeForClassActivity.this, LoginActivity.class);
                                startActivity(loginIntent);
                            }
                            else{
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        // Timeouts and missing connections get their own messages; every other
                        // Volley error shows the fatal error message.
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

            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these values into the POST body.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Declares the form-encoded body that Volley builds from getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };
        // A 15000 ms timeout with 0 retries means one attempt, so a slow server produces a
        // TimeoutError after about 15 seconds; the backoff multiplier has no effect with no
        // retries.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    /**
     * Posts the fee for every chosen class combination and, on success, clears the fee fields so
     * another fee can be entered for the same selection.
     */
    public void dbAddFeeToClass(){
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading));
        progress.show();
        RequestQueue queue = getRequestQueue();
        StringRequest postRequest = new StringRequest(Request.Method.POST, restapipath + "fees/addFeeForClass_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progress.dismiss();
                        try{
                            JSONObject jsObject = new JSONObject(response.toString());
                            int success = jsObject.getInt("success");
                            // Fee type, amount and due date are cleared, while the toggles and the
                            // academic year keep their state for the next entry.
                            if(success==1){
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.feeaddedforclass), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                AutoCompleteTextView txtViewFeeType = findViewById(R.id.txtViewFeeType);
                                EditText editTxtFeeAmount = findViewById(R.id.editTxtFeeAmount);
                                EditText editTxtDueDate = findViewById(R.id.editTxtDueDate);
                                txtViewFeeType.setText("");
                                editTxtFeeAmount.setText("");
                                editTxtDueDate.setText("");
                            }
                            else if(success==999){
                                //Invalid Session
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                // Same session-end path as in dbFeeTypes: clear the task stack,
                                // then open login.
                                finishAffinity();
                                Intent loginIntent = new Intent(AddFeeForClassActivity.this, LoginActivity.class);
                                startActivity(loginIntent);
                            }
                            else{
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        // Errors are sorted the same way as in dbFeeTypes.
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

            @Override
            protected Map<String, String> getParams() {
                // Each selection is sent as a quoted, comma-separated list: selected ["A", "B"]
                // becomes "'A','B'"; if a selection is empty, every entry of the full list is sent
                // in list order instead, and the full list has at least one entry because an empty
                // list closes the screen.
                String selectedMediumString = "";
                if(selectedMedium.size()==0) {
                    selectedMediumString = "'" + mediumlist.get(0) + "'";
                    for (int sm = 1; sm < mediumlist.size(); sm++) {
                        selectedMediumString = selectedMediumString.concat(",'" + mediumlist.get(sm) + "'");
                    }
                }
                else{
                    // Values keep the order in which the toggles were checked, not the order of
                    // mediumlist, because the listener appends.
                    selectedMediumString = "'" + selectedMedium.get(0) + "'";
                    for (int sm = 1; sm < selectedMedium.size(); sm++) {
                        selectedMediumString = selectedMediumString.concat(",'" + selectedMedium.get(sm) + "'");
                    }
                }
                String selectedStandardString = "";
                if(selectedStandard.size()==0){
                    selectedStandardString = "'" + standardlist.get(0) + "'";
                    for(int ss=1; ss<standardlist.size(); ss++){
                        selectedStandardString = selectedStandardString.concat(",'"+standardlist.get(ss)+"'");
                    }
                }
                else{
                    // Same joining for standards: selecting "X" alone gives "'X'".
                    selectedStandardString = "'" + selectedStandard.get(0) + "'";
                    for (int ss = 1; ss < selectedStandard.size(); ss++) {
                        selectedStandardString = selectedStandardString.concat(",'" + selectedStandard.get(ss) + "'");
                    }
                }
                String selectedDivisionString = "";
                if(selectedDivision.size()==0){
                    selectedDivisionString = "'" + divisionlist.get(0) + "'";
                    for(int ds=1; ds<divisionlist.size(); ds++){
                        selectedDivisionString = selectedDivisionString.concat(",'"+divisionlist.get(ds)+"'");
                    }
                }
                else{
                    // Same joining for divisions, so three selected divisions produce three quoted
                    // items separated by two commas.
                    selectedDivisionString = "'" + selectedDivision.get(0) + "'";
                    for (int ds = 1; ds < selectedDivision.size(); ds++) {
                        selectedDivisionString = selectedDivisionString.concat(",'" + selectedDivision.get(ds) + "'");
                    }
                }

                // The session fields are sent with every request, alongside the three class lists.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("medium", selectedMediumString);
                params.put("standard", selectedStandardString);
                params.put("division", selectedDivisionString);
                // The form fields are read again here, when Volley builds the request body, so
                // their values at that moment are what gets sent.
                AutoCompleteTextView txtViewFeeType = findViewById(R.id.txtViewFeeType);
                Spinner spinnerAcademicYear = findViewById(R.id.spinnerAcademicYear);
                EditText editTxtFeeAmount = findViewById(R.id.editTxtFeeAmount);
                EditText editTxtDueDate = findViewById(R.id.editTxtDueDate);
                params.put("feetypename", txtViewFeeType.getText().toString());
                params.put("feeamount", editTxtFeeAmount.getText().toString());
                params.put("duedate", editTxtDueDate.getText().toString());
                // The spinner's display text is sent as the academic year name; onAddFeeForClass
                // has already checked that an item is selected.
                params.put("academicyearname", spinnerAcademicYear.getSelectedItem().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };
        // One attempt with a 15-second timeout, the same as the fee type request.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    /**
     * Creates one Volley queue the first time it is needed and returns that same queue on every
     * later call.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(AddFeeForClassActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is null when onCreate returned before any request was started.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the action_home item handled below.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow only finishes this screen; action_home clears the task stack and opens
        // HomeActivity with the same API key, then falls through to the superclass like any other
        // item.
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent intent = new Intent(this, HomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
