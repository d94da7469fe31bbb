/*
 * Lets a staff user pick a medium, standard and division, fetches the students with unpaid fees
 * for that choice, and opens a payment screen for a tapped student. onCreate first checks the
 * session and the permission list in the "Login" preferences. It then builds one selector per
 * option list, skipping the selector when the list has a single entry. Every selector writes its
 * choice into a one-element list and clears the shown results. onShowDefaulters checks that all
 * three choices are set. dbDefaultersList then posts them through a lazily created Volley queue
 * and turns the reply into tappable rows that handleStudentClick reads back through view tags.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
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

public class UnpaidFeesActivity extends AppCompatActivity {

    /**
     * instituteid and restapipath come from the "Login" preferences. restapipath is the base that
     * the endpoint path is appended to.
     */
    String instituteid;
    String restapipath;
    Intent inIntent;
    String userid = "";
    String apikey = "";
    /**
     * Created on the first request by getRequestQueue and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Option lists read from preferences. The position of each entry equals the id given to its
     * toggle, and the change listeners rely on that to map a checked id back to a value.
     */
    ArrayList<String> mediumlist = new ArrayList<String>();
    ArrayList<String> standardlist = new ArrayList<String>();
    ArrayList<String> divisionlist = new ArrayList<String>();
    /**
     * Each holds the chosen value at index 0. Empty means nothing has been picked yet, which
     * onShowDefaulters rejects. For a single-option list, the field is pointed at the option list
     * itself.
     */
    List<String> selectedMedium = new ArrayList<String>();
    List<String> selectedStandard = new ArrayList<String>();
    List<String> selectedDivision = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unpaid_fees);

        //Action Bar Back Button:
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.unpaidfeestitle));

        //Retrieve API key:
        inIntent = getIntent();
        // The key arrives only through the intent. It is posted with each request and passed on to
        // the screens opened from here.
        apikey = inIntent.getStringExtra("apikey");

        //Retrieve userid :
        SharedPreferences userDetails = getSharedPreferences("Login", MODE_PRIVATE);
        userid = userDetails.getString("userid", null);
        instituteid = userDetails.getString("instituteid", null);
        restapipath = userDetails.getString("restapipath", null);

        // An empty key counts as no session, the same as a missing one. finishAffinity clears the
        // task's activities so that login is left as the only screen.
        if (userid == null || apikey == null || "".equals(apikey)) {
            //Flash a message:
            CustomToast myToast = new CustomToast();
            myToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            //Close all activities and switch to Login Activity:
            finishAffinity();
            startActivity(new Intent(UnpaidFeesActivity.this, LoginActivity.class));
            return;
        }

        //Authority Check
        try {
            ArrayList<String> myactivitylist = new ArrayList<String>();

            // Each stored entry's configvalue must exactly match this class's simple name for the
            // screen to stay open.
            JSONArray activityaccesslist = new JSONArray(userDetails.getString("activityaccesslist", null));
            for (int j = 0; j < activityaccesslist.length(); j++) {
                myactivitylist.add(activityaccesslist.getJSONObject(j).getString("configvalue"));
            }

            if (!(myactivitylist.contains(this.getClass().getSimpleName()))) {
                //Flash a message:
                CustomToast myToast = new CustomToast();
                myToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                //Close activity
                UnpaidFeesActivity.this.finish();
                return;
            }
        } catch (Exception e) {
            // Unlike the other parse failures below, a failed permission parse returns at once, so
            // no selectors are built.
            e.printStackTrace();
            CustomToast myToast = new CustomToast();
            myToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            UnpaidFeesActivity.this.finish();
            return;
        }

        //Common font for all dynamically loaded views
        Typeface commonTypeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

        //Medium
        try {
            // A missing or unparsable medium list leaves mediumlist empty, or holding only the
            // entries read before the failure. The size check below handles the empty case.
            JSONArray tempArr = new JSONArray(userDetails.getString("mediumlist", null));
            for (int j = 0; j < tempArr.length(); j++) {
                mediumlist.add(tempArr.getJSONObject(j).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Three cases: no media ends the screen as not authorized, one medium is selected
        // automatically with no selector shown, and two or more get a titled toggle group.
        if(mediumlist.size() == 0){
            //Flash a message:
            CustomToast myToast = new CustomToast();
            myToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            //Close activity
            UnpaidFeesActivity.this.finish();
        } else if(mediumlist.size() == 1){
            // Assigns the option list itself, so get(0) returns the only medium and no user action
            // is needed.
            selectedMedium = mediumlist;
        } else {
            LinearLayout linearLayoutMedium = findViewById(R.id.linearLayoutMedium);

            TextView tvTitle = new TextView(this);
            LinearLayout.LayoutParams tvTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvTitleParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            tvTitle.setLayoutParams(tvTitleParams);
            // Horizontal padding is the full title margin and vertical padding is half of it. For
            // example, a 16px margin gives 16px sides and 8px top and bottom. The int casts drop
            // fractional pixels.
            tvTitle.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
            tvTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
            tvTitle.setTextColor(Color.WHITE);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvTitle.setText(getString(R.string.selectmedium));
            tvTitle.setTypeface(commonTypeface, Typeface.BOLD);
            linearLayoutMedium.addView(tvTitle);

            // A single-select group lets only one toggle be checked, so the listener below keeps
            // selectedMedium at exactly one value.
            SingleSelectToggleGroup singleSelectToggleGroupMedium = new SingleSelectToggleGroup(this);

            for (int i = 0; i < mediumlist.size(); i++) {
                LabelToggle labelToggleMedium = new LabelToggle(this);
                labelToggleMedium.setText(mediumlist.get(i));
                labelToggleMedium.setId(i); // the checked id is used as the list index
                labelToggleMedium.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                labelToggleMedium.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                labelToggleMedium.getTextView().setTypeface(commonTypeface, Typeface.BOLD);
                labelToggleMedium.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                singleSelectToggleGroupMedium.addView(labelToggleMedium);
            }
            linearLayoutMedium.addView(singleSelectToggleGroupMedium);
            // Changing the medium clears the shown defaulters so that rows from an earlier query
            // never sit beside a different selection.
            singleSelectToggleGroupMedium.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                    selectedMedium.clear();
                    selectedMedium.add(mediumlist.get(checkedId));
                    //Clear existing list
                    LinearLayout linearLayoutFeeDefaulters = findViewById(R.id.linearLayoutFeeDefaulters);
                    linearLayoutFeeDefaulters.removeAllViews();
                }
            });
        }

        //Standard
        try {
            // Parsed the same way as the medium list. A failure leaves the list empty or partly
            // filled.
            JSONArray tempArr = new JSONArray(userDetails.getString("standardlist", null));
            for (int j = 0; j < tempArr.length(); j++) {
                standardlist.add(tempArr.getJSONObject(j).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same three cases as for media: none closes the screen, one is selected automatically,
        // and several get a selector.
        if(standardlist.size() == 0){
            //Flash a message:
            CustomToast myToast = new CustomToast();
            myToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            //Close activity
            UnpaidFeesActivity.this.finish();
        } else if(standardlist.size() == 1){
            // Assigns the option list itself, so get(0) returns the only standard.
            selectedStandard = standardlist;
        } else {
            LinearLayout linearLayoutStandard = findViewById(R.id.linearLayoutStandard);

            TextView tvTitle = new TextView(this);
            LinearLayout.LayoutParams tvTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvTitleParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            tvTitle.setLayoutParams(tvTitleParams);
            tvTitle.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
            tvTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
            tvTitle.setTextColor(Color.WHITE);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvTitle.setText(getString(R.string.selectstandard));
            tvTitle.setTypeface(commonTypeface, Typeface.BOLD);
            linearLayoutStandard.addView(tvTitle);

            SingleSelectToggleGroup singleSelectToggleGroupStandard = new SingleSelectToggleGroup(this);

            for (int i = 0; i < standardlist.size(); i++) {
                LabelToggle labelToggleStandard = new LabelToggle(this);
                labelToggleStandard.setText(standardlist.get(i));
                labelToggleStandard.setId(i); // the checked id is used as the list index
                labelToggleStandard.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                labelToggleStandard.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                labelToggleStandard.getTextView().setTypeface(commonTypeface, Typeface.BOLD);
                labelToggleStandard.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                singleSelectToggleGroupStandard.addView(labelToggleStandard);
            }
            linearLayoutStandard.addView(singleSelectToggleGroupStandard);
            // Replaces the one chosen standard and clears the shown rows, as the medium listener
            // does.
            singleSelectToggleGroupStandard.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                    selectedStandard.clear();
                    selectedStandard.add(standardlist.get(checkedId));
                    //Clear existing list
                    LinearLayout linearLayoutFeeDefaulters = findViewById(R.id.linearLayoutFeeDefaulters);
                    linearLayoutFeeDefaulters.removeAllViews();
                }
            });
        }

        //Division
        try {
            // Parsed the same way as the other two lists.
            JSONArray tempArr = new JSONArray(userDetails.getString("divisionlist", null));
            for (int j = 0; j < tempArr.length(); j++) {
                divisionlist.add(tempArr.getJSONObject(j).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same three cases again: none closes the screen, one is selected automatically, and
        // several get a selector.
        if(divisionlist.size() == 0){
            //Flash a message:
            CustomToast myToast = new CustomToast();
            myToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            //Close activity
            UnpaidFeesActivity.this.finish();
        } else if(divisionlist.size() == 1){
            // Assigns the option list itself, so get(0) returns the only division.
            selectedDivision = divisionlist;
        } else {
            LinearLayout linearLayoutDivision = findViewById(R.id.linearLayoutDivision);

            TextView tvTitle = new TextView(this);
            LinearLayout.LayoutParams tvTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvTitleParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
            tvTitle.setLayoutParams(tvTitleParams);
            tvTitle.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
            tvTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
            tvTitle.setTextColor(Color.WHITE);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvTitle.setText(getString(R.string.selectdivision));
            tvTitle.setTypeface(commonTypeface, Typeface.BOLD);
            linearLayoutDivision.addView(tvTitle);

            SingleSelectToggleGroup singleSelectToggleGroupDivision = new SingleSelectToggleGroup(this);

            for (int i = 0; i < divisionlist.size(); i++) {
                LabelToggle labelToggleDivision = new LabelToggle(this);
                labelToggleDivision.setText(divisionlist.get(i));
                labelToggleDivision.setId(i); // the checked id is used as the list index
                labelToggleDivision.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                labelToggleDivision.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                labelToggleDivision.getTextView().setTypeface(commonTypeface, Typeface.BOLD);
                labelToggleDivision.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                singleSelectToggleGroupDivision.addView(labelToggleDivision);
            }
            linearLayoutDivision.addView(singleSelectToggleGroupDivision);
            // Replaces the one chosen division and clears the shown rows, as the other two
            // listeners do.
            singleSelectToggleGroupDivision.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                    selectedDivision.clear();
                    selectedDivision.add(divisionlist.get(checkedId));
                    //Clear existing list
                    LinearLayout linearLayoutFeeDefaulters = findViewById(R.id.linearLayoutFeeDefaulters);
                    linearLayoutFeeDefaulters.removeAllViews();
                }
            });
        }

        // Stops the soft keyboard from opening on its own when this screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Button handler that needs a value in all three selections. For example, with two media
     * offered and none tapped, selectedMedium is empty and only the mandatory-fields message
     * appears.
     */
    public void onShowDefaulters(View v) {
        if (selectedMedium.size() == 0 || selectedStandard.size() == 0 || selectedDivision.size() == 0) {
            CustomToast myToast = new CustomToast();
            myToast.showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        } else {
            //Clear existing list
            LinearLayout linearLayoutFeeDefaulters = findViewById(R.id.linearLayoutFeeDefaulters);
            // Old rows are removed before the request, so a reply is never added below an earlier
            // result.
            linearLayoutFeeDefaulters.removeAllViews();
            dbDefaultersList();
        }
    }

    /**
     * Posts the credentials and the three selections as form fields and builds one tappable row
     * per returned student. The progress dialog is dismissed first in both the success and the
     * error callback.
     */
    public void dbDefaultersList() {
        //Start showing MyDialog:
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        RequestQueue queue = getRequestQueue();
        // No separator is inserted, so restapipath has to end with the slash before "fees/".
        StringRequest MyStringRequest = new StringRequest(com.android.volley.Request.Method.POST, restapipath + "fees/getFeeDefaulters_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss(); //Dismiss the dialog
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");
                    // Reply codes: 1 carries studentlist, 2 means no matching students, 999 means
                    // the server rejected the session, and any other value is shown as a fatal
                    // error.
                    if (success == 1) {
                        JSONArray studentlist = jsonObject.getJSONArray("studentlist");

                        LinearLayout linearLayoutFeeDefaulters = findViewById(R.id.linearLayoutFeeDefaulters);

                        // Each student becomes a horizontal row. The name takes 3 of the 4 weight
                        // units and the amount takes 1, so on a 400px-wide row the name gets about
                        // 300px and the amount about 100px, before padding.
                        for (int i = 0; i < studentlist.length(); i++) {
                            //Common font for all dynamically loaded views
                            Typeface commonTypeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

                            LinearLayout singleStudentLayout = new LinearLayout(UnpaidFeesActivity.this);
                            singleStudentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            singleStudentLayout.setWeightSum(4);
                            // These are raw pixels, not dimension resources like the margins used
                            // elsewhere on this screen.
                            singleStudentLayout.setPadding(8, 8, 8, 8);
                            singleStudentLayout.setOrientation(LinearLayout.HORIZONTAL);

                            //name addition
                            TextView tvStudentName = new TextView(UnpaidFeesActivity.this);
                            LinearLayout.LayoutParams lpTVStudentName = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3f);
                            lpTVStudentName.setMargins(0, (int) getResources().getDimension(R.dimen.attendance_list_margin), 0, (int) getResources().getDimension(R.dimen.attendance_list_margin));
                            tvStudentName.setLayoutParams(lpTVStudentName);
                            tvStudentName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            tvStudentName.setText(studentlist.getJSONObject(i).getString("studentname"));
                            tvStudentName.setTypeface(commonTypeface);
                            tvStudentName.setTextColor(Color.WHITE);
                            singleStudentLayout.addView(tvStudentName);

                            //feeamount addition
                            TextView tvFeeAmount = new TextView(UnpaidFeesActivity.this);
                            LinearLayout.LayoutParams lpTVFeeAmount = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                            lpTVFeeAmount.setMargins(0, (int) getResources().getDimension(R.dimen.attendance_list_margin), 0, (int) getResources().getDimension(R.dimen.attendance_list_margin));
                            tvFeeAmount.setLayoutParams(lpTVFeeAmount);
                            tvFeeAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            tvFeeAmount.setTypeface(commonTypeface, Typeface.BOLD);
                            tvFeeAmount.setGravity(Gravity.CENTER);
                            tvFeeAmount.setText(studentlist.getJSONObject(i).getString("feeamount"));
                            tvFeeAmount.setTextColor(Color.WHITE);
                            // The tags carry the student's id, and the part of the name after " -
                            // ", to handleStudentClick. For example, "A - B" is tagged "B" and "A
                            // - B - C" is also tagged "B". A name without " - " throws, and the
                            // catch below shows that as a fatal error.
                            singleStudentLayout.setTag(R.id.studentid,studentlist.getJSONObject(i).getString("userid"));
                            singleStudentLayout.setTag(R.id.studentname,studentlist.getJSONObject(i).getString("studentname").split(" - ")[1]);
                            singleStudentLayout.setBackground(ContextCompat.getDrawable(UnpaidFeesActivity.this, R.drawable.style_linearlayout_list_box));
                            singleStudentLayout.addView(tvFeeAmount);

                            singleStudentLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handleStudentClick(v);
                                }
                            });
                            linearLayoutFeeDefaulters.addView(singleStudentLayout);
                        }
                    } else if (success == 2) {
                        CustomToast myToast = new CustomToast();
                        myToast.showToast(getApplicationContext(), getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                    } else if (success == 999) {
                        //Flash a message:
                        CustomToast myToast = new CustomToast();
                        // The server rejected the session, so the handling is the same as a
                        // missing session in onCreate: clear the task and go to login.
                        myToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        //Close all activities and switch to Login Activity:
                        finishAffinity();
                        startActivity(new Intent(UnpaidFeesActivity.this, LoginActivity.class));
                    } else {
                        CustomToast myToast = new CustomToast();
                        myToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                } catch (Exception e) {
                    // Parse errors and missing keys end up here and show a fatal error. Rows added
                    // before the failure stay on screen.
                    e.printStackTrace();
                    CustomToast myToast = new CustomToast();
                    myToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and lost connections have their own messages; other errors show a fatal
                // error.
                dialog.dismiss();
                if (error instanceof TimeoutError) {
                    CustomToast myToast = new CustomToast();
                    myToast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError) {
                    CustomToast myToast = new CustomToast();
                    myToast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    CustomToast myToast = new CustomToast();
                    myToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            // Volley reads these when it sends the request, so the selections at that moment are
            // posted. get(0) depends on onShowDefaulters having checked that each list is
            // non-empty.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("medium", selectedMedium.get(0));
                params.put("standard",selectedStandard.get(0));
                params.put("division",selectedDivision.get(0));
                return params; //returning parameters
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Declares the body as form fields, matching the map returned by getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // 15 * 1000 gives a 15000 ms timeout with 0 retries. A slow server therefore produces one
        // TimeoutError after about 15 seconds, and the POST is not sent again.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(MyStringRequest);
    }

    /**
     * Creates the queue on the first call and reuses it afterwards, so all requests from this
     * screen share one queue that onDestroy can stop.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(UnpaidFeesActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a screen that was closed before any request was sent.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    /**
     * Expects one of the rows built in dbDefaultersList, since it casts v to LinearLayout and
     * reads both tags set there.
     */
    public void handleStudentClick(View v) {
        LinearLayout singlestudent = (LinearLayout)v;
        Intent intent = new Intent(UnpaidFeesActivity.this, FeePaymentActivity.class);
        intent.putExtra("apikey",apikey);
        intent.putExtra("studentid",singlestudent.getTag(R.id.studentid).toString());
        intent.putExtra("studentname",singlestudent.getTag(R.id.studentname).toString());
        startActivity(intent);

    }

    //Title bar Home button and Menu:
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                UnpaidFeesActivity.this.finish();
                return true;
            // Clears every activity in the task before opening home with the key. With no return
            // here, control continues to the superclass call.
            case R.id.action_home:
                finishAffinity();
                Intent intent = new Intent(UnpaidFeesActivity.this, HomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }
}
