package com.zensalor.vbparents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app name and the version of this build. Reached from the Settings tab of both roles.
 */
public class AboutActivity extends AppCompatActivity {

    Intent inIntent, outIntent;
    String userid = "", apikey = "", role;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(getString(R.string.abouttitle));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");

        SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid = sharedPreferences.getString("userid", null);
        role = sharedPreferences.getString("role", null);

        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            finishAffinity();
            outIntent = new Intent(AboutActivity.this, LoginActivity.class);
            startActivity(outIntent);
            return;
        }

        ((TextView) findViewById(R.id.txtViewAppName)).setText(getString(R.string.app_name));
        ((TextView) findViewById(R.id.txtViewVersion)).setText(getString(R.string.appversion, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
                if ("STAFF".equals(role)) {
                    outIntent = new Intent(AboutActivity.this, HomeActivity.class);
                } else {
                    outIntent = new Intent(AboutActivity.this, ParentsHomeActivity.class);
                }
                outIntent.putExtra("apikey", apikey);
                startActivity(outIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
