// Stand-in for the cast companion library's MiniController (not served by any registry): the cast control bar, hidden as no device is ever found.
package com.google.sample.castcompanionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

public class MiniController extends LinearLayout {

    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void removeOnMiniControllerChangedListener(VideoCastManager listener) {
        // Nothing to remove: with no device the manager never listens to this bar.
    }
}
