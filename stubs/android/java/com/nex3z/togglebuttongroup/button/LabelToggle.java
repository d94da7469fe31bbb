// Stand-in for LabelToggle of the com.nex3z togglebuttongroup library, which no package registry
// here serves. Written from the app's calls: setText, setId, setPadding, setMarkerColor,
// getTextView, setChecked, plus the (Context) and (Context, AttributeSet) constructors that code and
// layouts use. A click toggles it; checked it is filled with the marker colour.
package com.nex3z.togglebuttongroup.button;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.TextView;

public class LabelToggle extends TextView implements Checkable {

    /** Told of every change of the checked state; the toggle groups set it on their children. */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(LabelToggle toggle, boolean isChecked);
    }

    private boolean mChecked;
    private int mMarkerColor = Color.DKGRAY;
    private OnCheckedChangeListener mListener;

    public LabelToggle(Context context) {
        this(context, null);
    }

    public LabelToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setGravity(Gravity.CENTER);
        updateLook();
    }

    public TextView getTextView() {
        return this;
    }

    public void setMarkerColor(int color) {
        mMarkerColor = color;
        updateLook();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked == checked) {
            return;
        }
        mChecked = checked;
        updateLook();
        if (mListener != null) {
            mListener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    private void updateLook() {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        background.setStroke(Math.max(1, (int) getResources().getDisplayMetrics().density), mMarkerColor);
        background.setColor(mChecked ? mMarkerColor : Color.WHITE);
        setBackground(background);
        setTextColor(mChecked ? Color.WHITE : mMarkerColor);
    }
}
