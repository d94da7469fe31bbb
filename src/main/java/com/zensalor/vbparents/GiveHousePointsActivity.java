/*
 * Runs a screen where the user awards house points to one person, whose id and name arrive as
 * intent extras. onCreate reads those extras and the "Login" preferences, checks the session and
 * the activity access list, then calls dbHousePointsCategories. That call fills in the name and
 * house, stores houseid, and loads the category list that the category listeners and onSubmit
 * match against to set presetcategoryflag. onSubmit validates the form and calls
 * dbSubmitHousePoints, which sends houseid and presetcategoryflag, so the categories response
 * should arrive before submitting. Both requests share one lazily built queue that onDestroy
 * stops.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiveHousePointsActivity extends AppCompatActivity {
    //Global data
    String userid = "",apikey ="",restapipath,instituteid, pointsid = "",pointsname ="",language="",houseid = "",
            idtype = "",presetcategoryflag ="N";
    /**
     * Stays empty until the categories response arrives. Until then, every typed category counts
     * as a custom one that needs a points value.
     */
    String categorynames[] = {};
    private RequestQueue requestQueue;

    /**
     * Creates the queue on first use and reuses it for both requests. onDestroy sets it back to
     * null, so a later call would build a new queue.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_give_house_points);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.givehousepointstitle));

        //Get shared data from intent
        Intent intent = getIntent();
        // Any missing extra comes back as null. A null or empty apikey is caught by the session
        // check below.
        pointsid = intent.getStringExtra("pointsid");
        pointsname = intent.getStringExtra("pointsname");
        idtype = intent.getStringExtra("idtype");
        apikey = intent.getStringExtra("apikey");

        //Get data from shared preference
        SharedPreferences sharedpreferences = getSharedPreferences("Login",
                Context.MODE_PRIVATE);
        // Only userid is checked for null. instituteid and restapipath are used as read.
        userid = sharedpreferences.getString("userid", null);
        instituteid = sharedpreferences.getString("instituteid", null);
        restapipath = sharedpreferences.getString("restapipath", null);
        // Falls back to the English locale code when no locale has been saved.
        language = sharedpreferences.getString(GlobalConstants.LOCALE_KEY, GlobalConstants.ENGLISH_LOCALE);

        //Validate session
        //Check if session is valid or not. If invalid proced to login activity
        if(userid == null || apikey == null || "".equals(apikey))
        {
            // Reached when userid or apikey is missing or apikey is empty. The user sees an error,
            // every activity in this task is closed, and the login screen opens.
            new CustomToast().showToast(getApplicationContext(),
                    getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);

            finishAffinity();
            Intent intent1 = new Intent(GiveHousePointsActivity.this, LoginActivity.class);
            startActivity(intent1);
            // Stops onCreate here so no category request is sent for an invalid session.
            return;
        }

        //Check activity access list
        try {
            // The preference holds a JSON array of objects, each with a configvalue. This screen
            // opens only if one of those values equals this class's simple name,
            // "GiveHousePointsActivity".
            ArrayList<String> activityaccesslist = new ArrayList<String>();
            // A missing or malformed list makes this throw. The catch below then treats the user
            // as not authorized.
            JSONArray jArray = new JSONArray(sharedpreferences.getString("activityaccesslist", null));
            for (int j = 0; j < jArray.length(); j++) {
                activityaccesslist.add(jArray.getJSONObject(j).getString("configvalue"));
            }
            if(!activityaccesslist.contains(this.getClass().getSimpleName())){
                new CustomToast().showToast(getApplicationContext(),
                        getString(R.string.notauthorized),
                        GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                // Unlike the session failure, only this screen closes, so the user returns to the
                // previous one.
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(),
                    getString(R.string.notauthorized),
                    GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        //Set student name
        TextView txtViewName = (TextView) findViewById(R.id.txtViewName);
        // Shows the name from the intent right away. A successful categories response replaces it
        // with the server's studentname.
        txtViewName.setText(pointsname);

        //Get house name, categories and category list from API
        dbHousePointsCategories();
    }

    /**
     * Opens the details screen for the same person and passes pointsid on as studentid.
     */
    public void onStudentDetails(View view){
        Intent intent = new Intent(GiveHousePointsActivity.this, StudentDetailsActivity.class);
        intent.putExtra("studentid", pointsid);
        intent.putExtra("studentname", pointsname);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }

    /**
     * Works the flag out again from the current text, because a typed category may never have
     * fired the item click or focus listeners.
     */
    public void onSubmit(View view){
        //Handle submission
        //Get views
        AutoCompleteTextView txtViewCategory = (AutoCompleteTextView) findViewById(R.id.txtViewCategory);
        // Matching is exact and case sensitive against the loaded names. For example, "homework"
        // does not match "Homework".
        List<String> categorynameslist = Arrays.asList(categorynames);
        EditText editTxtPoints = findViewById(R.id.editTxtPoints);

        //If category selected does not exist in category items then
        //user needs to provide points value
        //Points should be mandatory in this case
        //If category exists, then points values is fetched automatically from server
        if (categorynameslist.contains(txtViewCategory.getText().toString())){
            // For a preset category the server supplies the points, so any typed value is cleared
            // and points is sent as "".
            editTxtPoints.setText("");
            editTxtPoints.setHint(getString(R.string.autopoints));
            presetcategoryflag = "Y";
        }
        else
        {
            editTxtPoints.setHint(getString(R.string.enterpoints));
            presetcategoryflag = "N";
        }

        //Check for empty fields.
        //Category is mandatory in any case
        //Points is mandatory
        //If presetcategoryflag = Y, then no need to capture points value as it will be automatically
        //fetched from the server
        //If presetcategoryflag = N, then capture points value from user and this value is
        //mandatory
        if (txtViewCategory.getText().toString().equals("") || (presetcategoryflag.equals("N") && editTxtPoints.getText().toString().equals(""))){
            // Category is always required, and points only when the flag is "N". For example, an
            // unlisted "Sports Day" with empty points ends here, while "Sports Day" with "5" is
            // submitted.
            new CustomToast().showToast(getApplicationContext(),
                    getString(R.string.categorypointsmandatory), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT, Gravity.CENTER);
        }
        else{
            dbSubmitHousePoints();
        }
    }

    /**
     * Sends one POST that returns the person's name, house and category list. On success it also
     * attaches the dropdown, item and focus listeners that keep presetcategoryflag in step with
     * the category text.
     */
    public void dbHousePointsCategories(){
        //Progress Dialog boxes
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading));
        // The dialog is dismissed in both the response and the error listener.
        progress.show();

        //Request to server
        RequestQueue requestQueue = getRequestQueue();
        StringRequest postRequest = new StringRequest(Request.Method.POST,restapipath + "housesystem/getHousePointCategories_v1.php",
                //Response Listener
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // response
                        progress.dismiss();
                        // Declared final so the anonymous listeners created below can use it.
                        final AutoCompleteTextView txtViewCategory = (AutoCompleteTextView) findViewById(R.id.txtViewCategory);
                        ImageView imgCategoryArrow = (ImageView) findViewById(R.id.imgCategoryArrow);

                        //List to store category names
                        ArrayList<String> arraylist = new ArrayList<String>();

                        try {
                            JSONObject jObject = new JSONObject(response.toString());
                            int success = jObject.getInt("success");
                            // Status codes: 1 means success. 2 means the id was not found and the
                            // screen closes. 999 means the session is invalid and the login screen
                            // opens. Any other value shows a generic error.
                            if(success == 1)
                            {
                                //Set student name
                                TextView txtViewName = (TextView) findViewById(R.id.txtViewName);
                                txtViewName.setText(jObject.getString("studentname"));

                                //Set house name
                                TextView txtViewHouseName = (TextView) findViewById(R.id.txtViewHouseName);
                                txtViewHouseName.setText(getString(R.string.house) + ": " + jObject.getString("housename"));

                                // Kept for dbSubmitHousePoints, which sends it with every
                                // submission.
                                houseid = jObject.getString("houseid");

                                //Populate auto complete text view
                                JSONArray jArray = jObject.getJSONArray("categorylist");
                                for (int i = 0; i < jArray.length(); i++) {
                                    arraylist.add(jArray.getJSONObject(i).getString("categoryname"));
                                }

                                //Convert ArrayList to String array for AutoCompleteTextView adapter
                                categorynames = new String[arraylist.size()];
                                categorynames = arraylist.toArray(categorynames);
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.layout_autocomplete, categorynames);
                                txtViewCategory.setAdapter(adapter);

                                // The arrow opens the full category list and clears any points
                                // already typed.
                                imgCategoryArrow.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        txtViewCategory.showDropDown();
                                        EditText editTxtPoints = findViewById(R.id.editTxtPoints);
                                        editTxtPoints.setText("");
                                    }
                                });

                                // Picking a listed category makes the points field read only by
                                // removing its key listener and sets the flag to "Y". Otherwise
                                // the field again accepts signed whole numbers such as -3, and the
                                // flag is "N".
                                txtViewCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        List<String> categorynameslist = Arrays.asList(categorynames);
                                        EditText editTxtPoints = findViewById(R.id.editTxtPoints);
                                        editTxtPoints.setText("");
                                        if (categorynameslist.contains(txtViewCategory.getText().toString())){
                                            editTxtPoints.setKeyListener(null);
                                            editTxtPoints.setHint(getString(R.string.autopoints));
                                            presetcategoryflag = "Y";
                                        }
                                        else
                                        {
                                            editTxtPoints.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                                            editTxtPoints.setHint(getString(R.string.enterpoints));
                                            presetcategoryflag = "N";
                                        }
                                    }
                                });

                                // Runs on both gaining and losing focus, so each focus change
                                // clears the points field and works the flag out again.
                                txtViewCategory.setOnFocusChangeListener(new View.OnFocusChangeListener()
                                {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus)
                                    {
                                        List<String> categorynameslist = Arrays.asList(categorynames);
                                        EditText editTxtPoints = findViewById(R.id.editTxtPoints);
                                        editTxtPoints.setText("");
                                        if (categorynameslist.contains(txtViewCategory.getText().toString())){
                                            editTxtPoints.setKeyListener(null);
                                            editTxtPoints.setHint(getString(R.string.autopoints));
                                            presetcategoryflag = "Y";
                                        }
                                        else
                                        {
                                            editTxtPoints.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                                            editTxtPoints.setHint(getString(R.string.enterpoints));
                                            presetcategoryflag = "N";
                                        }
                                    }
                                });
                            }
                            else if(success == 2)
                            {
                                new CustomToast().showToast(getApplicationContext(),
                                        getString(R.string.idnotfound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT, Gravity.CENTER);
                                // The person cannot be found, so the screen closes after the
                                // message.
                                finish();
                            }
                            else if(success == 999)
                            {
                                new CustomToast().showToast(getApplicationContext(),
                                        getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);

                                // Same handling as the session check in onCreate: this task's
                                // activities close and login opens.
                                finishAffinity();
                                Intent intent = new Intent(GiveHousePointsActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                            else
                            {
                                //Unknown error
                                new CustomToast().showToast(getApplicationContext(),
                                        getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            // Reached on a body that is not JSON or lacks a required key, such as
                            // success or categorylist.
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(),
                                    getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                //Error Listener
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        progress.dismiss();
                        // Timeouts and missing connectivity get their own messages. Every other
                        // failure shows the generic error.
                        if(error instanceof TimeoutError){
                            new CustomToast().showToast(getApplicationContext(),
                                    getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if(error instanceof NoConnectionError){
                            new CustomToast().showToast(getApplicationContext(),
                                    getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(),
                                    getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }

                }
        ) {

            // Volley reads these when it builds the form body, so the field values at send time
            // are the ones used.
            @Override
            protected Map<String, String> getParams()
            {
                // the POST parameters:
                Map<String, String> params = new HashMap<>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("language", language);
                // idtype and pointsid together tell the server whose house and name to return.
                params.put("idtype", idtype);
                params.put("pointsid", pointsid);

                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                // Marks the body as a URL-encoded form, which matches how getParams is sent.
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };

        //Retry policy - 15 second timeout, no retries
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                15*1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Runs asynchronously. With the 15 second timeout and no retries, one slow reply goes to
        // the TimeoutError branch.
        requestQueue.add(postRequest);
    }

    /**
     * Sends the chosen category and points for the person and the stored houseid. On success it
     * clears the form so another award can be entered.
     */
    public void dbSubmitHousePoints(){
        //Progress Dialog boxes
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading));
        progress.show();

        //Request to server
        RequestQueue requestQueue = getRequestQueue();
        StringRequest postRequest = new StringRequest(Request.Method.POST,restapipath + "housesystem/submitHousePoints_v1.php",
                //Response Listener
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // response
                        progress.dismiss();
                        try {
                            JSONObject jObject = new JSONObject(response.toString());
                            int success = jObject.getInt("success");
                            // Only 1 and 999 have special handling here. Any other code shows the
                            // generic error.
                            if(success == 1)
                            {
                                new CustomToast().showToast(getApplicationContext(),
                                        getString(R.string.pointssubmitted), GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT, Gravity.CENTER);

                                //Clear fields
                                AutoCompleteTextView txtViewCategory = (AutoCompleteTextView) findViewById(R.id.txtViewCategory);
                                // Clearing the text leaves no category matched until the user
                                // picks or types one again.
                                txtViewCategory.setText("");
                                EditText editTxtPoints = findViewById(R.id.editTxtPoints);
                                editTxtPoints.setText("");
                                // The hint is cleared as well and comes back on the next category
                                // pick or submit.
                                editTxtPoints.setHint("");
                            }
                            else if(success == 999)
                            {
                                new CustomToast().showToast(getApplicationContext(),
                                        getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);

                                // Same handling as the session check in onCreate.
                                finishAffinity();
                                Intent intent = new Intent(GiveHousePointsActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                            else
                            {
                                //Unknown error
                                new CustomToast().showToast(getApplicationContext(),
                                        getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            // Reached when the reply cannot be parsed or has no success key.
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(),
                                    getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                //Error Listener
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        progress.dismiss();
                        // Maps errors to the same messages as the categories request.
                        if(error instanceof TimeoutError){
                            new CustomToast().showToast(getApplicationContext(),
                                    getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if(error instanceof NoConnectionError){
                            new CustomToast().showToast(getApplicationContext(),
                                    getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(),
                                    getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams()
            {
                // the POST parameters:
                Map<String, String> params = new HashMap<>();
                // Reads the views when the body is built, not when onSubmit ran.
                AutoCompleteTextView txtViewCategory = (AutoCompleteTextView) findViewById(R.id.txtViewCategory);
                String category = txtViewCategory.getText().toString();
                EditText editTxtPoints = findViewById(R.id.editTxtPoints);
                String points = editTxtPoints.getText().toString();

                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("pointsid", pointsid);
                // The category name travels as description. When presetcategoryflag is "Y", points
                // is "" and the server supplies the value.
                params.put("description", category);
                params.put("points", points);
                params.put("presetcategoryflag", presetcategoryflag);
                params.put("language",language);
                // This is "" if the categories request never succeeded.
                params.put("houseid", houseid);

                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };

        //Retry policy - 15 second timeout, no retries
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                15*1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // No retries, so a timed-out submission is not sent again automatically.
        requestQueue.add(postRequest);
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers, so no more requests go out after the screen is
        // destroyed.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Up navigation just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        //Home button press from title bar
        if (id == R.id.action_home) {
            // Closes every activity in this task and opens the home screen, passing apikey along.
            finishAffinity();
            Intent intent = new Intent(GiveHousePointsActivity.this, HomeActivity.class);
            intent.putExtra("apikey", apikey);
            startActivity(intent);
        }

        // Home and other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
