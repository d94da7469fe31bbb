// Stand-in for PhotoView of the chrisbanes PhotoView library, which no package registry here serves.
// Written from the app's calls: it is used only as an ImageView (setImageBitmap, setImageDrawable,
// Glide's into(), drawing cache, visibility), found in layouts by id, so this is an ImageView that
// shows the whole picture; the library's pinch-zoom is left out because the app never calls it.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
