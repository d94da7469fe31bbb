/*
 * Before anything is sent, the screen checks a saved login session and a per-screen access list,
 * and sends the user back to login or closes the screen when either check fails. The return is
 * sent only after a yes/no dialog, as one form-encoded POST on a fresh Volley queue. The server's
 * success code decides whether the screen closes, the whole task goes back to login, or an error
 * toast is shown. The title-bar menu leads to a home screen chosen by the stored role.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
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
 * Takes back a book that is returned late. Opened by BookDetailsActivity with the "apikey",
 * "bookid" and int "latefine" extras; shows the fine and, once confirmed, records the return
 * together with the fine collected.
 */
public class ReturnBookActivity extends AppCompatActivity {
    Intent inIntent;
    /**
     * The user, institute and API path come from the "Login" preferences. The role defaults to ""
     * so that the role.equals check in the menu handler never runs on null.
     */
    String userid="",restapipath,instituteid,role="";
    String apikey="";
    String bookid="";
    /**
     * Stays 0 when the "latefine" extra is missing, and is then shown and sent as 0.
     */
    int latefine=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_book);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.returnbook));

        inIntent=getIntent();
        apikey=inIntent.getStringExtra("apikey");
        bookid=inIntent.getStringExtra("bookid");
        latefine=inIntent.getIntExtra("latefine",0);

        SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid=sharedpreferences.getString("userid",null);
        instituteid=sharedpreferences.getString("instituteid",null);
        restapipath=sharedpreferences.getString("restapipath",null);
        role=sharedpreferences.getString("role","");

        // A missing user id, or an API key that is null or empty, counts as an expired session.
        // finishAffinity clears every activity in the task before LoginActivity starts, so Back
        // cannot return to this screen.
        if(userid==null || apikey==null || "".equals(apikey)){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            Intent intent=new Intent(ReturnBookActivity.this,LoginActivity.class);
            startActivity(intent);
            return;
        }

        // "activityaccesslist" holds a JSON array of objects, and each object's "configvalue"
        // names a screen this user may open. The screen stays open only if its own simple class
        // name, "ReturnBookActivity", is in that list.
        try{
            ArrayList<String> activityaccesslist=new ArrayList<String>();
            JSONArray activityaccesslistJsonArray = new JSONArray(sharedpreferences.getString("activityaccesslist",null));
            for(int i=0;i<activityaccesslistJsonArray.length();i++){
                activityaccesslist.add(activityaccesslistJsonArray.getJSONObject(i).getString("configvalue"));
            }
            if(!activityaccesslist.contains(getClass().getSimpleName())){
                new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }

        TextView txtViewLateFine=findViewById(R.id.txtViewLateFine);
        // The int fills the format argument of the latefine string resource; for example, 25 is
        // shown through that resource's pattern as 25.
        txtViewLateFine.setText(getString(R.string.latefine,latefine));
    }

    /**
     * Only the confirmation step. The dialog cannot be cancelled, so it closes only through Yes or
     * No.
     */
    public void onReturnBook(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(ReturnBookActivity.this);
        builder.setMessage(getString(R.string.areyousurereturnbook));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes is the only path into dbReturnBook from this screen.
                        dbReturnBook();
                    }
                });
        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a progress dialog, then POSTs to library/returnBook_v1.php under the stored API path.
     * The success and error listeners both dismiss the dialog and stop the queue, so each call's
     * queue handles exactly one request.
     */
    public void dbReturnBook(){
        final ProgressDialog progressDialog = new ProgressDialog(ReturnBookActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // A new queue is built on every call rather than shared, which is why each listener stops
        // it.
        final RequestQueue requestQueue = Volley.newRequestQueue(ReturnBookActivity.this);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"library/returnBook_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                requestQueue.stop();
                try{
                    final JSONObject responseJsonObject=new JSONObject(response.toString());
                    // The reply must be a JSON object with an int "success". If that key is
                    // missing or the body is not JSON, the code falls into the catch and shows the
                    // fatal error toast.
                    int success=responseJsonObject.getInt("success");
                    if(success == 1){
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.bookreturned),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
                        // BookDetailsActivity reloads in onResume and shows the book on the shelf.
                        finish();
                    }
                    else if(success==999){
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        finishAffinity();
                        Intent intent=new Intent(ReturnBookActivity.this,LoginActivity.class);
                        startActivity(intent);
                    }
                    else {
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                requestQueue.stop();
                // A TimeoutError here comes after the 15-second limit set below, because no
                // retries are made.
                if (error instanceof TimeoutError){
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError){
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The fine is sent as its decimal text: latefine 25 becomes "25", and a missing
                // extra becomes "0".
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                params.put("bookid",bookid);
                params.put("latefine",""+latefine);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/x-www-form-urlencoded");
                return headers;
            }
        };
        // A 15000 ms timeout with 0 retries means Volley sends this POST at most once. A slow
        // reply ends in the timeout toast instead of a second return being recorded.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home action clears the task and opens HomeActivity when the role is "STAFF", or
        // ParentsHomeActivity for any other role, including "". It then falls through to the
        // superclass.
        switch (item.getItemId()){
            case R.id.action_home:
                finishAffinity();
                Intent intent;
                if(role.equals("STAFF")) {
                    intent=new Intent(ReturnBookActivity.this,HomeActivity.class);
                }
                else {
                    intent=new Intent(ReturnBookActivity.this,ParentsHomeActivity.class);
                }
                // Only the API key is passed on. The next screen reads the rest of the session
                // from the same preferences.
                intent.putExtra("apikey",apikey);
                startActivity(intent);
                break;
            // The up arrow enabled in onCreate just closes this screen, returning to the one that
            // opened it.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
