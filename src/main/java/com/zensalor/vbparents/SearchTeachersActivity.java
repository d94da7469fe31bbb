/*
 * Lets a signed-in user filter staff by medium, section, standard and division, post that filter
 * to the server's teacher search, and pick one teacher from the results. onCreate checks the
 * session and this screen's access right from the "Login" preferences, then builds the filter
 * controls from stored config lists. onSearch starts dbTeacherList, whose response fills an
 * autocomplete of teacher names. The incoming "searchtype" extra decides what a pick does: open a
 * details, daily log or timetable screen, or, for book issue, show a confirm dialog that calls
 * dbIssueBook with the stored bookid. Both requests share one lazily built Volley queue, which
 * onDestroy stops.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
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
import com.nex3z.togglebuttongroup.MultiSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.LabelToggle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTeachersActivity extends AppCompatActivity {
	/**
	 * userid comes from preferences, while apikey and searchType come from the starting intent;
	 * userid and apikey are sent with every request, and searchType picks the header text and
	 * where a chosen teacher leads.
	 */
	String userid="",apikey="",searchType="";
	String instituteid,restapipath;
	Intent inIntent,outIntent;
	/**
	 * Filled in onCreate from the "configvalue" field of stored JSON arrays. For medium and
	 * section, a value's index in its list is also the id of its toggle button.
	 */
	ArrayList<String> mediumlist=new ArrayList<>();
	ArrayList<String> sectionlist=new ArrayList<>();
	ArrayList<String> standardlist=new ArrayList<>();
	ArrayList<String> divisionlist=new ArrayList<>();
	/**
	 * Current picks from the toggle groups. Empty means nothing was picked, and getParams then
	 * sends the whole source list instead. When a source list has exactly one entry, this field is
	 * pointed at that same list object.
	 */
	List<String> selectedMedium=new ArrayList<>();
	List<String> selectedSection=new ArrayList<>();
	/**
	 * Set only when a teacher is picked in the issue-book flow, and read later by dbIssueBook's
	 * parameters, so the dialog's Yes button must come after a pick.
	 */
	String selectedTeacherID="";
	/**
	 * Filled from the intent only for the issue-book search type and left as "" otherwise, which
	 * onScan checks before passing it on.
	 */
	String bookid="";
	/**
	 * Built on first use by getRequestQueue and shared by both requests.
	 */
	RequestQueue requestQueue;


	/**
	 * Runs the session and access checks first. Each failure shows a toast, closes the screen and
	 * returns before any view is set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_teachers);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.searchteacherstitle));

		inIntent=getIntent();
		apikey=inIntent.getStringExtra("apikey");
		searchType=inIntent.getStringExtra("searchtype");

		SharedPreferences sharedPref = this.getSharedPreferences("Login", Context.MODE_PRIVATE);
		userid = sharedPref.getString("userid", null);
		instituteid=sharedPref.getString("instituteid", null);restapipath=sharedPref.getString("restapipath", null);

		// A missing userid or an empty apikey means there is no valid session. The whole task is
		// cleared before login opens, so Back cannot return to a signed-in screen, and the return
		// stops the rest of setup.
		if(userid == null || apikey == null || "".equals(apikey)){
			new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
			finishAffinity();
			startActivity(new Intent(SearchTeachersActivity.this, LoginActivity.class));
			return;
		}

		try {
			ArrayList<String> list=new ArrayList<>();
			// The access list is a JSON array of objects. The screen stays open only if its own
			// simple class name appears as one of their "configvalue" entries. Any parse failure,
			// including a missing preference, is treated the same as not being listed.
			JSONArray jsonarray1 = new JSONArray(sharedPref.getString("activityaccesslist", null));
			for (int j = 0; j < jsonarray1.length(); j++){
				JSONObject jsonobj1 = jsonarray1.getJSONObject(j);
				list.add(jsonobj1.getString("configvalue"));
			}
			if(!list.contains(this.getClass().getSimpleName())) {
				new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
				finish();
				return;
			}
		}catch(Exception e){
			e.printStackTrace();
			new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
			finish();
			return;
		}
		// Standard and division are optional filters. A parse error is only logged and leaves the
		// list empty or partly filled, so the spinner may offer just its blank entry. A failure in
		// the standard array also skips the division array, because both share one try block.
		try {
			JSONArray jsonarray1 = new JSONArray(sharedPref.getString("standardlist", null));
			for (int j = 0; j < jsonarray1.length(); j++){
				JSONObject jsonobj1 = jsonarray1.getJSONObject(j);
				standardlist.add(jsonobj1.getString("configvalue"));
			}
			jsonarray1 = new JSONArray(sharedPref.getString("divisionlist", null));
			for (int j = 0; j < jsonarray1.length(); j++){
				JSONObject jsonobj1 = jsonarray1.getJSONObject(j);
				divisionlist.add(jsonobj1.getString("configvalue"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		Typeface typeFace= ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
		TextView textView=(TextView)findViewById(R.id.txtViewSearchTitle);
		textView.setTypeface(typeFace);
		// The header text follows the search type. The issue-book case is the only place bookid is
		// read from the intent. Any other type leaves the header as the layout set it.
		switch (searchType){
			case "searchtypeteacherdetails":textView.setText(getString(R.string.teacherdetailstitle));break;
			case "searchtypeteacherdailylog":textView.setText(getString(R.string.viewdailylogtitle));break;
			case "searchtypeteachertimetable":textView.setText(getString(R.string.timetableforteacher));break;
			case "searchtypeteacherissuebook":bookid=inIntent.getStringExtra("bookid");textView.setText(getString(R.string.issuebook));break;
		}


		// Unlike standard and division, an empty medium list ends the screen just below, so a
		// parse error here also means no access.
		try {
			JSONArray jsonarray1 = new JSONArray(sharedPref.getString("mediumlist", null));
			for (int j = 0; j < jsonarray1.length(); j++){
				JSONObject jsonobj1 = jsonarray1.getJSONObject(j);
				mediumlist.add(jsonobj1.getString("configvalue"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// Zero mediums closes the screen. One medium needs no choice, so it becomes the selection.
		// Two or more get a title and one toggle per medium, added to the layout's medium
		// container.
		switch (mediumlist.size()){
			case 0:new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);finish();return;
			case 1:selectedMedium=mediumlist;
				break;
			default:
				LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutMedium);
				TextView txtViewMediumTitle=new TextView(SearchTeachersActivity.this);
				LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				textViewParams.setMargins (0,(int)getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
				txtViewMediumTitle.setLayoutParams(textViewParams);
				txtViewMediumTitle.setPadding((int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2,(int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2);
				txtViewMediumTitle.setBackground(ContextCompat.getDrawable(SearchTeachersActivity.this,R.drawable.style_textview_toggle_title));
				txtViewMediumTitle.setTextColor(Color.WHITE);
				txtViewMediumTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				txtViewMediumTitle.setText(getString(R.string.selectmedium));
				txtViewMediumTitle.setTypeface(typeFace,Typeface.BOLD);
				layout.addView(txtViewMediumTitle);

				MultiSelectToggleGroup multiSelectToggleGroup=new MultiSelectToggleGroup(SearchTeachersActivity.this);
				for(int i=0;i<mediumlist.size();i++) {
					LabelToggle mediumToggle = new LabelToggle(SearchTeachersActivity.this);
					mediumToggle.setText(mediumlist.get(i));
					// The toggle id is the list index, so the listener can map checkedId straight
					// back to the medium name.
					mediumToggle.setId(i);
					mediumToggle.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
					mediumToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
					mediumToggle.getTextView().setTypeface(typeFace, Typeface.BOLD);
					mediumToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					multiSelectToggleGroup.addView(mediumToggle);
				}
				layout.addView(multiSelectToggleGroup);

				multiSelectToggleGroup.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
					@Override
					public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {
						// Adds and removes by value, so the list keeps picks in the order they
						// were toggled on. For example, toggling "B" then "A" sends "'B','A'".
						if(isChecked){
							selectedMedium.add(mediumlist.get(checkedId));
						}else{
							selectedMedium.remove(mediumlist.get(checkedId));
						}
					}
				});break;
		}

		try {
			JSONArray jsonarray1 = new JSONArray(sharedPref.getString("sectionlist", null));
			for (int j = 0; j < jsonarray1.length(); j++){
				JSONObject jsonobj1 = jsonarray1.getJSONObject(j);
				sectionlist.add(jsonobj1.getString("configvalue"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// Follows the same zero, one and many rule as medium: no sections closes the screen, one
		// is auto-selected, and several get their own title and toggle group.
		switch (sectionlist.size()){
			case 0:new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);finish();return;
			case 1:selectedSection=sectionlist;
				break;
			default:
				LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutSection);
				TextView txtViewSectionTitle=new TextView(SearchTeachersActivity.this);
				LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				textViewParams.setMargins (0,(int)getResources().getDimension(R.dimen.search_options_title_margin), 0, 0);
				txtViewSectionTitle.setLayoutParams(textViewParams);
				txtViewSectionTitle.setPadding((int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2,(int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2);
				txtViewSectionTitle.setBackground(ContextCompat.getDrawable(SearchTeachersActivity.this,R.drawable.style_textview_toggle_title));
				txtViewSectionTitle.setTextColor(Color.WHITE);
				txtViewSectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				txtViewSectionTitle.setText(getString(R.string.selectsection));
				txtViewSectionTitle.setTypeface(typeFace,Typeface.BOLD);
				layout.addView(txtViewSectionTitle);

				MultiSelectToggleGroup multiSelectToggleGroup=new MultiSelectToggleGroup(SearchTeachersActivity.this);
				for(int i=0;i<sectionlist.size();i++) {
					LabelToggle sectionToggle = new LabelToggle(SearchTeachersActivity.this);
					sectionToggle.setText(sectionlist.get(i));
					// The index is reused as the id, which the listener uses to look up
					// sectionlist.
					sectionToggle.setId(i);
					sectionToggle.setPadding((int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding), (int) getResources().getDimension(R.dimen.toggle_button_text_padding));
					sectionToggle.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
					sectionToggle.getTextView().setTypeface(typeFace, Typeface.BOLD);
					sectionToggle.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					multiSelectToggleGroup.addView(sectionToggle);
				}
				layout.addView(multiSelectToggleGroup);

				multiSelectToggleGroup.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
					@Override
					public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {
						if(isChecked){
							selectedSection.add(sectionlist.get(checkedId));
						}else{
							selectedSection.remove(sectionlist.get(checkedId));
						}
					}
				});
				break;
		}

		// Each spinner array is one longer than its list and starts with a blank slot. For
		// example, standards ["1","2"] give ["","1","2"]. A spinner left on the blank slot sends
		// an empty standard or division.
		String[] standardstring = new String[standardlist.size()+1];
		standardstring[0]="";
		for (int i=0; i<standardlist.size(); i++) {
			standardstring[i+1]=standardlist.get(i);
		}
		Spinner spinnerStandard = (Spinner)findViewById( R.id.spinnerStandard);
		ArrayAdapter<String> adapterstandard = new ArrayAdapter<String>(getBaseContext(), R.layout.simple_spinner_item, standardstring);
		adapterstandard.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerStandard.setAdapter(adapterstandard);

		String[] divisionstring = new String[divisionlist.size()+1];
		divisionstring[0]="";
		for (int i=0; i<divisionlist.size(); i++) {
			divisionstring[i+1]=divisionlist.get(i);
		}
		Spinner spinnerDivision = (Spinner)findViewById( R.id.spinnerDivision);
		ArrayAdapter<String> adapterdivision = new ArrayAdapter<String>(getBaseContext(), R.layout.simple_spinner_item, divisionstring);
		adapterdivision.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDivision.setAdapter(adapterdivision);

		// Keeps the soft keyboard closed when the screen opens, even though the layout has a text
		// field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Puts the loading text into the name field as feedback. dbTeacherList's response clears it
	 * again, whatever the result.
	 */
	public void onSearch(View vw){
		AutoCompleteTextView txtViewTeacherName=(AutoCompleteTextView)findViewById(R.id.txtViewTeacherName);
		txtViewTeacherName.setText(getString(R.string.loading));
		dbTeacherList();
	}

	/**
	 * Hands the scan screen the same apikey and search type, so a scanned teacher can go down the
	 * same flow. bookid is passed only when the issue-book flow set it.
	 */
	public void onScan(View vw){
		Intent intent=new Intent(SearchTeachersActivity.this,ScanActivity.class);
		intent.putExtra("apikey",apikey);
		intent.putExtra("searchtype",searchType);
		if(!bookid.equals("")){
			intent.putExtra("bookid",bookid);
		}
		startActivity(intent);
	}

	/**
	 * Posts the current filters to the teacher search. A progress dialog covers the wait and is
	 * dismissed first in both the success and the error callback.
	 */
	public void dbTeacherList(){
		final ProgressDialog progressDialog = new ProgressDialog(SearchTeachersActivity.this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();
		RequestQueue requestQueue = getRequestQueue();
		// The endpoint is restapipath with the script path appended directly, with no separator
		// added between them.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"teachers/searchTeachers_v1.php", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				AutoCompleteTextView txtViewTeacherName=(AutoCompleteTextView)findViewById(R.id.txtViewTeacherName);
				ImageView imgTeacherNameArrow=findViewById(R.id.imgTeacherNameArrow);
				((AutoCompleteTextView)findViewById(R.id.txtViewTeacherName)).setText("");
				// Clears the text and swaps in an empty adapter before parsing, so a failed or
				// empty search leaves no names from an earlier search to pick.
				txtViewTeacherName.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.layout_autocomplete, GlobalConstants.emptyStringArray));
				try{
					JSONObject jsonObject=new JSONObject(response.toString());
					int success=jsonObject.getInt("success");
					// Server codes: 1 means teachers were found, 2 means no match, 999 means the
					// session is no longer valid, and any other value shows a general error.
					if(success==1){
						JSONArray jsonArray=jsonObject.getJSONArray("teacherlist");
						// Two parallel arrays kept in response order, so one index gives both the
						// userid and the staffname of the same teacher. The item click handler
						// relies on this to turn a name back into an id.
						String teacherid[]=new String[jsonArray.length()],teachername[]=new String[jsonArray.length()];
						for(int i=0;i<jsonArray.length();i++){
							teacherid[i]=jsonArray.getJSONObject(i).getString("userid");
							teachername[i]=jsonArray.getJSONObject(i).getString("staffname");
						}
						txtViewTeacherName.setHint(getString(R.string.teachersfound,jsonArray.length()));
						((TextView)findViewById(R.id.txtViewTeacherNameTitle)).setText(getString(R.string.selectanyteacher));
						txtViewTeacherName.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.layout_autocomplete, teachername));
						// Tapping the field or the arrow image opens the full drop-down without
						// typing, so the user can browse every returned name.
						txtViewTeacherName.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								txtViewTeacherName.showDropDown();
							}
						});
						imgTeacherNameArrow.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								txtViewTeacherName.showDropDown();
							}
						});
						txtViewTeacherName.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// The adapter returns one of the teachername strings, which the
								// loop below matches to find k.
								final Object selectedItem = parent.getItemAtPosition(position);
								if (selectedItem != null) {
									((AutoCompleteTextView)findViewById(R.id.txtViewTeacherName)).setText("");
									int k=0;
									for (k = 0; k < teacherid.length; k++) {
										// The adapter hands back the array's own String, so an identity match finds the picked teacher even when names repeat.
										if (teachername[k] == selectedItem) {
											break;
										}
									}
									// k now points at the picked teacher. The first three types
									// open a screen with that teacher's id and name, and this
									// screen stays on the back stack.
									switch (searchType){
										case "searchtypeteacherdetails":{
											outIntent=new Intent(SearchTeachersActivity.this,TeacherDetailsActivity.class);
											outIntent.putExtra("apikey",apikey);
											outIntent.putExtra("teacherid",teacherid[k]);
											outIntent.putExtra("teachername",teachername[k]);
											startActivity(outIntent);
											break;
										}
										case "searchtypeteacherdailylog":{
											outIntent=new Intent(SearchTeachersActivity.this,ViewDailyLogActivity.class);
											outIntent.putExtra("apikey",apikey);
											outIntent.putExtra("teacherid",teacherid[k]);
											outIntent.putExtra("teachername",teachername[k]);
											startActivity(outIntent);
											break;
										}
										case "searchtypeteachertimetable":{
											outIntent=new Intent(SearchTeachersActivity.this,TimetableForTeacherActivity.class);
											outIntent.putExtra("apikey",apikey);
											outIntent.putExtra("teacherid",teacherid[k]);
											outIntent.putExtra("teachername",teachername[k]);
											startActivity(outIntent);
											break;
										}
										// The book is not issued yet. The teacher id is stored for
										// dbIssueBook, and nothing is sent until the user
										// confirms. The dialog cannot be dismissed by tapping
										// outside it.
										case "searchtypeteacherissuebook":{ //Issue Book
											selectedTeacherID=teacherid[k];
											AlertDialog.Builder adb = new AlertDialog.Builder(SearchTeachersActivity.this);
											adb.setMessage(getString(R.string.areyousureissuebook,teachername[k]));
											adb.setCancelable(false);
											adb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dbIssueBook();
												}
											});
											// No only closes the dialog. selectedTeacherID keeps
											// its value until the next pick overwrites it.
											adb.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {

												}
											});
											adb.create().show();
											break;
										}
									}
								}
							}
						});
						// The count toast is shown after the listeners are attached, so the list
						// is ready when the user sees it.
						new CustomToast().showToast(getApplicationContext(),getString(R.string.teachersfound,jsonArray.length()),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
					}else if(success==2){
						new CustomToast().showToast(getApplicationContext(),getString(R.string.nodatafound),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
						// The hint is reset to a zero count, so it does not show the number from
						// an earlier search.
						txtViewTeacherName.setHint(getString(R.string.teachersfound,0));
					}else if(success==999){
						// A 999 response ends the session in the same way as the check in
						// onCreate: the task is cleared and login opens.
						new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
						finishAffinity();
						startActivity(new Intent(SearchTeachersActivity.this, LoginActivity.class));
					} else{
						new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
					}
				} catch (Exception e) {
					e.printStackTrace();
					new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
				}
			}
		}, new Response.ErrorListener() {
			// Timeout and no-connection errors get their own messages. Every other Volley error,
			// including server error codes, shows the general error.
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();if (error instanceof TimeoutError){new CustomToast().showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);}
				else if(error instanceof NoConnectionError) {new CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);}
				else {new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);}
			}
		}) {
			// Volley calls this when it sends the request, so the toggles and spinners are read at
			// send time. Medium and section go as comma-separated values in single quotes. When
			// nothing is picked, every entry of the full list is sent. For example, mediumlist
			// ["English","Marathi"] with no pick gives "'English','Marathi'", and picking only
			// Marathi gives "'Marathi'". onCreate has already closed the screen if either list was
			// empty, so get(0) always has an entry to read.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				String selectedMediumlist="";
				if(selectedMedium.size()==0){
					selectedMediumlist="'"+mediumlist.get(0)+"'";
					for(int i=1;i<mediumlist.size();i++){
						selectedMediumlist+=",'"+mediumlist.get(i)+"'";
					}
				}else{
					selectedMediumlist="'"+selectedMedium.get(0)+"'";
					for(int i=1;i<selectedMedium.size();i++){
						selectedMediumlist+=",'"+selectedMedium.get(i)+"'";
					}
				}

				String selectedSectionlist="";
				if(selectedSection.size()==0){
					selectedSectionlist="'"+sectionlist.get(0)+"'";
					for(int i=1;i<sectionlist.size();i++){
						selectedSectionlist+=",'"+sectionlist.get(i)+"'";
					}
				}else{
					selectedSectionlist="'"+selectedSection.get(0)+"'";
					for(int i=1;i<selectedSection.size();i++){
						selectedSectionlist+=",'"+selectedSection.get(i)+"'";
					}
				}

				params.put("userid",userid);params.put("apikey",apikey);params.put("instituteid",instituteid);
				params.put("medium",selectedMediumlist);
				params.put("section",selectedSectionlist);
				// Reads the selected spinner text directly. The blank first slot becomes an empty
				// standard or division value.
				Spinner spinnerStandard = (Spinner)findViewById( R.id.spinnerStandard);
				params.put("standard",spinnerStandard.getSelectedItem().toString());
				Spinner spinnerDivision = (Spinner)findViewById( R.id.spinnerDivision);
				params.put("division",spinnerDivision.getSelectedItem().toString());

				return params;
			}
			// Declares a form-encoded body to match the parameter map above.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Content-Type", "application/x-www-form-urlencoded");
				return params;
			}
		};
		// Uses a 15 second timeout and zero retries, so a slow search fails once through the error
		// listener instead of posting the same search again.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(stringRequest);
	}

	/**
	 * Issues bookid to the teacher stored in selectedTeacherID, which is sent as issueid. It is
	 * only called from the confirm dialog, so both values are already set by then.
	 */
	public void dbIssueBook(){
		final ProgressDialog progressDialog = new ProgressDialog(SearchTeachersActivity.this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();
		RequestQueue requestQueue = getRequestQueue();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"library/issueBook_v1.php", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				try{
					JSONObject jsonObject=new JSONObject(response.toString());
					int success=jsonObject.getInt("success");
					// A successful issue closes this screen and returns to whatever opened it. Any
					// code other than 1 or 999 keeps the screen open so the user can try another
					// teacher.
					if(success==1){
						new CustomToast().showToast(getApplicationContext(),getString(R.string.bookissued),GlobalConstants.TOAST_MESSAGE_TYPE_INFO,Toast.LENGTH_SHORT,Gravity.CENTER);
						finish();
					}else if(success==999){
						new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
						finishAffinity();
						startActivity(new Intent(SearchTeachersActivity.this, LoginActivity.class));
					} else{
						new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
					}
				} catch (Exception e) {
					e.printStackTrace();
					new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Maps errors the same way as the search request: timeout, no connection, or a
				// general error.
				progressDialog.dismiss();if (error instanceof TimeoutError){new CustomToast().showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);}
				else if(error instanceof NoConnectionError) {new CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);}
				else {new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userid",userid);params.put("apikey",apikey);params.put("instituteid",instituteid);
				params.put("issueid",selectedTeacherID);
				params.put("bookid",bookid);
				return params;
			}
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Content-Type", "application/x-www-form-urlencoded");
				return params;
			}
		};
		// Uses the same single attempt with a 15 second timeout, so the issue request is not
		// posted a second time when the server is slow.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(stringRequest);
	}

	/**
	 * Builds the queue once per activity instance. Both requests reuse it, and onDestroy can stop
	 * it.
	 */
	private RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(SearchTeachersActivity.this);
		}
		return requestQueue;
	}

	/**
	 * Stops the shared queue when the screen is destroyed, so its worker threads do not outlive
	 * the activity. The check skips this when no request was ever made.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (requestQueue != null) {
			requestQueue.stop();
		}
	}

	/**
	 * Inflates the shared title bar menu, which includes the home action handled below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {getMenuInflater().inflate(R.menu.titlebar_menu, menu);return true;}

	/**
	 * Up closes only this screen. The home action clears the task and opens the home screen with
	 * the apikey, then goes on to the superclass handler because the switch breaks instead of
	 * returning.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:finish();return true;
			case R.id.action_home:finishAffinity();startActivity(new Intent(SearchTeachersActivity.this,HomeActivity.class).putExtra("apikey",apikey));break;
		}
		return super.onOptionsItemSelected(item);
	}
}
