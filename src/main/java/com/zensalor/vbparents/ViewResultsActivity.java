/*
 * Shows one student's marks and results in a WebView. onCreate takes the API key and student from
 * the launching Intent, and the user, role, institute and REST base path from the "Login"
 * preferences. It then checks that the session is present and that this activity's simple class
 * name is in the stored access list. Next it fills the academic-year spinner from stored JSON,
 * whose selection listener calls loadWebView to POST the credentials, student and chosen year to
 * the results endpoint. Menu and back handling route to a home screen chosen by role.
 */
package com.zensalor.vbparents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ViewResultsActivity extends AppCompatActivity {
    /**
     * userid comes from preferences and apikey from the Intent; both initial empty values are
     * overwritten in onCreate.
     */
    String userid = "", apikey = "";
    String studentid, studentname;
    String role, instituteid, restapipath;
    Intent inIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_results);
        this.setTitle(getString(R.string.marksandresultstitle));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get API Key and student details from Intent
        inIntent = getIntent();

        // getStringExtra yields null when the extra is absent, and a null or empty apikey is
        // treated below as an expired session.
        apikey = inIntent.getStringExtra("apikey");
        studentid = inIntent.getStringExtra("studentid");
        studentname = inIntent.getStringExtra("studentname");

        SharedPreferences loginSession = getSharedPreferences("Login", Context.MODE_PRIVATE);

        userid = loginSession.getString("userid", null);
        role = loginSession.getString("role", null);
        instituteid = loginSession.getString("instituteid", null);
        restapipath = loginSession.getString("restapipath", null);

        // If Session is expired, take to login screen
        if ((userid == null) || (apikey == null) || "".equals(apikey)) {
            CustomToast toast = new CustomToast();
            toast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            // finishAffinity closes this activity and those below it in the task before login
            // starts, so Back cannot return to screens holding the stale session.
            finishAffinity();
            Intent loginintent = new Intent(this, LoginActivity.class);
            startActivity(loginintent);
            // Returning here stops the rest of onCreate from running with null credentials.
            return;
        }

        try {
            // Authorize to access this activity
            List<String> activityAuthorization = new ArrayList<String>();
            // A missing or malformed list, or an element without "configvalue", throws into the
            // catch below, which treats it as not authorized.
            JSONArray activityaccesslist = new JSONArray(loginSession.getString("activityaccesslist", null));
            for (int i = 0; i < activityaccesslist.length(); i++) {
                activityAuthorization.add(activityaccesslist.getJSONObject(i).getString("configvalue"));
            }

            // Access is keyed by simple class name, so "ViewResultsActivity" must equal some
            // element's configvalue; renaming the class changes what this check looks for.
            if (!activityAuthorization.contains(getClass().getSimpleName())) {
                CustomToast toast = new CustomToast();
                toast.showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                // Only this screen closes here, leaving the calling screen in place.
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CustomToast toast = new CustomToast();
            toast.showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }

        try {
            List<String> academicyearlist = new ArrayList<String>();
            // Year names keep the stored array order; if parsing fails, the exception is only
            // logged and the spinner gets no adapter.
            JSONArray academicyearlistarr = new JSONArray(loginSession.getString("academicyearlist", null));
            for (int j = 0; j < academicyearlistarr.length(); j++) {
                academicyearlist.add(academicyearlistarr.getJSONObject(j).getString("academicyearname"));
            }

            Spinner dynamicSpinner = findViewById(R.id.spinnerAcademicYear);
            // Items use the app's own spinner item layout while the dropdown rows use the platform
            // layout.
            ArrayAdapter<String> dynamicSpinnerAdapter = new ArrayAdapter<String>(this.getBaseContext(), R.layout.simple_spinner_item, academicyearlist);
            dynamicSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dynamicSpinner.setAdapter(dynamicSpinnerAdapter);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        TextView txtviewname = findViewById(R.id.txtViewName);
        txtviewname.setText(studentname);

        // This is the same spinner as dynamicSpinner above, looked up again to attach the
        // listener.
        Spinner mySpinner = findViewById(R.id.spinnerAcademicYear);

        mySpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        loadWebView();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                }
        );

        // Keep the soft keyboard hidden
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * The public signature taking a View matches what a layout onClick attribute requires; the
     * same student and key are passed on.
     */
    public void onStudentDetails(View view) {
        Intent studentviewintent = new Intent(this, StudentDetailsActivity.class);
        studentviewintent.putExtra("studentid", studentid);
        studentviewintent.putExtra("studentname", studentname);
        studentviewintent.putExtra("apikey", apikey);
        startActivity(studentviewintent);
    }

    public void loadWebView(){
        Spinner mySpinner = (Spinner) findViewById(R.id.spinnerAcademicYear);

        WebView myWebView = (WebView) findViewById(R.id.webviewResults);
        // Blanking first keeps the previous year's page from showing while the new request loads.
        myWebView.loadUrl("about:blank");
        // The form body is built by plain concatenation in a fixed field order, with the year
        // taken from the spinner's current item.
        String postData="userid=" + userid + "&apikey=" + apikey + "&instituteid="+instituteid+"&studentid="+studentid+"&academicyearname="+mySpinner.getSelectedItem().toString();
        // The endpoint path is appended directly to restapipath, so the stored base path must
        // already end with its separator.
        myWebView.postUrl(restapipath+"marksandresults/getResults_v1.php", postData.getBytes());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    // Create Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    // Add actions to menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()){
            case R.id.action_home:
                // Role "STAFF" goes to HomeActivity, and any other role, including null, goes to
                // ParentsHomeActivity, each receiving the current apikey.
                finishAffinity();
                if ("STAFF".equals(role)) {
                    intent = new Intent(this, HomeActivity.class);
                } else {
                    intent = new Intent(this, ParentsHomeActivity.class);
                }
                intent.putExtra("apikey", apikey);
                startActivity(intent);
                // After break, control reaches the superclass call below, whose result is
                // returned.
                break;
            case android.R.id.home:
                // The Up arrow simply closes this screen and consumes the event.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
