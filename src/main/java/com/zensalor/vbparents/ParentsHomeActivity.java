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

public class ParentsHomeActivity extends AppCompatActivity {

    BottomNavigationView bottomNavigationViewMainMenu;
    Intent inIntent;
    String userid ="", username = "", instituteid ="", apikey = "", language, restapipath, imagespath;
    Fragment selectedFragment = null;
    
    private Bitmap bitmap;
    private final int UPLOAD_PHOTO = 1;
    private String dp;
    private RequestQueue volleyRequestQueue;

    private RequestQueue getRequestQueue() {
        if (volleyRequestQueue == null) {
            volleyRequestQueue = Volley.newRequestQueue(this);
        }
        return volleyRequestQueue;
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parents_home);
        getSupportActionBar().hide();

        bottomNavigationViewMainMenu = (BottomNavigationView) findViewById(R.id.bottomNavigationViewMainMenu);
        bottomNavigationViewMainMenu.setOnNavigationItemSelectedListener(navigationItemSelectedListener);

        selectedFragment = new ParentsHomeFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutFragmentContainer, selectedFragment).commit();

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences preferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = preferences.getString("userid", null);
        username = preferences.getString("username", null);
        instituteid = preferences.getString("instituteid", null);
        language = preferences.getString("locale", "en_us");
        restapipath = preferences.getString("restapipath", null);
        imagespath = preferences.getString("imagespath", null);

        if (userid == null || apikey == null || "".equals(apikey)) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        try {
            ArrayList<String> activityAccessList = new ArrayList<String>();
            JSONArray jsonArray = new JSONArray(preferences.getString("activityaccesslist", null));
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                activityAccessList.add(jsonObject.getString("configvalue"));
            }

            if (!activityAccessList.contains(ParentsHomeActivity.this.getClass().getSimpleName())) {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        Dexter.withActivity(this).withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
            }
        }).check();
        
        
        final TextView txtViewWelcome = (TextView) findViewById(R.id.txtViewWelcome);
        txtViewWelcome.setText(getString(R.string.welcome, username));

        
        final CircleImageView circleImageViewDP = (CircleImageView) findViewById(R.id.circleImageViewDP);
        Glide.with(ParentsHomeActivity.this).load(imagespath +instituteid + "/" + userid)
                .diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.ic_account_circle_100dp)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        findViewById(R.id.txtViewUpload).setVisibility(View.GONE);
                        return false;
                    }
                }).into(circleImageViewDP);

        circleImageViewDP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(findViewById(R.id.circleImageViewDP));
            }
        });


        final RelativeLayout relativeLayoutCommunication =(RelativeLayout) findViewById(R.id.relativeLayoutCommunication);
        relativeLayoutCommunication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ParentsHomeActivity.this, ParentsCommunicationMenuActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

    }
    
    
    public void dbLoadMenu() {
        RequestQueue requestQueue = getRequestQueue();
        String RESTAPIURL = restapipath + "common/loadMenu_v1.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, RESTAPIURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        TextView txtViewMessageCount = (TextView) findViewById(R.id.txtViewMessageCount);
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                int messagecount = jsonObject.getInt("messagecount");
                                if (messagecount > 0) {
                                    txtViewMessageCount.setVisibility(View.VISIBLE);
                                    txtViewMessageCount.setText(messagecount + "");
                                } else
                                    txtViewMessageCount.setVisibility(View.GONE);

                            } else if (success == 999) {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(ParentsHomeActivity.this.getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            } else {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(ParentsHomeActivity.this.getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(ParentsHomeActivity.this.getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error instanceof TimeoutError) {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(ParentsHomeActivity.this.getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                        else if (error instanceof NoConnectionError) {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(ParentsHomeActivity.this.getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                        else {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(ParentsHomeActivity.this.getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("userid", userid);
                parameters.put("apikey", apikey);
                parameters.put("instituteid", instituteid);
                return parameters;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }
    
    
    public void dbUpdateDP() {
        RequestQueue requestQueue = getRequestQueue();
        final ProgressDialog progressDialog = new ProgressDialog(ParentsHomeActivity.this);
        progressDialog.setMessage(getString(R.string.uploading));
        progressDialog.show();
        String RESTAPIURL = restapipath + "common/updateDP_v1.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, RESTAPIURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                CircleImageView circleImageViewDP = (CircleImageView) findViewById(R.id.circleImageViewDP);
                                circleImageViewDP.setImageBitmap(bitmap);
                                findViewById(R.id.txtViewUpload).setVisibility(View.GONE);
                            } else if (success == 999) {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(ParentsHomeActivity.this.getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                finishAffinity();
                                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            } else {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(ParentsHomeActivity.this.getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(ParentsHomeActivity.this.getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        if (error instanceof TimeoutError) {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(ParentsHomeActivity.this.getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                        else if (error instanceof NoConnectionError) {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(ParentsHomeActivity.this.getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            finish();
                        }
                        else {
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(ParentsHomeActivity.this.getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("userid", userid);
                parameters.put("apikey", apikey);
                parameters.put("instituteid", instituteid);
                parameters.put("photoid", userid);
                parameters.put("dp", dp);
                return parameters;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }
    

    public void selectImage(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), UPLOAD_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == UPLOAD_PHOTO) && (resultCode == RESULT_OK) && (data != null)) {
            Uri uri = data.getData();
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Scale down so that the longer side is at most 800 px, keeping the aspect ratio
                if (bitmap.getHeight() > bitmap.getWidth()) {
                    if (bitmap.getHeight() > 800) {
                        height = 800;
                        width = (int) ((double) bitmap.getWidth() * ((double) 800 / (double) bitmap.getHeight()));
                    }
                } else {
                    if (bitmap.getWidth() > 800) {
                        width = 800;
                        height = (int) ((double) bitmap.getHeight() * ((double) 800 / (double) bitmap.getWidth()));
                    }
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                dp = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                dbUpdateDP();        
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (selectedFragment instanceof ParentsHomeFragment) {
            super.onBackPressed();
        } else {
            bottomNavigationViewMainMenu.setSelectedItemId(R.id.menuHome);
            selectedFragment = new ParentsHomeFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutFragmentContainer, selectedFragment).commit();
        }
    }

    @Override
    public void onResume() {
        dbLoadMenu();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (volleyRequestQueue != null) {
            volleyRequestQueue.stop();
            volleyRequestQueue = null;
        }
        super.onDestroy();
    }

    

    private BottomNavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menuHome:
                    selectedFragment = new ParentsHomeFragment();
                    break;

                
                case R.id.menuSettings:
                    selectedFragment = new SettingsFragment();
                    break;

                default:
                    break;
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutFragmentContainer, selectedFragment).commit();
            return true;
        }
    };

}
