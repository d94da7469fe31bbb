/*
 * Scans a code with the back camera and turns its value into the id that a search screen would
 * have picked, then opens the screen that fits the searchtype extra. onCreate checks the session
 * and the screen-access list, then wires three parts: the surface callback starts and stops the
 * camera, the detector's processor takes a detected value, and a guard field lets only one value
 * through at a time. A value goes to onProceed, which opens a book at once or asks the server for
 * a person's name with dbGetName. onScanned then opens the target screen, or confirms a book issue
 * that dbIssueBook sends. Each failure path calls resumeScanning, which clears the guard and
 * restarts the camera.
 */
package com.zensalor.vbparents;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scans a student or teacher ID card, or a book label, with the back camera. The scanned value is
 * used as the id that the calling search screen would have picked for the same searchtype.
 */
public class ScanActivity extends AppCompatActivity {

    /**
     * outIntent holds whichever screen opens next; onScanned fills it per searchtype and adds
     * apikey once after the switch.
     */
    Intent inIntent, outIntent;

    /**
     * searchType picks both the lookup endpoint and the target screen; bookid is read only by
     * dbIssueBook.
     */
    String userid = "", apikey = "", role, instituteid, restapipath, searchType = "", bookid = "";

    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;
    SurfaceView cameraPreview;

