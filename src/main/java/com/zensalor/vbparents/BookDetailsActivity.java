/*
 * Shows one library book's details from the server and lets the user issue it to staff or a
 * student, or take it back. onCreate reads apikey and bookid from the launching intent and the
 * session from the "Login" preferences, then checks this screen against the stored access list.
 * Each onResume posts to getBookDetails_v1.php and fills the views; the response also sets
 * latefine. onReturnBook uses latefine to choose between ReturnBookActivity and a confirm dialog
 * that calls dbReturnBook. Both requests share one lazily built Volley queue, which onDestroy
 * stops.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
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

public class BookDetailsActivity extends AppCompatActivity {
    /**
     * inIntent keeps the launching intent; outIntent is reused by every navigation method and by
     * the issued-to click listener, each time overwritten just before startActivity.
     */
    Intent inIntent,outIntent;
    /**
     * Filled in onCreate from preferences; userid is checked there, while instituteid and
     * restapipath are used as read, in request params and in the endpoint URLs.
     */
    String userid="",restapipath,instituteid;
    String apikey="";
    String bookid="";
    /**
     * Set only by dbBookDetails: reset to 0 on each successful response and loaded from the server
     * only when "delay" is above 0. onReturnBook reads it to pick the return path, so it is 0
     * until the first details response arrives.
     */
    int latefine=0;
    /**
     * Filled once in onCreate with the "configvalue" strings. It is checked for this class's
     * simple name and, in dbBookDetails, for "IssueBookFunction".
     */
    ArrayList<String> activityaccesslist=new ArrayList<String>();
    private RequestQueue bookRequestQueue;

    /**
     * Builds the queue on first use with the application context and returns the same instance
     * afterwards. onDestroy sets it back to null, so a call after that would build a fresh queue.
     */
    private RequestQueue getBookRequestQueue(){
        if(bookRequestQueue==null){
            bookRequestQueue=Volley.newRequestQueue(getApplicationContext());
        }
        return bookRequestQueue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_details);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home, which only finishes
        // this screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.bookdetails));

        inIntent=getIntent();
        // Both extras come only from the launching intent, so every screen that opens this one or
        // restarts it must pass them; getStringExtra gives null when an extra is absent.
        apikey=inIntent.getStringExtra("apikey");
        bookid=inIntent.getStringExtra("bookid");

        SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid=sharedpreferences.getString("userid",null);
        instituteid=sharedpreferences.getString("instituteid",null);
        restapipath=sharedpreferences.getString("restapipath",null);

        // A missing userid, or a null or empty apikey, ends the session. finishAffinity closes the
        // activities of this task before the login screen starts, and the return skips the access
        // check below.
        if(userid==null || apikey==null || "".equals(apikey)){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            Intent intent=new Intent(BookDetailsActivity.this,LoginActivity.class);
            startActivity(intent);
            return;
        }

        try{
            // The stored value is a JSON array of objects, each holding a "configvalue", e.g.
            // [{"configvalue":"BookDetailsActivity"},{"configvalue":"IssueBookFunction"}]. Any
            // failure to read or parse it reaches the catch, which treats it like a missing
            // permission.
            String activityaccesslistString=sharedpreferences.getString("activityaccesslist",null);
            JSONArray activityaccesslistJsonArray = new JSONArray(activityaccesslistString);
            for(int i=0;i<activityaccesslistJsonArray.length();i++){
                activityaccesslist.add(activityaccesslistJsonArray.getJSONObject(i).getString("configvalue"));
            }

            // The match uses getSimpleName, so for this class the list must contain exactly
            // "BookDetailsActivity"; renaming the class changes the string that is checked.
            if(!activityaccesslist.contains(getClass().getSimpleName())){
                new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
        }
    }

    /**
     * Takes a View so it can serve as a click handler. It passes the book id and a fixed
     * searchtype string to the search screen; the student variant below differs only in target
     * class and searchtype.
     */
    public void onIssueToStaff(View view){
        outIntent=new Intent(BookDetailsActivity.this,SearchTeachersActivity.class);
        outIntent.putExtra("apikey",apikey);
        outIntent.putExtra("bookid",bookid);
        outIntent.putExtra("searchtype","searchtypeteacherissuebook");
        startActivity(outIntent);
    }

    public void onIssueToStudent(View view){
        outIntent=new Intent(BookDetailsActivity.this,SearchStudentsActivity.class);
        outIntent.putExtra("apikey",apikey);
        outIntent.putExtra("bookid",bookid);
        outIntent.putExtra("searchtype","searchtypestudentissuebook");
        startActivity(outIntent);
    }

    /**
     * A fine above zero sends the user to ReturnBookActivity with the amount. For example, a
     * details response with delay 3 and latefine 30 leaves latefine at 30, so that screen receives
     * 30. Zero, including before any response, asks for confirmation and returns the book here.
     */
    public void onReturnBook(View view){
        if(latefine>0){
            // book not returned on time
            outIntent=new Intent(BookDetailsActivity.this,ReturnBookActivity.class);
            outIntent.putExtra("apikey",apikey);
            outIntent.putExtra("bookid",bookid);
            outIntent.putExtra("latefine",latefine);
            startActivity(outIntent);
        }
        else {
            // book returned on time
            AlertDialog.Builder builder = new AlertDialog.Builder(BookDetailsActivity.this);
            builder.setMessage(getString(R.string.areyousurereturnbook));
            // With cancelable off, back or an outside tap cannot close the dialog; only the two
            // buttons end it.
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dbReturnBook();
                        }
                    });
            // The negative button does nothing beyond the dialog's own dismissal on click.
            builder.setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Posts the session and book id, then updates the views in the response listener on the main
     * thread. The progress dialog shown here is dismissed at the start of both the success and the
     * error listener, so each outcome clears it.
     */
    public void dbBookDetails(){
        final ProgressDialog progressDialog = new ProgressDialog(BookDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // Each call reuses this screen's request queue.
        RequestQueue requestQueue = getBookRequestQueue();
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"library/getBookDetails_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try{
                    final JSONObject responseJsonObject=new JSONObject(response.toString());
                    // Only "success" 1 fills the screen. 999 is treated as an expired session and
                    // other codes as a general error. A missing or non-numeric "success" throws
                    // into the catch.
                    int success=responseJsonObject.getInt("success");
                    if(success == 1){
                        // Only element 0 is read. An empty array throws, which the catch below
                        // reports, leaving the fields as they were.
                        JSONArray bookdataJSONArray = responseJsonObject.getJSONArray("bookdata");
                        // Cleared before the overdue check, so a fine from an earlier load does
                        // not carry over once the book is returned or no longer overdue. A parse
                        // failure further down also leaves it at 0.
                        latefine=0;
                        final TextView txtViewTitle=findViewById(R.id.txtViewTitle);
                        txtViewTitle.setText(bookdataJSONArray.getJSONObject(0).getString("title"));
                        final TextView txtViewAuthor=findViewById(R.id.txtViewAuthor);
                        txtViewAuthor.setText("- "+bookdataJSONArray.getJSONObject(0).getString("author"));
                        final String issuedto=bookdataJSONArray.getJSONObject(0).getString("issuedto");
                        // Without the "IssueBookFunction" permission, both the issue buttons and
                        // the issued-to panel stay hidden, whatever the book's state.
                        if(activityaccesslist.contains("IssueBookFunction")){
                            // issuedto is compared as a string. When it is not "0", the same value
                            // is passed as the teacher or student id in the click listener below.
                            if(issuedto.equals("0")){
                                // book not issued to anyone
                                findViewById(R.id.linearLayoutIssuedTo).setVisibility(View.GONE);
                                findViewById(R.id.linearLayoutIssueTo).setVisibility(View.VISIBLE);
                            }
                            else{
                                // book issued to someone
                                findViewById(R.id.linearLayoutIssuedTo).setVisibility(View.VISIBLE);
                                findViewById(R.id.linearLayoutIssueTo).setVisibility(View.GONE);
                                final TextView txtViewIssueDate=findViewById(R.id.txtViewIssueDate);
                                // Unlike the book fields, the issue fields (issuedate, returndate,
                                // delay, latefine, role, issuedname) are read from the top-level
                                // response object, not from bookdata element 0.
                                txtViewIssueDate.setText(responseJsonObject.getString("issuedate"));
                                final TextView txtViewReturnDate=findViewById(R.id.txtViewReturnDate);
                                txtViewReturnDate.setText(responseJsonObject.getString("returndate"));
                                // Only a positive delay marks the return date red and loads the
                                // fine; a delay of 0 leaves latefine at the 0 set above.
                                if(responseJsonObject.getInt("delay")>0) {
                                    txtViewReturnDate.setTextColor(Color.RED);
                                    latefine=responseJsonObject.getInt("latefine");
                                }
                                final String role=responseJsonObject.getString("role");
                                final TextView txtViewIssuedName=findViewById(R.id.txtViewIssuedName);
                                // The literal "API_ERROR" in issuedname is replaced by the
                                // inactive-user text; any other value is shown as received.
                                if (responseJsonObject.getString("issuedname").equals("API_ERROR")){
                                    txtViewIssuedName.setText(getString(R.string.inactiveuser));
                                }
                                else{
                                    txtViewIssuedName.setText(responseJsonObject.getString("issuedname"));
                                }

                                final TextView txtViewIssuedNameType=findViewById(R.id.txtViewIssuedNameType);
                                // Only the exact string "STAFF" selects the teacher label and
                                // TeacherDetailsActivity; every other role value is treated as a
                                // student.
                                if(role.equals("STAFF")) {
                                    txtViewIssuedNameType.setText(getString(R.string.teachername));
                                }
                                else{
                                    txtViewIssuedNameType.setText(getString(R.string.studentname));
                                }

                                final LinearLayout linearLayoutIssedToName=findViewById(R.id.linearLayoutIssedToName);
                                // The listener captures role and issuedto from this response. Each
                                // refresh sets a new listener, replacing the one from the previous
                                // load.
                                linearLayoutIssedToName.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(role.equals("STAFF")) {
                                            outIntent = new Intent(BookDetailsActivity.this, TeacherDetailsActivity.class);
                                            outIntent.putExtra("teacherid", issuedto);
                                        }
                                        else{
                                            outIntent = new Intent(BookDetailsActivity.this, StudentDetailsActivity.class);
                                            outIntent.putExtra("studentid", issuedto);
                                        }
                                        outIntent.putExtra("apikey", apikey);
                                        startActivity(outIntent);
                                    }
                                });
                            }
                        }
                        else{
                            findViewById(R.id.linearLayoutIssuedTo).setVisibility(View.GONE);
                            findViewById(R.id.linearLayoutIssueTo).setVisibility(View.GONE);
                        }

                        // The remaining book fields are copied as strings from element 0. A
                        // missing key throws into the catch, leaving the views set before it
                        // already updated and the later ones unchanged.
                        final TextView txtViewAccessionNo=findViewById(R.id.txtViewAccessionNo);
                        txtViewAccessionNo.setText(bookdataJSONArray.getJSONObject(0).getString("accessionno"));
                        final TextView txtViewRackID=findViewById(R.id.txtViewRackID);
                        txtViewRackID.setText(bookdataJSONArray.getJSONObject(0).getString("rackid"));
                        final TextView txtViewVolume=findViewById(R.id.txtViewVolume);
                        txtViewVolume.setText(bookdataJSONArray.getJSONObject(0).getString("volume"));
                        final TextView txtViewEdition=findViewById(R.id.txtViewEdition);
                        txtViewEdition.setText(bookdataJSONArray.getJSONObject(0).getString("edition"));
                        final TextView txtViewPart=findViewById(R.id.txtViewPart);
                        txtViewPart.setText(bookdataJSONArray.getJSONObject(0).getString("part"));
                        final TextView txtViewPages=findViewById(R.id.txtViewPages);
                        txtViewPages.setText(bookdataJSONArray.getJSONObject(0).getString("pages"));
                        final TextView txtViewPublisher=findViewById(R.id.txtViewPublisher);
                        txtViewPublisher.setText(bookdataJSONArray.getJSONObject(0).getString("publisher"));
                        final TextView txtViewPlaceAndYearOfPublishing=findViewById(R.id.txtViewPlaceAndYearOfPublishing);
                        txtViewPlaceAndYearOfPublishing.setText(bookdataJSONArray.getJSONObject(0).getString("placeyrofpublishing"));
                        final TextView txtViewSeries=findViewById(R.id.txtViewSeries);
                        txtViewSeries.setText(bookdataJSONArray.getJSONObject(0).getString("series"));
                        final TextView txtViewClassificationNo=findViewById(R.id.txtViewClassificationNo);
                        txtViewClassificationNo.setText(bookdataJSONArray.getJSONObject(0).getString("classificationno"));
                        final TextView txtViewBillNo=findViewById(R.id.txtViewBillNo);
                        txtViewBillNo.setText(bookdataJSONArray.getJSONObject(0).getString("billno"));
                        final TextView txtViewBillDate=findViewById(R.id.txtViewBillDate);
                        txtViewBillDate.setText(bookdataJSONArray.getJSONObject(0).getString("billdate"));
                        final TextView txtViewPrice=findViewById(R.id.txtViewPrice);
                        txtViewPrice.setText(bookdataJSONArray.getJSONObject(0).getString("price"));
                        final TextView txtViewSource=findViewById(R.id.txtViewSource);
                        txtViewSource.setText(bookdataJSONArray.getJSONObject(0).getString("source"));
                        final TextView txtViewRemark=findViewById(R.id.txtViewRemark);
                        txtViewRemark.setText(bookdataJSONArray.getJSONObject(0).getString("remark"));
                    }
                    else if(success==999){
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        // Same handling as the session check in onCreate: close this task's
                        // activities and open the login screen.
                        finishAffinity();
                        Intent intent=new Intent(BookDetailsActivity.this,LoginActivity.class);
                        startActivity(intent);
                    }
                    else {
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Timeouts and missing connections get their own message; any other Volley error
                // shows the general error.
                if (error instanceof TimeoutError){
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError){
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as the form-encoded POST body; the same four fields are sent
                // by dbReturnBook.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                params.put("bookid",bookid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/x-www-form-urlencoded");
                return headers;
            }
        };
        // 15000 ms timeout with 0 retries gives exactly one attempt, so the backoff multiplier has
        // no effect. A server slower than 15 s produces a TimeoutError and the unstable-connection
        // message.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Marks the book returned on the server with the same four fields as the details request; no
     * fine amount is sent. It is reached only from the confirm dialog, that is, when latefine is
     * 0.
     */
    public void dbReturnBook(){
        final ProgressDialog progressDialog = new ProgressDialog(BookDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue requestQueue = getBookRequestQueue();
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"library/returnBook_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try{
                    final JSONObject responseJsonObject=new JSONObject(response.toString());
                    int success=responseJsonObject.getInt("success");
                    if(success == 1){
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.bookreturned),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
                        // On success it starts a new copy of this screen with the same extras and
                        // finishes this one. onResume in the new instance then reloads the
                        // details, showing the book as no longer issued.
                        outIntent=new Intent(BookDetailsActivity.this,BookDetailsActivity.class);
                        outIntent.putExtra("apikey",apikey);
                        outIntent.putExtra("bookid",bookid);
                        startActivity(outIntent);
                        finish();
                    }
                    else if(success==999){
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        finishAffinity();
                        Intent intent=new Intent(BookDetailsActivity.this,LoginActivity.class);
                        startActivity(intent);
                    }
                    else {
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // As in dbBookDetails, other error types show the general error.
                if (error instanceof TimeoutError){
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError){
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                params.put("bookid",bookid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/x-www-form-urlencoded");
                return headers;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The home item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Closes this task's activities and opens the home screen. The role saved in the
            // "Login" preferences picks it: "STAFF" gives HomeActivity, any other value or null
            // gives ParentsHomeActivity. The break then passes the item to the superclass.
            case R.id.action_home:
                finishAffinity();
                Intent intent=new Intent(BookDetailsActivity.this,"STAFF".equals(getSharedPreferences("Login", MODE_PRIVATE).getString("role", null)) ? HomeActivity.class : ParentsHomeActivity.class);
                intent.putExtra("apikey",apikey);
                startActivity(intent);
                break;
            case android.R.id.home:
                // Returns true directly, so the superclass never sees the up event.
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Reloads on every resume, not only after onCreate. Coming back from ReturnBookActivity or
        // a search screen therefore shows the book's current issue state and fine.
        dbBookDetails();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatcher threads, and clearing the field lets
        // getBookRequestQueue build a new one if it is called again.
        if(bookRequestQueue!=null){
            bookRequestQueue.stop();
            bookRequestQueue=null;
        }
        super.onDestroy();
    }
}
