/*
 * Shows a search screen with two buttons, one opening student search and one opening teacher
 * search. The apikey and userid are copied from the hosting activity when the view is created.
 * Each button passes the apikey and a fixed searchtype string to the screen it starts.
 */
package com.zensalor.vbparents;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class SearchScanFragment extends Fragment {

    View myFragmentView;
    String userid = "", apikey = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_search_scan, container, false);
        // These casts need the fragment to be attached to a HomeActivity; any other host throws
        // ClassCastException here.
        apikey = ((HomeActivity) getActivity()).apikey;
        userid = ((HomeActivity) getActivity()).userid;

        Button buttonSearchStudents = myFragmentView.findViewById(R.id.buttonSearchStudents);
        buttonSearchStudents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SearchStudentsActivity.class);
                i.putExtra("apikey", apikey);
                i.putExtra("searchtype","searchtypestudentdetails");
                startActivity(i);
            }
        });

        Button buttonSearchTeachers = myFragmentView.findViewById(R.id.buttonSearchTeachers);
        buttonSearchTeachers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SearchTeachersActivity.class);
                i.putExtra("apikey", apikey);
                i.putExtra("searchtype","searchtypeteacherdetails");
                startActivity(i);
            }
        });

        return myFragmentView;
    }
}
