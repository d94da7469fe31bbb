/*
 * Builds and shows a toast from a custom layout. The type picks the info or error layout, the
 * message goes into that layout's text view, and the toast shows for the given duration at the
 * given gravity with zero offsets.
 */
package com.zensalor.vbparents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast {
    public void showToast(Context context,String message,int toasttype,int toastduration,int toastposition){
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // Any type other than info gets the error layout, so an unknown type still shows a toast.
        switch(toasttype){
            case GlobalConstants.TOAST_MESSAGE_TYPE_INFO:
                view = li.inflate(R.layout.layout_toast_info,null);
                break;
            case GlobalConstants.TOAST_MESSAGE_TYPE_ERROR:
                view = li.inflate(R.layout.layout_toast_error,null);
                break;
            default:
                view = li.inflate(R.layout.layout_toast_error,null);
        }
        // Both layouts need a TextView with id text; otherwise findViewById returns null and
        // setText throws.
        TextView textView = view.findViewById(R.id.text);
        textView.setText(message);

        final Toast toast = new Toast(context);
        toast.setDuration(toastduration);
        toast.setView(view);
        toast.setGravity(toastposition, 0, 0);
        toast.show();
    }
}
