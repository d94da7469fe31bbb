/*
 * Shows the conversation between the signed-in user and one other person, whose id and name arrive
 * in the starting intent. It can send typed messages and hand picked photos to
 * ImagePreviewActivity. After the same session and access checks used elsewhere, onResume starts
 * chatRefresh, which calls dbGetChatData at once and then every 30 seconds until onPause removes
 * it. dbGetChatData rebuilds six parallel message lists only when the server's newest message id
 * differs from the newest one held locally. dbSendMessage posts the trimmed text and then reloads.
 * Both requests share one lazily created queue, which onDestroy stops.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    /**
     * inIntent keeps the starting intent; outIntent is reused for every screen this activity
     * opens.
     */
    Intent outIntent, inIntent;

    /**
     * chateeid is sent as "chateeid" when loading and as "messageto" when sending text or
     * forwarding a photo; chateename is used only as the title.
     */
    String chateeid, chateename, apikey, userid = "", restapipath, instituteid, role;
    /**
     * Only the first load shows a progress dialog, so later 30-second polls refresh without
     * interrupting the user.
     */
    boolean loadingForFirstTime = true;
    /**
     * Request code passed to the photo chooser.
     */
    Integer UPLOAD_PHOTO = 1;

    /**
     * The six lists are parallel: index i in each describes the same message, ordered oldest
     * first. They are cleared and refilled in place and passed to ChatAdapter, so they must always
     * be filled together and kept the same length.
     */
    private ArrayList<String> mMessageID = new ArrayList<>();
    private ArrayList<String> mMessageDateTime = new ArrayList<>();
    private ArrayList<String> mMessageBody = new ArrayList<>();
    private ArrayList<String> mMessageRecipient = new ArrayList<>();
    private ArrayList<String> mMessageRead = new ArrayList<>();
    private ArrayList<String> mMessageType = new ArrayList<>();

    /**
     * Created with the activity on the main thread, so chatRefresh runs there and may touch views.
     */
    private Handler handler = new Handler();

    /**
     * One queue is shared by loading and sending. getRequestQueue creates it lazily and onDestroy
     * stops it.
     */
    private RequestQueue chatRequestQueue;

    // Reloads the chat and schedules itself again every 30 seconds.
    private Runnable chatRefresh = new Runnable() {

        // The first run comes from onResume. Each run loads once and posts itself again, and
        // onPause removes the pending post, so polling only happens while the screen is in the
        // foreground.
        public void run() {
            dbGetChatData();
            handler.postDelayed(this, 30000);
        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        apikey = ""; //Default to empty, then take the key passed in the intent.
        inIntent  = getIntent();
        apikey = inIntent.getStringExtra("apikey");


        chateeid = inIntent.getStringExtra("chateeid");
        chateename = inIntent.getStringExtra("chateename");
        // The chatee name from the intent becomes the action bar title; nothing else reads it.
        setTitle(chateename);


        //Get session data and store it in local variables.
        SharedPreferences sharedPreferences = this.getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = sharedPreferences.getString("userid", null);
        role = sharedPreferences.getString("role", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        restapipath = sharedPreferences.getString("restapipath", null);


        // A session counts as invalid when no userid was stored at login or the caller passed a
        // missing or empty apikey. The task is finished, login is opened and onCreate returns.
        if(userid == null || apikey == null || "".equals(apikey)){
            //Session is invalid; send the user back to login.
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            outIntent = new Intent(ChatActivity.this, LoginActivity.class);
            startActivity(outIntent);
            return;
        }

        //Check if the activity has access to the current user.

        try {
            ArrayList<String> al = new ArrayList<String>();
            JSONArray jArray = new JSONArray(sharedPreferences.getString("activityaccesslist", null));
            for(int i = 0; i< jArray.length(); i++){
                al.add(jArray.getJSONObject(i).getString("configvalue"));
            }
            // Access is matched by simple class name, so the list needs a "ChatActivity" entry.
            // Unlike the same check in ChangePINActivity, this one returns at once, so the send
            // button setup below is skipped.
            if(!al.contains(this.getClass().getSimpleName())){
                CustomToast customToast = new CustomToast();
                customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        }catch(Exception e){
            e.printStackTrace();
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }

        final Button buttonSendMessage = (Button)findViewById(R.id.buttonSendMessage);
        final EditText editTxtMessage = (EditText)findViewById(R.id.editTxtMessage);

        // Send starts disabled and is enabled only while the trimmed text is non-empty: "   "
        // keeps it disabled and " hi " enables it. Clearing the field after a send fires
        // onTextChanged and disables it again.
        buttonSendMessage.setEnabled(false);
        editTxtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(charSequence.toString().trim().equals("")){
                    buttonSendMessage.setEnabled(false);
                }else{
                    buttonSendMessage.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Keeps the keyboard hidden when the screen gains focus, so the message list is not
        // covered on entry.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


    }

    /**
     * Takes a View so it can serve as a click handler. The picked image comes back in
     * onActivityResult.
     */
    public void onPhotoUpload(View view){
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(photoPickerIntent,getString(R.string.selectfile)),UPLOAD_PHOTO);
    }

    public void onSendMessage(View view){
        // Needs no checks of its own, because the send button is only enabled while the trimmed
        // text is non-empty.
        dbSendMessage();
    }

    /**
     * Called by chatRefresh and after each successful send. It posts the session fields and
     * chateeid, then redraws the list only when something new has arrived.
     */
    public void dbGetChatData(){

        // A dialog is built on every call but shown only on the first. Later calls dismiss a
        // dialog that was never shown.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        if(loadingForFirstTime) {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            loadingForFirstTime = false;
        }

        // This uses the shared queue, unlike ChangePINActivity, because it runs repeatedly.
        RequestQueue requestQueue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"communication/getChatData_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());

                            int success = jsonObject.getInt("success");

                            if (success == 1) {
                                // The server lists messages newest first in "chatlist".
                                JSONArray jsonArray = jsonObject.getJSONArray("chatlist");

                                String lastMessageId="";
                                String incomingMessageId="";

                                // lastMessageId holds the id of the newest message shown locally.
                                // incomingMessageId holds the server's first entry, which is its
                                // newest.
                                if(!(mMessageID.size()==0) ){
                                    // Only the newest ids are compared. Example: local [m7,m8,m9]
                                    // and server [m10,m9,m8,m7] compare "m9" with "m10", which
                                    // differ, so the list is rebuilt. With no new message nothing
                                    // is redrawn, so a change to an older entry, such as its read
                                    // flag, appears only after the next new message. If messages
                                    // are held locally but the server array is empty,
                                    // getJSONObject(0) throws and the fatal error toast is shown.
                                    lastMessageId = mMessageID.get(mMessageID.size()-1);
                                    incomingMessageId = jsonArray.getJSONObject(0).getString("messageid");;
                                }

                                // An empty local list skips the comparison and always loads
                                // everything.
                                if( (mMessageID.size()==0) || (!lastMessageId.equals(incomingMessageId)) ){

                                    //Reset data and re-add the entire data to ensure the display is correct.
                                    mMessageID.clear();
                                    mMessageDateTime.clear();
                                    mMessageBody.clear();
                                    mMessageRecipient.clear();
                                    mMessageType.clear();
                                    mMessageRead.clear();

                                    String chatMessageID, chatMessageRecipient, chatMessageDate, chatMessageBody, chatMessageRead, chatMessageType;

                                    // The loop walks the array backwards because the server sends
                                    // newest first. For example, server [m9,m8,m7] becomes lists
                                    // [m7,m8,m9], so the newest ends up last, which is where
                                    // lastMessageId reads it on the next poll.
                                    for(int i=jsonArray.length()-1;i>=0;i--){
                                        chatMessageID =  jsonArray.getJSONObject(i).getString("messageid");
                                        chatMessageRecipient =  jsonArray.getJSONObject(i).getString("messageto");
                                        chatMessageDate =  jsonArray.getJSONObject(i).getString("messagedate");
                                        chatMessageBody =  jsonArray.getJSONObject(i).getString("messagetxt");
                                        chatMessageRead =  jsonArray.getJSONObject(i).getString("messageread");
                                        chatMessageType =  jsonArray.getJSONObject(i).getString("messagetype");


                                        mMessageID.add((chatMessageID));
                                        mMessageRecipient.add((chatMessageRecipient));
                                        mMessageDateTime.add((chatMessageDate));
                                        mMessageBody.add((chatMessageBody));
                                        mMessageRead.add((chatMessageRead));
                                        mMessageType.add((chatMessageType));
                                    }

                                    RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerViewChat);
                                    // A new adapter wrapping the same list objects is attached on
                                    // each rebuild, and it also receives userid and apikey.
                                    ChatAdapter chatAdapter = new ChatAdapter(getApplicationContext(), userid, apikey, mMessageID, mMessageDateTime,
                                            mMessageBody, mMessageRecipient, mMessageType, mMessageRead);
                                    recyclerView.setAdapter(chatAdapter);
                                    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                                    // The last index holds the newest message, so the view opens
                                    // at the bottom of the conversation.
                                    recyclerView.scrollToPosition(jsonArray.length()-1);

                                }
                            } else if(success==2){
                                // Code 2 shows an info toast and leaves the lists unchanged.
                                // Because polling repeats, this toast can appear on every
                                // 30-second poll while the chat is empty.
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.nomessagesfound), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                            }else if(success==999){
                                // Code 999 means the server rejected the session. The task is
                                // cleared and login opened, as in dbSendMessage.
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                outIntent = new Intent(ChatActivity.this, LoginActivity.class);
                                startActivity(outIntent);
                            }else{
                                // Any other code, and any parse failure in the catch, shows the
                                // fatal error message.
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are reported on every poll, so a lasting connection problem shows
                        // a toast about every 30 seconds.
                        progressDialog.dismiss();
                        if(error instanceof TimeoutError){
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else if(error instanceof NoConnectionError){
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else{
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                }

        ){

            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                params.put("chateeid",chateeid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // The timeout is 15 seconds with no retries. For loading, the next poll effectively serves
        // as the retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }


    /**
     * Lazily creates the single queue. Because onDestroy nulls the field, a later call would build
     * a new one.
     */
    private RequestQueue getRequestQueue() {
        if (chatRequestQueue == null) {
            chatRequestQueue = Volley.newRequestQueue(this);
        }
        return chatRequestQueue;
    }

    /**
     * Sends the field's trimmed text as a text message to chateeid. The text is read when Volley
     * builds the body, not when the button was pressed.
     */
    public void dbSendMessage(){
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        RequestQueue requestQueue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath+"communication/sendMessage_v1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());

                            int success = jsonObject.getInt("success");

                            if (success == 1) {
                                ((EditText)findViewById(R.id.editTxtMessage)).setText("");
                                dbGetChatData();
                            } else if(success==999){
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                outIntent = new Intent(ChatActivity.this, LoginActivity.class);
                                startActivity(outIntent);
                            }else{
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        if(error instanceof TimeoutError){
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(),getString(R.string.unstableinternetconnection),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else if(error instanceof NoConnectionError){
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(),getString(R.string.switchdataon),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                        else{
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getApplicationContext(),getString(R.string.fatalerror),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                        }
                    }
                }

        ){

            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("userid",userid);
                params.put("apikey",apikey);
                params.put("instituteid",instituteid);
                params.put("messageto",chateeid);
                params.put("messagetxt", ((EditText)findViewById(R.id.editTxtMessage)).getText().toString().trim());
                // "T" is the type sent for typed messages. Photo messages leave this screen
                // through ImagePreviewActivity instead.
                params.put("messagetype","T");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // The timeout is 15 seconds with no retries, so a message is posted at most once per tap.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only resultCode is checked, because UPLOAD_PHOTO is the only request this activity
        // starts for a result. A cancelled pick returns a different code and does nothing.
        if (resultCode == RESULT_OK) {
            try {
                final Uri imageUri = data.getData();
                // The whole picked image is decoded into memory before it is scaled.
                final Bitmap selectedImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                // Scale the longer side down to at most 800 pixels, keeping the aspect ratio.
                int imageWidth= 0, imageHeight=0;
                // The longer side picks the branch, and a square image takes the width branch.
                // Example with limit M: a 1000 x 2000 portrait becomes 1000 * (M / 2000) = M/2
                // wide and M tall, while an image with both sides within M keeps its size. The
                // double cast keeps the ratio from becoming 0 through integer division, and the
                // int cast rounds the short side down.
                if(selectedImage.getHeight()>selectedImage.getWidth()){
                    if(selectedImage.getHeight()>GlobalConstants.IMAGE_MAX_SIZE){
                        imageHeight = GlobalConstants.IMAGE_MAX_SIZE;
                        imageWidth = (int)(selectedImage.getWidth()*((double) GlobalConstants.IMAGE_MAX_SIZE/selectedImage.getHeight()) );
                    }else{
                        imageHeight = selectedImage.getHeight();
                        imageWidth = selectedImage.getWidth();
                    }
                }else{
                    if(selectedImage.getWidth()>GlobalConstants.IMAGE_MAX_SIZE){
                        imageWidth = GlobalConstants.IMAGE_MAX_SIZE;
                        imageHeight = (int)(selectedImage.getHeight()*((double) GlobalConstants.IMAGE_MAX_SIZE/selectedImage.getWidth()));
                    }else{
                        imageHeight = selectedImage.getHeight();
                        imageWidth = selectedImage.getWidth();
                    }
                }

                // Filtering smooths the scaled image, which is then encoded as JPEG at quality 100
                // into the byte stream.
                Bitmap.createScaledBitmap(selectedImage, imageWidth, imageHeight, true).compress(
                        Bitmap.CompressFormat.JPEG,100,byteArrayOutputStream);


                byte[] imageBytes = byteArrayOutputStream.toByteArray();

                outIntent = new Intent(ChatActivity.this, ImagePreviewActivity.class);
                // The encoded bytes travel in the intent itself, together with apikey, chateeid as
                // "messageto" and "broadcast" set to "N".
                outIntent.putExtra("image",imageBytes);
                outIntent.putExtra("apikey", apikey);
                outIntent.putExtra("broadcast","N");
                outIntent.putExtra("messageto",chateeid);
                startActivity(outIntent);

            } catch(Exception e){
                // Any failure, such as an image that cannot be decoded, is only printed, and the
                // user sees no message.
                e.printStackTrace();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated title bar menu visible.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                // The up arrow closes only this chat and returns to the screen that opened it.
                finish();
                return true;
            case R.id.action_home:{
                // Home clears the task and opens the home screen for the role: "STAFF" gets
                // HomeActivity and any other role gets ParentsHomeActivity. The apikey is
                // forwarded with it.
                finishAffinity();

                if("STAFF".equals(role)){
                    outIntent = new Intent(ChatActivity.this, HomeActivity.class);
                }else{
                    outIntent = new Intent(ChatActivity.this, ParentsHomeActivity.class);
                }
                outIntent.putExtra("apikey",apikey);
                startActivity(outIntent);
                return true;
            }
        }
        // Items not handled above are passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Calling run directly starts a load at once and schedules the next one 30 seconds later.
        // This also fires when returning from the picker or the preview screen, so the chat
        // reloads.
        chatRefresh.run();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // This removes only the pending repost. A request already in flight still delivers its
        // response.
        handler.removeCallbacks(chatRefresh);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers, and nulling the field means getRequestQueue
        // would build a fresh queue if it were called again.
        if (chatRequestQueue != null) {
            chatRequestQueue.stop();
            chatRequestQueue = null;
        }
        super.onDestroy();
    }
}
