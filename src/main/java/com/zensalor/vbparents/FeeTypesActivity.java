/*
 * Loads an institute's fee types into an autocomplete box, shows the details of the one entered,
 * and opens an editor for it. onCreate checks the session and the stored access list before
 * calling dbFeeTypes. onViewDetails clears the details, hides the update button and calls
 * dbFeeTypeDetails, which sends the box's current text and, on success, stores the server's
 * feetypename and shows the button again. onUpdateFeeType hands that stored name to
 * AddUpdateFeeTypeActivity, so it only acts on a name the server confirmed. Both requests use one
 * lazily built Volley queue that onDestroy stops, and both read the same reply code: 1 for
 * success, 999 for an expired session that returns to login, anything else a general error.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeeTypesActivity extends AppCompatActivity {
    String userid="";
    String apikey="";
    String instituteid;
    String restapipath;
    Intent inIntent;
    /**
     * Starts empty and is replaced wholesale by each successful list load; it backs the
     * autocomplete adapter.
     */
    String[] feetypenames=new String[0];
    /**
     * Holds the name from the last successful details reply, not the typed text; it stays "" until
     * a details call succeeds.
     */
    String feetypename="";
    private RequestQueue requestQueue;
    /**
     * Built on first use and shared by both requests; onDestroy sets it back to null, so a later
     * call would build a new queue.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        return requestQueue;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
// Fields read from the intent and preferences below are later captured by the request callbacks
// and getParams, so they must be set before dbFeeTypes runs.
super.onCreate(savedInstanceState);
setContentView(R.layout.activity_fee_types);
        setTitle(getString(R.string.feetypestitle));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        inIntent=getIntent();
apikey=inIntent.getStringExtra("apikey");

        final SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);

        userid = sharedPreferences.getString("userid", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        restapipath = sharedPreferences.getString("restapipath", null);

        // The session counts as invalid when no userid is stored or the apikey passed in is missing
        // or empty. The user is then sent to login with the task cleared.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        try
        {
            List<String> accessible = new ArrayList<String>();

            // A malformed list, or an entry missing "configvalue", throws into the catch below and
            // closes the screen as not authorized.
            JSONArray activityaccesslist = new JSONArray(sharedPreferences.getString("activityaccesslist", null));

            for (int i=0; i< activityaccesslist.length(); i++)
            {
                JSONObject c = activityaccesslist.getJSONObject(i);
                String activity=c.getString("configvalue");
                accessible.add(activity);
            }
            // Access needs an entry whose configvalue equals "FeeTypesActivity", the simple class
            // name.
            if(!accessible.contains(this.getClass().getSimpleName()))
            {
                new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//prevent from keyboard autoshow

        // The list is requested only after both checks pass, since each failing path returns
        // first.
        dbFeeTypes();
    }
    /**
     * Clearing the text and hiding the button before fetching means that if the request fails
     * nothing from a previous fee type is left on screen, and update cannot be tapped with its
     * stale name.
     */
    public void onViewDetails(View view)
    {
        ((TextView)findViewById(R.id.textViewFeeTypeDetails)).setText("");
        findViewById(R.id.buttonUpdateFeeType).setVisibility(View.INVISIBLE);
        dbFeeTypeDetails();
    }
    /**
     * Resets the details area so that on return the user must fetch details again before updating;
     * feetypename itself keeps its last value.
     */
    public void onUpdateFeeType(View view)
    {
        ((TextView)findViewById(R.id.textViewFeeTypeDetails)).setText("");
        findViewById(R.id.buttonUpdateFeeType).setVisibility(View.INVISIBLE);
        Intent intent = new Intent(this, AddUpdateFeeTypeActivity.class);
        intent.putExtra("apikey", apikey);
        intent.putExtra("feetypename", feetypename);
        startActivity(intent);
    }
    /**
     * Posts userid, apikey and instituteid and fills the autocomplete box with the returned fee
     * type names. The progress dialog is dismissed first in both the success and the error
     * listener, so it closes whatever the outcome.
     */
    public void dbFeeTypes() {
        final ProgressDialog progressDialog = new ProgressDialog(FeeTypesActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        RequestQueue queue = getRequestQueue();
        StringRequest strRequest = new StringRequest(Request.Method.POST, restapipath + "fees/getFeeTypes_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // Views are looked up inside the callback, which Volley delivers on the
                        // main thread, so touching them here is allowed.
                        final AutoCompleteTextView autoCompleteTextView=(AutoCompleteTextView)findViewById(R.id.txtViewFeeTypes);

                        ImageView imageView=(ImageView)findViewById(R.id.imgFeeTypesArrow);
                        List<String> feetypenameslist = new ArrayList<String>();


                        try {

                            JSONObject feeTypesListResponseObject = new JSONObject(response.toString());
                            int success = feeTypesListResponseObject.getInt("success");
                            // success 1 expects a "feetypeslist" array of objects, each with a
                            // "feetypename"; an empty array leaves an empty dropdown with no
                            // message.
                            if (success == 1) {
                                JSONArray feeTypesListArray = feeTypesListResponseObject.getJSONArray("feetypeslist");
                                for (int i = 0; i < feeTypesListArray.length(); i++) {
                                    JSONObject feeTypesListObject = feeTypesListArray.getJSONObject(i);
                                    feetypenameslist.add(feeTypesListObject.getString("feetypename"));
                                }

                                // The presized array lets toArray fill it in place; for example
                                // two names give a length-2 array in server order.
                                feetypenames = new String[feetypenameslist.size()];
                                feetypenames= feetypenameslist.toArray(feetypenames);

                                autoCompleteTextView.setAdapter(new ArrayAdapter(getApplicationContext(), R.layout.layout_autocomplete, feetypenames));

                                // The arrow gets its listener only after a successful load, so
                                // until then tapping it opens no dropdown.
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        autoCompleteTextView.showDropDown();
                                    }
                                });
                            } else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(FeeTypesActivity.this, LoginActivity.class));
                            } else
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Timeout and no-connection errors show their own message. Any other Volley error
                // shows a general error.
                if (error instanceof TimeoutError)
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                else if (error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {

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
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // A 15000 ms timeout with 0 retries gives one attempt: a reply slower than 15 seconds
        // becomes a TimeoutError and shows the unstable connection message.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strRequest);
    }
    /**
     * Fetches one fee type by the name in the autocomplete box. On success it shows a two-part
     * summary (the fee type label and name, a blank line, then the fee amount label and amount)
     * and makes the update button visible.
     */
    public void dbFeeTypeDetails() {
        final ProgressDialog progressDialog = new ProgressDialog(FeeTypesActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        RequestQueue queue = getRequestQueue();
        StringRequest strRequest = new StringRequest(Request.Method.POST, restapipath + "fees/getFeeTypeDetails_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        final TextView textViewFeeTypeDetails=(TextView)findViewById(R.id.textViewFeeTypeDetails);


                        try {

                            JSONObject feeTypeDetailsResponseObject = new JSONObject(response.toString());
                            int success = feeTypeDetailsResponseObject.getInt("success");
                            if (success == 1) {

                                // Keeping the server's spelling rather than the typed text is what
                                // onUpdateFeeType later sends to the editor.
                                feetypename=feeTypeDetailsResponseObject.getString("feetypename");
                                textViewFeeTypeDetails.setText(getString(R.string.feetype)+": "+ feetypename+"\n\n"+getString(R.string.feeamount)+": "+ feeTypeDetailsResponseObject.getString("feeamount"));
                                findViewById(R.id.buttonUpdateFeeType).setVisibility(View.VISIBLE);
                            } else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(FeeTypesActivity.this, LoginActivity.class));
                            } else
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if (error instanceof TimeoutError)
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                else if (error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Read when Volley builds the body, so it sends whatever text the box holds at
                // that moment, which need not be one of the listed names; the server decides
                // whether it matches.
                AutoCompleteTextView autoCompleteTextViewFeeTypes=(AutoCompleteTextView)findViewById(R.id.txtViewFeeTypes);
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("feetypename",autoCompleteTextViewFeeTypes.getText().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // Same single 15-second attempt as the list request.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strRequest);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater=getMenuInflater();
        menuInflater.inflate(R.menu.titlebar_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // This screen always returns to HomeActivity, whatever the role; clearing the task
            // first keeps Back from reopening it, and after break the item still reaches the
            // superclass.
            case R.id.action_home:
                finishAffinity();
                Intent intent = new Intent(this, HomeActivity.class);

                intent.putExtra("apikey", apikey);
                startActivity(intent);
                break;
            // The up arrow just closes this screen.
            case android.R.id.home:
                this.finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }
}
