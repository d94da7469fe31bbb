/*
 * Shows one broadcast message and lets the user delete it. onCreate reads the message id and
 * apikey from the Intent and the session values, including imagespath, from the "Login"
 * preferences. It runs the same session and access-list checks as UpdateStudentIDActivity, then
 * requests the message details. The reply fills the date, medium, standard and division labels and
 * shows either the text body or an image loaded through Glide. onViewPhoto opens ViewPhotoActivity
 * for the image, and onDelete asks for confirmation before a delete request that closes the screen
 * on success.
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewBroadcastMessageActivity extends AppCompatActivity {
    /**
     * userid, instituteid, restapipath and imagespath come from the "Login" preferences, while
     * apikey and broadcastmessageid come from the launching Intent. broadcastmessageid is used in
     * three ways: as a POST field, inside the image URL and inside the photo id.
     */
    String userid="",instituteid,apikey="",restapipath,broadcastmessageid,imagespath;
    /**
     * outIntent is declared but never assigned here; every screen this class opens uses a local
     * Intent.
     */
    Intent inIntent,outIntent;
    /**
     * One queue serves both the details request and the delete request. It is created lazily and
     * stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Returns the same queue on every call after the first, with this Activity as its context.
     */
    private RequestQueue getRequestQueue(){
        if(requestQueue==null){
            requestQueue=Volley.newRequestQueue(ViewBroadcastMessageActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_broadcast_message);
        setTitle(getString(R.string.broadcastmessagepreviewtitle));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inIntent=getIntent();
        apikey=inIntent.getStringExtra("apikey");
        broadcastmessageid=inIntent.getStringExtra("broadcastmessageid");

        SharedPreferences sharedPref=getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid=sharedPref.getString("userid",null);
        instituteid=sharedPref.getString("instituteid",null);
        restapipath=sharedPref.getString("restapipath",null);
        imagespath=sharedPref.getString("imagespath",null);

        // With no stored userid or a missing or empty apikey, the task is cleared and Login
        // opened, so Back cannot return to this screen.
        if((userid==null)||(apikey==null)||("".equals(apikey))){
            //Session not valid; Return to Login page
            CustomToast toast=new CustomToast();
            toast.showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            Intent i=new Intent(this,LoginActivity.class);
            startActivity(i);
            return;
        }

        try{
            //Validate activity access
            List<String> activitylist=new ArrayList<String>();

            // The list holds JSON objects whose configvalue fields are permitted activity class
            // names. A malformed list or an entry without configvalue throws into the catch below.
            JSONArray jArray=new JSONArray(sharedPref.getString("activityaccesslist",null));
            for(int i=0;i<jArray.length();i++){
                activitylist.add(jArray.getJSONObject(i).getString("configvalue"));
            }

            // The match is exact on the simple name, so the list must contain
            // "ViewBroadcastMessageActivity". A denied screen closes only itself, not the whole
            // task.
            if(!activitylist.contains(getClass().getSimpleName())){
                //Activity access not allowed
                CustomToast toast=new CustomToast();
                toast.showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        }catch(Exception e){
            // Any failure while reading the access list is treated as not authorized, and the
            // screen closes before any request is sent.
            e.printStackTrace();
            CustomToast toast=new CustomToast();
            toast.showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }

        // The request runs asynchronously, so onCreate returns and the window shows before the
        // labels are filled. They keep their layout contents until a reply with success 1 arrives.
        dbGetBroadcastMessageDetails();

        // Keeps the soft keyboard hidden whenever this window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The photo id is "B" followed by the message id, so message 45 gives "B45". That matches the
     * final path part of the image URL built below. The apikey is passed along, and
     * FLAG_ACTIVITY_NEW_TASK is added to the Intent.
     */
    public void onViewPhoto(View v){
        Intent i=new Intent(ViewBroadcastMessageActivity.this,ViewPhotoActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("photoid","B"+broadcastmessageid);
        i.putExtra("apikey",apikey);
        startActivity(i);
    }

    /**
     * With setCancelable(false), neither Back nor a tap outside the dialog dismisses it, so the
     * user must choose. Only Yes sends the delete. No sends nothing and just closes the dialog.
     */
    public void onDelete(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(ViewBroadcastMessageActivity.this);
        builder.setMessage(getString(R.string.areyousure));
        builder.setCancelable(false);

        builder.setPositiveButton(
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dbDeleteBroadcastMessage();
                    }
                });

        builder.setNegativeButton(
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * POSTs userid, apikey, instituteid and broadcastmessageid to restapipath +
     * "communication/getBroadcastMessageDetails_v1.php". Each listener first dismisses the
     * progress dialog, so it closes whether the call succeeds or fails.
     */
    private void dbGetBroadcastMessageDetails(){
        //Show loading
        final ProgressDialog progressDialog = new ProgressDialog(ViewBroadcastMessageActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        //Get Data from DB
        RequestQueue queue= getRequestQueue();
        final StringRequest sr=new StringRequest(Request.Method.POST, restapipath+"communication/getBroadcastMessageDetails_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response1) {
                //Hide loading
                progressDialog.dismiss();

                try {
                    // The reply must be a JSON object with an integer success field. Anything else
                    // throws into the catch and shows the fatal error.
                    JSONObject response=new JSONObject(response1.toString());
                    int success=response.getInt("success");
                    // Success codes: 1 fills the screen, 2 means no such message and leaves the
                    // screen as it is, 999 clears the task and opens Login, and any other value
                    // shows the fatal error. Under code 1, a missing field throws part way
                    // through, so labels set before it keep their new text.
                    if(success==1){
                        ((TextView)findViewById(R.id.txtViewMessageDate)).setText(getString(R.string.senton,response.getString("broadcastmessagedate")));
                        ((TextView)findViewById(R.id.txtViewMedium)).setText(getString(R.string.medium)+": "+response.getString("medium"));
                        ((TextView)findViewById(R.id.txtViewStandard)).setText(getString(R.string.standard)+": "+response.getString("standard"));
                        ((TextView)findViewById(R.id.txtViewDivision)).setText(getString(R.string.division)+": "+response.getString("division"));

                        // Only messagetype "T" counts as text. Any other value is handled as an
                        // image, and only one of the two body views is made visible.
                        if(response.getString("messagetype").equals("T")) {
                            findViewById(R.id.txtViewMessageBody).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.txtViewMessageBody)).setText(response.getString("messagetxt"));
                        }else{
                            //Load the image
                            ImageView imageView=findViewById(R.id.imageViewMessageBody);
                            imageView.setVisibility(View.VISIBLE);
                            // The URL is imagespath + instituteid + "/B" + message id. With
                            // imagespath ending in "images/", institute "12" and message "45", it
                            // ends in "images/12/B45". DiskCacheStrategy.ALL caches the image on
                            // disk, the loading drawable shows while it downloads, and the error
                            // drawable shows if the load fails.
                            Glide.with(ViewBroadcastMessageActivity.this).load(imagespath+instituteid+"/B"+broadcastmessageid)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .placeholder(R.drawable.loading)
                                    .error (R.drawable.ic_error_24dp)
                                    .into(imageView);
                        }
                    }else if(success==2){
                        //No messages found
                        CustomToast toast=new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.nomessagesfound),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
                    }else if(success==999){
                        //Session has expired
                        CustomToast toast=new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        finishAffinity();
                        Intent i=new Intent(ViewBroadcastMessageActivity.this,LoginActivity.class);
                        startActivity(i);
                    }else{
                        //Fatal error
                        CustomToast toast=new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    CustomToast toast=new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Timeouts and missing connections get their own message. Any other error shows
                // the fatal error message.
                if(error instanceof com.android.volley.TimeoutError){
                    //Timeout Error
                    CustomToast toast=new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError) {
                    //Connection Error
                    CustomToast toast=new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else {
                    CustomToast toast=new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }){
            @Override
            protected Map<String,String>getParams(){
                Map<String,String>params=new HashMap<String,String>();
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                params.put("broadcastmessageid",broadcastmessageid);
                return params;
            }

            @Override
            public Map<String,String>getHeaders() throws AuthFailureError {
                Map<String,String>params=new HashMap<String,String>();
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };
        // A 15000 ms timeout with 0 retries means one attempt. After 15 s without a reply, Volley
        // reports TimeoutError and the unstable-connection message appears. With no retries, the
        // backoff multiplier is never applied.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }

    /**
     * Sends the same four fields as the details request, but to restapipath +
     * "communication/deleteBroadcastMessage_v1.php". It is reached only through the Yes button in
     * onDelete.
     */
    private void dbDeleteBroadcastMessage(){
        //Show loading
        final ProgressDialog progressDialog = new ProgressDialog(ViewBroadcastMessageActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        //Send delete request to server
        RequestQueue queue= getRequestQueue();
        final StringRequest sr=new StringRequest(Request.Method.POST, restapipath+"communication/deleteBroadcastMessage_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response1) {
                //Hide loading
                progressDialog.dismiss();

                try {
                    JSONObject response=new JSONObject(response1.toString());

                    int success=response.getInt("success");
                    // On code 1 the deleted toast shows and the preview closes. Code 2 reports
                    // that no message was found and keeps the screen open, as do the fatal-error
                    // paths. Code 999 clears the task and opens Login.
                    if(success==1){
                        CustomToast toast=new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.messagedeleted),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
                        finish();
                    }else if(success==2){
                        //No messages found
                        CustomToast toast=new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.nomessagesfound),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
                    }else if(success==999){
                        //Session has expired
                        CustomToast toast=new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        finishAffinity();
                        Intent i=new Intent(ViewBroadcastMessageActivity.this,LoginActivity.class);
                        startActivity(i);
                    }else{
                        //Fatal error
                        CustomToast toast=new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    CustomToast toast=new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Errors map in the same order as in the details request: TimeoutError first, then
                // NoConnectionError, then everything else as the fatal error.
                if(error instanceof com.android.volley.TimeoutError){
                    //Timeout Error
                    CustomToast toast=new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError) {
                    //Connection Error
                    CustomToast toast=new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else {
                    CustomToast toast=new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }){
            @Override
            protected Map<String,String>getParams(){
                Map<String,String>params=new HashMap<String,String>();
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                params.put("broadcastmessageid",broadcastmessageid);
                return params;
            }

            @Override
            public Map<String,String>getHeaders() throws AuthFailureError {
                Map<String,String>params=new HashMap<String,String>();
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }

    /**
     * The shared queue stops before the superclass teardown runs. If no request was ever made, the
     * queue was never built and there is nothing to stop.
     */
    @Override
    protected void onDestroy() {
        if(requestQueue!=null){
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    /**
     * The up arrow closes only this screen and returns true. The home action clears the task,
     * opens HomeActivity with the current apikey, and then returns the superclass result. Other
     * items go straight to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent j=new Intent(this,HomeActivity.class);
                j.putExtra("apikey",apikey);
                startActivity(j);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
