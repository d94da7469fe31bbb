/*
 * Shows upcoming birthdays fetched from the server as a column of coloured cards. onCreate first
 * checks the session, then requires this class's simple name in the saved access list, and only
 * then calls dbBirthdays. dbBirthdays posts userid, apikey and instituteid as a form to the
 * birthdays endpoint under restapipath; the response listener turns each array entry into a card
 * whose text opens TeacherDetailsActivity for that entry's teacherid. The progress dialog and the
 * request queue live only for that one request, and both listeners dismiss and stop them.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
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

public class BirthdaysActivity extends AppCompatActivity {

    Intent inIntent;
    String userid = "";
    String apikey = "";
    /**
     * instituteid and restapipath come from the "Login" preferences and are read by dbBirthdays
     * for the request body and URL.
     */
    String instituteid,  restapipath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birthdays);
        setTitle(getString(R.string.birthdaystitle));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
        userid = pref.getString("userid", null);
        instituteid = pref.getString("instituteid", null);
        restapipath = pref.getString("restapipath", null);

        // A null user id, or a null or empty key, ends the session: the task is cleared and login
        // opens, and returning here keeps dbBirthdays from running.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent restart = new Intent(this, LoginActivity.class);
            startActivity(restart);
            return;
        }

        //Activity Permission
        try {
            ArrayList<String> activityaccesslist = new ArrayList<>();
            // Each entry of the stored JSON array supplies its configvalue string; a missing value
            // or malformed JSON throws and falls into the catch below, which denies access.
            JSONArray jsonArray = new JSONArray(pref.getString("activityaccesslist", null));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String string = jsonObject.getString("configvalue");
                activityaccesslist.add(string);
            }
            // getSimpleName gives "BirthdaysActivity" and the match is exact, so a renamed class
            // would need a matching entry in the list.
            if (!activityaccesslist.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                // finish without finishAffinity closes only this screen and leaves the session and
                // earlier screens in place.
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }


        dbBirthdays();
    }

    public void dbBirthdays() {

        final ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(BirthdaysActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // A new queue is created for each call; stopping it in the listeners ends its threads once
        // the single response has arrived.
        RequestQueue queue = Volley.newRequestQueue(BirthdaysActivity.this);
        // No separator is added, so restapipath must already end with one for the path to join
        // correctly.
        StringRequest sr = new StringRequest(Request.Method.POST, restapipath + "teachers/getBirthdays_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();
                        queue.stop();
                        try {
                            // A missing or non-numeric success field throws here and lands in the
                            // catch below.
                            JSONObject jsonObject = new JSONObject(response.toString());
                            int success = jsonObject.getInt("success");
                            // Codes: 1 means the data is present, 2 means there are no birthdays,
                            // 999 means the session was rejected, and anything else is a server
                            // failure. A malformed body lands in the catch and shows the general
                            // error.
                            if (success == 1) {

                                Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
                                // Nine colours are used in turn by card position.
                                String[] colorarray = new String[]{"#E9573F", "#F68B42", "#8CC152", "#4A89DC", "#967ADC", "#37BC9B", "#3BAFDA", "#D770AD", "#DA4453"};
                                // A body with success 1 but no birthdays array throws here and
                                // shows the general error.
                                final JSONArray birthdays = jsonObject.getJSONArray("birthdays");
                                LinearLayout llBirthdays = findViewById(R.id.llBirthdays);

                                for (int i = 0; i < birthdays.length(); i++) {
                                    CardView cardView = new CardView(getApplicationContext());
                                    // Read into a final local per entry so each card's listener
                                    // opens its own teacher; an entry without teacherid throws and
                                    // stops the loop, keeping the cards added before it.
                                    final String teacherid = birthdays.getJSONObject(i).getString("teacherid");

                                    // One params object is shared by the card and its text;
                                    // setMargins and the radius, elevation and padding values
                                    // below are in pixels, not density-independent units.
                                    LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layoutparams.setMargins(20, 20, 20, 20);
                                    cardView.setLayoutParams(layoutparams);
                                    cardView.setRadius(25);
                                    cardView.setCardElevation(10);
                                    cardView.setContentPadding(15, 15, 15, 15);

                                    // The colour index wraps with the entry index: the tenth
                                    // entry, i = 9, gets 9 % 9 = 0 and reuses "#E9573F", and i =
                                    // 10 gets "#F68B42".
                                    int cardbackgroundcolor = i % colorarray.length;
                                    String cardcolur = colorarray[cardbackgroundcolor];
                                    cardView.setCardBackgroundColor(Color.parseColor(cardcolur));

                                    TextView textView = new TextView(getApplicationContext());
                                    textView.setLayoutParams(layoutparams);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                    textView.setText(birthdays.getJSONObject(i).getString("upcomingbirthdays"));
                                    textView.setTextColor(Color.WHITE);
                                    // Links are drawn white like the text, so detected links show
                                    // in the same colour as the rest.
                                    textView.setLinkTextColor(Color.WHITE);
                                    textView.setTypeface(typeface, Typeface.BOLD);
                                    // Linkify.ALL turns web addresses, email addresses and phone
                                    // numbers in the text into tappable links.
                                    Linkify.addLinks(textView, Linkify.ALL);
                                    textView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(BirthdaysActivity.this, TeacherDetailsActivity.class);
                                            intent.putExtra("apikey", apikey);
                                            intent.putExtra("teacherid", teacherid);
                                            startActivity(intent);
                                        }
                                    });

                                    cardView.addView(textView);
                                    // Nothing clears llBirthdays first, so another call to
                                    // dbBirthdays would add a second set of cards after the first.
                                    llBirthdays.addView(cardView);
                                }

                            } else if (success == 2) {
                                // No cards are built, so the list stays empty with a short
                                // informational toast.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.nobirthdays), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                            } else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                // A rejected session clears the task and returns to login, as in
                                // onCreate.
                                finishAffinity();
                                Intent restart = new Intent(BirthdaysActivity.this, LoginActivity.class);
                                startActivity(restart);
                            } else {
                                // Any other code, including a negative one, shows the general
                                // error and keeps the screen open.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is dismissed before finish may close the screen.
                progressDialog.dismiss();
                queue.stop();
                // A timeout or missing connection closes this screen. Other Volley errors show the
                // general error and leave the screen open and empty.
                if (error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    finish();
                }
                else if (error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    finish();
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // These three values form the URL-encoded POST body; the header below declares
                // that encoding.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // A 15000 ms socket timeout with 0 retries means one attempt, so a server slower than
        // about 15 seconds gives a TimeoutError and the screen closes.
        sr.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up only finishes, returning to whatever launched this screen.
            finish();
            return true;
        }else if (id == R.id.action_home) {
            // The home item clears the task and opens HomeActivity with the key, then falls
            // through to the superclass result.
            finishAffinity();
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("apikey", apikey);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

}