    /**
     * scannedid is read by the request parameters and the next screen. An empty previousidentry
     * means a scan may be accepted, and anything else blocks detections until resumeScanning
     * clears it. scannedname is filled only by a successful dbGetName.
     */
    String scannedid = "", previousidentry = "", scannedname = "";
    /**
     * Created on first use by getRequestQueue and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.scan));
        // Keeps the display awake while the preview waits for a code.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        searchType = inIntent.getStringExtra("searchtype");
        // Replaced only when the extra exists, so bookid stays "" rather than null when the caller
        // sends none.
        if (inIntent.getStringExtra("bookid") != null)
            bookid = inIntent.getStringExtra("bookid");

        SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = prefs.getString("userid", null);
        role = prefs.getString("role", null);
        instituteid = prefs.getString("instituteid", null);
        restapipath = prefs.getString("restapipath", null);

        // A missing userid or apikey, or an empty apikey, ends the whole task and opens login. The
        // return stops setup, so no camera or detector is built.
        if(userid==null || apikey==null || "".equals(apikey)){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        // The stored access list is a JSON array of objects, and this screen opens only if one
        // configvalue equals the simple class name "ScanActivity". With no stored list, new
        // JSONArray(null) throws, and the catch treats that like a refusal.
        try {
            ArrayList<String> activityaccesslist = new ArrayList<>();
            JSONArray json = new JSONArray(prefs.getString("activityaccesslist", null));
            for(int i = 0;i < json.length(); i++){
                activityaccesslist.add(json.getJSONObject(i).getString("configvalue"));
            }
            if(!activityaccesslist.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e){
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        cameraPreview = findViewById(R.id.cameraPreview);

        // All formats are enabled, so both 2D codes and linear barcodes are decoded.
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        // The detector is attached here, so each preview frame (640x480 requested, autofocus on)
        // is passed to the processor set below.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(640,480)
                .setAutoFocusEnabled(true)
                .build();

        // The camera can only draw once the surface exists, so it starts in surfaceCreated and
        // stops in surfaceDestroyed.
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Without camera permission the request uses code 1001.
                    // onRequestPermissionsResult then starts the camera through resumeScanning
                    // once access is granted.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ScanActivity.this,
                                new String[] {Manifest.permission.CAMERA}, 1001);
                    } else {
                        cameraSource.start(cameraPreview.getHolder());
                    }
                } catch (IOException ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stopping here frees the camera when the surface goes away. surfaceCreated starts
                // it again when the surface returns.
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Detections arrive on the detector's worker thread. When several codes are in
                // view, only the first item in the array is used.
                SparseArray<Barcode> Qrcodes = detections.getDetectedItems();

                if(Qrcodes.size()!=0){
                    vibrateandbeep();
                    final String detectedid = Qrcodes.valueAt(0).displayValue;
                    // The guard, the camera stop and all later UI work run on the UI thread, so
                    // previousidentry is read and written from one thread here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a value different from the previous one is processed, once, and only while none is in progress.
                            if(!detectedid.equals(previousidentry) && previousidentry.isEmpty()){
                                // The camera stops first, so no new frames arrive while the lookup
                                // runs. Setting previousidentry to the value closes the guard
                                // until resumeScanning clears it.
                                cameraSource.stop();
                                scannedid = detectedid;
                                previousidentry = detectedid;
                                onProceed();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Vibrates for 500 ms, then plays beep.mp3 from the assets. The player releases itself when
     * playback completes, or is released at once if any step throws.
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
            // An asset descriptor points into the app package, so the player needs its start
            // offset and length. The descriptor can be closed once setDataSource has run.
            AssetFileDescriptor descriptor = getAssets().openFd("beep.mp3");
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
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
     * Clears the duplicate guard and starts the camera again, so another code can be scanned.
     */
    public void resumeScanning(){
        // Clearing the guard first lets the next detection through, even if it is the value just
        // handled.
        previousidentry = "";
        // The permission is checked again because cameraSource.start needs it. A refusal leaves
        // the preview stopped.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ScanActivity.this,
                    new String[] {Manifest.permission.CAMERA}, 1001);
        }else{
            try {
                cameraSource.start(cameraPreview.getHolder());
            } catch (IOException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * A book label opens the book at once. A student or teacher id is first looked up for the
     * name the next screen shows.
     */
    public void onProceed(){
        // searchType must not be null, since a switch on a null String throws
        // NullPointerException. Example: "searchtypeteachertimetable" runs the teacher lookup,
        // then onScanned opens TimetableForTeacherActivity.
        switch (searchType){
            case "searchtypebookdetails":
                // A book label needs no name lookup, so the scanned value goes straight through as
                // bookid and this screen closes.
                outIntent = new Intent(ScanActivity.this, BookDetailsActivity.class);
                outIntent.putExtra("apikey", apikey);
                outIntent.putExtra("bookid", scannedid);
                startActivity(outIntent);
                finish();
                break;
            case "searchtypeteacherdetails":
            case "searchtypeteacherdailylog":
            case "searchtypeteachertimetable":
            case "searchtypeteacherissuebook":
                // These four teacher types read the name from teacherdata[0].staffname in the
                // reply.
                dbGetName(restapipath + "teachers/getTeacherDetails_v1.php", "teacherdata", "staffname");
                break;
            // Every other type uses the student lookup, including student book issue and any
            // unknown type. An unknown type reaches onScanned's default and simply resumes
            // scanning.
            default:
                dbGetName(restapipath + "students/getStudentDetails_v1.php", "studentdata", "studentname");
        }
    }

    /**
     * Opens the screen the calling search screen opens for this searchtype, with the scanned id.
     */
    public void onScanned(){
        // Runs only after dbGetName has set scannedname. Each case that breaks builds an intent
        // with the id and name under the keys its screen reads, and the shared tail below launches
        // it.
        switch (searchType){
            case "searchtypestudentdetails":
                outIntent = new Intent(ScanActivity.this, StudentDetailsActivity.class);
                outIntent.putExtra("studentid", scannedid);
                outIntent.putExtra("studentname", scannedname);
                break;
            case "searchtypestudentattendance":
                outIntent = new Intent(ScanActivity.this, StudentAttendanceActivity.class);
                outIntent.putExtra("studentid", scannedid);
                outIntent.putExtra("studentname", scannedname);
                break;
            case "searchtypemessagetoparents":
                outIntent = new Intent(ScanActivity.this, ChatActivity.class);
                outIntent.putExtra("chateeid", scannedid);
                outIntent.putExtra("chateename", scannedname);
                break;
            case "searchtypestudentlocation":
                outIntent = new Intent(ScanActivity.this, StudentTrackerActivity.class);
                outIntent.putExtra("studentid", scannedid);
                outIntent.putExtra("studentname", scannedname);
                break;
            case "searchtypestudentfeepayment":
                outIntent = new Intent(ScanActivity.this, FeePaymentActivity.class);
                outIntent.putExtra("studentid", scannedid);
                outIntent.putExtra("studentname", scannedname);
                break;
            case "searchtypestudentaddremovefees":
                outIntent = new Intent(ScanActivity.this, AddRemoveFeesActivity.class);
                outIntent.putExtra("studentid", scannedid);
                outIntent.putExtra("studentname", scannedname);
                break;
            case "searchtypestudentresults":
                outIntent = new Intent(ScanActivity.this, ViewResultsActivity.class);
                outIntent.putExtra("studentid", scannedid);
                outIntent.putExtra("studentname", scannedname);
                break;
            case "searchtypehousepoints":
                // House points use their own extra keys, plus idtype, to mark the id as a
                // student's.
                outIntent = new Intent(ScanActivity.this, GiveHousePointsActivity.class);
                outIntent.putExtra("pointsid", scannedid);
                outIntent.putExtra("pointsname", scannedname);
                outIntent.putExtra("idtype", "idtypestudent");
                break;
            case "searchtypebusallocation":
                outIntent = new Intent(ScanActivity.this, BusAllocationActivity.class);
                outIntent.putExtra("studentid", scannedid);
                outIntent.putExtra("studentname", scannedname);
                break;
            case "searchtypeteacherdetails":
                outIntent = new Intent(ScanActivity.this, TeacherDetailsActivity.class);
                outIntent.putExtra("teacherid", scannedid);
                outIntent.putExtra("teachername", scannedname);
                break;
            case "searchtypeteacherdailylog":
                outIntent = new Intent(ScanActivity.this, ViewDailyLogActivity.class);
                outIntent.putExtra("teacherid", scannedid);
                outIntent.putExtra("teachername", scannedname);
                break;
            case "searchtypeteachertimetable":
                outIntent = new Intent(ScanActivity.this, TimetableForTeacherActivity.class);
                outIntent.putExtra("teacherid", scannedid);
                outIntent.putExtra("teachername", scannedname);
                break;
            case "searchtypestudentissuebook":
            case "searchtypeteacherissuebook":
                // Book issue needs a yes or no before anything is sent. With setCancelable(false)
                // the dialog cannot be dismissed without a choice, so the camera is never left
                // stopped with no way on. Yes calls dbIssueBook and No resumes scanning.
                AlertDialog.Builder adb = new AlertDialog.Builder(ScanActivity.this);
                adb.setMessage(getString(R.string.areyousureissuebook, scannedname));
                adb.setCancelable(false);
                adb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dbIssueBook();
                    }
                });
                adb.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resumeScanning();
                    }
                });
                adb.create().show();
                // Returns before the tail because outIntent was not set for this case.
                return;
            default:
                // Types with no target here, such as an unknown searchtype, go back to scanning.
                resumeScanning();
                return;
        }
        // Every target screen gets apikey. finish removes this scanner, so Back from the target
        // does not return to it.
        outIntent.putExtra("apikey", apikey);
        startActivity(outIntent);
        finish();
    }

    /**
     * Looks up the scanned id with the details endpoint of its kind and keeps the name. 2 means
     * no such id, and scanning resumes.
     */
    public void dbGetName(String url, final String dataKey, final String nameKey){
        // The progress dialog is dismissed first thing in both the success and the error callback.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue queue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            // The reply's "success" code picks the branch: 1 found, 2 no such id,
                            // 999 invalid session, and any other value is a general error.
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                // Example: for teacher types this reads teacherdata[0].staffname.
                                // A missing array, element or field throws JSONException, which
                                // the catch reports as a fatal error before resuming scanning.
                                scannedname = jsonObject.getJSONArray(dataKey).getJSONObject(0).getString(nameKey);
                                onScanned();
                            }
                            else if (success == 2) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.idnotfound),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                resumeScanning();
                            }
                            else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                // Ends the whole task and opens login; scanning is not resumed.
                                finishAffinity();
                                startActivity(new Intent(ScanActivity.this, LoginActivity.class));
                            }
                            else {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                resumeScanning();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            resumeScanning();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // Scanning resumes before the toast, so every network failure lets the
                        // user scan again. The toast text depends on the error class: timeout, no
                        // connection, or anything else.
                        resumeScanning();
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

            // Form fields sent with the POST. dataKey decides whether the scanned id goes out as
            // teacherid or as studentid with academicyear.
            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();
                data.put("userid", userid);
                data.put("apikey", apikey);
                data.put("instituteid", instituteid);
                if (dataKey.equals("teacherdata")) {
                    data.put("teacherid", scannedid);
                } else {
                    data.put("studentid", scannedid);
                    data.put("academicyear", "");
                }
                return data;
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The parameters are sent as a URL-encoded form body, matching this header.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };
        // 15000 ms timeout with 0 retries, so the POST is sent once. No reply within 15 seconds
        // reaches the error listener as a TimeoutError.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Asks the server to issue the book from the bookid extra to the scanned student or teacher.
     * On success this screen closes and control returns to the calling screen.
     */
    public void dbIssueBook(){
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        RequestQueue queue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "library/issueBook_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.bookissued),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
                                finish();
                            }
                            else if (success == 999) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(ScanActivity.this, LoginActivity.class));
                            }
                            else {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                                resumeScanning();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                            resumeScanning();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        resumeScanning();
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

            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();
                data.put("userid", userid);
                data.put("apikey", apikey);
                data.put("instituteid", instituteid);
                // issueid is the scanned person's id, and bookid is the value taken from the
                // starting intent.
                data.put("issueid", scannedid);
                data.put("bookid", bookid);
                return data;
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };
        // Sent once with a 15-second timeout, so a slow reply is not followed by a second issue
        // request from Volley.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * One queue per activity, built on first use, so both requests share it and onDestroy has a
     * single queue to stop.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ScanActivity.this);
        }
        return requestQueue;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1001 is used by both permission requests in this class. Only a grant restarts
        // scanning; a denial leaves the camera stopped.
        if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            resumeScanning();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks matter because onCreate can return, after a session or access failure,
        // before the camera and detector exist.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        if (cameraSource != null)
            cameraSource.release();
        if (barcodeDetector != null)
            barcodeDetector.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes only this screen. The home item clears the task and opens HomeActivity for
        // role "STAFF" and ParentsHomeActivity for any other role, including null.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                if ("STAFF".equals(role))
                    outIntent = new Intent(this, HomeActivity.class);
                else
                    outIntent = new Intent(this, ParentsHomeActivity.class);
                outIntent.putExtra("apikey",apikey);
                startActivity(outIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
