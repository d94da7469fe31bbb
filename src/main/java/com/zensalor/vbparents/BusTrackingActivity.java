/*
 * Lets the user pick a bus from a list fetched from the server and opens a map screen for the
 * chosen one. onCreate checks the session, using stored login preferences plus the apikey intent
 * extra. It then confirms that this class's simple name is in the stored access list before
 * calling dbGetBuses. dbGetBuses posts the user, key and institute to the server and fills an
 * autocomplete field with "locationid - locationname" entries. Choosing an entry sends its
 * locationid and the apikey to MapsActivity. One Volley queue is created on first use and stopped
 * in onDestroy, and the home menu item picks a home screen by the stored role.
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
import android.view.WindowManager;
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

public class BusTrackingActivity extends AppCompatActivity {
    //Common
    String userid = "", apikey = "", role, instituteid, restapipath;

    Intent inIntent;
    /**
     * Shared request queue, null until getRequestQueue first creates it and stopped when the
     * activity is destroyed.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_tracking);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.bustrackingtitle));

        //Intent Data
        inIntent = getIntent();
        // The API key comes only from the launching intent, not from preferences, so every caller
        // must pass it; it is forwarded to MapsActivity and to the home screens.
        apikey = inIntent.getStringExtra("apikey");

        //Session Check
        SharedPreferences preferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = preferences.getString("userid", null);
        // Read only by the home menu item to choose between staff and parent home screens.
        role = preferences.getString("role", null);
        instituteid = preferences.getString("instituteid", null);
        // Base URL that the endpoint path is appended to in dbGetBuses.
        restapipath = preferences.getString("restapipath", null);
        // A missing stored userid or a missing or empty apikey extra is treated as an expired
        // session. The whole task is closed and the login screen is reopened.
        if (userid == null || apikey == null || "".equals(apikey)) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        //Activity Access
        try {
            ArrayList<String> accessList = new ArrayList<>();
            // Any exception while reading or parsing this list lands in the catch below, which
            // closes the screen as not authorized.
            String activityAccessList = preferences.getString("activityaccesslist", null);
            JSONArray jsonArray = new JSONArray(activityAccessList);
            int jsonSize = jsonArray.length();

            for (int i = 0; i < jsonSize; i++) {
                // Each entry is an object whose "configvalue" holds an activity's simple class
                // name; for example [{"configvalue":"BusTrackingActivity"}] grants access to this
                // screen.
                accessList.add(jsonArray.getJSONObject(i).getString("configvalue"));
            }

            // The match uses the runtime simple class name, so renaming the class takes away
            // access unless the server-side list is renamed too.
            if (accessList.contains(this.getClass().getSimpleName())) {

            } else {
                CustomToast customToast = new CustomToast();
                customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        // The request runs asynchronously, so the soft input mode below is set before any response
        // arrives.
        dbGetBuses();
        // Keeps the keyboard hidden on entry so that the autocomplete field does not open it
        // before the list is loaded.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * Shows a progress dialog, posts the session fields to the bus list endpoint and, on success,
     * wires the autocomplete so that a selection opens the map. Every callback path dismisses the
     * dialog first.
     */
    public void dbGetBuses() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // Reuses the lazily created queue, so repeated calls share one queue.
        RequestQueue requestQueue = getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "tracking/getBuses_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                final AutoCompleteTextView txtViewBusNumber = findViewById(R.id.txtViewBusNumber);
                final ImageView imgBusNumberArrow = findViewById(R.id.imgBusNumberArrow);
                final ArrayList<String> arrayList = new ArrayList<>();

                //Reset Buses Autocomplete
                txtViewBusNumber.setText("");
                // The field is reset to an empty adapter before parsing, so a failed or
                // non-success response leaves an empty dropdown instead of stale entries.
                ArrayAdapter<String> noBusArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.layout_autocomplete, GlobalConstants.emptyStringArray);
                txtViewBusNumber.setAdapter(noBusArrayAdapter);

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");

                    if (success == 1) {
                        final JSONArray jsonArray = jsonObject.getJSONArray("buslist");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Builds display strings such as "12 - North Gate" from locationid 12
                            // and locationname "North Gate"; the " - " separator is what the
                            // selection handler splits on.
                            arrayList.add(jsonArray.getJSONObject(i).getString("locationid") + " - " + jsonArray.getJSONObject(i).getString("locationname"));
                        }

                        String[] arrayFinal = arrayList.toArray(new String[arrayList.size()]);
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.layout_autocomplete, arrayFinal);
                        txtViewBusNumber.setAdapter(arrayAdapter);
                        // Tapping the field or the arrow image opens the full list without the
                        // user having to type a filter.
                        txtViewBusNumber.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                txtViewBusNumber.showDropDown();
                            }
                        });
                        imgBusNumberArrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                txtViewBusNumber.showDropDown();
                            }
                        });

                        txtViewBusNumber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                                // Reads the item through the adapter view, so the string returned
                                // is the displayed entry even when the list has been filtered.
                                Object selectedObject = parent.getItemAtPosition(position);
                                if (selectedObject != null) {
                                    // "12 - North Gate" splits into ["12", "North Gate"]; only
                                    // element 0, the locationid, is used, so a name that itself
                                    // contains " - " does not change the id.
                                    String[] locationIdList = selectedObject.toString().split(" - ");
                                    try {
                                        ((AutoCompleteTextView) findViewById(R.id.txtViewBusNumber)).setText("");
                                        //Opening Maps Activity
                                        final Intent intent = new Intent(BusTrackingActivity.this, MapsActivity.class);
                                        // Only the location id and API key are passed; the map
                                        // screen gets no bus name.
                                        intent.putExtra("locationid", locationIdList[0]);
                                        intent.putExtra("apikey", apikey);
                                        BusTrackingActivity.this.startActivity(intent);
                                    } catch (Exception ex) {
                                        final CustomToast customToast = new CustomToast();
                                        customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                    }
                                }
                            }
                        });
                    } else if (success == 2) {
                        CustomToast customToast = new CustomToast();
                        // A success code of 2 means the server returned no buses, so there is
                        // nothing to choose and the screen closes.
                        customToast.showToast(getApplicationContext(), getString(R.string.nobuses), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                        finish();
                    } else if (success == 999) {
                        CustomToast customToast = new CustomToast();
                        customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        // A success code of 999 is the server's invalid-session signal, handled
                        // the same way as the local session check in onCreate.
                        finishAffinity();
                        startActivity(new Intent(BusTrackingActivity.this, LoginActivity.class));
                    } else {
                        CustomToast customToast = new CustomToast();
                        // Any other success code shows a fatal error and leaves the screen open
                        // with an empty list.
                        customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                } catch (Exception ex) {
                    // Malformed JSON or missing keys show a fatal error, and the dropdown stays
                    // empty.
                    ex.printStackTrace();
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and missing connectivity get their own message. Other errors show a
                // fatal error.
                progressDialog.dismiss();

                //Toast Message
                if (error instanceof TimeoutError) {
                    final CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }

                else if (error instanceof NoConnectionError) {
                    final CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }

                else {
                    final CustomToast customToast = new CustomToast();
                    customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley encodes these as the POST form body; the key comes from the intent and
                // the ids from stored preferences.
                final Map<String, String> params = new HashMap<>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map<String, String> headers = new HashMap<>();
                // Declares the body as URL-encoded form data, matching how Volley serializes
                // getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // Sets a 15-second timeout with zero retries, so the POST is never re-sent automatically
        // and a slow server goes straight to the TimeoutError branch.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Creates the queue on the first call and returns the same instance afterwards.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(BusTrackingActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Stops dispatch of any queued or pending request once the screen is gone.
            requestQueue.stop();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow closes this screen and returns to the one below it.
            finish();
            return true;
        } else if (id == R.id.action_home) {
            // Clears the whole task and starts a fresh home screen: "STAFF" goes to HomeActivity,
            // and any other role, including null, goes to ParentsHomeActivity.
            finishAffinity();
            Intent intent;
            if ("STAFF".equals(role)) {
                intent = new Intent(BusTrackingActivity.this, HomeActivity.class);
            } else {
                //PARENT
                intent = new Intent(BusTrackingActivity.this, ParentsHomeActivity.class);
            }
            intent.putExtra("apikey", apikey);
            startActivity(intent);
        }

        // The action_home branch does not return early, so it also falls through to the superclass
        // handler.
        return super.onOptionsItemSelected(item);
    }
}
