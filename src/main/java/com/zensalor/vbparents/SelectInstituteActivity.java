/*
 * Lists the institutes a signed-in user belongs to and, when one is tapped, checks that institute
 * with the server, saves the returned session and opens the home screen for the user's role.
 * onCreate reads the userid and apikey extras, then dbGetInstitutes posts them and builds one
 * tappable row per institute. A tap goes through handleInstituteClick, which commits the chosen
 * instituteid to the "Login" preferences before calling dbValidateInstitute, because that request
 * reads the id back from those preferences. Both requests use one lazily created Volley queue and
 * show a progress dialog while they run. Both treat a success code of 999 as an expired session
 * and send the user back to the login screen.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectInstituteActivity extends AppCompatActivity
{
    /**
     * inIntent is the launching intent; outIntent is set in dbValidateInstitute to the home screen
     * chosen by role.
     */
    Intent inIntent,outIntent;
    /**
     * Filled from the intent extras in onCreate and sent as form fields with both requests;
     * dbValidateInstitute also writes them to the "Login" preferences.
     */
    String userid="",apikey="";
    private RequestQueue requestQueue;

    /**
     * Builds the Volley queue on first use and returns the same instance afterwards, so both
     * requests go through one queue and onDestroy has only that queue to stop.
     */
    private RequestQueue getRequestQueue()
    {
        if(requestQueue == null)
        {
            requestQueue = Volley.newRequestQueue(SelectInstituteActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_institute);
        // The up arrow shown here is handled in onOptionsItemSelected, which just closes this
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.selectinstituttetitle));

        inIntent = getIntent();
        userid =inIntent.getStringExtra("userid");
        apikey =inIntent.getStringExtra("apikey");

        // The session needs a userid extra and a non-empty apikey. A missing (null) or empty
        // apikey fails this check.
        if(userid == null || apikey == null || "".equals(apikey))
        {
            CustomToast toast = new CustomToast();
            toast.showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            // finishAffinity closes this activity and those below it in the task before login is
            // started, so Back cannot return to a screen that has no session.
            finishAffinity();
            startActivity(new Intent(SelectInstituteActivity.this,LoginActivity.class));
            return;
        }

        // Reached only when the session check passes; the institute list is fetched every time the
        // activity is created.
        dbGetInstitutes();
    }

    public void dbGetInstitutes()
    {
        // The dialog stays up until one of the two listeners dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();
        RequestQueue queue = getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.POST,
                GlobalConstants.hostnamerestapi + "login/getInstitutes_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before parsing, so it closes even when the JSON is
                // malformed and the catch below reports the error.
                pDialog.dismiss();
                try {
                    JSONObject jsonObj = new JSONObject(response.toString());
                    // A success value of 1 builds the list, 999 means the session expired, and any
                    // other value shows the fatal-error toast; a missing "success" key throws and
                    // is reported by the catch below.
                    int success = jsonObj.getInt("success");
                    if (success == 1) {
                        // The font is loaded once per response and shared by every row built in
                        // the loop.
                        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
                        JSONArray arrInstitutelist = jsonObj.getJSONArray("institutelist");
                        LinearLayout linearLayout;

                        // Rows are appended to this container in the order the server returns
                        // them.
                        LinearLayout linearLayoutInstituteList = findViewById(R.id.linearLayoutInstituteList);
                        for(int i =0;i<arrInstitutelist.length() ;i++)
                        {
                            // Each entry needs string fields instituteid and institutename. If one
                            // is missing, getString throws, the catch shows the fatal-error toast,
                            // and any rows already added stay on screen.
                            String instituteid = arrInstitutelist.getJSONObject(i).getString("instituteid");
                            String institutename =  arrInstitutelist.getJSONObject(i).getString("institutename");

                            LinearLayout.LayoutParams linearLayoutParams;
                            // Each row is a wrapper LinearLayout with a fixed height of
                            // sub_menu_height, holding a single TextView.
                            linearLayout = new LinearLayout(getApplicationContext());
                            linearLayoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,(int)getResources().getDimension(R.dimen.sub_menu_height));
                            linearLayout.setLayoutParams(linearLayoutParams);

                            // Rows alternate in colour: indices 0, 2, 4 get menualt1 and indices
                            // 1, 3, 5 get menualt2.
                            if(i % 2 == 0){
                                linearLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.menualt1));
                            }else{
                                linearLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.menualt2));
                            }

                            TextView textView = new TextView(getApplicationContext());
                            // The TextView reuses the row's params, so its text area fills the
                            // row's full width and height, and the whole row is tappable.
                            textView.setLayoutParams(linearLayoutParams);
                            // getDimension returns pixels, so left and right padding are twice
                            // sub_menu_vertical_spacing; if the spacing resolves to 8 px, each
                            // side gets 16 px and the top and bottom get none.
                            textView.setPadding((int)getResources().getDimension(R.dimen.sub_menu_vertical_spacing)*2, 0,
                                    (int)getResources().getDimension(R.dimen.sub_menu_vertical_spacing)*2, 0);
                            textView.setTypeface(typeface, Typeface.BOLD);
                            textView.setText(institutename);
                            textView.setTextColor(Color.BLACK);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                            textView.setGravity(Gravity.CENTER_VERTICAL);
                            // The tag carries the institute id. handleInstituteClick reads it back
                            // with getTag().toString().
                            textView.setTag(instituteid);
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handleInstituteClick(v);
                                }
                            });

                            linearLayout.addView(textView);
                            linearLayoutInstituteList.addView(linearLayout);
                        }
                    } else if(success==999) {
                        CustomToast toast = new CustomToast();
                        toast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        startActivity(new Intent(SelectInstituteActivity.this,LoginActivity.class));
                    } else {
                        CustomToast toast = new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomToast toast = new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is closed before branching, so it never outlives a failed request.
                pDialog.dismiss();
                // Timeouts and missing connections get their own message and close the screen.
                // Other Volley errors show the fatal error message and leave the screen open.
                if (error instanceof TimeoutError) {
                    CustomToast toast = new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    SelectInstituteActivity.this.finish();
                }
                else if(error instanceof NoConnectionError){
                    CustomToast toast = new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    SelectInstituteActivity.this.finish();
                }
                else {
                    CustomToast toast = new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> obj = new HashMap<String, String>();
                obj.put("userid", userid);
                obj.put("apikey", apikey);
                return obj;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> mHeaders = new HashMap<String, String>();
                mHeaders.put("Content-Type", "application/x-www-form-urlencoded");
                return mHeaders;
            }
        };
        // A 15000 ms timeout with 0 retries means one attempt only. A response slower than 15 s
        // becomes a TimeoutError, which shows the unstable-connection toast and closes the screen;
        // the backoff multiplier has no effect without retries.
        int MY_SOCKET_TIMEOUT_MS = 15000;
        sr.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }


    /**
     * Posts userid, apikey and the stored instituteid. On success it fills the "Login" preferences
     * with the session and opens the home screen for the role. It must run after
     * handleInstituteClick has committed the instituteid.
     */
    public void dbValidateInstitute()
    {
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();
        RequestQueue queue = getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.POST,
                GlobalConstants.hostnamerestapi + "login/validateInstitute_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();
                try {
                    JSONObject jsonObj = new JSONObject(response.toString());
                    int success = jsonObj.getInt("success");
                    if (success == 1) {
                        // role and username are required; if either is missing, getString throws
                        // and only the fatal-error toast appears, with nothing committed.
                        String role = jsonObj.getString("role");
                        String username = jsonObj.getString("username");
                        // Every value goes into one editor and is saved only by the commit further
                        // down, so any return before that point discards all of them.
                        SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("userid", userid);
                        editor.putString("username", username);
                        editor.putString("instituteid", jsonObj.getString("instituteid"));
                        editor.putString("role", role);
                        editor.putString("apikey", apikey);

                        editor.putString("restapipath", jsonObj.getString("restapipath"));
                        editor.putString("imagespath", jsonObj.getString("imagespath"));

                        editor.putString("ignitetestimagespath", jsonObj.getString("ignitetestimagespath"));
                        editor.putString("igniteexamimagespath", jsonObj.getString("igniteexamimagespath"));
                        editor.putString("igniteexamresponseimagespath", jsonObj.getString("igniteexamresponseimagespath"));

                        // Staff need non-empty medium, section, stream, standard and division
                        // lists, or they are refused. The academic year list is stored for every
                        // role, even when empty.
                        editor.putString("academicyearlist", jsonObj.getJSONArray("academicyearlist").toString());
                        // The role is compared exactly and case-sensitively with "STAFF".
                        if(role.equals("STAFF")){
                            JSONArray arrMediumList = jsonObj.getJSONArray("mediumlist");
                            JSONArray arrSectionList = jsonObj.getJSONArray("sectionlist");
                            JSONArray arrStreamList = jsonObj.getJSONArray("streamlist");
                            JSONArray arrStandardList = jsonObj.getJSONArray("standardlist");
                            JSONArray arrDivisionList = jsonObj.getJSONArray("divisionlist");
                            // Example: a staff response with two mediums but an empty divisionlist
                            // shows the not-authorized toast and closes the screen; none of this
                            // response's values are committed, though the instituteid committed on
                            // tap remains.
                            if(arrMediumList.length() == 0 || arrSectionList.length() == 0 || arrStreamList.length() == 0 || arrStandardList.length() == 0 || arrDivisionList.length() == 0){
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                SelectInstituteActivity.this.finish();
                                return;
                            }

                            editor.putString("mediumlist", arrMediumList.toString());
                            editor.putString("sectionlist", arrSectionList.toString());
                            editor.putString("streamlist", arrStreamList.toString());
                            editor.putString("standardlist", arrStandardList.toString());
                            editor.putString("divisionlist", arrDivisionList.toString());
                        }


                        // The old list is removed first so that one from a previous login cannot
                        // survive when this response has none. For a JSON null, org.json's
                        // getString returns the text "null", which is what the check compares
                        // against.
                        editor.remove("activityaccesslist");
                        if(!jsonObj.getString("activityaccesslist").equals("null")){
                            JSONArray arrActivityList = jsonObj.getJSONArray("activityaccesslist");
                            editor.putString("activityaccesslist", arrActivityList.toString());
                        }

                        // userlist is a stored JSON array of {userid, username} objects for
                        // accounts used on this device; it starts empty when the key is absent.
                        JSONArray arrUserlist = new JSONArray();
                        String strUserlist = null;
                        strUserlist =  sharedpreferences.getString("userlist", null);
                        if(strUserlist!=null) {
                            arrUserlist = new JSONArray(sharedpreferences.getString("userlist", null));
                        }

                        JSONObject jsonUserobj;

                        // Checks for duplicates by searching the compact serialized array; for
                        // userid 42 it looks for "userid":"42". An account already listed is not
                        // added again, and its stored username is left as it was.
                        if(!arrUserlist.toString().contains("\"userid\":\"" +userid+ "\"")){
                            jsonUserobj = new JSONObject();
                            jsonUserobj.put("userid",userid);
                            jsonUserobj.put("username",username);
                            arrUserlist.put(jsonUserobj);
                            editor.putString("userlist", arrUserlist.toString());
                        }
                        // commit writes synchronously, so the session is on disk before the next
                        // screen starts.
                        editor.commit();


                        // STAFF goes to HomeActivity and STUDENT to ParentsHomeActivity. Any other
                        // role shows the not-authorized toast and stays here, with the session
                        // already committed above.
                        if(role.equals("STAFF")) {
                            outIntent = new Intent(SelectInstituteActivity.this, HomeActivity.class);
                        }else if(role.equals("STUDENT")) {
                            outIntent = new Intent(SelectInstituteActivity.this, ParentsHomeActivity.class);
                        }else {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            return;
                        }

                        // Only apikey travels as an extra; the rest of the session is in the
                        // "Login" preferences written above.
                        outIntent.putExtra("apikey", apikey);
                        startActivity(outIntent);
                        finishAffinity();
                    } else if(success==999) {
                        CustomToast toast = new CustomToast();
                        toast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        startActivity(new Intent(SelectInstituteActivity.this,LoginActivity.class));
                    } else {
                        CustomToast toast = new CustomToast();
                        toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomToast toast = new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                if (error instanceof TimeoutError) {
                    CustomToast toast = new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    SelectInstituteActivity.this.finish();
                }
                else if(error instanceof NoConnectionError){
                    CustomToast toast = new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    SelectInstituteActivity.this.finish();
                }
                else {
                    CustomToast toast = new CustomToast();
                    toast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> obj = new HashMap<String, String>();
                // instituteid is read when Volley builds the body. handleInstituteClick commits it
                // before this request is queued; if it was never stored, null is sent.
                SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
                String instituteid = sharedpreferences.getString("instituteid",null);
                obj.put("userid", userid);
                obj.put("apikey", apikey);
                obj.put("instituteid", instituteid);
                return obj;
            }


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> mHeaders = new HashMap<String, String>();
                mHeaders.put("Content-Type", "application/x-www-form-urlencoded");
                return mHeaders;
            }
        };
        int MY_SOCKET_TIMEOUT_MS = 15000;
        sr.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }



    /**
     * The tapped view must be the TextView whose tag holds the institute id. The synchronous
     * commit makes sure the id is stored before dbValidateInstitute's getParams reads it.
     */
    public void handleInstituteClick(View v){
        String instituteid = ((TextView)v).getTag().toString();
        SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("instituteid", instituteid);
        editor.commit();
        dbValidateInstitute();
    }

    @Override
    protected void onDestroy() {
        // The null check covers the invalid-session path in onCreate, which returns before any
        // request creates the queue; stop halts the queue's dispatcher threads.
        if(requestQueue != null)
        {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen and returns to whatever is beneath it in the task.
        if (id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
