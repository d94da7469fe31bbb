/*
 * Opens a payment page inside a WebView by posting the stored session values and a transaction id
 * from the intent to the fee payment endpoint. onCreate checks the session first and loads the
 * page only if it passes. Back, up and home each leave this screen and open a fee or home screen
 * chosen by the stored role, passing the apikey on.
 */
package com.zensalor.vbparents;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class PayOnlineActivity extends AppCompatActivity {
    String userid="",apikey="",instituteid,restapipath,role,transactionid;
    Intent inIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_online);

        setTitle(getString(R.string.feepaymenttitle));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inIntent=getIntent();

        apikey=inIntent.getStringExtra("apikey");
        transactionid=inIntent.getStringExtra("transactionid");

        //For Retrieving Data from Prefs - userid,role,instituteid,restapipath
        final SharedPreferences loginsession =getSharedPreferences("Login",MODE_PRIVATE);
        userid=loginsession.getString("userid",null);
        // role decides which screens open on leaving: "STAFF" selects the staff screens, and any
        // other value, or a missing role, selects the parent screens.
        role=loginsession.getString("role",null);
        instituteid=loginsession.getString("instituteid",null);
        restapipath=loginsession.getString("restapipath",null);

        // Without a stored userid or with a missing or empty apikey, the task is closed and login
        // is opened.
        if(userid==null || apikey==null || "".equals(apikey)) {
            CustomToast customToast = new CustomToast();
            customToast.showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            Intent intent = new Intent(PayOnlineActivity.this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        loadWebView();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void loadWebView(){

        WebView mWebView = (WebView) findViewById(R.id.webviewPay);

        final WebSettings webSettings = mWebView.getSettings();

        // JavaScript and DOM storage are on, letting the posted payment page run scripts and use
        // web storage.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        // Loads a blank page first, which the POST below then replaces.
        mWebView.loadUrl("about:blank");
        // The body is built as form fields joined with '&'. postUrl sends these bytes as a POST to
        // the endpoint.
        String datatopost="userid="+userid+"&apikey="+apikey+"&instituteid="+instituteid+
                "&transactionid="+transactionid;
        mWebView.postUrl(restapipath+"fees/payOnline_v1.php",datatopost.getBytes());

    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed already finishes this activity; the fee screen for the role is then
        // started with the apikey.
        super.onBackPressed();
        finish();
        Intent intent;
        if("STAFF".equals(role))
            intent = new Intent(PayOnlineActivity.this, FeePaymentActivity.class);
        else
            intent = new Intent(PayOnlineActivity.this, ParentsFeePaymentActivity.class);

        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // The intent variable declared here is also used by the action_home case, since
                // all cases of a switch share one scope.
                Intent intent;
                if("STAFF".equals(role))
                    intent = new Intent(PayOnlineActivity.this, FeePaymentActivity.class);
                else
                    intent = new Intent(PayOnlineActivity.this, ParentsFeePaymentActivity.class);

                intent.putExtra("apikey", apikey);
                startActivity(intent);
                return true;

            case R.id.action_home:
                finishAffinity();
                if("STAFF".equals(role))
                    intent = new Intent(PayOnlineActivity.this, HomeActivity.class);
                else
                    intent = new Intent(PayOnlineActivity.this, ParentsHomeActivity.class);

                intent.putExtra("apikey", apikey);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
