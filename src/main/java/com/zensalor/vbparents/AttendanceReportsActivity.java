/*
 * Builds an attendance-report screen: it checks the stored login and access rights, turns five
 * stored JSON option lists (medium, section, stream, standard, division) into multi-select toggle
 * groups, lets the user pick a from and to date, and posts those filters to the server to show one
 * attendance percentage. onCreate reads the "Login" SharedPreferences and the "apikey" intent
 * extra into fields, fills the five option lists, and wires toggle listeners that keep the five
 * selected lists in step with what is checked. onViewAttendanceReport requires a from date and
 * then calls dbShowAttendanceReport. That method's getParams turns each selection, or the whole
 * option list when nothing is picked, into a quoted, comma-joined string. The Volley queue is
 * created on the first request, reused for later ones, and stopped in onDestroy.
 */
package com.zensalor.vbparents;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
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
import com.nex3z.togglebuttongroup.MultiSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.LabelToggle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceReportsActivity extends AppCompatActivity {
    /**
     * Intent that started this screen; only its "apikey" extra is read, and the same key is passed
     * on when the title-bar home action opens HomeActivity.
     */
    Intent inIntent;
    /**
     * userid, instituteid and restapipath are read from the "Login" preferences in onCreate; the
     * first two are posted unchanged with every report request, and restapipath is the prefix the
     * report endpoint path is appended to.
     */
    String userid="";
    /**
     * Comes from the intent extra, not from preferences; a null or empty value sends the user back
     * to the login screen before any view is built.
     */
    String apikey = "";
    String restapipath ;
    String instituteid ;
    /**
     * Full option lists, filled in onCreate from the "configvalue" field of each stored JSON
     * object, kept in stored order; a toggle button's view id is its index in the matching list.
     */
    ArrayList<String> mediumlist=new ArrayList<>();
    ArrayList<String> sectionlist=new ArrayList<>();
    ArrayList<String> standardlist=new ArrayList<>();
    ArrayList<String> divisionlist=new ArrayList<>();
    ArrayList<String> streamlist=new ArrayList<>();
    /**
     * Current picks per category, in tap order. Empty means nothing was picked, and getParams then
     * sends the whole matching option list; when a category has exactly one option, onCreate
     * points the field at that option list itself, so that single value is always sent.
     */
    List<String>selectedMedium=new ArrayList<>();
    List<String>selectedSection=new ArrayList<>();
    List<String>selectedStream=new ArrayList<>();
    List<String>selectedStandard=new ArrayList<>();
    List<String>selectedDivision =new ArrayList<>();

    /**
     * Holds whichever date dialog was opened last; the from and to fields both assign to it.
     */
    DatePickerDialog picker;
    /**
     * Created by dbShowAttendanceReport on first use and reused for later requests; onDestroy
     * stops it and sets it back to null.
     */
    RequestQueue reportRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_reports);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow's tap reaches onOptionsItemSelected as android.R.id.home, which finishes
        // this screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.attendancereportstitle));
        inIntent = getIntent();
        // Read before the session check below, which treats a null or empty key as an invalid
        // session.
        apikey=inIntent.getStringExtra("apikey");
        // Get data from shared pref
        SharedPreferences sharedPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = sharedPref.getString("userid", null);
        instituteid = sharedPref.getString("instituteid", null);
        restapipath=sharedPref.getString("restapipath", null);
        // Session guard: a missing userid or a null or empty apikey shows the invalid-session
        // message, finishAffinity closes this activity and those below it in the same task, and
        // the login screen is started; the return skips all remaining setup.
        if (userid==null || apikey==null || "".equals(apikey))
        {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            this.finishAffinity();
            Intent i=new Intent(AttendanceReportsActivity.this, LoginActivity.class);
            startActivity(i);
            return;
        }
        // Access list is a stored JSON array of objects whose "configvalue" strings are activity
        // simple class names; the screen stays open only if "AttendanceReportsActivity" is among
        // them, so renaming this class changes the name looked up and denies access until the
        // stored list matches.
        String activityaccesslist =sharedPref.getString("activityaccesslist", null);
        try {
            List<String> activityaccessList = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(activityaccesslist);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String activityTextvalue = jsonObject.getString("configvalue");
                activityaccessList.add(activityTextvalue);
            }
            if (!activityaccessList.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        }
        catch (Exception e)
        {
            // Any exception while parsing the access list counts as not authorized, so the screen
            // closes with the same message as a missing entry.
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }

        // Loaded once and reused for every title and toggle label below; each use asks for the
        // bold style on top of it.
        Typeface boldTypeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
        //Get Medium list
        String myMediumList = sharedPref.getString("mediumlist", null);
        // Parse errors here are only logged, leaving mediumlist with whatever entries were added
        // before the failure; the size checks below then decide what the user sees.
        try {
            JSONArray jsonArray = new JSONArray(myMediumList);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String mediumTextvalue = jsonObject.getString("configvalue");
                mediumlist.add(mediumTextvalue);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Three cases by option count: none shows not-authorized and calls finish; exactly one
        // makes selectedMedium the same list object as mediumlist, with no picker shown; two or
        // more build a title and a toggle group so the user can choose.
        if(mediumlist.size()==0)
        {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
        }
        else if(mediumlist.size()==1) {
            //send user selected list
            selectedMedium=mediumlist;
        }
        else if(mediumlist.size()>1) {
            // The container comes from the layout; the title TextView is added first and the
            // toggle group after it, which sets their on-screen order.
            LinearLayout linearLayoutMedium=(LinearLayout)findViewById(R.id.linearLayoutMedium);
            TextView txtViewSelectMedium=new TextView(this);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            // Top margin only, separating this block from the one above it.
            params.setMargins(0,(int)getResources().getDimension(R.dimen.search_options_title_margin),0,0);
            txtViewSelectMedium.setLayoutParams(params);
            // Horizontal padding is the full title margin and vertical padding is half of it; for
            // example, a 16px margin gives 16, 8, 16, 8 for left, top, right, bottom.
            txtViewSelectMedium.setPadding((int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2,(int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2);
            txtViewSelectMedium.setBackground(ContextCompat.getDrawable(this,R.drawable.style_textview_toggle_title));
            txtViewSelectMedium.setTextColor(Color.WHITE);
            txtViewSelectMedium.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            txtViewSelectMedium.setText(getString(R.string.selectmedium));
            txtViewSelectMedium.setTypeface(boldTypeface,Typeface.BOLD);
            linearLayoutMedium.addView(txtViewSelectMedium);

            // One toggle button per option, added in list order, so the on-screen order matches
            // mediumlist.
            MultiSelectToggleGroup txtGrpMediumList =new MultiSelectToggleGroup(this);
            for(int i=0;i<mediumlist.size(); i++) {
                LabelToggle newBtn=new LabelToggle(this);
                newBtn.setText(mediumlist.get(i));
                // The listener maps checkedId back to its option with mediumlist.get(checkedId),
                // so the id must stay equal to the list index; generated view ids would break that
                // lookup.
                newBtn.setId(i);
                newBtn.setPadding((int)getResources().getDimension(R.dimen.toggle_button_text_padding),(int)getResources().getDimension(R.dimen.toggle_button_text_padding),(int)getResources().getDimension(R.dimen.toggle_button_text_padding),(int)getResources().getDimension(R.dimen.toggle_button_text_padding));
                // Marker colour shown on a toggle while it is checked.
                newBtn.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                newBtn.getTextView().setTypeface(boldTypeface,Typeface.BOLD);
                newBtn.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                txtGrpMediumList.addView(newBtn);
            }
            linearLayoutMedium.addView(txtGrpMediumList);
            // Checking adds the option's text to selectedMedium and unchecking removes the first
            // equal string; the list keeps tap order, and getParams sends values in that order.
            txtGrpMediumList.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                @Override
                public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean checked) {
                    if(checked){
                        selectedMedium.add(mediumlist.get(checkedId));
                    }
                    else {
                        selectedMedium.remove(mediumlist.get(checkedId));
                    }
                }
            });
        }
        //Get Section list
        String mySectionList = sharedPref.getString("sectionlist", null);
        // Same parsing as the medium list, from the "sectionlist" preference; errors are only
        // logged.
        try {
            JSONArray jsonArray = new JSONArray(mySectionList);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String sectionTextvalue = jsonObject.getString("configvalue");
                sectionlist.add(sectionTextvalue);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Same three-way rule as for medium: none closes the screen, one fixes selectedSection to
        // sectionlist itself, more builds a picker.
        if(sectionlist.size()==0)
        {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
        }
        else if(sectionlist.size()==1) {
            //send user selected list
            selectedSection=sectionlist;
        }
        else if(sectionlist.size()>1) {
            // Same title-then-toggle-group layout as the medium block, added to the section
            // container.
            LinearLayout linearLayoutSection=(LinearLayout)findViewById(R.id.linearLayoutSection);
            TextView txtViewSelectSection=new TextView(this);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0,(int)getResources().getDimension(R.dimen.search_options_title_margin),0,0);
            txtViewSelectSection.setLayoutParams(params);
            txtViewSelectSection.setPadding((int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2,(int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2);
            txtViewSelectSection.setBackground(ContextCompat.getDrawable(this,R.drawable.style_textview_toggle_title));
            txtViewSelectSection.setTextColor(Color.WHITE);
            txtViewSelectSection.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            txtViewSelectSection.setText(getString(R.string.selectsection));
            txtViewSelectSection.setTypeface(boldTypeface,Typeface.BOLD);
            linearLayoutSection.addView(txtViewSelectSection);

            MultiSelectToggleGroup txtGrpSectionList =new MultiSelectToggleGroup(this);
            for(int i=0;i<sectionlist.size(); i++) {
                LabelToggle newBtn=new LabelToggle(this);
                newBtn.setText(sectionlist.get(i));
                // View id equals the index into sectionlist, which the listener below relies on.
                newBtn.setId(i);
                newBtn.setPadding((int)getResources().getDimension(R.dimen.toggle_button_text_padding),(int)getResources().getDimension(R.dimen.toggle_button_text_padding),(int)getResources().getDimension(R.dimen.toggle_button_text_padding),(int)getResources().getDimension(R.dimen.toggle_button_text_padding));
                newBtn.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                newBtn.getTextView().setTypeface(boldTypeface,Typeface.BOLD);
                newBtn.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                txtGrpSectionList.addView(newBtn);
            }
            linearLayoutSection.addView(txtGrpSectionList);
            // Keeps selectedSection in step with checked toggles, in tap order.
            txtGrpSectionList.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                @Override
                public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean checked) {
                    if(checked){
                        selectedSection.add(sectionlist.get(checkedId));
                    }
                    else {
                        selectedSection.remove(sectionlist.get(checkedId));
                    }
                }
            });
        }
        //Get Stream list
        String myStreamList = sharedPref.getString("streamlist", null);
        // Same parsing as the medium list, from the "streamlist" preference; errors are only
        // logged.
        try {
            JSONArray jsonArray = new JSONArray(myStreamList);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String streamTextvalue = jsonObject.getString("configvalue");
                streamlist.add(streamTextvalue);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Same three-way rule: none closes the screen, one fixes selectedStream to streamlist
        // itself, more builds a picker.
        if(streamlist.size()==0)
        {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
        }
        else if(streamlist.size()==1) {
            //send user selected list
            selectedStream=streamlist;
        }
        else if(streamlist.size()>1) {
            // Same title-then-toggle-group layout as the medium block, added to the stream
            // container.
            LinearLayout linearLayoutStream=(LinearLayout)findViewById(R.id.linearLayoutStream);
            TextView txtViewSelectStream=new TextView(this);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0,(int)getResources().getDimension(R.dimen.search_options_title_margin),0,0);
            txtViewSelectStream.setLayoutParams(params);
            txtViewSelectStream.setPadding((int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2,(int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2);
            txtViewSelectStream.setBackground(ContextCompat.getDrawable(this,R.drawable.style_textview_toggle_title));
            txtViewSelectStream.setTextColor(Color.WHITE);
            txtViewSelectStream.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            txtViewSelectStream.setText(getString(R.string.selectstream));
            txtViewSelectStream.setTypeface(boldTypeface,Typeface.BOLD);
            linearLayoutStream.addView(txtViewSelectStream);

            MultiSelectToggleGroup txtGrpStreamList =new MultiSelectToggleGroup(this);
            for(int i=0;i<streamlist.size(); i++) {
                LabelToggle newBtn = new LabelToggle(this);
                newBtn.setText(streamlist.get(i));
                // View id equals the index into streamlist, which the listener below relies on.
                newBtn.setId(i);
                newBtn.setPadding((int)getResources().getDimension(R.dimen.toggle_button_text_padding),(int)getResources().getDimension(R.dimen.toggle_button_text_padding),(int)getResources().getDimension(R.dimen.toggle_button_text_padding),(int)getResources().getDimension(R.dimen.toggle_button_text_padding));
                newBtn.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                newBtn.getTextView().setTypeface(boldTypeface,Typeface.BOLD);
                newBtn.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                txtGrpStreamList.addView(newBtn);
            }
            linearLayoutStream.addView(txtGrpStreamList);
            // Keeps selectedStream in step with checked toggles, in tap order.
            txtGrpStreamList.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                @Override
                public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean checked) {
                    if(checked){
                        selectedStream.add(streamlist.get(checkedId));
                    }
                    else {
                        selectedStream.remove(streamlist.get(checkedId));
                    }
                }
            });
        }
        //Get Standard list
        String myStandardList = sharedPref.getString("standardlist", null);
        // Same parsing as the medium list, from the "standardlist" preference; errors are only
        // logged.
        try {
            JSONArray jsonArray = new JSONArray(myStandardList);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String standardTextvalue = jsonObject.getString("configvalue");
                standardlist.add(standardTextvalue);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Same three-way rule: none closes the screen, one fixes selectedStandard to standardlist
        // itself, more builds a picker.
        if(standardlist.size()==0){
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
        }
        else if(standardlist.size()==1) {
            //send user selected list
            selectedStandard=standardlist;
        }
        else if(standardlist.size()>1) {
            // Same title-then-toggle-group layout as the medium block, added to the standard
            // container.
            LinearLayout linearLayoutStandard=(LinearLayout)findViewById(R.id.linearLayoutStandard);
            TextView txtViewSelectStandard=new TextView(this);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0,(int)getResources().getDimension(R.dimen.search_options_title_margin),0,0);
            txtViewSelectStandard.setLayoutParams(params);
            txtViewSelectStandard.setPadding((int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2,(int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2);
            txtViewSelectStandard.setBackground(ContextCompat.getDrawable(this,R.drawable.style_textview_toggle_title));
            txtViewSelectStandard.setTextColor(Color.WHITE);
            txtViewSelectStandard.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            txtViewSelectStandard.setText(getString(R.string.selectstandard));
            txtViewSelectStandard.setTypeface(boldTypeface,Typeface.BOLD);
            linearLayoutStandard.addView(txtViewSelectStandard);

            MultiSelectToggleGroup txtGrpStandardList =new MultiSelectToggleGroup(this);
            for(int i=0;i<standardlist.size(); i++) {
                LabelToggle newBtn=new LabelToggle(this);
                newBtn.setText(standardlist.get(i));
                // View id equals the index into standardlist, which the listener below relies on.
                newBtn.setId(i);
                newBtn.setPadding((int)getResources().getDimension(R.dimen.toggle_button_text_padding),(int)getResources().getDimension(R.dimen.toggle_button_text_padding),(int)getResources().getDimension(R.dimen.toggle_button_text_padding),(int)getResources().getDimension(R.dimen.toggle_button_text_padding));
                newBtn.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                newBtn.getTextView().setTypeface(boldTypeface,Typeface.BOLD);
                newBtn.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                txtGrpStandardList.addView(newBtn);
            }
            linearLayoutStandard.addView(txtGrpStandardList);
            // Keeps selectedStandard in step with checked toggles, in tap order.
            txtGrpStandardList.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                @Override
                public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean checked) {
                    if(checked){
                        selectedStandard.add(standardlist.get(checkedId));
                    }
                    else {
                        selectedStandard.remove(standardlist.get(checkedId));
                    }
                }
            });
        }
        //Get Division list
        String myDivisionList = sharedPref.getString("divisionlist", null);
        // Same parsing as the medium list, from the "divisionlist" preference; errors are only
        // logged.
        try {
            JSONArray jsonArray = new JSONArray(myDivisionList);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String divisionTextvalue = jsonObject.getString("configvalue");
                divisionlist.add(divisionTextvalue);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Same three-way rule: none closes the screen, one fixes selectedDivision to divisionlist
        // itself, more builds a picker.
        if(divisionlist.size()==0){
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
        }
        else if(divisionlist.size()==1) {
            //send user selected list
            selectedDivision =divisionlist;
        }
        else if(divisionlist.size()>1) {
            // Same title-then-toggle-group layout as the medium block, added to the division
            // container.
            LinearLayout linearLayoutDivision=(LinearLayout)findViewById(R.id.linearLayoutDivision);
            TextView txtViewSelectDivision=new TextView(this);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0,(int)getResources().getDimension(R.dimen.search_options_title_margin),0,0);
            txtViewSelectDivision.setPadding((int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2,(int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2);
            txtViewSelectDivision.setBackground(ContextCompat.getDrawable(this,R.drawable.style_textview_toggle_title));
            txtViewSelectDivision.setTextColor(Color.WHITE);
            txtViewSelectDivision.setLayoutParams(params);
            txtViewSelectDivision.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            txtViewSelectDivision.setText(getString(R.string.selectdivision));
            txtViewSelectDivision.setTypeface(boldTypeface,Typeface.BOLD);
            linearLayoutDivision.addView(txtViewSelectDivision);

            MultiSelectToggleGroup txtGrpDivisionList =new MultiSelectToggleGroup(this);
            for(int i = 0; i< divisionlist.size(); i++) {
                LabelToggle newBtn=new LabelToggle(this);
                newBtn.setText(divisionlist.get(i));
                // View id equals the index into divisionlist, which the listener below relies on.
                newBtn.setId(i);
                newBtn.setPadding((int)getResources().getDimension(R.dimen.toggle_button_text_padding),(int)getResources().getDimension(R.dimen.toggle_button_text_padding),(int)getResources().getDimension(R.dimen.toggle_button_text_padding),(int)getResources().getDimension(R.dimen.toggle_button_text_padding));
                newBtn.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                newBtn.getTextView().setTypeface(boldTypeface,Typeface.BOLD);
                newBtn.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                txtGrpDivisionList.addView(newBtn);
            }
            linearLayoutDivision.addView(txtGrpDivisionList);
            // Keeps selectedDivision in step with checked toggles, in tap order.
            txtGrpDivisionList.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                @Override
                public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean checked) {
                    if(checked){
                        selectedDivision.add(divisionlist.get(checkedId));
                    }
                    else {
                        selectedDivision.remove(divisionlist.get(checkedId));
                    }
                }
            });
        }

        EditText edtTxtFrm = (EditText)findViewById(R.id.editTxtFromDate);
        // TYPE_NULL keeps the soft keyboard away, so the field's text is set only by the date
        // dialog.
        edtTxtFrm.setInputType(InputType.TYPE_NULL);
        edtTxtFrm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on today's date, and the same Calendar sets the latest
                // selectable day below.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                picker = new DatePickerDialog(AttendanceReportsActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                String selectedDate="";
                                // DatePicker months are zero-based, so one is added before both
                                // month and day are zero-padded; for example, monthOfYear 2 and
                                // dayOfMonth 7 give "-03-07" after the year, matching the
                                // yyyy-MM-dd text posted as fromdt.
                                int origmonth=monthOfYear+1;
                                selectedDate= year + "-";
                                if((origmonth)<10) selectedDate=selectedDate+"0"+(origmonth) +"-";
                                else selectedDate=selectedDate+(origmonth) +"-";
                                if(dayOfMonth<10) selectedDate=selectedDate+"0"+dayOfMonth;
                                else selectedDate=selectedDate+dayOfMonth;
                                edtTxtFrm.setText(selectedDate);
                            }
                        }, year, month, day);
                // Days after today cannot be picked.
                picker.getDatePicker().setMaxDate(cldr.getTimeInMillis());
                picker.show();

            }
        });
        EditText edtTxtTo = (EditText)findViewById(R.id.editTxtToDate);
        // The to-date field works like the from field: no keyboard, and text is set only by the
        // dialog or the default below.
        edtTxtTo.setInputType(InputType.TYPE_NULL);
        edtTxtTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog

                picker = new DatePickerDialog(AttendanceReportsActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                String selectedDate="";
                                // Same zero-based month correction and zero-padding as the from
                                // field, giving yyyy-MM-dd.
                                int origmonth=monthOfYear+1;
                                selectedDate= year + "-";
                                if((origmonth)<10) selectedDate=selectedDate+"0"+(origmonth) +"-";
                                else selectedDate=selectedDate+(origmonth) +"-";
                                if(dayOfMonth<10) selectedDate=selectedDate+"0"+dayOfMonth;
                                else selectedDate=selectedDate+dayOfMonth;
                                edtTxtTo.setText(selectedDate);
                            }
                        }, year, month, day);
                // Days after today cannot be picked here either.
                picker.getDatePicker().setMaxDate(cldr.getTimeInMillis());
                picker.show();

            }
        });
        //Show current date
        Calendar cldr = Calendar.getInstance();
        // Locale.US keeps the digits ASCII and gives the same yyyy-MM-dd shape the dialogs
        // produce; the to date defaults to today, while the from date starts empty and must be
        // picked before a report is requested.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        edtTxtTo.setText(sdf.format(cldr.getTime()));
        //To disable the keypad
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Takes a View so it can serve as a click handler; it checks only the from date, since the to
     * date already holds today's date from onCreate.
     */
    public void onViewAttendanceReport(View view) {
        EditText edtTxtFrm=(EditText)findViewById(R.id.editTxtFromDate);
        if(edtTxtFrm.getText().toString().equals(""))
        {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.mandatoryfieldsforattendancereport), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT,Gravity.CENTER);
        }
        else {
            TextView txtViewAttendanceSummary = (TextView) findViewById(R.id.txtViewSummary);
            // Clears the previous result so an old percentage is not left on screen while the new
            // request runs.
            txtViewAttendanceSummary.setText("");
            dbShowAttendanceReport();
        }
    }

    /**
     * Shows a progress dialog, posts the filters and writes the result into the summary TextView;
     * each path through the listeners dismisses the dialog before anything else.
     */
    public void dbShowAttendanceReport(){
        final ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage(getString(R.string.loading));
        loading.show();
        // Queue is made once and reused; onDestroy stops it and clears the field.
        if (reportRequestQueue == null) reportRequestQueue = Volley.newRequestQueue(this);
        RequestQueue requestQueue = reportRequestQueue;
        // restapipath is joined directly to the endpoint path with nothing added between them, so
        // the stored prefix must end with the path separator.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "attendance/getAttendanceReport_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loading.dismiss();
                        try {
                            JSONObject obj = new JSONObject(response.toString());
                            // Server status codes: 1 means a report follows, 999 means the session
                            // is no longer valid, and any other value shows the fatal-error
                            // message.
                            int rs_success = obj.getInt("success");
                            if (rs_success == 1) {
                                // A zero total shows the no-data message and also keeps the
                                // percentage division below away from a zero divisor.
                                int totalCount=obj.getInt("totalcount");
                                if(totalCount==0)
                                {
                                    TextView txtViewAttendanceSummary = (TextView) findViewById(R.id.txtViewSummary);
                                    txtViewAttendanceSummary.setText(getString(R.string.nodatafound));
                                }
                                else {
                                    int presentCount=0;
                                    // A JSON null comes back from getString as the text "null", so
                                    // it is treated as zero present instead of being parsed as an
                                    // int.
                                    if(!obj.getString("presentcount").equals("null"))
                                        presentCount=obj.getInt("presentcount");
                                    if(presentCount==0)
                                    {
                                        TextView txtViewAttendanceSummary = (TextView) findViewById(R.id.txtViewSummary);
                                        txtViewAttendanceSummary.setText("0"+"%");
                                    }
                                    else {
                                        // The double cast avoids integer division; for example, 45
                                        // present of 60 gives 4500 / 60 = 75.0, and 7 of 9 gives
                                        // about 77.78.
                                        double attendancePer = (((double) presentCount * 100) / totalCount);
                                        try {
                                            // Both branches show Math.round of the percentage:
                                            // 50.0 takes the first branch and shows 50, 75.0 gives
                                            // a remainder of 1 and takes the second, showing 75,
                                            // and 77.78 also takes the second, showing 78.
                                            if (attendancePer % 2 == 0) {
                                                int presentPer = (int) Math.round(attendancePer);
                                                TextView txtViewAttendanceSummary = (TextView) findViewById(R.id.txtViewSummary);
                                                txtViewAttendanceSummary.setText(getString(R.string.attendancepercentage) + presentPer + "%");
                                            } else {
                                                attendancePer = Math.round(attendancePer);
                                                int presentPer = (int) Math.round(attendancePer);
                                                TextView txtViewAttendanceSummary = (TextView) findViewById(R.id.txtViewSummary);
                                                txtViewAttendanceSummary.setText(getString(R.string.attendancepercentage) + presentPer + "%");
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            } else if (rs_success == 999) {
                                // Same handling as the session guard in onCreate: message,
                                // finishAffinity on the task's activities, then the login screen.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                Intent i = new Intent(AttendanceReportsActivity.this, LoginActivity.class);
                                startActivity(i);
                            }
                            else
                            {
                                // Any other status code leaves the summary empty apart from this
                                // message.
                                new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                return;
                            }
                        } catch (Exception e) {
                            // Reached when the body is not JSON or a required key such as
                            // "success" or "totalcount" is missing or not a number.
                            e.printStackTrace();
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //This indicates that the request has either timed out or there is no connection
                        loading.dismiss();
                        // TimeoutError covers the 15-second limit set below with no retries;
                        // NoConnectionError gets its own message asking the user to turn data on,
                        // and every other error shows the fatal-error message.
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
                // Volley calls this when it builds the request body, so the date fields and
                // selections are read at that moment rather than when the button was tapped.
                Map<String, String> params = new HashMap<String, String>();
                EditText edtTxtFrm=(EditText)findViewById(R.id.editTxtFromDate);
                EditText edtTxtTo=(EditText)findViewById(R.id.editTxtToDate);
                String selectedMedium1="";
                String selectedMedium2="";
                String selectedSection1="";
                String selectedSection2="";
                String selectedStream1="";
                String selectedStream2="";
                String selectedStandard1="";
                String selectedStandard2="";
                String selectedDivision1="";
                String selectedDivision2="";
                // Each category becomes a comma-joined list of single-quoted values: with options
                // A, B and C and nothing picked, "'A','B','C'" is sent; with only B picked, "'B'".
                // The first value is written without a comma and each later value adds one in
                // front.
                if(selectedMedium.size()==0) {
                    selectedMedium1 ="'"+mediumlist.get(0)+"'";
                    for(int i=1;i<mediumlist.size();i++) {
                        selectedMedium2 = "," + "'" + mediumlist.get(i) + "'";
                        selectedMedium1 = selectedMedium1 + selectedMedium2;
                    }
                }
                else
                {
                    selectedMedium1 ="'"+selectedMedium.get(0)+"'";
                    for(int i=1;i<selectedMedium.size();i++) {
                        selectedMedium2 = "," + "'" + selectedMedium.get(i) + "'";
                        selectedMedium1 = selectedMedium1 + selectedMedium2;
                    }
                }
                // Same joining rule for sections: the selection if any, otherwise the whole
                // sectionlist.
                if(selectedSection.size()==0) {
                    selectedSection1 ="'"+sectionlist.get(0)+"'";
                    for(int i=1;i<sectionlist.size();i++) {
                        selectedSection2 = "," + "'" + sectionlist.get(i) + "'";
                        selectedSection1 = selectedSection1 + selectedSection2;
                    }
                }
                else
                {
                    selectedSection1 ="'"+selectedSection.get(0)+"'";
                    for(int i=1;i<selectedSection.size();i++) {
                        selectedSection2 = "," + "'" + selectedSection.get(i) + "'";
                        selectedSection1 = selectedSection1 + selectedSection2;
                    }
                }
                // Same joining rule for streams: the selection if any, otherwise the whole
                // streamlist.
                if(selectedStream.size()==0) {
                    selectedStream1 ="'"+streamlist.get(0)+"'";
                    for(int i=1;i<streamlist.size();i++) {
                        selectedStream2 = "," + "'" + streamlist.get(i) + "'";
                        selectedStream1 = selectedStream1 + selectedStream2;
                    }
                }
                else
                {
                    selectedStream1 ="'"+selectedStream.get(0)+"'";
                    for(int i=1;i<selectedStream.size();i++) {
                        selectedStream2 = "," + "'" + selectedStream.get(i) + "'";
                        selectedStream1 = selectedStream1 + selectedStream2;
                    }
                }
                // Same joining rule for standards: the selection if any, otherwise the whole
                // standardlist.
                if(selectedStandard.size()==0) {
                    selectedStandard1 ="'"+standardlist.get(0)+"'";
                    for(int i=1;i<standardlist.size();i++) {
                        selectedStandard2 = "," + "'" + standardlist.get(i) + "'";
                        selectedStandard1 = selectedStandard1 + selectedStandard2;
                    }
                }
                else
                {
                    selectedStandard1 ="'"+selectedStandard.get(0)+"'";
                    for(int i=1;i<selectedStandard.size();i++) {
                        selectedStandard2 = "," + "'" + selectedStandard.get(i) + "'";
                        selectedStandard1 = selectedStandard1 + selectedStandard2;
                    }
                }
                // Same joining rule for divisions: the selection if any, otherwise the whole
                // divisionlist.
                if(selectedDivision.size()==0) {
                    selectedDivision1 ="'"+divisionlist.get(0)+"'";
                    for(int i=1;i<divisionlist.size();i++) {
                        selectedDivision2 = "," + "'" + divisionlist.get(i) + "'";
                        selectedDivision1 = selectedDivision1 + selectedDivision2;
                    }
                }
                else
                {
                    selectedDivision1 ="'"+selectedDivision.get(0)+"'";
                    for(int i=1;i<selectedDivision.size();i++) {
                        selectedDivision2 = "," + "'" + selectedDivision.get(i) + "'";
                        selectedDivision1 = selectedDivision1 + selectedDivision2;
                    }
                }
                // Session fields are sent with every report request alongside the filters.
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                // Both dates go as the yyyy-MM-dd text shown in the fields.
                params.put("fromdt",edtTxtFrm.getText().toString());
                params.put("todt", edtTxtTo.getText().toString());
                params.put("medium",selectedMedium1);
                params.put("section", selectedSection1);
                params.put("stream", selectedStream1);
                params.put("standard", selectedStandard1);
                params.put("division", selectedDivision1);
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Declares the body as form-encoded, matching the key and value pairs returned by
                // getParams.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // No retries on failure
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued only after its retry policy is set, so the 15-second timeout and
        // zero retries apply to it.
        requestQueue.add(stringRequest);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        // Returning true makes the inflated title-bar menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Up arrow: finishes only this screen, returning to whatever is below it in the task.
            case android.R.id.home:{
                finish();
                return true;
            }
            // Home action clears the task's activities and opens HomeActivity, passing on the
            // "apikey" extra in the same way this screen received it.
            case R.id.action_home:
                this.finishAffinity();
                Intent intent = new Intent(this, HomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
                return true;
                // Any other item is left to the superclass.
                default:
                    return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers when the screen is destroyed and clears the field, so a
        // later request would build a fresh queue.
        if (reportRequestQueue != null) {
            reportRequestQueue.stop();
            reportRequestQueue = null;
        }
        super.onDestroy();
    }
}
