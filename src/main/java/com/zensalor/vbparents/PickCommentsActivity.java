/*
 * Shows a list of prewritten comments fetched from the server and hands the one the user taps back
 * to the calling screen. onCreate reads apikey from the intent and the rest of the session from
 * the "Login" preferences. It picks daily-log or subject-log mode from whichever extra is present,
 * then checks that this screen is in the stored access list before calling dbComments. dbComments
 * posts the session fields, plus medium, standard and subject in subject mode, through a lazily
 * created Volley queue and builds one coloured card per comment. Tapping a card sets RESULT_OK
 * with the text in the "comment" extra and finishes.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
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

public class PickCommentsActivity extends AppCompatActivity {
    /**
     * apikey comes from the intent; userid, instituteid and restapipath come from preferences.
     * medium, standard and subjectid are filled only in subject mode and stay empty otherwise.
     * commentType ends up "DAILYLOG", "SUBJECTLOG", or empty when neither extra was passed.
     */
    String userid="",apikey="",instituteid,restapipath, medium="",standard="",subjectid="", commentType="";
    Intent inIntent;
    /**
     * Created on first use by getRequestQueue and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_comments);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.pickcommentstitle));
        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        // Only the presence of the extra matters, not its value. DAILYLOG is tested first, so if
        // both extras are set the screen runs in daily-log mode.
        if(inIntent.getStringExtra("DAILYLOG")!=null) {
            commentType = "DAILYLOG";
        }
        else if(inIntent.getStringExtra("SUBJECTLOG")!=null){
            medium = inIntent.getStringExtra("medium");
            standard = inIntent.getStringExtra("standard");
            subjectid = inIntent.getStringExtra("subjectid");
            commentType = "SUBJECTLOG";
        }

        SharedPreferences preferences = getSharedPreferences("Login", MODE_PRIVATE);
        userid = preferences.getString("userid", null);
        instituteid = preferences.getString("instituteid", null);
        restapipath = preferences.getString("restapipath", null);
        // A null userid or a null or empty apikey counts as a lost session. finishAffinity clears
        // this task's activities before the login screen starts, so back cannot return here.
        if(userid==null || apikey==null || "".equals(apikey)){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();

            startActivity(new Intent(PickCommentsActivity.this, LoginActivity.class));
            return;
        }

        try {
            final ArrayList<String> activityAccessArrayList = new ArrayList<String>();
            // A missing or malformed activityaccesslist throws here. The catch refuses the screen
            // as for a missing entry.
            JSONArray activityAccessArray = new JSONArray(preferences.getString("activityaccesslist", null));
            for(int i=0;i<activityAccessArray.length();i++) {
                activityAccessArrayList.add(activityAccessArray.getJSONObject(i).getString("configvalue"));
            }
            // The lookup uses the runtime class's simple name, so the access list must hold
            // exactly "PickCommentsActivity".
            if (!activityAccessArrayList.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }

        }catch (Exception e){
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }
        // Reached only after both the session check and the access check pass.
        dbComments();

    }

    public void dbComments(){
        // Shown before the request is queued and dismissed first thing in both the response and
        // the error listener, so it closes on every outcome Volley reports.
        final ProgressDialog progressDialog = new ProgressDialog(PickCommentsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue queue;

        queue = getRequestQueue();
        String endpointPath = "";
        // Any commentType other than DAILYLOG, including the empty one, selects the subject
        // comments endpoint.
        if(commentType.equals("DAILYLOG")){
            endpointPath = "dailylog/getDailyLogComments_v1.php";
        }
        else{
            endpointPath = "marksandresults/getSubjectComments_v1.php";
        }
        // endpointPath has no leading slash, so restapipath must end with one.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+endpointPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                try{
                    // A response that is not JSON, or that lacks success, commentlist, comment or
                    // commenttype, throws JSONException. The catch below turns that into the fatal
                    // error toast.
                    JSONObject jobject = new JSONObject(response.toString());
                    int success = jobject.getInt("success");
                    jobject.getInt("sqlcode");
                    // Loaded once per response and shared by every card.
                    Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
                    switch (success) {
                        case 1:
                            final JSONArray commentsArray = jobject.getJSONArray("commentlist");

                            LinearLayout llCommentsList = (LinearLayout) findViewById(R.id.llCommentsList);

                            for(int i=0;i<commentsArray.length();i++){
                                String comment = commentsArray.getJSONObject(i).getString("comment");

                                CardView cardView = new CardView(getApplicationContext());
                                // The same LayoutParams object is given to the card and to its
                                // TextView, so both get margins of 10, 10, 10 and 15. These
                                // values, like the radius of 25 and elevation of 10, are raw
                                // pixels.
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lp.setMargins(10,10,10,15);
                                cardView.setLayoutParams(lp);
                                cardView.setRadius(25);
                                cardView.setCardElevation(10);
                                cardView.setContentPadding(5,5,5,5);

                                TextView tvComment = new TextView(getApplicationContext());
                                tvComment.setLayoutParams(lp);
                                tvComment.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                                tvComment.setText(comment);
                                tvComment.setTypeface(typeface, Typeface.BOLD);
                                // Only commenttype "N" gets the negative colour. Any other value,
                                // including an empty one, is shown as positive.
                                if(commentsArray.getJSONObject(i).getString("commenttype").equals("N")) {
                                    cardView.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.negative));
                                }
                                else{
                                    cardView.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.positive));
                                }
                                tvComment.setTextColor(Color.BLACK);
                                cardView.addView(tvComment);
                                // comment is a new local on each pass of the loop, so each
                                // listener returns the text of its own card.
                                cardView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("comment",comment);
                                        // The caller reads the chosen text from the "comment"
                                        // extra of the result intent.
                                        setResult(RESULT_OK,returnIntent);
                                        finish();
                                    }
                                });

                                llCommentsList.addView(cardView);
                            }

                            break;
                        case 2:

                            break;
                        // 999 marks a session the server no longer accepts. The app then handles
                        // it like the local check in onCreate: it clears the task and opens the
                        // login screen.
                        case 999:
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            finishAffinity();

                            startActivity(new Intent(PickCommentsActivity.this, LoginActivity.class));
                            break;
                        // Any other success code only shows the fatal error toast and leaves the
                        // list empty.
                        default:
                            new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);

                    }
                }catch (Exception e){
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Timeouts and missing connectivity get their own message. Other errors show a
                // generic error.
                if (error instanceof TimeoutError) {

                    new CustomToast().showToast(getApplicationContext(),
                            getString(R.string.unstableinternetconnection),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,
                            Toast.LENGTH_LONG,
                            Gravity.CENTER);
                }

                else if (error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(),
                            getString(R.string.switchdataon),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,
                            Toast.LENGTH_LONG,
                            Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(),
                            getString(R.string.fatalerror),
                            GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,
                            Toast.LENGTH_LONG,
                            Gravity.CENTER);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                // Subject filters are sent only in subject mode. Daily-log requests carry just the
                // three session fields.
                if(commentType.equals("SUBJECTLOG")){
                    params.put("medium", medium);
                    params.put("standard",standard);
                    params.put("subjectid",subjectid);
                }
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // Sets a 15000 ms timeout with 0 retries. A request that gets no reply within 15 seconds
        // fails once and reaches onErrorResponse as a TimeoutError, with no second attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

    }

    /**
     * Builds the queue on the first call only, so later calls reuse the same instance.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(PickCommentsActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onCreate returned before dbComments ran, for
        // example after a failed session or access check.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        // titlebar_menu supplies the action_home item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            // The up arrow only finishes. Unless a card was tapped first, the caller receives the
            // default RESULT_CANCELED.
            case android.R.id.home:{
                finish();
                return true;
            }
            case R.id.action_home:{

                // Clears the task and opens HomeActivity. This screen took apikey from its intent,
                // not from preferences, so the key is passed on in the new intent.
                finishAffinity();
                Intent homeIntent = new Intent(PickCommentsActivity.this, HomeActivity.class);
                homeIntent.putExtra("apikey",apikey);
                startActivity(homeIntent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);

    }
}
