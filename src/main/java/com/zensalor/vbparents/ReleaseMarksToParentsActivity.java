/*
 * Screen where a staff user releases exam marks to parents, or withdraws that release, for one
 * academic year, medium, set of standards and semester. onCreate validates the session and access
 * rights from the "Login" preferences, fills the academic-year spinner, and builds the medium,
 * standard and semester toggle groups from stored JSON lists. Toggle listeners keep the
 * selectedMedium, selectedStandard and selectedSemester lists current. onRelease or
 * onWithdrawRelease checks those selections, asks for confirmation, sets the released flag and
 * calls dbReleaseMarksToParents. That method POSTs the selections through a Volley queue and turns
 * the JSON "success" code into a toast or a return to login.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.nex3z.togglebuttongroup.MultiSelectToggleGroup;
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.LabelToggle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the session values and the current selections as fields, because the toggle listeners,
 * dialog callbacks and Volley request callbacks all read and write them after onCreate returns.
 */
public class ReleaseMarksToParentsActivity extends AppCompatActivity {
    /**
     * The key comes from the launching intent; the user id, institute id and REST base path come
     * from the "Login" shared preferences. released is set only by the confirmation dialogs and is
     * read both when building the request and when choosing the success toast.
     */
    String userid = "", apikey = "", instituteid, released, restapipath;
    Intent inIntent;
    /**
     * Option labels in server order; each toggle button's id is its index here, so the listeners
     * map a checked id back to a label.
     */
    ArrayList<String> mediumlist = new ArrayList<>();
    ArrayList<String> standardlist = new ArrayList<>();
    /**
     * Each holds the chosen labels. Medium and semester hold at most one entry, while standard may
     * hold several.
     */
    List<String> selectedMedium = new ArrayList<>();
    List<String> selectedStandard = new ArrayList<>();
    List<String> selectedSemester = new ArrayList<>();
    /**
     * Created on the first submit and reused by later ones; onDestroy stops it.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_marks_to_parents);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.releasemarkstoparentstitle));
        inIntent = getIntent();
        // A null or empty key fails the session check below.
        apikey = inIntent.getStringExtra("apikey");
        SharedPreferences settings = getSharedPreferences("Login", MODE_PRIVATE);
        userid = settings.getString("userid", null);
        instituteid = settings.getString("instituteid", null);
        restapipath = settings.getString("restapipath", null);
        // The user id and key must both be present; otherwise the whole task stack is closed and
        // the login screen is opened instead.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(ReleaseMarksToParentsActivity.this, LoginActivity.class));
            return;
        }

        //Check Authorized or Not
        try {
            ArrayList<String> arrayList = new ArrayList<String>();
            // Access is granted only if the stored list has an entry whose "configvalue" equals
            // this class's simple name. A missing preference makes the JSONArray constructor
            // throw, which lands in the catch and is treated as not authorized.
            JSONArray jsonArray = new JSONArray(settings.getString("activityaccesslist", null));
            for (int m = 0; m < jsonArray.length(); m++) {
                arrayList.add(jsonArray.getJSONObject(m).getString("configvalue"));
            }
            if (!arrayList.contains(this.getClass().getSimpleName())) {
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

        //Load Academic Year Dropdown
        try {
            ArrayList<String> list = new ArrayList<String>();
            // Fills the spinner with each entry's "academicyearname". A parse failure is only
            // logged, so the screen may open with no years to choose.
            JSONArray jsonArray = new JSONArray(settings.getString("academicyearlist", null));
            for (int m = 0; m < jsonArray.length(); m++) {
                list.add(jsonArray.getJSONObject(m).getString("academicyearname"));
            }
            Spinner spinnerSelectAcademicYear = (Spinner) findViewById(R.id.spinnerAcademicYear);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerSelectAcademicYear.setAdapter(dataAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Medium Toggle Button Create's process
        Typeface typefaceNotoSans = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
        try {
            // Parse errors are only logged. The list then stays empty or partly filled, and the
            // size switch below decides what happens.
            JSONArray jsonArray = new JSONArray(settings.getString("mediumlist", null));
            for (int m = 0; m < jsonArray.length(); m++) {
                mediumlist.add(jsonArray.getJSONObject(m).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no media the user is treated as not authorized. With exactly one, it is preselected
        // and no toggles are drawn. With two or more, a single-select group is built so one must
        // be picked.
        switch (mediumlist.size()) {
            case 0: {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
            case 1: {
                // The selection becomes the same list object as mediumlist. That is harmless
                // because no toggle group exists in this case to clear it.
                selectedMedium = mediumlist;
                break;
            }
            default: {
                // Adds a styled title above the toggles. Top margin and side padding use the
                // title-margin dimension, and vertical padding uses half of it.
                LinearLayout linearLayoutMedium = findViewById(R.id.linearLayoutMedium);
                //Title of Medium Toggle Group
                TextView txtvwMedium = new TextView(ReleaseMarksToParentsActivity.this);
                LinearLayout.LayoutParams txtvwMediumLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                txtvwMediumLayoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                txtvwMedium.setLayoutParams(txtvwMediumLayoutParams);
                txtvwMedium.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
                txtvwMedium.setBackground(ContextCompat.getDrawable(ReleaseMarksToParentsActivity.this, R.drawable.style_textview_toggle_title));
                txtvwMedium.setTextColor(Color.WHITE);
                txtvwMedium.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                txtvwMedium.setText(getString(R.string.selectmedium));
                txtvwMedium.setTypeface(typefaceNotoSans, Typeface.BOLD);
                linearLayoutMedium.addView(txtvwMedium);
                //Medium Toggle Group Creation
                SingleSelectToggleGroup singleSelectToggleGroupMedium = new SingleSelectToggleGroup(ReleaseMarksToParentsActivity.this);
                //Add Toggle Button
                for (int i = 0; i < mediumlist.size(); i++) {
                    LabelToggle toggleButtonDynamic = new LabelToggle(ReleaseMarksToParentsActivity.this);
                    toggleButtonDynamic.setText(mediumlist.get(i));
                    // The id is the list index, which the listener below relies on to look up the
                    // label, so buttons must be added in list order.
                    toggleButtonDynamic.setId(i);
                    toggleButtonDynamic.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                    toggleButtonDynamic.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    toggleButtonDynamic.getTextView().setTypeface(typefaceNotoSans, Typeface.BOLD);
                    toggleButtonDynamic.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    singleSelectToggleGroupMedium.addView(toggleButtonDynamic);
                }
                linearLayoutMedium.addView(singleSelectToggleGroupMedium);
                //Medium Toggle Group ClickListener Process
                singleSelectToggleGroupMedium.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        // Clearing first keeps exactly one medium selected, matching the
                        // single-select group.
                        selectedMedium.clear();
                        selectedMedium.add(mediumlist.get(checkedId));
                    }
                });
            }
        }

        // Standard Toggle Button Create Process
        try {
            // Same parsing as the medium list, read from the "standardlist" preference.
            JSONArray jsonArray = new JSONArray(settings.getString("standardlist", null));
            for (int m = 0; m < jsonArray.length(); m++) {
                standardlist.add(jsonArray.getJSONObject(m).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same three cases as medium, except that two or more standards get a multi-select group.
        switch (standardlist.size()) {
            case 0: {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
            case 1: {
                // The single standard is preselected by aliasing standardlist itself.
                selectedStandard = standardlist;
                break;
            }
            default: {
                LinearLayout linearLayoutStandard = findViewById(R.id.linearLayoutStandard);
                //Title of Standard Toggle Group
                TextView txtvwStandard = new TextView(ReleaseMarksToParentsActivity.this);
                LinearLayout.LayoutParams txtvwStandardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                txtvwStandardLayoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                txtvwStandard.setLayoutParams(txtvwStandardLayoutParams);
                txtvwStandard.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
                txtvwStandard.setBackground(ContextCompat.getDrawable(ReleaseMarksToParentsActivity.this, R.drawable.style_textview_toggle_title));
                txtvwStandard.setTextColor(Color.WHITE);
                txtvwStandard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                txtvwStandard.setText(getString(R.string.selectstandard));
                txtvwStandard.setTypeface(typefaceNotoSans, Typeface.BOLD);
                linearLayoutStandard.addView(txtvwStandard);
                //Standard Toggle Group Creation
                MultiSelectToggleGroup multiSelectToggleGroupStandard = new MultiSelectToggleGroup(ReleaseMarksToParentsActivity.this);
                //Add Toggle Button
                for (int i = 0; i < standardlist.size(); i++) {
                    LabelToggle toggleButtonDynamic = new LabelToggle(ReleaseMarksToParentsActivity.this);
                    toggleButtonDynamic.setText(standardlist.get(i));
                    // The index doubles as the id, so checkId in the listener is a position in
                    // standardlist.
                    toggleButtonDynamic.setId(i);
                    toggleButtonDynamic.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                    toggleButtonDynamic.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    toggleButtonDynamic.getTextView().setTypeface(typefaceNotoSans, Typeface.BOLD);
                    toggleButtonDynamic.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    multiSelectToggleGroupStandard.addView(toggleButtonDynamic);
                }
                linearLayoutStandard.addView(multiSelectToggleGroupStandard);
                //Standard Toggle Group ClickListener Process
                multiSelectToggleGroupStandard.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                    @Override
                    public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkId, boolean checked) {
                        // Adds on check and removes by value on uncheck. For example, checking ids
                        // 0 and 2 of ["5","6","7"] gives ["5","7"], and unchecking 0 then leaves
                        // ["7"].
                        if (checked) {
                            selectedStandard.add(standardlist.get(checkId));
                        } else {
                            selectedStandard.remove(standardlist.get(checkId));
                        }
                    }
                });
            }
        }

        //Start Of Semester Toggle Button Creation
        LinearLayout linearLayoutSemester = findViewById(R.id.linearLayoutSemester);
        //Title of Semester Toggle Group
        TextView txtvwSemester = new TextView(ReleaseMarksToParentsActivity.this);
        // The semester group is built unconditionally from the GlobalConstants.semester array,
        // with no single-option shortcut.
        LinearLayout.LayoutParams txtvwSemesterLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtvwSemesterLayoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
        txtvwSemester.setLayoutParams(txtvwSemesterLayoutParams);
        txtvwSemester.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
        txtvwSemester.setBackground(ContextCompat.getDrawable(ReleaseMarksToParentsActivity.this, R.drawable.style_textview_toggle_title));
        txtvwSemester.setTextColor(Color.WHITE);
        txtvwSemester.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        txtvwSemester.setText(getString(R.string.selectsemester));
        txtvwSemester.setTypeface(typefaceNotoSans, Typeface.BOLD);
        linearLayoutSemester.addView(txtvwSemester);
        //Semester Toggle Group Creation
        SingleSelectToggleGroup singleSelectToggleGroupSemester = new SingleSelectToggleGroup(ReleaseMarksToParentsActivity.this);
        //Add Toggle Button
        for (int i = 0; i < GlobalConstants.semester.length; i++) {
            LabelToggle toggleButtonDynamic = new LabelToggle(ReleaseMarksToParentsActivity.this);
            toggleButtonDynamic.setText(GlobalConstants.semester[i]);
            // The index into GlobalConstants.semester is the id the semester listener resolves.
            toggleButtonDynamic.setId(i);
            toggleButtonDynamic.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
            toggleButtonDynamic.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
            toggleButtonDynamic.getTextView().setTypeface(typefaceNotoSans, Typeface.BOLD);
            toggleButtonDynamic.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            singleSelectToggleGroupSemester.addView(toggleButtonDynamic);
        }
        linearLayoutSemester.addView(singleSelectToggleGroupSemester);
        //Semester Toggle Group ClickListener Process
        singleSelectToggleGroupSemester.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                // Replaces the previous choice, so at most one semester is ever held.
                selectedSemester.clear();
                selectedSemester.add(GlobalConstants.semester[checkedId]);
            }
        });

        //Keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    //Check Mandatory Fields
    public boolean checkMandatoryFields() {
        // Fails unless the spinner has at least one year and medium, standard and semester each
        // have at least one entry. On failure it shows a short error toast.
        Spinner spinnerSelectAcademicYear = (Spinner) findViewById(R.id.spinnerAcademicYear);
        if (spinnerSelectAcademicYear.getAdapter().getCount() == 0 || selectedMedium.size() == 0 || selectedStandard.size() == 0 || selectedSemester.size() == 0) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return false;
        } else {
            return true;
        }
    }

    //Withdraw Release
    public void onWithdrawRelease(View view) {
        // No dialog appears until the mandatory-field check passes.
        if (checkMandatoryFields()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ReleaseMarksToParentsActivity.this);
            builder.setMessage(getString(R.string.areyousurewithdrawrelease));
            // The dialog cannot be dismissed by back or an outside touch, so the user must answer
            // yes or no.
            builder.setCancelable(false);

            builder.setPositiveButton(
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // An empty released value means withdraw; the response handler checks
                            // for this same empty value to pick the withdraw message.
                            released = "";
                            dbReleaseMarksToParents();
                        }
                    });

            builder.setNegativeButton(
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        // Choosing no simply closes the dialog without sending anything.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    //Release Marks to Parents
    public void onRelease(View view) {
        if (checkMandatoryFields()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ReleaseMarksToParentsActivity.this);
            builder.setMessage(getString(R.string.areyousurerelease));
            builder.setCancelable(false);

            builder.setPositiveButton(
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // "Y" marks a release; any value other than empty gets the release
                            // success message.
                            released = "Y";
                            dbReleaseMarksToParents();
                        }
                    });

            builder.setNegativeButton(
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    /**
     * Shows a progress dialog and queues a single POST. Both the success and the error callback
     * dismiss that dialog before reporting the outcome. Callers must set released first, because
     * getParams and the response handler both read it.
     */
    public void dbReleaseMarksToParents() {
        final ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(ReleaseMarksToParentsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // Built lazily so one queue serves repeated submits from this screen.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ReleaseMarksToParentsActivity.this);
        }
        // The endpoint is resolved against the REST base path stored at login.
        String url = restapipath + "marksandresults/releaseMarksToParents_v1.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            // The body must be a JSON object with an integer "success". A missing
                            // key or non-JSON text throws and is reported as a fatal error.
                            JSONObject jsonObject = new JSONObject(response.toString());
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                // The toast depends on which action started the request, as
                                // recorded in released.
                                if (released.equals("")) {
                                    new CustomToast().showToast(getApplicationContext(), getString(R.string.marksentrywithdrawrelease), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                } else {
                                    new CustomToast().showToast(getApplicationContext(), getString(R.string.marksentryrelease), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                }
                            } else if (success == 999) {
                                // A code of 999 means the server rejected the session, so the task
                                // stack is cleared and login is shown, as in onCreate.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(ReleaseMarksToParentsActivity.this, LoginActivity.class));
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
                // Volley error types map to messages: a timeout becomes the unstable-connection
                // toast, no connection asks the user to switch data on, and anything else is
                // fatal.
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
                // Joins the standards as single-quoted, comma-separated values. For example,
                // selectedStandard ["5","7"] becomes "'5','7'". If nothing is selected, every
                // entry of standardlist is sent instead.
                String SQLStandard = "";
                if (selectedStandard.size() == 0) {
                    SQLStandard = "'" + standardlist.get(0) + "'";
                    for (int i = 1; i < standardlist.size(); i++) {
                        SQLStandard = SQLStandard + "," + "'" + standardlist.get(i) + "'";
                    }
                } else {
                    // Starting from element 0 and appending from index 1 avoids a leading comma;
                    // this branch needs at least one element.
                    SQLStandard = "'" + selectedStandard.get(0) + "'";
                    for (int i = 1; i < selectedStandard.size(); i++) {
                        SQLStandard = SQLStandard + "," + "'" + selectedStandard.get(i) + "'";
                    }
                }
                Spinner academicyearnameSpinner = findViewById(R.id.spinnerAcademicYear);
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                // The year is the spinner's current item text, read when Volley builds the request
                // body rather than when the button was pressed.
                params.put("academicyearname", academicyearnameSpinner.getSelectedItem().toString());
                // Only the first entry is sent. Both the medium and semester lists hold at most
                // one by construction.
                params.put("medium", selectedMedium.get(0));
                params.put("standard", SQLStandard);
                params.put("semester", selectedSemester.get(0));
                // Sends "Y" to release or an empty string to withdraw, as set by the dialog that
                // triggered this call.
                params.put("released", released);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Declares a form-encoded body to match the parameter map Volley serializes from
                // getParams.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // Allows 15 seconds per attempt with zero retries, so a timeout goes straight to the error
        // listener and the POST is never resent automatically.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            // Stopping the queue on destroy halts its dispatchers once the screen is gone.
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        // Returning true makes the inflated title-bar menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow only closes this screen and returns to whatever lies beneath it.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                // Clears the whole task before opening the home screen, so the key must be passed
                // along in the new intent for the session to carry over.
                finishAffinity();
                Intent intentHome = new Intent(ReleaseMarksToParentsActivity.this, HomeActivity.class);
                intentHome.putExtra("apikey", apikey);
                startActivity(intentHome);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
