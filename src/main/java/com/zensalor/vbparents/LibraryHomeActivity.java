/*
 * Library home screen. It checks the session and access rules like the other screens, then offers
 * buttons that open book scanning, book search and the two modes of IssuedBooksActivity, always
 * passing on the apikey. Each time the screen resumes, dbLibrarySummary fetches counts from the
 * server and writes them into two text views. The request queue is created on the first fetch and
 * stopped in onDestroy.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

public class LibraryHomeActivity extends AppCompatActivity {

    Intent inIntent;
    String instituteid, userid = "",apikey ="",restapipath;
    /**
     * Created on the first dbLibrarySummary call and reused for every later refresh.
     */
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_home);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.libraryhometitle));

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");

        //SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = sharedPreferences.getString("userid", null);
        instituteid = sharedPreferences.getString("instituteid",null);
        restapipath = sharedPreferences.getString("restapipath",null);
        // Same session rule as the other screens: no stored user id or a missing or empty apikey
        // sends the user back to login with the task cleared.
        if(userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(LibraryHomeActivity.this, LoginActivity.class));
            return;
        }
        try {
            //Activity Access Authentication
            JSONArray activityAccessJsonArray = new JSONArray(sharedPreferences.getString("activityaccesslist", null));
            ArrayList<String> activityaccesslist = new ArrayList<String>();
            for (int i = 0; i < activityAccessJsonArray.length(); i ++) {
                activityaccesslist.add(activityAccessJsonArray.getJSONObject(i).getString("configvalue"));
            }
            // Access needs this class's simple name, "LibraryHomeActivity", in the stored list.
            if(!activityaccesslist.contains(getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
    }

    //Scan Button Event
    public void onScanBook(View view) {
        // Opens the scanner with searchtype "searchtypebookdetails" along with the apikey.
        Intent outIntent = new Intent(LibraryHomeActivity.this, ScanActivity.class);
        outIntent.putExtra("apikey",apikey);
        outIntent.putExtra("searchtype","searchtypebookdetails");
        startActivity(outIntent);
    }

    //Search Books Button Event
    public void onSearchBooks(View view) {
        Intent outIntent = new Intent(LibraryHomeActivity.this, SearchBooksActivity.class);
        outIntent.putExtra("apikey",apikey);
        startActivity(outIntent);
    }

    //Issued Books Button Event
    public void onIssuedBooks(View view) {
        // Both issued-book buttons open the same activity and differ only in booksearchtype, which
        // there picks the title, the extra "IssueBookFunction" check and the server query.
        Intent outIntent = new Intent(LibraryHomeActivity.this, IssuedBooksActivity.class);
        outIntent.putExtra("apikey",apikey);
        outIntent.putExtra("booksearchtype","booksearchtypeissued");
        startActivity(outIntent);
    }

    //Issued To Me Button Event
    public void onIssuedToMe(View view) {
        Intent outIntent = new Intent(LibraryHomeActivity.this, IssuedBooksActivity.class);
        outIntent.putExtra("apikey",apikey);
        outIntent.putExtra("booksearchtype","booksearchtypeissuedtome");
        startActivity(outIntent);
    }

    /**
     * Posts userid, apikey and instituteid to getLibrarySummary_v1.php. Success 1 fills the two
     * texts, e.g. issuedbooks 4 and totalbooks 120 are formatted into the issuedbooks string. Code
     * 999 sends the user to login, and any other code, 2 included, shows the fatal error.
     */
    public void dbLibrarySummary() {
        final ProgressDialog progressDialog = new ProgressDialog(LibraryHomeActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        if (queue == null) queue = Volley.newRequestQueue(LibraryHomeActivity.this);
        StringRequest sr = new StringRequest(Request.Method.POST,restapipath+"library/getLibrarySummary_v1.php", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                // Dismissed first so the dialog closes even when parsing fails. Missing count keys
                // are caught and show the fatal error, which leaves the texts as they were.
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");
                    switch (success) {
                        case 1:
                            TextView textViewIssuedBooks = findViewById(R.id.textViewIssuedBooks);
                            textViewIssuedBooks.setText(getString(R.string.issuedbooks,jsonObject.getInt("issuedbooks"),jsonObject.getInt("totalbooks")));
                            TextView textViewIssuedToMe = findViewById(R.id.textViewIssuedToMe);
                            textViewIssuedToMe.setText(getString(R.string.issuedtome,jsonObject.getInt("issuedtome")));
                            break;
                        case 999:
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finishAffinity();
                            startActivity(new Intent(LibraryHomeActivity.this, LoginActivity.class));
                            break;
                        default:
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progressDialog.dismiss();
                        // Only timeouts and missing connections close the screen. Other errors
                        // show the fatal error.
                        if(error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            LibraryHomeActivity.this.finish();
                        }
                        else if(error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            LibraryHomeActivity.this.finish();
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid",instituteid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // A single try with a 15000 ms timeout; a timeout closes this home screen through the
        // error listener.
        sr.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public void onResume() {
        // Runs on every return to the front, e.g. after leaving IssuedBooksActivity, so the counts
        // are refreshed and a new progress dialog appears each time.
        dbLibrarySummary();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The queue is stopped before super.onDestroy; stop is skipped when no fetch ever created
        // it.
        if (queue != null) queue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                // Clears the task and starts the home screen with the current apikey, then the break
                // falls through to super.
                finishAffinity();
                // A stored "STAFF" role opens HomeActivity; any other or missing role opens
                // ParentsHomeActivity.
                Intent mainActivityIntent =  new Intent(LibraryHomeActivity.this, "STAFF".equals(getSharedPreferences("Login", MODE_PRIVATE).getString("role", null)) ? HomeActivity.class : ParentsHomeActivity.class);
                mainActivityIntent.putExtra("apikey", apikey);
                startActivity(mainActivityIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
