/*
 * Shows the detailed result of one test or exam in a WebView. onCreate reads the item id, student
 * id, type and key from the intent, and the login and image paths from preferences. It then runs
 * the same session and screen-access checks as the other screens. loadWebView posts all of these
 * values as a form body to the server page, and the WebView renders whatever that page returns.
 * The title depends on the intent's ignitetype, and the home menu target depends on the stored
 * role.
 */
package com.zensalor.vbparents;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IgniteResultDetailsActivity extends AppCompatActivity {

    Intent inIntent;
    String userid = "", role, instituteid, id, studentid, apikey = "";
    String restapipath, ignitetype, ignitetestimagespath, igniteexamimagespath, igniteexamresponseimagespath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignite_result_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        studentid = inIntent.getStringExtra("studentid");
        id = inIntent.getStringExtra("id");
        ignitetype = inIntent.getStringExtra("ignitetype");

        // Only the exact string TEST gives the test title; every other value gets the exam title.
        if (ignitetype.equals("TEST")) {
            setTitle(getString(R.string.testresults));
        } else {
            setTitle(getString(R.string.examresults));
        }

        SharedPreferences preferences = this.getSharedPreferences("Login", MODE_PRIVATE);
        userid = preferences.getString("userid", null);
        role = preferences.getString("role", null);
        instituteid = preferences.getString("instituteid", null);
        restapipath = preferences.getString("restapipath", null);
        ignitetestimagespath = preferences.getString("ignitetestimagespath", null);
        igniteexamimagespath = preferences.getString("igniteexamimagespath", null);
        igniteexamresponseimagespath = preferences.getString("igniteexamresponseimagespath", null);

        // A missing stored user or an empty or missing apikey counts as a lost session, so the
        // whole task is cleared and login opens.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        try {
            final List<String> activityaccesslist = new ArrayList<String>();
            JSONArray jsonArray = new JSONArray(preferences.getString("activityaccesslist", null));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject accessEntry = jsonArray.getJSONObject(i);
                activityaccesslist.add(accessEntry.getString("configvalue"));
            }
            // Stays open only if the stored list holds this class's simple name; a parse exception
            // closes the screen the same way.
            if (!activityaccesslist.contains(this.getClass().getSimpleName())) {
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

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        loadWebView();
    }

    public void loadWebView() {
        Spinner spinnerAcademicyear = (Spinner) findViewById(R.id.spinnerAcademicYear);
        WebView webviewResults = (WebView) findViewById(R.id.webviewResults);
        // Fields are joined as key=value pairs separated by &. Each value is inserted as it is, so
        // a null field appears as the text null.
        String postdata = "userid=" + userid
                + "&apikey=" + apikey
                + "&instituteid=" + instituteid
                + "&studentid=" + studentid
                + "&id=" + id
                + "&ignitetype=" + ignitetype
                + "&ignitetestimagespath=" + ignitetestimagespath
                + "&igniteexamimagespath=" + igniteexamimagespath
                + "&igniteexamresponseimagespath=" + igniteexamresponseimagespath;
        // postUrl sends the bytes as a POST body and loads the response into the WebView, so the
        // page itself renders the results.
        webviewResults.postUrl(restapipath + "ignite/getResultDetails_v1.php", postdata.getBytes());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent intent;
                // Only the role STAFF goes to HomeActivity; any other role, including none, goes
                // to the parents' home screen.
                if ("STAFF".equals(role)) {
                    intent = new Intent(this, HomeActivity.class);
                } else {
                    intent = new Intent(this, ParentsHomeActivity.class);
                }
                intent.putExtra("apikey", apikey);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
