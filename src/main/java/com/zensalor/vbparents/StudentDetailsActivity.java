/*
 * Shows one student's record to a staff member or a parent and offers the actions that can be
 * taken on it. onCreate reads the student id, the API key and an optional studenttype marker from
 * the launching intent, and the login values from the Login preferences. It closes the screen
 * unless the session values are present and the screen's own class name is in the stored access
 * list. Each onResume posts a details request whose JSON reply fills the views. For a current
 * student, onCreate also fetches lock and activation flags that set the titles of the toggle menu
 * items. The request methods share one lazily built Volley queue and map the reply's numeric
 * success code to a view update, a toast, or a return to login, while the tap handlers pass the id
 * and key on to edit screens.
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
import android.widget.LinearLayout;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State is kept in fields because the Volley listeners, the dialog buttons and the menu callbacks
 * all run after onCreate returns and need what onCreate and earlier replies stored. Volley
 * delivers responses on the main thread, so these callbacks and the lifecycle methods do not run
 * at the same time.
 */
public class StudentDetailsActivity extends AppCompatActivity {

    //Initializing variables
    String userid = "",apikey = "",role,instituteid,restapipath,imagespath;
    /**
     * studentid comes from the intent and names the student in every request. alumni holds the
     * studenttype extra, or the literal "" when that extra is absent, and it selects between the
     * alumni path and the current-student path. academicyear stays "" for a current student and is
     * read from the intent only when studenttype is given.
     */
    String studentid = "",studentname,alumni = "",academicyear = "";

    /**
     * Boxed flags that mirror the server's state for the student's login lock, results lock and
     * activation. They start false and are set by dbGetLockedDetails. The toggle requests flip
     * them only after a reply with success code 1, and onPrepareOptionsMenu and the confirmation
     * dialogs read them to word the menu titles and the questions.
     */
    Boolean useridLocked = false,studentActivated = false,resultLocked = false;

    Intent inIntent;
    /**
     * Several handlers reuse this field to build the next screen's intent, and each assigns a new
     * Intent before putting extras, so no extras carry over between taps. The session-expiry
     * branches declare a local of the same name instead.
     */
    Intent outIntent;

    /**
     * Filled once in onCreate from the stored access list. The screen's own class name must appear
     * for the screen to stay open, and the menu and edit handlers look up further entries, such as
     * ResetPINFunction or EditAlumniDetailsFunction, before acting.
     */
    ArrayList<String> activityaccesslist = new ArrayList<>();

    /**
     * Taken from the first record of a details reply with code 1 and passed on to the
     * personal-details screen. Both are null until such a reply has arrived.
     */
    String medium,section;

    /**
     * Null until the first request and then holds the single queue built by getRequestQueue.
     */
    RequestQueue requestQueue;

