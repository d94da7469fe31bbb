/*
 * Runs a camera QR scanner that marks the logged-in student present. The Mobile Vision detector
 * hands each new code to onProceed, which cuts fixed-position fields out of the text, and
 * dbMarkPresentViaQR posts them with the session values to the attendance endpoint. Session data
 * comes from the launching intent's apikey and the "Login" shared preferences. previousidentry is
 * shared by the detector callback and the network callbacks: it blocks repeat processing of the
 * same code and is cleared whenever scanning resumes. After a rejected code or a failed request
 * the camera restarts, asking for CAMERA permission with request code 1001 when needed, and on
 * success the user moves to StudentAttendanceActivity.
 */
package com.zensalor.vbparents;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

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
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ParentsQRCodeAttendanceActivity extends AppCompatActivity {

    Intent inIntent;
    Intent outIntent;

    /**
     * Session values plus the three fields parsed from a scan. onProceed fills mediumid, standard
     * and selecteddt, and getParams sends them. previousidentry holds the raw text of the last
     * code handed to onProceed; setting it back to empty lets the same code be accepted again.
     */
    String userid="", username= "",instituteid = "", restapipath="", apikey= "", previousidentry = "", mediumid = "", standard = "", selecteddt = "";

    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;
    SurfaceView cameraPreview;

    Handler handler = new Handler();

    /**
     * Created on the first request and reused for later ones; onDestroy stops it.
     */
    private RequestQueue requestQueue;

    /**
     * Written by the detector callback with the raw code text, then cut down in place by onProceed
     * before its fields are read.
     */
    String scannedid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parents_qr_code_attendance);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.qrcodeattendancetitle));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // The null default lets the check below tell a missing userid from a stored one;
        // instituteid and restapipath are read the same way but not checked.
        userid = prefs.getString("userid", null);
        instituteid = prefs.getString("instituteid", null);
        restapipath = prefs.getString("restapipath", null);
        // Without a stored userid or with a missing or empty apikey, the session is treated as
        // invalid and the user is sent back to login with the task cleared.
        if(userid==null || apikey==null || "".equals(apikey)){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        //Assign the SurfaceView into the global variable
        cameraPreview = findViewById(R.id.cameraPreview);

        //CREATE THE BARCODE DETECTOR
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        //CREATE THE CAMERA SOURCE
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(640,480)
                .setAutoFocusEnabled(true)
                .build();

        //CREATE THE CALLBACK METHODS FOR THE SURFACE VIEW
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {

            //The method called as soon as the surface is created
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                //Start the camera.
                try {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        //If the permission is denied, request the permission
                        ActivityCompat.requestPermissions(ParentsQRCodeAttendanceActivity.this,
                                new String[] {Manifest.permission.CAMERA}, 1001);
                    } else {
                        // The camera starts here only when permission is already granted. Otherwise
                        // request code 1001 is raised and onRequestPermissionsResult starts it.
                        cameraSource.start(cameraPreview.getHolder());
                    }
                } catch (IOException ex){
                    // A start failure is only printed, so the preview stays blank and nothing is
                    // scanned.
                    ex.printStackTrace();
                }
            }

            // Size changes need no action here; the camera source keeps its own requested 640x480
            // preview.
            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The camera is stopped whenever the preview surface goes away, for example when
                // the activity leaves the screen. onDestroy releases it.
                cameraSource.stop();
            }
        });

        //CALLBACK OPERATIONS FOR THE BARCODE DETECTOR
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {


            // Nothing to free in the processor itself; the detector is released in onDestroy.
            @Override
            public void release() {

            }

            // Called for each processed frame. Stopping the camera and calling onProceed are
            // posted through runOnUiThread, so they run on the main thread later, while
            // previousidentry is set here at once; frames arriving before the stop lands carry the
            // same text and are skipped by the comparison.
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> Qrcodes = detections.getDetectedItems();

                if(Qrcodes.size()!=0){
                    // Feedback runs for any frame that holds a code, including one equal to
                    // previousidentry.
                    vibrateandbeep();
                    //Take the value of the first detected QR code
                    scannedid = Qrcodes.valueAt(0).displayValue;
                    if(!scannedid.equals(previousidentry)){
                        //Only a value different from the previous entry is processed
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //Stop the camera
                                cameraSource.stop();
                            }
                        });
                        // Records the raw, untrimmed text, so the comparison above uses the full
                        // scanned string and not the trimmed one onProceed leaves in scannedid.
                        previousidentry = scannedid;
                        // Process the scanned QR code value
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // onProceed does not use its View argument, so null is passed.
                                onProceed(null);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Vibrates for 500 ms and plays beep.mp3 from the app assets on a new MediaPlayer for each
     * call. The player releases itself when playback completes, and any failure while loading or
     * starting is printed and the player released, so a missing asset only loses the sound.
     */
    public void vibrateandbeep(){
        Vibrator vibrator = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(500);
        MediaPlayer mp = new MediaPlayer();
        try {
            if(mp.isPlaying()){
                mp.stop();
                mp.release();
                mp = new MediaPlayer();
            }
            AssetFileDescriptor descriptor = getAssets().openFd("beep.mp3");
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // The descriptor may be closed once setDataSource has returned; the player keeps its
            // own reference to the data.
            descriptor.close();
            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
            mp.release();
        }
    }

    /**
     * Validates the scanned text and splits it by fixed positions. Text shorter than 26 characters
     * is rejected and scanning resumes. For a 26-character value, substring(6) leaves 20
     * characters; selecteddt takes original positions 6 to 15, the remaining ten are positions 16
     * to 25, mediumid takes 16 to 18 and standard takes 25 to the end, so positions 19 to 24 are
     * not sent. Longer text only lengthens standard.
     */
    public void onProceed(View view){
        if(scannedid.length()<26){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidqrcode),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
            // Cleared so the same code, if scanned again, is not skipped as a repeat.
            previousidentry = "";
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                //If the permission is denied, request the permission
                ActivityCompat.requestPermissions(ParentsQRCodeAttendanceActivity.this,
                        new String[] {Manifest.permission.CAMERA}, 1001);
                return;
            }else{
                try {
                    // Restarting resumes scanning, since the detector callback stopped the camera
                    // before calling onProceed.
                    cameraSource.start(cameraPreview.getHolder());
                } catch (IOException ex){
                    ex.printStackTrace();
                }
            }
            return;
        }
        scannedid = scannedid.substring(6);
        selecteddt = scannedid.substring(0,10);
        scannedid = scannedid.substring(10);
        mediumid = scannedid.substring(0,3);
        standard= scannedid.substring(9);
        // The fields above are read from instance state by getParams when the request is built.
        dbMarkPresentViaQR();
    }

    /**
     * Posts the parsed fields as form data to restapipath plus the attendance endpoint while a
     * progress dialog is shown; both listeners dismiss it first. The success code in the response
     * JSON picks the outcome: 1 marks present and moves on, 2 means the code does not fit this
     * student and scanning resumes, 999 ends the session, and any other value, or a body that is
     * not valid JSON, shows a fatal error.
     */
    public void dbMarkPresentViaQR(){
        final ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        RequestQueue queue = requestQueue;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "attendance/markPresentViaQR_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.markedaspresent),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
                                // The scanner is finished, so leaving StudentAttendanceActivity
                                // does not return to it.
                                finish();
                                outIntent = new Intent(ParentsQRCodeAttendanceActivity.this, StudentAttendanceActivity.class);
                                outIntent.putExtra("apikey", apikey);
                                outIntent.putExtra("studentid", userid);
                                outIntent.putExtra("studentname", username);
                                startActivity(outIntent);
                            }
                            else if(success == 2){
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.qrcodenotvalidforstudent),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                // Cleared so the student can scan the same code again after this
                                // rejection.
                                previousidentry = "";
                                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    //If the permission is denied, request the permission
                                    ActivityCompat.requestPermissions(ParentsQRCodeAttendanceActivity.this,
                                            new String[] {Manifest.permission.CAMERA}, 1001);
                                }else{
                                    try {
                                        cameraSource.start(cameraPreview.getHolder());
                                    } catch (IOException ex){
                                        ex.printStackTrace();
                                    }
                                }
                            } else if(success == 999){
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                // Clears every activity in this task before LoginActivity starts,
                                // as the session check in onCreate does.
                                finishAffinity();
                                startActivity(new Intent(ParentsQRCodeAttendanceActivity.this, LoginActivity.class));
                            }
                            else {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // Any failed request clears previousidentry and restarts the camera, so
                        // the same code can be rescanned and sent again.
                        previousidentry = "";
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            //If the permission is denied, request the permission
                            ActivityCompat.requestPermissions(ParentsQRCodeAttendanceActivity.this,
                                    new String[] {Manifest.permission.CAMERA}, 1001);
                            // Returning here skips the error toast when permission has to be
                            // requested first.
                            return;
                        }else{
                            try {
                                cameraSource.start(cameraPreview.getHolder());
                            } catch (IOException ex){
                                ex.printStackTrace();
                            }
                        }
                        // Only timeouts and missing connectivity get a specific message. Other
                        // Volley errors resume scanning with a generic error.
                        if (error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else if (error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                }){

            // userid is sent both as userid and as studentid, so the student marked present is the
            // logged-in account.
            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();
                data.put("userid", userid);
                data.put("apikey", apikey);
                data.put("instituteid", instituteid);
                data.put("studentid", userid);
                data.put("mediumid", mediumid);
                data.put("standard", standard);
                data.put("selecteddt", selecteddt);
                return data;
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The content type matches the form-encoded body that Volley builds from
                // getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };
        // A 15000 ms timeout with 0 retries: the POST is sent once, and a slow server ends in a
        // TimeoutError after 15 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Back finishes the scanner and opens StudentAttendanceActivity with the apikey, userid as
     * studentid and username, the same hand-off as the success path and the up arrow.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        outIntent = new Intent(this, StudentAttendanceActivity.class);
        outIntent.putExtra("apikey", apikey);
        outIntent.putExtra("studentid", userid);
        outIntent.putExtra("studentname", username);
        startActivity(outIntent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1001 with a granted first result starts the camera; a denial leaves
        // the preview stopped and shows no message.
        if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(cameraPreview.getHolder());
            } catch (IOException ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops pending Volley work and frees the camera and detector. Both are built together in
        // onCreate, so checking cameraSource also covers barcodeDetector; when onCreate returned
        // early at the session check, both are still null.
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
        }
        if (cameraSource != null) {
            cameraSource.release();
            barcodeDetector.release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_home clears the task and opens ParentsHomeActivity with only the apikey, then
        // breaks out to the superclass result; the up arrow behaves like back and consumes the
        // event.
        switch (item.getItemId()){
            case R.id.action_home:
                finishAffinity();
                Intent intent = new Intent(this, ParentsHomeActivity.class);
                intent.putExtra("apikey",apikey);
                startActivity(intent);
                break;
            case android.R.id.home:
                finish();
                outIntent = new Intent(this, StudentAttendanceActivity.class);
                outIntent.putExtra("apikey", apikey);
                outIntent.putExtra("studentid", userid);
                outIntent.putExtra("studentname", username);
                startActivity(outIntent);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

}
