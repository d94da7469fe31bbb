/*
 * Runs a test one question at a time. onCreate checks the stored login and the screen-access list,
 * records the start time and asks the server for the first question. Each server reply either
 * fills in the question text, an optional image and a radio group of answer options, or closes the
 * screen for a status code. onSubmitAnswer asks the user to confirm, then posts the chosen answer
 * through the same request method, and the reply to that post brings the next question. The fields
 * questionid and answerid carry the current question and the chosen option between replies and
 * request bodies.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class IgniteQuestionActivity extends AppCompatActivity {
    Intent inIntent;
    String userid = "", instituteid, apikey = "", testid;
    String restapipath, ignitetestimagespath;
    /**
     * questionid and answerid start at 0, so the first request posts 0 for both. answerid goes
     * back to 0 for each new question and is set only by clicking an option. img holds the
     * server's image flag, where 1 means show the picture.
     */
    int questionid = 0, answerid = 0, img;
    /**
     * Set once in onCreate and never reset per question, so every timetaken value counts from when
     * the screen opened.
     */
    Date startTime;
    /**
     * Created on the first request and reused after that; onDestroy stops it.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignite_question);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        testid = inIntent.getStringExtra("testid");

        SharedPreferences preferences = this.getSharedPreferences("Login", MODE_PRIVATE);
        userid = preferences.getString("userid", null);
        instituteid = preferences.getString("instituteid", null);
        restapipath = preferences.getString("restapipath", null);
        ignitetestimagespath = preferences.getString("ignitetestimagespath", null);

        // A null or empty apikey ends the session; a null userid means there is no stored login.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        // The screen stays open only when the stored list parses and holds this class's simple
        // name. Any exception while parsing closes it as not authorized.
        try {
            final List<String> activityaccesslist = new ArrayList<String>();
            JSONArray jsonArray = new JSONArray(preferences.getString("activityaccesslist", null));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject accessEntry = jsonArray.getJSONObject(i);
                // An entry without a configvalue key throws, which sends control to the
                // not-authorized branch below.
                activityaccesslist.add(accessEntry.getString("configvalue"));
            }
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

        // Taken only after both checks pass, just before the first request, so time spent on a
        // rejected screen is never counted.
        startTime = Calendar.getInstance().getTime();

        // Uses the initial questionid and answerid of 0, so this first post answers nothing and
        // asks for a question.
        dbGetNextQuestion();

    }

    public void onSubmitAnswer(View view) {
        // answerid is 0 until the user clicks an option for the current question, so this blocks
        // empty submissions.
        if (answerid == 0) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.emptyanswer), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setMessage(getString(R.string.areyousure));
        build.setCancelable(false);
        build.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hidden until a new question or a failed request shows it again, which blocks a
                // second submit while the request is in flight.
                findViewById(R.id.buttonSubmitAnswer).setVisibility(View.GONE);
                dbGetNextQuestion();
            }
        });
        build.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        final AlertDialog dialog = build.create();
        dialog.show();
    }

    /**
     * Used both for the first load and for each submission. A modal progress dialog covers the
     * screen until either listener dismisses it. The server's reply decides whether a new question
     * is drawn or the screen closes.
     */
    public void dbGetNextQuestion() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "ignite/getNextQuestion_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject resObject = new JSONObject(response.toString());
                    // success selects the outcome: 1 draws a question; 4, 5, 6 and -10 close the
                    // screen with a message; 999 ends the session; any other value keeps the
                    // current question.
                    final int success = resObject.getInt("success");

                    if (success == 1) {
                        Typeface typeface = ResourcesCompat.getFont(IgniteQuestionActivity.this.getApplicationContext(), R.font.notosans);
                        String question;
                        int totalquestions = resObject.getInt("totalquestions"),
                                totalquestionsanswered = resObject.getInt("totalquestionsanswered");

                        // Overwritten here so the next submission names the question now on
                        // screen.
                        questionid = resObject.getInt("questionid");
                        img = resObject.getInt("img");
                        question = resObject.getString("questiontext");

                        setTitle(getString(R.string.questionid, questionid));

                        final JSONArray answersArrays = resObject.getJSONArray("answers");

                        RadioGroup radioGroupAnswers = (RadioGroup) findViewById(R.id.radioGroupAnswers);
                        // Old options are removed and answerid is cleared together, so a choice
                        // made for the previous question can never be posted for this one.
                        radioGroupAnswers.removeAllViews();
                        answerid = 0;
                        for (int i = 0; i < answersArrays.length(); i++) {
                            // Copied into a final local so each button's listener captures its own
                            // option id.
                            final int answeroptionid = answersArrays.getJSONObject(i).getInt("answerid");
                            RadioButton radioButton = new RadioButton(getApplicationContext());
                            radioButton.setText(answersArrays.getJSONObject(i).getString("answertext"));
                            radioButton.setTypeface(typeface);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(0, 20, 20, 20);
                            radioButton.setLayoutParams(layoutParams);
                            radioButton.setTextColor(Color.BLACK);
                            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            radioButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The chosen answer comes only from these click listeners, not
                                    // from the RadioGroup's checked id.
                                    answerid = answeroptionid;
                                }
                            });
                            radioGroupAnswers.addView(radioButton);
                        }

                        TextView txtViewQuestionOutOf = (TextView) findViewById(R.id.txtViewQuestionOutOf);
                        // Shows the position as answered plus one. With 3 answered out of 10, the
                        // arguments are 4 and 10.
                        txtViewQuestionOutOf.setText(getString(R.string.questionoutof, totalquestionsanswered + 1, totalquestions));

                        PhotoView photoViewQuestion = (PhotoView) findViewById(R.id.photoViewQuestion);

                        if (img == 1) {
                            photoViewQuestion.setVisibility(View.VISIBLE);
                            // The image URL is the stored path prefix followed by the question id,
                            // so question 42 loads the prefix plus "42".
                            Glide.with(IgniteQuestionActivity.this)
                                    .load(ignitetestimagespath + questionid)
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .placeholder(R.drawable.loading)
                                    .error(R.drawable.ic_error_24dp)
                                    .into(photoViewQuestion);
                        } else {
                            photoViewQuestion.setVisibility(View.GONE);
                        }

                        TextView textViewQuestion = (TextView) findViewById(R.id.txtViewQuestion);
                        textViewQuestion.setText(question);
                        findViewById(R.id.buttonSubmitAnswer).setVisibility(View.VISIBLE);

                    } else if (success == 4) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.testcomplete), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                        finish();
                    } else if (success == 5) { // Time is up
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.timeup), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                        finish();
                    } else if (success == 6) { // Test is inactive
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.inactivetest), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                        finish();
                    } else if (success == -10) { // Not enough questions
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.notenoughquestions), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                        finish();
                    } else if (success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        // Clears every activity in the task before opening login, the same way
                        // onCreate handles a missing session.
                        finishAffinity();
                        startActivity(new Intent(IgniteQuestionActivity.this, LoginActivity.class));
                    } else {
                        // The current question stays on screen and submit comes back. answerid is
                        // unchanged, so confirming again resends the same answer.
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        findViewById(R.id.buttonSubmitAnswer).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    findViewById(R.id.buttonSubmitAnswer).setVisibility(View.VISIBLE);
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure dismisses the dialog and shows submit again. Only the toast text
                // differs, chosen by the error's class.
                progressDialog.dismiss();
                findViewById(R.id.buttonSubmitAnswer).setVisibility(View.VISIBLE);
                if (error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                } else if (error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                } else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Date valueDate = Calendar.getInstance().getTime();
                // The millisecond difference is narrowed to int before the division. For example,
                // 95,400 ms gives 95 seconds.
                int timetaken =  (int) (valueDate.getTime() - startTime.getTime()) / 1000;
                // Built from the fields as they are when the request body is made, so questionid
                // and answerid are those of the question being answered.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("testid", testid);
                params.put("questionid", "" + questionid);
                params.put("answerid", "" + answerid);
                params.put("timetaken", "" + timetaken);
                return params;
            }

            // Sets the form content type for the key-value body that getParams returns.
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // A 15-second timeout with 0 retries, so each request is sent once and a slow server
        // reaches the TimeoutError branch.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(15), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers when the screen goes away; the queue is null if onCreate
        // returned before the first request.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow closes only this screen. action_home clears the task, opens the parents'
        // home screen with the same apikey, and then falls through to the superclass call.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent intent = new Intent(this, ParentsHomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
