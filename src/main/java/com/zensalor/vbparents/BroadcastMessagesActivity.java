/*
 * Lets a user send a broadcast to an audience chosen by medium, standard and division. The
 * broadcast is either a text message or a picked photo. onCreate checks the stored session and
 * access list, then builds one multi-select toggle group for each audience list that has more than
 * one entry. Both send buttons call dbBroadcastCount first; its reply opens confirmBroadcast, and
 * a "yes" there either posts the text through dbBroadcastMessage or opens an image picker. The
 * picker result goes to onActivityResult, which scales and encodes the image and passes it to
 * ImagePreviewActivity. The imgMessage flag carries the chosen path across these asynchronous
 * steps, and the three selected lists are shared by the toggle listeners and every request
 * builder.
 */
package com.zensalor.vbparents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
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

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastMessagesActivity extends AppCompatActivity {
    Intent inIntent;
    /**
     * apikey comes from the launching intent. userid, instituteid and restapipath come from the
     * "Login" preferences, and restapipath is the URL prefix for both endpoints used here.
     */
    String apikey = "", userid = "", instituteid, restapipath;
    /**
     * The full audience lists hold each "configvalue" parsed from the preferences, in stored
     * order. A value's index is also the id of its toggle button, and the listeners rely on that
     * mapping.
     */
    ArrayList<String> mediumlist = new ArrayList<>();
    ArrayList<String> standardlist = new ArrayList<>();
    ArrayList<String> divisionlist = new ArrayList<>();
    /**
     * The selected lists hold the currently checked values, in the order they were clicked. An
     * empty list means nothing is checked, and every request builder then sends the whole matching
     * full list. When a full list has exactly one entry, its selected field is reassigned to that
     * same list object.
     */
    List<String> selectedStandard = new ArrayList<>();
    List<String> selectedDivision = new ArrayList<>();
    List<String> selectedMedium = new ArrayList<>();
    /**
     * Request code passed to startActivityForResult when the image chooser is opened.
     */
    Integer UPLOAD_PHOTO = 1;
    /**
     * Set by onPhotoUpload or onBroadcastMessage just before dbBroadcastCount. confirmBroadcast
     * reads it later to choose between the picker and the text send.
     */
    Boolean imgMessage = false;
    /**
     * Created lazily by getRequestQueue, then stopped and cleared in onDestroy.
     */
    private RequestQueue mRequestQueue;

    /**
     * Returns one queue per activity instance, building it on first use from the application
     * context. After onDestroy clears the field, a later call would build a fresh queue.
     */
    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) { mRequestQueue = Volley.newRequestQueue(getApplicationContext()); }
        return mRequestQueue;
    }

    /**
     * Setup runs in a fixed order: session check, access check, then the medium, standard and
     * division lists, then the send button state. Each check that fails closes the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_messages);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.broadcastmessagestitle));
        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        SharedPreferences loginPrefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = loginPrefs.getString("userid", null);
        instituteid = loginPrefs.getString("instituteid",null);
        restapipath = loginPrefs.getString("restapipath", null);
        // A missing userid, or a missing or empty apikey, counts as an invalid session. The task's
        // activities are closed with finishAffinity, LoginActivity is started, and the method
        // returns before any view is built.
        if(userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            Intent i = new Intent(BroadcastMessagesActivity.this, LoginActivity.class);
            startActivity(i);
            return;
        }
        // The access list is a JSON array of objects, and each object's "configvalue" is
        // collected. The screen stays open only if this class's simple name is among those values.
        // Any exception while reading or parsing the list shows the same not-authorized toast and
        // closes the screen.
        try {
            ArrayList<String> activityaccesslist = new ArrayList<>();
            String activitylist = loginPrefs.getString("activityaccesslist",null);
            JSONArray ja = new JSONArray(activitylist);
            for(int i=0; i<ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                String activityname = jo.getString("configvalue");
                activityaccesslist.add(activityname);
            }
            if(!activityaccesslist.contains(this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch(Exception jse) {
            jse.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }
        // The font is loaded once and reused for every toggle title and toggle label built below.
        Typeface toggleTF = ResourcesCompat.getFont(getApplicationContext(),R.font.notosans);
        try {
            // A parse error here is only logged. The list keeps whatever entries were added before
            // the failure, and if that is none, the not-authorized branch below runs.
            String mediumJson = loginPrefs.getString("mediumlist", null);
            JSONArray mediumJsonArray = new JSONArray(mediumJson);
            for(int i = 0; i< mediumJsonArray.length(); i++) {
                JSONObject mediumJsonObject = mediumJsonArray.getJSONObject(i);
                mediumlist.add(mediumJsonObject.getString("configvalue"));
            }
        } catch(Exception e) { e.printStackTrace(); }

        // Zero entries shows not-authorized and finishes. Exactly one entry builds no UI and makes
        // that entry the selection. Two or more entries build a title followed by a toggle group.
        if(mediumlist.size() != 0) {
            // With a single medium, selectedMedium becomes mediumlist itself. Every request then
            // sends that one quoted value.
            if (mediumlist.size() != 1) {
                LinearLayout linearLayoutMedium = (LinearLayout) findViewById(R.id.linearLayoutMedium);
                TextView toggleTitle = new TextView(this);
                LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The dimension is used as the title's top margin and its horizontal padding, and
                // half of it as the vertical padding. For example, a margin of 16 px gives padding
                // 16, 8, 16, 8.
                int margin = (int) getResources().getDimension(R.dimen.search_options_title_margin);
                lparam.setMargins(0, margin, 0, 0);
                toggleTitle.setLayoutParams(lparam);
                toggleTitle.setPadding(margin, margin / 2, margin, margin / 2);
                toggleTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                toggleTitle.setTextColor(Color.WHITE);
                toggleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                toggleTitle.setText(getString(R.string.selectmedium));
                toggleTitle.setTypeface(toggleTF, Typeface.BOLD);
                linearLayoutMedium.addView(toggleTitle);
                MultiSelectToggleGroup mmultiselect = new MultiSelectToggleGroup(this);

                for (int i = 0; i < mediumlist.size(); i++) {
                    LabelToggle button = new LabelToggle(this);
                    button.setText(mediumlist.get(i));
                    // Ids are the list indices 0 to n-1, so checkedId in the listener indexes
                    // straight back into mediumlist. The standard and division groups reuse the
                    // same ids, but each listener only hears its own group.
                    button.setId(i);
                    int padding = (int) getResources().getDimension(R.dimen.toggle_button_text_padding);
                    button.setPadding(padding, padding, padding, padding);
                    button.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    button.getTextView().setTypeface(toggleTF, Typeface.BOLD);
                    button.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    mmultiselect.addView(button);
                }
                linearLayoutMedium.addView(mmultiselect);
                mmultiselect.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                    @Override
                    public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {
                        // Checking a toggle appends its value and unchecking removes the first
                        // equal string. So checking "B" and then "A" yields ["B","A"], and that
                        // order carries into the request parameters.
                        if (isChecked) { selectedMedium.add(mediumlist.get(checkedId)); }
                        else { selectedMedium.remove(mediumlist.get(checkedId)); }
                    }
                });
            } else { selectedMedium = mediumlist; }
        }
        else {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }
        // The standard list is parsed with the same rules as the medium list, and a parse error is
        // only logged.
        try {
            String standardJson = loginPrefs.getString("standardlist", null);
            JSONArray standardJsonArray = new JSONArray(standardJson);
            for (int i = 0; i < standardJsonArray.length(); i++) {
                JSONObject standardJsonObject = standardJsonArray.getJSONObject(i);
                standardlist.add(standardJsonObject.getString("configvalue"));
            }
        } catch(Exception e) { e.printStackTrace(); }

        // Same three cases as the medium list: none closes the screen, one becomes the selection
        // directly, and several get a titled toggle group.
        if(standardlist.size() != 0) {
            if (standardlist.size() != 1) {
                LinearLayout linearLayoutStandard = (LinearLayout) findViewById(R.id.linearLayoutStandard);
                TextView toggleTitle = new TextView(this);
                LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = (int) getResources().getDimension(R.dimen.search_options_title_margin);
                lparam.setMargins(0, margin, 0, 0);
                toggleTitle.setLayoutParams(lparam);
                toggleTitle.setPadding(margin, margin / 2, margin, margin / 2);
                toggleTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                toggleTitle.setTextColor(Color.WHITE);
                toggleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                toggleTitle.setText(getString(R.string.selectstandard));
                toggleTitle.setTypeface(toggleTF, Typeface.BOLD);
                linearLayoutStandard.addView(toggleTitle);
                MultiSelectToggleGroup mmultiselect = new MultiSelectToggleGroup(this);
                for (int i = 0; i < standardlist.size(); i++) {
                    LabelToggle button = new LabelToggle(this);
                    button.setText(standardlist.get(i));
                    button.setId(i);
                    int padding = (int) getResources().getDimension(R.dimen.toggle_button_text_padding);
                    button.setPadding(padding, padding, padding, padding);
                    button.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    button.getTextView().setTypeface(toggleTF, Typeface.BOLD);
                    button.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    mmultiselect.addView(button);
                }
                linearLayoutStandard.addView(mmultiselect);
                mmultiselect.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                    @Override
                    public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {
                        // Values are added and removed by the index-to-value mapping set through
                        // setId above.
                        if (isChecked) { selectedStandard.add(standardlist.get(checkedId)); }
                        else { selectedStandard.remove(standardlist.get(checkedId)); }
                    }
                });
            } else { selectedStandard = standardlist; }
        }
        else {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }

        // The division list is parsed the same way, and a parse error is only logged.
        try {
            String divisionJson = loginPrefs.getString("divisionlist", null);
            JSONArray divisionJsonArray = new JSONArray(divisionJson);
            for (int i = 0; i < divisionJsonArray.length(); i++) {
                JSONObject divisionJsonObject = divisionJsonArray.getJSONObject(i);
                divisionlist.add(divisionJsonObject.getString("configvalue"));
            }
        } catch(Exception e) { e.printStackTrace(); }

        // Same three cases again, using divisionlist and selectedDivision.
        if(divisionlist.size() != 0) {
            if (divisionlist.size() != 1) {
                LinearLayout linearLayoutDivision = (LinearLayout) findViewById(R.id.linearLayoutDivision);
                TextView toggleTitle = new TextView(this);
                LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = (int) getResources().getDimension(R.dimen.search_options_title_margin);
                lparam.setMargins(0, margin, 0, 0);
                toggleTitle.setLayoutParams(lparam);
                toggleTitle.setPadding(margin, margin / 2, margin, margin / 2);
                toggleTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.style_textview_toggle_title));
                toggleTitle.setTextColor(Color.WHITE);
                toggleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                toggleTitle.setText(getString(R.string.selectdivision));
                toggleTitle.setTypeface(toggleTF, Typeface.BOLD);
                linearLayoutDivision.addView(toggleTitle);
                MultiSelectToggleGroup mmultiselect = new MultiSelectToggleGroup(this);
                for (int i = 0; i < divisionlist.size(); i++) {
                    LabelToggle button = new LabelToggle(this);
                    button.setText(divisionlist.get(i));
                    button.setId(i);
                    int padding = (int) getResources().getDimension(R.dimen.toggle_button_text_padding);
                    button.setPadding(padding, padding, padding, padding);
                    button.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.toggleselectedcolor));
                    button.getTextView().setTypeface(toggleTF, Typeface.BOLD);
                    button.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    mmultiselect.addView(button);
                }
                linearLayoutDivision.addView(mmultiselect);
                mmultiselect.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                    @Override
                    public void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {
                        // As with the other groups, the order of clicks decides the order of
                        // selectedDivision.
                        if (isChecked) { selectedDivision.add(divisionlist.get(checkedId)); }
                        else { selectedDivision.remove(divisionlist.get(checkedId)); }
                    }
                });
            } else { selectedDivision = divisionlist; }
        }
        else {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
        }

        // The send button starts disabled. The watcher enables it only while the trimmed text is
        // non-empty, so typing only spaces keeps it disabled. Clearing the box after a successful
        // send disables it again through this watcher.
        final Button buttonSendMessage = (Button) findViewById(R.id.buttonSendMessage);
        EditText editTxtMessage = (EditText) findViewById(R.id.editTxtMessage);
        buttonSendMessage.setEnabled(false);
        editTxtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(charSequence.toString().trim().equals("")) { buttonSendMessage.setEnabled(false); }
                else { buttonSendMessage.setEnabled(true); }
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });
        // The keyboard starts hidden, so the toggle groups are visible when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * A photo can only be sent while the text box is blank after trimming. Otherwise a toast asks
     * the user to delete the message. On success, imgMessage is set so the confirmation leads to
     * the picker.
     */
    public void onPhotoUpload(View v) {
        String message = ((EditText)findViewById(R.id.editTxtMessage)).getText().toString();
        if(!message.trim().equals("")) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.deletemessageforphoto), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
        } else {
            imgMessage = true;
            dbBroadcastCount();
        }
    }

    /**
     * Repeats the empty-text check even though the button is disabled for empty text. It then
     * clears imgMessage so the confirmation leads to dbBroadcastMessage.
     */
    public void onBroadcastMessage(View v) {
        EditText emessage = (EditText) findViewById(R.id.editTxtMessage);
        String message = emessage.getText().toString();
        if(message.trim().equals("")) { new CustomToast().showToast(getApplicationContext(), getString(R.string.emptymessage),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_SHORT,Gravity.CENTER); }
        else { imgMessage = false; dbBroadcastCount(); }
    }

    /**
     * Shows the recipient count returned by the server, formatted into the broadcastcountmessage
     * string. The dialog is not cancelable, so it closes only through a button. "No" does nothing,
     * and "yes" follows imgMessage.
     */
    public void confirmBroadcast(int count) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BroadcastMessagesActivity.this);
        builder.setMessage(getString(R.string.broadcastcountmessage,count));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if(imgMessage) {
                    // Opens a picker over external images, wrapped in a chooser. The chosen image
                    // comes back to onActivityResult.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.selectfile)), UPLOAD_PHOTO);
                } else { dbBroadcastMessage(); }
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) { }
        });
        AlertDialog confirmAlertDialog = builder.create();
        confirmAlertDialog.show();
    }

    /**
     * Posts the current audience filters to getBroadcastCount_v1.php while a progress dialog
     * shows, and both listeners dismiss it. A "success" of 1 passes "broadcastcount" to
     * confirmBroadcast. A 999 runs the same logout-to-LoginActivity path as onCreate. Any other
     * value, or a reply that fails to parse, shows the fatal-error toast.
     */
    public void dbBroadcastCount() {
        final ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.show();
        RequestQueue mmQueue = getRequestQueue();
        StringRequest mmStrReq = new StringRequest(Request.Method.POST, restapipath + "communication/getBroadcastCount_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mProgressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");
                    if(success == 1) {
                        int broadcastcount = jsonObject.getInt("broadcastcount");
                        confirmBroadcast(broadcastcount);
                    } else if(success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        finishAffinity();
                        Intent i = new Intent(BroadcastMessagesActivity.this, LoginActivity.class);
                        startActivity(i);
                    } else { new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER); }
                } catch(Exception e) { e.printStackTrace(); new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER); }
            } }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressDialog.dismiss();
                // Volley errors map to toasts: a TimeoutError shows the unstable-connection
                // message, a NoConnectionError asks to switch data on, and anything else is fatal.
                if(error instanceof TimeoutError) { new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER); }
                else if(error instanceof NoConnectionError) { new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER); }
                else { new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER); }
            } }) {
            @Override
            protected Map<String, String> getParams() { String selectedmedium = "";
            Map<String, String> params = new HashMap<String, String>();
            if(selectedMedium.size()==0) {
                selectedmedium="'" + mediumlist.get(0) + "'";
                for(int i=1; i < mediumlist.size(); i++) { selectedmedium += ",'" + mediumlist.get(i) + "'"; }
            } else {
                selectedmedium="'" + selectedMedium.get(0) + "'";
                for(int i=1; i < selectedMedium.size(); i++) { selectedmedium += ",'" + selectedMedium.get(i) + "'"; }
            }
            String selectedstandard = "";
            if(selectedStandard.size()==0) {
                selectedstandard="'" + standardlist.get(0) + "'";
                for(int i=1; i < standardlist.size(); i++) { selectedstandard += ",'" + standardlist.get(i) + "'"; }
            } else {
                selectedstandard="'" + selectedStandard.get(0) + "'";
                for(int i=1; i < selectedStandard.size(); i++) { selectedstandard += ",'" + selectedStandard.get(i) + "'"; }
            }
            String selecteddivision = "";
            if(selectedDivision.size()==0) {
                selecteddivision="'" + divisionlist.get(0) + "'";
                for(int i=1; i < divisionlist.size(); i++) { selecteddivision += ",'" + divisionlist.get(i) + "'"; }
            } else {
                selecteddivision="'" + selectedDivision.get(0) + "'";
                for(int i=1; i < selectedDivision.size(); i++) { selecteddivision += ",'" + selectedDivision.get(i) + "'"; }
            }
            params.put("userid",userid);
            params.put("apikey",apikey);
            params.put("instituteid",instituteid);
            params.put("medium",selectedmedium);
            params.put("standard",selectedstandard);
            params.put("division",selecteddivision);
            return params; } @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }   };
        // Sets a 15000 ms timeout (15 × SECOND_IN_MILLIS) with zero retries, so a slow request
        // fails with a TimeoutError instead of being sent again.
        mmStrReq.setRetryPolicy(new DefaultRetryPolicy((int)(15 * DateUtils.SECOND_IN_MILLIS),0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mmQueue.add(mmStrReq);
    }

    /**
     * Posts the same audience filters, plus the message, to sendBroadcastMessage_v1.php. On
     * "success" 1 it shows an info toast and clears the text box. The codes 999, other values and
     * parse failures are handled exactly as in dbBroadcastCount.
     */
    public void dbBroadcastMessage() {
        final ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.show();
        RequestQueue mmQueue = getRequestQueue();
        StringRequest mmStrReq = new StringRequest(Request.Method.POST, restapipath + "communication/sendBroadcastMessage_v1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mProgressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int success = jsonObject.getInt("success");
                    if(success == 1) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.broadcastmessagesent), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                        ((EditText)findViewById(R.id.editTxtMessage)).setText("");
                    } else if(success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        finishAffinity();
                        Intent i = new Intent(BroadcastMessagesActivity.this, LoginActivity.class);
                        startActivity(i);
                    } else { new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER); }
                } catch(Exception e) { e.printStackTrace(); new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER); }
            } }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressDialog.dismiss();
                if(error instanceof TimeoutError) { new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER); }
                else if(error instanceof NoConnectionError) { new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER); }
                else { new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER); }
            } }) {
            @Override
            protected Map<String, String> getParams() {
                String selectedmedium = "";
                Map<String, String> params = new HashMap<String, String>();
                // The text is read when Volley builds the body, so it is whatever the box holds at
                // that moment, untrimmed.
                String messagetxt= ((EditText)findViewById(R.id.editTxtMessage)).getText().toString();
                // These filter strings are built exactly as in dbBroadcastCount, so the count the
                // user confirmed and the send use the same audience.
                if(selectedMedium.size()==0) {
                    selectedmedium="'" + mediumlist.get(0) + "'";
                    for(int i=1; i < mediumlist.size(); i++) { selectedmedium += ",'" + mediumlist.get(i) + "'"; }
                } else {
                    selectedmedium="'" + selectedMedium.get(0) + "'";
                    for(int i=1; i < selectedMedium.size(); i++) { selectedmedium += ",'" + selectedMedium.get(i) + "'"; }
                }
                String selectedstandard = "";
                if(selectedStandard.size()==0) {
                    selectedstandard="'" + standardlist.get(0) + "'";
                    for(int i=1; i < standardlist.size(); i++) { selectedstandard += ",'" + standardlist.get(i) + "'"; }
                } else {
                    selectedstandard="'" + selectedStandard.get(0) + "'";
                    for(int i=1; i < selectedStandard.size(); i++) { selectedstandard += ",'" + selectedStandard.get(i) + "'"; }
                }
                String selecteddivision = "";
                if(selectedDivision.size()==0) {
                    selecteddivision="'" + divisionlist.get(0) + "'";
                    for(int i=1; i < divisionlist.size(); i++) { selecteddivision += ",'" + divisionlist.get(i) + "'"; }
                } else {
                    selecteddivision="'" + selectedDivision.get(0) + "'";
                    for(int i=1; i < selectedDivision.size(); i++) { selecteddivision += ",'" + selectedDivision.get(i) + "'"; }
                }
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                params.put("medium",selectedmedium);
                params.put("standard",selectedstandard);
                params.put("division",selecteddivision);
                // Fixed message type for this text-only path. The photo path does not send it, and
                // instead passes "broadcast" = "Y" to ImagePreviewActivity.
                params.put("messagetype","T");
                params.put("messagetxt",messagetxt);
                return params; } @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }   };
        // Zero retries here also means a slow send is never posted a second time by Volley.
        mmStrReq.setRetryPolicy(new DefaultRetryPolicy((int)(15 * DateUtils.SECOND_IN_MILLIS),0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mmQueue.add(mmStrReq);
    }

    /**
     * Any RESULT_OK is handled without checking requestCode, and a cancelled picker does nothing.
     * The full bitmap is loaded, its longer side is scaled down to at most IMAGE_MAX_SIZE, and it
     * is encoded as JPEG. The bytes and filter strings then go to ImagePreviewActivity. Any
     * exception, such as an unreadable image, shows the fatal-error toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) { try {
            Uri selectedFile = data.getData();
            Bitmap imageselected = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedFile);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int width, height;
            // Scale the longer side down to at most 800 pixels, keeping the aspect ratio
            if(imageselected.getHeight() > imageselected.getWidth()) {
                if(imageselected.getHeight() > GlobalConstants.IMAGE_MAX_SIZE) {
                    // Worked example with IMAGE_MAX_SIZE at 800: a 1000×2000 portrait gives ratio
                    // 800/2000 = 0.4, so width (int)(0.4 × 1000) = 400 and height 800. The int
                    // cast rounds the shorter side down.
                    double ratio = (double) GlobalConstants.IMAGE_MAX_SIZE / imageselected.getHeight();
                    width = (int) (ratio * imageselected.getWidth());
                    height = GlobalConstants.IMAGE_MAX_SIZE;
                } else { height = imageselected.getHeight(); width = imageselected.getWidth(); }
            } else {
                // Landscape and square images take this branch, since a tie between the sides is
                // not "taller". An image already within the limit keeps its size.
                if(imageselected.getWidth() > GlobalConstants.IMAGE_MAX_SIZE) {
                    double ratio = (double) GlobalConstants.IMAGE_MAX_SIZE / imageselected.getWidth();
                    width = GlobalConstants.IMAGE_MAX_SIZE;
                    height = (int) (ratio * imageselected.getHeight());
                } else { height = imageselected.getHeight(); width = imageselected.getWidth(); }
            }
            // When no scaling is needed, the target size equals the source size. Filtering is on
            // for smoother downscaling.
            Bitmap imageCompressed = Bitmap.createScaledBitmap(imageselected,width,height,true);
            // Quality 100 keeps JPEG loss to a minimum, so the byte size is reduced mainly by the
            // scaling above.
            imageCompressed.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] attachfile = stream.toByteArray();
            // The filter strings are built with the same quoting and fallback rules as the network
            // requests. ImagePreviewActivity therefore receives the same audience that was counted
            // and confirmed.
            String selectedmedium = "";
            if(selectedMedium.size()==0) {
                selectedmedium="'" + mediumlist.get(0) + "'";
                for(int i=1; i < mediumlist.size(); i++) { selectedmedium += ",'" + mediumlist.get(i) + "'"; }
            } else {
                selectedmedium="'" + selectedMedium.get(0) + "'";
                for(int i=1; i < selectedMedium.size(); i++) { selectedmedium += ",'" + selectedMedium.get(i) + "'"; }
            }
            String selectedstandard = "";
            if(selectedStandard.size()==0) {
                selectedstandard="'" + standardlist.get(0) + "'";
                for(int i=1; i < standardlist.size(); i++) { selectedstandard += ",'" + standardlist.get(i) + "'"; }
            } else {
                selectedstandard="'" + selectedStandard.get(0) + "'";
                for(int i=1; i < selectedStandard.size(); i++) { selectedstandard += ",'" + selectedStandard.get(i) + "'"; }
            }
            String selecteddivision = "";
            if(selectedDivision.size()==0) {
                selecteddivision="'" + divisionlist.get(0) + "'";
                for(int i=1; i < divisionlist.size(); i++) { selecteddivision += ",'" + divisionlist.get(i) + "'"; }
            } else {
                selecteddivision="'" + selectedDivision.get(0) + "'";
                for(int i=1; i < selectedDivision.size(); i++) { selecteddivision += ",'" + selectedDivision.get(i) + "'"; }
            }
            // This activity stays open underneath. The preview screen gets the encoded bytes, the
            // apikey and the filters, but not userid or instituteid.
            Intent imgActivity = new Intent(BroadcastMessagesActivity.this, ImagePreviewActivity.class);
            imgActivity.putExtra("image",attachfile);
            imgActivity.putExtra("apikey",apikey);
            imgActivity.putExtra("broadcast","Y");
            imgActivity.putExtra("medium",selectedmedium);
            imgActivity.putExtra("standard",selectedstandard);
            imgActivity.putExtra("division",selecteddivision);
            startActivity(imgActivity);
        } catch(Exception e) { e.printStackTrace(); new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER); }
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers. Clearing the field lets getRequestQueue build
        // a new queue if it is ever called again.
        if (mRequestQueue != null) { mRequestQueue.stop(); mRequestQueue = null; }
        super.onDestroy();
    }

    /**
     * Inflates titlebar_menu, which supplies the home action handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_home closes the whole task and starts HomeActivity with the apikey, then falls
        // through to super because it uses break. The up arrow enabled in onCreate arrives as
        // android.R.id.home and only finishes this screen.
        switch(item.getItemId()) {
            case R.id.action_home:
                finishAffinity();
                Intent im = new Intent(BroadcastMessagesActivity.this,HomeActivity.class);
                im.putExtra("apikey",apikey);
                startActivity(im);
                break;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
