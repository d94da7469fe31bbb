/*
 * Builds the staff Home tab: it inflates the tile layout and gives each of its eleven tiles a
 * click listener. Each listener starts one module screen with the apikey as its only extra. The
 * apikey is copied from the host HomeActivity when the view is created, and the listeners read
 * that copy at tap time.
 */
package com.zensalor.vbparents;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Staff Home tab. Each tile opens one module's screen and passes on the host activity's apikey;
 * every target checks its own access.
 */
public class HomeFragment extends Fragment {

    /**
     * The inflated tab layout; every tile is looked up inside it rather than in the activity.
     */
    View myFragmentView;
    /**
     * Copy of the host's apikey, set in onCreateView; it stays empty until then.
     */
    String apikey = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        myFragmentView = inflater.inflate(R.layout.fragment_home, container, false);
        // The host must be HomeActivity, or this cast throws. The field is read once here, so a
        // later change in the host is not seen until the view is recreated.
        apikey = ((HomeActivity) getActivity()).apikey;

        // Every tile follows the same pattern: find the layout by id, then on tap start its screen
        // with "apikey" as the only extra.
        LinearLayout linearLayoutStudents = myFragmentView.findViewById(R.id.linearLayoutStudents);
        linearLayoutStudents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() supplies the context for the intent, and the screen is started
                // from this fragment.
                Intent intent = new Intent(getActivity(), StudentMenuActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutTeachers = myFragmentView.findViewById(R.id.linearLayoutTeachers);
        linearLayoutTeachers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TeacherMenuActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutAttendance = myFragmentView.findViewById(R.id.linearLayoutAttendance);
        linearLayoutAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AttendanceMenuActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutFees = myFragmentView.findViewById(R.id.linearLayoutFees);
        linearLayoutFees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FeesMenuActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutMarks = myFragmentView.findViewById(R.id.linearLayoutMarks);
        linearLayoutMarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MarksMenuActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutTimeTable = myFragmentView.findViewById(R.id.linearLayoutTimeTable);
        linearLayoutTimeTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TimetableMenuActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutDailyLog = myFragmentView.findViewById(R.id.linearLayoutDailyLog);
        linearLayoutDailyLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DailyLogMenuActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutHouseSystem = myFragmentView.findViewById(R.id.linearLayoutHouseSystem);
        linearLayoutHouseSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // House System and Library open a home activity, and Health Info a search
                // activity, where the other tiles open menu activities.
                Intent intent = new Intent(getActivity(), HouseSystemHomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutLocationTracking = myFragmentView.findViewById(R.id.linearLayoutLocationTracking);
        linearLayoutLocationTracking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LocationTrackingMenuActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutHealthInfo = myFragmentView.findViewById(R.id.linearLayoutHealthInfo);
        linearLayoutHealthInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchHealthInfoActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutLibrary = myFragmentView.findViewById(R.id.linearLayoutLibrary);
        linearLayoutLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LibraryHomeActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        // The same view is kept in myFragmentView and returned for the fragment to display.
        return myFragmentView;
    }
}
