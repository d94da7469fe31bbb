/*
 * Shows the accounts saved in the "userlist" entry of the "Login" preferences as rows, so the user
 * can pick one to sign in again, remove one, or start a new login. onCreate parses the stored
 * array into arrUserlist and loadUsers builds one row per entry. removeUser edits that array,
 * saves it and rebuilds every row from it. Picking a row or the new-student action opens
 * LoginActivity and clears the task beneath it.
 */
package com.zensalor.vbparents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import org.json.JSONArray;

public class SelectUserActivity extends AppCompatActivity {
    /**
     * Holds objects with userid and username keys; loadUsers and removeUser both read it and
     * removeUser also changes it.
     */
    JSONArray arrUserlist;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user);
        setTitle(getString(R.string.selectusertitle));
        SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);

        try {
            // If no userlist is stored, getString returns null and this constructor throws. The
            // catch leaves arrUserlist null, the loop in loadUsers then throws inside its own try,
            // and no rows are shown.
            arrUserlist = new JSONArray(sharedpreferences.getString("userlist", null));
        }catch (Exception e){
            e.printStackTrace();
        }
        loadUsers();
    }

    public void loadUsers()
    {
        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.notosans);
        try {
           LinearLayout linearLayout_parent,linearLayoutUser;

           LinearLayout linearLayoutUserList = findViewById(R.id.linearLayoutUserList);
           for(int i =0;i<arrUserlist.length() ;i++)
           {
              String userid = arrUserlist.getJSONObject(i).getString("userid");
              String name =  arrUserlist.getJSONObject(i).getString("username");
              linearLayout_parent = new LinearLayout(this);
              linearLayout_parent.setLayoutParams(new LinearLayout.LayoutParams(
                     LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
              // weightSum 10 with a name weight of 9 and a button weight of 1 gives the name 90%
              // of the row width and the remove button 10%.
              linearLayout_parent.setWeightSum(10);
              linearLayout_parent.setOrientation(LinearLayout.HORIZONTAL);

              TextView textViewUsername = new TextView(getApplicationContext());
              LinearLayout.LayoutParams usernameParams = new LinearLayout.LayoutParams(
                      0,(int)getResources().getDimension(R.dimen.sub_menu_height),9);

              // Even rows use menualt2 and odd rows menualt1; the button cell below uses the same
              // pattern so each row has one colour.
              if(i % 2 == 0){
                  textViewUsername.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.menualt2));
              }else{
                  textViewUsername.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.menualt1));
              }
              textViewUsername.setLayoutParams(usernameParams);
              textViewUsername.setPadding((int)getResources().getDimension(R.dimen.sub_menu_vertical_spacing)*2, 0,
                      (int)getResources().getDimension(R.dimen.sub_menu_vertical_spacing)*2, 0);
              textViewUsername.setTypeface(typeface, Typeface.BOLD);
              textViewUsername.setText(name);
              textViewUsername.setTextColor(Color.BLACK);
              textViewUsername.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
              textViewUsername.setGravity(Gravity.CENTER_VERTICAL);
              // The tag holds the userid that handleUserClick forwards to the login screen.
              textViewUsername.setTag(userid);
              textViewUsername.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      handleUserClick(v);
                  }
              });


              RelativeLayout relativeLayoutButton = new RelativeLayout(this);
              LinearLayout.LayoutParams relativeLayoutButtonParams = new LinearLayout.LayoutParams(
                      0,LinearLayout.LayoutParams.MATCH_PARENT,1);
              relativeLayoutButton.setGravity(Gravity.CENTER);
              relativeLayoutButton.setLayoutParams(relativeLayoutButtonParams);

              if(i % 2 == 0){
                  relativeLayoutButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.menualt2));
              }else{
                  relativeLayoutButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.menualt1));
              }

              RelativeLayout.LayoutParams relativeLayoutButtonIconParams = new RelativeLayout.LayoutParams(
                      RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

              ImageButton imageButton = new ImageButton(this);
              imageButton.setLayoutParams(relativeLayoutButtonIconParams);
              imageButton.setBackgroundResource(R.drawable.ic_highlight_off_24dp);
              relativeLayoutButton.addView(imageButton);
              // pos is a final copy of i for the listeners. It stays correct because removeUser
              // rebuilds every row, so positions match array indices again after each removal.
              final int pos = i;
              // Both the cell and the icon call removeUser, so a tap on the icon or on the space
              // around it removes the row.
              relativeLayoutButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      removeUser(pos);
                  }
              });
              imageButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      removeUser(pos);
                  }
              });

              linearLayout_parent.addView(textViewUsername);
              linearLayout_parent.addView(relativeLayoutButton);
              linearLayoutUserList.addView(linearLayout_parent);
           }
        } catch (Exception e) {
          e.printStackTrace();
        }
    }

    public void handleUserClick(View v){
        // The tapped view must be a username TextView; its tag is passed to LoginActivity as the
        // userid extra before this task is cleared.
        String userid = ((TextView)v).getTag().toString();
        Intent intent = new Intent(SelectUserActivity.this,LoginActivity.class);
        intent.putExtra("userid",userid);
        startActivity(intent);
        finishAffinity();
    }

    public void removeUser(int pos){
        SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // When the last entry is being removed, the stored "userid" key is dropped too; for
        // example, a list of one becomes an empty array with no userid left.
        if(arrUserlist.length()==1){
            editor.remove("userid");
        }
        // Later entries shift down one index, so the row list must be rebuilt.
        arrUserlist.remove(pos);
        editor.putString("userlist", arrUserlist.toString());
        editor.commit();
        LinearLayout linearLayoutUserList = findViewById(R.id.linearLayoutUserList);
        // loadUsers only appends rows, so the old rows are cleared first to avoid showing them
        // twice.
        linearLayoutUserList.removeAllViews();
        loadUsers();
    }

    /**
     * Opens the login screen for an account not on the list, passing an empty userid extra, and
     * clears this task.
     */
    public void onLoginWithNewStudent(View v){
        Intent intent = new Intent(SelectUserActivity.this,LoginActivity.class);
        intent.putExtra("userid","");
        startActivity(intent);
        finishAffinity();
    }
}
