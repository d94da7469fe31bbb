/*
 * Signs a user in with a user id and PIN against the login endpoint, then routes them on according
 * to the reply. onCreate applies the stored language or opens the language picker. It pre-fills
 * the user id from an extra, the stored user list or the last stored userid, and starts filling
 * versionName and fcmToken in the background. onLogin rejects an empty PIN and otherwise calls
 * dbValidateLogin, whose request sends those fields. Its response handler writes session data into
 * the "Login" preferences and opens the upgrade, home, parents-home or institute-selection screen.
 * The request queue is created on the first attempt and stopped in onDestroy.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Holds the home-screen intent built in the success path; the other branches declare local
     * intents of the same name that shadow this field.
     */
    Intent outIntent;
    /**
     * Starts empty and is filled by the push-token callback; if login is pressed before that
     * callback runs, or the task failed, the empty string is sent as fcmtoken.
     */
    String fcmToken = "";
    /**
     * Read once in onCreate from the package info and sent as appversion; stays empty if the
     * lookup throws.
     */
    String versionName = "";
    /**
     * Created on the first login attempt and reused for later attempts from the same screen.
     */
    private RequestQueue queue;

    /**
     * Set only when a locale is stored, by turning underscores into hyphens, so a stored "en_us"
     * becomes the language tag "en-us".
     */
    private Locale locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();

        // This preferences file holds all session state; the response handler below writes it and
        // the later screens read it.
        final SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);

        //set locale
        String loc = prefs.getString("locale", "");
        // An absent or empty stored locale means no language has been chosen yet, so this screen
        // finishes and the language picker opens with source "login".
        if(loc.equals("")){
            finish();
            Intent outIntent = new Intent(this, SelectLanguageActivity.class);
            outIntent.putExtra("source","login");
            startActivity(outIntent);
        } else locale = Locale.forLanguageTag(loc.replace('_', '-'));

        // Pushes the locale into the base context's resources so later getString calls in this
        // activity return text in that language.
        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // A userid extra takes priority over stored data: a non-empty value pre-fills the field
        // and moves focus to the PIN, while an empty one only focuses the user id field.
        final Intent inIntent = getIntent();
        String userid = inIntent.getStringExtra("userid");

        try {
            if (userid != null) {
                if (!userid.equals("")) {
                    ((EditText)findViewById(R.id.editTxtUserid)).setText(userid);
                    ((EditText)findViewById(R.id.editTxtPIN)).requestFocus();
                } else findViewById(R.id.editTxtUserid).requestFocus();
            } else {
                // Without the extra, the stored user list decides: exactly one entry pre-fills its
                // userid, more than one hands off to the user picker, and an empty list leaves the
                // form blank. With no list at all, the single stored userid is used if present.
                if (prefs.getString("userlist",null) != null) {
                    // A malformed list or an entry without "userid" throws into the catch below,
                    // which only logs, so the form is left unfilled.
                    JSONArray userList = new JSONArray(prefs.getString("userlist",null));
                    if (userList.length() == 1) {
                        JSONObject j = userList.getJSONObject(0);

                        ((EditText)findViewById(R.id.editTxtUserid)).setText(j.getString("userid"));
                        ((EditText)findViewById(R.id.editTxtPIN)).requestFocus();
                    } else if (userList.length()>1){
                        finish();
                        Intent outIntent = new Intent(this, SelectUserActivity.class);
                        startActivity(outIntent);
                    }
                } else if (prefs.getString("userid",null) != null) {
                    ((EditText)findViewById(R.id.editTxtUserid)).setText(prefs.getString("userid",null));
                    ((EditText)findViewById(R.id.editTxtPIN)).requestFocus();
                }
            }
        } catch(Exception e) { e.printStackTrace(); }

        try { versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { e.printStackTrace(); }

        // The token arrives asynchronously; a failed task returns early and leaves fcmToken as it
        // was.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) return;
                        fcmToken = task.getResult();
                    }
                });

        // Resizes the window when the keyboard opens so the user id and PIN fields stay in view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void onDestroy() {
        // The queue is still null if no login was attempted, hence the check.
        if (queue != null) queue.stop();
        super.onDestroy();
    }

    /**
     * Click handler for the login button. Only the PIN is checked for emptiness here; an empty
     * user id is still sent and left to the server's reply.
     */
    public void onLogin(View view) {
        if (((EditText)findViewById(R.id.editTxtPIN)).getText().toString().equals(""))
            new CustomToast().showToast(getApplicationContext(), getString(R.string.emptypin), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        else dbValidateLogin();
    }

    public void dbValidateLogin() {
        // The dialog is dismissed first in both the response and the error listener, so every
        // outcome clears it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        if (queue == null) queue = Volley.newRequestQueue(this);
        // Login uses the fixed global host, while later screens use the restapipath that this
        // reply stores.
        String url = GlobalConstants.hostnamerestapi + "login/validateLogin_v1.php";
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    // The success code picks the path: 1 signs the user in, 3 goes to institute
                    // selection, and -4, -5 and -6 show the invalid-userid, invalid-PIN and
                    // locked-account messages. Any other code shows the fatal error, and malformed
                    // JSON or a missing key falls into the catch at the end.
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");
                    if (success == 1) {
                        String r_versioncheckaction = jsonObject.getString("versioncheckaction");
                        String role = "";
                        // On "kill" nothing is stored and role stays empty; the user only goes to
                        // the upgrade screen below.
                        if (!r_versioncheckaction.equals("kill")) {
                            role = jsonObject.getString("role");
                            String r_username = jsonObject.getString("username");

                            final SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // The saved userid is the text in the field, not a value taken from
                            // the reply.
                            editor.putString("userid", ((EditText) findViewById(R.id.editTxtUserid)).getText().toString());
                            editor.putString("username", r_username);
                            editor.putString("instituteid", jsonObject.getString("instituteid"));
                            editor.putString("role", role);
                            editor.putString("apikey", jsonObject.getString("apikey"));
                            editor.putString("restapipath", jsonObject.getString("restapipath"));
                            editor.putString("imagespath", jsonObject.getString("imagespath"));
                            editor.putString("ignitetestimagespath", jsonObject.getString("ignitetestimagespath"));
                            editor.putString("igniteexamimagespath", jsonObject.getString("igniteexamimagespath"));
                            editor.putString("igniteexamresponseimagespath", jsonObject.getString("igniteexamresponseimagespath"));
                            // Every key read here must exist in the reply; getString or
                            // getJSONArray throws on a missing one, and then nothing is committed.
                            editor.putString("academicyearlist", jsonObject.getJSONArray("academicyearlist").toString());

                            // Staff need the medium, section, stream, standard and division lists
                            // to be present and non-empty.
                            if (role.equals("STAFF")) {
                                JSONArray r_mediumlist = jsonObject.getJSONArray("mediumlist");
                                JSONArray r_sectionlist = jsonObject.getJSONArray("sectionlist");
                                JSONArray r_streamlist = jsonObject.getJSONArray("streamlist");
                                JSONArray r_standardlist = jsonObject.getJSONArray("standardlist");
                                JSONArray r_divisionlist = jsonObject.getJSONArray("divisionlist");

                                // If any of the five lists is empty the screen closes with the
                                // not-authorized message before commit, so none of this login's
                                // values are saved.
                                if (r_mediumlist.length() == 0 || r_sectionlist.length() == 0 || r_streamlist.length() == 0 || r_standardlist.length() == 0 || r_divisionlist.length() == 0) {
                                    new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                    finish();
                                    return;
                                }

                                editor.putString("mediumlist", r_mediumlist.toString());
                                editor.putString("sectionlist", r_sectionlist.toString());
                                editor.putString("streamlist", r_streamlist.toString());
                                editor.putString("standardlist", r_standardlist.toString());
                                editor.putString("divisionlist", r_divisionlist.toString());
                            }

                            // The old access list is removed first, so a "null" reply leaves no
                            // list stored; the other screens then fail to parse it and deny
                            // access.
                            editor.remove("activityaccesslist");
                            if (!jsonObject.getString("activityaccesslist").equals("null"))
                                editor.putString("activityaccesslist", jsonObject.getJSONArray("activityaccesslist").toString());

                            //---begin user list---
                            JSONArray userList = new JSONArray();
                            if (prefs.getString("userlist",null) != null)
                                userList = new JSONArray(prefs.getString("userlist",null));
                            // Membership is tested on the list's JSON text, so a userid already
                            // saved is not added twice. Example: with
                            // [{"userid":"a1","username":"X"}] stored, logging in as a1 leaves it
                            // unchanged, while b2 appends a second entry with the username from
                            // this reply.
                            if (!userList.toString().contains("\"userid\":\"" + ((EditText)findViewById(R.id.editTxtUserid)).getText().toString() + "\"")) {
                                JSONObject userObj = new JSONObject();
                                userObj.put("userid",((EditText)findViewById(R.id.editTxtUserid)).getText().toString());
                                userObj.put("username",r_username);
                                userList.put(userObj);
                                editor.putString("userlist", userList.toString());
                            }
                            //---end user list----

                            editor.commit();
                        }

                        // These are read even on a "kill" reply, where the fields above were never
                        // read.
                        String r_apikey = jsonObject.getString("apikey");
                        String r_lastupgradedate = jsonObject.getString("lastupgradedate");
                        String r_changelog = jsonObject.getString("changelog");
                        // Both "kill" and "warning" open the upgrade screen with the reply's
                        // details and action "HomeActivity"; after "kill" the role extra is empty.
                        if (r_versioncheckaction.equals("kill") || r_versioncheckaction.equals("warning")) {
                            Intent outIntent = new Intent(LoginActivity.this, AppUpgradeActivity.class);
                            outIntent.putExtra("apikey",r_apikey);
                            outIntent.putExtra("versioncheckaction",r_versioncheckaction);
                            outIntent.putExtra("lastupgradedate",r_lastupgradedate);
                            outIntent.putExtra("changelog",r_changelog);
                            outIntent.putExtra("userid",((EditText)findViewById(R.id.editTxtUserid)).getText().toString());
                            outIntent.putExtra("role",role);
                            outIntent.putExtra("action","HomeActivity");
                            startActivity(outIntent);
                            finish();
                        } else {
                            // STAFF goes to HomeActivity and STUDENT to ParentsHomeActivity. Any
                            // other role shows not-authorized and stays on this screen, though
                            // session data has already been committed.
                            if (role.equals("STAFF"))
                                outIntent = new Intent(LoginActivity.this, HomeActivity.class);
                            else if (role.equals("STUDENT"))
                                outIntent = new Intent(LoginActivity.this, ParentsHomeActivity.class);
                            else {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                return;
                            }

                            // Only the apikey is passed as an extra; the next screens read the
                            // rest from the preferences saved above.
                            outIntent.putExtra("apikey", r_apikey);
                            startActivity(outIntent);
                            finish();
                        }
                    } else if (success == 3) {
                        // Nothing is stored in this branch. The institute picker, or the upgrade
                        // screen with action "SelectInstituteActivity", gets the apikey and the
                        // typed userid.
                        String r_apikey = jsonObject.getString("apikey");
                        String r_versioncheckaction = jsonObject.getString("versioncheckaction");
                        String r_lastupgradedate = jsonObject.getString("lastupgradedate");
                        String r_changelog = jsonObject.getString("changelog");

                        if (r_versioncheckaction.equals("kill") || r_versioncheckaction.equals("warning")) {
                            Intent outIntent = new Intent(LoginActivity.this, AppUpgradeActivity.class);
                            outIntent.putExtra("apikey", r_apikey);
                            outIntent.putExtra("versioncheckaction", r_versioncheckaction);
                            outIntent.putExtra("lastupgradedate", r_lastupgradedate);
                            outIntent.putExtra("changelog", r_changelog);
                            outIntent.putExtra("userid", ((EditText) findViewById(R.id.editTxtUserid)).getText().toString());
                            outIntent.putExtra("action", "SelectInstituteActivity");
                            startActivity(outIntent);
                            finish();
                        } else {
                            Intent outIntent = new Intent(LoginActivity.this, SelectInstituteActivity.class);
                            outIntent.putExtra("apikey", r_apikey);
                            outIntent.putExtra("userid",  ((EditText) findViewById(R.id.editTxtUserid)).getText().toString());
                            startActivity(outIntent);
                            finish();
                        }
                    } else if (success == -4) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invaliduserid), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                    } else if (success == -5) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidpin), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                    } else if (success == -6) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.accountlocked), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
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
                progressDialog.dismiss();
                // Timeouts and missing connectivity show their own message. Other Volley errors
                // show the fatal error.
                if (error instanceof TimeoutError) new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                else if (error instanceof NoConnectionError) new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                else new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }) {
            //This is for Headers If You Needed
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Declares the body as form-encoded, the format Volley uses for the map from
                // getParams.
                headers.put("Content-Type","application/x-www-form-urlencoded");
                return headers;
            }

            //Pass Your Parameters here
            @Override
            protected Map<String, String> getParams() {
                // Built when the request is sent, so it carries the field texts, versionName and
                // fcmToken as they are at that moment. The language falls back to "en_us" when no
                // locale is stored, and appid is the package name as a fixed string.
                Map<String, String> params = new HashMap<String, String>();
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
                String locale = prefs.getString("locale", "en_us");
                params.put("userid", ((EditText)findViewById(R.id.editTxtUserid)).getText().toString());
                params.put("pin", ((EditText)findViewById(R.id.editTxtPIN)).getText().toString());
                params.put("appversion", versionName);
                params.put("fcmtoken", fcmToken);
                params.put("language", locale);
                params.put("appid", "com.zensalor.vbparents");
                return params;
            }
        };

        // A 15 second timeout with zero retries: a slow server produces one TimeoutError and the
        // unstable-connection message rather than a repeated login.
        int MY_SOCKET_TIMEOUT_MS = 15000;
        sr.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Volley sends the request off the main thread and delivers both listeners back on the
        // main thread, where they read and update views.
        queue.add(sr);
    }
}
