package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
 * Lists the user's chat partners, with unread counts, and opens a chat from there.
 */
public class ChatPreviewActivity extends AppCompatActivity {
    String userid = "", apikey = "", instituteid, restapipath, role;
    Intent inIntent, outIntent;

    //Recycler View Variables
    private ArrayList<String> mMessageChateeID = new ArrayList<>();
    private ArrayList<String> mMessageChatee = new ArrayList<>();
    private ArrayList<String> mMessageChateeType = new ArrayList<>();
    private ArrayList<String> mMessageUnReadCount = new ArrayList<>();

    //Set Loading for first time only
    boolean loadingForFirstTime = true;
    private RequestQueue requestQueue;

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ChatPreviewActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_preview);

        //ROOT CODE BLOCK
        setTitle(getString(R.string.mychatstitle));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");

        //GET USER SESSION
        SharedPreferences sharedPreferences = getSharedPreferences("Login",Context.MODE_PRIVATE);
        userid = sharedPreferences.getString("userid",null);
        role = sharedPreferences.getString("role",null);
        instituteid = sharedPreferences.getString("instituteid",null);
        restapipath = sharedPreferences.getString("restapipath",null);
        // finishAffinity closes this activity and those below it in the task before the login
        // screen opens.
        if(userid==null || apikey==null || "".equals(apikey)) {
            //INVALID SESSION
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            Intent intent = new Intent(this,LoginActivity.class);
            startActivity(intent);
            return;
        }

        //Activity Auth Validation
        try {
            ArrayList<String> activityAccessList = new ArrayList<String>();
            // The access list is a JSON array of objects with a "configvalue" field. This screen
            // opens only if its simple class name is listed, so renaming the class needs a
            // matching entry. A missing preference passes null to JSONArray, which throws and
            // lands in the catch below as not authorized.
            JSONArray jsonArray = new JSONArray(sharedPreferences.getString("activityaccesslist",null));
            for (int i=0;i < jsonArray.length();i++) {
                activityAccessList.add(jsonArray.getJSONObject(i).getString("configvalue"));
            }
            if(!activityAccessList.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        }
        catch (Exception e){
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }
        //END OF ROOT CODE BLOCK

        dbGetChatPreview();

        //Keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    //db Function to get ChatPreview
    public void dbGetChatPreview() {
        //Show progress on first load
        final ProgressDialog progressDialog = new ProgressDialog(this);
        // The dialog is shown only on the first load, and the flag is cleared at once. Later
        // reloads run without a dialog, and dismiss on an unshown dialog does nothing.
        if(loadingForFirstTime == true) {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();

            loadingForFirstTime = false;
        }

        //Volley Code Start
        RequestQueue queue = getRequestQueue();   //Queue
        // restapipath must end with a separator because the endpoint is appended directly.
        StringRequest sr = new StringRequest(Request.Method.POST, restapipath+"communication/getChatPreview_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response.toString());
                    // Server codes: 1 means a list follows, 2 means no messages, 999 means the
                    // session is invalid, and anything else is treated as a fatal error.
                    int success = json.getInt("success");
                    if(success==1) {
                        // Clearing before refilling keeps repeated loads from duplicating rows.
                        // These same list objects are handed to the adapter.
                        mMessageChateeID.clear();
                        mMessageChatee.clear();
                        mMessageChateeType.clear();
                        mMessageUnReadCount.clear();
                        JSONArray jsonArray = json.getJSONArray("chatpreviewlist");
                        for (int i=0; i < jsonArray.length(); i++) {
                            mMessageChateeID.add(jsonArray.getJSONObject(i).getString("chateeid"));
                            mMessageChatee.add(jsonArray.getJSONObject(i).getString("chatee"));
                            mMessageChateeType.add(jsonArray.getJSONObject(i).getString("chateetype"));
                            mMessageUnReadCount.add(jsonArray.getJSONObject(i).getString("unreadcount"));
                        }
                        //Call Recycle View
                        RecyclerView recyclerView = findViewById(R.id.recyclerViewChatPreview);
                        // A new adapter is built on each successful load. The four lists are
                        // filled in one loop, so they always have equal length.
                        ChatPreviewAdapter adapter = new ChatPreviewAdapter(getApplicationContext(), apikey, mMessageChateeID, mMessageChatee,mMessageChateeType,mMessageUnReadCount);
                        recyclerView.setAdapter(adapter);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                    }
                    else {
                        if(success==2) {
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.nomessagesfound),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
                        }
                        else {
                            if(success==999) {
                                //INVALID SESSION
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent intent = new Intent(ChatPreviewActivity.this,LoginActivity.class);
                                startActivity(intent);
                            }
                            else {
                                new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Parse failures are logged and reported. The dialog has already been dismissed above.
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Timeouts and missing connections have their own messages. Other Volley errors
                // show the fatal error message.
                if(error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else if(error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Declares the form encoding used for the fields from getParams.
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };
        // 15 second timeout with zero retries, so the POST is never sent twice.
        sr.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
        //Volley Code End
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    //Inflate Graphics Items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu,menu);
        return true;
    }

    //Listener for Graphic Items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent intent;
                // Role "STAFF" goes to the staff home, and every other role, or none, goes to the
                // parents' home.
                if("STAFF".equals(role)) {
                    intent = new Intent(ChatPreviewActivity.this, HomeActivity.class);
                }
                else {
                    intent = new Intent(ChatPreviewActivity.this, ParentsHomeActivity.class);
                }
                intent.putExtra("apikey",apikey);
                startActivity(intent);
                break;
        }
        // The home case breaks out to here, while the up button has already returned true.
        return super.onOptionsItemSelected(item);
    }
}
