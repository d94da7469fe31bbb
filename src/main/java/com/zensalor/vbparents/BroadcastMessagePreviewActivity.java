/*
 * Shows the signed-in user's broadcast message previews as a list. onCreate takes the apikey from
 * the launching intent and userid, instituteid and restapipath from the "Login" shared
 * preferences. It sends the user to login when session data is missing, and closes the screen when
 * this class's simple name is not in the stored access list. Each onResume posts userid, apikey
 * and instituteid to the preview endpoint; on success it clears and refills six parallel field
 * lists and attaches a new adapter built on them. The request queue is created on first use and
 * stopped in onDestroy.
 */
package com.zensalor.vbparents;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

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

public class BroadcastMessagePreviewActivity extends AppCompatActivity {

    /**
     * Both start empty, but onCreate overwrites them, so userid becomes null when the preference
     * is absent and apikey becomes null when the intent lacks the extra.
     */
    String userid="",apikey="";
    /**
     * restapipath is a prefix: the endpoint's relative path is appended to it with no separator
     * added.
     */
    String instituteid,restapipath;
    Intent inIntent,outIntent;
    /**
     * Six parallel lists where index i of each describes the same message. They are filled
     * together and passed by reference to the adapter, so they must keep equal lengths.
     */
    private ArrayList<String> mBroadcastMessageID = new ArrayList<>();
    private ArrayList<String> mBroadcastMessageDate = new ArrayList<>();
    private ArrayList<String> mMedium = new ArrayList<>();
    private ArrayList<String> mStandard = new ArrayList<>();
    private ArrayList<String> mDivision = new ArrayList<>();
    private ArrayList<String> mMessageBodyPreview = new ArrayList<>();
    /**
     * Created by the first request and reused by every later reload from onResume.
     */
    private RequestQueue requestQueue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_message_preview);
        setTitle(getString(R.string.broadcastmessagepreviewtitle));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        inIntent=getIntent();

        // The apikey comes only from this intent, so this screen passes it on to HomeActivity and
        // to the adapter for the detail screen.
        apikey=inIntent.getStringExtra("apikey");

        //Get data from shared preferences
        SharedPreferences mySharedPreferences=getSharedPreferences("Login", Activity.MODE_PRIVATE);
        userid=mySharedPreferences.getString("userid",null);
        instituteid=mySharedPreferences.getString("instituteid",null);
        restapipath=mySharedPreferences.getString("restapipath",null);

        // A missing userid or a missing or empty apikey counts as an expired session.
        if(userid==null || apikey==null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity(); // Close all Activity

            //Redirect to Login Activity
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            // Returning here keeps a session with no userid or apikey from reaching the access
            // check and the rest of setup.
            return;
        }
        try {
            ArrayList<String> activityAccessList = new ArrayList<>();
            // If the "activityaccesslist" key is absent or its value is not an array of objects
            // with a "configvalue" string, an exception is thrown and the catch below treats the
            // user as not authorized.
            JSONArray jActivityAccessList = new JSONArray(mySharedPreferences.getString("activityaccesslist", null));
            for (int i = 0; i < jActivityAccessList.length(); i++) {
                activityAccessList.add(jActivityAccessList.getJSONObject(i).getString("configvalue"));
            }
            // Access is matched on the class's simple name, so an entry with configvalue
            // "BroadcastMessagePreviewActivity" admits this screen and renaming the class would
            // deny it.
            if(!activityAccessList.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            // Any failure while reading the access list is handled the same way as a missing
            // entry: an error toast, then the screen closes.
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//Hide keypad automatically while loading activity

    } //onCreate


    /**
     * Runs from onResume, so the list reloads whenever the screen returns to the foreground. The
     * progress dialog shown here is dismissed in both the response and the error listener.
     */
    private void dbGetBroadcastMessagePreview() {

        final ProgressDialog pg=new ProgressDialog(this);
        pg.setMessage(getString(R.string.loading));
        pg.show();

        if(requestQueue==null) requestQueue = Volley.newRequestQueue(this);
        RequestQueue queue = requestQueue;
        // Volley delivers both listeners on the main thread, which lets them dismiss the dialog
        // and touch the RecyclerView directly.
        StringRequest sr = new StringRequest(Request.Method.POST, restapipath+"communication/getBroadcastMessagePreview_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissing first means every outcome, including a response that fails to parse,
                // closes the dialog.
                pg.dismiss();
                try {
                    JSONObject jResponse=new JSONObject(response.toString());

                    // The server's "success" code picks the branch: 1 refills the list, 2 means no
                    // messages, 999 means an invalid session, and any other value shows the
                    // general error.
                    if(jResponse.getInt("success")==1) {
                        // Clearing before refilling stops a reload on resume from appending
                        // duplicates to lists that the previous adapter still holds.
                        mBroadcastMessageID.clear();
                        mBroadcastMessageDate.clear();
                        mMedium.clear();
                        mStandard.clear();
                        mDivision.clear();
                        mMessageBodyPreview.clear();


                        // Each entry must carry all six keys; one missing key throws inside the
                        // loop and the catch shows the general error instead of building the list.
                        JSONArray broadcastMessagePreviewList=jResponse.getJSONArray("broadcastmessagepreviewlist");

                        for (int i = 0; i < broadcastMessagePreviewList.length(); i++) {
                            mBroadcastMessageID.add(broadcastMessagePreviewList.getJSONObject(i).getString("broadcastmessageid"));
                            mBroadcastMessageDate.add(broadcastMessagePreviewList.getJSONObject(i).getString("broadcastmessagedate"));
                            mMedium.add(broadcastMessagePreviewList.getJSONObject(i).getString("medium"));
                            mStandard.add(broadcastMessagePreviewList.getJSONObject(i).getString("standard"));
                            mDivision.add(broadcastMessagePreviewList.getJSONObject(i).getString("division"));
                            mMessageBodyPreview.add(broadcastMessagePreviewList.getJSONObject(i).getString("messagepreview"));

                        }

                        //Populate List
                        RecyclerView recyclerViewBroadcastmessagePreview = (RecyclerView) findViewById(R.id.recyclerViewBroadcastmessagePreview);
                        // A new adapter is built on every successful load. It is given the
                        // application context, so taps on its rows start activities outside an
                        // activity context.
                        BroadcastMessagePreviewAdapter broadcastMessagePreviewAdapter =new BroadcastMessagePreviewAdapter(mBroadcastMessageID,mBroadcastMessageDate,mMedium,mStandard,mDivision,mMessageBodyPreview,getApplicationContext(),apikey);
                        recyclerViewBroadcastmessagePreview.setAdapter(broadcastMessagePreviewAdapter);
                        recyclerViewBroadcastmessagePreview.setLayoutManager(new LinearLayoutManager((getApplicationContext())));

                    }
                    else if(jResponse.getInt("success")==2) {
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.nomessagesfound),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
                    }

                    else if(jResponse.getInt("success")==999) {
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        finishAffinity(); // Close all activities
                        //Redirect to Login Activity
                        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    }

                    else {
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pg.dismiss();
                // Timeouts and missing connections show their own message. Any other error shows
                // the general error.
                if(error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

                else if(error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

                else {
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Declares the body as URL-encoded form data to match the fields built in
                // getParams.
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };

        // A 15000 ms timeout with zero retries gives the server one attempt, after which the
        // TimeoutError branch shows its message; with no retries the backoff multiplier never
        // applies.
        sr.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);


    }

    //Titlebar Action button
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the title bar menu that provides the action_home item handled below.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    //Onclick Titlebar Action button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes only this screen and returns to the previous activity in the task.
                finish();
                return true;

            case R.id.action_home:
                // Home clears the task and starts HomeActivity with the apikey, because this
                // screen holds it only from its own intent.
                finishAffinity(); // Close all activities
                //Redirect to Home Activity
                outIntent=new Intent(getApplicationContext(), HomeActivity.class);
                outIntent.putExtra("apikey",apikey);
                startActivity(outIntent);
                // Unlike the Up case, this case breaks and returns the superclass result.
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Also runs once after onCreate. When onCreate has called finish() or finishAffinity(),
        // the system skips onResume, so a rejected session sends no request.
        dbGetBroadcastMessagePreview();
    }

    @Override
    protected void onDestroy() {
        // The queue exists only once a request has been made, hence the null check before stopping
        // it.
        if(requestQueue!=null) requestQueue.stop();
        super.onDestroy();
    }


}
