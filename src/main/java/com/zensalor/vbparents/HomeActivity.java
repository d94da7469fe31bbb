/*
 * Serves as the main screen after login. It checks the session and access rights, hosts a bottom
 * navigation that swaps fragments into one container, and shows the user's profile picture, which
 * the user can replace. Session values come from the apikey intent extra and the "Login"
 * preferences, and the image URL and both Volley requests use them. A new photo goes from
 * selectImage to onActivityResult, which scales it, stores it as Base64 in dp and calls dbUpdateDP
 * to post it. onResume calls dbLoadMenu to refresh the message and birthday badges, and both
 * requests share one lazily created queue that onDestroy stops.
 */
package com.zensalor.vbparents;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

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
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    Intent inIntent;

    /**
     * Filled in onCreate and read later by the image URL and by the parameter maps that Volley
     * builds when it sends each request.
     */
    String userid="", username, instituteid, apikey="", restapipath, imagespath, language="";
    /**
     * Request code that lets onActivityResult recognise the result of the picker started in
     * selectImage.
     */
    private final int UPLOAD_PHOTO=1;
    /**
     * Holds the scaled picture, so the upload success handler can show it at once without
     * downloading it again.
     */
    private Bitmap bitmap;
    /**
     * Base64 JPEG of the picked photo, set just before dbUpdateDP. Volley reads it when it builds
     * the POST body.
     */
    private String dp;
    private RequestQueue requestQueue;

    /**
     * Created on first use with the application context. Both requests then share it until
     * onDestroy stops it and clears the field.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    BottomNavigationView bottomNavigationViewMainMenu;

    /**
     * Tracks the fragment currently shown. onBackPressed checks it to decide whether back should
     * return to the home tab.
     */
    Fragment selectedFragment = null;

    private BottomNavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            // Each tap builds a fresh fragment instance, so a tab's state is not kept when the
            // user switches away and back.
            switch (item.getItemId()) {
                case R.id.menuHome:
                    selectedFragment = new HomeFragment();
                    break;
                case R.id.menuSearch:
                    selectedFragment = new SearchScanFragment();
                    break;
                case R.id.menuAdmin:
                    selectedFragment = new AdminFragment();
                    break;
                case R.id.menuSettings:
                    selectedFragment = new SettingsFragment();
                    break;
            }

            // Returning true tells the navigation view to mark the tapped item as selected.
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutFragmentContainer, selectedFragment).commit();
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        getSupportActionBar().hide();
        bottomNavigationViewMainMenu = findViewById(R.id.bottomNavigationViewMainMenu);
        bottomNavigationViewMainMenu.setOnNavigationItemSelectedListener(navigationItemSelectedListener);

        //Fill in initial fragment for this home page
        selectedFragment = new HomeFragment();
        // Shows the home tab first, which is also where onBackPressed returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutFragmentContainer, selectedFragment).commit();

        //To get data passed from calling activity
        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences sharedPrefLogin = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = sharedPrefLogin.getString("userid", null);
        username = sharedPrefLogin.getString("username", null);
        instituteid = sharedPrefLogin.getString("instituteid", null);
        restapipath = sharedPrefLogin.getString("restapipath", null);
        imagespath = sharedPrefLogin.getString("imagespath", null);
        // The locale falls back to "en_us" when none is stored; the other keys fall back to null.
        language = sharedPrefLogin.getString("locale", "en_us");

        // An empty apikey counts as missing, but only a null userid does. On failure the task is
        // cleared and the login screen opens.
        if (userid==null || apikey==null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        //Check authorization
        try {
            List<String> activityAccessList = new ArrayList<>();
            // Any failure while reading the stored list falls into the catch and is handled as not
            // authorized. Access needs "HomeActivity" among the configvalue entries.
            JSONArray jsonArray = new JSONArray(sharedPrefLogin.getString("activityaccesslist", null));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                activityAccessList.add(jsonObject.getString("configvalue"));
            }
            if (!activityAccessList.contains(getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finish();
            return;
        }

        //Getting permissions
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            // Both callbacks are empty, so the permission outcome does not change what this screen
            // does next.
            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {}
            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {}
        }).check();

        ((TextView)findViewById(R.id.txtViewWelcome)).setText(getString(R.string.welcome, username));

        // The URL is imagespath + instituteid + "/" + userid. For example, institute "12" and user
        // "34" give imagespath followed by "12/34". With disk caching off, a photo uploaded
        // earlier is fetched again rather than read back from the disk cache.
        CircleImageView circleImageViewDP = findViewById(R.id.circleImageViewDP);
        Glide.with(this)
                .load(imagespath + instituteid + "/" + userid)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.ic_account_circle_100dp)
                .thumbnail()
                .listener(new RequestListener<Drawable>() {
                    // Once a picture loads, the upload hint is hidden. On failure the placeholder
                    // stays and so does the hint. Returning false lets Glide still place the image
                    // into the view.
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        findViewById(R.id.txtViewUpload).setVisibility(View.GONE);
                        return false;
                    }
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {return false;}
                }).into(circleImageViewDP);

        // Tapping the picture opens the image picker through selectImage.
        circleImageViewDP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {selectImage(findViewById(R.id.circleImageViewDP));}
        });

        //Click event for Birthdays
        RelativeLayout relativeLayoutBirthdays = findViewById(R.id.relativeLayoutBirthdays);
        // The birthday and communication tiles open their screens with the current apikey.
        relativeLayoutBirthdays.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent intent = new Intent(HomeActivity.this, BirthdaysActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        //Click event for Communication
        RelativeLayout relativeLayoutCommunication = findViewById(R.id.relativeLayoutCommunication);
        relativeLayoutCommunication.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent intent = new Intent(HomeActivity.this, CommunicationMenuActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

    }

    /**
     * Starts a chooser for picking an image. The picked result comes back to onActivityResult
     * under the UPLOAD_PHOTO request code.
     */
    public void selectImage(View view){
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), UPLOAD_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and a null result are ignored.
        if(requestCode == UPLOAD_PHOTO && resultCode == RESULT_OK && data != null) {
            Uri filePath = data.getData();
            try {
                // Decodes the picked image at full size. A read failure throws IOException, which
                // is caught below with no message to the user and no upload.
                bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), filePath);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int maxDimension = 800;
                int orgHeight = bitmap.getHeight();
                int orgWidth = bitmap.getWidth();
                int targetHeight = orgHeight;
                int targetWidth = orgWidth;

                //Scale the longer side down to 800 px, keeping the aspect ratio
                if (orgHeight>orgWidth) {
                    if (orgHeight>maxDimension) {
                        targetWidth = (int)((orgWidth * ((double)maxDimension / (double)orgHeight)));
                        targetHeight = maxDimension;
                    }
                }
                else {
                    if (orgWidth>maxDimension) {
                        targetHeight = (int)((orgHeight * ((double)maxDimension / (double)orgWidth)));
                        targetWidth = maxDimension;
                    }
                }

                // createScaledBitmap runs even when the size is unchanged. With filtering on, the
                // downscaled result is smoothed.
                bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                // Quality 100 keeps the most detail at the cost of size. Base64.DEFAULT wraps the
                // output into lines, and those line breaks go into the form field.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                dp = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                // dbUpdateDP reads bitmap and dp from the fields, so both must be set before it is
                // called.
                dbUpdateDP();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Posts the encoded photo for this user and shows a progress dialog until a response or an
     * error arrives.
     */
    public void dbUpdateDP() {
        RequestQueue requestQueue = getRequestQueue();
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.uploading));
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "common/updateDP_v1.php" , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject responseObject = new JSONObject(response.toString());
                    int success = responseObject.getInt("success");
                    // Success code 1 shows the new bitmap locally and hides the upload hint. Code
                    // 999 means the server rejected the session, and the app returns to login. Any
                    // other code, or a body that cannot be parsed, shows a general error.
                    if (success == 1) {
                        CircleImageView circleImageViewDP = findViewById(R.id.circleImageViewDP);
                        circleImageViewDP.setImageBitmap(bitmap);
                        findViewById(R.id.txtViewUpload).setVisibility(View.GONE);
                    }
                    else if (success == 999) {
                            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finishAffinity();
                            Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                            startActivity(intent);
                    }
                    else {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        } , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismisses the dialog on the error path as well. Timeouts and missing connections
                // show a message and close the home screen.
                progressDialog.dismiss();
                // Timeouts and missing connections show a message and close the screen. Other
                // Volley errors show a general error.
                if(error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    finish();
                }
                else if(error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    finish();
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            @Nullable
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> apiParams = new HashMap<>();
                apiParams.put("userid", userid);
                apiParams.put("apikey", apikey);
                apiParams.put("instituteid", instituteid);
                // Sends userid as the photo id, matching the image URL path, which ends in the
                // userid.
                apiParams.put("photoid", userid);
                apiParams.put("dp", dp);
                return apiParams;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> apiParams = new HashMap<>();
                apiParams.put("Content-Type", "application/x-www-form-urlencoded");
                return apiParams;
            }
        };
        // Uses a 15-second timeout with zero retries, so each upload is sent once. A slow server
        // shows up as the TimeoutError handled above.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches the unread message and birthday counts for the home tiles. onResume calls it on
     * every resume, so the badges refresh each time the user returns.
     */
    public void dbLoadMenu() {
        RequestQueue requestQueue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, restapipath + "common/loadMenu_v1.php" , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Looks up the badge views before parsing, so the same views serve both the
                // success branch and the hide branch.
                TextView txtViewMessageCount = findViewById(R.id.txtViewMessageCount);
                TextView txtViewBirthdaysCount = findViewById(R.id.txtViewBirthdaysCount);
                try {
                    JSONObject responseObject = new JSONObject(response.toString());
                    int success = responseObject.getInt("success");
                    if (success == 1) {
                        int iMessageCount = responseObject.getInt("messagecount");
                        int iBirthdayCount = responseObject.getInt("birthdaycount");
                        // A positive count shows the badge with its number: a messagecount of 3
                        // shows "3". Zero or a negative count hides it.
                        if (iMessageCount>0) {
                            txtViewMessageCount.setVisibility(View.VISIBLE);
                            txtViewMessageCount.setText(""+iMessageCount);
                        }
                        else {
                            txtViewMessageCount.setVisibility(View.GONE);
                        }
                        if (iBirthdayCount>0) {
                            txtViewBirthdaysCount.setVisibility(View.VISIBLE);
                            txtViewBirthdaysCount.setText(""+iBirthdayCount);
                        }
                        else {
                            txtViewBirthdaysCount.setVisibility(View.GONE);
                        }
                    }
                    else if (success == 999) {
                        // Code 999 means the server rejected the session. The task is cleared and
                        // the login screen opens, as in dbUpdateDP.
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    else {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        } , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and missing connections close the home screen. Any other Volley error
                // only shows a general message.
                if(error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    finish();
                }
                else if(error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    finish();
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            @Nullable
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> apiParams = new HashMap<>();
                apiParams.put("userid", userid);
                apiParams.put("apikey", apikey);
                apiParams.put("instituteid", instituteid);
                return apiParams;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> apiParams = new HashMap<>();
                apiParams.put("Content-Type", "application/x-www-form-urlencoded");
                return apiParams;
            }
        };
        // Uses a 15-second timeout with no retries, the same as the photo upload.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * On any tab other than home, back first selects the home item and shows a new home fragment.
     * Only on the home tab does back do its default action.
     */
    @Override
    public void onBackPressed() {
        if (!(selectedFragment instanceof HomeFragment)) {
            bottomNavigationViewMainMenu.setSelectedItemId(R.id.menuHome);
            selectedFragment = new HomeFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutFragmentContainer, selectedFragment).commit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        // Runs on the first show and on each return to this screen, so the counts reflect changes
        // made in other screens.
        dbLoadMenu();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the shared queue when the screen is destroyed. Clearing the field lets
        // getRequestQueue build a new queue if it is called again.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

}
