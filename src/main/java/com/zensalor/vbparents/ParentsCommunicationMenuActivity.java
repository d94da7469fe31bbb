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

public class ParentsCommunicationMenuActivity extends AppCompatActivity {

    Intent inIntent, outIntent;
    String userid = "", apikey = "", instituteid, restapipath;
    RequestQueue requestQueue;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parents_communication_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.communicationtitle));

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences preferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = preferences.getString("userid", null);
        instituteid = preferences.getString("instituteid", null);
        restapipath = preferences.getString("restapipath", null);

        if (userid == null || apikey == null || "".equals(apikey)) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        try {
            ArrayList<String> activityAccessList = new ArrayList<String>();
            JSONArray jsonArray = new JSONArray(preferences.getString("activityaccesslist", null));
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                activityAccessList.add(jsonObject.getString("configvalue"));
            }

            if (!activityAccessList.contains(ParentsCommunicationMenuActivity.this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
    }

    
    public void onMyChats(View view) {
        outIntent = new Intent(this, ChatPreviewActivity.class);
        outIntent.putExtra("apikey", apikey);
        startActivity(outIntent);
    }

    
    public void onSendMessageToManagement(View view) {
        outIntent = new Intent(this, ParentsMessageToManagementActivity.class);
        outIntent.putExtra("apikey", apikey);
        startActivity(outIntent);
    }
    
    
    public void onSendMessageToClassTeacher(View view) {
        dbClassTeacherDetails();
    }

    public void dbClassTeacherDetails() {
        final ProgressDialog progressDialog = new ProgressDialog(ParentsCommunicationMenuActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        String RESTAPIURL = restapipath + "teachers/getClassTeacherID_v1.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, RESTAPIURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                outIntent = new Intent(getApplicationContext(), ChatActivity.class);
                                outIntent.putExtra("apikey", apikey);
                                outIntent.putExtra("chateeid", jsonObject.getString("classteacherid"));
                                outIntent.putExtra("chateename", jsonObject.getString("classteachername"));
                                startActivity(outIntent);
                            } else if (success == 2) {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(ParentsCommunicationMenuActivity.this.getApplicationContext(), getString(R.string.noclassteacherassigned), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                            } else if (success == 999) {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(ParentsCommunicationMenuActivity.this.getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            } else {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(ParentsCommunicationMenuActivity.this.getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(ParentsCommunicationMenuActivity.this.getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        if (error instanceof TimeoutError) {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(ParentsCommunicationMenuActivity.this.getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                        else if (error instanceof NoConnectionError) {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(ParentsCommunicationMenuActivity.this.getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                        else {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(ParentsCommunicationMenuActivity.this.getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("userid", userid);
                parameters.put("apikey", apikey);
                parameters.put("instituteid", instituteid);
                return parameters;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }
    
    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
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
