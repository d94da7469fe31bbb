/*
 * Screen where a parent writes a free-text message to the school management and posts it to the
 * server. onCreate checks the session first. It takes the apikey from the launching intent and the
 * user, institute and server base path from the "Login" preferences. It then checks that this
 * screen's class name is in the stored access list. The send button rejects blank text and
 * otherwise calls dbSendMessage, which shows a progress dialog and posts a form carrying userid,
 * apikey, instituteid and the message text. On success it clears the field.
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParentsMessageToManagementActivity extends AppCompatActivity {
    /**
     * Set in onCreate. userid, instituteid and restapipath come from the "Login" preferences;
     * apikey, studentid and studentname come from the launching intent.
     */
    String userid = "", instituteid, apikey = "", restapipath, studentid = "", studentname = "";
    Intent inIntent;
    /**
     * Created on the first send and reused for later sends, then stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parents_message_to_management);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.messagemanagementtitle));
        Intent intent = getIntent();
        studentid = intent.getStringExtra("studentid");
        studentname = intent.getStringExtra("studentname");
        apikey = intent.getStringExtra("apikey");

        SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = sharedpreferences.getString("userid", null);
        instituteid = sharedpreferences.getString("instituteid", null);
        restapipath = sharedpreferences.getString("restapipath", null);
        // A missing stored userid or a missing or empty apikey counts as an expired session.
        // finishAffinity clears the task before the login screen opens.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(ParentsMessageToManagementActivity.this, LoginActivity.class));
            return;
        }
        // The stored access list is a JSON array of objects whose "configvalue" holds screen class
        // names, and this screen needs an entry equal to "ParentsMessageToManagementActivity". Any
        // exception while parsing is handled as a denial: the toast is shown and the screen
        // closes.
        try {
            List<String> activityaccesslist = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(sharedpreferences.getString("activityaccesslist", null));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                activityaccesslist.add(jsonObject.getString("configvalue"));
            }
            if (!activityaccesslist.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
    }

    //EVENT
    public void onSendMessage(View view) {
        // Leading and trailing whitespace is trimmed, so a message of only spaces counts as empty
        // and no request is made.
        String smessage = ((EditText) findViewById(R.id.editTxtMessage)).getText().toString().trim();
        if (smessage.equals("")) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.emptymessage), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        } else {
            dbSendMessage();
        }
    }

    //METHOD
    public void dbSendMessage() {

        // The dialog is dismissed as the first step of both the success and the error listener, so
        // it stays up until the single attempt ends.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "communication/sendMessageToManagement_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //dismissing progress dialog
                        progressDialog.dismiss();

                        try {
                            JSONObject object = new JSONObject(response.toString());
                            int success = object.getInt("success");

                            // VALIDATION
                            if (success == 1) {

                                // Clearing the field after the confirmation leaves the screen
                                // ready for a new message.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.messagesent), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                ((EditText) findViewById(R.id.editTxtMessage)).setText("");

                            } else if (success == 999) {
                                // Reply 999 is handled as an invalid session: the task is cleared
                                // and the login screen opened, as in onCreate.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(ParentsMessageToManagementActivity.this, LoginActivity.class));
                            } else {
                                // Any other success value ends here. An unparsable reply, or one
                                // without an integer "success", ends in the catch. Both show the
                                // fatal-error toast and leave the typed message in the field.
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

                        //dismissing progress dialog
                        progressDialog.dismiss();
                        // Unlike a successful send, no network error closes the screen or clears
                        // the field, so the parent can tap send again with the same text.
                        if (error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if (error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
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
                // The message is read from the field again when Volley builds the body, rather
                // than passed on from the check in onSendMessage. It is trimmed the same way.
                map.put("messagetxt", ((EditText) findViewById(R.id.editTxtMessage)).getText().toString().trim());

                return map;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> map = new HashMap<>();
                map.put("Content-Type", "application/x-www-form-urlencoded");
                return map;
            }
        };

        // Makes a single attempt with a 15000 ms timeout and no retries, so Volley sends each
        // tap's message once. A timeout reaches the error listener after about 15 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            // The queue exists only if a message was sent; if none was, requestQueue is still null
            // and there is nothing to stop.
            requestQueue.stop();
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
            // Home icon: finishAffinity clears the whole task and the parent home screen opens
            // with the apikey. The break then reaches the superclass handler.
            case R.id.action_home:
                finishAffinity();
                Intent homeIntent = new Intent(ParentsMessageToManagementActivity.this, ParentsHomeActivity.class);
                homeIntent.putExtra("apikey", apikey);
                startActivity(homeIntent);
                break;
            // The up arrow enabled in onCreate closes only this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
