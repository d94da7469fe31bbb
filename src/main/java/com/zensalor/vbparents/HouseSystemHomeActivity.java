/*
 * Validates the session and the user's access rights, builds medium and section pickers from lists
 * saved in the "Login" preferences, and shows house points for the chosen pair. onCreate runs the
 * checks first, then parses each list: a single entry becomes the selection directly, while
 * several entries get a toggle group whose listener stores the choice and clears any house rows on
 * screen. When both lists hold one entry, points are fetched at once. Otherwise onGetHousePoints
 * requires both choices before calling dbGetHousePoints, whose request reads the first element of
 * selectedMedium and selectedSection. The lazily created request queue is shared by every fetch
 * and stopped in onDestroy.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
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
import android.widget.LinearLayout;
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
import com.android.volley.RetryPolicy;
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

public class HouseSystemHomeActivity extends AppCompatActivity {

    /**
     * apikey comes from the launching intent and userid from preferences. Both are checked in
     * onCreate before any view is built, and both are sent with every house-points request.
     */
    String userid = "",apikey = "";
    /**
     * Read from preferences. restapipath is the base that the endpoint's relative path is appended
     * to, and instituteid is sent as a request parameter.
     */
    String instituteid,restapipath;
    /**
     * Holds the configvalue strings parsed from preferences, in stored order. A toggle button's id
     * is its index here, which is how the pickers map a checked id back to a value.
     */
    ArrayList<String> mediumlist = new ArrayList<>();
    ArrayList<String> sectionlist = new ArrayList<>();

    /**
     * After a choice each of these holds at most one value, because the listeners clear before
     * adding. When a source list has one entry, the field is pointed at that same list rather than
     * copied. The clearing listeners are only installed when the list has more than one entry.
     */
    List<String> selectedMedium = new ArrayList<>();
    List<String> selectedSection = new ArrayList<>();

    /**
     * The outIntent field is used only by the house click handler. Other methods declare a local
     * variable of the same name.
     */
    Intent inIntent,outIntent;

    /**
     * Created on the first call to dbGetHousePoints and reused after that, so repeated fetches
     * share one queue and its threads.
     */
    private RequestQueue housePointsQueue;

    /**
     * Setup order matters: the session check, then the access check, then the pickers, then the
     * optional automatic fetch. Each failed check shows a toast and finishes the screen. The two
     * checks also return early, so no views are built for a screen that is closing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_system_home);

        //Allow Up Navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.housesystemhometitle));

        //Fetch data from intent
        inIntent = getIntent();
        // getStringExtra gives null when the extra is absent, and the check below handles that
        // case.
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences spLoginDetails = getSharedPreferences("Login", MODE_PRIVATE);
        userid = spLoginDetails.getString("userid",null);
        instituteid = spLoginDetails.getString("instituteid",null);
        restapipath = spLoginDetails.getString("restapipath",null);

        // A missing userid, or a missing or empty apikey, counts as an invalid session. The return
        // stops the access check and picker setup from running after the login screen has been
        // started.
        if (userid == null || apikey == null || apikey.isEmpty()){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            // finishAffinity closes this activity and the ones below it in the task, so pressing
            // back from the login screen cannot return to a screen that needs a session.
            finishAffinity();
            Intent outIntent = new Intent(HouseSystemHomeActivity.this, LoginActivity.class);
            startActivity(outIntent);
            return;

        }

        //Check to ensure user is authorized to access this activity
        try {
            ArrayList<String> activityaccesslist = new ArrayList<String>();
            // Any exception while reading the stored access list lands in the catch below and is
            // treated as not authorized. That includes an absent value, text that is not a JSON
            // array, or an element without configvalue.
            JSONArray accesslistjarray = new JSONArray(spLoginDetails.getString("activityaccesslist",null));
            for (int i = 0; i<accesslistjarray.length(); i++){
                activityaccesslist.add(accesslistjarray.getJSONObject(i).getString("configvalue"));
            }
            // Access is granted only if an entry equals this class's simple name exactly. For
            // example, the entry must be "HouseSystemHomeActivity", so renaming the class would
            // lock users out.
            if (!activityaccesslist.contains(getClass().getSimpleName())){
                new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e){
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        // Loaded once and reused for both picker titles and all toggle labels. dbGetHousePoints
        // loads it again for the house tiles.
        Typeface notosansfont = ResourcesCompat.getFont(getApplicationContext(),R.font.notosans);

        try{
            // A parse failure is only logged. Entries added before the failure stay in mediumlist,
            // and a list left empty falls into the not-authorized branch below.
            JSONArray mediumjarray = new JSONArray(spLoginDetails.getString("mediumlist",null));
            for (int i = 0; i<mediumjarray.length(); i++){
                mediumlist.add(mediumjarray.getJSONObject(i).getString("configvalue"));
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        //Display the medium list
        if(mediumlist.size()!=0){

            // With one medium there is nothing to choose, so that entry is the selection and no
            // picker is shown.
            if (mediumlist.size()==1){
                selectedMedium = mediumlist;
            } else{
                //Selected medium display start
                LinearLayout mediumlinearlayout = (LinearLayout) findViewById(R.id.linearLayoutMedium);

                //Add Medium Title start
                TextView mediumTitletextview = new TextView(HouseSystemHomeActivity.this);
                LinearLayout.LayoutParams titletextviewparams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // The title gets the same margin above it as the section title, which separates
                // the two pickers stacked in the layout.
                titletextviewparams.setMargins(0,(int)getResources().getDimension(R.dimen.search_options_title_margin),0,0);
                mediumTitletextview.setLayoutParams(titletextviewparams);
                // Horizontal padding is the full title margin and vertical padding is half of it.
                mediumTitletextview.setPadding((int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2,(int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2);
                mediumTitletextview.setBackground(ContextCompat.getDrawable(HouseSystemHomeActivity.this,R.drawable.style_textview_toggle_title));
                mediumTitletextview.setTextColor(Color.WHITE);
                mediumTitletextview.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                mediumTitletextview.setText(getString(R.string.selectmedium));
                mediumTitletextview.setTypeface(notosansfont, Typeface.BOLD);
                mediumlinearlayout.addView(mediumTitletextview);
                //Add Medium Title End

                SingleSelectToggleGroup mediumtogglegroup = new SingleSelectToggleGroup(HouseSystemHomeActivity.this);

                //Loop through mediumlist
                for (int i=0; i < mediumlist.size();i++){
                    LabelToggle mediumtogglebutton = new LabelToggle(HouseSystemHomeActivity.this);
                    mediumtogglebutton.setText(mediumlist.get(i));
                    // The id is the list index. If the list is ["A","B"], tapping the second
                    // toggle gives checkedId 1, and mediumlist.get(1) yields "B".
                    mediumtogglebutton.setId(i);
                    mediumtogglebutton.setPadding(
                            (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int)getResources().getDimension(R.dimen.toggle_button_text_padding));
                    mediumtogglebutton.setMarkerColor(ContextCompat.getColor(getApplicationContext(),R.color.toggleselectedcolor));
                    mediumtogglebutton.getTextView().setTypeface(notosansfont,Typeface.BOLD);
                    mediumtogglebutton.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

                    //Add the new togglebutton into togglegroup
                    mediumtogglegroup.addView(mediumtogglebutton);
                }
                //Add mediumtogglegroup to layout
                mediumlinearlayout.addView(mediumtogglegroup);

                mediumtogglegroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        // Clearing first keeps exactly one chosen medium. Removing the house rows
                        // stops old points from standing under a new selection until the user asks
                        // to view again.
                        selectedMedium.clear();
                        selectedMedium.add(mediumlist.get(checkedId));
                        LinearLayout houselistlinearlayout = (LinearLayout) findViewById(R.id.linearLayoutHouseList);
                        houselistlinearlayout.removeAllViews();
                    }
                });
            }

        } else{
            // finish() does not leave onCreate, so section parsing below still runs. With
            // mediumlist empty, the automatic fetch at the end is skipped.
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }

        try{
            // Parsed the same way as the media: failures are logged, and an empty result leads to
            // the not-authorized branch.
            JSONArray sectionjarray = new JSONArray(spLoginDetails.getString("sectionlist",null));
            for (int i = 0; i<sectionjarray.length(); i++){
                sectionlist.add(sectionjarray.getJSONObject(i).getString("configvalue"));
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        //Display the section list
        if(sectionlist.size()!=0){

            if (sectionlist.size()==1){
                // A single section becomes the selection by aliasing sectionlist, the same way
                // single-medium selection works.
                selectedSection = sectionlist;

            } else
            {
                //Selected section display start
                LinearLayout sectionlinearlayout = (LinearLayout) findViewById(R.id.linearLayoutSection);

                //Add section Title start
                TextView sectionTitletextview = new TextView(HouseSystemHomeActivity.this);
                LinearLayout.LayoutParams titletextviewparams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                titletextviewparams.setMargins(0,(int)getResources().getDimension(R.dimen.search_options_title_margin),0,0);
                sectionTitletextview.setLayoutParams(titletextviewparams);
                sectionTitletextview.setPadding((int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2,(int)getResources().getDimension(R.dimen.search_options_title_margin),(int)getResources().getDimension(R.dimen.search_options_title_margin)/2);
                sectionTitletextview.setBackground(ContextCompat.getDrawable(HouseSystemHomeActivity.this,R.drawable.style_textview_toggle_title));
                sectionTitletextview.setTextColor(Color.WHITE);
                sectionTitletextview.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                sectionTitletextview.setText(getString(R.string.selectsection));
                sectionTitletextview.setTypeface(notosansfont, Typeface.BOLD);
                sectionlinearlayout.addView(sectionTitletextview);
                //Add section Title End

                SingleSelectToggleGroup sectiontogglegroup = new SingleSelectToggleGroup(HouseSystemHomeActivity.this);

                //Loop through sectionlist
                for (int i=0; i < sectionlist.size();i++){
                    LabelToggle sectiontogglebutton = new LabelToggle(HouseSystemHomeActivity.this);
                    sectiontogglebutton.setText(sectionlist.get(i));
                    // As with the media, the id equals the index that the listener uses with
                    // sectionlist.get.
                    sectiontogglebutton.setId(i);
                    sectiontogglebutton.setPadding(
                            (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int)getResources().getDimension(R.dimen.toggle_button_text_padding),
                            (int)getResources().getDimension(R.dimen.toggle_button_text_padding));
                    sectiontogglebutton.setMarkerColor(ContextCompat.getColor(getApplicationContext(),R.color.toggleselectedcolor));
                    sectiontogglebutton.getTextView().setTypeface(notosansfont,Typeface.BOLD);
                    sectiontogglebutton.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

                    //Add the new togglebutton into togglegroup
                    sectiontogglegroup.addView(sectiontogglebutton);
                }
                //Add sectiontogglegroup to layout
                sectionlinearlayout.addView(sectiontogglegroup);

                sectiontogglegroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                        // Same behaviour as the medium listener: one stored value, and house rows
                        // from the previous choice are removed.
                        selectedSection.clear();
                        selectedSection.add(sectionlist.get(checkedId));
                        LinearLayout houselistlinearlayout = (LinearLayout) findViewById(R.id.linearLayoutHouseList);
                        houselistlinearlayout.removeAllViews();
                    }
                });
            }
        } else{
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG, Gravity.CENTER);
            // As in the medium branch, execution continues after finish(). The automatic fetch
            // below needs both lists to have exactly one entry, so it does not run here.
            finish();
        }

        //If only 1 medium and 1 section is available
        if (mediumlist.size()==1 && sectionlist.size()==1){
            View houseViewPointsButton = findViewById(R.id.buttonViewHousePoints);
            houseViewPointsButton.setVisibility(View.GONE);
            dbGetHousePoints();

        }
    }


    //Redirect to SearchStudentsActivity
    public void onGiveHousePoints(View view){
        // Passes the session key and a search type that the student search screen receives. No
        // medium or section is passed.
        Intent outIntent = new Intent(HouseSystemHomeActivity.this, SearchStudentsActivity.class);
        outIntent.putExtra("apikey",apikey);
        outIntent.putExtra("searchtype","searchtypehousepoints");
        startActivity(outIntent);
    }

    //View House Points
    public void onGetHousePoints(View view){
        // With several media or sections nothing is selected until a toggle is tapped. This check
        // also guarantees the get(0) calls in getParams have an element.
        if (selectedMedium.size()==0 || selectedSection.size()==0){
            new CustomToast().showToast(getApplicationContext(),getString(R.string.mandatoryfields),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
        } else {
            //Removing existing houses from linear layout before displaying new ones
            LinearLayout houselistlinearlayout = (LinearLayout) findViewById(R.id.linearLayoutHouseList);
            // Without this, each press would append a second set of house rows under the first.
            houselistlinearlayout.removeAllViews();

            dbGetHousePoints();
        }
    }


    //Method to make API Call
    public void dbGetHousePoints(){

        // Shown until either the success or the error listener dismisses it.
        final ProgressDialog pd = new ProgressDialog(HouseSystemHomeActivity.this);
        pd.setMessage(getString(R.string.loading));
        pd.show();

        // One request queue is created on first use and reused by later calls.
        if (housePointsQueue == null) housePointsQueue = Volley.newRequestQueue(HouseSystemHomeActivity.this);
        // Later calls reuse the queue stored in the field.
        RequestQueue queue = housePointsQueue;
        // POST to the base path from preferences plus the endpoint path. Parameters come from
        // getParams, which reads the current selections.
        StringRequest sr = new StringRequest(Request.Method.POST, restapipath+"housesystem/getHousePoints_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pd.dismiss();
                try{
                    JSONObject jobj = new JSONObject(response.toString());
                    // Handled codes are: 1 gives a house list, 2 means no data, 999 means the
                    // session is invalid, and anything else shows a fatal error. A missing key or
                    // non-JSON body throws into the catch below.
                    int responsecode = jobj.getInt("success");
                    if (responsecode == 1){
                        // counter walks through the houses across rows, while i only counts rows.
                        // With 5 houses, rows 0 to 2 get houses 0–1, 2–3 and 4. The outer loop
                        // runs once per house, so rows 3 and 4 are added with no children.
                        int counter = 0;
                        JSONArray houselistjarray = jobj.getJSONArray("houselist");
                        final LinearLayout houselistlinearlayout = (LinearLayout) findViewById(R.id.linearLayoutHouseList);
                        // Loaded per response because the font variable from onCreate is local to
                        // that method.
                        Typeface notosansfont = ResourcesCompat.getFont(getApplicationContext(),R.font.notosans);
                        for (int i = 0;i<houselistjarray.length();i++){

                            //Create a single row of linear layout
                            LinearLayout houseslinearlayout = new LinearLayout(HouseSystemHomeActivity.this);
                            LinearLayout.LayoutParams houseslinearlayoutparams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            houseslinearlayout.setLayoutParams(houseslinearlayoutparams);
                            // Each tile has width 0 and weight 1 against a sum of 2, so each takes
                            // half the row. A lone last house also takes half, not the full width.
                            houseslinearlayout.setWeightSum(2);
                            houseslinearlayout.setOrientation(LinearLayout.HORIZONTAL);

                            //Add house names to single row
                            for (int j=0;j<2;j++){
                                //Add house name only if available
                                if (counter<houselistjarray.length()){
                                    //Fetch the houseid
                                    final String houseid = houselistjarray.getJSONObject(counter).getString("houseid");

                                    final TextView housetextview = new TextView(HouseSystemHomeActivity.this);
                                    // The name and current points are separated by a blank line in
                                    // one centred label.
                                    housetextview.setText(houselistjarray.getJSONObject(counter).getString("housename")+"\n\n"+houselistjarray.getJSONObject(counter).getString("currentpoints"));
                                    // Color.parseColor throws for an unrecognised colour string.
                                    // That exception reaches the catch below and shows the
                                    // fatal-error toast, and rows already added stay on screen.
                                    housetextview.setBackgroundColor(Color.parseColor(houselistjarray.getJSONObject(counter).getString("housecolor")));
                                    housetextview.setTextColor(ContextCompat.getColor(HouseSystemHomeActivity.this,R.color.colorBlack));
                                    housetextview.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                                    housetextview.setTypeface(notosansfont, Typeface.BOLD);
                                    housetextview.setGravity(Gravity.CENTER);

                                    LinearLayout.LayoutParams housetextviewparams = new LinearLayout.LayoutParams(
                                            0,
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            1
                                    );
                                    housetextviewparams.setMargins((int)getResources().getDimension(R.dimen.housesystem_housename_margin),(int)getResources().getDimension(R.dimen.housesystem_housename_margin),(int)getResources().getDimension(R.dimen.housesystem_housename_margin),(int)getResources().getDimension(R.dimen.housesystem_housename_margin));
                                    housetextview.setLayoutParams(housetextviewparams);
                                    housetextview.setPadding(0,(int)getResources().getDimension(R.dimen.housesystem_housename_vertical_padding),0,(int)getResources().getDimension(R.dimen.housesystem_housename_vertical_padding));
                                    housetextview.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Each listener captured its own final houseid, so a
                                            // tap opens the history for that tile's house.
                                            outIntent = new Intent(HouseSystemHomeActivity.this, HousePointsHistoryActivity.class);
                                            outIntent.putExtra("houseid",houseid);
                                            outIntent.putExtra("apikey",apikey);
                                            startActivity(outIntent);
                                        }
                                    });
                                    houseslinearlayout.addView(housetextview);
                                    // Advances only when a tile is added, so no row ever holds
                                    // more than two houses.
                                    counter++;
                                }
                            }
                            // Added even when counter has passed the last house, which adds the
                            // empty rows described above.
                            houselistlinearlayout.addView(houseslinearlayout);

                        }
                    } else if (responsecode == 2){
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.nodatafound),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER);
                    }else if (responsecode == 999){
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        // Same handling as an invalid session in onCreate: clear the task and go
                        // to login.
                        finishAffinity();
                        Intent outIntent = new Intent(HouseSystemHomeActivity.this, LoginActivity.class);
                        startActivity(outIntent);

                    } else{
                        new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                    }
                }catch (Exception e){
                    // This also covers failures part-way through drawing, so some tiles may
                    // already be shown when the error toast appears.
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                // Timeouts and lost connections show their own message. Other Volley errors show
                // a general error.
                if (error instanceof TimeoutError){
                    // A TimeoutError can come from the 15-second limit set below.
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else if (error instanceof NoConnectionError){
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }
                else {
                    new CustomToast().showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                }

            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Evaluated when Volley builds the request body, not when the request is created.
                // Both callers guarantee one selected medium and one selected section.
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("userid",userid);
                MyData.put("apikey",apikey);
                MyData.put("instituteid",instituteid);
                MyData.put("medium",selectedMedium.get(0));
                MyData.put("section",selectedSection.get(0));

                return MyData;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                // Matches the form encoding that StringRequest uses for the getParams body.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // 15000 ms with 0 retries means one attempt only. A slow server produces a TimeoutError,
        // and that shows the unstable-connection message.
        int socketTimeout = 15000; // 15 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        sr.setRetryPolicy(policy);
        queue.add(sr);
    }


    //Initiate titlebar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the shared title-bar menu, which includes the home action handled below.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    //Actions when menu items are clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            // Clears the task and opens the home screen, passing the session key on.
            case R.id.action_home:
                // Closing the task first keeps this screen and the ones below it off the back
                // stack under the new home screen.
                finishAffinity();
                Intent outIntenthome = new Intent(HouseSystemHomeActivity.this, HomeActivity.class);
                outIntenthome.putExtra("apikey",apikey);
                startActivity(outIntenthome);
                return super.onOptionsItemSelected(item);

            // The up arrow enabled in onCreate just closes this screen.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only if a fetch was made, hence the null check. Stopping it ends the
        // queue's dispatcher threads for this screen.
        if (housePointsQueue != null) housePointsQueue.stop();
    }

}
