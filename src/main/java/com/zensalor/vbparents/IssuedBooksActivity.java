/*
 * Shows the current user's issued books and overdue books as two searchable dropdowns, with data
 * fetched from the server. onCreate checks the session: the user id comes from the "Login"
 * preferences and the apikey from the launching intent. It then checks the access list stored in
 * the same preferences and only after that calls dbGetIssuedBooks. That method posts a form
 * request through a Volley queue created on first use. The reply handler fills each
 * AutoCompleteTextView with book detail strings and keeps parallel id arrays, so a picked row
 * opens BookDetailsActivity with the matching book id.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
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

public class IssuedBooksActivity extends AppCompatActivity {

    /**
     * inIntent keeps the launching intent; outIntent is rebuilt for every book-details launch from
     * either dropdown.
     */
    Intent inIntent,outIntent;
    /**
     * instituteid, userid and restapipath come from preferences in onCreate and apikey from the
     * intent; all four are used by the request, where restapipath prefixes the endpoint URL.
     */
    String instituteid, userid = "",apikey ="",restapipath;
    /**
     * Read from the "booksearchtype" extra; it picks the title and extra access rule in onCreate
     * and is forwarded to the server unchanged as the "booksearchtype" parameter.
     */
    String bookSearchType = "";
    /**
     * Filled in onCreate with the "configvalue" of each stored access entry; membership of a name
     * here decides whether this screen or a function may be used.
     */
    ArrayList<String> activityaccesslist = new ArrayList<String>();
    /**
     * Created lazily by getRequestQueue and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issued_books);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        bookSearchType = inIntent.getStringExtra("booksearchtype");

        //SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Null defaults make a missing stored user id fail the session check below.
        userid = sharedPreferences.getString("userid", null);
        instituteid = sharedPreferences.getString("instituteid",null);
        restapipath = sharedPreferences.getString("restapipath",null);
        // The session is invalid when no user id is stored or the passed apikey is missing or
        // empty. The user is then sent back to login with the task cleared.
        if(userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            // finishAffinity closes this activity and those below it in the task before login
            // starts, so back cannot return to a screen of the rejected session.
            finishAffinity();
            startActivity(new Intent(IssuedBooksActivity.this, LoginActivity.class));
            return;
        }
        try {
            //Activity Access Authentication
            JSONArray activityAccessJsonArray = new JSONArray(sharedPreferences.getString("activityaccesslist", null));
            for (int i = 0; i < activityAccessJsonArray.length(); i ++) {
                activityaccesslist.add(activityAccessJsonArray.getJSONObject(i).getString("configvalue"));
            }
            // The required entry is this class's simple name, "IssuedBooksActivity", so renaming
            // the class changes which access entry grants the screen.
            if(!activityaccesslist.contains(getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        // "booksearchtypeissued" also requires the "IssueBookFunction" entry, while
        // "booksearchtypeissuedtome" needs nothing more; any other value keeps the default title
        // and still loads.
        switch (bookSearchType) {
            case "booksearchtypeissued":
                if(!activityaccesslist.contains("IssueBookFunction")) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    finish();
                    return;
                }
                setTitle(getString(R.string.issuedbookstitle));
                break;
            case "booksearchtypeissuedtome":
                setTitle(getString(R.string.issuedtometitle));
                break;
        }

        // Reached only after all checks pass, because each rejecting branch above returns first.
        dbGetIssuedBooks();
    }

    /**
     * Posts userid, apikey, instituteid and booksearchtype to getIssuedBooks_v1.php and builds
     * both dropdowns from the reply. The reply's "success" code picks the outcome: 1 fills both
     * lists, 2 shows zero books, 999 sends the user to login, and any other value shows the fatal
     * error. A progress dialog stays up until one of the two listeners runs.
     */
    public void dbGetIssuedBooks() {
        final ProgressDialog progressDialog = new ProgressDialog(IssuedBooksActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        RequestQueue queue = getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.POST,restapipath+"library/getIssuedBooks_v1.php", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                // Dismissed before parsing, so the dialog closes even if the reply is malformed
                // and the catch below shows the fatal error.
                progressDialog.dismiss();
                // Looked up before the try so that both the full-list case and the empty case can
                // set hints on the same views.
                final AutoCompleteTextView txtViewBookDetails = (AutoCompleteTextView)findViewById(R.id.txtViewBookDetails);
                final ImageView bookDetailsArrow = (ImageView)findViewById(R.id.imgBookDetailsArrow);
                final AutoCompleteTextView txtViewOverdueBookDetails = (AutoCompleteTextView)findViewById(R.id.txtViewOverdueBookDetails);
                final ImageView overdueBookDetailsArrow = (ImageView)findViewById(R.id.imgOverdueBookDetailsArrow);
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // getInt throws when "success" is missing or not a number, which ends in the
                    // catch with the fatal error.
                    int success = jsonObject.getInt("success");
                    switch (success) {
                        case 1:
                            //Retrieve Issued Book Details JSON Array
                            JSONArray issuedBookDetailsJSONArray = jsonObject.getJSONArray("issuedbookdetailslist");
                            // bookid and bookdetails are parallel arrays: entry i of one belongs
                            // to entry i of the other. The adapter only shows the detail text, so
                            // the click handler finds the id again by matching that text.
                            final String[] bookid = new String[issuedBookDetailsJSONArray.length()];
                            final String[] bookdetails = new String[issuedBookDetailsJSONArray.length()];
                            for(int i = 0; i < issuedBookDetailsJSONArray.length(); i++) {
                                bookid[i] = issuedBookDetailsJSONArray.getJSONObject(i).getString("bookid");
                                bookdetails[i] = issuedBookDetailsJSONArray.getJSONObject(i).getString("bookdetails");
                            }
                            // The hint shows the count, e.g. a list of 3 entries formats
                            // booksfound with 3.
                            txtViewBookDetails.setHint(getString(R.string.booksfound,issuedBookDetailsJSONArray.length()));
                            // Each row uses layout_autocomplete, and the adapter filters its rows
                            // against the text typed into the field.
                            ArrayAdapter<String> bookdetailsadapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.layout_autocomplete,bookdetails);
                            txtViewBookDetails.setAdapter(bookdetailsadapter);

                            //Show the dropdown when the field is clicked
                            txtViewBookDetails.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    txtViewBookDetails.showDropDown();
                                }
                            });

                            //Show the dropdown when the arrow is clicked
                            bookDetailsArrow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    txtViewBookDetails.showDropDown();
                                }
                            });

                            txtViewBookDetails.setOnItemClickListener(new AdapterView.OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                                {
                                    Object item = adapterView.getItemAtPosition(i);
                                    if (item != null)
                                    {
                                        // Linear search by text: the first entry whose details
                                        // equal the picked row wins, so two books with identical
                                        // detail text both resolve to the first one's id. With
                                        // entries ("7","A") and ("9","B"), picking "B" stops at
                                        // index 1 and sends bookid "9".
                                        int index = 0;
                                        while (index < bookid.length) {
                                            if (bookdetails[index].equals(item.toString())) {
                                                break;
                                            }
                                            index++;
                                        }
                                        //Clear the selection text

                                        txtViewBookDetails.setText("");

                                        //Open the Book Details Activity
                                        outIntent = new Intent(IssuedBooksActivity.this, BookDetailsActivity.class);
                                        outIntent.putExtra("apikey", apikey);
                                        outIntent.putExtra("bookid",bookid[index]);
                                        startActivity(outIntent);
                                    }
                                }
                            });

                            //Overdue Book Details
                            //Retrieve Overdue Book Details JSON Array
                            JSONArray overdueBookDetailsJSONArray = jsonObject.getJSONArray("overduebookdetailslist");
                            // Same parallel-array scheme as the issued list, with the id found by
                            // matching the overdue detail text.
                            final String[] overduebookid = new String[overdueBookDetailsJSONArray.length()];
                            final String[] overduebookdetails = new String[overdueBookDetailsJSONArray.length()];
                            for(int i = 0; i < overdueBookDetailsJSONArray.length(); i++) {
                                overduebookid[i] = overdueBookDetailsJSONArray.getJSONObject(i).getString("bookid");
                                overduebookdetails[i] = overdueBookDetailsJSONArray.getJSONObject(i).getString("bookdetails");
                            }
                            txtViewOverdueBookDetails.setHint(getString(R.string.booksfound,overdueBookDetailsJSONArray.length()));
                            ArrayAdapter<String> overdueadapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.layout_autocomplete,overduebookdetails);
                            txtViewOverdueBookDetails.setAdapter(overdueadapter);

                            //Show the dropdown when the field is clicked
                            txtViewOverdueBookDetails.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    txtViewOverdueBookDetails.showDropDown();
                                }
                            });

                            //Show the dropdown when the arrow is clicked
                            overdueBookDetailsArrow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    txtViewOverdueBookDetails.showDropDown();
                                }
                            });

                            txtViewOverdueBookDetails.setOnItemClickListener(new AdapterView.OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                                {
                                    Object item = adapterView.getItemAtPosition(i);
                                    if (item != null)
                                    {
                                        int index = 0;
                                        while (index < overduebookid.length) {
                                            if (overduebookdetails[index].equals(item.toString())) {
                                                break;
                                            }
                                            index++;
                                        }
                                        //Clear the selection text

                                        txtViewOverdueBookDetails.setText("");

                                        //Open the Book Details Activity
                                        outIntent = new Intent(IssuedBooksActivity.this, BookDetailsActivity.class);
                                        outIntent.putExtra("apikey", apikey);
                                        outIntent.putExtra("bookid",overduebookid[index]);
                                        startActivity(outIntent);
                                    }
                                }
                            });


                            //Issued Book Details Toast
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.booksfound,issuedBookDetailsJSONArray.length()),GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                            break;
                        // Code 2 means no books: both hints show zero and no adapter is set, so
                        // neither field offers rows.
                        case 2:
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.booksfound,0),GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                            txtViewBookDetails.setHint(getString(R.string.booksfound,0));
                            txtViewOverdueBookDetails.setHint(getString(R.string.booksfound,0));
                            break;
                        // The server rejected the session; it is handled like the failed check in
                        // onCreate.
                        case 999:
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finishAffinity();
                            startActivity(new Intent(IssuedBooksActivity.this, LoginActivity.class));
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
                        // Only timeouts and missing connections close the screen. Any other Volley
                        // error shows the fatal error and leaves the fields empty.
                        if(error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            IssuedBooksActivity.this.finish();
                        }
                        else if(error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            IssuedBooksActivity.this.finish();
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }
        )
        {
            // Sent as the form body of the POST; the same four values go with every call.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid",instituteid);
                params.put("booksearchtype", bookSearchType);
                return params;
            }

            // Declares form encoding to match how Volley encodes the map from getParams.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // 15000 ms timeout with 0 retries: a slow server gives one TimeoutError after about 15
        // seconds, which closes the screen through the error listener.
        sr.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }

    /**
     * Created on first call and reused afterwards, so one queue serves every request this activity
     * instance sends.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(IssuedBooksActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Stopping the queue halts its dispatch threads once the activity is gone.
            requestQueue.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu supplies the action_home item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes only this screen and returns true without calling super.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                // Clears the whole task and starts the home screen with the current apikey, then the
                // break falls through to super.
                finishAffinity();
                // A stored role of "STAFF" opens HomeActivity; any other or missing role opens
                // ParentsHomeActivity.
                Intent mainActivityIntent =  new Intent(IssuedBooksActivity.this, "STAFF".equals(getSharedPreferences("Login", MODE_PRIVATE).getString("role", null)) ? HomeActivity.class : ParentsHomeActivity.class);
                mainActivityIntent.putExtra("apikey", apikey);
                startActivity(mainActivityIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }


}
