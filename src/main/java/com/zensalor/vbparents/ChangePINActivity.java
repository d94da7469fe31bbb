/*
 * Lets a signed-in user set a new PIN. onCreate loads the session values from the "Login"
 * preferences and the apikey from the starting intent. It sends the user to login when the session
 * is invalid, and closes when this class's simple name is missing from the stored access list.
 * onChangePIN checks the two PIN fields and only then calls dbChangePIN. dbChangePIN posts the
 * session fields and the new PIN to the settings endpoint, and on success clears the task and
 * opens login so the user signs in again with the new PIN.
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
import android.widget.EditText;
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

public class ChangePINActivity extends AppCompatActivity {
    /**
     * inIntent keeps the intent that started this screen; outIntent is reused for every screen
     * this activity opens.
     */
    Intent outIntent, inIntent;

    /**
     * These are set once in onCreate and read later by dbChangePIN's request parameters and by the
     * home menu item. The "" default on userid is overwritten by the preference value, which is
     * null when the key is missing.
     */
    String apikey, userid = "", restapipath, role, instituteid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);
        setTitle(getString(R.string.changepintitle));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        apikey = ""; //Default to empty, then take the key passed in the intent.
        inIntent  = getIntent();
        // getStringExtra returns null when the extra is absent, which replaces the "" default, so
        // the session check below must test both null and "".
        apikey = inIntent.getStringExtra("apikey");


        //Get session data and store it in local variables.
        SharedPreferences sharedPreferences = this.getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Each value defaults to null when its key is missing, but only userid is checked below; a
        // null role, for example, sends the home item to ParentsHomeActivity.
        userid = sharedPreferences.getString("userid", null);
        role = sharedPreferences.getString("role", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        restapipath = sharedPreferences.getString("restapipath", null);


        // A session counts as invalid when no userid was stored at login or the caller passed a
        // missing or empty apikey. The task is finished, login is opened and onCreate returns.
        if(userid == null || apikey == null || "".equals(apikey)){
            //Session is invalid; send the user back to login.
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            // finishAffinity closes this activity and those below it in the task with the same
            // affinity, so Back from the login screen cannot return here.
            finishAffinity();
            outIntent = new Intent(ChangePINActivity.this, LoginActivity.class);
            startActivity(outIntent);
            return;
        }

        //Check if the activity has access to the current user.

        try {
            ArrayList<String> al = new ArrayList<String>();
            // The access list is a JSON array of objects whose "configvalue" fields name activity
            // classes. Any exception while reading or parsing it is handled by the catch below.
            JSONArray jArray = new JSONArray(sharedPreferences.getString("activityaccesslist", null));
            for(int i = 0; i< jArray.length(); i++){
                al.add(jArray.getJSONObject(i).getString("configvalue"));
            }
            // Access is matched by simple class name. For example, a list of
            // [{"configvalue":"ChatActivity"}] has no "ChangePINActivity" entry, so the screen
            // closes, and renaming this class needs a matching list entry.
            if(!al.contains(this.getClass().getSimpleName())){
                CustomToast customToast = new CustomToast();
                customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
            }
        }catch(Exception e){
            // Any failure reading or parsing the list is refused as not authorized.
            e.printStackTrace();
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
        }

    }


    /**
     * Takes a View so it can serve as a click handler. Mismatch is checked before emptiness:
     * "1234" and "1243" give the mismatch message, while two empty fields match and then give the
     * empty-PIN message. Nothing is trimmed, so a PIN of spaces passes both checks.
     */
    public void onChangePIN(View view){
        EditText editTxtNewPIN = (EditText)findViewById(R.id.editTxtNewPIN);
        EditText editTxtConfirmNewPIN = (EditText)findViewById(R.id.editTxtConfirmNewPIN);

        if(!editTxtNewPIN.getText().toString().equals(editTxtConfirmNewPIN.getText().toString())){
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.pinsmismatch), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
        }else if(editTxtNewPIN.getText().toString().equals("")){
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.emptypin), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
        }else{
            dbChangePIN();
        }

    }

    public void dbChangePIN(){
        // The dialog stays up until one of the two listeners dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // Each call builds its own queue, and both listeners stop it after their single response,
        // so no queue is kept between calls.
        final RequestQueue requestQueue = Volley.newRequestQueue(this);
        // The endpoint path is appended directly to restapipath, so the stored value must already
        // end with the separator the path needs.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"settings/changePIN_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        requestQueue.stop();
                        try {
                            // The server replies with a JSON object whose integer "success" field
                            // picks the branch below.
                            JSONObject jsonObject = new JSONObject(response.toString());

                            // 1 means the PIN was changed and 999 means the server rejected the
                            // session. Any other value shows the fatal error message. A body that
                            // is not JSON or lacks "success" is logged and shows the fatal error message.
                            int success = jsonObject.getInt("success");

                            if (success == 1) {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.pinchanged), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);

                                //ask parent to login again with new PIN.
                                finishAffinity();
                                // Login is opened with no extras, so the old apikey is not carried
                                // into the new session.
                                outIntent = new Intent(ChangePINActivity.this, LoginActivity.class);
                                startActivity(outIntent);
                            } else if(success==999){
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                outIntent = new Intent(ChangePINActivity.this, LoginActivity.class);
                                startActivity(outIntent);
                            }else{
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeouts and lost connections show their own message. Any other Volley
                        // error shows the fatal error message.
                        progressDialog.dismiss();
                        requestQueue.stop();
                        if(error instanceof TimeoutError){
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else if(error instanceof NoConnectionError){
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else{
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                }

        ){

            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid", instituteid);
                params.put("newpin", ((EditText)findViewById(R.id.editTxtNewPIN)).getText().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                // The form content type matches the url-encoded body that Volley builds from
                // getParams.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // This sets a 15-second timeout with zero retries, so the change is sent at most once, and
        // a server that does not answer in 15 seconds reaches the TimeoutError branch.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated title bar menu visible.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                // The up arrow closes only this activity, which returns to whichever screen opened
                // it.
                finish();
                return true;
            // Home clears the task and opens the home screen for the role. Only "STAFF" gets
            // HomeActivity and every other role gets ParentsHomeActivity. The apikey is forwarded
            // so the session key carries over.
            case R.id.action_home:{
                finishAffinity();

                if("STAFF".equals(role)){
                    outIntent = new Intent(ChangePINActivity.this, HomeActivity.class);
                }else{
                    outIntent = new Intent(ChangePINActivity.this, ParentsHomeActivity.class);
                }
                outIntent.putExtra("apikey",apikey);
                startActivity(outIntent);
                return true;
            }
        }
        // Items not handled above are passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
