/*
 * Inflates the admin menu screen and wires two of its rows to other screens. onCreateView reads
 * the saved login values, takes the session API key from whichever host activity the stored role
 * implies, and gives each row a click listener that starts its screen with that key as the
 * "apikey" extra. The key is held in a field, so both listeners send the value set during this
 * view creation.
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminFragment extends Fragment {

    View myFragmentView;
    String apikey = "";
    String userid = "";
    String role, instituteid;
    String language = "";
    String restapipath;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        myFragmentView = inflater.inflate(R.layout.fragment_admin, container, false);
        SharedPreferences pref1 = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = pref1.getString("userid", null);
        role = pref1.getString("role", null);
        instituteid = pref1.getString("instituteid", null);
        // Falls back to "en_us" when no locale was saved at login.
        language = pref1.getString("locale", "en_us");
        restapipath = pref1.getString("restapipath", null);

        // A missing or malformed access list throws inside this block; the exception is only
        // printed and view creation goes on.
        try {
            ArrayList<String> activityaccesslist = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(pref1.getString("activityaccesslist", null));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String string = jsonObject.getString("configvalue");
                activityaccesslist.add(string);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The host must match the role: "STAFF" expects HomeActivity, and any other role, null
        // included, expects ParentsHomeActivity; a host of the other type makes the cast throw
        // ClassCastException.
        if ("STAFF".equals(role)) {
            apikey = ((HomeActivity) getActivity()).apikey;
        } else {
            apikey = ((ParentsHomeActivity) getActivity()).apikey;
        }

        LinearLayout linearLayoutUnLockUserID = (LinearLayout) myFragmentView.findViewById(R.id.linearLayoutUnLockUserID);
        linearLayoutUnLockUserID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity() is read when the row is tapped, so the intent is built against the
                // host attached at that moment.
                Intent intent = new Intent(getActivity(), UnlockUserIdMenuActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutHolidays = (LinearLayout) myFragmentView.findViewById(R.id.linearLayoutHolidays);
        linearLayoutHolidays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HolidayCalendarMenuActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
            }
        });

        return myFragmentView;
    }

}
