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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edits the name and default amount of the fee type passed in "feetypename", or adds a new fee type
 * when that extra is empty.
 */
public class AddUpdateFeeTypeActivity extends AppCompatActivity {

    String userid = "", apikey = "", instituteid, restapipath;
    String feetypename = "";
    Intent inIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_update_fee_type);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.addupdatefeetypetitle));

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        if (inIntent.getStringExtra("feetypename") != null) {
            feetypename = inIntent.getStringExtra("feetypename");
        }

        SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = sharedpreferences.getString("userid", null);
        instituteid = sharedpreferences.getString("instituteid", null);
        restapipath = sharedpreferences.getString("restapipath", null);

        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            return;
        }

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

        // Update mode: the stored amount is fetched for the type being edited.
        if (!feetypename.equals("")) {
            ((EditText) findViewById(R.id.editTxtFeeTypeName)).setText(feetypename);
            dbFeeTypeDetails();
        }
    }

    public void onSaveFeeType(View v) {
        EditText editTxtFeeTypeName = findViewById(R.id.editTxtFeeTypeName);
        EditText editTxtFeeAmount = findViewById(R.id.editTxtFeeAmount);
        if (editTxtFeeTypeName.getText().toString().trim().equals("") || editTxtFeeAmount.getText().toString().equals("")) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        } else {
            dbAddUpdateFeeType();
        }
    }

    public void dbFeeTypeDetails() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading));
        progress.show();
        final RequestQueue queue = Volley.newRequestQueue(AddUpdateFeeTypeActivity.this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, restapipath + "fees/getFeeTypeDetails_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progress.dismiss();
                        queue.stop();
                        try {
                            JSONObject jsObject = new JSONObject(response.toString());
                            int success = jsObject.getInt("success");
                            if (success == 1) {
                                ((EditText) findViewById(R.id.editTxtFeeAmount)).setText(jsObject.getString("feeamount"));
                            } else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent loginIntent = new Intent(AddUpdateFeeTypeActivity.this, LoginActivity.class);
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
                        queue.stop();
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("feetypename", feetypename);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    public void dbAddUpdateFeeType() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading));
        progress.show();
        final RequestQueue queue = Volley.newRequestQueue(AddUpdateFeeTypeActivity.this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, restapipath + "fees/addUpdateFeeType_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progress.dismiss();
                        queue.stop();
                        try {
                            JSONObject jsObject = new JSONObject(response.toString());
                            int success = jsObject.getInt("success");
                            if (success == 1) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.feetypesaved), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                finish();
                            } else if (success == 3) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.duplicatefeetype), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            } else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent loginIntent = new Intent(AddUpdateFeeTypeActivity.this, LoginActivity.class);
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
                        queue.stop();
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
                EditText editTxtFeeTypeName = findViewById(R.id.editTxtFeeTypeName);
                EditText editTxtFeeAmount = findViewById(R.id.editTxtFeeAmount);
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                // An empty oldfeetypename adds a new fee type; otherwise that type is renamed and
                // its amount changed.
                params.put("oldfeetypename", feetypename);
                params.put("feetypename", editTxtFeeTypeName.getText().toString().trim());
                params.put("feeamount", editTxtFeeAmount.getText().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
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
