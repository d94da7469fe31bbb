/*
 * Shows one exam question at a time, fetched from a REST endpoint, and lets the user answer it
 * with typed text and up to two camera photos sent as Base64 JPEG strings. onCreate checks the
 * session and the activity access list held in the "Login" preferences, then loads the first
 * question with questionid still 0. The previous and next handlers set goBack and call
 * dbGetNextExamQuestion, which posts the current questionid and replaces it with the id the server
 * returns, so each move is relative to the last question shown. Camera results fill answerpage1
 * and answerpage2, and dbSubmitExamQuestion posts them with the text for the current questionid.
 * Both requests share one Volley queue that is created on first use and stopped in onDestroy.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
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
import com.github.chrisbanes.photoview.PhotoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state for the question on screen in its fields, and all network callbacks update the
 * views directly on this activity.
 */
public class IgniteExamQuestionActivity extends AppCompatActivity {

    /**
     * Session values are read from the "Login" preferences in onCreate. restapipath is the prefix
     * for each endpoint name, and igniteexamimagespath gets the question id appended to form the
     * question image URL.
     */
    String userid = "", username = "", instituteid, restapipath, igniteexamimagespath;
    /**
     * Comes from the launching intent rather than the preferences. It is sent with every request
     * and is passed on when the home screen is opened.
     */
    String     apikey="";

    /**
     * Taken from the intent and shown in the title. Of the two requests, only the get-next request
     * sends it.
     */
    String examid;

    /**
     * Id of the question on screen. It is 0 before the first load, and the response handler uses
     * that to detect the first page. Each successful load overwrites it, and it is sent both as
     * the reference point for the next previous/next request and as the target of a submit.
     */
    int questionid = 0;

    /**
     * Base64 JPEG text of each answer photo, or empty when no photo was taken. Both are cleared on
     * delete and whenever a new question loads, so a photo never carries over to another question.
     */
    String answerpage1 = "", answerpage2 = "";

    /**
     * Base URL for stored answer photos. The response id followed by "-1" or "-2" is appended to
     * it.
     */
    String igniteexamresponseimagespath;

    /**
     * Content URI the camera app writes its photo into. Both page buttons share it, so it only
     * holds the latest capture, which onActivityResult reads back.
     */
    Uri image_uri;
    public static final int CAMERA_REQUEST_CODE_PAGE1 = 102, CAMERA_REQUEST_CODE_PAGE2 = 103;

    /**
     * True when the last move was backward. getParams reads it to add the "goback" field, and the
     * response handler reads it to decide which navigation button may be hidden.
     */
    Boolean goBack = false;

    /**
     * Created lazily by getRequestQueue, then stopped and set back to null in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignite_exam_question);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        apikey = intent.getStringExtra("apikey");
        examid = intent.getStringExtra("examid");

        setTitle(getString(R.string.examid) + " " + examid);

        SharedPreferences loginPrefs = getSharedPreferences("Login", MODE_PRIVATE);
        userid = loginPrefs.getString("userid", null);
        username = loginPrefs.getString("username", null);
        instituteid = loginPrefs.getString("instituteid", null);

        restapipath = loginPrefs.getString("restapipath", null);

        igniteexamimagespath = loginPrefs.getString("igniteexamimagespath", null);
        igniteexamresponseimagespath = loginPrefs.getString("igniteexamresponseimagespath", null);

        // A missing userid or a missing or empty apikey sends the user back to login with the task
        // cleared.
        if (userid == null || apikey == null || "".equals(apikey)) {
            CustomToast customtoast = new CustomToast();
            customtoast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

            // finishAffinity closes this activity and those below it in the task before login
            // starts, so back cannot return to the exam screen.
            finishAffinity();

            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        // The access list is a JSON array of objects whose "configvalue" fields name activities.
        // This screen only stays open if its simple class name appears there, and any failure
        // while reading or parsing the list goes to the catch and is treated as not authorized.
        try {
            List<String> activityaccesslist = new ArrayList<String>();
            JSONArray jsonarray = new JSONArray(loginPrefs.getString("activityaccesslist", null));
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                activityaccesslist.add(jsonobject.getString("configvalue"));
            }
            if (!activityaccesslist.contains(this.getClass().getSimpleName())) {
                CustomToast customtoast = new CustomToast();
                customtoast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                finish();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CustomToast customtoast = new CustomToast();
            customtoast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

            finish();
            return;
        }

        // The first load runs with questionid 0 and goBack false.
        dbGetNextExamQuestion();

    }

    /**
     * Sets goBack so the request asks for the question before the current questionid.
     */
    public void onShowPrev(View v) {

        goBack = true;

        dbGetNextExamQuestion();


    }

