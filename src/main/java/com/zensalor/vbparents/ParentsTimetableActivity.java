/*
 * Shows a student's timetable for one date chosen by the parent, after checking that a session
 * exists and that this screen's class name is in the stored access list. onCreate sets up a
 * read-only date field whose text watcher calls dbTimeTableForClass, and onResume calls it too.
 * That method posts the date and login values to the timetable endpoint and rebuilds llTimeTable
 * from the returned rows. The request queue and the fetchSeq counter are shared across calls so
 * that only the newest response is drawn, and onDestroy stops the queue. Session failures, at
 * start or reported by the server, close the task and open login.
 */
package com.zensalor.vbparents;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParentsTimetableActivity extends AppCompatActivity {
    /**
     * userid, instituteid and restapipath come from the "Login" preferences, while apikey,
     * studentid and studentname come from the launching intent. restapipath is used as a prefix,
     * with the endpoint path appended to it directly.
     */
    String userid="",apikey="",instituteid,restapipath,studentid="",studentname="";
    Intent inIntent;
    DatePickerDialog picker;
    RequestQueue queue;
    /**
     * Counts the fetches started. Each request captures its own value, and its response is drawn
     * only if no later fetch has started since.
     */
    int fetchSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parents_timetable);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //For Setting Title in Titlebar
        setTitle(getString(R.string.timetabletitle));

        inIntent=getIntent();

        studentid=inIntent.getStringExtra("studentid");
        studentname=inIntent.getStringExtra("studentname");
        apikey=inIntent.getStringExtra("apikey");

        //For Retrieving Data from Prefs - userid,instituteid,restapipath
        final SharedPreferences loginsession =getSharedPreferences("Login",MODE_PRIVATE);
        userid=loginsession.getString("userid",null);
        instituteid=loginsession.getString("instituteid",null);
        restapipath=loginsession.getString("restapipath",null);

        // A missing stored userid or a missing or empty apikey means there is no usable session,
        // so the whole task is closed and login is opened.
        if(userid==null || apikey==null || "".equals(apikey)) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            Intent intent = new Intent(ParentsTimetableActivity.this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        //Access Check Coding
        try {
            //Storing Access Items List in arraylist
            ArrayList<String> al=new ArrayList<String>();

            // The stored list is a JSON array of objects, each giving an allowed activity class
            // name in its configvalue field. Any exception while reading or parsing it falls to
            // the catch below and is treated as not authorized.
            JSONArray activityacessitems=new JSONArray(loginsession.getString("activityaccesslist",null));

            for(int i=0;i<activityacessitems.length();i++) {
                al.add(activityacessitems.getJSONObject(i).getString("configvalue"));
            }

            //Check for this class name in Arraylist
            if(!al.contains(this.getClass().getSimpleName())) {
                CustomToast customToast = new CustomToast();
                customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }

        final EditText editTxtDate = (EditText) findViewById(R.id.editTxtDate);
        // TYPE_NULL keeps the soft keyboard from editing the field, so its text changes only
        // through the picker or through code.
        editTxtDate.setInputType(InputType.TYPE_NULL);
        editTxtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date each time, not on the date already shown in the
                // field.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                picker = new DatePickerDialog(ParentsTimetableActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // monthOfYear from the picker is zero-based, so one is added.
                                // Month and day are padded to two digits to match the yyyy-MM-dd
                                // form set on load; for example, year Y with monthOfYear 2 and
                                // dayOfMonth 5 gives "Y-03-05".
                                String dateString=year+"-";
                                if((monthOfYear+1)<10)
                                    dateString=dateString+"0"+(monthOfYear + 1)+"-";
                                else
                                    dateString=dateString+(monthOfYear + 1)+"-";

                                if((dayOfMonth)<10)
                                    dateString=dateString+"0"+(dayOfMonth);
                                else
                                    dateString=dateString+(dayOfMonth);

                                // setText fires the text watcher, which starts a new fetch at
                                // once. The old rows are cleared right after, so they are not
                                // shown against the new date while that request runs.
                                editTxtDate.setText(dateString);
                                LinearLayout l1=(LinearLayout)findViewById(R.id.llTimeTable);
                                l1.removeAllViews();
                            }
                        }, year, month, day);
                picker.show();
            }
        });

        //Setting Current Date to Edittext Box as onloadpage
        Calendar c = Calendar.getInstance();

        // Date in the format "yyyy-MM-dd"
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // This text is set before the watcher below is added, so it starts no fetch; the first
        // load comes from onResume.
        editTxtDate.setText( sdf.format(c.getTime()) );

        //Text Field Editing
        editTxtDate.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change to the field's text, which in practice means after each
                // pick in the date dialog.
                dbTimeTableForClass();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Keeps the keyboard hidden when the screen opens, in line with the date field taking no
        // typed input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    //Backend Database Functions
    public void dbTimeTableForClass() {

        // Each call shows its own progress dialog and posts one request; that request's response
        // or error handler dismisses the dialog. The method is called from onResume and from the
        // date field's watcher.
        final ProgressDialog progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // The request queue is created on the first call and reused after that.
        if(queue==null)
            queue = Volley.newRequestQueue(this);
        // Example: onResume starts fetch 1 and the user then picks a date, starting fetch 2. If
        // fetch 1's reply arrives later, seq 1 no longer equals fetchSeq 2, so its rows are not
        // drawn.
        final int seq = ++fetchSeq;
        StringRequest sr = new StringRequest(Request.Method.POST, restapipath+"timetable/getTimetableForStudent_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before parsing, so a parse exception leaves no dialog
                // open and shows a fatal error.
                progressDialog.dismiss();
                // A stale response has already dismissed its own dialog above, but it leaves the
                // layout and toasts alone.
                if(seq != fetchSeq)
                    return;

                try {
                    JSONObject result = new JSONObject(response.toString());
                    // getInt throws if "success" is missing or not numeric, which lands in the
                    // catch and shows the fatal-error toast. Code 1 draws rows, 2 means no data,
                    // 999 means an invalid session, and any other value is treated as fatal.
                    int successValue = result.getInt("success");
                    if (successValue == 1) {
                        // The font is loaded once per response and shared by every text view built
                        // below.
                        Typeface face = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
                        JSONArray timetableItems = result.getJSONArray("timetable");

                        LinearLayout ltv = (LinearLayout) findViewById(R.id.llTimeTable);
                        // Clears rows from any earlier fetch so the list holds only this date's
                        // periods. An empty timetable array leaves the list empty, with no toast.
                        ltv.removeAllViews();


                        for (int i = 0; i < timetableItems.length(); i++) {
                            // Every key read below must be present in each row, because getString
                            // throws on a missing key. That throw abandons the rest of the loop
                            // and shows the fatal error, but groups already added stay on screen.
                            final String startTime = timetableItems.getJSONObject(i).getString("formattedstarttime");
                            final String endTime = timetableItems.getJSONObject(i).getString("formattedendtime");
                            final String subjectname = timetableItems.getJSONObject(i).getString("subjectname");
                            // The value is not kept, but the call still requires the key to be
                            // present.
                            timetableItems.getJSONObject(i).getString("teacherid");
                            final String teacher = timetableItems.getJSONObject(i).getString("teacher");
                            timetableItems.getJSONObject(i).getString("coteacherid");
                            final String coteacher = timetableItems.getJSONObject(i).getString("coteacher");
                            final String onlineteachinglink = timetableItems.getJSONObject(i).getString("onlineteachinglink");
                            final String custom = timetableItems.getJSONObject(i).getString("custom");
                            final String online = timetableItems.getJSONObject(i).getString("online");

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // These are the outer top and bottom margins of the coloured group
                            // holding one period.
                            lp.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, (int) getResources().getDimension(R.dimen.search_options_title_margin));

                            final LinearLayout lGroup = new LinearLayout(getApplicationContext());
                            lGroup.setLayoutParams(lp);
                            // A fresh params object is made for the child rows. The period,
                            // subject and co-teacher rows all share this one instance, and each
                            // sets zero margins on it.
                            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lGroup.setOrientation(LinearLayout.VERTICAL);
                            // A custom value of "Y" gives the group the custom timetable colour.
                            // Any other value, including empty, uses the primary colour.
                            if(custom.equals("Y"))
                                lGroup.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.customtimetablecolor));
                            else
                                lGroup.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

                            TextView txtPeriodTime = new TextView(getApplicationContext());
                            lp.setMargins(0, 0, 0, 0);
                            txtPeriodTime.setLayoutParams(lp);
                            txtPeriodTime.setTypeface(face, Typeface.BOLD);
                            txtPeriodTime.setTextColor(Color.WHITE);
                            txtPeriodTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            txtPeriodTime.setPadding((int) (getResources().getDimension(R.dimen.toggle_button_text_padding)),
                                    (int) (getResources().getDimension(R.dimen.toggle_button_text_padding)),
                                    (int) (getResources().getDimension(R.dimen.toggle_button_text_padding)),
                                    (int) (getResources().getDimension(R.dimen.toggle_button_text_padding)));
                            // The timetablefromto format string receives the start and end times
                            // as its two arguments.
                            txtPeriodTime.setText(getString(R.string.timetablefromto, startTime, endTime));
                            lGroup.addView(txtPeriodTime);

                            TextView txtSubject = new TextView(getApplicationContext());
                            lp.setMargins(0, 0, 0, 0);
                            txtSubject.setLayoutParams(lp);
                            txtSubject.setTypeface(face, Typeface.BOLD);
                            txtSubject.setTextColor(Color.WHITE);
                            txtSubject.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            txtSubject.setPadding((int) (getResources().getDimension(R.dimen.toggle_button_text_padding)),
                                    (int) (getResources().getDimension(R.dimen.toggle_button_text_padding)),
                                    (int) (getResources().getDimension(R.dimen.toggle_button_text_padding)),
                                    (int) (getResources().getDimension(R.dimen.toggle_button_text_padding)));
                            // Subject and teacher are joined with " - ", so a subject S with
                            // teacher T shows as "S - T".
                            txtSubject.setText(subjectname+ " - " +teacher);
                            lGroup.addView(txtSubject);

                            // The co-teacher row is added only when the server sends a non-empty
                            // name.
                            if(!coteacher.equals("")) {
                                TextView txtCoTeacher = new TextView(getApplicationContext());
                                lp.setMargins(0, 0, 0, 0);
                                txtCoTeacher.setLayoutParams(lp);
                                txtCoTeacher.setTypeface(face, Typeface.BOLD);
                                txtCoTeacher.setTextColor(Color.WHITE);
                                txtCoTeacher.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txtCoTeacher.setPadding((int) (getResources().getDimension(R.dimen.toggle_button_text_padding)),
                                        (int) (getResources().getDimension(R.dimen.toggle_button_text_padding)),
                                        (int) (getResources().getDimension(R.dimen.toggle_button_text_padding)),
                                        (int) (getResources().getDimension(R.dimen.toggle_button_text_padding)));
                                txtCoTeacher.setText(getString(R.string.coteacher, coteacher));
                                lGroup.addView(txtCoTeacher);
                            }

                            // The link row appears only when a link is present and online is "Y";
                            // either condition alone shows nothing.
                            if(!onlineteachinglink.equals("")) {
                                if(online.equals("Y")) {
                                    LinearLayout.LayoutParams lpOnlineTeaching = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    TextView txtOnlineTeaching = new TextView(ParentsTimetableActivity.this);
                                    lpOnlineTeaching.setMargins(0, 0, 0, 0);
                                    txtOnlineTeaching.setLayoutParams(lpOnlineTeaching);
                                    txtOnlineTeaching.setTypeface(face);
                                    txtOnlineTeaching.setTextColor(Color.WHITE);
                                    txtOnlineTeaching.setLinkTextColor(Color.WHITE);
                                    txtOnlineTeaching.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                    txtOnlineTeaching.setPadding((int) (getResources().getDimension(R.dimen.toggle_button_text_padding)),
                                            (int) (getResources().getDimension(R.dimen.toggle_button_text_padding)),
                                            (int) (getResources().getDimension(R.dimen.toggle_button_text_padding)),
                                            (int) (getResources().getDimension(R.dimen.toggle_button_text_padding)));
                                    txtOnlineTeaching.setText(getString(R.string.onlinelink, onlineteachinglink));
                                    // Linkify.ALL makes web addresses, emails, phone numbers and
                                    // map addresses in the text clickable. setLinkTextColor above
                                    // keeps those links white on the coloured group.
                                    Linkify.addLinks(txtOnlineTeaching, Linkify.ALL);
                                    lGroup.addView(txtOnlineTeaching);
                                }
                            }

                            // A long press copies the raw link under the same two conditions as
                            // the link row. Returning true consumes the long press even when
                            // nothing is copied.
                            lGroup.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    if(!onlineteachinglink.equals("")) {
                                        if(online.equals("Y")) {
                                            ClipboardManager clipboard = (ClipboardManager) ParentsTimetableActivity.this.getSystemService(CLIPBOARD_SERVICE);
                                            // "text" is the clip's label; the clip's content is
                                            // the link itself.
                                            ClipData clip = ClipData.newPlainText("text", onlineteachinglink);
                                            clipboard.setPrimaryClip(clip);

                                            CustomToast customToast = new CustomToast();
                                            customToast.showToast(getApplicationContext(), getString(R.string.onlinelinkcopied), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                        }
                                    }
                                    return true;
                                }
                            });
                            ltv.addView(lGroup);

                            // An empty view whose height equals search_options_title_margin is
                            // added after each group as spacing, on top of the group's own
                            // margins.
                            LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int) getResources().getDimension(R.dimen.search_options_title_margin));
                            LinearLayout linv = new LinearLayout(getApplicationContext());
                            linv.setLayoutParams(lp1);
                            ltv.addView(linv);
                        }
                    }
                    else if(successValue==2) {
                        // Code 2 shows a no-data toast and leaves the layout as it is.
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(),getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT,Gravity.CENTER);
                    }
                    else if(successValue==999) {
                        // 999 is the server's invalid-session code. As in the start-up check, the
                        // task is closed and login is opened.
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        finishAffinity();
                        Intent loginIntent = new Intent(ParentsTimetableActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    }
                    else {
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(),getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(),getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Timeout and no-connection errors close the screen after the toast. Other errors
                // show a fatal error.
                if(error instanceof TimeoutError) {
                    CustomToast customToast=new CustomToast();
                    customToast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                    finish();
                }
                else if(error instanceof NoConnectionError) {
                    CustomToast customToast=new CustomToast();
                    customToast.showToast(getApplicationContext(),getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                    finish();
                }
                else {
                    CustomToast customToast=new CustomToast();
                    customToast.showToast(getApplicationContext(),getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the date is read from the
                // field at that moment, not when the request was created.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                EditText editTxtDate1=(EditText)findViewById(R.id.editTxtDate);
                String dateString=editTxtDate1.getText().toString();
                params.put("scheduledate", dateString);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Declares the body as form-encoded, matching how Volley encodes the getParams map
                // for a POST.
                headers.put("Content-Type","application/x-www-form-urlencoded");
                return headers;
            }

        };

        // A 15000 ms timeout with zero retries means exactly one attempt. If no reply arrives in
        // time, the error handler gets a TimeoutError and the screen closes.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Requests from earlier calls are not cancelled; fetchSeq decides which response is drawn.
        queue.add(sr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow only closes this screen, returning to whatever is below it in the
                // back stack.
                finish();
                return true;

            // Clears the task and opens the parent home screen, passing the apikey on.
            case R.id.action_home:
                finishAffinity();
                Intent intent = new Intent(ParentsTimetableActivity.this, ParentsHomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Refetches each time the screen comes to the foreground, including the first start after
        // onCreate, using whatever date the field holds at that point.
        dbTimeTableForClass();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // queue stays null when no fetch was made, as when onCreate returned early. stop() shuts
        // down the queue's dispatcher threads.
        if(queue!=null)
            queue.stop();
        super.onDestroy();
    }
}
