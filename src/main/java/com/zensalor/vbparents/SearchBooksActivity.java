/*
 * Loads the institute's book list from the server as soon as the screen opens, once the session
 * and access checks in onCreate have passed. dbSearchBooks posts the user id, key and institute id
 * to the library search endpoint on a queue it creates and stops after the reply. On success, book
 * description strings fill an autocomplete field, and a parallel array holds the matching book
 * ids. Picking an entry maps its text back to an id and opens the book details screen. Other
 * replies show a zero count, return to login or report an error, and timeouts and lost connections
 * close the screen.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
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

public class SearchBooksActivity extends AppCompatActivity {
    /**
     * userid comes from preferences and apikey from the intent, and either may be null after
     * onCreate reads them.
     */
    String userid="",apikey="";
    /**
     * outIntent is reassigned each time a book is picked.
     */
    Intent inIntent,outIntent;
    String instituteid,restapipath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_books);

        //actionbar
        ActionBar actionBar = getSupportActionBar();
        //set back button
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.searchbookstitle));

        //get the bundle extras
        inIntent=getIntent();
        // The key comes from the launching intent, so the screen that opens this one must pass the
        // "apikey" extra.
        apikey=inIntent.getStringExtra("apikey");

        //extract userdetails from sharedpreference
        SharedPreferences sp = getSharedPreferences("Login", MODE_PRIVATE);
        userid=sp.getString("userid",null);
        instituteid=sp.getString("instituteid",null);
        // restapipath is the server base that endpoint names are appended to with no separator.
        restapipath=sp.getString("restapipath",null);

        //check users session
        if(userid==null || apikey==null || "".equals(apikey))
        {
            // A null userid or a missing or empty apikey clears the task and opens login.
            CustomToast customToast=new CustomToast();
            customToast.showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();

            //redirect to login activity
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        //check users access rights
        try {
            ArrayList<String> activityAccessList = new ArrayList<>();
            // Each element must be an object with a configvalue string. For example,
            // [{"configvalue":"SearchBooksActivity"}] grants this screen.
            JSONArray jsonArray = new JSONArray(sp.getString("activityaccesslist", null));

            for (int i = 0; i < jsonArray.length(); i++) {
                activityAccessList.add(jsonArray.getJSONObject(i).getString("configvalue"));
            }
            // Access is granted by this class's simple name appearing among the stored configvalue
            // strings. A read failure refuses the screen as well.
            if (!activityAccessList.contains(this.getClass().getSimpleName())) {
                CustomToast customToast = new CustomToast();
                customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                // Only this screen closes. A failed session check, by contrast, clears the whole
                // task.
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

        // Loading starts straight from onCreate with no search term. Filtering happens later, on
        // the device, as the user types.
        dbSearchBooks();
    }

    /**
     * Shows a loading dialog and queues one POST. Both listeners dismiss the dialog and stop the
     * queue before handling the result, so each call uses and shuts down its own queue.
     */
    public void dbSearchBooks()
    {
        //progressDialog
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        RequestQueue rq = Volley.newRequestQueue(this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"library/searchBooks_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // The queue is created fresh for each call, so stopping it here ends its
                        // threads once the single request is done.
                        rq.stop();
                        // The views are looked up when the reply arrives and captured by the
                        // listeners attached below.
                        final AutoCompleteTextView txtViewBookDetails=findViewById(R.id.txtViewBookDetails);
                        final ImageView imgBookDetailsArrow=findViewById(R.id.imgBookDetailsArrow);

                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            String bookDetailsArray[];
                            final String bookIdArray[];

                            int status = jsonObject.getInt("success");
                            if (status == 1) {
                                JSONArray jsonArray=jsonObject.getJSONArray("bookdetailslist");

                                // The two arrays are parallel, so position i holds one book's id
                                // and description. For example, bookIdArray[3] is the id for
                                // bookDetailsArray[3].
                                bookDetailsArray=new String[jsonArray.length()];
                                bookIdArray=new String[jsonArray.length()];

                                for(int i=0;i<jsonArray.length();i++) {
                                    bookIdArray[i]=jsonArray.getJSONObject(i).getString("bookid");
                                    bookDetailsArray[i]=jsonArray.getJSONObject(i).getString("bookdetails");
                                }

                                // The hint shows the count formatted into the booksfound string,
                                // for example 12 for a 12-element list.
                                txtViewBookDetails.setHint((getString(R.string.booksfound,jsonArray.length())));

                                // The adapter's filter narrows the dropdown to matching
                                // descriptions as the user types.
                                ArrayAdapter<String> bookDetailsArrayAdapter=new ArrayAdapter<String>(getApplicationContext(),R.layout.layout_autocomplete,bookDetailsArray);
                                txtViewBookDetails.setAdapter(bookDetailsArrayAdapter);

                                // Clicking the field or the arrow image opens the full list
                                // without typing.
                                txtViewBookDetails.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        txtViewBookDetails.showDropDown();
                                    }
                                });

                                imgBookDetailsArrow.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        txtViewBookDetails.showDropDown();
                                    }
                                });
                                //item click pass the value to activity
                                txtViewBookDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        // position counts only within the filtered dropdown, so
                                        // the id is found by matching the chosen text against the
                                        // full array. For example, if only the book at index 7
                                        // matches, position 0 maps to index 7. If two books share
                                        // the same text, the first one wins.
                                        Object item = parent.getItemAtPosition(position);
                                        if (item != null) {
                                            int index = 0;
                                            for (index = 0; index < bookIdArray.length; index++) {
                                                if (bookDetailsArray[index].equals(item.toString())) {
                                                    break;
                                                }
                                            }

                                            // The text is cleared before the details screen
                                            // starts, so the field is empty on return.
                                            txtViewBookDetails.setText("");
                                            outIntent = new Intent(SearchBooksActivity.this, BookDetailsActivity.class);
                                            outIntent.putExtra("apikey", apikey);
                                            outIntent.putExtra("bookid", bookIdArray[index]);
                                            startActivity(outIntent);
                                        }
                                    }
                                });

                                // An info toast repeats the count shown in the hint.
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.booksfound,jsonArray.length()), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);

                            } else {
                                if (status == 2) {
                                    CustomToast customToast = new CustomToast();
                                    customToast.showToast(getApplicationContext(), getString(R.string.booksfound,0), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                    // Status 2 sets the hint to a count of 0 and attaches no
                                    // adapter, so the dropdown has nothing to show.
                                    txtViewBookDetails.setHint((getString(R.string.booksfound,0)));
                                }
                                 else {
                                    if (status == 999) {
                                        CustomToast customToast = new CustomToast();
                                        customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                        // The whole task is closed before login starts, so Back
                                        // cannot return here.
                                        finishAffinity();
                                        startActivity(new Intent(SearchBooksActivity.this, LoginActivity.class));

                                        //error response
                                    } else {
                                        CustomToast customToast = new CustomToast();
                                        customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                    }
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
                progressDialog.dismiss();
                // The queue is stopped on failure too, so each call leaves no running queue
                // behind.
                rq.stop();

                if (error instanceof TimeoutError)
                {
                    CustomToast customToast=new CustomToast();
                    customToast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER );
                    // A timeout closes the screen. An error that is neither a timeout nor a lost
                    // connection shows a message and leaves it open.
                    finish();
                }
                else if(error instanceof NoConnectionError)
                {
                    CustomToast customToast=new CustomToast();
                    customToast.showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER );
                    finish();
                }
                else
                {
                    CustomToast customToast=new CustomToast();
                    customToast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER );
                }
            }
        }){
            // Only the user, key and institute are sent. The request carries no search text.
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);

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

        // 15000 ms timeout with 0 retries, so one attempt is made before the error listener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        rq.add(stringRequest);
    }

    //titlebar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The Up arrow closes only this screen.
        if(id==android.R.id.home)
        {
            finish();
            return true;
        }
        else if(id==R.id.action_home)
        {
            // The task is cleared before the home screen starts, so Back cannot return here.
            finishAffinity();
            // A stored role of exactly "STAFF" opens HomeActivity. Any other value, including a
            // missing role, opens ParentsHomeActivity.
            Intent intent = new Intent(SearchBooksActivity.this,"STAFF".equals(getSharedPreferences("Login", MODE_PRIVATE).getString("role", null)) ? HomeActivity.class : ParentsHomeActivity.class);
            intent.putExtra("apikey",apikey);
            startActivity(intent);
        }

        // After the home branch runs, the superclass result is returned rather than true.
        return super.onOptionsItemSelected(item);
    }
}
