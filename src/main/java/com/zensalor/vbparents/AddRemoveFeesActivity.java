/*
 * Lets a user view, add and remove fee entries for one student in a chosen academic year, and pass
 * a single entry on to the split screen. onCreate checks the session and the screen access list in
 * the "Login" preferences, fills the academic year spinner and requests the general fee type
 * names. Each year selection then fetches the student's entries for that year and rebuilds the
 * checkbox rows together with the two shared lists, selectedTransactionIds and
 * allFeeTypesForStudent. Add and remove each pass through a confirmation dialog to a POST request,
 * and a successful reply reloads the entries. Every request uses one lazily created Volley queue,
 * form-encoded POST, a 15 second timeout with no retry, and branches on the integer "success"
 * field in the reply.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state is shared between the click handlers and the Volley callbacks. All of these
 * callbacks run on the main thread, so the fields below are read and written from one thread only.
 */
public class AddRemoveFeesActivity extends AppCompatActivity {

    /**
     * Session values sent with every request. userid and instituteid come from preferences and
     * apikey from the launching intent; onCreate leaves the screen before any request if userid or
     * apikey is unusable.
     */
    String userid, apikey, instituteid;
    String studentid, studentname;
    Intent inIntent;
    /**
     * Base address read from preferences; each request appends a "fees/..." path to it.
     */
    String restapipath;
    /**
     * Holds the most recent due date dialog; each tap on the due date field replaces it with a new
     * one.
     */
    DatePickerDialog picker;
    /**
     * Created on first use by getRequestQueue and stopped in onDestroy; all four requests share
     * it.
     */
    private RequestQueue requestQueue;
    /**
     * Raised by each dbGetFeeTypesForStudent call. A reply is applied only if the number it
     * captured still equals this field, so only the newest fetch rebuilds the list. Example:
     * choosing year A and then year B gives seq 1 and 2; if A's reply arrives last, 1 != 2 and it
     * is ignored.
     */
    int fetchSeq = 0;

    //selected transaction ids for remove/split operations, and all fee type names of the student
    List<String> selectedTransactionIds, allFeeTypesForStudent;

