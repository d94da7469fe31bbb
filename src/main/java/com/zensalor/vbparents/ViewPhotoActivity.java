/*
 * Shows one photo full screen and lets the user save it to the shared Pictures folder. onCreate
 * repeats the session and access-list checks, loads the image from imagespath + instituteid + "/"
 * + the intent's photoid with Glide, and asks for storage write permission. onDownloadPhoto
 * captures what the PhotoView currently draws, writes it as a JPEG named after the photo id, and
 * broadcasts a media scan so gallery apps list it. The home menu item opens the staff or parents
 * home screen according to the stored role.
 */
package com.zensalor.vbparents;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

public class ViewPhotoActivity extends AppCompatActivity {
    String userid = "";
    String apikey = "", photoID = "", instituteid, role, restapipath, imagespath;
    Intent inIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_photo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.viewphototitle));
        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        // photoID names both the remote image path and the saved file, so the same id always
        // writes to the same file name.
        photoID = inIntent.getStringExtra("photoid");

        SharedPreferences loginpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = loginpreferences.getString("userid", null);
        role = loginpreferences.getString("role", null);
        instituteid = loginpreferences.getString("instituteid", null);
        restapipath = loginpreferences.getString("restapipath", null);
        imagespath = loginpreferences.getString("imagespath", null);
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(ViewPhotoActivity.this, LoginActivity.class));
            return;
        }
        try {
            ArrayList<String> accesslist = new ArrayList<>();
            // As in the other screens, a missing or malformed access list throws and is treated as
            // not authorized.
            JSONArray accessJSONArray = new JSONArray(loginpreferences.getString("activityaccesslist", null));
            for (int i = 0; i < accessJSONArray.length(); i++) {
                accesslist.add(accessJSONArray.getJSONObject(i).getString("configvalue"));
            }
            if (!accesslist.contains(getClass().getSimpleName())) {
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

        PhotoView photoView = (PhotoView) findViewById(R.id.photoView);
        // DiskCacheStrategy.NONE keeps Glide from storing the image on disk, so each visit
        // downloads it again; a placeholder shows while loading and an error icon if loading
        // fails.
        Glide.with(this)
                .load(imagespath + instituteid + "/" + photoID).
                diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.loading)
                .error(R.drawable.ic_error_24dp)
                .into(photoView);

        // The result is ignored; saving does not check the permission, and a refused write shows
        // up later as a FileNotFoundException in onDownloadPhoto.
        isWriteStoragePermissionGranted();
    }

    /**
     * Before API 23 the permission comes with installation, so it returns true; otherwise it
     * returns false at once and the user's answer arrives in onRequestPermissionsResult under
     * request code 2.
     */
    public boolean isWriteStoragePermissionGranted() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 2, the one sent above, is examined.
        switch (requestCode) {
            case 2: {
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            }
        }
    }

    public void onDownloadPhoto(View v) {
        PhotoView photoView = (PhotoView) this.findViewById(R.id.photoView);
        //Build the drawing cache
        photoView.buildDrawingCache();
        //Store the cache in a bitmap
        Bitmap photoBitmap = photoView.getDrawingCache();

        //File path to store the image
        File filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Saving the same photo again truncates and overwrites the earlier file rather than
        // creating a second one.
        File file = new File(filePath, photoID + ".jpg");
        try {
            //Try to write the captured bitmap to the file
            try (FileOutputStream ostream = new FileOutputStream(file)) {
                // Quality 100 keeps JPEG compression at its highest; try-with-resources closes the
                // stream even if compress throws.
                photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
            }
            // The scan runs only after the write succeeds, so a failed save never announces a
            // partial file.
            scanFile(ViewPhotoActivity.this, Uri.fromFile(file));
            //Display a success message
            new CustomToast().showToast(getApplicationContext(), getString(R.string.photodownloadedtogallery), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.CENTER);
        } catch (FileNotFoundException e) {
            //Display a failure message
            new CustomToast().showToast(getApplicationContext(), getString(R.string.nopermissiontowrite), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            e.printStackTrace();
        } catch (IOException e) {
            //Display a failure message
            new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
            e.printStackTrace();
        }
    }

    /**
     * Sends a media scanner broadcast for the file URI so gallery apps pick up the new image.
     */
    private static void scanFile(Context context, Uri imageUri) {
        //Refresh the gallery to show the updated gallery
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(imageUri);
        context.sendBroadcast(mediaScanIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                finishAffinity();
                Intent launchhome;
                // Only the exact role "STAFF" opens HomeActivity; any other value, including a
                // missing role, opens the parents home screen.
                if ("STAFF".equals(role)) {
                    launchhome = new Intent(ViewPhotoActivity.this, HomeActivity.class);
                } else {
                    launchhome = new Intent(ViewPhotoActivity.this, ParentsHomeActivity.class);
                }
                launchhome.putExtra("apikey", apikey);
                startActivity(launchhome);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
