/*
 * Attendance menu that only launches other screens. onCreate takes the API key from the intent and
 * the user id from the "Login" preferences, and if either is missing or the key is empty it sends
 * the user back to login. Each on* handler starts one attendance screen and passes the key as
 * "apikey"; the title bar menu either closes this screen or clears the task and reopens
 * HomeActivity.
 */
package com.zensalor.vbparents;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class AttendanceMenuActivity extends AppCompatActivity {

    String userid = "";
    String apikey = "";
    Intent inIntent, outIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_menu);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.attendancemenutitle));


        inIntent = getIntent();
        apikey = inIntent.getStringExtra("apikey");
        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
        userid = pref.getString("userid", null);

        // An empty apikey is rejected as well as a null one, but only null is checked for userid,
        // so an empty saved id passes.
        if (userid == null || apikey == null || "".equals(apikey)) {
            new CustomToast().showToast(getApplicationContext(), getString(R.string.invalidsession), GlobalConstants.TOAST_MESSAGE_TYPE_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
            // finishAffinity closes this activity and those below it in the same task before login
            // starts, so Back cannot reach a screen of the expired session; the return ends
            // onCreate here.
            finishAffinity();
            Intent restart = new Intent(this, LoginActivity.class);
            startActivity(restart);
            return;
        }

    }

    public void onScanAttendance(View view) {
        Intent intent = new Intent(this, ScanIDCardActivity.class);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }

    public void onAttendanceCorrection(View view) {
        Intent intent = new Intent(this, ViewModifyAttendanceActivity.class);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }

    public void onAttendanceReports(View view) {
        Intent intent = new Intent(this, AttendanceReportsActivity.class);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }

    public void onDailyAttendanceReport(View view) {
        Intent intent = new Intent(this, DailyAttendanceReportActivity.class);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }

    public void onStudentAttendance(View view) {
        Intent intent = new Intent(this, SearchStudentsActivity.class);
        intent.putExtra("apikey", apikey);
        // The searchtype extra tells SearchStudentsActivity which search this is; this menu sends
        // searchtypestudentattendance.
        intent.putExtra("searchtype", "searchtypestudentattendance");
        startActivity(intent);
    }

    public void onRollCallAttendance(View view) {
        Intent intent = new Intent(this, RollCallAttendanceActivity.class);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }

    public void onQRCodeAttendance(View view) {
        Intent intent = new Intent(this, QRCodeAttendanceActivity.class);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }

    public void onLockUnlockAttendance(View view) {
        Intent intent = new Intent(this, LockUnlockAttendanceActivity.class);
        intent.putExtra("apikey", apikey);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow just finishes, returning to whatever screen launched this one rather
            // than starting a parent.
            finish();
            return true;
        }else if (id == R.id.action_home) {
            // The home item always opens HomeActivity, whatever the role, after clearing the task;
            // it then falls through, so the result of the superclass handler is returned.
            finishAffinity();
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("apikey", apikey);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

}
