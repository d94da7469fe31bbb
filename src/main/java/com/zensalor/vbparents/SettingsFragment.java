/*
 * Builds the settings screen, whose three rows each open another activity and pass along the
 * session apikey. The apikey is not read from preferences; it is copied from the hosting activity
 * when the view is created, and every row listener sends that captured value.
 */
package com.zensalor.vbparents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class SettingsFragment extends Fragment {
    View myFragmentView;
    String userid = "", apikey = "", role, language = "", instituteid, restapipath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        myFragmentView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Locale falls back to "en_us" and the other keys to null. The stored role then picks the
        // host class the apikey is cast from: "STAFF" expects HomeActivity, any other value (null
        // included) expects ParentsHomeActivity, and any other host throws ClassCastException.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = sharedPreferences.getString("userid", null);
        role = sharedPreferences.getString("role", null);
        instituteid = sharedPreferences.getString("instituteid", null);
        language = sharedPreferences.getString("locale", "en_us");
        restapipath = sharedPreferences.getString("restapipath", null);

        //Restore the variables from Home activity
        if ("STAFF".equals(role))
            apikey = ((HomeActivity)getActivity()).apikey;
        else
            apikey = ((ParentsHomeActivity)getActivity()).apikey;

        LinearLayout linearLayoutLanguage = myFragmentView.findViewById(R.id.linearLayoutLanguage);
        linearLayoutLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SelectLanguageActivity.class);
                intent.putExtra("apikey", apikey);
                // The "source" extra of "home" tells SelectLanguageActivity where it was launched
                // from.
                intent.putExtra("source", "home");
                startActivity(intent);
            }
        });

        // Opens the PIN change screen with the same apikey.
        LinearLayout linearLayoutChangePIN = myFragmentView.findViewById(R.id.linearLayoutChangePIN);
        linearLayoutChangePIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ChangePINActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        // Opens the about screen, again carrying the apikey.
        LinearLayout linearLayoutAbout = myFragmentView.findViewById(R.id.linearLayoutAbout);
        linearLayoutAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        return myFragmentView;
    }
}
