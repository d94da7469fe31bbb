/*
 * Lets a signed-in user pick a medium, standard, division, measurement date and health info type,
 * then opens the entry screen for the chosen type. onCreate checks the session and the activity
 * access list stored under "Login" preferences, builds toggle pickers from the stored medium,
 * standard and division lists, sets up the date field, and then calls dbGetHealthInfoTypes. That
 * method fetches the type options from the server and builds their picker only when the reply
 * arrives. Toggle listeners write into the shared selected lists, and onEnterEdit reads the first
 * entry of each to fill the extras for the next screen.
 */
package com.zensalor.vbparents;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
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

@SuppressWarnings("ConstantConditions")
public class SearchHealthInfoActivity extends AppCompatActivity {

    /**
     * apikey comes from the launching intent and the other three from the "Login" preferences in
     * onCreate. userid, apikey and instituteid are sent as POST parameters, and restapipath is the
     * base URL that the server script path is appended to.
     */
    String userid = "", apikey = "", restapipath, instituteid;
    /**
     * inIntent is the intent that started this screen; outIntent is built again on each successful
     * onEnterEdit.
     */
    Intent inIntent, outIntent;
    /**
     * A new dialog is created on every tap of the date field.
     */
    DatePickerDialog picker;
    /**
     * Option labels read from preferences. The toggle built for each label gets its list index as
     * its id, so a checked id maps straight back to a label.
     */
    ArrayList<String> mediumlist = new ArrayList<>(), standardlist = new ArrayList<>(), divisionlist = new ArrayList<>();
    /**
     * Current choices, filled by the toggle listeners; an empty list means nothing is chosen yet
     * and blocks onEnterEdit. Listeners clear before adding, so after any tap a list holds exactly
     * one value. For a category with a single option, the field is pointed at the option list
     * itself.
     */
    List<String> selectedMedium = new ArrayList<>(), selectedStandard = new ArrayList<>(), selectedDivision = new ArrayList<>(), selectedHealthInfoType = new ArrayList<>();
    int healthInfoTypeId;
    String healthInfoTypeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_health_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.searchhealthinfotitle));
        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        // getString returns null for any of these keys that is absent.
        SharedPreferences preferences = getSharedPreferences("Login", MODE_PRIVATE);
        userid = preferences.getString("userid", null);
        instituteid = preferences.getString("instituteid", null);
        restapipath = preferences.getString("restapipath", null);
        // A missing userid or a missing or empty apikey counts as an ended session. The whole
        // task is cleared and the login screen is opened.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            // finishAffinity closes this activity and those below it in the task before login
            // starts, so Back cannot return here; the return stops onCreate before any view is
            // built.
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        try {
            ArrayList<String> activityList = new ArrayList<>();
            // The access list is a JSON array of objects whose configvalue holds activity class
            // names, and this screen stays open only if its own simple class name is listed. A
            // missing preference or malformed JSON throws, and the catch below treats that the
            // same as not being listed.
            JSONArray activityaccesslist = new JSONArray(preferences.getString("activityaccesslist", null));
            for (int i = 0; i < activityaccesslist.length(); i++) {
                activityList.add(activityaccesslist.getJSONObject(i).getString("configvalue"));
            }
            if (!activityList.contains(getClass().getSimpleName())) {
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

        final Typeface notosans_typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
        try {
            // A missing or malformed mediumlist is only logged, leaving the list empty or holding
            // the entries read before the error. An empty list is then turned into a
            // not-authorized exit by the switch below.
            JSONArray mediumlistarray = new JSONArray(preferences.getString("mediumlist", null));
            for (int i = 0; i < mediumlistarray.length(); i++) {
                mediumlist.add(mediumlistarray.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Zero options ends the screen. One option is chosen without showing a picker. Two or more
        // get a title and a single-select toggle group added to linearLayoutMedium.
        switch (mediumlist.size()) {
            case 0:
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            case 1:
                // This makes selectedMedium the option list itself, already holding the one value.
                // No listener exists in this case, so nothing ever clears it.
                selectedMedium = mediumlist;
                break;
            default:
                LinearLayout linearLayoutMedium = findViewById(R.id.linearLayoutMedium);
                final TextView mediumTitle = new TextView(this);
                LinearLayout.LayoutParams mediumTitleLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // The top margin separates this block from the one above. The padding below uses
                // the same dimension on the sides and half of it above and below; a margin that
                // resolves to 16 px gives padding 16, 8, 16, 8, and integer division drops any odd
                // remainder.
                mediumTitleLayoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                mediumTitle.setLayoutParams(mediumTitleLayoutParams);
                mediumTitle.setPadding(
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2
                );
                mediumTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                mediumTitle.setTextColor(Color.WHITE);
                mediumTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                mediumTitle.setText(getString(R.string.selectmedium));
                mediumTitle.setTypeface(notosans_typeface, Typeface.BOLD);
                linearLayoutMedium.addView(mediumTitle);
                final SingleSelectToggleGroup mediumToggleGroup = new SingleSelectToggleGroup(this);
                for (int i = 0; i < mediumlist.size(); i++) {
                    LabelToggle labelToggle = new LabelToggle(this);
                    labelToggle.setText(mediumlist.get(i));
                    // Because the id is the list index, tapping the third toggle gives checkedId
                    // 2, and the listener below stores mediumlist.get(2).
                    labelToggle.setId(i);
                    labelToggle.setPadding(
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );
                    labelToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    labelToggle.getTextView().setTypeface(notosans_typeface, Typeface.BOLD);
                    labelToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    mediumToggleGroup.addView(labelToggle);
                }
                linearLayoutMedium.addView(mediumToggleGroup);
                mediumToggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        // Clearing first keeps exactly one medium in the list after each change of
                        // selection.
                        selectedMedium.clear();
                        selectedMedium.add(mediumlist.get(checkedId));
                    }
                });
                break;
        }

        try {
            // Parsed with the same rules as the medium list: a failure is only logged and can
            // leave the list empty.
            JSONArray standardlistarray = new JSONArray(preferences.getString("standardlist", null));
            for (int i = 0; i < standardlistarray.length(); i++) {
                standardlist.add(standardlistarray.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same three cases as the medium switch. An empty standard list also ends the screen, so
        // the division list is not read.
        switch (standardlist.size()) {
            case 0:
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            case 1:
                // As with the medium, the list is aliased and already holds its single value.
                selectedStandard = standardlist;
                break;
            default:
                LinearLayout linearLayoutStandard = findViewById(R.id.linearLayoutStandard);
                final TextView standardTitle = new TextView(this);
                LinearLayout.LayoutParams standardTitleLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                standardTitleLayoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                standardTitle.setLayoutParams(standardTitleLayoutParams);
                standardTitle.setPadding(
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2
                );
                standardTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                standardTitle.setTextColor(Color.WHITE);
                standardTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                standardTitle.setText(getString(R.string.selectstandard));
                standardTitle.setTypeface(notosans_typeface, Typeface.BOLD);
                linearLayoutStandard.addView(standardTitle);
                final SingleSelectToggleGroup standardToggleGroup = new SingleSelectToggleGroup(this);
                for (int i = 0; i < standardlist.size(); i++) {
                    LabelToggle labelToggle = new LabelToggle(this);
                    labelToggle.setText(standardlist.get(i));
                    // The index id is looked up again in standardlist by the listener below.
                    labelToggle.setId(i);
                    labelToggle.setPadding(
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );
                    labelToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    labelToggle.getTextView().setTypeface(notosans_typeface, Typeface.BOLD);
                    labelToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    standardToggleGroup.addView(labelToggle);
                }
                linearLayoutStandard.addView(standardToggleGroup);
                standardToggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        // Keeps exactly one standard selected.
                        selectedStandard.clear();
                        selectedStandard.add(standardlist.get(checkedId));
                    }
                });
                break;
        }

        try {
            // Parsed like the other two lists; a failure is only logged.
            JSONArray divisionlistarray = new JSONArray(preferences.getString("divisionlist", null));
            for (int i = 0; i < divisionlistarray.length(); i++) {
                divisionlist.add(divisionlistarray.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same cases again, with the toggle group added to linearLayoutDivision.
        switch (divisionlist.size()) {
            case 0:
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            case 1:
                // Aliased single option, as for medium and standard.
                selectedDivision = divisionlist;
                break;
            default:
                LinearLayout linearLayoutDivision = findViewById(R.id.linearLayoutDivision);
                final TextView divisionTitle = new TextView(this);
                LinearLayout.LayoutParams divisionTitleLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                divisionTitleLayoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                divisionTitle.setLayoutParams(divisionTitleLayoutParams);
                divisionTitle.setPadding(
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2
                );
                divisionTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                divisionTitle.setTextColor(Color.WHITE);
                divisionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                divisionTitle.setText(getString(R.string.selectdivision));
                divisionTitle.setTypeface(notosans_typeface, Typeface.BOLD);
                linearLayoutDivision.addView(divisionTitle);
                final SingleSelectToggleGroup divisionToggleGroup = new SingleSelectToggleGroup(this);
                for (int i = 0; i < divisionlist.size(); i++) {
                    LabelToggle labelToggle = new LabelToggle(this);
                    labelToggle.setText(divisionlist.get(i));
                    // As above, checkedId is the index into divisionlist.
                    labelToggle.setId(i);
                    labelToggle.setPadding(
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );
                    labelToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    labelToggle.getTextView().setTypeface(notosans_typeface, Typeface.BOLD);
                    labelToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    divisionToggleGroup.addView(labelToggle);
                }
                linearLayoutDivision.addView(divisionToggleGroup);
                divisionToggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        // Keeps exactly one division selected.
                        selectedDivision.clear();
                        selectedDivision.add(divisionlist.get(checkedId));
                    }
                });
                break;
        }


        final EditText editTxtDate = findViewById(R.id.editTxtDate);
        // TYPE_NULL keeps the soft keyboard from opening, so the text changes only through the
        // picker or the default set below.
        editTxtDate.setInputType(InputType.TYPE_NULL);
        editTxtDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The picker always opens on the current date, whatever the field already shows.
                final Calendar cldr = Calendar.getInstance();
                final int day = cldr.get(Calendar.DAY_OF_MONTH);
                final int month = cldr.get(Calendar.MONTH);
                final int year = cldr.get(Calendar.YEAR);
                picker = new DatePickerDialog(SearchHealthInfoActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // Builds yyyy-MM-dd by hand. monthOfYear is zero-based, so 1 is
                                // added, and a month or day below 10 gets a leading zero. For
                                // example, monthOfYear 2 and dayOfMonth 5 append -03-05 after the
                                // year.
                                String Date = "";
                                Date = year + "-";
                                if ((monthOfYear + 1) < 10) {
                                    Date += "0" + (monthOfYear + 1) + "-";
                                } else {
                                    Date += (monthOfYear + 1) + "-";
                                }
                                if (dayOfMonth < 10) {
                                    Date += "0" + dayOfMonth;
                                } else {
                                    Date += dayOfMonth;
                                }
                                editTxtDate.setText(Date);
                            }
                        }, year, month, day);
                // Dates after the current moment cannot be chosen.
                picker.getDatePicker().setMaxDate(cldr.getTimeInMillis());
                picker.show();
            }
        });

        final Calendar cldr = Calendar.getInstance();
        // The default has the same yyyy-MM-dd shape as the picker output, and Locale.US keeps the
        // digits ASCII whatever the device locale is.
        String todaysDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cldr.getTime());
        editTxtDate.setText(todaysDate);

        // The request runs after the local pickers exist, and the health info type picker appears
        // only once the server replies. Until then, selectedHealthInfoType stays empty and
        // onEnterEdit refuses to continue.
        dbGetHealthInfoTypes();

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );

    }

    public void onView(View view) {

    }

    /**
     * Requires a choice in all four categories. The date and starting roll number are passed on
     * exactly as the fields show them when tapped.
     */
    public void onEnterEdit(View view) {
        if (selectedMedium.size() == 0 || selectedStandard.size() == 0 || selectedDivision.size() == 0 || selectedHealthInfoType.size() == 0) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        } else {
            // Health info types 1 and 2 are both entered on the height/weight screen
            switch (selectedHealthInfoType.get(0)) {
                case "1":
                case "2":
                    // Any other type id matches no case, so no screen is started for it.
                    outIntent = new Intent(this, EnterHeightWeightActivity.class);
                    outIntent.putExtra("apikey", apikey);
                    outIntent.putExtra("medium", selectedMedium.get(0));
                    outIntent.putExtra("standard", selectedStandard.get(0));
                    outIntent.putExtra("division", selectedDivision.get(0));
                    // The date field is read at tap time, so the value passed is the picked date
                    // or the default set in onCreate.
                    outIntent.putExtra("measurementdate", ((EditText) findViewById(R.id.editTxtDate)).getText().toString());
                    outIntent.putExtra("startingrollno", ((EditText) findViewById(R.id.editTxtStartingRollNo)).getText().toString());
                    startActivity(outIntent);
                    break;
            }
        }
    }

    /**
     * Sends one form-encoded POST with userid, apikey and instituteid, and builds the health info
     * type picker from the reply. A progress dialog covers the wait. A new request queue is
     * created for this call, and both the success and the error listener dismiss the dialog and
     * stop that queue.
     */
    private void dbGetHealthInfoTypes() {
        final ProgressDialog pdialog = new ProgressDialog(this);
        pdialog.setMessage(getString(R.string.loading));
        pdialog.show();
        final RequestQueue volleyQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "health/getHealthInfoTypes_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pdialog.dismiss();
                volleyQueue.stop();
                try {
                    JSONObject jsonobj = new JSONObject(response.toString());
                    // A success of 1 carries a healthinfotypes array of objects with
                    // healthinfotypename and healthinfotypeid. 999 means the server rejected the
                    // session. Any other code, or a missing key or bad JSON caught below, shows
                    // the general error.
                    int success = jsonobj.getInt("success");
                    if (success == 1) {
                        JSONArray healthinfotypes = jsonobj.getJSONArray("healthinfotypes");
                        final Typeface notosans_typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
                        LinearLayout linearLayoutHealthInfoType = findViewById(R.id.linearLayoutHealthInfoType);
                        final TextView healthinfotypeTitle = new TextView(getApplicationContext());
                        LinearLayout.LayoutParams healthinfotypeTitleLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        healthinfotypeTitleLayoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                        healthinfotypeTitle.setLayoutParams(healthinfotypeTitleLayoutParams);
                        healthinfotypeTitle.setPadding(
                                (int) getResources().getDimension(R.dimen.search_options_title_margin),
                                (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                                (int) getResources().getDimension(R.dimen.search_options_title_margin),
                                (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2
                        );
                        healthinfotypeTitle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_textview_toggle_title));
                        healthinfotypeTitle.setTextColor(Color.WHITE);
                        healthinfotypeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        healthinfotypeTitle.setText(getString(R.string.selecthealthinfotype));
                        healthinfotypeTitle.setTypeface(notosans_typeface, Typeface.BOLD);
                        linearLayoutHealthInfoType.addView(healthinfotypeTitle);
                        final SingleSelectToggleGroup healthinfotypeToggleGroup = new SingleSelectToggleGroup(getApplicationContext());
                        for (int i = 0; i < healthinfotypes.length(); i++) {
                            LabelToggle labelToggle = new LabelToggle(getApplicationContext());
                            labelToggle.setText(healthinfotypes.getJSONObject(i).getString("healthinfotypename"));
                            // Unlike the other pickers, the toggle id here is the server's type id
                            // rather than an index, so it can be stored directly and later matched
                            // against "1" and "2" in onEnterEdit.
                            labelToggle.setId(healthinfotypes.getJSONObject(i).getInt("healthinfotypeid"));
                            labelToggle.setPadding(
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                            );
                            labelToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                            labelToggle.getTextView().setTypeface(notosans_typeface, Typeface.BOLD);
                            labelToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            healthinfotypeToggleGroup.addView(labelToggle);
                        }
                        linearLayoutHealthInfoType.addView(healthinfotypeToggleGroup);
                        healthinfotypeToggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                                selectedHealthInfoType.clear();
                                // The id is stored as a string; checkedId 2 becomes "2".
                                selectedHealthInfoType.add("" + checkedId);
                            }
                        });
                    } else if (success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        // Ends the session the same way onCreate does when no session is stored.
                        finishAffinity();
                        startActivity(new Intent(SearchHealthInfoActivity.this, LoginActivity.class));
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
                // Timeouts and missing connections produce their own message. Every other error
                // shows a general error.
                pdialog.dismiss();
                volleyQueue.stop();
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
                Map<String, String> params = new HashMap<>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // The timeout is 15000 ms with zero retries. A slow server therefore fails once with a
        // TimeoutError, which shows the unstable-connection message, instead of the request being
        // sent again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        volleyQueue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the title bar menu visible.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes only this screen. action_home clears the task and opens
        // HomeActivity, passing the apikey on.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent homeintent = new Intent(this, HomeActivity.class);
                homeintent.putExtra("apikey", apikey);
                startActivity(homeintent);
        }
        return super.onOptionsItemSelected(item);
    }
}
