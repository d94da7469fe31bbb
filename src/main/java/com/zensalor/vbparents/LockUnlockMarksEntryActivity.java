/*
 * Lets a permitted user lock or unlock marks entry on the server for one academic year, one
 * medium, one semester and one or more standards. onCreate checks the session and this screen's
 * access in the "Login" shared preferences, then builds the academic-year spinner and the medium,
 * standard and semester toggle groups from JSON lists stored there. The toggle listeners fill the
 * selected lists. onLock and onUnLock check that every choice is made, ask for confirmation, set
 * the shared lock field and call dbLockUnlockMarksEntry. That method posts the choices with Volley
 * and reports the result in a toast, using lock to word the success message.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
 * Holds the user's choices in the selected lists. The lock field carries the requested action from
 * the confirmation dialog to both the request parameters and the success message.
 */
public class LockUnlockMarksEntryActivity extends AppCompatActivity {

    /**
     * userid, instituteid and restapipath come from the "Login" preferences and apikey from the
     * launching intent. lock is "" for unlock and "Y" for lock; it is set just before each
     * request.
     */
    String userid = "", apikey = "", instituteid, lock, restapipath;
    Intent inIntent;
    /**
     * Created lazily on the first request and reused for later ones; it is stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Filled from the "mediumlist" and "standardlist" preferences in onCreate; toggle ids are
     * indexes into these lists.
     */
    ArrayList<String> mediumlist = new ArrayList<String>();
    ArrayList<String> standardlist = new ArrayList<String>();

