/*
 * Shows one teacher's daily log entries for a chosen date, loaded from a REST server with Volley
 * and added as text views to a linear layout. onCreate checks the session and screen access, fills
 * the date field with today, and picks whose log to show: the logged-in user's own, or another
 * teacher's by name, whose id is first fetched through dbGetTeacherID. Every load goes through
 * getDailyLogForTeacher, which checks permission and then calls dbGetDailyLogForTeacher. Changing
 * the date clears the layout and loads again, and a sequence counter drops replies from older
 * loads.
 */
package com.zensalor.vbparents;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewDailyLogActivity extends AppCompatActivity {

    /**
     * userid, instituteid and restapipath come from the "Login" preferences; apikey, teacherid and
     * teachername come from the launching intent, and teacherid may be filled in later by userid
     * or by the server.
     */
    String userid = "", apikey = "", teacherid, teachername, instituteid, restapipath;
    /**
     * Holds the most recently shown date dialog; a new one is built on every tap of the date
     * field.
     */
    DatePickerDialog picker;
    private RequestQueue requestQueue;
    /**
     * Counts the daily log requests sent; dbGetDailyLogForTeacher keeps its own number and
     * compares it with this field so that only the newest reply is drawn.
     */
    int fetchSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_daily_log);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.viewdailylogtitle));

        final Intent intent = getIntent();
        apikey = intent.getStringExtra("apikey");
        teacherid = intent.getStringExtra("teacherid");
        teachername = intent.getStringExtra("teachername");

        SharedPreferences usersettings = getSharedPreferences("Login", MODE_PRIVATE);
        userid = usersettings.getString("userid", null);
        instituteid = usersettings.getString("instituteid", null);
        restapipath = usersettings.getString("restapipath", null);

        // A missing user id, or a missing or blank API key, counts as a lost session: the whole
        // task is closed and the login screen is opened.
        if(userid==null || apikey==null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,  Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        //Check whether the current activity is under allowed activities for the logged in user
        try {
            final List<String> activityAccessList = new ArrayList<String>();
            // Any failure to read or parse the stored access list lands in the catch below, which
            // treats it as not authorized.
            final JSONArray activityaccesslist = new JSONArray(usersettings.getString("activityaccesslist", null));
            for (int i = 0; i < activityaccesslist.length(); i++) {
                activityAccessList.add(activityaccesslist.getJSONObject(i).getString("configvalue"));
            }
            // The check uses the simple class name, so the list must hold an entry whose
            // configvalue is exactly "ViewDailyLogActivity".
            Boolean isAllowed = activityAccessList.contains(this.getClass().getSimpleName());
            if(isAllowed == false) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,  Gravity.CENTER);
                finish();
                return;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,  Gravity.CENTER);
            finish();
            return;
        }

        EditText logdate = (EditText) findViewById(R.id.editTxtDate);

        final Calendar cldr = Calendar.getInstance();
        // Locale.US keeps the digits ASCII, so the text is in the same yyyy-MM-dd form that the
        // date dialog writes and the server receives as logdate.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String strDate = dateFormat.format(cldr.getTime());
        logdate.setText(strDate);

        // With no teacher name in the intent, the screen shows the logged-in user's own log, so
        // teacherid is replaced by userid.
        if(teachername==null) {

            teacherid = userid;

            //Remove teacher name
            findViewById(R.id.txtViewName).setVisibility(View.GONE);

            getDailyLogForTeacher();
        }
        else {

            //Allow only view when its another teacher
            findViewById(R.id.buttonAddDailyLog).setVisibility(View.GONE);

            //Show teacher name
            ((TextView) findViewById(R.id.txtViewName)).setText(teachername);
            // A name without an id needs a server lookup first; loading is then started from that
            // request's success path.
            if(teacherid==null) {
                dbGetTeacherID(); //this will call get daily log for teacher once the teacher id is found
            }
            else {
                getDailyLogForTeacher();
            }

        }

        logdate.setInputType(InputType.TYPE_NULL); //To avoid on screen keyboard pop up
        // The dialog always opens on today's date, not on the date currently shown in the field.
        logdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // calender class's instance and get current date , month and year from calender
                final Calendar cldr = Calendar.getInstance();

                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);

                // date picker dialog
                picker = new DatePickerDialog(ViewDailyLogActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                // DatePicker months start at zero, so one is added, and month and
                                // day are padded to two digits; monthOfYear 2 and dayOfMonth 5
                                // give the suffix "-03-05", matching the yyyy-MM-dd form used
                                // above.
                                String dailylogdate = year + "-";
                                if ((monthOfYear + 1) < 10) {
                                    dailylogdate = dailylogdate + "0" + (monthOfYear + 1) + "-";
                                } else {
                                    dailylogdate = dailylogdate + (monthOfYear + 1) + "-";
                                }

                                if (dayOfMonth < 10) {
                                    dailylogdate = dailylogdate + "0" + dayOfMonth;
                                } else {
                                    dailylogdate = dailylogdate + dayOfMonth;
                                }

                                //Load daily log for the dailylogdate
                                logdate.setText(dailylogdate);
                            }
                        }, year, month, day);
                picker.show();
            }
        });



        // The watcher is added only after the first setText, so setting today's date does not
        // start a second load on top of the one started above.
        logdate.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Earlier entries must be removed first because dbGetDailyLogForTeacher only
                // appends views to this layout.
                final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutDailyLog);
                linearLayout.removeAllViews();
                getDailyLogForTeacher();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Together with TYPE_NULL on the date field, this keeps the soft keyboard from showing
        // when the screen opens.
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Runs on the first load and again on every date change. For the user's own log it shows the
     * add button and loads. For another teacher it rereads the access list each time and closes
     * the screen unless "ViewDailyLogActivityForTeachersFunction" is present. teacherid must be
     * set before this is called.
     */
    public void getDailyLogForTeacher() {
        if(teacherid.equals(userid)) {
            //If a teacher is logged in and accesses the daily log of that teacher
            //only then add button must be visible
            findViewById(R.id.buttonAddDailyLog).setVisibility(View.VISIBLE);
        }
        else {

            //Check authorisation to view the daily log of other teachers
            try {

                SharedPreferences usersettings = getSharedPreferences("Login", MODE_PRIVATE);
                final List<String> activityAccessList = new ArrayList<String>();
                final JSONArray activityaccesslist = new JSONArray(usersettings.getString("activityaccesslist", null));
                for (int i = 0; i < activityaccesslist.length(); i++) {
                    activityAccessList.add(activityaccesslist.getJSONObject(i).getString("configvalue"));
                }
                Boolean isAllowed = activityAccessList.contains("ViewDailyLogActivityForTeachersFunction");
                if (isAllowed == false) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    finish();
                    return;

                }
            }
            catch (Exception e) {
                e.printStackTrace();
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }

        }
        dbGetDailyLogForTeacher();
    }

    /**
     * Opens the add screen with the date currently in the field. The button is hidden whenever
     * another teacher's log is shown.
     */
    public void onAddDailyLog(View v) {
        EditText logdate = (EditText) findViewById(R.id.editTxtDate);
        //Redirect to add / edit activity
        final Intent intent = new Intent(this, AddDailyLogActivity.class);
        intent.putExtra("apikey", apikey);
        intent.putExtra("selecteddate", logdate.getText().toString());
        startActivity(intent);
    }

    /**
     * Resolves teacherid from teachername through the server. On success it continues with
     * getDailyLogForTeacher. On any other outcome (not found, an unknown code, an unreadable
     * reply, or any network error) it closes the screen.
     */
    public void dbGetTeacherID() {

        // Both the success and the error listener dismiss this dialog, so it closes whichever way
        // the request ends.
        final ProgressDialog progDailog = new ProgressDialog(this);
        progDailog.setMessage(getString(R.string.loading));
        progDailog.show();

        RequestQueue queue = getRequestQueue();
        // Sent as a form-encoded POST whose fields come from getParams below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                restapipath + "teachers/getTeacherID_v1.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progDailog.dismiss();
                        try {

                            JSONObject jsonresponse = new JSONObject(response.toString());
                            int success = jsonresponse.getInt("success");

                            // Server codes: 1 found, 2 not found, 999 session no longer valid. Any
                            // other value is shown as a fatal error and closes the screen.
                            if (success == 1) {
                                // teacherid must be stored before the call, because
                                // getDailyLogForTeacher compares it with userid to decide whether
                                // the add button is shown.
                                teacherid = jsonresponse.getString("userid");
                                getDailyLogForTeacher();
                            }
                            else if (success == 2) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.idnotfound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT,  Gravity.CENTER);
                                finish();
                            }
                            else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                // finishAffinity closes this task's activities before the login
                                // screen starts, so Back cannot return to a screen with the
                                // expired session.
                                finishAffinity();
                                startActivity(new Intent(ViewDailyLogActivity.this, LoginActivity.class));
                            }
                            else {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,  Gravity.CENTER);
                                finish();
                            }

                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,  Gravity.CENTER);
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progDailog.dismiss();
                // Every error closes the screen: timeouts and missing connectivity with their own
                // message, other Volley errors with a general error.
                if (error instanceof TimeoutError){
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,  Gravity.CENTER);
                    finish();
                }
                else if(error instanceof NoConnectionError)
                {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,  Gravity.CENTER);
                    finish();
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,  Gravity.CENTER);
                    finish();
                }
            }
        }) {
            // The server looks the teacher up by name within the user's institute; userid and
            // apikey go with every request to authenticate it.
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("teachername", teachername);
                return params;
            }
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };

        int MY_SOCKET_TIMEOUT_MS=15000; //15 sec, no retries
        // maxNumRetries of 0 means a single attempt; if no reply arrives within 15000 ms, the
        // error listener receives a TimeoutError.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Posts the teacher id and the date from the field. A reply of 1 adds one text view per entry,
     * 2 adds a single "not found" line, 999 ends the session, and anything else shows an error
     * toast. Unlike dbGetTeacherID, failures here leave the screen open so that another date can
     * be picked.
     */
    public void dbGetDailyLogForTeacher() {

        final ProgressDialog progDailog = new ProgressDialog(this);
        progDailog.setMessage(getString(R.string.loading));
        progDailog.show();

        RequestQueue queue = getRequestQueue();
        // Numbers this request; if the date changes before the reply arrives, a newer request
        // raises fetchSeq and this one's reply is ignored.
        final int seq = ++fetchSeq;
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                restapipath + "dailylog/getDailyLogForTeacher_v1.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progDailog.dismiss();
                        // The dialog is dismissed before the staleness check, so every request
                        // still closes its own dialog even when its result is thrown away.
                        if(seq != fetchSeq)
                            return;
                        try {

                            JSONObject jsonresponse = new JSONObject(response.toString());
                            int success = jsonresponse.getInt("success");

                            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutDailyLog);
                            // The font is loaded once per reply and shared by all the text views
                            // built from it.
                            Typeface mycustomfont = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

                            if (success == 1) {

                                // Each element must contain standard, division, subjectname and
                                // logtext; a missing key throws, and the catch below shows the
                                // fatal error toast.
                                JSONArray jsonarray = jsonresponse.getJSONArray("dailyloglist");

                                for (int i = 0; i < jsonarray.length(); i++) {

                                    String standard = jsonarray.getJSONObject(i).getString("standard");
                                    String division = jsonarray.getJSONObject(i).getString("division");
                                    String subjectname = jsonarray.getJSONObject(i).getString("subjectname");
                                    String logtext = jsonarray.getJSONObject(i).getString("logtext");

                                    // Standard and division are joined with no separator, so
                                    // standard "5" with division "A" is shown as "5A".
                                    String info = getString(R.string.standarddivision) + ": " + standard + division;
                                    info = info + "\n" + getString(R.string.subject) + ": " + subjectname;
                                    info = info + "\n" + getString(R.string.dailylogmenutitle) + ": " + logtext;
                                    // The blank line at the end of each block separates one entry
                                    // from the next in the list.
                                    info = info + "\n\n";

                                    //Create text view dynamically and add to linearlayout
                                    TextView textView = new TextView(ViewDailyLogActivity.this);

                                    textView.setTypeface(mycustomfont);
                                    textView.setGravity(Gravity.START);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                    textView.setTextColor(Color.BLACK);
                                    textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    textView.setText(info);
                                    // Web addresses, email addresses, phone numbers and map
                                    // addresses in the log text become tappable links.
                                    Linkify.addLinks(textView, Linkify.ALL);

                                    linearLayout.addView(textView);
                                }

                            }
                            else if(success==2) {
                                //Not found : So create textview dyanmically and set the text

                                TextView textView = new TextView(getApplicationContext());

                                // The "not found" message is centred, unlike the entries, which
                                // are aligned to the start.
                                textView.setTypeface(mycustomfont);
                                textView.setGravity(Gravity.CENTER);
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                textView.setTextColor(Color.BLACK);
                                textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                textView.setText(getString(R.string.nodailylogfound));

                                linearLayout.addView(textView);

                            }
                            else if(success==999) {
                                // Same session handling as in dbGetTeacherID: clear the task, then
                                // open the login screen.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,  Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(ViewDailyLogActivity.this, LoginActivity.class));
                            }
                            else {
                                // An unknown code shows an error but keeps the screen, so the user
                                // can still pick another date.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,  Gravity.CENTER);
                            }

                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,  Gravity.CENTER);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a message is shown here; the screen stays open, unlike the lookup request,
                // which closes it on any error.
                progDailog.dismiss();
                if (error instanceof TimeoutError){
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,  Gravity.CENTER);
                }
                else if(error instanceof NoConnectionError)
                {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,  Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,  Gravity.CENTER);
                }
            }
        }) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                // teacherid is either the user's own id or the one returned by dbGetTeacherID.
                params.put("teacherid", teacherid);

                EditText logdate = (EditText) findViewById(R.id.editTxtDate);

                // The date goes to the server exactly as shown in the field, in yyyy-MM-dd form.
                params.put("logdate", logdate.getText().toString());

                return params;
            }
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };

        int MY_SOCKET_TIMEOUT_MS=15000; //15 sec, no retries
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Both requests share one queue, created on first use and kept in the requestQueue field so
     * that onDestroy can stop it.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ViewDailyLogActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Stops the queue's dispatchers when the activity goes away; if no request was ever
            // made, the queue was never created and there is nothing to stop.
            requestQueue.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the title bar menu, which holds the home action handled below.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_home:
                // The home action clears the whole task and opens the home screen, passing the API
                // key along so the session carries on.
                finishAffinity();
                final Intent homeintent = new Intent(this, HomeActivity.class);
                homeintent.putExtra("apikey", apikey);
                startActivity(homeintent);
                return true;
            // Any other item returns the superclass result.
            default:
                return super.onOptionsItemSelected(item);
            // The up arrow enabled in onCreate only closes this screen and returns to the previous
            // one.
            case android.R.id.home:
                finish();
                return true;
        }
    }
}
