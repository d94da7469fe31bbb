/*
 * Shows a single fee receipt, fetched from the server, inside a WebView and lets the user print
 * it. onCreate takes the api key and receipt number from the launching intent and the user, role,
 * institute and server base path from the "Login" preferences. Before loading anything it requires
 * this activity's simple class name among the "configvalue" entries of the stored access list. The
 * WebView itself POSTs the form fields to the receipt endpoint, and onPrint passes that same
 * WebView to the system print service.
 */
package com.zensalor.vbparents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeeReceiptActivity extends AppCompatActivity {
    /**
     * userid, apikey and instituteid become POST fields for the receipt request; role only decides
     * which home screen the title bar home action opens.
     */
    String userid="",role,restapipath,apikey="";
    String instituteid, receiptno="";
    WebView webviewFeeReceipt;
    Intent inIntent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_receipt);
        setTitle(getString(R.string.feepaymenttitle));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        inIntent=getIntent();
        apikey=inIntent.getStringExtra("apikey");
        receiptno=inIntent.getStringExtra("receiptno");
        final SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);

        userid = sharedPreferences.getString("userid", null);
        role = sharedPreferences.getString("role", null);
        instituteid=sharedPreferences.getString("instituteid",null);
        restapipath=sharedPreferences.getString("restapipath",null);

        try
        {
            List<String> accessible = new ArrayList<String>();

            // Any parse failure here, or an entry without "configvalue", throws into the catch
            // below, which closes the screen as not authorized.
            JSONArray activityaccesslist = new JSONArray(sharedPreferences.getString("activityaccesslist", null));

            for (int i=0; i< activityaccesslist.length(); i++)
            {
                JSONObject c = activityaccesslist.getJSONObject(i);
                String activity=c.getString("configvalue");
                accessible.add(activity);
            }
            // Access is matched on the exact simple class name, so an entry whose configvalue is
            // "FeeReceiptActivity" grants entry and renaming the class would lock it out.
            if(!accessible.contains(this.getClass().getSimpleName()))
            {
                new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
                return;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
            return;
        }

        webviewFeeReceipt=(WebView)findViewById(R.id.webviewFeeReceipt);
        final String feereceiptpath=restapipath+"fees/getFeeReceipt_v1.php";
        // Values are joined exactly as held; for example userid "12", apikey "k", instituteid "3",
        // receiptno "R5" give "userid=12&apikey=k&instituteid=3&receiptno=R5".
        String postData="userid="+userid+"&apikey="+apikey+"&instituteid="+instituteid+"&receiptno="+receiptno;
        // postUrl sends these bytes as the body of a POST, encoded with the platform default
        // charset.
        webviewFeeReceipt.postUrl(feereceiptpath,postData.getBytes());
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webviewFeeReceipt.getSettings().setBuiltInZoomControls(true);
        webviewFeeReceipt.getSettings().setDisplayZoomControls(false);

    }
    /**
     * Takes a View so it can serve as a click handler; it depends on onCreate having found
     * webviewFeeReceipt. The job name is the app name followed directly by "Document", with no
     * space.
     */
    public void onPrint(View view)
    {
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter = null;

        String jobName = getString(R.string.app_name) + "Document";


        // Below KitKat the tap does nothing and no message is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Get a print adapter instance
            printAdapter = webviewFeeReceipt.createPrintDocumentAdapter();

            // Create a print job with name and adapter instance
            printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater=getMenuInflater();
        menuInflater.inflate(R.menu.titlebar_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.action_home:
                // Clearing the task first means Back from the home screen cannot return here;
                // after break the item still goes to the superclass.
                finishAffinity();

                Intent intent=null;

                // Only the exact string "STAFF" opens HomeActivity; any other role, null included,
                // opens ParentsHomeActivity.
                if("STAFF".equals(role))
                    intent = new Intent(this,HomeActivity.class);
                else
                    intent = new Intent(this,ParentsHomeActivity.class);

                intent.putExtra("apikey",apikey);
                startActivity(intent);
                break;
            // The action bar up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
