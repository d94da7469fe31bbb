/*
 * Shows one teacher's details to staff and runs account actions on that teacher through
 * form-encoded POST calls to endpoints under a REST base path read from the "Login" preferences.
 * onCreate checks the session and this screen's own access entry, then fetches the user ID lock
 * state once and sets up the photo and the copyable ID, while onResume refetches the details each
 * time the screen comes back. Reset PIN, lock/unlock and delete each pass an access check, then a
 * yes/no dialog, and then call their db method; all five requests share one lazily built Volley
 * queue that onDestroy stops. Each reply carries an integer "success" code: 1 applies the result,
 * 999 ends the session and opens login, 2 on the details call closes the screen, and any other
 * code only shows a toast.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Staff view of one teacher, reloaded on every resume. Opens the teacher's edit screens, and staff
 * with the matching access entries can reset the PIN, lock or unlock the user ID or delete.
 */
public class TeacherDetailsActivity extends AppCompatActivity {

    /**
     * Session values. apikey comes from the launching intent; userid, instituteid, restapipath and
     * imagespath come from the "Login" preferences in onCreate. userid, apikey and instituteid go
     * into every request body, restapipath prefixes every endpoint URL, and imagespath prefixes
     * the photo URL. The empty-string starting values are overwritten in onCreate and may become
     * null there.
     */
    String userid = "",apikey = "",instituteid,restapipath,imagespath;
    /**
     * teacherid keys every request and the photo URL. teachername starts as the intent value,
     * fills the dialog messages and the chat title, and is replaced by the server's "staffname"
     * once dbTeacherDetails succeeds.
     */
    String teacherid,teachername;

    /**
     * Last known lock state of the teacher's user ID. dbGetLockedDetails sets it, a successful
     * dbUnlockUserID flips it, and the confirmation message, the "userlocked" request value and
     * showLockState all read it. It stays false until the first lock reply arrives, so a tap
     * before then gets the lock wording.
     */
    Boolean useridLocked = false;

    Intent inIntent;
    /**
     * Reused by the edit and home navigation handlers. The session-failure branches build their
     * own local intents of the same name instead of using this field.
     */
    Intent outIntent;

    /**
     * The "configvalue" of each object in the JSON array stored under "activityaccesslist". This
     * class's simple name must be present for the screen to open, and the GlobalConstants function
     * entries gate reset PIN, lock/unlock and delete.
     */
    ArrayList<String> activityaccesslist = new ArrayList<>();

    /**
     * Null until getRequestQueue first builds it; onDestroy stops it only if it was built.
     */
    RequestQueue requestQueue;

