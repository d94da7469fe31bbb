/*
 * Shows a form for changing a single entry in the holiday calendar and sends it to the server.
 * onCreate first checks the session and this screen's access rights from the "Login" preferences.
 * It then builds medium and standard toggle choices from JSON lists stored there, and wires a date
 * picker and a holiday/working-day toggle. onEditHolidayCalendar validates the form before calling
 * dbEditHolidayCalendar, which posts it with Volley and reports the result. The selected medium
 * and standard lists and dayType are written by the toggle listeners and read later by getParams,
 * so they carry state between setup and sending.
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
import com.nex3z.togglebuttongroup.MultiSelectToggleGroup;
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.LabelToggle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each button press sends one edit request. No calendar data is loaded or kept on the device
 * between requests.
 */
public class EditHolidayCalendarActivity extends AppCompatActivity {

    /**
     * userid, instituteid and restapipath come from the "Login" preferences, while apikey comes
     * from the launching Intent; all four are sent with the request.
     */
    String userid = "", apikey = "", instituteid, restapipath;
    Intent inIntent;
    DatePickerDialog picker;
    /**
     * Full option lists parsed from preferences; a toggle's id is its index here, which is how the
     * listeners map a toggle back to its value.
     */
    ArrayList<String> mediumlist = new ArrayList<String>();
    ArrayList<String> standardlist = new ArrayList<String>();
    /**
     * The user's current picks; when a list stays empty, getParams sends every option from the
     * full list instead.
     */
    List<String> selectedMedium = new ArrayList<String>();
    List<String> selectedStandard = new ArrayList<String>();
    /**
     * "H" for holiday, "W" for working day, "" when nothing is chosen; the empty value makes
     * validation reject the form.
     */
    String dayType = "";

