/*
 * Shows the details of one exam before the student starts it. onCreate takes apikey and examid
 * from the launching Intent and the login fields from the "Login" preferences. It then checks the
 * session and this screen's access entry, and only then calls dbGetExamIntroDetails. That method
 * POSTs the ids to the server and, on success, fills a two-column table with five rows: the user's
 * name, medium, standard, subject and total marks. onStartExam passes the same apikey and examid
 * on to the question screen. The fields set in onCreate are read later by the request's getParams,
 * so setup must finish before the fetch runs.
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
import android.view.MenuInflater;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IgniteExamIntroActivity extends AppCompatActivity {

    /**
     * username is only displayed in the first table row. userid is sent to the server. The ""
     * defaults are replaced in onCreate, and either value can become null there.
     */
    String userid = "", username = "", apikey = "";
    /**
     * instituteid is sent as a request parameter. restapipath is the base prefix of the endpoint
     * URL in dbGetExamIntroDetails.
     */
    String instituteid,restapipath;
    /**
     * Taken from the launching Intent and used twice: sent to the server and forwarded to the
     * question screen.
     */
    String examid;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignite_exam_intro);
        setTitle(getString(R.string.attemptexam));
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which simply
        // finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent gi=getIntent();
        // The key comes from the Intent, not from preferences, so each screen that opens this one
        // must pass it on.
        apikey=gi.getStringExtra("apikey");
        examid=gi.getStringExtra("examid");

        // read login details from the cache

        SharedPreferences loginPreferences=getSharedPreferences("Login",MODE_PRIVATE);
        // A missing key yields null. Only userid is checked below; instituteid and restapipath are
        // used unchecked.
        userid=loginPreferences.getString("userid",null);
        username=loginPreferences.getString("username",null);
        instituteid=loginPreferences.getString("instituteid",null);
        restapipath=loginPreferences.getString("restapipath",null);

        // if user is invalid, then clear the activity stack and redirect to login activity
        if((userid==null)||(apikey==null)||("".equals(apikey))) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            // finishAffinity closes this screen and those below it in the task before login
            // starts, so Back cannot return to a screen of the invalid session.
            finishAffinity();
            startActivity(new Intent(IgniteExamIntroActivity.this, LoginActivity.class));
            // Returning here skips the access check and the server request.
            return;
        }

        // Check if the user is authorized to view this activity
        try {
            List<String> activityAccessList = new ArrayList<String>();
            // The list is stored as a JSON array of objects, each holding a "configvalue". If the
            // key is missing, the stored string is null, the constructor throws, and the catch
            // below treats the user as not authorized.
            JSONArray activityAccessArray = new JSONArray(loginPreferences.getString("activityaccesslist", null));
            for (int i = 0; i < activityAccessArray.length(); i++)
                activityAccessList.add(activityAccessArray.getJSONObject(i).getString("configvalue"));

            // Access is matched on the exact simple class name, "IgniteExamIntroActivity".
            // Renaming the class means the server-side list must change too.
            if (!activityAccessList.contains(getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        // Reached only after both the session check and the access check pass.
        dbGetExamIntroDetails();
    }

    // on clicking StartExam
    public void onStartExam(View view){
        // The exam id goes on unchanged; this screen does not check it against the loaded details.
        Intent gi=new Intent(IgniteExamIntroActivity.this,IgniteExamQuestionActivity.class);
        gi.putExtra("apikey",apikey);
        gi.putExtra("examid",examid);
        startActivity(gi);
        // Finishing removes the intro from the back stack, so Back from the question screen
        // returns to whatever opened this one, such as the menu.
        finish();
    }

    /**
     * Runs one POST and handles the answer in the listeners below. The listeners run on the main
     * thread, so they can build views directly; the method itself returns at once.
     */
    public void dbGetExamIntroDetails(){

        // The dialog stays up until either listener dismisses it. Each path of both listeners
        // starts with that dismissal.
        final ProgressDialog progress = new ProgressDialog(IgniteExamIntroActivity.this);
        progress.setMessage(getString(R.string.loading));
        progress.show();

        // A new queue is created on every call and stopped once the request ends.
        final RequestQueue queue = Volley.newRequestQueue(IgniteExamIntroActivity.this);

        // The URL is restapipath followed directly by the relative path. No slash is inserted, so
        // the stored prefix must end with one.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,restapipath+"ignite/getExamIntroDetails_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseString) {
                        // Dismissing and stopping before parsing means a parse exception still
                        // leaves no dialog behind.
                        progress.dismiss();
                        queue.stop();
                        try {
                            // If "success" is missing or not a number, getInt throws. The catch
                            // shows a general error, and the screen stays open with an empty table.
                            JSONObject response = new JSONObject(responseString.toString());
                            // json: get success code
                            int success = response.getInt("success");
                            // Codes handled: 1 builds the table, 2 means no exam and closes, and
                            // 999 ends the session. Any other value shows a general error, and the
                            // screen stays open with an empty table.
                            if (success == 1) {
                                // The font is loaded once and shared by all ten text views.
                                Typeface tf= ResourcesCompat.getFont(getApplicationContext(),R.font.notosans);
                                TableRow tr = null;
                                // Rows are appended with addView and never cleared first, so a
                                // second call of this method would add five more rows below the
                                // first five.
                                TableLayout tl = (TableLayout) findViewById(R.id.tableLayoutExamDetails);
                                // Both columns may shrink, so a long value wraps inside its cell
                                // instead of pushing the row past the screen edge.
                                tl.setColumnShrinkable(0, true);
                                tl.setColumnShrinkable(1, true);
                                TextView txtFieldName = new TextView(getApplicationContext());
                                txtFieldName.setTypeface(tf);
                                txtFieldName.setTextColor(Color.WHITE);
                                txtFieldName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txtFieldName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                // Width 0 with weight 3 in both cells gives each column 3/(3+3),
                                // half the row width. Changing one weight changes the split.
                                txtFieldName.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3));
                                txtFieldName.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                // These padding values are raw pixels, not dp, so the spacing
                                // differs between screen densities.
                                txtFieldName.setPadding(16, 16, 8, 16);

                                TextView txtFieldValue = new TextView(getApplicationContext());
                                txtFieldValue.setTypeface(tf);
                                txtFieldValue.setTextColor(Color.WHITE);
                                txtFieldValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txtFieldValue.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                txtFieldValue.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3));
                                txtFieldValue.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                txtFieldValue.setPadding(16, 16, 8, 16);

                                // Each row gets newly built name and value views. A view that
                                // already has a parent makes addView throw, so views cannot be
                                // reused across rows.
                                tr = new TableRow(getApplicationContext());
                                txtFieldName.setText(getString(R.string.yourname));
                                tr.addView(txtFieldName);
                                // The name comes from the stored login, not from the server
                                // response.
                                txtFieldValue.setText(username);
                                tr.addView(txtFieldValue);
                                tl.addView(tr);

                                txtFieldName = new TextView(getApplicationContext());
                                txtFieldName.setTypeface(tf);
                                txtFieldName.setTextColor(Color.WHITE);
                                txtFieldName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txtFieldName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                txtFieldName.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3));
                                txtFieldName.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                txtFieldName.setPadding(16, 16, 8, 16);

                                txtFieldValue = new TextView(getApplicationContext());
                                txtFieldValue.setTypeface(tf);
                                txtFieldValue.setTextColor(Color.WHITE);
                                txtFieldValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txtFieldValue.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                txtFieldValue.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3));
                                txtFieldValue.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                txtFieldValue.setPadding(16, 16, 8, 16);

                                tr = new TableRow(getApplicationContext());
                                txtFieldName.setText(getString(R.string.medium));
                                tr.addView(txtFieldName);
                                // getString throws if "medium" is missing. The catch then shows a
                                // general error, but rows already added stay visible; for example,
                                // a missing "standard" leaves the name and medium rows on screen.
                                txtFieldValue.setText(response.getString("medium"));
                                tr.addView(txtFieldValue);
                                tl.addView(tr);

                                txtFieldName = new TextView(getApplicationContext());
                                txtFieldName.setTypeface(tf);
                                txtFieldName.setTextColor(Color.WHITE);
                                txtFieldName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txtFieldName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                txtFieldName.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3));
                                txtFieldName.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                txtFieldName.setPadding(16, 16, 8, 16);

                                txtFieldValue = new TextView(getApplicationContext());
                                txtFieldValue.setTypeface(tf);
                                txtFieldValue.setTextColor(Color.WHITE);
                                txtFieldValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txtFieldValue.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                txtFieldValue.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3));
                                txtFieldValue.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                txtFieldValue.setPadding(16, 16, 8, 16);

                                tr = new TableRow(getApplicationContext());
                                txtFieldName.setText(getString(R.string.standard));
                                tr.addView(txtFieldName);
                                txtFieldValue.setText(response.getString("standard"));
                                tr.addView(txtFieldValue);
                                tl.addView(tr);

                                txtFieldName = new TextView(getApplicationContext());
                                txtFieldName.setTypeface(tf);
                                txtFieldName.setTextColor(Color.WHITE);
                                txtFieldName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txtFieldName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                txtFieldName.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3));
                                txtFieldName.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                txtFieldName.setPadding(16, 16, 8, 16);

                                txtFieldValue = new TextView(getApplicationContext());
                                txtFieldValue.setTypeface(tf);
                                txtFieldValue.setTextColor(Color.WHITE);
                                txtFieldValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txtFieldValue.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                txtFieldValue.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3));
                                txtFieldValue.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                txtFieldValue.setPadding(16, 16, 8, 16);

                                tr = new TableRow(getApplicationContext());
                                txtFieldName.setText(getString(R.string.subject));
                                tr.addView(txtFieldName);
                                // The server field is "subjectname", while the label resource is
                                // subject.
                                txtFieldValue.setText(response.getString("subjectname"));
                                tr.addView(txtFieldValue);
                                tl.addView(tr);

                                txtFieldName = new TextView(getApplicationContext());
                                txtFieldName.setTypeface(tf);
                                txtFieldName.setTextColor(Color.WHITE);
                                txtFieldName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txtFieldName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                txtFieldName.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3));
                                txtFieldName.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                txtFieldName.setPadding(16, 16, 8, 16);

                                txtFieldValue = new TextView(getApplicationContext());
                                txtFieldValue.setTypeface(tf);
                                txtFieldValue.setTextColor(Color.WHITE);
                                txtFieldValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                txtFieldValue.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                txtFieldValue.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3));
                                txtFieldValue.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                                txtFieldValue.setPadding(16, 16, 8, 16);

                                tr = new TableRow(getApplicationContext());
                                txtFieldName.setText(getString(R.string.totalmarks));
                                tr.addView(txtFieldName);
                                // getString also turns a JSON number into its text, so totalmarks
                                // may come as either a number or a string.
                                txtFieldValue.setText(response.getString("totalmarks"));
                                tr.addView(txtFieldValue);
                                tl.addView(tr);
                            }
                            else if (success == 2) {
                                // Code 2: nothing was found for this exam id. The screen closes
                                // back to the one that opened it.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.noexamfound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                                finish();
                            }
                            else if(success==999){
                                // Code 999: the server rejected the session. It is handled like
                                // the local invalid-session case in onCreate.
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(IgniteExamIntroActivity.this,LoginActivity.class));
                            }
                            else
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        catch(Exception e){
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Dismissed in the error path too. Timeouts and missing connections get
                        // their own message; other Volley errors show a general error.
                        progress.dismiss();
                        // The per-call queue is stopped on this path too, so neither outcome
                        // leaves it running.
                        queue.stop();
                        if (error instanceof TimeoutError)
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                        else if (error instanceof NoConnectionError)
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        else
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                }
        ) {
            @Override
            protected Map<String,String> getParams(){
                // The values are read from the fields when Volley builds the body, after onCreate
                // has set them. They are sent as form fields, not JSON.
                Map<String,String> params = new HashMap<String, String>();
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                params.put("examid",examid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // This header matches the form-encoded body built from getParams.
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };

        // Adding request to request queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy set just above gives one attempt with a 15000 ms timeout. With zero
        // retries the backoff multiplier has no effect, and a timeout reaches the TimeoutError
        // branch.
        queue.add(stringRequest);
    }

    // Method to specify the menu layout
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater=getMenuInflater();
        // The menu provides the action_home item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.titlebar_menu,menu);
        return true;
    }

    // Method to define the action of the menu options
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home :
                finish();
                return true;
            case R.id.action_home :
                // Clears this task's screens of the same affinity, then opens home with the
                // apikey, so Back from home does not come back here.
                finishAffinity();
                Intent homeIntent=new Intent(IgniteExamIntroActivity.this,ParentsHomeActivity.class);
                homeIntent.putExtra("apikey",apikey);
                startActivity(homeIntent);
                return true;
        }
        // Other items go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
