/*
 * Previews a photo passed in as bytes and sends it as a photo message, either to one recipient or
 * as a broadcast addressed by medium, standard and division. onCreate reads the target from the
 * intent extras according to the broadcast flag, runs the session and access-list checks, then
 * displays the image and keeps a Base64 copy of it in photo. onSendPhoto calls dbSendPhoto, which
 * posts that copy and the target fields to one of two endpoints and closes the screen when the
 * server reports success.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagePreviewActivity extends AppCompatActivity {
    /**
     * The target fields keep their empty defaults unless the broadcast flag selects them:
     * messageto is set only when broadcast is N, and medium, standard and division only when it is
     * Y.
     */
    String userid = "", role, instituteid, restapipath, apikey = "", messageto = "", broadcast = "", medium = "", standard = "", division = "", photo = "";
    Intent inIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.imagepreviewtitle));

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        broadcast = inIntent.getStringExtra("broadcast");
        // The broadcast extra must be present. A value other than N or Y leaves every target field
        // empty, and dbSendPhoto then sends the photo as a direct message with an empty messageto.
        if (broadcast.equals("N"))
            messageto = inIntent.getStringExtra("messageto");
        else if (broadcast.equals("Y")) {
            medium = inIntent.getStringExtra("medium");
            standard = inIntent.getStringExtra("standard");
            division = inIntent.getStringExtra("division");
        }

        SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
        userid = sharedPreferences.getString("userid", null);
        // role is read only to choose the home screen in onOptionsItemSelected.
        role = sharedPreferences.getString("role", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        restapipath = sharedPreferences.getString("restapipath", null);

        if ((userid == null) || (apikey == null) || ("".equals(apikey))) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(ImagePreviewActivity.this, LoginActivity.class));
            return;
        }
        try {
            ArrayList<String> accessobject_list = new ArrayList<>();
            JSONArray jArr1 = new JSONArray(sharedPreferences.getString("activityaccesslist", null));
            for (int i = 0; i < jArr1.length(); i++) {
                JSONObject config = jArr1.getJSONObject(i);
                accessobject_list.add(config.getString("configvalue"));
            }
            if (!accessobject_list.contains(this.getClass().getSimpleName())) {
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

        // The image extra must be present, and its bytes are used twice. Base64 with DEFAULT
        // flags, which inserts line breaks, produces the photo form field from the original bytes,
        // while BitmapFactory decodes the same bytes for display. If they are not a decodable
        // image, decodeByteArray returns null and the view stays blank, but photo is still set and
        // can be sent.
        byte[] byteArray = inIntent.getByteArrayExtra("image");
        photo = Base64.encodeToString(byteArray, Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        PhotoView photoView = findViewById(R.id.photoView);
        photoView.setImageBitmap(bmp);
    }

    /**
     * Click handler taking a View, the form an android:onClick attribute expects. Each call starts
     * a new upload.
     */
    public void onSendPhoto(View view) {
        dbSendPhoto();
    }

    /**
     * Chooses the endpoint by the broadcast flag and posts the photo as message type P. Code 1
     * shows a short info toast and closes the screen, 999 ends the session and opens login, and
     * any other code or an unreadable reply shows the fatal error and keeps the preview open so
     * the user can send again.
     */
    public void dbSendPhoto() {
        final ProgressDialog progressDialog = new ProgressDialog(ImagePreviewActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        final RequestQueue requestQueue = Volley.newRequestQueue(this);

        String fullpath;
        // Only an exact Y selects the broadcast endpoint; every other value goes to the
        // direct-message endpoint, which matches the branch in getParams.
        if (broadcast.equals("Y"))
            fullpath = restapipath + "communication/sendBroadcastMessage_v1.php";
        else
            fullpath = restapipath + "communication/sendMessage_v1.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, fullpath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                requestQueue.stop();
                try {
                    JSONObject jObject = new JSONObject(response.toString());
                    int success = jObject.getInt("success");
                    if (success == 1) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.messagesent), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
                        finish();
                    } else if (success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        finishAffinity();
                        startActivity(new Intent(ImagePreviewActivity.this, LoginActivity.class));
                    } else {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                requestQueue.stop();
                if (error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                } else if (error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                } else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                // The type is fixed at P for every send from this screen. For a broadcast, medium,
                // standard and division take the place of messageto.
                params.put("messagetype", "P");
                if (broadcast.equals("Y")) {
                    params.put("medium", medium);
                    params.put("standard", standard);
                    params.put("division", division);
                } else
                    params.put("messageto", messageto);
                // The whole Base64 image travels as one form field, so after URL encoding the body
                // is at least a third larger than the raw image bytes, and the 15 s timeout below
                // must cover that upload.
                params.put("photo", photo);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // 15 s timeout, no retries
        int socketTimeout = 15000;
        // One 15000 ms attempt and no retry, so a slow upload ends in a single TimeoutError and
        // the photo is never posted a second time automatically.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_home:
                finishAffinity();
                // Home opens HomeActivity only for role STAFF and ParentsHomeActivity for any
                // other role, including a null one, since the constant's equals is called rather
                // than role's.
                if ("STAFF".equals(role))
                    intent = new Intent(ImagePreviewActivity.this, HomeActivity.class);
                else
                    intent = new Intent(ImagePreviewActivity.this, ParentsHomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
                // break, not return, so this case also falls through to
                // super.onOptionsItemSelected, whose result is returned.
                break;

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
