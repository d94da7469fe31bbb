/*
 * Shows one student's attendance on a month calendar and lets staff or the student change it
 * through server calls. onCreate checks the session and the screen's access list from the "Login"
 * preferences, sets up the calendar, then sends two POST requests on a shared Volley queue. One
 * request loads present, absent and holiday days as calendar events plus the totals; the other
 * decides whether the student's self-mark and QR buttons appear. Tapping a day records selecteddt
 * and, for STAFF, sets which mark button shows. A successful mark finishes the screen and restarts
 * it with the same extras, so every event is loaded again.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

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
import com.github.sundeepk.compactcalendarview.domain.Event;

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

public class StudentAttendanceActivity extends AppCompatActivity {
    /**
     * selecteddt stays empty until a day is tapped, and the mark handlers read an empty value as
     * "no date chosen". restapipath is used as a plain prefix joined to paths like
     * "attendance/...", so it needs its trailing separator. userid, role and instituteid are read
     * from preferences in onCreate.
     */
    String userid="",apikey="",studentid="",studentname="",restapipath,instituteid,role,selecteddt="";
    CompactCalendarView compactCalendarView;
    Intent inIntent;
    /**
     * Gives the window title as abbreviated month, a dash, then the four-digit year. It is used
     * both at start and on each month scroll.
     */
    private SimpleDateFormat formatCalendarHeader = new SimpleDateFormat("MMM-yyyy", Locale.getDefault());
    /**
     * Parses the server's day strings. It has no explicit time zone, so each day parses to local
     * midnight in the device's zone, which lines up with the calendar's default-zone setting.
     */
    SimpleDateFormat formatEventDate = new SimpleDateFormat("yyyy-MM-dd");
    private RequestQueue requestQueue;

    /**
     * Builds the queue lazily, so all five request methods share one queue per activity instance.
     * onDestroy stops it and sets it to null, and any later call here would build a fresh queue.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(StudentAttendanceActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_attendance);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar. This line therefore
        // requires a theme that provides one.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The title starts at the current month, and onMonthScroll keeps it in step after that.
        setTitle(formatCalendarHeader.format(new Date()));
        inIntent=getIntent();
        // studentid, studentname and apikey come from the caller's extras. The rest of the session
        // comes from preferences below.
        studentid=inIntent.getStringExtra("studentid");
        studentname=inIntent.getStringExtra("studentname");
        apikey=inIntent.getStringExtra("apikey");
        SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
        userid = prefs.getString("userid", null);
        String locale = prefs.getString("locale", "en_us");
        role= prefs.getString("role", null);
        instituteid= prefs.getString("instituteid", null);
        restapipath= prefs.getString("restapipath", null);
        // This is a session check. A missing userid, or a missing or empty apikey, clears every
        // activity in the task and opens login. The return keeps onCreate from building the
        // calendar or sending any request.
        if(userid==null||apikey==null||"".equals(apikey))
        {
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(StudentAttendanceActivity.this,LoginActivity.class));
            return;
        }

        // The access list is a JSON array of objects, each with a "configvalue" string. Any
        // exception while reading it, such as a missing preference or an entry without that key,
        // goes to the catch and is treated as not authorized.
        try {
            ArrayList<String> config = new ArrayList<String>();
            String jsonTxt=prefs.getString("activityaccesslist", null);
            JSONArray jsonArray = new JSONArray(jsonTxt);
            int n = jsonArray.length();
            for (int i=0;i<n;i++)
            {
                JSONObject jsonObjectchild = jsonArray.getJSONObject(i);
                String lblcongigvalue = jsonObjectchild.getString("configvalue");
                config.add(lblcongigvalue);
            }
            // The check matches the class's simple name. Renaming the class therefore changes the
            // value that must appear in the access list.
            if(!config.contains(this.getClass().getSimpleName()))
            {
                new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                StudentAttendanceActivity.this.finish();
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            StudentAttendanceActivity.this.finish();
            return;
        }


        TextView txtViewName=findViewById(R.id.txtViewName);
        txtViewName.setText(studentname);
        compactCalendarView = (CompactCalendarView) findViewById(R.id.compactcalendar_view);
        // The calendar uses the device time zone and the locale string saved in preferences, with
        // "en_us" when none is saved.
        compactCalendarView.setLocale(TimeZone.getDefault(), new Locale(locale));

        compactCalendarView.setUseThreeLetterAbbreviation(true);
        // Weeks start on Monday, and day names use three-letter abbreviations.
        compactCalendarView.setFirstDayOfWeek(Calendar.MONDAY);
        compactCalendarView.shouldDrawIndicatorsBelowSelectedDays(true);

        compactCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                // A day can hold more than one event, for example a present mark and a holiday.
                // Each pass of the loop below overwrites the details text and the STAFF button
                // state, so the last event returned decides both.
                List<Event> events = compactCalendarView.getEvents(dateClicked);
                boolean hasEvents=false;
                // This local formatter uses Locale.US so selecteddt always holds ASCII digits as
                // yyyy-MM-dd, whatever the device locale. It shadows the field of the same name.
                SimpleDateFormat formatEventDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                selecteddt=formatEventDate.format(dateClicked);
                if(events!=null) {
                    for (Event event : events) {
                        TextView txtViewEventDetails=findViewById(R.id.txtViewEventDetails);
                        // Every event's data is the String given when it was added: the present
                        // text, the absent text, or a holiday's day description.
                        txtViewEventDetails.setText((String) event.getData());
                        hasEvents=true;
                        if("STAFF".equals(role))
                        {
                            // The comparison uses the literal text "Present". Any other event
                            // text, including an absent mark or a holiday description, shows the
                            // Present button and hides the Absent one.
                            if(event.getData().equals("Present"))
                            {
                                findViewById(R.id.buttonMarkPresent).setVisibility(View.GONE);
                                findViewById(R.id.buttonMarkAbsent).setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                findViewById(R.id.buttonMarkPresent).setVisibility(View.VISIBLE);
                                findViewById(R.id.buttonMarkAbsent).setVisibility(View.GONE);
                            }

                        }
                    }
                }
                // A day with no events shows the no-information text. For STAFF, it offers only
                // the Present button.
                if(!hasEvents)
                {
                    TextView txtViewEventDetails=findViewById(R.id.txtViewEventDetails);
                    txtViewEventDetails.setText(getString(R.string.noinformationavailable));

                    if("STAFF".equals(role))
                    {
                        findViewById(R.id.buttonMarkPresent).setVisibility(View.VISIBLE);
                        findViewById(R.id.buttonMarkAbsent).setVisibility(View.GONE);
                    }


                }
            }



            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // The title follows the month the user has scrolled to, using the same header
                // format as at start.
                setTitle(formatCalendarHeader.format(firstDayOfNewMonth));
            }
        });

        compactCalendarView.setAnimationListener(new CompactCalendarView.CompactCalendarAnimationListener() {
            @Override
            public void onOpened() {

            }

            @Override
            public void onClosed() {

            }
        });
        // Both loads start at once on the screen's queue, each with its own progress dialog. Their
        // responses can arrive in either order, and neither depends on the other.
        dbGetAttendanceLockStatusForStudent();
        dbAttendanceData();
    }

    /**
     * Opens the details screen with the same three extras this screen received. This screen stays
     * on the back stack.
     */
    public void onStudentDetails(View v)
    {
        Intent intent= new Intent(this,StudentDetailsActivity.class);
        intent.putExtra("studentid",studentid);
        intent.putExtra("studentname",studentname);
        intent.putExtra("apikey",apikey);
        startActivity(intent);
    }

    /**
     * The QR screen receives only the apikey. This screen finishes, so going back does not return
     * here.
     */
    public void onScanQRCode(View v)
    {
        Intent intent= new Intent(this,ParentsQRCodeAttendanceActivity.class);
        intent.putExtra("apikey",apikey);
        startActivity(intent);
        finish();
    }

    /**
     * Marks today for the logged-in user. There is no date check, because that request sends no
     * date.
     */
    public void onMarkPresentForToday(View v)
    {
        dbRemoteAttendance();
    }

    /**
     * Refuses to send until a day has been tapped, since the request posts selecteddt as the date.
     */
    public void onMarkPresentForSelectedDate(View v)
    {
        if(selecteddt.equals(""))
        {
            new CustomToast().showToast(getApplicationContext(),getString(R.string.pleaseselectdate), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }

        dbMarkAsPresent();
    }

    public void onMarkAbsentForSelectedDate(View v)
    {
        if(selecteddt.equals(""))
        {
            new CustomToast().showToast(getApplicationContext(),getString(R.string.pleaseselectdate), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }

        dbMarkAsAbsent();
    }

    /**
     * Posts the selected date as absent for studentid. Each tap shows its own progress dialog, and
     * both the response and error paths dismiss it.
     */
    public void dbMarkAsAbsent()
    {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue queue = getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.POST, restapipath+"attendance/markAbsent_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {

                    JSONObject jsonObj = new JSONObject(response.toString());
                    // Server codes are 1 for success, 2 for nothing found, and 999 for a session
                    // no longer valid, which clears all tasks and opens login; any other value is
                    // a fatal error, as is a body that is not JSON or lacks "success".
                    int value = jsonObj.getInt("success");
                    if(value==1)
                    {
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.markedasabsent),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
                        // The screen finishes and a new instance starts with the same extras.
                        // onCreate then sends both loads again, and the calendar shows the changed
                        // mark.
                        finish();
                        Intent intent= new Intent(StudentAttendanceActivity.this,StudentAttendanceActivity.class);
                        intent.putExtra("apikey",apikey);
                        intent.putExtra("studentid",studentid);
                        intent.putExtra("studentname",studentname);
                        startActivity(intent);
                    }
                    else {
                        // Code 2 shows the no-data toast and leaves the screen open.
                        if(value==2)
                        {
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.nodatafound),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
                        }
                        else
                        {
                            if(value==999)
                            {
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(StudentAttendanceActivity.this,LoginActivity.class));
                            }
                            else
                            {
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

            }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // The screen stays open after a network error so the mark can be tried again.
                // Errors other than a timeout or no connection show the fatal error toast.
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
        })

        {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                EditText editTxtDate=(EditText)findViewById(R.id.editTxtDate);
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                params.put("studentid",studentid);
                params.put("selecteddt",selecteddt);
                return params;
            }
            // Sets the body type to form encoding, which matches how StringRequest encodes the
            // params map.
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded" );
                return headers;
            }
        };
        // Uses a 15-second timeout with zero retries, so a POST that times out is never sent a
        // second time. With zero retries the backoff multiplier has no effect.
        sr.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }

    /**
     * Posts the selected date as present for studentid, to a different endpoint from
     * dbMarkAsAbsent. It follows the same steps: a progress dialog, restart on code 1, a toast on
     * code 2, login on 999, and the fatal error toast otherwise.
     */
    public void dbMarkAsPresent()
    {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue queue = getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.POST, restapipath+"attendance/markPresent_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {

                    JSONObject jsonObj = new JSONObject(response.toString());
                    int value = jsonObj.getInt("success");
                    if(value==1)
                    {
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.markedaspresent),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
                        // Restarts this screen with the same extras so the freshly loaded events
                        // include the new present mark.
                        finish();
                        Intent intent= new Intent(StudentAttendanceActivity.this,StudentAttendanceActivity.class);
                        intent.putExtra("apikey",apikey);
                        intent.putExtra("studentid",studentid);
                        intent.putExtra("studentname",studentname);
                        startActivity(intent);
                    }
                    else {
                        if(value==2)
                        {
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.nodatafound),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
                        }
                        else
                        {
                            if(value==999)
                            {
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(StudentAttendanceActivity.this,LoginActivity.class));
                            }
                            else
                            {
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

            }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors only show a toast, and the screen stays open so the mark can be
                // sent again.
                progressDialog.dismiss();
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
        })

        {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                EditText editTxtDate=(EditText)findViewById(R.id.editTxtDate);
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                params.put("studentid",studentid);
                params.put("selecteddt",selecteddt);
                return params;
            }
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded" );
                return headers;
            }
        };
        // Uses the same 15-second, no-retry policy as the other requests.
        sr.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }
    /**
     * Loads the student's attendance for the calendar and the totals line. Request and response
     * handling follow the same pattern as the mark requests, apart from the fields read on
     * success.
     */
    public void dbAttendanceData()
    {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue queue = getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.POST, restapipath+"attendance/getStudentAttendance_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {

                    JSONObject jsonObj = new JSONObject(response.toString());
                    int value = jsonObj.getInt("success");
                    if(value==1)
                    {
                        TextView txtViewName=findViewById(R.id.txtViewName);
                        // The name returned by the server replaces the one passed in the intent
                        // extras.
                        txtViewName.setText(jsonObj.getString("studentname"));
                        // Each of the three arrays must be present. A missing one throws, the rest
                        // of this block is skipped including the totals, and the fatal error toast
                        // is shown.
                        JSONArray jsonArray=jsonObj.getJSONArray("attendance");

                        // epoch is shared by all three loops below. Each event is placed at the
                        // millisecond value parsed from its day string.
                        long epoch = 0L;
                        for(int i=0; i < jsonArray.length(); i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Present days come as objects whose "present" key holds a yyyy-MM-dd
                            // string. A missing key throws and goes to the outer catch.
                            String dt=jsonObject.getString("present");
                            try {
                                // Set the date using the formatter
                                epoch = formatEventDate.parse(dt).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Each present day gets the present color and the present text. That
                            // text is what a day tap shows and what the STAFF check compares.
                            Event event= new Event(ContextCompat.getColor(getApplicationContext(), R.color.present),  epoch, getString(R.string.present));
                            compactCalendarView.addEvent(event);
                        }
                        // Absent days come from the "leaves" array, each with its date under the
                        // key "absent".
                        jsonArray=jsonObj.getJSONArray("leaves");
                        for(int i=0; i < jsonArray.length(); i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String dt=jsonObject.getString("absent");
                            try {
                                // Set the date using the formatter
                                epoch = formatEventDate.parse(dt).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            Event event= new Event(ContextCompat.getColor(getApplicationContext(), R.color.absent),  epoch, getString(R.string.absent));
                            compactCalendarView.addEvent(event);
                        }
                        // Holidays carry a "daydescription", which becomes the event text. Tapping
                        // a holiday therefore shows its description.
                        jsonArray=jsonObj.getJSONArray("holidays");
                        for(int i=0; i < jsonArray.length(); i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String dt=jsonObject.getString("holiday");
                            try {
                                // Set the date using the formatter
                                epoch = formatEventDate.parse(dt).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            String strDay=jsonObject.getString("daydescription");
                            Event event= new Event(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent),  epoch, strDay);
                            compactCalendarView.addEvent(event);
                        }
                        // Both totals must be present as integers, or getInt throws and the fatal
                        // error toast is shown.
                        int ttlworkdays=jsonObj.getInt("totalworkingdays");
                        int ttldayspresent=jsonObj.getInt("totaldayspresent");
                        // Computes the percentage in floating point. For example, 17 present of 23
                        // working days gives 1700.0 / 23.0 = 73.91.
                        double percentage=(ttldayspresent*100.0)/(ttlworkdays*1.0);
                        // Math.round rounds half up. 73.91 becomes 74, and 37 of 40 gives 92.5,
                        // which becomes 93.
                        int presentpercent= (int) Math.round(percentage);
                        TextView txtViewDaysPresent=findViewById(R.id.txtViewDaysPresent);
                        // The format string takes three integers in order: days present, working
                        // days, then the rounded percentage.
                        txtViewDaysPresent.setText(getString(R.string.dayspresent,ttldayspresent,ttlworkdays,presentpercent));
                        // The calendar is revealed only after all events and the totals are in
                        // place.
                        compactCalendarView.showCalendarWithAnimation();

                    }
                    else {
                        if(value==2)
                        {
                            // Code 2 means the server has no attendance for this student. A toast
                            // is shown and the screen stays open with an empty calendar.
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.attendancenotfound),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
                        }
                        else
                        {
                            if(value==999)
                            {
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(StudentAttendanceActivity.this,LoginActivity.class));
                            }
                            else
                            {
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

            }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if (error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    // Without attendance data the screen has nothing to show, so timeouts and lost
                    // connections close it. Other Volley errors show the fatal error toast.
                    StudentAttendanceActivity.this.finish();
                }
                else if (error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    StudentAttendanceActivity.this.finish();
                }
                else {
                    // Other Volley errors leave the screen open after the toast.
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

            }
        })

        {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>();

                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                params.put("studentid",studentid);
                return params;
            }
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded" );
                return headers;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }

    /**
     * Asks the server whether today's attendance is open and already captured for the logged-in
     * user, and uses the answer to show or hide the student buttons. The params carry no
     * studentid.
     */
    public void dbGetAttendanceLockStatusForStudent()
    {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue queue = getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.POST, restapipath+"attendance/getAttendanceLockStatusForStudent_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {

                    JSONObject jsonObj = new JSONObject(response.toString());
                    int value = jsonObj.getInt("success");
                    if(value==1)
                    {
                        // Both flags are read as "Y"/"N" strings. A missing key throws and shows
                        // the fatal error toast.
                        String attendanceopen=jsonObj.getString("attendanceopen");
                        String attendancecaptured=jsonObj.getString("attendancecaptured");

                          // Only the STUDENT role changes buttons here. For other roles, both
                          // buttons keep whatever visibility the layout gives them.
                          if(role.equals("STUDENT"))
                            {
                                // The today button shows only when attendance is open and not yet
                                // captured. For example, open "Y" with captured "Y" hides it.
                                if(attendanceopen.equals("Y")&&(attendancecaptured.equals("N")))
                                {
                                    findViewById(R.id.buttonMarkPresentForToday).setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    findViewById(R.id.buttonMarkPresentForToday).setVisibility(View.GONE);
                                }

                                // The QR button depends only on captured being "N", not on whether
                                // attendance is open. This method never hides it.
                                if(attendancecaptured.equals("N"))
                                {
                                    findViewById(R.id.buttonScanQRCode).setVisibility(View.VISIBLE);
                                }
                            }

                    }
                    else {

                        {
                            // This method has no branch for code 2, so a 2 reaches the fatal error
                            // toast like any other unknown code.
                            if(value==999)
                            {
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(StudentAttendanceActivity.this,LoginActivity.class));
                            }
                            else
                            {
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

            }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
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
        })

        {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>();

                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                return params;
            }
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded" );
                return headers;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }

    /**
     * Marks the logged-in user present for today. The params carry userid, apikey and instituteid,
     * with no date or studentid.
     */
    public void dbRemoteAttendance()
    {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue queue = getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.POST, restapipath+"attendance/remoteAttendance_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {

                    JSONObject jsonObj = new JSONObject(response.toString());
                    int value = jsonObj.getInt("success");
                    if(value==1)
                    {
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.markedaspresent),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
                        finish();
                        Intent intent= new Intent(StudentAttendanceActivity.this,StudentAttendanceActivity.class);
                        intent.putExtra("apikey",apikey);
                        // The restarted screen gets userid as its studentid, so it loads the
                        // logged-in user's own attendance.
                        intent.putExtra("studentid",userid);
                        intent.putExtra("studentname",studentname);
                        startActivity(intent);
                    }
                    else {

                            // As in the lock-status request, only 999 is handled specially, and
                            // any other non-1 code shows the fatal error toast.
                            if(value==999)
                            {
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(StudentAttendanceActivity.this,LoginActivity.class));
                            }
                            else
                            {
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            }

                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

            }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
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
        })

        {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>();

                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                return params;
            }
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded" );
                return headers;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the title bar menu, which holds the home action handled below.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes only this screen. The home action clears the whole task and opens the home
        // screen for the role: HomeActivity for STAFF, ParentsHomeActivity for any other role
        // including null. It passes along only the apikey.
        switch(item.getItemId()) {
            case android.R.id.home:
                StudentAttendanceActivity.this.finish();
                return true;

            case R.id.action_home:
                StudentAttendanceActivity.this.finishAffinity();
                Intent intent = null;
                if("STAFF".equals(role)) {
                    intent = new Intent(this, HomeActivity.class);
                }
                else
                {
                    intent = new Intent(this, ParentsHomeActivity.class);
                }
                intent.putExtra("apikey",apikey);
                startActivity(intent);
                return true;
            // Any other menu item goes to the superclass handling.
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
