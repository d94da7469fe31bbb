/*
 * Lets a parent see the logged-in student's fees and pay one. onCreate checks the session and
 * access list, fills the payment-type spinner, wires the date field to a picker limited to today
 * or earlier, then calls dbGetStudentFees, which rebuilds the list through addFeeRow. Tapping an
 * unpaid or rejected row stores selectedtransactionid and shows the payment panel. From there,
 * onSelectProof and onActivityResult can turn a chosen image into a Base64 proof in feeproof.
 * onSubmitPayment validates and confirms, then dbSubmitFeePayment posts everything, resets the
 * panel and reloads; onPayOnline instead hands the selected id to the online payment screen.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parent view of the logged-in student's fees. An unpaid or rejected fee is tapped to submit a
 * payment (with an optional proof photo) for staff approval, or to pay it online; a paid fee opens
 * its receipt.
 */
public class ParentsFeePaymentActivity extends AppCompatActivity {

    /**
     * Request code for the image chooser; onActivityResult ignores results that carry any other
     * code.
     */
    private final int UPLOAD_PROOF = 1;

    /**
     * apikey comes from the launching intent and the rest from the "Login" preferences; userid is
     * also posted as the studentid of the fee query.
     */
    String userid = "", apikey = "", instituteid, restapipath;
    Intent inIntent;
    /**
     * Replaced by a new dialog each time the date field is tapped.
     */
    DatePickerDialog picker;
    /**
     * The fee entry being paid; empty until a row is tapped.
     */
    String selectedtransactionid = "";
    /**
     * Base64 JPEG of the proof photo, or empty when none was picked.
     */
    String feeproof = "";
    /**
     * Created on first use by getRequestQueue and shared by both requests; it stays null if
     * onCreate returns early.
     */
    RequestQueue requestQueue;

