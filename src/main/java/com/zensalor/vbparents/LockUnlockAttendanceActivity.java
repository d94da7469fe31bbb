/*
 * Lets a signed-in user see and change whether attendance is open (unlocked) for one medium,
 * standard and division. onCreate checks the session from the intent extra and the "Login"
 * preferences, and checks that this screen's class name is in the stored access list. It then
 * reads the three option lists. A list with one entry is selected automatically, and a list with
 * more entries gets a single-select toggle group. Once all three selections hold a value, a status
 * request shows the notice and the lock/unlock button, and tapping the button posts the current
 * attendanceopen value to the save endpoint. Both requests share one lazily built Volley queue,
 * which onDestroy stops.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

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
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.LabelToggle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity whose state lives in the fields below, and whose requests read those fields when they
 * are sent rather than when they are queued.
 */
public class LockUnlockAttendanceActivity extends AppCompatActivity {

    /**
     * Read from the "Login" preferences; a null value sends the user back to LoginActivity before
     * any UI is built.
     */
    String userid = "";
    /**
     * Comes from the launching intent rather than from preferences, and is passed on to
     * HomeActivity from the menu.
     */
    String apikey = "";
    String instituteid;
    String restapipath;
    Intent inIntent;

    /**
     * Option values parsed from the "configvalue" field of each JSON object in the matching
     * preference; a toggle button's id is its index in this list.
     */
    ArrayList<String> mediumlist = new ArrayList<String>();
    ArrayList<String> standardlist = new ArrayList<String>();
    ArrayList<String> divisionlist = new ArrayList<String>();
    /**
     * Holds zero or one value, and only index 0 is ever sent to the server. It stays empty until a
     * toggle is picked, unless the option list has exactly one entry.
     */
    List<String> selectedMedium = new ArrayList<String>();
    List<String> selectedStandard = new ArrayList<String>();
    List<String> selectedDivision = new ArrayList<String>();
    /**
     * Last state reported by the server, where "Y" means open (unlocked). It stays null until a
     * status or save reply succeeds, and it is sent back as-is by the save request.
     */
    String attendanceopen;
    private RequestQueue volleyRequestQueue;

