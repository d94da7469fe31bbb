/*
 * Shows one tracked location on a Google Map and refreshes it every 10 seconds while the screen is
 * visible. onCreate reads the apikey and locationid extras, plus the userid, instituteid and
 * restapipath saved at login. It ends the session or closes the screen when those values or the
 * activity access list fail the checks, and otherwise requests the map asynchronously. onResume
 * starts the mapRefresh loop, which calls dbMapCoordinates and posts itself again, and onPause
 * removes it. Each successful reply moves the camera and a single marker to the first coordinate
 * returned.
 */
package com.zensalor.vbparents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    Intent inIntent;

    /**
     * Set in onMapReady and used by animateCamera and showMarker for every update.
     */
    private GoogleMap googleMap;
    /**
     * Created for the first position and moved after that, so the map keeps a single marker.
     */
    private Marker currentLocationMarker;

    String userid = "";
    String apikey = "";
    String instituteid;
    String restapipath;
    /**
     * Sent with each poll to choose the location the server reports.
     */
    String locationid = "";

    /**
     * Runs mapRefresh on the thread that created the activity; onPause removes pending runs from
     * this same handler.
     */
    private Handler handler = new Handler();
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        inIntent = getIntent();
        locationid = inIntent.getStringExtra("locationid");
        apikey = inIntent.getStringExtra("apikey");

        // These values come from the "Login" preferences written by the login screen.
        final SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = prefs.getString("userid", null);
        instituteid = prefs.getString("instituteid", null);
        restapipath = prefs.getString("restapipath", null);

        // A missing or empty apikey extra, an empty locationid extra, or a missing stored userid
        // triggers this branch. A missing locationid extra is null, which does not equal "".
        if (userid == null || apikey == null || "".equals(apikey) || "".equals(locationid)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            Intent outIntent = new Intent(MapsActivity.this, LoginActivity.class);
            startActivity(outIntent);
            return;
        }

        // Access is granted only when a "configvalue" entry equals this class's simple name,
        // "MapsActivity". A parse failure denies access.
        try{
            List<String> activityaccesslist = new ArrayList<String>();
            JSONArray activityaccessjsonarray = new JSONArray(prefs.getString("activityaccesslist", null));
            for (int i = 0; i < activityaccessjsonarray.length(); i++) activityaccesslist.add(activityaccessjsonarray.getJSONObject(i).getString("configvalue"));
            if (!activityaccesslist.contains(this.getClass().getSimpleName())) {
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

        // The fragment calls onMapReady later, so googleMap is still unset when onCreate returns.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    /**
     * Zoom 18 is fixed, so each update recentres closely on the new point.
     */
    private void animateCamera(@NonNull LatLng location) {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(location).zoom(18).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void showMarker(@NonNull LatLng currentLatLng) {
        // The first position adds the marker with the default icon.
        if (currentLocationMarker == null) {
            currentLocationMarker = googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker()).position(currentLatLng));
        }
        else {
            // Later positions glide from the old point to the new one along a spherical path
            // instead of jumping.
            MarkerAnimation.animateMarkerToGB(currentLocationMarker, currentLatLng, new LatLngInterpolator.Spherical());
        }
    }

    // Polls the location every 10 seconds while the activity is resumed
    private Runnable mapRefresh = new Runnable() {
        @Override
        public void run()   { dbMapCoordinates(); handler.postDelayed(this, 10000); }
    };

    public void dbMapCoordinates() {
        // Created on the first poll and reused for every later poll.
        if (queue == null) queue = Volley.newRequestQueue(this);
        // Uses the restapipath stored at login rather than the global host.
        String url = restapipath + "tracking/getLocationCoord_v1.php";
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // 1 updates the map, 999 ends the session and returns to login, and any other
                    // code shows the offline message while polling continues.
                    int success = jsonObject.getInt("success");
                    if (success == 1) {
                        JSONArray r_location = jsonObject.getJSONArray("location");

                        // Only the first entry of "location" is used. An empty array throws, the
                        // fatal error is shown, and the map is left unchanged.
                        double r_lat = r_location.getJSONObject(0).getDouble("lat");
                        double r_lng = r_location.getJSONObject(0).getDouble("lng");
                        String r_locationname = r_location.getJSONObject(0).getString("locationname");

                        // Camera and marker get the same point, and the toast names the location
                        // through the mapsonline string.
                        animateCamera(new LatLng(r_lat, r_lng));
                        showMarker(new LatLng(r_lat, r_lng));
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.mapsonline, r_locationname), GlobalConstants.TOAST_MESSAGE_TYPE_INFO, Toast.LENGTH_SHORT, Gravity.BOTTOM);

                    } else if (success == 999) {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        // Clears this task's activities before login opens, so the user cannot go
                        // back into the map.
                        finishAffinity();
                        Intent outIntent = new Intent(MapsActivity.this, LoginActivity.class);
                        startActivity(outIntent);
                    }
                    else
                    {
                        new CustomToast().showToast(getApplicationContext(), getString(R.string.mapsoffline), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeout and no-connection errors close the map, and the pause that follows stops
                // polling. Other errors show the fatal error and polling goes on.
                if (error instanceof TimeoutError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    finish();
                }
                else if (error instanceof NoConnectionError) {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    finish();
                }
                else {
                    new CustomToast().showToast(getApplicationContext(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }) {
            //This is for Headers If You Needed
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            //Pass Your Parameters here
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Sends the values read in onCreate unchanged on every poll.
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                params.put("locationid", locationid);
                return params;
            }
        };

        // 15 seconds and zero retries, so each poll makes one attempt and the next run brings a
        // fresh request.
        int MY_SOCKET_TIMEOUT_MS = 15000;
        sr.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }

    @Override
    protected void onResume() {
        // Running it directly sends the first request at once and schedules the rest, so each
        // resume refreshes without waiting 10 seconds.
        mapRefresh.run();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Removes the pending run so nothing is polled while the screen is hidden.
        handler.removeCallbacks(mapRefresh);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The queue is null if no poll was ever sent.
        if (queue != null) queue.stop();
        super.onDestroy();
    }
}