    /**
     * Lazily creates the queue, so the fee load and each submission reuse one instance.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ParentsFeePaymentActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parents_fee_payment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.feepaymenttitle));

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");

        // The student is the logged-in user.
        SharedPreferences sharedpreferences = getSharedPreferences("Login", MODE_PRIVATE);
        userid = sharedpreferences.getString("userid", null);
        instituteid = sharedpreferences.getString("instituteid", null);
        restapipath = sharedpreferences.getString("restapipath", null);

        // A missing userid, or a missing or empty apikey, counts as an invalid session. The task
        // is cleared and login opens, so Back cannot return here.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            return;
        }

        // The screen opens only if "ParentsFeePaymentActivity" is among the stored "configvalue"
        // entries. Any parse failure, including an absent list, is treated as not authorized.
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
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        // The chosen entry's text is posted as paymenttype in dbSubmitFeePayment.
        Spinner spinnerPaymentType = findViewById(R.id.spinnerPaymentType);
        ArrayAdapter<String> paymentTypeAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.simple_spinner_item, GlobalConstants.paymenttype);
        paymentTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPaymentType.setAdapter(paymentTypeAdapter);

        final EditText editTxtTransactionDate = findViewById(R.id.editTxtTransactionDate);
        // With no input type, the soft keyboard does not type into the field; its text is set by
        // the picker in the listener below.
        editTxtTransactionDate.setInputType(InputType.TYPE_NULL);
        editTxtTransactionDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                picker = new DatePickerDialog(ParentsFeePaymentActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // monthOfYear is zero-based, hence the +1, and month and day are
                                // zero-padded: year Y with monthOfYear 2 and dayOfMonth 5 becomes
                                // Y-03-05.
                                String date = year + "-";
                                if ((monthOfYear + 1) < 10) {
                                    date += "0" + (monthOfYear + 1) + "-";
                                } else {
                                    date += (monthOfYear + 1) + "-";
                                }
                                if (dayOfMonth < 10) {
                                    date += "0" + dayOfMonth;
                                } else {
                                    date += dayOfMonth;
                                }
                                editTxtTransactionDate.setText(date);
                            }
                        }, year, month, day);
                // A payment cannot have been made in the future.
                picker.getDatePicker().setMaxDate(cldr.getTimeInMillis());
                picker.show();
            }
        });

        dbGetStudentFees();
    }

    /**
     * Opens an image picker inside a chooser; the result comes back to onActivityResult under
     * UPLOAD_PROOF.
     */
    public void onSelectProof(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.selectfile)), UPLOAD_PROOF);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data leaves feeproof and the preview as they were.
        if (requestCode == UPLOAD_PROOF && resultCode == RESULT_OK && data != null) {
            Uri filePath = data.getData();
            try {
                // The full-size image is decoded first and scaled afterwards.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                int targetHeight = bitmap.getHeight();
                int targetWidth = bitmap.getWidth();

                //Scale the longer side down to IMAGE_MAX_SIZE, keeping the aspect ratio
                if (targetHeight > targetWidth) {
                    // Worked case with limit M: a photo 3000 wide and 4000 high, with 4000 above
                    // M, becomes 0.75M by M. A square photo takes the width branch, and a photo
                    // within the limit keeps its size.
                    if (targetHeight > GlobalConstants.IMAGE_MAX_SIZE) {
                        targetWidth = (int) (targetWidth * ((double) GlobalConstants.IMAGE_MAX_SIZE / (double) targetHeight));
                        targetHeight = GlobalConstants.IMAGE_MAX_SIZE;
                    }
                } else {
                    if (targetWidth > GlobalConstants.IMAGE_MAX_SIZE) {
                        targetHeight = (int) (targetHeight * ((double) GlobalConstants.IMAGE_MAX_SIZE / (double) targetWidth));
                        targetWidth = GlobalConstants.IMAGE_MAX_SIZE;
                    }
                }

                // Filtering is on for a smoother downscale. When neither side was over the limit,
                // the dimensions stay the same.
                bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 keeps the most detail, so the encoded string can be large.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                // Base64.DEFAULT breaks the text into lines. The string is posted as the feeproof
                // form field and replaces any earlier pick.
                feeproof = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                // Previews exactly the scaled image that was encoded.
                ImageView imgViewFeeProof = findViewById(R.id.imgViewFeeProof);
                imgViewFeeProof.setImageBitmap(bitmap);
                imgViewFeeProof.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                // A read failure is only logged, so any earlier proof and its preview stay in
                // place.
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires non-blank transaction details and a chosen date; account holder name, phone and
     * proof photo are optional. Nothing is sent until Yes is pressed in the confirmation.
     */
    public void onSubmitPayment(View v) {
        EditText editTxtTransactionDetails = findViewById(R.id.editTxtTransactionDetails);
        EditText editTxtTransactionDate = findViewById(R.id.editTxtTransactionDate);
        // The details are trimmed for this check; the date is not, since only the picker fills it.
        if (editTxtTransactionDetails.getText().toString().trim().equals("") || editTxtTransactionDate.getText().toString().equals("")) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ParentsFeePaymentActivity.this);
        builder.setMessage(getString(R.string.areyousure));
        // Back or an outside tap cannot dismiss the dialog, and No closes it without sending.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dbSubmitFeePayment();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    /**
     * Passes selectedtransactionid as it stands, together with the apikey.
     */
    public void onPayOnline(View v) {
        // PayOnlineActivity reopens this screen when it is left, so this one is closed.
        Intent intent = new Intent(this, PayOnlineActivity.class);
        intent.putExtra("apikey", apikey);
        intent.putExtra("transactionid", selectedtransactionid);
        startActivity(intent);
        finish();
    }

    /**
     * Adds one row per fee: name, year and due date on the left, amount and status on the right.
     */
    public void addFeeRow(final JSONObject fee) throws Exception {
        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
        // Missing keys make getString throw. One incomplete fee therefore stops the caller's loop
        // and triggers its fatal-error toast, and later fees are not shown.
        final String status = fee.getString("status");
        final String receiptno = fee.getString("receiptno");
        final String transactionid = fee.getString("transactionid");
        // Shown in the panel when this row is picked; fee type "Tuition" with amount "500" gives
        // "Tuition: 500".
        final String feedescription = fee.getString("feetypename") + ": " + fee.getString("amount");

        LinearLayout row = new LinearLayout(this);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Weights 3 and 1 out of 4 on zero-width children split the row: three quarters to the
        // description, one quarter to amount and status.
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
        // Any status other than paid, submitted or rejected, unknown values included, is labelled
        // unpaid.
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

        // A submitted payment waits for staff, so its row does nothing.
        if (!status.equals(GlobalConstants.FEESTATUS_SUBMITTED)) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Paid opens the receipt. Every other status reaching this listener (unpaid,
                    // rejected or unknown) selects the fee for payment.
                    if (status.equals(GlobalConstants.FEESTATUS_PAID)) {
                        Intent intent = new Intent(ParentsFeePaymentActivity.this, FeeReceiptActivity.class);
                        intent.putExtra("apikey", apikey);
                        intent.putExtra("receiptno", receiptno);
                        startActivity(intent);
                    } else {
                        // Read by onPayOnline and by dbSubmitFeePayment; tapping another row
                        // replaces it.
                        selectedtransactionid = transactionid;
                        ((TextView) findViewById(R.id.txtViewSelectedFee)).setText(feedescription);
                        // Shows the payment panel, which stays until a submission succeeds and
                        // hides it.
                        findViewById(R.id.linearLayoutPayment).setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        ((LinearLayout) findViewById(R.id.linearLayoutFees)).addView(row);
    }

    /**
     * Loads this student's fees and rebuilds the list. It runs from onCreate and again after each
     * successful submission.
     */
    public void dbGetStudentFees() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading));
        progress.show();
        RequestQueue queue = getRequestQueue();
        StringRequest postRequest = new StringRequest(Request.Method.POST, restapipath + "fees/getStudentFees_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progress.dismiss();
                        LinearLayout linearLayoutFees = findViewById(R.id.linearLayoutFees);
                        // Cleared before parsing, so a reload replaces the rows and any
                        // non-success reply leaves the list empty.
                        linearLayoutFees.removeAllViews();
                        try {
                            JSONObject jsObject = new JSONObject(response.toString());
                            int success = jsObject.getInt("success");
                            // Reply codes: 1 carries "studentfeelist", 2 means no fees, 999 means
                            // an invalid session, and anything else is an error.
                            if (success == 1) {
                                JSONArray studentfeelist = jsObject.getJSONArray("studentfeelist");
                                for (int f = 0; f < studentfeelist.length(); f++) {
                                    addFeeRow(studentfeelist.getJSONObject(f));
                                }
                            } else if (success == 2) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_LONG, Gravity.CENTER);
                            } else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent loginIntent = new Intent(ParentsFeePaymentActivity.this, LoginActivity.class);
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
                        // A timeout (after the 15-second limit) and a missing connection get their
                        // own messages; any other failure gets the generic one.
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

            // Volley calls this while encoding the body, and the values are sent as form fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                // The same userid fills both the user and the student field.
                params.put("studentid", userid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };
        // 15-second timeout with zero retries, so each load is sent once and the backoff
        // multiplier has no effect.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    /**
     * Submits the payment for approval: the selected fee id, type, details, date, account holder
     * fields and the optional proof. It is called only from the Yes button in onSubmitPayment.
     */
    public void dbSubmitFeePayment() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.uploading));
        progress.show();
        RequestQueue queue = getRequestQueue();
        StringRequest postRequest = new StringRequest(Request.Method.POST, restapipath + "fees/submitFeePayment_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progress.dismiss();
                        try {
                            JSONObject jsObject = new JSONObject(response.toString());
                            // Reply codes here are 1 for success and 999 for an invalid session;
                            // anything else is an error, and there is no no-data case.
                            int success = jsObject.getInt("success");
                            // Success resets all panel state, including the proof, so the next fee
                            // starts from an empty form. It then reloads the list so the fee's new
                            // status is shown.
                            if (success == 1) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.paymentsubmitted), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_LONG, Gravity.CENTER);
                                selectedtransactionid = "";
                                feeproof = "";
                                ((EditText) findViewById(R.id.editTxtTransactionDetails)).setText("");
                                ((EditText) findViewById(R.id.editTxtTransactionDate)).setText("");
                                ((EditText) findViewById(R.id.editTxtAccountHolderName)).setText("");
                                ((EditText) findViewById(R.id.editTxtAccountHolderPhone)).setText("");
                                ((ImageView) findViewById(R.id.imgViewFeeProof)).setImageDrawable(null);
                                findViewById(R.id.imgViewFeeProof).setVisibility(View.GONE);
                                findViewById(R.id.linearLayoutPayment).setVisibility(View.GONE);
                                dbGetStudentFees();
                            } else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent loginIntent = new Intent(ParentsFeePaymentActivity.this, LoginActivity.class);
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
                // Values are read from the views when the body is built. Details, account holder
                // name and phone are trimmed, and the date is sent as the picker wrote it.
                Spinner spinnerPaymentType = findViewById(R.id.spinnerPaymentType);
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("transactionid", selectedtransactionid);
                params.put("paymenttype", spinnerPaymentType.getSelectedItem().toString());
                params.put("transactiondetails", ((EditText) findViewById(R.id.editTxtTransactionDetails)).getText().toString().trim());
                params.put("transactiondate", ((EditText) findViewById(R.id.editTxtTransactionDate)).getText().toString());
                params.put("accountholdername", ((EditText) findViewById(R.id.editTxtAccountHolderName)).getText().toString().trim());
                params.put("accountholderphone", ((EditText) findViewById(R.id.editTxtAccountHolderPhone)).getText().toString().trim());
                // An empty string when no proof was picked, or after a successful submission
                // cleared it.
                params.put("feeproof", feeproof);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };
        // Sent once with no retry, so a timeout is reported instead of the submission being posted
        // again.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue, if one was created, so pending requests are not processed after the
        // screen is gone.
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu supplies action_home, which is handled below.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes only this screen.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                // Home clears the task and starts ParentsHomeActivity with the current apikey,
                // then falls through to the superclass call.
                finishAffinity();
                Intent intent = new Intent(this, ParentsHomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
