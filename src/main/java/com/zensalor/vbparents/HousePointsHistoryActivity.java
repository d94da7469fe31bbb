/*
 * Loads the house-point history of one house and lists it. onCreate first checks the session (user
 * id and api key) and then whether this screen's class name is in the stored access list. Only if
 * both pass does it post a form request to the REST endpoint. A success response fills seven
 * parallel lists that a new HousePointsAdapter shows. Other status codes and network errors show
 * messages, and some of them close the screen or return to login. One request queue is created on
 * first use and stopped in onDestroy.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class HousePointsHistoryActivity extends AppCompatActivity {

    /**
     * restapipath is the base URL read from preferences; the endpoint path is appended to it, so
     * it must end with a separator.
     */
    String userid="",apikey="",role,instituteid,houseid="",restapipath;
    Intent inIntent;
    private RequestQueue requestQueue;

    /**
     * Filled in step by the response parser and handed by reference to the adapter, so the lists
     * must stay equal in length.
     */
    private ArrayList<String> mDateTime = new ArrayList<>();
    private ArrayList<String> mStudentName = new ArrayList<>();
    private ArrayList<String> mStudentId = new ArrayList<>();
    private ArrayList<String> mTeacherName = new ArrayList<>();
    private ArrayList<String> mTeacherId = new ArrayList<>();
    private ArrayList<String> mPoints = new ArrayList<>();
    private ArrayList<String> mDescription = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_points_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.housepointshistorytitle));

        inIntent=getIntent();
        apikey=inIntent.getStringExtra("apikey");
        houseid=inIntent.getStringExtra("houseid");

        // userid, role, instituteid and restapipath come from the "Login" preferences, while
        // apikey and houseid come from the launching intent.
        SharedPreferences prefs=getSharedPreferences("Login",MODE_PRIVATE);
        userid=prefs.getString("userid",null);
        role=prefs.getString("role",null);
        instituteid=prefs.getString("instituteid",null);
        restapipath=prefs.getString("restapipath",null);

        // A missing user id or a missing or empty api key counts as an invalid session. Every
        // activity in the task is closed and the login screen is opened.
        if(userid==null || apikey==null ||"".equals(apikey)){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this,LoginActivity.class));
            return;
        }
        //Verifying the user activity access
        try {
            // The access list is stored as a JSON array of objects whose "configvalue" holds an
            // allowed activity name; a malformed list, or any other exception while reading it,
            // falls into the catch and is treated as not authorized.
            ArrayList<String> activityaccesslist=new ArrayList<>();
            String accessData=prefs.getString("activityaccesslist",null);
            JSONArray jsonArrayActivities=new JSONArray(accessData);
            for(int i=0;i<jsonArrayActivities.length();i++){
                activityaccesslist.add(jsonArrayActivities.getJSONObject(i).getString("configvalue"));
            }
            // getSimpleName() gives "HousePointsHistoryActivity", so renaming the class changes
            // the key that must appear in the access list.
            if(!activityaccesslist.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }
        // Reached only when both the session and the access checks pass; every failure path above
        // returns first.
        dbHousePointsHistory();
    }

    public void dbHousePointsHistory(){

        // Each path of both listeners dismisses this dialog first, so it never stays on screen
        // after a response or an error.
        final ProgressDialog progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        RequestQueue queue= getRequestQueue();
        StringRequest stringRequest=new StringRequest(Request.Method.POST, restapipath+"housesystem/getHousePointsForHouse_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                try {
                    // Status codes in "success": 1 carries the list, 2 means no points, 999 means
                    // the session is invalid, and any other value shows a fatal error; a missing
                    // key throws and is caught below.
                    JSONObject jsonObject=new JSONObject(response.toString());
                    int result=jsonObject.getInt("success");

                    if(result==1){

                        // Cleared before refilling so a repeated call does not append a second
                        // copy of every record to the lists the adapter reads.
                        mDateTime.clear();
                        mStudentName.clear();
                        mStudentId.clear();
                        mTeacherName.clear();
                        mTeacherId.clear();
                        mPoints.clear();
                        mDescription.clear();
                        JSONArray jsonArrayHousePoints=jsonObject.getJSONArray("housepointshistory");

                        // getString throws if any record lacks one of the seven keys, which stops
                        // the loop and shows the fatal error without setting an adapter.
                        for(int i=0;i<jsonArrayHousePoints.length();i++){

                            mDateTime.add(jsonArrayHousePoints.getJSONObject(i).getString("tmstamp"));
                            mStudentName.add(jsonArrayHousePoints.getJSONObject(i).getString("studentname"));
                            mStudentId.add(jsonArrayHousePoints.getJSONObject(i).getString("studentid"));
                            mTeacherName.add(jsonArrayHousePoints.getJSONObject(i).getString("staffname"));
                            mTeacherId.add(jsonArrayHousePoints.getJSONObject(i).getString("teacherid"));
                            mPoints.add(jsonArrayHousePoints.getJSONObject(i).getString("points"));
                            mDescription.add(jsonArrayHousePoints.getJSONObject(i).getString("description"));
                        }

                        RecyclerView recyclerView = findViewById(R.id.recyclerViewHousePointHistory);
                        // A new adapter is built on each success; it gets the application context,
                        // which is why it adds FLAG_ACTIVITY_NEW_TASK when starting activities.
                        HousePointsAdapter adapter = new HousePointsAdapter(getApplicationContext(),apikey, mDateTime, mStudentName, mStudentId, mTeacherName, mTeacherId, mPoints, mDescription);
                        recyclerView.setAdapter(adapter);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

                    }else if(result==2){

                        new CustomToast().showToast(getApplicationContext(),getString(R.string.nohousepoints),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);

                    }
                    else if(result==999){
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        finishAffinity();
                        startActivity(new Intent(HousePointsHistoryActivity.this,LoginActivity.class));
                    }

                    else
                    {
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    }

                } catch (Exception jsonEx) {
                    jsonEx.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.dismiss();

                // Only timeouts and lost connections close the screen. Other errors show a general
                // error.
                if (error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    finish();
                }

                else if(error instanceof NoConnectionError){
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    finish();
                }
                else {
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }) {
            @Override
            protected Map<String,String> getParams(){

                // Sent form-encoded as POST fields; houseid selects whose history the server
                // returns.
                Map<String,String> param=new HashMap<String, String>();
                param.put("userid",userid);
                param.put("apikey",apikey);
                param.put("instituteid",instituteid);
                param.put("houseid",houseid);

                return param;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                // Declares the form encoding used for the body fields built in getParams.
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };

        // A 15000 ms timeout with 0 retries means one attempt only; a timeout then reaches
        // onErrorResponse as TimeoutError.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Created lazily and kept in a field so later calls reuse one queue and onDestroy can stop it.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(HousePointsHistoryActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no request was ever made, such as when onCreate returned early.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    //Menu bar logic
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            // The up arrow closes only this screen.
            case android.R.id.home:
                finish();
                return true;

            // Clears the whole task and opens the home screen for the role, passing the api key
            // on; "STAFF" opens the staff home and any other role opens the parents home.
            case R.id.action_home:
                finishAffinity();
                Intent intent;
                if("STAFF".equals(role)) {
                     intent = new Intent(this, HomeActivity.class);
                }else {
                     intent = new Intent(this, ParentsHomeActivity.class);
                }
                intent.putExtra("apikey",apikey);
                startActivity(intent);
                break;
        }
        // After the home case breaks out of the switch, it still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }
}
