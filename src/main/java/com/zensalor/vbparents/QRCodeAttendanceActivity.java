/*
 * Lets the user choose a medium, a standard and a date, then shows a server-rendered attendance
 * code page for that choice in a WebView. onCreate checks the session and the access list, then
 * loads the medium and standard lists from the "Login" preferences. A list with one entry is
 * preselected, a list with several gets a titled single-select toggle group, and an empty list
 * closes the screen. Changing either selection or the date blanks and hides the WebView, so a page
 * for an earlier choice does not stay visible. onGetQRCode checks that both selections are made
 * and calls loadWebView, which POSTs the form fields to the attendance endpoint.
 */
package com.zensalor.vbparents;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.LabelToggle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class QRCodeAttendanceActivity extends AppCompatActivity {
    /**
     * apikey comes from the intent. The other three come from the "Login" preferences.
     */
    String userid="",apikey="",instituteid,restapipath;

    /**
     * Option labels are taken from the configvalue of each stored entry, in stored order. Their
     * indexes double as the toggle view ids, so checkedId maps straight back to a label.
     */
    ArrayList<String> mediumlist = new ArrayList<String>();
    ArrayList<String> standardlist = new ArrayList<String>();
    /**
     * Each list holds at most one value, the current pick, and loadWebView reads element 0. An
     * empty list means nothing has been chosen yet.
     */
    List<String> selectedMedium = new ArrayList<String>();
    List<String> selectedStandard = new ArrayList<String>();
    /**
     * A new dialog is built on every tap of the date field.
     */
    DatePickerDialog picker;

    Intent inIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_attendance);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.qrcodeattendancetitle));

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences preferences = getSharedPreferences("Login", MODE_PRIVATE);

        userid = preferences.getString("userid", null);
        instituteid = preferences.getString("instituteid", null);

        restapipath = preferences.getString("restapipath", null);
        // A null userid or a null or empty apikey ends the session. finishAffinity clears this
        // task before the login screen starts.
        if(userid==null || apikey==null || "".equals(apikey)){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);

            finishAffinity();

            startActivity(new Intent(QRCodeAttendanceActivity.this, LoginActivity.class));
            return;
        }
        try {
            final ArrayList<String> activityAccessArrayList = new ArrayList<String>();
            // The stored activityaccesslist must contain this class's simple name. If it is
            // missing or malformed, the screen is refused as for a missing entry.
            JSONArray activityAccessArray = new JSONArray(preferences.getString("activityaccesslist", null));
            for(int i=0;i<activityAccessArray.length();i++) {
                activityAccessArrayList.add(activityAccessArray.getJSONObject(i).getString("configvalue"));
            }
            if (!activityAccessArrayList.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }

        }catch (Exception e){
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }

        // Loaded once and shared by the titles and by every toggle label built below.
        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
        // A missing or malformed mediumlist is only logged. The list then stays empty, and the
        // switch below treats that as not authorized.
        try{
            JSONArray array = new JSONArray(preferences.getString("mediumlist", null));
            for(int i=0;i<array.length();i++){
                mediumlist.add(array.getJSONObject(i).getString("configvalue"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        /**
         * dynamically add toggle button medium
         */
        switch (mediumlist.size()) {
            case 0:
                // Without any medium the screen cannot build a request, so it closes with the
                // not-authorized message.
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            case 1:
                // With a single medium no toggles are shown. selectedMedium becomes the list
                // itself, which holds that one value, so the mandatory check in onGetQRCode passes
                // at once.
                selectedMedium = mediumlist;
                break;
            default:
                // With two or more media, a white bold title is appended to linearLayoutMedium,
                // followed by one toggle per medium.
                LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutMedium);

                TextView tvToggleTitle = new TextView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // getDimension returns pixels as a float, and the int cast truncates. Top and
                // bottom padding are half the side padding: a 20 px dimension gives 20 px at the
                // sides and 10 px at top and bottom.
                params.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                tvToggleTitle.setLayoutParams(params);
                tvToggleTitle.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
                tvToggleTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                tvToggleTitle.setTextColor(Color.WHITE);
                tvToggleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvToggleTitle.setText(getString(R.string.selectmedium));
                tvToggleTitle.setTypeface(typeface, Typeface.BOLD);
                layout.addView(tvToggleTitle);


                SingleSelectToggleGroup meduimToggleGroup = new SingleSelectToggleGroup(this);
                for (int i = 0; i < mediumlist.size(); i++) {
                    LabelToggle tgb = new LabelToggle(this);
                    tgb.setText(mediumlist.get(i));
                    // The id equals the list index, so checkedId in the listener can index
                    // mediumlist directly.
                    tgb.setId(i);
                    tgb.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                    tgb.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    tgb.getTextView().setTypeface(typeface, Typeface.BOLD);
                    tgb.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    meduimToggleGroup.addView(tgb);
                }
                layout.addView(meduimToggleGroup);

                meduimToggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, @IdRes int checkedId) {
                        // Handle selection change

                        selectedMedium.clear();
                        // Together with the clear above, this keeps exactly one medium in
                        // selectedMedium.
                        selectedMedium.add(mediumlist.get(checkedId));
                        // Blanking and hiding drops the page for the previous medium. The user
                        // must request the code again.
                        WebView reportwebview = findViewById(R.id.webviewQRCode);
                        reportwebview.loadUrl("about:blank");
                        reportwebview.setVisibility(WebView.GONE);
                    }
                });
                break;
        }

        /**
         * dynamically add toggle button standard
         */
        try{
            // Same loading and fallback as for mediumlist: a missing or malformed entry leaves
            // standardlist empty.
            JSONArray array = new JSONArray(preferences.getString("standardlist", null));
            for(int i=0;i<array.length();i++){
                standardlist.add(array.getJSONObject(i).getString("configvalue"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        switch (standardlist.size()) {
            case 0:
                // Without any standard the screen closes with the not-authorized message, even
                // when a medium toggle group was already built.
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            case 1:
                // A single standard is preselected the same way as a single medium.
                selectedStandard = standardlist;
                break;
            default:
                // Two or more standards get their own title and toggle group in
                // linearLayoutStandard.
                LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutStandard);

                TextView tvToggleTitle = new TextView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
                tvToggleTitle.setLayoutParams(params);
                tvToggleTitle.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2,
                        (int) getResources().getDimension(R.dimen.search_options_title_margin),
                        (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
                tvToggleTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                tvToggleTitle.setTextColor(Color.WHITE);
                tvToggleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvToggleTitle.setText(getString(R.string.selectstandard));
                tvToggleTitle.setTypeface(typeface, Typeface.BOLD);
                layout.addView(tvToggleTitle);

                SingleSelectToggleGroup standardToggleGroup = new SingleSelectToggleGroup(this);
                for (int i = 0; i < standardlist.size(); i++) {
                    LabelToggle tgb = new LabelToggle(this);
                    tgb.setText(standardlist.get(i));
                    // The index serves as the id so checkedId can index standardlist.
                    tgb.setId(i);
                    tgb.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
                    tgb.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    tgb.getTextView().setTypeface(typeface, Typeface.BOLD);
                    tgb.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    standardToggleGroup.addView(tgb);
                }
                layout.addView(standardToggleGroup);

                standardToggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, @IdRes int checkedId) {
                        // Handle selection change

                        selectedStandard.clear();
                        // Keeps selectedStandard at one element after the clear above.
                        selectedStandard.add(standardlist.get(checkedId));
                        // Hides the page for the previous standard until the code is requested
                        // again.
                        WebView reportwebview = findViewById(R.id.webviewQRCode);
                        reportwebview.loadUrl("about:blank");
                        reportwebview.setVisibility(WebView.GONE);
                    }
                });
                break;
        }

        EditText editTxtDate = (EditText) findViewById(R.id.editTxtDate);
        // TYPE_NULL keeps the soft keyboard from editing the field. The date changes only through
        // the picker, after the default set below.
        editTxtDate.setInputType(InputType.TYPE_NULL);
        editTxtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens on today's date, not on the date already shown in the
                // field.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                picker = new DatePickerDialog(QRCodeAttendanceActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String selecteddt = "";
                        // monthOfYear is zero-based, so 1 is added first. Month and day below 10
                        // get a leading zero: month index 0 and day 9 become "-01-09", which
                        // matches the yyyy-MM-dd default.
                        selecteddt = year + "-" + ((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-" + (( dayOfMonth < 10) ? ( "0" + dayOfMonth) : dayOfMonth);
                        editTxtDate.setText(selecteddt);
                        // A new date makes the page for the old one out of date, so the page is
                        // cleared and hidden.
                        WebView reportwebview = findViewById(R.id.webviewQRCode);
                        reportwebview.loadUrl("about:blank");
                        reportwebview.setVisibility(WebView.GONE);
                    }
                }, year, month, day);
                // The latest selectable day is today, so no future date can be picked.
                picker.getDatePicker().setMaxDate(cldr.getTimeInMillis());
                picker.show();
            }
        });

        Calendar cal = Calendar.getInstance();
        // Locale.US keeps the digits ASCII whatever the device locale, so the default text has the
        // same form as dates built in onDateSet.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // The field starts on today's date, so a code can be requested without opening the picker.
        editTxtDate.setText(sdf.format(cal.getTime()));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void onGetQRCode(View view){
        // Both lists can be empty only where a toggle group was built and nothing in it has been
        // tapped yet.
        if(selectedMedium.size()==0 || selectedStandard.size()==0){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.mandatoryfields),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT, Gravity.CENTER);
        }
        else {
            WebView reportwebview = findViewById(R.id.webviewQRCode);
            // Blanking first removes the previous page before the new POST loads.
            reportwebview.loadUrl("about:blank");
            loadWebView();
        }
    }

    public void loadWebView() {

        WebView reportwebview = (WebView) findViewById(R.id.webviewQRCode);
        // The WebView may have been hidden by a selection change, so it is shown again before
        // loading.
        reportwebview.setVisibility(WebView.VISIBLE);
        // Medium and standard are percent-encoded. The other values are joined as they are, so the
        // body stays well-formed only while none of them contains '&', '=' or similar characters.
        String postData = "userid="+userid+"&apikey="+apikey+"&instituteid="+instituteid+"&medium="+Uri.encode(selectedMedium.get(0))+"&standard="+Uri.encode(selectedStandard.get(0))+"&selecteddt="+((EditText)findViewById(R.id.editTxtDate)).getText().toString();

        // The endpoint path has no leading slash, so restapipath must end with '/'. getBytes
        // encodes the body with the platform default charset.
        reportwebview.postUrl(restapipath+"attendance/getAttendanceCode_v1.php", postData.getBytes());
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen. Nothing is returned to the caller.
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        // titlebar_menu supplies the action_home item handled below.
        menuInflater.inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            // The up arrow only finishes this screen.
            case android.R.id.home:{
                finish();
                return true;
            }
            case R.id.action_home:{
                // Clears the task and opens HomeActivity. This screen took apikey from its intent,
                // not from preferences, so the key is passed on in the new intent.
                finishAffinity();
                Intent homeIntent = new Intent(QRCodeAttendanceActivity.this, HomeActivity.class);
                homeIntent.putExtra("apikey",apikey);
                startActivity(homeIntent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);

    }
}
