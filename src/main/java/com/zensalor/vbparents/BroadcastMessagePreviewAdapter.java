/*
 * Binds the six parallel string lists from the preview screen into rows showing date, medium,
 * standard, division and preview text. Tapping a row opens ViewBroadcastMessageActivity for that
 * row's broadcastmessageid, passing the apikey along. The lists are kept by reference, not copied,
 * and the row count comes from the id list, so the other five must be at least as long. Each bind
 * reapplies the locale stored in "Login" preferences to the context's resources before it reads
 * any label.
 */
package com.zensalor.vbparents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

public class BroadcastMessagePreviewAdapter extends RecyclerView.Adapter<BroadcastMessagePreviewAdapter.ViewHolder> {
    /**
     * These initial empty lists are replaced by the constructor's arguments.
     */
    private ArrayList<String> mBroadcastMessageID = new ArrayList<>();
    private ArrayList<String> mBroadcastMessageDate = new ArrayList<>();
    private ArrayList<String> mMedium = new ArrayList<>();
    private ArrayList<String> mStandard = new ArrayList<>();
    private ArrayList<String> mDivision = new ArrayList<>();
    private ArrayList<String> mMessageBodyPreview = new ArrayList<>();
    /**
     * Used for preferences, string resources and starting the detail activity. The preview screen
     * passes the application context here.
     */
    private Context mContext;
    private String apikey;



    /**
     * Arguments are positional: the sixth, mMessagePreviewBody, fills mMessageBodyPreview, so
     * swapping any two lists silently swaps the columns shown.
     */
    public BroadcastMessagePreviewAdapter(ArrayList<String> mBroadcastMessageID, ArrayList<String> mBroadcastMessageDate, ArrayList<String> mMedium, ArrayList<String> mStandard, ArrayList<String> mDivision, ArrayList<String> mMessagePreviewBody,Context mContext, String apikey) {
        this.mBroadcastMessageID = mBroadcastMessageID;
        this.mBroadcastMessageDate = mBroadcastMessageDate;
        this.mMedium = mMedium;
        this.mStandard = mStandard;
        this.mDivision = mDivision;
        this.mMessageBodyPreview=mMessagePreviewBody;
        this.mContext = mContext;
        this.apikey=apikey;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_broadcastmessage_preview,parent,false);
        ViewHolder holder=new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // A final copy lets the click listener read the position. Each rebind of a recycled holder
        // installs a new listener, so pos always matches the row currently shown.
        final int pos=position;

        //Apply the locale saved in shared preferences //////////////////////////////////////////////////////////////////
        SharedPreferences mySharedPreferences=mContext.getSharedPreferences("Login", Activity.MODE_PRIVATE);
        // Defaults to "en_us". Replacing '_' with '-' gives "en-us", which forLanguageTag reads as
        // language en, region US.
        String localeType=mySharedPreferences.getString("locale","en_us");

        Locale locale = Locale.forLanguageTag(localeType.replace('_', '-'));
        Configuration config = mContext.getResources().getConfiguration();
        config.setLocale(locale);
        // Changes the shared resources' configuration before the getString calls below, so labels
        // come out in the stored locale.
        mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////


        holder.txtViewMessageDate.setText(mContext.getResources().getString(R.string.senton,mBroadcastMessageDate.get(position)));
        // Builds label plus ": " plus value; for example a label "Medium" and a value "X" give
        // "Medium: X".
        holder.txtViewMedium.setText(mContext.getResources().getString(R.string.medium)+": "+mMedium.get(position));
        holder.txtViewStandard.setText(mContext.getResources().getString(R.string.standard)+": "+mStandard.get(position));
        holder.txtViewDivision.setText(mContext.getResources().getString(R.string.division)+": "+mDivision.get(position));
        holder.txtViewMessageBodyPreview.setText(mMessageBodyPreview.get(position));

        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i=new Intent(mContext,ViewBroadcastMessageActivity.class);
                // Required because mContext is not an activity context, so the start must create a
                // new task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("broadcastmessageid",mBroadcastMessageID.get(pos));
                i.putExtra("apikey",apikey);
                mContext.startActivity(i);
            }
        });



    }

    @Override
    public int getItemCount() {

        // Only the id list sets the row count; each bound row then reads the same index from all
        // six lists.
        return mBroadcastMessageID.size();
    }

    /**
     * Looks up the row's views once when the row is inflated, so binding only sets their text and
     * the click listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtViewMessageDate;
        TextView txtViewMedium;
        TextView txtViewStandard;
        TextView txtViewDivision;
        TextView txtViewMessageBodyPreview;
        LinearLayout parentLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            parentLayout=itemView.findViewById(R.id.parentLayout);
            txtViewMessageDate=itemView.findViewById(R.id.txtViewMessageDate);
            txtViewMedium=itemView.findViewById(R.id.txtViewMedium);
            txtViewStandard=itemView.findViewById(R.id.txtViewStandard);
            txtViewDivision=itemView.findViewById(R.id.txtViewDivision);
            txtViewMessageBodyPreview=itemView.findViewById(R.id.txtViewMessageBodyPreview);
        }
    }
}
