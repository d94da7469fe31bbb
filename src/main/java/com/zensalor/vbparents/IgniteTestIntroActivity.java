/*
 * Shows a summary of one test before the user starts it, then hands off to the question screen.
 * onCreate takes apikey and testid from the launching intent and the login details from the
 * "Login" preferences. It then checks the session and whether this activity's simple class name is
 * in the stored access list, and only if both pass does it call dbGetTestIntroDetails. That method
 * posts the ids to the server and, when the reply reports success, fills the details table with
 * six label-value rows. onStartTest forwards apikey and testid to IgniteQuestionActivity and
 * closes this screen, and the title bar menu leads home or back.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IgniteTestIntroActivity extends AppCompatActivity {
    /**
     * Session values shared by onCreate, the form fields in dbGetTestIntroDetails and the intents
     * built in onStartTest and onOptionsItemSelected. onCreate assigns all six before any check
     * can return, so the empty-string defaults are always replaced, and a preference that was
     * never stored reads as null.
     */
    String userid = "", username = "", instituteid, restapipath, apikey = "", testid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignite_test_intro);
        setTitle(getString(R.string.attempttest));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent=getIntent();
        apikey=intent.getStringExtra("apikey");
        testid=intent.getStringExtra("testid");
        // The four login values come from the private "Login" preferences file, and getString
        // returns the null default for any key that was never written.
        SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
        userid = sharedPreferences.getString("userid", null);
        username = sharedPreferences.getString("username", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        restapipath = sharedPreferences.getString("restapipath", null);

        // A null or empty apikey, or a missing stored userid, counts as an invalid session.
        if ((userid == null) || (apikey == null) || ("".equals(apikey))) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            // finishAffinity clears this task's activities before LoginActivity starts, so back
            // cannot return to a screen of the rejected session, and the return keeps the access
            // check and the network call from running.
            finishAffinity();
            startActivity(new Intent(IgniteTestIntroActivity.this, LoginActivity.class));
            return;
        }
        try {
            ArrayList<String> accessobject_list = new ArrayList<>();
            // The access list is stored as a JSON array of objects whose configvalue strings name
            // the screens the user may open. If the stored string is missing or is not such an
            // array, parsing throws and the catch below treats it the same as a failed check.
            JSONArray jArr1 = new JSONArray(sharedPreferences.getString("activityaccesslist", null));
            for (int i = 0; i < jArr1.length(); i++) {
                JSONObject config = jArr1.getJSONObject(i);
                accessobject_list.add(config.getString("configvalue"));
            }
            // The match uses the runtime simple class name, so the list entry must read exactly
            // IgniteTestIntroActivity. finish() closes only this screen here, unlike the
            // invalid-session case, which clears the task and sends the user to login.
            if (!accessobject_list.contains(this.getClass().getSimpleName())) {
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

        // Reached only after both checks pass, so the request always carries a non-null userid and
        // a non-empty apikey.
        dbGetTestIntroDetails();
    }

    /**
     * Click handler taking a View, the form an android:onClick attribute in the layout expects.
     * Only apikey and testid go on in the intent, and finish() takes this intro off the back
     * stack, so back from the questions does not return here.
     */
    public void onStartTest(View view) {
        Intent intent = new Intent(IgniteTestIntroActivity.this, IgniteQuestionActivity.class);
        intent.putExtra("apikey",apikey);
        intent.putExtra("testid",testid);
        startActivity(intent);
        finish();
    }

    /**
     * Posts userid, apikey, instituteid and testid as form fields and shows a progress dialog
     * until either listener runs. The integer success code in the reply picks the outcome: 1
     * builds the details table, 2 reports that no test was found and closes the screen, 999 ends
     * the session and opens login, and any other code shows a general error and keeps the screen
     * open. Each call makes its own request queue, which both listeners stop once the single
     * request has finished.
     */
    public void dbGetTestIntroDetails() {
        final ProgressDialog progressDialog = new ProgressDialog(IgniteTestIntroActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        RequestQueue requestQueue = Volley.newRequestQueue(this);

        // restapipath is joined to the endpoint by plain concatenation, so the stored value must
        // end with a path separator for the URL to resolve, e.g. a base ending in api/ gives
        // api/ignite/getTestIntroDetails_v1.php.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "ignite/getTestIntroDetails_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before parsing, so it closes even when the response is
                // not valid JSON and the catch below reports the error.
                progressDialog.dismiss();
                // Stopping the queue shuts down its dispatcher threads. Nothing else uses this
                // queue, because each call to dbGetTestIntroDetails creates a new one.
                requestQueue.stop();
                try {

                    // Rows are added one at a time as fields are read. If a key is missing,
                    // getString throws and the catch logs it and shows an error, but the rows already added stay.
                    // For example, a response without "topics" shows name, medium, standard and
                    // subject but no topic or total questions.
                    JSONObject jObject = new JSONObject(response.toString());
                    // getInt throws if success is absent or not numeric. That lands in the catch
                    // and shows the fatal error, with no rows added.
                    int success = jObject.getInt("success");
                    if (success == 1) {
                        // One font and one table are shared by all six rows. Each cell has width 0
                        // and weight 3, so label and value split the row width equally, and both
                        // columns are marked shrinkable so that long values wrap inside their cell
                        // instead of widening the table past the screen.
                        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
                        TableRow tr_row, tr_row1, tr_row2, tr_row3, tr_row4, tr_row5;
                        TextView tx_label, tx_label1, tx_label2, tx_label3, tx_label4, tx_label5;
                        TextView tx_value, tx_value1, tx_value2, tx_value3, tx_value4, tx_value5;
                        // Rows are appended and never cleared, so calling this method again on the
                        // same screen would add a second set of six rows below the first.
                        TableLayout tableLayout = findViewById(R.id.tableLayoutTestDetails);
                        tableLayout.setColumnShrinkable(0, true);
                        tableLayout.setColumnShrinkable(1, true);

                        tx_label = new TextView(getApplicationContext());

                        tx_label.setTypeface(typeface);
                        tx_label.setTextColor(Color.WHITE);
                        tx_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16);
                        tx_label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        tx_label.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
                        tx_label.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                        // Padding is set in raw pixels, not dp, so the inset changes with screen
                        // density: 16 px equals 16 dp only on a 160 dpi screen.
                        tx_label.setPadding(16, 16, 8, 16);

                        tx_value = new TextView(getApplicationContext());

                        tx_value.setTypeface(typeface);
                        tx_value.setTextColor(Color.WHITE);
                        tx_value.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16);
                        tx_value.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        tx_value.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
                        tx_value.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                        tx_value.setPadding(16, 16, 8, 16);

                        // The first row takes the name from the login preferences rather than from
                        // the reply, so it appears whenever success is 1, even if every later key
                        // is missing.
                        tr_row = new TableRow(getApplicationContext());
                        tx_label.setText(getString(R.string.yourname));
                        tr_row.addView(tx_label);
                        tx_value.setText(username);
                        tr_row.addView(tx_value);
                        tableLayout.addView(tr_row);

                        tx_label1 = new TextView(getApplicationContext());

                        tx_label1.setTypeface(typeface);
                        tx_label1.setTextColor(Color.WHITE);
                        tx_label1.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16);
                        tx_label1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        tx_label1.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
                        tx_label1.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                        tx_label1.setPadding(16, 16, 8, 16);

                        tx_value1 = new TextView(getApplicationContext());

                        tx_value1.setTypeface(typeface);
                        tx_value1.setTextColor(Color.WHITE);
                        tx_value1.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16);
                        tx_value1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        tx_value1.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
                        tx_value1.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                        tx_value1.setPadding(16, 16, 8, 16);

                        tr_row1 = new TableRow(getApplicationContext());
                        tx_label1.setText(getString(R.string.medium));
                        tr_row1.addView(tx_label1);
                        // The label is placed in the row before the value is read, but the row
                        // joins the table only after the read. If getString throws, the half-built
                        // row is dropped and the table keeps only the complete rows above it.
                        tx_value1.setText(jObject.getString("medium"));
                        tr_row1.addView(tx_value1);
                        tableLayout.addView(tr_row1);

                        tx_label2 = new TextView(getApplicationContext());

                        tx_label2.setTypeface(typeface);
                        tx_label2.setTextColor(Color.WHITE);
                        tx_label2.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16);
                        tx_label2.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        tx_label2.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
                        tx_label2.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                        tx_label2.setPadding(16, 16, 8, 16);

                        tx_value2 = new TextView(getApplicationContext());

                        tx_value2.setTypeface(typeface);
                        tx_value2.setTextColor(Color.WHITE);
                        tx_value2.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16);
                        tx_value2.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        tx_value2.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
                        tx_value2.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                        tx_value2.setPadding(16, 16, 8, 16);

                        tr_row2 = new TableRow(getApplicationContext());
                        tx_label2.setText(getString(R.string.standard));
                        tr_row2.addView(tx_label2);
                        tx_value2.setText(jObject.getString("standard"));
                        tr_row2.addView(tx_value2);
                        tableLayout.addView(tr_row2);

                        tx_label3 = new TextView(getApplicationContext());

                        tx_label3.setTypeface(typeface);
                        tx_label3.setTextColor(Color.WHITE);
                        tx_label3.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16);
                        tx_label3.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        tx_label3.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
                        tx_label3.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                        tx_label3.setPadding(16, 16, 8, 16);

                        tx_value3 = new TextView(getApplicationContext());

                        tx_value3.setTypeface(typeface);
                        tx_value3.setTextColor(Color.WHITE);
                        tx_value3.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16);
                        tx_value3.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        tx_value3.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
                        tx_value3.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                        tx_value3.setPadding(16, 16, 8, 16);

                        tr_row3 = new TableRow(getApplicationContext());
                        tx_label3.setText(getString(R.string.subject));
                        tr_row3.addView(tx_label3);
                        // The subject row reads the key subjectname, not subject. Every server key
                        // here must match the reply's spelling exactly, or getString throws and
                        // the remaining rows are skipped.
                        tx_value3.setText(jObject.getString("subjectname"));
                        tr_row3.addView(tx_value3);
                        tableLayout.addView(tr_row3);

                        tx_label4 = new TextView(getApplicationContext());

                        tx_label4.setTypeface(typeface);
                        tx_label4.setTextColor(Color.WHITE);
                        tx_label4.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16);
                        tx_label4.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        tx_label4.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
                        tx_label4.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                        tx_label4.setPadding(16, 16, 8, 16);

                        tx_value4 = new TextView(getApplicationContext());

                        tx_value4.setTypeface(typeface);
                        tx_value4.setTextColor(Color.WHITE);
                        tx_value4.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16);
                        tx_value4.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        tx_value4.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
                        tx_value4.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                        tx_value4.setPadding(16, 16, 8, 16);

                        tr_row4 = new TableRow(getApplicationContext());
                        tx_label4.setText(getString(R.string.topic));
                        tr_row4.addView(tx_label4);
                        // getString also turns non-string JSON values into text, so if topics
                        // arrives as an array it is shown as its JSON text, brackets and quotes
                        // included.
                        tx_value4.setText(jObject.getString("topics"));
                        tr_row4.addView(tx_value4);
                        tableLayout.addView(tr_row4);

                        tx_label5 = new TextView(getApplicationContext());

                        tx_label5.setTypeface(typeface);
                        tx_label5.setTextColor(Color.WHITE);
                        tx_label5.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16);
                        tx_label5.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        tx_label5.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
                        tx_label5.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                        tx_label5.setPadding(16, 16, 8, 16);

                        tx_value5 = new TextView(getApplicationContext());

                        tx_value5.setTypeface(typeface);
                        tx_value5.setTextColor(Color.WHITE);
                        tx_value5.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16);
                        tx_value5.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        tx_value5.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
                        tx_value5.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
                        tx_value5.setPadding(16, 16, 8, 16);

                        tr_row5 = new TableRow(getApplicationContext());
                        tx_label5.setText(getString(R.string.totalquestions));
                        tr_row5.addView(tx_label5);
                        // A numeric totalquestions is accepted as well: 25 and "25" both display
                        // as 25.
                        tx_value5.setText(jObject.getString("totalquestions"));
                        tr_row5.addView(tx_value5);
                        tableLayout.addView(tr_row5);
                    }
                    else if (success == 2) {
                        // Code 2 shows a short toast and closes only this screen, returning to
                        // whatever opened it, without clearing the task.
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.notestfound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                        finish();
                    }
                    else if (success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        // A session the server rejects is handled the same way onCreate handles a
                        // missing one: the task is cleared first, then login opens.
                        finishAffinity();
                        startActivity(new Intent(IgniteTestIntroActivity.this, LoginActivity.class));
                    } else {
                        // Any other code, such as 0, shows the general error and leaves the screen
                        // open with the table empty.
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Also reached when the body is not JSON at all, e.g. an HTML error page,
                    // since the JSONObject constructor throws before any row is built.
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                requestQueue.stop();
                // Timeouts and missing connectivity produce their own message. Any other VolleyError
                // shows a general error and leaves the table empty.
                if (error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                } else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley encodes this map into the POST body as URL-encoded name-value pairs,
                // which matches the Content-Type header set below.
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("testid", testid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map<String, String> headers = new HashMap<>();
                // Overriding getHeaders supplies this request's whole header map, and the form
                // Content-Type declared here agrees with the body Volley builds from getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // 15 s timeout, no retries
        int socketTimeout = 15000;
        // With a retry count of 0 the backoff multiplier never applies, so a slow server produces
        // a single TimeoutError after 15000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        // The request is asynchronous: this method returns at once, and Volley later runs one of
        // the listeners on the main thread.
        requestQueue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared title bar menu, and returning true makes it visible.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_home:
                finishAffinity();
                // Home always opens ParentsHomeActivity from this screen, with no role check,
                // after clearing the task, and passes only apikey.
                intent = new Intent(IgniteTestIntroActivity.this, ParentsHomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
                // break, not return, so this case also falls through to
                // super.onOptionsItemSelected, whose result becomes the method's return value.
                break;

            // The action bar up arrow enabled in onCreate closes this screen and reports the item
            // as handled.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