    /**
     * Runs its checks in order: session, then screen access, then the medium and standard lists,
     * and only then wires up the inputs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_holiday_calendar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.editholidaycalendar));

        inIntent = getIntent();
        // The key arrives in the Intent extras rather than in preferences, so any screen that
        // opens this one must pass it on.
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
        userid = sharedPreferences.getString("userid", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        restapipath = sharedPreferences.getString("restapipath", null);

        // An empty userid is allowed through here; only null counts as missing. apikey fails on
        // either null or empty.
        if (userid == null || apikey == null || "".equals(apikey))
        {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            // finishAffinity closes this task's activities so the user cannot return to them after
            // being sent to log in.
            finishAffinity();
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            return;
        }

        //Authorised Activity Starts
        try {
            // The stored access list holds one object per allowed screen, and its "configvalue" is
            // compared against this class's simple name.
            List<String> authorisedActivityList = new ArrayList<String>();
            JSONArray activitylistJson = new JSONArray(sharedPreferences.getString("activityaccesslist", null));
            for (int i = 0; i < activitylistJson.length(); i++) {
                JSONObject jsonObject = activitylistJson.getJSONObject(i);
                String configvalue = jsonObject.getString("configvalue");
                authorisedActivityList.add(configvalue);
            }
            // Because the check uses getSimpleName, renaming this class changes the name it must
            // match in the stored list.
            if (!authorisedActivityList.contains(this.getClass().getSimpleName())){
                //Authorisation Failure Alert & Finish Current Activity
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            // Any exception while reading the access list, such as a missing or malformed
            // preference, is treated as no access.
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }
        //Authorised Activity Ends

        Typeface font = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

        // A parse failure here is only logged; it leaves mediumlist empty, and the size check
        // below then denies access.
        try {
            JSONArray mediumlistJsonArray = new JSONArray(sharedPreferences.getString("mediumlist",null));
            for (int i = 0; i < mediumlistJsonArray.length(); i++) {
                JSONObject jsonObject = mediumlistJsonArray.getJSONObject(i);
                String medium = jsonObject.getString("configvalue");
                mediumlist.add(medium);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        if(mediumlist.size() != 0) {
            // Medium Checkboxes Starts
            if (mediumlist.size()==1) {
                // With one medium there is nothing to choose, so no toggles are built and that
                // single value is used as the selection.
                selectedMedium = mediumlist;
            }
            else{
                final LinearLayout myLayout = (LinearLayout) findViewById(R.id.linearLayoutMedium);
                TextView textView = new TextView(this);
                LinearLayout.LayoutParams textViewparams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // The title gets a top margin equal to the title-margin dimension, with the same
                // value as side padding and half of it as vertical padding.
                textViewparams.setMargins(0,(int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                textView.setLayoutParams(textViewparams);
                textView.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
                textView.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setText(getString(R.string.selectmedium));
                textView.setTypeface(font, Typeface.BOLD);
                myLayout.addView(textView);


                // Built in code rather than in the layout because the number of toggles depends on
                // the stored list.
                MultiSelectToggleGroup group = new MultiSelectToggleGroup(this);
                for (int i = 0; i < mediumlist.size(); i++) {
                    LabelToggle toggle = new LabelToggle(this);
                    toggle.setText(mediumlist.get(i));
                    // The id is the list index, so the listener's checkedId can be used directly
                    // with mediumlist.get.
                    toggle.setId(i);
                    toggle.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                    toggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    toggle.getTextView().setTypeface(font, Typeface.BOLD);
                    toggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    group.addView(toggle);
                }
                myLayout.addView(group);
                group.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                    @Override
                    public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {
                        // Values are added and removed by string, so the order of selectedMedium
                        // follows the order of clicks, not the list order.
                        if (isChecked)
                            selectedMedium.add(mediumlist.get(checkedId));
                        else
                            selectedMedium.remove(mediumlist.get(checkedId));
                    }
                });
            }
            // Medium Checkboxes Ends
        }else{
            //Alert - User not authorised - medium list is blank - Finish Current Activity
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            // Reached when no mediums were stored or parsing failed.
            finish();
        }

        try {
            // Handled the same way as the medium list: a parse failure leaves the list empty, and
            // the check below then denies access.
            JSONArray standardlistJsonArray = new JSONArray(sharedPreferences.getString("standardlist",null));
            for (int i = 0; i < standardlistJsonArray.length(); i++) {
                JSONObject jsonObject = standardlistJsonArray.getJSONObject(i);
                String standard = jsonObject.getString("configvalue");
                standardlist.add(standard);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        if(standardlist.size() != 0) {
            // Standard Checkboxes Starts
            if (standardlist.size()==1) {
                // With one standard, no toggle group is shown and that value becomes the
                // selection.
                selectedStandard = standardlist;
            }
            else{
                final LinearLayout myLayout = (LinearLayout) findViewById(R.id.linearLayoutStandard);
                TextView textView = new TextView(this);
                LinearLayout.LayoutParams textViewparams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                textViewparams.setMargins(0,(int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                textView.setLayoutParams(textViewparams);
                textView.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
                textView.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setText(getString(R.string.selectstandard));
                textView.setTypeface(font, Typeface.BOLD);
                myLayout.addView(textView);

                // Toggle ids again equal list indexes; both groups are separate views, so reusing
                // ids 0..n-1 in each is what the listeners rely on.
                MultiSelectToggleGroup group = new MultiSelectToggleGroup(this);
                for (int i = 0; i < standardlist.size(); i++) {
                    LabelToggle toggle = new LabelToggle(this);
                    toggle.setText(standardlist.get(i));
                    toggle.setId(i);
                    toggle.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                    toggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    toggle.getTextView().setTypeface(font, Typeface.BOLD);
                    toggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    group.addView(toggle);
                }
                myLayout.addView(group);
                group.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                    @Override
                    public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {
                        // Unchecking removes the matching string, so standard names are expected
                        // to be distinct within the list.
                        if (isChecked)
                            selectedStandard.add(standardlist.get(checkedId));
                        else
                            selectedStandard.remove(standardlist.get(checkedId));
                    }
                });
            }
            // Standard Checkboxes Ends
        }else{
            //Alert - User not authorised - standard list is blank - Finish Current Activity
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            // Reached when no standards were stored or parsing failed.
            finish();
        }

        //Date Picker Starts
        EditText editTxtDate = (EditText) findViewById(R.id.editTxtDate);
        // TYPE_NULL stops the soft keyboard from appearing, so the date can only be set through
        // the picker and always keeps one format.
        editTxtDate.setInputType(InputType.TYPE_NULL);
        editTxtDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // calendar-date picker
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // A new dialog is created on every click and kept in picker. The listener's year
                // parameter shadows the outer year.
                picker = new DatePickerDialog(EditHolidayCalendarActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // The date is formatted as zero-padded year-month-day; for
                                // example, year Y with monthOfYear 2 and dayOfMonth 5 becomes
                                // "Y-03-05".
                                String date = year + "-";

                                // DatePicker months start at 0, so 1 is added before padding.
                                int newmonth = monthOfYear + 1;
                                if(newmonth < 10){
                                    date = date + "0" + (newmonth) + "-";
                                }else{
                                    date = date + (newmonth) + "-";
                                }

                                if(dayOfMonth < 10){
                                    date = date + "0" + (dayOfMonth);
                                }else{
                                    date = date + (dayOfMonth);
                                }

                                editTxtDate.setText(date);
                            }
                        }, year, month, day);
                picker.show();
            }
        });
        //Date Picker Ends

        LabelToggle labelHoliday = findViewById(R.id.labelHoliday);
        LabelToggle labelWorkingDay = findViewById(R.id.labelWorkingDay);
        // The ids set in the layout are replaced with 1 and 2 so the group listener can tell the
        // two toggles apart by these plain numbers.
        labelHoliday.setId(1);
        labelWorkingDay.setId(2);
        SingleSelectToggleGroup dayTypetoggleGroup = findViewById(R.id.singleselecttogglegroupDayType);
        dayTypetoggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                // Any other id, such as the one reported when the selection is cleared, resets
                // dayType so the form fails validation.
                if (checkedId == 1) {
                    dayType = "H";
                } else if (checkedId == 2) {
                    dayType = "W";
                } else {
                    dayType = "";
                }
            }
        });

        // The date field and description would otherwise take focus and raise the keyboard when
        // the screen opens.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//hide initial focus
    }

    /**
     * Checks run in a fixed order and stop at the first failure: date, then day type, then a
     * description. The description is required only for holidays.
     */
    public void onEditHolidayCalendar(View v){

        if(((EditText) findViewById(R.id.editTxtDate)).getText().toString().equals("")){
            new CustomToast().showToast(getApplicationContext(), getString(R.string.datemandatory),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
        }
        else
            if(dayType.equals("")){
                new CustomToast().showToast(getApplicationContext(), getString(R.string.daytypemandatory),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
        }
        else
            if(dayType.equals("H") && ((EditText) findViewById(R.id.editTxtDescription)).getText().toString().trim().equals("")) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.descriptionmandatory),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
        }
        else {
            dbEditHolidayCalendar();
        }
    }