    /**
     * Order matters here: the session check runs first, then authorization, then the views. Each
     * failure returns early, so no listener is wired and no request is sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_remove_fees);

        //initialize
        userid = "";
        apikey = "";
        studentid = "";
        studentname = "";
        // Both lists are created before any listener or callback can use them, and they stay the
        // same objects for the life of the screen; only their contents are cleared and refilled.
        selectedTransactionIds = new ArrayList<>();
        allFeeTypesForStudent = new ArrayList<>();

        String menu_title = getString(R.string.addremovefeestitle);
        setTitle(menu_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //get student details from intent
        inIntent = getIntent();
        studentid = inIntent.getStringExtra("studentid");
        studentname = inIntent.getStringExtra("studentname");
        // The api key comes only from the intent, so any screen that opens this one must pass it.
        // The home, student details and split intents below forward it in the same way.
        apikey = inIntent.getStringExtra("apikey");

        //get from shared preference
        SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
        // A missing key yields null. For userid, null is caught by the session check just below.
        // instituteid and restapipath are not checked here.
        userid = prefs.getString("userid", null);
        instituteid = prefs.getString("instituteid", null);
        restapipath = prefs.getString("restapipath", null);

        // A missing user id or a missing or empty api key counts as an expired session: every task
        // is closed and login is started.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),
                    GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity(); //quits the app
            Intent iLogin = new Intent(this, LoginActivity.class);
            startActivity(iLogin);
            return;
        }

        //check for authorization
        try {
            ArrayList<String> activityAccessStringList = new ArrayList<>();
            // The access list is a JSON array of objects that each carry "configvalue". A missing
            // or malformed entry throws, and the catch below treats that as not authorized.
            JSONArray activityJSONArray = new JSONArray(prefs.getString("activityaccesslist", null));
            for(int i=0;i<activityJSONArray.length();i++){
                JSONObject jsonObject = activityJSONArray.getJSONObject(i);
                String configvalue = jsonObject.getString("configvalue");
                activityAccessStringList.add(configvalue);
            }
            // Access is granted only if the plain class name, "AddRemoveFeesActivity", appears
            // exactly among the configvalue strings.
            String currentactivitysimplename = this.getClass().getSimpleName();
            // The empty branch means access is granted and setup continues below.
            if(activityAccessStringList.contains(currentactivitysimplename)){

            }else{
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),
                        GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                AddRemoveFeesActivity.this.finish();
                return;
            }
        }
        catch(Exception e){
            // Any failure while reading the access list closes the screen, the same as an explicit
            // denial.
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),
                    GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            AddRemoveFeesActivity.this.finish();
            return;
        }

        //initialize academic year spinner
        Spinner ar_spinner = (Spinner) this.findViewById(R.id.spinnerAcademicYear);
        // A failure here is only logged and leaves the spinner with no items. With no items, no
        // selection event fires, so the student's entries are never fetched.
        try {
            ArrayList<String> arrayList = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(prefs.getString("academicyearlist", null));
            for(int i=0;i<jsonArray.length();i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String cl = jsonObject.getString("academicyearname");
                arrayList.add(cl);
            }
            // Each item is the academicyearname text itself, and that same text is later sent as
            // the "academicyearname" parameter.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.simple_spinner_item, arrayList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ar_spinner.setAdapter(dataAdapter);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        //set due date picker
        EditText edt_DueDate = (EditText) findViewById(R.id.editTxtDueDate);
        // TYPE_NULL keeps the soft keyboard from opening, so the due date can only be set through
        // the picker below.
        edt_DueDate.setInputType(InputType.TYPE_NULL);
        edt_DueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens on today's date, not on a date already in the field.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                picker = new DatePickerDialog(AddRemoveFeesActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // set day of month , month and year value in the edit text
                                String date = year + "-";

                                //handle 1, 2, 3 .... 9 months here
                                if((monthOfYear+1)<10) {
                                    date += "0" + (monthOfYear + 1) + "-";
                                }
                                else{
                                    date += (monthOfYear + 1) + "-";
                                }

                                //handle 1, 2, 3 .... 9 day here
                                if(dayOfMonth<10) {
                                    date += "0" + dayOfMonth;
                                }
                                else{
                                    date += dayOfMonth;
                                }

                                // This text is sent unchanged as "duedate" by dbAddFeeForStudent,
                                // and onAddFee refuses to continue while it is empty.
                                edt_DueDate.setText(date);
                            }
                        }, year, month, day);
                picker.show();
            }
        });

        //set student name
        TextView txt_studentName = (TextView) this.findViewById(R.id.txtViewName);
        txt_studentName.setText(studentname);

        //handle academic year spinner events
        ar_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                //call db to get list of fee types for this student
                dbGetFeeTypesForStudent();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        //get all fee types
        dbFeeTypes();
    }

    //menu bar load
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared title bar menu, which supplies the action_home item handled below.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.titlebar_menu, menu);
        return true;
    }
    //titlebar menu item click handler
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                AddRemoveFeesActivity.this.finish();
                return true;
            case R.id.action_home:
                // The task is cleared before the new start, so the home screen is not stacked
                // above old screens.
                finishAffinity();
                Intent iHome = new Intent(AddRemoveFeesActivity.this, HomeActivity.class);
                iHome.putExtra("apikey", apikey);
                startActivity(iHome);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //button click to student details page
    public void onStudentDetails(View v)
    {
        // Passes the same three extras this screen reads. This screen is not finished, so back
        // returns to it.
        Intent iStudent = new Intent(this, StudentDetailsActivity.class);
        iStudent.putExtra("studentid", studentid);
        iStudent.putExtra("studentname", studentname);
        iStudent.putExtra("apikey", apikey);
        startActivity(iStudent);
    }

    //button click handle of add fee
    public void onAddFee(View v)
    {
        //validate entry fields here
        if(!((AutoCompleteTextView) AddRemoveFeesActivity.this.findViewById(R.id.txtViewFeeType)).getText().toString().equals("")
                && !((EditText) AddRemoveFeesActivity.this.findViewById(R.id.editTxtFeeAmount)).getText().toString().equals("")
                && !((EditText) AddRemoveFeesActivity.this.findViewById(R.id.editTxtDueDate)).getText().toString().equals("")){
            // no empty string then check for duplicate fee type
            if(this.allFeeTypesForStudent.contains(((AutoCompleteTextView) AddRemoveFeesActivity.this.findViewById(R.id.txtViewFeeType)).getText().toString())){
                //alert on possible duplicate entry
                new CustomToast().showToast(getApplicationContext(),
                        getString(R.string.duplicatefeetype),
                        GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            }
            else {

                //prompt confirmation alert
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // The year shown in the dialog is only a prompt. The request reads the spinner and
                // fields again when Volley builds its body, so that body carries whatever they
                // hold at that moment.
                final Spinner spinnerAcademicYear = (Spinner) this.findViewById(R.id.spinnerAcademicYear);
                alertDialogBuilder.setMessage(getString(R.string.addingfeesforacademicyear,
                        spinnerAcademicYear.getSelectedItem().toString()));
                // The dialog cannot be dismissed by back or an outside tap, so only yes or no
                // closes it.
                alertDialogBuilder.setCancelable(false);

                alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //do add op here
                        AddRemoveFeesActivity.this.dbAddFeeForStudent();
                    }
                });

                alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //do nothing, just leave it here
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }else{
            new CustomToast().showToast(getApplicationContext(),
                    getString(R.string.mandatoryfields),
                    GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        }
    }

    //button click handle of remove fee type
    public void onRemovePaymentType(View v)
    {
        // At least one checkbox must be checked. All checked entries are sent together in one
        // remove request.
        if(this.selectedTransactionIds.size() == 0){
            new CustomToast().showToast(getApplicationContext(),
                    getString(R.string.selectfeebeforeremoving),
                    GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        }
        else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(getString(R.string.areyousure));
            alertDialogBuilder.setCancelable(false);

            // On yes, the selected ids are joined into one parameter inside dbRemoveFeeForStudent.
            alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //do delete op here
                    AddRemoveFeesActivity.this.dbRemoveFeeForStudent();
                }
            });

            alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //do nothing, just leave it here
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    //button click handle of split fee
    public void onSplitFee(View v)
    {
        // Exactly one entry must be checked. Example: zero or two checked rows both show the same
        // toast.
        if(this.selectedTransactionIds.size() != 1){
            new CustomToast().showToast(getApplicationContext(),
                    getString(R.string.selectonlyoneforsplitting),
                    GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        }else {
            Intent iSplitFee = new Intent(AddRemoveFeesActivity.this, SplitFeeActivity.class);
            iSplitFee.putExtra("apikey", apikey);
            iSplitFee.putExtra("studentid", studentid);
            iSplitFee.putExtra("studentname", studentname);
            // The single selected id is handed to the split screen as "transactionid".
            iSplitFee.putExtra("transactionid", selectedTransactionIds.get(0));
            startActivity(iSplitFee);
            // This screen is finished, so the split screen is not stacked above it; coming back
            // means opening it again, which loads a new list.
            AddRemoveFeesActivity.this.finish();
        }
    }

    private RequestQueue getRequestQueue() {
        // Built with the application context, so the queue holds no reference to this screen.
        // Every request made here reuses the one instance.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared queue's dispatchers when the screen is destroyed, so it processes no
        // further requests. The null check covers a screen that closed in onCreate before any
        // request was made.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    //communication event handlers for server
    public void dbFeeTypes(){
        // The dialog is dismissed in both the success and the error listener, so every outcome
        // closes it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        RequestQueue MyRequestQueue = getRequestQueue();
        String MyURL = restapipath + "fees/getFeeTypes_v1.php";
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, MyURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // The views are looked up when the reply arrives; the adapter and the arrow
                // listener are set only on success.
                AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) AddRemoveFeesActivity.this.findViewById(R.id.txtViewFeeType);
                ImageView imgViewArrow = (ImageView) AddRemoveFeesActivity.this.findViewById(R.id.imgFeeTypeArrow);
                ArrayList<String> arrayList = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");
                    // Reply codes: 1 gives the list, 2 leaves the field with no suggestions, 999
                    // ends the session, and any other code or a parse failure shows the fatal
                    // error toast.
                    switch (success) {
                        case 1:
                            JSONArray jsonArray = jsonObject.getJSONArray("feetypeslist");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject subJsonObject = jsonArray.getJSONObject(i);
                                String cl = subJsonObject.getString("feetypename");
                                arrayList.add(cl);
                            }

                            // Copies the names into an array sized to the list, because this
                            // adapter is built from that array.
                            String[] feetypeArray = new String[arrayList.size()];
                            feetypeArray = arrayList.toArray(feetypeArray);
                            ArrayAdapter<String> adapter;
                            adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.layout_autocomplete, feetypeArray);
                            autoCompleteTextView.setAdapter(adapter);
                            // The arrow opens the full suggestion list without the user typing;
                            // before a successful load the arrow has no listener.
                            imgViewArrow.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    autoCompleteTextView.showDropDown();
                                }
                            });
                            break;

                        case 2:
                            // No suggestions are attached, but any typed fee type name can still
                            // be added.
                            break;

                        case 999:
                            // Session expired on the server: every task is closed and login is
                            // started, the same as the check in onCreate.
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),
                                    GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finishAffinity(); //quits the app
                            Intent iLogin = new Intent(AddRemoveFeesActivity.this, LoginActivity.class);
                            startActivity(iLogin);
                            break;

                        default:
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),
                                    GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and missing connections show their own message; any other Volley error
                // shows a general error.
                progressDialog.dismiss();

                if(error instanceof TimeoutError){
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if(error instanceof NoConnectionError){
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                // Form fields read by the server; the three session values identify the caller and
                // the institute.
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("userid", userid);
                MyData.put("apikey", apikey);
                MyData.put("instituteid", instituteid);
                return MyData;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Declares the body as a URL-encoded form, which is the format Volley uses for
                // getParams.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // With zero retries the backoff multiplier has no effect. A slow server gives one
        // TimeoutError, shown as the unstable connection toast, and the request is not sent again.
        int socketTimeout = 15000;//15 seconds, no retries
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        MyStringRequest.setRetryPolicy(policy);
        MyRequestQueue.add(MyStringRequest);
    }

    public void dbGetFeeTypesForStudent(){
        // Each call shows its own dialog. Rapid year changes can stack several dialogs, and each
        // closes when its own reply or error arrives.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        RequestQueue MyRequestQueue = getRequestQueue();
        // The counter is raised before it is captured, so this request's number is the newest
        // until another call raises it again.
        final int seq = ++fetchSeq;
        String MyURL = restapipath + "fees/getFeeTypesForStudent_v1.php";
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, MyURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // The dialog is dismissed before the staleness check, so a stale reply still
                // closes its own dialog even though its data is dropped.
                if(seq != fetchSeq)
                    return;
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");
                    switch (success) {
                        case 1:
                            // Each entry must carry "feetypename", "due" and "transactionid"; a
                            // missing key throws and shows the fatal error toast.
                            JSONArray jsonArray = jsonObject.getJSONArray("studentfeetypelist");

                            Typeface notoSans = ResourcesCompat.getFont(AddRemoveFeesActivity.this.getApplicationContext(), R.font.notosans);
                            LinearLayout llAddedFeeTypes =(LinearLayout) AddRemoveFeesActivity.this.findViewById(R.id.llAddedFeeTypes);
                            // Old rows are removed first, so the container holds only the entries
                            // from this reply.
                            llAddedFeeTypes.removeAllViews();

                            // The selection is cleared because the checkboxes that built it are
                            // gone; otherwise the ids of removed rows would stay selected and be
                            // sent by remove or split.
                            AddRemoveFeesActivity.this.selectedTransactionIds.clear();
                            AddRemoveFeesActivity.this.allFeeTypesForStudent.clear();

                            for(int i = 0; i < jsonArray.length(); i ++)
                            {
                                final String transactionid;

                                // Fills the list onAddFee uses to refuse a fee type already
                                // present for this year.
                                allFeeTypesForStudent.add(jsonArray.getJSONObject(i).getString("feetypename"));
                                //for handling delete operation
                                CheckBox cb = new CheckBox(AddRemoveFeesActivity.this.getApplicationContext());
                                // The numeric transactionid becomes the view id, so a non-numeric
                                // value throws here and fails the whole rebuild.
                                cb.setId(jsonArray.getJSONObject(i).getInt("transactionid"));

                                // Label format is name followed by the due value in brackets.
                                // Example: "Tuition" with due "500" reads "Tuition (500)".
                                cb.setText(jsonArray.getJSONObject(i).getString("feetypename") + " (" + jsonArray.getJSONObject(i).getString("due") + ")");
                                cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                cb.setTypeface(notoSans, Typeface.BOLD);
                                cb.setTextColor(Color.BLACK);

                                // The same id is captured as a string, final so the listener below
                                // can use it; this string is what remove and split send.
                                transactionid = jsonArray.getJSONObject(i).getString("transactionid");
                                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        // A checkbox reports only real state changes, so each id
                                        // is added once when checked and removed once when
                                        // unchecked, and the list holds no duplicates.
                                        if(isChecked)
                                            AddRemoveFeesActivity.this.selectedTransactionIds.add(transactionid);
                                        else
                                            AddRemoveFeesActivity.this.selectedTransactionIds.remove(transactionid);
                                    }
                                });

                                // Rows are added in the order the server returns them.
                                llAddedFeeTypes.addView(cb);
                            }
                            break;

                        // On 2 the year has no entries, so the rows, selection and duplicate-check
                        // list from the previous load are cleared.
                        case 2:
                            ((LinearLayout) AddRemoveFeesActivity.this.findViewById(R.id.llAddedFeeTypes)).removeAllViews();
                            AddRemoveFeesActivity.this.selectedTransactionIds.clear();
                            AddRemoveFeesActivity.this.allFeeTypesForStudent.clear();
                            break;

                        case 999:
                            // Session expired on the server: the same logout path as the other
                            // requests.
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),
                                    GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finishAffinity(); //quits the app
                            Intent iLogin = new Intent(AddRemoveFeesActivity.this, LoginActivity.class);
                            startActivity(iLogin);
                            break;

                        default:
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),
                                    GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path does not check fetchSeq, so an error from an older fetch still
                // shows its toast.
                progressDialog.dismiss();

                if(error instanceof TimeoutError){
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if(error instanceof NoConnectionError){
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("userid", userid);
                MyData.put("apikey", apikey);
                MyData.put("instituteid", instituteid);
                MyData.put("studentid", studentid);
                // The year is read from the spinner when the body is built, not when the fetch
                // started.
                final Spinner spinnerAcademicYear = (Spinner) AddRemoveFeesActivity.this.findViewById(R.id.spinnerAcademicYear);
                MyData.put("academicyearname", spinnerAcademicYear.getSelectedItem().toString());
                return MyData;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // Same single-attempt policy as the other requests; a timeout is reported once and not
        // retried.
        int socketTimeout = 15000;//15 seconds, no retries
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        MyStringRequest.setRetryPolicy(policy);
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * On success the fee type and amount are cleared, while the due date and year are kept for the
     * next entry, and the list is reloaded. Example: after adding "Tuition", the reload puts it in
     * allFeeTypesForStudent, so a second "Tuition" is refused by onAddFee.
     */
    public void dbAddFeeForStudent(){
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        RequestQueue MyRequestQueue = getRequestQueue();
        String MyURL = restapipath + "fees/addFeeForStudent_v1.php";
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, MyURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog closes before the reply is parsed, so a parse failure still leaves no
                // dialog open.
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");
                    switch (success) {
                        case 1:
                            AutoCompleteTextView txtViewFeeType = (AutoCompleteTextView) AddRemoveFeesActivity.this.findViewById(R.id.txtViewFeeType);
                            txtViewFeeType.setText("");
                            EditText editFeeAmount = (EditText) AddRemoveFeesActivity.this.findViewById(R.id.editTxtFeeAmount);
                            editFeeAmount.setText("");
                            // The reload also resets the checkbox selection and the
                            // duplicate-check list to match the server.
                            AddRemoveFeesActivity.this.dbGetFeeTypesForStudent();
                            break;

                        case 999:
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),
                                    GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finishAffinity(); //quits the app
                            Intent iLogin = new Intent(AddRemoveFeesActivity.this, LoginActivity.class);
                            startActivity(iLogin);
                            break;

                        default:
                            // Any code other than 1 or 999 counts as failure, and the inputs are
                            // left as typed so the user can retry.
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),
                                    GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                if(error instanceof TimeoutError){
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if(error instanceof NoConnectionError){
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("userid", userid);
                MyData.put("apikey", apikey);
                MyData.put("instituteid", instituteid);
                MyData.put("studentid", studentid);

                AutoCompleteTextView txtViewFeeType = (AutoCompleteTextView) AddRemoveFeesActivity.this.findViewById(R.id.txtViewFeeType);
                // The typed fee type name is sent as text and may be a name not among the
                // suggestions.
                MyData.put("feetypename", txtViewFeeType.getText().toString());

                EditText editFeeAmount = (EditText) AddRemoveFeesActivity.this.findViewById(R.id.editTxtFeeAmount);
                MyData.put("feeamount", editFeeAmount.getText().toString());

                EditText editDueDate = (EditText) AddRemoveFeesActivity.this.findViewById(R.id.editTxtDueDate);
                // The due date text from the picker, in the year-month-day form built in onCreate.
                MyData.put("duedate", editDueDate.getText().toString());

                final Spinner spinnerAcademicYear = (Spinner) AddRemoveFeesActivity.this.findViewById(R.id.spinnerAcademicYear);
                MyData.put("academicyearname", spinnerAcademicYear.getSelectedItem().toString());

                return MyData;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        int socketTimeout = 15000;//15 seconds, no retries
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        MyStringRequest.setRetryPolicy(policy);
        MyRequestQueue.add(MyStringRequest);
    }

    public void dbRemoveFeeForStudent(){
        // Codes: 1 reloads the list, 999 ends the session, -9 shows that a paid fee cannot be
        // deleted, and any other code shows the fatal error toast.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        RequestQueue MyRequestQueue = getRequestQueue();
        String MyURL = restapipath + "fees/removeFeeForStudent_v1.php";
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, MyURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");
                    switch (success) {
                        case 1:
                            // The reload clears the selection, so removed ids cannot be sent a
                            // second time.
                            AddRemoveFeesActivity.this.dbGetFeeTypesForStudent();
                            break;

                        case 999:
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),
                                    GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finishAffinity(); //quits the app
                            Intent iLogin = new Intent(AddRemoveFeesActivity.this, LoginActivity.class);
                            startActivity(iLogin);
                            break;

                        case -9:
                            // The list is not reloaded here, so the rows and the current selection
                            // stay as they were.
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.cannotdeletepaidfee),
                                    GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                            break;

                        default:
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),
                                    GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            break;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                if(error instanceof TimeoutError){
                    // Timeout and no-connection errors get their own toasts; any other Volley
                    // error shows the general error.
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if(error instanceof NoConnectionError){
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();

                // Joins the selected ids with commas in the order they were checked. Example:
                // ["12", "15", "20"] becomes "12,15,20", and a single id is sent alone with no
                // comma.
                String ids = "";
                //do implode - list of all selected ids with , separated
                if(AddRemoveFeesActivity.this.selectedTransactionIds.size() != 0){
                    ids = AddRemoveFeesActivity.this.selectedTransactionIds.get(0);
                    for(int i = 1; i < AddRemoveFeesActivity.this.selectedTransactionIds.size(); i ++){
                        ids = ids + "," + AddRemoveFeesActivity.this.selectedTransactionIds.get(i);
                    }
                }

                MyData.put("userid", userid);
                MyData.put("apikey", apikey);
                MyData.put("instituteid", instituteid);
                // All ids go under the one key "transactionid"; the server receives the
                // comma-joined string.
                MyData.put("transactionid", ids);
                return MyData;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Same form content type as the other requests, matching the fields built in
                // getParams.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // One attempt of 15000 ms; a remove that times out is not retried, and the list stays as
        // it was.
        int socketTimeout = 15000;//15 seconds, no retries
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        MyStringRequest.setRetryPolicy(policy);
        MyRequestQueue.add(MyStringRequest);
    }

}
