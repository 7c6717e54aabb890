package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad SDK's banner view: it keeps its place in the layout and stays a blank box.
 * a() = destroy, b(request) = load.
 */
public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a() {
        removeAllViews();
    }

    public void b(y2.f_2 request) {
    }
}
