/*
 * Shows a month calendar of holidays for one chosen medium and standard. onCreate requires a
 * stored userid, a non-empty intent apikey and this class's simple name in the stored access list.
 * It then builds one toggle group each from the stored medium and standard lists, or preselects
 * the value when a list holds exactly one. onViewHolidays needs a selection in both lists before
 * dbHolidayList posts them, with the user, key and institute, to the server. The reply fills the
 * calendar with one event per holiday, and a day click shows that day's description. Changing
 * either toggle clears the events and hides the calendar until the next fetch.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.CompactCalendarView.CompactCalendarAnimationListener;
import com.github.sundeepk.compactcalendarview.CompactCalendarView.CompactCalendarViewListener;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.LabelToggle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewHolidayCalendarActivity extends AppCompatActivity {
    /**
     * userid comes from the "Login" preferences, not the intent, so a missing stored value ends
     * the session check below.
     */
    String userid = "";
    /**
     * apikey is the only value taken from the intent; instituteid and restapipath come from
     * preferences and are sent or used as the request's URL base.
     */
    String apikey = "", instituteid, restapipath;
    CompactCalendarView compactCalendarView;
    /**
     * Formats the month label above the calendar, such as "Mar-2024", in the device's default
     * locale; it is used at start and on every month scroll.
     */
    private SimpleDateFormat formatCalendarHeader = new SimpleDateFormat("MMM-yyyy", Locale.getDefault());
    /**
     * Parses each holiday's "holiday" field from the server, so the server must send dates as
     * year-month-day; it uses the default locale and time zone, which match the calendar's time
     * zone set below.
     */
    SimpleDateFormat formatEventDate = new SimpleDateFormat("yyyy-MM-dd");
    Intent inIntent;
    /**
     * Filled once in onCreate from the stored "mediumlist" JSON; toggle ids index into it, so its
     * order must not change after the toggles are built.
     */
    ArrayList<String> mediumlist = new ArrayList<>();
    ArrayList<String> standardlist = new ArrayList<>();
    /**
     * Holds the chosen medium as its single entry; an empty list means nothing is chosen yet and
     * blocks onViewHolidays.
     */
    List<String> selectedMedium = new ArrayList<>();
    List<String> selectedStandard = new ArrayList<String>();
    /**
     * Created lazily by getRequestQueue and stopped in onDestroy.
     */
    private RequestQueue requestQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_holiday_calendar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("" + getString(R.string.viewholidaycalendar));
        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        SharedPreferences loginpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = loginpreferences.getString("userid", null);
        String locale = loginpreferences.getString("locale", "en_us");
        instituteid = loginpreferences.getString("instituteid", null);
        restapipath = loginpreferences.getString("restapipath", null);
        // The session counts as invalid when no userid is stored or the intent's apikey is
        // missing or an empty string.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            // finishAffinity closes this task's activities before the login screen starts, so Back
            // cannot return to a screen with no session; the return skips all setup below.
            finishAffinity();
            startActivity(new Intent(ViewHolidayCalendarActivity.this, LoginActivity.class));
            return;
        }
        try {
            ArrayList<String> accesslist = new ArrayList<>();
            // A missing preference yields a null string, and new JSONArray(null) throws, so an
            // absent or malformed access list lands in the catch and is treated as not authorized.
            JSONArray accessJSONArray = new JSONArray(loginpreferences.getString("activityaccesslist", null));
            for (int i = 0; i < accessJSONArray.length(); i++) {
                accesslist.add(accessJSONArray.getJSONObject(i).getString("configvalue"));
            }
            // The check uses the runtime simple class name, so the server's access list must
            // contain exactly "ViewHolidayCalendarActivity"; renaming the class changes the entry
            // it needs.
            if (!accesslist.contains(getClass().getSimpleName())) {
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

        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

        //fetching Medium Values from preferences
        try {
            // A parse failure is only logged; entries read before the failing one stay in
            // mediumlist, and a missing preference leaves it empty.
            JSONArray mediumJSONArray = new JSONArray(loginpreferences.getString("mediumlist", null));
            for (int i = 0; i < mediumJSONArray.length(); i++) {
                mediumlist.add(mediumJSONArray.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty list calls finish(), but onCreate does not return here, so the standard list
        // and calendar setup below still run before the activity closes.
        if (mediumlist.size() == 0) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        } else if (mediumlist.size() == 1) {
            // The selection list becomes the same object as mediumlist, so no toggles are built
            // and the lone medium counts as chosen at once.
            selectedMedium = mediumlist;
        } else {
            LinearLayout mediumll = (LinearLayout) findViewById(R.id.linearLayoutMedium);
            TextView mediumtxt = new TextView(ViewHolidayCalendarActivity.this);
            LinearLayout.LayoutParams mediumTitleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The title gets a top margin of one search_options_title_margin and, below,
            // horizontal padding of that size with half of it above and below.
            mediumTitleParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            mediumtxt.setLayoutParams(mediumTitleParams);
            mediumtxt.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                    (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
            mediumtxt.setBackground(ContextCompat.getDrawable(ViewHolidayCalendarActivity.this, R.drawable.style_textview_toggle_title));
            mediumtxt.setTextColor(Color.WHITE);
            mediumtxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mediumtxt.setText("" + getString(R.string.selectmedium));
            mediumtxt.setTypeface(typeface, Typeface.BOLD);
            mediumll.addView(mediumtxt);
            SingleSelectToggleGroup mediumToggleGroup = new SingleSelectToggleGroup(ViewHolidayCalendarActivity.this);
            for (int i = 0; i < mediumlist.size(); i++) {
                LabelToggle mediumToggle = new LabelToggle(ViewHolidayCalendarActivity.this);
                mediumToggle.setText(mediumlist.get(i));
                // The toggle id is its index in mediumlist, which lets the listener map checkedId
                // straight back: the second toggle has id 1 and selects mediumlist.get(1).
                mediumToggle.setId(i);
                mediumToggle.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                mediumToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                mediumToggle.getTextView().setTypeface(typeface, Typeface.BOLD);
                mediumToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                mediumToggleGroup.addView(mediumToggle);
            }
            mediumll.addView(mediumToggleGroup);
            mediumToggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                    // The selection is replaced, not appended, so selectedMedium never holds more
                    // than one value and getParams can read index 0.
                    selectedMedium.clear();
                    selectedMedium.add(mediumlist.get(checkedId));
                    // Clearing the events and hiding the calendar, month label and details keeps
                    // results for the old medium from showing against the new one until the user
                    // fetches again.
                    compactCalendarView.removeAllEvents();
                    compactCalendarView.hideCalendar();
                    findViewById(R.id.txtViewEventDetails).setVisibility(View.GONE);
                    findViewById(R.id.txtViewMonth).setVisibility(View.GONE);
                }
            });
        }

        //fetching Standard Values from preferences
        try {
            // Same parsing as the medium list: failures are logged and leave standardlist empty or
            // partial.
            JSONArray standardJSONArray = new JSONArray(loginpreferences.getString("standardlist", null));
            for (int i = 0; i < standardJSONArray.length(); i++) {
                standardlist.add(standardJSONArray.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // As with mediums, finish() without a return lets setup continue; an empty standard list
        // also leaves selectedStandard empty.
        if (standardlist.size() == 0) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        } else if (standardlist.size() == 1) {
            // Aliases standardlist, so the single standard is preselected and no toggle group or
            // title is added.
            selectedStandard = standardlist;
        } else {
            LinearLayout standardll = (LinearLayout) findViewById(R.id.linearLayoutStandard);
            TextView standardtxt = new TextView(ViewHolidayCalendarActivity.this);
            LinearLayout.LayoutParams standardTitleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            standardTitleParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            standardtxt.setLayoutParams(standardTitleParams);
            standardtxt.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                    (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
            standardtxt.setBackground(ContextCompat.getDrawable(ViewHolidayCalendarActivity.this, R.drawable.style_textview_toggle_title));
            standardtxt.setTextColor(Color.WHITE);
            standardtxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            standardtxt.setText("" + getString(R.string.selectstandard));
            standardtxt.setTypeface(typeface, Typeface.BOLD);
            standardll.addView(standardtxt);
            SingleSelectToggleGroup standardToggleGroup = new SingleSelectToggleGroup(ViewHolidayCalendarActivity.this);
            for (int i = 0; i < standardlist.size(); i++) {
                LabelToggle standardToggle = new LabelToggle(ViewHolidayCalendarActivity.this);
                standardToggle.setText(standardlist.get(i));
                // Ids are indexes into standardlist, read back by the listener below.
                standardToggle.setId(i);
                standardToggle.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                standardToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                standardToggle.getTextView().setTypeface(typeface, Typeface.BOLD);
                standardToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                standardToggleGroup.addView(standardToggle);
            }
            standardll.addView(standardToggleGroup);
            standardToggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                    // Keeps exactly one standard selected and, like the medium listener, hides old
                    // results until the next fetch.
                    selectedStandard.clear();
                    selectedStandard.add(standardlist.get(checkedId));
                    compactCalendarView.removeAllEvents();
                    compactCalendarView.hideCalendar();
                    findViewById(R.id.txtViewEventDetails).setVisibility(View.GONE);
                    findViewById(R.id.txtViewMonth).setVisibility(View.GONE);
                }
            });
        }

        // The field is assigned before any listener can run, because the toggle and calendar
        // callbacks only fire on user input after onCreate returns.
        compactCalendarView = (CompactCalendarView) findViewById(R.id.compactcalendar_view);

        // The stored locale string, default "en_us", is read as a language tag ("en_us" is en_US).
        Locale locale1 = Locale.forLanguageTag(locale.replace('_', '-'));
        // The device's default time zone is used, the same one formatEventDate parses in, so a
        // holiday's midnight timestamp falls on the intended calendar day.
        compactCalendarView.setLocale(TimeZone.getDefault(), locale1);

        compactCalendarView.setUseThreeLetterAbbreviation(true);
        // Weeks start on Monday, and three-letter day names are used above.
        compactCalendarView.setFirstDayOfWeek(Calendar.MONDAY);
        compactCalendarView.shouldDrawIndicatorsBelowSelectedDays(true);

        (((TextView) findViewById(R.id.txtViewMonth))).setText(formatCalendarHeader.format(new Date()));

        compactCalendarView.setListener(new CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                // The flag turns true only when the clicked day has at least one event; otherwise
                // the working-day text is shown.
                boolean eventpresent = false;
                List<Event> events = compactCalendarView.getEvents(dateClicked);
                if (events != null) {
                    // Each event overwrites the details text, so when a day has several events
                    // only the last one's description stays visible.
                    for (Event event : events) {
                        ((TextView) findViewById(R.id.txtViewEventDetails)).setText((String) event.getData());
                        eventpresent = true;
                    }
                }
                if (!eventpresent) {
                    ((TextView) findViewById(R.id.txtViewEventDetails)).setText(getString(R.string.workingday));
                }
            }

            // Runs when the user swipes to another month and shows that month in the header label.
            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                (((TextView) findViewById(R.id.txtViewMonth))).setText(formatCalendarHeader.format(firstDayOfNewMonth));
            }
        });

        // Both animation callbacks are empty; the listener has no effect on behavior.
        compactCalendarView.setAnimationListener(new CompactCalendarAnimationListener() {
            @Override
            public void onOpened() {
            }

            @Override
            public void onClosed() {
            }
        });
        // The calendar starts hidden and is shown only after a fetch returns success code 1.
        compactCalendarView.hideCalendar();
    }

    /**
     * Takes the clicked View; both selections must be non-empty, so with several mediums or
     * standards the user must tap one toggle in each group first.
     */
    public void onViewHolidays(View view) {
        if (selectedMedium.size() != 0 && selectedStandard.size() != 0) {
            dbHolidayList();
        } else {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.allfieldsmandatory), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * Shows a progress dialog, posts the current selections, and hands the reply to one of the
     * listeners below, each of which dismisses the dialog first.
     */
    public void dbHolidayList() {
        final ProgressDialog loading = new ProgressDialog(ViewHolidayCalendarActivity.this);
        loading.setMessage("" + getString(R.string.loading));
        loading.show();
        // One request queue serves every call and is stopped when the screen is destroyed.
        RequestQueue requestQueue = getRequestQueue();
        // The endpoint is the stored restapipath with "holidays/getHolidayList_v1.php" appended,
        // so restapipath must end with a slash.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "holidays/getHolidayList_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading.dismiss();
                try {
                    JSONObject obj = new JSONObject(response.toString());
                    // The server's "success" code picks the branch: 1 means holidays follow, 2
                    // means none were found, 999 means the session is invalid, and any other value
                    // shows a general error.
                    int success = obj.getInt("success");
                    if (success == 1) {
                        JSONArray holidayarray = obj.getJSONArray("holidays");
                        long time = 0;
                        // Old events are removed before adding, so repeated fetches replace the
                        // calendar's contents instead of stacking duplicates.
                        compactCalendarView.removeAllEvents();
                        for (int i = 0; i < holidayarray.length(); i++) {
                            String dateinstring = holidayarray.getJSONObject(i).getString("holiday");
                            try {
                                Date mDate = formatEventDate.parse(dateinstring);
                                time = mDate.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Each event stores its day's timestamp in milliseconds and carries
                            // the "daydescription" string as its data; onDayClick casts that data
                            // back to String.
                            Event ev = new Event(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent), time, holidayarray.getJSONObject(i).getString("daydescription"));
                            compactCalendarView.addEvent(ev);
                        }
                        // The month label and details text are shown again, since a toggle change
                        // or a code-2 reply may have hidden them.
                        findViewById(R.id.txtViewMonth).setVisibility(View.VISIBLE);
                        findViewById(R.id.txtViewEventDetails).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.txtViewEventDetails)).setText(getString(R.string.clicktoviewattendancedetails));
                        compactCalendarView.showCalendarWithAnimation();
                    } else if (success == 2) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.noholidaysfound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                        compactCalendarView.hideCalendarWithAnimation();
                        findViewById(R.id.txtViewMonth).setVisibility(View.GONE);
                    } else if (success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        startActivity(new Intent(ViewHolidayCalendarActivity.this, LoginActivity.class));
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
                loading.dismiss();
                // Only timeout and no-connection errors close the activity. Other Volley errors
                // show a general error.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    // A timeout, which with the retry policy below follows 15 seconds without a
                    // reply, closes this screen.
                    if (error instanceof TimeoutError) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finish();
                    }
                    // No connection also closes the screen, with a different message.
                    if (error instanceof NoConnectionError) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finish();
                    }
                } else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("medium", selectedMedium.get(0));
                params.put("standard", selectedStandard.get(0));
                // Listed all the parameters which are required in the server side to perform the current operation
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // Each attempt waits 15000 ms and there are 0 retries, so the backoff multiplier never
        // applies and a slow server produces one TimeoutError.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding the request to the queue starts it; the reply arrives on the main thread, so the
        // listeners can update the views directly.
        requestQueue.add(stringRequest);
    }

    /**
     * Creates the queue on first use and reuses it on later fetches, so every request shares one
     * queue.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ViewHolidayCalendarActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Stopping the queue ends its dispatch threads; the null check covers a screen
            // destroyed before any fetch.
            requestQueue.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    /**
     * Up closes just this screen, while the home item clears the task and opens the home screen,
     * passing apikey forward because that screen reads it from its intent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent launchhome = new Intent(ViewHolidayCalendarActivity.this, HomeActivity.class);
                launchhome.putExtra("apikey", apikey);
                startActivity(launchhome);
                break;
            default:
                break;
        }

        // The home case breaks instead of returning, so the call still falls through to the
        // superclass handler.
        return super.onOptionsItemSelected(item);
    }
}
