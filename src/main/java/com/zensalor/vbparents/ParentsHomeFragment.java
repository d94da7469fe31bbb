/*
 * Turns a grid of tiles on the parent's home screen into navigation to the app's feature screens.
 * onCreateView copies the session values from the host ParentsHomeActivity into fields, then gives
 * each tile a click listener that starts a screen with some of those values as extras. The
 * class-teacher tile works differently: it calls dbClassTeacherDetails, which posts to the server
 * through a lazily created Volley queue and opens the teacher screen only when the reply succeeds.
 * onDestroy stops that queue if one was ever created.
 */
package com.zensalor.vbparents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ParentsHomeFragment extends Fragment {


    /**
     * Session values copied from the host in onCreateView. apikey and userid start empty and the
     * others start null. The click handlers and the request read whatever was copied when the view
     * was last created.
     */
    String apikey = "", userid = "", instituteid, restapipath, username, imagespath;
    /**
     * Only set in the success branch of dbClassTeacherDetails.
     */
    Intent outIntent;
    private View myFragmentView;
    private RequestQueue requestQueue;

    /**
     * Creates the queue on first use, so a fragment whose class-teacher tile is never tapped
     * builds no queue and has nothing to stop in onDestroy.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getActivity());
        }
        return requestQueue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        myFragmentView = inflater.inflate(R.layout.fragment_parents_home, container, false);

        // Each cast requires the host to be ParentsHomeActivity; any other host throws
        // ClassCastException here. The values are read once, so later changes in the host are not
        // seen until the view is recreated.
        apikey = ((ParentsHomeActivity)getActivity()).apikey;
        userid = ((ParentsHomeActivity)getActivity()).userid;
        username = ((ParentsHomeActivity)getActivity()).username;
        instituteid = ((ParentsHomeActivity)getActivity()).instituteid;
        restapipath = ((ParentsHomeActivity)getActivity()).restapipath;
        imagespath = ((ParentsHomeActivity)getActivity()).imagespath;

        // Tiles differ only in their target and extras. Timetable, house system, location
        // tracking, fees, Ignite and library pass just "apikey". Attendance, student information
        // and results also pass the user's id as "studentid" and name as "studentname".
        LinearLayout linearLayoutTimeTable = (LinearLayout) myFragmentView.findViewById(R.id.linearLayoutTimeTable);
        linearLayoutTimeTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ParentsTimetableActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutAttendance = (LinearLayout) myFragmentView.findViewById(R.id.linearLayoutAttendance);
        linearLayoutAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StudentAttendanceActivity.class);
                intent.putExtra("studentid", userid);
                intent.putExtra("studentname", username);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutHouseSystem = (LinearLayout) myFragmentView.findViewById(R.id.linearLayoutHouseSystem);
        linearLayoutHouseSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ParentsHouseSystemHomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutLocationTracker = (LinearLayout) myFragmentView.findViewById(R.id.linearLayoutLocationTracking);
        linearLayoutLocationTracker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ParentsLocationTrackingMenuActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutStudentDetails = (LinearLayout) myFragmentView.findViewById(R.id.linearLayoutStudentInformation);
        linearLayoutStudentDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StudentDetailsActivity.class);
                intent.putExtra("studentid", userid);
                intent.putExtra("studentname", username);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        // This tile makes a network call before deciding whether there is a screen to open.
        LinearLayout linearLayoutClassTeacherDetails = (LinearLayout) myFragmentView.findViewById(R.id.linearLayoutClassTeacherDetails);
        linearLayoutClassTeacherDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dbClassTeacherDetails();
            }
        });

        LinearLayout linearLayoutMarksAndResults = (LinearLayout) myFragmentView.findViewById(R.id.linearLayoutMarksAndResults);
        linearLayoutMarksAndResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ViewResultsActivity.class);
                intent.putExtra("studentid", userid);
                intent.putExtra("studentname", username);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutFees = (LinearLayout) myFragmentView.findViewById(R.id.linearLayoutFees);
        linearLayoutFees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ParentsFeePaymentActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutIgnite = (LinearLayout) myFragmentView.findViewById(R.id.linearLayoutIgnite);
        linearLayoutIgnite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), IgniteMenuActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutLibrary = (LinearLayout) myFragmentView.findViewById(R.id.linearLayoutLibrary);
        linearLayoutLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LibraryHomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        return myFragmentView;
    }

    /**
     * POSTs userid, apikey and instituteid. The response's "success" code decides the outcome: 1
     * opens teacher details with "classteacherid", 2 means no class teacher is assigned, and 999
     * ends the session. Any other code, and a JSON error, shows a fatal-error toast.
     */
    public void dbClassTeacherDetails() {

        // The dialog is shown before the request is queued. Both listeners dismiss it before their
        // isAdded check, so it is closed even when the fragment has been detached.
        final ProgressDialog pdialog = new ProgressDialog(getActivity());
        pdialog.setMessage(getString(R.string.loading));
        pdialog.show();

        // One request queue serves every tap and is stopped when the fragment is destroyed.
        RequestQueue queue = getRequestQueue();
        // restapipath is joined with no separator, so it must already end with a slash for the
        // script path to form correctly.
        String url = restapipath + "teachers/getClassTeacherID_v1.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pdialog.dismiss();
                        // A fragment left while loading has no activity to show the reply on.
                        if (!isAdded()) return;
                        try {

                            // getInt throws JSONException if "success" is missing or not numeric,
                            // and that lands in the catch below as a fatal error. A numeric string
                            // such as "1" is also accepted.
                            JSONObject responsejson = new JSONObject(response.toString());
                            int status = responsejson.getInt("success");

                            if(status == 1) {
                                // If "classteacherid" is missing, getString throws, the
                                // fatal-error toast is shown and no screen opens.
                                outIntent = new Intent(getActivity(), ParentsTeacherDetailsActivity.class);
                                outIntent.putExtra("apikey", apikey);
                                outIntent.putExtra("teacherid", responsejson.getString("classteacherid"));
                                startActivity(outIntent);
                            } else if(status == 2) {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getActivity(), getString(R.string.noclassteacherassigned), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                            } else if(status == 999) {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getActivity(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                                // finishAffinity closes the host and the activities below it in
                                // the task, but the activity object is still usable, so the login
                                // screen is started from it afterwards.
                                getActivity().finishAffinity();
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                startActivity(intent);
                            }  else {
                                CustomToast customToast = new CustomToast();
                                customToast.showToast(getActivity(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            // Catches any exception from parsing or from the branches above, not
                            // only JSON errors.
                            e.printStackTrace();
                            CustomToast customToast = new CustomToast();
                            customToast.showToast(getActivity(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pdialog.dismiss();
                if (!isAdded()) return;
                // Timeouts and lost connections show their own message and finish the host
                // activity. Any other VolleyError shows the fatal-error toast.
                if (error instanceof TimeoutError) {
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getActivity(), getString(R.string.unstableinternetconnection), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    getActivity().finish();
                }
                else if (error instanceof NoConnectionError) {
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getActivity(), getString(R.string.switchdataon), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                    getActivity().finish();
                }
                else {
                    CustomToast customToast = new CustomToast();
                    customToast.showToast(getActivity(), getString(R.string.fatalerror), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        } ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("apikey", apikey);
                params.put("instituteid", instituteid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // 15000 ms timeout with 0 retries means a single attempt: after 15 s with no reply, the
        // error listener gets a TimeoutError and nothing is resent. With no retries, the backoff
        // multiplier has no effect.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Returns at once; the reply arrives later on the main thread through one of the two
        // listeners.
        queue.add(stringRequest);

    }

    @Override
    public void onDestroy() {
        // Stops the dispatcher threads of the queue, if one was created. Requests still waiting
        // are not dispatched after this, so their listeners do not run.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

}