    //OnCreate Function
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_details);

        //Set title of the activity
        setTitle(getString(R.string.viewstudentdetailstitle));

        //Set Home button on title bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Get values from previous activity
        inIntent = getIntent();
        // A missing apikey ends the screen at the session check below. studentid is used as given
        // in every request and in the photo URL. studentname starts from the intent and is
        // replaced by the server's value once details load.
        apikey = inIntent.getStringExtra("apikey");
        studentid = inIntent.getStringExtra("studentid");
        studentname = inIntent.getStringExtra("studentname");
        // The null test below depends only on whether studenttype is present, while the exact
        // value "alumni" switches endpoints, menus and edit checks elsewhere. For example,
        // studenttype "alumni" loads getAlumniDetails_v1.php and titlebar_menu, and a missing
        // extra loads getStudentDetails_v1.php and student_menu.
        alumni = inIntent.getStringExtra("studenttype");

        // No studenttype means a current student. The leaving-certificate block and the five
        // leaving fields are hidden because dbStudentDetails fills those fields only in the alumni
        // branch. alumni is set to "" so the later equals calls on it do not meet a null.
        if (alumni == null)
        {
            alumni = "";
            findViewById(R.id.linearLayoutLCDetails).setVisibility(View.GONE);
            findViewById(R.id.buttonUpdateLCDetails).setVisibility(View.GONE);

            findViewById(R.id.linearLayoutLeavingDate).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutProgress).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutConduct).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutReasonForLeaving).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutRemarks).setVisibility(View.GONE);
        }
        else {
            // Only for a studenttype extra is the academic year taken from the intent. It is sent
            // with the details request and passed to each edit screen.
            academicyear = inIntent.getStringExtra("academicyear");
        }

        //Get SharedPreferences
        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
        // Each value defaults to null when the login preferences lack it. Of these values, only
        // userid is tested before use. role is compared with "STAFF" through a constant-first
        // equals, so a null role counts as not STAFF without throwing.
        userid = pref.getString("userid", null);
        role = pref.getString("role",null);
        instituteid = pref.getString("instituteid", null);
        restapipath = pref.getString("restapipath", null);
        imagespath = pref.getString("imagespath", null);

        //Check whether Userid is null or APIKey is empty
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            Intent outIntent = new Intent(this, LoginActivity.class);
            startActivity(outIntent);
            return;
        }
        try {
            // The stored list is a JSON array of objects, and only their configvalue strings are
            // collected. A missing preference or malformed JSON throws and reaches the catch
            // below. For example,
            // [{"configvalue":"StudentDetailsActivity"},{"configvalue":"ResetPINFunction"}] gives
            // a two-entry list that opens this screen and allows PIN reset but not deletion.
            JSONArray jsonArray = new JSONArray(pref.getString("activityaccesslist", null));
            for (int i = 0; i < jsonArray.length(); i++) {
                activityaccesslist.add(jsonArray.getJSONObject(i).getString("configvalue"));
            }
            // getSimpleName gives StudentDetailsActivity here, so that exact string must be in the
            // list. Matching is case-sensitive, through ArrayList.contains and String.equals.
            if (!activityaccesslist.contains(getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            // Any parsing failure, including an element without a configvalue key, denies access
            // instead of opening the screen with a partial list. finish with return again keeps
            // onResume from sending a request.
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }

        // The lock and activation flags matter only for current students, whose menu has the
        // toggle items. The test is true when the studenttype extra was absent, because alumni
        // then holds the literal assigned above. For alumni all three flags stay false. On first
        // open this request and the details request from onResume run at the same time, each with
        // its own loading dialog.
        if (alumni == "")
            dbGetLockedDetails();

        // A role missing from the Login preferences counts as not STAFF, here and in later
        // handlers. Chat is offered only to STAFF.
        if ("STAFF".equals(role))
            findViewById(R.id.buttonChat).setVisibility(View.VISIBLE);

        // The photo URL is imagespath followed by instituteid, a slash and studentid. With
        // imagespath P, institute 7 and student 42, the URL is P7/42. Disk caching is off, so a
        // replaced photo is fetched again on the next load, and any load failure shows the default
        // account icon instead.
        CircleImageView imageViewDP = findViewById(R.id.circleImageViewDP);
        Glide.with(this).load(imagespath + instituteid + "/" + studentid).diskCacheStrategy(DiskCacheStrategy.NONE).error(R.drawable.ic_account_circle_100dp).into(imageViewDP);

        //Copy user ID to clipboard on long click
        final TextView txtViewUserID = findViewById(R.id.txtViewUserID);
        // Long-pressing the row copies whatever txtViewUserID shows at that moment. That is the
        // userid from the latest details reply, or the layout's own text if no reply has arrived
        // yet.
        LinearLayout llUserID = findViewById(R.id.llUserID);
        llUserID.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(CLIPBOARD_SERVICE);
                // The clip is plain text with the label "text". Setting it as the primary clip
                // replaces what the clipboard held before.
                ClipData clip = ClipData.newPlainText("text", txtViewUserID.getText().toString());
                clipboard.setPrimaryClip(clip);
                new CustomToast().showToast(getApplicationContext(), getString(R.string.useridcopied), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT,Gravity.CENTER);
                // Returning true tells Android that the long press was handled, so no click is
                // delivered for the same touch.
                return true;
            }
        });


    }

    //OnClick function for Chat
    public void onChat(View view)
    {
        // Opens a chat with the student as the other party. The button becomes visible only for
        // STAFF in onCreate and is hidden again for alumni once their details load.
        Intent intent = new Intent(this,ChatActivity.class);
        intent.putExtra("apikey",apikey);
        intent.putExtra("chateeid",studentid);
        intent.putExtra("chateename",studentname);
        startActivity(intent);
    }

    public void onUpdate(View view)
    {
        // Alumni records can be edited only when EditAlumniDetailsFunction is in the access list,
        // while current students pass straight through. For example, studenttype alumni with no
        // such entry only shows the not-authorized toast, and a current student always reaches
        // AddUpdateStudentActivity. The same rule guards each of the edit handlers below.
        if (alumni.equals("alumni") && !activityaccesslist.contains("EditAlumniDetailsFunction"))
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
        else
        {
            Intent intent = new Intent(this,AddUpdateStudentActivity.class);
            intent.putExtra("studentid",studentid);
            intent.putExtra("apikey",apikey);
            intent.putExtra("academicyear",academicyear);
            intent.putExtra("studenttype",alumni);
            startActivity(intent);
        }
    }

    //OnClick function for View Photo
    public void onViewPhoto(View view)
    {
        Intent intent = new Intent(this, ViewPhotoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The photo screen is given the student id as photoid, the same id that ends the thumbnail
        // URL in onCreate.
        intent.putExtra("photoid",studentid);
        intent.putExtra("apikey",apikey);
        startActivity(intent);
    }

    //OnClick Function for Personal Details
    public void onUpdatePersonalDetails(View view)
    {
        if (alumni.equals("alumni") && !activityaccesslist.contains("EditAlumniDetailsFunction"))
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
        else {
            // Unlike the contact and bank screens, this one also receives medium and section from
            // the loaded record. Both are null if the details reply has not yet arrived.
            outIntent = new Intent(this, StudentPersonalDetailsActivity.class);
            outIntent.putExtra("studentid", studentid);
            outIntent.putExtra("apikey", apikey);
            outIntent.putExtra("medium",medium);
            outIntent.putExtra("section",section);
            outIntent.putExtra("academicyear",academicyear);
            outIntent.putExtra("studenttype",alumni);
            startActivity(outIntent);
        }
    }

    //OnClick Function for Contact Details
    public void onUpdateContactDetails(View view)
    {
        if (alumni.equals("alumni") && !activityaccesslist.contains("EditAlumniDetailsFunction"))
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
        else {
            // The contact and bank screens get the same four extras: the student id, the key, the
            // academic year and studenttype. academicyear and studenttype are both "" for a
            // current student.
            outIntent = new Intent(this, StudentContactDetailsActivity.class);
            outIntent.putExtra("studentid", studentid);
            outIntent.putExtra("apikey", apikey);
            outIntent.putExtra("academicyear",academicyear);
            outIntent.putExtra("studenttype",alumni);
            startActivity(outIntent);
        }
    }

    //OnClick Function for Bank Details
    public void onUpdateBankDetails(View view)
    {
        if (alumni.equals("alumni") && !activityaccesslist.contains("EditAlumniDetailsFunction"))
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
        else {
            outIntent = new Intent(this, StudentBankDetailsActivity.class);
            outIntent.putExtra("studentid", studentid);
            outIntent.putExtra("apikey", apikey);
            outIntent.putExtra("academicyear",academicyear);
            outIntent.putExtra("studenttype",alumni);
            startActivity(outIntent);
        }
    }

    /**
     * The button that calls this is hidden in onCreate unless studenttype was given. Unlike the
     * leaving path in dbGetLCPreCheck, it passes the academic year and studenttype along with the
     * name.
     */
    public void onUpdateLCDetails(View view)
    {
        if (alumni.equals("alumni") && !activityaccesslist.contains("EditAlumniDetailsFunction"))
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
        else {
            outIntent = new Intent(this, StudentLeavingCertificateDetailsActivity.class);
            outIntent.putExtra("studentid", studentid);
            outIntent.putExtra("studentname", studentname);
            outIntent.putExtra("apikey", apikey);
            outIntent.putExtra("academicyear",academicyear);
            outIntent.putExtra("studenttype",alumni);
            startActivity(outIntent);
        }
    }

    //Database function to get Student Details
    public void dbStudentDetails()
    {
        // Each request shows its own loading dialog. Both the response listener and the error
        // listener dismiss it first, so it closes whatever the outcome.
        final ProgressDialog progressDialog = new ProgressDialog(StudentDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // All requests of this screen share one queue, stopped when the screen is destroyed.
        final RequestQueue queue= getRequestQueue();
        String url;
        // The alumni flag picks the endpoint, and both endpoints receive the same five form fields
        // from getParams below.
        if (alumni.equals("alumni"))
            url = restapipath + "students/getAlumniDetails_v1.php";
        else
            url = restapipath + "students/getStudentDetails_v1.php";
        StringRequest postrequest=new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject result = new JSONObject(response.toString());
                            // getInt throws when "success" is missing or not a number, which ends
                            // in the catch with the generic error. The codes are 1 for data, 2 for no
                            // such student and 999 for an invalid session; anything else, 998
                            // included, shows the generic error.
                            int success = result.getInt("success");
                            if (success == 1)
                            {
                                // Only the first record is read. An empty array throws a
                                // JSONException that the catch below reports with the generic
                                // error, leaving every view as the layout set it.
                                JSONArray jsonArray = result.getJSONArray("studentdata");
                                // medium, section and studentname are kept in fields because later
                                // taps pass them on and the confirmation dialogs quote
                                // studentname. Each getString throws on a missing key, which ends
                                // in the catch.
                                medium = jsonArray.getJSONObject(0).getString("mediumname");
                                section = jsonArray.getJSONObject(0).getString("section");
                                studentname = jsonArray.getJSONObject(0).getString("studentname");
                                ((TextView) findViewById(R.id.txtViewName)).setText(jsonArray.getJSONObject(0).getString("studentname"));
                                ((TextView) findViewById(R.id.txtViewUserID)).setText(jsonArray.getJSONObject(0).getString("userid"));
                                ((TextView) findViewById(R.id.txtViewMedium)).setText(jsonArray.getJSONObject(0).getString("mediumname"));
                                ((TextView) findViewById(R.id.txtViewSection)).setText(jsonArray.getJSONObject(0).getString("section"));
                                ((TextView) findViewById(R.id.txtViewStream)).setText(jsonArray.getJSONObject(0).getString("streamname"));
                                ((TextView) findViewById(R.id.txtViewStandard)).setText(jsonArray.getJSONObject(0).getString("standard"));
                                ((TextView) findViewById(R.id.txtViewDivision)).setText(jsonArray.getJSONObject(0).getString("division"));
                                ((TextView) findViewById(R.id.txtViewHouse)).setText(jsonArray.getJSONObject(0).getString("housename"));
                                ((TextView) findViewById(R.id.txtViewSaralID)).setText(jsonArray.getJSONObject(0).getString("saralid"));
                                ((TextView) findViewById(R.id.txtViewRollNo)).setText(jsonArray.getJSONObject(0).getString("rollno"));
                                ((TextView) findViewById(R.id.txtViewGRNumber)).setText(jsonArray.getJSONObject(0).getString("grnumber"));
                                ((TextView) findViewById(R.id.txtViewAdmissionDate)).setText(jsonArray.getJSONObject(0).getString("admissiondate"));
                                ((TextView) findViewById(R.id.txtViewAdmissionStd)).setText(jsonArray.getJSONObject(0).getString("admissionstd"));
                                ((TextView) findViewById(R.id.txtViewPrevSchool)).setText(jsonArray.getJSONObject(0).getString("prevschool"));
                                // An empty appversion means the app is shown as not installed. Any
                                // other value shows yes, and the raw version string is displayed
                                // below.
                                if (jsonArray.getJSONObject(0).getString("appversion").equals(""))
                                    ((TextView) findViewById(R.id.txtViewAppInstalled)).setText(getString(R.string.no));
                                else
                                    ((TextView) findViewById(R.id.txtViewAppInstalled)).setText(getString(R.string.yes));
                                ((TextView) findViewById(R.id.txtViewAppVersion)).setText(jsonArray.getJSONObject(0).getString("appversion"));
                                ((TextView) findViewById(R.id.txtViewLastLoggedIn)).setText(jsonArray.getJSONObject(0).getString("lastloggedin"));
                                ((TextView) findViewById(R.id.txtViewFatherName)).setText(jsonArray.getJSONObject(0).getString("fathername"));
                                ((TextView) findViewById(R.id.txtViewMotherName)).setText(jsonArray.getJSONObject(0).getString("mothername"));
                                ((TextView) findViewById(R.id.txtViewDOB)).setText(jsonArray.getJSONObject(0).getString("dob"));
                                ((TextView) findViewById(R.id.txtViewGender)).setText(jsonArray.getJSONObject(0).getString("gendername"));
                                ((TextView) findViewById(R.id.txtViewBloodGroup)).setText(jsonArray.getJSONObject(0).getString("bloodgroup"));
                                ((TextView) findViewById(R.id.txtViewSocialCategory)).setText(jsonArray.getJSONObject(0).getString("socialcategoryname"));
                                ((TextView) findViewById(R.id.txtViewMotherTongue)).setText(jsonArray.getJSONObject(0).getString("languagename"));
                                ((TextView) findViewById(R.id.txtViewReligion)).setText(jsonArray.getJSONObject(0).getString("religionname"));
                                ((TextView) findViewById(R.id.txtViewCaste)).setText(jsonArray.getJSONObject(0).getString("caste"));
                                ((TextView) findViewById(R.id.txtViewDisability)).setText(jsonArray.getJSONObject(0).getString("disabilityname"));
                                ((TextView) findViewById(R.id.txtViewNationality)).setText(jsonArray.getJSONObject(0).getString("nationality"));
                                ((TextView) findViewById(R.id.txtViewPlaceOfBirth)).setText(jsonArray.getJSONObject(0).getString("placeofbirth"));
                                ((TextView) findViewById(R.id.txtViewStudentContact)).setText(jsonArray.getJSONObject(0).getString("studentcontact"));
                                ((TextView) findViewById(R.id.txtViewParentContact)).setText(jsonArray.getJSONObject(0).getString("parentcontact"));
                                ((TextView) findViewById(R.id.txtViewStudentEmail)).setText(jsonArray.getJSONObject(0).getString("studentemail"));
                                ((TextView) findViewById(R.id.txtViewParentEmail)).setText(jsonArray.getJSONObject(0).getString("parentemail"));
                                ((TextView) findViewById(R.id.txtViewAddress)).setText(jsonArray.getJSONObject(0).getString("address"));
                                ((TextView) findViewById(R.id.txtViewBankAccount)).setText(jsonArray.getJSONObject(0).getString("bankaccount"));
                                ((TextView) findViewById(R.id.txtViewIFSCCode)).setText(jsonArray.getJSONObject(0).getString("ifsccode"));
                                ((TextView) findViewById(R.id.txtViewFatherOccupation)).setText(jsonArray.getJSONObject(0).getString("fatheroccupation"));
                                ((TextView) findViewById(R.id.txtViewMotherOccupation)).setText(jsonArray.getJSONObject(0).getString("motheroccupation"));
                                ((TextView) findViewById(R.id.txtViewAadhaar)).setText(jsonArray.getJSONObject(0).getString("aadhaar"));
                                // BPL and RTE show yes only for the exact value Y. N, an empty
                                // string or a lowercase y all show no.
                                if (jsonArray.getJSONObject(0).getString("bpl").equals("Y"))
                                    ((TextView) findViewById(R.id.txtViewBPL)).setText(getString(R.string.yes));
                                else
                                    ((TextView) findViewById(R.id.txtViewBPL)).setText(getString(R.string.no));
                                if (jsonArray.getJSONObject(0).getString("rte").equals("Y"))
                                    ((TextView) findViewById(R.id.txtViewRTE)).setText(getString(R.string.yes));
                                else
                                    ((TextView) findViewById(R.id.txtViewRTE)).setText(getString(R.string.no));
                                ((TextView) findViewById(R.id.txtViewBankName)).setText(jsonArray.getJSONObject(0).getString("bankname"));
                                ((TextView) findViewById(R.id.txtViewBranchName)).setText(jsonArray.getJSONObject(0).getString("branchname"));
                                ((TextView) findViewById(R.id.txtViewPayeeName)).setText(jsonArray.getJSONObject(0).getString("payeename"));
                                ((TextView) findViewById(R.id.txtViewMICRCode)).setText(jsonArray.getJSONObject(0).getString("micrcode"));

                                // Current students get a class-teacher link. Alumni instead fill
                                // the leaving fields, which onCreate leaves visible only for them.
                                if (!alumni.equals("alumni"))
                                {
                                    // Captured as final so that the click listener keeps this
                                    // reply's teacher id. A later reload calls setOnClickListener
                                    // again, which replaces the old listener with one holding the
                                    // new id.
                                    final String teacherid = jsonArray.getJSONObject(0).getString("teacherid");
                                    ((TextView)findViewById(R.id.txtViewClassTeacher)).setText(jsonArray.getJSONObject(0).getString("staffname"));
                                    ((LinearLayout)findViewById(R.id.linearLayoutClassTeacher)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // STAFF users open the staff view of the teacher. Any
                                            // other role, including a missing one, opens the
                                            // parents' view. Both views receive only the key and
                                            // the teacher id.
                                            if ("STAFF".equals(role))
                                                outIntent = new Intent(StudentDetailsActivity.this,TeacherDetailsActivity.class);
                                            else
                                                outIntent = new Intent(StudentDetailsActivity.this,ParentsTeacherDetailsActivity.class);
                                            outIntent.putExtra("apikey",apikey);
                                            outIntent.putExtra("teacherid",teacherid);
                                            startActivity(outIntent);
                                        }
                                    });
                                }
                                else
                                {
                                    ((TextView) findViewById(R.id.txtViewLeavingDate)).setText(jsonArray.getJSONObject(0).getString("leavingdate"));
                                    ((TextView) findViewById(R.id.txtViewProgress)).setText(jsonArray.getJSONObject(0).getString("progress"));
                                    ((TextView) findViewById(R.id.txtViewConduct)).setText(jsonArray.getJSONObject(0).getString("conduct"));
                                    ((TextView) findViewById(R.id.txtViewReasonForLeaving)).setText(jsonArray.getJSONObject(0).getString("reasonforleaving"));
                                    ((TextView) findViewById(R.id.txtViewRemarks)).setText(jsonArray.getJSONObject(0).getString("remarks"));
                                    // Chat is removed for alumni even when onCreate showed it for
                                    // a STAFF user.
                                    findViewById(R.id.buttonChat).setVisibility(View.GONE);
                                }

                            }
                            else if (success == 2)
                            {
                                // Code 2 shows the not-found toast and finishes this screen. The
                                // user returns to whatever is below it in the back stack.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.studentnotfound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                                finish();
                            }
                            else if (success == 999)
                            {
                                // Code 999 ends the session: finishAffinity closes this task's
                                // screens and the login screen is started. The local intent
                                // shadows the field and leaves the field unchanged.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(StudentDetailsActivity.this, LoginActivity.class);
                                startActivity(outIntent);
                            }
                            else
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }catch (Exception ex)
                        {
                            // Parse failures, missing keys and an empty studentdata array all end
                            // here. Views set before the failing key keep their new values, and
                            // later views keep their old ones.
                            ex.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                },

                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();

                        // Timeouts and lost connections have their own message. Any other Volley
                        // error, such as an HTTP error status, shows the generic error.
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
            // Volley asks for these params when it builds the request body and encodes them as
            // form fields, which matches the Content-Type header below. userid is the logged-in
            // user from preferences, and the student is named by studentid.
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("studentid", studentid);
                params.put("academicyear", academicyear);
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
        // With zero retries the POST is sent once. It fails after 15 seconds with a TimeoutError,
        // which the error listener reports as an unstable connection.
        queue.add(postrequest);
    }

    /**
     * Fetches three Y/N flags for the student: user id locked, results locked and active. It then
     * asks for the options menu to be prepared again so that the toggle titles match the server.
     */
    public void dbGetLockedDetails()
    {
        final ProgressDialog progressDialog = new ProgressDialog(StudentDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final RequestQueue queue= getRequestQueue();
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
                                // Each flag becomes true only for the exact string Y. A missing
                                // key throws into the catch, and flags assigned before that key
                                // keep their new values. For example, a reply with locked Y but no
                                // lockresults leaves useridLocked true and shows the generic
                                // error.
                                if (result.getString("locked").equals("Y"))
                                    useridLocked = true;
                                else
                                    useridLocked = false;
                                if (result.getString("lockresults").equals("Y"))
                                    resultLocked = true;
                                else
                                    resultLocked = false;
                                if (result.getString("active").equals("Y"))
                                    studentActivated = true;
                                else
                                    studentActivated = false;
                                // invalidateOptionsMenu makes the system call onPrepareOptionsMenu
                                // again, which rewrites the three toggle titles from these flags.
                                invalidateOptionsMenu();
                            }
                            else if (success == 998)
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                            else if (success == 999)
                            {
                                // Code 999 clears the task and returns to login. Code 998 above
                                // only shows the same invalid-session toast and leaves this screen
                                // open.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(StudentDetailsActivity.this, LoginActivity.class);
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
                // This endpoint takes the student as lockedid rather than studentid.
                params.put("lockedid",studentid);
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
     * Deletes the student after the menu confirmation. Code 1 shows a short toast and finishes
     * this screen, code 999 returns to login, and 998 or any unknown code only shows a toast.
     */
    public void dbDeleteStudent()
    {
        //Initializing Progress Dialog
        final ProgressDialog progressDialog = new ProgressDialog(StudentDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final RequestQueue queue= getRequestQueue();
        String url = restapipath + "students/deleteStudent_v1.php";
        StringRequest postrequest=new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject result = new JSONObject(response.toString());
                            int success = result.getInt("success");
                            // The details screen closes only after the server reports code 1. On
                            // any failure it stays open with the record unchanged.
                            if (success == 1) {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.studentdeleted), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT,Gravity.CENTER);
                                finish();
                            }
                            else if (success == 998)
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                            else if (success == 999)
                            {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(StudentDetailsActivity.this, LoginActivity.class);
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
                params.put("studentid",studentid);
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
     * Asks the server whether the student may be marked as left. Code 1 opens the
     * leaving-certificate screen and finishes this one. Code 2 shows a short fees-pending toast
     * and keeps this screen open.
     */
    public void dbGetLCPreCheck()
    {
        final ProgressDialog progressDialog = new ProgressDialog(StudentDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final RequestQueue queue= getRequestQueue();
        String url = restapipath + "students/getLCPreCheck_v1.php";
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
                                // Only the id, the name and the key are passed here, so the
                                // certificate screen receives no academic year or studenttype,
                                // unlike in onUpdateLCDetails.
                                outIntent = new Intent(StudentDetailsActivity.this,StudentLeavingCertificateDetailsActivity.class);
                                outIntent.putExtra("studentid",studentid);
                                outIntent.putExtra("studentname",studentname);
                                outIntent.putExtra("apikey",apikey);
                                startActivity(outIntent);
                                // Calling finish after startActivity removes this screen from the
                                // back stack, so leaving the certificate screen does not return to
                                // this student view.
                                finish();
                            }
                            else if (success == 2)
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.feespending), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT,Gravity.CENTER);
                            else if (success == 999)
                            {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(StudentDetailsActivity.this, LoginActivity.class);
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
                params.put("studentid",studentid);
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
     * Resets the student's PIN after confirmation. The student goes as resetid, and a code 1 reply
     * only shows a toast; nothing on this screen changes.
     */
    public void dbResetPIN()
    {
        //Initializing Progress Dialog
        final ProgressDialog progressDialog = new ProgressDialog(StudentDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final RequestQueue queue= getRequestQueue();
        String url = restapipath + "settings/resetPIN_v1.php";
        StringRequest postrequest=new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject result = new JSONObject(response.toString());
                            int success = result.getInt("success");
                            if (success == 1)
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.pinreset), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT,Gravity.CENTER);
                            else if (success == 998)
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                            else if (success == 999)
                            {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(StudentDetailsActivity.this, LoginActivity.class);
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
                params.put("resetid",studentid);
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
     * Toggles the student's login lock. The request carries the current state, and the flag flips
     * only when the reply has code 1, so a failed request leaves the flag and the menu title as
     * they were.
     */
    public void dbUnlockUserID()
    {
        //Initializing Progress Dialog
        final ProgressDialog progressDialog = new ProgressDialog(StudentDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final RequestQueue queue= getRequestQueue();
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
                                // For example, with useridLocked true the request sends userlocked
                                // Y. A code 1 reply shows the unlocked toast and sets the flag
                                // false, and the menu item then reads lock user id.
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
                                invalidateOptionsMenu();
                            }
                            else if (success == 998)
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                            else if (success == 999)
                            {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(StudentDetailsActivity.this, LoginActivity.class);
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
                String data = "";
                // userlocked carries the state being left: Y when the student is locked now and ""
                // when not. The results and activation requests instead send the desired new
                // state.
                if (useridLocked)
                    data = "Y";
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("unlockid",studentid);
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

    /**
     * Toggles the results lock with the same flow as the login lock, gated in the menu by
     * UnlockResultsFunction for both directions.
     */
    public void dbUnlockResults()
    {
        final ProgressDialog progressDialog = new ProgressDialog(StudentDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final RequestQueue queue= getRequestQueue();
        String url = restapipath + "marksandresults/lockUnlockResults_v1.php";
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
                                // A code 1 reply while resultLocked is true means the results were
                                // just unlocked. The flag flips and the menu title changes from
                                // show results to lock results.
                                if (resultLocked)
                                {
                                    new CustomToast().showToast(getApplicationContext(), getString(R.string.resultsunlocked), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT,Gravity.CENTER);
                                    resultLocked = false;
                                }
                                else
                                {
                                    new CustomToast().showToast(getApplicationContext(), getString(R.string.resultslocked), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT,Gravity.CENTER);
                                    resultLocked = true;
                                }
                                invalidateOptionsMenu();
                            }
                            else if (success == 998)
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                            else if (success == 999)
                            {
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(StudentDetailsActivity.this, LoginActivity.class);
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
                // lockresults is the new state: Y to lock when results are unlocked now, and "" to
                // unlock when they are locked. For example, resultLocked false sends Y.
                String data = "Y";
                if (resultLocked)
                    data = "";
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("unlockid",studentid);
                params.put("lockresults",data);
                return params;
            }
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // The same 15-second timeout with no retries as the other requests, so a slow reply is
        // reported once and not sent again.
        postrequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postrequest);

    }

    /**
     * Toggles activation. The field active carries the new state: N when the student is active now
     * and Y otherwise.
     */
    public void dbActivateStudent()
    {
        final ProgressDialog progressDialog = new ProgressDialog(StudentDetailsActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final RequestQueue queue= getRequestQueue();
        String url = restapipath + "admin/activateStudent_v1.php";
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
                                if (studentActivated)
                                {
                                    new CustomToast().showToast(getApplicationContext(), getString(R.string.studentdeactivated), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT,Gravity.CENTER);
                                    studentActivated = false;
                                }
                                else
                                {
                                    new CustomToast().showToast(getApplicationContext(), getString(R.string.studentactivated), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT,Gravity.CENTER);
                                    studentActivated = true;
                                }
                                invalidateOptionsMenu();
                            }
                            else if (success == 999)
                            {
                                // This request has no branch for 998, so that code shows the
                                // generic error, unlike the lock, PIN and delete requests.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                                finishAffinity();
                                Intent outIntent = new Intent(StudentDetailsActivity.this, LoginActivity.class);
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
                // For example, studentActivated false sends active Y. A code 1 reply shows the
                // activated toast and sets the flag true, so the menu then offers deactivation.
                String data = "Y";
                if (studentActivated)
                    data = "N";
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("activateid",studentid);
                params.put("active",data);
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
        //Inflate Title bar menu
        if (alumni.equals("alumni"))
            getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        else
            getMenuInflater().inflate(R.menu.student_menu, menu);
        // Returning true lets the inflated menu show. The menu is titlebar_menu only when
        // studenttype was exactly alumni, and student_menu for a missing or any other studenttype.
        return true;
    }

    /**
     * Runs before the menu is shown and again after each invalidateOptionsMenu call, and words
     * each toggle as the action it will perform. The three lookups run only in the current-student
     * case, where student_menu was inflated. A locked user id reads unlock user id, locked results
     * read show results, and an active student reads deactivate student.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (alumni == "") {
            if (useridLocked)
                menu.findItem(R.id.action_unlock).setTitle(getString(R.string.unlockuserid));
            else
                menu.findItem(R.id.action_unlock).setTitle(getString(R.string.lockuserid));
        }
        if (alumni == "") {
            if (resultLocked)
                menu.findItem(R.id.action_lockresults).setTitle(getString(R.string.showresults));
            else
                menu.findItem(R.id.action_lockresults).setTitle(getString(R.string.lockresults));
        }
        if (alumni == "") {
            if (studentActivated)
                menu.findItem(R.id.action_activate).setTitle(getString(R.string.deactivatestudent));
            else
                menu.findItem(R.id.action_activate).setTitle(getString(R.string.activatestudent));
        }

        // The superclass result decides whether the menu is displayed. The titles set above only
        // change labels and never hide items.
        return super.onPrepareOptionsMenu(menu);
    }

    //Function to execute appropriate functionality on selection of menu
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item returns true, and unknown ids go to the superclass. Each action other
        // than the two navigation items first checks its own access-list entry and shows the
        // not-authorized toast when the entry is absent.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_home:
                // finishAffinity clears this task's screens before the home screen starts, so back
                // does not return here. STAFF users get HomeActivity, and any other or missing
                // role gets ParentsHomeActivity.
                finishAffinity();
                if ("STAFF".equals(role))
                    outIntent = new Intent(this, HomeActivity.class);
                else
                    outIntent = new Intent(this,ParentsHomeActivity.class);
                outIntent.putExtra("apikey",apikey);
                startActivity(outIntent);
                break;
            case R.id.action_reset:
                if (!activityaccesslist.contains("ResetPINFunction"))
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                else
                {
                    // The confirmation cannot be cancelled with back or an outside tap because
                    // cancelable is off. Only yes sends the reset, and no just lets the dialog
                    // close itself.
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(StudentDetailsActivity.this);
                    builder1.setMessage(getString(R.string.areyousureresetpin, studentname));
                    builder1.setCancelable(false);

                    builder1.setPositiveButton(
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The request starts only after confirmation, and its loading
                                    // dialog appears once this dialog closes.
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
                break;
            case R.id.action_delete:
                // Deletion is gated by DeleteStudentFunction. The question quotes studentname,
                // which is the server's name once details have loaded.
                if (!activityaccesslist.contains("DeleteStudentFunction"))
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                else
                {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(StudentDetailsActivity.this);
                    builder1.setMessage(getString(R.string.areyousuredelete, studentname));
                    builder1.setCancelable(false);

                    builder1.setPositiveButton(
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dbDeleteStudent();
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
                break;
            case R.id.action_left:
                // Marking the student as left is gated by the activity name StudentLeftActivity.
                // It goes through the fee pre-check instead of a confirmation dialog.
                if (!activityaccesslist.contains("StudentLeftActivity"))
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                else
                    dbGetLCPreCheck();

                break;
            case R.id.action_unlock:
                if (!activityaccesslist.contains("UnlockUserIDFunction"))
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                else
                {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(StudentDetailsActivity.this);
                    // The question follows the current flag. A locked user id asks about
                    // unlocking, and yes then calls dbUnlockUserID, which sends userlocked Y.
                    if (useridLocked)
                        builder1.setMessage(getString(R.string.areyousureuseridunlock, studentname));
                    else
                        builder1.setMessage(getString(R.string.areyousureuseridlock, studentname));
                    builder1.setCancelable(false);
                    builder1.setPositiveButton(
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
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
                break;

            case R.id.action_lockresults:

                // Both locking and unlocking results need UnlockResultsFunction. The question
                // follows resultLocked, in the same way as the user id toggle.
                if (!activityaccesslist.contains("UnlockResultsFunction"))
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                else
                {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(StudentDetailsActivity.this);
                    if (resultLocked)
                        builder1.setMessage(getString(R.string.areyousureresultsunlock, studentname));
                    else
                        builder1.setMessage(getString(R.string.areyousureresultslock, studentname));
                    builder1.setCancelable(false);
                    builder1.setPositiveButton(
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dbUnlockResults();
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
                break;
            case R.id.action_activate:
                // ActivateStudentFunction covers both activation and deactivation. The question
                // follows studentActivated.
                if (!activityaccesslist.contains("ActivateStudentFunction"))
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                else
                {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(StudentDetailsActivity.this);
                    if (studentActivated)
                        builder1.setMessage(getString(R.string.areyousurestudentdeactivate, studentname));
                    else
                        builder1.setMessage(getString(R.string.areyousurestudentactivate, studentname));
                    builder1.setCancelable(false);
                    builder1.setPositiveButton(
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dbActivateStudent();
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

                break;
            case R.id.action_updateuserid:

                // After the id update screen opens, this screen finishes, so it is not left
                // showing the old user id behind it.
                if (!activityaccesslist.contains("UpdateStudentIDActivity"))
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                else
                {
                    outIntent = new Intent(this,UpdateStudentIDActivity.class);
                    outIntent.putExtra("studentid",studentid);
                    outIntent.putExtra("studentname",studentname);
                    outIntent.putExtra("apikey",apikey);
                    startActivity(outIntent);
                    finish();
                }

                break;
            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    /**
     * The queue is built on the first request of any kind and then reused. Volley.newRequestQueue
     * also starts the queue's dispatcher threads, which is why onDestroy stops it.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(StudentDetailsActivity.this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue stays null when the screen closed before sending anything, for example after
        // the session or access check in onCreate.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public void onResume() {
        // Reloading on every resume refreshes the views after a return from any edit screen opened
        // here. The first load also comes this way, right after onCreate, and each reload builds a
        // new loading dialog and a new class-teacher listener.
        dbStudentDetails();
        super.onResume();
    }

}
