/*
 * Shows one student's fees to staff and records a payment against a chosen fee. onCreate checks
 * the session and the stored access list, fills the payment-type spinner and calls
 * dbGetStudentFees. Its response clears the list and builds one row per fee through addFeeRow.
 * Tapping a row routes by status to the receipt screen, to the approval screen, or into the
 * payment panel by setting selectedtransactionid. onRecordPayment confirms and calls
 * dbRecordFeePayment, which posts that id with the form fields, then resets the panel, reloads the
 * list and opens the new receipt. Both requests share one lazily created Volley queue, which
 * onDestroy stops.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Staff view of one student's fees. An unpaid or rejected fee is tapped to record a payment, a
 * submitted payment opens for approval, and a paid fee opens its receipt.
 */
public class FeePaymentActivity extends AppCompatActivity {

    /**
     * Session values: apikey comes from the launching intent and the other three from the "Login"
     * preferences. restapipath is the prefix of every request URL, and the other three are posted
     * with each request.
     */
    String userid = "", apikey = "", instituteid, restapipath;
    /**
     * Identify the student whose fees are shown. Both come from the launching intent, studentid is
     * posted with each request and studentname only fills the header.
     */
    String studentid = "", studentname = "";
    Intent inIntent;
    /**
     * The fee entry a payment is being recorded for; empty until a row is tapped.
     */
    String selectedtransactionid = "";
    /**
     * Created on first use by getRequestQueue and shared by both requests, so it stays null if
     * onCreate returns before loading.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_payment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.feepaymenttitle));

        // apikey is also forwarded to every screen this one opens, so a missing one is caught just
        // below, before anything loads.
        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        studentid = inIntent.getStringExtra("studentid");
        studentname = inIntent.getStringExtra("studentname");

        SharedPreferences sharedpreferences = getSharedPreferences("Login", MODE_PRIVATE);
        userid = sharedpreferences.getString("userid", null);
        instituteid = sharedpreferences.getString("instituteid", null);
        restapipath = sharedpreferences.getString("restapipath", null);

        // Only userid and apikey are checked, and a missing or empty apikey counts as an invalid
        // session. finishAffinity clears this task's activities, so Back cannot return here once
        // the login screen opens.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            // Returning stops onCreate before any view is filled or any request is sent.
            return;
        }

        // The stored access list is a JSON array of objects whose "configvalue" holds an
        // activity's simple class name. The screen opens only if its own name is among them:
        // [{"configvalue":"FeePaymentActivity"}] passes, while an empty array does not.
        try {
            ArrayList<String> accessibleActivities = new ArrayList<String>();
            JSONArray activityAccessList = new JSONArray(sharedpreferences.getString("activityaccesslist", null));
            for (int s = 0; s < activityAccessList.length(); s++) {
                accessibleActivities.add(activityAccessList.getJSONObject(s).getString("configvalue"));
            }
            if (!accessibleActivities.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            // Any parse failure is treated as not authorized and closes the screen, including an
            // absent list, whose null string makes the JSON parse throw.
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        ((TextView) findViewById(R.id.txtViewName)).setText(studentname);

        // The chosen entry is read back as text in dbRecordFeePayment's getParams and posted as
        // paymenttype.
        Spinner spinnerPaymentType = findViewById(R.id.spinnerPaymentType);
        ArrayAdapter<String> paymentTypeAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.simple_spinner_item, GlobalConstants.paymenttype);
        paymentTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPaymentType.setAdapter(paymentTypeAdapter);

        dbGetStudentFees();
    }

    /**
     * Creates the queue on the first request and reuses it afterwards, so the fee load and every
     * payment recording go through one queue.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(FeePaymentActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        // The queue exists only if a request was made. Stopping it halts its dispatchers, so
        // queued requests are not run after the screen is gone.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Sends nothing by itself: only the Yes button of the confirmation calls dbRecordFeePayment,
     * and No just closes the dialog.
     */
    public void onRecordPayment(View v) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(FeePaymentActivity.this);
        alertDialog.setMessage(getString(R.string.areyousure));
        // Not cancelable, so Back or a tap outside cannot dismiss it and one of the two buttons
        // must be chosen.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dbRecordFeePayment();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialog.create().show();
    }

    /**
     * Adds one row per fee: name, year and due date on the left, amount and status on the right.
     */
    public void addFeeRow(final JSONObject fee) throws Exception {
        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
        // Each getString throws if its key is missing. One incomplete fee therefore aborts the
        // caller's loop: earlier rows stay, later fees are not added, and the caller shows the
        // fatal-error toast.
        final String status = fee.getString("status");
        final String receiptno = fee.getString("receiptno");
        final String transactionid = fee.getString("transactionid");
        // Shown in the payment panel when this row is picked; fee type "Tuition" with amount "500"
        // gives "Tuition: 500".
        final String feedescription = fee.getString("feetypename") + ": " + fee.getString("amount");

        LinearLayout row = new LinearLayout(this);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Both children use zero width with weights 3 and 1 against this sum of 4. The description
        // takes three quarters of the row and the amount column one quarter.
        row.setWeightSum(4);
        row.setPadding(8, 8, 8, 8);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackground(ContextCompat.getDrawable(this, R.drawable.style_linearlayout_list_box));

        TextView tvFee = new TextView(this);
        LinearLayout.LayoutParams lpFee = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3f);
        lpFee.setMargins(0, (int) getResources().getDimension(R.dimen.attendance_list_margin), 0, (int) getResources().getDimension(R.dimen.attendance_list_margin));
        tvFee.setLayoutParams(lpFee);
        tvFee.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvFee.setTypeface(typeface);
        tvFee.setTextColor(Color.WHITE);
        // Two lines: the fee type with its academic year in brackets, then the due-date label and
        // the date.
        tvFee.setText(fee.getString("feetypename") + " (" + fee.getString("academicyearname") + ")\n" + getString(R.string.duedate) + ": " + fee.getString("duedate"));
        row.addView(tvFee);

        TextView tvAmount = new TextView(this);
        LinearLayout.LayoutParams lpAmount = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lpAmount.setMargins(0, (int) getResources().getDimension(R.dimen.attendance_list_margin), 0, (int) getResources().getDimension(R.dimen.attendance_list_margin));
        tvAmount.setLayoutParams(lpAmount);
        tvAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvAmount.setTypeface(typeface, Typeface.BOLD);
        tvAmount.setGravity(Gravity.CENTER);
        tvAmount.setTextColor(Color.WHITE);
        String statustext;
        // Any status other than paid, submitted or rejected, including an unknown value, is
        // labelled unpaid.
        if (status.equals(GlobalConstants.FEESTATUS_PAID))
            statustext = getString(R.string.feestatuspaid);
        else if (status.equals(GlobalConstants.FEESTATUS_SUBMITTED))
            statustext = getString(R.string.feestatussubmitted);
        else if (status.equals(GlobalConstants.FEESTATUS_REJECTED))
            statustext = getString(R.string.feestatusrejected);
        else
            statustext = getString(R.string.feestatusunpaid);
        tvAmount.setText(fee.getString("amount") + "\n" + statustext);
        row.addView(tvAmount);

        // The branches follow the status. Every status that is neither paid nor submitted, unknown
        // ones included, falls into the selection branch.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A paid fee opens its receipt, looked up by the receipt number carried in the fee
                // entry.
                if (status.equals(GlobalConstants.FEESTATUS_PAID)) {
                    Intent intent = new Intent(FeePaymentActivity.this, FeeReceiptActivity.class);
                    intent.putExtra("apikey", apikey);
                    intent.putExtra("receiptno", receiptno);
                    startActivity(intent);
                } else if (status.equals(GlobalConstants.FEESTATUS_SUBMITTED)) {
                    // The approval screen reopens this screen once the payment is decided.
                    Intent intent = new Intent(FeePaymentActivity.this, ApproveRejectPaymentsActivity.class);
                    intent.putExtra("apikey", apikey);
                    // Flags the approval screen to work on just this one receipt.
                    intent.putExtra(GlobalConstants.SINGLE_PAYMENT_APPROVAL, true);
                    intent.putExtra("receiptno", receiptno);
                    startActivity(intent);
                    finish();
                } else {
                    // Remembered for dbRecordFeePayment, which posts it as transactionid; tapping
                    // another row replaces it.
                    selectedtransactionid = transactionid;
                    ((TextView) findViewById(R.id.txtViewSelectedFee)).setText(feedescription);
                    // Shows the payment panel. It stays visible until a recording succeeds, which
                    // hides it again.
                    findViewById(R.id.linearLayoutPayment).setVisibility(View.VISIBLE);
                }
            }
        });

        ((LinearLayout) findViewById(R.id.linearLayoutFees)).addView(row);
    }

    /**
     * Loads the student's fees and rebuilds the list from the response. It runs from onCreate and
     * again after each successful recording.
     */
    public void dbGetStudentFees() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading));
        // The dialog stays up until the response or the error arrives, and both listeners dismiss
        // it first.
        progress.show();
        RequestQueue queue = getRequestQueue();
        // restapipath is used as a bare prefix with nothing added between, so it must end with the
        // path separator.
        StringRequest postRequest = new StringRequest(Request.Method.POST, restapipath + "fees/getStudentFees_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progress.dismiss();
                        LinearLayout linearLayoutFees = findViewById(R.id.linearLayoutFees);
                        // The old rows are cleared before parsing, so a reload replaces rows
                        // instead of appending duplicates. Any non-success reply leaves the list
                        // empty.
                        linearLayoutFees.removeAllViews();
                        try {
                            JSONObject jsObject = new JSONObject(response.toString());
                            int success = jsObject.getInt("success");
                            // Reply codes: 1 carries "studentfeelist", 2 means no fees, 999 means
                            // the session is no longer valid, and any other code is an error.
                            if (success == 1) {
                                JSONArray studentfeelist = jsObject.getJSONArray("studentfeelist");
                                // Rows are added in the order the server lists the fees.
                                for (int f = 0; f < studentfeelist.length(); f++) {
                                    addFeeRow(studentfeelist.getJSONObject(f));
                                }
                            } else if (success == 2) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_LONG, Gravity.CENTER);
                            } else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                // Handled like an invalid session at startup: the task is cleared
                                // and the login screen opens.
                                finishAffinity();
                                Intent loginIntent = new Intent(FeePaymentActivity.this, LoginActivity.class);
                                startActivity(loginIntent);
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
                        progress.dismiss();
                        // A timeout (after the 15-second limit set below) and a missing connection
                        // each get their own message. Every other failure gets the generic one.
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
                }
        ) {

            // Volley calls this while building the request body, and the values are sent as form
            // fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("studentid", studentid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };
        // 15-second timeout with zero retries, so the request is sent once and a timeout goes
        // straight to the error listener. The backoff multiplier has no effect without retries.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    /**
     * Records a payment for the fee in selectedtransactionid, using the payment type and details
     * from the panel. It is called only from the Yes button in onRecordPayment.
     */
    public void dbRecordFeePayment() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading));
        progress.show();
        RequestQueue queue = getRequestQueue();
        StringRequest postRequest = new StringRequest(Request.Method.POST, restapipath + "fees/recordFeePayment_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progress.dismiss();
                        try {
                            JSONObject jsObject = new JSONObject(response.toString());
                            // Reply codes: 1 is success, 999 is an invalid session and anything
                            // else is an error; unlike the fee load, there is no no-data code.
                            int success = jsObject.getInt("success");
                            // On success the panel is reset and hidden, and the list is reloaded
                            // so the fee shows its new status. Then the receipt for the
                            // "receiptno" returned by the server opens.
                            if (success == 1) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.paymentrecorded), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                // Cleared so that the next payment needs a new row tap.
                                selectedtransactionid = "";
                                ((EditText) findViewById(R.id.editTxtTransactionDetails)).setText("");
                                findViewById(R.id.linearLayoutPayment).setVisibility(View.GONE);
                                // The reload is only queued here; the receipt screen opens
                                // straight away without waiting for it.
                                dbGetStudentFees();

                                Intent intent = new Intent(FeePaymentActivity.this, FeeReceiptActivity.class);
                                intent.putExtra("apikey", apikey);
                                intent.putExtra("receiptno", jsObject.getString("receiptno"));
                                startActivity(intent);
                            } else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent loginIntent = new Intent(FeePaymentActivity.this, LoginActivity.class);
                                startActivity(loginIntent);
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
                        progress.dismiss();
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
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // Views are looked up at the moment the body is built, and the details text is
                // trimmed before it is sent.
                Spinner spinnerPaymentType = findViewById(R.id.spinnerPaymentType);
                EditText editTxtTransactionDetails = findViewById(R.id.editTxtTransactionDetails);
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("studentid", studentid);
                // The id of the most recently tapped fee row.
                params.put("transactionid", selectedtransactionid);
                params.put("paymenttype", spinnerPaymentType.getSelectedItem().toString());
                params.put("transactiondetails", editTxtTransactionDetails.getText().toString().trim());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };
        // Sent once with no retry, so a timeout is reported instead of the payment being posted
        // again.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title bar menu supplies action_home, which is handled below.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes only this screen and returns to whatever opened it.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                // Home clears the whole task and starts HomeActivity with the current apikey, then
                // falls through to the superclass call.
                finishAffinity();
                Intent intent = new Intent(this, HomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
