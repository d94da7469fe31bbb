/*
 * Lets a signed-in user choose a medium, standard, division, semester, subject, exam type and
 * exam. It then either lists each student's marks for that choice or opens a screen to enter or
 * edit them. onCreate checks the session and the stored access list, then builds toggle groups
 * from lists kept in the Login preferences. Once medium and standard both have a value, a POST
 * fetches the subjects, exam types and exams and builds their groups. Each choice is held in a
 * selected* list that validateAllFields checks before onView, onChangeOutOf or onEnterEdit read
 * it. Both requests share one Volley queue that is stopped in onDestroy, and fetchSeq lets only
 * the newest subject/exam fetch change the screen.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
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
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.LabelToggle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchExamActivity extends AppCompatActivity {
    /**
     * apikey comes from the launching intent and the other three from the Login preferences.
     * userid and instituteid go into every request body. restapipath is the base that each request
     * path is joined to by plain string concatenation.
     */
    String apikey="", userid="", instituteid, restapipath;
    Intent inIntent;
    Intent outIntent;
    /**
     * Option values read from the preferences in onCreate. Each toggle button's id is its index in
     * the matching list, which is how the listeners turn checkedId back into a value.
     */
    ArrayList<String> mediumlist = new ArrayList<>();
    ArrayList<String> standardlist = new ArrayList<>();
    ArrayList<String> divisionlist = new ArrayList<>();

    /**
     * Current choices, each holding at most one value. A listener clears its list and adds the
     * tapped value. When a stored option list has exactly one entry, the field is pointed at that
     * list itself. Every reader calls get(0), so it must run only after validateAllFields or after
     * the medium/standard size checks.
     */
    List<String> selectedMedium = new ArrayList<>();
    List<String> selectedStandard = new ArrayList<>();
    List<String> selectedDivision = new ArrayList<>();
    List<String> selectedSemester = new ArrayList<>();
    /**
     * Unlike the lists above, subject, exam type and exam hold server ids as strings, taken from
     * the button ids in dbGetSubjectsExamsAndExamtypes, not display names.
     */
    List<String> selectedSubject = new ArrayList<>();
    List<String> selectedExamType = new ArrayList<>();
    List<String> selectedExam = new ArrayList<>();
    /**
     * Created on first use by getSharedRequestQueue, then stopped and set back to null in
     * onDestroy.
     */
    private RequestQueue sharedRequestQueue;
    /**
     * Raised once for each subject/exam fetch. A reply whose captured number no longer matches
     * belongs to an older fetch and is ignored.
     */
    int fetchSeq = 0;

    /**
     * Creates the queue lazily so both request methods share one queue. After onDestroy clears the
     * field, a later call here would build a fresh queue.
     */
    private RequestQueue getSharedRequestQueue(){
        if(sharedRequestQueue == null){
            sharedRequestQueue = Volley.newRequestQueue(this);
        }
        return sharedRequestQueue;
    }


    /**
     * Builds the screen in a fixed order: session check, access check, academic year, medium,
     * standard, division, semester, then an initial subject/exam fetch when medium and standard
     * need no tap. The two early checks return before any view is built. The empty-list branches
     * further down call finish() without returning, so the later sections are still built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_exam);

        // action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getSupportActionBar() assumes the activity theme supplies an action bar. The up arrow
        // enabled here is handled as android.R.id.home in onOptionsItemSelected.
        setTitle(getString(R.string.searchexamtitle));

        inIntent= getIntent();
        // This overwrites the empty initial value. A missing extra leaves apikey null, which the
        // session check below rejects.
        apikey = inIntent.getStringExtra("apikey");
        SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = prefs.getString("userid", null);
        instituteid = prefs.getString("instituteid", null);
        restapipath = prefs.getString("restapipath", null);

        // A missing userid, or an absent or blank apikey, leaves no usable session. Every activity
        // in the task is closed and the login screen opened. instituteid and restapipath are not
        // checked here.
        if(userid == null || apikey == null || "".equals(apikey)){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }



        // authorize activity start
        try{
            // The stored access list is a JSON array of objects whose configvalue fields name the
            // screens the user may open. This screen is allowed only if its own simple class name
            // appears among them.
            ArrayList<String> activityAccessList = new ArrayList<>();
            JSONArray accessarray = new JSONArray(prefs.getString("activityaccesslist", null));
            // get the access list entries
            for(int i = 0; i<accessarray.length(); i++){
                activityAccessList.add(accessarray.getJSONObject(i).getString("configvalue"));

            }
            // check if authorized for this class
            if(activityAccessList.contains(this.getClass().getSimpleName())){
                // do nothing
            }else{
                // Not in the list: only this screen closes and control goes back to the caller,
                // unlike the session failure above, which clears the whole task.
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        }catch (Exception e){
            // Any exception while reading or parsing the stored list lands here and is treated the
            // same as not being authorized.
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }


        /*************** Academic Year Spinner Start ****************/
        try{
            // Names of the academic years stored at login, in array order.
            ArrayList<String> academicyearlist = new ArrayList<>();
            JSONArray academicyearary = new JSONArray(prefs.getString("academicyearlist", null));
            for(int i = 0; i<academicyearary.length(); i++){
                academicyearlist.add(academicyearary.getJSONObject(i).getString("academicyearname"));
            }

            Spinner academicyearspinner = (Spinner) findViewById(R.id.spinnerAcademicYear);
            // The closed spinner uses the app's own item layout, while the drop-down rows use the
            // platform layout.
            ArrayAdapter<String> ayadapter = new ArrayAdapter<>(getBaseContext(),R.layout.simple_spinner_item, academicyearlist);
            ayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            academicyearspinner.setAdapter(ayadapter);
            // Disabled, the spinner can't be changed by the user, so the academic year sent to the
            // server and to later screens is always its default selection.
            academicyearspinner.setEnabled(false);
        }catch (Exception e){
            // A parse failure is only logged, and the screen carries on building the other
            // sections.
            e.printStackTrace();
        }
        /*************** Academic Year Spinner End ****************/


        // create common typeface for Toggle Buttons
        final Typeface tf = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);


        /*************** Medium Toggle Button Start ****************/
        // Populate data in mediumlist from medium data stored in Preferences
        try{
            // Every option list has the same shape: an array of objects with a configvalue string,
            // read in order. If reading fails partway, the entries added before the exception stay
            // in the list.
            JSONArray mediumary = new JSONArray(prefs.getString("mediumlist", null));
            for(int i = 0; i<mediumary.length(); i++){
                mediumlist.add(mediumary.getJSONObject(i).getString("configvalue"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }



        // Three cases. No mediums ends the screen as not authorized. Exactly one medium is chosen
        // without any buttons. Two or more get a title plus one toggle button per medium.
        int mediumlistsize = mediumlist.size();
        if(mediumlistsize != 0){  // load only if medium list not blank, otherwise don't create and do a toast
            if(mediumlistsize != 1){

                // toggle title
                LinearLayout ltmedium = (LinearLayout) findViewById(R.id.linearLayoutMedium);
                TextView tvmediumtoggletitle = new TextView(this);
                // The title spans the full width. The same dimension sets its top margin and side
                // padding, and half of it sets the padding above and below the text.
                LinearLayout.LayoutParams lltp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lltp.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                tvmediumtoggletitle.setLayoutParams(lltp);
                tvmediumtoggletitle.setPadding(
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin)/2,
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin)/2
                );

                // The title styling here is repeated for every toggle section on this screen, so a
                // look change has to be made in each copy.
                tvmediumtoggletitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                tvmediumtoggletitle.setTextColor(Color.WHITE);
                tvmediumtoggletitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvmediumtoggletitle.setText(getString(R.string.selectmedium));
                tvmediumtoggletitle.setTypeface(tf, Typeface.BOLD);
                ltmedium.addView(tvmediumtoggletitle);


                // Button ids run from 0 to n-1 in list order, so checkedId indexes straight back
                // into mediumlist. For example, with two mediums, tapping the second gives
                // checkedId 1 and stores mediumlist.get(1).
                SingleSelectToggleGroup mtgmedium = new SingleSelectToggleGroup(this);
                for(int i=0; i<mediumlist.size(); i++){
                    LabelToggle ltbmedium = new LabelToggle(this);
                    ltbmedium.setText(mediumlist.get(i));
                    ltbmedium.setId(i);
                    ltbmedium.setPadding(
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );
                    // Each toggle takes its selected-marker colour from a resource and shares the
                    // bold NotoSans typeface loaded once above.
                    ltbmedium.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    ltbmedium.getTextView().setTypeface(tf, Typeface.BOLD);
                    ltbmedium.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    mtgmedium.addView(ltbmedium);

                }
                ltmedium.addView(mtgmedium);

                // Each tap replaces the single stored medium. If a standard is also chosen, the
                // subjects, exam types and exams are reloaded for the new pair.
                mtgmedium.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        selectedMedium.clear();
                        selectedMedium.add(mediumlist.get(checkedId));

                        if(selectedStandard.size() > 0){   // reload only once a standard has been chosen as well
                            // A new medium makes the loaded subjects, exam types and exams stale.
                            // Their views are removed before the fetch because the fetch appends
                            // new groups and never clears old ones. Without this, a second set of
                            // groups would appear under the first.
                            LinearLayout llsub = (LinearLayout) findViewById(R.id.linearLayoutSubject);
                            llsub.removeAllViews();
                            LinearLayout lletype = (LinearLayout) findViewById(R.id.linearLayoutExamType);
                            lletype.removeAllViews();
                            LinearLayout llexam = (LinearLayout) findViewById(R.id.linearLayoutExam);
                            llexam.removeAllViews();
                            // The old subject, exam type and exam ids are dropped too. Otherwise
                            // validation could pass with ids that belong to the previous medium.
                            selectedSubject.clear(); selectedExamType.clear(); selectedExam.clear();

                            dbGetSubjectsExamsAndExamtypes();
                        }


                    }
                });

            }else{  // if list has only one value, don't add buttons, just store the one value in a list
                // The field now refers to mediumlist itself, a one-element list, so
                // selectedMedium.get(0) returns that single medium without any tap.
                selectedMedium = mediumlist;
            }
        }else{
            // finish() does not return from onCreate, so the standard, division and semester
            // sections below are still built before the activity closes.
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
        /*************** Medium Toggle Button End ****************/


        /*************** Standard Toggle Button Start ****************/
        try{
            // Same array-of-configvalue shape as the medium list. A failure is only logged and
            // leaves the list with whatever entries were read before it.
            JSONArray standardary = new JSONArray(prefs.getString("standardlist", null));
            for(int i = 0; i<standardary.length(); i++){
                standardlist.add(standardary.getJSONObject(i).getString("configvalue"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        int standardlistsize = standardlist.size();
        if(standardlistsize != 0){  // load only if standard list not blank, otherwise don't create and do a toast
            // Same three cases as medium. None closes the screen, one is chosen without buttons,
            // and two or more get a title and buttons.
            if(standardlistsize != 1){

                // toggle title
                LinearLayout lstandard = (LinearLayout) findViewById(R.id.linearLayoutStandard);
                TextView tvstandardtoggletitle = new TextView(this);
                LinearLayout.LayoutParams lltp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lltp.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                tvstandardtoggletitle.setLayoutParams(lltp);
                tvstandardtoggletitle.setPadding(
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin)/2,
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin)/2
                );

                tvstandardtoggletitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                tvstandardtoggletitle.setTextColor(Color.WHITE);
                tvstandardtoggletitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvstandardtoggletitle.setText(getString(R.string.selectstandard));
                tvstandardtoggletitle.setTypeface(tf, Typeface.BOLD);
                lstandard.addView(tvstandardtoggletitle);

                // Ids are indexes into standardlist, as with medium, so checkedId maps straight
                // back to the tapped standard.
                final SingleSelectToggleGroup mtgstandard = new SingleSelectToggleGroup(this);
                for(int i=0; i<standardlist.size(); i++){
                    LabelToggle ltbstandard = new LabelToggle(this);
                    ltbstandard.setText(standardlist.get(i));
                    ltbstandard.setId(i);
                    ltbstandard.setPadding(
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );
                    ltbstandard.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    ltbstandard.getTextView().setTypeface(tf, Typeface.BOLD);
                    ltbstandard.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    mtgstandard.addView(ltbstandard);
                }
                lstandard.addView(mtgstandard);

                // Mirror of the medium listener. The fetch runs once both medium and standard hold
                // a value, whichever was tapped last. If medium was chosen without buttons it
                // already has an entry, so the first standard tap starts the fetch.
                mtgstandard.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        selectedStandard.clear();
                        selectedStandard.add(standardlist.get(checkedId));

                        if(selectedMedium.size() > 0){   // reload only once a medium has been chosen as well
                            // Clears the dependent sections for the same reason as in the medium
                            // listener, so the reload doesn't stack a second set of groups.
                            LinearLayout llsub = (LinearLayout) findViewById(R.id.linearLayoutSubject);
                            llsub.removeAllViews();
                            LinearLayout lletype = (LinearLayout) findViewById(R.id.linearLayoutExamType);
                            lletype.removeAllViews();
                            LinearLayout llexam = (LinearLayout) findViewById(R.id.linearLayoutExam);
                            llexam.removeAllViews();
                            selectedSubject.clear(); selectedExamType.clear(); selectedExam.clear();

                            dbGetSubjectsExamsAndExamtypes();
                        }



                    }
                });
            }else{  // if has only one value, don't add buttons, just store the one value in a list
                // Points the field at the one-element standardlist, so get(0) yields the only
                // standard.
                selectedStandard = standardlist;
            }
        }else{
            // As with medium, the remaining sections are still built after this finish() call.
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
        /*************** Standard Toggle Button End ****************/


        /*************** Division Toggle Button Start ****************/
        try{
            JSONArray divisionary = new JSONArray(prefs.getString("divisionlist", null));
            for(int i = 0; i<divisionary.length(); i++){
                divisionlist.add(divisionary.getJSONObject(i).getString("configvalue"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }



        int divisionlistsize = divisionlist.size();
        if(divisionlistsize != 0){  // load only if division list not blank, otherwise don't create and do a toast
            // Division drives no fetch. Its listener only records the choice, which dbMarks sends
            // and the next screens receive.
            if(divisionlistsize != 1){

                // toggle title
                LinearLayout ldivision = (LinearLayout) findViewById(R.id.linearLayoutDivision);
                TextView tvdivisiontoggletitle = new TextView(this);
                LinearLayout.LayoutParams lltp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lltp.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                tvdivisiontoggletitle.setLayoutParams(lltp);
                tvdivisiontoggletitle.setPadding(
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin)/2,
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin)/2
                );

                tvdivisiontoggletitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                tvdivisiontoggletitle.setTextColor(Color.WHITE);
                tvdivisiontoggletitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvdivisiontoggletitle.setText(getString(R.string.selectdivision));
                tvdivisiontoggletitle.setTypeface(tf, Typeface.BOLD);
                ldivision.addView(tvdivisiontoggletitle);

                // Ids are indexes into divisionlist, so checkedId maps back to the tapped
                // division.
                final SingleSelectToggleGroup mtgdivision = new SingleSelectToggleGroup(this);
                for(int i=0; i<divisionlist.size(); i++){
                    LabelToggle ltbdivision = new LabelToggle(this);
                    ltbdivision.setText(divisionlist.get(i));
                    ltbdivision.setId(i);
                    ltbdivision.setPadding(
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                    );
                    ltbdivision.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    ltbdivision.getTextView().setTypeface(tf, Typeface.BOLD);
                    ltbdivision.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    mtgdivision.addView(ltbdivision);

                }
                ldivision.addView(mtgdivision);

                mtgdivision.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        selectedDivision.clear();
                        // Replaces the previous division. Nothing else is cleared or reloaded,
                        // because no other section depends on division.
                        selectedDivision.add(divisionlist.get(checkedId));
                    }
                });
            }else{  // if has only one value, don't add buttons, just store the one value in a list
                // Points the field at the one-element divisionlist.
                selectedDivision = divisionlist;
            }
        }else{
            // As above, finish() here doesn't stop the semester section or the initial fetch check
            // below from running.
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
        /*************** Division Toggle Button End ****************/


        /*************** Semester Toggle Button Start ****************/
        LinearLayout lsemester = (LinearLayout) findViewById(R.id.linearLayoutSemester);

        // Semester comes from the fixed GlobalConstants.semester array rather than the
        // preferences, and it has no single-value shortcut. Its buttons are always drawn, and the
        // user must tap one before validation passes.
        TextView tvsemestertoggletitle = new TextView(this);
        LinearLayout.LayoutParams lltp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lltp.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
        tvsemestertoggletitle.setLayoutParams(lltp);
        tvsemestertoggletitle.setPadding(
                (int) getResources().getDimension(R.dimen.search_options_title_margin),
                (int) getResources().getDimension(R.dimen.search_options_title_margin)/2,
                (int) getResources().getDimension(R.dimen.search_options_title_margin),
                (int) getResources().getDimension(R.dimen.search_options_title_margin)/2

        );
        tvsemestertoggletitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
        tvsemestertoggletitle.setTextColor(Color.WHITE);
        tvsemestertoggletitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvsemestertoggletitle.setText(getString(R.string.selectsemester));
        tvsemestertoggletitle.setTypeface(tf, Typeface.BOLD);
        lsemester.addView(tvsemestertoggletitle);


        // Ids are indexes into GlobalConstants.semester, so checkedId reads the matching entry
        // straight back.
        final SingleSelectToggleGroup mtgsemester = new SingleSelectToggleGroup(this);
        for(int i=0; i<GlobalConstants.semester.length; i++){
            LabelToggle ltbsemester = new LabelToggle(this);
            ltbsemester.setText(GlobalConstants.semester[i]);
            ltbsemester.setId(i);
            ltbsemester.setPadding(
                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
            );
            ltbsemester.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
            ltbsemester.getTextView().setTypeface(tf, Typeface.BOLD);
            ltbsemester.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mtgsemester.addView(ltbsemester);
        }
        lsemester.addView(mtgsemester);

        mtgsemester.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                selectedSemester.clear();
                // Stores the semester text from the array, not its index. That text is what
                // dbMarks and the next screens receive.
                selectedSemester.add(GlobalConstants.semester[checkedId]);

            }
        });
        /*************** Semester Toggle Button End ****************/
        if(selectedMedium.size() == 1 && selectedStandard.size() == 1){
            // When medium and standard were both chosen without buttons, no listener will ever
            // fire for them, so the fetch starts here. If either has buttons, the fetch waits for
            // the taps.
            dbGetSubjectsExamsAndExamtypes();
        }

        // Keeps the keyboard closed when the screen opens, even though the layout has text fields
        // for marks out of and starting roll number.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * Button handler that lists students and their marks for the current choices. The marks area
     * is cleared first, so a failed validation, a Comments exam or a failed request all leave it
     * empty rather than showing an older list.
     */
    public void onView(View view){
        LinearLayout llmarks = (LinearLayout) findViewById(R.id.linearLayoutMarks);
        llmarks.removeAllViews();   // clear before re-filling

        if(!validateAllFields()){
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }
        // get(0) is safe here because validateAllFields has already required a chosen exam.
        if(selectedExam.get(0).equals(GlobalConstants.EXAM_COMMENTS_ID)){ // "Comments" selected, show toast and return
            new CustomToast().showToast(getApplicationContext(), getString(R.string.useenteredittoviewcomments), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }

        // The rows are filled in asynchronously when the reply arrives; this method returns at
        // once.
        dbMarks();  // get students list with marks
    }


    /**
     * Returns true only when three things hold. The academic year spinner must have entries, all
     * seven choice lists must be non-empty, and a marks-out-of value must be typed unless the exam
     * is the Comments or Grades id. Each failure shows the mandatory-fields toast before returning
     * false. For example, with every choice made and the Grades exam chosen, an empty out-of field
     * passes; with any other exam id it fails.
     */
    public boolean validateAllFields(){
        Spinner academicyearspinner = (Spinner) findViewById(R.id.spinnerAcademicYear);
        EditText editemarksoutof = (EditText) findViewById(R.id.editTxtMarksOutOf);

        // check year spinner
        if(academicyearspinner.getAdapter().getCount() == 0){
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return false;
        }

        // check that every selection has been made
        if(selectedMedium.size() == 0 || selectedStandard.size() == 0 || selectedDivision.size() == 0 || selectedSemester.size() == 0 || selectedSubject.size() == 0 || selectedExamType.size() == 0 || selectedExam.size() == 0){
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return false;
        }
        // check if "Comments" and "Grades" are NOT selected, only then validate marks out of
        if(!selectedExam.get(0).equals(GlobalConstants.EXAM_COMMENTS_ID) && !selectedExam.get(0).equals(GlobalConstants.EXAM_GRADE_ID) && editemarksoutof.getText().toString().equals("")){
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return false;
        }


        return true;
    }



    /**
     * Opens ChangeOutOfActivity for the current choices. It repeats the year and choice checks of
     * validateAllFields but not the out-of text check, because no out-of value is passed on. It
     * refuses the Comments and Grades ids with their own message, since out-of applies only to
     * marks.
     */
    public void onChangeOutOf(View view){
        Spinner academicyearspinner = (Spinner) findViewById(R.id.spinnerAcademicYear);
        // check year spinner
        if(academicyearspinner.getAdapter().getCount() == 0){
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }

        // check that every selection has been made
        if(selectedMedium.size() == 0 || selectedStandard.size() == 0 || selectedDivision.size() == 0 || selectedSemester.size() == 0 || selectedSubject.size() == 0 || selectedExamType.size() == 0 || selectedExam.size() == 0){
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }
        // check if "Comments" & "Grades" are NOT selected, only then call intent
        if(selectedExam.get(0).equals(GlobalConstants.EXAM_COMMENTS_ID) || selectedExam.get(0).equals(GlobalConstants.EXAM_GRADE_ID)){
            new CustomToast().showToast(getApplicationContext(), getString(R.string.outofapplicabletomarks), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }


        // start Change Out Of Activity
        outIntent = new Intent(this, ChangeOutOfActivity.class);
        // The academic year is the spinner's selected item. The other extras are the single
        // entries of the choice lists, with subject, exam type and exam sent as server ids.
        outIntent.putExtra("apikey", apikey);
        outIntent.putExtra("academicyearname", academicyearspinner.getSelectedItem().toString());
        outIntent.putExtra("medium", selectedMedium.get(0));
        outIntent.putExtra("standard", selectedStandard.get(0));
        outIntent.putExtra("division", selectedDivision.get(0));
        outIntent.putExtra("semester", selectedSemester.get(0));
        outIntent.putExtra("subjectid", selectedSubject.get(0));
        outIntent.putExtra("examtypeid", selectedExamType.get(0));
        outIntent.putExtra("examid", selectedExam.get(0));
        startActivity(outIntent);
    }



    /**
     * Opens the entry screen for the current choices, and the subject, not the exam, decides which
     * screen. Validation still requires a chosen exam and, for exams other than Comments or
     * Grades, an out-of value, even when the comments screen will open.
     */
    public void onEnterEdit(View view){
        Spinner academicyearspinner = (Spinner) findViewById(R.id.spinnerAcademicYear);

        if(!validateAllFields()){
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfields), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }
        
        Intent emcIntent;
        // Three special subject ids go to EnterCommentsActivity. Every other subject goes to
        // EnterMarksActivity with the exam the user chose.
        if(selectedSubject.get(0).equals(GlobalConstants.SUBJECT_SPECIAL_PROGRESS_ID) || selectedSubject.get(0).equals(GlobalConstants.SUBJECT_HOBBY_INTERESTS_ID) || selectedSubject.get(0).equals(GlobalConstants.SUBJECT_SUGGESTED_IMPROVEMENTS_ID)){
            // start EnterComments Activity
            emcIntent = new Intent(this, EnterCommentsActivity.class);
            emcIntent.putExtra("examid", GlobalConstants.EXAM_COMMENTS_ID);   // comments screen always gets examid "1000"
        }else{
            // start EnterMarks Activity
            emcIntent = new Intent(this, EnterMarksActivity.class);
            emcIntent.putExtra("examid", selectedExam.get(0));
        }
            // common for Comments and Marks
            emcIntent.putExtra("apikey", apikey);
            emcIntent.putExtra("academicyearname", academicyearspinner.getSelectedItem().toString());
            emcIntent.putExtra("medium", selectedMedium.get(0));
            emcIntent.putExtra("standard", selectedStandard.get(0));
            emcIntent.putExtra("division", selectedDivision.get(0));
            emcIntent.putExtra("semester", selectedSemester.get(0));
            emcIntent.putExtra("subjectid", selectedSubject.get(0));
            emcIntent.putExtra("examtypeid", selectedExamType.get(0));

            EditText editemarksoutof = (EditText) findViewById(R.id.editTxtMarksOutOf);
            emcIntent.putExtra("marksoutof", editemarksoutof.getText().toString());
            EditText editestartingrollno = (EditText) findViewById(R.id.editTxtStartingRollNo);
            // handleStudentClick fills this field from a tapped row just before calling this
            // method.
            emcIntent.putExtra("startingrollno", editestartingrollno.getText().toString());

            startActivity(emcIntent);

    }


    /**
     * POSTs userid, apikey, instituteid, medium and standard, then builds three toggle groups from
     * the reply: subjects, exam types and exams. The groups are appended to their layouts, so
     * callers clear those layouts first; the first call from onCreate finds them empty. Button ids
     * are the server's numeric ids, so the listeners store ids such as "12" rather than names.
     */
    public void dbGetSubjectsExamsAndExamtypes(){
        final ProgressDialog pDialog = new ProgressDialog(this);
        // Each call opens its own dialog, which its own reply or error closes.
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();

        // Calls share one RequestQueue for this screen.
        RequestQueue requestQueue = getSharedRequestQueue();
        // Captures this call's number; a later medium or standard tap moves fetchSeq on. For
        // example, with fetches 3 and 4 both in flight, reply 3 arrives when fetchSeq is 4 and is
        // dropped, so only fetch 4 builds views.
        final int seq = ++fetchSeq;
        StringRequest request = new StringRequest(Request.Method.POST, restapipath + "marksandresults/getSubjectsExamsAndExamtypes_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is closed before the staleness check, so every call closes its own
                // dialog even when its result is thrown away.
                pDialog.dismiss();
                if(seq != fetchSeq)
                    return;
                try {
                    JSONObject object = new JSONObject(response.toString());
                    // success 1 builds the groups, 999 means the server rejected the session, and
                    // any other value is a general failure. A missing success key makes getInt
                    // throw, which is reported like a general failure.
                    int success = object.getInt("success");

                    final Typeface tf = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

                    // Only success == 1 builds views. A JSON parse failure is caught below and
                    // shows the general error.
                    if (success == 1) {

                        // All three arrays are read before any view is added. If one is missing,
                        // the exception leaves the three layouts as the caller cleared them.
                        JSONArray subjectarray = object.getJSONArray("subjects");
                        JSONArray examtypearray = object.getJSONArray("examtypes");
                        JSONArray examarray = object.getJSONArray("exams");



                        // SUBJECT
                        LinearLayout llsub = (LinearLayout) findViewById(R.id.linearLayoutSubject);
                        TextView tvsubtoggletitle = new TextView(getApplicationContext());
                        // This LayoutParams object is reused below for the exam type and exam
                        // titles, so all three share the same margins and width.
                        LinearLayout.LayoutParams lltp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lltp.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                        tvsubtoggletitle.setLayoutParams(lltp);

                        tvsubtoggletitle.setPadding(
                                (int) getResources().getDimension(R.dimen.search_options_title_margin),
                                (int) getResources().getDimension(R.dimen.search_options_title_margin)/2,
                                (int) getResources().getDimension(R.dimen.search_options_title_margin),
                                (int) getResources().getDimension(R.dimen.search_options_title_margin)/2
                        );

                        tvsubtoggletitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tvsubtoggletitle.setText(getString(R.string.selectsubject));
                        tvsubtoggletitle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_textview_toggle_title));
                        tvsubtoggletitle.setTextColor(Color.WHITE);
                        tvsubtoggletitle.setTypeface(tf, Typeface.BOLD);
                        llsub.addView(tvsubtoggletitle);


                        SingleSelectToggleGroup mtgsub = new SingleSelectToggleGroup(getApplicationContext());
                        for(int i=0; i<subjectarray.length(); i++){
                            LabelToggle ltbsub = new LabelToggle(getApplicationContext());
                            ltbsub.setText(subjectarray.getJSONObject(i).getString("subjectname"));
                            // The id is the server's subjectid, so checkedId in the listener is
                            // that id. For example, a subject with subjectid 12 is stored as "12".
                            ltbsub.setId(subjectarray.getJSONObject(i).getInt("subjectid"));

                            ltbsub.setPadding(
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                            );

                            ltbsub.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                            ltbsub.getTextView().setTypeface(tf, Typeface.BOLD);
                            ltbsub.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            mtgsub.addView(ltbsub);
                        }
                        llsub.addView(mtgsub);

                        mtgsub.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                                selectedSubject.clear();
                                // Appending "" turns the numeric id into the string form that the
                                // requests, the intents and the special-subject comparisons in
                                // onEnterEdit use.
                                selectedSubject.add(checkedId+"");
                            }
                        });


                        // EXAM TYPE
                        LinearLayout lletype = (LinearLayout) findViewById(R.id.linearLayoutExamType);
                        TextView tvetypetoggletitle = new TextView(getApplicationContext());
                        // Same LayoutParams instance as the subject title above.
                        tvetypetoggletitle.setLayoutParams(lltp);

                        tvetypetoggletitle.setPadding(
                                (int) getResources().getDimension(R.dimen.search_options_title_margin),
                                (int) getResources().getDimension(R.dimen.search_options_title_margin)/2,
                                (int) getResources().getDimension(R.dimen.search_options_title_margin),
                                (int) getResources().getDimension(R.dimen.search_options_title_margin)/2
                        );

                        tvetypetoggletitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tvetypetoggletitle.setText(getString(R.string.selectexamtype));
                        tvetypetoggletitle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_textview_toggle_title));
                        tvetypetoggletitle.setTextColor(Color.WHITE);
                        tvetypetoggletitle.setTypeface(tf, Typeface.BOLD);
                        lletype.addView(tvetypetoggletitle);


                        SingleSelectToggleGroup mtgetype = new SingleSelectToggleGroup(getApplicationContext());
                        for(int i=0; i<examtypearray.length(); i++){
                            LabelToggle ltbetype = new LabelToggle(getApplicationContext());
                            ltbetype.setText(examtypearray.getJSONObject(i).getString("examtypename"));
                            // The id is the server's examtypeid, so the listener stores that id as
                            // a string rather than the visible name.
                            ltbetype.setId(examtypearray.getJSONObject(i).getInt("examtypeid"));

                            ltbetype.setPadding(
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                            );

                            ltbetype.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                            ltbetype.getTextView().setTypeface(tf, Typeface.BOLD);
                            ltbetype.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            mtgetype.addView(ltbetype);
                        }
                        lletype.addView(mtgetype);

                        mtgetype.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                                selectedExamType.clear();
                                selectedExamType.add(checkedId+"");
                            }
                        });


                        // EXAM
                        LinearLayout llexam = (LinearLayout) findViewById(R.id.linearLayoutExam);
                        TextView tvexamtoggletitle = new TextView(getApplicationContext());
                        tvexamtoggletitle.setLayoutParams(lltp);

                        tvexamtoggletitle.setPadding(
                                (int) getResources().getDimension(R.dimen.search_options_title_margin),
                                (int) getResources().getDimension(R.dimen.search_options_title_margin)/2,
                                (int) getResources().getDimension(R.dimen.search_options_title_margin),
                                (int) getResources().getDimension(R.dimen.search_options_title_margin)/2
                        );

                        tvexamtoggletitle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_textview_toggle_title));
                        tvexamtoggletitle.setTextColor(Color.WHITE);
                        tvexamtoggletitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tvexamtoggletitle.setText(getString(R.string.selectexam));
                        tvexamtoggletitle.setTypeface(tf, Typeface.BOLD);
                        llexam.addView(tvexamtoggletitle);


                        SingleSelectToggleGroup mtgexam = new SingleSelectToggleGroup(getApplicationContext());
                        for(int i=0; i<examarray.length(); i++){
                            LabelToggle ltbexam = new LabelToggle(getApplicationContext());
                            ltbexam.setText(examarray.getJSONObject(i).getString("examname"));
                            // The id is the server's examid. Its string form is what gets compared
                            // against EXAM_COMMENTS_ID and EXAM_GRADE_ID elsewhere in this class.
                            ltbexam.setId(examarray.getJSONObject(i).getInt("examid"));

                            ltbexam.setPadding(
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                                    (int) getResources().getDimension(R.dimen.toggle_button_text_padding)
                            );

                            ltbexam.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                            ltbexam.getTextView().setTypeface(tf, Typeface.BOLD);
                            ltbexam.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            mtgexam.addView(ltbexam);
                        }
                        llexam.addView(mtgexam);

                        mtgexam.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                                selectedExam.clear();
                                // A later tap replaces the earlier exam. The stored id is what
                                // decides how marks are displayed and whether out-of is required.
                                selectedExam.add(checkedId+"");
                            }
                        });
                    } else if(success == 999){
                        // The server rejected the session: every activity in the task is closed
                        // and the login screen opened, as onCreate does when the session is
                        // missing.
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        startActivity(new Intent(SearchExamActivity.this, LoginActivity.class));
                    } else {
                        // Any other code only shows a toast. Subject, exam type and exam stay
                        // empty, so validation keeps failing until a later fetch succeeds.
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are not checked against fetchSeq, so an older request that fails still
                // shows its toast after a newer fetch has started.
                pDialog.dismiss();
                // Timeouts and missing connections get their own message. Any other VolleyError
                // shows the general error and leaves the layouts as they were.
                if (error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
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
                Map<String, String> map = new HashMap<>();
                map.put("userid", userid); // variable name then the value itself
                map.put("apikey", apikey);
                map.put("instituteid", instituteid);
                map.put("medium", selectedMedium.get(0));
                map.put("standard", selectedStandard.get(0));
                return map;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Content-Type", "application/x-www-form-urlencoded");
                return  map;
            }
        };
        // Sets a 15-second timeout and zero retries, so a slow reply fails once as a TimeoutError
        // instead of being resent. The backoff multiplier has no effect without retries.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);



    }



    /**
     * POSTs every choice plus the academic year, then fills linearLayoutMarks with one tappable
     * row per student from the reply. onView has already cleared the layout and checked that every
     * choice list has a value, which getParams relies on because it reads get(0) from all seven.
     */
    public void dbMarks(){
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();

        RequestQueue requestQueue = getSharedRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, restapipath + "marksandresults/getStudentsWithMarks_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();
                try {
                    JSONObject object = new JSONObject(response.toString());
                    int success = object.getInt("success");
                    if (success == 1) {

                        // Rows are added in studentlist order. A missing array or field throws
                        // into the catch below, and any rows added before the failure stay on
                        // screen.
                        JSONArray studentarray = object.getJSONArray("studentlist");

                        LinearLayout llmarks = (LinearLayout) findViewById(R.id.linearLayoutMarks);

                        /*************** Loop repeated start ******************/
                        for(int i=0; i<studentarray.length(); i++){
                        // The typeface is loaded again for every student row.
                        final Typeface tf = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
                        String rollno = studentarray.getJSONObject(i).getString("rollno");

                        LinearLayout mainll = new LinearLayout(SearchExamActivity.this);
                        mainll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // Weight sum 4, split 3 and 1 across two children whose widths are 0. The
                        // name takes three quarters of the row width and the marks column one
                        // quarter.
                        mainll.setWeightSum(4);
                        mainll.setPadding(8, 8, 8, 8);
                        mainll.setOrientation(LinearLayout.HORIZONTAL);


                        TextView tvstudentname = new TextView(SearchExamActivity.this);
                        LinearLayout.LayoutParams lltp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3);
                        lltp.setMargins(0, (int) getResources().getDimension(R.dimen.attendance_list_margin), 0, (int) getResources().getDimension(R.dimen.attendance_list_margin));
                        tvstudentname.setLayoutParams(lltp);
                        tvstudentname.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tvstudentname.setText(studentarray.getJSONObject(i).getString("studentname"));
                        tvstudentname.setTypeface(tf);
                        tvstudentname.setTextColor(Color.WHITE);
                        mainll.addView(tvstudentname);


                        TextView tvmarks = new TextView(SearchExamActivity.this);
                        // Fresh params give the marks column weight 1. Its top and bottom margins
                        // match the name's, so both texts line up.
                        lltp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        lltp.setMargins(0, (int) getResources().getDimension(R.dimen.attendance_list_margin), 0, (int) getResources().getDimension(R.dimen.attendance_list_margin));
                        tvmarks.setLayoutParams(lltp);
                        tvmarks.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tvmarks.setTypeface(tf, Typeface.BOLD);
                        tvmarks.setGravity(Gravity.CENTER);

                        // "Grades" shows the grade, "Comments" shows nothing, any other exam shows marks / out of
                        if(selectedExam.get(0).equals(GlobalConstants.EXAM_GRADE_ID)) {
                            tvmarks.setText(studentarray.getJSONObject(i).getString("grade"));
                        }else if (!selectedExam.get(0).equals(GlobalConstants.EXAM_COMMENTS_ID)){
                            // The values are shown exactly as the server sent them, with no
                            // arithmetic. For example, marks "18" and outof "25" display as "18 /
                            // 25".
                            tvmarks.setText(studentarray.getJSONObject(i).getString("marks") + " / " + studentarray.getJSONObject(i).getString("outof"));
                        }
                        tvmarks.setTextColor(Color.WHITE);

                        // The roll number travels with the row as its tag, and handleStudentClick
                        // reads it back when the row is tapped.
                        mainll.setTag(rollno);
                        mainll.setBackground(ContextCompat.getDrawable(SearchExamActivity.this, R.drawable.style_linearlayout_list_box));
                        mainll.addView(tvmarks);



                        // Tapping a row opens the entry screen starting at that student.
                        mainll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                handleStudentClick(view);
                            }
                        });


                        llmarks.addView(mainll);
                        /*************** Loop repeated end ******************/

                        }   // for loop end

                    } else if(success == 999){
                        // Same session-rejection handling as the subject/exam fetch: the whole
                        // task is closed and login opened.
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        startActivity(new Intent(SearchExamActivity.this, LoginActivity.class));
                    } else {
                        // Other codes leave the marks area empty, since onView cleared it before
                        // the request.
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                // Timeouts and missing connections get their own message, other errors the general
                // one. All leave linearLayoutMarks empty, because onView cleared it before the
                // request.
                if (error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            // Read when Volley sends the request. The academic year is the spinner's selected
            // item, and the rest are the single entries of the seven choice lists, so each must
            // still be non-empty at that point.
            @Override
            protected Map<String, String> getParams() {
                Spinner academicyearspinner = (Spinner) findViewById(R.id.spinnerAcademicYear);
                Map<String, String> map = new HashMap<>();
                map.put("userid", userid); // variable name then the value itself
                map.put("apikey", apikey);
                map.put("instituteid", instituteid);
                map.put("academicyearname", academicyearspinner.getSelectedItem().toString());
                map.put("medium", selectedMedium.get(0));
                map.put("standard", selectedStandard.get(0));
                map.put("division", selectedDivision.get(0));
                map.put("semester", selectedSemester.get(0));
                map.put("subjectid", selectedSubject.get(0));
                map.put("examtypeid", selectedExamType.get(0));
                map.put("examid", selectedExam.get(0));
                return map;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Content-Type", "application/x-www-form-urlencoded");
                return  map;
            }
        };
        // Same 15-second, no-retry policy as the subject/exam fetch.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);

    }

    /**
     * Turns a tap on a student row into an enter/edit request starting at that student. The row's
     * roll number tag is copied into the starting roll number field, then onEnterEdit validates
     * and opens the entry screen. For example, tapping the row tagged "7" sends startingrollno
     * "7".
     */
    public void handleStudentClick(View view){
        LinearLayout click = (LinearLayout) view;
        EditText editestartingrollno = (EditText) findViewById(R.id.editTxtStartingRollNo);
        editestartingrollno.setText(click.getTag().toString());
        // onEnterEdit runs the full validation again, so a choice changed after the list was shown
        // is still checked before the screen opens.
        onEnterEdit(view);
    }


    /**
     * Stops the shared queue's dispatchers so queued requests are not sent after the screen is
     * gone. Clearing the field means getSharedRequestQueue would build a new queue if it were
     * called again.
     */
    @Override
    protected void onDestroy() {
        if(sharedRequestQueue != null){
            sharedRequestQueue.stop();
            sharedRequestQueue = null;
        }
        super.onDestroy();
    }


    /**
     * Inflates the title bar menu that supplies the action_home item handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }


    /**
     * The up arrow only closes this screen. action_home clears the whole task and opens
     * HomeActivity with the apikey, then breaks out to the superclass call instead of returning
     * true, and that call's result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent intent = new Intent(SearchExamActivity.this, HomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
