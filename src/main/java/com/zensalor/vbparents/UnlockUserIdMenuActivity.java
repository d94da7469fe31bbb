/*
 * Lets an authorized admin unlock a user id that is locked out of login. onCreate checks the
 * session from the intent's api key and the "Login" preferences, then loads the access list that
 * gates both this screen and the unlock action. onUnlockUserID validates the typed id and asks for
 * confirmation, and only the Yes button reaches dbUnlockUserID. That method posts a form request
 * through a lazily created Volley queue and turns the reply code into a toast or a return to
 * login. onDestroy stops and drops the queue, so any later getRequestQueue call builds a new one.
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin screen that unlocks a user id locked out of login. The id is typed in and sent to the
 * same lock/unlock service StudentDetailsActivity uses, always as an unlock.
 */
public class UnlockUserIdMenuActivity extends AppCompatActivity {

    Intent inIntent;
    /**
     * apikey comes from the starting intent and the other three from the "Login" preferences, all
     * set in onCreate. getParams reads them when the request is sent, so an unlock depends on
     * onCreate having filled them.
     */
    String userid = "", apikey = "", instituteid, restapipath;
    /**
     * Holds every "configvalue" string from the stored access list, filled once in onCreate. It is
     * checked for this class's simple name and again for the unlock function key in
     * onUnlockUserID.
     */
    List<String> activityAccessList = new ArrayList<>();
    private RequestQueue requestQueue;

    /**
     * Created on first use. After onDestroy sets the field back to null, the next call builds a
     * fresh queue.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(UnlockUserIdMenuActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_user_id_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.unlockuserid));

        inIntent = getIntent();
        // The key is not stored by this screen; the action_home item hands it on to HomeActivity.
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences sharedPrefLogin = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = sharedPrefLogin.getString("userid", null);
        instituteid = sharedPrefLogin.getString("instituteid", null);
        restapipath = sharedPrefLogin.getString("restapipath", null);

        // Only userid and apikey are checked here. finishAffinity clears this task's activities,
        // so Back from the login screen cannot return to them.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        //Check authorization
        try {
            // If the preference is missing, getString returns null and this parse throws, which
            // the catch below treats the same as "not authorized".
            JSONArray jsonArray = new JSONArray(sharedPrefLogin.getString("activityaccesslist", null));
            for (int i = 0; i < jsonArray.length(); i++) {
                activityAccessList.add(jsonArray.getJSONObject(i).getString("configvalue"));
            }
            // The entry must equal the simple class name exactly, so renaming this class shuts out
            // every user until the stored lists change.
            if (!activityAccessList.contains(getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }
    }

    /**
     * The unlock itself needs the same access entry as the unlock item in StudentDetailsActivity.
     */
    public void onUnlockUserID(View view) {
        // The text is read once and captured as final for the dialog callback. It is not trimmed,
        // so an id made only of spaces passes the empty check.
        final String unlockid = ((EditText) findViewById(R.id.editTxtUnlockUserID)).getText().toString();
        // Access is checked before input, so an unauthorized user gets notauthorized even when the
        // field is empty.
        if (!activityAccessList.contains(GlobalConstants.FUNCTION_UNLOCK_USERID)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        } else if (unlockid.equals("")) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(UnlockUserIdMenuActivity.this);
            builder.setMessage(getString(R.string.areyousureuseridunlock, unlockid));
            // Not cancelable, so Back or a tap outside cannot dismiss it; only Yes or No closes
            // it.
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dbUnlockUserID(unlockid);
                }
            });
            // No just closes the dialog and sends nothing.
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.create().show();
        }
    }

    /**
     * Sends userlocked "Y" (the id counts as locked), which the service answers by unlocking it.
     * Codes: 1 unlocked, 998 the session message (screen stays, as in StudentDetailsActivity), 999 invalid
     * session, anything else fatal.
     */
    public void dbUnlockUserID(final String unlockid) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // Both the success listener and the error listener dismiss this dialog, so it closes on
        // every reply, including a failed parse.
        progressDialog.show();

        RequestQueue requestQueue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "admin/lockUnlockUserID_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    // The reply must be a JSON object with an integer "success". A non-JSON body
                    // or a missing key throws and ends in the fatalerror toast.
                    JSONObject responseObject = new JSONObject(response.toString());
                    int success = responseObject.getInt("success");
                    // Only on success is the input cleared, so after any failure the id stays in
                    // the field for another try.
                    if (success == 1) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.useridunlocked), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                        ((EditText) findViewById(R.id.editTxtUnlockUserID)).setText("");
                    } else if (success == 998) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    } else if (success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        // Unlike 998, code 999 ends the whole task and sends the user back to
                        // login.
                        finishAffinity();
                        Intent intent = new Intent(UnlockUserIdMenuActivity.this, LoginActivity.class);
                        startActivity(intent);
                    } else {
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
                progressDialog.dismiss();
                // With the retry policy below, this arrives after a single 15-second attempt.
                if (error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                } else if (error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                } else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map into the POST body. Every value except unlockid
                // comes from the fields set in onCreate.
                Map<String, String> params = new HashMap<>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("unlockid", unlockid);
                params.put("userlocked", "Y");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Declares the body as form-encoded, matching how getParams is sent.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // The timeout is 15000 ms with 0 retries, so the POST is never sent a second time; the
        // backoff multiplier has no effect when there are no retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers. The field is nulled so getRequestQueue would not hand
        // back a stopped queue.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The Up arrow just closes this screen and returns true at once.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.action_home) {
            // Clears the task and opens HomeActivity with the api key. This branch then falls
            // through to the superclass call, whose result is returned.
            finishAffinity();
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("apikey", apikey);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
