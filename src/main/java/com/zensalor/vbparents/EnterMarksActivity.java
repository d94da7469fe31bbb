/*
 * Lets a teacher step through a class list one student at a time and enter, change or clear that
 * student's marks, grade or subject comments for one exam. onCreate takes the exam selection from
 * the launching intent and the session from the "Login" preferences. It checks the session and
 * screen access, then picks one of three entry modes by comparing examid with two GlobalConstants
 * ids. dbStudentList fills the shared students array, and currentstudent indexes the row on
 * screen. Prev/Next, save and delete all move that index and repaint the same name, value and
 * absent widgets, showing an entry-complete state after the last row. All four server calls go
 * through one Volley queue, which onDestroy stops.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnterMarksActivity extends AppCompatActivity {

    /**
     * Kept so onCreate can read every exam selection extra from the same launching intent.
     */
    Intent inIntent;
    /**
     * apikey comes from the intent extras, while userid, instituteid and restapipath come from the
     * "Login" preferences. All of them except restapipath are sent as form fields, and restapipath
     * is the URL prefix for every request.
     */
    String userid = "", apikey = "", instituteid, academicyearname, restapipath;
    /**
     * Exam selection copied from the intent in onCreate. examid also chooses the entry mode
     * everywhere in this class. In marks mode, marksoutof is parsed as an int when saving and is
     * sent as "outof".
     */
    String medium = "", standard = "", division = "", semester = "", subjectid = "", examtypeid = "", examid = "", marksoutof = "", startingrollno = "";

    /**
     * totalstudents is the length of the student list from the server. currentstudent is the index
     * of the row on screen. It starts at the int default of 0, so the first student is shown once
     * the list loads.
     */
    int totalstudents, currentstudent;

    // Student Arrays
    String[][] students;// studentid, studentname, marks/grade/comments, locked, absent

    /**
     * Created lazily by getRequestQueue and stopped in onDestroy. It stays null if no request was
     * ever made.
     */
    private RequestQueue requestQueue;

    /**
     * Returns the single queue for this screen and creates it on the first call. All four db
     * methods use it, so onDestroy can stop everything through one field.
     */
    private RequestQueue getRequestQueue()
    {
        if(requestQueue == null){ requestQueue = Volley.newRequestQueue(EnterMarksActivity.this); }
        return requestQueue;
    }

    /**
     * Order matters here. The session check and the access check both return before any view is
     * touched or request sent. Only after both pass is the mode layout set up and the student list
     * requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_marks);

        // The Up arrow shown here comes back as android.R.id.home in onOptionsItemSelected, which
        // only finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.entermarkstitle));

        // Each extra is read by key. The values are used as text on screen and as request fields,
        // and none of them is checked here except startingrollno.
        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        academicyearname = inIntent.getStringExtra("academicyearname");
        medium = inIntent.getStringExtra("medium");
        standard = inIntent.getStringExtra("standard");
        division = inIntent.getStringExtra("division");
        semester = inIntent.getStringExtra("semester");
        subjectid = inIntent.getStringExtra("subjectid");
        examtypeid = inIntent.getStringExtra("examtypeid");
        examid = inIntent.getStringExtra("examid");
        marksoutof = inIntent.getStringExtra("marksoutof");
        startingrollno = inIntent.getStringExtra("startingrollno");
        // An empty starting roll number becomes "0" before dbStudentList sends it as
        // startingrollno.
        if(startingrollno.equals("")){ startingrollno = "0"; }

        // Preferences file "Login" is read with null defaults. A value never stored comes back as
        // null, and only a null userid is checked below.
        SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
        userid = prefs.getString("userid", null);
        instituteid = prefs.getString("instituteid", null);
        // restapipath is joined directly to each relative script path, for example restapipath +
        // "marksandresults/enterMarks_v1.php", with no separator added.
        restapipath = prefs.getString("restapipath", null);

        // A missing user id or a missing or empty apikey counts as an expired session, and the user
        // is sent back to login.
        if(userid == null || apikey == null || "".equals(apikey)){
            CustomToast toast = new CustomToast();
            toast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent logoutIntent = new Intent(this,LoginActivity.class);
            startActivity(logoutIntent);
            return;
        }

        // activityaccesslist is stored as a JSON array of objects, each with a "configvalue"
        // string. The screen opens only when one of those strings equals this class's simple name,
        // "EnterMarksActivity".
        try {
            List<String> configvaluelist = new ArrayList<>();
            // If the access list cannot be parsed, the screen is refused as not authorized.
            JSONArray activityaccesslist = new JSONArray(prefs.getString("activityaccesslist", null));
            // Collects every configvalue so the membership test below is a plain List.contains.
            for(int i=0; i<activityaccesslist.length(); i++) {
                configvaluelist.add(activityaccesslist.getJSONObject(i).getString("configvalue"));
            }
            // The match uses the runtime class name, so renaming this class changes the name that
            // must appear in the access list.
            if(!configvaluelist.contains(this.getClass().getSimpleName()))
            {
                CustomToast toast = new CustomToast();
                toast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        }
        catch (Exception e){
            // Any failure during the check counts as refusal, including a missing key, a
            // non-object entry or a null stored string. The user sees the notauthorized toast and
            // the screen closes.
            e.printStackTrace();
            CustomToast toast = new CustomToast();
            toast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        ((TextView)findViewById(R.id.txtViewStandard)).setText(standard +" "+ division);
        ((TextView)findViewById(R.id.txtViewSemester)).setText(semester);
        ((TextView)findViewById(R.id.txtViewMarksOutOf)).setText("/ "+marksoutof);

        // The three-way choice between EXAM_GRADE_ID, EXAM_COMMENTS_ID and everything else (marks)
        // is repeated in every method below. A new mode has to be added to each of them. Here it
        // only decides which entry widget is made visible and how the save and delete buttons are
        // labelled.
        if(examid.equals(GlobalConstants.EXAM_GRADE_ID))   // Grades entry
        {
            findViewById(R.id.editTxtEnterGrade).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.buttonSaveMarks)).setText(getString(R.string.savegrade));
            ((Button)findViewById(R.id.buttonDeleteMarks)).setText(getString(R.string.deletegrade));
        }
        else if(examid.equals(GlobalConstants.EXAM_COMMENTS_ID))  // Subject comments entry
        {
            findViewById(R.id.editTxtEnterComments).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.buttonSaveMarks)).setText(getString(R.string.savecomments));
            ((Button)findViewById(R.id.buttonDeleteMarks)).setText(getString(R.string.deletecomments));
            // Only comments mode loads the tappable comment cards. This request and dbStudentList
            // below are queued together, and either response may arrive first, since they touch
            // different views.
            dbGetSubjectComments();
        }
        else    // Marks entry
        {
            findViewById(R.id.linearLayoutMarks).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.buttonSaveMarks)).setText(getString(R.string.savemarks));
            ((Button)findViewById(R.id.buttonDeleteMarks)).setText(getString(R.string.deletemarks));
        }

        // Runs in every mode, after the mode widgets are set up. Its success handler fills those
        // widgets with row 0.
        dbStudentList();    // Student list of marks
    }

    @Override
    protected void onDestroy() {
        // Stops the dispatcher threads of the shared queue when the screen is destroyed. The null
        // check covers a screen that closed before any request was made.
        if(requestQueue != null){ requestQueue.stop(); }
        super.onDestroy();
    }

    /**
     * Absent toggle handler. It works on all three entry fields at once whatever the mode, because
     * only the one for the current mode is visible.
     */
    public void onAbsent(View view)
    {
        // When ticked, marks are forced to "0" and grade and comments are cleared. A save right
        // after this sends marks 0, or an empty grade or comment, with absent "Y".
        if(((CheckBox)findViewById(R.id.checkboxAbsent)).isChecked())
        {
            findViewById(R.id.editTxtEnterMarks).setEnabled(false);
            findViewById(R.id.editTxtEnterGrade).setEnabled(false);
            findViewById(R.id.editTxtEnterComments).setEnabled(false);
            ((EditText)findViewById(R.id.editTxtEnterMarks)).setText("0");
            ((EditText)findViewById(R.id.editTxtEnterGrade)).setText("");
            ((EditText)findViewById(R.id.editTxtEnterComments)).setText("");
        }
        else
        {
            // When unticked, all three fields are enabled and emptied, which also drops any value
            // loaded for this student. This branch does not consult the row's locked flag.
            findViewById(R.id.editTxtEnterMarks).setEnabled(true);
            findViewById(R.id.editTxtEnterGrade).setEnabled(true);
            findViewById(R.id.editTxtEnterComments).setEnabled(true);
            ((EditText)findViewById(R.id.editTxtEnterMarks)).setText("");
            ((EditText)findViewById(R.id.editTxtEnterGrade)).setText("");
            ((EditText)findViewById(R.id.editTxtEnterComments)).setText("");
        }
    }

    /**
     * Validates the field for the current mode and only then calls dbSaveMarks. Each failed check
     * shows a toast and returns without any request.
     */
    public void onSaveMarks(View view)  // Save marks for current student
    {
        if(examid.equals(GlobalConstants.EXAM_GRADE_ID))   // Grades entry
        {
            // Only the trimmed copy is checked here. dbSaveMarks reads the field again and trims
            // it itself when building the request.
            EditText gradeedt = findViewById(R.id.editTxtEnterGrade);
            String enteredgrade = gradeedt.getText().toString().trim();
            // Grade and comments are trimmed before the blank check, so whitespace-only input is
            // rejected unless the student is absent. Marks are not trimmed.
            if(enteredgrade.equals("") && !((CheckBox)findViewById(R.id.checkboxAbsent)).isChecked())
            {
                CustomToast toast = new CustomToast();
                toast.showToast(getApplicationContext(), getString(R.string.gradecannotbeblank), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                return;
            }
        }
        else if(examid.equals(GlobalConstants.EXAM_COMMENTS_ID))  // Subject comments entry
        {
            // Same rule as grades. Blank comments pass only when Absent is ticked, since onAbsent
            // leaves the field empty in that case.
            EditText commentsedt = findViewById(R.id.editTxtEnterComments);
            String enteredcomments = commentsedt.getText().toString().trim();
            if(enteredcomments.equals("") && !((CheckBox)findViewById(R.id.checkboxAbsent)).isChecked())
            {
                CustomToast toast = new CustomToast();
                toast.showToast(getApplicationContext(), getString(R.string.commentscannotbeblank), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER); return;
            }
        }
        else    // Marks entry
        {
            // Marks are read untrimmed. A field holding only spaces is not equal to "" and goes on
            // to the integer parse below.
            EditText marksedt = findViewById(R.id.editTxtEnterMarks);
            String enteredmarks = marksedt.getText().toString();
            // The blank check comes before the absent check. Ticking Absent already puts "0" in
            // the field, so an absent student normally passes.
            if(enteredmarks.equals(""))
            {
                CustomToast toast = new CustomToast();
                toast.showToast(getApplicationContext(), getString(R.string.markscannotbeblank), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER); return;
            }
            // Writes "0" into the field itself, so both the compare below and dbSaveMarks, which
            // reads the field again, see 0.
            if(((CheckBox)findViewById(R.id.checkboxAbsent)).isChecked())
            {
                marksedt.setText("0");
            }

            // Both sides are parsed as ints. For example, with marksoutof "50", entering "55"
            // gives 55 > 50, shows marksmorethanmax and sends nothing, while "50" passes since
            // equal is allowed.
            if(Integer.parseInt(marksedt.getText().toString()) > Integer.parseInt(marksoutof))
            {
                CustomToast toast = new CustomToast();
                toast.showToast(getApplicationContext(), getString(R.string.marksmorethanmax), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                return;
            }
        }
        // Reached only when the check for the current mode passed.
        dbSaveMarks();
    }

    /**
     * Asks for confirmation before deleting the current student's stored value.
     */
    public void onDeleteMarks(View view)    // Delete marks for current student
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.areyousure));
        // Not cancelable, so Back and taps outside the dialog do not dismiss it. The user has to
        // choose Yes or No.
        builder.setCancelable(false);
        // Only Yes reaches dbDeleteMarks, which captures currentstudent at that moment.
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) { dbDeleteMarks(); }
        });
        // No closes the dialog and leaves the row and the fields as they are.
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) { }
        });
        builder.create().show();
    }

    /**
     * Moves to the previous row and repaints the student name, the value for the current mode, and
     * the locked and absent state. The same repaint block appears in onShowNext, dbStudentList,
     * dbSaveMarks and dbDeleteMarks, so a change to how a row is shown must be made in all five.
     */
    public void onShowPrev(View view)
    {
        // The index is decremented before anything is read. The Prev button is hidden at 0 (see
        // next line), which keeps this from being reached from row 0 through the button.
        currentstudent--;
        // For example, going from row 1 back to row 0 hides Prev. onShowNext and a successful save
        // show it again.
        if(currentstudent == 0){ findViewById(R.id.buttonShowPrev).setVisibility(View.INVISIBLE); }
        ((TextView)findViewById(R.id.txtViewStudentName)).setText(students[currentstudent][1]);  // Student name

        // Loads column 2, which holds marks, grade or comments depending on the mode, into the one
        // visible entry field.
        if(examid.equals(GlobalConstants.EXAM_GRADE_ID))   // Grades entry
        {
            ((EditText)findViewById(R.id.editTxtEnterGrade)).setText(students[currentstudent][2]); // Grade
            // Column 3 "Y" means locked. Here it only sets the mode's own field, and the absent
            // block below then sets all three fields again.
            if(students[currentstudent][3].equals("Y"))
            {
                findViewById(R.id.editTxtEnterGrade).setEnabled(false);
            }
            else{ findViewById(R.id.editTxtEnterGrade).setEnabled(true); }
        }
        else if(examid.equals(GlobalConstants.EXAM_COMMENTS_ID))  // Subject comment entry
        {
            ((EditText)findViewById(R.id.editTxtEnterComments)).setText(students[currentstudent][2]); // Comments
            if(students[currentstudent][3].equals("Y"))
            {
                findViewById(R.id.editTxtEnterComments).setEnabled(false);
            }
            else{ findViewById(R.id.editTxtEnterComments).setEnabled(true); }
        }
        else    // Marks entry
        {
            ((EditText)findViewById(R.id.editTxtEnterMarks)).setText(students[currentstudent][2]);  // Marks
            if(students[currentstudent][3].equals("Y"))
            {
                findViewById(R.id.editTxtEnterMarks).setEnabled(false);
            }
            else{ findViewById(R.id.editTxtEnterMarks).setEnabled(true); }
        }

        // Column 4 is the absent flag as a string. Only "Y" counts as absent, so "" and "N" both
        // untick the box.
        CheckBox abseentchkbox = findViewById(R.id.checkboxAbsent);
        // The absent flag is applied after the locked check. "Y" disables all three fields, and
        // any other value enables all three unless the row is locked.
        if(students[currentstudent][4].equals("Y"))
        {
            // setChecked changes the box state and the enable/disable is done by hand here, so the
            // field text loaded above is kept. For an absent marks row the text is the "0" stored
            // by dbStudentList or a save.
            abseentchkbox.setChecked(true);
            findViewById(R.id.editTxtEnterMarks).setEnabled(false);
            findViewById(R.id.editTxtEnterGrade).setEnabled(false);
            findViewById(R.id.editTxtEnterComments).setEnabled(false);
        }
        else
        {
            // Not absent: each field is enabled exactly when column 3 is not "Y". For example,
            // locked "Y" with absent "" leaves all three disabled.
            abseentchkbox.setChecked(false);
            findViewById(R.id.editTxtEnterMarks).setEnabled(!students[currentstudent][3].equals("Y"));
            findViewById(R.id.editTxtEnterGrade).setEnabled(!students[currentstudent][3].equals("Y"));
            findViewById(R.id.editTxtEnterComments).setEnabled(!students[currentstudent][3].equals("Y"));
        }
    }

    /**
     * Moves to the next row, or ends the walk when the current row is the last one. Unlike save,
     * it sends nothing and keeps whatever was typed only on screen.
     */
    public void onShowNext(View view)
    {
        // Shown first because any forward move, or the end state, leaves at least one row behind.
        // The end branch below hides it again.
        findViewById(R.id.buttonShowPrev).setVisibility(View.VISIBLE);

        // For example, with 30 students the last index is 29, and 29 + 1 == 30 gives the end
        // state. The index is not advanced past the array.
        if(currentstudent+1 == totalstudents)   // Teacher reaches the last student or all students have been read
        {
            ((TextView)findViewById(R.id.txtViewStudentName)).setText(getString(R.string.entrycomplete));
            findViewById(R.id.linearLayoutMarks).setVisibility(View.GONE);
            findViewById(R.id.editTxtEnterGrade).setVisibility(View.GONE);
            findViewById(R.id.editTxtEnterComments).setVisibility(View.GONE);
            findViewById(R.id.buttonSaveMarks).setVisibility(View.GONE);
            findViewById(R.id.buttonShowPrev).setVisibility(View.GONE);
            findViewById(R.id.buttonShowNext).setVisibility(View.GONE);
            findViewById(R.id.buttonDeleteMarks).setVisibility(View.GONE);
            findViewById(R.id.llCommentsList).setVisibility(View.GONE);
            findViewById(R.id.checkboxAbsent).setVisibility(View.GONE);
        }
        else     // Show next student
        {
            // Safe to read students[currentstudent] after this, since the branch above caught the
            // last index.
            currentstudent++;
            ((TextView)findViewById(R.id.txtViewStudentName)).setText(students[currentstudent][1]);  // Student Name

            // Same repaint steps as onShowPrev, applied to the new row.
            if(examid.equals(GlobalConstants.EXAM_GRADE_ID))   // Grades entry
            {
                ((EditText)findViewById(R.id.editTxtEnterGrade)).setText(students[currentstudent][2]);  // Grade
                if(students[currentstudent][3].equals("Y"))
                {
                    findViewById(R.id.editTxtEnterGrade).setEnabled(false);
                }
                else{ findViewById(R.id.editTxtEnterGrade).setEnabled(true); }
            }
            else if(examid.equals(GlobalConstants.EXAM_COMMENTS_ID))  // Subject comment entry
            {
                ((EditText)findViewById(R.id.editTxtEnterComments)).setText(students[currentstudent][2]);  // Comments
                if(students[currentstudent][3].equals("Y"))
                {
                    findViewById(R.id.editTxtEnterComments).setEnabled(false);
                }
                else{ findViewById(R.id.editTxtEnterComments).setEnabled(true); }
            }
            else    // Marks entry
            {
                ((EditText)findViewById(R.id.editTxtEnterMarks)).setText(students[currentstudent][2]);  // Marks
                if(students[currentstudent][3].equals("Y"))
                {
                    findViewById(R.id.editTxtEnterMarks).setEnabled(false);
                }
                else{ findViewById(R.id.editTxtEnterMarks).setEnabled(true); }
            }

            // Same absent-then-locked rule as in onShowPrev.
            CheckBox abseentchkbox = findViewById(R.id.checkboxAbsent);
            if(students[currentstudent][4].equals("Y"))
            {
                abseentchkbox.setChecked(true);
                findViewById(R.id.editTxtEnterMarks).setEnabled(false);
                findViewById(R.id.editTxtEnterGrade).setEnabled(false);
                findViewById(R.id.editTxtEnterComments).setEnabled(false);
            }
            else
            {
                abseentchkbox.setChecked(false);
                findViewById(R.id.editTxtEnterMarks).setEnabled(!students[currentstudent][3].equals("Y"));
                findViewById(R.id.editTxtEnterGrade).setEnabled(!students[currentstudent][3].equals("Y"));
                findViewById(R.id.editTxtEnterComments).setEnabled(!students[currentstudent][3].equals("Y"));
            }

        }
    }

    /**
     * Fetches the preset comments for this medium, standard and subject and turns each into a
     * coloured tappable card in llCommentsList. Tapping a card appends its text to the comments
     * field. Called only from onCreate in comments mode.
     */
    public void dbGetSubjectComments()
    {

        // The dialog is dismissed first thing in both the success and the error listener, so it
        // closes whatever the outcome.
        final ProgressDialog pDialog = new ProgressDialog(EnterMarksActivity.this);
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();

        // Shares the lazily created queue with the other requests.
        RequestQueue queue = getRequestQueue();
        // Form-encoded POST. The body comes from getParams below and is sent only once the queue
        // dispatches it.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"marksandresults/getSubjectComments_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pDialog.dismiss();
                        try {
                            JSONObject resobj = new JSONObject(response.toString());
                            // Outcome codes from the server: 1 means comments found, 2 means none,
                            // 999 means the session is invalid, and anything else is shown as a
                            // fatal error.
                            final int success = resobj.getInt("success");
                            // The response must have numeric success and sqlcode keys. If either
                            // is missing, getInt throws, and the catch below shows the fatal error
                            // toast with no cards.
                            final int sqlcode = resobj.getInt("sqlcode");
                            CustomToast toast = new CustomToast();
                            // Font is loaded once per response and reused for every card. It is
                            // applied with Typeface.BOLD on each text view.
                            final Typeface tfNotoSansBold = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

                            // Check for error node in json
                            if (success == 1) { // Subject comments exist
                                // Each element must have "comment" and "commenttype" strings. A
                                // missing key throws and lands in the catch below. Cards added
                                // before that point stay on screen.
                                final JSONArray commentslist = resobj.getJSONArray("commentlist");
                                LinearLayout llCommentsListlinearlayout = findViewById(R.id.llCommentsList);
                                CardView cardview;
                                TextView textview;
                                // Cards are appended in array order, so the server's order is the
                                // display order.
                                for(int i=0; i<commentslist.length(); i++){
                                    // A fresh local in each pass, so each card's click listener
                                    // captures its own text and not the last one.
                                    String comment = commentslist.getJSONObject(i).getString("comment");

                                    cardview = new CardView(getApplicationContext());
                                    LinearLayout.LayoutParams cardviewLayoutParams = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                    // Margins, radius, elevation and padding are plain numbers in
                                    // the units of each setter, with no conversion from dp.
                                    cardviewLayoutParams.setMargins(10,10,10,15);
                                    cardview.setLayoutParams(cardviewLayoutParams);
                                    cardview.setRadius(25f);
                                    cardview.setCardElevation(10f);
                                    cardview.setContentPadding(5, 5, 5, 5);

                                    // The same LayoutParams object is given to both the card and
                                    // its text view, so the text view gets the same width rule and
                                    // margins inside the card.
                                    textview = new TextView(getApplicationContext());
                                    textview.setLayoutParams(cardviewLayoutParams);
                                    textview.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f);
                                    textview.setText(comment);
                                    textview.setTypeface(tfNotoSansBold,Typeface.BOLD);
                                    // Only commenttype "N" gets the negative colour. Any other
                                    // value gets the positive colour.
                                    if(commentslist.getJSONObject(i).getString("commenttype").equals("N"))
                                    {
                                        cardview.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.negative));
                                    }
                                    else
                                    {
                                        cardview.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.positive));
                                    }
                                    // White text is used on both card colours.
                                    textview.setTextColor(Color.WHITE);
                                    cardview.addView(textview);
                                    // The listener looks the field up again on every tap, so it
                                    // always writes to the comments field on screen.
                                    cardview.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) // Append the tapped comment to the entered comments
                                        {
                                            EditText editTxtEnterComments = findViewById(R.id.editTxtEnterComments);
                                            String currententeredvalue = editTxtEnterComments.getText().toString();
                                            // Appends with no leading space and one trailing
                                            // space. For example, "Neat " followed by a tap on
                                            // "Good effort" gives "Neat Good effort ", and the
                                            // trailing space is trimmed when saved.
                                            editTxtEnterComments.setText(currententeredvalue + comment + " ");
                                        }
                                    });
                                    // Cards are added to the existing container. This runs once,
                                    // from onCreate, so the list is not rebuilt.
                                    llCommentsListlinearlayout.addView(cardview);
                                }
                            }
                            else if (success == 2){ // No data found
                            }
                            else if (success == 999){   // Invalid Session
                                // A 999 ends the session. finishAffinity closes this task's
                                // activities and LoginActivity is started fresh.
                                toast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent logoutIntent = new Intent(EnterMarksActivity.this,LoginActivity.class);
                                startActivity(logoutIntent);
                            }
                            else{   // Fatal Error
                                // Any code other than 1, 2 or 999 reaches this toast, with no
                                // cards built.
                                toast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley reports network and HTTP failures here. The success listener is
                        // not called for the same request.
                        pDialog.dismiss();
                        // Timeouts and missing connectivity have their own messages. Other Volley
                        // errors show the fatal error toast.
                        if(error instanceof com.android.volley.TimeoutError) {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if(error instanceof com.android.volley.NoConnectionError) {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }){

            @Override
            protected Map<String, String> getParams() {
                // Only the fields needed to pick the comment set are sent: session, institute,
                // medium, standard and subject.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("medium", medium);
                params.put("standard", standard);
                params.put("subjectid", subjectid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The Content-Type header names the same form encoding Volley uses to build the
                // body from getParams.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

        };
        // A 15000 ms timeout with 0 retries, so there is one attempt. A server slower than about
        // 15 s gives a TimeoutError and the unstableinternetconnection toast. The same policy is
        // used for all four requests.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Loads every student for the selected class and exam with their stored value, locked flag and
     * absent flag into students. It then shows row 0 in the widgets set up by onCreate. The
     * server's subject and exam names also fill the header here.
     */
    public void dbStudentList()
    {

        // The dialog closes in both listeners, as in the other requests.
        final ProgressDialog pDialog = new ProgressDialog(EnterMarksActivity.this);
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();

        RequestQueue queue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"marksandresults/getStudentsWithMarks_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pDialog.dismiss();
                        try {
                            // Unlike the other responses, no sqlcode is read here, so only
                            // "success" is required at this point.
                            JSONObject resobj = new JSONObject(response.toString());
                            // 1 means students were found, 2 means none, 999 means the session is
                            // invalid, and anything else is fatal.
                            final int success = resobj.getInt("success");

                            // Check for error node in json
                            if (success == 1) { // Students list exist
                                // Each element needs "userid", "studentname", "locked", "absent"
                                // and the value key for the mode. A missing key throws and shows
                                // the fatal error toast.
                                final JSONArray studentslist = resobj.getJSONArray("studentlist");
                                ((TextView)findViewById(R.id.txtViewSubject)).setText(resobj.getString("subjectname"));
                                ((TextView)findViewById(R.id.txtViewExam)).setText(resobj.getString("examname"));
                                // The array length fixes the walk's end, used by the
                                // currentstudent + 1 == totalstudents tests. With success 1 but an
                                // empty array there is no row 0, so the lookup below throws and
                                // the catch shows fatalerror.
                                totalstudents = studentslist.length();
                                // One row per student and five columns, in array order, which sets
                                // the order the teacher steps through.
                                students = new String[totalstudents][5]; // studentid, studentname, marks/grade/comments, locked, absent
                                // Column 2 is filled from "grade", "comments" or "marks" depending
                                // on the mode. Every other column uses the same keys in all three
                                // modes.
                                if(examid.equals(GlobalConstants.EXAM_GRADE_ID)) // Grades entry
                                {
                                    for(int i=0;i<totalstudents;i++) {
                                        students[i][0] = studentslist.getJSONObject(i).getString("userid");
                                        students[i][1] = studentslist.getJSONObject(i).getString("studentname");
                                        students[i][2] = studentslist.getJSONObject(i).getString("grade");
                                        students[i][3] = studentslist.getJSONObject(i).getString("locked");
                                        students[i][4] = studentslist.getJSONObject(i).getString("absent");
                                    }
                                }
                                else if(examid.equals(GlobalConstants.EXAM_COMMENTS_ID)) // Subject comments entry
                                {
                                    for(int i=0;i<totalstudents;i++){
                                        students[i][0] = studentslist.getJSONObject(i).getString("userid");
                                        students[i][1] = studentslist.getJSONObject(i).getString("studentname");
                                        students[i][2] = studentslist.getJSONObject(i).getString("comments");
                                        students[i][3] = studentslist.getJSONObject(i).getString("locked");
                                        students[i][4] = studentslist.getJSONObject(i).getString("absent");
                                    }
                                }
                                else    // Marks entry
                                {
                                    for(int i=0;i<totalstudents;i++) {
                                        students[i][0] = studentslist.getJSONObject(i).getString("userid");
                                        students[i][1] = studentslist.getJSONObject(i).getString("studentname");
                                        // In marks mode an absent student's value is replaced by
                                        // "0", matching what onAbsent puts in the field, whatever
                                        // the server stored under "marks".
                                        if(studentslist.getJSONObject(i).getString("absent").equals("Y"))
                                        {
                                            students[i][2] = "0";
                                        }
                                        else
                                        {
                                            students[i][2] = studentslist.getJSONObject(i).getString("marks");
                                        }
                                        // locked and absent are kept as the server's strings.
                                        // Everywhere else only an exact "Y" counts as set.
                                        students[i][3] = studentslist.getJSONObject(i).getString("locked");
                                        students[i][4] = studentslist.getJSONObject(i).getString("absent");
                                    }
                                }

                                ((TextView)findViewById(R.id.txtViewStudentName)).setText(students[currentstudent][1]);  // Student Name
                                // currentstudent is 0 here on the first load, so this paints the
                                // first student with the same steps as onShowNext.
                                if(examid.equals(GlobalConstants.EXAM_GRADE_ID)) // Grades entry
                                {
                                    ((EditText)findViewById(R.id.editTxtEnterGrade)).setText(students[currentstudent][2]);  // Grade
                                    if(students[currentstudent][3].equals("Y"))
                                    {
                                        findViewById(R.id.editTxtEnterGrade).setEnabled(false);
                                    }
                                    else{ findViewById(R.id.editTxtEnterGrade).setEnabled(true); }
                                }
                                else if(examid.equals(GlobalConstants.EXAM_COMMENTS_ID)) // Subject comment entry
                                {
                                    ((EditText)findViewById(R.id.editTxtEnterComments)).setText(students[currentstudent][2]);  // Comments
                                    if(students[currentstudent][3].equals("Y"))
                                    {
                                        findViewById(R.id.editTxtEnterComments).setEnabled(false);
                                    }
                                    else{ findViewById(R.id.editTxtEnterComments).setEnabled(true); }
                                }
                                else    // Marks entry
                                {
                                    ((EditText)findViewById(R.id.editTxtEnterMarks)).setText(students[currentstudent][2]);  // Marks
                                    if(students[currentstudent][3].equals("Y"))
                                    {
                                        findViewById(R.id.editTxtEnterMarks).setEnabled(false);
                                    }
                                    else{ findViewById(R.id.editTxtEnterMarks).setEnabled(true); }
                                }

                                CheckBox abseentchkbox = findViewById(R.id.checkboxAbsent);
                                // Absent "Y" disables all three fields. Otherwise the locked flag
                                // alone decides.
                                if(students[currentstudent][4].equals("Y"))
                                {
                                    abseentchkbox.setChecked(true);
                                    findViewById(R.id.editTxtEnterMarks).setEnabled(false);
                                    findViewById(R.id.editTxtEnterGrade).setEnabled(false);
                                    findViewById(R.id.editTxtEnterComments).setEnabled(false);
                                }
                                else
                                {
                                    abseentchkbox.setChecked(false);
                                    findViewById(R.id.editTxtEnterMarks).setEnabled(!students[currentstudent][3].equals("Y"));
                                    findViewById(R.id.editTxtEnterGrade).setEnabled(!students[currentstudent][3].equals("Y"));
                                    findViewById(R.id.editTxtEnterComments).setEnabled(!students[currentstudent][3].equals("Y"));
                                }
                            }
                            else if (success == 2){ // No data found
                                // No students for this selection: the toast is shown and the
                                // screen closes, since there is nothing to enter.
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(), getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                                // Only this screen closes, so the user returns to the previous
                                // screen.
                                finish();
                            }
                            else if (success == 999){   // Invalid Session
                                // Same invalid-session handling as the other requests: the task is
                                // cleared and LoginActivity is started.
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent logoutIntent = new Intent(EnterMarksActivity.this,LoginActivity.class);
                                startActivity(logoutIntent);
                            }
                            else{   // Fatal Error
                                // Other codes leave the screen open with no list, so students
                                // stays null and the row widgets stay empty.
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        }
                        catch (Exception e) {
                            // Also reached on a JSON parse error or a missing key partway through
                            // filling students.
                            e.printStackTrace();
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        // TimeoutError and NoConnectionError get their own messages. Any other
                        // Volley error shows fatalerror.
                        if(error instanceof com.android.volley.TimeoutError) {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if(error instanceof com.android.volley.NoConnectionError) {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("academicyearname", academicyearname);
                params.put("medium", medium);
                params.put("standard", standard);
                params.put("division", division);
                params.put("semester", semester);
                params.put("subjectid",subjectid);
                params.put("examtypeid",examtypeid);
                params.put("examid",examid);
                params.put("startingrollno",startingrollno);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Posts the current student's value and absent flag. On success it updates that row in
     * students and advances exactly like onShowNext, or shows entry complete after the last row.
     * Called only from onSaveMarks after validation.
     */
    public void dbSaveMarks()
    {
        // Row index captured now, so the request body and the cache update use the student on
        // screen when save was tapped.
        final int savestudent = currentstudent;
        // Absent state captured at call time. It is used both for the "absent" field and for the
        // cached column 4.
        final boolean saveabsent = ((CheckBox)findViewById(R.id.checkboxAbsent)).isChecked();
        // Final so the listener and getParams can use it. It holds the raw field text, untrimmed.
        final String enteredvalue;
        // Reads the field for the current mode. In marks mode onSaveMarks has already forced "0"
        // here when Absent is ticked.
        if(examid.equals(GlobalConstants.EXAM_GRADE_ID)){ enteredvalue = ((EditText)findViewById(R.id.editTxtEnterGrade)).getText().toString(); }
        else if(examid.equals(GlobalConstants.EXAM_COMMENTS_ID)){ enteredvalue = ((EditText)findViewById(R.id.editTxtEnterComments)).getText().toString(); }
        else{ enteredvalue = ((EditText)findViewById(R.id.editTxtEnterMarks)).getText().toString(); }

        // The dialog is dismissed first in both listeners.
        final ProgressDialog pDialog = new ProgressDialog(EnterMarksActivity.this);
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();

        RequestQueue queue = getRequestQueue();
        // Form-encoded POST whose body comes from getParams below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"marksandresults/enterMarks_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pDialog.dismiss();
                        try {
                            String resultstring = response.toString();
                            JSONObject resobj = new JSONObject(resultstring);
                            // Both success and sqlcode must be present as ints, or the catch shows
                            // fatalerror and the row is neither updated nor advanced.
                            final int success = resobj.getInt("success");
                            final int sqlcode = resobj.getInt("sqlcode");

                            // Check for error node in json
                            if (success == 1) { // Added marks successfully
                                    // Looked up once and reused when the next row is painted.
                                    CheckBox abseentchkbox = findViewById(R.id.checkboxAbsent);

                                    CustomToast toast = new CustomToast();
                                    toast.showToast(getApplicationContext(), getString(R.string.marksentered), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);

                                    // All three branches store the same untrimmed value into
                                    // column 2. The server gets trimmed grade and comments, so the
                                    // cached text may keep spaces the server dropped.
                                    if(examid.equals(GlobalConstants.EXAM_GRADE_ID))  // Grades entry
                                    {
                                        students[savestudent][2] = enteredvalue;
                                    }
                                    else if(examid.equals(GlobalConstants.EXAM_COMMENTS_ID))  // Subject comments entry
                                    {
                                        students[savestudent][2] = enteredvalue;
                                    }
                                    else    // Marks entry
                                    {
                                        students[savestudent][2] = enteredvalue;
                                    }

                                    // Column 4 follows the box: "Y" when ticked, "" otherwise, so
                                    // moving back later restores the same state.
                                    if(saveabsent) // absent
                                    {
                                        students[savestudent][4] = "Y";
                                    }
                                    else
                                    {
                                        // Stored as "" and not "N". Every reader only tests for
                                        // "Y", so both mean present.
                                        students[savestudent][4] = "";
                                    }

                                    // The advance starts from currentstudent, not savestudent. For
                                    // example, saving row 29 of 30 ends the walk, and saving row 4
                                    // shows row 5.
                                    if(currentstudent+1 == totalstudents)   // Teacher reaches the last student or all students have been read
                                    {
                                        ((TextView)findViewById(R.id.txtViewStudentName)).setText(getString(R.string.entrycomplete));
                                        findViewById(R.id.linearLayoutMarks).setVisibility(View.GONE);
                                        findViewById(R.id.editTxtEnterGrade).setVisibility(View.GONE);
                                        findViewById(R.id.editTxtEnterComments).setVisibility(View.GONE);
                                        findViewById(R.id.buttonSaveMarks).setVisibility(View.GONE);
                                        findViewById(R.id.buttonShowPrev).setVisibility(View.GONE);
                                        findViewById(R.id.buttonShowNext).setVisibility(View.GONE);
                                        findViewById(R.id.buttonDeleteMarks).setVisibility(View.GONE);
                                        findViewById(R.id.llCommentsList).setVisibility(View.GONE);
                                        findViewById(R.id.checkboxAbsent).setVisibility(View.GONE);
                                    }
                                    else     // Show next student
                                    {
                                        // Saving advances like Next, so saving row by row walks
                                        // the whole class.
                                        currentstudent++;
                                        // Prev is shown again because the new row has at least one
                                        // before it.
                                        findViewById(R.id.buttonShowPrev).setVisibility(View.VISIBLE);
                                        ((TextView)findViewById(R.id.txtViewStudentName)).setText(students[currentstudent][1]);  // Student Name
                                        if(examid.equals(GlobalConstants.EXAM_GRADE_ID)) // Grades entry
                                        {
                                            ((EditText)findViewById(R.id.editTxtEnterGrade)).setText(students[currentstudent][2]);  // Grade
                                            if(students[currentstudent][3].equals("Y"))
                                            {
                                                findViewById(R.id.editTxtEnterGrade).setEnabled(false);
                                            }
                                            else{ findViewById(R.id.editTxtEnterGrade).setEnabled(true); }
                                        }
                                        else if(examid.equals(GlobalConstants.EXAM_COMMENTS_ID)) // Subject comment entry
                                        {
                                            ((EditText)findViewById(R.id.editTxtEnterComments)).setText(students[currentstudent][2]);  // Comments
                                            if(students[currentstudent][3].equals("Y"))
                                            {
                                                findViewById(R.id.editTxtEnterComments).setEnabled(false);
                                            }
                                            else{ findViewById(R.id.editTxtEnterComments).setEnabled(true); }
                                        }
                                        else    // Marks entry
                                        {
                                            ((EditText)findViewById(R.id.editTxtEnterMarks)).setText(students[currentstudent][2]);  // Marks
                                            if(students[currentstudent][3].equals("Y"))
                                            {
                                                findViewById(R.id.editTxtEnterMarks).setEnabled(false);
                                            }
                                            else{ findViewById(R.id.editTxtEnterMarks).setEnabled(true); }
                                        }

                                        // Same absent-then-locked enable rule as the other repaint
                                        // blocks, using the box looked up above.
                                        if(students[currentstudent][4].equals("Y"))
                                        {
                                            abseentchkbox.setChecked(true);
                                            findViewById(R.id.editTxtEnterMarks).setEnabled(false);
                                            findViewById(R.id.editTxtEnterGrade).setEnabled(false);
                                            findViewById(R.id.editTxtEnterComments).setEnabled(false);
                                        }
                                        else
                                        {
                                            abseentchkbox.setChecked(false);
                                            findViewById(R.id.editTxtEnterMarks).setEnabled(!students[currentstudent][3].equals("Y"));
                                            findViewById(R.id.editTxtEnterGrade).setEnabled(!students[currentstudent][3].equals("Y"));
                                            findViewById(R.id.editTxtEnterComments).setEnabled(!students[currentstudent][3].equals("Y"));
                                        }
                                    }
                            }
                            else if (success == 999){   // Invalid Session
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent logoutIntent = new Intent(EnterMarksActivity.this,LoginActivity.class);
                                startActivity(logoutIntent);
                            }
                            else{   // Fatal Error
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        if(error instanceof com.android.volley.TimeoutError) {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if(error instanceof com.android.volley.NoConnectionError) {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the request body after the request is
                // queued. The checkbox, the fields and currentstudent were read when dbSaveMarks
                // was called, so the body matches the student shown then.
                String absentflag = "";
                // Only "Y" or "" is sent for absent, the same two values cached in column 4.
                if(saveabsent) // absent
                {
                    absentflag = "Y";
                }
                // Session and exam selection fields, plus the student id from the captured row.
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid",instituteid);
                params.put("academicyearname",academicyearname);
                // students[savestudent][0] is the "userid" that dbStudentList read for that
                // student.
                params.put("studentid",students[savestudent][0]);
                params.put("standard", standard);
                params.put("division", division);
                params.put("subjectid",subjectid);
                params.put("semester",semester);
                params.put("examtypeid",examtypeid);
                params.put("examid",examid);

                // Grade and comments are trimmed here. The check in onSaveMarks used the trimmed
                // text too, so blank input never reaches this point unless the student is absent.
                if(examid.equals(GlobalConstants.EXAM_GRADE_ID)) // Grades entry
                {
                    params.put("grade", enteredvalue.trim());
                }
                else if(examid.equals(GlobalConstants.EXAM_COMMENTS_ID)) // Subject comment entry
                {
                    params.put("comments", enteredvalue.trim());
                }
                else    // Marks entry
                {
                    // Marks are sent as typed, with marksoutof as "outof". The int comparison in
                    // onSaveMarks has already rejected values above it.
                    params.put("marks", enteredvalue);
                    params.put("outof",marksoutof);
                }
                // Sent in every mode, so grade and comment saves also carry the absent flag.
                params.put("absent",absentflag);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Clears the stored value for the student on screen once the user confirms. On success it
     * empties column 2 and advances the same way as a save. No value or absent field is sent, and
     * the cached absent flag in column 4 is left as it was.
     */
    public void dbDeleteMarks()
    {
        // Captured so the request body names the student that was on screen when Yes was tapped.
        final int deletestudent = currentstudent;

        final ProgressDialog pDialog = new ProgressDialog(EnterMarksActivity.this);
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();

        RequestQueue queue = getRequestQueue();
        // Form-encoded POST to the delete script, with the same retry policy as the others.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"marksandresults/deleteMarks_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pDialog.dismiss();
                        try {
                            String resultstring = response.toString();
                            JSONObject resobj = new JSONObject(resultstring);
                            final int success = resobj.getInt("success");
                            final int sqlcode = resobj.getInt("sqlcode");

                            // Check for error node in json
                            if (success == 1) { // Deleted marks successfully
                                // Confirms the delete before the screen moves on.
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(), getString(R.string.marksdeleted), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);

                                // Every mode clears column 2 to "", so coming back to this row
                                // with Prev shows an empty field.
                                if(examid.equals(GlobalConstants.EXAM_GRADE_ID))  // Grades entry
                                {
                                    students[deletestudent][2] = "";
                                }
                                else if(examid.equals(GlobalConstants.EXAM_COMMENTS_ID))  // Subject comments entry
                                {
                                    students[deletestudent][2] = "";
                                }
                                else    // Marks entry
                                {
                                    students[deletestudent][2] = "";
                                }

                                // A successful delete also moves on to the next student, the same
                                // way as a save.
                                if(currentstudent+1 == totalstudents)   // Teacher reaches the last student or all students have been read
                                {
                                    ((TextView)findViewById(R.id.txtViewStudentName)).setText(getString(R.string.entrycomplete));
                                    findViewById(R.id.linearLayoutMarks).setVisibility(View.GONE);
                                    findViewById(R.id.editTxtEnterGrade).setVisibility(View.GONE);
                                    findViewById(R.id.editTxtEnterComments).setVisibility(View.GONE);
                                    findViewById(R.id.buttonSaveMarks).setVisibility(View.GONE);
                                    findViewById(R.id.buttonShowPrev).setVisibility(View.GONE);
                                    findViewById(R.id.buttonShowNext).setVisibility(View.GONE);
                                    findViewById(R.id.buttonDeleteMarks).setVisibility(View.GONE);
                                    findViewById(R.id.llCommentsList).setVisibility(View.GONE);
                                    findViewById(R.id.checkboxAbsent).setVisibility(View.GONE);
                                }
                                else     // Show next student
                                {
                                    // The advance from currentstudent follows the same rule as in
                                    // dbSaveMarks.
                                    currentstudent++;
                                    ((TextView)findViewById(R.id.txtViewStudentName)).setText(students[currentstudent][1]);  // Student Name
                                    if(examid.equals(GlobalConstants.EXAM_GRADE_ID)) // Grades entry
                                    {
                                        ((EditText)findViewById(R.id.editTxtEnterGrade)).setText(students[currentstudent][2]);  // Grade
                                        if(students[currentstudent][3].equals("Y"))
                                        {
                                            findViewById(R.id.editTxtEnterGrade).setEnabled(false);
                                        }
                                        else{ findViewById(R.id.editTxtEnterGrade).setEnabled(true); }
                                    }
                                    else if(examid.equals(GlobalConstants.EXAM_COMMENTS_ID)) // Subject comment entry
                                    {
                                        ((EditText)findViewById(R.id.editTxtEnterComments)).setText(students[currentstudent][2]);  // Comments
                                        if(students[currentstudent][3].equals("Y"))
                                        {
                                            findViewById(R.id.editTxtEnterComments).setEnabled(false);
                                        }
                                        else{ findViewById(R.id.editTxtEnterComments).setEnabled(true); }
                                    }
                                    else    // Marks entry
                                    {
                                        ((EditText)findViewById(R.id.editTxtEnterMarks)).setText(students[currentstudent][2]);  // Marks
                                        if(students[currentstudent][3].equals("Y"))
                                        {
                                            findViewById(R.id.editTxtEnterMarks).setEnabled(false);
                                        }
                                        else{ findViewById(R.id.editTxtEnterMarks).setEnabled(true); }
                                    }
                                    // Computed once and combined with locked. A field is enabled
                                    // only when the row is neither absent nor locked. For example,
                                    // absent "" with locked "Y" gives false.
                                    boolean absent = students[currentstudent][4].equals("Y");
                                    ((CheckBox)findViewById(R.id.checkboxAbsent)).setChecked(absent);
                                    // Same result as the if/else form in the other repaint blocks,
                                    // written as one expression per field.
                                    findViewById(R.id.editTxtEnterMarks).setEnabled(!absent && !students[currentstudent][3].equals("Y"));
                                    findViewById(R.id.editTxtEnterGrade).setEnabled(!absent && !students[currentstudent][3].equals("Y"));
                                    findViewById(R.id.editTxtEnterComments).setEnabled(!absent && !students[currentstudent][3].equals("Y"));
                                }
                            }
                            else if (success == 999){   // Invalid Session
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent logoutIntent = new Intent(EnterMarksActivity.this,LoginActivity.class);
                                startActivity(logoutIntent);
                            }
                            else{   // Fatal Error
                                CustomToast toast = new CustomToast();
                                toast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        if(error instanceof com.android.volley.TimeoutError) {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else if(error instanceof com.android.volley.NoConnectionError) {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                        else {
                            CustomToast toast = new CustomToast();
                            toast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }){

            // Identifies the row by session, institute, year, student, class, subject, semester,
            // exam type and exam, with no value fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid",instituteid);
                params.put("academicyearname",academicyearname);
                // The student id comes from the row at currentstudent when dbDeleteMarks was
                // called, the same as in dbSaveMarks.
                params.put("studentid",students[deletestudent][0]);
                params.put("standard", standard);
                params.put("division", division);
                params.put("subjectid",subjectid);
                params.put("semester",semester);
                params.put("examtypeid",examtypeid);
                params.put("examid",examid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Inflates titlebar_menu into the action bar. Returning true makes the menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);

        return true;
    }

    /**
     * Handles the Up arrow enabled in onCreate and the menu's home item. Any other item goes to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: // Close this activity
                // Up closes only this screen, so the user is back on the screen that launched it.
                finish();
                return true;

            // Home clears every activity in this task before starting HomeActivity, so Back does
            // not return here.
            case R.id.action_home:
                finishAffinity();
                Intent homeIntent = new Intent(this, HomeActivity.class);
                // apikey is passed on as an extra, the same way this screen received it.
                homeIntent.putExtra("apikey", apikey);
                startActivity(homeIntent);
                return true;
        }
        // Items not handled above get the default result from AppCompatActivity.
        return super.onOptionsItemSelected(item);
    }

}
