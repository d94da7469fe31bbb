/*
 * Screen that offers a parent three location views: the student's own position, the student's bus,
 * and every bus. onCreate checks the session first. It takes the apikey from the launching intent
 * and the user, institute and server base path from the "Login" preferences. It then checks that
 * this screen's class name appears in the stored access list. Each button handler forwards the
 * apikey to the next screen, and the student view also gets the stored user id and name. Only the
 * student-bus button contacts the server first, through dbStudentLocationID, and the reply decides
 * whether the map opens.
 */
package com.zensalor.vbparents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParentsLocationTrackingMenuActivity extends AppCompatActivity {

    /**
     * All are set in onCreate and read by the button handlers, the request and the title-bar menu.
     * The apikey comes from the intent and the rest come from the "Login" preferences.
     */
    String userid = "", username, instituteid, apikey = "", restapipath;
    Intent inIntent, outIntent;
    /**
     * Created lazily by dbStudentLocationID, then stopped and cleared in onDestroy.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parents_location_tracking_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.locationtitle));
        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = sharedpreferences.getString("userid", null);
        username = sharedpreferences.getString("username", null);
        instituteid = sharedpreferences.getString("instituteid", null);
        restapipath = sharedpreferences.getString("restapipath", null);
        // A missing stored userid or a missing or empty apikey ends the session. finishAffinity
        // clears this task before the login screen is opened.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(ParentsLocationTrackingMenuActivity.this, LoginActivity.class));
            return;
        }
        // The stored access list is a JSON array of objects whose "configvalue" entries are screen
        // class names. This screen stays open only if one entry equals
        // "ParentsLocationTrackingMenuActivity", the simple name of this class. Any exception
        // while parsing, such as a malformed list or an entry without "configvalue", is handled
        // the same way as a denied screen.
        try {
            List<String> activityaccesslist = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(sharedpreferences.getString("activityaccesslist", null));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject=jsonArray.getJSONObject(i);
                activityaccesslist.add(jsonObject.getString("configvalue"));
            }
            if (!activityaccesslist.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                // finish only asks for the close. onCreate then ends, because no code follows the
                // check.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }

    }

    /**
     * Opens the single-student tracker for the logged-in user, passing the stored userid as
     * "studentid" and the stored username as "studentname".
     */
    public void onStudentLocation(View view) {
        Intent outIntent = new Intent(ParentsLocationTrackingMenuActivity.this, StudentTrackerActivity.class);
        outIntent.putExtra("studentid", userid);
        outIntent.putExtra("studentname", username);
        outIntent.putExtra("apikey", apikey);
        startActivity(outIntent);
    }

    /**
     * Unlike the other two buttons, this one opens no screen until the server has supplied the
     * location id.
     */
    public void onStudentBusTracking(View view) {
        dbStudentLocationID();
    }

    /**
     * Opens the all-buses tracker, passing on only the apikey.
     */
    public void onTrackAllBuses(View view) {
        Intent outIntent = new Intent(ParentsLocationTrackingMenuActivity.this, BusTrackingActivity.class);
        outIntent.putExtra("apikey", apikey);
        startActivity(outIntent);
    }

    /**
     * Asks the server for the student's bus location id. Reply "success": 1 opens the map with the
     * returned "locationid", 2 means the student is not registered for a bus, 999 sends the user
     * to login, and any other value shows a fatal error, as does a reply that is not valid JSON.
     */
    public void dbStudentLocationID() {
        // One request queue is created on the first call and reused afterwards.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        // The relative script path is appended directly to restapipath, so the stored base path
        // must end with a separator.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "tracking/getStudentLocationID_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // A reply that parses but has no integer "success" field also throws
                            // here, which leads to the fatal-error toast.
                            JSONObject object = new JSONObject(response.toString());
                            int success = object.getInt("success");

                            // VALIDATION
                            if (success == 1) {
                                Intent outIntent = new Intent(getApplicationContext(), MapsActivity.class);
                                outIntent.putExtra("apikey", apikey);
                                // If the reply lacks "locationid", getString throws before
                                // startActivity. The map then does not open and the fatal-error
                                // toast is shown instead.
                                outIntent.putExtra("locationid", object.getString("locationid"));
                                startActivity(outIntent);
                            } else if (success == 2) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.studentnotregisteredforbus), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                            } else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                // Same session handling as in onCreate: the task is cleared first,
                                // then the login screen is shown.
                                finishAffinity();
                                startActivity(new Intent(ParentsLocationTrackingMenuActivity.this, LoginActivity.class));
                            } else {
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

                        // Timeout and no-connection errors also close this menu. Other Volley
                        // errors show a fatal error and leave the screen open.
                        if (error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                        else if (error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> map = new HashMap<>();
                map.put("userid", userid);
                map.put("apikey", apikey);
                map.put("instituteid", instituteid);

                return map;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> map = new HashMap<>();
                map.put("Content-Type", "application/x-www-form-urlencoded");
                return map;
            }
        };
        // Makes a single attempt with a 15000 ms timeout and zero retries. A slow server therefore
        // produces a TimeoutError after about 15 seconds, and the error listener closes this menu.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            // Stopping the queue halts its dispatchers. Setting the field to null means a later
            // call to dbStudentLocationID builds a new queue instead of reusing the stopped one.
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            // Home icon: finishAffinity removes every screen in this task, then the parent home
            // screen starts fresh with the apikey. The break falls through to the superclass
            // handler.
            case R.id.action_home:
                finishAffinity();
                Intent outIntent = new Intent(ParentsLocationTrackingMenuActivity.this, ParentsHomeActivity.class);
                outIntent.putExtra("apikey", apikey);
                startActivity(outIntent);
                break;
            // The up arrow enabled in onCreate just closes this screen, returning to whichever
            // screen opened it.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
