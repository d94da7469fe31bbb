/*
 * Shows house points for the logged-in student. onCreate takes the key from the launching intent
 * and the user, institute and API path from the "Login" preferences. It then checks the session
 * and the stored per-screen access list, and only calls dbGetHousePoints when both checks pass. On
 * success, dbGetHousePoints builds rows of up to two coloured house tiles, each opening that
 * house's points history. It also fills seven parallel lists that feed HousePointsAdapter in a
 * RecyclerView. The Volley queue is static, so one queue serves every instance of this screen. The
 * options menu offers up navigation and a jump to a fresh home screen.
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
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParentsHouseSystemHomeActivity extends AppCompatActivity {

    /**
     * userid, instituteid and restapipath come from shared preferences. apikey comes from the
     * intent, so a key is present only when the caller supplies one.
     */
    String userid = "", apikey = "", instituteid, restapipath;

    /**
     * Seven parallel lists: index i in each one belongs to the same history entry. They are
     * cleared and refilled together so their lengths stay equal when handed to the adapter.
     */
    private ArrayList<String> mDateTime = new ArrayList<>();
    private ArrayList<String> mStudentName = new ArrayList<>();
    private ArrayList<String> mStudentId = new ArrayList<>();
    private ArrayList<String> mTeacherName = new ArrayList<>();
    private ArrayList<String> mTeacherId = new ArrayList<>();
    private ArrayList<String> mPoints = new ArrayList<>();
    private ArrayList<String> mDescription = new ArrayList<>();

    Intent inIntent, outIntent;

    /**
     * Static and built with the application context, so it outlives any single instance and is
     * reused each time this screen opens again. Nothing in this class stops it.
     */
    private static RequestQueue sRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parents_house_system_home);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(getString(R.string.housesystemhometitle));

        inIntent = getIntent();
        // Read only from the intent; the stored preferences are not used as a fallback for the
        // key.
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences sp = getSharedPreferences("Login", MODE_PRIVATE);
        userid = sp.getString("userid", null);
        instituteid = sp.getString("instituteid", null);
        restapipath = sp.getString("restapipath", null);
        // A missing stored userid or a missing or empty key sends the user back to login with a
        // cleared task.
        if(userid == null || apikey == null || "".equals(apikey)) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            this.finishAffinity();
            Intent intent = new Intent(ParentsHouseSystemHomeActivity.this, LoginActivity.class);
            startActivity(intent);
            // The return keeps the access check and the network call from running on a finishing
            // activity.
            return;
        }
        // "activityaccesslist" holds a JSON array of objects. Each object's "configvalue" names a
        // screen the user may open. If the stored value is missing or not valid JSON, the
        // screen is refused as for a missing entry.
        try {
            JSONArray jsonArrayAllowedActivities;
            List<String> allowedActivityList = new ArrayList<>();
            jsonArrayAllowedActivities = new JSONArray(sp.getString("activityaccesslist", null));
            for (int i = 0; i < jsonArrayAllowedActivities.length(); i++) {
                // If any entry lacks "configvalue", getString throws and the whole list is refused
                // through the catch below, even if a later entry would have matched.
                allowedActivityList.add(jsonArrayAllowedActivities.getJSONObject(i).getString("configvalue"));
            }
            // The match is exact on the simple class name, so the list must contain
            // "ParentsHouseSystemHomeActivity"; renaming the class changes what is looked up.
            if (!allowedActivityList.contains(this.getClass().getSimpleName())) {
                CustomToast customToast = new CustomToast();
                customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                this.finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            this.finish();
            return;
        }

        // Reached only when the session and access checks both pass.
        dbGetHousePoints();

    }

    public void dbGetHousePoints() {

        final ProgressDialog pdialog = new ProgressDialog(ParentsHouseSystemHomeActivity.this);
        pdialog.setMessage(getString(R.string.loading));
        pdialog.show();

        // Created on the first call by any instance and reused by all later calls.
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        RequestQueue queue = sRequestQueue;
        // restapipath is joined with no separator, so it must end with a slash.
        String url = restapipath + "housesystem/getHousePointsForStudent_v1.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pdialog.dismiss();
                        try {
                            JSONObject responsejson = new JSONObject(response.toString());
                            int status = responsejson.getInt("success");
                            if(status == 1) {

                                // creating layout for colourful houses
                                JSONArray jsonArrayHouse = responsejson.getJSONArray("houselist");
                                LinearLayout linearLayoutHouseList = (LinearLayout) findViewById(R.id.linearLayoutHouseList);
                                Typeface face = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
                                // j indexes houses across all rows, while rows and cols only
                                // control layout.
                                int j=0;
                                // The outer loop runs once per house, but each row uses up to two
                                // houses. With 3 houses, row 0 holds houses 0 and 1, row 1 holds
                                // house 2 alone, and row 2 is added with no tiles.
                                for(int rows=0; rows<jsonArrayHouse.length(); rows++) {
                                    LinearLayout linearLayoutRow = new LinearLayout(ParentsHouseSystemHomeActivity.this); // creating a horizontal Layout
                                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    linearLayoutRow.setLayoutParams(linearLayoutParams);
                                    // A weight sum of 2, with each tile at width 0 and weight 1,
                                    // gives each tile half the row. A lone last tile stays at half
                                    // width rather than stretching.
                                    linearLayoutRow.setWeightSum(2);
                                    linearLayoutRow.setOrientation(LinearLayout.HORIZONTAL);
                                    for(int cols=0; cols<2; cols++) {
                                        if(j<jsonArrayHouse.length()) {
                                            // Declared final so the click listener below can
                                            // capture this house's id.
                                            final String houseid = jsonArrayHouse.getJSONObject(j).getString("houseid");
                                            TextView text = new TextView(ParentsHouseSystemHomeActivity.this);
                                            // The tile shows the house name, a blank line, then
                                            // the current points.
                                            text.setText(jsonArrayHouse.getJSONObject(j).getString("housename") + "\n\n" + jsonArrayHouse.getJSONObject(j).getString("currentpoints"));
                                            // Color.parseColor throws IllegalArgumentException on
                                            // an unrecognised colour. The catch then shows the
                                            // fatal-error toast, but rows already added stay on
                                            // screen.
                                            text.setBackgroundColor(Color.parseColor(jsonArrayHouse.getJSONObject(j).getString("housecolor")));
                                            text.setTextColor(ContextCompat.getColor(ParentsHouseSystemHomeActivity.this, R.color.colorBlack));
                                            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                            text.setTypeface(face, Typeface.BOLD);
                                            text.setGravity(Gravity.CENTER);
                                            LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                                            // The same margin dimension is applied on all four
                                            // sides.
                                            txtParams.setMargins((int) getResources().getDimension(R.dimen.housesystem_housename_margin),
                                                    (int) getResources().getDimension(R.dimen.housesystem_housename_margin),
                                                    (int) getResources().getDimension(R.dimen.housesystem_housename_margin),
                                                    (int) getResources().getDimension(R.dimen.housesystem_housename_margin));
                                            text.setLayoutParams(txtParams);
                                            int verticalPadding = (int) getResources().getDimension(R.dimen.housesystem_housename_vertical_padding);
                                            text.setPadding(0,verticalPadding,0,verticalPadding);
                                            text.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    outIntent = new Intent(ParentsHouseSystemHomeActivity.this, HousePointsHistoryActivity.class);
                                                    outIntent.putExtra("houseid", houseid);
                                                    outIntent.putExtra("apikey", apikey);
                                                    startActivity(outIntent);
                                                }
                                            });
                                            linearLayoutRow.addView(text);
                                            j++;
                                        }
                                    }
                                    // Rows are appended without clearing the container, so each
                                    // successful call adds its tiles after any already present.
                                    linearLayoutHouseList.addView(linearLayoutRow);
                                }

                                // Clearing first means a repeated call replaces the history
                                // instead of duplicating it.
                                mDateTime.clear();
                                mStudentName.clear();
                                mStudentId.clear();
                                mTeacherName.clear();
                                mTeacherId.clear();
                                mPoints.clear();
                                mDescription.clear();

                                JSONArray jsonArrayPoints = responsejson.getJSONArray("housepointshistory");
                                for (int i = 0; i < jsonArrayPoints.length(); i++) {
                                    // A missing field throws partway through this loop, leaving
                                    // the lists partly filled and the adapter unset; the catch
                                    // shows the fatal-error toast.
                                    mDateTime.add(jsonArrayPoints.getJSONObject(i).getString("tmstamp"));
                                    mStudentName.add(jsonArrayPoints.getJSONObject(i).getString("studentname"));
                                    mStudentId.add(jsonArrayPoints.getJSONObject(i).getString("studentid"));
                                    mTeacherName.add(jsonArrayPoints.getJSONObject(i).getString("staffname"));
                                    mTeacherId.add(jsonArrayPoints.getJSONObject(i).getString("teacherid"));
                                    mPoints.add(jsonArrayPoints.getJSONObject(i).getString("points"));
                                    mDescription.add(jsonArrayPoints.getJSONObject(i).getString("description"));
                                }
                                RecyclerView recyclerViewHousePointHistory;
                                recyclerViewHousePointHistory = findViewById(R.id.recyclerViewHousePointHistory);
                                // The adapter receives these list objects, and the key is passed
                                // on for use by the rows.
                                recyclerViewHousePointHistory.setAdapter(new HousePointsAdapter(getApplicationContext(), apikey, mDateTime, mStudentName, mStudentId, mTeacherName, mTeacherId, mPoints, mDescription));
                                recyclerViewHousePointHistory.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                                // An empty history still sets the adapter on empty lists, and then
                                // only adds this info toast.
                                if(jsonArrayPoints.length() == 0) {
                                    CustomToast customToast = new CustomToast();
                                    customToast.showToast(getApplicationContext(), getString(R.string.nopointsearned), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                }
                            } else if (status == 999) {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                // As at login failure in onCreate, the task is cleared before the
                                // login screen starts.
                                finishAffinity();
                                Intent intent = new Intent(ParentsHouseSystemHomeActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pdialog.dismiss();
                // Unlike the home fragment, these errors leave this screen open. Error types other
                // than timeout and no connection show the fatal-error toast.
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
        } ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // One attempt with a 15 s timeout and no resend; on timeout the error listener gets a
        // TimeoutError.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater= getMenuInflater();
        menuInflater.inflate(R.menu.titlebar_menu, menu);
        // Returning true makes the inflated title bar menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // Up only finishes this screen, returning to whatever is below it in the task.
                finish();
                return true;

            case R.id.action_home:
                // Clears the task and starts a fresh home screen with the key.
                finishAffinity();
                Intent intent_home = new Intent(ParentsHouseSystemHomeActivity.this, ParentsHomeActivity.class);
                intent_home.putExtra("apikey", apikey);
                startActivity(intent_home);
                return true;
        }

        // Items other than up and home are left to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
