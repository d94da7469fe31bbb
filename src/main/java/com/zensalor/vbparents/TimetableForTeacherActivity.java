/*
 * Shows one teacher's timetable for a chosen day and lets the user open an entry in
 * AddUpdateTimetableActivity or delete a custom entry. onCreate checks the session and the stored
 * access list, sets up the date field, and picks the teacher from the intent or, failing that, the
 * logged-in user. onResume and every date change call getTimetableForTeacher, which clears the
 * list and posts a fetch through dbTimetableForTeacher; the reply is drawn as one coloured block
 * per row. A delete stores the row in the param fields, and dbDeleteCustomTimeTable posts it and
 * refetches on success. Both requests share one lazily created Volley queue, and fetchSeq makes
 * sure only the newest fetch's reply is drawn.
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
import android.widget.Button;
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

/**
 * Session values, the shown teacher and the row picked for deletion are kept as fields, so the
 * Volley listeners and getParams overrides can still read them after the method that queued them
 * has returned.
 */
public class TimetableForTeacherActivity extends AppCompatActivity
{
    Intent inIntent;
    /**
     * apikey, teacherid and teachername come from the intent and the rest from the "Login"
     * preferences. teacherid and teachername are replaced by the user's own id and name when the
     * intent carries no teacherid.
     */
    String userid="",username="",instituteid,apikey="",teacherid="",teachername="",restapipath;
    /**
     * These identify the custom entry to delete. The confirmation dialog fills them just before
     * dbDeleteCustomTimeTable runs, and that request's getParams reads them later. They keep their
     * values until another confirmation overwrites them.
     */
    String paramMedium="",paramStandard="",paramDivision="",paramStartTime="",paramEndTime="";
    /**
     * Holds the most recent date dialog; each tap on the date field builds a new one.
     */
    DatePickerDialog picker;
    /**
     * Entries from the stored access list. The activity's simple class name must be present to
     * open this screen, and "DeleteTimetableFunction" must be present for delete buttons to be
     * drawn.
     */
    ArrayList<String> activityaccesslist = new ArrayList<>();
    /**
     * Null until getRequestQueue first creates it; onDestroy stops it.
     */
    private RequestQueue requestQueue;
    /**
     * Incremented for each fetch, and a reply whose captured number differs from it is dropped.
     * For example, with fetches 1 and 2 both in flight, the reply to fetch 1 arrives after
     * fetchSeq has become 2, so nothing is drawn for it.
     */
    int fetchSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timetable_for_teacher);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.timetableforteacher));

        //Input data from previous activity
        inIntent = getIntent();
        // Any of these extras may be null. apikey is checked just below, and a null teacherid is
        // handled near the end of onCreate.
        apikey = inIntent.getStringExtra("apikey");
        teacherid = inIntent.getStringExtra("teacherid");
        teachername = inIntent.getStringExtra("teachername");

        // A key missing from these preferences reads as null; instituteid and restapipath are not
        // checked before use.
        SharedPreferences sp = getSharedPreferences("Login",MODE_PRIVATE);
        userid = sp.getString("userid",null);
        username = sp.getString("username",null);
        instituteid = sp.getString("instituteid",null);
        restapipath = sp.getString("restapipath",null);

        // Only a missing stored userid or a missing or empty apikey leads to the login redirect.
        if(userid == null || apikey == null || "".equals(apikey))
        {
            //Redirect user to login page
            CustomToast toast = new CustomToast();
            toast.showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            // finishAffinity closes this activity and those below it in the task with the same
            // affinity, so pressing back on the login screen cannot return to them.
            finishAffinity();
            Intent intent = new Intent(TimetableForTeacherActivity.this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        //Check if current activity is permitted or not
        try
        {
            // The stored value is a JSON array of objects, each with a configvalue string. Any
            // exception while reading it, such as malformed JSON or an entry without configvalue,
            // falls into the catch below and closes the screen as not authorized.
            JSONArray jsonActivityAccessList = new JSONArray((sp.getString("activityaccesslist",null)));

            for(int x=0;x<jsonActivityAccessList.length();x++)
            {
                JSONObject jo_inside = jsonActivityAccessList.getJSONObject(x);
                String configvalue = jo_inside.getString("configvalue");
                activityaccesslist.add(configvalue);
            }

            // The runtime class's simple name must match a stored entry exactly, including case.
            if(activityaccesslist.contains(this.getClass().getSimpleName())==false)
            {
                //Show message => You are not authorized to access requested activity
                CustomToast toast = new CustomToast();
                toast.showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CustomToast toast = new CustomToast();
            toast.showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }

        // The field only triggers the date dialog; it is not meant for typed input.
        EditText editTxtDate = (EditText)findViewById(R.id.editTxtDate);
        // TYPE_NULL keeps the soft keyboard from opening, so the text changes only through the
        // dialog or through code.
        editTxtDate.setInputType(InputType.TYPE_NULL);
        editTxtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog always opens on today's date, not on the date currently in the field.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);

                // date picker dialog
                picker = new DatePickerDialog(TimetableForTeacherActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                                //set below for one digit to two digit format
                                String paramSelectedMonth = "";
                                // selectedMonth is zero-based, hence the +1 before padding: month
                                // index 2 gives "03", and index 10 gives "11".
                                if(selectedMonth+1 < 10)
                                    paramSelectedMonth = "0" + (selectedMonth+1);
                                else
                                    paramSelectedMonth = "" + (selectedMonth+1);

                                // Day 5 becomes "05" and day 12 stays "12", so the text keeps the
                                // yyyy-MM-dd shape the server receives.
                                String paramSelectedDay = "";
                                if(selectedDay < 10)
                                    paramSelectedDay = "0" + (selectedDay);
                                else
                                    paramSelectedDay = "" + (selectedDay);

                                // Setting the text fires the watcher added below, which reloads
                                // the timetable for the new date.
                                editTxtDate.setText(selectedYear + "-" + paramSelectedMonth + "-" + paramSelectedDay);
                            }
                        }, year, month, day);
                picker.show();
            }
        });

        //Default the date to today
        final Calendar c = Calendar.getInstance();
        // Locale.US keeps the digits ASCII, so the same yyyy-MM-dd string is produced whatever the
        // device locale.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String currentdate = dateformat.format(c.getTime());
        // This text is set before the watcher is attached, so it starts no fetch; the first load
        // comes from onResume.
        editTxtDate.setText(currentdate);

        // Any text change calls getTimetableForTeacher, even picking the same date again, because
        // setText notifies watchers every time.
        editTxtDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                getTimetableForTeacher();
            }
        });

        // Keeps the keyboard hidden when the screen opens, since the only editable field takes no
        // typed input.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //No teacher passed in: show the logged-in user's own schedule
        if(teacherid==null)
        {
            // Only a null extra selects the user's own schedule; an empty teacherid string is kept
            // and sent as it is.
            teacherid = userid;
            teachername = username;
            setTitle(getString(R.string.myschedule));
        }

        // After the block above, this is either the passed teacher's name or the user's own name.
        TextView txtViewName = findViewById(R.id.txtViewName);
        txtViewName.setText(teachername);

    }

    /**
     * Opens the details screen of the teacher whose timetable is shown.
     */
    public void onTeacherDetails(View view)
    {
        // Sends the teacher currently shown, which may be the logged-in user's own id when no
        // teacher was passed in.
        Intent intent = new Intent(TimetableForTeacherActivity.this, TeacherDetailsActivity.class);
        intent.putExtra("apikey",apikey);
        intent.putExtra("teacherid",teacherid);
        intent.putExtra("teachername",teachername);
        startActivity(intent);
    }

    /**
     * Clears the drawn blocks first so a new fetch never adds to the previous rows. It is called
     * from onResume, from the date watcher and after a successful delete.
     */
    public void getTimetableForTeacher()
    {
        LinearLayout llTimetable = (LinearLayout)findViewById(R.id.llTimeTable);
        llTimetable.removeAllViews();

        dbTimetableForTeacher();
    }

    /**
     * Posts the timetable request for teacherid and the date in the field, then draws one block
     * per returned row into llTimeTable. Each call shows its own progress dialog, which the two
     * listeners dismiss.
     */
    public void dbTimetableForTeacher()
    {
        final ProgressDialog progress = new ProgressDialog(TimetableForTeacherActivity.this);
        progress.setMessage(getString(R.string.loading));
        progress.show();

        // The screen's one RequestQueue is used. A response to an earlier fetch is ignored once a
        // newer fetch has started.
        RequestQueue queue = getRequestQueue();
        final int seq = ++fetchSeq;
        int MY_SOCKET_TIMEOUT_MS = 15000;
        // The endpoint is appended directly, so restapipath has to end with its separator for the
        // URL to be valid.
        String url = restapipath + "timetable/getTimetableForTeacher_v1.php";

        StringRequest sr = new StringRequest(Request.Method.POST,url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                progress.dismiss();
                // The dialog is dismissed before the staleness check, so a superseded fetch still
                // closes its own dialog.
                if(seq != fetchSeq)
                    return;
                try
                {
                    // A body that is not a JSON object throws here and is reported as a fatal
                    // error.
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // Status codes: 1 means rows follow, 2 means nothing found, 999 means the
                    // session is invalid, and anything else is shown as a fatal error. If
                    // "success" is missing, a general error is shown.
                    int success = jsonObject.getInt("success");

                    if (success == 1)
                    {
                        // The font is loaded once per reply and shared by every text view and
                        // button in the blocks.
                        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(),R.font.notosans);

                        // Each row must have every string field read below. If one is missing, the
                        // loop stops with a fatal error, and the blocks already added stay on
                        // screen.
                        JSONArray timetableArray = jsonObject.getJSONArray("timetable");

                        LinearLayout llTimetable = (LinearLayout) findViewById(R.id.llTimeTable);

                        for(int i=0; i<timetableArray.length(); i++)
                        {
                            //Getting JSON data
                            final String startTime = timetableArray.getJSONObject(i).getString("formattedstarttime");
                            final String endTime = timetableArray.getJSONObject(i).getString("formattedendtime");
                            final String medium = timetableArray.getJSONObject(i).getString("mediumname");
                            final String standard = timetableArray.getJSONObject(i).getString("standard");
                            final String division = timetableArray.getJSONObject(i).getString("division");
                            final String subjectname = timetableArray.getJSONObject(i).getString("subjectname");
                            // This local teacherid shadows the field, so the row's click handler
                            // passes the teacher of that row rather than the screen's teacher.
                            final String teacherid = timetableArray.getJSONObject(i).getString("teacherid");
                            final String teacher = timetableArray.getJSONObject(i).getString("teacher");
                            final String coteacherid = timetableArray.getJSONObject(i).getString("coteacherid");
                            final String coteacher = timetableArray.getJSONObject(i).getString("coteacher");
                            final String onlineteachinglink = timetableArray.getJSONObject(i).getString("onlineteachinglink");
                            final String isCustom = timetableArray.getJSONObject(i).getString("custom");
                            final String isOnline = timetableArray.getJSONObject(i).getString("online");

                            //LinearLayout for whole block
                            LinearLayout.LayoutParams LinearLayoutForButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // The vertical gap between blocks comes from the spacer added after
                            // each block.
                            LinearLayoutForButtonParams.setMargins(0,(int) getResources().getDimension(R.dimen.search_options_title_margin),0,(int) getResources().getDimension(R.dimen.search_options_title_margin));
                            // Each block is a vertical layout holding, in this order, the time
                            // line, the class line, an optional co-teacher line, an optional link
                            // line and an optional delete button.
                            LinearLayout llButton = new LinearLayout(getApplicationContext());
                            llButton.setLayoutParams(LinearLayoutForButtonParams);
                            // A new params object replaces the one used for the block. txt1, txt2
                            // and txt3 all share this second object, so its zero margins apply to
                            // each of them.
                            LinearLayoutForButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llButton.setOrientation(LinearLayout.VERTICAL);
                            // Only "Y" selects the custom colour; any other value, including an
                            // empty string, gets the primary colour.
                            if(isCustom.equals("Y"))
                                llButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.customtimetablecolor));
                            else
                                llButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));

                            //TextView for start time and end time
                            TextView txt1 = new TextView(getApplicationContext());
                            LinearLayoutForButtonParams.setMargins(0,0,0,0);
                            txt1.setLayoutParams(LinearLayoutForButtonParams);
                            txt1.setTypeface(typeface, Typeface.BOLD);
                            txt1.setTextColor(Color.WHITE);
                            txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            txt1.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                            txt1.setText(getString(R.string.timetablefromto,startTime,endTime));
                            llButton.addView(txt1);

                            //TextView for class and subject
                            TextView txt2 = new TextView(getApplicationContext());
                            LinearLayoutForButtonParams.setMargins(0,0,0,0);
                            txt2.setLayoutParams(LinearLayoutForButtonParams);
                            txt2.setTypeface(typeface, Typeface.BOLD);
                            txt2.setTextColor(Color.WHITE);
                            txt2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            txt2.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                            // For example, standard "5", division "A" and subject "Science" are
                            // shown as "5 A - Science".
                            txt2.setText(standard + " " + division + " - " + subjectname);
                            llButton.addView(txt2);

                            //TextView for coteacher name
                            if(!coteacher.equals(""))
                            {
                                TextView txt3 = new TextView(getApplicationContext());
                                LinearLayoutForButtonParams.setMargins(0, 0, 0, 0);
                                txt3.setLayoutParams(LinearLayoutForButtonParams);
                                txt3.setTypeface(typeface, Typeface.BOLD);
                                txt3.setTextColor(Color.WHITE);
                                txt3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txt3.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                                txt3.setText(getString(R.string.coteacher, coteacher));
                                llButton.addView(txt3);
                            }

                            //TextView with online teaching link
                            if(!onlineteachinglink.equals("") && isOnline.equals("Y"))
                            {
                                // Unlike the other lines, the link line wraps its content instead
                                // of filling the width.
                                LinearLayout.LayoutParams LinearLayoutForOnlineTeachingLinkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                TextView txt5 = new TextView(TimetableForTeacherActivity.this);
                                LinearLayoutForOnlineTeachingLinkParams.setMargins(0,0,0,0);
                                txt5.setLayoutParams(LinearLayoutForOnlineTeachingLinkParams);
                                txt5.setTypeface(typeface);
                                txt5.setTextColor(Color.WHITE);
                                txt5.setLinkTextColor(Color.WHITE);
                                txt5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txt5.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                                txt5.setText(getString(R.string.onlinelink,onlineteachinglink));
                                // Linkify.ALL makes any web address, email address or phone number
                                // in the text tappable.
                                Linkify.addLinks(txt5, Linkify.ALL);
                                llButton.addView(txt5);
                            }

                            // Tapping a block opens AddUpdateTimetableActivity with the row's
                            // values. timetabletype is always sent as "timetabletypecustom", for
                            // master rows as well.
                            llButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(TimetableForTeacherActivity.this,AddUpdateTimetableActivity.class);
                                    intent.putExtra("apikey", apikey);
                                    intent.putExtra("starttime", startTime);
                                    intent.putExtra("endtime", endTime);
                                    intent.putExtra("medium", medium);
                                    intent.putExtra("standard", standard);
                                    intent.putExtra("division", division);
                                    intent.putExtra("subjectname", subjectname);
                                    intent.putExtra("teacherid", teacherid);
                                    intent.putExtra("teacher", teacher);
                                    intent.putExtra("coteacherid", coteacherid);
                                    intent.putExtra("coteacher", coteacher);
                                    intent.putExtra("online", isOnline);
                                    intent.putExtra("timetabletype","timetabletypecustom");

                                    // The date is read at tap time, not when the row was drawn;
                                    // the two normally match because any date change clears and
                                    // redraws the blocks.
                                    EditText editTxtDate = (EditText)findViewById(R.id.editTxtDate);
                                    String paramEditTxtDate = editTxtDate.getText().toString();
                                    intent.putExtra("daydate", paramEditTxtDate);

                                    startActivity(intent);
                                }
                            });

                            // This reads the same "custom" field already held in isCustom.
                            boolean bustomtimetable = timetableArray.getJSONObject(i).getString("custom").equals("Y");

                            // Delete is offered only on custom rows, and only when the access list
                            // contains DeleteTimetableFunction.
                            if(bustomtimetable && activityaccesslist.contains("DeleteTimetableFunction"))
                            {
                                //Button to delete the custom entry and restore the master timetable
                                Button btn1 = new Button(getApplicationContext());
                                // The button's height is fixed to button_height, and it sits at
                                // the start edge with padding-sized margins on three sides.
                                LinearLayout.LayoutParams LinearLayoutForDeleteButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.button_height));
                                LinearLayoutForDeleteButtonParams.gravity = Gravity.START;
                                LinearLayoutForDeleteButtonParams.setMargins((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), 0, (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                                btn1.setLayoutParams(LinearLayoutForDeleteButtonParams);
                                btn1.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), 0, (int) getResources().getDimension(R.dimen.toggle_button_text_padding), 0);
                                btn1.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_button_cta_general));
                                btn1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                btn1.setTypeface(typeface);
                                btn1.setAllCaps(false);
                                btn1.setTextColor(Color.WHITE);
                                btn1.setText(getString(R.string.deleteandrestoremastertimetable));
                                btn1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TimetableForTeacherActivity.this);
                                        alertDialogBuilder.setMessage(getString(R.string.areyousuretimetablerestore));
                                        alertDialogBuilder.setCancelable(false);
                                        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // The values are copied into fields because
                                                // dbDeleteCustomTimeTable takes no arguments and
                                                // reads them in its getParams.
                                                paramMedium = medium;
                                                paramStandard = standard;
                                                paramDivision = division;
                                                paramStartTime = startTime;
                                                paramEndTime = endTime;

                                                dbDeleteCustomTimeTable();
                                            }
                                        });
                                        // Choosing no just closes the dialog; setCancelable(false)
                                        // means one of the two buttons must be chosen.
                                        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });

                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();
                                    }
                                });
                                llButton.addView(btn1);
                            }

                            llTimetable.addView(llButton);

                            // A spacer of search_options_title_margin height follows every block,
                            // the last one included.
                            LinearLayout layoutmargin = new LinearLayout(getApplicationContext());
                            LinearLayoutForButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.search_options_title_margin));
                            layoutmargin.setLayoutParams(LinearLayoutForButtonParams);
                            llTimetable.addView(layoutmargin);
                        }
                    }
                    else if(success==2)
                    {
                        CustomToast toast = new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.nodatafound),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
                    }
                    else if(success==999)
                    {
                        //Redirect user to login page
                        CustomToast toast = new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        finishAffinity();
                        Intent intent = new Intent(TimetableForTeacherActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    else
                    {
                        CustomToast toast = new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomToast toast = new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progress.dismiss();
                        // HTTP error statuses and network failures arrive here instead of in
                        // onResponse. There is no fetchSeq check in this listener, so the outcome
                        // below applies to any fetch, current or superseded.
                        if(error instanceof TimeoutError)
                        {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            // A timeout or a lost connection closes the screen. Other Volley
                            // errors show a general error.
                            finish();
                        }
                        else if(error instanceof NoConnectionError)
                        {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            finish();
                        }
                        else
                        {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley calls getParams when it builds the form body, so the values, including
                // the date read from the field, are the ones at send time rather than at queue
                // time.
                Map<String, String> param = new HashMap<String, String>();
                param.put("userid",userid);
                param.put("apikey",apikey);
                param.put("instituteid",instituteid);
                param.put("teacherid",teacherid);
                EditText editTxtDate = (EditText)findViewById(R.id.editTxtDate);
                String paramEditTxtDate = editTxtDate.getText().toString();
                param.put("scheduledate",paramEditTxtDate);

                return param;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The form content type matches the way Volley encodes the map returned by
                // getParams.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        //No retries, so the request is never sent twice
        sr.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // The request is sent asynchronously; this method returns before either listener runs.
        queue.add(sr);
    }

    /**
     * Posts a delete for the custom entry identified by the param fields and the field's date. On
     * success it shows a confirmation and refetches, which redraws the list and also makes any
     * older pending fetch stale.
     */
    public void dbDeleteCustomTimeTable()
    {
        final ProgressDialog progress = new ProgressDialog(TimetableForTeacherActivity.this);
        progress.setMessage(getString(R.string.loading));
        progress.show();

        // Uses the screen's shared queue; this request takes no sequence number, so its reply is
        // always handled.
        RequestQueue queue = getRequestQueue();
        int MY_SOCKET_TIMEOUT_MS = 15000;
        String url = restapipath + "timetable/deleteCustomTimetable_v1.php";

        StringRequest sr = new StringRequest(Request.Method.POST,url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                progress.dismiss();
                try
                {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");

                    if (success == 1)
                    {
                        CustomToast toast = new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.mastertimetablerestored),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
                        getTimetableForTeacher();
                    }
                    else if(success==999)
                    {
                        //Redirect user to login page
                        CustomToast toast = new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        finishAffinity();
                        Intent intent = new Intent(TimetableForTeacherActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    else
                    {
                        CustomToast toast = new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomToast toast = new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progress.dismiss();
                        // Unlike the fetch, a failed delete leaves the screen open so the current
                        // list stays usable.
                        if(error instanceof TimeoutError)
                        {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else if(error instanceof NoConnectionError)
                        {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else
                        {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Besides the session values, the five row fields and the date together tell the
                // server which custom entry to remove.
                Map<String, String> param = new HashMap<String, String>();
                param.put("userid",userid);
                param.put("apikey",apikey);
                param.put("instituteid",instituteid);

                //identify the custom timetable entry to delete
                param.put("medium",paramMedium);
                param.put("standard",paramStandard);
                param.put("division",paramDivision);
                param.put("starttime",paramStartTime);
                param.put("endtime",paramEndTime);
                // As with the fetch, the date is taken from the field when the body is built.
                EditText editTxtDate = (EditText)findViewById(R.id.editTxtDate);
                String paramEditTxtDate = editTxtDate.getText().toString();
                param.put("daydate",paramEditTxtDate);

                return param;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // A single attempt with a 15 second timeout, the same policy the fetch uses.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        queue.add(sr);
    }

    /**
     * Builds the queue on first use with the activity as context and reuses it for every later
     * request.
     */
    private RequestQueue getRequestQueue()
    {
        if(requestQueue == null)
            requestQueue = Volley.newRequestQueue(TimetableForTeacherActivity.this);
        return requestQueue;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The queue exists only once a request has been made, hence the null check. Stopping it
        // halts its dispatcher threads.
        if(requestQueue != null)
            requestQueue.stop();
    }

    //Top AppBar Menu section
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            // Home closes this activity and those below it with the same affinity, then opens
            // HomeActivity with the apikey. The break then leads to the superclass call below.
            case R.id.action_home:
            {
                finishAffinity();
                Intent intent = new Intent(TimetableForTeacherActivity.this, HomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
            break;
            // The action-bar up arrow, enabled in onCreate, only finishes this screen.
            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        // Reloading on each resume gives the first load and refreshes the list after returning
        // from AddUpdateTimetableActivity or any other screen.
        getTimetableForTeacher();
        super.onResume();
    }
}
