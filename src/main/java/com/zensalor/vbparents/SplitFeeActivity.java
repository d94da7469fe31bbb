/*
 * Lets the user split one unpaid fee transaction into a reduced amount and a new balance fee with
 * its own name and due date. Creation checks the session and the stored activity access list,
 * wires the live balance calculation and the date picker, then loads the fee details; their "due"
 * value becomes totalamount, which the balance display and the split validation both depend on.
 * Submitting validates the fields, asks for confirmation and posts the split. On success it opens
 * AddRemoveFeesActivity for the same student. Both server calls share one lazily created Volley
 * queue, which is stopped when the activity is destroyed.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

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

public class SplitFeeActivity extends AppCompatActivity {
    /**
     * inIntent holds the launching intent; outIntent is reused for whichever screen is started
     * next.
     */
    Intent inIntent, outIntent;
    /**
     * studentid and studentname are only passed on after a successful split; transactionid
     * identifies the fee sent in both requests.
     */
    String userid = "", apikey = "", instituteid, restapipath, transactionid = "", studentid = "", studentname = "";
    /**
     * Amount due on the fee being split, as returned by the fee details request. It stays 0 until
     * that response arrives, so balances computed earlier are simply the negated new amount.
     */
    int totalamount = 0;
    /**
     * Kept as a field so the dialog built in the date click listener can be shown from the same
     * listener.
     */
    DatePickerDialog picker;
    /**
     * Created on first use by getRequestQueue and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_split_fee);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow shown here arrives in onOptionsItemSelected as android.R.id.home and closes
        // this screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.splitfeetitle));

        //Retrieve the data from previous activity
        inIntent = getIntent();
        // These extras come from the calling screen; apikey is read here and not from preferences.
        studentid = inIntent.getStringExtra("studentid");
        studentname = inIntent.getStringExtra("studentname");
        transactionid = inIntent.getStringExtra("transactionid");
        apikey = inIntent.getStringExtra("apikey");

        // The user id, institute and REST base path come from the shared "Login" preferences.
        SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
        userid = sharedPreferences.getString("userid", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        restapipath = sharedPreferences.getString("restapipath", null);

        // The apikey comes from the intent, and the user id and institute come from the "Login"
        // preferences; a missing user id or a missing or empty apikey sends the user back to login.
        if (userid == null || apikey == null || "".equals(apikey)) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

            // finishAffinity clears this task's activities, so back from the login screen cannot
            // return here.
            finishAffinity();
            Intent intent = new Intent(SplitFeeActivity.this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        //Check if this activity is allowed for this user
        try {
            //Prepare the list
            List<String> activityaccesslist = new ArrayList<>();
            // The access list is a JSON array of objects whose "configvalue" holds an activity
            // class name. If the stored list is absent or malformed, the exception is caught and
            // the screen closes as not authorized.
            JSONArray jsonArray = new JSONArray(sharedPreferences.getString("activityaccesslist", null));
            // Collects every "configvalue" entry into activityaccesslist for the membership test
            // below.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                activityaccesslist.add(jsonObject.getString("configvalue"));
            }

            //Check
            if (!activityaccesslist.contains(this.getClass().getSimpleName())) {
                CustomToast customToast = new CustomToast();
                customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                //Kill this activity
                finish();
                // Returning here stops the watcher, date picker and fee request from ever being
                // set up.
                return;
            }
        }
        catch (Exception e) {
            // Any JSON or null error while reading the access list is treated the same as not
            // being in the list.
            e.printStackTrace();
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        //When entered amount is typed in dynamically show the balance amount
        EditText editTxtNewAmount = findViewById(R.id.editTxtNewAmount);
        // Recomputes the balance on every keystroke from the current text and totalamount.
        editTxtNewAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Views are looked up again inside the callback and not taken from the enclosing
                // method's locals.
                EditText editTxtNewAmount = findViewById(R.id.editTxtNewAmount);
                EditText editTxtBalanceFeeAmount = findViewById(R.id.editTxtBalanceFeeAmount);

                //When new amount is entered, automatically update balance amount. When it is empty, set the field to empty
                //balanceamount = totalamount - newamount
                int newamount = 0;
                // When the field is empty, newamount stays 0 and the balance field is cleared
                // rather than showing totalamount.
                if (editTxtNewAmount.getText().toString().length() > 0) {
                    newamount = Integer.parseInt(((EditText)findViewById(R.id.editTxtNewAmount)).getText().toString());
                    // Example: with totalamount 1000, typing 400 shows 600 in black. Typing 1000
                    // shows 0, and typing 0 shows 1000; both are red because the balance is not
                    // positive or the new amount is zero. An empty field also leaves the cleared
                    // balance red.
                    editTxtBalanceFeeAmount.setText("" + (totalamount - newamount));
                }
                else
                    editTxtBalanceFeeAmount.setText("");

                //Balance amount should be > 0 and newamount should be non-zero
                if (totalamount - newamount <= 0 || newamount == 0)
                    editTxtBalanceFeeAmount.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorRed));
                else
                    editTxtBalanceFeeAmount.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        //Disable the edittext that shows the balance amount
        EditText editTxtBalanceFeeAmount = findViewById(R.id.editTxtBalanceFeeAmount);
        // TYPE_NULL stops the keyboard from editing the balance, so its value only comes from the
        // watcher; onSplitFee and dbSplitFee read it back from this field.
        editTxtBalanceFeeAmount.setInputType(InputType.TYPE_NULL);

        //Show calendar for choosing due date
        EditText editTxtDueDate = findViewById(R.id.editTxtDueDate);
        // The due date can likewise only be set through the picker, which guarantees its format.
        editTxtDueDate.setInputType(InputType.TYPE_NULL);
        editTxtDueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get current date from calender
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);

                // Calendar set up in popup window object to select date
                picker = new DatePickerDialog(SplitFeeActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Builds a year-MM-DD string, padding month and day below 10 with a
                        // leading zero; month index 2 and day 5 give "-03-05" after the year.
                        String date = year + "-";
                        // DatePicker months are zero-based, so one is added before formatting.
                        monthOfYear = monthOfYear + 1;
                        if (monthOfYear < 10)
                            date = date + "0" + monthOfYear + "-";
                        else
                            date = date + monthOfYear + "-";
                        if (dayOfMonth < 10)
                            date = date + "0" + dayOfMonth;
                        else
                            date = date + "" + dayOfMonth;
                        // The field was declared in the enclosing onCreate and is effectively
                        // final, so the callback can write to it.
                        editTxtDueDate.setText(date);
                    }
                }, year, month, day);

                // The dialog's listener replaces any earlier date text only when the user confirms
                // a date.
                picker.show();
            }
        });

        //Retrieve fee details for this transaction id
        dbGetFeeDetailsForSplit();
    }

    /**
     * Validates the form in order, first the new amount, then the balance fee name and due date,
     * then the balance value, and stops at the first failure with a toast. Only when all checks
     * pass does it ask for confirmation before calling dbSplitFee.
     */
    public void onSplitFee(View view) {
        EditText editTxtNewAmount = findViewById(R.id.editTxtNewAmount);
        EditText editTxtBalanceFeeName = findViewById(R.id.editTxtBalanceFeeName);
        EditText editTxtBalanceFeeAmount = findViewById(R.id.editTxtBalanceFeeAmount);
        EditText editTxtDueDate = findViewById(R.id.editTxtDueDate);

        //Check mandatory fields
        if (editTxtNewAmount.getText().toString().equals("") || editTxtNewAmount.getText().toString().equals("")) {
            //Show error
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidbalanceamount), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }
        // The balance name and due date are both mandatory and share one message.
        if (editTxtBalanceFeeName.getText().toString().equals("") || editTxtDueDate.getText().toString().equals("")) {
            //Show error
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.allfieldsmandatory), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }
        //Validate amount
        if (Integer.parseInt(editTxtBalanceFeeAmount.getText().toString()) <= 0 || Integer.parseInt(editTxtBalanceFeeAmount.getText().toString()) == totalamount) {
            //Show error
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidbalanceamount), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }

        // The dialog cannot be dismissed by tapping outside, so the user must pick yes or no.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.areyousure));
        alertDialogBuilder.setCancelable(false);
        // Only the yes button sends the split request.
        alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dbSplitFee();
                    }
                });
        // No just closes the dialog and leaves the entered values in place.
        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts the transaction id with the session fields and, on success, either closes the screen
     * for a fee that already has payments or shows the fee type name and stores its due amount in
     * totalamount. A progress dialog covers the request and is dismissed in both the response and
     * error paths.
     */
    public void dbGetFeeDetailsForSplit() {
        //Show a progress dialog box
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
        pd.show();

        RequestQueue rq = getRequestQueue();
        // restapipath is used as a prefix, so it is expected to end with a path separator.
        StringRequest request = new StringRequest(Request.Method.POST, restapipath + "fees/getFeeDetailsForSplit_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //Disable progress dialog box
                        pd.dismiss();

                        try {
                            // The whole body must be one JSON object; anything else lands in the
                            // catch below.
                            JSONObject jsonObject = new JSONObject(response.toString());

                            // Code 1 means success, 999 an invalid session, and every other value
                            // a generic fatal error.
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                //Check if there are any payments made for this fee
                                String status = jsonObject.getString("status");
                                // A status of "Y" means payments exist, and such a fee cannot be
                                // split, so the screen closes.
                                if (status.equals("Y")) {
                                    //Show error
                                    CustomToast customToast = new CustomToast();
                                    customToast.showToast(getApplicationContext(), getString(R.string.cannotsplitpaidfee), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);

                                    //Kill activity
                                    finish();
                                }
                                else {
                                    TextView txtViewFeeTypeName = findViewById(R.id.txtViewFeeTypeName);
                                    // Puts the fee type name into the R.string.newamount format
                                    // string as the label of the amount field.
                                    txtViewFeeTypeName.setText(getString(R.string.newamount, jsonObject.getString("feetypename")));

                                    // From here on, the watcher and the split validation measure
                                    // against this due amount.
                                    totalamount = jsonObject.getInt("due");
                                }
                            }
                            else if (success == 999) {
                                // The same session handling as in onCreate: clear the task and go
                                // to login.
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                                finishAffinity();
                                Intent intent = new Intent(SplitFeeActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                            else {
                                // Unknown codes leave the screen open with whatever the fields
                                // hold.
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        }
                        catch (Exception e) {
                            // Parse failures and missing keys are reported as a fatal error, and
                            // the screen stays open.
                            e.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network failures are mapped to messages: timeout means an unstable
                    // connection, no connection asks the user to turn data on, and anything else
                    // is fatal.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //Disable progress dialog
                        pd.dismiss();

                        //Show network error
                        if (error instanceof TimeoutError) {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if (error instanceof NoConnectionError) {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                })
        {
            // These four fields are sent form-encoded in the POST body.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("transactionid", transactionid);

                return params;
            }

            //Set the content type header
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Declares the form encoding that matches the parameters returned by getParams.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Content-Type","application/x-www-form-urlencoded");

                return params;
            }
        };
        //Set the socket timeout and retry count
        int socketTimeout = 15000;
        // Waits 15000 ms for a reply with zero retries, so each request is attempted once and then
        // fails with a TimeoutError.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        rq.add(request);
    }

    /**
     * Sends the split with the current form values and, on success, opens AddRemoveFeesActivity
     * for the same student and closes this screen. The response and network error handling mirror
     * dbGetFeeDetailsForSplit.
     */
    public void dbSplitFee() {
        //Show a progress dialog box
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
        pd.show();

        RequestQueue rq = getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, restapipath + "fees/splitFee_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //Disable progress dialog box
                        pd.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());

                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                //Show success
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.feesplit), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);

                                //Redirect to add/remove list activity
                                outIntent = new Intent(SplitFeeActivity.this, AddRemoveFeesActivity.class);
                                //Pass the data as part of intent
                                outIntent.putExtra("studentid", studentid);
                                // studentid and studentname, received at launch, let the list
                                // screen show the same student again.
                                outIntent.putExtra("studentname", studentname);
                                outIntent.putExtra("apikey", apikey);
                                // The list screen is started before this one finishes, so back
                                // from it skips the split form.
                                startActivity(outIntent);

                                //Kill activity
                                finish();
                            }
                            else if (success == 999) {
                                // An invalid session clears the task and starts the login screen.
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                                finishAffinity();
                                Intent intent = new Intent(SplitFeeActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                            else {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //Disable progress dialog
                        pd.dismiss();

                        //Show network error
                        if (error instanceof TimeoutError) {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if (error instanceof NoConnectionError) {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() {
                // Field values are read when Volley builds the request body, after the user has
                // confirmed.
                EditText editTxtNewAmount = findViewById(R.id.editTxtNewAmount);
                EditText editTxtBalanceFeeName = findViewById(R.id.editTxtBalanceFeeName);
                EditText editTxtBalanceFeeAmount = findViewById(R.id.editTxtBalanceFeeAmount);
                EditText editTxtDueDate = findViewById(R.id.editTxtDueDate);

                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("transactionid", transactionid);
                // The balance is sent as the already computed text, so the server receives both
                // parts of the split.
                params.put("newamount", editTxtNewAmount.getText().toString());
                params.put("balancefeename", editTxtBalanceFeeName.getText().toString());
                params.put("balancefeeamount", editTxtBalanceFeeAmount.getText().toString());
                params.put("duedate", editTxtDueDate.getText().toString());

                return params;
            }

            //Set the content type header
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Content-Type","application/x-www-form-urlencoded");

                return params;
            }
        };
        //Set the socket timeout and retry count
        int socketTimeout = 15000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        rq.add(request);
    }

    /**
     * Lazily creates one queue shared by both requests of this activity.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(SplitFeeActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatch threads once the activity is gone; a queue that
        // was never created is skipped.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    //Creates the title bar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared title bar menu, which holds the home action handled below.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    //Handles the click event on titlebar menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the up arrow and the home menu action; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // The home action has no return, so after starting the home screen it falls through to
            // the superclass call.
            case R.id.action_home:
                //Clear all the previous activities and go back to home activity
                finishAffinity();

                // Always opens HomeActivity, whatever role the user has.
                outIntent = new Intent(SplitFeeActivity.this, HomeActivity.class);

                //Pass the session to Home activity
                outIntent.putExtra("apikey", apikey);

                startActivity(outIntent);
        }

        // Returns the superclass result for unhandled items and for the home action.
        return super.onOptionsItemSelected(item);
    }
}
