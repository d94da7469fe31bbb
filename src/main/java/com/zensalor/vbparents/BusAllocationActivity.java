/*
 * Lets a user view and change a student's bus allocation: a current pickup location, the bus to
 * school and the bus home. onCreate validates the session from intent extras and the "Login"
 * shared preferences, checks the screen against a stored access list, then calls
 * dbGetBusesWithStudentAllocation. That request fills the parallel locationid/locationname arrays,
 * binds the names to three autocomplete fields and preloads any existing allocation.
 * onSaveBusAllocation maps the typed names back to ids through those arrays and calls
 * dbAllocateBus, which posts the ids from the shared fields. Both requests read the same success
 * codes (1 ok, 999 invalid session) and map network errors to the same toasts.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusAllocationActivity extends AppCompatActivity {

    /**
     * userid, instituteid and restapipath come from preferences, and apikey, studentid and
     * studentname come from the launching intent. currentlocation, busforschool and busforhome
     * hold location ids, not names, and dbAllocateBus sends them as they stand when its request is
     * built.
     */
    String userid="",apikey="",studentid="",studentname="",currentlocation="",busforschool="",busforhome="",instituteid,restapipath;
    /**
     * Parallel arrays: locationname[i] is the display name of locationid[i]. They start empty, so
     * a save before the list loads matches nothing and all three ids become "".
     */
    String locationid[]=new String[0],locationname[]=new String[0],role;
    Intent inIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_allocation);
        setTitle(getString(R.string.busallocationtitle));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inIntent = getIntent();
        // Any of these extras can be null if the caller omitted it; only apikey is checked below.
        studentid = inIntent.getStringExtra("studentid");
        studentname = inIntent.getStringExtra("studentname");
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = prefs.getString("userid", null);
        role = prefs.getString("role", null);
        instituteid = prefs.getString("instituteid", null);
        restapipath = prefs.getString("restapipath", null);

        // Missing user or api key counts as an expired session. finishAffinity closes this task's
        // activities before login opens, and the return keeps the load request from being sent.
        if(userid==null || apikey==null || "".equals(apikey))
        {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        try
        {
            // Access is granted only if some object in the stored activityaccesslist has a
            // configvalue equal to this class's simple name, "BusAllocationActivity". Renaming the
            // class therefore changes the key being checked.
            boolean founded = false;
            ArrayList<String> accesslist = new ArrayList<String>();
            JSONArray activityaccesslist= new JSONArray(prefs.getString("activityaccesslist", null));
            for (int i = 0; i < activityaccesslist.length(); i++)
                accesslist.add(activityaccesslist.getJSONObject(i).getString("configvalue"));

            if(accesslist.contains(this.getClass().getSimpleName()))
                founded = true;
            if(!founded)
            {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        TextView lbName = findViewById(R.id.txtViewName);
        lbName.setText(studentname);

        // Runs asynchronously; the autocomplete fields are filled only when the response arrives.
        dbGetBusesWithStudentAllocation();

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Opens the details screen for the same student, forwarding the same three extras this screen
     * received.
     */
    public void onStudentDetails(View view){
        Intent nxtActivity = new Intent(this, StudentDetailsActivity.class);
        nxtActivity.putExtra("studentid", studentid);
        nxtActivity.putExtra("studentname", studentname);
        nxtActivity.putExtra("apikey", apikey);
        startActivity(nxtActivity);
    }

    /**
     * Each of the three fields is resolved the same way: a linear scan for an exact,
     * case-sensitive match of its text in locationname. On a match the loop breaks with i <
     * length; if none matches, i ends at length and the id becomes "". Example: names {"North
     * Gate","Main Road"}, ids {"7","9"}: "Main Road" stops at i=1 and gives "9", while "main road"
     * runs to i=2 and gives "". With duplicate names the first one wins.
     */
    public void onSaveBusAllocation(View view){
        int i;
        for(i=0;i<locationid.length;i++){
            if(locationname[i].equals(((AutoCompleteTextView)findViewById(R.id.txtViewCurrentLocation)).getText().toString())) {
                currentlocation=locationid[i];
                break;
            }
        }
        if(i==locationid.length)
            currentlocation="";

        for(i=0;i<locationid.length;i++){
            if(locationname[i].equals(((AutoCompleteTextView)findViewById(R.id.txtViewBusForSchool)).getText().toString())){
                busforschool=locationid[i];
                break;
            }
        }
        if(i==locationid.length)
            busforschool="";

        for(i=0;i<locationid.length;i++){
            if(locationname[i].equals(((AutoCompleteTextView)findViewById(R.id.txtViewBusForHome)).getText().toString())){
                busforhome=locationid[i];
                break;
            }
        }
        if(i==locationid.length)
            busforhome="";

        // All three unresolved means the user cleared the allocation, so after confirmation
        // dbAllocateBus sends three empty ids. Some but not all resolved is rejected with a toast
        // and no request, and all three resolved sends at once.
        if(currentlocation.equals("") && busforschool.equals("") && busforhome.equals("")){

            AlertDialog.Builder builder1 = new AlertDialog.Builder(BusAllocationActivity.this);
            builder1.setMessage(getString(R.string.areyousurebusallocationremove,studentname));
            builder1.setCancelable(false);

            builder1.setPositiveButton(
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id){
                            dbAllocateBus();
                        }
                    });


            builder1.setNegativeButton(
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        // "No" does nothing beyond the dialog closing, so the fields keep their
                        // text.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            AlertDialog alert11 = builder1.create();
            alert11.show();

        }
        else if(currentlocation.equals("") || busforschool.equals("") || busforhome.equals(""))
            new CustomToast().showToast(getApplicationContext(),getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        else
            dbAllocateBus();
    }

    /**
     * Posts the session fields and studentid. A new RequestQueue is created per call and stopped
     * in both callbacks, so each queue serves only this one request.
     */
    public void dbGetBusesWithStudentAllocation(){

        final ProgressDialog pDialog = new ProgressDialog(BusAllocationActivity.this);
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();

        final RequestQueue requestQueue = Volley.newRequestQueue(this);

        StringRequest strReq = new StringRequest(Request.Method.POST,restapipath+ "bus/getBusesWithStudentAllocation_v1.php" , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissing and stopping before parsing means the spinner goes away even if
                // parsing throws below.
                pDialog.dismiss();
                requestQueue.stop();

                final AutoCompleteTextView txtViewCurrentLocation = (AutoCompleteTextView) findViewById(R.id.txtViewCurrentLocation);
                final ImageView imgCurrentLocationArrow = (ImageView) findViewById(R.id.imgCurrentLocationArrow);
                final AutoCompleteTextView txtViewBusForSchool = (AutoCompleteTextView) findViewById(R.id.txtViewBusForSchool);
                final ImageView imgBusForSchoolArrow = (ImageView) findViewById(R.id.imgBusForSchoolArrow);
                final AutoCompleteTextView txtViewBusForHome = (AutoCompleteTextView) findViewById(R.id.txtViewBusForHome);
                final ImageView imgBusForHomeArrow = (ImageView) findViewById(R.id.imgBusForHomeArrow);
                ((AutoCompleteTextView) findViewById(R.id.txtViewCurrentLocation)).setText("");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.layout_autocomplete, GlobalConstants.emptyStringArray);
                txtViewCurrentLocation.setAdapter(adapter);
                txtViewBusForSchool.setAdapter(adapter);
                txtViewBusForHome.setAdapter(adapter);


                try {

                    // The response must be a JSON object with an integer "success"; anything else
                    // throws and falls to the catch.
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");

                    if (success == 1) {

                        JSONArray obj = jsonObject.getJSONArray("locationlist");

                        // Replaces both arrays with the server list, keeping them index-aligned
                        // for onSaveBusAllocation.
                        locationid = new String[obj.length()];
                        locationname = new String[obj.length()];

                        for(int i=0;i<obj.length();i++){
                            locationid[i]=obj.getJSONObject(i).getString("locationid");
                            locationname[i]=obj.getJSONObject(i).getString("locationname");
                        }

                        // One adapter is shared by all three fields, since every choice is picked
                        // from the same location list.
                        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getApplicationContext(), R.layout.layout_autocomplete, locationname);
                        txtViewCurrentLocation.setAdapter(adapter2);
                        txtViewBusForSchool.setAdapter(adapter2);
                        txtViewBusForHome.setAdapter(adapter2);

                        // A tap on a field or on its arrow image opens the full dropdown, so a
                        // user can pick without typing.
                        txtViewCurrentLocation.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                txtViewCurrentLocation.showDropDown();
                            }
                        });
                        imgCurrentLocationArrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                txtViewCurrentLocation.showDropDown();
                            }
                        });

                        txtViewBusForSchool.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                txtViewBusForSchool.showDropDown();
                            }
                        });
                        imgBusForSchoolArrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                txtViewBusForSchool.showDropDown();
                            }
                        });

                        txtViewBusForHome.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                txtViewBusForHome.showDropDown();
                            }
                        });
                        imgBusForHomeArrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                txtViewBusForHome.showDropDown();
                            }
                        });

                        // A non-empty "locationid" means the student already has an allocation.
                        // The fields show the returned names, and the id fields take the matching
                        // ids; note that the server's "transporttoschool" and
                        // "transportfromschool" map to busforschool and busforhome.
                        if(!jsonObject.getString("locationid").equals("")){
                            txtViewCurrentLocation.setText(jsonObject.getString("currentlocation"));
                            txtViewBusForSchool.setText(jsonObject.getString("busforschool"));
                            txtViewBusForHome.setText(jsonObject.getString("busforhome"));

                            currentlocation=jsonObject.getString("locationid");
                            busforschool=jsonObject.getString("transporttoschool");
                            busforhome=jsonObject.getString("transportfromschool");
                        }
                    }

                    else if (success == 2) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                        txtViewCurrentLocation.setHint(getString(R.string.nodatafound));
                        txtViewBusForSchool.setHint(getString(R.string.nodatafound));
                        txtViewBusForHome.setHint(getString(R.string.nodatafound));
                    }
                    else if (success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        Intent intent = new Intent(BusAllocationActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    else {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                // The queue is stopped here too, so a failed request does not leave its queue
                // running.
                requestQueue.stop();

                // Timeouts and missing connectivity get their own message. Any other error shows
                // the general error.
                if (error instanceof TimeoutError)
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                else if (error instanceof NoConnectionError)
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                else
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to URL
                Map<String, String> params = new HashMap<>();
                // Values go form-encoded; the server identifies the caller by userid and apikey
                // within instituteid.
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("studentid", studentid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Posting request header
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // A 15000 ms timeout with zero retries: one slow attempt surfaces as a TimeoutError and
        // the unstable-connection toast. The backoff multiplier has no effect with no retries.
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(strReq);
    }

    /**
     * Sends the three ids last set by onSaveBusAllocation; three empty strings are the removal
     * case confirmed there. It uses the same one-off queue and error mapping as the load request.
     */
    public void dbAllocateBus(){

        final ProgressDialog pDialog = new ProgressDialog(BusAllocationActivity.this);
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();

        final RequestQueue requestQueue = Volley.newRequestQueue(this);

        StringRequest strReq = new StringRequest(Request.Method.POST,restapipath+ "bus/allocateBus_v1.php" , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();
                requestQueue.stop();

                try {

                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");

                    if (success == 1) {
                        // Only the id fields are reset; the text in the three fields stays, and
                        // the next save resolves ids from that text again.
                        currentlocation="";
                        busforschool="";
                        busforhome="";
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.busallocationsuccessful), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                    else if (success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        Intent intent = new Intent(BusAllocationActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    else {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                } catch (Exception e) {
                    // Any parse failure, including a missing "success" key, shows the general
                    // error.
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                requestQueue.stop();

                // Same error mapping as the load request: timeout, no connection, then everything
                // else.
                if (error instanceof TimeoutError)
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                else if (error instanceof NoConnectionError)
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                else
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to URL
                Map<String, String> params = new HashMap<>();
                // The location ids are read from the fields when Volley builds the request body.
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("studentid", studentid);
                params.put("currentlocation", currentlocation);
                params.put("busforschool", busforschool);
                params.put("busforhome", busforhome);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Posting request header
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // Same single-attempt, 15000 ms policy as the load request.
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(strReq);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar up arrow just closes this screen, returning to the one that opened it.
        if(id == android.R.id.home) {
            finish();
            return true;
        }

        // Clears the whole task and opens the role's home screen: "STAFF" goes to HomeActivity,
        // and any other role, null included, goes to ParentsHomeActivity. The api key is forwarded
        // so the next screen keeps the session.
        if (id == R.id.action_home) {
            finishAffinity();
            Intent intent;
            if("STAFF".equals(role))
                intent = new Intent(this, HomeActivity.class);
            else
                intent = new Intent(this, ParentsHomeActivity.class);
            intent.putExtra("apikey", apikey);
            startActivity(intent);
        }

        // The home action does not return true, so it still falls through to the superclass
        // handler after starting the new screen.
        return super.onOptionsItemSelected(item);
    }
}
