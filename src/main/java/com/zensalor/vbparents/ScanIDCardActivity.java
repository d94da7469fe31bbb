/*
 * Marks students present for today by scanning ID cards in a loop. After the session and access
 * checks in onCreate, the surface callback starts the camera through startCamera. The detector's
 * processor drops a card equal to previousidentry, stops the camera and hands the id to
 * dbMarkPresent. That request restarts the camera whatever the reply, except on an invalid
 * session. previousidentry is kept after a successful mark, so the same card is not sent twice in
 * a row, and cleared after a failure, so the same card can be retried.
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
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scans students' ID cards with the back camera. The card's code holds the student's id; each new
 * card marks that student present for today and scanning goes on with the next card.
 */
public class ScanIDCardActivity extends AppCompatActivity {

    Intent inIntent;

    /**
     * previousidentry is written on the detector thread when a new card is accepted, and cleared
     * on the UI thread after a failed request.
     */
    String userid = "", instituteid = "", restapipath = "", apikey = "", previousidentry = "";

    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;
    SurfaceView cameraPreview;
    /**
     * Created by the first dbMarkPresent call and stopped in onDestroy.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_id_card);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.scanidcardtitle));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = prefs.getString("userid", null);
        instituteid = prefs.getString("instituteid", null);
        restapipath = prefs.getString("restapipath", null);
        // A missing userid or apikey, or an empty apikey, ends the task and opens login before any
        // camera setup.
        if(userid==null || apikey==null || "".equals(apikey)){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        // verify the activity access
        try {
            // The screen opens only if a configvalue equals "ScanIDCardActivity". With no stored
            // list, new JSONArray(null) throws and the catch refuses access.
            ArrayList<String> activitylist = new ArrayList<>();
            JSONArray itemArr = new JSONArray(prefs.getString("activityaccesslist", null));
            for (int i = 0; i < itemArr.length(); i++) {
                activitylist.add(itemArr.getJSONObject(i).getString("configvalue"));
            }
            if (!activitylist.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }

        cameraPreview = findViewById(R.id.cameraPreview);

        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        // The back camera feeds each frame (640x480 requested, autofocus on) to the detector,
        // which passes its results to the processor below.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(640,480)
                .setAutoFocusEnabled(true)
                .build();

        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                startCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The camera is released from preview when the surface goes away. surfaceCreated
                // starts it again through startCamera.
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Runs on the detector's worker thread. Only the first code in view is used.
                SparseArray<Barcode> idcards = detections.getDetectedItems();

                if(idcards.size()!=0){
                    final String scannedid = idcards.valueAt(0).displayValue;
                    // The same card held in front of the camera is sent only once.
                    if(!scannedid.equals(previousidentry)){
                        // The guard is set before posting to the UI thread, so later frames of the
                        // same card are dropped straight away. Example: cards A, A, B, A send A,
                        // B, A, because the last A differs from the stored B.
                        previousidentry = scannedid;
                        vibrateandbeep();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The camera stops while the request runs, so no further cards are
                                // read until a reply calls startCamera.
                                cameraSource.stop();
                                dbMarkPresent(scannedid);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Starts the preview, or asks for the camera permission (request code 1001) first.
     */
    public void startCamera(){
        try {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ScanIDCardActivity.this,
                        new String[] {Manifest.permission.CAMERA}, 1001);
            } else {
                cameraSource.start(cameraPreview.getHolder());
            }
        } catch (IOException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Code 1001 comes only from startCamera. A denial leaves the camera off.
            startCamera();
        }
    }

    /**
     * Vibrates for 500 ms and plays beep.mp3. The completion listener is set before start, so the
     * player releases itself after playing, or is released in the catch if setup fails.
     */
    public void vibrateandbeep(){
        Vibrator vibrator = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(500);
        MediaPlayer mp = new MediaPlayer();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        try {
            AssetFileDescriptor descriptor = getAssets().openFd("beep.mp3");
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
            mp.release();
        }
    }

    /**
     * Marks the scanned student present for today, then resumes scanning.
     */
    public void dbMarkPresent(final String studentid){
        // The dialog is dismissed in both callbacks.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // Today's date comes from the device clock and time zone, as year-month-day. A fixed
        // locale keeps the format independent of the device language.
        final String selecteddt = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "attendance/markPresent_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            int success = jsonObject.getInt("success");
                            // "success" 1 means marked. previousidentry is left as is, so holding
                            // the same card up again sends nothing.
                            if (success == 1) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.markedaspresent),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
                                startCamera();
                            }
                            else if (success == 2) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.studentnotfound),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
                                previousidentry = "";
                                startCamera();
                            }
                            else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                // Ends the task and opens login; the camera is not restarted.
                                finishAffinity();
                                startActivity(new Intent(ScanIDCardActivity.this, LoginActivity.class));
                            }
                            else {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                previousidentry = "";
                                startCamera();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            previousidentry = "";
                            startCamera();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network failure clears the guard and restarts the camera before the
                        // toast, so the same card can be scanned again.
                        progressDialog.dismiss();
                        previousidentry = "";
                        startCamera();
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

            @Override
            protected Map<String, String> getParams() {
                // Sent as a URL-encoded form: session fields, the scanned student id and today's
                // date.
                Map<String, String> data = new HashMap<>();
                data.put("userid", userid);
                data.put("apikey", apikey);
                data.put("instituteid", instituteid);
                data.put("studentid", studentid);
                data.put("selecteddt", selecteddt);
                return data;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };
        // A single attempt with a 15-second timeout, so a slow reply reaches the error listener as
        // a TimeoutError rather than being sent again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks matter because onCreate can return before the camera, detector or queue
        // exist.
        if (cameraSource != null) {
            cameraSource.release();
        }
        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item always opens HomeActivity after clearing the task, then falls through to
        // the superclass. Up just closes this screen.
        switch (item.getItemId()){
            case R.id.action_home:
                finishAffinity();
                Intent intent = new Intent(this, HomeActivity.class);
                intent.putExtra("apikey",apikey);
                startActivity(intent);
                break;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
