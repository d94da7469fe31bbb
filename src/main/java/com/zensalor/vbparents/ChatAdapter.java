/*
 * Shows a chat conversation in a RecyclerView from six parallel string lists, one entry per
 * message, and picks a text or image row layout for each position from the type list. The
 * constructor keeps the caller's list objects and reads the institute id and image base path from
 * the "Login" shared preferences, which onBindViewHolder joins with the message id to build each
 * image URL. A message whose recipient equals the user id is aligned to the start with its read
 * mark hidden. Other messages are aligned to the end and show the mark when their read flag is
 * "Y". Tapping an image opens ViewPhotoActivity with the message id and api key.
 */
package com.zensalor.vbparents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //Adapter Variables
    private Context mContext;

    //Recycle View Variables
    private ArrayList<String> mMessageID = new ArrayList<>();
    /**
     * Parallel lists indexed by adapter position. The constructor replaces these empty lists with
     * the caller's own lists, so entry i of every list describes the same message.
     */
    private ArrayList<String> mMessageDateTime = new ArrayList<>();
    private ArrayList<String> mMessageBody = new ArrayList<>();
    private ArrayList<String> mMessageRecipient = new ArrayList<>();
    private ArrayList<String> mMessageType = new ArrayList<>();
    private ArrayList<String> mMessageRead = new ArrayList<>();

    //User session variables
    private String userid, apikey, instituteid;
    /**
     * Null when the preference is missing, and Java string concatenation then puts the text "null"
     * at the front of every image URL.
     */
    private String imagespath;

    /**
     * View type codes: getItemViewType returns them, and onCreateViewHolder uses them to choose
     * the row layout and holder class.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 2;

    public ChatAdapter(Context context, String userId, String ApiKey, ArrayList<String> msgID, ArrayList<String> msgDateTime, ArrayList<String> msgBody, ArrayList<String> msgRecipient,
                       ArrayList<String> msgType, ArrayList<String> msgRead) {
        mMessageID = msgID;
        mMessageDateTime = msgDateTime;
        mMessageBody = msgBody;
        mMessageRecipient = msgRecipient;
        mMessageType = msgType;
        mMessageRead = msgRead;

        mContext = context;
        userid = userId;
        apikey = ApiKey;

        // Institute id and image path come from the saved login session rather than from the
        // parameters; each is null when not stored.
        SharedPreferences sharedPreferences = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        instituteid = sharedPreferences.getString("instituteid",null);
        imagespath = sharedPreferences.getString("imagespath",null);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Any view type other than TYPE_TEXT gets the image layout, which matches getItemViewType
        // returning only these two codes.
        if(viewType == TYPE_TEXT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat_text, parent, false);
            return new TextViewHolder(view);
        }
        else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat_image, parent, false);
            return new ImageViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if(getItemViewType(position) == TYPE_TEXT) {
            TextViewHolder textViewHolder = (TextViewHolder) holder;
            textViewHolder.txtViewDateTime.setText(mMessageDateTime.get(position));
            // Only the exact value "Y" shows the mark; "y", an empty string or any other text
            // hides it.
            if(mMessageRead.get(position).equals("Y")) {
                textViewHolder.imgViewRead.setVisibility(View.VISIBLE);
            }
            else {
                textViewHolder.imgViewRead.setVisibility(View.INVISIBLE);
            }
            textViewHolder.txtViewMessageBody.setText(mMessageBody.get(position));

            // A recipient equal to the current user marks a received message.
            if (mMessageRecipient.get(position).equals(userid)) {
                //FROM
                textViewHolder.txtViewMessageBody.setBackground(ContextCompat.getDrawable(mContext, R.drawable.style_textview_chat_from));
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) textViewHolder.txtViewMessageBody.getLayoutParams();
                // Both rules are set on every bind because holders are recycled. Without the
                // remove, a row last bound as sent would keep ALIGN_PARENT_END together with
                // ALIGN_PARENT_START.
                param.removeRule(RelativeLayout.ALIGN_PARENT_END);
                param.addRule(RelativeLayout.ALIGN_PARENT_START);
                textViewHolder.txtViewMessageBody.setLayoutParams(param);

                //Hide read mark on received messages
                textViewHolder.imgViewRead.setVisibility(View.INVISIBLE);
            } else {
                //TO
                textViewHolder.txtViewMessageBody.setBackground(ContextCompat.getDrawable(mContext, R.drawable.style_textview_chat_to));
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) textViewHolder.txtViewMessageBody.getLayoutParams();
                param.removeRule(RelativeLayout.ALIGN_PARENT_START);
                param.addRule(RelativeLayout.ALIGN_PARENT_END);
                textViewHolder.txtViewMessageBody.setLayoutParams(param);
            }
        }
        else {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            imageViewHolder.txtViewDateTime.setText(mMessageDateTime.get(position));
            if(mMessageRead.get(position).equals("Y")) {
                imageViewHolder.imgViewRead.setVisibility(View.VISIBLE);
            }
            else {
                imageViewHolder.imgViewRead.setVisibility(View.INVISIBLE);
            }

            //LOAD IMAGE
            RequestOptions requestOptions = new RequestOptions();
            requestOptions = requestOptions.placeholder(R.drawable.loading);
            requestOptions = requestOptions.error(R.drawable.ic_error_24dp);

            // Example: base path P, institute "7" and message id "42" give P7/42. The only "/"
            // inserted is the one between institute and id, so P must supply any separator before
            // the institute id.
            Glide.with(mContext)
                    .load(imagespath+instituteid+"/"+mMessageID.get(position))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(requestOptions)
                    .into(imageViewHolder.imageViewMessageBody);

            // The listener captures the position at bind time. FLAG_ACTIVITY_NEW_TASK lets
            // startActivity work when mContext is not an Activity context.
            imageViewHolder.imageViewMessageBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, ViewPhotoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("photoid",mMessageID.get(position));
                    intent.putExtra("apikey",apikey);
                    mContext.startActivity(intent);
                }
            });

            // Same start/end alignment as text rows, applied to the image view. Received images
            // get no background change.
            if (mMessageRecipient.get(position).equals(userid)) {
                //FROM
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imageViewHolder.imageViewMessageBody.getLayoutParams();
                param.removeRule(RelativeLayout.ALIGN_PARENT_END);
                param.addRule(RelativeLayout.ALIGN_PARENT_START);
                imageViewHolder.imageViewMessageBody.setLayoutParams(param);
                imageViewHolder.imgViewRead.setVisibility(View.INVISIBLE);
            } else {
                //TO
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imageViewHolder.imageViewMessageBody.getLayoutParams();
                param.removeRule(RelativeLayout.ALIGN_PARENT_START);
                param.addRule(RelativeLayout.ALIGN_PARENT_END);
                imageViewHolder.imageViewMessageBody.setLayoutParams(param);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the exact value "T" means text; every other type value, including an empty string,
        // is treated as an image.
        if(mMessageType.get(position).equals("T")) {
            return TYPE_TEXT;
        }
        else {
            return TYPE_IMAGE;
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the read list alone, so each of the other five lists must hold at
        // least this many entries, or binding throws IndexOutOfBoundsException.
        return mMessageRead.size();
    }

    /**
     * Looks up the text row's views once, when the holder is created, so binds can reuse them
     * without calling findViewById again.
     */
    class TextViewHolder extends RecyclerView.ViewHolder {
        TextView txtViewDateTime, txtViewMessageBody;
        ImageView imgViewRead;
        RelativeLayout parentLayout;

        TextViewHolder(View itemView) {
            super(itemView);
            parentLayout = (RelativeLayout) itemView.findViewById(R.id.parentLayout);
            txtViewDateTime = (TextView) itemView.findViewById(R.id.txtViewDateTime);
            txtViewMessageBody = (TextView) itemView.findViewById(R.id.txtViewMessageBody);
            imgViewRead = (ImageView) itemView.findViewById(R.id.imgViewRead);
        }
    }

    /**
     * Holds the image row's views; the message body is an ImageView that Glide fills instead of a
     * TextView.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {
        TextView txtViewDateTime;
        ImageView imageViewMessageBody, imgViewRead;
        RelativeLayout parentLayout;

        ImageViewHolder(View itemView) {
            super(itemView);
            parentLayout = (RelativeLayout) itemView.findViewById(R.id.parentLayout);
            txtViewDateTime = (TextView) itemView.findViewById(R.id.txtViewDateTime);
            imageViewMessageBody = (ImageView) itemView.findViewById(R.id.imageViewMessageBody);
            imgViewRead = (ImageView) itemView.findViewById(R.id.imgViewRead);
        }
    }
}