    /**
     * The session and access checks run before any request or view setup, and each failing branch
     * returns straight after finish or finishAffinity, so nothing below it runs. Finishing inside
     * onCreate also skips the rest of the lifecycle, including onResume, so no details request is
     * sent either.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_details);

        setTitle(getString(R.string.teacherdetailstitle));
        // The up arrow reaches onOptionsItemSelected as android.R.id.home, which only finishes
        // this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inIntent = getIntent();
        // If the launching screen omits "apikey", the check below treats the session as invalid
        // and sends the user to login.
        apikey = inIntent.getStringExtra("apikey");
        teacherid = inIntent.getStringExtra("teacherid");
        teachername = inIntent.getStringExtra("teachername");

        // A missing preference key yields null here. Only userid is checked for null below; the
        // other values are used as they are.
        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
        userid = pref.getString("userid", null);
        instituteid = pref.getString("instituteid", null);
        restapipath = pref.getString("restapipath", null);
        imagespath = pref.getString("imagespath", null);

        // A missing user ID, or a missing or empty key, means there is no session. finishAffinity
        // closes this activity and the ones beneath it in the task that share its affinity, and
        // then the login screen opens fresh.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            Intent outIntent = new Intent(this, LoginActivity.class);
            startActivity(outIntent);
            return;
        }
        try {
            // A missing "activityaccesslist" entry passes null to the JSONArray constructor, which
            // throws, so the catch below treats the user as not authorized. Malformed JSON, or an
            // element without "configvalue", lands in the same catch.
            JSONArray jsonArray = new JSONArray(pref.getString("activityaccesslist", null));
            for (int i = 0; i < jsonArray.length(); i++) {
                activityaccesslist.add(jsonArray.getJSONObject(i).getString("configvalue"));
            }
            // Entries match the class simple name exactly, so the list must contain
            // "TeacherDetailsActivity". Renaming the class without updating the stored entries
            // would keep every user out of this screen.
            if (!activityaccesslist.contains(getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            // Any parse failure is handled as a denial rather than letting the screen open with an
            // empty access list.
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }

        // The lock state is fetched only here, once per creation, while the details are refetched
        // in onResume. The lock button's text is only set by this code once this reply succeeds.
        dbGetLockedDetails();

        CircleImageView imageViewDP = findViewById(R.id.circleImageViewDP);
        // The photo URL is imagespath + instituteid + "/" + teacherid; for example, instituteid
        // "12" and teacherid "T01" give imagespath + "12/T01". Disk caching is skipped so an
        // updated photo is not served from a stored file, and any load failure shows the default
        // account icon.
        Glide.with(this).load(imagespath + instituteid + "/" + teacherid).diskCacheStrategy(DiskCacheStrategy.NONE).error(R.drawable.ic_account_circle_100dp).into(imageViewDP);

        final TextView txtViewUserID = findViewById(R.id.txtViewUserID);
        txtViewUserID.setText(teacherid);
        LinearLayout llUserID = findViewById(R.id.llUserID);
        // A long press on the ID row copies the shown text, which is teacherid, to the clipboard.
        // Returning true consumes the press, so no ordinary click follows it.
        llUserID.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", txtViewUserID.getText().toString());
                clipboard.setPrimaryClip(clip);
                new CustomToast().showToast(getApplicationContext(), getString(R.string.useridcopied), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT,Gravity.CENTER);
                return true;
            }
        });
    }

    //OnClick function for Chat
    public void onChat(View view)
    {
        // The teacher becomes the chat partner. The name passed is the intent value until
        // dbTeacherDetails has replaced it with the server's name.
        Intent intent = new Intent(this,ChatActivity.class);
        intent.putExtra("apikey",apikey);
        intent.putExtra("chateeid",teacherid);
        intent.putExtra("chateename",teachername);
        startActivity(intent);
    }

    //OnClick function for View Photo
    public void onViewPhoto(View view)
    {
        Intent intent = new Intent(this, ViewPhotoActivity.class);
        // Unlike the other launches on this screen, this one adds FLAG_ACTIVITY_NEW_TASK. The
        // photo is identified by teacherid alone.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("photoid",teacherid);
        intent.putExtra("apikey",apikey);
        startActivity(intent);
    }

    //OnClick function for School Related Details
    public void onUpdate(View view)
    {
        // The edit screen gets only the id and the key. Saved changes appear here because onResume
        // reloads the details when this screen returns to the front.
        outIntent = new Intent(this,AddUpdateTeacherActivity.class);
        outIntent.putExtra("teacherid",teacherid);
        outIntent.putExtra("apikey",apikey);
        startActivity(outIntent);
    }

    //OnClick function for Personal Details
    public void onUpdatePersonalDetails(View view)
    {
        // Like onUpdate, this relies on the reload in onResume to show changes made on the opened
        // screen.
        outIntent = new Intent(this,TeacherPersonalDetailsActivity.class);
        outIntent.putExtra("teacherid",teacherid);
        outIntent.putExtra("apikey",apikey);
        startActivity(outIntent);
    }

    //OnClick function for Reset PIN
    public void onResetPIN(View view)
    {
        // Access is checked on tap rather than by hiding the button, so staff without
        // FUNCTION_RESET_PIN still see the button but only get the not-authorized toast.
        if (!activityaccesslist.contains(GlobalConstants.FUNCTION_RESET_PIN))
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
        else
        {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(TeacherDetailsActivity.this);
            // teachername fills the message placeholder. The dialog cannot be cancelled, so only
            // Yes or No closes it, and No does nothing.
            builder1.setMessage(getString(R.string.areyousureresetpin, teachername));
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The reset is sent only after Yes. Its outcome is shown only as a
                            // toast, because dbResetPIN changes no state on this screen.
                            dbResetPIN();
                        }
                    });
            builder1.setNegativeButton(
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert11 = builder1.create();
            alert11.show();
        }
    }

    //OnClick function for Lock / Unlock User ID
    public void onLockUnlockUserID(View view)
    {
        // Locking and unlocking both need the FUNCTION_UNLOCK_USERID entry; there is no separate
        // entry for locking.
        if (!activityaccesslist.contains(GlobalConstants.FUNCTION_UNLOCK_USERID))
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
        else
        {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(TeacherDetailsActivity.this);
            // The wording follows useridLocked: a locked ID is offered an unlock, and any other
            // state is offered a lock.
            if (useridLocked)
                builder1.setMessage(getString(R.string.areyousureuseridunlock, teachername));
            else
                builder1.setMessage(getString(R.string.areyousureuseridlock, teachername));
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Both directions make the same call; dbUnlockUserID reads
                            // useridLocked to decide which value it sends and which toast it
                            // shows.
                            dbUnlockUserID();
                        }
                    });
            builder1.setNegativeButton(
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert11 = builder1.create();
            alert11.show();
        }
    }

    //OnClick function for Delete Teacher
    public void onDeleteTeacher(View view)
    {
        // Delete is gated by its own FUNCTION_DELETE_TEACHER entry, independent of the reset and
        // lock entries.
        if (!activityaccesslist.contains(GlobalConstants.FUNCTION_DELETE_TEACHER))
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
        else
        {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(TeacherDetailsActivity.this);
            builder1.setMessage(getString(R.string.areyousuredeleteteacher, teachername));
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dbDeleteTeacher();
                        }
                    });
            builder1.setNegativeButton(
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert11 = builder1.create();
            alert11.show();
        }
    }

    //Sets the lock button title from the current flag
    public void showLockState()
    {
        // The label names the action a tap would take: locked shows unlock, and unlocked shows
        // lock. It is called after a successful lock fetch and after each successful toggle, so
        // the label is only as current as useridLocked.
        Button buttonLockUnlockUserID = findViewById(R.id.buttonLockUnlockUserID);
        if (useridLocked)
            buttonLockUnlockUserID.setText(getString(R.string.unlockuserid));
        else
            buttonLockUnlockUserID.setText(getString(R.string.lockuserid));
    }

    //Database function to get Teacher Details
    public void dbTeacherDetails()
    {
        // A new progress dialog is created on every call and dismissed in both the success and
        // error listeners. Because onResume calls this method each time, every return to the
        // screen shows the loading dialog and repaints every field.
        final ProgressDialog progressDialog = new ProgressDialog(TeacherDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final RequestQueue queue= getRequestQueue();
        String url = restapipath + "teachers/getTeacherDetails_v1.php";
        StringRequest postrequest=new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            // Calling toString on the String response returns the response itself.
                            // A body that is not JSON, or one without "success", throws into the
                            // catch below and shows the fatal-error toast while leaving the fields
                            // unchanged.
                            JSONObject result = new JSONObject(response.toString());
                            int success = result.getInt("success");
                            if (success == 1)
                            {
                                // Only the first row of "teacherdata" is read. An empty array, or
                                // a row missing one of the keys read below, throws into the catch,
                                // and any fields set before the failure keep their new values.
                                JSONArray jsonArray = result.getJSONArray("teacherdata");
                                // After this assignment, later dialogs and the chat title use the
                                // server's name instead of the one that was passed in.
                                teachername = jsonArray.getJSONObject(0).getString("staffname");
                                ((TextView) findViewById(R.id.txtViewName)).setText(teachername);
                                // An empty medium, section, class teacher standard or division is
                                // shown as "-": a section of "" shows "-", and "A" shows "A".
                                // Position and DOB are shown exactly as returned, even when they
                                // are empty.
                                if (jsonArray.getJSONObject(0).getString("mediumname").equals(""))
                                    ((TextView) findViewById(R.id.txtViewMedium)).setText("-");
                                else
                                    ((TextView) findViewById(R.id.txtViewMedium)).setText(jsonArray.getJSONObject(0).getString("mediumname"));
                                if (jsonArray.getJSONObject(0).getString("section").equals(""))
                                    ((TextView) findViewById(R.id.txtViewSection)).setText("-");
                                else
                                    ((TextView) findViewById(R.id.txtViewSection)).setText(jsonArray.getJSONObject(0).getString("section"));
                                if (jsonArray.getJSONObject(0).getString("classteacherstandard").equals(""))
                                    ((TextView) findViewById(R.id.txtViewClassTeacherStandard)).setText("-");
                                else
                                    ((TextView) findViewById(R.id.txtViewClassTeacherStandard)).setText(jsonArray.getJSONObject(0).getString("classteacherstandard"));
                                if (jsonArray.getJSONObject(0).getString("classteacherdivision").equals(""))
                                    ((TextView) findViewById(R.id.txtViewClassTeacherDivision)).setText("-");
                                else
                                    ((TextView) findViewById(R.id.txtViewClassTeacherDivision)).setText(jsonArray.getJSONObject(0).getString("classteacherdivision"));
                                ((TextView) findViewById(R.id.txtViewPosition)).setText(jsonArray.getJSONObject(0).getString("position"));
                                ((TextView) findViewById(R.id.txtViewDOB)).setText(jsonArray.getJSONObject(0).getString("dob"));
                            }
                            else if (success == 2)
                            {
                                // Code 2 means the server found no such teacher, so the screen
                                // shows the toast and closes.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.idnotfound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                                finish();
                            }
                            else if (success == 999)
                            {
                                // Code 999 ends the whole session in the same way as the startup
                                // check: finishAffinity, then the login screen.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(TeacherDetailsActivity.this, LoginActivity.class);
                                startActivity(outIntent);
                            }
                            else
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }catch (Exception ex)
                        {
                            ex.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                },

                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();

                        // A TimeoutError means the 15-second limit passed, and a NoConnectionError
                        // means no connection was made. Any other error, including an HTTP error
                        // status, gets the generic fatal-error toast.
                        if (error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else if (error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                })
        {
            // Volley form-encodes this map into the POST body. This endpoint takes the teacher
            // under "teacherid", while the others name it "lockedid", "resetid" or "unlockid".
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("teacherid", teacherid);
                return params;
            }
            // The header declares the same form encoding that Volley uses for the getParams body.
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        //Timeout of 15 seconds
        postrequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is sent once: the policy above allows zero retries, so a slow server
        // produces a single TimeoutError after 15000 ms and nothing resends it.
        queue.add(postrequest);
    }

    /**
     * Fetches the user ID lock of the teacher; only "Y" counts as locked.
     */
    public void dbGetLockedDetails()
    {
        final ProgressDialog progressDialog = new ProgressDialog(TeacherDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final RequestQueue queue= getRequestQueue();
        // The teacher id goes to the lock lookup under students/, keyed as "lockedid" in getParams
        // below.
        String url = restapipath + "students/getLockedDetails_v1.php";
        StringRequest postrequest=new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject result = new JSONObject(response.toString());
                            int success = result.getInt("success");
                            if (success == 1)
                            {
                                // Any value other than "Y", such as "N" or "", counts as unlocked.
                                // A missing "locked" key throws into the catch and leaves both the
                                // flag and the label unchanged.
                                if (result.getString("locked").equals("Y"))
                                    useridLocked = true;
                                else
                                    useridLocked = false;
                                showLockState();
                            }
                            else if (success == 998)
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                            else if (success == 999)
                            {
                                // Code 998 above only shows a toast and keeps the screen open,
                                // whereas 999 also ends the session and returns the user to login.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(TeacherDetailsActivity.this, LoginActivity.class);
                                startActivity(outIntent);
                            }
                            else
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);

                        }catch (Exception ex)
                        {
                            ex.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                },

                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();