    /**
     * Creates the queue on first use from the application context, so the read and save calls
     * reuse one queue until onDestroy clears it.
     */
    private RequestQueue getVolleyRequestQueue() {
        if (volleyRequestQueue == null) {
            volleyRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return volleyRequestQueue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_unlock_attendance);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.lockunlockattendancetitle));

        inIntent = getIntent();
        // getStringExtra returns null when the extra is absent, which the session check below
        // treats like an empty key.
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences userpreference = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = userpreference.getString("userid", null);
        instituteid = userpreference.getString("instituteid", null);
        restapipath = userpreference.getString("restapipath", null);

        // A null userid, or an apikey that is null or empty, counts as an invalid session: the
        // user is shown a toast, sent to login, and onCreate returns before any lists are read.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            startActivity(new Intent(LockUnlockAttendanceActivity.this, LoginActivity.class));
            finish();
            return;
        }

        // Leave the screen unless it is in the user's allowed activity list
        try {
            // Gathers the screen names this user may open; any exception while reading the list,
            // such as malformed JSON, is treated the same as not being listed.
            ArrayList<String> activityaccesslist = new ArrayList<String>();
            JSONArray jsonarray = new JSONArray(userpreference.getString("activityaccesslist", null));
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                activityaccesslist.add(jsonobject.getString("configvalue"));
            }
            // Matches the simple class name, "LockUnlockAttendanceActivity", so renaming this
            // class changes which access entry grants it.
            if (!activityaccesslist.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        // One font is loaded once here and applied to every generated title and toggle label.
        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

        try {
            // If reading or parsing fails, the exception is only logged and the list keeps
            // whatever entries were added before the failure, so the size checks below decide what
            // happens.
            JSONArray jsonarray = new JSONArray(userpreference.getString("mediumlist", null));
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                mediumlist.add(jsonobject.getString("configvalue"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // An empty list shows the not-authorized toast and finishes, but onCreate keeps running;
        // with no medium selected, the status call at the end of onCreate sends nothing.
        if (mediumlist.size()==0) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        } else if (mediumlist.size()==1) {
            // The selection now refers to the same one-entry list object, so this medium is used
            // directly and no chooser is drawn for it.
            selectedMedium = mediumlist;
        } else {
            // More than one medium: a styled title and a toggle group are added to the medium
            // container, one toggle per list entry.
            LinearLayout linearLayoutMedium = (LinearLayout) findViewById(R.id.linearLayoutMedium);
            TextView txtView = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            txtView.setLayoutParams(params);
            // Horizontal padding is the full title margin and vertical padding is half of it, so a
            // 16-pixel margin gives 16 px left/right and 8 px top/bottom (the int cast drops
            // fractions).
            txtView.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
            txtView.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
            txtView.setTextColor(Color.WHITE);
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            txtView.setText(getString(R.string.selectmedium));
            txtView.setTypeface(typeface, Typeface.BOLD);
            linearLayoutMedium.addView(txtView);
            SingleSelectToggleGroup toggleGroup = new SingleSelectToggleGroup(this);
            for (int i = 0; i < mediumlist.size(); i++) {
                LabelToggle button = new LabelToggle(this);
                button.setText(mediumlist.get(i));
                // The id equals the list index, so the listener can map the checked id straight
                // back to a value; with three mediums the ids are 0, 1 and 2, and checking the
                // second gives checkedId 1 and mediumlist.get(1).
                button.setId(i);
                button.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                button.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                button.getTextView().setTypeface(typeface, Typeface.BOLD);
                button.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                toggleGroup.addView(button);
            }
            linearLayoutMedium.addView(toggleGroup);
            toggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SingleSelectToggleGroup group, @IdRes int checkedId) {
                    // Clearing before adding keeps the selection at exactly one value, the one
                    // behind the newly checked toggle.
                    selectedMedium.clear();
                    selectedMedium.add(mediumlist.get(checkedId));
                    // Hides the notice and button so the status of the previous combination is not
                    // shown while the new request is pending; the status reply makes them visible
                    // again.
                    findViewById(R.id.txtViewNotice).setVisibility(View.GONE);
                    findViewById(R.id.buttonLockUnlock).setVisibility(View.GONE);
                    // Sends a request only if the standard and division also have a value;
                    // otherwise the user must still choose those.
                    getAttendanceLockStatus();
                }
            });
        }

        try {
            // Same scheme as the medium list: parse errors are logged, an empty list finishes the
            // screen, one entry is auto-selected, and several entries get a toggle group.
            JSONArray jsonarray = new JSONArray(userpreference.getString("standardlist", null));
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                standardlist.add(jsonobject.getString("configvalue"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (standardlist.size()==0) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        } else if (standardlist.size()==1) {
            selectedStandard = standardlist;
        } else {
            LinearLayout linearLayoutStandard = (LinearLayout) findViewById(R.id.linearLayoutStandard);
            TextView txtView = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            txtView.setLayoutParams(params);
            txtView.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
            txtView.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
            txtView.setTextColor(Color.WHITE);
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            txtView.setText(getString(R.string.selectstandard));
            txtView.setTypeface(typeface, Typeface.BOLD);
            linearLayoutStandard.addView(txtView);
            SingleSelectToggleGroup toggleGroup = new SingleSelectToggleGroup(this);
            for (int i = 0; i < standardlist.size(); i++) {
                LabelToggle button = new LabelToggle(this);
                button.setText(standardlist.get(i));
                // Ids restart at 0 in each group; the standard listener reads standardlist, so the
                // ids do not collide in meaning with the medium ids.
                button.setId(i);
                button.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                button.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                button.getTextView().setTypeface(typeface, Typeface.BOLD);
                button.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                toggleGroup.addView(button);
            }
            linearLayoutStandard.addView(toggleGroup);
            toggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SingleSelectToggleGroup group, @IdRes int checkedId) {
                    // Keeps exactly one standard and hides the stale status before asking again.
                    selectedStandard.clear();
                    selectedStandard.add(standardlist.get(checkedId));
                    findViewById(R.id.txtViewNotice).setVisibility(View.GONE);
                    findViewById(R.id.buttonLockUnlock).setVisibility(View.GONE);
                    getAttendanceLockStatus();
                }
            });
        }

        try {
            // Same scheme again for divisions, filling the division container.
            JSONArray jsonarray = new JSONArray(userpreference.getString("divisionlist", null));
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                divisionlist.add(jsonobject.getString("configvalue"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (divisionlist.size()==0) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        } else if (divisionlist.size()==1) {
            selectedDivision = divisionlist;
        } else {
            LinearLayout linearLayoutDivision = (LinearLayout) findViewById(R.id.linearLayoutDivision);
            TextView txtView = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            txtView.setLayoutParams(params);
            txtView.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
            txtView.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
            txtView.setTextColor(Color.WHITE);
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            txtView.setText(getString(R.string.selectdivision));
            txtView.setTypeface(typeface, Typeface.BOLD);
            linearLayoutDivision.addView(txtView);
            SingleSelectToggleGroup toggleGroup = new SingleSelectToggleGroup(this);
            for (int i = 0; i < divisionlist.size(); i++) {
                LabelToggle button = new LabelToggle(this);
                button.setText(divisionlist.get(i));
                button.setId(i);
                button.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                button.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                button.getTextView().setTypeface(typeface, Typeface.BOLD);
                button.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                toggleGroup.addView(button);
            }
            linearLayoutDivision.addView(toggleGroup);
            toggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SingleSelectToggleGroup group, @IdRes int checkedId) {
                    // Keeps exactly one division and hides the stale status before asking again.
                    selectedDivision.clear();
                    selectedDivision.add(divisionlist.get(checkedId));
                    findViewById(R.id.txtViewNotice).setVisibility(View.GONE);
                    findViewById(R.id.buttonLockUnlock).setVisibility(View.GONE);
                    getAttendanceLockStatus();
                }
            });
        }

        // Handles the case where every list had a single entry, so no toggle will ever fire; when
        // any list still needs a choice, this call does nothing.
        getAttendanceLockStatus();
    }


    /**
     * Gate for the status read: only when all three selections hold a value does it send the
     * request, because the request body reads index 0 of each.
     */
    public void getAttendanceLockStatus() {
        if (selectedMedium.size() > 0 && selectedStandard.size() > 0 && selectedDivision.size() > 0) {
            dbGetAttendanceLockStatus();
        }
    }

    /**
     * Button handler that sends the save request at once. Its request body reads index 0 of each
     * selection, so all three must already hold a value.
     */
    public void onLockUnlockAttendance(View view) {
        dbSaveAttendanceLockStatus();
    }


    public void dbGetAttendanceLockStatus() {
        // The dialog is dismissed first thing in both the success and the error listener, so every
        // outcome closes it.
        final ProgressDialog progressDialog = new ProgressDialog(LockUnlockAttendanceActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // One queue is shared by every read and save.
        RequestQueue requestQueue = getVolleyRequestQueue();
        // The endpoint is built by appending a relative path to the stored base path, so that base
        // must end with a path separator.
        StringRequest sr = new StringRequest(Request.Method.POST, restapipath + "attendance/getAttendanceLockStatus_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // The reply must hold an integer "success": 1 is a result, 999 is an expired
                    // session, and any other value, a missing key or non-JSON text shows the
                    // fatal-error toast.
                    int success = jsonObject.getInt("success");
                    if (success == 1) {
                        attendanceopen = jsonObject.getString("attendanceopen");
                        TextView txtViewNotice = findViewById(R.id.txtViewNotice);
                        Button buttonLockUnlock = findViewById(R.id.buttonLockUnlock);
                        // The notice and button become visible only here, after a successful read,
                        // so the button always reflects a state the server has reported.
                        txtViewNotice.setVisibility(View.VISIBLE);
                        buttonLockUnlock.setVisibility(View.VISIBLE);
                        // Only the exact string "Y" counts as open, and then the button offers
                        // Lock; any other value, such as "N", shows the locked notice and offers
                        // Unlock.
                        if (attendanceopen.equals("Y")) {
                            txtViewNotice.setText(getString(R.string.attendanceisunlocked));
                            buttonLockUnlock.setText(getString(R.string.lock));
                        } else {
                            txtViewNotice.setText(getString(R.string.attendanceislocked));
                            buttonLockUnlock.setText(getString(R.string.unlock));
                        }
                    } else if (success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        // Clears this task's activities before opening login, so Back cannot
                        // return to a screen that holds the expired key.
                        finishAffinity();
                        startActivity(new Intent(LockUnlockAttendanceActivity.this, LoginActivity.class));
                    } else {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Timeouts and missing connections produce their own toast. Other Volley errors
                // show the fatal error.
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
                Map<String, String> params = new HashMap<>();

                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("medium", selectedMedium.get(0));
                params.put("standard", selectedStandard.get(0));
                params.put("division", selectedDivision.get(0));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The body is sent as URL-encoded form fields built from getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // 15-second timeout and zero retries, so each POST is attempted once; with no retries the
        // backoff multiplier has no effect.
        sr.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(sr);
    }


    public void dbSaveAttendanceLockStatus() {
        // Same progress handling and error mapping as the status read.
        final ProgressDialog progressDialog = new ProgressDialog(LockUnlockAttendanceActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue requestQueue = getVolleyRequestQueue();
        // Posts to the save endpoint with the same fields as the status read plus the current
        // attendanceopen value.
        StringRequest sr = new StringRequest(Request.Method.POST, restapipath + "attendance/saveAttendanceLockStatus_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");
                    if (success == 1) {
                        // Redraws the notice and button from the state the server returns;
                        // visibility is left alone because the button was already showing for the
                        // tap.
                        attendanceopen = jsonObject.getString("attendanceopen");
                        TextView txtViewNotice = findViewById(R.id.txtViewNotice);
                        Button buttonLockUnlock = findViewById(R.id.buttonLockUnlock);
                        if (attendanceopen.equals("Y")) {
                            txtViewNotice.setText(getString(R.string.attendanceisunlocked));
                            buttonLockUnlock.setText(getString(R.string.lock));
                        } else {
                            txtViewNotice.setText(getString(R.string.attendanceislocked));
                            buttonLockUnlock.setText(getString(R.string.unlock));
                        }
                    } else if (success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        // Same expired-session handling as the status read: clear the task, then
                        // open login.
                        finishAffinity();
                        startActivity(new Intent(LockUnlockAttendanceActivity.this, LoginActivity.class));
                    } else {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Timeouts and missing connections produce their own toast. Other errors show the
                // fatal error.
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
                Map<String, String> params = new HashMap<>();

                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("medium", selectedMedium.get(0));
                params.put("standard", selectedStandard.get(0));
                params.put("division", selectedDivision.get(0));
                // Sends the last state the server reported, not a computed new value, so the reply
                // alone decides what the screen shows next.
                params.put("attendanceopen", attendanceopen);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // Same single-attempt, 15-second policy as the read.
        sr.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(sr);
    }

    @Override
    protected void onDestroy() {
        // Stops the shared queue and drops the reference, so a later getVolleyRequestQueue call
        // would build a new one instead of using a stopped queue.
        if (volleyRequestQueue != null) {
            volleyRequestQueue.stop();
            volleyRequestQueue = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the title-bar menu, which supplies the action_home item handled below.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes just this screen and returns to the one below it.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_home) {
            // Clears the whole task and starts HomeActivity fresh, forwarding the apikey extra the
            // same way this screen received it.
            finishAffinity();
            Intent intent = new Intent(LockUnlockAttendanceActivity.this, HomeActivity.class);
            intent.putExtra("apikey", apikey);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

}
