/*
 * Shows one row per house-point record, taking each field from seven parallel string lists at the
 * same index. The lists are kept as the caller's own objects, not copies, and the row count comes
 * from the date list. Binding puts the texts in the row and picks a negative or positive
 * background for the points from their sign. Tapping the student opens student details. Tapping
 * the teacher opens a staff or a parents teacher screen, chosen by the role read from the "Login"
 * preferences when the adapter is built.
 */
package com.zensalor.vbparents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class HousePointsAdapter extends RecyclerView.Adapter<HousePointsAdapter.ViewHolder> {

    /**
     * Parallel lists: index i of every list describes the same record, so all must hold at least
     * as many entries as mDateTime.
     */
    private ArrayList<String> mDateTime = new ArrayList<>();
    private ArrayList<String> mStudentName = new ArrayList<>();
    private ArrayList<String> mStudentId = new ArrayList<>();
    private ArrayList<String> mTeacherName = new ArrayList<>();
    private ArrayList<String> mTeacherId = new ArrayList<>();
    private ArrayList<String> mPoints = new ArrayList<>();
    private ArrayList<String> mDescription = new ArrayList<>();
    private Context mContext;
    private String apikey,role;

    /**
     * The role is read once here, so a role change in preferences is only seen by a newly built
     * adapter.
     */
    public HousePointsAdapter(Context context,String apikey,ArrayList<String> mDateTime, ArrayList<String> mStudentName, ArrayList<String> mStudentId, ArrayList<String> mTeacherName, ArrayList<String> mTeacherId, ArrayList<String> mPoints, ArrayList<String> mDescription) {
        this.mDateTime = mDateTime;
        this.mStudentName = mStudentName;
        this.mStudentId = mStudentId;
        this.mTeacherName = mTeacherName;
        this.mTeacherId = mTeacherId;
        this.mPoints = mPoints;
        this.mDescription = mDescription;
        this.mContext = context;
        this.apikey=apikey;
        SharedPreferences prefs=mContext.getSharedPreferences("Login",Context.MODE_PRIVATE);
        role=prefs.getString("role",null);
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_house_points, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        holder.txtViewDateTime.setText(mDateTime.get(position));
        holder.txtViewStudent.setText(mStudentName.get(position));
        holder.txtViewTeacher.setText(mTeacherName.get(position));
        holder.txtViewPoints.setText(mPoints.get(position));
        holder.txtViewDescription.setText(mDescription.get(position));

        // Points are parsed as an int only to pick the style: "-3" gives the negative background,
        // while "0" and "5" give the positive one; a non-integer string throws
        // NumberFormatException during binding.
        if(Integer.parseInt(mPoints.get(position))<0){
            holder.txtViewPoints.setBackground(ContextCompat.getDrawable(mContext,R.drawable.style_textview_housepoints_negative));
        }else {
            holder.txtViewPoints.setBackground(ContextCompat.getDrawable(mContext,R.drawable.style_textview_housepoints_positive));
        }
        holder.txtViewStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext,StudentDetailsActivity.class);
                // The context may be the application context rather than an activity, and Android
                // requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("studentid",mStudentId.get(position));
                intent.putExtra("studentname",mStudentName.get(position));
                intent.putExtra("apikey",apikey);
                mContext.startActivity(intent);
            }
        });

        holder.txtViewTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;
                // Only the exact string "STAFF" opens the staff screen; any other role, including
                // null, opens the parents screen.
                if("STAFF".equals(role)) {
                    intent = new Intent(mContext, TeacherDetailsActivity.class);
                }else{
                    intent = new Intent(mContext, ParentsTeacherDetailsActivity.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("teacherid",mTeacherId.get(position));
                intent.putExtra("teachername",mTeacherName.get(position));
                intent.putExtra("apikey",apikey);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from mDateTime alone, so a shorter sibling list would throw
        // IndexOutOfBoundsException in onBindViewHolder.
        return mDateTime.size();
    }

    /**
     * Looks up the row's child views once per holder so binding reuses them instead of searching
     * the layout each time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtViewDateTime,txtViewStudent,txtViewPoints,txtViewDescription,txtViewTeacher;
        LinearLayout parentLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            parentLayout=itemView.findViewById(R.id.parentLayout);
            txtViewDateTime = itemView.findViewById(R.id.txtViewDateTime);
            txtViewStudent = itemView.findViewById(R.id.txtViewStudent);
            txtViewPoints = itemView.findViewById(R.id.txtViewPoints);
            txtViewTeacher = itemView.findViewById(R.id.txtViewTeacher);
            txtViewDescription = itemView.findViewById(R.id.txtViewDescription);

        }
    }


}
