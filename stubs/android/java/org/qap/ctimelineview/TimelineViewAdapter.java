// Stand-in for TimelineViewAdapter of the org.qap ctimelineview library, which no package registry
// here serves. Written from StudentTrackerActivity's call new TimelineViewAdapter(context, 0, rows,
// false) set on a ListView: an ArrayAdapter whose row view, built in code, is a dot in the row's
// colour and size (dp) with a line below it (width in px), beside the row's title and description
// as TextViews.
// The resource argument is unused (no layout resource); the flag asks for sorting the rows by date,
// and the app's rows carry no date, so the rows are shown in the given order.
package org.qap.ctimelineview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TimelineViewAdapter extends ArrayAdapter<TimelineRow> {

    public TimelineViewAdapter(Context context, int resource, ArrayList<TimelineRow> objects, boolean orderTheList) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        TimelineRow row = getItem(position);

        LinearLayout rowView = new LinearLayout(context);
        rowView.setOrientation(LinearLayout.HORIZONTAL);
        int padding = (int) (8 * density);
        rowView.setPadding(padding, 0, padding, 0);

        LinearLayout marker = new LinearLayout(context);
        marker.setOrientation(LinearLayout.VERTICAL);
        marker.setGravity(Gravity.CENTER_HORIZONTAL);
        int dotSize = (int) (row.getBackgroundSize() * density);
        View dot = new View(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(row.getBackgroundColor());
        dot.setBackground(circle);
        marker.addView(dot, new LinearLayout.LayoutParams(dotSize, dotSize));
        View line = new View(context);
        line.setBackgroundColor(row.getBellowLineColor());
        marker.addView(line, new LinearLayout.LayoutParams(Math.max(1, row.getBellowLineSize()), (int) (40 * density)));
        rowView.addView(marker, new LinearLayout.LayoutParams(Math.max(dotSize, (int) (24 * density)), ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, 0, 0);
        TextView title = new TextView(context);
        title.setText(row.getTitle());
        title.setTextColor(row.getTitleColor());
        title.setTextSize(16);
        texts.addView(title);
        TextView description = new TextView(context);
        description.setText(row.getDescription());
        texts.addView(description);
        rowView.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return rowView;
    }
}