                        if (error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else if (error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                })
        {
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("lockedid",teacherid);
                return params;
            }
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        //Timeout of 15 seconds
        postrequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postrequest);
    }

    /**
     * Deletes the teacher; the screen closes on success.
     */
    public void dbDeleteTeacher()
    {
        final ProgressDialog progressDialog = new ProgressDialog(TeacherDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final RequestQueue queue= getRequestQueue();
        // The delete endpoint receives the same three session values plus "teacherid".
        String url = restapipath + "teachers/deleteTeacher_v1.php";
        StringRequest postrequest=new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject result = new JSONObject(response.toString());
                            int success = result.getInt("success");
                            if (success == 1) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.teacherdeleted), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT,Gravity.CENTER);
                                // Leaving at once means no local state needs updating after a
                                // delete. On any other code the screen stays open and the teacher
                                // is still shown.
                                finish();
                            }
                            else if (success == 998)
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                            else if (success == 999)
                            {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(TeacherDetailsActivity.this, LoginActivity.class);
                                startActivity(outIntent);
                            }
                            else
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);

                        }catch (Exception ex)
                        {
                            ex.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                },

                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();

                        if (error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else if (error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                })
        {
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("teacherid",teacherid);
                return params;
            }
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        //Timeout of 15 seconds
        postrequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postrequest);
    }

    /**
     * Resets the teacher's PIN; the server takes the teacher id under "resetid".
     */
    public void dbResetPIN()
    {
        final ProgressDialog progressDialog = new ProgressDialog(TeacherDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final RequestQueue queue= getRequestQueue();
        // The PIN reset endpoint lives under settings/, and the teacher id is sent as "resetid".
        String url = restapipath + "settings/resetPIN_v1.php";
        StringRequest postrequest=new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject result = new JSONObject(response.toString());
                            int success = result.getInt("success");
                            // A reset changes nothing shown on this screen, so success is reported
                            // only by a short info toast.
                            if (success == 1)
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.pinreset), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT,Gravity.CENTER);
                            else if (success == 998)
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                            else if (success == 999)
                            {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(TeacherDetailsActivity.this, LoginActivity.class);
                                startActivity(outIntent);
                            }
                            else
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }catch (Exception ex)
                        {
                            ex.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                },

                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();

                        if (error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else if (error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                })
        {
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("resetid",teacherid);
                return params;
            }
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        //Timeout of 15 seconds
        postrequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postrequest);
    }

    /**
     * Locks or unlocks the teacher's user ID, depending on the current flag.
     */
    public void dbUnlockUserID()
    {
        final ProgressDialog progressDialog = new ProgressDialog(TeacherDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final RequestQueue queue= getRequestQueue();
        // One endpoint handles both directions; the direction comes from the "userlocked" value
        // built in getParams below.
        String url = restapipath + "admin/lockUnlockUserID_v1.php";
        StringRequest postrequest=new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject result = new JSONObject(response.toString());
                            int success = result.getInt("success");
                            if (success == 1)
                            {
                                // The flag flips only when the reply is 1, so a refused or failed
                                // request leaves both the flag and the label as they were. For
                                // example: the flag is true, the request sends "Y", the reply is
                                // 1, and the screen shows the unlocked toast, sets the flag to
                                // false and labels the button lock.
                                if (useridLocked)
                                {
                                    new CustomToast().showToast(getApplicationContext(), getString(R.string.useridunlocked), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                    useridLocked = false;
                                }
                                else
                                {
                                    new CustomToast().showToast(getApplicationContext(), getString(R.string.useridlocked), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                                    useridLocked = true;
                                }
                                showLockState();
                            }
                            else if (success == 998)
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                            else if (success == 999)
                            {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(TeacherDetailsActivity.this, LoginActivity.class);
                                startActivity(outIntent);
                            }
                            else
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);

                        }catch (Exception ex)
                        {
                            ex.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                },

                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();

                        if (error instanceof TimeoutError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else if (error instanceof NoConnectionError) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                })
        {
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                // As on the student screen, this sends the current state: "Y" unlocks, "" locks.
                String data = "";
                // The flag is read when Volley builds the request body, not when dbUnlockUserID is
                // entered. The flag changes only later, in onResponse.
                if (useridLocked)
                    data = "Y";
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("unlockid",teacherid);
                params.put("userlocked",data);
                return params;
            }
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        //Timeout of 15 seconds
        postrequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postrequest);
    }

    //Function to create menu on Title Bar
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu's home item is handled in onOptionsItemSelected as action_home.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this screen. Home closes this task's activities through finishAffinity
        // and opens HomeActivity with the key, and because that case breaks instead of returning,
        // it still ends with the superclass call.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                outIntent = new Intent(this, HomeActivity.class);
                outIntent.putExtra("apikey",apikey);
                startActivity(outIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the queue on first use so all five request methods share one queue for this activity
     * instance. There is no locking, and every caller shown here runs on the main thread:
     * onCreate, onResume and the dialog handlers.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(TeacherDetailsActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // stop halts the cache and network dispatcher threads of the queue that
            // getRequestQueue built, so they do not keep running after the screen is destroyed.
            requestQueue.stop();
        }
    }

    @Override
    public void onResume() {
        // This runs on every resume, including the first one right after onCreate, so the details
        // load once on opening and again after returning from the edit, chat or photo screens. The
        // call is placed before super.onResume.
        dbTeacherDetails();
        super.onResume();
    }

}
