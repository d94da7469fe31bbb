/*
 * Shows one teacher's profile to a parent: photo, name, medium, section, class-teacher standard
 * and division, position and date of birth. onCreate reads the session from the "Login"
 * preferences and the teacher id and api key from the launching intent, then checks the session
 * and this page's access entry before any network call. With no teacher id it first asks the
 * server for the class teacher, whose reply sets teacherid and teachername and then chains into
 * the details request; otherwise the photo and details load directly. The teacherid and
 * teachername fields are shared state that the message and photo buttons later pass on to other
 * pages.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParentsTeacherDetailsActivity extends AppCompatActivity {

    /**
     * Kept only so onCreate can read the teacher id and api key extras.
     */
    Intent inIntent;
    /**
     * userid and apikey start empty, but onCreate overwrites both, so a missing extra or
     * preference leaves them null. restapipath and imagespath are prefixes joined straight onto
     * endpoint names and ids with no separator added, so the stored values must carry their own
     * trailing slash.
     */
    String teacherid, teachername, instituteid, userid="", apikey="", role, restapipath, imagespath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parents_teacher_details);
        // The up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected, which
        // just finishes this page.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.teacherdetailstitle));
        inIntent=getIntent();
        teacherid=inIntent.getStringExtra("teacherid");
        apikey =inIntent.getStringExtra("apikey");
        // Every session value except the api key comes from the private "Login" preferences, and
        // any key not stored there reads as null.
        SharedPreferences spLogin =getSharedPreferences("Login", MODE_PRIVATE);
        userid =spLogin.getString("userid",null);
        role =spLogin.getString("role",null);
        instituteid =spLogin.getString("instituteid",null);
        restapipath =spLogin.getString("restapipath",null);
        imagespath=spLogin.getString("imagespath",null);

        // A missing userid or a null or empty api key ends every activity in the task and opens
        // login. The return keeps the rest of onCreate from starting requests with no session.
        if(userid == null || apikey == null || "".equals(apikey)){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            Intent session = new Intent(ParentsTeacherDetailsActivity.this, LoginActivity.class);
            startActivity(session);
            return;
        }

        //Security Check
        try{
            ArrayList<String> accesslist=new ArrayList<>();
            // The stored list is a JSON array of objects, each carrying a "configvalue". A missing
            // or malformed list throws while parsing and lands in the catch below, so it counts as
            // no access.
            JSONArray jsonArray = new JSONArray(spLogin.getString("activityaccesslist",null));
            for(int i=0;i<jsonArray.length();i++){
                accesslist.add(jsonArray.getJSONObject(i).getString("configvalue"));
            }
            // Access is granted only if this class's simple name, "ParentsTeacherDetailsActivity",
            // is among the values. Unlike a bad session, only this page is closed.
            if(!accesslist.contains(this.getClass().getSimpleName())){
                new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                ParentsTeacherDetailsActivity.this.finish();
                return;
            }
        }catch (Exception ex){
            // Any parse failure is treated the same as being absent from the list.
            ex.printStackTrace();
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            ParentsTeacherDetailsActivity.this.finish();
            return;
        }

        // When the intent carries no teacher id, the class-teacher lookup loads the photo and
        // details once its reply arrives. Otherwise the photo URL is built at once as imagespath +
        // instituteid + "/" + teacherid, e.g. "img/" + "12" + "/" + "7" gives "img/12/7".
        if (teacherid==null){
            dbClassTeacherDetails();
        }else{
            CircleImageView teacherdp=findViewById(R.id.circleImageViewDP);
            // Disk caching is off, so a photo replaced under the same URL is fetched again instead
            // of being read from disk. The placeholder shows while the image loads.
            Glide.with(this).load(imagespath+instituteid+"/" + teacherid).diskCacheStrategy(DiskCacheStrategy.NONE).
                    placeholder(R.drawable.ic_account_circle_100dp).into(teacherdp);
            dbTeacherDetails();
        }
    }
    /**
     * teachername is set only by the two server replies, so the name and id handed to chat depend
     * on which reply has already arrived.
     */
    public void onMessageTeacher(View view) {
        Intent inNewPage = new Intent(this, ChatActivity.class);
        inNewPage.putExtra("apikey",apikey);
        inNewPage.putExtra("chateeid", teacherid);
        inNewPage.putExtra("chateename", teachername);
        startActivity(inNewPage);
    }
    /**
     * The teacher id doubles as the photo id; it has the same dependence on the lookup reply as
     * the chat button.
     */
    public void onViewPhoto(View view) {
        Intent inNewPage = new Intent(ParentsTeacherDetailsActivity.this, ViewPhotoActivity.class);
        inNewPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        inNewPage.putExtra("photoid", teacherid);
        inNewPage.putExtra("apikey", apikey);
        startActivity(inNewPage);
    }
    /**
     * Asks the server which teacher is the class teacher for this user and institute. Success
     * stores the id and name, loads the photo and then starts dbTeacherDetails, so two loading
     * dialogs appear one after the other.
     */
    public void dbClassTeacherDetails() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // A new request queue is created on every call and stopped once its request completes.
        RequestQueue queue= Volley.newRequestQueue(this);
        StringRequest stringRequest=new StringRequest(Request.Method.POST, restapipath+"teachers/getClassTeacherID_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed and the queue stopped before parsing, so both happen
                // whichever branch follows.
                progressDialog.dismiss();
                queue.stop();
                try {
                    JSONObject jsonObject=new JSONObject(response.toString());
                    // 1 means success and 999 means the server no longer accepts the session. Any
                    // other value shows a general error and leaves the page open with empty
                    // fields.
                    int sucess = jsonObject.getInt("success");
                    if(sucess==1) {
                        teacherid = jsonObject.getString("classteacherid");
                        teachername = jsonObject.getString("classteachername");
                        CircleImageView teacherdp=findViewById(R.id.circleImageViewDP);
                        // The application context is used so this image load is not tied to the
                        // activity's lifecycle.
                        Glide.with(getApplicationContext()).load(imagespath+instituteid+"/" + teacherid).
                                diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.ic_account_circle_100dp).into(teacherdp);
                        // The details request needs teacherid as a parameter, so it can only start
                        // after this reply has set it.
                        dbTeacherDetails();
                    }else if(sucess==999){
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        // Same handling as the session check in onCreate: clear the task, then
                        // open login.
                        finishAffinity();
                        Intent session = new Intent(ParentsTeacherDetailsActivity.this, LoginActivity.class);
                        startActivity(session);
                    }else{
                        new  CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    }
                }catch(Exception e){
                    // On a malformed reply the dialog is already gone, so a general error message
                    // is shown.
                    e.printStackTrace();
                    new  CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                queue.stop();
                // Timeouts and missing connections show a message and close the page. Any
                // other Volley error shows a general error message.
                if (error instanceof TimeoutError ){
                    new  CustomToast().showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    ParentsTeacherDetailsActivity.this.finish();
                }else if (error instanceof NoConnectionError){
                    new  CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    ParentsTeacherDetailsActivity.this.finish();
                }else{
                    new  CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params=new HashMap<>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Declares the body as form-encoded, matching the key/value pairs that getParams
                // returns.
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };
        // A 15000 ms timeout with 0 retries means a slow server produces one TimeoutError after
        // about 15 seconds instead of repeating the POST. The backoff multiplier has no effect
        // when there are no retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }
    /**
     * Fetches the profile for the current teacherid and fills the text views. It is reached either
     * from onCreate or from the class-teacher reply.
     */
    public void dbTeacherDetails() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue queue= Volley.newRequestQueue(this);
        StringRequest stringRequest=new StringRequest(Request.Method.POST, restapipath+"teachers/getTeacherDetails_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                queue.stop();
                try {
                    JSONObject jsonObject=new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");
                    if(success==1) {
                        // Only the first element of "teacherdata" is read. An empty array throws
                        // here and ends in the general error toast from the catch.
                        JSONArray jsonArray = jsonObject.getJSONArray("teacherdata");
                        // Setting teachername here gives the chat button a name even when the id
                        // came from the intent.
                        teachername=jsonArray.getJSONObject(0).getString("staffname");
                        ((TextView)findViewById(R.id.txtViewName)).setText(teachername);
                        // Empty medium, section, standard and division values are shown as "-" so
                        // the row is not left blank.
                        if (jsonArray.getJSONObject(0).getString("mediumname").equals("")){
                            ((TextView)findViewById(R.id.txtViewMedium)).setText("-");
                        }else{
                            ((TextView)findViewById(R.id.txtViewMedium)).setText(jsonArray.getJSONObject(0).getString("mediumname"));
                        }
                        if (jsonArray.getJSONObject(0).getString("section").equals("")){
                            ((TextView)findViewById(R.id.txtViewSection)).setText("-");
                        }else{
                            ((TextView)findViewById(R.id.txtViewSection)).setText(jsonArray.getJSONObject(0).getString("section"));
                        }
                        if (jsonArray.getJSONObject(0).getString("classteacherstandard").equals("")){
                            ((TextView)findViewById(R.id.txtViewClassTeacherStandard)).setText("-");
                        }else{
                            ((TextView)findViewById(R.id.txtViewClassTeacherStandard)).setText(jsonArray.getJSONObject(0).getString("classteacherstandard"));
                        }
                        if (jsonArray.getJSONObject(0).getString("classteacherdivision").equals("")){
                            ((TextView)findViewById(R.id.txtViewClassTeacherDivision)).setText("-");
                        }else{
                        ((TextView)findViewById(R.id.txtViewClassTeacherDivision)).setText(jsonArray.getJSONObject(0).getString("classteacherdivision"));
                        }
                        ((TextView)findViewById(R.id.txtViewPosition)).setText(jsonArray.getJSONObject(0).getString("position"));
                        ((TextView)findViewById(R.id.txtViewDOB)).setText(jsonArray.getJSONObject(0).getString("dob"));
                    }else if(success==999){
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        // A 999 reply is treated like an invalid session: the task is cleared and
                        // login opens.
                        finishAffinity();
                        Intent session = new Intent(ParentsTeacherDetailsActivity.this, LoginActivity.class);
                        startActivity(session);
                    }else{
                        new  CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    new  CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                queue.stop();
                // Same split as the class-teacher request: a timeout or no connection closes the
                // page, and any other error leaves it open behind a general error.
                if (error instanceof TimeoutError ){
                    new  CustomToast().showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    ParentsTeacherDetailsActivity.this.finish();
                }else if (error instanceof NoConnectionError){
                    new  CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    ParentsTeacherDetailsActivity.this.finish();
                }else{
                    new  CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params=new HashMap<>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                // teacherid is the only parameter this request adds to those of the class-teacher
                // lookup, so it must already be set.
                params.put("teacherid", teacherid);
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };
        // Same one-shot 15 second policy as the class-teacher lookup.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        // Returning true makes the inflated title bar menu visible.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes only this page and reports the item handled. The home item clears the whole
        // task and opens the parents' home page with the api key, then falls through to the
        // superclass call.
        switch (item.getItemId()) {
            case android.R.id.home:
                ParentsTeacherDetailsActivity.this.finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent homeIntent=new Intent(ParentsTeacherDetailsActivity.this,ParentsHomeActivity.class);
                homeIntent.putExtra("apikey", apikey);
                startActivity(homeIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
