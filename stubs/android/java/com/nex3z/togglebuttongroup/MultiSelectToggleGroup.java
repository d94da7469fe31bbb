// Stand-in for MultiSelectToggleGroup of the com.nex3z togglebuttongroup library, which no package
// registry here serves. Written from the app's calls: the (Context) and (Context, AttributeSet)
// constructors, addView (ViewGroup) and setOnCheckedChangeListener with the nested
// OnCheckedStateChangeListener. Each LabelToggle child toggles on its own, and every change calls
// the listener with that child's id and its new state.
package com.nex3z.togglebuttongroup;

import android.content.Context;
import android.util.AttributeSet;

import com.nex3z.togglebuttongroup.button.LabelToggle;

public class MultiSelectToggleGroup extends FlowToggleGroup {

    public interface OnCheckedStateChangeListener {
        void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked);
    }

    private OnCheckedStateChangeListener mListener;

    public MultiSelectToggleGroup(Context context) {
        this(context, null);
    }

    public MultiSelectToggleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedStateChangeListener listener) {
        mListener = listener;
    }

    @Override
    void onChildCheckedChanged(LabelToggle child, boolean isChecked) {
        if (mListener != null) {
            mListener.onCheckedStateChanged(this, child.getId(), isChecked);
        }
    }
}
