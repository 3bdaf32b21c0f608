package com.quavozo.tales.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The story text panel of the play screen, shown and hidden with a slide. XMLParser gives the
 * story text FrameLayout.LayoutParams, so the panel is a FrameLayout.
 */
public class SlidingPanel extends FrameLayout {

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