    /**
     * Clears goBack so the request asks for the question after the current one.
     * dbSubmitExamQuestion also calls this after a successful submit when the next button is
     * visible.
     */
    public void onShowNext(View v) {

        goBack = false;


        dbGetNextExamQuestion();

    }

    /**
     * Makes no request. It only drops the photos and text held on screen and restores the controls
     * for entering a new answer, including re-enabling a text field that was locked for an
     * answered question.
     */
    public void onDeleteAnswer(View v) {
        answerpage1 = "";
        answerpage2 = "";
        findViewById(R.id.buttonSubmitAnswer).setVisibility(View.VISIBLE);

        ((EditText) findViewById(R.id.editTxtResponseText)).setText("");
        ((EditText) findViewById(R.id.editTxtResponseText)).setEnabled(true);

        findViewById(R.id.buttonDeleteAnswer).setVisibility(View.GONE);

        ((PhotoView) findViewById(R.id.photoViewAnswer1)).setVisibility(View.GONE);
        ((PhotoView) findViewById(R.id.photoViewAnswer2)).setVisibility(View.GONE);

        findViewById(R.id.buttonTakePhoto1).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonTakePhoto2).setVisibility(View.VISIBLE);

    }

    /**
     * A submit needs at least a page 1 photo, a page 2 photo or non-blank text. For example, text
     * of two spaces with no photos trims to "" and shows the error toast without any dialog.
     * Otherwise a confirmation dialog appears, and only its yes button sends the answer.
     */
    public void onSubmitAnswer(View v) {

        EditText editTxtResponseText = (EditText) findViewById(R.id.editTxtResponseText);

        if (answerpage1.equals("") && answerpage2.equals("") && editTxtResponseText.getText().toString().trim().equals("")) {
            CustomToast customtoast = new CustomToast();
            customtoast.showToast(getApplicationContext(), getString(R.string.submitatleastoneanswer), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);

        } else {


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.areyousure));

            // The dialog is not cancelable, so it closes only through yes or no.
            builder.setCancelable(false);

            builder.setPositiveButton(
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dbSubmitExamQuestion();
                        }
                    });

            builder.setNegativeButton(
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        // No just dismisses the dialog and sends nothing.
                        public void onClick(DialogInterface dialog, int id) {


                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }


    }


    /**
     * Inserts an empty MediaStore image entry to get a URI, then asks the camera app to write the
     * full-size photo there. The result comes back to onActivityResult under
     * CAMERA_REQUEST_CODE_PAGE1.
     */
    public void onTakePhotoPage1(View v) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Page 2");
        image_uri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent cameraintent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri);
        startActivityForResult(cameraintent, CAMERA_REQUEST_CODE_PAGE1);

    }

    /**
     * Works like the page 1 capture, but uses CAMERA_REQUEST_CODE_PAGE2 so the photo ends up in
     * answerpage2 and the second preview.
     */
    public void onTakePhotoPage2(View v) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Page 2");
        image_uri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent cameraintent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri);
        startActivityForResult(cameraintent, CAMERA_REQUEST_CODE_PAGE2);


    }


    /**
     * Only RESULT_OK is handled, so cancelling the camera leaves that page's earlier photo in
     * place. Each case reads the photo from image_uri and scales it so its longer side is at most
     * scaleto, keeping the aspect ratio. It then compresses the photo to JPEG, Base64-encodes it
     * into the page's field and shows the scaled bitmap as a preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap;
        int width, height;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // longest side of the uploaded photo is scaled down to this many pixels
        int scaleto = 800;

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAMERA_REQUEST_CODE_PAGE1:

                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), image_uri);

                        height = bitmap.getHeight();
                        width = bitmap.getWidth();

                        // Worked example: a 3000x4000 portrait photo has height greater than width
                        // and above 800, so width becomes (int)(3000 * 800 / 4000) = 600 and
                        // height becomes 800. A 600x400 photo keeps its size because neither side
                        // exceeds 800, and a square photo takes the width branch.
                        if (bitmap.getHeight() > bitmap.getWidth()) {
                            if (bitmap.getHeight() > scaleto) {
                                width = (int) (bitmap.getWidth() * ((double) scaleto / (double) bitmap.getHeight()));
                                height = scaleto;
                            }
                        } else {
                            if (bitmap.getWidth() > scaleto) {
                                height = (int) (bitmap.getHeight() * ((double) scaleto / (double) bitmap.getWidth()));
                                width = scaleto;
                            }
                        }

                        // The last argument turns on filtering, which smooths the downscaled
                        // image.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

                        // baos is created fresh on each call and only one case runs, so the stream
                        // holds just this image's JPEG bytes at quality 100.
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                        // Base64.DEFAULT wraps its output with line breaks. The string is sent
                        // unchanged as the answerpage1 form field.
                        answerpage1 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                        PhotoView photoViewAnswer1 = (PhotoView) findViewById(R.id.photoViewAnswer1);

                        photoViewAnswer1.setVisibility(View.VISIBLE);

                        photoViewAnswer1.setImageBitmap(scaledBitmap);


                    } catch (IOException e) {
                        // If the read fails, answerpage1 keeps its earlier value and no new
                        // preview appears.
                        e.printStackTrace();
                    }
                    break;
                case CAMERA_REQUEST_CODE_PAGE2:
                    try {
                        // Uses the same scaling as page 1. A 4000x3000 landscape photo, for
                        // example, becomes 800x600.
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), image_uri);

                        height = bitmap.getHeight();
                        width = bitmap.getWidth();

                        if (bitmap.getHeight() > bitmap.getWidth()) {
                            if (bitmap.getHeight() > scaleto) {
                                width = (int) (bitmap.getWidth() * ((double) scaleto / (double) bitmap.getHeight()));
                                height = scaleto;
                            }
                        } else {
                            if (bitmap.getWidth() > scaleto) {
                                height = (int) (bitmap.getHeight() * ((double) scaleto / (double) bitmap.getWidth()));
                                width = scaleto;
                            }
                        }

                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                        answerpage2 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                        PhotoView photoViewAnswer2 = (PhotoView) findViewById(R.id.photoViewAnswer2);

                        photoViewAnswer2.setVisibility(View.VISIBLE);

                        photoViewAnswer2.setImageBitmap(scaledBitmap);


                    } catch (IOException e) {
                        // If the read fails, answerpage2 keeps its earlier value and no new
                        // preview appears.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }


    /**
     * Asks the server for the question after questionid, or before it when goBack is set. Success
     * code 1 shows a question, 2 means nothing to show, 6 means the exam is inactive, and 999
     * means the session is invalid. Any other code shows a fatal error toast. Among network
     * errors, timeouts and lost connections get their own toast; other errors show the fatal error
     * toast.
     */
    public void dbGetNextExamQuestion() {

        // Both the response and error listeners dismiss the progress dialog.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // Instantiate the RequestQueue.
        RequestQueue queue = getRequestQueue();
        String url = restapipath + "ignite/getNextExamQuestion_v1.php";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            if (jsonObject.getInt("success") == 1) {

                                // Resets the question, answer and button views before they are
                                // filled from this response, so nothing from the previous question
                                // stays visible.
                                findViewById(R.id.photoViewQuestion).setVisibility(View.GONE);
                                ((TextView) findViewById(R.id.txtViewQuestion)).setText("");
                                findViewById(R.id.buttonSubmitAnswer).setVisibility(View.VISIBLE);

                                answerpage1 = "";
                                answerpage2 = "";

                                findViewById(R.id.photoViewAnswer1).setVisibility(View.GONE);
                                findViewById(R.id.photoViewAnswer2).setVisibility(View.GONE);

                                ((EditText) findViewById(R.id.editTxtResponseText)).setText("");

                                findViewById(R.id.buttonDeleteAnswer).setVisibility(View.VISIBLE);

                                findViewById(R.id.buttonTakePhoto1).setVisibility(View.VISIBLE);
                                findViewById(R.id.buttonTakePhoto2).setVisibility(View.VISIBLE);


                                // The navigation logic only compares this value with 2 (or, on the
                                // first load, checks whether it is below 2).
                                int nextavailable = jsonObject.getInt("nextavailable");

                                // On the first load, both navigation buttons are removed when
                                // nextavailable is below 2; otherwise they keep their layout
                                // visibility. For example, nextavailable 1 on the first load
                                // leaves no navigation at all.
                                if (questionid == 0) {
                                    if (nextavailable < 2) {
                                        findViewById(R.id.buttonShowPrev).setVisibility(View.GONE);
                                        findViewById(R.id.buttonShowNext).setVisibility(View.GONE);
                                    }
                                }

                                // On later loads, both buttons are shown first, and then only the
                                // button pointing in the direction just travelled depends on
                                // nextavailable. For example, with goBack true and nextavailable
                                // 1, previous becomes INVISIBLE (its space is kept) and next stays
                                // visible.
                                if (questionid != 0) {
                                    findViewById(R.id.buttonShowPrev).setVisibility(View.VISIBLE);
                                    findViewById(R.id.buttonShowNext).setVisibility(View.VISIBLE);
                                    if (!goBack) {
                                        if (nextavailable == 2) {
                                            findViewById(R.id.buttonShowNext).setVisibility(View.VISIBLE);
                                        } else {
                                            findViewById(R.id.buttonShowNext).setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        if (nextavailable == 2) {
                                            findViewById(R.id.buttonShowPrev).setVisibility(View.VISIBLE);
                                        } else {
                                            findViewById(R.id.buttonShowPrev).setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }

                                // questionid is updated only after the navigation checks, because
                                // those checks rely on the old value being 0 to recognize the
                                // first load.
                                questionid = jsonObject.getInt("questionid");

                                int img = jsonObject.getInt("img");

                                String maxmarks = jsonObject.getString("maxmarks");
                                String questiontext = jsonObject.getString("questiontext");

                                PhotoView photoViewQuestion = (PhotoView) findViewById(R.id.photoViewQuestion);

                                // An img value of 1 loads the question picture from
                                // igniteexamimagespath plus the new questionid; any other value
                                // hides the picture.
                                if (img == 1) {

                                    photoViewQuestion.setVisibility(View.VISIBLE);

                                    Glide.with(IgniteExamQuestionActivity.this).load(igniteexamimagespath + questionid)
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .placeholder(R.drawable.loading)
                                            .error(R.drawable.ic_error_24dp)
                                            .into(photoViewQuestion);

                                } else {
                                    photoViewQuestion.setVisibility(View.GONE);
                                }

                                ((TextView) findViewById(R.id.txtViewQuestion)).setText(questiontext);

                                ((TextView) findViewById(R.id.txtViewMaxMarks)).setText(getString(R.string.maxmarks, maxmarks));


                                // answerimg gives the number of stored answer photos. If it is
                                // positive or responsetext is non-empty, the question counts as
                                // answered: the text field is locked, submit and both camera
                                // buttons are hidden, and delete is shown. A value of 1 loads only
                                // the "-1" image, while 2 or more loads both.
                                int responseid = jsonObject.getInt("responseid");

                                int answerimg = jsonObject.getInt("answerimg");
                                String responsetext = jsonObject.getString("responsetext");

                                if (answerimg > 0 || !responsetext.equals("")) {

                                    ((EditText) findViewById(R.id.editTxtResponseText)).setEnabled(false);

                                    findViewById(R.id.buttonSubmitAnswer).setVisibility(View.GONE);

                                    findViewById(R.id.buttonDeleteAnswer).setVisibility(View.VISIBLE);

                                    findViewById(R.id.buttonTakePhoto1).setVisibility(View.GONE);
                                    findViewById(R.id.buttonTakePhoto2).setVisibility(View.GONE);

                                    if (answerimg > 0) {
                                        PhotoView photoViewAnswer1 = (PhotoView) findViewById(R.id.photoViewAnswer1);

                                        photoViewAnswer1.setVisibility(View.VISIBLE);

                                        Glide.with(IgniteExamQuestionActivity.this).load(igniteexamresponseimagespath + String.valueOf(responseid) + "-1")
                                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                .placeholder(R.drawable.loading)
                                                .error(R.drawable.ic_error_24dp)
                                                .into(photoViewAnswer1);

                                    }

                                    if (answerimg > 1) {

                                        PhotoView photoViewAnswer2 = (PhotoView) findViewById(R.id.photoViewAnswer2);

                                        photoViewAnswer2.setVisibility(View.VISIBLE);

                                        Glide.with(IgniteExamQuestionActivity.this).load(igniteexamresponseimagespath + String.valueOf(responseid) + "-2")
                                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                .placeholder(R.drawable.loading)
                                                .error(R.drawable.ic_error_24dp)
                                                .into(photoViewAnswer2);


                                    }

                                } else {
                                    ((EditText) findViewById(R.id.editTxtResponseText)).setEnabled(true);
                                    // Delete was made visible during the reset above and is hidden
                                    // again here when no stored answer exists.
                                    findViewById(R.id.buttonDeleteAnswer).setVisibility(View.GONE);
                                }

                                ((EditText) findViewById(R.id.editTxtResponseText)).setText(responsetext);


                            } else if (jsonObject.getInt("success") == 2) {
                                // Hides the whole content layout but keeps the activity open, so
                                // only the toast and navigation back remain.
                                findViewById(R.id.linearLayoutParent).setVisibility(View.GONE);

                                CustomToast customtoast = new CustomToast();
                                customtoast.showToast(getApplicationContext(), getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                            } else if (jsonObject.getInt("success") == 6) {

                                CustomToast customtoast = new CustomToast();
                                customtoast.showToast(getApplicationContext(), getString(R.string.inactiveexam), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);

                                // An inactive exam closes this screen and returns to the one below
                                // it.
                                finish();
                            } else if (jsonObject.getInt("success") == 999) {
                                CustomToast customtoast = new CustomToast();
                                customtoast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                                finishAffinity();

                                startActivity(new Intent(IgniteExamQuestionActivity.this, LoginActivity.class));
                            } else {

                                CustomToast customtoast = new CustomToast();
                                customtoast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception ex) {
                            // Any unparsable body or missing key ends here with the fatal error
                            // toast.
                            ex.printStackTrace();
                            CustomToast customtoast = new CustomToast();
                            customtoast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Each branch only picks the toast text, and none of them retries or changes the
                // screen state.
                if (error instanceof TimeoutError) {
                    CustomToast customtoast = new CustomToast();
                    customtoast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                }
                else if (error instanceof NoConnectionError) {
                    CustomToast customtoast = new CustomToast();
                    customtoast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    CustomToast customtoast = new CustomToast();
                    customtoast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("examid", examid);
                params.put("questionid", questionid + "");
                if (goBack)
                    params.put("goback", "yes");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Declares the body as URL-encoded form fields, matching the map returned by
                // getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // Uses a 15 second timeout with zero retries, so a slow server produces a single
        // TimeoutError and the unstable-connection toast.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);

    }

    /**
     * Posts the current questionid with both photo strings and the trimmed text. On success, it
     * moves to the next question when the next button is visible. Otherwise it puts the screen
     * into the same locked answered state that dbGetNextExamQuestion uses for a stored answer.
     * Code 999 sends the user to login, and any other code shows the fatal error toast.
     */
    public void dbSubmitExamQuestion() {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // Instantiate the RequestQueue.
        RequestQueue queue = getRequestQueue();
        String url = restapipath + "ignite/submitExamQuestion_v1.php";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            if (jsonObject.getInt("success") == 1) {

                                CustomToast customtoast = new CustomToast();
                                customtoast.showToast(getApplicationContext(), getString(R.string.answersubmitted), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);

                                // Only VISIBLE counts here. A next button that is INVISIBLE or
                                // GONE keeps the user on the question just answered.
                                if (findViewById(R.id.buttonShowNext).getVisibility() == View.VISIBLE) {
                                    onShowNext(findViewById(R.id.buttonShowNext));
                                } else {

                                    ((EditText) findViewById(R.id.editTxtResponseText)).setEnabled(false);

                                    findViewById(R.id.buttonSubmitAnswer).setVisibility(View.GONE);

                                    findViewById(R.id.buttonDeleteAnswer).setVisibility(View.VISIBLE);

                                    findViewById(R.id.buttonTakePhoto1).setVisibility(View.GONE);
                                    findViewById(R.id.buttonTakePhoto2).setVisibility(View.GONE);


                                }


                            } else if (jsonObject.getInt("success") == 999) {
                                CustomToast customtoast = new CustomToast();
                                customtoast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                                finishAffinity();

                                startActivity(new Intent(IgniteExamQuestionActivity.this, LoginActivity.class));
                            } else {

                                CustomToast customtoast = new CustomToast();
                                customtoast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            CustomToast customtoast = new CustomToast();
                            customtoast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if (error instanceof TimeoutError) {
                    CustomToast customtoast = new CustomToast();
                    customtoast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                }
                else if (error instanceof NoConnectionError) {
                    CustomToast customtoast = new CustomToast();
                    customtoast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    CustomToast customtoast = new CustomToast();
                    customtoast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);

                // This request has no examid field, so the question is identified only by
                // questionid.
                params.put("questionid", questionid + "");
                // Empty strings are sent for pages without a photo.
                params.put("answerpage1", answerpage1);
                params.put("answerpage2", answerpage2);

                // The text is read from the field and trimmed when Volley builds the body, not
                // when the submit was confirmed.
                params.put("responsetext", ((EditText) findViewById(R.id.editTxtResponseText)).getText().toString().trim());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);

    }

    /**
     * Creates the queue on first use and reuses it after that, so both requests share its
     * dispatchers.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /**
     * Stops the dispatchers and drops the reference, so a later getRequestQueue call would build a
     * fresh queue.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    /**
     * The up arrow just finishes this screen. The home action clears the task and opens
     * ParentsHomeActivity with the apikey, then breaks out and falls through to the superclass
     * call for the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent intent = new Intent(this,ParentsHomeActivity.class);
                intent.putExtra("apikey",apikey);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
