/*
 * Lets the user choose English, Marathi or Hindi, stores the choice as a locale code under
 * "locale" in the "Login" preferences, applies it to the app's resources, and restarts at a screen
 * that depends on where this one was opened from. When the "source" extra is "home", it also needs
 * a stored userid and an apikey extra, shows an up arrow and a home menu item, and returns to the
 * home screen for the stored role. Any other source returns to the login screen.
 */
package com.zensalor.vbparents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class SelectLanguageActivity extends AppCompatActivity {

    Intent inIntent;
    private Locale locale;
    /**
     * source decides whether the session check runs, whether the menu is shown, and where
     * saveAndClose goes next.
     */
    String userid="",apikey="",role,source="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_language);
        setTitle(getString(R.string.selectlanguagetitle));

        inIntent = getIntent();
        source = inIntent.getStringExtra("source");

        if(source.equals("home")){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            apikey =inIntent.getStringExtra("apikey");

            SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            // For the home path, userid and role come from the "Login" preferences and apikey
            // comes from the intent extra.
            userid = sharedpreferences.getString("userid",null);
            role = sharedpreferences.getString("role",null);

            if( userid == null || apikey == null || "".equals(apikey)){
                CustomToast toast = new CustomToast();
                toast.showToast(getApplicationContext(), getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                finishAffinity();
                startActivity(new Intent(SelectLanguageActivity.this,LoginActivity.class));
                return;
            }
        }
    }

    /**
     * Stores "en_us" and applies Locale en-US. onMarathi and onHindi follow the same steps with
     * "mr" and "hi".
     */
    public void onEnglish(View v)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("locale", "en_us");
        locale = new Locale("en", "US");
        editor.commit();

        // Updating the base context's resources configuration makes later string lookups resolve
        // in the chosen language.
        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
        recreate();
        saveAndClose();
    }

    public void onMarathi(View v)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("locale", "mr");
        locale = new Locale("mr");
        editor.commit();

        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
        recreate();
        saveAndClose();
    }

    public void onHindi(View v)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("locale", "hi");
        locale = new Locale("hi");
        editor.commit();

        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
        recreate();
        saveAndClose();
    }

    /**
     * Clears the task, then starts the next screen. Role "STAFF" goes to HomeActivity; any other
     * role, including a null one, goes to ParentsHomeActivity, and the apikey is passed along. Any
     * other source goes to LoginActivity.
     */
    public void saveAndClose(){
        Intent intent;
        finishAffinity();
        if(source.equals("home")){
            if("STAFF".equals(role)){
                intent = new Intent(SelectLanguageActivity.this, HomeActivity.class);
            }else{
                intent = new Intent(SelectLanguageActivity.this, ParentsHomeActivity.class);
            }
            intent.putExtra("apikey", apikey);
        }else{
            intent = new Intent(SelectLanguageActivity.this, LoginActivity.class);
        }

        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(source.equals("home")){
            // The home menu item only makes sense when a session exists, so it is added only for
            // the home source.
            getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent homeIntent;
        int id = item.getItemId();
        if (id == android.R.id.home){
            finish();
            return true;
        }else if(id == R.id.action_home){
            finishAffinity();
            if("STAFF".equals(role)){
                homeIntent = new Intent(SelectLanguageActivity.this, HomeActivity.class);
            }else{
                homeIntent = new Intent(SelectLanguageActivity.this, ParentsHomeActivity.class);
            }
            homeIntent.putExtra("apikey", apikey);
            startActivity(homeIntent);
        }
        return super.onOptionsItemSelected(item);
    }

}
