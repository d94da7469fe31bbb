/*
 * Runs a search for former students and lists the matches in a table. onCreate first checks the
 * session and the access list and closes the screen if either fails. onSearchStudents, which takes
 * a View, clears the table and needs at least one of the two search fields before it calls
 * dbStudentList. dbStudentList posts the user, key, institute and search fields to the alumni
 * search endpoint on a queue kept for the activity's life, and the reply's success code chooses
 * between a table of matches, a no-data message, a return to login or a fatal error. Tapping a
 * result row opens the student details screen for that student.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchAlumniActivity extends AppCompatActivity {
    /**
     * Both start empty, but onCreate replaces them with the preference and intent values, and
     * either of those may be null.
     */
    String userid="",apikey="";
    /**
     * outIntent is reassigned for each launch, whether from a tapped row or from the home menu
     * item.
     */
    Intent inIntent,outIntent;
    /**
     * restapipath is the server base that endpoint names are appended to with no separator added.
     * instituteid is sent with every search.
     */
    String instituteid,restapipath;
    TableLayout tableLayoutStudents;
    /**
     * The header and each record row are built in this field in turn, so after a reply it refers
     * to the last row added.
     */
    TableRow tr;
    /**
     * Stays null until the first search and is stopped in onDestroy.
     */
    RequestQueue rq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_alumni);

        //actionbar
        ActionBar actionBar = getSupportActionBar();
        //set back button
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.studenthometitle));

        //get the bundle extras
        inIntent=getIntent();
        // The key comes from the launching intent and not from preferences, so any screen that
        // opens this one must pass it as the "apikey" extra.
        apikey=inIntent.getStringExtra("apikey");

        //extract userdetails from sharedpreference
        SharedPreferences sp = getSharedPreferences("Login", MODE_PRIVATE);
        userid=sp.getString("userid",null);
        instituteid=sp.getString("instituteid",null);
        restapipath=sp.getString("restapipath",null);

        //check users session
        if(userid==null || apikey==null || "".equals(apikey))
        {
            // A null userid or a null or empty apikey ends the session: clear the task and open
            // login. An absent extra leaves apikey null.
            CustomToast customToast=new CustomToast();
            customToast.showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();

            //redirect to login activity
            startActivity(new Intent(this, LoginActivity.class));
            // Returning here keeps the access check and view lookup from running on an activity
            // that is already finishing.
            return;
        }

        //check users access rights
        try {
            // Only stored objects' configvalue strings are kept. This screen stays open only if
            // its simple class name is among them, so renaming the class changes the name that
            // must be granted. Any exception while reading the list refuses the screen as for a
            // missing entry.
            ArrayList<String> activityAccessList = new ArrayList<>();
            // Each element must be an object with a configvalue string. For example,
            // [{"configvalue":"SearchAlumniActivity"}] grants this screen.
            JSONArray jsonArray = new JSONArray(sp.getString("activityaccesslist", null));

            for (int i = 0; i < jsonArray.length(); i++) {
                activityAccessList.add(jsonArray.getJSONObject(i).getString("configvalue"));
            }
            if (!activityAccessList.contains(this.getClass().getSimpleName())) {
                CustomToast customToast = new CustomToast();
                customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                // Unlike the session failure, only this screen closes, and the screen that opened
                // it stays in the task.
                finish();
                return;
            }
        }catch(Exception e){
            e.printStackTrace();
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        //tableLayout
        tableLayoutStudents=findViewById(R.id.tableLayoutStudents);
    }

    /**
     * Old results are removed before the fields are checked, so a rejected query also leaves an
     * empty table. The name is trimmed before the check, so a name of only spaces counts as empty.
     */
    public void onSearchStudents(View view)
    {
        //get the editText values
        EditText editTxtStudentid = findViewById(R.id.editTxtStudentid);
        EditText editTxtStudentName = findViewById(R.id.editTxtStudentName);

        //remove all views if present
        tableLayoutStudents.removeAllViews();

        //both should not be empty check
        if (editTxtStudentid.getText().toString().equals("") && editTxtStudentName.getText().toString().trim().equals("")) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.atleastonefieldmandatory), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT , Gravity.CENTER);
        } else {
            // The field values are not passed along. getParams reads the fields again when Volley
            // builds the request body.
            dbStudentList();
        }
    }

    /**
     * Shows a loading dialog, then queues one POST whose reply listener fills the table and whose
     * error listener reports the failure. Each listener dismisses the dialog first.
     */
    public void dbStudentList()
    {
        //progressDialog
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // The request queue is created on the first search and reused afterwards.
        if (rq == null) {
            rq = Volley.newRequestQueue(this);
        }

        // The endpoint name is appended to the stored base path, for example a base ending in
        // "/api/" gives "/api/students/searchAlumni_v1.php".
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"students/searchAlumni_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is dismissed before parsing, so it closes even when the reply
                        // turns out to be malformed.
                        progressDialog.dismiss();

                        try {
                            // A malformed reply or a missing key is caught below and shows a fatal
                            // error, and rows already added stay.
                            JSONObject jsonObject = new JSONObject(response.toString());

                            // Codes are 1 for matches, 2 for no data and 999 for an ended session.
                            // Any other number shows a fatal error. A missing or non-numeric
                            // "success" throws into the catch below.
                            int status = jsonObject.getInt("success");
                            if (status == 1) {
                                JSONArray jsonArray=jsonObject.getJSONArray("studentlist");

                                //add dynamic row
                                Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

                                tableLayoutStudents.setVisibility(View.VISIBLE);
                                // Shrinkable columns let long text wrap inside the screen width
                                // instead of widening the table past it.
                                tableLayoutStudents.setColumnShrinkable(0,true);
                                tableLayoutStudents.setColumnShrinkable(1,true);
                                tableLayoutStudents.setColumnShrinkable(2,true);

                                //header
                                tr=new TableRow(getApplicationContext());

                                TextView tvStudentName = new TextView(getApplicationContext());
                                tvStudentName.setTypeface(typeface, Typeface.BOLD);
                                tvStudentName.setTextColor(Color.WHITE);
                                tvStudentName.setText(getString(R.string.studentname));
                                tvStudentName.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                                tvStudentName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                // A width of 0 with weights 3, 1 and 2 splits the row by weight.
                                // On a 600 px row that gives name 300, standard 100 and year 200.
                                // The record cells below use the same weights so the columns line
                                // up.
                                TableRow.LayoutParams tvStudentNameParams=new TableRow.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,3);
                                tvStudentName.setLayoutParams(tvStudentNameParams);
                                tvStudentName.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.style_linearlayout_list_box));
                                // setPadding takes pixels, so the 16 and 8 paddings do not scale
                                // with screen density.
                                tvStudentName.setPadding(16,16,8,16);
                                tr.addView(tvStudentName);

                                TextView tvStandard = new TextView(getApplicationContext());
                                tvStandard.setTypeface(typeface, Typeface.BOLD);
                                tvStandard.setTextColor(Color.WHITE);
                                tvStandard.setText(getString(R.string.standarddivision));
                                tvStandard.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                                tvStandard.setGravity(Gravity.CENTER);
                                TableRow.LayoutParams tvStandardParams=new TableRow.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1);
                                tvStandard.setLayoutParams(tvStandardParams);
                                tvStandard.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.style_linearlayout_list_box));
                                tvStandard.setPadding(16,16,8,16);
                                tr.addView(tvStandard);

                                TextView tvAcademicYear = new TextView(getApplicationContext());
                                tvAcademicYear.setTypeface(typeface, Typeface.BOLD);
                                tvAcademicYear.setTextColor(Color.WHITE);
                                tvAcademicYear.setText(getString(R.string.yearofleaving));
                                tvAcademicYear.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                                tvAcademicYear.setGravity(Gravity.CENTER);
                                TableRow.LayoutParams tvAcademicYearParams=new TableRow.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,2);
                                tvAcademicYear.setLayoutParams(tvAcademicYearParams);
                                tvAcademicYear.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.style_linearlayout_list_box));
                                tvAcademicYear.setPadding(8,16,16,16);
                                tr.addView(tvAcademicYear);

                                tableLayoutStudents.addView(tr);

                                //records
                                for(int i=0;i<jsonArray.length();i++) {
                                    tr = new TableRow(getApplicationContext());
                                    //students
                                    TextView tvStudentNameValue = new TextView(getApplicationContext());
                                    tvStudentNameValue.setTypeface(typeface);
                                    tvStudentNameValue.setTextColor(Color.WHITE);
                                    tvStudentNameValue.setText(jsonArray.getJSONObject(i).getString("studentname"));
                                    tvStudentNameValue.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                                    tvStudentNameValue.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                    TableRow.LayoutParams tvStudentValueParams=new TableRow.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,3);
                                    tvStudentNameValue.setLayoutParams(tvStudentValueParams);
                                    tvStudentNameValue.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.style_linearlayout_list_box));
                                    tvStudentNameValue.setPadding(16,16,8,16);
                                    tr.addView(tvStudentNameValue);

                                    TextView tvStandardValue = new TextView(getApplicationContext());
                                    tvStandardValue.setTypeface(typeface);
                                    tvStandardValue.setTextColor(Color.WHITE);
                                    // The standard and division are joined by one space, for
                                    // example "10" and "B" give "10 B".
                                    tvStandardValue.setText(jsonArray.getJSONObject(i).getString("standard")+" "+jsonArray.getJSONObject(i).getString("division"));
                                    tvStandardValue.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                                    tvStandardValue.setGravity(Gravity.CENTER);
                                    TableRow.LayoutParams tvStandardValueParams=new TableRow.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1);
                                    tvStandardValue.setLayoutParams(tvStandardValueParams);
                                    tvStandardValue.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.style_linearlayout_list_box));
                                    tvStandardValue.setPadding(16,16,8,16);
                                    tr.addView(tvStandardValue);

                                    TextView tvAcYearValue = new TextView(getApplicationContext());
                                    tvAcYearValue.setTypeface(typeface);
                                    tvAcYearValue.setTextColor(Color.WHITE);
                                    tvAcYearValue.setText(jsonArray.getJSONObject(i).getString("academicyearname"));
                                    tvAcYearValue.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                                    tvAcYearValue.setGravity(Gravity.CENTER);
                                    TableRow.LayoutParams tvAcYearValueParams=new TableRow.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,2);
                                    tvAcYearValue.setLayoutParams(tvAcYearValueParams);
                                    tvAcYearValue.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.style_linearlayout_list_box));
                                    tvAcYearValue.setPadding(8,16,16,16);

                                    tr.addView(tvAcYearValue);
                                    // The values are copied into final locals so each row's
                                    // listener keeps its own student. tr itself is reassigned on
                                    // the next pass.
                                    final String studentid=jsonArray.getJSONObject(i).getString("userid");
                                    final String studentname=jsonArray.getJSONObject(i).getString("studentname");
                                    final String academicyear=jsonArray.getJSONObject(i).getString("academicyearname");
                                    tr.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            outIntent = new Intent(SearchAlumniActivity.this, StudentDetailsActivity.class);
                                            outIntent.putExtra("studentid",studentid);
                                            outIntent.putExtra("studentname",studentname);
                                            outIntent.putExtra("apikey",apikey);
                                            outIntent.putExtra("academicyear",academicyear);
                                            // The details screen is sent the fixed value "alumni"
                                            // as studenttype, along with this row's id, name and
                                            // year.
                                            outIntent.putExtra("studenttype","alumni");
                                            startActivity(outIntent);
                                        }
                                    });

                                    tableLayoutStudents.addView(tr);
                                }

                            } else
                            if (status == 2) {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                            } else {
                                    if (status == 999) {
                                        CustomToast customToast = new CustomToast();
                                        customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                        // As in onCreate, the whole task is closed before login
                                        // starts, so Back cannot return to this screen.
                                        finishAffinity();
                                        startActivity(new Intent(SearchAlumniActivity.this, LoginActivity.class));

                                        //error response
                                    } else {
                                        CustomToast customToast = new CustomToast();
                                        customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                    }
                            }

                        }catch (Exception e) {
                            e.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is dismissed on every failure, before the error type is checked.
                progressDialog.dismiss();

                // Timeouts and lost connections get their own message. Any other error shows a
                // fatal error and leaves the screen as it was.
                if (error instanceof TimeoutError)
                {
                    CustomToast customToast=new CustomToast();
                    customToast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER );
                }
                else if(error instanceof NoConnectionError)
                {
                    CustomToast customToast=new CustomToast();
                    customToast.showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER );
                }
                else
                {
                    CustomToast customToast=new CustomToast();
                    customToast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER );
                }
            }
        }){
            // Volley calls this when it builds the form body, so the field values are whatever
            // they hold at that moment. The name is trimmed and the id is sent as typed.
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                //get the editText values
                EditText editTxtStudentid = findViewById(R.id.editTxtStudentid);
                EditText editTxtStudentName = findViewById(R.id.editTxtStudentName);

                params.put("studentid",editTxtStudentid.getText().toString());
                params.put("studentname",editTxtStudentName.getText().toString().trim());
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params=new HashMap<>();
                // Declares the body as form-encoded, which matches how Volley encodes the map from
                // getParams.
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };

        // Timeout is 15000 ms with 0 retries, so there is one attempt, and after 15 s a
        // TimeoutError reaches the error listener. With no retries the backoff multiplier never
        // applies.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        rq.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        // rq is still null when no search was made. Otherwise stopping it halts its dispatcher
        // threads as the activity goes away.
        if (rq != null) {
            rq.stop();
        }
        super.onDestroy();
    }

    //titlebar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        // Returning true shows the inflated title bar menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The Up arrow closes only this screen and returns true at once.
        if(id==android.R.id.home)
        {
            finish();
            return true;
        }
        else if(id==R.id.action_home)
        {
            // The home item clears the whole task, then starts the home screen with the key. It
            // then falls through to the superclass result instead of returning true.
            finishAffinity();
            outIntent = new Intent(SearchAlumniActivity.this,HomeActivity.class);
            outIntent.putExtra("apikey",apikey);
            startActivity(outIntent);
        }

        return super.onOptionsItemSelected(item);
    }
}
