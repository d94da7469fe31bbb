/*
 * Fetches a student's test or exam results from the server and shows them as a table, one
 * clickable row per result. onCreate reads the API key, student and result type from the launching
 * intent, and the user id, institute id and API base path from the "Login" preferences. It then
 * checks the session and the screen's access rights, and calls dbGetResults. dbGetResults posts
 * form parameters and handles the reply. A success reply builds a header row and then one row per
 * result, and each row opens a details screen for its id. Other reply codes and network errors
 * show a toast, and some of them also close this screen or send the user back to login.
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IgniteResultsActivity extends AppCompatActivity {

    String userid = "";
    String apikey = "";
    String studentid = "";
    /**
     * Read from the "Login" preferences in onCreate, as are userid and restapipath; apikey,
     * studentid, studentname and ignitetype come from the intent instead.
     */
    String instituteid;
    String studentname = "";
    String ignitetype;             // TEST / EXAM
    TableLayout tableLayoutResults;
    /**
     * Holds the row being built; it is replaced by a new TableRow for the header and again for
     * each result, after the previous one has been added to the table.
     */
    TableRow tr;

    Intent inIntent;

    /**
     * The request URL is this value followed directly by "ignite/getResults_v1.php", so it is
     * expected to end with a path separator.
     */
    String restapipath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the intent extras and preferences are read, then the session check,
        // then the access check, and only then are the table looked up and the request sent.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignite_results);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inIntent = getIntent();

        apikey = inIntent.getStringExtra("apikey");
        studentid = inIntent.getStringExtra("studentid");
        studentname = inIntent.getStringExtra("studentname");
        ignitetype = inIntent.getStringExtra("ignitetype");

        // The comparison is exact and case-sensitive, so any value other than "TEST" (for example
        // "EXAM" or "test") gets the exam results title.
        if (ignitetype.equals("TEST")) {
            setTitle(getString(R.string.testresults));
        }else {
            setTitle(getString(R.string.examresults));
        }

        SharedPreferences sPref = getSharedPreferences("Login", MODE_PRIVATE);
        userid = sPref.getString("userid", null);
        instituteid = sPref.getString("instituteid", null);
        restapipath=sPref.getString("restapipath",null);

        // A missing userid or a missing or empty apikey counts as an expired session.
        // finishAffinity clears this task before the login screen opens.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent intent = new Intent(IgniteResultsActivity.this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        // The access list is stored as a JSON array string of objects, each with a "configvalue";
        // the screen is allowed only if one of those values equals this class's simple name, e.g.
        // [{"configvalue":"IgniteResultsActivity"}] passes.
        try {
            ArrayList<String> activitiesList = new ArrayList<String>();
            JSONArray arrayActitivyAccess = new JSONArray(sPref.getString("activityaccesslist", null));
            for (int idx = 0; idx < arrayActitivyAccess.length(); idx++) {
                activitiesList.add(arrayActitivyAccess.getJSONObject(idx).getString("configvalue"));
            }
            if (!activitiesList.contains(IgniteResultsActivity.this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                this.finish();
                return;
            }
        }catch(Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            this.finish();
            return;
        }

        // The table must be found before dbGetResults, because the success handler adds its rows
        // to this view.
        tableLayoutResults = (TableLayout) findViewById(R.id.tableLayoutResults);

        dbGetResults();

    }


    /**
     * Forwards the same student id, name and API key this screen received, so the details screen
     * gets the same session and student.
     */
    public void onStudentDetails(View view) {

        Intent intent = new Intent(this, StudentDetailsActivity.class);
        intent.putExtra("studentid", studentid);
        intent.putExtra("studentname", studentname);
        intent.putExtra("apikey", apikey);
        startActivity(intent);

    }

    /**
     * Each call shows a progress dialog, creates its own request queue and sends one POST; both
     * listeners dismiss the dialog and stop the queue first. Rows are appended without clearing
     * the table, so a second call would add a second header and repeat the rows.
     */
    public void dbGetResults() {

        final ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(IgniteResultsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // A fresh queue per call; it is stopped once either listener runs, as only one reply is
        // expected.
        final RequestQueue rq = Volley.newRequestQueue(this);
        StringRequest mRequest = new StringRequest(Request.Method.POST, restapipath+"ignite/getResults_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        rq.stop();
                        try {
                            // A reply without an integer "success" throws here. The exception is
                            // logged, and the fatal error message is shown.
                            JSONObject objResponse = new JSONObject(response.toString());
                            // Reply codes: 1 builds the table, 2 means no results, 999 means the
                            // server rejected the session, and any other value shows the fatal
                            // error message.
                            int success = objResponse.getInt("success");
                            if (success == 1) {     // SUCCESS
                                // The student's name is shown only after a success reply.
                                TextView txtViewName = findViewById(R.id.txtViewName);
                                txtViewName.setText(studentname);

                                Typeface fontNotoSans = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

                                JSONArray arrayResults = objResponse.getJSONArray("resultslist");

                                tableLayoutResults.setVisibility(View.VISIBLE);
                                // Columns 0 to 2 (id, subject, date) may shrink to fit the screen;
                                // column 3 (marks) is not marked shrinkable.
                                tableLayoutResults.setColumnShrinkable(0, true);
                                tableLayoutResults.setColumnShrinkable(1, true);
                                tableLayoutResults.setColumnShrinkable(2, true);

                                // Set Header
                                tr = new TableRow(getApplicationContext());

                                TextView colHeader1 = new TextView(getApplicationContext());
                                colHeader1.setTypeface(fontNotoSans, Typeface.BOLD);
                                colHeader1.setTextColor(Color.WHITE);
                                colHeader1.setText(getString(R.string.id));
                                colHeader1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                colHeader1.setGravity(Gravity.CENTER);
                                // Width 0 with weight 3 on every cell, header and data alike, so
                                // the row's width is shared by weight rather than by text length.
                                colHeader1.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3f));
                                colHeader1.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                // setPadding takes pixels: 16 left, 32 top, 8 right, 32 bottom;
                                // the data cells use the same values.
                                colHeader1.setPadding(16, 32, 8, 32);
                                tr.addView(colHeader1);

                                TextView colHeader2 = new TextView(getApplicationContext());
                                colHeader2.setTypeface(fontNotoSans, Typeface.BOLD);
                                colHeader2.setTextColor(Color.WHITE);
                                colHeader2.setText(getString(R.string.subject));
                                colHeader2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                colHeader2.setGravity(Gravity.CENTER);
                                colHeader2.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3f));
                                colHeader2.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                colHeader2.setPadding(16, 32, 8, 32);
                                tr.addView(colHeader2);

                                TextView colHeader3 = new TextView(getApplicationContext());
                                colHeader3.setTypeface(fontNotoSans, Typeface.BOLD);
                                colHeader3.setTextColor(Color.WHITE);
                                colHeader3.setText(getString(R.string.attemptedon));
                                colHeader3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                colHeader3.setGravity(Gravity.CENTER);
                                colHeader3.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3f));
                                colHeader3.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                colHeader3.setPadding(16, 32, 8, 32);
                                tr.addView(colHeader3);

                                TextView colHeader4 = new TextView(getApplicationContext());
                                colHeader4.setTypeface(fontNotoSans, Typeface.BOLD);
                                colHeader4.setTextColor(Color.WHITE);
                                colHeader4.setText(getString(R.string.marks));
                                colHeader4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                colHeader4.setGravity(Gravity.CENTER);
                                colHeader4.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3f));
                                colHeader4.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                colHeader4.setPadding(16, 32, 8, 32);
                                tr.addView(colHeader4);

                                // The header is added before the loop, so it is always the first
                                // row; an empty "resultslist" leaves just the header visible.
                                tableLayoutResults.addView(tr);

                                // If an entry lacks "id", "subjectname", "dttime", "marks" or
                                // "outof", the JSONException jumps to the catch below; rows
                                // already added stay in the table and the fatal error message is
                                // shown.
                                for(int i=0; i < arrayResults.length(); i++) {

                                    tr = new TableRow(getApplicationContext());

                                    TextView col1 = new TextView(getApplicationContext());
                                    col1.setTypeface(fontNotoSans);
                                    col1.setTextColor(Color.WHITE);
                                    col1.setText(arrayResults.getJSONObject(i).getString("id"));
                                    col1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                    col1.setGravity(Gravity.CENTER);
                                    col1.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3f));
                                    col1.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                    col1.setPadding(16,32,8,32);
                                    tr.addView(col1);

                                    TextView col2 = new TextView(getApplicationContext());
                                    col2.setTypeface(fontNotoSans);
                                    col2.setTextColor(Color.WHITE);
                                    col2.setText(arrayResults.getJSONObject(i).getString("subjectname"));
                                    col2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                    col2.setGravity(Gravity.CENTER);
                                    col2.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3f));
                                    col2.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                    col2.setPadding(16,32,8,32);
                                    tr.addView(col2);

                                    TextView col3 = new TextView(getApplicationContext());
                                    col3.setTypeface(fontNotoSans);
                                    col3.setTextColor(Color.WHITE);
                                    col3.setText(arrayResults.getJSONObject(i).getString("dttime"));
                                    col3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                    col3.setGravity(Gravity.CENTER);
                                    col3.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3f));
                                    col3.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                    col3.setPadding(16,32,8,32);
                                    tr.addView(col3);

                                    // "#.#" shows at most one decimal place and drops a trailing
                                    // zero: marks 8.46 with outof 10 gives "8.5/10", and marks 7.0
                                    // gives "7/10".
                                    DecimalFormat format = new DecimalFormat("#.#");
                                    String strMarks = format.format(arrayResults.getJSONObject(i).getDouble("marks")) + "/" + arrayResults.getJSONObject(i).getInt("outof");

                                    TextView col4 = new TextView(getApplicationContext());
                                    col4.setTypeface(fontNotoSans);
                                    col4.setTextColor(Color.WHITE);
                                    col4.setText(strMarks);
                                    col4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                    col4.setGravity(Gravity.CENTER);
                                    col4.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3f));
                                    col4.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                    col4.setPadding(16,32,8,32);
                                    tr.addView(col4);


                                    // Read into a local for each row, so every click listener
                                    // keeps the id of its own row instead of a shared value.
                                    String id = arrayResults.getJSONObject(i).getString("id");
                                    tr.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            Intent intent = new Intent(IgniteResultsActivity.this, IgniteResultDetailsActivity.class);
                                            intent.putExtra("apikey", apikey);
                                            intent.putExtra("studentid", studentid);
                                            intent.putExtra("ignitetype", ignitetype);
                                            // The details screen gets the same API key, student
                                            // and result type, plus the clicked row's id.
                                            intent.putExtra("id", id);
                                            startActivity(intent);
                                        }
                                    });

                                    tableLayoutResults.addView(tr);
                                }
                            } else if (success == 2) {  // NO RESULTS FOUND
                                // Only a short toast; the screen stays open with no rows.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.noresultsfound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                            } else if (success == 999) {  // INVALID SESSION
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                // Same handling as an invalid session in onCreate: clears the task
                                // and opens the login screen.
                                finishAffinity();
                                Intent intent = new Intent(IgniteResultsActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else {   // FATAL ERROR
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        rq.stop();
                        // Only a timeout or a missing connection closes the screen. Other network
                        // errors show the fatal error message and leave the screen empty.
                        if (error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            IgniteResultsActivity.this.finish();
                        }
                        else if ( error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            IgniteResultsActivity.this.finish();
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }
        ) {
            // Volley sends these as the form-encoded POST body; userid and instituteid come from
            // preferences, apikey and ignitetype from the intent.
            protected Map<String, String> getParams()
            {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("userid", userid);
                parameters.put("apikey", apikey);
                parameters.put("instituteid", instituteid);
                parameters.put("ignitetype", ignitetype);
                return parameters;
            }


            // The header map holds only the Content-Type entry, which declares the form-encoded
            // body that getParams supplies.
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = new HashMap<String, String>();
                headerParams.put("Content-Type", "application/x-www-form-urlencoded");
                return headerParams;
            }
        };
        // A 15000 ms timeout with 0 retries: if no reply arrives within about 15 seconds, the
        // error listener gets a TimeoutError, shows the unstable-connection message and closes the
        // screen.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        rq.add(mRequest);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Up returns to the previous screen. The home action clears the task and opens the home
        // screen with only the API key; it has no return of its own, so the super call's result is
        // returned after it.
        switch (id) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent intentHome = new Intent(IgniteResultsActivity.this, ParentsHomeActivity.class);
                intentHome.putExtra("apikey", apikey);
                startActivity(intentHome);
        }

        return super.onOptionsItemSelected(item);
    }
}
