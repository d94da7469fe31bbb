package com.zensalor.vbparents;

import android.annotation.SuppressLint;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * One row per chat partner. Index i in the four lists refers to the same partner. The lists are
 * the activity's own objects, which it clears and refills.
 */
public class ChatPreviewAdapter extends RecyclerView.Adapter<ChatPreviewAdapter.ViewHolder> {

    //Adapter Variables
    private Context mContext;

    //Recycle View Variables
    private ArrayList<String> mMessageChateeID = new ArrayList<>();
    private ArrayList<String> mMessageChatee = new ArrayList<>();
    private ArrayList<String> mMessageChateeType = new ArrayList<>();
    private ArrayList<String> mMessageUnReadCount = new ArrayList<>();

    //User session variables
    private String apikey, instituteid, role;
    private String imagespath;

    public ChatPreviewAdapter(Context context, String ApiKey, ArrayList<String> msgChateeID, ArrayList<String> msgChatee, ArrayList<String> msgChateeType, ArrayList<String> msgUnReadCount) {
        mMessageChateeID = msgChateeID;
        mMessageChatee = msgChatee;
        mMessageChateeType = msgChateeType;
        mMessageUnReadCount = msgUnReadCount;

        mContext = context;
        apikey = ApiKey;

        SharedPreferences sharedPreferences = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        instituteid = sharedPreferences.getString("instituteid", null);
        imagespath = sharedPreferences.getString("imagespath", null);
        // instituteid, imagespath and role are read once, when the adapter is built.
        role = sharedPreferences.getString("role",null);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat_preview, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        holder.txtViewChateeName.setText(mMessageChatee.get(position));

        //UnReadCount Display
        if(mMessageUnReadCount.get(position).equals("0")) {
            holder.txtViewChateeName.setText(mMessageChatee.get(position));
        }
        else {
            // Rows with unread messages show the count after the name, for example "Name (3)", on
            // a highlighted background.
            holder.txtViewChateeName.setText(mMessageChatee.get(position)+" ("+mMessageUnReadCount.get(position)+")");
            holder.parentLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            holder.txtViewChateeName.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        }

        //LOAD IMAGE
        RequestOptions requestOptions = new RequestOptions();
        requestOptions = requestOptions.placeholder(R.drawable.ic_account_circle_black_100dp);
        requestOptions = requestOptions.error(R.drawable.ic_account_circle_black_100dp);

        // DiskCacheStrategy.NONE means a changed picture at the same URL is not served from disk
        // cache. Chat images in ChatAdapter use ALL instead.
        Glide.with(mContext)
                .load(imagespath + instituteid + "/" + mMessageChateeID.get(position))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .apply(requestOptions)
                .into(holder.circleImageViewDP);

        //FOR STUDENT PROFILE VIEW
        if(mMessageChateeType.get(position).equals("S")) {
            // Type "S" opens student details. Every other type is treated as staff.
            holder.circleImageViewDP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, StudentDetailsActivity.class);
                    // The context passed in is the application context, so starting an activity
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("studentid", mMessageChateeID.get(position));
                    intent.putExtra("studentname", mMessageChatee.get(position));
                    intent.putExtra("apikey", apikey);
                    mContext.startActivity(intent);
                }
            });
        }
        //FOR STAFF PROFILE VIEW
        else {
            holder.circleImageViewDP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    // role is read once in the constructor and chooses the staff or parent version
                    // of the teacher screen.
                    if("STAFF".equals(role)) {
                        intent = new Intent(mContext, TeacherDetailsActivity.class);
                    }
                    else {
                        intent = new Intent(mContext, ParentsTeacherDetailsActivity.class);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("teacherid", mMessageChateeID.get(position));
                    intent.putExtra("teachername", mMessageChatee.get(position));
                    intent.putExtra("apikey", apikey);
                    mContext.startActivity(intent);
                }
            });
        }

        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the unread highlight on this row before opening the chat. The clicked
                // view's parent must be a LinearLayout that holds the name TextView.
                view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                LinearLayout linearLayout = (LinearLayout) view.getParent();

                //Recycle View Text Color Change
                TextView txtViewChatee = linearLayout.findViewById(R.id.txtViewChateeName);
                txtViewChatee.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlack));

                Intent intent = new Intent(mContext, ChatActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("chateeid", mMessageChateeID.get(position));
                intent.putExtra("chateename", mMessageChatee.get(position));
                intent.putExtra("apikey", apikey);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from the ID list. The name, type and unread lists must be at least this
        // long.
        return mMessageChateeID.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView circleImageViewDP;
        TextView txtViewChateeName;
        LinearLayout parentLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.parentLayout);
            txtViewChateeName = (TextView) itemView.findViewById(R.id.txtViewChateeName);
            circleImageViewDP = (CircleImageView) itemView.findViewById(R.id.circleImageViewDP);
        }
    }
}