    /**
     * Creates a new Volley queue for each call and stops it in both the success and error
     * listeners, so every request uses its own queue. The progress dialog is dismissed on either
     * outcome.
     */
    public void dbEditHolidayCalendar(){

        final ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage(getString(R.string.loading));
        loading.show();

        //Creating a Request Queue
        final RequestQueue requestQueue = Volley.newRequestQueue(this);

        // The endpoint path is appended directly to restapipath, so the stored value must end with
        // a path separator.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"holidays/editHolidayCalendar_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //Disimissing the progress dialog
                loading.dismiss();
                requestQueue.stop();
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // The server replies with JSON whose "success" integer selects the branch
                    // below: 1 for saved, 999 for an ended session, anything else shown as an
                    // error.
                    int res = jsonObject.getInt("success");
                    if (res == 1) {
                        ((EditText) findViewById(R.id.editTxtDescription)).setText("");
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.calendarupdated),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
                    }else if(res == 999){
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        // Same exit as the startup session check: the task's activities are closed
                        // and the login screen is opened.
                        finishAffinity();
                        Intent loginIntent = new Intent(EditHolidayCalendarActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    }
                    else {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    }
                }
                catch (Exception e){
                    // A response that is not JSON, or that has no integer "success" field, ends
                    // here.
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //Disimissing the progress dialog
                        loading.dismiss();
                        requestQueue.stop();

                        // Volley errors are split into timeouts, no connection, and everything
                        // else, and each gets its own message.
                        if(error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else if(error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String,String> params = new HashMap<String,String>();

                // Builds a comma-separated list of single-quoted values. With mediums A, B and C
                // and none chosen it sends 'A','B','C'; with only C chosen it sends 'C'.
                String onlyselectedmedium = "";
                if (selectedMedium.size() == 0) {
                    onlyselectedmedium = "'" + mediumlist.get(0) + "'";
                    for (int i=1; i<mediumlist.size(); i++) {
                        onlyselectedmedium = onlyselectedmedium + "," + "'" + mediumlist.get(i) + "'";
                    }
                }
                else{
                    onlyselectedmedium = "'" + selectedMedium.get(0) + "'";
                    for (int i=1; i<selectedMedium.size(); i++) {
                        onlyselectedmedium = onlyselectedmedium + "," + "'" + selectedMedium.get(i) + "'";
                    }
                }

                String onlyselectedstandard = "";
                // Standards follow the same rule: no selection sends every standard, otherwise
                // only the chosen ones, each quoted and comma-joined.
                if (selectedStandard.size() == 0) {
                    onlyselectedstandard = "'" + standardlist.get(0) + "'";
                    for (int i=1; i<standardlist.size(); i++) {
                        onlyselectedstandard = onlyselectedstandard + "," + "'" + standardlist.get(i) + "'";
                    }
                }
                else{
                    onlyselectedstandard = "'" + selectedStandard.get(0) + "'";
                    for (int i=1; i<selectedStandard.size(); i++) {
                        onlyselectedstandard = onlyselectedstandard + "," + "'" + selectedStandard.get(i) + "'";
                    }
                }

                // The medium and standard fields carry the quoted lists built above. The date
                // field uses the picker's year-month-day text.
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("medium", onlyselectedmedium);
                params.put("standard", onlyselectedstandard);
                params.put("date", ((EditText) findViewById(R.id.editTxtDate)).getText().toString());
                params.put("daytype", dayType);
                params.put("description", ((EditText) findViewById(R.id.editTxtDescription)).getText().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                // The header declares the body form-encoded, which matches how Volley encodes the
                // map returned by getParams.
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };

        // 15 second timeout, no retries
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request starts once it is added; the replies arrive in the listeners above.
        requestQueue.add(stringRequest);
    }

    //Title Bar Menu Starts
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        // Returning true lets the inflated title-bar menu be shown.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow closes only this screen and returns to whichever activity opened it.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                // The home action clears this task and opens HomeActivity, passing apikey along
                // because that screen also reads it from its Intent.
                finishAffinity();
                Intent homeIntent = new Intent(EditHolidayCalendarActivity.this, HomeActivity.class);
                homeIntent.putExtra("apikey", apikey);
                startActivity(homeIntent);
                return true;
            default:
                // Other items fall through to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
    //Title Bar Menu Ends
}
