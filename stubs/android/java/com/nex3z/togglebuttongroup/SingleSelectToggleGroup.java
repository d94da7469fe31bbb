// Stand-in for SingleSelectToggleGroup of the com.nex3z togglebuttongroup library, which no package
// registry here serves. Written from the app's calls: the (Context) and (Context, AttributeSet)
// constructors, addView/getChildAt (ViewGroup) and setOnCheckedChangeListener with the nested
// OnCheckedChangeListener. At most one LabelToggle child is checked: checking one unchecks the
// others and calls the listener with its id; clicking the checked one keeps it checked.
package com.nex3z.togglebuttongroup;

import android.content.Context;
import android.util.AttributeSet;

import com.nex3z.togglebuttongroup.button.LabelToggle;

public class SingleSelectToggleGroup extends FlowToggleGroup {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SingleSelectToggleGroup group, int checkedId);
    }

    private OnCheckedChangeListener mListener;
    private LabelToggle mChecked;
    private boolean mUpdating;

    public SingleSelectToggleGroup(Context context) {
        this(context, null);
    }

    public SingleSelectToggleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    void onChildCheckedChanged(LabelToggle child, boolean isChecked) {
        if (mUpdating) {
            return;
        }
        mUpdating = true;
        if (isChecked) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != child && getChildAt(i) instanceof LabelToggle) {
                    ((LabelToggle) getChildAt(i)).setChecked(false);
                }
            }
            mChecked = child;
        } else if (child == mChecked) {
            child.setChecked(true);
        }
        mUpdating = false;
        if (isChecked && mListener != null) {
            mListener.onCheckedChanged(this, child.getId());
        }
    }
}
