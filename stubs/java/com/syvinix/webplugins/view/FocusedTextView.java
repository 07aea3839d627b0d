// Stand-in for the maker's web library (com.syvinix.webplugins), which no registry serves: a
// TextView that always reports focus, so its marquee runs.
package com.syvinix.webplugins.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FocusedTextView extends TextView {
    public FocusedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