    /**
     * Each selected list is empty until the user chooses, except when only one option exists. In
     * that case onCreate assigns the full one-item list directly.
     */
    List<String> selectedMedium = new ArrayList<String>();
    List<String> selectedStandard = new ArrayList<String>();
    /**
     * Holds at most one entry from GlobalConstants.semester, replaced on each change of the
     * semester toggle.
     */
    List<String> selectedSemester = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_unlock_marks_entry);

        // getSupportActionBar assumes the theme provides an action bar; the up arrow is handled as
        // android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.lockunlockmarksentrytitle));

        inIntent = getIntent();
        // The API key travels by intent rather than preferences, so HomeActivity must pass it on
        // again when navigating back (see onOptionsItemSelected).
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences userdata = getSharedPreferences("Login", MODE_PRIVATE);
        userid = userdata.getString("userid", null);
        instituteid = userdata.getString("instituteid", null);
        restapipath = userdata.getString("restapipath", null);

        // A missing userid or a null or empty apikey ends the whole task and restarts at the login
        // screen. The return stops the rest of onCreate from running on an activity that is
        // finishing.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        //validate activity access for this user
        boolean hasActivityAccess = false;
        // Access is granted only when the stored activity list contains this class's simple name.
        // Any exception while reading or parsing that list leaves hasActivityAccess false, so the
        // screen closes.
        try {
            ArrayList<String> activityList = new ArrayList<String>();
            JSONArray jsonData = new JSONArray(userdata.getString("activityaccesslist", null));

            for (int i = 0; i < jsonData.length(); i++) {
                // Each element is expected to be an object with a "configvalue" string naming an
                // activity class.
                activityList.add(jsonData.getJSONObject(i).getString("configvalue"));
            }

            hasActivityAccess = activityList.contains(getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!hasActivityAccess) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            this.finish();
            return;
        }


        //Fill Search & Add options
        try {
            ArrayList<String> academicyearlist = new ArrayList<String>();
            // Only "academicyearname" is shown in the spinner. If parsing fails, the exception is
            // swallowed and the spinner is left without this adapter.
            JSONArray jsonData = new JSONArray(userdata.getString("academicyearlist", null));
            for (int i = 0; i < jsonData.length(); i++) {
                academicyearlist.add(jsonData.getJSONObject(i).getString("academicyearname"));
            }
            Spinner spinnerAcademicYear = findViewById(R.id.spinnerAcademicYear);
            // The adapter uses the app's own simple_spinner_item layout for the closed view and
            // the platform layout for the dropdown rows.
            ArrayAdapter<String> dataadapterAcademicYear = new ArrayAdapter<String>(this.getBaseContext(), R.layout.simple_spinner_item, academicyearlist);
            dataadapterAcademicYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerAcademicYear.setAdapter(dataadapterAcademicYear);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Loaded once and reused for every title and toggle label built below.
        Typeface notosans = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

        //Medium
        try {
            // A parse failure leaves mediumlist empty, which the switch below treats as not
            // authorized.
            JSONArray mediumdata = new JSONArray(userdata.getString("mediumlist", null));
            for (int i = 0; i < mediumdata.length(); i++) {
                mediumlist.add(mediumdata.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list size picks the UI. With none, the screen closes. With one, it is preselected
        // and no medium UI is added. With two or more, a title and a single-select toggle group
        // are built so the user must choose.
        switch (mediumlist.size()) {
            case 0:
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            case 1:
                // This makes selectedMedium the same list object as mediumlist rather than a copy,
                // so checkMandatoryFields already sees one medium chosen.
                selectedMedium = mediumlist;
                break;
            default: /* many medium belongs to one institute. So give the option to user */
                //Get Instance of Linear Layout
                LinearLayout linearlayoutMedium = (LinearLayout) findViewById(R.id.linearLayoutMedium);

                //Add title for medium
                TextView tvMedium = new TextView(this);
                LinearLayout.LayoutParams tvMediumLeftParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // Only the top margin is set, separating this title from the block above. Padding
                // is the same dimension horizontally and half of it vertically; for example, a
                // 16px dimension gives 16px left and right and 8px top and bottom.
                tvMediumLeftParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                tvMedium.setLayoutParams(tvMediumLeftParams);
                tvMedium.setPadding(
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2
                );
                tvMedium.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                tvMedium.setTextColor(Color.WHITE);
                tvMedium.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvMedium.setText(getString(R.string.selectmedium));
                tvMedium.setTypeface(notosans, Typeface.BOLD);
                linearlayoutMedium.addView(tvMedium);

                //Add single select toggle group for medium
                final SingleSelectToggleGroup sstogglegroupMedium = new SingleSelectToggleGroup(this);

                // One toggle per medium, in list order.
                for (int i = 0; i < mediumlist.size(); i++) {
                    LabelToggle newToggle = new LabelToggle(this);
                    newToggle.setText(mediumlist.get(i));
                    // The view id is set to the list index so the checked id reported by the group
                    // maps straight back to mediumlist. Ids 0, 1, 2 are reused by the standard and
                    // semester groups, but each group reports only its own children.
                    newToggle.setId(i);
                    newToggle.setPadding(
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );
                    newToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    newToggle.getTextView().setTypeface(notosans, Typeface.BOLD);
                    newToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    sstogglegroupMedium.addView(newToggle);
                }

                linearlayoutMedium.addView(sstogglegroupMedium);

                // Single select: each change clears the list and stores the newly checked medium,
                // so selectedMedium always holds at most one value.
                sstogglegroupMedium.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedIndex) {
                        selectedMedium.clear();
                        selectedMedium.add(mediumlist.get(checkedIndex));
                    }
                });
                break;
        }

        //get ArrayList of Standards
        try {
            // Same handling as mediums: any parse failure leaves the list empty and closes the
            // screen below.
            JSONArray stdlistdata = new JSONArray(userdata.getString("standardlist", null));
            for (int i = 0; i < stdlistdata.length(); i++) {
                standardlist.add(stdlistdata.getJSONObject(i).getString("configvalue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Mirrors the medium switch, except that with two or more standards a multi-select group
        // is used, so several standards can be sent in one request.
        switch (standardlist.size()) {
            case 0:
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            case 1:
                // As with medium, the single standard list is shared rather than copied, which
                // satisfies the mandatory check without user input.
                selectedStandard = standardlist;
                break;
            default:

                LinearLayout linearlayoutStandard = (LinearLayout) findViewById(R.id.linearLayoutStandard);

                //Add title for Class name
                TextView tvStandard = new TextView(this);
                LinearLayout.LayoutParams tvStandardParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                tvStandardParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                tvStandard.setLayoutParams(tvStandardParams);
                tvStandard.setPadding(
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2
                );
                tvStandard.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                tvStandard.setTextColor(Color.WHITE);
                tvStandard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvStandard.setText(getString(R.string.selectstandard));
                tvStandard.setTypeface(notosans, Typeface.BOLD);
                linearlayoutStandard.addView(tvStandard);

                //Create multi select toggle group for Standard selection
                final MultiSelectToggleGroup mstogglegroupStandard = new MultiSelectToggleGroup(this);
                for (int i = 0; i < standardlist.size(); i++) {
                    LabelToggle newToggle = new LabelToggle(this);
                    newToggle.setText(standardlist.get(i));
                    // The index id lets onCheckedStateChanged look up the standard by position in
                    // standardlist.
                    newToggle.setId(i);
                    newToggle.setPadding(
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );
                    newToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    newToggle.getTextView().setTypeface(notosans, Typeface.BOLD);
                    newToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    mstogglegroupStandard.addView(newToggle);
                }
                linearlayoutStandard.addView(mstogglegroupStandard);
                // Checking adds the standard's name and unchecking removes it by value. For
                // example, checking "5" then "7" and unchecking "5" leaves selectedStandard as
                // ["7"].
                mstogglegroupStandard.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                    @Override
                    public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {
                        if (isChecked) {
                            selectedStandard.add(standardlist.get(checkedId));
                        } else {
                            selectedStandard.remove(standardlist.get(checkedId));
                        }
                    }
                });

                break;
        }

        //Semester
        LinearLayout linearlayoutSemester = (LinearLayout) findViewById(R.id.linearLayoutSemester);

        //Add title for semester
        TextView tvSemester = new TextView(this);
        LinearLayout.LayoutParams tvSemesterParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        tvSemesterParams.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
        tvSemester.setLayoutParams(tvSemesterParams);
        tvSemester.setPadding(
                (int) getResources().getDimension(R.dimen.search_options_title_margin),
                (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                (int) getResources().getDimension(R.dimen.search_options_title_margin),
                (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2
        );
        tvSemester.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
        tvSemester.setTextColor(Color.WHITE);
        tvSemester.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvSemester.setText(getString(R.string.selectsemester));
        tvSemester.setTypeface(notosans, Typeface.BOLD);
        linearlayoutSemester.addView(tvSemester);

        //Add single select toggle group for semester
        final SingleSelectToggleGroup sstogglegroupSemester = new SingleSelectToggleGroup(this);

        // Semester toggles are always built, from the fixed GlobalConstants.semester array rather
        // than preferences, so the user must always pick one.
        for (int i = 0; i < GlobalConstants.semester.length; i++) {
            LabelToggle newToggle = new LabelToggle(this);
            newToggle.setText(GlobalConstants.semester[i]);
            // The index id maps checkedIndex back into GlobalConstants.semester in the listener
            // below.
            newToggle.setId(i);
            newToggle.setPadding(
                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
            );
            newToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
            newToggle.getTextView().setTypeface(notosans, Typeface.BOLD);
            newToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            sstogglegroupSemester.addView(newToggle);
        }

        linearlayoutSemester.addView(sstogglegroupSemester);

        // Keeps selectedSemester to a single entry, as with medium.
        sstogglegroupSemester.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SingleSelectToggleGroup group, int checkedIndex) {
                selectedSemester.clear();
                selectedSemester.add(GlobalConstants.semester[checkedIndex]);
            }
        });

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Returns true only when the year spinner has at least one entry and medium, standard and
     * semester each hold a value; otherwise it shows the mandatory-fields toast and returns false.
     * Both onLock and onUnLock call it before any dialog is shown.
     */
    public boolean checkMandatoryFields() {

        //getting spinner instance
        Spinner spinnerAcademicYear = findViewById(R.id.spinnerAcademicYear);

        // Medium or standard counts are already 1 here when only one option existed, because
        // onCreate preselected them.
        if (spinnerAcademicYear.getAdapter().getCount() == 0 || selectedMedium.size() == 0 || selectedStandard.size() == 0 || selectedSemester.size() == 0) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return false;
        }

        return true;

    }

    /**
     * Click handler, presumably wired from the layout, since it is public and takes a View.
     * Unlocking sends lock as an empty string.
     */
    public void onUnLock(View v) {

        if (checkMandatoryFields() == false) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(R.string.areyousureunlockmarksentry));
        // Not cancelable, so the user has to answer yes or no; the no button only closes the
        // dialog.
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // lock is set before the request is built because getParams and the success branch
                // both read it later.
                lock = "";
                dbLockUnlockMarksEntry();
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Click handler for locking; identical to onUnLock except for the message and lock being "Y".
     */
    public void onLock(View v) {

        if (checkMandatoryFields() == false) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(R.string.areyousurelockmarksentry));
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A non-empty lock value makes the response handler show the locked message
                // instead of the unlocked one.
                lock = "Y";
                dbLockUnlockMarksEntry();
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Posts the chosen filters to restapipath plus the marks-and-results script, with a progress
     * dialog shown until either listener runs. The body is built lazily by getParams when Volley
     * sends the request, so it reads the selected lists and the spinner at send time.
     */
    public void dbLockUnlockMarksEntry() {

        //get ProgressDialog instance
        final ProgressDialog progressDialog = new ProgressDialog(this);
        // Both the success and error listeners dismiss this dialog, so it closes on any outcome
        // the listeners receive.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        //instantiate Volley Request Queue
        if (requestQueue == null) {
            // One queue per activity; onDestroy stops it.
            requestQueue = Volley.newRequestQueue(this);
        }

        //POST REST API Call
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "marksandresults/lockUnlockMarksEntry_v1.php",

                //Success-response
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Dismissed first so it closes even if the response cannot be parsed.
                        progressDialog.dismiss();
                        //string to JSON object

                        try {
                            // The body must be a JSON object with an integer "success". A missing
                            // key or non-JSON body throws and falls into the catch below, showing
                            // the fatal-error toast.
                            JSONObject jsonresponse = new JSONObject(response.toString());
                            int success = jsonresponse.getInt("success");

                            // success 1 reports the action done, 999 means the server rejected the
                            // session, and any other value is a generic failure.
                            if (success == 1) {
                                String toastmessage;
                                // The message comes from the lock field set by the confirming
                                // dialog, not from the server response.
                                if (lock.equals("")) {
                                    toastmessage = getString(R.string.marksentryunlocked);
                                } else {
                                    toastmessage = getString(R.string.marksentrylocked);
                                }
                                new CustomToast().showToast(getApplicationContext(), toastmessage, GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                            } else if (success == 999) {
                                // Same recovery as an invalid session in onCreate: clear the task
                                // and go to login.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent intent = new Intent(LockUnlockMarksEntryActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                // Any code other than 1 or 999 shows the fatal-error toast.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Parse errors are logged and shown with the same toast as an unknown
                            // success code.
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },

                //error-response
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Timeouts and missing connectivity get their own messages; every other
                        // Volley error shows the fatal-error toast.
                        progressDialog.dismiss();
                        if (error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if (error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        } else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }

                    }
                }

        ) {

            // Declares the body as form-encoded, matching the key-value map returned by getParams.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            // Sends user, key and institute identifiers with the chosen year, medium, semester,
            // lock flag and a quoted, comma-separated standard string.
            @Override
            protected Map<String, String> getParams() {

                //Create Map objects to Post to REST API

                //convert String array to a comma separated single string
                String comma_separated_standard = "";
                // With no selection, every standard in standardlist is sent. Otherwise only the
                // selected ones are sent, in the order they were checked. Each name is wrapped in
                // single quotes: ["5","7"] becomes '5','7'.
                if (selectedStandard.size() == 0) {
                    comma_separated_standard = "'" + standardlist.get(0) + "'";
                    for (int i = 1; i < standardlist.size(); i++) {
                        comma_separated_standard = comma_separated_standard + ",'" + standardlist.get(i) + "'";
                    }
                } else {
                    // The first item is added without a leading comma and the loop starts at 1, so
                    // no comma appears at either end.
                    comma_separated_standard = "'" + selectedStandard.get(0) + "'";
                    for (int i = 1; i < selectedStandard.size(); i++) {
                        comma_separated_standard = comma_separated_standard + ",'" + selectedStandard.get(i) + "'";
                    }
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                // Reads the spinner's current selection at send time.
                params.put("academicyearname", ((Spinner) findViewById(R.id.spinnerAcademicYear)).getSelectedItem().toString());
                // Only the first entry is sent; the medium and semester listeners keep these lists
                // to one item.
                params.put("medium", selectedMedium.get(0));
                params.put("standard", comma_separated_standard);
                params.put("semester", selectedSemester.get(0));
                // "" for unlock or "Y" for lock, as set by the confirmed dialog.
                params.put("lock", lock);

                return params;
            }

        };
        //set 15 second timeout and do not retry
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Add String Request to request queue
        requestQueue.add(stringRequest);

    }

    /**
     * Stopping the queue ends its dispatchers when the activity is destroyed. The queue may still
     * be null if no request was made, hence the check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    /**
     * Inflates the shared title bar menu that provides the action_home item handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up closes only this screen. action_home clears the task and opens HomeActivity with the
        // apikey. That case has no return of its own, so it continues to the superclass call at
        // the end.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent intent = new Intent(this, HomeActivity.class);
                // HomeActivity receives the key through the intent, the same way this screen
                // received it.
                intent.putExtra("apikey", apikey);
                startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }
}
