/*
 * Shows an upgrade prompt built from the launching intent's extras and offers two choices.
 * onCreate copies every extra into fields; "kill" in versioncheckaction hides the postpone button
 * and shows the error text, while any other value shows a warning containing lastupgradedate.
 * onUpgradeNow opens the app's store listing, and onUpgradeLater uses action and role to pick the
 * next screen, forwards apikey and userid, and closes this one.
 */
package com.zensalor.vbparents;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class AppUpgradeActivity extends AppCompatActivity {

    String userid = "";
    String apikey = "";
    String role = "";
    String versioncheckaction = "";
    String lastupgradedate = "";
    String changelog, action;
    Intent inIntent, outIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_upgrade);
        setTitle(getString(R.string.upgradenow));

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        userid = inIntent.getStringExtra("userid");
        role = inIntent.getStringExtra("role");
        versioncheckaction = inIntent.getStringExtra("versioncheckaction");
        lastupgradedate = inIntent.getStringExtra("lastupgradedate");
        changelog = inIntent.getStringExtra("changelog");
        action = inIntent.getStringExtra("action");

        TextView textView = (TextView) findViewById(R.id.txtViewUpgradeMessage);
        TextView txtViewChangeLog = (TextView) findViewById(R.id.txtViewChangeLog);

        // A forced upgrade cannot be postponed
        if (versioncheckaction.equals("kill")) {
            textView.setText(getString(R.string.upgradeerror));
            Button buttonUpgradeLater = (Button) findViewById(R.id.buttonUpgradeLater);
            buttonUpgradeLater.setVisibility(View.GONE);
        } else {
            // lastupgradedate fills the format argument of the upgradewarning string.
            textView.setText(getString(R.string.upgradewarning, lastupgradedate));
        }

        txtViewChangeLog.setText(changelog);

    }

    public void onUpgradeNow(View view) {
        try {
            // The market: scheme needs an installed store app to handle it; without one
            // startActivity throws ActivityNotFoundException and the https page of the same
            // listing opens in a browser instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zensalor.vbparents")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zensalor.vbparents")));
        }
    }

    public void onUpgradeLater(View view) {

        // "HomeActivity" chooses a home screen by role: "STAFF" goes to HomeActivity, "STUDENT" to
        // ParentsHomeActivity, and any other role shows the not-authorized toast and stays here.
        if (action.equals("HomeActivity")) {
            if ("STAFF".equals(role)) {
                outIntent = new Intent(this, HomeActivity.class);
            } else if (role.equals("STUDENT")) {
                outIntent = new Intent(this, ParentsHomeActivity.class);
            } else {
                new CustomToast().showToast(getApplicationContext(), getString(R.string.notauthorized), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
                return;
            }
        } else if (action.equals("SelectInstituteActivity")) {
            outIntent = new Intent(this, SelectInstituteActivity.class);
        }

        outIntent.putExtra("apikey", apikey);
        outIntent.putExtra("userid", userid);
        startActivity(outIntent);
        // Finishing removes the prompt from the back stack, so Back from the next screen does not
        // return to it.
        finish();
    }

}
