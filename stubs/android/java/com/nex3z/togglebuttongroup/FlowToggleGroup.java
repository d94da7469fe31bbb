// Part of the stand-in for the com.nex3z togglebuttongroup library (no package registry here
// serves it): the wrapping row layout shared by SingleSelectToggleGroup and MultiSelectToggleGroup.
// It lays its children left to right, starting a new line when one is full, and hands each
// LabelToggle child's checked-state changes to the group.
package com.nex3z.togglebuttongroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.nex3z.togglebuttongroup.button.LabelToggle;

abstract class FlowToggleGroup extends ViewGroup {

    private final int mSpacing;

    FlowToggleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gap is a fixed 8dp, used both between children in a line and between lines, and
        // attrs never change it; the library instead reads these gaps from its tbgChildSpacing and
        // tbgRowSpacing layout attributes.
        mSpacing = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    abstract void onChildCheckedChanged(LabelToggle child, boolean isChecked);

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof LabelToggle) {
            ((LabelToggle) child).setOnCheckedChangeListener(new LabelToggle.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(LabelToggle toggle, boolean isChecked) {
                    onChildCheckedChanged(toggle, isChecked);
                }
            });
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child instanceof LabelToggle) {
            ((LabelToggle) child).setOnCheckedChangeListener(null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += lineHeight + mSpacing;
                lineHeight = 0;
            }
            x += w;
            usedWidth = Math.max(usedWidth, x);
            x += mSpacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + mSpacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + mSpacing;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
