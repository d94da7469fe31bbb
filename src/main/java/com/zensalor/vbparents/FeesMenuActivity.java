/*
 * Menu screen for fee management that forwards the api key to each fee screen it opens. onCreate
 * sends the user to login when there is no stored userid or no api key. It closes as not
 * authorized unless the stored access list names this class. Each button handler starts its target
 * screen with the same apikey extra. Adding and removing fees and taking a fee payment both open
 * SearchStudentsActivity, told apart only by the "searchtype" extra.
 */
package com.zensalor.vbparents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeesMenuActivity extends AppCompatActivity {
    /**
     * Only userid's presence is used, for the session check; apikey is read once and forwarded
     * unchanged to every screen started here.
     */
    String userid="";
    String apikey="";
    Intent inIntent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fees_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.feemanagementmenutitle));
        inIntent=getIntent();
        apikey=inIntent.getStringExtra("apikey");
        final SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        userid=sharedPreferences.getString("userid",null);
        // The session counts as invalid when no userid is stored or the apikey passed in is missing
        // or empty. The user is then sent to login with the task cleared.
        if(userid==null || apikey==null || "".equals(apikey))
        {
            new CustomToast().showToast(getApplicationContext(),getString(R.string.invalidsession),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finishAffinity();
            startActivity(new Intent(this,LoginActivity.class));
            return;
        }

        try
        {
            List<String> accessible = new ArrayList<String>();

            // A malformed list, or an entry without "configvalue", throws into the catch, which
            // shows not authorized and closes the screen.
            JSONArray activityaccesslist = new JSONArray(sharedPreferences.getString("activityaccesslist", null));

            for (int i=0; i< activityaccesslist.length(); i++)
            {
                JSONObject c = activityaccesslist.getJSONObject(i);
                String activity=c.getString("configvalue");
                accessible.add(activity);
            }
            // Entry needs a configvalue equal to "FeesMenuActivity". finish() only schedules the
            // close, and nothing follows the try, so onCreate ends either way.
            if(!accessible.contains(this.getClass().getSimpleName()))
            {
                new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
                finish();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            new CustomToast().showToast(getApplicationContext(),getString(R.string.notauthorized),GlobalConstants.TOAST_MESSAGE_TYPE_ERROR,Toast.LENGTH_LONG,Gravity.CENTER);
            finish();
        }
    }
    /**
     * The searchtype value tells the shared search screen to run the add or remove fees flow; it
     * must match a value that screen recognises.
     */
    public void onAddRemoveFees(View view)
    {
        Intent intent = new Intent(this, SearchStudentsActivity.class);

        intent.putExtra("apikey",apikey);
        intent.putExtra("searchtype","searchtypestudentaddremovefees");
        startActivity(intent);
    }
    /**
     * Same search screen as onAddRemoveFees, but this searchtype selects the fee payment flow.
     */
    public void onFeePayment(View view)
    {
        Intent intent = new Intent(this, SearchStudentsActivity.class);

        intent.putExtra("apikey",apikey);
        intent.putExtra("searchtype","searchtypestudentfeepayment");
        startActivity(intent);
    }
    public void onFeeDefaulters(View view)
    {

        Intent intent = new Intent(this, UnpaidFeesActivity.class);

        intent.putExtra("apikey",apikey);
        startActivity(intent);
    }
    public void onAddFeeForClass(View view)
    {
        Intent intent = new Intent(this, AddFeeForClassActivity.class);

        intent.putExtra("apikey",apikey);
        startActivity(intent);
    }
    public void onFeeTypes(View view)
    {
        Intent intent = new Intent(this, FeeTypesActivity.class);

        intent.putExtra("apikey",apikey);
        startActivity(intent);
    }
    public void onApproveRejectPayment(View view)
    {
        Intent intent = new Intent(this, ApproveRejectPaymentsActivity.class);

        intent.putExtra("apikey",apikey);
        startActivity(intent);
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
            // Always returns to HomeActivity, whatever the role; clearing the task first keeps
            // Back from reopening this menu, and after break the item still reaches the
            // superclass.
            case R.id.action_home:
                finishAffinity();
                Intent intent = new Intent(this, HomeActivity.class);

                intent.putExtra("apikey",apikey);
                startActivity(intent);
                break;
            // The up arrow just closes the menu.
            case android.R.id.home:
                this.finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
}
