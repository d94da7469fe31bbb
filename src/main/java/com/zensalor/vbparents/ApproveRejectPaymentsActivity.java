/*
 * Lets a staff user review submitted fee payments and approve or reject them one at a time against
 * a remote REST service. onCreate checks the session and this screen's permission from the "Login"
 * shared preferences, builds multi-select filters for medium, standard and division, and wires two
 * date fields. In single-payment mode it hides the filters and loads only the receipt named in the
 * intent. Search, Prev and Next call dbGetSubmittedPayments, which walks submitted payments using
 * the shared receiptno and goBack fields as a cursor. Approve and Reject post a decision through
 * dbApproveRejectPayment and then load the next record. The three network methods share one lazily
 * created Volley queue, fill the table through printRow, and all send the user id, apikey and
 * institute id from the session.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;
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

public class ApproveRejectPaymentsActivity extends AppCompatActivity {
  Intent inIntent;
  /**
   * userid and apikey start empty and are replaced in onCreate. Endpoint paths are appended
   * directly to restapipath, and instituteid is appended directly to imagespath, with no separator
   * added. approvereject holds "Y" or "R" for the decision being posted.
   */
  String userid = "", apikey = "", restapipath, instituteid, approvereject, imagespath;
  /**
   * studentid and studentname are overwritten by every loaded record and passed on to
   * StudentDetailsActivity and FeePaymentActivity. studentid stays "0" until the first record
   * arrives.
   */
  String studentname, studentid = "0";
  /**
   * Filled row by row by printRow and emptied whenever the filter, the record or a decision
   * changes what should be shown.
   */
  TableLayout tableLayoutPaymentDetails;

  /**
   * Full option lists parsed from the session. onCreate closes the screen if any of them is empty,
   * so getParams in dbGetSubmittedPayments can always read index 0 of each.
   */
  ArrayList<String> mediumlist = new ArrayList<>();
  ArrayList<String> standardlist = new ArrayList<>();
  ArrayList<String> divisionlist = new ArrayList<>();
  /**
   * Options the user has toggled on; an empty selection means all options of that kind. When a
   * list has exactly one option, its selected list is replaced by that same list object, so the
   * single value is always sent.
   */
  List<String> selectedMedium = new ArrayList<>();
  List<String> selectedStandard = new ArrayList<>();
  List<String> selectedDivision = new ArrayList<>();

  /**
   * True when opened for one receipt from the intent. It hides the filters, skips the Prev and
   * Next buttons and, after a decision, returns to FeePaymentActivity instead of loading the next
   * record.
   */
  Boolean singlePaymentApproval = false;
  /**
   * Receipt number supplied by the intent; only dbGetSingleSubmittedPayment sends it.
   */
  String inputReceiptno = "";
  /**
   * Receipt of the record on screen. It is both the position sent when paging and the receipt a
   * decision applies to. An empty value, set by a fresh search, starts paging from the beginning.
   */
  String receiptno = "";
  /**
   * When true, the next dbGetSubmittedPayments request carries goback=yes to ask for the previous
   * record. Every handler other than Prev sets it back to false.
   */
  Boolean goBack = false;

  /**
   * One picker field is shared by both date fields; each tap replaces it with a new dialog.
   */
  DatePickerDialog picker;

  /**
   * Created on first use by getRequestQueue and stopped in onDestroy.
   */
  private RequestQueue requestQueue;


  /**
   * The setup runs in a fixed order: session check, permission check, each filter list, then the
   * date fields and the single-payment load. Each failed check returns early, so no later step
   * runs with missing data.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_approve_reject_payments);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setTitle(getString(R.string.approverejectpayments));

    inIntent = getIntent();
    //get Data from Intent
    apikey = inIntent.getStringExtra("apikey");
    // A missing extra defaults to false, so list mode is the default.
    singlePaymentApproval = inIntent.getBooleanExtra("SinglePaymentApproval", false);
    inputReceiptno = inIntent.getStringExtra("receiptno");

    // Session values written at login; instituteid goes into every request and into the fee-proof
    // image URL.
    SharedPreferences sp = getSharedPreferences("Login", MODE_PRIVATE);
    userid = sp.getString("userid", null);
    instituteid = sp.getString("instituteid", null);
    restapipath = sp.getString("restapipath", null);
    imagespath = sp.getString("imagespath", null);

    // The user id is missing from prefs or the intent's apikey is missing or empty: the whole task
    // is closed and login is opened.
    if ((userid == null) || (apikey == null) || ("".equals(apikey))) {
      CustomToast ct = new CustomToast();
      ct.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

      finishAffinity();

      Intent loginIntent = new Intent(this, LoginActivity.class);
      startActivity(loginIntent);
      return;
    }

    //check if this activity is permitted for this User
    try {
      // The stored access list is a JSON array of objects whose configvalue fields name the
      // activities this user may open. Any exception while reading it, such as a malformed array,
      // lands in the catch and is treated the same as not authorized.
      ArrayList<String> activityaccesslist = new ArrayList<>();
      JSONArray jsonArray = new JSONArray(sp.getString("activityaccesslist", null));
      for (int i = 0; i < jsonArray.length(); i++) {
        activityaccesslist.add((jsonArray.getJSONObject(i)).getString("configvalue"));
      }
      // The match is on the simple class name, so renaming this class changes the value that must
      // appear in the access list.
      if (!activityaccesslist.contains(ApproveRejectPaymentsActivity.this.getClass().getSimpleName())) {
        //Show ERROR - Not authorized and Exit from the activity
        CustomToast ct = new CustomToast();
        ct.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

        finish();
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
      CustomToast ct = new CustomToast();
      ct.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
      finish();
      return;
    }


    // Fetched before the filter listeners are built, because each of them clears this table.
    tableLayoutPaymentDetails = findViewById(R.id.tableLayoutPaymentDetails);

    //Set custom font
    Typeface fontNotoSans = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

    //Populate medium from Live Session
    try {
      // Each filter list is parsed the same way. A parse failure is only logged and keeps whatever
      // entries were read before it, so an unreadable list usually ends up empty and hits the zero
      // case below.
      JSONArray JSONArrayMediumlist = new JSONArray(sp.getString("mediumlist", null));
      for (int i = 0; i < JSONArrayMediumlist.length(); i++) {
        mediumlist.add(JSONArrayMediumlist.getJSONObject(i).getString("configvalue"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // One option: no toggles are built and the selection is the full list itself. Zero options:
    // the screen closes as not authorized. Two or more: a titled MultiSelectToggleGroup is added
    // to linearLayoutMedium.
    switch (mediumlist.size()) {

      case 1: //If only 1 medium, then make is as selected and hide the UI
        selectedMedium = mediumlist;
        break;

      case 0:
        CustomToast ct = new CustomToast();
        ct.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        finish();
        return;

      default:
        LinearLayout llMediumList = (LinearLayout) findViewById(R.id.linearLayoutMedium);

        //Add title to the new ToggleGroup
        TextView toggleTitle = new TextView(this);
        LinearLayout.LayoutParams toggleTitleMargin = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The title's top margin and its left and right padding use search_options_title_margin;
        // the vertical padding is half of that.
        toggleTitleMargin.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
        toggleTitle.setLayoutParams(toggleTitleMargin);
        toggleTitle.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
        toggleTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
        toggleTitle.setTextColor(Color.WHITE);
        toggleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        toggleTitle.setText(getString(R.string.selectmedium));
        toggleTitle.setTypeface(fontNotoSans, Typeface.BOLD);
        llMediumList.addView(toggleTitle);

        //CREATE A NEW TOGGLEGROUP
        MultiSelectToggleGroup toggleMedium = new MultiSelectToggleGroup(this);
        // Each toggle's id is its index in mediumlist, so the listener maps checkedId straight
        // back to the option text. For example, checking the second toggle adds mediumlist.get(1).
        for (int i = 0; i < mediumlist.size(); i++) {
          LabelToggle lltMedium = new LabelToggle(this);
          lltMedium.setText(mediumlist.get(i));
          lltMedium.setId(i);
          lltMedium.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
          lltMedium.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
          lltMedium.getTextView().setTypeface(fontNotoSans, Typeface.BOLD);
          lltMedium.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
          toggleMedium.addView(lltMedium);
        }
        llMediumList.addView(toggleMedium);

        // Any change to the selection discards the shown record and hides the paging and decision
        // controls. A record fetched under the old filter therefore cannot be approved after the
        // filter changed, and the user must tap Search again.
        toggleMedium.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
          @Override
          public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {
            if (isChecked) { //Selected now
              selectedMedium.add(mediumlist.get(checkedId));
            } else {
              selectedMedium.remove(mediumlist.get(checkedId)); //De-selected from previous selection
            }

            tableLayoutPaymentDetails.removeAllViews();
            findViewById(R.id.buttonShowPrev).setVisibility(View.GONE);
            findViewById(R.id.buttonShowNext).setVisibility(View.GONE);
            findViewById(R.id.buttonApprove).setVisibility(View.GONE);
            findViewById(R.id.buttonReject).setVisibility(View.GONE);
            findViewById(R.id.relativeLayoutComments).setVisibility(View.GONE);
            findViewById(R.id.relativeLayoutTransactionDetails).setVisibility(View.GONE);
          }
        });
    }

    //Populate standard from Live Session
    try {
      JSONArray JSONArrayStandardlist = new JSONArray(sp.getString("standardlist", null));
      for (int i = 0; i < JSONArrayStandardlist.length(); i++) {
        standardlist.add(JSONArrayStandardlist.getJSONObject(i).getString("configvalue"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Same one, zero or many handling as medium, for the standard list and linearLayoutStandard.
    switch (standardlist.size()) {
      case 1: //If only 1 standard, then make is as selected and hide the UI
        selectedStandard = standardlist;
        break;

      case 0:
        CustomToast ct = new CustomToast();
        ct.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        finish();
        return;

      default:
        LinearLayout llStandardList = (LinearLayout) findViewById(R.id.linearLayoutStandard);

        //Add title to the new ToggleGroup
        TextView stoggleTitle = new TextView(this);
        LinearLayout.LayoutParams stoggleTitleMargin = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stoggleTitleMargin.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
        stoggleTitle.setLayoutParams(stoggleTitleMargin);
        stoggleTitle.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
        stoggleTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
        stoggleTitle.setTextColor(Color.WHITE);
        stoggleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        stoggleTitle.setText(getString(R.string.selectstandard));
        stoggleTitle.setTypeface(fontNotoSans, Typeface.BOLD);
        llStandardList.addView(stoggleTitle);

        //CREATE A NEW TOGGLEGROUP
        MultiSelectToggleGroup toggleStandard = new MultiSelectToggleGroup(this);
        // As with medium, each toggle id is the option's index in standardlist, and the listener
        // below relies on that.
        for (int i = 0; i < standardlist.size(); i++) {
          LabelToggle lltStandard = new LabelToggle(this);
          lltStandard.setText(standardlist.get(i));
          lltStandard.setId(i);
          lltStandard.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
          lltStandard.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
          lltStandard.getTextView().setTypeface(fontNotoSans, Typeface.BOLD);
          lltStandard.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
          toggleStandard.addView(lltStandard);
        }
        llStandardList.addView(toggleStandard);

        // Same reset as the medium listener: changing the standard selection clears the record and
        // hides every control until the next search.
        toggleStandard.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
          @Override
          public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {
            if (isChecked) { //Selected now
              selectedStandard.add(standardlist.get(checkedId));
            } else {
              selectedStandard.remove(standardlist.get(checkedId)); //De-selected from previous selection
            }

            tableLayoutPaymentDetails.removeAllViews();
            findViewById(R.id.buttonShowPrev).setVisibility(View.GONE);
            findViewById(R.id.buttonShowNext).setVisibility(View.GONE);
            findViewById(R.id.buttonApprove).setVisibility(View.GONE);
            findViewById(R.id.buttonReject).setVisibility(View.GONE);
            findViewById(R.id.relativeLayoutComments).setVisibility(View.GONE);
            findViewById(R.id.relativeLayoutTransactionDetails).setVisibility(View.GONE);
          }
        });
    }

    //Populate division from Live Session
    try {
      JSONArray JSONArrayDivisionlist = new JSONArray(sp.getString("divisionlist", null));
      for (int i = 0; i < JSONArrayDivisionlist.length(); i++) {
        divisionlist.add(JSONArrayDivisionlist.getJSONObject(i).getString("configvalue"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Same one, zero or many handling, for the division list and linearLayoutDivision.
    switch (divisionlist.size()) {

      case 1: //If only 1 division, then make is as selected and hide the UI
        selectedDivision = divisionlist;
        break;

      case 0:
        CustomToast ct = new CustomToast();
        ct.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        finish();
        return;

      default:
        LinearLayout llDivisionList = (LinearLayout) findViewById(R.id.linearLayoutDivision);

        //Add title to the new ToggleGroup
        TextView dtoggleTitle = new TextView(this);
        LinearLayout.LayoutParams dtoggleTitleMargin = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dtoggleTitleMargin.setMargins(0, (int) getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
        dtoggleTitle.setPadding((int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2, (int) getResources().getDimension(R.dimen.search_options_title_margin), (int) getResources().getDimension(R.dimen.search_options_title_margin) / 2);
        dtoggleTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
        dtoggleTitle.setTextColor(Color.WHITE);
        dtoggleTitle.setLayoutParams(dtoggleTitleMargin);
        dtoggleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dtoggleTitle.setText(getString(R.string.selectdivision));
        dtoggleTitle.setTypeface(fontNotoSans, Typeface.BOLD);
        llDivisionList.addView(dtoggleTitle);

        //CREATE A NEW TOGGLEGROUP
        MultiSelectToggleGroup toggleDivision = new MultiSelectToggleGroup(this);
        // Toggle ids are indexes into divisionlist, read back as checkedId in the listener.
        for (int i = 0; i < divisionlist.size(); i++) {
          LabelToggle lltDivision = new LabelToggle(this);
          lltDivision.setText(divisionlist.get(i));
          lltDivision.setId(i);
          lltDivision.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
          lltDivision.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
          lltDivision.getTextView().setTypeface(fontNotoSans, Typeface.BOLD);
          lltDivision.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
          toggleDivision.addView(lltDivision);
        }
        llDivisionList.addView(toggleDivision);

        // Changing the division selection clears the record and hides the controls, exactly like
        // the other two filters.
        toggleDivision.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
          @Override
          public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {
            if (isChecked) { //Selected now
              selectedDivision.add(divisionlist.get(checkedId));
            } else {
              selectedDivision.remove(divisionlist.get(checkedId)); //De-selected from previous selection
            }

            tableLayoutPaymentDetails.removeAllViews();
            findViewById(R.id.buttonShowPrev).setVisibility(View.GONE);
            findViewById(R.id.buttonShowNext).setVisibility(View.GONE);
            findViewById(R.id.buttonApprove).setVisibility(View.GONE);
            findViewById(R.id.buttonReject).setVisibility(View.GONE);
            findViewById(R.id.relativeLayoutComments).setVisibility(View.GONE);
            findViewById(R.id.relativeLayoutTransactionDetails).setVisibility(View.GONE);
          }
        });
    }


    // The from date starts empty and can only be filled through the picker, so an untouched field
    // sends an empty fromdt.
    final EditText editTxtFromDate = (EditText) findViewById(R.id.editTxtFromDate);
    editTxtFromDate.setInputType(InputType.TYPE_NULL); //Disable keyboard entry
    editTxtFromDate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The picker opens on today, and the same Calendar caps the selectable range at today.
        final Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        picker = new DatePickerDialog(ApproveRejectPaymentsActivity.this,
                new DatePickerDialog.OnDateSetListener() {
                  @Override
                  public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // Builds yyyy-MM-dd by hand. DatePicker months are zero-based, so 1 is added
                    // before padding. For example, month 8 and day 7 give "-09-07" after the year.
                    String selectedDate;
                    selectedDate = year + "-";
                    if ((month + 1) < 10) {
                      selectedDate = selectedDate + "0" + (month + 1) + "-";
                    } else {
                      selectedDate = selectedDate + (month + 1) + "-";
                    }

                    if (day < 10) {
                      selectedDate = selectedDate + "0" + day;
                    } else {
                      selectedDate = selectedDate + day;
                    }
                    editTxtFromDate.setText(selectedDate);
                  }
                }, year, month, day);
        // Dates after today cannot be picked.
        picker.getDatePicker().setMaxDate(cal.getTimeInMillis());
        picker.show();
      }
    });

    // The to date behaves like the from date, but starts with today's date, set below.
    final EditText editTxtToDate = (EditText) findViewById(R.id.editTxtToDate);
    editTxtToDate.setInputType(InputType.TYPE_NULL); //Disable keyboard entry
    editTxtToDate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        picker = new DatePickerDialog(ApproveRejectPaymentsActivity.this,
                new DatePickerDialog.OnDateSetListener() {
                  @Override
                  public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    String selectedDate;
                    selectedDate = year + "-";
                    if ((month + 1) < 10) {
                      selectedDate = selectedDate + "0" + (month + 1) + "-";
                    } else {
                      selectedDate = selectedDate + (month + 1) + "-";
                    }

                    if (day < 10) {
                      selectedDate = selectedDate + "0" + day;
                    } else {
                      selectedDate = selectedDate + day;
                    }
                    editTxtToDate.setText(selectedDate);
                  }
                }, year, month, day);
        // As for the from date, today is the latest selectable day.
        picker.getDatePicker().setMaxDate(cal.getTimeInMillis());
        picker.show();
      }
    });

    // Defaults the to date to today in the same yyyy-MM-dd form the picker writes. Locale.US keeps
    // the digits ASCII whatever the device language.
    final Calendar cal = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    editTxtToDate.setText(sdf.format(cal.getTime()));


    //If opened in singlePaymentMode
    if (singlePaymentApproval) {
      findViewById(R.id.relativeLayoutFromDate).setVisibility(View.GONE);
      findViewById(R.id.relativeLayoutToDate).setVisibility(View.GONE);
      findViewById(R.id.linearLayoutMedium).setVisibility(View.GONE);
      findViewById(R.id.linearLayoutStandard).setVisibility(View.GONE);
      findViewById(R.id.linearLayoutDivision).setVisibility(View.GONE);
      findViewById(R.id.buttonSearchPayments).setVisibility(View.GONE);

      // Loads the intent's receipt at once, since the search button is hidden in this mode.
      dbGetSingleSubmittedPayment();
    }

  }


  //onSearchPayments Button Tap - Trigger the database router
  public void onSearchPayments(View view) {
    // A fresh search clears receiptno, so the request starts from the beginning instead of
    // continuing after the record on screen.
    receiptno = ""; //initialise the initial receiptno
    goBack = false; //Get the next record
    dbGetSubmittedPayments();
  }

  //on StudentDetails Button Tap - Open the student details
  public void onStudentDetails(View view) {
    // Also called with a null view from the table's click listener; the view argument is not used.
    // It passes the studentid and studentname of the last loaded record.
    Intent studentdetailsIntent = new Intent(this, StudentDetailsActivity.class);
    studentdetailsIntent.putExtra("studentid", studentid);
    studentdetailsIntent.putExtra("studentname", studentname);
    studentdetailsIntent.putExtra("apikey", apikey);
    startActivity(studentdetailsIntent);
  }


  //onReject Button Tap - Trigger the database router
  public void onReject(View view) {

    // A reject needs a non-blank comment, checked after trimming. The confirmation dialog opens
    // only once the comment is there.
    EditText et = (EditText) findViewById(R.id.editTxtComments);
    String comment = et.getText().toString().trim();
    if (comment.equals("")) {
      CustomToast ct = new CustomToast();
      ct.showToast(getApplicationContext(), getString(R.string.commentmandatoryforreject), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
      return;
    }

    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ApproveRejectPaymentsActivity.this);
    dlgAlert.setMessage(getString(R.string.areyousure)); //ARE YOU SURE YOU WANT TO PROCEED
    // Not cancelable, so the dialog closes only through Yes or No.
    dlgAlert.setCancelable(false);
    dlgAlert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Set before the request because both getParams and the response handler read
        // approvereject. clearAllViews hides the decision buttons while the request runs, but
        // receiptno is kept, so the decision applies to the record just shown.
        approvereject = "R";
        goBack = false; //Get the next record
        clearAllViews();
        dbApproveRejectPayment();
      }
    });
    dlgAlert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        //Do Nothing. Go back.
      }
    });
    dlgAlert.create().show();
  }


  //onApprove Button Tap - Trigger the database router
  public void onApprove(View view) {

    // An approval needs non-blank transaction details. The comment is optional here, and whatever
    // it holds is still sent.
    EditText et = (EditText) findViewById(R.id.editTxtTransactionDetails);
    String transactionDetails = et.getText().toString().trim();
    if (transactionDetails.equals("")) {
      CustomToast ct = new CustomToast();
      ct.showToast(getApplicationContext(), getString(R.string.transactionidmandatoryforapprove), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
      return;
    }

    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ApproveRejectPaymentsActivity.this);
    dlgAlert.setMessage(getString(R.string.areyousure)); //ARE YOU SURE YOU WANT TO PROCEED
    dlgAlert.setCancelable(false);
    dlgAlert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // "Y" marks an approval; the response handler picks the approved message only for this
        // value.
        approvereject = "Y";
        goBack = false; //Get the next record
        clearAllViews();
        dbApproveRejectPayment();
      }
    });

    dlgAlert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        //Do Nothing. Go back.
      }
    });
    dlgAlert.create().show();
  }


  //onShowPrev Button Tap - Trigger the database router
  public void onShowPrev(View view) {
    // goBack must be set before dbGetSubmittedPayments, because its getParams reads the field to
    // add goback=yes.
    goBack = true; //Get the prev record
    clearAllViews();
    dbGetSubmittedPayments();
  }

  //onShowNext Button Tap - Trigger the database router
  public void onShowNext(View view) {
    // The Next direction is the default, so the request carries no goback parameter and continues
    // from receiptno.
    goBack = false; //Get the next record
    clearAllViews();
    dbGetSubmittedPayments();
  }

  /**
   * Hides the decision controls and empties the table, but leaves Prev, Next and the fee-proof
   * image as they are; the next response shows or hides them again.
   */
  public void clearAllViews() {
    findViewById(R.id.buttonApprove).setVisibility(View.GONE);
    findViewById(R.id.buttonReject).setVisibility(View.GONE);
    findViewById(R.id.relativeLayoutComments).setVisibility(View.GONE);
    findViewById(R.id.relativeLayoutTransactionDetails).setVisibility(View.GONE);
    tableLayoutPaymentDetails.removeAllViews();
  }

  /**
   * Appends one caption/value row to tableLayoutPaymentDetails. Rows only accumulate, so callers
   * empty the table before printing a new record.
   */
  public void printRow(String caption, String value) {

    // The font is loaded on each call, once per row.
    Typeface fontNotoSans = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);

    //Heading Column - Column0
    TextView col0 = new TextView(getApplicationContext());
    col0.setTypeface(fontNotoSans);
    col0.setTextColor(Color.WHITE);
    col0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    col0.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    // Width 0 with weight 3 on both columns splits the row evenly between caption and value.
    TableRow.LayoutParams lp0 = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f);
    col0.setLayoutParams(lp0);
    col0.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
    // The padding values are raw pixels and are not scaled for screen density.
    col0.setPadding(16, 16, 8, 16);

    //Value Column - Column1
    TextView col1 = new TextView(getApplicationContext());
    col1.setTypeface(fontNotoSans);
    col1.setTextColor(Color.WHITE);
    col1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    col1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    TableRow.LayoutParams lp1 = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f);
    col1.setLayoutParams(lp1);
    col1.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.style_linearlayout_list_box));
    col1.setPadding(16, 16, 8, 16);


    //Table Rows
    TableRow row = new TableRow(getApplicationContext());

    col0.setText(caption);
    row.addView(col0);

    col1.setText(value);
    row.addView(col1);

    //Add Row to Table
    tableLayoutPaymentDetails.addView(row);
  }


  //DATABASE ROUTER: GET SINGLE PAYMENT FROM DATABASE
  public void dbGetSingleSubmittedPayment() {

    // Fetches the single receipt named by inputReceiptno. Both the success and error listeners
    // dismiss the progress dialog first, so it does not stay up after a reply.
    final ProgressDialog progressDialog = new ProgressDialog(ApproveRejectPaymentsActivity.this);
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.show();

    RequestQueue queue = getRequestQueue();
    // Volley sends the POST body from getParams, form-encoded as the getHeaders override declares.
    StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "fees/getSingleSubmittedPayment_v2.php", new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        progressDialog.dismiss();

        try {
          // The reply is a JSON object whose success code picks the branch: 1 a record, 2 nothing
          // found, 999 session rejected, anything else a fatal error. A missing field or
          // unparsable body throws and lands in the catch, which shows the fatal error toast.
          JSONObject jsonobj = new JSONObject(response.toString());
          int success = jsonobj.getInt("success");

          // In single mode the title carries no count, unlike list mode.
          setTitle((getString(R.string.approverejectpaymentstitle)));

          switch (success) {
            case 1:
              // receiptno is taken from the reply, and this value, not inputReceiptno, is what
              // dbApproveRejectPayment later sends.
              studentid = jsonobj.getString("studentid");
              studentname = jsonobj.getString("studentname");
              receiptno = jsonobj.getString("receiptno");

              findViewById(R.id.buttonApprove).setVisibility(View.VISIBLE);
              findViewById(R.id.buttonReject).setVisibility(View.VISIBLE);
              findViewById(R.id.relativeLayoutComments).setVisibility(View.VISIBLE);
              findViewById(R.id.relativeLayoutTransactionDetails).setVisibility(View.VISIBLE);

              //SHOW TABLE
              //Show details in the TableLayout
              tableLayoutPaymentDetails.removeAllViews();
              // Both columns may shrink, so long values wrap inside the screen width instead of
              // pushing the table wider.
              tableLayoutPaymentDetails.setColumnShrinkable(0, true);
              tableLayoutPaymentDetails.setColumnShrinkable(1, true);

              printRow(getString(R.string.studentname), jsonobj.getString("studentname"));
              printRow(getString(R.string.medium), jsonobj.getString("mediumname"));
              // Standard and division share one row, joined by a space.
              printRow(getString(R.string.standarddivision), jsonobj.getString("standard") + " " + jsonobj.getString("division"));

              // Optional fields are skipped when empty, so the row count varies. Name, medium,
              // standard with division, and amount are always shown.
              if (!(jsonobj.getString("transactiondetails").equals("")))
                printRow(getString(R.string.transactionid), jsonobj.getString("transactiondetails"));

              if (!(jsonobj.getString("transactiondate").equals("")))
                printRow(getString(R.string.transactiondate), jsonobj.getString("transactiondate"));

              printRow(getString(R.string.amount), jsonobj.getString("amount"));

              if (!(jsonobj.getString("paymenttype").equals("")))
                printRow(getString(R.string.paymenttype), jsonobj.getString("paymenttype"));

              if (!(jsonobj.getString("accountholdername").equals("")))
                printRow(getString(R.string.accountholdername), jsonobj.getString("accountholdername"));

              if (!(jsonobj.getString("accountholderphone").equals("")))
                printRow(getString(R.string.accountholderphone), jsonobj.getString("accountholderphone"));

              //Show Fee Proof, if available. Else hide the ImageView.
              if ((jsonobj.getString("feeproof")).equals("Y")) {
                // The image URL is imagespath, then instituteid, "/" and the receipt number. With
                // DiskCacheStrategy.NONE, Glide neither writes nor reads this image in its disk
                // cache.
                findViewById(R.id.photoViewFeeProof).setVisibility(View.VISIBLE);
                PhotoView feeproof = (PhotoView) findViewById(R.id.photoViewFeeProof);
                Glide.with(getApplicationContext())
                        .load(imagespath + instituteid + "/" + receiptno)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.ic_error_24dp)
                        .into(feeproof);
              } else {
                // Without proof, the view is hidden and its drawable cleared, so no earlier
                // receipt's image stays attached.
                findViewById(R.id.photoViewFeeProof).setVisibility(View.GONE);
                PhotoView feeproof = (PhotoView) findViewById(R.id.photoViewFeeProof);
                feeproof.setImageDrawable(null);
              }
              break;

            case 2:
              // In single mode there is nothing else to show, so the whole content parent is
              // hidden.
              findViewById(R.id.linearLayoutParent).setVisibility(View.GONE); //No relevant data was found. So, Hide the table. Show Warning.

              CustomToast ct = new CustomToast();
              ct.showToast(getApplicationContext(), getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);

              break;

            case 999: //INVALID SESSION
              CustomToast ctloginfailed = new CustomToast();
              ctloginfailed.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

              // finishAffinity closes this activity and those below it in the task before login
              // opens, so Back cannot return to a screen whose session was rejected.
              finishAffinity();

              Intent sessionintent = new Intent(ApproveRejectPaymentsActivity.this, LoginActivity.class);
              startActivity(sessionintent);
              break;

            default:
              CustomToast ctFatalError = new CustomToast();
              ctFatalError.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
              break;
          }

        } catch (Exception e) {
          e.printStackTrace();
          CustomToast ct = new CustomToast();
          ct.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        // Timeouts and missing connectivity get their own messages; every other Volley error,
        // including HTTP error statuses, shows the fatal error toast.
        if (error instanceof TimeoutError) {
          CustomToast ct = new CustomToast();
          ct.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        }
        else if (error instanceof NoConnectionError) {
          CustomToast ct = new CustomToast();
          ct.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        }
        else {
          CustomToast ct = new CustomToast();
          ct.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        }
      }
    }) {
      @Override
      protected Map<String, String> getParams() {
        // Only the session identifiers and the intent's receipt are sent, with no filters or
        // dates.
        Map<String, String> params = new HashMap<>();

        //Params to the Router
        params.put("userid", userid);
        params.put("apikey", apikey);
        params.put("instituteid", instituteid);
        params.put("receiptno", inputReceiptno);
        return params;
      }

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/x-www-form-urlencoded");
        return params;
      }
    };
    // A 15 second timeout with zero retries: a request that times out is reported once through the
    // error listener and is not sent again by Volley.
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    queue.add(stringRequest);
  }


  //DATABASE ROUTER: GET PAYMENT FROM DATABASE
  public void dbGetSubmittedPayments() {

    // Fetches one submitted payment that matches the filters and dates, positioned by receiptno
    // and goBack. Its reply branches on the same success codes as the single-payment fetch.
    final ProgressDialog progressDialog = new ProgressDialog(ApproveRejectPaymentsActivity.this);
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.show();

    RequestQueue queue = getRequestQueue();
    StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "fees/getSubmittedPayments_v2.php", new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        progressDialog.dismiss();

        try {
          JSONObject jsonobj = new JSONObject(response.toString());
          int success = jsonobj.getInt("success");

          // The title shows the count before the switch, so it updates even when no record comes
          // back. For example, submittedcount 12 gives "12 " followed by the title string. A
          // missing submittedcount throws and ends in the fatal error toast.
          setTitle((jsonobj.getInt("submittedcount")) + " " + getString(R.string.approverejectpaymentstitle));

          switch (success) {
            case 1:
              // These three fields become the cursor and the decision target for the next Prev,
              // Next, Approve or Reject.
              studentid = jsonobj.getString("studentid");
              studentname = jsonobj.getString("studentname");
              receiptno = jsonobj.getString("receiptno");

              // Prev and Next appear only in this list-mode fetch; the single-payment fetch never
              // shows them.
              findViewById(R.id.buttonShowPrev).setVisibility(View.VISIBLE);
              findViewById(R.id.buttonShowNext).setVisibility(View.VISIBLE);
              findViewById(R.id.buttonApprove).setVisibility(View.VISIBLE);
              findViewById(R.id.buttonReject).setVisibility(View.VISIBLE);
              findViewById(R.id.relativeLayoutComments).setVisibility(View.VISIBLE);
              findViewById(R.id.relativeLayoutTransactionDetails).setVisibility(View.VISIBLE);


              //SHOW TABLE
              //Show details in the TableLayout
              tableLayoutPaymentDetails.removeAllViews();
              // Long values wrap instead of widening the table, as in the single-payment fetch.
              tableLayoutPaymentDetails.setColumnShrinkable(0, true);
              tableLayoutPaymentDetails.setColumnShrinkable(1, true);

              printRow(getString(R.string.studentname), jsonobj.getString("studentname"));
              printRow(getString(R.string.medium), jsonobj.getString("mediumname"));
              printRow(getString(R.string.standarddivision), jsonobj.getString("standard") + " " + jsonobj.getString("division"));

              if (!(jsonobj.getString("transactiondetails").equals("")))
                printRow(getString(R.string.transactionid), jsonobj.getString("transactiondetails"));

              if (!(jsonobj.getString("transactiondate").equals("")))
                printRow(getString(R.string.transactiondate), jsonobj.getString("transactiondate"));

              printRow(getString(R.string.amount), jsonobj.getString("amount"));

              if (!(jsonobj.getString("paymenttype").equals("")))
                printRow(getString(R.string.paymenttype), jsonobj.getString("paymenttype"));

              if (!(jsonobj.getString("accountholdername").equals("")))
                printRow(getString(R.string.accountholdername), jsonobj.getString("accountholdername"));

              if (!(jsonobj.getString("accountholderphone").equals("")))
                printRow(getString(R.string.accountholderphone), jsonobj.getString("accountholderphone"));

              //On Click of the parentView (TableLayout) navigate to the Student Details Activity.
              tableLayoutPaymentDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Tapping anywhere on the table opens the details of the student on screen; this
                  // listener is set only in list mode.
                  onStudentDetails(null);
                }
              });

              //Show Fee Proof, if available. Else hide the ImageView.
              if ((jsonobj.getString("feeproof")).equals("Y")) {
                // Same fee-proof URL and cache rule as the single-payment fetch: imagespath, then
                // instituteid, "/" and receiptno, with disk caching off.
                findViewById(R.id.photoViewFeeProof).setVisibility(View.VISIBLE);
                PhotoView feeproof = (PhotoView) findViewById(R.id.photoViewFeeProof);
                Glide.with(getApplicationContext())
                        .load(imagespath + instituteid + "/" + receiptno)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.ic_error_24dp)
                        .into(feeproof);
              } else {
                findViewById(R.id.photoViewFeeProof).setVisibility(View.GONE);
                PhotoView feeproof = (PhotoView) findViewById(R.id.photoViewFeeProof);
                feeproof.setImageDrawable(null);
              }
              break;

            case 2: //NO MORE RECORDS TO SHOW
              // Hides every control, Prev and Next included, so after the last matching record the
              // user has to search again. receiptno keeps its previous value.
              findViewById(R.id.buttonShowPrev).setVisibility(View.GONE);
              findViewById(R.id.buttonShowNext).setVisibility(View.GONE);
              findViewById(R.id.buttonApprove).setVisibility(View.GONE);
              findViewById(R.id.buttonReject).setVisibility(View.GONE);
              findViewById(R.id.relativeLayoutComments).setVisibility(View.GONE);
              findViewById(R.id.photoViewFeeProof).setVisibility(View.GONE);
              findViewById(R.id.relativeLayoutTransactionDetails).setVisibility(View.GONE);
              tableLayoutPaymentDetails.removeAllViews();


              CustomToast ct = new CustomToast();
              ct.showToast(getApplicationContext(), getString(R.string.nodatafound), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
              break;

            case 999: //INVALID SESSION
              CustomToast ctloginfailed = new CustomToast();
              ctloginfailed.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

              finishAffinity();

              Intent intent = new Intent(ApproveRejectPaymentsActivity.this, LoginActivity.class);
              startActivity(intent);
              break;

            default:
              CustomToast ctFatalError = new CustomToast();
              ctFatalError.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
              break;
          }

        } catch (Exception e) {
          e.printStackTrace();
          CustomToast ct = new CustomToast();
          ct.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        if (error instanceof TimeoutError) {
          CustomToast ct = new CustomToast();
          ct.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        }
        else if (error instanceof NoConnectionError) {
          CustomToast ct = new CustomToast();
          ct.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        }
        else {
          CustomToast ct = new CustomToast();
          ct.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        }
      }
    }) {
      @Override
      protected Map<String, String> getParams() {
        // Volley calls this when it builds the request body, not when the request is queued, so it
        // reads receiptno, goBack and the date fields as they are at that moment.
        Map<String, String> params = new HashMap<>();

        EditText editTxtFromDate = (EditText) findViewById(R.id.editTxtFromDate);
        EditText editTxtToDate = (EditText) findViewById(R.id.editTxtToDate);

        // Each filter is sent as a comma-separated list of single-quoted values, and the full list
        // is used when nothing is selected. For example, no selected medium and a mediumlist of A
        // and B give 'A','B'; selecting only B gives 'B'.
        String medium, standard, division;
        if (selectedMedium.size() == 0) {
          medium = "'" + mediumlist.get(0) + "'";
          // Starts at 1 because the first value is already in place without a leading comma.
          for (int i = 1; i < mediumlist.size(); i++) {
            medium = medium + ",'" + mediumlist.get(i) + "'";
          }
        } else {
          medium = "'" + selectedMedium.get(0) + "'";
          for (int i = 1; i < selectedMedium.size(); i++) {
            medium = medium + ",'" + selectedMedium.get(i) + "'";
          }
        }

        // Standard uses the same quoting and the same full-list fallback as medium.
        if (selectedStandard.size() == 0) {
          standard = "'" + standardlist.get(0) + "'";
          for (int i = 1; i < standardlist.size(); i++) {
            standard = standard + ",'" + standardlist.get(i) + "'";
          }
        } else {
          standard = "'" + selectedStandard.get(0) + "'";
          for (int i = 1; i < selectedStandard.size(); i++) {
            standard = standard + ",'" + selectedStandard.get(i) + "'";
          }
        }

        // Division follows the same pattern. All three fallbacks can read index 0 because onCreate
        // closes the screen on an empty list.
        if (selectedDivision.size() == 0) {
          division = "'" + divisionlist.get(0) + "'";
          for (int i = 1; i < divisionlist.size(); i++) {
            division = division + ",'" + divisionlist.get(i) + "'";
          }
        } else {
          division = "'" + selectedDivision.get(0) + "'";
          for (int i = 1; i < selectedDivision.size(); i++) {
            division = division + ",'" + selectedDivision.get(i) + "'";
          }
        }


        //Params to the Router
        params.put("userid", userid);
        params.put("apikey", apikey);
        params.put("instituteid", instituteid);
        // Empty after a fresh search; otherwise the receipt currently on screen, which positions
        // Prev and Next.
        params.put("receiptno", receiptno);
        params.put("medium", medium);
        params.put("standard", standard);
        params.put("division", division);
        // fromdt is empty unless a date was picked; todt holds today unless changed.
        params.put("fromdt", editTxtFromDate.getText().toString());
        params.put("todt", editTxtToDate.getText().toString());
        // goback is added only when true, and its absence is the default Next direction.
        if (goBack) {
          params.put("goback", "yes");
        }
        return params;
      }

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/x-www-form-urlencoded");
        return params;
      }
    };
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    queue.add(stringRequest);
  }


  //DATABASE ROUTER: APPROVE / REJECT PAYMENT
  public void dbApproveRejectPayment() {

    // Posts the decision for receiptno. On success it either returns to FeePaymentActivity in
    // single mode or loads the next record in list mode.
    final ProgressDialog progressDialog = new ProgressDialog(ApproveRejectPaymentsActivity.this);
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.show();

    RequestQueue queue = getRequestQueue();
    StringRequest stringRequest = new StringRequest(
            Request.Method.POST,
            restapipath + "fees/approveRejectPayment_v3.php",
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {
                progressDialog.dismiss();

                try {
                  JSONObject jsonobj = new JSONObject(response.toString());
                  // Only 1 and 999 have their own branches here; any other code, including 2,
                  // falls to the fatal error toast.
                  int success = jsonobj.getInt("success");

                  switch (success) {
                    case 1:
                      // Only "Y" gives the approved message; any other value, which the handlers
                      // set to "R", gives the rejected one.
                      if (approvereject.equals("Y")) {
                        CustomToast ct = new CustomToast();
                        ct.showToast(getApplicationContext(), getString(R.string.paymentapproved), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                      } else {
                        CustomToast ct = new CustomToast();
                        ct.showToast(getApplicationContext(), getString(R.string.paymentrejected), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                      }

                      //Empty the input and Proceed to the next receipt
                      EditText etComments = (EditText) findViewById(R.id.editTxtComments);
                      // The inputs are cleared only after success. They were already read when the
                      // request body was built, so clearing them here does not change what was
                      // sent, and a failure leaves them for another try.
                      etComments.setText("");
                      EditText etTransactionDetails = (EditText) findViewById(R.id.editTxtTransactionDetails);
                      etTransactionDetails.setText("");

                      if (singlePaymentApproval) {
                        // In single mode this screen is closed and FeePaymentActivity opens with
                        // the same student and apikey, so the decided payment is shown in its new
                        // state there.
                        finish();  //End this activity and reopen the fee payments afresh

                        Intent afterApproval = new Intent(ApproveRejectPaymentsActivity.this, FeePaymentActivity.class);
                        afterApproval.putExtra("studentid", studentid);
                        afterApproval.putExtra("studentname", studentname);
                        afterApproval.putExtra("apikey", apikey);
                        startActivity(afterApproval);
                      } else { //Proceed to next receipt
                        // goBack is already false from the button handler, and receiptno still
                        // names the decided receipt, so this fetch continues after it.
                        clearAllViews();
                        dbGetSubmittedPayments();
                      }
                      break;

                    case 999: //INVALID SESSION
                      CustomToast ctloginfailed = new CustomToast();
                      ctloginfailed.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);

                      finishAffinity();

                      Intent intent = new Intent(ApproveRejectPaymentsActivity.this, LoginActivity.class);
                      startActivity(intent);
                      break;

                    default:
                      CustomToast ctFatalError = new CustomToast();
                      ctFatalError.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                      break;
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                  CustomToast ct = new CustomToast();
                  ct.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
              }
            }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        if (error instanceof TimeoutError) {
          CustomToast ct = new CustomToast();
          ct.showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        }
        else if (error instanceof NoConnectionError) {
          CustomToast ct = new CustomToast();
          ct.showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        }
        else {
          CustomToast ct = new CustomToast();
          ct.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
        }
      }
    }) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        //Params to the Router
        params.put("userid", userid);
        params.put("apikey", apikey);
        params.put("instituteid", instituteid);
        params.put("receiptno", receiptno);
        // Read at request-build time, so it must already hold "Y" or "R" when the request is
        // queued.
        params.put("approvereject", approvereject);

        // Comment and transaction details are both trimmed and both sent for either decision; the
        // one not required for that decision may be empty.
        EditText et = (EditText) findViewById(R.id.editTxtComments);
        String comment = et.getText().toString().trim();
        params.put("comments", comment);

        EditText etTransactionDetails = (EditText) findViewById(R.id.editTxtTransactionDetails);
        String transactionDetails = etTransactionDetails.getText().toString().trim();
        params.put("transactiondetails", transactionDetails);
        return params;
      }

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/x-www-form-urlencoded");
        return params;
      }
    };
    // With zero retries, a decision whose reply times out is not posted again automatically; the
    // user only sees the timeout message.
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    queue.add(stringRequest);
  }


  /**
   * Creates the shared queue on first use. All three network methods go through it, so their
   * requests share one set of dispatchers.
   */
  private RequestQueue getRequestQueue() {
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(this);
    }
    return requestQueue;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The queue is null when no request was ever made; otherwise its dispatchers are stopped when
    // the activity is destroyed.
    if (requestQueue != null) {
      requestQueue.stop();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Adds the title bar menu whose action_home item is handled below.
    getMenuInflater().inflate(R.menu.titlebar_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up finishes only this screen. action_home clears the whole task and opens HomeActivity with
    // the same apikey, then reaches the superclass call at the end.
    switch (item.getItemId()) {
      case android.R.id.home:
        this.finish();
        return true;

      case R.id.action_home:
        finishAffinity();
        Intent homeintent = new Intent(ApproveRejectPaymentsActivity.this, HomeActivity.class);
        homeintent.putExtra("apikey", apikey);
        startActivity(homeintent);
        break;

      default:
        return super.onOptionsItemSelected(item);
    }
    return super.onOptionsItemSelected(item);
  }

}
